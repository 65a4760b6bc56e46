/*
 * Runs one player's screen in a networked multiplayer falling-block game on a J2ME canvas.
 * loadImages sizes the board and side panel from the image dimensions. onStart, or a map message,
 * stops the timer, redraws the off-screen boardImage and restarts a 20 ms timer task; each tick
 * repaints, uploads the map and score now and then, and repeats held left/right keys. Each paint
 * advances the falling piece, and landing settles it, clears lines and redraws boardImage. The int
 * state field switches input and overlays between play (0), item-queue selection (4), scoreboard
 * (7) and game over (5).
 */
package game.elous;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.GameApp;
import engine.GameBase;
import engine.Message;
import engine.Room;

/**
 * Static images and layout sizes are shared by all instances and are set once by loadImages;
 * instance fields hold the state of one match.
 */
public final class GameScreen extends GameBase {

    /**
     * Holds nextCols frames side by side; drawNextBox shows the first frame and drawNextBoxLower
     * shifts the image left by nextWidth to show the second.
     */
    public static Image nextImage;
    //保存魔法标志的Image
    public static Image magicImage;
    /**
     * A horizontal strip of small cells; drawMarks picks the cell for a mark value m by shifting
     * the strip left by (m-1) cell heights.
     */
    public static Image brickSmallImage;
    //保存炸弹标志的Image
    public static Image bombImage;

    /**
     * Used as the horizontal step between item icons in magicImage, so each icon frame is taken to
     * be this wide.
     */
    public static int magicHeight;
    //Next的位图宽度和高度
    public static int nextWidth, nextHeight;

    public static int nextCols = 2; //位图每行显示的图片的个数，保持Next.png里的间隔
    //砖块高度
    public static int cellSize;
    //游戏画布（游戏场景）和队列的宽度和高度
    public static int boardPixelWidth, boardPixelHeight, panelPixelWidth;

    /**
     * Screen position where boardImage is blitted, computed in loadImages to centre the board and
     * panel.
     */
    public static int boardX, boardY;
    
    /**
     * Grid size in cells; every pixel size below is these counts times cellSize.
     */
    public static int boardCols = 12, boardRows = 20;

    //队列格子的列数
    public static int queueCols = 6;

    /**
     * fillColor is 0, black, the play-area background; panelColor fills the box in drawActive.
     */
    public static int fillColor = 0x000, panelColor = 0xff99cc;

    public static Image brickImage;
    //下落的方块
    protected Tetromino fallingBlock;
    //游戏场景
    protected Board board;
    //游戏的游戏主循环和定时器
    private Timer timer;
    /**
     * Both are created lazily in startTimer and set to null in stopTimer, because a cancelled
     * Timer or TimerTask cannot be scheduled again.
     */
    private TimerTask timerTask;
    
    //场景状态：0表示没有事件等待处理
    public int state = 0;
    
    /**
     * Counts drawFlash calls from 0 to 3, one bomb animation frame per paint.
     */
    private int flashFrame = 0;

    //记录方块到底时所在的行
    private int landedRow = -1;

    /**
     * tickCounter counts paints; the piece steps down once every tickInterval paints, so with 20
     * it moves on every 20th paint.
     */
    int tickCounter = 0, tickInterval = 20;
    //用于保存受攻击效果的对象
    Vector attacks;
    //强制重画
    boolean redrawBoard = false;
    //键继续保持的标记
    int lastKey = -1, lastAction = -1;

    /**
     * Last queue slot tapped, or -1; tapping the same slot a second time uses that item.
     */
    int selectedIndex = -1;
    /**
     * Timer ticks that left or right has been held; once it passes 8, each further tick repeats
     * the move.
     */
    int holdCounter = 0;
    
	/**
	 * 记录各玩家消除的行数
	 */
	static int[] scores;
		
    /**
     * The board is built first because the Tetromino is created with it.
     */
    public GameScreen(){
        board = new Board(this);
        fallingBlock =new Tetromino(board);
    }

    /**
     * Only images are loaded here; every layout value depends on their sizes.
     */
    public final void init(){
        loadImages();
    }

    protected final void loadImages(){
        String className = this.getClass().getName();
        // Takes the package part of the class name, so game.elous.GameScreen gives "/game/elous"
        // and images load from /game/elous/img/.
        String resourceBase = '/' + className.substring(0, className.lastIndexOf('.')).replace('.', '/');
        try {
            brickImage = Image.createImage(resourceBase+"/img/BrickImage.png");
            nextImage = Image.createImage(resourceBase+"/img/Next.png");
        	magicImage = Image.createImage(resourceBase+"/img/magic.png");
        	brickSmallImage = Image.createImage(resourceBase+"/img/BrickImage_small.png");
            bombImage = Image.createImage(resourceBase+"/img/bomb.png");
        } catch (IOException ex) {
        	System.out.println("Image Error"+ex.getMessage());
        }
        //按nextCols等分提取每帧的像素跨度
        nextWidth = nextImage.getWidth() / nextCols;
        nextHeight = nextImage.getHeight();
        
    	magicHeight =magicImage.getHeight();
        //单位像素
        cellSize = brickImage.getHeight();
        //画布的像素大小要根据cellsize来算
        boardPixelWidth = cellSize * boardCols;
        boardPixelHeight = cellSize * boardRows;
        panelPixelWidth = cellSize * queueCols;
        //画布在手机屏幕上的坐标
        boardX = (GameApp.screenWidth - boardPixelWidth - panelPixelWidth - 3) / 2;
        boardY = (GameApp.screenHeight - boardPixelHeight - 2)/2;
        //顶点位置包含了两个像素的边框
        panelX = boardCols * cellSize + 4;

        //保存下一个方块
        queue = new Vector();
        // The queue holds item ids whose string forms parse to ints 1 to 6; queueCursor indexes
        // it.
        queueCursor = 0;
        //受攻击效果列表
        attacks = new Vector();
		// One count of cleared lines per seat, indexed by turn number.
		scores=new int[Room.playerCount];
    }
    
    /**
     * 启动游戏定时器
     */
    private final void startTimer(){
        // A new Timer and task are made only when null, so after stopTimer this builds a fresh
        // pair.
        if (timer == null)
            timer = new Timer();
        if (timerTask == null) {
            timerTask = new TimerTask() {
            	// Counts task runs; at the nominal 20 ms period, 300 runs (about 6 s) submit the
            	// map, and 600 runs (about 12 s) send this player's score and restart the count.
            	int tick =0;
                public final void run() {
                	tick++;
                	if (tick %300 ==0){
                		board.submitMap();
                	}
                	if (tick %600 ==0){
                		sendScore(scores[GameBase.myTurn]);
                		tick=0;
                	}
                	// Each tick only requests a repaint, and paint is what advances the falling
                	// piece, so the fall rate follows the paint count.
                	GameBase.repaintScreen();
                	// 按住左右键时连续移动
                	if ((lastAction==Canvas.LEFT || lastAction==Canvas.RIGHT) && ++holdCounter >8)
            			onKey(lastKey, lastAction);
                }
            };
        }
		//对局开始，初始化状态 
        state=0;
        // Clears any key held from the last match so the timer does not repeat it.
        lastKey=lastAction=-1;
        holdCounter=0;
        queueCursor = 0;
        queue.removeAllElements();
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 0;
		}
		board.clearMarks();
        // The first run happens at once, then one every 20 ms.
        timer.schedule(timerTask, 0, 20);
    }
    
    /**
     * 中止游戏
     */
    private final void stopTimer(){
        // Cancels and drops both timer objects, then clears the board and pending effects, so a
        // restart begins empty.
        if (timerTask != null){
            timerTask.cancel();
        }
        if (timer != null){
            timer.cancel();
        }
        timerTask = null;
        timer = null;
        board.reset();
        attacks.removeAllElements();
    }

    /**
     * Synchronized with onKey and onPointerPressed, which the timer and input threads call, so a
     * frame never sees a half-applied move. gameState -2 shows the start screen; -103 and -104
     * show the result screen.
     */
    public final synchronized void paint(Graphics g){
		if (GameBase.gameState==-2) {
			drawStart(g);
			return;
		}
		if (GameBase.gameState==-104||GameBase.gameState==-103) {
			GameApp.setMode(2);
			drawResult(g);
			return;
		}
		drawGame(g);
    }

	/**
	 * gameState -103 shows the win text and -104 the loss text; the prompt goes one font height
	 * plus 2 pixels below the centre line.
	 */
	final void drawResult(Graphics g) {
		g.setFont(Font.getDefaultFont());
		String result = "";
		if (GameBase.gameState==-103) {
			result = "恭喜，您赢了";
		}
		if (GameBase.gameState==-104) {
			result = "您输了，请加油";
		}
		g.setColor(0xff0000);
		g.drawString(result, GameApp.screenWidth / 2,
				GameApp.screenHeight / 2, Graphics.HCENTER|Graphics.TOP);
		g.drawString("任意键继续...", GameApp.screenWidth / 2,
				g.getFont().getHeight() + 2 + GameApp.screenHeight / 2, Graphics.HCENTER|Graphics.TOP);
	}

	final void drawStart(Graphics g) {
		// Clears to white, draws startText in a box padded by 2 pixels and centred on screen, then
		// the button and one panel per seat.
		fillRectColor(g, 0, 0, GameApp.screenWidth, GameApp.screenHeight, 0xffffff);
		int initW = g.getFont().stringWidth(GameBase.startText) + 4;
		int initH = g.getFont().getHeight() + 4;
		int initX = (GameApp.screenWidth - initW) / 2;
		int initY = (GameApp.screenHeight - initH) / 2;
		GameBase.drawBox(g, initX, initY, initW, initH);
		g.setColor(0);
		g.drawString(GameBase.startText, initX + 2, initY + 2,
				Graphics.LEFT | Graphics.TOP);
		if (GameApp.showButton)
			g.drawImage(GameBase.buttonImage, GameBase.buttonX, GameBase.buttonY, Graphics.LEFT
					| Graphics.TOP);
        for(int j=0;j< Room.playerCount;j++)
        	drawTurnPanel(g, j);
	}
	
	/**
	 * 绘制玩家的信息面板
	 * @param g 图形对象
	 * @param i 玩家的座位号
	 */
	public final void drawTurnPanel(Graphics g,int i){
	// Negative seat numbers and empty seats (seats[i] < 0) draw nothing.
	if (i<0)return; // 当前可能还没有人玩
	if (GameBase.seats[i]<0)return;
	int x =0;
	int y =0;
	// Two players: own panel centred 15 pixels above the bottom edge, opponent centred 3 pixels
	// from the top; centring uses a width of playerImageWidth/4.
	if (Room.playerCount ==2) { // 两人对战情况
		if (i==GameBase.myTurn){ // 如果是自己
			x = (GameApp.screenWidth-GameBase.playerImageWidth/4)/2;
			y = GameApp.screenHeight-GameBase.playerImageHeight-15;
		}
		else { // 如果是敌方
			x = (GameApp.screenWidth-GameBase.playerImageWidth/4)/2;
			y = 3;
		}
	}else if (Room.playerCount ==4){ // 四人对战情况
		if (i==GameBase.myTurn) { // 如果是自己
			x = (GameApp.screenWidth-GameBase.playerImageWidth/4)/2;
			y = GameApp.screenHeight-GameBase.playerImageHeight-15;
		}
		else if (i==0){ // 如果是0号位
			if (GameBase.myTurn==0){
				x = (GameApp.screenWidth-GameBase.playerImageWidth/4)/2;
				y = GameApp.screenHeight-GameBase.playerImageHeight-4;
			}
			else if (GameBase.myTurn==1){
				x = 4;
				y = (GameApp.screenHeight-GameBase.playerImageHeight)/2;
			}
			else if (GameBase.myTurn==2){
				x = (GameApp.screenWidth-GameBase.playerImageWidth/4)/2;
				y = 3;
			}
			else if (GameBase.myTurn==3){
				x = GameApp.screenWidth-GameBase.playerImageWidth/4-4;
				y = (GameApp.screenHeight-GameBase.playerImageHeight)/2;
			}
		}else if (i==1){// 如果是上家
			x = 4;
			y = (GameApp.screenHeight-GameBase.playerImageHeight)/2;
		}else if (i==2){// 如果是对家
			x = (GameApp.screenWidth-GameBase.playerImageWidth/4)/2;
			y = 3;
		}else if (i==3){// 如果是下家
			x = GameApp.screenWidth-GameBase.playerImageWidth/4-4;
			y = (GameApp.screenHeight-GameBase.playerImageHeight)/2;
		}
	}
	GameBase.drawPlayer(g, i,x,y);
}
    /**
	 * 绘制游戏场景
	 * @param g 图形对象
	 */
    private final void drawGame(Graphics g) {
        // The cached boardImage is redrawn only when redrawBoard is set. After it come the piece,
        // the queue and the overlays, so the overlays cover the piece.
        fillRectColor(g, 0, 0, GameApp.screenWidth, GameApp.screenHeight, 0xdcfffc);
//        画游戏场景时绘制放置完的方块，在放置时更改，并调用重画函数
        if (redrawBoard){
            Graphics imgGc = boardImage.getGraphics();
            board.render(imgGc);
            redrawBoard = false;
        }
        g.drawImage(boardImage,boardX, boardY, Graphics.LEFT|Graphics.TOP);
//        画面更新
        if (state != 7 ) {
			// While the scoreboard (state 7) is up, the piece neither moves nor is drawn.
			updateFalling(g);
		}
		drawQueueBoxes(g);

		if (state == 7) {
			drawScoreboard(g);
		}

		if (state == 4) {
			drawSelector(g);
		}

		// Only the first pending effect's label is shown, and it is hidden on the game-over
		// screen.
		if (!attacks.isEmpty() && state != 5) {
			drawAttack(g);
		}
		if (state == 5) {
			drawGameOver(g);
		}
		// flashing is set by placePiece and cleared by drawFlash after four frames.
		if (flashing) {
			drawFlash(g);
		}
		if (GameApp.showButton)
			g.drawImage(GameBase.buttonImage, GameBase.buttonX, GameBase.buttonY, Graphics.LEFT
					| Graphics.TOP);
	}

	private final void drawGameOver(Graphics g) {
		// Box and text are placed relative to the board's top-left corner.
		GameBase.drawBox(g,boardX+10, boardY+10, boardX+60, boardY+60);
		g.setColor(0);
		g.drawString("GameOver", boardX+15, boardY+15, Graphics.TOP|Graphics.LEFT);
	}

	private final void drawAttack(Graphics g) {
		// Index 0 is the oldest effect added by onMessage or useQueueItem.
		Effect attack = (Effect) attacks.elementAt(0);
		attack.drawLabel(g, 0);
	}

    /**
     * 绘制队列的选择框和选中指令的说明
     * @param g 图形对象
     */
    private final void drawSelector(Graphics g) {
        // The frame sits under both next bands; the cursor maps to column cursor%queueCols and row
        // cursor/queueCols, so with 6 columns cursor 8 is column 2, row 1.
        if(queue.size()>0){
            g.setColor(0x093333);
            int x = boardX + boardCols * cellSize + 4;
            int y = boardY + nextHeight + 4 * cellSize + nextHeight
                    + 1;
            if (queueCursor < queueCols){
                g.drawRect(x + queueCursor * cellSize, y,
                            cellSize, cellSize+1);
            }else{
                g.drawRect(x + (queueCursor%queueCols) * cellSize, y+(queueCursor/queueCols)*cellSize+1,
                            cellSize, cellSize+1);
            }
            // 绘制选中的指令
            drawAttackLabel(g, queue.elementAt(queueCursor));
        }else{
            // An empty queue drops back to play mode.
            state = 0;
        }

    }

    private final void drawFlash(Graphics g) {
        //在被消除的行上绘制炸弹动画
        for(int i=0;i<board.clearedRows.length;i++){
            // Negative entries in clearedRows mean no cleared row in that slot.
            if(board.clearedRows[i]>=0){
                drawBomb(g, 0, board.clearedRows[i], flashFrame);
            }
        }
        // drawBomb narrows the clip, so the full screen clip is restored before later drawing.
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        // After frames 0 to 3 the animation stops, so it lasts four paints.
        flashFrame++;
		if (flashFrame > 3) {
            flashing = false;
			flashFrame = 0;
		}
    }

    private final void updateFalling(Graphics g){
		// Counts paints; a DOWN press sets tickCounter to tickInterval so the next paint steps at
		// once.
		tickCounter++;
		if (tickCounter >= tickInterval && state != 5) {
			tickCounter = 0;
			// The landing branch checks for game over first, then stores the row, settles and
			// resets the piece, and finally clears lines in placePiece.
			if (fallingBlock.canFall(true)) {
                fallingBlock.fall();
			} else {
				if (isGameOver()) {
					// State 5 stops further steps through the state != 5 test, and handleKey
					// ignores input in this state.
					state = 5;
					sendGameOver();
					return;
				}
                // 记录方块落地时所在的行
                landedRow = fallingBlock.getRow();
                fallingBlock.settle();
                // 重置下落方块
                fallingBlock.reset();
				// 放置方块（已经到底部）
				placePiece();
			}
		}

			// Drawn on every paint, including paints between steps.
			fallingBlock.draw(g);
    }

    /**
	 * 放置下落完成的方块：
	 * 消除行，重画游戏场景，再绘制下一个方块
	 */
    private final void placePiece(){
        // Draws straight into boardImage instead of setting redrawBoard: clearLines uses landedRow
        // and returns whether to animate, then the board is rendered and drawActive draws the
        // piece's shape after reset into the box.
        Graphics imgGc = boardImage.getGraphics();
        // 下落完毕后，消除行
        flashing = board.clearLines(imgGc,landedRow);
        board.render(imgGc);
        // 绘制下一个放入的方块
        drawActive(imgGc);
    }

    /**
     * 绘制炸弹
     * @param g 图形对象
     * @param i 列（未使用）
     * @param j 要炸掉的行
     * @param step 动画的步数
     */
    private final void drawBomb(Graphics g,int i,int j,int step) {
        // Clips to row j inside the 1-pixel border; bombImage holds frames one board width apart,
        // so step 2 with a 120-pixel board shifts it left by 240.
        g.setClip(boardX + 1, boardY + j * cellSize + 1, cellSize
                * boardCols, cellSize);
        g.drawImage(bombImage, boardX + 1 - step
                        * cellSize * boardCols, boardY + j * cellSize + 1,
                        Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 绘制选中道具的说明文字
     */
    private final void drawAttackLabel(Graphics g, Object data) {
        // 效果标志
        fillRectColor(g, boardX + 1, boardY + 1, cellSize * boardCols -
                1, GameApp.font.getHeight(), fillColor);
        // The id comes from the item's string form; ids 1 to 6 have labels, and any other id draws
        // an empty label over a one-font-high black strip.
        int id = Integer.parseInt(data.toString());
        String label = "";
        switch (id){
            case 1 :
                label = "对手加1行";
                break;
            case 2 :
                label = "对手加3行";
                break;
            case 3:
                label = "自己少1行";
                break;
            case 4 :
                label = "自己少3行";
                break;
            case 5 :
                label = "对手速度加快";
                break;
            case 6 :
                label = "自己速度减慢";
                break;
            default :
                break;
        }
        g.setColor(0xFF0000);
        g.drawString(label,boardX + 1, boardY + 1,Graphics.LEFT | Graphics.TOP);
    }


    /**
     * Sets the countdown and gameState 1000, the value handlePointer needs before it moves the
     * piece; the timer is stopped first so the board is reset before initBoard draws and
     * startTimer builds a new task.
     */
    protected final void onStart(Message msg){
		GameBase.countdown = 1800;
		GameBase.gameState = 1000;
        stopTimer();
        initBoard();
        startTimer();
    }

    /**
     * 重新创建并绘制游戏画布
     */
    private final void initBoard() {
        boardImage = null;
        // Big enough for the bordered board, the side panel and a gap; with cellSize 10 that is
        // 185 by 203 pixels.
        boardImage = Image.createImage(boardPixelWidth+panelPixelWidth+5,boardPixelHeight+3);
        fallingBlock.reset();
        
        Graphics g = boardImage.getGraphics();
        g.setColor(0xbdb3bb);
        // Two nested frames form the 2-pixel border, which is why the play area fill starts at (2,
        // 2).
        g.drawRect(1, 1, boardPixelWidth+1, boardPixelHeight+1);
        
		g.setColor(0x964004);
		g.drawRect(0, 0, boardPixelWidth+2, boardPixelHeight+2);
		fillRectColor(g, 2, 2, cellSize*boardCols, cellSize*boardRows, fillColor);
		drawNextBox(g);
		drawNextBoxLower(g);
        drawActive(g);
        drawMarks(g);
        // 绘制游戏场景
        board.render(g);
    }

    public final void onMessage(Message msg) {
		// Command 25 loads a map, 366 carries a score and possibly a result, 367 an incoming item,
		// and 368 the mark map for the side panel.
		switch (msg.getCommand()) {
		case 25: // 加载地图
			loadMap(msg);
			break;
		case 366: // 分数和结果
			int turn = msg.getInt("turn");
			int score = msg.getInt("score");
			// A turn outside the scores array is ignored, but the result is still read.
			if (turn >= 0 && turn < scores.length) {
				scores[turn] = score;
			}
			int result = msg.getInt("result");
			// Result 1 shows the win screen and 2 the loss screen; both stop the timer. Any other
			// value leaves play running.
			if (result == 1){
				GameBase.handleResult(msg);
				GameBase.gameState = -103;
				stopTimer();
				GameBase.repaintScreen();
				return;
			}
			if (result == 2){
				GameBase.handleResult(msg);
				GameBase.gameState = -104;
				stopTimer();
				GameBase.repaintScreen();
				return;
			}
			break;
		case 367: // 收到道具
			String itemType = msg.getString("daojutype");
			// The received type is applied to this player as a new Effect.
			attacks.addElement(new Effect(board,this,Integer.parseInt(itemType)));
			break;
		case 368: // 更新地图标记
			String map = msg.getString("map");
			board.loadMarks(map);
			// Marks are drawn straight into boardImage, so they appear on the next paint without
			// redrawBoard.
			Graphics g = boardImage.getGraphics();
			drawMarks(g);
			break;
		default:
			break;
		}
	}

	/**
	 * 第一步：读取地图，
	 * 第二步：停止游戏定时器，清理当前状况
	 * 第三步：加载地图并重新绘制游戏场景
	 * 
	 * @param msg 地图消息
	 */
	private final void loadMap(Message msg) {
		// Same steps as onStart, but loadBoard runs after stopTimer's board.reset, so the loaded
		// map is not wiped.
		GameBase.countdown = 1800;
		GameBase.gameState = 1000;
		String map = msg.getString("map");
		stopTimer();
		board.loadBoard(map);
		initBoard();
		startTimer();
	}

    /**
     * 自定义的功能按键事件回调
     * 功能键的帧处理
     * @param keyCode 键码
     * @param gameAction 游戏动作
     */
	public final synchronized void onKey(int keyCode, int gameAction) {
		// Input is ignored in these gameStates; on either result screen any key sets gameState -4
		// and repaints. The timer also calls this method to repeat held keys.
		if (GameBase.gameState == -2
				|| GameBase.gameState == -600
				|| GameBase.gameState == -6
				|| GameBase.gameState == -5)
			return;
		if (GameBase.gameState == -103 || GameBase.gameState == -104) {
			GameBase.gameState = -4;
			GameBase.repaintScreen();
			return;
		}
		handleKey(keyCode, gameAction);
	}

	public final void onKeyReleased(int key) {
		// Clearing lastAction stops the timer's key repeat; lastKey is kept.
		lastAction=-1;
		holdCounter=0;
	}

	/**
     * 1、先将命令保存
     * 2、在对应状态处理
     * @param keyCode 键码
     * @param gameAction 游戏动作
     */
    private final void handleKey(int keyCode, int gameAction) {
        // Stored before the game-over check so the timer can replay them for held left or right.
        lastAction=gameAction;
        lastKey=keyCode;

		if (state == 5)
			return;

        switch (gameAction) {
		case Canvas.UP:
			// 检测队列是否选中，只能在选中时上，下，左，右移动
			if(state==4){
                // 向上移动选择器
                queueCursor -= queueCols;
                // Wraps upward by two rows: with 6 columns, cursor 2 becomes -4 and then 8, and
                // falls to 0 if the queue has 8 or fewer items.
                if(queueCursor<0)queueCursor+=queueCols*2;
                if(queueCursor>=queue.size()) queueCursor = 0;
                return;
            }
			if (state == 7)
				return;
			// Rotating also leaves any mode back in play, state 0.
			if (fallingBlock.canRotate()){
				fallingBlock.rotate();
				state = 0;
			}
			return;
		case Canvas.LEFT:
			if(state==4){
                // 向左移动选择器
                if (--queueCursor < 0)
                    queueCursor = queue.size()-1;
                return;
            }
            if(state==7){
                return;
            }
            // Direction 1 moves left and 2 moves right, here and in handlePointer.
            if(fallingBlock.canMove(1)){
                fallingBlock.move(1);
                state = 0;
            }
            break;
		case Canvas.RIGHT:
			if(state==4){
                //向右移动选择器
                if(++queueCursor>=queue.size())queueCursor = 0;
                return;
            }
            if(state==7){
                return;
            }
            if(fallingBlock.canMove(2)){
                fallingBlock.move(2);
                state = 0;
            }
            break;
		// 快速掉落
		case Canvas.DOWN:
			if(state==4)
			{
				// 向下移动选择器
				queueCursor += queueCols;
				// With 6 columns, cursor 3 becomes 9; values over 12 wrap back by 12, and any
				// value past the queue end becomes 0.
				if(queueCursor>queueCols*2)queueCursor-=queueCols*2;
				if(queueCursor>=queue.size()) queueCursor = 0;
				return;
			}
			if(state==7){
				return;
			}
			// Setting tickCounter to tickInterval makes the next paint handle the landing at once.
			fallingBlock.drop();
			tickCounter = tickInterval;
			break;
		case Canvas.FIRE:
            // In selection mode FIRE uses the highlighted item; otherwise it rotates without
            // changing state.
            if (state == 4) {
                // 使用选择的指令
                useQueueItem();
                return;
            }
            if (state == 7)
                return;
            if (fallingBlock.canRotate()){
				fallingBlock.rotate();
            }
			break;
		default:
			switch (keyCode) {
			// Key 1 toggles item selection unless the scoreboard is up; key 3 toggles the
			// scoreboard unless selection is on.
			case Canvas.KEY_NUM1:
				if(state == 7) break;
                //显示和隐藏指令队列的选择
                if(state == 4) state = 0;
                else state = 4;
                break;
			case Canvas.KEY_NUM3:
				if(state == 4) break;
                if(state==7) state=0;
                else state = 7;
                break;
			default:
				break;
			}
		}
    }

    public final void sendItem(int item) {
		// Builds a message such as "367&daojutype=2" for item 2.
		StringBuffer sb = new StringBuffer(128);
		sb.append(367);
		sb.append("&");
		sb.append("daojutype=");
		sb.append(item);
		GameApp.getConnection().send(sb.toString());
    }

    public final void sendScore(int score) {
		// Builds a message such as "366&score=5&turn=1".
		StringBuffer sb = new StringBuffer(128);
		sb.append(366);
		sb.append("&score=");
		sb.append(score);
		sb.append("&turn=");
		sb.append(GameBase.myTurn);
		GameApp.getConnection().send(sb.toString());
	}

	public final void sendGameOver() {
		// Sends "366&over=1" with no turn field.
		StringBuffer sb = new StringBuffer(128);
		sb.append(366);
		sb.append("&over=");
		sb.append(1);
		GameApp.getConnection().send(sb.toString());
	}
	
    public final static void fillRectColor(Graphics g,int x,int y,int width,int height,int color){
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

	private final void drawScoreboard(Graphics g) {
		// Centres a 70-pixel box; each player gets a name line and a count line, each centred by
		// its string width plus 4, with rows spaced by font height plus 2 and then plus 5.
		int offr = (GameApp.screenHeight-70)/2+3;
		GameBase.drawBox(g, (GameApp.screenWidth-70)/2,(GameApp.screenHeight-64)/2 , 70, (GameApp.font.getHeight()+3)*4);
		g.setColor(0x0);
		for (int i = 0; i < GameBase.playerNames.length; i++) {
			String name = GameBase.playerNames[i];
			String lines = "消了"+scores[i]+"行!";
			int width = GameApp.font.stringWidth(name)+4;
			g.drawString(name, (GameApp.screenWidth-70)/2+(70-width)/2, offr, Graphics.TOP|Graphics.LEFT);
			offr += GameApp.font.getHeight()+2;
			width = GameApp.font.stringWidth(lines)+4;
			g.drawString(lines, (GameApp.screenWidth-70)/2+(70-width)/2, offr, Graphics.TOP|Graphics.LEFT);
			offr += GameApp.font.getHeight()+5;
		}
		g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
	}

    //图片的tl坐标
    int panelX = 0;
    //画布图片，包括节点下落到底部或者新特效都要在上面编辑
    Image boardImage;
    //画next图片
    public final void drawNextBox(Graphics g){
        // Clips to one nextWidth frame at the top of the panel, then restores the full screen
        // clip.
        g.setClip(panelX,0,nextWidth,nextHeight);
        g.drawImage(nextImage,panelX,0,Graphics.TOP|Graphics.LEFT);
        g.setClip(0,0,GameApp.screenWidth,GameApp.screenHeight);
    }
    //画队列下的next图
    public final void drawNextBoxLower(Graphics g){
        // Placed below the 4-cell next box, and shifted left by nextWidth so the clip shows the
        // second frame.
        int y = nextHeight + 4 * cellSize;
        g.setClip(panelX,y+1,nextWidth,nextHeight);
        g.drawImage(nextImage,panelX-nextWidth,y+1,Graphics.TOP|Graphics.LEFT);
        g.setClip(0,0,GameApp.screenWidth,GameApp.screenHeight);

    }

    //方块队列，保存后续掉落的方块类型
    Vector queue;
    //标记是否在进行消除行动画
    boolean flashing=false;
    //尚未使用的指令的列表的指针
    int queueCursor = 0;

    private final void useQueueItem() {
		// Items 1, 2 and 5 go to opponents through sendItem; items 3, 4 and 6 become a local
		// Effect. Unknown ids stay in the queue, and the cursor always goes back to 0.
		int item = Integer.parseInt(queue.elementAt(queueCursor).toString());
		switch (item) {
		case 1:
		case 2:
		case 5:
			sendItem(item);
			// 直接清除
			queue.removeElementAt(queueCursor);
			break;
		case 3:
		case 4:
		case 6:
			attacks.addElement(new Effect(board,this,item));
			queue.removeElementAt(queueCursor);
			break;
		default:
			break;
		}
        queueCursor = 0;
    }

    private final boolean isGameOver(){
        // The game is over only when the piece cannot fall while still at row 0 or above it.
        if(!fallingBlock.canFall(true)) return fallingBlock.getRow()<=0;
        return false;
    }

    public final void drawMarks(Graphics g){
        // The mark panel starts below both next bands and the two queue rows, and fills the rest
        // of the board height.
        int offy = nextHeight + 1 + 1 + 4 * cellSize + nextHeight + 2 * cellSize +5;
		int panelHeight = cellSize * boardRows - offy + 2;
		int blockSize = brickSmallImage.getHeight();
	    int markWidth = blockSize * boardCols;
		int panelWidth = cellSize *queueCols;
		// Centres the small grid; with 4-pixel small cells and 12 columns, 48 pixels sit in 60
		// with offx 6.
		int offx = (panelWidth - markWidth) / 2;
		g.setColor(0x964004);
		g.drawRect(panelX, offy-1, cellSize*queueCols, panelHeight+1);
		g.setColor(0xff8f91);
		g.drawLine(panelX, offy-1, panelX+nextWidth-1, offy-1);
		g.drawLine(panelX, offy+panelHeight-1, panelX+nextWidth-2, offy+panelHeight-1);
		g.setColor(0x000000);
		g.fillRect(panelX,offy,cellSize*queueCols,panelHeight-1);
        
		// Row j is drawn (boardRows-1-j) small cells above the panel bottom, so the bottom board
		// row lands lowest.
		for(int j=boardRows-1;j>=0;j--){
			for(int i=0;i<boardCols;i++){
				if (board.marks[j][i]!=0){
					g.setClip(panelX+i*blockSize+offx,boardPixelHeight-2-blockSize*(boardRows-1-j),blockSize,blockSize);
					g.drawImage(brickSmallImage,panelX+i*blockSize+offx-(board.marks[j][i]-1)*blockSize, boardPixelHeight-2-blockSize*(boardRows-1-j),Graphics.LEFT|Graphics.TOP);
					g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
				}
			}
		}
	}
    //绘制下一次落下的方块
    public final void drawActive(Graphics g){
        // Redraws the 4-cell box under the first next band, then draws each filled cell of the 4x4
        // shape, with type-1 as the cell index.
        int width = cellSize * queueCols;
        // 颜色
		g.setColor(0xfb4fa5);
		g.drawRect(panelX, nextHeight, width, 4 * cellSize);
        g.setColor(0xffffff);
        g.drawRect(panelX + 1, nextHeight, width - 2,
                4 * cellSize);
        g.setColor(panelColor);
        g.fillRect(panelX + 1, nextHeight, width - 2,
                4 * cellSize);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (fallingBlock.shape[i][j] == 1) {
                    Tetromino.drawBlock(panelX + 1 + j
                            * cellSize, nextHeight + i* cellSize,g,fallingBlock.type-1);
                }
            }
        }
    }

    /**
     * 绘制队列
     */
    public final void drawQueueBoxes(Graphics g) {
        // x matches drawSelector's column; the box is two cells tall plus 5 pixels for the 1-pixel
        // gaps between rows.
        int x = boardX + boardCols*cellSize + 2 + 2;
        int y = boardY + nextHeight + 4 * cellSize+ nextHeight;
        g.setColor(0x093333);
        g.drawRect(x, y, queueCols * cellSize, cellSize * 2 + 5);
        g.setColor(0xdcfffc);
        g.fillRect(x, y, queueCols * cellSize, cellSize * 2 + 5);
        // 画各个队列中的属性
        for (int i = 0; i < queue.size(); i++) {
			int j = i / queueCols;
			int ii = i % queueCols;
			g.setClip(ii * cellSize + x, y + j * cellSize
					+ (j + 1), cellSize, cellSize);
			// Each icon is clipped to its cell, and id n shifts magicImage left by
			// (n-1)*magicHeight to show the n-th frame.
			g.drawImage(magicImage, ii * cellSize +x-(Integer.parseInt(queue.elementAt(i).toString())-1)*magicHeight, y+j*cellSize +(j+1), Graphics.TOP|Graphics.LEFT);
			g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        }
    }

	/**
	 * On the result screens a tap sets gameState -4; otherwise it is handled as a game tap.
	 */
	public final synchronized void onPointerPressed(int x, int y) {
		if (GameBase.gameState == -103
				|| GameBase.gameState == -104) {
			GameBase.gameState = -4;
			GameBase.repaintScreen();
			return;
		}
		handlePointer(x, y);
	}
    
    
	public final void handlePointer(int x, int y) {
		// The button is checked before the gameState test, so it works outside play; the queue
		// region starts under the 4-cell next box.
		int panelBaseX = boardX + boardCols * cellSize + 2 + 1;
		int panelBaseY = boardY + nextHeight + 4 * cellSize;
		if (GameBase.inRect(x, y,GameBase.buttonX,GameBase.buttonY,GameBase.buttonWidth,GameBase.buttonHeight)){
			GameBase.onButtonPressed();
			return;
		}
		if (GameBase.gameState!=1000) return;
		if (GameBase.inRect(x, y, panelBaseX, panelBaseY, panelPixelWidth, 4*cellSize)&& queue.size()>0){
			state = 4;
			
			// Makes the point relative to the queue's top-left; with cellSize 10 and 6 columns, a
			// point at (23, 14) gives column 2, row 1 and cursor 8.
			x-=panelBaseX;
			y-=panelBaseY+nextImage.getHeight();
			int row = y / cellSize; // 计算行号
			int col = x / cellSize; // 计算列号
			queueCursor = row * queueCols + col;
			// 拒绝过界
			if (queueCursor >= queue.size() || queueCursor < 0)
				queueCursor = 0;
			// A first tap only selects the slot; a second tap on the same slot uses its item.
			if (selectedIndex==queueCursor){
				useQueueItem();
				selectedIndex=-1;
			}else{
				selectedIndex=queueCursor;
			}
			return;
		}else{
			// A tap outside the queue ends selection and is then read as a piece control.
			selectedIndex=-1;
			state = 0;
		}
		// Taps are compared with the piece's 4x4-cell box: left of it moves left, right of it
		// moves right, inside it rotates, below it drops, and anything else does nothing.
		int pieceX = fallingBlock.getCol() * cellSize + boardX ;
		int pieceY = fallingBlock.getRow() * cellSize + boardY ;
		// 出操作点在左边
		if (x<pieceX){
			if(fallingBlock.canMove(1)){
				fallingBlock.move(1);
			}
			return;
		}
		// 出操作点在右边
		if (x>pieceX+4*cellSize){
			if(fallingBlock.canMove(2)){
				fallingBlock.move(2);
			}
			return;
		}
		
		// 点击操作点
		if (x >pieceX && x <pieceX+4*cellSize && y >pieceY && y <pieceY+4*cellSize) {
			if (fallingBlock.canRotate())
				fallingBlock.rotate();
			return;
		}
		// 點底部操作点
		if (x >pieceX && x <pieceX+4*cellSize && y >pieceY+4*cellSize) {
			if (state != 4){
				fallingBlock.drop();
			}
			return;
		}
	}

    public final void release(){
        // Drops the image and cancels the timer; the board and queue are not reset.
        boardImage = null;
        if (timer != null) timer.cancel();
        timer = null;
        timerTask = null;
    }
}
