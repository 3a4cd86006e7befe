/*
 * Paints a 15-by-15 line board held by a BoardView2: the grid lines and five marker dots come
 * first, then piece frames for each intersection, then the cursor frame and any blinking trail.
 * Cell state is read from bit flags in board.grid and the cursor position from board.cursor. All
 * sprites are cut from one horizontal strip image that is split into four equal frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BoardView extends Widget {
    private final BoardView2 board;
    int cellSize;
    int boardPixels;
    Image boardImage;

    public BoardView(BoardView2 board, Image boardImage, int cellSize) {
        this.board = board;
        this.boardImage = boardImage;
        this.cellSize = cellSize;
        // Fifteen lines enclose fourteen gaps, so the lines span cellSize*14 pixels; for example,
        // cellSize 16 gives 224.
        this.boardPixels = cellSize * 14;
    }

    public void paintBody(Graphics g) {
        drawGrid(g);
        drawPieces(g);
    }

    private void drawPieces(Graphics g) {
        // The strip holds four frames: frame 0 for bit 2, frame 1 for bit 1, frame 2 for bit 4 or
        // 8, and frame 3 for the cursor. A 64-pixel-wide strip gives srcW 16.
        int srcW = this.boardImage.getWidth() / 4;
        int srcH = this.boardImage.getHeight();

        for (int x = 0; x < 15; ++x) {
            for (int y = 0; y < 15; ++y) {
                // Bit 2 is tested before bit 1, so a cell with both bits set shows only frame 0.
                // The bit 4/8 check below is independent and draws frame 2 on top of any piece.
                if ((this.board.grid[x][y] & 2) > 0) {
                    // Sprites are placed at the line crossing x*cellSize, y*cellSize, which puts
                    // them on the intersections rather than inside the squares.
                    TextUtil.drawAligned(this.boardImage, x * this.cellSize, y * this.cellSize,
                            0, 0, srcW, srcH, 3, g);
                } else if ((this.board.grid[x][y] & 1) > 0) {
                    TextUtil.drawAligned(this.boardImage, x * this.cellSize, y * this.cellSize,
                            srcW, 0, srcW, srcH, 3, g);
                }

                if ((this.board.grid[x][y] & 4) > 0 || (this.board.grid[x][y] & 8) > 0) {
                    TextUtil.drawAligned(this.boardImage, x * this.cellSize, y * this.cellSize,
                            2 * srcW, 0, srcW, srcH, 3, g);
                }
            }
        }

        // The cursor is drawn with frame 3 at board.cursor in each of the screen-state branches.
        if (BoardView2.gameScreenOf(this.board).isActive()) {
            if (BoardView2.gameScreenOf(this.board).isHighlighted()) {
                if (BoardView2.gameScreenOf(this.board).isPrimary()) {
                    TextUtil.drawAligned(this.boardImage, this.board.cursor[0] * this.cellSize, this.board.cursor[1] * this.cellSize,
                            3 * srcW, 0, srcW, srcH, 3, g);
                } else {
                    TextUtil.drawAligned(this.boardImage, this.board.cursor[0] * this.cellSize, this.board.cursor[1] * this.cellSize,
                            3 * srcW, 0, srcW, srcH, 3, g);
                }
            } else if (!BoardView2.gameScreenOf(this.board).isPrimary()) {
                TextUtil.drawAligned(this.boardImage, this.board.cursor[0] * this.cellSize, this.board.cursor[1] * this.cellSize,
                        3 * srcW, 0, srcW, srcH, 3, g);
            } else {
                TextUtil.drawAligned(this.boardImage, this.board.cursor[0] * this.cellSize, this.board.cursor[1] * this.cellSize,
                        3 * srcW, 0, srcW, srcH, 3, g);
            }
        } else {
            TextUtil.drawAligned(this.boardImage, this.board.cursor[0] * this.cellSize, this.board.cursor[1] * this.cellSize,
                    3 * srcW, 0, srcW, srcH, 3, g);
        }

        // The trail is painted last so it shows over the pieces and the cursor.
        if (this.board.trail != null) {
            BoardView2.paintBlink(this.board, g);
        }
    }

    private void drawGrid(Graphics g) {
        g.setColor(89, 62, 30);

        for (int row = 0; row < 15; ++row) {
            g.drawLine(0, row * this.cellSize, this.boardPixels, row * this.cellSize);
        }

        for (int col = 0; col < 15; ++col) {
            g.drawLine(col * this.cellSize, 0, col * this.cellSize, this.boardPixels);
        }

        // Each dot is a 5x5 square offset by -2 so it is centred on its crossing. The dots sit at
        // (7,7), (3,3), (11,3), (3,11) and (11,11).
        g.fillRect(7 * this.cellSize - 2, 7 * this.cellSize - 2, 5, 5);
        g.fillRect(3 * this.cellSize - 2, 3 * this.cellSize - 2, 5, 5);
        g.fillRect(11 * this.cellSize - 2, 3 * this.cellSize - 2, 5, 5);
        g.fillRect(3 * this.cellSize - 2, 11 * this.cellSize - 2, 5, 5);
        g.fillRect(11 * this.cellSize - 2, 11 * this.cellSize - 2, 5, 5);
    }
}
