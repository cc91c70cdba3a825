import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and presses its keys as a phone does. */
public class Phone {
  static GameScreen screen;
  static int[] defaultScores;
  static String[] defaultNames;

  /** The running GameScreen, once the title is up; the host starts the MIDlet once a JVM. */
  static GameScreen start() {
    if (screen == null) {
      // --usesystemclassloader loads the MIDlet with the test's classes, so the static fields the
      // tests read are the game's own.
      Headless.main(new String[] {"--usesystemclassloader", "Snatch"});
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
          && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
      screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      waitFor(() -> GameScreen.state == 0 && screen.showHint);
      pause(400);
      // Copies of the table as started, which clearStore restores.
      defaultScores = (int[]) screen.highScores.clone();
      defaultNames = (String[]) screen.highScoreNames.clone();
    }
    return screen;
  }

  /** Back on the main menu, with its rows loaded, from wherever a test left the game. */
  static void mainMenu() {
    // Allows a minute, since the way back can pass several screens, each with its cooldown.
    long end = System.currentTimeMillis() + 60000;
    while (!(GameScreen.state == 5 && screen.menuChoice == 0 && GameScreen.phase == 1
        && screen.textLoaded)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no way back to the main menu; state " + GameScreen.state
            + " menu " + screen.menuChoice + " phase " + GameScreen.phase + " " + screen.textLoaded);
      }
      int state = GameScreen.state;
      int menu = screen.menuChoice;
      // # leaves play or the map for the in-game menu, whose row 5 leads to the main menu.
      if (state == 1 || state == 20) {
        press(35);
      } else if (state == 5 && menu == 1 && GameScreen.phase == 1 && screen.textLoaded) {
        choose(5);
      } else if (state == 9) {
        // 0 leaves the lift and * leaves the code gate.
        press(48);
      } else if (state == 10) {
        press(42);
      } else if (state == 0 || state == 6 || state == 11 || state == 12 || state == 13
          || state == 14 || state == 15 || state == 16 || state == 5 && menu > 2) {
        // 5 passes each screen that waits for it, and backs out of menus numbered above 2.
        press(53);
      } else {
        pause(50);
      }
    }
  }

  /** Moves the cursor of the current menu down to row and confirms it. */
  static void choose(int row) {
    // The row must exist: the cursor wraps, so a missing row loops forever.
    while (screen.menuCursor != row) {
      press(56);
    }
    press(53);
  }

  /** From the main menu through New game, the brief, the caption and the map into play. */
  static LevelScene newGame() {
    mainMenu();
    choose(1);
    return intoPlay();
  }

  /** Through the brief, the caption and the map into play. */
  static LevelScene intoPlay() {
    waitFor(() -> GameScreen.state == 6);
    while (GameScreen.state == 6) {
      press(53);
    }
    waitFor(() -> GameScreen.state == 16);
    press(53);
    waitFor(() -> GameScreen.state == 20);
    press(53);
    waitFor(() -> GameScreen.state == 1 && GameScreen.timerActive);
    return screen.scene;
  }

  /**
   * Puts the player at x, y, standing, with the view around it, as the camera's pan does. The
   * move is made on the map (*), where the game thread neither scrolls the view nor updates the
   * scene, and play resumes as the map's 5 does, without a 5 held at the new spot.
   */
  static void place(int x, int y) {
    // Moves are made only on the map, and * is pressed only in play after any pan has ended.
    while (GameScreen.state != 20) {
      waitFor(() -> GameScreen.state == 1 && !GameScreen.panning);
      press(42);
    }
    LevelScene scene = screen.scene;
    scene.posX[0] = (short) x;
    scene.posY[0] = (short) y;
    scene.jumping = false;
    scene.onLadder = false;
    scene.onPole = false;
    scene.crouching = false;
    // The view origin is in 8-pixel tiles, 8 tiles left of and above the player, clamped to 0..73
    // across and 1..8 down. x 400, y 136 gives 42 and 8.
    GameScreen.mapView.initView(Math.max(0, Math.min(73, x / 8 - 8)),
        Math.max(1, Math.min(8, y / 8 - 8)), 0);
    // Setting state 1 directly resumes play without pressing 5.
    GameScreen.state = 1;
    pause(300);
  }

  /** Plays from level n on, as Continue does with a run saved there with five lives. */
  static LevelScene continueAt(int level) throws Exception {
    mainMenu();
    // 53 bytes: lives at 0 and level at 1, then from byte 6 five entries of 9 bytes. Each entry is
    // a 4-byte little-endian score and a 5-byte name.
    byte[] data = new byte[53];
    data[0] = 5;
    data[1] = (byte) level;
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 4; j++) {
        data[6 + i * 9 + j] = (byte) (screen.highScores[i] >> 8 * j);
      }
      // Copies exactly 5 bytes, so every name needs at least 5.
      System.arraycopy(screen.highScoreNames[i].getBytes(), 0, data, 6 + i * 9 + 4, 5);
    }
    data[51] = 1;
    // The store is deleted first, so the new one holds only this record.
    clearStore();
    RecordStore store = RecordStore.openRecordStore("Snatch", true);
    store.addRecord(data, 0, 53);
    store.closeRecordStore();
    choose(2);
    return intoPlay();
  }

  /** Once the exit is open and the camera back, enters it at x, y and waits for the results. */
  static void leave(int x, int y) {
    // place needs play with no pan running.
    waitFor(() -> screen.scene.exitOpen && !GameScreen.panning);
    place(x, y);
    waitFor(() -> GameScreen.state == 12 && GameScreen.phase == 1);
  }

  /** No record left by an earlier test or run, and the table a fresh start has. */
  static void clearStore() throws Exception {
    System.arraycopy(defaultScores, 0, screen.highScores, 0, defaultScores.length);
    System.arraycopy(defaultNames, 0, screen.highScoreNames, 0, defaultNames.length);
    try {
      // Deleting throws when no store exists, which is the case after a clean start.
      RecordStore.deleteRecordStore("Snatch");
    } catch (Exception e) {
    }
  }

  /** Presses and releases a key: held two frames, then let go for five. */
  static void press(int key) {
    hold(key, 100);
    pause(250);
  }

  static void hold(int key, int millis) {
    // Outside play a key counts only once the menus' cooldowns have run out.
    waitFor(() -> GameScreen.state == 1 || screen.pressCooldown == 0 && screen.inputCooldown == 0);
    screen.keyPressed(key);
    pause(millis);
    screen.keyReleased(key);
  }

  static void pause(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(Condition condition) {
    // Twenty seconds per condition, checked every 20 ms.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting; state " + GameScreen.state);
      }
      pause(20);
    }
  }
}
