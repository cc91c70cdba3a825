/*
 * Types #, 3, 2, 0 on the title screen and checks that the player turns immune only after the last
 * key, so touching a guard later leaves play running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleSequenceTest {
  @Test
  public void hashThreeTwoZeroOnTheTitleMakesThePlayerImmune() {
    GameScreen g = Phone.start();
    Phone.press(35);
    Phone.press(51);
    Phone.press(50);
    assertFalse(g.scene.invincible);
    Phone.press(48);
    assertTrue(g.scene.invincible);
    // Acceptance plays a sound of priority 3.
    assertEquals(3, MenuTest.priority());

    LevelScene scene = Phone.newGame();
    Phone.place(scene.posX[1] - 10, 80);
    Phone.pause(1000);
    assertEquals(1, GameScreen.state);
  }
}
