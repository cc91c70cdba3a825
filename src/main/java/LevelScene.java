/*
 * Runs one level of a side-view platform game. loadLevel fills a packed 4-bit tile map and a pool
 * of up to 90 object slots from level resources. update then advances the player and each
 * on-screen object every frame according to its behaviour code, and paint draws the objects in
 * layered order while also driving the lift door and travel animation. Objects live in parallel
 * arrays indexed by slot, ord holds the order both passes walk, and slot 0 is read as the player
 * everywhere. paint sets onScreen and update reads it, so an object only acts after it has been
 * drawn once; outcomes leave through static GameScreen fields such as state, score and panning.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class LevelScene {

    /**
     * Length of every per-slot array; spawnObject searches for a free slot only below this bound.
     */
    final int maxObjects;
    /**
     * Shared by every instance; randomInt draws from it.
     */
    static Random random = new Random();

    /**
     * One Sprite per object type, indexed by objectType. paint moves and repaints the same Sprite
     * for each object of that type, so the frame and transform are set again before every single
     * draw.
     */
    Sprite[] sprites;
    Sprite itemMarker;
    Sprite exitArrow;
    GameScreen gameRef;

    /**
     * Two 4-bit tiles per byte and 48 bytes per row: 1392 bytes give 29 rows of 96 tiles, the grid
     * drawMiniMap walks. getTile, breakBlock and the terminal code all share this packing, with
     * the even column in the high nibble and the odd column in the low nibble.
     */
    byte[] tileMap;
    byte[] ord;             // draw order (object slots)
    byte[] objectType;      // 100 = free slot
    short[] posX;
    short[] posY;
    /**
     * Selects the case run by the switch in update. It can change at run time: a walking guard (5)
     * becomes a chaser (20) on spotting the player and turns back into 5 on losing sight or
     * footing.
     */
    byte[] behaviour;
    byte[] frame;
    /**
     * Meaning depends on behaviour: for the player 0 means facing right and any other value left;
     * for patrollers it is a signed step added to the position; for items and switches it is the
     * slot of a linked object (switches also use 100 for the trap).
     */
    byte[] param;
    /**
     * For the player update only reads it: nonzero makes the player walk and makes a charged jump
     * go sideways. Patrollers reuse it as a frame counter that skips one move every few frames.
     */
    byte[] motion;
    /**
     * Holds 0 or 8192. Moving left sets 8192 and moving right sets 0, and paint hands the value to
     * the Sprite and uses it to choose the second frame set for the player and type-5 guards.
     */
    int[] transform;
    short[] width;
    short[] height;
    /**
     * General per-object counter: patrol distance, turn timer or, for collectable items, the item
     * index used with itemScores and itemNames.
     */
    byte[] counter;
    byte[] animTimer;
    /**
     * Switches clear this to switch off a linked hazard. Walking and chasing guards also flip it
     * on each animation cycle to alternate between frames 1 and 2.
     */
    boolean[] enabled;
    /**
     * Written only by paint, after its visibility test; update skips any object whose flag is
     * false, including the player.
     */
    boolean[] onScreen;
    /**
     * Indexed by object type; higher layers sort later in ord and so are painted on top. The
     * player (type 0) has layer 3, the highest, and types 6, 17 and 18 have layer 0.
     */
    byte[] drawLayer;
    /**
     * Indexed by item index (spawn type minus 8), like itemNames, itemSprites and itemFrames; each
     * table has 14 entries for indexes 0 to 13.
     */
    int[] itemScores;
    String[] itemNames;
    /**
     * Indexed directly by levelNumber; entries 1 to 3 are the scores that open the exit on those
     * levels.
     */
    int[] scoreTargets;
    int itemsLeft;
    /**
     * Item indexes of ordinary pickups in the order collected. Special (10) and bonus (above 10)
     * items step collectedCount back after being written, so the next pickup overwrites their
     * entry.
     */
    int[] collected;
    int collectedCount;
    /**
     * Count of valid entries at the front of ord; update, paint and drawMiniMap only look at
     * entries below it.
     */
    byte ordSize;
    /**
     * Holds the raw spawn records only while loadLevel runs; it is set to null afterwards.
     */
    byte[] spawnData;
    /**
     * Slot filled by the most recent spawnObject call, so loadLevel can patch that object right
     * after spawning it.
     */
    int lastSpawned;
    int spareCounter;
    String scoreText;
    String message;
    int messageTimer;
    int levelNumber;
    final int gravityStep;
    final int shortJumpSpeed;
    final int longJumpSpeed;
    int playerAction;
    boolean onLadder;
    boolean onPole;
    boolean crouching;
    boolean spinning;
    boolean jumping;
    boolean upHeld;
    boolean downHeld;
    boolean climbToggle;
    boolean actionHeld;
    /**
     * Sideways direction of a jump or climb: 0 right, 1 left, and 2 or 3 for no sideways movement
     * (2 is set on hitting a wall, 3 for a jump charged while standing still).
     */
    byte jumpDir;
    /**
     * Player height in sixteenths of a pixel during a jump or fall; posY is recomputed each frame
     * as jumpY >> 4.
     */
    int jumpY;
    int spinFrame;
    int landDelay;
    /**
     * Frames the jump has been charged; on release, under 10 gives the short jump and 10 or more
     * the long spinning jump.
     */
    int chargeTime;
    short newY;
    /**
     * Jump speed in sixteenths of a pixel per frame, kept non-negative: verticalDir carries the
     * sign, -1 rising and 1 falling.
     */
    int velocity;
    int verticalDir;
    int jumpCooldown;
    /**
     * The player's motion on the last charging frame; zero makes the released jump go straight up.
     */
    byte chargeMotion;
    boolean alert;
    boolean specialItemFound;
    byte bonusItems;
    /**
     * Bounces between 0 and 9 in steps of pulseStep; paint turns it into a colour shade and uses
     * the step's sign to blink markers.
     */
    byte pulse;
    byte pulseStep;
    boolean showPopup;
    int popupX;
    int popupY;
    int switchesLeft;
    /**
     * Frames the action key has been held at each of the two terminals, indexed like
     * terminalRects.
     */
    int[] holdTimers;
    boolean showProgress;
    int activeTerminal;
    boolean trapActive;
    boolean liftEnabled;
    boolean liftEntering;
    boolean inLift;
    /**
     * Lift shaft x position per level, indexed by levelNumber; entry 0 is never read because
     * levels start at 1.
     */
    int[] liftX;
    /**
     * Floors are numbered 0 to 3 from the bottom, computed as 3 - posY / 58 when the player enters
     * the lift.
     */
    int targetFloor;
    int currentFloor;
    /**
     * Width in pixels (0 to 5) of each front door panel that paint draws for the lift; paint steps
     * it by one per frame.
     */
    int doorOffset;
    boolean liftMoving;
    boolean doorClosing;
    boolean liftTravel;
    Sprite doorSprite;
    boolean exitOpen;
    boolean invincible;
    int gateCode;
    int lastScore;
    int[][] exitRects;
    /**
     * Rectangles {x1, y1, x2, y2} of the two terminals drawn on level 4. The terminal case indexes
     * them with slot minus 6, so terminals must sit in slots 6 and 7.
     */
    int[][] terminalRects;
    int[] exitRect;
    /**
     * Two values per level, passed to mapView.initView by loadLevel.
     */
    short[] viewStarts;
    int[] itemSprites;
    int[] itemFrames;
    int climbStep;
    /**
     * Counts down once per update from hurtDuration; while nonzero most hazards ignore the player
     * and paint makes the player blink.
     */
    int hurtTimer;
    final int hurtDuration;
    int selectedGate;
    /**
     * Alternates between 0 and 1 each update, so conveyor tiles move things one pixel every second
     * frame.
     */
    int tick;
    boolean foundTile;
    int camX;
    int camY;
    int liftScreenX;
    int liftScreenY;
    /**
     * Scratch values overwritten by every getTile, breakBlock, terminal-clearing and drawMiniMap
     * call; nothing reads them across calls.
     */
    int tileIndex;
    int tileColumn;
    int tileNibble;
    int tileValue;
    public static boolean ready;

    public void loadLevel(String name) {
        // levelNumber is 1-based: exitRects and viewStarts are indexed with levelNumber - 1, while
        // liftX and scoreTargets are indexed with levelNumber itself.
        levelNumber = GameScreen.level;

        // Exit rectangle for this level
        exitRect[0] = exitRects[levelNumber - 1][0];
        exitRect[1] = exitRects[levelNumber - 1][1];
        exitRect[2] = exitRects[levelNumber - 1][2];
        exitRect[3] = exitRects[levelNumber - 1][3];
        exitOpen = false;
        itemsLeft = 0;
        collectedCount = 0;
        // The map resource must supply at least tileMap.length bytes; any failure is caught and
        // ignored, so the level goes on with whatever tileMap holds at that point.
        try {
            InputStream is = getClass().getResourceAsStream(name + ".mmp");
            new DataInputStream(is).readFully(tileMap);
            is.close();
            System.gc();
        } catch (Exception e) {
        }

        // Freeing every slot and emptying ord means the first spawned record lands in slot 0,
        // which the rest of the class treats as the player.
        for (int i = 0; i < maxObjects; i++) {
            objectType[i] = 100;
        }
        ordSize = 0;
        switchesLeft = 0;
        GameScreen.mapView.initView(viewStarts[(levelNumber - 1) * 2], viewStarts[1 + (levelNumber - 1) * 2], 0);

        // Entity spawn data: 4 bytes per object (type, column, row, parameter)
        try {
            // The first byte is the record count, read through toUnsigned so up to 255 records are
            // possible; then come 4 bytes per record: type, column, row and parameter.
            InputStream is = getClass().getResourceAsStream(name + ".omp");
            byte[] header = new byte[1];
            is.read(header);
            int count = toUnsigned(header[0]);
            spawnData = new byte[count * 4];
            new DataInputStream(is).readFully(spawnData);
            is.close();
            System.gc();
            for (int i = 0; i < count; i++) {
                // Types 8 to 21 are collectable items, giving item index 0 to 13; their sprite and
                // starting frame come from itemSprites and itemFrames, not from the type.
                if (spawnData[i * 4] > 7 && spawnData[i * 4] < 22) {
                    int item = spawnData[i * 4] - 8;
                    int sprite = itemSprites[item];
                    int itemFrame = itemFrames[item];
                    itemsLeft++;
                    // x is (column - 1) * 8 and y puts the sprite's bottom on the bottom of the
                    // row: column 5, row 10 and a 32-pixel sprite give x = 32 and y = 88 - 32 =
                    // 56.
                    spawnObject((byte) sprite, (byte) 8, (short) ((spawnData[i * 4 + 1] - 1) * 8),
                            (short) (spawnData[i * 4 + 2] * 8 + 8 - sprites[sprite].imageHeight), spawnData[i * 4 + 3], (byte) itemFrame);
                    behaviour[lastSpawned] = 8;
                    counter[lastSpawned] = (byte) item;
                } else {
                    // Types below 8 use the raw value as both sprite type and behaviour. Types
                    // above 21 are shifted: 22 becomes sprite 16 with behaviour 9 and counts as a
                    // switch, 23 becomes sprite 17 with behaviour 10, and 24 becomes sprite 18
                    // with behaviour 11.
                    int type = spawnData[i * 4];
                    int kind = spawnData[i * 4];
                    if (type > 21) {
                        if (type == 22) {
                            switchesLeft++;
                        }
                        type -= 6;
                        kind -= 13;
                    }
                    spawnObject((byte) type, (byte) kind, (short) ((spawnData[i * 4 + 1] - 1) * 8),
                            (short) (spawnData[i * 4 + 2] * 8 + 8 - sprites[type].imageHeight), spawnData[i * 4 + 3], (byte) 0);
                    // A parameter of 1 makes a type-5 guard start by stepping right, since its
                    // param is added to x.
                    if (type == 5) {
                        param[lastSpawned] = 1;
                    }
                    // Fixed vertical and horizontal nudges for types whose images do not rest
                    // exactly on the tile row.
                    if (type == 6 || type == 17 || type == 3) {
                        posY[lastSpawned] -= 3;
                    }
                    if (type == 18) {
                        posY[lastSpawned] -= 4;
                        posX[lastSpawned] += 5;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Player and lift state left over from a previous level is reset here; the doors start at
        // full width (5) with doorClosing set, as the lift sequence in paint expects.
        jumping = false;
        chargeTime = 0;
        specialItemFound = false;
        bonusItems = 0;
        liftEntering = false;
        inLift = false;
        doorOffset = 5;
        liftMoving = false;
        doorClosing = true;
        liftTravel = false;
        // The secret for code-entry gates, drawn anew for every level.
        gateCode = randomInt(1000);
        messageTimer = 0;
        // The trap area from mapView only hurts the player on levels 3 and 4; touching it once
        // switches it off.
        if (levelNumber > 2) {
            trapActive = true;
        } else {
            trapActive = false;
        }
        spawnData = null;
        sprites[0].visible = 1;
        System.gc();
    }

    public LevelScene() {
        // maxObjects must be set before the per-slot arrays below, which all take their length
        // from it.
        maxObjects = 90;
        sprites = new Sprite[19];
        itemMarker = null;
        exitArrow = null;
        gameRef = null;
        tileMap = new byte[1392];
        ord = new byte[maxObjects];
        objectType = new byte[maxObjects];
        posX = new short[maxObjects];
        posY = new short[maxObjects];
        behaviour = new byte[maxObjects];
        frame = new byte[maxObjects];
        param = new byte[maxObjects];
        motion = new byte[maxObjects];
        transform = new int[maxObjects];
        width = new short[maxObjects];
        height = new short[maxObjects];
        counter = new byte[maxObjects];
        animTimer = new byte[maxObjects];
        enabled = new boolean[maxObjects];
        onScreen = new boolean[maxObjects];
        // 30 entries indexed by object type, though only the 19 sprite types 0 to 18 occur.
        drawLayer = new byte[]{3, 1, 1, 1, 2, 2, 0, 1, 1, 1, 1,
                               1, 1, 1, 1, 1, 1, 0, 0, 1, 1,
                               1, 1, 1, 1, 1, 1, 1, 1, 1};
        // Items 10 to 13 score nothing; item 10 is the special item that opens the exit, and items
        // 11 to 13 count as bonus items for gates.
        itemScores = new int[]{1000, 1000, 1000, 15000, 1500, 2000,
                               2500, 11000, 3000, 20000, 0, 0, 0, 0};
        itemNames = new String[]{GameScreen.helpStrings[39], GameScreen.helpStrings[39], GameScreen.helpStrings[39],
                GameScreen.helpStrings[40], GameScreen.helpStrings[41], GameScreen.helpStrings[41], GameScreen.helpStrings[41],
                GameScreen.helpStrings[42], GameScreen.helpStrings[43], GameScreen.helpStrings[44], GameScreen.helpStrings[45],
                GameScreen.helpStrings[46], GameScreen.helpStrings[46], GameScreen.helpStrings[46]};
        // Indexed by levelNumber: 11000 opens the exit on level 1 and 20000 on levels 2 and 3.
        scoreTargets = new int[]{0, 11000, 20000, 20000, 0};
        collected = new int[20];
        spawnData = null;
        lastSpawned = 0;
        spareCounter = 0;
        gravityStep = 2;
        shortJumpSpeed = 30;
        longJumpSpeed = 40;
        playerAction = 0;
        onLadder = false;
        onPole = false;
        crouching = false;
        jumping = false;
        upHeld = false;
        downHeld = false;
        climbToggle = false;
        actionHeld = false;
        chargeTime = 0;
        pulse = 0;
        pulseStep = 1;
        holdTimers = new int[2];
        trapActive = true;
        liftEnabled = true;
        liftEntering = false;
        inLift = false;
        // Shaft x positions for levels 1 to 4; the lift is used when this x lies strictly inside
        // the player's width.
        liftX = new int[]{0, 288, 272, 88, 424};
        targetFloor = 0;
        currentFloor = 0;
        doorOffset = 5;
        liftMoving = false;
        doorClosing = true;
        liftTravel = false;
        doorSprite = null;
        invincible = false;
        gateCode = 0;
        // Exit rectangles per level: {x1, y1, x2, y2}
        exitRects = new int[][]{{728, 80, 744, 96}, {728, 24, 745, 40}, {8, 8, 24, 24}, {8, 208, 24, 228}};
        terminalRects = new int[][]{{664, 92, 679, 101}, {664, 148, 679, 157}};
        exitRect = new int[4];
        // Pairs per level: levels 1 and 2 start the view at 72, 3 and levels 3 and 4 at 5, 5.
        viewStarts = new short[]{72, 3, 72, 3, 5, 5, 5, 5};
        // Items 4 to 7 share sprite 12 with frames 0 to 3, items 8 and 9 share sprite 13, and
        // items 11 to 13 share sprite 15.
        itemSprites = new int[]{8, 9, 10, 11, 12, 12, 12, 12, 13, 13, 14, 15, 15, 15};
        itemFrames = new int[]{0, 0, 0, 0, 0, 1, 2, 3, 0, 1, 0, 0, 1, 2};
        hurtTimer = 0;
        hurtDuration = 100;
        selectedGate = 0;
        tick = 0;
        // All sprites read from one shared stream in the order written, so reordering these
        // constructor calls changes what each sprite receives. A failure is caught and leaves the
        // remaining sprites null.
        try {
            InputStream stream = getClass().getResourceAsStream("/Spr1.dat");
            itemMarker = new Sprite(stream, 32, 344);
            exitArrow = new Sprite(stream, 8, 124);
            sprites[0] = new Sprite(stream, 21, 3572);  // player
            sprites[1] = new Sprite(stream, 4, 135);
            sprites[2] = new Sprite(stream, 8, 229);
            sprites[3] = new Sprite(stream, 14, 224);
            sprites[4] = new Sprite(stream, 16, 281);
            sprites[5] = new Sprite(stream, 18, 844);
            sprites[6] = new Sprite(stream, 14, 558);
            sprites[7] = new Sprite(stream, 5, 180);
            sprites[8] = new Sprite(stream, 16, 295);
            sprites[9] = new Sprite(stream, 16, 240);
            sprites[10] = new Sprite(stream, 14, 239);
            sprites[11] = new Sprite(stream, 24, 306);
            sprites[12] = new Sprite(stream, 16, 328);
            sprites[13] = new Sprite(stream, 13, 274);
            sprites[14] = new Sprite(stream, 8, 179);
            sprites[15] = new Sprite(stream, 16, 333);
            sprites[16] = new Sprite(stream, 9, 244);
            sprites[17] = new Sprite(stream, 20, 757);
            sprites[18] = new Sprite(stream, 24, 151);
            doorSprite = new Sprite(stream, 5, 174);
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private int toUnsigned(byte value) {
        // Maps a signed byte to 0 to 255: -1 (all bits set) gives 127 + 128 = 255, while
        // non-negative values pass through unchanged.
        int i = value;
        if (value < 0) {
            i = (value & 0x7f) + 128;
        }
        return i;
    }

    public void spawnObject(byte type, byte kind, short x, short y, byte objParam, byte startFrame) {
        // Fills the first slot whose type is 100 (free), copying the size from the type's Sprite
        // and resetting the per-object counters, so stale values from a removed object never carry
        // over.
        int slot;
        for (slot = 0; slot < maxObjects; slot++) {
            if (objectType[slot] == 100) {
                objectType[slot] = type;
                param[slot] = objParam;
                enabled[slot] = true;
                onScreen[slot] = false;
                width[slot] = sprites[objectType[slot]].frameWidth;
                height[slot] = sprites[objectType[slot]].imageHeight;
                behaviour[slot] = kind;
                posX[slot] = x;
                posY[slot] = y;
                counter[slot] = 0;
                transform[slot] = 0;
                frame[slot] = startFrame;
                animTimer[slot] = 0;
                lastSpawned = slot;
                break;
            }
        }

        // Insert into draw order by layer, then by bottom edge
        int pos;
        // Skips entries with a lower layer, or the same layer and a higher bottom edge. A layer-1
        // object with bottom 100 placed into {layer 0; layer 1 bottom 80; layer 1 bottom 120}
        // stops at the bottom-120 entry and goes in front of it, so lower-standing objects are
        // drawn later; on equal bottoms the new object goes first.
        for (pos = 0; pos < ordSize && drawLayer[objectType[slot]] >= drawLayer[objectType[ord[pos]]]
                && (drawLayer[objectType[slot]] != drawLayer[objectType[ord[pos]]]
                        || posY[slot] + height[slot] > posY[ord[pos]] + height[ord[pos]]); pos++) {}
        // Shifts the tail of ord one place right to open position pos; ord keeps room because it
        // has maxObjects entries.
        for (int j = ordSize; j > pos; j--) {
            ord[j] = ord[j - 1];
        }
        ord[pos] = (byte) slot;
        ordSize++;
    }

    public void removeObject(int index) {
        // index is a position in ord, not a slot number. Callers inside update's loop decrement
        // their loop index afterwards, because the next entry has moved into this position.
        byte slot = ord[index];
        for (int j = index; j < ordSize - 1; j++) {
            ord[j] = ord[j + 1];
        }
        ordSize--;
        // The slot becomes free for spawnObject; its other arrays keep their old values until the
        // slot is reused.
        objectType[slot] = 100;
    }

    public void update() {
        camX = GameScreen.mapView.scrollX;
        camY = GameScreen.mapView.scrollY;
        // pulse runs 1 to 9, turns, runs back down to 0 and turns again, giving an 18-frame cycle
        // that paint uses for blinking and shading.
        pulse += pulseStep;
        showProgress = false;
        alert = false;
        if (pulse > 8 || pulse == 0) {
            pulseStep *= -1;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        tick++;
        if (tick > 1) {
            tick = 0;
        }
        // Walks ord from the lowest layer up; entries removed during the walk shift later entries
        // down, and the switch and trap cases return early, ending this update pass.
        for (int i = 0; i < ordSize; i++) {
            byte obj = ord[i];
            if (onScreen[obj]) {
                switch (behaviour[obj]) {
                    case 0: // player
                        // The player is frozen inside the lift and during the door animation on
                        // entry, but moves again once liftMoving is set for the exit phase.
                        if (!inLift && !liftTravel && (!liftEntering || liftMoving)) {
                            if (exitOpen && intersectsPlayer(exitRect[0], exitRect[2], exitRect[1], exitRect[3])) {
                                // Reaching the open exit shows the results only if the special
                                // item was found, or, on levels below 4, the score target was met;
                                // otherwise stateTargetMissed.
                                if (!specialItemFound && (levelNumber >= 4 || GameScreen.score < scoreTargets[levelNumber])) {
                                    GameScreen.state = GameScreen.stateTargetMissed;
                                } else {
                                    GameScreen.state = GameScreen.stateResults;
                                }
                                GameScreen.phase = 0;
                                GameScreen.timerActive = false;
                                return;
                            }
                            // The map bounds from GameScreen.mapView are in tiles; shifting by 3 turns them
                            // into pixels (8 per tile).
                            if (trapActive && intersectsPlayer(GameScreen.mapView.mapMinX << 3, GameScreen.mapView.mapMaxX << 3,
                                    GameScreen.mapView.mapMinY << 3, GameScreen.mapView.mapMaxY << 3)) {
                                trapActive = false;
                                onPlayerHit();
                            }
                            // Standing at the lift
                            if (liftEnabled && !jumping && (actionHeld || levelNumber == 1 && messageTimer == 0)
                                    && liftX[levelNumber] < posX[0] + width[0] && liftX[levelNumber] > posX[0]) {
                                if (actionHeld) {
                                    liftEntering = true;
                                    frame[0] = 0;
                                    // Floor from height: posY 120 gives 120 / 58 = 2, so
                                    // currentFloor = 1.
                                    currentFloor = 3 - posY[obj] / 58;
                                    break;
                                }
                                message = GameScreen.helpStrings[47];
                                messageTimer = 6;
                            }
                            if (jumpCooldown > 0) {
                                jumpCooldown--;
                            }
                            // Probes the tile just below the player's feet, 10 pixels in from the
                            // left edge and 32 pixels below the top.
                            int tile = getTile(posX[obj] + 10, posY[obj] + 32);
                            if (tile == 0 && !jumping) {
                                // Nothing under the feet: start falling
                                jumping = true;
                                spinning = false;
                                spinFrame = 0;
                                // A fall starts with speed 8 in sixteenths of a pixel; falling
                                // then adds gravityStep each frame.
                                jumpY = posY[obj] << 4;
                                verticalDir = 1;
                                velocity = 8;
                            } else {
                                if (tile == 5) {
                                    message = GameScreen.helpStrings[48];
                                    messageTimer = 6;
                                }
                                // Conveyor tiles
                                if ((tile == 6 || tile == 7) && tick == 0) {
                                    // Tile 6 pushes left and tile 7 pushes right, one pixel every
                                    // second frame as tick alternates.
                                    if (tile == 6) {
                                        posX[obj]--;
                                    } else {
                                        posX[obj]++;
                                    }
                                }
                            }
                            foundTile = false;
                            // With down held while standing, the code tries a pole under the feet
                            // first, then a ladder, and otherwise crouches; probes 6 pixels to
                            // either side let the player snap onto a nearby one.
                            if (downHeld && !onLadder && !crouching && !jumping && !onPole) {
                                // Pole below
                                if (getTile(posX[obj] + 10, posY[obj] + 32) == 1) {
                                    foundTile = true;
                                } else if (getTile(posX[obj] + 16, posY[obj] + 32) == 1) {
                                    posX[obj] += 6;
                                    foundTile = true;
                                } else if (getTile(posX[obj] + 4, posY[obj] + 32) == 1) {
                                    posX[obj] -= 6;
                                    foundTile = true;
                                }
                                if (foundTile) {
                                    transform[obj] = 0;
                                    jumpDir = 0;
                                    playerAction = 9;
                                    verticalDir = 1;
                                    onPole = true;
                                    // Rounds x down to a tile edge, adds 8 if the probe column has
                                    // moved off the pole, then adds 2 to centre the player; the
                                    // 8-pixel drop puts the player onto the pole.
                                    posX[obj] &= 0xfff8;
                                    if (getTile(posX[obj] + 10, posY[obj] + 32) != 1) {
                                        posX[obj] += 8;
                                    }
                                    posX[obj] += 2;
                                    posY[obj] += 8;
                                    frame[obj] = 9;
                                    animTimer[obj] = 0;
                                    break;
                                }
                                // Ladder below
                                if (getTile(posX[obj] + 11, posY[obj] + 32) == 3) {
                                    foundTile = true;
                                } else if (getTile(posX[obj] + 17, posY[obj] + 32) == 3) {
                                    posX[obj] += 6;
                                    foundTile = true;
                                } else if (getTile(posX[obj] + 5, posY[obj] + 32) == 3) {
                                    posX[obj] -= 6;
                                    foundTile = true;
                                }
                                if (foundTile) {
                                    playerAction = 5;
                                    verticalDir = 1;
                                    onLadder = true;
                                    // Same snapping for the ladder; the probes at y + 41 check
                                    // which side the ladder continues below, choosing to face
                                    // right (with a 2-pixel shift) or left.
                                    posX[obj] &= 0xfff8;
                                    if (getTile(posX[obj] + 11, posY[obj] + 32) != 3) {
                                        posX[obj] += 8;
                                    }
                                    if (getTile(posX[obj] + 19, posY[obj] + 41) == 3) {
                                        transform[obj] = 0;
                                        jumpDir = 0;
                                        posX[obj] += 2;
                                    }
                                    if (getTile(posX[obj] + 3, posY[obj] + 41) == 3) {
                                        transform[obj] = 8192;
                                        jumpDir = 1;
                                    }
                                    frame[obj] = 5;
                                    animTimer[obj] = 0;
                                    break;
                                }
                                // Crouching lowers the sprite by 3 pixels; the crouching branch
                                // below raises it by 3 again once down is released. While
                                // crouched, turning guards do not see the player.
                                crouching = true;
                                frame[obj] = 11;
                                posY[obj] += 3;
                                break;
                            }
                            // This branch runs when up is not held after the level has started, or
                            // while the player is already airborne or climbing; otherwise
                            // execution drops to the grab and charge code at the end of the case.
                            if (!upHeld && GameScreen.levelStarted || jumping || onLadder || onPole) {
                                // Release a charged jump
                                if (chargeTime > 0 && GameScreen.levelStarted && jumpCooldown == 0) {
                                    jumping = true;
                                    spinFrame = 0;
                                    jumpY = posY[obj] << 4;
                                    verticalDir = -1;
                                    if (chargeTime < 10) {
                                        velocity = shortJumpSpeed;
                                        spinning = false;
                                    } else {
                                        spinning = true;
                                        animTimer[obj] = 0;
                                        velocity = longJumpSpeed;
                                    }
                                    if (chargeMotion == 0) {
                                        jumpDir = 3;
                                    } else {
                                        jumpDir = param[obj];
                                    }
                                    landDelay = 10;
                                    chargeTime = 0;
                                }
                                // On a pole the player moves 4 pixels every fifth frame and flips
                                // the image each step; leaving at the top adds another 4 pixels
                                // up, and leaving at the bottom happens once the feet are past the
                                // pole.
                                if (onPole) {
                                    animTimer[obj]++;
                                    if (animTimer[obj] > 4) {
                                        animTimer[obj] = 0;
                                        if (transform[obj] == 0) {
                                            transform[obj] = 8192;
                                        } else {
                                            transform[obj] = 0;
                                        }
                                        if (verticalDir == -1) {
                                            posY[obj] -= 4;
                                            if (getTile(posX[obj] + 11, posY[obj] + 24) != 1) {
                                                posY[obj] -= 4;
                                                onPole = false;
                                            }
                                            break;
                                        }
                                        posY[obj] += 4;
                                        if (getTile(posX[obj] + 11, posY[obj] + 32) != 1) {
                                            onPole = false;
                                        }
                                    }
                                    break;
                                }
                                if (onLadder) {
                                    animTimer[obj]++;
                                    if (animTimer[obj] > 4) {
                                        // Climbing alternates half-steps through playerAction: up,
                                        // the steps sideways are 2 and then 6 with an 8-pixel
                                        // rise, and down they are 5 with an 8-pixel drop and then
                                        // 3. Each full cycle therefore covers 8 pixels sideways
                                        // for 8 pixels of height, in the direction given by
                                        // jumpDir.
                                        if (verticalDir == -1) {
                                            // Climbing up
                                            animTimer[obj] = 0;
                                            if (playerAction == 5) {
                                                climbToggle = true;
                                                climbStep = 2;
                                                playerAction = 8;
                                            } else if (playerAction != 8 && playerAction != 6) {
                                                if (playerAction == 7) {
                                                    if (climbToggle) {
                                                        climbToggle = false;
                                                        climbStep = 2;
                                                        playerAction = 6;
                                                    } else {
                                                        climbToggle = true;
                                                        playerAction = 8;
                                                        climbStep = 2;
                                                    }
                                                }
                                            } else {
                                                playerAction = 7;
                                                climbStep = 6;
                                                posY[obj] -= 8;
                                            }
                                            if (jumpDir == 0) {
                                                posX[obj] += climbStep;
                                            } else {
                                                posX[obj] -= climbStep;
                                            }
                                            frame[obj] = (byte) playerAction;
                                            // After each full step up the player stays on the
                                            // ladder only while up is held and the ladder tile
                                            // continues at the leading foot.
                                            if (playerAction == 7) {
                                                if (upHeld) {
                                                    boolean keepClimbing = true;
                                                    if (jumpDir == 0) {
                                                        if (getTile(posX[obj] + 19, posY[obj] + 31) != 3) {
                                                            keepClimbing = false;
                                                        }
                                                    } else if (getTile(posX[obj], posY[obj] + 31) != 3) {
                                                        keepClimbing = false;
                                                    }
                                                    if (!keepClimbing) {
                                                        onLadder = false;
                                                    }
                                                    break;
                                                }
                                                onLadder = false;
                                            }
                                            break;
                                        }
                                        // Climbing down
                                        animTimer[obj] = 0;
                                        if (playerAction == 5) {
                                            climbToggle = true;
                                            climbStep = 5;
                                            playerAction = 6;
                                            posY[obj] += 8;
                                        } else if (playerAction != 8 && playerAction != 6) {
                                            if (playerAction == 7) {
                                                posY[obj] += 8;
                                                climbStep = 5;
                                                if (climbToggle) {
                                                    climbToggle = false;
                                                    playerAction = 8;
                                                } else {
                                                    climbToggle = true;
                                                    playerAction = 6;
                                                }
                                            }
                                        } else {
                                            playerAction = 7;
                                            climbStep = 3;
                                        }
                                        if (jumpDir == 0) {
                                            posX[obj] += climbStep;
                                        } else {
                                            posX[obj] -= climbStep;
                                        }
                                        frame[obj] = (byte) playerAction;
                                        // Going down, the ladder is left after a full step once
                                        // down is released or the tile under the feet is no longer
                                        // ladder.
                                        if (playerAction == 7 && (!downHeld || getTile(posX[obj] + 11, posY[obj] + 32) != 3)) {
                                            onLadder = false;
                                        }
                                    }
                                    break;
                                }
                                if (crouching) {
                                    if (!downHeld) {
                                        crouching = false;
                                        frame[obj] = 0;
                                        posY[obj] -= 3;
                                    }
                                    break;
                                }
                                if (!jumping) {
                                    // Walking
                                    if (motion[obj] > 0) {
                                        if (param[obj] == 0) {
                                            if (getTile(posX[obj] + 21, posY[obj] + 16) != 2) {
                                                posX[obj]++;
                                                transform[obj] = 0;
                                            } else {
                                                playerAction = 0;
                                                frame[obj] = 0;
                                            }
                                        } else if (getTile(posX[obj], posY[obj] + 16) != 2) {
                                            posX[obj]--;
                                            transform[obj] = 8192;
                                        } else {
                                            frame[obj] = 0;
                                            playerAction = 0;
                                        }
                                        animTimer[obj]++;
                                        if (animTimer[obj] > 2) {
                                            animTimer[obj] = 0;
                                            playerAction++;
                                            if (playerAction > 6) {
                                                playerAction = 1;
                                            }
                                            if (playerAction > 4) {
                                                frame[obj] = (byte) (8 - playerAction);
                                                break;
                                            }
                                            frame[obj] = (byte) playerAction;
                                        }
                                        break;
                                    }
                                    frame[obj] = 0;
                                    playerAction = 0;
                                    break;
                                }
                                // Airborne: vertical movement
                                boolean hitGround = false;
                                if (verticalDir > 0) {
                                    frame[obj] = 10;
                                    velocity += gravityStep;
                                    jumpY += velocity;
                                    newY = (short) (jumpY >> 4);
                                    // Falls of more than 4 pixels in one frame are taken in
                                    // 4-pixel steps, checking the floor at each. From posY 100
                                    // towards 111 it tests 104, 108 and then 111, so a thin floor
                                    // cannot be passed over.
                                    if (newY - posY[obj] > 4) {
                                        // Step in 4 pixel increments so the floor is not skipped
                                        short stepY = (short) (posY[obj] + 4);
                                        while (true) {
                                            if (stepY >= newY + 5) {
                                                break;
                                            }
                                            if (stepY < newY) {
                                                posY[obj] = stepY;
                                            } else {
                                                posY[obj] = newY;
                                            }
                                            if (getTile(posX[obj] + 11, posY[obj] + 32) > 0) {
                                                hitGround = true;
                                                break;
                                            }
                                            stepY += 4;
                                        }
                                    } else {
                                        posY[obj] = newY;
                                    }
                                } else {
                                    frame[obj] = 11;
                                    velocity -= gravityStep;
                                    jumpY -= velocity;
                                    newY = (short) (jumpY >> 4);
                                    posY[obj] = newY;
                                    // While rising, hitting a wall or conveyor tile at head
                                    // height, or going above y = -6, turns the jump downward at
                                    // half speed. Once speed drops below zero it is flipped to
                                    // positive and the fall begins.
                                    int above = getTile(posX[obj] + 11, posY[obj] + 10);
                                    if (above == 2 || above == 6 || above == 7 || posY[obj] < -6) {
                                        verticalDir = 1;
                                        velocity >>= 1;
                                    }
                                    if (velocity < 0) {
                                        velocity *= -1;
                                        verticalDir = 1;
                                    }
                                }
                                // Airborne: horizontal movement
                                playerAction = 0;
                                // Pressing a direction in the air changes the jump's sideways
                                // direction. A wall at mid-height or at the feet on the leading
                                // side turns the jump into a straight drop (jumpDir 2).
                                if (motion[obj] != 0) {
                                    jumpDir = param[obj];
                                }
                                if (jumpDir == 0) {
                                    transform[obj] = 0;
                                    if (getTile(posX[obj] + 21, posY[obj] + 16) != 2 && getTile(posX[obj] + 21, posY[obj] + 31) != 2) {
                                        posX[obj]++;
                                    } else {
                                        jumpDir = 2;
                                    }
                                } else if (jumpDir == 1) {
                                    transform[obj] = 8192;
                                    if (getTile(posX[obj], posY[obj] + 16) != 2 && getTile(posX[obj], posY[obj] + 31) != 2) {
                                        posX[obj]--;
                                    } else {
                                        jumpDir = 2;
                                    }
                                } else {
                                    // Masking with 0xf000 clears the low 12 bits and leaves the
                                    // values 0 and 8192 as they are.
                                    transform[obj] &= 0xf000;
                                }
                                // Somersault animation
                                if (spinning && velocity < 30) {
                                    animTimer[obj]++;
                                    if (animTimer[obj] > 2) {
                                        animTimer[obj] = 0;
                                        spinFrame++;
                                    }
                                    if (spinFrame == 1) {
                                        frame[obj] = 12;
                                    } else if (spinFrame == 2) {
                                        frame[obj] = 13;
                                    } else if (spinFrame == 3) {
                                        frame[obj] = 14;
                                    } else {
                                        frame[obj] = 15;
                                        spinFrame = 0;
                                    }
                                }
                                // Landing
                                if (verticalDir > 0) {
                                    int feetY = posY[obj] + 32;
                                    int below = getTile(posX[obj] + 11, feetY);
                                    // Lands on any solid tile, except that a pole tile only counts
                                    // when the tile at x + 3 is 2 or higher, and only while the
                                    // feet are in the top 5 pixels of that row or a step of the
                                    // fall hit ground. Feet at 132 snap to 128, giving posY 96.
                                    if (below > 0 && (below != 1 || getTile(posX[obj] + 3, feetY) >= 2) && ((feetY & 7) <= 4 || hitGround)) {
                                        int snapped = feetY & 0xfff8;
                                        transform[obj] &= 0xf000;
                                        posY[obj] = (short) (snapped - 32);
                                        if (below == 5) {
                                            // Springboard
                                            boolean bounce = false;
                                            // A springboard takes 8 off the landing speed and
                                            // bounces with what is left: landing at 20 bounces up
                                            // at 12, or at 42 with up held. A spent bounce ends
                                            // the jump normally.
                                            velocity -= 8;
                                            spinFrame = 0;
                                            spinning = false;
                                            if (velocity > 0) {
                                                bounce = true;
                                                jumpY = posY[obj] << 4;
                                                verticalDir = -1;
                                                landDelay = 10;
                                            }
                                            if (upHeld) {
                                                bounce = true;
                                                velocity += 30;
                                            }
                                            if (bounce) {
                                                break;
                                            }
                                        }
                                        // After landing, a new charged jump cannot start for 6
                                        // frames.
                                        jumpCooldown = 6;
                                        jumping = false;
                                    }
                                }
                                break;
                            }
                            if (motion[obj] == 0) {
                                // Up held while standing: grab pole or ladder
                                foundTile = false;
                                if (getTile(posX[obj] + 10, posY[obj] + 31) == 1) {
                                    foundTile = true;
                                } else if (getTile(posX[obj] + 16, posY[obj] + 31) == 1) {
                                    posX[obj] += 6;
                                    foundTile = true;
                                } else if (getTile(posX[obj] + 4, posY[obj] + 31) == 1) {
                                    posX[obj] -= 6;
                                    foundTile = true;
                                }
                                if (foundTile) {
                                    transform[obj] = 0;
                                    jumpDir = 0;
                                    playerAction = 9;
                                    verticalDir = -1;
                                    onPole = true;
                                    posX[obj] &= 0xfff8;
                                    if (getTile(posX[obj] + 10, posY[obj] + 31) != 1) {
                                        posX[obj] += 8;
                                    }
                                    posX[obj] += 2;
                                    frame[obj] = 9;
                                    animTimer[obj] = 0;
                                    break;
                                }
                                if (getTile(posX[obj] + 19, posY[obj] + 31) == 3) {
                                    foundTile = true;
                                } else if (getTile(posX[obj] + 25, posY[obj] + 31) == 3) {
                                    posX[obj] += 6;
                                    foundTile = true;
                                } else if (getTile(posX[obj] + 13, posY[obj] + 31) == 3) {
                                    posX[obj] -= 6;
                                    foundTile = true;
                                }
                                if (foundTile) {
                                    transform[obj] = 0;
                                    jumpDir = 0;
                                    playerAction = 5;
                                    verticalDir = -1;
                                    onLadder = true;
                                    posX[obj] &= 0xfff8;
                                    if (getTile(posX[obj] + 19, posY[obj] + 31) != 3) {
                                        posX[obj] += 8;
                                    }
                                    posX[obj]++;
                                    frame[obj] = 5;
                                    animTimer[obj] = 0;
                                    break;
                                }
                                if (getTile(posX[obj], posY[obj] + 31) == 3) {
                                    foundTile = true;
                                } else if (getTile(posX[obj] + 6, posY[obj] + 31) == 3) {
                                    posX[obj] += 6;
                                    foundTile = true;
                                } else if (getTile(posX[obj] - 6, posY[obj] + 31) == 3) {
                                    posX[obj] -= 6;
                                    foundTile = true;
                                }
                                if (foundTile) {
                                    transform[obj] = 8192;
                                    jumpDir = 1;
                                    playerAction = 5;
                                    verticalDir = -1;
                                    onLadder = true;
                                    posX[obj] &= 0xfff8;
                                    if (getTile(posX[obj], posY[obj] + 31) != 3) {
                                        posX[obj] += 8;
                                    }
                                    posX[obj]++;
                                    frame[obj] = 5;
                                    animTimer[obj] = 0;
                                    break;
                                }
                            }
                            // Charging a jump
                            chargeTime++;
                            chargeMotion = motion[obj];
                            if (param[obj] == 0) {
                                transform[obj] = 0;
                            } else {
                                transform[obj] = 8192;
                            }
                            frame[obj] = 10;
                        }
                        break;
                    case 1: // bonus pickup
                        // Touching a bonus pickup adds to GameScreen.bonus, which breakable blocks
                        // consume one at a time.
                        if (intersectsPlayer(posX[obj], posX[obj] + width[obj], posY[obj], posY[obj] + height[obj])) {
                            GameScreen.soundPlayer.playSound(6);
                            GameScreen.bonus++;
                            removeObject(i);
                            i--;
                        }
                        break;
                    case 2: // horizontal patroller
                        // Moves two frames out of every three (motion cycles 0, 1, 2). After 49
                        // moves the direction reverses, so the patrol spans 49 steps of param
                        // pixels.
                        if (motion[obj] != 2) {
                            motion[obj]++;
                            counter[obj]++;
                            if (counter[obj] > 48) {
                                counter[obj] = 0;
                                param[obj] *= -1;
                            }
                            posX[obj] += param[obj];
                        } else {
                            motion[obj] = 0;
                        }
                        animTimer[obj]++;
                        if (animTimer[obj] > 4) {
                            animTimer[obj] = 0;
                            frame[obj]++;
                            // Enabled patrollers cycle frames 0 and 1; switched-off ones cycle
                            // frames 1 and 2 and can no longer hurt the player.
                            if (enabled[obj]) {
                                if (frame[obj] > 1) {
                                    frame[obj] = 0;
                                }
                            } else if (frame[obj] > 2) {
                                frame[obj] = 1;
                            }
                        }
                        if (hurtTimer == 0 && enabled[obj] && intersectsPlayer(posX[obj], posX[obj] + width[obj], posY[obj], posY[obj] + height[obj])) {
                            onPlayerHit();
                        }
                        break;
                    case 3: // vertical patroller
                        // Moves six frames out of seven. counter adds the step size and reverses
                        // after passing 39: a step of 2 reverses every 20 moves, giving a 40-pixel
                        // travel.
                        if (motion[obj] != 6) {
                            motion[obj]++;
                            counter[obj] += Math.abs(param[obj]);
                            if (counter[obj] > 39) {
                                counter[obj] = 0;
                                param[obj] *= -1;
                            }
                            posY[obj] += param[obj];
                        } else {
                            motion[obj] = 0;
                        }
                        // Only a 2 by 2 pixel spot near the sprite's top-left corner hurts the
                        // player. A switched-off vertical patroller is removed from the level at
                        // once.
                        if (hurtTimer == 0 && intersectsPlayer(posX[obj] + 6, posX[obj] + 8, posY[obj] + 6, posY[obj] + 8)) {
                            onPlayerHit();
                        }
                        if (!enabled[obj]) {
                            removeObject(i);
                            i--;
                        }
                        break;
                    case 4: // turning guard
                        // Turns every 61 frames and shifts 8 pixels so it turns in place. Its view
                        // is live only while counter is 21 to 60, and the rectangles checked match
                        // the two sight lines paint draws for type 4.
                        counter[obj]++;
                        if (counter[obj] > 60) {
                            counter[obj] = 0;
                            if (transform[obj] == 0) {
                                transform[obj] = 8192;
                                frame[obj] = 1;
                                posX[obj] += 8;
                            } else {
                                transform[obj] = 0;
                                frame[obj] = 0;
                                posX[obj] -= 8;
                            }
                        }
                        if (!crouching && !inLift && !liftTravel && hurtTimer == 0 && counter[obj] > 20) {
                            if (transform[obj] == 0) {
                                if (intersectsPlayer(posX[obj] - 22, posX[obj] - 2, posY[obj] + 15, posY[obj] + 45)) {
                                    onPlayerHit();
                                }
                                break;
                            }
                            if (intersectsPlayer(posX[obj] + 18, posX[obj] + 38, posY[obj] + 15, posY[obj] + 45)) {
                                onPlayerHit();
                            }
                        }
                        break;
                    case 5: // walking guard
                        {
                            // Rides conveyors like the player, then moves only on animation ticks
                            // 0 and 3, two of every six frames.
                            int tile = getTile(posX[obj] + 9, posY[obj] + 32);
                            if ((tile == 6 || tile == 7) && tick == 0) {
                                if (tile == 6) {
                                    posX[obj]--;
                                } else {
                                    posX[obj]++;
                                }
                            }
                            if (animTimer[obj] == 0 || animTimer[obj] == 3) {
                                counter[obj]++;
                                // A wall ahead or no floor under it (tile 0) turns the guard, as
                                // does reaching 96 steps; the turn flips both param and the image.
                                if (getTile(posX[obj] + 9 + 4 * param[obj], posY[obj] + 16) == 2) {
                                    tile = 0;
                                }
                                if (counter[obj] > 95 || tile == 0) {
                                    counter[obj] = 0;
                                    param[obj] *= -1;
                                    if (transform[obj] == 0) {
                                        transform[obj] = 8192;
                                    } else {
                                        transform[obj] = 0;
                                    }
                                }
                                posX[obj] += param[obj];
                            }
                            animTimer[obj]++;
                            if (animTimer[obj] > 5) {
                                animTimer[obj] = 0;
                                if (frame[obj] == 0) {
                                    if (enabled[obj]) {
                                        frame[obj] = 1;
                                        enabled[obj] = false;
                                    } else {
                                        frame[obj] = 2;
                                        enabled[obj] = true;
                                    }
                                } else {
                                    frame[obj] = 0;
                                }
                            }
                            // Sight cone: on spotting the player, switch to chasing
                            if (hurtTimer == 0 && (counter[obj] & 3) == 3 && !inLift && !liftTravel && !onLadder && !onPole) {
                                if (param[obj] == 1) {
                                    if (intersectsPlayer(posX[obj], posX[obj] + 48, posY[obj] + 4, posY[obj] + 22)) {
                                        onPlayerHit();
                                        behaviour[obj] = 20;
                                    }
                                    break;
                                }
                                if (intersectsPlayer(posX[obj] - 32, posX[obj] + 16, posY[obj] + 4, posY[obj] + 22)) {
                                    onPlayerHit();
                                    behaviour[obj] = 20;
                                }
                            }
                            break;
                        }
                    case 6: // breakable block
                        // Breaking needs the action key, contact and at least one collected bonus,
                        // which is used up. On level 1 contact without the key shows a hint when
                        // no message is running.
                        if (frame[obj] == 0 && (actionHeld || levelNumber == 1 && messageTimer == 0)
                                && intersectsPlayer(posX[obj] - 8, posX[obj] + 24, posY[obj], posY[obj] + 30)) {
                            if (!actionHeld) {
                                message = GameScreen.helpStrings[49];
                                messageTimer = 6;
                                break;
                            }
                            if (GameScreen.bonus > 0) {
                                breakBlock(obj);
                                GameScreen.bonus--;
                            }
                        }
                        break;
                    case 7:
                        // Animation only: frames 0 and 1 while enabled, and frames 1 and 2 once a
                        // switch has disabled it.
                        animTimer[obj]++;
                        if (animTimer[obj] > 5) {
                            animTimer[obj] = 0;
                            frame[obj]++;
                            if (enabled[obj]) {
                                if (frame[obj] > 1) {
                                    frame[obj] = 0;
                                }
                                break;
                            }
                            if (frame[obj] > 2) {
                                frame[obj] = 1;
                            }
                        }
                        break;
                    case 8: // collectable item
                        // On levels 3 and 4 items do nothing until the action key is pressed, so
                        // the alert mark near guarded items only appears on levels 1 and 2.
                        if (!actionHeld && levelNumber >= 3) {
                            break;
                        }
                        if (actionHeld) {
                            if (intersectsPlayer(posX[obj], posX[obj] + width[obj], posY[obj], posY[obj] + height[obj])) {
                                // Picking up an item whose linked slot is still enabled sets off
                                // that hazard on the player.
                                if (param[obj] != 0 && enabled[param[obj]]) {
                                    onPlayerHit();
                                }
                                lastScore = itemScores[counter[obj]];
                                itemsLeft--;
                                collected[collectedCount] = counter[obj];
                                collectedCount++;
                                GameScreen.soundPlayer.playSound(6);
                                scoreText = lastScore + "$";
                                GameScreen.score += lastScore;
                                // The exit opens once the running score reaches the level target,
                                // but only while GameScreen.flashTimer is positive and the exit is
                                // not already flashing; the camera then pans to the exit and the
                                // level timer stops.
                                if (levelNumber != 4 && GameScreen.score >= scoreTargets[levelNumber] && GameScreen.flashTimer > 0 && !GameScreen.flashing) {
                                    GameScreen.flashing = true;
                                    exitOpen = true;
                                    GameScreen.panning = true;
                                    GameScreen.panStep = 0;
                                    GameScreen.panStartX = exitRect[0];
                                    GameScreen.panStartY = exitRect[1];
                                    GameScreen.timerActive = false;
                                }
                                showPopup = true;
                                // The popup starts above the item's centre, in screen rows offset
                                // by the current pulse, and paint moves it up 2 pixels per frame.
                                popupX = posX[obj] + (width[obj] >> 1);
                                popupY = posY[obj] - camY + pulse;
                                message = "" + itemNames[counter[obj]];
                                messageTimer = 60;
                                // The special item opens the exit on any level and replaces the
                                // score condition at the exit. Bonus items count towards
                                // three-bonus gates instead of the popup, and neither kind stays
                                // in collected.
                                if (counter[obj] == 10) {
                                    if (GameScreen.flashTimer > 0 && !GameScreen.flashing) {
                                        GameScreen.flashing = true;
                                        exitOpen = true;
                                        GameScreen.panning = true;
                                        GameScreen.panStep = 0;
                                        GameScreen.panStartX = exitRect[0];
                                        GameScreen.panStartY = exitRect[1];
                                        GameScreen.timerActive = false;
                                    }
                                    specialItemFound = true;
                                    showPopup = false;
                                    collectedCount--;
                                } else if (counter[obj] > 10) {
                                    collectedCount--;
                                    bonusItems++;
                                    showPopup = false;
                                }
                                removeObject(i);
                                i--;
                            }
                            break;
                        }
                        // Without the action key, coming within 15 pixels sideways and 10
                        // vertically of an item whose linked hazard is enabled raises the alert
                        // flag for paint.
                        if (param[obj] != 0 && enabled[param[obj]]
                                && intersectsPlayer(posX[obj] - 15, posX[obj] + width[obj] + 15, posY[obj] - 10, posY[obj] + height[obj] + 10)) {
                            alert = true;
                        }
                        break;
                    case 9: // switch
                        // The trigger area is only the top 12 pixels of the switch, and each
                        // switch works once, since pressing it sets frame 1.
                        if (frame[obj] == 0 && (actionHeld || levelNumber == 1 && messageTimer == 0)
                                && intersectsPlayer(posX[obj], posX[obj] + width[obj], posY[obj], posY[obj] + 12)) {
                            if (!actionHeld) {
                                message = GameScreen.helpStrings[50];
                                messageTimer = 6;
                                break;
                            }
                            frame[obj] = 1;
                            switchesLeft--;
                            GameScreen.soundPlayer.playSound(4);
                            if (param[obj] < 100) {
                                // Disable the linked object and pan the camera to it
                                enabled[param[obj]] = false;
                                // The message ends with the floor of the linked object, using the
                                // same 3 - posY / 58 numbering as the lift.
                                message = GameScreen.helpStrings[51] + (3 - posY[param[obj]] / 58);
                                messageTimer = 60;
                                if (objectType[param[obj]] == 2) {
                                    param[param[obj]] = 0;
                                    frame[param[obj]] = 2;
                                    animTimer[param[obj]] = 0;
                                }
                                if (objectType[param[obj]] == 7) {
                                    frame[param[obj]] = 2;
                                    animTimer[param[obj]] = 0;
                                }
                                GameScreen.panning = true;
                                GameScreen.fastPan = false;
                                GameScreen.panStep = 0;
                                GameScreen.panStartX = posX[param[obj]];
                                GameScreen.panStartY = posY[param[obj]];
                                GameScreen.timerActive = false;
                                return;
                            }
                            if (param[obj] == 100) {
                                message = GameScreen.helpStrings[52];
                                messageTimer = 60;
                                GameScreen.mapView.fadeTiles();
                                trapActive = false;
                                GameScreen.panning = true;
                                GameScreen.panStep = 0;
                                // Because + binds tighter than >>, this is the midpoint of the
                                // trap area in pixels: tile bounds 10 and 20 give (80 + 160) >> 1
                                // = 120.
                                GameScreen.panStartX = (GameScreen.mapView.mapMinX << 3) + (GameScreen.mapView.mapMaxX << 3) >> 1;
                                GameScreen.panStartY = (GameScreen.mapView.mapMinY << 3) + (GameScreen.mapView.mapMaxY << 3) >> 1;
                                GameScreen.timerActive = false;
                                return;
                            }
                        }
                        break;
                    case 10: // locked gate
                        if (frame[obj] == 0 && (actionHeld || levelNumber == 1 && messageTimer == 0)
                                && intersectsPlayer(posX[obj] - 8, posX[obj] + 24, posY[obj] + 6, posY[obj] + 36)) {
                            if (!actionHeld) {
                                message = GameScreen.helpStrings[53];
                                messageTimer = 6;
                                break;
                            }
                            // Gate opened by all switches
                            if (param[obj] == 1) {
                                if (switchesLeft <= 0) {
                                    breakBlock(obj);
                                } else {
                                    message = GameScreen.helpStrings[54];
                                    messageTimer = 30;
                                }
                            }
                            // Gate opened by three bonus items
                            if (param[obj] == 2) {
                                if (bonusItems >= 3) {
                                    breakBlock(obj);
                                } else {
                                    message = GameScreen.helpStrings[55];
                                    messageTimer = 30;
                                }
                            }
                            // Code entry gate
                            if (param[obj] == 3) {
                                // A code gate hands over to GameScreen's key entry state with
                                // three cleared digits; selectedGate records which gate asked, and
                                // gateCode holds the number to match.
                                selectedGate = obj;
                                GameScreen.state = GameScreen.stateKeyEntry;
                                GameScreen.codeDigits[0] = 0;
                                GameScreen.codeDigits[1] = 0;
                                GameScreen.codeDigits[2] = 0;
                                GameScreen.digitPos = 0;
                                GameScreen.guessActive = false;
                            }
                        }
                        break;
                    case 11: // terminal that has to be held
                        // The trigger area is the fixed rectangle in terminalRects, not the
                        // object's own bounds.
                        if (intersectsPlayer(terminalRects[obj - 6][0], terminalRects[obj - 6][2], terminalRects[obj - 6][1], terminalRects[obj - 6][3])) {
                            if (actionHeld) {
                                activeTerminal = obj - 6;
                                // The key must be held in the area for 121 consecutive frames;
                                // letting go or stepping out resets the count to 0.
                                holdTimers[activeTerminal]++;
                                if (holdTimers[activeTerminal] > 120) {
                                    GameScreen.soundPlayer.playSound(4);
                                    showProgress = false;
                                    // Clear the tiles behind the terminal
                                    int column = posX[obj] >> 3;
                                    int row = posY[obj] >> 3;
                                    column += 2;
                                    row++;
                                    for (int c = column; c < column + 2; c++) {
                                        tileColumn = c >> 1;
                                        tileNibble = c & 1;
                                        tileIndex = row * 48 + tileColumn;
                                        tileValue = tileMap[tileIndex];
                                        if (tileNibble == 0) {
                                            tileValue &= 0xf;
                                        } else {
                                            tileValue &= 0xf0;
                                        }
                                        tileMap[tileIndex] = (byte) tileValue;
                                    }
                                    removeObject(i);
                                    i--;
                                    break;
                                }
                                showProgress = true;
                                break;
                            }
                            holdTimers[obj - 6] = 0;
                            message = GameScreen.helpStrings[56];
                            messageTimer = 6;
                            alert = true;
                            break;
                        }
                        holdTimers[obj - 6] = 0;
                        break;
                    case 20: // guard chasing the player
                        {
                            // Stops chasing and reverts to walking if there is no floor underneath
                            // or a wall lies ahead. Otherwise it turns to face the player and
                            // moves every frame except when counter & 15 is 0, which happens 3
                            // times in each 48-frame cycle.
                            int tile = getTile(posX[obj] + 9, posY[obj] + 32);
                            if (getTile(posX[obj] + 9 + 4 * param[obj], posY[obj] + 16) == 2) {
                                tile = 0;
                            }
                            if ((tile == 6 || tile == 7) && tick == 0) {
                                if (tile == 6) {
                                    posX[obj]--;
                                } else {
                                    posX[obj]++;
                                }
                            }
                            if (tile == 0) {
                                behaviour[obj] = 5;
                                break;
                            }
                            if (posX[obj] > posX[0]) {
                                param[obj] = -1;
                                transform[obj] = 8192;
                            } else {
                                param[obj] = 1;
                                transform[obj] = 0;
                            }
                            counter[obj]++;
                            if (counter[obj] > 47) {
                                counter[obj] = 0;
                            }
                            if ((counter[obj] & 0xf) != 0) {
                                posX[obj] += param[obj];
                            }
                            animTimer[obj]++;
                            if (animTimer[obj] > 2) {
                                animTimer[obj] = 0;
                                if (frame[obj] == 0) {
                                    if (enabled[obj]) {
                                        frame[obj] = 1;
                                        enabled[obj] = false;
                                    } else {
                                        frame[obj] = 2;
                                        enabled[obj] = true;
                                    }
                                } else {
                                    frame[obj] = 0;
                                }
                            }
                            // The chaser keeps its target only while the player stays in a wider
                            // view (64 pixels right or 48 pixels left); climbing or using the lift
                            // also ends the chase.
                            if (!inLift && !liftTravel && !onLadder && !onPole) {
                                // Lose sight of the player: back to walking
                                if (param[obj] == 1) {
                                    if (!intersectsPlayer(posX[obj], posX[obj] + 64, posY[obj] + 4, posY[obj] + 22)) {
                                        behaviour[obj] = 5;
                                        break;
                                    }
                                } else if (!intersectsPlayer(posX[obj] - 48, posX[obj] + 16, posY[obj] + 4, posY[obj] + 22)) {
                                    behaviour[obj] = 5;
                                    break;
                                }
                                // Touching the chaser sets timeUp: GameScreen ends the level as when the clock runs out.
                                if (intersectsPlayer(posX[obj], posX[obj] + width[obj], posY[obj] + 10, posY[obj] + height[obj])) {
                                    GameScreen.timeUp = true;
                                }
                                break;
                            }
                            behaviour[obj] = 5;
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    // Whether the rectangle x1..x2, y1..y2 overlaps the player's hit box
    boolean intersectsPlayer(int x1, int x2, int y1, int y2) {
        // Coordinates are edges, not a position and size, and all tests are strict, so shared
        // edges do not count. Normally the player's box is inset 6 pixels on each side, 3 at the
        // top and 2 at the bottom; in somersault frame 12 the insets are 5 on the sides and 6 at
        // the top and bottom.
        if (frame[0] != 12) {
            if (x1 < posX[0] + width[0] - 6 && x2 > posX[0] + 6 && y1 < posY[0] + height[0] - 2 && y2 > posY[0] + 3) {
                return true;
            }
        } else if (x1 < posX[0] + width[0] - 5 && x2 > posX[0] + 5 && y1 < posY[0] + height[0] - 6 && y2 > posY[0] + 6) {
            return true;
        }
        return false;
    }

    public void breakBlock(int index) {
        GameScreen.soundPlayer.playSound(7);
        // Clears the column one tile right of the object's x, in the five rows below its top row.
        // A row index outside the map stops the loop early, leaving the object's frame at 0.
        int column = posX[index] >> 3;
        int row = posY[index] >> 3;
        column++;
        tileColumn = column >> 1;
        tileNibble = column & 1;
        for (int r = row + 1; r < row + 6; r++) {
            tileIndex = r * 48 + tileColumn;
            if (tileIndex < 0 || tileIndex > 1391) {
                return;
            }
            tileValue = tileMap[tileIndex];
            if (tileNibble == 0) {
                tileValue &= 0xf;
            } else {
                tileValue &= 0xf0;
            }
            tileMap[tileIndex] = (byte) tileValue;
        }
        // Frame 1 marks the object as opened, which stops its case in update from firing again and
        // removes its bar from drawMiniMap.
        frame[index] = 1;
        if (objectType[index] == 6) {
            posX[index] += 8;
        } else {
            posX[index] += 11;
        }
    }

    public static int randomInt(int maxValue) {
        // The remainder of a random int by maxValue; loadLevel uses 1000 to draw the gate code.
        return Math.abs(random.nextInt()) % maxValue;
    }

    public void paint(Graphics graphics) {
        // Shade runs from 100 to 244 as pulse moves from 0 to 9, giving the pulsing colour of
        // markers and sight lines.
        int shade = 100 + (pulse << 4);
        if (liftTravel) {
            // Move the player towards the target floor
            liftScreenY = posY[0] - 5 - ((3 - targetFloor) * 56 + 16);
            if (liftScreenY > 0) {
                posY[0]--;
                liftScreenY--;
                if (liftScreenY > 0) {
                    posY[0]--;
                    liftScreenY--;
                }
            }
            if (liftScreenY < 0) {
                posY[0]++;
                liftScreenY++;
                if (liftScreenY < 0) {
                    posY[0]++;
                    liftScreenY++;
                }
            }
            if (liftScreenY == 0) {
                liftTravel = false;
                doorClosing = true;
                inLift = true;
                liftMoving = true;
                sprites[0].visible = 1;
            }
        }
        if ((liftEntering || inLift) && !liftTravel) {
            // Lift doors are drawn in screen space; the extra 24 on y is the same screen offset
            // used for every sprite below.
            liftScreenX = liftX[levelNumber] - camX - 8;
            if (!liftMoving) {
                // The doors stand at the floor the player entered from until liftMoving is set,
                // then at the target floor.
                liftScreenY = (3 - currentFloor) * 56 + 22 - camY + 24;
            } else {
                liftScreenY = (3 - targetFloor) * 56 + 22 - camY + 24;
            }
            doorSprite.setFrame(1);
            doorSprite.setPosition((short) (liftScreenX + 3), (short) liftScreenY);
            doorSprite.paint(graphics);
            doorSprite.setPosition((short) (liftScreenX + 8), (short) liftScreenY);
            doorSprite.paint(graphics);
            // Before the player is inside, the front panels are drawn here behind the objects. On
            // entry doorOffset shrinks from 5 to 0, then the player is placed in the shaft and the
            // inLift block below takes over; on exit it grows back to 5 and ends the lift use.
            if (!inLift) {
                doorSprite.setFrame(0);
                doorSprite.setPosition((short) (liftScreenX + 3), (short) liftScreenY);
                doorSprite.frameWidth = (short) doorOffset;
                doorSprite.offset = 5 - doorOffset;
                doorSprite.paint(graphics);
                doorSprite.setPosition((short) (liftScreenX + 8 + 5 - doorOffset), (short) liftScreenY);
                doorSprite.offset = 0;
                doorSprite.paint(graphics);
                doorSprite.frameWidth = 5;
                if (doorClosing) {
                    doorOffset--;
                    if (doorOffset < 0) {
                        doorOffset = 0;
                        inLift = true;
                        posX[0] = (short) (liftX[levelNumber] - 10);
                        doorClosing = false;
                    }
                } else {
                    doorOffset++;
                    if (doorOffset > 5) {
                        doorOffset = 5;
                        liftEntering = false;
                        liftMoving = false;
                        doorClosing = true;
                    }
                }
            }
        }
        // Terminal progress bar
        if (showProgress) {
            // The bar's frame is 17 pixels wide and its fill grows one pixel per 8 frames held,
            // reaching 15 pixels at 120 frames.
            graphics.setClip(0, 0, 176, 208);
            int barX = terminalRects[activeTerminal][0] - camX;
            int barY = terminalRects[activeTerminal][1] - camY;
            graphics.setColor(255, 255, 255);
            graphics.fillRect(barX - 1, barY, 17, 8);
            graphics.setColor(255, 0, 0);
            graphics.fillRect(barX, barY + 2, holdTimers[activeTerminal] >> 3, 4);
        }
        int exitX = exitRect[0] - camX;
        int exitY = exitRect[1] - camY + 24;
        // The exit outline is only drawn when its corner falls inside the visible area. The arrow
        // blinks with the rising half of the pulse cycle once the exit is open.
        if (exitX < 176 && exitX > -24 && exitY > 0 && exitY < 180) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(shade, 255, shade);
            graphics.drawRect(exitX, exitY, exitRect[2] - exitRect[0], exitRect[3] - exitRect[1]);
            if (exitOpen && pulseStep == 1) {
                exitArrow.setPosition((short) (exitX + (exitRect[2] - exitRect[0] >> 1) - 4), (short) (exitY - 8));
                exitArrow.paint(graphics);
            }
        }
        if (levelNumber == 4) {
            for (int k = 0; k < 2; k++) {
                int rx = terminalRects[k][0] - camX;
                int ry = terminalRects[k][1] - camY + 24;
                if (rx < 176 && rx > -16 && ry > 0 && ry < 160) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(shade, 255, shade);
                    graphics.drawRect(rx, ry, terminalRects[k][2] - terminalRects[k][0], terminalRects[k][3] - terminalRects[k][1]);
                }
            }
        }
        // Drawing order follows ord, so higher layers and lower-standing objects are painted over
        // the rest.
        for (int l = 0; l < ordSize; l++) {
            byte obj = ord[l];
            int sx = posX[obj] - camX;
            int sy = posY[obj] - camY;
            if (obj == 0) {
                // Blink while hurt
                if (hurtTimer > 0 && (hurtTimer & 0xf) > 7) {
                    continue;
                }
                if (alert) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(255, shade, shade);
                    graphics.setFont(GameScreen.smallFont);
                    graphics.drawChar('!', sx + 10, sy + 20, Graphics.HCENTER | Graphics.BASELINE);
                }
            }
            // Objects more than 160 pixels down or fully above the view are marked off screen and
            // frozen in update. Types 2 to 5 keep an extra 30-pixel margin on both sides, so
            // guards keep moving just beyond the edges.
            if (sy <= 160 && sy >= -height[obj]) {
                byte type = objectType[obj];
                if (type > 1 && type < 6) {
                    if (sx < -width[obj] - 30 || sx > 206) {
                        onScreen[obj] = false;
                        continue;
                    }
                } else if (sx < -width[obj] || sx > 176) {
                    onScreen[obj] = false;
                    continue;
                }
                onScreen[obj] = true;
                sprites[type].setPosition((short) sx, (short) (sy + 24));
                // Type 5 guards have 3 frames per direction and the player 16, so a nonzero
                // transform moves to the second set of frames.
                if (type != 5 && type != 0) {
                    sprites[type].setFrame(frame[obj]);
                } else if (type == 5) {
                    sprites[type].setFrame(frame[obj] + (transform[obj] == 0 ? 0 : 3));
                } else {
                    sprites[type].setFrame(frame[obj] + (transform[obj] == 0 ? 0 : 16));
                }
                sprites[type].transform = transform[obj];
                sprites[type].paint(graphics);
                if (type == 4) {
                    // Sight lines of the turning guard
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(255, shade, shade);
                    if (transform[obj] == 0) {
                        graphics.drawLine(sx + 5, sy + 5 + 24, sx - 22, sy + 24 + 25);
                        graphics.drawLine(sx + 5, sy + 5 + 24, sx - 2, sy + 24 + 45);
                    } else {
                        graphics.drawLine(sx + 10, sy + 5 + 24, sx + 38, sy + 24 + 25);
                        graphics.drawLine(sx + 10, sy + 5 + 24, sx + 18, sy + 24 + 45);
                    }
                } else if (type == 5) {
                    graphics.setClip(0, 0, 176, 208);
                    // A walking guard's lines use the shaded yellow and the range it spots with; a
                    // chasing guard's lines use the shaded red and the longer chase range.
                    if (behaviour[obj] == 5) {
                        graphics.setColor(255, 255, shade);
                        if (transform[obj] == 0) {
                            graphics.drawLine(sx + 12, sy + 6 + 24, sx + 48, sy + 4 + 24);
                            graphics.drawLine(sx + 12, sy + 6 + 24, sx + 48, sy + 24 + 22);
                        } else {
                            graphics.drawLine(sx + 6, sy + 6 + 24, sx - 32, sy + 4 + 24);
                            graphics.drawLine(sx + 6, sy + 6 + 24, sx - 32, sy + 24 + 22);
                        }
                    } else {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(255, shade, shade);
                        if (transform[obj] == 0) {
                            graphics.drawLine(sx + 12, sy + 6 + 24, sx + 64, sy + 4 + 24);
                            graphics.drawLine(sx + 12, sy + 6 + 24, sx + 64, sy + 24 + 22);
                        } else {
                            graphics.drawLine(sx + 6, sy + 6 + 24, sx - 48, sy + 4 + 24);
                            graphics.drawLine(sx + 6, sy + 6 + 24, sx - 48, sy + 24 + 22);
                        }
                    }
                } else if (type > 7 && type < 16) {
                    // Type 15 items show a square growing and shrinking with the pulse. Other item
                    // types get itemMarker centred over them on the rising half of the cycle.
                    if (type == 15) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(255, 255, 0);
                        graphics.drawRect(sx + (8 - pulse), sy + 24 + (8 - pulse), pulse << 1, pulse << 1);
                    } else if (pulseStep == 1) {
                        itemMarker.setPosition((short) (sx + (width[obj] - 32 >> 1)), (short) (sy + 6));
                        itemMarker.paint(graphics);
                    }
                }
            } else {
                onScreen[obj] = false;
            }
        }
        // The front panels are drawn after the objects while the player is inside, so they cover
        // the player. They shrink to 0, then grow back to 5 with the player hidden, and one frame
        // later travel starts and control passes to GameScreen's lift state.
        if (inLift && !liftTravel) {
            doorSprite.setFrame(0);
            doorSprite.setPosition((short) (liftScreenX + 3), (short) liftScreenY);
            doorSprite.frameWidth = (short) doorOffset;
            doorSprite.offset = 5 - doorOffset;
            doorSprite.paint(graphics);
            doorSprite.setPosition((short) (liftScreenX + 8 + 5 - doorOffset), (short) liftScreenY);
            doorSprite.offset = 0;
            doorSprite.paint(graphics);
            doorSprite.frameWidth = 5;
            // Inside the lift the doors close, then open with the player hidden; when fully open,
            // travel starts and stateLift lets the player choose the floor.
            if (doorClosing) {
                doorOffset--;
                if (doorOffset < 0) {
                    doorOffset = 0;
                    inLift = false;
                    liftEntering = true;
                    doorClosing = false;
                    posY[0] += 3;
                }
            } else {
                doorOffset++;
                if (doorOffset == 5) {
                    sprites[0].visible = 0;
                }
                if (doorOffset > 5) {
                    doorOffset = 5;
                    liftTravel = true;
                    inLift = false;
                    GameScreen.state = GameScreen.stateLift;
                }
            }
        }
        // Rising score popup
        if (showPopup) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(255, 255, shade);
            graphics.setFont(GameScreen.smallFont);
            graphics.drawString(scoreText, popupX - camX, popupY, Graphics.HCENTER | Graphics.BASELINE);
            // The popup rises 2 pixels per frame and disappears once it goes above y = 16.
            popupY -= 2;
            if (popupY < 16) {
                showPopup = false;
            }
        }
    }

    // Tile type (4 bits) at pixel position x, y; two tiles are packed per byte
    public int getTile(int x, int y) {
        // The +1 shifts the grid one column, matching the (column - 1) * 8 used when spawning. For
        // x = 20 and y = 40 the column is 3, giving byte 5 * 48 + 1 = 241 and its low nibble.
        // Out-of-range bytes read as 0, which is empty.
        int column = x >> 3;
        column++;
        tileColumn = column >> 1;
        tileNibble = column & 1;
        tileIndex = (y >> 3) * 48 + tileColumn;
        if (tileIndex >= 0 && tileIndex <= 1391) {
            tileValue = tileMap[tileIndex];
            if (tileNibble == 0) {
                // The byte is sign-extended, so the high nibble is shifted down and masked with
                // 0xf to get a value from 0 to 15.
                tileValue >>= 4;
            }
            tileValue &= 0xf;
            return tileValue;
        }
        return 0;
    }

    public void drawMiniMap(Graphics g) {
        // The minimap uses 3 pixels per tile, so the 96 by 29 tile grid fills the 288 by 87
        // background exactly.
        g.setColor(4210890);
        g.fillRect(0, 0, 288, 87);
        for (int i = 0; i < 29; i++) {
            for (int j = 0; j < 96; j++) {
                tileColumn = j >> 1;
                tileNibble = j & 1;
                tileIndex = i * 48 + tileColumn;
                if (tileIndex >= 0 && tileIndex <= 1391) {
                    tileValue = tileMap[tileIndex];
                    if (tileNibble == 0) {
                        tileValue >>= 4;
                    }
                    tileValue &= 0xf;
                    // Tiles 0, 4 and 5 are left blank; poles and ladders (1 and 3) get one colour
                    // and all other tiles another.
                    if (tileValue != 0 && tileValue != 4 && tileValue != 5) {
                        if (tileValue != 1 && tileValue != 3) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(16776960);
                        }
                        g.fillRect(j * 3, i * 3, 3, 3);
                    }
                }
            }
        }
        g.setColor(9408399);
        for (int l = 0; l < ordSize; l++) {
            byte obj = ord[l];
            // Unopened blocks and gates appear as 3 by 15 bars, five tiles tall, like the five
            // rows breakBlock clears.
            if ((behaviour[obj] == 6 || behaviour[obj] == 10) && frame[obj] == 0) {
                g.fillRect((posX[obj] >> 3) * 3 + 3, (posY[obj] >> 3) * 3 + 3, 3, 15);
            }
        }
        g.setColor(16711680);
        // The player marker is 3 by 12 and the exit marker 6 by 6, both placed by shifting pixel
        // positions to tiles and scaling by 3.
        g.fillRect((posX[0] >> 3) * 3 + 3, (posY[0] >> 3) * 3, 3, 12);
        g.setColor(65280);
        g.fillRect((exitRect[0] >> 3) * 3 + 3, (exitRect[1] >> 3) * 3, 6, 6);
    }

    public void onPlayerHit() {
        // Hits are ignored while invincible or climbing a ladder or pole. Otherwise the hurt timer
        // restarts at 100 frames and GameScreen switches to its caught state, with its death timer
        // reset.
        if (!invincible && !onLadder && !onPole) {
            GameScreen.deathTimer = 0;
            GameScreen.frameFrozen = false;
            hurtTimer = hurtDuration;
            GameScreen.state = GameScreen.stateCaught;
        }
    }
}
