/*
 * Runs one level of a tile-based side-scrolling platform game as a Scene: update advances play by
 * elapsed milliseconds and render draws it, while the key callbacks mostly just store the chosen
 * action for the next tick. Level data is loaded in stages behind an intro screen, driven from
 * render through updateLoading, loadLevelData and loadImages; each acts only when loadProgress
 * equals its own multiple of (screenWidth - 40) / 13, and that same value is the progress bar
 * width. All state lives in shared fields: map holds tile codes as [column][row], walkers and
 * breakables hold small int rows, and a world position is scrollX or scrollY plus the on-screen
 * player coordinate plus its offset. saveState and restoreState must keep the same field order,
 * and finished levels write scores to numbered records in the RecordStorage.
 */
package renvetix;

import game.AppController;
import game.RecordStorage;
import game.Scene;
import game.Screen;
import game.SoundPlayer;

import app.util.PropertyStrings;
import app.util.ResourceUtil;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * update, render and the three key handlers are synchronized on this instance, so a tick, a paint
 * and a key event do not run at the same time.
 */
public class GameLevel implements Scene {

    /**
     * Statistics for the win screen, zeroed by resetCounters when a level starts. builtInLevels
     * splits level numbers: 1 to 4 load /levelN.map as class resources, and higher numbers load a
     * custom map from recordStore through getCustomSlot.
     */
    int coinsCollected, energyCollected, ammoCollected, shotsFired, shotsHit, breakablesBroken,
      walkersKilled, builtInLevels = 4;

    /**
     * Values of playerAction: onKeyPressed sets one, onKeyReleased sets ACTION_NONE, and
     * handleAction reads it once per tick; ACTION_FIRE is turned back into ACTION_NONE after one
     * shot.
     */
    public static final byte ACTION_UP = 0;
    public static final byte ACTION_DOWN = 1;
    public static final byte ACTION_LEFT = 2;
    public static final byte ACTION_RIGHT = 3;
    public static final byte ACTION_NONE = 4;
    public static final byte ACTION_FIRE = 5;
    /**
     * Tile codes stored in map. Other codes are compared as bare numbers (6, 7, 8, 12, 28, 29),
     * and renderTiles draws a code v with tileImages[v - 1], after swapping animated codes for a
     * frame number.
     */
    public static final byte TILE_GROUND = 1;
    public static final byte TILE_WALL = 2;
    public static final byte TILE_COIN = 3;
    public static final byte TILE_HAZARD = 4;
    public static final byte TILE_ENERGY = 5;
    public static final byte TILE_TARGET = 11;
    public static final byte TILE_AMMO = 27;
    /**
     * Static, so shared by every GameLevel instance; set by the -7 key, cleared by the next key
     * press and by resetLevel.
     */
    public static boolean paused = false;
    /**
     * Both in seconds. timeLimit comes from the level data; resetLevel and the end of loading copy
     * it into timeLeft, and updateTimeLimit counts timeLeft down.
     */
    int timeLeft, timeLimit;
    /**
     * Milliseconds since timeLeft last dropped; updateTimeLimit clears it each time a second is
     * taken off.
     */
    private long tickAccumulator;
    /**
     * Milliseconds spent on the time-out overlay; after 3000 update takes a life and resets the
     * level.
     */
    int timedOutTimer;
    byte playerAction = ACTION_NONE;
    /**
     * Walk cycles as 1-based tile codes, each repeated so one sprite shows for two paints;
     * renderPlayer advances the index on each paint while walking, and handleAction zeroes the
     * index of the other direction.
     */
    int walkIndexRight = 0, walkFramesRight[], walkFramesLeft[];
    /**
     * riseSteps gives the pixels applyRise lifts per tick, indexed by riseIndex.
     * momentumDecayTimer paces decayMomentum. ammo is the shot count, capped at 99 when picked up.
     */
    int riseSteps[], walkIndexLeft = 0, momentumDecayTimer, ammo;
    /**
     * crouching is only set when momentum is 0 and makes a shot leave at half height instead of a
     * third; grounded gates the jump in handleAction.
     */
    boolean crouching, grounded;
    boolean projectileActive;
    /**
     * pendingDrops is the fall speed in pixels per tick: each airborne check in movePlayer adds
     * one while it is below 6, and landing clears it, so falls speed up. score carries over
     * between lives and levels; totalScore is zeroed by resetLevel and is what saveHighScore
     * stores for the level.
     */
    private int pendingDrops, score, totalScore;
    /**
     * A walker row is [state, spawn column, spawn row, direction, x offset, y offset]: state 0
     * walks, above 1 plays the death hop, 1 is dead; direction is +1 or -1; offsets are pixels
     * from the spawn tile. jumpVelocities drives both hops, stepped by hopStep for walkers and by
     * jumpStep for the player's death, and jumpOffset sums the player's steps.
     */
    int levelNumber, lives, energy, walkerCount, walkers[][],
      jumpVelocities[], hopStep, jumpStep, jumpOffset;
    /**
     * walkerHitting latches a walker contact so it costs energy once until no walker touches;
     * anyWalkerTouching is rebuilt on each updateWalkers. hazardTouch does the same job for tile 1
     * under the feet.
     */
    boolean walkerHitting, anyWalkerTouching, hazardTouch;
    /**
     * walkerFrame alternates 0 and 1 every 250 ms and picks one of two walker sprites.
     */
    int walkerFrame, mapWidth;
    int mapHeight;
    /**
     * Tile codes indexed [column][row], mapWidth by mapHeight. movePlayer, checkHits and probeTile
     * change it during play and resetLevel does not restore it, so items taken and targets broken
     * stay gone after a death.
     */
    private byte map[][];
    /**
     * scrollX and scrollY are the camera's top-left in world pixels; the checkpoint copies are
     * where resetLevel returns after a death. originTiles holds margins in tiles for the player
     * offsets. coinTimer, coinFrames and coinFrame animate coin tiles in renderTiles.
     */
    private int screenHeight, screenWidth, scrollX, scrollY,
      checkpointScrollX, checkpointScrollY, originTiles[], coinTimer, coinFrames[],
      coinFrame;
    /**
     * Either one stops play; update then waits 3 s before returning to the menu.
     */
    public boolean gameOver, gameComplete;
    /**
     * Set only by renderWinScreen; while true, update counts levelWonTimer up to 5000 ms and then
     * loads the next level.
     */
    private boolean levelWon;
    private long levelWonTimer;
    /**
     * timedOut is set when timeLeft reaches 0 with lives to spare. energyVisible shows the energy
     * bar: damage and energy pickups turn it on and renderHud hides it after 3000 ms.
     */
    private boolean timedOut, energyVisible;
    private int energyVisibleTimer;
    /**
     * deathTimer is 0 while alive, 55 at a death, and counts down once per paint in renderPlayer;
     * at 1, update resets the level. handleAction runs only while deathTimer and inputLock are
     * both 0.
     */
    int deathTimer, inputLock;
    /**
     * playerX and playerY are the sprite's screen position in pixels; the checkpoint pair is what
     * the level placement computed and resetLevel reads.
     */
    int playerX, checkpointPlayerX, playerY, checkpointPlayerY;
    /**
     * Offsets are added to playerX and playerY when drawing and testing tiles; movePlayer shifts
     * the offset, the camera or playerX depending on where the player stands on screen. riseIndex
     * above 0 means a jump is still rising.
     */
    private int playerOffsetX, playerOffsetY, checkpointOffsetX, checkpointOffsetY, riseIndex;
    private boolean falling;
    /**
     * momentum is the horizontal speed in pixels per tick, from -6 to 6; facingDirection is 1 for
     * right and 0 for left. projectileX is a screen x but projectileY is a world y, which is why
     * renderProjectile subtracts scrollY only from y. projectileDistance is the pixels flown so
     * far.
     */
    int momentum, facingDirection, projectileX, projectileY, projectileDistance;
    boolean projectileRight;
    /**
     * probedTiles keeps the five tiles read by collectItems for one tick. blockingTiles lists the
     * codes that stop a shot and end a thrown block's flight.
     */
    int probedTiles[], blockingTiles[];
    /**
     * hintActive is set by movePlayer near the right edge of the map and lets hintTimer run, which
     * limits the exit hint in render to 2000 ms. lifeBonusCount and ammoBonusCount count bonuses
     * already paid by checkGrowth and are saved with the game.
     */
    boolean hintActive;
    int hintTimer, spareCounter, lifeBonusCount, ammoBonusCount;
    /**
     * Ring of 10 effects, each [type, world x, screen y]: types 0 and 1 rise and draw
     * tileImages[40 + type], type 2 is spent. particleIndex is the next slot and is wrapped to 0
     * before a write once it passes 9.
     */
    private int particles[][];
    int particleIndex;
    boolean particlesActive;
    /**
     * Anchor for the parallax background; renderSky moves it to scrollX when the camera drifts
     * more than two background widths away.
     */
    private int backgroundScroll;
    /**
     * Loop variable kept on the object and shared by renderWalkers, checkWalkerHit and
     * updateWalkers, so none of these may call another inside its loop.
     */
    int walkerIndex;
    /**
     * Pixel sizes are measured from the loaded images in loadImages. scrollYLimit is the largest
     * scrollY, the camera's lowest view. projectileRange and walkerRange are in tiles, with 0
     * meaning no limit. configTable holds 16 raw bytes from the level file.
     */
    private int tileWidth,
      tileHeight, playerWidth, playerHeight, walkerWidth, walkerHeight,
      iconWidth, digitWidth, scrollYLimit, backgroundWidth, backgroundHeight, projectileRange,
      configTable[][], walkerRange;
    /**
     * Decoded from configTable rows 0 and 1 by loadLevelData; with a bonus of 0, checkGrowth pays
     * nothing for that rule.
     */
    private int lifeThreshold = 0, lifeBonusPoints = 0, ammoThreshold = 0, ammoBonusPoints = 0;

    /**
     * True while targets are being thrown: update sets it when the target animation reaches frame
     * code 13, renderTargets keeps it while any thrown block is on screen, and it makes standing
     * on a target cost energy.
     */
    boolean blocksFlying;

    /**
     * A breakable row is [current world x, world y, home world x, hits, flight]: hits 1 cracks the
     * target, 2 breaks it, 3 means removed; flight 0 lets the block be thrown this cycle and 1 or
     * 2 means its throw has ended. animFrame steps 0 to 9 every 200 ms and, plus blockFacing,
     * indexes the 22-entry target frame tables. blockSprite cycles 25 and 26 for the thrown block,
     * and breakTimer times the removal of broken targets.
     */
    int breakables[][], breakableCount = 0, animTimer = 0, toggleTimer = 0,
      blockSprite = 25, animFrame, idleTargetFrames[], hitTargetFrames[], brokenTargetFrames[],
      breakTimer;

    /**
     * Set while some target has 2 hits, so breakTimer runs until checkHits removes it.
     */
    boolean breaking;
    /**
     * Milliseconds spent on the game-over or completion screen before returning to the menu.
     */
    int endTimer = 0;
    RecordStorage recordStore;
    PropertyStrings textProvider;
    private int initialLevel;
    private String playerName;
    /**
     * Whole tiles that fit on screen, set in loadImages; renderTiles draws two more columns and
     * two more rows to cover partly visible tiles.
     */
    private int visibleColumns, visibleRows;
    /**
     * While true, render draws only the quit prompt and the two soft keys answer it.
     */
    private boolean quitPrompt = false;

    /**
     * Background copies drawn side by side, screenWidth / backgroundWidth + 2.
     */
    private int bgTileCount;

    /**
     * Title of a custom level, taken from field 1 of a bracketed record and shown on the intro
     * screen.
     */
    private String levelTitle;
    SoundPlayer soundPlayer;
    /**
     * soundOn is copied into SoundPlayer before each pickup sound; alertsOn allows vibration while
     * a walker touches the player.
     */
    public boolean soundOn = true, alertsOn = true;
    /**
     * Half-width of the black bars that cover the screen at the start of play; renderParticles
     * shrinks it by 10 per paint and firing waits until it is 0.
     */
    int curtainWidth;
    /**
     * tileImages has 48 slots filled by loadImages. digitImages is replaced by the 37 images from
     * createFontImages, of which 0 to 9 serve as digits.
     */
    Image tileImages[], extraImages[], digitImages[];
    int backgroundType;
    /**
     * energyFill and energyEmpty are made in the constructor for the energy bar; backgroundImage
     * is the parallax layer drawn by renderSky.
     */
    Image energyFill, energyEmpty, backgroundImage;
    /**
     * showingLoading makes render draw the intro and step loading while update does nothing.
     * mapReady gates play. firstLoad and resumedGame choose the path through loading.
     */
    boolean showingLoading = false, mapReady = false, firstLoad = false, resumedGame = false;
    /**
     * Vertical pixel offsets for the bouncing game-over and quit text; bounceIndex stops on the
     * last entry.
     */
    int bounceOffsets[];
    /**
     * blockFacing is 0 or 11 and picks both the half of the target frame tables and the throw
     * direction. fallColumn and fallRow track a falling tile 8, with fallRow 0 meaning none.
     * walkerStepCounter counts steps since any walker last turned.
     */
    int bounceIndex, blockFacing, fallColumn, fallRow, walkerStepCounter;
    /**
     * loadingActive lets render call updateLoading; loadProgress is both the loading stage and the
     * progress bar width; loadScreenShown marks the first intro paint.
     */
    private boolean loadingActive;
    int loadProgress;
    private boolean loadScreenShown;
    /**
     * Open from stage 2 of loading until stage 11 parses the map and closes it.
     */
    DataInputStream levelStream = null;
    /**
     * One cached image shared by all overlays and the end screen; whoever ends an overlay sets it
     * to null so the next one loads its own picture.
     */
    Image overlayImage = null;
    /**
     * Path passed to every loadStreamedImage call in loadImages.
     */
    String resourcePath = "/res1.bin";
    int resourceIndex = 1;
    int backgroundOffsets[] = {0, 5776, 1647, 3372, 0};
    Image loadedBackground = null;

    /**
     * Keeps the record store and strings, allocates fixed buffers and the energy bar images, and
     * leaves the level in the loading state with 3 lives and full energy; loadProgress starts at
     * 0, so the first updateLoading call runs resetLevel.
     */
    public GameLevel(int startLevel, RecordStorage storage, PropertyStrings strings) {
        initialLevel = startLevel;
        levelNumber = initialLevel;
        recordStore = storage;
        textProvider = strings;
        firstLoad = true;
        tileImages = new Image[48];
        extraImages = new Image[4];
        digitImages = new Image[10];
        particles = new int[10][3];
        configTable = new int[4][4];
        probedTiles = new int[5];
        screenWidth = Screen.width;
        screenHeight = Screen.height;
        // The green bar is 68 px and renderHud covers it from the right with 4-px red cells, one
        // per 3 missing energy: 17 cells times 3 gives the maximum energy of 51.
        energyFill = Image.createImage(68, 4);
        Graphics g = energyFill.getGraphics();
        g.setColor(0, 200, 0);
        g.fillRect(0, 0, 68, 4);
        energyEmpty = Image.createImage(4, 4);
        g = energyEmpty.getGraphics();
        g.setColor(200, 0, 0);
        g.fillRect(0, 0, 4, 4);
        showingLoading = true;
        score = 0;
        lives = 3;
        energy = 51;
    }

    /**
     * Called from render once per paint while loading. Stage k means loadProgress == (screenWidth
     * - 40) * k / 13; on a 176-px screen the stages are 10, 20, 31 and so on up to 125 at stage
     * 12. Because higher stages are tested before lower ones, most calls advance exactly one
     * stage. IOException is dropped here.
     */
    public void updateLoading() {
        try {
            if (loadProgress >= (screenWidth - 40) * 2 / 13 && loadProgress < (screenWidth - 40) * 12 / 13) {
                // Level 1 and the very first load take lives and ammo from the level file (mode
                // 0); later levels keep the current lives and ammo (mode 1).
                if (levelNumber == 1 || firstLoad) {
                    loadLevelData(0);
                } else {
                    loadLevelData(1);
                }
            }
            // For a fresh load, put the camera and player at the checkpoint just computed and fill
            // the timer. A resumed game skips this because restoreState already set live positions
            // that can differ from the checkpoint.
            if (loadProgress == (screenWidth - 40) * 12 / 13 && !resumedGame) {
                timeLeft = timeLimit;
                firstLoad = false;
                scrollX = checkpointScrollX;
                scrollY = checkpointScrollY;
                playerX = checkpointPlayerX;
                playerOffsetX = checkpointOffsetX;
                playerOffsetY = checkpointOffsetY;
            }
            // Stage 1 builds the 8x8 digit images once per instance, then goes to stage 2 to open
            // the level file, or straight to stage 3 for a resumed game whose map and positions
            // came from the save.
            if (loadProgress == (screenWidth - 40) / 13) {
                if (digitImages[0] == null) {
                    digitImages = createFontImages();
                }
                if (resumedGame) {
                    loadProgress = (screenWidth - 40) * 3 / 13;
                } else {
                    loadProgress = (screenWidth - 40) * 2 / 13;
                }
            }
            // Stage 0 clears per-life state before anything else is loaded.
            if (loadProgress == 0) {
                resetLevel();
                loadProgress = (screenWidth - 40) / 13;
            }
        } catch (IOException _ex) {
        }
    }

    /**
     * Reads a blob made by saveState. resetLevel runs first so fields not in the save get their
     * defaults, and loading restarts at stage 1, which for a resumed game skips opening and
     * parsing the level file and only loads images. Any exception is printed, and the fields read
     * up to that point stay set.
     */
    public void restoreState(byte arrayOfByte[]) {
        try {
            resetLevel();
            resumedGame = true;
            gameOver = false;
            ByteArrayInputStream bais = new ByteArrayInputStream(arrayOfByte);
            DataInputStream dis = new DataInputStream(bais);
            // Same order as saveState writes; adding or moving a field needs the same change in
            // both methods, and a blob written before such a change would be read into the wrong
            // fields.
            levelNumber = dis.readInt();
            scrollX = dis.readInt();
            scrollY = dis.readInt();
            checkpointScrollX = dis.readInt();
            checkpointScrollY = dis.readInt();
            playerX = dis.readInt();
            playerY = dis.readInt();
            checkpointPlayerX = dis.readInt();
            checkpointPlayerY = dis.readInt();
            playerOffsetX = dis.readInt();
            playerOffsetY = dis.readInt();
            checkpointOffsetX = dis.readInt();
            checkpointOffsetY = dis.readInt();
            scrollYLimit = dis.readInt();
            lives = dis.readInt();
            energy = dis.readInt();
            momentum = dis.readInt();
            score = dis.readInt();
            totalScore = dis.readInt();
            timeLeft = dis.readInt();
            timeLimit = dis.readInt();
            ammo = dis.readInt();
            lifeBonusCount = dis.readInt();
            ammoBonusCount = dis.readInt();
            facingDirection = dis.readInt();
            coinFrame = dis.readInt();
            backgroundType = dis.readInt();
            mapWidth = dis.readInt();
            mapHeight = dis.readInt();
            // Rebuilt row by row with x innermost, matching the loop order in saveState.
            map = new byte[mapWidth][mapHeight];
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    map[j][i] = dis.readByte();
                }
            }
            walkerCount = dis.readInt();
            walkers = new int[walkerCount][6];
            for (int i = 0; i < walkerCount; i++) {
                for (int j = 0; j < 6; j++) {
                    walkers[i][j] = dis.readInt();
                }
            }
            breakableCount = dis.readInt();
            breakables = new int[breakableCount][5];
            for (int i = 0; i < breakableCount; i++) {
                for (int j = 0; j < 5; j++) {
                    breakables[i][j] = dis.readInt();
                }
            }
            dis.close();
            // Custom levels keep their title in record 38 + (slot - 1) * 2, so slot 1 uses record
            // 38 and slot 3 record 42.
            if (levelNumber > builtInLevels) {
                byte[] titleRecord = recordStore.getRecord(38 + (getCustomSlot() - 1) * 2);
                levelTitle = ResourceUtil.extractBracketField(new DataInputStream(new ByteArrayInputStream(titleRecord)).readUTF(), 1);
            }
            // Loading resumes at stage 1; render calls updateLoading on each paint until stage 12.
            loadingActive = true;
            loadProgress = (screenWidth - 40) / 13;
            showingLoading = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs loading stages 2 to 11; mode 0 takes lives and ammo from the file and mode 1 skips
     * those two bytes. The stage blocks are tested from the highest stage down, so one call runs
     * at most one block, and reaching stage 12 here is seen by updateLoading in the same call.
     */
    public void loadLevelData(int mode) throws IOException {
        try {
            // Stage 11: parse the map and level settings from levelStream, which stage 2 left just
            // past the background byte.
            if (loadProgress == (screenWidth - 40) * 11 / 13) {
                // The width is read here only when the background byte at stage 2 did not already
                // supply it.
                if (mapWidth == 0) {
                    mapWidth = levelStream.read();
                }
                mapHeight = levelStream.read();
                map = new byte[mapWidth][mapHeight];
                // Each byte holds two tile codes, the high nibble for the even column: byte 43
                // gives 43 / 16 = 2 and 43 % 16 = 11. An odd mapWidth leaves its last column at 0.
                for (int i = 0; i < mapHeight; i++) {
                    for (int j = 0; j < mapWidth / 2; j++) {
                        int tilePair = levelStream.read();
                        map[j * 2][i] = (byte) (tilePair / 16);
                        map[j * 2 + 1][i] = (byte) (tilePair % 16);
                    }
                }
                // Two passes: the first counts targets (11) and walker spawns (12) to size the
                // arrays, the second fills them.
                walkerCount = 0;
                for (int i = 0; i < mapHeight; i++) {
                    for (int j = 0; j < mapWidth; j++) {
                        if (map[j][i] == 11) {
                            breakableCount++;
                        }
                        if (map[j][i] == 12) {
                            walkerCount++;
                        }
                    }
                }
                breakables = new int[breakableCount][5];
                walkers = new int[walkerCount][6];
                breakableCount = 0;
                walkerCount = 0;
                for (int i = 0; i < mapHeight; i++) {
                    for (int j = 0; j < mapWidth; j++) {
                        if (map[j][i] == 11) {
                            // A target starts with current and home x equal, no hits and flight 0;
                            // its tile 11 stays in map to be drawn and collided with.
                            breakables[breakableCount][0] = j * tileWidth;
                            breakables[breakableCount][1] = i * tileHeight;
                            breakables[breakableCount][2] = j * tileWidth;
                            breakables[breakableCount][3] = 0;
                            breakables[breakableCount][4] = 0;
                            ++breakableCount;
                        }
                        // Spawn tiles are cleared from map, so walkers exist only as rows in
                        // walkers, each starting alive and heading right.
                        if (map[j][i] == 12) {
                            map[j][i] = 0;
                            walkers[walkerCount][0] = 0;
                            walkers[walkerCount][1] = j;
                            walkers[walkerCount][2] = i;
                            walkers[walkerCount][3] = 1;
                            walkerCount++;
                        }
                    }
                }
                // Read as tile coordinates, then turned into screen pixels for playerX and playerY
                // by the placement code below.
                playerX = levelStream.read();
                playerY = levelStream.read();
                // Places the camera so the player appears near the middle: with visibleColumns 11
                // and originTiles[0] 2 the centre column is 4; a start column below 2 keeps the
                // camera at 0 and moves the sprite, 2 to 6 moves the offset, and beyond 6 scrolls
                // the camera. In each case scrollX + playerX + playerOffsetX ends up at the start
                // column times tileWidth.
                if (playerX <= (visibleColumns - originTiles[0]) / 2 + originTiles[0]) {
                    if (playerX < (visibleColumns - originTiles[0]) / 2 - originTiles[0]) {
                        checkpointScrollX = 0;
                        scrollX = 0;
                        checkpointOffsetX = -originTiles[0] * tileWidth;
                        playerOffsetX = checkpointOffsetX;
                        checkpointPlayerX = playerX * tileWidth + originTiles[0] * tileWidth;
                        playerX = checkpointPlayerX;
                    } else {
                        checkpointScrollX = 0;
                        scrollX = 0;
                        checkpointOffsetX = (playerX - (visibleColumns - originTiles[0]) / 2) * tileWidth;
                        playerOffsetX = checkpointOffsetX;
                        checkpointPlayerX = (visibleColumns - originTiles[0]) / 2 * tileWidth;
                        playerX = checkpointPlayerX;
                    }
                } else {
                    checkpointScrollX = (playerX - (visibleColumns - originTiles[0]) / 2 - originTiles[0]) * tileWidth;
                    scrollX = checkpointScrollX;
                    checkpointOffsetX = originTiles[0] * tileWidth;
                    playerOffsetX = checkpointOffsetX;
                    checkpointPlayerX = (visibleColumns - originTiles[0]) / 2 * tileWidth;
                    playerX = checkpointPlayerX;
                }
                // Lowest camera position: mapHeight minus the rows on screen rounded to nearest,
                // in pixels. With screenHeight 208, tileHeight 16 and mapHeight 20: (208 + 8) / 16
                // = 13 rows, so (20 - 13) * 16 = 112.
                scrollYLimit = (mapHeight - (screenHeight + tileHeight / 2) / tileHeight) * tileHeight;
                // A start in the bottom rows pins the camera at scrollYLimit and moves the offset;
                // otherwise the offset sits originTiles[1] tiles up and the camera takes the
                // difference. playerY is the same in both cases.
                if (playerY >= mapHeight - 2 - originTiles[1]) {
                    checkpointScrollY = scrollYLimit;
                    scrollY = checkpointScrollY;
                    checkpointOffsetY = (playerY - mapHeight + 2) * tileHeight;
                    playerOffsetY = checkpointOffsetY;
                    checkpointPlayerY = screenHeight - originTiles[1] * tileHeight - playerHeight;
                    playerY = checkpointPlayerY;
                } else {
                    checkpointOffsetY = -originTiles[1] * tileHeight;
                    playerOffsetY = checkpointOffsetY;
                    checkpointScrollY = (scrollYLimit / tileHeight - (mapHeight - 3 - playerY)) * tileHeight + originTiles[1] * tileHeight;
                    scrollY = checkpointScrollY;
                    checkpointPlayerY = screenHeight - originTiles[1] * tileHeight - playerHeight;
                    playerY = checkpointPlayerY;
                }
                // Both bytes are consumed in either mode so the stream stays aligned for the
                // fields after them.
                if (mode == 0) {
                    lives = levelStream.read();
                    ammo = levelStream.read();
                } else {
                    levelStream.read();
                    levelStream.read();
                }
                // Shot range in tiles; 0 lets shots fly until they hit something or leave the map.
                projectileRange = levelStream.read();
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        configTable[i][j] = levelStream.read();
                    }
                }
                // Each pair of bytes is a big-endian 16-bit value; the nibble arithmetic reduces
                // to hi * 256 + lo, so bytes 1 and 44 give 256 + 44 = 300.
                lifeThreshold = configTable[0][0] / 16 * 256 * 16 + configTable[0][0] % 16 * 256 + configTable[0][1] / 16 * 16 + configTable[0][1] % 16;
                lifeBonusPoints = configTable[0][2] / 16 * 256 * 16 + configTable[0][2] % 16 * 256 + configTable[0][3] / 16 * 16 + configTable[0][3] % 16;
                ammoThreshold = configTable[1][0] / 16 * 256 * 16 + configTable[1][0] % 16 * 256 + configTable[1][1] / 16 * 16 + configTable[1][1] % 16;
                ammoBonusPoints = configTable[1][2] / 16 * 256 * 16 + configTable[1][2] % 16 * 256 + configTable[1][3] / 16 * 16 + configTable[1][3] % 16;
                walkerRange = levelStream.read();
                // Seconds allowed: the stored byte plus 51, so a byte of 39 gives 90.
                timeLimit = levelStream.read() + 51;
                if (timeLimit == -1) {
                    timeLimit = 90;
                }
                // Stage 12 ends loading: the stream is closed, play may begin, and updateLoading
                // places the player in the same call.
                levelStream.close();
                mapReady = true;
                loadProgress = (screenWidth - 40) * 12 / 13;
            }
            // Stages 4 to 10 are handed to loadImages, which acts on stages 4 to 9.
            if (loadProgress >= (screenWidth - 40) * 4 / 13 && loadProgress <= (screenWidth - 40) * 10 / 13) {
                loadImages();
            }
            // Stage 3 loads the background picture and advances only when backgroundType is not 0.
            if (loadProgress == (screenWidth - 40) * 3 / 13 && backgroundType != 0) {
                backgroundImage = Image.createImage("/bg.png");
                loadProgress = (screenWidth - 40) * 4 / 13;
            }
            // Stage 2 opens the level source: built-in levels from /levelN.map, custom ones from
            // record (slot - 1) * 2 + 37, so slot 1 reads record 37 and its title sits in the next
            // record, 38.
            if (loadProgress == (screenWidth - 40) * 2 / 13) {
                if (levelNumber <= builtInLevels) {
                    levelStream = new DataInputStream(getClass().getResourceAsStream("/level" + levelNumber + ".map"));
                } else {
                    levelStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord((getCustomSlot() - 1) * 2 + 17 + 20)));
                    byte[] titleRecord = recordStore.getRecord(38 + (getCustomSlot() - 1) * 2);
                    levelTitle = ResourceUtil.extractBracketField(new DataInputStream(new ByteArrayInputStream(titleRecord)).readUTF(), 1);
                }
                // The first 182 bytes are passed over; the byte after them picks the background.
                levelStream.skip(182);

                backgroundType = levelStream.read();
                mapWidth = 0;
                // A background byte above 4 doubles as the map width, with background 1; stage 11
                // then skips reading the width. A byte of 60 gives a 60-column map on background
                // 1.
                if (backgroundType > 4) {
                    mapWidth = backgroundType;
                    backgroundType = 1;
                }
                // Cleared so stage 3 loads the picture fresh for this level.
                backgroundImage = null;
                loadProgress = (screenWidth - 40) * 3 / 13;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts per-life state back to the checkpoint: camera, player x and offsets, motion, flags,
     * timers and animation tables, with timeLeft refilled from timeLimit and totalScore zeroed. It
     * leaves lives, energy, score, map, walkers and breakables alone, so a death does not bring
     * back collected items or broken targets.
     */
    public void resetLevel() {
        paused = false;
        scrollX = checkpointScrollX;
        scrollY = checkpointScrollY;
        playerX = checkpointPlayerX;
        playerOffsetX = checkpointOffsetX;
        playerOffsetY = checkpointOffsetY;
        momentum = 0;
        playerAction = 4;
        riseIndex = 0;
        facingDirection = 1;
        momentumDecayTimer = 0;
        crouching = false;
        grounded = true;
        projectileActive = false;
        levelWon = false;
        falling = false;
        // Margins in tiles: movePlayer scrolls the camera once playerOffsetX reaches plus or minus
        // originTiles[0] tiles, and applyRise scrolls once playerOffsetY reaches -originTiles[1]
        // tiles.
        originTiles = (new int[]{2, 2});
        // Codes that end a shot in updateProjectile and a thrown block in updateTargets.
        blockingTiles = (new int[]{1, 2, 3, 5, 6, 7});
        walkFramesRight = (new int[]{28, 28, 43, 43, 30, 30, 44, 44});
        walkFramesLeft = (new int[]{45, 45, 46, 46, 47, 47, 48, 48});
        walkIndexLeft = 0;
        walkIndexRight = 0;
        riseSteps = (new int[]{2, 3, 5, 7, 8, 9, 10, 11});
        // 24 pixel steps: 8 upward moves summing -44, then 0, then downward moves summing 115, so
        // a hop ends 71 px below its start. renderPlayer uses it once per paint for the death fall
        // and updateWalkers once per tick for a shot walker's hop.
        jumpVelocities = (new int[]{-9, -8, -7, -6, -5, -4, -3, -2, 0, 3, 5, 5, 6, 6, 6, 7, 7, 7, 8, 9,
            10, 11, 12, 13});
        hopStep = 0;
        jumpStep = 0;
        // Coin tile frames, each shown twice; renderTiles advances coinFrame when coinTimer passes
        // 250 ms.
        coinFrames = (new int[]{19, 19, 20, 20, 3, 3});
        animFrame = 0;
        // Frames for an untouched target tile 11, 11 entries per facing: entries 0 to 10 for
        // blockFacing 0 and 11 to 21 for blockFacing 11. update starts a throw when the entry at
        // animFrame is 13, here at animFrame 9, so with 200-ms frames a throw comes about every 2
        // s.
        idleTargetFrames = (new int[]{11, 11, 11, 11, 11, 11, 11, 11, 12, 13,
            13,
            15, 15, 15, 15, 15, 15, 15, 15, 16,
            17, 17});
        // Frames for a target hit once (map code 28), flashing between 14 and 11, or 18 and 15 in
        // the other half.
        hitTargetFrames = (new int[]{14, 11, 14, 11, 14, 11, 14, 11, 12, 13,
            13,
            18, 15, 18, 15, 18, 15, 18, 15, 16,
            17, 17});
        // Frames for a target hit twice (code 29), alternating 14 and 12, or 18 and 16, until
        // checkHits removes it.
        brokenTargetFrames = (new int[]{14, 12, 14, 12, 14, 12, 14, 12, 14, 12,
            14,
            18, 16, 18, 16, 18, 16, 18, 16, 18,
            16, 18});
        coinFrame = 0;
        energyVisible = true;
        energyVisibleTimer = 0;
        timeLeft = timeLimit;
        tickAccumulator = 0;
        walkerFrame = 1;
        hintTimer = 0;
        timedOutTimer = 0;
        particleIndex = 0;
        particlesActive = false;
        pendingDrops = 0;
        projectileDistance = 0;
        walkerHitting = false;
        anyWalkerTouching = false;
        hazardTouch = false;
        jumpOffset = 0;
        blocksFlying = false;
        totalScore = 0;
        quitPrompt = false;
        spareCounter = 0;
        // The curtain starts at half the screen, so on a 176-px screen the bars need 9 paints of
        // 10 px to open fully, and firing is held until then.
        curtainWidth = screenWidth / 2;
        // Offsets for the bounce of the game-over and quit text; the index stops on the last
        // value, 25.
        bounceOffsets = (new int[]{2, 5, 10, 15, 20, 25, 22, 18, 12, 19,
            22, 25});
        deathTimer = 0;
        blockFacing = 0;
    }

    /**
     * Starts the load of the level in levelNumber from stage 0 and zeroes the win-screen
     * statistics; render then steps the load from the intro screen.
     */
    public void resetCounters() {
        try {
            coinsCollected = 0;
            energyCollected = 0;
            ammoCollected = 0;
            shotsFired = 0;
            shotsHit = 0;
            breakablesBroken = 0;
            walkersKilled = 0;
            loadingActive = true;
            loadProgress = 0;
            showingLoading = true;
        } catch (Exception _ex) {
        }
    }

    /**
     * One game tick. The order matters: input, then walkers, player movement, shots against
     * walkers, shot travel, shots against targets and their timed removal, thrown blocks against
     * walls, bonuses, jump rise, throw start and finally block contact with the player.
     */
    public synchronized void update(long deltaTime) {
        if (showingLoading) {
            return;
        }
        // Play only advances in the normal state; the win, time-out and end states are timed below
        // instead.
        if (!gameOver && !paused && !gameComplete && !timedOut && !levelWon && mapReady) {
            // updateTimeLimit tests for 0 before it counts down, so a timer that reaches 0 on this
            // tick is acted on during the next tick.
            updateTimeLimit();
            tickAccumulator += deltaTime;
            coinTimer += deltaTime;
            animTimer += deltaTime;
            toggleTimer += deltaTime;
            if (energyVisible) {
                energyVisibleTimer += deltaTime;
            }
            if (breaking) {
                breakTimer += deltaTime;
            }
            if (hintActive) {
                hintTimer += deltaTime;
            }
            // No new input is taken while dying.
            if (deathTimer == 0 && inputLock == 0) {
                handleAction();
            }
            updateWalkers();
            movePlayer();
            checkWalkerHit();
            updateProjectile();
            checkHits();
            updateTargets();
            checkGrowth();
            applyRise();
            // A throw starts when the target animation reaches frame code 13.
            if (idleTargetFrames[animFrame] == 13 || hitTargetFrames[animFrame] == 13) {
                blocksFlying = true;
            }
            checkBlockCollision();
            // animFrame wraps from 10 back to 0, so it takes values 0 to 9; blockSprite is wrapped
            // back to 25 in renderTargets.
            if (animTimer > 200) {
                animFrame++;
                blockSprite++;
                animTimer = 0;
                if (animFrame >= 10) {
                    animFrame = 0;
                }
            }
            // walkerFrame goes 0, 1, 0: reaching 2 resets it.
            if (toggleTimer > 250) {
                walkerFrame++;
                toggleTimer = 0;
                if (walkerFrame == 2) {
                    walkerFrame = 0;
                }
            }
            // renderPlayer brings deathTimer down to 1 at the end of the death fall; the reset
            // happens here, on the tick after.
            if (deathTimer == 1) {
                deathTimer = 0;
                resetLevel();
            }
            if (energy < 0) {
                energy = 0;
            }
            // Energy at 0 costs one life: deathTimer leaves 0 here, so this does not repeat during
            // the fall, and renderPlayer refills energy at its end.
            if (energy == 0 && deathTimer == 0) {
                --lives;
                deathTimer = 55;
                bounceIndex = 0;
            }
        }
        // Timed outside the play block because play stops while levelWon is true.
        if (levelWon) {
            levelWonTimer += deltaTime;
            // After 5 s the next level starts. After the first second, onKeyPressed can shorten the
            // wait by setting the timer to 60000.
            if (levelWonTimer > 5000) {
                levelWonTimer = 0;
                levelWon = false;
                nextLevel();
            }
        }
        // The time-out overlay stays 3 s, then costs a life, refills energy and restarts from the
        // checkpoint; clearing overlayImage lets the next overlay load its own picture.
        if (timedOut) {
            timedOutTimer += deltaTime;
            if (timedOutTimer > 3000) {
                timedOutTimer = 0;
                timedOut = false;
                lives--;
                energy = 51;
                resetLevel();
                overlayImage = null;
            }
        }
        // After 3 s, game over or completion returns to the menu and resets to level 1.
        if (gameComplete || gameOver) {
            endTimer += deltaTime;
            if (endTimer > 3000) {
                endTimer = 0;
                levelNumber = 1;
                gameComplete = false;
                gameOver = false;
                overlayImage = null;
                AppController.instance.navigate(AppController.actionMenu);
            }
        }
    }

    /**
     * Draw order: the quit prompt replaces everything, the intro screen also steps loading, then
     * play, then any overlay, then the level-exit check.
     */
    public synchronized void render(Graphics g) {
        if (quitPrompt) {
            renderQuitPrompt(g);
            return;
        }
        // Loading is stepped here, once per paint, while the intro screen is shown. update
        // returns early until it finishes.
        if (showingLoading) {
            if (loadingActive) {
                updateLoading();
                // Stage 12 means updateLoading has finished; play starts on the next tick.
                if (loadProgress == (screenWidth - 40) * 12 / 13) {
                    loadingActive = false;
                    showingLoading = false;
                    resumedGame = false;
                }
            }
            renderLevelIntro(g);
            return;
        }
        // Back to front: sky and tiles, player, walkers, shot, thrown blocks, HUD, then particles
        // and the opening curtain on top.
        if (!gameOver && !paused && !gameComplete && !timedOut && !levelWon && mapReady) {
            renderTiles(g);
            renderPlayer(g);
            renderWalkers(g);
            renderProjectile(g);
            renderTargets(g);
            renderHud(g);
            renderParticles(g);
        }
        if (timedOut) {
            renderOverlay(g, 1);
        }
        if (paused) {
            renderOverlay(g, 0);
        }
        // Clearing mapReady keeps play halted behind the end screen.
        if (gameComplete) {
            mapReady = false;
            renderEndScreen(g);
        }
        if (gameOver) {
            renderOverlay(g, 2);
        }
        // Exit zone: the player's world x is past mapWidth - 6 tiles, e.g. past 1504 px on a
        // 100-column map of 16-px tiles. With every walker dead the win screen is drawn, which
        // sets levelWon; otherwise the hint is drawn while hintTimer is under 2000 ms, and then
        // the timer and flag are cleared.
        if (scrollX + playerX + playerOffsetX > tileWidth * (mapWidth - 6)
          && !gameComplete && deathTimer == 0 && !levelWon && mapWidth != 0) {
            if (isAllWalkersDone()) {
                renderWinScreen(g);
            } else if (hintTimer < 2000) {
                g.setColor(0xff0000);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // Anchor 17 is HCENTER | TOP in Graphics.
                g.drawString(textProvider.getString("MyGame.levelDis0"), Screen.centerX, Screen.height / 2 - 24, 17);
                g.drawString(textProvider.getString("MyGame.levelDis1"), Screen.centerX, Screen.height / 2 - 8, 17);
                g.drawString(textProvider.getString("MyGame.levelDis2"), Screen.centerX, Screen.height / 2 + 8, 17);
            } else {
                hintTimer = 0;
                hintActive = false;
            }
        }
    }

    public synchronized void onKeyPressed(int keyCode) {
        // Keys pressed during the first second of the win screen only clear the action.
        if (levelWon && levelWonTimer < 1000) {
            playerAction = ACTION_NONE;
            return;
        }
        // Any key resumes a paused game without acting on the key itself.
        if (paused) {
            paused = false;
            overlayImage = null;
            return;
        }
        if (levelWon) {
            levelWonTimer = 60000;
            return;
        }
        switch (keyCode) {
            // -7 pauses, or answers no at the quit prompt. -6 opens the prompt, or answers yes and
            // returns to the menu.
            case -7:
                if (!quitPrompt) {
                    paused = true;
                    break;
                }
                quitPrompt = false;
                AppController.canvas.setScreen(this);
                break;
            case -6:
                if (!quitPrompt) {
                    bounceIndex = 0;
                    quitPrompt = true;
                    break;
                }
                quitPrompt = false;
                AppController.instance.saveGame();
                AppController.instance.navigate(AppController.actionMenu);
                break;
            case -5:
            // Number keys are matched by character code; any other key goes through getGameAction
            // below.
            case '5':
                playerAction = ACTION_FIRE;
                break;
            case '1':
            case '2':
            case '3':
                playerAction = ACTION_UP;
                break;
            case '4':
            case '7':
                playerAction = ACTION_LEFT;
                break;
            case '6':
            case '9':
                playerAction = ACTION_RIGHT;
                break;
            case '8':
                playerAction = ACTION_DOWN;
                break;
            default:
                // Maps directional and fire game actions to the same codes as the number keys;
                // unmapped keys leave playerAction unchanged.
                switch (AppController.canvas.getGameAction(keyCode)) {
                    case Canvas.UP:
                        playerAction = ACTION_UP;
                        break;
                    case Canvas.LEFT:
                        playerAction = ACTION_LEFT;
                        break;
                    case Canvas.RIGHT:
                        playerAction = ACTION_RIGHT;
                        break;
                    case Canvas.DOWN:
                        playerAction = ACTION_DOWN;
                        break;
                    case Canvas.FIRE:
                        playerAction = ACTION_FIRE;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Any release stops the action, even if another key is still held down.
     */
    public synchronized void onKeyReleased(int keyCode) {
        playerAction = ACTION_NONE;
    }

    public synchronized void onKeyRepeated(int keyCode) {
    }

    public void onEnter() {
        AppController.instance.restoreGame();
    }

    public int getScore() {
        return score;
    }

    /**
     * Writes the fields restoreState reads, in the same order, followed by the map row by row and
     * the walker and breakable rows; returns null if writing fails.
     */
    public byte[] saveState() {
        byte result[] = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(levelNumber);
            dos.writeInt(scrollX);
            dos.writeInt(scrollY);
            dos.writeInt(checkpointScrollX);
            dos.writeInt(checkpointScrollY);
            dos.writeInt(playerX);
            dos.writeInt(playerY);
            dos.writeInt(checkpointPlayerX);
            dos.writeInt(checkpointPlayerY);
            dos.writeInt(playerOffsetX);
            dos.writeInt(playerOffsetY);
            dos.writeInt(checkpointOffsetX);
            dos.writeInt(checkpointOffsetY);
            dos.writeInt(scrollYLimit);
            dos.writeInt(lives);
            dos.writeInt(energy);
            dos.writeInt(momentum);
            dos.writeInt(score);
            dos.writeInt(totalScore);
            dos.writeInt(timeLeft);
            dos.writeInt(timeLimit);
            dos.writeInt(ammo);
            dos.writeInt(lifeBonusCount);
            dos.writeInt(ammoBonusCount);
            dos.writeInt(facingDirection);
            dos.writeInt(coinFrame);
            dos.writeInt(backgroundType);
            dos.writeInt(mapWidth);
            dos.writeInt(mapHeight);
            int i = 0;
            int j = 0;
            for (i = 0; i < mapHeight; i++) {
                for (j = 0; j < mapWidth; j++) {
                    dos.writeByte(map[j][i]);
                }
            }
            dos.writeInt(walkerCount);
            for (i = 0; i < walkerCount; i++) {
                for (j = 0; j < 6; j++) {
                    dos.writeInt(walkers[i][j]);
                }
            }
            dos.writeInt(breakableCount);
            for (i = 0; i < breakableCount; i++) {
                for (j = 0; j < 5; j++) {
                    dos.writeInt(breakables[i][j]);
                }
            }
            result = baos.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Draws the visible window from the tile under the camera's corner, shifted by the camera's
     * remainder: with scrollX 37 and 16-px tiles, drawing starts at column 2 and column i is drawn
     * at 16 * i - 5. Cells outside the map and code 0 are skipped.
     */
    public void renderTiles(Graphics g) {
        int startCol = scrollX / tileWidth;
        int startRow = scrollY / tileHeight;
        int index = 0;
        renderSky(g);
        for (int i = 0; i < visibleColumns + 2; i++) {
            for (int j = -1; j < visibleRows + 1; j++) {
                if ((startRow + j >= mapHeight)
                  || (startRow + j <= -1)
                  || (startCol + i >= mapWidth)
                  || (map[startCol + i][startRow + j] == 0)) {
                    continue;
                }
                index = map[startCol + i][startRow + j];
                // Coin frames advance here, once per paint, not in update; the index wraps after
                // the sixth frame.
                if (map[startCol + i][startRow + j] == 3) {
                    index = coinFrames[coinFrame];
                    if (coinTimer > 250) {
                        coinFrame++;
                        coinTimer = 0;
                    }
                    if (coinFrame == coinFrames.length) {
                        coinFrame = 0;
                    }
                }
                // Target codes 11, 28 and 29 are swapped for their animation frame, with
                // blockFacing picking the half of each table.
                if (map[startCol + i][startRow + j] == TILE_TARGET) {
                    index = idleTargetFrames[animFrame + blockFacing];
                }
                if (map[startCol + i][startRow + j] == 28) {
                    index = hitTargetFrames[animFrame + blockFacing];
                }
                if (map[startCol + i][startRow + j] == 29) {
                    index = brokenTargetFrames[animFrame + blockFacing];
                }
                // Anchor 20 is TOP | LEFT; frame and tile numbers are 1-based, hence the minus
                // one.
                g.drawImage(tileImages[index - 1], i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, 20);
            }
        }
    }

    /**
     * Puts one ammo tile (27) into the first empty cell of row visibleRows, testing columns
     * startCol + visibleRows / 2 up to startCol + visibleRows - 1; setting i to visibleRows ends
     * the search after one placement. With visibleRows 13 and startCol 10, columns 16 to 22 are
     * tested.
     */
    public void spawnAmmo() {
        int startCol = scrollX / tileWidth;
        for (int i = visibleRows / 2; i < visibleRows; i++) {
            if (map[startCol + i][visibleRows] == 0) {
                map[startCol + i][visibleRows] = TILE_AMMO;
                i = visibleRows;
            }
        }
    }

    /**
     * The shot is removed as soon as its screen position falls outside the screen bounds.
     */
    public void renderProjectile(Graphics g) {
        if (projectileActive) {
            if (isOnScreen(projectileX, projectileY - scrollY)) {
                g.drawImage(tileImages[36], projectileX, projectileY - scrollY, 20);
            } else {
                projectileActive = false;
            }
        }
    }

    /**
     * Moves each thrown block half a tile per paint, right when blockFacing is 11 and left
     * otherwise, drawing it half a tile to that side of its current x. Only on-screen blocks with
     * flight 0 move.
     */
    public void renderTargets(Graphics g) {
        if (blocksFlying) {
            for (int i = 0; i < breakableCount; i++) {
                if ((!isOnScreen(breakables[i][0] - scrollX, breakables[i][1] - scrollY))
                  || (breakables[i][4] != 0)) {
                    continue;
                }
                if (blockSprite >= 27) {
                    blockSprite = 25;
                }
                if (blockFacing != 0) {
                    g.drawImage(tileImages[blockSprite - 1], breakables[i][0] - scrollX + tileWidth / 2, breakables[i][1] - scrollY, 20);
                } else {
                    g.drawImage(tileImages[blockSprite - 1], breakables[i][0] - scrollX - tileWidth / 2, breakables[i][1] - scrollY, 20);
                }
                if (blockFacing == 11) {
                    breakables[i][0] += tileWidth / 2;
                } else {
                    breakables[i][0] -= tileWidth / 2;
                }
            }
            // Recounts: the throw stays active while any block with flight 0 or 1 is on screen,
            // and a block with flight 1 that has left the screen is marked 2.
            blocksFlying = false;
            for (int i = 0; i < breakableCount; i++) {
                if ((breakables[i][4] == 1) || (breakables[i][4] == 0)) {
                    if (!isOnScreen(breakables[i][0] - scrollX, breakables[i][1] - scrollY)) {
                        if (breakables[i][4] == 1) {
                            breakables[i][4] = 2;
                        }
                        continue;
                    }
                    blocksFlying = true;
                }
            }
        }
        // At animFrame 8, just before the next throw at frame 9, every target with fewer than 2
        // hits returns home with flight 0, ready to be thrown again.
        if (animFrame == 8) {
            for (int j = 0; j < breakableCount; j++) {
                if (breakables[j][3] >= 2) {
                    continue;
                }
                breakables[j][4] = 0;
                breakables[j][0] = breakables[j][2];
            }
        }
    }

    /**
     * Top row: lives icon and digit, six score digits in the middle and three time digits at the
     * right; bottom row: ammo icon, two ammo digits and the energy bar. Each number is cut into
     * digits by a falling divisor: timeLeft 87 with divisors 100, 10 and 1 shows 0, 8, 7.
     */
    public void renderHud(Graphics g) {
        g.drawImage(tileImages[37], 0, 2, 20);
        // Only the last digit of lives is shown, and a negative count shows 0.
        if (lives >= 0) {
            g.drawImage(digitImages[lives % 10], iconWidth + 4, 3, 20);
        } else {
            g.drawImage(digitImages[0], iconWidth + 4, 3, 20);
        }
        // Anchor 24 is TOP | RIGHT.
        g.drawImage(tileImages[39], screenWidth - digitWidth * 2 - 12, 2, 24);
        int divisor = 100;
        int count = screenWidth - 26;
        for (int i = 3; i > 0; i--) {
            g.drawImage(digitImages[timeLeft / divisor % 10], count, 3, 20);
            divisor /= 10;
            count += digitWidth + 1;
        }
        divisor = 100000;
        count = 0;
        for (int i = 6; i > 0; i--) {
            g.drawImage(digitImages[score / divisor % 10], screenWidth / 2 - 35 + count, 3, 20);
            divisor /= 10;
            count += digitWidth + 1;
        }
        g.drawImage(tileImages[38], 2, screenHeight - 15, 20);
        divisor = 10;
        count = 0;
        for (int i = 2; i > 0; i--) {
            g.drawImage(digitImages[ammo / divisor % 10], 15 + count, screenHeight - 11, 20);
            divisor /= 10;
            count += digitWidth + 1;
        }
        // Energy is clamped to 0..51 here as well, and 17 - energy / 3 red cells cover the bar
        // from x 104 leftward: energy 30 gives 7 cells, covering x 80 to 108 of the bar's 40 to
        // 108.
        if (energyVisible) {
            if (energy > 51) {
                energy = 51;
            }
            if (energy < 0) {
                energy = 0;
            }
            if (energy > 0) {
                g.drawImage(energyFill, 40, screenHeight - 6, 36);
            }
            for (int i = 0; i < 17 - energy / 3; i++) {
                g.drawImage(energyEmpty, 108 - (i + 1) * 4, screenHeight - 6, 36);
            }
        }
        // energyVisibleTimer only runs while the bar is shown, so the bar hides 3000 ms after it
        // was last turned on.
        if (energyVisibleTimer > 3000) {
            energyVisible = false;
            energyVisibleTimer = 0;
        }
    }

    /**
     * Draws the intro with the level number, texts, time limit and a progress bar. While timeLeft
     * is 0 it opens the level source again just to read the byte after the first 1207, adding 51
     * as loadLevelData does, and falls back to 150 seconds on any error.
     */
    public void renderLevelIntro(Graphics g) {
        if (timeLeft == 0) {
            try {
                DataInputStream dis = null;
                if (levelNumber <= builtInLevels) {
                    dis = new DataInputStream(getClass().getResourceAsStream("/level" + levelNumber + ".map"));
                } else {
                    dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord((getCustomSlot() - 1) * 2 + 17 + 20)));
                    byte[] titleRecord = recordStore.getRecord(38 + (getCustomSlot() - 1) * 2);
                    levelTitle = ResourceUtil.extractBracketField(new DataInputStream(new ByteArrayInputStream(titleRecord)).readUTF(), 1);
                }
                dis.skip(1207);
                timeLeft = dis.read() + 51;
                dis.close();
                if (timeLeft == -1) {
                    timeLeft = 150;
                }
            } catch (Exception ex) {
                timeLeft = 150;
                ex.printStackTrace();
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255);
        for (int i = 0; i < 4; i++) {
            g.drawRect(i, i, screenWidth - i * 2, screenHeight - i * 2);
        }
        g.setColor(0xfff000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(textProvider.getString("MyGame.levelDis4") + " " + levelNumber, screenWidth / 2, 15, 17);
        g.drawString(textProvider.getString("MyGame.levelDis0"), screenWidth / 2, screenHeight / 2 - 20, 17);
        g.drawString(textProvider.getString("MyGame.levelDis1"), screenWidth / 2, screenHeight / 2 - 5, 17);
        g.drawString(textProvider.getString("MyGame.levelDis2"), screenWidth / 2, screenHeight / 2 + 10, 17);
        String text = textProvider.getString("MyGame.levelDis3") + timeLeft + " " + textProvider.getString("MyGame.levelDis5");
        int blockLength = ((screenWidth - 15) / 13);
        g.setColor(0x888888);
        g.fillRect(7, screenHeight - 10, screenWidth - 15, 6);
        g.setColor(255);
        // The bar runs one thirteenth of (screenWidth - 15) ahead of loadProgress: on a 176-px
        // screen that is 12 px, so stage 12 at 125 fills 137 of 161 px.
        g.fillRect(7, screenHeight - 10, loadProgress + blockLength, 6);
        g.setColor(0xfff000);
        g.drawString(text, screenWidth / 2, screenHeight / 2 + 30, 17);
        if (levelNumber <= builtInLevels) {
            g.drawString(textProvider.getString("MyGame.levelInfo") + levelNumber, screenWidth / 2, 30, 17);
        } else {
            if (levelTitle != null && levelTitle != "") {
                g.setColor(0xfff000);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.drawString(levelTitle, screenWidth / 2, 30, 17);
            }
        }
        // Only the first intro paint turns loading on here; later loads get loadingActive from
        // resetCounters or restoreState.
        if (!loadScreenShown) {
            loadScreenShown = true;
            loadingActive = true;
        }
    }

    /**
     * Chooses one sprite from facing, momentum, held key and crouch, then runs the death
     * animation. tileImages indexes here are 0-based, one below the tile code.
     */
    public void renderPlayer(Graphics graphics) {
        if (deathTimer == 0) {
            if ((riseIndex == 0) && (!falling)) {
                // Moving with a key held steps the walk cycle on each paint.
                if ((facingDirection == 1) && (momentum != 0) && (playerAction != ACTION_NONE)) {
                    graphics.drawImage(tileImages[walkFramesRight[walkIndexRight] - 1],
                      playerX + playerOffsetX,
                      playerY + playerOffsetY, 20);
                    walkIndexRight += 1;
                    if (walkIndexRight == walkFramesRight.length) {
                        walkIndexRight = 0;
                    }
                }
                if ((facingDirection == 1) && (momentum == 0)
                  && (playerAction != ACTION_NONE) && (!crouching)) {
                    graphics.drawImage(tileImages[28], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
                if ((facingDirection == 1) && (momentum == 0) && crouching) {
                    graphics.drawImage(tileImages[34], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
                if ((facingDirection == 1) && (momentum == 0)
                  && (playerAction == ACTION_NONE) && (!crouching)) {
                    graphics.drawImage(tileImages[28], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
                // Moving with no key held, while momentum decays, uses a separate sliding sprite.
                if ((facingDirection == 1) && (momentum != 0)
                  && (playerAction == ACTION_NONE) && (!crouching)) {
                    graphics.drawImage(tileImages[42], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
                if ((facingDirection == 0) && (momentum != 0) && (playerAction != ACTION_NONE)) {
                    graphics.drawImage(tileImages[walkFramesLeft[walkIndexLeft] - 1],
                      playerX + playerOffsetX,
                      playerY + playerOffsetY, 20);
                    walkIndexLeft += 1;
                    if (walkIndexLeft == walkFramesLeft.length) {
                        walkIndexLeft = 0;
                    }
                }
                if ((facingDirection == 0) && (momentum == 0)
                  && (playerAction != ACTION_NONE) && (!crouching)) {
                    graphics.drawImage(tileImages[30], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
                if ((facingDirection == 0) && (momentum == 0) && crouching) {
                    graphics.drawImage(tileImages[35], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
                if ((facingDirection == 0) && (momentum == 0)
                  && (playerAction == ACTION_NONE) && (!crouching)) {
                    graphics.drawImage(tileImages[30], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
                if ((facingDirection == 0) && (momentum != 0)
                  && (playerAction == ACTION_NONE) && (!crouching)) {
                    graphics.drawImage(tileImages[45], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
            } else {
                // Shown while rising from a jump (riseIndex above 0) or while falling.
                if (facingDirection == 1) {
                    graphics.drawImage(tileImages[31], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
                if (facingDirection == 0) {
                    graphics.drawImage(tileImages[32], playerX + playerOffsetX, playerY + playerOffsetY, 20);
                }
            }
        }
        // Death sequence. While deathTimer is above 5, the sprite follows jumpVelocities. At the
        // end of the table deathTimer is set to 2, energy is refilled, and game over is set if no
        // lives remain. deathTimer then drops to 1 and update resets the level.
        if (deathTimer > 0) {
            // With no lives left, the game-over picture bounces in over the falling sprite.
            if (lives <= 0) {
                renderOverlay(graphics, 2);
                bounceIndex++;
                if (bounceIndex >= bounceOffsets.length) {
                    bounceIndex = bounceOffsets.length - 1;
                }
            }
            // The fall lasts 24 paints, one per table entry, whatever deathTimer started at, as
            // long as it starts at 29 or more so it stays above 5 until the last entry.
            if (deathTimer > 5) {
                jumpOffset += jumpVelocities[jumpStep++];
                graphics.drawImage(tileImages[33], playerX + playerOffsetX, playerY + playerOffsetY - 2 + jumpOffset, 20);
                if (jumpStep > jumpVelocities.length - 1) {
                    jumpStep = 0;
                    deathTimer = 2;
                }
            }
            if (deathTimer == 2) {
                energy = 51;
                if (lives <= 0) {
                    gameOver = true;
                    levelNumber = 1;
                }
            }
            deathTimer -= 1;
        }
    }

    /**
     * Draws each walker not yet dead, with tileImages[20 + walkerFrame] when heading left and
     * tileImages[22 + walkerFrame] when heading right, its bottom aligned with the bottom of its
     * tile row.
     */
    public void renderWalkers(Graphics g) {
        for (walkerIndex = 0; walkerIndex < walkerCount; walkerIndex++) {
            if ((walkers[walkerIndex][0] != 1)
              && (walkers[walkerIndex][3] < 0)
              && (isOnScreen(walkers[walkerIndex][1] * tileWidth - scrollX
              + walkers[walkerIndex][4] + walkerWidth,
              walkers[walkerIndex][2] * tileHeight - scrollY
              + walkers[walkerIndex][5]))) {
                g.drawImage(tileImages[20 + walkerFrame],
                  walkers[walkerIndex][1] * tileWidth - scrollX + walkers[walkerIndex][4],
                  walkers[walkerIndex][2] * tileHeight - scrollY + walkers[walkerIndex][5] + (tileHeight - walkerHeight),
                  20);
            }
            if ((walkers[walkerIndex][0] != 1)
              && (walkers[walkerIndex][3] > 0)
              && (isOnScreen(walkers[walkerIndex][1] * tileWidth
              - scrollX + walkers[walkerIndex][4],
              walkers[walkerIndex][2] * tileHeight
              - scrollY + walkers[walkerIndex][5]))) {
                g.drawImage(tileImages[22 + walkerFrame],
                  walkers[walkerIndex][1] * tileWidth - scrollX + walkers[walkerIndex][4],
                  walkers[walkerIndex][2] * tileHeight - scrollY + walkers[walkerIndex][5] + (tileHeight - walkerHeight),
                  20);
            }
        }
    }

    /**
     * Drawing this screen is what sets levelWon; update then waits out levelWonTimer before
     * calling nextLevel. Each line shows one statistic next to the icon of the thing counted.
     */
    public void renderWinScreen(Graphics g) {
        levelWon = true;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255);
        for (int i = 0; i < 4; i++) {
            g.drawRect(i, i, screenWidth - i * 2, screenHeight - i * 2);
        }
        g.setColor(0xffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(textProvider.getString("MyGame.win1"), Screen.centerX, screenHeight - 4, 33);
        g.setColor(0xff0000);
        g.drawString(textProvider.getString("MyGame.win2"), Screen.centerX, 7, 17);
        g.setColor(0xffff00);
        g.drawString(textProvider.getString("MyGame.win3") + score + " " + textProvider.getString("MyGame.win4"), Screen.centerX, 20, 17);
        g.drawImage(tileImages[2], 36, 30, 20);
        g.drawString("---" + coinsCollected + " " + textProvider.getString("MyGame.win6"), 50, 31, 20);
        g.drawImage(tileImages[4], 36, 44, 20);
        g.drawString("---" + energyCollected + " " + textProvider.getString("MyGame.win6"), 50, 45, 20);
        g.drawImage(tileImages[26], 36, 58, 20);
        g.drawString("---" + ammoCollected + " " + textProvider.getString("MyGame.win6"), 50, 59, 20);
        g.drawImage(tileImages[10], 36, 72, 20);
        g.drawString("---" + breakablesBroken + " " + textProvider.getString("MyGame.win6"), 50, 73, 20);
        g.drawImage(tileImages[20], 36, 86, 20);
        g.drawString("---" + walkersKilled + " " + textProvider.getString("MyGame.win6"), 50, 87, 20);
        // hit rate of the shots fired; no shots counts as 0%
        int hitRate = shotsFired == 0 ? 0 : shotsHit * 100 / shotsFired;
        g.drawString(textProvider.getString("MyGame.win5") + hitRate + "%", Screen.centerX, 101, 17);
    }

    /**
     * Stores the level's score and the high-score table for the level just played, then moves on:
     * built-in levels start loading the next one, and any number above builtInLevels, including
     * the one after a custom level, ends the game as complete.
     */
    public void nextLevel() {
        saveHighScore();
        updateHighScores();
        levelNumber += 1;
        mapReady = false;
        try {
            if (levelNumber <= builtInLevels) {
                resetCounters();
            } else {
                gameComplete = true;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Purple background with /win.png centred (anchor 3 is HCENTER | VCENTER); the picture is
     * cached in overlayImage.
     */
    public void renderEndScreen(Graphics g) {
        try {
            if (overlayImage == null) {
                overlayImage = Image.createImage("/win.png");
            }
            g.setColor(102, 44, 145);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2, 3);
        } catch (Exception _ex) {
            System.out.println("Load Image err!");
        }
    }

    /**
     * value 0 is pause, 1 time-out and 2 game over. All three share overlayImage, so the picture
     * shown is whichever was loaded first since overlayImage was last set to null.
     */
    public void renderOverlay(Graphics g, int value) {
        try {
            switch (value) {
                case 0: {
                    if (overlayImage == null) {
                        overlayImage = Image.createImage("/paused.png");
                    }
                    g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2, 3);
                    break;
                }
                case 1: {
                    if (overlayImage == null) {
                        overlayImage = Image.createImage("/timeout.png");
                    }
                    g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2, 3);
                    break;
                }
                case 2: {
                    if (overlayImage == null) {
                        overlayImage = Image.createImage("/gameover.png");
                    }
                    // With the clock at 0 the game-over picture sits centred; otherwise it bounces
                    // from a quarter of the way down by bounceOffsets.
                    if (timeLeft == 0) {
                        g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2, 3);
                    } else {
                        g.drawImage(overlayImage, screenWidth / 2,
                          screenHeight / 4 + bounceOffsets[bounceIndex], 3);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception _ex) {
            System.out.println("Load Image err!");
        }
    }

    public void handleAction() {
        switch (playerAction) {
            // A jump starts only from the ground. riseIndex 7 makes applyRise lift by
            // riseSteps[7] down to riseSteps[1], 53 px in all.
            case ACTION_UP:
                walkIndexLeft = 0;
                walkIndexRight = 0;
                if (grounded) {
                    riseIndex = riseSteps.length - 1;
                    grounded = false;
                    crouching = false;
                }
                break;
            // Crouching starts only from a standstill; holding down also slows the player through
            // decayMomentum.
            case ACTION_DOWN:
                walkIndexLeft = 0;
                walkIndexRight = 0;
                if (momentum == 0) {
                    crouching = true;
                }
                decayMomentum();
                break;
            // Each held tick changes the speed by one pixel per tick, to at most 6 either way.
            case ACTION_LEFT:
                if (momentum > -6) {
                    momentum -= 1;
                }
                facingDirection = 0;
                walkIndexRight = 0;
                crouching = false;
                break;
            case ACTION_RIGHT:
                if (momentum < 6) {
                    momentum += 1;
                }
                facingDirection = 1;
                walkIndexLeft = 0;
                crouching = false;
                break;
            case ACTION_NONE:
                decayMomentum();
                break;
            case ACTION_FIRE:
                // Firing needs ammo and a fully opened curtain. Every shot counts in shotsFired
                // and every hit in shotsHit; together they give the hit rate on the win
                // screen.
                if ((ammo > 0) && (curtainWidth == 0)) {
                    shotsFired += 1;
                    ammo -= 1;
                    projectileActive = true;
                    // The shot starts at the front of the sprite: with 16-px tiles and a 16-px
                    // player, facing right puts it 11 px right of the player's x and facing left 5
                    // px to its left.
                    if (facingDirection == 1) {
                        projectileX = playerX + playerOffsetX + (playerWidth - tileWidth / 3);
                        projectileRight = true;
                    } else {
                        projectileX = playerX + playerOffsetX + -(tileWidth / 3);
                        projectileRight = false;
                    }
                    if (crouching) {
                        projectileY = playerY + playerOffsetY + scrollY + playerHeight / 2;
                    } else {
                        projectileY = playerY + playerOffsetY + scrollY + playerHeight / 3;
                    }
                }
                // Clearing the action makes one press fire one shot.
                playerAction = ACTION_NONE;
                decayMomentum();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the player by one tick: starts or continues a fall, moves a loose tile 8, applies
     * vertical and horizontal pixels one at a time with collision tests, then charges energy for
     * harmful contact and collects items. Foot probes sit at one and two thirds of playerWidth on
     * the feet line, scrollY + playerY + playerOffsetY + playerHeight.
     */
    public void movePlayer() {
        if (riseIndex > 0) {
            falling = false;
        }
        // Both foot probes over empty cells start or speed up a fall.
        if ((riseIndex == 0) && (pendingDrops < 6)
          && (getTile(scrollX + playerX + playerOffsetX + playerWidth * 2 / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 0)
          && (getTile(scrollX + playerX + playerOffsetX + playerWidth / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 0)) {
            pendingDrops += 1;
            grounded = false;
            falling = true;
        }
        // Tile 1 gives no footing either: both probes over it also drop the player, and the
        // contact check at the end charges energy for it.
        if ((riseIndex == 0) && (pendingDrops < 6)
          && (getTile(scrollX + playerX + playerOffsetX + playerWidth * 2 / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 1)
          && (getTile(scrollX + playerX + playerOffsetX + playerWidth / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 1)) {
            pendingDrops += 1;
            grounded = false;
            falling = true;
        }
        // Standing with both feet on tile 8 records that cell, which then falls one row per tick
        // below.
        if ((riseIndex == 0)
          && (getTile(scrollX + playerX + playerOffsetX + playerWidth * 2 / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 8)
          && (getTile(scrollX + playerX + playerOffsetX + playerWidth / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 8)) {
            fallColumn = (scrollX + playerX + playerOffsetX + playerWidth / 3) / tileWidth;
            fallRow = (scrollY + playerY + playerOffsetY + playerHeight) / tileHeight;
        }
        // A falling tile moves down a row each tick. When the row below is 1, 2, 6, 7, 11 or 28,
        // walkers near it are crushed; on plain ground the tile settles as code 7 and tracking
        // ends, while on a target the target is destroyed for 35 points and the fall continues
        // below it.
        if (fallRow != 0) {
            fallRow += 1;
            if ((map[fallColumn][fallRow] == 1)
              || (map[fallColumn][fallRow] == 2)
              || (map[fallColumn][fallRow] == 6)
              || (map[fallColumn][fallRow] == 7)
              || (map[fallColumn][fallRow] == 11)
              || (map[fallColumn][fallRow] == 28)) {
                hitWalker(fallColumn, fallRow);
                if ((map[fallColumn][fallRow] != 11)
                  && (map[fallColumn][fallRow] != 28)) {
                    map[fallColumn][--fallRow] = 7;
                    map[fallColumn][--fallRow] = 0;
                    fallColumn = 0;
                    fallRow = 0;
                } else {
                    map[fallColumn][fallRow] = 0;
                    // Finds the breakable whose home cell is this one; a target already removed
                    // (hits 3) scores nothing.
                    for (int k = 0; k < breakableCount; k++) {
                        if ((breakables[k][2] != fallColumn * tileWidth) || (breakables[k][1] != fallRow * tileHeight)) {
                            continue;
                        }
                        if (breakables[k][3] != 3) {
                            score += 35;
                            totalScore += 35;
                            breakables[k][3] = 3;
                            breakables[k][4] = 2;
                            if (particleIndex > 9) {
                                particleIndex = 0;
                            }
                            particles[particleIndex][0] = 1;
                            particles[particleIndex][1] = breakables[k][2];
                            particles[particleIndex][2] = (breakables[k][1] - scrollY);
                            particleIndex += 1;
                            particlesActive = true;
                        }
                        break;
                    }
                }
            } else {
                map[fallColumn][fallRow - 1] = 0;
                map[fallColumn][fallRow] = 8;
            }
        }
        // Feet not on a tile boundary also keep the fall going, so landing happens on the grid.
        if ((riseIndex == 0) && (pendingDrops < 6)) {
            if ((scrollY + playerY + playerOffsetY + playerHeight) % tileHeight != 0) {
                pendingDrops += 1;
                grounded = false;
                falling = true;
            }
        }
        // Vertical and horizontal pixels are taken one at a time, alternating, with collision
        // tests after each: momentum -4 with pendingDrops 3 runs four rounds, three of them with a
        // drop.
        int pd = pendingDrops;
        int steps = Math.abs(momentum);
        while ((pd > 0) || (steps > 0)) {
            if (pd > 0) {
                // With the camera at its lowest the sprite offset drops instead, stopping at the
                // bottom of the screen.
                if (scrollY == scrollYLimit) {
                    playerOffsetY += 1;
                    if ((playerOffsetY > 0)
                      && (playerY + playerOffsetY >= screenHeight - playerHeight)) {
                        playerOffsetY -= 1;
                        grounded = true;
                    }
                } else {
                    scrollY += 1;
                }
                pd -= 1;
                // Landing needs the feet exactly on a tile boundary over 2, 6, 11, 28 or 7; it
                // clears the fall speed and ends further drops this tick.
                if (((scrollY + playerY + playerOffsetY + playerHeight) % tileHeight == 0)
                  && ((getTile(scrollX + playerX + playerOffsetX + playerWidth * 2 / 3, scrollY + playerY + playerOffsetY + playerHeight) == 2)
                  || (getTile(scrollX + playerX + playerOffsetX + playerWidth / 3, scrollY + playerY + playerOffsetY + playerHeight) == 2)
                  || (getTile(scrollX + playerX + playerOffsetX + playerWidth * 2 / 3, scrollY + playerY + playerOffsetY + playerHeight) == 6)
                  || (getTile(scrollX + playerX + playerOffsetX + playerWidth / 3, scrollY + playerY + playerOffsetY + playerHeight) == 6)
                  || (getTile(scrollX + playerX + playerOffsetX + playerWidth * 2 / 3, scrollY + playerY + playerOffsetY + playerHeight) == 11)
                  || (getTile(scrollX + playerX + playerOffsetX + playerWidth / 3, scrollY + playerY + playerOffsetY + playerHeight) == 11)
                  || (getTile(scrollX + playerX + playerOffsetX + playerWidth * 2 / 3, scrollY + playerY + playerOffsetY + playerHeight) == 28)
                  || (getTile(scrollX + playerX + playerOffsetX + playerWidth / 3, scrollY + playerY + playerOffsetY + playerHeight) == 28)
                  || (getTile(scrollX + playerX + playerOffsetX + playerWidth * 2 / 3, scrollY + playerY + playerOffsetY + playerHeight) == 7)
                  || (getTile(scrollX + playerX + playerOffsetX + playerWidth / 3, scrollY + playerY + playerOffsetY + playerHeight) == 7))) {
                    pd = 0;
                    grounded = true;
                    falling = false;
                    pendingDrops = 0;
                }
            }
            if (steps > 0) {
                // Moving right is blocked by 2, 6, 11 or 28 at the front edge one pixel above the
                // feet, and by 7 at foot level or just above the head only when grounded.
                // Otherwise the sprite moves until playerX reaches 5 tiles, then the offset grows
                // to originTiles[0] tiles, then the camera scrolls while map remains; past
                // mapWidth - 6 tiles the player stops and hintActive is set.
                if (momentum > 0) {
                    if ((getTile(scrollX + playerX + playerOffsetX + playerWidth, scrollY + playerY + playerOffsetY + playerHeight - 1) == 2)
                      || (getTile(scrollX + playerX + playerOffsetX + playerWidth, scrollY + playerY + playerOffsetY + playerHeight - 1) == 6)
                      || (getTile(scrollX + playerX + playerOffsetX + playerWidth, scrollY + playerY + playerOffsetY + playerHeight - 1) == 11)
                      || (getTile(scrollX + playerX + playerOffsetX + playerWidth, scrollY + playerY + playerOffsetY + playerHeight - 1) == 28)
                      || ((getTile(scrollX + playerX + playerOffsetX + playerWidth, scrollY + playerY + playerOffsetY + playerHeight - 1) == 7) && (grounded))
                      || ((getTile(scrollX + playerX + playerOffsetX + playerWidth, scrollY + playerY + playerOffsetY - 1) == 7) && (grounded))) {
                        steps = 0;
                        momentum = 0;
                    } else if (playerX < 5 * tileWidth) {
                        playerX += 1;
                    } else if ((playerOffsetX == originTiles[0] * tileWidth) && (scrollX + screenWidth < mapWidth * tileWidth)) {
                        if (scrollX + playerX + playerOffsetX > tileWidth * (mapWidth - 6)) {
                            hintActive = true;
                        } else {
                            scrollX += 1;
                        }
                    } else if (scrollX + playerX + playerOffsetX > tileWidth * (mapWidth - 6)) {
                        hintActive = true;
                    } else {
                        playerOffsetX += 1;
                    }
                }
                // Moving left runs only while playerX is more than originTiles[0] tiles: at
                // scrollX 0 the offset moves to its margin and then playerX, elsewhere the camera
                // scrolls back once the offset is at -originTiles[0] tiles and the view is within
                // the map.
                if ((momentum < 0) && (playerX > originTiles[0] * tileWidth)) {
                    if ((getTile(scrollX + playerX + playerOffsetX, scrollY + playerY + playerOffsetY + playerHeight - 1) == 2)
                      || (getTile(scrollX + playerX + playerOffsetX, scrollY + playerY + playerOffsetY + playerHeight - 1) == 6)
                      || (getTile(scrollX + playerX + playerOffsetX, scrollY + playerY + playerOffsetY + playerHeight - 1) == 11)
                      || (getTile(scrollX + playerX + playerOffsetX, scrollY + playerY + playerOffsetY + playerHeight - 1) == 28)
                      || ((getTile(scrollX + playerX + playerOffsetX, scrollY + playerY + playerOffsetY + playerHeight - 1) == 7) && (grounded))
                      || ((getTile(scrollX + playerX + playerOffsetX, scrollY + playerY + playerOffsetY - 1) == 7) && (grounded))) {
                        steps = 0;
                        momentum = 0;
                    } else if (scrollX == 0) {
                        if (playerOffsetX == -originTiles[0] * tileWidth) {
                            playerX -= 1;
                        } else {
                            playerOffsetX -= 1;
                        }
                    } else if ((playerOffsetX == -originTiles[0] * tileWidth) && (scrollX + screenWidth <= mapWidth * tileWidth)) {
                        scrollX -= 1;
                    } else {
                        playerOffsetX -= 1;
                    }
                }
                steps -= 1;
            }
        }
        // Standing on a target while blocks are thrown costs 3 energy every tick.
        if (((getTile(scrollX + playerX + playerOffsetX
          + playerWidth * 2 / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 11)
          || (getTile(scrollX + playerX + playerOffsetX
          + playerWidth / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 11)
          || (getTile(scrollX + playerX + playerOffsetX
          + playerWidth * 2 / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 28)
          || (getTile(scrollX + playerX + playerOffsetX
          + playerWidth / 3,
          scrollY + playerY + playerOffsetY
          + playerHeight) == 28))
          && (blocksFlying)) {
            energy -= 3;
            energyVisible = true;
        }

        // Tile 1 at foot level costs 3 energy on first contact and again every tick the player
        // keeps moving on it.
        if ((getTile(scrollX + playerX + playerOffsetX + playerWidth / 3,
          scrollY + playerY + playerOffsetY + playerHeight - 1) == 1)
          || (getTile(scrollX + playerX + playerOffsetX + playerWidth * 2 / 3,
          scrollY + playerY + playerOffsetY + playerHeight - 1) == 1)) {
            if ((!hazardTouch) || (momentum != 0)) {
                energy -= 3;
                hazardTouch = true;
                energyVisible = true;
            }
        } else {
            hazardTouch = false;
        }
        collectItems();
    }

    /**
     * The first on-screen thrown block overlapping the player is sent home with flight 2 and costs
     * 3 energy; at most one block hurts per tick.
     */
    public void checkBlockCollision() {
        if (blocksFlying) {
            int i = 0;
            do {
                if (i >= breakableCount) {
                    return;
                }
                if ((isOnScreen(breakables[i][0] - scrollX, breakables[i][1] - scrollY))
                  && (breakables[i][4] == 0)
                  && (breakables[i][0] - scrollX
                  > playerX + playerOffsetX - playerWidth)
                  && (breakables[i][0] - scrollX
                  < playerX + playerOffsetX + playerWidth)
                  && (breakables[i][1] - scrollY
                  > playerY + playerOffsetY - playerHeight)
                  && (breakables[i][1] - scrollY
                  < playerY + playerOffsetY + playerWidth
                  + playerWidth)
                  && (map[breakables[i][2]
                  / tileWidth][breakables[i][1]
                  / tileHeight] != 0)) {
                    breakables[i][0] = breakables[i][2];
                    breakables[i][4] = 2;
                    energy -= 3;
                    energyVisible = true;
                    return;
                }
                i++;
            } while (true);
        }
    }

    /**
     * Removes broken targets after a delay, picks the throw direction from the player's side, and
     * applies a shot to the first target it overlaps.
     */
    public void checkHits() {
        for (int i = 0; i < breakableCount; i++) {
            // breakTimer is shared: when it reaches 2000 ms one broken target is cleared from map
            // and the timer restarts, so several broken targets leave 2 s apart.
            if (breakables[i][3] == 2) {
                breaking = true;
                if (breakTimer >= 2000) {
                    map[breakables[i][2] / tileWidth][breakables[i][1] / tileHeight] = 0;
                    breakTimer = 0;
                    if (particleIndex > 9) {
                        particleIndex = 0;
                    }
                    particles[particleIndex][0] = 1;
                    particles[particleIndex][1] = breakables[i][2];
                    particles[particleIndex][2] = breakables[i][1] - scrollY;
                    particleIndex += 1;
                    particlesActive = true;
                    breakables[i][3] = 3;
                    breaking = false;
                    breakablesBroken += 1;
                }
            }
            // For each target on screen, while a key is held, blocks will be thrown toward the
            // player: 11, rightward, when the target is left of the player, and 0, leftward, when
            // it is right.
            if (isOnScreen(breakables[i][2] - scrollX
              - tileWidth / 2, breakables[i][1] - scrollY)) {
                if (((breakables[i][2] - scrollX - tileWidth / 2) < playerX + playerOffsetX)
                  && (playerAction != ACTION_NONE)) {
                    blockFacing = 11;
                }
                if (((breakables[i][2] - scrollX - tileWidth / 2) > playerX + playerOffsetX)
                  && (playerAction != ACTION_NONE)) {
                    blockFacing = 0;
                }
            }
        }
        if (projectileActive) {
            for (int i = 0; i < breakableCount; i++) {
                // The shot hits within one tile of the target's home, comparing projectileX in
                // screen pixels and projectileY in world pixels. The first hit changes the tile to
                // 28; the second to 29, scores 35 and ends the block's current flight; later hits
                // only stop the shot.
                if ((projectileX > breakables[i][2] - scrollX - tileWidth)
                  && (projectileX < breakables[i][2] - scrollX + tileWidth)
                  && (projectileY > breakables[i][1] - tileWidth)
                  && (projectileY < breakables[i][1] + tileWidth)
                  && (map[breakables[i][2]
                  / tileWidth][breakables[i][1]
                  / tileHeight] != 0)) {
                    if (breakables[i][3] < 2) {
                        shotsHit += 1;
                        breakables[i][3] += 1;
                        if (breakables[i][3] == 1) {
                            map[breakables[i][2] / tileWidth][breakables[i][1] / tileHeight] = 28;
                        }
                        if (breakables[i][3] == 2) {
                            score += 35;
                            totalScore += 35;
                            map[breakables[i][2] / tileWidth][breakables[i][1] / tileHeight] = 29;
                            breakables[i][4] = 1;
                        }
                    }
                    projectileActive = false;
                    return;
                }
            }
        }
    }

    /**
     * The first living walker in the shot's box takes it: 35 points on every hit, and a visible
     * particle, shotsHit and walkersKilled only when the walker is on screen; state 2 starts its
     * death hop.
     */
    public void checkWalkerHit() {
        if (projectileActive) {
            for (walkerIndex = 0; walkerIndex < walkerCount; walkerIndex++) {
                // x is tested in screen pixels and y in world pixels, matching how the shot stores
                // its position.
                if ((projectileX
                  > walkers[walkerIndex][1] * tileWidth - scrollX
                  + walkers[walkerIndex][4] - walkerWidth)
                  && (projectileX
                  < walkers[walkerIndex][1] * tileWidth - scrollX
                  + walkers[walkerIndex][4] + walkerWidth)
                  && (projectileY
                  > walkers[walkerIndex][2] * tileHeight
                  + (tileHeight - walkerHeight)
                  - walkerHeight / 2)
                  && (projectileY
                  < walkers[walkerIndex][2] * tileHeight
                  + (tileHeight - walkerHeight) + walkerHeight)
                  && (walkers[walkerIndex][0] != 1)) {
                    score += 35;
                    totalScore += 35;
                    if (particleIndex > 9) {
                        particleIndex = 0;
                    }
                    particles[particleIndex][0] = 2;
                    particles[particleIndex][1] = walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4];
                    particles[particleIndex][2] = (walkers[walkerIndex][2] * tileHeight - scrollY + walkers[walkerIndex][5]
                      + (tileHeight - walkerHeight));
                    if (isOnScreen(particles[particleIndex][1] - scrollX, particles[particleIndex][2])) {
                        particlesActive = true;
                        particles[particleIndex][0] = 1;
                        shotsHit += 1;
                        walkersKilled += 1;
                    }
                    particleIndex += 1;
                    walkers[walkerIndex][0] = 2;
                    projectileActive = false;
                    return;
                }
            }
        }
    }

    /**
     * A range of 0 means unlimited; otherwise the shot ends on the tick after it passes
     * projectileRange tiles. It moves a third of a tile per tick: with 16-px tiles that is 5 px,
     * so a range of 4 tiles (64 px) ends it after 13 moves.
     */
    public void updateProjectile() {
        if ((projectileRange != 0)
          && (projectileDistance > projectileRange * tileWidth)) {
            projectileActive = false;
            projectileDistance = 0;
        }
        if (projectileActive) {
            if (projectileRight) {
                projectileX += tileWidth / 3;
            } else {
                projectileX -= tileWidth / 3;
            }
            projectileDistance += tileWidth / 3;
            // The shot ends when its x goes below 0 or above (mapWidth - 1) tiles, or when the
            // probed tile holds a blocking code; the probe sits a third of a tile behind the
            // shot's x, plus one tile when facingDirection is 0.
            for (int j = 0; j < blockingTiles.length; j++) {
                if ((projectileX < 0)
                  || (projectileX > (mapWidth - 1) * tileWidth)
                  || (getTile(projectileX + scrollX - (facingDirection - 1) * tileWidth - tileWidth / 3, projectileY) == blockingTiles[j])) {
                    projectileActive = false;
                    projectileDistance = 0;
                    return;
                }
            }
        }
    }

    /**
     * A thrown block that reaches a blocking code ends its flight with flight 1 and goes back to
     * its home x.
     */
    public void updateTargets() {
        if (blocksFlying) {
            for (int i = 0; i < breakableCount; i++) {
                for (int j = 0; j < blockingTiles.length; j++) {
                    if (isOnScreen(breakables[i][0] - scrollX, breakables[i][1] - scrollY)) {
                        if (getTile(breakables[i][0], breakables[i][1]) == blockingTiles[j]) {
                            breakables[i][4] = 1;
                            breakables[i][0] = breakables[i][2];
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * riseIndex counts down from 7 to 1, so riseSteps[0] is never used. The rise moves the
     * offset until it is originTiles[1] tiles above its base, then scrolls the view.
     */
    public void applyRise() {
        int rise = 0;
        if (riseIndex > 0) {
            rise = riseSteps[riseIndex--];
        }
        // A jump's ticks lift 11, 10, 9, 8, 7, 5 and 3 px in turn.
        for (int i = 0; i < rise; i++) {
            if (playerOffsetY > -originTiles[1] * tileHeight) {
                playerOffsetY -= 1;
            } else {
                scrollY -= 1;
            }
        }
    }

    /**
     * Moves each living walker 2 px per tick and reverses it on the first turn rule that applies:
     * the range limit, a wall at its row, footing of 3, 5, 0 or 1 below, or the player behind it
     * while a key is held after more than tileWidth steps. A turn steps it back 2 px and breaks
     * out of the loop, so walkers after it in the array are not processed on that tick.
     */
    public void updateWalkers() {
        anyWalkerTouching = false;
        walkerIndex = 0;
        while (walkerIndex < walkerCount) {
            if (walkers[walkerIndex][0] == 0) {
                // Turns at an offset of exactly walkerRange tiles or at or below minus that: with
                // range 3 and 16-px tiles, at 48 or at -48 and below.
                if ((walkerRange != 0)
                  && (walkers[walkerIndex][4] <= walkerRange * tileWidth)
                  && ((walkers[walkerIndex][4] >= walkerRange * tileWidth)
                  || (walkers[walkerIndex][4] <= -walkerRange * tileWidth))) {
                    walkers[walkerIndex][3] = -walkers[walkerIndex][3];
                    walkerStepCounter = 0;
                    walkers[walkerIndex][4] += walkers[walkerIndex][3] * 2;
                    break;
                }
                // Any non-zero tile at the walker's own row, at either edge, counts as a wall.
                if ((getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4] + walkerWidth,
                  walkers[walkerIndex][2] * tileHeight) != 0)
                  || (getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4],
                  walkers[walkerIndex][2] * tileHeight) != 0)) {
                    walkers[walkerIndex][3] = -walkers[walkerIndex][3];
                    walkerStepCounter = 0;
                    walkers[walkerIndex][4] += walkers[walkerIndex][3] * 2;
                    break;
                }
                if ((getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4] + walkerWidth,
                  walkers[walkerIndex][2] * tileHeight + tileHeight) == 3)
                  || (getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4],
                  walkers[walkerIndex][2] * tileHeight + tileHeight) == 3)) {
                    walkers[walkerIndex][3] = -walkers[walkerIndex][3];
                    walkerStepCounter = 0;
                    walkers[walkerIndex][4] += walkers[walkerIndex][3] * 2;
                    break;
                }
                if ((getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4] + walkerWidth,
                  walkers[walkerIndex][2] * tileHeight + tileHeight) == 5)
                  || (getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4],
                  walkers[walkerIndex][2] * tileHeight + tileHeight) == 5)) {
                    walkers[walkerIndex][3] = -walkers[walkerIndex][3];
                    walkerStepCounter = 0;
                    walkers[walkerIndex][4] += walkers[walkerIndex][3] * 2;
                    break;
                }
                if ((getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4] + walkerWidth,
                  walkers[walkerIndex][2] * tileHeight + tileHeight) == 0)
                  || (getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4],
                  walkers[walkerIndex][2] * tileHeight + tileHeight) == 0)) {
                    walkers[walkerIndex][3] = -walkers[walkerIndex][3];
                    walkerStepCounter = 0;
                    walkers[walkerIndex][4] += walkers[walkerIndex][3] * 2;
                    break;
                }
                if ((getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4] + walkerWidth,
                  walkers[walkerIndex][2] * tileHeight + tileHeight) == 1)
                  || (getTile(walkers[walkerIndex][1] * tileWidth + walkers[walkerIndex][4],
                  walkers[walkerIndex][2] * tileHeight + tileHeight) == 1)) {
                    walkers[walkerIndex][3] = -walkers[walkerIndex][3];
                    walkerStepCounter = 0;
                    walkers[walkerIndex][4] += walkers[walkerIndex][3] * 2;
                    break;
                }
                // Turns back toward the player once it has walked more than a tile since the last
                // turn and a key is held.
                if ((walkers[walkerIndex][1] * tileWidth - scrollX + walkers[walkerIndex][4] < playerX + playerOffsetX)
                  && (walkers[walkerIndex][3] == -1)
                  && (playerAction != ACTION_NONE)
                  && (walkerStepCounter > tileWidth)) {
                    walkers[walkerIndex][3] = -walkers[walkerIndex][3];
                    walkerStepCounter = 0;
                    walkers[walkerIndex][4] += walkers[walkerIndex][3] * 2;
                    break;
                }
                if ((walkers[walkerIndex][1] * tileWidth - scrollX + walkers[walkerIndex][4] > playerX + playerOffsetX)
                  && (walkers[walkerIndex][3] == 1)
                  && (playerAction != ACTION_NONE)
                  && (walkerStepCounter > tileWidth)) {
                    walkers[walkerIndex][3] = -walkers[walkerIndex][3];
                    walkerStepCounter = 0;
                    walkers[walkerIndex][4] += walkers[walkerIndex][3] * 2;
                    break;
                }
                walkers[walkerIndex][4] += walkers[walkerIndex][3] * 2;
                walkerStepCounter += 1;
                int localX = walkers[walkerIndex][1]
                  * tileWidth - scrollX
                  + walkers[walkerIndex][4];
                int localY = walkers[walkerIndex][2]
                  * tileHeight - scrollY
                  + (tileHeight - walkerHeight);
                int side = walkerWidth;
                // Contact when the walker's span overlaps the left four fifths of the player and
                // its top is strictly inside the player's height; energy drops by 3 once per
                // contact, while vibration repeats on each tick of contact.
                if ((localX < playerX + playerOffsetX + playerWidth * 4 / 5)
                  && (localX + side > playerX + playerOffsetX)
                  && (localY > playerY + playerOffsetY)
                  && (localY < playerY + playerOffsetY + playerHeight)) {
                    if (!walkerHitting) {
                        energy -= 3;
                        energyVisible = true;
                        walkerHitting = true;
                    }
                    anyWalkerTouching = true;
                    if (this.alertsOn) {
                        SoundPlayer.instance.vibrate();
                    }
                }
            }
            // Shot walkers follow jumpVelocities through the shared hopStep and become dead, state
            // 1, at the table's end.
            if (walkers[walkerIndex][0] > 1) {
                walkers[walkerIndex][5] += jumpVelocities[hopStep++];
                if (hopStep > jumpVelocities.length - 1) {
                    hopStep = 0;
                    walkers[walkerIndex][5] = 0;
                    walkers[walkerIndex][0] = 1;
                }
            }
            walkerIndex++;
        }
        if (!anyWalkerTouching) {
            walkerHitting = false;
        }
    }

    /**
     * Converts world pixels to a tile code; positions outside the map read as 0, empty. Java
     * division truncates toward zero, so x from -15 to -1 still reads column 0. With 16-px tiles,
     * x 37 and y 50 read map[2][3].
     */
    public int getTile(int x, int y) {
        byte result = 0;
        int col = x / tileWidth;
        int row = y / tileHeight;
        if ((col >= 0) && (col < mapWidth) && (row >= 0) && (row < mapHeight)) {
            if (row < 0) {
                result = -1;
            } else {
                result = map[col][row];
            }
        }
        return result;
    }

    /**
     * Reads the tile at a point relative to the player's top-left and takes coins (3), energy (5)
     * and ammo (27) off the map; coins and energy leave a rising particle of type 0 at that world
     * x and screen y.
     */
    public void probeTile(int index, int xOffset, int yOffset) {
        probedTiles[index] = getTile(scrollX + playerX + playerOffsetX + xOffset,
          scrollY + playerY + playerOffsetY + yOffset);
        if ((probedTiles[index] == TILE_COIN)
          || (probedTiles[index] == TILE_ENERGY)
          || (probedTiles[index] == TILE_AMMO)) {
            map[(scrollX + playerX + playerOffsetX + xOffset)
            / tileWidth][(scrollY + playerY + playerOffsetY + yOffset)
            / tileHeight] = 0;
            if (probedTiles[index] != TILE_AMMO) {
                if (particleIndex > 9) {
                    particleIndex = 0;
                }
                particles[particleIndex][0] = 0;
                particles[particleIndex][1] = scrollX + playerX + playerOffsetX + xOffset;
                particles[particleIndex][2] = (playerY + playerOffsetY + yOffset);
                particleIndex += 1;
            }
        }
    }

    /**
     * Probes top-right, top-middle, top-left, middle-right and middle-left of the sprite. An item
     * under two probes counts once, because the first probe clears it before the next one reads.
     * Coins give 19 points, energy 19 points and 20 energy, ammo 3 shots up to 99.
     */
    public void collectItems() {
        probeTile(0, playerWidth, 0);
        probeTile(1, playerWidth / 2, 0);
        probeTile(2, 0, 0);
        probeTile(3, playerWidth, playerHeight / 2);
        probeTile(4, 0, playerHeight / 2);
        for (int i = 0; i < 5; i++) {
            if (probedTiles[i] == TILE_COIN) {
                score = score + 19;
                totalScore += 19;
                particlesActive = true;
                soundPlayer = SoundPlayer.instance;
                soundPlayer.soundEnabled = soundOn;
                soundPlayer.restart();
                soundPlayer.playHit();
                coinsCollected += 1;
            }
            if (probedTiles[i] == TILE_ENERGY) {
                score = score + 19;
                totalScore += 19;
                energy += 20;
                energyVisible = true;
                particlesActive = true;
                soundPlayer = SoundPlayer.instance;
                soundPlayer.soundEnabled = soundOn;
                soundPlayer.restart();
                soundPlayer.playHit();
                energyCollected += 1;
            }
            if (probedTiles[i] == TILE_AMMO) {
                ammo += 3;
                if (ammo > 99) {
                    ammo = 99;
                }
                soundPlayer = SoundPlayer.instance;
                soundPlayer.soundEnabled = soundOn;
                soundPlayer.restart();
                soundPlayer.playHit();
                ammoCollected += 1;
            }
            probedTiles[i] = 0;
        }
    }

    /**
     * At 0 the game ends when at most one life is left and otherwise times out. A second is taken
     * once tickAccumulator reaches 1000 ms and the accumulator restarts from 0, so any excess is
     * dropped: a tick arriving at 1200 ms loses 200.
     */
    public void updateTimeLimit() {
        if (timeLeft == 0) {
            if (lives <= 1) {
                gameOver = true;
                levelNumber = 1;
            } else {
                timedOut = true;
            }
        }
        if (timeLeft > 0) {
            if (tickAccumulator >= 1000) {
                timeLeft -= 1;
                tickAccumulator = 0;
            }
        }
    }

    /**
     * Pays extra lives while lives are at or below lifeThreshold: each full lifeBonusPoints of
     * score past those already paid gives a life, but payment needs more than one full step. With
     * 300 points per life, none paid and score 650, two lives are added and the next needs more
     * than 900. Lives stop at 9.
     */
    public void checkGrowth() {
        if ((lives <= lifeThreshold)
          && (lifeBonusPoints > 0)
          && (score - lifeBonusPoints * lifeBonusCount > lifeBonusPoints)) {
            lives += (score - lifeBonusPoints * lifeBonusCount) / lifeBonusPoints;
            lifeBonusCount += (score - lifeBonusPoints * lifeBonusCount) / lifeBonusPoints;
            if (lives > 9) {
                lives = 9;
            }
        }

        // Ammo follows the same rule while ammo is at or below ammoThreshold, but pays one ammo
        // tile per tick through spawnAmmo.
        if ((ammo <= ammoThreshold)
          && (ammoBonusPoints > 0)
          && (score - ammoBonusPoints * ammoBonusCount > ammoBonusPoints)) {
            ammoBonusCount += 1;
            spawnAmmo();
        }
    }

    /**
     * Draws live particles from slot 0 up to particleIndex, moving each 10 px up per paint and
     * marking it spent once its y is 50 or less; after a wrap, particles in slots at or above
     * particleIndex are not drawn.
     */
    public void renderParticles(Graphics g) {
        if (particlesActive) {
            for (int i = 0; i < particleIndex; i++) {
                if (((particles[i][0] == 0)
                  || (particles[i][0] == 1))
                  && (particles[i][1] - scrollX > 0)
                  && (particles[i][1] - scrollX < screenWidth)) {
                    g.drawImage(tileImages[40 + particles[i][0]],
                      particles[i][1] - scrollX,
                      particles[i][2], 20);
                    particles[i][2] -= 10;
                    if (particles[i][2] <= 50) {
                        particles[i][0] = 2;
                        if (i == particleIndex) {
                            particlesActive = false;
                        }
                    }
                }
            }
        }

        // Opens the two black curtain bars by 10 px per paint until the width reaches 0.
        if (curtainWidth > 0) {
            curtainWidth -= 10;
            if (curtainWidth <= 0) {
                curtainWidth = 0;
            }
            g.setColor(0);
            g.fillRect(0, 0, curtainWidth, screenHeight);
            g.fillRect(screenWidth - curtainWidth, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Slows momentum by one toward 0 when the counter reaches momentum / 3, then takes 2 off the
     * counter; for negative momentum that threshold is 0 or less. From a counter of 0 and momentum
     * 6, the first step takes two calls.
     */
    public void decayMomentum() {
        momentumDecayTimer += 1;
        if (momentumDecayTimer >= momentum / 3) {
            if (momentum > 0) {
                momentum -= 1;
            } else if (momentum < 0) {
                momentum += 1;
            }
            momentumDecayTimer -= 2;
        }
    }

    /**
     * Bounds are strict, so a point exactly on any screen edge counts as off screen.
     */
    public boolean isOnScreen(int x, int y) {
        if ((x > 0) && (x < screenWidth) && (y < screenHeight) && (y > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Fills the sky, then tiles backgroundImage across the screen at half the camera's speed
     * relative to backgroundScroll: a camera 40 px right of the anchor shifts the images 20 px
     * left. At scrollY == scrollYLimit the background's bottom sits 1.5 tiles above the screen
     * bottom, and it moves down as the camera rises.
     */
    public void renderSky(Graphics g) {
        int offset = 0;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        g.setColor(0x6dcff6);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (scrollX < backgroundScroll) {
            if (backgroundScroll - scrollX > 2 * backgroundWidth) {
                backgroundScroll = scrollX;
            }
        }
        // Left of the anchor the offset is positive, so copies are drawn from one width further
        // left to keep the left edge covered.
        if (scrollX < backgroundScroll) {
            for (int i = bgTileCount - 2; i > -2; i--) {
                offset = (0 - (scrollX - backgroundScroll)) / 2;
                g.drawImage(backgroundImage, offset + i * backgroundWidth,
                  0 - (scrollY - scrollYLimit) + screenHeight
                  - backgroundHeight - 2 * tileHeight + tileHeight / 2,
                  20);
            }
        }
        if (scrollX > backgroundScroll) {
            if (scrollX - backgroundScroll > 2 * backgroundWidth) {
                backgroundScroll = scrollX;
            }
        }
        if (scrollX >= backgroundScroll) {
            for (int i = 0; i < bgTileCount; i++) {
                offset = (0 - (scrollX - backgroundScroll)) / 2;
                g.drawImage(backgroundImage, offset + i * backgroundWidth,
                  0 - (scrollY - scrollYLimit) + screenHeight
                  - backgroundHeight - 2 * tileHeight + tileHeight / 2,
                  20);
            }
        }
    }

    /**
     * Record 36 holds at least five '0' or '1' flags, one per custom slot. Level builtInLevels + n
     * uses the n-th slot whose flag is 1, returned 1-based: with flags 01101, level 6 finds slot 2
     * and then slot 3 and returns 3. For built-in levels the loop does not run and 0 is returned.
     */
    public int getCustomSlot() {
        byte[] slotRecord = recordStore.getRecord(36);
        String slotFlags = new String(slotRecord, 0, slotRecord.length);
        String flags[] = new String[5];
        for (int j = 0; j < 5; j++) {
            flags[j] = slotFlags.substring(j, j + 1);
        }
        int slot = 0;
        for (int i = 1 + builtInLevels; i < levelNumber + 1; i++) {
            for (int j = slot; j < 5; j++) {
                if (flags[j].equals("1")) {
                    slot = j + 1;
                    j = 5;
                }
            }
        }
        return slot;
    }

    /**
     * Called before levelNumber advances, so it scores the level just finished, comparing
     * totalScore with field 1 of its record, which must parse as an int. Custom slot s uses record
     * 30 + s - 1 and stores a six-digit padded score; built-in level n uses record n + 9 and
     * stores it unpadded. Both store [score][YYYY/MM/DD].
     */
    public void saveHighScore() {
        if (levelNumber > builtInLevels) {
            byte[] slotRecord = recordStore.getRecord(36);
            String slotFlags = new String(slotRecord, 0, slotRecord.length);
            String flags[] = new String[5];
            for (int j = 0; j < 5; j++) {
                flags[j] = slotFlags.substring(j, j + 1);
            }
            int slot = 0;
            // The same slot search as getCustomSlot, counting levelNumber - builtInLevels flagged
            // slots.
            for (int i = 0; i < levelNumber - builtInLevels; i++) {
                for (int j = slot; j < 5; j++) {
                    if (flags[j].equals("1")) {
                        slot = j + 1;
                        j = 5;
                    }
                }
            }
            byte[] scoreRecord = recordStore.getRecord(30 + slot - 1);
            String scoreText = new String(scoreRecord, 0, scoreRecord.length);
            if (totalScore > Integer.parseInt(ResourceUtil.extractBracketField(scoreText, 1))) {
                byte[] data = ("[" + padScore("" + totalScore) + "][" + getDateString() + "]").getBytes();
                recordStore.setRecord(30 + slot - 1, data, 0, data.length);
            }
        } else {
            byte[] scoreRecord = recordStore.getRecord(levelNumber + 9);
            String scoreText = new String(scoreRecord, 0, scoreRecord.length);
            if (totalScore > Integer.parseInt(ResourceUtil.extractBracketField(scoreText, 1))) {
                byte[] data = ("[" + totalScore + "][" + getDateString() + "]").getBytes();
                recordStore.setRecord(levelNumber + 9, data, 0, data.length);
            }
        }
    }

    /**
     * Inserts score into a six-entry table when record 2 reads 1. Records 4 to 9 hold entries from
     * highest to lowest; walking up from record 9, the first entry the score beats while not
     * beating the one above takes it, and lower entries shift down one record. With 900, 800, 700,
     * 600, 500, 400 and score 650 the result is 900, 800, 700, 650, 600, 500. A score of 0 is not
     * inserted, and a score equal to an entry goes below it.
     */
    public void updateHighScores() {
        byte[] flagRecord = recordStore.getRecord(2);
        if (Integer.parseInt(new String(flagRecord, 0, flagRecord.length)) == 1) {
            for (int i = 0; i < 6; i++) {
                byte[] currentRecord = recordStore.getRecord(9 - i);
                String currentText = new String(currentRecord, 0, currentRecord.length);
                String tmpString2;
                if (i < 5) {
                    byte[] aboveRecord = recordStore.getRecord(9 - i - 1);
                    tmpString2 = new String(aboveRecord, 0, aboveRecord.length);
                } else {
                    tmpString2 = currentText;
                }
                if (score != 0
                  && (score <= Integer.parseInt(ResourceUtil.extractBracketField(tmpString2, 1))
                  && score > Integer.parseInt(ResourceUtil.extractBracketField(currentText, 1))
                  || i == 5 && score > Integer.parseInt(ResourceUtil.extractBracketField(currentText, 1)))) {
                    for (int j = 0; j < i; j++) {
                        byte[] data1 = recordStore.getRecord(9 - j - 1);
                        recordStore.setRecord(9 - j, data1, 0, data1.length);
                    }
                    byte[] data = ("[" + padScore("" + score) + "][" + getDateString() + "]").getBytes();
                    recordStore.setRecord(9 - i, data, 0, data.length);
                    // Setting i to 6 stops after one insertion.
                    i = 6;
                }
            }
        }
    }

    /**
     * The month from Calendar is zero-based. The result has the form YYYY/MM/DD.
     */
    public String getDateString() {
        String result = "";
        Calendar c = Calendar.getInstance();
        result = c.get(Calendar.YEAR) + "/";
        if (c.get(Calendar.MONTH) + 1 < 10) {
            result = result + "0" + (c.get(Calendar.MONTH) + 1) + "/";
        } else {
            result = result + (c.get(Calendar.MONTH) + 1) + "/";
        }
        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
            result = result + "0" + c.get(Calendar.DAY_OF_MONTH);
        } else {
            result = result + c.get(Calendar.DAY_OF_MONTH);
        }
        return result;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    /**
     * Left-pads with zeros to six characters, so "450" becomes "000450"; longer strings come back
     * unchanged.
     */
    public String padScore(String text) {
        String result = "";
        for (int i = 0; i < 6 - text.length(); i++) {
            result += "0";
        }
        result += text;
        return result;
    }

    /**
     * True only when every walker is dead (state 1), and true when the level has none; a walker
     * still in its death hop counts as alive.
     */
    public boolean isAllWalkersDone() {
        boolean allDone = true;
        for (int index = 0; index < walkerCount; index++) {
            if (walkers[index][0] != 1) {
                allDone = false;
                break;
            }
        }
        return allDone;
    }

    /**
     * Loading stages 4 to 9, each filling eight tile slots and moving to the next stage; the
     * checks run from stage 9 down, so one call does one stage. Every call passes the same path,
     * so only the order of the calls tells which image fills which slot, and that order must be
     * kept.
     */
    void loadImages() {
        if (loadProgress == (screenWidth - 40) * 9 / 13) {
            tileImages[15] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[14] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[13] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[12] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[11] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[10] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[9] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[0] = ResourceUtil.loadStreamedImage(resourcePath, true);

            // Stage 9 comes last because it measures images from earlier stages: tile size from
            // slot 1, player from 30, walker from 20, HUD icon from 37. With a 176x208 screen,
            // 16-px tiles and a 64-px background this gives 11 columns, 13 rows and 4 background
            // copies.
            tileWidth = tileImages[1].getWidth();
            tileHeight = tileImages[1].getHeight();
            playerWidth = tileImages[30].getWidth();
            playerHeight = tileImages[30].getHeight();
            backgroundWidth = backgroundImage.getWidth();
            backgroundHeight = backgroundImage.getHeight();
            walkerWidth = tileImages[20].getWidth();
            walkerHeight = tileImages[20].getHeight();
            iconWidth = tileImages[37].getWidth();
            digitWidth = digitImages[1].getWidth();
            bgTileCount = screenWidth / backgroundWidth + 2;
            visibleColumns = screenWidth / tileWidth;
            visibleRows = screenHeight / tileHeight;
            // A resumed game has its map from the save, so it skips stage 11 and ends loading
            // here.
            if (resumedGame) {
                loadProgress = (screenWidth - 40) * 12 / 13;
                mapReady = true;
            } else {
                loadProgress = (screenWidth - 40) * 11 / 13;
            }
        }
        if (loadProgress == (screenWidth - 40) * 8 / 13) {
            tileImages[22] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[21] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[20] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[19] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[1] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[18] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[17] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[16] = ResourceUtil.loadStreamedImage(resourcePath, false);
            loadProgress = (screenWidth - 40) * 9 / 13;
        }
        if (loadProgress == (screenWidth - 40) * 7 / 13) {
            tileImages[29] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[2] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[28] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[27] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[26] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[25] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[24] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[23] = ResourceUtil.loadStreamedImage(resourcePath, false);
            loadProgress = (screenWidth - 40) * 8 / 13;
        }
        if (loadProgress == (screenWidth - 40) * 6 / 13) {
            tileImages[37] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[36] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[35] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[34] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[33] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[32] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[31] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[30] = ResourceUtil.loadStreamedImage(resourcePath, false);
            loadProgress = (screenWidth - 40) * 7 / 13;
        }
        if (loadProgress == (screenWidth - 40) * 5 / 13) {
            tileImages[44] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[43] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[42] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[41] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[40] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[39] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[3] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[38] = ResourceUtil.loadStreamedImage(resourcePath, false);
            loadProgress = (screenWidth - 40) * 6 / 13;
        }
        if (loadProgress == (screenWidth - 40) * 4 / 13) {
            tileImages[8] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[6] = ResourceUtil.loadStreamedImage(resourcePath, false);
            // Codes 7 and 8 are drawn with one shared image.
            tileImages[7] = tileImages[6];
            tileImages[5] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[4] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[47] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[46] = ResourceUtil.loadStreamedImage(resourcePath, false);
            tileImages[45] = ResourceUtil.loadStreamedImage(resourcePath, false);
            loadProgress = (screenWidth - 40) * 5 / 13;
        }
    }

    /**
     * type is 1-based: type 1 uses backgroundOffsets[0].
     */
    Image loadBackground(int type) {
        loadedBackground = ResourceUtil.loadSizedImage("/bg.bin", backgroundOffsets[type - 1]);
        return loadedBackground;
    }

    /**
     * Cuts /font.png, a strip of 8-px cells, into 36 8x8 images, cell i taken from x = 8 * i; slot
     * 36 keeps the whole strip. Each cell is a new DirectUtils image filled with ARGB 0, so pixels
     * the strip leaves unpainted stay transparent. The first ten cells are the digits the HUD
     * uses.
     */
    Image[] createFontImages() {
        Image[] allLetters = new Image[37];
        try {
            allLetters[36] = Image.createImage("/font.png");
        } catch (Exception _ex) {
            System.out.println("load font.png err!");
        }
        for (int i = 0; i < 36; i++) {
            allLetters[i] = DirectUtils.createImage(8, 8, 0);
            allLetters[i].getGraphics().drawImage(allLetters[36], -(8 * i), 0, 20);
        }
        return allLetters;
    }

    /**
     * Yes sits bottom left and no bottom right (anchors 36 and 40, BOTTOM with LEFT or RIGHT),
     * matching the -6 and -7 keys in onKeyPressed; the question bounces down from a quarter of the
     * screen.
     */
    public void renderQuitPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255);
        for (int i = 0; i < 4; i++) {
            g.drawRect(i, i, screenWidth - i * 2, screenHeight - i * 2);
        }
        ResourceUtil.drawShadowedString(g, textProvider.getString("MyOption.no"), Screen.width - 5, Screen.height - 5, 40, 0xFDC501, 0x55C501);
        ResourceUtil.drawShadowedString(g, textProvider.getString("MyOption.yes"), 8, Screen.height - 5, 36, 0xFDC501, 0x55C501);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        String text = textProvider.getString("MyGame.quit");
        bounceIndex++;
        if (bounceIndex >= bounceOffsets.length) {
            bounceIndex = bounceOffsets.length - 1;
        }
        ResourceUtil.drawShadowedString(g, text, Screen.centerX, Screen.height / 4 + bounceOffsets[bounceIndex], 17, 0xFDC501, 0xff0000);
    }

    /**
     * Kills the first walker whose tile lies within one column and one row of (col, row), using
     * its current offsets: for col 10 the walker's column must be 9, 10 or 11. It dies at once
     * with no hop, scoring 35, and the loop stops at the first walker in range even if that one
     * was already dead.
     */
    public void hitWalker(int col, int row) {
        for (int i = 0; i < walkerCount; i++) {
            if (((walkers[i][1] * tileWidth + walkers[i][4]) / tileWidth <= col - 2)
              || ((walkers[i][1] * tileWidth + walkers[i][4]) / tileWidth >= col + 2)
              || ((walkers[i][2] * tileHeight + walkers[i][5] + (tileHeight - walkerHeight)) / tileHeight >= row + 2)
              || ((walkers[i][2] * tileHeight + walkers[i][5] + (tileHeight - walkerHeight)) / tileHeight <= row - 2)) {
                continue;
            }
            if (walkers[i][0] != 1) {
                walkers[i][0] = 1;
                score += 35;
                totalScore += 35;
                if (particleIndex > 9) {
                    particleIndex = 0;
                }
                particles[particleIndex][0] = 2;
                particles[particleIndex][1] = walkers[i][1] * tileWidth + walkers[i][4];
                particles[particleIndex][2] = (walkers[i][2] * tileHeight - scrollY
                  + walkers[i][5] + (tileHeight - walkerHeight));
                if (isOnScreen(particles[particleIndex][1] - scrollX, particles[particleIndex][2])) {
                    particlesActive = true;
                    particles[particleIndex][0] = 1;
                    shotsHit += 1;
                    walkersKilled += 1;
                }
                particleIndex += 1;
            }
            break;
        }
    }
}
