/*
 * Drives levels two to four of the one running game through the Phone helpers, then asserts on
 * GameScreen's static fields and the current LevelScene's arrays. Each test resets the record
 * store and the high-score table. It then either plays on from New game or writes a saved run with
 * continueAt and resumes it there. The player is moved by placing it at fixed pixels and pressing
 * key codes, and each step polls with waitFor until the game thread reaches the expected state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LaterLevelsTest {
  /**
   * The same GameScreen serves every test, because Phone.start launches the MIDlet only once per
   * JVM.
   */
  GameScreen g;

  @Before
  public void start() throws Exception {
    g = Phone.start();
    // Runs after start, so each test begins with the default table and with no saved run left by
    // an earlier test.
    Phone.clearStore();
  }

  /** Takes the item at slot after standing by it, as 5 does. */
  void take(LevelScene scene, int slot) {
    // Stands four pixels left of the item with its y set to the item's y plus its height minus 32;
    // for example, an item at y 100 of height 16 puts the player at y 84.
    Phone.place(scene.posX[slot] - 4, scene.posY[slot] + scene.height[slot] - 32);
    Phone.waitFor(() -> GameScreen.state == 1);
    Phone.press(53);
  }

  @Test
  public void theWholeRunEndsWithTheVictoryScreen() {
    // This scene object is read again after every later intoPlay below instead of being fetched
    // anew.
    LevelScene scene = Phone.newGame();
    take(scene, 11);
    Phone.leave(720, 80);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 6 && GameScreen.level == 2);
    Phone.intoPlay();
    take(scene, 10);
    Phone.leave(720, 24);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 6 && GameScreen.level == 3);
    Phone.intoPlay();
    take(scene, 8);
    take(scene, 7);
    Phone.leave(10, 8);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 6 && GameScreen.level == 4);
    Phone.intoPlay();
    take(scene, 8);
    Phone.leave(10, 192);
    // Four levels' results give at least 40000 here, while the next test forces 30000 and gets a
    // different victory colour.
    assertTrue(g.totalScore >= 40000);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 13);
    assertEquals(0xc8aa28, screenColour());
  }

  @Test
  public void nameEntryAfterVictoryGoesIntoTheTableAndTheStore() throws Exception {
    LevelScene scene = Phone.continueAt(4);
    take(scene, 8);
    Phone.leave(10, 192);
    // Set after the results are counted, so the name entry ranks this total.
    g.totalScore = 30000;
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 13);
    assertEquals(0x285a28, screenColour());
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 14);
    // These key presses make the name that row five shows as Bz; the 5 after them confirms it.
    Phone.press(50);
    Phone.press(50);
    Phone.press(54);
    Phone.press(56);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 5 && g.menuChoice == 5 && g.textLoaded);
    // Names are padded with dots to ten characters before the score. A tie with Dash's 30000 ranks
    // the new name below Dash, so it takes the last row and the old bottom entry drops off.
    assertEquals("Bz..." + "....." + 30000, g.lines[5]);
    assertEquals("Dash......30000", g.lines[4]);
    Phone.press(53);
    Phone.mainMenu();
    // Overwriting the fifth name in memory checks that reopening High scores reads the saved table
    // back over the array.
    g.highScoreNames[4] = "Echo.";
    Phone.choose(5);
    Phone.waitFor(() -> g.menuChoice == 5 && g.textLoaded);
    assertEquals("Bz..." + "....." + 30000, g.lines[5]);
  }

  @Test
  public void eachLaterLevelStartIsSavedAndContinueResumesThere() {
    LevelScene scene = Phone.newGame();
    take(scene, 11);
    Phone.leave(720, 80);
    // The total reached by the end of level one, which the save made at the start of level two
    // must give back.
    int total = g.totalScore;
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 6 && GameScreen.level == 2);
    Phone.intoPlay();
    Phone.mainMenu();
    // Level and total are overwritten, so Continue must restore both of them from the store.
    GameScreen.level = 1;
    g.totalScore = 0;
    Phone.choose(2);
    Phone.waitFor(() -> GameScreen.state == 6);
    assertEquals(2, GameScreen.level);
    assertEquals(total, g.totalScore);
    Phone.mainMenu();
    // New game starts over at level one with a zero total even though a saved run exists.
    Phone.choose(1);
    Phone.waitFor(() -> GameScreen.state == 6);
    assertEquals(1, GameScreen.level);
    assertEquals(0, g.totalScore);
  }

  @Test
  public void codeGateTellsHigherOrLowerAndOpensToTheCode() throws Exception {
    LevelScene scene = Phone.continueAt(2);
    Phone.place(170, 192);
    Phone.press(53);
    // A 5 pressed at the gate opens the code entry, state 10.
    assertEquals(10, GameScreen.state);
    // * leaves; the key still held opens the map, and 5 held there at the gate opens it again.
    Phone.press(42);
    assertEquals(20, GameScreen.state);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 10);
    // -3 steps the digit cursor back one place, so this loop returns it to the first digit
    // whatever an earlier visit left.
    while (GameScreen.digitPos != 0) {
      Phone.press(-3);
    }
    int code = scene.gateCode;
    // A guess 500 away, wrapped into 0 to 999, so it never equals the code; for example, code 123
    // gives 623 and code 700 gives 200.
    int wrong = (code + 500) % 1000;
    // 48 is the key code of 0, so 48 plus a digit types that digit, hundreds first.
    Phone.press(48 + wrong / 100);
    // Stepping forward with -4 and back with -3 must leave the cursor on the second digit.
    Phone.press(-4);
    Phone.press(-3);
    assertEquals(1, GameScreen.digitPos);
    Phone.press(48 + wrong / 10 % 10);
    Phone.press(48 + wrong % 10);
    assertTrue(GameScreen.guessActive);
    // guessNegative is expected to be true exactly when the guess was below the code.
    assertEquals(wrong < code, g.guessNegative);
    // Sprite 5's frame stays 0 while the gate is closed and becomes 1 once the right code returns
    // the game to play.
    assertEquals(0, scene.frame[5]);
    Phone.press(48 + code / 100);
    Phone.press(48 + code / 10 % 10);
    Phone.press(48 + code % 10);
    assertEquals(1, GameScreen.state);
    assertEquals(1, scene.frame[5]);
  }

  @Test
  public void keyPartGateOpensOnlyWithThreeKeyParts() throws Exception {
    LevelScene scene = Phone.continueAt(3);
    Phone.place(570, 136);
    Phone.press(53);
    assertEquals(GameScreen.helpStrings[55], scene.message);
    take(scene, 4);
    take(scene, 5);
    take(scene, 6);
    // Each of the three takes counts one key part.
    assertEquals(3, scene.bonusItems);
    Phone.place(570, 136);
    Phone.press(53);
    assertEquals(1, scene.frame[3]);
  }

  @Test
  public void walkingGuardChasesWhatItSeesAndItsCatchCostsALife() throws Exception {
    LevelScene scene = Phone.continueAt(2);
    // Waits for guard 1 to be walking left of x 500, so the player can be put 24 pixels to its
    // right on the same floor.
    Phone.waitFor(() -> scene.param[1] == 1 && scene.posX[1] < 500);
    Phone.place(scene.posX[1] + 24, 136);
    Phone.waitFor(() -> GameScreen.state == 7);
    // The first catch runs through state 7 and back to play. The second catch below goes to state
    // 11, leaving one life fewer than the five that continueAt saves.
    assertEquals(20, scene.behaviour[1]);
    Phone.waitFor(() -> GameScreen.state == 1);
    Phone.place(600, 24);
    // Moving the player away sends the guard to behaviour 5 before the two meet again.
    Phone.waitFor(() -> scene.behaviour[1] == 5);
    Phone.waitFor(() -> scene.hurtTimer == 0 && scene.param[1] == 1 && scene.posX[1] < 500);
    Phone.place(scene.posX[1] + 24, 136);
    Phone.waitFor(() -> scene.behaviour[1] == 20);
    Phone.waitFor(() -> GameScreen.state == 11);
    assertEquals(4, GameScreen.lives);
  }

  @Test
  public void trapZoneHitsUntilItsSwitchTurnsItOff() throws Exception {
    LevelScene scene = Phone.continueAt(3);
    assertTrue(scene.trapActive);
    Phone.place(440, 136);
    Phone.waitFor(() -> GameScreen.state == 7);
    Phone.waitFor(() -> GameScreen.state == 1);

    // Restarting level three brings the trap back, so the switch is tried from a fresh start.
    Phone.continueAt(3);
    Phone.place(236, 192);
    Phone.press(53);
    assertEquals(GameScreen.helpStrings[52], scene.message);
    assertFalse(scene.trapActive);
    assertTrue(GameScreen.panning);
    Phone.waitFor(() -> !GameScreen.panning);
    Phone.place(440, 136);
    // Half a second inside the zone with the trap off leaves the game still in play.
    Phone.pause(500);
    assertEquals(1, GameScreen.state);
  }

  @Test
  public void terminalsOpenTheWayToTheBlueprintThatTheExitNeeds() throws Exception {
    LevelScene scene = Phone.continueAt(4);
    // With one minute left the exit opens by itself, and entering it without the blueprint shows
    // the level again (state 15).
    g.minutes = 1;
    g.seconds = 0;
    Phone.waitFor(() -> scene.exitOpen && !GameScreen.panning);
    Phone.place(10, 192);
    Phone.waitFor(() -> GameScreen.state == 15);
    Phone.press(53);
    Phone.intoPlay();
    assertEquals(4, GameScreen.level);
    Phone.place(651, 80);
    Phone.hold(54, 500);
    // Walking right from 651 gets nowhere until the terminal is used.
    assertEquals(651, scene.posX[0]);
    // Calls keyPressed directly so 5 stays held while the progress runs until the tile at 672, 96
    // clears.
    scene.gameRef.keyPressed(53);
    Phone.waitFor(() -> scene.showProgress);
    Phone.waitFor(() -> scene.getTile(672, 96) == 0);
    scene.gameRef.keyReleased(53);
    scene.gameRef.keyPressed(54);
    Phone.waitFor(() -> scene.posX[0] >= 710);
    scene.gameRef.keyReleased(54);
    Phone.press(53);
    assertTrue(scene.specialItemFound);
    Phone.leave(10, 192);
  }

  /** The colour of the screen the game last drew behind its menus. */
  static int screenColour() {
    int[] pixel = new int[1];
    // Reads one pixel at 100, 100 of the shared frame buffer. The mask then drops the alpha byte,
    // so the check compares only 0xRRGGBB.
    TileScroller.frameBuffer.getRGB(pixel, 0, 1, 100, 100, 1, 1);
    return pixel[0] & 0xffffff;
  }
}
