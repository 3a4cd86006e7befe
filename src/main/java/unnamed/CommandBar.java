/*
 * Lays out a screen with an optional header strip on top, a content rectangle in the middle and a
 * command bar at the bottom with left, right and center commands. When no center command is set,
 * the bar can show the time instead. setSize recomputes the content rectangle from the margins,
 * the header height and the current bar height, and every setter that changes one of these calls
 * it again. A key or tap marks a command as pressed through setPressed; layout then counts frames,
 * requesting repaints so the command is drawn shifted, and only afterwards passes it to
 * dispatchEvent. A bar-less CommandBar shown on top lends its commands to this bar, which paints
 * them.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

public class CommandBar extends Widget {
    /**
     * One label shared by every instance; long data slot 0 holds the minute count of its last text
     * update, so all bars share one refresh per minute.
     */
    public static final RichTextItem clockLabel;
    /**
     * Font height plus 4; used by setContentTextAligned as the header height, never below 24.
     */
    public static final int barHeight;
    /**
     * Width of a fixed label string in the text font; this is the default button slot width.
     */
    public static final int okWidth;
    /**
     * Font height plus 10; the default bar height, restored by setButtons when the bar was at 0.
     */
    public static final int barHeightFull;
    /**
     * Gap between the left or right edge and its button slot.
     */
    public int edgePadding;
    public int pageGap;
    protected int buttonWidth;
    /**
     * Height of the bottom bar; at 0 or less nothing is painted by paintButtons, and the commands
     * are instead hit-tested in the coordinates of the bar that paints them.
     */
    protected int barHeightCurrent;
    public static final int[] palette;
    /**
     * When set, paintButtons reads six entries: 0 and 1 for two lines, 2 to 5 for two gradients; a
     * non-null value can also turn on the clock.
     */
    private int[] separatorColors;
    /**
     * contentLeft to contentHeight are derived by setSize and are overwritten on each call, so
     * writing them directly does not last.
     */
    public int contentLeft;
    public int contentTop;
    public int contentWidth;
    public int contentHeight;
    public int marginX;
    public int marginY;
    public Widget content;
    public Widget leftCommand;
    public Widget rightCommand;
    public Widget centerCommand;
    /**
     * Lets fire trigger the left command when no center command took it first.
     */
    public boolean acceptsFireKey;
    public boolean wrapsSelection;
    public boolean showClock;
    private Widget menuWidget;
    private Widget backCommand;
    private Widget altBackCommand;
    public Widget overlay;
    /**
     * pressedTarget, pressedSource and pressFrames form the press state that layout counts down
     * and then dispatches.
     */
    private Object pressedTarget;
    private Widget pressedSource;
    private int pressFrames;
    private boolean contentFramed;
    
    /**
     * The shared clock label's color is set again on every construction; setSize runs last so the
     * content rectangle reflects the margins of 3 and the full bar height.
     */
    public CommandBar() {
        super();
        CommandBar.clockLabel.textColor = 7845099;
        this.edgePadding = 1;
        this.pageGap = 2;
        this.buttonWidth = CommandBar.okWidth;
        this.barHeightCurrent = CommandBar.barHeightFull;
        this.separatorColors = null;
        this.marginX = 0x3;
        this.marginY = 0x3;
        this.acceptsFireKey = true;
        this.setSize(this.width, this.height);
    }
    
    /**
     * Replaces the header and re-lays out; passing null removes the header, so the content area
     * then starts at marginY.
     */
    public void setContent(final Widget content) {
        // Only text content is framed; content of another type clears the frame.
        this.contentFramed = false;
        if (content != null && content instanceof RichTextItem) {
            this.contentFramed = true;
        }
        this.content = content;
        this.setSize(this.width, this.height);
    }
    
    public void setContentText(final Sprite sprite, final String text) {
        this.setContentTextAligned(sprite, text, 1);
    }
    
    /**
     * With both arguments null the header is removed; otherwise the text is stripped and wrapped
     * in a label of barHeight, for example font height 16 gives 20, which is raised to 24.
     */
    public void setContentTextAligned(final Sprite sprite, final String text, final int align) {
        Widget content = null;
        if (sprite != null || text != null) {
            content = new RichTextItem(RichTextItem.stripMeta(text));
            final RichTextItem label = (RichTextItem)content;
            label.setMode(align);
            label.textColor = 10671359;
            label.height = CommandBar.barHeight;
            if (label.height < 24) {
                label.height = 24;
            }
        }
        this.setContent(content);
    }
    
    /**
     * Created lazily once and then reused, so isBackCommand's identity test matches the instance
     * handed out here.
     */
    public RichTextItem getBackCommand() {
        if (this.backCommand == null) {
            this.backCommand = new RichTextItem("\u8fd4\u56de");
        }
        return (RichTextItem)this.backCommand;
    }
    
    @Override
    public void setSize(final int w, final int h) {
        super.setSize(w, h);
        if (this.content != null) {
            // The header is stretched to the full width at the widget's origin but keeps its own
            // height.
            this.content.setBounds(0, 0, w, this.content.getHeight());
        }
        this.contentLeft = this.marginX;
        // Example: width 240, height 320, header 24, margins 3, bar 26 give contentTop 27,
        // contentWidth 234 and contentHeight 320 - 27 - 3 - 26 = 264.
        this.contentTop = this.getContentHeight() + this.marginY;
        this.contentWidth = super.getWidth() - (this.marginX << 1);
        this.contentHeight = super.getHeight() - this.contentTop - this.marginY - this.barHeightCurrent;
    }
    
    public void setMargins(final int marginX, final int marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
        this.setSize(this.width, this.height);
    }
    
    /**
     * Writes the header's height field directly and then re-lays out; without a header only the
     * re-layout happens.
     */
    public void setContentHeight(final int height) {
        if (this.content != null) {
            this.content.height = height;
        }
        this.setSize(this.width, this.height);
    }
    
    public int getContentHeight() {
        return (this.content != null) ? this.content.getHeight() : 0;
    }
    
    public int getBarHeight() {
        return this.barHeightCurrent;
    }
    
    public void setSeparatorColors(final int[] separatorColors) {
        this.separatorColors = separatorColors;
    }
    
    /**
     * A height of 0 with a left or right command present is turned back to the full height by
     * setButtons.
     */
    public void setButtonSize(final int buttonWidth, final int barHeightCurrent) {
        this.barHeightCurrent = barHeightCurrent;
        this.buttonWidth = buttonWidth;
        this.setButtons(this.leftCommand, this.rightCommand);
    }
    
    public void setButtons(final Widget leftCommand, final Widget rightCommand) {
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
        // Only a height of exactly 0 is restored; a negative height is kept.
        if (this.barHeightCurrent == 0 && (leftCommand != null || rightCommand != null)) {
            this.barHeightCurrent = CommandBar.barHeightFull;
            this.buttonWidth = CommandBar.okWidth;
            this.setSize(this.width, this.height);
        }
        this.applyDefaultColor(leftCommand);
        this.applyDefaultColor(rightCommand);
    }
    
    /**
     * A text color of 0 counts as unset, so a command meant to be drawn in color 0 gets the
     * default color instead.
     */
    public void applyDefaultColor(final Widget widget) {
        if (widget != null && widget instanceof RichTextItem) {
            final RichTextItem richTextItem = (RichTextItem)widget;
            if (richTextItem.textColor == 0) {
                richTextItem.textColor = 3786239;
            }
        }
    }
    
    public void setCenterCommand(final Widget centerCommand) {
        this.centerCommand = centerCommand;
        this.applyDefaultColor(centerCommand);
    }
    
    @Override
    public void paintOverChildren(final Graphics graphics) {
        // Header first, then buttons, then the superclass, so whatever the superclass paints here
        // lies over the bar.
        if (this.content != null) {
            if (this.contentFramed) {
                final int x = 0;
                final int y = 0;
                final int width = this.width;
                final int w = width - x;
                final int contentH = this.content.getHeight();
                // The top half rounds up and the bottom half rounds down so they add up to the
                // header height: 25 gives 13 and 12, with the dividing line at row 13.
                final int topHalf = (contentH + 1) / 2;
                TextUtil.fillGradient(graphics, x, y, w, topHalf, 1801911, 808835, true);
                final int midY = y + topHalf;
                TextUtil.fillGradient(graphics, x, midY, w, contentH / 2, 809092, 15713, true);
                graphics.setColor(1138573);
                graphics.drawLine(x, midY, x + w, midY);
            }
            this.content.paint(graphics);
        }
        this.paintButtons(graphics);
        super.paintOverChildren(graphics);
    }
    
    public void paintButtons(final Graphics graphics) {
        if (this.barHeightCurrent > 0) {
            Widget leftCommand = this.leftCommand;
            Widget rightCommand = this.rightCommand;
            Widget centerCommand = this.centerCommand;
            // The application-wide overlay is preferred; this widget's own overlay is used only
            // when there is none.
            Widget popup = MainApp.getInstance().getTopOverlay();
            if (popup == null) {
                popup = this.getTopOverlay();
            }
            // a bar-less command bar on top lends its commands to this bar
            CommandBar commandBar = this;
            // Any overlay hides this bar's left and right commands; the center command stays
            // unless a bar-less CommandBar lends all three.
            if (popup != null) {
                leftCommand = null;
                rightCommand = null;
                if (popup instanceof CommandBar) {
                    final CommandBar other = (CommandBar)popup;
                    if (other != null && other.barHeightCurrent <= 0) {
                        commandBar = other;
                        leftCommand = other.leftCommand;
                        rightCommand = other.rightCommand;
                        centerCommand = other.centerCommand;
                    }
                }
            }
            // without a center command the bar shows the current time
            if (centerCommand == null && (this.showClock || (this.height == this.defaultHeight && this.barHeightCurrent == CommandBar.barHeightFull && this.separatorColors != null))) {
                // Whole minutes since the epoch; the text is rebuilt only when this count has
                // advanced past the one stored on the shared label.
                final long minute = System.currentTimeMillis() / 60000L;
                if (minute - CommandBar.clockLabel.getLongData(0) >= 1L) {
                    // The hour of the day and the minute are each padded to two digits; 9:05
                    // becomes "09:05".
                    final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                    final int minuteOfHour = calendar.get(Calendar.MINUTE);
                    final StringBuffer sb = new StringBuffer();
                    String hourText;
                    if (hourOfDay < 10) {
                        hourText = new StringBuffer().append("0").append(hourOfDay).toString();
                    }
                    else {
                        hourText = new StringBuffer().append("").append(hourOfDay).toString();
                    }
                    String minuteText;
                    if (minuteOfHour < 10) {
                        minuteText = new StringBuffer().append("0").append(minuteOfHour).toString();
                    }
                    else {
                        minuteText = new StringBuffer().append("").append(minuteOfHour).toString();
                    }
                    final String text = sb.append(hourText).append(":").append(minuteText).toString();
                    CommandBar.clockLabel.setText(text);
                    CommandBar.clockLabel.setLongData(0, minute);
                }
                centerCommand = CommandBar.clockLabel;
            }
            // Both lines sit at the top of the bar; for a bar of 26 they are at rows height-26 and
            // height-25, and the two 13-row gradients start at height-24 and height-12.
            if (this.separatorColors != null) {
                graphics.setColor(this.separatorColors[0]);
                graphics.drawLine(0, this.height - this.barHeightCurrent, this.width, this.height - this.barHeightCurrent);
                graphics.setColor(this.separatorColors[1]);
                graphics.drawLine(0, this.height - this.barHeightCurrent + 1, this.width, this.height - this.barHeightCurrent + 1);
                TextUtil.fillGradient(graphics, 0, this.height - this.barHeightCurrent + 2, this.width, this.barHeightCurrent / 2, this.separatorColors[2], this.separatorColors[3], true);
                TextUtil.fillGradient(graphics, 0, this.height - this.barHeightCurrent + this.barHeightCurrent / 2 + 1, this.width, this.barHeightCurrent / 2, this.separatorColors[4], this.separatorColors[5], true);
            }
            if (leftCommand != null) {
                // A pressed command is drawn one pixel right and one pixel down; the pressed state
                // is read from the bar that owns the commands, which can be the lending bar.
                final int offx = (commandBar.pressedTarget == leftCommand) ? 1 : 0;
                final int offy = 1;
                // Centers the label in its slot: slot 32, label 20 gives offset 6 and x = 1 + 6 =
                // 7; x is clamped at 0 when the label is wider than the slot.
                final int centerOffset = (this.buttonWidth - leftCommand.getWidth()) / 2;
                leftCommand.setPosition(Math.max(0, this.edgePadding + centerOffset + offx), this.getHeight() - Math.max(0, offy) - leftCommand.getHeight() + offx);
                leftCommand.paint(graphics);
            }
            if (rightCommand != null) {
                final int offx = (commandBar.pressedTarget == rightCommand) ? 1 : 0;
                final int offy = 1;
                final int centerOffset = (this.buttonWidth - rightCommand.getWidth()) / 2;
                int rightX = this.getWidth() - this.edgePadding - this.buttonWidth + centerOffset + offx;
                // A label wider than its slot is pulled back so it ends at the right edge.
                if (rightX + rightCommand.getWidth() > this.width) {
                    rightX = this.width - rightCommand.getWidth();
                }
                rightCommand.setPosition(rightX, this.getHeight() - Math.max(0, offy) - rightCommand.getHeight() + offx);
                rightCommand.paint(graphics);
            }
            if (centerCommand != null) {
                final int offx = (commandBar.pressedTarget == centerCommand) ? 1 : 0;
                final int offy = 1;
                // The center command is centered on the whole width, not on a slot.
                final int centerX = (this.width - centerCommand.getWidth()) / 2;
                centerCommand.setPosition(centerX + offx, this.getHeight() - Math.max(0, offy) - centerCommand.getHeight() + offx);
                centerCommand.paint(graphics);
            }
        }
    }
    
    @Override
    public boolean handleKey(final int keyCode, final int gameAction) {
        // Children get the key first. Game action 8 is Canvas.FIRE and key code 53 is KEY_NUM5, so
        // fire from any key but 5 goes to the center command and otherwise to the left one; a
        // disabled command still consumes the key.
        if (super.handleKey(keyCode, gameAction)) {
            return true;
        }
        // A right soft key with no right command falls through to false without trying the left
        // command.
        if (BaseApp.engine.isRightSoftKey(keyCode)) {
            if (this.rightCommand != null) {
                if (this.rightCommand.enabled) {
                    this.setPressed(this.rightCommand, this);
                }
                return true;
            }
        }
        else {
            if (keyCode != 53 && gameAction == 8 && this.centerCommand != null) {
                if (this.centerCommand.enabled) {
                    this.setPressed(this.centerCommand, this);
                }
                return true;
            }
            if ((BaseApp.engine.isLeftSoftKey(keyCode) || (this.acceptsFireKey && gameAction == 8)) && this.leftCommand != null) {
                if (this.leftCommand.enabled) {
                    this.setPressed(this.leftCommand, this);
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean handlePress(final int px, final int py) {
        int localX = px;
        int localY = py;
        final Widget topOverlay = this.getTopOverlay();
        CommandBar target = null;
        // With no overlay, this bar tests its own commands; a bar-less one with commands converts
        // the point by its own position, since its commands were positioned by the bar that
        // painted them.
        if (topOverlay == null && this.barHeightCurrent > 0) {
            target = this;
        }
        if (this.barHeightCurrent <= 0 && target == null && (this.leftCommand != null || this.rightCommand != null || this.centerCommand != null)) {
            target = this;
            localX = this.x + px;
            localY = this.y + py;
        }
        if (target != null) {
            final Widget leftCommand = target.leftCommand;
            final Widget rightCommand = target.rightCommand;
            final Widget centerCommand = target.centerCommand;
            // Each command is hit-tested with a box a button slot wide and 2 high around the point,
            // so a tap on the slot of a label narrower than it (a box's yes/no) still hits. Right is
            // tested before left and center, so right wins where they overlap. A disabled command
            // still consumes the press.
            final int reach = 1 + target.buttonWidth / 2;
            if (rightCommand != null && rightCommand.intersects(localX - reach, localY - 1, 2 * reach, 2)) {
                if (rightCommand.enabled) {
                    target.setPressed(rightCommand, this);
                }
                return true;
            }
            if (leftCommand != null && leftCommand.intersects(localX - reach, localY - 1, 2 * reach, 2)) {
                if (leftCommand.enabled) {
                    target.setPressed(leftCommand, this);
                }
                return true;
            }
            if (centerCommand != null && centerCommand.intersects(localX - reach, localY - 1, 2 * reach, 2)) {
                if (centerCommand.enabled) {
                    target.setPressed(centerCommand, this);
                }
                return true;
            }
        }
        return super.handlePress(px, py);
    }
    
    /**
     * Two frames: the next two layout passes repaint with the command drawn pressed, and the
     * second one dispatches it.
     */
    public void setPressed(final Object pressedTarget, final Widget pressedSource) {
        this.pressedTarget = pressedTarget;
        this.pressedSource = pressedSource;
        this.pressFrames = 2;
    }
    
    /**
     * The countdown is still armed, so two more repaints happen and dispatchEvent is then called
     * with null.
     */
    public void clearPressed() {
        this.pressedSource = (Widget)(this.pressedTarget = null);
        this.pressFrames = 2;
    }
    
    @Override
    public void layout() {
        super.layout();
        // the pressed command is dispatched after it has been drawn pressed
        if (this.pressFrames > 0) {
            GameCanvas.getInstance().requestRepaint();
            --this.pressFrames;
            if (this.pressFrames == 0) {
                this.dispatchEvent(this.pressedTarget, this.pressedSource);
                // Cleared after dispatch so the pressed offset is no longer drawn.
                this.pressedSource = (Widget)(this.pressedTarget = null);
            }
        }
    }
    
    @Override
    public int findNextEnabled() {
        // With wrapping, an empty result from the superclass is replaced by the first enabled
        // child, scanned from index 0.
        int next = super.findNextEnabled();
        final int childCount = this.getChildCount();
        if (this.wrapsSelection) {
            if (next == -1 && childCount > 1) {
                for (int i = 0; i <= childCount; ++i) {
                    final Widget child = this.getChild(i);
                    if (child != null && child.enabled) {
                        next = i;
                        break;
                    }
                }
            }
            // A list reached this way, wrapped or not, is reset to its first selectable item and
            // scrolled to the top.
            if (next >= 0) {
                final Widget target = this.getChild(next);
                if (target instanceof ItemList2) {
                    final ItemList2 list = (ItemList2)target;
                    list.selectIndex(list.findFirstSelectable());
                    if (list.isScrollable()) {
                        list.setScrollPos(0);
                    }
                }
            }
        }
        return next;
    }
    
    @Override
    public int findPrevEnabled() {
        // Mirrors findNextEnabled: it wraps to the last enabled child, selects the list's last
        // item and scrolls to its maximum minus the view height.
        int prev = super.findPrevEnabled();
        final int childCount = this.getChildCount();
        if (this.wrapsSelection) {
            if (prev == -1 && childCount > 1) {
                for (int i = childCount - 1; i >= 0; --i) {
                    final Widget child = this.getChild(i);
                    if (child != null && child.enabled) {
                        prev = i;
                        break;
                    }
                }
            }
            if (prev >= 0) {
                final Widget target = this.getChild(prev);
                if (target instanceof ItemList2) {
                    final ItemList2 list = (ItemList2)target;
                    list.selectIndex(list.findLastSelectable());
                    if (list.isScrollable()) {
                        list.setScrollPos(list.getScrollMax() - list.getViewHeight());
                    }
                }
            }
        }
        return prev;
    }
    
    public void setOverlay(final Widget overlay) {
        this.overlay = overlay;
    }
    
    public void setFocusParent(final Widget parent) {
        // Assigns the parent directly, without any attach step of the superclass.
        this.parent = parent;
    }
    
    public boolean isBackCommand(final Object o) {
        // An identity comparison against both back commands; null never matches, even when both
        // fields are null.
        return o != null && (this.backCommand == o || this.altBackCommand == o);
    }
    
    public void clearMenu() {
        // The stored menu is passed to BaseApp.show before it is forgotten.
        if (this.menuWidget != null) {
            BaseApp.show(this.menuWidget);
        }
        this.menuWidget = null;
    }
    
    public void setMenu(final Widget menuWidget) {
        this.menuWidget = menuWidget;
    }
    
    public Widget getMenu() {
        return this.menuWidget;
    }
    
    @Override
    public boolean dispatchEvent(final Object o, final Widget source) {
        // The superclass handles the event first; a back command is consumed here only while a
        // menu is attached.
        if (super.dispatchEvent(o, source)) {
            return true;
        }
        if (this.menuWidget != null && this.isBackCommand(o)) {
            this.clearMenu();
            return true;
        }
        return false;
    }
    
    @Override
    public boolean handleEvent(final int type, final Object o) {
        switch (type) {
            default: {
                // Every event type is offered to the overlay first and then to the menu; false
                // when neither exists or neither handles it.
                return (this.overlay != null && this.overlay.handleEvent(type, o)) || (this.menuWidget != null && this.menuWidget.handleEvent(type, o));
            }
        }
    }
    
    static {
        clockLabel = new RichTextItem();
        // Runs when the class loads, so BaseApp.textFont must already be set by then, or the
        // metrics cannot be read.
        barHeight = BaseApp.textFont.getHeight() + 4;
        okWidth = BaseApp.textFont.stringWidth("\u786e\u5b9a");
        barHeightFull = BaseApp.textFont.getHeight() + 6 + 4;
        palette = new int[] { 11085, 11085, 11085, 210782, 210782, 11085 };
    }
}
