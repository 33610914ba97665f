import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import static org.junit.Assert.fail;

/** The game as a player has it: GameMidlet in MicroEmulator's headless host, in this VM. */
final class Phone
{
  /**
   * Soft keys are negative codes, passed through as they are.
   */
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static GameMidlet midlet;
  static GameCanvas canvas;
  static Display display;

  /** Starts the game once a VM and waits for the main menu. */
  static GameCanvas start()
  {
    // One MIDlet per VM. Later calls reuse it, so tests share its state and record stores.
    if (canvas == null) {
      // The system class loader makes the test and the MIDlet share classes, so static fields like
      // GameCanvas.mode are the ones the game uses.
      Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
      midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
      display = Display.getDisplay(midlet);
      until("the canvas shows", () -> display.getCurrent() instanceof GameCanvas);
      canvas = (GameCanvas) display.getCurrent();
    }
    return canvas;
  }

  static void toMenu()
  {
    start();
    while (canvas.state == 1)
      press(Canvas.FIRE);
    until("main menu", () -> canvas.state == 2);
  }

  /** The key code of a game action, or the key itself for digits, '*', '#' and the soft keys. */
  static int code(int key)
  {
    // Values 1 to 8 are game action codes (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) mapped to this
    // canvas's key codes. Characters and soft keys are key codes already.
    return key > 0 && key < 9 ? canvas.getKeyCode(key) : key;
  }

  /** Presses each key as the host does, on its event thread, and waits for the frame that takes it (or the end). */
  static void press(int... keys)
  {
    for (int key : keys) {
      CountDownLatch taken = new CountDownLatch(1);
      display.callSerially(() -> {
        canvas.keyPressed(code(key));
        // MIDP runs a callSerially call after pending repaints. Queued from inside the press, it
        // runs once the frame for the key is done.
        display.callSerially(taken::countDown);
      });
      // After an exit nothing would count down, so the end of the MIDlet also stops the wait.
      until("key " + key + " taken", () -> taken.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
    }
  }

  /** Presses the key and checks where it leads. */
  static void pressTo(int key, int state)
  {
    press(key);
    until("state " + state + " after key " + key, () -> canvas.state == state);
  }

  static void until(String what, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        fail("waited for " + what + (canvas != null ? ", state " + canvas.state : ""));
      sleep(10);
    }
  }

  static void sleep(long ms)
  {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Moves the sight onto a target of the colour to shoot and shoots it. */
  static void hit()
  {
    GameLoop game = canvas.game;
    // Only a target with over a second left, so it cannot escape while the sight moves.
    until("a target to shoot", () -> target(game) >= 0);
    int t = target(game);
    while (game.cursor % game.grid != t % game.grid)
      press(game.cursor % game.grid < t % game.grid ? '6' : '4');
    while (game.cursor / game.grid != t / game.grid)
      press(game.cursor / game.grid < t / game.grid ? '8' : '2');
    press('5');
  }

  private static int target(GameLoop game)
  {
    for (int i = 0; i < game.grid * game.grid; i++)
      if (game.cellTime[i] > 1000 && game.cellColour[i] == game.wanted)
        return i;
    return -1;
  }

  /** The screen's colour at x, y, as the host shows it. */
  static int pixel(int x, int y)
  {
    J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    // The mask drops the alpha byte.
    return ((BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
  }

  /** The main menu row with this text: moves the pointer there and picks it. */
  static void pick(int textIndex, int state)
  {
    // Compared by reference: the menu rows hold the same String objects as Texts.text.
    while (Texts.slotNames[GameCanvas.selectedIndex] != Texts.text[textIndex])
      press(GameCanvas.selectedIndex < row(textIndex) ? Canvas.DOWN : Canvas.UP);
    pressTo(Canvas.FIRE, state);
  }

  private static int row(int textIndex)
  {
    for (int r = 0; ; r++)
      if (Texts.slotNames[r] == Texts.text[textIndex])
        return r;
  }

  /** Starts the game again, as a phone does after it was closed: fresh classes, the same record stores. */
  static MIDlet restart() throws Exception
  {
    URL classes = GameMidlet.class.getProtectionDomain().getCodeSource().getLocation();
    // With no parent, this loader loads the game's default-package classes afresh, so their
    // statics start over. Classes in packages come from the test's loader, so the host and record
    // stores stay shared.
    ClassLoader fresh = new URLClassLoader(new URL[] { classes }, null) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return name.indexOf('.') < 0 ? super.loadClass(name, resolve) : Phone.class.getClassLoader().loadClass(name);
      }
    };
    Object host = MIDletBridge.getMicroEmulator();
    // startMidlet is called by reflection.
    Method start = host.getClass().getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    start.setAccessible(true);
    start.invoke(host, fresh.loadClass("GameMidlet"), MIDletBridge.getMIDletAccess());
    return MIDletBridge.getCurrentMIDlet();
  }
}
