package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One owned item (a 941 entry): its id, what is left of it and the goods entry it belongs to. The
 * row is painted like a ShopItem row, with the count or the days left in place of the price.
 */
public class ItemSlot extends Widget {
	public final int slotId;
	/**
	 * The goods entry with the same id; set by whoever links the slot, null until then.
	 */
	public ShopItem item;
	public int count;
	public long expireSeconds;
	private final String name;
	private int rowHeight;

	/**
	 * The 941 entry carries the id, what is left (the count of a counted item), the validity left
	 * in seconds, the use order and the name.
	 */
	public ItemSlot(int id, int count, int date, int usingSeq, String name) {
		this.slotId = id;
		this.count = count;
		this.expireSeconds = date;
		this.name = name;
	}

	/**
	 * Whole days left, a started day counting as one, so it is above 0 exactly while
	 * expireSeconds is.
	 */
	public int remainingDays() {
		if (expireSeconds <= 0) {
			return 0;
		}
		return (int) ((expireSeconds + 24 * 60 * 60 - 1) / (24 * 60 * 60));
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
		// Two text lines share the height left with three equal gaps, as ShopItem does for three.
		rowHeight = (this.height - 2 * BaseApp.textFont.getHeight()) / 3;
	}

	public void paintChildren(Graphics g) {
		super.paintChildren(g);
		// The scroll bar is shared, so only the focused row draws it.
		if (this.isFocused() && ItemShopScreen.scrollBar != null) {
			ItemShopScreen.scrollBar.paint(g);
		}
		int textX = 10;
		if (item != null && item.getIcon() != null) {
			g.drawImage(item.getIcon(), 5, (height - item.imageHeight) / 2, Graphics.LEFT
					| Graphics.TOP);
			textX += item.imageWidth;
		}
		ItemShopScreen.drawText(g, name, 0x7BC1FF, textX, rowHeight,
				Graphics.LEFT | Graphics.TOP);
		// Counted items (flag 0) show the count, timed ones the days left.
		String label = item != null && item.flag == 0 ? "剩余数量:" : "剩余天数:";
		String value = item != null && item.flag == 0 ? count + "" : remainingDays() + "";
		int y = BaseApp.textFont.getHeight() + 2 * rowHeight;
		ItemShopScreen.drawText(g, label, 0xC6E5FF, textX, y, Graphics.LEFT | Graphics.TOP);
		ItemShopScreen.drawText(g, value, 0xF0CD71, textX
				+ BaseApp.textFont.stringWidth(label), y, Graphics.LEFT | Graphics.TOP);
	}
}
