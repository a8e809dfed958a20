/*
 * Checks the battle rules by calling GameCanvas methods directly on canvases from Play.fresh.
 * These canvases have no game thread, so each result is there as soon as the call returns.
 * Positions are set with place and aimAt, lists are read by reflection, and each test builds the
 * state it needs on stage 1 or stage 2 data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The rules the jobs rest on, each on a canvas of its own (no game thread) with the shipped data.
 * Stage 1: hero 0 on cell [25, 6], hero 1 on [24, 7]; enemies on [21, 10], [18, 13], [16, 17] and
 * [10, 19]; the exit on cells [2..5, 21..27].
 */
public class RulesTest extends Play {

    /**
     * Copies the canvas's live target list into an array so that assertArrayEquals can compare it.
     */
    static int[] targets(GameCanvas g) {
        IntList list = (IntList) field(g, "targetList");
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i);
        }
        return ids;
    }

    @Test
    public void reachIsASquareButTheArcherMissesTheAdjacentDiagonalAndSpellsKeepToDiagonals() {
        GameCanvas g = fresh(1);
        // Relative to hero 0 on [25, 6]: enemy 0 is one cell diagonal, enemy 1 two cells along i,
        // enemy 2 two cells on the diagonal, and enemy 3 two cells along j.
        place(unit(g, "enemies", 0), 24, 7);
        place(unit(g, "enemies", 1), 23, 6);
        place(unit(g, "enemies", 2), 23, 8);
        place(unit(g, "enemies", 3), 25, 8);
        // Hero 0 reaches only the adjacent enemy 0.
        g.startAttack();
        assertArrayEquals(new int[]{0}, targets(g));
        set(g, "activeHero", 1);
        // Hero 1, the archer, moved onto the same cell, reaches the three enemies two cells out
        // but misses enemy 0 beside it.
        place(unit(g, "heroes", 1), 25, 6);
        g.startAttack();
        assertArrayEquals(new int[]{1, 2, 3}, targets(g));
        set(g, "diamondRange", true);
        // With diamondRange set, collecting from (426, 48), the position of [25, 6], keeps only
        // cells where i falls as j rises by the same amount: [24, 7] and [23, 8].
        g.collectEnemyTargets(426, 48);
        assertArrayEquals(new int[]{0, 2}, targets(g));
    }

    @Test
    public void damageIsAttackLessDefenseAtLeastOneAndExperienceFollowsTheLevelGap() {
        GameCanvas g = fresh(1);
        SpriteState hero = unit(g, "heroes", 0);
        SpriteState enemy = unit(g, "enemies", 0);
        set(g, "targetIndex", 0);
        set(g, "animType", 1);
        // animType 1 is a strike on target 0. It leaves enemy 0 with 11 hit points and gives hero
        // 0 27 experience.
        g.applyDamage();
        assertEquals(11, enemy.hp);
        assertEquals(27, hero.exp);
        hero.level = 2;
        // Each applyDamage repeats the strike. The experience gain shrinks as the hero's level
        // rises: 27, 18 and 14 for levels 1, 2 and 3.
        g.applyDamage();
        assertEquals(27 + 18, hero.exp);
        hero.level = 3;
        g.applyDamage();
        assertEquals(27 + 18 + 14, hero.exp);
        set(g, "stageNo", 2);
        // Setting stageNo to 2 alone changes the gain for the same hero and enemy to 11.
        g.applyDamage();
        assertEquals(27 + 18 + 14 + 11, hero.exp);
        set(g, "animType", 2);
        // animType 2 is the spell. From 100 hit points it leaves 78, the same figure BattleTest
        // sees for enemy 0.
        enemy.hp = 100;
        g.applyDamage();
        assertEquals(78, enemy.hp);
        enemy.defense = 50;
        set(g, "animType", 1);
        // With defense 50 the strike still takes 1 point, the minimum damage.
        g.applyDamage();
        assertEquals(77, enemy.hp);
    }

    @Test
    public void aHundredExperienceRaisesTheLevelAndLiftsTheStats() {
        GameCanvas g = fresh(1);
        SpriteState hero = unit(g, "heroes", 0);
        // 73 + 27 = 100 reaches the level threshold, so exp goes back to 0. maxHp rises from 30 to
        // 37, and hp rises by the same 7, from 20 to 27.
        hero.exp = 73;
        hero.hp = 20;
        set(g, "targetIndex", 0);
        set(g, "animType", 1);
        g.applyDamage();
        assertEquals(2, hero.level);
        assertEquals(0, hero.exp);
        assertEquals(14, hero.attack);
        assertEquals(7, hero.defense);
        assertEquals(37, hero.maxHp);
        assertEquals(27, hero.hp);
        assertEquals(6, hero.maxMp);
        assertTrue((Boolean) field(g, "levelUpPending"));
    }

    @Test
    public void restoringStopsAtTheMaximumAndRefusesWhenFull() {
        GameCanvas g = fresh(1);
        SpriteState hero = unit(g, "heroes", 0);
        hero.hp = 25;
        // restoreHp caps at the maximum and reports the amount actually added: 25 + 10 stops at
        // 30, so the message says 5. At full it answers false and changes nothing.
        assertTrue(g.restoreHp(0, 10));
        assertEquals(30, hero.hp);
        assertEquals("迪亚生命力恢复5个点", field(g, "message"));
        assertFalse(g.restoreHp(0, 10));
        assertEquals(30, hero.hp);
        hero.mp = 1;
        // Magic stops at 4 here, so from 1 only 3 points are added.
        assertTrue(g.restoreMp(0, 10));
        assertEquals(4, hero.mp);
        assertEquals("迪亚魔法力增加3个点", field(g, "message"));
        assertFalse(g.restoreMp(0, 10));
    }

    @Test
    public void aSaveLoadsBackEveryField() throws Exception {
        GameCanvas saved = fresh(2);
        set(saved, "turn", 7);
        set(saved, "gold", 1234);
        set(saved, "reward", 3);
        set(saved, "screenState", 1);
        set(saved, "viewX", 100);
        set(saved, "viewY", 50);
        set(saved, "viewRight", 228);
        set(saved, "viewBottom", 178);
        set(saved, "enemyTurn", true);
        set(saved, "actorIndex", 1);
        set(saved, "cursorPos", new int[]{10, 20});
        set(saved, "savedPos", new int[]{30, 40});
        set(saved, "activeHero", 1);
        set(saved, "turnOrder", new byte[]{1, 0});
        set(saved, "turnIndex", 1);
        set(saved, "saveNote", "note");
        ((IntList) field(saved, "potionBag")).add(3);
        ((IntList[]) field(saved, "heroBags"))[1].add(4);
        // Every public field of two heroes and one enemy gets a value from the unit's index and
        // the field name's length. A field saved to the wrong slot, or dropped, then shows as a
        // mismatch. Booleans are true, false, true.
        SpriteState[] units = {unit(saved, "heroes", 0), unit(saved, "heroes", 1), unit(saved, "enemies", 3)};
        for (int i = 0; i < units.length; i++) {
            // Public SpriteState fields are handled as int or byte, and every other field as
            // boolean through setBoolean.
            for (Field f : SpriteState.class.getFields()) {
                if (f.getType() == int.class) {
                    f.setInt(units[i], 41 + i + f.getName().length());
                } else if (f.getType() == byte.class) {
                    f.setByte(units[i], (byte) (5 + i + f.getName().length()));
                } else {
                    f.setBoolean(units[i], i != 1);
                }
            }
        }
        // saveGame writes to the in-memory record store the host was started with, and the second
        // canvas reads it back from there.
        assertTrue(saved.saveGame());

        // The save is loaded into a stage 1 canvas, so each compared value must come from the save
        // and not from the stage data.
        GameCanvas loaded = fresh(1);
        assertTrue(loaded.loadGame());
        for (String name : new String[]{"stageNo", "turn", "gold", "reward", "screenState", "viewX", "viewY",
                "viewRight", "viewBottom", "enemyTurn", "actorIndex", "activeHero", "turnIndex", "saveNote"}) {
            assertEquals(name, field(saved, name), field(loaded, name));
        }
        for (String name : new String[]{"cursorPos", "savedPos"}) {
            assertArrayEquals(name, (int[]) field(saved, name), (int[]) field(loaded, name));
        }
        assertArrayEquals((byte[]) field(saved, "turnOrder"), (byte[]) field(loaded, "turnOrder"));
        assertEquals(3, ((IntList) field(loaded, "potionBag")).get(0));
        assertEquals(4, ((IntList[]) field(loaded, "heroBags"))[1].get(0));
        assertEquals(0, ((IntList[]) field(loaded, "heroBags"))[0].size());
        assertEquals(4, ((SpriteState[]) field(loaded, "enemies")).length);
        SpriteState[] back = {unit(loaded, "heroes", 0), unit(loaded, "heroes", 1), unit(loaded, "enemies", 3)};
        for (int i = 0; i < units.length; i++) {
            for (Field f : SpriteState.class.getFields()) {
                assertEquals(f.getName(), f.get(units[i]), f.get(back[i]));
            }
        }
    }

    @Test
    public void intListGrowsEvenFromNothingDropsAnItemAndAnswersMinusOneOutOfRange() {
        // A list made with capacity 0 still grows on add.
        IntList empty = new IntList(0);
        empty.add(7);
        assertEquals(7, empty.get(0));
        IntList list = new IntList(2);
        for (int i = 10; i < 14; i++) {
            list.add(i);
        }
        // From [10, 11, 12, 13], removing index 1 leaves [10, 12, 13]. Indices 3 and -1 are then
        // outside the list, so removeAt leaves it unchanged and get answers -1 for them.
        list.removeAt(1);
        list.removeAt(3);
        list.removeAt(-1);
        assertEquals(3, list.size());
        assertEquals(12, list.get(1));
        assertEquals(13, list.get(2));
        assertEquals(-1, list.get(3));
        assertEquals(-1, list.get(-1));
    }

    @Test
    public void eachChapterPairsSpeakersWithLinesAndAnUnknownOneIsEmpty() {
        // Index 0 is a placeholder so that sizes[chapter] lines up with chapters 1 to 4.
        int[] sizes = {0, 4, 8, 5, 21};
        DialogueTable story = new DialogueTable();
        for (int chapter = 1; chapter <= 4; chapter++) {
            // The one table is reused, so each loadChapter must replace size, lines and speakerIds
            // together.
            story.loadChapter(chapter);
            assertEquals(sizes[chapter], story.size);
            assertEquals(story.size, story.lines.length);
            assertEquals(story.size, story.speakerIds.length);
            for (String line : story.lines) {
                assertTrue(line.length() > 0);
            }
        }
        // The last entry of chapter 4, index 20, has speaker id 0.
        assertEquals(0, story.speakerIds[20]);
        // A chapter with no data gives size 0 and null lines, not an empty array.
        story.loadChapter(9);
        assertEquals(0, story.size);
        assertNull(story.lines);
    }

    /** Centres the cursor on the map cell [i, j]. */
    static void aimAt(GameCanvas g, int i, int j) {
        // Writes into the canvas's live cursor array. The cursor sits 9 left of and 11 below the
        // unit position of the cell, so [25, 6] gives (417, 59), where the battle's cursor starts.
        int[] cursor = (int[]) field(g, "cursorPos");
        cursor[0] = 17 * i + 1 - 9;
        cursor[1] = 8 * j + 11;
    }

    static void cursorOn(GameCanvas g, int i, int j) {
        aimAt(g, i, j);
        // Then recomputes the trail as if the cursor had moved there.
        g.updateMoveTrail();
    }

    @Test
    public void theTrailStopsAtBlockedCellsIsCutWhenSteppedBackAndKeepsToTheRange() {
        GameCanvas g = fresh(1);
        // selectHero starts a trail for hero 0 on [25, 6].
        g.selectHero();
        cursorOn(g, 24, 7);
        cursorOn(g, 23, 8);
        // [22, 9] is not entered, so the trail keeps its two cells, and [23, 10] adds nothing
        // either.
        cursorOn(g, 22, 9);
        assertEquals(2, num(g, "pathSize"));
        cursorOn(g, 23, 10);
        assertEquals(2, num(g, "pathSize"));
        // Stepping back onto the first trail cell cuts the trail there, leaving one cell.
        cursorOn(g, 24, 7);
        assertEquals(1, num(g, "pathSize"));
        cursorOn(g, 25, 8);
        cursorOn(g, 26, 9);
        cursorOn(g, 25, 10);
        cursorOn(g, 24, 11);
        // One step further would make six cells, beyond the hero's move range, so the trail stays
        // at five.
        cursorOn(g, 23, 12);
        assertEquals(5, num(g, "pathSize"));
        // Returning to the hero's own cell empties the trail.
        cursorOn(g, 25, 6);
        assertEquals(0, num(g, "pathSize"));
    }

    @Test
    public void anEnemyWalksTowardHeroZeroOnlyWhenItCanReachAHero() {
        GameCanvas g = fresh(1);
        set(g, "attackRange", 1);
        // With reach 1, enemy 0 on [21, 10] needs two steps in direction 6, each one cell
        // up-right, to reach [23, 8], beside hero 1 on [24, 7].
        assertTrue(g.findPath());
        assertEquals(2, num(g, "pathLength"));
        int[] steps = (int[]) field(g, "moveDirs");
        assertEquals(6, steps[0]);
        assertEquals(6, steps[1]);
        set(g, "enemyIndex", 3);
        assertFalse(g.findPath());
        assertEquals(0, num(g, "pathLength"));

        // Enemy 0 on [20, 17] aims up-right at hero 0 on [24, 13]: its second step would land on
        // the rock at [22, 15], so it turns aside there and hero 0 stays out of its reach.
        set(g, "enemyIndex", 0);
        place(unit(g, "enemies", 0), 20, 17);
        place(unit(g, "heroes", 0), 24, 13);
        // steps is still the canvas's live moveDirs array, so it now holds the new plan.
        assertFalse(g.findPath());
        assertEquals(6, steps[0]);
        assertNotEquals(6, steps[1]);
    }

    @Test
    public void healingTakesOnlyAHurtHeroInTheSpellsRange() {
        GameCanvas g = fresh(1);
        SpriteState caster = unit(g, "heroes", 0);
        SpriteState other = unit(g, "heroes", 1);
        caster.hp = 20;
        other.hp = 20;
        place(other, 22, 9);
        set(g, "attackRange", 1);
        assertTrue(g.collectHeroTargets(0));
        assertArrayEquals(new int[]{0}, targets(g));
        aimAt(g, 22, 9);
        // Aimed at the other hero, which is outside the target list, healing is refused. Aimed at
        // the hurt caster, it is accepted and selects target 0.
        assertFalse(g.canHealAlly());
        aimAt(g, 25, 6);
        assertTrue(g.canHealAlly());
        assertEquals(0, num(g, "targetIndex"));
    }

    @Test
    public void stageOneIsWonAtTheExitByRoundTwentyAndStageTwoOnlyByBeatingEveryEnemy() {
        GameCanvas first = fresh(1);
        // At the start neither condition holds.
        assertFalse(first.isVictory());
        assertFalse(first.isDefeat());
        // [5, 22] lies in the exit cells.
        place(unit(first, "heroes", 0), 5, 22);
        assertTrue(first.isVictory());
        set(first, "turn", 21);
        assertFalse(first.isVictory());
        assertTrue(first.isDefeat());

        // Stage 2 ignores both the exit and the round count. Only an enemy side with none active
        // wins it.
        GameCanvas second = fresh(2);
        place(unit(second, "heroes", 0), 5, 22);
        set(second, "turn", 21);
        assertFalse(second.isVictory());
        assertFalse(second.isDefeat());
        for (SpriteState enemy : (SpriteState[]) field(second, "enemies")) {
            enemy.active = false;
        }
        assertTrue(second.isVictory());
    }
}
