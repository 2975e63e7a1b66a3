import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the program's start, the phone's keys lead through the intro to the title menu. */
public class GameStartTest extends Phone {

    @Test
    public void introLeadsToTitleMenu() throws Exception {
        final IntroScene intro = start();
        press("SELECT");
        waitFor("music question", () -> intro.state == 3);
        press("SOFT1");
        assertEquals(4, intro.state);
        assertTrue(!GameMidlet.soundOn);
        // The frame loop ends on pause and runs again on resume.
        intro.game.pause();
        waitFor("frame loop paused", () -> !intro.game.thread.isAlive());
        intro.game.resume();
        press("SELECT");
        final MainMenu menu = MainMenu.getInstance(intro.game);
        waitFor("title prompt", () -> intro.game.currentScreen == menu && menu.screenState == 1);
        press("DOWN");
        waitFor("title menu", () -> menu.screenState == 2);
        assertEquals(0, menu.menuIndex);
    }
}
