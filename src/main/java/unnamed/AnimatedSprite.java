/*
 * Draws one frame of a sprite sheet, picked from a grid laid over a region of an image.
 * setRegionGrid and its shorter forms set the region, the grid and the frame size, and reset the
 * frame sequence. setFrame, nextFrame and setFrameSequence choose the cell and its transform, and
 * paintBody cuts that cell out under a clip. Transforms 4 to 7 swap the reported width and height,
 * while the width and height fields keep the unrotated frame size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Widget
{

    /**
     * When true, paintBody still sets and restores the clip but draws nothing.
     */
    public boolean hidden;
    private int originX;
    private int originY;
    private int regionWidth;
    private int regionHeight;
    private int frameIndex;
    private int cursor;
    private int frameCount;
    private int columns;
    private int rows;
    /**
     * Passed unchanged to Graphics.drawRegion as its transform, so it uses that call's transform
     * codes.
     */
    private int transform;
    private Image image;
    private int frameSequence[];

    public AnimatedSprite()
    {
        super.setSize(0, 0);
    }

    public AnimatedSprite(Image image)
    {
        setImage(image, 1);
    }

    public final void setRegion(Image image, int x, int y, int w, int h, int cols)
    {
        setRegionGrid(image, x, y, w, h, cols, 1);
    }

    public final void setTile(Image image, int cols, int rowCount)
    {
        setRegionGrid(image, 0, 0, image != null ? image.getWidth() : 0, image != null ? image.getHeight() : 0, cols, rowCount);
    }

    public final void setRegionGrid(Image image, int x, int y, int w, int h, int cols, int rowCount)
    {
        this.image = image;
        originX = x;
        originY = y;
        regionWidth = w;
        regionHeight = h;
        frameCount = cols * rowCount;
        columns = cols;
        rows = rowCount;
        // With zero columns or rows, frameCount is 0 and the frame size and sequence keep their
        // old values, so the divisions below never run with a zero divisor.
        if(frameCount != 0)
        {
            // The frame size is the region divided by the grid, rounded down. A 100 by 32 region
            // with 3 columns and 1 row gives three frames of 33 by 32.
            width = regionWidth / cols;
            height = regionHeight / rowCount;
            setFrameSequence(null);
        }
    }

    /**
     * Rebuilds only when the image or the column count changes, so repeated calls keep the current
     * frame and sequence. The grid always has a single row.
     */
    public final void setImage(Image image, int cols)
    {
        if(image != this.image || columns != cols)
            setRegion(image, 0, 0, image != null ? image.getWidth() : 0, image != null ? image.getHeight() : 0, cols);
    }

    // low 16 bits: frame index, high bits: transform
    public void setFrame(int frame)
    {
        // For example, 0x00050003 gives frame 3 drawn with transform 5; the unsigned shift keeps
        // the transform nonnegative.
        frameIndex = frame & 0xffff;
        transform = frame >>> 16;
    }

    /**
     * Steps to the next sequence entry and wraps to the first after the last. With three entries
     * and the cursor on 2, it applies entry 0. Without a sequence the frame is unchanged.
     */
    public int nextFrame()
    {
        int sequence[] = getFrameSequence();
        if(sequence != null)
        {
            if(cursor + 1 < sequence.length)
                cursor++;
            else
                cursor = 0;
            setFrame(sequence[cursor]);
        }
        return frameIndex;
    }

    /**
     * A null sequence is replaced by 0, 1, ... frameCount-1. Any sequence must hold at least one
     * entry, because the cursor goes back to 0 and that entry is applied at once.
     */
    public void setFrameSequence(int sequence[])
    {
        if(sequence == null)
        {
            sequence = new int[frameCount];
            for(int i = 0; i < sequence.length; i++)
                sequence[i] = i;

        }
        cursor = 0;
        frameSequence = sequence;
        setFrame(sequence[cursor]);
    }

    public void setSize(int w, int h)
    {
        // Transforms 4-7 swap the axes, so the requested size is stored swapped to match getWidth
        // and getHeight.
        switch(transform)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            width = h;
            height = w;
            break;

        default:
            width = w;
            height = h;
            break;
        }
    }

    /**
     * For transforms 4 to 7 the stored height is reported as the width, so a 16 by 32 frame with
     * transform 5 reports a width of 32.
     */
    public int getWidth()
    {
        switch(transform)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            return height;
        }
        return width;
    }

    public int getHeight()
    {
        switch(transform)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            return width;
        }
        return height;
    }

    public int[] getFrameSequence()
    {
        return frameSequence;
    }

    public Image getImage()
    {
        return image;
    }

    public void paintBody(Graphics graphics)
    {
        super.paintBody(graphics);
        int frame = frameIndex;
        Image img = image;
        // Apart from the base body, nothing is drawn without an image or for a frame index outside
        // 0 to frameCount-1.
        if(img == null || frame < 0 || frame >= frameCount)
            return;
        // Cells are numbered row by row. With 3 columns and 32 by 32 frames, frame 4 starts 32
        // right and 32 down from the region origin.
        int srcX = originX + frame % columns * width;
        int srcY = originY + frame / columns * height;
        int x = srcX;
        int y = srcY;
        int clipW = width;
        int clipH = height;
        int trans = transform;
        int imageWidth = img.getWidth();
        int imageHeight = img.getHeight();
        switch(trans)
        {
        case 0:
            break;

        case 1:
            y = imageHeight - (y + height);
            break;

        case 2:
            x = imageWidth - (x + width);
            break;

        case 3:
            x = imageWidth - (x + width);
            y = imageHeight - (y + height);
            break;

        // For the axis-swapping transforms 4 to 7, this case and cases 5 and 6 alike, the clip is
        // height wide and width tall to match the drawn cell.
        case 4:
        case 7:
            clipW = height;
            clipH = width;
            break;

        case 5:
            clipW = height;
            clipH = width;
            int tmp5 = y;
            y = x;
            x = imageHeight - (tmp5 + height);
            break;

        case 6:
            clipW = height;
            clipH = width;
            int tmp6 = x;
            x = y;
            y = imageWidth - (tmp6 + width);
            break;
        }
        int drawX = -x;
        int drawY = -y;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if(trans == 0)
        {
            // Untransformed frames draw the whole image, shifted so that only the frame falls
            // inside the clip.
            graphics.clipRect(0, 0, clipW, clipH);
            if(!hidden)
                graphics.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            // drawRegion cuts out the cell, applies the transform and places the result at 0,0.
            graphics.clipRect(0, 0, clipW, clipH);
            if(!hidden)
                graphics.drawRegion(img, srcX, srcY, width, height, trans, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the clip saved above, so the caller's later drawing is not confined to this
        // frame.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
