import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMidlet in MicroEmulator's headless mode (in-memory record stores) with the shipped
 * device profile, and presses the phone's keys from the intro to the title menu.
 */
public class GameStartTest {

    interface Condition {
        boolean met();
    }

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

    @Test
    public void introLeadsToTitleMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "--device",
                "org/microemu/device/default/game.xml", "GameMidlet"});
        waitFor("intro shows the first logo", () -> IntroScene.instance != null
                && IntroScene.instance.game.isShown());
        final IntroScene intro = IntroScene.instance;

        press("SELECT");
        waitFor("music question", () -> intro.state == 3);
        press("SOFT1");
        waitFor("story", () -> intro.state == 4);
        assertTrue(!GameMidlet.soundOn);

        press("SELECT");
        final MainMenu menu = MainMenu.getInstance(intro.game);
        waitFor("title prompt", () -> intro.game.currentScreen == menu && menu.screenState == 1);
        press("DOWN");
        waitFor("title menu", () -> menu.screenState == 2);
        assertEquals(0, menu.menuIndex);
    }
}
