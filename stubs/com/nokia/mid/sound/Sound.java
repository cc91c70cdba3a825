// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
// The speaker is a device: this player makes no sound. It keeps a player's states towards its
// listener: a clip that is stopped, or that has played out, reports SOUND_STOPPED after play()
// has returned.
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;
  public static final int FORMAT_WAV = 5;
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private SoundListener listener;
  private byte[] data;
  private int type;
  private int state = SOUND_STOPPED;
  /** Counts plays, so the end of an earlier play does not stop a later one. */
  private int playCount;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public synchronized void init(byte[] data, int type) {
    this.data = data;
    this.type = type;
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public synchronized void play(int loops) {
    final int play = ++playCount;
    // A loop count of 0 plays once here. In the Nokia API, 0 loops the sound until stop().
    final long millis = lengthMillis() * Math.max(loops, 1);
    state = SOUND_PLAYING;
    Thread end = new Thread() {
      public void run() {
        try {
          Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
        finish(play);
      }
    };
    end.setDaemon(true);
    end.start();
  }

  public void stop() {
    int play;
    synchronized (this) {
      play = playCount;
    }
    finish(play);
  }

  private void finish(int play) {
    synchronized (this) {
      if (play != playCount || state != SOUND_PLAYING) {
        return;
      }
      state = SOUND_STOPPED;
    }
    if (listener != null) {
      listener.soundStateChanged(this, SOUND_STOPPED);
    }
  }

  /** A WAV clip lasts its data bytes over its byte rate (header bytes 28 to 31); a tone 200 ms. */
  private long lengthMillis() {
    if (type != FORMAT_WAV || data == null || data.length < 44) {
      return 200;
    }
    long byteRate = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16
        | (long) (data[31] & 0xff) << 24;
    return byteRate == 0 ? 200 : (data.length - 44) * 1000L / byteRate;
  }
}
