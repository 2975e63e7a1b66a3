/*
 * Runs the title sequence, the main menu and its sub-screens (save-slot loading, settings,
 * scrolling help and about text) as one Screen driven by GameCanvas. init loads the images, reads
 * the save-slot summaries through RecordStoreManager into the canvas's slotChapters and
 * slotTurnCounters arrays, and shows the menu. After that, update advances counters each frame,
 * paint draws, and keyPressed changes state. Two byte fields steer everything: stage picks the
 * background animation and screenState picks the overlay and how keys are read. Setting stage to
 * 18 or 19 makes paint run the canvas transition and then start play or exit the application.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu
  implements Screen {
  /**
   * Shared instance created by getInstance. Once it exists, later getInstance calls return it and
   * ignore their canvas argument.
   */
  static MainMenu instance = null;
  RecordStoreManager slotStore;
  public static Image panelImage;
  /**
   * Overlay and input mode: 0 during the intro, 1 for the press-any-key prompt, 2 for the main
   * menu, 3 for save slots, 4 for help, 5 for about and 6 for settings.
   */
  byte screenState;
  /**
   * Background step drawn by drawStageBackground. It starts at 12, so the intro begins with the
   * white flash, then the title, the letterbox opening and the slide-in, and it rests at 17.
   */
  byte stage = 12;
  byte menuIndex = 0;
  /**
   * Frame counter cycling 0 to 25, used for blinking text and cursor wobble.
   */
  byte tick;
  byte reserved;
  /**
   * Frames or slide distance spent in the current stage. It is reset to 0 each time stage
   * advances.
   */
  int stageTimer;
  boolean loaded = false;
  /**
   * Cycles 0 to 24 while the save-slot screen is shown, advancing on ticks divisible by 4.
   */
  int scrollOffset = 0;
  /**
   * Paint count for the selected save slot. While it is below 6, the slot shows a loading box
   * instead of its contents.
   */
  byte loadingBoxFrames;
  GameCanvas game;
  /**
   * Wrapped lines of the current help or about text, shared statically. drawScrollingText reads it
   * without a null check.
   */
  public static Vector lines;
  /**
   * Pixels the help or about text has risen from the bottom edge. -1 is a signal from
   * drawScrollingText that update turns back into 0.
   */
  int scrollY = 0;
  /**
   * First line index for drawHelpText. The 2 and 8 keys wrap it within the line count of lines.
   */
  int lineStart = 0;
  Image titleImage;
  Image[] iconImages;
  Image[] textImages;
  Image fireImage;
  public static Image scrollArrow;
  Image cursorImage;
  /**
   * Sized 21 by init, though only indices 0 to 10 are updated and drawn.
   */
  Particle[] particles;
  /**
   * Seed for the next randomRange call. Each call replaces it with its own result, so the sequence
   * from a given seed is fixed.
   */
  int randomSeed = 0;
  byte unusedState = 0;
  byte unusedFlag;
  public static String pendingText;
  boolean unusedFlagA;
  boolean unusedFlagB;
  byte unusedMode;
  String menuText;

  /**
   * Only keeps the canvas; images, particles and the slot store stay null until init runs.
   */
  public MainMenu(GameCanvas game) {
    this.game = game;
  }

  public static MainMenu getInstance(GameCanvas game) {
    if (instance == null) {
      instance = new MainMenu(game);
    }
    return instance;
  }

  /**
   * Drops the images, particles and slot store and asks for garbage collection. The static
   * panelImage and scrollArrow are kept, so a later init skips reloading them. init must run again
   * before this screen is painted.
   */
  public void release() {
    this.titleImage = null;
    this.iconImages[0] = null;
    this.iconImages[1] = null;
    this.iconImages = null;
    this.textImages[0] = null;
    this.textImages[1] = null;
    this.textImages = null;
    this.fireImage = null;
    this.cursorImage = null;

    // Clears all 21 slots that init allocated.
    for (byte b = 0; b <= 20; b++) {
      this.particles[b] = null;
    }

    this.particles = null;
    this.slotStore = null;
    System.gc();
  }

  /**
   * Prepares the screen for display and must run before update or paint. It resets the menu state
   * and the save-slot arrays, reloads the slot summaries and images, and advances the canvas
   * loading bar in steps before switching to the menu.
   */
  public void init() {
    this.menuText = "";
    this.unusedMode = 0;
    this.unusedFlagA = false;
    this.unusedFlagB = false;
    pendingText = "";
    // The increments in init add 1, 5, 10, 4, 10, 10 and 10, so they total 50 above the starting
    // value.
    this.game.loadProgress++;
    this.game.showLoadingBar();
    this.game.frameDelay = 30;
    // -1 means no save slot is chosen, so the transition from stage 18 opens a new game unless a
    // slot is picked first.
    this.game.slotToLoad = -1;
    this.slotStore = new RecordStoreManager();
    this.loaded = false;
    this.iconImages = new Image[3];
    this.textImages = new Image[3];
    this.game.resetTransition();
    this.particles = new Particle[21];
    this.game.loadProgress += 5;
    this.game.showLoadingBar();

    byte b;
    // Marks all five slots empty, so a slot that loadTableInfo does not fill keeps -1, which paint
    // shows as an empty record.
    for (b = 0; b <= 4; b++) {
      this.game.slotChapters[b] = -1;
      this.game.slotTurnCounters[b] = -1;
    }

    refreshSlots();
    this.game.loadProgress += 10;
    this.game.showLoadingBar();

    for (b = 0; b <= 20; b++) {
      this.particles[b] = new Particle();
    }

    this.game.loadProgress += 4;
    this.game.showLoadingBar();
    // These images are loaded on every init. iconImages[0] and index 2 of both arrays are not
    // loaded here.
    this.fireImage = GameMidlet.loadImage(this.fireImage, "/fire.png");
    this.textImages[1] = GameMidlet.loadImage(this.textImages[1], "/t2.png");
    this.textImages[0] = GameMidlet.loadImage(this.textImages[0], "/t1.png");
    this.iconImages[1] = GameMidlet.loadImage(this.iconImages[1], "/h2.png");
    this.titleImage = GameMidlet.loadImage(this.titleImage, "/b1.png");
    this.game.loadProgress += 10;
    this.game.showLoadingBar();
    // The packed resource holds the cursor, panel and arrow images in sequence
    InputStream inputStream = getClass().getResourceAsStream("/2.s");
    // The cursor is read from the stream every time. The panel and arrow are static, so they are
    // read only while still null.
    this.cursorImage = GameMidlet.loadImageFromStream(this.cursorImage, 0, inputStream);
    if (panelImage == null) {
      panelImage = GameMidlet.loadImageFromStream(panelImage, 0, inputStream);
    }

    if (scrollArrow == null) {
      scrollArrow = GameMidlet.loadImageFromStream(scrollArrow, 0, inputStream);
    }

    this.game.loadProgress += 10;
    this.game.showLoadingBar();

    // Any error while closing is ignored, since the images have already been read.
    try {
      inputStream.close();
    } catch (IOException e) {
    }

    inputStream = null;
    this.game.loadProgress += 10;
    this.game.showLoadingBar();
    // Puts the screen back to the start of the intro (stage 12, overlay 0) each time init runs.
    this.menuIndex = 0;
    this.screenState = 0;
    this.stage = 12;
    this.scrollY = 0;
    this.tick = 0;
    this.stageTimer = 0;
    // loadProgress serves as a progress value for showLoadingBar. Each step adds to it, and here it is
    // forced to 100 whatever the sum reached.
    this.game.loadProgress = 100;
    this.game.showLoadingBar();
    this.game.showMainMenu();
    this.slotStore.loadScore();
  }

  /**
   * Called once per frame. It cycles tick from 0 to 25, animates particles only in the resting
   * stage, and scrolls the help or about text by one pixel.
   */
  public void update() {
    if (this.tick <= 24) {
      this.tick = (byte) (this.tick + 1);
    } else {
      this.tick = 0;
    }

    if (this.stage == 17) {
      updateParticles();
    }

    // Only the help (4) and about (5) overlays scroll.
    if (this.screenState != 5 && this.screenState != 4) {
      return;
    }

    // A -1 left by drawScrollingText restarts the scroll at 0. Any other value rises by one pixel
    // per frame.
    if (this.scrollY != -1) {
      this.scrollY = this.scrollY + 1;
    } else {
      this.scrollY = 0;
    }
  }

  /**
   * Draws particles 0 to 10 from the fire sheet, passing 7 and 8 with each particle's frame
   * number.
   */
  void drawParticles(Graphics graphics) {
    for (byte b = 0; b <= 10; b++) {
      GameMidlet.drawFrame(graphics, this.fireImage, this.particles[b].x, this.particles[b].y, 7, 8, this.particles[b].frame);
    }

  }

  /**
   * Moves particles 0 to 10. An inactive particle respawns in one of three diagonal bands and
   * picks frame 0 or 1. An active one rises 2 pixels per call and drifts sideways until its y
   * drops below 8, and it respawns on the next call.
   */
  void updateParticles() {
    for (byte b = 0; b <= 10; b++) {
      if (!this.particles[b].active) {
        this.particles[b].active = true;
        // Particles 0 to 2 spawn in x 0 to 57 and y 204 to 271, particles 3 to 5 one band lower
        // and to the right, and the rest lower again.
        if (b < 3) {
          this.particles[b].x = randomRange(0, 58);
          this.particles[b].y = randomRange(204, 272);
        } else if (b < 6) {
          this.particles[b].x = randomRange(58, 116);
          this.particles[b].y = randomRange(272, 340);
        } else {
          this.particles[b].x = randomRange(116, 176);
          this.particles[b].y = randomRange(340, 408);
        }

        this.particles[b].frame = randomRange(0, 2);
      } else {
        if (this.particles[b].y < 8) {
          this.particles[b].active = false;
        } else {
          this.particles[b].y -= 2;
        }

        this.particles[b].x += this.particles[b].driftX;
        // Picks a new drift of -3 to 2 whenever y mod 30 is 0, 1 or 2. For example, y 212 gives 2
        // and triggers a new drift.
        if (this.particles[b].y % 30 < 3) {
          this.particles[b].driftX = randomRange(-3, 3);
        }
      }
    }

  }

  /**
   * Returns a value from min up to max - 1. It seeds a fresh Random with the previous result,
   * takes the absolute value of nextInt modulo (max - min), and adds min. For example, (-3, 3)
   * takes a remainder 0 to 5 and yields -3 to 2.
   */
  int randomRange(int min, int max) {
    int value = Math.abs((new Random(this.randomSeed)).nextInt()) % (max - min) + min;
    this.randomSeed = value;
    return value;
  }

  /**
   * Paints black bars of barHeight pixels across the top and bottom edges.
   */
  void drawLetterbox(Graphics g, int barHeight) {
    g.setColor(0);
    g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, barHeight);
    g.fillRect(0, GameConstants.SCREEN_HEIGHT - barHeight, GameConstants.SCREEN_WIDTH, barHeight);
  }

  /**
   * Draws the background for the current stage and advances stage when its timer runs out. Stage
   * 15 also sets screenState to 1, which lets keys reach the menu.
   */
  void drawStageBackground(Graphics g) {
    // Each timed stage holds for its limit plus one frame and then advances. Stage 17 is the
    // resting state, and stages 18 and 19 wait on the transition in paint.
    switch (this.stage) {
      case 0:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 10) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 1:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 2:
        g.setColor(GameConstants.COLOR_WHITE);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 3:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 4:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 10) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 5:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 6:
        g.setColor(13421772);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 7:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 8:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 9:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.drawImage(this.iconImages[0], GameConstants.SCREEN_WIDTH - this.iconImages[0].getWidth(), GameConstants.SCREEN_HEIGHT - this.iconImages[0].getHeight(), 0);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 8) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 10:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 10) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 11:
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 12:
        g.setColor(GameConstants.COLOR_WHITE);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 13:
        g.drawImage(this.titleImage, 0, 0, 0);
        drawLetterbox(g, 25);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 10) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 14:
        g.drawImage(this.titleImage, 0, 0, 0);
        // The bars shrink from 20 pixels at timer 0 to 0 at timer 10, opening the letterbox.
        drawLetterbox(g, (10 - this.stageTimer) * 2);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 10) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 15:
        // Title pieces slide in, slowing down as they approach their final position
        g.drawImage(this.titleImage, 0, 0, 0);
        // Above 159 the pieces snap to their final positions. Below that, the icon rises from the
        // bottom edge and the text moves in from the right edge by stageTimer pixels.
        if (this.stageTimer > 159) {
          g.drawImage(this.iconImages[1], GameConstants.SCREEN_WIDTH - this.iconImages[1].getWidth(), 45, 0);
          g.drawImage(this.textImages[0], 17, 20, 0);
        } else {
          g.drawImage(this.iconImages[1], GameConstants.SCREEN_WIDTH - this.iconImages[1].getWidth(), GameConstants.SCREEN_HEIGHT - this.stageTimer, 0);
          g.drawImage(this.textImages[0], GameConstants.SCREEN_WIDTH - this.stageTimer, 20, 0);
        }

        // Steps of 20, 10, 5 and then 1 give the timer 0, 20, ..., 100, 110, 120, 130, 135, ...,
        // 150, 151, ..., 166, so the slide ends after 30 frames.
        if (this.stageTimer < 90) {
          this.stageTimer = this.stageTimer + 20;
        } else if (this.stageTimer < 130) {
          this.stageTimer = this.stageTimer + 10;
        } else if (this.stageTimer < 150) {
          this.stageTimer = this.stageTimer + 5;
        } else {
          this.stageTimer = this.stageTimer + 1;
        }

        if (this.stageTimer <= 165) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        this.screenState = 1;
        break;
      case 16:
        g.setColor(GameConstants.COLOR_WHITE);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        this.stageTimer = this.stageTimer + 1;
        if (this.stageTimer <= 5) break;
        this.stageTimer = 0;
        this.stage = (byte) (this.stage + 1);
        break;
      case 17:
        g.drawImage(this.titleImage, 0, 0, 0);
        // The help and about screens hide the title art so their text is readable over the
        // background.
        if (this.screenState != 4 && this.screenState != 5) {
          g.drawImage(this.iconImages[1], GameConstants.SCREEN_WIDTH - this.iconImages[1].getWidth(), GameConstants.SCREEN_HEIGHT - this.iconImages[1].getHeight(), 0);
          g.drawImage(this.textImages[0], (GameConstants.SCREEN_WIDTH - this.textImages[0].getWidth()) / 2, 20, 0);
          g.drawImage(this.textImages[1], (GameConstants.SCREEN_WIDTH - this.textImages[1].getWidth()) / 2, 52, 0);
        }

        drawParticles(g);
        break;
      // Same picture as stage 17 without the overlay check, held while paint runs the transition.
      case 18:
        g.drawImage(this.titleImage, 0, 0, 0);
        g.drawImage(this.iconImages[1], GameConstants.SCREEN_WIDTH - this.iconImages[1].getWidth(), GameConstants.SCREEN_HEIGHT - this.iconImages[1].getHeight(), 0);
        g.drawImage(this.textImages[0], (GameConstants.SCREEN_WIDTH - this.textImages[0].getWidth()) / 2, 20, 0);
        g.drawImage(this.textImages[1], (GameConstants.SCREEN_WIDTH - this.textImages[1].getWidth()) / 2, 52, 0);
        drawParticles(g);
        break;
    }

  }

  /**
   * Draws the stage background unless the overlay fills the screen (states 3 and 6), then draws
   * the overlay for screenState. While stage is 18 or 19 it also drives the canvas transition and
   * acts once the transition reports completion.
   */
  public void paint(Graphics graphics) {
    if (this.screenState != 3 && this.screenState != 6) {
      drawStageBackground(graphics);
    }

    switch (this.screenState) {
      case 1:
        // The prompt shows while tick mod 8 is 4 to 7, so it blinks.
        if (this.tick % 8 > 3) {
          graphics.setColor(GameConstants.COLOR_WHITE);
          String prompt = "按任意键继续";
          // The shift binds after the subtraction, so the x value is half of the free width, which
          // centres the text.
          graphics.drawString(prompt, GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(prompt) >> 1, 160, 0);
        }
        break;
      case 2: {
        String itemName = "";
        // Shows only the label of the current item (start, load, settings, help, about, exit),
        // centred, with cursors on both sides.
        switch (this.menuIndex) {
          case 0:
            itemName = "开始游戏";
            break;
          case 1:
            itemName = "载入进度";
            break;
          case 2:
            itemName = "游戏设置";
            break;
          case 3:
            itemName = "游戏帮助";
            break;
          case 4:
            itemName = "关于游戏";
            break;
          case 5:
            itemName = "退出游戏";
            break;
        }

        graphics.setColor(GameConstants.COLOR_WHITE);
        graphics.drawString(itemName, (GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(itemName)) / 2, 159, 0);
        // The cursors sit 5 pixels from the label on half of the tick cycle and 3 pixels on the
        // other half, so they pulse. The right cursor is the mirrored image.
        if (this.tick % 8 < 4) {
          graphics.drawImage(this.cursorImage, (GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(itemName)) / 2 - this.cursorImage.getWidth() - 5, 160, 0);
          drawCursor(graphics, this.cursorImage, (GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(itemName)) / 2 + 5 + this.game.font.stringWidth(itemName), 160);
        } else {
          graphics.drawImage(this.cursorImage, (GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(itemName)) / 2 - this.cursorImage.getWidth() - 3, 160, 0);
          drawCursor(graphics, this.cursorImage, (GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(itemName)) / 2 + 3 + this.game.font.stringWidth(itemName), 160);
        }
        break;
      }
      case 3:
        if (this.tick % 4 == 0) {
          if (this.scrollOffset < 24) {
            this.scrollOffset = this.scrollOffset + 1;
          } else {
            this.scrollOffset = 0;
          }
        }

        graphics.setColor(GameConstants.COLOR_NAVY);
        graphics.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        GameMidlet.drawPanel(graphics, 0, 0, 175, 30, panelImage, true);
        graphics.setColor(16250772);
        String title = "读取记录";
        graphics.drawString(title, GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(title) >> 1, 30 - this.game.charHeight >> 1, 0);

        // Four rows of height 43 start at y 30 + b*174/4, so the integer division gives 30, 73,
        // 117 and 160.
        for (byte b = 0; b <= 3; b++) {
          if (b == this.menuIndex) {
            // The counter rises once per paint, so the selected slot shows the loading box for
            // five paints before its real contents.
            if (this.loadingBoxFrames < 6) {
              this.loadingBoxFrames = (byte) (this.loadingBoxFrames + 1);
            }

            if (this.loadingBoxFrames < 6) {
              GameMidlet.drawBox(graphics, 22, 30 + b * 174 / 4 + 4, 132, 34, false);
              graphics.setColor(GameConstants.COLOR_WHITE);
              String text = "读取中...";
              graphics.drawString(text, GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(text) >> 1, 30 + b * 174 / 4 + (43 - this.game.charHeight) / 2, 0);
            } else {
              // The selected row is drawn full width with the chapter title on its upper half and
              // the round on its lower half, or the empty label when the chapter is -1.
              GameMidlet.drawBox(graphics, 0, 30 + this.menuIndex * 174 / 4, 175, 43, true);
              if (this.game.slotChapters[this.menuIndex] == -1) {
                graphics.setColor(GameConstants.COLOR_WHITE);
                String text = "空";
                graphics.drawString(text, GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(text) >> 1, 30 + this.menuIndex * 174 / 4 + (43 - this.game.charHeight) / 2, 0);
              } else {
                graphics.setColor(GameConstants.COLOR_WHITE);
                // slotTurnCounters is shown halved plus one; for example, 5 shows as round 3.
                String text = "第 " + (this.game.slotTurnCounters[this.menuIndex] / 2 + 1) + " 回合";
                graphics.drawString(text, GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(text) >> 1, 30 + this.menuIndex * 174 / 4 + 21 + (21 - this.game.charHeight) / 2, 0);
                String chapter = chapterTitle(this.game.slotChapters[this.menuIndex]);
                graphics.drawString(chapter, GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(chapter) >> 1, 30 + this.menuIndex * 174 / 4 + 1 + (21 - this.game.charHeight) / 2, 0);
              }

              if (this.tick % 6 < 3) {
                drawCursor(graphics, this.cursorImage, 5, 30 + this.menuIndex * 174 / 4 + 15);
              } else {
                drawCursor(graphics, this.cursorImage, 7, 30 + this.menuIndex * 174 / 4 + 15);
              }
            }
          } else {
            // Unselected rows show only a narrow box labelled with the record number b + 1.
            GameMidlet.drawBox(graphics, 44, 30 + b * 174 / 4 + 9, 88, 25, false);
            graphics.setColor(GameConstants.COLOR_WHITE);
            String text = "记录 " + (b + 1);
            graphics.drawString(text, GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(text) >> 1, 30 + b * 174 / 4 + (43 - this.game.charHeight) / 2, 0);
          }
        }

        // The arrow frames go to the bottom corners: frame 1 on the left and frame 0 on the right.
        GameMidlet.drawFrame(graphics, scrollArrow, 0, GameConstants.SCREEN_HEIGHT - scrollArrow.getHeight(), 10, 8, 1);
        GameMidlet.drawFrame(graphics, scrollArrow, 166, GameConstants.SCREEN_HEIGHT - scrollArrow.getHeight(), 10, 8, 0);
        break;
      case 4:
      case 5:
        graphics.setColor(GameConstants.COLOR_WHITE);
        drawScrollingText(graphics);
        GameMidlet.drawFrame(graphics, scrollArrow, 0, GameConstants.SCREEN_HEIGHT - scrollArrow.getHeight(), 10, 8, 1);
        break;
      case 6:
        graphics.setColor(GameConstants.COLOR_NAVY);
        graphics.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        GameMidlet.drawPanel(graphics, 0, 0, 175, 30, panelImage, true);
        graphics.setColor(16250772);
        String settingsTitle = "游戏设置";
        graphics.drawString(settingsTitle, GameConstants.SCREEN_WIDTH - this.game.font.stringWidth(settingsTitle) >> 1, 30 - this.game.charHeight >> 1, 0);
        // Rows are 34 pixels tall, so the highlight for menuIndex 0 is at y 30 + 34 = 64, the same
        // row as the sound setting.
        int rowHeight = 34;
        GameMidlet.drawBox(graphics, 0, 30 + (this.menuIndex * 2 + 1) * rowHeight, 175, rowHeight, true);
        graphics.setColor(GameConstants.COLOR_WHITE);
        String soundLabel = "背景声音";
        graphics.drawString(soundLabel, (88 - this.game.font.stringWidth(soundLabel)) / 2, 30 + rowHeight + (rowHeight - this.game.charHeight) / 2, 0);
        // Reads the sound flag held by the midlet, which the settings keys toggle.
        String soundState = this.game.midlet.soundOn ? "开启" : "关闭";
        graphics.drawString(soundState, 88 + (88 - this.game.font.stringWidth(soundState)) / 2, 30 + rowHeight + (rowHeight - this.game.charHeight) / 2, 0);
        graphics.drawImage(this.cursorImage, 88 + (88 - this.game.font.stringWidth(soundState)) / 2 - this.cursorImage.getWidth() - 3, 30 + rowHeight + (rowHeight - this.cursorImage.getHeight()) / 2, 0);
        drawCursor(graphics, this.cursorImage, 88 + (88 - this.game.font.stringWidth(soundState)) / 2 + this.game.font.stringWidth(soundState) + 3, 30 + rowHeight + (rowHeight - this.cursorImage.getHeight()) / 2);
        GameMidlet.drawFrame(graphics, scrollArrow, 0, GameConstants.SCREEN_HEIGHT - scrollArrow.getHeight(), 10, 8, 1);
        GameMidlet.drawFrame(graphics, scrollArrow, 166, GameConstants.SCREEN_HEIGHT - scrollArrow.getHeight(), 10, 8, 0);
        break;
    }

    // Once the transition finishes, open the battle map (a new game, or the selected save slot)
    if (this.stage == 18 && this.game.drawTransition(graphics, false)) {
      showLoadProgress(5);
      this.game.resetTransition();
      this.game.helpText = this.game.caption;
      this.game.showMainMenu();
      GameCanvas.pendingAction = 11;
    }

    // Reached through the exit item. Once the transition completes, any exception thrown by
    // exitApp is ignored.
    if (this.stage == 19 && this.game.drawTransition(graphics, false)) {
      try {
        this.game.exitApp();
      } catch (Exception e) {
      }
    }

  }

  /**
   * Maps chapter numbers 0 to 7 to their titles. Any other value, including -1, gives an empty
   * string.
   */
  public static String chapterTitle(byte chapter) {
    String title = "";
    switch (chapter) {
      case 0:
        title = "初章 命运的开始";
        break;
      case 1:
        title = "第一章 神的仆人";
        break;
      case 2:
        title = "第二章 不详的预感";
        break;
      case 3:
        title = "第三章 幻影暗杀团";
        break;
      case 4:
        title = "第四章 乌利斯的阴影";
        break;
      case 5:
        title = "第五章 勇者之剑";
        break;
      case 6:
        title = "第六章 黑暗的力量";
        break;
      case 7:
        title = "终章 血的封印";
        break;
    }
    return title;
  }

  /**
   * Draws up to ten lines of lines, starting at lineStart, 15 pixels apart and clipped to a 110 by
   * 70 box. It leaves that clip set on graphics.
   */
  void drawHelpText(Graphics graphics) {
    graphics.setColor(GameConstants.COLOR_WHITE);
    graphics.setClip(35, 110, 110, 70);
    if (lines != null) {
      int y = 110;
      // Stops early when lineStart plus b reaches the end of lines.
      for (int b = 0; b < 10 && this.lineStart + b < lines.size(); b++) {
        graphics.drawString((String) lines.elementAt(this.lineStart + b), 35, y, 0);
        y += 15;
      }

    }
  }

  /**
   * Draws lines rising from the bottom edge, clipped to the text box. Spacing is charHeight + 3.
   * The clip and color are restored afterward.
   */
  void drawScrollingText(Graphics graphics) {
    int oldColor = graphics.getColor();
    graphics.setColor(255, 255, 255);
    graphics.setClip(10, 10, 156, 184);
    // lines must be set before states 4 and 5 are shown. keyPressed sets it when entering them.
    int count = lines.size();
    // With scrollY 0, the first line starts at the bottom edge and each update moves it up one
    // pixel.
    int y = GameConstants.SCREEN_HEIGHT - this.scrollY;

    for (int b = 0; b < count; b++) {
      // Lines above the top are skipped, but their height still advances y so the lines below stay
      // in place.
      if (y < 0) {
        y += this.game.charHeight + 3;
        // Last line scrolled off the top: restart the scroll
        if (b == count - 1) {
          this.scrollY = -1;
        }
      } else {
        graphics.drawString((String) lines.elementAt(b), 15, y, 0);
        y += this.game.charHeight + 3;
        // Lines after the first one that passes the bottom edge are not visited.
        if (y > GameConstants.SCREEN_HEIGHT) {
          break;
        }
      }
    }

    graphics.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
    graphics.setColor(oldColor);
  }

  /**
   * Handles a key according to screenState. Keys are ignored while the start or load transition
   * (stage 18) runs. The digit codes follow the MIDP numbers: 50 is 2, 52 is 4, 53 is 5, 54 is 6
   * and 56 is 8.
   */
  public void keyPressed(int keyCode) {
    if (this.stage == 18) {
      return;
    }

    switch (this.screenState) {
      // Any key leaves the prompt for the main menu.
      case 1:
        switch (keyCode) {
          default:
            this.screenState = 2;
            break;
        }
        break;
      case 2:
        // Key 5 and the listed codes confirm the current item. Keys 4 and 8 step back and keys 2
        // and 6 step forward, wrapping between 0 and 5.
        switch (keyCode) {
          case -21:
          case -20:
          case 20:
          case 21:
          case 53:
            switch (this.menuIndex) {
              case 0:
                // From stage 17 this moves to 18, starting the same transition as loading a slot,
                // but with slotToLoad still -1 from init.
                this.stage = (byte) (this.stage + 1);
                this.game.resetTransition();
                break;
              case 1:
                // Rereads the slot summaries each time the load screen opens, so new saves appear.
                this.screenState = 3;
                this.menuIndex = 0;
                refreshSlots();
                break;
              case 2:
                this.screenState = 6;
                this.menuIndex = 0;
                break;
              case 3:
                this.lineStart = 0;
                this.scrollY = 0;
                this.game.helpText = "游戏控制:&上键 2键:方向上&下键 8键:方向下&左键 4键:方向左&右键 6键:方向右&中键 5键:确定&左软键:确定&右软键:取消&&游戏说明:&本产品是一款剧情丰富的战略游戏，玩家控制主角和他的朋友们，为了粉碎敌人的阴谋而奋战。每个职业都有独特的属性，相生相克，另有各种属性不同的武器共您去选择。";
                this.screenState = 4;
                // The wrapped lines must be set before paint reaches state 4, because
                // drawScrollingText reads lines unconditionally.
                lines = GameMidlet.wrapText(this.game.helpText, 146, this.game.font);
                break;
              case 4:
                this.lineStart = 0;
                this.scrollY = 0;
                this.game.helpText = "示例工作室中国地区独家发行&示例工作室是示例网旗下知名手机游戏品牌&示例网(Nasdaq: EXMP)是中国手机娱乐先锋门户和中国领先的2.5G 无线增值服务提供商&www.publisher.example&客服电话：&000-00000000&service@publisher.example";
                this.screenState = 5;
                lines = GameMidlet.wrapText(this.game.helpText, 146, this.game.font);
                break;
              case 5:
                // Starts the exit transition, which paint completes.
                this.stage = 19;
                break;
            }
            break;
          case -6:
          case -2:
          case 2:
          case 6:
          case 52:
          case 56:
            this.menuIndex = (byte) (this.menuIndex - 1);
            if (this.menuIndex < 0) {
              this.menuIndex = 5;
            }
            break;
          case -5:
          case -1:
          case 1:
          case 5:
          case 50:
          case 54:
            this.menuIndex = (byte) (this.menuIndex + 1);
            if (this.menuIndex > 5) {
              this.menuIndex = 0;
            }
            break;
        }
        break;
      case 3:
        switch (keyCode) {
          // Going back restores menuIndex to 1, the load item, on the main menu.
          case -22:
          case 22:
            this.menuIndex = 1;
            this.screenState = 2;
            break;
          case -21:
          case -20:
          case 20:
          case 21:
          case 53:
            // Only slots with a chapter other than -1 can be loaded. Confirming an empty slot does
            // nothing.
            if (this.game.slotChapters[this.menuIndex] != -1) {
              this.game.slotToLoad = this.menuIndex;
              this.stage = 18;
            }
            break;
          case -6:
          // Key 8 moves to the next slot and key 2 to the previous one, wrapping over the four
          // rows.
          case 6:
          case 56:
            // Resetting loadingBoxFrames replays the "loading" box on the newly selected slot.
            this.loadingBoxFrames = 0;
            this.menuIndex = (byte) (this.menuIndex + 1);
            if (this.menuIndex > 3) {
              this.menuIndex = 0;
            }
            break;
          case -1:
          case 1:
          case 50:
            this.loadingBoxFrames = 0;
            this.menuIndex = (byte) (this.menuIndex - 1);
            if (this.menuIndex < 0) {
              this.menuIndex = 3;
            }
            break;
        }
        break;
      case 4:
      case 5:
        switch (keyCode) {
          case -6:
          case 6:
          case 56:
            // Both directions need lines and keep lineStart between 0 and the last line index.
            if (lines != null) {
              this.lineStart++;
              if (this.lineStart >= lines.size()) {
                this.lineStart = 0;
              }
            }
            break;
          case -1:
          case 1:
          case 50:
            if (lines != null) {
              this.lineStart--;
              if (this.lineStart < 0) {
                this.lineStart = lines.size() - 1;
              }
            }
            break;
          // Any other key returns to the main menu with menuIndex unchanged.
          default:
            this.screenState = 2;
            break;
        }
        break;
      case 6:
        switch (keyCode) {
          // Going back restores menuIndex to 2, the settings item.
          case -22:
          case 22:
            this.screenState = 2;
            this.menuIndex = 2;
            return;
          case -21:
          case -20:
          case -5:
          case -2:
          case 2:
          case 5:
          case 20:
          case 21:
          case 52:
          case 53:
          case 54:
            // Row 0 toggles the midlet's sound flag. Any other row toggles BattleMap.autoPlay
            // between 0 and 1.
            if (this.menuIndex == 0) {
              this.game.midlet.soundOn = !this.game.midlet.soundOn;
            } else if (BattleMap.autoPlay == 0) {
              BattleMap.autoPlay = 1;
            } else {
              BattleMap.autoPlay = 0;
            }
            break;
        }
        break;
    }

  }

  /**
   * Asks the slot store for summaries of slots 0 to 4, writing into the canvas arrays. Only the
   * first four are shown on the load screen.
   */
  private void refreshSlots() {
    for (byte b = 0; b <= 4; b++) {
      this.slotStore.loadTableInfo(b, game.slotChapters, game.slotTurnCounters);
    }
  }

  public void keyReleased(int value) {
  }

  // Draws the image mirrored horizontally
  private void drawCursor(Graphics g, Image img, int x, int y) {
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, 0);
  }

  /**
   * Sets the canvas loading bar to an absolute value and redraws it.
   */
  void showLoadProgress(int progress) {
    this.game.loadProgress = progress;
    this.game.showLoadingBar();
  }

  public void onShow() {
  }

  public void onHide() {
  }

}
