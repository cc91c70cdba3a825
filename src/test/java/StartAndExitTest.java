import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartAndExitTest {
  @Test
  public void splashTitleMenuThenExitEndsTheMidlet() throws Exception {
    GameScreen g = Phone.start();
    assertEquals(GameScreen.helpStrings[7], g.hintText);
    // Resumed after a pause, the MIDlet keeps its one screen and game thread.
    MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    // A pause and resume must not make a second screen.
    host.pauseApp();
    host.startApp();
    assertSame(g, Display.getDisplay(host.midlet).getCurrent());
    Phone.press(53);
    Phone.waitFor(() -> GameScreen.state == 2);
    Phone.mainMenu();
    assertEquals("New game", g.lines[1]);
    assertEquals("Exit", g.lines[7]);

    Phone.choose(7);
    // Exit shows as the game loop no longer running.
    Phone.waitFor(() -> !g.running);
    // The host has left the MIDlet for its launcher.
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Snatch);
  }
}
