/*
 * Adds or subtracts 500 from a short, wrapping past its range.
 */
package unnamed;

public class OffsetUtil {
	public static short addOffset(short value){
		return (short)(value+500);
	}
	public static short subtractOffset(short value){
		return (short)(value-500);
	}
}
