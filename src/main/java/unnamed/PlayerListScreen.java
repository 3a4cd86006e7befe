/*
 * Shows a popup list with one row per entry of players, followed by a final row naming the zone.
 * Each row is an AnimatedSprite background holding a strip cut from a five-strip sheet, paired
 * with the detail widget from createPlayerRow. Row r shows players[(r + startIndex) % count].
 * Every row except row 0 that holds a player stores that player's userId as long data 0.
 * updateKickButton offers the kick key only to an owner whose focused row holds a positive id.
 * attachTo and detach add and remove the list as an overlay of a host.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerListScreen extends HorizontalLayoutPanel {

	private RichTextItem backLabel = new RichTextItem("\u8fd4\u56de");

	private RichTextItem kickLabel = new RichTextItem("\u8e22\u4eba");

	/**
	 * Set by attachTo and cleared by detach.
	 */
	private Widget host; // active host widget / context

	private FramePanel frame; // background panel

	/**
	 * Decides whether updateKickButton may show the kick key; the first constructor derives it
	 * from the row 0 player, and the second takes it as given.
	 */
	private boolean isOwner;
	
	/**
	 * Loaded once in the constructor and reused for the three status flags of every player row.
	 */
	private Image statusIconA;
	private Image statusIconB;
	private Image statusIconC;

	public PlayerListScreen(ItemSlot2[] players, int startIndex, String zoneName, Image sheet, Image rowBackground, int panelWidth) {
		this.autoSpacing = false;
		Image[] images = ResourceLoader.loadImages(new int[] { 1, 2, 25,20 }, "/comm.pak");
		
		// images[2] is not an icon; it becomes the background frame further down.
		statusIconA = images[0];
		statusIconB = images[1];
		statusIconC = images[3];
		this.wrapsSelection = true;
		// Provisional size; the height grows to fit the tallest player row once all rows exist.
		this.setSize(panelWidth, this.height / 2);
		this.setAnchor(-1, -1);
		this.setButtons(null, this.backLabel); //初始化右软键-返回
		int count = players.length;
		// The sheet holds five equal strips stacked vertically.
		int stripH = sheet.getHeight() / 5;
		int maxH = 0;
		// count + 1 rows: one per entry of players, then the zone row.
		for (int row = 0; row < count + 1; row++) {
			AnimatedSprite bg = new AnimatedSprite(); //背景图片 
			bg.setImage(rowBackground, 2);
			bg.setFrame(1);
			AnimatedSprite strip = new AnimatedSprite(); //行切图
			int savedRow = row;
			// With fewer entries, rows skip strips: three entries map rows 0..3 to strips 0, 1, 3,
			// 4, and two map rows 0..2 to strips 0, 2, 4, so the zone row lands on strip 4 each
			// time. row is restored straight after, so the player lookup below is unaffected.
			if (count == 3) {
				if (row >= 2) {
					row++;
				}
				strip.setRegion(sheet, 0, row * stripH, sheet.getWidth(), stripH, 2);
				row = savedRow;
			} else if (count == 2) {
				row += row;
				strip.setRegion(sheet, 0, row * stripH, sheet.getWidth(), stripH, 2);
				row = savedRow;
			} else {
				strip.setRegion(sheet, 0, row * stripH, sheet.getWidth(), stripH, 2);
			}
			// Frame 1 is the unfocused look; onFocusChanged switches to frame 0.
			strip.setFrame(1);
			strip.setPosition((bg.getWidth() - strip.getWidth()) / 2,
					(bg.getHeight() - strip.getHeight()) / 2 - 1);
			strip.enabled = false;
			bg.addChild(strip);
			//如果存在数据
			if (row < players.length) {
				ItemSlot2 player = players[(row + startIndex) % count];
				// Row 0 never stores an id here, and neither does an empty seat.
				if (player != null && row != 0) {
					//重置行数据对象值
					bg.setLongData(0, player.userId);
				}
				//填充数据
				Widget rowWidget = createPlayerRow(player);
				maxH = Math.max(maxH, rowWidget.getHeight());
				this.addRow(bg, rowWidget);
			} else {
				this.addRow(bg, this.createZoneRow(zoneName)); //分区
			}
		}
		//重构父窗体高度
		this.setSize(this.getWidth(), Math.max(this.height, maxH + 47));
		this.frame = new FramePanel(images[2]);
		this.frame.setSize(panelWidth, this.height);
		// Ownership needs the row 0 player to be this user with bit 128 set in flags. State 4
		// leaves isOwner false.
		if (players[startIndex] != null && players[startIndex].state != 4) {
			//判定用户是否为房主
			this.isOwner = players[startIndex].userId == MainApp.account.uin
					&& (players[startIndex].flags & 128) == 128;
		}
	}

	public PlayerListScreen(ItemSlot2[] players, int startIndex, String zoneName, Image sheet, Image rowBackground, int panelWidth, boolean isOwner) {
		// Runs the full setup, then replaces the computed ownership with the caller's value.
		this(players, startIndex, zoneName, sheet, rowBackground, panelWidth);
		this.isOwner = isOwner;
	}

	/**
	 * Rebuilds each row in place, fetching row widgets by index, so players should have as many
	 * entries as when the rows were built.
	 */
	public void refresh(ItemSlot2[] players, int startIndex, String zoneName) {
		int count = players.length;
		for (int row = 0; row < count + 1; row++) {
			Widget rowWidget = this.getChild(row);
			if (row < players.length) {
				//执行填充业务
				ItemSlot2 player = players[(row + startIndex) % count];
				if (player != null && row != 0) {
					rowWidget.setLongData(0, player.userId);
				} else {
					// Unlike the constructor, row 0 and empty seats are reset to 0, so an old id
					// cannot keep the kick key available.
					rowWidget.setLongData(0, 0);
				}
				this.setItemAt(row, this.createPlayerRow(player));
			} else {
				this.setItemAt(row, this.createZoneRow(zoneName));
			}
		}
		// The focused row's id may have changed, so the kick key is re-checked.
		this.updateKickButton();
	}

	public void onFocusChanged(Widget from, Widget to) {
		//处理模态切换
		if ((from != null) && (from instanceof AnimatedSprite)) {
			((AnimatedSprite) from).setFrame(1);
			((AnimatedSprite) from.getChild(0)).setFrame(1);
		}
		// The newly focused background and its child 0, the strip added in the constructor, both
		// switch to frame 0.
		if (to != null && to instanceof AnimatedSprite) {
			((AnimatedSprite) to).setFrame(0);
			((AnimatedSprite) to.getChild(0)).setFrame(0);
		}
		this.updateKickButton();
	}

	private void updateKickButton() {
		Widget focused = getFocusedChild();
		// An owner focused on a row holding id 10001 gets kick and back; on a row holding 0, only
		// back is shown.
		if (this.isOwner && focused.getLongData(0) > 0) {
			this.setButtons(this.kickLabel, this.backLabel);
		} else {
			this.setButtons(null, this.backLabel);
		}
	}

	public void paintBackground(Graphics graphics) {
		//绘制背景部分
		if (frame != null) {
			this.frame.paint(graphics);
		}
	}

	/**
	 * 区划
	 */
	public Widget createZoneRow(String zone) {
		TextEditor zoneRow = new TextEditor();
		// Width leaves out both horizontal margins and 4 more pixels; the height stays the
		// editor's own.
		zoneRow.setSize(this.getWidth() - 2 * this.marginX - 4, zoneRow.getHeight()); //设置宽度
		zoneRow.setText("\u5206\u533a\uff1a" + zone); //设置文字
		zoneRow.setTextColor(8045308);
		return zoneRow;
	}

	public Widget createPlayerRow(ItemSlot2 player) {
		//组装昵称
		String nick = "\u6635\u79f0\uff1a" + (player == null ? "" : player.nickname);
		// Wraps the prefixed name to the row width and keeps only the first line, then cuts off
		// the prefix up to its separator, so a long name is cut to what fits on one line after the
		// prefix.
		String[] wrapped = TextUtil.wrapText(nick, BaseApp.textFont, this.width - this.marginX * 2 - 8, this.width - this.marginX * 2, true);
		nick = player == null ? "" : wrapped[0].substring(nick.indexOf("\uff1a") + 1);

		//创建一个占位符
		RichTextItem pointsTitle = new RichTextItem("\u79ef\u5206");
		RichTextItem pointsMeasure = new RichTextItem();

		pointsMeasure.setTextAligned("Q Q     ", pointsTitle.getWidth(), false);
		String qqPadding = pointsMeasure.getLines()[0];
		//头像
		AnimatedSprite icon = new AnimatedSprite();
		// Without an image the icon stays empty, and its height of 0 changes where the info panel
		// goes below.
		if (player != null && player.getImage() != null) {
			icon.setImage(player.getImage(), 1);
		}
		//设置头像预留宽度
		icon.setPosition(3, 2);
		//设置昵称展示位置
		int textX = icon.getX() + icon.getWidth() + 4;
		//设置冠图
		AnimatedSprite crown = new AnimatedSprite(HallScreen.bannerImage); //设置皇冠
		crown.setPosition(textX, 0);
		crown.visible = false; //默认不可见 
		// The crown is shown only for state 3, and the name then moves to its right.
		if (player != null && player.state == 3) {
			//如果等级为3则进行展示
			crown.visible = true;
		}
		// Colour markup for values; labelMeta below sets the label colour, so each field reads
		// label then value in two colours.
		String valueMeta = "[meta fontColor=\"13034751\" /]";
		TextEditor nameBox = new TextEditor();
		nameBox.setTextLayout(valueMeta + nick, true);
		nameBox.setSize(BaseApp.textFont.stringWidth(nick) + 4, BaseApp.textFont.getHeight() + 4);
		AnimatedSprite flagA = new AnimatedSprite();
		flagA.setImage(this.statusIconA, 2);
		AnimatedSprite flagB = new AnimatedSprite();
		flagB.setImage(this.statusIconB, 2);
		AnimatedSprite flagC = new AnimatedSprite();
		flagC.setImage(this.statusIconC, 2);
		// A flag shows frame 0 only when its bit is set in flags: 128, 524288 (bit 19) and 4194304
		// (bit 22). Only flagA is also hidden when its bit is clear; flagB and flagC stay visible
		// on frame 1.
		if (player == null || (player.flags & 128) != 128) {
			flagA.setFrame(1);
			flagA.visible = false;
		}
		if (player == null || (player.flags & 524288) != 524288) {
			flagB.setFrame(1);
		}
		if (player == null || (player.flags & 4194304) != 4194304) {
			flagC.setFrame(1);
		}
		Widget row = new Widget();
		//获取昵称展示X轴 （如果展示皇冠则在皇冠右侧）
		nameBox.setPosition(crown.visible ? crown.getX() + crown.getWidth() + 2 : textX, 0);
		//设置图标位置
		flagC.setPosition(textX, icon.getHeight() / 2 + 2);
		// flagC comes first, then flagA and flagB with 2-pixel gaps; flagC sits 2 pixels higher
		// than the other two.
		flagA.setPosition(flagC.getX() + flagC.getWidth() + 2, icon.getHeight() / 2 + 4);
		flagB.setPosition(flagA.getX() + flagA.getWidth() + 2, icon.getHeight() / 2 + 4);
		//设置id
		long serial = player == null ? 0L : player.userId;
		row.addChild(icon); //头像
		row.addChild(flagB);
		row.addChild(flagA);
		row.addChild(flagC);
		row.addChild(crown); //皇冠
		row.addChild(nameBox);
		Widget infoPanel = new Widget();
		infoPanel.setPosition(0, icon.getHeight() == 0 ? flagB.getY() + flagB.getHeight() + 2 : textX); //Y轴高度为下方状态位置
		int infoW = this.width / 2 - 10;
		int infoH = BaseApp.textFont.getHeight() + 4;
		// Narrow screens use one column of width - 20 and no extra line padding; otherwise two
		// columns of width/2 - 10, which is 110 for width 240, with the second starting at x 112.
		if (Widget.defaultWidth < 240) {
			infoW = this.width - 20;
			infoH = BaseApp.textFont.getHeight();
		}

		String labelMeta = "[meta fontColor=\"7914239\" /]";
		TextEditor qqBox = new TextEditor();
		qqBox.setSize(infoW, infoH);
		qqBox.backgroundColor = 1724558;
		qqBox.setTextLayout(labelMeta + "QQ:" + valueMeta + (player == null ? "" : player.userId + ""), true);
		TextEditor levelBox = new TextEditor();
		levelBox.setSize(infoW, infoH);
		levelBox.backgroundColor = 1724558;
		levelBox.setTextLayout(labelMeta + "\u7b49\u7ea7:" + valueMeta + (player == null ? "" : GameTable.levelName(player.score)), true);
		TextEditor joyBox = new TextEditor();
		joyBox.setSize(infoW, infoH);
		joyBox.backgroundColor = 1724558;
		joyBox.setTextLayout(labelMeta + "\u6b22\u4e50\u8c46:" + valueMeta + (player == null ? 0L : player.getBeans()), true);
		TextEditor scoreBox = new TextEditor();
		scoreBox.setSize(infoW, infoH);
		scoreBox.backgroundColor = 1724558;
		scoreBox.setTextLayout(labelMeta + "\u79ef\u5206:" + valueMeta + (player == null ? 0 : player.score), true);
		TextEditor winBox = new TextEditor();
		winBox.setSize(infoW, infoH);
		winBox.backgroundColor = 1724558;
		winBox.setTextLayout(labelMeta + "\u80dc\u7387:" + valueMeta + (player == null ? 0 : (int) player.winRate) + "%", true);
		TextEditor escapeBox = new TextEditor();
		escapeBox.setSize(infoW, infoH);
		escapeBox.backgroundColor = 1724558;
		escapeBox.setTextLayout(labelMeta + "\u9003\u8dd1\u7387:" + valueMeta + (player == null ? 0 : (int) player.escapeRate) + "%", true);
		int rowH = qqBox.getHeight();
		// gameType 173 adds joyBox as a sixth line. A one-column layout is set first, then
		// replaced on wide screens by two columns of three rows. In both layouts the background
		// value alternates between 1724558 and -1 from line to line.
		if (173 == Config.gameType) {
			infoPanel.setSize(this.width, rowH * 6);
			qqBox.setPosition(0, 0);
			levelBox.setPosition(0, rowH);
			joyBox.setPosition(0, rowH * 2);
			scoreBox.setPosition(0, rowH * 3);
			winBox.setPosition(0, rowH * 4);
			escapeBox.setPosition(0, rowH * 5);
			if (Widget.defaultWidth >= 240) {
				qqBox.setPosition(0, 0);
				levelBox.setPosition(qqBox.getWidth() + 2, 0);
				joyBox.setPosition(0, rowH);
				joyBox.backgroundColor = -1;
				scoreBox.setPosition(qqBox.getWidth() + 2, rowH);
				scoreBox.backgroundColor = -1;
				winBox.setPosition(0, rowH * 2);
				escapeBox.setPosition(qqBox.getWidth() + 2, rowH * 2);
				infoPanel.setSize(this.width, rowH * 3);
			} else {
				levelBox.backgroundColor = -1;
				scoreBox.backgroundColor = -1;
				escapeBox.backgroundColor = -1;
			}
		} else {
			// Other games leave out joyBox: five lines in one column, or on wide screens qqBox and
			// levelBox, then scoreBox and winBox, then escapeBox alone.
			infoPanel.setSize(this.width, rowH * 5);
			qqBox.setPosition(0, 0);
			levelBox.setPosition(0, rowH);
			scoreBox.setPosition(0, rowH * 2);
			winBox.setPosition(0, rowH * 3);
			escapeBox.setPosition(0, rowH * 4);
			infoPanel.setSize(this.width, rowH * 5);
			if (Widget.defaultWidth >= 240) {
				qqBox.setPosition(0, 0);
				levelBox.setPosition(qqBox.getWidth() + 2, 0);
				scoreBox.setPosition(0, rowH);
				scoreBox.backgroundColor = -1;
				winBox.setPosition(qqBox.getWidth() + 2, rowH);
				winBox.backgroundColor = -1;
				escapeBox.setPosition(0, rowH * 2);
				infoPanel.setSize(this.width, rowH * 3);
			} else {
				levelBox.backgroundColor = -1;
				winBox.backgroundColor = -1;
				escapeBox.backgroundColor = -1;
			}
		}
		infoPanel.addChild(qqBox);
		infoPanel.addChild(levelBox);
		// joyBox is positioned in both branches but added only for gameType 173.
		if (173 == Config.gameType) {
			infoPanel.addChild(joyBox);
		}
		infoPanel.addChild(scoreBox);
		infoPanel.addChild(winBox);
		infoPanel.addChild(escapeBox);
		row.addChild(infoPanel);
		// The row height is the bottom of the info panel plus 4, and the constructor grows the
		// list height from it.
		row.setSize(this.width, infoPanel.getY() + infoPanel.getHeight() + 4); //按信息面板底部设置行高
		return row;
	}

	//设置逻辑所有者
	public void attachTo(Widget owner) {
		// Any earlier host is overwritten without removeOverlay, so detach before attaching
		// elsewhere.
		this.host = owner;
		if (this.host != null) {
			this.host.addOverlay(this);
		}
	}

	//游离
	public void detach() {
		if (this.host != null) {
			this.host.removeOverlay(this);
			// Clearing host makes a second detach do nothing.
			this.host = null;
		}
	}

	//键盘事件处理
	public boolean handleKey(int key, int action) {
		if (super.handleKey(key, action)) {
			return true;
		} else if (key == 42) {
			this.detach();
			return true;
		}
		return false;
	}

	public boolean dispatchEvent(Object event, Widget source) {
		if (super.dispatchEvent(event, source)) {
			return true;
		} else if (event == this.backLabel) { //如果是后退
			this.detach();
			return true;
		} else if (event == this.kickLabel) {
			//踢人部分
			Widget focused = this.getFocusedChild();
			long userId = focused.getLongData(0);
			// The id is cleared even if it was not positive, and the key is re-checked, so after a
			// kick the row offers only back until refresh stores an id again.
			if (userId > 0L) {
				GameTable.sendKick(userId);
			}
			//消除数据对象记录
			focused.setLongData(0, 0L);
			this.updateKickButton();
			return true;
		} else {
			return false;
		}
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
		// frame is still null during the constructor's first setSize calls, which is why the
		// constructor sizes it separately after creating it.
		if (this.frame != null) {
			this.frame.setSize(width, height);
		}
	}
	
}
