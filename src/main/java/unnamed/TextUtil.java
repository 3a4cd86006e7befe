package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * General-purpose text and drawing helpers for the game.
 */
public class TextUtil {
    /** Default bitmap font. */
    public static final Font defaultFont = Font.getFont(0, 0, 8);

    /** Width of a common Chinese character under the default font. */
    public static final int chineseCharWidth = defaultFont.charWidth('国');

    /** Default font height. */
    public static final int fontHeight = defaultFont.getHeight();

    /**
     * Returns the index of {@code target} in {@code array}, or -1 if not found / {@code array} is null.
     */
    public static int indexOfInt(int target, int[] array) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a number using digit sprites.
     *
     * @param value   The value to draw (nothing is drawn if negative).
     * @param digits2 Unused.
     * @param x       Left (top-left for anchor=0) edge of the target rect.
     * @param y       Top (top-left for anchor=0) edge of the target rect.
     * @param overlap Pixels between adjacent digits.
     * @param g       Target graphics.
     * @param numbers Number sheet (10 digits tiled horizontally).
     */
    public static void drawDigits(int value, int digits2, int x, int y, byte overlap, Graphics g, Image numbers) {
        if (value < 0) {
            return;
        }

        // The sheet holds ten equal cells, so one glyph is a tenth of the image width. Each slot
        // is clipped to one cell, and the whole sheet is shifted so the wanted cell lands in it.
        final int digitW = numbers.getWidth() / 10;
        final int digitH = numbers.getHeight();

        try {
            final int digits = (value / 10 > 0) ? 2 : 1;

            // Only two slots are drawn, so only values 0 to 99 map onto whole glyphs.
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    // Values below 10 still fill slot 0, with the sheet's first cell, so they are
                    // drawn as two glyphs.
                    if (digits == 1) {
                        g.setClip(x + i * (digitW + overlap), y, digitW, digitH);
                        g.drawImage(numbers, x + i * digitW + i * overlap, y, 0);
                    } else {
                        g.setClip(x + i * (digitW + overlap), y, digitW, digitH);
                        // Shifting the sheet left by tens*digitW puts the tens glyph under slot 0.
                        // For 37 the sheet starts at x - 3*digitW.
                        g.drawImage(numbers, x + (i - value / 10) * digitW + i * overlap, y, 0);
                    }
                } else {
                    g.setClip(x + i * (digitW + overlap), y, digitW, digitH);
                    // Slot 1 starts at x + digitW + overlap. For 37 the sheet starts at x -
                    // 6*digitW + overlap, so cell 7 lands exactly on the slot.
                    g.drawImage(numbers, x + (i - value % 10) * digitW + i * overlap, y, 0);
                }
            }
        } catch (NumberFormatException ignored) {
        }

        // The clip is reset to the full engine screen, not to the clip the caller had before.
        g.setClip(0, 0, BaseApp.getInstance().getEngine().getWidth(), BaseApp.getInstance().getEngine().getHeight());
    }

    /**
     * Returns the index of {@code target} in {@code array}, or -1 if not found / {@code array} is null.
     */
    public static int indexOfShort(int target, short[] array) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            // Each short is widened to int for the comparison, so targets outside the short range
            // never match.
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of {@code target} in {@code array} using reference equality, or -1 if absent.
     */
    public static int indexOfObject(Object target, Object[] array) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of {@code str} in {@code array} using {@link String#equals(Object)}, or -1 if absent.
     * If {@code str} is null and {@code array} is not empty, this method throws NullPointerException.
     */
    public static int indexOfString(String str, String[] array) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            // Null entries in the array are fine, since str is the receiver of equals.
            if (str.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills a rect with a linear gradient between two RGB colors.
     *
     * @param g          Graphics.
     * @param x          Rect left.
     * @param y          Rect top.
     * @param width      Rect width.
     * @param height     Rect height.
     * @param startColor Start color (0xRRGGBB).
     * @param endColor   End color (0xRRGGBB).
     * @param horizontal true for a top-to-bottom gradient (horizontal bands), false for left-to-right.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, boolean horizontal) {
        int extent = 0;
        final int xEnd = x + width;
        final int yEnd = y + height;
        int diff = 1;
        int pos = 0;
        int band = 0;
        int next = 0;

        int startR = (startColor & 0xFF0000) >> 16;
        int startG = (startColor & 0x00FF00) >> 8;
        int startB = (startColor & 0x0000FF);

        int endR = (endColor & 0xFF0000) >> 16;
        int endG = (endColor & 0x00FF00) >> 8;
        int endB = (endColor & 0x0000FF);

        final int deltaR = endR - startR;
        final int deltaG = endG - startG;
        final int deltaB = endB - startB;

        if (horizontal) {
            extent = height;
        } else {
            extent = width;
        }

        // A zero or negative extent would divide by zero below, so nothing is drawn.
        if (extent <= 0) {
            return;
        }

        // Positions run from 0 through extent inclusive, and channels use integer
        // division. Position 0 gets the start color and the last position gets the end color.
        while (pos <= extent) {
            int red = startR + pos * deltaR / extent;
            int green = startG + pos * deltaG / extent;
            int blue = startB + pos * deltaB / extent;

            // Merge following positions whose color barely differs into one band
            band = 1;
            next = pos + 1;
            while (next <= extent) {
                int nextR = startR + next * deltaR / extent;
                int nextG = startG + next * deltaG / extent;
                int nextB = startB + next * deltaB / extent;
                diff = Math.abs(nextR - red) + Math.abs(nextG - green) + Math.abs(nextB - blue);
                // A band keeps growing while the summed channel difference from its first row
                // stays at most 1. It is drawn in that first row's color. Black to 0x0000FF over
                // 510 rows gives 4-row bands, with blue values 0, 0, 1, 1 in the first band.
                if (diff > 1) {
                    break;
                }
                band++;
                next++;
            }

            g.setColor(red, green, blue);
            if (horizontal) {
                if (band > 1) {
                    g.fillRect(x, y + pos, width, band);
                } else {
                    g.drawLine(x, y + pos, xEnd, y + pos);
                }
            } else {
                if (band > 1) {
                    g.fillRect(x + pos, y, band, height);
                } else {
                    g.drawLine(x + pos, y, x + pos, yEnd);
                }
            }

            pos += band;
        }
    }

    /**
     * Draws a string with a 1px outline.
     */
    public static void drawOutlinedString(Graphics g, String str, int x, int y, int inColor, int shadowColor, int anchor) {
        g.setColor(shadowColor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);

        g.setColor(inColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Computes the pixel width of a string, optionally counting emoji tokens ("/" + code) as a fixed cell width.
     */
    public static int getStringWidth(String s, Font font, boolean emoji) {
        if (s == null) {
            return 0;
        }

        int width = 0;
        if (emoji) {
            char[] charArray = s.toCharArray();
            for (int index = 0; index < charArray.length; index++) {
                if (charArray[index] == '/') {
                    int foundIndex = matchTokenAt(s, index + 1, ExpressionPanel.emojiCodes);
                    if (foundIndex != -1) {
                        width += ExpressionPanel.cellWidth;
                        // Together with the loop increment, this moves index past the '/' and
                        // every code character. For a two-character code at index 0, the next
                        // character read is at index 3.
                        index += ExpressionPanel.emojiCodes[foundIndex].length() + 1 - 1;
                    } else {
                        width += font.charWidth(charArray[index]);
                    }
                } else {
                    width += font.charWidth(charArray[index]);
                }
            }
        } else {
            width = font.stringWidth(s);
        }
        return width;
    }

    /**
     * Computes a line height (max 'cell height' or font height).
     */
    public static int getStringHeight(String s, Font font, boolean emoji) {
        if (s == null) {
            return 0;
        }

        int strH = 0;
        if (emoji) {
            int startIndex = 0;
            int index = s.indexOf('/', startIndex);
            // A single token anywhere raises the height to the cell height. The result is never
            // below the font height.
            while (index != -1 && index < s.length()) {
                int foundIndex = matchTokenAt(s, index + 1, ExpressionPanel.emojiCodes);
                if (foundIndex != -1) {
                    strH = ExpressionPanel.cellHeight;
                    break;
                }
                startIndex++;
                index = s.indexOf('/', startIndex);
            }
        }
        return Math.max(strH, font.getHeight());
    }

    /**
     * Returns the index of the first token in {@code tokens} that occurs in {@code s} at {@code pos}, or -1 if none does.
     */
    public static int matchTokenAt(String s, int pos, String[] tokens) {
        // Codes are tried in table order and the first match wins, so a code listed before a
        // longer code it prefixes hides that longer one.
        for (int i = 0; i < tokens.length; i++) {
            // indexOf scans past pos; only a hit exactly at pos counts.
            if (s.indexOf(tokens[i], pos) == pos) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits {@code s} into segments separated by emoji tokens ("/" + code) and returns all segments (including tokens).
     */
    public static String[] splitByTokens(String s) {
        if (s == null) {
            return null;
        }

        String[] splited = null;
        Vector temp = new Vector();
        int textStart = 0;
        int startIndex = textStart;
        int index = s.indexOf('/', startIndex);
        boolean split = false;

        // Text pieces and tokens come out in order, with empty text pieces dropped. With a code
        // "ab", "hi/abx" gives "hi", "/ab", "x". A '/' not followed by a code stays inside the
        // text.
        while (index != -1) {
            int foundIndex = matchTokenAt(s, index + 1, ExpressionPanel.emojiCodes);
            if (foundIndex != -1) {
                split = true;

                if (textStart < index) {
                    temp.addElement(s.substring(textStart, index));
                }

                final int splitLen = ExpressionPanel.emojiCodes[foundIndex].length() + 1;
                temp.addElement(s.substring(index, index + splitLen));

                textStart = index + splitLen;
                startIndex = index + splitLen;
            } else {
                // Moving the search start forward by one still reaches every later '/', since
                // indexOf finds the next one at or after startIndex.
                startIndex++;
            }
            index = s.indexOf('/', startIndex);
        }

        // Don't forget the tail
        if (split && (textStart < s.length())) {
            temp.addElement(s.substring(textStart, s.length()));
        }

        // Copy tokens into an array
        if (split && (temp.size() > 0)) {
            splited = new String[temp.size()];
            temp.copyInto(splited);
        } else {
            // If there is no token, the result is one entry holding s itself.
            splited = new String[1];
            splited[0] = s;
        }
        temp.removeAllElements();
        temp = null;

        return splited;
    }

    /**
     * Splits {@code s} by {@code seperator}.
     */
    public static String[] splitBySeparator(String s, String seperator) {
        if (s == null || seperator == null) {
            return null;
        }

        String[] splited = null;
        Vector temp = new Vector();
        int textStart = 0;
        int index = 0;

        // Adjacent separators give empty segments, and a trailing separator gives a trailing empty
        // one. The result therefore always has one more entry than there are separators: "a\n\nb"
        // gives "a", "", "b".
        while ((index = s.indexOf(seperator, textStart)) >= 0) {
            temp.addElement(s.substring(textStart, index));
            textStart = index + seperator.length();
        }

        // Don't forget the tail
        temp.addElement(s.substring(textStart));

        // Copy segments into an array
        splited = new String[temp.size()];
        temp.copyInto(splited);
        temp.removeAllElements();
        temp = null;

        return splited;
    }

    private static String[] splitAll(String[] strings, String seperator) {
        if (strings == null || seperator == null) {
            return null;
        }

        String[] splited = null;

        String[][] temp = new String[strings.length][];
        int totalLength = 0;

        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null) {
                temp[i] = splitBySeparator(strings[i], seperator);
                totalLength += temp[i].length;
            }
        }

        splited = new String[totalLength];
        int index = 0;

        for (int i = 0; i < temp.length; i++) {
            if (temp[i] != null) {
                System.arraycopy(temp[i], 0, splited, index, temp[i].length);
                index += temp[i].length;
                temp[i] = null;
            }
        }

        return splited;
    }

    /**
     * Wraps {@code text} into lines bounded by {@code firstLineWidth} and {@code otherLineWidth}.
     *
     * - If {@code otherLineWidth <= 0}, the text is only split at line breaks and not wrapped.
     */
    public static String[] wrapText(String text, Font font, int firstLineWidth, int otherLineWidth, boolean emoji) {
        if (text == null) {
            return null;
        }
        // "\r\n" is split before "\n"; the other order would leave a '\r' at the end of each line.
        // A lone '\r' is not a break.
        String[] paragraphs = splitBySeparator(text, "\r\n");
        paragraphs = splitAll(paragraphs, "\n");
        return wrapLines(paragraphs, font, firstLineWidth, otherLineWidth, emoji);
    }

    private static String[] wrapLines(String[] paragraphs, Font font, int firstLineWidth, int otherLineWidth, boolean emoji) {
        if (paragraphs == null) {
            return null;
        }
        if (otherLineWidth <= 0) {
            return paragraphs;
        }

        String[] wrapped = null;
        String[][] temp = new String[paragraphs.length][];
        int totalLength = 0;

        for (int i = 0; i < paragraphs.length; i++) {
            if (paragraphs[i] != null) {
                // Passing null gives each paragraph its own buffer.
                temp[i] = wrapSegment(null, paragraphs[i], font, firstLineWidth, otherLineWidth, emoji);
                totalLength += temp[i].length;
                // After the first non-null paragraph, every later paragraph starts at the
                // other-line width, so firstLineWidth affects only the first output line.
                firstLineWidth = otherLineWidth;
            }
        }

        wrapped = new String[totalLength];
        int index = 0;
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] != null) {
                System.arraycopy(temp[i], 0, wrapped, index, temp[i].length);
                index += temp[i].length;
                temp[i] = null;
            }
        }
        return wrapped;
    }

    /**
     * Lines are wrapped one character at a time. A line is cut just before the character or emoji
     * token that pushes its width past the limit, so breaks can fall inside words. With 6-px
     * glyphs and a 20-px limit, "abcdefg" becomes "abc", "def" and "g". Only the first line uses
     * rectWidth; every later line uses rectWidthNext.
     */
    private static String[] wrapSegment(Vector buffer, String text, Font font, int rectWidth, int rectWidthNext, boolean emoji) {
        if (text == null || text.length() == 0) {
            // An empty paragraph still yields one empty line, so blank lines survive wrapping.
            return new String[]{""};
        }

        if (buffer == null) {
            buffer = new Vector();
        }

        char[] charArray = text.toCharArray();
        int width = 0;

        for (int index = 0, start = 0; index < charArray.length; index++) {
            if (emoji) {
                if (charArray[index] == '/') {
                    int foundIndex = matchTokenAt(text, index + 1, ExpressionPanel.emojiCodes);
                    if (foundIndex != -1) {
                        int len = ExpressionPanel.emojiCodes[foundIndex].length() + 1;

                        width += ExpressionPanel.cellWidth;

                        if (width > rectWidth) {
                            rectWidth = rectWidthNext;
                            buffer.addElement(text.substring(start, index));
                            // A token that overflows starts the next line. The rest of the text is
                            // wrapped recursively into the same buffer, which is why the buffer is
                            // passed along.
                            return wrapSegment(buffer, text.substring(index), font, rectWidth, rectWidthNext, emoji);
                        } else if (index == charArray.length - len) {
                            buffer.addElement(text.substring(start, charArray.length));
                            break;
                        } else {
                            // Jump to the token's last character; the loop increment then moves
                            // past it.
                            index += len - 1;
                        }
                    } else {
                        width += font.charWidth(charArray[index]);
                        if (width > rectWidth) {
                            rectWidth = rectWidthNext;
                            buffer.addElement(text.substring(start, index));
                            start = index;
                            width = 0;
                            // Step back so the character that overflowed is measured again as the
                            // first character of the new line.
                            index--;
                        } else {
                            if (index == charArray.length - 1) {
                                buffer.addElement(text.substring(start, charArray.length));
                                break;
                            }
                        }
                    }
                } else {
                    width += font.charWidth(charArray[index]);
                    if (width > rectWidth) {
                        rectWidth = rectWidthNext;
                        buffer.addElement(text.substring(start, index));
                        start = index;
                        width = 0;
                        index--;
                    } else {
                        if (index == charArray.length - 1) {
                            buffer.addElement(text.substring(start, charArray.length));
                            break;
                        }
                    }
                }
            } else {
                width += font.charWidth(charArray[index]);
                if (width > rectWidth) {
                    rectWidth = rectWidthNext;
                    buffer.addElement(text.substring(start, index));
                    start = index;
                    width = 0;
                    index--;
                } else {
                    if (index == charArray.length - 1) {
                        buffer.addElement(text.substring(start, charArray.length));
                        break;
                    }
                }
            }
        }

        String[] result = new String[buffer.size()];
        buffer.copyInto(result);
        return result;
    }

    /**
     * Draws text segments (as produced by {@link #splitByTokens(String)}) one after another on a single line,
     * drawing emoji tokens as cells.
     *
     * Note: each text segment is vertically centered within {@code lineHeight} below {@code y}.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int lineHeight) {
        if (lines == null) {
            return;
        }

        int prevX = x;
        int prevY = y;

        int color = g.getColor();
        Font font = g.getFont();

        int offsetX = 0;
        int offsetY = 0;

        if (lines != null && lines.length > 0) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    boolean specialDraw = false;
                    // A token segment must start with '/' and be at least 3 characters long, so
                    // codes shorter than 2 characters are drawn as plain text here.
                    if ((lines[i].length() >= 3) && (lines[i].charAt(0) == '/')) {
                        int foundIndex = matchTokenAt(lines[i], 1, ExpressionPanel.emojiCodes);
                        if (foundIndex != -1) {
                            specialDraw = true;

                            // Cells are centered on the font height, while text is centered on
                            // lineHeight below.
                            offsetY = (g.getFont().getHeight() - ExpressionPanel.cellHeight) / 2;
                            offsetX = prevX;
                            offsetY = prevY + offsetY;

                            // Without TOP in the anchor, y marks the bottom edge, so the cell is
                            // lifted by its full height.
                            if ((anchor & Graphics.TOP) != Graphics.TOP) {
                                offsetY -= ExpressionPanel.cellHeight;
                            }

                            g.translate(offsetX, offsetY);
                            ExpressionPanel.paintCell(g, foundIndex);
                            g.translate(-offsetX, -offsetY);

                            prevX += ExpressionPanel.cellWidth;
                        }
                    }

                    if (!specialDraw) {
                        // The caller's color and font are re-applied before every text segment and
                        // again at the end.
                        g.setColor(color);
                        g.setFont(font);

                        offsetY = (lineHeight - g.getFont().getHeight()) / 2;
                        g.drawString(lines[i], prevX, prevY + offsetY, anchor);

                        // prevX advances by each segment's width, so segments sit edge to edge
                        // only with a LEFT anchor. Emoji measuring is off because a text segment
                        // holds no token.
                        prevX += TextUtil.getStringWidth(lines[i], font, false);
                    }
                }
            }

            g.setColor(color);
            g.setFont(font);
        }
    }

    /**
     * Draws a vertical scroll bar.
     *
     * @param g   Graphics.
     * @param x   Left of the bar.
     * @param y   Top of the bar.
     * @param w   Bar width.
     * @param h   Bar height (includes the end caps when taller than 12).
     * @param val Current scroll offset.
     * @param max Total content height (nothing is drawn unless > 0).
     */
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int val, int max) {
        // Border + background + slider
        if (((val > 0) || (h < max)) && (max > 0)) {
            int arc = 0;

            // Background
            g.setColor(0x1B5FAC);
            fillRoundRectOrRect(g, x, y, w, h, arc, arc);

            // Bars taller than 12 px get three-line caps at top and bottom. The thumb then moves
            // in a track 6 px shorter at each end, with val and max scaled to that track.
            if (h > 12) {
                // Border
                g.setColor(0x17B5FF);
                g.drawLine(x + 2, y + 2, x + w - 2, y + 2);
                g.drawLine(x + 3, y + 3, x + w - 3, y + 3);
                g.drawLine(x + 4, y + 4, x + w - 4, y + 4);
                g.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
                g.drawLine(x + 3, y + h - 3, x + w - 3, y + h - 3);
                g.drawLine(x + 4, y + h - 4, x + w - 4, y + h - 4);

                final int rounding = 6;
                int innerH = h - rounding * 2;
                val = val * innerH / h;
                max = max * innerH / h;
                h = innerH;
                y += rounding;
            }

            // The thumb top moves in proportion to val/max within the track.
            final int thumbY = y + val * h / max;
            // The thumb length is h*h/max rounded up, and it is clamped to the track bottom below.
            // For h=100, max=400, val=0: the track is 88 px, max scales to 352, and the thumb is
            // 88*88/352 = 22 px. That is a quarter of the track, just as 100 of 400 is visible.
            int thumbHeight = (h * h + max - 1) / max;
            if (thumbY + thumbHeight > y + h) {
                thumbHeight = (y + h) - thumbY;
            }

            g.setColor(0x17B5FF);
            fillRoundRectOrRect(g, x, thumbY, w, thumbHeight, arc, arc);
        }
    }

    /**
     * Fills a rect as a rounded-rect if arcs are positive; otherwise fills a normal rect.
     */
    public static void fillRoundRectOrRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        if ((arcW > 0) && (arcH > 0)) {
            g.fillRoundRect(x, y, w, h, arcW, arcH);
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    public static void fillTiled(Graphics g, AnimatedSprite fillImage, int x, int y, int width, int height) {
        if (null == fillImage) {
            return;
        }

        final int childClipX = g.getClipX();
        final int childClipY = g.getClipY();
        final int childClipW = g.getClipWidth();
        final int childClipH = g.getClipHeight();

        int w = fillImage.getWidth();
        int h = fillImage.getHeight();

        // clipRect narrows the caller's clip, which is restored at the end.
        g.clipRect(x, y, width, height);

        // Tile counts round up so the last row and column cover the remainder, and clipRect trims
        // them. A width of 50 with 16-px tiles gives 4 columns, the last cut to 2 px. The sprite
        // keeps the last tile's position afterwards.
        for (int i = 0; i < (height + h - 1) / h; i++) {
            for (int j = 0; j < (width + w - 1) / w; j++) {
                fillImage.setPosition(x + j * w, y + i * h);
                fillImage.paint(g);
            }
        }

        g.setClip(childClipX, childClipY, childClipW, childClipH);
    }

    /**
     * Draws a rect outline as a rounded-rect if arcs are positive; otherwise draws a normal rect outline.
     */
    public static void drawRoundRectOrRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        if ((arcW > 0) && (arcH > 0)) {
            g.drawRoundRect(x, y, w, h, arcW, arcH);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    /**
     * Draws a simple beveled border using three colors.
     */
    public static void drawBeveledBorder(Graphics graphics, int x, int y, int w, int h, int outerColor, int shadeColor, int innerColor, int arc) {
        // save clip region
        final int originalClipX = graphics.getClipX();
        final int originalClipY = graphics.getClipY();
        final int originalClipW = graphics.getClipWidth();
        final int originalClipH = graphics.getClipHeight();

        graphics.setColor(outerColor);
        drawRoundRectOrRect(graphics, x, y, w, h, arc, arc);
        graphics.setColor(innerColor);
        drawRoundRectOrRect(graphics, x + 1, y + 1, w - 2, h - 2, arc, arc);
        drawRoundRectOrRect(graphics, x + 2, y + 2, w - 4, h - 4, arc, arc);

        graphics.setColor(shadeColor);
        // This redraws the top 2-px strip of both inner rings in shadeColor.
        graphics.clipRect(x + 1, y + 1, w - 2, 2);
        drawRoundRectOrRect(graphics, x + 1, y + 1, w - 2, h - 2, arc, arc);
        drawRoundRectOrRect(graphics, x + 2, y + 2, w - 4, h - 4, arc, arc);

        // reset region
        graphics.setClip(originalClipX, originalClipY, originalClipW, originalClipH);

        // The clip was restored first because clipRect only intersects. Clipping to the left strip
        // without that would leave just the top-left corner. Here the left 2-px strip of both
        // inner rings is redrawn in shadeColor.
        graphics.clipRect(x + 1, y + 1, 2, h - 2);
        drawRoundRectOrRect(graphics, x + 1, y + 1, w - 2, h - 2, arc, arc);
        drawRoundRectOrRect(graphics, x + 2, y + 2, w - 4, h - 4, arc, arc);

        // reset region
        graphics.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
    }

    /**
     * Draws corner decorations (simple steps) for a rect area.
     *
     * @param count    number of decorations.
     * @param lineStep size of the first decoration; doubled for each further one.
     */
    public static void drawCornerFrame(Graphics g, int x, int y, int w, int h, int count, int lineStep) {
        g.drawRect(x, y, w, h);
        int step = lineStep;
        for (int i = 0; i < count; i++) {
            g.drawLine(x, y + step, x + step, y); // UL
            g.drawLine(x + w - step, y, x + w, y + step); // UR
            g.drawLine(x + w, y + h - step, x + w - step, y + h); // LR
            g.drawLine(x, y + h - step, x + step, y + h); // LL
            // Each further diagonal is twice as long: lineStep 3 with count 3 gives 3, 6 and 12.
            step <<= 1;
        }
    }

    public static boolean isDigits(String value) {
        if (value == null) {
            return false;
        }
        boolean ret = true;
        char[] digits = value.toCharArray();

        // An empty string gives true. A sign or any character other than an ASCII digit gives
        // false.
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] < '0' || digits[i] > '9') {
                ret = false;
                break;
            }
        }

        return ret;
    }

    public static long parseLongOrZero(String value) {
        try {
            // Null, empty, non-numeric and out-of-range input all raise NumberFormatException and
            // give 0.
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    public static String longToString(long value) {
        try {
            return Long.toString(value);
        } catch (NumberFormatException nfe) {
            return "";
        }
    }

    public static String formatTwoDigits(int value) {
        String ret = null;
        // 7 gives "07". Values of 10 and above are left as is, so 123 gives "123".
        if (value < 10) {
            ret = "0" + value;
        } else {
            ret = "" + value;
        }
        return ret;
    }

    /**
     * Draws a region of {@code img} aligned to (x, y) with the requested anchor, clipped to the region.
     *
     * @param img       Image to draw.
     * @param x         Draw position x.
     * @param y         Draw position y.
     * @param srcX      Left of the region within the image.
     * @param srcY      Top of the region within the image.
     * @param srcWidth  Region width.
     * @param srcHeight Region height.
     * @param anchor    Anchor of the region relative to (x, y).
     */
    public static void drawAligned(Image img, int x, int y, int srcX, int srcY, final int srcWidth, final int srcHeight, int anchor, Graphics g) {
        final int originalClipX = g.getClipX();
        final int originalClipY = g.getClipY();
        final int originalClipW = g.getClipWidth();
        final int originalClipH = g.getClipHeight();

        int finalX = 0;
        int finalY = 0;

        // The image is shifted back by the region's offset so the region's top-left lands on the
        // anchored spot. For HCENTER|VCENTER at x=100, with a 40-px region at offset 20, the clip
        // spans 80 to 120 and the image starts at 60. Anchors not listed fall back to top-left.
        switch (anchor) {
            case Graphics.HCENTER | Graphics.VCENTER:
                finalX = x - srcX - srcWidth / 2;
                finalY = y - srcY - srcHeight / 2;
                g.clipRect(x - srcWidth / 2, y - srcHeight / 2, srcWidth, srcHeight);
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                finalX = x - srcX;
                finalY = y - srcY - srcHeight / 2;
                g.clipRect(x, y - srcHeight / 2, srcWidth, srcHeight);
                break;
            case Graphics.HCENTER | Graphics.TOP:
                finalX = x - srcX - srcWidth / 2;
                finalY = y - srcY;
                g.clipRect(x - srcWidth / 2, y, srcWidth, srcHeight);
                break;
            case Graphics.RIGHT | Graphics.TOP:
                finalX = x - srcX - srcWidth;
                finalY = y - srcY;
                g.clipRect(x - srcWidth, y, srcWidth, srcHeight);
                break;
            case Graphics.HCENTER | Graphics.BOTTOM:
                finalX = x - srcX - srcWidth / 2;
                finalY = y - srcY - srcHeight;
                g.clipRect(x - srcWidth / 2, y - srcHeight, srcWidth, srcHeight);
                break;
            case Graphics.LEFT | Graphics.BOTTOM:
                finalX = x - srcX;
                finalY = y - srcY - srcHeight;
                g.clipRect(x, y - srcHeight, srcWidth, srcHeight);
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                finalX = x - srcX - srcWidth;
                finalY = y - srcY - srcHeight;
                g.clipRect(x - srcWidth, y - srcHeight, srcWidth, srcHeight);
                break;
            default:
                finalX = x - srcX;
                finalY = y - srcY;
                g.clipRect(x, y, srcWidth, srcHeight);
                break;
        }

        g.drawImage(img, finalX, finalY, Graphics.TOP | Graphics.LEFT);
        // Restoring is needed because clipRect above only narrows the caller's clip.
        g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
    }

    public static void scheduleDelayed(String number, String msg, byte simID) {
        Timer timer = new Timer();
        SmsSendTask sms = new SmsSendTask(number, msg);
        // With zero delay the task runs on the new Timer's own thread, so the caller does not wait
        // for sending.
        timer.schedule(sms, 0);
        sms = null;
        timer = null;
        System.gc();
    }

    public static boolean isChinese(char c) {
        // 19968 to 40869 is U+4E00 to U+9FA5, the basic CJK Unified Ideographs block. Extension
        // blocks and CJK punctuation give false.
        if (c >= 19968 && c <= 40869)
            return true;
        else
            return false;
    }

    public static String replaceFirst(String org, String key, String replacement) {
        final StringBuffer sb = new StringBuffer();
        // Any null argument yields "". Only the first occurrence is replaced, and an empty key
        // puts the replacement in front.
        if ((org != null) && (key != null) && (replacement != null)) {
            final int index = org.indexOf(key);
            if (index != -1) {
                sb.append(org.substring(0, index));
                sb.append(replacement);
                if (index + key.length() < org.length()) {
                    sb.append(org.substring(index + key.length()));
                }
            } else {
                sb.append(org);
            }
        }
        return sb.toString();
    }

    public static String decodeText(byte[] src) {
        if (src == null) {
            return null;
        }
        String content = "";
        // GB2312 is tried first, and its result is trimmed. The platform default encoding is used
        // only if that decoding throws, and that fallback is not trimmed.
        content = decodeWithCharset(src, "GB2312");
        if (content != null) {
            return content;
        }
        try {
            return new String(src);
        } catch (Exception e) {
            return null;
        }
    }

    public static String readString(ByteReader br) {
        try {
            // A signed 16-bit length precedes the UTF-8 bytes, so at most 32767 bytes are read. A
            // negative length or any exception while reading gives null.
            short len = br.readShort();
            byte[] bytes = new byte[len];
            for (int i = 0; i < len; i++) {
                bytes[i] = br.readByte();
            }
            return decodeUtf8(bytes);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String decodeUtf8(byte[] src) {
        return decodeWithCharset(src, "UTF-8");
    }

    public static String decodeWithCharset(byte[] src, String charsetName) {
        if (src != null) {
            try {
                // trim drops leading and trailing whitespace and control characters. Any failure,
                // such as an unsupported charset name, gives null.
                return new String(src, charsetName).trim();
            } catch (Exception ex) {
            }
        }
        return null;
    }

    public static Image flipHorizontal(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = getPixels(image);
        for (int line = 0; line < height; line++) {
            int tempLeft = line * width;
            int tempRight = (line + 1) * width;
            // Swapping up to width/2 mirrors each row in place. For width 5, columns 0↔4 and 1↔3
            // swap and column 2 stays.
            for (int i = 0; i < width / 2; i++) {
                int pixelTmp = pixels[tempLeft + i];
                pixels[tempLeft + i] = pixels[tempRight - 1 - i];
                pixels[tempRight - 1 - i] = pixelTmp;
            }
        }
        // A new image is returned; the source image is not changed.
        return createImage(pixels, width, height);
    }

    public static int[] getPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        // Pixels are ARGB, one int each, with rows packed at scanlength width, so the array holds
        // width*height ints.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    public static Image createImage(int[] pixels, int width, int height) {
        // processAlpha true keeps each pixel's alpha byte as read by getRGB.
        Image image = Image.createRGBImage(pixels, width, height, true);
        pixels = null;
        return image;
    }

}
