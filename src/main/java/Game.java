/*
 * Runs one level of a driving game on a 176 × 208 screen with a 23-pixel status strip along the
 * bottom. The constructor builds the map, the player car, the other cars and the passengers from
 * static tables, then update advances them each frame and paint draws the result. Almost all state
 * is static, so the instance made by the constructor, the static drawing helpers and reset all
 * share the same fields. update splits each frame into sub-steps that end at the earliest
 * predicted collision, then handles pickups, knocked obstacles, fines, the camera, the clock and
 * route checkpoints. It ends a level by setting ImageLoader.state, while hudDirty controls redraws
 * of the strip and popupTimer controls popup messages.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * Shared by car placement, the start side, passenger scatter and the choice of popup texts, so
     * reordering those calls changes which values each one draws.
     */
    static Random rng = new Random();
    static int screenWidth = 176;
    static int screenHeight = 208;
    /**
     * Screen centre, used to centre the top icons, the fine popup and drawPanel.
     */
    static int centerX = screenWidth / 2;
    static int centerY = screenHeight / 2;
    /**
     * Damage held in each of the 8 gauge bars, 0 to 45 per bar and 360 in all; addGauge fills them
     * and drawHud shows them as coloured rectangles.
     */
    public static int[] gaugeLevels = new int[8];
    public static int gaugeTotal = 0;
    /**
     * gaugeDisplay scales gaugeTotal to 0..49 and picks the frame of imgGauge drawn in
     * drawTopIcons.
     */
    public static int gaugeDisplay = 0;
    /**
     * Rectangles of the 8 gauge bars, with y measured from the top of the 23-pixel status strip.
     */
    public static final int[] barX = {31, 31, 41, 41, 50, 50, 67, 67};
    public static final int[] barY = {1, 11, 1, 12, 0, 9, 1, 9};
    public static final int[] barWidth = {10, 10, 9, 9, 17, 17, 10, 10};
    public static final int[] barHeight = {10, 9, 11, 8, 7, 12, 8, 11};
    /**
     * Positions of the 3 × 3 dots drawn for each empty player slot, also relative to the strip
     * top.
     */
    public static final int[] dotX = {53, 53, 62, 62, 70, 70, 70, 62, 44, 44};
    public static final int[] dotY = {15, 10, 15, 10, 15, 10, 3, 3, 4, 8};
    /**
     * Glyph start columns in the digit strips: entry d is where glyph d begins and entry d + 1 is
     * where it ends, for glyphs 0 to 10, so each table has one more entry than there are glyphs.
     */
    static final int[] smallDigitOffsets = {0, 4, 5, 9, 13, 17, 21, 25, 29, 33, 37, 40};
    static final int[] bigDigitOffsets = {0, 7, 10, 17, 23, 30, 37, 44, 50, 57, 64, 67};
    /**
     * Level totals, zeroed in the constructor; finesPaid, coinsFound and coinsLost grow in update.
     */
    public static int passengersCarried;
    public static int finesPaid;
    public static int coinsFound;
    public static int coinsLost;
    public static int faresTotal;
    /**
     * Coin count last drawn; -1 differs from any count of zero or more, so the first updateTimer
     * call marks the HUD dirty.
     */
    public static int coinsShown = -1;
    /**
     * Sized once from Pickup.seatCounts[0] when this class is loaded.
     */
    public static final int[] fareX = new int[Pickup.seatCounts[0]];
    public static final int[] fareY = new int[Pickup.seatCounts[0]];
    public static TextRenderer[] panelTexts;
    /**
     * When set, paint repaints the status strip through drawHud, which clears it again; anything
     * that changes the strip must set it.
     */
    public static boolean hudDirty;
    /**
     * Sign code for the stop marker in drawHud; setStopSign marks the HUD dirty only when the code
     * changes.
     */
    static int stopSign = 0;
    static int minutesLeft = 0;
    static int secondsLeft = 0;
    public static long startTime = 0L;
    /**
     * Time limits in ms, indexed [difficulty][level]; updateTimer shows a quarter of what is left
     * unless GMidlet.demoMode is set.
     */
    static final long[][] levelTimes = {{600000L, 200000L, 300000L, 360000L, 320000L, 270000L, 300000L, 350000L, 600000L}, {600000L, 150000L, 250000L, 310000L, 260000L, 220000L, 250000L, 300000L, 600000L}, {600000L, 75000L, 145000L, 135000L, 180000L, 120000L, 120000L, 175000L, 600000L}};
    /**
     * Six ints per track point, addressed as routes[level][point] * 6.
     */
    public static int[] trackPoints;
    public static int trackLength = 0;
    /**
     * Order of track points for each level, as indices into trackPoints; routeIndex walks this
     * list.
     */
    public static final int[][] routes = {{2, 1, 0}, {4, 0, 1, 2, 3, 5}, {2, 1, 6, 5, 0, 3, 7, 4}, {0, 5, 7, 4, 6, 2, 1, 3}, {2, 0, 1, 3, 7, 5, 6, 4}, {3, 2, 0, 1, 5, 9, 10, 8, 7, 6, 4}, {3, 0, 2, 8, 9, 7, 5, 6, 1, 4}, {6, 1, 2, 4, 9, 5, 0, 3, 7, 8}};
    /**
     * Name index for each route position, offset from Strings.texts[114] in the checkpoint
     * message; the constructor fills it with a shuffle.
     */
    public static short[] routeOrder;
    /**
     * Position in routes[level] of the checkpoint the player is heading for. It starts at 1, and
     * wrapping back to 1 ends the level in checkCheckpoint.
     */
    public static int routeIndex = 0;
    /**
     * Each row is {start tile x, start tile y, starting heading}. Tile 29 gives a centre of 29 * 24
     * + 12 = 708 px.
     */
    public static final int[][] levelSetup = {{29, 8, 308829}, {18, 38, 308829}, {6, 18, 308829}, {2, 36, 0}, {22, 5, 0}, {1, 24, 308829}, {29, 6, 308829}, {16, 25, 0}, {12, 52, 308829}};
    /**
     * Car counts per type, indexed [difficulty][level][type], with the player added on top.
     * Difficulty 0, level 1 sums to 2 + 1 + 1 + 1 + 1 = 6 other cars, 7 in all.
     */
    static final byte[][][] carCounts = {{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {2, 0, 1, 0, 0, 2, 0, 2, 1, 0}, {2, 2, 0, 2, 0, 2, 0, 2, 2, 0}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {2, 0, 1, 0, 0, 2, 0, 2, 1, 0}, {2, 2, 0, 2, 0, 2, 0, 2, 2, 0}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}},

            {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 2, 0, 2, 0, 1, 0, 1, 0}, {2, 0, 2, 0, 0, 2, 0, 2, 2, 0}, {3, 2, 0, 2, 0, 2, 0, 1, 2, 0}, {3, 0, 2, 0, 2, 0, 1, 0, 1, 0}, {2, 0, 2, 0, 0, 2, 0, 2, 2, 0}, {3, 2, 0, 2, 0, 2, 0, 1, 2, 0}, {3, 0, 2, 0, 2, 0, 1, 0, 1, 0}, {2, 0, 0, 0, 0, 0, 0, 0, 0, 0}},

            {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 3, 0, 2, 0, 1, 0, 0, 0}, {6, 0, 3, 0, 0, 1, 0, 1, 2, 0}, {4, 3, 0, 2, 0, 3, 0, 2, 3, 0}, {4, 0, 3, 0, 2, 0, 1, 0, 3, 0}, {5, 1, 2, 1, 1, 2, 1, 1, 3, 0}, {4, 3, 0, 2, 0, 3, 0, 2, 3, 0}, {4, 0, 3, 0, 2, 0, 1, 0, 3, 0}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 0}}};
    /**
     * Milliseconds since the level began, summed from update deltas; it drives the blinking of the
     * cursor and of the fine sign.
     */
    static int frameTime = 0;
    /**
     * Obstacles the player has knocked down, 0 to 12. A fine costs combo * 100 coins, and pickup 1
     * lowers the count by one.
     */
    static int combo = 0;
    /**
     * fineActive is set when a kind-8 car comes near while combo is above zero; fineElapsed times
     * the 1500 ms wait before the fine can be shown and paid.
     */
    static boolean fineActive = false;
    static long fineElapsed = 0L;
    /**
     * Index in carsList of the car that started the current fine, -1 when there is none; that car
     * is decelerated once the fine is paid.
     */
    static int inspector = -1;
    /**
     * cursorFrame selects one of 9 equal frames of imgCursor; the constructor takes the frame
     * width and height from the image.
     */
    static int cursorFrame;
    static int cursorWidth;
    static int cursorHeight;
    /**
     * Popup texts per pickup code: row pickup - 1, with one of the three columns picked at random.
     */
    public static final String[][] messageTable = {{Strings.texts[139], Strings.texts[146], Strings.texts[153]}, {Strings.texts[140], Strings.texts[147], Strings.texts[154]}, {Strings.texts[141], Strings.texts[148], Strings.texts[155]}, {Strings.texts[142], Strings.texts[149], Strings.texts[156]}, {Strings.texts[143], Strings.texts[150], Strings.texts[157]}, {Strings.texts[144], Strings.texts[151], Strings.texts[158]}, {Strings.texts[145], Strings.texts[152], Strings.texts[159]}};
    /**
     * Milliseconds since the last popup began. Below 6000 the message panel shows, and new popups
     * wait until the timer reaches 21000; the constructor starts it there so the first popup can
     * show at once.
     */
    public static int popupTimer = 0;
    /**
     * Current height of the sliding message panel, set in drawMessage; drawCursor keeps the cursor
     * below it.
     */
    static int panelTop;
    /**
     * Colour of the one-pixel line under the message panel, chosen by whatever triggered the
     * popup.
     */
    public static int flashColor = 16776960;
    static TextRenderer livesText;
    static int iconOffset;
    public static int level = 0;
    /**
     * Only gates input in update: while it is set, the pause key, the popup-close key and the
     * fine-pay key are ignored.
     */
    boolean paused = false;
    static Image imgTrackBg;
    static Image imgHudBg;
    static Image imgSpeedBar;
    static Image imgSpeedIcon;
    static Image imgTopIcon;
    static Image imgGauge;
    static Image imgStopSign;
    static Image imgSmallDigits;
    static Image imgBigDigits;
    static Image imgLifeIcon;
    static Image imgFineSign;
    static Image imgCursor;
    public static Game instance;
    public static LevelMap map;
    public static Pickup player;
    /**
     * Index 0 is the player, put there by the constructor; the other entries are built from
     * carCounts.
     */
    static Pickup[] carsList;
    static Enemy[] passengers;
    static Indicator[] obstaclesList;
    int playerOffsetX = 0;
    int playerOffsetY = 0;
    /**
     * Camera centre in pixels, passed to LevelMap.setScroll each frame.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Picked with even odds for each level and passed to LevelMap and to every Enemy.
     */
    static boolean randomStart = false;

    /**
     * Builds a level. It resets the score and fine state, loads the level data, places the player
     * and the other cars, scatters the passengers, loads the images and shuffles the checkpoint
     * names. It also sets instance so that the static helpers see this level.
     */
    public Game(ImageLoader loader, int levelIndex) {
        instance = this;
        level = levelIndex;
        frameTime = 0;
        fineElapsed = 0L;
        fineActive = false;
        inspector = -1;
        // The route starts at its second point; reaching index 1 again after a full lap completes
        // the level.
        routeIndex = 1;
        passengersCarried = 0;
        finesPaid = 0;
        coinsFound = 0;
        coinsLost = 0;
        faresTotal = 0;
        ImageLoader.clearMessage();
        popupTimer = 21000;

        for (int fare = 0; fare < Pickup.seatCounts[0]; ++fare) {
            fareX[fare] = 0;
            fareY[fare] = 0;
        }

        combo = 0;
        gaugeTotal = 0;
        gaugeDisplay = 0;
        hudDirty = true;

        for (int bar = 0; bar < 8; ++bar) {
            gaugeLevels[bar] = 0;
        }

        // Runs before the map, the cars and the passengers are built from the level data.
        ImageLoader.loadLevel();
        randomStart = Math.abs(rng.nextInt()) % 2 == 0;
        map = new LevelMap(randomStart);
        // Starts at 1 to leave index 0 for the player.
        int carCount = 1;
        byte[] typeCounts = carCounts[ImageLoader.difficulty][levelIndex];

        for (int type = 0; type < typeCounts.length; ++type) {
            carCount += typeCounts[type];
        }

        carsList = new Pickup[carCount];
        player = new Pickup(0, 0);
        // positions are 16.16 fixed point, tiles are 24 pixels wide
        player.posX = (levelSetup[level][0] * 24 + 12) << 16;
        player.posY = (levelSetup[level][1] * 24 + 12) << 16;
        player.heading = levelSetup[level][2];
        player.startHeading = levelSetup[level][2];
        // The velocity that accelerate sets is zeroed straight away, so the player starts at rest.
        player.accelerate();
        player.velX = 0;
        player.velY = 0;
        playerOffsetX = 0;
        playerOffsetY = 0;
        int carIndex = 0;
        carsList[carIndex++] = player;

        for (int type = 0; type < typeCounts.length; ++type) {
            for (int count = 0; count < typeCounts[type]; ++count) {
                carsList[carIndex] = new Pickup(type, carIndex);
                if (level == 8) {
                    // On level 8 every other car starts on route 0, with no overlap check.
                    carsList[carIndex].setRoute(0);
                } else {
                    int route;
                    // setRoute returns the index it used. The start is random among the stop
                    // positions of the car's path, and firstRoute keeps it so that a full cycle
                    // through the routes can be detected.
                    int firstRoute = route = carsList[carIndex].setRoute(Math.abs(rng.nextInt()) % LevelMap.stopPositions[carsList[carIndex].path].length);

                    // move on to the next route until the car shares no stage with and overlaps no earlier car
                    for (int other = 0; other < carIndex; ++other) {
                        if (carsList[carIndex].stage == carsList[other].stage || Math.abs(carsList[carIndex].posX - carsList[other].posX) < carsList[carIndex].radius + carsList[other].radius && Math.abs(carsList[carIndex].posY - carsList[other].posY) < carsList[carIndex].radius + carsList[other].radius) {
                            route = carsList[carIndex].setRoute(++route);
                            if (firstRoute == route) {
                                System.out.println("\n\n\nERROR: decrease cars on level! \n\n\n\n");
                                return;
                            }

                            // Setting -1 restarts the scan at the first car after the loop
                            // increment, because the new route must be checked against all earlier
                            // cars again.
                            other = -1;
                        }
                    }
                }

                ++carIndex;
            }
        }

        if (trackLength > 0) {
            // Difficulty 2 gives 9 passengers per point, so a 6-point route gets 54.
            int passengersPerPoint = 5 + ImageLoader.difficulty * 2;
            passengers = new Enemy[routes[level].length * passengersPerPoint];

            for (int passenger = 0; passenger < passengers.length; ++passenger) {
                passengers[passenger] = new Enemy(passenger, randomStart);
            }

            // placePassengers needs the whole array filled first. advance(0) then runs each
            // passenger's per-frame update with no elapsed time.
            placePassengers();

            for (int passenger = 0; passenger < passengers.length; ++passenger) {
                passengers[passenger].advance(0);
            }
        }

        imgHudBg = ImageLoader.loadImage(158, 951, 3);
        imgTrackBg = ImageLoader.loadImage(0, 158, 3);
        imgSpeedBar = ImageLoader.loadImage(1274, 142, 3);
        imgSpeedIcon = ImageLoader.loadImage(1109, 165, 3);
        imgTopIcon = ImageLoader.loadImage(1808, 374, 3);
        imgGauge = ImageLoader.loadImage(1416, 392, 3);
        imgBigDigits = ImageLoader.loadImage(2182, 224, 3);
        imgSmallDigits = ImageLoader.loadImage(2406, 146, 3);
        imgFineSign = ImageLoader.loadImage(2552, 200, 3);
        imgStopSign = ImageLoader.loadImage(2918, 119, 3);
        imgLifeIcon = ImageLoader.loadImage(2752, 166, 3);
        imgCursor = ImageLoader.loadImage(3037, 249, 3);
        // imgCursor is a strip of 9 equal frames, selected by cursorFrame.
        cursorWidth = imgCursor.getWidth() / 9;
        cursorHeight = imgCursor.getHeight();
        cursorFrame = 0;

        // A zero-time advance followed by refresh gives every car a settled state before the first
        // frame, in the same order that update uses.
        for (int car = 0; car < carsList.length; ++car) {
            carsList[car].advance(0);
        }

        for (int car = 0; car < carsList.length; ++car) {
            carsList[car].refresh();
        }

        // The camera starts on the player with no lead offset.
        cameraX = player.posX >> 16;
        cameraY = player.posY >> 16;
        LevelMap.setScroll(cameraX, cameraY);
        // updateTimer measures the level clock from this point.
        startTime = System.currentTimeMillis();
        routeOrder = new short[trackLength];
        // 25 name slots are shuffled, and the first trackLength of them are kept in routeOrder.
        byte[] order = new byte[25];

        // deterministic per-level shuffle of the checkpoint names
        byte index;
        for (index = 0; index < order.length; ++index) {
            order[index] = (byte) ((index + level) % order.length);
        }

        for (index = 0; index < routeOrder.length; ++index) {
            byte swapIndex;
            // At level 1 the order starts as 1, 2, …, 24, 0, and step 2 swaps slot 2 with slot 38
            // % 25 = 13. A slot that maps to itself swaps with the next one instead, so each step
            // swaps two different slots.
            if ((swapIndex = (byte) (index * 19 * level % order.length)) == index) {
                swapIndex = (byte) ((swapIndex + 1) % order.length);
            }

            byte temp = order[index];
            order[index] = order[swapIndex];
            order[swapIndex] = temp;
        }

        for (int i = 0; i < routeOrder.length; ++i) {
            routeOrder[i] = order[i];
        }

        // Asks for garbage collection after the large allocations above, then yields the thread.
        System.gc();
        Thread.yield();
    }

    /**
     * Drops every static reference a level holds and lets LevelMap, Pickup, Enemy, Indicator and
     * Sprite free their own data. Each list is nulled element by element before the list itself,
     * and the class release calls run only when their list exists.
     */
    static void reset() {
        panelTexts = null;
        trackPoints = null;
        routeOrder = null;
        imgTrackBg = null;
        imgHudBg = null;
        imgSpeedBar = null;
        imgSpeedIcon = null;
        imgTopIcon = null;
        imgGauge = null;
        imgStopSign = null;
        imgBigDigits = null;
        imgSmallDigits = null;
        imgFineSign = null;
        imgLifeIcon = null;
        imgCursor = null;
        LevelMap.release();
        map = null;
        player = null;
        int index;
        if (carsList != null) {
            for (index = 0; index < carsList.length; ++index) {
                carsList[index] = null;
            }

            carsList = null;
            Pickup.release();
        }

        if (passengers != null) {
            for (index = 0; index < passengers.length; ++index) {
                passengers[index] = null;
            }

            passengers = null;
            Enemy.release();
        }

        if (obstaclesList != null) {
            for (index = 0; index < obstaclesList.length; ++index) {
                obstaclesList[index] = null;
            }

            obstaclesList = null;
            Indicator.clearImages();
        }

        Sprite.clearAll();
        // trackLength goes back to 0; the constructor builds passengers only when it is above
        // zero.
        trackLength = 0;
        Indicator.phase = 0;
    }

    /**
     * Draws one frame back to front: the map, then cars, passengers and knocked obstacles clipped
     * above the status strip, then sprites, the strip, the top icons, the rising fare digits, the
     * message panel, the checkpoint cursor and finally the fine popup. Level 8 skips passengers,
     * obstacles and the cursor and adds the speed bar.
     */
    public final void paint(Graphics graphics) {
        map.paint(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight - 23);
        int index;
        if (level != 8) {
            Pickup.drawAll(graphics);

            for (index = 0; index < passengers.length; ++index) {
                passengers[index].paint(graphics);
            }

            for (index = 0; index < obstaclesList.length; ++index) {
                obstaclesList[index].paintKnockedDown(graphics);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight - 23);
        Sprite.paintAll(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The strip is repainted only when hudDirty is set.
        if (hudDirty) {
            drawHud(graphics);
        }

        if (level == 8) {
            drawSpeedBar(graphics);
        }

        drawTopIcons(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight - 23);
        // Each rising fare shows ImageLoader.lastFare as two big digits, and the inner call
        // returns the x for the second digit. A fare of 37 draws 3 and then 7, 7 px to its right.
        int tens = ImageLoader.lastFare / 10;
        int ones = ImageLoader.lastFare % 10;

        for (index = 0; index < Pickup.seatCounts[0]; ++index) {
            // A fare whose y has risen to 0 or above is no longer drawn.
            if (fareY[index] > 0) {
                drawDigitAt(graphics, drawDigitAt(graphics, fareX[index], fareY[index], tens, true), fareY[index], ones, true);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (ImageLoader.popupsEnabled) {
            drawMessage(graphics);
        }

        if (level != 8) {
            drawCursor(graphics, true);
        }

        // Uses the same 1500 ms threshold as the fine message and the pay key.
        if (fineActive && fineElapsed >= 1500L) {
            drawPopup(graphics);
        }

    }

    /**
     * Advances one frame of delta ms. It moves the fare popups and the message timer, reads input,
     * runs car physics in collision-bounded sub-steps, then updates the camera, pickups,
     * obstacles, fines and the clock. Most of this runs in one try block, so an exception skips
     * the rest of that block for the frame, while the checkpoint or level-8 stage checks after it
     * still run.
     */
    public final void update(int delta, int keysHeld, int keysPressed, int keysReleased) {
        // elapsed keeps the whole frame time, because the sub-step loop below uses up delta.
        int elapsed = delta;
        frameTime += delta;

        for (int fare = 0; fare < Pickup.seatCounts[0]; ++fare) {
            // Fare popups rise by elapsed / 8 px per frame, so 5 for a 40 ms frame.
            fareY[fare] -= elapsed >> 3;
        }

        if (ImageLoader.popupsEnabled) {
            // Within the first 6000 ms the keys in mask 144 close the popup early by jumping the
            // timer to 6000.
            if (popupTimer < 6000) {
                if ((keysPressed & 144) != 0 && !paused) {
                    popupTimer = 6000;
                }

                popupTimer += delta;
                if (popupTimer >= 6000) {
                    ImageLoader.messageShown = false;
                    ImageLoader.messageDirty = true;
                    hudDirty = true;
                }
            } else {
                // After the popup closes the timer keeps counting, so the 21000 gate for the next
                // popup can be reached.
                popupTimer += delta;
            }
        }

        try {
            if (ImageLoader.state != 4) {
                // Steer codes 1 and 2 come from two key masks; releasing the same keys later
                // passes the matching code to stopSteering.
                if ((keysHeld & 2052) != 0) {
                    player.steer = 1;
                } else if ((keysHeld & 8200) != 0) {
                    player.steer = 2;
                }

                // Acceleration and braking keys are ignored while a fine is running.
                if ((keysPressed & 32770) != 0 && !fineActive) {
                    player.accelerate();
                } else if ((keysPressed & 513) != 0 && !fineActive) {
                    player.decelerate();
                }

                if ((keysReleased & 513) != 0) {
                    player.coast();
                }

                if ((keysReleased & 2052) != 0) {
                    player.stopSteering(1);
                } else if ((keysReleased & 8200) != 0) {
                    player.stopSteering(2);
                }
            }

            if ((keysPressed & 32) != 0 && !paused) {
                pause();
            } else if ((keysPressed & 144) != 0 && !paused && fineActive && fineElapsed >= 1500L) {
                // With combo 3 and 500 coins the fine takes 300 and leaves 200; with only 250
                // coins all 250 are taken and the rest is dropped.
                if (player.coins >= combo * 100) {
                    player.coins -= combo * 100;
                    finesPaid += combo * 100;
                } else {
                    finesPaid += player.coins;
                    player.coins = 0;
                }

                if (player.coins < 0) {
                    player.coins = 0;
                }

                combo = 0;
                fineActive = false;
                ImageLoader.clearMessage();
                ImageLoader.messageShown = false;
                ImageLoader.messageDirty = true;
                hudDirty = true;
                // The car that started the fine is released with decelerate once the fine is paid.
                carsList[inspector].decelerate();
            }

            int index;
            // The player at index 0 is skipped here; it gets move(elapsed) after the sub-steps
            // instead.
            for (index = 1; index < carsList.length; ++index) {
                carsList[index].tick(delta);
            }

            // move in sub-steps, each ending at the earliest collision or event
            while (delta > 0) {
                for (index = 0; index < carsList.length; ++index) {
                    carsList[index].advance(delta);
                }

                // step starts one past delta, which means no event. It ends as the smallest time
                // to a single-car event or a car-pair collision within delta, and first and second
                // record the cars involved.
                int step = delta + 1;
                Pickup first = null;
                Pickup second = null;

                int car;
                for (car = 0; car < carsList.length; ++car) {
                    int time;
                    if ((time = carsList[car].timeToEvent(delta)) >= 0 && time < step) {
                        step = time;
                        first = carsList[car];
                        second = null;
                    }

                    for (int other = 0; other < carsList.length; ++other) {
                        if (car != other && (time = carsList[car].timeToCollision(carsList[other], delta)) >= 0 && time < step) {
                            step = time;
                            first = carsList[car];
                            second = carsList[other];
                        }
                    }
                }

                // Stepping up to 2 ms short of the event keeps cars from touching before the
                // response runs. A step of 2 becomes 1, and a step of 1 or 0 is kept; with delta
                // 40 and an event at 10, the cars move 8.
                if (step > 1 && step < delta) {
                    --step;
                }

                if (step > 1 && step < delta) {
                    --step;
                }

                // With no event there is no extra advance and no response, and step stays delta +
                // 1, so delta drops below zero and the loop ends after refresh.
                if (first != null) {
                    for (car = 0; car < carsList.length; ++car) {
                        carsList[car].advance(step);
                    }

                    if (second != null) {
                        first.collideWith(second);
                    } else {
                        first.bounce();
                    }

                    // Only car-to-car hits feed the gauge; single-car events just play the sound.
                    // hitBar is passed as the first bar and hitDamage as the amount.
                    if (first == player || second == player) {
                        if (level != 8 && second != null) {
                            addGauge(player.hitBar, player.hitDamage, false);
                            if (ImageLoader.popupsEnabled && popupTimer >= 21000 && !fineActive) {
                                flashColor = 16711680;
                                ImageLoader.messageShown = true;
                                ImageLoader.messageDirty = true;
                                popupTimer = 0;
                                ImageLoader.clearMessage();
                                ImageLoader.showMessage(null, Strings.texts[164 + Math.abs(rng.nextInt() % 4)]);
                            }
                        }

                        Sound.play(6);
                    }
                }

                // A step of 0 leaves delta unchanged, so the next pass relies on the response
                // having changed the timing.
                delta -= step;

                for (car = 0; car < carsList.length; ++car) {
                    carsList[car].refresh();
                }
            }

            // The updates after the sub-steps use the full frame time: player move, spin for cars
            // on screen, sprite visibility, then drive for every car.
            player.move(elapsed);

            for (index = 0; index < carsList.length; ++index) {
                if (carsList[index].onScreen) {
                    carsList[index].spin(elapsed);
                }
            }

            Sprite.updateVisible();

            for (index = 0; index < carsList.length; ++index) {
                carsList[index].drive(elapsed);
            }

            // Passengers, indicators and obstacle knock-downs are handled only outside level 8.
            if (level != 8) {
                for (index = 0; index < passengers.length; ++index) {
                    passengers[index].advance(elapsed);
                }

                Indicator.tick(elapsed);

                for (index = 0; index < obstaclesList.length; ++index) {
                    // Every car that covers a standing obstacle knocks it down, but only hits by
                    // the player raise combo.
                    if (!obstaclesList[index].knockedDown) {
                        for (int car = 0; car < carsList.length; ++car) {
                            if (carsList[car].covers(obstaclesList[index].posX, obstaclesList[index].posY)) {
                                obstaclesList[index].knockDown();
                                if (car == 0) {
                                    // The combo is capped at 12, which keeps the blink period in
                                    // drawFineSign at 100 ms or more.
                                    combo = combo < 12 ? combo + 1 : 12;
                                }
                            }
                        }
                    }
                }
            }

            // The fine message waits 1500 ms. paint and the claim key use the same threshold, so
            // nothing can be claimed before the message appears.
            if (fineActive && fineElapsed < 1500L) {
                fineElapsed += elapsed;
                if (fineElapsed >= 1500L) {
                    // The message depends on the coins held: none, enough for combo * 100, or only
                    // part of it, in which case the amount shown is all the player has.
                    if (player.coins == 0) {
                        ImageLoader.showMessage(null, Strings.texts[108]);
                    } else if (player.coins >= combo * 100) {
                        ImageLoader.showMessage(null, Strings.texts[109] + combo * 100 + Strings.texts[110]);
                    } else {
                        ImageLoader.showMessage(null, Strings.texts[109] + player.coins + Strings.texts[111]);
                    }

                    ImageLoader.messageShown = true;
                    ImageLoader.messageDirty = true;
                }
            }

            int pickup;
            // takeItemAt returns 0 when nothing is under the player; otherwise it returns a pickup
            // code 1 to 7, used both here and as the messageTable row.
            if ((pickup = LevelMap.takeItemAt(player)) != 0) {
                switch (pickup) {
                    case 1:
                        flashColor = 255;
                        --combo;
                        if (combo < 0) {
                            combo = 0;
                        }
                        break;
                    case 2:
                        player.coins += 10;
                        coinsFound += 10;
                        flashColor = 255;
                        break;
                    // Coins never go below zero, but coinsLost counts the full 10 even when fewer
                    // were held.
                    case 3:
                        player.coins -= 10;
                        if (player.coins < 0) {
                            player.coins = 0;
                        }

                        coinsLost += 10;
                        flashColor = 16711680;
                        break;
                    case 4:
                        // Code 4 shrinks each gauge bar to 75 % through the decay branch of
                        // addGauge.
                        addGauge(-1, 0, true);
                        flashColor = 255;
                        break;
                    case 5:
                        flashColor = 255;
                        player.applyItem(pickup);
                        break;
                    case 6:
                    case 7:
                        flashColor = 16711680;
                        player.applyItem(pickup);
                }

                // A popup for the pickup appears only when no fine is active, the 21000 ms gate
                // has passed and the state is 0; the sound plays only with the popup.
                if (ImageLoader.popupsEnabled && !fineActive && popupTimer >= 21000 && ImageLoader.state == 0) {
                    ImageLoader.messageShown = true;
                    ImageLoader.messageDirty = true;
                    popupTimer = 0;
                    ImageLoader.clearMessage();
                    ImageLoader.showMessage(null, messageTable[pickup - 1][Math.abs(rng.nextInt() % messageTable[0].length)]);
                    Sound.play(4);
                }
            }

            // The clock updates the strip, and can end the level, only while the state is 0.
            if (ImageLoader.state == 0) {
                updateTimer();
            }

            // let the camera offset ease toward the player's velocity
            int factor = 0;
            if (carsList[0].velX != 0 || carsList[0].velY != 0 || Math.abs(playerOffsetX >> 16) > 2 || Math.abs(playerOffsetY >> 16) > 2) {
                // factor is elapsed squared over two, 800 for a 40 ms frame. Each frame removes
                // factor times the pixel gap between the offset and velX << 10, so a 40 ms frame
                // closes about 800 / 65536, near 1.2 %, of the gap, and the camera leads in the
                // direction of travel.
                factor = elapsed * elapsed >> 1;
                int stepX = (playerOffsetX - (carsList[0].velX << 10) >> 16) * factor;
                int stepY = (playerOffsetY - (carsList[0].velY << 10) >> 16) * factor;
                playerOffsetX -= stepX;
                playerOffsetY -= stepY;
            } else {
                // Once the player is still and the offset is within 2 px, the offset snaps to
                // zero.
                playerOffsetY = 0;
                playerOffsetX = 0;
            }

            // In state 4 the camera stays where it was.
            if (ImageLoader.state != 4) {
                cameraX = carsList[0].posX + playerOffsetX >> 16;
                cameraY = carsList[0].posY + playerOffsetY >> 16;
            }

            LevelMap.setScroll(cameraX, cameraY);
            // A fine stop starts with the first kind-8 car within 60 px on both axes. It needs a
            // combo and no fine stop already running. Cars marked stopped are not accelerated.
            if (combo > 0 && !fineActive) {
                for (index = 1; index < carsList.length; ++index) {
                    if (carsList[index].kind == 8 && Math.abs((carsList[index].posX >> 16) - (player.posX >> 16)) <= 60 && Math.abs((carsList[index].posY >> 16) - (player.posY >> 16)) <= 60) {
                        if (!carsList[index].stopped) {
                            carsList[index].accelerate();
                        }

                        if (!player.stopped) {
                            player.accelerate();
                        }

                        fineActive = true;
                        fineElapsed = 0L;
                        inspector = index;
                        ImageLoader.messageShown = false;
                        ImageLoader.messageDirty = true;
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println("############# EXCEPTION in GAME ! ##################");
            exception.printStackTrace();
        }

        if (level != 8) {
            checkCheckpoint();
        } else {
            // Level 8 stages advance on 24-px tile positions. Stage 3 ends the level with state 4
            // unless state 5 was already set, and the race's end is recorded once.
            switch (player.stage) {
                case 0:
                    if ((player.posX >> 16) / 24 >= 23 && (player.posY >> 16) / 24 <= 7) {
                        player.stage++;
                    }
                    break;
                case 1:
                    if ((player.posX >> 16) / 24 <= 7 && (player.posY >> 16) / 24 >= 56) {
                        player.stage++;
                    }
                    break;
                case 2:
                    if ((player.posX >> 16) / 24 >= 11 && (player.posY >> 16) / 24 == 52) {
                        player.stage++;
                    }
                    break;
                case 3:
                    if (ImageLoader.state == 0) {
                        ImageLoader.state = 4;
                        recordLives();
                    }
            }

            // Any other car that reaches the second-to-last stop position of path 0 ends the race
            // with state 5, unless the state has already left 0.
            for (int car = 1; car < carsList.length; ++car) {
                if (carsList[car].stage >= LevelMap.stopPositions[0].length - 2) {
                    if (ImageLoader.state == 0) {
                        ImageLoader.state = 5;
                        recordLives();
                    }
                }
            }
        }
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Marks the HUD dirty so the strip is repainted after the pause.
     */
    public final void resume() {
        paused = false;
        hudDirty = true;
    }

    /**
     * Repaints the 23-pixel status strip. Outside level 8 it draws the gauge bars, then the
     * background, then the empty-slot dots and the stop sign; it then draws the mm:ss clock and
     * the coin count, restores the play-area clip and clears hudDirty.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, screenHeight - 23, screenWidth, 23);
        if (level != 8) {
            for (int bar = 0; bar < 8; ++bar) {
                // Each bar is coloured by its fill out of 45: under half green, under full yellow,
                // full red. A level of 30 gives 66 %, which is yellow.
                int percent = 100 * gaugeLevels[bar] / 45;
                if (percent < 50) {
                    graphics.setColor(65280);
                } else if (percent < 100) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(16711680);
                }

                graphics.fillRect(barX[bar], screenHeight - 23 + barY[bar], barWidth[bar], barHeight[bar]);
            }
        }

        graphics.drawImage(imgHudBg, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        if (level != 8) {
            graphics.setColor(0);

            for (int slot = 0; slot < carsList[0].slots.length; ++slot) {
                if (carsList[0].slots[slot] == null) {
                    graphics.fillRect(dotX[slot], screenHeight - 23 + dotY[slot], 3, 3);
                }
            }

            if (stopSign != 0) {
                // imgStopSign holds two halves side by side. A negative code shows the left
                // half, a positive one the right, and 0 shows nothing.
                graphics.setClip(51, 3 + screenHeight - 23, imgStopSign.getWidth() >> 1, imgStopSign.getHeight());
                int frameOffset = stopSign < 0 ? 0 : imgStopSign.getWidth() >> 1;
                graphics.drawImage(imgStopSign, 51 - frameOffset, 3 + screenHeight - 23, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Clock digits start at x 123 and step 5 px each.
        int digitY = 3 + screenHeight - 23;
        // mm:ss, digit 10 is the colon
        drawDigitAt(graphics, drawDigitAt(graphics, drawDigitAt(graphics, drawDigitAt(graphics, drawDigitAt(graphics, 123, digitY, minutesLeft / 10, false), digitY, minutesLeft % 10, false), digitY, 10, false), digitY, secondsLeft / 10, false), digitY, secondsLeft % 10, false);
        // Coins are drawn right to left from x 145, 5 px per digit, and each higher digit appears
        // only once the count reaches that power of ten; 1234 fills x 130 to 145.
        drawDigitAt(graphics, 145, 13 + screenHeight - 23, player.coins % 10, false);
        if (player.coins >= 10) {
            drawDigitAt(graphics, 140, 13 + screenHeight - 23, player.coins % 100 / 10, false);
            if (player.coins >= 100) {
                drawDigitAt(graphics, 135, 13 + screenHeight - 23, player.coins % 1000 / 100, false);
                if (player.coins >= 1000) {
                    drawDigitAt(graphics, 130, 13 + screenHeight - 23, player.coins % 10000 / 1000, false);
                    if (player.coins >= 10000) {
                        drawDigitAt(graphics, 125, 13 + screenHeight - 23, player.coins % 100000 / 10000, false);
                        if (player.coins >= 100000) {
                            drawDigitAt(graphics, 120, 13 + screenHeight - 23, player.coins / 100000, false);
                        }
                    }
                }
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight - 23);
        hudDirty = false;
    }

    /**
     * Draws one glyph from a digit strip by clipping to the glyph's columns and shifting the strip
     * left by its start offset. It returns x plus a fixed advance, so calls can be nested to draw
     * left to right. Values wrap by 11 and negatives draw 0; glyph 10 is the clock colon. Small
     * glyph 3 spans columns 9 to 13, so it is 4 px wide and the strip is drawn at x - 9.
     */
    private static int drawDigitAt(Graphics graphics, int x, int y, int value, boolean big) {
        int digit;
        if (value < 0) {
            digit = 0;
        } else {
            digit = value % 11;
        }

        int width;
        int height;
        int advance;
        if (big) {
            width = bigDigitOffsets[digit + 1] - bigDigitOffsets[digit];
            height = 11;
            advance = 7;
        } else {
            width = smallDigitOffsets[digit + 1] - smallDigitOffsets[digit];
            height = 5;
            advance = 5;
        }

        // The clip stays set on return; callers reset it afterwards.
        graphics.setClip(x, y, width, height);
        if (big) {
            graphics.drawImage(imgBigDigits, x - bigDigitOffsets[digit], y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(imgSmallDigits, x - smallDigitOffsets[digit], y, Graphics.TOP | Graphics.LEFT);
        }

        return x + advance;
    }

    /**
     * Takes the place of the gauge on level 8. It clears a 47 × 21 box, clips imgSpeedBar to a
     * width in proportion to fillLevel, draws the speed icon and shows speed / 50 as three big
     * digits starting at x 43.
     */
    private void drawSpeedBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(31, screenHeight - 23, 47, 21);
        // The bar fill is 47 * fillLevel / topSpeed px, so 30 of 60 shows 23 px.
        graphics.setClip(31, screenHeight - 23, 47 * player.fillLevel() / player.topSpeed, imgSpeedBar.getHeight());
        graphics.drawImage(imgSpeedBar, 31, screenHeight - 23, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(64, screenHeight - 23, 14, 21);
        graphics.drawImage(imgSpeedIcon, 78, screenHeight - 23 + 21, Graphics.BOTTOM | Graphics.RIGHT);
        int offset = 0;
        int digitY = screenHeight - 23 + 21 - 11;
        // A speed of 6150 shows as 123.
        int speed = player.speed / 50;
        drawDigitAt(graphics, drawDigitAt(graphics, drawDigitAt(graphics, 43, digitY, speed / 100, true), digitY, speed % 100 / 10, true), digitY, speed % 10, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Adds damage to the gauge or decays it, then recomputes gaugeTotal and gaugeDisplay and marks
     * the HUD dirty. Damage fills from the given bar upward and spills into later bars; anything
     * past bar 7 is lost, so 60 into an empty bar 6 fills it to 45 and puts 15 in bar 7. Decay
     * keeps 75 % of each bar, rounding down, so 45 becomes 33.
     */
    private static void addGauge(int bar, int amount, boolean decay) {
        if (decay) {
            for (int i = 0; i < 8; ++i) {
                gaugeLevels[i] = 75 * gaugeLevels[i] / 100;
            }
        } else {
            // 360 is the capacity of all 8 bars together.
            if (amount > 360) {
                amount = 360;
            }

            // fill the bars from the given one onward, 45 per bar
            for (int remaining = amount; remaining > 0 && bar < 8; ++bar) {
                if (45 - gaugeLevels[bar] > remaining) {
                    gaugeLevels[bar] += remaining;
                    remaining = 0;
                } else {
                    remaining -= 45 - gaugeLevels[bar];
                    gaugeLevels[bar] = 45;
                }
            }
        }

        gaugeTotal = 0;

        for (int i = 0; i < 8; ++i) {
            gaugeTotal += gaugeLevels[i];
        }

        // A full gauge of 360 outside a fine stop switches to state 1.
        if (!fineActive && gaugeTotal >= 360) {
            ImageLoader.state = 1;
        }

        // 49 * total / 360 gives 0 to 49; a total of 180 gives 24.
        gaugeDisplay = 49 * gaugeTotal / 360;
        if (gaugeDisplay > 48) {
            gaugeDisplay = 49;
        }

        hudDirty = true;
    }

    /**
     * Draws the fixed top icons, the current gauge frame, the life icon with its count when above
     * one, and the blinking fine sign while combo is nonzero.
     */
    private static void drawTopIcons(Graphics graphics) {
        graphics.drawImage(imgTrackBg, 27, screenHeight - 23, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(imgTopIcon, centerX, 0, Graphics.TOP | Graphics.HCENTER);
        // imgGauge holds 4 frames stacked vertically, and frame gaugeDisplay / 12 - 1 is shown.
        // Values 13 to 23 show frame 0, 48 or 49 show frame 3, and 12 or less shows no frame.
        if (gaugeDisplay > 12) {
            graphics.setClip(centerX - (imgGauge.getWidth() >> 1), 4, imgGauge.getWidth(), imgGauge.getHeight() / 4);
            graphics.drawImage(imgGauge, centerX, 4 - imgGauge.getHeight() / 4 * (gaugeDisplay / 12 - 1), Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (player.lives != 0) {
            graphics.drawImage(imgLifeIcon, screenWidth - iconOffset, 3, Graphics.TOP | Graphics.RIGHT);
            if (player.lives > 1) {
                livesText.draw(graphics, screenWidth - iconOffset, 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (combo != 0) {
            drawFineSign(graphics, 0, 3, frameTime);
        }

    }

    /**
     * Draws one half of imgFineSign, switching halves every period / 2 ms. Combo 1 gives a 1200 ms
     * period and combo 12 gives 100 ms.
     */
    private static void drawFineSign(Graphics graphics, int x, int y, int time) {
        int width = imgFineSign.getWidth() >> 1;
        int height = imgFineSign.getHeight();
        // blinks faster the higher the combo
        int period = 100 * (12 - combo + 1);
        // time % period / (period / 2) is 0 in the first half of the period and 1 in the second,
        // so the strip shifts by 0 or by one half-width. Combo 1 at 700 ms gives 700 / 600 = 1,
        // the right half.
        int shift = -width * (time % period / (period >> 1));
        graphics.setClip(x, y, width, height);
        graphics.drawImage(imgFineSign, x + shift, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the centred fine box: a 171-px wide panel tall enough for the message lines plus twice
     * the sign height, the message banner below the sign area, and the blinking sign above it.
     * Setting popupTimer to 21000 keeps the sliding top panel hidden while this box is shown.
     */
    private static void drawPopup(Graphics graphics) {
        int halfWidth = imgFineSign.getWidth() >> 1;
        int panelHeight = imgFineSign.getHeight();
        popupTimer = 21000;
        int height = ImageLoader.messageLines.length * (TextRenderer.getLineHeightFor(1) + 1) + 1 + (panelHeight << 1);
        graphics.setColor(1376513);
        graphics.fillRect(centerX - 85, centerY - (height >> 1), 171, height);
        graphics.setColor(16711680);
        graphics.drawRect(centerX - 85, centerY - (height >> 1), 171, height);
        ImageLoader.drawBanner(graphics, centerX, centerY - (height >> 1) + (panelHeight << 1), centerY + (height >> 1), 1);
        drawFineSign(graphics, centerX - halfWidth + (halfWidth >> 1), centerY - (height >> 1) + (panelHeight >> 1), frameTime);
    }

    public static void setStopSign(int code) {
        // Only a change of code marks the HUD dirty, so callers can set the sign every frame
        // without forcing a redraw.
        if (code != stopSign) {
            hudDirty = true;
        }

        stopSign = code;
    }

    /**
     * Passengers are dealt round-robin over the route points. The list length is a multiple of the
     * route length, so each point gets passengersPerPoint passengers.
     */
    private void placePassengers() {
        int passenger = 0;

        while (true) {
            for (int point = 0; point < routes[level].length; ++point) {
                placePassenger(passengers[passenger], point);
                ++passenger;
                if (passenger >= passengers.length) {
                    return;
                }
            }
        }
    }

    static void placePassenger(Enemy passenger, int point) {
        // each track point has 6 values: x, y, gate x, gate y, width, height
        int base = routes[level][point] * 6;
        // Passengers stand around the centre of the point's box, offset by less than a third of
        // its size either way. + binds tighter than <<, so the whole sum becomes 16.16. Both sizes
        // need a magnitude of at least 3, or the modulo divides by zero. A box at x 100, 30 wide,
        // centres on 115 within ±9.
        passenger.place(trackPoints[base + 0] + (trackPoints[base + 4] >> 1) + rng.nextInt() % (trackPoints[base + 4] / 3) << 16, trackPoints[base + 1] + (trackPoints[base + 5] >> 1) + rng.nextInt() % (trackPoints[base + 5] / 3) << 16, point, Math.abs(trackPoints[base + 4]) > Math.abs(trackPoints[base + 5]));
    }

    /**
     * Refreshes the clock on the status strip and ends the level when time runs out. Level 8
     * counts up from the start; other levels count down the level limit, divided by 4 unless
     * GMidlet.demoMode is set. Difficulty 0, level 1 allows 200000 ms, so after 20000 ms the clock
     * shows (200000 - 20000) / 4 = 45000 ms, or 00:45.
     */
    private void updateTimer() {
        long remaining;
        if (level == 8) {
            remaining = System.currentTimeMillis() - startTime;
        } else {
            remaining = (levelTimes[ImageLoader.difficulty][level] - (System.currentTimeMillis() - startTime)) / (GMidlet.demoMode ? 1 : 4);
        }

        if (remaining > 0L) {
            int minutes = (int) remaining / 60 / 1000;
            int seconds = (int) (remaining / 1000L) % 60;
            // The HUD is marked dirty only when a shown value, the coin count included, changes.
            if (secondsLeft != seconds || minutesLeft != minutes || coinsShown != player.coins) {
                minutesLeft = minutes;
                secondsLeft = seconds;
                coinsShown = player.coins;
                hudDirty = true;
            }
        } else if (!fineActive && level != 8) {
            recordLives();
            ImageLoader.state = 2;
        }

    }

    /**
     * Adds the player's remaining lives to the running bonus for the current difficulty; every
     * level ending here calls it together with setting a new state.
     */
    private static void recordLives() {
        ImageLoader.bonusTotals[ImageLoader.difficulty] += player.lives;
    }

    /**
     * Tests whether the player's pixel position lies strictly inside the gate box of the current
     * checkpoint, whose width and height may be negative to extend left or up. On level 0 the
     * player must also be at speed 0. On entry it shows the current and next checkpoint names,
     * advances routeIndex with wrap-around, and ends the level with state 3 when the index comes
     * back to 1.
     */
    private void checkCheckpoint() {
        int base = routes[level][routeIndex] * 6;
        int insideX = 0;
        int insideY = 0;
        // A width of -30 with gate x 200 accepts x from 171 to 199. A width of 0 gives sign 0 and
        // takes the positive branch, where the range is empty.
        int sign = trackPoints[base + 4] == 0 ? 0 : (trackPoints[base + 4] < 0 ? -1 : 1);
        if (sign == -1) {
            if (player.posX >> 16 < trackPoints[base + 2] && player.posX >> 16 > trackPoints[base + 2] + trackPoints[base + 4]) {
                insideX = 1;
            }
        } else if (player.posX >> 16 > trackPoints[base + 2] && player.posX >> 16 < trackPoints[base + 2] + trackPoints[base + 4]) {
            insideX = 1;
        }

        sign = trackPoints[base + 5] == 0 ? 0 : (trackPoints[base + 5] < 0 ? -1 : 1);
        if (sign == -1) {
            if (player.posY >> 16 < trackPoints[base + 3] && player.posY >> 16 > trackPoints[base + 3] + trackPoints[base + 5]) {
                insideY = 1;
            }
        } else if (player.posY >> 16 > trackPoints[base + 3] && player.posY >> 16 < trackPoints[base + 3] + trackPoints[base + 5]) {
            insideY = 1;
        }

        if (insideX != 0 && insideY != 0 && (level != 0 || player.speed == 0)) {
            // Level 0 never shows this popup.
            if (ImageLoader.popupsEnabled && !fineActive && level != 0 && popupTimer >= 21000 && ImageLoader.state == 0) {
                flashColor = 16776960;
                popupTimer = 0;
                ImageLoader.messageShown = true;
                ImageLoader.messageDirty = true;
                ImageLoader.clearMessage();
                int next = routeIndex == routes[level].length - 1 ? 0 : routeIndex + 1;
                // routeOrder maps a route position to a name offset from Strings.texts[114]; after
                // the last position the next name wraps to position 0.
                ImageLoader.showMessage(null, Strings.texts[112] + " " + Strings.texts[114 + routeOrder[routeIndex]] + ".\n" + Strings.texts[113] + " " + Strings.texts[114 + routeOrder[next]] + ".");
            }

            ++routeIndex;
            if (routeIndex >= routes[level].length) {
                routeIndex = 0;
            }

            // Since the index starts at 1, it returns to 1 only after every point has been passed,
            // which completes the lap; during a fine the lap wraps without ending the level.
            if (!fineActive && routeIndex == 1) {
                recordLives();
                ImageLoader.state = 3;
            }

        }
    }

    /**
     * Draws the message panel that slides down from the top while popupTimer is under 6000 and the
     * state is 0. It sets panelTop to the panel's current height, or 0 when hidden.
     */
    private static void drawMessage(Graphics graphics) {
        if (level != 0) {
            panelTop = 0;
        }

        if (popupTimer >= 6000) {
            panelTop = 0;
            return;
        }

        if (ImageLoader.state != 0) {
            panelTop = 0;
            return;
        }

        int height = ImageLoader.messageLines.length * (TextRenderer.getLineHeightFor(1) + 1) + 1;
        // slide in during the first 500 ms and out during the last 500 ms
        if (popupTimer < 500) {
            // With a height of 25, 250 ms in gives 12 px on the way down, and 5750 ms gives (500 -
            // 250) * 25 / 500 = 12 on the way up.
            panelTop = popupTimer % 500 * height / 500;
        } else if (popupTimer > 5500) {
            panelTop = (500 - (popupTimer - 5500) % 500) * height / 500;
        } else {
            panelTop = height;
        }

        graphics.setColor(1376513);
        graphics.fillRect(0, 0, screenWidth, panelTop);
        graphics.setColor(flashColor);
        graphics.fillRect(0, panelTop, screenWidth, 1);
        // Text is drawn only while the panel is fully open.
        if (popupTimer >= 500 && popupTimer <= 5500 && ImageLoader.messageLines != null && ImageLoader.messageLines[0] != null) {
            ImageLoader.drawBanner(graphics, centerX, 0, height, 1);
        }
    }

    /**
     * Draws the marker for the current checkpoint at the centre of its gate box in screen space,
     * blinking 150 ms on and 150 ms off unless blink is false. A target off screen is held at the
     * edge, between panelTop and 185, the top of the status strip, with a frame chosen for each
     * edge or corner.
     */
    static void drawCursor(Graphics graphics, boolean blink) {
        int visible = (int) (frameTime % 300L) / 150;
        if (!blink) {
            visible = 1;
        }

        int base = routes[level][routeIndex] * 6;
        if (visible == 1) {
            int x = trackPoints[base + 2] + (trackPoints[base + 4] >> 1) - LevelMap.scrollX - (cursorWidth >> 1);
            int y = trackPoints[base + 3] + (trackPoints[base + 5] >> 1) - LevelMap.scrollY - (cursorHeight >> 1);
            // clamp to the screen edge and pick the matching arrow frame
            cursorFrame = 0;
            // Frame 0 is a target on screen; 1 is the top edge, 2 right, 3 bottom, 4 left, 5
            // top-left, 6 top-right, 7 bottom-right and 8 bottom-left.
            if (y < panelTop) {
                y = panelTop;
                if (x < 0) {
                    x = 0;
                    cursorFrame = 5;
                } else if (x > screenWidth - cursorWidth) {
                    x = screenWidth - cursorWidth;
                    cursorFrame = 6;
                } else {
                    cursorFrame = 1;
                }
            } else if (y > 185 - cursorHeight) {
                y = 185 - cursorHeight;
                if (x < 0) {
                    x = 0;
                    cursorFrame = 8;
                } else if (x > screenWidth - cursorWidth) {
                    x = screenWidth - cursorWidth;
                    cursorFrame = 7;
                } else {
                    cursorFrame = 3;
                }
            } else if (x < 0) {
                x = 0;
                cursorFrame = 4;
            } else if (x > screenWidth - cursorWidth) {
                x = screenWidth - cursorWidth;
                cursorFrame = 2;
            }

            graphics.setClip(x, y, cursorWidth, cursorHeight);
            graphics.drawImage(imgCursor, x - cursorWidth * cursorFrame, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

    }

    /**
     * Returns the index of the first route point whose gate box contains (x, y), with the bounds
     * included and either sign of size allowed. It returns -1 when LevelMap.isStopTile rejects the
     * position or no box contains it. A width of -20 at x 100 accepts x from 80 to 100.
     */
    static int hitTest(int x, int y) {
        if (!LevelMap.isStopTile(x, y)) {
            return -1;
        } else {
            for (int point = 0; point < trackLength; ++point) {
                int base = routes[level][point] * 6;
                int width = trackPoints[base + 4];
                int left = trackPoints[base + 2];
                int right = trackPoints[base + 2] + width;
                boolean insideX = width > 0 ? x >= left && right >= x : x >= right && left >= x;
                if (insideX) {
                    int height = trackPoints[base + 5];
                    int top = trackPoints[base + 3];
                    int bottom = trackPoints[base + 3] + height;
                    boolean insideY = height > 0 ? y >= top && bottom >= y : y >= bottom && top >= y;
                    if (insideY) {
                        return point;
                    }
                }
            }

            return -1;
        }
    }

    /**
     * Draws a bordered panel 147 px tall centred on the screen: the font title, a rule, four
     * sprite rows each labelled by a right-aligned panelTexts entry, then two rows of panelTexts
     * pairs below a second rule. frame drives the Enemy animation in the first row and the
     * blinking fine sign in the fourth, so callers pass a changing time to animate them.
     */
    public static void drawPanel(Graphics graphics, int frame) {
        int top = centerY - 72;
        int left = centerX - 78;
        int lineHeight = TextRenderer.getLineHeightFor(1);
        // The panel is at least 156 px wide and grows to fit a wider title.
        int width = ImageLoader.font.getTextWidth() > 156 ? ImageLoader.font.getTextWidth() : 156;
        graphics.setColor(0);
        graphics.fillRect(centerX - (width >> 1) - 1, top - 1, width + 2, 147);
        graphics.setColor(16711680);
        graphics.drawRect(centerX - (width >> 1) - 1, top - 1, width + 2, 147);
        ImageLoader.font.draw(graphics, centerX, top, Graphics.TOP | Graphics.HCENTER);
        int y = top + (ImageLoader.font.getLineHeight() + 3);
        graphics.setColor(16711680);
        graphics.drawLine(left + 5, y, screenWidth - 10 - left, y);
        // row is the centre line of each sprite row and steps down by LevelMap.spriteHeight;
        // labels are raised by half a text line to centre on it.
        int row = y + (3 + (LevelMap.spriteHeight >> 1));
        panelTexts[2].draw(graphics, screenWidth - left - 5, row - (lineHeight >> 1), Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(16776960);
        LevelMap.drawSprite(graphics, left + 55, row, 2);
        graphics.setColor(16777215);
        // Fills a white box inset 2 px from each sprite edge as the background for the figure
        // drawn over it.
        graphics.fillRect(left + 55 - (LevelMap.spriteWidth >> 1) + 2, row - (LevelMap.spriteHeight >> 1) + 2, LevelMap.spriteWidth - 4, LevelMap.spriteHeight - 4);
        Enemy.drawEnemyPanel(graphics, left + 55, row, frame);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        row += LevelMap.spriteHeight;
        panelTexts[3].draw(graphics, screenWidth - left - 5, row - (lineHeight >> 1), Graphics.TOP | Graphics.RIGHT);
        LevelMap.drawSprite(graphics, left + 55, row, 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        row += LevelMap.spriteHeight;
        panelTexts[4].draw(graphics, screenWidth - left - 5, row - (lineHeight >> 1), Graphics.TOP | Graphics.RIGHT);
        LevelMap.drawSprite(graphics, left + 55, row, 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        row += LevelMap.spriteHeight;
        graphics.setColor(16776960);
        panelTexts[5].draw(graphics, screenWidth - left - 5, row - (lineHeight >> 1), Graphics.TOP | Graphics.RIGHT);
        LevelMap.drawSprite(graphics, left + 55, row, 3);
        graphics.setColor(16777215);
        graphics.fillRect(left + 55 - (LevelMap.spriteWidth >> 1) + 2, row - (LevelMap.spriteHeight >> 1) + 2, LevelMap.spriteWidth - 4, LevelMap.spriteHeight - 4);
        drawFineSign(graphics, left + 55 - (imgFineSign.getWidth() >> 2), row - (imgFineSign.getHeight() >> 1), frame);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        row += LevelMap.spriteHeight - (lineHeight >> 1);
        panelTexts[0].draw(graphics, left + 55, row, Graphics.TOP | Graphics.HCENTER);
        panelTexts[6].draw(graphics, screenWidth - left - 5, row, Graphics.TOP | Graphics.RIGHT);
        row += 3 + lineHeight;
        graphics.setColor(16711680);
        graphics.drawLine(left + 5, row, screenWidth - 10 - left, row);
        row += 3;
        panelTexts[1].draw(graphics, left + 55, row, Graphics.TOP | Graphics.HCENTER);
        panelTexts[7].draw(graphics, screenWidth - left - 5, row, Graphics.TOP | Graphics.RIGHT);
    }
}
