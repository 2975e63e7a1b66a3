import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test driver: starts GameMidlet in MicroEmulator's headless mode (record stores in memory) with
 * the shipped device profile, and presses the phone's keys through the emulator's input.
 */
class Phone {

    interface Condition {
        boolean met();
    }

    static void waitFor(String what, Condition c) throws InterruptedException {
        for (int i = 0; i < 1200 && !c.met(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, c.met());
    }

    static void press(String name) throws InterruptedException {
        J2SEButton button = null;
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                button = b;
            }
        }
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button, '\0');
        Thread.sleep(60);
        input.buttonReleased(button, '\0');
        Thread.sleep(60);
    }

    /** Presses the key until c holds: a press held while a panel slides in is not seen. */
    static void pressUntil(String key, Condition c) throws InterruptedException {
        for (int n = 0; n < 10 && !c.met(); n++) {
            press(key);
            for (int i = 0; i < 20 && !c.met(); i++) {
                Thread.sleep(50);
            }
        }
        assertTrue(key, c.met());
    }

    /** Starts the MIDlet and waits for the intro's first logo. */
    static IntroScene start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "--device",
                "org/microemu/device/default/game.xml", "GameMidlet"});
        waitFor("intro shows the first logo", () -> IntroScene.instance != null
                && IntroScene.instance.game.isShown());
        return IntroScene.instance;
    }

    /** From the start, through the logos, the music question (no) and the story to the title menu. */
    static MainMenu titleMenu() throws Exception {
        final IntroScene intro = start();
        press("SELECT");
        waitFor("music question", () -> intro.state == 3);
        press("SOFT1");
        waitFor("story", () -> intro.state == 4);
        press("SELECT");
        final MainMenu menu = MainMenu.getInstance(intro.game);
        waitFor("title prompt", () -> intro.game.currentScreen == menu && menu.screenState == 1);
        press("DOWN");
        waitFor("title menu", () -> menu.screenState == 2 && menu.menuIndex == 0);
        return menu;
    }

    /** 开始游戏 on the title menu, then waits for chapter 0's play state. */
    static BattleMap newGame(final MainMenu menu) throws Exception {
        waitFor("title animation done", () -> menu.stage == 17);
        press("SELECT");
        waitFor("chapter 0 in play", () -> menu.game.currentScreen == BattleMap.instance
                && BattleMap.state == 1 && BattleMap.chapterIndex == 0);
        return BattleMap.instance;
    }

    /** Set-up: moves unit i to the cell (row, col). */
    static void place(int i, int row, int col) {
        Unit u = BattleMap.units[i];
        BattleMap.unitMap[u.tileRow][u.tileCol] = -1;
        u.tileRow = (byte) row;
        u.tileCol = (byte) col;
        BattleMap.unitMap[row][col] = (byte) i;
    }

    /** Moves the map cursor with the arrow keys to the cell (row, col). */
    static void cursorTo(final int row, final int col) throws InterruptedException {
        for (int n = 0; n < 60 && (BattleMap.cursorTileRow != row || BattleMap.cursorTileCol != col); n++) {
            press(BattleMap.cursorTileRow < row ? "DOWN" : BattleMap.cursorTileRow > row ? "UP"
                    : BattleMap.cursorTileCol < col ? "RIGHT" : "LEFT");
            Thread.sleep(100);
        }
        waitFor("cursor on " + row + "," + col, () -> BattleMap.cursorTileRow == row && BattleMap.cursorTileCol == col);
    }
}
