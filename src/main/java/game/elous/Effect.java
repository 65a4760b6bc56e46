/*
 * Queued attack or bonus effects on a Board. While it is drawn, each Effect shows a red label for
 * its kind over the board for six frames. After that, drawLabel blanks the label and calls
 * applyEffect. The effect then adds or removes whole rows, or changes GameScreen.tickInterval.
 * Each action removes this effect from game.attacks at the position last given to drawLabel, so
 * that position must still match the queue when the effect fires.
 */
package game.elous;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class Effect {
    Board board;
    GameScreen game;
    Timer timer;
    /**
     * kind selects the effect, 1 to 6, and any other value does nothing. index is this effect's
     * position in game.attacks.
     */
    int kind, index;
    /**
     * Counts the frames the label has been shown. Frames 0 to 5 draw the label, so the effect
     * fires on the seventh call.
     */
    int frames = 0;

    public Effect(Board board, GameScreen game, int kind) {
        index = 0;

        this.board = board;
        this.game = game;
        this.kind = kind;
    }

    /**
     * Stores index before anything else, because the row and speed actions below use it to remove
     * this effect from game.attacks.
     */
    public final void drawLabel(Graphics g, int index) {
        this.index = index;
        if (frames <= 5) {
            g.setColor(0xff0000);
            switch (kind) {
                case 1:
                   g.drawString("增加一行:(", GameScreen.boardX+1, GameScreen.boardY + 1, Graphics.TOP|Graphics.LEFT);
                    break;

                case 2:
                   g.drawString("增加三行:(", GameScreen.boardX+1, GameScreen.boardY + 1, Graphics.TOP|Graphics.LEFT);
                    break;

                case 3:
                    g.drawString("减少一行:)", GameScreen.boardX+1, GameScreen.boardY + 1, Graphics.TOP|Graphics.LEFT);
                    break;

                case 4:
                    g.drawString("减少三行:)", GameScreen.boardX+1, GameScreen.boardY + 1, Graphics.TOP|Graphics.LEFT);
                    break;

                case 5:
                    g.drawString("速度加快:(", GameScreen.boardX+1, GameScreen.boardY + 1, Graphics.TOP|Graphics.LEFT);
                    break;

                case 6:
                    g.drawString("速度减慢:)", GameScreen.boardX+1, GameScreen.boardY + 1, Graphics.TOP|Graphics.LEFT);
                    break;

            }
            frames++;
        } else {
                // Clear label
                g.setColor( GameScreen.fillColor );
                // Paints the fill colour over the label area, one font height tall and just under
                // the board's width.
                g.fillRect(GameScreen.boardX+1, GameScreen.boardY + 1, GameScreen.cellSize*GameScreen.boardCols-1, g.getFont().getHeight() );

            applyEffect(kind);
        }
    }

    /**
     * Kinds 1 and 2 add one or three rows. Kinds 3 and 4 remove one or three rows. Kinds 5 and 6
     * set the tick interval to 10 or 20.
     */
    public final synchronized void applyEffect(int kind) {
        switch (kind) {
            case 1:
                addRows(1);
                break;

            case 2:
                addRows(3);
                break;

            case 3:
                removeRows(1);
                break;

            case 4:
                removeRows(3);
                break;

            case 5:
                setSpeed(10);
                break;

            case 6:
                setSpeed(20);
                break;
        }
    }

    //刪除行
    public final void removeRows(int n) { // Remove a certain number of rows
        int stackHeight = 0;

        // The loop stops at i > 0, so row 0 is never counted in the stack, even when it is filled.
        for (int i = GameScreen.boardRows - 1; i > 0 && board.filled[i]; --i)
            ++stackHeight;   // Count the filled rows from the bottom

        int aboveStack = GameScreen.boardRows - 1 - stackHeight;

        // When more rows are asked for than the stack holds, the whole stack is emptied instead of
        // shifted.
        if (n > stackHeight) {
            for (int i = 0; i < stackHeight; ++i) {
                for (int j = 0; j < GameScreen.boardCols; ++j) {
                    board.cells[GameScreen.boardRows-1 - i][j] = 0;
                    board.images[GameScreen.boardRows-1 - i][j] = 0;
                }
                board.filled[GameScreen.boardRows - 1 - i] = false;
            }
        } else {
            // Each stack row moves down by n, which drops the bottom n rows. For example, with 20
            // rows, a stack of 5 and n = 3, aboveStack is 14. Rows 19 to 15 then take rows 16 to
            // 12.
            for (int i = GameScreen.boardRows - 1; i > aboveStack && i >= n; --i) {
                for (int j = 0; j < GameScreen.boardCols; ++j) {
                    board.cells[i][j] = board.cells[i-n][j];
                    board.cells[i-n][j] = 0;
                    board.images[i][j] = board.images[i-n][j];
                    board.images[i-n][j] = 0;
                }
                board.filled[i] = board.filled[i-n];
                board.filled[i-n] = false;
            }
        }

        game.redrawBoard = true;

        game.attacks.removeElementAt(index);
    }

    // 添加行
    public final void addRows(int n) {
        // Count the filled rows from the bottom
        int stackHeight = 0;
        for (int i = GameScreen.boardRows - 1; i > 0 && board.filled[i]; --i) {
            ++stackHeight;
        }

        // newTop is the new top of the stack. For example, with 20 rows, 18 filled and n = 3, it
        // is -1, so n drops to 2 and the stack reaches row 0.
        int newTop = GameScreen.boardRows - stackHeight - n;

        if (newTop <= 0) {
            n += newTop;
            newTop = 0;
        }

        Random rand = new Random();
        for (int i = newTop; i < GameScreen.boardRows; ++i) {
            for (int j = 0; j < GameScreen.boardCols; ++j) {

                // Rows within reach of an existing row copy the row n below, which lifts the
                // stack. The bottom n rows become new garbage rows.
                if (i+n < GameScreen.boardRows) {
                    board.cells[i][j] = board.cells[i+n][j];
                    board.filled[i] = true;
                    board.images[i][j] = board.images[i+n][j];
                } else {
                    // Row i-1 was already written in this pass, so each garbage row flips the odd
                    // or even column pattern of the row above it.
                    if (board.cells[i-1][0] != 0) {
                        if (j%2 != 0)  board.cells[i][j] = Math.abs(rand.nextInt())%7 + 1;
                        else    board.cells[i][j] = 0;
                    } else {
                        if (j%2 == 0)  board.cells[i][j] = Math.abs(rand.nextInt())%7 + 1;
                        else    board.cells[i][j] = 0;
                    }
                    board.filled[i] = true;
                }
            }
        }
        // Newly added bottom rows carry no items.
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < GameScreen.boardCols; ++j) {
                board.images[GameScreen.boardRows - 1 - i][j] = 0;
            }
        }

        game.redrawBoard = true;
        game.attacks.removeElementAt(index);

        // A new top of exactly 0 also ends the game.
        if (newTop <= 0) {
            game.state = 5;
            game.sendGameOver();
        }
    }

    /**
     * Kind 5 passes 10 and kind 6 passes 20.
     */
    public final void setSpeed(int speed) {
        game.tickInterval = speed;
        game.attacks.removeElementAt(index);

        // Set the tick interval to 20 after 15 seconds
        timer = new Timer();
        timer.schedule( new TimerTask() {
            public void run() {
                game.tickInterval = 20;
                timer.cancel();
            }}, 15000 );

    }
}
