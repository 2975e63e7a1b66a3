/*
 * Drives one chapter-0 game through its keys in a fixed order. The first unit buys from the shop,
 * moves items into and out of the store and sells one. The enemies are then removed to clear
 * chapter 0, the first unit falls to end the game, and a fresh game set to chapter 7 is cleared
 * back to the title. The static menu and map set up once are shared by every test, and each test
 * starts where the one before left off, so the name order matters: gold from the shop test, for
 * instance, carries into the sale check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop, the item-page store and the warehouse, then chapter clear, game over and the end of
 * chapter 7, in name order on one emulator from chapter 0's play state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopAndChapterTest extends Phone {

    /**
     * Set once before the first test and read by all of them; never reassigned, even when test e
     * starts a second game.
     */
    static MainMenu menu;
    static BattleMap map;

    @BeforeClass
    public static void reachChapter0() throws Exception {
        menu = titleMenu();
        map = newGame(menu);
    }

    /**
     * The first unit, whose commands every shop and store step drives.
     */
    static Unit fan() {
        return BattleMap.units[0];
    }

    /** Presses a key and waits out the banner it raises. */
    static void pressBanner(String key, String what, Condition c) throws InterruptedException {
        press(key);
        waitFor(what, c);
        // The next step starts only after the message clears, so its key is not pressed while the
        // banner is still up.
        waitFor("banner gone", () -> !BattleMap.messagePending);
    }

    static void command(final int entry) throws InterruptedException {
        // Moves down one entry per press until the command cursor rests on entry; here 2 opens the
        // item page, 3 the shop, 4 the warehouse and 5 stands the unit by.
        pressUntil("DOWN", () -> map.cursorIndex == entry);
        press("SELECT");
    }

    static void killEnemies() {
        // Indices from 10 up hold the enemies; each is taken off its unitMap cell and set to 0 hp
        // and phase 13, the same writes test d makes to the first unit, leaving the game to act on
        // them.
        for (int i = 10; i <= BattleMap.lastUnitIndex; i++) {
            Unit u = BattleMap.units[i];
            BattleMap.unitMap[u.tileRow][u.tileCol] = -1;
            u.hp = 0;
            u.phase = 13;
        }
    }

    @Test
    public void a_shopBuysWithGoldAndRefusesWithout() throws Exception {
        // Select on the unit shows its range (phase 2); a second select opens its command menu
        // (phase 4).
        cursorTo(fan().tileRow, fan().tileCol);
        press("SELECT");
        waitFor("range", () -> fan().phase == 2);
        press("SELECT");
        waitFor("command menu", () -> fan().phase == 4);
        command(3);
        waitFor("shop", () -> BattleMap.state == 5);
        // Gold is set rather than earned: 300 is below the sword's price, so the first buy must be
        // refused, and both the gold and the empty second weapon slot stay as they were.
        BattleMap.gold = 300;
        press("SELECT");
        waitFor("weapon list", () -> map.menuStage == 2);
        press("SELECT");
        pressBanner("SELECT", "refused", () -> "金钱不足".equals(BattleMap.message));
        assertEquals(300, BattleMap.gold);
        assertEquals(0, fan().weaponSlots[1].item.id);
        // With 1000 the purchase goes through and leaves 500, so the sword costs 500.
        BattleMap.gold = 1000;
        press("SELECT");
        pressBanner("SELECT", "sword bought", () -> BattleMap.gold == 500);
        assertEquals("铁剑", fan().weaponSlots[1].item.name);
        press("SOFT2");
        press("RIGHT");
        waitFor("item tab", () -> map.menuStage == 0 && !map.firstTab);
        press("SELECT");
        press("SELECT");
        // 450 after 500 means the herb costs 50; it lands in the third item slot with id 22.
        pressBanner("SELECT", "herb bought", () -> BattleMap.gold == 450);
        assertEquals(22, fan().itemSlots[2].item.id);
        press("SOFT2");
        press("SOFT2");
        waitFor("shop left to the map", () -> BattleMap.state == 1);
    }

    @Test
    public void b_storeWithdrawAndSell() throws Exception {
        command(2);
        pressUntil("RIGHT", () -> fan().phase == 7 && !map.firstTab);
        // Each pass stores the item under the cursor; after two passes the store holds two items,
        // the second with id 22, and the unit's second item slot is empty.
        for (int n = 1; n <= 2; n++) {
            final int count = n;
            press("SELECT");
            press("RIGHT");
            press("RIGHT");
            pressBanner("SELECT", "stored " + n, () -> BattleMap.storedItemCount == count);
        }
        assertEquals(22, BattleMap.storedItems[1].item.id);
        assertEquals(0, fan().itemSlots[1].item.id);
        press("SOFT2");
        waitFor("item page left", () -> fan().phase == 4);
        // From the command menu again, entry 4 opens the warehouse.
        command(4);
        waitFor("warehouse", () -> BattleMap.state == 6);
        // The withdrawal puts id 22 back into the unit's second item slot and leaves one stored
        // item.
        press("RIGHT");
        press("SELECT");
        press("SELECT");
        pressBanner("SELECT", "withdrawn", () -> BattleMap.storedItemCount == 1);
        assertEquals(22, fan().itemSlots[1].item.id);
        // The remaining stored item sells for 25, added to the 450 left by the shop test, giving
        // 475.
        press("SELECT");
        press("RIGHT");
        pressBanner("SELECT", "sold", () -> BattleMap.storedItemCount == 0);
        assertEquals(450 + 25, BattleMap.gold);
        press("SOFT2");
        press("SOFT2");
        waitFor("warehouse left to the map", () -> BattleMap.state == 1);
    }

    @Test
    public void c_clearingChapter0OpensChapter1() throws Exception {
        // Standing the unit by clears the active unit; only then are the enemies removed.
        command(5);
        waitFor("standby", () -> BattleMap.activeUnit == -1);
        killEnemies();
        // Removing every enemy is enough to finish chapter 0; the game sets missionComplete and a
        // title beginning with 任务完成.
        waitFor("任务完成", () -> map.missionComplete && map.chapterTitle.startsWith("任务完成"));
        // The closing (state 3) lasts one frame: its script asks for the next chapter at once.
        waitFor("第一章", () -> BattleMap.chapterIndex == 1 && BattleMap.state == 2);
        assertEquals("第一章 神的仆人", map.chapterTitle);
        waitFor("objective", () -> BattleMap.state == 4);
        waitFor("chapter 1 in play", () -> BattleMap.state == 1);
        // Chapter 1's roster: player indices 0 to 4, units up to 31, rows 0 to 21; unit 4 sits on
        // its own cell, and unit 10 starts at row 10, column 8 in phase 0.
        assertEquals(4, BattleMap.lastPlayerIndex);
        assertEquals(31, BattleMap.lastUnitIndex);
        assertEquals(21, BattleMap.maxRow);
        assertEquals("塞斯", BattleMap.units[4].name);
        assertEquals(4, BattleMap.unitMap[BattleMap.units[4].tileRow][BattleMap.units[4].tileCol]);
        assertEquals(10, BattleMap.unitMap[10][8]);
        assertEquals(0, BattleMap.units[10].phase);
        assertTrue(BattleMap.mapTileSheet != null);
    }

    @Test
    public void d_fanFallingEndsTheGame() throws Exception {
        // The first unit is dropped with the same writes killEnemies uses; losing it ends the
        // game, which fades (state 7) back to the title, where test e picks up.
        Unit u = fan();
        BattleMap.unitMap[u.tileRow][u.tileCol] = -1;
        u.hp = 0;
        u.phase = 13;
        waitFor("游戏结束", () -> map.gameOver && "游戏结束".equals(map.chapterTitle));
        waitFor("fade out", () -> BattleMap.state == 7);
        waitFor("title", () -> menu.game.currentScreen == menu);
    }

    @Test
    public void e_chapter7EndReturnsToTitle() throws Exception {
        // The previous test left the game on the title prompt (stage 17); DOWN brings up the menu
        // before a new game can start.
        waitFor("title prompt", () -> menu.screenState == 1 && menu.stage == 17);
        press("DOWN");
        waitFor("title menu", () -> menu.screenState == 2);
        newGame(menu);
        // The new game starts with no gold, whatever the earlier tests left.
        assertEquals(0, BattleMap.gold);
        // Forcing chapter 7 before clearing it makes the clear lead back to the title rather than
        // to another chapter, with the unit array released and the chapter index left at 7.
        BattleMap.chapterIndex = 7;
        killEnemies();
        waitFor("title", () -> menu.game.currentScreen == menu);
        assertEquals(7, BattleMap.chapterIndex);
        assertNull(BattleMap.units);
    }
}
