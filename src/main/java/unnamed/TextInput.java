/*
 * A single-line text field for keypad phones that turns key presses into characters in digit (0),
 * lowercase (1) or uppercase (2) mode. In a letter mode, repeated presses of one key cycle through
 * that key's characters. The candidate is drawn highlighted at the caret and is appended by
 * commitChar when another key arrives or when the countdown run by layout expires. '#' cycles the
 * mode, '*' opens a symbol grid, and delete keys remove the last character or a whole emoji code.
 * setText passes the old text to an optional listener whenever the text changes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TextInput extends TextEditor {
	public boolean atTop;

	/**
	 * The first entry of each row is the key character that findKeyRow matches. keyChar reads
	 * column+1, so cycle index 0 gives the digit and index 1 the first letter or symbol.
	 */
	private char[][] keyMap = {{'0', '0', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '"', '<', '>', '[', ']', '{', '}', '`'}, 
							  {'1', '1', ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')'}, 
							  {'2', '2', 'a', 'b', 'c'}, 
							  {'3', '3', 'd', 'e', 'f'}, 
							  {'4', '4', 'g', 'h', 'i'}, 
							  {'5', '5', 'j', 'k', 'l'}, 
							  {'6', '6', 'm', 'n', 'o'}, 
							  {'7', '7', 'p', 'q', 'r', 's'}, 
							  {'8', '8', 't', 'u', 'v'}, 
							  {'9', '9', 'w', 'x', 'y', 'z'}};

	char[] symbols = {' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '"', '<', '>', '[', ']', '{', '}', '`'};

	private int cycleIndex;
	private int pendingTimer;
	/**
	 * A mode of -1 blocks all key input except delete keys and hides the mode label.
	 */
	private int mode;
	private int keyIndex;
	private Widget listener;
	private int spare = 0;
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public TextInput(String text, int inputMode, int maxLength) {
		this.inputMode = inputMode;
		this.maxLength = maxLength;
		framed = outlined = true;
		getTextView().setFitWidth(false);
		setEditing(true);	
		setSize(135, BaseApp.textFont.getHeight() + 6);
		// Input modes ANY and PASSWORD start in lowercase letter mode (1). Any other input mode starts
		// in digit mode (0).
		this.mode = ((this.inputMode == TextField.ANY || this.inputMode == TextField.PASSWORD) ? 1 : 0);
		// The listener is still null here, so setting the initial text sends no event.
		setText(text);		
		enabled = true;
	}

	public void setTextLayout(String text, boolean centered) {
		super.setTextLayout(text, centered);		
		RichTextItem view = getTextView();
		// Centers the text vertically, rounding up: a height of 20 and a view height of 15 give y
		// = 3.
		view.setPosition(view.getX(), ((this.height - view.getHeight()) + 1) / 2);
	}

	public void layout() {
		super.layout();

		// The timer is set to 16 on a new key and to 14 on a repeat. The commit fires when it
		// reaches 1, so after 15 or 13 layout calls.
		if (pendingTimer > 0) {
			pendingTimer--;
			if (pendingTimer==1) {
				commitChar();
			}
		}
	}

	private int findKeyRow(int keyCode) {
		for (int i = 0; i < keyMap.length; i++) {
			if (keyMap[i][0] == keyCode) {
				return i;
			}
		}
		return -1;
	}

	public void paintOverlay(Graphics g) {
		super.paintOverlay(g);

		if (isEditing() && isFocused() && pendingTimer > 0) {
			char current = currentChar();
			Font font = g.getFont();
			int w = font.charWidth(current);
			int h = font.getHeight() + 1;
			int x = getCaretX();			
			
			// The preview box is shifted left so that it stays two pixels inside the right edge.
			if(x + w > getWidth() - 2) {
				x = getWidth() - 2 - w;
				
			}
			int y = getCaretY();
			g.setColor(0x0000ff);
			g.fillRect(x, y, w, h);
			g.setColor(0xffffff);
			g.drawChar(current, x, y + h - 2,  Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public void commitChar() {
		// Does nothing when no character is pending, which lets the key handlers call it
		// unconditionally before any action.
		if (pendingTimer > 0) {
			pendingTimer = 0;
			String text = getText();
			char current = currentChar();			
			setText(text + current);
		}
	}

	public char currentChar() {
		char letter = keyChar(keyIndex, cycleIndex);
		// Only a to z are raised in mode 2, so digits and symbols are unchanged.
		if ((this.mode == 2) && letter >= 'a' && letter <= 'z') {
			letter = (char) (letter - 'a' + 'A');
		}
		return letter;
	}

	private char keyChar(int row, int column) {
		return keyMap[row][column + 1];
	}

	public void paintBody(Graphics g) {
		super.paintBody(g);
		if (isEditing() && isFocused() && (this.mode != -1) && (this.inputMode == TextField.ANY || this.inputMode == TextField.PASSWORD)) {
			String label = "abc";
			if (mode == 0) {
				label = "123";
			} else if (mode == 1) {
				label = "abc";
			} else if (mode == 2) {
				label = "ABC";
			}
			g.setColor(0xffffff);
			int w = g.getFont().stringWidth(label);
			// The label is drawn six pixels from the right edge, below the field, or above it when
			// atTop is set.
			int x = this.width - w - 6;
			int y = this.height;
			if (atTop) {
				y = -1 - g.getFont().getHeight();
			}
			g.fillRoundRect(x, y, w +  4, g.getFont().getHeight() + 2, 4, 4);
			g.setColor(0x000000);
			g.drawRoundRect(x, y, w +  4, g.getFont().getHeight() + 2, 4, 4);
			g.drawString(label, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	public boolean handleKey(int keyCode, int action) {
		// Keys are handled here only while editing with no overlay on top. In mode -1 only delete
		// keys get through; everything else falls to super.handleKey.
		if (this.isEditing() && getTopOverlay() == null && (this.mode != -1 || isDeleteKey(keyCode, action))) {
			if (keyCode == '*' && (this.inputMode == TextField.ANY || this.inputMode == TextField.PASSWORD)) {
				commitChar();
				// A full field keeps the key consumed but does not open the symbol grid.
				if (getText().length() >= maxLength) {
					return true;
				}		
				new CharGridMenu(this).showOn(MainApp.getCurrentScreen());
				return true;
			}
			if (handleInputKey(keyCode, action)) return true;
		}
		return super.handleKey(keyCode, action);
	}

	public void setText(String newText) {
		String old = getText();
		super.setText(newText);
		if (listener != null && newText != null && old != null) {
			// The listener receives the old text only when both texts are non-null and differ. It
			// can read the new text through getText.
			if (!old.equals(newText)) {
				listener.dispatchEvent(old, this);
			}
		}
	}

	public void setListener(Widget listener) {
		this.listener = listener;
	}
	
	public boolean handleInputKey(int keyCode, int action) {

		int row = findKeyRow(keyCode);
		// Mode cycles 0, 1, 2, then back to 0. Any pending letter is committed first, so it keeps
		// the case of the old mode.
		if (keyCode == '#' && (this.inputMode == TextField.ANY || this.inputMode == TextField.PASSWORD)) {
			commitChar();
			mode++;
			if (mode > 2) {
				mode = 0;
			}
			return true;
		} else if (row >= 0) {
			// A full field swallows mapped keys by returning true without adding anything.
			if (getText().length() >= maxLength) {
				return true;
			}
			switch (this.mode) {
				case 0: {
					// 数字
					char n = keyChar(row, 0);
					if (n >= '0' && n <= '9') {
						String text = getText();
						setText(text + n);
					}
				} break;
				case 1:
				case 2:
				{
					// 多次按键输入字母
					if (pendingTimer > 0) {
						if (keyIndex == row) {
							// The cycle wraps over the row length minus one. For '2' (5 entries)
							// it starts at 'a', and each press gives b, c, then 2, then a again.
							// For '7' it runs p, q, r, s, 7.
							cycleIndex = (cycleIndex + 1) % (keyMap[keyIndex].length - 1);
							pendingTimer = 14;
						} else {
							// The length is checked again because committing the previous key's
							// character may have filled the field.
							commitChar();
							if (getText().length() >= maxLength) {
								return true;
							}
							pendingTimer = 16;
							keyIndex = row;
							// Rows with only the key and its digit would start on the digit; every
							// row in keyMap has more entries.
							cycleIndex = keyMap[keyIndex].length > 2 ? 1 : 0;
						}
					} else {
						pendingTimer = 16;
						keyIndex = row;
						cycleIndex = keyMap[keyIndex].length > 2 ? 1 : 0;
					}
				} break;
			}
		} else {
			// Unmapped keys commit the pending character first. A key that is not a delete key
			// returns false, so super.handleKey processes it.
			commitChar();
			if (isDeleteKey(keyCode, action)) {
				String text = getText();
				if (text.length() > 0) {
					int textLen = text.length(), deleteLen = textLen - 1;
					// In centered mode, a trailing '/' followed by a complete emoji code is
					// deleted as one unit. If a code has length 2 and the text is "hi/" plus that
					// code, idx is 2 and 2+1+2 equals the length 5, so the text becomes "hi".
					if (this.centered) {
						int idx = text.lastIndexOf('/');
						if (idx >= 0 && idx < deleteLen) {
							int match = TextUtil.matchTokenAt(text, idx + 1, ExpressionPanel.emojiCodes);
							if (match != -1 && idx + (1 + ExpressionPanel.emojiCodes[match].length()) == textLen) {
								deleteLen = idx;
							}
						}
					}

					setText(text.substring(0, deleteLen));
				}
				return true;
			}
			return false;
		}
		return true;
	}

	// 长按或删除键
	public boolean isDeleteKey(int keyCode, int action) {
		return action == 2 || keyCode == -8 || keyCode == '\b' || keyCode == -12 || keyCode == -12345;
	}
}
