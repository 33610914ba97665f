/*
 * Drives the game through the Phone helper to toggle music and sound from the main menu and the
 * pause menu. After each toggle it checks that the stored value from Texts.loadInt and the label
 * in GameCanvas.settingsLabels agree. It then restarts the MIDlet and reads the labels and the
 * musicOn and soundOn flags from the new instance.
 */
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import static org.junit.Assert.*;

public class SettingsTest
{
  @Test
  public void musicAndSoundToggleFromBothMenusAndStayAfterARestart() throws Exception
  {
    Phone.toMenu();
    GameCanvas canvas = Phone.canvas;
    Phone.pick(5, 5);
    Phone.press(Canvas.FIRE);
    // Stored 1 goes with the B label and stored 0 with the A label, the same pairing checked later
    // for index 1.
    assertEquals(1, Texts.loadInt(0, 0, 0));
    assertSame(Texts.optionLabelsB[0], GameCanvas.settingsLabels[0]);
    Phone.press(Canvas.DOWN, Canvas.FIRE);
    assertSame(Texts.optionLabelsB[1], GameCanvas.settingsLabels[1]);
    Phone.pressTo(Phone.LEFT_SOFT, 2);

    // from the pause menu: sound off again
    Phone.pick(1, 17);
    Phone.pressTo(Canvas.FIRE, 3);
    Phone.pressTo('*', 4);
    Phone.press(Canvas.DOWN);
    Phone.pressTo(Canvas.FIRE, 5);
    Phone.press(Canvas.DOWN, Canvas.FIRE);
    assertEquals(0, Texts.loadInt(0, 0, 1));
    assertSame(Texts.optionLabelsA[1], GameCanvas.settingsLabels[1]);
    Phone.pressTo(Phone.LEFT_SOFT, 4);
    Phone.press(Canvas.DOWN, Canvas.DOWN);
    Phone.pressTo(Canvas.FIRE, 20);
    Phone.press(Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 2);

    Phone.pick(8, 16);
    Phone.press(Canvas.LEFT, Canvas.FIRE);
    MIDlet again = Phone.restart();
    assertNotSame(Phone.midlet, again);
    // The static field is read from the GameCanvas that the restarted MIDlet's class loader
    // provides, not from the class this test is linked against.
    String[] labels = (String[]) again.getClass().getClassLoader().loadClass("GameCanvas").getField("settingsLabels").get(null);
    assertEquals(Texts.optionLabelsB[0], labels[0]);
    assertEquals(Texts.optionLabelsA[1], labels[1]);
    assertTrue("music applied at start", flag(again, "musicOn"));
    assertFalse("sound applied at start", flag(again, "soundOn"));
  }

  /**
   * Reads a static boolean field, private or not, from the MIDlet's own class; getBoolean(null)
   * only works for a static field.
   */
  private static boolean flag(MIDlet midlet, String name) throws Exception
  {
    Field field = midlet.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.getBoolean(null);
  }
}
