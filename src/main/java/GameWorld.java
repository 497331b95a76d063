/*
 * Runs one round of snake on a 60 by 80 cell board that wraps at its edges, drawn as 4-pixel
 * blocks. tick moves through the ready, playing, game over and complete states and moves the
 * snake. paint draws the snake array, the food cell and the state overlay that tick leaves behind.
 * The snake array holds (y, x) pairs with the head at indices 0 and 1, and snakeLength counts
 * ints, two per cell.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A snake game on a wrapping board.
 */
public class GameWorld implements Constants {

    private Engine engine;

    private int score;

    private int[] snake;
    private int snakeLength;
    /**
     * Ticks of growth still owed; each such tick adds one cell. Starts at 8, and each food eaten
     * adds 8.
     */
    private int growCounter;

    private int prevDX;
    private int prevDY;
    private int foodX;
    private int foodY;

    private int state;

    private static final int GS_READY    = -1;
    private static final int GS_PLAYING  = 0;
    private static final int GS_GAMEOVER = 1;
    private static final int GS_COMPLETE = 2;

    private static final int ENTRY = 2;

    private static final int BLOCK_SIZE = 4;
    private static final int SNAKE_GROW = 8;
    private static final int SNAKE_WIDTH  = 240 / BLOCK_SIZE;
    private static final int SNAKE_HEIGHT = 320 / BLOCK_SIZE;

    public GameWorld(Engine engine) {
        this.engine = engine;
        resetSnake();
    }

    /**
     * Starts a one-cell snake at x 30, y 8 heading left; the 8 queued growth ticks make it nine
     * cells long after eight playing ticks.
     */
    private void resetSnake() {
        snake = new int[SNAKE_WIDTH * SNAKE_HEIGHT * ENTRY];
        snakeLength = ENTRY;

        // First entry in snake array is y and second is x
        snake[1] = SNAKE_WIDTH / 2;
        snake[0] = SNAKE_HEIGHT / 10;

        prevDX = -1;
        prevDY = 0;

        growCounter = SNAKE_GROW;
        score = 0;

        placeFood();
        engine.resetKeyBuffers();
        state = GS_READY;
    }

    public void paint(Graphics g) {
        engine.cls(g, COL_BLACK);

        // Snake
        g.setColor(COL_WHITE);
        // The first pre-decrement reads the odd index, the x, and the second reads the even index,
        // the y.
        for (int i = snakeLength; i != 0;) {
            int sx = snake[--i];
            int sy = snake[--i];
            g.fillRect(sx * BLOCK_SIZE, sy * BLOCK_SIZE, BLOCK_SIZE, BLOCK_SIZE);
        }

        // Food
        g.setColor(COL_RED);
        g.fillRect(foodX * BLOCK_SIZE, foodY * BLOCK_SIZE, BLOCK_SIZE, BLOCK_SIZE);

        // Ready/Game over
        if (state != GS_PLAYING) {
            g.setColor(0xff);
            g.fillRect(0, 160 - (FontMgr.charHeight[1] >> 1) - 2, 240, (FontMgr.charHeight[1] << 1) + 4);

            g.setColor(COL_WHITE);
            FontMgr.drawString(1, g, state == GS_GAMEOVER ? "GAME OVER" :
                                          (state == GS_READY ? engine.text[37] : "COMPLETE"), 120, 160 - (FontMgr.charHeight[1] >> 1), 17);
            FontMgr.drawString(1, g, "Score: " + score, 120, 160 + (FontMgr.charHeight[1] >> 1), 17);
        }
    }

    public void tick() {
        // Outside play a key either starts the round from ready or, from game over or complete,
        // sets the engine state to 40.
        if (state != GS_PLAYING) {
            if (engine.hasAnyKeyPressed()) {
                if (state == GS_READY) {
                    if (Demo.isEnabled())
                        engine.initDemoTimer(30);
                    state = GS_PLAYING;
                }
                else
                    engine.state = 40;
            }
            return;
        }

        if (Demo.isEnabled() && engine.tickDemoTimer()) {
            engine.state = 40;
            return;
        }

        // Growing before the shift means the copy below carries the old tail into the new last
        // slot instead of dropping it: length 4 becomes 6 and ints 0..3 move to 2..5.
        if (growCounter > 0) {
            // Make sure to increase snake length by 2
            growCounter--;
            snakeLength += ENTRY;
            if (snakeLength >= snake.length) {
                // Show board full and stop game
                engine.resetKeyBuffers();
                state = GS_COMPLETE;
                return;
            }
        }

        int dx = 0;
        int dy = 0;

        // Left is checked first; a turn that reverses the last direction is ignored, e.g. left
        // while prevDX is 1.
        if (prevDX != 1 && engine.key(K_LEFT))
            dx = -1;
        else if (prevDX != -1 && engine.key(K_RIGHT))
            dx = 1;
        else if (prevDY != 1 && engine.key(K_UP))
            dy = -1;
        else if (prevDY != -1 && engine.key(K_DOWN))
            dy = 1;

        System.arraycopy(snake, 0, snake, ENTRY, snakeLength - ENTRY);

        if (dx != 0 || dy != 0) {
            prevDX = dx;
            prevDY = dy;
        }
        else {
            dx = prevDX;
            dy = prevDY;
        }

        int nx = snake[3] + dx;
        int ny = snake[2] + dy;

        // x -1 becomes 59 and x 60 becomes 0; y wraps the same way between 0 and 79.
        if (nx < 0)
            nx = SNAKE_WIDTH - 1;
        else if (nx > SNAKE_WIDTH - 1)
            nx = 0;
        if (ny < 0)
            ny = SNAKE_HEIGHT - 1;
        else if (ny > SNAKE_HEIGHT - 1)
            ny = 0;

        snake[1] = nx;
        snake[0] = ny;

        // Collision with food?
        if (nx == foodX && ny == foodY) {
            score += 10;
            growCounter += SNAKE_GROW;
            placeFood();
        }

        // Collision with snake?
        for (int i = snakeLength; i != ENTRY;) {
            int sx = snake[--i];
            int sy = snake[--i];
            if (nx == sx && ny == sy) {
                engine.resetKeyBuffers();
                state = GS_GAMEOVER;
            }
        }
    }

    /**
     * Starts at a random cell and, while it lies on the body, steps right, wrapping at 60. The row
     * advances, wrapping at 80, only once x returns to the starting column, and the body check
     * restarts after each step.
     */
    private void placeFood() {
        int rx;
        int ry;
        rx = engine.rndPositive(SNAKE_WIDTH);
        ry = engine.rndPositive(SNAKE_HEIGHT);
        int x = rx;
        int y = ry;
        while (true) {
            boolean collision = false;
            for (int i = snakeLength; i != 0;) {
                int sx = snake[--i];
                int sy = snake[--i];
                if (x == sx && y == sy) {
                    ++x;
                    if (x > SNAKE_WIDTH - 1)
                        x = 0;
                    // Move to the next row once x has wrapped back to its start
                    if (x == rx) {
                        ++y;
                        if (y > SNAKE_HEIGHT - 1)
                            y = 0;
                    }
                    collision = true;
                    break;
                }
            }
            if (!collision)
                break;
        }
        foodX = x;
        foodY = y;
    }

}
