package unnamed;

import java.io.IOException;

/**
 * Decodes incoming game packets into the public fields and hands them to the game. It also builds
 * outgoing packets and passes them to MainApp's game app through receiveData. The fields keep
 * their last decoded values, so a body that fails partway still forwards the earlier ones.
 */
public class ChessPacketHandler {
   public int fromX;
   public int fromY;
   public int toX;
   public int toY;
   public int targetX;
   public int targetY;
   public long[] pieceStates = new long[6];
   public int stepCount;
   public int stepIndex;
   public int stepFlag;
   public byte boardOwner = 0;
   public byte boardFlagA = 0;
   public byte boardFlagB = 0;
   public byte commandTurn;
   public int pendingCount = 0;
   public int[] pendingCoords = new int[2];
   public int[] pendingTargets = new int[2];
   public byte pendingSide = 0;
   public boolean pendingCheck = false;
   public byte[][] boardCells = new byte[11][12];
   public int[][] boardIndex = new int[32][2];
   public int[] startCoords = new int[2];
   public int[] endCoords = new int[2];
   public byte moveResult = 0;
   public byte moveSide = 0;
   public boolean drawAccepted = false;
   /**
    * Static, so every handler shares it and it holds the last command read by any of them.
    */
   public static int commandCode;
   private ChessGame game;

   public ChessPacketHandler(ChessGame game) {
      this.game = game;
   }

   /**
    * Header is a short, the command byte, the turn byte, a short and a little-endian int, followed
    * by a command-specific body. Returns false for a null reader, an unknown command or an
    * IOException in the header. Body read errors are swallowed inside the handlers, which then
    * still count as handled.
    */
   public boolean handlePacket(ByteReader reader) {
      boolean handled = false;
      if (reader != null) {
         try {
            reader.readShort();
            commandCode = reader.readByte();
            this.commandTurn = reader.readByte();
            reader.readShort();
            reader.readIntLE();
            switch (commandCode) {
               case 40:
                  this.onMoveAck(reader);
                  handled = true;
                  break;
               case 49:
                  this.onColorInfo(reader);
                  handled = true;
                  break;
               case 52:
                  this.onDrawRejected();
                  handled = true;
                  break;
               case 53:
                  this.onDrawAccepted();
                  handled = true;
                  break;
               case 54:
                  this.onDrawRequest();
                  handled = true;
                  break;
               case 63:
                  this.onSideRead(reader);
                  handled = true;
                  break;
               case 65:
                  this.onMoveTimes(reader);
                  handled = true;
                  break;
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
                  this.resign();
                  handled = true;
                  break;
               case 81:
                  this.onDrawReply(reader);
                  handled = true;
                  break;
               case 101:
                  this.onTimeSync();
                  handled = true;
                  break;
               case 102:
                  this.onMoveRead(reader);
                  handled = true;
                  break;
               case 113:
                  this.onFlagRead(reader);
                  handled = true;
                  break;
               case 114:
                  this.onPieceStates(reader);
                  handled = true;
            }
         } catch (IOException ignored) {
         }
      }

      return handled;
   }

   private void resign() {
      this.game.resignGame();
   }

   private void onDrawRejected() {
      this.game.closeDialogs();
      MessageBox.showMessage("对方拒绝和棋!");
      this.game.drawOffered = true;
      this.game.refreshMenu();
      this.game.waitingReply = false;
   }

   private void onDrawRequest() {
      // This branch and the one in onDrawAccepted test opposite conditions. Dialog 20 (undo) opens
      // only on the local turn, and dialog 10 (draw) only on the opponent's.
      if (this.game.board.turn == this.game.board.myColor) {
         this.game.showRequestDialog((byte)20);
      }
   }

   private void onDrawAccepted() {
      if (this.game.board.turn != this.game.board.myColor) {
         this.game.showRequestDialog((byte)10);
      }
   }

   private void onDrawOffer(boolean accepted) {
      this.game.setSingleSeat(accepted);
   }

   private void onTimeSync() {
      this.game.startTimeSetup();
   }

   private void onDrawReply(ByteReader reader) {
      ByteReader in = reader;

      try {
         // Only the value 1 counts as yes.
         this.drawAccepted = in.readIntLE() == 1;
         this.game.closeDialogs();
         // The reply is acted on only while one is awaited and it is not the local turn.
         // Otherwise it is dropped, though the draw state is still cleared.
         if (this.game.board.turn != this.game.board.myColor && this.game.waitingReply) {
            if (this.drawAccepted) {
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
    * four coordinate ints and a result int. Then come two shorts, the side byte and two trailing
    * bytes. Each int is narrowed to a byte, keeping only the low 8 bits, so 300 becomes 44.
    */
   private void onBoardSetup(ByteReader reader) {
      ByteReader in = reader;

      int index;
      try {
         in.readByte();
         in.skipBytes(3L);

         for(index = 0; index < 11; ++index) {
            for(int col = 0; col < 12; ++col) {
               this.boardCells[index][col] = (byte)in.readIntLE();
            }
         }

         for(index = 0; index < 32; ++index) {
            this.boardIndex[index][0] = (byte)in.readIntLE();
            this.boardIndex[index][1] = (byte)in.readIntLE();
         }

         this.startCoords[0] = (byte)in.readIntLE();
         this.startCoords[1] = (byte)in.readIntLE();
         this.endCoords[0] = (byte)in.readIntLE();
         this.endCoords[1] = (byte)in.readIntLE();
         this.moveResult = (byte)in.readIntLE();
         in.readShortLE();
         in.readShortLE();
         this.moveSide = in.readByte();
         in.readByte();
         in.readByte();
      } catch (Exception ignored) {
      }

      // Runs even after a failed read. The arrays then mix new values with those from the previous
      // setup.
      this.game.startNewGame(this.boardCells, this.boardIndex, this.startCoords, this.endCoords, this.moveResult, this.moveSide);
   }

   private void onMoveTimes(ByteReader reader) {
      ByteReader in = reader;

      try {
         in.skipBytes(4L);
         this.pendingCount = in.readIntLE();
         // The coordinate ints are always read to keep the stream position, then zeroed when this
         // flag is not 1.
         boolean hasCoords = in.readIntLE() == 1;
         this.pendingCoords[0] = in.readIntLE();
         this.pendingCoords[1] = in.readIntLE();
         if (!hasCoords) {
            this.pendingCoords[0] = 0;
            this.pendingCoords[1] = 0;
         }

         int stateA = in.readIntLE();
         int stateB = in.readIntLE();
         // Check is flagged if either state word equals 3.
         this.pendingCheck = stateA == 3 || stateB == 3;
         this.pendingTargets[0] = in.readIntLE();
         this.pendingTargets[1] = in.readIntLE();
         if (!hasCoords) {
            this.pendingTargets[0] = 0;
            this.pendingTargets[1] = 0;
         }
         this.pendingSide = in.readByte();
      } catch (Exception ignored) {
      }

      this.game.startGame(this.pendingCount, this.pendingCoords, this.pendingTargets, this.pendingCheck, this.pendingSide);
   }

   private void onColorInfo(ByteReader reader) {
      ByteReader in = reader;

      try {
         in.skipBytes(4L);
         this.boardOwner = in.readByte();
         this.boardFlagA = in.readByte();
         this.boardFlagB = in.readByte();
      } catch (Exception ignored) {
      }

      this.game.onMoveReceived(this.boardOwner, this.boardFlagA, this.boardFlagB, this.commandTurn);
   }

   private void onPieceStates(ByteReader reader) {
      ByteReader in = reader;

      try {
         for(int i = 0; i < 6; ++i) {
            this.pieceStates[i] = in.readIntLE();
         }

         this.stepCount = in.readIntLE();
         this.stepIndex = in.readIntLE();
         this.stepFlag = in.readIntLE();
      } catch (Exception ignored) {
      }

      this.game.updateClocks(this.pieceStates, this.stepCount, this.stepIndex, this.stepFlag);
   }

   private void onMoveRead(ByteReader reader) {
      ByteReader in = reader;

      try {
         // Six little-endian shorts, 12 bytes in all. Command 40 uses the same layout.
         this.fromX = in.readShortLE();
         this.fromY = in.readShortLE();
         this.toX = in.readShortLE();
         this.toY = in.readShortLE();
         this.targetX = in.readShortLE();
         this.targetY = in.readShortLE();
      } catch (Exception ignored) {
      }

      this.game.setTimes(this.fromX, this.fromY, this.toX, this.toY, this.targetX, this.targetY);
   }

   private void onFlagRead(ByteReader reader) {
      ByteReader in = reader;

      try {
         this.drawAccepted = in.readByte() != 0;
      } catch (Exception ignored) {
      }

      this.game.onTimeResponse(this.drawAccepted);
   }

   private void onMoveAck(ByteReader reader) {
      ByteReader in = reader;

      try {
         this.fromX = in.readShortLE();
         this.fromY = in.readShortLE();
         this.toX = in.readShortLE();
         this.toY = in.readShortLE();
         this.targetX = in.readShortLE();
         this.targetY = in.readShortLE();
      } catch (Exception ignored) {
      }

      this.game.challengeTimeSettings(this.fromX, this.fromY, this.toX, this.toY, this.targetX, this.targetY);
   }

   private void onSideRead(ByteReader reader) {
      ByteReader in = reader;
      byte side = 0;

      try {
         in.skipBytes(4L);
         // Only the low byte of the int is kept. The side stays 0 if the read fails.
         side = (byte)in.readIntLE();
      } catch (Exception ignored) {
      }

      this.game.setSide(side);
   }

   public DataWriter newPacket() {
      return SocketClient.buildPacket((short)123, (short)10);
   }

   public void sendMoveCoords(short fromX, short fromY, short toX, short toY, short targetX, short targetY) {
      DataWriter packet = this.newPacket();
      // Length is the 8 header bytes plus the body, here 8 + six shorts (12) = 20.
      this.writeHeader(packet, (byte)35, 20);
      packet.writeShortLE(fromX);
      packet.writeShortLE(fromY);
      packet.writeShortLE(toX);
      packet.writeShortLE(toY);
      packet.writeShortLE(targetX);
      packet.writeShortLE(targetY);
      byte[] data = packet.toByteArray2();
      MainApp.getGameApp().receiveData(data);
   }

   public void sendDrawAnswer(boolean accept) {
      DataWriter packet = this.newPacket();
      // 12 = 8 header bytes + four single bytes.
      this.writeHeader(packet, (byte)112, 12);
      packet.writeByte((byte)(accept ? 1 : 0));
      packet.writeByte(0);
      packet.writeByte(0);
      packet.writeByte(0);
      byte[] data = packet.toByteArray2();
      MainApp.getGameApp().receiveData(data);
   }

   public void sendBoardState(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
      DataWriter packet = this.newPacket();
      // 16 = 8 header bytes + one short + six bytes.
      this.writeHeader(packet, (byte)17, 16);
      packet.writeShortLE((short)8);
      packet.writeByte(b0);
      packet.writeByte(b1);
      packet.writeByte(b2);
      packet.writeByte(b3);
      packet.writeByte(b4);
      packet.writeByte(b5);
      byte[] data = packet.toByteArray2();
      MainApp.getGameApp().receiveData(data);
   }

   public void sendSideFlag(boolean flag) {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)20, 12);
      packet.writeIntLE(flag ? 1 : 0);
      byte[] data = packet.toByteArray2();
      MainApp.getGameApp().receiveData(data);
   }

   public void sendDrawOffer(boolean accept) {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)24, 12);
      packet.writeIntLE(accept ? 1 : 0);
      byte[] data = packet.toByteArray2();
      MainApp.getGameApp().receiveData(data);
      // Accepting also undoes the local board right after the packet is passed on.
      if (accept) {
         this.game.board.undo();
      }

   }

   public void sendTimeSync() {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)18, 8);
      byte[] data = packet.toByteArray2();
      MainApp.getGameApp().receiveData(data);
   }

   public void sendResignAck() {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)23, 8);
      byte[] data = packet.toByteArray2();
      MainApp.getGameApp().receiveData(data);
   }

   public void sendDrawRequest() {
      DataWriter packet = this.newPacket();
      this.writeHeader(packet, (byte)19, 8);
      byte[] data = packet.toByteArray2();
      MainApp.getGameApp().receiveData(data);
   }

   /**
    * Writes the length twice, as a big-endian short and as a big-endian int, with three zero bytes
    * after the command.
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
