/*
 * Checks menu movement and picking, through the running MIDlet and on bare Menu objects, and the
 * multi-tap name entry, both in a real arcade ranking and on a bare Recorder.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import static org.junit.Assert.*;

/** The menus and the high-score name entry. */
public class MenuTest
{
  @Test
  public void menusMoveWithArrowsAndDigitsAndPickWithFire()
  {
    Phone.toMenu();
    // '8' moves down and up stops at the top row; '5' picks the first setting and swaps its label
    Phone.pick(5, 5);
    Phone.press('8');
    assertEquals(1, GameCanvas.settingsMenu.selected);
    Phone.press(Canvas.UP, Canvas.UP);
    assertEquals(0, GameCanvas.settingsMenu.selected);
    Phone.press('5');
    assertSame(Texts.optionLabelsB[0], GameCanvas.settingsLabels[0]);
    Phone.pressTo(Phone.LEFT_SOFT, 2);
    // the exit menu is horizontal: '4', '6' and right move across, and '5' on the second item
    // returns to the main menu
    Phone.pick(8, 16);
    Phone.press('4');
    assertEquals(0, GameCanvas.exitMenu.selected);
    Phone.press('6', Canvas.RIGHT);
    assertEquals(1, GameCanvas.exitMenu.selected);
    Phone.pressTo('5', 2);
  }

  @Test
  public void selectionStopsAtTheEnds()
  {
    Phone.start();
    Menu vertical = Menu.createVertical((short) 128, GameCanvas.font);
    vertical.items = new String[] { "a", "b" };
    // handleKey gives null when a key changes nothing, an empty string when the selection moves
    // and the item itself on fire; up at the top and down at the bottom change nothing
    assertNull(vertical.handleKey(1));
    assertNull("a vertical menu ignores left and right", vertical.handleKey(5));
    assertSame("", vertical.handleKey(56));
    assertNull(vertical.handleKey(6));
    assertSame(vertical.items[1], vertical.handleKey(8));
    // a vertical menu is one font line per item, a horizontal one a single line
    assertEquals(2 * GameCanvas.font.getHeight(), vertical.height());

    Menu horizontal = Menu.createHorizontal((short) 128, GameCanvas.font);
    horizontal.items = new String[] { "yes", "no" };
    assertSame("", horizontal.handleKey(54));
    assertNull(horizontal.handleKey(5));
    assertNull("a horizontal menu ignores up and down", horizontal.handleKey(1));
    assertSame("", horizontal.handleKey(2));
    assertEquals(0, horizontal.selected);
    assertEquals(GameCanvas.font.getHeight(), horizontal.height());
  }

  @Test
  public void newHighScoreNameIsTypedAndSavedAtItsRank()
  {
    Phone.toMenu();
    // rows of 999999 and 1 leave row 1 for the next arcade time
    Texts.storeInt(4, 0, 1, 999999);
    Texts.storeBytes(4, 0, 0, "TOP".getBytes());
    Texts.storeInt(4, 1, 1, 1);
    Texts.storeBytes(4, 1, 0, "LOW".getBytes());
    Phone.pick(1, 17);
    Phone.pressTo(Canvas.FIRE, 3);
    Phone.until("lives gone", () -> Phone.canvas.state == 10);
    assertEquals(1, GameCanvas.lowestSlot);
    // multi-tap: three 7s give R, one 2 gives A, two 6s give N
    Phone.press('7', '7', '7', '2', '6', '6');
    assertEquals("RAN", name(GameCanvas.recorder));
    // the right soft key takes back the last letter; one 6 then gives M
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press('6');
    assertEquals("RAM", name(GameCanvas.recorder));
    Phone.pressTo(Phone.LEFT_SOFT, 9);
    // saving at row 1 leaves row 0 alone and moves the old row 1 down
    assertEquals("TOP", new String(Texts.loadBytes(4, 0, 0)));
    assertEquals("RAM", new String(Texts.loadBytes(4, 1, 0)));
    assertEquals(Phone.canvas.game.playTime, Texts.loadInt(4, 1, 1));
    assertEquals("the lower rows move down", "LOW", new String(Texts.loadBytes(4, 2, 0)));
    assertEquals(1, Texts.loadInt(4, 2, 1));

    Phone.pressTo(Canvas.FIRE, 27);
    Phone.press(Canvas.RIGHT);
    Phone.pressTo(Canvas.FIRE, 2);
    Phone.pick(2, 12);
    Phone.press(Canvas.RIGHT);
    assertEquals("RAM", GameCanvas.rightTexts[1]);
    Phone.pressTo(Phone.RIGHT_SOFT, 2);
    // a new recorder starts from the last saved name
    assertEquals("the next entry starts with it", "RAM", name(Recorder.create(GameCanvas.boldFont, 10, 118)));
  }

  @Test
  public void multiTapCyclesCommitsAndStopsAtTheLength()
  {
    Phone.start();
    Texts.resetSlot(6);
    Texts.clearSlot(6);
    Recorder recorder = Recorder.create(GameCanvas.boldFont, 4, 118);
    // a tap returns an empty string; four taps of 2 cycle back to its first letter
    assertSame("", recorder.handleKey('2'));
    recorder.handleKey('2');
    recorder.handleKey('2');
    recorder.handleKey('2');
    assertEquals("four taps wrap round", "A", name(recorder));
    recorder.handleKey('3');
    assertEquals("another key commits", "AD", name(recorder));
    // needsRedraw turns true once lastTick is a second old, and that pause commits the pending
    // letter
    assertFalse(recorder.needsRedraw());
    recorder.lastTick -= 1000;
    assertTrue(recorder.needsRedraw());
    recorder.handleKey('3');
    assertEquals("a pause commits", "ADD", name(recorder));
    // fire is no letter key and gives null; 0 gives a space
    assertNull(recorder.handleKey(Canvas.FIRE));
    recorder.handleKey('0');
    assertEquals("ADD ", name(recorder));
    // 4 is the length passed to create; clear takes back the space, so 9 fills the fourth place
    assertNull("at most 4 letters", recorder.handleKey('9'));
    recorder.clear();
    recorder.handleKey('9');
    assertEquals("ADDW", name(recorder));
  }

  private static String name(Recorder recorder)
  {
    return new String(recorder.encode());
  }
}
