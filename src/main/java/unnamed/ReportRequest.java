package unnamed;

import java.util.Vector;

/**
 * A message whose fields go on the wire by numbered tag, 0 to 9. write and read must keep the same
 * tag for each field, or a round trip mixes up the fields.
 */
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

    public boolean equals(Object object)
    {
        ReportRequest reportRequest = (ReportRequest)object;
        return Equality.equalShorts(clientType, reportRequest.clientType) && Equality.equalInts(clientVersion, reportRequest.clientVersion) && Equality.equalBytes(protocol, reportRequest.protocol) && Equality.equalObjects(deviceId, reportRequest.deviceId) && Equality.equalObjects(uuid, reportRequest.uuid) && Equality.equalObjects(deviceModel, reportRequest.deviceModel) && Equality.equalObjects(signature, reportRequest.signature) && Equality.equalLongs(accountId, reportRequest.accountId) && Equality.equalInts(sequence, reportRequest.sequence) && Equality.equalObjects(records, reportRequest.records);
    }

    public void write(DataWriter2 dataWriter2)
    {
        try
        {
            dataWriter2.write(clientType, 0);
            dataWriter2.write(clientVersion, 1);
            dataWriter2.write(protocol, 2);
            dataWriter2.write(deviceId, 3);
            dataWriter2.write(uuid, 4);
            dataWriter2.write(deviceModel, 5);
            dataWriter2.write(signature, 6);
            // Only the low 32 bits of accountId are sent. For example, 0x100000005 goes out as 5.
            dataWriter2.write((int)(0xffffffffL & accountId), 7);
            dataWriter2.write(sequence, 8);
            dataWriter2.write(records, 9);
        }
        catch(Exception exception)
        {
            // Errors are printed and swallowed, so the caller cannot tell a partial write from a
            // full one.
            exception.printStackTrace();
        }
    }

    public void read(DataBuffer dataBuffer)
    {
        try
        {
            // Each field is reset first, and that default is also the starting value passed to the
            // read call.
            clientType = 0;
            clientType = dataBuffer.read(clientType, 0, true);
            clientVersion = 0;
            clientVersion = dataBuffer.read(clientVersion, 1, true);
            protocol = 0;
            protocol = dataBuffer.read(protocol, 2, true);
            deviceId = "";
            deviceId = dataBuffer.read(deviceId, 3, true);
            uuid = "";
            uuid = dataBuffer.read(uuid, 4, true);
            deviceModel = "";
            deviceModel = dataBuffer.read(deviceModel, 5, true);
            signature = "";
            signature = dataBuffer.read(signature, 6, true);
            accountId = 0L;
            // The mask undoes sign extension, so a stored int of -1 reads back as 4294967295, not
            // -1.
            accountId = dataBuffer.read((int)accountId, 7, true) & 0xffffffffL;
            sequence = 0;
            sequence = dataBuffer.read(sequence, 8, true);
            records = new Vector();
            // One SaveState seeds the vector handed to readObject, and the returned vector
            // replaces it. handleResponse seeds its vector with SaveRecord2 in the same way.
            SaveState saveState = new SaveState();
            records.addElement(saveState);
            records = (Vector)dataBuffer.readObject(records, 9, true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void dump(StringBuffer stringBuffer, int i)
    {
    }
}
