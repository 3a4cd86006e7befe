/*
 * Turns a text field into a drop-down chooser. The fire action or a tap opens the item list as an
 * overlay on overlayParent, placed under the field, with select and cancel buttons. The menu can
 * open only after open has set overlayParent; until then keys and taps go straight to the text
 * field. Picking an item closes the overlay, writes the item's first line into the field and
 * passes the item to choiceListener, while cancel only closes it. The field paints a drop arrow at
 * its right edge, over a gradient while focused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Field that opens its item list as an overlay on overlayParent, with select and cancel buttons.
 */
public class ChoiceMenu extends TextInput {
    private RichTextItem cancelButton = new RichTextItem("取消");

    /**
     * The two text colors reach the buttons only through applyButtonColors, so it must run again
     * after either one changes.
     */
    public int cancelTextColor = 0;

    private RichTextItem selectButton = new RichTextItem("选择");

    public int selectTextColor = 0;

    /**
     * buttonTopColor and buttonBottomColor are the two ends of the gradient that paintDropButton
     * fills behind the arrow while the field is focused.
     */
    public int buttonBottomColor = 2010858;

    public int buttonTopColor = 2943743;
    private Widget choiceListener;
    private ItemList2 list = new PointerHandler(this);

    public Widget overlayParent;
    public int arrowColor = 2452364;

    public ChoiceMenu(String text, int inputMode, int maxLength) {
        super(text, inputMode, maxLength);
        this.fillColor = 16777215;
        this.backgroundColor = 16777215;
        this.list.fillColors = new int[]{16775400, 16633089, 16772481};
        this.list.itemWidth = 0;
        applyButtonColors();
    }

    /**
     * Copies the public text colors onto the select and cancel buttons; the constructor calls it
     * once with both colors at 0.
     */
    public void applyButtonColors() {
        this.selectButton.textColor = this.selectTextColor;
        this.cancelButton.textColor = this.cancelTextColor;
    }

    public void setChoiceListener(Widget choiceListener) {
        this.choiceListener = choiceListener;
    }

    public boolean handleKey(int keyCode, int action) {
        if (this.overlayParent != null) {
            // With no overlay open, FIRE (game action 8) from a key other than 53 opens the list
            // instead of reaching the text field.
            if (this.overlayParent.getOverlayCount() == 0 && action == 8 && keyCode != 53) {
                return showMenu();
            }
            if (super.handleKey(keyCode, action)) {
                return true;
            }
            return false;
        } else if (super.handleKey(keyCode, action)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A tap opens the list whenever overlayParent has no overlay, before the text field sees it.
     * Otherwise the tap goes to the text field, and if the field leaves it unhandled it is sent as
     * fire with key code 0; in this state handleKey passes that on to the text field too.
     */
    public boolean handlePress(int x, int y) {
        if (this.overlayParent != null && this.overlayParent.getOverlayCount() == 0) {
            return handleKey(0, 8);
        }
        if (super.handlePress(x, y)) {
            return true;
        }
        return handleKey(0, 8);
    }

    /**
     * Returns false and opens nothing when the list has no items. overlayParent must be non-null
     * here, which handleKey checks before calling this.
     */
    public boolean showMenu() {
        int n = list.getItems().length;
        if (n > 0) {
            list.setButtons(selectButton, cancelButton);
            list.setButtonSize(0, -1);
            // Shows at most four rows, all at the first item's height. Example: 6 items of height
            // 20 with padY 3 give 4 * 20 + 6 + 2 = 88.
            int listHeight = Math.min(this.list.getItems().length, 4) * this.list.getItems()[0].getHeight()
                    + (2 * this.list.padY) + 2;
            int absX = 0;
            int absY = 0;
            Widget node = this.overlayParent.getFocusedChild();
            // The offsets are summed down overlayParent's focus chain. The list therefore appears
            // under this field only when the field ends that chain.
            while (node != null) {
                absX += node.x;
                absY += node.y;
                node = node.getFocusedChild();
            }
            int scrollY = 0;
            if (this.overlayParent instanceof Panel) {
                scrollY = -((Panel) this.overlayParent).getScrollPos();
            }
            // The list sits directly below the field, moved up by the parent's scroll position,
            // starting 2 pixels left of the field and 2 pixels narrower.
            this.list.setBounds(absX - 2, absY + this.height + scrollY, this.width - 2, listHeight);
            this.list.backgroundColor = 16777215;
            this.list.borderColor = 0;
            this.list.setOwner(this);
            this.overlayParent.addOverlay(this.list);
            // setItems(-1, ...) re-sets the same items, so the selected index is read before it
            // and restored after it.
            n = this.list.getSelectedIndex();
            this.list.setItems(-1, this.list.getItems());
            this.list.selectIndex(n);
            Widget f = this.list.getFocusedChild();
            if (f != null) {
                // Scrolls so the focused item is at the top, clamped so the view does not run past
                // the end. Example: item y 100, view 88, scroll max 140 gives 140 - 88 = 52.
                n = f.getY();
                if (n + this.list.getViewHeight() > this.list.getScrollMax()) {
                    n = this.list.getScrollMax() - this.list.getViewHeight();
                }
                this.list.setScrollPos(n);
            }
            return true;
        }
        return false;
    }

    public void open(String text, String[] items, Widget owner) {
        this.list.setTexts(0, items);
        setText(text);
        // overlayParent must be set before list events arrive, because dispatchEvent uses it
        // without a null check.
        this.overlayParent = owner;
    }

    public void setText(String text) {
        super.setText(text);
        onLayout();
    }

    /**
     * Empty here; setText calls it after every text change.
     */
    public void onLayout() {
    }

    public boolean dispatchEvent(Object target, Widget sender) {
        boolean handled = super.dispatchEvent(target, sender);
        // Cancel closes the list and leaves the text unchanged. A list event or the select button
        // closes it, copies the focused item's first line into the field, and forwards that item
        // to choiceListener.
        if (target == this.cancelButton) {
            this.overlayParent.removeOverlay(this.list);
            return true;
        } else if (sender != this.list && target != this.selectButton) {
            return handled;
        } else {
            this.overlayParent.removeOverlay(this.list);
            setText(((RichTextItem) this.list.getFocusedChild()).getFirstLine());
            if (this.choiceListener != null) {
                this.choiceListener.dispatchEvent(this.list.getFocusedChild(), sender);
            }
            return true;
        }
    }

    public void paintForeground(Graphics g) {
        super.paintForeground(g);
        paintDropButton(g);
    }

    /**
     * Draws a downward arrow as horizontal lines that lose one pixel at each end per row, stopping
     * once the ends cross. With buttonWidth 12 the first line runs from buttonX + 3 to buttonX + 9
     * at y = 10, and the fourth, at y = 13, is the single point buttonX + 6.
     */
    public void paintDropButton(Graphics g) {
        if (isFocused()) {
            // The gradient strip is 18 pixels wide and inset one pixel from the right, top and
            // bottom edges.
            TextUtil.fillGradient(g, (width - 18) - 1, 1, 18, height - 2, buttonTopColor, buttonBottomColor, true);
        }
        int buttonX = (width - 12) - 5;
        int buttonShadow = 0 + 4;
        int buttonWidth = 12;
        g.setColor(arrowColor);
        int step = 0;
        while (true) {
            if ((buttonX + 3) + step > ((buttonX + buttonWidth) - 3) - step) {
                return;
            }
            int y = (buttonShadow + 3) + 3;
            g.drawLine((buttonX + 3) + step, y + step, ((buttonX + buttonWidth) - 3) - step, y + step);
            step++;
        }
    }
}
