/*
 * Declares one static constant, an int array named ids, set to null.
 */
package unnamed;

public class ResourceIds
{
    public static final int ids[] = null;



}
