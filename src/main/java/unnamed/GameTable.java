/*
 * Runs a single game table screen. It holds the seat records, draws them with a ready badge, turns
 * server packets into seat changes, and runs the soft-key and menu commands. Packets enter at
 * handleEvent, which offers each to the open overlays from the top down and otherwise routes it by
 * id. Seat packets are parsed in handleSeatUpdate and applied one event at a time in
 * applySeatEvent, which always ends with refreshMenu. The table identity is held in static fields
 * set by applyTableState and read by seat lookups and the send methods, so every instance shares
 * it. Callers of createOverlay, createActionPanel and createReturnPanel check for the null these
 * return here and take a fallback path.
 */
package unnamed;

import client.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The soft-key buttons, center command and overlay stack used throughout are inherited, so
 * refreshMenu, resetGame and the dialog code all act on this object.
 */
public class GameTable extends CommandBar {

    /**
     * dispatchEvent matches these command widgets by reference, so each instance is the key for
     * its action. changeTableCmd and swapTableCmd have the same label but are separate objects,
     * and they lead into the same branch.
     */
    protected Widget menuCmd = new RichTextItem("菜单");
    protected Widget changeTableCmd = new RichTextItem("换桌");
    protected Widget raiseHandCmd = new RichTextItem("举手");
    /**
     * Drawn beside each seat at state 3 before the game starts. The constructor builds it from the
     * hall banner image.
     */
    protected Widget readyBadge;
    protected RichTextItem gameOpMenu = new RichTextItem("游戏操作");
    protected RichTextItem matchMenu = new RichTextItem("对局");
    protected RichTextItem systemMenu = new RichTextItem("系统设置");
    protected Widget chatCmd = new RichTextItem("聊天(0键)");
    protected Widget infoCmd = new RichTextItem("信息(*键)");
    protected Widget swapTableCmd = new RichTextItem("换桌");
    protected Widget trusteeCmd = new RichTextItem("托管(9键)");
    protected Widget cancelTrusteeCmd = new RichTextItem("取消托管(9键)");
    protected Widget gameSettingsCmd = new RichTextItem("游戏设置");
    protected Widget helpCmd = new RichTextItem("帮助关于");
    protected Widget backToZoneCmd = new RichTextItem("返回分区");
    protected Widget backCmd = new RichTextItem("返回");
    protected Widget exitCmd = new RichTextItem("退出");
    protected Widget continueCmd = new RichTextItem("继续");
    protected Widget exitGameCmd = new RichTextItem("退出游戏");
    protected RichTextItem viewTaskCmd = new RichTextItem("查看任务");
    protected RichTextItem myAchievementCmd = new RichTextItem("我的成就");
    /**
     * These values are shared by all instances and stay -1 until applyTableState sets them. While
     * mySeat is negative, findSeat(mySeat, -1) returns null. While tableNo is negative, sendSeatOp
     * sends nothing.
     */
    public static short zoneId = -1;
    public static short serverId = -1;
    public static short tableNo = -1;
    public static short maxPlayers = -1;
    public static short mySeat = -1;
    public static String roomNote;
    public static String roomTitle;
    /**
     * The array length is fixed by the constructor, and each record is stored at the index given
     * by its seatIndex.
     */
    public final ItemSlot2[] seats;
    /**
     * Set by startGame and cleared by resetGame. While it is true, refreshMenu leaves both soft
     * keys empty and the ready badge is not drawn.
     */
    public boolean gameStarted;
    /**
     * Only onSeatAction reads this. When it is true, a seat action during play first ends the
     * round through resetGame.
     */
    protected boolean autoStartEnabled = true;
    /**
     * These three are plain identity tokens, passed to MessageBox constructors or setCancelData.
     * Each one has its own branch in dispatchEvent, and every branch gives up the seat.
     */
    protected Object exitToken = new Object();
    private Object exitAppToken = new Object();
    protected Object lobbyToken = new Object();
    private String imagePath;
    /**
     * Holds -1 outside trustee mode. showMenu offers cancelTrusteeCmd only when this is 1.
     */
    public int trusteeState = -1;
    /**
     * Decides which branch handleKickMessage takes: a live table shows a dialog or removes a seat
     * by id, and a disposed one calls onKick or removes the seat named by the record.
     */
    public boolean disposed = false;
    /**
     * paintOverChildren counts overlayFrames down once per paint and removes pendingOverlay when
     * the count reaches 0 or below. A count of 3 removes it on the third paint, and a count left
     * at 0 removes it on the first.
     */
    private Widget pendingOverlay;
    public int overlayFrames;
    /**
     * Set by resetGame when a subclass supplies a panel. While it is non-null, handleKey swallows
     * every key the bar does not take.
     */
    public CommandBar actionPanel;
    public Widget roomLabel;
    private Widget messageLabel;
    /**
     * The ten-second timer that goes with actionPanel. When it fires, dispatchEvent treats it like
     * continueCmd. Branches that close the panel early set this to null, so a later firing no
     * longer matches.
     */
    public DelayedTimer countdownTimer;
    /**
     * Carries the join tip as its child. Its firing, like hideTip, removes the tip.
     */
    private DelayedTimer tipTimer;
    /**
     * Counts down before the player starts. When it fires with 0 left before play, dispatchEvent
     * shows the leave-seat dialog.
     */
    private DelayedTimer idleTimer;
    /**
     * Makes layout call onShow on the first layout only.
     */
    private boolean firstFrame = true;
    public static String[] chatPhrases;
    /**
     * Goes with returnPanel. Its firing is handled the same as a press of returnCmd.
     */
    private DelayedTimer returnTimer;
    protected Widget returnCmd = new RichTextItem("返回");
    protected CommandBar returnPanel = null;
    /**
     * Cleared by onLeave and set by onEnter. layout keeps asking for repaints during play only
     * while this is true.
     */
    protected boolean active = true;
    private Widget[] menuCommands = null;
    protected Widget[] seatLabels = null;
    /**
     * These are parallel arrays. levelIndex reads levelThresholds as ascending scores, and
     * levelName uses the resulting index into levelNames.
     */
    protected static int[] levelThresholds;
    protected static String[] levelNames;

    /**
     * Sizes seats and seatLabels to seatCount and stops all sound. It then calls init, which
     * resets the static level tables, before any subclass constructor body runs.
     */
    public GameTable(int seatCount) {
        this.readyBadge = new AnimatedSprite(HallScreen.bannerImage);
        this.seats = new ItemSlot2[seatCount];
        this.seatLabels = new Widget[seatCount];
        SoundPlayer.stopAll();
        this.init();
    }

    public void onShow() {
    }

    /**
     * The first layout runs onShow and asks for a repaint. During play, while the screen is
     * active, every layout asks for another repaint, so painting and the overlay frame count keep
     * advancing.
     */
    public void layout() {
        super.layout();
        if (this.firstFrame) {
            this.firstFrame = false;
            this.onShow();
            GameCanvas.getInstance().requestRepaint();
        }
        if (this.isPlaying() && this.active) {
            GameCanvas.getInstance().requestRepaint();
        }
    }

    /**
     * The first call creates the idle timer. Later calls restart it only when more than seconds remain.
     * A 10 can therefore shorten a running 30, but a 30 never lengthens a running 10.
     */
    private void startCountdown(final int seconds) {
        if (this.idleTimer == null) {
            (this.idleTimer = new DelayedTimer()).setOwner(this);
            // The third argument is five seconds under the given seconds: 10 gives 5000 and 30 gives
            // 25000.
            this.idleTimer.startTimerWithDelay(1000, seconds, 1000 * seconds - 5000);
        } else if (this.idleTimer.getRemaining() > seconds) {
            this.idleTimer.startTimerWithDelay(1000, seconds, 1000 * seconds - 5000);
        }
        // The hook runs on every call, even when the running timer was left unchanged.
        this.onCountdown();
    }

    public void onCountdown() {
    }

    /**
     * Afterwards getCountdown returns -1 and the next startCountdown creates a fresh timer. The
     * hook runs even if no timer existed.
     */
    public void stopCountdown() {
        if (this.idleTimer != null) {
            this.idleTimer.detach();
            this.idleTimer = null;
        }
        this.onStopCountdown();
    }

    public void onStopCountdown() {
    }

    /**
     * Seats are painted before the inherited children, so everything added as a child draws over
     * them.
     */
    public void paintChildren(final Graphics graphics) {
        if (this.seats != null) {
            for (int i = 0; i < this.seats.length; ++i) {
                final ItemSlot2 seat;
                if ((seat = this.seats[i]) != null) {
                    this.paintSeat(graphics, seat);
                    if (!this.gameStarted && seat.state == 3) {
                        this.paintSeatPopup(graphics, seat, this.readyBadge);
                    }
                }
            }
        }
        super.paintChildren(graphics);
    }

    public void paintSeat(final Graphics graphics, final ItemSlot2 seat) {
        seat.paint(graphics);
    }

    public void paintSeatPopup(final Graphics graphics, final ItemSlot2 seat, final Widget popup) {
        final int gap = 6;
        int x;
        // Place the popup right of the seat, or left of it when it would leave the screen
        if ((x = seat.getX() + seat.getWidth() + gap) + gap + popup.getWidth() >= this.width) {
            // For example, a seat at x 100 with width 40 and a popup 50 wide on a 200-wide table:
            // 100 + 40 + 6 = 146, and 146 + 6 + 50 = 202 >= 200, so x becomes 100 - 6 - 50 = 44.
            x = seat.getX() - gap - popup.getWidth();
        }
        // Aligns the popup's bottom edge with the seat's bottom edge.
        popup.setPosition(x, seat.getY() + seat.getHeight() - popup.getHeight());
        popup.paint(graphics);
    }

    public void paintOverChildren(final Graphics graphics) {
        super.paintOverChildren(graphics);
        // The pending overlay is removed, then cleared, then the hook runs once. Clearing it stops
        // the count on later paints.
        if (this.pendingOverlay != null && --this.overlayFrames <= 0) {
            this.removeOverlay(this.pendingOverlay);
            this.pendingOverlay = null;
            this.onOverlayDone();
        }
    }

    public void onOverlayDone() {
    }

    public boolean isPlaying() {
        return this.gameStarted;
    }

    /**
     * Returning null here means startGame adds no timed overlay.
     */
    public Widget createOverlay() {
        return null;
    }

    public void startGame() {
        // The new overlay is built before the old dialogs are cleared and added after them. This
        // way it is not swept away with them.
        this.pendingOverlay = this.createOverlay();
        Widget topOverlay = this.getTopOverlay();
        if (topOverlay != null) {
            topOverlay.onLeave();
            this.clearOverlays();
        }
        if (this.pendingOverlay != null) {
            this.addOverlay(this.pendingOverlay);
        }
        // Every occupied seat moves to state 4 when play begins.
        for (int i = 0; i < this.seats.length; ++i) {
            if (this.seats[i] != null) {
                this.seats[i].state = 4;
            }
        }
        this.hideTip();
        this.hideTitle();
        this.gameStarted = true;
        // Game types 173 and 69 carry the trustee state into the new round. Every other type
        // starts it at -1.
        if (Config.gameType != 173 && Config.gameType != 69) {
            this.trusteeState = -1;
        }
    }

    /**
     * mySeat must index an occupied seat; this method does not check it. A seat already at state 3
     * keeps that state; any other state becomes 2.
     */
    public void resetGame() {
        // gameStarted is cleared before the menu refresh at the end, so the pre-game soft keys
        // come back.
        MainApp.getInstance().getEngine().state = 8;
        this.gameStarted = false;
        this.trusteeState = -1;
        if (this.seats[GameTable.mySeat].state != 3) {
            this.seats[GameTable.mySeat].state = 2;
        }
        // Open dialogs are closed before the action panel is added, so the panel becomes the only
        // overlay.
        Widget topOverlay = this.getTopOverlay();
        if (topOverlay != null) {
            topOverlay.onLeave();
            this.clearOverlays();
        }
        // With an action panel, the ten-second countdownTimer decides when the panel gives way.
        // Without one, checkSeatCount starts the idle countdown at once.
        this.actionPanel = this.createActionPanel();
        if (this.actionPanel != null) {
            this.setButtonSize(CommandBar.okWidth, CommandBar.barHeightFull);
            this.actionPanel.setButtons(this.backCmd, this.continueCmd);
            this.actionPanel.setCenterCommand(this.changeTableCmd);
            this.actionPanel.setOwner(this);
            this.addOverlay(this.actionPanel);
            (this.countdownTimer = new DelayedTimer()).setOwner(this);
            this.countdownTimer.startTimer(10000, 1);
        } else {
            this.checkSeatCount();
        }
        this.refreshMenu();
    }

    public CommandBar createActionPanel() {
        return null;
    }

    /**
     * Closes the open dialog boxes, as a new answer or state from the server replaces them.
     */
    public void closeDialogs() {
        Widget topOverlay = this.getTopOverlay();
        if (topOverlay != null) {
            topOverlay.onLeave();
            this.clearOverlays();
        }
    }

    /**
     * Returning null here makes the continue branch close the action panel and show the title
     * directly, with no return panel.
     */
    public CommandBar createReturnPanel() {
        return null;
    }

    public boolean hasActionPanel() {
        return this.actionPanel != null;
    }

    /**
     * Only one status label is kept. The previous one is removed before the new one from
     * createLabel is added.
     */
    public void setStatus(final String text) {
        if (this.messageLabel != null) {
            this.removeChild(this.messageLabel);
        }
        this.messageLabel = this.createLabel(text);
        this.addChild(this.messageLabel);
    }

    public Widget createLabel(final String text) {
        return null;
    }

    public void showTitle() {
        // The label is built from the static roomTitle, so it shows the title of the last table
        // applied.
        this.roomLabel = this.createLabel(GameTable.roomTitle);
        this.addChild(this.roomLabel);
    }

    public void hideTitle() {
        if (this.roomLabel != null) {
            this.removeChild(this.roomLabel);
        }
    }

    /**
     * Once the panel is gone, checkSeatCount restarts the idle countdown if the own seat is at
     * state 1 or 2.
     */
    public void closeActionPanel() {
        if (this.actionPanel != null) {
            this.removeOverlay(this.actionPanel);
            this.actionPanel = null;
        }
        this.checkSeatCount();
    }

    /**
     * In the raise-hand branch this closes the end-of-game panel, shows the title, and stops the
     * idle countdown once the own seat has left states 1 and 2.
     */
    public void checkGameState() {
        if (this.hasActionPanel()) {
            this.closeActionPanel();
            this.showTitle();
        }
        final ItemSlot2 seat;
        if ((seat = this.findSeat(GameTable.mySeat, -1L)) != null && seat.state != 1 && seat.state != 2) {
            this.stopCountdown();
        }
    }

    public void refreshMenu() {
        // Both soft keys and the center command are cleared first, so during play none of them is
        // shown.
        this.setButtons(null, null);
        this.setCenterCommand(null);
        if (!this.gameStarted) {
            this.setButtonSize(CommandBar.okWidth, CommandBar.barHeightFull);
            final ItemSlot2 seat;
            if ((seat = this.findSeat(GameTable.mySeat, -1L)) != null) {
                // Before play the left key is always the menu. The right key raises a hand until
                // the own seat reaches state 3. After that it changes table, except for game type
                // 173, which then shows no right key.
                if (Config.gameType == 173) {
                    this.setButtons(this.menuCmd, (seat.state == 3) ? null : this.raiseHandCmd);
                } else {
                    this.setButtons(this.menuCmd, (seat.state == 3) ? this.changeTableCmd : this.raiseHandCmd);
                }
            }
        }
    }

    public boolean handleKey(final int keyCode, final int gameAction) {
        // In the MIDP key codes, 53 is the 5 key, 48 the 0 key and 42 the star key. While the
        // action panel is open, 5 is swallowed before the bar sees it.
        if (this.actionPanel != null && keyCode == 53) {
            return true;
        }
        // Other keys go to the bar first. Whatever the bar leaves is swallowed while the action
        // panel is open.
        if (super.handleKey(keyCode, gameAction)) {
            return true;
        }
        if (this.actionPanel != null) {
            return true;
        }
        // The 0 and star keys reach the same dispatchEvent branches as the chat and info menu
        // items.
        if (keyCode == 48) {
            return this.dispatchEvent(this.chatCmd, this);
        }
        return keyCode == 42 && this.dispatchEvent(this.infoCmd, this);
    }

    public boolean handlePress(final int x, final int y) {
        if (super.handlePress(x, y)) {
            return true;
        }
        // Game type 27, or a table with no seat array, never opens the player list from a tap.
        if (this.seats == null || Config.gameType == 27) {
            return false;
        }
        for (int i = 0; i < this.seats.length; ++i) {
            if (this.seats[i] != null && this.seats[i].intersects(x, y, 0, 0)) {
                // On platform 48, tapping the player's own seat while it is at state 4 does
                // nothing.
                if (this.seats[i].seatIndex == GameTable.mySeat && 48 == Config.gameType && this.seats[i].state == 4) {
                    return false;
                }
                // A tap inside any occupied seat's bounds opens a fresh player list without
                // animation.
                final PlayerListScreen chooser = this.createChooser();
                chooser.animated = false;
                // The focus index is the seat's offset from the player's own seat, so the player's
                // own seat is always 0. With 4 seats, mySeat 2 and a tapped seat of seatIndex 1, the
                // index is (1 - 2 + 4) % 4 = 3.
                chooser.setFocusIndex((this.seats[i].seatIndex - GameTable.mySeat + this.seats.length) % this.seats.length);
                this.showChooser(chooser);
                return true;
            }
        }
        return false;
    }

    /**
     * The three lists differ only in their third item. It is swapTableCmd before play,
     * cancelTrusteeCmd during play when trusteeState is 1, and trusteeCmd otherwise.
     */
    public void showMenu() {
        final MenuScreen menuScreen = new MenuScreen(null, this);
        this.swapTableCmd.enabled = !this.isPlaying();
        if (!this.isPlaying()) {
            menuScreen.setItems(new Widget[]{this.chatCmd, this.infoCmd, this.swapTableCmd, this.viewTaskCmd, this.myAchievementCmd, this.gameSettingsCmd, this.helpCmd, this.backToZoneCmd, this.exitGameCmd});
        } else if (this.trusteeState == 1) {
            menuScreen.setItems(new Widget[]{this.chatCmd, this.infoCmd, this.cancelTrusteeCmd, this.viewTaskCmd, this.myAchievementCmd, this.gameSettingsCmd, this.helpCmd, this.backToZoneCmd, this.exitGameCmd});
        } else {
            menuScreen.setItems(new Widget[]{this.chatCmd, this.infoCmd, this.trusteeCmd, this.viewTaskCmd, this.myAchievementCmd, this.gameSettingsCmd, this.helpCmd, this.backToZoneCmd, this.exitGameCmd});
        }
        // Filled once with the pre-game list and kept on later calls.
        if (this.menuCommands == null) {
            this.menuCommands = new Widget[]{this.chatCmd, this.infoCmd, this.swapTableCmd, this.viewTaskCmd, this.myAchievementCmd, this.gameSettingsCmd, this.helpCmd, this.backToZoneCmd, this.exitGameCmd};
        }
        menuScreen.show();
    }

    /**
     * The inherited bar sees each event first. Each branch below then matches the event object by
     * reference against one command, timer or token.
     */
    public boolean dispatchEvent(final Object o, final Widget widget) {
        if (super.dispatchEvent(o, widget)) {
            return true;
        }
        if (o == this.menuCmd) {
            this.showMenu();
            this.refreshMenu();
            return true;
        }
        if (o == this.idleTimer) {
            // Every firing of the idle timer is consumed, but only one with 0 remaining while not
            // playing opens the dialog. There, change table is the confirm action and lobbyToken
            // the cancel data. The seat is given up at once for every game type except 173.
            if (!this.isPlaying() && this.idleTimer.getRemaining() == 0) {
                final MessageBox messageBox = new MessageBox(null, this, this.changeTableCmd);
                messageBox.createLabel("对不起，由于您长时间没有开始，服务器请您离开座位！");
                messageBox.setButtons(new RichTextItem("换桌"), new RichTextItem("返回"));
                messageBox.setCancelData(this.lobbyToken);
                messageBox.setParent(this);
                if (Config.gameType != 173) {
                    sendSeatOp(GameTable.tableNo, GameTable.serverId);
                }
                this.clearPressed();
            }
            return true;
        }
        if (o == this.backToZoneCmd || o == this.backCmd) {
            final String exitMessage;
            // During play, going back needs confirmation through exitToken. Before play
            // buildExitMessage returns null, so the seat is given up and the hall shown straight
            // away.
            if ((exitMessage = this.buildExitMessage(false)) != null) {
                final MessageBox messageBox2 = new MessageBox(null, this, this.exitToken);
                messageBox2.createLabel(exitMessage);
                messageBox2.confirmParent();
                return true;
            }
            sendSeatOp(GameTable.tableNo, GameTable.serverId);
            MainApp.show(new HallScreen());
            return true;
        } else {
            if (o == this.exitToken) {
                sendSeatOp(GameTable.tableNo, GameTable.serverId);
                MainApp.show(new HallScreen());
                return true;
            }
            if (o == this.exitGameCmd || o == this.exitCmd) {
                // An open action panel is closed first, and its countdown reference dropped so it
                // cannot fire into this branch. buildExitMessage(true) never returns null, so
                // leaving the app always asks first.
                if (this.hasActionPanel()) {
                    this.closeActionPanel();
                    this.showTitle();
                    this.countdownTimer = null;
                }
                final MessageBox messageBox3 = new MessageBox(null, this, this.exitAppToken);
                messageBox3.createLabel(this.buildExitMessage(true));
                messageBox3.confirmParent();
                return true;
            } else if (o == this.exitAppToken) {
                // Gives up the seat and stops the engine. After a 100 ms pause the MIDlet exits,
                // and an interrupted sleep is ignored.
                sendSeatOp(GameTable.tableNo, GameTable.serverId);
                MainApp.getGameApp().getEngine().stop();
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                ((AppMIDlet) MainApp.getInstance().getMidlet()).exit();
                return true;
            } else if (o == this.raiseHandCmd) {
                // The player's own seat must exist. Its state is set to 3 before the menu refresh,
                // so the menu shows the ready-state buttons. checkGameState then stops the idle
                // countdown.
                this.findSeat(GameTable.mySeat, -1L).state = 3;
                this.refreshMenu();
                this.sendRaiseHand();
                this.checkGameState();
                return true;
            } else if (o == this.chatCmd) {
                final ChatScreen chatScreen = new ChatScreen();
                this.centerPopup(chatScreen);
                chatScreen.attachTo(this);
                this.refreshMenu();
                return true;
            } else if (o == this.infoCmd) {
                final PlayerListScreen chooser;
                (chooser = this.createChooser()).animated = false;
                this.showChooser(chooser);
                return true;
            } else if (o == this.viewTaskCmd) {
                // TaskScreen.mode is static and set before construction, to 0 for tasks and 1 for
                // achievements. With LandlordTable.gameMode 1, tasks are reported unhandled and
                // achievements show a message instead.
                if (LandlordTable.gameMode == 1) {
                    return false;
                }
                TaskScreen.mode = 0;
                new TaskScreen().setHost(this);
                return true;
            } else if (o == this.myAchievementCmd) {
                if (LandlordTable.gameMode == 1) {
                    MessageBox.showMessage("欢乐斗地主不支持成就系统");
                    return true;
                }
                TaskScreen.mode = 1;
                new TaskScreen().setHost(this);
                return true;
            } else if (o == this.swapTableCmd || o == this.changeTableCmd) {
                // Chat history is cleared on every table change. If the action-panel countdown is
                // still pending, the panel is closed and the title shown before the change is
                // requested.
                ChatScreen.clearHistory();
                if (this.countdownTimer != null) {
                    this.closeActionPanel();
                    this.showTitle();
                    this.countdownTimer = null;
                }
                this.changeTable();
                return true;
            } else if (o == this.gameSettingsCmd) {
                final Config config;
                (config = new Config()).setMenu(this);
                MainApp.show(config);
                return true;
            } else if (o == this.helpCmd) {
                final AboutMenu aboutMenu;
                (aboutMenu = new AboutMenu()).setMenu(this);
                MainApp.show(aboutMenu);
                return true;
            } else if (o == this.countdownTimer || o == this.continueCmd) {
                // On continue or the ten-second timeout, the action panel is removed inline. If
                // createReturnPanel supplies a panel, it is shown with a five-second timer.
                // Otherwise closeActionPanel, with the panel already gone, only restarts the idle
                // countdown before the title shows.
                if (this.hasActionPanel()) {
                    if (this.actionPanel != null) {
                        this.removeOverlay(this.actionPanel);
                        this.actionPanel = null;
                    }
                    if ((this.returnPanel = this.createReturnPanel()) != null) {
                        this.setButtonSize(CommandBar.okWidth, CommandBar.barHeightFull);
                        this.returnPanel.setButtons(null, this.returnCmd);
                        this.returnPanel.setOwner(this);
                        this.addOverlay(this.returnPanel);
                        (this.returnTimer = new DelayedTimer()).setOwner(this);
                        this.returnTimer.startTimer(5000, 1);
                    } else {
                        this.closeActionPanel();
                        this.showTitle();
                    }
                }
                this.refreshMenu();
                this.countdownTimer = null;
                return true;
            } else if (o == this.returnTimer || o == this.returnCmd) {
                // The return panel is closed and the title shown. Without a return panel, only the
                // idle countdown is restarted. This branch reports false even though it acted.
                this.returnTimer = null;
                if (this.returnPanel != null) {
                    this.removeOverlay(this.returnPanel);
                    this.returnPanel = null;
                    this.showTitle();
                }
                this.checkSeatCount();
                return false;
            } else if (o == this.trusteeCmd || o == this.cancelTrusteeCmd) {
                this.toggleTrustee();
                return true;
            } else if (o == this.lobbyToken) {
                // Cancel from the timeout dialog or the kick dialog gives up the seat and opens
                // the hall.
                sendSeatOp(GameTable.tableNo, GameTable.serverId);
                MainApp.show(new HallScreen());
                return true;
            } else if (o == this.tipTimer) {
                // The two-second join tip ends when its timer fires.
                this.hideTip();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * During play both kinds of exit use string resource 35. Before play only leaving the app
     * asks. Going back returns null, which dispatchEvent reads as no confirmation needed.
     */
    public String buildExitMessage(final boolean leavingApp) {
        if (this.gameStarted) {
            return ResourceLoader.getString(35);
        }
        if (leavingApp) {
            return "是否退出游戏？";
        }
        return null;
    }

    public void centerPopup(final ChatScreen chatScreen) {
        // attachTo gives the chat half this table's height, so it is placed by that height: its
        // own bar then sits just above this table's bar.
        chatScreen.setPosition((this.width - chatScreen.getWidth()) / 2, this.height - this.getBarHeight() - this.height / 2);
    }

    public void toggleTrustee() {
    }

    public void changeTable() {
        // The join tip and the idle countdown stop first. Game type 173 asks for a new start and
        // shows a wait message. Other types send a change-room request with the value 4 and the
        // static zoneId.
        this.hideTip();
        this.stopCountdown();
        if (173 == Config.gameType) {
            RoomScreen.sendStartRequest();
            MainApp.showConfirm("正在换桌，请稍候...");
            return;
        }
        NetSender.sendChangeRoom((short) 4, GameTable.zoneId);
    }

    public boolean handleEvent(final int eventType, final Object data) {
        // Overlays are tried from the highest index down, and the first one that handles the event
        // ends the search.
        for (int i = this.getOverlayCount() - 1; i >= 0; --i) {
            final Widget dialog;
            if ((dialog = this.getOverlay(i)) != null && dialog.handleEvent(eventType, data)) {
                return true;
            }
        }
        switch (eventType) {
            // These are the same numbers as the packet ids built by sendSeatOp, sendLeaveTable and
            // sendRaiseHand. They are consumed with no further action.
            case 105:
            case 112:
            case 113:
                return true;
            case 114:
                this.handleKickReply(data);
                return true;
            // Any exception from handleRequest, not only an IOException, is swallowed and the
            // packet counted as handled.
            case 127:
                try {
                    return this.handleRequest(data);
                } catch (Exception ex) {
                    return true;
                }
            case 129:
                this.handleChat(data);
                return true;
            case 410:
                this.handleSeatUpdate(data);
                return true;
            case 7310:
                // The achievement ids are read straight into TaskScreen's static state.
                TaskScreen.readAchievementIds((ByteReader) data);
                return true;
            // Ids not listed fall back to the inherited handler.
            default:
                return super.handleEvent(eventType, data);
        }
    }

    /**
     * Returning false here makes handleEvent report packet 127 as unhandled.
     */
    public boolean handleRequest(final Object o) {
        return false;
    }

    public void setImagePath(final String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Images load from the path given to setImagePath, which is null until that method is called.
     */
    public Image[] loadImages(final int[] ids) {
        return ResourceLoader.loadImages(ids, this.imagePath);
    }

    /**
     * The direct index is tried first. It is accepted when userId is negative, meaning any
     * occupant, or when userId matches. Otherwise a non-negative id is searched across all seats.
     * For example, findSeat(2, 500), with seats[2] held by 700 and seats[0] by 500, returns
     * seats[0]. A negative id with a bad index gives null.
     */
    public ItemSlot2 findSeat(final short index, final long userId) {
        if (this.seats != null) {
            if (index >= 0 && index < this.seats.length && this.seats[index] != null && (userId < 0L || userId == this.seats[index].userId)) {
                return this.seats[index];
            }
            if (userId >= 0L) {
                for (int i = 0; i < this.seats.length; ++i) {
                    if (this.seats[i] != null && this.seats[i].userId == userId) {
                        return this.seats[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * A non-negative userId wins: the index is ignored and the first seat with that id is cleared,
     * and nothing is cleared if none matches. A negative userId clears seats[index] when the index
     * is in range. The player list refreshes after a match or after any in-range index.
     */
    public void removeSeat(final short index, final long userId) {
        if (this.seats != null) {
            if (userId >= 0L) {
                for (int i = 0; i < this.seats.length; ++i) {
                    if (this.seats[i] != null && this.seats[i].userId == userId) {
                        this.seats[i] = null;
                        this.refreshSeatPanel();
                        return;
                    }
                }
            } else if (index >= 0 && index < this.seats.length) {
                this.seats[index] = null;
                this.refreshSeatPanel();
            }
        }
    }

    /**
     * Records at state 6 are never placed. Records whose seatIndex lies outside the seat array are also
     * dropped. A valid record replaces whatever sits at seats[seatIndex].
     */
    public void placeSeat(final ItemSlot2 seat) {
        if (seat == null || seat.state == 6) {
            return;
        }
        if (seat.seatIndex < 0 || seat.seatIndex >= this.seats.length) {
            return;
        }
        this.seats[seat.seatIndex] = seat;
        // When the record is the player's own and its icon or nickname differs from the account,
        // the account is updated to match.
        if (seat.userId == MainApp.account.uin && (seat.iconId != MainApp.account.faceId || !MainApp.account.nickname.equals(seat.nickname))) {
            LoginScreen.setFaceAndNickname(seat.iconId, seat.nickname);
        }
        // Each placement refreshes the open player list and runs the ready check, which can start
        // the ten-second countdown.
        this.refreshSeatPanel();
        this.checkAllReady();
    }

    /**
     * Returns -1 when there is no idle timer, otherwise the remaining value the timer reports.
     */
    public int getCountdown() {
        if (this.idleTimer != null) {
            return this.idleTimer.getRemaining();
        }
        return -1;
    }

    /**
     * Only the first PlayerListScreen among the overlays is refreshed. With none open, nothing
     * happens.
     */
    public void refreshSeatPanel() {
        for (int i = 0; i < this.getOverlayCount(); ++i) {
            final Widget overlay;
            if ((overlay = this.getOverlay(i)) != null && overlay instanceof PlayerListScreen) {
                ((PlayerListScreen) overlay).refresh(this.seats, GameTable.mySeat, GameTable.roomTitle);
                return;
            }
        }
    }

    protected void showChat(final ItemSlot2 seat, final String text) {
    }

    public Widget getSeatPanel(final int position) {
        return null;
    }

    public void bindSeatPanel(final ItemSlot2 seat, final Widget panel) {
    }

    /**
     * roomLabel must exist, because the tip's width comes from the title label. onSeatJoin calls
     * showTip only when roomLabel is set.
     */
    public Widget buildTipLabel(final ItemSlot2 seat) {
        final RichTextItem textItem = new RichTextItem();
        // The lines are a header, the joining player's nickname, the level from levelName(score),
        // the score, and the win rate with a percent sign. Colour changes are given by meta tags
        // in the text.
        textItem.setTextAligned(new StringBuffer().append("[meta fontColor=\"11460592\" /]提示信息[meta fontColor=\"8110591\" /]\n玩家 [meta fontColor=\"16634112\" /] ").append(seat.nickname).append(" ").append("[meta fontColor=\"").append(8110591).append("\" /]进入游戏").append("\n级别：").append(levelName(seat.score)).append("\n积分：").append(seat.score).append("\n胜率：").append(seat.winRate).append("%").toString(), this.roomLabel.getWidth() - 24, true);
        textItem.setPosition(12, 14);
        // The first child is taken as the header line, given alignment 1 and raised 2 pixels.
        final RichTextItem firstLine = (RichTextItem) textItem.getChild(0);
        firstLine.setAlignment(1);
        firstLine.setPosition(firstLine.getX(), firstLine.getY() - 2);
        final FramePanel panel = new FramePanel();
        panel.addChild(textItem);
        // The panel height is the text height plus 24, but never under 120. For example, 100
        // pixels of text give 124 and 60 pixels give 120.
        panel.setSize(this.roomLabel.getWidth(), Math.max(120, textItem.getHeight() + 24));
        panel.setStrips(textItem.getY() + firstLine.getY() + firstLine.getHeight() - 1, panel.getHeight());
        // Placed 6 pixels from the top, centred across the width. showTip then moves it to the
        // table's centre.
        panel.setPosition((this.width - panel.getWidth()) / 2, 6);
        return panel;
    }

    /**
     * Does nothing when no tip is showing.
     */
    public void hideTip() {
        if (this.tipTimer != null) {
            this.removeChild(this.tipTimer);
            this.tipTimer = null;
        }
    }

    /**
     * Each call loads two images and builds a new list from the current seats, mySeat and
     * roomTitle, 4 pixels narrower than the table.
     */
    public PlayerListScreen createChooser() {
        final Image[] images = ResourceLoader.loadImages(new int[]{10, 9}, "/jceLord.pak");
        return new PlayerListScreen(this.seats, GameTable.mySeat, GameTable.roomTitle, images[0], images[1], this.width - 4);
    }

    public void showChooser(final PlayerListScreen playerListScreen) {
        // Any open overlays are dropped, so the list becomes the only overlay.
        if (this.getOverlayCount() != 0) {
            this.clearOverlays();
        }
        // The list sits just above the current bar and is clamped to y 0 when taller than the
        // space above it. For example, height 320, bar 30 and list 200 give y 90.
        int y = this.height - this.barHeightCurrent - playerListScreen.getHeight();
        if (y < 0) {
            y = 0;
        }
        playerListScreen.setPosition(0, y);
        playerListScreen.attachTo(this);
        this.refreshMenu();
    }

    /**
     * Reads a count, then that many seat records. Each record is: event byte, an int that is
     * skipped, unsigned int player id, short, seat byte, flag byte, a full record only when the
     * flag is 1, a length-prefixed byte payload, and optionally a tag byte 16 followed by an int
     * of beans. A record that fails partway is dropped silently.
     */
    public void handleSeatUpdate(final Object o) {
        final ByteReader byteReader = (ByteReader) o;
        ItemSlot2 record = null;
        byte event = 0;
        long userId = 0L;
        short n2 = 0;
        byte seatIndex = 0;
        byte recordFlag = 0;
        byte[] payload = null;
        short count = 0;
        try {
            // If the count cannot be read it stays 0, and no records are read.
            count = byteReader.readShort();
        } catch (IOException ex) {
        }
        // Every record is read and applied in turn
        for (int i = 0; i < count; ++i) {
            try {
                event = byteReader.readByte();
                byteReader.readInt();
                // Read as a signed int and masked to 32 unsigned bits, so the bit pattern of -1
                // becomes 4294967295.
                userId = ((long) byteReader.readInt() & 0xFFFFFFFFL);
                n2 = byteReader.readShort();
                seatIndex = byteReader.readByte();
                recordFlag = byteReader.readByte();
                record = (recordFlag == 1) ? ByteCodec.readRecord(byteReader) : null;
                final short length = byteReader.readShort();
                // A negative length is treated as a read failure, which skips this record.
                if (length < 0) {
                    throw new IOException();
                }
                payload = new byte[length];
                for (int j = 0; j < payload.length; ++j) {
                    payload[j] = byteReader.readByte();
                }
                // A byte other than the tag is the next record's event byte, so it is read again.
                byteReader.markPosition();
                if (byteReader.available() > 0 && byteReader.readByte() == 16) {
                    final int beans = byteReader.readInt();
                    if (record != null) {
                        record.setBeansFromInt(beans);
                    }
                } else {
                    byteReader.resetPosition();
                }
                // A record is applied only after all its fields, including the optional beans,
                // have been read.
                this.applySeatEvent(event, record, userId, n2, seatIndex, recordFlag, payload);
            } catch (IOException ex2) {
            }
        }
    }

    public void applySeatEvent(final byte event, ItemSlot2 record, final long userId, final short n2, final byte seatIndex, final byte recordFlag, final byte[] payload) {
        // An incoming record at state 6 is ignored entirely, with no menu refresh.
        if (record != null && record.state == 6) {
            return;
        }
        ItemSlot2 seat;
        // A stored seat found by index and id takes the new values and replaces the incoming
        // record, so the handlers work on the stored object. With no stored seat, the incoming
        // record is passed on, even when it is null.
        if ((seat = this.findSeat((short) seatIndex, userId)) != null && record != null) {
            seat.copyFrom(record);
        }
        if (seat != null) {
            record = seat;
        }
        // Each event id goes to one handler. Unknown ids do nothing, but the menu still refreshes
        // afterwards.
        switch (event) {
            case 3:
                this.onSeatJoin(record);
                break;
            case 16:
                this.markSeatState(seatIndex, userId);
                break;
            case 1:
            case 17:
                this.markSeatPlaying(userId);
                break;
            case 13:
                // The declared length passed here is the payload's own length, or 0 for a null
                // payload.
                this.handleKickMessage(userId, (short) ((payload == null) ? 0 : payload.length), payload, record);
                break;
            case 2:
                this.removeSeatById(seatIndex, userId);
                break;
            case 10:
                this.onSeatLeave(record, seatIndex, userId);
                break;
            case 5:
                this.onSeatReady(seatIndex, userId, record);
                break;
            case 11:
                this.onSeatChanged(record);
                break;
            case 4:
                this.onSeatAction(record, seatIndex, userId);
                break;
            case 9:
                // When vibration is enabled it lasts 200 ms. The table is then brought to the
                // front unless the item shop is the top screen.
                if (Config.vibrate) {
                    MainApp.getInstance().getDisplay().vibrate(200);
                }
                if (!(BaseApp.getInstance().getChild(BaseApp.getInstance().getChildCount() - 1) instanceof ItemShopScreen)) {
                    MainApp.show(this);
                    break;
                }
                break;
        }
        this.refreshMenu();
    }

    /**
     * This only runs while the player's own seat is at state 1 or 2. It needs every other seat
     * occupied and at state 3: with 3 seats, that means 2 ready players. No countdown starts while
     * the action panel is shown.
     */
    public void checkAllReady() {
        final ItemSlot2 seat;
        if ((seat = this.findSeat(GameTable.mySeat, -1L)) != null && (seat.state == 1 || seat.state == 2)) {
            int readyCount = 0;
            for (int i = 0; i < this.seats.length; ++i) {
                if (this.seats[i] != null && this.seats[i].state == 3 && this.seats[i].seatIndex != GameTable.mySeat) {
                    ++readyCount;
                }
            }
            // For example, with 4 seats and the other three at state 3, readyCount is 3 = 4 - 1
            // and the countdown starts. With one of them empty it is 2 and nothing starts.
            if (readyCount == this.seats.length - 1 && !this.hasActionPanel()) {
                this.startCountdown(10);
            }
        }
    }

    public void onSeatReady(final byte seatIndex, final long userId, final ItemSlot2 seat) {
        // During play the seat's state is left alone, but the ready check still runs.
        if (seat != null && !this.isPlaying()) {
            seat.state = 3;
        }
        this.checkAllReady();
    }

    public void onKick(final boolean isSelf) {
    }

    public void removeSeatById(final byte seatIndex, final long userId) {
        this.removeSeat((short) seatIndex, userId);
    }

    public void markSeatPlaying(final long userId) {
        // Acts only during play, and moves only the first seat with that id to state 4.
        if (!this.isPlaying()) {
            return;
        }
        for (int i = 0; i < this.seats.length; ++i) {
            final ItemSlot2 seat;
            if ((seat = this.seats[i]) != null && seat.userId == userId) {
                seat.state = 4;
                break;
            }
        }
    }

    /**
     * length is the payload length. A 4-byte payload holds the kicker's id. A payload declared as 6
     * bytes holds a reason code. Any other length gets the generic text.
     */
    public void handleKickMessage(final long userId, final short length, final byte[] payload, final ItemSlot2 seat) {
        // There are three cases: this player kicked from a live table (a dialog), another player
        // kicked from a live table (their seat removed by id), or a disposed table.
        if (!this.disposed && userId == MainApp.account.uin) {
            String message = "系统请您离开!";
            if (length == 4) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(payload));
                long kickerId = 0L;
                try {
                    // The first 4 payload bytes form the kicker's id, masked to unsigned. A failed
                    // read leaves 0 in the message.
                    kickerId = ((long) dataInputStream.readInt() & 0xFFFFFFFFL);
                } catch (IOException ex) {
                }
                message = "您被QQ号为" + kickerId + "的玩家踢出桌子!";
            } else if (length == 6 && payload != null && payload.length >= 6) {
                // The reason code sits in bytes 4 and 5 of the payload
                final byte[] reasonBytes = new byte[2];
                reasonBytes[0] = payload[4];
                reasonBytes[1] = payload[5];
                final DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(reasonBytes));
                short reason = -1;
                try {
                    reason = dataInputStream2.readShort();
                } catch (IOException ex2) {
                }
                String reasonText;
                // Codes not listed show their number, so 7 gives the unknown-reason text with
                // ID:7.
                if (reason == 0) {
                    reasonText = "由于系统升级,";
                } else if (reason == 1) {
                    reasonText = "由于重复登陆,";
                } else if (reason == 2) {
                    reasonText = "由于游戏长时间未开始,";
                } else if (reason == 3) {
                    reasonText = "竞技活动专用,";
                } else if (reason == 1000) {
                    reasonText = "由于掉线,";
                } else if (reason == 1001) {
                    reasonText = "由于财富值不够,";
                } else {
                    reasonText = "未知原因(ID:" + reason + ")";
                }
                message = reasonText + "系统请您离开!";
            }
            // While another dialog is showing, the message is dropped and the idle countdown keeps
            // running.
            if (!MainApp.isDialogShowing()) {
                this.stopCountdown();
                final MessageBox messageBox = new MessageBox(null, this, this.changeTableCmd);
                messageBox.createLabel(message);
                messageBox.setButtons(new RichTextItem("换桌"), new RichTextItem("返回"));
                messageBox.setCancelData(this.lobbyToken);
                messageBox.setParent(this);
            }
        } else if (!this.disposed && userId != MainApp.account.uin) {
            // removeSeat ignores the index when given a non-negative id, so -1 is passed.
            this.removeSeat((short) -1, userId);
        } else if (this.disposed) {
            if (userId == MainApp.account.uin) {
                this.onKick(true);
            } else if (seat != null) {
                // The seat is removed using the record's own seatIndex and userId; with no record and no
                // seat of that id there is nothing to remove.
                this.removeSeat(seat.seatIndex, seat.userId);
            }
        }
    }

    public void onSeatAction(final ItemSlot2 seat, final byte seatIndex, final long userId) {
        if (seat == null || seat.state == 6) {
            return;
        }
        // During play with autoStartEnabled, the round is reset before the seat is removed.
        if (this.gameStarted && this.autoStartEnabled) {
            this.resetGame();
        }
        this.removeSeat((short) seatIndex, userId);
    }

    public void markSeatState(final byte seatIndex, final long userId) {
        final ItemSlot2 seat;
        // The seat at the given index moves to state 5 only when its occupant's id matches. A
        // mismatch does nothing.
        if ((seat = this.findSeat((short) seatIndex, -1L)) != null && userId == seat.userId) {
            seat.state = 5;
        }
    }

    public void onSeatJoin(final ItemSlot2 seat) {
        this.placeSeat(seat);
        // The tip appears only when the title label exists, before play, for another player's
        // join, and never for game type 173. An exception while building it is swallowed, so the
        // seat stays placed.
        if (this.roomLabel != null && !this.gameStarted && seat.userId != MainApp.account.uin) {
            try {
                if (Config.gameType != 173) {
                    this.showTip(seat);
                }
            } catch (Exception ex) {
            }
        }
    }

    public void onSeatLeave(final ItemSlot2 seat, final byte seatIndex, final long userId) {
        // The seat is left as it is. The table is only brought to the front, unless the item shop
        // is the top screen.
        if (!(BaseApp.getInstance().getChild(BaseApp.getInstance().getChildCount() - 1) instanceof ItemShopScreen)) {
            MainApp.show(this);
        }
    }

    public void onSeatChanged(final ItemSlot2 seat) {
    }

    public void showTip(final ItemSlot2 seat) {
        // Any previous tip is removed first, so only one is shown at a time.
        if (this.tipTimer != null) {
            this.hideTip();
        }
        final DelayedTimer timer = new DelayedTimer();
        // The timer is sized 0 by 0 and only carries the tip as its child. Its firing after 2000
        // ms reaches dispatchEvent, which calls hideTip.
        timer.visible = true;
        final Widget tipLabel = this.buildTipLabel(seat);
        tipLabel.setPosition((this.width - tipLabel.getWidth()) / 2, (this.height - tipLabel.getHeight()) / 2);
        timer.addChild(tipLabel);
        timer.setSize(0, 0);
        timer.setOwner(this);
        timer.startTimer(2000, 1);
        this.addChild(timer);
        this.tipTimer = timer;
    }

    public void handleKickReply(final Object o) {
        final ByteReader byteReader = (ByteReader) o;
        String text = "";
        try {
            // Skips 6 bytes, then reads a length-prefixed string. A failed read leaves the empty
            // string, which showKickResult replaces with the failure text.
            byteReader.skipBytes(6L);
            text = ByteCodec.readString(byteReader, byteReader.readShort());
        } catch (IOException ex) {
        }
        this.showKickResult(text);
    }

    public void showKickResult(String text) {
        // Ignored during play. Replies shorter than 4 characters are shown as the kick-failed
        // text.
        if (!this.gameStarted) {
            if (text.length() < 4) {
                text = "踢人失败!";
            }
            MessageBox.showMessage(text);
            this.refreshMenu();
        }
    }

    public void handleChat(final Object o) {
        final ByteReader byteReader = (ByteReader) o;
        String message = null;
        long senderId = 0L;
        try {
            final short length;
            // A length under 1 drops the message. If the sender id cannot be read it stays 0, and
            // the message then shows only for a seat whose id is 0.
            if ((length = byteReader.readShort()) < 1) {
                return;
            }
            message = ByteCodec.readString(byteReader, length);
            senderId = ((long) byteReader.readInt() & 0xFFFFFFFFL);
        } catch (IOException ex) {
        }
        this.showChatMessage(message, senderId);
    }

    public void showChatMessage(String message, final long senderId) {
        if (message != null) {
            final int index;
            // Everything up to and including the first colon is cut, so "a:hi" becomes "hi".
            if ((index = message.indexOf(":")) != -1) {
                message = message.substring(index + 1);
            }
            // Only a message from a seated player plays the sound, shows on the table and enters
            // the chat history. Others are dropped.
            for (int i = 0; i < ((this.seats != null) ? this.seats.length : 0); ++i) {
                final ItemSlot2 seat;
                if ((seat = this.seats[i]) != null && seat.userId == senderId) {
                    SoundPlayer.playMusic("/msg.mid", 1, false);
                    this.showChat(seat, message);
                    ChatScreen.addMessage(seat, message);
                    return;
                }
            }
        }
    }

    public void checkSeatCount() {
        final ItemSlot2 seat;
        // Unlike checkAllReady, this indexes seats directly by mySeat, so mySeat must be in range.
        // It always starts a countdown for an own seat at state 1 or 2: 10 seconds when all others
        // are ready, else 30.
        if ((seat = this.seats[GameTable.mySeat]) != null && (seat.state == 1 || seat.state == 2)) {
            int readyCount = 0;
            for (int i = 0; i < this.seats.length; ++i) {
                if (this.seats[i] != null && this.seats[i].state == 3 && this.seats[i].seatIndex != GameTable.mySeat) {
                    ++readyCount;
                }
            }
            // startCountdown never lengthens a running timer, so a 30 here leaves an already
            // running 10 unchanged.
            if (readyCount == this.seats.length - 1) {
                this.startCountdown(10);
            } else {
                this.startCountdown(30);
            }
        }
    }

    public void resetTable(final short n, final short zoneId, final short tableNo, final short serverId, final short maxPlayers, final short mySeat, final ItemSlot2[] records, final String roomTitle, final String roomNote) {
        // Applies the new table, then either ends a running round through resetGame or closes
        // dialogs and shows the title. The 30-second request last cannot lengthen a 10 that
        // resetGame already started.
        this.applyTableState(n, zoneId, tableNo, serverId, maxPlayers, mySeat, records, roomTitle, roomNote);
        if (this.gameStarted) {
            this.resetGame();
        } else {
            final Widget topOverlay = this.getTopOverlay();
            if (topOverlay != null) {
                topOverlay.onLeave();
                this.clearOverlays();
                this.refreshMenu();
            }
            this.showTitle();
        }
        this.startCountdown(30);
    }

    public void applyTableState(final short n, final short zoneId, final short tableNo, final short serverId, final short maxPlayers, final short mySeat, final ItemSlot2[] records, final String roomTitle, final String roomNote) {
        GameTable.zoneId = zoneId;
        GameTable.tableNo = tableNo;
        GameTable.serverId = serverId;
        GameTable.maxPlayers = maxPlayers;
        GameTable.mySeat = mySeat;
        GameTable.roomTitle = roomTitle;
        GameTable.roomNote = roomNote;
        // All seats are emptied before the new records are placed, so seats absent from records
        // end up empty. placeSeat drops state-6 and out-of-range records.
        for (int i = 0; i < this.seats.length; ++i) {
            this.seats[i] = null;
        }
        for (int j = 0; records != null && j < records.length; ++j) {
            this.placeSeat(records[j]);
        }
        this.refreshMenu();
        // The title is hidden here. resetTable shows it again when no round is running.
        this.hideTitle();
    }

    public boolean isInputEnabled() {
        return this.active;
    }

    /**
     * onLeave turns input off and onEnter turns it back on. Chat history is cleared when the next
     * screen is not a game screen.
     */
    public void onLeave() {
        super.onLeave();
        this.active = false;
        // Timers are stopped and chat history cleared only when the next screen is not a game
        // screen.
        if (!MainApp.isGameScreen()) {
            ChatScreen.clearHistory();
            DelayedTimer.stopAll();
        }
        GameCanvas.getInstance().altKeyMode = false;
    }

    public void onEnter() {
        super.onEnter();
        this.active = true;
        GameCanvas.getInstance().altKeyMode = true;
    }

    public void init() {
        // A table without its own level list (the three-seat game, gomoku) names no level.
        levelThresholds = new int[]{0};
        levelNames = new String[]{""};
    }

    public static String levelName(final int score) {
        // levelNames needs at least as many entries as levelThresholds, since the index comes from
        // the threshold list.
        return GameTable.levelNames[levelIndex(score)];
    }

    // Index of the last threshold not above the given score, at least 0
    public static int levelIndex(final int score) {
        int index;
        // For example, with thresholds {0, 100, 500} and score 250, the loop stops at index 2
        // because 250 < 500, giving level 1. A score below the first threshold stops at 0 and is
        // raised to 0.
        for (index = 0; index < GameTable.levelThresholds.length && score >= GameTable.levelThresholds[index]; ++index) {
        }
        int level;
        if ((level = index - 1) < 0) {
            level = 0;
        }
        return level;
    }

    public void sendRaiseHand() {
        // Packet 113 with an empty body.
        MainApp.getGameApp().sendData(SocketClient.buildPacket((short) 113, (short) 10).toByteArray2());
    }

    public static void sendSeatOp(final short tableNo, final short serverId) {
        // Sends nothing while tableNo is negative, such as before applyTableState.
        if (tableNo < 0) {
            return;
        }
        final DataWriter writer = SocketClient.buildPacket((short) 105, (short) 10);
        // The body is three big-endian shorts: table number, server id, then game type.
        writer.writeShortBE(tableNo);
        writer.writeShortBE(serverId);
        writer.writeShortBE(Config.gameType);
        MainApp.getGameApp().sendData(writer.toByteArray2());
    }

    public static void sendLeaveTable() {
        // Packet 112 with an empty body.
        MainApp.getGameApp().sendData(SocketClient.buildPacket((short) 112, (short) 10).toByteArray2());
    }

    public static void sendKick(final long userId) {
        // The body is the id written as one big-endian int.
        final DataWriter writer = SocketClient.buildPacket((short) 114, (short) 10);
        // userId & ~0L equals userId. The int cast keeps the low 32 bits, so 4294967295 is written as -1
        // with the same bits.
        writer.writeIntBE((int) (userId & ~0L));
        MainApp.getGameApp().sendData(writer.toByteArray2());
    }
}
