/*
 * Runs the opening sequence as a state machine that update and paint advance in turn. A logo and a
 * second splash image each hold for about 30 updates and then fade out through
 * game.drawTransition. Next comes a yes/no prompt that sets GameMidlet.soundOn, then the wrapped
 * story text scrolls upward under the intro picture until it runs out or a key is pressed. The
 * last state paints black and marks timer as -1, and the next update then raises
 * GameCanvas.pendingAction. init must run before the first paint, because it loads the images and
 * the wrapped text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScene implements Screen {
    GameCanvas game;

    /**
     * Shared instance handed out by getInstance; the constructor only stores the canvas and loads
     * nothing.
     */
    static IntroScene instance = null;

    boolean introPending;

    Image kongImage;
    Image introImage;
    Image logoImage;

    /**
     * Counts updates while a splash image is shown; update stops it at 31 so the byte never
     * overflows, and state 5 sets it to -1 as a finished flag.
     */
    byte timer = 0;

    int spareX;
    int spareY;

    /**
     * 0 is the logo, 1 the second splash, 3 the sound prompt, 4 the story scroll and 5 the final
     * black screen; the shown code moves from 1 straight to 3.
     */
    byte state = 0;

    // #region Sprite rects
    int[][] spriteRects;

    /**
     * Gets the width of a sprite rectangle.
     *
     * @return The spriteWidth value
     */
    int getSpriteWidth(int idx) {
        // Each spriteRects row is {x, y, width, height}, so index 2 is the width; for example, row
        // 4 gives 40.
        return spriteRects[idx][2];
    }


    /**
     * Gets the height of a sprite rectangle.
     *
     * @return The spriteHeight value
     */
    int getSpriteHeight(int idx) {
        return spriteRects[idx][3];
    }

    /**
     * Gets the shared IntroScene instance, creating it on first use.
     *
     * @return The instance value
     */
    public static IntroScene getInstance(GameCanvas game) {
        if (instance == null) {
            // Created lazily on the first call; later calls return the same object and ignore
            // their game argument.
            instance = new IntroScene(game);
        }
        return instance;
    }

    // #endregion
    public IntroScene(GameCanvas game) {
        this.game = game;
    }

    /**
     * Drops the image and text references so they can be collected; init must run again before the
     * next paint.
     */
    public void release() {
        kongImage = null;
        introImage = null;
        logoImage = null;
        spriteRects = null;
        storyLines = null;
    }

    // #region Introduction of the story
    int counter = 0;
    int offsetA = 0;
    int offsetB = 0;
    int scrollLimit = 0;
    int pageIndex = 0;
    boolean storyDone = false;
    int cursorA = 0;
    int cursorB = 0;
    int spareB = 0;
    int spareC = 0;
    int spareD = 0;
    byte spareE = 0;
    Vector storyLines;
    int scrollY = 0;
    boolean storyEnded = false;

    public void init() {
        storyLines = null;
        // Wrapped to 176 - 30 = 146 pixels in the small proportional font, which matches the
        // 15-pixel left margin used by paintStory.
        storyLines = GameMidlet.wrapText(
                "    很久以前，大陆上的人类与魔神之间发生了一场争夺霸权的“魔神战争”，最终人类获得了胜利，他们代替消亡了的魔族统治着整个大陆。&    自从那场人与魔神之间的战争结束之后。那六位引导着人类取得胜利的英雄被人们尊称为“六英雄”，而他们为了使整个大陆能长久地和平繁荣下去，在大陆上划分出了形形色色的地区与国家。&    由英雄哈尔特建立的武勇之国“瓦里斯王国”。&    圣女艾莉米之圣名广播的西方艺术之国“艾特鲁利亚”。&    聚集在圣骑士巴利冈故乡依利亚的骑士们所建立的“火焰骑士团”。&    狂战士奥贝巴恩的埋骨之地，野蛮人聚居的未开发地“西方群岛”。&    大贤者阿多斯所建立的知识之国“那巴斯坦”。&    还有就是，勇者萨兰的后人们所建立的“利米娅同盟”。&    大陆历780年……&    长期以来维持着的大陆的和平似乎还一如既往的保持着……&    利米娅同盟里的一员，萨雷侯爵领，是一个长期与战乱无缘的地方，但现在却笼罩上了一层让人不安的阴云。有着明君之称，被领内民众崇拜的萨雷侯爵法雷尔，与自己配下的骑士一起谜一般的失踪了。&    一个月过去了侯爵的下落依然不明，而与此同时“侯爵已死”之类的流言已流传了开来。但是，侯爵的儿子却一直坚信着父亲安然无恙，并决定出外旅行寻找下落不明的父亲。费雷的公子法恩，日后的利米娅第一骑士，他的旅行现在开始了……"
                , GameConstants.SCREEN_WIDTH - 30,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));

        this.scrollY = 0;
        game.frameDelay = 30;
        // Resetting the transition here lets the logo's fade start from the beginning each time
        // init runs.
        game.resetTransition();
        // Nine source rectangles in {x, y, width, height} form, read back through getSpriteWidth
        // and getSpriteHeight.
        spriteRects = new int[][]{{0, 0, 15, 29},
                {15, 0, 17, 26},
                {32, 0, 24, 15},
                {32, 15, 29, 16},
                {61, 0, 40, 39},
                {101, 0, 43, 52},
                {0, 31, 33, 31},
                {0, 62, 88, 77},
                {88, 52, 50, 51}};
        kongImage = GameMidlet.loadImage(kongImage, "/kong.png");
        logoImage = GameMidlet.loadImage(logoImage, "/mm.png");
        counter = 0;
        offsetA = 0;
        offsetB = 0;
        scrollLimit = 136;
        pageIndex = 0;
        storyDone = false;
        cursorA = 0;
        cursorB = 0;
        loadIntroImage();
    }

    void loadIntroImage() {
        introImage = GameMidlet.loadImage(introImage, "/intro.png");
    }

    /**
     * The main animation loop.
     */
    public void update() {
        // Checked before the switch, so the update after state 5 paints sets the pending action
        // that GameCanvas acts on.
        if (timer == -1) {
            GameCanvas.pendingAction = 1;
        }
        switch (state) {
            case 0:
            case 1: {
                // Stops at 31; paint waits for 30, so each splash holds for about 30 updates
                // unless a key in state 0 jumps the count to 30.
                if (timer <= 30) {
                    timer++;
                }
                break;
            }

            case 2:
            case 3: {
                // One shot, nothing to update
                break;
            }

            case 4: {
                // paintStory sets scrollY to -1 once the last line has scrolled above y 70; the
                // flag keeps the transition from being reset on every later update.
                if (scrollY == -1) {
                    if (!storyEnded) {
                        storyEnded = true;
                        game.resetTransition();
                    }
                } else {
                    scrollY++;
                }
                break;
            }
        }
    }

    /**
     * Paints animation.
     *
     * @param g the Graphics object to be used for rendering the effects
     */
    public void paint(Graphics g) {
        switch (state) {
            case 0: {
                g.setColor(GameConstants.COLOR_WHITE);
                g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                g.drawImage(logoImage, (GameConstants.SCREEN_WIDTH - logoImage.getWidth()) / 2,
                        (GameConstants.SCREEN_HEIGHT - logoImage.getHeight()) / 2, 0);
                // Once the hold is over, the fade is drawn each frame until drawTransition reports
                // it finished; the state then moves on and the transition and timer are reset for
                // the next screen.
                if (timer >= 30) {
                    if (game.drawTransition(g, false)) {
                        timer = 0;
                        state = 1;
                        game.resetTransition();
                        introPending = false;
                    }
                }
                break;
            }

            case 1: {
                g.setColor(GameConstants.COLOR_WHITE);
                g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                g.drawImage(kongImage, (GameConstants.SCREEN_WIDTH - kongImage.getWidth()) / 2,
                        (GameConstants.SCREEN_HEIGHT - kongImage.getHeight()) / 2, 0);
                if (timer >= 30) {
                    if (game.drawTransition(g, false)) {
                        timer = 0;
                        // Goes straight to the sound prompt, state 3; state 2 shares the prompt's
                        // paint code.
                        state = 3;
                        game.resetTransition();
                        introPending = false;
                    }
                }
                break;
            }

            case 2:
            case 3: {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                g.setColor(GameConstants.COLOR_WHITE);
                String msg = "是否开启背景音乐？";
                // Centred horizontally: with a text 120 pixels wide, x = (176 - 120) >> 1 = 28.
                g.drawString(msg, (GameConstants.SCREEN_WIDTH - game.font.stringWidth(msg)) >> 1, 102,
                        0);
                // "否" (no) sits at the bottom left and "是" (yes) at the bottom right, matching the
                // keys that keyPressed checks in state 3.
                g.drawString("否", 3, GameConstants.SCREEN_HEIGHT - game.charHeight - 3,
                        0);
                g.drawString("是", GameConstants.SCREEN_WIDTH - game.charWidth - 3, GameConstants.SCREEN_HEIGHT - game.charHeight - 3,
                        0);
                break;
            }

            case 4: {
                paintStory(g);
                if (storyEnded) {
                    // The story keeps painting under the fade until drawTransition returns true.
                    if (game.drawTransition(g, false)) {
                        state = 5;
                        break;
                    }
                }
                break;
            }

            case 5: {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                // Marks the sequence as done so the next update raises the pending action.
                timer = -1;
                break;
            }
        }
    }

    /**
     * Paints story.
     */
    // #region Paint introduction story
    void paintStory(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.drawImage(introImage, (GameConstants.SCREEN_WIDTH - introImage.getWidth()) / 2, 0, 0);
        g.setColor(255, 255, 255);
        // Text is clipped to the area below the intro picture, with a 5-pixel gap above and below
        // it.
        g.setClip(15, introImage.getHeight() + 5,
                199,
                GameConstants.SCREEN_HEIGHT - introImage.getHeight() - 10);
        int size = storyLines.size();
        // The first line starts scrollY pixels above the bottom edge; for example, scrollY 10 puts
        // it at y 194, and each later line is charHeight + 3 lower. When scrollY is -1, it starts
        // at 205, below the clip.
        int y = GameConstants.SCREEN_HEIGHT - scrollY;
        for (int i = 0; i < size; i++) {
            // Lines above y 70 are not drawn, but they still advance y, so later lines keep their
            // spacing.
            if (y < 70) {
                y += game.charHeight + 3;
                if (i == size - 1) {
                    // The story counts as over only when the last line itself has moved above y
                    // 70.
                    scrollY = -1;
                }
                continue;
            }
            g.drawString((String) storyLines.elementAt(i), 15, y, 0);
            y += game.charHeight + 3;
            // Lines below the screen are not drawn, so each frame only draws the lines that are
            // visible.
            if (y > GameConstants.SCREEN_HEIGHT) {
                break;
            }
        }
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(oldColor);
    }

    // #endregion
    //***************************************************************
    //  Events
    //***************************************************************
    /**
     * Handles a key press.
     *
     * @param key The keyCode
     */
    public void keyPressed(int key) {
        // This check runs before the state 3 branch, so the key that answers the sound prompt and
        // moves the state to 4 does not also cut the story short.
        if (state == 4 && !storyEnded) {
            storyEnded = true;
            game.resetTransition();
        }
        if (state == 3) {
            switch (key) {
                // Keys 22 and -22 answer yes and turn sound on; the keys below answer no. Either
                // choice moves on to the story.
                case -22:
                case 22: {
                    GameMidlet.soundOn = true;
                    state++;
                    break;
                }

                case -21:
                case -20:
                case 20:
                case 21:
                case 53: {
                    GameMidlet.soundOn = false;
                    state++;
                    break;
                }
            }
        }
        if (state == 0) {
            // A key during the logo skips the rest of its hold but still lets the fade play.
            if (timer < 30) {
                timer = 30;
            }
        }
    }

    /**
     * Handles a key release.
     *
     * @param key The keyCode
     */
    public void keyReleased(int key) {
        ;
    }

    // #endregion
    // #region CLIP IMAGES STUFF
    /**
     * Draws the w x h part of the image that starts at (srcX, srcY) at screen position (x, y).
     */
    public void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        g.setClip(x, y, w, h);
        // Shifting by (-srcX, -srcY) puts the image's (srcX, srcY) pixel at (x, y); for example, x 10 with
        // srcX 40 draws the image at -30. The clip is then reset to the full canvas, discarding any
        // clip the caller had set.
        g.drawImage(image, x - srcX, y - srcY, 0);
        g.setClip(0, 0, game.getWidth(), game.getHeight());
    }

    // #endregion
    public void onShow() {
        ;
    }

    public void onHide() {
        ;
    }

}
