/*
 * Drives the town menus of screenState 0 through key presses and checks game fields read by name
 * through num, str and get. Each test starts with newGame, which gives 1000 gold, and jumps to one
 * menu by setting menuIndex. So the tests rely on those field names, on the starting stats and
 * prices, and on the order of each menu's entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Jobs 8 to 15: the town menus of screenState 0. */
public class TownTest extends Play {

    /**
     * A cast failure or a hero index past the array throws, so callers pass only 0 or 1.
     */
    static IntList bag(int hero) {
        return ((IntList[]) get("heroBags"))[hero];
    }

    @Test
    public void statusListsTheHeroesAndShowsOne() {
        newGame();
        key(FIRE);
        assertTrue(shows("迪亚", "希莉亚"));
        // DOWN moves to the second hero, the archer with 28 HP; screen 12 is the detail view, LEFT
        // goes back to list 10, and the right soft key returns to town 0.
        key(DOWN, FIRE);
        assertEquals(12, num("nextScreen"));
        assertTrue(shows("弓箭手", "攻击力", "28/28"));
        key(LEFT);
        assertEquals(10, num("nextScreen"));
        key(SOFT_RIGHT);
        assertEquals(0, num("nextScreen"));
    }

    @Test
    public void weaponShopSellsOnlyWhatAHeroMayTakeAndPays() {
        newGame();
        set("menuIndex", 2);
        key(FIRE);
        assertTrue(shows("进入武器店"));
        key(FIRE);
        assertEquals(7, num("listCount"));
        key(UP);
        // selected holds an item number rather than a list position: UP from the first of the 7
        // entries lands on item 7.
        assertEquals(7, num("selected"));
        key(DOWN, FIRE);
        List<String> picker = screen();
        // The picker draws a hero who may not take the weapon in grey (0x999999) and an eligible
        // one in white, looked up by screen line.
        assertEquals(0x999999, (int) colors.get(picker.indexOf("弓箭手 (希莉亚)")));
        assertEquals(0xffffff, (int) colors.get(picker.indexOf("剑士 (迪亚)")));
        key(DOWN, FIRE);
        assertEquals("希莉亚不能装备巨厥剑", str("message"));
        key(UP, FIRE);
        // The sword costs 120 (1000 - 120 = 880) and adds 4 attack (12 to 16).
        assertEquals("迪亚装备了巨厥剑,增强攻击力4点", str("message"));
        assertEquals(880, num("gold"));
        assertEquals(16, hero(0).attack);
        assertEquals(7, num("nextScreen"));
        key(FIRE, FIRE);
        assertEquals("迪亚已经装备有巨厥剑,别浪费银子了!", str("message"));
        assertEquals(880, num("gold"));

        // A fallen hero is refused for being dead before the weapon-type check, which would
        // otherwise refuse the archer.
        hero(1).active = false;
        key(SOFT_RIGHT, DOWN, FIRE, DOWN, FIRE);
        assertEquals("希莉亚已经死亡了", str("message"));
        key(SOFT_RIGHT);
        set("gold", 50);
        key(FIRE);
        assertEquals("你的银子不够哟!", str("message"));
        assertEquals(7, num("nextScreen"));
        // With 50 gold the purchase stops before any stat changes, so defense stays at 6.
        assertEquals(6, hero(0).defense);
    }

    @Test
    public void weaponShopBuysBackAtThePriceAndTakesTheBonus() {
        newGame();
        set("menuIndex", 2);
        // Repeats the earlier purchase: open the shop, open the list, take the sword, pick hero 0,
        // leave.
        key(FIRE, FIRE, FIRE, FIRE, SOFT_RIGHT);
        assertEquals(16, hero(0).attack);
        key(FIRE, DOWN, FIRE);
        assertEquals(68, num("nextScreen"));
        key(DOWN, FIRE);
        assertEquals("希莉亚没有可出售的装备!", str("message"));
        key(UP, FIRE);
        assertTrue(shows("巨厥剑"));
        key(FIRE);
        // The sale pays the full buying price back and removes the sword's 4 attack, leaving the
        // bag empty.
        assertEquals("迪亚卖出巨厥剑,获得120G", str("message"));
        assertEquals(1000, num("gold"));
        assertEquals(12, hero(0).attack);
        assertEquals(0, bag(0).size());
        assertEquals(68, num("nextScreen"));
    }

    @Test
    public void aStrongerWeaponAddsItsGainAndSellingTheWeakerCostsNothing() {
        newGame();
        set("menuIndex", 2);
        key(FIRE, FIRE, FIRE, FIRE, SOFT_RIGHT);
        set("stageNo", 2);
        key(FIRE, FIRE);
        assertTrue(shows("斩龙剑"));
        assertEquals(8, num("selected"));
        key(UP);
        assertEquals(23, num("selected"));
        key(DOWN, FIRE, FIRE);
        // The new sword gives 7 in all but adds only 3 over the +4 one (16 to 19); selling the
        // weaker sword then takes nothing, and selling this one takes 7 (19 to 12).
        assertEquals("迪亚装备了斩龙剑,增强攻击力3点", str("message"));
        assertEquals(19, hero(0).attack);
        key(SOFT_RIGHT, FIRE, DOWN, FIRE, FIRE, FIRE);
        assertEquals(19, hero(0).attack);
        key(FIRE);
        assertEquals(12, hero(0).attack);
    }

    @Test
    public void itemShopBuysAndSellsPotions() {
        newGame();
        set("menuIndex", 3);
        key(FIRE);
        assertTrue(shows("进入道具店"));
        key(FIRE, DOWN, FIRE);
        assertEquals("购买大疗伤药花费100G", str("message"));
        assertEquals(900, num("gold"));
        key(SOFT_RIGHT, FIRE, DOWN, FIRE);
        assertTrue(shows("大疗伤药"));
        // The potion sells back for its 100G price, and the sale returns to town.
        key(FIRE);
        assertEquals(1000, num("gold"));
        assertEquals(0, ((IntList) get("potionBag")).size());
        assertEquals(0, num("nextScreen"));
        key(FIRE, DOWN, FIRE);
        assertEquals("没有可卖出的道具!", str("message"));
    }

    @Test
    public void theAltarRevivesAFallenHeroForItsPrice() {
        newGame();
        set("menuIndex", 4);
        key(FIRE);
        assertEquals("不存在需要复活的英雄", str("message"));
        hero(1).active = false;
        hero(1).hp = 0;
        set("gold", 349);
        key(FIRE);
        assertTrue(shows("希莉亚", "350G"));
        key(FIRE);
        assertTrue(shows("是否使希莉亚复活?"));
        // The confirm cursor is read from side; DOWN is pressed only if it is not already on
        // option 1, the one that goes ahead.
        if (num("side") != 1) {
            key(DOWN);
        }
        key(FIRE);
        // 349 is one short of the 350G price, so the hero stays fallen.
        assertEquals("你的银子不够哟!", str("message"));
        assertFalse(hero(1).active);
        set("gold", 1000);
        key(FIRE);
        assertEquals("希莉亚复活了!", str("message"));
        assertEquals(650, num("gold"));
        assertTrue(hero(1).active);
        // Revival restores full HP (28) and costs 350 (1000 to 650).
        assertEquals(28, hero(1).hp);
        assertEquals(0, num("nextScreen"));
    }

    @Test
    public void startingABattleWarnsOfTheFallenThenTellsTheStory() {
        newGame();
        hero(1).active = false;
        set("menuIndex", 5);
        key(FIRE);
        assertTrue(shows("存在需要救援的英雄", "您是否要进入战场?"));
        key(FIRE);
        DialogueTable story = (DialogueTable) get("dialogue");
        assertEquals(13, num("nextScreen"));
        assertEquals(4, story.size);
        // One FIRE per dialogue entry (4) ends the story and starts turn 1 of screenState 1.
        key(FIRE, FIRE, FIRE, FIRE);
        assertEquals("第1回合", str("message"));
        assertEquals(1, num("screenState"));
        assertEquals(14, num("nextScreen"));
        assertEquals(1, num("turn"));
    }

    @Test
    public void systemMenuSavesLoadsAndLeaves() {
        newGame();
        // Without a save file the first load must fail.
        deleteSave();
        set("menuIndex", 6);
        key(FIRE);
        assertTrue(shows("保存游戏"));
        key(DOWN, FIRE);
        assertEquals("游戏存储读取失败!", str("message"));
        key(UP, FIRE);
        assertEquals("游戏进度保存成功!", str("message"));
        set("gold", 1);
        key(DOWN, FIRE);
        assertEquals("游戏进度读取成功!", str("message"));
        // Loading undoes the change of gold to 1 made after saving.
        assertEquals(1000, num("gold"));
        key(DOWN, DOWN, FIRE);
        assertEquals(0, num("nextScreen"));
        assertEquals(0, num("screenState"));
        key(FIRE, DOWN, DOWN, FIRE);
        assertEquals(-2, num("screenState"));
    }

    @Test
    public void theRightSoftKeyLeavesTheTownForTheTitle() {
        newGame();
        key(SOFT_RIGHT);
        assertEquals(-2, num("screenState"));
        assertEquals(0, num("nextScreen"));
    }
}
