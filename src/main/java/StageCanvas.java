import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageCanvas extends Canvas implements Runnable {

    // ---------------------------------------------------------------- screen geometry
    public int screenWidth;   // logical width  (set to 240 in the constructor)
    public int screenHeight;  // logical height (set to 320 in the constructor)

    // ---------------------------------------------------------------- thread control
    public boolean stopRequested; // set true to stop the game-loop thread

    // ---------------------------------------------------------------- sprite/tile images
    private Image spriteSheet;     // player animation — 6 columns x 3 rows
    private Image messageImage;    // background image for popup message overlays
    private Image bottomBar;       // bottom status bar graphic
    private Image topBar;          // top HUD bar graphic (lives + score area)
    private Image ledgeEnd;        // end-cap for horizontal ledges (slr.png)
    private Image stairStrip;      // tiled horizontal stair texture for ledge interiors
    private Image ladderImage;     // vertical ladder graphic for stairs[] platforms
    private Image digitsImage;     // 0-9 digit sprite sheet for score & lives HUD
    private Image greenTile;       // single green grass-top tile used by the scrolling ground
    private Image groundStrip;     // pre-tiled ground composite image (greenTile + ground)
    private Image backgroundImage; // parallax background image (different per stage group)
    private Image palmImage;       // palm tree decoration drawn in the background layer
    private Image itemSheet;       // collectible items sprite sheet — 6 columns x 6 rows
    private Image fireImage;       // fireball projectile — 3-frame horizontal strip
    private Image[] enemyFrames;   // enemy sprite sheets (index 0-2)
    private Thread gameThread;     // separate thread that drives the game-logic and animation loop
    private Image snowImage;       // single snowflake image
    private int snowW;             // width of the snowflake image
    private int snowH;             // height of the snowflake image

    // ---------------------------------------------------------------- movement / physics
    private final int[] jumpSchedule = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1}; // per-tick upward velocity curve for a standard jump
    private int jumpStep;          // index into jumpSchedule; jumpStep >= jumpSchedule.length means not jumping
    private int fallTicks;         // number of consecutive fall ticks, used to accelerate gravity
    private int stageIndex;        // 0-based index of the current stage in the level sequence

    // gameState values:
    //   0 = not in a game (menu)
    //   1 = playing
    //   2 = fell out of bounds — “Oh!” message shown, life loss pending
    //   3 = “Game Over” message shown
    //   4 = “Stage Clear” message shown
    //   5 = “Are you sure?” (quit to menu) confirmation overlay
    //   6 = “Pause” overlay
    //   7 = “Stage N” flash before play starts
    //   8 = “All Games Cleared” message shown
    public int gameState;
    private int previousState;     // gameState saved before entering an overlay so it can be restored
    private boolean leftHeld;      // left direction key is pressed
    private boolean rightHeld;     // right direction key is pressed
    private boolean leftAltHeld;   // key '1' (jump + left) is pressed
    private boolean rightAltHeld;  // key '3' (jump + right) is pressed
    private boolean falling;       // player is currently in a free-fall / gravity state
    private boolean groundSafe;    // true when it is safe to save a checkpoint (not inside an enemy's patrol range)
    private Random random;         // used for snow randomisation and enemy sprite selection

    // ---------------------------------------------------------------- HUD and counters
    private int score;             // player’s current score, shown in the top HUD
    private int lives;             // remaining lives; when it reaches 0 the game ends
    private Font font;             // small proportional font used for overlay text messages

    // ---------------------------------------------------------------- overlay messages
    private final String[] messages = {
        "Oh!",               // index 0 — falling out of bounds
        "Game Over!",        // index 1 — lives depleted
        "Stage Clear!",      // index 2 — reached end of stage
        "Pause",             // index 3 — in-game pause
        "Are you sure?",     // index 4 — confirm return to menu
        "Games Clearance!! " // index 5 — finished the final stage
    };
    private int messageTimer; // countdown for the overlay message; > 0 means a message is visible
    private int messageId;    // index into messages[] for the currently active overlay

    // ---------------------------------------------------------------- player animation
    private int facing;    // 0 = facing right, 1 = facing left — used to select the sprite frame
    private int animFrame; // running walk-cycle counter; wraps after every 4 ticks while moving

    // ---------------------------------------------------------------- drawing / frame state
    private int spriteW;   // pixel width of one player sprite frame  (spriteSheet.getWidth()  / 6)
    private int spriteH;   // pixel height of one player sprite frame ((spriteSheet.getHeight()-4) / 3)
    private int frame;     // currently displayed player frame (walking, 10/16 = rising, 11/17 = falling)
    private int tick;      // master frame counter; increments every game-loop iteration, drives all animations

    // ---------------------------------------------------------------- level definition
    private int[] stageEnds = {2400, 2700, 3000, 3300, 3600, 3900, 4200, 4500, 4800, 5100}; // world-x coordinate where each stage ends

    // ---------------------------------------------------------------- level elements (loaded from map data per stage)
    private int[][] floorBlocks; // each entry = {worldX, surfaceY (height of block top from ground level=0), width}
    private int[][] palms;       // background palm tree positions — {worldX, height}
    private int[][] ledges;      // horizontal platforms — {worldX, surfaceY, width} (thickness is stairH)
    private int[][] stairs;      // ladder/stair platforms — {worldX, baseY, height}
    private int[][] items;       // collectibles — {worldX, surfaceY, animState, itemType[, content]}; the fifth field exists only for type 0
    private int[][] enemies;     // enemies — {worldX, worldY, patrolStartX, patrolLength, spriteIndex, state, phaseOffset, step, animFrame}

    // ---------------------------------------------------------------- world viewport and positions
    private int playerX;          // player’s current world-space X position (center of sprite)
    private int playerY;          // player’s current world-space Y position (0 = ground level, increases upward)
    private int checkpointY;      // world-space Y of the last safe landing (used as respawn point)
    private int checkpointX;      // world-space X of the last safe landing (used as respawn point)
    private int cameraX;          // horizontal camera offset — left edge of the visible world window
    private int cameraY;          // vertical camera offset — bottom edge of the visible world window
    private int viewHeight;       // playable viewport height (= screenHeight)

    // ---------------------------------------------------------------- tile/image dimension cache
    private int groundTileW;    // width of one full ground tile (ground.png width x 4 columns)
    private int groundStripH;   // total pixel height of the groundStrip composite image (viewHeight + greenTileH + 1)
    private int greenTileW;     // pixel width of the green.png grass-top tile
    private int greenTileH;     // pixel height of the green.png grass-top tile
    private int palmW;          // pixel width of the palm.png palm tree image
    private int enemyW;         // pixel width of one enemy frame (enemyFrames[0].getWidth() / 3)
    private int enemyH;         // pixel height of one enemy frame (enemyFrames[0].getHeight() / 4)
    private int ledgeCapW;      // pixel width of the left end cap rendered from ledgeEnd.png
    private int ledgeCapInset;  // pixel width of the right end cap to re-draw after tiling
    private int stairW;         // pixel width of one stair.png texture tile
    private int stairStripW;    // total pixel width of 10 stair tiles (stairStrip)
    private int stairH;         // pixel height of one stair tile
    private int palmCount;      // number of palm trees in the current level (= palms.length)
    private int itemW;          // pixel width of one collectible item cell (itemSheet.getWidth()  / 6)
    private int itemH;          // pixel height of one collectible item cell (itemSheet.getHeight() / 6)
    private int fireFrameW;     // pixel width of one fireball animation frame (fireImage.getWidth() / 3)
    private int fireH;          // pixel height of the fireball sprite

    private int ladderW;        // pixel width of ladderImage (vertical stair/ladder graphic)
    private int digitH;         // pixel height of each digit character in digitsImage
    private int digitW;         // pixel width of each digit character in digitsImage (getWidth() / 10)

    // ---------------------------------------------------------------- projectile (fireball) state
    private int shotX;     // world-space X where the fireball was launched
    private int shotY;     // world-space Y where the fireball was launched
    private int shotDx;    // fireball offset from shotX; values outside ±screenWidth/2 mean no shot is active
    private int velocityX; // player horizontal speed: negative = moving left, positive = moving right, 0 = stopped

    private int attackTimer; // hit-reaction counter: -1 = none, >= 0 = ticks since the player was hit

    private InputStream levelStream; // current level file stream; re-opened per level, closed after reading is complete

    private int[][] snowflakes;   // [i][0]=x, [i][1]=y, [i][2]=xVelocity, [i][3]=yVelocity for each active snowflake

    /**
     * Constructs the game canvas, initialises all subsystem state, and loads
     * the core sprite images from the JAR resources.  Starts the background
     * game-loop thread immediately.
     */
    public StageCanvas() {
        // fullscreen mode hides the device status bar
        setFullScreenMode(true);
        // initialise physics counters
        fallTicks    = 0;
        // initialise stage / state machine
        stageIndex   = 0;
        gameState    = 0;
        previousState = 0;
        // input flags start false — no keys held at launch
        leftHeld     = false;
        rightHeld    = false;
        leftAltHeld  = false;
        rightAltHeld = false;
        falling      = false;
        groundSafe   = false;
        // utility
        random       = new Random();
        font         = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        messageTimer = 0;
        messageId    = 0;
        facing       = 0; // default facing right
        animFrame    = 0;
        frame        = 0;
        tick         = 0;

        // ---- safe defaults (empty arrays, avoids null pointer before level loads) ----
        floorBlocks = new int[][]{}; palms = new int[][]{}; ledges = new int[][]{}; stairs = new int[][]{}; items = new int[][]{}; enemies = new int[][]{};

        // ---- screen geometry defaults ----
        screenWidth  = 240;
        screenHeight = 320;

        // ---- load images; load failures are ignored ----
        enemyFrames = new Image[3]; // 3 enemy sprite sheets (indices 0-2)
        // One failed load ends the try, leaving that image and every later one in this list null;
        // the dimension reads below then throw.
        try {
            messageImage    = Image.createImage("/img/message.png");
            spriteSheet     = Image.createImage("/img/sprites.png");
            bottomBar       = Image.createImage("/img/bottom.png");
            digitsImage     = Image.createImage("/img/digits.png");
            topBar          = Image.createImage("/img/top.png");
            ladderImage     = Image.createImage("/img/stairv.png");     // vertical ladder graphic for stairs
            palmImage       = Image.createImage("/img/palm.png");
            itemSheet       = Image.createImage("/img/stuff.png");      // collectible items
            fireImage       = Image.createImage("/img/fire.png");
            enemyFrames[0]  = Image.createImage("/img/a0.png");         // enemy sheet 0
            enemyFrames[1]  = Image.createImage("/img/a1.png");         // enemy sheet 1
            enemyFrames[2]  = Image.createImage("/img/a2.png");         // enemy sheet 2
            ledgeEnd        = Image.createImage("/img/slr.png");        // ledge end cap
            snowImage       = Image.createImage("/img/snow.png");       // snowflake
        } catch (Exception e) { }

        // ---- cache snow image dimensions and initialise the snow animation array ----
        snowW       = snowImage.getWidth();
        snowH       = snowImage.getHeight();
        // Zeroed flakes have zero velocity; loadLevel moves them left of the view so they respawn
        // once play starts.
        snowflakes = new int[5][4]; // 5 simultaneous flakes: x, y, xVel, yVel
        // ---- cache critical image dimensions for clip and position calculations ----
        ledgeCapW    = ledgeEnd.getWidth() / 2;                       // each cap is half the image
        // The right cap is also half the image, so ledgeCapW and ledgeCapInset always hold the
        // same value.
        ledgeCapInset = ledgeEnd.getWidth() / 2;

        spriteW  = spriteSheet.getWidth() / 6;       // 6 columns per row
        // The 4 extra pixels belong to the jump cells. drawPlayer reads frames 10, 11, 16 and 17
        // as cells 2 px taller, and row 2's jump cells sit another 2 px lower. So frame 16 spans
        // source rows 2*spriteH+2 to 3*spriteH+4, the bottom of the sheet.
        spriteH  = (spriteSheet.getHeight() - 4) / 3; // 3 rows, excluding 4 extra pixels

        // The cell size comes from sheet 0 only, so all three enemy sheets need the same layout: 3
        // columns and 4 rows, with walk frames in rows 0-1 and death frames in rows 2-3.
        enemyW   = enemyFrames[0].getWidth() / 3;    // 3 columns per enemy sheet
        enemyH   = enemyFrames[0].getHeight() / 4;   // 4 rows per enemy sheet
        fireFrameW = fireImage.getWidth() / 3;       // 3 animation frames
        fireH    = fireImage.getHeight();            // single row
        palmW    = palmImage.getWidth();

        digitW   = digitsImage.getWidth() / 10;      // 10 digits laid out in one row
        digitH   = digitsImage.getHeight();
        itemW    = itemSheet.getWidth()  / 6;        // 6 columns x 6 rows in the item sheet
        itemH    = itemSheet.getHeight() / 6;
        ladderW  = ladderImage.getWidth();

        // Set before the thread starts; buildGroundImages and every world-to-screen Y conversion
        // depend on it.
        viewHeight = screenHeight; // viewport = full screen height
        // start the game loop on a new thread
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Advances the snow animation by one tick.
     *
     * <p>Any flake that has drifted out of range of the camera is respawned just
     * to the right of the visible area at a random height, with a random leftward
     * X-drift and a random downward Y-speed.</p>
     */
    private void updateSnow() {
        // loop over all 5 simultaneous flake slots
        for (int i = 0; i < 5; i++) {
            // respawn condition: flake has drifted too far left/right, or fallen below the visible area
            if ((snowflakes[i][0] < cameraX - 5)                   // off the left edge of the view
                    || ( snowflakes[i][0] > cameraX + screenWidth + 20) // off the right edge
                    || ( snowflakes[i][1] < cameraY - 50)) {          // below the bottom of the screen
                // respawn to the right of the screen at a random height
                snowflakes[i][0] = cameraX + screenWidth + 10;                       // start to the right of the screen
                // World Y grows upward. Flakes respawn between screenHeight/4 and 5*screenHeight/4
                // above the camera bottom, 80 to 399 px for a 320 px screen, so some start above
                // the view and drift in.
                snowflakes[i][1] = cameraY + (screenHeight/4) + randomInt( screenHeight ); // random Y
                snowflakes[i][2] = -2 - randomInt( 4 ); // leftward X-velocity: -2 to -5 px per tick
                snowflakes[i][3] = - randomInt( 3 );     // downward Y-velocity: 0 to -2 px per tick
            }

            // apply velocity to position for this frame
            snowflakes[i][0] += snowflakes[i][2]; // update X (horizontal drift)
            snowflakes[i][1] += snowflakes[i][3]; // update Y (vertical movement, 0 or negative)
        }
    }

    /**
     * Returns a pseudo-random integer in the range [0, bound).
     * <p>Used to randomise snow flakes and enemy sprite sheets.</p>
     *
     * @param bound exclusive upper bound (must be positive)
     * @return random integer in [0, bound)
     */
    private int randomInt(int bound) {
        // bound must not be 0, or the % throws ArithmeticException. The callers pass 3, 4 and
        // screenHeight.
        return Math.abs(random.nextInt()) % (bound);
    }

    /**
     * Reads one 16-bit big-endian integer from the current level stream.
     *
     * <p>The value is encoded as two successive bytes: high byte first, low byte second.</p>
     *
     * @return the next 16-bit value from the stream
     * @throws Exception propagated from InputStream.read() if an I/O error occurs
     */
    private int readShort() throws Exception {
        // high byte (*256) + low byte
        return levelStream.read() * 256 + levelStream.read();
    }

    /**
     * Loads the binary level file for the current {@link #stageIndex} and populates
     * all level-element arrays (floor, palms, ledges, stairs, items, enemies).
     *
     * <p>The level file is a custom binary format read top-to-bottom:</p>
     * <ol>
     *   <li>2-byte count + floor-block records</li>
     *   <li>2-byte count + palm records</li>
     *   <li>2-byte count + ledge records</li>
     *   <li>2-byte count + stair records</li>
     *   <li>2-byte count + item records</li>
     *   <li>2-byte count + enemy records</li>
     * </ol>
     *
     * <p>Read errors are ignored.  After reading, item animation states and
     * enemy states are reset to 0.</p>
     */
    private void loadLevel() {
        // reset all snow flake slots so no stale flakes carry over
        for (int i = 0; i < 5; i++) {
            // -10 lies left of cameraX - 5 for any cameraX of 0 or more, so updateSnow respawns
            // every flake with fresh velocities on the next gameplay tick.
            snowflakes[i][0] = -10; // off-screen to the left
        }

        // When floorBlocks is already empty, the other arrays are not cleared here.
        if (floorBlocks.length > 0) {
            floorBlocks = new int[][]{}; palms = new int[][]{}; ledges = new int[][]{}; stairs = new int[][]{}; items = new int[][]{}; enemies = new int[][]{};
        }

        // Stage 0 reads "/l/l0" and the last stage "/l/l9", one file per stageEnds entry. If the
        // resource does not exist, the stream is null and the first read throws inside this try.
        // Any array not yet reassigned keeps what it held before the read.
        try {
            int count;
            System.out.println("gagn==" + stageIndex);
            // level files are named l0, l1, l2 … under /l/
            levelStream = getClass().getResourceAsStream("/l/l" + stageIndex);

            // floor blocks: each record is 3 × 2-byte values = {worldX, surfaceY, width}
            count = readShort();
            // readShort takes the high byte first because Java evaluates the left operand of +
            // first; bytes 0x09 0x60 give 9*256+96 = 2400. At end of stream read() returns -1, so
            // a count that is not there comes out negative. This allocation then throws
            // NegativeArraySizeException, which the catch below absorbs.
            floorBlocks = new int[count][3];
            for (int i = 0; i < count; i++) {
                floorBlocks[i][0] = readShort(); // worldX
                floorBlocks[i][1] = readShort(); // surfaceY (height from ground)
                floorBlocks[i][2] = readShort(); // width in pixels
            }

            // palm trees: each record is 2 × 2-byte values = {worldX, height}
            count = readShort();
            palms = new int[count][2];
            for (int i = 0; i < count; i++) {
                palms[i][0] = readShort(); // worldX
                palms[i][1] = readShort(); // height above ground
            }

            // ledges: each record is 3 × 2-byte values = {worldX, surfaceY, width}
            count = readShort();
            ledges = new int[count][3];
            for (int i = 0; i < count; i++) {
                ledges[i][0] = readShort(); // worldX
                ledges[i][1] = readShort(); // surfaceY
                ledges[i][2] = readShort(); // width in pixels
            }

            // stairs: each record is 3 × 2-byte values = {worldX, baseY, height}
            count = readShort();
            stairs = new int[count][3];
            for (int i = 0; i < count; i++) {
                stairs[i][0] = readShort(); // worldX
                stairs[i][1] = readShort(); // baseY (Y of the platform base)
                stairs[i][2] = readShort(); // height in pixels (how tall the ladder graphic is)
            }

            // items: 2 × 2-byte values plus one code byte; the low nibble is the type,
            // and type-0 records keep the high nibble in a fifth field
            count = readShort();
            items = new int[count][];
            for (int i = 0; i < count; i++) {
                int itemX = readShort(); // worldX
                int itemY = readShort(); // surfaceY
                int code = levelStream.read();
                // Only the low nibble decides the record length. Code 32 gives type 0 with content
                // 2 in a fifth field; code 3 gives type 3 with four fields.
                if ( code % 16 == 0 ) {
                    // type-0 item: 5 values
                    items[i] = new int[5];
                } else {
                    // other items: 4 values
                    items[i] = new int[4];
                }
                items[i][0] = itemX;        // worldX
                items[i][1] = itemY;        // surfaceY
                items[i][2] = 0;             // animation state
                items[i][3] = code % 16;         // type (low nibble of the code byte)
                if ( code % 16 == 0 ) {
                    items[i][4] = code / 16; // high nibble of the code byte
                }
            }

            // enemies: 4 × 2-byte values followed by 3 single bytes
            count = readShort();
            enemies = new int[count][9];
            for (int i = 0; i < count; i++) {
                enemies[i][0] = readShort(); // worldX
                enemies[i][1] = readShort(); // worldY
                enemies[i][2] = readShort(); // patrol start X
                enemies[i][3] = readShort(); // patrol length

                int code = levelStream.read(); // low nibble stored as the initial state
                // The level file does not choose the sheet; one of the three in enemyFrames is
                // drawn at random, so the same file can show different enemies on each load.
                enemies[i][4] = randomInt(3); // sprite sheet index chosen at random
                // The reset loop after loading overwrites this, so every enemy starts at state 0
                // whatever the file holds.
                enemies[i][5] = code % 16; // state (reset to 0 after loading)
                enemies[i][6] = levelStream.read(); // animation phase offset read per-enemy (byte)
                int flags = levelStream.read(); // high 4 bits = patrol step, low 4 bits = animation frame
                // Example: flags 53 gives step 3 and frame 5. A step of 0 cannot be used, since
                // updateEnemies divides patrolLength by it.
                enemies[i][7] = flags / 16;  // patrol step: pixels moved per phase
                enemies[i][8] = flags % 16;  // animation frame
            }

            levelStream.close();
        } catch (Exception e) { }

        // ---- post-load reset so the stage is fresh ----
        for (int i = 0; i < items.length; i++) {
            items[i][2] = 0;  // reset item animation state to 0 (not yet hit)
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i][5] = 0; // reset state to 0: alive (value -1 means dead/inactive)
        }
    }

    /**
     * Builds the ground image ({@link #groundStrip}) and the tiled stair
     * texture ({@link #stairStrip}).
     *
     * <p>groundTileW  = 4 × ground.png width (the ground image is drawn 4 times side by side).<br>
     * groundStripH = viewHeight + 1 + green.png height.<br>
     * Row height = ground.png height / 2.  The source Y offset alternates between the top
     * and bottom half of ground.png based on whether the stage index is odd or even.</p>
     */
    private void buildGroundImages() {
        // ---- load ground and green tile images, cache their dimensions ----
        Image groundImage = null;
        try {
            groundImage = Image.createImage("/img/ground.png");
            greenTile   = Image.createImage("/img/green.png");
        } catch (Exception e) { }

        // greenTile is set to null at the end of each call, so it is loaded again above every
        // time; a failed load leaves it null and these reads throw.
        greenTileW = greenTile.getWidth();
        greenTileH = greenTile.getHeight();

        // groundTileW: total pixel width of one ground tile unit (4 × one ground.png width)
        groundTileW  = groundImage.getWidth() * 4;
        // groundStripH: total pixel height of groundStrip (viewport + 1px + green strip)
        groundStripH = viewHeight + 1 + greenTileH;

        // ---- create groundStrip composite image (only once; redrawn for each stage) ----
        if (groundStrip == null) {
            // Created only on the first call, and later stages redraw into the same image. Its
            // size stays right because viewHeight and green.png do not change.
            groundStrip = Image.createImage(groundTileW, groundStripH);
        }
        // Rows are half of ground.png tall. On even stages each cell shows the top half; on odd
        // stages the image is drawn one row height higher, so the clip shows the bottom half.
        // Example: a 40 px ground.png gives 20 px rows, and with a 9 px green tile the 330 px
        // strip needs 330/20 + 1 = 17 rows, the last one cut off by the image edge.
        Graphics gg = groundStrip.getGraphics();

        // ---- first pass: draw the green.png header row (4 × greenTileW) ----
        for (int i = 0; i < 4; i++) {
            // The header is drawn before any setClip on gg, so the cell clips set below do not
            // limit it, and the ground rows start at greenTileH and leave it intact.
            gg.drawImage(greenTile, i * greenTileW, 0, Graphics.LEFT | Graphics.TOP);
        }

        // ---- second pass: tile ground.png rows in the area below the green header ----
        // number of rows = strip height / row height (half of ground.png) — plus 1 extra for a partial row
        for (int i = 0; i < (groundStripH / (groundImage.getHeight() / 2)) + 1; i++) {
            // each row drawn into groundStrip's Graphics context (gg) at 4 horizontal positions
            for (int col = 0; col < 4; col++) {
                // set clip to the exact cell being drawn
                gg.setClip(col * groundImage.getWidth(), greenTileH + i * (groundImage.getHeight() / 2),
                        groundImage.getWidth(), groundImage.getHeight() / 2);
                // the Y offset selects the top or bottom half of ground.png based on the stage’s odd/even index
                gg.drawImage(groundImage,
                        col * groundImage.getWidth(),
                        greenTileH + i * (groundImage.getHeight() / 2)
                        - ((stageIndex % 2) * (groundImage.getHeight() / 2)),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // release green tile — groundStrip has it baked in
        greenTile = null;

        // ---- build tiled stair texture strip from stair.png ----
        Image stairImage = null;
        try {
            stairImage = Image.createImage("/img/stair.png");
        } catch (Exception e) { }

        stairW      = stairImage.getWidth();
        stairH      = stairImage.getHeight();
        // tile 10 copies side by side
        stairStripW = stairW * 10;
        stairStrip  = Image.createImage(stairStripW, stairH);
        gg          = stairStrip.getGraphics();
        for (int i = 0; i < 10; i++) {
            gg.drawImage(stairImage, i * stairW, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Fully initialises a new game: resets score and lives, loads the specified stage,
     * sets up the player at the start position, and transitions to gameState 7
     * (“Stage N” transition flash) before play begins.
     *
     * @param startStage 0-based stage index to begin the game from
     */
    public final void startStage(int startStage) {
        score      = 0;   // clear score
        lives      = 3;   // 3 lives per game
        stageIndex = startStage;
        loadLevel();           // load level data into memory
        loadBackground();      // load the background image
        velocityX  = 0;
        rightAltHeld = false; leftAltHeld = false;
        rightHeld    = false; leftHeld    = false;
        frame       = 0;
        falling     = false;
        messageTimer = 0;
        // set jumpStep past the end of the schedule so no jump is active
        jumpStep    = jumpSchedule.length;
        // camera starts at world-X 0
        cameraX = 0;
        // player starts at x=10, at the surface height of the first floor block
        playerX = 10;
        // Every level needs at least one floor block: the player spawns on floorBlocks[0], and an
        // empty array throws here.
        checkpointX = 10;
        // checkpointY = surface height of the first floor block
        checkpointY = playerY = floorBlocks[0][1];
        // camera Y: centre the camera on the player, but never let it go below 0
        if (playerY < viewHeight / 2 - spriteH) {
            cameraY = 0;
        } else {
            cameraY = playerY - viewHeight / 2 + spriteH;
        }
        shotDx = screenWidth; // out of range: no fireball active
        palmCount = palms.length;
        // Must come after stageIndex is set, because the odd/even stage index picks the ground
        // texture half.
        buildGroundImages();
        attackTimer = -1; // not hit at game start
        // show the “Stage N” flash screen
        gameState    = 7;
        // Counts down by 100 per game-loop iteration, so the flash lasts 15 iterations of at least
        // 20 ms each.
        messageTimer = 1500;
    }

    /**
     * Advances the player to the next stage.  Called when gameState is 4
     * (“Stage Clear”) and the message timer expires.
     *
     * <p>If the current stage is the last in the progression (index {@code stageEnds.length-1}),
     * gameState is set to 8 (“All Games Cleared”) instead.  Otherwise the stage index
     * is incremented, new level data is loaded, and the player is placed at the start.</p>
     */
    private void nextStage() {
        // stageEnds has one entry per stage, so index 9 is the last of the ten stages.
        if (stageIndex == stageEnds.length - 1) {
            // this was the final stage — show the congratulations message
            gameState    = 8;
            messageId    = 5;    // “Games Clearance!!”
            messageTimer = 1500;
            repaint();
            serviceRepaints(); // force an immediate repaint so the player sees the message
            return;
        }
        // advance to the next stage and reset all per-stage state
        stageIndex++;
        loadLevel();
        loadBackground();
        velocityX  = 0;
        rightAltHeld = false; leftAltHeld = false;
        rightHeld    = false; leftHeld    = false;
        frame       = 0;
        falling     = false;
        messageTimer = 0;
        jumpStep    = jumpSchedule.length;
        cameraX = 0;
        playerX = 10;
        checkpointX = 10; // reset checkpoint to the start position for the new stage
        checkpointY = playerY = floorBlocks[0][1]; // same pattern: start at the first floor block top
        // recentre camera vertically in case the new stage’s first floor block is at a different height
        if (playerY < viewHeight / 2 - spriteH) {
            cameraY = 0;
        } else {
            cameraY = playerY - viewHeight / 2 + spriteH;
        }
        shotDx = screenWidth; // no fireball in flight
        palmCount = palms.length;
        buildGroundImages();
        attackTimer = -1; // attackTimer==-1 means not hit
        // show the “Stage N” transition screen again before the player can move
        gameState    = 7;
        messageTimer = 1500;
    }

    /**
     * Loads the parallax background image for the current {@link #stageIndex}.
     * Three images (back0.png – back2.png) are cycled: stageIndex % 3 selects which one.
     *
     * <p>The background is drawn twice per frame to fill the
     * entire screen width when the camera scrolls.</p>
     */
    private void loadBackground() {
        backgroundImage = null;
        try { backgroundImage = Image.createImage("/img/back" + (stageIndex % 3) + ".png"); } catch (Exception e) { }
    }

    /**
     * Called when the “Oh!” message after falling out of bounds has expired.
     *
     * <p>Decrements the lives counter.  If lives remain, the player is placed back
     * at the last checkpoint and play resumes; otherwise the Game Over message is shown.</p>
     */
    private void loseLife() {
        lives--;
        if (lives > 0) {
            // respawn at last checkpoint
            falling      = false;
            messageTimer = 0;
            // restore position to the last checkpoint
            playerY      = checkpointY;
            playerX      = checkpointX;
            // stop all directional movement so the player doesn’t slide when they respawn
            rightAltHeld = false; leftAltHeld = false;
            rightHeld    = false; leftHeld    = false;
            velocityX    = 0;
            attackTimer  = -1;
            gameState    = 1; // resume gameplay
        } else {
            // no lives left — show Game Over and return to menu
            messageId    = 1; // “Game Over!”
            // 4500 gives 45 loop iterations before run() returns to the menu.
            messageTimer = 4500;
            gameState    = 3;
            repaint();
            serviceRepaints(); // force an immediate repaint so the player sees Game Over
        }
    }

    /**
     * Draws the centred popup message image plus text string for the given overlay index.
     * Renders the “Stage N” label instead when gameState is 7.
     *
     * @param g  graphics context to draw into
     * @param id index into {@link #messages} for the text to render
     */
    private void drawMessage(Graphics g, int id) {
        // ---- draw the message background box centred on screen ----
        g.drawImage(messageImage,
                (screenWidth  - messageImage.getWidth())  / 2,
                (screenHeight - messageImage.getHeight()) / 2, 0);
        g.setFont(font);
        g.setColor(0); // black text
        // In state 7 the id is ignored, and stageIndex 0 shows "Stage 1".
        if (gameState == 7) {
            // special case: “Stage N” text drawn instead of the standard message
            String s = "Stage " + Integer.toString(stageIndex + 1);
            g.drawString(s,
                    (screenWidth - font.stringWidth(s)) / 2,
                    (screenHeight - font.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
            return;
        }
        g.drawString(messages[id],
                (screenWidth - font.stringWidth(messages[id])) / 2,
                (screenHeight - font.getHeight()) / 2,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the player character sprite at the correct world → screen coordinate position.
     *
     * <p>Frames 10-11 and 16-17 are drawn with a clip 2 pixels taller and
     * an extra vertical offset.</p>
     *
     * @param g graphics context to draw into
     */
    private void drawPlayer(Graphics g) {
        // The sheet is read as column = frame % 6 and row = frame / 6, and the image is shifted so
        // the wanted cell lands under the clip. Screen Y flips the world axis: with cameraY 0,
        // viewHeight 320 and spriteH 30, playerY 0 puts the sprite top at screen row 291.
        if (frame != 10 && frame != 11 && frame != 16 && frame != 17) {
            // standard frame: clip to the exact sprite bounds
            g.setClip(playerX - cameraX - spriteW / 2,
                    cameraY + viewHeight + 1 - playerY - spriteH,
                    spriteW, spriteH);
            // draw: X = world-to-screen offset + column offset, Y = bottom-aligned
            g.drawImage(spriteSheet,
                    playerX - cameraX - spriteW / 2 - spriteW * (frame % 6),
                    cameraY + viewHeight + 1 - playerY - spriteH - spriteH * (frame / 6),
                    0);
        } else {
            // jump frames (rise 10/16, fall 11/17): clip extended 2px upward
            g.setClip(playerX - cameraX - spriteW / 2,
                    cameraY + viewHeight + 1 - playerY - spriteH - 2,
                    spriteW, spriteH + 2);
            // the extra -2*(frame/12) offsets rows from 12 on by another 2px
            g.drawImage(spriteSheet,
                    playerX - cameraX - spriteW / 2 - spriteW * (frame % 6),
                    cameraY + viewHeight + 1 - playerY - spriteH - 2 - spriteH * (frame / 6) - 2 * (frame / 12),
                    0);
        }
        // restore full clip for subsequent drawing calls
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Applies one upward jump step.  If the player's head ({@code playerY + spriteH - 1})
     * would pass through the underside of a ledge, the player stops just below it
     * and the jump is shortened to its last step; otherwise the player rises normally.
     *
     * @param deltaY upward movement this tick (a jumpSchedule value)
     */
    private void applyJumpStep(int deltaY) {
        // The scan stops at the first ledge that starts at or beyond the player's right edge, so
        // ledges must be stored in ascending worldX. The same ordering is needed for stairs, floor
        // blocks and items in the other scans, for palms when drawing, and for enemies by
        // patrolStartX in render.
        for(int i = 0; i < ledges.length && ledges[i][0] < playerX + spriteW / 2; i++) {
            if( ledges[i][0] + ledges[i][2] > playerX && ledges[i][0] <= playerX &&
                    playerY + spriteH - 1 < ledges[i][1] &&
                    playerY + spriteH - 1 + deltaY >= ledges[i][1]) {
                // head would pass this ledge's underside — stop right below it
                playerY = ledges[i][1] - spriteH + 1;
                // skip to the last jump step
                jumpStep = jumpSchedule.length - 1;
                return;
            }
        }
        // no ledge in the way — apply full rise
        playerY += deltaY;
    }

    /**
     * Evaluates falling/landing for the player each tick by probing ledges, stairs
     * and floor blocks for the highest surface the player reaches this tick.
     *
     * <p>Ledge surfaces are {@code stairH} above their Y; stairs accept a horizontal
     * margin of {@code spriteW/3}; floor blocks use exact X containment.</p>
     *
     * <p>When not jumping, the player either falls faster each tick (if no surface
     * was found) or lands on the highest surface, saving a checkpoint if
     * {@link #groundSafe} is set.</p>
     */
    private void checkLanding() {
        // collects the highest platform top-Y found while scanning all platform types
        int platformTop = -1;

        // ledges: horizontal platforms
        for (int i = 0; i < ledges.length && ledges[i][0] < playerX + spriteW / 2; i++) {
            // horizontal overlap check + the player is at or above this ledge’s top
            // + player reaches it this tick (playerY-fallTicks <= ledge top)
            // + ledge top is higher than any previously found platform
            if ( ledges[i][0] + ledges[i][2] > playerX && ledges[i][0] <= playerX &&
                    playerY >= ledges[i][1] + stairH &&
                    (playerY - fallTicks) <= ledges[i][1] + stairH &&
                    platformTop < ledges[i][1] + stairH) {
                // A ledge's walkable top is stairH above its stored Y, because render draws the
                // ledge stairH pixels tall, upward from that Y.
                platformTop = ledges[i][1] + stairH; // landing Y = ledge top surface
            }
        }

        // stairs: vertical ladder platforms — slightly looser horizontal match (spriteW/3)
        for (int i2 = 0; i2 < stairs.length && stairs[i2][0] < playerX + spriteW / 2; i2++) {
            // Stairs can be landed on with spriteW/3 of slack on each side of the ladder; with
            // spriteW 30 that is 10 px beyond each edge.
            if ( stairs[i2][0] + ladderW + spriteW / 3 > playerX &&
                    stairs[i2][0] - spriteW / 3 <= playerX &&
                    playerY >= stairs[i2][1] + stairs[i2][2] &&
                    (playerY - fallTicks) <= stairs[i2][1] + stairs[i2][2] &&
                    platformTop < stairs[i2][1] + stairs[i2][2]) {
                // stairs surface = baseY + height (the top of the ladder graphic)
                platformTop = stairs[i2][1] + stairs[i2][2];
            }
        }

        // floor blocks: flat ground segments
        for (int i3 = 0; i3 < floorBlocks.length && floorBlocks[i3][0] < playerX + spriteW / 2; i3++) {
            if ( floorBlocks[i3][0] + floorBlocks[i3][2] > playerX &&
                    floorBlocks[i3][0] <= playerX &&
                    playerY >= floorBlocks[i3][1] &&
                    (playerY - fallTicks) <= floorBlocks[i3][1] &&
                    platformTop < floorBlocks[i3][1]) {
                // floor surface = exactly the block’s Y
                platformTop = floorBlocks[i3][1];
            }
        }

        // only when not jumping: fall or land
        if ( jumpStep >= jumpSchedule.length ) {
            // -1 means no surface was found, so only surfaces at Y 0 or above can be landed on.
            // The scans also run during a jump, but their result only takes effect here, once
            // jumpStep has passed the schedule.
            if (platformTop == -1) {
                // in mid-air — continue falling under accelerating gravity
                playerY -= fallTicks;   // move down by the current fall speed
                falling  = true;
                fallTicks++;            // increase fall speed on each successive tick
            } else {
                // landed on the highest candidate platform
                playerY = platformTop;
                // Landings inside a living enemy's patrol range move the player but leave the
                // respawn point where it was.
                if ( groundSafe) {
                    // save checkpoint here — not inside an enemy's patrol range
                    checkpointY = platformTop;
                    checkpointX = playerX;
                }
                falling  = false;
                fallTicks = 0; // reset fall acceleration counter
            }
        }
    }

    /**
     * Advances all enemy positions and state each tick.
     *
     * <p>Enemies patrol from {@code patrolStartX} over {@code patrolLength} in steps of
     * {@code step}.  A per-enemy phase offset keeps enemies out of sync.</p>
     *
     * <p>Sets {@link #groundSafe} = false if the player is inside a living enemy's
     * patrol range, blocking checkpoint updates.</p>
     */
    private void updateEnemies() {
        groundSafe = true; // assume safe until the player is found inside a patrol range
        for (int i = 0; i < enemies.length; i++) {
            // State -1 means gone, 0 patrolling, 1-6 dying. Only patrolling enemies affect
            // groundSafe or hit anything. Death takes six ticks, and render draws it from columns
            // (state-1)/2, that is 0,0,1,1,2,2, two rows below the walk frames.
            if (enemies[i][5] != -1) {  // enemy is active (-1 means dead/inactive)
                if (enemies[i][5] == 0) {   // enemy is alive and patrolling
                    // block checkpoint while the player is inside this enemy's patrol range
                    if (enemies[i][2] <= playerX && playerX <= enemies[i][2] + enemies[i][3]) {
                        groundSafe = false;
                    }
                    // fireball collision check: overlap between fireball rect and enemy rect
                    // the shot is active while shotDx is within ±screenWidth/2
                    if ( shotDx > -(screenWidth/2) && shotDx < screenWidth/2 &&
                            shotX + shotDx           < enemies[i][0] + enemyW &&
                            shotX + shotDx + fireFrameW > enemies[i][0] &&
                            shotY                    < enemies[i][1] + enemyH &&
                            shotY + fireH            > enemies[i][1]) {
                        // hit! start the death animation
                        enemies[i][5] = 1;
                        // 10 points per enemy. The shot leaves the active range in the same step,
                        // so one fireball hits at most one enemy.
                        score += 10;
                        shotDx = screenWidth; // despawn the fireball
                    } else if (attackTimer == -1 &&   // only if the player is not already hit
                            playerX - spriteW / 2 < enemies[i][0] + enemyW &&
                            playerX + spriteW / 2 > enemies[i][0] &&
                            playerY                < enemies[i][1] + enemyH &&
                            playerY + spriteH      > enemies[i][1]) {
                        // player touched an enemy — start the hit reaction
                        attackTimer = 0;
                    }

                    // patrol movement: compute new X based on phase counter (tick + per-enemy offset)
                    int phase = (tick + enemies[i][6]) % (4 * (enemies[i][3] / enemies[i][7]) + 1);
                    // first half of the cycle moves away from patrolStartX, second half moves back
                    if (phase / 2 <= enemies[i][3] / enemies[i][7]) {
                        // outward leg: move right from patrolStartX
                        enemies[i][0] = enemies[i][2] + enemies[i][7] * (phase / 2);
                        // walk frames 3-5
                        enemies[i][8] = 3 + (phase % 4 != 3 ? phase % 4 : 1);
                    } else {
                        // return leg: move back toward patrolStartX
                        enemies[i][0] = enemies[i][2] + enemies[i][7] * (2 * (enemies[i][3] / enemies[i][7]) - phase / 2);
                        // walk frames 0-2
                        enemies[i][8] = phase % 4 != 3 ? phase % 4 : 1;
                    }
                } else if (enemies[i][5] < 6) {
                    // death animation: advance frame counter
                    enemies[i][5]++;
                } else {
                    // animation complete — mark enemy as inactive
                    enemies[i][5] = -1;
                }
            }
        }
    }

    /**
     * Processes contact between the player and each collectible item each tick.
     *
     * <ul>
     *   <li><b>Type 0</b> — released by bumping the block from below: the content rises
     *       for {@code itemH} ticks, can then be collected, and vanishes after 3 more ticks.</li>
     *   <li><b>Other types</b> — collected on touch, then animate for 5 ticks and vanish.</li>
     * </ul>
     * <p>Content 2 hits the player, 1 gives 11 points, values above 2 give 25 points.</p>
     */
    private void updateItems() {
        for (int i = 0; i < items.length; i++) {
            if (items[i][2] != -1) {  // item is still active (-1 means consumed)
                // Type-0 states: 0 dormant, 1..itemH-1 rising by one pixel per tick, itemH waiting
                // to be taken with no time limit, itemH+1 to itemH+3 vanishing, then -1. With
                // itemH 20 the content needs 19 ticks to rise.
                if (items[i][3] == 0) {  // block item (type 0)

                    // The bump test is an equality with the head position that applyJumpStep sets
                    // when it stops under a ledge whose Y equals the item's Y. Passing that height
                    // between ticks without stopping there does not trigger it.
                    if (items[i][2] == 0) {   // state 0: dormant
                        // player's head touches the block from below AND is horizontally inside it
                        if (playerY == items[i][1] - spriteH + 1 &&
                                playerX + spriteW / 2 >= items[i][0] &&
                                items[i][0] + itemW >= playerX - spriteW / 2) {
                            items[i][2] = 1;  // trigger: start rising
                        }
                    } else if (items[i][2] < itemH) {  // rising animation in progress
                        items[i][2]++;
                    } else if (items[i][2] == itemH) {  // fully risen — check for collection
                        // player overlaps the risen content
                        if (playerY + spriteH         >= items[i][1] + itemH &&
                                items[i][1] + itemH * 2 >= playerY &&
                                playerX + spriteW / 2 >= items[i][0] &&           // horizontal overlap
                                items[i][0] + itemW   >= playerX - spriteW / 2) {
                            // Content comes from the high nibble of the item code: 2 hurts, 1
                            // gives 11 points, 3 and above give 25, and 0 is taken with no effect.
                            if (items[i][4] == 2) {
                                // harmful content: start the hit reaction
                                attackTimer = 0;
                            } else if (items[i][4] == 1) {
                                score += 11;
                            } else if (items[i][4] > 2) {
                                score += 25;
                            }
                            items[i][2] = itemH + 1; // consumed — move to despawn sequence
                        }
                    } else if (items[i][2] < itemH + 3) {
                        // despawn sequence: itemH+1, itemH+2, ..., then -1
                        items[i][2]++;
                    } else {
                        // despawn completed — remove the item permanently
                        items[i][2] = -1;
                    }

                } else {  // items[i][3] != 0: collected on touch

                    // For the other types, touching the item in state 0 takes it. States 1-5 then
                    // play its pickup frames from sheet columns 1-5, one per tick, before -1.
                    if (items[i][2] == 0) {  // state 0: waiting for player
                        if (playerY + spriteH >= items[i][1] &&
                                items[i][1] + itemH >= playerY &&
                                playerX + spriteW / 2 >= items[i][0] &&
                                items[i][0] + itemW   >= playerX - spriteW / 2) {
                            // The reward is applied once, on the tick the state leaves 0.
                            if (items[i][3] == 2) {
                                attackTimer = 0;
                            } else if (items[i][3] == 1) {
                                score += 11;
                            } else if (items[i][3] > 2) {
                                score += 25;
                            }
                            items[i][2] = 1; // triggered — start the pickup animation
                        }
                    } else if (items[i][2] > 0) {
                        // state ≥ 1: count up and then despawn
                        if (items[i][2] != 5) {
                            items[i][2]++;
                        } else {
                            items[i][2] = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the player each tick: applies directional input, handles ladder blocking,
     * applies jump physics, runs gravity/landing logic, updates the camera and picks
     * the animation frame.
     *
     * <p>Movement model:</p>
     * <ul>
     *   <li>held direction accelerates by 1 per tick up to ±6; without input the speed decays toward 0</li>
     *   <li>within half a screen of the stage end the player is pushed right up to speed 5</li>
     *   <li>stairs block horizontal movement and snap the player to their side</li>
     * </ul>
     */
    private void updatePlayer() {
        // “normal zone”: player is away from the stage’s end
        if (playerX < stageEnds[stageIndex] - screenWidth / 2) {
            // right acceleration: capped at +6
            if (rightHeld || rightAltHeld) {
                // Holding both directions makes the two branches cancel, since right adds one and
                // left takes one away in each tick. Releasing both decays the speed by 1 per tick,
                // so top speed 6 stops in six ticks.
                if (velocityX < 6) {
                    velocityX++;         // accel toward +6 max
                }
            } else if (velocityX > 0 && !leftHeld && !leftAltHeld) {
                velocityX--;             // no right key: decelerate positive speed
            }
            // left acceleration: same symmetric rule on the other side
            if (leftHeld || leftAltHeld) {
                if (velocityX > -6) {
                    velocityX--;         // accel toward -6 (left)
                }
            } else if (velocityX < 0 && !rightHeld && !rightAltHeld) {
                velocityX++;             // no left key: decelerate negative speed back toward zero
            }
        } else {
            // near the stage end: move right automatically
            if (velocityX < 5) {
                // Within screenWidth/2 of the stage end, input is ignored and the speed climbs to
                // 5 (a speed of 6 is kept). On stage 0 this starts at x 2280. The camera stops at
                // 2160, so the player runs off the right side until run() sees playerX >= 2400 +
                // spriteW/2.
                velocityX++;
            }
        }

        // update facing direction from velocity
        if ( velocityX < 0 ) {
            facing = 1;  // left
        } else if ( velocityX > 0 ) {
            facing = 0;  // right
        }

        // ---- ladder collision check before committing the movement ----
        boolean stairHit = false; // true if the player would cross a ladder this tick
        // loop bound: only ladders whose startX is before the player's right edge
        for (int i = 0; i < stairs.length && stairs[i][0] < playerX + velocityX + spriteW / 2; i++) {
            // vertical overlap: player vertical span intersects the ladder’s vertical span
            if (playerY < stairs[i][1] + stairs[i][2] && stairs[i][1] < playerY + spriteH) {
                // A ladder blocks only when the player's leading edge is still on the near side of
                // the ladder's centre, ladderW/2.
                if (velocityX > 0) {
                    // moving right: if we would reach into the ladder from the left, block and stop
                    if (playerX + spriteW / 2 <= stairs[i][0] + ladderW / 2 &&
                            stairs[i][0]  <= playerX + velocityX + spriteW / 2) {
                        stairHit = true;
                        playerX  = stairs[i][0] - spriteW / 2; // snap player flush against the ladder’s left edge
                    }
                } else if (velocityX < 0) {
                    // moving left: same logic on the right side
                    if (playerX - spriteW / 2 >= stairs[i][0] + ladderW / 2 &&
                            stairs[i][0] + ladderW - 1 >= playerX + velocityX - spriteW / 2) {
                        stairHit = true;
                        playerX  = stairs[i][0] + ladderW - 1 + spriteW / 2; // snap against the ladder’s right edge
                    }
                }
            }
        }
        // A blocked tick replaces the move with the snap above while velocityX is kept, so pushing
        // against a ladder continues on every tick.
        if (!stairHit) {
            playerX += velocityX;
        }
        // ---- camera X: keep the player centred horizontally ----
        if (playerX < screenWidth / 2) {
            cameraX = 0;  // can’t scroll left past the world start
        } else {
            cameraX = playerX - screenWidth / 2; // centre camera on player
        }
        // clamp: don’t let the camera scroll past the stage’s end
        if (cameraX + screenWidth > stageEnds[stageIndex]) {
            cameraX = stageEnds[stageIndex] - screenWidth;
        }

        // ---- jump physics ----
        if (jumpStep < jumpSchedule.length) {
            applyJumpStep(jumpSchedule[jumpStep]);
            jumpStep++;
        }

        // ---- vertical platform check (lands on ledges/floor) ----
        checkLanding();

        // ---- camera Y: centre vertically, clamped to >= 0 ----
        if (playerY < viewHeight / 2 - spriteW) {
            cameraY = 0;
        } else {
            cameraY = playerY - viewHeight / 2 + spriteH;
        }

        // ---- frame selection ----
        // frame = 0 or 3 (base stand) with sub-frame alternation for the 4-frame walk cycle
        frame = facing * 3;
        if ( velocityX != 0 ) {
            // animFrame steps 1,2,3,0, giving offsets 1,0,2,0; facing left that is frames 4,3,5,3.
            // Standing still shows the base frame but keeps animFrame.
            animFrame = (animFrame + 1) % 4;
            if (animFrame < 3)      frame += animFrame % 2; // frame 0-1 or 3-4
            else if (animFrame == 3) frame += 2;            // frame 2 or 5
        }

        // Jump and fall frames override the walk frame. falling is set once checkLanding finds no
        // surface, so walking off an edge shows frame 11 or 17 from the first airborne tick.
        if ( jumpStep < jumpSchedule.length ) {
            // rising: frame 10 or 16
            frame = 10 + facing * 6;
        } else if ( falling ) {
            // falling: frame 11 or 17
            frame = 11 + facing * 6;
        }
    }

    /**
     * Renders one complete frame to the screen.
     *
     * <p>Draw order (back to front):</p>
     * <ol>
     *   <li>Parallax background (twice for seamless scrolling)</li>
     *   <li>Palm trees</li>
     *   <li>Floor blocks (tiled ground strip)</li>
     *   <li>Snow flakes</li>
     *   <li>Horizontal ledges (end cap + tiled middle)</li>
     *   <li>Vertical ladder stairs</li>
     *   <li>Collectible items</li>
     *   <li>Enemies (walk or death animation)</li>
     *   <li>Fireball projectile</li>
     *   <li>Player sprite</li>
     *   <li>Top HUD bar (lives + score)</li>
     *   <li>Message and overlay popups</li>
     *   <li>Bottom bar</li>
     * </ol>
     *
     * @param g the graphics context to paint into
     */
    private void render(Graphics g) {
        // ---- reset clip ----
        g.setClip(0, 0, screenWidth, screenHeight);
        // / and % bind left to right, so both calls use the same offset, (cameraX/2) %
        // screenWidth. With cameraX 600 that is 60, giving copies at x -60 and 180. The image must
        // be at least screenWidth wide to close the gap.
        if (backgroundImage != null) {
            // background scrolls at half camera speed (parallax) and wraps every screenWidth pixels
            g.drawImage(backgroundImage, -(cameraX / 2 % screenWidth), 0, 0);
            g.drawImage(backgroundImage, screenWidth - (cameraX / 2) % screenWidth, 0, 0);
        }
        // ---- palm trees: parallax scroll at 2/3 camera speed, drawn as background ----
        for (int i = 0; i < palmCount; i++) {
            // 2*cameraX/3 = palm scrolling at 2/3 rate
            if (!( palms[i][0] - palmW/2 < 2 * cameraX / 3 + screenWidth )) break; // all further palms are also off-screen
            // Palms scroll at 2/3 of the camera speed, both horizontally and vertically, so they
            // move slower than the ground.
            if (!(palms[i][0] + palmW / 2 > 2 * cameraX / 3)) continue; // this palm is behind the camera — skip but don’t break
            g.drawImage(palmImage,
                    palms[i][0] - palmW / 2 - 2 * cameraX / 3, // screen X (palm-scroll)
                    2 * cameraY / 3 + viewHeight - palms[i][1] + 1, // screen Y (palm-scroll + vertical offset)
                    0);
        }

        // ---- floor blocks: drawn with the tiled groundStrip ----
        for (int i = 0; i < floorBlocks.length && floorBlocks[i][0] < (cameraX + screenWidth); i++) {
            // only draw if the block reaches into the view
            if (floorBlocks[i][0] + floorBlocks[i][2] > cameraX && floorBlocks[i][1] > cameraY) {
                // if the block has scrolled off the left edge, clip to only draw its visible portion
                int startX = floorBlocks[i][0]; // start from block’s world-X and tile rightward
                // The clip height equals surfaceY, so a block is painted from its top down to
                // world Y 0.
                if (floorBlocks[i][0] - cameraX < 0) {
                    // block is partially off-screen to the left
                    // clip region starts at screen X=0, with width = blockWidth + negativeOffset (shrinks)
                    g.setClip(0, cameraY + viewHeight - floorBlocks[i][1] + 1,
                            ( floorBlocks[i][2] + floorBlocks[i][0]) - cameraX,
                            floorBlocks[i][1]);
                } else {
                    // block starts on-screen: clip to actual block bounds
                    g.setClip(floorBlocks[i][0] - cameraX,
                            cameraY + viewHeight - floorBlocks[i][1] + 1,
                            floorBlocks[i][2], floorBlocks[i][1]);
                }
                // tile the groundStrip image repeatedly until the block width is covered
                while (startX < (floorBlocks[i][0] + floorBlocks[i][2]) &&
                        startX < cameraX + screenWidth) {
                    // Tiles are spaced groundTileW apart in world X from the block's start, and
                    // tiles ending left of the camera are skipped.
                    if (startX + groundTileW > cameraX) {
                        g.drawImage(groundStrip,
                                startX - cameraX, // screen X
                                cameraY + viewHeight - floorBlocks[i][1] + 1, // screen Y (surface level)
                                Graphics.TOP | Graphics.LEFT);
                    }
                    startX += groundTileW; // advance to next tile in the world
                }

                // second pass: if the screen extends below the strip, draw groundStrip again beneath it,
                // shifted up by greenTileH so the green header is not repeated
                if (cameraY + viewHeight - floorBlocks[i][1] + 1 + groundStrip.getHeight() < screenHeight) {
                    startX = floorBlocks[i][0];
                    if (floorBlocks[i][0] - cameraX < 0) {
                        g.setClip(0, cameraY + viewHeight - floorBlocks[i][1] + 1 + groundStrip.getHeight(),
                                floorBlocks[i][2] + floorBlocks[i][0] - cameraX, floorBlocks[i][1]);
                    } else {
                        g.setClip(floorBlocks[i][0] - cameraX,
                                cameraY + viewHeight - floorBlocks[i][1] + 1 + groundStrip.getHeight(),
                                floorBlocks[i][2], floorBlocks[i][1]);
                    }
                    while (startX < (floorBlocks[i][0] + floorBlocks[i][2]) &&
                            startX < cameraX + screenWidth) {
                        if (startX + groundTileW > cameraX) {
                            // The copy is drawn greenTileH above the clip top, so its green header
                            // falls outside the clip and the texture runs on unbroken.
                            g.drawImage(groundStrip,
                                    startX - cameraX,
                                    cameraY + viewHeight - floorBlocks[i][1] + 1 - greenTileH + groundStrip.getHeight(),
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        startX += groundTileW;
                    }
                }
            }
        }

        // ---- snow flakes ----
        for (int i = 0; i < 5; i++) {
            if (snowflakes[i][0] + snowW > cameraX && snowflakes[i][0] < cameraX + screenWidth &&
                    snowflakes[i][1] + snowH >= cameraY && snowflakes[i][1] < cameraY + screenHeight) {

                if (snowflakes[i][0] - cameraX < 0) {
                    // flake is partially off the left edge
                    g.setClip(0,
                            cameraY + viewHeight - snowflakes[i][1] - snowH + 1,
                            snowW + snowflakes[i][0] - cameraX, snowH);
                } else {
                    g.setClip(snowflakes[i][0] - cameraX,
                            cameraY + viewHeight - snowflakes[i][1] - snowH + 1,
                            snowW, snowH);
                }
                g.drawImage(snowImage,
                        snowflakes[i][0] - cameraX,
                        cameraY + viewHeight - snowflakes[i][1] - snowH + 1,
                        0);
            }
        }
        // restore full clip after snow drawing
        g.setClip(0, 0, screenWidth, screenHeight);

        // ---- ledges: each drawn as: [left end cap] [horizontal tile strip] [right end cap] ----
        for (int i = 0; i < ledges.length && ledges[i][0] < cameraX + screenWidth; i++) {
            if (ledges[i][0] + ledges[i][2] > cameraX &&  // ledge is horizontally within view
                    ledges[i][1] + stairH - 1 >= cameraY &&  // ledge top is at or above the screen bottom
                    ledges[i][1] <= cameraY + viewHeight) {  // ledge bottom is at least at the screen top

                // draw the left end cap (clipped to cap width: ledgeCapW = imageW/2)
                int startX = ledges[i][0];
                g.setClip(startX - cameraX,
                        cameraY + viewHeight - ledges[i][1] - stairH + 1,   // clip starts at ledge top
                        ledgeCapW, stairH);
                // Example ledge at x 100, width 80, with a 16 px ledgeEnd (caps of 8). The left
                // cap covers 100-107. The stair strips fill from 108 under a clip ending at 171.
                // The right cap image is drawn at 164, so its right half covers 172-179.
                if (startX + ledgeCapW > cameraX) {
                    g.drawImage(ledgeEnd,
                            startX - cameraX,
                            cameraY + viewHeight - ledges[i][1] - stairH + 1,
                            0);
                }

                // draw the tiled interior stair texture (stairStrip has 10 tiles of the stair.png graphic)
                // clipped to the ledge width minus the right cap
                g.setClip(startX - cameraX,
                        cameraY + viewHeight - ledges[i][1] - stairH + 1,
                        ledges[i][2] - ledgeCapInset, stairH);
                startX += ledgeCapW; // interior starts after the left cap
                while (startX < (ledges[i][0] + ledges[i][2] - ledgeCapInset) &&
                        startX < cameraX + screenWidth) {
                    if (startX + stairStripW > cameraX) {
                        g.drawImage(stairStrip,
                                startX - cameraX,
                                cameraY + viewHeight - ledges[i][1] - stairH + 1,
                                0);
                    }
                    startX += stairStripW; // advance to next strip tile
                }

                // draw the right end cap after the tiled interior
                if ((ledges[i][0] + ledges[i][2] - ledgeCapInset - cameraX) < screenWidth) {
                    g.setClip(ledges[i][0] - cameraX,
                            cameraY + viewHeight - ledges[i][1] - stairH + 1,
                            ledges[i][2], stairH);
                    g.drawImage(ledgeEnd,
                            ledges[i][0] + ledges[i][2] - 2 * ledgeCapInset - cameraX, // right half of the image lands at the ledge end
                            cameraY + viewHeight - ledges[i][1] - stairH + 1,
                            0);
                }
            }
        }

        // ---- stairs: vertical ladder graphic ----
        for (int i = 0; i < stairs.length && stairs[i][0] < cameraX + screenWidth; i++) {
            if (stairs[i][0] + ladderW > cameraX &&          // within horizontal view
                    stairs[i][1] + stairs[i][2] - 1 >= cameraY && // top of ladder is above the screen bottom
                    stairs[i][1]                   <= cameraY + viewHeight) { // bottom of ladder is below the screen top
                g.setClip( stairs[i][0] - cameraX,
                        cameraY + viewHeight - stairs[i][1] - stairs[i][2] + 1,
                        ladderW, stairs[i][2]);
                g.drawImage(ladderImage,
                        stairs[i][0] - cameraX,
                        cameraY + viewHeight - stairs[i][1] - stairs[i][2] + 1,
                        0);
            }
        }

        // ---- collectible items: each item occupies one cell of the 6x6 item sheet ----
        for (int i = 0; i < items.length && items[i][0] < cameraX + screenWidth; i++) {
            if (items[i][2] != -1 &&                  // item is active (not consumed)
                    items[i][0] + itemW > cameraX) {          // item is within horizontal view
                // Type-0 blocks are drawn from sheet cell (0,0); their content's art is chosen by
                // items[i][4] as a row offset.
                if (items[i][3] == 0) {

                    // type-0 block item: block, rising content, then vanishing content
                    if (items[i][2] == 0) {
                        // dormant: draw the block
                        if (items[i][1] + itemH > cameraY && (items[i][1] <= cameraY + viewHeight)) {
                            g.setClip(items[i][0] - cameraX, cameraY + viewHeight - items[i][1] + 1 - itemH, itemW, itemH);
                            g.drawImage(itemSheet, items[i][0] - cameraX, cameraY + viewHeight - items[i][1] + 1 - itemH, 0);
                        }

                    } else if (items[i][2] < itemH) {
                        // rising: draw the block and the emerging content above it
                        if (items[i][1] + itemH > cameraY && (items[i][1] <= cameraY + viewHeight)) {
                            g.setClip(items[i][0] - cameraX, cameraY + viewHeight - items[i][1] + 1 - itemH, itemW, itemH);
                            g.drawImage(itemSheet, items[i][0] - cameraX,
                                    cameraY + viewHeight - items[i][1] + 1 - itemH + items[i][2], 0);
                        }
                        // The content's clip is items[i][2] pixels tall and sits right above the
                        // block, so the content grows out of the block top by one pixel per rising
                        // tick.
                        if (items[i][1] + itemH * 2 > cameraY && (items[i][1] + itemH <= cameraY + viewHeight)) {
                            g.setClip(items[i][0] - cameraX,
                                    cameraY + viewHeight - items[i][1] + 1 - itemH - items[i][2],
                                    itemW, items[i][2]);
                            g.drawImage(itemSheet, items[i][0] - cameraX,
                                    cameraY + viewHeight - items[i][1] + 1 - itemH - itemH * items[i][4] - items[i][2],
                                    0);
                        }

                    } else if ((items[i][1] + 3 * (items[i][2] - itemH) + itemH * 2 - 1) >= cameraY &&
                            items[i][1] + 3 * (items[i][2] - itemH) + itemH <= cameraY + viewHeight + 1) {
                        // collected or expiring: content moves up 3px per tick while changing column
                        g.setClip(items[i][0] - cameraX,
                                cameraY + viewHeight - items[i][1] + 1 - 3 * (items[i][2] - itemH) - itemH * 2,
                                itemW, itemH);
                        g.drawImage(itemSheet,
                                items[i][0] - cameraX - itemW * (items[i][2] - itemW),
                                cameraY + viewHeight - items[i][1] + 1 - 3 * (items[i][2] - itemH) - itemH * 2 - itemH * items[i][4],
                                0);
                    }

                } else {
                    // other types: sheet row = items[i][3], column and height follow the animation state
                    if (items[i][1] + 4 * items[i][2] + itemH - 1 >= cameraY &&
                            items[i][1] + 3 * items[i][2] <= cameraY + viewHeight + 1) {
                        // For the other types, sheet row = type and column = state, so states 0-5
                        // map onto the six columns, and the item rises 4 px per state while its
                        // pickup frames play.
                        g.setClip(items[i][0] - cameraX,
                                cameraY + viewHeight - items[i][1] + 1 - 4 * items[i][2] - itemH,
                                itemW, itemH);
                        g.drawImage(itemSheet,
                                items[i][0] - cameraX - itemW * items[i][2], // column per animation state
                                cameraY + viewHeight - items[i][1] + 1 - 4 * items[i][2] - itemH - itemH * items[i][3], // row per type, rising 4px per state
                                0);
                    }
                }
            }
        }

        // ---- enemies: alive (state 0) use walk frames; dying (state > 0) use death frames ----
        for (int i = 0; i < enemies.length && enemies[i][2] < cameraX + screenWidth; i++) {
            if (enemies[i][5] != -1 &&                         // enemy is active
                    enemies[i][0] + enemyW > cameraX &&                // horizontally in view
                    enemies[i][1] + enemyH > cameraY &&                // vertically in view (top of enemy)
                    enemies[i][1]          <= cameraY + viewHeight) {  // vertically in view (bottom of enemy)
                g.setClip(enemies[i][0] - cameraX,
                        cameraY + viewHeight - enemies[i][1] - enemyH,
                        enemyW, enemyH);
                // Walk frames 0-5 sit in rows 0-1, at column frame%3 and row frame/3.
                if (enemies[i][5] == 0) {
                    // alive: draw the walking animation frame (column = frame % 3, row = frame / 3)
                    g.drawImage(enemyFrames[enemies[i][4]], // sprite sheet for this enemy
                            enemies[i][0] - cameraX - enemyW * (enemies[i][8] % 3),
                            cameraY + viewHeight - enemies[i][1] - enemyH - enemyH * (enemies[i][8] / 3),
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    // dying: death frames are two rows further down
                    g.drawImage(enemyFrames[enemies[i][4]],
                            enemies[i][0] - cameraX - enemyW * ((enemies[i][5] - 1) / 2),
                            cameraY + viewHeight - enemies[i][1] - enemyH - enemyH * 2 - enemyH * (enemies[i][8] / 3),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // ---- fireball: drawn when shotDx is within view range ----
        if (shotDx >= -(screenWidth / 2) && shotDx <= screenWidth / 2) {
            // draw the current animation frame: 3 frames cycle over tick%3
            g.setClip(shotX + shotDx - cameraX, viewHeight + cameraY - shotY - fireH + 1, fireFrameW, fireH);
            // The frame is tick % 3, so the fireball animates only while gameplay ticks advance.
            g.drawImage(fireImage, shotX + shotDx - cameraX - fireFrameW * (tick % 3), viewHeight + cameraY - shotY - fireH + 1, 0);
            // advance fireball horizontally
            if (shotDx < 0) {
                // The fireball moves here, in the painter, by 6 px per paint. Starting at
                // spriteW/2 (15 for a 30 px sprite), it passes screenWidth/2 = 120 after 18 paints
                // and is inactive from then on.
                shotDx -= 6; // moving left
            } else {
                shotDx += 6; // moving right
            }
        }

        // ---- player sprite ----
        drawPlayer(g);

        // ---- top HUD bar (lives count + score digits) ----
        g.drawImage(topBar, 10, 0, 0);

        // lives: one digit at x=25, selected by shifting the digit sheet by lives*digitW
        g.setClip(25, 0, digitW, digitH);
        // Shifts the digit sheet so the digit for lives lands under the clip; lives must be 0-9 to
        // show a digit.
        g.drawImage(digitsImage, 25 - lives * digitW, 0, 0);

        // score: starts at x=58, clips each digit and advances to the right
        int digitX = 58;
        // At most four places are drawn. A score of 305 draws 3, 0, 5 starting at x 58, while a
        // score of 12345 shows 2345 because each place takes score / divisor % 10. The ones place
        // always draws, so a score of 0 shows as 0.
        for (int divisor = 1000; divisor > 0; divisor /= 10) {
            // skip leading zeros
            if (score >= divisor || divisor == 1) {
                g.setClip(digitX, 0, digitW, digitH);
                g.drawImage(digitsImage, digitX - (score / divisor % 10) * digitW, 0, 0);
                digitX += digitW; // move right for next digit
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // ---- overlay message popup (Oh!, Game Over!, Stage Clear!, Stage N, etc.) ----
        if (messageTimer > 0) {
            // This also covers the Stage N flash, where drawMessage ignores messageId.
            drawMessage(g, messageId);
        }

        // ---- quit confirmation overlay ----
        if (gameState == 5) {
            drawMessage(g, 4); // “Are you sure?”
            // The clip covers the bottom bottomBar.getHeight()/2 rows, and the image top is placed
            // at that same row, so the upper half of bottom.png is shown here.
            g.setClip(0, screenHeight - (bottomBar.getHeight() / 2), screenWidth, bottomBar.getHeight() / 2);
            g.drawImage(bottomBar, 0, screenHeight - (bottomBar.getHeight() / 2), 0);
            return; // the confirmation uses the lower half of the bottom bar image instead
        }
        if (gameState == 6) {
            drawMessage(g, 3); // “Pause”
        }

        // ---- bottom bar: upper half of the bottom bar image ----
        g.setClip(0, screenHeight - bottomBar.getHeight() / 2, screenWidth, bottomBar.getHeight() / 2);
        // The image top sits a full bottomBar height above the screen bottom while the clip covers
        // only the last half, so the lower half of bottom.png is shown.
        g.drawImage(bottomBar, 0, screenHeight - bottomBar.getHeight(), 0);
    }

    /**
     * Paints the canvas: clears a 176x220 area with black, then renders the game.
     */
    public final void paint(Graphics g) {
        g.setColor(0); // black
        g.fillRect(0, 0, 176, 220);
        render(g);
    }

    /**
     * Toggles the quit confirmation.
     *
     * <p>If the confirmation is shown (gameState == 5): resume from {@link #previousState} and
     * restart background music.</p>
     * <p>Otherwise, if in a game (gameState != 0): stop music, save previousState,
     * and show the “Are you sure?” confirmation (state 5).</p>
     */
    private void toggleQuitPrompt() {
        // previousState is not overwritten when the prompt opens from a pause, so cancelling
        // returns to the state before the pause, not to the pause overlay.
        if (gameState == 5) {
            // resume: restore the gameState that was active before the prompt
            if (gameMidlet.gameCanvas.musicOn) {
                try { GameCanvas.player.setLoopCount(-1); GameCanvas.player.start(); } catch (Exception e) { System.out.println("music start is Error. at:main.java"); }
            }
            gameState = previousState;
        } else if (gameState != 0) {
            // stop music and remember the active state (the pause state 6 is not saved)
            if (gameMidlet.gameCanvas.musicOn) {
                try { GameCanvas.player.stop(); } catch (Exception e) { System.out.println("music stop is Error. at:main.java"); }
            }
            if (gameState != 6) {
                previousState = gameState; // remember the active state unless it was the pause state
            }
            gameState = 5;
        }
        repaint();
        serviceRepaints(); // force an immediate repaint so the overlay appears at once
    }

    /**
     * Handles the pause key:
     * <ul>
     *   <li>Quit confirmation (gameState 5) — saves progress and returns to the menu</li>
     *   <li>Paused (gameState 6) — resumes gameplay</li>
     *   <li>Any other in-game state — pauses (gameState 6)</li>
     * </ul>
     */
    private void togglePause() {
        // Music stops on every press and is restarted only when leaving the pause state.
        if (gameMidlet.gameCanvas.musicOn) {
            try { GameCanvas.player.stop(); } catch (Exception e) { System.out.println("music stop is Error. at:main.java"); }
        }
        if (gameState == 5) {
            // quit confirmed → save and go to menu
            gameState = 0;
            gameMidlet.gameCanvas.saveProgress(score, stageIndex);
            gameMidlet.gameCanvas.showMenu();
        } else if (gameState == 6) {
            // leaving pause → resume previous state
            gameState = previousState;
            if (gameMidlet.gameCanvas.musicOn) {
                try { GameCanvas.player.setLoopCount(-1); GameCanvas.player.start(); } catch (Exception e) { System.out.println("music start is Error. at:main.java"); }
            }
        } else if (gameState != 0) {
            // any other game state → remember it and show the “Pause” overlay
            previousState = gameState;
            gameState = 6;
        }
        repaint();
        serviceRepaints(); // force an immediate repaint to reflect the overlay
    }

    /**
     * Handles all physical key-down events.
     *
     * <p>The soft keys are ignored during the “Stage N” flash (gameState == 7).</p>
     *
     * <p>Key bindings (raw keyCodes override the device's game-action mapping):</p>
     * <ul>
     *   <li>Key '2' (keyCode 50 or game action UP) — start jump (ignored if already jumping or falling)</li>
     *   <li>Key '4' (keyCode 52 or game action LEFT) — move left</li>
     *   <li>Key '6' (keyCode 54 or game action RIGHT) — move right</li>
     *   <li>Key '5' (keyCode 53 or game action FIRE) — launch fireball</li>
     *   <li>Keys '1'/'3' — jump (if on ground) and move left / right</li>
     * </ul>
     *
     * @param keyCode the raw key code from the device
     */
    public final void keyPressed(int keyCode) {
        // During the Stage N flash the soft keys are not handled, so the flash cannot be paused or
        // left from the keypad.
        if (gameState != 7) {
            // soft keys
            if (keyCode == -6) { // pause / confirm quit
                togglePause();
                return;
            }
            if (keyCode == -7) { // ask to quit / cancel quit
                toggleQuitPrompt();
                return;
            }
        }
        // resolve the physical key to a game action
        int action = -1;
        try { action = this.getGameAction(keyCode); } catch (Exception e) { }
        // The number pad works even where the device maps those keys differently.
        if (keyCode == Canvas.KEY_NUM2) { action = Canvas.UP; } // key '2' → UP
        if (keyCode == Canvas.KEY_NUM4) { action = Canvas.LEFT; } // key '4' → LEFT
        if (keyCode == Canvas.KEY_NUM6) { action = Canvas.RIGHT; } // key '6' → RIGHT
        if (keyCode == Canvas.KEY_NUM8) { action = Canvas.DOWN; } // key '8' → DOWN
        if (keyCode == Canvas.KEY_NUM5) { action = Canvas.FIRE; } // key '5' → FIRE
        // Keys 1 and 3 are kept out of the game-action cases, whatever the device maps them to, so
        // the default branch handles them.
        if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3) { action = -1; } // keys 1/3 are handled by raw keyCode below

        switch (action) {
            case Canvas.UP: // jump
                // A jump needs gameState 1, no fall in progress and no jump running. A jump from
                // jumpStep 0 rises 55 px in total (10+9+...+1) unless a ledge stops it.
                if (gameState == 1 && !falling && jumpStep == jumpSchedule.length) {
                    jumpStep = 0; // trigger jump: reset to first jump step
                }
                break;
            case Canvas.LEFT: // left direction game action
                leftHeld = true;
                break;
            case Canvas.RIGHT: // right direction game action
                rightHeld = true;
                break;
            case Canvas.FIRE:
                // cannot fire while a fireball is already in flight
                if (shotDx >= -(screenWidth / 2) && shotDx <= screenWidth / 2) break;
                // Only one fireball exists; its start point is fixed at launch and does not follow
                // the player afterwards.
                shotX = playerX; // fireball spawns at the player’s position
                if (facing == 0) {
                    shotDx = spriteW / 2;    // right-facing: spawn from right edge
                } else {
                    shotDx = -(spriteW / 2); // left-facing: spawn from left edge
                }
                // Centres the fireball vertically on the sprite; with spriteH 30 and fireH 10 it
                // starts 10 px above the feet.
                shotY = playerY + spriteH / 2 - fireH / 2;
                break;
            default:
                // raw keys 1 and 3 for jump-with-direction
                switch (keyCode) {
                    case Canvas.KEY_NUM1: // key '1' = jump + left direction
                        if (gameState == 1 && !falling && jumpStep == jumpSchedule.length) {
                            jumpStep = 0; // also start the jump when moving left
                        }
                        leftAltHeld = true;
                        break;
                    case Canvas.KEY_NUM3: // key '3' = jump + right direction
                        if (gameState == 1 && !falling && jumpStep == jumpSchedule.length) {
                            jumpStep = 0; // also start the jump when moving right
                        }
                        rightAltHeld = true;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Handles all physical key-up events, clearing the corresponding held-direction flags.
     *
     * @param keyCode the raw key code from the device
     */
    public final void keyReleased(int keyCode) {
        // resolve the physical key to a game action (same remapping as keyPressed)
        int action = -1;
        try { action = this.getGameAction(keyCode); } catch (Exception e) { }
        if (keyCode == Canvas.KEY_NUM2) { action = Canvas.UP; } // key '2' → UP
        if (keyCode == Canvas.KEY_NUM4) { action = Canvas.LEFT; } // key '4' → LEFT
        if (keyCode == Canvas.KEY_NUM6) { action = Canvas.RIGHT; } // key '6' → RIGHT
        if (keyCode == Canvas.KEY_NUM8) { action = Canvas.DOWN; } // key '8' → DOWN
        if (keyCode == Canvas.KEY_NUM5) { action = Canvas.FIRE; } // key '5' → FIRE

        // Only the held-direction flags need clearing, because jump and fire act on press.
        switch (action) {
            case Canvas.LEFT: // left direction key released
                leftHeld = false;
                break;
            case Canvas.RIGHT: // right direction key released
                rightHeld = false;
                break;
            default:
                switch (keyCode) {
                    case Canvas.KEY_NUM1: leftAltHeld  = false; break; // key '1' released
                    case Canvas.KEY_NUM3: rightAltHeld = false; break; // key '3' released
                    default: break;
                }
                break;
        }
    }

    /**
     * Called when the canvas is hidden; a running game pauses as with the pause key.
     */
    public final synchronized void hideNotify() {
        // A paused game and an open quit confirmation stay as they are until the player answers.
        if (gameState != 5 && gameState != 6) {
            togglePause();
        }
    }

    /**
     * Main game-loop — runs on its own thread (gameThread).
     *
     * <p>Each iteration:</p>
     * <ol>
     *   <li>State-specific transitions (Stage Clear → nextStage() / Game Over or all cleared → menu /
     *       Oh! → loseLife() / “Stage N” flash → gameplay)</li>
     *   <li>If gameState == 1 (actual gameplay):
     *       <ul>
     *         <li>tick counter increment</li>
     *         <li>Death detection (playerY &lt; -spriteH)</li>
     *         <li>Enemy update, snow update</li>
     *         <li>updatePlayer() — or the hit reaction while attackTimer is running</li>
     *         <li>Item update</li>
     *         <li>End-of-stage check → gameState 4 (Stage Clear)</li>
     *       </ul>
     *   </li>
     *   <li>Decrement messageTimer</li>
     *   <li>Sleep 20 ms and loop</li>
     * </ol>
     *
     * <p>The loop continues until {@link #stopRequested} is set to true.</p>
     */
    public final void run() {
        // Each iteration runs the state transitions, then one gameplay tick in state 1, then
        // messageTimer -= 100, then a 20 ms sleep. An exception skips the remaining steps of that
        // iteration, the sleep included.
        while (!stopRequested) {
            try {
                // ---- state-specific transitions ----

                if (gameState == 4 && messageTimer <= 0) { nextStage(); } // Stage Clear → load next stage
                else if (gameState == 8 && messageTimer <= 0) {  // All Games Cleared → back to menu
                    // end game and return to menu screen after the message times out
                    gameState = 0;
                    gameMidlet.gameCanvas.saveProgress(score, stageIndex);
                    gameMidlet.gameCanvas.showMenu();
                } else if (gameState == 3 && messageTimer <= 0) { // Game Over → back to menu
                    gameState = 0;
                    gameMidlet.gameCanvas.saveProgress(score, stageIndex);
                    gameMidlet.gameCanvas.showMenu();
                } else if (gameState == 2 && messageTimer <= 0) {
                    // “Oh!” flash expired → loseLife() handles life-loss and respawn
                    loseLife();
                } else if (gameState == 7) {
                    // “Stage N” flash → play begins when timer expires
                    if (messageTimer <= 0) {
                        // Play starts on the next iteration; the gameplay branch is part of the
                        // same else-if chain, so it does not run in this one.
                        gameState = 1;
                    } else {
                        // repaint to show "Stage N" during the countdown
                        repaint();
                        serviceRepaints();
                    }
                }

                // ---- gameplay loop (gameState == 1) ----
                else if (gameState == 1) {
                    tick = (tick + 1) % 1000000; // master frame counter: wraps at 1,000,000
                    // The rest of this tick still runs after the "Oh!" state is set; updates stop
                    // from the next iteration.
                    if (playerY < -spriteH) {
                        // player fell off the bottom of the world — “Oh!” death message state
                        gameState    = 2;
                        messageId    = 0; // “Oh!”
                        messageTimer = 1500;
                    }
                    // updateEnemies must run before updatePlayer. It recomputes groundSafe, and
                    // checkLanding reads that value in the same tick to decide whether a landing
                    // becomes the checkpoint.
                    updateEnemies();         // enemy patrol and collision
                    updateSnow();            // snow flake drift and spawn
                    if (attackTimer == -1) {
                        updatePlayer();      // normal movement and physics
                    } else {
                        // hit reaction: the player is thrown up, then drops
                        playerY += 6 - attackTimer;
                        // frame selection for the hit animation
                        if ((attackTimer / 2) == 0) {
                            frame = facing * 3;
                        } else if ((attackTimer / 2) < 4) {
                            // attackTimer/2 of 1-3 picks frames 6-8 when facing right or 12-14
                            // when facing left. From 4 on, frame 9 or 15 is held. The first two
                            // ticks keep the standing frame.
                            frame = 6 + facing * 6 + (attackTimer/2) - 1;
                        } else {
                            frame = 6 + facing * 6 + 3;
                        }
                        attackTimer++; // advance hit animation counter
                        // recompute camera Y for the new player position
                        if (playerY < viewHeight / 2 - spriteH) {
                            cameraY = 0;
                        } else {
                            cameraY = playerY - viewHeight / 2 + spriteH;
                        }
                    }
                    updateItems();         // check for item collection
                    // end-of-stage: player has passed the stage’s end + half sprite width
                    if (playerX >= stageEnds[stageIndex] + spriteW / 2) {
                        messageTimer = 1500;
                        messageId    = 2;
                        gameState    = 4; // Stage Clear
                    }
                    repaint();
                    serviceRepaints();
                }
                if (messageTimer > 0) {
                    // Both the message overlays and the Stage N flash count down here.
                    messageTimer -= 100;  // decrement by 100 per tick
                }
                Thread.sleep(20); // pause 20 ms between ticks
            } catch (Exception e) { }
        }
    }
}
