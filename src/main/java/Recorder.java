/*
 * Lets the player type a name on the phone keypad, multi-tap style, and draws it with a blinking
 * cursor through an off-screen buffer one text row tall. Each key press restarts the pause clock
 * in lastTick; once a pause has passed, needsRedraw commits any pending letter and flips the
 * cursor. The name starts as the bytes kept in store 6, and encode gives its bytes back for
 * saving.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Recorder
{
  // what each digit key cycles through, multi-tap
  private static final String[] letters = { " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
  // how long a pause commits the letter, and the cursor's blink
  private static final int pause = 700;
  public Image buffer;
  public long lastTick;
  private Font font;
  private int maxChars;
  private StringBuffer name;
  private int pendingKey = -1;
  private int taps;
  private boolean cursorOn = true;

  public static Recorder create(Font f, int maxChars, int width)
  {
    Recorder recorder = new Recorder();
    recorder.font = f;
    recorder.maxChars = maxChars;
    recorder.buffer = Image.createImage(width, f.getHeight());
    // the name entered last is offered again
    recorder.name = new StringBuffer(new String(Texts.loadBytes(6, 0, 0)));
    return recorder;
  }

  // "" when the name changed, else null
  public String handleKey(int key)
  {
    this.lastTick = System.currentTimeMillis();
    this.cursorOn = true;
    // Keys outside '0'..'9', and '1', whose list is empty, commit the pending letter and change
    // nothing.
    String keys = (key >= 48) && (key <= 57) ? letters[key - 48] : "";
    if (keys.length() == 0) {
      reset();
      return null;
    }
    if (key == this.pendingKey) {
      // Pressing '2' three times shows A, B, then C; a fourth press wraps back to A.
      this.taps = (this.taps + 1) % keys.length();
      this.name.setCharAt(this.name.length() - 1, keys.charAt(this.taps));
      return "";
    }
    reset();
    // The length cap applies only to new letters; cycling the last letter is still allowed at the
    // cap.
    if (this.name.length() >= this.maxChars)
      return null;
    this.name.append(keys.charAt(0));
    this.taps = 0;
    // '0' has a single choice, so each press adds a space at once and nothing stays pending.
    if (keys.length() > 1)
      this.pendingKey = key;
    return "";
  }

  public void clear()
  {
    reset();
    // Commits first, so the next press starts a new letter instead of changing the one before the
    // deleted one.
    if (this.name.length() > 0)
      this.name.setLength(this.name.length() - 1);
  }

  // commits the pending letter
  public void reset()
  {
    this.pendingKey = -1;
  }

  public byte[] encode()
  {
    return this.name.toString().getBytes();
  }

  public boolean needsRedraw()
  {
    long now = System.currentTimeMillis();
    // Within 700 ms of the last key or blink nothing changes, so repeated presses of one key keep
    // cycling the same letter.
    if (now - this.lastTick < pause)
      return false;
    this.lastTick = now;
    reset();
    this.cursorOn = !this.cursorOn;
    return true;
  }

  public void paint(Graphics g, int x, int y)
  {
    Graphics b = this.buffer.getGraphics();
    b.setColor(0);
    b.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
    b.setColor(g.getColor());
    b.setFont(this.font);
    String s = this.name.toString();
    b.drawString(s, 0, 0, 20);
    if (this.cursorOn)
      b.fillRect(this.font.stringWidth(s) + 1, 1, 2, this.buffer.getHeight() - 2);
    g.drawImage(this.buffer, x, y, 20);
  }
}
