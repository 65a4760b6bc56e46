/*
 * Runs GameApp headless in MicroEmulator, with a JAD file that points its Server-URL at a local
 * ServerSocket, so the test plays the server over the same writeUTF frames. All tests share one
 * running app and one socket and run in name order. Each one therefore starts its own round and
 * leaves two seats behind. leaveByButtonEndsTheGame sorts last because it shuts the app down.
 * Input goes through DisplayAccess, and sync waits on callSerially so assertions run after the
 * event thread has handled the input.
 */
package game.elous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import engine.GameBase;
import engine.Room;

/**
 * Starts GameApp in MicroEmulator against a socket that stands for the server, then plays each job
 * with the host's key and pointer events and the server's messages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameAppTest {
    static DataInputStream in;
    static DataOutputStream out;
    static DisplayAccess display;
    static GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 fits the app's single
        // connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("Server-URL: socket://localhost:" + server.getLocalPort() + "\nRoom-PlayerCount: 2\n");
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "engine.GameApp"});
        Socket peer = server.accept();
        // The 20-second read timeout turns a frame that never comes into a failure instead of a
        // hung test.
        peer.setSoTimeout(20000);
        in = new DataInputStream(peer.getInputStream());
        out = new DataOutputStream(peer.getOutputStream());
        // The app's first frame must be ready, sent as soon as it connects.
        assertEquals("22", in.readUTF());
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The MIDlet starts on another thread, so the current displayable is polled until the game
        // screen appears.
        waitFor(() -> display.getCurrent() != null);
        game = (GameScreen) display.getCurrent();
    }

    /**
     * Before each test, frames already buffered from earlier rounds, such as map and score
     * updates, are read and dropped so that expect sees fresh ones; frames still in flight are not
     * caught.
     */
    @Before
    public void drain() throws IOException {
        while (in.available() > 0) in.readUTF();
    }

    static void send(String msg) throws IOException {
        out.writeUTF(msg);
        out.flush();
    }

    /**
     * Skips frames until one starts with prefix, and the socket timeout ends the wait if none
     * comes; "366" also matches score frames, so tests use "366&over" where it matters.
     */
    static String expect(String prefix) throws IOException {
        String msg;
        while (!(msg = in.readUTF()).startsWith(prefix)) ;
        return msg;
    }

    //等待宿主处理完之前的事件
    static void sync() throws InterruptedException {
        // The task is queued behind all earlier serial calls, so await returns only once they have
        // run.
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        done.await();
    }

    static void key(int keyCode) throws InterruptedException {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        sync();
    }

    static void tap(int x, int y) throws InterruptedException {
        display.pointerPressed(x, y);
        sync();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 1000 tries, about ten seconds, then asserts once more so a
        // condition never met fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    //开局，方块不是O形（O形旋转不变）
    static void start() throws Exception {
        // Setting state to 99 first makes the wait below see a change caused by this start, not
        // the state left from an earlier round.
        game.state = 99;
        send("21");
        waitFor(() -> game.state == 0 && GameBase.gameState == 1000);
        while (game.fallingBlock.type == 4) game.fallingBlock.reset();
    }

    static Image screen() {
        Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
        return screen;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int boardPixel(int col, int row) {
        return pixel(game.boardImage, 3 + col * GameScreen.cellSize, 3 + row * GameScreen.cellSize);
    }

    static boolean rowEmpty(int row) {
        for (int x = 0; x < GameScreen.boardCols; x++) if (game.board.getCell(x, row) != 0) return false;
        return true;
    }

    @Test
    public void job02TableShowsSeatedPlayers() throws Exception {
        // With two seats, the trailing empty third name is past playerCount and is dropped.
        send("20&turn=0&names=甲,乙,");
        waitFor(() -> GameBase.seats[1] == 1);
        assertEquals(-2, GameBase.gameState);
        assertEquals("乙", GameBase.playerNames[1]);
        int frame = GameBase.playerImageWidth / 4, x = (240 - frame) / 2 + 1;
        int playerColour = 0x40a040;
        Image table = screen();
        assertEquals(playerColour, pixel(table, x, 320 - GameBase.playerImageHeight - 14));
        assertEquals(playerColour, pixel(table, x, 4));
        assertEquals(0xffffff, pixel(table, 5, 145));

        // playerCount changes before the table message because setTable sizes its arrays from it,
        // and it goes back to 2 at the end for the later tests.
        Room.playerCount = 4;
        send("20&turn=0&names=甲,,丙,丁,");
        waitFor(() -> GameBase.seats.length == 4 && GameBase.seats[3] == 3);
        assertEquals(-1, GameBase.seats[1]);
        table = screen();
        assertEquals(0xffffff, pixel(table, 5, 145));
        assertEquals(playerColour, pixel(table, 240 - frame - 3, 145));
        Room.playerCount = 2;
        send("20&turn=0&names=甲,乙,");
        waitFor(() -> GameBase.seats.length == 2);
    }

    @Test
    public void job03RoundStartsOnEmptyBoardAndPiecesFall() throws Exception {
        game.board.setCell(0, 19, 1);
        start();
        assertEquals(0, game.board.getCell(0, 19));
        assertEquals(GameScreen.fillColor, boardPixel(0, 19));
        assertEquals(0xff99cc, boardPixel(GameScreen.boardCols + 1, 0));
        assertTrue(game.fallingBlock.getRow() <= 0);
        int row = game.fallingBlock.getRow();
        waitFor(() -> game.fallingBlock.getRow() == row + 1);
    }

    @Test
    public void job04KeysMoveRotateAndDrop() throws Exception {
        start();
        Tetromino piece = game.fallingBlock;
        int col = piece.getCol();
        // In this test -3 moves left, -4 moves right, -1 rotates and -2 drops.
        key(-3);
        assertEquals(col - 1, piece.getCol());
        key(-4);
        assertEquals(col, piece.getCol());
        int[][] before = copy(piece.shape);
        key(-1);
        assertFalse(Arrays.deepEquals(before, piece.shape));

        // A held key must keep moving the piece, and once it is released the column must stay put
        // for 300 ms.
        display.keyPressed(-3);
        waitFor(() -> piece.getCol() < col - 1);
        display.keyReleased(-3);
        sync();
        int held = piece.getCol();
        Thread.sleep(300);
        assertEquals(held, piece.getCol());

        key(-2);
        waitFor(() -> game.fallingBlock.getRow() <= 0);
        assertFalse(rowEmpty(19));
    }

    static int[][] copy(int[][] shape) {
        int[][] c = new int[4][];
        for (int i = 0; i < 4; i++) c[i] = shape[i].clone();
        return c;
    }

    @Test
    public void job05TapsMoveRotateDropAndUseItems() throws Exception {
        start();
        Tetromino piece = game.fallingBlock;
        // pieceX is the left edge of the piece's box on screen. The test expects a tap left of it
        // to move left, a tap past the box to move right, and a tap on the piece to rotate.
        int col = piece.getCol(), pieceX = col * GameScreen.cellSize + GameScreen.boardX;
        tap(pieceX - 5, 150);
        assertEquals(col - 1, piece.getCol());
        tap(pieceX + 5 * GameScreen.cellSize, 150);
        assertEquals(col, piece.getCol());
        int[][] before = copy(piece.shape);
        tap(pieceX + 20, piece.getRow() * GameScreen.cellSize + GameScreen.boardY + 20);
        assertFalse(Arrays.deepEquals(before, piece.shape));

        // The item is queued by hand, and the tap point is the queue area right of the board. The
        // first tap opens the selector (state 4), and the second uses the item, adding one pending
        // attack.
        game.queue.addElement("3");
        int queueX = GameScreen.boardX + GameScreen.boardPixelWidth + 4;
        int queueY = GameScreen.boardY + 2 * GameScreen.nextHeight + 4 * GameScreen.cellSize + 3;
        tap(queueX, queueY);
        assertEquals(4, game.state);
        assertEquals(1, game.queue.size());
        tap(queueX, queueY);
        assertEquals(0, game.queue.size());
        assertEquals(1, game.attacks.size());

        tap(pieceX + 20, 250);
        waitFor(() -> game.board.filled[19]);
    }

    @Test
    public void job06FullRowsClearAndSendItem() throws Exception {
        start();
        // State 7 stops the fall (see job09), so the piece stays put while the rows under it are
        // built; state 0 resumes play.
        game.state = 7;
        Tetromino piece = game.fallingBlock;
        piece.type = 1;
        while (piece.shape[0][2] == 0 || piece.shape[3][2] == 0) piece.rotate();
        int hole = piece.getCol() + 2;
        for (int y = 16; y < 20; y++)
            for (int x = 0; x < GameScreen.boardCols; x++)
                if (x != hole) game.board.setCell(x, y, 1);
        game.board.images[19][0] = 6;
        game.board.setCell(0, 15, 2);
        game.state = 0;
        key(-2);
        // Dropping the piece clears rows 16 to 19 at once. The test expects an item-2 frame, score
        // 4, the block from (0, 15) moved down to row 19, and that row's item 6 added to the
        // queue.
        assertEquals("367&daojutype=2", expect("367"));
        waitFor(() -> GameScreen.scores[0] == 4);
        assertEquals(2, game.board.getCell(0, 19));
        assertEquals(0, game.board.getCell(1, 19));
        assertEquals("6", game.queue.elementAt(0));
        assertEquals(19, game.board.clearedRows[0]);

        //只有底行的方块，消除后不再留下
        game.state = 7;
        game.board.reset();
        piece = game.fallingBlock;
        piece.type = 1;
        while (piece.shape[1][0] == 0 || piece.shape[1][3] == 0) piece.rotate();
        for (int x = 0; x < GameScreen.boardCols; x++)
            if (x < piece.getCol() || x > piece.getCol() + 3) game.board.setCell(x, 19, 1);
        game.state = 0;
        key(-2);
        waitFor(() -> GameScreen.scores[0] == 5);
        assertTrue(rowEmpty(19));
        assertFalse(game.board.filled[19]);
    }

    @Test
    public void job07ItemSelectorSendsAndUsesItems() throws Exception {
        start();
        game.queue.addElement("4");
        game.queue.addElement("5");
        // KEY_NUM1 opens the selector and -4 moves to the second item. The label is found by a
        // pixel in the first 60 columns, 8 below the board's top, with high red and low green and
        // blue.
        key(Canvas.KEY_NUM1);
        assertEquals(4, game.state);
        key(-4);
        assertEquals(1, game.queueCursor);
        Image shown = screen();
        boolean label = false;
        for (int x = GameScreen.boardX; x < GameScreen.boardX + 60; x++)
            label |= (pixel(shown, x, GameScreen.boardY + 8) & 0xc0c0c0) == 0xc00000;
        assertTrue(label);
        key(-5);
        assertEquals("367&daojutype=5", expect("367"));
        assertEquals(1, game.queue.size());
        key(-5);
        assertEquals(0, game.queue.size());
        assertEquals(1, game.attacks.size());
    }

    @Test
    public void job08EffectsAddRemoveRowsAndChangeSpeed() throws Exception {
        start();
        // Each incoming 367 is an item used on this player. The test expects type 2 to add row 17,
        // 3 to remove one row, and 4 to clear rows. Types 5 and 6 set tickInterval to 10 and then
        // to 20.
        send("367&daojutype=2");
        waitFor(() -> game.board.filled[17] && game.attacks.isEmpty());
        assertFalse(game.board.filled[16]);
        game.board.images[17][1] = 6;
        send("367&daojutype=3");
        waitFor(() -> rowEmpty(17));
        assertFalse(rowEmpty(18));
        assertEquals(0, game.board.images[17][1]);
        assertFalse(game.board.filled[17]);
        game.board.setCell(0, 19, 1);
        game.board.images[19][0] = 6;
        send("367&daojutype=4");
        waitFor(() -> rowEmpty(18) && rowEmpty(19));
        assertEquals(0, game.board.images[19][0]);
        for (int y = 2; y < 20; y++) game.board.setCell(0, y, 1);
        send("367&daojutype=4");
        waitFor(() -> game.attacks.isEmpty() && rowEmpty(4));
        assertFalse(rowEmpty(5));
        send("367&daojutype=5");
        waitFor(() -> game.tickInterval == 10);
        send("367&daojutype=6");
        waitFor(() -> game.tickInterval == 20);
    }

    @Test
    public void job08RowsPushedToTheTopEndTheGame() throws Exception {
        start();
        // Alternate cells in rows 2 to 19 keep any row from clearing, so the row pushed up by item
        // 2 reaches the top and the app must report over and enter state 5.
        for (int y = 2; y < 20; y++) game.board.setCell(y % 2, y, 1);
        send("367&daojutype=2");
        assertEquals("366&over=1", expect("366&over"));
        assertEquals(5, game.state);
    }

    @Test
    public void job09ScoreboardPausesAndShowsScores() throws Exception {
        start();
        // KEY_NUM3 toggles the scoreboard (state 7). The test expects KEY_NUM1 to be ignored
        // there, another seat's score to fill scores[1], and the piece to stay still for 600 ms.
        key(Canvas.KEY_NUM3);
        assertEquals(7, game.state);
        key(Canvas.KEY_NUM1);
        assertEquals(7, game.state);
        send("366&score=5&turn=1");
        waitFor(() -> GameScreen.scores[1] == 5);
        int row = game.fallingBlock.getRow();
        Thread.sleep(600);
        assertEquals(row, game.fallingBlock.getRow());
        key(Canvas.KEY_NUM3);
        assertEquals(0, game.state);
    }

    @Test
    public void job10BoardAndScoreGoOutAndOthersBoardShows() throws Exception {
        start();
        game.board.setCell(0, 19, 1);
        // A board change must make the app send its board as a 368 map and then its score as 366;
        // the expected text is taken as given.
        assertEquals("368&map=0,32,0,", expect("368"));
        assertEquals("366&score=0&turn=0", expect("366"));
        send("368&map=0,63,1,");
        waitFor(() -> game.board.marks[19][11] != 0);
        assertEquals(0, game.board.marks[19][10]);
        assertTrue(game.board.marks[19][0] != 0);
    }

    @Test
    public void job11LoadMapRestartsOnTheMap() throws Exception {
        start();
        game.board.setCell(5, 10, 1);
        // Command 25 loads a map and restarts: the map's cells appear, the old cell at (5, 10) is
        // gone, and the round goes on.
        send("25&map=0,63,62,");
        waitFor(() -> game.board.getCell(0, 19) != 0);
        sync();
        assertTrue(boardPixel(0, 19) != GameScreen.fillColor);
        assertEquals(0, game.board.getCell(11, 19));
        assertEquals(0, game.board.getCell(5, 10));
        assertEquals(1000, GameBase.gameState);
    }

    @Test
    public void job12GameOverResultAndBackToTable() throws Exception {
        start();
        for (int y = 1; y < 20; y++)
            for (int x = 0; x < GameScreen.boardCols; x++) game.board.setCell(x, y, 1);
        // Filling rows 1 to 19 ends the round. Result 2 must give -104 and result 1 -103, and any
        // key or tap then returns to the table (-2) and sends ready.
        assertEquals("366&over=1", expect("366&over"));
        send("366&result=2");
        waitFor(() -> GameBase.gameState == -104);
        key(Canvas.KEY_NUM5);
        assertEquals(-2, GameBase.gameState);
        assertEquals("22", expect("22"));

        start();
        send("366&result=1");
        waitFor(() -> GameBase.gameState == -103);
        tap(100, 100);
        assertEquals(-2, GameBase.gameState);
        assertEquals("22", expect("22"));
    }

    @Test
    public void leaveByButtonEndsTheGame() throws Exception {
        start();
        // timer is private, so it is read by reflection to check that leaving cancels it.
        Field field = GameScreen.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(game);
        // The button exits the app, which closes the connection, so reading until EOFException
        // waits for the exit.
        display.pointerPressed(GameBase.buttonX + 1, GameBase.buttonY + 1);
        try {
            while (true) in.readUTF();
        } catch (EOFException closed) {
        }
        try {
            // Timer.schedule throws IllegalStateException once a timer is cancelled, so that
            // exception is the passing case.
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the round's timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }
}
