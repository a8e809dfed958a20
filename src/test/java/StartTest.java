/*
 * Plays the title side of the game through keys: the intro and logo, the five title entries with
 * wrapping, new game and continue, the help and about screens, and exit. Exit ends the MIDlet, so
 * later tests start it again through Play.game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 to 7: intro, title menu, new game, continue, help, about and exit. */
public class StartTest extends Play {

    @Test
    public void introShowsBothImagesAndTheLogoWaitsForAKey() {
        toTitle();
        Object[] images = (Object[]) get("introImages");
        // Clearing both images, then resetting the timer and screenState, replays the intro, so
        // the game thread must load image 0 again.
        images[0] = null;
        images[1] = null;
        set("introTimer", 0);
        set("screenState", -3);
        waitFor(() -> images[0] != null, "the first intro image");
        // FIRE during the intro advances introTimer to at least 16. Image 1 then loads and image 0
        // is released.
        key(FIRE);
        assertTrue(num("introTimer") >= 16);
        waitFor(() -> images[1] != null && images[0] == null, "the second intro image");
        waitFor(() -> num("screenState") == -1, "the logo screen");
        assertTrue(shows("请按任意键进入"));
        // Any key, here LEFT, leaves the logo for the title.
        key(LEFT);
        assertEquals(-2, num("screenState"));
        assertTrue(shows("开始游戏"));
    }

    @Test
    public void titleMenuWrapsAndTheLeftSoftKeyChooses() {
        toTitle();
        // UP from entry 1 wraps to 5, and DOWN wraps back. Two UP presses then reach entry 4, and
        // the left soft key chooses it as FIRE would.
        key(UP);
        assertEquals(5, num("menuIndex"));
        key(DOWN);
        assertEquals(1, num("menuIndex"));
        key(UP, UP, SOFT_LEFT);
        assertEquals(5, num("nextScreen"));
    }

    @Test
    public void newGameOpensTheFirstTownWithThousandGold() {
        toTitle();
        set("gold", 5);
        key(FIRE);
        assertEquals(0, num("screenState"));
        assertEquals(1, num("stageNo"));
        assertEquals(1000, num("gold"));
        assertTrue(shows("奥丁城"));
    }

    @Test
    public void continueLoadsTheSavedGameOrSaysThereIsNone() {
        newGame();
        // The save is deleted while the MIDlet runs, so continue finds none and stays on the
        // title.
        deleteSave();
        toTitle();
        key(DOWN, FIRE);
        assertEquals("游戏存储读取失败!", str("message"));
        assertEquals(-2, num("screenState"));

        newGame();
        set("gold", 777);
        set("menuIndex", 6);
        // Town entry 6 and FIRE save the game with 777 gold. The gold is then changed so that the
        // load has to bring 777 back.
        key(FIRE, FIRE);
        assertEquals("游戏进度保存成功!", str("message"));
        set("gold", 5);
        toTitle();
        key(DOWN, FIRE);
        assertEquals("游戏进度读取成功!", str("message"));
        assertEquals(0, num("screenState"));
        assertEquals(0, num("nextScreen"));
        assertEquals(777, num("gold"));
    }

    @Test
    public void helpScrollsLineByLineAndTheRightSoftKeyGoesBack() {
        toTitle();
        key(DOWN, DOWN, FIRE);
        assertEquals(4, num("nextScreen"));
        assertTrue(shows("游戏帮助"));
        // last is the largest scroll offset, where the final lines fill the view.
        int last = num("lineCount") - num("visibleLines");
        assertTrue(last > 0);
        key(UP);
        assertEquals(0, num("scrollOffset"));
        // One more DOWN than needed shows that scrolling stops at last.
        for (int i = 0; i <= last; i++) {
            key(DOWN);
        }
        assertEquals(last, num("scrollOffset"));
        key(UP);
        assertEquals(last - 1, num("scrollOffset"));
        key(SOFT_RIGHT);
        assertEquals(0, num("nextScreen"));
        assertEquals(-2, num("screenState"));
    }

    @Test
    public void aboutShowsTheCreditsAndAnyKeyGoesBack() {
        toTitle();
        key(DOWN, DOWN, DOWN, FIRE);
        assertTrue(shows("示例工作室"));
        key(RIGHT);
        assertEquals(0, num("nextScreen"));
        assertTrue(shows("开始游戏"));
    }

    @Test
    public void exitEndsTheMidletFromEntryFiveAndFromTheRightSoftKey() {
        toTitle();
        GameCanvas first = game();
        // UP wraps to entry 5, which is exit. Afterwards both the MIDlet instance and the canvas's
        // thread are gone.
        key(UP, FIRE);
        assertNull(EmpireMessager.instance);
        assertNull(first.thread);

        // toTitle calls game, which starts a new MIDlet, so second is a different canvas from
        // first.
        toTitle();
        GameCanvas second = game();
        key(SOFT_RIGHT);
        assertNull(EmpireMessager.instance);
        assertNull(second.thread);
    }
}
