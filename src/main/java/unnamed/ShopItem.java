/*
 * A list entry for one shop item: the constructor stores the item's fields, setIcon records the
 * icon's size, and setSize splits the height into gaps between text lines. paintChildren paints
 * the shared scroll bar first when the entry has focus, then the icon at the left and three text
 * lines beside it: the name, a bean-count line and a price line. Text is placed with the shared
 * text font's height and the computed gap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopItem extends Widget {
	public final int itemId;
	public final int itemType;
	public byte category;
	public final int sortOrder;
	public final String name;
	public final int price;
	public final String description;
	private Image icon;
	public final int bonusAmount;
	public final byte flag;
	public final int bonusBeans;
	public final String productCode;
	public final int beanCount;
	public int maxCount;
	public String detail;
	public String label = " ";
	/**
	 * Vertical gap between text lines, computed in setSize.
	 */
	private int rowHeight;
	public int imageWidth;
	public int imageHeight;

	public ShopItem(int itemId, int itemType, byte category, int sortOrder,
			String name, int price, String description, int bonusAmount,
			byte flag, int bonusBeans, String productCode, int beanCount,
			int maxCount, String detail) {
		this.itemId = itemId;
		this.itemType = itemType;
		this.category = category;
		this.sortOrder = sortOrder;
		this.name = name;
		this.price = price;
		this.description = description;
		this.bonusAmount = bonusAmount;
		this.flag = flag;
		this.bonusBeans = bonusBeans;
		this.productCode = productCode;
		this.beanCount = beanCount;
		this.maxCount = maxCount;
		this.detail = detail;
	}

	public byte getCategory() {
		return category;
	}

	public int getItemId() {
		return itemId;
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);

		// Three text lines and four equal gaps fill the height, e.g. height 100 and font height 20
		// give (100 - 60) / 4 = 10 pixels per gap.
		rowHeight = (this.height - 3 * BaseApp.textFont.getHeight()) / 4;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
		// With a null icon, imageWidth and imageHeight keep their last values (0 at first), so the
		// text still starts after that width.
		if (icon != null) {
			imageWidth = icon.getWidth();
			imageHeight = icon.getHeight();
		}
	}

	public Image getIcon() {
		return icon;
	}

	public void paintChildren(Graphics g) {
		super.paintChildren(g);
		if (this.isFocused() && ItemShopScreen.scrollBar != null) {
			ItemShopScreen.scrollBar.paint(g);
		}
		// The icon is centred vertically 5 pixels from the left; all text starts at 10 plus the
		// icon width.
		if (icon != null)
			g.drawImage(icon, 5, (height - imageHeight) / 2, Graphics.LEFT
					| Graphics.TOP);
		ItemShopScreen.drawText(g, name, 0x7BC1FF, 10 + imageWidth, rowHeight,
				Graphics.LEFT | Graphics.TOP);

		// The second line sits one line and two gaps from the top; its value is drawn right after
		// the label's measured width.
		ItemShopScreen.drawText(g, "送欢乐豆:", 0xC6E5FF, 10 + imageWidth,
				BaseApp.textFont.getHeight() + 2 * rowHeight, Graphics.LEFT
						| Graphics.TOP);
		int w = BaseApp.textFont.stringWidth("送欢乐豆:");
		ItemShopScreen.drawText(g, beanCount + "", 0xF0CD71, 10 + w
				+ imageWidth, BaseApp.textFont.getHeight() + 2 * rowHeight,
				Graphics.LEFT | Graphics.TOP);
		ItemShopScreen.drawText(g, "单价:", 0xC6E5FF, 10 + imageWidth,
				2 * BaseApp.textFont.getHeight() + 3 * rowHeight, Graphics.LEFT
						| Graphics.TOP);
		// The label width w is reused to place both the price and the unit that follows it.
		w = BaseApp.textFont.stringWidth("单价:");
		ItemShopScreen.drawText(g, price + "", 0xF0CD71, 10 + w + imageWidth,
				2 * BaseApp.textFont.getHeight() + 3 * rowHeight, Graphics.LEFT
						| Graphics.TOP);
		ItemShopScreen.drawText(g, "元", 0xC6E5FF, 10 + w
				+ BaseApp.textFont.stringWidth(price + "") + imageWidth,
				2 * BaseApp.textFont.getHeight() + 3 * rowHeight, Graphics.LEFT
						| Graphics.TOP);

	}

}
