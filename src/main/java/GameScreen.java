/*
 * Runs a MIDP full-screen game on its own thread, as a state machine kept in the static state
 * field: run() advances one step of the current state per frame, and paint() draws whatever that
 * state and the shared fields describe. Key events only record keyDown and lastKey, and run()
 * polls them each frame, so input is level-triggered and throttled by the inputCooldown and
 * pressCooldown counters. The constructor must run first because it loads helpStrings, which every
 * screen indexes. loadGameAssets() is then called from the title state before scene, sprites or
 * fonts are touched. Progress, high scores and settings persist through syncRecordStore, and menu
 * and brief text is read on demand by loadText.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run() can drive the frame loop on a separate thread while the canvas
 * receives paint and key callbacks; most fields are plain state shared between those two paths
 * without locking.
 */
public class GameScreen extends FullCanvas implements Runnable {
	Snatch midlet = null;

	/**
	 * Two persisted settings, stored in record bytes 51 and 52; the options menu can flip only
	 * toggles[0], and its value picks which label is appended to that menu's second line.
	 */
	static boolean[] toggles = { true, true };
	int spareValue = 0;
	public static boolean debugEnabled = false;
	static DirectGraphics directGraphics = null;
	/**
	 * Loop flag for run(); it is cleared only when the exit entry of the main menu is confirmed.
	 */
	public boolean running;
	boolean started = false;
	boolean paused = false;
	/**
	 * Set by keyPressed and cleared by any keyReleased, so a held key reads as pressed on every
	 * frame until some key is released.
	 */
	boolean keyDown;
	boolean debugFlag;
	/**
	 * Last key code pressed; it is not cleared on release, so checks on it are always paired with
	 * keyDown.
	 */
	int lastKey;
	int stepCounter;
	/**
	 * Static so other classes can reach the tile view; it is created in the constructor with a
	 * back-reference to this screen.
	 */
	static TileScroller mapView = null;
	/**
	 * Stays null until loadGameAssets() runs on the second title frame, so no state before that
	 * may touch it.
	 */
	LevelScene scene = null;
	static SoundPlayer soundPlayer = null;
	int spareCounter;
	int bufferIndex;
	long nowMillis = 0;
	/**
	 * Target frame period in milliseconds; run() sets it to 120 during the opening fade and 50
	 * from the title onward, and sleeps only the part the frame's work did not use.
	 */
	int frameDelayMs = 40;
	static Sprite backdrop = null;
	static Sprite foreground = null;
	Sprite iconStrip = null;
	NumberSprite counterPanel = null;
	static boolean levelStarted;
	int lightMax = 128;
	/**
	 * Colour argument passed to the wipe drawing calls; it is set to 0 or 8400 depending on which
	 * screen starts the wipe.
	 */
	int wipeColor = 128;
	/**
	 * Frame counter reused by the opening fade (0 to 47) and by each wipe half (0 to 8); every
	 * state change that starts an animation resets it to 0.
	 */
	int animFrame = 0;
	int wipeMode = 0;
	/**
	 * Wall-clock time of the previous frame, used to add real elapsed milliseconds to elapsedMs
	 * while the countdown runs.
	 */
	long lastTick = 0;
	int elapsedMs = 0;
	/**
	 * The countdown in run() advances only while this is true, whatever state the loop is in, so
	 * it keeps running in map view opened from play.
	 */
	static boolean timerActive = false;
	/**
	 * Remaining level time as two signed bytes; startLevel overwrites the initial values with
	 * levelDuration and zero seconds.
	 */
	byte seconds = 15;
	byte minutes = 15;
	/**
	 * Set when the countdown passes zero; the play branch of run() turns it into a lost life on
	 * its next frame.
	 */
	static boolean timeUp = false;
	/**
	 * Set by paint after it renders the frozen frame for the caught or transition screen; run()
	 * waits for it before moving on.
	 */
	static boolean frameFrozen;
	/**
	 * False only while the last key held is one of the upward keys during play; every other key,
	 * and no key, sets it back to true.
	 */
	static boolean dirKeyReleased = true;
	static Font smallFont = null;
	static Font normalFont = null;

	/**
	 * State codes held in state: run() dispatches on them each frame and paint() chooses what to
	 * draw from them.
	 */
	final int stateInit = -1;
	final int stateTitle = 0;
	final int statePlay = 1;
	final int stateWipeOut = 2;
	final int stateWipeIn = 3;
	final int stateSettings = 4;
	final int stateMenu = 5;
	final int stateBrief = 6;
	static final int stateCaught = 7;
	final int stateTransition = 8;
	static final int stateLift = 9;
	static final int stateKeyEntry = 10;
	static final int stateLoss = 11;
	static final int stateResults = 12;
	final int stateVictory = 13;
	final int stateRanking = 14;
	static final int stateTargetMissed = 15;
	static final int stateCaption = 16;
	static final int stateMapView = 20;

	/**
	 * Static so other classes can switch the screen state; run() reads it at every branch, so a
	 * change takes effect within the same frame unless a continue skips ahead.
	 */
	static int state;
	/**
	 * Destination applied when the two wipe halves finish; nextSubState becomes menuChoice only
	 * when that destination is stateMenu.
	 */
	int nextState;
	int nextSubState;

	final int menuPlay = 0;
	final int menuHelp = 1;
	final int menuScores = 2;
	final int menuSound = 3;
	final int menuExit = 4;
	final int menuBack = 5;
	/**
	 * Selects which menu screen stateMenu shows: 0 main list, 1 in-game list, 2 options, 3
	 * two-page text, 4 single text page, 5 score table.
	 */
	int menuChoice;
	int menuCursor;
	/**
	 * Menu to return to after the options, help or text screens; 0 when they were opened from the
	 * main menu, 1 from the in-game menu.
	 */
	int menuReturn;
	/**
	 * Number of lines that loadText reads and paint draws; in brief mode it is 1 while reading and
	 * loadText then sets it to 3 for drawing.
	 */
	int itemCount;

	/**
	 * Sub-step of the current state, reset to 0 whenever a wipe ends; in stateMenu, 0 sets up a
	 * screen and 1 handles cursor input.
	 */
	static int phase;
	int textY;
	int lineSpacing;
	int accentColor;
	boolean centerText;
	boolean highlightFirst;
	String[] lines = new String[20];
	/**
	 * Frames before the next navigation key is accepted; both cooldowns count down only in
	 * non-play states.
	 */
	int inputCooldown;
	final int maxOptions = 3;
	/**
	 * Frames before confirmPressed can succeed again; it is reloaded to 5 on each accepted press.
	 */
	int pressCooldown;
	final int maxShake = 5;
	/**
	 * When true, finishing the brief returns to the in-game menu instead of going on to the level
	 * caption.
	 */
	boolean briefFromMenu;
	/**
	 * Cleared whenever a menu screen changes; paint() then skips drawing the text for one frame
	 * and sets it back to true.
	 */
	boolean menuReady;
	int[] frameTable = { 0, 5, 0, 53, 50, 53, 53, 63 };
	int[] timeTable = { 0, 35, 40, 35, 35, 57 };
	int[] offsetTable = { 0, 36, 40, 35 };

	/**
	 * Guards loadText so it reads the resource once per screen; code that needs new text clears it
	 * first.
	 */
	boolean textLoaded = false;
	boolean showHint = false;
	boolean useSmallFont = true;
	String hintText;
	int hintColor = 0xff6060;
	int hintY;
	/**
	 * Frame counter for the blinking hint; each screen draws the hint only in the low part of the
	 * counter's cycle.
	 */
	int hintBlink = 0;
	int pulseLimit = 5;

	/**
	 * Counts frames of the caught sequence once the frame is frozen: the sound plays at 3, and
	 * past 19 the time penalty is applied and play resumes.
	 */
	static int deathTimer;
	/**
	 * Two names from helpStrings indexed by (level - 1) >> 1, so levels 1 and 2 use entry 0 and
	 * levels 3 and 4 use entry 1.
	 */
	String[] levelNames;
	int codeValue;
	/**
	 * Three entered digits, most significant first; they and digitPos are static and keep their
	 * values between keypad sessions.
	 */
	static int[] codeDigits = { 0, 0, 0 };
	static int digitPos = 0;
	/**
	 * After a wrong three-digit code, guessActive shows a hint and guessNegative picks which one:
	 * true when the entry was below scene.gateCode.
	 */
	static boolean guessActive = false;
	boolean guessNegative = false;
	int spareIndex;
	int rankTier;
	String[] rankLabels;
	/**
	 * Six slots for five shown entries: when a new score is inserted, the lowest entry shifts into
	 * index 5 and is then neither shown nor saved.
	 */
	String[] highScoreNames = { "Ace..", "Bolt.", "Comet", "Dash.", "Echo.",
			"a" };

	/**
	 * Parallel to highScoreNames; index 4 is the score a total must beat to enter the name screen.
	 */
	int[] highScores = { 60000, 50000, 40000, 30000, 15000, 0 };
	/**
	 * Name being entered on the ranking screen; '.' marks an empty letter and each slot cycles
	 * through '.' and 'a' to 'z'.
	 */
	char[] nameChars = new char[5];
	int nameIndex;
	static int bonus = 0;
	static int score = 0;
	static int lives = 5;
	static int level = 1;
	int totalScore;
	/**
	 * Starting minutes per level, indexed by level - 1; level 3, for example, starts at 20:00.
	 */
	byte[] levelDuration = { 12, 17, 20, 17 };
	static boolean flashing;
	/**
	 * Frames the last-minute warning stays on screen; paint decrements it while flashing, and
	 * startLevel resets it to 128, so the warning can run only once per level.
	 */
	static int flashTimer;
	/**
	 * Text key used by loadText for each level's brief, indexed by level - 1.
	 */
	int[] briefTable = { 5, 6, 7, 8 };
	/**
	 * Character index in the brief string where the next page starts; loadText saves it after
	 * filling three lines.
	 */
	int wrapOffset;
	boolean morePages;
	/**
	 * Key sequence checked on the title screen; keyHits counts how many entries have matched in
	 * order.
	 */
	int[] keyCodeTable = { KEY_POUND, KEY_NUM3, KEY_NUM2, KEY_NUM0 };
	int keyHits = 0;
	/**
	 * A camera pan to the opened exit and back: panStep 0 to 19 aims at panStartX and panStartY,
	 * 20 to 26 aims back at the player, and then play resumes.
	 */
	static boolean panning = false;
	static int panStartX;
	static int panStartY;
	static int panStep;
	/**
	 * Cleared each play frame before the pan advances; while it is true the pan step does not
	 * advance.
	 */
	static boolean panBlocked;
	/**
	 * When true, scrolling eases toward the target in capped steps; when false, the pan jumps the
	 * view with initView at steps 0 and 20.
	 */
	static boolean fastPan;
	/**
	 * Checkpoint values written to the record by startLevel and read back by
	 * syncRecordStore(true); restoreSave uses them only when hasSave is set.
	 */
	int savedLevel = 1;
	int savedLives = 5;
	int savedScore = 0;
	boolean hasSave = false;
	Image logo = null;
	/**
	 * Off-screen image of 288 by 87 pixels that scene.drawMiniMap draws into; map view shows it at
	 * x = sceneX, which is clamped to -112 (176 - 288) through 0.
	 */
	Image sceneBuffer = null;
	Graphics sceneGraphics = null;
	int sceneX = 0;
	Image shadow = null;
	/**
	 * Top-left tile of the view chosen at the start of each pan leg, placed 8 tiles up and left of
	 * the target pixel position.
	 */
	int panTileX;
	int panTileY;
	int spinPhase = 0;
	boolean pendingRedraw = false;
	int textAnchor;
	int textX;
	int spriteRow;
	int loopIndex;
	int logoX;
	int logoY;
	/**
	 * Pulse value that bounces between 0 and 15 by bobStep, reversing at either end; it drives the
	 * text brightness of menus and dialogs.
	 */
	int bobOffset = 0;
	int bobStep = 1;
	public static String[] helpStrings;

	/**
	 * Builds only what the opening fade and title need; gameplay assets wait for loadGameAssets()
	 * so the logo can show first.
	 */
	public GameScreen(Snatch snatch) {
		midlet = snatch;
		// Must come first: the next lines copy helpStrings entries 0 to 5 into levelNames and
		// rankLabels.
		loadHelpStrings();
		levelNames = new String[2];
		levelNames[0] = helpStrings[0];
		levelNames[1] = helpStrings[1];

		rankLabels = new String[4];
		rankLabels[0] = helpStrings[2];
		rankLabels[1] = helpStrings[3];
		rankLabels[2] = helpStrings[4];
		rankLabels[3] = helpStrings[5];

		// The tile view exists before any other asset because the title background is drawn
		// through it.
		mapView = new TileScroller();
		mapView.game = this;
		mapView.drawBackground("/Title");
		try {
			// A failed logo load is ignored, leaving logo null for the opening fade that draws it.
			logo = Image.createImage("/Logo.png");
			System.gc();
		} catch (Exception e) {
		}

		state = stateInit;
	}

	/**
	 * Called once by run() on the second title frame, after the title has been painted once; it
	 * creates the scene, sprites, fonts and mini-map buffer that later states use.
	 */
	public void loadGameAssets() {
		// Reads the stored record first, so the saved checkpoint, high scores and settings are in
		// place before any menu shows them.
		syncRecordStore(true);

		soundPlayer = new SoundPlayer();
		soundPlayer.playSound(0);

		System.gc();
		scene = new LevelScene();
		scene.gameRef = this;

		try {
			// The Sprite and NumberSprite constructors read one after another from this single
			// stream, so their order must match the layout of the resource.
			InputStream stream = getClass().getResourceAsStream("/Spr2.dat");
			backdrop = new Sprite(stream, 176, 2190);
			foreground = new Sprite(stream, 176, 452);
			// Placed at y 184, just below the 24 to 184 band that paint clips the play area to.
			foreground.setPosition((short) 0, (short) 184);
			counterPanel = new NumberSprite(stream, 6, 0, 4, 0, 18, 2, 161);
			iconStrip = new Sprite(stream, 4, 123);
			stream.close();
			stream = null;
			System.gc();
		} catch (Exception e) {
		}

		// Tile set 4 is also reloaded before every return to the main or score menus, so it is the
		// one used behind menu screens.
		mapView.loadWallTiles(4);
		System.gc();

		showHint = false;
		inputCooldown = 3;
		pressCooldown = 5;
		normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		// The buffer's Graphics is taken once and kept in sceneGraphics, which scene.drawMiniMap
		// draws into.
		sceneBuffer = Image.createImage(288, 87);
		try {
			shadow = Image.createImage("/shadow.png");
		} catch (Exception e) {
		}
		sceneGraphics = sceneBuffer.getGraphics();
	}

	/**
	 * Chooses between the checkpoint and a fresh game of 5 lives, level 1 and zero score; the main
	 * menu clears hasSave first and reloads the record only for its second option, so the first
	 * option always starts fresh.
	 */
	public void restoreSave() {
		if (hasSave) {
			lives = savedLives;
			level = savedLevel;
			totalScore = savedScore;
		} else {
			lives = 5;
			level = 1;
			totalScore = 0;
		}

		timerActive = false;
		// Clearing hasSave means a later call starts fresh unless the record has been read again
		// in between.
		hasSave = false;
	}

	/**
	 * Resets all per-level state and loads the map and scene for the current level; run() calls it
	 * when a level's caption is confirmed and again on a retry after a lost life.
	 */
	public void startLevel() {
		fastPan = true;

		// Only levels after the first write a checkpoint, so a retry of level 2 with 4 lives
		// stores level 2 with those 4 lives and the current total.
		if (level > 1) {
			savedLives = lives;
			savedLevel = level;
			savedScore = totalScore;
			syncRecordStore(false);
		}

		panning = false;
		flashing = false;
		flashTimer = 128;

		// Tiles, map and scene all load from the current level number, for example "/Lev" plus 3
		// for level 3.
		mapView.loadWallTiles(level);
		mapView.loadMap("/Lev", level);
		scene.loadLevel("/Lev" + level);

		stepCounter = 8;
		timeUp = false;
		bonus = 0;
		score = 0;
		// For example, level 2 starts the clock at 17:00 from levelDuration[1].
		minutes = levelDuration[level - 1];
		seconds = 0;
		levelStarted = true;
		sceneX = 0;
		System.gc();

		// The scene message is shown under the play area for 60 paints, since paint decrements
		// messageTimer on each draw.
		if (level > 1) {
			scene.message = helpStrings[6];
			scene.messageTimer = 60;
		}
	}

	/**
	 * Returns true at most once per press window: the confirm key must be held and pressCooldown
	 * zero, and success reloads the cooldown to 5 non-play frames.
	 */
	public boolean confirmPressed() {
		if (keyDown && (lastKey == KEY_NUM5 || lastKey == -5) && pressCooldown == 0) {
			pressCooldown = 5;
			return true;
		}
		return false;
	}

	/**
	 * Fills lines from the resource: after one leading byte, it skips skipTable[key] UTF strings
	 * and then reads itemCount strings. Without wrap, each string becomes one line. With wrap, one
	 * string is word-wrapped from wrapOffset into three lines of at most 174 pixels each.
	 */
	public void loadText(int key, boolean wrap) {
		// Screens call this every frame, so the flag turns the repeated calls into one read per
		// screen.
		if (textLoaded)
			return;

		try {
			char[] buffer = new char[550];
			byte[] skipTable = { 0, 8, 14, 23, 37, 49, 50, 51, 52, 53 };

			int index = 0;
			int segmentIndex = 0;
			int segmentStart = 0;
			int segmentLen = 0;
			int length = 0;
			boolean isEndOfString;
			DataInputStream inputStream = new DataInputStream(
					getClass().getResourceAsStream("/Texts.bin"));

			// The leading byte is read and discarded before the strings are skipped.
			inputStream.readByte();

			// Each key starts a fixed number of strings into the resource, so each screen's block
			// follows the blocks before it.
			for (int skipIdx = 0; skipIdx < skipTable[key]; skipIdx++) {
				DataInputStream.readUTF(inputStream);
			}

			for (int l = 0; l < itemCount; l++) {
				String raw = DataInputStream.readUTF(inputStream);
				buffer = raw.toCharArray();

				length = raw.length();
				// In brief mode itemCount is 1, so only one string is read and it is paged by
				// wrapOffset.
				if (wrap) {
					isEndOfString = false;
					segmentIndex = 1;
					index = wrapOffset;
					segmentLen = 0;
					segmentStart = 0;
					// split the text into lines that fit the screen width
					while (!isEndOfString) {
						// Grows segmentIndex from the current line start to the next space, so
						// candidates always end on a word boundary.
						while (buffer[index + segmentIndex] != ' ') {
							segmentIndex++;
						}

						// If the text up to this space fits in 174 pixels, it becomes the best
						// line so far and the scan moves past the space; otherwise the last
						// fitting length is emitted as a line and the next line starts there, with
						// the space at its front.
						if (normalFont.charsWidth(buffer, index, segmentIndex) <= 174) {
							segmentLen = segmentIndex;
							segmentIndex++;
						} else {
							// For example, if the first 28 characters fit and the next word would
							// overflow, lines[0] gets those 28 characters and index advances to
							// 28.
							String segment = new String(buffer, index, segmentLen);
							lines[segmentStart] = segment;
							segmentIndex = 1;
							index += segmentLen;
							segmentLen = 0;
							segmentStart++;
						}

						// When the end of the string is reached, the remainder becomes the last
						// line and the rest are blanked. morePages is cleared so stateBrief knows
						// the brief has no more pages.
						if (index + segmentIndex >= length) {
							lines[segmentStart] = new String(buffer, index,
									segmentIndex - 1);
							lines[segmentStart + 1] = "";
							lines[segmentStart + 2] = "";
							segmentStart = 3;
							morePages = false;
						}

						// Three lines make one page; wrapOffset records where the next confirm
						// will resume.
						if (segmentStart >= 3) {
							wrapOffset = index;
							isEndOfString = true;
						}
					}
				} else {
					// Non-wrapped text places string l into lines[l], so the resource's strings
					// map one to one onto screen rows.
					lines[l] = new String(buffer, 0, length);
					System.gc();
				}
			}

			inputStream.close();
			inputStream = null;
			buffer = null;
			skipTable = null;
			System.gc();
			// After a wrapped page the screen draws three rows, the page plus any blank padding.
			if (wrap) {
				itemCount = 3;
			}

			textLoaded = true;
		} catch (Exception e) {
			System.out.println("Error in loading: " + key + " : " + e);
		}
	}

	/**
	 * Game loop: it advances the clock, runs one step of the current state, repaints, then sleeps
	 * out the rest of frameDelayMs. statePlay is live play. Every other state is a menu or screen
	 * handled in the first branch.
	 */
	public void run() {
		running = true;
		keyDown = false;
		state = stateInit;
		System.gc();
		Thread.yield();
		int frameCounter = 0;
		animFrame = 0;

		while (running) {
			// Frame start time; it is reused at the end of the loop as the time this frame took.
			nowMillis = System.currentTimeMillis();

			// The first active frame only records lastTick, so time spent with the timer off is
			// never counted once it resumes.
			if (timerActive && lastTick != 0) {
				elapsedMs = (int) (elapsedMs + (nowMillis - lastTick));
				lastTick = nowMillis;
				// Whole seconds are taken from the accumulator and the remainder kept, so 1030 ms
				// drops one second and carries 30 ms into the next.
				if (elapsedMs > 1000) {
					elapsedMs -= 1000;
					seconds--;
					// A seconds underflow borrows a minute, and a minutes underflow clamps the
					// clock at 0:00 and flags time up.
					if (seconds < 0) {
						seconds = 59;
						minutes--;
						if (minutes < 0) {
							minutes = 0;
							seconds = 0;
							timeUp = true;
						} else if (minutes < 1 && flashTimer > 0 && !flashing) {
							// Fires when the clock first drops below one minute, for example from
							// 1:00 to 0:59: it starts the warning, opens the exit, and pauses the
							// timer while the camera pans to the exit.
							flashing = true;
							scene.exitOpen = true;
							panning = true;
							panStep = 0;
							panStartX = scene.exitRect[0];
							panStartY = scene.exitRect[1];
							timerActive = false;
						}
					}
				}
			} else {
				// While the timer is inactive, lastTick follows the current time so paused time is
				// dropped.
				lastTick = nowMillis;
			}

			// Menu and screen states; the cooldowns tick only here, so they stay frozen during
			// play.
			if (state != statePlay) {
				if (inputCooldown > 0) {
					inputCooldown--;
				}
				if (pressCooldown > 0) {
					pressCooldown--;
				}

				// The fade runs animFrame from 0 to 47 at 120 ms per frame, and the frame after it
				// ends switches to the title with the 50 ms period.
				if (state == stateInit) {
					// The continue skips this frame's repaint and sleep, so the title starts
					// straight away.
					if (frameCounter != 0) {
						frameCounter = 0;
						state = stateTitle;
						animFrame = 0;
						frameDelayMs = 50;
						continue;
					} else {
						frameDelayMs = 120;
						if (animFrame < 47) {
							animFrame++;
						} else {
							frameCounter = 1;
						}
					}
				}

				if (state == stateTitle) {
					// Title frame 0 only moves to 1 so the title is painted once before the slow
					// asset load on frame 1.
					if (frameCounter == 1) {
						loadGameAssets();
						showHint = true;
						hintText = helpStrings[7];
						hintY = 204;
						useSmallFont = false;
						frameCounter = 2;
					} else if (frameCounter == 0) {
						frameCounter = 1;
					} else {
						// hidden key sequence on the title screen
						if (keyDown && !scene.invincible) {
							// A key that matches the entry before the current one, such as one
							// still held across frames, is tolerated; any other key leaves the
							// count unchanged instead of resetting it.
							boolean repeated = false;
							if (keyHits > 0
									&& keyCodeTable[keyHits - 1] == lastKey)
								repeated = true;

							if (keyCodeTable[keyHits] == lastKey || repeated) {
								if (!repeated)
									keyHits++;
								// The fourth matched key makes the player invincible and plays a
								// confirmation sound.
								if (keyHits > 3) {
									scene.invincible = true;
									soundPlayer.playSound(3);
								}
							}
						}

						// The title leaves through a wipe to the main menu, with a random wipe
						// pattern.
						if (confirmPressed()) {
							state = stateWipeOut;
							wipeMode = LevelScene.randomInt(2);
							nextState = stateMenu;
							nextSubState = 0;
							animFrame = 0;
							showHint = false;
							continue;
						}

					}
				}
				// stateWipeOut and stateWipeIn are two 8-frame transition animations played in
				// sequence. After them the state switches to nextState, with nextSubState as the
				// menu to open.
				if (state == stateWipeOut) {
					// The frame is drawn before animFrame is incremented, so frames 0 to 7 are
					// shown and the eighth call switches halves.
					if (animFrame >= 8) {
						animFrame = 0;
						state = stateWipeIn;
						continue;
					}
					mapView.drawGrid(wipeColor, animFrame, wipeMode);
					animFrame += 1;
				}
				if (state == stateWipeIn) {
					if (animFrame >= 8) {
						animFrame = 0;
						state = nextState;
						// Only a menu destination takes nextSubState; every destination starts
						// with phase, menuCursor and textLoaded reset.
						if (state == stateMenu) {
							menuChoice = nextSubState;
						}
						phase = 0;
						menuCursor = 0;
						textLoaded = false;
						continue;
					}
					mapView.drawPattern(animFrame, wipeMode, wipeColor);
					animFrame += 1;
				}
				if (state == stateMenu) {
					// Phase 0 sets up the chosen screen; the list screens 0, 1 and 2 then move to
					// phase 1 for cursor input, while screens 3, 4 and 5 stay in the setup branch
					// and wait for a confirm there.
					if (phase != 1) {
						// Main menu: eight lines, the heading plus seven options, with the cursor
						// starting on the first option.
						if (menuChoice == 0) {

							phase = 1;
							showHint = true;
							hintText = helpStrings[8];
							hintY = 200;
							useSmallFont = false;
							centerText = true;
							highlightFirst = true;

							itemCount = 8;
							textY = 25;
							lineSpacing = 20;
							menuCursor = 1;
							accentColor = 0xffff50;
							loadText(0, false);
						}

						// The options label is appended only on the frame that loads the text, so
						// it is not added again on later frames.
						if (menuChoice == 2) {
							phase = 1;
							showHint = true;
							hintText = helpStrings[8];
							hintY = 200;
							useSmallFont = false;
							centerText = true;
							highlightFirst = true;

							itemCount = maxOptions;
							textY = 56;
							lineSpacing = 20;
							accentColor = 0xffff50;
							if (!textLoaded) {
								loadText(9, false);
								lines[1] = lines[1]
										+ (toggles[0] ? (helpStrings[9])
												: (helpStrings[10]));
							}
						}

						// In-game menu: six lines, reached from stateTransition and from a brief
						// opened from this menu.
						if (menuChoice == 1) {
							phase = 1;
							showHint = true;
							hintText = helpStrings[8];
							hintY = 200;
							useSmallFont = false;
							centerText = true;
							highlightFirst = true;

							itemCount = 6;
							textY = 46;
							lineSpacing = 20;
							menuCursor = 1;
							accentColor = 0xffff50;
							loadText(1, false);
						}

						if (menuChoice == 3) {
							// Two help pages: phase 0 shows centred text 3, and a confirm moves to
							// phase 2, which shows left-aligned text 4 until a confirm returns to
							// menuReturn.
							if (phase == 0) {
								showHint = true;
								hintText = helpStrings[11];
								hintY = 200;
								useSmallFont = false;
								centerText = true;
								highlightFirst = true;
								itemCount = 14;

								menuCursor = 0;
								textY = 30;
								lineSpacing = 12;
								loadText(3, false);
								if (confirmPressed()) {
									phase = 2;
									textLoaded = false;
								}
							} else {
								hintText = helpStrings[12];
								centerText = false;
								itemCount = 12;

								textY = 24;
								lineSpacing = 13;
								loadText(4, false);
								if (confirmPressed()) {
									menuReady = false;
									phase = 0;
									menuChoice = menuReturn;
									textLoaded = false;
								}
							}
						}

						if (menuChoice == 5) {
							showHint = true;
							hintText = helpStrings[12];
							hintY = 200;
							useSmallFont = false;
							centerText = true;
							highlightFirst = true;
							if (!textLoaded) {
								syncRecordStore(true);
								lines[0] = helpStrings[13];
								for (int z = 0; z < 5; z++) {
									lines[z + 1] = highScoreNames[z] + "....."
											+ highScores[z];
								}
								textLoaded = true;
							}
							itemCount = 6;
							menuCursor = 0;
							textY = 25;
							lineSpacing = 30;

							if (confirmPressed()) {
								menuReady = false;
								phase = 0;
								menuChoice = 0;
								textLoaded = false;
							}
						}

						// Single text page of nine lines; confirming returns to whichever menu
						// opened it.
						if (menuChoice == 4) {
							showHint = true;
							hintText = helpStrings[12];
							hintY = 200;
							useSmallFont = false;
							centerText = true;
							highlightFirst = true;
							itemCount = 9;

							menuCursor = 0;
							textY = 20;
							lineSpacing = 16;
							loadText(2, false);
							if (confirmPressed()) {
								menuReady = false;
								phase = 0;
								menuChoice = menuReturn;
								textLoaded = false;
							}
						}
					} else {
						// On a confirm the cursor is decremented, so the first option below the
						// heading becomes 0 for the checks that follow.
						if (confirmPressed()) {
							menuCursor--;
							menuReady = false;
							// Options screen: row 1 flips toggles[0] and stays, reloading the text
							// so the label updates; row 2 returns to menuReturn and writes the
							// record so the setting persists.
							if (menuChoice == 2) {
								phase = 0;
								textLoaded = false;
								if (menuCursor < 1) {
									if (toggles[menuCursor]) {
										toggles[menuCursor] = false;
									} else {
										toggles[menuCursor] = true;
									}
									menuCursor++;
								} else {
									menuChoice = menuReturn;
									syncRecordStore(false);
								}
								continue;
							}
							if (menuChoice == 1) {
								// In-game options map 0 to resume, 1 to options, 2 to help, 3 to
								// replay the brief, 4 to quit through a wipe to the main menu.
								if (menuCursor == 1) {
									menuChoice = 2;
									phase = 0;
									menuReturn = 1;
									textLoaded = false;
									menuCursor = 1;
									syncRecordStore(true);
								}
								if (menuCursor == 2) {
									menuChoice = 3;
									phase = 0;
									menuReturn = 1;
									textLoaded = false;
								}
								if (menuCursor == 3) {
									phase = 0;
									state = stateBrief;
									briefFromMenu = true;
									textLoaded = false;
									continue;
								}
								if (menuCursor == 4) {
									state = stateWipeOut;
									wipeMode = LevelScene.randomInt(2);
									nextState = stateMenu;
									nextSubState = 0;
									mapView.loadWallTiles(4);
									animFrame = 0;
									wipeColor = 0;
									showHint = false;
									textLoaded = false;
									continue;
								}
								// Resuming rebuilds the view at the current map position and
								// restarts the countdown.
								if (menuCursor == 0) {
									mapView.initView(mapView.mapColumn,
											mapView.mapRow, 0);
									state = statePlay;
									phase = 0;
									levelStarted = true;
									timerActive = true;
									continue;
								}
							}
							if (menuChoice == 0) {
								// Options 0 and 1 start a game: 0 restores a fresh game, and 1
								// reloads the record first so restoreSave picks up the checkpoint
								// when a record exists.
								if (menuCursor == 0 || menuCursor == 1) {
									hasSave = false;
									if (menuCursor == 1) {
										syncRecordStore(true);
									}
									restoreSave();
									mapView.drawBackground("/Brief");
									phase = 0;
									state = stateBrief;
									soundPlayer.playSound(5);
									briefFromMenu = false;
									textLoaded = false;
								}
								// Options 2 to 6 open options, help, the score table, the text
								// page and exit; each sub-screen returns to the main menu through
								// menuReturn 0.
								if (menuCursor == 2) {
									menuChoice = 2;
									phase = 0;
									menuReturn = 0;
									textLoaded = false;
									menuCursor = 1;
									syncRecordStore(true);
								}
								if (menuCursor == 3) {
									menuChoice = 3;
									phase = 0;
									menuReturn = 0;
									textLoaded = false;
								}
								if (menuCursor == 4) {
									menuChoice = 5;
									phase = 0;
									menuReturn = 0;
									textLoaded = false;
								}
								if (menuCursor == 5) {
									menuChoice = 4;
									phase = 0;
									menuReturn = 0;
									textLoaded = false;
								}
								if (menuCursor == 6) {
									running = false;
									Snatch.exitApp();
									continue;
								}
							}
						}
						// Up and down wrap within rows 1 to itemCount-1; for example, with 8
						// lines, moving down from row 7 goes back to row 1.
						if (keyDown) {
							if ((lastKey == KEY_NUM8 || lastKey == -2)
									&& inputCooldown == 0) {
								menuCursor++;
								inputCooldown = 3;
								if (menuCursor >= itemCount) {
									menuCursor = 1;
								}
							}
							if ((lastKey == KEY_NUM2 || lastKey == -1)
									&& inputCooldown == 0) {
								menuCursor--;
								inputCooldown = 3;
								if (menuCursor < 1) {
									menuCursor = itemCount - 1;
								}
							}
						}
					}
				}
				// Map view: left and right keys slide the mini-map by 5 pixels within its clamp, #
				// opens the in-game menu, and confirm returns to play with the timer on.
				if (state == stateMapView) {
					showHint = true;
					hintText = helpStrings[11];
					hintY = 200;
					useSmallFont = false;
					if (keyDown) {
						if (lastKey == KEY_NUM4 || lastKey == -3) {
							sceneX += 5;
							if (sceneX > 0) {
								sceneX = 0;
							}
						}
						if (lastKey == KEY_NUM6 || lastKey == -4) {
							sceneX -= 5;
							// -112 is 176 minus the 288-pixel buffer width, the offset that lines
							// the buffer's right edge up with the screen's right edge.
							if (sceneX < -112) {
								sceneX = -112;
							}
						}
						if (lastKey == KEY_POUND) {
							state = stateTransition;
							menuReady = false;
							timerActive = false;
							frameFrozen = false;
						}
					}
					if (confirmPressed()) {
						timerActive = true;
						state = statePlay;
						continue;
					}
				}
				// The level caption waits for confirm, then starts the level and shows its
				// mini-map before play begins.
				if (state == stateCaption) {

					if (phase == 0) {
						showHint = true;

						hintText = "<Action> to move on";
						hintY = 200;

						useSmallFont = false;
					}
					if (confirmPressed()) {

						startLevel();
						scene.drawMiniMap(sceneGraphics);
						state = stateMapView;
						continue;
					}
				}
				if (state == stateBrief) {
					// Phase 0 sets up the brief layout once per brief: three rows from y 160 at
					// 12-pixel spacing, starting at character 0 of the text.
					if (phase == 0) {

						showHint = true;

						hintText = helpStrings[11];
						hintY = 200;

						useSmallFont = false;
						centerText = true;
						highlightFirst = false;
						accentColor = 0xffff50;

						itemCount = 1;
						menuCursor = 0;
						textY = 160;
						lineSpacing = 12;

						phase++;
						morePages = true;

						wrapOffset = 0;
					}
					// The brief text key comes from briefTable by level, so level 3 uses key 7.
					loadText(briefTable[level - 1], true);

					// Each confirm clears textLoaded so the next frame loads the page starting at
					// wrapOffset; morePages is already false when the page just shown reached the
					// end of the text.
					if (confirmPressed()) {
						phase++;
						textLoaded = false;
						itemCount = 1;

						if (!morePages) {
							levelStarted = true;
							if (!briefFromMenu) {
								state = stateCaption;
								continue;
							} else {
								state = stateMenu;
								menuChoice = 1;
								menuReady = false;
								phase = 0;
							}
						}
					}
				}
				// The caught sequence stops the clock and waits for paint to freeze the frame
				// before deathTimer starts counting.
				if (state == stateCaught) {
					timerActive = false;
					hintText = helpStrings[14];
					hintY = 68;
					useSmallFont = false;

					if (frameFrozen) {
						deathTimer++;
					}

					if (deathTimer == 3)
						soundPlayer.playSound(3);

					if (deathTimer > 19) {
						// The time penalty is a whole minute on levels 3 and 4 and 30 seconds on
						// levels 1 and 2; for example, 2:10 becomes 1:40 by borrowing a minute
						// into the seconds.
						if (level > 2) {
							minutes--;
						} else {
							seconds -= 30;
							if (seconds < 0) {
								minutes--;
								seconds += 60;
							}
						}
						levelStarted = true;
						timerActive = true;

						// The penalty can end the level through timeUp, or it can open the
						// last-minute exit pan as the countdown does.
						if (minutes < 0) {
							minutes = 0;
							timeUp = true;
							timerActive = true;
						} else if (minutes < 1 && flashTimer > 0
								&& flashing == false) {
							flashing = true;
							scene.exitOpen = true;
							panning = true;
							panStep = 0;
							panStartX = scene.exitRect[0];
							panStartY = scene.exitRect[1];
							timerActive = false;
						}

						// The view is rebuilt at the current map position before play resumes.
						mapView.initView(mapView.mapColumn, mapView.mapRow, 0);
						state = statePlay;
						continue;
					}
				}
				// Waits for paint to set frameFrozen, then opens the in-game menu; both # in play
				// and # in map view lead here.
				if (state == stateTransition) {
					if (frameFrozen) {
						textLoaded = false;
						showHint = false;
						state = stateMenu;
						menuChoice = 1;
						phase = 0;
						continue;
					}
				}

				// Floors 0 to 2 are always offered and floor 3 on every level except the first,
				// matching the highest floor paint shows in the prompt.
				if (state == stateLift) {
					if (keyDown) {
						if (lastKey == KEY_NUM0) {
							scene.targetFloor = 0;
							state = statePlay;
						}
						if (lastKey == KEY_NUM1) {
							scene.targetFloor = 1;
							state = statePlay;
						}
						if (lastKey == KEY_NUM2) {
							scene.targetFloor = 2;
							state = statePlay;
						}
						if (lastKey == KEY_NUM3 && level != 1) {
							scene.targetFloor = 3;
							state = statePlay;
						}
					}
				}
				if (state == stateLoss) {
					showHint = true;
					hintText = helpStrings[11];
					hintY = 200;
					useSmallFont = false;
					soundPlayer.playSound(2);
					if (confirmPressed()) {

						// With lives left, a confirm restarts the same level at once; otherwise
						// the game ends, through name entry when totalScore beats the fifth high
						// score or else through the score table.
						if (lives > 0) {
							startLevel();
							state = statePlay;
							timerActive = true;
							continue;
						} else {
							if (totalScore > highScores[4]) {
								for (int x = 0; x < 5; x++) {
									nameChars[x] = '.';
								}
								nameIndex = 0;
								nextState = stateRanking;
							} else {
								nextState = stateMenu;
								nextSubState = 5;
							}
							wipeColor = 0;
							animFrame = 0;
							showHint = false;
							state = stateWipeOut;
							wipeMode = LevelScene.randomInt(2);
							mapView.loadWallTiles(4);
							continue;
						}
					}
				}
				// A confirm returns to the brief for the same level, since level is left
				// unchanged.
				if (state == stateTargetMissed) {
					showHint = false;
					hintText = helpStrings[11];
					hintY = 200;
					useSmallFont = false;
					showHint = true;
					if (confirmPressed()) {
						phase = 0;
						mapView.drawBackground("/Brief");
						state = stateBrief;
						briefFromMenu = false;
						textLoaded = false;
						soundPlayer.playSound(5);
						continue;
					}
				}
				if (state == stateResults) {
					showHint = false;
					hintText = helpStrings[11];
					hintY = 200;
					useSmallFont = false;
					// Phase 0 runs once and settles the level score: subtract the scene's target
					// for this level, add 1000 per life and 10 per second left. For example, 5000
					// with a 3000 target, 3 lives and 2:30 left gives 2000 + 3000 + 1500 = 6500.
					if (phase == 0) {

						score -= scene.scoreTargets[level];
						score += lives * 1000;
						score += (minutes * 60 + seconds) * 10;
						totalScore += score;
						phase++;
						soundPlayer.playSound(0);
					} else if (phase == 1) {
						showHint = true;
						if (confirmPressed()) {
							phase = 0;
							level++;
							// Levels 1 to 4 go on to the next brief; after level 4 the victory
							// background depends on whether totalScore reached 40000.
							if (level <= 4) {
								mapView.drawBackground("/Brief");
								state = stateBrief;
								briefFromMenu = false;
								textLoaded = false;
								soundPlayer.playSound(5);

								continue;
							} else {
								if (totalScore < 40000) {
									mapView.drawBackground("/Victory1");
								} else {
									mapView.drawBackground("/Victory2");
								}
								state = stateVictory;
								soundPlayer.playSound(1);
							}
						}
					}
					// The result lines are rebuilt every frame, so the time, lives and score shown
					// always match the current fields.
					lines[0] = helpStrings[15] + (minutes * 60 + seconds)
							+ helpStrings[16];
					lines[1] = helpStrings[17] + lives + helpStrings[18];
					lines[2] = helpStrings[19] + score + "$";
					lines[3] = " ";
					lines[4] = helpStrings[20] + totalScore;

					// Tier picks the rank label from rankLabels. The thresholds are 10000, 20000
					// and 40000.
					if (totalScore < 10000) {
						rankTier = 0;
					} else if (totalScore < 20000) {
						rankTier = 1;
					} else if (totalScore < 40000) {
						rankTier = 2;
					} else {
						rankTier = 3;
					}
				}
				if (state == stateVictory) {
					showHint = true;
					hintText = helpStrings[11];
					hintY = 200;
					useSmallFont = false;
					if (confirmPressed()) {
						// Ends the game like a final loss, except that this wipe uses colour 8400.
						if (totalScore > highScores[4]) {
							for (int x = 0; x < 5; x++) {
								nameChars[x] = '.';
							}
							nameIndex = 0;
							nextState = stateRanking;
						} else {
							nextState = stateMenu;
							nextSubState = 5;
						}
						wipeColor = 8400;
						animFrame = 0;
						showHint = false;
						state = stateWipeOut;
						wipeMode = LevelScene.randomInt(2);
						mapView.loadWallTiles(4);
						continue;
					}
				}
				if (state == stateRanking) {
					showHint = true;
					hintText = helpStrings[11];
					hintY = 200;
					useSmallFont = false;
					// Letter changes use a 2-frame cooldown and cursor moves 3, so scrolling
					// through letters repeats faster.
					if (keyDown && inputCooldown == 0) {
						if (lastKey == KEY_NUM6 || lastKey == -4) {
							inputCooldown = 3;
							nameIndex++;
							if (nameIndex > 4) {
								nameIndex = 0;
							}
						}
						if (lastKey == KEY_NUM4 || lastKey == -3) {
							inputCooldown = 3;
							nameIndex--;
							if (nameIndex < 0) {
								nameIndex = 4;
							}
						}
						// Up cycles '.' to 'a' up to 'z' and back to '.'; down runs the same cycle
						// in reverse.
						if (lastKey == KEY_NUM2 || lastKey == -1) {
							inputCooldown = 2;
							if (nameChars[nameIndex] == '.') {
								nameChars[nameIndex] = 'a';
							} else {
								nameChars[nameIndex]++;
								if (nameChars[nameIndex] > 'z') {
									nameChars[nameIndex] = '.';
								}
							}
						}
						if (lastKey == KEY_NUM8 || lastKey == -2) {
							inputCooldown = 2;
							if (nameChars[nameIndex] == '.') {
								nameChars[nameIndex] = 'z';
							} else {
								nameChars[nameIndex]--;
								if (nameChars[nameIndex] < 'a') {
									nameChars[nameIndex] = '.';
								}
							}
						}
						// The confirm check sits inside the cooldown test, so it is accepted only
						// when inputCooldown is also zero.
						if (confirmPressed()) {
							// capitalize the first letter
							if (nameChars[0] != '.') {
								nameChars[0] -= 32;
							}

							int slot = 4;
							// Walks from the lowest entry upward, pushing each beaten entry down
							// one slot and recording the highest slot beaten. For example, 45000
							// against 60000, 50000, 40000, 30000, 15000 shifts the last three down
							// and lands in slot 2.
							for (int i = 4; i >= 0; i--) {
								if (totalScore > highScores[i]) {
									slot = i;
									highScores[i + 1] = highScores[i];
									highScoreNames[i + 1] = highScoreNames[i];
								}
							}
							// The new entry and the shifted table are written to the record
							// straight away, before the wipe to the score table.
							highScores[slot] = totalScore;
							highScoreNames[slot] = new String(nameChars);
							syncRecordStore(false);
							System.gc();

							nextState = stateMenu;
							nextSubState = 5;
							wipeColor = 0;
							animFrame = 0;
							showHint = false;
							state = stateWipeOut;
							wipeMode = LevelScene.randomInt(2);
							mapView.loadWallTiles(4);
							continue;
						}
					}
				}
				// Gate keypad: * returns to play without a code, left and right move the digit
				// cursor with wrap, and a digit key fills the current position and advances.
				if (state == stateKeyEntry) {
					showHint = true;
					hintText = helpStrings[21];
					hintY = 200;
					useSmallFont = false;

					if (keyDown) {
						if (lastKey == KEY_STAR) {
							state = statePlay;
							continue;
						}
						if (lastKey == -3 && inputCooldown == 0) {
							inputCooldown = 3;
							digitPos--;
							if (digitPos < 0) {
								digitPos = 2;
							}
						}
						if (lastKey == -4 && inputCooldown == 0) {
							inputCooldown = 3;
							digitPos++;
							if (digitPos > 2) {
								digitPos = 0;
							}
						}
						// MIDP number keys report the ASCII codes of '0' to '9', so subtracting
						// KEY_NUM0 gives the digit.
						if ((lastKey > 47) && (lastKey < 58)
								&& inputCooldown == 0) {
							inputCooldown = 3;
							// For example, KEY_NUM7 minus KEY_NUM0 stores 7.
							codeDigits[digitPos] = lastKey - KEY_NUM0;
							digitPos++;
							if (digitPos > 2) {
								digitPos = 0;
								// The three digits combine as hundreds, tens and units, so 4, 0
								// and 7 give 407.
								codeValue = codeDigits[2]
										+ (codeDigits[1] * 10)
										+ (codeDigits[0] * 100);

								// A matching code breaks the scene's selected gate and resumes
								// play; a wrong one leaves the digits in place for another try.
								if (codeValue == scene.gateCode) {
									scene.breakBlock(scene.selectedGate);
									state = statePlay;
									continue;
								}
								// A wrong code only reveals its direction relative to
								// scene.gateCode, shown as one of two hints.
								codeValue -= scene.gateCode;
								guessActive = false;
								if (codeValue > 0) {
									guessActive = true;
									guessNegative = false;
								}
								if (codeValue < 0) {
									guessActive = true;
									guessNegative = true;
								}
							}
						}
					}
				}
			}

			else {
				// Time up costs a life and switches to the loss screen, which decides between a
				// retry and game over.
				if (timeUp) {
					mapView.drawBackground("/Lose");
					lives--;
					state = stateLoss;
					timerActive = false;
					continue;
				}
				// The scene's input flags are cleared every frame and set again only from the key
				// still held, so scene.update sees current input.
				scene.motion[0] = 0;
				scene.upHeld = false;
				scene.downHeld = false;
				scene.actionHeld = false;
				int targetScreenX;
				int targetScreenY;

				if (!panning) {

					if (keyDown) {
						// # stops the timer and requests the menu through stateTransition; there
						// is no continue, so the rest of this frame still runs.
						if (lastKey == KEY_POUND) {
							state = stateTransition;
							menuReady = false;
							timerActive = false;
							frameFrozen = false;
						}
						if (lastKey == KEY_STAR) {
							scene.drawMiniMap(sceneGraphics);
							state = stateMapView;
							continue;
						}

						// Right-side keys set scene.param[0] to 0 and left-side keys set it to 1.
						// Diagonal keys also set scene.upHeld.
						if (lastKey == KEY_NUM6 || lastKey == KEY_NUM3 || lastKey == -4
								|| lastKey == -7) {
							scene.param[0] = 0;
							scene.motion[0] = 1;
						}

						if (lastKey == KEY_NUM4 || lastKey == KEY_NUM1 || lastKey == -3
								|| lastKey == -6) {
							scene.param[0] = 1;
							scene.motion[0] = 1;
						}

						// The three upper number keys, and the codes paired with them, all count
						// as up.
						if (lastKey == KEY_NUM1 || lastKey == KEY_NUM2 || lastKey == KEY_NUM3
								|| lastKey == -1 || lastKey == -6
								|| lastKey == -7) {
							scene.upHeld = true;
							dirKeyReleased = false;
						} else {
							dirKeyReleased = true;
						}

						if (lastKey == KEY_NUM8 || lastKey == -2) {
							scene.downHeld = true;
						}

						if (lastKey == KEY_NUM5 || lastKey == -5)
							scene.actionHeld = true;
					} else {
						dirKeyReleased = true;
					}

					// The camera target is the player's position on screen; a crouching player
					// aims the camera 24 pixels lower.
					targetScreenX = scene.posX[0] - mapView.scrollX;
					targetScreenY = scene.posY[0] - mapView.scrollY;

					if (scene.crouching)
						targetScreenY += 24;
				} else {
					// The first 20 pan steps aim at the exit and the rest back at the player, and
					// the tile origin for each leg is computed once, at step 0 and step 20.
					if (panStep < 20) {
						targetScreenX = panStartX - mapView.scrollX;
						targetScreenY = panStartY - mapView.scrollY;
						if (panStep == 0) {
							panTileX = panStartX / 8 - 8;
							panTileY = panStartY / 8 - 8;
						}
					} else {
						targetScreenX = scene.posX[0] - mapView.scrollX;
						targetScreenY = scene.posY[0] - mapView.scrollY;
						if (panStep == 20) {
							panTileX = scene.posX[0] / 8 - 8;
							panTileY = scene.posY[0] / 8 - 8;
						}
					}

					// Without easing, each leg jumps the view in one step: the tile origin is
					// clamped to columns 0 to 73 and rows 1 to 8, and the step advances an extra
					// time.
					if ((panStep == 0 || panStep == 20) && !fastPan) {
						if (panTileX < 0) {
							panTileX = 0;
						}
						if (panTileX > 73) {
							panTileX = 73;
						}
						if (panTileY < 1) {
							panTileY = 1;
						}
						if (panTileY > 8) {
							panTileY = 8;
						}
						mapView.initView(panTileX, panTileY, 0);
						panStep++;
					}
				}

				panBlocked = false;
				// The player may move vertically between screen y 65 and 95 without scrolling;
				// horizontally the target is x 78 exactly, so any offset scrolls.
				if (targetScreenY > 95) {
					frameCounter = targetScreenY - 95;
					if (fastPan) {
						if (!scene.jumping && !scene.liftTravel) {
							// Smoothed scrolling covers a quarter of the distance plus one, or an
							// eighth while scene.jumping or scene.liftTravel (in the air or riding the lift), capped at 8 steps. For
							// example, a 40-pixel gap gives 11 steps, capped to 8.
							frameCounter = (frameCounter >> 2) + 1;
						} else {
							frameCounter = (frameCounter >> 3) + 1;
						}
						if (frameCounter > 8) {
							frameCounter = 8;
						}
					}
					for (int i = 0; i < frameCounter; i++) {
						mapView.updateScrollDown();
					}
				} else if (targetScreenY < 65) {
					// Upward scrolling uses the same easing and 8-step cap as downward; for
					// example, a player at y 41 gives 24 >> 2 + 1 = 7 steps.
					frameCounter = 65 - targetScreenY;
					if (fastPan) {
						if (!scene.jumping && !scene.liftTravel) {
							frameCounter = (frameCounter >> 2) + 1;
						} else {
							frameCounter = (frameCounter >> 3) + 1;
						}
						if (frameCounter > 8) {
							frameCounter = 8;
						}
					}
					for (int i = 0; i < frameCounter; i++) {
						mapView.updateScrollUp();
					}
				}

				if (targetScreenX > 78) {
					frameCounter = targetScreenX - 78;
					if (fastPan) {
						if (!scene.jumping && !scene.liftTravel) {
							frameCounter = (frameCounter >> 2) + 1;
						} else {
							frameCounter = (frameCounter >> 3) + 1;
						}
						if (frameCounter > 8) {
							frameCounter = 8;
						}
					}
					for (int i = 0; i < frameCounter; i++) {
						mapView.updateScrollRight();
					}
				} else if (targetScreenX < 78) {
					frameCounter = 78 - targetScreenX;
					if (fastPan) {
						if (!scene.jumping && !scene.liftTravel) {
							frameCounter = (frameCounter >> 2) + 1;
						} else {
							frameCounter = (frameCounter >> 3) + 1;
						}
						if (frameCounter > 8) {
							frameCounter = 8;
						}
					}
					for (int i = 0; i < frameCounter; i++) {
						mapView.updateScrollLeft();
					}
				}

				// The pan advances one step per frame; after step 26 it ends, the countdown
				// resumes and easing is switched back on.
				if (panning && !panBlocked) {
					if (panStep < 26) {
						panStep++;
					} else {
						panning = false;
						timerActive = true;
						fastPan = true;
					}
				}
				// scene.update runs once during the pan only at step 10. Outside a pan it runs
				// twice per frame through both branches.
				if (!panning || (panning && panStep == 10)) {
					scene.update();
				}

				// During a pan the scene's camera fields just follow the map scroll and update is
				// not called, except at step 10, where both the call above and this one run.
				if (panning && panStep != 10) {
					scene.camX = mapView.scrollX;
					scene.camY = mapView.scrollY;
				} else {
					scene.update();
				}
			}

			// During a pan without easing, steps 0 to 3 and 20 to 22 are not repainted.
			if ((panStep > 3 && (panStep < 20 || panStep > 22)) || !panning
					|| fastPan) {
				repaint();
			}
			// For example, with the 50 ms period, a frame that took 18 ms sleeps 32 ms; a frame
			// slower than the period does not sleep at all.
			nowMillis = System.currentTimeMillis() - nowMillis;

			if (nowMillis < frameDelayMs) {
				try {
					Thread.sleep(frameDelayMs - nowMillis);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Draws two groups of states: play-like states, which show the map, HUD and overlays, and
	 * full-screen states, which draw menus and dialogs over the mapView frame.
	 */
	protected void paint(Graphics g) {
		// The lift prompt and the map view skip the map and scene draw and paint only the HUD and
		// their own overlay.
		if (state == statePlay || state == stateKeyEntry || state == stateLift
				|| state == stateMapView) {
			g.setClip(0, 24, 176, 160);

			if (state != stateLift && state != stateMapView) {
				g.setClip(0, 24, 176, 160);
				mapView.drawPanels(g);
				scene.paint(g);
			}

			// Opens the clip to the full 176 by 208 screen for the HUD sprites above and below the
			// play area.
			g.setClip(0, 0, 176, 208);
			backdrop.paint(g);
			foreground.paint(g);

			if (scene.messageTimer > 0 && state != stateMapView) {
				g.setClip(0, 0, 176, 208);
				g.setColor(255, 255, 100);
				g.setFont(smallFont);

				g.drawString(scene.message, 88, 200, Graphics.HCENTER
						| Graphics.BASELINE);

				// The message countdown runs per paint, so its length depends on how often frames
				// are repainted.
				scene.messageTimer--;
			}
			// One NumberSprite draws every counter: its x and decimals are set before each
			// setValue and paint.
			counterPanel.x = 103;
			counterPanel.decimals = 2;
			counterPanel.setValue(minutes);
			counterPanel.paint(g);
			counterPanel.x = 114;
			counterPanel.decimals = 2;
			counterPanel.setValue(seconds);
			counterPanel.paint(g);
			counterPanel.x = 135;
			counterPanel.decimals = 0;
			counterPanel.setValue(bonus);
			counterPanel.paint(g);
			counterPanel.x = 79;
			counterPanel.decimals = 5;
			counterPanel.setValue(score);
			counterPanel.paint(g);
			counterPanel.x = 63;
			counterPanel.decimals = 0;
			counterPanel.setValue(lives);
			counterPanel.paint(g);
			counterPanel.x = 26;
			counterPanel.decimals = 5;
			counterPanel.setValue(totalScore);
			counterPanel.paint(g);

			// Integer division first, so a player at y 130 gives 3 + 2 * 3 = 9, and the loop
			// lights the icon at y 9 among 3, 6, 9 and 12.
			spriteRow = 3 + scene.posY[0] / 58 * 3;
			iconStrip.x = 31;

			for (loopIndex = 3; loopIndex < 13; loopIndex += 3) {
				iconStrip.y = (short) loopIndex;
				if (loopIndex == spriteRow) {
					iconStrip.setFrame(0);
				} else {
					iconStrip.setFrame(1);
				}
				iconStrip.paint(g);
			}

			iconStrip.paint(g);

			if (flashing) {
				// The warning text cycles red through white as flashTimer counts down; for
				// example, at 100 the low four bits are 4, giving the colour (255, 64, 64).
				flashTimer--;
				if (flashTimer <= 0) {
					flashing = false;
				} else {
					g.setClip(0, 0, 176, 208);
					g.setFont(normalFont);
					g.setColor(255, (flashTimer & 15) << 4,
							(flashTimer & 15) << 4);
					g.drawString(helpStrings[31], 88, 104, Graphics.HCENTER
							| Graphics.BASELINE);
				}
			}
			if (state == stateMapView) {
				g.setClip(0, 0, 176, 208);
				g.setColor(96);
				g.fillRect(0, 24, 176, 160);
				// The buffer sits at y 60 in the grey play area, slid horizontally by sceneX.
				g.drawImage(sceneBuffer, sceneX, 60, Graphics.TOP
						| Graphics.LEFT);

				g.setColor(0xffff60);
				g.setFont(smallFont);

				if (timerActive) {
					g.drawString(helpStrings[32], 88, 170, Graphics.HCENTER
							| Graphics.BASELINE);
				} else {
					g.drawString(helpStrings[33], 88, 170, Graphics.HCENTER
							| Graphics.BASELINE);
				}

				g.setFont(normalFont);

				g.drawString(helpStrings[34], 88, 50, Graphics.HCENTER
						| Graphics.BASELINE);

				// The hint shows for 10 of every 21 frames.
				if (hintBlink < 10) {
					g.setColor(hintColor);
					g.drawString(hintText, 88, hintY, Graphics.HCENTER
							| Graphics.BASELINE);
				}
				hintBlink++;

				if (hintBlink > 20) {
					hintBlink = 0;
				}
			}
			if (state == stateLift) {
				// The pulse reverses when it leaves 0 to 15 and steps back in, so it bounces
				// between the two ends.
				bobOffset += bobStep;
				if (bobOffset > 15 || bobOffset < 0) {
					bobStep *= -1;
					bobOffset += bobStep;
				}

				g.setClip(0, 0, 176, 208);
				g.setFont(smallFont);

				g.setColor(0, 0, 0);
				// The same prompt is drawn twice in black, one pixel up-left and down-right, and
				// then once in the pulsing colour on top, giving an outline.
				g.drawString(helpStrings[35] + (level == 1 ? 2 : 3) + ")", 87,
						103, Graphics.HCENTER | Graphics.BASELINE);
				g.drawString(helpStrings[35] + (level == 1 ? 2 : 3) + ")", 89,
						105, Graphics.HCENTER | Graphics.BASELINE);
				g.setColor(255, 170 + bobOffset * 5, 70 + bobOffset * 11);
				g.drawString(helpStrings[35] + (level == 1 ? 2 : 3) + ")", 88,
						104, Graphics.HCENTER | Graphics.BASELINE);
			}
			if (state == stateKeyEntry) {
				bobOffset += bobStep;
				if (bobOffset > 15 || bobOffset < 0) {
					bobStep *= -1;
					bobOffset += bobStep;
				}

				g.setClip(0, 0, 176, 208);
				g.setFont(smallFont);
				g.setColor(0, 0, 0);

				g.fillRect(8, 60, 160, 80);
				g.setColor(255, 255, 255);
				g.drawRect(8, 60, 160, 80);
				g.setColor(255, 170, 70);
				g.drawString(helpStrings[36], 88, 76, Graphics.HCENTER
						| Graphics.BASELINE);
				for (int x = 0; x < 3; x++) {
					if (x == digitPos)
						g.setColor(255, 170 + bobOffset * 5, 70 + bobOffset
								* 11);
					else
						g.setColor(255, 170, 70);
					// Digits sit at x 70, 86 and 102; only the one at digitPos pulses.
					g.drawString("" + codeDigits[x], 70 + (x * 16), 104,
							Graphics.HCENTER | Graphics.BASELINE);
				}

				if (guessActive) {
					g.setColor(255, 170 + bobOffset * 5, 70 + bobOffset * 11);

					if (guessNegative) {
						g.drawString(helpStrings[37], 88, 134,
								Graphics.HCENTER | Graphics.BASELINE);
					} else {
						g.drawString(helpStrings[38], 88, 134,
								Graphics.HCENTER | Graphics.BASELINE);
					}
				}

				if (hintBlink < 10) {
					g.setColor(hintColor);
					g.drawString(hintText, 88, hintY, Graphics.HCENTER
							| Graphics.BASELINE);
				}
				hintBlink++;

				if (hintBlink > 20) {
					hintBlink = 0;
				}
			}
		} else {
			if (state == stateInit) {
				g.setClip(0, 0, 176, 208);
				logoX = 42;
				logoY = 88;
				// The fade brightens from black over frames 0 to 15, holds white over 16 to 31,
				// then darkens; for example, frame 40 gives (47 - 40) << 4 = 112 on each channel.
				if (animFrame < 16) {
					g.setColor(animFrame << 4, animFrame << 4, animFrame << 4);
					g.fillRect(0, 0, 176, 208);
				} else if (animFrame < 32) {
					g.setColor(255, 255, 255);
					g.fillRect(0, 0, 176, 208);
				} else {
					g.setColor((47 - animFrame) << 4, (47 - animFrame) << 4,
							(47 - animFrame) << 4);
					g.fillRect(0, 0, 176, 208);
				}
				g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			}
			if (state == stateTargetMissed) {
				g.setClip(0, 0, 176, 208);
				g.setColor(0x40408a);
				g.fillRect(0, 0, 176, 208);
				g.setColor(255, 255, 255);
				g.setFont(normalFont);
				g.drawString(helpStrings[22], 88, 20, Graphics.HCENTER
						| Graphics.BASELINE);
				g.drawString(helpStrings[23], 88, 104, Graphics.HCENTER
						| Graphics.BASELINE);
				g.drawString(helpStrings[24], 88, 120, Graphics.HCENTER
						| Graphics.BASELINE);
			}
			// The caption shows a heading plus two to six lines, chosen by level.
			if (state == stateCaption) {
				g.setClip(0, 0, 176, 208);
				g.setColor(0x40408a);
				g.fillRect(0, 0, 176, 208);
				g.setColor(255, 255, 255);
				g.setFont(normalFont);
				g.drawString(helpStrings[57], 88, 20, Graphics.HCENTER
						| Graphics.BASELINE);
				if (level == 1) {
					g.drawString(helpStrings[58], 88, 104, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[59], 88, 120, Graphics.HCENTER
							| Graphics.BASELINE);
				} else if (level == 2) {
					g.drawString(helpStrings[60], 88, 104, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[61], 88, 120, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[62], 88, 136, Graphics.HCENTER
							| Graphics.BASELINE);
				} else if (level == 3) {
					g.drawString(helpStrings[63], 88, 104, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[64], 88, 120, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[65], 88, 136, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[66], 88, 152, Graphics.HCENTER
							| Graphics.BASELINE);
				} else if (level == 4) {
					g.drawString(helpStrings[67], 88, 88, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[68], 88, 104, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[69], 88, 120, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[70], 88, 136, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[71], 88, 152, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString(helpStrings[72], 88, 168, Graphics.HCENTER
							| Graphics.BASELINE);
				}
			}
			if (state == stateResults) {
				g.setClip(0, 0, 176, 208);
				g.setColor(0x40408a);
				g.fillRect(0, 0, 176, 208);
				g.setColor(255, 255, 255);
				g.setFont(normalFont);
				g.drawString(helpStrings[25], 88, 14, Graphics.HCENTER
						| Graphics.BASELINE);
				g.drawString(helpStrings[26], 88, 28, Graphics.HCENTER
						| Graphics.BASELINE);
				g.setFont(smallFont);
				// Shows the five result lines that run() rebuilds every frame.
				for (int i = 0; i < 5; i++) {
					g.drawString(lines[i], 12, 32 + i * 11, Graphics.TOP
							| Graphics.LEFT);
				}
				g.setFont(normalFont);
				g.drawString(helpStrings[27] + rankLabels[rankTier], 88, 148,
						Graphics.HCENTER | Graphics.BASELINE);
				// row of collected items, centred under the results
				for (int i = scene.collectedCount - 1; i >= 0; i--) {
					int spriteIndex = scene.itemSprites[scene.collected[i]];
					scene.sprites[spriteIndex]
							.setFrame(scene.itemFrames[scene.collected[i]]);
					// Item i of n is placed at x = 88 - (n + 1) * 10 / 2 + i * 10 + 5; with three
					// items that gives 73, 83 and 93.
					scene.sprites[spriteIndex].setPosition(
							(short) (88 - (scene.collectedCount + 1) * 10 / 2
									+ i * 10 + 5),
							(short) (170 - (scene.sprites[spriteIndex].imageHeight >> 1)));
					scene.sprites[spriteIndex].paint(g);
				}
			}
			// These screens draw over the frame that mapView keeps, so the wipe, title or
			// background stays under the text.
			if (state == stateTitle || state == stateSettings
					|| state == stateWipeOut || state == stateWipeIn
					|| state == stateMenu || state == stateBrief
					|| state == stateLoss || (state == stateVictory)
					|| (state == stateRanking)
					|| (state == stateCaught && deathTimer > 0)) {
				g.setClip(0, 0, 176, 208);
				mapView.drawFrameBase(g);
			}

			// The caught screen renders its frozen frame only while deathTimer is 0, and the
			// transition screen on each paint; setting frameFrozen lets run() move on.
			if (state == stateCaught || state == stateTransition)
				if (deathTimer == 0 || state == stateTransition) {
					mapView.renderFrame();
					frameFrozen = true;
				}

			if (state == stateRanking) {
				bobOffset += bobStep;
				if (bobOffset > 15 || bobOffset < 0) {
					bobStep *= -1;
					bobOffset += bobStep;
				}

				g.setClip(0, 0, 176, 208);
				g.drawImage(shadow, 0, 80, Graphics.TOP | Graphics.LEFT);
				g.setFont(normalFont);
				g.setColor(255, 170, 70);
				g.drawString(helpStrings[28], 88, 26, Graphics.HCENTER
						| Graphics.BASELINE);
				g.setColor(accentColor);
				g.drawString(helpStrings[29], 88, 64, Graphics.HCENTER
						| Graphics.BASELINE);
				g.setFont(normalFont);

				// Each letter sits 14 pixels apart from x 53, and the selected one pulses; the
				// underline blinks with the hint counter.
				for (int x = 0; x < 5; x++) {

					if (x != nameIndex) {
						g.setColor(255, 255, 80);
					} else {
						g.setColor(255, 255, 80 + bobOffset * 10);
					}
					g.drawChar(nameChars[x], 53 + x * 14, 88, Graphics.HCENTER
							| Graphics.BASELINE);
				}
				if (hintBlink < 7)
					g.drawString("__", 53 + (nameIndex * 14), 88,
							Graphics.HCENTER | Graphics.BASELINE);
			}
			if (state == stateMenu || state == stateBrief) {
				bobOffset += bobStep;
				if (bobOffset > 15 || bobOffset < 0) {
					bobStep *= -1;
					bobOffset += bobStep;
				}

				g.setClip(0, 0, 176, 208);

				// The shadow image is placed behind menu text but not behind the brief.
				if (state != stateBrief)
					g.drawImage(shadow, 0, 80, Graphics.TOP | Graphics.LEFT);

				// The first paint after a menu change draws only the shadow and returns, giving
				// run() one frame to load the new text.
				if (!menuReady) {
					menuReady = true;
					return;
				}
				if (menuChoice == 3) {
					g.setFont(smallFont);
				} else {
					g.setFont(normalFont);
				}
				if (menuCursor > 0) {
					// The cursor sprite sits 6 pixels left of the centred option text, about 10
					// pixels above the row baseline.
					int cursorX = 88 - normalFont.stringWidth(lines[menuCursor])
							/ 2 - 6;
					scene.sprites[1].setPosition((short) cursorX,
							(short) (menuCursor * lineSpacing + textY - 10));
					scene.sprites[1].index = 90;
					scene.sprites[1].paint(g);
					g.setClip(0, 0, 176, 208);
				}
				for (int i = 0; i < itemCount; i++) {

					int tempOffset = bobOffset;
					int tempStep = bobStep;

					// Each row's pulse is advanced three steps for every row of distance from the
					// cursor, so brightness ripples outward from the selected line.
					for (int z = 0; z < Math.abs(i - menuCursor); z++) {

						tempOffset += tempStep;

						if (tempOffset > 15 || tempOffset < 0) {
							tempStep *= -1;
							tempOffset += tempStep;
						}

						tempOffset += tempStep;

						if (tempOffset > 15 || tempOffset < 0) {
							tempStep *= -1;
							tempOffset += tempStep;
						}

						tempOffset += tempStep;

						if (tempOffset > 15 || tempOffset < 0) {
							tempStep *= -1;
							tempOffset += tempStep;
						}
					}

					if (centerText) {
						textX = 88;
						textAnchor = Graphics.HCENTER | Graphics.BASELINE;
					} else {
						textX = 2;
						textAnchor = Graphics.TOP | Graphics.LEFT;
					}

					// A highlighted heading uses the orange pulse, and other rows the yellow one.
					if (i == 0 && highlightFirst) {
						g.setColor(255, 170 + tempOffset * 5, 70 + tempOffset * 11);
						g.drawString(lines[i], textX, i * lineSpacing
								+ textY, textAnchor);
					} else {
						g.setColor(255, 255, 80 + tempOffset * 10);
						g.drawString(lines[i], textX, i * lineSpacing
								+ textY, textAnchor);
					}
				}
			}
			if (showHint) {
				// The caught screen adds the level-pair name and a caption, each drawn twice in
				// black with offsets and then in yellow as an outline.
				if (state == stateCaught) {
					g.setFont(normalFont);
					g.setColor(0, 0, 0);
					g.drawString(levelNames[(level - 1) >> 1], 87, 113,
							Graphics.HCENTER | Graphics.BASELINE);
					g.drawString(levelNames[(level - 1) >> 1], 89, 115,
							Graphics.HCENTER | Graphics.BASELINE);
					g.drawString(helpStrings[30], 87, 127,
							Graphics.HCENTER | Graphics.BASELINE);
					g.drawString(helpStrings[30], 89, 129,
							Graphics.HCENTER | Graphics.BASELINE);
					g.setColor(255, 255, 140);
					g.drawString(levelNames[(level - 1) >> 1], 88, 114,
							Graphics.HCENTER | Graphics.BASELINE);
					g.drawString(helpStrings[30], 88, 128,
							Graphics.HCENTER | Graphics.BASELINE);
				}
				if (hintBlink < 14) {
					if (!useSmallFont)
						g.setFont(normalFont);
					else
						g.setFont(smallFont);
					// The hint fades from red toward white as hintBlink rises; for example, 10
					// gives (255, 160, 160), and it is hidden from 14 until the counter wraps
					// after 18.
					g.setColor(255, hintBlink << 4, hintBlink << 4);
					g.setClip(0, 0, 176, 208);
					g.drawString(hintText, 88, hintY, Graphics.HCENTER
							| Graphics.BASELINE);
				}
				hintBlink++;
				if (hintBlink > 18) {
					hintBlink = 0;
				}
			}
		}
	}

	/**
	 * Only records the key; run() acts on it during its next frame.
	 */
	protected void keyPressed(int key) {
		keyDown = true;
		this.lastKey = key;
	}

	/**
	 * Releasing any key clears keyDown, even while another key is still held.
	 */
	protected void keyReleased(int key) {
		keyDown = false;
	}

	/**
	 * Reads or writes one 53-byte record: byte 0 lives, byte 1 level, bytes 2 to 5 the checkpoint
	 * score low byte first, five 9-byte entries from byte 6 (a 4-byte score and a 5-byte name),
	 * then two setting bytes at 51 and 52. Any exception is ignored.
	 */
	private void syncRecordStore(boolean read) {
		try {
			RecordStore rs = RecordStore.openRecordStore("Snatch", true);
			// A read loads the record whose id equals the record count, and sets hasSave only when
			// the store has a record.
			if (read) {
				int numRecords = rs.getNumRecords();
				if (numRecords != 0) {
					byte[] data = new byte[53];
					rs.getRecord(numRecords, data, 0);

					savedLives = data[0];
					savedLevel = data[1];
					// The mask on each byte stops sign extension; for example, bytes 0x10 and 0x27
					// give 0x2710, which is 10000.
					savedScore = (0xff & data[2]) | ((0xff & data[3]) << 8)
							| ((0xff & data[4]) << 16)
							| ((0xff & data[5]) << 24);

					for (int i = 0; i < 5; i++) {
						highScores[i] = (0xff & data[6 + i * 9])
								| ((0xff & data[6 + i * 9 + 1]) << 8)
								| ((0xff & data[6 + i * 9 + 2]) << 16)
								| ((0xff & data[6 + i * 9 + 3]) << 24);
						// Entry i starts at 6 + i * 9, so its name bytes are 10 + i * 9 to 14 + i
						// * 9; the last entry ends at byte 50.
						highScoreNames[i] = new String(data, 6 + i * 9 + 4, 5);
						System.gc();
					}
					// Any byte value other than 1 reads as false.
					toggles[0] = data[51] == 1;
					toggles[1] = data[52] == 1;

					hasSave = true;
				}
			} else {
				byte[] data = new byte[53];

				// Lives and level are stored as single bytes.
				data[0] = (byte) savedLives;
				data[1] = (byte) savedLevel;
				data[2] = (byte) (savedScore & 0xff);
				data[3] = (byte) ((savedScore & 0xff00) >> 8);
				data[4] = (byte) ((savedScore & 0xff0000) >> 16);
				data[5] = (byte) ((savedScore & 0xff000000) >> 24);

				for (int i = 0; i < 5; i++) {
					data[6 + i * 9] = (byte) (highScores[i] & 0xff);
					data[6 + i * 9 + 1] = (byte) ((highScores[i] & 0xff00) >> 8);
					data[6 + i * 9 + 2] = (byte) ((highScores[i] & 0xff0000) >> 16);
					data[6 + i * 9 + 3] = (byte) ((highScores[i] & 0xff000000) >> 24);
					// Every name must encode to at least five bytes, otherwise nameBytes[j] throws
					// and the whole write is silently dropped.
					byte[] nameBytes = highScoreNames[i].getBytes();
					for (int j = 0; j < 5; j++) {
						data[6 + i * 9 + 4 + j] = nameBytes[j];
					}
					nameBytes = null;
					System.gc();
				}
				data[51] = (byte) (toggles[0] ? 1 : 0);
				data[52] = (byte) (toggles[1] ? 1 : 0);

				// A write replaces record 1 when the store has records and adds one otherwise.
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, data, 0, 53);
				} else {
					rs.addRecord(data, 0, 53);
				}
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Fills helpStrings from a resource that holds a one-byte count followed by that many UTF
	 * strings.
	 */
	private void loadHelpStrings() {
		try {
			// load help strings from resource
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/hlp"));
			// The count is read as a signed byte.
			int strCount = in.readByte();
			helpStrings = new String[strCount];
			int i = 0;
			// The do-while reads the first string before checking the count.
			do {
				helpStrings[i] = DataInputStream.readUTF(in);
			} while (++i < strCount);
			in.close();
		} catch (Exception e) {
		}
	}

}
