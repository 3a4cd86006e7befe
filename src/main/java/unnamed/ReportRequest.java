/*
 * A report message holding client header fields and a vector of records, written and read under
 * tags 0 to 9. Both write and read print and swallow any exception, so a failure can leave the
 * output or the fields only partly done.
 */
package unnamed;

import java.util.Vector;

public final class ReportRequest extends Message
{
    public short clientType = 0;

    public int clientVersion = 0;

    public byte protocol = 0;

    public String deviceId = "";

    public String uuid = "";

    public String signature = "";

    public String deviceModel = "";

    public long accountId = 0L;

    public int sequence = 0;

    public Vector records = new Vector();

    public ReportRequest()
    {
    }

    public boolean equals(Object other)
    {
        // The argument is cast without a type check, and the ten fields are compared in tag order
        // through the Equality helpers.
        ReportRequest request = (ReportRequest)other;
        return Equality.equalShorts(clientType, request.clientType) && Equality.equalInts(clientVersion, request.clientVersion) && Equality.equalBytes(protocol, request.protocol) && Equality.equalObjects(deviceId, request.deviceId) && Equality.equalObjects(uuid, request.uuid) && Equality.equalObjects(deviceModel, request.deviceModel) && Equality.equalObjects(signature, request.signature) && Equality.equalLongs(accountId, request.accountId) && Equality.equalInts(sequence, request.sequence) && Equality.equalObjects(records, request.records);
    }

    /**
     * Tags follow the write order, not the field declaration order: deviceModel is tag 5 and
     * signature is tag 6.
     */
    public void write(DataWriter2 writer)
    {
        try
        {
            writer.write(clientType, 0);
            writer.write(clientVersion, 1);
            writer.write(protocol, 2);
            writer.write(deviceId, 3);
            writer.write(uuid, 4);
            writer.write(deviceModel, 5);
            writer.write(signature, 6);
            // Only the low 32 bits of accountId are sent. For example, 0x100000005 goes out as 5.
            writer.write((int)(0xffffffffL & accountId), 7);
            writer.write(sequence, 8);
            writer.write(records, 9);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void read(DataBuffer buffer)
    {
        try
        {
            // Each field is reset to its default just before its read, and that default is the
            // value handed to the read call. Fields after a failed read keep their earlier values.
            clientType = 0;
            clientType = buffer.read(clientType, 0, true);
            clientVersion = 0;
            clientVersion = buffer.read(clientVersion, 1, true);
            protocol = 0;
            protocol = buffer.read(protocol, 2, true);
            deviceId = "";
            deviceId = buffer.read(deviceId, 3, true);
            uuid = "";
            uuid = buffer.read(uuid, 4, true);
            deviceModel = "";
            deviceModel = buffer.read(deviceModel, 5, true);
            signature = "";
            signature = buffer.read(signature, 6, true);
            accountId = 0L;
            // The int that is read is widened without sign, so -1 on the wire becomes 4294967295.
            accountId = buffer.read((int)accountId, 7, true) & 0xffffffffL;
            sequence = 0;
            sequence = buffer.read(sequence, 8, true);
            records = new Vector();
            // One SaveState seeds the vector handed to readObject, and the returned vector
            // replaces it. handleResponse seeds its vector with SaveRecord2 in the same way.
            SaveState saveState = new SaveState();
            records.addElement(saveState);
            records = (Vector)buffer.readObject(records, 9, true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void dump(StringBuffer out, int indent)
    {
    }
}
