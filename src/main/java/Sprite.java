import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
  Image image;

  public int scale = 1;
  public int frame;
  public int duration;
  public short x = 0;
  public short y = 0;
  public short frameWidth;
  public short imageHeight;
  public int imageWidth;
  public int offset;
  public int visible = 1;
  public int index = 0;
  public boolean active = true;
  // The sheets hold the mirrored frames already, so paint does not flip by this.
  public int transform;
  private int frameIndex;

  private static byte[] headerBuffer = new byte[2];
  private static byte[] byteBuffer = new byte[1];

  /**
   * Reads exactly length bytes of image; any failure leaves image null and the sprite unset.
   */
  public Sprite(InputStream in, int frameWidth, int length) {
    try {
      byte b[] = new byte[length];
      new DataInputStream(in).readFully(b);
      image = Image.createImage(b, 0, length);
      b = null;
      this.frameWidth = (short) frameWidth;
      imageHeight = (short) image.getHeight();
      imageWidth = image.getWidth();
      x = 0;
      y = 0;
      setFrame(0);
      visible = 1;
    }
    catch (Exception ex) {
    }
    Runtime.getRuntime().gc();
  }

  public void setFrame(int frame) {
    this.frame = frame;
    // Frames sit left to right, so frame 3 with frameWidth 16 starts at pixel 48.
    offset = frameWidth * this.frame;
  }

  public void setPosition(short x, short y) {
    this.x = x;
    this.y = y;
  }

  // Frames sit side by side in the strip; clip to one and shift the image left.
  public void paint(Graphics g) {
    if (visible != 0) {
      // The clip is left set after drawing; later painting on this Graphics stays clipped unless
      // reset.
      g.setClip(x, y, frameWidth, imageHeight);
      g.drawImage(image, x - offset, y, 0);
    }
  }

  private byte readByte() {
    return byteBuffer[0];
  }

  /**
   * Little-endian: low byte first, made unsigned, then the high byte shifted up, keeping its sign.
   */
  private short readShort() {
    short s = 0;
    if (headerBuffer[0] < 0)
      s = (short) ( (headerBuffer[0] & 0x7f) + 128);
    else s = (short) headerBuffer[0];
    return (short) (s | (short) (headerBuffer[1] << 8));
  }

  /**
   * Both bytes unsigned, so 0xFF 0xFF gives 65535 rather than -1.
   */
  private int readUnsignedShort() {
    int x = 0, y = 0;
    if (headerBuffer[0] < 0)
      x = (headerBuffer[0] & 0x7f) + 128;
    else x = headerBuffer[0];
    if (headerBuffer[1] < 0) {
      y = (headerBuffer[1] & 0xff) << 8;
    } else y = headerBuffer[1] << 8;
    return x | y;
  }

  private int toUnsigned(byte b) {
    int s = b;
    // Same as b & 0xff: -1 becomes 255.
    if (b < 0)
      s = (b & 0x7f) + 128;
    return s;
  }

  public static boolean debugMode;
}
