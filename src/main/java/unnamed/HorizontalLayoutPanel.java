package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Tabbed panel: each row is a tab widget (the child) with a content widget. The tabs stand side by
 * side at the top, LEFT and RIGHT (or a tap) change the focused tab, and the focused tab's content
 * is shown below them. When animated, the panel slides up into place
 * from its first layout on.
 */
public class HorizontalLayoutPanel extends CommandBar {
    private final Vector contents = new Vector();
    /** Spread the tabs evenly over the width; otherwise they stand pageGap apart. */
    public boolean autoSpacing = true;
    public boolean animated = true;
    private int anchorX = -1;
    private int anchorY = -1;
    private int slide = -1;

    public HorizontalLayoutPanel() {
        setKeyMapping(2, 5);
    }

    /**
     * Top-left of the tab strip; -1 centres it (x) or puts it at the top margin (y).
     */
    public void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
        arrangeTabs();
    }

    public void addRow(Widget tab, Widget content) {
        contents.addElement(content);
        addChild(tab);
        arrangeTabs();
    }

    public void setItemAt(int row, Widget content) {
        contents.setElementAt(content, row);
        arrangeTabs();
    }

    public void setSize(int w, int h) {
        super.setSize(w, h);
        arrangeTabs();
    }

    private void arrangeTabs() {
        if (contents == null) {
            return;
        }
        int n = getChildCount();
        int total = 0;
        int tabHeight = 0;
        for (int i = 0; i < n; i++) {
            total += getChild(i).getWidth();
            tabHeight = Math.max(tabHeight, getChild(i).getHeight());
        }
        int gap = pageGap;
        if (autoSpacing && n > 0) {
            gap = (contentWidth - total) / (n + 1);
        }
        int x = anchorX >= 0 ? anchorX : (width - total - gap * (n - 1)) / 2;
        int y = anchorY >= 0 ? anchorY : marginY;
        for (int i = 0; i < n; i++) {
            getChild(i).setPosition(x, y);
            x += getChild(i).getWidth() + gap;
        }
        for (int i = 0; i < contents.size(); i++) {
            ((Widget) contents.elementAt(i)).setPosition(marginX, y + tabHeight + marginY);
        }
    }

    private Widget getFocusedContent() {
        int index = getFocusIndex();
        return index >= 0 && index < contents.size() ? (Widget) contents.elementAt(index) : null;
    }

    public void layout() {
        super.layout();
        if (slide < 0) {
            slide = animated ? height : 0;
        }
        if (slide > 0) {
            slide = slide * 2 / 3;
            GameCanvas.getInstance().requestRepaint();
        }
    }

    public void paintChildren(Graphics g) {
        int offset = slide > 0 ? slide : 0;
        g.translate(0, offset);
        super.paintChildren(g);
        Widget content = getFocusedContent();
        if (content != null) {
            content.paint(g);
        }
        g.translate(0, -offset);
    }
}
