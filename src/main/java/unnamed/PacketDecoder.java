/*
 * Turns one framed message from a ByteReader into at most one callback on the PacketHandler given
 * at construction. dispatch picks a layout by category. Category 0 messages use single bytes and
 * ints at fixed offsets, and category 1 messages read most fields with readNumber. The type byte
 * then selects a private handler, which reads the body in wire order and calls the listener.
 * Handlers hold nothing between calls; the only shared state they use is the listener and, in one
 * case, GameTable.mySeat.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class PacketDecoder {
	/**
	 * Receives every decoded result. The no-argument constructor leaves it null, and handlers that
	 * test for null then skip their callback.
	 */
	private PacketHandler listener;

	public PacketDecoder() {
	}

	public PacketDecoder(PacketHandler listener) {
		this.listener = listener;
	}

	/**
	 * Returns true only when the type byte matched a known case. An unknown type, another
	 * category, or a read error before the type byte gives false. A matched case returns true even
	 * when its handler stopped early on an error it caught itself.
	 */
	public boolean dispatch(ByteReader stream, byte category) {
		boolean handled = false;
		if (category == 0) {
			if (stream != null) {
				try {
					// Category 0 has four header bytes before the type byte, so they are skipped
					// to put the next read on the type.
					stream.skipBytes(4L);
					switch (stream.readByte()) {
					case 49: handleStatus(stream);   handled = true; break;
					case 50: handleEmpty(stream);   handled = true; break;
					case 51: handleDeal(stream);   handled = true; break;
					case 52: handleBidResult(stream);   handled = true; break;
					case 53: handleLandlord(stream);   handled = true; break;
					case 54: handlePlay(stream);   handled = true; break;
					case 57: handleSnapshot(stream);   handled = true; break;
					case 58: handleFull(stream);   handled = true; break;
					case 59: handleReset(stream);  handled = true;  break;
					case 60: handleClear(stream);   handled = true;     break;
					case 62: handleGameEnd(stream);  handled = true;  break;
					case 64: handleConfirm(stream);  handled = true;  break;
					}
				} catch (IOException ignored) {
				}
			}
		} else if (category == 1) {
			try {
				// Category 1 has a two-byte prefix instead, read and discarded before the type
				// byte.
				stream.readShort();
				switch (stream.readByte()) {
				case 10: handleQuad(stream); handled = true; break;
				case 11: handlePair(stream);   handled = true; break;
				case 49: handleConfig(stream); handled = true; break;
				// Type 50 counts as handled without reading any body.
				case 50: handled = true; break;
				case 51: handleGrabDeal(stream); handled = true; break;
				case 52: handleCallReport(stream); handled = true; break;
				case 53: handleGrabLandlord(stream);   handled = true; break;
				case 54: handleGrabPlay(stream); handled = true; break;
				case 55: handleGrabGameEnd(stream); handled = true; break;
				case 56: handleMessage(stream);   handled = true; break;
				case 57: handleGrabSnapshot(stream);  handled = true;  break;
				case 59: handleNamed(stream);  handled = true;  break;
				case 74: handleMessageBox(stream);     handled = true;    break;
				case 90: handleFlagByte(stream);       handled = true;      break;
				case 91: handleByteValue(stream); handled = true;   break;
				case 94: handleTrustee(stream);      handled = true;  break;
				case 102: handleInts(stream);  handled = true;  break;
				case 122: handleText(stream); handled = true; break;
				case 127: handleToggle(stream); handled = true;  break;
				}
			} catch (Exception ignored) {
			}
		}
		return handled;
	}

	/**
	 * Skips 11 bytes and reports the byte after them. If the read fails, the listener still gets
	 * the starting value of -1.
	 */
	private void handleStatus(ByteReader stream) {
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

	/**
	 * turnTimeOut, cardTimeOut and voteTimeOut are never read from the stream, so they always
	 * reach the listener as 0. highlightEntryOut is the fourteenth number in the record.
	 */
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
			// Only an exact 1 sets the flag; any other value gives false.
			infiniteBoxOut = stream.readNumber() == 1;
			stream.readNumber();
			// Four single bytes and two more numbers are read only to consume the rest of the
			// record before the callback.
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

	/**
	 * This message type has no body to read and produces no callback.
	 */
	private void handleEmpty(ByteReader stream) {
	}

	private void handleDeal(ByteReader stream) {
		byte firstBidder = 0;
		byte[] hand = null;
		try {
			// The length comes from one signed byte, so the hand holds at most 127 bytes. On
			// any read failure the listener still fires, with a null or partly filled hand.
			int length = stream.readByte();
			// firstBidder is read before the length is checked, so a negative length still reports
			// the bidder, with a null hand.
			firstBidder = stream.readByte();
			if (length < 0) {
				throw new IOException("Invalid length: " + length);
			}
			hand = new byte[length];
			for (int i = 0; i < length; i++) {
				hand[i] = stream.readByte();
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onDeal(firstBidder, hand);
		}
	}

	/**
	 * Reads three numbers, the first bidder and a 20-byte hand area, then reports with the last
	 * argument fixed at false. If any read throws, nothing is reported.
	 */
	private void handleGrabDeal(ByteReader stream) {
		try {
			int[] values = new int[3];
			byte firstBidder = 0;
			byte[] hand = null;
			for (int i = 0; i < 3; i++) {
				values[i] = stream.readNumber();
			}
			// Only the low eight bits of the number are kept.
			firstBidder = (byte) stream.readNumber();
			// The hand area is 20 bytes wide. Only the first 17 are kept, and the last 3 are read
			// to keep the stream in step.
			hand = new byte[17];
			for (int i = 0; i < 20; i++) {
				if (i < 17)
					hand[i] = stream.readByte();
				else {
					stream.readByte();
				}
			}
			listener.onGrabDeal(values, hand, firstBidder, false);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The first number is cut to a byte, and the second is passed as read.
	 */
	private void handlePair(ByteReader stream) {
		try {
			byte zoneSet = (byte) stream.readNumber();
			int tile = stream.readNumber();
			listener.onPair(zoneSet, tile);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The bottom-card area is 4 bytes wide. Only the first three are stored, so the fourth array
	 * slot stays 0. Four more bytes are then skipped to finish the record.
	 */
	private void handleGrabLandlord(ByteReader stream) {
		try {
			byte[] bottomCards = new byte[4];
			byte landlordSeat = (byte) stream.readNumber();
			int count = stream.readNumber();
			for (int i = 0; i < bottomCards.length; i++) {
				if (i < 3)
					bottomCards[i] = stream.readByte();
				else {
					stream.readByte();
				}
			}
			stream.skipBytes(4L);

			listener.onGrabLandlord(landlordSeat, count, bottomCards);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads 30 bytes and then a count. The array passed on holds the first count of those same 30
	 * bytes, not further bytes from the stream. For example, a count of 5 passes bytes 0 to 4, and
	 * a count above 30 or below 0 ends the handler with no callback.
	 */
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

	private void handleCallReport(ByteReader stream) {
		try {
			byte nextSeat = (byte) stream.readNumber();
			int baseScore = stream.readNumber();
			byte answerSeat = (byte) stream.readNumber();
			// called is true only when the number is exactly 1.
			boolean called = stream.readNumber() == 1;
			byte action = (byte) stream.readNumber();
			if (listener != null) {
				// The answering seat is passed before the base score, not in the order read.
				listener.onCallReport(nextSeat, answerSeat, baseScore, called, action);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads four per-seat flags, one shared number and four per-seat bytes, in that order, before
	 * choosing the entries for this seat.
	 */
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

	/**
	 * Reports whether the first number equals 1, along with the second number cut to a byte.
	 */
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

	private void handleGrabPlay(ByteReader stream) {
		try {
			byte handCount = 0;
			byte[] cards = null;

			byte playerSeat = (byte) stream.readNumber();

			// The card area is always 20 bytes wide. With a length of 6, six bytes go into cards
			// and 14 are skipped, so the fields after it always start at the same offset.
			int length = stream.readNumber();
			if (length < 0 || length > 20) {
				throw new IOException("Invalid length: " + length);
			}
			cards = new byte[length];
			for (byte i = 0; i < 20; i++) {
				if (i < length)
					cards[i] = stream.readByte();
				else {
					stream.skipBytes(1L);
				}
			}
			// The values from here to the end are read only to consume the record. Of these, only
			// the timeout reaches the listener.
			boolean bForbidOut = false;

			bForbidOut = stream.readNumber() == 1;

			byte skipIndex = (byte) stream.readNumber();

			int timeout = stream.readNumber();
			handCount = (byte) stream.readNumber();
			boolean bFreeBOut = false;

			bFreeBOut = stream.readNumber() == 1;

			stream.skipBytes(20L);
			boolean flagS = stream.readByte() == 1;

			if (listener != null) {
				listener.onGrabPlay(playerSeat, handCount, cards, timeout);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Works through a fixed layout: two numbers, four numbers, four 16-byte texts, four 80-byte
	 * texts, then fields of 256, 16, 384 and 128 bytes. Only the 16-byte field and the final
	 * 128-byte field reach the listener, as message and title.
	 */
	public void handleMessageBox(ByteReader stream) {
		try {
			stream.readNumber();
			stream.readNumber();
			int bid = 0;
			String[] seatShades = new String[4];
			String[] nameShades = new String[4];
			for (byte i = 0; i < 4; i++) {
				// Each pass overwrites bid, so after the loop it holds the fourth number.
				bid = stream.readNumber();
			}
			byte[] buffSeatKey = new byte[16];
			for (byte i = 0; i < 4; i++) {
				stream.readBytes(buffSeatKey);
				seatShades[i] = TextUtil.decodeText(buffSeatKey);
			}
			byte[] buffNameKey = new byte[80];
			for (byte i = 0; i < 4; i++) {
				stream.readBytes(buffNameKey);
				nameShades[i] = TextUtil.decodeText(buffNameKey);
			}
			byte[] buff = new byte[256];
			stream.readBytes(buff);
			String skippedText = TextUtil.decodeText(buff);
			buff = new byte[16];
			stream.readBytes(buff);
			String message = TextUtil.decodeText(buff);
			buff = new byte[384];
			stream.readBytes(buff);
			String asteHost = TextUtil.decodeText(buff);
			buff = new byte[128];
			stream.readBytes(buff);
			String title = TextUtil.decodeText(buff);
			if (listener != null) {
				listener.onMessageBox(message, title);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The 256-byte text is decoded with the GB2312 charset directly rather than through TextUtil.
	 * The four numbers after it are read and discarded, and any exception, including an
	 * unsupported charset, skips the callback.
	 */
	private void handleText(ByteReader stream) {
		try {
			byte[] decodeText = new byte[256];
			stream.readBytes(decodeText);
			String text = new String(
					decodeText, "GB2312");
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			stream.readNumber();
			if (listener != null) {
				listener.onText(text);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * One leading number is discarded before the 256-byte text.
	 */
	public void handleMessage(ByteReader stream) {
		try {
			stream.readNumber();
			byte[] buff = new byte[256];
			stream.readBytes(buff);
			String message = TextUtil.decodeText(buff);
			if (listener != null) {
				listener.onMessage(message);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the whole category 1 snapshot in wire order and makes one callback with everything
	 * kept. Any exception before the end skips the callback entirely.
	 */
	private void handleGrabSnapshot(ByteReader stream) {
		try {
			// Wire order matters here. The 12th number becomes byteVal14 and the 20th becomes
			// mode. The listener takes the values in a different order than they are read.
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
			byte mode = (byte) stream.readNumber();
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

			// dealer, seat and timeout follow the three three-entry groups. timeout is read as a
			// full number and only narrowed to a byte when it is passed on.
			byte dealer = (byte) stream.readNumber();
			byte seat = (byte) stream.readNumber();
			stream.readNumber();
			int timeout = stream.readNumber();
			byte bid = (byte) stream.readNumber();

			byte preview[] = new byte[3];
			byte counts[] = new byte[3];
			// The two numbers before the four-byte preview area are discarded, and only the first
			// three preview bytes are kept.
			stream.readNumber();
			stream.readNumber();
			for (byte i = 0; i < 4; i++) {
				if (i < 3)
					preview[i] = stream.readByte();
				else
					stream.skipBytes(1L);
			}

			for (byte i = 0; i < 3; i++) {
				counts[i] = (byte) stream.readNumber();
			}

			int intArrLen[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				intArrLen[i] = stream.readNumber();
			}

			// Each of the three blocks is always 40 bytes. A block is kept only when intArrLen[i]
			// > 0, but the number of bytes kept comes from counts[i]. Blocks that are not kept
			// stay null.
			Vector vectorArrLen[] = new Vector[3];
			for (byte i = 0; i < 3; i++) {
				if (intArrLen[i] <= 0) {
					stream.skipBytes(40L);
					continue;
				}
				vectorArrLen[i] = new Vector();
				for (byte j = 0; j < 40; j++) {
					if (j < counts[i])
						vectorArrLen[i].addElement(new Byte(stream.readByte()));
					else
						stream.readByte();
				}

			}

			// The hand is always 40 bytes, kept in full.
			byte hand[] = new byte[40];
			for (byte i = 0; i < 40; i++) {
				hand[i] = stream.readByte();
			}

			int intArrLen3[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				intArrLen3[i] = stream.readNumber();
			}

			int playedCounts[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				playedCounts[i] = stream.readNumber();
			}

			// Here playedCounts[i] decides both whether the block is kept and how many of its 40
			// bytes are kept.
			Vector played[] = new Vector[3];
			for (byte i = 0; i < 3; i++) {
				if (playedCounts[i] <= 0) {
					stream.skipBytes(40L);
					continue;
				}
				played[i] = new Vector();
				for (byte j = 0; j < 40; j++) {
					if (j < playedCounts[i])
						played[i].addElement(new Byte(stream.readByte()));
					else
						stream.skipBytes(1L);
				}

			}

			// round is followed by two numbers that are read and dropped.
			int round = stream.readNumber();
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
				listener.onGrabSnapshot(mode, byteVal14, boolArr2, boolArr3,
						intArr, bid, intArrLen, vectorArrLen, round,
						intArr16, boolArr3a, dealer, seat,
						(byte) timeout, preview, counts, hand,
						played);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Pairs the leading number with the decoded 256-byte text.
	 */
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

	/**
	 * Reports a seat byte and whether the second number is exactly 1.
	 */
	private void handleTrustee(ByteReader stream) {
		try {
			byte seat = (byte) stream.readNumber();
			boolean on = stream.readNumber() == 1;
			if (listener != null) {
				listener.onTrustee(seat, on);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each of the three groups always gets a vector, which may be empty. Each entry of counts
	 * selects the kept bytes out of 23.
	 */
	private void handleGrabGameEnd(ByteReader stream) {
		try {
			int scores[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				scores[i] = stream.readNumber();
			}

			int totals[] = new int[3];
			for (byte i = 0; i < 3; i++) {
				totals[i] = stream.readNumber();
			}

			byte counts[] = new byte[3];
			for (byte i = 0; i < 3; i++) {
				counts[i] = (byte) stream.readNumber();
			}

			Vector hands[] = new Vector[3];
			for (byte i = 0; i < 3; i++) {
				hands[i] = new Vector();
				// With counts[i] of 5, five bytes are stored as Byte objects and 18 are skipped,
				// so each group always uses 23 bytes. A count of 0 or less gives an empty vector.
				for (int j = 0; j < 23; j++) {
					if (j < counts[i])
						hands[i].addElement(new Byte(stream.readByte()));
					else {
						stream.skipBytes(1L);
					}
				}
			}
			int baseScore = stream.readNumber();
			// 69 trailing bytes, 17 * 3 + 18, are skipped after the base score to reach the end of
			// the record.
			stream.skipBytes( 17 * 3 + 18);
			if (listener != null)
				listener.onGrabGameEnd(hands, scores, totals, baseScore);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads three or four single bytes. On a read error, the values read so far, with zeros for
	 * the rest, still reach the listener.
	 */
	private void handleBidResult(ByteReader stream) {
		byte bidSeat = 0;
		byte score = 0;
		boolean decided = false;
		byte nextSeat = 0;
		try {
			bidSeat = stream.readByte();
			score = stream.readByte();
			// A zero third byte means no fourth byte is sent, and nextSeat then repeats the first
			// byte.
			decided = stream.readByte() == 0;
			if (decided) {
				nextSeat = bidSeat;
			} else {
				nextSeat = stream.readByte();
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onBidResult(bidSeat, score, decided, nextSeat);
		}
	}

	/**
	 * A negative length or a failed read still calls the listener, with bottomCards null or
	 * holding zeros past the last byte read.
	 */
	private void handleLandlord(ByteReader stream) {
		byte landlordSeat = 0;
		byte[] bottomCards = null;
		try {
			landlordSeat = stream.readByte();
			int length = stream.readByte();
			if (length < 0) {
				throw new IOException("Invalid length: " + length);
			}
			bottomCards = new byte[length];
			for (int i = 0; i < length; i++) {
				bottomCards[i] = stream.readByte();
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onLandlord(landlordSeat, bottomCards);
		}
	}

	private void handlePlay(ByteReader stream) {
		byte nextSeat = 0;
		byte playerSeat = 0;
		byte[] cards = null;
		byte flag = 0;
		try {
			// One byte before nextSeat is skipped. On any failure, the listener still gets the
			// values read so far.
			stream.skipBytes(1L);
			nextSeat = stream.readByte();
			playerSeat = stream.readByte();
			int length = stream.readByte();
			// The data area is 53 bytes wide. For example, a length of 10 reads 10 bytes and skips 43
			// before flag. When the length is 0, nothing more is read and flag stays 0.
			if (length < 0 || length > 53) {
				throw new IOException("Invalid length: " + length);
			}
			cards = new byte[length];
			for (int i = 0; i < length; i++) {
				cards[i] = stream.readByte();
			}
			if (length > 0) {
				stream.skipBytes((long) (53 - length));
				flag = stream.readByte();
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onPlay(nextSeat, playerSeat, cards, flag);
		}
	}

	/**
	 * Reads three int scores, then passes over one int and 136 bytes before the hand counts. Four
	 * count bytes and four 33-byte blocks are read, but only the first three of each are kept. On
	 * failure, the listener is still called, and hands may be null or partly built.
	 */
	private void handleGameEnd(ByteReader stream) {
		Vector[] hands = null;
		int[] scores = new int[3];
		try {
			for (int i = 0; i < 3; i++) {
				scores[i] = stream.readInt();
			}
			stream.readInt();
			stream.skipBytes(4L);
			stream.skipBytes(132L);
			byte[] counts = new byte[3];
			hands = new Vector[3];
			for (int i = 0; i < 4; i++) {
				byte data = stream.readByte();
				if (i < 3) {
					hands[i] = new Vector();
					counts[i] = data;
				}
			}
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 33; j++) {
					byte data = stream.readByte();
					if (i < 3 && j < counts[i]) {
						// Card values are stored as Integer here, while the category 1 game end
						// stores Byte.
						hands[i].addElement(new Integer(data));
					}
				}
			}
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onGameEnd(hands, scores);
		}
	}

	/**
	 * Reads the category 0 snapshot at fixed offsets, skipping the gaps between fields. A read
	 * error stops reading, and the values gathered so far, with zeros and empty arrays for the
	 * rest, are reported.
	 */
	private void handleSnapshot(ByteReader stream) {
		byte mode = 0;
		byte dealer = 0;
		byte seat = 0;
		byte bid = 0;
		int round = 0;
		byte[] preview = new byte[3];
		byte[] counts = new byte[3];
		byte[] hand = null;
		Vector[] played = new Vector[3];
		byte extra = 0;
		byte timeout = 0;
		byte[] flags = new byte[3];
		try {
			mode = stream.readByte();
			stream.skipBytes(6L);
			dealer = stream.readByte();
			seat = stream.readByte();
			bid = stream.readByte();
			// round is a four-byte int, unlike the single-byte fields around it.
			round = stream.readInt();
			stream.skipBytes(3L);

			for (int i = 0; i < 3; i++) {
				preview[i] = stream.readByte();
			}

			stream.skipBytes(5L);
			// Arrays key12 and key13 are read only to keep position.
			byte[] key12 = new byte[4];
			for (int i = 0; i < 4; i++) {
				key12[i] = stream.readByte();
			}

			for (int i = 0; i < 3; i++) {
				counts[i] = stream.readByte();
			}

			stream.skipBytes(1L);
			// The hand is always 33 bytes, kept in full.
			hand = new byte[33];
			for (int i = 0; i < 33; i++) {
				hand[i] = stream.readByte();
			}

			byte[] key13 = new byte[3];
			for (int i = 0; i < 3; i++) {
				key13[i] = stream.readByte();
			}

			stream.skipBytes(1L);
			byte[] playedCounts = new byte[3];
			for (int i = 0; i < 3; i++) {
				playedCounts[i] = stream.readByte();
			}

			stream.skipBytes(1L);
			// Each block is always 33 bytes, and the count in playedCounts[i] picks how many are kept.
			for (int i = 0; i < 3; i++) {
				played[i] = new Vector();
				for (int j = 0; j < 33; j++) {
					byte data = stream.readByte();
					if (j < playedCounts[i]) {
						played[i].addElement(new Integer(data));
					}
				}
			}

			// A further 33-byte block follows the three played blocks and is skipped before extra.
			stream.skipBytes(33L);
			extra = stream.readByte();

			stream.skipBytes(5L);
			for (int i = 0; i < 3; i++) {
				flags[i] = stream.readByte();
			}

			timeout = stream.readByte();
		} catch (IOException e) {
		}
		if (listener != null) {
			listener.onSnapshot(mode, dealer, seat, bid, round, preview, counts, hand, played,
					extra, timeout, flags);
		}
	}

	/**
	 * No body is read; receiving the message is enough to make the call.
	 */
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
			// key6 decides whether the next 3 bytes become key7. Otherwise they are skipped and
			// key7 stays null, so the offset afterwards is the same either way.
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
			// The card area is 20 bytes wide. When key8 is set, cardCount bytes are read and the
			// rest skipped. When it is clear, the whole area is skipped and key9 holds cardCount
			// copies of 55; for example, a cardCount of 17 gives 17 entries of 55.
			byte cardCount = stream.readByte();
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
			for (int i = 0; i < 3; i++) {
				// Each of the three seat blocks takes 22 bytes including its flag. A set flag is
				// followed by a count and 20 card bytes, of which count are kept. A clear flag
				// skips 21 bytes and leaves key10[i] null.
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

	/**
	 * Only action 28 produces a callback, always with true. Any other action byte is read and
	 * ignored.
	 */
	private void handleConfirm(ByteReader stream) {
		if (stream != null) {
			try {
				byte action = stream.readByte();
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

	/**
	 * Passes the two numbers in the order they were read; an I/O error skips the callback.
	 */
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
