/*
 * Plays the stage 1 battle through key presses on the running MIDlet. Each test starts a new game,
 * enters the battle and picks a battle menu entry with menu: 1 move, 2 attack, 3 spell, 4 item, 5
 * rest, 6 win conditions, 7 swap, 8 status, 9 system. It then reads the canvas's private fields to
 * check the outcome. Unit positions follow the cell formula of Play.place, so [25, 6] is (426,
 * 48).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 16 to 26: the battlefield of stage 1 (screenState 1). Hero 0 starts on cell [25, 6], hero 1
 * on [24, 7]; enemy 0 (a swordsman) on [21, 10].
 */
public class BattleTest extends Play {

    /**
     * Returns a copy, because the array is the canvas's live cursor and the next key press would
     * change what an assertion sees.
     */
    static int[] cursor() {
        return ((int[]) get("cursorPos")).clone();
    }

    static void waitForMessage(String text) {
        waitFor(() -> str("message").equals(text), "the message " + text);
    }

    @Test
    public void theCursorStepsDiagonallyAndTheViewStopsAtTheWorldsEdges() {
        newGame();
        startBattle();
        menu(1);
        // The cursor starts centred on hero 0: cell [25, 6] at (426, 48), shifted 9 left and 11
        // down, as RulesTest.aimAt does. RIGHT moves it 17 right and 8 up, which is one cell.
        assertArrayEquals(new int[]{417, 59}, cursor());
        key(RIGHT);
        assertArrayEquals(new int[]{434, 51}, cursor());
        key(RIGHT);
        // The second RIGHT is held at the world's right edge, and the view has already scrolled to
        // viewX 370.
        assertArrayEquals(new int[]{434, 51}, cursor());
        assertEquals(370, num("viewX"));
        // Each UP moves the cursor 17 left and 8 up, so six give 434 − 102 = 332 and 51 − 48 = 3,
        // and the view follows to viewX 319. A seventh UP is refused at the top, where viewY is 0.
        for (int i = 0; i < 6; i++) {
            key(UP);
        }
        assertArrayEquals(new int[]{332, 3}, cursor());
        assertEquals(319, num("viewX"));
        key(UP);
        assertArrayEquals(new int[]{332, 3}, cursor());
        assertEquals(0, num("viewY"));
    }

    @Test
    public void aHeroWalksItsTrailAndTheRightSoftKeyUndoesTheMove() {
        newGame();
        startBattle();
        menu(1);
        assertTrue(flag("showRange"));
        // Three steps give a trail of three cells, and the walk ends with hero 0 on cell [24, 9],
        // as 17 × 24 + 1 and 8 × 9 show.
        key(DOWN, LEFT, LEFT);
        assertEquals(3, num("pathSize"));
        key(FIRE);
        waitFor(() -> flag("inMenu") && num("menuMode") == 1, "the walk ends");
        assertEquals(17 * 24 + 1, hero(0).startX);
        assertEquals(8 * 9, hero(0).startY);
        menu(1);
        assertEquals("攻击范围内没有敌人", str("message"));
        // The right soft key puts hero 0 back on [25, 6] and the menu back in its mode from before
        // the move.
        key(SOFT_RIGHT);
        assertEquals(426, hero(0).startX);
        assertEquals(48, hero(0).startY);
        assertEquals(0, num("menuMode"));
    }

    @Test
    public void anAttackNeedsAnEnemyInReachAndTheCursorOnIt() {
        newGame();
        startBattle();
        menu(2);
        assertEquals("攻击范围内没有敌人", str("message"));
        // Cell [26, 7] is diagonally adjacent to hero 0's [25, 6], inside its one-cell reach.
        place(enemy(0), 26, 7);
        menu(2);
        assertTrue(flag("inAttack"));
        // Moving the cursor off the enemy and firing is refused. DOWN puts the cursor back on the
        // enemy, and the strike leaves it 11 hit points and gives hero 0 27 experience, as
        // RulesTest works out, before the turn passes to hero 1.
        key(UP, FIRE);
        assertEquals("请正确选择攻击目标", str("message"));
        key(DOWN, FIRE);
        heroTurn();
        assertEquals(11, enemy(0).hp);
        assertEquals(27, hero(0).exp);
        assertEquals(1, num("activeHero"));
    }

    @Test
    public void aKillPaysGoldAndExperienceAndAHundredRaisesTheLevel() {
        newGame();
        startBattle();
        place(enemy(0), 26, 7);
        // Hero 0 rests so that hero 1, the archer, strikes from [24, 7], two cells away. The kill
        // adds 100 gold and 35 experience, and 80 + 35 = 115 passes 100, leaving level 2 with 15.
        enemy(0).hp = 5;
        hero(1).exp = 80;
        menu(5);
        heroTurn();
        menu(2);
        key(FIRE);
        waitForMessage("恭喜你升级为2级弓箭手");
        assertFalse(enemy(0).active);
        assertEquals(1100, num("gold"));
        assertEquals(2, hero(1).level);
        assertEquals(15, hero(1).exp);
        assertEquals(14, hero(1).attack);
        // After hero 1 acts the enemy side moves, and then round 2 begins.
        heroTurn();
        assertEquals(2, num("turn"));
    }

    @Test
    public void theSpellHitsEachDiagonalEnemyInReachForFourMagic() {
        newGame();
        startBattle();
        // Enemies 0 and 1 lie two and three cells out on the diagonal through [25, 6] where i
        // falls as j rises. Enemy 2 on [25, 8] is straight along j and keeps its hit points.
        place(enemy(0), 23, 8);
        place(enemy(1), 22, 9);
        place(enemy(2), 25, 8);
        enemy(0).hp = 100;
        enemy(1).hp = 100;
        // With 3 magic the spell is refused and the target choice stays open. A second FIRE casts
        // once mp is 4, and the cast spends all of it.
        hero(0).mp = 3;
        hero(0).level = 5;
        menu(3);
        key(DOWN, FIRE);
        assertEquals("魔法力不够,无法施展圣剑魔法!", str("message"));
        hero(0).mp = 4;
        key(FIRE);
        heroTurn();
        assertEquals(1, num("activeHero"));
        assertEquals(78, enemy(0).hp);
        assertEquals(77, enemy(1).hp);
        assertEquals(26, enemy(2).hp);
        assertEquals(0, hero(0).mp);
    }

    @Test
    public void potionsHealOrRestoreMagicWhereTheyMay() {
        newGame();
        startBattle();
        menu(4);
        assertEquals("现在没有可用的物品!", str("message"));
        // This is the canvas's live bag. Items 0 and 2 are added directly, and the item menu
        // offers them in list order: the first restores hit points, the second magic.
        IntList potions = (IntList) get("potionBag");
        potions.add(0);
        potions.add(2);
        menu(4);
        key(FIRE);
        assertEquals("迪亚生命力全满，不能再加了!", str("message"));
        key(DOWN, FIRE);
        assertEquals("迪亚魔法力全满，不能再加了!", str("message"));
        // Once hero 0 is hurt, the first potion heals 15 to 25 and is used up. The two refused
        // tries above took nothing from the bag.
        hero(0).hp = 15;
        key(UP, FIRE);
        assertEquals("迪亚生命力恢复10个点", str("message"));
        assertEquals(25, hero(0).hp);
        assertEquals(1, potions.size());
        heroTurn();
        // Hero 1 may not use the magic potion that is left, and the bag keeps it.
        menu(4);
        key(FIRE);
        assertEquals("希莉亚不能使用小魔法药", str("message"));
        assertEquals(1, potions.size());
    }

    @Test
    public void restingRestoresFiveHitPointsAndPassesTheTurn() {
        newGame();
        startBattle();
        // Resting adds 5, taking 20 to 25, which is below the maximum of 30, so no cap applies.
        hero(0).hp = 20;
        menu(5);
        assertEquals("迪亚生命力恢复5个点", str("message"));
        assertEquals(25, hero(0).hp);
        heroTurn();
        assertEquals(1, num("activeHero"));
    }

    @Test
    public void theWinConditionsShowUntilAKey() {
        newGame();
        startBattle();
        // Any key, here LEFT, closes the dialog and returns to the battle menu.
        menu(6);
        assertTrue(shows("胜利条件"));
        key(LEFT);
        assertEquals("", str("dialogTitle"));
        assertTrue(flag("inMenu"));
    }

    @Test
    public void swapLetsTheNextHeroActButNotPastTheLast() {
        newGame();
        startBattle();
        // Swap hands the turn to hero 1 and records the order hero 1, then hero 0. Once hero 1 has
        // rested, hero 0 is last in that order, so a further swap is refused.
        menu(7);
        assertEquals(1, num("activeHero"));
        assertArrayEquals(new byte[]{1, 0}, (byte[]) get("turnOrder"));
        menu(5);
        heroTurn();
        assertEquals(0, num("activeHero"));
        menu(7);
        assertEquals("没有下一个可换的人物", str("message"));
    }

    @Test
    public void statusShowsTheActiveHeroUntilAKey() {
        newGame();
        startBattle();
        menu(8);
        assertTrue(shows("剑士", "攻击力", "30/30"));
        key(LEFT);
        assertFalse(flag("showStatus"));
    }

    @Test
    public void theSystemMenuSavesAndLoadsBackIntoTheBattle() {
        newGame();
        startBattle();
        // FIRE on the first entry saves. UP then FIRE returns to the battle screen, nextScreen 14.
        // The load is one DOWN from the first entry, and the quit to the title is two.
        menu(9);
        assertEquals(11, num("nextScreen"));
        key(FIRE);
        assertEquals("游戏进度保存成功!", str("message"));
        key(UP, FIRE);
        assertEquals(14, num("nextScreen"));
        // Hit points changed after the save come back as saved when the game loads.
        hero(0).hp = 1;
        menu(9);
        key(DOWN, FIRE);
        assertEquals("游戏进度读取成功!", str("message"));
        assertEquals(1, num("screenState"));
        assertEquals(14, num("nextScreen"));
        assertEquals(30, hero(0).hp);
        heroTurn();
        menu(9);
        key(DOWN, DOWN, FIRE);
        assertEquals(-2, num("screenState"));
        // A new game has not loaded the battle images (set back as on a fresh start); loading
        // the battle from the town's system menu brings them.
        set("fieldSprites", null);
        set("elementImage", null);
        // FIRE on the title starts a new game in the town. Town entry 6 is its system menu, where
        // FIRE, DOWN, FIRE loads the saved battle.
        key(FIRE);
        set("menuIndex", 6);
        key(FIRE, DOWN, FIRE);
        assertEquals("游戏进度读取成功!", str("message"));
        assertEquals(14, num("nextScreen"));
        // Paints the battle once after this load, and then the game must still reach a hero's
        // turn.
        screen();
        heroTurn();
    }

    @Test
    public void enemiesAttackOrWalkIntoReachOrPassThenARoundBegins() {
        // Both heroes rest. Enemy 0 then walks two diagonal steps to [23, 8] and strikes hero 1 on
        // [24, 7] for 6, enemy 1 keeps its x, hero 0 is untouched, and round 2 starts with hero 0.
        newGame();
        startBattle();
        menu(5);
        heroTurn();
        menu(5);
        waitForMessage("第2回合");
        heroTurn();
        assertEquals(0, num("activeHero"));
        assertEquals(17 * 23 + 1, enemy(0).startX);
        assertEquals(8 * 8, enemy(0).startY);
        assertEquals(24, hero(1).hp);
        assertEquals(17 * 18 + 1, enemy(1).startX);
        assertEquals(30, hero(0).hp);
    }
}
