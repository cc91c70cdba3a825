import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and presses its keys as a phone does. */
public class Phone {
  static GameScreen screen;

  /** The running GameScreen, once the title is up; the host starts the MIDlet once a JVM. */
  static GameScreen start() {
    if (screen == null) {
      Headless.main(new String[] {"--usesystemclassloader", "Snatch"});
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
          && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
      screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      waitFor(() -> GameScreen.state == 0 && screen.showHint);
      pause(400);
    }
    return screen;
  }

  /** Back on the main menu, with its rows loaded. */
  static void mainMenu() {
    if (GameScreen.state == 0) {
      press(53);
    }
    waitFor(() -> GameScreen.state == 5 && screen.menuChoice == 0 && GameScreen.phase == 1
        && screen.textLoaded);
  }

  /** Moves the cursor of the current menu down to row and confirms it. */
  static void choose(int row) {
    while (screen.menuCursor != row) {
      press(56);
    }
    press(53);
  }

  /** No record left by an earlier test or run. */
  static void clearStore() throws Exception {
    try {
      RecordStore.deleteRecordStore("Snatch");
    } catch (Exception e) {
    }
  }

  /** Presses and releases a key: held two frames, then three frames to let the menus' cooldowns pass. */
  static void press(int key) {
    hold(key, 100);
    pause(250);
  }

  static void hold(int key, int millis) {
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
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting; state " + GameScreen.state);
      }
      pause(20);
    }
  }
}
