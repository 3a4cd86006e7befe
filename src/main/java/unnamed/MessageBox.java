/*
 * Two-button box built on CommandBar. It holds a framed body widget and attaches itself as an
 * overlay of a parent widget, just above that parent's command bar. dispatchEvent matches button
 * events and forwards the ok data, the cancel data or the center command to the owner, dismissing
 * first when closeOnButton is set. A timeout checked from layout can dismiss the box either by
 * wall-clock time or by counting layout calls as 100 ms each. showMessage builds a one-button
 * notice over the current screen.
 */
package unnamed;

public class MessageBox extends CommandBar {
    public boolean closeOnButton = true;
    public boolean visible2 = true;

    private Object data;
    private Object cancelData;
    protected Widget overlayParent;
    private long timeoutMs = -1;
    private long startTime;
    private boolean autoClose;
    private Widget cancelButton = new RichTextItem("\u5426");
    private Widget okButton = new RichTextItem("\u662f");
    private Widget body;
    protected FramePanel board;

    public MessageBox(String message, Widget parent, Object data) {
        this.pageGap = 1;
        this.edgePadding = 1;
        // The frame is added before any content, so it sits underneath the body widget.
        this.board = new FramePanel();
        addChild(this.board);

        setOwner(parent);
        setData(data);
        setButtons(this.okButton, this.cancelButton);
        setSeparatorColors(null);
        setButtonSize(this.buttonWidth, -1);

        // The box height is fifteen twentieths of the engine height; a 320-pixel engine gives 240.
        int height = BaseApp.engine.getHeight();
        setSize(this.width, height * 15 / 20);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setCancelData(Object obj) {
        this.cancelData = obj;
    }

    public void setButtons(Widget left, Widget right) {
        super.setButtons(left, right);
        this.cancelButton = right;
        this.okButton = left;
        this.barHeightCurrent = 0;
    }

    public TextEditor createLabel(String text) {
        return createLabel(text, true);
    }

    /**
     * The label's height is its wrapped text plus the vertical margin on both sides. A text that
     * fits on one line switches the view to mode 1. The label replaces any existing body.
     */
    public TextEditor createLabel(String text, boolean autoWrap) {
        TextEditor label = new TextEditor();
        label.setMargins(12, 20);
        label.setTextLayout(text, autoWrap);
        label.setSize(label.getWidth(), label.getTextView().getHeight() + 2 * label.marginY);
        label.setEditing(false);
        if (label.getTextView().getLines().length == 1) {
            label.getTextView().setMode(1);
        }
        label.setTextColor(8110591);
        setContent(label);
        return label;
    }

    /**
     * Passing null removes the old body and leaves the size unchanged. A new body resizes the box
     * to the body's size and recomputes focus.
     */
    public void setContent(Widget newContent) {
        if (this.body != null) {
            removeChild(this.body);
        }
        this.body = newContent;
        if (newContent != null) {
            setSize(newContent.getWidth(), newContent.getHeight());
            addChild(newContent);
            refocus();
        }
    }

    /**
     * The frame is kept at the box's size so it always covers the whole box.
     */
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if (this.board != null) {
            this.board.setSize(width, height);
        }
    }

    public boolean dispatchEvent(Object eventData, Widget source) {
        // When there is no owner, the CommandBar handling is tried first. If it consumes the
        // event, the box closes (when closeOnButton is set) and nothing is forwarded.
        if (this.owner == null && super.dispatchEvent(eventData, source)) {
            if (this.closeOnButton) {
                dismiss();
            }
            return true;
        }

        Widget listener;
        if (this.cancelButton != null && this.cancelButton.equals(eventData)) {
            // The owner is copied into a local before dismiss, because dismiss sets owner to null
            // and the forward would otherwise be lost.
            listener = this.owner;
            if (this.closeOnButton) {
                dismiss();
            }
            if (listener != null && this.cancelData != null) {
                listener.dispatchEvent(this.cancelData, source);
            }
            return true;
        }

        if (this.okButton != null && this.okButton.equals(eventData)) {
            listener = this.owner;
            if (this.closeOnButton) {
                dismiss();
            }
            // When no data was set, the ok button itself is sent as the payload.
            Object payload = this.data != null ? this.data : this.okButton;
            if (listener != null && payload != null) {
                listener.dispatchEvent(payload, source);
            }
            return true;
        }

        if (this.centerCommand != null && this.centerCommand.equals(eventData)) {
            listener = this.owner;
            if (this.closeOnButton) {
                dismiss();
            }
            if (listener != null && this.centerCommand != null) {
                listener.dispatchEvent(this.centerCommand, source);
            }
            return true;
        }

        return false;
    }

    public void confirmParent() {
        setParent(this.owner);
    }

    public void setParent(Widget parent) {
        if (this.overlayParent != null) {
            this.overlayParent.removeOverlay(this);
        }
        this.overlayParent = parent;
        if (this.overlayParent != null) {
            // place the box just above the parent's command bar
            int x = 0;
            // y = parent height - parent bar height - box height. For example, 320 - 30 - 240 puts
            // the box at y 50. A parent that is not a CommandBar is assumed to have a bar of
            // barHeightFull.
            int parentBar = this.overlayParent instanceof CommandBar ? ((CommandBar) this.overlayParent).getBarHeight() : CommandBar.barHeightFull;
            int y = this.overlayParent.getHeight() - parentBar - getHeight();
            setPosition(x, y);

            // The box is removed before being added whenever the parent already has overlays, so
            // re-attaching to the same parent does not list it twice.
            if (this.overlayParent.getOverlayCount() > 0) {
                this.overlayParent.removeOverlay(this);
            }
            this.overlayParent.addOverlay(this);
        }
    }

    public boolean isParentless() {
        return this.overlayParent == null;
    }

    /**
     * Clearing owner as well as overlayParent means any button event after a dismiss is forwarded
     * to no one.
     */
    public void dismiss() {
        if (this.overlayParent != null) {
            this.overlayParent.removeOverlay(this);
        }
        this.overlayParent = null;
        this.owner = null;
    }

    public void startTimer(long duration) {
        startTimer(duration, false);
    }

    /**
     * With auto set, each layout call counts as 100 ms; otherwise elapsed wall-clock time is
     * compared with the duration. The default timeout of -1 means no timer.
     */
    public void startTimer(long duration, boolean auto) {
        this.autoClose = auto;
        this.timeoutMs = duration;
        this.startTime = System.currentTimeMillis();
    }

    public void layout() {
        super.layout();
        if (this.timeoutMs >= 0L) {
            if (this.autoClose) {
                // Example: a 250 ms auto timer goes to 150, then 50, then -50, so the box is
                // dismissed on the third layout call.
                this.timeoutMs -= 100L;
                if (this.timeoutMs < 0L) {
                    dismiss();
                }
            } else {
                long now = System.currentTimeMillis();
                if (now - this.startTime > this.timeoutMs) {
                    dismiss();
                }
            }
        }
    }

    public static MessageBox showMessage(String message) {
        return showMessage(null, message);
    }

    public static MessageBox showMessage(String title, String message) {
        return showMessage(title, message, true);
    }

    public static MessageBox showMessage(String title, String message, boolean autoWrap) {
        // The box's owner and overlay parent are both set to the current screen. The screen gets a
        // single left button and no right one, and is then passed back to BaseApp.show.
        MessageBox dialog = new MessageBox(title, BaseApp.getCurrentScreen(), null);
        dialog.createLabel(message, autoWrap);
        dialog.setButtons(new RichTextItem("\u786e\u5b9a"), null);
        dialog.confirmParent();
        BaseApp.show(BaseApp.getCurrentScreen());
        return dialog;
    }
}
