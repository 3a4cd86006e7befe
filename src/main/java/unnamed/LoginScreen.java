package unnamed;

import client.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class LoginScreen extends BaseScreen {
	private TextItem menuButton;
	private TextItem loginButton;
	private TextItem exitButton;
	public static TextItem cancelButton;
	private Object exitToken;
	private ComboField qqField;
	private PasswordField pwdField;
	private CheckBoxGroup loginMenu;
	private TextItem rememberPwdBox;
	private TextItem autoLoginBox;
	private TextItem loginItem;
	private TextItem clearQqItem;
	private TextItem applyQqItem;
	private static String storeName;
	public static long lastLoginUin;
	private static Vector savedAccounts;
	private TextItem retryButton;
	private TextItem yesButton;
	private TextItem noButton;
	private BackgroundPanel background;
	protected Widget hintPanel;
	private Widget[] menuItems;
	private static long loginStartTime;
	private static boolean loginPending;
	public static int tickCount;
	private static short paramA;
	private static short paramB;
	private static short paramC;
	private static short paramD;
	private static short paramE;
	private static short lastResultType;
	private static short lastResultCode;
	public byte captchaTries;
	public String captchaHint;
	protected short captchaHintCode;
	private Image captchaImage;
	private boolean captchaMode;

	public LoginScreen() {
		this.menuButton = new TextItem("\u83dc\u5355");
		this.loginButton = new TextItem("\u767b\u5f55");
		this.exitButton = new TextItem("\u9000\u51fa");
		this.exitToken = new Object();
		this.qqField = new ComboField("", 2, 10);
		this.pwdField = new PasswordField("", 65536, 16);
		this.loginMenu = new CheckBoxGroup();
		this.rememberPwdBox = new TextItem("\u8bb0\u4f4f\u5bc6\u7801");
		this.autoLoginBox = new TextItem("\u81ea\u52a8\u767b\u5f55");
		this.loginItem = new TextItem("\u767b\u5f55");
		this.clearQqItem = new TextItem("\u6e05\u9664\u6b64QQ\u53f7");
		this.applyQqItem = new TextItem("\u7533\u8bf7QQ\u53f7");
		this.retryButton = new TextItem("\u91cd\u8bd5");
		this.yesButton = new TextItem("\u662f");
		this.noButton = new TextItem("\u5426");
		this.hintPanel = null;
		this.menuItems = null;
		this.captchaTries = 6;
		this.captchaHint = "";
		this.captchaHintCode = 0;
		this.captchaImage = null;
		this.captchaMode = false;
		this.setThemeColors((int[]) null);
		this.fullScreen = true;
		this.wrapsSelection = true;
		this.setSoftKeys(this.menuButton, this.loginButton);

		final Image[] images = Storage.loadImages(new int[] { 31, 14, 15, 16 }, "/local.pak");
		final Widget titleImage = new ImageWidget(images[0]);
		this.setTitleBar(buildTitleBar(this.screenWidth));
		this.background = buildBackground(this.screenWidth, this.screenHeight - this.getTitleHeight());
		this.background.setSize(this.screenWidth, this.screenHeight - titleImage.getHeight());
		this.background.setPosition(0, this.getTitleHeight());
		this.add(this.background);
		final ImageWidget qqLabel = new ImageWidget();
		qqLabel.setImage(images[2], 2);
		qqLabel.focusable = false;
		qqLabel.setPosition((this.screenWidth * 19 / 20 - qqLabel.getWidth() - this.qqField.getWidth()) / 2, titleImage.getHeight() + 26);
		if (qqLabel.getX() < 0) {
			// narrow screen: shrink the input fields so the label fits
			this.qqField.setSize(this.qqField.getWidth() + 2 * qqLabel.getX() - 2, this.qqField.getHeight());
			this.pwdField.setSize(this.qqField.getWidth(), this.qqField.getHeight());
			qqLabel.setPosition((this.screenWidth * 19 / 20 - qqLabel.getWidth() - this.qqField.getWidth()) / 2, titleImage.getHeight() + 26);
		}
		this.add(qqLabel);
		this.qqField.setPosition(qqLabel.getX() + qqLabel.getWidth() + 6, qqLabel.getY() + (qqLabel.getHeight() - this.qqField.getHeight()) / 2);
		this.qqField.bgColor = 12642041;
		this.qqField.borderColor = 2583691;
		this.qqField.inputBgColor = 16777215;
		this.qqField.cursorColor = 15909376;
		this.qqField.selectBgColor = 2943743;
		this.qqField.selectBorderColor = 2010858;
		this.qqField.selectTextColor = 2452364;
		this.qqField.enableDropDown();
		this.qqField.setOwnerScreen(this);
		this.add(this.qqField);
		this.qqField.setDropDownListener(this);
		final ImageWidget pwdLabel = new ImageWidget();
		pwdLabel.setImage(images[2], 2);
		pwdLabel.setFrame(1);
		pwdLabel.focusable = false;
		int rowGap = 5;
		if (this.screenHeight >= 320) {
			rowGap = 15;
		}
		pwdLabel.setPosition(qqLabel.getX() + qqLabel.getWidth() - pwdLabel.getWidth(), this.qqField.getY() + this.qqField.getHeight() + rowGap);
		this.add(pwdLabel);
		this.pwdField.setPosition(this.qqField.getX(), pwdLabel.getY() + (pwdLabel.getHeight() - this.pwdField.getHeight()) / 2);
		this.pwdField.bgColor = 12642041;
		this.pwdField.borderColor = 2583691;
		this.pwdField.inputBgColor = 16777215;
		this.pwdField.cursorColor = 15909376;
		this.add(this.pwdField);
		this.rememberPwdBox.fillColor = 16777215;
		this.rememberPwdBox.textColor = 12572912;
		this.autoLoginBox.fillColor = 16777215;
		this.autoLoginBox.textColor = 12572912;
		this.loginMenu.setPadding(0, 0);
		if (this.screenHeight >= 320) {
			this.loginMenu.rowGap = 10;
		}
		this.loginMenu.setItems(2, new Widget[] { this.rememberPwdBox, this.autoLoginBox });
		this.loginMenu.setChecked(new boolean[] { true, Config.autoLogin, LaunchInfo.getType() == 0 && LaunchInfo.getSource() == 0 });
		this.loginMenu.setSize(this.rememberPwdBox.getX() + this.rememberPwdBox.getWidth() + 2 * this.loginMenu.paddingX + 6, this.loginMenu.getTop() + 2 * this.loginMenu.paddingY);
		this.loginMenu.setPosition((this.screenWidth - this.loginMenu.getWidth()) / 2, this.pwdField.getY() + this.pwdField.getHeight() + 10);
		if (this.loginMenu.getY() + this.loginMenu.getHeight() > this.getHeight() - this.getSoftKeyBarHeight()) {
			this.loginMenu.setScrollMode(2);
		}
		this.loginMenu.checkColor = 7009254;
		this.loginMenu.setListener(this);
		this.add(this.loginMenu);
		this.fillSavedAccount();
		this.wrapsSelection = true;
		this.hintPanel = new Widget();
		this.hintPanel.setSize(this.screenWidth, this.screenHeight / 5);

		final TextItem hintText = new TextItem("\u6b63\u5728\u8fdb\u884c\u6309\u952e\u68c0\u6d4b\n\u8bf7\u6309\u5de6\u8f6f\u952e");
		hintText.textColor = 12209441;
		hintText.setPosition(this.hintPanel.getWidth() - hintText.getWidth() >> 1, this.hintPanel.getHeight() - hintText.getHeight() >> 1);
		this.hintPanel.add(hintText);
	}

	private void fillSavedAccount() {
		try {
			final String[] accounts = this.getAccountList();
			final int count = (accounts != null) ? accounts.length : 0;
			final String[] entries = new String[count + 1];
			if (count > 0) {
				System.arraycopy(accounts, 0, entries, 0, count);
			}
			entries[count] = "\u8f93\u5165\u53f7\u7801";
			this.qqField.open(entries[0], entries, this);
			if (count > 0) {
				this.selectAccount(Util.parseLong(entries[0]));
			} else {
				this.clearFields();
				this.loginMenu.setChecked(0, true);
				((Widget) this.loginMenu.getItems()[1]).focusable = true;
			}
		} catch (Exception ex) {
		}
	}

	private boolean selectAccount(final long qqNumber) {
		final DataRecord account = this.findAccount(qqNumber);
		if (account != null) {
			applyAccountToSession(account);
			if (account.flagged && account.hasData()) {
				this.loginMenu.setChecked(0, true);
				((Widget) this.loginMenu.getItems()[1]).focusable = true;
			} else {
				this.loginMenu.setChecked(0, false);
				((Widget) this.loginMenu.getItems()[1]).focusable = false;
			}
			this.loginMenu.setChecked(1, Config.autoLogin);
			if (account.flagged && account.hasData()) {
				this.pwdField.setText("******");
			} else {
				this.pwdField.setText("");
			}
			return true;
		}
		return false;
	}

	private void applyClearState(final PopupMenu menu) {
		final String text = this.qqField.getText();
		if (text != null && text.length() != 0) {
			menu.setItemEnabled(this.clearQqItem, true);
		} else {
			menu.setItemEnabled(this.clearQqItem, false);
		}
	}

	private void clearFields() {
		this.qqField.setText("");
		this.pwdField.setText("");
	}

	private long getQqNumber() {
		final String text = this.qqField.getText();
		if (text != null && text.length() > 0 && Util.isNumeric(text)) {
			return Util.parseLong(text);
		}
		return -1L;
	}

	private void autoLoginIfNeeded() {
		if (Config.autoLogin && MainApp.session.flagged && MainApp.session.hasData()) {
			this.dispatchEvent(this.loginItem, this);
		}
	}

	public void start5() {
		super.start5();
		MainApp.getGameApp().closeConnection();
		GameState.loggedIn = false;
		markLogin(false);
	}

	public boolean dispatchEvent(final Object source, final Widget sender) {
		if (super.dispatchEvent(source, sender)) {
			return true;
		}
		if (source == this.menuButton) {
			final PopupMenu menu = new PopupMenu(null, this);
			menu.setItems(new Widget[] { this.loginItem, this.clearQqItem, this.applyQqItem, this.exitButton });
			if (this.menuItems == null) {
				this.menuItems = new Widget[] { this.loginItem, this.clearQqItem, this.applyQqItem, this.exitButton };
			}
			this.applyClearState(menu);
			menu.setPosition(0, this.getHeight() - this.getSoftKeyBarHeight() - menu.getHeight());
			menu.show();
			return true;
		}
		if (source == this.loginButton || source == this.loginItem) {
			System.gc();
			if (source == this.loginItem) {
			}
			final String qqText = this.qqField.getText();
			long qqNumber;
			if (qqText == null || qqText.length() < 4 || !Util.isNumeric(qqText) || (qqNumber = Util.parseLong(qqText)) <= 10000L) {
				this.setFocusChild(this.qqField);
				MessageBox.showMessage("QQ\u53f7\u4e0d\u5408\u6cd5,\u8bf7\u8f93\u5165\u6b63\u786e\u7684QQ\u53f7!");
				return true;
			}
			final String password = this.pwdField.getText();
			if (password == null || password.length() == 0) {
				this.setFocusChild(this.pwdField);
				MessageBox.showMessage("QQ\u5bc6\u7801\u9519\u8bef,\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u5bc6\u7801!");
				return true;
			}
			final ProgressDialog progress = new ProgressDialog(this.content, new StringBuffer().append("QQ\u53f7").append(qqNumber).toString(), "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668", cancelButton, this.background);
			progress.setOwner(this);
			progress.setListener(this);
			progress.setNextScreen(this);
			MainApp.show(progress);
			markLogin(true);
			Config.autoLogin = this.loginMenu.isChecked(1);
			this.qqField.setText(Util.formatNumber(qqNumber));
			byte[] passwordHash = null;
			// the placeholder stands for the remembered password
			if (password.length() == "******".length() && password.startsWith("******")) {
				final DataRecord account = this.findAccount(qqNumber);
				if (account != null && account.hasData()) {
					passwordHash = account.passwordHash;
				}
			}
			if (passwordHash == null || passwordHash.length == 0) {
				passwordHash = Md5.digest(password);
			}
			this.applyAccount(qqNumber, passwordHash, this.loginMenu.isChecked(0));
			startLogin(qqNumber, passwordHash, (short) 0);
			return true;
		} else if (source == this.exitButton) {
			final MessageBox box = new MessageBox(null, this, this.exitToken);
			box.createLabel("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f");
			box.confirmParent();
			return true;
		} else if (source == this.exitToken) {
			((AppMIDlet) MainApp.getInstance().getMidlet()).exit();
			return true;
		} else if (source == this.clearQqItem) {
			final long qqNumber = this.getQqNumber();
			if (qqNumber >= 0L) {
				boolean found = true;
				if (qqNumber != MainApp.session.timestamp) {
					final DataRecord account;
					if ((account = this.findAccount(qqNumber)) != null) {
						applyAccountToSession(account);
					} else {
						found = false;
					}
				}
				if (found) {
					final MessageBox box = new MessageBox(null, this, this.yesButton);
					box.createLabel(new StringBuffer().append("\u662f\u5426\u6e05\u9664").append(qqNumber).append("\u53ca\u5176\u5173\u8054\u7684\u5bc6\u7801\u4fe1\u606f\uff1f").toString());
					box.setButtons(this.yesButton, this.noButton);
					box.confirmParent();
				} else {
					this.clearFields();
				}
			}
			return true;
		} else if (source == cancelButton) {
			MainApp.show(this);
			return true;
		} else if (source == this.yesButton) {
			this.removeAccount(MainApp.session.timestamp);
			this.fillSavedAccount();
			return true;
		} else if (source == this.applyQqItem) {
			MainApp.openWebPage("http://pt.3g.qq.com/s?aid=getQQ");
			return true;
		} else if (source == this.rememberPwdBox) {
			if (this.loginMenu.isChecked(0)) {
				((Widget) this.loginMenu.getItems()[1]).focusable = true;
			} else {
				((Widget) this.loginMenu.getItems()[1]).focusable = false;
				this.loginMenu.setChecked(1, false);
			}
			return true;
		} else if (source == this.autoLoginBox) {
			Config.autoLogin = this.loginMenu.isChecked(1);
			Config.saveConfig();
			return true;
		} else if (source == this.retryButton) {
			this.dispatchEvent(this.loginItem, this);
			return true;
		} else if (sender == this.qqField) {
			this.pwdField.setText("");
			return true;
		} else if (source instanceof TextItem) {
			final String text = ((TextItem) source).getText();
			if (text.startsWith("\u8f93\u5165\u53f7\u7801")) {
				this.clearFields();
				this.qqField.showInput();
				return true;
			} else if (Util.isNumeric(text)) {
				return this.selectAccount(Util.parseLong(text));
			}
		}
		return false;
	}

	public static void startLogin(final long qqNumber, final byte[] passwordHash, final short loginType) {
		MainApp.session.timestamp = qqNumber;
		GameState.loginType = loginType;
		Protocol.setSessionId((short) (-1));
		GameState.disconnected = false;

		MainApp.getGameApp().openConnection();

		final PacketWriter writer = Protocol.createPacket((short) 100, (short) 10);
		writer.writeBytes(Md5.digest(passwordHash));
		writer.writeInt(10700);
		writer.writeShort(Config.gameId);
		writer.writeInt(GameState.clientFlags);
		writer.writeInt(10700);
		writer.writeShort(GameState.loginType);
		if (loginType == 2) {
			writer.writeShort(Config.gameId);
			writer.writeShort(RoomInfo.zoneId);
			writer.writeShort(RoomInfo.tableNo);
			writer.writeShort(RoomInfo.serverId);
			writer.writeShort(RoomInfo.maxPlayers);
			writer.writeShort(RoomInfo.mySeat);
			writeLoginExtra(writer);
		} else {
			int remaining = 17;
			while (remaining > 0) {
				writer.writeByte(0);
				--remaining;
			}
		}
		final byte[] data = writer.toByteArray();
		MainApp.getGameApp().receiveData(data);
	}

	private static void writeLoginExtra(final PacketWriter writer) {
		if (Config.gameId == 69) {
			writer.writeShort(3);
			writer.writeShort(3);
			writer.writeByte(1);
		} else {
			writer.writeShort(65);
			writer.writeByte(1);
			int index = 0;
			while (index < 64) {
				writer.writeByte(0);
				++index;
			}
		}
	}

	public boolean handleEvent(final int eventId, final Object data) {
		switch (eventId) {
		case 427:
			this.onPacket(data);
			return true;
		case 415:
			this.handleCaptchaReply(data);
			return true;
		default:
			return super.handleEvent(eventId, data);
		}
	}

	public static void markLogin(final boolean pending) {
		loginStartTime = System.currentTimeMillis();
		loginPending = pending;
	}

	public void layout() {
		super.layout();
		if (tickCount < 2) {
			tickCount++;
			if (tickCount == 2 && savedAccounts.size() != 0 && !GameEntry.isRunning()) {
				this.autoLoginIfNeeded();
			}
		}
		// give up waiting for the server after two minutes
		if (loginPending && System.currentTimeMillis() - loginStartTime > 120000L) {
			markLogin(false);
			MainApp.show(this);
			final String message = "\u8fde\u63a5\u8d85\u65f6,\u8bf7\u91cd\u8bd5!";
			final MessageBox box = new MessageBox(null, this, this.retryButton);
			box.setButtons(this.retryButton, new TextItem("\u53d6\u6d88"));
			box.createLabel(message);
			box.confirmParent();
		}
	}

	public static void handleLoginPacket(final Object packet) {
		final ByteReader reader = (ByteReader) packet;
		String[] itemNames = null;
		short[] itemIds = null;
		int[] itemValues = null;
		TableInfo[] tables = null;
		String serverName = null;
		String roomName = null;
		try {
			final short result = reader.readShort();
			if (result == 0) {
				Protocol.setSessionId(reader.readShort());
				final short itemCount = reader.readShort();
				if (itemCount > 0) {
					itemNames = new String[itemCount];
					itemIds = new short[itemCount];
					itemValues = new int[itemCount];
					int index = 0;
					while (index < itemCount) {
						itemNames[index] = Codec.readString(reader, reader.readShort());
						itemIds[index] = reader.readShort();
						itemValues[index] = reader.readInt();
						++index;
					}
				}
			}
			short paramA = reader.readShort();
			short paramB = reader.readShort();
			short paramC = reader.readShort();
			short paramD = reader.readShort();
			short paramE = reader.readShort();
			reader.readShort();
			final short resultType = reader.readShort();
			if (resultType == 1) {
				reader.readShort();
				final short resultCode = reader.readShort();
				if (resultCode == 0) {
					paramA = reader.readShort();
					paramB = reader.readShort();
					paramC = reader.readShort();
					paramD = reader.readShort();
					paramE = reader.readShort();
					final short tableCount = reader.readShort();
					if (tableCount > 0) {
						tables = new TableInfo[tableCount];
						int index = 0;
						while (index < tableCount) {
							tables[index] = Codec.readTable(reader);
							++index;
						}
					}
					serverName = Codec.readString(reader, reader.readShort());
					roomName = Codec.readString(reader, reader.readShort());
					if (reader.available() > 0 && reader.readByte() == 16) {
						TableInfo.readExtra(reader, tables);
					}
				}
				applyLoginResult(result, itemNames, itemIds, itemValues, resultType, resultCode, paramA, paramB, paramC, paramD, paramE, tables, serverName, roomName);
			} else if (resultType == 2) {
				reader.readShort();
				final short resultCode = reader.readShort();
				if (resultCode == 0) {
					paramA = reader.readShort();
					paramB = reader.readShort();
					paramC = reader.readShort();
					paramD = reader.readShort();
					paramE = reader.readShort();
					final short tableCount = reader.readShort();
					if (tableCount > 0) {
						tables = new TableInfo[tableCount];
						int index = 0;
						while (index < tableCount) {
							tables[index] = Codec.readTable(reader);
							++index;
						}
					}
					if (reader.available() > 0) {
						if (reader.readByte() == 16) {
							TableInfo.readExtra(reader, tables);
						}
						reader.readShort();
						reader.readShort();
						Codec.readString(reader, reader.readShort());
						Codec.readString(reader, reader.readShort());
					}
				}
				applyLoginResult(result, itemNames, itemIds, itemValues, resultType, resultCode, paramA, paramB, paramC, paramD, paramE, tables, RoomInfo.serverName, RoomInfo.roomName);
			} else {
				applyLoginResult(result, itemNames, itemIds, itemValues, resultType, (short) -1, paramA, paramB, paramC, paramD, paramE, tables, serverName, roomName);
			}
			if (reader.available() > 0) {
				short noticeLength = reader.readShort();
				if (noticeLength > 64) {
					noticeLength = 64;
				}
				final StringBuffer notice = new StringBuffer();
				int index = 0;
				while (index < noticeLength) {
					notice.append((char) reader.readByte());
					++index;
				}
				GameState.serverNotice = notice.toString();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void applyLoginResult(final short result, final String[] itemNames, final short[] itemIds, final int[] itemValues, final short resultType, final short resultCode, final short paramA, final short paramB, final short paramC, final short paramD, final short paramE, final TableInfo[] tables, final String serverName, final String roomName) {
		markLogin(false);
		GameState.resetState();
		if (result != 0) {
			String message;
			if (result == 82) {
				message = "\u60a8\u7684\u8f6f\u4ef6\u7248\u672c\u6709\u70b9\u65e7,\u8bf7\u53ca\u65f6\u66f4\u65b0!";
			} else if (result == 83) {
				message = "\u60a8\u7684\u8f6f\u4ef6\u7248\u672c\u592a\u65e7,\u65e0\u6cd5\u767b\u5f55,\u8bf7\u4e0b\u8f7d\u6700\u65b0\u7248\u672c!";
			} else if (result == 81) {
				message = "\u6e38\u620f\u6682\u65f6\u4e0d\u652f\u6301\u60a8\u7684\u624b\u673a, \u8bf7\u7559\u610f\u6211\u4eec\u7684\u65b0\u7248\u672c\u53d1\u5e03!";
			} else if (result == 4) {
				message = "QQ\u5bc6\u7801\u9519\u8bef,\u8bf7\u68c0\u67e5\u5bc6\u7801\u4e0eQQ\u53f7\u662f\u5426\u8f93\u5165\u6b63\u786e!";
			} else if (result == 95) {
				message = "QQ\u5bc6\u7801\u9519\u8bef,\u8bf7\u68c0\u67e5\u5bc6\u7801\u4e0eQQ\u53f7\u662f\u5426\u8f93\u5165\u6b63\u786e!";
				final Widget current = MainApp.getCurrentScreen();
				if (current instanceof LoginScreen) {
					final LoginScreen screen = (LoginScreen) current;
					screen.clearPwdField();
					screen.setFocusChild(screen.pwdField);
				}
			} else if (result == 101) {
				message = "\u8be5\u7528\u6237\u6b63\u5728\u6e38\u620f,\u60a8\u73b0\u5728\u65e0\u6cd5\u767b\u5f55!";
			} else if (result == 96) {
				message = "\u60a8\u7684QQ\u53f7\u7801\u6ca1\u6709\u6743\u9650\u4f7f\u7528\u624b\u673a\u6e38\u620f\u4e1a\u52a1,\u8bf7\u5c3d\u5feb\u5f00\u901a!";
			} else if (result == 102) {
				message = "\u670d\u52a1\u5668\u62d2\u7edd\u8be5\u7c7b\u7528\u6237\u8bbf\u95ee,\u8bf7\u54a8\u8be2\u5ba2\u670d\u67e5\u8be2\u5177\u4f53\u4e8b\u9879!";
			} else if (result == 99) {
				message = "\u670d\u52a1\u5668\u62d2\u7edd\u8be5\u7c7b\u7528\u6237\u8bbf\u95ee,\u8bf7\u54a8\u8be2\u5ba2\u670d\u67e5\u8be2\u5177\u4f53\u4e8b\u9879!";
			} else {
				message = "\u7f51\u7edc\u5f02\u5e38\u65e0\u6cd5\u767b\u5f55";
			}
			returnToLogin();
			MessageBox.showMessage(message);
			return;
		}
		LoginScreen.paramA = paramA;
		LoginScreen.paramB = paramB;
		LoginScreen.paramC = paramC;
		LoginScreen.paramD = paramD;
		LoginScreen.paramE = paramE;
		TaskManager.postTaskData();
		GameState.loggedIn = true;
		syncSession();
		if (Config.gameId == 69) {
			ItemScreen.loadItemData(itemNames, itemValues, itemIds, ItemScreen.itemCategory);
		}
		Config.saveConfig();
		markRecord(resultCode, resultType);
		final boolean reconnectAllowed = (GameState.clientFlags & 0x1) == 0x1;
		if (resultCode == 0 && ((reconnectAllowed && resultType == 2) || resultType == 1)) {
			if (resultType == 1) {
				GameEntry.enterGame(resultCode, paramA, paramB, paramC, paramD, paramE, tables, serverName, roomName);
			} else {
				GameEntry.enterGame(true, paramA, paramB, paramC, paramD, paramE, tables, serverName, roomName);
			}
		} else if (resultCode != 0 && (resultType == 1 || resultType == 2)) {
			String message;
			if (resultType == 1) {
				if (69 == Config.gameId) {
					MainApp.show(new ItemScreen(false));
				}
				message = "\u901f\u914d\u5931\u8d25! ";
			} else {
				returnToLogin();
				message = "\u65ad\u7ebf\u91cd\u73a9\u5931\u8d25!";
			}
			MessageBox.showMessage(message);
		} else {
			ItemScreen.selectedIndex = 0;
			MainApp.show(new LobbyScreen());
			if (resultType == 0 && reconnectAllowed && GameEntry.canEnter(paramA, paramB, paramC, paramD, paramE)) {
				final Widget current = MainApp.getCurrentScreen();
				if (current instanceof LobbyScreen) {
					((LobbyScreen) current).showDisconnectDialog(paramA, paramB, paramC, paramD, paramE);
				}
			}
		}
		lastResultType = resultType;
		lastResultCode = resultCode;
	}

	public void onPacket(final Object packet) {
		ItemScreen.handleItemList(packet);
		if (lastResultType == -1 && lastResultCode == -1) {
			return;
		}
		if (ItemScreen.items != null && ItemScreen.items.length != 0) {
			markLogin(false);
			CaptchaDialog.close();
			final boolean reconnectAllowed = (GameState.clientFlags & 0x1) == 0x1;
			if (lastResultCode != 0 && (lastResultType == 1 || lastResultType == 2)) {
				String message;
				if (lastResultType == 1) {
					MainApp.show(new LobbyScreen());
					message = "\u901f\u914d\u5931\u8d25! ";
				} else {
					returnToLogin();
					message = "\u65ad\u7ebf\u91cd\u73a9\u5931\u8d25!";
				}
				MessageBox.showMessage(message);
			} else {
				ItemScreen.selectedIndex = 0;
				MainApp.show(new LobbyScreen());
				if (lastResultType == 0 && reconnectAllowed && GameEntry.canEnter(paramA, paramB, paramC, paramD, paramE)) {
					final Widget current = MainApp.getCurrentScreen();
					if (current instanceof LobbyScreen) {
						((LobbyScreen) current).showDisconnectDialog(paramA, paramB, paramC, paramD, paramE);
					}
				}
			}
		}
	}

	public static void returnToLogin() {
		final LoginScreen screen = MainApp.findErrorScreen(MainApp.getCurrentScreen());
		if (screen != null) {
			GameState.loggedIn = false;
			MainApp.show(screen);
		} else {
			MainApp.show(new LoginScreen());
		}
	}

	private static void markRecord(final short resultCode, final short resultType) {
		if (resultCode != 0 && resultType == 2) {
			return;
		}
		if (lastLoginUin != MainApp.session.timestamp) {
			GameEntry.saveLoginRecord(MainApp.session.timestamp, MainApp.session.passwordHash, "", "");
		}
		lastLoginUin = MainApp.session.timestamp;
	}

	private static void syncSession() {
		addAccount(MainApp.session.timestamp, MainApp.session.flagged, MainApp.session.passwordHash, MainApp.session.lastLoginNodeDialogId, MainApp.session.accessToken, MainApp.session.extraFlag, MainApp.session.extraValue, MainApp.session.temporary);
	}

	public static void setSessionNumber(final int lastLoginNodeDialogId, final String accessToken) {
		MainApp.session.lastLoginNodeDialogId = lastLoginNodeDialogId;
		MainApp.session.accessToken = accessToken;
		addAccount(MainApp.session.timestamp, MainApp.session.flagged, MainApp.session.passwordHash, MainApp.session.lastLoginNodeDialogId, MainApp.session.accessToken, MainApp.session.extraFlag, MainApp.session.extraValue, MainApp.session.temporary);
	}

	public static void setSessionFlag(final boolean extraFlag, final short extraValue) {
		MainApp.session.extraFlag = extraFlag;
		MainApp.session.extraValue = extraValue;
		addAccount(MainApp.session.timestamp, MainApp.session.flagged, MainApp.session.passwordHash, MainApp.session.lastLoginNodeDialogId, MainApp.session.accessToken, MainApp.session.extraFlag, MainApp.session.extraValue, MainApp.session.temporary);
	}

	private void handleCaptchaReply(final Object packet) {
		final ByteReader reader = (ByteReader) packet;
		byte[] imageData = null;
		String hint = null;
		boolean hasImage = true;
		short captchaId = 0;
		int captchaKind = 0;
		short hintCode = 0;
		if (reader.getDepth() == 12) {
			try {
				Protocol.setSessionId(reader.readShort());
				captchaId = reader.readShort();
				reader.readShort();
				captchaKind = 20;
				reader.skipBytes(2L);
				final short format = reader.readShort();
				final short length = reader.readShort();
				if (format == 1 && length > 20 && length < 4096) {
					imageData = new byte[length];
					int index = 0;
					while (index < length) {
						imageData[index] = reader.readByte();
						++index;
					}
				}
			} catch (IOException ex) {
			}
		} else if (reader.getDepth() == 11) {
			try {
				hintCode = reader.readShort();
				final short length = reader.readShort();
				if (length > 0) {
					hint = Codec.readString(reader, length);
				}
			} catch (IOException ex) {
			}
			hasImage = false;
		}
		this.onCaptcha(hasImage, imageData, captchaId, (short) captchaKind, hint, hintCode);
	}

	public void onCaptcha(final boolean hasImage, final byte[] imageData, final short captchaId, final short captchaKind, final String hint, final short hintCode) {
		markLogin(false);
		if (hasImage) {
			this.showCaptcha(captchaId, captchaKind, imageData);
			this.captchaMode = false;
		} else {
			this.captchaHint = hint;
			this.captchaHintCode = hintCode;
			CaptchaDialog.show((short) 1, null);
			this.captchaMode = true;
		}
	}

	public void showCaptcha(final short captchaId, final short captchaKind, final byte[] imageData) {
		this.captchaImage = null;
		if (imageData != null && imageData.length > 20) {
			try {
				this.captchaImage = Image.createImage(imageData, 0, imageData.length);
			} catch (Exception ex) {
			}
		}
		if (this.captchaImage == null || this.captchaTries <= 0) {
			MainApp.show(this);
			String message;
			if (this.captchaTries > 0) {
				message = "\u83b7\u53d6\u767b\u5f55\u9a8c\u8bc1\u7801\u56fe\u7247\u51fa\u9519!";
			} else {
				message = "\u9a8c\u8bc1\u7801\u8f93\u5165\u6709\u8bef\uff0c\u767b\u5f55\u5931\u8d25!";
			}
			MessageBox.showMessage(message);
			this.resetCaptcha();
			return;
		}
		String prompt = "";
		if (this.captchaMode) {
			prompt = ((this.captchaHint != null) ? this.captchaHint : "\u60a8\u8f93\u5165\u7684\u9a8c\u8bc1\u7801\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165!");
		}
		--this.captchaTries;
		final ImageWidget picture = new ImageWidget(this.captchaImage);
		final CaptchaDialog dialog = new CaptchaDialog(this.content, picture, prompt, captchaId, captchaKind, this.background);
		dialog.setNextScreen(this);
		MainApp.show(dialog);
	}

	private void resetCaptcha() {
		this.captchaHint = "";
		this.captchaHintCode = 0;
		this.captchaImage = null;
		this.captchaMode = false;
		this.captchaTries = 6;
	}

	public static void saveAccounts() {
		if (savedAccounts != null) {
			final int count = savedAccounts.size();
			final byte[][] records = new byte[count][];
			int index = 0;
			while (index < count) {
				try {
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final DataOutputStream out = new DataOutputStream(bytes);
					final DataRecord account = (DataRecord) savedAccounts.elementAt(index);
					out.writeInt((int) (account.timestamp & ~0L));
					out.writeBoolean(account.flagged);
					out.writeBoolean(account.hasData());
					if (account.hasData()) {
						out.write(account.passwordHash);
					}
					out.writeInt(account.lastLoginNodeDialogId);
					out.writeUTF(account.accessToken);
					out.writeBoolean(account.extraFlag);
					out.writeShort(account.extraValue);
					records[index] = bytes.toByteArray();
				} catch (Exception ex) {
				}
				++index;
			}
			Storage.saveRecords(LoginScreen.storeName, records);
		}
	}

	public static void loadAccounts() {
		final byte[][] records = Storage.loadRecords(LoginScreen.storeName);
		if (savedAccounts == null) {
			savedAccounts = new Vector();
		}
		savedAccounts.removeAllElements();
		if (records != null && records.length > 0) {
			final int count = records.length;
			int index = 0;
			while (index < count) {
				final ByteArrayInputStream bytes = new ByteArrayInputStream(records[index]);
				final DataInputStream in = new DataInputStream(bytes);
				try {
					byte[] passwordHash = null;
					final long qqNumber = in.readInt() & 0xFFFFFFFFL;
					final boolean remember = in.readBoolean();
					if (in.readBoolean()) {
						passwordHash = new byte[16];
						in.readFully(passwordHash, 0, passwordHash.length);
					}
					final int nodeDialogId = in.readInt();
					final String token = in.readUTF();
					boolean extraFlag = false;
					short extraValue = 0;
					// older records end before these fields
					if (in.available() > 0) {
						extraFlag = in.readBoolean();
						extraValue = in.readShort();
					}
					final DataRecord account = new DataRecord(qqNumber, remember, passwordHash, nodeDialogId, token, extraFlag, extraValue, false);
					if (MainApp.session.timestamp == 0L && index == count - 1) {
						applyAccountToSession(account);
					}
					savedAccounts.addElement(account);
				} catch (Exception ex) {
				}
				++index;
			}
		}
	}

	private void removeAccount(final long qqNumber) {
		if (savedAccounts == null || savedAccounts.size() <= 0) {
			return;
		}
		final int count = savedAccounts.size();
		boolean removed = false;
		int index = 0;
		while (index < count) {
			final DataRecord account = (DataRecord) savedAccounts.elementAt(index);
			if (account.timestamp == qqNumber) {
				savedAccounts.removeElementAt(index);
				removed = true;
				break;
			}
			++index;
		}
		if (removed) {
			saveAccounts();
		}
	}

	private void clearPwdField() {
		this.pwdField.setText("");
	}

	public static void addAccount(final long qqNumber, final boolean remember, final byte[] passwordHash, final int lastLoginNodeDialogId, final String accessToken, final boolean extraFlag, final short extraValue, final boolean temporary) {
		if (savedAccounts == null) {
			savedAccounts = new Vector();
		}
		final int count = savedAccounts.size();
		final DataRecord record = new DataRecord(qqNumber, remember, passwordHash, lastLoginNodeDialogId, accessToken, extraFlag, extraValue, temporary);
		boolean replaced = false;
		int index = 0;
		while (index < count) {
			final DataRecord account = (DataRecord) savedAccounts.elementAt(index);
			if (account.timestamp == qqNumber) {
				savedAccounts.removeElementAt(index);
				replaced = true;
				break;
			}
			++index;
		}
		// keep at most three accounts, dropping the oldest
		if (!replaced && savedAccounts.size() == 3) {
			savedAccounts.removeElementAt(0);
		}
		savedAccounts.addElement(record);
		saveAccounts();
	}

	private DataRecord findAccount(final long qqNumber) {
		if (savedAccounts == null || savedAccounts.size() <= 0) {
			return null;
		}
		final int count = savedAccounts.size();
		int index = 0;
		while (index < count) {
			final DataRecord account = (DataRecord) savedAccounts.elementAt(index);
			if (account.timestamp == qqNumber) {
				return account;
			}
			++index;
		}
		return null;
	}

	private String[] getAccountList() {
		try {
			if (savedAccounts == null || savedAccounts.size() <= 0) {
				return null;
			}
			final int count = savedAccounts.size();
			final String[] list = new String[count];
			int index = 0;
			// newest account first
			while (index < count) {
				final DataRecord account = (DataRecord) savedAccounts.elementAt(index);
				list[count - index - 1] = Long.toString(account.timestamp);
				++index;
			}
			return list;
		} catch (Exception ex) {
			return null;
		}
	}

	private void applyAccount(final long qqNumber, final byte[] passwordHash, final boolean remember) {
		MainApp.session.resetSession();
		final DataRecord account = this.findAccount(qqNumber);
		if (account != null) {
			MainApp.session.accessToken = account.accessToken;
			MainApp.session.lastLoginNodeDialogId = account.lastLoginNodeDialogId;
			MainApp.session.extraFlag = account.extraFlag;
			MainApp.session.extraValue = account.extraValue;
			MainApp.session.temporary = account.temporary;
		}
		MainApp.session.timestamp = qqNumber;
		MainApp.session.passwordHash = passwordHash;
		MainApp.session.flagged = remember;
	}

	private static void applyAccountToSession(final DataRecord account) {
		MainApp.session.timestamp = account.timestamp;
		MainApp.session.flagged = account.flagged;
		MainApp.session.passwordHash = account.passwordHash;
		if (account.passwordHash != null && account.passwordHash.length != 0) {
			MainApp.session.setHasData(true);
		} else {
			MainApp.session.setHasData(false);
		}
		MainApp.session.temporary = account.temporary;
		MainApp.session.lastLoginNodeDialogId = account.lastLoginNodeDialogId;
		MainApp.session.accessToken = account.accessToken;
	}

	public static BackgroundPanel buildBackground(final int width, final int height) {
		final Image[] images = Storage.loadImages(new int[] { 2, 3, 5, 9, 11, 10, 4, 8 }, "/local.pak");
		if (Images.defaultItemImage == null) {
			Images.defaultItemImage = images[7];
		}
		final BackgroundPanel panel = new BackgroundPanel();
		panel.setSize(width, height);
		int rows = panel.getHeight() / images[0].getHeight();
		if (panel.getHeight() % images[0].getHeight() != 0) {
			++rows;
		}
		int columns = panel.getWidth() / images[0].getWidth();
		if (panel.getWidth() % images[0].getWidth() != 0) {
			++columns;
		}
		int row = 0;
		while (row < rows) {
			int column = 0;
			while (column < columns) {
				final ImageWidget tile = new ImageWidget(images[0]);
				tile.setPosition(column * tile.getWidth(), row * tile.getHeight());
				tile.focusable = false;
				panel.add(tile);
				++column;
			}
			++row;
		}
		final ImageWidget bottomLeft = new ImageWidget(images[2]);
		bottomLeft.setPosition(0, panel.getHeight() - bottomLeft.getHeight());
		final ImageWidget bottomRight = new ImageWidget(Util.mirror(images[2]));
		bottomRight.setPosition(panel.getWidth() - bottomRight.getWidth(), panel.getHeight() - bottomRight.getHeight());
		final ImageWidget bottomEdge = new ImageWidget(images[1]);
		int bottomCount = panel.getWidth() / bottomEdge.getWidth();
		if (panel.getWidth() % bottomEdge.getWidth() != 0) {
			++bottomCount;
		}
		int index = 0;
		while (index < bottomCount) {
			final ImageWidget piece = new ImageWidget(images[1]);
			piece.setPosition(index * piece.getWidth(), panel.getHeight() - piece.getHeight());
			piece.focusable = false;
			panel.add(piece);
			++index;
		}
		final ImageWidget bottomBar = new ImageWidget(images[6]);
		int barCount = (panel.getWidth() - bottomLeft.getWidth() - bottomRight.getWidth()) / bottomBar.getWidth();
		if ((panel.getWidth() - bottomLeft.getWidth() - bottomRight.getWidth()) % bottomBar.getWidth() != 0) {
			++barCount;
		}
		index = 0;
		while (index < barCount) {
			final ImageWidget piece = new ImageWidget(images[6]);
			piece.setPosition(bottomLeft.getWidth() + index * piece.getWidth(), panel.getHeight() - piece.getHeight());
			piece.focusable = false;
			panel.add(piece);
			++index;
		}
		bottomLeft.focusable = false;
		bottomRight.focusable = false;
		panel.add(bottomLeft);
		panel.add(bottomRight);
		final ImageWidget topLeft = new ImageWidget(images[3]);
		topLeft.setPosition((panel.getWidth() - 2 * topLeft.getWidth()) / 2, 0);
		final ImageWidget topRight = new ImageWidget(Util.mirror(images[3]));
		topRight.setPosition((panel.getWidth() - 2 * topLeft.getWidth()) / 2 + topLeft.getWidth(), 0);
		topLeft.focusable = false;
		topRight.focusable = false;
		panel.add(topLeft);
		panel.add(topRight);
		final ImageWidget topEdge = new ImageWidget(images[5]);
		int topCount = panel.getWidth() / topEdge.getWidth();
		if (panel.getWidth() % topEdge.getWidth() != 0) {
			++topCount;
		}
		index = 0;
		while (index < topCount) {
			final ImageWidget piece = new ImageWidget(images[5]);
			piece.setPosition(index * topEdge.getWidth(), 0);
			piece.focusable = false;
			panel.add(piece);
			++index;
		}
		final ImageWidget logo = new ImageWidget(images[4]);
		if (logo.getWidth() > panel.getWidth()) {
			logo.setPosition(-((logo.getWidth() - panel.getWidth()) / 2), 0);
		} else {
			logo.setPosition((panel.getWidth() - logo.getWidth()) / 2, 0);
		}
		panel.add(logo);
		return panel;
	}

	public static Widget buildTitleBar(final int width) {
		final Widget bar = new Widget();
		final Image[] images = Storage.loadImages(new int[] { 31, 16 }, "/local.pak");
		final ImageWidget title = new ImageWidget(images[0]);
		final ImageWidget corner = new ImageWidget(images[1]);
		bar.setSize(width, title.getHeight());
		bar.bgColor = 1591149;
		title.setPosition(0, 0);
		corner.setPosition(width - corner.getWidth() - 2, bar.getHeight() - corner.getHeight());
		bar.add(title);
		bar.add(corner);
		return bar;
	}

	static {
		LoginScreen.cancelButton = new TextItem("\u53d6\u6d88");
		LoginScreen.storeName = "QQRMS_UinPwd";
		LoginScreen.lastLoginUin = 0L;
		LoginScreen.savedAccounts = new Vector();
		LoginScreen.loginPending = false;
		LoginScreen.paramA = -1;
		LoginScreen.paramB = -1;
		LoginScreen.paramC = -1;
		LoginScreen.paramD = -1;
		LoginScreen.paramE = -1;
		LoginScreen.lastResultType = -1;
		LoginScreen.lastResultCode = -1;
	}
}
