package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertical list of item widgets, one of them selected (the focused child). FIRE or a tap on an
 * item sends dispatchEvent(item, list); in check mode (2) it first toggles the item's check box.
 * Items keep their own x and are stacked from the top of the view; the list scrolls to keep the
 * selected item in view.
 */
public class ItemList2 extends Panel {
    private static final int BOX_SIZE = 11;
    private Widget[] items = new Widget[0];
    private boolean[] checked = new boolean[0];
    private int mode;
    private AnimatedSprite icon;
    private int[] iconFrames;
    /** Selected row: gradient top, middle and bottom colors; null draws no fill. */
    public int[] fillColors = new int[] { 1793964, 1554943, 1793964 };
    /** Outline of the selected row, -1 none. */
    public int selectedBorderColor = -1;
    public int itemGap;
    public int padX = 2;
    public int padY = 2;
    /** Width given to the items setTexts makes; 0 keeps their text width. */
    public int itemWidth;
    /** Text color of the items setTexts makes. */
    public int itemColor = 16777215;
    public int checkColor = 0;
    /** Drawn centred in the gap below each item. */
    public Image separatorImage;
    public boolean scrollable = true;

    /**
     * Mode 0 is a plain list, 2 a check list (all boxes cleared), -1 lays the items out again in
     * the current mode. The first selectable item is selected.
     */
    public void setItems(int mode, Widget[] newItems) {
        for (int i = 0; i < items.length; i++) {
            removeChild(items[i]);
        }
        if (mode >= 0) {
            if (newItems != items || mode != this.mode) {
                checked = new boolean[newItems.length];
            }
            this.mode = mode;
        }
        items = newItems;
        int y = contentTop + padY;
        for (int i = 0; i < items.length; i++) {
            Widget item = items[i];
            if (mode == 2) {
                item.setPosition(contentLeft + padX + BOX_SIZE + 4, y);
            } else {
                item.setPosition(item.getX(), y);
            }
            y += item.getHeight() + itemGap;
            addChild(item);
        }
        if (items.length > 0) {
            y -= itemGap;
        }
        setContentLength(y + padY - contentTop);
        setScrollPos(0);
        selectIndex(findFirstSelectable());
    }

    /**
     * Makes one text item per string, in itemColor and at the left padding.
     */
    public void setTexts(int mode, String[] texts) {
        Widget[] list = new Widget[texts.length];
        for (int i = 0; i < texts.length; i++) {
            RichTextItem item = new RichTextItem(texts[i]);
            item.textColor = itemColor;
            if (itemWidth > 0) {
                item.setSize(itemWidth, item.getHeight());
            }
            item.setPosition(contentLeft + padX, 0);
            list[i] = item;
        }
        setItems(mode, list);
    }

    public Widget[] getItems() {
        return items;
    }

    public void clearItems() {
        setItems(mode, new Widget[0]);
    }

    private int indexOfItem(Widget w) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == w) {
                return i;
            }
        }
        return -1;
    }

    public int getSelectedIndex() {
        return indexOfItem(getChild(getFocusIndex()));
    }

    /**
     * Out-of-range indexes are clamped; a disabled item is not selected.
     */
    public void selectIndex(int index) {
        if (items.length == 0) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        if (index >= items.length) {
            index = items.length - 1;
        }
        setFocusChild(items[index]);
        scrollToSelected();
    }

    public int findFirstSelectable() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].enabled) {
                return i;
            }
        }
        return -1;
    }

    public int findLastSelectable() {
        for (int i = items.length - 1; i >= 0; i--) {
            if (items[i].enabled) {
                return i;
            }
        }
        return -1;
    }

    public boolean isScrollable() {
        return scrollable && canScroll();
    }

    public void setChecked(int index, boolean value) {
        if (index >= 0 && index < checked.length) {
            checked[index] = value;
        }
    }

    public void setChecked(boolean[] values) {
        for (int i = 0; i < values.length && i < checked.length; i++) {
            checked[i] = values[i];
        }
    }

    public boolean isChecked(int index) {
        return index >= 0 && index < checked.length && checked[index];
    }

    /**
     * The icon is drawn left of every item, with frames[0] for the selected item and frames[1]
     * for the others.
     */
    public void setIcons(AnimatedSprite icon, int[] frames) {
        this.icon = icon;
        this.iconFrames = frames;
    }

    public AnimatedSprite getIcon() {
        return icon;
    }

    /**
     * Room right of the items: the padding and the scroll bar.
     */
    public int getRightPadding() {
        return padX + getBarWidth();
    }

    private void scrollToSelected() {
        Widget item = getChild(getFocusIndex());
        // A list not sized yet has no view to scroll to.
        if (item == null || indexOfItem(item) < 0 || getViewHeight() <= 0) {
            return;
        }
        int top = item.getY() - contentTop - padY;
        int bottom = item.getY() - contentTop + item.getHeight() + padY;
        if (top < getScrollPos()) {
            setScrollPos(top);
        } else if (bottom > getScrollPos() + getViewHeight()) {
            setScrollPos(Math.min(bottom, getScrollMax()) - getViewHeight());
        }
    }

    /**
     * Fires the selected item: toggles its box in check mode, then tells the owner.
     */
    public boolean fire() {
        int index = getSelectedIndex();
        if (index < 0) {
            return false;
        }
        if (mode == 2) {
            checked[index] = !checked[index];
        }
        dispatchEvent(items[index], this);
        return true;
    }

    public boolean handleKey(int keyCode, int action) {
        if (super.handleKey(keyCode, action)) {
            scrollToSelected();
            return true;
        }
        if (action == 8) {
            return fire();
        }
        return false;
    }

    public boolean handlePress(int x, int y) {
        if (super.handlePress(x, y)) {
            return true;
        }
        int index = getSelectedIndex();
        if (index >= 0 && items[index].intersects(x, y + getScrollPos(), 0, 0)) {
            return fire();
        }
        return false;
    }

    public void paintItem(Graphics g, Widget item) {
        int index = indexOfItem(item);
        if (index >= 0) {
            int left = contentLeft;
            int w = getViewWidth();
            int y = item.getY();
            int h = item.getHeight();
            if (item == getChild(getFocusIndex()) && isFocused()) {
                if (fillColors != null) {
                    TextUtil.fillGradient(g, left, y, w, h / 2, fillColors[0], fillColors[1], true);
                    TextUtil.fillGradient(g, left, y + h / 2, w, h - h / 2, fillColors[1], fillColors[2], true);
                }
                if (selectedBorderColor >= 0) {
                    g.setColor(selectedBorderColor);
                    g.drawRect(left, y, w - 1, h - 1);
                }
            }
            if (icon != null && iconFrames != null) {
                icon.setFrame(item == getChild(getFocusIndex()) ? iconFrames[0] : iconFrames[1]);
                icon.setPosition(left, y + (h - icon.getHeight()) / 2);
                icon.paint(g);
            }
            if (mode == 2) {
                int bx = left + padX;
                int by = y + (h - BOX_SIZE) / 2;
                g.setColor(16777215);
                g.fillRect(bx, by, BOX_SIZE, BOX_SIZE);
                g.setColor(checkColor);
                g.drawRect(bx, by, BOX_SIZE - 1, BOX_SIZE - 1);
                if (checked[index]) {
                    g.drawLine(bx + 2, by + 5, bx + 4, by + 8);
                    g.drawLine(bx + 4, by + 8, bx + 8, by + 2);
                    g.drawLine(bx + 2, by + 6, bx + 4, by + 9);
                    g.drawLine(bx + 4, by + 9, bx + 8, by + 3);
                }
            }
            if (separatorImage != null && index < items.length - 1) {
                g.drawImage(separatorImage, left + w / 2, y + h + itemGap / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        super.paintItem(g, item);
    }
}
