package game.elous;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.GameApp;
import engine.GameBase;

/**
 * The grids are indexed [row][column] with row 0 at the top, and blocks stack from the bottom row
 * up. filled[y] flags rows that hold blocks, and the row-shifting code relies on those rows being
 * contiguous from the bottom.
 */
public final class Board {
    protected int[][] cells;
    protected int[][] images;
    
    int[][] marks;
    
    protected boolean[] filled;
    GameScreen game;
    
    /**
     * Holds up to four cleared row indices; -1 marks an unused slot. It is reset at the start of
     * every clearLines call.
     */
    public int[] clearedRows = {-1, -1, -1, -1};


    public Board(GameScreen game) {
        cells = new int[GameScreen.boardRows][GameScreen.boardCols];
        images = new int[GameScreen.boardRows][GameScreen.boardCols];
        marks = new int[GameScreen.boardRows][GameScreen.boardCols];

        filled = new boolean[GameScreen.boardRows];
        this.game = game;
    }

    public final void reset() {
        for (int y = 0; y < GameScreen.boardRows; ++y) {
            for (int x = 0; x < GameScreen.boardCols; ++x) {
                cells[y][x] = 0;
                marks[y][x] = 0;
                images[y][x] = 0;
            }
            filled[y] = false;
        }
    }
    
    public final int getCell(int x, int y) {
        return cells[y][x];
    }
    /**
     * Sets a cell and marks its row as filled.
     * @param x Column position.
     * @param y Row position.
     * @param n Piece value.
     */
    public final void setCell(int x, int y, int n) {
        // Negative coordinates are ignored so parts of a piece above the board are dropped; there
        // is no upper bound check.
        if (x < 0 || y < 0) return;
        cells[y][x] = n;
        filled[y] = true;
    }

    /**
     * Draw the item icons placed on the board cells.
     * @param g Graphics object to use.
     */
    public final void drawImages(Graphics g) {
        for (int i = 0; i < GameScreen.boardRows; ++i) {
            for (int j = 0; j < GameScreen.boardCols; ++j) {
                if (images[i][j] != 0) {
                    g.setClip(j*GameScreen.cellSize+2, i*GameScreen.cellSize+2,
                              GameScreen.cellSize, GameScreen.cellSize);

                    // The item image is a strip of frames. Shifting it left by
                    // (value-1)*magicHeight inside the cell clip shows one frame, e.g. value 3
                    // shifts by 2*magicHeight.
                    g.drawImage(GameScreen.magicImage,
                                    j*GameScreen.cellSize + 2 - (images[i][j]-1)*GameScreen.magicHeight,
                                    i*GameScreen.cellSize + 2, Graphics.TOP|Graphics.LEFT);

                    // Restores the full-screen clip so later drawing is not confined to this cell.
                    g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                }
            }
        }
    }

    public final boolean clearLines(Graphics g, int y) { //break line

        for (int ii = 0; ii < clearedRows.length; ++ii)
            clearedRows[ii] = -1;

        // n counts rows found not full; a cleared row is checked again after the rows above drop
        int n = 0, removed = 0, pass = 0;
        // Checks four rows ending at y+3, clamped to the bottom row. When max < 3 the window would
        // reach above row 0.
        int max = y + 3 >= GameScreen.boardRows ? GameScreen.boardRows - 1 : y + 3;

        if (max < 3) return false;

        while (n < 4) {
            boolean remove = true;

            for (int k = 0; k < GameScreen.boardCols; ++k) {
                if (cells[max-n][k] == 0) {
                    remove = false;
                    ++n;
                    break;
                }
            }

            // n is not advanced after a removal, so the same index is checked again once the rows
            // above have dropped into it.
            if (remove) {
                ++removed;
                collectRow( max - n );

                // Only the contiguous filled rows above move down one step; the topmost moved row,
                // or the cleared row itself when nothing is above it, is emptied and flagged unfilled.
                for (int r = max - n; r > 0 && (filled[r-1] || r == max - n); --r) {
                    for (int k = 0; k < GameScreen.boardCols; ++k) {
                        cells[r][k] = cells[r-1][k];
                        cells[r-1][k] = 0;

                        images[r][k] = images[r-1][k];
                        images[r-1][k] = 0;
                    }

                    filled[r] = filled[r-1];
                    filled[r-1] = false;
                }

                // The slot is the pass number, so slots for passes that removed nothing stay -1.
                clearedRows[pass] = max - pass;
            }

            ++pass;
        }

        if (removed != 0) {
            GameScreen.scores[ GameBase.myTurn ] += removed;

            // Clearing three or four lines at once sends an item
            if (removed == 4) game.sendItem( 2 );

            if (removed == 3) game.sendItem( 1 );

            GameApp.vibrate();
        }

        return removed > 0;
    }

    // Moves the items of a cleared row into the item queue
    public final void collectRow(int row) {
        for (int j = 0; j < GameScreen.boardCols; ++j) {
            if( images[row][j] != 0 ) {
                // Ensure the item queue doesn't overflow
                if( game.queue.size() >= GameScreen.queueCols*2 ) {
                    images[row][j] = 0;
                } else {
                    game.queue.addElement( String.valueOf(images[row][j]) );
                    images[row][j] = 0;
                }
            }
        }
    }

    /**
     * Render this board.
     * @param g Graphics object to use.
     */
    public final void render(Graphics g) {
        // Clear the board by drawing a solid rectangle
        GameScreen.fillRectColor(g, 2,
                       2,
                       GameScreen.cellSize * GameScreen.boardCols,
                       GameScreen.cellSize * GameScreen.boardRows,
                       GameScreen.fillColor);

        // Draw all contents in the board
        for (int i = GameScreen.boardRows - 1; i >= 0; --i) {
            for (int j = 0; j < GameScreen.boardCols; ++j) {
                if (cells[i][j] != 0) {
                    // Cell values run 1 to 7, while drawBlock takes a 0-based index.
                    Tetromino.drawBlock(j * GameScreen.cellSize + 2,
                                        i * GameScreen.cellSize + 2, g, cells[i][j]-1);
                }
            }
        }

        // Items are drawn after the blocks so they appear on top.
        drawImages(g);
    }

    public final void clearMarks() {
        for (int i = 0; i < GameScreen.boardRows; ++i) {
            for (int j = 0; j < GameScreen.boardCols; ++j) {
                marks[i][j] = 0;
            }
        }
    }

    /**
     * Construct the map into this board.
     * @param data Stringified map
     */
    public final void loadBoard(String data) {
        // Parses comma-terminated decimal numbers after the first two characters. Each number
        // gives six cells, bit 5 first, and rows are filled from the bottom up. Text after the
        // last comma is ignored. Existing cells are never cleared here.
        if (data.length() < 2) return;

        int cursor = 2;
        String next = data.substring(cursor);

        int nextIdx = next.indexOf(",");

        if( nextIdx < 0 ) return;

        boolean done = false;
        String piece;
        int i = GameScreen.boardRows - 1, j = 0;
        Random rand = new Random();
        int px;

        while (!done) {
            piece = next.substring(0, nextIdx);
            cursor = nextIdx + 1;
            next = next.substring(cursor);

            nextIdx = next.indexOf(",");

            if (nextIdx < 0) done = true;

            // Each number fills six columns, so rows only line up when boardCols is a multiple of
            // six.
            if( j >= GameScreen.boardCols ) {
                j = 0;
                --i;
            }

            for (int k = 5; k >= 0; --k) {
                // A non-numeric field throws NumberFormatException. For example, 45 (binary
                // 101101) sets columns j, j+2, j+3 and j+5.
                px = Integer.parseInt(piece);
                px &= (1 << k);

                if ( px > 0) {
                    // The map carries only occupancy, so each block gets a random colour value.
                    cells[i][j] = Math.abs(rand.nextInt())%7 + 1;
                    filled[i] = true;
                }
                ++j;
            }
        }
    }

    /**
     * Construct the marks into this board.
     * @param data Stringified map
     */
    public final void loadMarks(String data) {
        clearMarks();

        if (data.length() < 2) return;

        int cursor = 2, nextIdx, k, px;
        String piece, next = data.substring(cursor);

        if( (nextIdx=(next.indexOf(","))) < 0 ) return;

        boolean done = false;
        int i = GameScreen.boardRows - 1, j = 0;
        Random rand = new Random();

        while( !done ) {
            piece = next.substring(0, nextIdx);

            cursor = nextIdx + 1;
            next = next.substring(cursor);

            if( (nextIdx=(next.indexOf(","))) < 0 ) done = true;

            if( j >= GameScreen.boardCols ) {
                j = 0;
                --i;
            }

            for( k = 5; k >= 0; --k ) {
                px = Integer.parseInt(piece);
                px &= (1 << k);

                if ( px > 0) {
                    marks[i][j] = Math.abs(rand.nextInt())%7 + 1;
                }
                ++j;
            }
        }
    }

    // Encodes the filled cells in groups of six bits and sends them
    public final void submitMap() {
        // Sends bottom rows until the first unfilled row. A group's value is written when the next
        // group starts, so the text after "&map=" always begins with "0,". Each value ends with a
        // comma, which matches the comma-terminated parsing in loadBoard.
        StringBuffer sb = new StringBuffer( 256 );

        sb.append( 368 );
        sb.append("&map=");

        for (int i = GameScreen.boardRows - 1, collector = 0; i >= 0; --i) {
            if (!filled[i]) {
                sb.append(collector);
                sb.append(",");
                break;
            }
            for (int j = 0; j < GameScreen.boardCols; ++j) {
                if (j%6 == 0) {
                    sb.append(collector);
                    sb.append(",");
                    collector = 0;
                }
                if (cells[i][j] > 0) {
                    // Bit 5 is the group's first column; for example, columns 0 and 5 filled give
                    // 32+1 = 33.
                    collector += 1 << (5 - (j%6));
                }
            }
        }
        GameApp.getConnection().send( sb.toString() );
    }
}
