/*
 * Base of the wire messages: subclasses write to a DataWriter2, read from a DataBuffer and dump
 * text, and toString appends that text to the default Object string.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public abstract class Message
{

    public abstract void write(DataWriter2 writer) throws IOException;

    public abstract void read(DataBuffer buffer) throws EOFException;

    public Message()
    {
    }

    public abstract void dump(StringBuffer out, int indent);

    public String toString()
    {
        StringBuffer dumped = new StringBuffer();
        dump(dumped, 0);
        return (new StringBuffer()).append(super.toString()).append(dumped.toString()).toString();
    }
}
