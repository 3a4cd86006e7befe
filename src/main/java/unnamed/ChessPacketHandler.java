/*
 * Translates between the game's binary packets and calls on ChessGame. handlePacket reads a fixed
 * header, and a switch on the command byte then picks one private handler, which reads that
 * command's body into fields and makes a single call on the game. Outgoing messages run the other
 * way: newPacket starts a buffer, writeHeader adds the command and length, the send method appends
 * its body, and the bytes go out through MainApp's game app. The last command code is static, so
 * every instance shares it, and accepted is reused by both the undo reply and the time answer.
 */
package unnamed;

import java.io.IOException;

/**
 * Decodes incoming game packets into the public fields and hands them to the game. It also builds
 * outgoing packets and passes them to MainApp's game app through sendData. The fields keep
 * their last decoded values, so a body that fails partway still forwards the earlier ones.
 */
public class ChessPacketHandler {
   /**
    * These six time values are filled by both the time proposal (40) and the time settings (102)
    * bodies, so whichever packet comes later overwrites them.
    */
   public int gameMinutes;
   public int gameSeconds;
   public int stepMinutes;
   public int stepSeconds;
   public int readMinutes;
   public int readSeconds;
   /**
    * Six clock values from command 114. Each int that is read is widened to long, so a negative
    * int stays negative.
    */
   public long[] clockTimes = new long[6];
   public int gameTime;
   public int stepTime;
   public int readTime;
   public byte moveToX = 0;
   public byte moveToY = 0;
   public byte movePiece = 0;
   /**
    * The seat byte from the header of the last packet read, passed on with incoming moves.
    */
   public byte commandSeat;
   public int endType = 0;
   public int[] scores = new int[2];
   public int[] pendingTargets = new int[2];
   public byte endSeat = 0;
   public boolean byTimeout = false;
   /**
    * Board snapshot from command 68: 11 arrays of 12 cells, followed by 32 coordinate pairs.
    */
   public byte[][] squares = new byte[11][12];
   public int[][] positions = new int[32][2];
   public int[] lastFrom = new int[2];
   public int[] lastTo = new int[2];
   public byte turn = 0;
   public byte firstSeat = 0;
   public boolean accepted = false;
   /**
    * Static, so it holds the command of the last packet read by any instance, even an unknown
    * command or one whose body failed.
    */
   public static int commandCode;
   private ChessGame game;

   public ChessPacketHandler(ChessGame game) {
      this.game = game;
   }

   /**
    * Header is a short, the command byte, the seat byte, a short and a little-endian int, followed
    * by a command-specific body. Returns false for a null reader, an unknown command or an
    * IOException in the header. Body read errors are swallowed inside the handlers, which then
    * still count as handled.
    */
   public boolean handlePacket(ByteReader reader) {
      boolean handled = false;
      if (reader != null) {
         try {
            // The leading short, the second short and the int are read only to move past them.
            // Only the command and seat bytes are kept.
            reader.readShort();
            commandCode = reader.readByte();
            this.commandSeat = reader.readByte();
            reader.readShort();
            reader.readIntLE();
            // A command not listed here leaves handled false, and its body bytes stay unread in
            // the reader.
            switch (commandCode) {
               case 40:
                  this.onTimeProposal(reader);
                  handled = true;
                  break;
               case 49:
                  this.onMove(reader);
                  handled = true;
                  break;
               case 52:
                  this.onDrawRejected();
                  handled = true;
                  break;
               case 53:
                  this.onDrawRequest();
                  handled = true;
                  break;
               case 54:
                  this.onUndoRequest();
                  handled = true;
                  break;
               case 63:
                  this.onSideRead(reader);
                  handled = true;
                  break;
               case 65:
                  this.onGameOver(reader);
                  handled = true;
                  break;
               // Commands 67 and 74 share one handler and differ only in the flag given to
               // setSingleSeat.
               case 67:
                  this.onDrawOffer(false);
                  handled = true;
                  break;
               case 68:
                  this.onBoardSetup(reader);
                  handled = true;
                  break;
               case 74:
                  this.onDrawOffer(true);
                  handled = true;
                  break;
               case 75:
                  this.onUndoInvalid();
                  handled = true;
                  break;
               case 81:
                  this.onUndoReply(reader);
                  handled = true;
                  break;
               case 101:
                  this.onTimeSetup();
                  handled = true;
                  break;
               case 102:
                  this.onTimes(reader);
                  handled = true;
                  break;
               case 113:
                  this.onTimeAnswer(reader);
                  handled = true;
                  break;
               case 114:
                  this.onClocks(reader);
                  handled = true;
            }
         } catch (IOException ignored) {
         }
      }

      return handled;
   }

   private void onUndoInvalid() {
      this.game.onUndoInvalid();
   }

   private void onDrawRejected() {
      // Dialogs close before the message shows. Clearing waitingReply afterwards makes onUndoReply
      // drop any reply that arrives until the flag is set again.
      this.game.closeDialogs();
      MessageBox.showMessage("对方拒绝和棋!");
      this.game.drawOffered = true;
      this.game.refreshMenu();
      this.game.waitingReply = false;
   }

   private void onUndoRequest() {
      // This branch and the one in onDrawRequest test opposite conditions. Dialog 20 (undo) opens
      // only on the local turn, and dialog 10 (draw) only on the opponent's.
      if (this.game.board.turn == this.game.board.myColor) {
         this.game.showRequestDialog((byte)20);
      }
   }

   private void onDrawRequest() {
      if (this.game.board.turn != this.game.board.myColor) {
         this.game.showRequestDialog((byte)10);
      }
   }

   private void onDrawOffer(boolean accepted) {
      this.game.setSingleSeat(accepted);
   }

   private void onTimeSetup() {
      this.game.startTimeSetup();
   }

   private void onUndoReply(ByteReader in) {
      try {
         // Only an int of exactly 1 counts as acceptance; any other value is a refusal.
         this.accepted = in.readIntLE() == 1;
         // Dialogs are closed before the check below, so they close even when the reply is
         // dropped.
         this.game.closeDialogs();
         // The reply is acted on only while one is awaited and it is not the local turn.
         // Otherwise it is dropped, though the draw state is still cleared.
         if (this.game.board.turn != this.game.board.myColor && this.game.waitingReply) {
            if (this.accepted) {
               this.game.board.undo();
            } else {
               MessageBox.showMessage("对方拒绝悔棋!");
               this.game.refreshMenu();
            }

            this.game.waitingReply = false;
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Body is a byte, 3 skipped bytes, 132 ints for the 11x12 cells, 64 ints for 32 index pairs,
    * four coordinate ints and the turn int. Then come two shorts, the first seat byte and two
    * trailing bytes. Each int is narrowed to a byte, keeping only the low 8 bits, so 300 becomes 44.
    */
   private void onBoardSetup(ByteReader in) {
      int index;
      try {
         in.readByte();
         in.skipBytes(3L);

         // The inner loop runs over the second index, so each run of 12 ints in the stream fills
         // one squares[index] array.
         for(index = 0; index < 11; ++index) {
            for(int row = 0; row < 12; ++row) {
               this.squares[index][row] = (byte)in.readIntLE();
            }
         }

         // Pairs come interleaved: both coordinates of entry 0, then both of entry 1, and so on.
         for(index = 0; index < 32; ++index) {
            this.positions[index][0] = (byte)in.readIntLE();
            this.positions[index][1] = (byte)in.readIntLE();
         }

         this.lastFrom[0] = (byte)in.readIntLE();
         this.lastFrom[1] = (byte)in.readIntLE();
         this.lastTo[0] = (byte)in.readIntLE();
         this.lastTo[1] = (byte)in.readIntLE();
         this.turn = (byte)in.readIntLE();
         in.readShortLE();
         in.readShortLE();
         this.firstSeat = in.readByte();
         in.readByte();
         in.readByte();
      } catch (Exception ignored) {
      }

      this.game.resumeGame(this.squares, this.positions, this.lastFrom, this.lastTo, this.turn, this.firstSeat);
   }

   private void onGameOver(ByteReader in) {
      try {
         // The first 4 body bytes are skipped before the end type.
         in.skipBytes(4L);
         this.endType = in.readIntLE();
         // The score ints are always read to keep the stream position, then zeroed when this
         // flag is not 1.
         boolean hasScores = in.readIntLE() == 1;
         this.scores[0] = in.readIntLE();
         this.scores[1] = in.readIntLE();
         if (!hasScores) {
            this.scores[0] = 0;
            this.scores[1] = 0;
         }

         int stateA = in.readIntLE();
         int stateB = in.readIntLE();
         // A timeout is flagged if either state word equals 3.
         this.byTimeout = stateA == 3 || stateB == 3;
         // Like the scores, the two pending values are always read, then zeroed when the flag was
         // not 1.
         this.pendingTargets[0] = in.readIntLE();
         this.pendingTargets[1] = in.readIntLE();
         if (!hasScores) {
            this.pendingTargets[0] = 0;
            this.pendingTargets[1] = 0;
         }
         this.endSeat = in.readByte();
      } catch (Exception ignored) {
      }

      this.game.endGame(this.endType, this.scores, this.pendingTargets, this.byTimeout, this.endSeat);
   }

   private void onMove(ByteReader in) {
      try {
         // Four bytes are skipped. The move is then three single bytes, passed on with the
         // header's seat.
         in.skipBytes(4L);
         this.moveToX = in.readByte();
         this.moveToY = in.readByte();
         this.movePiece = in.readByte();
      } catch (Exception ignored) {
      }

      this.game.onMoveReceived(this.moveToX, this.moveToY, this.movePiece, this.commandSeat);
   }

   private void onClocks(ByteReader in) {
      try {
         for(int i = 0; i < 6; ++i) {
            this.clockTimes[i] = in.readIntLE();
         }

         this.gameTime = in.readIntLE();
         this.stepTime = in.readIntLE();
         this.readTime = in.readIntLE();
      } catch (Exception ignored) {
      }

      this.game.updateClocks(this.clockTimes, this.gameTime, this.stepTime, this.readTime);
   }

   private void onTimes(ByteReader in) {
      try {
         // These are the same six little-endian shorts as a time proposal, but the values go to
         // setTimes instead of challengeTimeSettings.
         this.gameMinutes = in.readShortLE();
         this.gameSeconds = in.readShortLE();
         this.stepMinutes = in.readShortLE();
         this.stepSeconds = in.readShortLE();
         this.readMinutes = in.readShortLE();
         this.readSeconds = in.readShortLE();
      } catch (Exception ignored) {
      }

      this.game.setTimes(this.gameMinutes, this.gameSeconds, this.stepMinutes, this.stepSeconds, this.readMinutes, this.readSeconds);
   }

   private void onTimeAnswer(ByteReader in) {
      try {
         // Any nonzero byte means acceptance. If the read fails, the previous accepted value is
         // passed on.
         this.accepted = in.readByte() != 0;
      } catch (Exception ignored) {
      }

      this.game.onTimeResponse(this.accepted);
   }

   private void onTimeProposal(ByteReader in) {
      try {
         this.gameMinutes = in.readShortLE();
         this.gameSeconds = in.readShortLE();
         this.stepMinutes = in.readShortLE();
         this.stepSeconds = in.readShortLE();
         this.readMinutes = in.readShortLE();
         this.readSeconds = in.readShortLE();
      } catch (Exception ignored) {
      }

      this.game.challengeTimeSettings(this.gameMinutes, this.gameSeconds, this.stepMinutes, this.stepSeconds, this.readMinutes, this.readSeconds);
   }

   private void onSideRead(ByteReader in) {
      // The side stays 0 when the read fails, so setSide is still called.
      byte side = 0;

      try {
         in.skipBytes(4L);
         side = (byte)in.readIntLE();
      } catch (Exception ignored) {
      }

      this.game.setSide(side);
   }

   public DataWriter newPacket() {
      // Every outgoing packet starts from this same buildPacket call, before writeHeader adds its
      // own header.
      return SocketClient.buildPacket((short)123, (short)10);
   }

   public void sendTimeSettings(short gameMinutes, short gameSeconds, short stepMinutes, short stepSeconds, short readMinutes, short readSeconds) {
      DataWriter packet = this.newPacket();
      // Length 20 is the 8 header bytes after the leading short plus 6 shorts of 2 bytes each.
      // Every send method passes its length worked out the same way.
      this.writeHeader(packet, (byte)35, 20);
      packet.writeShortLE(gameMinutes);
      packet.writeShortLE(gameSeconds);
      packet.writeShortLE(stepMinutes);
      packet.writeShortLE(stepSeconds);
      packet.writeShortLE(readMinutes);
      packet.writeShortLE(readSeconds);
      MainApp.getGameApp().sendData(packet.toByteArray2());
   }

   public void sendTimeAnswer(boolean accept) {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)112, 12);
      // The answer takes one byte followed by three zero bytes, filling the 4 body bytes that
      // length 12 allows for.
      packet.writeByte((byte)(accept ? 1 : 0));
      packet.writeByte(0);
      packet.writeByte(0);
      packet.writeByte(0);
      MainApp.getGameApp().sendData(packet.toByteArray2());
   }

   public void sendMove(byte piece, byte captured, byte fromX, byte fromY, byte toX, byte toY) {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)17, 16);
      // The body is a little-endian short 8 followed by six bytes, which makes 8 bytes after the
      // header, so the length is 16.
      packet.writeShortLE((short)8);
      packet.writeByte(piece);
      packet.writeByte(captured);
      packet.writeByte(fromX);
      packet.writeByte(fromY);
      packet.writeByte(toX);
      packet.writeByte(toY);
      MainApp.getGameApp().sendData(packet.toByteArray2());
   }

   public void sendDrawAnswer(boolean accept) {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)20, 12);
      packet.writeIntLE(accept ? 1 : 0);
      MainApp.getGameApp().sendData(packet.toByteArray2());
   }

   public void sendUndoAnswer(boolean accept) {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)24, 12);
      packet.writeIntLE(accept ? 1 : 0);
      MainApp.getGameApp().sendData(packet.toByteArray2());
      // Accepting applies the undo locally right after the answer is sent; a refusal changes
      // nothing here.
      if (accept) {
         this.game.board.undo();
      }

   }

   public void sendResign() {
      DataWriter packet = this.newPacket();
      // Header only: length 8 counts just the header's own bytes after its leading short.
      this.writeHeader(packet, (byte)18, 8);
      MainApp.getGameApp().sendData(packet.toByteArray2());
   }

   public void sendUndoRequest() {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)23, 8);
      MainApp.getGameApp().sendData(packet.toByteArray2());
   }

   public void sendDrawRequest() {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)19, 8);
      MainApp.getGameApp().sendData(packet.toByteArray2());
   }

   /**
    * Writes a big-endian length short, the command, three zero bytes and the length again as a
    * big-endian int, so the header is 10 bytes. The length counts everything after the leading
    * short, for example 8 for the header alone. Incoming headers are read with their int
    * little-endian instead.
    */
   public static DataWriter writeHeader(DataWriter packet, byte command, int length) {
      packet.writeShortBE((short)length);
      packet.writeByte(command);
      packet.writeByte(0);
      packet.writeByte(0);
      packet.writeByte(0);
      packet.writeIntBE(length);
      return packet;
   }
}
