/*
 * Starts the game and holds shared helpers the screens call: text wrapping and drawing, boxed or
 * arrow-shaped panels, time formatting and sound. On first start it reads the music and sound
 * switches from store 0 before creating the canvas, so both flags are set when the canvas loads
 * its resources. A later start only makes the existing canvas current again. The music flag gates
 * the tune thread and the sound flag gates short beeps; both are statics shared by every caller.
 * Stopping sound clears the thread reference, which a running tune checks before each note.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
  public Display display;
  public static byte language = 0;
  /**
   * Counted from the slot names built in Texts, so Texts' static setup runs first; with the names
   * shown this is 8.
   */
  public static int rowCount = Texts.slotNames.length;
  private GameCanvas canvas;
  private static boolean musicOn;
  private static boolean soundOn;
  private static Thread music;
  // the title tune, MIDI notes
  private static final byte[] tune = { 72, 76, 79, 84, 79, 76, 72, 67, 72 };

  protected void startApp()
  {
    // A resume after a pause lands here: the canvas already exists, so the settings are not read
    // again.
    if (this.canvas != null) {
      this.display.setCurrent(this.canvas);
      return;
    }
    this.display = Display.getDisplay(this);
    // Field 0 of store 0, record 0, holds music and field 1 holds sound; a value never stored
    // reads as 0, so both default to off.
    setMusicOn(Texts.loadInt(0, 0, 0) == 1);
    setSoundOn(Texts.loadInt(0, 0, 1) == 1);
    this.canvas = new GameCanvas(this);
    // the splash state first: shown in state 0, the canvas would repaint before it is current
    this.canvas.loadResources();
    this.display.setCurrent(this.canvas);
  }

  protected void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    stopSound();
    notifyDestroyed();
  }

  public static Image loadImage(int n)
  {
    try {
      return Image.createImage("/" + n + ".png");
    } catch (Exception e) {
      return null;
    }
  }

  public static short fitHeight(Font f, short h)
  {
    // Rounds down to a whole number of text rows: a height of 50 with a 12-pixel font gives 48.
    return (short)(h / f.getHeight() * f.getHeight());
  }

  public static String[] wrapText(Font f, String s, int width, int from)
  {
    // Each pass consumes at least one character, so there are never more lines than characters.
    String[] lines = new String[s.length() + 1];
    int n = 0;
    int start = from;
    while (start < s.length()) {
      int end = start;
      int space = -1;
      while ((end < s.length()) && (s.charAt(end) != '\n')
        && ((end == start) || (f.substringWidth(s, start, end + 1 - start) <= width))) {
        if (s.charAt(end) == ' ')
          space = end;
        end++;
      }
      // too wide: break at the last space
      if ((end < s.length()) && (s.charAt(end) != '\n') && (s.charAt(end) != ' ') && (space > start))
        end = space;
      lines[n++] = s.substring(start, end);
      start = end;
      // The space or newline at the break is skipped rather than carried onto the next line; a
      // newline right at start gives an empty line.
      if ((end < s.length()) && ((s.charAt(end) == ' ') || (s.charAt(end) == '\n')))
        start++;
    }
    String[] result = new String[n];
    System.arraycopy(lines, 0, result, 0, n);
    return result;
  }

  public static int drawWrapped(Graphics g, String s, int x, int y, int width, Font f)
  {
    String[] lines = wrapText(f, s, width, 0);
    drawLines(g, lines, x, y, f);
    // Returns the y just below the last line so callers can stack more text beneath it.
    return y + lines.length * f.getHeight();
  }

  public static void drawLines(Graphics g, String[] lines, int x, int y, Font f)
  {
    g.setFont(f);
    for (int i = 0; i < lines.length; i++)
      g.drawString(lines[i], x, y + i * f.getHeight(), 20);
  }

  public static void drawPanel(Graphics g, boolean vertical, int x, int y, int w, int h, int fill, int border,
    int shape, int dir, int last)
  {
    if (shape == 0) {
      g.setColor(fill);
      g.fillRect(x, y, w, h);
      g.setColor(border);
      // The border is drawn one pixel inside the w by h box.
      g.drawRect(x, y, w - 1, h - 1);
      return;
    }
    // an arrow filling the box: its tip on the side dir points to, its base on the other
    int tipX = vertical ? x + w / 2 : (dir < 0 ? x : x + w - 1);
    int tipY = vertical ? (dir < 0 ? y : y + h - 1) : y + h / 2;
    // A vertical arrow has its base along the top or bottom edge, a horizontal one along the left
    // or right edge.
    int ax = vertical ? x : (dir < 0 ? x + w - 1 : x);
    int ay = vertical ? (dir < 0 ? y + h - 1 : y) : y;
    int bx = vertical ? x + w - 1 : ax;
    int by = vertical ? ay : y + h - 1;
    g.setColor(fill);
    g.fillTriangle(tipX, tipY, ax, ay, bx, by);
    g.setColor(border);
    g.drawLine(tipX, tipY, ax, ay);
    g.drawLine(ax, ay, bx, by);
    g.drawLine(bx, by, tipX, tipY);
  }

  public static String formatTime(int seconds)
  {
    int s = seconds % 60;
    // 125 seconds gives "2:05".
    return new StringBuffer().append(seconds / 60).append(s < 10 ? ":0" : ":").append(s).toString();
  }

  public static void playSound(int id)
  {
    // Ids 0 and 32 start the title tune; any other id is a beep, 300 ms for id 1 and 50 ms
    // otherwise.
    if ((id == 0) || (id == 32)) {
      if (musicOn) {
        music = new Thread() {
          public void run() {
            // Each new tune replaces music, so an older thread finds music != this and stops
            // before its next note.
            for (int i = 0; (i < tune.length) && (music == this); i++) {
              tone(tune[i], 200);
              try {
                sleep(200L);
              } catch (InterruptedException e) {
              }
            }
          }
        };
        music.start();
      }
    } else {
      playTone(id == 1 ? 300 : 50);
    }
  }

  public static void playTone(int ms)
  {
    if (soundOn)
      tone(84, ms);
  }

  private static void tone(int note, int ms)
  {
    try {
      // The note is a MIDI number, played at volume 80 of 100.
      Manager.playTone(note, ms, 80);
    } catch (Exception e) {
      // a device that cannot play is ignored
    }
  }

  public static void stopSound()
  {
    // Does not interrupt the thread; the tune ends at its next check, after at most the note in
    // progress.
    music = null;
  }

  public static void setMusicOn(boolean on)
  {
    musicOn = on;
  }

  public static void setSoundOn(boolean on)
  {
    soundOn = on;
  }
}
