/*
 * Runs a two-seat xiangqi-style table on a MIDP canvas. It loads the board images, lays out a
 * 9-column by 10-row grid, turns key and touch input into cursor moves and piece moves, and paints
 * the board, pieces, turn banner and clocks. Incoming requests are handed to ChessPacketHandler,
 * and moves, time settings and undo requests are sent through it. Nearly every branch keys off
 * gameState: 0 idle, 1 or 4 after startGame, 2 while the first seat edits time settings, 6 and 8
 * while settings await an answer, 10 in play, and 12 after endGame until the result panel closes.
 * The timing fields are static, so all instances share them, and zero minutes marks them as not
 * yet set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessGame extends GameTable {
  /**
   * Holds squares, piece positions, turn, colours and the selected piece. Every draw and move path
   * reads it, and resumeGame swaps in whole arrays.
   */
  public ChessBoard board;
  private FramePanel background;
  /**
   * Cursor as the player sees it: column 1..9 and row 1..10 in screen orientation, before any flip
   * for the local seat.
   */
  private int[] cursor = new int[2];
  /**
   * The cursor point after mapPosition, in board coordinates. It is recomputed after every key,
   * tap, cursor reset and game start, so it always follows the cursor.
   */
  private int[] selected = new int[2];
  /**
   * These buttons are compared by reference in dispatchEvent and passed to MessageBox as event
   * sources, so each instance must be reused rather than recreated.
   */
  protected Widget confirmButton = new RichTextItem("\u786e\u5b9a");
  protected Widget cancelButton = new RichTextItem("\u53d6\u6d88");
  protected Widget agreeButton = new RichTextItem("\u540c\u610f");
  protected Widget refuseButton = new RichTextItem("\u62d2\u7edd");
  protected Widget yesButton = new RichTextItem("\u662f");
  protected Widget noButton = new RichTextItem("\u5426");
  /**
   * Lets drawTimers advance the clock. It is cleared by resetBoard and set by updateClocks and
   * resumeGame.
   */
  public boolean clocksRunning = false;
  /**
   * While true, showMenu disables the draw item. An opponent move or resetBoard clears it.
   */
  public boolean drawOffered;
  RichTextItem drawButton = new RichTextItem("\u548c\u68cb");
  RichTextItem resignButton = new RichTextItem("\u8ba4\u8f93");
  RichTextItem undoButton = new RichTextItem("\u6094\u68cb");
  /**
   * Seconds left in the current step or read period. drawTimers recomputes it on every paint and
   * floors it at 0.
   */
  private int stepRemaining;
  /**
   * The digit strip holds 11 equal glyphs, so one glyph is a tenth-and-one of the strip width: a
   * 110-pixel strip gives 10.
   */
  private short digitWidth;
  /**
   * The countdown for the time-setup screen. startTimeSetup sets it to 60, and tickTimers lowers
   * it by one per second while gameState is 2.
   */
  private short countdownSeconds;
  public String countdownText;
  /**
   * Index of the time field being edited, 0..5. handleKey wraps it at both ends.
   */
  private byte selectedField;
  private Image boardImage;
  private Image markImage;
  private Image selectImage;
  private Image bannerImage;
  private Image digitsImage;
  private Image moveMarkImage;
  AnimatedSprite bannerSprite;
  AnimatedSprite markSprite;
  private short riverGap = 0;
  /**
   * Side of one piece image. The piece sheet has two rows, one per side, so it is half the sheet
   * height.
   */
  private short pieceSize;
  /**
   * Set to 9, -9 or 0 by onMoveReceived, and reset to 0 after a local move.
   */
  public short moveOffset = 0;
  /**
   * Pixel spacing between grid lines. It is static and written only by computeLayout.
   */
  public static short cellSize;
  private static short boardX, boardY, boardWidth, boardHeight;
  /**
   * computeLayout runs once from the constructor, using these default dimensions.
   */
  private int screenWidth = defaultWidth, screenHeight = defaultHeight;
  /**
   * Game total, per-step and read-period limits, each split into minutes and seconds. updateClocks
   * treats gameMinutes 0 as not yet configured.
   */
  public static int gameMinutes, gameSeconds, stepMinutes, stepSeconds, readMinutes,
          readSeconds;
  /**
   * paintBody draws this text directly, so every write to gameMinutes must also refresh it.
   */
  public String gameMinutesText;
  private int endType = 0;
  /**
   * Time in milliseconds of the last one-second step in tickTimers. Zero means the next call only
   * records the time.
   */
  private long lastTick = 0;
  /**
   * Chosen so that timerTick minus timeOffset equals the seconds already spent in the
   * side-to-move's current period.
   */
  private int timeOffset = 0;
  /**
   * A seconds counter that advances only while gameState is 10 and wraps from 9999 to 0.
   */
  private int timerTick = 0;
  /**
   * Seconds of game time used by the side playing colour 0 and by the side playing colour 1,
   * filled from the server array in updateClocks.
   */
  public int whiteUsed = 0;
  public int blackUsed = 0;
  public String message;
  /**
   * Reachable-square flags indexed by display column and row, not board coordinates. markReachable
   * sets them and drawPieces draws them. Being static, they are shared by all instances.
   */
  public static boolean[][] marks;
  /**
   * True after startGame, after a move by the local seat, or in resumeGame when it is not the
   * local colour's turn. False after an opponent move.
   */
  public boolean flag;
  /**
   * True while a request from this side awaits an answer. onUndoInvalid acts only while it is set.
   */
  public boolean waitingReply = false;
  /**
   * While true, tickTimers counts timerSeconds down and, at zero, refuses through the top
   * MessageBox.
   */
  public boolean challengePending = false;
  /**
   * Seconds left to answer an opponent request, starting at 30.
   */
  private short timerSeconds;
  public byte gameState;
  /**
   * Set to -1..4 by endGame. It picks the fixed message in createActionPanel, and -1 leaves the
   * text to the win, loss or draw icon state.
   */
  public byte resultCode;
  /**
   * The first two entries of the scores and the grid passed to endGame, copied into fresh arrays.
   */
  private int[] endScores = new int[2];
  private int[] toSquare = new int[2];
  private FramePanel settingsPanel;
  public ChessPacketHandler network;
  private AnimatedSprite boardSprite;
  Image playerImage;
  /**
   * Width and height of the chat panel built by getSeatPanel. seatPanelSize returns the same array
   * instance.
   */
  private static int[] panelSize = { 137, 51 };
  /**
   * Frame size of the player image sheet. getSeatPanel sets it, and showChat relies on that
   * because it reads these values after calling getSeatPanel.
   */
  int cellWidth = 0;
  int cellHeight = 0;
  /**
   * Its first text is 0, because timerSeconds still holds its default when this field is built.
   */
  RichTextItem timerLabel = new RichTextItem(String.valueOf(timerSeconds));
  AnimatedSprite digitSprite;
  /**
   * Reused by formatNumber. Each call clears it and returns a new String, so earlier results stay
   * valid.
   */
  StringBuffer buffer = new StringBuffer();

  public ChessGame() {
    super(2);
    network = new ChessPacketHandler(this);
    board = new ChessBoard();
    setImagePath("xq.pak");
    acceptsFireKey = false;
    // Sized 11 by 12 so that display indices 1..9 and 1..10, as used by the cursor and
    // markReachable, fit without offset.
    marks = new boolean[11][12];

    for (byte a = 0; a < 11; a++) {
      for (byte b = 0; b < 12; b++) {
        marks[a][b] = false;
      }
    }

    // refreshMenu runs before computeLayout, so layout-dependent painting must not happen from the
    // menu refresh.
    refreshMenu();
    wrapsSelection = true;
    computeLayout();
  }

  public void onShow() {
    System.gc();
    setSeparatorColors(null);
    // The returned array follows the order of the index list, so imgs[0] is resource 6, imgs[1] is
    // resource 1, and so on. Each image below is taken only when its field is still null, which
    // lets repeated onShow calls keep the first set.
    Image[] imgs = ResourceLoader.loadImages(
            new int[] { 6, 1, 4, 2, 0, 3, 5 }, "/xq.pak");

    if (boardImage == null) {
      boardImage = imgs[0];
      boardSprite = new AnimatedSprite(imgs[1]);
      // The board image doubles as the piece sheet. Its height holds two rows, so half the height
      // is one piece.
      pieceSize = (short) (new AnimatedSprite(boardImage).getHeight() / 2);
    }

    if (selectImage == null) {
      selectImage = imgs[3];
    }

    if (bannerImage == null) {
      bannerImage = imgs[4];
      bannerSprite = new AnimatedSprite(bannerImage);
    }

    if (digitsImage == null) {
      digitsImage = imgs[2];
      digitSprite = new AnimatedSprite(digitsImage);
      // Eleven glyphs side by side. drawTimers uses digitWidth to place both clocks and their
      // colon dots.
      digitWidth = (short) (digitSprite.getWidth() / 11);
    }

    if (markImage == null) {
      markImage = imgs[5];
      markSprite = new AnimatedSprite(markImage);
    }

    if (moveMarkImage == null) {
      moveMarkImage = imgs[6];
    }
    // Unlike the images above, the settings panel and the background are rebuilt on every onShow.
    // resetBoard then clears board and timing state.
    settingsPanel = new FramePanel(ResourceLoader.loadImages(new int[] { 20 }, "/local.pak")[0]);
    background = AboutMenu.buildBackground(width, height, 0, false);
    resetBoard();
  }

  public void onSeatAction(ItemSlot2 seat, byte action, long userId) {
    // Any seat change, including one that is not the local player's, wipes the board and the time
    // settings.
    super.onSeatAction(seat, action, userId);
    resetBoard();
  }

  public void onUndoInvalid() {
    // Acts only in play while this side waits for an answer. Otherwise the notice is dropped
    // silently.
    if (this.gameState == 10 && this.waitingReply) {
      closeDialogs();
      MessageBox.showMessage(
              "\u6094\u68cb\u8bf7\u6c42\u65e0\u6548!\n\u8d85\u8fc7\u9650\u5b9a\u6b21\u6570\u6216\u5bf9\u65b9\u5df2\u8d70\u68cb");
      refreshMenu();
    }
  }

  static int[] seatPanelSize() {
    return panelSize;
  }

  public boolean handleRequest(Object request) {
    // The request must be a ByteReader. Any other type fails with a ClassCastException.
    return network.handlePacket((ByteReader) request);
  }

  public void resetCursor() {
    // Starting cursor at column 5, row 8. For localSeat 1, mapPosition turns this into board point
    // (5,3).
    this.cursor[0] = 5;
    this.cursor[1] = 8;
    selected = mapPosition(cursor);
  }

  public boolean handleKey(int keyCode, int gameAction) {

    // The superclass gets the first chance at the key, so its bindings win over board and settings
    // handling.
    if (super.handleKey(keyCode, gameAction)) {
      return true;
    }
    // Covers state 12 as well as 10, so the cursor still moves after a game ends. The values match
    // the MIDP Canvas game actions LEFT 2, RIGHT 5, UP 1, DOWN 6 and FIRE 8, with the keypad codes
    // for 4, 6, 2, 8 and 5 as alternates.
    if (gameState >= 10) {
      if (gameAction == 2 || keyCode == 52) {
        // Moving off one edge wraps to the opposite edge: left from column 1 goes to 9, and up
        // from row 1 goes to row 10.
        if (cursor[0] - 1 >= 1) {
          cursor[0] -= 1;
        } else {
          cursor[0] = 9;
        }

      } else if (gameAction == 5 || keyCode == 54) {
        if (cursor[0] + 1 <= 9) {
          cursor[0] += 1;
        } else {
          cursor[0] = 1;
        }

      } else if (gameAction == 1 || keyCode == 50) {
        if (cursor[1] - 1 >= 1) {
          cursor[1] -= 1;
        } else {
          cursor[1] = 10;
        }

      } else if (gameAction == 6 || keyCode == 56) {
        if (cursor[1] + 1 <= 10) {
          cursor[1] += 1;
        } else {
          cursor[1] = 1;
        }

      } else if (gameAction == 8 || keyCode == 53) {
        // 0x20 marks that no piece is held. With a piece held, tapping another own piece
        // re-selects it. Otherwise a legal target sends the move and then plays it locally.
        if (board.selectedPiece != 0x20) {
          if (board.isOwnPiece(selected)) {
            clearMarks();
            board.selectedPiece = board.squares[selected[0]][selected[1]];
            markReachable(board.selectedPiece, selected);
          } else if (board.canMove(board.selectedPiece, selected)) {
            // The source coordinates and the target square's occupant are read here, before
            // board.move changes positions and squares. Swapping the two calls would send the
            // destination as the source.
            network.sendMove(board.selectedPiece,
                    board.squares[selected[0]][selected[1]],
                    (byte) board.positions[board.selectedPiece][0],
                    (byte) board.positions[board.selectedPiece][1], (byte) selected[0],
                    (byte) selected[1]);
            board.move(board.selectedPiece, selected);
            moveOffset = 0;
            clearMarks();
          }
        } else {
          // With nothing held, only an own piece can be picked. Other squares are ignored.
          if (board.isOwnPiece(selected)) {
            board.selectedPiece = board.squares[selected[0]][selected[1]];
            clearMarks();
            markReachable(board.selectedPiece, selected);
          }
        }

      }

    } else if (gameState == 2) {
      if (gameAction == 2 || keyCode == 52) {
        // selectedField cycles 0..5 in this order: gameMinutes, gameSeconds, stepMinutes,
        // stepSeconds, readMinutes, readSeconds. paintBody highlights the fields in the same order.
        if (selectedField > 0) {
          selectedField--;
        } else {
          selectedField = 5;
        }
      } else if (gameAction == 5 || keyCode == 54) {
        if (selectedField < 5) {
          selectedField++;
        } else {
          selectedField = 0;
        }
      } else if (gameAction == 1 || keyCode == 50) {
        // Game minutes wrap from 59 to 1, so the game limit never reaches zero minutes.
        if (selectedField == 0) {
          if (gameMinutes < 59) {
            gameMinutes++;
          } else {
            gameMinutes = 1;
          }
          gameMinutesText = formatNumber(gameMinutes);
        } else {
          switch (selectedField) {
            case 1:
              if (gameSeconds < 59) {
                gameSeconds++;
              } else {
                gameSeconds = 0;
              }
              break;
            case 2:
              if (stepMinutes < 59) {
                stepMinutes++;
              } else {
                // Step time keeps at least 30 seconds. From 59 minutes, with stepSeconds 10, the
                // minutes wrap to 1, giving 1:10. With stepSeconds 40 they wrap to 0, giving 0:40.
                stepMinutes = stepSeconds >= 30 ? 0x0 : 0x1;
              }
              break;
            case 3:
              if (stepSeconds < 59) {
                stepSeconds++;
              } else {
                // The seconds wrap to 30 when minutes are 0, so 0:59 goes to 0:30, never to 0:00.
                stepSeconds = stepMinutes > 0 ? 0x0 : 0x1e;
              }
              break;
            case 4:
              if (readMinutes < 59) {
                readMinutes++;
              } else {
                // The read period follows the same 30-second minimum as the step time.
                readMinutes = readSeconds >= 30 ? 0 : 1;
              }
              break;
            case 5:
              if (readSeconds < 59) {
                readSeconds++;
              } else {
                readSeconds = readMinutes > 0 ? 0 : 0x1e;
              }
          }
        }
      } else if (gameAction == 6 || keyCode == 56) {
        if (selectedField == 0) {
          if (gameMinutes > 1) {
            gameMinutes--;
          } else {
            gameMinutes = 59;
          }
          gameMinutesText = formatNumber(gameMinutes);
        } else {
          switch (selectedField) {
            case 1:
              if (gameSeconds > 0) {
                gameSeconds--;
              } else {
                gameSeconds = 59;
              }
              break;
            case 2:
              // Decreasing keeps the same floors as increasing. Example: step 1:10, down on
              // minutes hits the floor of 1, because seconds are under 30, and wraps to 59:10.
              if (stepMinutes > (stepSeconds >= 30 ? 0x0 : 0x1)) {
                stepMinutes--;
              } else {
                stepMinutes = 59;
              }
              break;
            case 3:
              // With 0 minutes the seconds cannot drop below 30. So 0:30, down on seconds, wraps
              // to 0:59.
              if (stepSeconds > (stepMinutes > 0 ? 0 : 30)) {
                stepSeconds--;
              } else {
                stepSeconds = 59;
              }
              break;
            case 4:
              if (readMinutes > (readSeconds >= 30 ? 0 : 1)) {
                readMinutes--;
              } else {
                readMinutes = 59;
              }
              break;
            case 5:
              if (readSeconds > (readMinutes > 0 ? 0 : 30)) {
                readSeconds--;
              } else {
                readSeconds = 59;
              }
          }
        }
      }
    }
    // Runs after every key, handled or not, and the method reports every key as consumed.
    selected = mapPosition(cursor);
    return true;
  }

  public boolean handlePress(int x, int y) {
    if (super.handlePress(x, y)) {
      return true;
    }
    // Adding half a cell rounds to the nearest grid line. Example: cellSize 26, boardX 16, x 40
    // gives (40-16+13)/26+1 = 2, the line at x 42.
    cursor[0] = (byte) ((x - boardX + cellSize / 2) / cellSize + 1);
    cursor[1] = (byte) ((y - boardY + cellSize / 2) / cellSize + 1);
    // A tap off the board is clamped to columns 1..9 and rows 1..10, the values handleKey also
    // allows.
    if (cursor[0] > 9) {
      cursor[0] = 9;
    }
    if (cursor[1] > 10) {
      cursor[1] = 10;
    }
    // Taps left of or above the board give 0 or less, because integer division truncates toward
    // zero. These clamp to 1.
    cursor[0] = Math.max(cursor[0], 1);
    cursor[1] = Math.max(cursor[1], 1);

    selected = mapPosition(cursor);
    // A tap then acts as the fire key on that point. It selects or moves only when gameState is 10
    // or more.
    handleKey(53, 8);
    return true;
  }

  protected void showChat(ItemSlot2 seat,
          String chatMessage) {
    // Null seats, null messages and empty messages are ignored.
    if (seat == null || chatMessage == null || chatMessage.length() == 0) {
      return;
    }
    // Panel 0 is placed above the local seat and panel 1 below the opponent seat.
    Widget slot = getSeatPanel(seat.seatIndex == mySeat ? 0 : 1);
    // Any earlier chat panel for this seat is removed first, so each seat shows at most one.
    if (seatLabels[seat.seatIndex] != null) {
      removeChild(seatLabels[seat.seatIndex]);
    }
    seatLabels[seat.seatIndex] = slot;
    TextEditor editor = new CacheSlotCleaner(this, slot, seat);
    editor.setMargins(0, 0);
    editor.setTextColor(8110591);
    editor.setRepeat(true, 3000);
    // The line is tall enough for both an expression cell and a text line.
    int h = Math.max(ExpressionPanel.cellHeight, BaseApp.font.getHeight());
    editor.getTextView().setFixedLineHeight(h);
    // The text fills the panel width minus one image frame and is offset by half a frame.
    // cellWidth is valid here because getSeatPanel set it above.
    editor.setSize(panelSize[0] - cellWidth, editor.marginY * 2 + h);
    editor.setTextLayout(chatMessage, true);
    editor.getTextView().setMode(Graphics.HCENTER);
    editor.setPosition(cellWidth / 2, (cellHeight - editor.getHeight()) / 2);
    slot.addChild(editor);
    bindSeatPanel(seat, seatLabels[seat.seatIndex]);
    // The chat panel is display-only, so it is disabled before being added.
    slot.enabled = false;
    addChild(slot);
  }

  public Widget getSeatPanel(int seatIndex) {
    if (playerImage == null) {
      // Loaded once and kept for later panels.
      playerImage = ResourceLoader.loadImages(new int[] { 25 },
              "/jceLord.pak")[0];
    }
    final int cols = 7;
    // The sheet is a single row of seven equal frames.
    cellWidth = playerImage.getWidth() / cols;
    cellHeight = playerImage.getHeight();
    AnimatedSprite sprite = new AnimatedSprite();
    sprite.setRegionGrid(playerImage, 0, 0, cellWidth * cols, cellHeight,
            cols, 1);
    ButtonBar panel = new ButtonBar(this, sprite, seatIndex, cellWidth,
            cellHeight);

    panel.setSize(panelSize[0], panelSize[1]);
    int offsetX;
    int offsetY;
    switch (seatIndex) {
      case 0:
        // Centres four frames' width inside the 137-pixel panel. Example: cellWidth 20 gives
        // (137-80)/2 = 28, so the panel starts 28 pixels left of the seat.
        offsetX = (panelSize[0] - (4 * cellWidth)) / 2;
        offsetY = panelSize[1];
        // The local panel sits one panel height above its seat, and the opponent panel one panel
        // height below its seat. Other seat indexes leave the panel at its default position.
        panel.setPosition(seats[mySeat].getX() - offsetX,
                seats[mySeat].getY() - offsetY);
        break;
      case 1:
        offsetX = (panelSize[0] - (4 * cellWidth)) / 2;
        offsetY = panelSize[1];
        panel.setPosition(seats[1 - mySeat].getX() - offsetX,
                seats[1 - mySeat].getY() + offsetY);
        break;
    }
    return panel;
  }

  public void endGame(int type, int[] scores, int[] grid2,
          boolean byTimeout, byte seat) {
    // A second end notice in the idle state is ignored.
    if (gameState == 0) {
      return;
    }
    gameStarted = false;
    stopCountdown();
    closeDialogs();
    endType = 0;
    // Only the first two entries of scores and grid2 are read, so each needs at least two
    // elements.
    endScores = new int[2];
    toSquare = new int[2];
    endType = type;
    endScores[0] = scores[0];
    endScores[1] = scores[1];
    toSquare[0] = grid2[0];
    toSquare[1] = grid2[1];
    resultCode = -1;
    // Result codes: 0 or 1 for type 4 with byTimeout, depending on whether seat is the local
    // seat. 4 is type 6 for the local seat. 2 is type 1. 3 is type 5, or a seat of 2 or more.
    // -1 leaves the text to the icon state in createActionPanel.
    if (endType == 4 || endType == 6) {
      // Type 6 for a seat other than the local one, with a seat under 2, leaves resultCode at -1.
      if (seat < 2) {
        if (endType == 4 && byTimeout) {
          if (seat == mySeat) {
            resultCode = 0;
          } else {
            resultCode = 1;
          }
        } else if (endType == 6 && seat == mySeat) {
          resultCode = 4;
        }
      } else {
        resultCode = 3;
      }
    } else if (endType == 1) {
      resultCode = 2;
    } else if (endType == 5) {
      resultCode = 3;
    }
    // resetBoard puts gameState to 0 unless it is already 12. Setting 12 last makes the ended
    // state stick. endType and resultCode survive the reset for createActionPanel.
    super.resetGame();
    resetBoard();
    gameState = 12;
  }

  public ActionPanel createActionPanel() {
    waitingReply = false;
    ActionPanel container = new ActionPanel();
    container.setSize(width, height);
    container.setPosition(0, 0);
    Image[] resources = ResourceLoader.loadImages(
            new int[] { 49 }, "/jceLord.pak");
    FramePanel frame = new FramePanel(resources[0]);
    frame.setSize(width, height);
    frame.setPosition(0, 0);

    Image[] localImages = ResourceLoader.loadImages(
            new int[] { 14 }, "/local.pak");
    FramePanel resultPanel = new FramePanel(localImages[0]);
    // The result strip spans the width less 14 pixels per side and a quarter of the height,
    // starting at mid-height. The icons sit just above it.
    resultPanel.setSize(width - 28, height >> 2);
    resultPanel.setPosition(14, height >> 1);
    Image[] icons = ResourceLoader.loadImages(new int[] { 29, 27, 28 },
            "/local.pak");
    AnimatedSprite myIcon = new AnimatedSprite();
    AnimatedSprite oppIcon = new AnimatedSprite();
    // Both icon images have three frames, which hold the draw, loss and win states.
    myIcon.setImage(icons[0], 3);
    oppIcon.setImage(icons[1], 3);
    int state;
    // Here endScores holds the score per seat. A win or loss icon needs both seats non-zero: a
    // positive local value picks frame 2, otherwise frame 1. End type 2 picks frame 0, and anything
    // else uses the third icon image.
    if (endType == 4 && endScores[mySeat] != 0
            && endScores[1 - mySeat] != 0) {
      if (endScores[mySeat] > 0) {
        state = 2;
      } else {
        state = 1;
      }
    } else if (endType == 2) {
      state = 0;
    } else {
      state = 4;
    }
    if (state < 4) {
      myIcon.setFrame(state);
      myIcon.setPosition(14,
              (height >> 1) - myIcon.getHeight());
      oppIcon.setFrame(state);
    } else {
      // For other end types the local icon switches to the single-frame third image.
      myIcon.setImage(icons[2], 1);
      myIcon.setPosition(14,
              (height >> 1) - myIcon.getHeight());
      oppIcon.setFrame(0);
    }

    oppIcon.setPosition(myIcon.getWidth() + 10,
            (height >> 1) - oppIcon.getHeight());
    frame.addChild(myIcon);
    frame.addChild(oppIcon);
    RichTextItem message = new RichTextItem();
    // Codes 0..4 take a fixed message. Code -1 takes its text from the icon state, and with state
    // 4 it leaves the text empty.
    if (resultCode >= 0 && resultCode <= 4) {
      if (resultCode == 0) {
        message.setText("\u5bf9\u5bb6\u8d85\u65f6!");
      } else if (resultCode == 1) {
        message.setText("\u672c\u5bb6\u8d85\u65f6!");
      } else if (resultCode == 2) {
        message.setText("\u8d85\u8fc7200\u6b65\uff0c\u65e0\u6548\u68cb\u5c40!");
      } else if (resultCode == 3) {
        message.setText("\u65e0\u6548\u68cb\u5c40!");
      } else {
        message.setText("\u5bf9\u5bb6\u9003\u8dd1!");
      }
    } else if (resultCode == -1) {
      if (state == 0) {
        message.setText("\u548c\u68cb!");
      } else if (state == 1) {
        message.setText("\u8f93\u4e86......");
      } else if (state == 2) {
        message.setText("\u8d62\u4e86!");
      }
    } else {
      if (state == 4) {
        message.setText("\u65e0\u6548\u68cb\u5c40!");
      }
    }

    message.textColor = 8110591;
    message.setSize(resultPanel.getWidth(), resultPanel.getHeight());
    message.setMode(Graphics.HCENTER);
    resultPanel.addChild(message);
    container.addChild(frame);
    container.addChild(resultPanel);
    return container;
  }

  public void onMoveReceived(byte toX,
          byte toY, byte piece, byte seat) {
    // Only opponent moves are applied here. The local seat's own move was already played in
    // handleKey before it was sent.
    if (seat != GameTable.mySeat) {
      int[] to = new int[2];

      to[0] = toX;
      to[1] = toY;
      board.move(piece, to);
      waitingReply = false;
      // Any opponent move also drops a pending draw offer and the wait for a reply.
      drawOffered = false;
      this.flag = false;
    } else {
      this.flag = true;
    }

    if (seat != board.currentSide()) {
      // Nine one way or the other, depending on which colour is now to move, when the mover is not
      // the side to move.
      moveOffset = (short) ((board.currentSide() == 0) ? 9 : (board.currentSide() == 1) ? -9 : 0);
    } else {
      moveOffset = 0;
    }
  }

  public void updateClocks(long[] times, int gameTime, int stepTime, int readTime) {
    closeDialogs();

    // The settings are filled only while they are still zero, as after resetGame. Example:
    // gameTime 1200 gives gameMinutes 20 and gameSeconds 0.
    if (gameMinutes == 0) {
      gameMinutes = gameTime / 60;
      gameMinutesText = formatNumber(gameMinutes);
      gameSeconds = gameTime % 60;
      stepMinutes = stepTime / 60;
      stepSeconds = stepTime % 60;
      readMinutes = readTime / 60;
      readSeconds = readTime % 60;
    }

    // Once a side's used time reaches this limit, its clock counts the read period instead of the
    // step.
    int gameLimit = gameMinutes * 60 + gameSeconds;

    // The array holds, per seat, used time at [seat], step time at [seat+2] and read time at
    // [seat+4]. It is remapped here by colour, because colour 0 is whichever seat moved first.
    if (times != null && times.length == 6) {
      int whiteStep;
      int whiteRead;
      int blackStep;
      int blackRead;
      if (board.myColor == 0) {
        whiteUsed = (int) times[board.localSeat];
        whiteStep = (int) times[board.localSeat + 2];
        whiteRead = (int) times[board.localSeat + 4];
        blackUsed = (int) times[(board.localSeat + 1) % 2];
        blackStep = (int) times[(board.localSeat + 1) % 2 + 2];
        blackRead = (int) times[(board.localSeat + 1) % 2 + 4];
      } else {
        blackUsed = (int) times[board.localSeat];
        blackStep = (int) times[board.localSeat + 2];
        blackRead = (int) times[board.localSeat + 4];
        whiteUsed = (int) times[(board.localSeat + 1) % 2];
        whiteStep = (int) times[(board.localSeat + 1) % 2 + 2];
        whiteRead = (int) times[(board.localSeat + 1) % 2 + 4];
      }
      if (board.turn == 0) {
        // Example: timerTick 100 and whiteStep 15 give timeOffset 85. drawTimers then computes
        // elapsed 15 and counts on from there.
        timeOffset = timerTick - (whiteUsed >= gameLimit
                ? whiteRead : whiteStep);
      } else {
        timeOffset = timerTick - (blackUsed >= gameLimit
                ? blackRead : blackStep);
      }
    }
    // The first clock update after setup starts the game.
    if (gameState < 10) {
      gameState = 10;
      closeDialogs();
      clocksRunning = true;
      setButtons(menuCmd, null);
    }

  }

  public void layout() {
    super.layout();
    // Clocks advance only through layout passes. Each call moves them at most one second, however
    // long has passed since lastTick.
    tickTimers();
  }

  private void tickTimers() {
    long now = System.currentTimeMillis();
    if (lastTick == 0) {
      lastTick = now;
    } else if (now - lastTick > 1000) {
      lastTick = now;
      if (gameState == 2) {
        if (countdownSeconds > 0) {
          countdownSeconds--;
        }
        if (countdownSeconds == 0) {
          // The time-setup countdown ran out. The game is ended with a box that carries lobbyToken
          // as its data.
          gameState = 12;
          MessageBox mb = new MessageBox(null,
                  this, lobbyToken);
          mb.createLabel(
                  "\u60a8\u7684\u65f6\u95f4\u8bbe\u7f6e\u5012\u8ba1\u65f6\u5230\u4e86\n\u6309\u786e\u5b9a\u5c06\u8fd4\u56de\u4e13\u533a\u5217\u8868!");
          mb.setButtons(confirmButton, null);
          mb.setParent(this);
          countdownSeconds = 0;
        }
        // Refreshed each second so paintBody shows the current value.
        countdownText = formatNumber(countdownSeconds);
      }
      // While a request or challenge awaits an answer, the counter runs down once per second. At
      // zero it answers by passing refuseButton to the top MessageBox, which clears challengePending.
      if (challengePending) {
        if (timerSeconds > 0) {
          --timerSeconds;
          timerLabel.setText(String.valueOf(timerSeconds));
        } else {
          Widget top = getTopOverlay();
          if (top instanceof MessageBox) {
            ((MessageBox) top).dispatchEvent(refuseButton, null);
          }
        }
      }
      if (gameState == 10) {
        // Keeps timerTick within 0..9999. drawTimers corrects the wrap by adding 10000.
        timerTick = (timerTick < 9999) ? timerTick + 1 : 0;
      }
    }
  }

  public void setTimes(int gameMin, int gameSec, int stepMin,
          int stepSec, int readMin, int readSec) {
    // A new set of limits also zeroes both sides' used time.
    gameMinutes = gameMin;
    gameMinutesText = formatNumber(gameMinutes);
    gameSeconds = gameSec;
    stepMinutes = stepMin;
    stepSeconds = stepSec;
    readMinutes = readMin;
    readSeconds = readSec;
    whiteUsed = 0;
    blackUsed = 0;
  }

  public void onTimeResponse(boolean accepted) {
    closeDialogs();
    // Accepted settings enter play at once. clocksRunning stays as it was until updateClocks or
    // resumeGame sets it.
    waitingReply = true;
    if (accepted) {
      gameState = 10;
      closeDialogs();
    } else {
      // No game was played, so the table change of the box below shows no result panel.
      gameStarted = false;
      MessageBox mb = new MessageBox(null,
              this, changeTableCmd);
      mb.setButtons(confirmButton, null);
      mb.createLabel(
              "\u5bf9\u65b9\u62d2\u63a5\u60a8\u7684\u65f6\u95f4\u8bbe\u7f6e!");
      mb.confirmParent();
    }
    setButtons(menuCmd, null);
  }

  public void challengeTimeSettings(int gameMin, int gameSec,
          int stepMin, int stepSec, int readMin, int readSec) {
    MessageBox mb;
    closeDialogs();
    gameMinutes = gameMin;
    gameMinutesText = formatNumber(gameMinutes);
    gameSeconds = gameSec;
    stepMinutes = stepMin;
    stepSeconds = stepSec;
    readMinutes = readMin;
    readSeconds = readSec;
    // State 6 means the opponent's settings await a local answer. The 30-second label counts down
    // in tickTimers, and at zero tickTimers refuses.
    gameState = 6;
    timerSeconds = 30;
    timerLabel.setText(String.valueOf(timerSeconds));

    mb = new StartWaitDialog(this,
            "\u5bf9\u65b9\u65f6\u95f4\u8bbe\u7f6e", this, null);

    // Pins the countdown to the dialog's top-right corner.
    timerLabel.setPosition(mb.getWidth() - 25, 8);
    timerLabel.textColor = 0xffffff;
    mb.addChild(timerLabel);
    mb.setButtons(agreeButton, refuseButton);
    mb.setCancelData(lobbyToken);

    // Values under 10 get a leading zero. Example: step 2 minutes 0 seconds shows as 02:00. Game
    // minutes come from gameMinutesText, which was refreshed above.
    mb.createLabel(
            "\u5c40\u65f6:"
            + (gameMinutes > 9 ? "" + gameMinutesText : "0" + gameMinutesText)
            + ":"
            + (gameSeconds > 9 ? gameSeconds + "" : "0" + gameSeconds)
            + "\u5206\u949f\n\u6b65\u65f6:"
            + (stepMinutes > 9 ? stepMinutes + "" : "0"
            + stepMinutes)
            + ":"
            + (stepSeconds > 9 ? stepSeconds + "" : "0"
            + stepSeconds)
            + "\u5206\u949f\n\u8bfb\u79d2:"
            + (readMinutes > 9 ? readMinutes + "" : "0"
            + readMinutes)
            + ":"
            + (readSeconds > 9 ? readSeconds + "" : "0"
            + readSeconds) + "\u5206\u949f");

    challengePending = true;
    mb.confirmParent();
    setButtons(menuCmd, null);
  }

  public void resumeGame(byte[][] squares, int[][] positions, int[] lastFrom, int[] lastTo, byte turn, byte firstSeat) {
    // resetForNewGame calls board.reset, so it must run before the arrays below are installed.
    // Otherwise the restored position would be wiped.
    resetForNewGame();
    gameState = 10;
    board.squares = squares;
    board.positions = positions;
    // rebuild runs after both squares and positions are replaced, so it sees the restored pair
    // together.
    board.rebuild();
    board.lastFrom = lastFrom;
    board.lastTo = lastTo;
    board.turn = turn;
    board.firstSeat = firstSeat;
    board.localSeat = (byte) mySeat;
    // The seat that moved first plays colour 0.
    if (firstSeat == (byte) mySeat) {
      board.myColor = 0;
    } else {
      board.myColor = 1;
    }
    resetCursor();
    board.started = true;
    gameStarted = true;
    clocksRunning = true;
    this.flag = (turn != board.myColor);
    setButtons(menuCmd, null);
  }

  public void startTimeSetup() {
    // Only the seat that moves first edits the time settings. The other seat waits in startGame.
    if (board.localSeat != board.firstSeat) {
      return;
    }
    closeDialogs();
    gameState = 2;
    // Defaults are 20:00 for the game, 2:00 per step and 1:00 for the read period. The 60-second
    // countdown runs in tickTimers.
    gameMinutes = 20;
    gameMinutesText = formatNumber(gameMinutes);
    gameSeconds = 0;
    stepMinutes = 2;
    stepSeconds = 0;
    readMinutes = 1;
    readSeconds = 0;
    countdownSeconds = 60;
    countdownText = formatNumber(countdownSeconds);
    selectedField = 0;
    setButtons(confirmButton, cancelButton);
  }

  public void showRequestDialog(byte requestType) {
    // No dialog opens once the table has been disposed.
    if (disposed) {
      return;
    }
    // Types 10 and 20 open a two-button answer dialog with a 30-second auto-refuse. Type 1 is the
    // notice that dispatchEvent raises when the step time exceeds the game time. Other types do
    // nothing.
    if (requestType == 10 || requestType == 20) {
      if (requestType == 10) {
        MessageBox mb = new AnswerDialog(this,
                "\u5bf9\u65b9\u8bf7\u6c42", this, null);
        mb.setButtons(agreeButton, refuseButton);
        mb.createLabel(
                "\u5bf9\u65b9\u8bf7\u6c42\u548c\u68cb!");
        timerSeconds = 30;
        challengePending = true;
        mb.confirmParent();
      } else {
        MessageBox mb = new ToggleConfirmDialog(
                this, "\u5bf9\u65b9\u8bf7\u6c42",
                this, null);
        mb.setButtons(agreeButton, refuseButton);
        mb.createLabel(
                "\u5bf9\u65b9\u8bf7\u6c42\u6094\u68cb!");
        timerSeconds = 30;
        challengePending = true;
        mb.confirmParent();
      }
    } else if (requestType == 1) {
      MessageBox.showMessage("\u6b65\u65f6\u8bbe\u7f6e\u4e0d\u80fd\u8d85\u8fc7\u5c40\u65f6!");
    }
  }

  private void resetBoard() {
    // A fuller reset than resetForNewGame: it also stops the clocks, clears reachable marks and
    // any draw offer, and refreshes the menu.
    message = null;
    clocksRunning = false;
    board.reset();
    clearMarks();
    resetCursor();
    gameMinutes = 0;
    gameSeconds = 0;
    stepMinutes = 0;
    stepSeconds = 0;
    readMinutes = 0;
    readSeconds = 0;
    // State 12 is kept, so a finished game still shows its result.
    if (gameState != 12) {
      gameState = 0;
    }
    waitingReply = false;
    drawOffered = false;
    refreshMenu();
  }

  private void markReachable(byte piece, int[] position) {
    // Marks need the mark image, which onShow loads. Before that the call does nothing.
    if (markImage == null) {
      return;
    }

    int[] pos = new int[2];

    // Loops over display indices and maps each point to board coordinates only for canMove, so
    // marks stay indexed by display position. The method never clears old marks, which is why both
    // callers in handleKey call clearMarks first.
    for (int a = 1; a < ChessBoard.GRID.length; a++) {
      for (int b = 1; b < ChessBoard.GRID[a].length; b++) {
        pos[0] = a;
        pos[1] = b;
        pos = mapPosition(pos);
        if (board.canMove(piece, pos)) {
          marks[a][b] = true;
        }
      }
    }

  }

  public void clearMarks() {
    for (byte a = 0; a < marks.length; a++) {
      for (byte b = 0; b < marks[a].length; b++) {
        marks[a][b] = false;
      }
    }
  }

  // Flips board coordinates when the local player sits on the other side.
  private int[] mapPosition(int[] gridPos) {
    // Always returns a new array, so callers may keep or change the result.
    int[] mapped = new int[2];

    if (board.localSeat == 1) {
      // For localSeat 1, columns 1..9 become 9..1 and rows 1..10 become 10..1. Example: (1,1) maps
      // to (9,10). Applying it twice gives back the input.
      mapped[0] = 10 - gridPos[0];
      mapped[1] = 11 - gridPos[1];
    } else {
      mapped[0] = gridPos[0];
      mapped[1] = gridPos[1];
    }
    return mapped;
  }

  private void computeLayout() {
    riverGap = 0;
    // Nine columns need eight gaps, which is why the board is eight cells wide and nine cells
    // tall. Example on a 240 by 320 screen: cellSize 26, boardWidth 208, boardX 16, boardY
    // (320-32-234)/2 = 27.
    cellSize = (short) ((screenWidth - 6) / 9);
    boardWidth = (short) (8 * cellSize);
    // riverGap is an extra gap added below the fifth row. It is 0 here, so all rows are
    // evenly spaced.
    boardHeight = (short) (9 * cellSize + riverGap);
    boardX = (short) ((screenWidth - boardWidth) / 2);
    boardY = (short) ((screenHeight - 32 - boardHeight) / 2);
  }

  private final void drawBoardLines(Graphics g) {
    g.setColor(5390374);

    // Decorative frame ornaments around the screen edge.
    int x = 3;
    int y = 4;
    // Coordinates change inside the argument lists. Java evaluates arguments left to right, so
    // drawLine(x, y++, x, y) starting at y 4 draws from y 4 to y 5. Reordering arguments moves the
    // ornaments.
    g.drawLine(x, y++, x, y);
    g.drawLine(x, y, x += 2, y);
    g.drawLine(x, y, x, y -= 3);
    g.drawLine(x, y, x -= 4, y);
    g.drawLine(x, y, x, y += 5);
    g.drawLine(x, y, x += 6, y);
    g.drawLine(x, y, x, y -= 5);
    g.drawLine(x, y, x += 2, y);
    g.drawLine(x, y, x, y += 2);
    g.drawLine(x, y, x += 2, y);
    g.drawLine(x, y, x, y -= 2);
    x++;
    g.drawLine(x, y, x = screenWidth - 12, y);
    y++;
    g.drawLine(x, y++, x, y);
    g.drawLine(x, y, x += 2, y);
    g.drawLine(x, y, x, y -= 2);
    g.drawLine(x, y, x += 2, y);
    g.drawLine(x, y, x, y += 5);
    g.drawLine(x, y, x += 6, y);
    g.drawLine(x, y, x, y -= 5);
    g.drawLine(x, y, x -= 4, y);
    g.drawLine(x, y, x, y += 3);
    g.drawLine(x, y, x += 2, y);
    g.drawLine(x, y--, x, y);
    x += 2;
    y += 5;
    g.drawLine(x, y, x, y = screenHeight - 40);
    x -= 2;
    y += 5;
    g.drawLine(x, y--, x, y);
    g.drawLine(x, y, x -= 2, y);
    g.drawLine(x, y, x, y += 3);
    g.drawLine(x, y, x += 4, y);
    g.drawLine(x, y, x, y -= 5);
    g.drawLine(x, y, x -= 6, y);
    g.drawLine(x, y, x, y += 5);
    g.drawLine(x, y, x -= 2, y);
    g.drawLine(x, y, x, y -= 2);
    g.drawLine(x, y, x -= 2, y);
    g.drawLine(x, y, x, y += 2);
    g.drawLine(x, y, 12, y);
    x = 3;
    y -= 2;
    g.drawLine(x, y--, x, y);
    g.drawLine(x, y, x += 2, y);
    g.drawLine(x, y, x, y += 3);
    g.drawLine(x, y, x -= 4, y);
    g.drawLine(x, y, x, y -= 5);
    g.drawLine(x, y, x += 6, y);
    g.drawLine(x, y, x, y += 5);
    g.drawLine(x, y, x += 2, y);
    g.drawLine(x, y, x, y -= 2);
    g.drawLine(x, y, x += 2, y);
    g.drawLine(x, y, x, y += 2);
    x -= 10;
    y -= 7;
    g.drawLine(x, y, x, 9);

    g.setColor(3546898);
    g.drawLine(boardX, boardY, boardX, boardY + boardHeight);
    g.drawLine(boardX + boardWidth, boardY, boardX + boardWidth,
            boardY + boardHeight);

    // Ten horizontal lines; lines after index 4 are shifted down by riverGap.
    for (int a1 = 0; a1 < 10; a1++) {
      g.drawLine(boardX, boardY + a1 * cellSize + (a1 > 4 ? riverGap : 0),
              boardX + boardWidth,
              boardY + a1 * cellSize + (a1 > 4 ? riverGap : 0));
    }

    // The inner verticals stop at row index 4 and restart at row index 5, which leaves the river
    // band without columns.
    for (int a1 = 1; a1 < 8; a1++) {
      g.drawLine(boardX + a1 * cellSize, boardY,
              boardX + a1 * cellSize, boardY + 4 * cellSize);
      g.drawLine(boardX + a1 * cellSize,
              boardY + 5 * cellSize + riverGap,
              boardX + a1 * cellSize, boardY + boardHeight);
    }

    // A double outer frame, 2 and 3 pixels outside the grid.
    g.drawLine(boardX - 2, boardY - 2, boardX + 2 + boardWidth, boardY - 2);
    g.drawLine(boardX + 2 + boardWidth, boardY - 2, boardX + 2 + boardWidth,
            boardY + 2 + boardHeight);
    g.drawLine(boardX + 2 + boardWidth, boardY + 2 + boardHeight, boardX - 2,
            boardY + 2 + boardHeight);
    g.drawLine(boardX - 2, boardY + 2 + boardHeight, boardX - 2, boardY - 2);

    g.drawLine(boardX - 3, boardY - 3, boardX + 3 + boardWidth, boardY - 3);
    g.drawLine(boardX + 3 + boardWidth, boardY - 3, boardX + 3 + boardWidth,
            boardY + 3 + boardHeight);
    g.drawLine(boardX + 3 + boardWidth, boardY + 3 + boardHeight, boardX - 3,
            boardY + 3 + boardHeight);
    g.drawLine(boardX - 3, boardY + 3 + boardHeight, boardX - 3, boardY - 3);

    // Palace diagonals.
    g.drawLine(boardX + 3 * cellSize, boardY, boardX + 5 * cellSize,
            boardY + 2 * cellSize);
    g.drawLine(boardX + 5 * cellSize, boardY, boardX + 3 * cellSize,
            boardY + 2 * cellSize);
    g.drawLine(boardX + 3 * cellSize, boardY + 7 * cellSize + riverGap,
            boardX + 5 * cellSize, boardY + boardHeight);
    g.drawLine(boardX + 5 * cellSize, boardY + 7 * cellSize + riverGap,
            boardX + 3 * cellSize, boardY + boardHeight);

    // Position markers for cannons and soldiers.
    int left = boardX + 2 * cellSize;
    int markerY = boardY + 3 * cellSize;

    // Each pass draws four small corner brackets around one intersection. The shifts cancel, so
    // after drawing, left is back where it started less 4 and markerY is back where it started.
    // Passes 0..2 step two cells right along row 3, and pass 2 jumps to column 2 of row 6.
    for (int a1 = 0; a1 < 6; a1++) {
      left -= 4;
      markerY -= 2;
      g.drawLine(left, markerY, left += 2, markerY);
      g.drawLine(left, markerY, left, markerY -= 2);
      left += 4;
      g.drawLine(left, markerY, left, markerY += 2);
      g.drawLine(left, markerY, left += 2, markerY);
      markerY += 4;
      g.drawLine(left, markerY, left -= 2, markerY);
      g.drawLine(left, markerY, left, markerY += 2);
      left -= 4;
      g.drawLine(left, markerY, left, markerY -= 2);
      g.drawLine(left, markerY, left -= 2, markerY);
      if (a1 == 2) {
        left = boardX + 2 * cellSize;
        markerY = boardY + 6 * cellSize + riverGap;
      } else {
        left += 4 + 2 * cellSize;
        markerY -= 2;
      }
    }

    // Half markers on the left edge.
    left = boardX;
    markerY = boardY + 3 * cellSize;

    // Only the inward-facing brackets are drawn at the edge columns, once on row 3 and once on row
    // 6.
    for (int a1 = 0; a1 < 2; a1++) {
      left += 2;
      markerY -= 4;
      g.drawLine(left, markerY, left, markerY += 2);
      g.drawLine(left, markerY, left += 2, markerY);
      markerY += 4;
      g.drawLine(left, markerY, left -= 2, markerY);
      g.drawLine(left, markerY, left, markerY += 2);
      if (a1 == 0) {
        left = boardX;
        markerY = boardY + 6 * cellSize + riverGap;
      }
    }

    // Half markers on the right edge.
    int right = boardX + 8 * cellSize;
    markerY = boardY + 3 * cellSize;

    for (int a1 = 0; a1 < 2; ++a1) {
      right -= 2;
      markerY -= 4;
      g.drawLine(right, markerY, right, markerY += 2);
      g.drawLine(right, markerY, right -= 2, markerY);
      markerY += 4;
      g.drawLine(right, markerY, right += 2, markerY);
      g.drawLine(right, markerY, right, markerY += 2);
      if (a1 == 0) {
        right = boardX + 8 * cellSize;
        markerY = boardY + 6 * cellSize + riverGap;
      }
    }
  }

  private void drawBanner(Graphics g) {
    if (gameState == 10) {
      int width = bannerSprite.getWidth();
      int height = bannerSprite.getHeight();
      // The banner holds two halves side by side. The clip shows a half-width window centred on
      // the screen in the river band.
      int centerX = screenWidth / 2 - width / 4;

      g.setClip(
              centerX,
              boardY + 4 * cellSize
              + (cellSize + riverGap) / 2
              - height / 2, width / 2, height);
      // On the local colour's turn the image shifts left by half its width, so the right half
      // shows in the window. Otherwise the left half shows.
      g.drawImage(bannerImage, centerX
              - ((board.turn == board.myColor) ? width / 2 : 0), boardY
              + 4
              * cellSize
              + (cellSize + riverGap)
              / 2 - height / 2,
              Graphics.TOP | Graphics.LEFT);
      // The full-screen clip is restored so later painting is not cut off.
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  public void startGame() {
    super.startGame();
    gameState = 1;
    this.flag = true;
    // finished is static on ChessBoard, so this clears it for every board.
    ChessBoard.finished = false;
    gameStarted = true;

    // The second-moving side waits in state 4 behind a box with no buttons, until
    // challengeTimeSettings replaces it. The first side stays in state 1.
    if (board.myColor == 1) {
      gameState = 4;
      waitingReply = true;
      MessageBox mb = new MessageBox(
              "\u7b49\u5f85\u5bf9\u65b9\u8bbe\u7f6e\u65f6\u95f4!", this,
              null);
      mb.setButtons(null, null);
      mb.createLabel(
              "\u7b49\u5f85\u5bf9\u65b9\u8bbe\u7f6e\u65f6\u95f4!");
      mb.confirmParent();
    }
    // Recomputed because setSide may have just changed localSeat, which changes how the cursor
    // maps.
    selected = mapPosition(this.cursor);
    setButtons(menuCmd, null);
  }

  public void setSide(byte firstSeat) {
    board.firstSeat = firstSeat;
    board.localSeat = (byte) mySeat;
    // setSide must run before startGame, because startGame branches on myColor.
    board.myColor = (byte) ((board.localSeat == firstSeat) ? 0 : 1);
    board.setup();
    startGame();
  }

  public void showMenu() {
    MenuScreen userMenu = new MenuScreen(null, this);
    userMenu.setItems(new Widget[] { gameOpMenu,
            matchMenu, systemMenu, backToZoneCmd,
            exitCmd });
    userMenu.addSubMenu(gameOpMenu, new Widget[] {
            changeTableCmd, chatCmd, infoCmd });
    userMenu.addSubMenu(matchMenu, new Widget[] { undoButton,
            drawButton, resignButton });
    userMenu.addSubMenu(systemMenu, new Widget[] {
            gameSettingsCmd, helpCmd });
    // Outside play only table changes are offered. In play the match submenu is enabled, item by
    // item.
    if (!isPlaying()) {
      userMenu.setSelected(changeTableCmd, true);
      userMenu.setSelected(matchMenu, false);
    } else {
      userMenu.setSelected(changeTableCmd, false);
      userMenu.setSelected(matchMenu, true);
      // Undo is offered only after at least one move, while the opponent is to move.
      if (board.turn == board.myColor || board.moveCount <= 0) {
        userMenu.setSelected(undoButton, false);
      } else {
        userMenu.setSelected(undoButton, true);
      }
      // Resign needs at least 10 moves and the local side to move.
      if (board.moveCount < 10 || board.turn != board.myColor) {
        userMenu.setSelected(resignButton, false);
      } else {
        userMenu.setSelected(resignButton, true);
      }
      if (board.turn != board.myColor || drawOffered) {
        userMenu.setSelected(drawButton, false);
      } else {
        userMenu.setSelected(drawButton, true);
      }
    }
    // When none of the three match items is enabled, the whole match submenu is turned off.
    if (!undoButton.enabled
            && !drawButton.enabled
            && !resignButton.enabled) {
      userMenu.setSelected(matchMenu, false);
    }
    userMenu.confirmParent();
  }

  public void paintSeat(Graphics g, ItemSlot2 seat) {
    // Seats are painted only while idle and not playing. They are centred in a two-cell band in
    // rows 0..1 for the opponent and rows 7..8 for the local seat. Example: cellSize 26, seat
    // height 40 gives an offset of (52-40)/2 = 6.
    if (isPlaying() || gameState != 0) {
    } else {
      if (seat.seatIndex == mySeat) {
        seat.setPosition((width - seat.getWidth()) / 2, boardY + 7
                * cellSize
                + (2 * cellSize - seat.getHeight()) / 2);
      } else {
        seat.setPosition((width - seat.getWidth()) / 2, boardY
                + (2 * cellSize - seat.getHeight()) / 2);
      }
      super.paintSeat(g, seat);
    }
  }

  private void drawTimers(Graphics g) {
    // No clock is drawn while any dialog is open.
    if (BaseApp.isDialogShowing()) {
      return;
    }
    int centerX = screenWidth / 2;
    int centerY = boardY + 4 * cellSize
            + (cellSize + riverGap) / 2
            - digitSprite.getHeight() / 2;
    // The pre-game countdown shows as mm:ss, with two 2-by-2 squares as the colon. It appears only
    // while idle, when the local seat exists and its state is not 3.
    if (gameState == 0 && findSeat(mySeat, -1L) != null && findSeat(mySeat, -1L).state != 3
            && super.getCountdown() != 0) {
      g.setColor(0);
      TextUtil.drawDigits(
              super.getCountdown() / 60,
              2,
              centerX - 2 * digitWidth,
              centerY,
              (byte) 0,
              g, digitsImage);
      g.fillRect(centerX + digitWidth / 3, centerY + digitWidth / 4, 2, 2);
      g.fillRect(centerX + digitWidth / 3, centerY + 1 + digitWidth / 2, 2, 2);
      TextUtil.drawDigits(
              super.getCountdown() % 60,
              2,
              centerX + digitWidth,
              centerY,
              (byte) 0,
              g, digitsImage);
    }
    if (gameState == 10) {
      // elapsed stays 0 until updateClocks or resumeGame sets clocksRunning. Until then the clock
      // shown does not move.
      int elapsed = 0;
      if (clocksRunning) {
        elapsed = timerTick - timeOffset;
        // timerTick goes back to 0 after 9999, so a negative difference means it wrapped.
        // Example: timerTick 3 and timeOffset 9998 give -9995, corrected to 5.
        if (elapsed < 0) {
          elapsed += 10000;
        }
      }
      int base = gameMinutes * 60 + gameSeconds;
      int used = (board.turn == 0) ? whiteUsed
              : blackUsed;
      // Example: base 1200, whiteUsed 300, elapsed 20. Used plus elapsed is 320, under base, so a
      // 2:00 step leaves 100 seconds, shown as 01:40.
      if (used + elapsed >= base) {
        stepRemaining = readMinutes * 60 + readSeconds - elapsed;
      } else {
        stepRemaining = stepMinutes * 60 + stepSeconds - elapsed;
      }
      if (stepRemaining < 0) {
        stepRemaining = 0;
      }
      g.setColor(0);
      // The left clock is the side to move's remaining game time. Example above: 1200-300-20 =
      // 880, shown as 14:40. Negative parts show as 00.
      int leftMinutes = ((board.turn == 0) ? base
              - whiteUsed - elapsed : base
              - blackUsed - elapsed) / 60;
      int leftSeconds = ((board.turn == 0) ? base
              - whiteUsed - elapsed : base
              - blackUsed - elapsed) % 60;
      TextUtil.drawDigits(
              leftMinutes <= 0 ? 0 : leftMinutes,
              2,
              centerX - 10 * digitWidth,
              centerY,
              (byte) 0,
              g, digitsImage);
      g.fillRect(centerX - 8 * digitWidth + digitWidth / 3, centerY + digitWidth / 4, 2, 2);
      g.fillRect(centerX - 8 * digitWidth + digitWidth / 3, centerY + 1 + digitWidth / 2, 2, 2);
      TextUtil.drawDigits(
              leftSeconds <= 0 ? 0 : leftSeconds,
              2,
              centerX - 7 * digitWidth,
              centerY,
              (byte) 0,
              g, digitsImage);
      // The step clock is drawn only when a read period is configured.
      if ((readMinutes * 60 + readSeconds) > 0) {
        // The sound plays on every paint that finds exactly 30 seconds left.
        if (stepRemaining == 30) {
          SoundPlayer.playMusic("/du.mid", 1, false);
        }
        TextUtil.drawDigits(
                stepRemaining / 60,
                2,
                centerX + 5 * digitWidth,
                centerY,
                (byte) 0,
                g, digitsImage);
        g.fillRect(centerX + 7 * digitWidth + digitWidth / 3, centerY + digitWidth / 4, 2, 2);
        g.fillRect(centerX + 7 * digitWidth + digitWidth / 3, centerY + 1 + digitWidth / 2, 2, 2);
        TextUtil.drawDigits(
                stepRemaining % 60,
                2,
                centerX + 8 * digitWidth,
                centerY,
                (byte) 0,
                g, digitsImage);
      }
    }
  }

  public boolean dispatchEvent(Object source, Widget container) {
    if (gameState == 2) {
      if (source == confirmButton) {
        // The game limit must be at least the step limit. Example: game 1:00 and step 2:00 raise
        // the type 1 notice and stay in state 2.
        if (gameMinutes * 60 + gameSeconds < stepMinutes * 60 + stepSeconds) {
          showRequestDialog(
                  (byte) 1);
          return true;
        }

        network.sendTimeSettings((short) gameMinutes,
                (short) gameSeconds, (short) stepMinutes,
                (short) stepSeconds,
                (short) readMinutes, (short) readSeconds);
        // State 8 waits for the opponent's answer, which onTimeResponse handles.
        gameState = 8;
        MessageBox mb = new MessageBox(
                "\u7b49\u5f85\u5bf9\u65b9\u786e\u8ba4\u65f6\u95f4!",
                this, null);
        mb.setButtons(null, null);
        mb.createLabel(
                "\u7b49\u5f85\u5bf9\u65b9\u786e\u8ba4\u65f6\u95f4!");
        mb.confirmParent();

        waitingReply = true;
        setButtons(menuCmd, null);
        return true;
      } else if (source == cancelButton) {
        // Cancel is treated as the lobby command, which is handled by the superclass.
        return dispatchEvent(lobbyToken, container);
      }

    }

    if (source == continueCmd) {
      closeActionPanel();
      resetBoard();
      gameState = 0;
      refreshMenu();
      return true;
    }
    // Draw and resign only open a yes/no confirmation here. Undo sends its request at once and
    // waits behind a box with no buttons.
    if (source == drawButton) {
      MessageBox mb = new WaitConfirmDialog(
              this, "\u662f\u5426\u786e\u5b9a\u6c42\u548c?",
              this, null);
      mb.setButtons(yesButton, noButton);
      mb.createLabel(
              "\u662f\u5426\u786e\u5b9a\u6c42\u548c?");
      mb.confirmParent();
      return true;
    }
    if (source == undoButton) {
      network.sendUndoRequest();
      waitingReply = true;
      MessageBox mb = new MessageBox(null, this,
              null);
      mb.setButtons(null, null);
      mb.createLabel(
              "\u7b49\u5f85\u5bf9\u65b9\u6094\u68cb\u786e\u8ba4!");

      mb.confirmParent();
      return true;
    }
    if (source == resignButton) {
      MessageBox mb = new ExitDialog(this,
              "\u662f\u5426\u786e\u5b9a\u8ba4\u8f93?", this, null);
      mb.setButtons(yesButton, noButton);
      mb.createLabel(
              "\u662f\u5426\u786e\u5b9a\u8ba4\u8f93?");
      mb.confirmParent();
      return true;
    }
    if (super.dispatchEvent(source, container)) {
      return true;
    }
    // Unhandled events refresh the menu and report false.
    refreshMenu();
    return false;
  }

  /**
   * A lighter reset than resetBoard, used by resumeGame. It keeps the marks, the draw offer and
   * clocksRunning.
   */
  public void resetForNewGame() {
    message = null;
    board.reset();
    resetCursor();
    gameMinutes = 0;
    gameSeconds = 0;
    stepMinutes = 0;
    stepSeconds = 0;
    readMinutes = 0;
    readSeconds = 0;
    if (gameState != 12) {
      gameState = 0;
    }
    waitingReply = false;
  }

  public void closeActionPanel() {
    super.closeActionPanel();
    // Leaves the ended state 12, so the next resetBoard returns fully to idle.
    gameState = 0;
  }

  public void init() {
    // Ascending thresholds paired by index with the thirteen level names.
    levelThresholds = new int[] { 0, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2200, 2400, 2600 };
    levelNames = new String[] { "\u4e5d\u7ea7\u68cb\u624b", "\u516b\u7ea7\u68cb\u624b", "\u4e03\u7ea7\u68cb\u624b",
                "\u516d\u7ea7\u68cb\u624b", "\u4e94\u7ea7\u68cb\u624b", "\u56db\u7ea7\u68cb\u624b",
                "\u4e09\u7ea7\u68cb\u624b", "\u4e8c\u7ea7\u68cb\u624b", "\u4e00\u7ea7\u68cb\u624b",
                "\u4e09\u7ea7\u5927\u5e08", "\u4e8c\u7ea7\u5927\u5e08", "\u4e00\u7ea7\u5927\u5e08",
                "\u7279\u7ea7\u5927\u5e08" };
  }

  public void setSingleSeat(boolean singleSeat) {
  }

  public String formatNumber(int value) {
    buffer.setLength(0);
    buffer.append(value);
    return buffer.toString();
  }

  public void paintBody(Graphics g) {
    super.paintBody(g);
    drawBoardLines(g);
    drawPieces(g);
    drawBanner(g);
    drawTimers(g);
    // The settings overlay is painted last, over the board and clocks. Labels are right-aligned
    // just left of centre, values start one digit width left of centre, and unit strings follow
    // them.
    if (gameState == 2) {
      Font f = (Font.getFont(
              0, 0, 8));
      int itemHeight = f.getHeight() + 1;
      int marginX = boardX / 2;
      int marginY = ChessGame.boardY;

      int bottomY = 9 * cellSize;
      settingsPanel.setSize(screenWidth - 2 * marginX - 2, bottomY
              - 2);
      settingsPanel.setPosition(marginX + 1, marginY + 1);
      settingsPanel.paint(g);
      g.setColor(0xffffff);
      // The setup countdown sits in the overlay's top-right corner.
      g.drawString(countdownText, screenWidth - marginX - 8,
              marginY + 3, Graphics.TOP | Graphics.RIGHT);

      // Four rows plus 6 pixels. When the board area is taller, the rows are centred vertically in
      // it.
      int heightAvailable = 4 * itemHeight + 3 * 2;
      if (bottomY > heightAvailable) {
        marginY += (bottomY - heightAvailable) / 2;
      }

      int w = Font.getFont(0, 0, 8).charWidth('2');
      int unitWidth = Font.getFont(0, 0, 8).stringWidth("\u5206");
      g.drawString("\u5c40\u65f6", screenWidth / 2 - w - 2, marginY + 3,
              Graphics.TOP | Graphics.RIGHT);
      g.drawString("\u6b65\u65f6", screenWidth / 2 - w - 2, marginY + 3
              + itemHeight, Graphics.TOP | Graphics.RIGHT);
      g.drawString("\u8bfb\u79d2", screenWidth / 2 - w - 2, marginY + 3
              + 2 * itemHeight, Graphics.TOP | Graphics.RIGHT);
      // Each unit shifts right by one digit width when its value has two digits. Example:
      // gameMinutes 20 places the first unit at centre plus w.
      g.drawString(
              "\u5206",
              screenWidth / 2 + (gameMinutes > 9 ? w : 0),
              marginY + 3,
              Graphics.TOP | Graphics.LEFT);
      g.drawString(
              "\u79d2",
              screenWidth / 2 + (gameMinutes > 9 ? w : 0) + unitWidth
              + (gameSeconds > 9 ? w * 2 : w),
              marginY + 3,
              Graphics.TOP
              | Graphics.LEFT);
      g.drawString(
              "\u5206",
              screenWidth / 2 + (stepMinutes > 9 ? w : 0),
              marginY + 3 + itemHeight,
              Graphics.TOP | Graphics.LEFT);
      g.drawString(
              "\u79d2",
              screenWidth / 2 + (stepMinutes > 9 ? w : 0) + unitWidth
              + (stepSeconds > 9 ? w * 2 : w),
              marginY + 3
              + itemHeight,
              Graphics.TOP
              | Graphics.LEFT);
      g.drawString(
              "\u5206",
              screenWidth / 2 + (readMinutes > 9 ? w : 0),
              marginY + 3 + 2 * itemHeight,
              Graphics.TOP
              | Graphics.LEFT);
      g.drawString(
              "\u79d2",
              screenWidth / 2 + (readMinutes > 9 ? w : 0) + unitWidth
              + (readSeconds > 9 ? w * 2 : w),
              marginY + 3
              + 2 * itemHeight,
              Graphics.TOP
              | Graphics.LEFT);
      g.setColor(399412);
      g.drawString("\u5de6\u53f3\u952e\u9009\u62e9", screenWidth / 2,
              marginY + 3 + 4 * itemHeight,
              Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u4e0a\u4e0b\u952e\u66f4\u6539", screenWidth / 2, marginY + 2 + 5 * itemHeight,
              Graphics.HCENTER | Graphics.TOP);
      // The field at selectedField is drawn red and the others white, in the order that handleKey
      // cycles through.
      g.setColor(selectedField == 0 ? 0xff0000 : 0xffffff);
      g.drawString(gameMinutesText, screenWidth / 2 - w, marginY + 3,
              Graphics.TOP | Graphics.LEFT);
      g.setColor(selectedField == 1 ? 0xff0000 : 0xffffff);
      g.drawString(formatNumber(gameSeconds), screenWidth / 2
              + (gameMinutes > 9 ? w : 0) + unitWidth, marginY + 3, Graphics.TOP
              | Graphics.LEFT);
      g.setColor(selectedField == 2 ? 0xff0000 : 0xffffff);
      g.drawString(formatNumber(stepMinutes), screenWidth / 2 - w,
              marginY + 3 + itemHeight, Graphics.TOP | Graphics.LEFT);
      g.setColor(selectedField == 3 ? 0xff0000 : 0xffffff);
      g.drawString(formatNumber(stepSeconds), screenWidth / 2
              + (stepMinutes > 9 ? w : 0) + unitWidth, marginY + 3
              + itemHeight, Graphics.TOP | Graphics.LEFT);
      g.setColor(selectedField == 4 ? 0xff0000 : 0xffffff);
      g.drawString(formatNumber(readMinutes), screenWidth / 2 - w,
              marginY + 3 + 2 * itemHeight, Graphics.TOP | Graphics.LEFT);
      g.setColor(selectedField == 5 ? 0xff0000 : 0xffffff);
      g.drawString(formatNumber(readSeconds), screenWidth / 2
              + (readMinutes > 9 ? w : 0) + unitWidth, marginY + 3
              + 2 * itemHeight, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawPieces(Graphics g) {
    // Nothing on the board is drawn before the time-setup state.
    if (gameState < 2) {
      return;
    }
    if (cursor[0] > 0 && cursor[1] > 0 && gameState >= 10) {
      g
              .drawImage(
                      selectImage,
                      boardX + (cursor[0] - 1)
                      * cellSize,
                      boardY
                      + (cursor[1] - 1)
                      * cellSize
                      + (cursor[1] > 5
                      ? riverGap : 0)
                      - selectImage.getHeight() / 2,
                      Graphics.TOP | Graphics.HCENTER);
    }
    for (int a = 0; a < 32; a++) {
      // A first coordinate outside 1..31 means the piece is off the board, so it is skipped.
      if (board.positions[a][0] <= 0 || board.positions[a][0] >= 0x20
              || boardImage == null) {
        continue;
      }
      int[] mappedPos = mapPosition(board.positions[a]);
      // The column in the sheet is the piece type mod 7. The row is 0 for the colour-0 side's
      // pieces and pieceSize for the other side's. Pieces 0..15 belong to seat 0 and 16..31 to
      // seat 1. Example: myColor 0, localSeat 0, piece 20 gives 1 against 0, so the second row.
      int framex = ChessBoard.PIECE_TYPES[a] % 7;
      TextUtil.drawAligned(
              boardImage,
              boardX
              + (mappedPos[0] - 1) * cellSize,
              boardY
              + (mappedPos[1] - 1) * cellSize
              + (mappedPos[1] > 5
              ? riverGap : 0),
              framex * pieceSize,
              (((board.myColor == 0 ? 1 : 0) == (board.localSeat == a / 16 ? 1
              : 0)) ? 0 : pieceSize), pieceSize,
              pieceSize, 3, g);
    }
    g.setColor(0xff0000);
    if (board.lastFrom[0] > 0) {
      int[] mappedPos = mapPosition(board.lastFrom);

      // Red squares one cell wide, centred on the last move's start and end points.
      g.drawRect(boardX - cellSize
              / 2 + (mappedPos[0] - 1) * cellSize,
              boardY - cellSize
                      / 2
                      + (mappedPos[1] - 1)
                      * cellSize
                      + (mappedPos[1] > 5
                      ? riverGap : 0),
              cellSize, cellSize);
    }
    if (board.lastTo[0] > 0) {
      int[] mappedPos = mapPosition(board.lastTo);

      g.drawRect(boardX - cellSize
              / 2 + (mappedPos[0] - 1) * cellSize,
              boardY - cellSize
                      / 2
                      + (mappedPos[1] - 1)
                      * cellSize
                      + (mappedPos[1] > 5
                      ? riverGap : 0),
              cellSize, cellSize);
    }
    g.setColor(0xff);
    if (board.selectedPiece != 0x20) {
      int[] mappedPos = mapPosition(board.positions[board.selectedPiece]);
      g.drawImage(
              moveMarkImage,
              boardX
              + (mappedPos[0] - 1) * cellSize,
              boardY
              + (mappedPos[1] - 1) * cellSize
              + (mappedPos[1] > 5
              ? riverGap : 0)
              - moveMarkImage.getHeight() / 2,
              Graphics.TOP | Graphics.HCENTER);
    }
    // Marks are already in display coordinates, so they are drawn without mapPosition. The offset
    // centres the mark sprite on the intersection.
    if (board.selectedPiece != 0x20) {
      if (markSprite == null) {
        return;
      }
      int off = markSprite.getWidth() / 2 + 1;
      for (byte a = 0; a < marks.length; a++) {
        for (byte b = 0; b < marks[a].length; b++) {
          if (marks[a][b]) {
            markSprite.setPosition(boardX
                    + (a - 1) * cellSize - off, boardY
                    + (b - 1)
                    * cellSize - off - 1);
            markSprite.paint(g);
          }
        }
      }
    }
  }

  public void paintBackground(Graphics g) {
    if (background != null) {
      background.paint(g);
    }
    // The board sprite is tiled over everything above the bottom bar.
    TextUtil.fillTiled(g, boardSprite, 0, 0, width,
            height - getBarHeight());
  }

  public void refreshMenu() {
    super.refreshMenu();
    if (gameState == 10) {
      setButtons(menuCmd, null);
    } else if (gameState == 2) {
      setButtons(confirmButton, cancelButton);
    }
    setButtons(leftCommand, rightCommand);
  }

  public void placeSeat(ItemSlot2 seat) {
    super.placeSeat(seat);
    if (seat.seatIndex == mySeat) {
      // Fixed starting spots, centred horizontally. paintSeat later moves the seats relative to
      // the board while idle.
      seat.setPosition((getWidth() - seat.getWidth()) / 2, 230);
    } else {
      seat.setPosition((getWidth() - seat.getWidth()) / 2, 40);
    }
  }
}
