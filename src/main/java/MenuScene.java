/*
 * Draws and handles keys for three screens, chosen each call by game.screenId: 2 is a loading bar,
 * 3 a button screen and 5 a page of tips wrapped from game.helpText. init, paint, keyPressed and
 * release each switch on that id, so the id must already be set when each is called. On screens 3
 * and 5, one group of keys sets GameCanvas.pendingAction to 1. On screen 5, two other groups move
 * the first visible tip line up or down, wrapping at both ends.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScene implements Screen {
    GameCanvas game;

    /**
     * Shared instance handed out by getInstance; the constructor only stores the canvas.
     */
    static MenuScene instance = null;
    Image menuImage;
    String[] menuItems;
    int[] menuIds;
    RecordStoreManager menuModel;
    Vector tipLines;
    /**
     * Index of the first tip line shown; it always stays within 0 to tipLines.size() - 1 while
     * tipLines is non-null.
     */
    int tipLineStart = 0;
    Image spareImage;

    byte tipIndex;
    long seed = 0;
    /**
     * Gets the shared MenuScene instance, creating it on first use.
     *
     * @return The instance value
     */
    public static MenuScene getInstance(GameCanvas game) {
        if (instance == null) {
            instance = new MenuScene(game);
        }
        return instance;
    }

    public MenuScene(GameCanvas game) {
        this.game = game;
    }

    public void release() {
        // What gets cleared depends on the screen id at the time of the call, so call release
        // before game.screenId changes.
        switch (game.screenId) {
            case 3:
                clearMenuData();
                break;
            case 5:
                clearTips();
                break;
        }
    }

    void clearTips() {
        tipLines = null;
        // Emptying helpText here means the next loadTips wraps whatever text is set after this.
        game.helpText = "";
    }

    void clearMenuData() {
        menuItems = null;
        menuIds = null;
        menuModel = null;
    }

    public void init() {
        switch (game.screenId) {
            case 2:
                pickTip();
                break;
            case 5:
                loadTips();
                break;
        }
    }

    void pickTip() {
        // A new Random is built from seed on every call, and the result is reduced modulo 6 for
        // tipIndex.
        tipIndex = (byte) (Math.abs(new Random(seed).nextInt()) % 6);
    }

    void loadTips() {
        // Tips come from game.helpText, wrapped to 176 - 36 = 140 pixels; clearTips empties the help text
        // again.
        tipLines = GameMidlet.wrapText(game.helpText, GameConstants.SCREEN_WIDTH - 36, game.font);
        menuImage = GameMidlet.loadImage(menuImage, "/menu.png");
        tipLineStart = 0;
    }

    public void update() {
    }

    /**
     * Paints the current screen.
     */
    public void paint(Graphics g) {
        // Any other screen id paints nothing, so the previous frame stays on the canvas.
        switch (game.screenId) {
            case 2:
                paintLoading(g);
                break;
            case 3:
                paintButtons(g);
                break;
            case 5:
                paintTips(g);
                break;
        }
    }

    void paintTips(Graphics g) {
        int originalColor = g.getColor();
        g.drawImage(menuImage, 0, 0, 0);
        if (tipLines != null) {
            g.setColor(0xFF0000);
            // Tip text is drawn in red over menu.png and the previous colour is restored
            // afterwards.
            int y = 20;
            // Shows up to 10 lines starting at tipLineStart, 15 pixels apart from y 20, so the
            // tenth line sits at y 155.
            for (int i = 0; i < 10 && tipLineStart + i < tipLines.size(); i++) {
                g.drawString((String) tipLines.elementAt(tipLineStart + i), 18, y, 0);
                y += 15;
            }
        }
        g.setColor(originalColor);
    }

    void paintButtons(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, 208);
        int y = 10;
        g.setColor(0xFFCC00);
        for (int i = 0; i < 10; i++) {
            y += 18;
        }
        // Draws a 40 by 20 button at the bottom left, x 0 and y 185, in the two given colours.
        GameMidlet.drawButton(g, 0, 185, 40, 20, 0x944242, 0xFFAB2D);
    }

    void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(GameConstants.COLOR_NAVY);
        // A 104 by 8 frame with a white track inside. The fill starts at x 38 and is game.loadProgress
        // pixels wide, so a progress of 100 leaves a 1-pixel white margin on each side.
        g.fillRect(36, 128, 104, 8);
        g.setColor(GameConstants.COLOR_WHITE);
        g.fillRect(37, 129, 102, 6);
        g.setColor(0x1C345F);
        g.fillRect(38, 130, game.loadProgress, 4);
    }

    public void keyPressed(int key) {
        // Only screens 3 and 5 react to keys; during the loading screen, keys are ignored.
        switch (game.screenId) {
            case 3:
                handleMenuKey(key);
                break;
            case 5:
                handleTipKey(key);
                break;
        }
    }

    void handleTipKey(int key) {
        switch (key) {
            case -6:
            case 6:
            case 56: {
                if (tipLines != null) {
                    tipLineStart++;
                    // Moving down past the last line wraps to the top; for example, with 12 lines,
                    // a start of 11 becomes 0.
                    if (tipLineStart >= tipLines.size()) {
                        tipLineStart = 0;
                    }
                }
                break;
            }

            case -21:
            case -20:
            case 20:
            case 21:
            case 53: {
                // Same keys that leave the button screen: the request goes through
                // GameCanvas.pendingAction, not a direct screen change.
                GameCanvas.pendingAction = 1;
                break;
            }

            case -1:
            case 1:
            case 50: {
                if (tipLines != null) {
                    tipLineStart--;
                    if (tipLineStart < 0) {
                        tipLineStart = tipLines.size() - 1;
                    }
                }
                break;
            }
        }
    }

    void handleMenuKey(int key) {
        switch (key) {
            case -21:
            case -20:
            case 20:
            case 21:
            case 53: {
                GameCanvas.pendingAction = 1;
                break;
            }
        }
    }

    public void keyReleased(int key) {
    }

    public void onShow() {
        ;
    }

    public void onHide() {
        ;
    }

}
