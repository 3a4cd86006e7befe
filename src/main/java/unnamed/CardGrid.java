/*
 * Lays out a two-dimensional array of child widgets as a grid inside a scrolling Panel and moves
 * keyboard focus between its cells. setCells swaps the children and calls layoutCells, which sizes
 * every slot to the largest cell and places each cell by column and row. Key actions go through
 * handleAction, which uses the find and wrap helpers to pick a target cell, passed between them as
 * one number: column plus row times the first row's length. Focus changes pass through
 * setFocusIndex, which keeps the stored column and row in step with the focused child; a fire on
 * the focused cell is sent to the owner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CardGrid extends Panel{
	/**
	 * Indexed as cells[row][col]; rows may differ in length, and a null entry is an empty slot.
	 */
	private Widget[][] cells;
    /**
     * Column and row of the focused cell, kept in step by setFocusIndex; the move helpers start
     * from them.
     */
    private int selectedCol;
    private int selectedRow;
    private AnimatedSprite selectIcon;
    private int[] selectIcons;
    /**
     * A negative value (the default) spreads columns evenly and centres each cell in its slot;
     * zero or more uses that exact gap and left-aligns cells.
     */
    public int fixedGap;
    /**
     * Extra vertical space added after every row.
     */
    public int padding;
    /**
     * Largest cell width and height seen by layoutCells; they are only ever raised, never reset,
     * so shrinking cells keep the older, larger slot size.
     */
    private int cellWidth;
    private int cellHeight;
    public boolean showGrid;
    
    public CardGrid() {
        cells = new Widget[0][0];
        fixedGap = -1;
        padding = 0;
        cellWidth = 0;
        cellHeight = 0;
        setKeyMapping(-1, -1);
    }
    
    /**
     * Old cells are unfocused and detached before the new ones are attached, so no stale widget
     * keeps focus or stays a child; layout then runs at once.
     */
    public void setCells(final Widget[][] cells) {
        if (this.cells != null) {
            for (int i = 0; i < this.cells.length; ++i) {
                if (this.cells[i] != null) {
                    for (int j = 0; j < this.cells[i].length; ++j) {
                        if (this.cells[i][j] != null) {
                            this.cells[i][j].setFocused(false);
                            this.removeChild(this.cells[i][j]);
                        }
                    }
                }
            }
        }
        // A null argument becomes an empty grid, so the other methods can read cells.length
        // without a null check.
        this.cells = (cells != null) ? cells : new Widget[0][0];
        if (this.cells != null) {
            for (int k = 0; k < this.cells.length; ++k) {
                if (this.cells[k] != null) {
                    for (int l = 0; l < this.cells[k].length; ++l) {
                        this.addChild(this.cells[k][l]);
                    }
                }
            }
        }
        this.layoutCells();
    }
    
    /**
     * Two passes: the first finds the largest cell and the longest row, the second places the
     * cells; the gap must be known before any x can be worked out.
     */
    public void layoutCells() {
        int columns = 0;
        for (int i = 0; i < this.cells.length; ++i) {
            for (int j = 0; this.cells[i] != null && j < this.cells[i].length; ++j) {
                final Widget cell = this.cells[i][j];
                if (cell != null) {
                    this.cellWidth = Math.max(this.cellWidth, cell.getWidth());
                    this.cellHeight = Math.max(this.cellHeight, cell.getHeight());
                }
            }
            columns = Math.max(columns, (this.cells[i] != null) ? this.cells[i].length : 0);
        }
        // Auto gap example: inner width 176 and 3 columns of 40 give (176 - 120) / 4 = 14, so
        // columns start at +14, +68 and +122. The divisor columns + 1 is never zero.
        final int gap = (this.fixedGap >= 0) ? this.fixedGap : ((this.getViewWidth() - columns * this.cellWidth) / (columns + 1));
        // Rows start above the view by the scroll amount, so scrolling moves every cell up
        // together.
        int top = this.getViewY() - this.getScrollPos();
        int offsetY = 0;
        for (int k = 0; k < this.cells.length; ++k) {
            for (int l = 0; this.cells[k] != null && l < this.cells[k].length; ++l) {
                final Widget cell = this.cells[k][l];
                if (cell != null) {
                    // With the automatic gap a narrower cell is centred in its slot: slot width 40
                    // and cell width 30 add (40 - 30) / 2 = 5.
                    final int x = this.getViewX() + gap + l * (gap + this.cellWidth) + ((this.fixedGap >= 0) ? 0 : ((this.cellWidth - cell.getWidth()) / 2));
                    cell.setPosition(x, top + offsetY);
                }
            }
            offsetY += this.cellHeight + this.padding;
        }
        // Content length is rows times (cellHeight + padding): 3 rows of 40 with padding 4 give
        // 132, which bounds the Panel's scrolling.
        this.setContentLength(offsetY);
    }
    
    /**
     * Focus moves only when the target differs from the current selection, lies inside the grid
     * and holds a non-null cell; whether it is enabled is not checked here.
     */
    public void selectCell(final int selectedCol, final int selectedRow) {
        if (this.cells.length > 0 && selectedCol >= 0 && selectedRow >= 0 && (this.selectedCol != selectedCol || this.selectedRow != selectedRow) && selectedRow >= 0 && selectedRow < this.cells.length && selectedCol >= 0 && selectedCol < this.cells[selectedRow].length && this.cells[selectedRow][selectedCol] != null) {
            this.setFocusChild(this.cells[selectedRow][selectedCol]);
        }
    }
    
    /**
     * After the Panel changes focus, the focused child is searched for in the grid so selectedCol
     * and selectedRow match it; a child outside the grid leaves them unchanged.
     */
    public void setFocusIndex(final int focusIndex) {
        super.setFocusIndex(focusIndex);
        final Widget focusedChild = this.getFocusedChild();
        for (int i = 0; i < this.cells.length; ++i) {
            if (this.cells[i] != null) {
                for (int j = 0; j < this.cells[i].length; ++j) {
                    if (this.cells[i][j] == focusedChild) {
                        this.selectedCol = j;
                        this.selectedRow = i;
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Steps up one row at a time, wrapping to the bottom, keeping the column, and returns the
     * first enabled cell there. It tries at most one pass over the rows and returns -1 if none
     * fits.
     */
    public int findPrevCell(final int col, final int row) {
        int c = col;
        int r = row;
        int tries = 0;
        Widget cell = null;
        do {
            r = (r - 1 + this.cells.length) % this.cells.length;
            cell = null;
            if (c < this.cells[r].length) {
                cell = this.cells[r][c];
            }
            if (cell != null && cell.enabled) {
                // Encoded with the first row's length as stride, so handleAction can split it back
                // with % and /; this assumes the first row is at least as long as any other.
                return c + r * this.cells[0].length;
            }
            // Only a missing slot in the bottom row gets special handling; a disabled cell, or a
            // gap in any other row, just moves on to the next row.
            if (cell != null || r != this.cells.length - 1) {
                continue;
            }
            int last;
            for (last = this.cells[r].length - 1; last >= 0 && ((cell = this.cells[r][last]) == null || ((cell = this.cells[r][last]) != null && !cell.enabled)); --last) {}
            if (last >= 0) {
                return last + r * this.cells[0].length;
            }
            c = col;
        } while (++tries < this.cells.length);
        return -1;
    }
    
    /**
     * Mirror of findPrevCell moving down. Example: rows of length 3, 3 and 2, from column 2 of row
     * 1: row 2 has no column 2, so its last row is scanned from the end and, if column 1 is
     * enabled, the result is 1 + 2 * 3 = 7, decoded as column 1, row 2.
     */
    public int findNextCell(final int col, final int row) {
        int c = col;
        int r = row;
        int tries = 0;
        Widget cell = null;
        do {
            r = (r + 1) % this.cells.length;
            cell = null;
            if (c < this.cells[r].length) {
                cell = this.cells[r][c];
            }
            if (cell != null && cell.enabled) {
                return c + r * this.cells[0].length;
            }
            if (cell != null || r != this.cells.length - 1) {
                continue;
            }
            int last;
            for (last = this.cells[r].length - 1; last >= 0 && ((cell = this.cells[r][last]) == null || ((cell = this.cells[r][last]) != null && !cell.enabled)); --last) {}
            if (last >= 0) {
                return last + r * this.cells[0].length;
            }
            c = col;
        } while (++tries < this.cells.length);
        return -1;
    }
    
    /**
     * Moves right and, past a row's end, to column 0 of the next row, wrapping to the first row.
     * The loop ends only on an enabled non-null cell, so the grid must hold one.
     */
    public int nextCellWrap(final int col, final int row) {
        int c = col;
        int r = row;
        Widget cell;
        do {
            if (c + 1 == this.cells[r].length) {
                r = (r + 1) % this.cells.length;
                c = -1;
            }
            c = (c + 1) % this.cells[r].length;
            cell = this.cells[r][c];
        } while (cell == null || !cell.enabled);
        return c + r * this.cells[0].length;
    }
    
    /**
     * Moves left and, before column 0, to the last column of the previous row, wrapping to the
     * bottom row; like nextCellWrap it stops only on an enabled non-null cell.
     */
    public int prevCellWrap(final int col, final int row) {
        int c = col;
        int r = row;
        Widget cell;
        do {
            if (c - 1 < 0) {
                r = (r - 1 + this.cells.length) % this.cells.length;
            }
            c = (c - 1 + this.cells[r].length) % this.cells[r].length;
            cell = this.cells[r][c];
        } while (cell == null || !cell.enabled);
        return c + r * this.cells[0].length;
    }
    
    public boolean handleAction(final int keyCode, final int action) {
        // An empty grid has no cell to move to, so only fire is handled here.
        if (this.cells.length == 0 && action != 8) {
            return super.handleAction(keyCode, action);
        }
        // Actions are the MIDP game action codes: 1 up, 2 left, 5 right, 6 down, 8 fire. Left and
        // right wrap through the whole grid; up and down stay in the column.
        switch (action) {
            case 1: {
                final int prevCell = this.findPrevCell(this.selectedCol, this.selectedRow);
                if (prevCell != -1) {
                    final int col = prevCell % this.cells[0].length;
                    final int row = prevCell / this.cells[0].length;
                    if (col >= 0 && row >= 0) {
                        this.selectCell(col, row);
                        final Widget focusedChild = this.getFocusedChild();
                        // If the newly focused cell's top is above the visible area, the view
                        // scrolls up by that cell's height and the action then goes on to the
                        // Panel's own handling.
                        if (focusedChild != null && focusedChild.getY() - this.getScrollPos() >= this.getViewY()) {
                            return true;
                        }
                        if (focusedChild != null) {
                            this.setScrollPos(this.getScrollPos() - focusedChild.getHeight());
                        }
                    }
                }
                break;
            }
            case 2: {
                final int prevCellWrap = this.prevCellWrap(this.selectedCol, this.selectedRow);
                final int col2 = prevCellWrap % this.cells[0].length;
                final int row2 = prevCellWrap / this.cells[0].length;
                if (col2 >= 0 && row2 >= 0) {
                    this.selectCell(col2, row2);
                    return true;
                }
                break;
            }
            case 5: {
                final int nextCellWrap = this.nextCellWrap(this.selectedCol, this.selectedRow);
                final int col3 = nextCellWrap % this.cells[0].length;
                final int row3 = nextCellWrap / this.cells[0].length;
                if (col3 >= 0 && row3 >= 0) {
                    this.selectCell(col3, row3);
                    return true;
                }
                break;
            }
            case 6: {
                final int nextCell = this.findNextCell(this.selectedCol, this.selectedRow);
                if (nextCell != -1) {
                    final int col4 = nextCell % this.cells[0].length;
                    final int row4 = nextCell / this.cells[0].length;
                    if (col4 >= 0 && row4 >= 0) {
                        this.selectCell(col4, row4);
                        final Widget focusedChild2 = this.getFocusedChild();
                        // Same check for the bottom edge: a cell reaching below the view scrolls
                        // it down by the cell's height.
                        if (focusedChild2 != null && focusedChild2.getY() - this.getScrollPos() + focusedChild2.getHeight() <= this.getViewY() + this.getViewHeight()) {
                            return true;
                        }
                        if (focusedChild2 != null) {
                            this.setScrollPos(this.getScrollPos() + focusedChild2.getHeight());
                        }
                    }
                }
                break;
            }
            case 8: {
                final Widget focusedChild3 = this.getFocusedChild();
                if (focusedChild3 != null) {
                    // Fire sends the focused cell to the owner, or to this grid if there is
                    // none. It is consumed even with no focus.
                    Widget target = this.owner;
                    if (target == null) {
                        target = this;
                    }
                    if (this.cells != null && this.cells.length > 0) {
                        target.dispatchEvent(focusedChild3, this);
                    }
                }
                return true;
            }
        }
        return super.handleAction(keyCode, action);
    }
    
    public boolean handlePress(final int x, final int y) {
        final Widget focusedChild = this.getFocusedChild();
        // The focus is read before the Panel handles the press, so a press can be told apart from
        // one that only moved focus.
        final boolean handled = super.handlePress(x, y);
        if (handled) {
            return true;
        }
        // A press inside a cell that was already focused, and still is, counts as fire; y is
        // shifted by the scroll amount to match cell positions.
        if (focusedChild != null && focusedChild == this.getFocusedChild() && focusedChild.intersects(x, y + this.getScrollPos(), 0, 0)) {
            this.handleAction(0, 8);
            return true;
        }
        return false;
    }
    
    /**
     * When a selection icon is set, frame selectIcons[1] marks the focused item and selectIcons[0]
     * the others, drawn 2 pixels in from the item's left and vertically centred.
     */
    public void paintItem(final Graphics graphics, final Widget item) {
        super.paintItem(graphics, item);
        if (this.selectIcon != null) {
            if (item.isFocused()) {
                this.selectIcon.setFrame(this.selectIcons[1]);
            }
            else {
                this.selectIcon.setFrame(this.selectIcons[0]);
            }
            this.selectIcon.setPosition(item.x + 2, item.y + (item.getHeight() - this.selectIcon.getHeight()) / 2);
            this.selectIcon.paint(graphics);
        }
    }
    
    /**
     * Optional grid lines: rows + 1 horizontal lines spaced cellHeight + padding (height 40,
     * padding 4 give +0, +44, +88, +132 for three rows), and the first row's length + 1 vertical
     * lines that split the view width evenly.
     */
    public void paintBody(final Graphics graphics) {
        super.paintBody(graphics);
        if (this.showGrid && this.cells != null) {
            graphics.setColor(0);
            final int rowStep = this.cellHeight + this.padding;
            for (int i = 0; i < this.cells.length + 1; ++i) {
                final int y = this.getViewY() + i * rowStep;
                graphics.drawLine(this.getViewX(), y, this.getViewX() + this.getViewWidth(), y);
            }
            if (this.cells.length > 0) {
                final int columnStep = this.getViewWidth() / this.cells[0].length;
                for (int j = 0; j < this.cells[0].length + 1; ++j) {
                    final int x = this.getViewX() + j * columnStep;
                    graphics.drawLine(x, this.getViewY(), x, this.getViewY() + this.getViewHeight() - 1);
                }
            }
        }
    }
}
