package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.ShopStub;

/** The jobs at a table (seats, ready, chat, player list, tasks, leave) and the shop, run against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableJobsTest {
    /** Logged in as 10001, on the main menu with the game of that many Right presses chosen. */
    static void mainMenu(int rights) throws Exception {
        if (Emulator.server == null) {
            Emulator.start();
            Emulator.login("10001", "1111");
            assertNotNull(Emulator.waitFor(MainMenuScreen.class, 8000));
            Thread.sleep(1000);
        }
        for (int i = 0; i < rights; i++) {
            Emulator.key(-4);
        }
    }

    /** One 410 record of an event for a seat, with the player's record, as the server sends it. */
    static ByteReader seatEvent(int event, long uin, int seat, int level, byte[] payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeByte(event);
        out.writeInt(0);
        out.writeInt((int) uin);
        out.writeShort(0);
        out.writeByte(seat);
        out.writeByte(payload == null ? 1 : 0);
        if (payload == null) {
            new ByteCodecRecord(out).write(uin, seat, level);
        }
        out.writeShort(payload == null ? 0 : payload.length);
        out.write(payload == null ? new byte[0] : payload);
        return new ByteReader(bytes.toByteArray());
    }

    /** Several records in one 410 message, each as seatEvent writes it without its count, then tail. */
    static ByteReader seatEvents(ByteReader[] records, byte... tail) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeShort(records.length);
        for (ByteReader record : records) {
            record.readShort();
            byte[] body = new byte[record.available()];
            record.readBytes(body);
            bytes.write(body);
        }
        bytes.write(tail);
        return new ByteReader(bytes.toByteArray());
    }

    /** A seat record as ByteCodec.readRecord reads it (the stand-in's writeRecord). */
    static final class ByteCodecRecord {
        final DataOutputStream out;

        ByteCodecRecord(DataOutputStream out) {
            this.out = out;
        }

        void write(long uin, int seat, int level) throws Exception {
            out.writeInt((int) uin);
            String nick = "P" + uin;
            out.writeShort(2 + 2 * nick.length());
            out.writeByte(0xFF);
            out.writeByte(0xFE);
            for (int i = 0; i < nick.length(); i++) {
                out.writeByte(nick.charAt(i));
                out.writeByte(0);
            }
            out.writeByte(0);
            out.writeShort(seat);
            out.writeShort(0);
            out.writeInt(1000);
            out.writeInt(0);
            out.writeInt(0);
            out.writeShort(level);
            out.writeByte(50);
            out.writeByte(0);
            out.writeByte(0);
        }
    }

    @Test
    public void a_atATableOfType69() throws Exception {
        mainMenu(1);
        Emulator.key(-5);
        assertNotNull(Emulator.waitFor(HallScreen.class, 5000));
        Thread.sleep(1000);
        Emulator.key(-5);
        final LandlordTable table = (LandlordTable) Emulator.waitFor(LandlordTable.class, 5000);
        assertNotNull("zone 1 seats us at a table", table);
        assertEquals(10001L, table.seats[GameTable.mySeat].userId);
        assertTrue("the idle count-down runs", table.getCountdown() > 0);

        // The player list from the info key; the right soft key closes it.
        Emulator.key(42);
        assertTrue(table.getOverlay(0) instanceof PlayerListScreen);
        Emulator.key(-7);
        assertEquals(0, table.getOverlayCount());

        // Chat: the first quick phrase (from 509) goes out as 124 and comes back as 129 in our bubble.
        Emulator.key(48);
        assertTrue(table.getOverlay(0) instanceof ChatScreen);
        Emulator.key(-5);
        Emulator.until("the phrase shows over our seat", 3000, new Emulator.Check() {
            public boolean done() {
                return table.seatLabels[GameTable.mySeat] != null;
            }
        });
        assertEquals(0, table.getOverlayCount());

        // Tasks from the table's menu: 7304 answered with the list.
        TaskScreen.taskItems = null;
        table.dispatchEvent(table.viewTaskCmd, table);
        Emulator.until("the task list arrives", 3000, new Emulator.Check() {
            public boolean done() {
                return TaskScreen.taskItems != null;
            }
        });

        Thread.sleep(500);
        Widget tasks = table.getTopOverlay();
        assertFalse("both tasks show from the top, unscrolled", ((ItemList2) Emulator.childOf(tasks.getChild(tasks.getChildCount() - 1), ItemList2.class, null)).canScroll());
        Emulator.key(-7);
        assertSame("back from the tasks to the table", table, Emulator.waitFor(LandlordTable.class, 3000));
        assertEquals("the list was shown, not 'no tasks'", 0, table.getOverlayCount());

        // Seat events as 410 carries them: a player joins seat 1, raises his hand, leaves.
        table.handleEvent(410, seatEvent(3, 20002L, 1, 2, null));
        assertEquals(20002L, table.seats[1].userId);
        table.handleEvent(410, seatEvent(5, 20002L, 1, 2, null));
        assertEquals(3, table.seats[1].state);
        table.handleEvent(410, seatEvent(2, 20002L, 1, 2, new byte[0]));
        assertNull(table.seats[1]);
        // One message of two records: both join, then both leave, the last with the beans tag.
        table.handleEvent(410, seatEvents(new ByteReader[] {seatEvent(3, 20002L, 1, 2, null), seatEvent(3, 20003L, 2, 2, null)}));
        assertEquals(20002L, table.seats[1].userId);
        assertEquals(20003L, table.seats[2].userId);
        table.handleEvent(410, seatEvents(new ByteReader[] {seatEvent(2, 20002L, 1, 2, new byte[0]), seatEvent(2, 20003L, 2, 2, new byte[0])}, (byte) 16, (byte) 0, (byte) 0, (byte) 0, (byte) 1));
        assertNull(table.seats[1]);
        assertNull(table.seats[2]);

        // Ready: 113; robots take the empty seats and the game starts.
        Emulator.key(-7);
        Emulator.until("robots fill the table", 5000, new Emulator.Check() {
            public boolean done() {
                return table.seats[1] != null && table.seats[2] != null;
            }
        });

        // Back to the zone (105) before the bidding has started the game leaves at once.
        assertFalse(table.gameStarted);
        table.dispatchEvent(table.backToZoneCmd, table);
        assertNotNull("back in the hall", Emulator.waitFor(HallScreen.class, 3000));
    }

    @Test
    public void b_kickedForIdlingTheTableOffersChangeOrLeave() throws Exception {
        LandlordTable table = new LandlordTable();
        GameTable.mySeat = 0;
        table.seats[0] = new ItemSlot2(MainApp.account.uin, "me", (byte) 0, (short) 0, (short) 0, 0, 0, 0L, (short) 2, (short) 0, (short) 0);
        table.handleEvent(410, seatEvent(13, MainApp.account.uin, 0, 2, new byte[] {0, 0, 0, 0, 0, 2}));
        MessageBox box = (MessageBox) table.getTopOverlay();
        assertNotNull("a box tells why", box);
        // Another's kick only empties his seat.
        table.seats[1] = new ItemSlot2(30003L, "other", (byte) 0, (short) 1, (short) 0, 0, 0, 0L, (short) 2, (short) 0, (short) 0);
        table.handleEvent(410, seatEvent(13, 30003L, 1, 2, new byte[] {0, 0, 0, 1}));
        assertNull(table.seats[1]);
        assertSame(box, table.getTopOverlay());
    }

    @Test
    public void c_shopOf173SellsItem1BySmsAndGrantsNothingUnpaid() throws Exception {
        mainMenu(0);
        MainApp.show(new MainMenuScreen());
        Thread.sleep(500);
        Emulator.key(-3);
        Emulator.key(-5);
        assertNotNull(Emulator.waitFor(HallScreen.class, 5000));
        Thread.sleep(800);
        Emulator.key(-6);
        Emulator.key(-5);
        final ItemShopScreen shop = (ItemShopScreen) Emulator.waitFor(ItemShopScreen.class, 3000);
        Emulator.until("the goods arrive (940)", 3000, new Emulator.Check() {
            public boolean done() {
                return shop.myItems.size() == 4;
            }
        });
        assertEquals("10658", ItemShopScreen.serverUrl);

        // Item 1 is focused: its menu starts with the SMS buy, which asks first.
        int sent = org.microemu.cldc.sms.Connection.SENT.size();
        Emulator.key(-6);
        Emulator.key(-5);
        assertTrue(shop.getTopOverlay() instanceof MessageBox);
        Emulator.key(-6);
        Emulator.until("the order goes out by SMS", 3000, new Emulator.Check() {
            public boolean done() {
                return org.microemu.cldc.sms.Connection.SENT.size() > 0;
            }
        });
        assertEquals(sent + 1, org.microemu.cldc.sms.Connection.SENT.size());
        assertEquals("10658", ((String[]) org.microemu.cldc.sms.Connection.SENT.lastElement())[0].replace("sms://", ""));

        // Unpaid, my items stay empty; paid, they are listed.
        shop.shopItems.addElement(new Object());
        new ShopResponseHandler(shop).sendGetGoodsList();
        Emulator.until("my items arrive (941)", 3000, new Emulator.Check() {
            public boolean done() {
                return shop.shopItems.size() == 0;
            }
        });
        ShopStub.paid = true;
        try {
            new ShopResponseHandler(shop).sendGetGoodsList();
            Emulator.until("paid items arrive", 3000, new Emulator.Check() {
                public boolean done() {
                    return shop.shopItems.size() == 4;
                }
            });
        } finally {
            ShopStub.paid = false;
        }
        assertFalse(shop.shopItems.isEmpty());
    }
    /** The text of the message box on top of the table. */
    static String boxText(Widget table) {
        Widget box = table.getTopOverlay();
        assertTrue(box instanceof MessageBox);
        return ((TextEditor) Emulator.childOf(box, TextEditor.class, null)).getText();
    }

    @Test
    public void d_theOwnersKickIsRefusedForAPlayerNoLongerAtTheTable() throws Exception {
        MainApp.show(new MainMenuScreen());
        Thread.sleep(500);
        Emulator.key(-4);
        Emulator.key(-5);
        assertNotNull(Emulator.waitFor(HallScreen.class, 5000));
        Thread.sleep(800);
        Emulator.key(-5);
        final LandlordTable table = (LandlordTable) Emulator.waitFor(LandlordTable.class, 5000);
        assertEquals(69, Config.gameType);
        // The stand-in marks the first human at a table as its owner (bit 128), so the list offers
        // the kick; the player shown at seat 1 is not at the stand-in's table, which refuses.
        table.handleEvent(410, seatEvent(3, 20002L, 1, 2, null));
        Emulator.key(42);
        PlayerListScreen list = (PlayerListScreen) table.getOverlay(0);
        list.setFocusIndex(1);
        assertNotNull("the owner may kick", list.leftCommand);
        Emulator.key(-6);
        Emulator.until("the refusal (114) arrives", 3000, new Emulator.Check() {
            public boolean done() {
                return table.getTopOverlay() instanceof MessageBox;
            }
        });
        assertEquals("踢人失败!", boxText(table));
        table.dispatchEvent(table.backToZoneCmd, table);
        assertNotNull(Emulator.waitFor(HallScreen.class, 3000));
    }

    @Test
    public void e_theResultPanelGoesOnContinueOrByItselfAfter10Seconds() throws Exception {
        final LandlordTable table = new LandlordTable();
        GameTable.mySeat = 0;
        table.seats[0] = new ItemSlot2(MainApp.account.uin, "me", (byte) 0, (short) 0, (short) 0, 0, 0, 0L, (short) 4, (short) 0, (short) 0);
        table.gameStarted = true;
        table.resetGame();
        assertTrue(table.hasActionPanel());
        table.dispatchEvent(table.continueCmd, table);
        assertFalse(table.hasActionPanel());
        assertTrue("the idle count-down runs again", table.getCountdown() > 0);

        table.stopCountdown();
        table.resetGame();
        long shown = System.currentTimeMillis();
        Emulator.until("the panel goes by itself", 12000, new Emulator.Check() {
            public boolean done() {
                return !table.hasActionPanel();
            }
        });
        assertTrue(System.currentTimeMillis() - shown > 9000);
        table.stopCountdown();
    }
    @Test
    public void f_achievementsAtTheHallGetTheirBadgesFromTheDownload() throws Exception {
        final HallScreen hall = (HallScreen) Emulator.waitFor(HallScreen.class, 3000);
        // As the hall's menu opens them: the list (7303), then the badge strip through 504.
        TaskScreen.mode = 1;
        final TaskScreen screen = new TaskScreen();
        screen.setHost(hall);
        Emulator.until("the badge grid is built from the downloaded glory.png", 5000, new Emulator.Check() {
            public boolean done() {
                return EventDispatcher.destroyed && screen.pageContainer.getChildCount() > 0;
            }
        });
    }
}
