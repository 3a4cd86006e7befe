// Part of the game-server stand-in (see GameServer): writes the client's settings into
// MicroEmulator's file record stores (--rms file, ~/.microemulator/suite-null) before a run, so that
// the client reaches the stand-in on this machine: the server list (QQRMS_ServerList), the HTTP
// start URL (HALL_VISIT_URL) and the WAP gateway (RMS_GATEWAY). It writes the stores in
// MicroEmulator's own format, through MicroEmulator's own record store class.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SeedSettings {
    public static void main(String[] args) throws Exception {
        String server = "127.0.0.1:14000";
        String hall = "http://127.0.0.1:14080/hall";
        String gateway = "127.0.0.1:14080";
        File dir = new File(System.getProperty("user.home"), ".microemulator/suite-null");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--server")) {
                server = args[++i];
            } else if (args[i].equals("--hall")) {
                hall = args[++i];
            } else if (args[i].equals("--gateway")) {
                gateway = args[++i];
            } else if (args[i].equals("--dir")) {
                dir = new File(args[++i]);
            }
        }
        dir.mkdirs();
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(list);
        out.writeShort(1);
        out.writeUTF(server + ";1023");
        write(dir, "QQRMS_ServerList", list.toByteArray());
        ByteArrayOutputStream url = new ByteArrayOutputStream();
        new DataOutputStream(url).writeUTF(hall);
        write(dir, "HALL_VISIT_URL", url.toByteArray());
        write(dir, "RMS_GATEWAY", gateway.getBytes("UTF-8"));
        System.out.println("settings written to " + dir + ": server " + server + ", hall " + hall + ", gateway " + gateway);
    }

    static void write(File dir, String name, byte[] record) throws Exception {
        RecordStoreImpl store = new RecordStoreImpl(new MemoryRecordStoreManager(), name);
        store.setOpen(true);
        store.addRecord(record, 0, record.length);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name + ".rs")));
        try {
            store.write(out);
        } finally {
            out.close();
        }
    }
}
