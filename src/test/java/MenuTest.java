/*
 * Checks the main menu's cursor, the sound setting and its saved copy, the sound player's priority
 * rule, and the help, about and high-score pages. Each test resets the store and returns to the
 * main menu first. priority reads SoundPlayer's private lastPriority field by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
  GameScreen g;

  @Before
  public void mainMenu() throws Exception {
    g = Phone.start();
    Phone.clearStore();
    Phone.mainMenu();
  }

  @Test
  public void cursorMovesAndWrapsPastTheEnds() {
    assertEquals(1, g.menuCursor);
    Phone.press(50);
    // The cursor wraps: up from row 1 lands on row 7, and down from row 7 on row 1.
    assertEquals(7, g.menuCursor);
    Phone.press(56);
    assertEquals(1, g.menuCursor);
    // Key -2 also moves the cursor down one row.
    Phone.press(-2);
    assertEquals(2, g.menuCursor);
  }

  @Test
  public void settingsToggleSoundSavedAndReadBack() throws Exception {
    Phone.choose(3);
    Phone.waitFor(() -> g.menuChoice == 2 && g.textLoaded);
    assertEquals("Sound: on", g.lines[1]);
    Phone.press(53);
    Phone.waitFor(() -> g.textLoaded && "Sound: off".equals(g.lines[1]));
    assertFalse(GameScreen.toggles[0]);
    Phone.choose(2);
    Phone.mainMenu();

    // The next start reads the store back over the default.
    GameScreen.toggles[0] = true;
    // The value set in memory just above must lose to the saved one when settings reopen.
    Phone.choose(3);
    Phone.waitFor(() -> g.menuChoice == 2 && g.textLoaded);
    assertFalse(GameScreen.toggles[0]);
    assertEquals("Sound: off", g.lines[1]);

    // With sound off nothing plays.
    GameScreen.soundPlayer.playSound(6);
    // With sound off, a play leaves the priority at 0.
    assertEquals(0, priority());
    Phone.press(53);
    // Sound is turned back on so later tests keep it.
    Phone.waitFor(() -> GameScreen.toggles[0]);
    Phone.choose(2);
    Phone.mainMenu();
  }

  @Test
  public void soundPlaysThenItsEndLetsLowerPrioritySoundsPlay() throws Exception {
    Phone.waitFor(() -> priority() == 0);
    GameScreen.soundPlayer.playSound(0);
    // Sound 0 sets priority 4, and sound 6 cannot replace it until it ends and the priority
    // returns to 0. After that, sound 6 sets priority 3.
    assertEquals(4, priority());
    GameScreen.soundPlayer.playSound(6);
    assertEquals(4, priority());
    Phone.waitFor(() -> priority() == 0);
    GameScreen.soundPlayer.playSound(6);
    assertEquals(3, priority());
  }

  @Test
  public void helpTurnsToPageTwoThenBack() {
    Phone.choose(4);
    Phone.waitFor(() -> g.menuChoice == 3 && g.textLoaded);
    assertEquals("How to play", g.lines[0]);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.phase == 2 && g.textLoaded);
    assertEquals("Keys", g.lines[0]);
    Phone.press(53);
    Phone.mainMenu();
  }

  @Test
  public void aboutPageAndBack() {
    Phone.choose(6);
    Phone.waitFor(() -> g.menuChoice == 4 && g.textLoaded);
    assertEquals("About", g.lines[0]);
    Phone.press(53);
    Phone.mainMenu();
  }

  @Test
  public void highScoresShowTheDefaultTable() {
    Phone.choose(5);
    Phone.waitFor(() -> g.menuChoice == 5 && g.textLoaded);
    // Row 0 is the heading, help string 13, and rows 1 to 5 are the table from top to bottom.
    assertEquals(GameScreen.helpStrings[13], g.lines[0]);
    assertEquals("Ace.......60000", g.lines[1]);
    assertEquals("Echo......15000", g.lines[5]);
    Phone.press(53);
    Phone.mainMenu();
  }

  static int priority() {
    try {
      Field f = SoundPlayer.class.getDeclaredField("lastPriority");
      f.setAccessible(true);
      return f.getInt(GameScreen.soundPlayer);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
