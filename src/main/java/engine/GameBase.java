/*
 * Holds the state shared by the screen and the message loop: the table's seats and names, the
 * round state, and the image and button sizes that GameApp fills in. The one screen registers
 * itself as current, and all static routing goes through it. Host input goes to the abstract
 * hooks, TABLE messages update the seats here, START goes to onStart and every other command to
 * onMessage. Any key or tap on the result screen (gameState -4) returns to the table and sends
 * ready.
 */
package engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and the engine's shared state: the table, the round's state and the on-screen
 * button. It hands the host's input and the server's messages to the game.
 */
public abstract class GameBase extends Canvas {
    //服务器的命令：座位，开局，准备
    public static final int TABLE = 20, START = 21, READY = 22;

    //-2桌子，1000游戏中，-103赢，-104输，-4离开结果
    public static int gameState = -2;
    public static int countdown = 0;
    //自己的座位号
    public static int myTurn = 0;
    //各座位的玩家，-1表示空位
    public static int[] seats;
    public static String[] playerNames;
    public static String startText = "等待其他玩家...";

    public static Image buttonImage, playerImage;
    public static int buttonX, buttonY, buttonWidth, buttonHeight;
    //玩家图片的宽度包含四帧
    public static int playerImageWidth, playerImageHeight;

    static GameBase current;

    protected GameBase() {
        // A screen must exist before handleMessage, repaintScreen or destroyApp run, since they
        // all call through current.
        current = this;
    }

    public abstract void init();

    public abstract void onMessage(Message msg);

    public abstract void onKey(int keyCode, int gameAction);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onPointerPressed(int x, int y);

    protected abstract void onStart(Message msg);

    public abstract void release();

    protected void keyPressed(int keyCode) {
        onKey(keyCode, getGameAction(keyCode));
        // onKey runs first, so the key that leaves the result screen also reaches the game.
        leaveResult();
    }

    protected void keyReleased(int keyCode) {
        onKeyReleased(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
        leaveResult();
    }

    //离开结果画面，回到桌子并准备下一局
    private static void leaveResult() {
        if (gameState == -4) {
            GameApp.setMode(0);
            gameState = -2;
            sendReady();
            repaintScreen();
        }
    }

    static void sendReady() {
        GameApp.getConnection().send(String.valueOf(READY));
    }

    static void handleMessage(Message msg) {
        switch (msg.getCommand()) {
        case TABLE:
            myTurn = msg.getInt("turn");
            setTable(msg.getString("names"));
            repaintScreen();
            break;
        case START:
            current.onStart(msg);
            break;
        default:
            current.onMessage(msg);
            break;
        }
    }

    /**
     * Seats the players of a comma-separated list of names; an empty name is a free seat.
     */
    static void setTable(String names) {
        // Trace for two seats and "A,,": seat 0 gets A, and the rest "," gives seat 1 an empty
        // name and so -1. Extra names are dropped, and missing ones become free seats.
        int[] newSeats = new int[Room.playerCount];
        String[] newNames = new String[Room.playerCount];
        for (int i = 0; i < newSeats.length; i++) {
            int end = names.indexOf(',');
            newNames[i] = end < 0 ? names : names.substring(0, end);
            names = end < 0 ? "" : names.substring(end + 1);
            newSeats[i] = newNames[i].length() > 0 ? i : -1;
        }
        // Both arrays are filled before being published, so each always has Room.playerCount
        // entries.
        seats = newSeats;
        playerNames = newNames;
    }

    public static void repaintScreen() {
        current.repaint();
    }

    //一局结束，没有剩余时间
    public static void handleResult(Message msg) {
        countdown = 0;
    }

    //按钮代表软键：离开游戏
    public static void onButtonPressed() {
        GameApp.exit();
    }

    public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0x964004);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws the seat's frame of the player image, with the player's name under it.
     */
    public static void drawPlayer(Graphics g, int seat, int x, int y) {
        // One of four frames is cut out by seat: with a 160-pixel image each frame is 40 wide, and
        // seat 2 shifts the image left by 80 under a 40-wide clip.
        int frameWidth = playerImageWidth / 4;
        g.setClip(x, y, frameWidth, playerImageHeight);
        g.drawImage(playerImage, x - seat * frameWidth, y, Graphics.LEFT | Graphics.TOP);
        // Resetting the clip keeps the name and any later drawing from being cut to the frame.
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        g.setColor(0);
        g.drawString(playerNames[seat], x + frameWidth / 2, y + playerImageHeight + 1,
                Graphics.HCENTER | Graphics.TOP);
    }
}
