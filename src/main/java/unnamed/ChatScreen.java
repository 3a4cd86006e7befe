/*
 * Builds a chat overlay with a toolbar of two buttons, a text input and a list of canned phrases,
 * plus an optional shared list of recent messages above them. Static fields carry the draft text,
 * the chosen phrase, the overlay position, the history toggle and the saved focus and scroll
 * across instances, so a new ChatScreen resumes where the last one stopped. attachTo adds the
 * panel as an overlay on a CommandBar and restores that state; detach saves it, removes the
 * overlay and stores the draft through onLeave. Most actions reach dispatchEvent, which sends
 * either the typed text as a packet or, for game type 173, the index of a stored phrase, and then
 * detaches.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Acts as its own CommandListener for the native TextBox that the input field opens, so the
 * emoticon, send and cancel commands there arrive in commandAction.
 */
public class ChatScreen extends CommandBar implements CommandListener {

    /**
     * These items serve both as soft-key labels and as event objects: dispatchEvent tells actions
     * apart by comparing the object it receives with these fields by identity.
     */
    private RichTextItem backItem;
    private RichTextItem sendItem;
    private RichTextItem emojiItem;
    private RichTextItem editItem;
    private RichTextItem copyItem;
    private RichTextItem selectItem;
    /**
     * leftBar opens the emoticon form and rightBar toggles the history view; each bar is itself
     * passed to dispatchEvent as the event object.
     */
    private Widget leftBar;
    private Widget rightBar;
    private RichTextItem expandItem;
    private RichTextItem closeItem;
    /**
     * The screen this overlay sits on; null while detached, which turns detach into a no-op, and
     * it is the screen commandAction shows again when leaving the TextBox.
     */
    private CommandBar chatTarget;
    private Widget toolbar;
    private TextInput inputField;
    private ItemList2 messageList;
    private int gap;
    private int padding;
    /**
     * True from the start of commandAction until its cancel or send branch finishes; while true,
     * handleKey skips its fire-to-send shortcut.
     */
    private boolean inCommand;
    private final int rowHeight;
    /**
     * In MIDP, Command type 2 is BACK and 4 is OK, so emoticon and cancel sit on the back side and
     * send on the OK side of the TextBox.
     */
    private Command emojiCommand;
    private Command cancelCommand;
    private Command sendCommand;
    /**
     * Phrase list index reselected by the constructor; updated each time a phrase is sent or
     * copied from the list.
     */
    private static int savedMessageIndex = 0;
    /**
     * Last unsent input; written by onLeave() and restored by the constructor.
     */
    private static String draftText = null;
    /**
     * Shared by all instances, so messages added while no chat screen is open still appear the
     * next time history is shown.
     */
    private static ItemList2 historyList = new ItemList2();
    /**
     * Holds at most 20 RichTextItems, oldest first; addMessage appends and evicts, refreshHistory
     * copies it into historyList.
     */
    private static Vector historyItems = new Vector();
    FramePanel backgroundPanel;
    FramePanel otherBar;
    /**
     * Kept across instances; decides both the layout in updateLayout and whether historyList is a
     * child in refreshLayout.
     */
    private static boolean showHistory = false;
    /**
     * Overlay position recorded on attach and restored when history is collapsed, because the
     * expanded layout moves the panel to 0,0.
     */
    private static int savedY = 0;
    private static int savedX = 0;
    /**
     * Focus index, selected row and scroll of the focused list, saved by detach; -1 means nothing
     * saved, and attachTo restores only when savedListIndex is non-negative.
     */
    private static int savedListIndex = -1;
    private static int savedSubIndex = -1;
    private static int savedScroll = -1;
    /**
     * Placeholder shown in an empty, unfocused input field; several methods recognise it by
     * reference identity, not by equals.
     */
    private String hintText;
    private String emptyText;
    /**
     * Caret position read from the native TextBox; insertEmoticon inserts there, and any value
     * outside the current text appends instead.
     */
    private int caretPos;


    /**
     * Lays out the toolbar, input field and phrase list from top to bottom, then resizes the panel
     * so it ends just below the list.
     */
    public ChatScreen() {
        this.backItem = new RichTextItem("\u8fd4\u56de");
        this.sendItem = new RichTextItem("\u53d1\u9001");
        this.emojiItem = new RichTextItem("\u8868\u60c5");
        this.editItem = new RichTextItem("\u7f16\u8f91");
        this.copyItem = new RichTextItem("\u590d\u5236");
        this.selectItem = new RichTextItem("\u9009\u62e9");
        this.leftBar = new Widget();
        this.rightBar = new Widget();
        this.expandItem = new RichTextItem("\u5c55\u5f00");
        this.closeItem = new RichTextItem("\u5173\u95ed");
        this.inputField = new TextInput("", 0, 40);
        this.messageList = new ItemList2();
        this.gap = 9;
        this.padding = 6;
        this.inCommand = false;
        this.rowHeight = 40;
        this.emojiCommand = new Command("\u8868\u60c5", 2, 1);
        this.cancelCommand = new Command("\u53d6\u6d88", 2, 2);
        this.sendCommand = new Command("\u53d1\u9001", 4, 1);
        this.backgroundPanel = null;
        this.otherBar = null;
        this.hintText = "\u8f93\u5165\u804a\u5929\u5185\u5bb9";
        this.emptyText = "";
        this.caretPos = 0;
        this.setSize(this.width, this.height / 2);
        this.backgroundPanel = new FramePanel();
        this.addChild(this.backgroundPanel);
        // loadImages returns one image per requested id; only the first, a strip of three icons,
        // is used.
        final Image[] images = ResourceLoader.loadImages(new int[] { 32 }, "/comm.pak");
        final AnimatedSprite emojiIcon = new AnimatedSprite();
        final int iconWidth = images[0].getWidth() / 3;
        final int iconHeight = images[0].getHeight();
        // The strip holds three icons side by side: the first is the emoticon icon, the third the expand icon
        emojiIcon.setRegion(images[0], 0, 0, iconWidth, iconHeight, 1);
        final AnimatedSprite expandIcon = new AnimatedSprite();
        // With a 96-pixel-wide strip, iconWidth is 32 and the expand icon starts at x 64.
        expandIcon.setRegion(images[0], iconWidth * 2, 0, iconWidth, iconHeight, 1);
        this.toolbar = new Widget();
        final RichTextItem emojiLabel = new RichTextItem("\u8868\u60c5");
        // The toolbar is 2 pixels taller than its tallest content; both bars are then made 2
        // pixels shorter than the toolbar.
        this.toolbar.setSize(this.width - 24, 2 + Math.max(emojiIcon.getHeight(), emojiLabel.getHeight()));
        this.leftBar.setPosition(2, 0);
        this.leftBar.cornerRadius = 4;
        // Width is icon plus label plus 4 pixels of spacing; rightBar gets the same treatment and
        // sits 8 pixels to the right of leftBar.
        this.leftBar.setSize(emojiIcon.getWidth() + emojiLabel.getWidth() + 4, this.toolbar.getHeight() - 2);
        this.leftBar.fillColor = 16765992;
        this.rightBar.setPosition(this.leftBar.getX() + this.leftBar.getWidth() + 8, 0);
        this.rightBar.cornerRadius = 4;
        this.rightBar.setSize(expandIcon.getWidth() + this.expandItem.getWidth() + 4, this.toolbar.getHeight() - 2);
        this.rightBar.fillColor = 16765992;
        emojiIcon.setPosition(0, (this.leftBar.getHeight() - emojiIcon.getHeight()) / 2);
        emojiLabel.setPosition(2 + emojiIcon.getX() + emojiIcon.getWidth(), (this.leftBar.getHeight() - emojiLabel.getHeight()) / 2);
        emojiLabel.textColor = 8110078;
        emojiLabel.highlightColor = 0;
        this.expandItem.highlightColor = 0;
        this.closeItem.highlightColor = 0;
        expandIcon.setPosition(2, (this.rightBar.getHeight() - expandIcon.getHeight()) / 2);
        this.expandItem.setPosition(expandIcon.getX() + 2 + expandIcon.getWidth(), (this.rightBar.getHeight() - this.expandItem.getHeight()) / 2);
        // closeItem takes the same spot as expandItem so updateLayout can swap the two in child
        // slot 1 of rightBar, after the icon in slot 0.
        this.closeItem.setPosition(this.expandItem.getX(), this.expandItem.getY());
        this.expandItem.textColor = 8110078;
        this.closeItem.textColor = 8110078;
        emojiIcon.enabled = false;
        expandIcon.enabled = false;
        this.leftBar.addChild(emojiIcon);
        this.leftBar.addChild(emojiLabel);
        this.rightBar.addChild(expandIcon);
        this.rightBar.addChild(this.expandItem);
        this.toolbar.addChild(this.leftBar);
        this.toolbar.addChild(this.rightBar);
        this.addChild(this.toolbar);
        this.leftBar.setOwner(this);
        this.rightBar.setOwner(this);
        this.leftBar.passesUnhandled = true;
        this.rightBar.passesUnhandled = true;
        this.toolbar.setKeyMapping(2, 5);
        this.inputField.setSize(this.width - 12, Math.max(this.inputField.getHeight(), ExpressionPanel.cellHeight + 4));
        this.inputField.setPosition(6, this.toolbar.getY() + this.toolbar.getHeight() + 2);
        this.inputField.framed = true;
        this.inputField.atTop = true;
        this.inputField.setMode(-1);
        this.inputField.backgroundColor = 15658734;
        this.inputField.borderColor = -1;
        this.inputField.focusColor = -1;
        // These commands reach commandAction through the listener set on the next line.
        this.inputField.setExtraCommands(new Command[] { this.emojiCommand, this.sendCommand, this.cancelCommand });
        this.inputField.setCommandListener(this);
        this.inputField.setShowButtons(false);
        // Restores the unsent text saved by the last onLeave; null gives an empty field.
        this.inputField.setTextLayout((ChatScreen.draftText == null) ? "" : ChatScreen.draftText, true);
        this.addChild(this.inputField);
        // Room for three label rows and two item gaps, e.g. 20-pixel labels and a gap of 4 give 68
        // pixels.
        this.messageList.setSize(this.width - 6, emojiLabel.getHeight() * 3 + (this.messageList).itemGap * 2);
        this.messageList.setPosition(3, this.inputField.getY() + this.inputField.getHeight());
        String[] phrases = null;
        final int size;
        // Phrases come from the cached chat history; with no cache or an empty one a single
        // built-in phrase is shown instead.
        if (Config.chatHistory != null && (size = Config.chatHistory.size()) > 0) {
            phrases = new String[size];
            Config.chatHistory.copyInto(phrases);
        }
        else {
            phrases = new String[] { "\u5feb\u70b9\uff01\u82b1\u90fd\u8c22\u4e86" };
        }
        this.messageList.itemColor = 11524607;
        this.messageList.setTexts(0, phrases);
        final Widget[] items = this.messageList.getItems();
        for (int i = 0; i < items.length; ++i) {
            ((RichTextItem)items[i]).wrapToParent = true;
            // Each phrase wraps inside the list width minus the horizontal padding on both sides
            // and 2 more pixels.
            items[i].setSize(this.messageList.getWidth() - 2 * (this.messageList).padX - 2, items[i].getHeight());
        }
        this.messageList.setOwner(this);
        this.addChild(this.messageList);
        // The panel ends 12 pixels below the phrase list, and the background panel is then
        // stretched to that full size.
        this.setSize(this.width, this.messageList.getY() + this.messageList.getHeight() + 12);
        this.backgroundPanel.setSize(this.width, this.height);
        this.wrapsSelection = true;
        // The phrase list starts focused, the last used phrase is reselected and the soft keys are
        // set for that focus.
        this.setFocusChild(this.messageList);
        this.restoreSelection();
        this.updateCommands();
    }
    
    /**
     * Static so messages can be recorded while no chat screen is open; each entry is a header line
     * with sender and time followed by the text.
     */
    public static void addMessage(final ItemSlot2 sender, final String text) {
        String senderName = sender.nickname;
        if (senderName == null || senderName.length() <= 0) {
            // Senders without a name are shown by their user id.
            senderName = Long.toString(sender.userId);
        }
        final String flaggedColor = "[meta fontColor=\"16776960\" /]";
        final String ownColor = "[meta fontColor=\"5687807\" /]";
        final String otherColor = "[meta fontColor=\"10479140\" /]";
        final String textColor = "[meta fontColor=\"11524607\" /]";
        // Own messages take precedence: a flagged sender who is also the current account still
        // gets the own colour.
        final boolean flagged = (sender.flags & 0x80000) == 0x80000;
        final boolean own = sender.userId == MainApp.account.uin;
        // Own messages, flagged senders and everyone else get different header colours
        String headerColor = otherColor;
        if (own) {
            headerColor = ownColor;
        }
        else if (flagged) {
            headerColor = flaggedColor;
        }
        final Calendar now = Calendar.getInstance();
        final StringBuffer time = new StringBuffer();
        // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, giving a stamp such as
        // 09:05:30.
        time.append(TextUtil.formatTwoDigits(now.get(11))).append(':').append(TextUtil.formatTwoDigits(now.get(12))).append(':').append(TextUtil.formatTwoDigits(now.get(13)));
        final StringBuffer line = new StringBuffer();
        line.append(headerColor).append(senderName).append(" ").append(time.toString()).append("\n").append(textColor).append(text);
        final RichTextItem item = new RichTextItem();
        // Only the plain text is kept as object data, so copying from history puts back the
        // message without its coloured header.
        item.setObjectData(0, text);
        // Lays the line out to the history view width minus the padding on both sides.
        item.setTextAligned(line.toString(), ChatScreen.historyList.getViewWidth() - 2 * (ChatScreen.historyList).padX, true);
        // Keep at most 20 messages in the history
        if (ChatScreen.historyItems.size() == 20) {
            // Removing index 0 drops the oldest entry, so the 21st message evicts the first.
            ChatScreen.historyItems.removeElementAt(0);
        }
        ChatScreen.historyItems.addElement(item);
        refreshHistory();
    }
    
    /**
     * Only the cache changes; a ChatScreen already built keeps the phrases it read in its
     * constructor.
     */
    public static void loadMessages() {
        // Replaces the cached list with the chat phrases and saves it; does nothing if either is
        // null.
        if (GameTable.chatPhrases != null && Config.chatHistory != null) {
            Config.chatHistory.removeAllElements();
            for (int i = 0; i < GameTable.chatPhrases.length; ++i) {
                Config.chatHistory.addElement(GameTable.chatPhrases[i]);
            }
            Config.saveChatHistory();
        }
    }
    
    /**
     * Copies historyItems into historyList in the same order; the focus flag is read before
     * setItems and reapplied after, so the list keeps the focus it had.
     */
    private static void refreshHistory() {
        final boolean focused = ChatScreen.historyList.isFocused();
        if (ChatScreen.historyItems != null && ChatScreen.historyItems.size() > 0) {
            final Widget[] items = new Widget[ChatScreen.historyItems.size()];
            // The loop runs backwards but writes each item to its own index, so the order is
            // unchanged.
            for (int i = ChatScreen.historyItems.size() - 1; i >= 0; --i) {
                final RichTextItem item = (RichTextItem)ChatScreen.historyItems.elementAt(i);
                items[i] = item;
            }
            ChatScreen.historyList.setItems(0, items);
        }
        else {
            ChatScreen.historyList.setItems(0, new Widget[0]);
        }
        if (ChatScreen.historyList.getItems().length > 0) {
            (ChatScreen.historyList).enabled = true;
        }
        ChatScreen.historyList.setFocused(focused);
    }
    
    /**
     * Does nothing when the history is already empty.
     */
    public static void clearHistory() {
        if (ChatScreen.historyItems != null && ChatScreen.historyItems.size() > 0) {
            ChatScreen.historyItems.removeAllElements();
            ChatScreen.historyList.setItems(0, new Widget[0]);
        }
    }
    
    /**
     * Expanded, the panel fills the target height minus the command bar at 0,0 with the toolbar
     * below the history list; collapsed, it takes half the target height at the saved position.
     */
    private void updateLayout() {
        if (ChatScreen.showHistory) {
            this.rightBar.setChild(this.closeItem, 1);
            this.setSize(this.width, this.chatTarget.getHeight() - CommandBar.barHeight);
            this.setPosition(0, 0);
            this.toolbar.setPosition(12, 9 + ChatScreen.historyList.getHeight() - 0);
            this.backgroundPanel.setPosition(0, ChatScreen.historyList.getY() + ChatScreen.historyList.getHeight() - 0);
        }
        else {
            this.rightBar.setChild(this.expandItem, 1);
            this.setSize(this.width, this.chatTarget.getHeight() / 2);
            this.setPosition(ChatScreen.savedX, ChatScreen.savedY);
            this.toolbar.setPosition(12, 9);
            this.backgroundPanel.setPosition(0, 0);
        }
        this.rightBar.setFocused(false);
        // The input field and phrase list are repositioned after the toolbar so they move with it
        // in both layouts.
        this.inputField.setPosition(6, this.toolbar.getY() + this.toolbar.getHeight() + 2);
        this.messageList.setPosition(this.messageList.getX(), this.inputField.getY() + this.inputField.getHeight());
    }
    
    /**
     * A null target only stores null and does nothing else.
     */
    public void attachTo(final CommandBar chatTarget) {
        this.chatTarget = chatTarget;
        if (this.chatTarget != null) {
            this.chatTarget.addOverlay(this);
            ChatScreen.historyList.setMargins(3, 3);
            ChatScreen.historyList.setPosition(0, 0);
            // The history list's height equals the panel's current y, so it fills the space above
            // where the panel was placed, e.g. y 160 gives a 160-pixel list.
            ChatScreen.historyList.setSize(this.width - 0, this.getY() + 0);
            ChatScreen.historyList.setOwner(this);
            ChatScreen.historyList.backgroundColor = 1389669;
            ChatScreen.historyList.fillColors = new int[] { 2707851, 2707851, 2707851 };
            ChatScreen.historyList.selectedBorderColor = 6129349;
            // Recorded before refreshLayout, which may move the panel to 0,0 when history is
            // expanded.
            ChatScreen.savedX = this.getX();
            ChatScreen.savedY = this.getY();
            this.refreshLayout();
            // Restore the focus and list position saved by detach()
            if (ChatScreen.savedListIndex >= 0) {
                this.setFocusIndex(ChatScreen.savedListIndex);
                if (this.getFocusedChild() instanceof ItemList2 && ChatScreen.savedSubIndex >= 0) {
                    final ItemList2 list2 = (ItemList2)this.getFocusedChild();
                    list2.selectIndex(ChatScreen.savedSubIndex);
                    list2.setScrollPos(ChatScreen.savedScroll);
                }
                this.updateCommands();
            }
        }
    }
    
    /**
     * Saves focus, selection and scroll for the next attachTo. The sub-index and scroll are only
     * updated when a list has focus. onLeave() then stores the draft.
     */
    public void detach() {
        if (this.chatTarget != null) {
            ChatScreen.savedListIndex = this.getFocusIndex();
            if (this.getFocusedChild() instanceof ItemList2) {
                final ItemList2 list2 = (ItemList2)this.getFocusedChild();
                ChatScreen.savedSubIndex = list2.getSelectedIndex();
                ChatScreen.savedScroll = list2.getScrollPos();
            }
            // chatTarget is cleared before onLeave, so a second detach call does nothing.
            this.chatTarget.removeOverlay(this);
            this.chatTarget = null;
            this.onLeave();
        }
    }
    
    public boolean handleKey(final int keyCode, final int gameAction) {
        // FIRE is game action 8; key code 53 is KEY_NUM5, which is excluded here, and the shortcut
        // applies only with the input field focused, no overlay open and no command in progress.
        if (!this.inCommand && this.getOverlayCount() == 0 && gameAction == 8 && keyCode != 53 && this.getFocusedChild() == this.inputField) {
            final String text = this.inputField.getText();
            if (text == null || text.length() <= 0) {
                // In game type 173 the key is swallowed on empty input rather than passed on.
                if (173 == Config.gameType) {
                    return true;
                }
            }
            else {
                // Non-empty input goes through the same send path as the centre soft key.
                this.dispatchEvent(this.sendItem, this);
                return true;
            }
        }
        if (super.handleKey(keyCode, gameAction)) {
            return true;
        }
        // Key code 48 is KEY_NUM0; it closes the chat only when no child consumed it.
        if (keyCode == 48) {
            this.detach();
            return true;
        }
        return false;
    }
    
    /**
     * Soft keys follow the focus, so they are recomputed on every focus change.
     */
    public void onFocusChanged(final Widget oldFocus, final Widget newFocus) {
        super.onFocusChanged(oldFocus, newFocus);
        this.updateCommands();
    }
    
    /**
     * Chooses the left, right and centre soft keys from what has focus, then shows or clears the
     * placeholder in the input field.
     */
    private void updateCommands() {
        if (this.getFocusedChild() == this.inputField) {
            if (173 == Config.gameType) {
                this.setButtons(null, this.backItem);
            }
            else {
                this.setButtons(this.editItem, this.backItem);
            }
            this.setCenterCommand(this.sendItem);
        }
        else if (this.getFocusedChild().getFocusedChild() != this.leftBar && this.getFocusedChild().getFocusedChild() != this.rightBar) {
            if (this.getFocusedChild() == this.messageList) {
                this.setButtons(this.copyItem, this.backItem);
                this.setCenterCommand(this.sendItem);
            }
            else if (this.getFocusedChild() == ChatScreen.historyList) {
                // History entries can be copied but not sent, so the centre command is removed.
                this.setButtons(this.copyItem, this.backItem);
                this.setCenterCommand(null);
            }
        }
        else {
            this.setButtons(this.selectItem, this.backItem);
            this.setCenterCommand(null);
        }
        // The hint text is a placeholder shown only while the input field is unfocused and empty
        if (this.getFocusedChild() == this.inputField) {
            // Identity comparison: only the exact hintText instance set below is cleared, not
            // typed text that happens to match it.
            if (this.inputField.getText() == this.hintText) {
                this.inputField.setText(this.emptyText);
            }
        }
        else if (this.inputField.getText() == null || this.inputField.getText().length() == 0) {
            this.inputField.setText(this.hintText);
        }
    }
    
    private void restoreSelection() {
        if (this.messageList != null) {
            this.messageList.selectIndex(ChatScreen.savedMessageIndex);
        }
    }

    /**
     * Ignores anything that is not a TextBox; newlines are stripped and the caret is kept for
     * later emoticon insertion.
     */
    public void captureTextBox(final Displayable displayable) {
        if (displayable instanceof TextBox) {
            final TextBox textBox = (TextBox)displayable;
            this.caretPos = textBox.getCaretPosition();
            this.inputField.setTextLayout(TextInput.stripNewlines(textBox.getString()), this.inputField.centered);
        }
    }

    private void appendText(final TextInput field, String text) {
        if (text == null) {
            text = "";
        }
        if (field.getText() == this.hintText) {
            field.setText("");
        }
        final String result = new StringBuffer().append(field.getText()).append(text).toString();
        if (result.length() > field.getMaxLength()) {
            field.setTextLayout(field.getText(), true);
            return;
        }
        field.setTextLayout(result, true);
    }

    /**
     * Position outside 0 to length-1 appends; e.g. text "abc", position 1 and insert "X" give
     * "aXbc". A result over the maximum length leaves the old text, laid out again.
     */
    private void insertText(final TextInput field, final int position, String insert) {
        if (insert == null) {
            insert = "";
        }
        // The placeholder is removed first so it never becomes part of the result.
        if (field.getText() == this.hintText) {
            field.setText("");
        }
        final String text = field.getText();
        String result;
        if (position < 0 || position >= text.length()) {
            result = new StringBuffer().append(text).append(insert).toString();
        }
        else {
            final String head = text.substring(0, position);
            final String tail = text.substring(position);
            result = new StringBuffer().append(head).append(insert).append(tail).toString();
        }
        if (result.length() > field.getMaxLength()) {
            field.setTextLayout(field.getText(), true);
            return;
        }
        field.setTextLayout(result, true);
    }

    /**
     * Puts an emoticon code chosen in EmoticonAddForm into the input at the caret position.
     */
    public void insertEmoticon(final String code) {
        this.insertText(this.inputField, this.caretPos, code);
    }
    
    /**
     * Replaces the input text, moves focus to the input field and refreshes the soft keys, which
     * also keeps the placeholder from returning.
     */
    private void commitText(final TextInput field, final String text) {
        field.setTextLayout(text, true);
        this.setFocusChild(field);
        this.updateCommands();
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
        this.inCommand = true;
        if (command == this.emojiCommand) {
            // The TextBox text is copied back first so it survives the trip to the emoticon form.
            this.captureTextBox(displayable);
            this.dispatchEvent(this.leftBar, null);
        }
        else if (command == this.cancelCommand) {
            this.inputField.setText("");
            // Cancel clears the text before returning to the target screen.
            MainApp.show(this.chatTarget);
            this.inCommand = false;
        }
        else if (command == this.sendCommand) {
            this.captureTextBox(displayable);
            // The target is shown before the send event, and that send path detaches the overlay
            // and clears the draft.
            MainApp.show(this.chatTarget);
            this.dispatchEvent(this.sendItem, null);
            this.inCommand = false;
        }
    }
    
    /**
     * When the native TextBox is current, its text is the newest input, since captureTextBox
     * copies it only on a command; otherwise the input field text is kept.
     */
    public void onLeave() {
        super.onLeave();
        final Displayable current = MainApp.getInstance().getDisplay().getCurrent();
        if (current != null && current instanceof TextBox) {
            ChatScreen.draftText = ((TextBox)current).getString();
        }
        else {
            ChatScreen.draftText = this.inputField.getText();
        }
    }
    
    /**
     * historyList is a child only while expanded; it takes focus when it has entries and is
     * disabled when empty.
     */
    public void refreshLayout() {
        this.updateLayout();
        if (ChatScreen.showHistory) {
            refreshHistory();
            this.addChild(ChatScreen.historyList);
            if (ChatScreen.historyList.getItems().length > 0) {
                (ChatScreen.historyList).enabled = true;
                this.setFocusChild(ChatScreen.historyList);
                this.updateCommands();
            }
            else {
                (ChatScreen.historyList).enabled = false;
            }
        }
        else {
            this.removeChild(ChatScreen.historyList);
        }
    }
    
    /**
     * Children and the superclass get the first chance; otherwise events are told apart by
     * comparing the object with the item and bar fields.
     */
    public boolean dispatchEvent(final Object o, final Widget source) {
        if (super.dispatchEvent(o, source)) {
            return true;
        }
        if (o == this.backItem) {
            this.detach();
            return true;
        }
        if (o == this.sendItem) {
            // From the input field, non-empty text goes out as a phrase index for game type 173
            // and as free text otherwise; from the phrase list the first line is always sent as
            // free text.
            if (this.getFocusedChild() == this.inputField) {
                if (this.inputField.getText() != null && this.inputField.getText().length() > 0) {
                    if (173 == Config.gameType) {
                        this.sendPhrase(this.inputField.getText());
                    }
                    else {
                        this.sendMessage(this.inputField.getText());
                    }
                }
            }
            else if (this.getFocusedChild() == this.messageList) {
                this.sendMessage(((RichTextItem)this.messageList.getFocusedChild()).getFirstLine());
                ChatScreen.savedMessageIndex = this.messageList.getSelectedIndex();
            }
            this.detach();
            // Cleared after detach(), because detach() runs onLeave(), which would otherwise keep
            // the sent text as the draft.
            ChatScreen.draftText = null;
            return true;
        }
        // The phrase list gives its first line; the history list gives the plain text stored by
        // addMessage, without the header.
        if (o == this.copyItem) {
            if (this.getFocusedChild() == this.messageList) {
                final Widget focused = this.messageList.getFocusedChild();
                if (focused instanceof RichTextItem) {
                    final String firstLine = ((RichTextItem)focused).getFirstLine();
                    ChatScreen.savedMessageIndex = this.messageList.getSelectedIndex();
                    this.commitText(this.inputField, firstLine);
                }
            }
            else if (this.getFocusedChild() == ChatScreen.historyList) {
                final Widget focused = ChatScreen.historyList.getFocusedChild();
                if (focused instanceof RichTextItem) {
                    final String text = (String)((RichTextItem)focused).getObjectData(0);
                    this.commitText(this.inputField, text);
                }
            }
            return true;
        }
        if (o == this.selectItem) {
            // Forwards select to whichever toolbar bar has focus, reusing that bar's own event
            // branch.
            if (this.getFocusedChild().getFocusedChild() == this.leftBar) {
                this.dispatchEvent(this.leftBar, null);
            }
            else if (this.getFocusedChild().getFocusedChild() == this.rightBar) {
                this.dispatchEvent(this.rightBar, null);
            }
            return true;
        }
        if (o == this.editItem) {
            // Opens the native editor filled with the current input text.
            this.inputField.showInputBoxWith(this.inputField.getText());
            return true;
        }
        if (o == this.leftBar || o == this.emojiItem) {
            // In game type 173 the emoticon form is not offered, but the event is still consumed.
            if (Config.gameType != 173) {
                final EmoticonAddForm emojiForm = new EmoticonAddForm(this);
                emojiForm.setReturnScreen(this.chatTarget);
                MainApp.show(emojiForm);
            }
            return true;
        }
        if (o == this.rightBar) {
            // Flips the shared toggle and relays out, adding or removing the history list.
            ChatScreen.showHistory = !ChatScreen.showHistory;
            this.refreshLayout();
            return true;
        }
        // An event from the phrase list itself sends the focused phrase, as an index for game type
        // 173, then records the choice and detaches.
        if (source == this.messageList) {
            if (173 == Config.gameType) {
                this.sendPhrase(((RichTextItem)this.messageList.getFocusedChild()).getFirstLine());
            }
            else {
                this.sendMessage(((RichTextItem)this.messageList.getFocusedChild()).getFirstLine());
            }
            ChatScreen.savedMessageIndex = this.messageList.getSelectedIndex();
            this.detach();
            return true;
        }
        return false;
    }

    /**
     * Builds packet 124/10 with the text as UTF-16 and hands it to the game connection.
     */
    public void sendMessage(final String text) {
        final DataWriter writer = SocketClient.buildPacket((short)124, (short)10);
        final char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        // Payload: length, a 0xFE 0xFF marker, then the text as two bytes per char
        writer.writeShortBE((short)(2 + 2 * chars.length));
        writer.writeByte(-2);
        writer.writeByte(-1);
        final byte[] bytes = new byte[2 * chars.length];
        ByteCodec.writeChars(bytes, 0, chars, 0, chars.length);
        writer.writeBytes(bytes);
        MainApp.getGameApp().sendData(writer.toByteArray2());
    }

    /**
     * Null text sends nothing; otherwise the phrase index is sent and the text is stored in
     * LandlordTable.contact.
     */
    public void sendPhrase(final String text) {
        if (text == null) {
            return;
        }
        int index = -1;
        // Requires chatHistory to be non-null. With duplicates the first match wins.
        for (int j = 0; j < Config.chatHistory.size(); ++j) {
            if (text.equals((String)Config.chatHistory.elementAt(j))) {
                index = j;
                break;
            }
        }
        // Phrases are sent by their 1-based index, 0 when not in the list
        MainApp.getGameApp().sendData(this.buildPhraseRequest(index + 1));
        LandlordTable.contact = text;
    }

    /**
     * beginLength and endLength wrap a length field around the bytes written between them; the
     * index is little-endian, e.g. 3 gives 03 00 00 00, and null is returned when buildPacket
     * returns null.
     */
    public byte[] buildPhraseRequest(final int phraseIndex) {
        byte[] packet = null;
        final DataWriter writer = SocketClient.buildPacket((short)123, (short)10);
        if (writer != null) {
            writer.beginLength();
            writer.writeByte(101);
            writer.writeIntLE(phraseIndex);
            writer.writeByte(0);
            writer.writeByte(0);
            writer.endLength(false);
            packet = writer.toByteArray2();
        }
        return packet;
    }
}
