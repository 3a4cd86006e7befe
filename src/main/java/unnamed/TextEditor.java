/*
 * Shows a block of text inside a scrolling Panel through a RichTextItem child. While editing is
 * on, the user can move a caret through the laid-out lines and open a native TextBox to replace
 * the text. setTextLayout is the only method that stores text: it masks the text in password mode,
 * lays it out, and resets the scroll and the caret, and commandAction sends the TextBox result
 * back through it. Caret movement skips #dd tokens. layout drives the caret-blink repaint and an
 * optional timed auto-scroll, while paintOverlay and paintOverChildren draw the caret and the
 * frames.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextEditor extends Panel implements CommandListener {
    // 输入框命令对象
    private Command cancelCommand;
    /**
     * Both commands are created lazily by openTextBox and then reused, so commandAction can
     * identify them by reference.
     */
    private Command okCommand;
    // 绘制外框/边框的开关
    public boolean outlined;
    /**
     * outlined and framed select which decorations paintOverChildren draws.
     */
    public boolean framed;

    // 输入控件绘制样式参数
    protected int frameColor = 0x5cc3c4;
    /**
     * Colors passed to the beveled border when framed is set.
     */
    protected int shadeColor = 0x4b8676;
    protected int highlightColor = 0xffffff;

    /**
     * The caret is a character offset within line caretLine of textView.getLines(), not an offset
     * within the whole text.
     */
    protected int caretOffset;
    protected int caretLine;

    /**
     * Auto-scroll state for layout. repeating turns it on, tickInterval is the minimum gap in ms
     * between steps, stepIndex selects the next line height to scroll by, and skipCount counts
     * ticks spent waiting at the top, up to skipLimit.
     */
    private boolean repeating;
    private int skipCount;
    private int skipLimit = 0;
    private int stepIndex = 0;
    private long lastTickTime;
    private long tickInterval;
    /**
     * A TextField constraint: PASSWORD masks the shown text, and the value is passed to the
     * TextBox.
     */
    protected int inputMode = 0;
    protected String title = "";
    /**
     * Character limit for the TextBox; a longer initial text is cut to this length.
     */
    protected int maxLength = 300;
    private boolean editing = false;
    public boolean centered;
    private final RichTextItem textView = new RichTextItem("");
    private String text;
    private Command[] extraCommands;
    private CommandListener commandListener;
    /**
     * The scroll position that layout moves toward, one pixel per call; -1 means no target is
     * pending.
     */
    private int targetPos = -1;
    private boolean showButtons = true;

    public TextEditor() {
        // The constructor passes 0, which setTextColor stores in textView.textColor.
        setTextColor(0);
        enabled = false;
        textView.setMode(4);
        // The child is sized to the panel's content area here and again on every setTextLayout.
        textView.setBounds(contentLeft, contentTop, contentWidth, contentHeight);
        addChild(textView);
    }

    public void setTextColor(int color) {
        textView.textColor = color;
    }

    public static String stripNewlines(String s) {
        // Line breaks become spaces, so "a\nb" gives "a b"; s must not be null.
        return s.replace('\n', ' ').replace('\r', ' ');
    }

    // 处理 TextBox 返回的命令并更新输入控件状态
    public void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            // 取消：直接返回游戏界面
            BaseApp.show(BaseApp.engine);
        } else if (command == okCommand) {
            // 确认：若为 TextBox，则将输入内容写入文本并重新布局
            if (displayable instanceof TextBox) {
                TextBox box = (TextBox) displayable;
                String input = stripNewlines(box.getString());
                setTextLayout(input, centered);
                moveCaretToEnd();
            }
            // 复位 UI 并回到游戏界面
            setScrollPos(0);
            BaseApp.show(BaseApp.engine);
        } else if (commandListener != null) {
            // 非内置命令：交给外部 CommandListener 处理
            commandListener.commandAction(command, displayable);
        }
    }

    // 将光标移动到文本末尾
    public void moveCaretToEnd() {
        String[] lines = textView.getLines();
        if (lines != null && lines.length != 0) {
            // 定位到最后一行
            caretLine = lines.length - 1;
            // 光标位置为该行末尾
            caretOffset = lines[caretLine].length();
        } else {
            // 无文本，重置光标
            caretLine = 0;
            caretOffset = 0;
        }
    }

    // 设置输入文本（按当前 centered 设置居中不居中）
    public void setText(String s) {
        setTextLayout(s, centered);
    }

    // 设置输入文本并根据 centered 参数选择左对齐/居中排版
    public void setTextLayout(String text, boolean centered) {
        // null is stored as empty text, so getText returns non-null after any call.
        if (text == null) {
            text = "";
        }
        this.text = text;
        this.centered = centered;

        // 布置文本视图区域
        textView.setBounds(contentLeft, contentTop, contentWidth, contentHeight);

        // 密码模式下使用星号隐藏输入内容
        String display = text;
        if (inputMode == TextField.PASSWORD) {
            // 根据字符数量生成对应星号串
            display = "";
            // Example: "abc" displays as "***". Only the display copy is masked; text keeps the
            // real input.
            for (int i = 0; i < text.length(); i++) {
                display = new StringBuffer().append(display).append('*').toString();
            }
        }

        // 以居中/左对齐方式设置文本并确保宽度符合滚动边距
        textView.setTextAligned(display, contentWidth, centered);
        // The first layout uses the full width. If the result is taller than the viewport and
        // scrolling is enabled, it is laid out again narrower by getBarWidth().
        if (!hideBar && getViewHeight() < textView.getHeight()) {
            textView.setTextAligned(display, contentWidth - getBarWidth(), centered);
        }

        // The scroll range is the height of the laid-out text.
        setContentLength(textView.getHeight());

        // 复位滚动并将光标移动到文本末尾
        setScrollPos(0);
        moveCaretToEnd();
    }

    public String getText() {
        return text;
    }

    public RichTextItem getTextView() {
        return textView;
    }

    // 进入/退出编辑模式
    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isEditing() {
        return editing;
    }

    // 判断光标当前是否在可视范围内（用于确保光标所在行可见）
    public boolean isCaretInView() {
        // Computes the caret's vertical position the same way getCaretY does, then checks that the
        // whole caret height lies inside the visible window.
        Font font = textView.font;
        int h = font.getHeight();
        int contentTopY = textView.getY() + textView.padY;
        String[] lines = textView.getLines();

        int y = contentTopY;
        for (int i = 0; i < caretLine; i++) {
            // Each line above the caret adds its height plus a 1-pixel gap.
            y += TextUtil.getStringHeight(lines[i], font, centered) + 1;
        }
        int caretCenterOffset = 0;
        if (caretLine < lines.length) {
            // Centers the caret in its line: a line height of 15 and a font height of 12 give (15
            // + 1 - 12) / 2 = 2.
            caretCenterOffset = (TextUtil.getStringHeight(lines[caretLine], font, centered) + 1 - h) / 2;
        }

        int caretTop = y + caretCenterOffset;
        int viewTop = getScrollPos();
        int viewHeight = getViewHeight();

        // 仅在完整命中可视矩形时返回 true
        return caretTop >= viewTop && (caretTop + h) <= (viewTop + viewHeight);
    }

    // 查找下一个“记号”起点（例如形如 #.. 的标记），用于按 token 快速跳转
    public int nextTokenStart() {
        String[] lines = textView.getLines();
        // Returns -1 when there is no current line or the caret is already at the end of its line.
        if (lines != null && caretLine >= 0 && caretLine < lines.length) {
            String line = lines[caretLine];
            if (line != null && caretOffset < line.length()) {
                int pos = caretOffset + 1;
                // Example: in "ab#12c" with the caret at 2, positions 3 and 4 are inside the
                // token, so the result is 5.
                while (isTokenAt(line, pos)) {
                    pos++;
                }
                return pos;
            }
        }
        return -1;
    }

    // 查找上一个“记号”起点
    public int prevTokenStart() {
        String[] lines = textView.getLines();
        if (lines != null && caretLine >= 0 && caretLine < lines.length) {
            String line = lines[caretLine];
            if (line != null && caretOffset > 0) {
                int pos = caretOffset - 1;
                // Example: in "ab#12c" with the caret at 5, positions 4 and 3 are skipped, giving
                // 2, the '#' itself.
                while (isTokenAt(line, pos)) {
                    pos--;
                }
                return pos;
            }
        }
        return -1;
    }

    // 判断位置 pos 是否位于某个 token（如 #.. 形式）内部或边界
    public boolean isTokenAt(String line, int pos) {
        // Position 0 and positions at or past the end of the line are never inside a token.
        if (pos != 0 && pos < line.length()) {
            // Only the nearest '#' at or before pos is checked, and it counts only if two digits
            // follow it. pos is inside when it is one or two past the '#', that is, between the
            // '#' and the first digit or between the two digits.
            int start = line.lastIndexOf('#', pos);
            if (start != -1 && line.length() >= start + 3 && Character.isDigit(line.charAt(start + 1)) && Character.isDigit(line.charAt(start + 2))) {
                int rel = pos - start;
                return rel == 1 || rel == 2;
            }
            return false;
        }
        return false;
    }

    // 处理按键事件（未编辑时交给滚动容器处理；编辑时方向键用于移动光标并在必要时打开 TextBox）
    public boolean handleKey(int keyCode, int action) {
        // The scrolling base class gets the key first; only keys it leaves unhandled move the
        // caret.
        if (super.handleKey(keyCode, action)) {
            return true;
        }
        if (text == null) {
            return false;
        }
        // When not editing, each case falls through to the later ones, whose editing checks also
        // fail, until the break in case 8 returns false.
        switch (action) {
            // Action 1 moves the caret up one line.
            case 1:
                if (isEditing()) {
                    String[] lines = textView.getLines();
                    if (caretLine > 0) {
                        caretLine--;

                        // A shorter line clamps the offset to its end, and an offset that lands
                        // inside a token jumps past the token.
                        if (caretOffset > lines[caretLine].length()) {
                            caretOffset = lines[caretLine].length();
                        }
                        if (isTokenAt(lines[caretLine], caretOffset)) {
                            int next = nextTokenStart();
                            if (next != -1) {
                                caretOffset = next;
                            }
                        }
                        // The key counts as handled only when the caret ends up fully visible.
                        return isCaretInView();
                    }
                    return false;
                }

            // Action 2 moves one position left, or back to the '#' of a token.
            case 2:
                if (isEditing()) {
                    if (caretOffset > 0) {
                        int prev = prevTokenStart();
                        if (prev != -1) {
                            caretOffset = prev;
                        }
                        return isCaretInView();
                    }
                    return false;
                }

            // Action 5 moves one position right, skipping past a token's digits.
            case 5:
                if (isEditing()) {
                    String[] lines = textView.getLines();
                    if (lines != null && caretLine < lines.length && caretOffset < lines[caretLine].length()) {
                        int next = nextTokenStart();
                        if (next != -1) {
                            caretOffset = next;
                        }
                        return isCaretInView();
                    }
                    return false;
                }

            // Action 6 moves down one line, with the same clamping as action 1.
            case 6:
                if (isEditing()) {
                    String[] lines = textView.getLines();
                    if (lines != null && caretLine + 1 < lines.length) {
                        caretLine++;

                        if (caretOffset > lines[caretLine].length()) {
                            caretOffset = lines[caretLine].length();
                        }
                        if (isTokenAt(lines[caretLine], caretOffset)) {
                            int next = nextTokenStart();
                            if (next != -1) {
                                caretOffset = next;
                            }
                        }
                        return isCaretInView();
                    }
                    return false;
                }

            // Action 8 opens the TextBox while editing.
            case 8: {
                if (isEditing()) {
                    showInputBox();
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public boolean handlePress(int x, int y) {
        // While editing, any press the base class does not take opens the TextBox.
        if (super.handlePress(x, y)) {
            return true;
        }
        if (isEditing()) {
            showInputBox();
            return true;
        }
        return false;
    }

    public void setShowButtons(boolean flag) {
        showButtons = flag;
    }

    public void setExtraCommands(Command[] cmds) {
        extraCommands = cmds;
    }

    public void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void showInputBoxWith(String initial) {
        openTextBox(title, initial, maxLength, inputMode);
    }

    public void showInputBox() {
        // The box starts from the stored text after RichTextItem.stripMeta.
        String initial = RichTextItem.stripMeta(getText());
        openTextBox(title, initial, maxLength, inputMode);
    }

    public void openTextBox(String title, String initial, int maxLength, int inputMode) {
        // Does nothing unless editing is on, so setEditing(true) must come first.
        if (!editing) {
            return;
        }

        // The passed limit replaces the field, so later showInputBox calls reuse it.
        this.maxLength = maxLength;
        // Example: with maxLength 300, a 305-character text opens as its first 300 characters.
        if (initial != null && initial.length() > maxLength) {
            initial = initial.substring(0, maxLength);
        }

        // A NUMERIC field opens the box with no input constraint.
        if (inputMode == TextField.NUMERIC) {
            inputMode = TextField.ANY;
        }

        TextBox textBox = new TextBox(title, initial, maxLength, inputMode);
        if (showButtons) {
            if (cancelCommand == null) {
                cancelCommand = new Command("取消", Command.BACK, 2);
            }
            if (okCommand == null) {
                okCommand = new Command("确定", Command.OK, 1);
            }

            textBox.addCommand(cancelCommand);

            textBox.addCommand(okCommand);
        }
        int i = 0;
        // Extra commands are added after the built-in ones; choosing one reaches commandListener
        // through commandAction.
        while (i < (extraCommands != null ? extraCommands.length : 0)) {
            textBox.addCommand(extraCommands[i]);
            i++;
        }
        // This object receives every command from the box.
        textBox.setCommandListener(this);
        BaseApp.show(textBox);
    }

    /**
     * interval is compared against differences of System.currentTimeMillis, so it is in
     * milliseconds.
     */
    public void setRepeat(boolean repeat, int interval) {
        this.repeating = repeat;
        tickInterval = interval;
    }

    /**
     * Called each time auto-scroll wraps back to the top; empty here, and a subclass can override
     * it.
     */
    public void onTickEnd() {
    }

    public void layout() {
        super.layout();
        if (editing && isFocused()) {
            // Repaints while the caret is shown, so the blink in paintOverlay keeps advancing.
            GameCanvas.getInstance().requestRepaint();
        }
        if (repeating) {
            long now = System.currentTimeMillis();
            // The first tick only records the time.
            if (lastTickTime == 0) {
                lastTickTime = now;
            } else if ((now - lastTickTime) > tickInterval) {
                lastTickTime = now;
                // maxY is the largest scroll position that still fills the view.
                int maxY = getScrollMax() - getViewHeight();
                targetPos = getScrollPos();
                // At the top, scrolling pauses for skipLimit ticks before it steps; with skipLimit
                // 0 it steps on the first tick.
                if (targetPos == 0) {
                    if (++skipCount <= skipLimit) {
                        return;
                    }
                    skipCount = 0;
                }

                int scrollAmount = 0;
                // stepIndex is pre-incremented, so entry 0 of getLineHeights() is never used as a
                // step. Once the entries run out, the step is 0.
                if (getTextView() != null && getTextView().getLineHeights() != null && stepIndex + 1 < getTextView().getLineHeights().length) {
                    scrollAmount = getTextView().getLineHeights()[++stepIndex];
                }
                // Example: at scroll 0 with line heights {0, 14, 16}, the first step targets 14
                // and the next one targets 30.
                targetPos += scrollAmount;
                // With no step left, the view returns to the top after skipLimit further ticks, the
                // steps start again and onTickEnd runs. With skipLimit 0 this happens on the first
                // such tick.
                if (scrollAmount == 0) {
                    if (++skipCount >= skipLimit) {
                        skipCount = 0;
                        stepIndex = 0;
                        targetPos = -1;
                        setScrollPos(0);
                        onTickEnd();
                    }
                    return;
                }
                // A target at or past the end jumps straight to maxY instead of sliding there.
                if (targetPos >= maxY) {
                    setScrollPos(maxY);
                    targetPos = -1;
                }
            }
        }

        // Moves one pixel per layout call toward a pending target, so a 14-pixel step takes 14
        // calls.
        if (targetPos != -1 && getScrollPos() != targetPos) {
            setScrollPos(getScrollPos() + 1);
            if (getScrollPos() == targetPos) {
                targetPos = -1;
            }
        }
    }

    public void paintOverlay(Graphics graphics) {
        super.paintOverlay(graphics);
        // The caret blinks: it is shown for 1000 ms of every 1500 ms while editing and focused.
        if (editing && isFocused() && (System.currentTimeMillis() % 1500L) < 1000L) {
            graphics.setColor(0x4444ff);
            int cx = getCaretX();
            int cy = getCaretY();
            graphics.drawLine(cx, cy + 1, cx, cy + textView.font.getHeight() - 1);
        }
    }

    public int getCaretX() {
        String[] lines = textView.getLines();
        String lineText;
        Font font = textView.font;
        // An out-of-range line falls back to an empty line and resets caretLine, so this getter
        // can change the caret.
        if (lines != null && caretLine < lines.length) {
            lineText = lines[caretLine];
        } else {
            lineText = "";
            caretLine = 0;
        }
        // The offset is clamped to the line length, which also corrects the stored caret.
        if (caretOffset > lineText.length()) {
            caretOffset = lineText.length();
        }
        int baseX = textView.getX();
        if (caretOffset > 0) {
            baseX += TextUtil.getStringWidth(lineText.substring(0, caretOffset), font, centered);
        } else {
            // At offset 0 the caret sits 1 pixel right of the text's left edge.
            baseX += 1;
        }
        // The caret is kept at least marginX + 2 pixels inside the right edge, so a long line
        // cannot push it outside the panel.
        if (baseX > width - marginX - 2) {
            baseX = width - marginX - 2;
        }
        return baseX;
    }

    public int getCaretY() {
        Font font = textView.font;
        String[] lines = textView.getLines();
        // Same computation as isCaretInView: the heights of the lines above plus 1-pixel gaps,
        // then centering within the caret's line.
        int baseY = textView.getY() + textView.padY;
        if (lines != null && caretLine < lines.length) {
            for (int i = 0; i < caretLine; i++) {
                baseY += TextUtil.getStringHeight(lines[i], font, centered) + 1;
            }
        }
        int verticalOffset = 0;
        if (lines != null && caretLine < lines.length) {
            verticalOffset = (TextUtil.getStringHeight(lines[caretLine], font, centered) + 1 - font.getHeight()) / 2;
        }
        return baseY + verticalOffset;
    }

    public void paintOverChildren(Graphics graphics) {
        // The frames are drawn before the base class paints its own overlay over the children.
        if (framed) {
            TextUtil.drawBeveledBorder(graphics, 0, 0, width - 1, height, frameColor, shadeColor, highlightColor, 2);
        }
        if (outlined) {
            graphics.setColor(0x98bef3);
            TextUtil.drawCornerFrame(graphics, 0, 0, width - 1, height, 2, 2);
        }
        super.paintOverChildren(graphics);
    }

}
