/*
 * Plays both stages' battles to their ends through keys. It covers a win by the exit or by the
 * last enemy, the story that follows, the second town or the final screen, and the losses by a
 * fallen hero or by time. Units and stats are set directly so that each battle ends within a few
 * actions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 27 to 29: how the battles of the two stages end. */
public class StageEndTest extends Play {

    /**
     * The wait checks both the story screen and the chapter's line count, 5 for chapter 3 and 21
     * for chapter 4, so paging does not begin before the chapter is loaded.
     */
    static void readStory(int chapter, int lines) {
        DialogueTable story = (DialogueTable) get("dialogue");
        waitFor(() -> num("nextScreen") == 81 && story.size == lines, "the story of chapter " + chapter);
        for (int page = 0; page < 60 && num("nextScreen") == 81; page++) {
            key(FIRE);
        }
    }

    /** Leaves one enemy, with one hit point, beside hero 0, and hero 0 strikes it. */
    static void beatTheLastEnemy(int i, int j) {
        SpriteState[] enemies = (SpriteState[]) get("enemies");
        for (SpriteState enemy : enemies) {
            enemy.active = false;
        }
        // Only enemy 0 stays active, with 1 hit point, so this single strike defeats the last
        // enemy.
        enemies[0].active = true;
        enemies[0].hp = 1;
        place(enemies[0], i, j);
        menu(2);
        key(FIRE);
    }

    static void stage2Battle() {
        newGame();
        set("stageNo", 2);
        // enterStage reloads stage 2's data into the running canvas before its battle starts.
        game().enterStage();
        startBattle();
    }

    @Test
    public void heroZeroAtTheExitWinsStageOneAndOpensTheSecondTownWithGearKept() {
        newGame();
        ((IntList[]) get("heroBags"))[0].add(0);
        hero(0).attack = 16;
        hero(0).level = 3;
        hero(0).hp = 9;
        // From [7, 20], two LEFT moves walk hero 0 onto the exit.
        place(hero(0), 7, 20);
        startBattle();
        menu(1);
        key(LEFT, LEFT, FIRE);
        readStory(3, 5);
        assertEquals(0, num("screenState"));
        assertEquals(2, num("stageNo"));
        assertTrue(shows("碧沙城"));
        assertEquals(16, hero(0).attack);
        assertEquals(3, hero(0).level);
        // The win keeps the raised attack, the level and the bag, but restores hit points to 30.
        assertEquals(30, hero(0).hp);
        assertEquals(1, ((IntList[]) get("heroBags"))[0].size());
    }

    @Test
    public void beatingEveryEnemyWinsStageOne() {
        newGame();
        startBattle();
        beatTheLastEnemy(26, 7);
        readStory(3, 5);
        assertEquals(2, num("stageNo"));
    }

    @Test
    public void beatingEveryEnemyOnStageTwoEndsTheGame() {
        stage2Battle();
        beatTheLastEnemy(26, 23);
        readStory(4, 21);
        // After the final story the end screen shows, and any key returns to the title with
        // stageNo back at 1.
        assertEquals(82, num("nextScreen"));
        assertTrue(shows("恭喜通关！"));
        key(LEFT);
        assertEquals(-2, num("screenState"));
        assertEquals(1, num("stageNo"));
    }

    @Test
    public void stageOneIsLostWhenHeroZeroFalls() {
        newGame();
        startBattle();
        place(enemy(0), 26, 7);
        // Enemy 0, with attack 50 and beside hero 0, fells it in the enemy turn after both heroes
        // rest.
        enemy(0).attack = 50;
        menu(5);
        heroTurn();
        menu(5);
        waitFor(() -> num("nextScreen") == 80, "the game-over screen");
        assertTrue(shows("游戏结束"));
        key(FIRE);
        assertEquals(-2, num("screenState"));
    }

    @Test
    public void stageOneIsLostAfterTwentyRounds() {
        newGame();
        startBattle();
        set("turn", 20);
        // Resting out round 20 moves the turn to 21, which isDefeat counts as lost on stage 1.
        menu(5);
        heroTurn();
        menu(5);
        waitFor(() -> num("nextScreen") == 80, "the game-over screen");
    }

    @Test
    public void stageTwoGoesOnAfterHeroZeroFallsUntilTheWholePartyHas() {
        stage2Battle();
        place(enemy(0), 26, 23);
        enemy(0).attack = 50;
        menu(5);
        heroTurn();
        menu(5);
        heroTurn();
        assertEquals(1, num("activeHero"));
        assertEquals(2, num("turn"));
        // Hero 0 is down, but the battle continues with hero 1 in round 2. Nearly out of hit
        // points, hero 1 falls in the next enemy turn, and the game ends.
        assertTrue(!hero(0).active && hero(1).active);
        hero(1).hp = 1;
        menu(5);
        waitFor(() -> num("nextScreen") == 80, "the game-over screen");
        key(FIRE);
        assertEquals(-2, num("screenState"));
    }
}
