/*
 * Shows a hall screen that lists groups, each with a count, for the current game type, plus a
 * header checkbox panel, an optional ad line and a command-bar menu. The list lives in the shared
 * static arrays itemNames, itemCounts, itemIds and itemSuffixes. sendItemRequest asks the server
 * for it, handleEvent passes reply 400 to readItemList and reply 427 to onRefreshPacket, both fill
 * the arrays through loadItemData, and rebuildItemList turns them into rows. layout builds the
 * screen lazily while iconLayer is null, and on its third call tries autoSelectLast. Picking a row
 * sends a change-room request; menu entries open other screens, web pages or confirm boxes, and ad
 * entries are saved to and loaded from a record store.
 */
package unnamed;

import client.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class HallScreen extends CommandBar {

    private RichTextItem menuButton = new RichTextItem("菜单");
    private RichTextItem exitButton = new RichTextItem("退出");
    private RichTextItem backButton = new RichTextItem("返回");

    private RichTextItem profileButton = new RichTextItem("我的资料");
    private RichTextItem switchAccountButton = new RichTextItem("换号登录");
    private RichTextItem viewTasksButton = new RichTextItem("查看任务");
    private RichTextItem achievementsButton = new RichTextItem("我的成就");
    private RichTextItem taskAchievementsButton = new RichTextItem("任务成就");
    private RichTextItem settingsButton = new RichTextItem("系统设置");
    private RichTextItem gameSettingsButton = new RichTextItem("游戏设置");
    private RichTextItem helpButton = new RichTextItem("帮助关于");
    private RichTextItem feedbackButton = new RichTextItem("在线反馈");
    private RichTextItem removeAntiSpamButton = new RichTextItem("解除防沉迷");
    /**
     * Plain identity tokens: each is given to a MessageBox and later compared with == in
     * dispatchEvent to tell which confirmation came back.
     */
    private Object exitConfirm = new Object();
    private Object logoutConfirm = new Object();
    private RichTextItem shopButton = new RichTextItem("商城");
    /**
     * Static so dispatchEvent can compare an event target with the header panel built by the
     * latest buildScreen call.
     */
    private static Widget headerPanel;
    /**
     * Null means the screen has not been built yet; layout checks this to call buildScreen.
     */
    private AnimatedSprite iconLayer = null;
    /**
     * The four item arrays are parallel by index and static, so they outlive a single screen; the
     * back button sets itemNames to null so the next hall screen fetches again.
     */
    public static String[] itemNames;
    public static int[] itemCounts;
    public static short[] itemIds;
    /**
     * Holds the text after "|" in each raw name, or null where a name had no "|"; it is two
     * entries longer than itemNames.
     */
    public static String[] itemSuffixes;
    public static ItemList2 itemList = new ItemList2();
    private AnimatedSprite statusIcon = new AnimatedSprite();
    private final String pageUrl = "http://portal.example/i/214/@{MGHALLGID}";
    public static String[] adIcons = null;
    public static String[] adLinks = null;
    public static String[] adTexts = null;
    public static String pendingText = null;
    public static Image bannerImage;
    /**
     * When true, buildScreen sends the item request itself.
     */
    private boolean autoRefresh = true;
    public ItemList2 infoPanel = null;
    public int headerColor = 8110591;
    public int bodyColor = 13035007;
    /**
     * Counts layout calls up to 3 so autoSelectLast runs once, on the third; logging out resets it
     * to 0.
     */
    public static int loadCount = 0;
    private Widget[] cachedMenuItems = null;
    public MessageBox waitDialog;
    /**
     * Never changed by the parse methods here; they pass the current value back into loadItemData.
     */
    public static byte[][] cacheData;
    public static String adConfigStore = "QQGame_AdConfig";

    /**
     * With no cached names the parameter is set to true before it is stored, so a screen with
     * nothing to show always requests the list; the screen stays invisible until buildScreen ends.
     */
    public HallScreen(boolean autoRefresh) {
        if (itemNames == null || itemNames.length == 0) {
            autoRefresh = true;
        }
        this.autoRefresh = autoRefresh;
        this.visible = false;
    }

    public HallScreen() {
        this(true);
    }

    public void buildScreen() {
        setSeparatorColors(null);
        showClock = true;
        loadAdConfig();
        setMargins(3, 3);
        setButtons(menuButton, backButton);
        wrapsSelection = true;
        Image[] images = ResourceLoader.loadImages(new int[]{33, 34, 27, 14}, "/comm.pak");
        FramePanel frame = new FramePanel(images[0]);
        Widget titleBar;
        // At 240 px or less no title bar is added; an empty zero-size widget keeps every
        // titleBar.getHeight() offset below at 0.
        if (height <= 240) {
            titleBar = new Widget();
            titleBar.setSize(0, 0);
        } else {
            titleBar = LoginScreen.buildTitleBar(width);
            titleBar.enabled = false;
            setContent(titleBar);
        }
        bannerImage = images[3];
        FramePanel topFrame = LoginScreen.buildBackground(width, height - getContentHeight());
        topFrame.setSize(width, height - titleBar.getHeight());
        topFrame.setPosition(0, titleBar.getHeight());
        addChild(topFrame);
        AnimatedSprite headerIcon = new AnimatedSprite();
        headerIcon.setImage(images[2], 1);
        headerIcon.setPosition(0, 4);
        headerPanel = new Widget();
        headerPanel.setSize(headerIcon.getWidth(), headerIcon.getHeight() + 8);
        headerPanel.addChild(headerIcon);
        infoPanel = new ItemList2();
        headerPanel.setPosition(21, headerPanel.getY());
        infoPanel.setItems(2, new Widget[]{headerPanel});
        // Checkbox 0 starts ticked when the account enters the last zone or is temporary.
        infoPanel.setChecked(0, MainApp.account.enterLastZone || MainApp.account.temporary);
        // Width reaches from 0 to the header panel's right edge (x 21) plus the panel padding and
        // 6 px; height adds padding above and below plus 1.
        infoPanel.setSize(headerPanel.getX() + headerPanel.getWidth() + infoPanel.padX + 6, headerPanel.getHeight() + 2 * infoPanel.padY + 1);
        infoPanel.setPosition(contentLeft, titleBar.getHeight() + 12);
        // Centres the panel, e.g. width 240 and panel width 100 give x 70.
        infoPanel.setPosition((width - infoPanel.getWidth()) / 2, titleBar.getHeight() + 12);
        infoPanel.setOwner(this);
        infoPanel.selectedBorderColor = 7009254;
        addChild(infoPanel);
        int adHeight = 0;
        if (adTexts != null && adTexts.length > 0) {
            RichTextItem adItem = new ScreenLaunchItem(this, adTexts[0]);
            // The ad line is selectable and underlined only when its link contains "http:" in any
            // letter case; an empty link or one without it leaves the line disabled.
            if ((adLinks[0].length() <= 0) || (adLinks[0].toLowerCase().indexOf("http:") == -1)) {
                adItem.enabled = false;
            } else {
                adItem.underline = true;
            }
            adItem.setFitWidth(false);
            adItem.show(true);
            // Wide ad text is cut to contentWidth - 20, which the centring on the next line uses.
            if (adItem.getWidth() > contentWidth - 20) {
                adItem.setSize(contentWidth - 20, adItem.getHeight());
            }
            adItem.setPosition((width - adItem.getWidth()) / 2, infoPanel.getY() + infoPanel.getHeight() + 3);
            adItem.highlightColor = 16703565;
            adItem.disabledColor = 996456;
            addChild(adItem);
            adHeight = adItem.getHeight();
        }

        iconLayer = new AnimatedSprite();
        // column of the icon sheet for the current game type
        int gameIconIndex;
        if (Config.gameType == 0x45) {
            gameIconIndex = 0;
        } else if (Config.gameType == 0x1B) {
            gameIconIndex = 2;
        } else if (Config.gameType == 8) {
            gameIconIndex = 1;
        } else if (Config.gameType == 0x30) {
            gameIconIndex = 4;
        } else {
            gameIconIndex = 3;
        }
        Image iconSheet = images[1];
        // The sheet holds five equal columns, e.g. a 200 px wide sheet gives 40 px icons, and
        // index 2 starts at x 80.
        int iconWidth = iconSheet.getWidth() / 5;
        int iconHeight = iconSheet.getHeight();
        iconLayer = new AnimatedSprite();
        iconLayer.setRegionGrid(iconSheet, iconWidth * gameIconIndex, 0, iconWidth, iconHeight, 1, 2);
        itemList.setIcons(iconLayer, new int[]{1, 0});
        // Height fills the space below the panel, e.g. height 320, bar 30, panel y 52 and height
        // 28, no ad: 320 - 30 - 52 - 28 - 24 - 5 = 181.
        itemList.setSize(width - 24, (height - getBarHeight() - infoPanel.getY() - infoPanel.getHeight() - 24 - 5) - adHeight);
        itemList.setPosition((width - itemList.getWidth()) / 2, infoPanel.getY() + infoPanel.getHeight() + 12 + adHeight);
        itemList.setOwner(this);
        itemList.itemGap = 5;
        // The frame sits 5 px outside the list on every side.
        frame.setSize(itemList.getWidth() + 10, itemList.getHeight() + 10);
        frame.setPosition(itemList.getX() - 5, itemList.getY() - 5);
        addChild(frame);
        addChild(itemList);
        setFocusChild(itemList);
        if (autoRefresh) {
            sendItemRequest();
        }
        this.visible = true;
        GameCanvas.getInstance().requestRepaint();
    }

    /**
     * -1 selects row 0; any other index outside the rows is ignored. Scrolling moves only down: a
     * row at y 150 with height 20, scroll 0 and view 160 ends at 170, so scroll becomes 10.
     */
    public void selectItem(int index) {
        if (index == -1) {
            index = 0;
        }
        if ((index >= 0) && (index < itemList.getItems().length)) {
            itemList.selectIndex(index);
            Widget focused = itemList.getFocusedChild();
            if ((focused != null) && (focused.getY() + focused.getHeight() > itemList.getScrollPos() + itemList.getViewHeight())) {
                itemList.setScrollPos((focused.getY() + focused.getHeight()) - itemList.getViewHeight());
            }
        }
    }

    public void setInfoEnabled(boolean enabled) {
        infoPanel.setChecked(0, enabled);
    }

    /**
     * Returns the text before the first "|", e.g. "A|b" gives "A"; null or text without "|" comes
     * back unchanged.
     */
    public static String stripSuffix(String text) {
        if (text != null) {
            int pipeIndex = text.indexOf("|");
            if (pipeIndex != -1) {
                return text.substring(0, pipeIndex);
            }
        }
        return text;
    }

    /**
     * Frame is 1 when music volume is 0, plus 2 when Config.sound is set, giving 0 to 3; music off
     * with sound on gives 3.
     */
    public void updateStatusIcon() {
        int frame = 0;
        boolean musicOff = false;
        if (SoundPlayer.getMusicVolume() == 0) {
            musicOff = true;
        }
        if (musicOff) {
            frame = 1;
        }
        if (Config.sound) {
            frame += 2;
        }
        statusIcon.setFrame(frame);
    }

    public void onEnter() {
        super.onEnter();
        updateStatusIcon();
    }

    /**
     * Null or empty names leave every array as it was. Otherwise the passed names array is changed
     * in place: "A|b" becomes name "A" with suffix "b".
     */
    public static void loadItemData(String[] names, int[] counts, short[] ids, byte[][] data) {
        if (names != null && names.length > 0) {
            itemNames = names;
            itemCounts = counts;
            itemIds = ids;
            cacheData = data;
            itemSuffixes = new String[itemNames.length + 2];
            for (int i = itemNames.length - 1; i >= 0; i--) {
                int pipeIndex = itemNames[i].indexOf("|");
                if (pipeIndex != -1) {
                    itemSuffixes[i] = itemNames[i].substring(pipeIndex + 1);
                    itemNames[i] = itemNames[i].substring(0, pipeIndex);
                }
            }
        }
    }

    /**
     * Each row reads "name(count)", e.g. "A(12)", and starts at 10 px plus the icon width, or 20
     * px when the list has no icon. counts must be at least as long as itemNames. The row whose id
     * equals NetSender.roomId is selected, otherwise row 0.
     */
    public void rebuildItemList() {
        if (itemNames != null && itemNames.length > 0 && itemList != null && itemCounts != null) {
            int iconWidth = 10;
            if (itemList.getIcon() != null) {
                iconWidth = itemList.getIcon().getWidth();
            }
            itemList.fillColors = null;
            itemList.selectedBorderColor = 2680562;
            RichTextItem[] entries = new RichTextItem[itemNames.length];
            for (int i = itemNames.length - 1; i >= 0; i--) {
                entries[i] = new RichTextItem(itemNames[i] + "(" + itemCounts[i] + ")");
                entries[i].show(true);
                entries[i].textColor = 8110591;
                entries[i].highlightColor = 13035007;
                entries[i].setPosition(10 + iconWidth, 0);
                entries[i].setSize(itemList.getWidth() - entries[i].getX() - itemList.getRightPadding(), entries[i].getHeight());
            }
            itemList.setItems(0, entries);
            int selected = TextUtil.indexOfShort(NetSender.roomId, itemIds);
            if (selected == -1) {
                selected = 0;
            }
            itemList.selectIndex(selected);
            selectItem(selected);
        }
    }

    /**
     * Key code 53 is passed on with action 0; every other key goes to the bar's handler unchanged.
     */
    public boolean handleKey(int key, int action) {
        if (key == 53) {
            action = 0;
        }
        if (super.handleKey(key, action)) {
            return true;
        }
        return false;
    }

    /**
     * System.gc runs before a build to free memory for the images; loadCount stops at 3, so later
     * layouts leave it alone.
     */
    public void layout() {
        super.layout();
        if (iconLayer == null) {
            System.gc();
            buildScreen();
        }
        if (loadCount < 3) {
            loadCount++;
            if (loadCount == 3) {
                autoSelectLast();
            }
        }
    }

    private void autoSelectLast() {
        // Restores the last group only when logged in, with no exit pending, a stored zone id,
        // no dialog or overlay open, and the same game type as when it was chosen.
        if (MainApp.account.enterLastZone && !MainApp.account.temporary && MainApp.account.lastZone >= 0) {
            if (!MainApp.isDialogShowing() && MainApp.getCurrentScreen().getTopOverlay() == null) {
                if (Config.gameType == Config.pendingGameType) {
                    short zoneId = MainApp.account.lastZone;
                    int index = TextUtil.indexOfShort(zoneId, itemIds);
                    // A stored zone that is not in the list selects row 0 and sends zone -1, or 9
                    // for game type 173.
                    if (index == -1) {
                        zoneId = -1;
                        if (173 == Config.gameType) {
                            zoneId = 9;
                        }
                        index = 0;
                    }
                    selectItem(index);
                    NetSender.sendChangeRoom((short) 0, zoneId);
                    // The id sent is also stored as NetSender.lastState.
                    NetSender.lastState = zoneId;
                }
            }
        }
    }

    /**
     * The base class gets the event first; then the target is matched by identity against each
     * button and token, and a list selection is recognised by its source. Anything else returns
     * false.
     */
    public boolean dispatchEvent(Object target, Widget source) {
        if (super.dispatchEvent(target, source)) {
            return true;
        }
        if (target == menuButton) {
            MenuScreen menu = new MenuScreen(null, this);
            // Game type 173 adds the shop entry, 0x45 adds a task and achievement submenu, and
            // every type gets the settings submenu.
            if (173 == Config.gameType) {
                menu.setItems(new Widget[]{shopButton, profileButton, settingsButton, removeAntiSpamButton});
            } else if (0x45 == Config.gameType) {
                menu.setItems(new Widget[]{profileButton, taskAchievementsButton, settingsButton, removeAntiSpamButton});
                menu.addSubMenu(taskAchievementsButton, new Widget[]{viewTasksButton, achievementsButton});
            } else {
                menu.setItems(new Widget[]{profileButton, settingsButton, removeAntiSpamButton});
            }
            menu.addSubMenu(settingsButton, new Widget[]{gameSettingsButton, switchAccountButton, helpButton, feedbackButton});
            if (cachedMenuItems == null) {
                cachedMenuItems = new Widget[]{switchAccountButton, profileButton, viewTasksButton, achievementsButton, gameSettingsButton, removeAntiSpamButton, helpButton, feedbackButton};
            }
            // The menu's bottom edge sits on top of the command bar.
            menu.setPosition(0, getHeight() - getBarHeight() - menu.getHeight());
            menu.show();
            return true;
        }
        if (target == shopButton) {
            MainApp.show(new ItemShopScreen());
            return true;
        }
        if (target == switchAccountButton) {
            MessageBox box = new MessageBox(null, this, logoutConfirm);
            box.createLabel("是否注销回到登录界面？");
            box.confirmParent();
            return true;
        }
        // The token given to the MessageBox above comes back here as the target when the box
        // is confirmed.
        if (target == logoutConfirm) {
            // Reset so the next hall screen again tries autoSelectLast on its third layout.
            loadCount = 0;
            NetSender.sendExitFlag();
            try {
                // Blocks the calling thread for 300 ms between the exit flag and the login screen;
                // an interrupt is ignored.
                Thread.sleep(300L);
            } catch (Exception e) {
            }
            // temporary is cleared before the last zone is stored and the login screen opens.
            MainApp.account.temporary = false;
            LoginScreen.setLastZone(MainApp.account.enterLastZone, MainApp.account.lastZone);
            MainApp.show(new LoginScreen());
            return true;
        }
        if (target == profileButton) {
            MainApp.openWebPage(pageUrl);
            return true;
        }
        if (target == viewTasksButton) {
            // Outside game type 0x45 the event is consumed and nothing opens.
            if (0x45 == Config.gameType) {
                TaskScreen.mode = 0;
                new TaskScreen().setHost(this);
                return true;
            }
            return true;
        }
        if (target == achievementsButton) {
            // Other game types get a message box instead of the task screen.
            if (0x45 == Config.gameType) {
                TaskScreen.mode = 1;
                new TaskScreen().setHost(this);
                return true;
            }
            MessageBox.showMessage("欢乐斗地主不支持成就系统");
            return true;
        }
        if (target == gameSettingsButton) {
            Config settings = new Config();
            settings.setMenu(this);
            MainApp.show(settings);
            return true;
        }
        if (target == removeAntiSpamButton) {
            MainApp.openWebPage("http://portal.example/i/226/@{MGHALLGID}");
            return true;
        }
        if (target == helpButton) {
            AboutMenu about = new AboutMenu();
            about.setMenu(this);
            MainApp.show(about);
            return true;
        }
        if (target == feedbackButton) {
            MainApp.openWebPage(ResourceLoader.getString(0x25));
            return true;
        }
        if (target == backButton) {
            // Clearing itemNames makes the next HallScreen constructor force a fresh request.
            itemList.clearItems();
            MainApp.show(new MainMenuScreen());
            itemNames = null;
            return true;
        }
        if (target == exitButton) {
            MessageBox box = new MessageBox(null, this, exitConfirm);
            box.createLabel("是否退出游戏？");
            box.confirmParent();
            return true;
        }
        if (target == exitConfirm) {
            ((AppMIDlet) MainApp.getInstance().getMidlet()).exit();
            return true;
        }
        if (target == headerPanel) {
            // Stores the header checkbox state as the enter-last-zone choice, keeping the current
            // last zone.
            LoginScreen.setLastZone(((ItemList2) source).isChecked(0), MainApp.account.lastZone);
            return true;
        }
        if (source == itemList) {
            int selectedIndex = itemList.getSelectedIndex();
            // A selection outside itemIds sends id -1.
            short itemId = -1;
            if (selectedIndex >= 0 && selectedIndex < itemIds.length) {
                itemId = itemIds[selectedIndex];
                String itemName = itemNames[selectedIndex];
            }
            // Recorded so autoSelectLast later restores a group only under this same game type, and
            // so a table sent by 136 (quick match, rejoin) opens for this type.
            Config.pendingGameType = Config.gameType;
            NetSender.sendChangeRoom((short) 0, itemId);
            // Clearing temporary means a later logout stores the zone choice as a normal account.
            MainApp.account.temporary = false;
            return true;
        }
        return false;
    }

    public void switchMode(int mode) {
        // Shows or reuses the wait box, which the reply handlers close.
        showWaitDialog();
        Config.gameType = mode;
        profileButton = new RichTextItem("我的资料");
        // Rows left from another game's list are dropped, so the reply builds this game's rows.
        itemList.clearItems();
        Config.saveSettings();
        // The request goes out here, so the first layout must not send it again.
        autoRefresh = false;
        sendItemRequest();
    }

    /**
     * The box gets a cancel button when first made; when one already exists, confirmParent is
     * called on it instead. Both reply handlers dismiss it and set the field to null.
     */
    public void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = MessageBox.showMessage("请稍候...");
            waitDialog.setButtons(null, new RichTextItem("取消"));
        } else {
            waitDialog.confirmParent();
        }
    }

    /**
     * The top overlay gets the event first, then children from last added to first; only after
     * that are replies 400 and 427 handled, matching the two request codes in sendItemRequest.
     */
    public boolean handleEvent(int eventType, Object data) {
        if (getTopOverlay() != null && getTopOverlay().handleEvent(eventType, data)) {
            return true;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            Widget child = getChild(i);
            if ((child != null) && child.handleEvent(eventType, data)) {
                return true;
            }
        }
        switch (eventType) {
            case 400:
                readItemList(data);
                return true;
            case 427:
                onRefreshPacket(data);
                return true;
            default:
                return super.handleEvent(eventType, data);
        }
    }

    /**
     * Reply layout: a short that is skipped, a status short, a record count, then per record a
     * string with a short length, a short id and an int count. An IOException is swallowed and the
     * arrays read so far go to applyItemList; with a count of 0 or less they stay null and
     * applyItemList returns early.
     */
    public void readItemList(Object data) {
        ByteReader reader = (ByteReader) data;
        String[] names = null;
        short[] ids = null;
        int[] counts = null;
        short itemCount = 0;
        try {
            reader.readShort();
            itemCount = reader.readShort();
            short count = reader.readShort();
            if (count > 0) {
                names = new String[count];
                ids = new short[count];
                counts = new int[count];
                for (int i = 0; i < count; i++) {
                    names[i] = ByteCodec.readString(reader, reader.readShort());
                    ids[i] = reader.readShort();
                    counts[i] = reader.readInt();
                }
            }
        } catch (IOException e) {
        }
        applyItemList(names, ids, counts, itemCount);
    }

    /**
     * Rows are rebuilt only when the list has none, e.g. after switchMode cleared it; a filled
     * list keeps its rows.
     */
    public void onRefreshPacket(Object data) {
        parseItemPacket(data);
        if (itemList == null || itemList.getItems() == null || itemList.getItems().length == 0) {
            rebuildItemList();
        }
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Header is two skipped shorts and a record total; each record holds a length, name, id, type,
     * count, price and suffix.
     */
    public static void parseItemPacket(Object data) {
        ByteReader reader = (ByteReader) data;
        try {
            String[] names = {""};
            short[] ids = {0};
            short[] types = {0};
            int[] counts = {0};
            String[] suffixes = {""};
            reader.readShort();
            reader.readShort();
            short total = reader.readShort();
            if (total > 0) {
                short[] recordLengths = new short[total];
                names = new String[total];
                ids = new short[total];
                types = new short[total];
                counts = new int[total];
                int[] recordPrices = new int[total];
                short[] recordSuffixLen = new short[total];
                String[] recordSuffixes = new String[total];
                for (int i = 0; i < total; i++) {
                    // The mark sits before the length field, so the stored length covers the whole
                    // record, length field included: a length of 30 puts the next record 30 bytes
                    // after this one's start.
                    reader.markPosition();
                    recordLengths[i] = reader.readShort();
                    names[i] = ByteCodec.readString(reader, reader.readShort());
                    ids[i] = reader.readShort();
                    types[i] = reader.readShort();
                    counts[i] = reader.readInt();
                    recordPrices[i] = reader.readInt();
                    recordSuffixLen[i] = reader.readShort();
                    recordSuffixes[i] = ByteCodec.readString(reader, recordSuffixLen[i]);
                    // jump to the next record using the length stored at its start
                    reader.resetPosition();
                    reader.skipBytes(recordLengths[i]);
                }
            }
            // Only records with type 2 become rows, e.g. types {1, 2, 2} keep the second and third
            // records.
            int wantedType = 2;

            Vector typeTwoNames = new Vector();
            Vector typeTwoIds = new Vector();
            Vector typeTwoCounts = new Vector();
            for (int i = 0; i < names.length; i++) {
                if (types[i] == wantedType) {
                    typeTwoNames.addElement(names[i]);
                    typeTwoIds.addElement(new Short(ids[i]));
                    typeTwoCounts.addElement(new Integer(counts[i]));
                }
            }
            // With no type-2 record, including the one-element default arrays left when the total
            // is 0 or less, the static arrays stay as they were.
            if (typeTwoNames.size() == 0) {
                return;
            }
            String[] finalNames = new String[typeTwoNames.size()];
            short[] finalIds = new short[typeTwoNames.size()];
            int[] finalCounts = new int[typeTwoNames.size()];
            for (int i = 0; i < typeTwoNames.size(); i++) {
                finalNames[i] = (String) typeTwoNames.elementAt(i);
                finalIds[i] = ((Short) typeTwoIds.elementAt(i)).shortValue();
                finalCounts[i] = ((Integer) typeTwoCounts.elementAt(i)).intValue();
            }
            loadItemData(finalNames, finalCounts, finalIds, cacheData);
        } catch (IOException e) {
        }
    }

    /**
     * Null or empty names change nothing and leave the wait box open.
     */
    public void applyItemList(String[] names, short[] ids, int[] counts, short status) {
        if (names == null || names.length == 0) {
            return;
        }
        loadItemData(names, counts, ids, cacheData);
        if (itemList == null || itemList.getItems() == null || itemList.getItems().length == 0) {
            System.gc();
            rebuildItemList();
        }
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Game type 173 sends request 427 and every other type 400, so the reply arrives as the event
     * type handleEvent routes. The body is written big-endian: count 0, -1, 0, the game type and
     * the int 0x29CC.
     */
    public static void sendItemRequest() {
        if (Config.gameType != 173) {
            int extra = 0;
            // The packet is handed to the game app's sendData, not written here. The count
            // field is 0, so no padding bytes follow it.
            DataWriter writer = SocketClient.buildPacket((short) 400, (short) 10);
            writer.writeShortBE(extra);
            for (int i = 0; i < extra; i++) {
                writer.writeByte(0);
            }
            writer.writeShortBE(-1);
            writer.writeShortBE(0);
            writer.writeShortBE(Config.gameType);
            writer.writeIntBE(0x29CC);
            byte[] bytes = writer.toByteArray2();
            MainApp.getGameApp().sendData(bytes);
        } else {
            DataWriter writer = SocketClient.buildPacket((short) 427, (short) 10);
            int extra = 0;
            writer.writeShortBE(extra);
            for (int i = 0; i < extra; i++) {
                writer.writeByte(0);
            }
            writer.writeShortBE(-1);
            writer.writeShortBE(0);
            writer.writeShortBE(Config.gameType);
            writer.writeIntBE(0x29CC);
            byte[] bytes = writer.toByteArray2();
            MainApp.getGameApp().sendData(bytes);
        }
    }

    /**
     * Record layout: an int count, then for each entry three UTF strings in the order text, link,
     * icon; loadAdConfig reads that same order. Empty or null ad texts write count 0. A write
     * error is swallowed and the bytes written so far are still saved as a single record.
     */
    public static void saveAdConfig() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            if (adTexts != null && adTexts.length > 0) {
                output.writeInt(adTexts.length);
                for (int i = 0; i < adTexts.length; i++) {
                    output.writeUTF(adTexts[i]);
                    output.writeUTF(adLinks[i]);
                    output.writeUTF(adIcons[i]);
                }
            } else {
                output.writeInt(0);
            }
        } catch (Exception e) {
        }
        byte[][] bytes = {stream.toByteArray()};
        ResourceLoader.saveRecords(adConfigStore, bytes);
    }

    /**
     * Reads only the first record; any exception is swallowed, keeping whatever arrays were
     * assigned before it.
     */
    public static void loadAdConfig() {
        byte[][] bytes = ResourceLoader.loadRecords(adConfigStore);
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes[0]);
            DataInputStream input = new DataInputStream(stream);
            int count = input.readInt();
            adTexts = new String[count];
            adLinks = new String[count];
            adIcons = new String[count];
            for (int i = 0; i < count; i++) {
                adTexts[i] = input.readUTF();
                adLinks[i] = input.readUTF();
                adIcons[i] = input.readUTF();
            }
        } catch (Exception e) {
        }
    }
}
