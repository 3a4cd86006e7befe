/*
 * Tests the item shop, the kick on the player list, the card tracker and the task store. The
 * helpers build binary replies with DataOutputStream in the layouts of the 940 (goods) and 941
 * (owned items) messages. The replies are handed to handleEvent as ByteReaders, and the tests then
 * check the lists, static fields and soft keys that result. Several of the screens keep their
 * state in static fields, which the tests reset before they rely on them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTasksTest {

    @BeforeClass
    public static void device() throws Exception {
        ScreensTest.device();
    }

    /** A UTF-16 wire string: its byte length, then the bytes with the FF FE mark. */
    private static void writeWide(DataOutputStream out, String s) throws Exception {
        // For "ab" it writes 6, then FF FE, 61 00, 62 00: each char low byte first.
        out.writeShort(2 + 2 * s.length());
        out.writeByte(0xFF);
        out.writeByte(0xFE);
        for (int i = 0; i < s.length(); i++) {
            out.writeByte(s.charAt(i) & 0xFF);
            out.writeByte(s.charAt(i) >> 8);
        }
    }

    /** One goods entry of a 940 reply: only id, flag and name matter here. */
    private static void writeGoods(DataOutputStream out, int id, int flag, String name) throws Exception {
        // Fields go in the order the reply is parsed. Only id, name and the flag near the end
        // vary; the 10 and the 3000 are fixed values.
        out.writeInt(id);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(0);
        writeWide(out, name);
        out.writeInt(10);
        writeWide(out, "");
        out.writeInt(0);
        out.writeByte(flag);
        out.writeInt(0);
        writeWide(out, "");
        out.writeInt(3000);
        out.writeInt(0);
        writeWide(out, "");
    }

    /** The head of a 940 reply (result 0) announcing this many goods. */
    private static DataOutputStream goodsReply(ByteArrayOutputStream bytes, int count) throws Exception {
        DataOutputStream out = new DataOutputStream(bytes);
        // The result code (0), a short 0, and then the goods count.
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(count);
        return out;
    }

    /** A 941 reply with one owned item per {id, count, seconds left}. */
    private static ByteReader myItems(int[][] slots) throws Exception {
        // Layout: result int, slot count as a short, then for each slot id, count, seconds left,
        // an int 0 and the one-byte string "x".
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeShort(slots.length);
        for (int i = 0; i < slots.length; i++) {
            out.writeInt(slots[i][0]);
            out.writeInt(slots[i][1]);
            out.writeInt(slots[i][2]);
            out.writeInt(0);
            out.writeShort(1);
            out.writeByte('x');
        }
        return new ByteReader(bytes.toByteArray());
    }

    private static Widget centerFor(ItemShopScreen shop, int index) {
        // Focusing on an item fixes which action the center key offers.
        shop.updateSoftKeys((Widget) shop.shopItems.elementAt(index));
        // Moving the focus only sets the keys; it pops no confirm box.
        assertEquals(0, shop.getOverlayCount());
        assertSame(shop.menuButton, shop.leftCommand);
        return shop.centerCommand;
    }

    @Test
    public void shopOffersUseOnlyAtATableAndBuyOrRenewOtherwise() throws Exception {
        ItemShopScreen.typeTwoOwned = false;
        ItemShopScreen shop = new ItemShopScreen();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = goodsReply(bytes, 2);
        writeGoods(out, 5, 0, "flowers");
        writeGoods(out, 2, 1, "tracker");
        // After the goods come a string with a short length, read as the server URL, and then a
        // short read as the price scale.
        out.writeShort(5);
        out.writeBytes("10658");
        out.writeShort(150);
        assertTrue(shop.handleEvent(940, new ByteReader(bytes.toByteArray())));
        assertEquals(2, shop.myItems.size());
        assertEquals("10658", ItemShopScreen.serverUrl);
        assertEquals(150, ItemShopScreen.priceScale);

        // The tab is built and selected first so that the 941 reply fills shopItems.
        shop.buildTabBar(2);
        shop.switchTab(2);
        // Item 9 has no goods entry and is left out.
        assertTrue(shop.handleEvent(941, myItems(new int[][] {{5, 3, 0}, {2, 0, 3600}, {9, 1, 0}})));
        assertEquals(2, shop.shopItems.size());
        // Opened from the hall nothing can be used.
        assertSame(shop.buyButton, centerFor(shop, 0));
        assertSame(shop.renewButton, centerFor(shop, 1));

        // A menu bar makes the shop act as if opened at a table, where both owned items offer use.
        shop.setMenu(new CommandBar());
        assertSame(shop.useButton, centerFor(shop, 0));
        assertSame(shop.useButton, centerFor(shop, 1));
        ItemShopScreen.typeTwoOwned = true;
        assertSame(shop.renewButton, centerFor(shop, 1));
        ItemShopScreen.typeTwoOwned = false;
        // With count and time at 0, even at a table nothing can be used, so the keys fall back to
        // buy and renew.
        shop.handleEvent(941, myItems(new int[][] {{5, 0, 0}, {2, 0, 0}}));
        assertSame(shop.buyButton, centerFor(shop, 0));
        assertSame(shop.renewButton, centerFor(shop, 1));
    }

    private static PlayerListScreen players(int startPrice, short startLevel) {
        // Player 10001 is the viewer, since the account is set to that uin below. Only this row's
        // start price and level change between the lists; the null third slot is an empty seat.
        ItemSlot2 me = new ItemSlot2(10001L, "me", (byte) 0, (short) 0, (short) 0, 0, startPrice, 0L, startLevel, (short) 0, (short) 0);
        ItemSlot2 other = new ItemSlot2(10002L, "other", (byte) 0, (short) 1, (short) 0, 0, 0, 0L, (short) 1, (short) 0, (short) 0);
        MainApp.account.uin = 10001L;
        // The level names a table sets before it shows the list.
        GameTable.levelThresholds = new int[] {0};
        GameTable.levelNames = new String[] {"level"};
        return new PlayerListScreen(new ItemSlot2[] {me, other, null}, 0, "zone",
                Image.createImage(40, 50), Image.createImage(60, 20), 240);
    }

    @Test
    public void onlyTheTableOwnerMayKickAndNeverHimself() {
        // With start price 128 and level 1, a kick is offered on the other player's row but not on
        // the viewer's own row.
        PlayerListScreen owner = players(128, (short) 1);
        owner.setFocusIndex(0);
        assertNull(owner.leftCommand);
        owner.setFocusIndex(1);
        assertNotNull(owner.leftCommand);
        owner.dispatchEvent(owner.leftCommand, owner);
        // The kick is sent once; the row then offers no second one.
        assertNull(owner.leftCommand);

        // A start price of 0, or a level of 4 with 128, offers no kick on the other row.
        PlayerListScreen guest = players(0, (short) 1);
        guest.setFocusIndex(1);
        assertNull(guest.leftCommand);
        PlayerListScreen playing = players(128, (short) 4);
        playing.setFocusIndex(1);
        assertNull(playing.leftCommand);
    }

    @Test
    public void cardTrackerShowsOnlyTheTimeLeftWithoutAccess() throws Exception {
        // Zero seconds left: the panel holds only the time label.
        ItemInfoCanvas.remainingSeconds = 0;
        LandlordTable table = new LandlordTable();
        ItemInfoCanvas tracker = new ItemInfoCanvas(table);
        tracker.initLayout();
        assertEquals(1, tracker.contentPanel.getChildCount());
        assertSame(tracker.timeLabel, tracker.contentPanel.getChild(0));

        // Two whole days of the tracker item give access, and the cards are laid out.
        ItemInfoCanvas.itemInfos.removeAllElements();
        ItemInfoCanvas.itemInfos.addElement(new ShopItem(6901, 0, (byte) 0, 0, "", 0, "", 0, (byte) 1, 0, "", 0, 0, ""));
        // 2 × 24 × 60 × 60 = 172800 seconds of item 6901 gives access and two remaining days.
        tracker.handleEvent(941, myItems(new int[][] {{6901, 0, 2 * 24 * 60 * 60}}));
        assertTrue(table.hasAccess());
        assertEquals(2, ItemInfoCanvas.remainDays);
        // Painted as it stands until its layout is built again.
        tracker.paintChildren(Image.createImage(240, 320).getGraphics());
        tracker.initLayout();
        assertTrue(tracker.contentPanel.getChildCount() > 1);
    }

    @Test
    public void cardTrackerLoadsItsStoredGoodsWhenTheServerSaysTheyAreCurrent() throws Exception {
        ItemInfoCanvas tracker = new ItemInfoCanvas(new LandlordTable());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = goodsReply(bytes, 1);
        writeGoods(out, 6901, 1, "tracker");
        // An empty URL string (length 0), then a price scale of 100.
        out.writeShort(0);
        out.writeShort(100);
        tracker.handleEvent(940, new ByteReader(bytes.toByteArray()));
        assertEquals(1, ItemInfoCanvas.itemInfos.size());
        // A later start holds no goods; result 2 says the stored ones are current.
        ItemInfoCanvas.itemInfos.removeAllElements();
        // Empties the buffer that out still writes into, so the next reply is nothing but result
        // 2.
        bytes.reset();
        out.writeInt(2);
        tracker.handleEvent(940, new ByteReader(bytes.toByteArray()));
        assertEquals(1, ItemInfoCanvas.itemInfos.size());
    }

    @Test
    public void taskDefinitionsWithAMissingTextComeBackFromTheirStore() {
        // The badge's texts are missing from its definition; the next login reads the store.
        MainApp.account.uin = 10001L;
        TaskInfo badge = new TaskInfo();
        badge.taskId = 7;
        badge.taskType = 1;
        TaskInfo task = new TaskInfo();
        task.taskId = 8;
        task.description = task.alias = task.processDesc = task.finishDesc = "win";
        // Badge 7 has a type but no texts; task 8 has all its texts set to "win". Both are saved,
        // and reloading must give back badge 7 as the first achievement and "win" as the first
        // task's alias.
        TaskScreen.saveAchievementData(3, new TaskInfo[] {badge, task});
        TaskScreen.loadAchievementData();
        assertEquals(7, TaskScreen.achievementItems[0].taskId);
        assertEquals("win", TaskScreen.taskItems[0].alias);
    }
}
