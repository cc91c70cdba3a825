/*
 * Plays one of eight preloaded tone or WAV clips through one shared Sound object. A new clip
 * interrupts the current one only if its priority is higher. When playback stops, the listener
 * callback resets the priority to zero, so any clip can play next.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundPlayer
    implements SoundListener {

  private volatile int state = Sound.SOUND_STOPPED;
  private Sound myPlayer = null;
  private volatile int lastPriority = 0;

  static int soundCount = 8;
  static byte[][] soundData = new byte[soundCount][];

  /**
   * Byte sizes of the clips, which are stored back to back in one resource in index order.
   */
  int[] lengths = {
      53,
      54,
      53,
      11836,
      1400,
      50,
      1320,
      1084};

  int[] types = {
      Sound.FORMAT_TONE,
      Sound.FORMAT_TONE,
      Sound.FORMAT_TONE,
      Sound.FORMAT_WAV,
      Sound.FORMAT_WAV,
      Sound.FORMAT_TONE,
      Sound.FORMAT_WAV,
      Sound.FORMAT_WAV};

  /**
   * Equal priority never interrupts: while clip 3 (priority 3) plays, clip 4 is ignored but clip 0
   * (priority 4) replaces it.
   */
  byte[] priorities = {4, 4, 4, 3, 3, 4, 3, 3};
  //higher numbers take precedence

  public SoundPlayer() {
    loadSounds();
    // Needs loadSounds to have filled entry 0.
    myPlayer = new Sound(soundData[0], Sound.FORMAT_TONE);
    myPlayer.setSoundListener(this);
    lastPriority = 0;
  }

  public void soundStateChanged(Sound myPlayer, int event) {
    if (myPlayer == this.myPlayer && event == Sound.SOUND_STOPPED) {
      setState(Sound.SOUND_STOPPED);
      lastPriority = 0;
    }
  }

  private synchronized void setState(int newState) {
    state = newState;
  }

  public void stopSound() {
    myPlayer.stop();
    lastPriority = 0;
  }

  public void playSound(int index) {
    if (!GameScreen.toggles[0])
      return;

    if (priorities[index] > lastPriority) {
      try {
        if (state == Sound.SOUND_PLAYING) {
          myPlayer.stop();
        }
        myPlayer.init(soundData[index], types[index]);
        myPlayer.play(1);
        setState(Sound.SOUND_PLAYING);
        lastPriority = priorities[index];
      }
      catch (Exception ex) {
      }
    }
  }

  public void loadSounds() {
    // Any failure stops loading silently, and entries after the failing one stay null.
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("Ott.dat"));
      for (int i = 0; i < soundCount; i++) {
        soundData[i] = new byte[lengths[i]];
        in.readFully(soundData[i]);
      }
      in.close();
      in = null;
      Runtime.getRuntime().gc();
    }
    catch (Exception ex) {
    }
  }

  void onEvent(int source, long data) {
    if (!GameScreen.toggles[1])
      return;
  }

  public static boolean flag = false;
}
