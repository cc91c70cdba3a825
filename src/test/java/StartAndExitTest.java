import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartAndExitTest {
  @Test
  public void splashTitleMenuThenExitEndsTheMidlet() {
    GameScreen g = Phone.start();
    assertEquals(GameScreen.helpStrings[7], g.hintText);
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 2);
    Phone.mainMenu();
    assertEquals("New game", g.lines[1]);
    assertEquals("Exit", g.lines[7]);

    Phone.choose(7);
    Phone.waitFor(() -> !g.running);
    // The host has left the MIDlet for its launcher.
    assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Snatch);
  }
}
