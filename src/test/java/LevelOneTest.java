/*
 * Plays level one of the running game through the Phone helpers. The tests cover the path from New
 * game into play, walking, jumping and the floor features, loot and the exit, guards and the
 * clock, the lift, the bonus block and the gate switch, and the in-game menu and map. One test
 * subclasses TileScroller on its own to record which buffer columns its vertical scrolls draw. All
 * tests share the single GameScreen and poll its static state with waitFor, so each assertion runs
 * only after the game thread has caught up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class LevelOneTest {
  GameScreen g;

  @Before
  public void start() throws Exception {
    g = Phone.start();
    Phone.clearStore();
  }

  @Test
  public void newGameLeadsThroughBriefCaptionAndMapIntoPlay() {
    Phone.mainMenu();
    Phone.choose(1);
    // State 6 is the brief, and its first page lists three items.
    Phone.waitFor(() -> GameScreen.state == 6 && g.textLoaded);
    String firstPage = g.lines[0];
    assertEquals(3, g.itemCount);
    Phone.press(53);
    Phone.waitFor(() -> g.textLoaded);
    // A 5 turns the brief to its next page, so the first line changes.
    assertFalse(firstPage.equals(g.lines[0]));
    while (GameScreen.state == 6) {
      Phone.press(53);
    }
    // After the last brief page comes the caption, state 16, and after it the map, state 20.
    assertEquals(16, GameScreen.state);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 20);
    // Level one starts with 12 minutes on the clock, which stays stopped on the map until play
    // begins.
    assertEquals(12, g.minutes);
    assertEquals(12, g.scene.ordSize);
    // Holding 6 pans the map view into negative sceneX; a longer hold of 4 pans it back and stops
    // at 0.
    Phone.hold(54, 300);
    assertTrue(g.sceneX < 0);
    Phone.hold(52, 1000);
    assertEquals(0, g.sceneX);
    assertFalse(GameScreen.timerActive);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 1 && GameScreen.timerActive);
    // The clock runs only in play, so minutes drop to 11 within the wait.
    Phone.waitFor(() -> g.minutes == 11);
  }

  @Test
  public void movingWalkingJumpingClimbingAndTheFloors() {
    LevelScene scene = Phone.newGame();
    // Walking, and the camera following.
    int x = scene.posX[0];
    Phone.hold(54, 500);
    assertTrue(scene.posX[0] > x);
    Phone.pause(500);
    // After the pause the camera has caught up, keeping the player about 78 pixels right of the
    // view's scrollX, give or take 4.
    assertEquals(78, scene.posX[0] - GameScreen.mapView.scrollX, 4);
    // A wall stops the walk.
    Phone.place(40, 24);
    Phone.hold(52, 1500);
    // Walking left from x 40 stops at x 7 against the wall.
    assertEquals(7, scene.posX[0]);
    // 2 held charges a jump, released it jumps; a long charge spins.
    Phone.place(100, 24);
    // A 150 ms hold is a short charge: the player rises above y 20 and lands without spinning.
    Phone.hold(50, 150);
    Phone.waitFor(() -> scene.posY[0] < 20);
    Phone.waitFor(() -> !scene.jumping);
    assertFalse(scene.spinning);
    Phone.hold(50, 700);
    Phone.waitFor(() -> scene.spinning);
    Phone.waitFor(() -> !scene.jumping);
    assertEquals(24, scene.posY[0]);
    // 8 crouches.
    Phone.place(200, 24);
    // keyPressed is called directly so 8 stays held while the test waits.
    scene.gameRef.keyPressed(56);
    Phone.waitFor(() -> scene.crouching);
    scene.gameRef.keyReleased(56);
    Phone.waitFor(() -> !scene.crouching);
    assertEquals(24, scene.posY[0]);
    // The ladder from floor 2 up to the top floor, sideways as it climbs.
    Phone.place(45, 80);
    scene.gameRef.keyPressed(50);
    Phone.waitFor(() -> scene.onLadder);
    Phone.waitFor(() -> !scene.onLadder);
    scene.gameRef.keyReleased(50);
    assertEquals(24, scene.posY[0]);
    // Climbing also carries the player sideways past x 90 by the time the top floor at y 24 is
    // reached.
    assertTrue(scene.posX[0] > 90);
    // The pole from the top floor down to floor 2.
    Phone.place(550, 24);
    scene.gameRef.keyPressed(56);
    Phone.waitFor(() -> scene.onPole);
    Phone.waitFor(() -> !scene.onPole);
    scene.gameRef.keyReleased(56);
    Phone.waitFor(() -> !scene.crouching);
    assertEquals(80, scene.posY[0]);
    // The springboard bounces a jump that lands on it.
    Phone.place(342, 80);
    // Help string 48 shows while the player stands on the springboard.
    Phone.waitFor(() -> GameScreen.helpStrings[48].equals(scene.message));
    Phone.hold(50, 150);
    // Rising, landing back at y 80, then rising again shows the bounce.
    Phone.waitFor(() -> scene.posY[0] < 80);
    Phone.waitFor(() -> scene.posY[0] == 80);
    Phone.waitFor(() -> scene.posY[0] < 80);
    Phone.waitFor(() -> !scene.jumping);
    // The conveyor carries a player who stands still.
    Phone.place(330, 136);
    Phone.pause(500);
    // Starting at x 330 with no key held, the conveyor moves the player past x 332 within half a
    // second.
    assertTrue(scene.posX[0] > 332);
    // Off an edge the player falls to the floor below.
    Phone.place(550, 136);
    Phone.waitFor(() -> scene.jumping);
    Phone.waitFor(() -> !scene.jumping);
    assertEquals(192, scene.posY[0]);
  }

  @Test
  public void lootOpensTheExitAndTheExitShowsTheResults() {
    LevelScene scene = Phone.newGame();
    // The panel clamps a total wider than its five digit slots.
    g.totalScore = 123456;
    // Nothing is asserted here: the paint only has to run, and the total goes back to 0 before
    // play counts on it.
    g.paint(Image.createImage(176, 208).getGraphics());
    g.totalScore = 0;
    Phone.place(155, 192);
    Phone.press(53);
    // The loot at 155, 192 raises the score to 11000.
    assertEquals(11000, GameScreen.score);
    assertEquals(GameScreen.helpStrings[42], scene.message);
    assertTrue(scene.showPopup);
    assertTrue(scene.exitOpen);
    assertTrue(GameScreen.panning);
    Phone.leave(720, 80);
    int secondsLeft = g.minutes * 60 + g.seconds;
    // The results replace the score with 5000 plus 10 per second left; for example, 11:30 left is
    // 690 seconds, giving 11900.
    assertEquals(5 * 1000 + secondsLeft * 10, GameScreen.score);
    assertEquals(GameScreen.score, g.totalScore);
    // The tier is 0 below 10000, 1 below 20000 and 2 otherwise, so 11900 gives tier 1.
    assertEquals(g.totalScore < 10000 ? 0 : g.totalScore < 20000 ? 1 : 2, g.rankTier);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 6);
    assertEquals(2, GameScreen.level);
  }

  @Test
  public void scrollingUpOrDownAfterSidewaysDrawsIntoEveryBufferColumn() {
    List<Integer> columns = new ArrayList<>();
    TileScroller view = new TileScroller() {
      public void drawTile() {
        columns.add(drawX);
      }
    };
    // Starts the view at column 10, row 5.
    view.initView(10, 5, 0);
    // A column to the right puts the ring's left edge at buffer column 1, so new rows end in 24.
    for (int i = 0; i < 8; i++) {
      view.updateScrollRight();
    }
    columns.clear();
    for (int i = 0; i < 8; i++) {
      view.updateScrollUp();
    }
    // Each new row must reach buffer column 24, and no tile may be drawn at column -1.
    assertTrue(columns.contains(24));
    assertFalse(columns.contains(-1));
    columns.clear();
    for (int i = 0; i < 8; i++) {
      view.updateScrollDown();
    }
    assertTrue(columns.contains(24));
    assertFalse(columns.contains(-1));
  }

  @Test
  public void exitOpenedByTheLastMinuteWithoutEnoughLootShowsTheLevelAgain() {
    LevelScene scene = Phone.newGame();
    g.minutes = 1;
    g.seconds = 0;
    Phone.waitFor(() -> scene.exitOpen && !GameScreen.panning);
    Phone.place(720, 80);
    // Entering with too little loot shows state 15, and a 5 then shows level one's brief again.
    Phone.waitFor(() -> GameScreen.state == 15);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 6);
    assertEquals(1, GameScreen.level);
  }

  @Test
  public void guardsCostTimeAndTheClockCostsLives() {
    LevelScene scene = Phone.newGame();
    int before = g.minutes * 60 + g.seconds;
    Phone.place(scene.posX[1] - 10, 80);
    Phone.waitFor(() -> GameScreen.state == 7);
    Phone.waitFor(() -> GameScreen.state == 1);
    // Touching guard 1 takes 30 seconds off the clock, allowing 3 seconds for ticking.
    assertEquals(before - 30, g.minutes * 60 + g.seconds, 3);
    // The turning guard sees a player below it on the side it faces.
    Phone.waitFor(() -> scene.hurtTimer == 0);
    Phone.place(scene.posX[2] - 20, 80);
    // The first place puts the player left of guard 2. The second goes to the side it faces: 20
    // pixels left when transform is 0, otherwise 20 pixels right.
    Phone.place(scene.posX[2] + (scene.transform[2] == 0 ? -20 : 20), 80);
    Phone.waitFor(() -> GameScreen.state == 7);
    Phone.waitFor(() -> GameScreen.state == 1);
    // Moved away so that only the clock causes the next life loss.
    Phone.place(100, 24);

    g.minutes = 0;
    g.seconds = 1;
    Phone.waitFor(() -> GameScreen.state == 11);
    // The clock running out costs one of the five lives.
    assertEquals(4, GameScreen.lives);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 1);
    // A retry restarts the clock at 12 minutes.
    assertEquals(12, g.minutes);
    Phone.waitFor(() -> g.minutes == 11);

    GameScreen.lives = 1;
    g.minutes = 0;
    g.seconds = 1;
    Phone.waitFor(() -> GameScreen.state == 11);
    Phone.press(53);
    // With the last life gone, the 5 leads to the high-score page (menu 5).
    Phone.waitFor(() -> GameScreen.state == 5 && g.menuChoice == 5);
  }

  @Test
  public void liftRidesToTheChosenFloor() {
    LevelScene scene = Phone.newGame();
    Phone.place(278, 80);
    Phone.press(53);
    // A 5 at the lift opens its floor choice, state 9.
    Phone.waitFor(() -> GameScreen.state == 9);
    Phone.press(51);
    // Key 3 leaves the choice open, while 0 rides to the floor at y 192.
    assertEquals(9, GameScreen.state);
    Phone.press(48);
    Phone.waitFor(() -> GameScreen.state == 1);
    Phone.waitFor(() -> !scene.liftTravel && !scene.liftEntering);
    assertEquals(192, scene.posY[0]);
    assertEquals(1, scene.sprites[0].visible);
  }

  @Test
  public void bonusBreaksTheBlockAndTheSwitchOpensTheGate() {
    LevelScene scene = Phone.newGame();
    Phone.place(522, 80);
    // Standing at 522, 80 collects one bonus.
    assertEquals(1, GameScreen.bonus);
    Phone.place(410, 80);
    Phone.waitFor(() -> GameScreen.helpStrings[49].equals(scene.message));
    // The block tile at 400, 96 is 2 until the bonus is spent on it.
    assertEquals(2, scene.getTile(400, 96));
    Phone.press(53);
    assertEquals(1, scene.frame[3]);
    assertEquals(0, GameScreen.bonus);
    assertEquals(0, scene.getTile(400, 96));

    Phone.place(250, 192);
    Phone.waitFor(() -> GameScreen.helpStrings[53].equals(scene.message));
    Phone.press(53);
    assertEquals(GameScreen.helpStrings[54], scene.message);
    // Before the other switch is used, this one only shows help 54 and its sprite stays on frame
    // 0.
    assertEquals(0, scene.frame[6]);

    Phone.place(412, 136);
    Phone.waitFor(() -> GameScreen.helpStrings[50].equals(scene.message));
    Phone.press(53);
    assertEquals(1, scene.frame[5]);
    // Using the switch at 412, 136 turns sprite 5 to frame 1, disables entity 1 and starts a
    // camera pan.
    assertFalse(scene.enabled[1]);
    assertEquals(GameScreen.helpStrings[51] + 2, scene.message);
    assertTrue(GameScreen.panning);
    Phone.waitFor(() -> !GameScreen.panning);

    Phone.place(250, 192);
    Phone.press(53);
    assertEquals(1, scene.frame[6]);
    // Now the gate switch opens: sprite 6 turns to frame 1 and the tile at 240, 200 clears.
    assertEquals(0, scene.getTile(240, 200));
  }

  @Test
  public void inGameMenuAndMap() {
    Phone.newGame();
    // Key # opens the in-game menu (menu 1). Its rows resume, open settings, help and the brief
    // again, and quit.
    Phone.press(35);
    Phone.waitFor(() -> GameScreen.state == 5 && g.menuChoice == 1 && g.textLoaded);
    Phone.choose(1);
    Phone.waitFor(() -> GameScreen.state == 1 && GameScreen.timerActive);
    Phone.press(35);
    Phone.waitFor(() -> GameScreen.state == 5 && g.menuChoice == 1 && g.textLoaded);
    Phone.choose(2);
    Phone.waitFor(() -> g.menuChoice == 2 && g.textLoaded);
    Phone.choose(2);
    Phone.waitFor(() -> g.menuChoice == 1 && g.textLoaded);
    Phone.choose(3);
    Phone.waitFor(() -> g.menuChoice == 3 && g.textLoaded);
    Phone.press(53);
    Phone.press(53);
    Phone.waitFor(() -> g.menuChoice == 1 && g.textLoaded);
    Phone.choose(4);
    Phone.waitFor(() -> GameScreen.state == 6);
    while (GameScreen.state == 6) {
      Phone.press(53);
    }
    Phone.waitFor(() -> GameScreen.state == 5 && g.menuChoice == 1 && g.textLoaded);
    Phone.choose(5);
    Phone.mainMenu();

    Phone.newGame();
    // Key * opens the map straight from play, and a 5 resumes.
    Phone.press(42);
    assertEquals(20, GameScreen.state);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 1);
  }
}
