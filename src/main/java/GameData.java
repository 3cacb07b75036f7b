/*
 * Runs one level of a top-down stealth game on a grid of 10-pixel cells, plus the stat-upgrade
 * menu shown before play. loadLevel parses resource 15 into static arrays: the tile grid, enemy
 * types and patrols, area triggers, removal events and tile flags. startLevel then resets
 * per-level state and centres the camera, and createRenderer builds mapRenderer around that
 * centre, so that call order is required. Each frame, update runs player movement, enemy AI, enemy
 * vision, the player's attack, enemy attacks and the message queue in that fixed order, all
 * reading and writing the same static fields. onKey and onKeyReleased only set flags for update
 * to consume, and paint draws the map, sprites, bars and status strip, or the stat menu when
 * gameMode is 0.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and nearly every method is static, so only one level is live at a time; the instance
 * methods handle input, painting and screen switches, passing this object to GameMain.
 */
public final class GameData extends Widget {
    /**
     * Side length of the square window spreadAlert may flood; initLevel sets it to 11, and because
     * floods start at local cell (5,5) they reach at most 5 cells from the source along each axis.
     */
    public static int gridSize;
    /**
     * gridSize squared, the length of lineVisited, which alertFromEnemy and updateLineOfSight
     * clear before every flood.
     */
    public static int cellCount;
    /**
     * Pixel margin resolveCollision keeps between an actor's centre and the edge of a blocking
     * neighbour cell; with 10-pixel cells and a margin of 4, a centre never gets closer than 4
     * pixels to a clamping wall.
     */
    public static int padding;
    /**
     * Number of blast frames: drawCursor shows sprite 171 plus cursorFrame while cursorTimer runs,
     * and the timer stops once cursorFrame reaches this count, so the blast lasts about 5 x 100
     * ms.
     */
    public static int animFrames;
    /**
     * Four upgrade levels from 0 to 5: index 0 feeds weaponBonus and the hit chance, index 1 gives
     * maxEnergy as level*4+20, index 2 gives maxSpeed as level*6+80, and index 3 is the number of
     * cursor charges left, one spent per placement in actionMode 1.
     */
    public static byte[] playerStats;
    /**
     * Coin price of one level of the playerStats entry with the same index, charged when the menu
     * raises a level and refunded when it lowers one.
     */
    public static final int[] statCosts = {1500, 1500, 1000, 250};
    /**
     * Ids a cell takes while an actor stands on it if its resting id is the matching tileKey
     * value; the owner form of setTileAt writes them and releaseTile writes the key ids back.
     */
    public static int tileDoorRed;
    public static int tileDoorBlue;
    public static int tileDoorGreen;
    public static int tileDoorYellow;
    /**
     * Resting ids of occupiable cells; when a trigger or event writes one of these, applyTileType
     * resets the cell above to tileIdBase plus 1, 4, 7 or 10, the same values releaseTile
     * restores.
     */
    public static int tileKeyRed;
    public static int tileKeyBlue;
    public static int tileKeyGreen;
    public static int tileKeyYellow;
    /**
     * When a trigger or event writes one of these ids, applyTileType sets the cell above to
     * tileIdBase plus 2, 5, 8 or 11.
     */
    public static int tileGemRed;
    public static int tileGemBlue;
    public static int tileGemGreen;
    public static int tileGemYellow;
    /**
     * Screen position of the map viewport's top-left corner; it stays 0 unless the constructor
     * trims the view and centres it.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Viewport size in pixels; a 20-pixel status strip is drawn right below viewHeight, and
     * updateCamera keeps the camera centre at least half this size away from each map edge.
     */
    public static int viewWidth = 128;
    public static int viewHeight = 107;
    // 9x9 vision cone for straight facings, enemy at column 4, row 3
    public static final byte[] straightCone = {
        0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 2, 2, 2, 0, 0, 0,
        0, 0, 2, 1, 1, 1, 2, 0, 0,
        0, 0, 2, 1, 1, 1, 2, 0, 0,
        0, 0, 2, 5, 5, 5, 2, 0, 0,
        0, 0, 3, 3, 3, 3, 3, 0, 0,
        0, 3, 3, 3, 3, 3, 3, 3, 0,
        0, 4, 4, 4, 4, 4, 4, 4, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0};
    // 9x9 vision cone for diagonal facings, enemy at column 6, row 2
    public static final byte[] diagonalCone = {
        0, 0, 0, 0, 0, 2, 2, 2, 0,
        0, 0, 0, 0, 2, 1, 1, 1, 2,
        0, 0, 4, 3, 3, 5, 1, 1, 2,
        0, 0, 4, 3, 3, 5, 5, 1, 2,
        0, 0, 4, 3, 3, 3, 3, 2, 0,
        0, 0, 4, 4, 3, 3, 3, 0, 0,
        0, 0, 0, 4, 4, 4, 4, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Maps a cell offset of at most 4 per axis to a facing: the row is 4 plus the row offset, the
     * column 4 plus the column offset, and values run 0 up, 2 right, 4 down, 6 left with the odd
     * values between. A target 4 cells to the right on the same row reads row 4, column 8, which
     * holds 2.
     */
    public static final byte[] directionTable = {
        7, 7, 7, 0, 0, 0, 1, 1, 1,
        7, 7, 7, 0, 0, 0, 1, 1, 1,
        7, 7, 7, 7, 0, 1, 1, 1, 1,
        6, 6, 7, 7, 0, 1, 1, 2, 2,
        6, 6, 6, 6, 0, 2, 2, 2, 2,
        6, 6, 5, 5, 4, 3, 3, 2, 2,
        5, 5, 5, 5, 4, 3, 3, 3, 3,
        5, 5, 5, 4, 4, 4, 3, 3, 3,
        5, 5, 5, 4, 4, 4, 3, 3, 3};

    /**
     * Base damage by distance 0 to 4 as returned by lineOfSightDistance; every caller passes a
     * sight distance that vision or the blast has already limited to 4 or less.
     */
    public static final byte[] damageTable = {6, 6, 4, 2, 1};
    /**
     * Percent chance to hit by distance; rollDamage compares a roll of 0 to 100 against this plus
     * the attacker's level times the distance.
     */
    public static final byte[] hitChanceTable = {100, 100, 80, 60, 40};
    /**
     * Ids that set onSafeTile: a cell matches when its own id equals an entry, or, for composite
     * ids, when its first lookup sprite id does. Tile ids are read as 0 to 255, so the -1 entries
     * never match.
     */
    public static final int[] walkableTileIds = {
        100, 103, 104, 106, 108, 109, 110, 111,
        112, 121, 124, 125, 127, 129, 130, 131,
        132, 133, 151, 154, 155, 157, 159, 160,
        161, 162, 163, 85, -1, -1, -1, -1,
        -1, -1, -1
    };
    /**
     * One flag per cell for the flag-2 region last flooded from the player's cell; isHidden and
     * drawForegroundColumn use it to tell which region cells are revealed.
     */
    public static boolean[] visitedCells;
    /**
     * Deepest row reached by the latest floodIndoor run.
     */
    public static byte maxVisitedRow;
    /**
     * A* cost from the start in tenths of a cell: each straight step adds 10 and each diagonal 14.
     */
    public static short[] pathCost;
    /**
     * A* estimate as the Manhattan distance to the goal in whole cells; heap order uses
     * distance*10 plus cost so both terms are in tenths.
     */
    public static byte[] pathDistance;
    /**
     * Predecessor of each reached cell; the start points at itself, which is how pathLength and
     * buildPatrolPath know where to stop walking back.
     */
    public static short[] pathParent;
    /**
     * Binary min-heap of open cell indexes kept from slot 1; the array holds cells+2 slots because
     * slot 0 is unused and a pop reads the slot just past the last.
     */
    public static short[] pathHeap;
    /**
     * Per-cell search state: 0 not seen, 2 waiting in the open heap, 1 closed.
     */
    public static byte[] pathState;
    /**
     * Cell where the last findPath ended: the goal when it was reached, otherwise still the start
     * cell.
     */
    public static short pathTarget;
    public static int pathVisitCount;
    public static int pathHeapSize;
    /**
     * Held directions as bits: 1 up, 2 down, 4 left, 8 right; diagonal keys set two bits at once,
     * and onKeyReleased clears them the same way.
     */
    public static int keyFlags = 0;
    /**
     * While true, update and paint return at once; pause and resume set it.
     */
    private static boolean paused;
    /**
     * Current stage; stages 0, 1, 4, 5, 6 and 9 get special handling in several places below. It
     * is -1 before the first level starts.
     */
    public static int stageIndex = -1;
    /**
     * Set when the death spin ends; the next update calls restartLevel instead of running the
     * frame.
     */
    private static boolean exitRequested;
    /**
     * Set by trigger or event actions 7 and 8, or by cheats; update turns it into quitRequested
     * once the results are shown and the queue is empty.
     */
    private static boolean levelComplete;
    /**
     * Per-tile-id bit flags from the level data. As used here: 1 lets actors enter, 2 marks the
     * region type flooded by floodIndoor and tested by isHidden, 4 lets a blast replace the tile,
     * 8 reacts to pushing up, 0x10 marks occupiable cells, 0x20 lets sight through, 0x40 makes a
     * blocked neighbour clamp movement, 0x80 marks tiles redrawn over sprites.
     */
    public static byte[] tileFlags;
    /**
     * Two sprite ids per composite tile id, at (id - tileIdBase)*2 and the byte after; only ids at
     * or above tileIdBase have entries.
     */
    public static byte[] tileLookup;
    /**
     * Map renderer; releaseRenderer drops it and createRenderer rebuilds it, and it must exist
     * before any update or paint that draws tiles.
     */
    public static TiledImageRenderer mapRenderer;
    /**
     * Row-major tile ids, one byte per cell at row*gridWidth+col, read back as 0 to 255.
     */
    public static byte[] tileGrid;
    /**
     * Map size in cells; being bytes, each is at most 127.
     */
    public static byte gridWidth;
    public static byte gridHeight;
    /**
     * Player centre in map pixels, the integer part of the 16.16 fields; dividing by 10 gives the
     * cell.
     */
    private static int playerX;
    private static int playerY;
    // 16.16 fixed point
    private static int playerXFixed;
    private static int playerYFixed;
    /**
     * Player cell, committed after each move from the fixed-point position.
     */
    private static byte playerCol;
    private static byte playerRow;
    /**
     * Player facing, 0 up and clockwise to 7 up-left; set from the movement direction, turned
     * toward the target while armed, and stepped round during the death spin.
     */
    private static byte facingDir;
    /**
     * Facing when the last shot was fired; update cancels the shot flash once the player has
     * turned away from it.
     */
    private static byte lastFacing;
    /**
     * Current energy; reaching 0 or less from any damage source calls killPlayer.
     */
    private static byte energy;
    private static byte maxEnergy;
    /**
     * Set while the player stands on a tileDoorGreen or tileDoorYellow cell; while it is set,
     * isHidden stops hiding cells outside the flooded region.
     */
    public static boolean cameraLocked;
    /**
     * Coin balance: spent and refunded on the menu, raised by the level results and saved by
     * finishLevel.
     */
    public static short coins;
    /**
     * Count from trigger and event action 2, capped at 9; each use in actionMode 2 restores 10
     * energy.
     */
    private static byte ammo;
    /**
     * Player speed in the same units as the enemy speeds; both the leg-frame period and the step
     * size scale with it.
     */
    private static short maxSpeed;
    /**
     * Steps taken by the death spin; the twelfth ends it.
     */
    private static byte turnCount;
    /**
     * Selected action: 0 attack, 1 place or detonate a cursor charge, 2 spend ammo for energy. The
     * menu key cycles through the ones currently usable.
     */
    private static byte actionMode;
    /**
     * True while any direction key is held and cleared when none is; vision only lets cone level 2
     * notice the player while it is set.
     */
    private static boolean inCombat;
    /**
     * Toggled by the action key in actionMode 0 and also set by every enemy shot; while true the
     * player turns to the chosen target and fires whenever the cooldown allows.
     */
    private static boolean attackReady;
    /**
     * True when the player's cell matches walkableTileIds; it softens detection at cone levels 3
     * and 4 and makes drawPlayer add the weapon sprite.
     */
    private static boolean onSafeTile;
    /**
     * Milliseconds toward the next leg frame; one frame lasts 7000/maxSpeed ms, so 87 ms at speed
     * 80.
     */
    private static int moveTimer;
    /**
     * Milliseconds before the player may fire again; each shot sets it to 500.
     */
    private static int cooldownTimer;
    private static byte animFrame;
    /**
     * Enemy chosen by updatePlayerAttack this frame, or -1; drawHealthBars shows its bar and
     * drawEnemies gives it the corner marks.
     */
    private static int targetEnemy;
    private static boolean attackStarted;
    private static boolean menuPressed;
    /**
     * Cell and pixel position of the placed charge, copied from the player when placed; they do
     * not change afterwards.
     */
    private static byte cursorCol;
    private static byte cursorRow;
    private static int cursorX;
    private static int cursorY;
    /**
     * Grid index of the occupiable cell the player is on, or -1.
     */
    private static short heldItemTile;
    /**
     * Blast clock: 0 idle; otherwise it counts up from 1 and advances cursorFrame every 100 ms.
     */
    private static int cursorTimer;
    /**
     * 0 while alive; killPlayer sets it to 1, after which updatePlayerTurn runs the death spin
     * instead of movement and most other systems stand still.
     */
    private static int phaseTimer;
    private static boolean cursorActive;
    private static byte cursorFrame;
    /**
     * Set when moving straight up into a flag-8 cell turned it into tile 7; the player sprite is
     * not drawn and movement waits for the down key.
     */
    private static boolean pendingPush;
    /**
     * True while the player stands on a flag-2 cell; a change triggers a region flood when
     * entering and a full map redraw either way.
     */
    public static boolean playerIndoors;
    /**
     * True while any active enemy is in mode 1 or 2; the player's energy bar is drawn only then,
     * and ammo can't be used.
     */
    private static boolean enemyBlocking;
    /**
     * Set together with pendingPush when no enemy is hunting; while set, updateEnemyVision gives
     * every enemy a distance of -1, so none can see the player.
     */
    private static boolean interactPending;
    /**
     * Set by updateWaiting when the player is unhunted, still, on an onSafeTile cell and not
     * firing; it shields against cone levels 3 and 4 and stops enemy shots.
     */
    private static boolean waitingForEnemy;
    /**
     * Shot flash clock: advances hitFlashFrame every 80 ms and stops after three frames.
     */
    private static short hitFlashTimer;
    private static byte hitFlashFrame;
    /**
     * Area triggers: an inclusive cell rectangle, flags (bit 2 armed, bit 1 one-shot) and a list
     * of 4-byte actions, all indexed by trigger number.
     */
    private static byte[] triggerIds;
    private static byte[] triggerMinX;
    private static byte[] triggerMinY;
    private static byte[] triggerMaxX;
    private static byte[] triggerMaxY;
    private static byte[] triggerFlags;
    private static byte[][] triggerActions;
    /**
     * Events run by removeEnemy; each id is compared with the removed enemy's index, and each
     * carries a list of 4-byte actions like the triggers.
     */
    private static byte[] eventIds;
    private static byte[][] eventActions;
    /**
     * Enemy centres in map pixels, the integer part of fixedX and fixedY, used for drawing.
     */
    private static int[] enemyX;
    private static int[] enemyY;
    /**
     * Enemy centres in 16.16 fixed point, advanced by moveEnemy.
     */
    private static int[] fixedX;
    private static int[] fixedY;
    /**
     * Enemy cells, updated by moveEnemy and compared against route cells to decide when a step is
     * done.
     */
    private static byte[] enemyCol;
    private static byte[] enemyRow;
    /**
     * Cell an enemy ordered by trigger action 3 keeps walking toward; phase 6 replans until the
     * enemy stands on it.
     */
    private static byte[] returnCol;
    private static byte[] returnRow;
    /**
     * Index into patrolCols and patrolRows of the route cell the enemy is heading to.
     */
    private static byte[] pathStep;
    private static byte[] enemyHp;
    /**
     * Index into the per-type tables such as enemyMaxHp and enemyChaseSpeed.
     */
    private static byte[] enemyType;
    private static byte[] enemySpawnId;
    /**
     * Current waypoint in patrolPaths, counted in whole waypoints.
     */
    private static byte[] patrolIndex;
    /**
     * 0 active, 1 removed, 2 idle (not updated, not seeing, not reached by floods until woken), 3
     * dying spin.
     */
    private static byte[] enemyState;
    /**
     * Awareness: 0 patrolling with enemyPhase, 1 investigating with chaseState, 2 alerted with
     * alertState.
     */
    private static byte[] enemyMode;
    /**
     * Patrol sub-state while in mode 0; updateEnemies describes each value.
     */
    private static byte[] enemyPhase;
    /**
     * Sub-state for mode 1: 5 just noticed, 1 notified by another, 0 plan, 2 walk, 3 no route, 4
     * look around.
     */
    private static byte[] chaseState;
    /**
     * Sub-state for mode 2: 5 just spotted, 3 notified by another, 0 plan, 1 walk, 2 no route, 4
     * look around.
     */
    private static byte[] alertState;
    /**
     * Counts look-around turns or dying-spin steps.
     */
    private static byte[] stateCounter;
    private static boolean[] enemyEngaged;
    private static boolean[] enemyFired;
    /**
     * True on frames where moveEnemy ran, so drawEnemies animates the legs.
     */
    private static boolean[] enemyStepped;
    /**
     * Enemy facing, same 0 to 7 scheme as the player.
     */
    private static byte[] enemyFacing;
    /**
     * Per-enemy milliseconds for waits, reaction pauses and spins; each state resets it when
     * entered.
     */
    private static int[] enemyTimer;
    private static int[] enemyCooldown;
    /**
     * Cone level of the player's cell at the last full vision check, 0 when outside the cone; used
     * again between checks.
     */
    private static byte[] enemyConeLevel;
    /**
     * Waypoints, four bytes each: column, row, wait in units of 100 ms, and facing while waiting.
     */
    private static byte[][] patrolPaths;
    /**
     * Route copied from the last findPath, 16 slots of which buildPatrolPath fills at most 15;
     * patrolLength holds how many are used.
     */
    private static byte[][] patrolCols;
    private static byte[][] patrolRows;
    private static byte[] patrolLength;
    private static int[] enemyMoveTimer;
    private static byte[] enemyFrame;
    /**
     * Grid index of the occupiable cell this enemy stands on, or -1.
     */
    private static short[] enemyItemTile;
    private static byte enemyCount;
    /**
     * Cell where enemies last knew the player to be; planning in modes 1 and 2 aims around it.
     */
    private static byte lastPlayerCol;
    private static byte lastPlayerRow;
    /**
     * Cleared at each full vision check and set whenever an enemy sees the player clearly or
     * engages; a hunted player can't start the tile-7 state unseen.
     */
    private static boolean playerHunted;
    /**
     * Set when an enemy steps onto a tileDoorGreen or tileDoorYellow cell and cleared when it
     * steps off; passed to isHidden as its bypass flag.
     */
    private static boolean[] enemyHidden;
    /**
     * Direction the player last moved out of the last known cell, one of 0, 2, 4, 6; alerted
     * enemies use it to aim two cells ahead.
     */
    private static byte lastDirection;
    /**
     * Firing flash clock for each enemy, run like hitFlashTimer.
     */
    private static short[] enemyAlertTimer;
    private static byte[] enemyAlertFrame;
    /**
     * Per-type stats read from the level data.
     */
    private static byte[] enemyMaxHp;
    private static byte[] enemyAttack;
    /**
     * Per-type base sprite id; drawEnemies adds 0 to 7 to it for the facing.
     */
    private static short[] enemySpriteBase;
    /**
     * Per-type speeds stored as bytes; moveEnemy reads them as 0 to 255.
     */
    private static byte[] enemyChaseSpeed;
    private static byte[] enemyPatrolSpeed;
    /**
     * Per-type flag: removing such an enemy sets bossDefeated, and its full alerts don't raise
     * rankingTier.
     */
    private static boolean[] enemyBoss;
    private static byte enemyTypeCount;
    private static byte triggerCount;
    private static byte eventCount;
    /**
     * Camera centre in map pixels at [0] and [1], and the previous centre at [2] and [3] so
     * mapRenderer.renderScrollDelta can draw only the change.
     */
    private static int[] cameraView = {0, 0, 0, 0};
    /**
     * Set when the status strip must be repainted; drawStatusBar clears it after drawing.
     */
    public static boolean screenDirty;
    /**
     * First composite tile id, one past the last static id; ids at or above it go through
     * tileLookup.
     */
    public static int tileIdBase;
    /**
     * Set by the action key and consumed once by the next updatePlayerTurn.
     */
    private static boolean moveRequested;
    /**
     * Per-enemy sight distance 0 to 4 to the player, or -1 when blocked, out of range or blinded.
     */
    private static byte[] enemyTargetDist;
    /**
     * True on frames where the player entered a new cell; alerted enemies drop and redo their
     * plans.
     */
    private static boolean pathChanged;
    /**
     * Set when anything changed cell or an enemy turned; updateEnemyVision runs the full cone
     * check only when set.
     */
    private static boolean needRedraw;
    /**
     * Milliseconds during which updateEnemyVision skips re-noticing after a detection; detections
     * set it to 300.
     */
    private static int blockedTimer;
    /**
     * Visited marks for spreadAlert, indexed by the window-local cell rather than the map cell.
     */
    public static boolean[] lineVisited;
    /**
     * Output pair of resolveCollision: the resolved fixed-point x and y.
     */
    public static int[] collisionResult;
    public static boolean bossDefeated;
    /**
     * 0 for the stat menu before play, 1 during play.
     */
    public static byte gameMode;
    /**
     * Selected stat row on the menu, 0 to 3, wrapping both ways.
     */
    public static byte menuCursor;
    /**
     * Clock for the rising damage marker, 1 to 1300 ms; damageNumberEnemy is the enemy it floats
     * above.
     */
    public static int damageNumberTimer;
    public static int damageNumberEnemy;
    private static boolean victoryShown;
    private static boolean quitRequested;
    /**
     * Results counters: kills earn 50 coins each, triple hits on unaware enemies 20 each.
     */
    private static byte killCount;
    private static byte hitCount;
    /**
     * Times a non-boss enemy spread a full alert; 0 to 4 give a stealth bonus of 640 down to 80,
     * higher gives none.
     */
    private static byte rankingTier;
    private static int blinkTimer;
    private static boolean blinkOn;
    private static boolean introShown;
    public static boolean needsBackdrop;
    /**
     * Message id the next menu update shows, or -1.
     */
    public static int pendingMessage;
    /**
     * Stage 6 only: 0 before the first push into a flag-8 cell, 1 while that push runs its
     * triggers, 2 afterwards.
     */
    private static byte trapState;
    public static Widget currentScreen;
    /**
     * Set by restartLevel so initLevel keeps the current coins and stats instead of the saved
     * ones.
     */
    public static boolean restoredFromSave;
    /**
     * When 1, the stage music restarts as soon as no enemy is aware.
     */
    public static byte stageMusicPending;
    /**
     * Stage 5 only: trigger 20 sets 1, and when its message is the last one shown it becomes 2,
     * after which paint shows only the background.
     */
    private static byte tutorialStep;
    /**
     * Stage 4 only: tile write held back from trigger 8's second action for processMessages; -1
     * when none.
     */
    private static byte pendingEventCol;
    private static byte pendingEventRow;
    private static short pendingEventValue;
    private static boolean playing;
    private static short attackTimer;
    /**
     * Five key codes set by initLevel and matched in onKey; cheatProgress counts keys matched
     * so far.
     */
    private static byte[] cheatCode;
    private static byte cheatProgress;
    /**
     * Charge count when play started, restored by restartLevel so a retry doesn't lose charges.
     */
    private static byte savedCharges;

    /**
     * Smallest and largest message ids seen in action 1 while loading; the minimum only counts ids
     * above 66.
     */
    public static int minMessageId;
    public static int maxMessageId;
    public static Font uiFont;
    /**
     * Pending message ids, at most 12; recordItem drops new ones when full.
     */
    public static int[] messageQueue = new int[12];
    public static int messageCount;
    public static int messagesShown;
    /**
     * Icon shown beside a message; 0 shows the text alone.
     */
    public static int[] messageIcon = {0};

    /**
     * Caps the view at 200 by 220 pixels, centring it by half the excess, then forces an even
     * height. With the defaults 128 and 107 both excesses are negative, so the offsets stay 0 and
     * only the parity step runs, making the height 106; a width of 240 would become 200 with
     * offsetX 20.
     */
    public GameData() {
        initTileIds();
        padding = 4;
        animFrames = 5;
        int widthOver = viewWidth - 200;
        int heightOver = viewHeight - 240 + 20;
        if (widthOver > 0) {
            viewWidth -= widthOver;
            offsetX = widthOver >> 1;
        }
        if (heightOver > 0) {
            viewHeight -= heightOver;
            offsetY = heightOver >> 1;
        }
        if (viewHeight % 2 != 0) viewHeight--;
        // initLevel and the menu write into this array, so the constructor must run before either.
        playerStats = new byte[4];
    }

    private static void initTileIds() {
        tileDoorRed = 58;
        tileDoorBlue = 69;
        tileDoorGreen = 63;
        tileDoorYellow = 74;
        tileKeyRed = 56;
        tileKeyBlue = 67;
        tileKeyGreen = 61;
        tileKeyYellow = 72;
        tileGemRed = 57;
        tileGemBlue = 68;
        tileGemGreen = 62;
        tileGemYellow = 73;
    }

    /**
     * Bounds-checked read; returns -1 off the grid, so callers that index tileFlags with the
     * result must check bounds first.
     */
    public static final int tileAt(byte x, byte y) {
        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
            return tileGrid[y * gridWidth + x] & 255;
        }
        return -1;
    }

    /**
     * Unchecked read by grid index.
     */
    public static final int tileAtIndex(int index) {
        return tileGrid[index] & 255;
    }
    /**
     * First sprite id of a composite tile; valid only when the cell's id is at or above
     * tileIdBase.
     */
    public static final int spriteIdAt(byte x, byte y){
        return tileLookup[(tileAt(x,y)-tileIdBase)<<1]&255;
    }
    public static final int spriteIdAtIndex(int index){
        return tileLookup[(index-tileIdBase)<<1]&255;
    }
    /**
     * Second sprite id of a composite tile, with the same precondition as spriteIdAt.
     */
    public static final int spriteIdSecondAt(byte x, byte y){
        return tileLookup[((tileAt(x,y)-tileIdBase)<<1)+1]&255;
    }
    public static final int spriteIdSecondAtIndex(int index){
        return tileLookup[((index-tileIdBase)<<1)+1]&255;
    }

    /**
     * Stores the low 8 bits, which tileAt reads back as 0 to 255. Calls with byte coordinates pick
     * this form; calls with int coordinates pick the occupancy form further down.
     */
    public static final void setTileAt(byte x, byte y, int tile) {
        tileGrid[y * gridWidth + x] = (byte) tile;
    }


    public static final void setTileAtIndex(int index, int tile) {
        tileGrid[index] = (byte) tile;
    }

    /**
     * Player half of a frame: aware-enemy check, the queued action and menu key, the short
     * animation timers, then either movement with collision, cell-entry effects and camera scroll,
     * or the death spin. The timers run before movement, so the early returns inside movement
     * never stop them.
     */
    private static void updatePlayerTurn(int elapsed) {
        pathChanged = false;
        enemyBlocking = false;
        boolean wasIndoor = playerIndoors;
        boolean leftHiddenTile = false;
        boolean enteredHiddenTile = false;
        // enemyBlocking is true when at least one active enemy is in mode 1 or 2.
        for (int n = 0; n < enemyCount; n++) {
            if (enemyMode[n] != 0 && enemyState[n] == 0) {
                enemyBlocking = true;
                break;
            }
        }
        // Once no enemy is aware, a stageMusicPending of 1 restarts the stage music and clears
        // itself.
        if (!enemyBlocking && stageMusicPending == 1) {
            MidiPlayer.playSound(GameController.musicIds[stageIndex], -1);
            stageMusicPending = 0;
        }
        // The action key does one thing per press, chosen by actionMode, then requests a status
        // repaint.
        if (moveRequested) {
            if (actionMode == 0) {
                attackReady = !attackReady;
            } else if (actionMode == 1) {
                if (cursorActive) {
                    // detonate at the cursor
                    cursorActive = false;
                    // Detonating with no charges left falls back to attack mode.
                    if (playerStats[3] == 0) {
                        actionMode = 0;
                        screenDirty = true;
                    }
                    // Starts the blast animation drawn by drawCursor.
                    cursorTimer = 1;
                    // 3x3 box around the cursor clamped to the grid; at column 0 it spans only
                    // columns 0 and 1.
                    byte minCol;
                    if ((minCol = (byte) (cursorCol - 1)) < 0) {
                        minCol = 0;
                    }
                    byte maxCol;
                    if ((maxCol = (byte) (cursorCol + 1)) >= gridWidth) {
                        maxCol = (byte) (gridWidth - 1);
                    }
                    byte minRow;
                    if ((minRow = (byte) (cursorRow - 1)) < 0) {
                        minRow = 0;
                    }
                    byte maxRow;
                    if ((maxRow = (byte) (cursorRow + 1)) >= gridHeight) {
                        maxRow = (byte) (gridHeight - 1);
                    }
                    for (byte row = minRow; row <= maxRow; row++) {
                        for (byte col = minCol; col <= maxCol; col++) {
                            byte dist;
                            // A cell is blasted when sight reaches it within distance 1 and its
                            // flags have 4 set and 1 clear; it becomes spriteIdAt of itself, which
                            // reads tileLookup and so relies on the id being composite.
                            if ((dist = lineOfSightDistance(col, row, cursorCol, cursorRow)) <= 1 && dist != -1
                                    && (tileFlags[tileAt(col, row)] & 4) != 0
                                    && (tileFlags[tileAt(col, row)] & 1) == 0) {
                                setTileAt(col, row, spriteIdAt(col, row));
                                mapRenderer.drawIfOverlapping(col * 10, row * 10, col * 10 + 10, row * 10 + 10,
                                        cameraView[0], cameraView[1]);
                                // A walkable flag-4 tile directly above a blasted cell is replaced
                                // the same way and redrawn.
                                if (row > 0 && (tileFlags[tileAt(col, (byte) (row - 1))] & 1) != 0
                                        && (tileFlags[tileAt(col, (byte) (row - 1))] & 4) != 0) {
                                    setTileAt(col, (byte) (row - 1), spriteIdAt(col, (byte) (row - 1)));
                                    mapRenderer.drawIfOverlapping(col * 10, (row - 1) * 10, col * 10 + 10,
                                            (row - 1) * 10 + 10, cameraView[0], cameraView[1]);
                                }
                            }
                        }
                    }
                    // Enemies not removed or dying within distance 1 take (damageTable[d] +
                    // nextRandom()%2)*3; with the roll at 0 or 1 that is 18 or 21 at both distance
                    // 0 and 1.
                    for (int n = 0; n < enemyCount; n++) {
                        byte dist;
                        int damage;
                        if (enemyState[n] != 1 && enemyState[n] != 3
                                && (dist = lineOfSightDistance(enemyCol[n], enemyRow[n], cursorCol, cursorRow)) <= 1
                                && dist != -1
                                && (damage = (damageTable[dist] + GameController.nextRandom() % 2) * 3) > 0) {
                            enemyHp[n] -= damage;
                            if (enemyHp[n] <= 0) {
                                killEnemy(n);
                            }
                        }
                    }
                    byte dist;
                    int damage;
                    // The blast hurts the player by the same rule when the player is within
                    // distance 1, and can start the death spin.
                    if ((dist = lineOfSightDistance(playerCol, playerRow, cursorCol, cursorRow)) <= 1 && dist != -1
                            && (damage = (damageTable[dist] + GameController.nextRandom() % 2) * 3) > 0) {
                        energy -= damage;
                        if (energy <= 0) {
                            killPlayer();
                        }
                    }
                    // Moves the enemies' last known cell to the blast and draws patrolling enemies
                    // within the flood window to investigate it.
                    updateLineOfSight(cursorCol, cursorRow);
                } else if (playerStats[3] > 0 && !pendingPush) {
                    playerStats[3]--;
                    cursorActive = true;
                    cursorCol = playerCol;
                    cursorRow = playerRow;
                    cursorX = playerX;
                    cursorY = playerY;
                    cursorTimer = 0;
                    cursorFrame = 0;
                }
            } else if (actionMode == 2 && ammo > 0 && energy < maxEnergy && !enemyBlocking) {
                attackTimer = 1;
                ammo--;
                energy += 10;
                if (energy > maxEnergy) {
                    energy = maxEnergy;
                }
            }
            moveRequested = false;
            screenDirty = true;
        }
        // The menu key cycles actionMode 0, 1, 2 and back, skipping 1 without charges or a placed
        // charge and 2 without ammo; with no charges and 2 ammo, mode 0 goes straight to 2. Stage
        // 6 ignores the key.
        if (menuPressed && stageIndex != 6) {
            byte previousMode = actionMode;
            menuPressed = false;
            screenDirty = true;
            actionMode++;
            if (actionMode == 1 && playerStats[3] < 1 && !cursorActive) {
                actionMode++;
            }
            if (actionMode == 2 && ammo < 1) {
                actionMode++;
            }
            if (actionMode == 3) {
                actionMode = 0;
            }
            // attackReady survives only when the mode stayed at 0, which happens when both other
            // modes were skipped.
            if (previousMode != 0 || actionMode != 0) {
                attackReady = false;
            }
        }
        // Blast clock: one frame per 100 ms, ending after animFrames frames.
        if (cursorTimer > 0) {
            cursorTimer += elapsed;
            if (cursorTimer > 100) {
                cursorTimer = 1;
                cursorFrame++;
                if (cursorFrame == animFrames) {
                    cursorTimer = 0;
                }
            }
        }
        // After 400 ms the ammo highlight ends, and with no ammo left the mode falls back to
        // attack outside stage 6.
        if (attackTimer > 0) {
            attackTimer += elapsed;
            if (attackTimer > 400) {
                attackTimer = 0;
                screenDirty = true;
                if (ammo == 0 && stageIndex != 6) {
                    actionMode = 0;
                }
            }
        }
        // Shot flash: three frames of 80 ms each.
        if (hitFlashTimer > 0) {
            hitFlashTimer += elapsed;
            if (hitFlashTimer > 80) {
                hitFlashTimer = 1;
                hitFlashFrame++;
                if (hitFlashFrame >= 3) {
                    hitFlashFrame = 0;
                    hitFlashTimer = 0;
                }
            }
        }
        // The damage marker lasts 1300 ms.
        if (damageNumberTimer > 0) {
            damageNumberTimer += elapsed;
            if (damageNumberTimer > 1300) {
                damageNumberTimer = 0;
            }
        }
        // phaseTimer 0 means alive; with no direction held the player stands still and inCombat
        // clears.
        if (phaseTimer == 0) {
            if (keyFlags == 0) {
                inCombat = false;
                return;
            }
            inCombat = true;
            int oldX = playerXFixed;
            int oldY = playerYFixed;
            int newX = playerXFixed;
            int newY = playerYFixed;
            int speed = maxSpeed;
            moveTimer += elapsed;
            // The leg frame advances every 7000/maxSpeed ms and wraps after four frames.
            if (moveTimer > 7000 / maxSpeed) {
                moveTimer = 0;
                animFrame++;
                if (animFrame >= 4) {
                    animFrame = 0;
                }
            }
            // Counts held direction bits; more than one means diagonal travel.
            int directions = 0;
            if ((keyFlags & 4) != 0) {
                directions++;
            }
            if ((keyFlags & 8) != 0) {
                directions++;
            }
            if ((keyFlags & 1) != 0) {
                directions++;
            }
            if ((keyFlags & 2) != 0) {
                directions++;
            }
            // diagonal movement is scaled by 1/sqrt(2)
            if (directions > 1) {
                // Diagonal travel scales the speed by 1000/1414; speed 80 becomes 56 per axis.
                speed = speed * 1000 / 1414;
            }
            int step;
            // Step in 16.16 pixels is elapsed*16*speed, capped at 589824, which is 9 pixels, so
            // one frame never moves a whole 10-pixel cell. At 50 ms and speed 80 it is 64000, just
            // under one pixel.
            if ((step = (elapsed << 4) * speed) >= 589824) {
                step = 589824;
            }
            // Left wins over right and up over down when both are held.
            if ((keyFlags & 4) != 0) {
                newX -= step;
            } else if ((keyFlags & 8) != 0) {
                newX += step;
            }
            if ((keyFlags & 1) != 0) {
                newY -= step;
            } else if ((keyFlags & 2) != 0) {
                newY += step;
            }
            // Fixed point to cell: divide by 10, then drop the fraction; x at 25 pixels is
            // 1638400, /10 is 163840, >>16 gives column 2.
            byte newCol = (byte) (newX / 10 >> 16);
            byte newRow = (byte) (newY / 10 >> 16);
            byte oldCol = (byte) (oldX / 10 >> 16);
            byte oldRow = (byte) (oldY / 10 >> 16);
            // In the tile-7 state nothing moves until down is held; then the cell above the player
            // returns to tile 10 and movement resumes this frame.
            if (pendingPush) {
                if ((keyFlags & 2) == 0) {
                    return;
                }
                setTileAt(oldCol, (byte) (oldRow - 1), 10);
                pendingPush = false;
                interactPending = false;
                needRedraw = true;
                mapRenderer.drawIfOverlapping(oldCol * 10, (oldRow - 1) * 10, oldCol * 10 + 10, (oldRow - 1) * 10 + 10,
                        cameraView[0], cameraView[1]);
            }
            // Facing follows the signs of the x and y change; with no change the previous facing
            // stays.
            if (oldX < newX && oldY < newY) {
                facingDir = 3;
            } else if (oldX < newX && oldY > newY) {
                facingDir = 1;
            } else if (oldX > newX && oldY < newY) {
                facingDir = 5;
            } else if (oldX > newX && oldY > newY) {
                facingDir = 7;
            } else if (oldX < newX) {
                facingDir = 2;
            } else if (oldX > newX) {
                facingDir = 6;
            } else if (oldY < newY) {
                facingDir = 4;
            } else if (oldY > newY) {
                facingDir = 0;
            }
            // Cell-entry effects run only when the target cell differs; a target off the grid
            // cancels the whole move.
            if (playerCol != newCol || playerRow != newRow) {
                if (newCol < 0 || newCol >= gridWidth || newRow < 0 || newRow >= gridHeight) {
                    return;
                }
                // Entering a cell fires its triggers, except when moving down onto tile 7 or onto
                // a composite cell whose second sprite is 70 or 71.
                if ((newRow <= oldRow || tileAt(newCol, newRow) != 7) && (newRow <= oldRow
                        || tileAt(newCol, newRow) < tileIdBase
                        || spriteIdSecondAt(newCol, newRow) != -1 && spriteIdSecondAt(newCol, newRow) != -1
                        && spriteIdSecondAt(newCol, newRow) != 71 && spriteIdSecondAt(newCol, newRow) != 70)) {
                    triggerTileEvents(newCol, newRow);
                }
                // Holding only up into a flag-8 cell turns it into tile 7 and sets pendingPush;
                // unless the player is hunted, interactPending then blinds enemy vision.
                if ((tileFlags[tileAt(newCol, newRow)] & 8) != 0 && keyFlags == 1) {
                    setTileAt(newCol, newRow, 7);
                    mapRenderer.drawIfOverlapping(newCol * 10, newRow * 10, newCol * 10 + 10, newRow * 10 + 10,
                            cameraView[0], cameraView[1]);
                    pendingPush = true;
                    if (!playerHunted) {
                        interactPending = true;
                        // In stage 6 the first such push fires the cell's triggers with trapState
                        // 1, which lets trigger 14 run and lets action 3 redirect enemies in any
                        // mode.
                        if (stageIndex == 6 && trapState == 0) {
                            trapState = 1;
                            triggerTileEvents(newCol, newRow);
                            trapState = 2;
                        }
                    }
                }
                // A non-walkable target stops here without committing the move or calling
                // resolveCollision, so the player stays where it was for this frame.
                if ((tileFlags[tileAt(newCol, newRow)] & 1) == 0) {
                    return;
                }
                // Leaving a tileDoorGreen or tileDoorYellow cell unlocks the camera and redraws
                // the map after the move.
                if (tileAt(oldCol, oldRow) == tileDoorGreen || tileAt(oldCol, oldRow) == tileDoorYellow) {
                    leftHiddenTile = true;
                }
                pathChanged = true;
                needRedraw = true;
                // playerIndoors follows flag 2 of the new cell; comparing it with wasIndoor later
                // detects a region crossing.
                if ((tileFlags[tileAt(newCol, newRow)] & 2) != 0) {
                    playerIndoors = true;
                } else {
                    playerIndoors = false;
                }
                onSafeTile = false;
                // onSafeTile is recomputed for the new cell from walkableTileIds.
                int tile = tileAt(newCol, newRow);
                for (int n = 0; n < walkableTileIds.length; n++) {
                    if (tile >= tileIdBase && spriteIdAtIndex(tile) == walkableTileIds[n]) {
                        onSafeTile = true;
                        break;
                    }
                    if (tile == walkableTileIds[n]) {
                        onSafeTile = true;
                        break;
                    }
                }
                // lastDirection updates only when the cell being left is the enemies' last known
                // cell, so it records which way the player went from there.
                if (lastPlayerCol == oldCol && lastPlayerRow == oldRow) {
                    if (oldCol < newCol) {
                        lastDirection = 2;
                    } else if (oldCol > newCol) {
                        lastDirection = 6;
                    } else if (oldRow < newRow) {
                        lastDirection = 4;
                    } else {
                        lastDirection = 0;
                    }
                }
                // Stepping onto an occupiable cell while holding none swaps it to its occupied
                // form; the int casts choose the occupancy overload with owner -1. Stepping onto a
                // plain cell while holding one releases it.
                if ((tileFlags[tileAt(newCol, newRow)] & 0x10) != 0 && heldItemTile == -1) {
                    setTileAt((int) newCol, (int) newRow, -1);
                } else if (heldItemTile > -1 && (tileFlags[tileAt(newCol, newRow)] & 0x10) == 0) {
                    releaseTile(heldItemTile, -1);
                }
                // Entering a tileDoorGreen or tileDoorYellow cell locks the camera after the move.
                if (tileAt(newCol, newRow) == tileDoorGreen || tileAt(newCol, newRow) == tileDoorYellow) {
                    enteredHiddenTile = true;
                }
            }
            // Collision works on the proposed fixed position and returns the result in collisionResult.
            resolveCollision(newCol, newRow, newX, newY, true, -1);
            int resolvedX = collisionResult[0];
            int resolvedY = collisionResult[1];
            playerXFixed = resolvedX;
            playerYFixed = resolvedY;
            playerX = playerXFixed >> 16;
            playerY = playerYFixed >> 16;
            playerCol = newCol;
            playerRow = newRow;
            // When the camera centre moved, the renderer scrolls from the old centre to the new.
            if (updateCamera()) {
                mapRenderer.renderScrollDelta(cameraView[2], cameraView[3], cameraView[0], cameraView[1]);
            }
            // Entering a door cell redraws everything only when the player was already on a flag-2
            // cell; leaving one always redraws.
            if (enteredHiddenTile) {
                cameraLocked = true;
                if (wasIndoor) {
                    mapRenderer.renderCentered(cameraView[0], cameraView[1]);
                }
            } else if (leftHiddenTile) {
                cameraLocked = false;
                mapRenderer.renderCentered(cameraView[0], cameraView[1]);
            }
            // Entering a flag-2 region floods it so isHidden can reveal it; any crossing redraws
            // the whole map.
            if (wasIndoor != playerIndoors) {
                if (playerIndoors) {
                    markIndoorArea(playerCol, playerRow);
                }
                mapRenderer.renderCentered(cameraView[0], cameraView[1]);
            }
            return;
        }
        // death spin
        phaseTimer += elapsed;
        // Death spin: every 45 ms the facing turns one step; after 12 steps, about 540 ms,
        // requestExit leads update to restartLevel.
        if (phaseTimer > 45) {
            turnCount++;
            if (turnCount >= 12) {
                requestExit();
                return;
            }
            facingDir++;
            if (facingDir > 7) {
                facingDir = 0;
            }
            phaseTimer = 1;
        }
    }

    /**
     * Fires every armed trigger whose rectangle contains the cell, running its 4-byte actions in
     * order. One-shot triggers disarm before their actions run, so an action re-arming the same
     * trigger leaves it armed.
     */
    private static void triggerTileEvents(byte x, byte y){
        for (int i = 0; i < triggerCount; i++) {
            if (x >= triggerMinX[i] && x <= triggerMaxX[i] && y >= triggerMinY[i] && y <= triggerMaxY[i]
                    && (triggerFlags[i] & 2) != 0) {
                // In stage 6 trigger 14 waits for trapState; returning here also skips every later
                // trigger for this cell.
                if (stageIndex == 6 && i == 14 && trapState == 0) return;
                if ((triggerFlags[i] & 1) != 0) triggerFlags[i] &= ~2;
                for (int j = 0; j < triggerActions[i].length; j += 4) {
                   switch (triggerActions[i][j]) {
                       case 0:
                       byte cellX = triggerActions[i][j + 1];
                       byte cellY = triggerActions[i][j + 2];
                       // Stage 4, trigger 8, second action: the write is stored for
                       // processMessages instead of made now, though the redraw and applyTileType
                       // below still run on the current tile.
                       if (stageIndex == 4 && i == 8 && j == 4) {
                           pendingEventCol = cellX;
                           pendingEventRow = cellY;
                           pendingEventValue = triggerActions[i][j + 3];
                       } else {
                           setTileAt(cellX, cellY, triggerActions[i][j + 3]);
                       }
                       mapRenderer.drawIfOverlapping(cellX * 10, cellY * 10, cellX * 10 + 10, cellY * 10 + 10,
                               cameraView[0], cameraView[1]);
                       // applyTileType inspects the id now in the cell and may rewrite the cell
                       // above it.
                       applyTileType(tileAt(cellX, cellY), cellX, (byte)(cellY - 1));
                   break;
                        case 1:
                            // Action 1 queues a message; in stage 5, trigger 20 also advances
                            // tutorialStep.
                            if (stageIndex == 5 && i == 20) tutorialStep = 1;
                            recordItem(triggerActions[i][j + 1] & 255);
                            break;
                        case 2:
                            // Action 2 adds one ammo, up to 9.
                            if (ammo < 9) {
                                ammo++;
                                screenDirty = true;
                            }
                            break;
                        case 3:
                       byte enemyIndex = triggerActions[i][j + 1];
                       byte destX = triggerActions[i][j + 2];
                       byte destY = triggerActions[i][j + 3];
                       // Action 3 sends an enemy to a cell: it applies to patrolling enemies not
                       // already on such an order, or to any enemy during the stage 6 push. The
                       // route is computed now and walked in enemyPhase 6.
                       if (enemyMode[enemyIndex] == 0 && enemyPhase[enemyIndex] != 6
                               || (stageIndex == 6 && trapState == 1)) {
                           findPath(enemyCol[enemyIndex], enemyRow[enemyIndex], destX, destY);
                           returnCol[enemyIndex] = destX;
                           returnRow[enemyIndex] = destY;
                           if (buildPatrolPath(enemyIndex, destX, destY)) {
                               enemyPhase[enemyIndex] = 6;
                               enemyMode[enemyIndex] = 0;
                               enemyFacing[enemyIndex] = directionFromTo(enemyCol[enemyIndex],
                                       enemyRow[enemyIndex],
                                       patrolCols[enemyIndex][pathStep[enemyIndex]],
                                       patrolRows[enemyIndex][pathStep[enemyIndex]]);
                           } else {
                               enemyPhase[enemyIndex] = 5;
                           }
                       }
                   break;
                        case 4:
                            // Actions 4 and 5 arm and disarm another trigger by index.
                            triggerFlags[triggerActions[i][j + 1]] |= 2;
                            break;
                        case 5:
                            triggerFlags[triggerActions[i][j + 1]] &= ~2;
                            break;
                        case 6:
                            // Action 6 moves the last known cell to the player and draws
                            // patrolling enemies nearby to investigate it.
                            updateLineOfSight(playerCol, playerRow);
                            break;
                        case 7:
                            // Action 7 completes the level only after the boss is removed; action
                            // 8 completes it outright.
                            if (bossDefeated) levelComplete = true;
                            break;
                        case 8:
                            levelComplete = true;
                            break;
                        case 9:
                            // Action 9 wakes an idle enemy; action 10 makes an active patrolling
                            // enemy idle.
                            if (enemyState[triggerActions[i][j + 1]] == 2) enemyState[triggerActions[i][j + 1]] = 0;
                            break;
                        case 10:
                            if (enemyState[triggerActions[i][j + 1]] == 0 && enemyMode[triggerActions[i][j + 1]] == 0)
                                enemyState[triggerActions[i][j + 1]] = 2;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Runs after a trigger or event writes a tile: y is the row above that cell, and if the
     * written id is a key or gem id the cell above receives the matching tileIdBase offset and is
     * redrawn.
     */
    private static void applyTileType(int tile, byte x, byte y) {
        boolean changed = true;
        if (tile == tileKeyRed) setTileAt(x, y, tileIdBase + 1);
        else if (tile == tileKeyBlue) setTileAt(x, y, tileIdBase + 4);
        else if (tile == tileKeyGreen) setTileAt(x, y, tileIdBase + 7);
        else if (tile == tileKeyYellow) setTileAt(x, y, tileIdBase + 10);
        else if (tile == tileGemRed) setTileAt(x, y, tileIdBase + 2);
            else if (tile == tileGemBlue) setTileAt(x, y, tileIdBase + 5);
            else if (tile == tileGemGreen) setTileAt(x, y, tileIdBase + 8);
            else if (tile == tileGemYellow) setTileAt(x, y, tileIdBase + 11);
            else changed = false;

        if (changed) {
            mapRenderer.drawIfOverlapping(x * 10, y * 10,
                    x * 10 + 10, y * 10 + 10,
                    cameraView[0], cameraView[1]);
        }
    }
    /**
     * Runs the actions of the first event whose id equals eventId, using the trigger opcodes
     * except 3, which has no case here.
     */
    private static void runEvent(int eventId) {
        for (int i = 0; i < eventCount; i++) {
            if (eventIds[i] != eventId) continue;
            for (int j = 0; j < eventActions[i].length; j += 4) {
                switch (eventActions[i][j]) {
                    case 0:
                        byte cellX = eventActions[i][j + 1];
                        byte cellY = eventActions[i][j + 2];
                        setTileAt(cellX, cellY, eventActions[i][j + 3]);
                        mapRenderer.drawIfOverlapping(cellX * 10, cellY * 10,
                                cellX * 10 + 10, cellY * 10 + 10,
                                cameraView[0], cameraView[1]);
                        applyTileType(tileAt(cellX, cellY), cellX, (byte)(cellY - 1));
                        break;
                    case 1:
                        recordItem(eventActions[i][j + 1] & 255);
                        break;
                    case 2:
                        if (ammo < 9) {
                            ammo++;
                            screenDirty = true;
                        }
                        break;
                    case 4:
                        triggerFlags[eventActions[i][j + 1]] |= 2;
                        break;
                    case 5:
                        triggerFlags[eventActions[i][j + 1]] &= ~2;
                        break;
                    case 6:
                        updateLineOfSight(playerCol, playerRow);
                        break;
                    case 7:
                        if (bossDefeated) levelComplete = true;
                        break;
                    case 8:
                        levelComplete = true;
                        break;
                    case 9:
                        if (enemyState[eventActions[i][j + 1]] == 2) enemyState[eventActions[i][j + 1]] = 0;
                        break;
                    case 10:
                        if (enemyState[eventActions[i][j + 1]] == 0 && enemyMode[eventActions[i][j + 1]] == 0)
                            enemyState[eventActions[i][j + 1]] = 2;
                        break;
                    default:
                        break;
                }
            }
            // Only the first matching event runs.
            return;
        }
    }

    // owner is -1 for the player, else the enemy index
    private static void setTileAt(int x, int y, int owner) {
            // Occupancy form: a key id becomes the matching door id and the cell above becomes
            // tileIdBase plus 0, 3, 6 or 9. Either way the index is recorded for the player (owner
            // -1) or for the enemy owner; other ids are left as they are.
            short index = (short)(y * gridWidth + x);
            int tile = tileAtIndex(index);
            if (tile == tileKeyRed) {
                setTileAtIndex(index, tileDoorRed);
                setTileAtIndex(index - gridWidth, tileIdBase + 0);
            } else if (tile == tileKeyBlue) {
                setTileAtIndex(index, tileDoorBlue);
                setTileAtIndex(index - gridWidth, tileIdBase + 3);
            } else if (tile == tileKeyGreen) {
                setTileAtIndex(index, tileDoorGreen);
                setTileAtIndex(index - gridWidth, tileIdBase + 6);
            } else if (tile == tileKeyYellow) {
                setTileAtIndex(index, tileDoorYellow);
                setTileAtIndex(index - gridWidth, tileIdBase + 9);
            }
            // Redraws the cell and the one above it together.
            mapRenderer.drawIfOverlapping(x * 10, (y - 1) * 10,
                    x * 10 + 10, y * 10 + 10,
                    cameraView[0], cameraView[1]);

        if (owner == -1) {
            heldItemTile = index;
            return;
        }
        enemyItemTile[owner] = index;
    }

    /**
     * Undoes the occupancy swap at index only when no one else stands there: another enemy on the
     * same index, or the player when an enemy leaves, keeps it occupied. The owner's record is
     * cleared in every case.
     */
    private static void releaseTile(int index, int owner) {
        boolean stillHeld = false;
        for (int n = 0; n < enemyCount; n++) {
            if (n != owner && enemyItemTile[n] == index) {
                stillHeld = true;
                break;
            }
        }
        // An enemy leaving a cell the player still occupies leaves the swap in place.
        if (heldItemTile == index && owner != -1) {
            stillHeld = true;
        }
        if (!stillHeld) {
            int tile;
            if ((tile = tileAtIndex(index)) == tileDoorRed) {
                setTileAtIndex(index, tileKeyRed);
                setTileAtIndex(index - gridWidth, tileIdBase + 1);
            } else if (tile == tileDoorBlue) {
                setTileAtIndex(index, tileKeyBlue);
                setTileAtIndex(index - gridWidth, tileIdBase + 4);
            } else if (tile == tileDoorGreen) {
                setTileAtIndex(index, tileKeyGreen);
                setTileAtIndex(index - gridWidth, tileIdBase + 7);
            } else if (tile == tileDoorYellow) {
                setTileAtIndex(index, tileKeyYellow);
                setTileAtIndex(index - gridWidth, tileIdBase + 10);
            }
        }
        // Index back to a cell: with gridWidth 30, index 95 is column 5, row 3.
        byte col = (byte) (index % gridWidth);
        byte row = (byte) (index / gridWidth);
        mapRenderer.drawIfOverlapping(col * 10, (row - 1) * 10, col * 10 + 10, row * 10 + 10,
                cameraView[0], cameraView[1]);
        if (owner == -1) {
            heldItemTile = -1;
            return;
        }
        enemyItemTile[owner] = -1;
    }

    /**
     * Queues a message id unless its text is empty; with 12 already pending the new one is
     * dropped.
     */
    private static void recordItem(int textId) {
        if (ResourceManager.getText(textId).equals("")) {
            return;
        }
        if (messageCount < messageQueue.length) {
            messageQueue[messageCount] = textId;
            messageCount++;
        }
    }

    /**
     * Called when the player bumps up against a blocked cell while holding only up: a flag-8 cell
     * other than tile 10 becomes 10 and fires its triggers.
     */
    private static void pushTile(byte col, byte row) {
        if (row >= 0 && keyFlags == 1) {
            if ((tileFlags[tileAt(col, row)] & 8) != 0 && tileAt(col, row) != 10) {
                setTileAt(col, row, 10);
                mapRenderer.drawIfOverlapping(col * 10, row * 10, col * 10 + 10, row * 10 + 10,
                        cameraView[0], cameraView[1]);
                triggerTileEvents(col, row);
            }
        }
    }

    /**
     * Starts the death spin once; later calls only zero the energy again.
     */
    private static void killPlayer() {
        energy = 0;
        if (phaseTimer == 0) {
            MidiPlayer.playSound(14, 1);
            phaseTimer = 1;
        }
    }

    /**
     * Checked at the start of the next update, which then calls restartLevel.
     */
    private static void requestExit() {
        exitRequested = true;
    }

    // Pushes the position out of blocking neighbour cells; the result is left in collisionResult.
    private static void resolveCollision(byte col, byte row, int x, int y, boolean isPlayer, int owner) {
        // Tests the eight neighbours of the actor's cell, orthogonals first, then diagonals, so
        // each diagonal test sees x and y already clamped by the orthogonal ones. A neighbour
        // clamps when it is blocked and is either off the grid or flagged 0x40.
        boolean adjusted = false;
        collisionResult[0] = x;
        collisionResult[1] = y;
        for (int dir = 0; dir < 8; dir++) {
            int dx;
            int dy;
            if (dir == 0) {
                dx = 0;
                dy = -1;
            } else if (dir == 1) {
                dx = 1;
                dy = 0;
            } else if (dir == 2) {
                dx = 0;
                dy = 1;
            } else if (dir == 3) {
                dx = -1;
                dy = 0;
            } else if (dir == 4) {
                dx = 1;
                dy = 1;
            } else if (dir == 5) {
                dx = -1;
                dy = 1;
            } else if (dir == 6) {
                dx = -1;
                dy = -1;
            } else {
                dx = 1;
                dy = -1;
            }
            byte nCol = (byte) (col + dx);
            byte nRow = (byte) (row + dy);
            // isBlocked already returns true off the grid, and the bounds test runs before tileAt,
            // so tileFlags is never indexed with -1.
            if (isBlocked(nCol, nRow, false)
                    && (nCol < 0 || nCol >= gridWidth || nRow < 0 || nRow >= gridHeight
                    || (tileFlags[tileAt(nCol, nRow)] & 0x40) != 0)) {
                if (dx == 0 && dy == -1) {
                    // Wall above at row 2: y is raised to (2*10+10+4)<<16, keeping the centre at
                    // pixel 34 or greater.
                    if (y < (nRow * 10 + 10 << 16) + (padding << 16)) {
                        y = (nRow * 10 + 10 << 16) + (padding << 16);
                        adjusted = true;
                        if (isPlayer) {
                            // Bumping upward lets pushTile reset a flag-8 cell to tile 10; if the
                            // cell is then tile 10, adjusted is cleared, so the clamp is dropped
                            // unless a later neighbour also clamps.
                            pushTile(nCol, nRow);
                            if (nRow >= 0 && tileAt(nCol, nRow) == 10) {
                                adjusted = false;
                            }
                            // Triggers fire for the bumped cell unless it is tile 10 or tile 7.
                            if (tileAt(nCol, nRow) != 10 && tileAt(nCol, nRow) != 7) {
                                triggerTileEvents(nCol, nRow);
                            }
                        }
                    }
                } else if (dx == 1 && dy == 0) {
                    if (x > (nCol * 10 << 16) - (padding << 16)) {
                        x = (nCol * 10 << 16) - (padding << 16);
                        adjusted = true;
                        if (isPlayer && tileAt(nCol, nRow) != 7) {
                            triggerTileEvents(nCol, nRow);
                        }
                    }
                } else if (dx == 0 && dy == 1) {
                    if (y > (nRow * 10 << 16) - (padding << 16)) {
                        y = (nRow * 10 << 16) - (padding << 16);
                        adjusted = true;
                        // Downward and down-diagonal contacts fire triggers without testing
                        // isPlayer, so enemies fire them too; tile 7 and composite cells with
                        // second sprite 70 or 71 are excluded.
                        if (tileAt(nCol, nRow) != 7 && (tileAt(nCol, nRow) < tileIdBase
                                || spriteIdSecondAt(nCol, nRow) != 71 && spriteIdSecondAt(nCol, nRow) != 70)) {
                            triggerTileEvents(nCol, nRow);
                        }
                    }
                } else if (dx == -1 && dy == 0) {
                    if (x < (nCol * 10 + 10 << 16) + (padding << 16)) {
                        x = (nCol * 10 + 10 << 16) + (padding << 16);
                        adjusted = true;
                        if (isPlayer && tileAt(nCol, nRow) != 7) {
                            triggerTileEvents(nCol, nRow);
                        }
                    }
                } else if (dx == 1 && dy == 1) {
                    // A diagonal neighbour clamps both axes only when the centre overlaps its
                    // margin on both.
                    if (x > (nCol * 10 << 16) - (padding << 16) && y > (nRow * 10 << 16) - (padding << 16)) {
                        x = (nCol * 10 << 16) - (padding << 16);
                        y = (nRow * 10 << 16) - (padding << 16);
                        adjusted = true;
                        if (tileAt(nCol, nRow) != 7 && (tileAt(nCol, nRow) < tileIdBase
                                || spriteIdSecondAt(nCol, nRow) != 71 && spriteIdSecondAt(nCol, nRow) != 70)) {
                            triggerTileEvents(nCol, nRow);
                        }
                    }
                } else if (dx == -1 && dy == 1) {
                    if (x < (nCol * 10 + 10 << 16) + (padding << 16) && y > (nRow * 10 << 16) - (padding << 16)) {
                        x = (nCol * 10 + 10 << 16) + (padding << 16);
                        y = (nRow * 10 << 16) - (padding << 16);
                        adjusted = true;
                        if (tileAt(nCol, nRow) != 7 && (tileAt(nCol, nRow) < tileIdBase
                                || spriteIdSecondAt(nCol, nRow) != 71 && spriteIdSecondAt(nCol, nRow) != 70)) {
                            triggerTileEvents(nCol, nRow);
                        }
                    }
                } else if (dx == -1 && dy == -1) {
                    if (x < (nCol * 10 + 10 << 16) + (padding << 16)
                            && y < (nRow * 10 + 10 << 16) + (padding << 16)) {
                        x = (nCol * 10 + 10 << 16) + (padding << 16);
                        y = (nRow * 10 + 10 << 16) + (padding << 16);
                        adjusted = true;
                        if (isPlayer && tileAt(nCol, nRow) != 7) {
                            triggerTileEvents(nCol, nRow);
                        }
                    }
                } else if (dx == 1 && dy == -1 && x > (nCol * 10 << 16) - (padding << 16)
                        && y < (nRow * 10 + 10 << 16) + (padding << 16)) {
                    x = (nCol * 10 << 16) - (padding << 16);
                    y = (nRow * 10 + 10 << 16) + (padding << 16);
                    adjusted = true;
                    if (isPlayer && tileAt(nCol, nRow) != 7) {
                        triggerTileEvents(nCol, nRow);
                    }
                }
            }
        }
        // collisionResult keeps the input position when nothing clamped.
        if (adjusted) {
            collisionResult[0] = x;
            collisionResult[1] = y;
        }
    }

    /**
     * Advances each enemy by state: flash timers, patrol, investigation, alert hunting and the
     * dying spin. findPath and buildPatrolPath share one set of path arrays, so each plan calls
     * them back to back; the searched flag lets only one of the checked planning steps run per
     * frame, and other enemies wait for later frames.
     */
    private static void updateEnemies(int elapsed) {
        // only one path search per frame
        boolean searched = false;
        for (int n = 0; n < enemyCount; n++) {
            // Enemy firing flash: three frames of 80 ms.
            if (enemyAlertTimer[n] > 0) {
                enemyAlertTimer[n] += elapsed;
                if (enemyAlertTimer[n] > 80) {
                    enemyAlertTimer[n] = 1;
                    enemyAlertFrame[n]++;
                    if (enemyAlertFrame[n] >= 3) {
                        enemyAlertFrame[n] = 0;
                        enemyAlertTimer[n] = 0;
                    }
                }
            }
            if (enemyState[n] == 0) {
                byte previousFacing = enemyFacing[n];
                enemyStepped[n] = false;
                if (enemyMode[n] == 0) {
                    // Phase 3 follows a computed route toward a waypoint, moving to the next route
                    // cell each time the current one is reached; at the end, phase 4 checks the
                    // waypoint.
                    if (enemyPhase[n] == 3) {
                        if (enemyCol[n] == patrolCols[n][pathStep[n]] && enemyRow[n] == patrolRows[n][pathStep[n]]) {
                            pathStep[n]++;
                            if (pathStep[n] >= patrolLength[n]) {
                                enemyPhase[n] = 4;
                            } else {
                                enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                        patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                                moveEnemy(n, enemyPatrolSpeed[enemyType[n]], elapsed);
                            }
                        } else {
                            enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                    patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                            moveEnemy(n, enemyPatrolSpeed[enemyType[n]], elapsed);
                        }
                    } else if (enemyPhase[n] == 0) {
                        // Phase 0 faces the waypoint's stored facing and starts its wait.
                        enemyFacing[n] = patrolPaths[n][(patrolIndex[n] << 2) + 3];
                        enemyTimer[n] = 0;
                        enemyPhase[n] = 1;
                    } else if (enemyPhase[n] == 1) {
                        enemyTimer[n] += elapsed;
                        // Phase 1 waits for the waypoint's wait value times 100 ms, so 20 means 2
                        // seconds, then moves to the next waypoint, wrapping after the last.
                        if (enemyTimer[n] > patrolPaths[n][(patrolIndex[n] << 2) + 2] * 100) {
                            enemyTimer[n] = 0;
                            patrolIndex[n]++;
                            if (patrolIndex[n] >= patrolPaths[n].length >> 2) {
                                patrolIndex[n] = 0;
                            }
                            // If the next waypoint is the current cell the wait restarts;
                            // otherwise the enemy walks straight toward it in phase 2.
                            if (enemyCol[n] == patrolPaths[n][patrolIndex[n] << 2]
                                    && enemyRow[n] == patrolPaths[n][(patrolIndex[n] << 2) + 1]) {
                                enemyPhase[n] = 0;
                            } else {
                                enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                        patrolPaths[n][patrolIndex[n] << 2], patrolPaths[n][(patrolIndex[n] << 2) + 1]);
                                enemyPhase[n] = 2;
                            }
                        }
                    } else if (enemyPhase[n] == 2) {
                        // Phase 2 walks straight along its facing, re-aimed every frame, with no
                        // route search, so waypoints must be reachable in straight lines.
                        enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                patrolPaths[n][patrolIndex[n] << 2], patrolPaths[n][(patrolIndex[n] << 2) + 1]);
                        moveEnemy(n, enemyPatrolSpeed[enemyType[n]], elapsed);
                        if (enemyCol[n] == patrolPaths[n][patrolIndex[n] << 2]
                                && enemyRow[n] == patrolPaths[n][(patrolIndex[n] << 2) + 1]) {
                            enemyPhase[n] = 0;
                        }
                    } else if (enemyPhase[n] == 4) {
                        // Phase 4: standing on the waypoint resumes the patrol; otherwise the
                        // nearest waypoint by Manhattan distance is routed to. From (3,3) with
                        // waypoints (5,3) and (3,9), the first wins at distance 2.
                        if (enemyCol[n] == patrolPaths[n][patrolIndex[n] << 2]
                                && enemyRow[n] == patrolPaths[n][(patrolIndex[n] << 2) + 1]) {
                            enemyPhase[n] = 0;
                        } else if (!searched) {
                            searched = true;
                            // return to the nearest patrol waypoint
                            short bestDistance = 9999;
                            byte bestIndex = 0;
                            for (byte w = 0; w < patrolPaths[n].length >> 2; w++) {
                                short distance;
                                if ((distance = (short) (Math.abs(patrolPaths[n][w << 2] - enemyCol[n])
                                        + Math.abs(patrolPaths[n][(w << 2) + 1] - enemyRow[n]))) < bestDistance) {
                                    bestDistance = distance;
                                    bestIndex = w;
                                }
                            }
                            patrolIndex[n] = bestIndex;
                            findPath(enemyCol[n], enemyRow[n], patrolPaths[n][patrolIndex[n] << 2],
                                    patrolPaths[n][(patrolIndex[n] << 2) + 1]);
                            // With a route the enemy walks it in phase 3; phase 5 is the other
                            // outcome.
                            if (buildPatrolPath(n, patrolPaths[n][patrolIndex[n] << 2],
                                    patrolPaths[n][(patrolIndex[n] << 2) + 1])) {
                                enemyPhase[n] = 3;
                                enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                        patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                            } else {
                                enemyPhase[n] = 5;
                            }
                        }
                    } else if (enemyPhase[n] == 6) {
                        // Phase 6 walks a trigger-ordered route; when the route runs out short of
                        // returnCol and returnRow, a fresh route is computed from there, since
                        // routes hold at most 15 cells.
                        if (enemyCol[n] == patrolCols[n][pathStep[n]] && enemyRow[n] == patrolRows[n][pathStep[n]]) {
                            pathStep[n]++;
                            if (pathStep[n] >= patrolLength[n]) {
                                if (enemyCol[n] == returnCol[n] && enemyRow[n] == returnRow[n]) {
                                    enemyPhase[n] = 4;
                                } else {
                                    findPath(enemyCol[n], enemyRow[n], returnCol[n], returnRow[n]);
                                    if (buildPatrolPath(n, returnCol[n], returnRow[n])) {
                                        enemyPhase[n] = 6;
                                        enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                                patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                                    } else {
                                        enemyPhase[n] = 5;
                                    }
                                }
                            } else {
                                enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                        patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                                moveEnemy(n, enemyPatrolSpeed[enemyType[n]], elapsed);
                            }
                        } else {
                            enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                    patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                            moveEnemy(n, enemyPatrolSpeed[enemyType[n]], elapsed);
                        }
                    }
                } else if (enemyMode[n] == 2) {
                    // Mode 2, alertState 5: after an 800 ms reaction the enemy spreads a full
                    // alert from its own cell.
                    if (alertState[n] == 5) {
                        enemyTimer[n] += elapsed;
                        if (enemyTimer[n] > 800) {
                            enemyTimer[n] = 0;
                            alertState[n] = 0;
                            alertFromEnemy(n, 2);
                        }
                    } else if (alertState[n] == 3) {
                        // alertState 3, notified by another enemy: an 800 ms pause, then planning.
                        enemyTimer[n] += elapsed;
                        if (enemyTimer[n] > 800) {
                            enemyTimer[n] = 0;
                            alertState[n] = 0;
                        }
                    } else if (enemyTargetDist[n] != -1 && !waitingForEnemy) {
                        alertState[n] = 0;
                    } else if (alertState[n] == 0) {
                        // alertState 0: plan a route to where the player is predicted to be.
                        if (!searched) {
                            searched = true;
                            // aim two cells ahead of where the player was heading
                            int aheadX = 0;
                            int aheadY = 0;
                            // Unless the player is hunted, aim two cells past the last known cell
                            // along lastDirection, but only when both cells on the way are
                            // walkable; from (5,5) heading right, (6,5) and (7,5) must both be
                            // walkable to aim at (7,5).
                            if (!playerHunted) {
                                if (lastDirection == 0) {
                                    if (lastPlayerRow - 2 > -1
                                            && (tileFlags[tileAt(lastPlayerCol, (byte) (lastPlayerRow - 2))] & 1) != 0
                                            && (tileFlags[tileAt(lastPlayerCol, (byte) (lastPlayerRow - 2 + 1))] & 1) != 0) {
                                        aheadY = -2;
                                    }
                                } else if (lastDirection == 4) {
                                    if (lastPlayerRow + 2 < gridHeight
                                            && (tileFlags[tileAt(lastPlayerCol, (byte) (lastPlayerRow + 2))] & 1) != 0
                                            && (tileFlags[tileAt(lastPlayerCol, (byte) (lastPlayerRow + 2 - 1))] & 1) != 0) {
                                        aheadY = 2;
                                    }
                                } else if (lastDirection == 6) {
                                    if (lastPlayerCol - 2 > -1
                                            && (tileFlags[tileAt((byte) (lastPlayerCol - 2), lastPlayerRow)] & 1) != 0
                                            && (tileFlags[tileAt((byte) (lastPlayerCol - 2 + 1), lastPlayerRow)] & 1) != 0) {
                                        aheadX = -2;
                                    }
                                } else if (lastDirection == 2 && lastPlayerCol + 2 < gridWidth
                                        && (tileFlags[tileAt((byte) (lastPlayerCol + 2), lastPlayerRow)] & 1) != 0
                                        && (tileFlags[tileAt((byte) (lastPlayerCol + 2 - 1), lastPlayerRow)] & 1) != 0) {
                                    aheadX = 2;
                                }
                            }
                            int jitterX = 0;
                            int jitterY = 0;
                            boolean found = false;
                            // Adds nextRandom()%2 to each axis and repeats until the target is an
                            // in-grid walkable cell.
                            while (!found) {
                                jitterX = GameController.nextRandom() % 2;
                                jitterY = GameController.nextRandom() % 2;
                                byte targetCol = (byte) (lastPlayerCol + aheadX + jitterX);
                                byte targetRow = (byte) (lastPlayerRow + aheadY + jitterY);
                                if (targetCol >= 0 && targetCol < gridWidth && targetRow >= 0 && targetRow < gridHeight
                                        && (tileFlags[tileAt(targetCol, targetRow)] & 1) != 0) {
                                    found = true;
                                }
                            }
                            // Routes to the chosen cell; with a route the enemy walks it in
                            // alertState 1.
                            findPath(enemyCol[n], enemyRow[n], (byte) (lastPlayerCol + aheadX + jitterX),
                                    (byte) (lastPlayerRow + aheadY + jitterY));
                            if (buildPatrolPath(n, (byte) (lastPlayerCol + aheadX + jitterX),
                                    (byte) (lastPlayerRow + aheadY + jitterY))) {
                                alertState[n] = 1;
                                enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                        patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                            } else {
                                alertState[n] = 2;
                            }
                        }
                    } else if (alertState[n] == 1) {
                        // alertState 1: the plan is dropped whenever the player changed cell this
                        // frame.
                        if (pathChanged) {
                            alertState[n] = 0;
                        } else if (enemyCol[n] == patrolCols[n][pathStep[n]]
                                && enemyRow[n] == patrolRows[n][pathStep[n]]) {
                            pathStep[n]++;
                            if (pathStep[n] >= patrolLength[n]) {
                                // At the route's end the enemy replans while the player is hunted;
                                // otherwise it starts looking around.
                                if (playerHunted) {
                                    alertState[n] = 0;
                                } else {
                                    enemyTimer[n] = 0;
                                    stateCounter[n] = 0;
                                    alertState[n] = 4;
                                }
                            } else {
                                enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                        patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                                moveEnemy(n, enemyChaseSpeed[enemyType[n]], elapsed);
                            }
                        } else {
                            enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                    patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                            moveEnemy(n, enemyChaseSpeed[enemyType[n]], elapsed);
                        }
                    } else if (alertState[n] == 4) {
                        // look around, then give up
                        enemyTimer[n] += elapsed;
                        // alertState 4 turns one step every 400 ms; on the 8th tick every enemy in
                        // mode 1 or 2 goes back to patrol phase 4.
                        if (enemyTimer[n] > 400) {
                            stateCounter[n]++;
                            if (stateCounter[n] == 8) {
                                for (int other = 0; other < enemyCount; other++) {
                                    if (enemyMode[other] == 2 || enemyMode[other] == 1) {
                                        enemyMode[other] = 0;
                                        enemyPhase[other] = 4;
                                    }
                                }
                            } else {
                                enemyFacing[n]++;
                                if (enemyFacing[n] > 7) {
                                    enemyFacing[n] = 0;
                                }
                                enemyTimer[n] = 0;
                            }
                        }
                    } else if (alertState[n] == 2 && pathChanged) {
                        alertState[n] = 0;
                    }
                } else if (enemyMode[n] == 1) {
                    // Mode 1, chaseState 5: after 800 ms the enemy spreads a mode-1 flood from its
                    // cell, turning patrolling enemies in reach into investigators.
                    if (chaseState[n] == 5) {
                        enemyTimer[n] += elapsed;
                        if (enemyTimer[n] > 800) {
                            enemyTimer[n] = 0;
                            chaseState[n] = 0;
                            alertFromEnemy(n, 1);
                        }
                    } else if (chaseState[n] == 1) {
                        enemyTimer[n] += elapsed;
                        if (enemyTimer[n] > 800) {
                            enemyTimer[n] = 0;
                            chaseState[n] = 0;
                        }
                    } else if (chaseState[n] == 0) {
                        // chaseState 0 routes to the last known cell plus a random 0 or 1 per
                        // axis.
                        if (!searched) {
                            searched = true;
                            int jitterX = 0;
                            int jitterY = 0;
                            boolean found = false;
                            while (!found) {
                                jitterX = GameController.nextRandom() % 2;
                                jitterY = GameController.nextRandom() % 2;
                                byte targetCol = (byte) (lastPlayerCol + jitterX);
                                byte targetRow = (byte) (lastPlayerRow + jitterY);
                                if (targetCol >= 0 && targetCol < gridWidth && targetRow >= 0 && targetRow < gridHeight
                                        && (tileFlags[tileAt(targetCol, targetRow)] & 1) != 0) {
                                    found = true;
                                }
                            }
                            findPath(enemyCol[n], enemyRow[n], (byte) (lastPlayerCol + jitterX),
                                    (byte) (lastPlayerRow + jitterY));
                            if (buildPatrolPath(n, lastPlayerCol, lastPlayerRow)) {
                                chaseState[n] = 2;
                                enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                        patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                            } else {
                                chaseState[n] = 3;
                            }
                        }
                    } else if (chaseState[n] == 2) {
                        // chaseState 2 walks the route at patrol speed, unlike alertState 1, which
                        // uses chase speed.
                        if (enemyCol[n] == patrolCols[n][pathStep[n]] && enemyRow[n] == patrolRows[n][pathStep[n]]) {
                            pathStep[n]++;
                            if (pathStep[n] >= patrolLength[n]) {
                                enemyTimer[n] = 0;
                                stateCounter[n] = 0;
                                chaseState[n] = 4;
                            } else {
                                enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                        patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                                moveEnemy(n, enemyPatrolSpeed[enemyType[n]], elapsed);
                            }
                        } else {
                            enemyFacing[n] = directionFromTo(enemyCol[n], enemyRow[n],
                                    patrolCols[n][pathStep[n]], patrolRows[n][pathStep[n]]);
                            moveEnemy(n, enemyPatrolSpeed[enemyType[n]], elapsed);
                        }
                    } else if (chaseState[n] == 4) {
                        // chaseState 4 looks around like alertState 4, but on the 8th tick only
                        // mode-1 enemies return to patrol.
                        enemyTimer[n] += elapsed;
                        if (enemyTimer[n] > 400) {
                            stateCounter[n]++;
                            if (stateCounter[n] == 8) {
                                for (int other = 0; other < enemyCount; other++) {
                                    if (enemyMode[other] == 1) {
                                        enemyMode[other] = 0;
                                        enemyPhase[other] = 4;
                                    }
                                }
                            } else {
                                enemyFacing[n]++;
                                if (enemyFacing[n] > 7) {
                                    enemyFacing[n] = 0;
                                }
                                enemyTimer[n] = 0;
                            }
                        }
                    }
                }
                // Any facing change needs a new full vision check.
                if (enemyFacing[n] != previousFacing) {
                    needRedraw = true;
                }
            } else if (enemyState[n] == 3) {
                // dying spin
                enemyTimer[n] += elapsed;
                // Dying spin: one turn every 45 ms; after 12 the enemy is removed and its event
                // runs.
                if (enemyTimer[n] > 45) {
                    stateCounter[n]++;
                    if (stateCounter[n] >= 12) {
                        removeEnemy(n);
                    } else {
                        enemyFacing[n]++;
                        if (enemyFacing[n] > 7) {
                            enemyFacing[n] = 0;
                        }
                        enemyTimer[n] = 0;
                    }
                }
            }
        }
    }

    /**
     * Floods an alert from an enemy's cell; a full alert from a non-boss type raises rankingTier
     * and so lowers the stealth bonus.
     */
    private static void alertFromEnemy(int enemy, int mode) {
        if (mode == 2 && !enemyBoss[enemyType[enemy]]) {
            rankingTier++;
        }
        for (int n = 0; n < cellCount; n++) {
            lineVisited[n] = false;
        }
        spreadAlert(enemyCol[enemy], enemyRow[enemy], 5, 5, mode, enemy);
    }

    /**
     * Sets the enemies' last known cell to (col,row) and floods mode 1 from it, so patrolling
     * enemies in reach investigate that cell.
     */
    private static void updateLineOfSight(byte col, byte row) {
        lastPlayerCol = col;
        lastPlayerRow = row;
        for (int n = 0; n < cellCount; n++) {
            lineVisited[n] = false;
        }
        spreadAlert(col, row, 5, 5, 1, -1);
    }

    /**
     * Clears visitedCells and floods the flag-2 region containing (col,row).
     */
    private static void markIndoorArea(int col, int row) {
        for (int n = 0; n < gridWidth * gridHeight; n++) {
            visitedCells[n] = false;
        }
        maxVisitedRow = 0;
        floodIndoor(col, row);
    }

    /**
     * Recursive 4-way fill over cells with flag 2, either on the tile or on a composite's second
     * sprite; recursion depth grows with the region size.
     */
    private static void floodIndoor(int col, int row) {
        if (col >= 0 && col < gridWidth && row >= 0 && row < gridHeight) {
            int tile = tileAt((byte) col, (byte) row);
            if (!visitedCells[row * gridWidth + col] && ((tileFlags[tile] & 2) != 0
                    || tile >= tileIdBase && (tileFlags[spriteIdSecondAtIndex(tile)] & 2) != 0)) {
                visitedCells[row * gridWidth + col] = true;
                if (row > maxVisitedRow) {
                    maxVisitedRow = (byte) row;
                }
                floodIndoor(col + 1, row);
                floodIndoor(col, row + 1);
                floodIndoor(col - 1, row);
                floodIndoor(col, row - 1);
            }
        }
    }

    // Flood fill within a gridSize x gridSize window around the source, alerting enemies reached.
    private static void spreadAlert(int col, int row, int localX, int localY, int mode, int source) {
        // Recursive 4-way fill over walkable or see-through cells within the window; local (5,5)
        // is the source, so with gridSize 11 it spans 5 cells each way. Every enemy reached, other
        // than the source and idle ones, is alerted.
        if (localX >= 0 && localX < gridSize && localY >= 0 && localY < gridSize
                && col >= 0 && col < gridWidth && row >= 0 && row < gridHeight) {
            if (!lineVisited[localY * gridSize + localX] && ((tileFlags[tileAt((byte) col, (byte) row)] & 0x20) != 0
                    || (tileFlags[tileAt((byte) col, (byte) row)] & 1) != 0)) {
                lineVisited[localY * gridSize + localX] = true;
                for (int n = 0; n < enemyCount; n++) {
                    if (source != n && enemyState[n] != 2 && enemyCol[n] == col && enemyRow[n] == row) {
                        // Mode 2 upgrades any enemy to alerted with the 800 ms pause of alertState
                        // 3; mode 1 upgrades only patrolling enemies, to investigating with
                        // chaseState 1.
                        if (mode == 2) {
                            if (enemyMode[n] != 2) {
                                enemyTimer[n] = 0;
                                enemyMode[n] = 2;
                                alertState[n] = 3;
                            }
                        } else if (enemyMode[n] == 0) {
                            enemyTimer[n] = 0;
                            enemyMode[n] = 1;
                            chaseState[n] = 1;
                        }
                    }
                }
                // Visited marks use window coordinates, so the same map cell is never revisited
                // within one flood.
                spreadAlert(col + 1, row, localX + 1, localY, mode, source);
                spreadAlert(col, row + 1, localX, localY + 1, mode, source);
                spreadAlert(col - 1, row, localX - 1, localY, mode, source);
                spreadAlert(col, row - 1, localX, localY - 1, mode, source);
            }
        }
    }

    /**
     * Moves an enemy one step along its facing, like player movement: speed/4096 pixels per ms,
     * diagonals scaled by 1000/1414, step capped at 9 pixels, then occupancy swaps, collision and
     * the hidden flag.
     */
    private static void moveEnemy(int enemy, int speed, int elapsed) {
        boolean leftHidden = false;
        boolean enteredHidden = false;
        // Speeds come from byte tables; masking reads them as 0 to 255, so a stored -106 means
        // 150.
        int speedValue = speed & 0xff;
        int oldX = fixedX[enemy];
        int oldY = fixedY[enemy];
        int newX = fixedX[enemy];
        int newY = fixedY[enemy];
        enemyStepped[enemy] = true;
        enemyMoveTimer[enemy] += elapsed;
        // Legs cycle every 7000/speed ms.
        if (enemyMoveTimer[enemy] > 7000 / speedValue) {
            enemyMoveTimer[enemy] = 0;
            enemyFrame[enemy]++;
            if (enemyFrame[enemy] >= 4) {
                enemyFrame[enemy] = 0;
            }
        }
        int step;
        if ((step = (elapsed << 4) * speedValue) >= 589824) {
            step = 589824;
        }
        if (enemyFacing[enemy] == 6) {
            newX -= step;
        } else if (enemyFacing[enemy] == 2) {
            newX += step;
        } else if (enemyFacing[enemy] == 0) {
            newY -= step;
        } else if (enemyFacing[enemy] == 4) {
            newY += step;
        } else if (enemyFacing[enemy] == 1) {
            newX += step * 1000 / 1414;
            newY -= step * 1000 / 1414;
        } else if (enemyFacing[enemy] == 7) {
            newX -= step * 1000 / 1414;
            newY -= step * 1000 / 1414;
        } else if (enemyFacing[enemy] == 3) {
            newX += step * 1000 / 1414;
            newY += step * 1000 / 1414;
        } else {
            newX -= step * 1000 / 1414;
            newY += step * 1000 / 1414;
        }
        // Same fixed-point to cell conversion as the player.
        byte newCol = (byte) (newX / 10 >> 16);
        byte newRow = (byte) (newY / 10 >> 16);
        byte oldCol = (byte) (oldX / 10 >> 16);
        byte oldRow = (byte) (oldY / 10 >> 16);
        if (enemyCol[enemy] != newCol || enemyRow[enemy] != newRow) {
            if (tileAt(oldCol, oldRow) == tileDoorGreen || tileAt(oldCol, oldRow) == tileDoorYellow) {
                leftHidden = true;
            }
            needRedraw = true;
            // Occupancy swap on entering or leaving occupiable cells, with this enemy as owner.
            if ((tileFlags[tileAt(newCol, newRow)] & 0x10) != 0 && enemyItemTile[enemy] == -1) {
                setTileAt((int) newCol, (int) newRow, enemy);
            } else if (enemyItemTile[enemy] > -1 && (tileFlags[tileAt(newCol, newRow)] & 0x10) == 0) {
                releaseTile(enemyItemTile[enemy], enemy);
            }
            if (tileAt(newCol, newRow) == tileDoorGreen || tileAt(newCol, newRow) == tileDoorYellow) {
                enteredHidden = true;
            }
        }
        // Collision treats the enemy as not the player, so upward and side contacts don't fire
        // triggers.
        resolveCollision(newCol, newRow, newX, newY, false, enemy);
        int resolvedX = collisionResult[0];
        int resolvedY = collisionResult[1];
        fixedX[enemy] = resolvedX;
        fixedY[enemy] = resolvedY;
        enemyX[enemy] = fixedX[enemy] >> 16;
        enemyY[enemy] = fixedY[enemy] >> 16;
        enemyCol[enemy] = newCol;
        enemyRow[enemy] = newRow;
        // enemyHidden follows entering and leaving tileDoorGreen or tileDoorYellow cells.
        if (enteredHidden) {
            enemyHidden[enemy] = true;
            return;
        }
        if (leftHidden) {
            enemyHidden[enemy] = false;
        }
    }

    /**
     * Eight-way facing from the sign of each offset; the same cell gives 4.
     */
    private static byte directionFromTo(byte fromCol, byte fromRow, byte toCol, byte toRow) {
        if (toCol > fromCol) {
            if (toRow > fromRow) {
                return 3;
            }
            if (toRow < fromRow) {
                return 1;
            }
            return 2;
        }
        if (toCol < fromCol) {
            if (toRow > fromRow) {
                return 5;
            }
            if (toRow < fromRow) {
                return 7;
            }
            return 6;
        }
        if (toRow < fromRow) {
            return 0;
        }
        return 4;
    }

    /**
     * When needRedraw is set, each live enemy measures sight to the player, finds the player's
     * offset in its cone and reacts by level. Otherwise, once blockedTimer runs out, each active
     * enemy re-applies its stored level under stricter rules without a new sight test.
     */
    private static void updateEnemyVision(int elapsed) {
        if (needRedraw) {
            needRedraw = false;
            playerHunted = false;
            for (int n = 0; n < enemyCount; n++) {
                // Removed and dying enemies see nothing.
                if (enemyState[n] != 1 && enemyState[n] != 3) {
                    enemyConeLevel[n] = 0;
                    byte distance;
                    // interactPending blinds every enemy.
                    if (interactPending) {
                        distance = -1;
                    } else {
                        distance = lineOfSightDistance(enemyCol[n], enemyRow[n], playerCol, playerRow);
                    }
                    // Only distances 0 to 4 count; they become the attack distance for both sides.
                    if (distance <= 4 && distance != -1) {
                        enemyTargetDist[n] = distance;
                        byte[] cone;
                        int originX;
                        int originY;
                        // Diagonal facings use diagonalCone with the enemy at (6,2); straight facings
                        // use straightCone with the enemy at (4,3).
                        if (enemyFacing[n] != 4 && enemyFacing[n] != 0 && enemyFacing[n] != 6 && enemyFacing[n] != 2) {
                            cone = diagonalCone;
                            originX = 6;
                            originY = 2;
                        } else {
                            cone = straightCone;
                            originX = 4;
                            originY = 3;
                        }
                        // player offset rotated into the cone's frame
                        int relX;
                        int relY;
                        // Rotates the offset into the cone's frame: straightCone is laid out for
                        // facing 4 and diagonalCone for facing 5, so those use it as is, opposite
                        // facings negate both axes, 2 and 6 swap axes, and 3 and 7 mirror one
                        // axis. Facing 4 with the player 2 rows below gives cone cell (4,5), level
                        // 3.
                        if (enemyFacing[n] == 4) {
                            relX = playerCol - enemyCol[n];
                            relY = playerRow - enemyRow[n];
                        } else if (enemyFacing[n] == 0) {
                            relX = enemyCol[n] - playerCol;
                            relY = enemyRow[n] - playerRow;
                        } else if (enemyFacing[n] == 2) {
                            relX = playerRow - enemyRow[n];
                            relY = playerCol - enemyCol[n];
                        } else if (enemyFacing[n] == 6) {
                            relX = enemyRow[n] - playerRow;
                            relY = enemyCol[n] - playerCol;
                        } else if (enemyFacing[n] == 5) {
                            relX = playerCol - enemyCol[n];
                            relY = playerRow - enemyRow[n];
                        } else if (enemyFacing[n] == 1) {
                            relX = enemyCol[n] - playerCol;
                            relY = enemyRow[n] - playerRow;
                        } else if (enemyFacing[n] == 3) {
                            relX = enemyCol[n] - playerCol;
                            relY = playerRow - enemyRow[n];
                        } else {
                            relX = playerCol - enemyCol[n];
                            relY = enemyRow[n] - playerRow;
                        }
                        int coneX = originX + relX;
                        int coneY = originY + relY;
                        byte level;
                        // Idle enemies, cells outside the 9x9 grid and level-0 cells don't detect.
                        if (coneX >= 0 && coneX < 9 && coneY >= 0 && coneY < 9 && (level = cone[coneY * 9 + coneX]) >= 1
                                && enemyState[n] != 2) {
                            enemyConeLevel[n] = level;
                            // Levels 1 and 5, beside the enemy or one cell ahead, alert fully at
                            // once; levels 2, 3 and 4 depend on movement and the player's cell.
                            if (enemyConeLevel[n] != 1 && enemyConeLevel[n] != 5) {
                                // Level 2 notices only while the player moves: a patrolling enemy
                                // starts investigating, and an investigating one marks the player
                                // hunted.
                                if (enemyConeLevel[n] == 2 && inCombat) {
                                    blockedTimer = 300;
                                    if (enemyMode[n] == 0) {
                                        enemyTimer[n] = 0;
                                        enemyMode[n] = 1;
                                        chaseState[n] = 5;
                                    } else if (enemyMode[n] == 1) {
                                        playerHunted = true;
                                        waitingForEnemy = false;
                                    }
                                    lastPlayerCol = playerCol;
                                    lastPlayerRow = playerRow;
                                } else if (enemyConeLevel[n] == 3) {
                                    if (onSafeTile && !waitingForEnemy || !onSafeTile) {
                                        if (inCombat) {
                                            blockedTimer = 300;
                                        }
                                        if (enemyMode[n] != 2) {
                                            enemyTimer[n] = 0;
                                            enemyMode[n] = 2;
                                            alertState[n] = 5;
                                        }
                                        lastPlayerCol = playerCol;
                                        lastPlayerRow = playerRow;
                                        playerHunted = true;
                                        waitingForEnemy = false;
                                    }
                                } else if (enemyConeLevel[n] == 4) {
                                    // Level 4: on an onSafeTile cell and not waiting it acts like
                                    // level 2 with a hold; off such a cell it alerts fully;
                                    // waiting on such a cell goes unnoticed.
                                    if (onSafeTile && !waitingForEnemy) {
                                        blockedTimer = 300;
                                        if (enemyMode[n] == 0) {
                                            enemyTimer[n] = 0;
                                            enemyMode[n] = 1;
                                            chaseState[n] = 5;
                                        } else if (enemyMode[n] == 1) {
                                            playerHunted = true;
                                            waitingForEnemy = false;
                                        }
                                        lastPlayerCol = playerCol;
                                        lastPlayerRow = playerRow;
                                    } else if (!onSafeTile) {
                                        if (enemyMode[n] != 2) {
                                            enemyTimer[n] = 0;
                                            enemyMode[n] = 2;
                                            alertState[n] = 5;
                                        }
                                        lastPlayerCol = playerCol;
                                        lastPlayerRow = playerRow;
                                        playerHunted = true;
                                        waitingForEnemy = false;
                                    }
                                }
                            } else {
                                if (enemyMode[n] != 2) {
                                    enemyTimer[n] = 0;
                                    enemyMode[n] = 2;
                                    alertState[n] = 5;
                                }
                                lastPlayerCol = playerCol;
                                lastPlayerRow = playerRow;
                                playerHunted = true;
                                waitingForEnemy = false;
                            }
                        }
                    } else {
                        // Out of range or blocked: no attack distance.
                        enemyTargetDist[n] = -1;
                    }
                } else {
                    enemyTargetDist[n] = -1;
                }
            }
            return;
        }
        // Between full checks the hold counts down first, and nothing is re-noticed until it ends.
        if (blockedTimer > 0) {
            blockedTimer -= elapsed;
            return;
        }
        // Re-applies each active enemy's stored level: level 2 while moving, levels 3 and 4 only
        // on an onSafeTile cell while not waiting.
        for (int n = 0; n < enemyCount; n++) {
            if (enemyState[n] == 0) {
                if (enemyConeLevel[n] == 2 && inCombat) {
                    blockedTimer = 300;
                    if (enemyMode[n] == 0) {
                        enemyTimer[n] = 0;
                        enemyMode[n] = 1;
                        chaseState[n] = 5;
                    } else if (enemyMode[n] == 1) {
                        playerHunted = true;
                        waitingForEnemy = false;
                    }
                    lastPlayerCol = playerCol;
                    lastPlayerRow = playerRow;
                } else if (enemyConeLevel[n] == 3) {
                    if (onSafeTile && !waitingForEnemy) {
                        blockedTimer = 300;
                        if (enemyMode[n] != 2) {
                            enemyTimer[n] = 0;
                            enemyMode[n] = 2;
                            alertState[n] = 5;
                        }
                        lastPlayerCol = playerCol;
                        lastPlayerRow = playerRow;
                        playerHunted = true;
                        waitingForEnemy = false;
                    }
                } else if (enemyConeLevel[n] == 4 && onSafeTile && !waitingForEnemy) {
                    blockedTimer = 300;
                    if (enemyMode[n] == 0) {
                        enemyTimer[n] = 0;
                        enemyMode[n] = 1;
                        chaseState[n] = 5;
                    } else if (enemyMode[n] == 1) {
                        playerHunted = true;
                        waitingForEnemy = false;
                    }
                    lastPlayerCol = playerCol;
                    lastPlayerRow = playerRow;
                }
            }
        }
    }

    // Bresenham walk through see-through cells; -1 when blocked or out of range.
    private static byte lineOfSightDistance(byte fromCol, byte fromRow, byte toCol, byte toRow) {
        // Bresenham walk from the source toward the target: every cell stepped into, the target
        // included, must have flag 0x20, and on a diagonal step both corner cells must too. Either
        // axis over 4 returns -1.
        byte distX = (byte) Math.abs(fromCol - toCol);
        byte distY = (byte) Math.abs(fromRow - toRow);
        if (distX <= 4 && distY <= 4) {
            int deltaY = toRow - fromRow;
            int deltaX = toCol - fromCol;
            int stepY;
            if (deltaY < 0) {
                deltaY = -deltaY;
                stepY = -1;
            } else {
                stepY = 1;
            }
            int stepX;
            if (deltaX < 0) {
                deltaX = -deltaX;
                stepX = -1;
            } else {
                stepX = 1;
            }
            int twiceY = deltaY << 1;
            int twiceX;
            // x is the major axis; the result is the major distance plus 40% of the minor,
            // truncated, so (0,0) to (3,2) gives 3 + 80/100 = 3, and (4,3) gives 4 + 1 = 5,
            // outside the 0 to 4 range vision accepts. The same cell gives 0.
            if ((twiceX = deltaX << 1) > twiceY) {
                int error = twiceY - (twiceX >> 1);
                while (fromCol != toCol) {
                    byte prevRow = fromRow;
                    byte prevCol = fromCol;
                    if (error >= 0) {
                        fromRow += stepY;
                        error -= twiceX;
                    }
                    fromCol += stepX;
                    error += twiceY;
                    if ((tileFlags[tileAt(fromCol, fromRow)] & 0x20) == 0) {
                        return -1;
                    }
                    // On a diagonal step both cells sharing the corner are checked, so sight can't
                    // pass between two blockers that touch diagonally.
                    if (fromRow != prevRow && fromCol != prevCol) {
                        if ((tileFlags[tileAt(fromCol, prevRow)] & 0x20) == 0) {
                            return -1;
                        }
                        if ((tileFlags[tileAt(prevCol, fromRow)] & 0x20) == 0) {
                            return -1;
                        }
                    }
                }
                return (byte) (distX + distY * 40 / 100);
            }
            int error = twiceX - (twiceY >> 1);
            while (fromRow != toRow) {
                byte prevRow = fromRow;
                byte prevCol = fromCol;
                if (error >= 0) {
                    fromCol += stepX;
                    error -= twiceY;
                }
                fromRow += stepY;
                error += twiceX;
                if ((tileFlags[tileAt(fromCol, fromRow)] & 0x20) == 0) {
                    return -1;
                }
                if (fromRow != prevRow && fromCol != prevCol) {
                    if ((tileFlags[tileAt(fromCol, prevRow)] & 0x20) == 0) {
                        return -1;
                    }
                    if ((tileFlags[tileAt(prevCol, fromRow)] & 0x20) == 0) {
                        return -1;
                    }
                }
            }
            // y-major case with the roles swapped.
            return (byte) (distY + distX * 40 / 100);
        }
        return -1;
    }

    /**
     * Keeps the camera centre at least half a view from each map edge and reports whether it
     * moved. With viewWidth 128 on a 30-column map of 300 pixels, player x 40 gives 64, 270 gives
     * 236, and 100 follows the player.
     */
    public static final boolean updateCamera() {
        cameraView[2] = cameraView[0];
        cameraView[3] = cameraView[1];
        if (playerX <= viewWidth >> 1) {
            cameraView[0] = viewWidth >> 1;
        } else if (playerX >= gridWidth * 10 - (viewWidth >> 1)) {
            cameraView[0] = gridWidth * 10 - (viewWidth >> 1);
        } else {
            cameraView[0] = playerX;
        }
        if (playerY <= viewHeight >> 1) {
            cameraView[1] = viewHeight >> 1;
        } else if (playerY >= gridHeight * 10 - (viewHeight >> 1)) {
            cameraView[1] = gridHeight * 10 - (viewHeight >> 1);
        } else {
            cameraView[1] = playerY;
        }
        if (cameraView[0] == cameraView[2] && cameraView[1] == cameraView[3]) {
            return false;
        }
        return true;
    }

    /**
     * Feeds the cheat matcher, then maps keys by gameMode: in play, direction keys set keyFlags
     * bits and action keys set one-shot flags; on the menu, keys move the row and buy or sell
     * levels.
     */
    public final void onKey(int key) {
        // the cheat code is accepted forwards or backwards
        if (cheatProgress < cheatCode.length && key == cheatCode[cheatProgress]) {
            // Matching in order: completing the five keys calls applyCheat and consumes the key.
            cheatProgress++;
            if (cheatProgress == cheatCode.length) {
                cheatProgress = 0;
                applyCheat();
                return;
            }
        } else if (cheatProgress < cheatCode.length && key == cheatCode[4 - cheatProgress]) {
            // A key equal to cheatCode[4 - progress] also advances, so the sequence also counts
            // when entered in reverse; finishing it this way leaves progress at 5, and the next
            // key is read below as a level choice.
            cheatProgress++;
        } else {
            // Keys 10 to 19 jump to level -1 through 8; any other key only resets. Either way the
            // key is consumed.
            if (cheatProgress == cheatCode.length) {
                cheatProgress = 0;
                switch (key) {
                    case 10:
                        jumpToLevel(-1);
                        return;
                    case 11:
                        jumpToLevel(0);
                        return;
                    case 12:
                        jumpToLevel(1);
                        return;
                    case 13:
                        jumpToLevel(2);
                        return;
                    case 14:
                        jumpToLevel(3);
                        return;
                    case 15:
                        jumpToLevel(4);
                        return;
                    case 16:
                        jumpToLevel(5);
                        return;
                    case 17:
                        jumpToLevel(6);
                        return;
                    case 18:
                        jumpToLevel(7);
                        return;
                    case 19:
                        jumpToLevel(8);
                        break;
                    default:
                        break;
                }
                return;
            }
            // A mismatch restarts the sequence, and the key still goes on to normal handling.
            cheatProgress = 0;
        }
        // Keys matched as cheat steps also reach this handling unless they completed the sequence.
        if (gameMode == 1) {
            switch (key) {
                case 1:
                case 12:
                    keyFlags |= 1;
                    break;
                case 2:
                case 18:
                    keyFlags |= 2;
                    break;
                case 3:
                case 14:
                    keyFlags |= 4;
                    break;
                case 4:
                case 16:
                    keyFlags |= 8;
                    break;
                case 5:
                    // Pausing clears held directions so none stays set after returning from screen
                    // 13.
                    keyFlags = 0;
                    pause();
                    GameMain.postMessage(13, this);
                    break;
                case 7:
                case 15:
                    moveRequested = true;
                    break;
                case 11:
                    // Diagonal keys set two bits: 5 up and left, 9 up and right, 6 down and left,
                    // 10 down and right.
                    keyFlags |= 5;
                    break;
                case 13:
                    keyFlags |= 9;
                    break;
                case 17:
                    keyFlags |= 6;
                    break;
                case 19:
                    keyFlags |= 0xa;
                    break;
                case 20:
                case 21:
                    // Keys 20 and 21 cycle actionMode in the next update.
                    menuPressed = true;
                    break;
                default:
                    break;
            }
            return;
        }
        // Menu: up and down move the row with wrap-around.
        if (gameMode == 0) {
            switch (key) {
                case 1:
                case 12:
                    keyFlags |= 1;
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 3;
                        return;
                    }
                    break;
                case 2:
                case 18:
                    keyFlags |= 2;
                    menuCursor++;
                    if (menuCursor > 3) {
                        menuCursor = 0;
                        return;
                    }
                    break;
                case 3:
                case 14:
                    keyFlags |= 4;
                    // Left sells back a level bought this visit, never below the saved level,
                    // refunding its cost.
                    if (playerStats[menuCursor] > GameController.saveBytes[menuCursor]) {
                        playerStats[menuCursor]--;
                        coins += statCosts[menuCursor];
                        return;
                    }
                    break;
                case 4:
                case 16:
                    keyFlags |= 8;
                    // Right buys a level up to 5 when affordable; with 2000 coins and a cost of
                    // 1500 the balance drops to 500.
                    if (playerStats[menuCursor] < 5 && coins >= statCosts[menuCursor]) {
                        playerStats[menuCursor]++;
                        coins -= statCosts[menuCursor];
                        return;
                    }
                    break;
                case 5:
                    // Start: stats become play values, so energy level 2 gives 28 and speed level
                    // 3 gives 98, and savedCharges keeps the charge count for restarts.
                    MidiPlayer.playSound(GameController.musicIds[stageIndex], -1);
                    stageMusicPending = 0;
                    keyFlags = 0;
                    maxEnergy = (byte) (playerStats[1] * 4 + 20);
                    energy = maxEnergy;
                    maxSpeed = (short) (playerStats[2] * 6 + 80);
                    gameMode = 1;
                    GameController.refreshMenus();
                    needsBackdrop = true;
                    savedCharges = playerStats[3];
                    return;
                case 6:
                    keyFlags = 0;
                    pause();
                    GameMain.postMessage(13, this);
                    return;
                case 7:
                case 15:
                    // Keys 7 and 15 queue the help message for the selected row, shown by the next
                    // menu update.
                    switch (menuCursor) {
                        case 0:
                            pendingMessage = 48;
                            return;
                        case 1:
                            pendingMessage = 49;
                            return;
                        case 2:
                            pendingMessage = 50;
                            return;
                        case 3:
                            pendingMessage = 51;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * In play it refills energy, or completes the level when already full; on the menu it sets
     * coins to 20000.
     */
    private void applyCheat() {
        if (gameMode == 1) {
            if (energy < maxEnergy && gameMode != 0) {
                energy = maxEnergy;
                screenDirty = true;
                return;
            }
            levelComplete = true;
            return;
        }
        if (gameMode == 0) {
            coins = 20000;
        }
    }

    /**
     * Ends the level with levelIndex set to level; finishLevel later adds one, so key 12 (level 1)
     * leads to level 2 and key 10 (-1) to level 0.
     */
    private void jumpToLevel(int level) {
        if (gameMode == 1) {
            levelComplete = true;
            GameController.level = (byte) level;
        }
    }

    /**
     * Clears the bits the matching press set; releasing a diagonal key clears both its bits even
     * while an orthogonal key for one of them is still held.
     */
    public final void onKeyReleased(int key) {
        switch (key) {
            case 1:
            case 12:
                keyFlags &= ~1;
                return;
            case 2:
            case 18:
                keyFlags &= ~2;
                return;
            case 3:
            case 14:
                keyFlags &= ~4;
                return;
            case 4:
            case 16:
                keyFlags &= ~8;
                return;
            case 11:
                keyFlags &= ~5;
                return;
            case 13:
                keyFlags &= ~9;
                return;
            case 17:
                keyFlags &= ~6;
                return;
            case 19:
                keyFlags &= ~0xa;
                break;
            default:
                break;
        }
    }

    /**
     * Chooses a target and fires when armed; runs only in actionMode 0, outside the tile-7 state
     * and while alive.
     */
    private void updatePlayerAttack(int elapsed) {
        int bestScore = 9999;
        attackStarted = false;
        targetEnemy = -1;
        cooldownTimer -= elapsed;
        if (cooldownTimer <= 0) {
            cooldownTimer = 0;
        }
        if (actionMode == 0 && !pendingPush && phaseTimer == 0) {
            // Picks the visible live enemy with the lowest distance*4 + hp: distance 2 with 10 hp
            // scores 18 and beats distance 1 with 20 hp at 24.
            for (int n = 0; n < enemyTargetDist.length; n++) {
                int score;
                if (enemyTargetDist[n] != -1 && enemyState[n] != 1 && enemyState[n] != 3
                        && (score = (enemyTargetDist[n] << 2) + enemyHp[n]) < bestScore) {
                    bestScore = score;
                    targetEnemy = n;
                }
            }
            if (targetEnemy == -1) {
                return;
            }
            // While armed the player turns to face the target.
            byte direction;
            if (attackReady && (direction = directionLookup(playerCol, playerRow, enemyCol[targetEnemy],
                    enemyRow[targetEnemy])) != -1) {
                facingDir = direction;
            }
            // Firing sets a 500 ms cooldown and the shot flash and remembers the facing, so update
            // can cancel the flash after a turn.
            if (attackReady && cooldownTimer == 0) {
                attackStarted = true;
                cooldownTimer = 500;
                waitingForEnemy = false;
                hitFlashTimer = 1;
                hitFlashFrame = 0;
                lastFacing = facingDir;
                int damage;
                // Unaware targets (mode not 2) are always hit, taking triple damage with a
                // floating marker and a hitCount point; aware targets roll to hit.
                if (enemyMode[targetEnemy] != 2) {
                    damage = baseDamage(enemyTargetDist[targetEnemy], playerStats[0]);
                } else {
                    damage = rollDamage(enemyTargetDist[targetEnemy], playerStats[0]);
                }
                if (damage > 0) {
                    // unaware enemies take a triple hit
                    if (enemyMode[targetEnemy] != 2) {
                        damage *= 3;
                        damageNumberTimer = 1;
                        damageNumberEnemy = targetEnemy;
                        hitCount++;
                    }
                    // A hit wakes an idle target.
                    if (enemyState[targetEnemy] == 2) {
                        enemyState[targetEnemy] = 0;
                    }
                    enemyHp[targetEnemy] -= damage;
                    if (enemyHp[targetEnemy] <= 0) {
                        killEnemy(targetEnemy);
                    }
                }
                // Any shot, hit or miss, turns an unaware target fully alert and reveals the
                // player's cell.
                if (enemyMode[targetEnemy] != 2) {
                    enemyTimer[targetEnemy] = 0;
                    enemyMode[targetEnemy] = 2;
                    alertState[targetEnemy] = 5;
                    lastPlayerCol = playerCol;
                    lastPlayerRow = playerRow;
                    playerHunted = true;
                    waitingForEnemy = false;
                }
            }
        }
    }

    /**
     * Hit roll, then damage: a hit when |nextRandom()%101| is at most hitChanceTable[distance] +
     * level*distance, so distance 3 at level 2 hits on 0 to 66. Damage is damageTable[distance] +
     * nextRandom()%2 + weaponBonus(level), at least 1; distance 2 at level 3 gives 6 or 7. A
     * return of 0 is a miss.
     */
    private static int rollDamage(int distance, int level) {
        int bonus = weaponBonus(level);
        if (Math.abs(GameController.nextRandom() % 101) <= hitChanceTable[distance] + level * distance) {
            int damage;
            if ((damage = damageTable[distance] + GameController.nextRandom() % 2 + bonus) < 1) {
                damage = 1;
            }
            return damage;
        }
        return 0;
    }

    /**
     * Same damage as rollDamage without the hit roll, so it never returns 0.
     */
    private static int baseDamage(int distance, int level) {
        int bonus = weaponBonus(level);
        int damage;
        if ((damage = damageTable[distance] + GameController.nextRandom() % 2 + bonus) < 1) {
            damage = 1;
        }
        return damage;
    }

    /**
     * Bonus by level: 0 at 0, 1 at 1 or 2, 2 at 3 or 4, 3 at 5.
     */
    private static int weaponBonus(int level) {
        int bonus = 0;
        switch (level) {
            case 1:
            case 2:
                bonus = 1;
                break;
            case 3:
            case 4:
                bonus = 2;
                break;
            case 5:
                bonus = 3;
                break;
            default:
                break;
        }
        return bonus;
    }

    /**
     * Starts the dying spin; the enemy keeps its slot and is removed when the spin ends.
     */
    private static void killEnemy(int enemy) {
        enemyState[enemy] = 3;
        stateCounter[enemy] = 0;
        enemyTimer[enemy] = 0;
        killCount++;
    }

    /**
     * Marks the enemy removed, sets bossDefeated for boss types, runs the event whose id equals
     * this enemy's index, and frees its occupied cell.
     */
    private static void removeEnemy(int enemy) {
        enemyState[enemy] = 1;
        if (enemyBoss[enemyType[enemy]]) {
            bossDefeated = true;
        }
        runEvent(enemy);
        if (enemyItemTile[enemy] > -1) {
            releaseTile(enemyItemTile[enemy], enemy);
        }
    }

    /**
     * Facing from one cell to another through directionTable, or -1 for the same cell. Offsets
     * must be within 4 per axis, which holds because callers only pass enemies that have a sight
     * distance.
     */
    private byte directionLookup(byte fromCol, byte fromRow, byte toCol, byte toRow) {
        if (fromCol == toCol && fromRow == toRow) {
            return -1;
        }
        return directionTable[(4 + toRow - fromRow) * 9 + (4 + toCol - fromCol)];
    }

    /**
     * Alerted enemies that see the player face it, refresh its last known cell and, every 500 ms,
     * roll damage with their type's attack as the level. Each enemy shot also arms the player's
     * attack in actionMode 0.
     */
    private void updateEnemyAttacks(int elapsed) {
        for (int n = 0; n < enemyCount; n++) {
            enemyFired[n] = false;
            enemyCooldown[n] -= elapsed;
            if (enemyCooldown[n] <= 0) {
                enemyCooldown[n] = 0;
            }
            // Skipped during the 800 ms reaction pauses (alertState 3 and 5) and while the player
            // waits.
            if (enemyMode[n] == 2 && enemyTargetDist[n] != -1 && alertState[n] != 3 && alertState[n] != 5
                    && enemyState[n] == 0 && !waitingForEnemy) {
                byte direction;
                if ((direction = directionLookup(enemyCol[n], enemyRow[n], playerCol, playerRow)) != -1) {
                    enemyFacing[n] = direction;
                }
                lastPlayerCol = playerCol;
                lastPlayerRow = playerRow;
                playerHunted = true;
                waitingForEnemy = false;
                enemyEngaged[n] = true;
                if (enemyCooldown[n] == 0) {
                    if (actionMode == 0) {
                        attackReady = true;
                        screenDirty = true;
                    }
                    enemyFired[n] = true;
                    enemyCooldown[n] = 500;
                    enemyAlertTimer[n] = 1;
                    enemyAlertFrame[n] = 0;
                    int damage;
                    // A kill here starts the player's death spin.
                    if ((damage = rollDamage(enemyTargetDist[n], enemyAttack[enemyType[n]])) > 0) {
                        screenDirty = true;
                        energy -= damage;
                        if (energy <= 0) {
                            killPlayer();
                        }
                    }
                }
            } else {
                enemyEngaged[n] = false;
            }
        }
    }

    /**
     * Per-frame entry. Quit and exit requests are handled at the start of the next frame and end
     * play for this level; otherwise the steps run in a fixed order, because vision reads
     * positions just moved and the attacks read this frame's sight distances.
     */
    public final void update(int elapsed) {
        if (paused) {
            return;
        }
        // Clamped to at least 1 so timers that count up from 1 always advance.
        if (elapsed < 1) {
            elapsed = 1;
        }
        if (gameMode == 1 && playing) {
            if (quitRequested) {
                finishLevel();
                playing = false;
                return;
            }
            if (exitRequested) {
                restartLevel();
                playing = false;
                return;
            }
            updatePlayerTurn(elapsed);
            updateEnemies(elapsed);
            updateEnemyVision(elapsed);
            updatePlayerAttack(elapsed);
            // Turning since the last shot cancels its flash.
            if (lastFacing != facingDir) {
                hitFlashTimer = 0;
            }
            updateEnemyAttacks(elapsed);
            updateWaiting();
            // Messages show only while alive and not restarting.
            if (!exitRequested && phaseTimer == 0) {
                processMessages();
            }
            // Completion waits until this screen is current, the queue is empty and the results
            // have been shown.
            if (levelComplete && GameMain.getCurrentScreen() instanceof GameData && messageCount == 0 && victoryShown
                    && phaseTimer == 0) {
                quitRequested = true;
                levelComplete = false;
                return;
            }
        } else if (gameMode == 0) {
            // Menu: the blink toggles every 200 ms for the pips bought this visit.
            blinkTimer += elapsed;
            if (blinkTimer > 200) {
                blinkOn = !blinkOn;
                blinkTimer = 0;
            }
            // Stage 1's menu shows message 52 once, before any queued help message.
            if (stageIndex == 1 && !introShown) {
                introShown = true;
                GameController.showMessage(52, null);
                return;
            }
            if (pendingMessage != -1) {
                GameController.showMessage(pendingMessage, null);
                pendingMessage = -1;
            }
        }
    }

    /**
     * Waiting means unhunted, not moving, on an onSafeTile cell and not firing this frame.
     */
    private static void updateWaiting() {
        if (!playerHunted && !inCombat && onSafeTile && !attackStarted) {
            waitingForEnemy = true;
            return;
        }
        waitingForEnemy = false;
    }

    /**
     * Each call shows one queued message, or else the results once, or else applies stage 4's
     * deferred tile.
     */
    private static void processMessages() {
        if (messageCount > 0) {
            // In stage 5, showing the last pending message after tutorialStep 1 moves it to 2.
            if (stageIndex == 5 && messageCount == 1 && tutorialStep == 1) {
                tutorialStep = 2;
            }
            messageCount--;
            messagesShown--;
            GameController.showMessage(messageQueue[0], null);
            // Shifts the queue left by one; the last slot keeps its old value, and messageCount
            // bounds which slots are read.
            for (int n = 0; n < messageQueue.length - 1; n++) {
                messageQueue[n] = messageQueue[n + 1];
            }
            return;
        }
        if (levelComplete && !victoryShown) {
            MidiPlayer.playSound(13, 1);
            victoryShown = true;
            // Results: 1000 base, 50 per kill, 20 per triple hit, plus a stealth bonus by
            // rankingTier; 3 kills, 2 hits and tier 1 give 1000+150+480+40 = 1670 coins.
            int killBonus = killCount * 50;
            int hitBonus = hitCount * 20;
            int stealthBonus = 0;
            switch (rankingTier) {
                case 0:
                    stealthBonus = 640;
                    break;
                case 1:
                    stealthBonus = 480;
                    break;
                case 2:
                    stealthBonus = 320;
                    break;
                case 3:
                    stealthBonus = 160;
                    break;
                case 4:
                    stealthBonus = 80;
                    break;
                default:
                    break;
            }
            coins += 1000 + killBonus + stealthBonus + hitBonus;
            GameController.showScore(1000, killBonus, stealthBonus, hitBonus, killCount, hitCount);
            return;
        }
        // Writes the tile held back from stage 4's trigger 8.
        if (stageIndex == 4 && pendingEventCol != -1) {
            setTileAt(pendingEventCol, pendingEventRow, pendingEventValue);
            mapRenderer.drawIfOverlapping(pendingEventCol * 10, pendingEventRow * 10, pendingEventCol * 10 + 10,
                    pendingEventRow * 10 + 10, cameraView[0], cameraView[1]);
            pendingEventCol = -1;
        }
    }

    /**
     * Draws nothing while paused. Stages 0 and 9 after the boss falls, and stage 5 at tutorialStep
     * 2, get only a filled background; otherwise the play view or the stat menu.
     */
    public final void paint(Graphics graphics) {
        if (paused) {
            return;
        }
        if ((stageIndex != 0 && stageIndex != 9 || !bossDefeated) && (stageIndex != 5 || tutorialStep != 2)) {
            // After reset(), the whole screen is cleared once and the status strip marked for
            // repaint.
            if (needsBackdrop
                    && (GameMain.getCurrentScreen() instanceof GameData || GameMain.getCurrentScreen() instanceof MenuPanel)) {
                needsBackdrop = false;
                if (gameMode == 0) {
                    graphics.setColor(3158580);
                } else {
                    graphics.setColor(0);
                }
                graphics.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);
                graphics.fillRect(0, 0, Widget.screenWidth, Widget.screenHeight);
                screenDirty = true;
            }
            if (gameMode == 1) {
                // Map and sprites are clipped to the view; the status strip needs the 20 pixels
                // below it.
                graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                mapRenderer.drawWrapped(graphics, cameraView[0], cameraView[1], offsetX, offsetY);
                drawCursor(graphics);
                drawPlayer(graphics);
                drawEnemies(graphics);
                drawHealthBars(graphics);
                graphics.setClip(offsetX, offsetY, viewWidth, viewHeight + 20);
                drawStatusBar(graphics);
            } else if (gameMode == 0) {
                graphics.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);
                graphics.setColor(3158580);
                graphics.fillRect(0, 0, Widget.screenWidth, Widget.screenHeight);
                graphics.setFont(uiFont);
                graphics.setColor(16777215);
                graphics.drawString(ResourceManager.getText(53), 6, 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + coins, Widget.screenWidth - 6, 1, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(ResourceManager.getText(54), 6, graphics.getFont().getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + statCosts[menuCursor], Widget.screenWidth - 6,
                        graphics.getFont().getHeight() + 1, Graphics.TOP | Graphics.RIGHT);
                // Menu layout: two text lines, then four rows of icon height with equal gaps; a
                // 160-pixel screen, 12-pixel font and 15-pixel icon give top 24 and gap (136-60)/5
                // = 15.
                int top = graphics.getFont().getHeight() << 1;
                int available = Widget.screenHeight - top;
                int iconHeight = ResourceManager.getEntryValue(179, 3);
                int iconWidth = ResourceManager.getEntryValue(179, 2);
                int gap = (available - (iconHeight << 2)) / 5;
                int rowY = top + gap;
                graphics.setColor(16745728);
                // Highlight behind the selected row's icon; the other rows get a plain box.
                graphics.fillRect(6, rowY + menuCursor * (gap + iconHeight), 23, 15);
                if (menuCursor != 0) {
                    graphics.setColor(4478310);
                    graphics.fillRect(6, rowY, 23, 15);
                }
                ResourceManager.drawSprite(6, rowY, 179, graphics);
                // Each row's pips start after the icon plus 10 pixels, 6 from the left edge.
                drawStatRow(rowY, iconWidth + 10 + 6, playerStats[0], GameController.saveBytes[0], statCosts[0],
                        graphics);
                rowY += gap + iconHeight;
                if (menuCursor != 1) {
                    graphics.setColor(4478310);
                    graphics.fillRect(6, rowY, 23, 15);
                }
                ResourceManager.drawSprite(6, rowY, 166, graphics);
                drawStatRow(rowY, iconWidth + 10 + 6, playerStats[1], GameController.saveBytes[1], statCosts[1],
                        graphics);
                rowY += gap + iconHeight;
                if (menuCursor != 2) {
                    graphics.setColor(4478310);
                    graphics.fillRect(6, rowY, 23, 15);
                }
                ResourceManager.drawSprite(6, rowY, 165, graphics);
                drawStatRow(rowY, iconWidth + 10 + 6, playerStats[2], GameController.saveBytes[2], statCosts[2],
                        graphics);
                rowY += gap + iconHeight;
                if (menuCursor != 3) {
                    graphics.setColor(4478310);
                    graphics.fillRect(6, rowY, 23, 15);
                }
                ResourceManager.drawSprite(6, rowY, 178, graphics);
                drawStatRow(rowY, iconWidth + 10 + 6, playerStats[3], GameController.saveBytes[3], statCosts[3],
                        graphics);
                graphics.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);
            }
            graphics.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);
            return;
        }
        graphics.setColor(3158580);
        graphics.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);
        graphics.fillRect(0, 0, Widget.screenWidth, Widget.screenHeight);
    }

    /**
     * Draws the target's health bar, the rising damage marker, the player's energy bar while
     * enemies are aware, and reaction marks over enemies in their 800 ms pauses.
     */
    private static void drawHealthBars(Graphics graphics) {
        if (targetEnemy > -1 && actionMode == 0) {
            // Map to screen: subtract the camera centre, add half the view and the view offset.
            int x = enemyX[targetEnemy] - cameraView[0] + (viewWidth >> 1) + offsetX;
            int y = enemyY[targetEnemy] - cameraView[1] + (viewHeight >> 1) + offsetY;
            graphics.setColor(1118481);
            // The bar is 65% of max hp wide, so 20 max hp gives 13 pixels. The fill uses 16.16: 10
            // hp of 20 is 32768, times 12, shifted back gives 6.
            int barWidth = enemyMaxHp[enemyType[targetEnemy]] * 65 / 100;
            graphics.drawRect(x - (barWidth >> 1), y - 18, barWidth, 4);
            graphics.setColor(14483456);
            graphics.fillRect(x - (barWidth >> 1) + 1, y - 17,
                    (enemyHp[targetEnemy] << 16) / enemyMaxHp[enemyType[targetEnemy]] * (barWidth - 1) >> 16, 3);
        }
        if (damageNumberTimer > 0) {
            // The marker rises from 6 to 10 pixels above the enemy over 1300 ms.
            ResourceManager.drawSprite(enemyX[damageNumberEnemy] - cameraView[0] + (viewWidth >> 1) + offsetX,
                    enemyY[damageNumberEnemy] - cameraView[1] + (viewHeight >> 1) + offsetY
                            - (((damageNumberTimer << 16) / 1300 << 2 >> 16) + 6), 294, graphics);
        }
        if (enemyBlocking && phaseTimer < 1) {
            int x = playerX - cameraView[0] + (viewWidth >> 1) + offsetX;
            int y = playerY - cameraView[1] + (viewHeight >> 1) + offsetY;
            graphics.setColor(1118481);
            int barWidth = maxEnergy * 65 / 100;
            graphics.drawRect(x - (barWidth >> 1), y - 18, barWidth, 4);
            graphics.setColor(14483456);
            graphics.fillRect(x - (barWidth >> 1) + 1, y - 17, (energy << 16) / maxEnergy * (barWidth - 1) >> 16, 3);
        }
        for (int n = 0; n < enemyCount; n++) {
            int x = enemyX[n] - cameraView[0] + (viewWidth >> 1) + offsetX;
            int y = enemyY[n] - cameraView[1] + (viewHeight >> 1) + offsetY;
            if (enemyState[n] != 1 && isOnScreen(x, y) && !isHidden(enemyCol[n], enemyRow[n], enemyHidden[n])) {
                // Sprite 181 marks a full-alert reaction and 180 an investigate reaction.
                if (enemyMode[n] == 2 && (alertState[n] == 3 || alertState[n] == 5)) {
                    ResourceManager.drawSprite(x, y, 181, graphics);
                } else if (enemyMode[n] == 1 && (chaseState[n] == 1 || chaseState[n] == 5)) {
                    ResourceManager.drawSprite(x, y, 180, graphics);
                }
            }
        }
    }

    /**
     * Seven slots: a minus button when the level exceeds minLevel, five pips, and a plus button
     * when another level is affordable. Pips below minLevel use 168, pips bought this visit blink,
     * the rest use 167; an absent button still takes the width of sprite 169.
     */
    private static void drawStatRow(int y, int x, int level, int minLevel, int cost, Graphics graphics) {
        int offset = 0;
        for (int slot = 0; slot < 7; slot++) {
            int lift = 0;
            int sprite;
            if (slot == 0) {
                if (level > minLevel) {
                    sprite = 169;
                    lift = 1;
                } else {
                    sprite = -1;
                }
            } else if (slot == 6) {
                if (level < 5 && cost <= coins) {
                    sprite = 170;
                    lift = 1;
                } else {
                    sprite = -1;
                }
            } else if (slot - 1 >= level) {
                sprite = 167;
            } else if (slot - 1 >= minLevel) {
                if (blinkOn) {
                    sprite = 168;
                } else {
                    sprite = 167;
                }
            } else {
                sprite = 168;
            }
            // Pips are centred vertically on the row icon, and buttons sit one pixel lower.
            if (sprite != -1) {
                ResourceManager.drawSprite(x + offset,
                        y + lift + (ResourceManager.getEntryValue(179, 3) >> 1) - (ResourceManager.getEntryValue(167, 3) >> 1),
                        sprite, graphics);
                offset += ResourceManager.getEntryValue(sprite, 2) + 2;
            } else {
                offset += ResourceManager.getEntryValue(169, 2) + 2;
            }
        }
    }

    /**
     * While the blast runs it shows frame 171 + cursorFrame; otherwise a placed charge shows
     * sprite 176 with overlapping foreground redrawn over it. Nothing is drawn when the cursor
     * cell is hidden.
     */
    private static void drawCursor(Graphics graphics) {
        int x = cursorX - cameraView[0] + (viewWidth >> 1) + offsetX;
        int y = cursorY - cameraView[1] + (viewHeight >> 1) + offsetY;
        if (cursorTimer <= 0 && !cursorActive || !isHidden(cursorCol, cursorRow, false)) {
            if (cursorTimer > 0) {
                ResourceManager.drawSprite(x, y, 171 + cursorFrame, graphics);
                return;
            }
            if (cursorActive && isOnScreen(x, y)) {
                ResourceManager.drawSprite(x, y, 176, graphics);
                drawForegroundColumn(cursorCol, cursorRow, x, graphics);
            }
        }
    }

    /**
     * Repaints the strip only when screenDirty: the action icon, highlighted when armed, placed or
     * in use; the charge or ammo count as sprite 13 + n to its left; and the energy bar.
     */
    private static void drawStatusBar(Graphics graphics) {
        if (!screenDirty) {
            return;
        }
        graphics.setColor(3158580);
        graphics.fillRect(offsetX, viewHeight + offsetY, viewWidth, 20);
        graphics.setColor(4478310);
        int iconX = viewWidth - ResourceManager.getEntryValue(179, 2) - 5;
        int iconY = viewHeight + 3;
        int barY = viewHeight + 10 - (ResourceManager.getEntryValue(293, 3) >> 1);
        // Bar pixels are value*50/40 in 16.16; maxEnergy 20 gives 25 and energy 10 gives 12.
        // Negative energy clamps to 0.
        int maxBar = (maxEnergy << 16) / 40 * 50 >> 16;
        int bar;
        if ((bar = (energy << 16) / 40 * 50 >> 16) < 0) {
            bar = 0;
        }
        graphics.fillRect(iconX + offsetX, iconY + offsetY, 23, 15);
        if (actionMode == 0) {
            if (attackReady) {
                graphics.setColor(16745728);
                graphics.fillRect(iconX + offsetX, iconY + offsetY, 23, 15);
            }
            ResourceManager.drawSprite(iconX + offsetX, iconY + offsetY, 179, graphics);
        } else if (actionMode == 1) {
            if (cursorActive) {
                graphics.setColor(16745728);
                graphics.fillRect(iconX + offsetX, iconY + offsetY, 23, 15);
            }
        } else if (actionMode == 2 && attackTimer > 0) {
            graphics.setColor(16745728);
            graphics.fillRect(iconX + offsetX, iconY + offsetY, 23, 15);
        }
        if (actionMode == 1) {
            ResourceManager.drawSprite(iconX + offsetX, iconY + offsetY, 178, graphics);
            ResourceManager.drawSprite(iconX - ResourceManager.getEntryValue(13, 2) + offsetX, iconY + offsetY, 13 + playerStats[3],
                    graphics);
        }
        if (actionMode == 2) {
            ResourceManager.drawSprite(iconX + offsetX, iconY + offsetY, 177, graphics);
            ResourceManager.drawSprite(iconX - ResourceManager.getEntryValue(13, 2) + offsetX, iconY + offsetY, 13 + ammo, graphics);
        }
        // Three segments left to right: from maxBar to 50, from the fill to maxBar, and the fill
        // itself.
        drawTiledBar(3 + maxBar, barY, 50 - maxBar, 293, graphics);
        drawTiledBar(3 + bar, barY, maxBar - bar, 292, graphics);
        drawTiledBar(3, barY, bar, 291, graphics);
        screenDirty = false;
    }

    /**
     * Covers width pixels with repeated sprite tiles. Narrower than one tile, it clips a single
     * tile to width; otherwise one extra tile ends exactly at x+width, so width 23 with 5-pixel
     * tiles places tiles at 0, 5, 10, 15 and 18.
     */
    private static void drawTiledBar(int x, int y, int width, int sprite, Graphics graphics) {
        if (width <= 0) {
            return;
        }
        int tileWidth = ResourceManager.getEntryValue(sprite, 2);
        int count;
        if ((count = width / tileWidth) == 0) {
            graphics.setClip(x + offsetX, offsetY, width, viewHeight + 20);
            ResourceManager.drawSprite(x + offsetX, y + offsetY, sprite, graphics);
            // Restores the strip clip.
            graphics.setClip(offsetX, offsetY, viewWidth, viewHeight + 20);
            return;
        }
        int remainder = width % tileWidth;
        int lastX = x;
        for (int n = 0; n < count; n++) {
            ResourceManager.drawSprite((lastX = x + n * tileWidth) + offsetX, y + offsetY, sprite, graphics);
        }
        ResourceManager.drawSprite(lastX + remainder + offsetX, y + offsetY, sprite, graphics);
    }

    /**
     * Decides whether a cell is out of the player's view; inHiddenTile skips the first two rules.
     */
    private static boolean isHidden(byte col, byte row, boolean inHiddenTile) {
        // Flag-2 cells are hidden while the player is not on a flag-2 cell.
        if (!playerIndoors && (tileFlags[tileAt(col, row)] & 2) != 0 && !inHiddenTile) {
            return true;
        }
        // Flag-2 cells outside the flooded region are hidden.
        if (!visitedCells[row * gridWidth + col] && (tileFlags[tileAt(col, row)] & 2) != 0 && !inHiddenTile) {
            return true;
        }
        // Inside a region with the camera unlocked, every cell outside the flooded region is
        // hidden.
        if (playerIndoors && !cameraLocked && !visitedCells[row * gridWidth + col]) {
            return true;
        }
        // Flooded composite cells whose first sprite lacks flag 2 are hidden too.
        if (playerIndoors && !cameraLocked && visitedCells[row * gridWidth + col] && tileAt(col, row) >= tileIdBase
                && (tileFlags[spriteIdAt(col, row)] & 2) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws each visible enemy not yet removed: legs then body by facing, targeting marks in
     * attack mode, the firing flash, then overlapping foreground.
     */
    private static void drawEnemies(Graphics graphics) {
        for (int n = 0; n < enemyCount; n++) {
            int x = enemyX[n] - cameraView[0] + (viewWidth >> 1) + offsetX;
            int y = enemyY[n] - cameraView[1] + (viewHeight >> 1) + offsetY;
            if (enemyState[n] != 1 && isOnScreen(x, y) && !isHidden(enemyCol[n], enemyRow[n], enemyHidden[n])) {
                int flashSprite = -1;
                int bodySprite;
                int legSprite;
                if (enemyFacing[n] == 2) {
                    // Body sprite is the type's base plus a facing offset: 2 +0, 3 +1, 4 +2, 5 +3,
                    // 6 +4, 7 +5, 0 +6, 1 +7. Legs use a per-facing base plus enemyFrame while
                    // stepping.
                    bodySprite = enemySpriteBase[enemyType[n]];
                    legSprite = 234;
                    if (enemyAlertTimer[n] > 0) {
                        flashSprite = flashSpriteFor(2, enemyAlertFrame[n]);
                    }
                    if (enemyStepped[n]) {
                        legSprite = 234 + enemyFrame[n];
                    }
                } else if (enemyFacing[n] == 3) {
                    bodySprite = enemySpriteBase[enemyType[n]] + 1;
                    legSprite = 250;
                    if (enemyAlertTimer[n] > 0) {
                        flashSprite = flashSpriteFor(3, enemyAlertFrame[n]);
                    }
                    if (enemyStepped[n]) {
                        legSprite = 250 + enemyFrame[n];
                    }
                } else if (enemyFacing[n] == 4) {
                    bodySprite = enemySpriteBase[enemyType[n]] + 2;
                    legSprite = 246;
                    if (enemyAlertTimer[n] > 0) {
                        flashSprite = flashSpriteFor(4, enemyAlertFrame[n]);
                    }
                    if (enemyStepped[n]) {
                        legSprite = 246 + enemyFrame[n];
                    }
                } else if (enemyFacing[n] == 5) {
                    bodySprite = enemySpriteBase[enemyType[n]] + 3;
                    legSprite = 254;
                    if (enemyAlertTimer[n] > 0) {
                        flashSprite = flashSpriteFor(5, enemyAlertFrame[n]);
                    }
                    if (enemyStepped[n]) {
                        legSprite = 254 + enemyFrame[n];
                    }
                } else if (enemyFacing[n] == 6) {
                    bodySprite = enemySpriteBase[enemyType[n]] + 4;
                    legSprite = 238;
                    if (enemyAlertTimer[n] > 0) {
                        flashSprite = flashSpriteFor(6, enemyAlertFrame[n]);
                    }
                    if (enemyStepped[n]) {
                        legSprite = 238 + enemyFrame[n];
                    }
                } else if (enemyFacing[n] == 7) {
                    bodySprite = enemySpriteBase[enemyType[n]] + 5;
                    legSprite = 258;
                    if (enemyAlertTimer[n] > 0) {
                        flashSprite = flashSpriteFor(7, enemyAlertFrame[n]);
                    }
                    if (enemyStepped[n]) {
                        legSprite = 258 + enemyFrame[n];
                    }
                } else if (enemyFacing[n] == 0) {
                    bodySprite = enemySpriteBase[enemyType[n]] + 6;
                    legSprite = 242;
                    if (enemyAlertTimer[n] > 0) {
                        flashSprite = flashSpriteFor(0, enemyAlertFrame[n]);
                    }
                    if (enemyStepped[n]) {
                        legSprite = 242 + enemyFrame[n];
                    }
                } else {
                    bodySprite = enemySpriteBase[enemyType[n]] + 7;
                    legSprite = 262;
                    if (enemyAlertTimer[n] > 0) {
                        flashSprite = flashSpriteFor(1, enemyAlertFrame[n]);
                    }
                    if (enemyStepped[n]) {
                        legSprite = 262 + enemyFrame[n];
                    }
                }
                ResourceManager.drawSprite(x, y, legSprite, graphics);
                ResourceManager.drawSprite(x, y, bodySprite, graphics);
                // In attack mode, enemies in sight get marks, and the target gets four corner
                // sprites.
                if (actionMode == 0 && enemyTargetDist[n] != -1) {
                    if (targetEnemy == n) {
                        int spread = 0;
                        // Corners sit spread + weaponBonus - 4 pixels from the centre, with spread
                        // 3 at distance 0 or 1 down to 0 at 4; distance 2 at weapon level 3 gives
                        // 0, distance 4 at level 0 gives -4.
                        switch (enemyTargetDist[n]) {
                            case 0:
                            case 1:
                                spread = 3;
                                break;
                            case 2:
                                spread = 2;
                                break;
                            case 3:
                                spread = 1;
                                break;
                            default:
                                break;
                        }
                        int corner = spread + weaponBonus(playerStats[0]) - 4;
                        ResourceManager.drawSprite(x + corner, y + corner, 218, graphics);
                        ResourceManager.drawSprite(x - corner, y + corner, 219, graphics);
                        ResourceManager.drawSprite(x + corner, y - corner, 221, graphics);
                        ResourceManager.drawSprite(x - corner, y - corner, 220, graphics);
                    } else if (enemyState[n] != 3) {
                        ResourceManager.drawSprite(x, y, 214, graphics);
                        ResourceManager.drawSprite(x, y, 215, graphics);
                        ResourceManager.drawSprite(x, y, 217, graphics);
                        ResourceManager.drawSprite(x, y, 216, graphics);
                    }
                }
                if (enemyAlertTimer[n] > 0) {
                    ResourceManager.drawSprite(x, y, flashSprite, graphics);
                }
                // Foreground is redrawn over the enemy unless its enemyHidden flag is set while
                // the player is not on a flag-2 cell.
                if (!enemyHidden[n] || playerIndoors) {
                    drawForegroundColumn(enemyCol[n], enemyRow[n], x, graphics);
                }
            }
        }
    }

    /**
     * A 10-pixel margin around the view lets partly visible sprites still draw.
     */
    private static boolean isOnScreen(int x, int y) {
        if (x <= viewWidth + 10 + offsetX && x >= -10 + offsetX && y <= viewHeight + 10 + offsetY
                && y >= -10 + offsetY) {
            return true;
        }
        return false;
    }

    /**
     * Draws the player unless in the tile-7 state: legs, body (armed variant while attackReady),
     * the weapon sprite on onSafeTile cells, and the shot flash.
     */
    private static void drawPlayer(Graphics graphics) {
        int x = playerX - cameraView[0] + (viewWidth >> 1) + offsetX;
        int y = playerY - cameraView[1] + (viewHeight >> 1) + offsetY;
        if (!pendingPush) {
            int flashSprite = -1;
            int bodySprite;
            int weaponSprite;
            int legSprite;
            if (facingDir == 0) {
                if (attackReady) {
                    bodySprite = 232;
                } else {
                    bodySprite = 188;
                }
                weaponSprite = 273;
                if (hitFlashTimer > 0) {
                    flashSprite = flashSpriteFor(0, hitFlashFrame);
                }
                legSprite = 242;
                if (inCombat) {
                    legSprite = 242 + animFrame;
                }
            } else if (facingDir == 4) {
                if (attackReady) {
                    bodySprite = 228;
                } else {
                    bodySprite = 184;
                }
                weaponSprite = 269;
                if (hitFlashTimer > 0) {
                    flashSprite = flashSpriteFor(4, hitFlashFrame);
                }
                legSprite = 246;
                if (inCombat) {
                    legSprite = 246 + animFrame;
                }
            } else if (facingDir == 6) {
                if (attackReady) {
                    bodySprite = 230;
                } else {
                    bodySprite = 186;
                }
                weaponSprite = 271;
                if (hitFlashTimer > 0) {
                    flashSprite = flashSpriteFor(6, hitFlashFrame);
                }
                legSprite = 238;
                if (inCombat) {
                    legSprite = 238 + animFrame;
                }
            } else if (facingDir == 2) {
                if (attackReady) {
                    bodySprite = 226;
                } else {
                    bodySprite = 182;
                }
                weaponSprite = 267;
                if (hitFlashTimer > 0) {
                    flashSprite = flashSpriteFor(2, hitFlashFrame);
                }
                legSprite = 234;
                if (inCombat) {
                    legSprite = 234 + animFrame;
                }
            } else if (facingDir == 1) {
                if (attackReady) {
                    bodySprite = 233;
                } else {
                    bodySprite = 189;
                }
                weaponSprite = 274;
                if (hitFlashTimer > 0) {
                    flashSprite = flashSpriteFor(1, hitFlashFrame);
                }
                legSprite = 262;
                if (inCombat) {
                    legSprite = 262 + animFrame;
                }
            } else if (facingDir == 7) {
                if (attackReady) {
                    bodySprite = 231;
                } else {
                    bodySprite = 187;
                }
                weaponSprite = 272;
                if (hitFlashTimer > 0) {
                    flashSprite = flashSpriteFor(7, hitFlashFrame);
                }
                legSprite = 258;
                if (inCombat) {
                    legSprite = 258 + animFrame;
                }
            } else if (facingDir == 3) {
                if (attackReady) {
                    bodySprite = 227;
                } else {
                    bodySprite = 183;
                }
                weaponSprite = 268;
                if (hitFlashTimer > 0) {
                    flashSprite = flashSpriteFor(3, hitFlashFrame);
                }
                legSprite = 250;
                if (inCombat) {
                    legSprite = 250 + animFrame;
                }
            } else {
                if (attackReady) {
                    bodySprite = 229;
                } else {
                    bodySprite = 185;
                }
                weaponSprite = 270;
                if (hitFlashTimer > 0) {
                    flashSprite = flashSpriteFor(5, hitFlashFrame);
                }
                legSprite = 254;
                if (inCombat) {
                    legSprite = 254 + animFrame;
                }
            }
            ResourceManager.drawSprite(x, y, legSprite, graphics);
            ResourceManager.drawSprite(x, y, bodySprite, graphics);
            if (onSafeTile) {
                ResourceManager.drawSprite(x, y, weaponSprite, graphics);
            }
            if (hitFlashTimer > 0) {
                ResourceManager.drawSprite(x, y, flashSprite, graphics);
            }
            // Redraws foreground in the player's row, then the row above if a composite neighbour
            // there has second sprite 50 to 53; that row is drawn once for the player's column and
            // the loop stops.
            drawForegroundColumn(playerCol, playerRow, x, graphics);
            if (playerRow > 0) {
                for (int dx = -1; dx < 2; dx++) {
                    int tile;
                    int sprite;
                    if (playerCol + dx >= 0 && playerCol + dx < gridWidth
                            && (tile = tileAt((byte) (playerCol + dx), (byte) (playerRow - 1))) >= tileIdBase
                            && ((sprite = spriteIdSecondAtIndex(tile)) == 50 || sprite == 51 || sprite == 52
                            || sprite == 53)) {
                        drawForegroundColumn(playerCol, (byte) (playerRow - 1), x, graphics);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Two alternating flash sprites per facing: even frames the first, odd the second, so frames
     * 0, 1, 2 show A, B, A.
     */
    private static int flashSpriteFor(int direction, byte frame) {
        if (direction == 0) {
            if (frame % 2 == 0) {
                return 281;
            }
            return 289;
        }
        if (direction == 4) {
            if (frame % 2 == 0) {
                return 277;
            }
            return 285;
        }
        if (direction == 6) {
            if (frame % 2 == 0) {
                return 279;
            }
            return 287;
        }
        if (direction == 2) {
            if (frame % 2 == 0) {
                return 275;
            }
            return 283;
        }
        if (direction == 1) {
            if (frame % 2 == 0) {
                return 282;
            }
            return 290;
        }
        if (direction == 7) {
            if (frame % 2 == 0) {
                return 280;
            }
            return 288;
        }
        if (direction == 5) {
            if (frame % 2 == 0) {
                return 278;
            }
            return 286;
        }
        if (frame % 2 == 0) {
            return 276;
        }
        return 284;
    }

    // Redraws overlapping foreground tiles of the three cells around a sprite's column.
    private static void drawForegroundColumn(byte col, byte row, int centerX, Graphics graphics) {
        // Clips to a 10-pixel strip centred on the sprite, intersected with the view.
        graphics.setClip(centerX - 5, offsetY, 10, viewHeight);
        graphics.clipRect(offsetX, offsetY, viewWidth, viewHeight);
        for (int dx = -1; dx < 2; dx++) {
            byte cellCol;
            if ((cellCol = (byte) (col + dx)) >= 0 && cellCol < gridWidth) {
                int tile = tileAtIndex(row * gridWidth + cellCol);
                // A neighbour is redrawn when it has flag 0x80 and the same flag-2 status as the
                // sprite's cell.
                if ((tileFlags[tile] & 0x80) != 0
                        && ((tileFlags[tileAt(col, row)] & 2) == 0 || (tileFlags[tile] & 2) != 0)
                        && ((tileFlags[tileAt(col, row)] & 2) != 0 || (tileFlags[tile] & 2) == 0)) {
                    int drawX = cellCol * 10 - cameraView[0] + (viewWidth >> 1) + offsetX;
                    int drawY = row * 10 - cameraView[1] + (viewHeight >> 1) + offsetY;
                    if (tile >= tileIdBase) {
                        int sprite = spriteIdSecondAtIndex(tile);
                        // Flag-2 tiles are drawn shaded when the player is outside a region, or
                        // inside one while the tile isn't in the flooded part.
                        if (!playerIndoors && (tileFlags[sprite] & 2) != 0) {
                            TiledImageRenderer.drawTileType(drawX, drawY, sprite, graphics);
                        } else if (playerIndoors && !visitedCells[row * gridWidth + cellCol]
                                && (tileFlags[sprite] & 2) != 0) {
                            TiledImageRenderer.drawTileType(drawX, drawY, sprite, graphics);
                        } else {
                            ResourceManager.drawSprite(drawX, drawY, sprite, graphics);
                        }
                    } else {
                        if (!playerIndoors && (tileFlags[tile] & 2) != 0) {
                            TiledImageRenderer.drawTileType(drawX, drawY, tile, graphics);
                        } else if (playerIndoors && !visitedCells[row * gridWidth + cellCol]
                                && (tileFlags[tile] & 2) != 0) {
                            TiledImageRenderer.drawTileType(drawX, drawY, tile, graphics);
                        } else {
                            ResourceManager.drawSprite(drawX, drawY, tile, graphics);
                        }
                    }
                }
            }
        }
        // Restores the view clip.
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }

    /**
     * loadLevel must run first, since it sizes the arrays initLevel resets; updateCamera then
     * gives createRenderer a valid centre.
     */
    public static final void startLevel(int stage) {
        initLevel(stage);
        updateCamera();
    }

    private static void initLevel(int stage) {
        uiFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // A retry keeps the current coins and stats; otherwise the saved ones are restored.
        if (!restoredFromSave) {
            coins = GameController.saveScore;
            playerStats[0] = GameController.saveBytes[0];
            playerStats[1] = GameController.saveBytes[1];
            playerStats[2] = GameController.saveBytes[2];
            playerStats[3] = GameController.saveBytes[3];
        }
        pendingEventCol = -1;
        tutorialStep = 0;
        attackTimer = 0;
        playing = true;
        cheatProgress = 0;
        // The cheat sequence is rebuilt each level with progress reset.
        cheatCode = new byte[5];
        cheatCode[0] = 11;
        cheatCode[1] = 13;
        cheatCode[2] = 19;
        cheatCode[3] = 17;
        cheatCode[4] = 15;
        restoredFromSave = false;
        currentScreen = GameController.gameData;
        trapState = 0;
        pendingMessage = -1;
        needsBackdrop = false;
        introShown = false;
        blinkTimer = 0;
        killCount = 0;
        hitCount = 0;
        rankingTier = 0;
        quitRequested = false;
        victoryShown = false;
        turnCount = 0;
        interactPending = false;
        hitFlashTimer = 0;
        waitingForEnemy = false;
        // The player starts at the centre of its cell, so column 3 is pixel 35.
        playerX = playerCol * 10 + 5;
        playerY = playerRow * 10 + 5;
        playerXFixed = playerX << 16;
        playerYFixed = playerY << 16;
        facingDir = 4;
        inCombat = false;
        phaseTimer = 0;
        attackReady = false;
        cameraLocked = false;
        ammo = 0;
        cooldownTimer = 0;
        damageNumberTimer = 0;
        heldItemTile = -1;
        moveTimer = 0;
        animFrame = 0;
        actionMode = 0;
        cursorActive = false;
        pendingPush = false;
        cursorTimer = 0;
        cursorFrame = 0;
        menuCursor = 0;
        screenDirty = true;
        moveRequested = false;
        pathChanged = true;
        needRedraw = true;
        // Per-level arrays are sized from the loaded enemy count and grid; the path heap has two
        // extra slots for its layout from slot 1.
        enemyTargetDist = new byte[enemyCount];
        gridSize = 11;
        cellCount = gridSize * gridSize;
        lineVisited = new boolean[cellCount];
        for (int n = 0; n < enemyCount; n++) {
            enemyTargetDist[n] = -1;
        }
        int cells;
        pathCost = new short[cells = gridWidth * gridHeight];
        pathDistance = new byte[cells];
        pathParent = new short[cells];
        pathHeap = new short[cells + 2];
        pathState = new byte[cells];
        collisionResult = new int[2];
        paused = false;
        stageIndex = stage;
        exitRequested = false;
        levelComplete = false;
        bossDefeated = false;
        messageCount = 0;
        messagesShown = 0;
        // The starting region is flooded so isHidden works from the first frame.
        if ((tileFlags[tileAt(playerCol, playerRow)] & 2) != 0) {
            playerIndoors = true;
        } else {
            playerIndoors = false;
        }
        visitedCells = new boolean[gridWidth * gridHeight];
        if (playerIndoors) {
            markIndoorArea(playerCol, playerRow);
        }
        int tile = tileAt(playerCol, playerRow);
        onSafeTile = false;
        for (int n = 0; n < walkableTileIds.length; n++) {
            if (tile >= tileIdBase && spriteIdAtIndex(tile) == walkableTileIds[n]) {
                onSafeTile = true;
                break;
            }
            if (tile == walkableTileIds[n]) {
                onSafeTile = true;
                break;
            }
        }
        keyFlags = 0;
        moveRequested = false;
        // Stage 0 skips the menu with fixed stats: 20 energy, 2 charges, speed 80.
        if (stageIndex != 0) {
            gameMode = 0;
        } else {
            maxEnergy = 20;
            energy = maxEnergy;
            playerStats[3] = 2;
            maxSpeed = 80;
            gameMode = 1;
        }
        // Stage 6 starts in ammo mode; its menu key and ammo fallback are disabled in
        // updatePlayerTurn.
        if (stageIndex == 6) {
            actionMode = 2;
        }
    }

    /**
     * Drops the renderer and asks for garbage collection; createRenderer must run before the next
     * map draw.
     */
    public static final void releaseRenderer() {
        mapRenderer = null;
        System.gc();
    }

    /**
     * Builds a renderer of view size with 10-pixel tiles for the loaded grid and draws it around
     * the current camera centre.
     */
    public static final void createRenderer() {
        mapRenderer = new TiledImageRenderer(viewWidth, viewHeight, 10, 10, gridWidth, gridHeight);
        mapRenderer.renderCentered(cameraView[0], cameraView[1]);
    }

    /**
     * Parses resource 15: enemy type table, static tile flags, then one length-prefixed block per
     * level holding start cell, grid, enemies, triggers, events and composite tiles.
     */
    public static final void loadLevel(int level) {
        int pos = 0;
        minMessageId = 9999;
        maxMessageId = 0;
        try {
            byte[] data = (byte[]) ((Object[]) ResourceManager.loadItem(15))[0];
            // Byte 0 is the type count; type records start at byte 1.
            pos++;
            enemyTypeCount = data[0];
            enemyMaxHp = new byte[enemyTypeCount];
            enemyAttack = new byte[enemyTypeCount];
            enemySpriteBase = new short[enemyTypeCount];
            enemyChaseSpeed = new byte[enemyTypeCount];
            enemyPatrolSpeed = new byte[enemyTypeCount];
            enemyBoss = new boolean[enemyTypeCount];
            // Each type is seven bytes: chase speed, patrol speed, attack, max hp, boss flag, then
            // a big-endian base sprite id.
            for (int n = 0; n < enemyTypeCount; n++) {
                enemyChaseSpeed[n] = data[pos++];
                enemyPatrolSpeed[n] = data[pos++];
                enemyAttack[n] = data[pos++];
                enemyMaxHp[n] = data[pos++];
                if (data[pos++] == 0) {
                    enemyBoss[n] = false;
                } else {
                    enemyBoss[n] = true;
                }
                enemySpriteBase[n] = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
            }
            // Static flags come as (tile, flags) pairs; static ids run 0 to lastStaticTile, so
            // tileIdBase is one more.
            int flagCount = data[pos++] & 0xff;
            int lastStaticTile;
            tileIdBase = (lastStaticTile = data[pos++] & 0xff) + 1;
            byte[] staticFlags = new byte[lastStaticTile + 1];
            for (int n = 0; n < flagCount; n++) {
                staticFlags[data[pos++] & 0xff] = data[pos++];
            }
            // skip the blocks of the preceding levels
            int blockSize = 0;
            // Each pass skips the previous block's body and reads the next two-byte length, so
            // after level+1 passes pos is at the wanted block's body; for level 1: read length 0,
            // skip it, read length 1.
            for (int n = 0; n <= level; n++) {
                pos += blockSize;
                blockSize = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
            }
            // Block body: start column and row, width, height, then width*height tile ids.
            playerCol = data[pos++];
            playerRow = data[pos++];
            gridWidth = data[pos++];
            gridHeight = data[pos++];
            tileGrid = new byte[gridWidth * gridHeight];
            for (int n = 0; n < gridWidth * gridHeight; n++) {
                tileGrid[n] = data[pos++];
            }
            enemyCount = data[pos++];
            enemyCol = new byte[enemyCount];
            enemyRow = new byte[enemyCount];
            returnCol = new byte[enemyCount];
            returnRow = new byte[enemyCount];
            pathStep = new byte[enemyCount];
            enemyX = new int[enemyCount];
            enemyY = new int[enemyCount];
            fixedX = new int[enemyCount];
            fixedY = new int[enemyCount];
            enemyFacing = new byte[enemyCount];
            enemyType = new byte[enemyCount];
            enemyState = new byte[enemyCount];
            enemyHp = new byte[enemyCount];
            enemySpawnId = new byte[enemyCount];
            enemyEngaged = new boolean[enemyCount];
            patrolIndex = new byte[enemyCount];
            enemyMode = new byte[enemyCount];
            enemyPhase = new byte[enemyCount];
            chaseState = new byte[enemyCount];
            alertState = new byte[enemyCount];
            enemyTimer = new int[enemyCount];
            enemyConeLevel = new byte[enemyCount];
            stateCounter = new byte[enemyCount];
            patrolPaths = new byte[enemyCount][];
            patrolCols = new byte[enemyCount][16];
            patrolRows = new byte[enemyCount][16];
            patrolLength = new byte[enemyCount];
            enemyMoveTimer = new int[enemyCount];
            enemyFrame = new byte[enemyCount];
            enemyStepped = new boolean[enemyCount];
            enemyFired = new boolean[enemyCount];
            enemyCooldown = new int[enemyCount];
            enemyItemTile = new short[enemyCount];
            enemyHidden = new boolean[enemyCount];
            enemyAlertTimer = new short[enemyCount];
            enemyAlertFrame = new byte[enemyCount];
            for (int n = 0; n < enemyCount; n++) {
                enemySpawnId[n] = data[pos++];
                enemyType[n] = data[pos++];
                // A zero byte here makes the enemy start idle (state 2).
                if (data[pos++] == 0) {
                    enemyState[n] = 2;
                } else {
                    enemyState[n] = 0;
                }
                // Waypoints, four bytes each; the enemy starts on the first and faces its stored
                // facing.
                patrolPaths[n] = new byte[data[pos++] * 4];
                for (int w = 0; w < patrolPaths[n].length; w += 4) {
                    patrolPaths[n][w] = data[pos++];
                    patrolPaths[n][w + 1] = data[pos++];
                    patrolPaths[n][w + 2] = data[pos++];
                    patrolPaths[n][w + 3] = data[pos++];
                    if (w == 0) {
                        enemyFacing[n] = patrolPaths[n][w + 3];
                    }
                }
                enemyCol[n] = patrolPaths[n][0];
                enemyRow[n] = patrolPaths[n][1];
                enemyTimer[n] = 0;
                patrolIndex[n] = 0;
                // Starts at its cell centre, so column 4 is pixel 45.
                enemyX[n] = enemyCol[n] * 10 + 5;
                enemyY[n] = enemyRow[n] * 10 + 5;
                fixedX[n] = enemyX[n] << 16;
                fixedY[n] = enemyY[n] << 16;
                enemyPhase[n] = 0;
                alertState[n] = 0;
                chaseState[n] = 0;
                enemyHp[n] = enemyMaxHp[enemyType[n]];
                enemyMode[n] = 0;
                enemyMoveTimer[n] = 0;
                enemyFrame[n] = 0;
                enemyStepped[n] = false;
                enemyCooldown[n] = 0;
                enemyItemTile[n] = -1;
                enemyAlertTimer[n] = 0;
                enemyHidden[n] = false;
            }
            // Triggers: id, rectangle, flags, action count, then actions.
            triggerCount = data[pos++];
            triggerIds = new byte[triggerCount];
            triggerMinX = new byte[triggerCount];
            triggerMinY = new byte[triggerCount];
            triggerMaxX = new byte[triggerCount];
            triggerMaxY = new byte[triggerCount];
            triggerFlags = new byte[triggerCount];
            triggerActions = new byte[triggerCount][];
            for (int n = 0; n < triggerCount; n++) {
                triggerIds[n] = data[pos++];
                triggerMinX[n] = data[pos++];
                triggerMinY[n] = data[pos++];
                triggerMaxX[n] = data[pos++];
                triggerMaxY[n] = data[pos++];
                triggerFlags[n] = data[pos++];
                triggerActions[n] = new byte[data[pos++] * 4];
                for (int w = 0; w < triggerActions[n].length; w += 4) {
                    triggerActions[n][w] = data[pos++];
                    // Actions sit in 4-byte slots but are read with variable length: opcodes 0 and
                    // 3 take three argument bytes, 1, 4, 5, 9 and 10 take one, others none.
                    if (triggerActions[n][w] != 0 && triggerActions[n][w] != 3) {
                        if (triggerActions[n][w] == 1 || triggerActions[n][w] == 4 || triggerActions[n][w] == 5
                                || triggerActions[n][w] == 9 || triggerActions[n][w] == 10) {
                            triggerActions[n][w + 1] = data[pos++];
                            if (triggerActions[n][w] == 1) {
                                trackItemId(triggerActions[n][w + 1]);
                            }
                        }
                    } else {
                        triggerActions[n][w + 1] = data[pos++];
                        triggerActions[n][w + 2] = data[pos++];
                        triggerActions[n][w + 3] = data[pos++];
                    }
                }
            }
            // Events have the same action encoding, preceded by an id and an action count.
            eventCount = data[pos++];
            eventIds = new byte[eventCount];
            eventActions = new byte[eventCount][];
            for (int n = 0; n < eventCount; n++) {
                eventIds[n] = data[pos++];
                eventActions[n] = new byte[data[pos++] * 4];
                for (int w = 0; w < eventActions[n].length; w += 4) {
                    eventActions[n][w] = data[pos++];
                    if (eventActions[n][w] != 0 && eventActions[n][w] != 3) {
                        if (eventActions[n][w] == 1 || eventActions[n][w] == 4 || eventActions[n][w] == 5
                                || eventActions[n][w] == 9 || eventActions[n][w] == 10) {
                            eventActions[n][w + 1] = data[pos++];
                            if (eventActions[n][w] == 1) {
                                trackItemId(eventActions[n][w + 1]);
                            }
                        }
                    } else {
                        eventActions[n][w + 1] = data[pos++];
                        eventActions[n][w + 2] = data[pos++];
                        eventActions[n][w + 3] = data[pos++];
                    }
                }
            }
            // With no composites tileFlags is a copy of the static table; otherwise it covers ids
            // up to lastTile and each record gives id, two sprite ids and flags. lastStaticTile 99
            // and lastTile 130 give 131 flag entries and 62 lookup bytes.
            int compositeCount = data[pos++] & 0xff;
            boolean hasComposites = true;
            if (compositeCount == 0) {
                tileFlags = new byte[staticFlags.length];
                for (int n = 0; n < staticFlags.length; n++) {
                    tileFlags[n] = staticFlags[n];
                }
                hasComposites = false;
            }
            if (hasComposites) {
                int lastTile;
                // staticFlags.length equals tileIdBase, so the size works out to lastTile+1.
                tileFlags = new byte[(lastTile = data[pos++] & 0xff) + staticFlags.length + 1 - tileIdBase];
                for (int n = 0; n < staticFlags.length; n++) {
                    tileFlags[n] = staticFlags[n];
                }
                tileLookup = new byte[(lastTile + 1 - tileIdBase) * 2];
                for (int n = 0; n < compositeCount; n++) {
                    int tile = data[pos++] & 0xff;
                    tileLookup[(tile - tileIdBase) * 2] = data[pos++];
                    tileLookup[(tile - tileIdBase) * 2 + 1] = data[pos++];
                    tileFlags[tile] = data[pos++];
                }
            }
        } catch (Exception e) {}
        // Any exception ends parsing silently; the resource is unloaded either way.
        ResourceManager.releaseItem(15);
    }

    /**
     * Tracks the id range of messages named by action 1 while loading.
     */
    private static void trackItemId(int id) {
        int value;
        if ((value = id & 0xff) < minMessageId && value > 66) {
            minMessageId = value;
        }
        if (value > maxMessageId) {
            maxMessageId = value;
        }
    }

    /**
     * Stage 0 ends keeping no charges; levelIndex advances, coins and stats are saved, and screen
     * 11 is shown.
     */
    private void finishLevel() {
        if (stageIndex == 0) {
            playerStats[3] = 0;
        }
        GameController.level++;
        GameController.saveScore = coins;
        GameController.saveBytes[0] = playerStats[0];
        GameController.saveBytes[1] = playerStats[1];
        GameController.saveBytes[2] = playerStats[2];
        GameController.saveBytes[3] = playerStats[3];
        GameController.instance.gameLoaded = false;
        GameController.saveState();
        GameMain.postMessage(11, this);
    }

    /**
     * Restart after death: keeps current stats through restoredFromSave, restores the charge count
     * held at start, and shows screen 10.
     */
    private void restartLevel() {
        restoredFromSave = true;
        playerStats[3] = savedCharges;
        GameController.instance.gameLoaded = false;
        GameMain.postMessage(10, this);
    }

    /**
     * Until resume, update and paint return immediately.
     */
    public static final void pause() {
        paused = true;
    }

    public static final void resume() {
        paused = false;
    }

    // A* search over the grid with 8-way moves; the result is read back through pathParent from pathTarget.
    public static final boolean findPath(byte fromCol, byte fromRow, byte toCol, byte toRow) {
        // A* from the start cell: pop the lowest distance*10+cost, close it, then push or improve
        // its eight neighbours. The search returns true as soon as the goal is generated as a
        // neighbour, with pathTarget set to it; an emptied heap returns false with pathTarget
        // still the start.
        short start = (short) (fromRow * gridWidth + fromCol);
        // Only pathState is reset; cost, distance and parent are written before being read for
        // every cell the search touches.
        for (int n = 0; n < gridWidth * gridHeight; n++) {
            pathState[n] = 0;
        }
        pathDistance[start] = (byte) (Math.abs(toCol - fromCol) + Math.abs(toRow - fromRow));
        pathCost[start] = 0;
        pathParent[start] = start;
        pathState[start] = 2;
        pathHeap[1] = start;
        pathHeapSize = 1;
        pathVisitCount = 0;
        pathTarget = start;
        while (pathHeapSize != 0) {
            short current = pathHeap[1];
            byte curRow = (byte) (current / gridWidth);
            byte curCol = (byte) (current % gridWidth);
            pathState[current] = 1;
            pathVisitCount++;
            pathHeapSize--;
            // Pop: the last heap slot moves to the root, then sifts down toward the smaller child.
            pathHeap[1] = pathHeap[pathHeapSize + 1];
            // sift down
            short child = 1;
            while (true) {
                short parent = child;
                // With two children, take the left when it is no worse than the parent, then the
                // right when it is no worse than that choice.
                if ((child << 1) + 1 <= pathHeapSize) {
                    if (pathDistance[pathHeap[parent]] * 10 + pathCost[pathHeap[parent]]
                            >= pathDistance[pathHeap[parent << 1]] * 10 + pathCost[pathHeap[parent << 1]]) {
                        child = (short) (parent << 1);
                    }
                    if (pathDistance[pathHeap[child]] * 10 + pathCost[pathHeap[child]]
                            >= pathDistance[pathHeap[(parent << 1) + 1]] * 10 + pathCost[pathHeap[(parent << 1) + 1]]) {
                        child = (short) ((parent << 1) + 1);
                    }
                } else if (parent << 1 <= pathHeapSize
                        && pathDistance[pathHeap[parent]] * 10 + pathCost[pathHeap[parent]]
                        >= pathDistance[pathHeap[parent << 1]] * 10 + pathCost[pathHeap[parent << 1]]) {
                    child = (short) (parent << 1);
                }
                if (parent == child) {
                    break;
                }
                short swap = pathHeap[parent];
                pathHeap[parent] = pathHeap[child];
                pathHeap[child] = swap;
            }
            for (byte dRow = -1; dRow <= 1; dRow++) {
                for (byte dCol = -1; dCol <= 1; dCol++) {
                    if (dRow != 0 || dCol != 0) {
                        byte nCol = (byte) (curCol + dCol);
                        byte nRow;
                        // The neighbour index is computed before bounds are known, but isBlocked
                        // runs first in the test, so pathState is only read for cells on the grid.
                        short neighbor = (short) ((nRow = (byte) (curRow + dRow)) * gridWidth + nCol);
                        // diagonal steps need both orthogonal neighbours free
                        if (!isBlocked(nCol, nRow, true) && (dCol != dRow && dCol != -dRow
                                || !isBlocked(nCol, curRow, true) && !isBlocked(curCol, nRow, true))
                                && pathState[neighbor] != 1) {
                            // Diagonal steps cost 14 tenths and straight ones 10, so a diagonal
                            // counts as about 1.4 cells.
                            int moveCost;
                            if (nCol != curCol && nRow != curRow) {
                                moveCost = 14;
                            } else {
                                moveCost = 10;
                            }
                            short newCost = (short) (moveCost + pathCost[current]);
                            // An open neighbour with a cheaper route takes the new parent and
                            // cost, is found by linear scan, and sifts up.
                            if (pathState[neighbor] == 2) {
                                if (newCost < pathCost[neighbor]) {
                                    pathCost[neighbor] = newCost;
                                    pathParent[neighbor] = current;
                                    for (short slot = 1; slot <= pathHeapSize; slot++) {
                                        if (pathHeap[slot] == neighbor) {
                                            for (short up = slot; up != 1 && pathDistance[pathHeap[up]] * 10
                                                    + pathCost[pathHeap[up]] < pathDistance[pathHeap[up >> 1]] * 10
                                                    + pathCost[pathHeap[up >> 1]]; up >>= 1) {
                                                short swap = pathHeap[up >> 1];
                                                pathHeap[up >> 1] = pathHeap[up];
                                                pathHeap[up] = swap;
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // The goal is accepted when first generated, before it would be
                                // popped.
                                if (nCol == toCol && nRow == toRow) {
                                    pathParent[neighbor] = current;
                                    pathState[neighbor] = 1;
                                    pathCost[neighbor] = 0;
                                    pathDistance[neighbor] = 0;
                                    pathVisitCount++;
                                    pathTarget = neighbor;
                                    return true;
                                }
                                // A new cell is appended and sifts up while no worse than its
                                // parent, then the size grows.
                                short slot = (short) (pathHeapSize + 1);
                                pathHeap[slot] = neighbor;
                                pathState[neighbor] = 2;
                                pathCost[neighbor] = newCost;
                                pathDistance[neighbor] = (byte) (Math.abs(toCol - nCol) + Math.abs(toRow - nRow));
                                pathParent[neighbor] = current;
                                for (; slot != 1 && pathDistance[pathHeap[slot]] * 10 + pathCost[pathHeap[slot]]
                                        <= pathDistance[pathHeap[slot >> 1]] * 10 + pathCost[pathHeap[slot >> 1]];
                                        slot >>= 1) {
                                    short swap = pathHeap[slot >> 1];
                                    pathHeap[slot >> 1] = pathHeap[slot];
                                    pathHeap[slot] = swap;
                                }
                                pathHeapSize++;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // Copies the last found path into the enemy's step list, keeping at most its capacity of final steps.
    private static boolean buildPatrolPath(int enemy, byte col, byte row) {
        // Copies the last findPath result into the enemy's route, with the start cell at index 0.
        // Routes longer than 15 cells drop the cells nearest the goal: length 20 skips 5 from the
        // goal end and fills slots 14 down to 0. A failed search leaves pathTarget on the start,
        // which yields a one-cell route.
        int length;
        if ((length = pathLength()) <= 0) {
            return false;
        }
        int skip;
        int count;
        // Capacity is the array length minus one, so 15.
        if ((skip = length - (patrolCols[enemy].length - 1)) > 0) {
            count = patrolCols[enemy].length - 1;
        } else {
            count = length;
        }
        patrolLength[enemy] = (byte) count;
        pathStep[enemy] = 0;
        int node = pathEnd();
        count--;
        while (true) {
            if (skip <= 0) {
                patrolCols[enemy][count] = (byte) (node % gridWidth);
                patrolRows[enemy][count] = (byte) (node / gridWidth);
                count--;
            } else {
                skip--;
            }
            // The start cell, its own parent, ends the walk.
            if (node == pathParent[node]) {
                return true;
            }
            node = pathParent[node];
        }
    }

    /**
     * Counts nodes from pathTarget back to the start, both included; a target index of 0 is
     * reported as 1.
     */
    public static final int pathLength() {
        int node;
        if ((node = pathEnd()) <= 0) {
            return 1;
        }
        int length = 0;
        while (true) {
            length++;
            if (node == pathParent[node]) {
                return length;
            }
            node = pathParent[node];
        }
    }

    public static final int pathEnd() {
        return pathTarget;
    }

    /**
     * Blocked when off the grid or when the tile lacks flag 1.
     */
    private static boolean isBlocked(int col, int row, boolean forPath) {
        if (col >= 0 && row >= 0 && col < gridWidth && row < gridHeight) {
            if ((tileFlags[tileAt((byte) col, (byte) row)] & 1) == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Runs when this screen becomes current, so the next paint clears the whole screen first.
     */
    public final void reset() {
        needsBackdrop = true;
        currentScreen = this;
    }
}
