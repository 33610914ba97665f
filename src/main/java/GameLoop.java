/*
 * Runs one game of shooting coloured targets on a square field. startGame sets up the game,
 * selectLevel and startLevel set up each level, and setRules derives the stage's rules. After
 * that, nextState runs each frame and commandState takes each key; both work on the shared field
 * arrays, the cursor and the colour to shoot. Both also draw on random, which only run creates, so
 * run must come first. nextState returns the next screen state: 3 to keep playing, 4 when paused,
 * or what cleared or over return after they write progress, the saved game and high score rows
 * through Texts.
 */
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameLoop extends Thread
{
  /**
   * true only while startGame sets up a game; static, so shared by every instance
   */
  public static boolean loading = false;
  public boolean gameOver = false;
  public boolean paused = false;
  /**
   * milliseconds of get-ready pause; while above 0, nextState only counts it down and commandState
   * ignores moves and shots
   */
  public int readyDelay;
  /**
   * when nextState last ran; each call measures its step from it
   */
  public long startTime;
  public byte type;
  /**
   * best stage reached of this type; only cleared raises it
   */
  public byte stage;
  /**
   * 0 for arcade, else the career level counted from 1
   */
  public int level;
  public int hits;
  public int misses;
  public int elapsed;
  public int points;
  public int mistakes;
  public int score;
  public int streak;
  public int playTime;
  /**
   * lives at the start of the level; lives less livesLost are the ones left, as paint shows
   */
  public int lives;
  public int livesLost;

  public static final int startLives = 3;
  /**
   * indexed by colour number; 6 entries, the most colours type 0 reaches, 3 plus three 119 changes
   */
  public static final int[] colourValues = { 16711680, 65280, 4219135, 16776960, 16711935, 65535 };
  // type 1's goal at each stage, as screen 21 announces it
  public static final byte[] goals = { 8, 10, 18, 18, 24, 28, 28, 31, 35 };
  // the change each of stages 1-8 brings to each type: the text screen 21 shows for it
  public static final short[][] changes = {
    { 119, 118, 120, 119, 120, 118, 120, 119 },
    { 121, 121, 118, 121, 121, 118, 121, 121 },
    { 122, 123, 118, 124, 118, 125, 118, 118 } };

  // this stage's rules: target colours, hits to clear, how long a target stays (ms), targets at once, cells a side
  public int colours;
  public int goal;
  public int life;
  public int count;
  public int grid;

  // the play field: each cell's target time left (ms; none when 0 or less) and colour
  public int[] cellTime = new int[36];
  public byte[] cellColour = new byte[36];
  public int cursor;
  // the colour to shoot
  public int wanted;
  /**
   * hits since the last mistake or escape; streak keeps its best
   */
  public int run;
  private Random random;
  private GameCallback callback;

  public GameLoop(GameCallback callback)
  {
    this.callback = callback;
  }

  /**
   * creates the random source that shoot and spawn need, then leaves gameOver true until startGame
   * clears it
   */
  public void run()
  {
    this.random = new Random();
    this.gameOver = true;
  }

  public void startGame(byte type, short level, byte stage, int carried, int percent)
  {
    loading = true;
    this.callback.releaseImages();
    this.callback.flushRepaints();
    this.gameOver = false;
    this.type = type;
    this.stage = stage;
    // the carried score scaled by a percentage: 200 at 50 gives 100
    this.score = carried * percent / 100;
    this.streak = 0;
    this.playTime = 0;
    this.lives = startLives;
    this.livesLost = 0;
    if (level == 0) {
      // arcade: one endless level at the best stage
      this.level = 0;
      startLevel(stage);
    } else {
      selectLevel(level);
    }
    loading = false;
  }

  public void selectLevel(short level)
  {
    this.level = level;
    // lives lost in the last level come off before the new one: 3 lives with one lost go on as 2
    this.lives -= this.livesLost;
    this.livesLost = 0;
    // four levels a stage: levels 1-4 play stage 0, 5-8 stage 1, 9 stage 2
    startLevel((level - 1) / 4);
    // saves the game in store 2, record 0: level, type, score, status 2 and share 100; reset and
    // over rewrite the status field
    Texts.storeInt(2, 0, 0, level);
    Texts.storeInt(2, 0, 1, this.type);
    Texts.storeInt(2, 0, 2, this.score);
    Texts.storeInt(2, 0, 3, 2);
    Texts.storeInt(2, 0, 4, 100);
  }

  // after Save and quit
  public void reset()
  {
    // status 1 marks a career game left by quit; arcade saves nothing
    if (this.level > 0)
      Texts.storeInt(2, 0, 3, 1);
    this.gameOver = true;
  }

  private void startLevel(int stage)
  {
    this.hits = 0;
    this.misses = 0;
    this.elapsed = 0;
    this.points = 0;
    this.mistakes = 0;
    this.run = 0;
    this.cursor = 0;
    this.wanted = 0;
    // clears all 36 cells, not only grid*grid, so no target is left from a larger field
    for (int i = 0; i < this.cellTime.length; i++)
      this.cellTime[i] = 0;
    setRules(stage);
  }

  public void setRules(int stage)
  {
    // base rules: type 0 has 3 colours and 2 targets at once, the others 1 each; only type 1 takes
    // its goal from the stage, the others keep 8
    this.colours = this.type == 0 ? 3 : 1;
    this.goal = goals[this.type == 1 ? Math.min(stage, 8) : 0];
    this.life = 3000;
    this.count = this.type == 0 ? 2 : 1;
    this.grid = 4;
    // applies the changes of stages 1 up to stage, capped at 8, in order; 121 changes nothing.
    // Type 2 at stage 4 takes 122, 123, 118, 124: grid 6, 2 targets, life 2700. Only type 2 grows
    // the grid, twice, so it fits the 36 cells.
    for (int s = 1; (s <= stage) && (s <= 8); s++) {
      switch (changes[this.type][s - 1])
      {
      case 118:
        this.life -= 300;
        break;
      case 119:
        this.colours++;
        break;
      case 120:
      case 123:
      case 125:
        this.count++;
        break;
      case 122:
      case 124:
        this.grid++;
        break;
      }
    }
  }

  public byte commandState(int key, Command cmd)
  {
    // the select command, '*' or '#' return 4, the pause menu, even during the get-ready delay
    if ((cmd == GameCanvas.selectCommand) || (key == 42) || (key == 35))
      return 4;
    if (this.readyDelay > 0)
      return 3;
    // moves stop at the edge: with grid 4, cursor 7 is x 3, y 1, so right does nothing
    int x = this.cursor % this.grid;
    int y = this.cursor / this.grid;
    if (((key == 2) || (key == 52)) && (x > 0))
      this.cursor--;
    else if (((key == 5) || (key == 54)) && (x < this.grid - 1))
      this.cursor++;
    else if (((key == 1) || (key == 50)) && (y > 0))
      this.cursor -= this.grid;
    else if (((key == 6) || (key == 56)) && (y < this.grid - 1))
      this.cursor += this.grid;
    else if (key == 8)
      shoot();
    return 3;
  }

  private void shoot()
  {
    // a hit needs a live target of exactly the wanted colour; anything else, an empty cell too, is
    // a mistake and ends the run
    if ((this.cellTime[this.cursor] > 0) && (this.cellColour[this.cursor] == this.wanted)) {
      this.cellTime[this.cursor] = 0;
      this.hits++;
      this.points += 10;
      this.run++;
      if (this.run > this.streak)
        this.streak = this.run;
      // the next colour may be the same one again
      this.wanted = this.random.nextInt(this.colours);
    } else {
      this.mistakes++;
      this.run = 0;
    }
  }

  public byte nextState()
  {
    if (this.paused)
      return 4;
    long now = System.currentTimeMillis();
    int step = (int)(now - this.startTime);
    this.startTime = now;
    // the delay uses up steps without aging targets or adding to either clock
    if (this.readyDelay > 0) {
      this.readyDelay -= step;
      return 3;
    }
    this.elapsed += step;
    this.playTime += step;
    int live = 0;
    boolean shown = false;
    // only the grid*grid cells in play are aged
    for (int i = 0; i < this.grid * this.grid; i++) {
      if (this.cellTime[i] > 0) {
        this.cellTime[i] -= step;
        if (this.cellTime[i] > 0) {
          live++;
          // whether a wanted target is still live, so spawn knows whether it must supply one
          shown |= this.cellColour[i] == this.wanted;
        } else if (this.cellColour[i] == this.wanted) {
          // escaped: a life lost
          this.misses++;
          this.livesLost++;
          this.run = 0;
        }
      }
    }
    // at most one new target a frame while fewer than count are live
    if (live < this.count)
      spawn(shown);
    // checked before the goal, so losing the last life on the frame of the last hit ends the game;
    // arcade, level 0, never clears
    if (this.livesLost >= this.lives)
      return over();
    if ((this.level > 0) && (this.hits >= this.goal))
      return cleared();
    return 3;
  }

  // a target in a free cell, of the colour to shoot when none is on the field
  private void spawn(boolean shown)
  {
    // an occupied cell means no spawn this frame; a later frame tries again
    int cell = this.random.nextInt(this.grid * this.grid);
    if (this.cellTime[cell] > 0)
      return;
    // career targets get the stage's life; arcade ones lose 1 ms per 50 ms played, down to 600: at
    // 60000 ms played, 3000 gives 1800
    this.cellColour[cell] = (byte)(shown ? this.random.nextInt(this.colours) : this.wanted);
    // arcade speeds up with time
    this.cellTime[cell] = this.level > 0 ? this.life : Math.max(600, this.life - this.playTime / 50);
  }

  // the level's points less the mistakes' share, or twice the points with no mistake
  public int levelScore()
  {
    if (this.mistakes == 0)
      return this.points * 2;
    // each mistake costs a twentieth of the points, rounded down, capped at all of them: 80 with 3
    // mistakes gives 68, with 30 gives 0; under 20 points the cost is 0
    return this.points - Math.min(this.mistakes * (this.points / 20), this.points);
  }

  private byte cleared()
  {
    this.score += levelScore();
    byte next = 7;
    // level / 4 is the stage of the next level: clearing level 8 at best stage 1 gives 2, stored
    // with the score, and screen 21 comes instead of 7
    if (this.level / 4 > this.stage) {
      this.stage = (byte)(this.level / 4);
      Texts.storeInt(1, this.type, 0, this.stage);
      Texts.storeInt(1, this.type, 1, this.score);
      next = 21;
    }
    this.callback.updateSlotMenu();
    return next;
  }

  private byte over()
  {
    this.gameOver = true;
    int table = 3;
    int value = this.score;
    // career ranks score in table 3 and ends on 8; arcade ranks playTime in table 4, ends on 9 and
    // reports the level's points as score
    GameCanvas.mode = 8;
    if (this.level > 0) {
      Texts.storeInt(2, 0, 3, 3);
    } else {
      this.score = this.points;
      table = 4;
      value = this.playTime;
      GameCanvas.mode = 9;
      // keeps the type's best arcade time in store 1, field 2
      if (this.playTime > Texts.loadInt(1, this.type, 2))
        Texts.storeInt(1, this.type, 2, this.playTime);
    }
    GameCanvas.lowestSlot = rank(table, value);
    // a ranking row leads to name entry, 10, first
    return GameCanvas.lowestSlot < 6 ? 10 : GameCanvas.mode;
  }

  // the row of high score table 3 or 4 that value takes, 6 when it does not rank
  public static byte rank(int table, int value)
  {
    byte r = 0;
    // counts rows holding an equal or better value, so a tie goes below; a field never stored
    // reads 0, so 0 never ranks. Rows 50 and 20 place 21 at 1, 20 at 2
    while ((r < 6) && (Texts.loadInt(table, r, 1) >= value))
      r++;
    return r;
  }

  public void paint(Graphics g)
  {
    // cells share 112 pixels: grid 4 gives 28-pixel cells from x 8, grid 6 gives 18 from x 10;
    // rows start at y 16 under the header
    int size = 112 / this.grid;
    int left = (128 - size * this.grid) / 2;
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setFont(GameCanvas.smallFont);
    g.setColor(16777215);
    // career shows hits against goal, arcade the time in seconds; lives left go right-aligned
    g.drawString(this.level > 0 ? this.hits + "/" + this.goal : GameMidlet.formatTime(this.playTime / 1000), 2, 0, 20);
    g.drawString(Integer.toString(this.lives - this.livesLost), 126, 0, 24);
    g.setColor(colourValues[this.wanted]);
    g.fillRect(60, 3, 8, 8);
    for (int i = 0; i < this.grid * this.grid; i++) {
      int x = left + i % this.grid * size;
      int y = 16 + i / this.grid * size;
      if (this.cellTime[i] > 0) {
        g.setColor(colourValues[this.cellColour[i]]);
        // targets are filled circles inset 3 pixels; the sight is an outline drawn over any cell
        g.fillArc(x + 3, y + 3, size - 6, size - 6, 0, 360);
      }
      if (i == this.cursor) {
        g.setColor(16777215);
        g.drawRect(x, y, size - 1, size - 1);
      }
    }
    if (this.readyDelay > 0) {
      g.setColor(16777215);
      // during the get-ready delay: the level's name, or in arcade the type's
      g.drawString(this.level > 0 ? Texts.format(83, Integer.toString(this.level)) : Texts.typeNames[this.type], 64, 60, 17);
    }
  }
}
