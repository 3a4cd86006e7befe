/*
 * Shows a card-tracking screen with three rows: cards left in hand, cards played by the left seat
 * and cards played by the right seat. It also shows how long the owned items have left, and
 * handles three shop protocol replies. handleEvent sends replies 940, 941 and 949 to parse
 * methods, which read the ByteReader into parallel arrays and hand them to the matching apply
 * method. The item list, the owned items, the remaining time and the item cache are static, so
 * every instance shares them. initLayout must run before paintChildren, because it builds the
 * icons and labels that painting reads; enterScreen calls it first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 定义个道具Canvas
public class ItemInfoCanvas extends CommandBar {
    /**
     * The table and its rules object are both set by each constructor call, so the most recently
     * built instance decides what every instance paints.
     */
    protected static LandlordTable gameContext = null;
    protected static HandScorer itemCache = null;

    // 菜单项
    private RichTextItem backCommand2 = new RichTextItem();
    // 上级screen
    protected LandlordTable parentScreen;

    // 当前item
    Widget currentItem;
    /**
     * Built once and then reused; initLayout empties it and detaches it before refilling it, so
     * repeated layouts never stack duplicate children.
     */
    protected Widget contentPanel = null;
    /**
     * Stays null while only the time-only view has been built; paintChildren checks for this
     * before it reads the labels.
     */
    protected RichTextItem[] infoLabels = null;
    protected RichTextItem timeLabel = null;
    // 文本偏移
    protected int textOffsetX = 0;
    protected int rowHeight = 0;
    // 行间隔
    protected int rowSpacing = 0;
    // 底部边距
    protected int bottomMargin = 0;

    // 道具信息
    public static java.util.Vector itemInfos = null;

    // 拥有的道具
    public static java.util.Vector ownedItems = null;

    // 当前点击购买的item
    public static ShopItem purchaseItem = null;
    /**
     * Only grows, taking the largest expireDays value seen in a goods reply, and is sent back in
     * the next shop order that initLayout makes.
     */
    public static int maxItemId = 0;

    /**
     * The day, hour and minute parts are cached from remainingSeconds by applyOwnedItems, then
     * read by both views when building and painting.
     */
    protected static int remainDays;
    protected static int remainHours;
    protected static int remainMinutes;

    /**
     * Name of the record store that saveItemInfos writes and loadItemInfos reads, one record per
     * ShopItem.
     */
    protected static String itemInfoRecordName = "QQRecord_ItemInfo";
    /**
     * Sum of expireSeconds over all owned items; it is reset only when at least one item is owned.
     */
    public static long remainingSeconds = 0;

    // 定时器
    protected DelayedTimer timer = null;

    // 时间戳记录存储信息
    protected final static String itemInfoIdKeys[] = { "itemInfoID1",
            "itemInfoID2", "itemInfoID3", "itemInfoID4" };
    protected final static String categoryIdKeys[] = { "cateGoryId1",
            "cateGoryId2", "cateGoryId3", "cateGoryId4" };
    protected final static String statusKeys[] = { "status1", "status2",
            "status3", "status4" };
    protected final static String gameIdKeys[] = { "gameid1", "gameid2",
            "gameid3", "gameid4" };
    protected final static String itemNameKeys[] = { "itemName1", "itemName2",
            "itemName3", "itemName4" };
    protected final static String priceKeys[] = { "price1", "price2", "price3",
            "price4" };
    protected final static String urlKeys[] = { "url1", "url2", "url3", "url4" };
    protected final static String urlTimeStampKeys[] = { "urlTimeStamp1",
            "urlTimeStamp2", "urlTimeStamp3", "urlTimeStamp4" };
    protected final static String typeKeys[] = { "type1", "type2", "type3",
            "type4" };
    protected final static String expireDaysKeys[] = { "expireDays1",
            "expireDays2", "expireDays3", "expireDays4" };
    protected final static String descKeys[] = { "desc1", "desc2", "desc3",
            "desc4" };
    protected final static String doudouKeys[] = { "doudou1", "doudou2",
            "doudou3", "doudou4" };
    protected final static String modiTimeStampKeys[] = { "modiTimeStamp1",
            "modiTimeStamp2", "modiTimeStamp3", "modiTimeStamp4" };
    protected final static String parameterKeys[] = { "parameter1",
            "parameter2", "parameter3", "parameter4" };

    protected static String lastTimeStampRecordName = "QQRecord_LastTimeStamp";
    protected static String extraData = "";
    /**
     * Replaced by the version short read at the end of a successful goods reply.
     */
    protected static int dataVersion = 100;

    public AnimatedSprite firstIcon, secondIcon, thirdIcon, fourthIcon;
    /**
     * Baseline for the day/hour/minute text, vertically centred against the fourth icon.
     */
    public int timeTextY;

    // menu icon
    public AnimatedSprite menuIcon1, menuIcon2, menuIcon3;

    /**
     * The vectors are created only if still null, so every instance shares the same lists across
     * screens.
     */
    public ItemInfoCanvas(LandlordTable spriteCanvas) {
        setSeparatorColors(null);
        setBackgroundWidget(AboutMenu.buildBackground(width, height, 30, false));
        if (itemInfos == null)
            itemInfos = new Vector();
        if (ownedItems == null)
            ownedItems = new Vector();
        timer = new DelayedTimer();
        ItemInfoCanvas.gameContext = spriteCanvas;
        ItemInfoCanvas.itemCache = spriteCanvas.rules;

    }

    /**
     * Chooses the back button text from whether an item is currently selected.
     */
    private void updateBackLabel() {
        if (currentItem != null) {
            backCommand2.setText("取消");
        } else {
            backCommand2.setText("返回");
        }
    }

    /**
     * Builds the content panel, showing either the time-only view or the card rows depending on
     * the table's state at call time. It also sends a goods request whenever the item list is
     * empty.
     */
    public void initLayout() {

        // The sprites are created once; later calls only move them and re-add them to the panel.
        if (firstIcon == null) {
            // loadImages returns the images in the same order as these ids, which the index walk
            // below relies on to assign the four row icons.
            int[] ids = new int[] { 62, 74, 70, 61 };
            Image[] images = gameContext.loadImages(ids);
            int index = 0;
            firstIcon = new AnimatedSprite(images[index++]);
            secondIcon = new AnimatedSprite(images[index++]);
            thirdIcon = new AnimatedSprite(images[index++]);
            fourthIcon = new AnimatedSprite(images[index++]);

            menuIcon1 = new AnimatedSprite(ItemShopScreen.defaultItemImage);
            menuIcon2 = new AnimatedSprite(ItemShopScreen.defaultItemImage);
            menuIcon3 = new AnimatedSprite(ItemShopScreen.defaultItemImage);
        }
        updateBackLabel();
        setButtons(null, backCommand2);

        // Asks for the goods while no item info is held.
        if (itemInfos.size() == 0) {
            // Asks the server for goods whenever nothing is cached; the reply comes back through
            // handleEvent code 940.
            ShopResponseHandler saveData = gameContext.getSaveData();
            saveData.sendShopOrder(maxItemId, 2, 113, 0, 69);
        }

        if (contentPanel != null) {
            contentPanel.removeAllChildren();
            removeChild(contentPanel);
        } else {
            contentPanel = new Widget();
            contentPanel.setSize(width, height);
        }

        // A suspended table, replay mode or no access gives a single centred countdown label
        // instead of the card rows; paintChildren checks the same conditions.
        if (LandlordTable.suspended
                || LandlordTable.replayMode
                || (!gameContext.hasAccess())) {
            timeLabel = new RichTextItem();
            timeLabel.textColor = 0xffffff;
            timeLabel.setText("有效期: " + remainDays + " 天 " + remainHours
                    + " 小时 " + remainMinutes + " 分钟  ");
            // Centres the label by halving the free space with a right shift, e.g. width 240 and
            // label width 160 give x 40.
            timeLabel.setPosition((width - timeLabel.getWidth()) >> 1,
                    (height - timeLabel.getHeight()) >> 1);
            contentPanel.addChild(timeLabel);
        } else if (gameContext.hasAccess()) {
            // Labels sit in fifths of the height while the icons below sit in quarters, so the two
            // grids are placed separately.
            infoLabels = new RichTextItem[4];
            for (int i = 0; i < infoLabels.length; i++) {
                infoLabels[i] = new RichTextItem();
                infoLabels[i].textColor = 0xffffff;
            }
            infoLabels[0].setText("剩余手牌");
            infoLabels[1].setText("左家打出牌");
            infoLabels[2].setText("右家打出牌");
            infoLabels[3].setText("剩余时间");
            for (int i = 0; i < infoLabels.length; i++) {
                infoLabels[i].setSize(width / 4, height / 5);
                infoLabels[i].setPosition(width / 30, 0 + height / 5 * i);
            }

            // Centres each icon inside its quarter band, e.g. height 320 gives bands of 80, and a
            // 40-pixel icon gives offset 20 and rows at y 20, 100, 180 and 260.
            int offsetIy = (height / 4 - firstIcon
                    .getHeight()) / 2;
            int firstY = 0 * (height / 4) + offsetIy;
            int secondY = 1 * (height / 4) + offsetIy;
            int thirdY = 2 * (height / 4) + offsetIy;
            int fourthY = 3 * (height / 4) + offsetIy;
            // Centres the font's height on the fourth icon, e.g. a 40-pixel icon and 16-pixel font
            // put the text 12 below fourthY.
            timeTextY = fourthY + (fourthIcon.getHeight() - BaseApp.textFont.getHeight()) / 2;

            firstIcon.setPosition(0, firstY);
            secondIcon.setPosition(0, secondY);
            thirdIcon.setPosition(0, thirdY);
            fourthIcon.setPosition(0, fourthY);

            // All three share the default item image, so menuIcon1's width centres each one; they
            // sit at quarter, half and three-quarter height.
            menuIcon1.setPosition((width - menuIcon1.getWidth()) / 2, height
                    / 4);
            menuIcon2.setPosition((width - menuIcon1.getWidth()) / 2, height
                    / 2);
            menuIcon3.setPosition((width - menuIcon1.getWidth()) / 2,
                    3 * height / 4);

            contentPanel.addChild(firstIcon);
            contentPanel.addChild(secondIcon);
            contentPanel.addChild(thirdIcon);
            contentPanel.addChild(fourthIcon);

            contentPanel.addChild(menuIcon1);
            contentPanel.addChild(menuIcon2);
            contentPanel.addChild(menuIcon3);

            // Cards are drawn starting 4 pixels to the right of the icon column.
            this.textOffsetX = firstIcon.getWidth() + 4;
            this.rowHeight = infoLabels[0].getY();
            // Spacing between cards passed to paintRow; screens narrower than 240 pixels use 9 so
            // a row still fits.
            this.rowSpacing = 12;

            int deviceWidth = this.width;
            if (deviceWidth < 240)
                this.rowSpacing = 9;
            // Bottom margin is one fortieth of the screen height, e.g. 8 for 320.
            this.bottomMargin = this.getHeight() / 40;
        }

        contentPanel.setPosition(0, 0);
        addChild(contentPanel);

    }

    /**
     * Builds a bottom-anchored bar with a centred title and a loading animation under it, sized to
     * fit both.
     */
    public Widget createTitleBar(String title) {
        FramePanel bar = new FramePanel();
        // The width must be set before the title is wrapped, because setTextAligned uses the bar's
        // width minus 18 as the wrap width.
        bar.setSize(width, 0);
        RichTextItem name = new RichTextItem();
        name.setTextAligned(title, bar.getWidth() - 8 - 10, true);
        name.setAlignment(1);
        name.textColor = 0x7bc1ff;
        name.setPosition((width - name.textWidth) / 2, 9);
        bar.addChild(name);

        Animation tipsHi = LoadingScreen.loadAnimation();
        tipsHi.setPosition((width - tipsHi.getWidth()) / 2, name.getY()
                + name.getHeight());
        bar.addChild(tipsHi);

        // Height reaches the animation's bottom edge plus 9 pixels of padding.
        bar.setSize(width, tipsHi.getY() + tipsHi.getHeight() + 4 + 5);
        // Keeps the bar just above the current bottom bar height.
        bar.setPosition((width - bar.getWidth()) / 2, height - bar.getHeight()
                - barHeightCurrent);
        return bar;
    }

    /**
     * Rebuilds the working hand only under the same conditions that let paintChildren draw the
     * card rows.
     */
    public void layout() {
        super.layout();
        if (ItemInfoCanvas.itemCache != null) {
            if (ItemInfoCanvas.gameContext.hasAccess()) {
                if (!LandlordTable.suspended) {
                    if (!LandlordTable.replayMode)
                        ItemInfoCanvas.itemCache.rebuildWorkingHand();
                }
            }
        }
    }

    /**
     * Draws each card row beside its icon, then the remaining time to the right of the first
     * label, each part shifted by the width of the text before it.
     */
    public void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (LandlordTable.suspended || LandlordTable.replayMode
                || !ItemInfoCanvas.gameContext.hasAccess())
            return;
        // The state may have changed since initLayout built the time-only view, which has no
        // rows to paint into.
        if (infoLabels == null)
            return;
        // The remaining hand goes on the first row, level with the first icon.
        if (itemCache != null && itemCache.workingHand != null
                && itemCache.workingHand.size() > 0) {
            ItemInfoCanvas.gameContext.cardLayout.paintRow(g, itemCache.workingHand,
                    textOffsetX, firstIcon.getY(), 13, rowSpacing, true);
        }
        // Group 2 goes on the second row, whose label names the left seat's played cards.
        if (itemCache.handGroups != null) {
            if (itemCache.handGroups[2] != null
                    && itemCache.handGroups[2].size() > 0)
                ItemInfoCanvas.gameContext.cardLayout.paintRow(g, itemCache.handGroups[2],
                        textOffsetX, secondIcon.getY(), 13, rowSpacing,
                        true);
        }
        // Group 0 goes on the third row, whose label names the right seat's played cards.
        if (itemCache.handGroups != null) {
            if (itemCache.handGroups[0] != null
                    && itemCache.handGroups[0].size() > 0)
                ItemInfoCanvas.gameContext.cardLayout.paintRow(g, itemCache.handGroups[0],
                        textOffsetX, thirdIcon.getY(), 13, rowSpacing,
                        true);
        }
        // Days start right after the first label's right edge, at the baseline set in initLayout.
        g
                .drawString(remainDays + "天  ",
                        infoLabels[0].getX() + infoLabels[0].getWidth(),
                        timeTextY, Graphics.LEFT | Graphics.TOP);
        // Hours are shifted by the measured width of the days text.
        g
                .drawString(remainHours + "小时  ",
                        infoLabels[0].getX() + infoLabels[0].getWidth()
                                + TextUtil.getStringWidth(remainDays + "天 ", Font
                                        .getDefaultFont(), true), timeTextY, Graphics.LEFT
                                | Graphics.TOP);
        g
                .drawString(remainMinutes + "分钟 ",
                        infoLabels[0].getX()
                                + infoLabels[0].getWidth()
                                + TextUtil.getStringWidth(remainDays + "天 "
                                        + remainHours + "小时 ", Font
                                        .getDefaultFont(), true), timeTextY, Graphics.LEFT
                                | Graphics.TOP);
    }

    /**
     * Rebuilds the layout before attaching, then moves the screen from any previous parent to the
     * given table.
     */
    public void enterScreen(LandlordTable gameCanvas) {

        // 在切换前，更新菜单
        this.initLayout();

        // Detaches from the old parent first so the screen is never attached to two tables at
        // once.
        if (parentScreen != null)
            parentScreen.detachScreen(this);
        parentScreen = gameCanvas; // 获取当前Game主Screen作为父Screen
        if (parentScreen != null)
            parentScreen.attachScreen(this); // 告诉上级Screen，当前有子Screen显示了
    }

    /**
     * Requests the goods list on every entry; the reply refreshes the shared item list through
     * handleEvent.
     */
    public void onEnter() {
        super.onEnter();
        ShopResponseHandler store = gameContext.getSaveData();
        store.sendGetGoodsList();
    }

    // 菜单调用
    public boolean dispatchEvent(Object target, Widget src) {
        // The base class handles events first, so only events it leaves unhandled reach the back
        // button check.
        if (super.dispatchEvent(target, src))
            return true;
        // Back detaches from the parent and shows its back screen when one is set; parentScreen is
        // set only by enterScreen.
        if (target == backCommand2) {
            parentScreen.detachScreen(this);
            // 显示Game主Screen
            if (parentScreen.backScreen != null)
                parentScreen.showScreen(parentScreen.backScreen);
            return true;
        }
        return false;
    }

    // 获取剩余天数
    public int getRemainingDays() {
        // Whole days in remainingSeconds, e.g. 90061 s gives 1 day; zero or negative time gives 0.
        if (remainingSeconds > 0) {
            return (int) (remainingSeconds / (24 * 60 * 60));
        }
        return 0;
    }

    /**
     * Minutes left after whole days and hours, e.g. 90061 s gives 1 minute. remainingSeconds keeps
     * the whole time, which the table's access check reads.
     */
    public int getRemainingMinutes() {
        if (remainingSeconds > 0) {
            // 剩余秒数，去除的天和小时
            return (int) ((remainingSeconds - getRemainingDays() * 24 * 60 * 60 - getRemainingHours() * 60 * 60) / 60);
        }
        return 0;
    }

    // 获取剩余小时
    public int getRemainingHours() {
        if (remainingSeconds > 0) {
            // Hours left after whole days, e.g. 90061 s minus 86400 leaves 3661 s, which is 1
            // hour.
            return (int) ((remainingSeconds - getRemainingDays() * 24 * 60 * 60)
                    / (60 * 60));
        }
        return 0;
    }

    // 查询道具ID：会员
    public static ShopItem findVipItem() {
        // Linear search for the first entry with this item id; returns null when the list is
        // missing, empty or has no match.
        if (itemInfos != null && itemInfos.size() > 0) {
            for (int i = 0; i < itemInfos.size(); i++) {
                if (((ShopItem) itemInfos.elementAt(i)).itemId == 6901) {
                    return (ShopItem) itemInfos.elementAt(i);
                }
            }
        }
        return null;
    }

    // 查询道具ID：超级会员
    public static ShopItem findSvipItem() {
        // Same search as findVipItem, but for a different item id.
        if (itemInfos != null && itemInfos.size() > 0) {
            for (int i = 0; i < itemInfos.size(); i++) {
                if (((ShopItem) itemInfos.elementAt(i)).itemId == 6902) {
                    return (ShopItem) itemInfos.elementAt(i);
                }
            }
        }
        return null;
    }

    // sprite回调
    public boolean handleEvent(int eventCode, Object obj) {
        // The base class sees the event first; only codes it leaves unhandled are routed to the
        // parsers here.
        if (super.handleEvent(eventCode, obj))
            return true;

        // Each routed code is reported as handled even when its reply fails to parse.
        switch (eventCode) {
        // 更新道具信息
        case 940: {
            parseItemInfoResponse(obj);
            return true;
        }

            // 更新我的道具
        case 941: {
            parseOwnedItemsResponse(obj);
            return true;
        }

            // 拉取wap地址回应
        case 949: {
            parseWapUrlResponse(obj);
            return true;
        }

        }

        return false;
    }

    // 解析道具信息
    public void parseItemInfoResponse(Object obj) {
        // The fields are read in the exact order the reply lays them out: result code, item
        // records, goods records, extra data, then version. Any read exception is swallowed, so a
        // truncated reply applies nothing and leaves the cached lists as they were.
        ByteReader stream = (ByteReader) obj;

        int resultCode = 0;
        try {
            // 1.结果码
            resultCode = stream.readInt();

            // 解析结果
            if (resultCode == 0) {
                // 先解析道具，再解析商品
                // 2.道具信息数
                short icount = stream.readShort();
                // The item arrays are parallel and indexed by record number, sized from the count
                // just read.
                int itemId[] = new int[icount];
                int itemRemainder[] = new int[icount];
                String itemName[] = new String[icount];
                int expireDays[] = new int[icount];
                String itemDesc[] = new String[icount];

                // 3.解出道具信息
                for (short i = 0; i < icount; i++) {
                    itemId[i] = stream.readInt();
                    itemRemainder[i] = stream.readInt();
                    // Each string is preceded by a short holding its length.
                    itemName[i] = ByteCodec.readString(stream,
                            stream.readShort());
                    expireDays[i] = stream.readInt();
                    itemDesc[i] = ByteCodec.readString(stream,
                            stream.readShort());
                }

                // 4.商品信息数
                short sicount = stream.readShort();
                // The goods arrays are parallel too; only these are turned into ShopItem entries
                // by applyItemInfos.
                int shopItemId[] = new int[sicount];
                int cateGoryId[] = new int[sicount];
                byte status[] = new byte[sicount];
                int price[] = new int[sicount];
                String itemName2[] = new String[sicount];
                int type[] = new int[sicount];
                String desc[] = new String[sicount];
                int doudou[] = new int[sicount];
                int parameter[] = new int[sicount];
                byte bsParameter[] = new byte[sicount];
                int modiTimeStamp[] = new int[sicount];
                String gameid[] = new String[sicount];
                int expireDays2[] = new int[sicount];
                String url[] = new String[sicount];

                // 5.解出商品信息
                for (short i = 0; i < sicount; i++) {
                    shopItemId[i] = stream.readInt();
                    cateGoryId[i] = stream.readInt();
                    status[i] = stream.readByte();
                    price[i] = stream.readInt();
                    itemName2[i] = ByteCodec.readString(stream,
                            stream.readShort());
                    type[i] = stream.readInt();
                    desc[i] = ByteCodec.readString(stream, stream.readShort());
                    doudou[i] = stream.readInt();
                    bsParameter[i] = stream.readByte();
                    parameter[i] = stream.readInt();
                    gameid[i] = ByteCodec.readString(stream, stream.readShort());
                    modiTimeStamp[i] = stream.readInt();
                    expireDays2[i] = stream.readInt();
                    url[i] = ByteCodec.readString(stream, stream.readShort());
                }

                // 6.额外数据
                int length = stream.readShort();
                // Builds the extra data one char per byte, and this local is what applyItemInfos
                // stores in the static field.
                String extraData = "";
                // A length of zero or less leaves the string empty.
                for (int i = 0; i < length; i++) {
                    extraData += (char) (stream.readByte());
                }

                // 7.版本号
                short lastTime = stream.readShort();

                // 更新道具缓存信息
                applyItemInfos(resultCode, itemId, itemRemainder, itemName,
                        expireDays, itemDesc, shopItemId, cateGoryId, status,
                        price, itemName2, type, desc, doudou, bsParameter,
                        parameter, gameid, modiTimeStamp, expireDays2, url,
                        extraData, lastTime);

            } else {
                // Result 2 loads the stored goods, any other code shows the failure toast.
                applyItemInfos(resultCode, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null,
                        null, null, null, null, null, 0);
            }
        } catch (Exception e) {
        }
    }

    // 解析拥有道具
    public void parseOwnedItemsResponse(Object obj) {

        // The reply holds a result code and then, on success, a counted list of owned items read
        // into parallel arrays. A read exception is swallowed and nothing is applied.
        ByteReader stream = (ByteReader) obj;

        int resultCode = 0;
        try {
            // 1.结果码
            resultCode = stream.readInt();

            // 解析结果
            if (resultCode == 0) {
                // 进一步解读--道具

                // 1.道具信息数
                short icount = stream.readShort();
                // Each array index holds one owned item, so applyOwnedItems can zip them into
                // ItemSlot objects.
                int itemId[] = new int[icount];
                int itemRemainder[] = new int[icount];
                int itemDate[] = new int[icount];
                int usingSequence[] = new int[icount];
                String itemName[] = new String[icount];

                // 2.解出道具信息
                for (short i = 0; i < icount; i++) {
                    itemId[i] = stream.readInt();
                    itemRemainder[i] = stream.readInt();
                    itemDate[i] = stream.readInt();
                    usingSequence[i] = stream.readInt();
                    // Each name is read by TextUtil.readString, which handles its own framing.
                    itemName[i] = TextUtil.readString(stream);
                }

                // 更新我的道具
                applyOwnedItems(resultCode, itemId, itemRemainder, itemDate,
                        usingSequence, itemName);
            } else {
                // Any other code shows the failure toast.
                applyOwnedItems(resultCode, null, null, null, null, null);
            }
        } catch (Exception e) {
        }
    }

    // 解析wap地址回应
    public void parseWapUrlResponse(Object obj) {
        // url starts empty so the failure path still has a string to pass on.
        int resultCode = 0;
        String url = "";

        ByteReader stream = (ByteReader) obj;
        try {
            // 1.结果码
            resultCode = stream.readInt();
            // Only a zero result carries a URL in the body.
            if (resultCode == 0) {

                url = TextUtil.readString(stream);
            }

            // Runs on failure too, with url still "", so the error toast and the my-items request
            // happen either way.
            applyPurchaseUrl(resultCode, url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // 商品信息更新--回调
    public void onItemsUpdated() {

    }

    // 更新商品Canvas
    public void applyItemInfos(int resultCode, int[] itemId,
            int[] itemRemainder, String[] itemName, int[] expireDays,
            String[] itemDesc, int[] shopItemId, int[] cateGoryId,
            byte[] status, int[] price, String[] itemName2, int[] type,
            String[] desc, int[] doudou, byte[] bsParameter, int[] parameter,
            String[] gameid, int[] modiTimeStamp,
            int[] expireDays2, String[] url, String extraData, int version) {
        // 清空道具
        itemInfos.removeAllElements();
        // The list is emptied before the switch, so code 2 refills it from storage, code 0 refills
        // it from the reply, and any other code leaves it empty.
        switch (resultCode) {
        // 使用缓冲数据
        case 2:
            loadItemInfos();
            break;
        case 0:

            // Scans the expireDays array for its largest value, which sets maxItemId for the next
            // request.
            for (int i = 0; i < expireDays.length; i++) {
                if (expireDays[i] > maxItemId)
                    maxItemId = expireDays[i];
            }

            // One ShopItem is made per goods record, in reply order.
            ShopItem[] itemInfoEntries = new ShopItem[shopItemId.length];
            // 填充各个商品项
            for (short i = 0; i < shopItemId.length; i++) {

                itemInfoEntries[i] = new ShopItem(shopItemId[i],
                        cateGoryId[i], status[i], price[i], itemName2[i],
                        type[i], desc[i], doudou[i], bsParameter[i],
                        parameter[i], gameid[i], modiTimeStamp[i],
                        expireDays2[i], url[i]);
            }
            // 保存道具信息,过滤不需要的道具类型
            for (short i = 0; i < itemInfoEntries.length; i++) {
                // Entries whose getCategory() is 1 are dropped; all others are kept in reply
                // order.
                if (itemInfoEntries[i].getCategory() != 1) {
                    itemInfos.addElement(itemInfoEntries[i]);
                }
            }
            // 更新拓展数据
            ItemInfoCanvas.extraData = extraData;

            // 更新版本数
            ItemInfoCanvas.dataVersion = version;

            // 对道具缓存
            saveItemInfos(); //更新缓存文件

            // 回调
            onItemsUpdated();
            // Reaching here means the list was stored and onItemsUpdated has been called.
            break;
        // Any code other than 0 or 2 shows a toast with the list left empty.
        default:
            gameContext.showToast("拉取商品数据失败,请稍候再试...", this);
        }

    }

    // 更新道具
    public void applyOwnedItems(int resultCode, int[] itemId,
            int[] itemRemainder, int[] itemDate, int[] usingSequence,
            String[] itemName) {
        // Only code 0 changes the owned items; any other code keeps the old list and time and
        // shows a toast.
        switch (resultCode) {
        case 0:
            // 清空拥有的道具
            ownedItems.removeAllElements();
            // A reply with no items leaves ownedItems empty after the clear.
            if (itemId != null && itemId.length > 0) {
                ItemSlot[] slot = new ItemSlot[itemId.length];
                for (short i = 0; i < itemId.length; i++) {
                    slot[i] = new ItemSlot(itemId[i], itemRemainder[i],
                            itemDate[i],

                            usingSequence[i], itemName[i]);
                }

                // Each slot is linked to the first ShopItem with a matching id; with no match, its
                // item stays unset but the slot is still kept.
                for (short i = 0; i < slot.length; i++) {
                    // 关联对应的商品信息
                    if (itemInfos != null) {
                        for (int j = 0; j < itemInfos.size(); j++) {
                            ShopItem itemInfo = (ShopItem) itemInfos
                                    .elementAt(j);
                            // Matching uses the cached goods list, so owned items resolve only if
                            // a goods reply or stored load came first.
                            if (itemInfo.getItemId() == slot[i].slotId) {
                                slot[i].item = itemInfo;
                                break;
                            }
                        }
                    }
                    ownedItems.addElement(slot[i]);
                }
            }

            // remainingSeconds is summed afresh only when there are owned items; with none, the
            // earlier total stays.
            if (ownedItems.size() > 0) {
                remainingSeconds = 0;
                for (int i = 0; i < ownedItems.size(); i++) {
                    remainingSeconds += ((ItemSlot) ownedItems.elementAt(i)).expireSeconds;
                }
            }
            // 更新剩余时间
            if (remainingSeconds > 0) {
                // Restarts a one-minute timer and recomputes the cached day, hour and minute parts
                // from the new total.
                timer.startTimer(60 * 1000, 1);
                remainDays = getRemainingDays();
                remainHours = getRemainingHours();
                remainMinutes = getRemainingMinutes();
            } else {
                timer.detach();
            }

            // The seat panel is refreshed after the time is updated so it reads the new values.
            if (gameContext != null)
                gameContext.refreshSeatPanel();
            break;
        default:
            // Clears overlays before showing the failure toast.
            clearOverlays();
            gameContext.showToast("拉取我的物品失败,请稍候再试...", this);
        }

    }

    // 应用购买url
    public void applyPurchaseUrl(int resultCode, String urlStr) {
        // 更新成功
        if (resultCode == 0 && urlStr != null) {
            // purchaseItem must already be set by whoever asked for the URL, since its label
            // receives the address.
            if (urlStr != null) {
                // 开网页
                purchaseItem.label = urlStr;
                MainApp.openWebPage(urlStr);
            }
        }
        // 错误提示
        else {
            gameContext.showToast("拉取wap购买地址失败.", gameContext);
        }

        // The goods list is requested again whether or not the URL arrived.
        ShopResponseHandler store = gameContext.getSaveData();
        store.sendGetGoodsList();
    }

    // 存储道具信息
    public void saveItemInfos() {
        // Writes one record per cached ShopItem, each holding the fields in a fixed order that
        // loadItemInfos reads back.
        byte[][] itemInfoRecord = null;

        // 存储获取拥有的道具
        int itemCount = itemInfos == null ? 0 : itemInfos.size();

        // An empty or missing list writes nothing, so whatever was stored before stays on disk.
        if (itemInfos != null && itemInfos.size() > 0) {
            itemInfoRecord = new byte[itemCount][];
            for (int i = 0; i < itemCount; i++) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dt = new DataOutputStream(bos);
                    ShopItem info = (ShopItem) itemInfos.elementAt(i);
                    // This field order must match loadItemInfos exactly, or later fields will read
                    // shifted bytes.
                    dt.writeInt(info.itemId);
                    dt.writeInt(info.itemType);
                    dt.writeInt(info.category);
                    dt.writeInt(info.sortOrder);
                    dt.writeUTF(info.name);
                    dt.writeInt(info.price);
                    dt.writeUTF(info.description);
                    dt.writeInt(info.bonusAmount);
                    dt.writeInt(info.flag);
                    dt.writeInt(info.bonusBeans);
                    dt.writeUTF(info.productCode);
                    dt.writeLong(info.beanCount);
                    dt.writeInt(info.maxCount);
                    dt.writeUTF(info.detail);

                    itemInfoRecord[i] = bos.toByteArray();
                } catch (Exception e) {

                }
            }

            // 写入数据
            ResourceLoader.saveRecords(itemInfoRecordName, itemInfoRecord);
        }

    }

    // 加载道具信息
    public void loadItemInfos() {

        // Reads back the records written by saveItemInfos and rebuilds the shared list, creating
        // it if needed.
        byte[][] itemInfoRecord = ResourceLoader.loadRecords(itemInfoRecordName);
        int itemCount = 0;
        if (itemInfos == null)
            itemInfos = new Vector();
        // Clears first, so an empty or missing store leaves an empty list.
        itemInfos.removeAllElements();
        // 加载存储
        if (itemInfoRecord != null
                && (itemCount = itemInfoRecord.length) > 0) {
            ShopItem info = null;
            // Records are decoded in stored order, so the list keeps the saved order.
            for (int i = 0; i < itemCount; i++) {
                ByteArrayInputStream bais = new ByteArrayInputStream(
                        itemInfoRecord[i]);
                DataInputStream dis = new DataInputStream(bais);
                // A record that fails to decode is skipped while the remaining records still load.
                try {
                    int itemId = dis.readInt();
                    int itemType = dis.readInt();
                    int category = dis.readInt();
                    int sortOrder = dis.readInt();
                    String name = dis.readUTF();
                    int price = dis.readInt();
                    String description = dis.readUTF();
                    int bonusAmount = dis.readInt();
                    int flag = dis.readInt();
                    int bonusBeans = dis.readInt();
                    String productCode = dis.readUTF();
                    long beanCount = dis.readLong();
                    int maxCount = dis.readInt();
                    String detail = dis.readUTF();
                    // 需要转成byte
                    info = new ShopItem(itemId, itemType, (byte) category,
                            sortOrder, name, price, description, bonusAmount,
                            (byte) flag, bonusBeans, productCode,
                            (int) beanCount, maxCount, detail);
                    // Category and flag are narrowed back to byte, and the stored long is narrowed
                    // to int, to fit the ShopItem constructor.
                    itemInfos.addElement(info);
                } catch (Exception e) {

                }
            }
        }
    }

}
