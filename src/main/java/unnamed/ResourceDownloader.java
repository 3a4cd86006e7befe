package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Downloads named resources into record stores and keeps a persisted index of name and value
 * pairs. run works on its own thread until every name passed to setup is in that index.
 */
public class ResourceDownloader implements Runnable
{
    private Widget listener;
    /**
     * The number of slots sets how many report records go out and how many response entries must
     * arrive before the index is updated.
     */
    private static int slots[] = {
            1, 2, 3
    };
    public static Vector fileNames = new Vector();
    public static Vector filePaths = new Vector();
    public static Vector fileSizes = new Vector();
    public static Vector fileFlags = new Vector();
    /**
     * These arrays are sized from the initial three slots, and setup sizes them again for its slots.
     */
    public static String localNames[] = new String[slots.length];
    public static String localPaths[] = new String[slots.length];
    public static int localSizes[] = new int[slots.length];
    public static int localFlags[] = new int[slots.length];
    private static String resourceNames[] = null;
    private static String resourceHints[] = null;
    private HttpRequest currentRequest;
    private static String resourceIndex[][];
    private static String indexKeys[];
    private static String indexValues[];
    private static int indexStarts[];
    private static int indexEnds[];
    public static MessageBox dialog;

    public ResourceDownloader(Widget widget) {
        listener = widget;
    }

    public static void setup(int newSlots[], String names[], String hints[])
    {
        // Clearing first makes isIndexReady false, so run waits until a response for the new slots
        // is handled.
        reset();
        slots = newSlots;
        localNames = new String[slots.length];
        localPaths = new String[slots.length];
        localSizes = new int[slots.length];
        localFlags = new int[slots.length];
        resourceHints = hints;
        resourceNames = names;
        sendReport();
    }

    private static void sendReport()
    {
        // The signature is the prefix and suffix joined by an underscore.
        String s = (new StringBuffer()).append(BaseApp.appName).append("_").append(BaseApp.appVersion).toString();
        DataWriter2 dataWriter2 = new DataWriter2();
        try
        {
            Vector vector = new Vector();
            for(int i = 0; i < slots.length; i++)
            {
                IntTriple intTriple = new IntTriple();
                // Each record carries one triple (sequence, slot, 0), serialized on its own under
                // tag 0 and stored as the record's board bytes.
                intTriple.first = Config.gameType;
                intTriple.second = slots[i];
                intTriple.third = 0;
                Vector vector1 = new Vector();
                vector1.addElement(intTriple);
                DataWriter2 dataWriter3 = new DataWriter2();
                dataWriter3.write(vector1, 0);
                SaveState saveState = new SaveState();
                saveState.score = OffsetUtil.subtractOffset((short)504);
                saveState.board = dataWriter3.toByteArray();
                vector.addElement(saveState);
            }

            ReportRequest reportRequest = new ReportRequest();
            reportRequest.clientType = GameConfig.platformId;
            reportRequest.clientVersion = 10700;
            reportRequest.protocol = GameConfig.protocolVersion;
            reportRequest.deviceId = GameConfig.appId;
            reportRequest.appKey = GameConfig.zeroCode;
            reportRequest.packageName = GameConfig.platformName2;
            reportRequest.signature = s;
            reportRequest.timestamp = MainApp.config.timestamp;
            reportRequest.sequence = Config.gameType;
            reportRequest.records = vector;
            reportRequest.write(dataWriter2);
            HttpRequest httpRequest = new HttpRequest(OffsetUtil.subtractOffset((short)504), GameConfig.hallUrl, dataWriter2.toByteArray(), null);
            httpRequest.setMethod("POST");
            MainApp.getGameApp().sendMessage(httpRequest);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void handleResponse(Object obj)
    {
        try
        {
            if(obj instanceof SyncData)
            {
                SyncData syncData = (SyncData)obj;
                // Only a response whose count is zero is parsed. Any other response is ignored.
                if(syncData.count == 0)
                {
                    DataBuffer dataBuffer = new DataBuffer(syncData.payload);
                    try
                    {
                        Vector vector = new Vector();
                        vector.addElement(new SaveRecord2());
                        vector = (Vector)dataBuffer.readObject(vector, 0, true);
                        int i = vector.size();
                        if(i > 0)
                        {
                            for(int j = 0; j < i; j++)
                            {
                                SaveRecord2 saveRecord2 = (SaveRecord2)vector.elementAt(j);
                                fileNames.addElement(saveRecord2.token);
                                filePaths.addElement(saveRecord2.url);
                                fileSizes.addElement(new Integer(saveRecord2.score));
                                fileFlags.addElement(new Integer(saveRecord2.slot));
                            }

                        }
                        // Entries pile up across responses. The index is set up only when the
                        // total equals slots.length exactly; past that it cannot match again until
                        // reset.
                        if(fileNames.size() == slots.length)
                        {
                            fileNames.copyInto(localNames);
                            filePaths.copyInto(localPaths);
                            for(int k = 0; k < slots.length; k++)
                            {
                                localSizes[k] = ((Integer)fileSizes.elementAt(k)).intValue();
                                localFlags[k] = ((Integer)fileFlags.elementAt(k)).intValue();
                            }

                            // Paths are passed as keys and names as values, so lookupPath returns
                            // an entry from fileNames.
                            updateIndex(localPaths, localNames, localSizes, localFlags, true, true);
                        }
                    }
                    catch(Exception exception) { }
                }
            }
        }
        catch(Exception exception1) { }
    }

    public void start4()
    {
        (new Thread(this)).start();
    }

    public void run()
    {
        // Blocks, checking every 300 ms, while the update dialog stays enabled.
        if(dialog != null)
        {
            dialog.setBackgroundWidget(MainApp.getInstance());
            while(dialog.enabled)
                try
                {
                    Thread.sleep(300L);
                }
                catch(Exception exception) { }
            dialog = null;
        }
        RichTextItem richTextItem = null;
        if(resourceHints != null)
        {
            richTextItem = new RichTextItem();
            richTextItem.setMode(4);
            richTextItem.textColor = 0xff;
            MainApp.getInstance();
            // Centres the first resource name followed by "00%", then shifts it 8 pixels left.
            // This needs resourceNames to be non-empty whenever hints are set.
            int i = (BaseApp.getInstance().getWidth() - MainApp.font.stringWidth((new StringBuffer()).append(resourceNames[0]).append("00%").toString())) / 2 - 8;
            MainApp.getInstance();
            int j = BaseApp.getInstance().getHeight() / 2 + 20;
            richTextItem.setPosition(i, j);
            MainApp.getInstance().addOverlay(richTextItem);
        }
        // Polls until updateIndex has published the ranges. There is no timeout, so without a
        // response the thread waits for ever.
        while(!isIndexReady())
            try
            {
                Thread.sleep(300L);
            }
            catch(Exception exception1) { }

        // Resources are fetched one at a time, in order. Each one blocks until it shows up in the
        // index.
        for(int k = 0; k < resourceNames.length; k++)
        {
            ensureLoaded(resourceNames[k]);
            while(!isCached(resourceNames[k]))
            {
                if(resourceHints != null && k < resourceHints.length && resourceHints[k] != "")
                    richTextItem.setText(formatProgress(resourceHints[k]));
                try
                {
                    Thread.sleep(300L);
                }
                catch(Exception exception2) { }
            }

        }

        if(richTextItem != null)
            MainApp.getInstance().removeOverlay(richTextItem);
        // The listener is told, with this as the source, once every resource is cached.
        if(listener != null)
            listener.dispatchEvent(this, null);
    }

    public String formatProgress(String s)
    {
        if(currentRequest != null && s != null)
        {
            long l = currentRequest.bytesSent;
            long l1 = currentRequest.bytesReceived;
            String s1 = s;
            // The percentage is received*100/sent, shown only above 10240 bytes. For example,
            // 20000 sent and 5000 received gives "25%". Below the threshold "0%" is shown, which
            // also avoids dividing by zero.
            if(l > 10240L)
                s1 = (new StringBuffer()).append(s1).append(l1 * 100L / l).append("%").toString();
            else
                s1 = (new StringBuffer()).append(s1).append("0%").toString();
            return s1;
        } else
        {
            return s;
        }
    }

    public void ensureLoaded(String s)
    {
        if(!isCached(s))
            startDownload(s);
    }

    private void startDownload(String s)
    {
        if(s != null)
        {
            // If the name is not indexed, the path is null and the end is -1.
            String s1 = lookupPath(s);
            int i = lookupEnd(s);
            currentRequest = new HttpRequest(s1, null, new HttpSaveListener(this, s, i));
            currentRequest.setMethod("GET");
            currentRequest.setTimeout(50);
            MainApp.getGameApp().sendMessage(currentRequest);
        }
    }

    /**
     * Loads the index on first use and caches it. Each record is split at its first newline into
     * name and value. A missing store gives an empty index, not null.
     */
    public static synchronized String[][] loadIndex()
    {
        if(resourceIndex == null)
        {
            byte records[][] = ResourceLoader.loadRecords("QQGameResList");
            if(records != null)
            {
                String entries[][] = new String[records.length][];
                for(int i = 0; i < entries.length; i++)
                {
                    String s = new String(records[i]);
                    int j = s.indexOf("\n");
                    entries[i] = new String[2];
                    entries[i][0] = s.substring(0, j);
                    entries[i][1] = s.substring(j + 1);
                }

                resourceIndex = entries;
            } else
            {
                resourceIndex = new String[0][];
            }
        }
        return resourceIndex;
    }

    /**
     * Clearing the cache makes the next loadIndex reread what was just stored.
     */
    private static synchronized void saveIndex(String entries[][])
    {
        byte records[][] = new byte[entries.length][];
        for(int i = 0; i < records.length; i++)
            records[i] = (new StringBuffer()).append(entries[i][0]).append("\n").append(entries[i][1]).toString().getBytes();

        ResourceLoader.saveRecords("QQGameResList", records);
        resourceIndex = (String[][])null;
    }

    public static String lookupPath(String s)
    {
        if(indexKeys != null)
        {
            int i = TextUtil.indexOfString(s, indexKeys);
            if(i >= 0)
                return indexValues[i];
        }
        return null;
    }

    public static int lookupEnd(String s)
    {
        if(indexKeys != null)
        {
            int i = TextUtil.indexOfString(s, indexKeys);
            if(i >= 0)
                return indexEnds[i];
        }
        return -1;
    }

    public static void reset()
    {
        indexKeys = null;
        indexValues = null;
        indexStarts = null;
        indexEnds = null;
        fileNames.removeAllElements();
        filePaths.removeAllElements();
        fileSizes.removeAllElements();
        fileFlags.removeAllElements();
    }

    public static boolean isIndexReady()
    {
        return indexEnds != null;
    }

    /**
     * An entry with version n is outdated if its name is not in keys or n lies outside [start,
     * end]. It is upgradable if start <= n < end. A value that is not a number counts as -1. For
     * example, with start 3 and end 5: 5 is kept, 4 is upgradable, 6 is outdated.
     */
    public static void updateIndex(String keys[], String values[], int starts[], int ends[], boolean askUser, boolean removeUpgradable)
    {
        String index[][] = loadIndex();
        boolean changed = false;
        if(index != null)
        {
            for(int i = 0; i < index.length; i++)
            {
                String s = index[i][0];
                int n = -1;
                try
                {
                    n = Integer.parseInt(index[i][1]);
                }
                catch(Exception exception) { }
                int j = TextUtil.indexOfString(s, keys);
                boolean outdated = j <= -1 || n < starts[j] || n > ends[j];
                boolean upgradable = j != -1 && n >= starts[j] && n < ends[j];
                if(outdated || upgradable)
                {
                    // The first upgradable entry found shows a dialog and returns before the
                    // ranges are published, so isIndexReady stays false. Removals made earlier in
                    // this pass are not saved.
                    if(askUser && !outdated && upgradable)
                    {
                        int k = 0;
                        RichTextItem richTextItem = new RichTextItem("\u662F");
                        RichTextItem richTextItem1 = new RichTextItem("\u5426");
                        ModeSelectCommand cmdSelectMode = new ModeSelectCommand(richTextItem, keys, values, starts, ends, richTextItem1);
                        dialog = new MessageBox(null, cmdSelectMode, richTextItem);
                        dialog.setButtons(richTextItem, richTextItem1);
                        dialog.setData(richTextItem);
                        dialog.setCancelData((Object) richTextItem1);
                        dialog.createLabel("\u53D1\u73B0\u8D44\u6E90\u6709\u53EF\u9009\u66F4\u65B0\n\u662F\u5426\u4E0B\u8F7D\uFF1F");
                        dialog.setParent(MainApp.getGameApp());
                        return;
                    }
                    // Upgradable entries are dropped only when removeUpgradable is set.
                    boolean remove = outdated || upgradable && removeUpgradable;
                    if(remove)
                        try
                        {
                            changed = true;
                            index[i][0] = null;
                            index[i][1] = null;
                            try
                            {
                                // At most 20 chunk stores are deleted. The loop sits inside the
                                // try, so deletion stops at the first failure.
                                for(int l = 0; l < 20; l++)
                                    RecordStore.deleteRecordStore(chunkName(s, l));

                            }
                            catch(Exception exception1) { }
                        }
                        catch(Exception exception2) { }
                }
            }

        }
        // Cleared entries are filtered out, so the saved index holds only live pairs.
        if(changed)
        {
            Vector vector = new Vector();
            for(int i1 = 0; i1 < index.length; i1++)
                if(index[i1] != null && index[i1].length > 0 && index[i1][0] != null)
                    vector.addElement(index[i1]);

            index = new String[vector.size()][];
            for(int j1 = 0; j1 < index.length; j1++)
                index[j1] = (String[])(String[])vector.elementAt(j1);

            saveIndex(index);
        }
        // The ranges are published last, and indexEnds is what isIndexReady checks.
        indexKeys = keys;
        indexValues = values;
        indexStarts = starts;
        indexEnds = ends;
    }

    public static boolean isCached(String s)
    {
        // Names starting with "/" count as cached without any index lookup.
        if(s.startsWith("/"))
            return true;
        String index[][] = loadIndex();
        if(index != null)
        {
            for(int i = 0; i < index.length; i++)
                if(s.equals(index[i][0]))
                    return true;

        }
        return false;

    }

    /**
     * Stores data[i, i+n) in records of at most 204800 bytes, numbered from 0. For example, 500000
     * bytes give chunks of 204800, 204800 and 90400. A failed write returns before the index is
     * touched. Otherwise the name's value is replaced, or a new pair is appended.
     */
    public static synchronized void saveChunk(String s, String s1, byte data[], int i, int n)
    {
        int k = 0;
        int chunk;
        for(int i1 = i; i1 < i + n; i1 += chunk){
            int j = 56320;
            chunk = 204800;
            if(i1 + chunk > i + n)
                chunk = i + n - i1;
            if(!ResourceLoader.writeRecord(chunkName(s, k++), data, i1, chunk)) {
                return;
            }
        }

        String index[][] = loadIndex();
        boolean flag = false;
        if(index != null && index.length > 0)
        {
            for(int l = 0; l < index.length; l++)
            {
                if(!s.equals(index[l][0]))
                    continue;
                index[l][1] = s1;
                flag = true;
                break;
            }

        }
        if(!flag)
        {
            int j1 = index != null ? index.length : 0;
            String grown[][] = new String[j1 + 1][2];
            if(j1 > 0)
                System.arraycopy(index, 0, grown, 0, j1);
            grown[j1][0] = s;
            grown[j1][1] = s1;
            index = grown;
        }
        saveIndex(index);
    }

    /**
     * For example, name "map" and index 2 give "mapV1_2".
     */
    public static String chunkName(String s, int i)
    {
        return (new StringBuffer()).append(s).append("V1_").append(i).toString();
    }
}
