/*
 * Creates the game screen once, shows it and runs it on its own thread; the static instance lets
 * exitApp end the MIDlet from any class.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Snatch
    extends MIDlet {
  private static Snatch instance;

  private GameScreen canvas = null;

  public void startApp() {
    // The platform calls startApp again to resume after pauseApp; the screen and its thread
    // already run.
    if (canvas != null) {
      return;
    }

    Runtime.getRuntime().gc();
    instance = this;

    GameScreen.debugEnabled = true;
    LevelScene.ready = true;
    TileScroller.active = true;
    Sprite.debugMode = true;
    NumberSprite.flag = true;
    Runtime.getRuntime().gc();
    canvas = new GameScreen(this);
    Display.getDisplay(this).setCurrent(canvas);
    Thread thread = new Thread(canvas);
    thread.start();
    Runtime.getRuntime().gc();
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

  /**
   * Needs startApp to have set instance first; instance is cleared afterwards.
   */
  public static void exitApp() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}
