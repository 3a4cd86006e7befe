/*
 * Lays a string out as lines and paints them, with optional horizontal marquee scrolling. Plain
 * text stays on one line when the wrap width is not positive and is wrapped by TextUtil otherwise.
 * In rich mode a single [meta ...] tag sets the color and font and is then stripped, while two or
 * more tags split the text into child items, one per tag, placed one after another with their own
 * styles. paintForeground draws the lines with the chosen anchor or alignment and, while a marquee
 * runs, moves offsetX and asks GameCanvas for a repaint on each paint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichTextItem extends Widget {
    /**
     * alignment 1 centers rich lines; mode is the Graphics anchor for plain lines, starting at
     * LEFT (4).
     */
    private int alignment = 4;
    /**
     * When true the item's width follows the text; when false the width is kept, clipping is on,
     * and lines too long for the item are shifted to show their end.
     */
    private boolean fitWidth = true;
    private int fixedLineHeight;
    public int highlightColor = -1;
    public int indent;
    private String[] lines;
    /**
     * In rich mode this holds each line's height (or fixedLineHeight).
     */
    private int[] lineHeights;
    /**
     * In rich mode each line split into TextUtil tokens, which drawLines paints.
     */
    private String[][] lineWords;
    /**
     * Paints the marquee waits before it starts moving.
     */
    private int scrollCounter = 8;
    public int textWidth;
    public int outlineColor = 0;
    public int disabledColor = 11184810;
    private int mode = 4;
    /**
     * The widget whose focus starts the marquee when wrapToParent is set; show uses this item
     * itself.
     */
    private Widget parentWidget;
    public Font font = BaseApp.textFont;
    public int offsetX;
    public int padY = 0;
    public boolean richText;
    public boolean outlined;
    public boolean scrollEnabled;
    public boolean wrapToParent;
    public boolean underline;

    public RichTextItem() {
    }

    public RichTextItem(String text) {
        setText(text);
    }

    public void show(boolean show) {
        attach(show, this);
    }

    /**
     * Clipping is turned on exactly when wrapToParent is true.
     */
    public void attach(boolean wrapToParent, Widget parentWidget) {
        this.parentWidget = parentWidget;
        this.wrapToParent = wrapToParent;
        setClipping(wrapToParent);
    }

    /**
     * Takes effect at the next layout; clipping is on exactly when fitting is off.
     */
    public void setFitWidth(boolean fit) {
        fitWidth = fit;
        setClipping(!fit);
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int[] getLineHeights() {
        return lineHeights;
    }

    public void setText(String text) {
        // A wrap width of 0 means the text is not wrapped.
        setTextAligned(text, 0, richText);
    }

    public void setTextAligned(String text, int width, boolean richText) {
        setTextLayout(text, width, width, richText);
    }

    /**
     * Clears any child parts first, so each call rebuilds the layout. firstLineWidth limits only
     * the first line, which lets a part continue a line that an earlier part has partly used.
     */
    public void setTextLayout(String text, int firstLineWidth, int width, boolean richText) {
        removeAllChildren();
        // Both widths become negative here, so the width > 0 test below keeps the text on one
        // unwrapped line.
        if (!fitWidth) {
            firstLineWidth = -1879048193;
            width = -1879048193;
        }
        // Two or more tags send the whole text to layoutRichLines; the second search starts one
        // past the first tag's position.
        if (richText) {
            String tag = findMetaTag(text, 0);
            if (tag != null && findMetaTag(text, text.indexOf(tag, 0) + 1) != null) {
                layoutRichLines(text, width, richText);
                return;
            }
        }
        this.richText = richText;
        // Null text gives a 0 by 0 item and keeps the previous lines.
        if (text == null) {
            setSize(0, 0);
            return;
        }
        if (richText) {
            String metaTag = findMetaTag(text, 0);
            if (metaTag != null) {
                // fontColor takes hex with a 0x prefix or decimal: "0x1A" gives 26, and a value
                // that does not parse gives 0.
                String color = getAttribute(metaTag, "fontColor");
                if (color != null) {
                    int parsedColor = 0;
                    try {
                        if (color.startsWith("0x")) {
                            parsedColor = Integer.parseInt(color.substring(2), 16);
                        } else {
                            parsedColor = Integer.parseInt(color);
                        }
                    } catch (Exception e) {}
                    textColor = parsedColor;
                }
                // Sizes other than small, medium and large keep the current font.
                String fontSize = getAttribute(metaTag, "fontSize");
                if (fontSize != null) {
                    if (fontSize.equals("small")) {
                        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    } else if (fontSize.equals("medium")) {
                        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    } else if (fontSize.equals("large")) {
                        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    }
                }
                // fontVal is three comma-separated decimal numbers passed to Font.getFont as face,
                // style and size; a parse failure or a missing part keeps the current font.
                String propertyVal = getAttribute(metaTag, "fontVal");
                if (propertyVal != null) {
                    String[] fontBits = TextUtil.splitBySeparator(propertyVal, ",");
                    try {
                        font = Font.getFont(Integer.parseInt(fontBits[0], 10), Integer.parseInt(fontBits[1], 10),
                                Integer.parseInt(fontBits[2], 10));
                    } catch (Exception e) {}
                }
                text = stripMeta(text);
            }
        }
        if (width > 0) {
            lines = TextUtil.wrapText(text, font, firstLineWidth, width, richText);
        } else {
            lines = new String[]{text};
            // Unwrapped text takes the measured string width, which then sets both the item width
            // and textWidth.
            width = TextUtil.getStringWidth(text, font, richText);
        }
        int w = 0;
        int h = 0;
        if (richText) {
            lineHeights = new int[lines.length];
            lineWords = new String[lines.length][];
            int i = 0;
            while (i < lineWords.length) {
                lineWords[i] = TextUtil.splitByTokens(lines[i]);
                // A positive fixedLineHeight replaces every line's measured height.
                lineHeights[i] = fixedLineHeight > 0 ? fixedLineHeight : TextUtil.getStringHeight(lines[i], font, richText);
                h += lineHeights[i];
                i++;
            }
        } else {
            for (int i2 = 0; i2 < lines.length; i2++) {
                h += TextUtil.getStringHeight(lines[i2], font, richText);
            }
        }
        // With fitWidth off the item keeps its current width and only the height changes.
        if (fitWidth) {
            w = width;
        } else {
            w = this.width;
        }
        setSize(w, h + (padY * 2));
        // textWidth is the text width that hasScrolledOff compares against.
        textWidth = width;
    }

    /**
     * Takes effect at the next layout, and only in rich mode.
     */
    public void setFixedLineHeight(int fixedLineHeight) {
        this.fixedLineHeight = fixedLineHeight;
    }

    // Splits the text at each meta tag into child items laid out one after another
    private void layoutRichLines(String text, int width, boolean richText) {
        if (text == null || !richText) {
            return;
        }
        int textY = padY;
        int leftX = 0;
        int lastTagEnd = 0;
        int textHeight = 0;
        removeAllChildren();
        int partStart = -1;
        RichTextItem partChild = null;
        // Each pass takes the text from the previous tag up to the next one, so each part carries
        // its own tag; the first search starts at 1, which keeps a tag at index 0 in the first
        // part. The loop ends when no tag is left and the part runs to the end of the text.
        while (partStart < text.length()) {
            String nextTag = findMetaTag(text, lastTagEnd + 1);
            if (nextTag != null) {
                partStart = text.indexOf(nextTag, lastTagEnd + 1);
            } else {
                partStart = text.length();
            }
            String partText = partStart - lastTagEnd == text.length() ? text : text.substring(lastTagEnd, partStart);
            partChild = new RichTextItem();
            partChild.padY = 0;
            // partAvail is what remains of the current line; example: width 100 with a previous
            // part ending at x = 70 leaves 30. If not even the part's first character fits, the
            // part moves to a new line below the previous one.
            int partAvail = width - leftX;
            if (width > 0 && partAvail < partChild.font.charWidth(partText.charAt(0))) {
                partAvail = width;
                leftX = 0;
                textY += textHeight;
            }
            partChild.setTextLayout(partText, partAvail, width, richText);
            // A part that continues a line is indented by leftX and shifted down so its last line
            // is centered against the previous line's height; a 14-pixel line after a 20-pixel one
            // moves down 3.
            if (partAvail < width) {
                partChild.indent = leftX;
                int partLastLineH = TextUtil.getStringHeight(partChild.getLines()[partChild.getLines().length - 1], partChild.font, richText);
                partChild.setPosition(0, textY + ((textHeight - partLastLineH) / 2));
            } else {
                partChild.setPosition(0, textY);
            }
            String[] partLines = partChild.getLines();
            // leftX is where the next part starts: the end of this part's last line, counting the
            // indent only when the part stayed on one line. textY becomes the top of that last
            // line, so the next part can share it.
            leftX = (partLines.length == 1 ? partChild.indent : 0) + TextUtil.getStringWidth(partLines[partLines.length - 1], partChild.font, richText);
            textHeight = TextUtil.getStringHeight(partLines[partLines.length - 1], partChild.font, richText);
            textY = (partChild.getY() + partChild.getHeight()) - textHeight;
            addChild(partChild);
            // Disabled children paint in disabledColor, which is copied from the textColor their
            // own tag set.
            partChild.enabled = false;
            partChild.disabledColor = partChild.textColor;
            lastTagEnd = partStart;
        }
        // Unwrapped, the width comes from the last part's indent and right edge.
        if (width <= 0) {
            width = partChild.getX() + partChild.indent + partChild.getWidth();
        }
        setSize(width, textY + textHeight + (padY * 2));
        textWidth = width;
        // The parent keeps no lines of its own, so paintForeground draws no text for it and
        // getFirstLine returns null; the text lives in the child parts.
        lines = new String[0];
        lineWords = new String[0][];
    }

    /**
     * Removes each tag, from the first "[meta " to the first "[/meta]" or, if there is none, the
     * first "/]". With a closing tag the enclosed text goes too: "a[meta x]b[/meta]c" becomes
     * "ac", and "a[meta x/]c" also becomes "ac".
     */
    public static String stripMeta(String text) {
        if (text != null) {
            while (findMetaTag(text, 0) != null) {
                String before;
                int start = text.indexOf("[meta ");
                int end = text.indexOf("[/meta]");
                int endTagLen = end + "[/meta]".length();
                if (end == -1) {
                    endTagLen = text.indexOf("/]") + "/]".length();
                }
                String remainder = text.substring(endTagLen);
                if (start > 0) {
                    before = text.substring(0, start);
                    text = new StringBuffer().append(before).append(remainder).toString();
                } else {
                    text = remainder;
                }
            }
        }
        return text;
    }

    /**
     * Returns the whole tag from "[meta " through its "[/meta]", or through the next "/]" when
     * there is no closing tag, searching from startIndex. Gives null when no complete tag is
     * found, and a negative start is treated as 0.
     */
    public static String findMetaTag(String text, int startIndex) {
        if (startIndex < 0) {
            startIndex = 0;
        }
        if (text == null || startIndex >= text.length()) {
            return null;
        }
        int start = text.indexOf("[meta ", startIndex);
        if (start == -1) {
            return null;
        }
        int end = text.indexOf("[/meta]", start);
        int endLen = end + "[/meta]".length();
        if (end == -1) {
            end = text.indexOf("/]", start);
            endLen = end + "/]".length();
        }
        if (end == -1) {
            return null;
        }
        return text.substring(start, endLen);
    }

    /**
     * Finds the attribute name anywhere in source and returns what lies between the next two
     * double quotes; from [meta fontColor="0x1A"/] and "fontColor" it gives "0x1A". Gives null
     * when the name or either quote is missing.
     */
    public static String getAttribute(String source, String attribute) {
        if (source != null) {
            int attributeStart = source.indexOf(attribute);
            if (attributeStart == -1) {
                return null;
            }
            int quoteStart = source.indexOf("\"", attributeStart);
            int quoteEnd = source.indexOf("\"", quoteStart + 1);
            if (quoteStart == -1 || quoteEnd == -1) {
                return null;
            }
            return source.substring(quoteStart + 1, quoteEnd);
        }
        return null;
    }

    public String getFirstLine() {
        if (lines == null || lines.length == 0) {
            return null;
        }
        return lines[0];
    }

    public String[] getLines() {
        return lines;
    }

    public void setAlignment(int align) {
        alignment = align;
    }

    /**
     * Mode 1 centers rich child parts that share a row: each part's indent gains half the
     * first-line width of every earlier part on its row and loses half of every later one,
     * measured with this item's font, and the mode is passed down. Example: parts 20, 30 and 40
     * wide on one row give the middle one 10 - 20 = -10. Other modes only set alignment and mode.
     */
    public void setMode(int mode) {
        setAlignment(mode);
        this.mode = mode;
        if (mode == 1) {
            for (int i = 0; i < getChildCount(); i++) {
                Widget child1 = getChild(i);
                if (child1 instanceof RichTextItem) {
                    RichTextItem node1 = (RichTextItem) child1;
                    node1.indent = 0;
                    for (int j = 0; j < getChildCount(); j++) {
                        if (j != i) {
                            Widget child2 = getChild(j);
                            if (child2 instanceof RichTextItem) {
                                RichTextItem node2 = (RichTextItem) child2;
                                if (child2.getY() == node1.getY()) {
                                    if (j < i) {
                                        node1.indent += font.stringWidth(node2.getFirstLine()) / 2;
                                    } else {
                                        node1.indent -= font.stringWidth(node2.getFirstLine()) / 2;
                                    }
                                }
                            }
                        }
                    }
                    node1.setMode(mode);
                }
            }
        }
    }

    public void paintForeground(Graphics g) {
        super.paintForeground(g);
        // Nothing is drawn until text has been laid out.
        if (lines == null || (richText && lineWords == null)) {
            return;
        }
        Font oldFont = g.getFont();
        g.setFont(font);
        // Disabled items use disabledColor. Focused ones use highlightColor, or else focusColor. Otherwise
        // the current Graphics color is kept.
        if (!enabled) {
            g.setColor(disabledColor);
        } else if (isFocused()) {
            if (highlightColor >= 0) {
                g.setColor(highlightColor);
            } else if (focusColor >= 0) {
                g.setColor(focusColor);
            }
        }
        int posY = padY;
        if (lines != null) {
            // A single plain line is centered vertically: height 30 with font height 14 gives (30
            // - 14 + 1) / 2 = 8. A single rich line is centered only when fitWidth is off.
            if (lines.length == 1) {
                if (richText) {
                    if (!fitWidth) {
                        posY = (height - lineHeights[0]) / 2;
                    }
                } else {
                    posY = (height - g.getFont().getHeight() + 1) / 2;
                }
            }
            int i = 0;
            while (i < lines.length) {
                if (richText) {
                    int x = 0;
                    int curWidth = TextUtil.getStringWidth(lines[i], font, richText);
                    if (alignment == 1) {
                        x = (width - curWidth) / 2;
                    }
                    boolean drawn = false;
                    // With fitWidth off, a line wider than the item is shifted left by the
                    // overflow so its end stays visible.
                    if (!fitWidth && lineWords[i] != null && lineWords[i].length > 0 && curWidth > width) {
                        TextUtil.drawLines(g, lineWords[i], x + offsetX + (i == 0 ? indent : 0) - (curWidth - width), posY, Graphics.TOP | Graphics.LEFT, lineHeights[i]);
                        drawn = true;
                    }
                    if (!drawn) {
                        TextUtil.drawLines(g, lineWords[i], x + offsetX + (i == 0 ? indent : 0), posY, Graphics.TOP | Graphics.LEFT, lineHeights[i]);
                    }
                    posY += lineHeights[i];
                } else {
                    int x = 0;
                    // mode is used as a Graphics anchor (HCENTER, LEFT or RIGHT), to which TOP is
                    // added.
                    if (mode == Graphics.HCENTER) {
                        x = width / 2;
                    } else if (mode == Graphics.RIGHT) {
                        x = width;
                    }
                    if (outlined) {
                        TextUtil.drawOutlinedString(g, lines[i], x + offsetX + (i == 0 ? indent : 0), posY, textColor, outlineColor, mode | Graphics.TOP);
                    } else {
                        int x2 = x + offsetX + (i == 0 ? indent : 0);
                        // The same overflow shift applies to plain lines, minus the anchor offset
                        // x; this also stores LEFT in mode, which then holds for later lines and
                        // paints until setMode changes it.
                        if (!fitWidth) {
                            int curWidth = TextUtil.getStringWidth(lines[i], font, richText);
                            if (curWidth > width) {
                                x2 = (x2 - (curWidth - width)) - x;
                                mode = Graphics.LEFT;
                            }
                        }
                        g.drawString(lines[i], x2, posY, mode | Graphics.TOP);
                    }
                    // Plain lines advance by the font height, rich lines by their stored heights.
                    posY += font.getHeight();
                }
                // The underline sits at the line's bottom, since posY has already advanced, and
                // ends 2 pixels short of the text width.
                if (underline) {
                    g.drawLine(0, posY, TextUtil.getStringWidth(lines[i], font, richText) - 2, posY);
                }
                i++;
            }
            // The marquee runs when scrollEnabled is set, or when wrapToParent is set,
            // parentWidget is focused and the first line is wider than the item. Otherwise a
            // wrapToParent item snaps back to offsetX 0 with its delay reset, repainting once if
            // it had moved.
            if (scrollEnabled || lines.length > 0) {
                if (!scrollEnabled && (!wrapToParent || parentWidget == null || !parentWidget.isFocused() || TextUtil.getStringWidth(lines[0], font, richText) <= width)) {
                    if (wrapToParent) {
                        if (offsetX != 0) {
                            GameCanvas.getInstance().requestRepaint();
                        }
                        scrollCounter = 8;
                        offsetX = 0;
                    }
                } else {
                    // While moving, the first 8 paints only count down, then each paint moves the
                    // text 3 pixels left; once it is fully off, offsetX jumps to the item width so
                    // it enters again from the right, without a new delay. Example: textWidth 60
                    // takes 20 moving paints to go from 0 to -60.
                    if (hasScrolledOff()) {
                        if (scrollCounter > 0) {
                            scrollCounter--;
                        } else {
                            offsetX -= 3;
                        }
                    } else {
                        offsetX = getWidth();
                    }
                    // A repaint is requested after every step so that the next step happens.
                    GameCanvas.getInstance().requestRepaint();
                }
            }
        }
        g.setFont(oldFont);
    }

    public boolean hasScrolledOff() {
        // True until the text has moved fully off the left edge. For example, with textWidth = 60
        // this holds until offsetX reaches -60.
        return offsetX > -textWidth;
    }
}
