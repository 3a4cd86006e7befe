/*
 * Shows the main menu: a grid of game icons over a background, with a menu and an exit command on
 * the bar and a blinking message icon while notices are stored. The constructor picks a two-column
 * or three-column layout from the screen size, fills the static itemPositions and adds one
 * CellRenderer per slot. The static selectedIndex is moved by keys and taps, drawn as a frame by
 * paintBody, and read by enterRoom to open the hall in a matching mode. layout, run on each
 * refresh, also times the scrolling notices and adds or drops the message icon, while
 * dispatchEvent acts on commands by object identity.
 */
package unnamed;

import client.AppMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends CommandBar {
    private RichTextItem menuCommand = new RichTextItem("菜单");
    private RichTextItem exitCommand = new RichTextItem("退出");
    private RichTextItem settingsCommand = new RichTextItem("游戏设置");
    private RichTextItem helpCommand = new RichTextItem("帮助关于");
    private RichTextItem switchAccountCommand = new RichTextItem("换号登录");
    private Object exitConfirm = new Object();
    private Object logoutConfirm = new Object();
    private AnimatedSprite gameIcons = null;
    private FramePanel background = null;
    private AnimatedSprite selectionFrame = null;
    /**
     * Slot index of the highlighted game, shared by every instance and kept between visits to this
     * screen.
     */
    public static int selectedIndex = 0;
    /**
     * Number of slots shown. The constructor lowers it to 3 or 4 on smaller screens; the large
     * layout leaves it as it is, 5 when the class loads.
     */
    private static int itemCount = 5;
    private Widget titleBar = null;
    /**
     * Per-slot icon x and y, without the title bar height, which is added when painting and hit
     * testing.
     */
    private static int[][] itemPositions = new int[MainMenuScreen.itemCount][2];
    private RichTextItem[] gameItems = null;
    
    /**
     * Mode codes passed to the hall, indexed by slot; the small list has no entry for the fourth
     * game because that layout shows the fifth game in slot 3.
     */
    private int[] largeScreenModes = {173, 69, 48, 27, 8};
    private int[] smallScreenModes = {173, 69, 48, 8};
    private Image messageImage;
    /**
     * Counts layout calls between blink frames of the message icon.
     */
    private int blinkCounter = 0;
    public static boolean noticeRunning = false;
    /**
     * Layout calls spent on the current notice; compared against its tickerTime.
     */
    public static int noticeTicks;
    private AnimatedSprite messageIcon;
    public static String noticeLink = "";
    public static byte noticeType = 0;
    public static int menuState = 0;
    private RichTextItem noticeButton = null;
    private RichTextItem yesCommand;
    private RichTextItem noCommand;
    
    public MainMenuScreen() {
        this.yesCommand = new RichTextItem("是");
        this.noCommand = new RichTextItem("否");
        this.setSeparatorColors(null);
        this.wrapsSelection = true;
        this.setButtons(this.menuCommand, this.exitCommand);
        this.setCenterCommand(null);
        this.acceptsFireKey = false;
        this.gameItems = new RichTextItem[5];
        this.gameItems[0] = new RichTextItem("欢乐斗地主");
        this.gameItems[1] = new RichTextItem("斗地主");
        this.gameItems[2] = new RichTextItem("升级");
        this.gameItems[3] = new RichTextItem("象棋");
        this.gameItems[4] = new RichTextItem("五子棋");
        for (int i = 0; i < 5; ++i) {
            this.gameItems[i].setFocused(true);
        }
        this.loadImages();
        // Screens 240 pixels high or less get an empty zero-size title bar so the offsets below
        // need no special case.
        if (this.height <= 240) {
            (this.titleBar = new Widget()).setSize(0, 0);
        }
        else {
            this.titleBar = LoginScreen.buildTitleBar(this.width);
        }
        this.titleBar.enabled = false;
        this.addChild(this.titleBar);
        (this.background = LoginScreen.buildBackground(this.width, this.height - this.titleBar.getHeight() + 1)).setPosition(0, this.titleBar.getHeight());
        final Panel panel = new Panel();
        panel.setScrollStep(this.gameIcons.getHeight());
        panel.setBounds(0, 0, this.width, this.height - this.titleBar.getHeight() - barHeightFull);
        panel.setSize(this.width, this.height - this.titleBar.getHeight() - barHeightFull);
        panel.hideBar = true;
        this.background.addChild(panel);
        // Narrow screens use two columns and three slots. Example with width 176 and 48-pixel
        // icons: gapX = (176 - 96) / 4 = 20, so the columns start at x 20 and 88.
        if (this.width < 240) {
            MainMenuScreen.itemCount = 3;
            final int gapX = (this.width - this.gameIcons.getWidth() * 2) / 4;
            int top = 20;
            int slot = 0;
            for (int k = 0; k < MainMenuScreen.itemCount; ++k) {
                final int col = k % 2;
                final int row = k / 2;
                MainMenuScreen.itemPositions[slot][0] = gapX + col * (gapX + this.gameIcons.getWidth());
                // Rows are spaced by the icon height, the font height, 5 pixels and the row number
                // itself; slot 2 is the only one on the second row.
                MainMenuScreen.itemPositions[slot][1] = top + row * (row + this.gameIcons.getHeight() + TextUtil.defaultFont.getHeight() + 5);
                panel.addChild(new CellRenderer(this, this.gameIcons, this.gameItems[k], k, slot));
                ++slot;
            }
        }
        else if (this.height < 280) {
            // Shorter screens use three columns and four slots, with the top margin and row gap
            // worked out from the height left between title bar and command bar.
            MainMenuScreen.itemCount = 4;
            final int gapX = (this.width - this.gameIcons.getWidth() * 3) / 4;
            final int top = (this.height - this.titleBar.getHeight() - barHeightFull - 2 * this.gameIcons.getHeight()) / 3;
            final int rowGap = (this.height - top - barHeightFull - 2 * (this.gameIcons.getHeight() + TextUtil.defaultFont.getHeight())) / 3 + 20;
            int slot = 0;
            for (int k = 0; k < MainMenuScreen.itemCount; ++k) {
                final int col = k % 3;
                final int row = k / 3;
                MainMenuScreen.itemPositions[k][0] = gapX + col * (gapX + this.gameIcons.getWidth());
                MainMenuScreen.itemPositions[k][1] = top + row * (rowGap + this.gameIcons.getHeight());
                // the fourth slot shows the fifth game on this layout
                if (k == 3) {
                    ++k;
                }
                panel.addChild(new CellRenderer(this, this.gameIcons, this.gameItems[k], k, slot));
                ++slot;
            }
        }
        else {
            final int gapX = (this.width - this.gameIcons.getWidth() * 3) / 4;
            final int top = (this.height - this.titleBar.getHeight() - barHeightFull - 2 * this.gameIcons.getHeight()) / 3;
            final int rowGap = (this.height - top - barHeightFull - 2 * this.gameIcons.getHeight()) / 3;
            // Full layout: three columns, first row of three and second row of two; slot and game
            // index are the same here.
            for (int k = 0; k < MainMenuScreen.itemCount; ++k) {
                final int col = k % 3;
                final int row = k / 3;
                MainMenuScreen.itemPositions[k][0] = gapX + col * (gapX + this.gameIcons.getWidth());
                MainMenuScreen.itemPositions[k][1] = top + row * (rowGap + this.gameIcons.getHeight());
                panel.addChild(new CellRenderer(this, this.gameIcons, this.gameItems[k], k, k));
            }
        }
    }
    
    /**
     * gameIcons is cut into a 3 by 2 tile sheet with one frame per slot; the frame also gives the
     * size used for layout and hit tests.
     */
    public void loadImages() {
        final Image[] images = ResourceLoader.loadImages(new int[] { 18, 17, 30 }, "/local.pak");
        (this.gameIcons = new AnimatedSprite()).setTile(images[0], 3, 2);
        (this.selectionFrame = new AnimatedSprite()).setImage(images[1], 1);
        this.messageImage = images[2];
    }
    
    /**
     * Each slot is tested by placing the icon sprite at its position; the first tap on a slot
     * selects it and a second tap on the same slot enters it.
     */
    public boolean handlePress(final int x, final int y) {
        if (super.handlePress(x, y)) {
            return true;
        }
        for (int i = 0; i < MainMenuScreen.itemCount; ++i) {
            this.gameIcons.setFrame(i);
            this.gameIcons.setPosition(MainMenuScreen.itemPositions[i][0], MainMenuScreen.itemPositions[i][1] + this.titleBar.getHeight());
            if (this.gameIcons.intersects(x, y, 0, 0)) {
                if (MainMenuScreen.selectedIndex == i) {
                    this.enterRoom();
                    return true;
                }
                MainMenuScreen.selectedIndex = i;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Commands, confirmations and the message icon are matched by identity; exit and logout go
     * through a MessageBox whose result object is exitConfirm or logoutConfirm.
     */
    public boolean dispatchEvent(final Object o, final Widget source) {
        if (super.dispatchEvent(o, source)) {
            return true;
        }
        if (o == this.menuCommand) {
            // The popup menu is placed just above the command bar.
            final MenuScreen menu = new MenuScreen(null, this);
            menu.setItems(new Widget[] { this.settingsCommand, this.helpCommand, this.switchAccountCommand });
            menu.setPosition(0, this.getHeight() - this.getBarHeight() - menu.getHeight());
            menu.show();
            return true;
        }
        if (o == this.messageIcon) {
            if (MessageLog.historyCount() > 0) {
                // Only history entry 0 is shown; an empty history does nothing but the event still
                // counts as handled.
                final EntryData notice = MessageLog.restore(0);
                if (notice != null) {
                    this.showNotice(notice);
                }
            }
            return true;
        }
        if (o == this.settingsCommand) {
            final Config settings = new Config();
            settings.setMenu(this);
            MainApp.show(settings);
            return true;
        }
        if (o == this.helpCommand) {
            final AboutMenu about = new AboutMenu();
            about.setMenu(this);
            MainApp.show(about);
            return true;
        }
        if (o == this.switchAccountCommand) {
            final MessageBox confirm = new MessageBox(null, this, this.logoutConfirm);
            confirm.createLabel("是否注销回到登录界面？");
            confirm.confirmParent();
            return true;
        }
        // Confirmed logout: resets the hall load count, sends the exit flag, pauses 300 ms, marks
        // the account not temporary, stores the last zone and returns to the login screen.
        if (o == this.logoutConfirm) {
            HallScreen.loadCount = 0;
            NetSender.sendExitFlag();
            try {
                Thread.sleep(300L);
            }
            catch (Exception ex) {}
            MainApp.account.temporary = false;
            LoginScreen.setLastZone(MainApp.account.enterLastZone, MainApp.account.lastZone);
            MainApp.show(new LoginScreen());
            return true;
        }
        if (o == this.exitCommand) {
            final MessageBox confirm = new MessageBox(null, this, this.exitConfirm);
            confirm.createLabel("是否退出游戏？");
            confirm.confirmParent();
            return true;
        }
        if (o == this.exitConfirm) {
            ((AppMIDlet)MainApp.getInstance().getMidlet()).exit();
            return true;
        }
        // Yes on the reconnect prompt: the five values stored by showReconnectPrompt are read back
        // from the box in the same order and sent as an enter request; any other source sends -1
        // for all five.
        if (o == this.yesCommand) {
            short zoneId = -1;
            short tableNo = -1;
            short serverId = -1;
            short maxPlayers = -1;
            short mySeat = -1;
            if (source instanceof MessageBox) {
                final MessageBox box = (MessageBox)source;
                zoneId = (short)box.getIntData(0);
                tableNo = (short)box.getIntData(1);
                serverId = (short)box.getIntData(2);
                maxPlayers = (short)box.getIntData(3);
                mySeat = (short)box.getIntData(4);
            }
            NetSender.sendEnterRequest(zoneId, tableNo, serverId, maxPlayers, mySeat);
            return true;
        }
        // No on the reconnect prompt leaves the table and then sends a seat operation with the
        // stored table and server numbers.
        if (o == this.noCommand) {
            short tableNo = -1;
            short serverId = -1;
            if (source instanceof MessageBox) {
                final MessageBox box = (MessageBox)source;
                tableNo = (short)box.getIntData(1);
                serverId = (short)box.getIntData(2);
            }
            GameTable.sendLeaveTable();
            GameTable.sendSeatOp(tableNo, serverId);
            return true;
        }
        return false;
    }
    
    public boolean handleKey(final int keyCode, final int gameAction) {
        if (super.handleKey(keyCode, gameAction)) {
            return true;
        }
        // Key code 53 is the 5 key; it opens the message, and is consumed even when there is no
        // message icon.
        if (keyCode == 53) {
            if (this.messageIcon != null) {
                this.dispatchEvent(this.messageIcon, null);
            }
            return true;
        }
        // Right and left step by one slot and wrap around the slot count.
        if (gameAction == 5) {
            ++MainMenuScreen.selectedIndex;
            if (MainMenuScreen.selectedIndex >= MainMenuScreen.itemCount) {
                MainMenuScreen.selectedIndex = 0;
            }
        }
        else if (gameAction == 2) {
            --MainMenuScreen.selectedIndex;
            if (MainMenuScreen.selectedIndex < 0) {
                MainMenuScreen.selectedIndex = MainMenuScreen.itemCount + MainMenuScreen.selectedIndex;
            }
        }
        else if (gameAction == 6) {
            // Down adds one row (2 or 3). Example with 5 slots in rows of 3: 2 + 3 = 5 equals the
            // count and becomes 4; 3 + 3 = 6 is not below 6, so 6 % 3 = 0 wraps to the top row.
            MainMenuScreen.selectedIndex += ((this.width < 240) ? 2 : 3);
            if (MainMenuScreen.selectedIndex == MainMenuScreen.itemCount) {
                MainMenuScreen.selectedIndex = MainMenuScreen.itemCount - 1;
            }
            else if (MainMenuScreen.selectedIndex > MainMenuScreen.itemCount) {
                if (MainMenuScreen.selectedIndex < 2 * ((this.width < 240) ? 2 : 3)) {
                    MainMenuScreen.selectedIndex = MainMenuScreen.itemCount - 1;
                }
                else {
                    MainMenuScreen.selectedIndex = MainMenuScreen.selectedIndex % ((this.width < 240) ? 2 : 3);
                }
            }
        }
        else if (gameAction == 1) {
            // Up subtracts one row. Example with 5 slots in rows of 3: 0 - 3 = -3 gives -3 + 6 =
            // 3; 2 - 3 = -1 goes to the last slot, 4.
            MainMenuScreen.selectedIndex -= ((this.width < 240) ? 2 : 3);
            if (MainMenuScreen.selectedIndex < -1) {
                if (MainMenuScreen.selectedIndex + 2 * ((this.width < 240) ? 2 : 3) >= MainMenuScreen.itemCount) {
                    MainMenuScreen.selectedIndex = MainMenuScreen.itemCount - 1;
                }
                else {
                    MainMenuScreen.selectedIndex += 2 * ((this.width < 240) ? 2 : 3);
                }
            }
            else if (MainMenuScreen.selectedIndex == -1) {
                MainMenuScreen.selectedIndex = MainMenuScreen.itemCount - 1;
            }
        }
        else if (gameAction == 8) {
            this.enterRoom();
            return true;
        }
        return false;
    }
    
    /**
     * The hall is shown first and then switched to the mode for the selected slot; which list is
     * used follows the same height limit as the layouts.
     */
    private void enterRoom() {
        final HallScreen hall = new HallScreen(false);
        MainApp.show(hall);
        if (this.height < 280) {
            hall.switchMode(this.smallScreenModes[MainMenuScreen.selectedIndex]);
        }
        else {
            hall.switchMode(this.largeScreenModes[MainMenuScreen.selectedIndex]);
        }
    }
    
    /**
     * Runs on each layout call. The order matters: the icon is dropped when the history is empty,
     * blinks while present, and is created again once the history has entries.
     */
    public void layout() {
        super.layout();
        if (MessageLog.historyCount() <= 0 && this.messageIcon != null) {
            this.messageIcon = null;
            GameCanvas.getInstance().requestRepaint();
            this.setCenterCommand(null);
        }
        if (this.messageIcon != null) {
            // After the first 11 calls the frame advances and the counter drops to 2, so later
            // frames change every 9 calls.
            ++this.blinkCounter;
            if (this.blinkCounter > 10) {
                GameCanvas.getInstance().requestRepaint();
                this.blinkCounter = 2;
                this.messageIcon.nextFrame();
            }
        }
        if (MainMenuScreen.noticeRunning) {
            ++MainMenuScreen.noticeTicks;
            final EntryData current = MessageLog.current();
            // The current notice is shown for tickerTime * 10 calls. Then the log advances, a sound
            // plays, and some types open the newest notice.
            if (current != null && MainMenuScreen.noticeTicks >= current.tickerTime * 10) {
                MainMenuScreen.noticeTicks = 0;
                MessageLog.archiveCurrent();
                SoundPlayer.playMusic("/msg.mid", 1, false);
                if (current.type == 108 || current.type == 116 || current.type == 109) {
                    final EntryData last = MessageLog.restore(MessageLog.historyCount() - 1);
                    if (last != null) {
                        this.showNotice(last);
                    }
                }
                GameCanvas.getInstance().requestRepaint();
            }
            // Ticking stops once the log is empty or has no current notice.
            if (MessageLog.count() <= 0 || current == null) {
                MainMenuScreen.noticeTicks = 0;
                MainMenuScreen.noticeRunning = false;
            }
        }
        // A new icon alternates between its two sequence entries and replaces the centre command.
        if (MessageLog.historyCount() > 0 && this.messageIcon == null) {
            final AnimatedSprite icon = new AnimatedSprite();
            icon.setImage(this.messageImage, 2);
            icon.setFrameSequence(new int[] { 0, -1 });
            this.messageIcon = icon;
            this.setCenterCommand(this.messageIcon);
        }
    }
    
    /**
     * Painted in layers: background, selection frame, the bar contents, then the title bar on top.
     */
    public void paintBody(final Graphics graphics) {
        if (this.background != null) {
            this.background.paint(graphics);
        }
        if (this.selectionFrame != null) {
            // The frame is centred on the selected icon: a 56-pixel frame around a 48-pixel icon
            // starts 4 pixels left of it; the title bar height shifts it down.
            this.selectionFrame.setPosition(MainMenuScreen.itemPositions[MainMenuScreen.selectedIndex][0] - (this.selectionFrame.getWidth() - this.gameIcons.getWidth()) / 2, MainMenuScreen.itemPositions[MainMenuScreen.selectedIndex][1] - (this.selectionFrame.getHeight() - this.gameIcons.getHeight()) / 2 + this.titleBar.getHeight());
            this.selectionFrame.paint(graphics);
        }
        super.paintBody(graphics);
        if (this.titleBar != null) {
            this.titleBar.paint(graphics);
        }
    }
    
    /**
     * Builds a new dialog per notice: a header with a centred image, a background, and a text
     * editor below with the notice text, an optional button and a back command. The notice type
     * and link are kept in static fields.
     */
    public void showNotice(final EntryData notice) {
        if (notice == null) {
            return;
        }
        final CommandBar dialog = new CommandBar();
        dialog.setSeparatorColors(null);
        final Image image = ResourceLoader.loadImages(new int[] { 31 }, "/comm.pak")[0];
        final Widget header = new Widget();
        // The header is the image height plus 30 pixels, with the image centred in it.
        header.setSize(this.width, image.getHeight() + 30);
        final AnimatedSprite headerSprite = new AnimatedSprite(image);
        headerSprite.setPosition((header.getWidth() - headerSprite.getWidth()) / 2, (header.getHeight() - headerSprite.getHeight()) / 2);
        header.addChild(headerSprite);
        dialog.setContent(header);
        dialog.addChild(AboutMenu.buildBackground(dialog.getWidth(), dialog.getHeight(), dialog.getContentHeight(), true));
        MainMenuScreen.noticeType = notice.type;
        final String text = notice.text;
        final String title = notice.title;
        // A notice without button text or link shows no button and keeps no link of an earlier one.
        this.noticeButton = null;
        MainMenuScreen.noticeLink = "";
        if (notice.buttonLabel != null && !notice.buttonLabel.equals("")) {
            this.noticeButton = new RichTextItem(this.truncateLabel(notice.buttonLabel));
        }
        if (notice.link != null && !notice.link.equals("")) {
            MainMenuScreen.noticeLink = notice.link;
        }
        final TextEditor editor = new InputCommandHandler(this);
        editor.setSeparatorColors(null);
        editor.getBackCommand().setText("返回");
        editor.setButtons(this.noticeButton, editor.getBackCommand());
        editor.setText(text);
        editor.setTextColor(10605807);
        editor.acceptsFireKey = false;
        editor.setMenu(this);
        // The editor fills the height left below the dialog's content area.
        editor.setSize(this.width, this.height - dialog.getContentHeight());
        editor.setPosition(0, dialog.getContentHeight());
        dialog.addChild(editor);
        MainApp.show(dialog);
    }
    
    /**
     * Keeps the longest prefix that fits in 8 width units, counting a Chinese character as 2 and
     * any other as 1; null gives an empty string.
     */
    private String truncateLabel(final String text) {
        if (text == null) {
            return "";
        }
        final char[] charArray = text.toCharArray();
        int units = 0;
        int length = 0;
        for (int i = 0; i < charArray.length; ++i) {
            if (TextUtil.isChinese(charArray[i])) {
                units += 2;
            }
            else {
                ++units;
            }
            // A Chinese character that would pass 8 is left out: three Latin letters and three
            // Chinese characters give 3, 5, 7, 9, so five characters are kept.
            if (units > 8) {
                break;
            }
            ++length;
            if (units == 8) {
                break;
            }
        }
        return new String(charArray, 0, length);
    }
    
    /**
     * The five values are stored in the box at indices 0 to 4 for dispatchEvent to read back;
     * cancelling counts as the no command.
     */
    public void showReconnectPrompt(final short zoneId, final short tableNo, final short serverId, final short maxPlayers, final short mySeat) {
        final MessageBox box = new MessageBox(null, this, this.yesCommand);
        box.createLabel("断线重玩？");
        box.setButtons(this.yesCommand, this.noCommand);
        box.setCancelData((Object) this.noCommand);
        box.setIntData(0, zoneId);
        box.setIntData(1, tableNo);
        box.setIntData(2, serverId);
        box.setIntData(3, maxPlayers);
        box.setIntData(4, mySeat);
        box.confirmParent();
    }
    
    /**
     * Static accessors giving access to instance state and the shared slot positions.
     */
    static RichTextItem getNoticeButton(final MainMenuScreen screen) {
        return screen.noticeButton;
    }
    
    static Widget getTitleBar(final MainMenuScreen screen) {
        return screen.titleBar;
    }
    
    static int[][] getItemPositions() {
        return itemPositions;
    }
}
