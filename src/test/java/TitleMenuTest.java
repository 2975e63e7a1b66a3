import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The title menu's settings, help, about and exit entries, reached with the phone's keys from the
 * program's start. The tests run in name order on one emulator; each starts and ends on the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    interface Condition {
        boolean met();
    }

    static MainMenu menu;

    static void waitFor(String what, Condition c) throws InterruptedException {
        for (int i = 0; i < 300 && !c.met(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, c.met());
    }

    static void press(String name) {
        J2SEButton button = null;
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                button = b;
            }
        }
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button, '\0');
        input.buttonReleased(button, '\0');
    }

    /** Opens the entry one step up (up raises menuIndex) and waits for its screenState. */
    static void open(final int index, final int state) throws InterruptedException {
        press("UP");
        waitFor("menu entry " + index, () -> menu.menuIndex == index);
        press("SELECT");
        waitFor("screen " + state, () -> menu.screenState == state);
    }

    static void back(final int index) throws InterruptedException {
        press("SOFT2");
        waitFor("back on the menu at " + index, () -> menu.screenState == 2 && menu.menuIndex == index);
    }

    @BeforeClass
    public static void startToTitleMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "--device",
                "org/microemu/device/default/game.xml", "GameMidlet"});
        waitFor("intro", () -> IntroScene.instance != null && IntroScene.instance.game.isShown());
        final IntroScene intro = IntroScene.instance;
        press("SELECT");
        waitFor("music question", () -> intro.state == 3);
        press("SOFT1");
        waitFor("story", () -> intro.state == 4);
        press("SELECT");
        menu = MainMenu.getInstance(intro.game);
        waitFor("title prompt", () -> intro.game.currentScreen == menu && menu.screenState == 1);
        press("DOWN");
        waitFor("title menu", () -> menu.screenState == 2 && menu.menuIndex == 0);
        press("UP");
        waitFor("up to load", () -> menu.menuIndex == 1);
    }

    @Test
    public void a_settingsToggleFlipsSoundOn() throws Exception {
        open(2, 6);
        final boolean before = GameMidlet.soundOn;
        press("SELECT");
        waitFor("sound flipped", () -> GameMidlet.soundOn != before);
        press("SOFT1");
        waitFor("sound flipped back", () -> GameMidlet.soundOn == before);
        back(2);
    }

    @Test
    public void b_helpShowsAndScrollsText() throws Exception {
        open(3, 4);
        assertEquals("游戏控制:", MainMenu.lines.elementAt(0));
        waitFor("help scrolls", () -> menu.scrollY > 10);
        back(3);
    }

    @Test
    public void c_aboutShowsText() throws Exception {
        open(4, 5);
        assertTrue(MainMenu.lines.size() > 3);
        waitFor("about scrolls", () -> menu.scrollY > 10);
        back(4);
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        final GameCanvas game = menu.game;
        open(5, 2);
        waitFor("exit transition", () -> menu.stage == 19);
        waitFor("frame loop ended", () -> !game.thread.isAlive());
        waitFor("MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
