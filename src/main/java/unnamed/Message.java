package unnamed;

import java.io.EOFException;
import java.io.IOException;

/**
 * Base for tagged messages. toString appends the dump output to the default object string.
 */
public abstract class Message
{

    public abstract void write(DataWriter2 datawriter2) throws IOException;

    public abstract void read(DataBuffer databuffer) throws EOFException;

    public Message()
    {
    }

    public abstract void dump(StringBuffer stringbuffer, int i);

    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        dump(stringbuffer, 0);
        return (new StringBuffer()).append(super.toString()).append(stringbuffer.toString()).toString();
    }
}
