/*
 * Checks Message parsing and the piece rules on a Board built with a null argument, without the
 * emulator. newPiece calls reset until the wanted type comes up, since reset picks the type at
 * random.
 */
package game.elous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.Message;

public class RulesTest {
    Board board = new Board(null);
    Tetromino piece = new Tetromino(board);

    void newPiece(int type) {
        do piece.reset(); while (piece.type != type);
    }

    @Test
    public void messageFieldsAndMissingKeys() {
        Message msg = new Message("366&score=5&turn=1");
        assertEquals(366, msg.getCommand());
        assertEquals(1, msg.getInt("turn"));
        assertEquals(-1, msg.getInt("result"));
        assertNull(new Message("21").getString("map"));
        assertEquals(21, new Message("21").getCommand());
        assertEquals("0,33,12,", new Message("368&map=0,33,12,").getString("map"));
    }

    @Test
    public void pieceStopsAtWallsCellsAndFloor() {
        newPiece(1); // I, flat on the first row of its box
        assertEquals(0, piece.getRow() + 1);
        while (piece.canMove(1)) piece.move(1);
        assertEquals(0, piece.getCol());
        board.setCell(4, 0, 1);
        assertFalse(piece.canMove(2));
        piece.drop();
        assertEquals(GameScreen.boardRows - 2, piece.getRow());
        assertFalse(piece.canRotate());
        piece.settle();
        for (int x = 0; x < 4; x++) assertEquals(1, board.getCell(x, GameScreen.boardRows - 1));
        assertTrue(board.filled[GameScreen.boardRows - 1]);
    }

    @Test
    public void settledPiecesSometimesLeaveAnItem() {
        int items = 0;
        for (int i = 0; i < 60; i++) {
            board.reset();
            piece.reset();
            piece.drop();
            piece.settle();
            for (int y = 0; y < GameScreen.boardRows; y++)
                for (int x = 0; x < GameScreen.boardCols; x++)
                    if (board.images[y][x] != 0) {
                        items++;
                        assertTrue(board.getCell(x, y) != 0 && board.images[y][x] <= 6);
                    }
        }
        // About one piece in four carries an item, so 60 pieces should leave some items but fewer
        // than 60, each on a filled cell and at most 6.
        assertTrue(items > 0 && items < 60);
    }
}
