/*
 * Runs the screen for a four-position trick-taking card table: it lays out the seats, paints the
 * player's hand, the current or last trick, the level strip, the score and a turn countdown, and
 * turns keys and touches into calls on the game state (gameState). The constructor builds
 * gameState and the controller, loads all images and then computes anchorPositions, which most
 * later drawing reads. Painting runs paintBackground (backdrop, hand, tricks, table info), then
 * paintBody (timer, levels), then paintOverChildren (call buttons, waiting label, picked cards).
 * Every timer reports back through dispatchEvent, which routes each event by object identity.
 * Static fields such as handStartX, handStartY, cursorIndex, dragging and anchorPositions are
 * shared between the paint, input and layout methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Table positions are 0 right, 1 the local player at the bottom, 2 left and 3 top, matching how
 * anchorPositions is filled.
 */
public class GameScreen extends GameTable {
    /**
     * Top-level menu entry; showMenu hangs the swap-table, chat, info and trustee commands under
     * it.
     */
    protected Widget gameOpsButton = new RichTextItem("\u6e38\u620f\u64cd\u4f5c");
    protected Widget settingsButton = new RichTextItem("\u7cfb\u7edf\u8bbe\u7f6e");
    /**
     * Tiled full-screen backdrop from buildBackground, painted first by paintBg.
     */
    private FramePanel backgroundPanel;
    /**
     * Two-frame sprite whose height becomes cardGap; paintSeat picks frame 0 for the caller
     * position and frame 1 otherwise.
     */
    private AnimatedSprite countSprite;
    /**
     * Animation pack loaded in the constructor; buildWinEffect takes its animation from here and
     * skips the effect when this is null.
     */
    protected DataFile animPack;
    protected boolean gameStarted2 = false;
    private AnimatedSprite topBarLeft;
    private AnimatedSprite topBarRight;
    private AnimatedSprite topFrame;
    private Image cardImage;
    private Image bidImage;
    private Image handImage;
    private Image cardNumberImage;
    private Image cardSuitImage;
    private Image tipImage;
    private AnimatedSprite bubbleSprite;
    /**
     * Width and height of every chat bubble built by getSeatPanel; getBubbleSize hands out this
     * same array.
     */
    private static int[] bubbleSize = {121, 40};
    protected Image tablePlateImage = null;
    protected AnimatedSprite trusteeHintSprite = null;
    /**
     * One quarter of the card sheet width, since each sheet holds four equal frames side by side;
     * stored as a byte, so the frame must be narrower than 128 px.
     */
    public static byte cardWidth;
    public static byte cardHeight;
    private Widget waitingLabel = null;
    protected Image highlightImage = null;
    protected Image cursorImage = null;
    private AnimatedSprite timerSprite;
    /**
     * Tens and units digits, both children of timerSprite, so they move with it.
     */
    private AnimatedSprite[] timerDigits = new AnimatedSprite[2];
    /**
     * x and y for each table position 0-3, set once in the constructor and read for seats, the
     * timer, trick cards and chat bubbles.
     */
    public static int[][] anchorPositions = new int[4][2];
    /**
     * Equals countSprite's height, set in loadImages before the constructor uses it for
     * anchorPositions.
     */
    public static int cardGap;
    public static byte pendingFlag = 0;
    /**
     * Index into gameState.handTiles of the highlighted card; handleKey wraps it and dispatchEvent
     * resets it to 0 after the kitty is submitted or a play is made.
     */
    public static int cursorIndex = 0;
    private AnimatedSprite callButtonSprite;
    private AnimatedSprite levelSprite;
    private Image numberDigitImage;
    private Image infoTagImage;
    /**
     * Marker drawn over the seat of the caller position in paintSeat.
     */
    private AnimatedSprite selectIndicator = new AnimatedSprite();
    /**
     * While true, drawPlayerHands shows the last trick instead of the current one; setOverlay
     * turns it on for two seconds.
     */
    public boolean showingOverlay = false;
    /**
     * Game state for this screen; the controller feeds network messages into it and most drawing
     * reads from it.
     */
    private MahjongTable gameState;
    /**
     * Set by startConfirm and cleared when the confirm timer fires or a player leaves mid-game.
     */
    private boolean waitingConfirm = false;
    private DelayedTimer confirmTimer;
    public static boolean restartPending = false;
    protected Group avatarAnim;
    /**
     * Built around gameState, so every request passed to handleRequest updates the same state the
     * screen draws.
     */
    public NetMessageHandler controller;
    /**
     * Single reusable turn timer; null means no turn countdown, which updateTimer shows as -1.
     */
    protected DelayedTimer turnTimer = null;
    /**
     * Left edge of the two middle frames of the level strip; the two level numbers are placed
     * relative to it.
     */
    private int levelX = 35;
    private int levelY = 40;
    /**
     * Left edge and top of the hand, recomputed by every drawHand; the value 240 holds only until
     * the first paint.
     */
    private static int handStartX = 0;
    private static int handStartY = 240;
    /**
     * Pixels a selected card is raised above its row.
     */
    private static int cardLift = 10;
    private DelayedTimer showCardTimer;
    private DelayedTimer lastTrickTimer;
    DelayedTimer overlayTimer = null;
    /**
     * Offsets of the rank digit and suit symbol inside a card face, used by drawCard.
     */
    public static int digitOffsetX = 2;
    public static int digitOffsetY = 3;
    public static int suitOffsetX = 2;
    public static int suitOffsetY = 14;
    /**
     * Frame width and height of the suit sheet and the digit sheet, filled in loadImages.
     */
    public static int[] suitSize;
    public static int[] digitSize;
    public static int defaultSpacing = 15;
    /**
     * The horizontal step for spread cards while dragging.
     */
    public static int dragSpacing = 25;
    /**
     * Turned on by the first touch on the hand in handlePress and off after a play; while on,
     * drawHand spreads up to three cards after dragAnchor.
     */
    public static boolean dragging = false;
    /**
     * Index one before the last touched card, so the spread in drawHand starts at the touched card
     * itself.
     */
    private static int dragAnchor = 0;
    /**
     * Horizontal step between cards in a row; loadImages lowers it to 12 and rowSpacing to 21 on
     * screens narrower than 240 px.
     */
    public static int cardSpacing = 15;
    public static int rowSpacing = 30;
    public static int margin = 20;
    /**
     * Seconds shown by the timer sprite; any negative value hides the sprite in updateTimer.
     */
    public static int countdownValue = 99;
    private RichTextItem autoCallLabel = new RichTextItem("\u81ea\u52a8\u53eb\u4e3b");
    private RichTextItem manualCallLabel = new RichTextItem("\u624b\u52a8\u53eb\u4e3b");
    private RichTextItem callLabel = new RichTextItem("\u53eb\u4e3b");
    private RichTextItem kittyLabel = new RichTextItem("\u6263\u5e95");
    private RichTextItem playLabel = new RichTextItem("\u51fa\u724c");

    /**
     * Construction order matters: images must be loaded before anchorPositions, because
     * countSprite, topBarLeft and cardGap only exist after loadImages.
     */
    public GameScreen() {
        super(4);
        active = true;
        // gameState gets a reference back to this screen, and the controller is built on that same
        // state before sendHello goes out.
        gameState = new MahjongTable(this);
        controller = new NetMessageHandler(gameState);
        setImagePath("/jceLord.pak");

        // Animation pack used later by buildWinEffect.
        this.animPack = DataFile.load("/jceLord_Ani.pak");
        controller.sendHello();
        loadImages();

        int countHeight = countSprite.getHeight();
        // Position 0 is one cardGap in from the right edge. On narrow screens the subtraction
        // binds before the shift, so y is (height - cardGap) / 2: height 320 with cardGap 40 gives
        // 140, while wide screens use 320 / 2 - 40 = 120.
        anchorPositions[0][0] = this.width - cardGap;
        if (this.width < 240) {
            anchorPositions[0][1] = this.height - cardGap >> 1;
        } else {
            anchorPositions[0][1] = this.height / 2 - cardGap;
        }
        // Position 1 is centered horizontally by subtracting cardGap before halving.
        anchorPositions[1][0] = (this.width - cardGap) / 2;
        // Position 1 sits above barHeightCurrent, the count sprite and a 20 px gap.
        anchorPositions[1][1] = this.height - barHeightCurrent - countHeight - 20;
        // Position 2 sits 3 px from the left edge, at the same height as position 0.
        anchorPositions[2][0] = 3;
        if (this.width < 240) {
            anchorPositions[2][1] = this.height - cardGap >> 1;
        } else {
            anchorPositions[2][1] = this.height / 2 - cardGap;
        }
        anchorPositions[3][0] = (this.width - cardGap) / 2;
        // Position 3 is centered and starts right below the top bar.
        anchorPositions[3][1] = topBarLeft.getHeight();
    }

    public void loadImages() {
        // Loads 22 images in one call; each images[i] below is the image at place i of this id
        // list, so the list order and the indexes must change together.
        Image[] images = loadImages(new int[]{19, 23, 27, 26, 65, 56, 58, 57, 15, 46, 21, 71,
                18, 50, 66, 30, 20, 25, 7, 67, 8, 60});
        // Narrow screens draw the hand with images[16] instead of images[0] and use tighter card
        // and row spacing.
        if (this.width < 240) {
            this.cardImage = images[16];
            cardSpacing = 12;
            rowSpacing = 21;
        } else {
            this.cardImage = images[0];
        }
        this.cardNumberImage = images[1];
        this.cardSuitImage = images[2];
        // cardWidth and cardHeight follow whichever card sheet was chosen above.
        cardWidth = (byte) (this.cardImage.getWidth() / 4);
        cardHeight = (byte) this.cardImage.getHeight();
        suitSize = new int[2];
        suitSize[0] = this.cardSuitImage.getWidth() / 4;
        suitSize[1] = this.cardSuitImage.getHeight();
        digitSize = new int[2];
        // The digit sheet is a 13-column, 2-row grid: column rank - 1 and a row picked in drawCard
        // by suit parity.
        digitSize[0] = this.cardNumberImage.getWidth() / 13;
        digitSize[1] = this.cardNumberImage.getHeight() / 2;
        timerSprite = new AnimatedSprite();
        timerSprite.setImage(images[3], 1);
        timerSprite.setPosition(100, 100);
        timerDigits[0] = new AnimatedSprite();
        timerDigits[1] = new AnimatedSprite();
        // Both digits share a 10-frame strip, one frame per digit, placed 9 and 16 px inside the
        // timer sprite.
        timerDigits[0].setRegionGrid(images[4], 0, 0, images[4].getWidth(), images[4].getHeight(), 10, 1);
        timerDigits[1].setRegionGrid(images[4], 0, 0, images[4].getWidth(), images[4].getHeight(), 10, 1);
        timerDigits[0].setPosition(9, 10);
        timerDigits[1].setPosition(16, 10);
        timerDigits[0].setFrame(1);
        timerDigits[1].setFrame(1);
        timerSprite.addChild(timerDigits[0]);
        timerSprite.addChild(timerDigits[1]);
        backgroundPanel = buildBackground();
        this.topBarLeft = new AnimatedSprite();
        this.topBarLeft.setImage(images[5], 1);
        // The right half of the top bar is a mirrored copy of the left, so the two meet at the
        // screen center.
        this.topBarRight = new AnimatedSprite(TextUtil.flipHorizontal(images[5]));
        this.topBarLeft.setPosition(this.width / 2 - this.topBarLeft.getWidth(), 0);
        this.topBarRight.setPosition(this.width / 2, 0);
        this.topFrame = new AnimatedSprite();
        this.topFrame.setImage(images[15], 1);
        this.topFrame.setPosition(this.width / 2, 0);
        if (this.width < 240) {
            highlightImage = images[21];
        } else {
            highlightImage = images[6];
        }
        cursorImage = images[7];
        callButtonSprite = new AnimatedSprite();
        // Ten frames: frames 0-4 are the call buttons in their normal look and frames 5-9 the same
        // buttons when available.
        callButtonSprite.setTile(images[8], 5, 2);
        numberDigitImage = images[9];
        bidImage = images[10];
        if (this.width < 240) {
            // On narrow screens trick cards use the same image as the bid display; on wide screens
            // they use the narrow-screen hand sheet.
            handImage = images[10];
        } else {
            handImage = images[16];
        }
        selectIndicator.setImage(images[11], 1);
        tipImage = images[12];
        countSprite = new AnimatedSprite();
        // Two frames; paintSeat switches between them for the caller position.
        countSprite.setImage(images[13], 2);
        // cardGap has to be set here, because the constructor reads it right after loadImages
        // returns.
        cardGap = countSprite.getHeight();
        infoTagImage = images[14];
        bubbleSprite = new AnimatedSprite();
        bubbleSprite.setImage(images[17], 1);
        tablePlateImage = images[18];
        levelSprite = new AnimatedSprite();
        // 16 × 2 tiles give 32 frames: frames 0-15 and 16-31 are the two sets drawLevels picks
        // between.
        this.levelSprite.setTile(images[19], 16, 2);
        trusteeHintSprite = new AnimatedSprite();
        // One column, two rows: frame 0 is drawn for trusteeState 1 and frame 1 for trusteeState
        // 0.
        trusteeHintSprite.setRegionGrid(images[20], 0, 0, images[20].getWidth(), images[20].getHeight(), 1, 2);
        // Placed from the handStartY value current now; drawTrusteeHints repositions it on every
        // paint.
        trusteeHintSprite.setPosition((this.width - trusteeHintSprite.getWidth()) / 2, handStartY - trusteeHintSprite.getHeight() - 5);
        // A positive y fixes the label 100 px from the top; paintOverChildren shows it in stage 2
        // while another position is declarer.
        waitingLabel = createLabel("正在等待玩家扣底...", 100);
    }

    /**
     * Returns the shared static value last written by updateTimer.
     */
    public int getCountdownValue() {
        return countdownValue;
    }

    public void init() {
        // The threshold and name arrays have 30 entries each and pair by index; thresholds rise
        // from 0 to the last entry.
        this.levelThresholds = new int[]{0, 100, 200, 500, 1000, 2000, 3000, 5000,
                8000, 12000, 20000, 30000, 40000, 80000, 120000, 160000, 200000,
                260000, 280000, 300000, 320000, 340000, 360000, 380000, 400000,
                420000, 440000, 460000, 480000, 40000000};
        this.levelNames = new String[]{"\u5c0f\u661f\u661f", "\u6469\u7faf\u5ea7",
                "\u6c34\u74f6\u5ea7", "\u53cc\u9c7c\u5ea7", "\u767d\u7f8a\u5ea7", "\u91d1\u725b\u5ea7",
                "\u53cc\u5b50\u5ea7", "\u5de8\u87f9\u5ea7", "\u72ee\u5b50\u5ea7",
                "\u5904\u5973\u5ea7", "\u5929\u79e4\u5ea7", "\u5929\u874e\u5ea7", "\u5c04\u624b\u5ea7",
                "\u5bf9\u5bf9\u661f\u5ea7", "\u6708\u4eae\u5ea7", "\u592a\u9633\u5ea7",
                "\u706b\u773c\u91d1\u775b",
                "\u94bb\u77f3 * \u6469\u7faf\u5ea7", "\u94bb\u77f3 * \u6c34\u74f6\u5ea7",
                "\u94bb\u77f3 * \u53cc\u9c7c\u5ea7", "\u94bb\u77f3 * \u767d\u7f8a\u5ea7",
                "\u94bb\u77f3 * \u91d1\u725b\u5ea7", "\u94bb\u77f3 * \u53cc\u5b50\u5ea7",
                "\u94bb\u77f3 * \u5de8\u87f9\u5ea7", "\u94bb\u77f3 * \u72ee\u5b50\u5ea7",
                "\u94bb\u77f3 * \u5904\u5973\u5ea7", "\u94bb\u77f3 * \u5929\u79e4\u5ea7",
                "\u94bb\u77f3 * \u5929\u874e\u5ea7", "\u94bb\u77f3 * \u5c04\u624b\u5ea7",
                "\u795e\u773c"};
    }

    /**
     * One turn timer is reused. In turnPos 1 the third argument is (seconds - 4) * 1000, e.g. 10
     * gives 6000; other positions pass -1.
     */
    public void startTimer(int seconds) {
        // Created on first use and then reused; setOwner is repeated on each start so timer events
        // reach dispatchEvent.
        if (turnTimer == null) {
            turnTimer = new DelayedTimer();
        }
        turnTimer.setOwner(this);
        if (this.gameState.turnPos == 1) {
            turnTimer.startTimerWithDelay(1000, seconds, (seconds - 4) * 1000);
        } else {
            turnTimer.startTimerWithDelay(1000, seconds, -1);
        }
    }

    /**
     * Detaching and then nulling the timer stops its events, and makes updateTimer show -1 during
     * play.
     */
    public void stopTurnTimer() {
        if (this.turnTimer != null) {
            this.turnTimer.detach();
            this.turnTimer = null;
        }
    }

    /**
     * Builds the backdrop as a FramePanel of tiles: a full-screen grid, a bottom edge row, a fill
     * strip between two bottom corners, and a top edge row. Each count rounds up, so a partial
     * tile covers the last gap: width 240 with 64 px tiles gives 3 remainder 48, so 4 columns.
     */
    private FramePanel buildBackground() {
        Image images[] = ResourceLoader.loadImages(
                new int[]{2, 3, 5, 9, 11, 12, 4, 6, 7}, "/local.pak");
        FramePanel panel = new FramePanel();
        panel.setSize(this.width, this.height);
        // Rows and columns are rounded up the same way, so the grid covers the whole screen.
        int rowCount = panel.getHeight()
                / images[0].getHeight();
        if (panel.getHeight() % images[0].getHeight() != 0) {
            rowCount++;
        }
        int colCount = panel.getWidth()
                / images[0].getWidth();
        if (panel.getWidth() % images[0].getWidth() != 0) {
            colCount++;
        }
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < colCount; c++) {
                // Each grid tile is a new sprite sharing the same image, offset by whole tile
                // sizes.
                AnimatedSprite tile = new AnimatedSprite(images[0]);

                tile.setPosition(c * tile.getWidth(),
                        r * tile.getHeight());
                tile.enabled = false;
                panel.addChild(tile);
            }

        }

        // Bottom corners: the left one from images[2] and the right one its mirror, both flush
        // with the bottom edge.
        AnimatedSprite leftCorner = new AnimatedSprite(images[2]);
        leftCorner.setPosition(0, panel.getHeight() - leftCorner.getHeight());
        AnimatedSprite rightCorner = new AnimatedSprite(TextUtil.flipHorizontal(images[2]));
        rightCorner.setPosition(
                panel.getWidth() - rightCorner.getWidth(),
                panel.getHeight() - rightCorner.getHeight());

        // The bottom edge row spans the full width; this first sprite is only used to read the
        // tile width.
        AnimatedSprite bottomEdge = new AnimatedSprite(images[1]);
        int edgeCount = panel.getWidth() / bottomEdge.getWidth();
        if (panel.getWidth() % bottomEdge.getWidth() != 0) {
            edgeCount++;
        }
        for (int i = 0; i < edgeCount; i++) {
            bottomEdge = new AnimatedSprite(images[1]);
            bottomEdge.setPosition(i * bottomEdge.getWidth(),
                    panel.getHeight() - bottomEdge.getHeight());
            bottomEdge.enabled = false;
            panel.addChild(bottomEdge);
        }

        // The fill strip covers only the width left between the two corners, starting right after
        // the left corner.
        AnimatedSprite fill = new AnimatedSprite(images[6]);
        int fillCount = (panel.getWidth() - leftCorner.getWidth() - rightCorner.getWidth())
                / fill.getWidth();
        if ((panel.getWidth() - leftCorner.getWidth() - rightCorner.getWidth()) % fill.getWidth() != 0) {
            fillCount++;
        }
        for (int i = 0; i < fillCount; i++) {
            fill = new AnimatedSprite(images[6]);
            fill.setPosition(leftCorner.getWidth() + i * fill.getWidth(),
                    panel.getHeight() - fill.getHeight());
            fill.enabled = false;
            panel.addChild(fill);
        }

        // The corners are added after the edge and fill tiles.
        leftCorner.enabled = false;
        rightCorner.enabled = false;
        panel.addChild(leftCorner);
        panel.addChild(rightCorner);
        // The top edge row spans the full width at y 0; topEdge is only used to read the tile
        // width.
        AnimatedSprite topEdge = new AnimatedSprite(images[5]);
        int topCount = (panel.getWidth() / topEdge.getWidth());
        if (panel.getWidth() % topEdge.getWidth() != 0) {
            topCount++;
        }
        for (int i = 0; i < topCount; i++) {
            AnimatedSprite topTile = new AnimatedSprite(images[5]);
            topTile.setPosition(i * topEdge.getWidth(), 0);
            topTile.enabled = false;
            panel.addChild(topTile);
        }
        return panel;
    }

    /**
     * The timer and the level strip are drawn after the base class body, so they sit over it.
     */
    public void paintBody(Graphics g) {
        super.paintBody(g);
        drawTimer(g);
        drawLevels(g);
    }

    /**
     * Draws the table plate and trustee hint above the hand only after the game has started.
     * trusteeState 1 shows frame 0, 0 shows frame 1, and -1 draws nothing. Both are placed from
     * handStartY, so they follow the hand height set by the last drawHand.
     */
    private void drawTrusteeHints(Graphics g) {
        if (gameStarted) {
            // The plate's left edge is anchorPositions[1][0]; the hint is centered across the
            // screen and sits just above the plate.
            if (trusteeState != -1 && trusteeState == 1) {
                g.drawImage(tablePlateImage, anchorPositions[1][0], handStartY
                                - tablePlateImage.getHeight() - 2, 0);
                trusteeHintSprite.setFrame(0);
                trusteeHintSprite.setPosition(
                        (this.width - trusteeHintSprite.getWidth()) / 2, handStartY
                                - tablePlateImage.getHeight()
                                - trusteeHintSprite.getHeight() - 2);
                trusteeHintSprite.paint(g);
            } else {
                if (trusteeState != -1 && trusteeState == 0) {
                    g.drawImage(tablePlateImage, anchorPositions[1][0], handStartY
                                    - tablePlateImage.getHeight() - 2, 0);
                    trusteeHintSprite.setFrame(1);
                    trusteeHintSprite.setPosition(
                            (this.width - trusteeHintSprite.getWidth()) / 2,
                            handStartY - tablePlateImage.getHeight()
                                    - trusteeHintSprite.getHeight() - 2);
                    trusteeHintSprite.paint(g);
                }
            }
        }
    }

    /**
     * The level strip draws the left level, frames 14 and 15 in the middle, then the right level.
     * Frames 0-15 form one set and 16-31 the other. declarerPos parity decides which side gets +16,
     * so exactly one side always uses the other set.
     */
    private void drawLevels(Graphics g) {
        if (gameStarted) {
            // Levels under 10 are one frame, 10 is drawn as frame 1 then frame 0, and levels above
            // 10 use frame level - 1, so 11 shows frame 10. A single left frame sits at levelX -
            // 2w, and "10" fills levelX - 2w and levelX - w.
            if (gameState.ourLevel < 10) {
                levelSprite.setFrame(gameState.ourLevel
                        + (gameState.declarerPos % 2 != 1 ? 16 : 0));
                levelSprite.setPosition(levelX - 2 * levelSprite.getWidth(), levelY);
                levelSprite.paint(g);
            } else if (gameState.ourLevel == 10) {
                levelSprite.setFrame(1
                        + (gameState.declarerPos % 2 != 1 ? 16 : 0));
                levelSprite.setPosition(levelX - 2 * levelSprite.getWidth(), levelY);
                levelSprite.paint(g);
                levelSprite.setFrame(gameState.declarerPos % 2 != 1 ? 16 : 0);
                levelSprite.setPosition(levelX - levelSprite.getWidth(), levelY);
                levelSprite.paint(g);
            } else if (gameState.ourLevel > 10) {
                // Worked example: ourLevel 12 with declarerPos 2 (even) gives frame 12 - 1 + 16 =
                // 27 at levelX - 2w.
                levelSprite.setFrame(gameState.ourLevel - 1
                        + (gameState.declarerPos % 2 != 1 ? 16 : 0));
                levelSprite.setPosition(levelX - 2 * levelSprite.getWidth(), levelY);
                levelSprite.paint(g);
            }
            levelSprite.setFrame(14);
            levelSprite.setPosition(levelX, levelY);
            levelSprite.paint(g);
            levelSprite.setFrame(15);
            levelSprite.setPosition(levelX + levelSprite.getWidth(), levelY);
            levelSprite.paint(g);
            // A single right frame sits at levelX + 3w, and "10" fills levelX + 2w and levelX + 3w.
            if (gameState.theirLevel < 10) {
                levelSprite.setFrame(gameState.theirLevel
                        + (gameState.declarerPos % 2 == 1 ? 16 : 0));
                levelSprite.setPosition(levelX + 3 * levelSprite.getWidth(), levelY);
                levelSprite.paint(g);
            } else if (gameState.theirLevel == 10) {
                levelSprite.setFrame(1
                        + (gameState.declarerPos % 2 == 1 ? 16 : 0));
                levelSprite.setPosition(levelX + 2 * levelSprite.getWidth(), levelY);
                levelSprite.paint(g);
                levelSprite.setFrame(gameState.declarerPos % 2 == 1 ? 16 : 0);
                levelSprite.setPosition(levelX + 3 * levelSprite.getWidth(), levelY);
                levelSprite.paint(g);
            } else if (gameState.theirLevel > 10) {
                levelSprite.setFrame(gameState.theirLevel - 1
                        + (gameState.declarerPos % 2 == 1 ? 16 : 0));
                levelSprite.setPosition(levelX + 3 * levelSprite.getWidth(), levelY);
                levelSprite.paint(g);
            }
        }
    }

    /**
     * Stage 1 with at least one available call draws five call buttons in a row. The row is 5w +
     * 40 wide (four 10 px gaps) and centered, 20 px below the vertical middle: width 240 with 40
     * px buttons gives startX 0.
     */
    public void paintOverChildren(Graphics g) {
        if (gameState.hasAvailable() && gameState.stage == 1) {
            // This geometry has to match handlePress, which tests presses against the same
            // rectangles.
            int buttonW = callButtonSprite.getWidth();
            int buttonH = callButtonSprite.getHeight();
            int startX = (this.width - 5 * buttonW - 40) / 2;
            int startY = (this.height - buttonH) / 2 + 20;
            // Each button starts at frame i and switches to frame i + 5 when
            // gameState.available[i] is set.
            for (int i = 0; i <= 4; i++) {
                callButtonSprite.setFrame(i);
                if (gameState.available[i]) {
                    callButtonSprite.setFrame(i + 5);
                }
                callButtonSprite.setPosition(startX + i * (buttonW + 10),
                        startY);
                callButtonSprite.paint(g);
            }
            // A rectangle frames the button at gameState.selected, one pixel larger than the
            // button vertically.
            TextUtil.drawRoundRectOrRect(g,
                    startX + gameState.selected * (buttonW + 10) - 1,
                    startY - 1, buttonW, buttonH + 2, 2, 2);
        }
        // The waiting label shows during stage 2 only while another position is declarer.
        if (gameState.stage == 2 && gameState.declarerPos != 1
                && this.waitingLabel != null) {
            this.waitingLabel.paint(g);
        }
        super.paintOverChildren(g);
        // Picked cards are drawn after the children, so they appear above the rest of the screen
        // while resultFlag is 2.
        if (gameState.resultFlag == 2
                && gameState.pickedTiles != null
                && gameState.pickedTiles.length > 0) {
            drawLastCards(g);
        }
    }

    /**
     * Lays the hand out in rows of 13 from handStartX and handStartY and draws each card with its
     * lift, kitty tip and cursor marks. It also recomputes both static start values, which other
     * methods then read.
     */
    private void drawHand(Graphics g) {
        int startX = 0;
        int startY = 0;
        // Fewer than 13 cards are centered by their count; otherwise the width of 14 cards is
        // centered. At width 240 and spacing 15, 10 cards give (240 - 150) >> 1 = 45, and 13 or
        // more give (240 - 210) >> 1 = 15.
        if (gameState.handTiles.length < 13) {
            handStartX = (this.width - gameState.handTiles.length
                    * cardSpacing) >> 1;
        } else {
            handStartX = (this.width - 14 * cardSpacing) >> 1;
        }
        // handStartY rises one rowSpacing for each extra row of 13 (over 13 and over 26 cards), so
        // the bottom row stays above barHeightCurrent. Wide screens lift the hand a further rowSpacing
        // or 10 px. handStartX and handStartY are static and are read by handlePress,
        // drawTrusteeHints, getSeatPanel and updateTimer, so those see the values of the last paint.
        if (gameState.handTiles.length > 13 * 2) {
            if (this.width < 240) {
                handStartY = this.height - barHeightCurrent - cardHeight - rowSpacing * 2;
            } else {
                handStartY = this.height - barHeightCurrent - cardHeight - rowSpacing
                        * 2 - 10;
            }
        } else if (gameState.handTiles.length > 13) {
            if (this.width < 240) {
                handStartY = this.height - barHeightCurrent - cardHeight - rowSpacing;
            } else {
                handStartY = this.height - barHeightCurrent - cardHeight - rowSpacing
                        - 10;
            }
        } else {
            if (this.width < 240) {
                handStartY = this.height - barHeightCurrent - cardHeight;
            } else {
                handStartY = this.height - barHeightCurrent - cardHeight - rowSpacing;
            }
        }
        // spreadCount caps the drag spread at three cards, and dragIndex walks forward from the
        // card after dragAnchor.
        int spreadCount = 0;
        int posX = handStartX;
        // The spread starts at dragAnchor + 1, which handlePress sets to the touched card.
        int dragIndex = dragAnchor + 1;
        for (int index = 0; gameState.handTiles != null
                && index < (gameState.handTiles).length; index++) {
            // col is the place in the row and pileIndex the row; each row is rowSpacing lower than
            // the one before.
            int col = index % 13;
            int pileIndex = index / 13;
            Candidate tile = gameState.handTiles[index];
            byte tileSuit = tile.suit;
            byte tileRank = tile.value;
            posX += cardSpacing;
            int posY = handStartY + pileIndex * rowSpacing;
            // while dragging, up to three cards after the anchor are spread wider apart
            if (dragging && dragIndex == index && spreadCount < 3) {
                // Each spread card advances by dragSpacing instead of cardSpacing, 25 - 15 = 10
                // px extra. The shift carries to every later card in the row, at most 30 px.
                posX = posX - cardSpacing + dragSpacing;
                spreadCount++;
                dragIndex++;
            }
            // At the start of each row posX returns to handStartX, so the first card of every row
            // lines up on the left and the next cards step right from it.
            if (col == 0) {
                posX = handStartX;
            }
            // Selected cards are drawn cardLift pixels higher than the rest of their row.
            if (tile.selected) {
                posY -= cardLift;
            }
            drawCard(g, posX, posY, tileSuit, tileRank, this.cardImage);
            // Cards that came from the kitty carry the tip image only during stage 2.
            if (tile.fromKitty && gameState.stage == 2) {
                TextUtil.drawAligned(tipImage, posX, posY, 0, 0,
                        tipImage.getWidth(),
                        tipImage.getHeight(), 20, g);
            }
            // The cursor card gets the highlight image over it, plus the cursor image anchored
            // bottom-center at half a card step in.
            if (cursorIndex == index) {
                TextUtil.drawAligned(highlightImage, posX, posY, 0, 0,
                        highlightImage.getWidth(), highlightImage.getHeight(),
                        20, g);
                TextUtil.drawAligned(cursorImage, posX
                        + (cardSpacing >> 1), posY + 4, 0, 0,
                        cursorImage.getWidth(), cursorImage.getHeight(),
                        33, g);
            }
        }
    }

    /**
     * Draws cards in rows of cols, rows rowSpacing - 10 apart, using one quarter of img as the
     * card width. Anchor 17 centers the row on startX, anchor 24 puts its right edge at startX,
     * and any other value leaves startX as the left edge.
     */
    public void drawCardRow(Graphics g, Candidate[] cards, int startX, int startY,
                              int cols, int anchor, Image img) {
        // Anchor 17 example: 120 px sheet (30 px card), 5 cards and spacing 15 shift startX left
        // by (30 + 60) >> 1 = 45. Anchor 24 counts at most cols spacings.
        switch (anchor) {
            case 17:
                startX -= (img.getWidth() / 4 + (cards.length - 1)
                        * cardSpacing) >> 1;
                break;
            case 24:
                startX -= img.getWidth() / 4
                        + (cards.length - 1 > cols ? cols
                        : cards.length - 1) * cardSpacing;
                break;
            default:
                break;
        }
        // Cards wrap after cols per row, and each entry must be non-null because its suit and
        // value are read.
        for (int idx = 0; idx < cards.length; idx++) {
            Candidate card = cards[idx];
            drawCard(g, startX + idx % cols * cardSpacing, startY + idx / cols * (rowSpacing - 10), card.suit, card.value, img);

        }
    }

    /**
     * Returns true when the key was consumed. Game actions and key codes follow the MIDP
     * constants: actions LEFT, RIGHT, UP, DOWN and FIRE are 2, 5, 1, 6 and 8, and key codes 48-57
     * are the digit keys 0-9.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        // The base class gets the key first, and its handling wins.
        if (super.handleKey(keyCode, gameAction)) {
            return true;
        }
        // In stage 1 every key is consumed: left and right move through the call choices and fire
        // sends the claim.
        if (this.gameState.stage == 1) {
            if (gameAction == 2) {
                this.gameState.selectPrevious();
                return true;
            }
            if (gameAction == 5) {
                this.gameState.selectNext();
                return true;
            }
            if (gameAction == 8) {
                this.gameState.sendClaim();
                return true;
            }
            return true;
        }
        // Left or '4' moves the cursor back and wraps from the first card to the last; right or
        // '6' moves forward and wraps from the last to the first.
        if (gameAction == 2 || keyCode == 52) {
            if (cursorIndex > 0) {
                cursorIndex--;
                return true;
            }
            cursorIndex = this.gameState.handTiles.length - 1;
            return true;
        }
        if (gameAction == 5 || keyCode == 54) {
            if (cursorIndex < this.gameState.handTiles.length - 1) {
                cursorIndex++;
                return true;
            }
            cursorIndex = 0;
            return true;
        }
        // Fire or '5' passes the cursor to gameState.setCursor.
        if (gameAction == 8 || keyCode == 53) {
            this.gameState.setCursor(cursorIndex);
            return true;
        }
        // Up or '2' moves one row of 13 back. From the top row it jumps down pageCount rows and
        // steps back one row if that passes the end: 30 cards with cursor 5 gives 31, which is
        // past the end, so 18.
        if (gameAction == 1 || keyCode == 56) {
            if (this.gameState.handTiles.length < 13) {
                return true;
            }
            // Hands smaller than 13 cards fall into the early return above, so the cursor stays
            // put.
            int pageCount = this.gameState.handTiles.length / 13;
            int target = cursorIndex - 13;
            if (target < 0) {
                cursorIndex += 13 * pageCount;
                if (cursorIndex + 1 > this.gameState.handTiles.length) {
                    cursorIndex -= 13;
                }
            } else {
                cursorIndex = target;
            }
            return true;
        }
        // Down or '8' moves one row forward. Past the end it lands on length % 13 - 1 + pageCount
        // * 13, which equals length - 1: 30 cards with cursor 20 gives 4 - 1 + 26 = 29.
        if (gameAction == 6 || keyCode == 50) {
            if (this.gameState.handTiles.length < 13) {
                return true;
            }
            int pageCount = this.gameState.handTiles.length / 13;
            cursorIndex += 13;
            if (cursorIndex + 1 > this.gameState.handTiles.length) {
                cursorIndex = this.gameState.handTiles.length % 13
                        - 1 + pageCount * 13;
            }
            return true;
        }
        // '9' in stage 3 requests trusteeship when it is off, cancels it when state is 1, and only
        // shows a status line when state is 0.
        if (keyCode == 57) {
            if (this.gameState.stage == 3) {
                if (trusteeState == -1) {
                    dispatchEvent(trusteeCmd, this);
                } else if (trusteeState == 1) {
                    dispatchEvent(cancelTrusteeCmd, this);
                }
                else if (trusteeState == 0) {
                    setStatus("你已经超时两次，将被系统托管至游戏结束。");
                }
                return true;
            }
        }
        // '1' shows the picked cards when this player is declarer in play, yet returns false,
        // leaving the key unconsumed.
        if (keyCode == 49) {
            if (this.gameState.stage == 3
                    && this.gameState.declarerPos == 1) {
                startShowCards();
                return false;
            }
        }
        // '#' shows the last trick for three seconds when position 0's cards exist; it also
        // returns false.
        if (keyCode == 35 && this.gameState.lastTrickTiles != null
                && this.gameState.lastTrickTiles[0] != null) {
            startShowLastTrick();
        }
        return false;
    }

    /**
     * Returns true when the press was consumed. Call buttons are checked in stage 1; in stages 2
     * and 3 the press is mapped onto a hand card by row and column, using the handStartX and
     * handStartY of the last drawHand.
     */
    public boolean handlePress(int screenX, int screenY) {
        if (super.handlePress(screenX, screenY)) {
            return true;
        }
        // This button geometry repeats paintOverChildren, and the two must change together. Only
        // available buttons are hit-tested, and any press in this state is consumed even if it
        // hits none.
        if (this.gameState.stage == 1 && this.gameState.hasAvailable()) {
            int buttonW = callButtonSprite.getWidth();
            int buttonH = callButtonSprite.getHeight();
            int startX = (this.width - 5 * buttonW - 40) / 2;
            int startY = (this.height - buttonH) / 2 + 20;
            for (int i = 0; i <= 4; i++) {
                callButtonSprite.setFrame(i);
                if (gameState.available[i]) {
                    callButtonSprite.setFrame(i + 5);
                    callButtonSprite.setPosition(
                            startX + i * (buttonW + 10), startY);
                    if (callButtonSprite.intersects(screenX, screenY, 0, 0)) {
                        gameState.selected = i;
                        gameState.sendClaim();
                        return true;
                    }

                }

            }

            return true;
        }
        if (this.gameState.stage == 2
                || this.gameState.stage == 3) {
            // rowCount is the index of the last, partial row checked below: 20 cards give 21 / 13
            // = 1, so rows 0 and 1; 25 cards give 26 / 13 = 2, and since 26 % 13 == 0 that drops
            // to 1.
            int rowCount = (gameState.handTiles.length + 1) / 13;
            if ((gameState.handTiles.length + 1) % 13 == 0) {
                rowCount--;
            }
            // Rows before rowCount use the full 13-card width; the last row uses only its own card
            // count.
            for (int row = 0; row < rowCount + 1; row++) {
                // The 15 px bias extends each hit area past the last card step, and the row
                // holding the spread gets 30 px more for the widened gap.
                int bias = 15;
                if (row == (dragAnchor + 1) / 13) {
                    bias += 30;
                }
                // The last row reaches down an extra cardHeight - rowSpacing, since no row below
                // covers the rest of its cards. Any press reaching this row is consumed, hit or
                // not.
                if (row == rowCount) {
                    if (screenX > handStartX
                            && screenY > handStartY + rowSpacing
                            * row
                            && screenX < handStartX + gameState.handTiles.length
                            % 13
                            * cardSpacing + bias
                            && screenY < handStartY + rowSpacing
                            * (row + 1)
                            + (cardHeight - rowSpacing)) {
                        // While dragging, offsets left of the spread card map one card per
                        // cardSpacing. The next 75 px map one card per 25 px. Beyond that, the 30
                        // px of extra gap is removed before dividing. E.g. spacing 15, dragPos 4,
                        // offset 100: (100 - 60) / 25 + 4 = 5.
                        if (dragging) {
                            int dragPos = dragAnchor % 13;
                            int gap = 0;
                            int offset = screenX - handStartX;
                            if (offset < dragPos * cardSpacing) {
                                gap = offset / cardSpacing;
                            } else if (offset >= dragPos * cardSpacing
                                    && offset <= dragPos * cardSpacing
                                    + 75) {
                                gap = (offset - dragPos * cardSpacing)
                                        / 25 + dragPos;
                            } else if (offset > dragPos * cardSpacing
                                    + 75) {
                                gap = (offset - 30) / cardSpacing;
                            }
                            int index = (gap >= gameState.handTiles.length % 13 - 1
                                    ? gameState.handTiles.length % 13 - 1 : gap) + row * 13;
                            cursorIndex = index;
                            gameState.setCursor(index);
                            dragAnchor = index - 1;
                        } else {
                            int gap = (screenX - handStartX) / cardSpacing;
                            int index = (gap >= gameState.handTiles.length % 13 - 1
                                    ? gameState.handTiles.length % 13 - 1 : gap) + row * 13;
                            cursorIndex = index;
                            dragAnchor = index - 1;
                            gameState.setCursor(index);
                            dragging = true;
                        }
                    }
                    // Reached even when the last-row bounds miss, so the press is not passed on.
                    return true;
                }
                // A full row is exactly rowSpacing tall and 13 cards plus bias wide.
                if (screenX > handStartX
                        && screenY > handStartY + rowSpacing * row
                        && screenX < handStartX + 13 * cardSpacing
                        + bias
                        && screenY < handStartY + rowSpacing
                        * (row + 1)) {
                    if (dragging) {
                        int dragPos = dragAnchor % 13;
                        int gap = 0;
                        int offset = screenX - handStartX;
                        if (dragPos * cardSpacing > offset) {
                            gap = offset / cardSpacing;
                        } else if (dragPos * cardSpacing <= offset
                                && offset <= dragPos * cardSpacing + 75) {
                            gap = (offset - dragPos * cardSpacing)
                                    / 25 + dragPos;
                        } else if (offset > dragPos * cardSpacing
                                + 75) {
                            gap = (offset - 30) / cardSpacing;
                        }
                        // Full rows clamp the column to 12, the last card of the row.
                        int index = (gap >= 12 ? 12 : gap) + row * 13;
                        cursorIndex = index;
                        gameState.setCursor(index);
                        dragAnchor = index - 1;
                    } else {
                        int gap = (screenX - handStartX) / cardSpacing;
                        int index = (gap >= 12 ? 12 : gap) + row * 13;
                        cursorIndex = index;
                        dragAnchor = index - 1;
                        gameState.setCursor(index);
                        dragging = true;
                    }
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Shows pickedTiles for three seconds. The timer reaches dispatchEvent, which sets
     * resultFlag back to 0.
     */
    public void startShowCards() {
        gameState.resultFlag = 2;
        showCardTimer = new DelayedTimer();
        showCardTimer.setOwner(this);
        showCardTimer.startTimer(3000, 1);
    }

    /**
     * Clearing resultFlag hides the picked cards; the timer is detached and nulled so a late event
     * no longer matches in dispatchEvent.
     */
    private void stopShowCards() {
        gameState.resultFlag = 0;
        if (showCardTimer != null) {
            showCardTimer.detach();
            showCardTimer = null;
        }
    }

    /**
     * Shows lastTrickTiles for three seconds through resultFlag 1. resultFlag is shared with
     * the picked-card display, so starting one replaces the other, and either stop clears it to 0.
     */
    public void startShowLastTrick() {
        gameState.resultFlag = 1;
        lastTrickTimer = new DelayedTimer();
        lastTrickTimer.setOwner(this);
        lastTrickTimer.startTimer(3000, 1);

    }

    /**
     * Clears resultFlag, which also ends the picked-card display if it had replaced this one.
     */
    private void stopShowLastTrick() {
        gameState.resultFlag = 0;
        if (this.lastTrickTimer != null) {
            this.lastTrickTimer.detach();
            this.lastTrickTimer = null;
        }
    }

    public void setOverlay(boolean visible) {
        // Any running overlay timer is detached first so only one is live. When shown, the overlay
        // lasts two seconds.
        stopOverlayTimer();
        if (visible) {
            overlayTimer = new DelayedTimer();
            overlayTimer.setOwner(this);
            overlayTimer.startTimer(2000, 1);
        }
        showingOverlay = visible;
    }

    /**
     * Detaches and forgets the overlay timer without touching showingOverlay.
     */
    private void stopOverlayTimer() {
        if (overlayTimer != null) {
            overlayTimer.detach();
            overlayTimer = null;
        }
    }

    /**
     * Draws one card at x, y with the top-left anchor (20 in MIDP Graphics). The sheet holds four
     * equal frames; frame 3 is the plain face that takes a rank digit and a suit symbol.
     */
    private void drawCard(Graphics g, int x, int y, int suit, int rank,
                          Image cardImg) {
        // Ranks above 13 are drawn whole from frame rank - 14, so ranks 14, 15 and 16 use frames
        // 0, 1 and 2, with no digit or suit added.
        if (rank > 13) {
            TextUtil.drawAligned(cardImg, x, y, (rank - 14)
                    * cardImg.getWidth() / 4, 0, cardImg.getWidth() / 4,
                    cardImg.getHeight(), 20,
                    g);
            return;
        }
        // Ranks 1-13: the plain face first, then the digit in column rank - 1 and the suit in
        // column suit - 1.
        TextUtil.drawAligned(cardImg, x, y, 3 * cardImg.getWidth()
                / 4, 0, cardImg.getWidth() / 4,
                cardImg.getHeight(), 20, g);
        int numberX = (rank - 1) * digitSize[0];
        int colorY = 0;
        // Even suits use digit row 0 and odd suits row 1: rank 1 of suit 3 takes digit column 0,
        // row 1, and suit column 2.
        if (suit % 2 == 0) {
            colorY = 0;
        } else {
            colorY = 1;
        }
        TextUtil.drawAligned(cardNumberImage, x + digitOffsetX, y
                + digitOffsetY, numberX, colorY
                * digitSize[1], digitSize[0], digitSize[1],
                20, g);
        TextUtil.drawAligned(cardSuitImage, x + suitOffsetX, y
                + suitOffsetY, (suit - 1) * suitSize[0], 0,
                suitSize[0], suitSize[1], 20,
                g);
    }


    /**
     * Each layout pass refreshes the timer and then lets gameState check its state.
     */
    public void layout() {
        super.layout();
        updateState();
    }

    /**
     * The timer is updated before checkState, so checkState sees the fresh countdownValue.
     */
    public void updateState() {
        updateTimer();
        this.gameState.checkState();
    }


    /**
     * timerSprite carries the digit children, so one paint draws the whole timer.
     */
    private void drawTimer(Graphics g) {
        if (this.timerSprite != null) {
            this.timerSprite.paint(g);
        }
    }

    /**
     * Places each seat at the anchor of its table position and marks the caller position.
     */
    public void paintSeat(Graphics g, ItemSlot2 seat) {
        // offsetSeat turns the seat index into a table position 0-3; the local position 1 is
        // skipped during play.
        byte seatType = this.gameState.offsetSeat(seat.seatIndex);
        if (seatType == 1 && isPlaying()) {
            return;
        }
        seat.setPosition(anchorPositions[seatType][0],
                anchorPositions[seatType][1]);
        // The count sprite frame is set before super.paintSeat runs.
        if (seatType == this.gameState.callerPos) {
            this.countSprite.setFrame(0);
        } else {
            this.countSprite.setFrame(1);
        }
        super.paintSeat(g, seat);
        // The indicator is drawn only when callerPos names a table position; 4 and above show
        // none.
        if (this.gameState.callerPos < 4
                && this.gameState.callerPos == seatType) {
            this.selectIndicator.setPosition(
                    anchorPositions[seatType][0],
                    anchorPositions[seatType][1]);
            this.selectIndicator.paint(g);
        }
    }

    /**
     * Puts the popup 3 px right of the seat, bottom-aligned with it, and flips it to the left side
     * when it would reach the screen edge. With width 240, seat x 200 and width 30, and a 60 px
     * popup: 233 + 63 >= 240, so x becomes 200 - 3 - 60 = 137.
     */
    public void paintSeatPopup(Graphics g, ItemSlot2 seat, Widget popup) {
        int x = 3;
        int popupX = seat.getX() + seat.getWidth() + x;
        if (popupX + popup.getWidth() + x >= this.width) {
            popupX = seat.getX() - x - popup.getWidth();
        }
        popup.setPosition(popupX, seat.getY() + seat.getHeight()
                - popup.getHeight());
        popup.paint(g);
    }

    /**
     * activeSuit -1 means nothing has been called yet, so neither the call nor the score is drawn.
     */
    public void drawTableInfo(Graphics g) {
        if (this.gameState.activeSuit != -1) {
            drawTopInfo(g);
            drawScore(g);
        }
    }

    /**
     * Draws the called card or cards at the top center on a tag picked by callerPos.
     */
    private void drawTopInfo(Graphics g) {
        if (this.gameState.calledCount > 0) {
            int messageX = this.width / 2 - 50;
            int messageY = 1;
            // infoTagImage holds five frames: frames 0-3 are chosen by callerPos here, and frame
            // 4 is drawn by drawScore.
            TextUtil.drawAligned(this.infoTagImage, messageX - 15, 0, this.gameState.callerPos * this.infoTagImage.getWidth() / 5, 0, this.infoTagImage.getWidth() / 5, this.infoTagImage.getHeight(), 20, g);
            // One call shows one card 12 px right of messageX; more than one shows the same card
            // twice, side by side 2 px apart.
            if (this.gameState.calledCount == 1) {
                messageX += 12;
                this.drawCard(g, messageX, messageY, gameState.activeSuit, gameState.activeValue, bidImage);
            } else {
                messageX += 2;
                this.drawCard(g, messageX, messageY, gameState.activeSuit, gameState.activeValue, bidImage);
                this.drawCard(g, messageX + this.bidImage.getWidth() / 4
                        + 2, messageY, gameState.activeSuit, gameState.activeValue, bidImage);
            }
        }

    }

    /**
     * Backdrop first, then the hand and trick cards during play, then the table info on top.
     */
    public void paintBackground(Graphics g) {
        paintBg(g);
        // The hand is drawn only when it exists and has cards; trick cards are drawn during any
        // play.
        if (super.isPlaying()) {
            if (this.gameState.handTiles != null
                    && this.gameState.handTiles.length > 0) {
                drawHand(g);
            }
            drawPlayerHands(g);
        }
        this.drawTableInfo(g);
    }

    /**
     * -1 means no trusteeship; 1 and 0 are the two trustee states drawn by drawTrusteeHints.
     */
    public void setTrusteeState(int state) {
        this.trusteeState = state;
    }

    /**
     * The trustee and cancel commands come here: in play the game logic toggles automatic play.
     */
    public void toggleTrustee() {
        this.gameState.onPassKey();
        this.refreshMenu();
    }

    /**
     * Every request must be a ByteReader; any other object makes the cast throw a
     * ClassCastException.
     */
    public boolean handleRequest(Object evt) {
        return this.controller.dispatch((ByteReader) evt);
    }


    /**
     * Each piece is checked for null, so this paints safely before every image exists.
     */
    public void paintBg(Graphics g) {
        if (backgroundPanel != null) {
            backgroundPanel.paint(g);
        }
        if (topBarLeft != null) {
            topBarLeft.paint(g);
        }
        if (topBarRight != null) {
            topBarRight.paint(g);
        }
        if (topFrame != null) {
            topFrame.paint(g);
        }
        // Trustee hints are drawn last, over the backdrop and top bars.
        drawTrusteeHints(g);
    }

    /**
     * Sets countdownValue and then shows, places and numbers the timer sprite, or hides it.
     */
    private void updateTimer() {
        if (super.isPlaying()) {
            if (this.turnTimer != null) {
                GameScreen.countdownValue = this.turnTimer.getRemaining();
            } else {
                GameScreen.countdownValue = -1;
            }
        } else {
            // Outside play, turnPos is forced to 1 here, which also changes how startTimer runs the
            // next turn timer.
            this.gameState.turnPos = 1;
            GameScreen.countdownValue = getCountdown();
            if (this.countdownTimer != null) {
                GameScreen.countdownValue = -1;
            }
        }
        // Any negative value hides the sprite and leaves its position and digits as they were.
        if (GameScreen.countdownValue >= 0) {
            this.timerSprite.visible = true;
            // Placement follows the turn: turnPos 0 left of position 0, 2 right of position 2, 3
            // below position 3, and 1 centered above the hand or position 1.
            if (this.gameState.stage == 2
                    && this.gameState.declarerPos == 1) {
                this.timerSprite.setPosition(
                        GameScreen.anchorPositions[1][0] + 32
                                - this.timerSprite.getHeight(), handStartY
                                - this.timerSprite.getHeight() - 2);
            } else if (!this.gameStarted) {
                this.timerSprite.setPosition(
                        this.width - this.timerSprite.getWidth() >> 1,
                        GameScreen.anchorPositions[1][1]
                                - this.timerSprite.getHeight() - 3);
            } else if (this.gameState.turnPos == 0) {
                this.timerSprite
                        .setPosition(
                                GameScreen.anchorPositions[0][0] - 34,
                                GameScreen.anchorPositions[0][1]);
            } else if (this.gameState.turnPos == 1) {
                if (this.gameState.stage == 0) {
                    this.timerSprite.setPosition(
                            this.width - this.timerSprite.getWidth() >> 1,
                            GameScreen.anchorPositions[1][1] + 32
                                    - this.timerSprite.getHeight());
                } else if (this.gameState.stage == 3) {
                    this.timerSprite.setPosition(
                            this.width - this.timerSprite.getWidth() >> 1, handStartY
                                    - this.timerSprite.getHeight() - 2);
                } else {
                    this.timerSprite.setPosition(
                            this.width - this.timerSprite.getWidth() >> 1, handStartY
                                    - this.timerSprite.getHeight() - 2);
                }
            } else if (this.gameState.turnPos == 2) {
                this.timerSprite
                        .setPosition(
                                GameScreen.anchorPositions[2][0] + 40,
                                GameScreen.anchorPositions[2][1]);
            } else if (this.gameState.turnPos == 3) {
                this.timerSprite
                        .setPosition(
                                GameScreen.anchorPositions[3][0]
                                        + (32 - this.timerSprite
                                        .getWidth()) / 2,
                                GameScreen.anchorPositions[3][1] + 40);
            }
            // Two digits cover 0-99: 37 sets frames 3 and 7.
            if (this.timerDigits != null && this.timerDigits[0] != null
                    && this.timerDigits[1] != null) {
                this.timerDigits[0].setFrame(GameScreen.countdownValue / 10);
                this.timerDigits[1].setFrame(GameScreen.countdownValue % 10);
            }
        } else {
            this.timerSprite.visible = false;
        }
    }

    /**
     * Right soft key: none while trusteeship is on; call in state 1 when not paused and an action
     * exists, else the switch between automatic and manual calling; kitty in state 2 on own turn when isFull(); play in state 3, turnPos 1, after the hand
     * changed.
     */
    public void refreshMenu() {
        super.refreshMenu();
        // Under trusteeship only the menu command is offered.
        if (this.trusteeState != -1) {
            setButtons(menuCmd, null);
            return;
        }
        // The labels chosen here are routed in dispatchEvent: autoCallLabel pauses,
        // manualCallLabel resumes, callLabel claims.
        if (this.gameState.stage == 1) {
            // Automatic calling (paused) offers manual calling back; with no call to make,
            // manual calling offers automatic calling.
            if (this.gameState.isPaused()) {
                this.setButtons(menuCmd, this.manualCallLabel);
            } else if (!this.gameState.hasAvailable()) {
                this.setButtons(menuCmd, this.autoCallLabel);
            } else {
                this.setButtons(menuCmd, this.callLabel);
            }
        } else if (this.gameState.stage == 2 && !this.gameState.isReady) {
            // The kitty can be submitted only by the declarer at position 1, and only once the
            // pick is complete.
            if (this.gameState.declarerPos == 1) {
                if (this.gameState.isPickComplete()) {
                    this.setButtons(menuCmd, this.kittyLabel);
                } else {
                    this.setButtons(menuCmd, null);
                }
            } else {
                this.setButtons(menuCmd, null);
            }
        } else if (this.gameState.stage == 3) {
            // Play is offered only on the local turn and only when the selection is playable.
            if (this.gameState.turnPos == 1) {
                if (this.gameState.selectionPlayable) {
                    this.setButtons(menuCmd, this.playLabel);
                } else {
                    this.setButtons(menuCmd, null);
                }
            } else {
                this.setButtons(menuCmd, null);
            }
        }
    }

    /**
     * Swapping tables is allowed only when not playing and trusteeship only in stage 3; the
     * trustee entry becomes cancel while trusteeState is 0 or 1.
     */
    public void showMenu() {
        MenuScreen menu = new MenuScreen(null, this);
        // The enabled flags are set before the menu is built from these same command objects.
        swapTableCmd.enabled = !super.isPlaying();
        if (this.gameState.stage == 3) {
            trusteeCmd.enabled = true;
        } else {
            trusteeCmd.enabled = false;
        }
        if (!super.isPlaying()) {
            menu.setItems(new Widget[]{this.gameOpsButton, this.settingsButton, this.backToZoneCmd,
                    this.exitGameCmd});
            menu.addSubMenu(this.gameOpsButton, new Widget[]{this.swapTableCmd,
                            this.chatCmd,
                            this.infoCmd,
                            (this.trusteeState == 1 || this.trusteeState == 0) ? this.cancelTrusteeCmd
                                    : this.trusteeCmd});

            menu.addSubMenu(this.settingsButton, new Widget[]{this.gameSettingsCmd, this.helpCmd});
        } else {
            menu.setItems(new Widget[]{this.gameOpsButton, this.settingsButton, this.backToZoneCmd, this.exitGameCmd});
            menu.addSubMenu(this.gameOpsButton, new Widget[]{this.swapTableCmd,
                            this.chatCmd,
                            this.infoCmd,
                            (this.trusteeState == 1 || this.trusteeState == 0) ? this.cancelTrusteeCmd
                                    : this.trusteeCmd});

            menu.addSubMenu(this.settingsButton, new Widget[]{this.gameSettingsCmd, this.helpCmd});
        }
        menu.show();
    }


    /**
     * Routes commands and timer events by identity and returns true once one is handled.
     */
    public boolean dispatchEvent(Object widget, Widget panel) {
        // Countdown expiry and the continue command close the result panel and reset the round
        // first, then still go to the base class.
        if (widget == this.countdownTimer || widget == this.continueCmd) {
            this.closeActionPanel();
            this.resetRound();
        }
        if (super.dispatchEvent(widget, panel)) {
            return true;
        }
        // Choosing automatic calling pauses gameState.
        if (widget == this.autoCallLabel) {
            this.gameState.pause();
            return true;
        }
        // The auto label is set right away, without waiting for refreshMenu.
        if (widget == this.manualCallLabel) {
            this.gameState.resume();
            this.setButtons(menuCmd, this.autoCallLabel);
            return true;
        }
        if (widget == this.callLabel) {
            this.gameState.sendClaim();
            return true;
        }
        // The turn timer acts only at zero; earlier ticks are consumed.
        if (widget == this.turnTimer) {
            if (this.turnTimer != null && this.turnTimer.getRemaining() <= 0) {
                this.gameState.onTimeout();
            }
            return true;
        }
        // After submitting the kitty or playing, the cursor returns to the first card.
        if (widget == this.kittyLabel) {
            this.gameState.submitPicked();
            GameScreen.cursorIndex = 0;
            return true;
        }
        // Clearing dragging makes the next touch on the hand start a new drag.
        if (widget == this.playLabel) {
            this.gameState.discardSelected();
            GameScreen.cursorIndex = 0;
            GameScreen.dragging = false;
            return true;
        }
        if (widget == this.overlayTimer) {
            this.stopOverlayTimer();
            this.showingOverlay = false;
            return true;
        }
        // The confirm timer ends the wait: it resets the round when a restart is pending, clears
        // both flags and resets for a new game.
        if (widget == this.confirmTimer) {
            if (GameScreen.restartPending) {
                this.resetRound();
            }
            this.waitingConfirm = false;
            GameScreen.restartPending = false;
            this.resetForNewGame();
            return true;
        }
        if (widget == this.showCardTimer) {
            this.stopShowCards();
            return true;
        }
        if (widget == this.lastTrickTimer) {
            this.stopShowLastTrick();
            return true;
        }
        return false;
    }

    /**
     * The card row's anchor 20 keeps startX as the left edge.
     */
    public void drawLastCards(Graphics g) {
        if (this.gameState.resultFlag != 2) {
            return;
        }
        Candidate[] lastCards = this.gameState.pickedTiles;
        if (lastCards != null && lastCards.length > 0) {
            // Rows start four card steps left of center. The subtraction binds before the shift,
            // so y is (height - 100) / 2 + 10, 10 px into the 100 px result band: height 320 gives
            // 120.
            int startX = (this.width >> 1) - cardSpacing * 4;
            int startY = (this.height - 100 >> 1) + 10;
            drawCardRow(g, lastCards, startX, startY, 13, 20, bidImage);
        }
    }

    /**
     * Draws each table position's cards around its seat.
     */
    public void drawPlayerHands(Graphics g) {
        Candidate[][] tiles;

        // The last trick shows during its display or the overlay, and the current trick otherwise.
        // The chosen array needs four entries; null groups are skipped.
        if (this.gameState.resultFlag == 1 || this.showingOverlay) {
            tiles = this.gameState.lastTrickTiles;
        } else {
            tiles = this.gameState.trickTiles;
        }
        // Positions 3 down to 0 are drawn in that order.
        for (int i = 3; i >= 0; i--) {
            Candidate[] group = tiles[i];
            if (group != null) {
                switch (i) {
                    // The local position's cards are centered above the hand; on narrow screens
                    // with at most 13 cards they sit one card height lower.
                    case 1:
                        int baseX = GameScreen.anchorPositions[1][0]
                                + (GameScreen.cardGap >> 1);
                        int baseY;
                        if (this.width < 240) {
                            if (this.gameState.handTiles.length > 13) {
                                baseY = this.height - barHeightCurrent - cardHeight
                                        - rowSpacing - cardHeight - 5;
                            } else {
                                baseY = this.height - barHeightCurrent - cardHeight
                                        - rowSpacing - 5;
                            }
                        } else {
                            baseY = this.height - barHeightCurrent - cardHeight
                                    - rowSpacing - cardHeight - 5;
                        }
                        drawCardRow(g, group, baseX, baseY, 13, 17, handImage);
                        break;

                    // Position 0's cards are right-aligned left of its seat in rows of 4.
                    case 0:
                        int rightX;
                        int rightY;
                        if (this.width < 240) {
                            rightX = GameScreen.anchorPositions[0][0] - 5;
                            rightY = GameScreen.anchorPositions[0][1] + 7;
                        } else {
                            rightX = GameScreen.anchorPositions[0][0] - 20
                                    + 10;
                            rightY = GameScreen.anchorPositions[0][1];
                        }
                        drawCardRow(g, group, rightX, rightY, 4, 24, handImage);
                        break;
                    // Position 3's cards are centered below the top seat, 10 px lower on wide
                    // screens.
                    case 3:
                        int topX = GameScreen.anchorPositions[3][0]
                                + (GameScreen.cardGap >> 1);
                        int topY;
                        if (this.width < 240) {
                            topY = GameScreen.anchorPositions[3][1]
                                    + GameScreen.cardGap;
                        } else {
                            topY = GameScreen.anchorPositions[3][1]
                                    + GameScreen.cardGap + 10;
                        }
                        drawCardRow(g, group, topX, topY, 13, 17,
                                handImage);
                        break;
                    // Position 2's cards start right of the left seat, in rows of 4.
                    case 2:
                        int leftX;
                        int leftY;
                        if (this.width < 240) {
                            leftX = GameScreen.anchorPositions[2][0]
                                    + GameScreen.cardGap;
                            leftY = GameScreen.anchorPositions[2][1] + 7;
                        } else {
                            leftX = GameScreen.anchorPositions[2][0]
                                    + GameScreen.cardGap + 5;
                            leftY = GameScreen.anchorPositions[2][1];
                        }
                        drawCardRow(g, group, leftX, leftY, 4, 20, handImage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the score tag (frame 4 of infoTagImage) right of center, then the score as three
     * digits.
     */
    public void drawScore(Graphics g) {
        int imgWidth = this.infoTagImage.getWidth() / 5;
        TextUtil.drawAligned(infoTagImage, this.width / 2 + 5, 0, 4 * imgWidth, 0, imgWidth, this.infoTagImage.getHeight(), 20, g);
        int score = this.gameState.score;
        int startX = this.width / 2 + imgWidth + 11;
        int startY = 5;
        // Scores outside 0-999 leave the tag without digits.
        if (score > 999 || score < 0) {
            return;
        }
        // Leading zeros are kept: 85 is drawn as 0, 8, 5, each digit one pixel apart.
        int value = score;
        int ones = value % 10;
        value /= 10;
        int tens = value % 10;
        int hundreds = value / 10;
        int charWidth = this.numberDigitImage.getWidth() / 10;
        int charHeight = this.numberDigitImage.getHeight();
        int spacing = charWidth + 1;
        TextUtil.drawAligned(numberDigitImage, startX, startY, hundreds
                * charWidth, 0, charWidth, charHeight, 20, g);
        TextUtil.drawAligned(numberDigitImage, startX + spacing, startY,
                tens * charWidth, 0, charWidth, charHeight, 20, g);
        TextUtil.drawAligned(numberDigitImage, startX + spacing * 2, startY,
                ones * charWidth, 0, charWidth, charHeight, 20, g);
    }

    /**
     * Builds the round-result panel: a full-screen backdrop, a 100 px content band centered
     * vertically, two tabs and a result frame chosen by hasScore, the local avatar, and the round
     * and total score labels.
     */
    public CommandBar createActionPanel() {
        if (this.timerSprite != null) {
            this.timerSprite.visible = false;
        }
        // Opens the result view: it hides the timer, holds resultFlag at 2 and sets declarerPos
        // to 4 at the end.
        this.gameState.resultFlag = 2;
        // Scores and the avatar come from the local seat.
        ItemSlot2 seat = this.seats[this.mySeat];

        ActionPanel panel = new ActionPanel();
        panel.setSize(this.width, this.height);
        panel.setPosition(0, 0);

        Image[] resources = loadImages(new int[]{49});
        FramePanel backdrop = new FramePanel(resources[0]);
        backdrop.setSize(this.width, this.height);
        backdrop.setPosition(0, 0);
        panel.addChild(backdrop);

        Image[] frameImages = ResourceLoader.loadImages(new int[]{14},
                "/local.pak");
        FramePanel content = new FramePanel(frameImages[0]);
        // The second setSize fixes the band at width - 28 by 100, 14 px in from each side.
        content.setSize(this.width - 2 * 14, this.height
                - 50 - this.barHeightCurrent);
        content.setSize(
                this.width - 2 * 14,
                100);
        content.setPosition(14,
                this.height - 100 >> 1);
        panel.addChild(content);

        Image[] image = loadImages(new int[]{52});
        AnimatedSprite tab = new AnimatedSprite();
        tab.setRegionGrid(image[0], 0, 0, image[0].getWidth(),
                image[0].getHeight(), 2, 1);
        if (this.width < 240) {
            tab.setPosition(0, content.getY() - tab.getHeight()
                    + 5);
        } else {
            tab.setPosition((this.width >> 1) - tab.getWidth()
                    - 3, content.getY() - tab.getHeight() + 5);
        }

        // The left tab takes frame 0 with a score and 1 without; the right tab takes 2 or 1.
        tab.setFrame(this.gameState.hasScore ? 0 : 1);
        panel.addChild(tab);

        image = loadImages(new int[]{51});
        tab = new AnimatedSprite();
        tab.setRegionGrid(
                image[0],
                0,
                0,
                image[0].getWidth(),
                image[0].getHeight(),
                3, 1);
        if (this.width < 240) {
            if (this.gameState.hasScore) {
                tab.setPosition(this.width - tab.getWidth() + 20,
                        content.getY() - tab.getHeight() + 5);
            } else {
                tab.setPosition(this.width - tab.getWidth() + 9,
                        content.getY() - tab.getHeight() + 5);
            }
        } else {
            tab.setPosition((this.width >> 1) + 3,
                    content.getY() - tab.getHeight()
                            + 5);

        }
        tab.setFrame(this.gameState.hasScore ? 2 : 1);
        panel.addChild(tab);
        Image[] images = loadImages(new int[]{50});
        AnimatedSprite resultFrame = new AnimatedSprite();
        resultFrame.setRegionGrid(
                images[0],
                0,
                0,
                images[0].getWidth(),
                images[0].getHeight(),
                2, 1);
        // The shift applies to the whole sum: content x 14, width 212 and a 40 px frame give (14 +
        // 106 - 40) >> 1 = 40.
        int x = content.getX() + (content.getWidth() >> 1)
                - resultFrame.getWidth() >> 1;
        int y = 10 + bidImage.getHeight() + 3;
        resultFrame.setPosition(x, y);
        resultFrame.setFrame(this.gameState.hasScore ? 0 : 1);
        content.addChild(resultFrame);
        AnimatedSprite avatar = new AnimatedSprite();
        // The avatar sits 2 px inside the result frame's top-left corner.
        Image icon = ItemSlot2.loadIcon(seat.iconId);
        avatar.setRegionGrid(icon, 0, 0,
                icon.getWidth(), icon.getHeight(), 1, 1);
        avatar.setPosition(resultFrame.getX() + 2, resultFrame.getY() + 2);
        content.addChild(avatar);

        int centerX = content.getX() + (content.getWidth() >> 1);
        // The round line shows a plus sign only for gains, so zero and losses print without it.
        int score = seat.score + this.gameState.totals[this.mySeat];
        RichTextItem roundLabel = new RichTextItem(new StringBuffer().append("\u672c\u5bb6\uff1a")
                .append(this.gameState.totals[this.mySeat] > 0 ? "+" : "")
                .append(this.gameState.totals[this.mySeat]).toString());
        roundLabel.setPosition(centerX, y);
        roundLabel.textColor = 15662685;
        roundLabel.outlineColor = 4670732;
        roundLabel.outlined = true;
        content.addChild(roundLabel);
        int scoreY = y + 20;
        RichTextItem scoreLabel = new RichTextItem(new StringBuffer().append("\u79ef\u5206\uff1a").append(score).toString());
        scoreLabel.setPosition(centerX, scoreY);
        scoreLabel.textColor = 15662685;
        scoreLabel.outlineColor = 4670732;
        scoreLabel.outlined = true;
        content.addChild(scoreLabel);
        // Position 4 is none of the table positions, so checks such as declarerPos == 1 stop
        // matching.
        this.gameState.declarerPos = 4;
        return panel;
    }

    /**
     * Auto start is turned off whenever a player leaves.
     */
    public void onSeatLeave(ItemSlot2 seat, byte reason, long accountId) {
        this.autoStartEnabled = false;
        // A leave during a game or during calling ends the round: state reset, a status line with
        // the nickname, the countdown dropped, the local seat set to 2, and the result panel
        // closed.
        if (this.gameStarted || this.gameState.stage == 1) {
            this.gameState.reset();
            this.waitingConfirm = false;
            this.gameStarted = false;
            this.refreshMenu();
            this.setStatus("[meta fontColor=\"16634112\" /] "
                    + seat.nickname + "[meta fontColor=\"" + 8110591
                    + "\" /]" + ("\u9003\u8dd1"));
            this.resetRound();
            this.countdownTimer = null;
            this.seats[this.mySeat].state = 2;
            this.closeActionPanel();
        }
        // The effect is built at the leaving seat before it is removed.
        this.buildWinEffect(seat);
        this.removeSeat((short) reason, accountId);
    }

    /**
     * Returns null when the pack or seat is missing.
     */
    public Widget buildWinEffect(ItemSlot2 seat) {
        if (animPack != null && seat != null) {
            // Images of the previous animation are reset before the new one is loaded.
            if (avatarAnim != null) {
                animPack.resetImage(avatarAnim);
            }
            avatarAnim = (Group) ((GroupList) animPack.getItem(4, 5)).getChild(0);
            animPack.loadImage(avatarAnim);
            // A 500 ms one-shot timer hosts the animation sprite and sits 15 px inside the seat's
            // corner.
            DelayedTimer effect = new DelayedTimer();
            effect.setOwner(new SaveListener(this));
            Animation sprite = avatarAnim.createView();
            effect.addChild(sprite);
            sprite.setPosition(0, -10);
            effect.setPosition(seat.getX() + 15, seat.getY() + 15);
            effect.startTimer(500, 1);
            effect.setTarget(this);
            effect.visible = true;
            return effect;
        }
        return null;
    }

    public void refreshState() {
        gameState.refresh();
    }

    /**
     * Builds a chat bubble for a table position; position is a table position 0-3, not a raw seat
     * index.
     */
    public Widget getSeatPanel(int seatIndex) {
        if (bubbleSprite == null) {
            Image[] images = loadImages(new int[]{25});
            bubbleSprite = new AnimatedSprite();
            bubbleSprite.setImage(images[0], 1);
        }
        Image image = bubbleSprite.getImage();
        // The bubble image holds 7 equal frames in one row.
        int frameWidth = image.getWidth() / 7;
        int frameHeight = image.getHeight();
        AnimatedSprite frames = new AnimatedSprite();
        int position = seatIndex;
        frames.setRegionGrid(image, 0, 0, frameWidth * 7, frameHeight, 7, 1);
        Widget bubble = new CardRowPainter(this, frames, position, frameWidth, frameHeight);
        bubble.setSize(bubbleSize[0], bubbleSize[1]);
        // Position 0's bubble ends cardGap right of its anchor, above the seat; 1 sits above the
        // hand; 2 starts at the anchor, above it; 3 sits one bubble height below the anchor. Other
        // values keep the default position.
        switch (position) {
            case 0:
                bubble.setPosition(anchorPositions[seatIndex][0] - bubbleSize[0] + cardGap,
                        anchorPositions[seatIndex][1] - bubbleSize[1]);
                break;
            case 1:
                bubble.setPosition(anchorPositions[seatIndex][0] - (bubbleSize[0] - cardGap) / 2,
                        handStartY - bubbleSize[1]);
                break;
            case 2:
                bubble.setPosition(anchorPositions[seatIndex][0],
                        anchorPositions[seatIndex][1] - bubbleSize[1]);
                break;
            case 3:
                bubble.setPosition(anchorPositions[seatIndex][0] - (bubbleSize[0] - cardGap) / 2,
                        anchorPositions[seatIndex][1] + bubbleSize[1]);
                break;
            default:
                break;
        }
        return bubble;
    }

    /**
     * Null or empty text shows nothing.
     */
    protected void showChat(ItemSlot2 seat, String text) {
        if (seat != null && text != null && text.length() != 0) {
            Widget holder = new Widget();
            // The bubble is placed by table position, while the stored label is kept by seat
            // index.
            Widget bubble = getSeatPanel(gameState.offsetSeat(seat.seatIndex));
            // A previous label for the same seat is removed before the new one replaces it.
            if (seatLabels[seat.seatIndex] != null) {
                removeChild(seatLabels[seat.seatIndex]);
            }
            holder.setSize(bubble.getWidth(), bubble.getHeight());
            holder.addChild(bubble);
            seatLabels[seat.seatIndex] = holder;
            TextEditor textBox = new ItemRemover(this, holder, seat);
            textBox.setTextColor(8110591);
            textBox.setRepeat(true, 3000);
            textBox.autoScroll = true;
            textBox.enabled = false;
            // Line height is the taller of the expression cell and the font, so one line fits
            // both.
            int max = Math.max(ExpressionPanel.cellHeight, BaseApp.font.getHeight());
            textBox.getTextView().setFixedLineHeight(max);
            textBox.setSize(bubble.getWidth() - 2 * (bubble.getWidth() / 30), textBox.marginY * 2 + max);
            textBox.getTextView().setMode(1);
            textBox.setPosition(bubble.getX(), (bubble.getHeight() - textBox.getHeight()) / 2 + bubble.getY());
            textBox.setTextLayout(text, true);
            holder.addChild(textBox);
            bindSeatPanel(seat, seatLabels[seat.seatIndex]);
            addChild(holder);
            return;
        }
    }

    /**
     * Shows a label for two seconds through a one-shot timer added as a child, and returns the
     * label.
     */
    public Widget showToast(String text, int y) {
        FramePanel label = createLabel(text, y);
        DelayedTimer timer = new DelayedTimer();
        timer.setOwner(new CommandListener2(this, label, timer));
        addChild(timer);
        timer.startTimer(2000, 1);
        return label;
    }

    /**
     * y -1 puts the label at the bottom, above the bar.
     */
    public Widget createLabel(String text) {
        return showToast(text, -1);
    }

    /**
     * Builds a centered text panel. Text wider than width - 20 wraps there: at width 240 a 300 px
     * line wraps at 220.
     */
    private FramePanel createLabel(String text, int y) {
        RichTextItem label = new RichTextItem();
        int charsWidth = BaseApp.font.charsWidth(text.toCharArray(), 0, text.toCharArray().length);
        // Text wraps at width - 20 at most. The panel is at least screen width and 36 px high, and
        // y of 0 or less puts it at the bottom above barHeightCurrent.
        label.setTextAligned(text, Math.min(this.width - 20, charsWidth), true);
        label.textColor = 8110591;
        FramePanel panel = new FramePanel();
        panel.setSize(Math.max(label.getWidth() + 10, this.width), Math.max(label.getHeight() + 24, 36));
        label.setPosition((panel.getWidth() - label.getWidth()) / 2, (panel.getHeight() - label.getHeight()) / 2);
        panel.addChild(label);
        panel.setPosition((this.width - panel.getWidth()) / 2, y > 0 ? y : this.height - panel.getHeight() - barHeightCurrent);
        panel.visible = true;
        return panel;
    }

    /**
     * Builds the player info panel as wide as roomLabel and at least 120 px tall; the title line
     * is centered and lifted 2 px.
     */
    public Widget buildTipLabel(ItemSlot2 seat) {
        RichTextItem info = new RichTextItem();
        info.setTextAligned(new StringBuffer()
                .append("[meta fontColor=\"11460592\" /]\u63d0\u793a\u4fe1\u606f[meta fontColor=\"8110591\" /]\n\u73a9\u5bb6 [meta fontColor=\"16634112\" /] ")
                .append(seat.nickname).append(" ").append("[meta fontColor=\"").append(8110591)
                .append("\" /]\u8fdb\u5165\u6e38\u620f").append("\n\u79ef\u5206\uff1a").append(seat.score)
                .append("\n\u80dc\u7387\uff1a").append(seat.winRate).append("%").toString(), roomLabel.getWidth() - 24, true);
        info.setPosition(12, 14);
        // The first child of the rich text is its title line.
        RichTextItem title = (RichTextItem) info.getChild(0);
        title.setAlignment(1);
        title.setPosition(title.getX(), title.getY() - 2);
        FramePanel panel = new FramePanel();
        panel.addChild(info);
        // The strip boundary sits at the title's bottom edge.
        panel.setSize(roomLabel.getWidth(), Math.max(120, info.getHeight() + 24));
        panel.setStrips(info.getY() + title.getY() + title.getHeight() - 1, panel.getHeight());
        return panel;
    }

    /**
     * Leaving the table stops its deal too.
     */
    public void onLeave() {
        super.onLeave();
        if (!MainApp.isGameScreen()) {
            gameState.cancelTimer();
        }
    }

    /**
     * resetRound follows the base reset, so the round state and overlay are cleared too.
     */
    public void resetForNewGame() {
        super.resetGame();
        resetRound();
    }

    public void startNewMatch() {
        super.startGame();
        refreshMenu();
        resetRound();
        // Both levels restart at 2.
        gameState.theirLevel = 2;
        gameState.ourLevel = 2;
        closeActionPanel();
    }

    /**
     * A three-second one-shot timer; its event is handled in dispatchEvent.
     */
    public void startConfirm() {
        confirmTimer = new DelayedTimer();
        confirmTimer.setOwner(this);
        confirmTimer.startTimer(3000, 1);
        waitingConfirm = true;
    }

    /**
     * Also stops the turn timer, through hideOverlay.
     */
    public void resetRound() {
        gameState.resetState();
        hideOverlay();
    }

    /**
     * Clears the overlay flag and stops the turn timer, without detaching overlayTimer.
     */
    public void hideOverlay() {
        showingOverlay = false;
        stopTurnTimer();
    }

    /**
     * Returns the shared array itself, so changes to it affect every later bubble.
     */
    static int[] getBubbleSize() {
        return bubbleSize;
    }
}
