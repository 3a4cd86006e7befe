/*
 * Holds a name and a Hashtable of properties, and renders them as one line of text. toString
 * writes the name, the entry count, and then each key and value pair, with each part followed by a
 * space.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyBag {
    public String name;
    public Hashtable properties;

    public PropertyBag() {
        name = "";
        properties = new Hashtable();
    }

    /**
     * Example: name "a" with one entry x→1 gives "a property.size=1 key=x value=1 ".
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(name);
        stringBuffer.append(' ');
        stringBuffer.append(new StringBuffer().append("property.size=").append(properties.size()).toString());
        stringBuffer.append(' ');
        // The two enumerations are walked side by side, and the loop is driven by values, taking
        // one key per value.
        Enumeration values = properties.elements();
        Enumeration keys = properties.keys();
        while (values.hasMoreElements()) {
            stringBuffer.append(new StringBuffer().append("key=").append(keys.nextElement()).append(' ').toString());
            stringBuffer.append(new StringBuffer().append("value=").append(values.nextElement()).append(' ').toString());
        }
        return stringBuffer.toString();
    }
}
