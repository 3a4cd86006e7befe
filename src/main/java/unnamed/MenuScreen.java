package unnamed;

import java.util.Hashtable;

/**
 * Popup command menu: a framed list shown as an overlay just above its owner's command bar, whose
 * bar shows 选择 and 取消 for it. Choosing an item closes the menu (and the menus it was opened
 * from) and sends dispatchEvent(item, menu) to the owner; an item given a sub-menu opens that
 * sub-menu beside the row instead.
 */
public class MenuScreen extends MessageBox {
    private final ItemList2 list = new ItemList2();
    private final RichTextItem selectButton = new RichTextItem("\u9009\u62e9");
    private final RichTextItem cancelButton = new RichTextItem("\u53d6\u6d88");
    private Hashtable subMenus;
    private MenuScreen parentMenu;
    private final Widget menuOwner;

    public MenuScreen(String title, Widget owner) {
        super(title, owner, null);
        this.menuOwner = owner;
        setButtons(selectButton, cancelButton);
        list.backgroundColor = -1;
        list.wrapsSelection = true;
        list.setOwner(this);
    }

    public void setItems(Widget[] items) {
        list.setItems(0, items);
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            items[i].setPosition(list.contentLeft + list.padX, items[i].getY());
            applyDefaultColor(items[i]);
            w = Math.max(w, items[i].getWidth());
        }
        w = Math.max(w + 2 * (list.contentLeft + list.padX) + 8, Widget.defaultWidth * 2 / 5);
        int h = Math.min(list.getScrollMax() + 2 * list.marginY, Widget.defaultHeight * 3 / 4);
        list.setSize(w, h);
        setContent(list);
    }

    public void addSubMenu(Widget item, Widget[] subItems) {
        if (subMenus == null) {
            subMenus = new Hashtable();
        }
        subMenus.put(item, subItems);
    }

    /**
     * Enables or disables an item; a disabled item is greyed and cannot be chosen.
     */
    public void setSelected(Widget item, boolean enabled) {
        item.enabled = enabled;
        list.refocus();
    }

    public void show() {
        confirmParent();
    }

    private void close() {
        dismiss();
        if (parentMenu != null) {
            parentMenu.close();
        }
    }

    public boolean dispatchEvent(Object event, Widget source) {
        if (event == cancelButton) {
            dismiss();
            return true;
        }
        Widget item = null;
        if (event == selectButton) {
            item = list.getFocusedChild();
        } else if (source == list) {
            item = (Widget) event;
        }
        if (item == null || !item.enabled) {
            return item != null;
        }
        Widget[] subItems = subMenus != null ? (Widget[]) subMenus.get(item) : null;
        if (subItems != null) {
            MenuScreen sub = new MenuScreen(null, menuOwner);
            sub.parentMenu = this;
            sub.setItems(subItems);
            sub.setParent(overlayParent);
            int x = Math.min(getX() + getWidth() / 2, overlayParent.getWidth() - sub.getWidth());
            int y = Math.min(getY() + item.getY() - list.getScrollPos(), getY() + getHeight() - sub.getHeight());
            sub.setPosition(x, y);
            return true;
        }
        close();
        if (menuOwner != null) {
            menuOwner.dispatchEvent(item, this);
        }
        return true;
    }
}
