package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints a framed panel at a given place and size.
 */
class Painter {

    static void drawPanel(Graphics g, FramePanel skin, int x, int y, int w, int h) {
        skin.setBounds(x, y, w, h);
        skin.paint(g);
    }
}
