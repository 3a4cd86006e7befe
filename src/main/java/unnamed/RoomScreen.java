package unnamed;

/**
 * Room screen: a title, a message area and Back/Start buttons. Seat and join-result data from the
 * server are parsed into the static fields below.
 */
public class RoomScreen extends CommandBar {

	private TextEditor titleLabel;
	private TextEditor infoLabel;
	private ItemSlot2[] gameItems;
	private RichTextItem backButton = new RichTextItem("返回");
	private RichTextItem startButton = new RichTextItem("开始");
	public static short seatIndex;
	public static short gameId;
	public static short itemCount;
	public static short stake;
	public static ItemSlot2[] itemList;
	public static short scoreA;
	public static short scoreB;
	public static String resultText;
	private static String pendingMessage;

	public RoomScreen() {
		initLayout();
		addButtons();
	}

	public void initLayout() {
		setSeparatorColors((int[]) null);
		if (height > 240) {
			// The title bar is added only on screens taller than 240 pixels.
			setContent(LoginScreen.buildTitleBar(width));
		}
		Widget bgWidget = LoginScreen.buildBackground(width, height - getContentHeight());
		bgWidget.setSize(width, height - getContentHeight());
		bgWidget.setPosition(0, getContentHeight());
		addChild(bgWidget);

		titleLabel = new TextEditor();
		titleLabel.getTextView().textColor = 8110591;

		infoLabel = new TextEditor();
		infoLabel.setSize(width - 20, height - barHeightCurrent - 100);
		infoLabel.setPosition((width - infoLabel.getWidth2()) / 2, 100);
		// A pending message is shown once, then cleared, so the next room screen starts empty.
		infoLabel.setText(pendingMessage);
		infoLabel.getTextView().textColor = 8110591;
		pendingMessage = null;

		addChild(titleLabel);
		addChild(infoLabel);
	}

	public void addButtons() {
		setButtons(backButton, startButton);
	}

	public void loadRoomData(short state, short zoneId, short tableNo, short serverId,
			short maxPlayers, short mySeat, ItemSlot2[] items, String title, String note) {
		GameTable.zoneId = zoneId;
		GameTable.tableNo = tableNo;
		GameTable.serverId = serverId;
		GameTable.maxPlayers = maxPlayers;
		GameTable.mySeat = mySeat;
		GameTable.roomNote = note;
		GameTable.roomTitle = title;
		titleLabel.setText(GameTable.roomTitle);
		titleLabel.getTextView().setMode(1);
		// Placed 10 pixels below the content area top.
		titleLabel.setPosition(0, getContentHeight() + 10);
		gameItems = items;
	}

	public boolean handleEvent(int eventId, Object data) {
		switch (eventId) {
			// readGameData fills the statics first. scoreA and scoreB are then passed as
			// maxPlayers and mySeat.
			case 186:
				readGameData((ByteReader) data);
				onJoinResult(gameId, itemCount, stake, itemList, scoreA, scoreB, resultText);
				return true;
			case 190:
				readSeatInfo((ByteReader) data);
				return true;
			default:
				return super.handleEvent(eventId, data);
		}
	}

	public void onJoinResult(short code, short itemCount, short stake, ItemSlot2[] items,
			short maxPlayers, short mySeat, String errorText) {
		GameTable.maxPlayers = maxPlayers;
		GameTable.mySeat = mySeat;
		if (code == 78) {
			if (MainApp.isDialogShowing()) {
				new SeatJoinThread(this, items).start();
				return;
			}
			GameTable.sendSeatOp(GameTable.tableNo, GameTable.serverId);
		} else if (code != 0) {
			GameTable.sendSeatOp(GameTable.tableNo, GameTable.serverId);
			MainApp.show((Object) new HallScreen(false));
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

	public boolean dispatchEvent(Object source, Widget sender) {
		// The base class gets the event first; Back and Start run only if it declines.
		if (super.dispatchEvent(source, sender)) {
			return true;
		}
		if (source == backButton) {
			GameTable.sendSeatOp(GameTable.tableNo, GameTable.serverId);
			MainApp.show((Object) new HallScreen(true));
			return true;
		} else if (source == startButton) {
			MainApp.showConfirm("正在速配，请稍后...");
			sendStartRequest();
			return true;
		}
		return false;
	}

	public static void readSeatInfo(ByteReader reader) {
		if (reader == null) {
			return;
		}
		try {
			// Wire order is serverId, then seatIndex.
			short serverId = reader.readShort();
			seatIndex = reader.readShort();
			setSeatInfo(serverId, seatIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void readGameData(ByteReader reader) {
		if (reader == null) {
			return;
		}
		try {
			// Defaults are reset first, so a read that fails partway leaves -1/null instead of
			// stale values.
			gameId = -1;
			itemCount = -1;
			stake = 0;
			itemList = null;
			scoreA = -1;
			scoreB = -1;
			resultText = null;
			gameId = reader.readShort();
			itemCount = reader.readShort();
			if (itemCount > 0) {
				itemList = new ItemSlot2[itemCount];
				for (int i = 0; i < itemCount; ++i) {
					itemList[i] = ByteCodec.readRecord(reader);
				}
			}
			// Flag 16 means one int of beans per record follows. With a count of 0 or less the loop
			// reads nothing.
			short flag = (short) reader.readUnsignedByte();
			if (flag == 16) {
				for (int i = 0; i < itemCount; ++i) {
					itemList[i].setBeansFromInt(reader.readInt());
				}
			}
			scoreA = reader.readShort();
			scoreB = reader.readShort();
			// The string is length-prefixed by a short.
			short len = reader.readShort();
			resultText = ByteCodec.readString(reader, len);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static byte[] buildRequestPacket(short zoneId, short tableNo, short serverId, short maxPlayers, short mySeat) {
		// Returns null when no packet could be built. Five big-endian shorts follow, in this
		// order.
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
		MainApp.getGameApp().receiveData(buildRequestPacket(GameTable.zoneId, GameTable.tableNo, GameTable.serverId, GameTable.maxPlayers, GameTable.mySeat));
	}

	public static void setPendingMessage(String message) {
		pendingMessage = message;
	}

	static ItemSlot2[] getGameItems(RoomScreen room) {
		return room.gameItems;
	}
}
