/*
 * Lays the TextInput's symbols out row by row in COLUMNS cells, each one font height plus 6 pixels
 * square, inside a 6-pixel margin. Key actions move a single cursor index, and taps map pixel
 * coordinates back to an index. Both paths end in choose, which closes the overlay before
 * appending the symbol under the cursor. paintOverlay draws from the same cell size and margin, so
 * the tap tests and the drawing stay aligned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Symbol picker of a TextInput, shown as an overlay on the screen: the arrows move the cursor over
 * a grid of the input's symbols, and choosing one (FIRE, 选择 or a tap) appends it to the text
 * while there is room. 取消 closes it.
 */
class CharGridMenu extends MessageBox {
    private static final int COLUMNS = 7;
    private final TextInput input;
    private final char[] chars;
    private final int cell;
    private int cursor;
    private final RichTextItem selectButton = new RichTextItem("\u9009\u62e9");
    private final RichTextItem cancelButton = new RichTextItem("\u53d6\u6d88");

    CharGridMenu(TextInput input) {
        super(null, null, null);
        this.input = input;
        this.chars = input.symbols;
        this.cell = BaseApp.textFont.getHeight() + 6;
        setButtons(selectButton, cancelButton);
        // Rows are rounded up: 15 symbols give (15 + 6) / 7 = 3 rows. The added 12 is the 6-pixel
        // margin on both sides.
        int rows = (chars.length + COLUMNS - 1) / COLUMNS;
        setSize(COLUMNS * cell + 12, rows * cell + 12);
    }

    public void showOn(Widget screen) {
        setParent(screen);
        // Centres the menu horizontally on the screen and keeps its current y.
        setPosition((screen.getWidth() - getWidth()) / 2, getY());
    }

    private void choose() {
        dismiss();
        String text = input.getText();
        // When the text is already at its maximum length the symbol is dropped, but the menu has
        // still been closed.
        if (text.length() < input.getMaxLength()) {
            input.setText(text + chars[cursor]);
        }
    }

    public boolean handleKey(int keyCode, int action) {
        int next = cursor;
        // Actions 1, 6, 2 and 5 step up, down, left and right; any other key goes to MessageBox. A
        // step off the grid leaves the cursor where it is, and because the index is linear, left
        // and right wrap into the neighbouring row.
        if (action == 1) {
            next -= COLUMNS;
        } else if (action == 6) {
            next += COLUMNS;
        } else if (action == 2) {
            next--;
        } else if (action == 5) {
            next++;
        } else {
            return super.handleKey(keyCode, action);
        }
        if (next >= 0 && next < chars.length) {
            cursor = next;
        }
        return true;
    }

    public boolean handlePress(int x, int y) {
        int col = (x - 6) / cell;
        // With cell 18, a tap at (50, 30) gives column 2, row 1 and index 9. The x >= 6 and y >= 6
        // tests are needed because integer division rounds toward zero, so taps in the margin
        // would otherwise map to cell 0.
        int index = ((y - 6) / cell) * COLUMNS + col;
        if (x >= 6 && y >= 6 && col < COLUMNS && index < chars.length) {
            cursor = index;
            choose();
            return true;
        }
        return super.handlePress(x, y);
    }

    public boolean dispatchEvent(Object event, Widget source) {
        if (event == selectButton) {
            choose();
        } else if (event == cancelButton) {
            dismiss();
        }
        // Every event is consumed, including events that come from neither button.
        return true;
    }

    public void paintOverlay(Graphics g) {
        g.setFont(BaseApp.textFont);
        for (int i = 0; i < chars.length; i++) {
            int cx = 6 + (i % COLUMNS) * cell;
            int cy = 6 + (i / COLUMNS) * cell;
            if (i == cursor) {
                g.setColor(1554943);
                g.fillRect(cx, cy, cell, cell);
            }
            g.setColor(16777215);
            g.drawChar(chars[i], cx + cell / 2, cy + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
