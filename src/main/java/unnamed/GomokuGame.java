package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The gomoku table (game type 8), built like ChessGame: a 15x15 BoardView2 with its cursor and
 * zoom, stones placed in turn, the chat bubble over a seat panel, the menu with undo, draw and
 * resign, the clock of the side to move and the result panel.
 *
 * Messages use the chess framing (ChessPacketHandler): out, a packet 123/10 holding an inner
 * header (u16 BE length, u8 cmd, three zero bytes, u32 BE length) and a body; in, event 127 with
 * u16, u8 cmd, u8 seat, u16, u32 LE, then the body. Bodies are little-endian.
 * Out: 17 stone (u8 x, u8 y); 23 undo request; 24 undo answer (i32 1/0); 19 draw offer; 20 draw
 * answer (i32 1/0); 18 resign.
 * In: 63 start (i32 first seat); 49 stone (u8 x, u8 y; the header seat is the mover); 114 clocks
 * (i32 game seconds, i32 move seconds, i32 used seconds of seat 0 and of seat 1); 54 the opponent
 * asks to undo; 81 answer to my undo request (i32, 1 = yes); 53 the opponent offers a draw; 52 my
 * offer refused; 65 game over (i32 end type, i32 seat: 2 draw, 4 seat wins, 5 void, 6 the other
 * seat left, 7 the other seat ran out of time); 68 rejoin (u8 first seat, u8 count, count stones
 * as u8 x, u8 y in the order played).
 */
public class GomokuGame extends GameTable {
    /**
     * Width and height of a seat panel.
     */
    private static int[] panelSize = { 137, 51 };
    /** The normal-size sheet: stone of the first mover, stone of the second, last-move mark, cursor. */
    public Image boardTiles;
    /** The same four frames for the zoomed board. */
    public Image zoomTiles;
    /** The tile drawn on each cell of the winning row. */
    public AnimatedSprite winTile;
    /** The 3x3 frame behind the board. */
    public Image panelStyle;
    private BoardView2 view;
    private FramePanel backdrop;
    private Image playerImage;
    private int cellWidth;
    private int cellHeight;
    private int infoY;
    private Widget agreeButton = new RichTextItem("\u540c\u610f");
    private Widget refuseButton = new RichTextItem("\u62d2\u7edd");
    private Widget yesButton = new RichTextItem("\u662f");
    private Widget noButton = new RichTextItem("\u5426");
    private RichTextItem drawButton = new RichTextItem("\u548c\u68cb");
    private RichTextItem resignButton = new RichTextItem("\u8ba4\u8f93");
    private RichTextItem undoButton = new RichTextItem("\u6094\u68cb");
    /** Dispatch keys of the boxes' answers. */
    private Object drawToken = new Object();
    private Object resignToken = new Object();
    private Object undoYesToken = new Object();
    private Object undoNoToken = new Object();
    private Object drawYesToken = new Object();
    private Object drawNoToken = new Object();
    /** The opponent's request box, refused by itself after 30 seconds. */
    private MessageBox requestBox;
    private long requestTime;
    private byte firstSeat;
    /** 0 for the first mover, who plays the stones of grid bit 2. */
    private byte myColor;
    private byte turn;
    private int moveCount;
    /** Set when five in a row is found; no stone is placed until the next start. */
    private boolean finished;
    private boolean drawOffered;
    private boolean waitingReply;
    private int gameSeconds;
    private int moveSeconds;
    private int[] usedSeconds = new int[2];
    private long clockStart;
    /** The result of the last game: end type and seat of message 65. */
    private int endType;
    private int endSeat;

    public GomokuGame() {
        super(2);
        acceptsFireKey = false;
        wrapsSelection = true;
        setSeparatorColors(null);
        Image[] images = ResourceLoader.loadImages(new int[] { 0, 1, 2, 3 }, "/wzq.pak");
        boardTiles = images[0];
        zoomTiles = images[1];
        winTile = new AnimatedSprite(images[2]);
        panelStyle = images[3];
        int infoHeight = BaseApp.font.getHeight() + 4;
        int size = Math.min(width, height - getBarHeight() - infoHeight);
        view = new BoardView2((width - size) / 2, 0, size, this);
        infoY = size + 2;
        addChild(view);
        refreshMenu();
    }

    public void onShow() {
        backdrop = AboutMenu.buildBackground(width, height, 0, false);
    }

    public void layout() {
        super.layout();
        // The board shows during a game and under its result; before a game the seats do.
        view.visible = isPlaying() || hasActionPanel();
        view.enabled = view.visible;
        if (requestBox != null && System.currentTimeMillis() - requestTime > 30000) {
            requestBox.dispatchEvent(refuseButton, null);
            requestBox = null;
        }
    }

    public boolean isLocalTurn() {
        return isPlaying() && !finished && turn == myColor;
    }

    public boolean isActive() {
        return isPlaying();
    }

    public boolean isHighlighted() {
        return isLocalTurn();
    }

    public boolean isPrimary() {
        return myColor == 0;
    }

    public static int[] seatPanelSize() {
        return panelSize;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (super.handleKey(keyCode, gameAction)) {
            return true;
        }
        // Game actions LEFT 2, RIGHT 5, UP 1, DOWN 6, FIRE 8, or the keys 4, 6, 2, 8, 5. The cursor
        // wraps within 0..14.
        byte[] cursor = view.cursor;
        if (gameAction == 2 || keyCode == 52) {
            cursor[0] = (byte) ((cursor[0] + 14) % 15);
        } else if (gameAction == 5 || keyCode == 54) {
            cursor[0] = (byte) ((cursor[0] + 1) % 15);
        } else if (gameAction == 1 || keyCode == 50) {
            cursor[1] = (byte) ((cursor[1] + 14) % 15);
        } else if (gameAction == 6 || keyCode == 56) {
            cursor[1] = (byte) ((cursor[1] + 1) % 15);
        } else if (gameAction == 8 || keyCode == 53) {
            if (isLocalTurn() && view.grid[cursor[0]][cursor[1]] == 0) {
                // The stone is sent, then placed at once; the server's echo is ignored.
                DataWriter packet = newPacket(17, 2);
                packet.writeByte(cursor[0]);
                packet.writeByte(cursor[1]);
                send(packet);
                placeStone(cursor[0], cursor[1]);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Puts a stone of the side to move on (x, y), moves that side's last-move mark to it, passes
     * the turn, and looks for five in a row through it.
     */
    private void placeStone(int x, int y) {
        int mark = turn == 0 ? 4 : 8;
        for (int a = 0; a < 15; a++) {
            for (int b = 0; b < 15; b++) {
                view.grid[a][b] &= ~mark;
            }
        }
        view.grid[x][y] = (short) ((turn == 0 ? 2 : 1) | mark);
        view.moves[x][y] = (short) ++moveCount;
        turn ^= 1;
        short[][] five = findFive(view.grid, x, y);
        if (five != null) {
            view.trail = five;
            finished = true;
        }
    }

    /** Takes back the last stone and gives its side's mark back to that side's stone before. */
    private void undoStone() {
        if (moveCount == 0) {
            return;
        }
        int last = 0;
        for (int a = 0; a < 15; a++) {
            for (int b = 0; b < 15; b++) {
                if (view.moves[a][b] == moveCount) {
                    view.grid[a][b] = 0;
                    view.moves[a][b] = 0;
                }
            }
        }
        moveCount--;
        turn ^= 1;
        int stone = turn == 0 ? 2 : 1;
        int lastX = -1;
        int lastY = -1;
        for (int a = 0; a < 15; a++) {
            for (int b = 0; b < 15; b++) {
                if ((view.grid[a][b] & stone) != 0 && view.moves[a][b] > last) {
                    last = view.moves[a][b];
                    lastX = a;
                    lastY = b;
                }
            }
        }
        if (lastX >= 0) {
            view.grid[lastX][lastY] |= turn == 0 ? 4 : 8;
        }
    }

    /**
     * The row of five or more stones of one colour through (x, y), as {x, y} cells, or null. The
     * four directions are across, down and the two diagonals.
     */
    static short[][] findFive(short[][] grid, int x, int y) {
        int stone = grid[x][y] & 3;
        if (stone == 0) {
            return null;
        }
        int[][] steps = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
        for (int d = 0; d < 4; d++) {
            int dx = steps[d][0];
            int dy = steps[d][1];
            int sx = x;
            int sy = y;
            while (sameStone(grid, sx - dx, sy - dy, stone)) {
                sx -= dx;
                sy -= dy;
            }
            int n = 0;
            while (sameStone(grid, sx + n * dx, sy + n * dy, stone)) {
                n++;
            }
            if (n >= 5) {
                short[][] row = new short[n][2];
                for (int k = 0; k < n; k++) {
                    row[k][0] = (short) (sx + k * dx);
                    row[k][1] = (short) (sy + k * dy);
                }
                return row;
            }
        }
        return null;
    }

    private static boolean sameStone(short[][] grid, int x, int y, int stone) {
        return x >= 0 && x < 15 && y >= 0 && y < 15 && (grid[x][y] & 3) == stone;
    }

    private void clearBoard() {
        for (int a = 0; a < 15; a++) {
            for (int b = 0; b < 15; b++) {
                view.grid[a][b] = 0;
                view.moves[a][b] = 0;
            }
        }
        view.trail = null;
        view.cursor[0] = 7;
        view.cursor[1] = 7;
        view.showingBoard = true;
        turn = 0;
        moveCount = 0;
        finished = false;
        drawOffered = false;
        waitingReply = false;
        requestBox = null;
        gameSeconds = 0;
    }

    private void setFirstSeat(byte seat) {
        firstSeat = seat;
        myColor = (byte) (seat == mySeat ? 0 : 1);
    }

    public boolean handleRequest(Object request) {
        ByteReader in = (ByteReader) request;
        try {
            in.readShort();
            int command = in.readByte();
            byte seat = in.readByte();
            in.readShort();
            in.readIntLE();
            switch (command) {
                case 63:
                    clearBoard();
                    setFirstSeat((byte) in.readIntLE());
                    startGame();
                    refreshMenu();
                    return true;
                case 49:
                    int x = in.readByte();
                    int y = in.readByte();
                    if (seat != mySeat) {
                        placeStone(x, y);
                        drawOffered = false;
                        waitingReply = false;
                    }
                    return true;
                case 114:
                    gameSeconds = in.readIntLE();
                    moveSeconds = in.readIntLE();
                    usedSeconds[0] = in.readIntLE();
                    usedSeconds[1] = in.readIntLE();
                    clockStart = System.currentTimeMillis();
                    return true;
                case 54:
                    if (turn == myColor) {
                        showRequest("\u5bf9\u65b9\u8bf7\u6c42\u6094\u68cb!", undoYesToken, undoNoToken);
                    }
                    return true;
                case 81:
                    boolean yes = in.readIntLE() == 1;
                    closeDialogs();
                    if (turn != myColor && waitingReply) {
                        if (yes) {
                            undoStone();
                        } else {
                            MessageBox.showMessage("\u5bf9\u65b9\u62d2\u7edd\u6094\u68cb!");
                        }
                        waitingReply = false;
                    }
                    refreshMenu();
                    return true;
                case 53:
                    if (turn != myColor) {
                        showRequest("\u5bf9\u65b9\u8bf7\u6c42\u548c\u68cb!", drawYesToken, drawNoToken);
                    }
                    return true;
                case 52:
                    closeDialogs();
                    MessageBox.showMessage("\u5bf9\u65b9\u62d2\u7edd\u548c\u68cb!");
                    drawOffered = true;
                    waitingReply = false;
                    refreshMenu();
                    return true;
                case 65:
                    if (!isPlaying()) {
                        return true;
                    }
                    endType = in.readIntLE();
                    endSeat = in.readIntLE();
                    requestBox = null;
                    resetGame();
                    return true;
                case 68:
                    clearBoard();
                    setFirstSeat(in.readByte());
                    int count = in.readUnsignedByte();
                    for (int k = 0; k < count; k++) {
                        int sx = in.readByte();
                        placeStone(sx, in.readByte());
                    }
                    gameStarted = true;
                    refreshMenu();
                    return true;
                default:
                    return false;
            }
        } catch (java.io.IOException e) {
            return true;
        }
    }

    private DataWriter newPacket(int command, int bodyLength) {
        return ChessPacketHandler.writeHeader(SocketClient.buildPacket((short) 123, (short) 10), (byte) command,
                8 + bodyLength);
    }

    private void send(DataWriter packet) {
        MainApp.getGameApp().sendData(packet.toByteArray2());
    }

    private void sendAnswer(int command, boolean yes) {
        DataWriter packet = newPacket(command, 4);
        packet.writeIntLE(yes ? 1 : 0);
        send(packet);
    }

    /** A box with agree and refuse; each sends its token to this table. */
    private void showRequest(String text, Object yesToken, Object noToken) {
        MessageBox mb = new MessageBox(null, this, yesToken);
        mb.setCancelData(noToken);
        mb.setButtons(agreeButton, refuseButton);
        mb.createLabel(text);
        mb.confirmParent();
        requestBox = mb;
        requestTime = System.currentTimeMillis();
    }

    private void showConfirm(String text, Object token) {
        MessageBox mb = new MessageBox(null, this, token);
        mb.setButtons(yesButton, noButton);
        mb.createLabel(text);
        mb.confirmParent();
    }

    private void showWaiting(String text) {
        waitingReply = true;
        MessageBox mb = new MessageBox(null, this, null);
        mb.setButtons(null, null);
        mb.createLabel(text);
        mb.confirmParent();
    }

    public boolean dispatchEvent(Object source, Widget container) {
        if (source == drawButton) {
            showConfirm("\u662f\u5426\u786e\u5b9a\u6c42\u548c?", drawToken);
        } else if (source == drawToken) {
            send(newPacket(19, 0));
            showWaiting("\u7b49\u5f85\u5bf9\u65b9\u548c\u68cb\u786e\u8ba4!");
        } else if (source == resignButton) {
            showConfirm("\u662f\u5426\u786e\u5b9a\u8ba4\u8f93?", resignToken);
        } else if (source == resignToken) {
            send(newPacket(18, 0));
        } else if (source == undoButton) {
            send(newPacket(23, 0));
            showWaiting("\u7b49\u5f85\u5bf9\u65b9\u6094\u68cb\u786e\u8ba4!");
        } else if (source == undoYesToken || source == undoNoToken) {
            requestBox = null;
            sendAnswer(24, source == undoYesToken);
            if (source == undoYesToken) {
                undoStone();
            }
        } else if (source == drawYesToken || source == drawNoToken) {
            requestBox = null;
            sendAnswer(20, source == drawYesToken);
        } else {
            return super.dispatchEvent(source, container);
        }
        refreshMenu();
        return true;
    }

    public void showMenu() {
        MenuScreen userMenu = new MenuScreen(null, this);
        userMenu.setItems(new Widget[] { gameOpMenu, matchMenu, systemMenu, backToZoneCmd, exitCmd });
        userMenu.addSubMenu(gameOpMenu, new Widget[] { changeTableCmd, chatCmd, infoCmd });
        userMenu.addSubMenu(matchMenu, new Widget[] { undoButton, drawButton, resignButton });
        userMenu.addSubMenu(systemMenu, new Widget[] { gameSettingsCmd, helpCmd });
        userMenu.setSelected(changeTableCmd, !isPlaying());
        // As in chess: undo on the opponent's turn after a stone of mine, draw and resign on my
        // own turn, and no second draw offer after a refusal.
        boolean myTurn = isLocalTurn();
        userMenu.setSelected(undoButton, isPlaying() && !finished && !myTurn && moveCount > 0);
        userMenu.setSelected(drawButton, myTurn && !drawOffered);
        userMenu.setSelected(resignButton, myTurn);
        userMenu.setSelected(matchMenu, undoButton.enabled || drawButton.enabled || resignButton.enabled);
        userMenu.confirmParent();
    }

    public void refreshMenu() {
        super.refreshMenu();
        if (isPlaying()) {
            setButtons(menuCmd, null);
        }
    }

    public void placeSeat(ItemSlot2 seat) {
        super.placeSeat(seat);
        seat.setPosition((width - seat.getWidth()) / 2, seat.seatIndex == mySeat ? height * 2 / 3 : height / 6);
    }

    public void paintSeat(Graphics g, ItemSlot2 seat) {
        if (!view.visible) {
            super.paintSeat(g, seat);
        }
    }

    public void paintBackground(Graphics g) {
        if (backdrop != null) {
            backdrop.paint(g);
        }
    }

    /**
     * Below the board: the stone of the side to move, whose turn it is, and that side's game time
     * and move time left.
     */
    public void paintBody(Graphics g) {
        super.paintBody(g);
        if (!isPlaying() || finished) {
            return;
        }
        int frame = boardTiles.getWidth() / 4;
        int lineHeight = BaseApp.font.getHeight();
        TextUtil.drawAligned(boardTiles, 4 + frame / 2, infoY + lineHeight / 2, turn == 0 ? 0 : frame, 0,
                frame, boardTiles.getHeight(), Graphics.HCENTER | Graphics.VCENTER, g);
        g.setFont(BaseApp.font);
        g.setColor(0xffffff);
        g.drawString(turn == myColor ? "\u8f6e\u5230\u60a8\u4e86" : "\u7b49\u5f85\u5bf9\u65b9", 8 + frame, infoY,
                Graphics.TOP | Graphics.LEFT);
        if (gameSeconds > 0) {
            int elapsed = (int) ((System.currentTimeMillis() - clockStart) / 1000);
            int seat = turn == myColor ? mySeat : 1 - mySeat;
            int left = Math.max(0, gameSeconds - usedSeconds[seat] - elapsed);
            int step = Math.max(0, moveSeconds - elapsed);
            g.drawString("\u5c40\u65f6 " + TextUtil.formatTwoDigits(left / 60) + ":" + TextUtil.formatTwoDigits(left % 60)
                    + " \u6b65\u65f6 " + TextUtil.formatTwoDigits(step / 60) + ":" + TextUtil.formatTwoDigits(step % 60),
                    width - 4, infoY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected void showChat(ItemSlot2 seat, String chatMessage) {
        if (seat == null || chatMessage == null || chatMessage.length() == 0) {
            return;
        }
        Widget slot = getSeatPanel(seat.seatIndex == mySeat ? 0 : 1);
        // Each seat shows at most one bubble; an earlier one is removed first.
        if (seatLabels[seat.seatIndex] != null) {
            removeChild(seatLabels[seat.seatIndex]);
        }
        seatLabels[seat.seatIndex] = slot;
        TextEditor editor = new ReleaseTask(this, slot, seat);
        editor.setMargins(0, 0);
        editor.setTextColor(8110591);
        editor.setRepeat(true, 3000);
        int h = Math.max(ExpressionPanel.cellHeight, BaseApp.font.getHeight());
        editor.getTextView().setFixedLineHeight(h);
        editor.setSize(panelSize[0] - cellWidth, editor.marginY * 2 + h);
        editor.setTextLayout(chatMessage, true);
        editor.getTextView().setMode(Graphics.HCENTER);
        editor.setPosition(cellWidth / 2, (cellHeight - editor.getHeight()) / 2);
        slot.addChild(editor);
        bindSeatPanel(seat, slot);
        slot.enabled = false;
        addChild(slot);
    }

    /**
     * A seat panel from the 7 frames of /jceLord.pak 25: the local one just above the local seat,
     * the other just below the other seat.
     */
    public Widget getSeatPanel(int seatIndex) {
        if (playerImage == null) {
            playerImage = ResourceLoader.loadImages(new int[] { 25 }, "/jceLord.pak")[0];
        }
        cellWidth = playerImage.getWidth() / 7;
        cellHeight = playerImage.getHeight();
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.setRegionGrid(playerImage, 0, 0, cellWidth * 7, cellHeight, 7, 1);
        WidePagerItem panel = new WidePagerItem(this, sprite, seatIndex, cellWidth, cellHeight);
        panel.setSize(panelSize[0], panelSize[1]);
        ItemSlot2 seat = seats[seatIndex == 0 ? mySeat : 1 - mySeat];
        int offsetX = (panelSize[0] - 4 * cellWidth) / 2;
        panel.setPosition(seat.getX() - offsetX, seat.getY() + (seatIndex == 0 ? -panelSize[1] : panelSize[1]));
        return panel;
    }

    /**
     * The result over the board, as in chess: the frame, the win, lose or draw icons and the text.
     */
    public CommandBar createActionPanel() {
        ActionPanel container = new ActionPanel();
        container.setSize(width, height);
        container.setPosition(0, 0);
        FramePanel frame = new FramePanel(ResourceLoader.loadImages(new int[] { 49 }, "/jceLord.pak")[0]);
        frame.setSize(width, height);
        frame.setPosition(0, 0);
        FramePanel resultPanel = new FramePanel(ResourceLoader.loadImages(new int[] { 14 }, "/local.pak")[0]);
        resultPanel.setSize(width - 28, height >> 2);
        resultPanel.setPosition(14, height >> 1);
        Image[] icons = ResourceLoader.loadImages(new int[] { 29, 27, 28 }, "/local.pak");
        AnimatedSprite myIcon = new AnimatedSprite();
        AnimatedSprite oppIcon = new AnimatedSprite();
        myIcon.setImage(icons[0], 3);
        oppIcon.setImage(icons[1], 3);
        // Icon frames: 0 draw, 1 lose, 2 win; 4 stands for the neutral icon.
        int state = 4;
        String text = "\u65e0\u6548\u68cb\u5c40!";
        if (endType == 2) {
            state = 0;
            text = "\u548c\u68cb!";
        } else if (endType == 4) {
            state = endSeat == mySeat ? 2 : 1;
            text = endSeat == mySeat ? "\u8d62\u4e86!" : "\u8f93\u4e86......";
        } else if (endType == 6 && endSeat == mySeat) {
            state = 2;
            text = "\u5bf9\u5bb6\u9003\u8dd1!";
        } else if (endType == 7) {
            state = endSeat == mySeat ? 2 : 1;
            text = endSeat == mySeat ? "\u5bf9\u5bb6\u8d85\u65f6!" : "\u672c\u5bb6\u8d85\u65f6!";
        }
        if (state < 4) {
            myIcon.setFrame(state);
            oppIcon.setFrame(state);
        } else {
            myIcon.setImage(icons[2], 1);
            oppIcon.setFrame(0);
        }
        myIcon.setPosition(14, (height >> 1) - myIcon.getHeight());
        oppIcon.setPosition(myIcon.getWidth() + 10, (height >> 1) - oppIcon.getHeight());
        frame.addChild(myIcon);
        frame.addChild(oppIcon);
        RichTextItem message = new RichTextItem();
        message.setText(text);
        message.textColor = 8110591;
        message.setSize(resultPanel.getWidth(), resultPanel.getHeight());
        message.setMode(Graphics.HCENTER);
        resultPanel.addChild(message);
        container.addChild(frame);
        container.addChild(resultPanel);
        return container;
    }
}
