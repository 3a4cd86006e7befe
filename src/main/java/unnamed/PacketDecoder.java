package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Decodes one packet body per dispatch call and forwards the fields to the listener. Fixed-size
 * fields are always fully consumed, even when only part of them is kept.
 */
public class PacketDecoder {
	private PacketHandler listener;

	public PacketDecoder() {
	}

	public PacketDecoder(PacketHandler listener) {
		this.listener = listener;
	}

	/**
	 * Returns true only for a known subtype in category 0 or 1. An unknown subtype, a null stream
	 * in category 0, or any other category returns false.
	 */
	public boolean dispatch(ByteReader stream, byte category) {
		boolean handled = false;
		if (category == 0) {
			if (stream != null) {
				try {
					// Category 0 bodies carry 4 leading bytes before the subtype byte. Category 1
					// bodies instead carry a short.
					stream.skipBytes(4L);
					switch (stream.readByte()) {
					case 49: handleStatus(stream);   handled = true; break;
					case 50: handleEmpty(stream);   handled = true; break;
					case 51: handleBytes(stream);   handled = true; break;
					case 52: handleLevel(stream);   handled = true; break;
					case 53: handleData(stream);   handled = true; break;
					case 54: handleExtended(stream);   handled = true; break;
					case 57: handleRecord(stream);   handled = true; break;
					case 58: handleFull(stream);   handled = true; break;
					case 59: handleReset(stream);  handled = true;  break;
					case 60: handleClear(stream);   handled = true;     break;
					case 62: handleIndexed(stream);  handled = true;  break;
					case 64: handleConfirm(stream);  handled = true;  break;
					}
				} catch (IOException ignored) {
				}
			}
		} else if (category == 1) {
			try {
				stream.readShort();
				switch (stream.readByte()) {
				case 10: handleQuad(stream); handled = true; break;
				case 11: handlePair(stream);   handled = true; break;
				case 49: handleConfig(stream); handled = true; break;
				// Subtype 50 has no body to read, but it still counts as handled.
				case 50: handled = true; break;
				case 51: handleBlock(stream); handled = true; break;
				case 52: handleFlags(stream); handled = true; break;
				case 53: handleTriple(stream);   handled = true; break;
				case 54: handleArray(stream); handled = true; break;
				case 55: handleGroups(stream); handled = true; break;
				case 56: handleMessage(stream);   handled = true; break;
				case 57: handleLayout(stream);  handled = true;  break;
				case 59: handleNamed(stream);  handled = true;  break;
				case 74: handleKeys(stream);     handled = true;    break;
				case 90: handleFlagByte(stream);       handled = true;      break;
				case 91: handleByteValue(stream); handled = true;   break;
				case 94: handleSwitch(stream);      handled = true;  break;
				case 102: handleInts(stream);  handled = true;  break;
				case 122: handleText(stream); handled = true; break;
				case 127: handleToggle(stream); handled = true;  break;
				}
			} catch (Exception ignored) {
			}
		}
		return handled;
	}

	private void handleStatus(ByteReader stream) {
		// The listener receives -1 when the status byte cannot be read.
		byte result = -1;
		try {
			stream.skipBytes(11L);
			result = stream.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (listener != null) {
			listener.onStatus(result);
		}
	}

	private void handleConfig(ByteReader stream) {
		int[] dwarfBoxesOut = new int[3];
		int[] fallingStones = new int[3];
		int highlightEntryOut = 0;
		int reservedOut = 0;
		int nearDeathOut = 0;
		int turnTimeOut = 0;
		int voteTimeOut = 0;
		int cardTimeOut = 0;
		boolean infiniteBoxOut = false;
		try {
			// only some of the fields are passed on
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			highlightEntryOut = stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			for (byte i = 0; i < 3; i++) {
				fallingStones[i] = stream.readNumber();
			}
			for (byte i = 0; i < 3; i++) {
				dwarfBoxesOut[i] = stream.readNumber();
			}
			reservedOut = stream.readNumber();
			nearDeathOut = stream.readNumber();
			stream.readNumber();
			infiniteBoxOut = stream.readNumber() == 1;
			stream.readNumber();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readNumber();
			stream.readNumber();
			listener.onConfig(fallingStones, dwarfBoxesOut, reservedOut, nearDeathOut,
					infiniteBoxOut, highlightEntryOut, turnTimeOut,
					cardTimeOut, voteTimeOut);
		} catch (Exception ignored) {
		}
	}

	private void handleEmpty(ByteReader stream) {
	}

	private void handleBytes(ByteReader stream) {
		byte action = 0;
		byte[] payload = null;
		try {
			// The length comes from one signed byte, so the payload holds at most 127 bytes. On
			// any read failure the listener still fires, with a null or partly filled payload.
			int length = stream.readByte();
			action = stream.readByte();
			if (length < 0) {
				throw new IOException("Invalid length: " + length);
			}
			payload = new byte[length];
			for (int i = 0; i < length; i++) {
				payload[i] = stream.readByte();
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onBytes(action, payload);
		}
	}

	private void handleBlock(ByteReader stream) {
		try {
			int[] key = new int[3];
			byte state = 0;
			byte[] flags = null;
			for (int i = 0; i < 3; i++) {
				key[i] = stream.readNumber();
			}
			state = (byte) stream.readNumber();
			// The flag area is 20 bytes wide. Only the first 17 are kept, and the last 3 are read
			// to keep the stream in step.
			flags = new byte[17];
			for (int i = 0; i < 20; i++) {
				if (i < 17)
					flags[i] = stream.readByte();
				else {
					stream.readByte();
				}
			}
			listener.onBlock(key, flags, state, false);
		} catch (Exception ignored) {
		}
	}

	private void handlePair(ByteReader stream) {
		try {
			byte zoneSet = (byte) stream.readNumber();
			int tile = stream.readNumber();
			listener.onPair(zoneSet, tile);
		} catch (Exception ignored) {
		}
	}

	private void handleTriple(ByteReader stream) {
		try {
			byte[] buff = new byte[4];
			byte user = (byte) stream.readNumber();
			int number = stream.readNumber();
			// There are 4 bytes on the wire but only the first 3 are kept. Another 4 bytes follow
			// and are skipped.
			for (int i = 0; i < buff.length; i++) {
				if (i < 3)
					buff[i] = stream.readByte();
				else {
					stream.readByte();
				}
			}
			stream.skipBytes(4L);

			listener.onTriple(user, number, buff);
		} catch (Exception ignored) {
		}
	}

	private void handleQuad(ByteReader stream) {
		try {
			int numOfSetZones = stream.readNumber();
			int numOfSetHeroSkills = stream.readNumber();
			byte zoneNo = (byte) stream.readNumber();
			byte[] buffZoneHeroSkill = new byte[30];
			for (int i = 0; i < buffZoneHeroSkill.length; i++) {
				buffZoneHeroSkill[i] = stream.readByte();
			}
			int numOfSetCurses = stream.readNumber();
			// The curse list is a prefix of the 30 bytes already read, and no extra bytes are read
			// for it. For example, a count of 5 copies bytes 0 to 4.
			if (numOfSetCurses < 0 || numOfSetCurses > buffZoneHeroSkill.length) {
				throw new IOException("Invalid count: " + numOfSetCurses);
			}
			byte[] buffZoneCurse = new byte[numOfSetCurses];
			for (int i = 0; i < numOfSetCurses; i++) {
				buffZoneCurse[i] = buffZoneHeroSkill[i];
			}
			listener.onQuad(numOfSetZones, numOfSetHeroSkills, zoneNo,
					buffZoneCurse);
		} catch (Exception ignored) {
		}
	}

	private void handleFlags(ByteReader stream) {
		try {
			byte number1 = (byte) stream.readNumber();
			int price = stream.readNumber();
			byte newMul = (byte) stream.readNumber();
			boolean newBankrupt = stream.readNumber() == 1;
			byte newVip = (byte) stream.readNumber();
			if (listener != null) {
				// The multiplier is passed before the price, not in the order they were read.
				listener.onFlags(number1, newMul, price, newBankrupt, newVip);
			}
		} catch (Exception ignored) {
		}
	}

	private void handleToggle(ByteReader stream) {
		try {
			boolean[] clearBuffOut = new boolean[4];
			byte[] advancedTurnOut = new byte[4];
			for (byte i = 0; i < 4; i++) {
				clearBuffOut[i] = stream.readNumber() == 1;
			}

			int flag = stream.readNumber();

			for (byte i = 0; i < 4; i++) {
				advancedTurnOut[i] = (byte) stream.readNumber();
			}

			if (listener != null) {
				boolean clearBuff = false;
				byte advancedTurn = 0;
				// Each of the 4 seats has its own entry, and only the one at GameTable.mySeat
				// is passed on. If mySeat is outside 0 to 3, the listener gets false and 0.
				for (byte i = 0; i < 4; i++) {
					if (i == GameTable.mySeat) {
						clearBuff = clearBuffOut[i];
						advancedTurn = advancedTurnOut[i];
					}
				}
				listener.onToggle(clearBuff, flag, advancedTurn);
			}
		} catch (Exception ignored) {
		}
	}

	private void handleFlagByte(ByteReader stream) {
		try {
			boolean save = stream.readNumber() == 1;
			byte b = (byte) stream.readNumber();
			listener.onFlagByte(save, b);
		} catch (Exception ignored) {
		}
	}

	private void handleByteValue(ByteReader stream) {
		try {
			byte value = (byte) stream.readNumber();
			if (listener != null) {
				listener.onByteValue(value);
			}
		} catch (Exception ignored) {
		}
	}

	private void handleArray(ByteReader stream) {
		try {
			byte handCountOut = 0;
			byte[] handCardsOut = null;

			byte curPos = (byte) stream.readNumber();

			int length = stream.readNumber();
			// The card field is always 20 bytes wide. For example, a length of 7 reads 7 cards and
			// skips 13 bytes.
			if (length < 0 || length > 20) {
				throw new IOException("Invalid length: " + length);
			}
			handCardsOut = new byte[length];
			for (byte i = 0; i < 20; i++) {
				if (i < length)
					handCardsOut[i] = stream.readByte();
				else {
					stream.skipBytes(1L);
				}
			}
			// The values from here to the end are read only to consume the record. Of these, only
			// the time reaches the listener.
			boolean bForbidOut = false;

			bForbidOut = stream.readNumber() == 1;

			byte skipIndex = (byte) stream.readNumber();

			int time = stream.readNumber();
			handCountOut = (byte) stream.readNumber();
			boolean bFreeBOut = false;

			bFreeBOut = stream.readNumber() == 1;

			stream.skipBytes(20L);
			boolean flagS = stream.readByte() == 1;

			if (listener != null) {
				listener.onArray(curPos, handCountOut, handCardsOut, time);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Every text field has a fixed width: 4×16 seat bytes, 4×80 name bytes, then 256, 16, 384 and
	 * 128 bytes. Only the 16-byte and 128-byte fields are passed on.
	 */
	public void handleKeys(ByteReader stream) {
		try {
			stream.readNumber();
			stream.readNumber();
			int bid = 0;
			String[] seatShades = new String[4];
			String[] nameShades = new String[4];
			for (byte i = 0; i < 4; i++) {
				// Each pass overwrites bid, so only the fourth value remains.
				bid = stream.readNumber();
			}
			byte[] buffSeatKey = new byte[16];
			for (byte i = 0; i < 4; i++) {
				stream.readBytes(buffSeatKey);
				String seatKey = TextUtil.decodeText(buffSeatKey);
				seatShades[i] = seatKey;
			}
			byte[] buffNameKey = new byte[80];
			for (byte i = 0; i < 4; i++) {
				stream.readBytes(buffNameKey);
				String nameKey = TextUtil.decodeText(buffNameKey);
				nameShades[i] = nameKey;
			}
			byte[] buff = new byte[256];
			stream.readBytes(buff);
			String in01 = TextUtil.decodeText(buff);
			buff = new byte[16];
			stream.readBytes(buff);
			String myShade = TextUtil.decodeText(buff);
			buff = new byte[384];
			stream.readBytes(buff);
			String asteHost = TextUtil.decodeText(buff);
			buff = new byte[128];
			stream.readBytes(buff);
			String crossDomain = TextUtil.decodeText(buff);
			if (listener != null) {
				listener.onKeys(myShade, crossDomain);
			}
		} catch (Exception e) {
		}
	}

	private void handleText(ByteReader stream) {
		try {
			byte[] decodeText = new byte[256];
			stream.readBytes(decodeText);
			// All 256 bytes are decoded, so any zero bytes after the text remain in the string. An
			// unsupported charset is caught by the handler like a read error.
			String in02 = new String(
					decodeText, "GB2312");
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			if (listener != null) {
				listener.onText(in02);
			}
		} catch (Exception e) {
		}
	}

	public void handleMessage(ByteReader stream) {
		try {
			stream.readNumber();
			byte[] buff = new byte[256];
			stream.readBytes(buff);
			String in03 = TextUtil.decodeText(buff);
			if (listener != null) {
				listener.onMessage(in03);
			}
		} catch (Exception e) {
		}
	}

	private void handleLayout(ByteReader stream) {
		try {
			// Wire order matters here. The 12th number becomes byteVal14 and the 20th becomes
			// byteVal22. The listener takes the values in a different order than they are read.
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			int byteVal14 = stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			byte byteVal22 = (byte) stream.readNumber();
			boolean boolArr2[] = new boolean[3];
			boolean boolArr3[] = new boolean[3];
			int intArr[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				boolArr2[i] = stream.readNumber() == 1;
			}

			for (byte i = 0; i < 3; i++) {
				boolArr3[i] = stream.readNumber() == 1;
			}

			for (byte i = 0; i < 3; i++) {
				intArr[i] = stream.readNumber();
			}

			byte byteVal23 = (byte) stream.readNumber();
			byte byteVal24 = (byte) stream.readNumber();
			stream.readNumber();
			int intVal1 = stream.readNumber();
			byte byteVal26 = (byte) stream.readNumber();

			byte byteArr[] = new byte[3];
			byte byteArr2[] = new byte[3];
			stream.readNumber();
			stream.readNumber();
			// This field is 4 bytes wide, of which 3 are kept.
			for (byte i = 0; i < 4; i++) {
				if (i < 3)
					byteArr[i] = stream.readByte();
				else
					stream.skipBytes(1L);
			}

			for (byte i = 0; i < 3; i++) {
				byteArr2[i] = (byte) stream.readNumber();
			}

			int intArrLen[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				intArrLen[i] = stream.readNumber();
			}

			// Each of the three blocks is always 40 bytes. A block is kept only when intArrLen[i]
			// > 0, but the number of bytes kept comes from byteArr2[i]. Blocks that are not kept
			// stay null.
			Vector vectorArrLen[] = new Vector[3];
			for (byte i = 0; i < 3; i++) {
				if (intArrLen[i] <= 0) {
					stream.skipBytes(40L);
					continue;
				}
				vectorArrLen[i] = new Vector();
				for (byte j = 0; j < 40; j++) {
					if (j < byteArr2[i])
						vectorArrLen[i].addElement(new Byte(stream.readByte()));
					else
						stream.readByte();
				}

			}

			byte byteArr12[] = new byte[40];
			for (byte i = 0; i < 40; i++) {
				byteArr12[i] = stream.readByte();
			}

			// These three values are read only to keep position.
			int intArrLen3[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				intArrLen3[i] = stream.readNumber();
			}

			int intArrLen4[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				intArrLen4[i] = stream.readNumber();
			}

			// Here intArrLen4[i] decides both whether the block is kept and how many of its 40
			// bytes are kept.
			Vector vectorArrLen4[] = new Vector[3];
			for (byte i = 0; i < 3; i++) {
				if (intArrLen4[i] <= 0) {
					stream.skipBytes(40L);
					continue;
				}
				vectorArrLen4[i] = new Vector();
				for (byte j = 0; j < 40; j++) {
					if (j < intArrLen4[i])
						vectorArrLen4[i].addElement(new Byte(stream.readByte()));
					else
						stream.skipBytes(1L);
				}

			}

			int intVal2 = stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			int intArr16[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				intArr16[i] = stream.readNumber();
			}

			boolean boolArr3a[] = new boolean[3];
			for (byte i = 0; i < 3; i++) {
				boolArr3a[i] = stream.readNumber() == 1;
			}

			if (listener != null) {
				listener.onLayout(byteVal22, byteVal14, boolArr2, boolArr3,
						intArr, byteVal26, intArrLen, vectorArrLen, intVal2,
						intArr16, boolArr3a, byteVal23, byteVal24,
						(byte) intVal1, byteArr, byteArr2, byteArr12,
						vectorArrLen4);
			}
		} catch (Exception e) {
		}
	}

	private void handleNamed(ByteReader stream) {
		try {
			int key = stream.readNumber();
			byte[] b = new byte[256];
			stream.readBytes(b);
			String touxiang = TextUtil.decodeText(b);
			if (listener != null) {
				listener.onNamed(key, touxiang);
			}
		} catch (Exception e) {
		}
	}

	private void handleSwitch(ByteReader stream) {
		try {
			byte newIndex = (byte) stream.readNumber();
			boolean newTrust = stream.readNumber() == 1;
			if (listener != null) {
				listener.onSwitch(newIndex, newTrust);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each of the three groups always gets a vector, which may be empty. The count from byteArr
	 * selects the kept bytes out of 23.
	 */
	private void handleGroups(ByteReader stream) {
		try {
			int intArr1[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				intArr1[i] = stream.readNumber();
			}

			int intArr2[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				intArr2[i] = stream.readNumber();
			}

			byte byteArr[] = new byte[3];
			for (byte i = 0; i < 3; i++) {
				byteArr[i] = (byte) stream.readNumber();
			}

			Vector vectorArr[] = new Vector[3];
			for (byte i = 0; i < 3; i++) {
				vectorArr[i] = new Vector();
				for (int j = 0; j < 23; j++) {
					if (j < byteArr[i])
						vectorArr[i].addElement(new Byte(stream.readByte()));
					else {
						stream.skipBytes(1L);
					}
				}
			}
			int last = stream.readNumber();
			// This skips 69 bytes of trailing data.
			stream.skipBytes( 17 * 3 + 18);
			if (listener != null)
				listener.onGroups(vectorArr, intArr1, intArr2, last);
		} catch (Exception e) {
		}
	}

	private void handleLevel(ByteReader stream) {
		byte key = 0;
		byte key2 = 0;
		boolean key3 = false;
		byte key4 = 0;
		try {
			key = stream.readByte();
			key2 = stream.readByte();
			// A zero third byte means no fourth byte is sent, and key4 then repeats the first
			// byte.
			key3 = stream.readByte() == 0;
			if (key3) {
				key4 = key;
			} else {
				key4 = stream.readByte();
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onLevel(key, key2, key3, key4);
		}
	}

	private void handleData(ByteReader stream) {
		byte key = 0;
		byte[] key3 = null;
		try {
			key = stream.readByte();
			int l = stream.readByte();
			if (l < 0) {
				throw new IOException("Invalid length: " + l);
			}
			key3 = new byte[l];
			for (int i = 0; i < l; i++) {
				key3[i] = stream.readByte();
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onData(key, key3);
		}
	}

	private void handleExtended(ByteReader stream) {
		byte key = 0;
		byte key2 = 0;
		byte[] key3 = null;
		byte key4 = 0;
		try {
			stream.skipBytes(1L);
			key = stream.readByte();
			key2 = stream.readByte();
			int l = stream.readByte();
			// The data area is 53 bytes wide. For example, l = 10 reads 10 bytes and skips 43
			// before key4. When l is 0, nothing more is read and key4 stays 0.
			if (l < 0 || l > 53) {
				throw new IOException("Invalid length: " + l);
			}
			key3 = new byte[l];
			for (int i = 0; i < l; i++) {
				key3[i] = stream.readByte();
			}
			if (l > 0) {
				stream.skipBytes((long) (53 - l));
				key4 = stream.readByte();
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onExtended(key, key2, key3, key4);
		}
	}

	private void handleIndexed(ByteReader stream) {
		Vector[] key3 = null;
		int[] key = new int[3];
		try {
			for (int i = 0; i < 3; i++) {
				key[i] = stream.readInt();
			}
			stream.readInt();
			// This skips 136 bytes in total.
			stream.skipBytes(4L);
			stream.skipBytes(132L);
			byte[] key2 = new byte[3];
			key3 = new Vector[3];
			// There are 4 count bytes but only 3 groups. The fourth byte is read and dropped.
			for (int i = 0; i < 4; i++) {
				byte data = stream.readByte();
				if (i < 3) {
					key3[i] = new Vector();
					key2[i] = data;
				}
			}
			// There are four 33-byte blocks. Only the first three are kept, each up to its count.
			// On a read failure the listener may get null or partly filled vectors.
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 33; j++) {
					byte data = stream.readByte();
					if (i < 3 && j < key2[i]) {
						key3[i].addElement(new Integer(data));
					}
				}
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onIndexed(key3, key);
		}
	}

	private void handleRecord(ByteReader stream) {
		byte key = 0;
		byte key2 = 0;
		byte key3 = 0;
		byte key4 = 0;
		int key5 = 0;
		byte[] key6 = new byte[3];
		byte[] key7 = new byte[3];
		byte[] key8 = null;
		Vector[] key9 = new Vector[3];
		byte key10 = 0;
		byte key11 = 0;
		byte[] key15 = new byte[3];
		try {
			key = stream.readByte();
			stream.skipBytes(6L);
			key2 = stream.readByte();
			key3 = stream.readByte();
			key4 = stream.readByte();
			key5 = stream.readInt();
			stream.skipBytes(3L);

			for (int i = 0; i < 3; i++) {
				key6[i] = stream.readByte();
			}

			stream.skipBytes(5L);
			// Arrays key12 and key13 are read only to keep position.
			byte[] key12 = new byte[4];
			for (int i = 0; i < 4; i++) {
				key12[i] = stream.readByte();
			}

			for (int i = 0; i < 3; i++) {
				key7[i] = stream.readByte();
			}

			stream.skipBytes(1L);
			key8 = new byte[33];
			for (int i = 0; i < 33; i++) {
				key8[i] = stream.readByte();
			}

			byte[] key13 = new byte[3];
			for (int i = 0; i < 3; i++) {
				key13[i] = stream.readByte();
			}

			stream.skipBytes(1L);
			byte[] key14 = new byte[3];
			for (int i = 0; i < 3; i++) {
				key14[i] = stream.readByte();
			}

			stream.skipBytes(1L);
			// Each block is always 33 bytes, and the count in key14[i] picks how many are kept.
			for (int i = 0; i < 3; i++) {
				key9[i] = new Vector();
				for (int j = 0; j < 33; j++) {
					byte data = stream.readByte();
					if (j < key14[i]) {
						key9[i].addElement(new Integer(data));
					}
				}
			}

			stream.skipBytes(33L);
			key10 = stream.readByte();

			stream.skipBytes(5L);
			for (int i = 0; i < 3; i++) {
				key15[i] = stream.readByte();
			}

			key11 = stream.readByte();
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onRecord(key, key2, key3, key4, key5, key6, key7, key8, key9,
					key10, key11, key15);
		}
	}

	private void handleReset(ByteReader stream) {
		if (listener != null) {
			listener.onReset();
		}
	}

	private void handleClear(ByteReader stream) {
		if (listener != null) {
			listener.onClear();
		}
	}

	private void handleFull(ByteReader stream) {
		byte key = 0;
		byte key2 = 0;
		byte key3 = 0;
		byte key4 = 0;
		byte key5 = 0;
		boolean key6 = false;
		byte[] key7 = null;
		boolean key8 = false;
		byte[] key9 = null;
		Vector[] key10 = null;
		byte[] key11 = new byte[3];
		try {
			stream.skipBytes(6L);
			key = stream.readByte();
			key2 = stream.readByte();
			key3 = stream.readByte();
			key4 = stream.readByte();
			key5 = stream.readByte();
			stream.readByte();
			// The three bytes are always consumed, whether or not they are kept.
			key6 = stream.readByte() == 1;
			if (key6) {
				key7 = new byte[3];
				for (int i = 0; i < 3; i++) {
					key7[i] = stream.readByte();
				}
			} else {
				stream.skipBytes(3L);
			}
			key8 = stream.readByte() == 1;
			byte cardCount = stream.readByte();
			// The limit of 20 applies only when the cards are present. Otherwise any non-negative
			// count fills key9 with the constant 55, and the whole 20-byte area is skipped.
			if (cardCount < 0 || (key8 && cardCount > 20)) {
				throw new IOException("Invalid count: " + cardCount);
			}
			key9 = new byte[cardCount];
			if (key8) {
				for (int i = 0; i < cardCount; i++) {
					key9[i] = stream.readByte();
				}
				stream.skipBytes((long) (20 - cardCount));
			} else {
				for (int i = 0; i < cardCount; i++) {
					key9[i] = (byte) 55;
				}
				stream.skipBytes(20L);
			}
			int userCardsCnt = 0;
			key10 = new Vector[3];
			// Each user block is 21 bytes: a flag byte plus 20 card slots. For example, 6 cards
			// read 6 bytes and skip 14. Absent users leave null entries.
			for (int i = 0; i < 3; i++) {
				boolean bUser = stream.readByte() == 1;
				if (bUser) {
					userCardsCnt = stream.readByte();
					if (userCardsCnt < 0 || userCardsCnt > 20) {
						throw new IOException("Invalid count: " + userCardsCnt);
					}
					key10[i] = new Vector();
					for (int j = 0; j < userCardsCnt; j++) {
						key10[i].addElement(new Integer(stream.readByte()));
					}

					stream.skipBytes((long) (20 - userCardsCnt));
				} else {
					stream.skipBytes(21L);
				}
			}

			for (int i = 0; i < 3; i++) {
				key11[i] = stream.readByte();
			}

		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onFull(key, key2, key3, key4, key5, key6, key7, key8, key9,
					key10, key11);
		}
	}

	private void handleConfirm(ByteReader stream) {
		if (stream != null) {
			try {
				byte action = stream.readByte();
				// Only action 28 reaches the listener, and every other value is ignored.
				switch (action) {
				case 28:
					if (listener != null) {
						listener.onConfirm(true);
					}
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleInts(ByteReader stream) {
		if (stream != null) {
			try {
				int key = stream.readNumber();
				int teamPrize = stream.readNumber();
				if (listener != null) {
					listener.onInts(key, teamPrize);
				}
			} catch (IOException ignored) {
			}
		}
	}
}
