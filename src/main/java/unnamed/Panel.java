/*
 * A vertically scrolling container. Its children are painted through paintItems inside a clip
 * shifted up by scrollPos, and presses are shifted down by the same amount. The scroll position
 * can change through number and up/down keys, taps on the bar track, tap zones at the top and
 * bottom when barWidth is 0, drag flings, and timed auto-scrolling that layout advances on each
 * call. The caller must supply the content height through setContentLength; setSize derives the
 * track from the content area. Subclasses can react to each position change in onScrollChanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Panel extends CommandBar {
  /**
   * The bar track geometry is recomputed by setSize from the content area; it is not updated by
   * setBarWidth.
   */
  private int trackX;
  private int trackY;
  private int barWidth = 5;
  private int trackLength;
  private int contentLength;
  /**
   * Pixel offset of the view into the content. setScrollPos only enforces the lower bound of 0;
   * callers clamp the upper end.
   */
  private int scrollPos;
  private int stepSize = 20;
  public boolean touchScroll = true;
  public boolean keyScroll = true;
  public boolean hideBar;
  public boolean autoScroll = false;
  public boolean autoScrolling = false;
  private int scrollStep = 1;
  private int autoDelayMs = 1000;
  private int autoIntervalMs = 1000;
  /**
   * Time the auto-scroll delay or hold began; 0 means no timing is in progress.
   */
  private long autoStartTime = 0L;
  private int lastDragX;
  private int lastDragY;
  /**
   * Pixels added to scrollPos on each layout call. A drag sets it, and layout decays it.
   */
  private int flingVelocity;

  public Panel() {
    marginY = 2;
    marginX = 5;
    setButtonSize(0, 0);
    setSize(width, height);
  }

  public int getViewX() {
    return contentLeft;
  }

  public int getViewY() {
    return contentTop;
  }

  /**
   * The bar's width is subtracted only while the bar is shown.
   */
  public int getViewWidth() {
    return contentWidth - getBarWidthIfVisible();
  }

  public int getViewHeight() {
    return contentHeight;
  }

  public void setSize(int width, int height) {
    super.setSize(width, height);
    // The track sits 2 pixels from the right edge; for example, width 240 with a 5-pixel bar gives
    // trackX 233.
    trackX = width - barWidth - 2;
    trackY = contentTop;
    trackLength = contentHeight;
  }

  public void setScrollPos(int scrollPos) {
    if (scrollPos < 0) scrollPos = 0;
    // A repaint is requested only on a real change, but onScrollChanged runs on every call.
    if (this.scrollPos != scrollPos) GameCanvas.getInstance().requestRepaint();
    this.scrollPos = scrollPos;
    onScrollChanged();
  }

  public int getScrollPos() {
    return scrollPos;
  }

  public void setBarWidth(int barWidth) {
    this.barWidth = barWidth;
  }

  public void setContentLength(int contentLength) {
    this.contentLength = contentLength;
  }

  public int getScrollMax() {
    return contentLength;
  }

  public int getBarWidthIfVisible() {
    return canScroll() && !hideBar ? barWidth : 0;
  }

  public int getBarWidth() {
    return barWidth;
  }

  public void setStepSize(int stepSize) {
    this.stepSize = stepSize;
  }

  public void setScrollStep(int scrollStep) {
    this.scrollStep = scrollStep;
  }

  public void setAutoTiming(int delayMs, int intervalMs) {
    autoDelayMs = delayMs;
    autoIntervalMs = intervalMs;
  }

  public int getStepSize() {
    return stepSize;
  }

  public boolean handleKey(int keyCode, int action) {
    if (super.handleKey(keyCode, action)) return true;
    if (canScroll() && keyScroll) {
      // '1': one page up
      if (keyCode == 49) {
        int newPos = getScrollPos() - getViewHeight();
        if (newPos < 0) newPos = 0;
        setScrollPos(newPos);
        return true;
      }
      // '4': one page down
      if (keyCode == 52) {
        int newPos = getScrollPos() + getViewHeight();
        // Clamped so the last page ends at the content end; with max 500 and view 200, position
        // 400 → 600 becomes 300.
        if (newPos > getScrollMax() - getViewHeight()) newPos = getScrollMax() - getViewHeight();
        setScrollPos(newPos);
        return true;
      }
      // '3': jump to top
      if (keyCode == 51) {
        int newPos = getScrollPos() - getViewHeight();
        if (newPos < 0) newPos = 0;
        setScrollPos(0);
        return true;
      }
      // '6': jump to bottom
      if (keyCode == 54) {
        // If the content is shorter than the view this value is negative, and setScrollPos raises
        // it to 0.
        setScrollPos(getScrollMax() - getViewHeight());
        return true;
      }
    }
    // Keys not consumed above fall through to line-by-line up/down scrolling.
    return handleAction(keyCode, action);
  }

  public boolean handleAction(int keyCode, int action) {
    switch (action) {
      case 1: // up
        {
          boolean handled = false;
          if (canScroll() && scrollPos > 0) {
            int newPos = scrollPos - stepSize;
            if (newPos < 0) newPos = 0;
            setScrollPos(newPos);
            handled = true;
          }
          return handled;
        }
      case 6: // down
        {
          boolean handled = false;
          if (canScroll() && scrollPos + getViewHeight() < contentLength) {
            // The position steps down by stepSize but stops when the view reaches the content end;
            // with content 500, view 200 and step 20, position 290 becomes 300, not 310.
            int newPos = scrollPos + stepSize;
            if (newPos + getViewHeight() > contentLength) newPos = contentLength - getViewHeight();
            setScrollPos(newPos);
            handled = true;
          }
          return handled;
        }
      default:
        return false;
    }
  }

  public void onScrollChanged() {}

  public boolean canScroll() {
    // This stays true while scrollPos is above 0 even when the content fits, so the user can still
    // scroll back to the top.
    return scrollPos > 0 || trackLength < contentLength;
  }

  public boolean handlePress(int x, int y) {
    // Zeroing the stored point means the next drag sets no fling velocity.
    this.lastDragX = 0;
    this.lastDragY = 0;
    // While any overlay is open, presses skip scrolling and go straight to the superclass.
    if (getOverlayCount() == 0 && canScroll()) {
      if (barWidth > 0) {
        // The hit area reaches 8 pixels left of the bar and 6 pixels right of it, to make the thin
        // bar easier to tap.
        if (rectsOverlap(trackX - 8, trackY, barWidth + 14, trackLength, x, y, 0, 0)) {
          // The thumb height is ceil(track²/content). The press is turned into a position that
          // centres the thumb on it; with track 200 and content 500, the thumb is 80 and a tap 100
          // pixels down gives (100−40)·500/200 = 150.
          int barHeight = (trackLength * trackLength + contentLength - 1) / contentLength;
          int scrollPos = (y - trackY - barHeight / 2) * contentLength / trackLength;
          if (scrollPos > contentLength - trackLength) scrollPos = contentLength - trackLength;
          if (scrollPos < 0) scrollPos = 0;
          setScrollPos(scrollPos);
          return true;
        }
      } else {
        // Without a bar, 18×8 zones centred at the top and bottom edges step the view by 30
        // pixels. Each works only when there is more content in that direction.
        int x1 = width / 2;
        int w = 18;
        int h = 8;
        if (scrollPos > 0 && rectsOverlap(x1 - w / 2, 0, w, h, x, y, 0, 0)) stepScroll(true);
        if (scrollPos + trackLength < contentLength
            && rectsOverlap(x1 - w / 2, height - h, w, h, x, y, 0, 0)) stepScroll(false);
      }
    }
    // Presses always reach the superclass as well, so children still receive taps.
    return super.handlePress(x, y);
  }

  public boolean handleDrag(int x, int y) {
    if (getOverlayCount() == 0 && canScroll() && barWidth > 0) {
      if (rectsOverlap(trackX - 8, trackY, barWidth + 14, trackLength, x, y, 0, 0)) {
        // Dragging on the track repositions the view the same way a tap does.
        handlePress(x, y);
        return true;
      }
    }
    // Velocity is the distance from the previous drag point. It is left unchanged when a press
    // or release has cleared that point.
    if (this.lastDragY > 0) flingVelocity = this.lastDragY - y;
    this.lastDragX = x;
    this.lastDragY = y;
    return true;
  }

  public boolean handleRelease(int x, int y) {
    this.lastDragX = 0;
    this.lastDragY = 0;
    return true;
  }

  public void applyFling() {
    int newPos = getScrollPos() + flingVelocity;
    // The fling is clamped to the content just like a page move.
    if (newPos < 0) newPos = 0;
    else if (newPos > getScrollMax() - getViewHeight()) newPos = getScrollMax() - getViewHeight();
    setScrollPos(newPos);
  }

  public void layout() {
    super.layout();
    if (flingVelocity != 0) {
      applyFling();
      // The velocity decays to 70% on each layout call, with truncation toward zero, so 20 goes
      // 14, 9, 6, 4, 2, 1, 0 and stops.
      flingVelocity = flingVelocity * 7 / 10;
    }
    // Auto-scroll waits autoDelayMs after the first layout and then moves scrollStep pixels per
    // layout until the bottom. It holds there for autoIntervalMs, jumps back to 0 and starts the
    // delay again.
    if (autoScroll) {
      if (!autoScrolling) {
        if (autoStartTime == 0L) autoStartTime = System.currentTimeMillis();
        if (System.currentTimeMillis() - autoStartTime > autoDelayMs) autoScrolling = true;
      } else {
        int targetPos = getScrollMax() - getViewHeight();
        // Content that fits in the view never auto-scrolls.
        if (targetPos > 0) {
          int added = 0;
          added = getScrollPos() + scrollStep;
          if (added < targetPos) setScrollPos(added);
          else if (getScrollPos() != targetPos) {
            // The hold timer starts on the call that snaps the view to the bottom.
            autoStartTime = System.currentTimeMillis();
            setScrollPos(targetPos);
          }
          if (autoStartTime != 0L
              && getScrollPos() == targetPos
              && System.currentTimeMillis() - autoStartTime > autoIntervalMs) {
            setScrollPos(0);
            autoScrolling = false;
            autoStartTime = 0L;
          }
        }
      }
    }
  }

  public void stepScroll(boolean up) {
    int delta = 30;
    if (up) delta = -delta;
    int newPos = getScrollPos() + delta;
    // This clamp uses the track length, which setSize makes equal to the content height.
    if (newPos > contentLength - trackLength) newPos = contentLength - trackLength;
    if (newPos < 0) newPos = 0;
    setScrollPos(newPos);
  }

  public boolean pressChild(int x, int y) {
    // The press is shifted into content coordinates so that children laid out past the visible
    // area are hit correctly.
    return super.pressChild(x, y + scrollPos);
  }

  public void paintBody(Graphics g) {
    super.paintBody(g);
    boolean scroll = canScroll();
    int translate = this.scrollPos;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    if (scroll) {
      int textWidth = 4;
      // The clip covers the view plus 4 pixels to the right, and the translation moves the content
      // up by scrollPos.
      g.clipRect(getViewX(), getViewY(), getViewWidth() + textWidth, getViewHeight());
      g.translate(0, -translate);
    }
    paintItems(g);
    if (scroll) {
      g.translate(0, translate);
      // The translation and clip are restored before the scroll bar is drawn, so the bar stays
      // fixed and unclipped.
      g.setClip(clipX, clipY, clipW, clipH);
    }
    paintScrollBar(g);
  }

  protected void paintScrollBar(Graphics g) {
    if (canScroll() && !hideBar) {
      if (barWidth > 0) {
        TextUtil.drawProgressBar(g, trackX, trackY, barWidth, trackLength, scrollPos, contentLength);
      } else {
        int cx = width / 2;
        int arrowSize = 4;
        int arrowColor = 176381;
        g.setColor(arrowColor);
        if (scrollPos > 0) {
          for (int i = 0; i < arrowSize; ++i) {
            g.drawLine(cx - i, i + 2, cx + i, i + 2);
          }
        }
        if (scrollPos + trackLength < contentLength) {
          for (int i = 0; i < arrowSize; ++i) {
            g.drawLine(cx - i, height - i - 3, cx + i, height - i - 3);
          }
        }
      }
    }
  }

  /**
   * This method is empty and final, so children are drawn only through paintItems, inside the
   * scroll clip and translation.
   */
  public final void paintChildren(Graphics g) {}

  public void paintItems(Graphics g) {
    for (int i = 0; i < getChildCount(); ++i) {
      Widget child = getChild(i);
      paintItem(g, child);
    }
  }

  public void paintItem(Graphics g, Widget widget) {
    widget.paint(g);
  }
}
