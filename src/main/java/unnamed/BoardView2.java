/*
 * A 15x15 board widget drawn inside a framed panel that shows either a full-size board or a larger
 * zoomed board and turns pointer releases into a grid cursor. A press records the pointer and a
 * drag pans the zoomed board by the step since the last point. The first tap on the full board
 * during the local turn switches to the zoomed board, lined up under the finger. A tap on the
 * zoomed board sends a key event to the game and returns to the full board. The static margin is
 * shared by all instances and is rewritten by each layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardView2
extends Widget {
    public short[][] grid = new short[15][15];
    public short level;
    public short[][] moves = new short[15][15];
    public short[][] trail;
    public boolean hidden = false;
    /**
     * Starts at the centre cell of the 15x15 board; handleRelease always leaves both entries in
     * 0..14.
     */
    public byte[] cursor = new byte[]{7, 7};
    FramePanel panelSkin;
    private Image tileImage;
    private Image boardImage;
    private Image zoomImage;
    private static int margin;
    /**
     * Clip inset used by paintBody, equal to the 5 px offset of the drawn panel, so the board
     * never paints over the frame.
     */
    private static int inset = 5;
    private GomokuGame gameScreen;
    public boolean showingBoard = true;
    private int cellSize;
    private int boardSize;
    private int zoomCellSize;
    private int zoomBoardSize;
    private BoardView boardView;
    private BoardView zoomView;
    /**
     * Blink state for drawBlink. With interval 2 the phase flips on counter values 0, 2, 4 and so
     * on, so the trail shows on two calls and hides on the next two.
     */
    private boolean blinkOn = false;
    private int blinkCounter = 0;
    private int blinkInterval = 2;
    /**
     * Previous pointer position: set by handlePress and advanced on each drag step so dragDx and
     * dragDy are per-step deltas.
     */
    private int lastX;
    private int lastY;
    private int dragDx;
    private int dragDy;
    /**
     * Set by a drag step and cleared on release, so a release that ends a pan is not taken as a
     * tap.
     */
    private boolean dragged = false;

    /**
     * margin must be set before layoutBoards, because the cell size is derived from it; the images
     * come from the owning game screen.
     */
    public BoardView2(int x, int y, int size, GomokuGame owner) {
        this.setPosition(x, y);
        this.width = size;
        this.height = size;
        this.enabled = true;
        this.gameScreen = owner;
        this.boardImage = owner.boardTiles;
        this.zoomImage = owner.zoomTiles;
        this.tileImage = owner.winTile.getImage();
        this.panelSkin = new FramePanel(owner.panelStyle);
        // margin is static, so every instance shares it, and layoutBoards overwrites it.
        margin = this.boardImage.getWidth() / 8 + 1;
        this.layoutBoards();
    }

    private void layoutBoards() {
        // Example: width 240 and margin 10 give (240 - 20) / 14 = 15 px per cell, so boardSize is
        // 210 and margin becomes (240 - 210) / 2 = 15. Fourteen cells span the 15 lines.
        this.cellSize = (this.width - 2 * margin) / 14;
        this.boardSize = this.cellSize * 14;
        // Center the board inside the widget
        margin = (this.width - this.boardSize) / 2;
        // The zoomed cell size depends only on the zoom image width, not on the widget size, so
        // zoomBoardSize is usually larger than boardSize.
        this.zoomCellSize = this.zoomImage.getWidth() / 4 - 3;
        this.zoomBoardSize = this.zoomCellSize * 14;
        this.boardView = new BoardView(this, this.boardImage, this.cellSize);
        this.zoomView = new BoardView(this, this.zoomImage, this.zoomCellSize);
        this.boardView.setPosition(margin, margin);
        this.zoomView.setPosition(margin, margin);
    }

    /**
     * Saves the caller's clip, restricts drawing to the area inside the panel, paints one of the
     * two views, then restores the clip so later drawing on this Graphics is not cut off.
     */
    public void paintBody(Graphics g) {
        super.paintBody(g);
        Painter.drawPanel(g, this.panelSkin, 5, 5, this.width - 10, this.height - 10);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(inset, inset, this.width - 2 * inset, this.height - 2 * inset);
        if (this.showingBoard) {
            this.boardView.paint(g);
        } else {
            this.zoomView.paint(g);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Draws the trail cells only in the visible blink phase
    private void drawBlink(Graphics g) {
        for (int i = 0; i < this.trail.length; ++i) {
            if (this.blinkOn) {
                // Anchor 3 is HCENTER | VCENTER, so each trail tile is centred on the intersection
                // at column trail[i][0] and row trail[i][1].
                g.drawImage(this.tileImage, this.trail[i][0] * this.cellSize, this.trail[i][1] * this.cellSize, 3);
            }
        }
        // Post-increment: the modulo is tested on the old counter value, so the first call flips
        // the phase.
        if (this.blinkCounter++ % this.blinkInterval == 0) {
            this.blinkOn = !this.blinkOn;
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (super.handleKey(keyCode, gameAction)) {
            return true;
        }
        return false;
    }

    /**
     * Always reports the press as handled so that later drag and release events reach this widget.
     */
    public boolean handlePress(int x, int y) {
        this.lastX = x;
        this.lastY = y;
        super.handlePress(x, y);
        return true;
    }

    /**
     * The full board cannot be panned; only the zoomed view moves.
     */
    public boolean handleDrag(int x, int y) {
        if (this.showingBoard) {
            return false;
        }
        this.dragDx = x - this.lastX;
        this.dragDy = y - this.lastY;
        this.lastX = x;
        this.lastY = y;
        this.dragged = true;
        // A pan is applied only while the zoomed board's top-left stays under 40 and its far edges
        // stay past boardSize minus 20; otherwise the whole step is dropped on both axes, not
        // clamped.
        if (this.zoomView.getX() + this.dragDx < 40 && this.zoomView.getY() + this.dragDy < 40 && this.zoomView.getX() + this.dragDx + this.zoomBoardSize - this.boardSize > -20 && this.zoomView.getY() + this.dragDy + this.zoomBoardSize - this.boardSize > -20) {
            this.zoomView.setPosition(this.zoomView.getX() + this.dragDx, this.zoomView.getY() + this.dragDy);
        }
        // Deltas are cleared after every step, so a step rejected by the bounds test is not
        // carried into the next one.
        this.dragDy = 0;
        this.dragDx = 0;
        return true;
    }

    /**
     * Finds which view is showing, checks the release falls on that board within 2 px, and rounds
     * to the nearest intersection. Example: with cellSz 15 and an offset of 23 px, col is 1 and
     * the remainder 8 exceeds 7, so the cursor column becomes 2.
     */
    public boolean handleRelease(int x, int y) {
        int boardX;
        int boardY;
        if (this.showingBoard) {
            boardX = this.boardView.getX();
            boardY = this.boardView.getY();
        } else {
            boardX = this.zoomView.getX();
            boardY = this.zoomView.getY();
        }
        int cellSz = this.showingBoard ? this.cellSize : this.zoomCellSize;
        int boardTotal = this.showingBoard ? this.boardSize : this.zoomBoardSize;
        if (x - boardX < -2 || y - boardY < -2 || x - boardX > boardTotal + 2 || y - boardY > boardTotal + 2) {
            return false;
        }
        int col = (x - boardX) / cellSz;
        int row = (y - boardY) / cellSz;
        if (x - boardX - col * cellSz > cellSz / 2) {
            this.cursor[0] = (byte)(col + 1);
        } else {
            this.cursor[0] = (byte)col;
        }
        if (y - boardY - row * cellSz > cellSz / 2) {
            this.cursor[1] = (byte)(row + 1);
        } else {
            this.cursor[1] = (byte)row;
        }
        // Rounding up at the far edge can reach 15, so both axes are clamped back to the last
        // line.
        if (this.cursor[0] >= 15) {
            this.cursor[0] = 14;
        }
        if (this.cursor[1] >= 15) {
            this.cursor[1] = 14;
        }
        // On the full board during play, a tap in the local turn opens the zoomed view, placed so
        // the tapped column and row land under the pointer. Any other release there only clears
        // the drag flag.
        if (this.showingBoard && this.gameScreen.isPlaying()) {
            if (!this.dragged && this.gameScreen.isLocalTurn()) {
                this.showingBoard = false;
                this.zoomView.setPosition(x - col * this.zoomCellSize, y - row * this.zoomCellSize);
            } else {
                this.dragged = false;
            }
            return true;
        }
        if (!this.showingBoard && this.dragged) {
            this.dragged = false;
            return true;
        }
        // A tap on the zoomed board sends key code 53 with action 8 to the game screen, removes
        // its overlay and returns to the full board.
        if (!this.showingBoard && this.gameScreen.isPlaying() && !this.dragged) {
            this.gameScreen.handleKey(53, 8);
            this.gameScreen.setOverlay((Widget) null);
            this.showingBoard = true;
        }
        return true;
    }

    public void layout() {
        super.layout();
        // Asks the shared canvas to repaint so the new layout becomes visible.
        GameCanvas.getInstance().requestRepaint();
    }

    /**
     * Package-level access to the owning game screen for other classes.
     */
    static GomokuGame gameScreenOf(BoardView2 view) {
        return view.gameScreen;
    }

    /**
     * The only route to drawBlink; trail must be set beforehand, because drawBlink reads its
     * length.
     */
    static void paintBlink(BoardView2 view, Graphics g) {
        view.drawBlink(g);
    }
}
