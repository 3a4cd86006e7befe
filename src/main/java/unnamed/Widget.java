/*
 * Base node of a widget tree. Each widget keeps bounds in its parent's coordinates, an ordered
 * child list with one focus index, and a stack of overlays of which only the top one is active.
 * Keys go to the top overlay or else to the focused child, and prev/next actions move focus.
 * Pointer events are offset into the local space of the hit child, searching from the last child.
 * Painting translates into local coordinates and draws the body, focus frame, children, border,
 * top overlay and paintOverlay hook in that order, and spare int and object slots let callers
 * attach data.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget {

	/**
	 * These are read when each widget is constructed, so changing them affects only widgets
	 * created afterwards.
	 */
	public static int defaultWidth,defaultHeight;

	protected int x = 0, y = 0, width = defaultWidth, height = defaultHeight;
	private Widget backgroundWidget;
	/**
	 * ~0 is -1, and negative colors mean unset, since each color is used only when it is >= 0.
	 */
	public int fillColor = ~0;
	public int focusColor = ~0;
	public int[]focusGradient;
	public int backgroundColor=-1, borderColor=-1;
	public int[]backgroundGradient,borderColors;
	public int cornerRadius,textColor;
	public boolean visible=true,enabled=true;
	private boolean focused, clipping;
	
	private Vector children;
	/**
	 * Index of the focused child in children; only setFocusIndex, which clamps it, and removeChild
	 * change it.
	 */
	private int focusIndex;
	/**
	 * Stack of overlays; only the last one added receives input and is painted.
	 */
	private Vector overlays;
	/**
	 * Game actions that move focus between children. Setting either one to 0 turns that key's
	 * navigation off.
	 */
	private int prevAction=1, nextAction= 6;
	/**
	 * parent receives focus-change notices; owner receives dispatched events and an unhandled
	 * FIRE.
	 */
	protected Widget parent, owner;
	/**
	 * When set, an unhandled FIRE key or an unhandled press is forwarded to owner.
	 */
	public boolean passesUnhandled;
	
	
	public void setBounds(int x,int y,int width,int height) {
		setPosition(x, y);
		setSize(width, height);
	}

	public void setPosition(int x,int y) {
		this.x=x;
		this.y=y;
	}

	public void setSize(int width,int height) {
		this.width=width;
		this.height=height;
	}
	
	public int getX(){
		return this.x;
	}
	
	public int getY(){
		return this.y;
	}
	
	public int getWidth(){
		return this.width;
	}
	
	public int getHeight(){
		return this.height;
	}
	
	public void addChild(Widget child) {
		if (child != null) {
			if (children == null) {
				children = new Vector(); 
			}
			children.addElement(child);
			// Lets the first enabled child take focus when none had it yet.
			refocus();
		}
	}
	
	public void removeChild(Widget child) {
		if (child != null && children != null) {
			// The focused child keeps its focus when a child before it goes.
			int index = children.indexOf(child);
			if (index >= 0 && index < focusIndex) {
				focusIndex--;
			}
			children.removeElement(child);
			refocus();
		}
	}
	
	public void setChild(Widget child,int index) {
		if (child != null) {
			// An index at or beyond the child count appends instead of replacing.
			if (children != null && index<getChildCount()) {
				children.setElementAt(child,index);
				refocus();
			} else {
				addChild(child);
			}
		}
	}

	public void removeAllChildren() {
		if (children != null) {
			children.removeAllElements();
			refocus();
		}
	}

	public int getChildCount() {
		return children==null?0:children.size();
	}

	public Widget getChild(int index) {
		return index>=0 && index<getChildCount() ? (Widget)children.elementAt(index) : null;
	}
         
	public int indexOfChild(Widget child) {
		return getChildCount()>0 && child!=null ? children.indexOf(child) : -1;
	}
	
	public void addOverlay(Widget overlay) {
		if (overlay != null) {
			if (overlays == null) {
				overlays = new Vector(1);
			}
			overlays.addElement(overlay);
			// The new overlay is focused at once, since from now on it takes all key input.
			overlay.setFocused(true);
		}
	}

	public void removeOverlay(Widget overlay) {
		if (overlay != null && overlays != null) {
			overlays.removeElement(overlay);
		}
	}

	public void clearOverlays() {
		if (overlays != null) {
			overlays.removeAllElements();
		}
	}

	public Widget getTopOverlay() {
		return overlays!=null && overlays.size()>0 ? (Widget)overlays.lastElement() : null;
	}

	public int getOverlayCount() {
		return overlays==null?0:overlays.size();
	}

	public Widget getOverlay(int index) {
		return overlays!=null && index>=0 && index<overlays.size() ? (Widget)overlays.elementAt(index) : null;
	}

	public void setClipping(boolean clipping) {
		this.clipping=clipping;
	}

	public boolean focusPrevious() {
		// Focus never wraps around: with no enabled child before the current one, this returns
		// false and only refocus runs.
		int prev = findPrevEnabled();
		if (prev!=-1) {
			setFocusIndex(prev);
		} else {
			refocus();
		}
		return prev!=-1;
	}

	public boolean focusNext() {
		int next = findNextEnabled();
		if (next!=-1) {
			setFocusIndex(next);
		} else {
			refocus();
		}
		return next!=-1;
	}

	public int findNextEnabled() {
		// Scans strictly after focusIndex without wrapping; with focus at 1 and child 2 disabled,
		// it returns 3 if child 3 is enabled.
		for (int i=focusIndex+1;i<getChildCount();i++) {
			Widget w = getChild(i);
			if (w != null && w.enabled) {
				return i;
			}
		}
		return -1;
	}

	public int findPrevEnabled() {
		for (int i=focusIndex-1;i>=0;i--) {
			Widget w = getChild(i);
			if (w != null && w.enabled) {
				return i;
			}
		}
		return -1;
	}
 
	/**
	 * The top overlay consumes every key, even ones it does not handle. Otherwise the focused
	 * child gets the key first. Only when that child is not focused or returns false do the
	 * prev/next actions move focus.
	 */
	public boolean handleKey(int keyCode,int action) {
		boolean result=false;
		Widget overlay = getTopOverlay();
		if (overlay != null) {
			// Focus is reasserted on every key, and the overlay's result is ignored.
			overlay.setFocused(true);
			overlay.handleKey(keyCode,action);
			return true;
		}
		int fi = focusIndex;
		if (fi>=0 && fi<getChildCount()) {
			Widget fw = getChild(fi);
			if (fw.enabled) {
				fw.setFocused(true);
				result = fw.handleKey(keyCode,action);
			}
			// Navigation runs when the child declined the key, including a disabled child that was
			// never asked.
			if (!fw.focused || !result) {
				if (action==prevAction && prevAction!=0) {
					result=focusPrevious();
				}
				else if (action==nextAction && nextAction!=0) {
					result=focusNext();
				}
			}
		}
		// An unhandled FIRE (game action 8) is passed up to the owner when passesUnhandled is set.
		if (!result && action == 8 && passesUnhandled && owner != null) {
			return owner.dispatchEvent(this, null);
		}
		return result;
	}

	public boolean handlePress(int x,int y){ 
		Widget overlay = getTopOverlay();
		
		if(overlay!=null){
			// Coordinates are made relative to the overlay. A press the overlay does not handle is
			// still consumed, and a MenuScreen overlay is also removed.
			if(overlay.handlePress(x - overlay.getX(), y - overlay.getY()) == true){
				return true;
			}
			else{
				if(overlay instanceof MenuScreen){
					removeOverlay(overlay);
					return true;
				}
				return true;
			}
		}
		boolean handled = pressChild(x, y);
		if (!handled && passesUnhandled && owner != null) {
			// An unhandled press is turned into FIRE, so it reaches the owner through handleKey.
			return handleKey(0, 8);
		}
		return handled;
	}
	
	public boolean pressChild(int x, int y) {
		// The search runs from the last child because later children are painted over earlier
		// ones, so the topmost hit wins; focus moves to that child before it gets the press in its
		// own coordinates.
		for (int i = getChildCount()-1; i>=0; i--) {
			Widget w = getChild(i);
			if (w.enabled && w.intersects(x,y,0,0)) {
				if (getFocusIndex()!=i) {
					setFocusIndex(i);
				}
				return w.handlePress(x-w.getX(), y-w.getY());
			}
		}
		return false;
	}
	
	public boolean handleRelease(int x,int y){
		Widget overlay = getTopOverlay();
		if(overlay!=null){
			// Release and drag are routed the same way as presses but never change focus.
			overlay.handleRelease(x - overlay.getX(), y - overlay.getY());
			return true;
		}
		for (int i = getChildCount()-1; i>=0; i--) {
			Widget w = getChild(i);
			if (w.enabled && w.intersects(x,y,0,0)) {
				return w.handleRelease(x-w.getX(), y-w.getY());
			}
		}
		return false;
	}
	
	public boolean handleDrag(int x,int y){
		Widget overlay = getTopOverlay();
		if(overlay!=null){
			overlay.handleDrag(x - overlay.getX(), y - overlay.getY());
			return true;
		}
		for (int i = getChildCount()-1; i>=0; i--) {
			Widget w = getChild(i);
			if (w.enabled && w.intersects(x,y,0,0)) {
				return w.handleDrag(x-w.getX(), y-w.getY());
			}
		}
		return false;
	}
	
	public final void setKeyMapping(int prevAction,int nextAction) {
		this.prevAction=prevAction;
		this.nextAction=nextAction;
	}

	public void setFocusIndex(int index) {
		if (children != null) {
			// Out-of-range indexes are clamped: with three children, 5 becomes 2 and -1 becomes 0.
			// If the chosen child is disabled, focus stays where it was.
			if (index<0) {
				index=0;
			}
			if (index>=getChildCount()) {
				index=getChildCount()-1;
			}
			if (index>=0 && index<getChildCount()) {
				Widget next = getChild(index);
				if (next.enabled) {
					Widget prev = getFocusedChild();
					if (prev!=null) {
						prev.setFocused(false);
					}
					next.setFocused(true);
					focusIndex=index;
					// Listeners hear only real changes, not a re-focus of the same child.
					if (prev!=next) {
						onFocusChanged(prev,next);
					}
				}
			}
		}
	}
	
	public void onFocusChanged(Widget oldFocus,Widget newFocus) {
		// Bubbles up the parent chain; the self check stops endless recursion on a widget that is
		// its own parent.
		if (parent!=null && parent!=this) {
			parent.onFocusChanged(oldFocus,newFocus);
		}
	}
	
	public void setFocusChild(Object focusChild) {
		// An unknown child gives -1, which setFocusIndex clamps to 0.
		setFocusIndex(children!=null ? children.indexOf(focusChild) : -1);
	}

	public void refocus() {
		// Re-applies the current index, clamping it after removals; if the child there is still
		// unfocused or disabled, focus moves to the next enabled child after it.
		setFocusIndex(focusIndex);
		if (getFocusedChild() == null || !getFocusedChild().enabled) {
			int next = findNextEnabled();
			if (next!=-1) {
				setFocusIndex(next);
			}
		}
	}

	public Widget getFocusedChild() {
		int fi=focusIndex;
		if (children != null && fi>=0 && fi<getChildCount()) {
			Widget focusChild = getChild(fi);
			// The child at focusIndex counts only while it is focused, so this returns null after
			// this widget itself was unfocused.
			return focusChild.focused ? focusChild : null;
		}
		return null;
	}

	public int getFocusIndex() {
		return focusIndex;
	}

	public boolean isFocused() {
		return this.focused;
	}

	public void setFocused(boolean focused) {
		// Disabled widgets keep their old state; the change passes down through each focused
		// child.
		if (enabled) {
			this.focused=focused;
			if (children != null && focusIndex>=0 && focusIndex<getChildCount()) {
				Widget focusChild = getChild(focusIndex);
				if (focusChild != null) {
					focusChild.setFocused(focused);
				}
			}
		}
	}

	public void setOwner(Widget owner) {
		this.owner=owner;
	}

	public void onEnter() {
		// The top overlay is notified first, then the children from last to first.
		Widget o = getTopOverlay();
		if (o!=null) {
			o.onEnter();
		}
		for (int i=getChildCount()-1;i>=0;i--) {
			getChild(i).onEnter();
		}
	}
	
	public void onLeave() {
		Widget o = getTopOverlay();
		if (o!=null) {
			o.onLeave();
		}
		for (int i=getChildCount()-1;i>=0;i--) {
			getChild(i).onLeave();
		}
	}

	public void layout() {
		Widget o = getTopOverlay();
		if (o!=null) {
			o.layout();
		}
		for (int i=getChildCount()-1;i>=0;i--) {
			getChild(i).layout();
		}
	}

	public final void paint(Graphics g) {
		
		if(visible == false) return;
		
		// The old clip is saved only when clipping, because clipRect can only shrink it and
		// setClip below restores it.
		int ox=getX(), oy=getY(), ocx=0, ocy=0, ocw=0, och=0;
		if (clipping) {
			ocx = g.getClipX();
			ocy = g.getClipY();
			ocw = g.getClipWidth();
			och = g.getClipHeight();
			g.clipRect(ox, oy, getWidth(), getHeight());
		}
		// From here on drawing is in local coordinates, so children and overlays are placed by
		// their own x and y.
		g.translate(ox, oy);
		paintBody(g);
		// Without rounding, the focus frame is two nested one-pixel rectangles, which makes it two
		// pixels thick.
		if (isFocused() && focusColor >= 0) {
			g.setColor(focusColor);
			if (cornerRadius>0) {
				g.drawRoundRect(0, 0, width-1, height-1, cornerRadius, cornerRadius);
			} else {
				g.drawRect(0, 0, width-1, height-1);
				g.drawRect(1, 1, width-3, height-3);
			}
		}
		// Order matters: children cover the body and focus frame, then the border and top overlay
		// cover the children, and paintOverlay comes last.
		paintChildren(g);
		paintOverChildren(g);
		paintOverlay(g);
		g.translate(-ox, -oy);
		if (clipping) {
			g.setClip(ocx, ocy, ocw, och);
		}
	}

	public void paintBody(Graphics g) {
		paintBackground(g);
		paintForeground(g);
	}

	public void paintOverChildren(Graphics g) {
		// The border is drawn after the children, so they cannot cover it.
		if (borderColor>=0) {
			g.setColor(borderColor);
			if (cornerRadius>0) {
				g.drawRoundRect(0, 0, width-1, height-1, cornerRadius, cornerRadius);
			} else {
				g.drawRect(0, 0, width-1, height-1);
			}
		}
		// paint the top overlay above everything else
		Widget overlay = getTopOverlay();

		if (overlay != null) {
			// The overlay paints in this widget's local space, matching the offsets used when
			// pointer events are routed to it.
			overlay.paint(g);
		}
	}

	/**
	 * Drawn last, above the children and the top overlay (the text caret).
	 */
	public void paintOverlay(Graphics g) {
	}

	public void paintChildren(Graphics g) {
		for (int i=0;i<getChildCount();i++) {
			getChild(i).paint(g);
		}
	}

	public void paintForeground(Graphics g) {
		// Only selects textColor for later drawing; a negative value leaves the current color.
		if (textColor>=0) {
			g.setColor(textColor);
		}
	}

	public void paintBackground(Graphics g) {
		// The normal background is drawn when unfocused, or when focused but neither fillColor nor
		// focusGradient is set. Priority is backgroundColor, then backgroundGradient, then
		// backgroundWidget.
		boolean backdrop = !isFocused() || (fillColor<0 && focusGradient==null);

		if (backdrop) {
			if (backgroundColor >= 0) {
				g.setColor(backgroundColor);
				if (cornerRadius>0) {
					g.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius);
				} else {
					g.fillRect(0, 0, width, height);
				}
			} else if (backgroundGradient != null) {
				// The gradient is inset by the border thickness. For example, 3 border colors on a
				// 50-wide widget give off 3 and tw 44.
				int off=0, tw=width, th=height;

				if (borderColors != null) {
					off=borderColors.length;
					tw=width-2*borderColors.length;
					th=height-2*borderColors.length;
				} else if (borderColor != -1) {
					off=1;
					tw=width-2;
					th=height-2;
				}
				TextUtil.fillGradient(g, off, off, tw, th, backgroundGradient[0], backgroundGradient[1], true);
			} else if (backgroundWidget != null) {
				backgroundWidget.paint(g);
			}
		}

		// Ring i is inset by i pixels, so with two colors ring 1 is drawRect(1, 1, width-3,
		// height-3); rounded rings also shrink the radius by i.
		if (borderColors != null){
			if (cornerRadius>0) {
				for (int i=0;i<borderColors.length;i++) {
					g.setColor(borderColors[i]);
					g.drawRoundRect(i, i, width-2*i-1, height-2*i-1, cornerRadius-i, cornerRadius-i);
				}
			} else {
				for (int i=0;i<borderColors.length;i++) {
					g.setColor(borderColors[i]);
					g.drawRect(i, i, width-2*i-1, height-2*i-1);
				}
			}
		}
		if (isFocused()) {
			// A focus fillColor covers the whole bounds, border rings included, while
			// focusGradient is inset like the background gradient.
			if (fillColor>=0) {
				g.setColor(fillColor);
				if (cornerRadius>0) {
					g.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius);
				} else {
					g.fillRect(0, 0, width, height);
				}
			} else if (focusGradient != null) {
				int off=0, tw=width, th=height;

				if (borderColors != null) {
					off=borderColors.length;
					tw=width-2*borderColors.length;
					th=height-2*borderColors.length;
				} else if (borderColor != -1) {
					off=1;
					tw=width-2;
					th=height-2;
				}
				TextUtil.fillGradient(g, off, off, tw, th, focusGradient[0], focusGradient[1], true);
			}
		}
	}
	
	public boolean intersects(int rx, int ry, int rw, int rh) {
		// Uses bounds in parent coordinates, so callers test points before converting them to this
		// widget's space.
		return rectsOverlap(x, y, width, height, rx, ry, rw, rh);
	}
	
 	public static boolean rectsOverlap(int x1, int y1, int x1Width, int y1Height, int x2, int y2, int x2Width, int y2Height) {
		// The comparisons are strict, so edges that only touch do not overlap. As a point test
		// with width and height 0 against x=10, width=20: 10 fails, 29 passes and 30 fails.
		return x1+x1Width > x2 && y1+y1Height > y2 && x2+x2Width > x1 && y2+y2Height > y1; 
	}
	

	public boolean dispatchEvent(Object target,Widget source){
		// Forwards up the owner chain and reports true whenever an owner exists, whatever that
		// owner returned.
		if (owner != null) {
			owner.dispatchEvent(target,source);
			return true;
		}
		return false;
	}
	public boolean handleEvent(int eventType,Object data){ return false; }
	
	public final static int[] EMPTY_INTS = new int[0];
	public final static Object[] EMPTY_OBJECTS = new Object[0];
	/**
	 * Starts as the shared empty array, which is never written, because the first set on a
	 * zero-length array always grows it.
	 */
	private int[] intData = EMPTY_INTS;
	private Object[] objData = EMPTY_OBJECTS;
	/**
	 * Returns data of type int from this widget's internal data array
	 * @param index the int in the internal data array to parse from
	 * @return the value located at the specified position in the array
	 */
	public int getIntData(int index){
		// Slots that were never set read as 0.
		if(index<intData.length)
			return intData[index];
		else 
			return 0;
	}
	public void setIntData(int index, int dat){
		if(index>=intData.length){
			// Grows to index+4 so that a few following indexes fit without another copy; setting
			// index 0 first gives length 4.
			int[] temp = new int[index+4];
			System.arraycopy(intData, 0, temp, 0 , intData.length);
			intData = temp;
		}
		intData[index] = dat;
	}
	/**
	 * Returns data of type long<br>
	 * Emulates a long using 2 indices in the data array.
	 * @param index the int position in internal data array
	 * @return a long value parsed at two indices into a long then returned
	 */
	public long getLongData(int index){
		// The low word is at index and the high word at index+1. Masking each word stops sign
		// extension, so -1L, stored as two -1 ints, reads back as -1. Both slots must exist, or 0
		// is returned.
		if(index+1<intData.length)
			return (((long)intData[index]) & 0xFFFFFFFFl) | (((long)intData[index+1] & 0xFFFFFFFFl)<<32);
		else
			return 0;
	}
	public void setLongData(int index, long dat){
		int lowerBits = (int) (dat & 0xFFFFFFFF);
		// The unsigned shift brings the high 32 bits down, and each int cast keeps the low 32 bits
		// of its value.
		int upperBits = (int) (dat >>>32);
		
		setIntData(index, lowerBits);
		setIntData(index+1,upperBits);
	}
	
	public Object getObjectData(int index){
		// Slots that were never set read as null.
		if(index<objData.length)
			return objData[index];
		else 
			return null;
	}
	
	public void setObjectData(int index, Object dat){
		if(index>=objData.length){
			// Same growth rule as setIntData.
			Object[] temp = new Object[index+4];
			System.arraycopy(objData, 0, temp, 0 , objData.length);
			objData = temp;
		}
		objData[index] = dat;
	}
	
	public void setBackgroundWidget(Widget w) {
		this.backgroundWidget=w;
	}
}
