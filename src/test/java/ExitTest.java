/*
 * Opens the exit menu, backs out with fire on its default, then picks with '4' and fire and waits
 * for the emulator to end the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;
import static org.junit.Assert.*;

public class ExitTest
{
  @Test
  public void exitAsksThenEndsTheMidlet()
  {
    Phone.toMenu();
    Phone.pick(8, 16);
    Phone.pressTo(Canvas.FIRE, 2);
    Phone.pick(8, 16);
    Phone.press('4');
    Phone.press(Canvas.FIRE);
    Phone.until("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
  }
}
