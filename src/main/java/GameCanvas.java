/*
 * Runs the game's whole user interface on a fixed 128 by 128 full-screen Canvas as a state machine
 * keyed by the byte state, covering the splash images, the main menu, gameplay, result, name-entry
 * and score screens, and the scrolling help and text pages. run is queued again through
 * Display.callSerially after each pass: it takes one queued key, lets nextStateForKey and then
 * tick choose the next state, and repaints. setState swaps in the two soft-key commands from
 * stateCommands and calls onStateEnter to prepare the new screen's texts and images, and paint
 * draws the screen through paintState. Most screen data sits in static fields shared by these
 * steps, and the needRepaint and dirty flags decide whether a screen is redrawn whole or only in
 * its changing part.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable, CommandListener, GameCallback
{
  public GameMidlet midlet;
  public Image backgroundImage;
  /**
   * Icons for the three game types in slot order, loaded from images 7 to 9 on entering state 2
   * and drawn in state 17 for unlocked types.
   */
  public Image[] fillImages = new Image[3];
  /**
   * Greyed icons for locked types. Only indices 1 and 2 are loaded, because type 0 is always drawn
   * from fillImages in state 17.
   */
  public Image[] dimImages = new Image[3];
  public Image pointerImage;
  /**
   * Set by releaseImages and cleared once state 2 has reloaded the images; state 17 draws nothing
   * while it is set.
   */
  public boolean loading;
  /**
   * When one of these flags is set, paint covers the whole screen with a single red message
   * instead of the current state. Each is raised just before a repaint and serviceRepaints pair,
   * so the message shows while slow stored-data work runs.
   */
  private boolean showSaving = false;
  public static boolean showLoading = false;
  public static boolean showDeleting = false;
  /**
   * Font.getFont takes face, style and size: zeros give the system face, plain style and medium
   * size, largeFont uses the monospace face and boldFont the bold style.
   */
  public static Font smallFont = Font.getFont(0, 0, 0);
  public static final int smallLineHeight = smallFont.getHeight();
  public static Font font = Font.getFont(0, 0, 0);
  public static Font largeFont = Font.getFont(32, 0, 0);
  public static Font boldFont = Font.getFont(0, 1, 0);
  public static final int lineHeight = font.getHeight();
  /**
   * Divisor used to count scroll pages from the overflow of a text block. It is one pixel less
   * than a line, while the views themselves scroll by whole lines.
   */
  public static final byte pageStep = (byte)(lineHeight - 1);
  /**
   * Three splash images shown in turn in state 1; the array is dropped when the main menu opens.
   */
  public static Image[] splashImages = new Image[3];
  /**
   * Commands now shown on the left and right soft keys; addCommand picks the side from the
   * command's priority.
   */
  private Command leftCommand;
  private Command rightCommand;

  /**
   * Height of the title line and of each soft-key label.
   */
  public static final short headerHeight = (short)lineHeight;

  /**
   * Top of the bottom text line on the 128-pixel screen, where the soft-key labels are drawn.
   */
  public static final short softKeyY = (short)(128 - headerHeight);

  /**
   * Ring buffer of pending key codes, filled by queueKey and drained one entry per frame by
   * processKeyQueue. One slot always stays empty so a full queue can be told from an empty one,
   * which leaves room for five waiting keys.
   */
  private int[] keyQueue = new int[6];

  /**
   * Index of the next key to read; queueTail is the next free slot. Equal values mean the queue is
   * empty.
   */
  private byte queueHead = 0;

  private byte queueTail = 0;

  /**
   * Command type 1 is SCREEN and the priority picks the soft key in addCommand, 1 for left and 2
   * for right. With language 0, select and next sit on the left and back and cancel on the right;
   * with language 1 the sides swap.
   */
  public static final Command selectCommand = new Command(Texts.text[70], 1, GameMidlet.language + 1);

  public static final Command backCommand = new Command(Texts.text[76], 1, GameMidlet.language == 0 ? 2 : 1);

  public static final Command nextCommand = new Command(Texts.text[79], 1, GameMidlet.language + 1);

  public static final Command cancelCommand = new Command(Texts.text[80], 1, GameMidlet.language == 0 ? 2 : 1);

  /**
   * Current screen. Its value indexes stateCommands and the switches in nextStateForKey,
   * onStateEnter, tick and paintState. State 0 is used while hidden during the splash, and state 3
   * hands input, timing and drawing to game.
   */
  public byte state = 0;
  public GameLoop game;
  /**
   * needRepaint asks paintState for a full redraw, dirty only for the changing part such as a
   * menu, a scrolled view or a selected row. paint clears both after drawing except in state 3.
   */
  public static boolean needRepaint = true;
  public static boolean dirty = true;
  /**
   * The y just below the static text of the current screen, saved by the full redraw so that later
   * partial redraws can place the menu without redrawing that text.
   */
  public static short contentY;
  /**
   * For each of the 31 states, the commands to show. Index 0 is matched to the synthetic key
   * -2147483648 and index 1 to -2147483647 by commandAction and commandFor. Entries left null give
   * no soft key.
   */
  public static final Command[][] stateCommands = new Command[31][2];
  public static Image splashImage;
  /**
   * -1 before the first splash image, then 0 to 2; timer holds the milliseconds left for the
   * current image.
   */
  public static int splashIndex = -1;
  public static int timer = 0;
  public static long lastFrameTime;
  /**
   * Background fill drawn behind each splash image, by splashIndex.
   */
  public static int[] splashColors = { 0, 13434880, 0 };
  /**
   * Highlighted row of the main menu (state 2). flashTimer counts the selection animation down
   * from 200 ms after each move.
   */
  public static byte selectedIndex = 0;
  public static short flashTimer = 0;
  public static long lastTickTime;
  /**
   * One flag per main-menu row telling paintState that the row needs redrawing; each is cleared
   * once the row has been drawn.
   */
  public static boolean[] rowDirty = new boolean[GameMidlet.rowCount];
  public static Menu pauseMenu;
  public static String[] pauseMenuLabels;
  /**
   * State the settings screen returns to on the next command; it stays -1 until the main or pause
   * menu opens settings.
   */
  public static byte settingsReturnState = -1;
  public static Menu settingsMenu;
  public static String[] settingsLabels;
  public static Menu slotMenu;
  public static String hitsText;
  public static String missesText;
  public static String timeText;
  /**
   * nextLevel and jumpLevel are set by updateSlotMenu and are the levels started by the two
   * choices in state 6.
   */
  public static short nextLevel;
  public static short jumpLevel;
  public static Menu resultMenu;
  public static String pointsText;
  public static String mistakesText;
  public static String penaltyText;
  public static String perfectBonusText;
  public static String totalText;
  public static Menu detailMenu;
  public static String careerLevelText;
  public static String careerScoreText;
  public static String careerStreakText;
  public static String careerTimeText;
  public static short continueLevel;
  public static Menu upgradeMenu;
  public static String arcadeTimeText;
  public static String arcadeScoreText;
  public static String arcadeStreakText;
  /**
   * State number returned to after name entry in state 10; the value 8 also picks the score text
   * over the time text there.
   */
  public static byte mode;
  /**
   * Row of the score table where the new name and value are written in state 10.
   */
  public static byte lowestSlot;
  public static Recorder recorder;
  public static Menu confirmMenu;
  /**
   * Which of the two score tables (0 or 1) the high-score screen, state 12, shows.
   */
  public static byte tabIndex;
  /**
   * Six rows each of names and values read from tables 3 and 4 in onStateEnter case 12; rows with
   * no stored value hold empty strings.
   */
  public static String[] leftTexts = new String[6];
  public static String[] leftValues = new String[6];

  public static String[] rightTexts = new String[6];
  public static String[] rightValues = new String[6];
  /**
   * Set whenever the score tables change, so the next visit to state 12 reads them again.
   */
  public static boolean needReload = true;
  public static Menu helpMenu;
  /**
   * States the help menu and its three text pages go back to on the back command; -1 until a menu
   * opens help.
   */
  public static byte helpMenuReturnState = -1;
  public static byte helpReturnState = -1;
  public static short viewHeight;
  public static String[] helpLines;
  public static short helpContentHeight;
  public static short helpPageCount;
  public static short helpScroll;
  public static byte creditsReturnState = -1;
  public static short creditsViewHeight;
  public static String[] creditsLines;
  public static short creditsContentHeight;
  public static short creditsPageCount;
  public static short creditsScroll;
  public static byte scoresReturnState = -1;
  public static short scoresViewHeight;
  public static String[] scoresLines;
  public static short scoresContentHeight;
  public static short scoresPageCount;
  public static short scoresScroll;
  public static short scrollViewHeight;
  public static String[] storyLines;
  public static short storyContentHeight;
  public static short storyPageCount;
  public static short storyScroll;
  public static Menu endMenu;
  public static String[] endLines;
  public static short endContentHeight;
  public static short endPageCount;
  public static short endPages;
  public static short endScroll;
  public static Menu exitMenu;
  /**
   * Set to 1 or 0 by the first two main-menu entries and read by state 17; -2 before either is
   * chosen.
   */
  public static byte modeChoice = -2;
  /**
   * Best stage reached and best time in seconds for each of the three game types, read from record
   * 1 when a game is chosen from the main menu.
   */
  public static byte[] bestStages = new byte[3];
  public static int[] bestTimes = new int[3];
  public static byte selectedSlot;
  public static Menu statsMenu;
  public static short selectedLevel;
  public static byte selectedType;
  public static Menu durationMenu;
  /**
   * Type chosen in state 17 that state 19 starts; -1 until then.
   */
  public static byte pendingSlot = -1;
  public static Menu resetMenu;
  public static Menu summaryMenu;
  public static String statusLine;
  public static String detailLine;
  public static String summaryLine;
  public static String[] summaryLines;
  public static short summaryContentHeight;
  public static short summaryPagesRaw;
  public static short summaryPageCount;
  public static short summaryScroll;
  public static String summaryText;

  /**
   * Builds the menus and fixed texts once: it fills stateCommands for each state, creates every
   * menu 128 pixels wide and wraps the help, credits, score-help, story and ending texts to 118
   * pixels for their scroll views.
   */
  static
  {
    stateCommands[2][0] = nextCommand;
    stateCommands[3][0] = selectCommand;
    pauseMenu = Menu.createVertical((short)128, font);
    pauseMenuLabels = new String[4];
    stateCommands[4][0] = nextCommand;
    pauseMenuLabels[0] = Texts.text[75];
    pauseMenuLabels[1] = Texts.text[5];
    pauseMenuLabels[2] = Texts.text[6];
    pauseMenuLabels[3] = Texts.text[69];
    pauseMenu.items = pauseMenuLabels;
    settingsMenu = Menu.createVertical((short)128, font);
    settingsLabels = new String[2];
    stateCommands[5][0] = nextCommand;
    // Each stored flag in record 0 picks its label: 0 gives optionLabelsA and any other value
    // optionLabelsB, the same rule toggleOption keeps when it flips a flag.
    for (int i = 0; i < 2; i++) {
      settingsLabels[i] = Texts.loadInt(0, 0, i) == 0 ? Texts.optionLabelsA[i] : Texts.optionLabelsB[i];
    }
    settingsMenu.items = settingsLabels;
    slotMenu = Menu.createVertical((short)128, font);
    stateCommands[6][0] = nextCommand;
    resultMenu = Menu.createVertical((short)128, font);
    resultMenu.items = new String[] { Texts.text[79] };
    stateCommands[7][0] = nextCommand;
    stateCommands[26][0] = nextCommand;
    stateCommands[26][1] = backCommand;
    detailMenu = Menu.createHorizontal((short)128, font);
    stateCommands[8][0] = nextCommand;
    detailMenu.items = new String[] { Texts.text[74], Texts.text[69] };
    upgradeMenu = Menu.createHorizontal((short)128, font);
    stateCommands[9][0] = nextCommand;
    upgradeMenu.items = new String[] { Texts.text[74], Texts.text[69] };
    stateCommands[27][0] = nextCommand;
    stateCommands[27][1] = backCommand;
    recorder = Recorder.create(boldFont, 10, 118);
    stateCommands[10][0] = nextCommand;
    stateCommands[10][1] = cancelCommand;
    confirmMenu = Menu.createHorizontal((short)128, font);
    stateCommands[11][0] = nextCommand;
    confirmMenu.items = new String[] { Texts.text[72], Texts.text[73] };
    stateCommands[12][0] = backCommand;
    helpMenu = Menu.createVertical((short)128, font);
    stateCommands[13][0] = nextCommand;
    stateCommands[13][1] = backCommand;
    helpMenu.items = new String[] { Texts.text[142], Texts.text[143], Texts.text[144] };
    stateCommands[28][0] = backCommand;
    viewHeight = GameMidlet.fitHeight(font, (short)76);
    helpLines = null;
    // Only the first "%U" in the help text is replaced, with text 149 for language 0 and text 150
    // otherwise.
    if (GameMidlet.language == 0) {
      helpLines = GameMidlet.wrapText(font, replaceText(Texts.text[145], "%U", Texts.text[149]), 118, 0);
    } else {
      helpLines = GameMidlet.wrapText(font, replaceText(Texts.text[145], "%U", Texts.text[150]), 118, 0);
    }
    helpContentHeight = (short)(helpLines.length * lineHeight);
    // Pages are one plus the overflow divided by pageStep, rounded up. Example: 10 lines of 15
    // pixels give 150, and with a 75-pixel view and pageStep 14 that is 1 + (150 - 75 + 13) / 14 =
    // 7 pages.
    helpPageCount = (short)(1 + (helpContentHeight - viewHeight + (pageStep - 1)) / pageStep);
    stateCommands[29][0] = backCommand;
    creditsViewHeight = GameMidlet.fitHeight(font, (short)76);
    creditsLines = GameMidlet.wrapText(font, Texts.text[146], 118, 0);
    creditsContentHeight = (short)(creditsLines.length * lineHeight);
    creditsPageCount = (short)(1 + (creditsContentHeight - creditsViewHeight + (pageStep - 1)) / pageStep);
    stateCommands[30][0] = backCommand;
    scoresViewHeight = GameMidlet.fitHeight(font, (short)76);
    scoresLines = GameMidlet.wrapText(font, Texts.text[147], 118, 0);
    scoresContentHeight = (short)(scoresLines.length * lineHeight);
    scoresPageCount = (short)(1 + (scoresContentHeight - scoresViewHeight + (pageStep - 1)) / pageStep);
    stateCommands[14][0] = backCommand;
    scrollViewHeight = GameMidlet.fitHeight(font, (short)76);
    storyLines = GameMidlet.wrapText(font, Texts.text[57], 118, 0);
    storyContentHeight = (short)(storyLines.length * lineHeight);
    storyPageCount = (short)(1 + (storyContentHeight - scrollViewHeight + (pageStep - 1)) / pageStep);
    endMenu = Menu.createHorizontal((short)128, font);
    endLines = GameMidlet.wrapText(font, Texts.text[54], 118, 0);
    // The menu and a small line are counted in the height because the ending menu scrolls together
    // with the text.
    endContentHeight = (short)(endLines.length * lineHeight + endMenu.height() + smallLineHeight);
    endPageCount = (short)((endContentHeight - scrollViewHeight + (pageStep - 1)) / pageStep);
    // Negative overflow is clamped to zero, so a text that fits the view gives exactly one page.
    endPages = (short)(1 + (endPageCount > 0 ? endPageCount : 0));
    stateCommands[15][0] = nextCommand;
    endMenu.items = new String[] { Texts.text[72], Texts.text[73] };
    exitMenu = Menu.createHorizontal((short)128, font);
    stateCommands[16][0] = nextCommand;
    exitMenu.items = new String[] { Texts.text[72], Texts.text[73] };
    stateCommands[17][0] = nextCommand;
    stateCommands[17][1] = backCommand;
    statsMenu = Menu.createHorizontal((short)128, font);
    stateCommands[18][0] = nextCommand;
    stateCommands[18][1] = backCommand;
    statsMenu.items = new String[] { Texts.text[77], Texts.text[71] };
    durationMenu = Menu.createHorizontal((short)128, font);
    stateCommands[19][0] = nextCommand;
    stateCommands[19][1] = backCommand;
    // The second label is filled in state 17, with the level it would start, just before state 19
    // is entered.
    durationMenu.items = new String[] { Texts.format(83, "1"), "" };
    resetMenu = Menu.createHorizontal((short)128, font);
    stateCommands[20][0] = nextCommand;
    resetMenu.items = new String[] { Texts.text[72], Texts.text[73] };
    summaryMenu = Menu.createVertical((short)128, font);
    summaryMenu.items = new String[] { Texts.text[79] };
    stateCommands[21][0] = nextCommand;
  }

  /**
   * Drops the menu images so they can be collected, and sets loading so that state 17 skips
   * painting until state 2 reloads them in onStateEnter.
   */
  public final void releaseImages()
  {
    this.loading = true;

    this.backgroundImage = null;
    for (int i = 0; i < this.fillImages.length; i++)
      this.fillImages[i] = null;
    for (int i = 0; i < this.dimImages.length; i++)
      this.dimImages[i] = null;
    this.pointerImage = null;
  }

  /**
   * Creates the game loop bound to this canvas and starts it before switching to full-screen mode.
   */
  public GameCanvas(GameMidlet midlet)
  {
    this.midlet = midlet;
    this.game = new GameLoop(this);
    this.game.start();
    setFullScreenMode(true);
  }

  /**
   * Loads the three splash images, then queues run on the event thread and enters state 1.
   * callSerially only queues run, so the first frame runs after this method has returned.
   */
  public final void loadResources()
  {
    try {
      for (int i = 0; i < splashImages.length; i++) {
        splashImages[i] = GameMidlet.loadImage(i);
      }

      this.midlet.display.callSerially(this);
      setState((byte)1);
    }
    catch (Exception e) {
    }
  }

  /**
   * One frame of the interface on the event thread: a queued key is handled first, then the
   * state's timed work, then a repaint. Each run queues the next one with callSerially, which
   * keeps the loop going.
   */
  public final void run() {
    processKeyQueue();
    updateState();
    repaint();
    this.midlet.display.callSerially(this);
  }

  /**
   * Applies the state that tick returns, so that setState and its command swap only run on a real
   * change.
   */
  private void updateState()
  {
    byte next = tick();
    if (next != this.state)
      setState(next);
  }

  private void setState(byte next)
  {
    // Dropping pending keys keeps presses meant for the old screen from acting on the new one.
    this.queueHead = (this.queueTail = 0);
    // The old state's commands are removed before state changes, since stateCommands is looked up
    // by the current state.
    for (int i = 0; i < 2; i++) {
      removeCommand(stateCommands[this.state][i]);
    }
    this.state = next;
    for (int i = 0; i < 2; i++) {
      Command cmd = stateCommands[this.state][i];
      if (cmd != null) {
        addCommand(cmd);
      }
    }
    // onStateEnter runs after the new state and commands are in place, so it prepares the screen
    // being entered.
    onStateEnter();
    serviceRepaints();
    needRepaint = true;
  }

  /**
   * Handles at most one key per frame. A result of -1 leaves the key at the head of the queue, so
   * it is offered again on the next frame.
   */
  private void processKeyQueue() {
    if (this.queueHead != this.queueTail) {
      byte next = nextStateForKey(this.keyQueue[this.queueHead]);
      if (next != -1) {
        this.queueHead = (byte)((this.queueHead + 1) % 6);
        if (next != this.state)
          setState(next);
      }
    }
  }

  /**
   * Called when the canvas is hidden. Sound stops; a splash in progress falls back to state 0 so
   * showNotify restarts it, and gameplay in state 3 is paused.
   */
  public final void hideNotify()
  {
    GameMidlet.stopSound();
    if (this.state == 1)
      this.state = 0;
    if ((this.state == 3) && (this.game != null))
      this.game.paused = true;
  }

  /**
   * Restarts the splash sequence from the first image when the canvas was hidden during it, and
   * asks for a full redraw in every case.
   */
  public final void showNotify()
  {
    if (this.state == 0) {
      setState((byte)1);
      resetTimer();
    }
    needRepaint = true;
  }

  /**
   * splashIndex -1 with timer 0 makes the next splash tick show image 0 at once.
   */
  public final void resetTimer()
  {
    splashIndex = -1;
    timer = 0;
    repaint();
  }

  /**
   * Replaces Displayable's command handling: the canvas draws its own soft keys. Priority 1 sets
   * the left command, 2 the right one, and any other priority is not shown.
   */
  public final void addCommand(Command cmd) {
    if (cmd != null) {
      int p = cmd.getPriority();
      if (p == 1)
        this.leftCommand = cmd;
      else if (p == 2) {
        this.rightCommand = cmd;
      }
      repaint();
    }
  }

  /**
   * Clears whichever side holds this command, comparing by reference; a null argument is harmless.
   */
  public final void removeCommand(Command cmd) {
    if (this.leftCommand == cmd)
      this.leftCommand = null;
    if (this.rightCommand == cmd)
      this.rightCommand = null;
    repaint();
  }

  /**
   * Left empty because commands never reach the platform: keyPressed passes soft-key presses
   * straight to commandAction.
   */
  public final void setCommandListener(CommandListener l) {
  }

  /**
   * Draws each shown command's label on the bottom line; neither is drawn as selected.
   */
  public final void paintCommands(Graphics g) {
    if (this.leftCommand != null) {
      drawSoftKey(g, true, this.leftCommand.getLabel(), softKeyY, font.stringWidth(this.leftCommand.getLabel()), false);
    }

    if (this.rightCommand != null)
      drawSoftKey(g, false, this.rightCommand.getLabel(), softKeyY, font.stringWidth(this.rightCommand.getLabel()), false);
  }

  /**
   * The button is the label width plus 8, placed 3 pixels from the left edge or ending 3 pixels
   * from the right edge. Example: a 30-pixel label gives a 38-pixel button at x = 128 - 41 = 87 on
   * the right.
   */
  public static final void drawSoftKey(Graphics g, boolean left, String label, int y, int txtW, boolean selected)
  {
    int btnW = 8 + txtW;
    int x = left ? 3 : 128 - (3 + btnW);

    if (selected) {
      // The highlight panel is drawn only for a selected button; the label is always drawn white,
      // centred at the top of y.
      GameMidlet.drawPanel(g, true, x, y, btnW, headerHeight, 8429823, 255, 0, 1, 0);
    }

    g.setColor(16777215);
    g.drawString(label, x + btnW / 2, y, 17);
  }

  /**
   * Turns the state's first or second command into a synthetic key so it travels through the same
   * queue as ordinary keys; a command the state does not list is ignored.
   */
  public final void commandAction(Command cmd, Displayable d)
  {
    int key = -1;
    if (stateCommands[this.state][0] == cmd)
      key = -2147483648;
    else if (stateCommands[this.state][1] == cmd) {
      key = -2147483647;
    }
    if (key != -1)
      queueKey(key);
  }

  /**
   * Key codes -6 and 6 stand for the left soft key and -7 and 7 for the right; a press on a side
   * with no command falls through to normal key handling.
   */
  public final void keyPressed(int key) {
    try {
      Command cmd = null;
      if ((key == -6) || (key == 6)) {
        if (this.leftCommand != null)
          cmd = this.leftCommand;
      }
      else if (((key == -7) || (key == 7)) && 
        (this.rightCommand != null)) {
        cmd = this.rightCommand;
      }

      if (cmd != null) {
        commandAction(cmd, this);
      } else {
        int keyCode = key;
        // Digits, '#' and '*' keep their raw codes, so nextStateForKey sees '2', '4', '5', '6' and
        // '8' as 50, 52, 53, 54 and 56. Other keys become game actions: UP 1, LEFT 2, RIGHT 5,
        // DOWN 6 and FIRE 8.
        boolean digit = ((key >= 48) && (key <= 57)) || (key == 35) || (key == 42);
        if (!digit)
          keyCode = getGameAction(key);
        key = keyCode;
        // FIRE or '5' during the splash zeroes the timer, so the next tick moves to the next
        // image.
        if (((key == 8) || (key == 53)) && (this.state == 1)) {
          timer = 0;
        }
        // getGameAction gives 0 for a key without a game action, and such keys are not queued.
        if (key != 0) {
          queueKey(key);
        }
      }
    } catch (Throwable e) {
    }
  }

  /**
   * The key is dropped when only the reserved empty slot is left.
   */
  private void queueKey(int key) {
    if ((this.queueTail + 1) % 6 != this.queueHead) {
      this.keyQueue[this.queueTail] = key;
      this.queueTail = (byte)((this.queueTail + 1) % 6);
    }
  }

  /**
   * A held key repeats as further presses, which lets menus and scroll views move continuously.
   */
  public final void keyRepeated(int key) {
    keyPressed(key);
  }

  public final void flushRepaints() {
    serviceRepaints();
  }

  /**
   * Draws one of the overlay messages when one is active, otherwise the current state followed by
   * the soft keys.
   */
  public final void paint(Graphics g) {
    // The game loop's loading message is drawn in a small black box over the current picture
    // rather than over a cleared screen.
    if (GameLoop.loading) {
      g.setColor(0);
      int msgWidth = font.stringWidth(Texts.text[148]);
      g.fillRect(64 - (msgWidth >> 1) - 1, 63, msgWidth + 1, lineHeight + 1);
      g.setColor(16711680);
      g.drawString(Texts.text[148], 64, 64, 17);
      return;
    }
    if (this.showSaving) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(16711680);
      g.drawString(Texts.text[136], 64, 64, 17);
      return;
    }
    if (showLoading) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(16711680);
      g.drawString(Texts.text[138], 64, 64, 17);
      return;
    }
    if (showDeleting) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(16711680);
      g.drawString(Texts.text[141], 64, 64, 17);
      return;
    }

    g.setFont(font);
    paintState(g);
    // paintState can leave a narrower clip behind, so it is reset before the soft keys are drawn.
    g.setClip(0, 0, 128, 128);
    // Soft keys are repainted only when this frame redrew something, and never in state 3, where
    // game draws the whole screen.
    if ((this.state != 3) && (
      (needRepaint) || (dirty))) {
      paintCommands(g);
    }

    // In state 3 the flags stay as they are, so they still ask for a redraw when the canvas leaves
    // gameplay.
    if (this.state != 3) {
      needRepaint = false;
      dirty = false;
    }

    try
    {
      // The short sleep after each paint slows the callSerially loop a little.
      Thread.sleep(10L);
    } catch (InterruptedException localInterruptedException) {
    }
  }

  /**
   * Maps a synthetic soft-key code back to the state's command; any other key gives null.
   */
  public static final Command commandFor(int key, byte state) {
    Command cmd = null;
    if (key == -2147483648)
      cmd = stateCommands[state][0];
    else if (key == -2147483647) {
      cmd = stateCommands[state][1];
    }
    return cmd;
  }

  /**
   * Returns the state to switch to for one queued key, or the current state to stay, and updates
   * selections, scroll positions and stored data along the way. Menu.handleKey results are
   * compared by reference: "" means the menu moved and needs a redraw, and any other value is the
   * chosen label, which must be the same String object as the Texts.text entry it is compared
   * with.
   */
  private byte nextStateForKey(int key) {
    Command cmd = commandFor(key, this.state);

    // The next command and '5' both act as FIRE (8); in state 10 a raw '5' is left alone for
    // recorder.handleKey.
    if (cmd == nextCommand)
      key = 8;
    if ((key == 53) && (this.state != 10)) {
      key = 8;
    }
    String selected = null;
    switch (this.state)
    {
    // Main menu: DOWN or '8' and UP or '2' move the highlight without wrapping. Each move plays
    // sound 2, marks the old and new rows dirty and restarts the 200 ms slide animation.
    case 2:
    {
      int step = 0;
      if ((key == 6) || (key == 56)) {
        if (selectedIndex != GameMidlet.rowCount - 1) {
          step = 1;
        }
      }
      else if (((key == 1) || (key == 50)) && 
        (selectedIndex != 0)) {
        step = -1;
      }

      if (step != 0) {
        GameMidlet.playSound(2);
        rowDirty[selectedIndex] = true;
        dirty = true;
        selectedIndex = (byte)(selectedIndex + step);
        flashTimer = 200;
        rowDirty[selectedIndex] = true;
        dirty = true;
      } else {
        if (key == 8) {
          selected = Texts.slotNames[selectedIndex];
        }
        // slotNames entries are compared by reference with Texts.text entries, so the menu rows
        // must hold those same String objects.
        if ((selected == Texts.text[0]) || (selected == Texts.text[1])) {
          for (int g = 0; g < 3; g++) {
            bestStages[g] = (byte)Texts.loadInt(1, g, 0);
            // Stored times are in milliseconds and are kept here in whole seconds.
            bestTimes[g] = (Texts.loadInt(1, g, 2) / 1000);
          }
          showLoading = false;
          if (selected == Texts.text[0]) {
            modeChoice = 1;
            int status = Texts.loadInt(2, 0, 3);
            // A stored value of 3 or more at (2, 0, 3) clears the saved level, so no resume prompt
            // is offered.
            if (status >= 3) {
              Texts.storeInt(2, 0, 0, 0);
            }
            short savedLevel = (short)Texts.loadInt(2, 0, 0);
            // A nonzero saved level leads to the resume prompt, state 18, carrying that level and
            // type; otherwise state 17 chooses a type.
            if (savedLevel != 0) {
              selectedLevel = savedLevel;
              selectedType = (byte)Texts.loadInt(2, 0, 1);
              return 18;
            }
          } else if (selected == Texts.text[1]) {
            modeChoice = 0;
          }
          return 17;
        }
        if (selected == Texts.text[2]) {
          tabIndex = 0;
          return 12;
        }
        if (selected == Texts.text[5]) {
          settingsReturnState = 2;
          settingsMenu.selected = 0;
          return 5;
        }
        if (selected == Texts.text[6]) {
          helpMenuReturnState = 2;
          helpReturnState = 13;
          creditsReturnState = 13;
          scoresReturnState = 13;
          helpMenu.selected = 0;
          helpScroll = 0;
          creditsScroll = 0;
          scoresScroll = 0;
          return 13;
        }
        if (selected == Texts.text[4]) {
          endMenu.selected = 1;
          endScroll = 0;
          return 15;
        }
        if (selected == Texts.text[7]) {
          storyScroll = 0;
          return 14;
        }
        if (selected == Texts.text[8]) {
          exitMenu.selected = 1;
          return 16;
        }
      }

      break;
    }
    // Gameplay: game decides the next state from the key and the command.
    case 3:
      return this.game.commandState(key, cmd);
    // Pause menu; each choice sets the return state of the screen it opens, so back or next there
    // leads to the pause menu again.
    case 4:
      selected = pauseMenu.handleKey(key);
      if (selected == "") {
        dirty = true;
        break;
      }
      if (selected == Texts.text[75]) {
        return 3;
      }
      if (selected == Texts.text[5]) {
        settingsReturnState = 4;
        settingsMenu.selected = 0;
        return 5;
      }
      if (selected == Texts.text[6]) {
        helpMenuReturnState = 4;
        helpReturnState = 13;
        creditsReturnState = 13;
        scoresReturnState = 13;
        helpMenu.selected = 0;
        helpScroll = 0;
        creditsScroll = 0;
        scoresScroll = 0;
        return 13;
      }
      if (selected == Texts.text[69]) {
        resetMenu.selected = 1;
        return 20;
      }
      break;
    case 5:
      // Settings: next leaves for the stored return state. A chosen row flips its option, and
      // selected is set to "" so the changed label is redrawn.
      if ((cmd == nextCommand) && 
        (settingsReturnState != -1)) {
        return settingsReturnState;
      }

      selected = settingsMenu.handleKey(key);

      if (selected != null) {
        if (selected != "") {
          toggleOption(settingsMenu.selected);
          selected = "";
        }
      }

      if (selected == "") {
        dirty = true;
      }
      break;
    // Choice after a level: row 0 starts nextLevel and row 1, offered only when updateSlotMenu
    // added it, starts jumpLevel.
    case 6:
      selected = slotMenu.handleKey(key);

      if (selected != null) {
        if (selected != "") {
          byte sel = slotMenu.selected;
          if (sel == 0) {
            this.game.selectLevel(nextLevel);
            return 3;
          }
          if (sel == 1) {
            this.game.selectLevel(jumpLevel);
            return 3;
          }
          selected = "";
        }
      }

      if (selected == "") {
        dirty = true;
      }
      break;
    // Result screen: the next command or any choice in the one-item menu moves on to state 6.
    case 7:
      if ((cmd == nextCommand) || (resultMenu.handleKey(key) != null)) {
        return 6;
      }

      break;
    // States 8 and 9 only show totals, and any queued key moves to their menu screens, 26 and 27.
    case 8:
      return 26;
    case 9:
      return 27;
    // Name entry for the score tables. Next saves the entry; cancel clears the typed name; other
    // keys go to recorder.
    case 10:
      if (cmd == nextCommand) {
        // Setting the flag around serviceRepaints paints the saving message at once, before the
        // slow store work below.
        this.showSaving = true;
        repaint();
        serviceRepaints();
        this.showSaving = false;

        // A positive level stores the score in table 3; otherwise the play time goes to table 4.
        int score = this.game.level > 0 ? this.game.score : this.game.playTime;
        int table = this.game.level > 0 ? 3 : 4;
        // shift the lower entries down one place to make room for the new one
        for (int k2 = 4; k2 >= lowestSlot; k2--) {
          // Example: with lowestSlot 2, rows 4, 3 and 2 are copied to rows 5, 4 and 3 in that
          // order, so nothing is overwritten before it is copied and the old row 5 is lost.
          Texts.storeInt(table, k2 + 1, 1, Texts.loadInt(table, k2, 1));
          Texts.storeBytes(table, k2 + 1, 0, Texts.loadBytes(table, k2, 0));
        }
        recorder.reset();
        Texts.storeInt(table, lowestSlot, 1, score);
        byte[] name = recorder.encode();
        Texts.storeBytes(table, lowestSlot, 0, name);
        // The encoded name is also kept in record 6.
        Texts.storeBytes(6, 0, 0, name);
        needReload = true;
        // mode holds the state to return to after entry.
        return mode;
      }
      if (cmd == cancelCommand) {
        recorder.clear();
        dirty = true;
      }
      selected = recorder.handleKey(key);
      if (selected == "") {
        dirty = true;
      }
      break;
    // Confirmation before resuming: text 73 returns to the main menu, and text 72 resumes the
    // saved game with its stored score and percent.
    case 11:
      selected = confirmMenu.handleKey(key);

      if (selected == "") {
        dirty = true;
      }
      if (selected == Texts.text[73]) {
        return 2;
      }
      if (selected == Texts.text[72]) {
        int score = Texts.loadInt(2, 0, 2);
        int percent = Texts.loadInt(2, 0, 4);
        this.game.startGame(selectedType, selectedLevel, bestStages[selectedType], score, percent);
        return 3;
      }
      break;
    // Score tables: RIGHT or '6' shows table 1 and LEFT or '4' table 0; the change needs a full
    // redraw because the whole table is replaced.
    case 12:
      if (cmd == backCommand) {
        return 2;
      }
      if (((key == 5) || (key == 54)) && 
        (tabIndex != 1)) {
        tabIndex = (byte)(tabIndex + 1);
        needRepaint = true;
      }
      else if (((key == 2) || (key == 52)) && 
        (tabIndex != 0)) {
        tabIndex = (byte)(tabIndex - 1);
        needRepaint = true;
      }

      break;
    // Help menu: the next command opens the page for the highlighted item directly; FIRE goes
    // through helpMenu.handleKey to the same pages.
    case 13:
      if (cmd == backCommand) {
        return helpMenuReturnState;
      }
      if (cmd == nextCommand)
      {
        if (helpMenu.items[helpMenu.selected] == Texts.text[142])
          return 28;
        if (helpMenu.items[helpMenu.selected] == Texts.text[143])
          return 29;
        if (helpMenu.items[helpMenu.selected] == Texts.text[144])
          return 30;
      }
      selected = helpMenu.handleKey(key);
      if (selected == Texts.text[142]) {
        return 28;
      }
      if (selected == Texts.text[143]) {
        return 29;
      }
      if (selected == Texts.text[144]) {
        return 30;
      }
      if (selected == "") {
        dirty = true;
      }
      break;
    // Story text: DOWN or '8' and UP or '2' scroll by one line, within 0 to storyPageCount - 1.
    case 14:
      if (cmd == backCommand) {
        return 2;
      }
      if (((key == 6) || (key == 56)) && 
        (storyScroll != storyPageCount - 1)) {
        storyScroll = (short)(storyScroll + 1);
        dirty = true;
      }
      else if (((key == 1) || (key == 50)) && 
        (storyScroll != 0)) {
        storyScroll = (short)(storyScroll - 1);
        dirty = true;
      }

      break;
    // Ending screen: scrolling comes first, and the menu only gets the key when no scroll step
    // applied.
    case 15:
      if ((((key == 6) || (key == 56)) && (endScroll != endPages - 1)))
      {
        endScroll = (short)(endScroll + 1);
        dirty = true;
      }
      else if ((((key == 1) || (key == 50)) && (endScroll != 0)))
      {
        endScroll = (short)(endScroll - 1);
        dirty = true;
      }
      else {
        selected = endMenu.handleKey(key);
        if (selected == "") {
          dirty = true;
        }
        if (selected == Texts.text[72]) {
          showDeleting = true;
          repaint();
          serviceRepaints();
          // Records 1 to 6 are reset and cleared; record 0 keeps the option flags that
          // toggleOption and the settings labels read.
          for (int r = 0; r < 7; r++) {
            if (r != 0) {
              Texts.resetSlot(r);
              Texts.clearSlot(r);
            }
          }
          showDeleting = false;
          needReload = true;
          return 2;
        }
        if (selected == Texts.text[73]) {
          return 2;
        }
      }

      break;
    // Exit prompt: text 72 destroys the MIDlet, and text 73 returns to the main menu.
    case 16:
      selected = exitMenu.handleKey(key);

      if (selected == "") {
        dirty = true;
      }
      if (selected == Texts.text[72]) {
        this.midlet.destroyApp(true);
      }
      else if (selected == Texts.text[73]) {
        return 2;
      }
      break;
    // Type choice: RIGHT or '6' and LEFT or '4' step through types 0 to 2 without wrapping.
    case 17:
      if (cmd == backCommand) {
        return 2;
      }
      if (((key == 5) || (key == 54)) && 
        (selectedSlot != 2)) {
        selectedSlot = (byte)(selectedSlot + 1);
        needRepaint = true;
      } else if (((key == 2) || (key == 52)) && 
        (selectedSlot != 0)) {
        selectedSlot = (byte)(selectedSlot - 1);
        needRepaint = true;
      }
      else if (key == 8) {
        // Type 1 unlocks at best stage 2 of type 0, and type 2 at best stage 4 of type 1; a locked
        // choice only plays sound 1.
        if (((selectedSlot == 1) && (bestStages[0] < 2)) || ((selectedSlot == 2) && (bestStages[1] < 4)))
        {
          GameMidlet.playSound(1);
        } else {
          // With modeChoice 1, a type never played starts at level 1 at once; otherwise state 19
          // offers a later start. Example: best stage 2 labels the second option with level 2 * 4
          // + 1 = 9.
          if (modeChoice == 1) {
            pendingSlot = selectedSlot;
            byte level = bestStages[pendingSlot];
            if (level == 0) {
              this.game.startGame(selectedSlot, (short)1, (byte)0, 0, 0);
              return 3;
            }
            durationMenu.items[1] = Texts.format(83, Integer.toString(level * 4 + 1));
            return 19;
          }
          // With modeChoice 0 the game starts at level 0 for the type's best stage.
          this.game.startGame(selectedSlot, (short)0, bestStages[selectedSlot], 0, 0);
          return 3;
        }
      }
      break;
    // Resume prompt: text 71 goes to type choice, and text 77 resumes, passing through
    // confirmation state 11 when (2, 0, 3) holds 2.
    case 18:
      if (cmd == backCommand) {
        return 2;
      }
      selected = statsMenu.handleKey(key);

      if (selected == "") {
        dirty = true;
      }
      if (selected == Texts.text[71])
        return 17;
      if (selected == Texts.text[77]) {
        int status = Texts.loadInt(2, 0, 3);
        if (status == 2) {
          return 11;
        }
        int score = Texts.loadInt(2, 0, 2);
        int percent = Texts.loadInt(2, 0, 4);
        this.game.startGame(selectedType, selectedLevel, bestStages[selectedType], score, percent);
        return 3;
      }
      break;
    // Start choice: option 0 starts level 1; option 1 starts at best stage * 4 + 1 with the type's
    // stored score and 100 as percent.
    case 19:
      if (cmd == backCommand) {
        return 17;
      }
      selected = durationMenu.handleKey(key);
      if (selected != null) {
        if (selected != "") {
          byte sel = durationMenu.selected;
          if (sel == 0) {
            this.game.startGame(pendingSlot, (short)1, bestStages[pendingSlot], 0, 0);
            return 3;
          }
          if (sel == 1) {
            short level = (short)(bestStages[pendingSlot] * 4 + 1);
            int score = Texts.loadInt(1, pendingSlot, 1);
            this.game.startGame(pendingSlot, level, bestStages[pendingSlot], score, 100);
            return 3;
          }
          selected = "";
        }
      }

      if (selected == "") {
        dirty = true;
      }
      break;
    // Quit prompt from pause: text 72 stores the share of lives left as a percent and resets the
    // game, and text 73 returns to the pause menu.
    case 20:
      selected = resetMenu.handleKey(key);

      if (selected == "") {
        dirty = true;
      }
      if (selected == Texts.text[72]) {
        // Example: 3 lives with 1 lost gives (3 - 1) * 100 / 3 = 66 with integer division.
        int percent = (this.game.lives - this.game.livesLost) * 100 / this.game.lives;
        Texts.storeInt(2, 0, 4, percent);
        this.game.reset();
        return 2;
      }
      if (selected == Texts.text[73]) {
        pauseMenu.selected = 0;
        return 4;
      }
      break;
    // Summary after a stage: scrolling as on other text pages, and the next command or a menu
    // choice goes to state 6.
    case 21:
      if (((key == 6) || (key == 56)) && (summaryScroll != summaryPageCount - 1))
      {
        summaryScroll = (short)(summaryScroll + 1);
        needRepaint = true;
      }
      else if (((key == 1) || (key == 50)) && (summaryScroll != 0))
      {
        summaryScroll = (short)(summaryScroll - 1);
        needRepaint = true;
      }
      else
      {
        if ((cmd == nextCommand) || (summaryMenu.handleKey(key) != null))
          return 6;
      }
      break;
    // Continue prompt: text 74 restarts at 4 * stage + 1 with the stored score, so stage 2 gives
    // level 9; percent is 0 only for stage 0.
    case 26:
      if (cmd == backCommand) {
        return 8;
      }
      selected = detailMenu.handleKey(key);
      if (selected == "") {
        dirty = true;
        break;
      }
      if (selected == Texts.text[74]) {
        short level = (short)(4 * this.game.stage + 1);
        int score = Texts.loadInt(1, this.game.type, 1);
        int percent = this.game.stage == 0 ? 0 : 100;
        this.game.startGame(this.game.type, level, this.game.stage, score, percent);
        return 3;
      }
      if (selected == Texts.text[69]) {
        return 2;
      }
      break;
    // Upgrade prompt: text 74 starts the same type again at level 0 at its current stage.
    case 27:
      if (cmd == backCommand) {
        return 9;
      }
      selected = upgradeMenu.handleKey(key);
      if (selected == "") {
        dirty = true;
        break;
      }
      if (selected == Texts.text[74]) {
        this.game.startGame(this.game.type, (short)0, this.game.stage, 0, 0);
        return 3;
      }
      if (selected == Texts.text[69]) {
        return 2;
      }
      break;
    // Text pages from the help menu: back resets the scroll and returns to the help menu; up and
    // down scroll within the page count.
    case 28:
      if (cmd == backCommand) {
        helpScroll = 0;
        return helpReturnState;
      }
      if (((key == 6) || (key == 56)) && 
        (helpScroll != helpPageCount - 1)) {
        helpScroll = (short)(helpScroll + 1);
        dirty = true;
      }
      else if (((key == 1) || (key == 50)) && 
        (helpScroll != 0)) {
        helpScroll = (short)(helpScroll - 1);
        dirty = true;
      }
      break;
    case 29:
      if (cmd == backCommand) {
        creditsScroll = 0;
        return creditsReturnState;
      }
      if (((key == 6) || (key == 56)) && 
        (creditsScroll != creditsPageCount - 1)) {
        creditsScroll = (short)(creditsScroll + 1);
        dirty = true;
      }
      else if (((key == 1) || (key == 50)) && 
        (creditsScroll != 0)) {
        creditsScroll = (short)(creditsScroll - 1);
        dirty = true;
      }
      break;
    case 30:
      if (cmd == backCommand) {
        scoresScroll = 0;
        return scoresReturnState;
      }
      if (((key == 6) || (key == 56)) && 
        (scoresScroll != scoresPageCount - 1)) {
        scoresScroll = (short)(scoresScroll + 1);
        dirty = true;
      }
      else if (((key == 1) || (key == 50)) && 
        (scoresScroll != 0)) {
        scoresScroll = (short)(scoresScroll - 1);
        dirty = true;
      }
      break;
    default:
      break;
    }
    return this.state;
  }

  /**
   * Prepares the screen just entered by setState, mostly by building the texts and images that
   * paintState will draw.
   */
  private void onStateEnter()
  {
    switch (this.state)
    {
    case 1:
      lastFrameTime = System.currentTimeMillis();
      break;
    case 2:
      // The loading message is painted at once, before the images below are read.
      showLoading = true;
      repaint();
      serviceRepaints();
      lastTickTime = System.currentTimeMillis();

      if (this.backgroundImage == null) {
        this.backgroundImage = GameMidlet.loadImage(3);
      }

      for (int i = 0; i < this.fillImages.length; i++) {
        if (this.fillImages[i] == null) {
          this.fillImages[i] = GameMidlet.loadImage(7 + i);
        }
      }

      // Images 10 and 11 fill dimImages[1] and [2]; index 0 stays null. Images already loaded are
      // kept.
      for (int i = 0; i < this.dimImages.length - 1; i++) {
        if (this.dimImages[(i + 1)] == null) {
          this.dimImages[(i + 1)] = GameMidlet.loadImage(10 + i);
        }
      }

      if (this.pointerImage == null) {
        this.pointerImage = GameMidlet.loadImage(15);
      }

      this.loading = false;
      showLoading = false;
      break;
    case 3:
      // Gameplay resumes unpaused, with a 2200 ms ready delay and a fresh start time.
      this.game.readyDelay = 2200;
      this.game.paused = false;
      this.game.startTime = (System.currentTimeMillis() - 1L);
      break;
    case 7:
      pointsText = Integer.toString(this.game.points);
      if (this.game.mistakes > 0) {
        mistakesText = Texts.format(95, Integer.toString(this.game.mistakes));
        // Each mistake costs a twentieth of the points, capped at the total. Example: 100 points
        // and 3 mistakes give 3 * 5 = 15, so 85; 25 mistakes would give 125, capped to 100, so 0.
        // No mistakes doubles the points instead.
        int penalty = this.game.mistakes * (this.game.points / 20);
        if (penalty > this.game.points)
          penalty = this.game.points;
        penaltyText = new StringBuffer().append("-").append(Integer.toString(penalty)).toString();
        totalText = Integer.toString(this.game.points - penalty);
      }
      else {
        perfectBonusText = Integer.toString(this.game.points);
        totalText = Integer.toString(this.game.points * 2);
      }
      break;
    case 8:
      careerLevelText = Integer.toString(this.game.level);
      careerScoreText = Integer.toString(this.game.score);
      careerStreakText = Integer.toString(this.game.streak);
      careerTimeText = GameMidlet.formatTime(this.game.playTime / 1000);
      // Same level as the continue choice in state 26: 4 * stage + 1.
      continueLevel = (short)(4 * this.game.stage + 1);
      break;
    case 9:
      arcadeTimeText = GameMidlet.formatTime(this.game.playTime / 1000);
      arcadeScoreText = Integer.toString(this.game.score);
      arcadeStreakText = Integer.toString(this.game.streak);
      break;
    case 10:
      // Only the text the name-entry screen shows for this mode is refreshed.
      if (mode == 8)
        careerScoreText = Integer.toString(this.game.score);
      else
        arcadeTimeText = GameMidlet.formatTime(this.game.playTime / 1000);
      recorder.lastTick = System.currentTimeMillis();
      break;
    case 12:
      // The tables are read only after a change flagged by needReload. A row with no positive
      // value shows blank, and right-hand values are milliseconds shown as time.
      if (needReload) {
        needReload = false;
        String defaultText = "";
        for (int j = 0; j < 6; j++) {
          int left = Texts.loadInt(3, j, 1);
          leftTexts[j] = (left > 0 ? new String(Texts.loadBytes(3, j, 0)) : defaultText);
          leftValues[j] = (left > 0 ? Integer.toString(left) : defaultText);
          int right = Texts.loadInt(4, j, 1);
          rightTexts[j] = (right > 0 ? new String(Texts.loadBytes(4, j, 0)) : defaultText);
          rightValues[j] = (right > 0 ? GameMidlet.formatTime(right / 1000) : defaultText);
        }
      }
      showLoading = false;
      break;
    // Builds the stage summary from up to three lines joined with newlines, wraps it, and counts
    // its scroll pages.
    case 21:
      summaryScroll = 0;

      // These two cases match the unlock thresholds of state 17, so the first line names the type
      // just unlocked.
      if ((this.game.type == 0) && (this.game.stage == 2))
        statusLine = Texts.format(116, Texts.typeNames[1]);
      else if ((this.game.type == 1) && (this.game.stage == 4)) {
        statusLine = Texts.format(116, Texts.typeNames[2]);
      }
      else statusLine = null;

      // For stages 1 to 8, a per-type table picks which formatted line to show; any other value
      // leaves detailLine unchanged inside this switch.
      if (this.game.stage <= 8)
      {
        String name = Texts.modeNames[this.game.type];
        switch (this.game.type)
        {
        case 0:
          switch (this.game.stage)
          {
          case 1:
            detailLine = Texts.format(119, new String[] { name, Integer.toString(4) });
            break;
          case 2:
            detailLine = Texts.format(118, name);
            break;
          case 3:
            detailLine = Texts.format(120, name);
            break;
          case 4:
            detailLine = Texts.format(119, new String[] { name, Integer.toString(5) });
            break;
          case 5:
            detailLine = Texts.format(120, name);
            break;
          case 6:
            detailLine = Texts.format(118, name);
            break;
          case 7:
            detailLine = Texts.format(120, name);
            break;
          case 8:
            detailLine = Texts.format(119, new String[] { name, Integer.toString(6) });
            break;
          }
          break;
        case 1:
          switch (this.game.stage)
          {
          case 1:
            detailLine = Texts.format(121, new String[] { name, Integer.toString(10) });
            break;
          case 2:
            detailLine = Texts.format(121, new String[] { name, Integer.toString(18) });
            break;
          case 3:
            detailLine = Texts.format(118, name);
            break;
          case 4:
            detailLine = Texts.format(121, new String[] { name, Integer.toString(24) });
            break;
          case 5:
            detailLine = Texts.format(121, new String[] { name, Integer.toString(28) });
            break;
          case 6:
            detailLine = Texts.format(118, name);
            break;
          case 7:
            detailLine = Texts.format(121, new String[] { name, Integer.toString(31) });
            break;
          case 8:
            detailLine = Texts.format(121, new String[] { name, Integer.toString(35) });
            break;
          }
          break;
        case 2:
          switch (this.game.stage)
          {
          case 1:
            detailLine = Texts.format(122, name);
            break;
          case 2:
            detailLine = Texts.format(123, name);
            break;
          case 3:
            detailLine = Texts.format(118, name);
            break;
          case 4:
            detailLine = Texts.format(124, name);
            break;
          case 5:
            detailLine = Texts.format(118, name);
            break;
          case 6:
            detailLine = Texts.format(125, name);
            break;
          case 7:
            detailLine = Texts.format(118, name);
            break;
          case 8:
            detailLine = Texts.format(118, name);
            break;
          }
          break;
        }
      }
      else {
        detailLine = null;
      }

      summaryLine = Texts.format(117, new String[] { Texts.typeNames[this.game.type], Integer.toString(this.game.level) });
      summaryText = "";
      if (statusLine != null)
        summaryText = new StringBuffer().append(summaryText).append(statusLine).append("\n").toString();
      if (detailLine != null)
        summaryText = new StringBuffer().append(summaryText).append(detailLine).append("\n").toString();
      summaryText = new StringBuffer().append(summaryText).append(summaryLine).toString();

      // Also writes the summary text to standard output.
      System.out.println(summaryText);
      summaryLines = GameMidlet.wrapText(font, summaryText, 118, 0);

      // The height includes one extra line and the menu, minus 4, because the menu scrolls with
      // the text.
      summaryContentHeight = (short)(summaryLines.length * lineHeight + (lineHeight + summaryMenu.height() - 4));

      summaryPagesRaw = (short)((summaryContentHeight - scrollViewHeight + (pageStep - 1)) / pageStep);

      // Clamped like the ending page count, so a summary that fits gives one page.
      summaryPageCount = (short)(1 + (summaryPagesRaw > 0 ? summaryPagesRaw : 0));
      break;
    default:
      break;
    }
  }

  /**
   * Does the current state's timed work once per frame and returns the state to switch to, or the
   * current one.
   */
  private byte tick()
  {
    long now;
    switch (this.state)
    {
    // Splash: the timer counts down by real elapsed milliseconds. At zero the next image shows for
    // 2000 ms; sound 0 plays when image 0 gives way to image 1.
    case 1:
    {
      now = System.currentTimeMillis();
      int elapsed = (int)(now - lastFrameTime);
      if (timer != 0) {
        timer -= elapsed;
      }
      if (timer <= 0) {
        // After the last image the splash waits, checking each frame, until game reports gameOver,
        // then frees the splash images and opens the main menu.
        if (splashIndex == 2) {
          if (this.game.gameOver)
          {
            splashImages = null;
            Runtime.getRuntime().gc();
            splashImage = null;
            return 2;
          }
          timer = 0;
        }
        else {
          if (splashIndex == 0)
            GameMidlet.playSound(0);
          splashIndex += 1;
          splashImage = splashImages[splashIndex];
          timer = 2000;
          needRepaint = true;
        }
      }
      lastFrameTime = now;
      try
      {
        // Sleeping here slows the splash loop while it only waits on time.
        Thread.sleep(30L);
      }
      catch (InterruptedException localInterruptedException)
      {
      }
      break;
    }
    // Main menu: while the slide animation runs, the selected row is marked dirty each frame and
    // flashTimer falls by the elapsed time, stopping at 0.
    case 2:
    {
      now = System.currentTimeMillis();
      int elapsed = (int)(now - lastTickTime);
      if (flashTimer > 0) {
        rowDirty[selectedIndex] = true;
        dirty = true;
        flashTimer = (short)(flashTimer - elapsed);
        if (flashTimer < 0)
          flashTimer = 0;
      }
      lastTickTime = now;
      break;
    }
    case 3:
      return this.game.nextState();
    // Name entry: redraws when recorder reports a change, such as a typed character.
    case 10:
      if (recorder.needsRedraw())
        dirty = true;
      break;
    default:
      break;
    }
    return this.state;
  }

  /**
   * Draws the current state. Most screens draw their background and fixed text only on needRepaint
   * and redraw their menu or scrolled area on needRepaint or dirty.
   */
  private void paintState(Graphics g)
  {
    switch (this.state)
    {
    case 1:
      if (splashIndex != -1) {
        g.setColor(splashColors[splashIndex]);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(splashImage, 64, 64, 3);
      }
      break;
    case 2:
      try
      {
        // The menu is always drawn whole here, so the per-row flags only decide which rows' labels
        // are drawn again.
        needRepaint = true;
        if (needRepaint) {
          paintBackground(g);
        }
        int blockHeight = GameMidlet.rowCount * smallLineHeight;
        // The rows are centred vertically, and pad centres the pointer image inside a row.
        int top = (128 - blockHeight) / 2;
        int pad = (smallLineHeight - this.pointerImage.getHeight()) / 2;

        for (int r = 0; r < GameMidlet.rowCount; r++) {
          if ((rowDirty[r]) || (needRepaint)) {
            int rowY = r * smallLineHeight + top;
            if (!needRepaint) {
              clearArea(g, 0, rowY + pad, 128, smallLineHeight - pad * 2);
            }
            int cyclePos = 0;
            int shift = 0;
            if (r == selectedIndex) {
              // The selected label slides left from x 40 as flashTimer falls from 200. Example: at
              // 110 the offset is (110 - 200) * -18 / -180 = -9, so x is 31; at 21 it reaches -17
              // and the pointer starts moving.
              if (flashTimer > 20)
              {
                cyclePos = (flashTimer - 200) * -18 / -180;
                if (40 + cyclePos <= 24)
                  shift = 40 + cyclePos - 24;
              } else {
                // Over the last 20 ms the offset goes from -18 back to -16, a small bounce; once
                // the timer stops, the label rests at x 24 with the pointer's right edge at 19.
                int cycle = (20 - flashTimer) * 2 / 20;
                shift = cycle - 2;
                cyclePos = -18 + cycle;
              }

              int marker = 24;
              g.drawImage(this.pointerImage, marker + shift - 5, rowY + pad, 24);
            }

            g.setColor(16777215);
            g.drawString(Texts.slotNames[r], 40 + cyclePos, rowY, 20);
            rowDirty[r] = false;
          }
        }
      }
      catch (Exception localException) {
      }
      break;
    case 3:
      this.game.paint(g);
      break;
    // Menu screens: the menu is centred in the space below contentY. Example: contentY 16 and a
    // 40-pixel menu give 16 + (128 - 16 - 40) / 2 = 52.
    case 4:
      if (needRepaint) {
        paintBackground(g);
        contentY = (short)drawTitle(g, Texts.text[70]);
      }
      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - pauseMenu.height()) / 2;
        clearArea(g, 0, y2, 128, pauseMenu.height());
        pauseMenu.paint(g, y2);
      }
      break;
    case 5:
      if (needRepaint) {
        paintBackground(g);
        contentY = (short)drawTitle(g, Texts.text[5]);
      }
      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - settingsMenu.height()) / 2;
        clearArea(g, 0, y2, 128, settingsMenu.height());
        settingsMenu.paint(g, y2);
      }
      break;
    // Level result: the counts from updateSlotMenu are drawn with labels on the left and values
    // right-aligned at x 123.
    case 6:
      if (needRepaint) {
        paintBackground(g);
        int topY = drawTitle(g, Texts.text[90]);
        g.setColor(16777215);
        g.drawString(Texts.text[88], 5, topY, 0);
        g.drawString(hitsText, 123, topY, 24);
        topY += lineHeight;
        g.drawString(Texts.text[86], 5, topY, 0);
        g.drawString(missesText, 123, topY, 24);
        topY += lineHeight;
        g.drawString(Texts.text[91], 5, topY, 0);
        g.drawString(timeText, 123, topY, 24);
        topY += lineHeight;
        g.drawString(Texts.text[92], 5, topY, 0);
        contentY = (short)(topY += lineHeight);
      }

      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - slotMenu.height()) / 2;
        clearArea(g, 0, y2, 128, slotMenu.height());
        slotMenu.paint(g, y2);
      }
      break;
    // Score breakdown, drawn only on a full redraw; stops sound first. The layout follows the
    // texts built in onStateEnter case 7: a penalty branch, or a perfect-bonus branch.
    case 7:
      if (needRepaint) {
        GameMidlet.stopSound();
        paintBackground(g);
        int y = drawTitle(g, Texts.text[93]);
        g.setColor(16777215);
        g.drawString(Texts.text[94], 5, y, 0);
        g.drawString(pointsText, 123, y, 24);
        y += lineHeight;
        y += 4;
        if (this.game.mistakes > 0)
        {
          g.drawString(mistakesText, 5, y, 0);
          g.drawString(penaltyText, 123, y, 24);
          y += lineHeight;
          y += 4;
          g.setColor(16752640);
          g.drawString(Texts.text[96], 64, y, 17);
          g.setColor(16777215);
          y += lineHeight;
        }
        else {
          g.setColor(43008);
          g.drawString(Texts.text[98], 64, y, 17);
          g.setColor(16777215);
          y += lineHeight;
          y += 4;
          g.drawString(Texts.text[99], 5, y, 0);
          g.drawString(perfectBonusText, 123, y, 24);
          y += lineHeight;
        }
        y += 4;
        g.fillRect(15, y, 98, 1);
        y += 4;
        g.drawString(Texts.text[101], 5, y, 0);
        g.drawString(totalText, 123, y, 24);
        y += lineHeight;

        contentY = (short)y;
        int y2 = contentY + (128 - contentY - detailMenu.height()) / 2;
        resultMenu.paint(g, y2);
      }
      break;
    // Career totals are drawn and the method returns. Any key then moves to state 26, whose screen
    // draws the continue menu.
    case 8:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[85]);
        g.setColor(16777215);
        g.drawString(Texts.text[102], 5, y, 0);
        g.drawString(careerLevelText, 123, y, 24);
        y += lineHeight;
        g.drawString(Texts.text[88], 5, y, 0);
        g.drawString(careerScoreText, 123, y, 24);
        y += lineHeight;
        g.drawString(Texts.text[86], 5, y, 0);
        g.drawString(careerStreakText, 123, y, 24);
        y += lineHeight;
        g.drawString(Texts.text[87], 5, y, 0);
        g.drawString(careerTimeText, 123, y, 24);
        return;
      }
      if ((needRepaint) || (dirty)) {
        int y2 = -4 + contentY + (128 - contentY - detailMenu.height()) / 2;
        clearArea(g, 0, y2, 128, detailMenu.height());
        detailMenu.paint(g, y2);
      }
      break;
    case 9:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[85]);
        g.setColor(16777215);
        g.drawString(Texts.text[106], 5, y, 0);
        g.drawString(arcadeTimeText, 123, y, 24);
        y += lineHeight;
        g.drawString(Texts.text[88], 5, y, 0);
        g.drawString(arcadeScoreText, 123, y, 24);
        y += lineHeight;
        g.drawString(Texts.text[86], 5, y, 0);
        g.drawString(arcadeStreakText, 123, y, 24);
        return;
      }
      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - upgradeMenu.height()) / 2;
        clearArea(g, 0, y2, 128, upgradeMenu.height());
        upgradeMenu.paint(g, y2);
      }
      break;
    // Name entry: the prompt is drawn once, and the recorder's line is cleared and redrawn on
    // every change.
    case 10:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[111]);
        String scoreLine = mode == 8 ? Texts.format(112, careerScoreText) : Texts.format(113, arcadeTimeText);
        g.setColor(16777215);

        int y2 = GameMidlet.drawWrapped(g, scoreLine, 5, y, 118, font);
        contentY = (short)GameMidlet.drawWrapped(g, Texts.text[114], 5, y2, 118, font);
      }

      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - lineHeight) / 2;
        clearArea(g, 0, y2, 128, recorder.buffer.getHeight());
        g.setColor(16777215);
        recorder.paint(g, 5, y2);
        g.setFont(font);
      }
      break;
    case 11:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[66]);
        g.setColor(16777215);
        contentY = (short)GameMidlet.drawWrapped(g, Texts.text[65], 5, y, 118, font);
      }
      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - confirmMenu.height()) / 2;
        clearArea(g, 0, y2, 128, confirmMenu.height());
        confirmMenu.paint(g, y2);
      }
      break;
    // Score table screen: the arrow panels appear only on sides where another table exists.
    case 12:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[2]);
        g.setColor(16777215);
        g.setFont(boldFont);
        g.drawString(tabIndex == 0 ? Texts.text[67] : Texts.text[68], 64, y, 17);

        if (tabIndex != 0) {
          GameMidlet.drawPanel(g, false, 11, y, 6, 11, 13619199, 33023, 1, -1, 0);
        }

        if (tabIndex != 1) {
          GameMidlet.drawPanel(g, false, 117, y, 6, 11, 13619199, 33023, 1, 1, 0);
        }

        y += boldFont.getHeight();
        y += 3;

        g.setColor(65280);
        String[] texts = tabIndex == 0 ? leftTexts : rightTexts;
        String[] values = tabIndex == 0 ? leftValues : rightValues;
        for (int i = 0; i < 6; i++) {
          g.setFont(font);
          g.drawString(texts[i], 5, y, 0);
          g.setFont(largeFont);
          g.drawString(values[i], 123, y, 24);
          y += lineHeight;
        }
        g.setFont(font);
      }
      break;
    case 13:
      if (needRepaint) {
        paintBackground(g);
        contentY = (short)drawTitle(g, Texts.text[6]);
      }
      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - helpMenu.height()) / 2;
        clearArea(g, 0, y2, 128, helpMenu.height());
        helpMenu.paint(g, y2);
      }
      break;
    // Story page: the up arrow shows when scrolled, and the down arrow shows before the last page.
    // The text is clipped to the view and shifted up by whole lines.
    case 14:
      if ((needRepaint) || (dirty)) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[7]);
        if (storyScroll != 0) {
          GameMidlet.drawPanel(g, true, 58, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
        }

        y += 16;

        y += scrollViewHeight;
        if (storyScroll != storyPageCount - 1) {
          GameMidlet.drawPanel(g, true, 58, y + 5, 11, 6, 13619199, 33023, 1, 1, 0);
        }

        y -= scrollViewHeight;
        g.setClip(0, y, 128, scrollViewHeight);
        g.translate(0, -(storyScroll * lineHeight));
        g.setColor(16777215);
        GameMidlet.drawLines(g, storyLines, 5, y, font);
        // The translation is undone and the clip restored so that later drawing, such as the soft
        // keys, lands in place.
        g.translate(0, storyScroll * lineHeight);
        g.setClip(0, 0, 128, 128);
      }
      break;
    // Ending page: like the story, but the menu is drawn after the text inside the same scrolled
    // view.
    case 15:
      if ((needRepaint) || (dirty)) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[4]);
        if (endScroll != 0) {
          GameMidlet.drawPanel(g, true, 58, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
        }

        y += 16;

        y += scrollViewHeight;
        if (endScroll != endPages - 1) {
          GameMidlet.drawPanel(g, true, 58, y + 5, 11, 6, 13619199, 33023, 1, 1, 0);
        }

        y -= scrollViewHeight;
        g.setClip(0, y, 128, scrollViewHeight);
        g.translate(0, -(endScroll * lineHeight));
        g.setColor(16777215);
        int y2 = GameMidlet.drawWrapped(g, Texts.text[54], 5, y, 118, font);
        contentY = (short)y2;
        int y3 = y2 + 4;
        endMenu.paint(g, y3);
        g.translate(0, endScroll * lineHeight);
        g.setClip(0, 0, 128, 128);
      }
      break;
    case 16:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[8] + "?");
        g.setColor(16777215);
        contentY = (short)GameMidlet.drawWrapped(g, Texts.text[64], 5, y, 118, font);
      }

      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - exitMenu.height()) / 2;
        clearArea(g, 0, y2, 128, exitMenu.height());
        exitMenu.paint(g, y2);
      }
      break;
    // Type choice screen: arrows, the type icon, greyed when locked, and the type's progress.
    case 17:
      if (this.loading) return;
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[89]);

        g.setFont(boldFont);
        g.setColor(16777215);
        g.drawString(Texts.typeNames[selectedSlot], 64, y, 17);
        if (selectedSlot != 0) {
          GameMidlet.drawPanel(g, false, 11, y, 6, 11, 13619199, 33023, 1, -1, 0);
        }

        if (selectedSlot != 2) {
          GameMidlet.drawPanel(g, false, 117, y, 6, 11, 13619199, 33023, 1, 1, 0);
        }

        g.setColor(16777215);

        g.setFont(font);
        y += boldFont.getHeight();

        Image icon = null;
        if (selectedSlot == 0)
          icon = this.fillImages[0];
        else if (((selectedSlot == 1) && (bestStages[0] >= 2)) || ((selectedSlot == 2) && (bestStages[1] >= 4)))
        {
          icon = this.fillImages[selectedSlot];
        } else {
          icon = this.dimImages[selectedSlot];
        }
        g.drawImage(icon, 64, y, 17);
        y += 38;
        // Best stage is shown out of 8, capped at 8.
        int storedLevels = Math.min(bestStages[selectedSlot], 8);
        g.drawString(new StringBuffer().append(Texts.modeNames[selectedSlot]).append(": ").append(storedLevels).append("/").append(8).toString(), 64, y, 17);
        y += lineHeight;
        // With modeChoice 1 the progress shows 4 * best stage; otherwise the best time.
        if (modeChoice == 1) {
          g.drawString(new StringBuffer().append(Texts.text[108]).append(": ").append(4 * bestStages[selectedSlot]).toString(), 64, y, 17);
        }
        else {
          g.drawString(new StringBuffer().append(Texts.text[110]).append(": ").append(GameMidlet.formatTime(bestTimes[selectedSlot])).toString(), 64, y, 17);
        }
      }
      break;
    // Resume prompt: saved type and level on a black panel, with the menu drawn at a fixed gap
    // below it.
    case 18:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, new StringBuffer().append(Texts.text[77]).append("?").toString());
        g.setColor(16777215);
        int y2 = GameMidlet.drawWrapped(g, Texts.text[58], 5, y, 118, font);
        y2 += 4;
        int panelW = 108;
        int panelX = (128 - panelW) / 2;
        g.setColor(0);
        g.fillRect(panelX, y2 - 1, panelW, lineHeight + 2);
        String typeName = Texts.typeNames[selectedType];
        g.setColor(255);
        g.setFont(boldFont);
        g.drawString(typeName, panelX + 6, y2, 0);
        g.drawString(Texts.format(59, Integer.toString(selectedLevel)), panelX + panelW - 6, y2, 24);
        g.setFont(font);
        y2 += boldFont.getHeight();
        y2 += 12;
        contentY = (short)y2;
      }
      if ((needRepaint) || (dirty)) {
        int y2 = contentY;
        clearArea(g, 0, y2, 128, statsMenu.height());
        statsMenu.paint(g, y2);
      }
      break;
    case 19:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[62]);
        g.setColor(16777215);
        int y2 = GameMidlet.drawWrapped(g, Texts.text[61], 5, y, 118, font);
        contentY = (short)y2;
      }
      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - durationMenu.height()) / 2;
        clearArea(g, 0, y2, 128, durationMenu.height());
        durationMenu.paint(g, y2);
      }
      break;
    case 20:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, new StringBuffer().append(Texts.text[78]).append("?").toString());
        g.setColor(16777215);
        int y2 = GameMidlet.drawWrapped(g, Texts.text[63], 5, y, 118, boldFont);
        contentY = (short)y2;
      }
      if ((needRepaint) || (dirty)) {
        int y2 = contentY + (128 - contentY - resetMenu.height()) / 2;
        clearArea(g, 0, y2, 128, resetMenu.height());
        resetMenu.paint(g, y2);
      }
      break;
    // Stage summary: a scroll view like the story page, with the menu drawn after the wrapped
    // text.
    case 21:
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[115]);

        if (summaryScroll != 0) {
          GameMidlet.drawPanel(g, true, 58, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
        }

        y += 16;

        int clipBottom = y + scrollViewHeight;
        if (summaryScroll != summaryPageCount - 1) {
          GameMidlet.drawPanel(g, true, 58, clipBottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
        }

        y = clipBottom - scrollViewHeight;
        // clipBottom is reused here for the view height, then for the y below the text.
        clipBottom = scrollViewHeight;
        g.setClip(0, y, 128, clipBottom);
        g.translate(0, -(summaryScroll * lineHeight));
        g.setColor(16777215);
        clipBottom = GameMidlet.drawWrapped(g, summaryText, 5, y, 118, font);
        contentY = (short)clipBottom;
        clipBottom += 4;
        summaryMenu.paint(g, clipBottom);
        g.translate(0, summaryScroll * lineHeight);
        g.setClip(0, 0, 128, 128);
      }
      break;
    // Continue prompt; the menu is redrawn on every paint, not only on changes.
    case 26:
    {
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, new StringBuffer().append(Texts.text[74]).append("?").toString());
        g.setColor(16777215);
        int y2 = GameMidlet.drawWrapped(g, Texts.format(103, Integer.toString(continueLevel)), 5, y, 118, font);
        contentY = (short)y2;
      }
      int y2 = -4 + contentY + (128 - contentY - detailMenu.height()) / 2;
      clearArea(g, 0, y2, 128, detailMenu.height());
      detailMenu.paint(g, y2);
      break;
    }
    case 27:
    {
      if (needRepaint) {
        paintBackground(g);
        int y = drawTitle(g, new StringBuffer().append(Texts.text[74]).append("?").toString());
        g.setColor(16777215);
        int y2 = GameMidlet.drawWrapped(g, Texts.text[107], 5, y, 118, font);
        contentY = (short)y2;
      }
      int y2 = contentY + (128 - contentY - upgradeMenu.height()) / 2;
      clearArea(g, 0, y2, 128, upgradeMenu.height());
      upgradeMenu.paint(g, y2);
      break;
    }
    // Help, credits and score-help pages share the story page's scroll-view layout, each with its
    // own view height and page count.
    case 28:
      if ((needRepaint) || (dirty)) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[142]);

        if (helpScroll != 0) {
          GameMidlet.drawPanel(g, true, 58, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
        }

        y += 16;

        int clipBottom = y + viewHeight;
        if (helpScroll != helpPageCount - 1) {
          GameMidlet.drawPanel(g, true, 58, clipBottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
        }

        y = clipBottom - viewHeight;
        clipBottom = viewHeight;
        g.setClip(0, y, 128, clipBottom);
        g.translate(0, -(helpScroll * lineHeight));
        g.setColor(16777215);
        GameMidlet.drawLines(g, helpLines, 5, y, font);
        g.translate(0, helpScroll * lineHeight);
        g.setClip(0, 0, 128, 128);
      }
      break;
    case 29:
      if ((needRepaint) || (dirty)) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[143]);

        if (creditsScroll != 0) {
          GameMidlet.drawPanel(g, true, 58, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
        }

        y += 16;

        int clipBottom = y + creditsViewHeight;
        if (creditsScroll != creditsPageCount - 1) {
          GameMidlet.drawPanel(g, true, 58, clipBottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
        }

        y = clipBottom - creditsViewHeight;
        clipBottom = creditsViewHeight;
        g.setClip(0, y, 128, clipBottom);
        g.translate(0, -(creditsScroll * lineHeight));
        g.setColor(16777215);
        GameMidlet.drawLines(g, creditsLines, 5, y, font);
        g.translate(0, creditsScroll * lineHeight);
        g.setClip(0, 0, 128, 128);
      }
      break;
    case 30:
      if ((needRepaint) || (dirty)) {
        paintBackground(g);
        int y = drawTitle(g, Texts.text[144]);

        if (scoresScroll != 0) {
          GameMidlet.drawPanel(g, true, 58, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
        }

        y += 16;

        int clipBottom = y + scoresViewHeight;
        if (scoresScroll != scoresPageCount - 1) {
          GameMidlet.drawPanel(g, true, 58, clipBottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
        }

        y = clipBottom - scoresViewHeight;
        clipBottom = scoresViewHeight;
        g.setClip(0, y, 128, clipBottom);
        g.translate(0, -(scoresScroll * lineHeight));
        g.setColor(16777215);
        GameMidlet.drawLines(g, scoresLines, 5, y, font);
        g.translate(0, scoresScroll * lineHeight);
        g.setClip(0, 0, 128, 128);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Repaints only the given rectangle with the background, so a menu can be redrawn without
   * redrawing the rest of the screen.
   */
  public final void clearArea(Graphics g, int left, int top, int width, int height) {
    g.setClip(left, top, width, height);
    paintBackground(g);
    g.setClip(0, 0, 128, 128);
  }

  /**
   * Black fill with the background image centred when it is loaded.
   */
  public final void paintBackground(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    if (this.backgroundImage != null)
      g.drawImage(this.backgroundImage, 64, 64, 3);
  }

  /**
   * Centres the title on the top line and returns the y where content below it starts.
   */
  public final int drawTitle(Graphics g, String title) {
    int measuredWidth = smallFont.stringWidth(title);
    g.setColor(16777215);
    g.drawString(title, 64 - measuredWidth / 2, 0, 20);
    return smallLineHeight;
  }

  /**
   * Prepares the counts and choices for state 6. A non-positive level -n is treated as level 4n -
   * 1. Example: level -2 gives 7, so nextLevel is 8, openSlots 8 / 4 + 1 = 3, and when stage is at
   * least 3 a second choice starts level 12.
   */
  public final void updateSlotMenu() {
    hitsText = Integer.toString(this.game.hits);
    missesText = Integer.toString(this.game.misses);
    timeText = GameMidlet.formatTime(this.game.elapsed / 1000);

    int level = this.game.level > 0 ? this.game.level : 4 * (-this.game.level) - 1;
    nextLevel = (short)(1 + level);
    slotMenu.items = new String[] { Texts.format(83, Integer.toString(nextLevel)) };
    int openSlots = nextLevel / 4 + 1;
    slotMenu.selected = 0;

    if (this.game.stage >= openSlots) {
      jumpLevel = (short)(openSlots * 4);
      String[] rewardItems = { Texts.format(83, Integer.toString(nextLevel)), Texts.format(84, Integer.toString(jumpLevel)) };

      slotMenu.items = rewardItems;
    }
  }

  /**
   * Flips the stored 0 or 1 flag and returns true when it was 0, that is, when it is now on. Flag
   * 0 switches music and plays sound 32; flag 1 switches sound effects and plays a 500 tone as
   * feedback.
   */
  public final boolean toggleOption(int index)
  {
    int value = Texts.loadInt(0, 0, index);
    Texts.storeInt(0, 0, index, 1 - value);
    boolean enabled = value == 0;
    settingsLabels[index] = enabled ? Texts.optionLabelsB[index] : Texts.optionLabelsA[index];
    if (index == 0) {
      if (!enabled)
        GameMidlet.stopSound();
      GameMidlet.setMusicOn(enabled);
      GameMidlet.playSound(32);
    } else if (index == 1) {
      GameMidlet.setSoundOn(enabled);
      GameMidlet.playTone(500);
    }
    return enabled;
  }

  /**
   * Replaces only the first occurrence of token; when there is none, source is returned as it is.
   */
  public static final String replaceText(String source, String token, String replacement)
  {
    String result = null;
    int index = source.indexOf(token);
    if (index != -1) {
      result = new StringBuffer().append(source.substring(0, index)).append(replacement).append(source.substring(index + token.length())).toString();
    }
    else
    {
      result = source;
    }
    return result;
  }
}
