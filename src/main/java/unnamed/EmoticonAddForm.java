package unnamed;

/**
 * Full screen emoticon picker over an ExpressionPanel. Choosing a cell puts its "/code" into the
 * chat input and goes back to the return screen; back goes there without a change.
 */
public class EmoticonAddForm extends CommandBar {
    private final ChatScreen chat;
    private final ExpressionPanel panel;
    private final RichTextItem selectItem = new RichTextItem("\u9009\u62e9");

    public EmoticonAddForm(final ChatScreen chat) {
        this.chat = chat;
        this.backgroundColor = 1389669;
        this.setButtons(this.selectItem, this.getBackCommand());
        this.panel = new ExpressionPanel();
        // A tapped cell sends its fire key here, so a tap picks the cell like the select key.
        this.panel.actionItem = this;
        this.panel.setPosition(0, this.contentTop);
        // Taller grids than the space above the bar scroll inside the panel.
        this.panel.setSize(this.width, Math.min(this.panel.getHeight(), this.contentHeight));
        this.addChild(this.panel);
    }

    /**
     * Back and a chosen emoticon both show this screen again, through CommandBar's menu.
     */
    public void setReturnScreen(final CommandBar screen) {
        this.setMenu(screen);
    }

    public boolean dispatchEvent(final Object o, final Widget source) {
        if (super.dispatchEvent(o, source)) {
            return true;
        }
        if (o == this.selectItem) {
            this.chat.insertEmoticon(this.panel.emojiToken(this.panel.getFocusIndex()));
            this.clearMenu();
            return true;
        }
        return false;
    }
}
