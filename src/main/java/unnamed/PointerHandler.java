package unnamed;

/**
 * The drop-down list of a ChoiceMenu. A press outside the list closes it, as 取消 does.
 */
class PointerHandler extends ItemList2 {
    private final ChoiceMenu menu;

    PointerHandler(ChoiceMenu menu) {
        this.menu = menu;
        setOwner(menu);
    }

    public boolean handlePress(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            menu.overlayParent.removeOverlay(this);
            return true;
        }
        return super.handlePress(x, y);
    }
}
