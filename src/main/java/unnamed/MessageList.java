package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes items under tag 0 and count under tag 1. read leaves the fields unchanged.
 */
public final class MessageList extends Message
{
    public Vector items;
    public int count;

    public MessageList()
    {
        items = new Vector();
    }

    public void write(DataWriter2 dataWriter2) throws IOException
    {
        dataWriter2.write(items, 0);
        dataWriter2.write(count, 1);
    }

    public void read(DataBuffer dataBuffer)
    {
    }

    public void dump(StringBuffer stringBuffer, int i)
    {
    }
}
