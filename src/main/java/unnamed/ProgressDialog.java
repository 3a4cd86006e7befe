package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wait page shown while something runs in the background (the login): the header, a title line
 * and a text followed by moving dots, with one cancel command that reaches the owner. The
 * listener keeps getting its layout ticks meanwhile, so its own time-outs run on.
 */
public class ProgressDialog extends CommandBar {
    private final RichTextItem titleItem;
    private final RichTextItem textItem;
    private Widget listener;
    private int ticks;

    public ProgressDialog(Widget header, String title, String text, Widget cancel, FramePanel background) {
        setSeparatorColors(null);
        setContent(header);
        setBackgroundWidget(background);
        setButtons(null, cancel);
        titleItem = new RichTextItem(title);
        titleItem.textColor = 16777215;
        titleItem.enabled = false;
        textItem = new RichTextItem(text);
        textItem.textColor = 16777215;
        textItem.enabled = false;
        int y = contentTop + (contentHeight - titleItem.getHeight() - textItem.getHeight() - 10) / 2;
        titleItem.setPosition((width - titleItem.getWidth()) / 2, y);
        textItem.setPosition((width - textItem.getWidth()) / 2, y + titleItem.getHeight() + 10);
        addChild(titleItem);
        addChild(textItem);
    }

    public void setListener(Widget listener) {
        this.listener = listener;
    }

    public void layout() {
        super.layout();
        if (listener != null) {
            listener.layout();
        }
        if (++ticks % 5 == 0) {
            GameCanvas.getInstance().requestRepaint();
        }
    }

    public void paintForeground(Graphics g) {
        super.paintForeground(g);
        g.setColor(16777215);
        int dots = ticks / 5 % 4;
        int x = textItem.getX() + textItem.getWidth() + 2;
        int y = textItem.getY() + textItem.getHeight() - 3;
        for (int i = 0; i < dots; i++) {
            g.fillRect(x + i * 4, y, 2, 2);
        }
    }
}
