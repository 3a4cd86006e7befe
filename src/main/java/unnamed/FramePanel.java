/*
 * Paints a framed panel from a 3 by 3 tile sheet: it tiles the centre and the four edges, then
 * places the four corners. A panel built without an image uses static corner and edge sprites that
 * are loaded once. Optional horizontal strips, drawn from the three-part edge sheet, can cross the
 * panel at a fixed step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FramePanel extends Widget
{

    /**
     * Shared by all panels; loadTiles fills these sprites on the first construction only.
     */
    private static AnimatedSprite frameCorners;
    private static AnimatedSprite frameEdges = null;
    private AnimatedSprite customFrame;
    private int startY;
    private int stepY;
    public boolean fillMiddle = false;
    private static int instanceCount = 1;

    public FramePanel() {
        this(null);
    }

    public FramePanel(Image image)
    {
        enabled = false;
        if(image != null)
        {
            // A custom image replaces the shared corners for this panel only and is cut into the
            // same 3 by 3 grid.
            customFrame = new AnimatedSprite();
            customFrame.setTile(image, 3, 3);
        }
        loadTiles();
    }

    private static void loadTiles()
    {
        instanceCount++;
        if(frameCorners == null)
        {
            frameCorners = new AnimatedSprite();
            frameEdges = new AnimatedSprite();
            Image images[] = ResourceLoader.loadImages(new int[]{
                    20, 21
            }, "/local.pak");
            frameCorners.setTile(images[0], 3, 3);
            frameEdges.setTile(images[1], 3, 1);
        }
    }

    /**
     * A step of 0 or less turns the strips off.
     */
    public void setStrips(int startY, int stepY)
    {
        this.startY = startY;
        this.stepY = stepY;
    }

    /**
     * Draws a strip of width w, with cap frames 0 and 2 at the ends and middle frame 1 repeated
     * between them. With 8-pixel tiles and w of 40, middles go at 8, 16 and 24 and the caps at 0
     * and 32. Does nothing until some panel has loaded the tiles.
     */
    public static void paintStrip(Graphics graphics, int x, int y, int w)
    {
        if(frameEdges == null)
            return;
        for(int offset = frameEdges.width; offset < w - frameEdges.width; offset += frameEdges.width)
        {
            frameEdges.setFrame(1);
            frameEdges.setPosition(x + offset, y);
            frameEdges.paint(graphics);
        }

        frameEdges.setFrame(0);
        frameEdges.setPosition(x, y);
        frameEdges.paint(graphics);
        frameEdges.setFrame(2);
        frameEdges.setPosition((x + w) - frameEdges.width, y);
        frameEdges.paint(graphics);
    }

    public void paintBody(Graphics graphics)
    {
        AnimatedSprite animatedSprite = customFrame;
        if(animatedSprite == null)
            animatedSprite = frameCorners;
        if(animatedSprite == null)
            return;
        // Frames follow the 3 by 3 grid row by row: 4 is the centre, 1 and 7 the top and bottom, 3
        // and 5 the sides, and 0, 2, 6 and 8 the corners.
        animatedSprite.setFrame(4);
        TextUtil.fillTiled(graphics, animatedSprite, animatedSprite.width, animatedSprite.height, width - 2 * animatedSprite.width, height - 2 * animatedSprite.height);
        animatedSprite.setFrame(1);
        TextUtil.fillTiled(graphics, animatedSprite, animatedSprite.width, 0, width - 2 * animatedSprite.width, animatedSprite.height);
        animatedSprite.setFrame(7);
        TextUtil.fillTiled(graphics, animatedSprite, animatedSprite.width, height - animatedSprite.height, width - 2 * animatedSprite.width, animatedSprite.height);
        animatedSprite.setFrame(3);
        TextUtil.fillTiled(graphics, animatedSprite, 0, animatedSprite.height, animatedSprite.width, height - 2 * animatedSprite.height);
        animatedSprite.setFrame(5);
        TextUtil.fillTiled(graphics, animatedSprite, width - animatedSprite.width, animatedSprite.height, animatedSprite.width, height - 2 * animatedSprite.height);
        animatedSprite.setFrame(0);
        animatedSprite.setPosition(0, 0);
        animatedSprite.paint(graphics);
        animatedSprite.setFrame(2);
        animatedSprite.setPosition(width - animatedSprite.width, 0);
        animatedSprite.paint(graphics);
        animatedSprite.setFrame(6);
        animatedSprite.setPosition(0, height - animatedSprite.height);
        animatedSprite.paint(graphics);
        animatedSprite.setFrame(8);
        animatedSprite.setPosition(width - animatedSprite.width, height - animatedSprite.height);
        animatedSprite.paint(graphics);
        if(stepY > 0)
        {
            // The first strip is always drawn; later ones are drawn only while more than one step
            // remains above the bottom, unless fillMiddle is set. With height 100, startY 20 and
            // stepY 30, the strips at 20 and 50 are drawn and the one at 80 only with fillMiddle.
            for(int i = startY; i < height; i += stepY)
                if(i == startY || i < height - stepY || fillMiddle)
                    paintStrip(graphics, 7, i, width - 14);

        }
    }
}
