import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title menu's settings, help, about and exit entries, reached with the phone's keys from the
 * program's start. The tests run in name order on one emulator; each starts and ends on the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends Phone {

    static MainMenu menu;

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
        menu = titleMenu();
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
