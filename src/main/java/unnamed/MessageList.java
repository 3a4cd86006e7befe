/*
 * A message that writes its items vector at tag 0 and its count at tag 1; read and dump do
 * nothing, so reading leaves both fields unchanged.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class MessageList extends Message
{
    public Vector items;
    public int count;

    public MessageList()
    {
        items = new Vector();
    }

    public void write(DataWriter2 writer) throws IOException
    {
        writer.write(items, 0);
        writer.write(count, 1);
    }

    public void read(DataBuffer buffer)
    {
    }

    public void dump(StringBuffer out, int indent)
    {
    }
}
