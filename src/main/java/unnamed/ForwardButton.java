package unnamed;

class ForwardButton extends Widget {
    private final ExpressionPanel owner;
    
    ForwardButton(final ExpressionPanel owner) {
        this.owner = owner;
    }
    
    /**
     * Any press is forwarded to the owner's action item as a fire key.
     */
    public boolean handlePress(final int n, final int n2) {
        ((ExpressionPanel) owner).actionItem.handleKey(0, 8);
        return true;
    }
}
