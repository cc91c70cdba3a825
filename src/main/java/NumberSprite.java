import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class NumberSprite
    extends Sprite {

  public int decimals;
  private int mode;
  private int maxValue;
  private int spacing;
  private int[] digits;
  private int digitCount;
  private int value;

  public NumberSprite(InputStream in,
                      int digitCount,
                      int maxValue,
                      int spacing,
                      int x,
                      int y,
                      int mode,
                      int length) {
    super(in, spacing, length);

    init(digitCount, maxValue, spacing, x, y, mode);

  }

  private void init(int digitCount,
                    int maxValue,
                    int spacing,
                    int x,
                    int y,
                    int mode) {
    this.digitCount = digitCount;
    digits = new int[this.digitCount];
    this.spacing = spacing;
    this.mode = mode;
    decimals = 0;
    // Every mode clamps to the largest value the slots allow, e.g. digitCount 4 gives 999; modes
    // other than 2 start at the given maxValue.
    this.maxValue = 1;
    for (int i = 1; i < this.digitCount; i ++)
      this.maxValue *= 10;
    this.maxValue--;
    if (this.mode != 2) {
      setValue(maxValue);
    }
    super.setPosition( (short) x, (short) y);
  }

  public void setValue(int value) {
    this.value = Math.max(-maxValue, Math.min(maxValue, value));
    formatDigits();
  }

  // Slot 0 holds the sign frame; digit frames are offset by one.
  private void formatDigits() {
    int magnitude = value;
    if (magnitude < 0) {
      magnitude = -magnitude;
      digits[0] = 12;
    }
    else {
      digits[0] = 0;
    }
    int digitCount = countDigits(magnitude);
    // The zeros still missing on the left; when positive they widen the written range so leading
    // zeros get frames.
    int zeros = decimals - digitCount;
    if (zeros > 0) {
      digitCount += zeros;
    }

    int i;
    for (i = digitCount;
         i >= 1;
         i --) {
      // Slots run from digitCount down to 1, so the last digit is rightmost.
      digits[i] = 1 + magnitude % 10;
      magnitude /= 10;
    }
    for (i = digitCount + 1;
         i < this.digitCount;
         i++) {
      digits[i] = 0;
    }
  }

  private int countDigits(int v) {
    int digits = 0,
        numberOfZeros;
    if (v < 0) {
      v = -v;
      digits++;
    }
    do {
      v /= 10;
      digits++;
    }
    while (v != 0);
    // Pads the count up to decimals, so 5 with decimals 3 counts as 3 digits.
    numberOfZeros = decimals - digits;
    if (numberOfZeros > 0) {
      digits += numberOfZeros;
    }
    return digits;
  }

  public void paint(Graphics g) {
    int x = this.x;
    int i = digitCount;
    int slot = 0;
    if (mode != 2) {
      i = countDigits(value);
      // With no sign the drawing begins at slot 1, skipping the blank sign frame.
      slot = digits[0] == 0 ? 1 : 0;
    }
    if (mode == 1) {
      // Mode 1 right-aligns: the number grows leftward from x.
      this.x = (short) (x - (i - 1) * spacing);
    }
    do {
      super.setFrame(digits[slot]);
      super.paint(g);
      this.x += spacing;
      slot++;
    }
    while (--i != 0);
    // Restores x, which the loop moves one spacing per digit.
    this.x = (short) x;
  }

  public static boolean flag;
}
