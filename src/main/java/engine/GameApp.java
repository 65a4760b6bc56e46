/*
 * Starts the program once. It reads the seat count, builds the full-screen game screen with the
 * shared sizes, font and images, shows it, and starts a thread that connects and reads. Each
 * message is parsed on that thread but handled on the display's event thread through callSerially,
 * so game code and painting take turns. The app and connection live in static fields, so exit can
 * release the screen and close the connection before telling the host.
 */
package engine;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.elous.GameScreen;

/**
 * The MIDlet and the program's start. It reads the settings (Room-PlayerCount, Server-URL) from
 * the application properties, shows the game screen, and hands every message the server sends to
 * the engine.
 */
public class GameApp extends MIDlet implements Runnable {
    public static int screenWidth, screenHeight;
    public static Font font;
    //触摸屏才显示按钮
    public static boolean showButton;
    //2表示正在显示结果
    static int mode = 0;

    private static GameApp app;
    private static Client connection;

    protected void startApp() {
        // startApp runs again when a paused app resumes, and the guard keeps that from building a
        // second screen and connection.
        if (app != null) return;
        app = this;
        String players = getAppProperty("Room-PlayerCount");
        if (players != null) Room.playerCount = Integer.parseInt(players.trim());
        // An empty list still sizes the table, with every seat -1, so the screen can paint before
        // the first table message arrives.
        GameBase.setTable("");

        GameBase screen = new GameScreen();
        screen.setFullScreenMode(true);
        screenWidth = screen.getWidth();
        screenHeight = screen.getHeight();
        font = Font.getDefaultFont();
        showButton = screen.hasPointerEvents();
        try {
            GameBase.buttonImage = Image.createImage("/engine/img/button.png");
            GameBase.playerImage = Image.createImage("/engine/img/player.png");
        } catch (IOException ex) {
            System.out.println("Image Error" + ex.getMessage());
        }
        GameBase.buttonWidth = GameBase.buttonImage.getWidth();
        GameBase.buttonHeight = GameBase.buttonImage.getHeight();
        // The button sits bottom right with a 2-pixel margin: on a 240x320 screen a 40x20 image
        // lands at (198, 298).
        GameBase.buttonX = screenWidth - GameBase.buttonWidth - 2;
        GameBase.buttonY = screenHeight - GameBase.buttonHeight - 2;
        GameBase.playerImageWidth = GameBase.playerImage.getWidth();
        GameBase.playerImageHeight = GameBase.playerImage.getHeight();

        screen.init();
        Display.getDisplay(this).setCurrent(screen);
        new Thread(this).start();
    }

    /**
     * Connects to the server, says ready, then hands each message received to the engine.
     */
    public void run() {
        try {
            connection = new Client(getAppProperty("Server-URL"));
            // Ready goes out once, right after connecting and before the first read.
            GameBase.sendReady();
            while (true) {
                final Message msg = new Message(connection.receive());
                //在宿主的事件线程上处理，与绘制不冲突
                Display.getDisplay(this).callSerially(new Runnable() {
                    public void run() {
                        GameBase.handleMessage(msg);
                    }
                });
            }
        } catch (IOException ex) {
            System.out.println("Connection Error" + ex.getMessage());
        }
    }

    public static Client getConnection() {
        return connection;
    }

    public static void setMode(int m) {
        mode = m;
    }

    //消除行时震动
    public static void vibrate() {
        Display.getDisplay(app).vibrate(100);
    }

    static void exit() {
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameBase.current.release();
        if (connection != null) connection.close();
    }
}
