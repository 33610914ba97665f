/*
 * Walks from the main menu through story, help, high scores and reset, checking scroll positions
 * and reading screen pixels to see which scroll or tab arrows are drawn, and tests Texts
 * formatting and record fields directly.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/** Story, help, high scores and reset, from the main menu. */
public class ScreensTest
{
  /**
   * the arrows' colour as the host screen reports it
   */
  static final int ARROW = 13619199;
  GameCanvas canvas;

  @Before
  public void mainMenu()
  {
    Phone.toMenu();
    canvas = Phone.canvas;
  }

  @Test
  public void storyWrapsAndScrollsAPageAtATimeWithArrows()
  {
    Phone.pick(7, 14);
    String[] lines = GameCanvas.storyLines;
    int paragraphEnd = -1;
    for (int i = 0; i < lines.length; i++) {
      // each wrapped line fits 118 pixels; the line after the paragraph ending in "gallery."
      // starts the next paragraph
      assertTrue(lines[i], GameCanvas.font.stringWidth(lines[i]) <= 118);
      if (lines[i].endsWith("gallery."))
        paragraphEnd = i;
    }
    assertTrue("a line break ends a line", lines[paragraphEnd + 1].startsWith("For years"));
    assertTrue(GameCanvas.storyPageCount > 1);

    // the up arrow sits under the header, the down arrow under the scroll view; pixel 0 means no
    // arrow
    int up = GameCanvas.smallLineHeight + 5 + 6 + 3;
    int down = GameCanvas.smallLineHeight + 16 + GameCanvas.scrollViewHeight + 5 + 2;
    Phone.until("arrow down only", () -> Phone.pixel(63, down) == ARROW && Phone.pixel(63, up) == 0);
    Phone.press(Canvas.DOWN);
    assertEquals(1, GameCanvas.storyScroll);
    Phone.until("both arrows", () -> Phone.pixel(63, down) == ARROW && Phone.pixel(63, up) == ARROW);
    // DOWN and '8' page down and stop at the last page; '2' pages up
    while (GameCanvas.storyScroll < GameCanvas.storyPageCount - 1)
      Phone.press('8');
    Phone.press(Canvas.DOWN);
    assertEquals(GameCanvas.storyPageCount - 1, GameCanvas.storyScroll);
    Phone.until("arrow up only", () -> Phone.pixel(63, down) == 0 && Phone.pixel(63, up) == ARROW);
    Phone.press('2');
    assertEquals(GameCanvas.storyPageCount - 2, GameCanvas.storyScroll);
    Phone.pressTo(Phone.RIGHT_SOFT, 2);
  }

  @Test
  public void helpItemsOpenTheirTextsAndBackReturns()
  {
    Phone.pick(6, 13);
    assertEquals(3, GameCanvas.helpMenu.items.length);
    // '5' opens the first help text; its %U place is filled with the fire key's name, text 149
    Phone.pressTo('5', 28);
    String help = String.join(" ", GameCanvas.helpLines);
    assertTrue("the fire key's name", help.contains(Texts.text[149]));
    assertFalse(help.contains("%U"));
    Phone.press(Canvas.DOWN);
    assertEquals(1, GameCanvas.helpScroll);
    // back returns to the help menu with its scroll reset
    Phone.pressTo(Phone.RIGHT_SOFT, 13);
    assertEquals(0, GameCanvas.helpScroll);
    Phone.press('8');
    Phone.pressTo(Canvas.FIRE, 29);
    Phone.press(Canvas.DOWN);
    assertEquals(1, GameCanvas.creditsScroll);
    Phone.pressTo(Phone.RIGHT_SOFT, 13);
    Phone.press(Canvas.DOWN);
    Phone.pressTo(Canvas.FIRE, 30);
    Phone.pressTo(Phone.RIGHT_SOFT, 13);
    Phone.pressTo(Phone.RIGHT_SOFT, 2);
  }

  @Test
  public void highScoresHaveTwoTabs()
  {
    Phone.pick(2, 12);
    assertEquals(0, GameCanvas.tabIndex);
    for (int i = 0; i < 6; i++)
      assertEquals("", GameCanvas.leftTexts[i] + GameCanvas.leftValues[i] + GameCanvas.rightTexts[i]);
    int y = GameCanvas.smallLineHeight + 5;
    // on tab 0 only the right arrow at x 119 shows, on tab 1 only the left one at x 13
    Phone.until("arrow right only", () -> Phone.pixel(119, y) == ARROW && Phone.pixel(13, y) == 0);
    Phone.press(Canvas.RIGHT);
    assertEquals(1, GameCanvas.tabIndex);
    Phone.until("arrow left only", () -> Phone.pixel(119, y) == 0 && Phone.pixel(13, y) == ARROW);
    // '6' on the last tab stays; '4' goes back
    Phone.press('6');
    assertEquals(1, GameCanvas.tabIndex);
    Phone.press('4');
    assertEquals(0, GameCanvas.tabIndex);
    Phone.pressTo(Phone.RIGHT_SOFT, 2);
  }

  @Test
  public void formatAndFieldsNeverStored()
  {
    assertEquals("Level 7", Texts.format(83, "7"));
    assertEquals("Tally: level 5 cleared", Texts.format(117, new String[] { "Tally", "5" }));
    // a field never stored reads as 0 or an empty array; storing field 1 of record 2 leaves the
    // other records and fields unwritten
    assertEquals(0, Texts.loadInt(5, 3, 2));
    assertEquals(0, Texts.loadBytes(5, 3, 0).length);
    Texts.storeInt(5, 2, 1, -7);
    assertEquals(-7, Texts.loadInt(5, 2, 1));
    assertEquals("a record before it", 0, Texts.loadInt(5, 1, 1));
    assertEquals("a field before it", 0, Texts.loadBytes(5, 2, 0).length);
    assertEquals("a field after it", 0, Texts.loadInt(5, 2, 2));
  }

  @Test
  public void resetWipesAllButTheSettingsOnYes()
  {
    for (int store = 0; store < 7; store++)
      Texts.storeInt(store, 0, 1, 5);
    Phone.pick(4, 15);
    // No is the default: paging to the end and firing keeps everything
    while (GameCanvas.endScroll < GameCanvas.endPages - 1)
      Phone.press(Canvas.DOWN);
    Phone.pressTo(Canvas.FIRE, 2);
    for (int store = 0; store < 7; store++)
      assertEquals("No keeps everything", 5, Texts.loadInt(store, 0, 1));
    Phone.pick(4, 15);
    // left then '5' answers yes: stores 1 to 6 are wiped, store 0, the settings, is kept
    Phone.press(Canvas.LEFT);
    Phone.pressTo('5', 2);
    assertEquals("settings kept", 5, Texts.loadInt(0, 0, 1));
    for (int store = 1; store < 7; store++)
      assertEquals(0, Texts.loadInt(store, 0, 1));
  }
}
