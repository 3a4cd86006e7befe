package unnamed;

class ForwardButton extends Widget {
    private final ExpressionPanel panel;
    
    ForwardButton(final ExpressionPanel panel) {
        this.panel = panel;
    }
    
    /**
     * Any press is forwarded to the panel's action item as a fire key.
     */
    public boolean handlePress(final int x, final int y) {
        panel.actionItem.handleKey(0, 8);
        return true;
    }
}
