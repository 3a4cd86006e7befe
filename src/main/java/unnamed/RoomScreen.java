/*
 * Room screen that lays out a title and a message area, handles two network events and offers back
 * and start buttons. Event 186 is decoded into static fields that onJoinResult then acts on. Event
 * 190 updates the seat index and GameTable.serverId. Room identity lives in GameTable statics:
 * loadRoomData fills them, and the start request and the seat operations read them. Until
 * loadRoomData runs, those statics keep whatever values they held before.
 */
package unnamed;

public class RoomScreen extends CommandBar {

	private TextEditor titleLabel;
	private TextEditor infoLabel;
	private ItemSlot2[] tableSeats;
	private RichTextItem backButton = new RichTextItem("返回");
	private RichTextItem startButton = new RichTextItem("开始");
	public static short seatIndex;
	public static short joinCode;
	public static short seatCount;
	public static short stake;
	public static ItemSlot2[] seats;
	public static short maxPlayers;
	public static short mySeat;
	public static String errorText;
	/**
	 * Set through setPendingMessage before the screen is built. initLayout shows it once in
	 * infoLabel and then clears it.
	 */
	private static String pendingMessage;

	public RoomScreen() {
		initLayout();
		addButtons();
	}

	public void initLayout() {
		setSeparatorColors(null);
		// The title bar appears only on screens taller than 240 pixels. The background and the
		// title are then placed below getContentHeight.
		if (height > 240) {
			setContent(LoginScreen.buildTitleBar(width));
		}
		Widget bgWidget = LoginScreen.buildBackground(width, height - getContentHeight());
		bgWidget.setSize(width, height - getContentHeight());
		bgWidget.setPosition(0, getContentHeight());
		addChild(bgWidget);

		titleLabel = new TextEditor();
		titleLabel.getTextView().textColor = 8110591;

		infoLabel = new TextEditor();
		// Centred with a 10-pixel margin on each side, starting 100 pixels down.
		infoLabel.setSize(width - 20, height - barHeightCurrent - 100);
		infoLabel.setPosition((width - infoLabel.getWidth()) / 2, 100);
		infoLabel.setText(pendingMessage);
		infoLabel.getTextView().textColor = 8110591;
		pendingMessage = null;

		addChild(titleLabel);
		addChild(infoLabel);
	}

	public void addButtons() {
		setButtons(backButton, startButton);
	}

	/**
	 * Copies the room's identity into GameTable statics for later packets. The seats array is kept
	 * for getTableSeats.
	 */
	public void loadRoomData(short state, short zoneId, short tableNo, short serverId,
			short maxPlayers, short mySeat, ItemSlot2[] tableSeats, String title, String note) {
		GameTable.zoneId = zoneId;
		GameTable.tableNo = tableNo;
		GameTable.serverId = serverId;
		GameTable.maxPlayers = maxPlayers;
		GameTable.mySeat = mySeat;
		GameTable.roomNote = note;
		GameTable.roomTitle = title;
		titleLabel.setText(GameTable.roomTitle);
		titleLabel.getTextView().setMode(1);
		titleLabel.setPosition(0, getContentHeight() + 10);
		this.tableSeats = tableSeats;
	}

	public boolean handleEvent(int eventId, Object data) {
		switch (eventId) {
			// readJoinResult fills the statics first, then they are passed on.
			case 186:
				readJoinResult((ByteReader) data);
				onJoinResult(joinCode, seatCount, stake, seats, maxPlayers, mySeat, errorText);
				return true;
			case 190:
				readSeatInfo((ByteReader) data);
				return true;
			default:
				return super.handleEvent(eventId, data);
		}
	}

	/**
	 * Code 78 hands the decoded seats to a SeatJoinThread if a dialog is showing; otherwise it
	 * sends a seat operation. Any other non-zero code sends the seat operation, returns to the
	 * hall and shows the server's text, or a default message when that text is null or blank. Code
	 * 0 only updates GameTable.
	 */
	public void onJoinResult(short code, short seatCount, short stake, ItemSlot2[] seats,
			short maxPlayers, short mySeat, String errorText) {
		GameTable.maxPlayers = maxPlayers;
		GameTable.mySeat = mySeat;
		if (code == 78) {
			if (MainApp.isDialogShowing()) {
				new SeatJoinThread(this, seats).start();
				return;
			}
			GameTable.sendSeatOp(GameTable.tableNo, GameTable.serverId);
		} else if (code != 0) {
			GameTable.sendSeatOp(GameTable.tableNo, GameTable.serverId);
			MainApp.show(new HallScreen(false));
			String message;
			if (errorText != null && !errorText.trim().equals("")) {
				message = NetSender.trimDescription(errorText);
			} else {
				message = "坐下失败,请稍候再试!";
			}
			MessageBox.showMessage(message);
		}
	}

	public static void setSeatInfo(short serverId, short seatIndex) {
		RoomScreen.seatIndex = seatIndex;
		GameTable.serverId = serverId;
	}

	/**
	 * The base class gets the first chance to handle the event. Start shows a waiting prompt
	 * before sending the request.
	 */
	public boolean dispatchEvent(Object source, Widget sender) {
		if (super.dispatchEvent(source, sender)) {
			return true;
		}
		if (source == backButton) {
			GameTable.sendSeatOp(GameTable.tableNo, GameTable.serverId);
			MainApp.show(new HallScreen(true));
			return true;
		} else if (source == startButton) {
			MainApp.showConfirm("正在速配，请稍后...");
			sendStartRequest();
			return true;
		}
		return false;
	}

	/**
	 * Reads two shorts, the server id and then the seat index. A null reader does nothing, and a
	 * read error is only printed.
	 */
	public static void readSeatInfo(ByteReader reader) {
		if (reader == null) {
			return;
		}
		try {
			short serverId = reader.readShort();
			seatIndex = reader.readShort();
			setSeatInfo(serverId, seatIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void readJoinResult(ByteReader reader) {
		if (reader == null) {
			return;
		}
		try {
			// Each field is reset before reading, so a read that fails partway leaves sentinels
			// rather than the previous join's values. For example, a failure after seatCount
			// leaves maxPlayers at -1.
			joinCode = -1;
			seatCount = -1;
			stake = 0;
			seats = null;
			maxPlayers = -1;
			mySeat = -1;
			errorText = null;
			joinCode = reader.readShort();
			seatCount = reader.readShort();
			// seats stays null when the count is 0 or negative.
			if (seatCount > 0) {
				seats = new ItemSlot2[seatCount];
				for (int i = 0; i < seatCount; ++i) {
					seats[i] = ByteCodec.readRecord(reader);
				}
			}
			// Flag 16 means one int of beans per record follows. With a count of 0 or less the loop
			// reads nothing.
			short flag = (short) reader.readUnsignedByte();
			if (flag == 16) {
				for (int i = 0; i < seatCount; ++i) {
					seats[i].setBeansFromInt(reader.readInt());
				}
			}
			// After the seats come maxPlayers, mySeat and then a length-prefixed text.
			maxPlayers = reader.readShort();
			mySeat = reader.readShort();
			short len = reader.readShort();
			errorText = ByteCodec.readString(reader, len);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a packet of type 111, 10 holding five big-endian shorts in argument order. It returns
	 * null if buildPacket yields null.
	 */
	public static byte[] buildRequestPacket(short zoneId, short tableNo, short serverId, short maxPlayers, short mySeat) {
		byte[] bytes = null;
		DataWriter packet = SocketClient.buildPacket((short) 111, (short) 10);
		if (packet != null) {
			packet.writeShortBE(zoneId);
			packet.writeShortBE(tableNo);
			packet.writeShortBE(serverId);
			packet.writeShortBE(maxPlayers);
			packet.writeShortBE(mySeat);
			bytes = packet.toByteArray2();
		}
		return bytes;
	}

	public static void sendStartRequest() {
		MainApp.getGameApp().sendData(buildRequestPacket(GameTable.zoneId, GameTable.tableNo, GameTable.serverId, GameTable.maxPlayers, GameTable.mySeat));
	}

	public static void setPendingMessage(String message) {
		pendingMessage = message;
	}

	static ItemSlot2[] getTableSeats(RoomScreen room) {
		return room.tableSeats;
	}
}
