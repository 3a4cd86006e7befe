/*
 * Builds a help menu: a titled list of six entries on a tiled background, plus a left soft key
 * that opens a seventh page. Choosing an entry or that soft key reaches dispatchEvent.
 * dispatchEvent maps the choice to a numeric string resource and passes it to showDetail, which
 * opens a scrolling TextEditor titled with that label's first line. buildBackground is static and
 * needs only sizes. The menu builds one panel with it and hands that same panel to every detail
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class AboutMenu extends ItemList2 {
	/**
	 * Not placed in the list; the constructor makes it the left soft key, and dispatchEvent opens
	 * its own page from it.
	 */
	private RichTextItem aboutLabel = new RichTextItem("\u5173\u4e8e");

	private RichTextItem introLabel = new RichTextItem("\u6597\u5730\u4e3b\u4ecb\u7ecd"); //斗地主

	private RichTextItem gomokuLabel = new RichTextItem("\u4e94\u5b50\u68cb\u4ecb\u7ecd"); //五子棋

	private RichTextItem chineseChessLabel = new RichTextItem("\u8c61\u68cb\u4ecb\u7ecd"); //象棋

	private RichTextItem upgradeLabel = new RichTextItem("\u5347\u7ea7\u4ecb\u7ecd"); //升级

	private RichTextItem feesLabel = new RichTextItem("\u6e38\u620f\u8d44\u8d39\u8bf4\u660e"); //游戏资费说明

	private RichTextItem antiAddictionLabel = new RichTextItem("\u89e3\u9664\u9632\u6c89\u8ff7"); //解除防沉迷

	/**
	 * Used only as the list's title, never as a selectable entry.
	 */
	private RichTextItem helpLabel = new RichTextItem("\u5e2e\u52a9\u5173\u4e8e"); //帮助关于

	/**
	 * Built once in the constructor and passed to each detail screen from showDetail, so menu and
	 * details draw the same panel.
	 */
	private FramePanel background;

	public AboutMenu() {
		this.helpLabel.textColor = 16777215;
		this.helpLabel.setMode(1);
		//设置标题
		this.setContent(this.helpLabel);
		//初始化图片
		AnimatedSprite icon = new AnimatedSprite();
		icon.setImage(ResourceLoader.loadImages(new int[] { 26 }, "/comm.pak")[0], 2);
		//设置图标
		this.setIcons(icon, new int[] { 1, 0 });
		//初始化一个行间距
		this.itemGap = 10;
		//初始化一个 行间偏移量
		this.padY = 10;
		//禁用滚动
		this.scrollable = false;
		//设置背景色
		this.backgroundColor = 797789;

		// Built after setContent and setIcons; the content height passed here becomes the y of the
		// centred ornament pair and the title strip.
		this.background = buildBackground(this.width, this.height, this.getContentHeight(), true);
		this.addChild(this.background);
		//创建菜单组
		Widget[] labels = new Widget[] { this.introLabel, this.gomokuLabel, this.chineseChessLabel, this.upgradeLabel, this.antiAddictionLabel, this.feesLabel };

		// The array order, not the field order, sets the on-screen order, so feesLabel comes after
		// antiAddictionLabel.
		for (int i = 0; i < labels.length; i++) {
			// Each entry moves right by the left margin plus the icon width plus 5, and widens by
			// the icon width plus 10; with contentLeft 8 and a 12-pixel icon, an entry at x 0
			// moves to 25 and grows by 22.
			labels[i].setPosition(labels[i].getX() + (this.contentLeft + icon.getWidth() + 5), labels[i].getY());
			RichTextItem item = (RichTextItem) labels[i];
			item.setSize(item.getWidth() + icon.getWidth() + 10, item.getHeight());
			item.textColor = 8110078;
			item.highlightColor = 0;
		}
		//设置数组
		this.setItems(0, labels);
		//允许滚动
		this.keyScroll = true;
		//允许返回
		this.setButtons(this.aboutLabel, this.getBackCommand());
		// FIRE opens the selected entry; the left soft key alone opens About.
		this.acceptsFireKey = false;
	}

	public boolean dispatchEvent(Object event, Widget source) {
		// The base list gets the event first; only unconsumed events are compared by identity
		// against the label objects held in fields.
		if (super.dispatchEvent(event, source)) {
			return true;
		} else if (event == this.introLabel) { //如果是简述
			this.showDetail(40, this.introLabel.getFirstLine());
			return true;
		} else if (event == this.gomokuLabel) { //如果是五子棋
			this.showDetail(41, this.gomokuLabel.getFirstLine());
			return true;
		} else if (event == this.chineseChessLabel) { //如果是象棋
			this.showDetail(42, this.chineseChessLabel.getFirstLine());
			return true;
		} else if (event == this.upgradeLabel) { //如果是升级
			this.showDetail(43, this.upgradeLabel.getFirstLine());
			return true;
		} else if (event == this.feesLabel) { //如果是费用说明
			// Resource ids do not follow list order: fees uses 38 and antiAddiction 39, below the
			// 40 to 43 of the first four entries, and About uses 44.
			this.showDetail(38, this.feesLabel.getFirstLine());
			return true;
		} else if (event == this.antiAddictionLabel) { //如果是防沉迷
			this.showDetail(39, this.antiAddictionLabel.getFirstLine());
			return true;
		} else if (event == this.aboutLabel) { //如果是关于
			this.showDetail(44, this.aboutLabel.getFirstLine());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a new screen on every call: the body comes from string resource id and the title from
	 * the caller.
	 */
	public void showDetail(int id, String title) {
		//入参：资源值,标题
		TextEditor detail = new TextEditor();
		//从资源库获取相关内容
		String body = ResourceLoader.getString(id);
		//设置标题
		RichTextItem titleItem = new RichTextItem(title);
		//设置模式
		titleItem.setMode(1);
		//设置标题颜色
		titleItem.textColor = 16777215;
		detail.setContent(titleItem);
		//设置展示信息背景
		detail.setBackgroundWidget(this.background);
		// Only the right soft key, the back command, is offered; there is no left action.
		detail.setButtons(null, detail.getBackCommand());
		detail.setSeparatorColors(null);
		// Sized to the whole menu so it covers the same area as the shared background.
		detail.setSize(this.width, this.height);
		detail.setTextLayout(body, true);
		detail.setTextColor(1048575);
		detail.enabled = true;
		detail.setMenu(this);
		MainApp.show(detail);
	}

	public static FramePanel buildBackground(int width, int height, int contentHeight, boolean withTitle) {
		// Seven images from /local.pak: parts[0] body tile, parts[1] bottom edge, parts[2] bottom
		// corner, parts[3] ornament, parts[4] title strip, parts[5] top edge, parts[6] bottom
		// filler; children are added in the order below.
		Image[] parts = ResourceLoader.loadImages(new int[] { 2, 3, 5, 9, 8, 12, 4 }, "/local.pak");
		FramePanel background = new FramePanel();
		background.setSize(width, height);
		// Rounds up so partial tiles cover the last row and column: a 240x320 panel with 64x64
		// tiles needs 5 rows and 4 columns (240/64 is 3 remainder 48, so 4).
		int rowsNeeded = background.getHeight() / parts[0].getHeight();
		if (background.getHeight() % parts[0].getHeight() != 0) {
			rowsNeeded++;
		}

		int colsNeeded = background.getWidth() / parts[0].getWidth();
		if (background.getWidth() % parts[0].getWidth() != 0) {
			colsNeeded++;
		}

		for (int row = 0; row < rowsNeeded; row++) {
			for (int col = 0; col < colsNeeded; col++) {
				AnimatedSprite tile = new AnimatedSprite(parts[0]);
				tile.setPosition(col * tile.getWidth(), row * tile.getHeight());
				tile.enabled = false;
				background.addChild(tile);
			}
		}

		// The right corner is the left corner image flipped, so one corner image serves both
		// bottom corners.
		AnimatedSprite bottomLeft = new AnimatedSprite(parts[2]);
		bottomLeft.setPosition(0, background.getHeight() - bottomLeft.getHeight());
		AnimatedSprite bottomRight = new AnimatedSprite(TextUtil.flipHorizontal(parts[2]));
		bottomRight.setPosition(background.getWidth() - bottomRight.getWidth(), background.getHeight() - bottomRight.getHeight());
		AnimatedSprite bottomEdge = new AnimatedSprite(parts[1]);
		int edgeCount = background.getWidth() / bottomEdge.getWidth();
		if (background.getWidth() % bottomEdge.getWidth() != 0) {
			edgeCount++;
		}

		for (int col = 0; col < edgeCount; col++) {
			AnimatedSprite edge = new AnimatedSprite(parts[1]);
			edge.setPosition(col * edge.getWidth(), background.getHeight() - edge.getHeight());
			edge.enabled = false;
			background.addChild(edge);
		}

		AnimatedSprite fill = new AnimatedSprite(parts[6]);
		// The filler spans only the width between the two corners and starts right after the left
		// one; width 240 with 20-pixel corners and a 16-pixel filler gives 200/16 = 12 remainder
		// 8, so 13 pieces from x 20.
		int fillCount = (background.getWidth() - bottomLeft.getWidth() - bottomRight.getWidth()) / fill.getWidth();
		if ((background.getWidth() - bottomLeft.getWidth() - bottomRight.getWidth()) % fill.getWidth() != 0) {
			fillCount++;
		}

		for (int fillIdx = 0; fillIdx < fillCount; fillIdx++) {
			AnimatedSprite fillTile = new AnimatedSprite(parts[6]);
			fillTile.setPosition(bottomLeft.getWidth() + fillIdx * fillTile.getWidth(), background.getHeight() - fillTile.getHeight());
			fillTile.enabled = false;
			background.addChild(fillTile);
		}
		// Corners are added after the edge and filler rows that run beneath them.
		bottomLeft.enabled = false;
		bottomRight.enabled = false;
		background.addChild(bottomLeft);
		background.addChild(bottomRight);
		AnimatedSprite topPart = new AnimatedSprite(parts[5]);
		int topCount = background.getWidth() / topPart.getWidth();
		if (background.getWidth() % topPart.getWidth() != 0) {
			topCount++;
		}

		for (int topIdx = 0; topIdx < topCount; topIdx++) {
			AnimatedSprite topTile = new AnimatedSprite(parts[5]);
			topTile.setPosition(topIdx * topPart.getWidth(), 0);
			topTile.enabled = false;
			background.addChild(topTile);
		}

		AnimatedSprite mid = new AnimatedSprite(parts[3]);
		// The ornament and its mirror sit side by side, centred, at the content height; width 240
		// with a 30-pixel ornament gives x 90 and 120.
		mid.setPosition((background.getWidth() - 2 * mid.getWidth()) / 2, contentHeight);
		AnimatedSprite midMirror = new AnimatedSprite(TextUtil.flipHorizontal(parts[3]));
		midMirror.setPosition((background.getWidth() - 2 * mid.getWidth()) / 2 + mid.getWidth(), contentHeight);
		mid.enabled = false;
		midMirror.enabled = false;
		background.addChild(mid);
		background.addChild(midMirror);
		if (withTitle) {
			AnimatedSprite title = new AnimatedSprite(parts[4]);
			// A title wider than the panel gets a negative x so it overhangs both sides equally;
			// 260 on 240 gives x -10.
			if (title.getWidth() > background.getWidth()) {
				title.setPosition(-((title.getWidth() - background.getWidth()) / 2), contentHeight);
			} else {
				title.setPosition((background.getWidth() - title.getWidth()) / 2, contentHeight);
			}

			background.addChild(title);
		}

		return background;
	}
}
