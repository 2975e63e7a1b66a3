/*
 * Runs a MIDP game canvas whose own thread loops frames: it repaints synchronously, applies at
 * most one queued screen change from the static pendingAction, updates the active Screen, then
 * sleeps out the rest of frameDelay. Paint, key and show/hide events are all forwarded to
 * currentScreen, which always holds one of the singleton scenes. The "open" methods release the
 * old screen before they init the new one, while the "show" and "setState" methods only change
 * screenId and, for some, the reference. The class also keeps shared font metrics and the
 * save-slot arrays, and it draws black full-screen transitions stepped by transitionType and
 * transitionStep, which resetTransition resets before each sequence.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
   
    /**
     * Read only when run starts, so a new value takes effect once resume starts a fresh thread.
     */
    public int frameDelay = 10;
    GameMidlet midlet;
    public long tick = 0;
    public byte stateFlag = 1;
    private boolean running = true;
    Screen currentScreen;
    public static Font font;
    public static int charWidth;
    public static int charHeight;
    public byte screenId;
    public Thread thread;
    /**
     * -1 means nothing is queued; any other value is consumed once by the next frame and then
     * cleared, even when no case matches it.
     */
    public static byte pendingAction = -1;
    public String helpText = "";
    public static MusicPlayer musicPlayer;
    public byte slotToLoad = -1;
    public String message = "";
    public String caption = "";
    public int loadProgress = 0;
    int transitionType;
    int transitionStep;
    public byte[] slotChapters;
    public byte[] slotTurnCounters;
    public static byte[] bufferC;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        // Passes this canvas to the player before anything else is set up.
        musicPlayer = MusicPlayer.getInstance(this);
        setFullScreenMode(true);
        // The splash scene is installed before the thread starts, so the first paint and update
        // never see a null currentScreen.
        startSplashScene();
        BattleMap.autoPlay = 0;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        thread = new Thread(this);
        thread.start();
        slotChapters = new byte[5];
        slotTurnCounters = new byte[5];
        bufferC = new byte[8];
        // Measures one full-width glyph, the cell width used for text layout; charHeight is the
        // line height of the same font.
        charWidth = font.stringWidth("有");
        charHeight = font.getHeight();
    }

    protected void paint(Graphics g) {
        // The Graphics handed to paint starts with the default font each time, so the shared font
        // has to be set again on every call.
        g.setFont(font);
        currentScreen.paint(g);
    }

    public void run() {
        // Copied once, so frameDelay changes do not alter a loop that is already running.
        int delay = frameDelay;

        while (running) {
            long frameStart = System.currentTimeMillis();
            // serviceRepaints blocks until the paint is done, so a frame's drawing always finishes
            // before its update runs.
            repaint();
            serviceRepaints();

            processPending();

            long elapsed = System.currentTimeMillis() - frameStart;
            // Only the time left over is slept; a frame slower than delay is followed at once by
            // the next, with no catch-up.
            if (elapsed < delay) {
                try {
                    Thread.sleep(delay - elapsed);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    private void processPending() {
        if (pendingAction != -1) {
            // Cases 4 and 6 only set screenId, 7, 8 and 10 release the screen but keep the
            // reference, and 1, 3, 5 and 11 swap in and init a new screen.
            switch (pendingAction) {
                case 1:
                    openMainMenu();
                    break;
                case 3:
                    openButtonMenu();
                    break;
                case 4:
                    setStateFour();
                    break;
                case 5:
                    openTipsScreen();
                    break;
                case 6:
                    setStateSix();
                    break;
                case 7:
                    setStateSeven();
                    break;
                case 8:
                    setStateEight();
                    break;
                case 10:
                    setStateTen();
                    break;
                case 11:
                    openBattleMap();
            }
            pendingAction = -1;
        }
        // Runs every frame, after any switch, so a freshly opened screen gets its first update
        // right after init.
        currentScreen.update();
    }

    protected void keyPressed(int keyCode) {
        currentScreen.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        currentScreen.keyReleased(keyCode);
    }

    private void openBattleMap() {
        // A paint the last screen queued from inside its own paint must finish before it is released.
        serviceRepaints();
        if (currentScreen != null) {
            currentScreen.release();
        }
        // screenId is set before getInstance and init, in the same order as the other open
        // methods.
        screenId = 11;
        currentScreen = BattleMap.getInstance(this);
        currentScreen.init();
    }

    public void setStatePaused() {
        // Same id as setStateTen but without releasing the current screen.
        screenId = 10;
    }

    /**
     * Unlike openBattleMap, this neither releases the previous screen nor calls init. It uses
     * whatever state the shared instance already holds.
     */
    public void showBattleMap() {
        screenId = 11;
        currentScreen = BattleMap.getInstance(this);
    }

    public void showMainMenu() {
        screenId = 1;
        // Swaps the reference only, with no release of the old screen and no init of the menu.
        currentScreen = MainMenu.getInstance(this);
    }

    private void startSplashScene() {
        Screen introScene = IntroScene.getInstance(this);
        currentScreen = introScene;
        introScene.init();
    }

    private void initBattleMap() {
        // Matches openBattleMap but skips the pending-paint wait and the release of the previous
        // screen.
        screenId = 11;
        currentScreen = BattleMap.getInstance(this);
        currentScreen.init();
    }

    private void openMainMenu() {
        if (currentScreen != null) {
            currentScreen.release();
        }
        screenId = 1;
        currentScreen = MainMenu.getInstance(this);
        currentScreen.init();
    }

    private void openButtonMenu() {
        if (currentScreen != null) {
            currentScreen.release();
        }
        screenId = 3;
        // The same MenuScene singleton is used for ids 2, 3 and 5; screenId is set first in each
        // case.
        currentScreen = MenuScene.getInstance(this);
        currentScreen.init();
    }

    private void setStateSeven() {
        if (currentScreen != null) {
            currentScreen.release();
        }
        // currentScreen still points at the released screen, so it keeps getting update and paint.
        screenId = 7;
    }

    private void setStateTen() {
        if (currentScreen != null) {
            currentScreen.release();
        }
        screenId = 10;
    }

    private void setStateEight() {
        if (currentScreen != null) {
            currentScreen.release();
        }
        screenId = 8;
    }

    public void showLoadingBar() {
        // Runs on the caller's thread: the scene is inited, painted once synchronously, then
        // released at once, and currentScreen stays on it afterwards.
        screenId = 2;
        currentScreen = MenuScene.getInstance(this);
        currentScreen.init();
        repaint();
        serviceRepaints();
        currentScreen.release();
    }

    public void setStateFour() {
        screenId = 4;
    }

    public void setStateSix() {
        screenId = 6;
    }

    public void openTipsScreen() {
        if (currentScreen != null) {
            currentScreen.release();
        }
        screenId = 5;
        currentScreen = MenuScene.getInstance(this);
        currentScreen.init();
    }

    /**
     * Sets the flag, and starts a new loop if run has already returned.
     */
    public void resume() {
        running = true;
        // If the old loop has not yet seen running go false, no second thread is started; the old
        // one simply keeps looping because the flag is true again.
        if (!thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pause() {
        // The loop stops after its current frame, once it next tests the flag.
        running = false;
    }

    public void exitApp() {
        // The frame loop is told to stop first; if destroyApp throws, notifyDestroyed is skipped
        // and the exception is dropped.
        pause();
        try {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    public void resetTransition() {
        // Yields only 1 or 2. Even Math.abs(Integer.MIN_VALUE), which stays negative, gives
        // MIN_VALUE % 2 = 0 and so type 1; types 0 and 3 to 10 need transitionType set directly.
        transitionType = (byte) (Math.abs(new Random().nextInt()) % 2 + 1);
        transitionStep = 0;
    }

    // Draws one step of a black screen transition; returns true once it has finished.
    public final boolean drawTransition(Graphics g, boolean invert) {
        // Without invert, shapes grow to cover the screen and the finished call fills it black;
        // with invert they shrink and the finished call draws nothing. A type outside 0 to 10
        // draws nothing and returns false.
        switch (transitionType) {
            case 0: {
                // Steps 0, 16, …, 208 give 14 drawn frames; step 224 ends the effect.
                if (transitionStep > 208) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                int radius;
                if (invert) {
                    radius = 208 - transitionStep;
                } else {
                    radius = transitionStep;
                    if (radius > 200) {
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                }
                // Five 36-degree wedges whose start angles are 72 degrees apart, each cut from a
                // circle of diameter 2 * radius centred about radius away from (88, 104), so they
                // spread outward as radius grows.
                g.fillArc(88 - radius, 104 - 2 * radius, radius << 1, radius << 1, -108, 36);
                g.fillArc(88 - radius * 195 / 100, 104 - radius * 130 / 100, radius << 1, radius << 1, -36, 36);
                g.fillArc(88 - radius * 5 / 100, 104 - radius * 130 / 100, radius << 1, radius << 1, 180, 36);
                g.fillArc(88 - radius * 159 / 100, 104 - radius * 19 / 100, radius << 1, radius << 1, 36, 36);
                g.fillArc(88 - radius * 41 / 100, 104 - radius * 19 / 100, radius << 1, radius << 1, 108, 36);
                transitionStep += 16;
                return false;
            }

            case 1:
                if (transitionStep > 27) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                int fillSize;
                // Strip k (x = 16k) starts k frames late because fillSize is step minus k. At step
                // 10 the strip at x = 32 is 8 px wide. The last strip (k = 10) reaches 16 px at
                // step 26, and the next step, 28, finishes.
                if (!invert) {
                    for (int i = 0; i < GameConstants.SCREEN_WIDTH; i += 16) {
                        fillSize = transitionStep - (i >> 4) > 0 ? transitionStep - (i >> 4) : 0;
                        g.fillRect(i, 0, fillSize, GameConstants.SCREEN_HEIGHT);
                    }
                } else {
                    for (int i = 160; i >= 0; i -= 16) {
                        fillSize = transitionStep - (i >> 4) > 0 ? transitionStep - (i >> 4) : 0;
                        // Once fillSize passes 16 the width is zero or less and MIDP draws
                        // nothing, so each strip vanishes from its right side.
                        g.fillRect(i, 0, 16 - fillSize, GameConstants.SCREEN_HEIGHT);
                    }
                }
                transitionStep += 2;
                return false;

            case 2:
                // Band k (y = 16k) lags k frames behind; at step 10 the band at y = 48 is 7 px
                // tall. Steps 0 to 28 give 15 drawn frames.
                if (transitionStep > 29) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                if (!invert) {
                    for (int i = 0; i < GameConstants.SCREEN_HEIGHT; i += 16) {
                        fillSize = transitionStep - (i >> 4) > 0 ? transitionStep - (i >> 4) : 0;
                        g.fillRect(0, i, GameConstants.SCREEN_WIDTH, fillSize);
                    }
                } else {
                    for (int i = 0; i < GameConstants.SCREEN_HEIGHT; i += 16) {
                        fillSize = transitionStep - (i >> 4) > 0 ? transitionStep - (i >> 4) : 0;
                        g.fillRect(0, i, GameConstants.SCREEN_WIDTH, 16 - fillSize);
                    }
                }
                transitionStep += 2;
                return false;

            case 3:
                // Steps 0, 13, …, 91 give 8 frames. Without invert, bars close in from the top and
                // bottom; with invert, the halves of a 204-px-tall area open from the middle line
                // at 102.
                if (transitionStep > 102) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                if (!invert) {
                    g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, transitionStep);
                    g.fillRect(0, GameConstants.SCREEN_HEIGHT - transitionStep, GameConstants.SCREEN_WIDTH, transitionStep);
                } else {
                    g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, 102 - transitionStep);
                    g.fillRect(0, 102 + transitionStep, GameConstants.SCREEN_WIDTH, 102 - transitionStep);
                }
                transitionStep += 13;
                return false;

            case 4:
                // Steps 0 to 88 by 11 give 9 frames of side bars; the invert branch takes x = 88
                // as the centre line.
                if (transitionStep > 88) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                if (invert) {
                    g.fillRect(0, 0, 88 - transitionStep, GameConstants.SCREEN_HEIGHT);
                    g.fillRect(88 + transitionStep, 0, 88 - transitionStep, GameConstants.SCREEN_HEIGHT);
                } else {
                    g.fillRect(0, 0, transitionStep, GameConstants.SCREEN_HEIGHT);
                    g.fillRect(GameConstants.SCREEN_WIDTH - transitionStep, 0, transitionStep, GameConstants.SCREEN_HEIGHT);
                }
                transitionStep += 11;
                return false;

            case 5:
                if (transitionStep > 136) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                if (!invert) {
                    // A disc about (88, 102) of radius step, from 0 up to 136 over 9 frames.
                    g.fillArc(88 - transitionStep, 102 - transitionStep, transitionStep << 1, transitionStep << 1, 0, 360);
                } else {
                    // This call relies on operator precedence: `136 - transitionStep << 1` is (136 -
                    // step) * 2, so the width and height match and the circle shrinks about the same
                    // centre.
                    g.fillArc(-48 + transitionStep, -34 + transitionStep, 136 - transitionStep << 1, 272 - (transitionStep << 1), 0, 360);
                }
                transitionStep += 17;
                return false;

            case 6:
                // A pie sweep of radius 136 about (88, 102) that grows 20 degrees a frame, 19
                // frames for 0 to 360.
                if (transitionStep > 360) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                if (!invert) {
                    g.fillArc(-48, -34, 272, 272, 0, transitionStep);
                } else {
                    g.fillArc(-48, -34, 272, 272, 0, 360 - transitionStep);
                }
                transitionStep += 20;
                return false;

            case 7:
                if (transitionStep > 208) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                if (!invert) {
                    // Two 312-px half-discs slide toward each other; at step 208 the left box is
                    // at x = -50 and the right at x = -88.
                    g.fillArc(-258 + transitionStep, -54, 312, 312, 45, 180);
                    g.fillArc(120 - transitionStep, -54, 312, 312, 225, 180);
                } else {
                    // Both boxes start at x = -68, centred on x = 88, and then move apart.
                    g.fillArc(-68 - transitionStep, -54, 312, 312, 45, 180);
                    g.fillArc(-68 + transitionStep, -54, 312, 312, 225, 180);
                }
                transitionStep += 20;
                return false;

            case 8:
                // Steps 0 to 8 give 9 frames; at step 8 each square is 16 px and covers its cell
                // exactly.
                if (transitionStep > 8) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                int size;
                if (!invert) {
                    for (int i = 0; i < 208; i += 16) {
                        for (int j = 0; j < GameConstants.SCREEN_WIDTH; j += 16) {
                            // A square centred on (j + 8, i + 8) with side 2 * step in each 16-px
                            // cell; rows stop at 208.
                            g.fillRect(j + 8 - transitionStep, i + 8 - transitionStep, transitionStep << 1, transitionStep << 1);
                        }
                    }
                } else {
                    for (int i = 0; i < 208; i += 16) {
                        for (int j = 0; j < GameConstants.SCREEN_WIDTH; j += 16) {
                            // Precedence makes this (8 - step) * 2, and offsetting by step keeps
                            // each shrinking square centred on its cell.
                            size = 8 - transitionStep << 1;
                            g.fillRect(j + transitionStep, i + transitionStep, size, size);
                        }
                    }
                }
                transitionStep++;
                return false;

            case 9:
                if (transitionStep > 208) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                if (!invert) {
                    // Like type 7, but each side draws two half-discs whose start angles are 90
                    // degrees apart.
                    g.fillArc(-258 + transitionStep, -54, 312, 312, 45, 180);
                    g.fillArc(-258 + transitionStep, -54, 312, 312, 135, 180);
                    g.fillArc(120 - transitionStep, -54, 312, 312, 225, 180);
                    g.fillArc(120 - transitionStep, -54, 312, 312, 315, 180);
                } else {
                    g.fillArc(-68 - transitionStep, -54, 312, 312, 45, 180);
                    g.fillArc(-68 - transitionStep, -54, 312, 312, 135, 180);
                    g.fillArc(-68 + transitionStep, -54, 312, 312, 225, 180);
                    g.fillArc(-68 + transitionStep, -54, 312, 312, 315, 180);
                }
                transitionStep += 20;
                return false;

            case 10:
                if (transitionStep > 104) {
                    if (!invert) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    }
                    return true;
                }
                g.setColor(0);
                if (!invert) {
                    // 173/200 approximates the height-to-side ratio of an equilateral triangle; at
                    // step 40 the half-width is 40 * 173 / 200 = 34 in integer maths. Two
                    // triangles that share the base line y = 104 form a rhombus.
                    g.fillTriangle(88, 104 - transitionStep, 88 - transitionStep * 173 / 200, 104, 88 + transitionStep * 173 / 200, 104);
                    g.fillTriangle(88, 104 + transitionStep, 88 - transitionStep * 173 / 200, 104, 88 + transitionStep * 173 / 200, 104);
                } else {
                    // Apexes start at y = 0 and y = 208 and move toward the middle line, shrinking
                    // the rhombus; steps 0 to 104 by 8 give 14 frames.
                    g.fillTriangle(88, transitionStep, 88 - (104 - transitionStep) * 173 / 200, 104, 88 + (104 - transitionStep) * 173 / 200, 104);
                    g.fillTriangle(88, 208 - transitionStep, 88 - (104 - transitionStep) * 173 / 200, 104, 88 + (104 - transitionStep) * 173 / 200, 104);
                }
                transitionStep += 8;
                return false;
        }
        return false;
    }

    protected void showNotify() {
        // Safe to call at any time, since the constructor installs a screen before the canvas can
        // be shown.
        currentScreen.onShow();
    }

    protected void hideNotify() {
        currentScreen.onHide();
    }
}
