/*
 * Shows a scrollable grid of 54 sprite cells cut from one 9-by-6 sheet image, each wrapped in a
 * padded button, with a floating label that shows the focused cell's code as "/code". The static
 * cell cache holds one sprite per frame and is shared by every panel and by paintCell. The
 * constructor fills the cache, then places the buttons row by row through addCell, which fixes the
 * column count on its first call. Arrow actions move focus with wraparound, setFocusIndex scrolls
 * the focused cell into view, and onFocusChanged refreshes and moves the label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExpressionPanel extends Panel {
    /**
     * cellWidth and cellHeight start at 22 in the static block and become one ninth of the sheet
     * width and one sixth of its height when the sheet is first loaded.
     */
    public static int cellHeight = 0;
    private static Widget[] cellCache = null;
    public static int cellWidth = 0;
    /**
     * One code per sheet frame, in frame order, 54 in all; emojiToken adds a leading slash.
     */
    public static final String[] emojiCodes = {"wx", "pz", "se", "fd", "dy", "ll", "hx", "bz", "shui", "dk", "gg", "fn", "tp", "cy", "jy", "ng", "kuk", "feid", "zk", "tu", "tx", "ka", "baiy", "am", "jie", "kun", "jk", "lh", "hanx", "db", "fendou", "zhm", "yiw", "xu", "yun", "zhem", "shuai", "kl", "qiao", "zj", "shan", "fad", "aiq", "tiao", "zhao", "mm", "zhd", "dao", "qiang", "ruo", "ws", "shl", "fw", "oh"};
    public static int maxLabelLength = 0;
    private int columns;
    /**
     * focusX and focusY hold the first button's width and height.
     */
    private int focusX = 0;
    private int focusY = 0;
    private RichTextItem labelBox = new RichTextItem();
    private boolean loaded = false;
    public final String[] emojiNames = {"\u5fae\u7b11", "\u6487\u5634", "\u8272", "\u53d1\u5446", "\u5f97\u610f", "\u6d41\u6cea",
            "\u61a8\u7b11", "\u95ed\u5634", "\u7761", "\u5927\u54ed", "\u5c34\u5c2c", "\u6124\u6012", "\u8c03\u76ae",
            "\u5472\u7259", "\u60ca\u8bb6", "\u96be\u8fc7", "\u9177", "\u975e\u5178", "\u6293\u72c2", "\u5410",
            "\u5077\u7b11", "\u53ef\u7231", "\u767d\u773c", "\u50b2\u6162", "\u9965\u997f", "\u56f0", "\u60ca\u6050",
            "\u6d41\u6c57", "\u61a8\u7b11", "\u5927\u5175", "\u594b\u6597", "\u5492\u9a82", "\u7591\u95ee", "\u5618",
            "\u6655", "\u6298\u78e8", "\u8870", "\u9ab7\u9ac5", "\u6572\u6253", "\u518d\u89c1", "\u95ea\u4eba",
            "\u53d1\u6296", "\u7231\u60c5", "\u8df3", "\u627e", "\u7f8e\u7709", "\u70b8\u5f39", "\u5200", "\u5f3a",
            "\u5f31", "\u63e1\u624b", "\u80dc\u5229", "\u98de\u543b", "\u7a9d\u706b"};
    /**
     * Stays -1 until the first addCell call computes the columns and the side margins.
     */
    private int sideMargin = -1;
    private int minGap = 3;
    private int rowX;
    /**
     * Rows start 3 pixels below the top, and setFocusIndex leaves the same 3-pixel gap when
     * scrolling up.
     */
    private int rowY = 3;
    private int rowHeightHint = 0;
    private int scrollY = 0;
    private AnimatedSprite[] sprites = new AnimatedSprite[6];
    private final int spriteCols = 9;
    private final int spriteRows = 3;
    private int remainder = 0;
    private int borderWidth = 2;
    /**
     * The widget a tapped cell sends its fire key to; the panel itself unless its screen sets it.
     */
    public Widget actionItem = this;

    static {
        // Ends as the longest code length plus one, never below 4; the longest code, "fendou", has
        // 6 characters, so this gives 7.
        maxLabelLength = 3;
        for (int i = emojiCodes.length - 1; i >= 0; i--) {
            if (maxLabelLength < emojiCodes[i].length()) {
                maxLabelLength = emojiCodes[i].length();
            }
        }
        maxLabelLength++;
        cellWidth = 22;
        cellHeight = 22;
        cellCache = new Widget[54];
    }

    public ExpressionPanel() {
        for (int i = 0; i < 54; i++) {
            loadCell(i);
        }
        // Each button is 4 pixels larger than its sprite, which sits at (2, 2) inside it, and each
        // is created with this panel.
        for (int i = 0; i < 54; i++) {
            Widget cell = cellCache[i];
            Widget container = new ForwardButton(this);
            container.focusColor = 8765164;
            container.fillColor = 5341354;
            container.setSize(cell.getWidth() + 4, cell.getHeight() + 4);
            cell.setPosition(2, 2);
            container.addChild(cell);
            addCell(container);
            if (this.focusX == 0) {
                this.focusX = container.getWidth();
                this.focusY = container.getHeight();
            }
        }
        this.labelBox.backgroundColor = 1388356;
        this.labelBox.borderColor = 8377069;
        this.labelBox.enabled = false;
        this.labelBox.disabledColor = 8377069;
        // The label starts with the token of the initially focused cell; setSize then pads the
        // text size by 8 pixels of width and 2 of height.
        this.labelBox.setText(emojiToken(getFocusIndex()));
        this.labelBox.setSize(this.labelBox.getWidth() + 8, this.labelBox.getHeight() + 2);
        this.labelBox.setMode(1);
        Widget cell = getFocusedChild();
        this.labelBox.setPosition(labelX(cell), labelY(cell));
        addChild(this.labelBox);
        setKeyMapping(0, 0);
    }

    /**
     * Frames outside 0..53 are ignored. Only the first load reads the sheet from "/comm.pak";
     * later calls take the image from any cached sprite, so each frame gets its own sprite over
     * one shared image.
     */
    public static void loadCell(int frame) {
        if (frame >= 0 && frame < 54) {
            // Reuse the sheet image of any cell that is already loaded
            for (int i = 0; i < 54; i++) {
                if (cellCache[i] != null) {
                    AnimatedSprite aniSprite = new AnimatedSprite();
                    Image image = ((AnimatedSprite) cellCache[i]).getImage();
                    aniSprite.setRegionGrid(image, 0, 0, image.getWidth(), image.getHeight(), 9, 6);
                    aniSprite.setFrame(frame);
                    cellCache[frame] = aniSprite;
                    break;
                }
            }
            if (cellCache[frame] == null) {
                Image image = ResourceLoader.loadImages(new int[]{24}, "/comm.pak")[0];
                AnimatedSprite aniSprite = new AnimatedSprite();
                aniSprite.setRegionGrid(image, 0, 0, image.getWidth(), image.getHeight(), 9, 6);
                aniSprite.setFrame(frame);
                cellCache[frame] = aniSprite;
                // The cell size is set only on this first load, from the sheet dimensions.
                cellWidth = image.getWidth() / 9;
                cellHeight = image.getHeight() / 6;
            }
        }
    }

    /**
     * Loads the frame on first use; frames out of range draw nothing.
     */
    public static void paintCell(Graphics graphics, int frame) {
        if (frame >= 0 && frame < 54) {
            if (cellCache[frame] == null) {
                loadCell(frame);
            }
            cellCache[frame].paint(graphics);
        }
    }

    public void layout() {
        super.layout();
    }

    /**
     * The first call picks the columns from the width left beside the scroll bar, snapped down to
     * 9, 6 or 3 (3 also when fewer fit), and centers the grid with equal side margins. Example:
     * width 176, bar 4, buttons 26 wide: 172 / 26 = 6 columns and a margin of (172 - 156) / 2 = 8.
     */
    public void addCell(Widget cell) {
        int scrollBarWidth = getBarWidth();
        if (this.sideMargin == -1) {
            this.columns = (getWidth() - scrollBarWidth) / cell.getWidth();
            this.columns = this.columns >= 9 ? 9 : this.columns >= 6 ? 6 : 3;
            this.remainder = 54 % this.columns == 0 ? this.columns : 54 % this.columns;
            this.sideMargin = (getWidth() - scrollBarWidth) - (this.columns * cell.getWidth());
            this.sideMargin /= 2;
            this.rowX = this.sideMargin;
            this.rowHeightHint = getColumns() / 3;
        }
        // Starts a new row when the button would cross the right margin.
        if (this.rowX + cell.getWidth() > (getWidth() - scrollBarWidth) - this.sideMargin) {
            this.rowX = this.sideMargin;
            this.rowY += cell.getHeight();
        }
        cell.setPosition(this.rowX, this.rowY);
        this.rowX += cell.getWidth();
        // The panel grows by each row; after the last button its height is the scroll range plus
        // top and bottom margins.
        setSize(getWidth(), this.rowY + cell.getHeight());
        addChild(cell);
        setContentLength(this.rowY + cell.getHeight());
        setScrollStep(cell.getHeight());
        setSize(getWidth(), getScrollMax() + (this.marginY * 2));
    }

    /**
     * Example: index 0 gives "/wx"; an index out of range gives an empty string.
     */
    public String emojiToken(int index) {
        String text = "";
        if (index >= 0 && index < emojiCodes.length) {
            text = '/' + emojiCodes[index];
        }
        return text;
    }

    /**
     * The focus index maps to column focusIndex % columns and row focusIndex / columns.
     */
    public boolean handleAction(int keyCode, int action) {
        int focusIndex = getFocusIndex();
        int x = focusIndex % this.columns;
        int y = focusIndex / this.columns;
        switch (action) {
            case 1:
                // Example with 9 columns at index 3: target is 3 - 9 = -6, rows is 6, and 54 + 3 =
                // 57 is past the end, so focus goes to 48, the same column in the last row.
                if (focusIndex >= 0 && focusIndex < 54) {
                    y--;
                    int target = y * this.columns + x;
                    if (target < 0) {
                        // Wrap to the same column in the last row
                        int rows = (emojiCodes.length + this.columns - 1) / this.columns;
                        target = rows * this.columns + x;
                        if (target >= emojiCodes.length) {
                            target = (rows - 1) * this.columns + x;
                        }
                    }
                    if (target >= 0) {
                        setFocusIndex(target);
                        onFocusChanged(null, getFocusedChild());
                        return true;
                    }
                }
                break;
            case 2: {
                // Action 2 steps to the previous index and action 5 to the next, crossing rows and
                // wrapping between the first and last cell.
                int index = focusIndex == 0 ? emojiCodes.length - 1 : focusIndex - 1;
                setFocusIndex(index);
                onFocusChanged(null, getFocusedChild());
                return true;
            }
            case 5: {
                int index = focusIndex == emojiCodes.length - 1 ? 0 : focusIndex + 1;
                setFocusIndex(index);
                onFocusChanged(null, getFocusedChild());
                return true;
            }
            case 6:
                if (focusIndex >= 0 && focusIndex < 54) {
                    y++;
                    int target = y * this.columns + x;
                    // Moving down from the last row wraps to the same column in the first row;
                    // with 9 columns, index 50 gives 59, which becomes 5.
                    if (target >= 54) {
                        target = x;
                    }
                    if (target < 54) {
                        setFocusIndex(target);
                        onFocusChanged(null, getFocusedChild());
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.handleAction(keyCode, action);
    }

    /**
     * After the superclass moves focus, scrolls just enough to show the focused cell: to 3 pixels
     * above its top, or down by as much as its bottom passes the view. Example: cell y 120, height
     * 26, scroll 50, view 80: the overflow is 146 - 130 = 16, so the scroll becomes 66.
     */
    public void setFocusIndex(int index) {
        int dy;
        super.setFocusIndex(index);
        int ey = getFocusedChild().getY() - getScrollPos();
        int ey2 = (getFocusedChild().getY() + getFocusedChild().getHeight()) - (getScrollPos() + getViewHeight());
        if (ey < 0) {
            dy = getScrollPos() + ey - 3;
            setScrollPos(dy);
        } else if (ey2 > 0) {
            dy = getScrollPos() + ey2;
            setScrollPos(dy);
        }
    }

    /**
     * setText resizes the label to its new text, so the 8 and 2 pixel padding is applied afresh
     * each time rather than adding up.
     */
    public void onFocusChanged(Widget before, Widget target) {
        super.onFocusChanged(before, target);
        int index = getFocusIndex();
        this.labelBox.setText(emojiToken(index));
        this.labelBox.setSize(this.labelBox.getWidth() + 8, this.labelBox.getHeight() + 2);
        Widget cell = getFocusedChild();
        // A cell in the last column puts the label against the panel's right edge, 4 pixels in,
        // instead of beside the cell.
        if ((index + 1) % this.columns == 0) {
            this.labelBox.setPosition((this.width - this.labelBox.getWidth()) - 4, labelY(cell));
        } else {
            this.labelBox.setPosition(labelX(cell), labelY(cell));
        }
    }

    /**
     * One pixel right of the cell, or flush against the cell's left side when that would cross the
     * panel's width.
     */
    public int labelX(Widget cell) {
        int x = cell.getX() + cell.getWidth() + 1;
        if (x + this.labelBox.getWidth() > this.width) {
            x = cell.getX() - this.labelBox.getWidth();
        }
        return x;
    }

    /**
     * Above the cell, or below it when the cell is too close to the top for the label to fit.
     */
    public int labelY(Widget cell) {
        int targetY = cell.getY() - this.labelBox.getHeight();
        if (targetY < 0) {
            targetY = cell.getY() + cell.getHeight();
        }
        return targetY;
    }

    public int getColumns() {
        return this.columns;
    }
}
