/*
 * Moves one piece on a Board by checking before changing. Callers ask fits through canMove,
 * canRotate or canFall, and only then call move, rotate or fall, which change the position without
 * checks. shape is the current rotation unpacked from the bit masks and is rewritten in place on
 * each turn. settle copies the cells and any item into the board, and draw paints the piece over
 * it from the brick and item images; both skip cells above row 0.
 */
package game.elous;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.GameApp;

/**
 * The falling piece: a 4x4 box at (row, col) on the board, which may start above row 0. type runs
 * 1 to 7 and is the value written into the board cells.
 */
public final class Tetromino {
    /**
     * The four rotations of each piece, 16 bits each, row by row with bit 15 the top-left cell.
     */
    private static final int[][] SHAPES = {
        {0x0F00, 0x2222, 0x00F0, 0x4444}, // I
        {0x44C0, 0x8E00, 0x6440, 0x0E20}, // J
        {0x4460, 0x0E80, 0xC440, 0x2E00}, // L
        {0xCC00, 0xCC00, 0xCC00, 0xCC00}, // O
        {0x06C0, 0x8C40, 0x6C00, 0x4620}, // S
        {0x0E40, 0x4C40, 0x4E00, 0x4640}, // T
        {0x0C60, 0x4C80, 0xC600, 0x2640}, // Z
    };

    //当前旋转的形状，1表示有方块
    public int[][] shape = new int[4][4];
    public int type;
    private int rotation, row, col;
    //方块携带的道具(1到6，0表示没有)，放在第itemCell个方块上
    private int item, itemCell;
    private final Board board;
    private final Random rand = new Random();

    public Tetromino(Board board) {
        this.board = board;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    //新方块：顶部的方块在第0行
    public void reset() {
        type = Math.abs(rand.nextInt()) % 7 + 1;
        setRotation(0);
        col = (GameScreen.boardCols - 4) / 2;
        // row is then moved up by one for each empty top row of the box, so the highest filled row
        // lands on board row 0; one empty top row gives row -1.
        row = 0;
        while (shape[-row][0] + shape[-row][1] + shape[-row][2] + shape[-row][3] == 0) --row;
        // One piece in four carries an item on one of its cells.
        item = Math.abs(rand.nextInt()) % 4 == 0 ? Math.abs(rand.nextInt()) % 6 + 1 : 0;
        itemCell = Math.abs(rand.nextInt()) % 4;
    }

    private void setRotation(int r) {
        rotation = r;
        // Cell i sits at row i / 4, column i % 4, so i = 6 reads bit 9 into shape[1][2].
        for (int i = 0; i < 16; i++)
            shape[i / 4][i % 4] = (SHAPES[type - 1][r] >> (15 - i)) & 1;
    }

    //形状放在(r, c)是否在棋盘内且不与方块重叠
    private boolean fits(int r, int c, int rot) {
        for (int i = 0; i < 16; i++) {
            if (((SHAPES[type - 1][rot] >> (15 - i)) & 1) == 0) continue;
            int x = c + i % 4, y = r + i / 4;
            // For cells above the board (y < 0) only the sides are checked, so a piece can shift
            // or turn while partly above the top.
            if (x < 0 || x >= GameScreen.boardCols || y >= GameScreen.boardRows) return false;
            if (y >= 0 && board.getCell(x, y) != 0) return false;
        }
        return true;
    }

    //1向左，2向右
    public boolean canMove(int dir) {
        return fits(row, dir == 1 ? col - 1 : col + 1, rotation);
    }

    public void move(int dir) {
        col += dir == 1 ? -1 : 1;
    }

    public boolean canRotate() {
        return fits(row, col, (rotation + 1) % 4);
    }

    public void rotate() {
        setRotation((rotation + 1) % 4);
    }

    public boolean canFall(boolean oneRow) {
        return fits(row + 1, col, rotation);
    }

    public void fall() {
        ++row;
    }

    public void drop() {
        while (canFall(true)) ++row;
    }

    //把方块和道具写入棋盘
    public void settle() {
        for (int i = 0, n = 0; i < 16; i++) {
            if (shape[i / 4][i % 4] == 0) continue;
            board.setCell(col + i % 4, row + i / 4, type);
            // n counts every filled cell in reading order, as draw does, so the item goes to the
            // cell it was drawn on, and only when that cell is on the board.
            if (n++ == itemCell && item != 0 && row + i / 4 >= 0)
                board.images[row + i / 4][col + i % 4] = item;
        }
    }

    //在屏幕上绘制下落的方块
    public void draw(Graphics g) {
        for (int i = 0, n = 0; i < 16; i++) {
            if (shape[i / 4][i % 4] == 0) continue;
            int x = GameScreen.boardX + 2 + (col + i % 4) * GameScreen.cellSize;
            int y = GameScreen.boardY + 2 + (row + i / 4) * GameScreen.cellSize;
            if (row + i / 4 >= 0) {
                drawBlock(x, y, g, type - 1);
                if (n == itemCell && item != 0) {
                    g.setClip(x, y, GameScreen.cellSize, GameScreen.cellSize);
                    g.drawImage(GameScreen.magicImage, x - (item - 1) * GameScreen.magicHeight, y, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                }
            }
            n++;
        }
    }

    //绘制砖块位图的第frame帧
    public static void drawBlock(int x, int y, Graphics g, int frame) {
        g.setClip(x, y, GameScreen.cellSize, GameScreen.cellSize);
        // Shifting the strip left by frame cells under a one-cell clip shows just that frame:
        // frame 2 is drawn from x - 2 * cellSize.
        g.drawImage(GameScreen.brickImage, x - frame * GameScreen.cellSize, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
    }
}
