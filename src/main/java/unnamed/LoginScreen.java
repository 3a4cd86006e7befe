/*
 * Runs the login screen: a number field with a dropdown of up to three stored accounts, a password
 * field, remember-password and auto-login checkboxes, and a menu. Pressing login checks the
 * fields, fills MainApp.account through applyAccount, and startLogin sends the login packet.
 * handleLoginPacket parses the reply, and applyLoginResult either shows an error through
 * returnToLogin or moves on to a room or the main menu. markLogin and layout together time out a
 * login that gets no reply, and captcha replies arrive through handleEvent. Stored accounts live
 * in the static savedAccounts vector; loadAccounts fills it from the record store named by
 * storeName, and saveAccounts writes it back there.
 */
package unnamed;

import client.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The static fields are shared by every instance, so a result stored by the static
 * applyLoginResult is visible to whichever screen later handles onPacket.
 */
public class LoginScreen extends CommandBar {
	private RichTextItem menuButton;
	private RichTextItem loginButton;
	private RichTextItem exitButton;
	/**
	 * Created once in the static block, so every progress dialog shares this instance and
	 * dispatchEvent recognises it by identity.
	 */
	public static RichTextItem cancelButton;
	/**
	 * A plain object used only as the confirm source of the exit dialog; when it comes back
	 * through dispatchEvent the application exits.
	 */
	private Object exitToken;
	private ChoiceMenu qqField;
	private TextInput pwdField;
	private ItemList2 loginMenu;
	private RichTextItem rememberPwdBox;
	private RichTextItem autoLoginBox;
	private RichTextItem loginItem;
	private RichTextItem clearQqItem;
	private RichTextItem applyQqItem;
	private static String storeName;
	/**
	 * Number of the last account that logged in successfully; markRecord sends an upload only when
	 * the new account differs from it.
	 */
	public static long lastLoginUin;
	/**
	 * Stored accounts from oldest to newest, capped at three by addAccount; getAccountList shows
	 * them newest first.
	 */
	private static Vector savedAccounts;
	private RichTextItem retryButton;
	private RichTextItem yesButton;
	private RichTextItem noButton;
	private FramePanel background;
	protected Widget hintPanel;
	private Widget[] menuItems;
	/**
	 * Set together with loginPending by markLogin; layout compares it against a 120000 ms limit
	 * while loginPending is true.
	 */
	private static long loginStartTime;
	private static boolean loginPending;
	/**
	 * Counts the first two layout passes; only the second can trigger auto-login.
	 */
	public static int tickCount;
	/**
	 * Location values from the last successful login reply; they start at -1 and are passed to the
	 * reconnect prompt.
	 */
	private static short zoneId;
	private static short tableNo;
	private static short serverId;
	private static short maxPlayers;
	private static short mySeat;
	/**
	 * Kept by applyLoginResult for onPacket; both stay -1 until a login reply has been applied,
	 * and onPacket ignores packets until then.
	 */
	private static short lastResultType;
	private static short lastResultCode;
	/**
	 * Captcha dialogs left before login is abandoned; showCaptcha decrements it and resetCaptcha
	 * restores it to 6.
	 */
	public byte captchaTries;
	public String captchaHint;
	protected short captchaHintCode;
	private Image captchaImage;
	/**
	 * True after a hint reply, so the next captcha image is shown with that hint as its prompt.
	 */
	private boolean captchaMode;

	/**
	 * Lays out the title bar, the tiled background, the two labelled fields and the checkbox list,
	 * then fills the number field from stored accounts. Each widget's position is computed from
	 * the widget above it, so the order of the setPosition calls matters.
	 */
	public LoginScreen() {
		this.menuButton = new RichTextItem("\u83dc\u5355");
		this.loginButton = new RichTextItem("\u767b\u5f55");
		this.exitButton = new RichTextItem("\u9000\u51fa");
		this.exitToken = new Object();
		this.qqField = new ChoiceMenu("", 2, 10);
		this.pwdField = new TextInput("", 65536, 16);
		this.loginMenu = new ItemList2();
		this.rememberPwdBox = new RichTextItem("\u8bb0\u4f4f\u5bc6\u7801");
		this.autoLoginBox = new RichTextItem("\u81ea\u52a8\u767b\u5f55");
		this.loginItem = new RichTextItem("\u767b\u5f55");
		this.clearQqItem = new RichTextItem("\u6e05\u9664\u6b64QQ\u53f7");
		this.applyQqItem = new RichTextItem("\u7533\u8bf7QQ\u53f7");
		this.retryButton = new RichTextItem("\u91cd\u8bd5");
		this.yesButton = new RichTextItem("\u662f");
		this.noButton = new RichTextItem("\u5426");
		this.hintPanel = null;
		this.menuItems = null;
		this.captchaTries = 6;
		this.captchaHint = "";
		this.captchaHintCode = 0;
		this.captchaImage = null;
		this.captchaMode = false;
		this.setSeparatorColors(null);
		this.wrapsSelection = true;
		this.setButtons(this.menuButton, this.loginButton);

		// images[0] serves only to read the title height; images[2] feeds both field labels, with
		// the password label set to frame 1.
		final Image[] images = ResourceLoader.loadImages(new int[] { 31, 14, 15, 16 }, "/local.pak");
		final Widget titleImage = new AnimatedSprite(images[0]);
		this.setContent(buildTitleBar(this.width));
		// The background gets the height left below the title content, is then resized to the
		// screen height minus the title image height, and is placed just under the content.
		this.background = buildBackground(this.width, this.height - this.getContentHeight());
		this.background.setSize(this.width, this.height - titleImage.getHeight());
		this.background.setPosition(0, this.getContentHeight());
		this.addChild(this.background);
		final AnimatedSprite qqLabel = new AnimatedSprite();
		qqLabel.setImage(images[2], 2);
		qqLabel.enabled = false;
		// Centres label plus field inside 19/20 of the screen width. Example: width 128, label 40
		// and field 120 give (121 - 40 - 120) / 2 = -19, so the branch below shrinks the field to
		// 120 - 38 - 2 = 80 and the label moves to (121 - 40 - 80) / 2 = 0.
		qqLabel.setPosition((this.width * 19 / 20 - qqLabel.getWidth() - this.qqField.getWidth()) / 2, titleImage.getHeight() + 26);
		if (qqLabel.getX() < 0) {
			// narrow screen: shrink the input fields so the label fits
			this.qqField.setSize(this.qqField.getWidth() + 2 * qqLabel.getX() - 2, this.qqField.getHeight());
			// The password field copies the shrunk size so both fields stay the same width.
			this.pwdField.setSize(this.qqField.getWidth(), this.qqField.getHeight());
			qqLabel.setPosition((this.width * 19 / 20 - qqLabel.getWidth() - this.qqField.getWidth()) / 2, titleImage.getHeight() + 26);
		}
		this.addChild(qqLabel);
		// The field sits 6 px right of its label and is centred vertically on it.
		this.qqField.setPosition(qqLabel.getX() + qqLabel.getWidth() + 6, qqLabel.getY() + (qqLabel.getHeight() - this.qqField.getHeight()) / 2);
		this.qqField.backgroundColor = 12642041;
		this.qqField.borderColor = 2583691;
		this.qqField.fillColor = 16777215;
		this.qqField.focusColor = 15909376;
		this.qqField.buttonTopColor = 2943743;
		this.qqField.buttonBottomColor = 2010858;
		this.qqField.arrowColor = 2452364;
		this.qqField.overlayParent = this;
		this.addChild(this.qqField);
		// Both listeners are this screen; in dispatchEvent any event with qqField as sender clears
		// the password, and RichTextItem sources from the dropdown select an account.
		this.qqField.setChoiceListener(this);
		this.qqField.setListener(this);
		final AnimatedSprite pwdLabel = new AnimatedSprite();
		pwdLabel.setImage(images[2], 2);
		pwdLabel.setFrame(1);
		pwdLabel.enabled = false;
		int rowGap = 5;
		// Screens at least 320 px tall get a larger gap, here and in the checkbox list below.
		if (this.height >= 320) {
			rowGap = 15;
		}
		// Right-aligns the password label with the right edge of the number label.
		pwdLabel.setPosition(qqLabel.getX() + qqLabel.getWidth() - pwdLabel.getWidth(), this.qqField.getY() + this.qqField.getHeight() + rowGap);
		this.addChild(pwdLabel);
		this.pwdField.setPosition(this.qqField.getX(), pwdLabel.getY() + (pwdLabel.getHeight() - this.pwdField.getHeight()) / 2);
		this.pwdField.backgroundColor = 12642041;
		this.pwdField.borderColor = 2583691;
		this.pwdField.fillColor = 16777215;
		this.pwdField.focusColor = 15909376;
		this.addChild(this.pwdField);
		this.rememberPwdBox.fillColor = 16777215;
		this.rememberPwdBox.textColor = 12572912;
		this.autoLoginBox.fillColor = 16777215;
		this.autoLoginBox.textColor = 12572912;
		this.loginMenu.setMargins(0, 0);
		if (this.height >= 320) {
			this.loginMenu.itemGap = 10;
		}
		this.loginMenu.setItems(2, new Widget[] { this.rememberPwdBox, this.autoLoginBox });
		// The remember box starts checked and the auto-login box starts at the saved
		// Config.autoLogin value.
		this.loginMenu.setChecked(new boolean[] { true, Config.autoLogin, LaunchInfo.getType() == 0 && LaunchInfo.getSource() == 0 });
		// Width is the remember box's right edge plus both margins and 6 px; height is the list's
		// scroll extent plus the vertical margins.
		this.loginMenu.setSize(this.rememberPwdBox.getX() + this.rememberPwdBox.getWidth() + 2 * this.loginMenu.marginX + 6, this.loginMenu.getScrollMax() + 2 * this.loginMenu.marginY);
		this.loginMenu.setPosition((this.width - this.loginMenu.getWidth()) / 2, this.pwdField.getY() + this.pwdField.getHeight() + 10);
		this.loginMenu.checkColor = 7009254;
		this.loginMenu.setOwner(this);
		this.addChild(this.loginMenu);
		// Runs after the checkbox list exists, because filling an account sets the checkbox
		// states.
		this.fillSavedAccount();
		this.wrapsSelection = true;
		this.hintPanel = new Widget();
		// One fifth of the screen height; it is built here but not added as a child of this
		// screen.
		this.hintPanel.setSize(this.width, this.height / 5);

		final RichTextItem hintText = new RichTextItem("\u6b63\u5728\u8fdb\u884c\u6309\u952e\u68c0\u6d4b\n\u8bf7\u6309\u5de6\u8f6f\u952e");
		hintText.textColor = 12209441;
		// Shift binds more loosely than minus, so each coordinate is (panel - text) >> 1, which
		// centres the text both ways.
		hintText.setPosition(this.hintPanel.getWidth() - hintText.getWidth() >> 1, this.hintPanel.getHeight() - hintText.getHeight() >> 1);
		this.hintPanel.addChild(hintText);
	}

	/**
	 * Puts the stored numbers, newest first, plus a trailing placeholder entry into the dropdown
	 * and opens it on entry 0. With no stored accounts the placeholder is entry 0, so the fields
	 * are cleared, the remember box is checked and auto-login is enabled. Any exception leaves the
	 * fields as they were.
	 */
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
			// With at least one account, entries[0] is the newest stored number, which
			// selectAccount loads into the session and the checkboxes.
			if (count > 0) {
				this.selectAccount(TextUtil.parseLongOrZero(entries[0]));
			} else {
				this.clearFields();
				this.loginMenu.setChecked(0, true);
				this.loginMenu.getItems()[1].enabled = true;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Copies a stored account into MainApp.account and sets the checkboxes and password field to
	 * match; returns false and changes nothing when the number is not stored.
	 */
	private boolean selectAccount(final long qqNumber) {
		final DataRecord account = this.findAccount(qqNumber);
		if (account != null) {
			applyAccountToSession(account);
			// Auto-login can be chosen only when the account both remembers its password and has a
			// stored hash.
			if (account.rememberPassword && account.hasPasswordHash()) {
				this.loginMenu.setChecked(0, true);
				this.loginMenu.getItems()[1].enabled = true;
			} else {
				this.loginMenu.setChecked(0, false);
				this.loginMenu.getItems()[1].enabled = false;
			}
			this.loginMenu.setChecked(1, Config.autoLogin);
			if (account.rememberPassword && account.hasPasswordHash()) {
				// dispatchEvent looks for these six asterisks and sends the stored hash instead of
				// hashing the field text.
				this.pwdField.setText("******");
			} else {
				this.pwdField.setText("");
			}
			return true;
		}
		return false;
	}

	/**
	 * Passes true to setSelected for clearQqItem only when the number field holds text.
	 */
	private void applyClearState(final MenuScreen menu) {
		final String text = this.qqField.getText();
		if (text != null && text.length() != 0) {
			menu.setSelected(this.clearQqItem, true);
		} else {
			menu.setSelected(this.clearQqItem, false);
		}
	}

	private void clearFields() {
		this.qqField.setText("");
		this.pwdField.setText("");
	}

	/**
	 * Returns the field as a number, or -1 when it is empty or holds a non-digit, so callers test
	 * for a negative value.
	 */
	private long getQqNumber() {
		final String text = this.qqField.getText();
		if (text != null && text.length() > 0 && TextUtil.isDigits(text)) {
			return TextUtil.parseLongOrZero(text);
		}
		return -1L;
	}

	/**
	 * Goes through the same branch as the login menu item, so validation and the placeholder
	 * handling still apply; it does nothing unless the saved setting is on and the session account
	 * has a remembered hash.
	 */
	private void autoLoginIfNeeded() {
		if (Config.autoLogin && MainApp.account.rememberPassword && MainApp.account.hasPasswordHash()) {
			this.dispatchEvent(this.loginItem, this);
		}
	}

	/**
	 * Entering the screen closes any connection, clears the logged-in flag and stops the login
	 * timeout.
	 */
	public void onEnter() {
		super.onEnter();
		MainApp.getGameApp().closeConnection();
		GameState2.loggedIn = false;
		markLogin(false);
	}

	/**
	 * Routes every button, menu item, dialog result and dropdown pick on this screen. The
	 * superclass gets the first chance, and a true return from it ends handling. Sources not
	 * matched here return false.
	 */
	public boolean dispatchEvent(final Object source, final Widget sender) {
		if (super.dispatchEvent(source, sender)) {
			return true;
		}
		if (source == this.menuButton) {
			final MenuScreen menu = new MenuScreen(null, this);
			menu.setItems(new Widget[] { this.loginItem, this.clearQqItem, this.applyQqItem, this.exitButton });
			if (this.menuItems == null) {
				this.menuItems = new Widget[] { this.loginItem, this.clearQqItem, this.applyQqItem, this.exitButton };
			}
			this.applyClearState(menu);
			// Places the menu directly above the command bar.
			menu.setPosition(0, this.getHeight() - this.getBarHeight() - menu.getHeight());
			menu.show();
			return true;
		}
		if (source == this.loginButton || source == this.loginItem) {
			System.gc();
			final String qqText = this.qqField.getText();
			long qqNumber;
			// Rejects text shorter than four characters, any non-digit, or a value of 10000 or
			// less; parsing runs only after the earlier checks pass. Example: "9999" passes the
			// length and digit checks but fails because 9999 <= 10000, while "10001" is accepted.
			if (qqText == null || qqText.length() < 4 || !TextUtil.isDigits(qqText) || (qqNumber = TextUtil.parseLongOrZero(qqText)) <= 10000L) {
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
			// The dialog shows the number and uses the shared cancelButton; that button's branch
			// below shows this screen again.
			final ProgressDialog progress = new ProgressDialog(this.content, new StringBuffer().append("QQ\u53f7").append(qqNumber).toString(), "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668", cancelButton, this.background);
			progress.setOwner(this);
			progress.setListener(this);
			progress.setMenu(this);
			MainApp.show(progress);
			// Starts the timeout that layout checks.
			markLogin(true);
			Config.autoLogin = this.loginMenu.isChecked(1);
			// Writes the parsed value back so the field shows the number that is sent.
			this.qqField.setText(TextUtil.longToString(qqNumber));
			byte[] passwordHash = null;
			// the placeholder stands for the remembered password
			if (password.length() == "******".length() && password.startsWith("******")) {
				final DataRecord account = this.findAccount(qqNumber);
				if (account != null && account.hasPasswordHash()) {
					passwordHash = account.passwordHash;
				}
			}
			// Also catches a stored hash that is empty.
			if (passwordHash == null || passwordHash.length == 0) {
				passwordHash = Md5.digest(password);
			}
			// The session is filled before sending because the reply handlers (syncSession,
			// markRecord) read MainApp.account.
			this.applyAccount(qqNumber, passwordHash, this.loginMenu.isChecked(0));
			// Login type 0 makes startLogin pad the table block with zero bytes.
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
			// If the typed number is not the session account, its stored record is loaded into the
			// session first, because the yes branch removes MainApp.account.uin. An unknown number
			// only clears the fields, and non-numeric text does nothing.
			final long qqNumber = this.getQqNumber();
			if (qqNumber >= 0L) {
				boolean found = true;
				if (qqNumber != MainApp.account.uin) {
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
			this.removeAccount(MainApp.account.uin);
			this.fillSavedAccount();
			return true;
		} else if (source == this.applyQqItem) {
			MainApp.openWebPage("http://pt.3g.qq.com/s?aid=getQQ");
			return true;
		} else if (source == this.rememberPwdBox) {
			if (this.loginMenu.isChecked(0)) {
				this.loginMenu.getItems()[1].enabled = true;
			} else {
				this.loginMenu.getItems()[1].enabled = false;
				this.loginMenu.setChecked(1, false);
			}
			return true;
		} else if (source == this.autoLoginBox) {
			Config.autoLogin = this.loginMenu.isChecked(1);
			Config.saveSettings();
			return true;
		} else if (source == this.retryButton) {
			this.dispatchEvent(this.loginItem, this);
			return true;
		} else if (sender == this.qqField) {
			this.pwdField.setText("");
			return true;
		} else if (source instanceof RichTextItem) {
			final String text = ((RichTextItem) source).getFirstLine();
			if (text.startsWith("\u8f93\u5165\u53f7\u7801")) {
				this.clearFields();
				this.qqField.showInputBox();
				return true;
			} else if (TextUtil.isDigits(text)) {
				return this.selectAccount(TextUtil.parseLongOrZero(text));
			}
		}
		return false;
	}

	/**
	 * Resets the session id and exit flag, opens the connection and sends a packet built with
	 * command 100 and subcommand 10. The password bytes on the wire are Md5.digest of the hash
	 * passed in, so the stored hash is digested once more. The constant 10700 is written twice,
	 * around the game type and client flags.
	 */
	public static void startLogin(final long qqNumber, final byte[] passwordHash, final short loginType) {
		MainApp.account.uin = qqNumber;
		GameState2.loginType = loginType;
		SocketClient.setSessionId((short) (-1));
		GameState2.exitRequested = false;

		MainApp.getGameApp().openConnection();

		final DataWriter writer = SocketClient.buildPacket((short) 100, (short) 10);
		writer.writeBytes(Md5.digest(passwordHash));
		writer.writeIntBE(10700);
		writer.writeShortBE(Config.gameType);
		writer.writeIntBE(GameState2.clientFlags);
		writer.writeIntBE(10700);
		writer.writeShortBE(GameState2.loginType);
		// Type 2 appends the game type and five GameTable location shorts (12 bytes) and then
		// writeLoginExtra; other types write 17 zero bytes. With gameType 69 the type-2 block is
		// 12 + 5 = 17 bytes as well.
		if (loginType == 2) {
			writer.writeShortBE(Config.gameType);
			writer.writeShortBE(GameTable.zoneId);
			writer.writeShortBE(GameTable.tableNo);
			writer.writeShortBE(GameTable.serverId);
			writer.writeShortBE(GameTable.maxPlayers);
			writer.writeShortBE(GameTable.mySeat);
			writeLoginExtra(writer);
		} else {
			int remaining = 17;
			while (remaining > 0) {
				writer.writeByte(0);
				--remaining;
			}
		}
		final byte[] data = writer.toByteArray2();
		MainApp.getGameApp().sendData(data);
	}

	/**
	 * For gameType 69 it writes two shorts of 3 and a byte of 1 (5 bytes); for other games it
	 * writes a short of 65 and then exactly 65 bytes, a 1 followed by 64 zeros.
	 */
	private static void writeLoginExtra(final DataWriter writer) {
		if (Config.gameType == 69) {
			writer.writeShortBE(3);
			writer.writeShortBE(3);
			writer.writeByte(1);
		} else {
			writer.writeShortBE(65);
			writer.writeByte(1);
			int index = 0;
			while (index < 64) {
				writer.writeByte(0);
				++index;
			}
		}
	}

	/**
	 * Event 427 goes to onPacket and 415 to handleCaptchaReply; all other events go to the
	 * superclass.
	 */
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

	/**
	 * Starting and clearing both reset the timestamp; layout reads it only while pending is true.
	 */
	public static void markLogin(final boolean pending) {
		loginStartTime = System.currentTimeMillis();
		loginPending = pending;
	}

	public void layout() {
		super.layout();
		if (tickCount < 2) {
			tickCount++;
			// Only on the second pass is auto-login tried, and only when accounts are stored and
			// NetSender.restoreSavedInfo returns false.
			if (tickCount == 2 && savedAccounts.size() != 0 && !NetSender.restoreSavedInfo()) {
				this.autoLoginIfNeeded();
			}
		}
		// give up waiting for the server after two minutes
		if (loginPending && System.currentTimeMillis() - loginStartTime > 120000L) {
			// Clearing pending first makes the timeout dialog appear once instead of on every
			// later pass.
			markLogin(false);
			MainApp.show(this);
			final String message = "\u8fde\u63a5\u8d85\u65f6,\u8bf7\u91cd\u8bd5!";
			final MessageBox box = new MessageBox(null, this, this.retryButton);
			box.setButtons(this.retryButton, new RichTextItem("\u53d6\u6d88"));
			box.createLabel(message);
			box.confirmParent();
		}
	}

	/**
	 * Reads a result short; when it is 0, a session id and a counted list of name, id and value
	 * items follow. Next come five location shorts, one skipped short and the result type. Types 1
	 * and 2 add a skipped short and a result code, and a zero code brings a new location and seat
	 * records. An IOException is printed, and nothing is applied unless applyLoginResult has
	 * already run.
	 */
	public static void handleLoginPacket(final Object packet) {
		final ByteReader reader = (ByteReader) packet;
		String[] itemNames = null;
		short[] itemIds = null;
		int[] itemValues = null;
		ItemSlot2[] seats = null;
		String roomTitle = null;
		String roomNote = null;
		try {
			final short result = reader.readShort();
			if (result == 0) {
				SocketClient.setSessionId(reader.readShort());
				final short itemCount = reader.readShort();
				// A zero or negative count leaves all three item arrays null.
				if (itemCount > 0) {
					itemNames = new String[itemCount];
					itemIds = new short[itemCount];
					itemValues = new int[itemCount];
					int index = 0;
					while (index < itemCount) {
						itemNames[index] = ByteCodec.readString(reader, reader.readShort());
						itemIds[index] = reader.readShort();
						itemValues[index] = reader.readInt();
						++index;
					}
				}
			}
			// These first location values are used when the result type is neither 1 nor 2 or the
			// result code is non-zero.
			short zoneId = reader.readShort();
			short tableNo = reader.readShort();
			short serverId = reader.readShort();
			short maxPlayers = reader.readShort();
			short mySeat = reader.readShort();
			reader.readShort();
			final short resultType = reader.readShort();
			if (resultType == 1) {
				reader.readShort();
				final short resultCode = reader.readShort();
				if (resultCode == 0) {
					zoneId = reader.readShort();
					tableNo = reader.readShort();
					serverId = reader.readShort();
					maxPlayers = reader.readShort();
					mySeat = reader.readShort();
					final short seatCount = reader.readShort();
					if (seatCount > 0) {
						seats = new ItemSlot2[seatCount];
						int index = 0;
						while (index < seatCount) {
							seats[index] = ByteCodec.readRecord(reader);
							++index;
						}
					}
					roomTitle = ByteCodec.readString(reader, reader.readShort());
					roomNote = ByteCodec.readString(reader, reader.readShort());
					// A trailing byte 16 marks an extra per-seat list that is read into the seats
					// array.
					if (reader.available() > 0 && reader.readByte() == 16) {
						ItemSlot2.readBeansList(reader, seats);
					}
				}
				applyLoginResult(result, itemNames, itemIds, itemValues, resultType, resultCode, zoneId, tableNo, serverId, maxPlayers, mySeat, seats, roomTitle, roomNote);
			} else if (resultType == 2) {
				reader.readShort();
				final short resultCode = reader.readShort();
				if (resultCode == 0) {
					zoneId = reader.readShort();
					tableNo = reader.readShort();
					serverId = reader.readShort();
					maxPlayers = reader.readShort();
					mySeat = reader.readShort();
					final short seatCount = reader.readShort();
					if (seatCount > 0) {
						seats = new ItemSlot2[seatCount];
						int index = 0;
						while (index < seatCount) {
							seats[index] = ByteCodec.readRecord(reader);
							++index;
						}
					}
					// For type 2 the trailing title and note are read only to move the reader on;
					// the ones already in GameTable are passed instead.
					if (reader.available() > 0) {
						if (reader.readByte() == 16) {
							ItemSlot2.readBeansList(reader, seats);
						}
						reader.readShort();
						reader.readShort();
						ByteCodec.readString(reader, reader.readShort());
						ByteCodec.readString(reader, reader.readShort());
					}
				}
				applyLoginResult(result, itemNames, itemIds, itemValues, resultType, resultCode, zoneId, tableNo, serverId, maxPlayers, mySeat, seats, GameTable.roomTitle, GameTable.roomNote);
			} else {
				// Other result types carry no result code, so -1 is passed.
				applyLoginResult(result, itemNames, itemIds, itemValues, resultType, (short) -1, zoneId, tableNo, serverId, maxPlayers, mySeat, seats, roomTitle, roomNote);
			}
			// An optional notice follows: its length is capped at 64 and each byte becomes one
			// char, so a longer notice leaves its remaining bytes unread.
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
				GameState2.serverNotice = notice.toString();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops the timeout and resets flags. A non-zero result picks a message, returns to the login
	 * screen and ends; code 95 also clears the password field when the login screen is current. On
	 * success it stores the location, saves the account through syncSession, saves settings, and
	 * then uses the result type and code to choose between entering a room, a failure message and
	 * the main menu.
	 */
	public static void applyLoginResult(final short result, final String[] itemNames, final short[] itemIds, final int[] itemValues, final short resultType, final short resultCode, final short zoneId, final short tableNo, final short serverId, final short maxPlayers, final short mySeat, final ItemSlot2[] seats, final String roomTitle, final String roomNote) {
		markLogin(false);
		GameState2.resetFlags();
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
		LoginScreen.zoneId = zoneId;
		LoginScreen.tableNo = tableNo;
		LoginScreen.serverId = serverId;
		LoginScreen.maxPlayers = maxPlayers;
		LoginScreen.mySeat = mySeat;
		TaskScreen.refreshAchievementData();
		GameState2.loggedIn = true;
		GameState2.playerName = String.valueOf(MainApp.account.uin);
		syncSession();
		if (Config.gameType == 69) {
			HallScreen.loadItemData(itemNames, itemValues, itemIds, HallScreen.cacheData);
		}
		Config.saveSettings();
		markRecord(resultCode, resultType);
		// Bit 0 of clientFlags allows rejoining; with flags 3, 3 & 1 == 1, so a type 2 reply with
		// code 0 enters the room.
		final boolean reconnectAllowed = (GameState2.clientFlags & 0x1) == 0x1;
		// Type 1 with code 0 always goes on; type 2 with code 0 goes on only when the bit is set,
		// and otherwise falls through to the main menu branch.
		if (resultCode == 0 && ((reconnectAllowed && resultType == 2) || resultType == 1)) {
			if (resultType == 1) {
				NetSender.handleEnterResult(resultCode, zoneId, tableNo, serverId, maxPlayers, mySeat, seats, roomTitle, roomNote);
			} else {
				NetSender.enterRoom(true, zoneId, tableNo, serverId, maxPlayers, mySeat, seats, roomTitle, roomNote);
			}
		} else if (resultCode != 0 && (resultType == 1 || resultType == 2)) {
			String message;
			if (resultType == 1) {
				if (69 == Config.gameType) {
					MainApp.show(new HallScreen(false));
				}
				message = "\u901f\u914d\u5931\u8d25! ";
			} else {
				returnToLogin();
				message = "\u65ad\u7ebf\u91cd\u73a9\u5931\u8d25!";
			}
			MessageBox.showMessage(message);
		} else {
			HallScreen.loadCount = 0;
			MainApp.show(new MainMenuScreen());
			// After a plain login a reconnect prompt is offered when the bit is set and
			// NetSender.allPositive accepts all five location values.
			if (resultType == 0 && reconnectAllowed && NetSender.allPositive(zoneId, tableNo, serverId, maxPlayers, mySeat)) {
				final Widget current = MainApp.getCurrentScreen();
				if (current instanceof MainMenuScreen) {
					((MainMenuScreen) current).showReconnectPrompt(zoneId, tableNo, serverId, maxPlayers, mySeat);
				}
			}
		}
		// Kept for onPacket, which makes the same screen choice again once item data has arrived.
		lastResultType = resultType;
		lastResultCode = resultCode;
	}

	/**
	 * Hands the packet to HallScreen.parseItemPacket. Once a login result is stored and item names
	 * were parsed, it clears the timeout and captcha state and shows the main menu or login screen
	 * the same way applyLoginResult does. Here a failed type 1 result shows the main menu rather
	 * than the hall.
	 */
	public void onPacket(final Object packet) {
		HallScreen.parseItemPacket(packet);
		if (lastResultType == -1 && lastResultCode == -1) {
			return;
		}
		if (HallScreen.itemNames != null && HallScreen.itemNames.length != 0) {
			markLogin(false);
			CaptchaDialog.reset();
			final boolean reconnectAllowed = (GameState2.clientFlags & 0x1) == 0x1;
			if (lastResultCode != 0 && (lastResultType == 1 || lastResultType == 2)) {
				String message;
				if (lastResultType == 1) {
					MainApp.show(new MainMenuScreen());
					message = "\u901f\u914d\u5931\u8d25! ";
				} else {
					returnToLogin();
					message = "\u65ad\u7ebf\u91cd\u73a9\u5931\u8d25!";
				}
				MessageBox.showMessage(message);
			} else {
				HallScreen.loadCount = 0;
				MainApp.show(new MainMenuScreen());
				if (lastResultType == 0 && reconnectAllowed && NetSender.allPositive(zoneId, tableNo, serverId, maxPlayers, mySeat)) {
					final Widget current = MainApp.getCurrentScreen();
					if (current instanceof MainMenuScreen) {
						((MainMenuScreen) current).showReconnectPrompt(zoneId, tableNo, serverId, maxPlayers, mySeat);
					}
				}
			}
		}
	}

	/**
	 * Reuses the login screen that MainApp.findLoginScreen finds from the current screen, or
	 * builds a new one when there is none.
	 */
	public static void returnToLogin() {
		final LoginScreen screen = MainApp.findLoginScreen(MainApp.getCurrentScreen());
		if (screen != null) {
			GameState2.loggedIn = false;
			MainApp.show(screen);
		} else {
			MainApp.show(new LoginScreen());
		}
	}

	/**
	 * A failed rejoin is skipped; otherwise an upload is sent only when the account differs from
	 * the last successful login, and that number is then recorded.
	 */
	private static void markRecord(final short resultCode, final short resultType) {
		if (resultCode != 0 && resultType == 2) {
			return;
		}
		if (lastLoginUin != MainApp.account.uin) {
			NetSender.sendUpload(MainApp.account.uin, MainApp.account.passwordHash, "", "");
		}
		lastLoginUin = MainApp.account.uin;
	}

	/**
	 * Saves the session account into the stored list, which moves it to the newest position and
	 * rewrites the store.
	 */
	private static void syncSession() {
		addAccount(MainApp.account.uin, MainApp.account.rememberPassword, MainApp.account.passwordHash, MainApp.account.faceId, MainApp.account.nickname, MainApp.account.enterLastZone, MainApp.account.lastZone, MainApp.account.temporary);
	}

	/**
	 * Updates the session profile and saves it the same way; setLastZone below does the same for
	 * the last-zone choice.
	 */
	public static void setFaceAndNickname(final int faceId, final String nickname) {
		MainApp.account.faceId = faceId;
		MainApp.account.nickname = nickname;
		addAccount(MainApp.account.uin, MainApp.account.rememberPassword, MainApp.account.passwordHash, MainApp.account.faceId, MainApp.account.nickname, MainApp.account.enterLastZone, MainApp.account.lastZone, MainApp.account.temporary);
	}

	public static void setLastZone(final boolean enterLastZone, final short lastZone) {
		MainApp.account.enterLastZone = enterLastZone;
		MainApp.account.lastZone = lastZone;
		addAccount(MainApp.account.uin, MainApp.account.rememberPassword, MainApp.account.passwordHash, MainApp.account.faceId, MainApp.account.nickname, MainApp.account.enterLastZone, MainApp.account.lastZone, MainApp.account.temporary);
	}

	/**
	 * Subcommand 12 holds an image: session id, captcha id, a skipped short, 2 skipped bytes, then
	 * format and length. The bytes are kept only for format 1 and a length from 21 to 4095.
	 * Subcommand 11 holds a hint code and optional text and no image. Read errors are ignored, so
	 * onCaptcha always runs; any other subcommand reaches it with no image data, which showCaptcha
	 * reports as an error.
	 */
	private void handleCaptchaReply(final Object packet) {
		final ByteReader reader = (ByteReader) packet;
		byte[] imageData = null;
		String hint = null;
		boolean hasImage = true;
		short captchaId = 0;
		int captchaKind = 0;
		short hintCode = 0;
		if (reader.getSubCmd() == 12) {
			try {
				SocketClient.setSessionId(reader.readShort());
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
		} else if (reader.getSubCmd() == 11) {
			try {
				hintCode = reader.readShort();
				final short length = reader.readShort();
				if (length > 0) {
					hint = ByteCodec.readString(reader, length);
				}
			} catch (IOException ex) {
			}
			hasImage = false;
		}
		this.onCaptcha(hasImage, imageData, captchaId, (short) captchaKind, hint, hintCode);
	}

	/**
	 * An image reply shows the dialog. A hint reply stores the hint, asks again through
	 * CaptchaDialog.sendRequest and sets captchaMode. The flag is cleared only after showCaptcha
	 * has read it, so the image after a hint carries that hint as its prompt.
	 */
	public void onCaptcha(final boolean hasImage, final byte[] imageData, final short captchaId, final short captchaKind, final String hint, final short hintCode) {
		markLogin(false);
		if (hasImage) {
			this.showCaptcha(captchaId, captchaKind, imageData);
			this.captchaMode = false;
		} else {
			this.captchaHint = hint;
			this.captchaHintCode = hintCode;
			CaptchaDialog.sendRequest((short) 1, null);
			this.captchaMode = true;
		}
	}

	/**
	 * If the image does not decode or no tries are left, it shows this screen with an error chosen
	 * by the tries left and resets captcha state. Otherwise it uses up one try: starting from 6,
	 * six dialogs can be shown, and the seventh reply ends the attempt.
	 */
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
			// Uses a fixed message when the hint reply had no text.
			prompt = ((this.captchaHint != null) ? this.captchaHint : "\u60a8\u8f93\u5165\u7684\u9a8c\u8bc1\u7801\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165!");
		}
		--this.captchaTries;
		final AnimatedSprite picture = new AnimatedSprite(this.captchaImage);
		final CaptchaDialog dialog = new CaptchaDialog(this.content, picture, prompt, captchaId, captchaKind, this.background);
		dialog.setMenu(this);
		MainApp.show(dialog);
	}

	private void resetCaptcha() {
		this.captchaHint = "";
		this.captchaHintCode = 0;
		this.captchaImage = null;
		this.captchaMode = false;
		this.captchaTries = 6;
	}

	/**
	 * Each record holds an int number, the remember flag, a hash flag, the hash bytes when
	 * present, an int face id, a UTF nickname, the last-zone flag and a short zone; all records
	 * then go to storeName. The temporary flag is not stored, and loadAccounts reads it back as
	 * false.
	 */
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
					// Only the low 32 bits are written, and loadAccounts masks them back as
					// unsigned: 3000000000 is stored as -1294967296 and read back as 3000000000.
					out.writeInt((int) (account.uin & ~0L));
					out.writeBoolean(account.rememberPassword);
					out.writeBoolean(account.hasPasswordHash());
					if (account.hasPasswordHash()) {
						out.write(account.passwordHash);
					}
					out.writeInt(account.faceId);
					out.writeUTF(account.nickname);
					out.writeBoolean(account.enterLastZone);
					out.writeShort(account.lastZone);
					records[index] = bytes.toByteArray();
				} catch (Exception ex) {
				}
				++index;
			}
			ResourceLoader.saveRecords(LoginScreen.storeName, records);
		}
	}

	/**
	 * Replaces the list with the records in storeName, keeping their stored order; a record that
	 * fails to parse is skipped.
	 */
	public static void loadAccounts() {
		final byte[][] records = ResourceLoader.loadRecords(LoginScreen.storeName);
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
						// The hash is always read as exactly 16 bytes.
						passwordHash = new byte[16];
						in.readFully(passwordHash, 0, passwordHash.length);
					}
					final int faceId = in.readInt();
					final String nickname = in.readUTF();
					boolean enterLastZone = false;
					short lastZone = 0;
					// older records end before these fields
					if (in.available() > 0) {
						enterLastZone = in.readBoolean();
						lastZone = in.readShort();
					}
					final DataRecord account = new DataRecord(qqNumber, remember, passwordHash, faceId, nickname, enterLastZone, lastZone, false);
					// When the session has no number yet, the last record, which is the newest,
					// becomes the session account.
					if (MainApp.account.uin == 0L && index == count - 1) {
						applyAccountToSession(account);
					}
					savedAccounts.addElement(account);
				} catch (Exception ex) {
				}
				++index;
			}
		}
	}

	/**
	 * Removes only the first matching record and rewrites the store only when something was
	 * removed.
	 */
	private void removeAccount(final long qqNumber) {
		if (savedAccounts == null || savedAccounts.size() <= 0) {
			return;
		}
		final int count = savedAccounts.size();
		boolean removed = false;
		int index = 0;
		while (index < count) {
			final DataRecord account = (DataRecord) savedAccounts.elementAt(index);
			if (account.uin == qqNumber) {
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

	public static void addAccount(final long qqNumber, final boolean remember, final byte[] passwordHash, final int faceId, final String nickname, final boolean enterLastZone, final short lastZone, final boolean temporary) {
		if (savedAccounts == null) {
			savedAccounts = new Vector();
		}
		final int count = savedAccounts.size();
		final DataRecord record = new DataRecord(qqNumber, remember, passwordHash, faceId, nickname, enterLastZone, lastZone, temporary);
		boolean replaced = false;
		int index = 0;
		while (index < count) {
			final DataRecord account = (DataRecord) savedAccounts.elementAt(index);
			if (account.uin == qqNumber) {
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
		// The new or replaced entry goes last, as the newest, and the store is rewritten on every
		// call. Example: [A, B, C] plus D drops A and gives [B, C, D]; adding B then gives [C, D,
		// B].
		savedAccounts.addElement(record);
		saveAccounts();
	}

	/**
	 * Linear search by number; returns null when the list is empty or the number is absent.
	 */
	private DataRecord findAccount(final long qqNumber) {
		if (savedAccounts == null || savedAccounts.size() <= 0) {
			return null;
		}
		final int count = savedAccounts.size();
		int index = 0;
		while (index < count) {
			final DataRecord account = (DataRecord) savedAccounts.elementAt(index);
			if (account.uin == qqNumber) {
				return account;
			}
			++index;
		}
		return null;
	}

	/**
	 * Returns null for an empty list, which fillSavedAccount treats as zero accounts.
	 */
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
				// Reverses the order: with three accounts, element 0 goes to slot 2 and element 2
				// to slot 0, so entry 0 is the newest.
				list[count - index - 1] = Long.toString(account.uin);
				++index;
			}
			return list;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Resets the session and copies the profile fields of any stored record, then sets number,
	 * hash and remember flag from what the user entered; a number with no stored record keeps the
	 * reset profile.
	 */
	private void applyAccount(final long qqNumber, final byte[] passwordHash, final boolean remember) {
		MainApp.account.resetSession();
		final DataRecord account = this.findAccount(qqNumber);
		if (account != null) {
			MainApp.account.nickname = account.nickname;
			MainApp.account.faceId = account.faceId;
			MainApp.account.enterLastZone = account.enterLastZone;
			MainApp.account.lastZone = account.lastZone;
			MainApp.account.temporary = account.temporary;
		}
		MainApp.account.uin = qqNumber;
		MainApp.account.passwordHash = passwordHash;
		MainApp.account.rememberPassword = remember;
	}

	/**
	 * Copies the stored record into the session and sets the has-hash flag from whether the hash
	 * is non-empty; the last-zone fields are left unchanged.
	 */
	private static void applyAccountToSession(final DataRecord account) {
		MainApp.account.uin = account.uin;
		MainApp.account.rememberPassword = account.rememberPassword;
		MainApp.account.passwordHash = account.passwordHash;
		if (account.passwordHash != null && account.passwordHash.length != 0) {
			MainApp.account.setHasPasswordHash(true);
		} else {
			MainApp.account.setHasPasswordHash(false);
		}
		MainApp.account.temporary = account.temporary;
		MainApp.account.faceId = account.faceId;
		MainApp.account.nickname = account.nickname;
	}

	/**
	 * Builds a width by height panel and adds, in order, a tiled fill, a bottom edge strip, a
	 * bottom bar between two mirrored corners, a mirrored top pair, a top edge strip and a centred
	 * logo.
	 */
	public static FramePanel buildBackground(final int width, final int height) {
		final Image[] images = ResourceLoader.loadImages(new int[] { 2, 3, 5, 9, 11, 10, 4, 8 }, "/local.pak");
		// The first caller also stores images[7] as ItemShopScreen.defaultItemImage.
		if (ItemShopScreen.defaultItemImage == null) {
			ItemShopScreen.defaultItemImage = images[7];
		}
		final FramePanel panel = new FramePanel();
		panel.setSize(width, height);
		// Each count rounds up so a partial tile still reaches the edge; for example a width of
		// 240 with 50-px tiles gives 4 remainder 40, so 5 columns.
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
				final AnimatedSprite tile = new AnimatedSprite(images[0]);
				tile.setPosition(column * tile.getWidth(), row * tile.getHeight());
				tile.enabled = false;
				panel.addChild(tile);
				++column;
			}
			++row;
		}
		final AnimatedSprite bottomLeft = new AnimatedSprite(images[2]);
		bottomLeft.setPosition(0, panel.getHeight() - bottomLeft.getHeight());
		final AnimatedSprite bottomRight = new AnimatedSprite(TextUtil.flipHorizontal(images[2]));
		bottomRight.setPosition(panel.getWidth() - bottomRight.getWidth(), panel.getHeight() - bottomRight.getHeight());
		final AnimatedSprite bottomEdge = new AnimatedSprite(images[1]);
		int bottomCount = panel.getWidth() / bottomEdge.getWidth();
		if (panel.getWidth() % bottomEdge.getWidth() != 0) {
			++bottomCount;
		}
		int index = 0;
		while (index < bottomCount) {
			final AnimatedSprite piece = new AnimatedSprite(images[1]);
			piece.setPosition(index * piece.getWidth(), panel.getHeight() - piece.getHeight());
			piece.enabled = false;
			panel.addChild(piece);
			++index;
		}
		final AnimatedSprite bottomBar = new AnimatedSprite(images[6]);
		// The bar fills the width between the two corners, rounded up the same way.
		int barCount = (panel.getWidth() - bottomLeft.getWidth() - bottomRight.getWidth()) / bottomBar.getWidth();
		if ((panel.getWidth() - bottomLeft.getWidth() - bottomRight.getWidth()) % bottomBar.getWidth() != 0) {
			++barCount;
		}
		index = 0;
		while (index < barCount) {
			final AnimatedSprite piece = new AnimatedSprite(images[6]);
			piece.setPosition(bottomLeft.getWidth() + index * piece.getWidth(), panel.getHeight() - piece.getHeight());
			piece.enabled = false;
			panel.addChild(piece);
			++index;
		}
		bottomLeft.enabled = false;
		bottomRight.enabled = false;
		panel.addChild(bottomLeft);
		panel.addChild(bottomRight);
		final AnimatedSprite topLeft = new AnimatedSprite(images[3]);
		topLeft.setPosition((panel.getWidth() - 2 * topLeft.getWidth()) / 2, 0);
		final AnimatedSprite topRight = new AnimatedSprite(TextUtil.flipHorizontal(images[3]));
		// The right piece is a mirrored copy placed right after the left one, so the pair is
		// centred as a unit.
		topRight.setPosition((panel.getWidth() - 2 * topLeft.getWidth()) / 2 + topLeft.getWidth(), 0);
		topLeft.enabled = false;
		topRight.enabled = false;
		panel.addChild(topLeft);
		panel.addChild(topRight);
		final AnimatedSprite topEdge = new AnimatedSprite(images[5]);
		int topCount = panel.getWidth() / topEdge.getWidth();
		if (panel.getWidth() % topEdge.getWidth() != 0) {
			++topCount;
		}
		index = 0;
		while (index < topCount) {
			final AnimatedSprite piece = new AnimatedSprite(images[5]);
			piece.setPosition(index * topEdge.getWidth(), 0);
			piece.enabled = false;
			panel.addChild(piece);
			++index;
		}
		final AnimatedSprite logo = new AnimatedSprite(images[4]);
		// A logo wider than the panel gets a negative x, so its middle still lines up with the
		// panel's middle.
		if (logo.getWidth() > panel.getWidth()) {
			logo.setPosition(-((logo.getWidth() - panel.getWidth()) / 2), 0);
		} else {
			logo.setPosition((panel.getWidth() - logo.getWidth()) / 2, 0);
		}
		panel.addChild(logo);
		return panel;
	}

	/**
	 * The bar takes the title image's height; the corner image sits 2 px from the right edge and
	 * touches the bottom.
	 */
	public static Widget buildTitleBar(final int width) {
		final Widget bar = new Widget();
		final Image[] images = ResourceLoader.loadImages(new int[] { 31, 16 }, "/local.pak");
		final AnimatedSprite title = new AnimatedSprite(images[0]);
		final AnimatedSprite corner = new AnimatedSprite(images[1]);
		bar.setSize(width, title.getHeight());
		bar.backgroundColor = 1591149;
		title.setPosition(0, 0);
		corner.setPosition(width - corner.getWidth() - 2, bar.getHeight() - corner.getHeight());
		bar.addChild(title);
		bar.addChild(corner);
		return bar;
	}

	static {
		// The -1 defaults mean that no login result has been stored yet, which onPacket checks,
		// and that no table location is known.
		LoginScreen.cancelButton = new RichTextItem("\u53d6\u6d88");
		LoginScreen.storeName = "QQRMS_UinPwd";
		LoginScreen.lastLoginUin = 0L;
		LoginScreen.savedAccounts = new Vector();
		LoginScreen.loginPending = false;
		LoginScreen.zoneId = -1;
		LoginScreen.tableNo = -1;
		LoginScreen.serverId = -1;
		LoginScreen.maxPlayers = -1;
		LoginScreen.mySeat = -1;
		LoginScreen.lastResultType = -1;
		LoginScreen.lastResultCode = -1;
	}
}
