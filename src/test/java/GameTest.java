/*
 * Plays the game through Phone, pressing keys and waiting for canvas states, and checks GameLoop's
 * rules and scoring on fresh instances. Each test starts on the main menu with stores 1 to 6
 * emptied. Store 2, record 0 holds the saved game: level, type, score, status and the share kept.
 * Store 1 holds each type's best stage, its score and the best arcade time. States waited on
 * include 2, the main menu, 3 for play, 4 for the pause menu, 10 for name entry and 20 for the
 * quit question.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/** Career, arcade, pause and the saved game, played through the MIDlet. */
public class GameTest
{
  GameCanvas canvas;

  @Before
  public void mainMenuAndNoProgress()
  {
    Phone.toMenu();
    canvas = Phone.canvas;
    // both calls for stores 1 to 6, so no stage, saved game or high score carries over from
    // another test; store 0 is kept
    for (int store = 1; store < 7; store++) {
      Texts.resetSlot(store);
      Texts.clearSlot(store);
    }
  }

  @Test
  public void careerChoosesTypeAndLevelAndClearsLevels()
  {
    // with nothing reached or saved, career goes straight to type choice, 17
    Phone.pick(0, 17);
    Phone.press(Canvas.RIGHT);
    assertEquals(1, GameCanvas.selectedSlot);
    Phone.press(Canvas.FIRE);
    // only the first type is open: fire on the second stays on 17
    assertEquals("a locked type is refused", 17, canvas.state);
    Phone.press(Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 3);
    GameLoop game = canvas.game;
    assertEquals(1, game.level);
    // type 0's goal is 8; Phone.hit waits for a wanted target with over 1000 ms left and shoots it
    for (int i = 0; i < 8; i++)
      Phone.hit();
    Phone.until("bonus screen", () -> canvas.state == 7);
    // 8 hits at 10 points make 80, doubled with no mistake, on a carried score of 0
    assertEquals("no mistake: twice the points", 160, game.score);
    assertEquals("160", GameCanvas.totalText);
    Phone.pressTo(Canvas.FIRE, 6);
    assertEquals(Texts.format(83, "2"), GameCanvas.slotMenu.items[0]);
    Phone.pressTo(Canvas.FIRE, 3);
    assertEquals(2, game.level);
    // selectLevel saved level 2 in store 2
    assertEquals(2, Texts.loadInt(2, 0, 0));
    quit();

    // a stage reached: level 1 or the stage's first level, with the score it was reached with
    Texts.storeInt(1, 0, 0, 1);
    Texts.storeInt(1, 0, 1, 90);
    // quit left a saved game, so 18 offers it; right picks a new game instead
    Phone.pick(0, 18);
    Phone.press(Canvas.RIGHT);
    Phone.pressTo(Canvas.FIRE, 17);
    // with stage 1 reached, 19 offers level 1 or 5, the first of stage 1; right takes 5, at the 90
    // points stored with the stage
    Phone.pressTo(Canvas.FIRE, 19);
    assertEquals(Texts.format(83, "5"), GameCanvas.durationMenu.items[1]);
    Phone.press(Canvas.RIGHT);
    Phone.pressTo(Canvas.FIRE, 3);
    assertEquals(5, game.level);
    assertEquals(90, game.score);
    quit();
  }

  @Test
  public void aNewBestStageShowsTheStageScreen()
  {
    // a game saved at level 8 of type 0, stage 1 reached
    Texts.storeInt(1, 0, 0, 1);
    // status 1 and share 100: continues at once with 100 points
    saved(8, 0, 100, 1, 100);
    Phone.pick(0, 18);
    Phone.press(Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 3);
    for (int i = 0; i < 8; i++)
      Phone.hit();
    // clearing level 8 reaches stage 2, above the stored 1, so 21 comes instead of 7, with 100 +
    // 160 stored
    Phone.until("stage screen", () -> canvas.state == 21);
    assertEquals(2, Texts.loadInt(1, 0, 0));
    assertEquals(100 + 160, Texts.loadInt(1, 0, 1));
    assertEquals(Texts.format(116, Texts.typeNames[1]) + "\n" + Texts.format(118, Texts.modeNames[0]) + "\n"
      + Texts.format(117, new String[] { Texts.typeNames[0], "8" }), GameCanvas.summaryText);
    while (GameCanvas.summaryScroll < GameCanvas.summaryPageCount - 1)
      Phone.press(Canvas.DOWN);
    Phone.pressTo(Canvas.FIRE, 6);
    Phone.pressTo(Canvas.FIRE, 3);
    // level 9 follows, the first of stage 2
    assertEquals(9, canvas.game.level);
    quit();
    // type 1 is open now
    Phone.pick(0, 18);
    Phone.press(Canvas.RIGHT);
    Phone.pressTo(Canvas.FIRE, 17);
    Phone.press(Canvas.RIGHT);
    Phone.pressTo(Canvas.FIRE, 3);
    assertEquals(1, canvas.game.type);
    quit();
  }

  @Test
  public void careerGameOverOffersToContinueFromTheBestStage()
  {
    Texts.storeInt(1, 0, 0, 1);
    Texts.storeInt(1, 0, 1, 80);
    // a saved level 6 at 300 points, with stage 1 reached at 80
    saved(6, 0, 300, 1, 100);
    Phone.pick(0, 18);
    Phone.press(Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 3);
    // no shots: wanted targets escape until 3 lives are gone; 300 tops the empty table 3, so name
    // entry comes before game over
    Phone.until("lives gone", () -> canvas.state == 10);
    assertEquals(8, GameCanvas.mode);
    assertEquals(0, GameCanvas.lowestSlot);
    Phone.pressTo(Phone.LEFT_SOFT, 8);
    assertEquals(300, Texts.loadInt(3, 0, 1));
    assertEquals(3, Texts.loadInt(2, 0, 3));
    assertEquals("6", GameCanvas.careerLevelText);
    assertEquals("300", GameCanvas.careerScoreText);
    // 26 offers to go on from the best stage: level 5, with the 80 points it was reached with
    Phone.pressTo(Canvas.FIRE, 26);
    Phone.press(Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 3);
    assertEquals(5, canvas.game.level);
    assertEquals(80, canvas.game.score);
    quit();
  }

  @Test
  public void arcadeSpeedsUpAndKeepsTheBestTime()
  {
    play(1);
    GameLoop game = canvas.game;
    assertEquals(0, game.level);
    Phone.until("lives gone", () -> canvas.state == 10);
    assertEquals(9, GameCanvas.mode);
    int time = game.playTime;
    Phone.pressTo(Phone.LEFT_SOFT, 9);
    // the time fills row 0 of table 4 and becomes the type's best time in store 1
    assertEquals(time, Texts.loadInt(4, 0, 1));
    assertEquals(time, Texts.loadInt(1, 0, 2));
    // 27 offers another arcade game; left starts it
    Phone.pressTo(Canvas.FIRE, 27);
    Phone.press(Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 3);
    assertEquals(0, game.level);
    quit();
    Phone.pick(1, 17);
    // the high score screen lists best times in whole seconds
    assertEquals(time / 1000, GameCanvas.bestTimes[0]);
    Phone.pressTo(Phone.RIGHT_SOFT, 2);
  }

  @Test
  public void pauseMenuResumesAndSavesTheShareOfTheScoreKept()
  {
    play(0);
    GameLoop game = canvas.game;
    Phone.until("a life lost", () -> game.livesLost > 0);
    Phone.pressTo(Phone.LEFT_SOFT, 4);
    Phone.press(Canvas.UP, Canvas.UP, Canvas.UP);
    // a copy taken while paused, checked unchanged after resuming, with a get-ready delay before
    // play goes on
    int[] field = (int[]) game.cellTime.clone();
    Phone.pressTo(Canvas.FIRE, 3);
    assertArrayEquals("play goes on from the same moment", field, game.cellTime);
    assertTrue("after the get-ready delay", game.readyDelay > 0);
    // '*' pauses too; the pause menu's rows lead to 5, 13 and 20, and the soft keys come back to 4
    Phone.pressTo('*', 4);
    Phone.press(Canvas.DOWN);
    Phone.pressTo(Canvas.FIRE, 5);
    Phone.pressTo(Phone.LEFT_SOFT, 4);
    Phone.press(Canvas.DOWN);
    Phone.pressTo(Canvas.FIRE, 13);
    Phone.pressTo(Phone.RIGHT_SOFT, 4);
    Phone.press(Canvas.DOWN);
    Phone.pressTo(Canvas.FIRE, 20);
    // fire on the quit question's default stays paused; fire again resumes, and '#' pauses once
    // more
    Phone.pressTo(Canvas.FIRE, 4);
    Phone.pressTo(Canvas.FIRE, 3);
    Phone.pressTo('#', 4);
    int lost = game.livesLost;
    quit();
    // quit saves status 1 and the share of lives kept: one lost gives 2 * 100 / 3 = 66
    assertEquals(1, Texts.loadInt(2, 0, 3));
    assertEquals((3 - lost) * 100 / 3, Texts.loadInt(2, 0, 4));
  }

  @Test
  public void hiddenDuringPlayShowsThePauseMenu()
  {
    play(1);
    // another screen over the canvas pauses the game; showing the canvas again keeps the pause
    // menu
    Phone.display.setCurrent(new Form("call"));
    Phone.until("pause menu", () -> canvas.state == 4);
    Phone.display.setCurrent(canvas);
    Phone.until("shown", () -> Phone.display.getCurrent() == canvas);
    assertEquals(4, canvas.state);
    quit();
  }

  @Test
  public void savedGameContinuesAfterAsking()
  {
    // left without saving: asks first
    saved(3, 0, 200, 2, 50);
    Phone.pick(0, 18);
    Phone.press(Canvas.LEFT);
    // status 2 asks first, 11: right refuses, back to the main menu; left takes it
    Phone.pressTo(Canvas.FIRE, 11);
    Phone.press(Canvas.RIGHT);
    Phone.pressTo(Canvas.FIRE, 2);
    Phone.pick(0, 18);
    Phone.press(Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 11);
    Phone.press(Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 3);
    assertEquals(3, canvas.game.level);
    // 200 carried at 50 percent gives 100
    assertEquals(100, canvas.game.score);
    quit();
    // saved by Quit: continues at once
    Phone.pick(0, 18);
    Phone.press(Canvas.LEFT);
    // quit stored status 1, so no question this time
    Phone.pressTo(Canvas.FIRE, 3);
    assertEquals(3, canvas.game.level);
    quit();
    // a finished game is dropped
    Texts.storeInt(2, 0, 3, 3);
    // opening career drops a status 3 game: its level reads 0 and type choice comes directly
    Phone.pick(0, 17);
    assertEquals(0, Texts.loadInt(2, 0, 0));
    Phone.pressTo(Phone.RIGHT_SOFT, 2);
  }

  @Test
  public void stageRulesAreWhatTheStageScreenAnnounces()
  {
    GameLoop game = new GameLoop(canvas);
    // type 0's colours and type 1's goals for stages 0 to 9; 9 repeats 8, since changes stop there
    int[] colours = { 3, 4, 4, 4, 5, 5, 5, 5, 6, 6 };
    int[] goals = { 8, 10, 18, 18, 24, 28, 28, 31, 35, 35 };
    // for each type, the stages whose change is 118, where life drops by 300
    int[][] sooner = { { 2, 6 }, { 3, 6 }, { 3, 5, 7, 8 } };
    for (int type = 0; type < 3; type++) {
      game.type = (byte) type;
      int life = 3000, lifeAt = 0;
      for (int stage = 0; stage < 10; stage++) {
        game.setRules(stage);
        if (lifeAt < sooner[type].length && sooner[type][lifeAt] == stage) {
          lifeAt++;
          assertTrue("type " + type + " stage " + stage + ": targets escape sooner", game.life < life);
        } else {
          assertEquals(life, game.life);
        }
        life = game.life;
        assertEquals(type == 0 ? colours[stage] : 1, game.colours);
        assertEquals(type == 1 ? goals[stage] : 8, game.goal);
      }
    }
    // type 2: the field grows at stages 1 and 4, more targets at 2 and 6
    int[] grid = { 4, 5, 5, 5, 6, 6, 6, 6, 6 };
    int[] count = { 1, 1, 2, 2, 2, 2, 3, 3, 3 };
    for (int stage = 0; stage < 9; stage++) {
      game.setRules(stage);
      assertEquals(grid[stage], game.grid);
      assertEquals(count[stage], game.count);
    }
  }

  @Test
  public void aLevelAddsPointsLessMistakesOrTwiceWithNone()
  {
    GameLoop game = new GameLoop(canvas);
    game.points = 80;
    assertEquals(160, game.levelScore());
    game.mistakes = 3;
    // each mistake costs 80 / 20 = 4
    assertEquals(80 - 3 * 4, game.levelScore());
    game.mistakes = 30;
    assertEquals("never below nothing", 0, game.levelScore());
  }

  @Test
  public void aScoreRanksBelowEqualOrBetterOnes()
  {
    // an empty table reads 0 in each row, so 0 ties all six and falls off the end, while 10 tops
    // it
    assertEquals(6, GameLoop.rank(3, 0));
    assertEquals(0, GameLoop.rank(3, 10));
    Texts.storeInt(3, 0, 1, 50);
    Texts.storeInt(3, 1, 1, 20);
    assertEquals(1, GameLoop.rank(3, 50));
    assertEquals(1, GameLoop.rank(3, 21));
    assertEquals(2, GameLoop.rank(3, 20));
    for (int r = 2; r < 6; r++)
      Texts.storeInt(3, r, 1, 10);
    assertEquals("a full table", 6, GameLoop.rank(3, 10));
  }

  @Test
  public void onlyTheColourToShootCostsALifeWhenItEscapes()
  {
    GameLoop game = new GameLoop(canvas);
    game.run();
    game.level = 1;
    game.setRules(0);
    game.lives = 1;
    game.cellTime[0] = 5;
    game.cellColour[0] = 1;
    // a 10 ms step ends the 5 ms target; its colour, 1, is not the wanted 0, so no life goes
    game.startTime = System.currentTimeMillis() - 10;
    assertEquals(3, game.nextState());
    assertEquals(0, game.livesLost);
    game.cellTime[1] = 5;
    game.cellColour[1] = 0;
    game.startTime = System.currentTimeMillis() - 10;
    // the wanted colour escaping takes the only life; score 0 never ranks, so 8 comes without name
    // entry
    assertEquals("the last life: game over, no rank with no score", 8, game.nextState());
    assertEquals(1, game.misses);
    assertTrue(game.gameOver);
    assertEquals(3, Texts.loadInt(2, 0, 3));
  }

  @Test
  public void arcadeTargetsEscapeSoonerWithTime()
  {
    GameLoop game = new GameLoop(canvas);
    game.run();
    game.setRules(0);
    // level 0: 60000 ms played take 1200 ms off 3000, leaving 1800 less a step's share
    game.playTime = 60000;
    game.startTime = System.currentTimeMillis();
    game.nextState();
    int life = 0;
    // one spawn at most, in one of grid 4's 16 cells
    for (int i = 0; i < 16; i++)
      life = Math.max(life, game.cellTime[i]);
    assertTrue("a minute in: " + life, life > 1700 && life <= 1800);
  }

  /**
   * writes the saved game in the layout selectLevel uses
   */
  private static void saved(int level, int type, int score, int status, int percent)
  {
    Texts.storeInt(2, 0, 0, level);
    Texts.storeInt(2, 0, 1, type);
    Texts.storeInt(2, 0, 2, score);
    Texts.storeInt(2, 0, 3, status);
    Texts.storeInt(2, 0, 4, percent);
  }

  /** Career (0) or arcade (1) with the first type. */
  private void play(int textIndex)
  {
    Phone.pick(textIndex, 17);
    Phone.press(Canvas.LEFT, Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 3);
  }

  /** Pause, Quit, Yes: back on the main menu. */
  private void quit()
  {
    // pauses first when playing; three downs reach Quit, and left answers yes
    if (canvas.state == 3)
      Phone.pressTo(Phone.LEFT_SOFT, 4);
    Phone.press(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
    Phone.pressTo(Canvas.FIRE, 20);
    Phone.press(Canvas.LEFT);
    Phone.pressTo(Canvas.FIRE, 2);
  }
}
