/*
 * Runs a café game whose state lives entirely in static fields. update(int) advances one frame of
 * overlay fades, station timers, customer queues, particles and the barista's walk, and
 * renderScene draws the shop back to front before the HUD and any menu or message overlay. Keys
 * from handleKey and taps from handlePointer become entries in a 50-entry ring of station actions;
 * update serves them in order by walking the barista to each station's target and calling its
 * tryAct. startGame and nextDay create the station Cards for the mode and day, and the day-end,
 * loss and result menus send their commands back through handleCommand and onCommandReleased.
 * saveRun snapshots the run into the saved* fields, saveGame and loadGame stream those fields in
 * one fixed order, and restoreState replays days to rebuild a run from them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so only one game exists at a time. Instances serve only as the
 * GameListener that receives the two command callbacks.
 */
public final class CafeGame implements GameListener {
    /**
     * The modes handled here are 0, 1 and 3. Mode 0 has a 30 s day, a message and unlocks on each
     * day, and the loss menu at day end. Mode 1 has 150 s days followed by the day-end upgrade
     * menu. Mode 3 never ends a day and stops only when five hearts are filled.
     */
    public static int gameMode = 0;
    /**
     * Difficulty of the run. It scales the spawn threshold and burst size in update, decides
     * whether counter 3 is created (level 2 and up in mode 3, level 3 on day 4 of mode 1), and in
     * mode 3 becomes every upgrade level.
     */
    public static int modeLevel;
    /**
     * Count of filled hearts. nextDay sets it to 0, and update ends the run as soon as it reaches
     * 5.
     */
    public static int fillLevel = 0;
    /**
     * Milliseconds of play across the whole run. Only startGame and restoreState assign it
     * outright, so it keeps growing across days and drives both the spawn ramp and the action
     * timestamps.
     */
    public static int elapsedTime = 0;
    /**
     * Day length in ms: 30000 in mode 0 and 150000 otherwise. Every use of it is skipped in mode
     * 3.
     */
    public static int timeLimit = 150000;
    /**
     * Milliseconds into the current day. nextDay clears it, and it is compared with timeLimit for
     * day end, spawning, the closed table image and the clock text.
     */
    public static int elapsedSinceStart = 0;
    /**
     * Stays 0 until the nextDay call in startGame, so the first day is day 1.
     */
    public static int dayNumber = 0;
    /**
     * One-element arrays, so code holding the array reference, such as the day-end value item,
     * reads the live amount. tryUpgrade spends money, while addMoney raises money and score
     * together.
     */
    public static int[] money = new int[1];
    public static int[] scoreCounter = new int[1];

    /**
     * Rebuilt from lifetime totals each time command 6 shows it. drawPanel hides the left soft key
     * hint for this panel.
     */
    public static Widget statsWidget;

    /**
     * Obstacle rectangles in the 0..65535 scene space, four ints each (left, top, width, height),
     * so the table holds two. clampX and clampY keep the barista out of their interiors.
     */
    public static final int[] sceneRects = { 0x37FF, 0x3F32, 0x9000, 0x6800, 0x57FF, 0xdfff, 0x5000, 0x4000, };
    /**
     * Scene units run 0..65535 on each axis. Drawing scales x by 122/65535 and y by 104/65535,
     * then adds the (59, 196) translation in renderScene. For example, x 10922 becomes 20 px and y
     * 32767 becomes 51 px before that offset.
     */
    public static int baristaX = 10922, baristaY = 32767;
    /**
     * facing indexes the four-entry sprite arrays: 0 up, 1 down, 2 left, 3 right. dirX/dirY use
     * ±256 as full speed on an axis. handA/B are imgOrderIcons indices carried in each hand,
     * 0 for empty.
     */
    public static int facing = 1, dirX = 0, dirY = 256, handA = 0, handB = 0, walkSpeed = 30, targetX = baristaX,
            targetY = baristaY;
    /**
     * Milliseconds left of the current station use. While it is positive, update returns before
     * any movement, so the barista stands still. useFrontStation starts it at Card.baseUseTime.
     */
    public static int actionTimer = 0;
    /**
     * Picks the left or right badge set in drawBarista and the side of the bouncing banner in
     * drawPanel. Each save slot keeps its own copy.
     */
    public static boolean mirrored = false;
    /**
     * Indexed by station kind 1..11 as createStation assigns them. createStation never fills slot
     * 0, and a null entry means that station is not unlocked.
     */
    public static Card[] stations = new Card[12];
    /**
     * Aliases of stations[1..3]. queues[i], customerOrders[i] and customerStacks[i] belong to
     * counters[i], and a null counter means its queue is neither filled nor drawn.
     */
    public static Card[] counters = new Card[3];
    public static Card trashStation;
    public static Card refillStation;
    /**
     * Toggle paired with station 5. The refill popup sets it when it queues a refill, and the next
     * '5' then queues plain station 5 and clears it instead of reopening the popup.
     */
    public static boolean refillPending = false;
    /**
     * Per counter: the order of the customer being served, and the items stacked so far.
     * drawOrders ticks order icons off against the stack, and removeQueueEntry clears both when
     * the front customer leaves.
     */
    public static int[][] customerOrders = new int[3][];
    public static int[][] customerStacks = new int[3][];
    /**
     * The current overlay, and also the index into fadeTimers and fadeTargets: 0 playing, 1 a menu
     * over the game, 3 refill popup, 4 message box, 5 end-of-day or result menu. Gameplay in
     * update advances only in states 0 and 3.
     */
    public static int viewState = 0;
    /**
     * Animation clocks in ms, one per view state, which update walks toward fadeTargets at one
     * unit per ms. renderScene reads [1] for the pause bar (0..600), [3] for the refill popup
     * (0..600), [4] for the message box (0..1000) and [5] for the result bar, whose target is 1.
     */
    public static int[] fadeTimers = new int[6];
    public static int[] fadeTargets = new int[6];
    /**
     * One Vector of Unit per counter; element 0 is the customer nearest the counter.
     * spawnQueuedCustomer adds nobody to a queue that already holds 4 or more.
     */
    public static Vector[] queues = new Vector[3];
    public static int idleTimer = 0;
    /**
     * Ring buffer of 50 queued barista actions. actions holds the station index in the low
     * byte and a tag above it, and actionTimes holds the elapsedTime when the entry was queued.
     * New entries go in at actionHead, the oldest is served from actionTail, and actionCount
     * is the number of live entries between them.
     */
    public static int[] actions = new int[50];
    /**
     * Parallel to actions. drawHud uses each entry's queue time to drop its new icon into place
     * over 250 ms.
     */
    public static int[] actionTimes = new int[50];
    public static int actionCount = 0;
    public static int actionHead = 0;
    public static int actionTail = 0;
    /**
     * Slide offset of the HUD action row, in 1/65536 of a slot. useFrontStation adds 65536 when it
     * pops an entry and update removes 200 per ms, so one slot slides away in about 328 ms.
     */
    public static int actionRowOffset = 0;

    public static Widget upgradeWidget;
    public static Widget dayEndWidget;
    public static Widget lossWidget;
    public static Widget resultWidget;
    /**
     * Upgrade slot picked by command 2. It is kept until the confirmation reports command 1000
     * with param 0 to onCommandReleased, which buys it.
     */
    public static int selectedSlot;

    /**
     * Levels run 0..3 (upgradeMaxes). Level 0 raises walkSpeed, 1 the refill wait and boss
     * face, 2 the machine wait and machine sprite, 3 the tray icon.
     */
    public static int[] upgradeLevels = { 0, 0, 0, 0 };
    /**
     * A slot at its max accepts no further purchases, and tryUpgrade checks this before it looks
     * at money.
     */
    public static int[] upgradeMaxes = { 3, 3, 3, 3 };
    /**
     * Price of the next level, indexed [slot][current level]. Entry 3 belongs to a maxed slot,
     * which tryUpgrade rejects before charging, though buildUpgradeMenu still passes it to the
     * shop item.
     */
    public static int[][] upgradeCosts = { { 200, 450, 900, -1 }, { 200, 450, 900, -1 }, { 200, 450, 900, -1 },
            { 200, 450, 900, -1 } };
    /**
     * String ids per slot and level for the shop button text. upgradeStringIndex gives each slot's
     * confirmation prompt for command 2.
     */
    public static short[][] upgradeStrings = { { 109, 110, 111, 44 }, { 113, 114, 115, 44 }, { 121, 122, 123, 44 },
            { 117, 118, 119, 44 } };
    public static short[] upgradeStringIndex = { 108, 112, 120, 116 };
    /**
     * Sixteen unlock flags, written first by saveGame. spawnMilestoneMessages sets them in pairs
     * (2i, 2i+1) for milestone i, and drawBackground picks its decorations from them.
     */
    public static boolean[] achievementFlags = { false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false };
    /**
     * Thresholds on servedTotal, one per flag pair. For example, the third entry, 500, sets flags
     * 4 and 5.
     */
    public static final int[] milestones = { 50, 200, 500, 900, 1300, 1800, 2500, 3500, };
    /**
     * Every image field is filled by loadImages in the order it reads its resource files. Array
     * fields are filled in place by Engine.readImages.
     */
    public static Image imgBanner;
    public static Image imgFloorTile;
    public static Image imgCounterTop;
    public static Image imgItemDone;
    public static Image imgBarTop;
    public static Image imgBarLeft;
    public static Image imgBarRight;
    public static Image imgBarEnd;
    public static Image imgRail;
    public static Image imgShelf;
    public static Image imgShelfLeft, imgShelfMid;
    public static Image imgSpotA, imgSpotB;
    public static Image imgPlant, imgPlantFancy;
    public static Image imgCurtainC;
    public static Image imgRoofTrim;
    public static Image imgTableB;
    public static Image imgCurtainA, imgCurtainB;
    public static Image imgWindowA;
    public static Image imgSignLeft, imgSignMid;
    public static Image imgStrip;
    public static Image imgLampA, imgLampB;
    public static Image imgCornerDecor;
    public static Image imgTableA;
    public static Image imgSkyLeft;
    public static Image imgShadow, imgCustomerShadow;
    public static Image[] imgBossFaces = new Image[4];
    public static Image imgAngryMark;
    public static Image imgHappyMark, imgSadMark, imgNeutralMark;
    public static Image imgSkyRight;
    public static Image imgRefillSmall, imgRefillLarge, imgRefillStock;
    public static Image imgCashRegister;
    public static Image imgCupSmall, imgCupLarge;
    public static Image[] imgStockLevels = new Image[9];
    /**
     * Indexed by item id; handA, handB, orders and stacks all hold these ids. loadImages fills
     * only ids 2-4, 11-13 and 21-23, and drawOrders and drawStacks skip null entries.
     * drawHeldItems draws ids of 21 and up as one centred item held in front.
     */
    public static Image[] imgOrderIcons = new Image[30];
    public static Image imgCupRow;
    /**
     * Indexed [machine row][frame]. Rows 1..3 serve stations 6, 9 and 11; frames 0..3 follow
     * upgradeLevels[2], and frames 4 and 5 are state overlays. loadImages does not fill row 0.
     */
    public static Image[][] imgMachineSprites = new Image[4][6];
    public static Image[] imgCustomerBodies = new Image[6];
    public static Image[] imgCustomerMoods = new Image[3];
    public static Image[] imgCustomerFaces = new Image[20];
    public static Image imgQueueBack, imgQueueArrowA, imgQueueArrowB;
    public static Image imgOrderTray;
    public static Image[] imgCupStacks = new Image[4];
    public static Image imgBaristaA, imgBaristaB;
    public static Image imgFloorStrip;
    public static Image imgCoinIcon;
    public static Image imgMoneyBox, imgMoneyLabel;
    public static Image imgCoinDrop;
    public static Image imgHeartEmpty, imgHeartFull;
    public static Image imgHudEnd;
    public static Image imgTileBg;
    public static Image imgPanelEdge;
    public static Image imgPanelTop;
    public static Image imgPanelMid;
    public static Image imgPanelBottom;
    public static Image[] imgTrayFrames = new Image[6];
    public static Image[] imgUpgradeIcons = new Image[3];
    public static Image[] imgArmHoldingLeft = new Image[4], imgArmHoldingRight = new Image[4];
    public static Image[] imgArmLeft = new Image[4], imgArmRight = new Image[4];
    /**
     * Indexed [facing][frame]. Frames 0..3 form the walk cycle and frame 4 is the standing pose
     * chosen in drawBarista.
     */
    public static Image[][] imgBaristaBodies = new Image[4][5];
    public static Image[] imgBadgeLeft = new Image[4], imgBadgeRight = new Image[4];
    public static Image[] imgParticleFrames = new Image[72];
    public static Image[] imgParticleSmall = new Image[2];
    public static Image[] imgParticleTrail = new Image[4], imgParticleBurst = new Image[5],
            imgParticleSpark = new Image[3], imgConfettiFrames = new Image[5];
    /**
     * Per station kind, the burst type passed as a spawn argument when queueAction spawns coin
     * effects for that station.
     */
    public static final int[] stationBurstTypes = { -1, 2, 2, 2, 3, 5, 1, 6, 8, 7, 4, 0, };
    /**
     * Width of one HUD action slot: the first station sprite's width times 9/8, so a 24 px sprite
     * gives 27 px. renderScene also uses two thirds of it as the scene shift, and drawOrders a
     * quarter of it as a row offset.
     */
    public static int slotWidth;
    /**
     * Particle systems built in loadImages. Each is advanced in update and painted at its own
     * layer by renderScene or a draw helper.
     */
    public static MathUtil coinEffects;
    public static MathUtil bubbleEffects;
    public static MathUtil steamEffects;
    /**
     * Accumulates ms between the spark bursts that update spawns.
     */
    public static int burstTimer = 0;
    public static MathUtil alertEffects;
    public static MathUtil confettiEffects;

    /**
     * Per-station tables indexed by station 0..11; entry 0 is a placeholder, which handlePointer
     * skips. hitKeys are the key codes a tap on that station feeds to handleKey.
     */
    public static final int spriteX[] = { -1, 70, 0x78, 0xaa, 10, 0x78, 0xe6, 10, 0x78, 0xe6, 10, 0xe6, };
    /**
     * spriteX/spriteY are icon centres in screen pixels, drawn with anchor 3. The hit tables
     * offset and size the tap rectangle around each centre.
     */
    public static final int spriteY[] = { -1, 0x94, 0x94, 0x94, 0xcd, 0xd2, 0xcd, 0xf5, 0x11d, 0xf5, 0x11d, 0x11d, };
    public static final int hitWidths[] = { 0, 0x20, 32, 32, 48, 48, 48, 48, 48, 48, 48, 48, };
    public static final int hitHeights[] = { 0, 0x40, 64, 64, 32, 48, 32, 32, 48, 32, 32, 32, };
    public static final int hitOffsetX[] = { -1, 16, 0, -16, 8, 0, -8, 8, 0, -8, 8, -8, };
    public static final int hitOffsetY[] = { -1, -16, -16, -16, -16, 24, -16, -16, 10, -16, -16, -16, };
    /**
     * 49..57 are the character codes of '1'..'9', 42 is '*' and 35 is '#'. Station 10 therefore
     * answers to '*' and station 11 to '#', matching handleKey.
     */
    public static final int hitKeys[] = { 0, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, };
    /**
     * Working copy of a counter's stack for drawOrders. Each matched item is overwritten with -1,
     * so one stacked item ticks off only one order icon.
     */
    private static int[] scratchStack = new int[3];
    private static int scratchLength = 0;
    /**
     * The last money and clock texts, with the values they were built from, so the status bar
     * allocates a new String only when a value changes. cachedMessageLines holds Engine.wrapText's
     * result for cachedMessage.
     */
    private static String cachedMoneyText = null;
    private static int cachedMoneyValue = -1;
    private static String cachedTimeText = null;
    private static int cachedTimeValue = -1;
    private static String cachedMessage = null;
    private static short cachedMessageLines[];

    /**
     * True only while handlePointer is inside handleKey. It tells queueAction to spawn its effect
     * at the tap point instead of at the station sprite.
     */
    public static boolean pointerInHitArea = false;
    public static int pointerX;
    public static int pointerY;
    /**
     * Best scores shown in the main menu. checkHighScore raises them and saveGame persists them.
     */
    public static int bestEndlessScore;
    public static int bestCareerScore;
    public static int bestCareerDay;
    public static int cakeTally[] = new int[3];
    public static int drinkTally[] = new int[3];
    public static int refillTally[] = new int[3];
    /**
     * Lifetime totals for the stats menu, persisted by saveGame. playTimeMillis grows with every
     * active frame in update.
     */
    public static int servedTotal;
    public static int lostTotal;
    public static int dayCount;
    public static int unusedCounter;
    public static int moneyTotal;
    public static long playTimeMillis;
    /**
     * Three resume slots, one per mode, filled by saveRun. Only the mode 3 slot also keeps the
     * queues, action ring, barista, orders, stacks and stations, so modes 0 and 1 resume at the
     * start of a day.
     */
    public static boolean hasSavedCareer = false;
    public static int savedCareerLevel;
    public static int[] savedCareerUpgrades = new int[4];
    public static int savedCareerElapsed;
    public static int savedCareerDay;
    public static int savedCareerMoney;
    public static int savedCareerScore;
    public static boolean savedCareerMirrored = false;
    public static boolean hasSavedRun = false;
    public static int savedRunLevel;
    public static int[] savedRunUpgrades = new int[4];
    public static int savedRunElapsed;
    public static int savedRunDay;
    public static int savedRunMoney;
    public static int savedRunScore;
    public static boolean savedRunMirrored = false;
    /**
     * One serialized Unit per customer of queues 0, 1 and 2 respectively, in queue order.
     */
    public static int[][] savedRunCustomersA;
    public static int[][] savedRunCustomersB;
    public static int[][] savedRunCustomersC;
    public static int savedRunActionHead;
    public static int savedRunActionTail;
    public static int savedRunActionCount;
    public static int[] savedRunActions = new int[50];
    public static int[] savedRunActionTimes = new int[50];
    public static int savedBaristaX;
    public static int savedBaristaY;
    public static int savedFacing;
    public static int savedDirX;
    public static int savedDirY;
    public static int savedHandA;
    public static int savedHandB;
    public static int savedTargetX;
    public static int savedTargetY;
    public static int savedActionTimer;
    public static int[][] savedOrders = new int[3][];
    public static int[][] savedStacks = new int[3][];
    /**
     * One serialized Card per station index, or null where that station did not exist.
     */
    public static int[][] savedStationState = new int[12][];
    public static boolean savedRefillPending;
    public static int savedFillLevel;
    public static boolean hasSavedTutorial = false;
    public static int savedTutorialLevel;
    public static int[] savedTutorialUpgrades = new int[4];
    public static int savedTutorialElapsed;
    public static int savedTutorialDay;
    public static int savedTutorialMoney;
    public static int savedTutorialScore;
    public static boolean savedTutorialMirrored = false;

    /**
     * Shows a message for each milestone reached whose first flag is still clear, then sets both
     * of its flags so it fires only once. For example, with servedTotal 210 and no flags set,
     * milestones 50 and 200 both fire in one call, naming 200 and 500 as the next goals. The last
     * milestone has no next goal to name.
     */
    public static void spawnMilestoneMessages() {
        for (int i = 0; i < milestones.length; i++) {
            if (servedTotal < milestones[i] || achievementFlags[i * 2]) {
                continue;
            }

            achievementFlags[i * 2] = true;
            achievementFlags[i * 2 + 1] = true;
            String message = Engine.strings[85] + milestones[i] + Engine.strings[83] + Engine.strings[75 + i];

            if (i < milestones.length - 1) {
                message = message + Engine.strings[84] + milestones[i + 1] + Engine.strings[86];
            }

            Widget.showMessage(message, 61, -1, false, -1, null);
        }
    }

    /**
     * Reads every image resource in a fixed order, so the reads must stay in the same sequence as
     * the data in each file. It also builds the particle systems and the three customer queues, so
     * it must run once before startGame or any rendering.
     */
    public static void loadImages() {
        // frames takes the array reference, so this system sees the confetti images that are read
        // into imgConfettiFrames further down.
        confettiEffects = new MathUtil(6, 4, 1, 40);
        confettiEffects.frames = imgConfettiFrames;

        Engine.openResource("/shop.res");
        Engine.readImages(imgUpgradeIcons);
        imgBarTop = Engine.readImage();
        imgBarLeft = Engine.readImage();
        imgBarRight = Engine.readImage();
        imgBarEnd = Engine.readImage();
        imgRail = Engine.readImage();
        imgOrderTray = Engine.readImage();
        imgCupSmall = Engine.readImage();
        imgCupLarge = Engine.readImage();
        imgCupRow = Engine.readImage();
        Engine.readImages(imgStockLevels);
        Engine.readImages(imgMachineSprites[1]);
        Engine.readImages(imgMachineSprites[2]);
        Engine.readImages(imgMachineSprites[3]);
        imgOrderIcons[2] = Engine.readImage();
        imgOrderIcons[3] = Engine.readImage();
        imgOrderIcons[4] = Engine.readImage();
        imgOrderIcons[0xb] = Engine.readImage();
        imgOrderIcons[0xc] = Engine.readImage();
        imgOrderIcons[0xd] = Engine.readImage();
        imgOrderIcons[0x15] = Engine.readImage();
        imgOrderIcons[0x16] = Engine.readImage();
        imgOrderIcons[0x17] = Engine.readImage();
        Engine.readImages(imgBossFaces);
        imgAngryMark = Engine.readImage();
        imgHappyMark = Engine.readImage();
        imgSadMark = Engine.readImage();
        imgNeutralMark = Engine.readImage();
        imgCashRegister = Engine.readImage();
        Engine.closeResource();
        Engine.openResource("/particles_alpha.res");
        Engine.readImages(imgConfettiFrames);
        Engine.readImages(imgParticleTrail);
        imgQueueBack = Engine.readImage();
        imgQueueArrowA = Engine.readImage();
        imgQueueArrowB = Engine.readImage();
        Engine.readImages(imgParticleSmall);
        Engine.readImages(imgParticleBurst);
        Engine.readImages(imgParticleSpark);
        Engine.readImages(imgParticleFrames);
        imgShadow = Engine.readImage();
        // The customer shadow shares the barista's shadow image.
        imgCustomerShadow = imgShadow;
        Engine.closeResource();
        Engine.openResource("/decorations.res");
        imgShelf = Engine.readImage();
        imgShelfLeft = Engine.readImage();
        imgShelfMid = Engine.readImage();
        imgSpotA = Engine.readImage();
        imgSpotB = Engine.readImage();
        imgCurtainC = Engine.readImage();
        imgRoofTrim = Engine.readImage();
        imgTableB = Engine.readImage();
        imgCurtainA = Engine.readImage();
        imgCurtainB = Engine.readImage();
        imgWindowA = Engine.readImage();
        imgSignLeft = Engine.readImage();
        imgSignMid = Engine.readImage();
        imgStrip = Engine.readImage();
        imgLampA = Engine.readImage();
        imgLampB = Engine.readImage();
        imgPlant = Engine.readImage();
        imgPlantFancy = Engine.readImage();
        imgTableA = Engine.readImage();
        imgCornerDecor = Engine.readImage();
        imgSkyLeft = Engine.readImage();
        Engine.closeResource();
        Engine.openResource("/abstract.res");
        imgBanner = Engine.readImage();
        imgFloorTile = Engine.readImage();
        imgCounterTop = Engine.readImage();
        imgItemDone = Engine.readImage();
        Engine.readImages(imgTrayFrames);
        imgTileBg = Engine.readImage();
        imgPanelEdge = Engine.readImage();
        imgPanelTop = Engine.readImage();
        imgPanelMid = Engine.readImage();
        imgPanelBottom = Engine.readImage();
        Engine.readImages(imgCupStacks);
        imgBaristaA = Engine.readImage();
        imgBaristaB = Engine.readImage();
        imgSkyRight = Engine.readImage();
        imgRefillSmall = Engine.readImage();
        imgRefillLarge = Engine.readImage();
        imgRefillStock = Engine.readImage();
        imgFloorStrip = Engine.readImage();
        imgCoinIcon = Engine.readImage();
        imgMoneyBox = Engine.readImage();
        imgMoneyLabel = Engine.readImage();
        imgCoinDrop = Engine.readImage();
        imgHeartEmpty = Engine.readImage();
        imgHeartFull = Engine.readImage();
        imgHudEnd = Engine.readImage();
        Engine.closeResource();
        Engine.openResource("/customers.res");
        Engine.readImages(imgCustomerBodies);
        Engine.readImages(imgCustomerMoods);
        Engine.readImages(imgCustomerFaces);
        Engine.closeResource();
        Engine.openResource("/barista.res");
        Engine.readImages(imgArmHoldingLeft);
        Engine.readImages(imgArmHoldingRight);
        Engine.readImages(imgArmLeft);
        // Only two right-arm images are read; facings 2 and 3 reuse the left-arm images.
        Engine.readImagesUpTo(imgArmRight, 2);
        imgArmRight[2] = imgArmLeft[2];
        imgArmRight[3] = imgArmLeft[3];
        Engine.readImages(imgBaristaBodies[0]);
        Engine.readImages(imgBaristaBodies[1]);
        Engine.readImages(imgBaristaBodies[2]);
        Engine.readImages(imgBaristaBodies[3]);
        Engine.readImages(imgBadgeLeft);
        Engine.readImages(imgBadgeRight);
        Engine.closeResource();

        // The constructor arguments go straight to MathUtil, and each system then gets the frames
        // it animates.
        coinEffects = new MathUtil(0xf, 0xc, 1, 0x32);
        coinEffects.frames = imgParticleFrames;
        bubbleEffects = new MathUtil(0xb, 0, 1, 10);
        bubbleEffects.frames = imgParticleSmall;
        steamEffects = new MathUtil(0xb, 5, 1, 10);
        steamEffects.frames = imgParticleBurst;
        alertEffects = new MathUtil(0xb, 0xb, 1, 10);
        alertEffects.frames = imgParticleSpark;

        Engine.openResource("/icons.res");
        Engine.readImages(Card.sprites);
        Engine.readImages(Card.highlightSprites);
        Engine.closeResource();

        // Needs Card.sprites from icons.res, so it must come after that read.
        slotWidth = Card.sprites[0].getWidth() * 9 / 8;

        // startGame and spawnQueuedCustomer use these Vectors without creating them.
        for (int i = 0; i < 3; i++)
            queues[i] = new Vector();
    }

    /**
     * Builds a fresh stats list from lifetime totals. Play time shows as hours and leftover
     * minutes, so 5,400,000 ms gives 1 and 30. The three tallies of each kind are summed into one
     * line.
     */
    private static void buildStatsMenu() {
        statsWidget = Widget.createMenu(0, (short) 0x34, (short) 0x34, null, -1, -1, null);

        String timeStr = (playTimeMillis / 3600000L) + Engine.strings[0x5f] + (playTimeMillis % 3600000L / 60000L)
                + Engine.strings[0x60];
        statsWidget.addItem(Widget.createTextItem(Engine.strings[0x61] + timeStr, -1, -1, null), false, 0, 0, 0x14);
        statsWidget.addItem(Widget.createTextItem(Engine.strings[0x5a] + dayCount, -1, -1, null), false, 0, 0, 0x14);
        statsWidget.addItem(Widget.createTextItem(Engine.strings[0x5c] + moneyTotal, -1, -1, null), false, 0, 0, 0x14);
        statsWidget.addItem(Widget.createTextItem(Engine.strings[0x58] + servedTotal, -1, -1, null), false, 0, 0, 0x14);
        statsWidget.addItem(Widget.createTextItem(Engine.strings[0x57] + lostTotal, -1, -1, null), false, 0, 0, 0x14);
        statsWidget.addItem(Widget.createTextItem(
                Engine.strings[0x5e] + (cakeTally[0] + cakeTally[1] + cakeTally[2]), -1, -1, null), false,
                0, 0, 20);
        statsWidget.addItem(Widget.createTextItem(
                Engine.strings[0x59] + (drinkTally[0] + drinkTally[1] + drinkTally[2]), -1, -1, null), false,
                0, 0, 20);
        statsWidget.addItem(Widget.createTextItem(
                Engine.strings[0x5d] + (refillTally[0] + refillTally[1] + refillTally[2]), -1, -1, null), false,
                0, 0, 20);
    }

    /**
     * Rebuilds Engine.mainMenu with one submenu per mode: left for mode 1, right for mode 3,
     * bottom for mode 0. Each submenu starts with a resume item (command 7, param = mode) when
     * that mode has a save, and the left and right ones list a best score when there is one.
     * checkHighScore and saveRun call this again so the labels stay current.
     */
    public static void buildMainMenu() {
        Widget root = Engine.mainMenu = Widget.createMenu(0, (short) 0x2b, (short) 0x2b, null, -1, -1, null);
        Widget body = Widget.createMenu(0, (short) 0x2b, (short) 0x2b, null, -1, -1, null);
        Widget left = Widget.createMenu(0, (short) 7, (short) 7, null, -1, -1, null);

        if (hasSavedCareer) {
            // Shows the day after the saved one, because restoreState replays up to the saved day
            // and then calls nextDay once more. The level label is one of three strings picked by
            // savedCareerLevel 1..3.
            left.addItem(Widget.createTextItem(Engine.strings[0xf] + (savedCareerDay + 1)
                    + Engine.strings[0x14 + savedCareerLevel - 1], 7, 1, Main.world), false, 0, 0, 20);
        }

        // The new-game params 257, 513 and 769 differ only above the low byte (1, 2 and 3 times
        // 256) and share low byte 1, this submenu's mode. The mode 3 submenu uses 259, 515 and 771
        // the same way, and mode 0 uses 0.
        left.addItem(Widget.createStringItem((short) 0x38, 17, 257, Main.gameScreen), false, 0,
                hasSavedCareer ? Engine.itemGap : 0, 20);
        left.addItem(Widget.createStringItem((short) 0x3a, 17, 513, Main.gameScreen), false, 0, 0, 20);
        left.addItem(Widget.createStringItem((short) 0x39, 17, 769, Main.gameScreen), false, 0, 0, 20);

        if (bestCareerScore > 0) {
            left.addItem(Widget.createStringItem((short) 4, -1, -1, null), true, 0, Engine.itemGap, 20);
            left.addItem(Widget.createTextItem(
                    '$' + String.valueOf(bestCareerScore) + Engine.strings[6] + String.valueOf(bestCareerDay)
                            + Engine.strings[5], -1, -1, null), true,
                    Engine.itemGap, 0, 20);
        }

        Widget right = Widget.createMenu(0, (short) 0x18, (short) 0x18, null, -1, -1, null);

        if (hasSavedRun) {
            String s1 = Engine.strings[14];
            String s2 = Engine.strings[0x14 + savedRunLevel - 1];
            // Cuts the last character off the level string and appends ", $", the saved money and
            // ")". For savedRunMoney 340 the line ends in ", $340)".
            String s3 = s2.substring(0, s2.length() - 1) + ", $" + savedRunMoney + ")";

            right.addItem(Widget.createTextItem(s1, 7, 3, Main.world), false, 0, 0, 20);
            right.addItem(Widget.createTextItem(s3, -1, -1, Main.world), true, Engine.fontHeight, 0, 20);
        }

        right.addItem(Widget.createStringItem((short) 0x38, 17, 259, Main.gameScreen), false, 0,
                hasSavedRun ? Engine.itemGap : 0, 20);
        right.addItem(Widget.createStringItem((short) 0x3a, 17, 515, Main.gameScreen), false, 0, 0, 20);
        right.addItem(Widget.createStringItem((short) 0x39, 17, 771, Main.gameScreen), false, 0, 0, 20);

        if (bestEndlessScore > 0) {
            right.addItem(Widget.createStringItem((short) 4, -1, -1, null), true, 0, Engine.itemGap, 20);
            right.addItem(Widget.createTextItem('$' + String.valueOf(bestEndlessScore), -1, -1, null), true,
                    Engine.itemGap, 0, 20);
        }

        Widget bottom = Widget.createMenu(0, (short) 0x62, (short) 0x62, null, -1, -1, null);

        // The mode 0 resume label shows only the next day, with no level.
        if (hasSavedTutorial) {
            bottom.addItem(Widget.createTextItem(Engine.strings[0xf] + (savedTutorialDay + 1), 7, 0, Main.world), false, 0,
                    0, 20);
        }

        bottom.addItem(Widget.createStringItem((short) 0x2f, 17, 0, Main.gameScreen), false, 0,
                hasSavedTutorial ? Engine.itemGap : 0, 20);
        // The three mode submenus are nested under one play submenu on the root. The root items
        // after it lead to settings, info and commands for the game screen and world.
        body.addItem(Widget.createSubmenuItem((short) 0x35, left, -1, -1, null), false, 0, 0, 20);
        body.addItem(Widget.createSubmenuItem((short) 0x36, right, -1, -1, null), false, 0, 0, 20);
        body.addItem(Widget.createSubmenuItem((short) 0x37, bottom, -1, -1, null), false, 0, 0, 20);
        root.addItem(Widget.createSubmenuItem((short) 0x31, body, -1, -1, Main.gameScreen), false, 0, 0, 20);
        root.addItem(Widget.createSubmenuItem((short) 0x30, Engine.settingsMenu, -1, -1, null), false, 0, 0, 20);
        root.addItem(Widget.createSubmenuItem((short) 0x2d, Engine.infoMenu, -1, -1, null), false, 0, 0, 20);
        root.addItem(Widget.createStringItem((short) 0x7f, 18, -1, Main.gameScreen), false, 0, 0, 20);
        root.addItem(Widget.createStringItem((short) 0x34, 6, -1, Main.world), false, 0, 0, 20);
        root.addItem(Widget.createStringItem((short) 0x32, 2, -1, Main.gameScreen), false, 0, Engine.itemGap, 20);
    }

    /**
     * Shown at the end of each mode 1 day. The upgrade menu is built first because the 0x7c button
     * sends command 4, which shows upgradeWidget. The other actions are command 1 for the next day
     * and command 3 to save and leave.
     */
    private static void buildDayEndMenu() {
        buildUpgradeMenu();
        dayEndWidget = Widget.createMenu(0, (short) 0x2b, (short) 0x2b, null, -1, -1, null);
        dayEndWidget.texts[0] = Engine.strings[0x11] + dayNumber + Engine.strings[0x10];
        // The value item is given the money array rather than a number.
        dayEndWidget.addLine(Widget.createValueItem((short) 19, money, -1, -1, null), true);

        // The score line is left off on the first day.
        if (dayNumber != 1) {
            dayEndWidget.addLine(Widget.createTextItem(Engine.strings[0x12] + scoreCounter[0], -1, -1, null), true);
        }

        dayEndWidget.addItem(Widget.createStringItem((short) 13, 1, -1, Main.world), false, 0, Engine.fontHeight / 2, 20);
        dayEndWidget.addButton(Widget.createStringItem((short) 0x7c, 4, -1, Main.world));
        dayEndWidget.addButton(Widget.createStringItem((short) 0x49, 3, -1, Main.world));
    }

    /**
     * Shown when five hearts end the run. The restore item (command 8, which reloads the current
     * mode's save) appears only outside mode 3 and after day 1. The last item sends command 14 to
     * the game screen.
     */
    private static void buildResultMenu() {
        resultWidget = Widget.createMenu(0, (short) 0x2b, (short) 0x1d, null, 9, -1, null);
        resultWidget.addLine(Widget.createStringItem((short) 0x1e, -1, -1, null), true);
        resultWidget.addLine(Widget.createStringItem((short) 0x1f, -1, -1, null), true);
        resultWidget.addItem(Widget.createTextItem(Engine.strings[0x12] + scoreCounter[0], -1, -1, null), true, 0,
                Engine.itemGap, 20);
        if (gameMode != 3 && dayNumber > 1) {
            resultWidget.addItem(Widget.createTextItem(Engine.strings[0x48] + dayNumber, 8, -1, Main.world), false, 0,
                    Engine.itemGap, 20);
        }

        resultWidget.addItem(Widget.createStringItem((short) 0x2b, 14, -1, Main.gameScreen), false, 0, 0, 20);
    }

    /**
     * Shown at the end of each mode 0 day. From day 7 on it holds two fixed lines and an item that
     * sends command 14 to the game screen. Before day 7 it offers command 1 (next day) and command
     * 3 (save and leave).
     */
    private static void buildLossMenu() {
        lossWidget = Widget.createMenu(0, (short) 0x2b, (short) 0x2b, null, -1, -1, null);
        lossWidget.texts[0] = Engine.strings[0x11] + dayNumber + Engine.strings[0x10];
        if (dayNumber >= 7) {
            lossWidget.addLine(Widget.createStringItem((short) 0x6a, -1, -1, null), true);
            lossWidget.addLine(Widget.createStringItem((short) 0x6b, -1, -1, null), true);
            lossWidget.addItem(Widget.createStringItem((short) 13, 14, -1, Main.gameScreen), false, 0, Engine.itemGap,
                    20);
        } else {
            lossWidget.addButton(Widget.createStringItem((short) 13, 1, -1, Main.world));
            lossWidget.addButton(Widget.createStringItem((short) 0x49, 3, -1, Main.world));
        }
    }

    /**
     * One shop button per upgrade slot, with the text and price of its current level and command 2
     * carrying the slot as param. The title embeds money[0], so the menu is rebuilt after each
     * purchase and at each day end.
     */
    private static void buildUpgradeMenu() {
        upgradeWidget = Widget.createMenu(0, (short) 0x2b, (short) 0x2b, null, 5, -1, null);

        for (int i = 0; i < 4; i++) {
            int level = upgradeLevels[i];
            String text = Engine.strings[upgradeStrings[i][level]];

            upgradeWidget.addButton(
                    Widget.createShopItem(text, upgradeCosts[i][level], level, imgCupStacks[i], 2, i, Main.world));
        }

        upgradeWidget.texts[0] = Engine.strings[0x7d] + '$' + money[0] + ")";
    }

    /**
     * Buys the next level of one slot. For example, with money 500 on level 1 the cost is 450,
     * leaving 50 and level 2. The menu is then rebuilt, the new durations applied and progress
     * saved.
     */
    private static void tryUpgrade(int slot) {
        int level = upgradeLevels[slot];
        int max = upgradeMaxes[slot];
        int cost = upgradeCosts[slot][level];

        // Checked before money, so the -1 price of a maxed slot is never charged.
        if (level >= max)
            return;

        if (money[0] < cost) {
            Widget.showMessage(Engine.strings[60], 61, -1, false, -1, null);
            return;
        }

        money[0] -= cost;
        upgradeLevels[slot]++;
        buildUpgradeMenu();
        updateCooldowns();
        // Reselects the bought slot in the rebuilt menu and advances it by 1500 ms, in three
        // steps, before making it the active widget.
        upgradeWidget.select(slot);
        upgradeWidget.update(500L);
        upgradeWidget.update(500L);
        upgradeWidget.update(500L);
        Widget.activeWidget = upgradeWidget;
        Engine.saveProgress();
    }

    /**
     * Starts a run. It resets day, time, money and score, empties counters, orders, stations and
     * queues, and creates the mode's stations. It then sets upgrade levels, calls nextDay to reach
     * day 1 and switches the engine to state 2.
     */
    public static void startGame(int mode, int level) {
        gameMode = mode;
        modeLevel = level;
        dayNumber = 0;
        elapsedTime = 0;
        timeLimit = mode == 0 ? 30000 : 150000;
        money[0] = 0;
        scoreCounter[0] = 0;
        fillLevel = 0;

        for (int i = 0; i < 3; i++) {
            counters[i] = null;
            customerStacks[i] = null;
            customerOrders[i] = null;
        }

        for (int i = 0; i < stations.length; i++)
            stations[i] = null;

        for (int i = 0; i < 3; i++)
            queues[i].removeAllElements();

        createStation(1);
        createStation(5);
        createStation(8);
        // The cases fall through. Mode 3 gets every station, with 3 only from level 2; mode 1 gets
        // 1, 2, 4, 5, 6, 7 and 8; mode 0 gets only 1, 4, 5 and 8 before nextDay's unlocks.
        switch (gameMode) {
            case 3:
                if (modeLevel >= 2) {
                    createStation(3);
                }

                createStation(0xa);
                createStation(9);
                createStation(0xb);
            case 1:
                createStation(2);
                createStation(7);
                createStation(6);
            case 0:
                createStation(4);
                for (int i = 0; i < 4; i++)
                    upgradeLevels[i] = 0;
                break;
        }

        // Modes 0 and 1 start every upgrade at 0, and mode 3 starts them at modeLevel. When
        // restoring, restoreState overwrites them after startGame returns.
        switch (gameMode) {
            case 0:
            case 1:
                for (int i = 0; i < 4; i++)
                    upgradeLevels[i] = 0;
                break;
            case 3:
                for (int i = 0; i < 4; i++)
                    upgradeLevels[i] = modeLevel;
                break;
        }

        // Must follow station creation, because nextDay resets each station and sets the machine
        // durations, which need the Cards to exist.
        nextDay();
        Engine.setState(2);
    }

    /**
     * Opens a new day. It advances dayNumber, clears the day clock, hearts and overlay, and adds
     * the stations the mode unlocks on this day. It then resets every station, reapplies upgrade
     * durations and puts the barista back at her start with empty hands.
     */
    private static void nextDay() {
        dayNumber++;
        elapsedSinceStart = 0;
        idleTimer = 0;
        fillLevel = 0;
        resetViewState();
        if (gameMode == 0) {
            // In mode 0 each day shows its own message: string 0x63 plus the day, minus 1. Unlocks
            // are station 6 on day 2, 7 and 9 on day 3, counter 2 on day 5, 10 and 11 on day 6,
            // and counter 3 on day 7.
            showMessage(Engine.strings[0x63 + dayNumber - 1]);
            switch (dayNumber) {
                case 2:
                    createStation(6);
                    break;
                case 3:
                    createStation(7);
                    createStation(9);
                    break;
                case 5:
                    createStation(2);
                    break;
                case 6:
                    createStation(0xa);
                    createStation(0xb);
                    break;
                case 7:
                    createStation(3);
                    break;
            }
        } else if (gameMode == 1) {
            // Mode 1 unlocks 9 on day 2, 10 and 11 on day 3, and counter 3 on day 4 from level 3.
            // Each of these days shows string 8 plus the day, minus 1.
            switch (dayNumber) {
                case 1:
                    showMessage(Engine.strings[8 + dayNumber - 1]);
                    break;
                case 2:
                    showMessage(Engine.strings[8 + dayNumber - 1]);
                    createStation(9);
                    break;
                case 3:
                    showMessage(Engine.strings[8 + dayNumber - 1]);
                    createStation(0xa);
                    createStation(0xb);
                    break;
                case 4:
                    if (modeLevel >= 3) {
                        showMessage(Engine.strings[8 + dayNumber - 1]);
                        createStation(3);
                    }
                    break;
            }
        }

        resetStations();
        updateCooldowns();
        // Runs after resetStations, so the reset cannot give station 7 back its charges on this
        // day.
        if (gameMode == 0 && dayNumber == 4) {
            stations[7].charges = 0;
        }

        // 0x2aaa equals 10922, so position and target coincide and update treats her as already
        // arrived.
        handA = 0;
        handB = 0;
        baristaX = 0x2aaa;
        targetX = 10922;
        baristaY = 32767;
        targetY = 32767;
        // walkSpeed ranges from 30 at level 0 to 90 at level 3.
        walkSpeed = 30 + upgradeLevels[0] * 20;
    }

    /**
     * Returns every existing station to its start state through Card.reset; empty slots are
     * skipped.
     */
    private static void resetStations() {
        for (int i = 0; i < stations.length; i++) {
            Card card;
            if ((card = stations[i]) != null) {
                card.reset();
            }
        }
    }

    /**
     * Recomputes wait times from upgrade levels: the three machines use slot 2 and the refill
     * station uses slot 1. nextDay and tryUpgrade call this, so a purchase takes effect at once.
     */
    private static void updateCooldowns() {
        if (stations[6] != null) {
            // For example, level 3 gives 5000 - 2100 = 2900 ms here and 10000 - 4800 = 5200 ms for
            // station 5. Constructors set 5000 and 10000, so this must run after createStation.
            stations[6].duration = 5000 - upgradeLevels[2] * 700;
        }

        if (stations[9] != null) {
            stations[9].duration = 5000 - upgradeLevels[2] * 700;
        }

        if (stations[0xb] != null) {
            stations[0xb].duration = 5000 - upgradeLevels[2] * 700;
        }

        if (stations[5] != null) {
            stations[5].duration = 10000 - upgradeLevels[1] * 1600;
        }
    }

    /**
     * Kinds 1-3 are counters and are also stored in counters[kind - 1]. Kind 5 is also
     * refillStation and kind 8 is also trashStation.
     */
    private static void createStation(int kind) {
        // Each call stores a new Card, so creating a kind that already exists replaces it and
        // drops its state. The counter, refill and trash aliases are updated together with their
        // slots.
        switch (kind) {
            case 1:
                counters[0] = stations[1] = new Card(0, 0, 0, 250, 250, 0x3fff, 0);
                break;
            case 2:
                counters[1] = stations[2] = new Card(0, 0, 0, 250, 250, 0x7fff, 0);
                break;
            case 3:
                counters[2] = stations[3] = new Card(0, 0, 0, 250, 250, 0xbfff, 0);
                break;
            case 4:
                stations[4] = new Card(0xb, 0, 12, 250, 250, 0, 0x3fff);
                break;
            case 5:
                refillStation = stations[5] = new Card(0, 10000, 0, 250, 250, 0x7fff, 43690);
                break;
            case 6:
                stations[6] = new Card(2, 5000, 0, 250, 250, 0xffff, 0x3fff);
                break;
            case 7:
                stations[7] = new Card(0xc, 0, 6, 250, 250, 0, 38228);
                break;
            case 8:
                trashStation = stations[8] = new Card(0, 0, 0, 250, 250, 0x7fff, 56173);
                break;
            case 9:
                stations[9] = new Card(3, 5000, 0, 250, 250, 0xffff, 38228);
                break;
            case 10:
                stations[0xa] = new Card(0xd, 0, 8, 250, 250, 0, 60073);
                break;
            case 11:
                stations[0xb] = new Card(4, 5000, 0, 250, 250, 0xffff, 60073);
                break;
        }
    }

    /**
     * Adds one customer to the shortest open queue. The search starts at a random counter, so a
     * tie goes to that counter, or to the first of the other two in order when it is closed.
     */
    private static void spawnQueuedCustomer() {
        // Masking to 16 bits makes the value non-negative before % 3, giving 0, 1 or 2.
        int slot, index = slot = (MathUtil.random.nextInt() & 0xffff) % 3;
        int size = queues[slot].size();

        // A closed starting counter gets size Integer.MAX_VALUE, so any open queue beats it.
        if (counters[index] == null)
            size = Integer.MAX_VALUE;

        // Pick the shortest open queue, starting from a random one
        for (int i = slot + 1; i < slot + 3; i++) {
            int size1;

            // Only a strictly shorter queue wins. For example, starting at 1 with sizes 2, 3 and
            // 1, counter 2 (size 1) replaces counter 1 (size 3), and counter 0 (size 2) does not
            // beat it.
            if (counters[i % 3] != null && (size1 = queues[i % 3].size()) < size) {
                index = i % 3;
                size = size1;
            }
        }

        // If the shortest open queue already holds 4, every open queue does, so no customer is
        // added.
        if (size >= 4)
            return;

        Unit unit = new Unit(index);
        queues[index].addElement(unit);
    }

    /**
     * Forgets counter i's order, leaving its stack and Card untouched.
     */
    public static void clearOrders(int i) {
        customerOrders[i] = null;
    }

    /**
     * Takes a customer out of its queue. Only when the removal succeeds and the customer stood at
     * the counter (distance 0) are that counter's order and stack, and the Card's slots and loaded
     * links, cleared.
     */
    public static void removeQueueEntry(Unit unit) {
        Card card;
        if (queues[unit.counter].removeElement(unit) && (card = counters[unit.counter]) != null
                && unit.distance == 0) {
            customerStacks[unit.counter] = null;
            customerOrders[unit.counter] = null;
            card.slots = null;
            card.loaded = null;
        }
    }

    // Low byte: station index, high bits: tag passed to the station
    private static void queueAction(int index) {
        // At 50 entries the ring is full; queueing another would move actionHead onto
        // actionTail and overwrite the oldest action.
        if (actionCount >= 50) {
            return;
        }

        // A key for a locked station queues nothing and spawns no effect.
        if (stations[index & 0xff] == null) {
            return;
        }

        // Effects fly from the new icon's HUD slot, whose x grows by slotWidth per queued entry,
        // and, below, from the tap point or the station sprite.
        coinEffects.spawn(3 + actionCount, slotWidth + actionCount * slotWidth,
                Engine.screenHeight - 10, 4000, 4000, 0, 0, 3000, 3000, 1200, 500,
                stationBurstTypes[index & 0xff], 0, 0);

        if (pointerInHitArea) {
            coinEffects.spawn(10, pointerX, pointerY, 8000, 8000, 0, 0, 3000, 3000, 1200, 500,
                    stationBurstTypes[index & 0xff], 0, 0);
        } else {
            coinEffects.spawn(5 + actionCount / 2, spriteX[index & 0xff], spriteY[index & 0xff], 4000, 4000, 0, 0, 3000,
                    3000, 1200, 500,
                    stationBurstTypes[index & 0xff], 0, 0);
        }

        // For example, with actionHead 49 the entry is stored at 49 and the head wraps to 0.
        actions[actionHead] = index;
        actionTimes[actionHead] = elapsedTime;
        actionCount++;
        actionHead = (actionHead + 1) % 50;
    }

    /**
     * Returns the Card for the oldest entry, or null when the ring is empty.
     */
    private static Card getFrontStation() {
        if (actionCount == 0) {
            return null;
        }

        return stations[actions[actionTail] & 0xff];
    }

    /**
     * Returns the tag bits of the oldest entry. For example, 5 | 21 << 8 is 5381, which gives
     * station 5 and tag 21. An empty ring gives 0.
     */
    private static int getFrontTag() {
        if (actionCount == 0) {
            return 0;
        }

        return actions[actionTail] >> 8;
    }

    /**
     * Empties the ring and sets the target to the current position, so the barista stops where she
     * is.
     */
    public static void clearActions() {
        targetX = baristaX;
        targetY = baristaY;
        actionTail = 0;
        actionHead = 0;
        actionCount = 0;
    }

    /**
     * Undoes the newest queued action. Key '0' and taps on the low HUD strip reach it through
     * handleKey.
     */
    private static void cancelNewestAction() {
        if (actionCount == 0)
            return;

        int index;
        // A station-5 entry flipped refillPending when it was queued (the refill popup sets it,
        // key '5' clears it). Removing that entry flips it back.
        if ((index = actions[(actionHead + 50 - 1) % 50] & 0xff) == 5) {
            refillPending = !refillPending;
        }

        actionCount--;
        // Adding 49 before the modulo steps back without a negative index, so head 0 becomes 49.
        actionHead = (actionHead + 50 - 1) % 50;
        // Removes the newest action, not the one being walked to. Resetting the target stops the
        // barista, and the next update re-aims her at the entry at actionTail.
        targetX = baristaX;
        targetY = baristaY;
    }

    /**
     * Serves the oldest entry once the barista stands at its station: she turns to the station's
     * facing and its tryAct gets the tag. A refusal leaves the entry queued, and since she is
     * still at the target, the next update calls this again.
     */
    private static void useFrontStation() {
        Card card;
        if ((card = getFrontStation()) == null) {
            return;
        }

        facing = Card.stationFacing[actions[actionTail] & 0xff];
        if (!card.tryAct(getFrontTag())) {
            return;
        }

        // An actionTimer that is already positive is kept.
        if (actionTimer <= 0) {
            actionTimer = Card.baseUseTime;
        }

        if (actionCount > 0) {
            // Spawns an effect at the first HUD slot, shifted by the current row offset.
            coinEffects.spawn(5 + actionCount, slotWidth + actionRowOffset * slotWidth / 65536,
                    Engine.screenHeight - 10, 4000, 4000, 0, 0, 3000,
                    3000, 1200, 500, 0, 9, 0);
            // Pops the served entry. Adding one slot to actionRowOffset keeps the remaining icons
            // where they were drawn before they slide left.
            actions[actionTail] = 0;
            actionTail = (actionTail + 1) % 50;
            actionCount--;
            actionRowOffset += 65536;
        }
    }

    /**
     * Updates each customer, then lets it approach a limit 5000 units behind the one ahead; the
     * front customer approaches distance 0. The step passed is 9 units per elapsed ms, so 180 for
     * a 20 ms frame.
     */
    private static void updateQueue(long elapsed, Vector vector) {
        int previousEnd = 0;
        for (int i = 0; i < vector.size(); i++) {
            Unit unit = (Unit) vector.elementAt(i);
            unit.update(elapsed);
            // A customer already at or in front of its limit is not moved forward.
            if (unit.distance > previousEnd) {
                unit.approach((int) elapsed * 9, previousEnd);
            }

            // The next customer's limit comes from this customer's current distance, even if it
            // has not yet reached its own place.
            previousEnd = unit.distance + 5000;
        }
    }

    /**
     * Clears all particles, closes the refill popup, drops refillPending and empties the action
     * ring. update calls it when a day or the run ends.
     */
    public static void stopEffects() {
        steamEffects.clear();
        coinEffects.clear();
        alertEffects.clear();
        bubbleEffects.clear();
        confettiEffects.clear();
        // Only the popup state is closed here, so a menu view state stays as it is.
        if (viewState == 3) {
            resetViewState();
        }

        refillPending = false;
        actionTail = 0;
        actionHead = 0;
        actionCount = 0;
    }

    /**
     * Called at run end and day end. Mode 0 records nothing.
     */
    private static void checkHighScore() {
        // Mode 3 records points, mode 1 records score and day. The main menu is rebuilt so it
        // shows them.
        if (gameMode == 3) {
            if (scoreCounter[0] > bestEndlessScore) {
                bestEndlessScore = scoreCounter[0];
            }

            buildMainMenu();
        } else if (gameMode == 1 && scoreCounter[0] > bestCareerScore) {
            bestCareerScore = scoreCounter[0];
            bestCareerDay = dayNumber;
            buildMainMenu();
        }
    }

    /**
     * Advances the game state: barista movement, stations, queues, effects and UI fading.
     *
     * @param elapsed milliseconds since last frame
     */
    public static void update(int elapsed) {
        // A paused game freezes even its overlay animations, because the fade loop below is
        // skipped.
        if (Engine.paused)
            return;

        // Move fade timers toward their targets
        for (int i = 0; i < 6; i++) {
            if (fadeTimers[i] > fadeTargets[i]) {
                fadeTimers[i] -= elapsed;
                if (fadeTimers[i] < fadeTargets[i])
                    fadeTimers[i] = fadeTargets[i];
            } else if (fadeTimers[i] < fadeTargets[i]) {
                fadeTimers[i] += elapsed;
                if (fadeTimers[i] > fadeTargets[i])
                    fadeTimers[i] = fadeTargets[i];
            }
        }

        // Menus keep animating while the game waits behind them.
        if (Widget.activeWidget != null)
            Widget.activeWidget.update(elapsed);

        // The refill popup (state 3) lets the game run on, while menus and the message box stop
        // the clocks and everything below.
        if (viewState != 0 && viewState != 3) {
            return;
        }

        elapsedTime += elapsed;
        elapsedSinceStart += elapsed;
        playTimeMillis += elapsed;

        // Action bar scroll decay
        if (actionRowOffset > 0) {
            // Stops at 0, and jumps straight to 0 once the ring is empty.
            actionRowOffset -= elapsed * 200;
            if (actionRowOffset < 0 || actionCount <= 0) {
                actionRowOffset = 0;
            }
        }

        // Five filled hearts end the game in every mode.
        if (fillLevel >= 5) {
            // The order matters: effects and the ring are cleared, and the record is taken before
            // saveProgress writes it. Only then does the result menu replace any open widgets.
            stopEffects();
            checkHighScore();
            Engine.saveProgress();
            buildResultMenu();
            Widget.resetStack();
            Widget.show(resultWidget);
            // Target 1 turns drawResultBar on after 1 ms instead of sliding it in.
            setViewState(5, 1);
        } else if (gameMode != 3 && elapsedSinceStart > timeLimit) {
            // Day time is over: end the day once no queue has customers left
            int anyQueued = 0;
            // Until every queue is empty, the day runs on with no new arrivals, because spawning
            // below needs elapsedSinceStart under timeLimit.
            for (int i = 0; i < 3; i++) {
                if (counters[i] != null && queues[i].size() > 0) {
                    anyQueued = 1;
                    break;
                }
            }

            // Day end counts a finished day, records scores and fills the resume slot before the
            // menus appear. Quitting from those menus therefore resumes at the next day.
            if (anyQueued == 0) {
                dayCount++;
                checkHighScore();
                saveRun();
                actionTail = 0;
                actionHead = 0;
                actionCount = 0;
                actionRowOffset = 0;
                stopEffects();
                // Mode 0 gets the loss menu and mode 1 the day-end upgrade menu. Mode 3 never
                // reaches this branch.
                if (gameMode == 0) {
                    buildLossMenu();
                    Widget.resetStack();
                    Widget.show(lossWidget);
                    setViewState(5, 1);
                    return;
                }
                if (gameMode == 1) {
                    buildDayEndMenu();
                    Widget.resetStack();
                    Widget.show(dayEndWidget);
                    setViewState(5, 1);
                }
                return;
            }
        }

        // Update all stations
        for (int i = 0; i < 12; i++) {
            Card card;
            // Station timers run on every active frame, even while the barista waits on
            // actionTimer.
            if ((card = stations[i]) != null) {
                card.update(elapsed);
            }
        }

        // Spawn new customers
        if (gameMode == 3 || elapsedSinceStart < timeLimit) {
            // The idle timer counts down while spawning is allowed, and is reset whenever no open
            // queue holds a customer.
            idleTimer -= elapsed;

            // Reset idle timer if all queues are empty
            int allEmpty = 1;
            for (int i = 0; i < 3; i++) {
                if (counters[i] != null && queues[i].size() != 0) {
                    allEmpty = 0;
                    break;
                }
            }

            if (allEmpty != 0) {
                idleTimer = 0;
            }

            // Calculate spawn rate based on active counters and elapsed time
            int activeCounters = counters[1] != null ? (counters[2] != null ? 3 : 2) : 1;
            // activeCounters above is 3 when counters[1] and counters[2] both exist, 2 when only
            // counters[1] does, and 1 otherwise. queued counts customers in open queues only.
            int queued = 0;

            for (int i = 0; i < 3; i++)
                if (counters[i] != null)
                    queued += queues[i].size();

            // Customers arrive in bursts only while the open queues hold no more than elapsedTime
            // * modeLevel / 540000 customers. For example, at level 2 and 270000 ms the threshold
            // is 1 and the burst is activeCounters + 2 * 270000 / 480000 = activeCounters + 1, so
            // three counters give four spawn attempts, each refused by a full queue. At level 0 a
            // burst of activeCounters comes only when the queues are empty.
            int threshold = elapsedTime * modeLevel / 540000;
            if (queued <= threshold) {
                int burst = activeCounters + modeLevel * elapsedTime / 480000;
                System.out.println("CustomersInQueue: " + queued + ", NextBurst: " + threshold + ", Spawn customer burst: "
                        + burst);
                for (int i = 0; i < burst; i++)
                    spawnQueuedCustomer();
            }
        }

        // Advance each counter's queue
        for (int i = 0; i < 3; i++)
            updateQueue(elapsed, queues[i]);

        coinEffects.update(elapsed);
        bubbleEffects.update(elapsed);
        steamEffects.update(elapsed);
        alertEffects.update(elapsed);
        confettiEffects.update(elapsed);

        // Periodic spark particles above the counter
        if (Engine.animationSetting[0] != 0 && Engine.effectsSetting[0] != 0) {
            // Sparks need both the animation and the effects setting on.
            burstTimer += elapsed;
            if (burstTimer > 1000) {
                // After a crossing just above 1000, subtracting 300 to 811 ms leaves the timer at
                // roughly 190 to 716. The next spark therefore comes 300 to 811 ms later.
                burstTimer -= (MathUtil.random.nextInt() & 0x1ff) + 300;
                // Sparks rise at the same x as the tray icon. drawSideItems paints them only once
                // the tray upgrade is bought.
                int y = Engine.screenHeight - imgBarLeft.getHeight();
                alertEffects.spawn(1, Engine.screenWidth - 24, y - imgBarTop.getHeight() * 2 / 3, 0, 0, -3000, -14000,
                        1500, 5000, 1500, 800, 0,
                        3, 0);
            }
        }

        // --- Barista movement ---
        // Moves the barista toward the next queued station, navigating around the counter.

        int newX = baristaX;
        // oldX/oldY keep the start-of-frame position for the facing calculation at the end.
        int newY = baristaY;
        int oldX = baristaX;
        int oldY = baristaY;

        // Wait while the last action is still running
        if (actionTimer > 0) {
            // When the wait ends partway through a frame, only the overshoot (-actionTimer ms) is
            // used for this frame's movement.
            actionTimer -= elapsed;
            // The wait used up the whole frame.
            if (actionTimer >= 0)
                return;
            elapsed = -actionTimer;
        }

        if (baristaX == targetX && baristaY == targetY) {
            // Arrived at target — pick the next station in the action queue
            if (actionCount > 0) {
                Card front = getFrontStation();
                // Only axes that differ get a new direction; an axis already level with the target
                // keeps its old dirX or dirY.
                targetX = front.targetX;
                targetY = front.targetY;
                if (targetX > baristaX)
                    dirX = 256;
                if (targetX < baristaX)
                    dirX = -256;
                if (targetY > baristaY)
                    dirY = 256;
                if (targetY < baristaY)
                    dirY = -256;

                // Already standing at the station, so it is used this frame without a step.
                if (targetX == baristaX && targetY == baristaY) {
                    useFrontStation();
                    return;
                }
            }
        } else {
            // Calculate movement speed (faster with more items in queue)
            int speed = walkSpeed + actionCount * 2;

            // Non-zero when a one-unit step in that direction is not stopped by an obstacle
            int openUp = clampY(-1, baristaX, baristaY - 1) != baristaY ? 1 : 0;
            // Standing exactly on a rectangle edge counts as blocked toward it: a one-unit step
            // inward is clamped back to that edge, which equals the current coordinate.
            int openDown = clampY(1, baristaX, baristaY + 1) != baristaY ? 1 : 0;
            int openRight = clampX(1, baristaX + 1, baristaY) != baristaX ? 1 : 0;
            int openLeft = clampX(-1, baristaX - 1, baristaY) != baristaX ? 1 : 0;

            // Next to an obstacle: slide along it
            if (openUp == 0 || openDown == 0 || openLeft == 0 || openRight == 0) {
                // Each axis is re-aimed at the target only when the other axis is already level
                // with it or its step toward the target is open. Otherwise the old direction is
                // kept, so she keeps sliding along the obstacle edge.
                if (targetY == baristaY || targetY > baristaY && openDown != 0 || targetY < baristaY && openUp != 0) {
                    if (targetX > baristaX)
                        dirX = 256;
                    if (targetX < baristaX)
                        dirX = -256;
                }

                if (targetX == baristaX || targetX > baristaX && openRight != 0
                        || targetX < baristaX && openLeft != 0) {
                    if (targetY > baristaY)
                        dirY = 256;
                    if (targetY < baristaY)
                        dirY = -256;
                }
            }

            // All directions open: head straight for the target
            if (openUp != 0 && openDown != 0 && openLeft != 0 && openRight != 0) {
                dirX = targetX - baristaX;
                dirY = targetY - baristaY;
                int absX = dirX < 0 ? -dirX : dirX;
                int absY = dirY < 0 ? -dirY : dirY;
                // Scales so the longer axis becomes ±256. A gap of 3000 by -1000 gives dirX 256
                // and dirY -85, so she walks diagonally at full speed on the long axis.
                int max = absX > absY ? absX : absY;
                if (max != 0) {
                    dirX = dirX * 256 / max;
                    dirY = dirY * 256 / max;
                }
            } else {
                // Push small direction components to full speed
                if (dirX < 128 && dirX > 0)
                    dirX = 256;
                // A zero component counts as non-positive and becomes -256, so next to an obstacle
                // no axis is left at zero.
                if (dirX > -128 && dirX <= 0)
                    dirX = -256;
                if (dirY < 128 && dirY > 0)
                    dirY = 256;
                if (dirY > -128 && dirY <= 0)
                    dirY = -256;
            }

            // Apply horizontal movement
            if (dirX != 0) {
                // Speed is scene units per ms: walkSpeed plus 2 per queued action. For example, 30
                // + 2*2 = 34, and a 16 ms frame moves 544 units, about one pixel after the
                // 122/65535 scaling.
                newX += dirX * speed * elapsed / 256;

                // Clamping to the obstacle edge stops her at the rectangle she would otherwise
                // enter.
                newX = clampX(dirX, newX, baristaY);
                // The snap to targetX applies only while the vertical heading is open. When it is
                // blocked, X may run past the target as she slides around the obstacle.
                if (dirY >= 0 && openDown != 0 || dirY <= 0 && openUp != 0) {
                    if (dirX > 0 && newX > targetX)
                        newX = targetX;
                    if (dirX < 0 && newX < targetX)
                        newX = targetX;
                }
            }

            // Clamp to valid range
            if (newX > 65535)
                newX = 65535;
            else if (newX < 0)
                newX = 0;
            baristaX = newX;

            // Apply vertical movement
            if (dirY != 0) {
                newY += dirY * speed * elapsed / 256;

                // Uses baristaX as already moved this frame, so the vertical clamp tests the new
                // column.
                newY = clampY(dirY, baristaX, newY);
                if (dirX >= 0 && openRight != 0 || dirX <= 0 && openLeft != 0) {
                    if (dirY > 0 && newY > targetY)
                        newY = targetY;
                    if (dirY < 0 && newY < targetY)
                        newY = targetY;
                }
            }

            // Clamp to valid range
            if (newY > 65535)
                newY = 65535;
            else if (newY < 0)
                newY = 0;
            baristaY = newY;

            // Check if we arrived at target
            if (targetX == baristaX && targetY == baristaY) {
                // Arrival mid-frame uses the station at once. useFrontStation sets the facing, so
                // the movement-based facing below is skipped.
                useFrontStation();
                return;
            }
        }

        // Determine facing direction from movement delta
        int deltaX = baristaX - oldX;
        // Facing follows the larger movement component: 40 left and 10 down gives 2 (left). Ties
        // go to the vertical facing, and no movement keeps the last facing.
        int deltaY = baristaY - oldY;
        int absDeltaX = deltaX < 0 ? -deltaX : deltaX;
        int absDeltaY = deltaY < 0 ? -deltaY : deltaY;

        if (absDeltaX > absDeltaY) {
            facing = deltaX < 0 ? 2 : 3; // Left or Right
        } else if (absDeltaY != 0) {
            facing = deltaY < 0 ? 0 : 1; // Up or Down
        }
    }

    /**
     * Returns x unchanged unless (x, y) lies strictly inside a rectangle. In that case it returns
     * the left edge when moving right (direction > 0) and the right edge otherwise. Points on an
     * edge count as outside, and only the first matching rectangle is used.
     */
    private static int clampX(int direction, int x, int y) {
        for (int i = 0; i < sceneRects.length; i += 4) {
            int left = sceneRects[i];
            int top = sceneRects[i + 1];
            int right = left + sceneRects[i + 2];
            int bottom = top + sceneRects[i + 3];
            if (x > left && x < right && y > top && y < bottom) {
                if (direction > 0) {
                    return left;
                }

                return right;
            }
        }

        return x;
    }

    /**
     * Same test as clampX, returning the top edge when moving down and the bottom edge otherwise.
     */
    private static int clampY(int direction, int x, int y) {
        for (int i = 0; i < sceneRects.length; i += 4) {
            int left = sceneRects[i];
            int top = sceneRects[i + 1];
            int right = left + sceneRects[i + 2];
            int bottom = top + sceneRects[i + 3];
            if (x > left && x < right && y > top && y < bottom) {
                if (direction > 0) {
                    return top;
                }

                return bottom;
            }
        }

        return y;
    }

    /**
     * Draws a menu panel with animated background, borders, title and soft key hints.
     */
    public static void drawPanel(Graphics graphics, Widget panel, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        int panelX = x;
        int top;
        if ((top = y + Engine.fontHeight * 8 / 6) < y) {
            top = y;
        }

        int panelWidth = width;
        // The content area starts below the title band. With fontHeight 12 the band is 12 * 8 / 6
        // = 16 px, and the panel gets height - 16.
        int bottom = y + height - top;
        int edgeHeight = imgPanelEdge.getHeight();
        String title = panel == null ? null : panel.texts[0];
        int tileWidth = imgTileBg.getWidth();

        // Draw animated background tile pattern
        int py = y - (int) (Engine.currentTime * tileWidth / 3000L & 0xfffffffL) % tileWidth;
        // Background tiles scroll diagonally, one tile every 3000 ms vertically and every 2475 ms
        // horizontally. The mask keeps the product non-negative before the modulo.
        while (py < y + height) {
            int px = x - (int) (Engine.currentTime * tileWidth / 2475L & 0xfffffffL) % tileWidth;
            for (; px < x + width; px += tileWidth)
                graphics.drawImage(imgTileBg, px, py, 20);

            py += tileWidth;
        }

        if (panel != null) {
            // The full-width menu is widened left by fontHeight / 3, cancelling the indent that
            // other panels get.
            if (panel == Engine.fullWidthMenu) {
                panelX -= Engine.fontHeight / 3;
                panelWidth += Engine.fontHeight / 3;
            }

            panel.setBounds(panelX + Engine.fontHeight / 3, top, panelWidth - Engine.fontHeight / 3, bottom);
            panel.paint(graphics);
        }

        // Draw title bar at top of panel
        graphics.setClip(x, y, width, height);
        // The edge image is centred on the panel with anchor 17 (top, horizontal centre), and the
        // title is centred inside it.
        graphics.drawImage(imgPanelEdge, x + width / 2, y, 17);
        if (title != null)
            Engine.drawText(graphics, title, x + width / 2, y + edgeHeight / 2 - Engine.fontHeight / 2, 17);

        // State 9: selection arrows and a bouncing marker on the chosen side
        if (Engine.currentState == 9) {
            // State 9 shows arrows at a quarter and three quarters of the width, plus a banner
            // over the side chosen by mirrored. The banner bobs on a 1024 ms cycle of
            // MathUtil.waveTable, since the index steps once per 4 ms over 256 entries.
            graphics.drawImage(Engine.arrowLeft, x + width / 4, y + height - edgeHeight / 2, 33);
            graphics.drawImage(Engine.arrowRight, x + width * 3 / 4, y + height - edgeHeight / 2, 33);
            int wave = MathUtil.waveTable[(int) (Engine.currentTime / 4L) & 0xff] * 32 / 1024;
            graphics.drawImage(imgBanner, x + (mirrored ? width * 3 / 4 : width / 4), y + edgeHeight * 5 / 2 + wave, 3);
        }

        // Draw bottom border
        graphics.drawImage(imgPanelEdge, x + width / 2, y + height - edgeHeight / 2, 17);
        // Only the lowest quarter-height strip of this second copy shows.
        graphics.setClip(x, y + height - edgeHeight / 4, width, edgeHeight / 4);
        graphics.drawImage(imgPanelEdge, x + width / 2, y + height - imgPanelEdge.getHeight(), 17);

        // Soft key hints
        if (!Widget.modalActive && panel != null) {
            // Soft key hints sit on the bottom text line of the full screen, outside the panel
            // clip.
            int hintY = Engine.screenHeight - 1 - Engine.fontHeight;

            graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            // The left hint is hidden when the selected item has type 4 or the panel is the stats
            // list.
            if ((panel.getSelectedItem() == null || panel.getSelectedItem().itemType != 4) && panel != statsWidget)
                Engine.drawText(graphics, Engine.strings[0x4a], Engine.fontHeight / 3, hintY, 20);

            // The right hint reads string 3 inside a submenu and string 12 at the top level. It
            // appears only outside state 4 and the main menu, and only when there is somewhere to
            // go back to.
            if (Engine.currentState != 4 && panel != Engine.mainMenu
                    && (Widget.depth > 0 || Widget.activeWidget.backCommand != -1))
                Engine.drawText(graphics, Engine.strings[Widget.depth > 0 ? 3 : 12],
                        Engine.screenWidth - Engine.fontHeight / 3, hintY, 24);
        }
    }

    /**
     * Main scene renderer — draws the entire game scene each frame.
     */
    public static void renderScene(Graphics graphics) {
        // When the panel is no taller than the canvas is wide, the scene is shifted down by two
        // thirds of a slot. The HUD and the overlays are drawn with that shift undone.
        int sceneShift = slotWidth * 2 / 3;

        if (Engine.panelHeight <= Engine.canvasWidth)
            graphics.translate(0, sceneShift);

        // Fill side margins if canvas is wider than game area
        if (Engine.canvasWidth > Engine.screenWidth) {
            // Black bars reach 100 px past each side when the canvas is wider than the game area.
            graphics.setColor(0);
            graphics.setClip(-100, -100, Engine.screenWidth + 200, Engine.screenHeight + 200);
            graphics.fillRect(-100, -100, 100, Engine.screenHeight + 200);
            graphics.fillRect(Engine.screenWidth, -100, 100, Engine.screenHeight + 200);
        }

        // Scene layers (back to front)
        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        // The helpers draw back to front, so later ones cover earlier ones.
        drawBackground(graphics);
        drawQueues(graphics);
        drawSideItems(graphics);
        drawOrders(graphics);
        drawStacks(graphics);
        drawMachines(graphics);
        drawStockCounters(graphics);
        drawStationIcons(graphics);

        // Machine and its station icon go behind the barista when she stands lower
        graphics.translate(59, 196);
        // drawRefillIcon uses absolute sprite positions, so the scene translation is undone
        // around it.
        if (baristaY > 32767) {
            drawRefillStation(graphics);
            graphics.translate(-59, -196);
            drawRefillIcon(graphics);
            graphics.translate(59, 196);
        }

        drawBarista(graphics);

        if (baristaY <= 32767) {
            drawRefillStation(graphics);
            graphics.translate(-59, -196);
            drawRefillIcon(graphics);
            graphics.translate(59, 196);
        }

        // Cash register at the trash station
        int registerX = stations[8].targetX * 122 / 65535;
        // The cash register stands at the trash station's target point, placed with the same
        // 122/65535 and 104/65535 scaling as the barista.
        int registerY = stations[8].targetY * 104 / 65535;
        graphics.drawImage(imgCashRegister, registerX, registerY, 17);

        // Undoes the (59, 196) scene translation before the trash icon, which uses absolute sprite
        // positions.
        graphics.translate(-59, -196);
        drawTrashIcon(graphics);

        bubbleEffects.paint(graphics);

        // In-game HUD
        if (viewState == 0 || viewState == 3) {
            // The HUD sits at the screen bottom, so the scene shift is undone around it.
            if (Engine.panelHeight <= Engine.canvasWidth)
                graphics.translate(0, -sceneShift);

            drawStatusBar(graphics);
            drawHud(graphics);

            if (Engine.panelHeight <= Engine.canvasWidth)
                graphics.translate(0, sceneShift);
        }

        confettiEffects.paint(graphics);
        coinEffects.paint(graphics);

        // Refill popup (slides in from the left)
        if (fadeTimers[3] > 0)
            drawRefillPopup(graphics);

        // Overlays use unshifted screen coordinates.
        if (Engine.panelHeight <= Engine.canvasWidth)
            graphics.translate(0, -sceneShift);

        // Overlays
        if (fadeTimers[4] > 0)
            drawMessageBox(graphics);
        if (fadeTimers[1] > 0)
            drawPauseBar(graphics);
        if (fadeTimers[5] > 0)
            drawResultBar(graphics);
    }

    /**
     * A full-height panel for the result and day-end menus, centred on the bottom panel area. Its
     * height is canvasWidth - fontHeight when the canvas is narrower than the panel, and
     * panelHeight - 32 otherwise.
     */
    private static void drawResultBar(Graphics graphics) {
        int barHeight;
        barHeight = Engine.canvasWidth < Engine.panelHeight ? Engine.canvasWidth - Engine.fontHeight
                : Engine.panelHeight - 0x20;
        drawPanel(graphics, Widget.activeWidget, 0, Engine.screenHeight - Engine.panelHeight / 2 - barHeight / 2,
                Engine.screenWidth, barHeight);
    }

    private static void drawPauseBar(Graphics graphics) {
        int barHeight = Engine.canvasWidth < Engine.panelHeight ? Engine.canvasWidth - Engine.fontHeight
                : Engine.panelHeight - 32;
        // Grows with fadeTimers[1]: at 300 of 600 ms a 200 px bar is 100 px tall, centred on the
        // same line as the result bar.
        int slide = fadeTimers[1] * barHeight / 600;

        drawPanel(graphics, Widget.activeWidget, 0, Engine.screenHeight - Engine.panelHeight / 2 - slide / 2,
                Engine.screenWidth, slide);
    }

    private static void drawMessageBox(Graphics graphics) {
        int boxWidth;
        // Slides in from the right, with boxX as the box centre: 1.5 screen widths at 0 ms and
        // half a width at 1000 ms. With screenWidth 240 it moves from 360 to 120. The text column
        // is 200 px wide inside a 216 px frame.
        int boxX = (boxWidth = Engine.screenWidth) * 3 / 2 - boxWidth * fadeTimers[4] / 1000;
        int boxY = Engine.screenHeight - Engine.panelHeight + 16;

        // The frame height treats half the wrap array's length as the line count.
        Engine.drawFrame(graphics, boxX - 100 - 8, boxY - 8, 216, cachedMessageLines.length / 2 * Engine.fontHeight + 16);
        Engine.drawWrappedText(graphics, cachedMessage, cachedMessageLines, 0, boxX - 100, boxY, 200, false);

        // The dismiss hint appears only once the box is fully in.
        if (fadeTimers[4] == 1000) {
            int hintY = Engine.screenHeight - 1 - Engine.fontHeight;

            graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            Engine.drawText(graphics, Engine.strings[13], Engine.fontHeight / 3, hintY, 20);
        }
    }

    /**
     * One row per unlocked supply station (4, 7, 10), each sliding in from the left with
     * fadeTimers[3] at its own speed. At 360 of 600 ms the first row is in place, the second is
     * 0.2 of a width short and the third 0.4. Every row is in place by 600 ms.
     */
    private static void drawRefillPopup(Graphics graphics) {
        int width = imgSkyRight.getWidth();
        int height = imgSkyRight.getHeight();
        int rowY = 170;

        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        if (stations[4] != null) {
            int offsetX;

            // Slide-in animation: clamp offset to prevent gap
            if ((offsetX = -width + (width * fadeTimers[3] * 10) / 6 / 600) > 0) {
                offsetX = 0;
            }

            graphics.drawImage(imgSkyRight, offsetX, 170, 20);
            graphics.drawImage(imgRefillSmall, offsetX + width / 3, 170 + height / 2, 3);
            graphics.drawImage(Card.sprites[4], offsetX + width * 3 / 4, 170 + height / 2, 3);
        }

        if (stations[7] != null) {
            int offsetX;

            if ((offsetX = -width + (width * fadeTimers[3] * 8) / 6 / 600) > 0) {
                offsetX = 0;
            }

            rowY += height;
            graphics.drawImage(imgSkyRight, offsetX, rowY, 20);
            graphics.drawImage(imgRefillLarge, offsetX + width / 3, rowY + height / 2, 3);
            graphics.drawImage(Card.sprites[7], offsetX + width * 3 / 4, rowY + height / 2, 3);
        }

        if (stations[10] != null) {
            int offsetX = -width + width * fadeTimers[3] / 600;

            rowY += height;
            graphics.drawImage(imgSkyRight, offsetX, rowY, 20);
            graphics.drawImage(imgRefillStock, offsetX + width / 3, rowY + height / 2, 3);
            graphics.drawImage(Card.sprites[10], offsetX + width * 3 / 4, rowY + height / 2, 3);
        }
    }

    /**
     * Draws the shadow at her feet, then the body, arms, badge and held items. Items are drawn
     * before or after the body so that they appear behind her when held on the far side.
     */
    private static void drawBarista(Graphics graphics) {
        int x = baristaX * 122 / 65535;
        int y = baristaY * 104 / 65535;
        graphics.drawImage(imgShadow, x, y, 3);
        // y moves up by the height of imgBaristaBodies[2][0], and the body is drawn top-anchored
        // there, so a body of that height ends at the shadow centre.
        y -= imgBaristaBodies[2][0].getHeight();

        // The front-hand item goes behind the body when facing right, or, for an id of 21 and up,
        // when facing up. The back-hand item goes behind only when facing left.
        if (facing == 3 || handA >= 21 && facing == 0)
            drawHeldItems(graphics, true);

        if (facing == 2)
            drawHeldItems(graphics, false);

        Image leftArm;
        Image rightArm;

        // A hand holding an item uses the holding arm sprite, and facing up swaps which hand each
        // arm sprite shows.
        leftArm = handA == 0 ? imgArmLeft[facing] : imgArmHoldingLeft[facing];
        rightArm = handB == 0 ? imgArmRight[facing] : imgArmHoldingRight[facing];

        // Swap left/right hands when facing up
        if (facing == 0) {
            leftArm = handB == 0 ? imgArmLeft[facing] : imgArmHoldingLeft[facing];
            rightArm = handA == 0 ? imgArmRight[facing] : imgArmHoldingRight[facing];
        }

        // Facing right keeps only the right arm when handB holds an item and only the left arm
        // otherwise. Facing left drops the right arm.
        if (facing == 3) {
            if (handB != 0)
                leftArm = null;
            else
                rightArm = null;
        } else if (facing == 2) {
            rightArm = null;
        }

        // Walking is judged by position against target, so she shows the standing frame 4 while
        // idle or using a station.
        int moving = baristaX == targetX && baristaY == targetY ? 0 : 1;
        int frame = 4;
        if (moving != 0) {
            // Cycles 0,1,2,3,3,2,1 at a rate scaled by walkSpeed. Frame 4 is the standing pose.
            if ((frame = (int) ((Engine.currentTime * walkSpeed & 0xfffffffL) / 1500L) % 7) > 3) {
                frame = 7 - frame;
            }
        }

        graphics.drawImage(imgBaristaBodies[facing][frame], x, y, 17);
        // Front and back views anchor the left arm's bottom-left corner and the right arm's
        // bottom-right corner at her centre (anchors 36 and 40), one on each side. Side views
        // centre both arms (33).
        if (facing != 2 && facing != 3) {
            if (leftArm != null) {
                graphics.drawImage(leftArm, x, y, 36);
            }

            if (rightArm != null) {
                graphics.drawImage(rightArm, x, y, 40);
            }
        } else {
            if (leftArm != null) {
                graphics.drawImage(leftArm, x, y, 33);
            }

            if (rightArm != null) {
                graphics.drawImage(rightArm, x, y, 33);
            }
        }

        // At least one arm sprite is kept in every facing, so the badge lift never reads a null
        // arm.
        y -= leftArm != null ? leftArm.getHeight() : rightArm.getHeight();
        graphics.drawImage((mirrored ? imgBadgeLeft : imgBadgeRight)[facing], x, y, 33);
        if (facing != 3 && handA < 21 || handA >= 21 && facing != 0)
            drawHeldItems(graphics, true);

        if (facing != 2)
            drawHeldItems(graphics, false);
    }

    /**
     * Places the front (handA) or back (handB) item beside her hand: 12 px to the side, negated
     * facing down or right, two thirds of that in side views, and 20 px up. Ids of 21 and up are
     * drawn in the front pass only, centred when facing up or down and at twice the offset
     * sideways. For example, facing right with id 22 in handA, the offset becomes -8 and the item
     * is drawn 16 px right of her centre.
     */
    private static void drawHeldItems(Graphics graphics, boolean front) {
        int x = baristaX * 122 / 65535;
        int y = baristaY * 104 / 65535;
        int offset = 12;
        int lift = 20;

        if (facing == 1 || facing == 3)
            offset = -offset;
        if (facing == 2 || facing == 3)
            offset = offset * 2 / 3;

        if (handA >= 21) {
            if (facing == 1 || facing == 0)
                offset = 0;
            if (front)
                graphics.drawImage(imgOrderIcons[handA], x - offset * 2, y - lift, 3);
        } else {
            // Facing right lifts the front item 5 px less. The back item mirrors its offset in
            // side views and is lifted 5 px less facing left.
            if (front && handA != 0) {
                if (facing == 3) {
                    lift -= 5;
                }

                graphics.drawImage(imgOrderIcons[handA], x - offset, y - lift, 3);
            }

            if (!front && handB != 0) {
                if (facing == 2 || facing == 3) {
                    offset = -offset;
                }

                if (facing == 2) {
                    lift -= 5;
                }

                graphics.drawImage(imgOrderIcons[handB], x + offset, y - lift, 3);
            }
        }
    }

    /**
     * Draws the shop walls and the decorations unlocked by achievement flags.
     */
    private static void drawBackground(Graphics graphics) {
        // Wall pieces are laid left to right: corner, table, sky. rightX is the width left after
        // the corner and table.
        int width = imgCornerDecor.getWidth();
        int width1 = imgTableA.getWidth();
        int rightX = Engine.screenWidth - width - width1;

        graphics.drawImage(imgCornerDecor, 0, 0, 20);
        // maxY becomes the greatest distance among the last customers of the open queues.
        int maxY = 0;
        for (int i = 0; i < 3; i++) {
            Unit unit;
            if (counters[i] != null && queues[i] != null && queues[i].size() > 0 &&
                    (unit = (Unit) queues[i].lastElement()) != null && unit.distance > maxY) {
                maxY = unit.distance;
            }
        }

        // Closed variant once the day is over and the last customer is near the counter
        graphics.drawImage(
                elapsedSinceStart >= timeLimit && gameMode != 3 && maxY < 16383 ? imgTableB : imgTableA,
                width, 0, 20);

        graphics.drawImage(imgSkyLeft, width + width1, 0, 20);

        int height = imgCornerDecor.getHeight();

        Image image;
        // Flag 9 upgrades the sign from flag 3's, and with neither flag there is no sign. Anchor
        // 10 right-aligns it at the screen edge.
        if ((image = achievementFlags[9] ? imgSignMid : achievementFlags[3] ? imgSignLeft : null) != null)
            graphics.drawImage(image, Engine.screenWidth, height / 2, 10);

        // Tiled wallpaper
        Image image1;
        // Flag 4 switches the wallpaper tile, which is tiled from the corner's bottom down to half
        // the screen height.
        int width2 = (image1 = achievementFlags[4] ? imgCurtainB : imgCurtainA).getWidth();
        int height1 = image1.getHeight();
        for (int i = height; i < Engine.screenHeight / 2; i += height1) {
            for (int j = 0; j < Engine.screenWidth; j += width2) {
                graphics.drawImage(image1, j, i, 20);
            }
        }

        // shelfY is one pixel below the top of imgBarTop as drawSideItems places it.
        int shelfY = Engine.screenHeight - imgBarLeft.getHeight() - imgBarTop.getHeight() + 1;

        Image image2;
        // Flag 6 picks its spot image over flag 0's.
        if ((image2 = achievementFlags[6] ? imgSpotB : achievementFlags[0] ? imgSpotA : null) != null)
            graphics.drawImage(image2, Engine.screenWidth / 2, shelfY, 33);

        // Flag 15 adds strips on both sides of the table.
        if (achievementFlags[15]) {
            int width3 = imgStrip.getWidth();
            graphics.drawImage(imgStrip, width, height, 40);
            graphics.drawImage(imgStrip, width - width3, height, 40);
            graphics.drawImage(imgStrip, width + width1, height, 36);
            graphics.drawImage(imgStrip, width + width1 + width3, height, 36);
            graphics.drawImage(imgStrip, width + width1 + width3 * 2, height, 36);
        }

        int height2 = imgStrip.getHeight();
        // Lamps
        if (achievementFlags[1]) {
            // Flags 1 and 5 give four lamps, flag 1 alone gives two, and otherwise there is one.
            // Milestone 0 sets flags 0 and 1, so the first milestone already brings two lamps and
            // a spot image.
            if (achievementFlags[5]) {
                graphics.drawImage(imgLampA, width / 5, height - height2, 33);
                graphics.drawImage(imgLampB, width / 2, height - height2, 33);
                graphics.drawImage(imgLampB, width + width1 + rightX / 4, height - height2, 33);
                graphics.drawImage(imgLampB, width + width1 + rightX * 3 / 4, height - height2, 33);
            } else {
                graphics.drawImage(imgLampA, width / 2, height - height2, 33);
                graphics.drawImage(imgLampA, width + width1 + rightX / 3, height - height2, 33);
            }
        } else {
            graphics.drawImage(imgLampA, width / 2, height - height2, 33);
        }

        if (achievementFlags[14]) {
            graphics.drawImage(imgWindowA, width, height / 2, 40);
            graphics.drawImage(imgWindowA, width + width1, height / 2, 36);
        }

        // Flag 10 adds a left shelf and three steps above it, each a quarter of its height higher
        // and a little further right.
        if (achievementFlags[10]) {
            int height3 = imgShelfLeft.getHeight();
            int width3 = imgShelfLeft.getWidth();
            graphics.drawImage(imgShelfLeft, 0, shelfY + 1, 36);
            graphics.drawImage(imgShelfMid, width3 + width3 / 5, shelfY - height3 * 3 / 4, 36);
            graphics.drawImage(imgShelfMid, width3 + width3 / 10, shelfY - height3 * 2 / 4, 36);
            graphics.drawImage(imgShelfMid, width3, shelfY - height3 / 4, 36);
        }

        int width3 = imgRoofTrim.getWidth();
        // The roof trim's width spaces the plants and curtains below even when flag 2 leaves it
        // undrawn.
        if (achievementFlags[2]) {
            graphics.drawImage(imgRoofTrim, Engine.screenWidth, height, 10);
        }

        int width4 = imgPlant.getWidth();
        // Flag 7 adds two plants and flag 8 swaps them for the fancy ones. Flag 12 adds curtains
        // one plant-width to their left.
        if (achievementFlags[7]) {
            Image image3 = achievementFlags[8] ? imgPlantFancy : imgPlant;
            graphics.drawImage(image3, Engine.screenWidth - width3 * 7 / 6, height + width3 / 2, 40);
            graphics.drawImage(image3, Engine.screenWidth - width3, height + width3 * 3 / 2, 40);
        }

        if (achievementFlags[12]) {
            graphics.drawImage(imgCurtainC, Engine.screenWidth - width3 * 7 / 6 - width4, height + width3, 40);
            graphics.drawImage(imgCurtainC, Engine.screenWidth - width3 - width4, height + width3 * 2, 40);
        }

        graphics.drawImage(imgShelf, Engine.screenWidth * 5 / 6, shelfY, 33);

        // The rail is centred on the refill station's drawn y and extends 5/16 of the screen height
        // each way.
        int railY = refillStation.targetY * 104 / 65535 + 196;
        int height3 = imgRail.getHeight();

        for (int i = 0; i < Engine.screenHeight * 5 / 16; i += height3) {
            graphics.drawImage(imgRail, Engine.screenWidth / 2, railY + i, 17);
            graphics.drawImage(imgRail, Engine.screenWidth / 2, railY - i, 17);
        }
    }

    /**
     * Draws the counter bar and, once upgrade slot 3 has a level, its tray icon together with the
     * sparks update spawns above it.
     */
    private static void drawSideItems(Graphics graphics) {
        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        int floorY = Engine.screenHeight - imgBarLeft.getHeight();
        graphics.drawImage(imgBarTop, 0, floorY, 36);
        graphics.drawImage(imgBarLeft, 0, Engine.screenHeight, 36);
        graphics.drawImage(imgBarRight, Engine.screenWidth, Engine.screenHeight, 40);
        graphics.drawImage(imgBarEnd, imgBarLeft.getWidth(), floorY, 40);

        int trayIndex;
        // Level 1..3 selects imgUpgradeIcons[level - 1]. alertEffects is painted only here, so its
        // sparks stay hidden at level 0.
        if ((trayIndex = upgradeLevels[3]) > 0) {
            graphics.drawImage(imgUpgradeIcons[trayIndex - 1], Engine.screenWidth - 24,
                    floorY - imgBarTop.getHeight() / 5, 33);
            alertEffects.paint(graphics);
        }
    }

    private static void drawRefillIcon(Graphics graphics) {
        // Bit 0x100 of the clock flips every 256 ms, so a station in state 2 blinks at that rate.
        // The same test drives every blinking icon.
        graphics.drawImage(
                stations[5].state == 2 && (Engine.currentTime & 0x100L) == 0L ? Card.highlightSprites[5]
                        : Card.sprites[5],
                spriteX[5], spriteY[5], 3);
    }

    private static void drawTrashIcon(Graphics graphics) {
        graphics.drawImage(Card.sprites[8], spriteX[8], spriteY[8], 3);
    }

    /**
     * Draws the station icons, blinking those that need attention.
     */
    private static void drawStationIcons(Graphics graphics) {
        // Counters blink when their front customer stands at the counter (distance 0) with no
        // order taken. Stocks 4, 7 and 10 blink when empty, and machines 6, 9 and 11 blink in
        // state 2.
        if (stations[1] != null) {
            Unit unit;
            graphics.drawImage(
                    ((unit = queues[0].size() == 0 ? null : (Unit) queues[0].firstElement()) != null && unit.distance == 0
                            && customerOrders[0] == null && (Engine.currentTime & 0x100L) == 0L)
                                    ? Card.highlightSprites[1] : Card.sprites[1],
                    spriteX[1], spriteY[1], 3);
        }

        if (stations[2] != null) {
            Unit unit;
            graphics.drawImage(
                    ((unit = queues[1].size() == 0 ? null : (Unit) queues[1].firstElement()) != null && unit.distance == 0
                            && customerOrders[1] == null && (Engine.currentTime & 0x100L) == 0L)
                                    ? Card.highlightSprites[2] : Card.sprites[2],
                    spriteX[2], spriteY[2], 3);
        }

        if (stations[3] != null) {
            Unit unit;
            graphics.drawImage(
                    ((unit = queues[2].size() == 0 ? null : (Unit) queues[2].firstElement()) != null && unit.distance == 0
                            && customerOrders[2] == null && (Engine.currentTime & 0x100L) == 0L)
                                    ? Card.highlightSprites[3] : Card.sprites[3],
                    spriteX[3], spriteY[3], 3);
        }

        if (stations[4] != null) {
            graphics.drawImage(
                    (stations[4].charges == 0 && (Engine.currentTime & 0x100L) == 0L) ? Card.highlightSprites[4]
                            : Card.sprites[4],
                    spriteX[4], spriteY[4], 3);
        }

        if (stations[7] != null) {
            graphics.drawImage(
                    (stations[7].charges == 0 && (Engine.currentTime & 0x100L) == 0L) ? Card.highlightSprites[7]
                            : Card.sprites[7],
                    spriteX[7], spriteY[7], 3);
        }

        if (stations[10] != null) {
            graphics.drawImage(
                    (stations[10].charges == 0 && (Engine.currentTime & 0x100L) == 0L) ? Card.highlightSprites[10]
                            : Card.sprites[10],
                    spriteX[10], spriteY[10], 3);
        }

        if (stations[6] != null) {
            graphics.drawImage(
                    stations[6].state == 2 && (Engine.currentTime & 0x100L) == 0L ? Card.highlightSprites[6]
                            : Card.sprites[6],
                    spriteX[6], spriteY[6], 3);
        }

        if (stations[9] != null) {
            graphics.drawImage(
                    stations[9].state == 2 && (Engine.currentTime & 0x100L) == 0L ? Card.highlightSprites[9]
                            : Card.sprites[9],
                    spriteX[9], spriteY[9], 3);
        }

        if (stations[0xb] != null) {
            graphics.drawImage(
                    stations[0xb].state == 2 && (Engine.currentTime & 0x100L) == 0L ? Card.highlightSprites[0xb]
                            : Card.sprites[0xb],
                    spriteX[0xb], spriteY[0xb], 3);
        }
    }

    /**
     * Draws the remaining stock: station 4 cups four per row, and station 7 cups two per row with
     * rows half a width apart. Station 10 is one of nine level images, so its charges must stay in
     * 0..8.
     */
    private static void drawStockCounters(Graphics graphics) {
        int width;
        if (stations[4] != null) {
            width = imgCupSmall.getWidth();
            graphics.drawImage(imgCupRow, 6, 172, 20);
            for (int i = 0; i < stations[4].charges; i++) {
                graphics.drawImage(imgCupSmall, 12 + i % 4 * width, 178 + i / 4 * width, 3);
            }
        }

        if (stations[7] != null) {
            width = imgCupLarge.getWidth();
            graphics.drawImage(imgCupRow, 6, 217, 20);
            for (int i = 0; i < stations[7].charges; i++) {
                graphics.drawImage(imgCupLarge, 16 + i % 2 * width, 225 + i / 2 * width / 2, 3);
            }
        }

        if (stations[10] != null) {
            int stock = stations[10].charges;
            graphics.drawImage(imgStockLevels[stock], 7, 295, 36);
        }
    }

    /**
     * Draws the machines with their upgrade level and current state overlay.
     */
    private static void drawMachines(Graphics graphics) {
        // The base sprite frame comes from upgradeLevels[2], so all machines show the same
        // upgrade. States 1 and 2 draw frames 4 and 5 on top.
        Image image;
        int state;

        if (stations[6] != null) {
            graphics.drawImage(imgMachineSprites[1][upgradeLevels[2]], 196, 160, 20);
            image = null;
            if ((state = stations[6].state) == 1)
                image = imgMachineSprites[1][4];
            else if (state == 2)
                image = imgMachineSprites[1][5];
            if (image != null)
                graphics.drawImage(image, 196, 160, 20);
        }

        if (stations[9] != null) {
            graphics.drawImage(imgMachineSprites[2][upgradeLevels[2]], 203, 210, 20);
            image = null;
            if ((state = stations[9].state) == 1)
                image = imgMachineSprites[2][4];
            else if (state == 2)
                image = imgMachineSprites[2][5];
            if (image != null)
                graphics.drawImage(image, 203, 210, 20);
        }

        if (stations[0xb] != null) {
            graphics.drawImage(imgMachineSprites[3][upgradeLevels[2]], 201, 243, 20);
            image = null;
            if ((state = stations[0xb].state) == 1)
                image = imgMachineSprites[3][4];
            else if (state == 2)
                image = imgMachineSprites[3][5];
            if (image != null)
                graphics.drawImage(image, 201, 243, 20);
        }
    }

    /**
     * Draws the refill station's face, chosen by upgradeLevels[1], bottom-anchored and centred on
     * its target point.
     */
    private static void drawRefillStation(Graphics graphics) {
        Card boss = stations[5];
        Image image = imgBossFaces[upgradeLevels[1]];
        int x = boss.targetX * 122 / 65535 - image.getWidth() / 2;
        int y = boss.targetY * 104 / 65535;
        int angry = boss.state == 1 ? 1 : 0;

        graphics.drawImage(image, x, y, 36);
        // State 1 shows the angry mark; otherwise a station with charges shows a mark by type.
        // Types 21 and 22 are the tags the refill popup queues for stations 4 and 7, and any other
        // type gets the neutral mark.
        if (angry != 0)
            graphics.drawImage(imgAngryMark, x, y, 36);
        else if (boss.charges > 0)
            graphics.drawImage(
                    boss.type == 0x15 ? imgHappyMark : (boss.type == 0x16 ? imgSadMark : imgNeutralMark), x, y,
                    36);
    }

    /**
     * Draws the ingredient stack being built at each counter.
     */
    private static void drawStacks(Graphics graphics) {
        // Stacks are drawn last item first, so earlier items cover later ones. Counter i's tray
        // sits at 70 + 35i + 20.
        int slotX;

        for (int i = 0; i < 3; i++) {
            // 35 px per counter.
            slotX = 70 + i * 35;

            if (customerStacks[i] != null) {
                graphics.drawImage(imgOrderTray, slotX + 20, 160, 3);

                int[] stack = customerStacks[i];

                for (int j = stack.length - 1; j >= 0; j--) {
                    Image image;
                    int itemY = 160;

                    slotX = 70 + i * 35;

                    // The third item is pulled 21 px left and 7 px up, landing between the first
                    // two. For counter 0 the items centre at x 80, 95 and 89.
                    if (j == 2) {
                        slotX -= 21;
                        itemY -= 7;
                    }

                    // Ids without an image are skipped.
                    if ((image = imgOrderIcons[stack[j]]) != null)
                        graphics.drawImage(image, slotX + 10 + j * 15, itemY, 3);
                }
            }
        }
    }

    /**
     * Draws the orders above each counter, marking items already in the stack.
     */
    private static void drawOrders(Graphics graphics) {
        // Draws each counter's order above its queue. In the shifted layout the row moves down by
        // a quarter slot.
        int rowY = 117;
        if (Engine.panelHeight <= Engine.canvasWidth) {
            rowY += slotWidth / 4;
        }

        int height = imgQueueBack.getHeight();
        int halfWidth = imgQueueBack.getWidth() * 6 / 7;

        for (int i = 0; i < 3; i++) {
            // The bubbles sit at 50, 116 and 183 px for counters 0, 1 and 2.
            int slotX = 50 + i * 200 / 3;

            if (customerOrders[i] != null) {
                // Requires customerStacks[i] to be set whenever customerOrders[i] is.
                scratchLength = customerStacks[i].length;

                System.arraycopy(customerStacks[i], 0, scratchStack, 0, scratchLength);
                for (int k = scratchLength; k < scratchStack.length; k++) {
                    scratchStack[k] = -1;
                }

                Image image;
                graphics.drawImage(imgQueueBack, slotX, rowY, 33);
                // Counter 0 uses arrow image B. The arrow shifts 20 px right for counter 0 and 20
                // px left for counter 2.
                graphics.drawImage(i == 0 ? imgQueueArrowB : imgQueueArrowA, slotX - (i - 1) * 20, rowY - 1,
                        17);

                int[] orders;
                int length = (orders = customerOrders[i]).length;

                for (int j = 0; j < length; j++) {
                    if ((image = imgOrderIcons[orders[j]]) != null) {
                        // A matched item is drawn as imgItemDone and struck from the scratch copy.
                        // An order needing two of one item therefore shows both done only when two
                        // are stacked.
                        if (Card.countMatches(scratchStack, orders[j]) > 0) {
                            for (int k = 0; k < scratchLength; k++) {
                                if (scratchStack[k] == orders[j]) {
                                    scratchStack[k] = -1;
                                    break;
                                }
                            }

                            image = imgItemDone;
                        }

                        // Icons spread evenly over halfWidth: with two items and halfWidth 60 they
                        // centre at slotX - 15 and slotX + 15.
                        graphics.drawImage(image,
                                slotX - halfWidth / 2 + halfWidth / (customerOrders[i].length * 2)
                                        + j * (halfWidth / customerOrders[i].length),
                                rowY - height / 2, 3);
                    }
                }
            }
        }
    }

    /**
     * Draws queue rows from the back, so front customers overlap those behind, interleaving the
     * counters within each row.
     */
    private static void drawQueues(Graphics graphics) {
        int maxQueue = 0;

        for (int i = 0; i < 3; i++) {
            int size;

            if (counters[i] != null && (size = queues[i].size()) > maxQueue) {
                maxQueue = size;
            }
        }

        for (int row = maxQueue - 1; row >= 0; row--) {
            for (int i = 0; i < 3; i++) {
                if (counters[i] != null) {
                    // Each queue stands at its counter's target x, scaled and offset by 59, with y
                    // 159 passed to Unit.render.
                    int x = 59 + counters[i].targetX * 122 / 65535;
                    Vector vector = queues[i];
                    if (row < vector.size()) {
                        ((Unit) vector.elementAt(row)).render(graphics, x, 159);
                    }
                }
            }
        }

        // Steam particles are drawn over the customers.
        steamEffects.paint(graphics);
    }

    /**
     * Draws the bottom strip and the row of queued-action icons, oldest first from actionTail.
     */
    private static void drawHud(Graphics graphics) {
        int width = imgFloorStrip.getWidth();
        int height = imgFloorStrip.getHeight();

        for (int x = 0; x < Engine.screenWidth; x += width)
            graphics.drawImage(imgFloorStrip, x, Engine.screenHeight - height, 20);

        graphics.drawImage(imgHudEnd, Engine.screenWidth, Engine.screenHeight - height, 24);

        int rowY = Engine.screenHeight - height * 11 / 12;
        graphics.drawImage(imgCoinIcon, 10, Engine.screenHeight - height, 24);

        int slotLimit = Engine.screenWidth - 20 - slotWidth * 5 / 2;

        int startX;
        // When the row would pass slotLimit, icons are squeezed. With screenWidth 240 and
        // slotWidth 27 the limit is 153, so six actions (162 px) are spaced 153 * i / 6, about 25
        // px apart. The row offset is scaled to the same spacing.
        if (actionCount * slotWidth > slotLimit) {
            startX = 10 + actionRowOffset * slotLimit / actionCount / 65536;
        } else {
            startX = 10 + actionRowOffset * slotWidth / 65536;
        }

        int centerX = startX + slotWidth / 2;
        graphics.translate(centerX, rowY);
        int index = actionTail;

        for (int i = 0; i < actionCount; i++) {
            Card card;

            if ((card = stations[actions[index] & 0xff]) != null) {
                int slotX = i * slotWidth;

                if (actionCount * slotWidth > slotLimit) {
                    slotX = slotLimit * i / actionCount;
                }

                Image image = Card.sprites[actions[index] & 0xff];
                int lift;

                // Animate drop: start tall and settle to position
                if ((lift = (actionTimes[index] - elapsedTime + 250) * slotWidth / 500) < 0)
                    lift = 0;

                // A new icon starts slotWidth / 2 up and lands 250 ms after it was queued; with
                // slotWidth 27 it starts 13 px up.
                graphics.drawImage(imgCoinDrop, slotX + lift / 2, 0, 17);
                graphics.drawImage(image, slotX, -lift, 17);
            }

            // Walks the ring with wraparound, in the same order as the dequeue in useFrontStation.
            index = (index + 1) % 50;
        }

        graphics.translate(-centerX, -rowY);
    }

    /**
     * Draws money at the left, the day clock at the right in modes 0 and 1, and five hearts
     * leftward from the clock, or from the screen's right edge in mode 3.
     */
    private static void drawStatusBar(Graphics graphics) {
        int previousFont = Engine.setFont(1);
        int barY = Engine.screenHeight - Engine.panelHeight;
        int width = imgFloorStrip.getWidth();
        int height = imgFloorStrip.getHeight();

        for (int x = 0; x < Engine.screenWidth; x += width)
            graphics.drawImage(imgFloorStrip, x, barY, 20);

        graphics.drawImage(imgMoneyBox, 0, barY, 20);
        Engine.drawText(graphics, getMoneyText(), imgMoneyBox.getWidth() * 5 / 4, barY + (height - Engine.fontHeight) / 2,
                20);

        int rightEdge = Engine.screenWidth;
        if (gameMode == 1 || gameMode == 0) {
            graphics.drawImage(imgMoneyLabel, rightEdge, barY, 24);

            int x;
            // drawText returns the drawn width, so textX becomes the clock's left edge.
            int textX = (x = rightEdge - imgMoneyLabel.getWidth() * 5 / 4)
                    - Engine.drawText(graphics, getTimeText(), x, barY + (height - Engine.fontHeight) / 2, 24);

            textX -= 4;
            graphics.drawImage(imgCoinIcon, textX, barY, 24);
            rightEdge = textX - imgCoinIcon.getWidth();
        }

        int heartWidth = imgHeartEmpty.getWidth();

        // Five hearts, filled from the right, matching the five-heart end in update.
        for (int i = 0; i < 5; i++) {
            graphics.drawImage(fillLevel > i ? imgHeartFull : imgHeartEmpty, rightEdge, barY, 24);
            rightEdge -= heartWidth;
        }

        // Restores the previous font so later text is unaffected.
        Engine.setFont(previousFont);
    }

    /**
     * Earnings raise spendable money, the run score and the lifetime total together. The score
     * never falls when money is spent.
     */
    public static void addMoney(int amount) {
        money[0] += amount;
        scoreCounter[0] += amount;
        moneyTotal += amount;
    }

    private static String getMoneyText() {
        if (money[0] == cachedMoneyValue)
            return cachedMoneyText;
        cachedMoneyValue = money[0];
        return cachedMoneyText = String.valueOf(cachedMoneyValue);
    }

    private static String getTimeText() {
        int remaining;
        // Adding 500 rounds to the nearest second: 150000 - 84600 + 500 = 65900 shows "1:05". A
        // negative result shows 0:00.
        if ((remaining = timeLimit - elapsedSinceStart + 500) < 0)
            remaining = 0;
        if (remaining == cachedTimeValue)
            return cachedTimeText;
        cachedTimeValue = remaining;

        int minutes = cachedTimeValue / 60000;
        int tens = cachedTimeValue % 60000 / 10000;
        int units = cachedTimeValue % 10000 / 1000;
        cachedTimeText = String.valueOf(minutes) + ":" + String.valueOf(tens) + String.valueOf(units);
        return cachedTimeText;
    }

    /**
     * The comparison is by reference, so wrapping is redone only for a different String object.
     * The box then slides in over 1000 ms.
     */
    private static void showMessage(String s) {
        if (cachedMessage != s) {
            cachedMessage = s;
            cachedMessageLines = Engine.wrapText(200, cachedMessage);
        }

        setViewState(4, 1000);
    }

    /**
     * Sets only the new state's fade target; the old state's timer is not lowered here.
     */
    private static void setViewState(int state, int duration) {
        viewState = state;
        fadeTargets[state] = duration;
    }

    /**
     * Fades out the current view by zeroing its target, returns to play and drops the active
     * widget.
     */
    private static void resetViewState() {
        fadeTargets[viewState] = 0;
        viewState = 0;
        Widget.activeWidget = null;
    }

    /**
     * Maps QWERTY letter keys and the -3/-4 key codes to keypad characters.
     */
    private static int mapKeyCode(int code) {
        if (code == -3) {
            return 42;
        } else if (code == -4) {
            return 35;
        } else {
            // Each case group lists capital-letter codes with their lower-case partners, 0x20
            // apart, all mapping to one keypad digit. 0x20 itself, the space, gives '0'. Codes
            // with no case return unchanged.
            switch (code) {
                case 0x20:
                    return 48;
                case 0x45:
                case 0x52:
                case 0x65:
                case 0x72:
                    return 49;
                case 0x54:
                case 0x59:
                case 0x5a:
                case 0x74:
                case 0x79:
                case 0x7a:
                    return 50;
                case 0x55:
                case 0x49:
                case 0x75:
                case 0x69:
                    return 51;
                case 0x44:
                case 0x46:
                case 0x64:
                case 0x66:
                    return 52;
                case 0x47:
                case 0x48:
                case 0x67:
                case 0x68:
                    return 53;
                case 0x4a:
                case 0x4b:
                case 0x6a:
                case 0x6b:
                    return 54;
                case 0x43:
                case 0x58:
                case 0x63:
                case 0x78:
                    return 55;
                case 0x56:
                case 0x42:
                case 0x76:
                case 0x62:
                    return 56;
                case 0x4d:
                case 0x4e:
                case 0x6d:
                case 0x6e:
                    return 57;
            }
        }
        return code;
    }

    /**
     * Routes a key by the current view. An open widget takes it first, then the message box, then
     * the refill popup; only in plain play does a key queue actions or open the pause menu.
     */
    public static void handleKey(int keyCode, int key) {
        int translated;

        if (Widget.activeWidget != null) {
            // The menu key steps back one submenu, or closes the widget at the top level.
            if (key == KeyCodes.menu) {
                if (Widget.depth > 0) {
                    Widget.goBack(null);
                    return;
                }

                resetViewState();
                return;
            }

            Widget.activeWidget.keyPressed(keyCode, key);
            return;
        }

        // Only -5 or select dismisses the message; other keys are dropped.
        if (viewState == 4) {
            if (key == -5 || keyCode == KeyCodes.select) {
                resetViewState();
            }

            return;
        }

        translated = mapKeyCode(keyCode);
        if (viewState == 3) {
            // Refill popup: queue the machine at station 5 with the chosen item
            switch (translated) {
                // Each refill choice queues station 5 with tag 23, 21 or 22 (for stations 10, 4
                // and 7), closes the popup and sets refillPending. A choice whose station is
                // locked leaves the popup open.
                case 42: // '*'
                    if (stations[10] != null) {
                        queueAction(5 | 23 << 8);
                        resetViewState();
                        refillPending = true;
                        return;
                    }
                    break;
                case 48: // '0'
                    resetViewState();
                    break;
                case 52: // '4'
                    if (stations[4] != null) {
                        queueAction(5 | 21 << 8);
                        resetViewState();
                        refillPending = true;
                        return;
                    }
                    break;
                case 55: // '7'
                    if (stations[7] != null) {
                        queueAction(5 | 22 << 8);
                        resetViewState();
                        refillPending = true;
                        return;
                    }
                    break;
            }
            return;
        }

        // A key that equals the menu key, raw or after mapping, skips the switch and opens the
        // pause menu below.
        if (key != KeyCodes.menu && translated != KeyCodes.menu) {
            switch (translated) {
                case 49: // '1'
                    queueAction(1);
                    return;
                case 50: // '2'
                    queueAction(2);
                    return;
                case 51: // '3'
                    queueAction(3);
                    return;
                case 52: // '4'
                    queueAction(4);
                    return;
                case 53: // '5'
                    // Station 5 alternates: the first press opens the refill popup, and while
                    // refillPending a press queues plain station 5 instead.
                    if (refillPending) {
                        queueAction(5);
                        refillPending = false;
                        return;
                    }
                    // The popup animates in over 600 ms.
                    setViewState(3, 600);

                    return;
                case 54: // '6'
                    queueAction(6);
                    return;
                case 55: // '7'
                    queueAction(7);
                    return;
                case 56: // '8'
                    queueAction(8);
                    return;
                case 57: // '9'
                    queueAction(9);
                    return;
                case 35: // '#'
                    queueAction(11);
                    return;
                case 42: // '*'
                    queueAction(10);
                    return;
                case 48: // '0'
                    cancelNewestAction();
                    return;
            }
            return;
        }

        // Clears any widget stack, opens the mode's pause menu at its first item and slides the
        // pause bar in over 600 ms.
        Widget.resetStack();
        Widget.show(gameMode == 3 ? Engine.endlessPauseMenu : Engine.gamePauseMenu);
        Widget.activeWidget.select(0);
        setViewState(1, 600);
    }

    /**
     * Handles commands from menu items: 1 next day, 2 ask to buy an upgrade, 3 save and hand over
     * to the game screen, 4 show the shop, 5 close the overlay, 6 stats, and 7 and 8 restore a
     * save.
     */
    public final void handleCommand(int command, int param) {
        switch (command) {
            case 1:
                resetViewState();
                nextDay();
                break;

            case 2:
                selectedSlot = param;
                // A maxed slot only shows string 44. Otherwise the prompt is shown with Main.world
                // as listener, and its release (command 1000, param 0) reaches onCommandReleased.
                if (upgradeLevels[selectedSlot] >= upgradeMaxes[selectedSlot])
                    Widget.showMessage(Engine.strings[44], 61, -1, false, -1, null);
                else
                    Widget.showMessage(Engine.strings[upgradeStringIndex[selectedSlot]], 126, 59, false, 1000, Main.world);
                break;

            case 3:
                checkHighScore();
                saveRun();
                Main.gameScreen.handleCommand(14, -1);
                break;

            case 4:
                Widget.show(upgradeWidget);
                break;

            case 5:
                resetViewState();
                break;

            case 6:
                buildStatsMenu();
                Widget.show(statsWidget);
                break;

            // The command-7 param is the mode whose save is restored (see buildMainMenu).
            case 7:
                restoreState(param);
                break;

            case 8:
                restoreState(gameMode);
                break;
        }
    }

    /**
     * Clears the modal flags, then buys selectedSlot when the confirmation reports command 1000
     * with param 0.
     */
    public final void onCommandReleased(int command, int param) {
        Widget.modalActive = false;
        Widget.modalTarget = null;
        if (command == 1000 && param == 0)
            tryUpgrade(selectedSlot);
    }

    /**
     * Turns a tap into a key. The bottom text line left of a three-font-height corner, or any
     * negative x, acts as '0' and cancels the newest action. Otherwise the first station rectangle
     * containing the tap sends that station's hitKey.
     */
    public static void handlePointer(int tapX, int tapY) {
        if (tapY > Engine.screenHeight - Engine.fontHeight && tapX < Engine.screenWidth - Engine.fontHeight * 3
                || tapX < 0) {
            handleKey(48, 48);
            return;
        }

        pointerX = tapX;
        pointerY = tapY;

        for (int i = 1; i < spriteX.length; i++) {
            int w = hitWidths[i];
            int h = hitHeights[i];
            // For example, station 1's box is x 70..102 and y 100..164, from 70 + 16 - 32/2 and
            // 148 - 16 - 64/2. Its edges are exclusive.
            int left = spriteX[i] + hitOffsetX[i] - w / 2;
            int top = spriteY[i] + hitOffsetY[i] - h / 2;

            if (tapX > left && tapX < left + w && tapY > top && tapY < top + h) {
                // The key argument is 0, and the flag is set only for the duration of the call.
                pointerInHitArea = true;
                handleKey(hitKeys[i], 0);
                pointerInHitArea = false;
                return;
            }
        }
    }

    /**
     * A fresh copy keeps a saved snapshot apart from the live array; null stays null.
     */
    private static int[] copyArray(int source[]) {
        if (source == null) {
            return null;
        } else {
            int copy[] = new int[source.length];
            System.arraycopy(source, 0, copy, 0, source.length);

            return copy;
        }
    }

    /**
     * Copies each row separately, so neither level is shared.
     */
    private static int[][] copyArray2D(int source[][]) {
        if (source == null) {
            return null;
        } else {
            int copy[][] = new int[source.length][];
            for (int i = 0; i < source.length; i++) {
                copy[i] = copyArray(source[i]);
            }

            return copy;
        }
    }

    /**
     * Rebuilds a saved game. startGame reaches day 1, and the loop replays nextDay up to the saved
     * day so the stations unlocked on each day are created again. Upgrades are copied first so
     * nextDay's walkSpeed and patience use them.
     */
    private static void restoreState(int mode) {
        // Each case restarts the mode, copies the upgrades and replays days. With saved day 3,
        // startGame reaches day 1, the loop calls nextDay twice to reach day 3, and the final
        // nextDay below opens day 4.
        switch (mode) {
            case 3:
                startGame(mode, savedRunLevel);

                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = savedRunUpgrades[i];
                }

                for (int i = 1; i < savedRunDay; i++) {
                    nextDay();
                }

                // Money, score and run time are set after the replay because startGame zeroed
                // them. dayNumber is set again to the saved day.
                money[0] = savedRunMoney;
                scoreCounter[0] = savedRunScore;
                elapsedTime = savedRunElapsed;
                dayNumber = savedRunDay;
                mirrored = savedRunMirrored;
                break;

            case 1:
                startGame(mode, savedCareerLevel);

                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = savedCareerUpgrades[i];
                }

                for (int i = 1; i < savedCareerDay; i++) {
                    nextDay();
                }

                money[0] = savedCareerMoney;
                scoreCounter[0] = savedCareerScore;
                elapsedTime = savedCareerElapsed;
                dayNumber = savedCareerDay;
                mirrored = savedCareerMirrored;
                break;

            case 0:
                startGame(mode, savedTutorialLevel);

                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = savedTutorialUpgrades[i];
                }

                for (int i = 1; i < savedTutorialDay; i++) {
                    nextDay();
                }

                money[0] = savedTutorialMoney;
                scoreCounter[0] = savedTutorialScore;
                elapsedTime = savedTutorialElapsed;
                dayNumber = savedTutorialDay;
                mirrored = savedTutorialMirrored;
                break;
        }

        nextDay();
        // A mode 1 game resumed past day 1 opens the upgrade shop first, through command 4, under
        // a menu view state.
        if (mode == 1 && dayNumber >= 2) {
            Widget.modalActive = false;
            resetViewState();
            buildUpgradeMenu();
            Widget.resetStack();
            Main.world.handleCommand(4, -1);
            setViewState(1, 600);
            return;
        }

        // Mode 3 restores the mid-day snapshot. Customers, action ring, barista, orders, stacks
        // and every station replace what startGame and nextDay built.
        if (mode == 3) {
            // Each Unit is built for its counter and then filled from its saved ints.
            for (int i = 0; i < savedRunCustomersA.length; i++) {
                Unit unit = new Unit(0);
                unit.deserialize(savedRunCustomersA[i]);
                queues[0].addElement(unit);
            }

            for (int i = 0; i < savedRunCustomersB.length; i++) {
                Unit unit = new Unit(1);
                unit.deserialize(savedRunCustomersB[i]);
                queues[1].addElement(unit);
            }

            for (int i = 0; i < savedRunCustomersC.length; i++) {
                Unit unit = new Unit(2);
                unit.deserialize(savedRunCustomersC[i]);
                queues[2].addElement(unit);
            }

            actionHead = savedRunActionHead;
            actionTail = savedRunActionTail;
            actionCount = savedRunActionCount;

            for (int i = 0; i < 50; i++) {
                actions[i] = savedRunActions[i];
                actionTimes[i] = savedRunActionTimes[i];
            }

            baristaX = savedBaristaX;
            baristaY = savedBaristaY;
            facing = savedFacing;
            dirX = savedDirX;
            dirY = savedDirY;
            handA = savedHandA;
            handB = savedHandB;
            targetX = savedTargetX;
            targetY = savedTargetY;
            actionTimer = savedActionTimer;
            // copyArray2D gives the live game its own arrays, leaving the saved ones intact for
            // another restore.
            customerOrders = copyArray2D(savedOrders);
            customerStacks = copyArray2D(savedStacks);

            // The station Cards are rebuilt from saved state rather than reused, so the counter,
            // trash and refill references are repointed below.
            for (int i = 0; i < 12; i++) {
                if (savedStationState[i] == null) {
                    stations[i] = null;
                } else {
                    stations[i] = new Card();
                    stations[i].deserialize(savedStationState[i]);
                }
            }

            counters[0] = stations[1];
            counters[1] = stations[2];
            counters[2] = stations[3];

            // The order is replaced by the front customer's own order array and set as the
            // counter's loaded order, so the three refer to one array again.
            if (customerOrders[0] != null) {
                customerOrders[0] = counters[0].loaded = ((Unit) queues[0].firstElement()).order;
            }

            if (customerOrders[1] != null) {
                customerOrders[1] = counters[1].loaded = ((Unit) queues[1].firstElement()).order;
            }

            if (customerOrders[2] != null) {
                customerOrders[2] = counters[2].loaded = ((Unit) queues[2].firstElement()).order;
            }

            // The Card's slots are pointed at the restored stack array, so the Card and
            // customerStacks share it.
            if (customerStacks[0] != null) {
                stations[1].slots = customerStacks[0];
            }

            if (customerStacks[1] != null) {
                stations[2].slots = customerStacks[1];
            }

            if (customerStacks[2] != null) {
                stations[3].slots = customerStacks[2];
            }

            // These fields must point at the newly created Card objects, since drawing code reads
            // the refill station through refillStation.
            trashStation = stations[8];
            refillStation = stations[5];
            refillPending = savedRefillPending;
            fillLevel = savedFillLevel;
        }
    }

    /**
     * Fills the resume slot for the current mode; update calls it at day end in modes 0 and 1, and
     * command 3 calls it in any mode. Mode 3 copies everything needed to continue mid-day.
     */
    private static void saveRun() {
        switch (gameMode) {
            case 3:
                hasSavedRun = true;
                savedRunLevel = modeLevel;

                for (int i = 0; i < 4; i++) {
                    savedRunUpgrades[i] = upgradeLevels[i];
                }

                savedRunElapsed = elapsedTime;
                savedRunDay = dayNumber;
                savedRunMoney = money[0];
                savedRunScore = scoreCounter[0];
                savedRunMirrored = mirrored;

                int size;
                // Each customer is stored as Unit.serialize's int array, in queue order.
                savedRunCustomersA = new int[size = queues[0].size()][];
                for (int i = 0; i < size; i++) {
                    Unit unit = (Unit) queues[0].elementAt(i);
                    savedRunCustomersA[i] = unit.serialize();
                }

                int size1;
                savedRunCustomersB = new int[size1 = queues[1].size()][];
                for (int i = 0; i < size1; i++) {
                    Unit unit = (Unit) queues[1].elementAt(i);
                    savedRunCustomersB[i] = unit.serialize();
                }

                int size2;
                savedRunCustomersC = new int[size2 = queues[2].size()][];
                for (int i = 0; i < size2; i++) {
                    Unit unit = (Unit) queues[2].elementAt(i);
                    savedRunCustomersC[i] = unit.serialize();
                }

                savedRunActionHead = actionHead;
                savedRunActionTail = actionTail;
                savedRunActionCount = actionCount;

                for (int i = 0; i < 50; i++) {
                    savedRunActions[i] = actions[i];
                    savedRunActionTimes[i] = actionTimes[i];
                }

                savedBaristaX = baristaX;
                savedBaristaY = baristaY;
                savedFacing = facing;
                savedDirX = dirX;
                savedDirY = dirY;
                savedHandA = handA;
                savedHandB = handB;
                savedTargetX = targetX;
                savedTargetY = targetY;
                savedActionTimer = actionTimer;
                // Copies, so later play cannot change the snapshot.
                savedOrders = copyArray2D(customerOrders);
                savedStacks = copyArray2D(customerStacks);

                // Null entries are kept, so restoreState knows which stations were locked.
                for (int i = 0; i < 12; i++) {
                    if (stations[i] == null) {
                        savedStationState[i] = null;
                    } else {
                        savedStationState[i] = stations[i].serialize();
                    }
                }

                savedRefillPending = refillPending;
                savedFillLevel = fillLevel;
                break;

            case 1:
                hasSavedCareer = true;
                savedCareerLevel = modeLevel;

                for (int i = 0; i < 4; i++) {
                    savedCareerUpgrades[i] = upgradeLevels[i];
                }

                savedCareerElapsed = elapsedTime;
                savedCareerDay = dayNumber;
                savedCareerMoney = money[0];
                savedCareerScore = scoreCounter[0];
                savedCareerMirrored = mirrored;
                break;

            case 0:
                hasSavedTutorial = true;
                savedTutorialLevel = modeLevel;

                for (int i = 0; i < 4; i++) {
                    savedTutorialUpgrades[i] = upgradeLevels[i];
                }

                savedTutorialElapsed = elapsedTime;
                savedTutorialDay = dayNumber;
                savedTutorialMoney = money[0];
                savedTutorialScore = scoreCounter[0];
                savedTutorialMirrored = mirrored;
                break;
        }

        // The main menu is rebuilt so its resume entries show the new slot.
        Engine.saveProgress();
        buildMainMenu();
    }

    /**
     * Writes the persistent record. loadGame must read the same fields in exactly this order and
     * type, and any write failure propagates to the caller.
     */
    public static void saveGame(DataOutputStream out) throws Throwable {
        for (int i = 0; i < achievementFlags.length; i++) {
            out.writeBoolean(achievementFlags[i]);
        }

        out.writeInt(bestEndlessScore);
        out.writeInt(bestCareerScore);
        out.writeInt(bestCareerDay);

        for (int i = 0; i < 3; i++) {
            out.writeInt(cakeTally[i]);
            out.writeInt(drinkTally[i]);
            out.writeInt(refillTally[i]);
        }

        out.writeInt(servedTotal);
        out.writeInt(lostTotal);
        out.writeInt(dayCount);
        out.writeInt(unusedCounter);
        out.writeInt(moneyTotal);
        out.writeLong(playTimeMillis);
        out.writeBoolean(hasSavedCareer);
        out.writeInt(savedCareerLevel);
        writeArray(out, savedCareerUpgrades);
        out.writeInt(savedCareerElapsed);
        out.writeInt(savedCareerDay);
        out.writeInt(savedCareerMoney);
        out.writeInt(savedCareerScore);
        out.writeBoolean(savedCareerMirrored);
        out.writeBoolean(hasSavedRun);
        out.writeInt(savedRunLevel);
        writeArray(out, savedRunUpgrades);
        out.writeInt(savedRunElapsed);
        out.writeInt(savedRunDay);
        out.writeInt(savedRunMoney);
        out.writeInt(savedRunScore);
        out.writeBoolean(savedRunMirrored);
        writeArray2D(out, savedRunCustomersA);
        writeArray2D(out, savedRunCustomersB);
        writeArray2D(out, savedRunCustomersC);
        out.writeInt(savedRunActionHead);
        out.writeInt(savedRunActionTail);
        out.writeInt(savedRunActionCount);
        writeArray(out, savedRunActions);
        writeArray(out, savedRunActionTimes);
        out.writeInt(savedBaristaX);
        out.writeInt(savedBaristaY);
        out.writeInt(savedFacing);
        out.writeInt(savedDirX);
        out.writeInt(savedDirY);
        out.writeInt(savedHandA);
        out.writeInt(savedHandB);
        out.writeInt(savedTargetX);
        out.writeInt(savedTargetY);
        out.writeInt(savedActionTimer);
        writeArray2D(out, savedOrders);
        writeArray2D(out, savedStacks);
        writeArray2D(out, savedStationState);
        out.writeBoolean(savedRefillPending);
        out.writeInt(savedFillLevel);
        out.writeBoolean(hasSavedTutorial);
        out.writeInt(savedTutorialLevel);
        writeArray(out, savedTutorialUpgrades);
        out.writeInt(savedTutorialElapsed);
        out.writeInt(savedTutorialDay);
        out.writeInt(savedTutorialMoney);
        out.writeInt(savedTutorialScore);
        out.writeBoolean(savedTutorialMirrored);
    }

    /**
     * Writes a row count, then each row through writeArray; a null table is just -1.
     */
    private static void writeArray2D(DataOutputStream out, int a[][]) throws Throwable {
        if (a == null) {
            out.writeInt(-1);
            return;
        }

        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            writeArray(out, a[i]);
        }
    }

    /**
     * Writes a length, then each int: {4, 7} becomes 2, 4, 7, and null becomes -1.
     */
    private static void writeArray(DataOutputStream out, int a[]) throws Throwable {
        if (a == null) {
            out.writeInt(-1);
            return;
        }

        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    /**
     * Reverses writeArray2D: a -1 count returns null, and each row may itself be null.
     */
    private static int[][] readArray2D(DataInputStream in) throws Throwable {
        int rows;
        if ((rows = in.readInt()) == -1) {
            return null;
        }

        int[][] result = new int[rows][];
        for (int i = 0; i < rows; i++) {
            result[i] = readArray(in);
        }

        return result;
    }

    /**
     * Reverses writeArray, allocating the length read from the stream.
     */
    private static int[] readArray(DataInputStream in) throws Throwable {
        int length;
        if ((length = in.readInt()) == -1) {
            return null;
        }

        int[] result = new int[length];

        for (int i = 0; i < length; i++) {
            result[i] = in.readInt();
        }

        return result;
    }

    /**
     * Reads fields in saveGame's order, so any change on one side must be matched on the other.
     * Array fields are replaced by new arrays whose lengths come from the stream.
     */
    public static void loadGame(DataInputStream in) throws Throwable {
        for (int i = 0; i < achievementFlags.length; i++) {
            achievementFlags[i] = in.readBoolean();
        }

        bestEndlessScore = in.readInt();
        bestCareerScore = in.readInt();
        bestCareerDay = in.readInt();

        for (int i = 0; i < 3; i++) {
            cakeTally[i] = in.readInt();
            drinkTally[i] = in.readInt();
            refillTally[i] = in.readInt();
        }

        servedTotal = in.readInt();
        lostTotal = in.readInt();
        dayCount = in.readInt();
        unusedCounter = in.readInt();
        moneyTotal = in.readInt();
        playTimeMillis = in.readLong();
        hasSavedCareer = in.readBoolean();
        savedCareerLevel = in.readInt();
        // The upgrade arrays take whatever length was saved, and restoreState reads four entries
        // from them.
        savedCareerUpgrades = readArray(in);
        savedCareerElapsed = in.readInt();
        savedCareerDay = in.readInt();
        savedCareerMoney = in.readInt();
        savedCareerScore = in.readInt();
        savedCareerMirrored = in.readBoolean();
        hasSavedRun = in.readBoolean();
        savedRunLevel = in.readInt();
        savedRunUpgrades = readArray(in);
        savedRunElapsed = in.readInt();
        savedRunDay = in.readInt();
        savedRunMoney = in.readInt();
        savedRunScore = in.readInt();
        savedRunMirrored = in.readBoolean();
        savedRunCustomersA = readArray2D(in);
        savedRunCustomersB = readArray2D(in);
        savedRunCustomersC = readArray2D(in);
        savedRunActionHead = in.readInt();
        savedRunActionTail = in.readInt();
        savedRunActionCount = in.readInt();
        savedRunActions = readArray(in);
        savedRunActionTimes = readArray(in);
        savedBaristaX = in.readInt();
        savedBaristaY = in.readInt();
        savedFacing = in.readInt();
        savedDirX = in.readInt();
        savedDirY = in.readInt();
        savedHandA = in.readInt();
        savedHandB = in.readInt();
        savedTargetX = in.readInt();
        savedTargetY = in.readInt();
        savedActionTimer = in.readInt();
        savedOrders = readArray2D(in);
        savedStacks = readArray2D(in);
        savedStationState = readArray2D(in);
        savedRefillPending = in.readBoolean();
        savedFillLevel = in.readInt();
        hasSavedTutorial = in.readBoolean();
        savedTutorialLevel = in.readInt();
        savedTutorialUpgrades = readArray(in);
        savedTutorialElapsed = in.readInt();
        savedTutorialDay = in.readInt();
        savedTutorialMoney = in.readInt();
        savedTutorialScore = in.readInt();
        savedTutorialMirrored = in.readBoolean();
    }
}
