// Part of the game-server stand-in (see GameServer): the shop, a billing stand-in. It lists the
// goods (940), the player's items (941, also the answer to a use) and the purchase page of an item
// (949). Nothing is ever paid here, so it grants nothing: the player owns no items, unless a test
// sets paid, which gives every player a few of each.
package stub;

import java.io.DataInputStream;
import java.io.IOException;

public class ShopStub {
    /** Set by a test alone: the player then owns three of item 1 and two days of each timed item. */
    public static boolean paid;

    /** The stamp of the goods list; a client holding it is told to use its stored goods. */
    static final int STAMP = 1;

    /** id, flag (0 counted, 1 timed), price, name. Item 1 is also sold by SMS; 6901 is the card tracker. */
    static final Object[][] GOODS = {
        { 1, 0, 10, "Double score card" },
        { 2, 1, 20, "Side cards" },
        { 3, 1, 20, "Bottom card hint" },
        { 6901, 1, 30, "Card tracker" },
    };

    /** The SMS number the client sends item 1's order to, and the price scale. */
    static final String SMS_NUMBER = "10658";

    /** Units of item 1 used, while paid. */
    static int uses;

    private final GameServer.Session session;

    ShopStub(GameServer.Session session) {
        this.session = session;
    }

    void handle(int cmd, DataInputStream in) throws IOException {
        if (cmd == 940) {
            int stamp = in.readInt();
            goods(stamp);
        } else if (cmd == 941) {
            int item = in.readInt();
            int count = in.readInt();
            if (paid && item == 1 && count > 0 && uses < 3) {
                uses++;
            }
            myItems();
        } else {
            int item = in.readInt();
            String url = "http://127.0.0.1:" + session.server.httpPort() + "/page/buy?item=" + item;
            byte[] utf = url.getBytes("UTF-8");
            session.send(949, new GameServer.Out().i(0).s(utf.length).bytes(utf));
        }
    }

    private void goods(int stamp) {
        if (stamp >= STAMP) {
            session.send(940, new GameServer.Out().i(2));
            return;
        }
        GameServer.Out out = new GameServer.Out().i(0);
        // One category, carrying the stamp of the list.
        out.s(1).i(1).i(0).wstr("Props").i(STAMP).wstr("");
        out.s(GOODS.length);
        for (Object[] g : GOODS) {
            out.i((Integer) g[0]).i(0).b(0).i(0).wstr((String) g[3]).i((Integer) g[2]).wstr("About " + g[3]);
            out.i(0).b((Integer) g[1]).i(0).wstr("About " + g[3]).i(3000).i(0).wstr("");
        }
        byte[] number = SMS_NUMBER.getBytes();
        out.s(number.length).bytes(number).s(100);
        session.send(940, out);
    }

    private void myItems() {
        GameServer.Out out = new GameServer.Out().i(0);
        if (!paid) {
            session.send(941, out.s(0));
            return;
        }
        out.s(GOODS.length);
        for (Object[] g : GOODS) {
            boolean timed = (Integer) g[1] == 1;
            byte[] name = ((String) g[3]).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.i((Integer) g[0]).i(timed ? 0 : 3 - uses).i(timed ? 2 * 24 * 3600 : 0).i(0).s(name.length).bytes(name);
        }
        session.send(941, out);
    }
}
