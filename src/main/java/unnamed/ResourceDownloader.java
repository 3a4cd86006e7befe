/*
 * Keeps downloadable resources in step with a server list and caches them in record stores. setup
 * resets the state and posts a report naming each slot. handleResponse gathers server entries
 * across responses; once their count equals the slot count, updateIndex drops stale cached entries
 * or asks about upgrades, then publishes the lookup arrays. A started instance waits on its own
 * thread for any dialog and for those arrays, downloads each missing name and notifies its
 * listener, while saveChunk stores data in chunks and records its version in the shared static
 * index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class ResourceDownloader implements Runnable
{
    /**
     * Receives dispatchEvent(this, null) when run finishes.
     */
    private Widget listener;
    /**
     * Slot numbers sent in the report; their count is how many server entries handleResponse waits
     * for before it updates the index.
     */
    private static int slots[] = {
            1, 2, 3
    };
    /**
     * Collect server entries across responses, kept parallel to each other; reset empties them.
     */
    public static Vector urlList = new Vector();
    public static Vector nameList = new Vector();
    public static Vector minVersionList = new Vector();
    public static Vector versionList = new Vector();
    /**
     * These arrays are sized from the initial three slots, and setup sizes them again for its slots.
     */
    public static String replyUrls[] = new String[slots.length];
    public static String replyNames[] = new String[slots.length];
    public static int replyMinVersions[] = new int[slots.length];
    public static int replyVersions[] = new int[slots.length];
    /**
     * Names that run downloads in order, with optional progress text at the same positions. Both
     * come from setup, and resourceNames must be set before run.
     */
    private static String resourceNames[] = null;
    private static String resourceHints[] = null;
    /**
     * The latest download started, whose byte counts formatProgress reads.
     */
    private HttpRequest currentRequest;
    /**
     * Cached (name, version) pairs from the record store; loadIndex fills the cache lazily and
     * saveIndex clears it.
     */
    private static String resourceIndex[][];
    /**
     * Lookup arrays published by updateIndex and matched by position: name, URL, minimum version
     * and version. isIndexReady checks only that indexEnds is non-null.
     */
    private static String indexKeys[];
    private static String indexValues[];
    private static int indexStarts[];
    private static int indexEnds[];
    /**
     * Set when updateIndex asks about an upgrade; run waits while it stays enabled.
     */
    public static MessageBox dialog;

    public ResourceDownloader(Widget widget) {
        listener = widget;
    }

    /**
     * reset must run first so the lists start empty and isIndexReady is false. The reply arrays
     * are then sized to the new slot count before the report goes out.
     */
    public static void setup(int newSlots[], String names[], String hints[])
    {
        reset();
        slots = newSlots;
        replyUrls = new String[slots.length];
        replyNames = new String[slots.length];
        replyMinVersions = new int[slots.length];
        replyVersions = new int[slots.length];
        resourceHints = hints;
        resourceNames = names;
        sendReport();
    }

    private static void sendReport()
    {
        // For example, appName Foo with appVersion 2 gives Foo_2.
        String signature = (new StringBuffer()).append(BaseApp.appName).append("_").append(BaseApp.appVersion).toString();
        DataWriter2 writer = new DataWriter2();
        try
        {
            Vector records = new Vector();
            for(int i = 0; i < slots.length; i++)
            {
                IntTriple intTriple = new IntTriple();
                // Each record carries one triple (sequence, slot, 0), serialized on its own under
                // tag 0 and stored as the record's payload.
                intTriple.first = Config.gameType;
                intTriple.second = slots[i];
                intTriple.third = 0;
                Vector triples = new Vector();
                triples.addElement(intTriple);
                DataWriter2 recordWriter = new DataWriter2();
                recordWriter.write(triples, 0);
                SaveState saveState = new SaveState();
                saveState.code = OffsetUtil.subtractOffset((short)504);
                saveState.payload = recordWriter.toByteArray();
                records.addElement(saveState);
            }

            // The report carries the client header and one record per slot and is posted to
            // GameConfig.hallUrl. Any exception is printed and swallowed.
            ReportRequest reportRequest = new ReportRequest();
            reportRequest.clientType = GameConfig.platformId;
            reportRequest.clientVersion = 10700;
            reportRequest.protocol = GameConfig.protocolVersion;
            reportRequest.deviceId = GameConfig.appId;
            reportRequest.uuid = GameConfig.uuid;
            reportRequest.deviceModel = GameConfig.deviceModel;
            reportRequest.signature = signature;
            reportRequest.accountId = MainApp.account.uin;
            reportRequest.sequence = Config.gameType;
            reportRequest.records = records;
            reportRequest.write(writer);
            HttpRequest httpRequest = new HttpRequest(OffsetUtil.subtractOffset((short)504), GameConfig.hallUrl, writer.toByteArray(), null);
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
                // Only a response whose result is zero is parsed. Any other response is ignored.
                if(syncData.result == 0)
                {
                    DataBuffer dataBuffer = new DataBuffer(syncData.payload);
                    try
                    {
                        Vector entries = new Vector();
                        entries.addElement(new SaveRecord2());
                        entries = (Vector)dataBuffer.readObject(entries, 0, true);
                        int count = entries.size();
                        if(count > 0)
                        {
                            for(int j = 0; j < count; j++)
                            {
                                SaveRecord2 saveRecord2 = (SaveRecord2)entries.elementAt(j);
                                urlList.addElement(saveRecord2.downloadUrl);
                                nameList.addElement(saveRecord2.name);
                                minVersionList.addElement(new Integer(saveRecord2.minVersion));
                                versionList.addElement(new Integer(saveRecord2.version));
                            }

                        }
                        // The lists are copied only when their total size equals the slot count
                        // exactly. With three slots, a response of one entry followed by one of
                        // two entries triggers the copy on the second.
                        if(urlList.size() == slots.length)
                        {
                            urlList.copyInto(replyUrls);
                            nameList.copyInto(replyNames);
                            for(int k = 0; k < slots.length; k++)
                            {
                                replyMinVersions[k] = ((Integer)minVersionList.elementAt(k)).intValue();
                                replyVersions[k] = ((Integer)versionList.elementAt(k)).intValue();
                            }

                            // Names are passed as keys and URLs as values, so lookupUrl returns
                            // an entry from urlList.
                            updateIndex(replyNames, replyUrls, replyMinVersions, replyVersions, true, true);
                        }
                    }
                    catch(Exception exception) { }
                }
            }
        }
        catch(Exception exception1) { }
    }

    public void start()
    {
        (new Thread(this)).start();
    }

    /**
     * Polls every 300 ms: first until any pending dialog is closed, then until updateIndex has
     * published its arrays, then for each name until it is cached.
     */
    public void run()
    {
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
        RichTextItem progressText = null;
        if(resourceHints != null)
        {
            progressText = new RichTextItem();
            progressText.setMode(4);
            progressText.textColor = 0xff;
            MainApp.getInstance();
            // Centres the text of the first name plus "00%" and moves it 8 pixels left. On a
            // 240-wide screen with text 100 wide, x is 62.
            int x = (BaseApp.getInstance().getWidth() - MainApp.font.stringWidth((new StringBuffer()).append(resourceNames[0]).append("00%").toString())) / 2 - 8;
            MainApp.getInstance();
            int y = BaseApp.getInstance().getHeight() / 2 + 20;
            progressText.setPosition(x, y);
            MainApp.getInstance().addOverlay(progressText);
        }
        while(!isIndexReady())
            try
            {
                Thread.sleep(300L);
            }
            catch(Exception exception1) { }

        for(int k = 0; k < resourceNames.length; k++)
        {
            // isCached turns true only when an index entry exists for the name, which saveChunk
            // adds; until then the hint text is refreshed with the progress.
            ensureLoaded(resourceNames[k]);
            while(!isCached(resourceNames[k]))
            {
                if(resourceHints != null && k < resourceHints.length && resourceHints[k] != "")
                    progressText.setText(formatProgress(resourceHints[k]));
                try
                {
                    Thread.sleep(300L);
                }
                catch(Exception exception2) { }
            }

        }

        if(progressText != null)
            MainApp.getInstance().removeOverlay(progressText);
        if(listener != null)
            listener.dispatchEvent(this, null);
    }

    /**
     * Without a current request or text, the text is returned unchanged.
     */
    public String formatProgress(String text)
    {
        if(currentRequest != null && text != null)
        {
            long total = currentRequest.totalBytes;
            long received = currentRequest.bytesReceived;
            String result = text;
            // The percentage is received*100/total, shown only above 10240 bytes. For example,
            // 20000 in total and 5000 received gives "25%". Below the threshold "0%" is shown, which
            // also avoids dividing by zero.
            if(total > 10240L)
                result = (new StringBuffer()).append(result).append(received * 100L / total).append("%").toString();
            else
                result = (new StringBuffer()).append(result).append("0%").toString();
            return result;
        } else
        {
            return text;
        }
    }

    public void ensureLoaded(String name)
    {
        if(!isCached(name))
            startDownload(name);
    }

    private void startDownload(String name)
    {
        if(name != null)
        {
            // If the name is not indexed, the URL is null and the version is -1.
            String url = lookupUrl(name);
            int version = lookupVersion(name);
            // The HttpSaveListener gets this downloader, the name and the version taken from
            // indexEnds.
            currentRequest = new HttpRequest(url, null, new HttpSaveListener(this, name, version));
            currentRequest.setMethod("GET");
            currentRequest.setTimeout(50);
            MainApp.getGameApp().sendMessage(currentRequest);
        }
    }

    /**
     * Reads the record store once and caches the result. Each record is a name, a newline, then
     * the version, so "abc\n7" gives {"abc", "7"}, and every record is expected to contain a
     * newline. Without records, an empty array is cached.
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
                    String record = new String(records[i]);
                    int newline = record.indexOf("\n");
                    entries[i] = new String[2];
                    entries[i][0] = record.substring(0, newline);
                    entries[i][1] = record.substring(newline + 1);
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
     * Writes each pair back as name, newline and version, then drops the cache so the next
     * loadIndex reads the store again.
     */
    private static synchronized void saveIndex(String entries[][])
    {
        byte records[][] = new byte[entries.length][];
        for(int i = 0; i < records.length; i++)
            records[i] = (new StringBuffer()).append(entries[i][0]).append("\n").append(entries[i][1]).toString().getBytes();

        ResourceLoader.saveRecords("QQGameResList", records);
        resourceIndex = null;
    }

    /**
     * Returns the value at the name's position in the published keys, or null before updateIndex
     * has published them or when the name is absent.
     */
    public static String lookupUrl(String name)
    {
        if(indexKeys != null)
        {
            int i = TextUtil.indexOfString(name, indexKeys);
            if(i >= 0)
                return indexValues[i];
        }
        return null;
    }

    /**
     * Returns the end of the range, indexEnds, not the minimum.
     */
    public static int lookupVersion(String name)
    {
        if(indexKeys != null)
        {
            int i = TextUtil.indexOfString(name, indexKeys);
            if(i >= 0)
                return indexEnds[i];
        }
        return -1;
    }

    /**
     * Clears the lookup arrays, which makes isIndexReady false, and the collected lists; the
     * cached record-store index stays as it is.
     */
    public static void reset()
    {
        indexKeys = null;
        indexValues = null;
        indexStarts = null;
        indexEnds = null;
        urlList.removeAllElements();
        nameList.removeAllElements();
        minVersionList.removeAllElements();
        versionList.removeAllElements();
    }

    public static boolean isIndexReady()
    {
        return indexEnds != null;
    }

    /**
     * Removes outdated cached entries and their chunks, and upgradable ones too when
     * removeUpgradable is set. If anything changed it saves the compacted index, and it then
     * publishes the four arrays, whose entries match keys by position.
     */
    public static void updateIndex(String keys[], String values[], int starts[], int ends[], boolean askUser, boolean removeUpgradable)
    {
        String index[][] = loadIndex();
        boolean changed = false;
        if(index != null)
        {
            for(int i = 0; i < index.length; i++)
            {
                String name = index[i][0];
                int n = -1;
                try
                {
                    n = Integer.parseInt(index[i][1]);
                }
                catch(Exception exception) { }
                int key = TextUtil.indexOfString(name, keys);
                // With a start of 3 and an end of 5, a version of 2 or 6, or a name missing from
                // keys, is outdated; 3 and 4 are upgradable; 5 is current and kept.
                boolean outdated = key <= -1 || n < starts[key] || n > ends[key];
                boolean upgradable = key != -1 && n >= starts[key] && n < ends[key];
                if(outdated || upgradable)
                {
                    // With askUser, the first upgradable entry opens a two-button dialog whose
                    // command gets all four arrays. It then returns before any save or publish, so
                    // isIndexReady stays false until an updateIndex call runs to the end.
                    if(askUser && !outdated && upgradable)
                    {
                        RichTextItem yesText = new RichTextItem("\u662F");
                        RichTextItem noText = new RichTextItem("\u5426");
                        ModeSelectCommand cmdSelectMode = new ModeSelectCommand(yesText, keys, values, starts, ends, noText);
                        dialog = new MessageBox(null, cmdSelectMode, yesText);
                        dialog.setButtons(yesText, noText);
                        dialog.setData(yesText);
                        dialog.setCancelData((Object) noText);
                        dialog.createLabel("\u53D1\u73B0\u8D44\u6E90\u6709\u53EF\u9009\u66F4\u65B0\n\u662F\u5426\u4E0B\u8F7D\uFF1F");
                        dialog.setParent(MainApp.getGameApp());
                        return;
                    }
                    boolean remove = outdated || upgradable && removeUpgradable;
                    if(remove)
                        try
                        {
                            changed = true;
                            // Nulling the pair in the cached array also hides it from isCached at
                            // once.
                            index[i][0] = null;
                            index[i][1] = null;
                            try
                            {
                                // deleteRecordStore throws for a missing store and the catch is
                                // outside the loop, so deletion stops at the first absent chunk;
                                // at most parts 0 to 19 are tried.
                                for(int l = 0; l < 20; l++)
                                    RecordStore.deleteRecordStore(chunkName(name, l));

                            }
                            catch(Exception exception1) { }
                        }
                        catch(Exception exception2) { }
                }
            }

        }
        if(changed)
        {
            // Keeps only the pairs that still have a name, in their old order.
            Vector vector = new Vector();
            for(int i1 = 0; i1 < index.length; i1++)
                if(index[i1] != null && index[i1].length > 0 && index[i1][0] != null)
                    vector.addElement(index[i1]);

            index = new String[vector.size()][];
            for(int j1 = 0; j1 < index.length; j1++)
                index[j1] = (String[])vector.elementAt(j1);

            saveIndex(index);
        }
        indexKeys = keys;
        indexValues = values;
        indexStarts = starts;
        indexEnds = ends;
    }

    /**
     * Names that start with "/" count as cached without any index check; other names must match a
     * stored name exactly.
     */
    public static boolean isCached(String name)
    {
        if(name.startsWith("/"))
            return true;
        String index[][] = loadIndex();
        if(index != null)
        {
            for(int i = 0; i < index.length; i++)
                if(name.equals(index[i][0]))
                    return true;

        }
        return false;

    }

    /**
     * Stores data[offset, offset+length) in records of at most 204800 bytes, numbered from 0. For
     * example, 500000 bytes give chunks of 204800, 204800 and 90400. A failed write returns before
     * the index is touched. Otherwise the name's value is replaced, or a new pair is appended.
     */
    public static synchronized void saveChunk(String name, String version, byte data[], int offset, int length)
    {
        int part = 0;
        int chunk;
        for(int pos = offset; pos < offset + length; pos += chunk){
            chunk = 204800;
            if(pos + chunk > offset + length)
                chunk = offset + length - pos;
            if(!ResourceLoader.writeRecord(chunkName(name, part++), data, pos, chunk)) {
                return;
            }
        }

        String index[][] = loadIndex();
        boolean found = false;
        if(index != null && index.length > 0)
        {
            for(int l = 0; l < index.length; l++)
            {
                if(!name.equals(index[l][0]))
                    continue;
                index[l][1] = version;
                found = true;
                break;
            }

        }
        if(!found)
        {
            int size = index != null ? index.length : 0;
            String grown[][] = new String[size + 1][2];
            if(size > 0)
                System.arraycopy(index, 0, grown, 0, size);
            grown[size][0] = name;
            grown[size][1] = version;
            index = grown;
        }
        saveIndex(index);
    }

    /**
     * For example, name map and part 2 give mapV1_2.
     */
    public static String chunkName(String name, int part)
    {
        return (new StringBuffer()).append(name).append("V1_").append(part).toString();
    }
}
