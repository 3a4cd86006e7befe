package unnamed;

/**
 * Login captcha page: the server's picture, an optional hint, a line for the typed code and
 * OK / Cancel. OK sends the code back to the server (415); the answer is the login reply (100) or a
 * hint (415 sub 11) followed by a new picture. Cancel returns to the screen set with setMenu, the
 * login screen, which closes the connection.
 *
 * Request 415 sub 10: short type (0 the typed code, 1 ask for a new picture), short captcha id,
 * short captcha kind, short length and the code's bytes (length 0 when asking for a picture).
 */
public class CaptchaDialog extends CommandBar {
    private static short captchaId;
    private static short captchaKind;
    private RichTextItem okButton = new RichTextItem("\u786e\u5b9a");
    private RichTextItem cancelButton = new RichTextItem("\u53d6\u6d88");
    private TextInput codeField = new TextInput("", 0, 8);

    public CaptchaDialog(Widget title, AnimatedSprite picture, String prompt, short captchaId, short captchaKind, FramePanel background) {
        CaptchaDialog.captchaId = captchaId;
        CaptchaDialog.captchaKind = captchaKind;
        this.setSeparatorColors(null);
        this.wrapsSelection = true;
        this.setContent(title);
        this.setBackgroundWidget(background);
        this.setButtons(this.okButton, this.cancelButton);
        int y = this.getContentHeight() + 20;
        picture.enabled = false;
        picture.setPosition((this.width - picture.getWidth()) / 2, y);
        this.addChild(picture);
        y += picture.getHeight() + 10;
        if (prompt != null && prompt.length() > 0) {
            final RichTextItem hint = new RichTextItem();
            hint.setTextAligned(prompt, this.width - 20, true);
            hint.textColor = 12209441;
            hint.enabled = false;
            hint.setPosition((this.width - hint.getWidth()) / 2, y);
            this.addChild(hint);
            y += hint.getHeight() + 10;
        }
        this.codeField.backgroundColor = 12642041;
        this.codeField.borderColor = 2583691;
        this.codeField.fillColor = 16777215;
        this.codeField.focusColor = 15909376;
        this.codeField.setPosition((this.width - this.codeField.getWidth()) / 2, y);
        this.addChild(this.codeField);
        this.setFocusChild(this.codeField);
    }

    /**
     * The login is over (or given up): a later request no longer names this captcha.
     */
    public static void reset() {
        captchaId = 0;
        captchaKind = 0;
    }

    /**
     * Sends request 415: type 0 with the typed code, or type 1 (code null) for a new picture.
     */
    public static void sendRequest(short type, Object code) {
        final DataWriter writer = SocketClient.buildPacket((short) 415, (short) 10);
        writer.writeShortBE(type);
        writer.writeShortBE(captchaId);
        writer.writeShortBE(captchaKind);
        final byte[] bytes = (code != null) ? code.toString().getBytes() : new byte[0];
        writer.writeShortBE(bytes.length);
        writer.writeBytes(bytes);
        MainApp.getGameApp().sendData(writer.toByteArray2());
    }

    /**
     * The login screen below keeps its time-out running while this page is shown.
     */
    public void layout() {
        super.layout();
        if (this.getMenu() != null) {
            this.getMenu().layout();
        }
    }

    public boolean dispatchEvent(final Object source, final Widget sender) {
        if (super.dispatchEvent(source, sender)) {
            return true;
        }
        if (source == this.okButton) {
            sendRequest((short) 0, this.codeField.getText());
            LoginScreen.markLogin(true);
            return true;
        }
        if (source == this.cancelButton) {
            this.clearMenu();
            return true;
        }
        return false;
    }
}
