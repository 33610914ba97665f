/*
 * Starts the game and follows it through three splash screens to the main menu. It checks that
 * hiding the canvas during a splash sends it back to the first splash. It also checks that a menu
 * move starts a pointer slide, which later stops.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import static org.junit.Assert.*;

public class StartTest
{
  @Test
  public void splashScreensThenTheMainMenuWithItsSlidingPointer()
  {
    GameCanvas canvas = Phone.start();
    Phone.until("first splash", () -> GameCanvas.splashIndex == 0);
    Phone.press(Canvas.FIRE);
    Phone.until("second splash", () -> GameCanvas.splashIndex == 1);
    // hidden during the splash, it starts again when shown
    Phone.display.setCurrent(new Form("call"));
    Phone.until("hidden", () -> canvas.state == 0);
    Phone.display.setCurrent(canvas);
    // Showing the canvas again sets state back to 1 and restarts from splash 0 rather than the
    // splash that was interrupted.
    Phone.until("splash again", () -> canvas.state == 1 && GameCanvas.splashIndex == 0);
    Phone.press('5');
    Phone.until("second splash", () -> GameCanvas.splashIndex == 1);
    Phone.press('5');
    Phone.until("third splash", () -> GameCanvas.splashIndex == 2);
    Phone.until("main menu", () -> canvas.state == 2);

    assertEquals(8, GameMidlet.rowCount);
    Phone.press(Canvas.UP);
    assertEquals(0, GameCanvas.selectedIndex);
    // The digit '8' moves the selection from 0 to 1, as a DOWN press would.
    Phone.press('8');
    assertEquals(1, GameCanvas.selectedIndex);
    // flashTimer is above zero while the pointer slides, and until waits for it to fall back to
    // zero.
    assertTrue("the pointer slides", GameCanvas.flashTimer > 0);
    Phone.until("the pointer stops", () -> GameCanvas.flashTimer == 0);
  }
}
