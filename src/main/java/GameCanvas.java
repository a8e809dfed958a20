/*
 * Runs a turn-based isometric battle game for a two-hero party on a full-screen canvas, with
 * title, town, shop and story screens around the battles. A worker thread in run ticks every 20 or
 * 35 ms. It advances updateAnimation while an action plays and times the pop-up messages. paint
 * draws the page chosen by the pair screenState and nextScreen, and keyReleased sends each key to
 * the handler for that page. A battle round runs nextTurn → selectHero → handleBattleKey and
 * confirmAction → updateAnimation for each hero, then enemyAct → findPath → updateAnimation →
 * nextEnemy for each enemy, and nextEnemy hands control back to nextTurn. Units live in the heroes
 * and enemies arrays at pixel positions where one diagonal grid step is 17 px across and 8 px up
 * or down, and stages are read from the resources map<n> and stage<n>.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import sprite.SpriteSheet;

/**
 * screenState picks the screen family: −3 intro, −1 logo prompt, −2 title pages, 0 town and 1
 * battle. nextScreen picks the page inside that family. paint and keyReleased both switch on the
 * pair, so a new page needs a case in each of them or it can be drawn but not left.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    EmpireMessager midlet;
    /**
     * Set true whenever a battle menu entry is confirmed, and set false by drawScene as soon as it
     * draws a unit part-way through a step. While it is true, the right soft key in battle returns
     * the hero to savedPos and reopens its menu.
     */
    public boolean canUndoMove = false;
    public Thread thread;
    /**
     * Raw code of the key last pressed, stored by keyPressed. keyReleased passes it to the page
     * handlers as their key argument and then resets it to 0.
     */
    int keyCode;

    /**
     * Intro tick count, raised once per run loop pass while screenState is −3. drawIntro shows the
     * first image for ticks 0 to 15 and the second for 16 to 47, and leaves the intro at 48.
     */
    int introTimer;

    /**
     * Loaded lazily by drawIntro; each image is set to null before the next large one loads, so at
     * most one of them stays in memory.
     */
    Image[] introImages = new Image[2];
    Image logoImage;

    /**
     * Anchor used for almost every image and text call, so the coordinates passed to draw calls
     * are top-left corners unless a call names its own anchor.
     */
    public static int anchor = Graphics.TOP | Graphics.LEFT;

    /**
     * A unit moves one diagonal grid step at a time, 17 px sideways and 8 px up or down. Tiles in
     * one row are therefore cellW = 34 px apart, and tiles in the same column are cellH = 16 px
     * apart.
     */
    public int stepX = 17;
    public int stepY = 8;
    public int cellW = stepX * 2;
    public int cellH = stepY * 2;
    /**
     * Size of a map sprite. It is used to test whether a map object overlaps the view, and to
     * choose the side of the screen the action menu goes on.
     */
    public int objWidth = 24;
    public int objHeight = 34;

    /**
     * Visible window in world pixels. viewX and viewY give its top-left corner on the map, and
     * centerX and centerY are half the view, used to centre the camera on a point.
     */
    protected int viewWidth = 128, viewHeight = 128, centerX = viewWidth / 2, centerY = viewHeight / 2;

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int fontHeight = font.getHeight();
    /**
     * Width of one CJK glyph in the small font. All text wrapping divides the available width by
     * it, so charsPerLine counts characters of this width.
     */
    private int charWidth = font.stringWidth("\u554a");
    /**
     * Row spacing for the hero lists, two pixels more than the font height.
     */
    private int lineHeight = fontHeight + 2;

    private int highlightColor = 0xFFFF80;
    private int textColor = 0xffffff;

    /**
     * Set by nextTurn when a visible message makes it wait. run calls nextTurn again once that
     * message has timed out.
     */
    boolean pendingPrompt = false;
    /**
     * Set true at the end of paint and set false by any code that wants a new frame. run advances
     * the battle animation only on ticks when the last requested frame has already been painted.
     */
    boolean painted = false;
    /**
     * False while the battle menu has focus. paint then draws only the menu over the last frame
     * instead of the whole field.
     */
    boolean showCursor = true;


    /**
     * Raw key codes of the left soft key (confirm) and the right soft key (back), compared against
     * the key argument of the handlers.
     */
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    private DialogueTable dialogue;
    /**
     * Pop-up text. While it is non-empty, paint draws it in a box over every page and keyReleased
     * ignores keys; run empties it after a fixed number of ticks.
     */
    private String message;
    /**
     * Ground tile frame in fieldSprites: 3 on stage 1 and 1 on later stages. drawScene caps it at
     * 8.
     */
    private int bgFrame;
    private int stageNo;
    /**
     * Round counter, raised by nextTurn when a new round of hero turns starts. Stage 1 is lost
     * once it passes 20.
     */
    private int turn;
    private int gold;
    private int reward;
    private int screenState;
    /**
     * Camera edges in world pixels. viewRight and viewBottom are moved together with viewX and
     * viewY, 128 px further on, and drawScene uses all four to cull units.
     */
    private int viewX;
    private int viewY;
    private int viewRight;
    private int viewBottom;
    /**
     * True from the end of the heroes' round until every enemy has acted. During that phase
     * activeHero holds the hero being attacked, not a hero taking a turn.
     */
    private boolean enemyTurn;
    private String saveNote;
    /**
     * Index of the unit being walked, a hero while enemyTurn is false and an enemy otherwise.
     * animateHero, animateEnemy and drawScene read it.
     */
    private int actorIndex;
    /**
     * Cursor top-left in world pixels. On a unit it sits at (startX − 9, startY + 11); every
     * routine that puts the cursor on a unit, or compares the cursor with one, uses this offset.
     */
    private int[] cursorPos;
    /**
     * Position of the active hero when its turn began, restored by the undo key in keyReleased.
     */
    private int[] savedPos;
    /**
     * Page code within the current screenState; paint holds the full mapping.
     */
    private int nextScreen;
    /**
     * 1-based entry on the title menu (1 to 5) and the town menu (1 to 6). drawConfirm and
     * handleConfirmKey read it as well, to know which town action is being confirmed.
     */
    private int menuIndex;
    private String dialogTitle;
    private String dialogBody;
    /**
     * Text layout state shared by drawMessage, drawHelp, drawStory and drawMessageBox: characters
     * per line, text length, lines laid out in the last paint, lines that fit, and the first line
     * shown.
     */
    private int charsPerLine;
    private int textLength;
    private int lineCount;
    private int visibleLines;
    private int scrollOffset;
    /**
     * Enemy currently taking its action in the enemy phase.
     */
    private int enemyIndex;
    /**
     * True while an attack or spell is being aimed, which makes drawScene show its range.
     */
    private boolean inAttack;
    /**
     * Reach of the current attack in grid steps, set per hero, enemy class or spell before targets
     * are collected. diamondRange limits the reach to the four diagonals.
     */
    private int attackRange;
    private boolean diamondRange;
    /**
     * Spell chosen in the magic menu, 0 to 4; spell 4 is the heal.
     */
    private int magicType;
    /**
     * True while a spell is in progress. For spells 0 and 1 it stays set until every target in
     * targetList has been hit.
     */
    private boolean magicActive;
    /**
     * Count of targets of a multi-target spell already resolved, which is also the position in
     * targetList of the next one.
     */
    private int targetSlot;
    /**
     * Set by levelUp. nextTurn then shows the level message first, and run resumes the turn when
     * the message expires.
     */
    private boolean levelUpPending;
    /**
     * Toggles the hero detail view over the battle field.
     */
    private boolean showStatus;
    /**
     * True while the battle action menu is open and takes the arrow keys.
     */
    private boolean inMenu;
    /**
     * Battle menu page: 0 main, 1 after moving, 2 spells, 3 potions.
     */
    private int menuMode;
    /**
     * 1-based highlighted entry. menuCount is set by drawActionMenu when it draws a page, so a
     * page must be painted before its keys wrap at the right count.
     */
    private int menuCursor;
    private int menuCount;
    /**
     * True while an action animation runs; run calls updateAnimation on every painted tick while
     * it is set.
     */
    private boolean battleActive;
    /**
     * Sub-step of a walk, 0 to 3. drawScene draws the walker animStep thirds of a step toward its
     * next cell.
     */
    private int animStep;
    /**
     * What updateAnimation is playing: 0 walk, 1 melee, 2 spell, 3 death effect.
     */
    private int animType;
    /**
     * Effect sprite frame. The melee effect toggles 0 and 1, a spell alternates between its own
     * start frame and the next, and the death effect runs 0, 1, 2.
     */
    private int flashFrame;
    /**
     * Shows the move area while the player draws a path with the cursor.
     */
    private boolean showRange;
    /**
     * Planned steps as direction codes: 0 is −x −y, 2 is −x +y, 4 is +x +y, 6 is +x −y. There are
     * eight slots, so no path and no moveRange may exceed 8 steps.
     */
    private int[] moveDirs;
    /**
     * pathIndex is the step being walked and pathLength the number of steps; both are reset before
     * each new path.
     */
    private int pathIndex;
    private int pathLength;
    /**
     * While true, the path being drawn may grow. It becomes false when the cursor enters a blocked
     * cell.
     */
    private boolean pathOpen;
    /**
     * Unit positions along the path drawn with the cursor, in the same coordinates as startX and
     * startY; the first pathSize of them are in use.
     */
    private int[][] pathPoints;
    private int pathStep;
    private int pathSize;
    /**
     * Two-way choice on the confirm and hero-select pages: 1 is the first option (buy, yes) and 2
     * the second (sell, no). Later pages keep reading it to know whether they buy or sell.
     */
    private int side;
    /**
     * 1-based hero on the hero-select and sell-weapon pages.
     */
    private int heroCursor;
    /**
     * Potion tables indexed by potion id 0 to 3. healType 1 restores hit points by potionEffect,
     * any other value restores magic.
     */
    int[] healType;
    String[] potionNames;
    int[] potionEffect;
    int[] potionPrice;
    /**
     * Item tables indexed by item id 0 to 22. weaponKind 1 raises attack by itemBonus and other
     * kinds raise defense; drawHeroDetail names kinds 1 to 3.
     */
    byte[] weaponKind;
    String[] itemNames;
    byte[] itemBonus;
    int[] itemPrice;
    private int pendingIndex;
    /**
     * 1-based list position on most town pages, so the item id is selected − 1. The altar and its
     * revive prompt use it as a 0-based hero index instead.
     */
    private int selected;
    private int accentColor;
    private int dimColor;
    /**
     * Number of entries at which the current list wraps.
     */
    private int listCount;
    /**
     * Party size. loadStage forces it to 2, and the per-hero arrays are sized from it in the
     * constructor.
     */
    public int partyCount;
    public String[] classNames;
    public String[] heroNames;
    private int activeHero;
    /**
     * Order in which heroes act this round, as hero indices. turnIndex is the position of the one
     * acting, and −1 means a round is about to start.
     */
    private byte[] turnOrder;
    private byte turnIndex;
    /**
     * The party, hero i being heroNames[i]; classId 0 is the swordsman and 1 the archer.
     */
    private SpriteState[] heroes;
    /**
     * Item ids each hero has bought. Each item's bonus was added to attack or defense at purchase,
     * so the bag and the stats must change together.
     */
    private IntList[] heroBags;
    /**
     * Potion ids owned by the party, one list shared by all heroes.
     */
    private IntList potionBag;
    private SpriteState[] enemies;
    /**
     * Enemy indices, or hero indices for the heal, that the current attack or spell may hit;
     * filled by collectEnemyTargets or collectHeroTargets.
     */
    private IntList targetList;
    /**
     * Hero indices the current enemy can hit, filled by collectHeroesInReach.
     */
    private IntList reachList;
    /**
     * Index of the chosen target in enemies, or in heroes for the heal; −1 until one is chosen.
     */
    private int targetIndex;
    /**
     * Units whose death effect is still to play. drawScene removes the head of the queue after its
     * third frame.
     */
    private IntList effectQueue;
    private byte drawCount;
    /**
     * Visible units sorted by y for drawing. Entries below 100 are enemy indices and entries of
     * 100 and up are hero index + 100; drawCount of the 24 slots are in use.
     */
    private byte[] drawOrder;

    private Image selectImage;
    private Image roleListImage;
    private Image elementImage;
    private Image rectImage;
    private Image attackImage;
    private Image conjuryImage;
    private Image bombImage;
    private Image houseImage;
    private Image cursorImage;
    private Image fillImage;
    private Image borderImage;
    private Image m1Image;
    private Image m2Image;
    private Image m3Image;
    private Image m4Image;
    private Image mRectImage;
    private Image heroImageA;
    private Image heroImageB;
    private Image enemyImageA;

    private SpriteSheet roleSprites;
    private SpriteSheet fieldSprites;
    private SpriteSheet attackFx;
    private SpriteSheet conjuryFx;
    private SpriteSheet bombFx;
    private SpriteSheet[] heroSprites;
    private SpriteSheet[] enemySprites;
    private SpriteSheet[] menuSprites;

    /**
     * Map rows of four shorts: type, x, y and sprite frame. Type 1 is drawn with houseImage and
     * every other type with fieldSprites.
     */
    public short[][] mapObjects;
    /**
     * Only the first objectCount map rows block movement in isFreeCell, so it must not exceed the
     * row count; loadMap reads it from the map file.
     */
    private int objectCount;
    private RecordStore store;
    /**
     * Countdown of the running animation in ticks. keyReleased ignores most battle keys until it
     * reaches 0.
     */
    private int actionTimer;

    public GameCanvas(EmpireMessager midlet) {
        this.message = "";
        this.stageNo = 1;
        this.turn = 0;
        this.gold = 1000;
        this.reward = 0;
        // −3 starts the canvas on the intro.
        this.screenState = -3;
        this.enemyTurn = false;
        this.saveNote = "";
        this.actorIndex = 0;
        this.cursorPos = new int[]{0, 0};
        this.savedPos = new int[]{0, 0};
        this.nextScreen = 0;
        this.menuIndex = 1;
        this.scrollOffset = 0;
        this.enemyIndex = 0;
        this.inAttack = false;
        this.attackRange = 2;
        this.diamondRange = false;
        this.magicType = 0;
        this.magicActive = false;
        this.targetSlot = 0;
        this.levelUpPending = false;
        this.showStatus = false;
        this.inMenu = false;
        this.menuMode = 0;
        this.menuCursor = 1;
        this.menuCount = 0;
        this.battleActive = false;
        this.animStep = 0;
        this.animType = 0;
        this.flashFrame = 1;
        this.showRange = false;
        this.moveDirs = new int[8];
        this.pathIndex = 0;
        this.pathLength = 0;
        this.pathOpen = true;
        this.pathPoints = new int[8][2];
        this.pathStep = 0;
        this.pathSize = 0;
        this.side = 1;
        this.heroCursor = 1;
        // The potion arrays below are parallel: entry i of each describes potion i.
        this.healType = new int[]{1, 1, 2, 2};
        this.potionNames = new String[]{"小疗伤药", "大疗伤药", "小魔法药", "大魔法药"};
        this.potionEffect = new int[]{10, 30, 10, 30};
        this.potionPrice = new int[]{30, 100, 40, 120};
        // The item arrays are parallel too; entry i of weaponKind, itemNames, itemBonus and
        // itemPrice describes item i.
        this.weaponKind = new byte[]{1, 2, 3, 4, 1, 1, 1, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
        this.itemNames = new String[]{"巨厥剑", "硬皮头", "硬皮铠", "防御披风", "巨人弓", "元素杖", "巫矛",
                "斩龙剑", "黑铁头", "黑铁铠", "勇者披风", "食骨弓", "怒风头", "怒风铠", "付火披风", "雷神杖", "审判之盔",
                "审判之铠", "魔纹披风", "远古战矛", "远古战盔", "远古战铠", "混沌披风"};
        this.itemBonus = new byte[]{4, 1, 2, 1, 4, 3, 4, 7, 2, 4, 2, 8, 2, 3, 2, 6, 2, 4, 2, 8, 2, 4, 2};
        this.itemPrice = new int[]{120, 80, 150, 80, 100, 100, 100, 200, 250, 300, 200, 200, 250, 250, 200, 200, 200, 300, 250, 230, 250, 350, 300};
        this.selected = 1;
        this.accentColor = 0xFF0000;
        this.dimColor = 0x999999;
        this.listCount = 6;
        this.partyCount = 2;
        this.classNames = new String[]{"剑士", "弓箭手"};
        this.heroNames = new String[]{"迪亚", "希莉亚"};
        this.activeHero = 0;
        // turnOrder has one slot per hero, so partyCount must not grow past its value here.
        this.turnOrder = new byte[this.partyCount];
        this.turnIndex = 0;
        this.targetIndex = -1;
        this.drawCount = 0;
        this.heroSprites = new SpriteSheet[this.partyCount];
        this.enemySprites = new SpriteSheet[1];
        this.menuSprites = new SpriteSheet[5];
        // Default count of blocking map rows, replaced by loadMap.
        this.objectCount = 184;
        this.actionTimer = 0;
        this.midlet = midlet;
        // initGame sizes the hero arrays from partyCount, so it runs after partyCount is set. It
        // also loads the menu images and sets the starting hero stats.
        initGame();
        this.introTimer = 0;
    }

    public boolean loadMap() {
        DataInputStream in;
        int mapCount;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("map").append(Integer.toString(this.stageNo)).toString()));
            // The resource map<stageNo> holds an int row count, an int count of blocking rows,
            // then four shorts per row.
            mapCount = in.readInt();
            this.objectCount = in.readInt();
            // The old rows are dropped and collected before the new array is allocated, so both
            // never need to fit in memory at once.
            this.mapObjects = null;
            System.gc();
            this.mapObjects = new short[mapCount][4];
            for (int i = 0; i < mapCount; i++) {
                this.mapObjects[i][0] = in.readShort();
                this.mapObjects[i][1] = in.readShort();
                this.mapObjects[i][2] = in.readShort();
                this.mapObjects[i][3] = in.readShort();
            }
            in.close();
            return true;
        } catch (Exception e) {
            // Any read error returns false; mapObjects may then hold a partly filled array.
            return false;
        }
    }

    public boolean loadStage() {
        DataInputStream in;
        int unitCount;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("stage").append(Integer.toString(this.stageNo)).toString()));
            // The resource stage<stageNo> holds an int that is then ignored, x, y and facing for
            // each hero, 18 skipped bytes, an enemy count and one record per enemy.
            this.partyCount = in.readInt();
            // The party size is fixed at 2 whatever the file holds.
            this.partyCount = 2;
            for (int i = 0; i < this.partyCount; i++) {
                // Each hero's file position is shifted by a fixed offset of its own before it is
                // stored.
                if (i == 0) {
                    this.heroes[i].startX = in.readInt() + 7;
                    this.heroes[i].startY = in.readInt() + 12;
                } else if (i == 1) {
                    this.heroes[i].startX = in.readInt() - 5;
                    this.heroes[i].startY = in.readInt() + 9;
                }
                this.heroes[i].facing = in.readByte();
            }
            // The 18 bytes after the hero entries are skipped unread.
            in.skip(18);
            unitCount = in.readInt();
            this.enemies = null;
            System.gc();
            this.enemies = new SpriteState[unitCount];
            for (int i = 0; i < unitCount; i++) {
                this.enemies[i] = new SpriteState();
                this.enemies[i].startX = in.readInt();
                this.enemies[i].startY = in.readInt();
                this.enemies[i].facing = in.readByte();
                this.enemies[i].active = in.readBoolean();
                this.enemies[i].attack = in.readInt();
                this.enemies[i].level = in.readByte();
                this.enemies[i].maxHp = in.readInt();
                this.enemies[i].maxMp = in.readInt();
                this.enemies[i].moveRange = in.readInt();
                this.enemies[i].defense = in.readInt();
                this.enemies[i].exp = in.readInt();
                this.enemies[i].classId = in.readByte();
                // Enemy records carry no current hit points or magic; both start at their maxima.
                this.enemies[i].hp = this.enemies[i].maxHp;
                this.enemies[i].mp = this.enemies[i].maxMp;
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void initHeroes() {
        // Both heroes start at level 1. Hero 0 is class 0 and hero 1 class 1, which decides the
        // adjacency rule in collectEnemyTargets and drawAttackRange.
        this.heroes[0].configure(0, 0, 12, 6, 30, 5, 4, 0);
        this.heroes[0].classId = 0;
        this.heroes[0].level = 1;
        this.heroes[1].configure(0, 0, 12, 6, 28, 4, 0, 0);
        this.heroes[1].classId = 1;
        this.heroes[1].level = 1;
        // paint and keyReleased call dialogTitle.length() on the battle page, so these must hold
        // empty strings rather than null.
        this.dialogTitle = "";
        this.dialogBody = "";
    }

    public void initGame() {
        // Each hero gets its own SpriteState and bag. The shared lists are created once here and
        // are only cleared later.
        this.heroBags = new IntList[this.partyCount];
        this.heroes = new SpriteState[this.partyCount];
        for (int i = 0; i < this.partyCount; i++) {
            this.heroes[i] = new SpriteState();
            this.heroBags[i] = new IntList();
        }
        this.potionBag = new IntList();
        this.targetList = new IntList(5);
        this.reachList = new IntList(4);
        this.effectQueue = new IntList(5);
        this.dialogue = new DialogueTable();
        // Twenty-four slots cap how many visible units drawScene can sort and draw.
        this.drawOrder = new byte[24];
        this.drawCount = 0;
        loadImages();
        // Images load before the hero stats are set.
        initHeroes();
    }

    public boolean atExit() {
        // Converts hero 0's position to the box offsets isFreeCell uses, then tests overlap with
        // map rows 238 to 251, so the loaded map must hold at least 252 rows. A row matches when
        // its x lies in [heroX, heroX + 15] and its y + 15 in [heroY, heroY + 11].
        int heroX = this.heroes[0].startX - 9;
        int heroY = this.heroes[0].startY + 23;
        for (int i = 238; i < 252; i++) {
            if (heroX <= this.mapObjects[i][1] && heroX + 49 >= this.mapObjects[i][1] + this.cellW && heroY <= this.mapObjects[i][2] + 15 && heroY + 27 >= this.mapObjects[i][2] + 15 + this.cellH) {
                return true;
            }
        }
        return false;
    }

    public boolean allEnemiesDead() {
        // Any active enemy means the fight goes on; an empty enemy array counts as all dead.
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].active) {
                return false;
            }
        }
        return true;
    }

    public boolean isVictory() {
        // On stage 1 a hero-0 position that atExit accepts wins by round 20, and any stage is won
        // once no enemy is active. Both wins clear the message and any pending level-up notice, so
        // that notice is never shown.
        if (this.stageNo == 1 && atExit() && this.turn <= 20) {
            this.message = "";
            this.levelUpPending = false;
            return true;
        } else if (allEnemiesDead()) {
            this.message = "";
            this.levelUpPending = false;
            return true;
        } else {
            return false;
        }
    }

    public boolean isDefeat() {
        // With hero 0 alive, the battle is lost only on stage 1 after round 20. With hero 0 dead
        // it is lost at once, except on stage 2, where it is lost only when the last hero, index
        // partyCount − 1, is dead too.
        if (this.heroes[0].active) {
            if (this.stageNo == 1 && this.turn > 20) {
                return true;
            }
        } else if (this.stageNo != 2) {
            return true;
        } else {
            if (!this.heroes[this.partyCount - 1].active) {
                return true;
            }
        }
        return false;
    }

    public void resetTurn() {
        // Restores the natural order 0, 1 and puts the first hero in front.
        this.activeHero = this.turnIndex = 0;
        for (int i = 0; i < this.partyCount; i++) {
            this.turnOrder[i] = (byte) i;
        }
    }

    public boolean saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The store keeps three fixed records: 1 holds battle and turn state, 2 heroes and
            // bags, 3 enemies. They are replaced with setRecord, so they must already exist.
            this.store = RecordStore.openRecordStore("dragdata", true);
            try {
                // A new store first gets three placeholder records, which the record store numbers
                // 1, 2 and 3, and is then reopened before the real data is written.
                if (this.store.getNumRecords() == 0) {
                    out.writeShort(0);
                    byte[] data = bytes.toByteArray();
                    for (int i = 0; i < 3; i++) {
                        this.store.addRecord(data, 0, data.length);
                    }
                    bytes.reset();
                    this.store.closeRecordStore();
                    this.store = RecordStore.openRecordStore("dragdata", true);
                }
                this.store.enumerateRecords(null, null, false);
                int index = 0;
                bytes.reset();
                index = 1;
                // The enemy count goes first so loadGame can size the enemy array before it reads
                // record 3. Every field below must keep the order in which loadGame reads it.
                out.writeInt(this.enemies.length);
                out.writeInt(this.stageNo);
                out.writeInt(this.turn);
                out.writeInt(this.gold);
                out.writeInt(this.reward);
                out.writeInt(this.screenState);
                out.writeInt(this.viewX);
                out.writeInt(this.viewY);
                out.writeInt(this.viewRight);
                out.writeInt(this.viewBottom);
                out.writeBoolean(this.enemyTurn);
                out.writeInt(this.actorIndex);
                out.writeInt(this.cursorPos[0]);
                out.writeInt(this.cursorPos[1]);
                out.writeInt(this.savedPos[0]);
                out.writeInt(this.savedPos[1]);
                out.writeInt(this.activeHero);
                // turnOrder is written as partyCount bytes, one per hero.
                for (int i = 0; i < this.partyCount; i++) {
                    out.writeByte(this.turnOrder[i]);
                }
                out.writeByte(this.turnIndex);
                out.writeUTF(this.saveNote);
                byte[] data = bytes.toByteArray();
                this.store.setRecord(index, data, 0, data.length);
                bytes.reset();
                index = 2;
                for (int i = 0; i < this.partyCount; i++) {
                    out.writeInt(this.heroes[i].startX);
                    out.writeInt(this.heroes[i].startY);
                    out.writeByte(this.heroes[i].facing);
                    out.writeBoolean(this.heroes[i].active);
                    out.writeInt(this.heroes[i].attack);
                    out.writeByte(this.heroes[i].level);
                    out.writeInt(this.heroes[i].maxHp);
                    out.writeInt(this.heroes[i].maxMp);
                    out.writeInt(this.heroes[i].moveRange);
                    out.writeInt(this.heroes[i].hp);
                    out.writeInt(this.heroes[i].mp);
                    out.writeInt(this.heroes[i].defense);
                    out.writeInt(this.heroes[i].exp);
                    out.writeByte(this.heroes[i].classId);
                }
                // Bags are stored length-first: the potion count and ids, then for each hero its
                // item count and ids.
                out.writeInt(this.potionBag.size());
                for (int i = 0; i < this.potionBag.size(); i++) {
                    out.writeInt(this.potionBag.get(i));
                }
                for (int i = 0; i < this.partyCount; i++) {
                    out.writeInt(this.heroBags[i].size());
                    for (int j = 0; j < this.heroBags[i].size(); j++) {
                        out.writeInt(this.heroBags[i].get(j));
                    }
                }
                data = bytes.toByteArray();
                this.store.setRecord(index, data, 0, data.length);
                bytes.reset();
                index = 3;
                // Enemy records here add current hp and mp between moveRange and defense, unlike
                // the stage file.
                for (int i = 0; i < this.enemies.length; i++) {
                    out.writeInt(this.enemies[i].startX);
                    out.writeInt(this.enemies[i].startY);
                    out.writeByte(this.enemies[i].facing);
                    out.writeBoolean(this.enemies[i].active);
                    out.writeInt(this.enemies[i].attack);
                    out.writeByte(this.enemies[i].level);
                    out.writeInt(this.enemies[i].maxHp);
                    out.writeInt(this.enemies[i].maxMp);
                    out.writeInt(this.enemies[i].moveRange);
                    out.writeInt(this.enemies[i].hp);
                    out.writeInt(this.enemies[i].mp);
                    out.writeInt(this.enemies[i].defense);
                    out.writeInt(this.enemies[i].exp);
                    out.writeByte(this.enemies[i].classId);
                }
                data = bytes.toByteArray();
                this.store.setRecord(index, data, 0, data.length);
                out.close();
                this.store.closeRecordStore();
                return true;
            } catch (IOException e) {
                // A write error closes the store and reports failure without touching game state.
                this.store.closeRecordStore();
                this.store = null;
                return false;
            } catch (RecordStoreException e) {
                // A store error while writing closes the store and is passed on to the outer
                // handler, which returns false.
                this.store.closeRecordStore();
                throw e;
            }
        } catch (RecordStoreException e) {
            this.store = null;
            return false;
        }
    }

    public boolean loadGame() {
        int unitCount = 0;
        try {
            // Opening with create set makes an empty store on first use, and an empty store means
            // no save exists.
            this.store = RecordStore.openRecordStore("dragdata", true);
            if (this.store.getNumRecords() == 0) {
                this.store.closeRecordStore();
                return false;
            }
            this.store.enumerateRecords(null, null, false);
            int index = 0;
            try {
                byte[] data = this.store.getRecord(1);
                if (data != null) {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    unitCount = in.readInt();
                    // stageNo is read before setupBattle so the reset fits the saved stage. The
                    // fields read after it overwrite setupBattle's defaults; on stage 1
                    // setupBattle also clears bags and resets gold, which this record and record 2
                    // then refill.
                    this.stageNo = in.readInt();
                    setupBattle();
                    this.turn = in.readInt();
                    this.gold = in.readInt();
                    this.reward = in.readInt();
                    this.screenState = in.readInt();
                    this.viewX = in.readInt();
                    this.viewY = in.readInt();
                    this.viewRight = in.readInt();
                    this.viewBottom = in.readInt();
                    this.enemyTurn = in.readBoolean();
                    this.actorIndex = in.readInt();
                    this.cursorPos[0] = in.readInt();
                    this.cursorPos[1] = in.readInt();
                    this.savedPos[0] = in.readInt();
                    this.savedPos[1] = in.readInt();
                    this.activeHero = in.readInt();
                    for (int i = 0; i < this.partyCount; i++) {
                        this.turnOrder[i] = in.readByte();
                    }
                    this.turnIndex = in.readByte();
                    this.saveNote = in.readUTF();
                    in.close();
                    this.enemies = null;
                    System.gc();
                    // The enemy array is resized here to the saved count, and record 3 fills it.
                    this.enemies = new SpriteState[unitCount];
                }
                data = this.store.getRecord(2);
                if (data != null) {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    for (int i = 0; i < this.partyCount; i++) {
                        this.heroes[i].startX = in.readInt();
                        this.heroes[i].startY = in.readInt();
                        this.heroes[i].facing = in.readByte();
                        this.heroes[i].active = in.readBoolean();
                        this.heroes[i].attack = in.readInt();
                        this.heroes[i].level = in.readByte();
                        this.heroes[i].maxHp = in.readInt();
                        this.heroes[i].maxMp = in.readInt();
                        this.heroes[i].moveRange = in.readInt();
                        this.heroes[i].hp = in.readInt();
                        this.heroes[i].mp = in.readInt();
                        this.heroes[i].defense = in.readInt();
                        this.heroes[i].exp = in.readInt();
                        this.heroes[i].classId = in.readByte();
                    }
                    // shopCount is the number of potions in potionBag.
                    int shopCount = in.readInt();
                    this.potionBag.clear();
                    for (int i = 0; i < shopCount; i++) {
                        this.potionBag.add(in.readInt());
                    }
                    for (int i = 0; i < this.partyCount; i++) {
                        int bagCount = in.readInt();
                        this.heroBags[i].clear();
                        for (int j = 0; j < bagCount; j++) {
                            this.heroBags[i].add(in.readInt());
                        }
                    }
                    in.close();
                }
                data = this.store.getRecord(3);
                if (data != null) {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    // Relies on record 1 having set unitCount and allocated the array.
                    for (int i = 0; i < unitCount; i++) {
                        this.enemies[i] = new SpriteState();
                        this.enemies[i].startX = in.readInt();
                        this.enemies[i].startY = in.readInt();
                        this.enemies[i].facing = in.readByte();
                        this.enemies[i].active = in.readBoolean();
                        this.enemies[i].attack = in.readInt();
                        this.enemies[i].level = in.readByte();
                        this.enemies[i].maxHp = in.readInt();
                        this.enemies[i].maxMp = in.readInt();
                        this.enemies[i].moveRange = in.readInt();
                        this.enemies[i].hp = in.readInt();
                        this.enemies[i].mp = in.readInt();
                        this.enemies[i].defense = in.readInt();
                        this.enemies[i].exp = in.readInt();
                        this.enemies[i].classId = in.readByte();
                    }
                    in.close();
                }
                this.store.closeRecordStore();
                System.gc();
                // Map rows come from the stage resource again; they are not part of the save.
                loadMap();
                return true;
            } catch (IOException e) {
                this.store.closeRecordStore();
                return false;
            }
        } catch (RecordStoreException e) {
            this.store = null;
            return false;
        }
    }

    public void newGame() {
        // A new game starts in the town menu of stage 1. enterStage resets everything through
        // setupBattle and loads the stage-1 map and units.
        this.screenState = 0;
        this.menuIndex = 1;
        this.stageNo = 1;
        this.nextScreen = 0;
        enterStage();
        this.nextScreen = 0;
        this.painted = false;
    }

    public void loadImages() {
        try {
            // Only the frame, cursor, selector and portrait images used by menus load here, and
            // battle sprites wait for loadSprites. A failure is printed and leaves the remaining
            // images null.
            this.selectImage = Image.createImage("/res/select.png");
            this.fillImage = Image.createImage("/res/fill.png");
            this.borderImage = Image.createImage("/res/border.png");
            this.roleListImage = Image.createImage("/res/rolelist.png");
            this.roleSprites = SpriteSheet.create(this.roleListImage, 0, 0, 60, 30, 30, 30);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public void loadSprites() {
        try {
            // Runs once: a non-null fieldSprites means the battle sprites are already loaded,
            // which lets the confirm page call this at every battle start.
            System.gc();
            if (this.fieldSprites != null) {
                return;
            }
            this.elementImage = Image.createImage("/res/element.png");
            this.fieldSprites = SpriteSheet.create(this.elementImage, 0, 0, 102, 84, 34, 28);
            this.rectImage = Image.createImage("/res/rect.png");
            this.houseImage = Image.createImage("/res/house.png");
            this.heroImageA = Image.createImage("/res/w_a.png");
            this.heroSprites[0] = SpriteSheet.create(this.heroImageA, 0, 0, 36, 50, 18, 25);
            this.heroImageB = Image.createImage("/res/w_b.png");
            this.heroSprites[1] = SpriteSheet.create(this.heroImageB, 0, 0, 36, 50, 18, 25);
            this.enemyImageA = Image.createImage("/res/e_a.png");
            this.enemySprites[0] = SpriteSheet.create(this.enemyImageA, 0, 0, 36, 50, 18, 25);
            this.cursorImage = Image.createImage("/res/cursor.png");
            this.m1Image = Image.createImage("/res/m1.png");
            this.menuSprites[0] = SpriteSheet.create(this.m1Image, 0, 0, 38, 90, 38, 10);
            this.m2Image = Image.createImage("/res/m2.png");
            this.menuSprites[1] = SpriteSheet.create(this.m2Image, 0, 0, 38, 20, 38, 10);
            this.m3Image = Image.createImage("/res/m3.png");
            this.menuSprites[2] = SpriteSheet.create(this.m3Image, 0, 0, 38, 10, 38, 10);
            this.m4Image = Image.createImage("/res/m4.png");
            this.menuSprites[3] = SpriteSheet.create(this.m4Image, 0, 0, 38, 40, 38, 10);
            this.mRectImage = Image.createImage("/res/m_rect.png");
            this.menuSprites[4] = SpriteSheet.create(this.mRectImage, 0, 0, 144, 13, 48, 13);
            this.attackImage = Image.createImage("/res/attack.png");
            this.attackFx = SpriteSheet.create(this.attackImage, 0, 0, 36, 24, 18, 24);
            this.conjuryImage = Image.createImage("/res/conjury.png");
            this.conjuryFx = SpriteSheet.create(this.conjuryImage, 0, 0, 40, 80, 20, 80);
            this.bombImage = Image.createImage("/res/bomb.png");
            this.bombFx = SpriteSheet.create(this.bombImage, 0, 0, 60, 25, 20, 25);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupBattle() {
        // Clears per-battle flags, the round counter and the reward, and restores the natural turn
        // order.
        this.showRange = false;
        this.pathSize = 0;
        this.inAttack = false;
        this.message = "";
        this.inMenu = false;
        this.enemyTurn = false;
        this.actorIndex = 0;
        this.levelUpPending = false;
        this.drawCount = 0;
        this.turn = 0;
        this.reward = 0;
        resetTurn();
        // Stage 1 is a full restart: bags, potions and lists are emptied, gold goes back to 1000
        // and the heroes are rebuilt. The camera starts three screens right (x 384) at the top.
        if (this.stageNo == 1) {
            for (int i = 0; i < this.partyCount; i++) {
                this.heroBags[i].clear();
            }
            this.potionBag.clear();
            this.targetList.clear();
            this.reachList.clear();
            this.effectQueue.clear();
            this.gold = 1000;
            initHeroes();
            this.bgFrame = 3;
            this.viewX = this.viewWidth * 3;
            this.viewY = 0;
            this.viewRight = this.viewX + this.viewWidth;
            this.viewBottom = this.viewY + this.viewHeight;
        } else {
            // Later stages keep levels and gear but refill hit points and magic; the camera starts
            // at x 384, one screen down.
            for (int i = 0; i < this.partyCount; i++) {
                this.heroes[i].hp = this.heroes[i].maxHp;
                this.heroes[i].mp = this.heroes[i].maxMp;
            }
            this.bgFrame = 1;
            this.viewX = this.viewWidth * 3;
            this.viewY = this.viewHeight;
            this.viewRight = this.viewX + this.viewWidth;
            this.viewBottom = this.viewY + this.viewHeight;
        }
    }

    public void enterStage() {
        // setupBattle runs before loadStage; loadStage then sets the hero positions and facings,
        // so the file's values are the ones kept.
        setupBattle();
        loadMap();
        loadStage();
        // Puts the cursor on the active hero with the usual (x − 9, y + 11) offset.
        this.cursorPos[0] = this.heroes[this.activeHero].startX - 9;
        this.cursorPos[1] = this.heroes[this.activeHero].startY + 11;
    }

    public boolean canEquip(int heroIndex, int itemId) {
        // Allowed item ids by hero index: hero 0 takes 0 to 3, 7 to 10 and 23 to 26; hero 1 takes
        // 1 to 3, 4, 11 to 14 and 27 to 30. For example hero 0 cannot take id 4 and hero 1 cannot
        // take id 0. Indices outside 0 to 3 always get false.
        switch (heroIndex) {
            case 0:
                if ((itemId >= 0 && itemId <= 3)
                        || (itemId >= 7 & itemId <= 10)
                        || (itemId >= 23 && itemId <= 26)) {
                    return true;
                }
                break;
            case 1:
                if ((itemId > 0 && itemId <= 3)
                        || itemId == 4
                        || (itemId >= 11 && itemId <= 14)
                        || (itemId >= 27 && itemId <= 30)) {
                    return true;
                }
                break;
            case 2:
                if ((itemId > 0 && itemId <= 3)
                        || itemId == 5
                        || (itemId >= 15 && itemId <= 18)
                        || (itemId >= 31 && itemId <= 34)) {
                    return true;
                }
                break;
            case 3:
                if ((itemId > 0 && itemId <= 3)
                        || itemId == 6
                        || (itemId >= 19 && itemId <= 22)
                        || (itemId >= 35 && itemId <= 38)) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Matches a cursor placed on a unit listed in targetList: cursor x between x - 10 and x - 5,
     * and cursor y at least y + 7. The centred cursor at (x - 9, y + 11) passes. On a match it
     * sets targetIndex as a side effect.
     */
    private boolean cursorOnTarget(SpriteState[] units) {
        // Targets are tried in targetList order and the first that passes wins.
        for (int i = 0; i < this.targetList.size(); i++) {
            if (cursorPos[0] <= units[this.targetList.get(i)].startX - 5
                    && cursorPos[0] + 39 >= units[this.targetList.get(i)].startX - 5 + this.cellW
                    && cursorPos[1] >= units[this.targetList.get(i)].startY
                    && cursorPos[1] + 18 >= units[this.targetList.get(i)].startY + 25) {
                this.targetIndex = this.targetList.get(i);
                return true;
            }
        }
        return false;
    }

    public boolean canAttackEnemy() {
        return cursorOnTarget(this.enemies);
    }

    /**
     * Same cursor test as canAttackEnemy, applied to the heroes in targetList; targetIndex becomes
     * a hero index.
     */
    public boolean canHealAlly() {
        return cursorOnTarget(this.heroes);
    }

    public boolean isFreeCell(int x, int y) {
        // Box test in cursor coordinates against the first objectCount map rows. A row blocks when
        // its x lies in [x, x + 15] and its y + 15 in [y, y + 11].
        for (int i = 0; i < this.objectCount; i++) {
            if (x <= this.mapObjects[i][1] && x + 49 >= this.mapObjects[i][1] + this.cellW
                    && y <= this.mapObjects[i][2] + 15 && y + 27 >= this.mapObjects[i][2] + 15 + this.cellH) {
                return false;
            }
        }
        // An active enemy blocks when its position is within 20 px across and 12 px vertically of
        // (x, y).
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].active && x <= this.enemies[i].startX + 20 && x >= this.enemies[i].startX - 20
                    && y <= this.enemies[i].startY + 12 && y >= this.enemies[i].startY - 12) {
                return false;
            }
        }
        for (int i = 0; i < this.heroes.length; i++) {
            if (!this.heroes[i].active && x <= this.heroes[i].startX + 20 && x >= this.heroes[i].startX - 20
                    && y <= this.heroes[i].startY + 12 && y >= this.heroes[i].startY - 12) {
                return false;
            }
        }
        return true;
    }

    public boolean collectHeroTargets(int heroIndex) {
        this.targetList.clear();
        for (int i = 0; i < this.partyCount; i++) {
            if (this.heroes[i].active) {
                // Only exact diagonals count: the x and y step counts, rounded as in
                // collectEnemyTargets, must be equal and within attackRange, and the hero must be
                // wounded. The caster itself counts at distance 0 when wounded, and a party at
                // full health yields no target.
                int dx = (Math.abs(this.heroes[i].startX - this.heroes[heroIndex].startX) + 5) / stepX;
                if (dx == (Math.abs(this.heroes[i].startY - this.heroes[heroIndex].startY) + 3) / stepY
                        && dx <= this.attackRange && this.heroes[i].hp < this.heroes[i].maxHp) {
                    this.targetList.add(i);
                }
            }
        }
        if (this.targetList.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Fills targetList with living enemies that the active hero can reach from (originX, originY).
     * Pixel offsets become grid steps with a small tolerance: dx = (|Δx| + 5) / 17 and dy = (|Δy|
     * + 3) / 8. One diagonal step (17, 8) gives 1 and 1; two steps (34, 16) give 2 and 2. With
     * diamondRange only the four diagonals count (dx == dy). Otherwise the whole square up to
     * attackRange counts, except that a class 1 hero cannot hit the adjacent diagonal cells.
     * Returns whether any target was found.
     */
    public boolean collectEnemyTargets(int originX, int originY) {
        this.targetList.clear();
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].active) {
                int dx = (Math.abs(this.enemies[i].startX - originX) + 5) / stepX;
                int dy = (Math.abs(this.enemies[i].startY - originY) + 3) / stepY;
                if (this.diamondRange) {
                    if (dx == dy && dx <= this.attackRange && dy <= this.attackRange) {
                        this.targetList.add(i);
                    }
                } else if (dx <= this.attackRange && dy <= this.attackRange) {
                    // The two counts can sum to 2 × attackRange only when each equals attackRange,
                    // so the far corners of the square are always included. With range 2, an enemy
                    // 34 px across and 16 px down gives (2, 2) and is a target.
                    if (dx + dy == this.attackRange * 2) {
                        if (dx == dy) {
                            this.targetList.add(i);
                        }
                    } else {
                        if (this.heroes[this.activeHero].classId == 1) {
                            if (!(dx == 1 && dy == 1)) {
                                this.targetList.add(i);
                            }
                        } else {
                            this.targetList.add(i);
                        }
                    }
                }
            }
        }
        if (this.targetList.size() == 0) {
            return false;
        }
        return true;
    }

    public void startAttack() {
        this.magicActive = false;
        // Reach is chosen by hero index, not by class: hero 0 reaches 1 step and hero 1 reaches 2;
        // indices 2 and 3 have entries of their own.
        switch (this.activeHero) {
            case 0:
                this.attackRange = 1;
                this.diamondRange = false;
                break;
            case 1:
                this.attackRange = 2;
                this.diamondRange = false;
                break;
            case 2:
                this.attackRange = 1;
                this.diamondRange = false;
                break;
            case 3:
                this.attackRange = 2;
                this.diamondRange = true;
                break;
        }
        // On success the camera and cursor jump to the first target and any drawn path is cleared.
        // The player then aims with the cursor and confirms in handleBattleKey.
        if (collectEnemyTargets(this.heroes[this.activeHero].startX, this.heroes[this.activeHero].startY)) {
            clampCamera(this.enemies[this.targetList.get(0)].startX, this.enemies[this.targetList.get(0)].startY);
            this.cursorPos[0] = this.enemies[this.targetList.get(0)].startX - 9;
            this.cursorPos[1] = this.enemies[this.targetList.get(0)].startY + 11;
            this.inMenu = false;
            this.pathOpen = false;
            this.pathSize = 0;
            this.pathStep = 0;
            this.pathLength = 0;
            this.pathIndex = 0;
            this.flashFrame = 0;
            this.inAttack = true;
        } else {
            this.message = "攻击范围内没有敌人";
        }
    }

    public void focusEnemy(int enemyIndex) {
        // After centring, if the enemy lies less than 138 px below the top of the view, viewY is
        // set to the enemy's y − 138, floored at 0. An enemy at y 200 whose centred view starts at
        // 136 therefore gets viewY 62.
        clampCamera(this.enemies[enemyIndex].startX, this.enemies[enemyIndex].startY);
        if (this.enemies[enemyIndex].startY - this.viewY - 138 < 0) {
            if (this.enemies[enemyIndex].startY - 138 > 0) {
                this.viewY = this.enemies[enemyIndex].startY - 138;
            } else {
                this.viewY = 0;
            }
            this.viewBottom = this.viewY + this.viewHeight;
        }
        this.cursorPos[0] = this.enemies[enemyIndex].startX - 9;
        this.cursorPos[1] = this.enemies[enemyIndex].startY + 11;
    }

    /**
     * Spell table by magicType. Spell 0 needs 4 magic, diagonal range 3. Spell 1 needs 8, range 4.
     * Spell 2 needs 5, range 4. Spell 3 needs 3, range 3. Spell 4 (heal) needs 3, range 1.
     * flashFrame is each spell's first effect frame. Magic (mp) is only checked here
     * and is deducted in updateAnimation once the spell resolves.
     */
    public void castMagic() {
        this.magicActive = true;
        // Each cast restarts at the first target.
        this.targetSlot = 0;
        switch (this.magicType) {
            case 0:
                if (this.heroes[this.activeHero].mp >= 4) {
                    this.attackRange = 3;
                    this.diamondRange = true;
                    this.flashFrame = 0;
                } else {
                    this.magicActive = false;
                    this.message = "魔法力不够,无法施展圣剑魔法!";
                }
                break;
            case 1:
                if (this.heroes[this.activeHero].mp >= 8) {
                    this.attackRange = 4;
                    this.diamondRange = false;
                    this.flashFrame = 8;
                } else {
                    this.magicActive = false;
                    this.message = "魔法力不够,无法施展落雷魔法!";
                }
                break;
            case 2:
                if (this.heroes[this.activeHero].mp >= 5) {
                    this.attackRange = 4;
                    this.diamondRange = false;
                    this.flashFrame = 4;
                } else {
                    this.magicActive = false;
                    this.message = "魔法力不够,无法施展雷电魔法!";
                }
                break;
            case 3:
                if (this.heroes[this.activeHero].mp >= 3) {
                    this.attackRange = 3;
                    this.diamondRange = false;
                    this.flashFrame = 6;
                } else {
                    this.magicActive = false;
                    this.message = "魔法力不够,无法施展火球魔法!";
                }
                break;
            case 4:
                if (this.heroes[this.activeHero].mp >= 3) {
                    this.attackRange = 1;
                    this.diamondRange = false;
                    this.flashFrame = 2;
                } else {
                    this.magicActive = false;
                    this.message = "魔法力不够,无法施展治愈魔法!";
                }
                break;
        }
        if (this.magicActive) {
            // The heal looks for wounded heroes around the caster; every other spell looks for
            // enemies from the caster's position.
            if (this.magicType == 4) {
                if (collectHeroTargets(this.activeHero)) {
                    this.inMenu = false;
                    this.pathOpen = false;
                    this.pathSize = 0;
                    this.pathStep = 0;
                    this.pathLength = 0;
                    this.pathIndex = 0;
                    this.inAttack = true;
                } else {
                    this.message = "魔法范围内没有需要治疗的英雄";
                }
            } else {
                if (collectEnemyTargets(this.heroes[this.activeHero].startX, this.heroes[this.activeHero].startY)) {
                    // The camera centres on the first target, which targetIndex then names.
                    focusEnemy(this.targetList.get(0));
                    this.inMenu = false;
                    this.pathOpen = false;
                    this.pathSize = 0;
                    this.pathStep = 0;
                    this.pathLength = 0;
                    this.pathIndex = 0;
                    this.inAttack = true;
                    this.targetIndex = this.targetList.get(this.targetSlot);
                    // Spells 0 and 1 need no aiming: they start at once, and updateAnimation walks
                    // through every target in targetList. Spells 2 and 3 wait for the player to
                    // put the cursor on one enemy and confirm.
                    if (this.magicType < 2) {
                        this.actionTimer = 0;
                        this.animType = 2;
                        this.battleActive = true;
                    }
                } else {
                    this.message = "魔法范围内没有人员";
                }
            }
        }
    }

    public void clampCamera(int worldX, int worldY) {
        // The camera centres on the point, then is clamped to the map. x stops at 0 on the left,
        // and y stays between 0 and 256 so the view remains within three screens (384 px) of
        // height.
        this.viewX = worldX - this.centerX;
        if (this.viewX < 0) {
            this.viewX = 0;
        }
        this.viewRight = this.viewX + this.viewWidth;
        if (this.viewRight > this.viewWidth * 3 + 50) {
            this.viewX = cursorPos[0] - 64 <= this.viewWidth * 3 ? cursorPos[0] - 64 : this.viewWidth * 2 + 96;
            this.viewRight = this.viewX + this.viewWidth;
        }
        this.viewY = worldY - this.centerY;
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        this.viewBottom = this.viewY + this.viewHeight;
        // Example: worldY 350 gives viewY 286, whose bottom edge 414 lies past 384, so viewY
        // becomes 256.
        if (this.viewBottom > this.viewHeight * 3) {
            this.viewY = this.viewHeight * 2;
            this.viewBottom = this.viewY + this.viewHeight;
        }
    }

    public void centerOnHero() {
        // Centres the camera on the active hero and puts the cursor on it.
        clampCamera(this.heroes[this.activeHero].startX, this.heroes[this.activeHero].startY);
        this.cursorPos[0] = this.heroes[this.activeHero].startX - 9;
        this.cursorPos[1] = this.heroes[this.activeHero].startY + 11;
    }

    public void selectHero() {
        // Starts a fresh path for the hero and records its position in savedPos so the undo key
        // can put it back.
        this.pathOpen = true;
        this.pathSize = 0;
        this.pathStep = 0;
        this.pathLength = 0;
        this.pathIndex = 0;
        this.actorIndex = this.activeHero;
        this.savedPos[0] = this.heroes[this.activeHero].startX;
        this.savedPos[1] = this.heroes[this.activeHero].startY;
        centerOnHero();
        // Opens the main action menu on its first entry.
        this.inMenu = true;
        this.menuMode = 0;
        this.menuCursor = 1;
    }

    public void nextTurn() {
        // A prompt from an earlier wait is dropped; it is set again below if this call has to wait
        // too.
        this.pendingPrompt = false;
        // A level-up shows its message and returns without passing the turn. run calls nextTurn
        // again when the message expires, with levelUpPending cleared, and the turn then passes.
        if (this.levelUpPending) {
            if (this.activeHero < this.partyCount && this.activeHero >= 0) {
                this.message = new StringBuffer().append("恭喜你升级为").append(Integer.toString(this.heroes[this.activeHero].level)).append("级").append(this.classNames[this.activeHero]).toString();
                return;
            }
        } else if (this.message.length() > 0) {
            // Any other visible message also delays the turn; pendingPrompt makes run call
            // nextTurn once the message clears.
            this.pendingPrompt = true;
            return;
        }
        // While heroes are left in this round, turnIndex advances. Moving from −1 to 0 starts a
        // new round: the order is reset and the round count raised and announced.
        if (this.turnIndex < this.partyCount - 1) {
            this.turnIndex++;
            if (this.turnIndex == 0) {
                resetTurn();
                this.turn++;
                this.message = new StringBuffer().append("第").append(Integer.toString(this.turn)).append("回合").toString();
                this.enemyTurn = false;
            }
            // A living hero gets its menu.
            this.activeHero = this.turnOrder[this.turnIndex];
            if (this.heroes[this.activeHero].active) {
                selectHero();
            } else {
                // A dead hero is skipped. The loop sets i to 7 at the first living hero, and the
                // loop's own increment makes it 8, so i == 8 means someone is alive and the next
                // hero is tried. Otherwise i ends at partyCount and the game-over page (80) shows.
                int i;
                for (i = 0; i < this.partyCount; i++) {
                    if (this.heroes[i].active) {
                        i = 7;
                    }
                }
                if (i == 8) {
                    nextTurn();
                } else {
                    this.nextScreen = 80;
                    this.painted = false;
                }
            }
        } else {
            // All heroes have acted, so the enemy phase starts with enemy 0.
            this.levelUpPending = false;
            this.message = "";
            this.enemyIndex = 0;
            this.enemyTurn = true;
            this.inMenu = false;
            this.magicActive = false;
            this.painted = false;
            enemyAct();
        }
    }

    public boolean buildPath() {
        // Needs at least one drawn point and a last point that differs from the hero's cell;
        // otherwise there is nothing to walk and false is returned.
        if (this.pathSize < 1) {
            return false;
        } else {
            if (this.pathPoints[this.pathSize - 1][0] == this.heroes[this.activeHero].startX
                    && this.pathPoints[this.pathSize - 1][1] == this.heroes[this.activeHero].startY) {
                return false;
            } else {
                // Each step becomes a direction code from its x change of ±17 and the sign of its
                // y change: left and up is 0, left and down 2, right and down 4, right and up 6.
                // The first step is measured from the hero's position.
                if (this.heroes[this.activeHero].startX - this.stepX == this.pathPoints[0][0]) {
                    if (this.heroes[this.activeHero].startY > this.pathPoints[0][1]) {
                        this.moveDirs[0] = 0;
                    } else {
                        this.moveDirs[0] = 2;
                    }
                } else if (this.heroes[this.activeHero].startX + this.stepX == this.pathPoints[0][0]) {
                    if (this.heroes[this.activeHero].startY > this.pathPoints[0][1]) {
                        this.moveDirs[0] = 6;
                    } else {
                        this.moveDirs[0] = 4;
                    }
                }
                // Each later step is measured from the point before it.
                for (int i = 1; i < this.pathSize; i++) {
                    if (this.pathPoints[i - 1][0] - this.stepX == this.pathPoints[i][0]) {
                        if (this.pathPoints[i - 1][1] > this.pathPoints[i][1]) {
                            this.moveDirs[i] = 0;
                        } else {
                            this.moveDirs[i] = 2;
                        }
                    } else if (this.pathPoints[i - 1][0] + this.stepX == this.pathPoints[i][0]) {
                        if (this.pathPoints[i - 1][1] > this.pathPoints[i][1]) {
                            this.moveDirs[i] = 6;
                        } else {
                            this.moveDirs[i] = 4;
                        }
                    }
                }
                // pathLength steps are now ready for animateHero, starting at step 0.
                this.pathIndex = 0;
                this.pathLength = this.pathSize;
                return true;
            }
        }
    }

    /**
     * Enemy-side counterpart of collectEnemyTargets. It fills reachList with living heroes in
     * range of the current enemy, using that enemy's classId for the adjacent-cell rule. findPath
     * also calls it with projected positions.
     */
    public boolean collectHeroesInReach(int originX, int originY) {
        this.reachList.clear();
        for (int i = 0; i < this.partyCount; i++) {
            if (this.heroes[i].active) {
                int dx = (Math.abs(this.heroes[i].startX - originX) + 5) / stepX;
                int dy = (Math.abs(this.heroes[i].startY - originY) + 3) / stepY;
                if (this.diamondRange) {
                    if (dx == dy && dx <= this.attackRange && dy <= this.attackRange) {
                        this.reachList.add(i);
                    }
                } else if (dx <= this.attackRange && dy <= this.attackRange) {
                    if (dx + dy == this.attackRange * 2) {
                        if (dx == dy) {
                            this.reachList.add(i);
                        }
                    } else {
                        if (this.enemies[this.enemyIndex].classId == 1) {
                            if (!(dx == 1 && dy == 1)) {
                                this.reachList.add(i);
                            }
                        } else {
                            this.reachList.add(i);
                        }
                    }
                }
            }
        }
        if (this.reachList.size() == 0) {
            return false;
        }
        return true;
    }

    public void nextEnemy() {
        // Enemies act in array order. enemyAct calls back here for inactive enemies and for ones
        // that can neither attack nor reach a hero, so skipping runs by recursion.
        this.enemyIndex++;
        if (this.enemies.length > this.enemyIndex) {
            enemyAct();
        } else {
            // After the last enemy the round count is raised only so the turn limit is tested as
            // the next round would see it. If the battle goes on it is lowered again, because
            // nextTurn raises it when turnIndex moves from −1 to 0.
            this.turn++;
            if (isDefeat()) {
                this.message = "";
                this.enemyTurn = false;
                this.battleActive = false;
                this.nextScreen = 80;
                repaint();
                serviceRepaints();
            } else {
                this.turn--;
                this.inMenu = false;
                this.enemyTurn = false;
                this.activeHero = 0;
                this.turnIndex = -1;
                this.battleActive = false;
                this.levelUpPending = false;
                this.message = "";
                nextTurn();
            }
        }
    }

    public void focusReach() {
        // Centres on the first hero in reach and makes it activeHero, which in the enemy phase is
        // the hero under attack; the cursor stays on the acting enemy.
        clampCamera(this.heroes[this.reachList.get(0)].startX, this.heroes[this.reachList.get(0)].startY);
        this.cursorPos[0] = this.enemies[this.enemyIndex].startX - 9;
        this.cursorPos[1] = this.enemies[this.enemyIndex].startY + 11;
        this.activeHero = this.reachList.get(0);
    }

    /**
     * One enemy's action. It attacks if a hero is already in reach; otherwise it walks toward hero
     * 0 until a hero is in reach; otherwise it passes. Inactive enemies are skipped. Class 1
     * enemies reach two steps, all others one.
     */
    public void enemyAct() {
        if (this.enemies[this.enemyIndex].active) {
            switch (this.enemies[this.enemyIndex].classId) {
                case 0:
                    this.attackRange = 1;
                    this.diamondRange = false;
                    break;
                case 1:
                    this.attackRange = 2;
                    this.diamondRange = false;
                    break;
                case 2:
                    this.attackRange = 1;
                    this.diamondRange = false;
                    break;
                case 3:
                    this.attackRange = 1;
                    this.diamondRange = false;
                    break;
            }
            // A hero already in reach is attacked at once: animType 1 with actionTimer 0, which
            // updateAnimation turns into a 12-tick attack.
            if (collectHeroesInReach(this.enemies[this.enemyIndex].startX, this.enemies[this.enemyIndex].startY)) {
                this.pathOpen = false;
                this.pathSize = 0;
                this.pathStep = 0;
                this.pathLength = 0;
                this.pathIndex = 0;
                focusReach();
                this.flashFrame = 0;
                this.inAttack = false;
                this.animType = 1;
                this.actionTimer = 0;
                this.battleActive = true;
            } else if (findPath()) {
                this.animStep = 0;
                this.pathOpen = false;
                this.pathSize = 0;
                this.pathStep = 0;
                focusReach();
                this.actorIndex = this.enemyIndex;
                this.animType = 0;
                // The walk timer covers every step, 9 ticks each plus 3 (see animateHero). When it
                // runs out, updateAnimation attacks the hero that findPath found in reach.
                this.actionTimer = this.pathLength * 9 + 3;
                this.battleActive = true;
            } else {
                this.pathIndex = 0;
                this.pathLength = 0;
                nextEnemy();
            }
        } else {
            nextEnemy();
        }
    }

    public int directionOf(int dx, int dy) {
        // Maps a displacement to a direction code by quadrant, each zero component going to
        // whichever quadrant the comparisons reach first; (0, 0) gives 0. Examples: (34, 16) gives
        // 4 and (−17, 0) gives 2.
        int direction = 0;
        if (dx <= 0 && dy < 0) {
            direction = 0;
        } else if (dx < 0 && dy >= 0) {
            direction = 2;
        } else if (dx >= 0 && dy > 0) {
            direction = 4;
        } else if (dx > 0 && dy <= 0) {
            direction = 6;
        }
        return direction;
    }

    public boolean tryStep(int originX, int originY, int direction) {
        int current = direction;
        // Tries the wanted direction first, then the following codes in the order 0, 2, 4, 6,
        // wrapping, until one leads to a free cell, and writes that code into moveDirs[pathIndex].
        // False means all four directions are blocked.
        do {
            switch (current) {
                case 0:
                    if (isFreeCell(originX - this.stepX, originY - this.stepY)) {
                        this.moveDirs[this.pathIndex] = 0;
                        return true;
                    }
                    break;
                case 2:
                    if (isFreeCell(originX - this.stepX, originY + this.stepY)) {
                        this.moveDirs[this.pathIndex] = 2;
                        return true;
                    }
                    break;
                case 4:
                    if (isFreeCell(originX + this.stepX, originY + this.stepY)) {
                        this.moveDirs[this.pathIndex] = 4;
                        return true;
                    }
                    break;
                case 6:
                    if (isFreeCell(originX + this.stepX, originY - this.stepY)) {
                        this.moveDirs[this.pathIndex] = 6;
                        return true;
                    }
                    break;
            }
            current += 2;
            if (current > 6) {
                current = 0;
            }
        } while (current != direction);
        return false;
    }

    /**
     * Greedy walk for the current enemy toward hero 0, limited to its moveRange.
     * posX and posY hold the planned displacement from the enemy's start. After each step the
     * direction is re-aimed and the projected position is tested for a hero in reach. On success
     * pathLength holds the number of steps and the animation counters are reset. False means no
     * hero came into reach, and the enemy does not move.
     */
    public boolean findPath() {
        int dx = this.heroes[0].startX - this.enemies[this.enemyIndex].startX;
        int dy = this.heroes[0].startY - this.enemies[this.enemyIndex].startY;
        int direction = directionOf(dx, dy);
        this.pathIndex = 0;
        this.pathLength = 0;
        int posX = 0, posY = 0;
        for (int step = 0; step < this.enemies[this.enemyIndex].moveRange; step++) {
            // Free-cell tests use the planned position shifted by (−9, +23), the same box offsets
            // atExit applies to a unit position.
            if (!tryStep(this.enemies[this.enemyIndex].startX + posX - 9, this.enemies[this.enemyIndex].startY + posY + 23, direction)) {
                return false;
            }
            switch (this.moveDirs[this.pathIndex]) {
                case 0:
                    posX -= this.stepX;
                    posY -= this.stepY;
                    break;
                case 2:
                    posX -= this.stepX;
                    posY += this.stepY;
                    break;
                case 4:
                    posX += this.stepX;
                    posY += this.stepY;
                    break;
                case 6:
                    posX += this.stepX;
                    posY -= this.stepY;
                    break;
            }
            // Later steps aim along the total displacement so far rather than at the hero: after
            // one step right and down, (17, 8), the direction stays 4.
            direction = directionOf(posX, posY);
            if (collectHeroesInReach(posX + this.enemies[this.enemyIndex].startX, posY + this.enemies[this.enemyIndex].startY)) {
                // The enemy stops at the first step that brings a hero into reach. With moveRange
                // 3 and a hero in reach after 2 steps, pathIndex is 1 here and pathLength becomes
                // 2.
                this.pathLength = this.pathIndex + 1;
                this.pathIndex = 0;
                this.pathSize = 0;
                return true;
            }
            this.pathIndex++;
        }
        return false;
    }

    public void pickTarget() {
        // With a single hero in reach, that hero is taken.
        if (this.reachList.size() > 1) {
            if (this.targetIndex >= 0 && this.enemies[this.targetIndex].active) {
                for (int i = 0; i < this.reachList.size(); i++) {
                    if (this.targetIndex == this.reachList.get(i)) {
                        return;
                    }
                }
            }
            // moveDirs serves as scratch marks here, overwriting any planned steps; the list is
            // then rebuilt in hero index order.
            for (int i = 0; i < this.reachList.size(); i++) {
                this.moveDirs[this.reachList.get(i)] = 255;
            }
            this.reachList.clear();
            for (int i = 0; i < this.partyCount; i++) {
                if (this.moveDirs[i] == 255) {
                    this.reachList.add(i);
                }
            }
            // The first hero at half health or less is preferred, tested as hp × 2 ≤ maxHp, so 15
            // of 30 qualifies and 16 does not; otherwise the first hero listed is taken.
            for (int i = 0; i < this.reachList.size(); i++) {
                if (this.heroes[this.reachList.get(i)].hp * 2 <= this.heroes[this.reachList.get(i)].maxHp) {
                    this.targetIndex = this.reachList.get(i);
                    return;
                }
            }
            this.targetIndex = this.reachList.get(0);
        } else {
            this.targetIndex = this.reachList.get(0);
        }
    }

    public void showHelp(String title, String content) {
        this.dialogTitle = title;
        this.dialogBody = content;
        // Wrapping and page height follow the text and the font; if a glyph were 12 px wide, a
        // line would hold (128 − 20) / 12 = 9 characters.
        this.charsPerLine = (this.viewWidth - 20) / this.charWidth;
        this.textLength = this.dialogBody.length();
        this.visibleLines = (this.viewHeight - 50) / (this.fontHeight + 5);
        this.scrollOffset = 0;
        // Page 4 of the title screens draws this text with drawMessage, where '*' starts a new
        // paragraph.
        this.nextScreen = 4;
    }

    public void showDialog(String title, String content) {
        this.dialogTitle = title;
        this.dialogBody = content;
        // Same layout as showHelp, but the page stays as it is. In battle, paint shows the text
        // with drawHelp, where '#' breaks lines, while dialogTitle is non-empty, and the next key
        // closes it.
        this.charsPerLine = (this.viewWidth - 20) / this.charWidth;
        this.textLength = this.dialogBody.length();
        this.visibleLines = (this.viewHeight - 48) / (this.fontHeight + 5);
        this.scrollOffset = 0;
    }

    public void setStoryText() {
        this.charsPerLine = (this.viewWidth - 20) / this.charWidth;
        // Lays out the current dialogue line; the story text box is 66 px tall for the line count.
        this.textLength = this.dialogue.lines[this.dialogue.position].length();
        this.visibleLines = 66 / (this.fontHeight + 5);
        this.scrollOffset = 0;
    }

    public void showStory(int storyId) {
        // Loads the chapter and lays out its first line to show; callers then switch to page 13 or
        // 81 to display it.
        this.dialogue.loadChapter(storyId);
        setStoryText();
    }

    public void drawBackground(Graphics graphics) {
        // Paints the same framed panel as drawFrame.
        drawFrame(graphics, true);
    }

    public void drawFrame(Graphics graphics, boolean animated) {
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        // The panel is an 8 by 8 grid of 16 px tiles. Each tile is filled, then one 16 px slice of
        // the vertical border strip is shown by shifting the strip upward: 16 for the side edges,
        // 32 top-right, 48 top-left, 64 bottom-left, 80 bottom-right, and 0 for the bottom edge.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Each tile is clipped to its own 16 px square, so only the chosen slice of the
                // strip shows.
                graphics.setClip(col * 16, row * 16, 16, 16);
                graphics.drawImage(this.fillImage, col * 16, row * 16, anchor);
                if (row == 0) {
                    if (col == 0) {
                        graphics.drawImage(this.borderImage, col * 16, row * 16 - 48, anchor);
                    } else if (col == 7) {
                        graphics.drawImage(this.borderImage, col * 16, row * 16 - 32, anchor);
                    } else {
                        // Top-edge tiles show only a 5 px band, taken 11 px into the strip.
                        graphics.setClip(col * 16, row * 16, 16, 5);
                        graphics.drawImage(this.borderImage, col * 16, row * 16 - 11, anchor);
                    }
                } else if (row == 7) {
                    if (col == 0) {
                        graphics.drawImage(this.borderImage, col * 16, row * 16 - 64, anchor);
                    } else if (col == 7) {
                        graphics.drawImage(this.borderImage, col * 16, row * 16 - 80, anchor);
                    } else {
                        graphics.drawImage(this.borderImage, col * 16, row * 16, anchor);
                    }
                } else if (col == 0) {
                    graphics.drawImage(this.borderImage, col * 16, row * 16 - 16, anchor);
                } else if (col == 7) {
                    // Right-edge tiles draw the strip 11 px further right, so only its first 5 px
                    // show at the tile's right side.
                    graphics.drawImage(this.borderImage, col * 16 + 11, row * 16 - 16, anchor);
                }
            }
        }
        // Resets the clip that the tiles narrowed.
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
    }

    public void drawGameOver(Graphics graphics) {
        drawFrame(graphics, false);
        graphics.setColor(0xFF0000);
        // The text is drawn twice, one pixel apart, for a heavier look.
        graphics.drawString("游戏结束", 64, 65, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("游戏结束", 65, 66, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawWin(Graphics graphics) {
        drawFrame(graphics, false);
        graphics.setColor(0xFF0000);
        graphics.drawString("恭喜通关！", 64, 65, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("恭喜通关！", 65, 66, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawTitle(Graphics graphics) {
        drawFrame(graphics, false);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        graphics.drawString("开始游戏", 64, 24, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("继续游戏", 64, 40, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("游戏帮助", 64, 56, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("游戏关于", 64, 72, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("退出游戏", 64, 88, Graphics.HCENTER | Graphics.TOP);
        // The selector moves 16 px per entry; entry 1 puts it at y 24, level with the first line.
        graphics.drawImage(this.selectImage, 20, 8 + 16 * this.menuIndex, anchor);
    }

    public void drawMainMenu(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        // The heading names the town of the current stage.
        if (this.stageNo == 1) {
            graphics.drawString("奥丁城", this.centerX, 10, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.drawString("碧沙城", this.centerX, 10, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawString("角色状态", this.centerX, 26, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("武器商店", this.centerX, 42, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("道具商店", this.centerX, 58, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("复活英雄", this.centerX, 74, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("开始战斗", this.centerX, 90, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("系    统", this.centerX, 106, Graphics.HCENTER | Graphics.TOP);
        // Entry 1 sits at y 26, so the selector goes to 10 + 16 × menuIndex.
        graphics.drawImage(this.selectImage, 20, 10 + 16 * this.menuIndex, anchor);
    }

    public void drawMessage(Graphics graphics) {
        drawFrame(graphics, false);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        graphics.drawString(this.dialogTitle, this.centerX, 5, Graphics.HCENTER | Graphics.TOP);
        // Text is clipped to visibleLines rows below the title, so lines scrolled away fall
        // outside.
        graphics.setClip(10, 25, this.viewWidth - 20, (this.fontHeight + 5) * this.visibleLines);
        int start = 0, end = 0;
        this.lineCount = 0;
        int lineLength = 0;
        // The first line of each paragraph is indented by one glyph.
        int indent = this.charWidth;
        for (int i = 0; i < this.textLength; i++) {
            lineLength++;
            // A line ends at charsPerLine characters, at a '*' or at the end of the text. The
            // breaking character is not printed on that line, so a paragraph's first line holds
            // one character fewer than the lines after it. With 3 per line, "abcdefg" gives "ab",
            // "cde", "fg".
            if (lineLength == this.charsPerLine || dialogBody.charAt(i) == '*' || i == this.textLength - 1) {
                if (i == this.textLength - 1) {
                    end = this.textLength;
                } else {
                    end = i;
                }
                graphics.drawString(this.dialogBody.substring(start, end), 10 + indent, 25 + (this.lineCount - this.scrollOffset) * (this.fontHeight + 5), anchor);
                // A '*' is skipped and the next line indented; a width break continues at the
                // breaking character with no indent.
                if (this.dialogBody.charAt(i) == '*') {
                    start = end + 1;
                    indent = this.charWidth;
                } else {
                    start = end;
                    indent = 0;
                }
                lineLength = 0;
                this.lineCount++;
            }
        }
    }

    public void drawHelp(Graphics graphics) {
        drawFrame(graphics, false);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        graphics.drawString(this.dialogTitle, this.centerX, 5, Graphics.HCENTER | Graphics.TOP);
        // Same wrapping as drawMessage with '#' as the paragraph mark, and a taller clip.
        graphics.setClip(10, 25, this.viewWidth - 20, this.viewHeight - 10);
        int start = 0, end = 0;
        this.lineCount = 0;
        int lineLength = 0;
        int indent = this.charWidth;
        for (int i = 0; i < this.textLength; i++) {
            lineLength++;
            if (lineLength == this.charsPerLine || dialogBody.charAt(i) == '#' || i == this.textLength - 1) {
                if (i == this.textLength - 1) {
                    end = this.textLength;
                } else {
                    end = i;
                }
                graphics.drawString(this.dialogBody.substring(start, end), 10 + indent, 25 + (this.lineCount - this.scrollOffset) * (this.fontHeight + 5), anchor);
                if (this.dialogBody.charAt(i) == '#') {
                    start = end + 1;
                    indent = this.charWidth;
                } else {
                    start = end;
                    indent = 0;
                }
                lineLength = 0;
                this.lineCount++;
            }
        }
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
    }

    public void drawCredits(Graphics graphics) {
        drawFrame(graphics, false);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        // Five centred credit lines, lineHeight apart, starting at y 20.
        graphics.drawString("示例工作室", this.centerX, 20, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("发行： 示例公司", this.centerX, 20 + this.lineHeight, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("客服电话及邮箱", this.centerX, 20 + 2 * this.lineHeight, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("000-00000000", this.centerX, 20 + 3 * this.lineHeight, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("support@studio.example", this.centerX, 20 + 4 * this.lineHeight, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawConfirm(Graphics graphics) {
        String prompt = "";
        String option1 = "";
        String option2 = "";
        // Prompt texts by town entry: 2 weapon shop, 3 item shop, 4 revive the hero in selected, 5
        // enter the battle.
        switch (this.menuIndex) {
            case 2:
                prompt = "进入武器店";
                option1 = "购买";
                option2 = "卖出";
                break;
            case 3:
                prompt = "进入道具店";
                option1 = "购买";
                option2 = "卖出";
                break;
            case 4:
                prompt = new StringBuffer().append("是否使").append(this.heroNames[this.selected]).append("复活?").toString();
                option1 = "是";
                option2 = "否";
                break;
            // Before a battle the prompt warns when any hero is dead; the loop stops at the first
            // dead one by setting i past partyCount.
            case 5:
                this.selected = -1;
                for (int i = 0; i < this.partyCount; i++) {
                    if (!this.heroes[i].active) {
                        this.selected = i;
                        i = 5;
                    }
                }
                prompt = "您是否要进入战场?";
                option1 = "是";
                option2 = "否";
                break;
        }
        drawBackground(graphics);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        // With a dead hero the warning takes the first line and the prompt moves down below it.
        if (this.menuIndex == 5) {
            if (this.selected == -1) {
                graphics.drawString(prompt, this.centerX, 18, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString("存在需要救援的英雄", this.centerX, 14, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(prompt, this.centerX, 30, Graphics.HCENTER | Graphics.TOP);
            }
            // The scan borrowed selected, so it is set back to 1 on every paint of this prompt.
            this.selected = 1;
        } else {
            graphics.drawString(prompt, this.centerX, 30, Graphics.HCENTER | Graphics.TOP);
        }
        // Both options and the selector line up on the width of the first option.
        graphics.drawString(option1, this.centerX - this.charWidth * option1.length() / 2, 50, anchor);
        graphics.drawString(option2, this.centerX - this.charWidth * option1.length() / 2, 70, anchor);
        if (this.side == 1) {
            graphics.drawImage(this.selectImage, this.centerX - this.charWidth * option1.length() / 2 - 30, 48, anchor);
        } else {
            graphics.drawImage(this.selectImage, this.centerX - this.charWidth * option1.length() / 2 - 30, 68, anchor);
        }
    }

    public void drawBuyWeapon(Graphics graphics) {
        // Stage 2 sells only items from id 7 on, so the 1-based position starts at 8.
        if (this.stageNo == 2 && this.selected < 8) {
            this.selected = 8;
        }
        drawBackground(graphics);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        graphics.drawString("购买武器", this.centerX, 5, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(this.accentColor);
        // The selected item is shown on top in the accent colour, followed by at most two later
        // items.
        graphics.drawString(this.itemNames[this.selected - 1], 15, 24, anchor);
        graphics.drawString(new StringBuffer().append(Integer.toString(this.itemPrice[this.selected - 1])).append("G").toString(), 80, 24, anchor);
        int row = 1;
        graphics.setColor(this.textColor);
        for (int i = this.selected; i < this.listCount; i++) {
            graphics.drawString(this.itemNames[i], 15, 24 + 16 * row, anchor);
            graphics.drawString(new StringBuffer().append(Integer.toString(this.itemPrice[i])).append("G").toString(), 80, 24 + 16 * row, anchor);
            if (++row == 3) {
                i = this.listCount;
            }
        }
        // The boxed line shows what the item raises: kind 1 attack, every other kind defense.
        if (this.weaponKind[this.selected - 1] == 1) {
            graphics.drawString(new StringBuffer().append("攻击 + ").append(Integer.toString(this.itemBonus[this.selected - 1])).toString(), this.centerX, 82, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(new StringBuffer().append("防御 + ").append(Integer.toString(this.itemBonus[this.selected - 1])).toString(), this.centerX, 82, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawString("金钱", 20, 104, anchor);
        graphics.drawString(new StringBuffer().append(Integer.toString(this.gold)).append("G").toString(), 75, 104, anchor);
        graphics.setColor(this.highlightColor);
        graphics.drawRect(10, 78, this.viewWidth - 20, 20);
    }

    public void drawSellWeapon(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        graphics.drawString("出售武器", this.centerX - this.charWidth * 3, 5, anchor);
        graphics.setColor(this.accentColor);
        // Lists the chosen hero's bag from the selected item on. Prices are the full buying price,
        // which is also what a sale refunds.
        graphics.drawString(this.itemNames[this.heroBags[this.heroCursor - 1].get(this.selected - 1)], 15, 24, anchor);
        graphics.drawString(new StringBuffer().append(Integer.toString(this.itemPrice[this.heroBags[this.heroCursor - 1].get(this.selected - 1)])).append("G").toString(), 80, 24, anchor);
        int row = 1;
        graphics.setColor(this.textColor);
        for (int i = this.selected; i < this.heroBags[this.heroCursor - 1].size(); i++) {
            graphics.drawString(this.itemNames[this.heroBags[this.heroCursor - 1].get(i)], 15, 24 + 16 * row, anchor);
            graphics.drawString(new StringBuffer().append(Integer.toString(this.itemPrice[this.heroBags[this.heroCursor - 1].get(i)])).append("G").toString(), 80, 24 + 16 * row, anchor);
            if (++row == 5) {
                i = this.listCount;
            }
        }
        if (this.weaponKind[this.heroBags[this.heroCursor - 1].get(this.selected - 1)] == 1) {
            graphics.drawString(new StringBuffer().append("攻击 + ").append(Integer.toString(this.itemBonus[this.heroBags[this.heroCursor - 1].get(this.selected - 1)])).toString(), this.centerX, 82, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(new StringBuffer().append("防御 + ").append(Integer.toString(this.itemBonus[this.heroBags[this.heroCursor - 1].get(this.selected - 1)])).toString(), this.centerX, 82, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(this.highlightColor);
        graphics.drawRect(10, 78, this.viewWidth - 20, 20);
    }

    public void drawHeroSelect(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(textColor);
        graphics.setFont(font);
        if (side == 1) {
            graphics.drawString("选择购买装备的人物", centerX, 15, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.drawString("选择卖出装备的人物", centerX, 15, Graphics.HCENTER | Graphics.TOP);
        }
        // When buying, heroes who cannot equip the item are greyed; when selling, heroes with
        // empty bags are greyed. Dead heroes are always grey.
        for (int i = 0; i < partyCount; i++) {
            if (heroes[i].active) {
                if (side == 1) {
                    if (!canEquip(i, selected - 1)) {
                        graphics.setColor(dimColor);
                    }
                } else {
                    if (heroBags[i].size() == 0) {
                        graphics.setColor(dimColor);
                    }
                }
            } else {
                graphics.setColor(dimColor);
            }
            graphics.drawString(new StringBuffer().append(classNames[i]).append(" (").append(heroNames[i]).append(")").toString(), 35, 50 + lineHeight * i, anchor);
            graphics.setColor(textColor);
        }
        if (side == 1) {
            if (weaponKind[selected - 1] == 1) {
                graphics.drawString(new StringBuffer().append("攻击力 + ").append(Integer.toString(itemBonus[selected - 1])).toString(), 45, 82, anchor);
            } else {
                graphics.drawString(new StringBuffer().append("防御力 + ").append(Integer.toString(itemBonus[selected - 1])).toString(), 45, 82, anchor);
            }
        } else {
            graphics.drawString("金钱", 20, 104, anchor);
            graphics.drawString(new StringBuffer().append(Integer.toString(gold)).append("G").toString(), 75, 104, anchor);
        }
        graphics.setColor(highlightColor);
        graphics.drawRect(10, 78, viewWidth - 20, 20);
        // The selector follows heroCursor, one lineHeight per hero.
        graphics.drawImage(selectImage, 12, 48 + lineHeight * (heroCursor - 1), anchor);
    }

    public void drawBuyItem(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(textColor);
        graphics.setFont(font);
        graphics.drawString("购买道具", centerX, 5, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(accentColor);
        graphics.drawString(potionNames[selected - 1], 15, 24, anchor);
        graphics.drawString(new StringBuffer().append(Integer.toString(potionPrice[selected - 1])).append("G").toString(), 80, 24, anchor);
        int row = 1;
        graphics.setColor(textColor);
        // Same list layout as drawBuyWeapon, over the four potions.
        for (int i = selected; i < listCount; i++) {
            graphics.drawString(potionNames[i], 15, 24 + 16 * row, anchor);
            graphics.drawString(new StringBuffer().append(Integer.toString(potionPrice[i])).append("G").toString(), 80, 24 + 16 * row, anchor);
            if (++row == 3) {
                i = listCount;
            }
        }
        // healType 1 restores hit points; any other value restores magic.
        if (healType[selected - 1] == 1) {
            graphics.drawString(new StringBuffer().append("回复生命力 + ").append(Integer.toString(potionEffect[selected - 1])).toString(), centerX, 82, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(new StringBuffer().append("增强魔法值 + ").append(Integer.toString(potionEffect[selected - 1])).toString(), centerX, 82, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawString("金钱", 20, 104, anchor);
        graphics.drawString(new StringBuffer().append(Integer.toString(gold)).append("G").toString(), 50, 104, anchor);
        graphics.setColor(highlightColor);
        graphics.drawRect(10, 78, viewWidth - 21, 20);
    }

    public void drawSellItem(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(textColor);
        graphics.setFont(font);
        graphics.drawString("出售道具", centerX, 5, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(accentColor);
        // Entries come from potionBag, so selected indexes the bag and the bag entry indexes the
        // potion tables.
        graphics.drawString(potionNames[potionBag.get(selected - 1)], 15, 24, anchor);
        graphics.drawString(new StringBuffer().append(Integer.toString(potionPrice[potionBag.get(selected - 1)])).append("G").toString(), 80, 24, anchor);
        int row = 1;
        graphics.setColor(textColor);
        for (int i = selected; i < listCount; i++) {
            graphics.drawString(potionNames[potionBag.get(i)], 15, 24 + 16 * row, anchor);
            graphics.drawString(new StringBuffer().append(Integer.toString(potionPrice[potionBag.get(i)])).append("G").toString(), 80, 24 + 16 * row, anchor);
            if (++row == 3) {
                i = listCount;
            }
        }
        if (healType[potionBag.get(selected - 1)] == 1) {
            graphics.drawString(new StringBuffer().append("回复生命力 + ").append(Integer.toString(potionEffect[potionBag.get(selected - 1)])).toString(), centerX, 82, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(new StringBuffer().append("增强魔法值 + ").append(Integer.toString(potionEffect[potionBag.get(selected - 1)])).toString(), centerX, 82, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawString("金钱", 20, 104, anchor);
        graphics.drawString(new StringBuffer().append(Integer.toString(gold)).append("G").toString(), 75, 104, anchor);
        graphics.setColor(highlightColor);
        graphics.drawRect(10, 78, viewWidth - 20, 20);
    }

    public void drawStatusList(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(textColor);
        graphics.setFont(font);
        graphics.drawString("角色状态", centerX, 15, Graphics.HCENTER | Graphics.TOP);
        // Lists listCount names; handleMainKey sets it to partyCount before opening this page.
        for (int i = 0; i < listCount; i++) {
            graphics.drawString(heroNames[i], 55, 50 + 25 * i, anchor);
        }
        graphics.drawImage(selectImage, 20, 48 + 25 * (selected - 1), anchor);
    }

    public void drawAltar(Graphics graphics) {
        int row = 0;
        drawBackground(graphics);
        graphics.setColor(textColor);
        graphics.setFont(font);
        graphics.drawString("祭  坛", centerX, 10, Graphics.HCENTER | Graphics.TOP);
        // Only dead heroes are listed, packed into consecutive rows. The one matching selected
        // also shows its class, level and revival price of 300 + 50 × index, so hero 0 costs 300
        // and hero 1 costs 350.
        for (int i = 0; i < listCount; i++) {
            if (!heroes[i].active) {
                graphics.drawString(heroNames[i], 64, 28 + lineHeight * row, Graphics.TOP | Graphics.HCENTER);
                if (i == selected) {
                    graphics.drawImage(selectImage, 20, 42 + lineHeight * row, anchor);
                    graphics.drawString(classNames[selected], 25, 60, anchor);
                    graphics.drawString(new StringBuffer().append(Integer.toString(heroes[selected].level)).append("级").toString(), 80, 60, anchor);
                    graphics.drawString(new StringBuffer().append(Integer.toString(300 + selected * 50)).append("G").toString(), 120, 60, anchor);
                }
                row++;
            }
        }
        graphics.setColor(highlightColor);
        graphics.drawRect(10, 140, viewWidth - 21, 32);
    }

    public void drawHeroDetail(Graphics graphics) {
        // For each item kind 1 to 4 this keeps the highest item id in the hero's bag; kinds 1 to 3
        // are shown as weapon, helmet and armour. A bag holding 0 and 7, both kind 1, shows item
        // 7.
        int[] lastWeapons = new int[]{-1, -1, -1, -1};
        int bagCount = heroBags[selected - 1].size();
        for (int i = 0; i < bagCount; i++) {
            int heroItem = heroBags[selected - 1].get(i);
            int kind = weaponKind[heroItem] - 1;
            if (lastWeapons[kind] < heroItem) {
                lastWeapons[kind] = heroItem;
            }
        }
        drawFrame(graphics, false);
        graphics.setColor(textColor);
        graphics.setFont(font);
        graphics.drawString(classNames[selected - 1], 15, 8, anchor);
        // A portrait is drawn only for the first two positions.
        if (selected - 1 <= 1) {
            roleSprites.draw(graphics, selected - 1, 10, 24, anchor);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawString(new StringBuffer().append(Integer.toString(heroes[selected - 1].level)).append("级").toString(), 15, 58, anchor);
        graphics.drawString("攻击力", 50, 10, anchor);
        graphics.drawString(Integer.toString(heroes[selected - 1].attack), 92, 10, anchor);
        graphics.drawString("防御力", 50, 26, anchor);
        graphics.drawString(Integer.toString(heroes[selected - 1].defense), 92, 26, anchor);
        graphics.drawString("生命", 50, 42, anchor);
        graphics.drawString(new StringBuffer().append(Integer.toString(heroes[selected - 1].hp)).append("/").append(Integer.toString(heroes[selected - 1].maxHp)).toString(), 92, 42, anchor);
        graphics.drawString("魔法", 50, 58, anchor);
        graphics.drawString(new StringBuffer().append(Integer.toString(heroes[selected - 1].mp)).append("/").append(Integer.toString(heroes[selected - 1].maxMp)).toString(), 92, 58, anchor);
        graphics.drawString("武器:", 20, 76, anchor);
        if (lastWeapons[0] > -1) {
            graphics.drawString(itemNames[lastWeapons[0]], 64, 76, anchor);
        }
        graphics.drawString("头盔:", 20, 92, anchor);
        if (lastWeapons[1] > -1) {
            graphics.drawString(itemNames[lastWeapons[1]], 64, 92, anchor);
        }
        graphics.drawString("铠甲:", 20, 108, anchor);
        if (lastWeapons[2] > -1) {
            graphics.drawString(itemNames[lastWeapons[2]], 64, 108, anchor);
        }
    }

    public void animateHero() {
        // A step is split over four calls. On animStep 0 the hero turns toward the step, on 1 and
        // 2 only the counter moves, and on 3 the position jumps a full step. Facing codes are:
        // direction 0 → 10, 2 → 1, 4 → 4, 6 → 7.
        if (this.animStep == 0) {
            switch (this.moveDirs[this.pathIndex]) {
                case 0:
                    this.heroes[this.actorIndex].facing = 10;
                    break;
                case 2:
                    this.heroes[this.actorIndex].facing = 1;
                    break;
                case 4:
                    this.heroes[this.actorIndex].facing = 4;
                    break;
                case 6:
                    this.heroes[this.actorIndex].facing = 7;
                    break;
            }
            this.animStep++;
        } else if (this.animStep == 3) {
            switch (this.moveDirs[this.pathIndex]) {
                case 0:
                    this.heroes[this.actorIndex].facing = 10;
                    this.heroes[this.actorIndex].startX -= this.stepX;
                    this.heroes[this.actorIndex].startY -= this.stepY;
                    break;
                case 2:
                    this.heroes[this.actorIndex].facing = 1;
                    this.heroes[this.actorIndex].startX -= this.stepX;
                    this.heroes[this.actorIndex].startY += this.stepY;
                    break;
                case 4:
                    this.heroes[this.actorIndex].facing = 4;
                    this.heroes[this.actorIndex].startX += this.stepX;
                    this.heroes[this.actorIndex].startY += this.stepY;
                    break;
                case 6:
                    this.heroes[this.actorIndex].facing = 7;
                    this.heroes[this.actorIndex].startX += this.stepX;
                    this.heroes[this.actorIndex].startY -= this.stepY;
                    break;
            }
            // The camera follows the hero after each step.
            centerOnHero();
            this.animStep = 0;
            this.pathIndex++;
            // The next step begins in the same call, so after the first step each one costs three
            // calls. With a call every third tick, a walk of n steps takes 9n + 3 ticks, the timer
            // handleBattleKey sets.
            if (this.pathIndex < this.pathLength) {
                animateHero();
            }
        } else if (this.animStep < 3) {
            this.animStep++;
        }
    }

    public void animateEnemy() {
        // Same four-call stepping as animateHero, applied to the enemy in actorIndex.
        if (this.animStep == 0) {
            switch (this.moveDirs[this.pathIndex]) {
                case 0:
                    this.enemies[this.actorIndex].facing = 10;
                    break;
                case 2:
                    this.enemies[this.actorIndex].facing = 1;
                    break;
                case 4:
                    this.enemies[this.actorIndex].facing = 4;
                    break;
                case 6:
                    this.enemies[this.actorIndex].facing = 7;
                    break;
            }
            this.animStep++;
        } else if (this.animStep == 3) {
            switch (this.moveDirs[this.pathIndex]) {
                case 0:
                    this.enemies[this.actorIndex].facing = 10;
                    this.enemies[this.actorIndex].startX -= this.stepX;
                    this.enemies[this.actorIndex].startY -= this.stepY;
                    break;
                case 2:
                    this.enemies[this.actorIndex].facing = 1;
                    this.enemies[this.actorIndex].startX -= this.stepX;
                    this.enemies[this.actorIndex].startY += this.stepY;
                    break;
                case 4:
                    this.enemies[this.actorIndex].facing = 4;
                    this.enemies[this.actorIndex].startX += this.stepX;
                    this.enemies[this.actorIndex].startY += this.stepY;
                    break;
                case 6:
                    this.enemies[this.actorIndex].facing = 7;
                    this.enemies[this.actorIndex].startX += this.stepX;
                    this.enemies[this.actorIndex].startY -= this.stepY;
                    break;
            }
            // The camera follows the enemy, and the cursor stays on it.
            clampCamera(this.enemies[this.actorIndex].startX, this.enemies[this.actorIndex].startY);
            this.cursorPos[0] = this.enemies[this.actorIndex].startX - 9;
            this.cursorPos[1] = this.enemies[this.actorIndex].startY + 11;
            this.animStep = 0;
            this.pathIndex++;
            if (this.pathIndex < this.pathLength) {
                animateEnemy();
            }
        } else if (this.animStep < 3) {
            this.animStep++;
        }
    }

    public void drawActionMenu(Graphics graphics) {
        this.showCursor = true;
        int menuX, menuY;
        // The menu goes to the left edge when the cursor's screen x + 24 lies past the centre
        // (64), so it does not cover the unit.
        if ((this.cursorPos[0] - this.viewX + this.objWidth) * 2 > this.viewWidth) {
            menuX = 0;
            menuY = 0;
        } else {
            menuX = this.viewWidth - 48;
            menuY = 0;
        }
        switch (this.menuMode) {
            case 0:
                this.menuSprites[4].draw(graphics, 0, menuX, menuY, anchor);
                int row = menuY + 5;
                // Main page: nine entries drawn with frames 8 − i of its sheet. Entry 3 (magic) is
                // left out for a hero whose maxMp is 0 or less, and the later entries move up to
                // fill its row.
                this.menuCount = 9;
                for (int i = 0; i < this.menuCount; i++) {
                    if (i == 2) {
                        if (this.heroes[this.activeHero].maxMp > 0) {
                            this.menuSprites[4].draw(graphics, 1, menuX, row, anchor);
                            this.menuSprites[this.menuMode].draw(graphics, 8 - i, menuX + 5, row + 1, anchor);
                            if (this.menuCursor == i + 1) {
                                graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                                graphics.setColor(this.highlightColor);
                                graphics.drawRect(menuX + 4, row, 40, 12);
                            }
                            row += 13;
                        }
                    } else {
                        this.menuSprites[4].draw(graphics, 1, menuX, row, anchor);
                        this.menuSprites[this.menuMode].draw(graphics, 8 - i, menuX + 5, row + 1, anchor);
                        if (this.menuCursor == i + 1) {
                            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                            graphics.setColor(this.highlightColor);
                            graphics.drawRect(menuX + 4, row, 40, 12);
                        }
                        row += 13;
                    }
                }
                // The bottom edge piece overlaps the last row by 10 px.
                this.menuSprites[4].draw(graphics, 2, menuX, row - 10, anchor);
                break;
            case 1:
                this.menuSprites[4].draw(graphics, 0, menuX, menuY, anchor);
                row = menuY + 5;
                this.menuCount = 2;
                for (int i = 0; i < this.menuCount; i++) {
                    this.menuSprites[4].draw(graphics, 1, menuX, row, anchor);
                    this.menuSprites[this.menuMode].draw(graphics, this.menuCount - i - 1, menuX + 5, row + 1, anchor);
                    if (this.menuCursor == i + 1) {
                        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                        graphics.setColor(this.highlightColor);
                        graphics.drawRect(menuX + 4, row, 40, 12);
                    }
                    row += 13;
                }
                this.menuSprites[4].draw(graphics, 2, menuX, row - 10, anchor);
                break;
            case 2:
                this.menuSprites[4].draw(graphics, 0, menuX, menuY, anchor);
                row = menuY + 5;
                // Hero 0 gets a single spell entry, always highlighted. Other heroes get four,
                // matching spells 1 to 4 in confirmAction.
                if (this.activeHero == 0) {
                    this.menuCount = 1;
                    this.menuSprites[4].draw(graphics, 1, menuX, row, anchor);
                    this.menuSprites[this.menuMode].draw(graphics, 0, menuX + 5, row + 1, anchor);
                    graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                    graphics.setColor(this.highlightColor);
                    graphics.drawRect(menuX + 4, row, 40, 12);
                    row += 13;
                } else {
                    this.menuCount = 4;
                    for (int i = 0; i < this.menuCount; i++) {
                        this.menuSprites[4].draw(graphics, 1, menuX, row, anchor);
                        this.menuSprites[this.menuMode].draw(graphics, i + 1, menuX + 5, row + 1, anchor);
                        if (this.menuCursor == i + 1) {
                            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                            graphics.setColor(this.highlightColor);
                            graphics.drawRect(menuX + 4, row, 40, 12);
                        }
                        row += 13;
                    }
                }
                this.menuSprites[4].draw(graphics, 2, menuX, row - 10, anchor);
                break;
            case 3:
                this.menuCount = this.potionBag.size();
                // With no potions the page falls back to the main menu and shows a message
                // instead.
                if (this.menuCount == 0) {
                    this.menuMode = 0;
                    this.message = "现在没有可用的物品!";
                    break;
                } else {
                    this.menuSprites[4].draw(graphics, 0, menuX, menuY, anchor);
                    row = menuY + 5;
                    for (int i = 0; i < this.menuCount; i++) {
                        this.menuSprites[4].draw(graphics, 1, menuX, row, anchor);
                        // Each row shows the sprite frame numbered by the potion id.
                        this.menuSprites[this.menuMode].draw(graphics, this.potionBag.get(i), menuX + 5, row + 2, anchor);
                        if (this.menuCursor == i + 1) {
                            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                            graphics.setColor(this.highlightColor);
                            graphics.drawRect(menuX + 4, row + 1, 40, 12);
                        }
                        row += 13;
                    }
                    this.menuSprites[4].draw(graphics, 2, menuX, row - 10, anchor);
                    break;
                }
        }
    }

    public void drawMessageBox(Graphics graphics) {
        int lines;
        // Overwrites textLength and charsPerLine, which drawMessage, drawHelp and drawStory also
        // read for their own text.
        this.textLength = this.message.length();
        // The box is 128 px wide with 112 px for text, and lines is the rounded-up count: 20
        // characters at 9 per line give 3.
        this.charsPerLine = 112 / this.charWidth;
        if (this.textLength % this.charsPerLine == 0) {
            lines = this.textLength / this.charsPerLine;
        } else {
            lines = this.textLength / this.charsPerLine + 1;
        }
        int boxX = (viewWidth - 128) / 2;
        // The box is centred vertically, one tile row taller than the text; one line of text gives
        // y = (128 − 30) / 2 = 49.
        int boxY = (viewHeight - 17 * lines - 13) / 2;
        int rows = lines + 1;
        for (int r = 0; r < rows; r++) {
            for (int col = 0; col < 8; col++) {
                // Same tile and border-slice scheme as drawFrame, with the number of rows set by
                // the text.
                graphics.setClip(boxX + col * 16, boxY + r * 16, 16, 16);
                graphics.drawImage(this.fillImage, boxX + col * 16, boxY + r * 16, anchor);
                if (r == 0) {
                    if (col == 0) {
                        graphics.drawImage(this.borderImage, boxX + col * 16, boxY + r * 16 - 48, anchor);
                    } else if (col == 7) {
                        graphics.drawImage(this.borderImage, boxX + col * 16, boxY + r * 16 - 32, anchor);
                    } else {
                        graphics.setClip(boxX + col * 16, boxY + r * 16, 16, 5);
                        graphics.drawImage(this.borderImage, boxX + col * 16, boxY + r * 16 - 11, anchor);
                    }
                } else if (r == rows - 1) {
                    if (col == 0) {
                        graphics.drawImage(this.borderImage, boxX + col * 16, boxY + r * 16 - 64, anchor);
                    } else if (col == 7) {
                        graphics.drawImage(this.borderImage, boxX + col * 16, boxY + r * 16 - 80, anchor);
                    } else {
                        graphics.drawImage(this.borderImage, boxX + col * 16, boxY + r * 16, anchor);
                    }
                } else if (col == 0) {
                    graphics.drawImage(this.borderImage, boxX + col * 16, boxY + r * 16 - 16, anchor);
                } else if (col == 7) {
                    graphics.drawImage(this.borderImage, boxX + col * 16 + 11, boxY + r * 16 - 16, anchor);
                }
            }
        }
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        int textY = boxY + 8;
        int lastRow = rows - 1;
        // A single line is drawn centred in one piece; longer text is cut into rows of
        // charsPerLine characters, 16 px apart.
        if (lastRow == 1) {
            int textX = this.viewWidth / 2;
            graphics.drawString(this.message, textX, textY, Graphics.HCENTER | Graphics.TOP);
        } else {
            int textX = this.viewWidth / 2;
            for (int r = 0; r < lastRow; r++) {
                int end = this.charsPerLine * (r + 1);
                if (end > this.textLength) {
                    end = this.textLength;
                }
                graphics.drawString(this.message.substring(this.charsPerLine * r, end), textX, textY, Graphics.HCENTER | Graphics.TOP);
                textY += 16;
            }
        }
    }

    public void drawDiagonalRange(Graphics graphics) {
        // Marks attackRange cells along each of the four diagonals, one step (17, 8) apart, from a
        // point offset from the hero.
        int cx = this.heroes[this.activeHero].startX + 8;
        int cy = this.heroes[this.activeHero].startY + 11;
        for (int i = 1; i <= this.attackRange; i++) {
            this.fieldSprites.draw(graphics, 5, cx - i * this.stepX - this.viewX, cy - i * this.stepY - this.viewY, anchor);
            this.fieldSprites.draw(graphics, 5, cx - i * this.stepX - this.viewX, cy + i * this.stepY - this.viewY, anchor);
            this.fieldSprites.draw(graphics, 5, cx + i * this.stepX - this.viewX, cy + i * this.stepY - this.viewY, anchor);
            this.fieldSprites.draw(graphics, 5, cx + i * this.stepX - this.viewX, cy - i * this.stepY - this.viewY, anchor);
        }
    }

    public void drawAttackRange(Graphics graphics) {
        int heroX = this.heroes[this.activeHero].startX;
        int baseY = this.heroes[this.activeHero].startY + 12;
        // Marks the cells within attackRange steps on both axes, 2r² + 2r + 1 of them: 5 for range
        // 1 and 13 for range 2. Rows 8 px apart alternate between r + 1 cells starting r steps
        // left and r cells starting r − 1 steps left, with cells 34 px apart.
        int rowCount = this.attackRange * (4 + (this.attackRange - 1) * 2) + 1;
        int rowRange = this.attackRange;
        int startX = heroX;
        int startY = baseY - (this.attackRange + 1) * this.stepY;
        int x = startX, y = startY;
        for (int r = 0; r < rowCount; r++) {
            int drawX;
            if (rowRange == this.attackRange) {
                rowRange = this.attackRange + 1;
                drawX = heroX - this.attackRange * this.stepX;
                y += this.stepY;
                x = drawX;
            } else {
                rowRange = this.attackRange;
                drawX = heroX - (this.attackRange - 1) * this.stepX;
                y += this.stepY;
                x = drawX;
            }
            // r counts cells rather than rows: it is lowered once here and raised for every cell,
            // drawn or skipped, so the loop stops after rowCount cells. Range 2 gives rows of 3,
            // 2, 3, 2, 3.
            r--;
            for (int c = 0; c < rowRange; c++) {
                // The hero's own cell is counted but not marked.
                if (x + this.cellW * c == heroX && y == baseY) {
                    r++;
                    continue;
                }
                // A class 1 unit cannot reach the four adjacent diagonal cells. This matches the
                // same rule in collectEnemyTargets.
                if (heroes[activeHero].classId == 1) {
                    if (Math.abs(x + this.cellW * c - heroX) == this.stepX && Math.abs(y - baseY) == this.stepY) {
                        r++;
                        continue;
                    }
                }
                this.fieldSprites.draw(graphics, 5, x + this.cellW * c - this.viewX - 7, y - this.viewY - 11, anchor);
                r++;
            }
        }
    }

    /**
     * Movement area, using the same cell counting as drawAttackRange with the hero's
     * moveRange. A range of 5 visits 5 × 12 + 1 = 61 cells.
     */
    public void drawMoveRange(Graphics graphics) {
        // Shifted 2 px left of the hero; the own-cell test below uses the same shifted x.
        int heroX = this.heroes[this.activeHero].startX - 2;
        int baseY = this.heroes[this.activeHero].startY + 12;
        int range = this.heroes[this.activeHero].moveRange;
        int rowCount = range * (4 + (range - 1) * 2) + 1;
        int startX = heroX;
        int startY = baseY - (range + 1) * this.stepY;
        int x = startX;
        int y = startY;
        for (int r = 0; r < rowCount; r++) {
            int drawX;
            if (range == this.heroes[activeHero].moveRange) {
                range = this.heroes[activeHero].moveRange + 1;
                drawX = heroX - this.heroes[activeHero].moveRange * this.stepX;
                y += this.stepY;
                x = drawX;
            } else {
                range = this.heroes[activeHero].moveRange;
                drawX = heroX - (this.heroes[activeHero].moveRange - 1) * this.stepX;
                y += this.stepY;
                x = drawX;
            }
            r--;
            for (int c = 0; c < range; c++) {
                if (x + this.cellW * c == heroX && y == baseY) {
                    r++;
                    continue;
                }
                this.fieldSprites.draw(graphics, 5, x + this.cellW * c - this.viewX - 7, y - this.viewY - 11, anchor);
                r++;
            }
        }
    }

    public void drawBattle(Graphics graphics) {
        // Also used by drawStory to show the field behind narration.
        drawScene(graphics);
    }

    public void drawScene(Graphics graphics) {
        int i, drawX = 0, drawY = 0, barLen = 0;
        // The draw order is rebuilt from scratch on every frame.
        drawCount = 0;
        // Visible units are collected in draw order, sorted by their y position
        for (i = 0; i < enemies.length; i++) {
            if (enemies[i].active
                    && enemies[i].startX + 30 > this.viewX
                    && enemies[i].startX < this.viewRight
                    && enemies[i].startY + 42 > this.viewY
                    && enemies[i].startY < this.viewBottom) {
                // Insertion sort on startY: an enemy goes before the first entry lower on the
                // screen, with k = 99 marking that it was placed, and is appended otherwise. Equal
                // y keeps the earlier unit first.
                if (this.drawCount == 0) {
                    this.drawOrder[this.drawCount] = (byte) i;
                } else {
                    int k = 0;
                    for (k = 0; k < this.drawCount; k++) {
                        if (enemies[i].startY < enemies[this.drawOrder[k]].startY) {
                            System.arraycopy(this.drawOrder, k, this.drawOrder, k + 1, this.drawCount - k);
                            this.drawOrder[k] = (byte) i;
                            k = 99;
                        }
                    }
                    if (k < 99) {
                        this.drawOrder[this.drawCount] = (byte) i;
                    }
                }
                this.drawCount++;
            }
        }
        for (i = 0; i < partyCount; i++) {
            if (heroes[i].active
                    && heroes[i].startX + 30 > this.viewX
                    && heroes[i].startX < this.viewRight
                    && heroes[i].startY + 42 > this.viewY
                    && heroes[i].startY < this.viewBottom) {
                if (this.drawCount == 0) {
                    this.drawOrder[this.drawCount] = (byte) (i + 100);
                } else {
                    int k = 0;
                    for (k = 0; k < this.drawCount; k++) {
                        // Heroes join the same list. Codes below 100 are looked up in enemies, and
                        // the rest in heroes after subtracting 100.
                        if (this.drawOrder[k] < 100) {
                            if (heroes[i].startY < enemies[this.drawOrder[k]].startY) {
                                System.arraycopy(this.drawOrder, k, this.drawOrder, k + 1, this.drawCount - k);
                                this.drawOrder[k] = (byte) (i + 100);
                                k = 99;
                            }
                        } else if (heroes[i].startY < heroes[this.drawOrder[k] - 100].startY) {
                            System.arraycopy(this.drawOrder, k, this.drawOrder, k + 1, this.drawCount - k);
                            this.drawOrder[k] = (byte) (i + 100);
                            k = 99;
                        }
                    }
                    if (k < 99) {
                        this.drawOrder[this.drawCount] = (byte) (i + 100);
                    }
                }
                this.drawCount++;
            }
        }
        int offsetX = 0;
        int offsetY = 0;
        // Ground tiles are shifted so they stay fixed to the map as the view scrolls: viewX 384
        // gives 384 mod 34 = 10 and an offset of 24.
        if (this.viewX % this.cellW > 0) {
            offsetX = this.cellW - this.viewX % this.cellW;
        }
        if (this.viewY % this.cellH > 0) {
            offsetY = this.cellH - this.viewY % this.cellH;
        }
        // Twelve rows of ground tiles 16 px apart, over columns −2 to 9 spaced 17 px. Odd columns
        // are shifted by stepY (c % 2), which staggers the isometric grid.
        for (int r = 0; r < 12; r++) {
            for (int c = -2; c < 10; c++) {
                i = this.bgFrame <= 8 ? this.bgFrame : 8;
                this.fieldSprites.draw(graphics, i, -22 + this.stepX * c + offsetX, -28 + this.cellH * r - this.stepY * (c % 2) + offsetY, anchor);
            }
        }
        // Overlays are drawn in this order: move area, drawn path (frame 4), attack range. Map
        // objects then go on top of them.
        if (this.showRange) {
            drawMoveRange(graphics);
        }
        if (this.pathSize > 0) {
            for (i = 0; i < this.pathSize; i++) {
                this.fieldSprites.draw(graphics, 4, this.pathPoints[i][0] - this.viewX - 6, this.pathPoints[i][1] - this.viewY, anchor);
            }
        }
        if (this.inAttack) {
            if (this.diamondRange) {
                drawDiagonalRange(graphics);
            } else {
                drawAttackRange(graphics);
            }
        }
        int mapCount = this.mapObjects.length;
        for (i = 0; i < mapCount; i++) {
            if (this.mapObjects[i][0] == 1) {
                if ((this.mapObjects[i][1] + 24 > this.viewX && this.mapObjects[i][1] < this.viewRight)
                        || (this.mapObjects[i][2] + 34 > this.viewY && this.mapObjects[i][2] < this.viewBottom)) {
                    graphics.drawImage(this.houseImage, this.mapObjects[i][1] - this.viewX, this.mapObjects[i][2] - this.viewY, anchor);
                }
            } else if ((this.mapObjects[i][1] + this.objWidth > this.viewX && this.mapObjects[i][1] < this.viewRight)
                    || (this.mapObjects[i][2] + this.objHeight > this.viewY && this.mapObjects[i][2] < this.viewBottom)) {
                int frame = this.mapObjects[i][3] <= 8 ? this.mapObjects[i][3] : 8;
                this.fieldSprites.draw(graphics, frame, this.mapObjects[i][1] - this.viewX, this.mapObjects[i][2] - this.viewY, anchor);
            }
        }
        // The cursor is hidden while a unit walks.
        if (!(this.battleActive && this.animType == 0)) {
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            graphics.drawImage(this.cursorImage, this.cursorPos[0] - this.viewX, this.cursorPos[1] - this.viewY, anchor);
        }
        for (i = 0; i < this.drawCount; i++) {
            if (this.drawOrder[i] < 100) {
                byte index = this.drawOrder[i];
                // hp is current hit points and maxHp the maximum, so the red bar is
                // 25 px at full health. For example, 15 of 30 gives 12 px.
                barLen = 25 * enemies[index].hp / enemies[index].maxHp;
                drawX = enemies[index].startX;
                drawY = enemies[index].startY;
                // The walking unit is drawn between cells: at animStep 1, 2 and 3 it is 5, 11 and
                // 17 px across and 2, 5 and 8 px vertically from its cell toward the next.
                if (this.battleActive
                        && this.animType == 0
                        && this.enemyTurn
                        && this.actorIndex == index) {
                    // Drawing a walking unit ends the chance to undo the move.
                    this.canUndoMove = false;
                    switch (this.moveDirs[this.pathIndex]) {
                        case 0:
                            drawX -= this.animStep * stepX / 3;
                            drawY -= this.animStep * stepY / 3;
                            break;
                        case 2:
                            drawX -= this.animStep * stepX / 3;
                            drawY += this.animStep * stepY / 3;
                            break;
                        case 4:
                            drawX += this.animStep * stepX / 3;
                            drawY += this.animStep * stepY / 3;
                            break;
                        case 6:
                            drawX += this.animStep * stepX / 3;
                            drawY -= this.animStep * stepY / 3;
                            break;
                    }
                    // Facing codes 1, 4, 7 and 10 select sprite frames 0 to 3.
                    byte sprFrame = enemies[index].facing;
                    if (enemies[index].facing == 1) {
                        sprFrame = 0;
                    } else if (enemies[index].facing == 4) {
                        sprFrame = 1;
                    } else if (enemies[index].facing == 7) {
                        sprFrame = 2;
                    } else if (enemies[index].facing == 10) {
                        sprFrame = 3;
                    }
                    switch (this.animStep) {
                        case 0:
                        case 2:
                            this.enemySprites[0].draw(graphics, sprFrame, drawX - this.viewX, drawY - this.viewY, anchor);
                            break;
                        case 1:
                        case 3:
                            this.enemySprites[0].draw(graphics, sprFrame, drawX - this.viewX, drawY - this.viewY, anchor);
                            break;
                    }
                } else {
                    byte sprFrame = enemies[index].facing;
                    if (enemies[index].facing == 1) {
                        sprFrame = 0;
                    } else if (enemies[index].facing == 4) {
                        sprFrame = 1;
                    } else if (enemies[index].facing == 7) {
                        sprFrame = 2;
                    } else if (enemies[index].facing == 10) {
                        sprFrame = 3;
                    }
                    this.enemySprites[0].draw(graphics, sprFrame, drawX - this.viewX, drawY - this.viewY, anchor);
                }
            } else {
                int index = this.drawOrder[i] - 100;
                barLen = 25 * heroes[index].hp / heroes[index].maxHp;
                drawX = heroes[index].startX;
                drawY = heroes[index].startY;
                if (this.battleActive
                        && this.animType == 0
                        && !this.enemyTurn
                        && this.actorIndex == index) {
                    this.canUndoMove = false;
                    switch (this.moveDirs[this.pathIndex]) {
                        case 0:
                            drawX -= this.animStep * stepX / 3;
                            drawY -= this.animStep * stepY / 3;
                            break;
                        case 2:
                            drawX -= this.animStep * stepX / 3;
                            drawY += this.animStep * stepY / 3;
                            break;
                        case 4:
                            drawX += this.animStep * stepX / 3;
                            drawY += this.animStep * stepY / 3;
                            break;
                        case 6:
                            drawX += this.animStep * stepX / 3;
                            drawY -= this.animStep * stepY / 3;
                            break;
                    }
                    byte sprFrame = heroes[index].facing;
                    if (heroes[index].facing == 1) {
                        sprFrame = 0;
                    } else if (heroes[index].facing == 4) {
                        sprFrame = 1;
                    } else if (heroes[index].facing == 7) {
                        sprFrame = 2;
                    } else if (heroes[index].facing == 10) {
                        sprFrame = 3;
                    }
                    switch (this.animStep) {
                        case 0:
                        case 2:
                            heroSprites[index].draw(graphics, sprFrame, drawX - this.viewX, drawY - this.viewY, anchor);
                            break;
                        case 1:
                        case 3:
                            heroSprites[index].draw(graphics, sprFrame, drawX - this.viewX, drawY - this.viewY, anchor);
                            break;
                    }
                } else {
                    byte sprFrame = heroes[index].facing;
                    if (heroes[index].facing == 1) {
                        sprFrame = 0;
                    } else if (heroes[index].facing == 4) {
                        sprFrame = 1;
                    } else if (heroes[index].facing == 7) {
                        sprFrame = 2;
                    } else if (heroes[index].facing == 10) {
                        sprFrame = 3;
                    }
                    heroSprites[index].draw(graphics, sprFrame, drawX - this.viewX, drawY - this.viewY, anchor);
                }
            }
            // Each unit gets a 25 px health bar at its top edge: green background, red part, black
            // outline.
            graphics.setColor(0x00FF00);
            graphics.fillRect(drawX - this.viewX + 3, drawY - this.viewY, 25, 3);
            graphics.setColor(0xFF0000);
            graphics.fillRect(drawX - this.viewX + 3, drawY - this.viewY, barLen, 3);
            graphics.setColor(0x000000);
            graphics.drawRect(drawX - this.viewX + 3, drawY - this.viewY, 25, 3);
        }
        // The action menu is drawn only with no message showing, in the heroes' phase, and while
        // the menu is open.
        if (!(this.message.length() > 0 || this.enemyTurn || !this.inMenu)) {
            drawActionMenu(graphics);
        }
        if (this.battleActive) {
            byte sprFrame = heroes[this.activeHero].facing;
            if (heroes[this.activeHero].facing == 1) {
                sprFrame = 0;
            } else if (heroes[this.activeHero].facing == 4) {
                sprFrame = 1;
            } else if (heroes[this.activeHero].facing == 7) {
                sprFrame = 2;
            } else if (heroes[this.activeHero].facing == 10) {
                sprFrame = 3;
            }
            // On ticks where actionTimer mod 3 is 1 the overlay is skipped, which makes it
            // flicker.
            if (!(this.actionTimer % 3 == 1)) {
                // Melee: the attacked unit is redrawn on top, and the hit effect alternates frames
                // 0 and 1, at the cursor for a hero's attack or on the hero for an enemy's.
                if (this.animType == 1) {
                    if (this.flashFrame == 0) {
                        if (!this.enemyTurn) {
                            byte target = enemies[this.targetIndex].facing;
                            if (enemies[this.targetIndex].facing == 1) {
                                target = 0;
                            } else if (enemies[this.targetIndex].facing == 4) {
                                target = 1;
                            } else if (enemies[this.targetIndex].facing == 7) {
                                target = 2;
                            } else if (enemies[this.targetIndex].facing == 10) {
                                target = 3;
                            }
                            this.enemySprites[0].draw(graphics, target, enemies[this.targetIndex].startX - this.viewX, enemies[this.targetIndex].startY - this.viewY, anchor);
                        } else {
                            this.heroSprites[this.activeHero].draw(graphics, sprFrame, heroes[this.activeHero].startX - this.viewX, heroes[this.activeHero].startY - this.viewY, anchor);
                        }
                        this.flashFrame = 1;
                    } else {
                        if (!this.enemyTurn) {
                            byte target = enemies[this.targetIndex].facing;
                            if (enemies[this.targetIndex].facing == 1) {
                                target = 0;
                            } else if (enemies[this.targetIndex].facing == 4) {
                                target = 1;
                            } else if (enemies[this.targetIndex].facing == 7) {
                                target = 2;
                            } else if (enemies[this.targetIndex].facing == 10) {
                                target = 3;
                            }
                            this.enemySprites[0].draw(graphics, target, enemies[this.targetIndex].startX - this.viewX, enemies[this.targetIndex].startY - this.viewY, anchor);
                        } else {
                            this.heroSprites[this.activeHero].draw(graphics, sprFrame, heroes[this.activeHero].startX - this.viewX, heroes[this.activeHero].startY - this.viewY, anchor);
                        }
                        this.flashFrame = 0;
                    }
                    if (!this.enemyTurn) {
                        this.attackFx.draw(graphics, this.flashFrame, this.cursorPos[0] - this.viewX + 10, this.cursorPos[1] - this.viewY - 15, anchor);
                    } else {
                        this.attackFx.draw(graphics, this.flashFrame, this.heroes[this.activeHero].startX - this.viewX, this.heroes[this.activeHero].startY - this.viewY - 10, anchor);
                    }
                } else if (this.animType == 2) {
                    // Spell: the effect is drawn 68 px above the target, and flashFrame alternates
                    // between the spell's even start frame and the next one, for example 8 and 9
                    // for spell 1.
                    if (this.magicType == 4) {
                        byte target = heroes[this.targetIndex].facing;
                        if (heroes[this.targetIndex].facing == 1) {
                            target = 0;
                        } else if (heroes[this.targetIndex].facing == 4) {
                            target = 1;
                        } else if (heroes[this.targetIndex].facing == 7) {
                            target = 2;
                        } else if (heroes[this.targetIndex].facing == 10) {
                            target = 3;
                        }
                        this.conjuryFx.draw(graphics, this.flashFrame, heroes[this.targetIndex].startX - this.viewX, heroes[this.targetIndex].startY - this.viewY - 68, anchor);
                        if (this.flashFrame % 2 == 0) {
                            this.heroSprites[this.targetIndex].draw(graphics, target, heroes[this.targetIndex].startX - this.viewX, heroes[this.targetIndex].startY - this.viewY, anchor);
                            this.flashFrame++;
                        } else {
                            this.heroSprites[this.targetIndex].draw(graphics, target, heroes[this.targetIndex].startX - this.viewX, heroes[this.targetIndex].startY - this.viewY, anchor);
                            this.flashFrame--;
                        }
                    } else {
                        this.conjuryFx.draw(graphics, this.flashFrame, enemies[this.targetIndex].startX - this.viewX, enemies[this.targetIndex].startY - this.viewY - 68, anchor);
                        if (this.flashFrame % 2 == 0) {
                            byte target = enemies[this.targetIndex].facing;
                            if (enemies[this.targetIndex].facing == 1) {
                                target = 0;
                            } else if (enemies[this.targetIndex].facing == 4) {
                                target = 1;
                            } else if (enemies[this.targetIndex].facing == 7) {
                                target = 2;
                            } else if (enemies[this.targetIndex].facing == 10) {
                                target = 3;
                            }
                            this.enemySprites[0].draw(graphics, target, enemies[this.targetIndex].startX - this.viewX, enemies[this.targetIndex].startY - this.viewY, anchor);
                            this.flashFrame++;
                        } else {
                            byte target = enemies[this.targetIndex].facing;
                            if (enemies[this.targetIndex].facing == 1) {
                                target = 0;
                            } else if (enemies[this.targetIndex].facing == 4) {
                                target = 1;
                            } else if (enemies[this.targetIndex].facing == 7) {
                                target = 2;
                            } else if (enemies[this.targetIndex].facing == 10) {
                                target = 3;
                            }
                            this.enemySprites[0].draw(graphics, target, enemies[this.targetIndex].startX - this.viewX, enemies[this.targetIndex].startY - this.viewY, anchor);
                            this.flashFrame--;
                        }
                    }
                } else if (this.animType == 3) {
                    // Death effect: frames 0, 1 and 2 play on the dying unit, then the unit leaves
                    // effectQueue.
                    if (this.effectQueue.size() > 0) {
                        if (!this.enemyTurn) {
                            this.bombFx.draw(graphics, this.flashFrame, enemies[this.targetIndex].startX - this.viewX, enemies[this.targetIndex].startY - this.viewY, anchor);
                        } else {
                            this.bombFx.draw(graphics, this.flashFrame, heroes[this.activeHero].startX - this.viewX, heroes[this.activeHero].startY - this.viewY, anchor);
                        }
                        if (this.flashFrame == 0) {
                            this.flashFrame = 1;
                        } else if (this.flashFrame == 1) {
                            this.flashFrame = 2;
                        } else {
                            this.flashFrame = 0;
                            this.effectQueue.removeAt(0);
                        }
                    }
                }
            }
        }
    }

    public void drawStory(Graphics graphics) {
        int start = 0;
        int lineLength = 0;
        int indent = this.charWidth;
        // Narration (speaker 0) and the first line draw the battle field behind the text box.
        if (this.dialogue.position == 0 || this.dialogue.speakerIds[this.dialogue.position] == 0) {
            drawBattle(graphics);
        }
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        // The text box image starts at y 82, and the text is clipped to a 44 px band inside it.
        graphics.drawImage(this.rectImage, 0, 82, anchor);
        this.lineCount = 0;
        if (this.dialogue.lines[this.dialogue.position].length() > 0) {
            graphics.setClip(5, 86, this.viewWidth - 10, 44);
            graphics.setFont(this.font);
            graphics.setColor(this.textColor);
            for (int i = 0; i < this.textLength; i++) {
                lineLength++;
                if (lineLength == this.charsPerLine || i == this.textLength - 1) {
                    int end;
                    if (i == this.textLength - 1) {
                        end = this.textLength;
                    } else {
                        end = i;
                    }
                    String line = this.dialogue.lines[this.dialogue.position].substring(start, end);
                    // Lines past the page are laid out but not drawn; lineCount still counts them,
                    // so handleStoryKey knows when to turn the page.
                    if (this.lineCount - this.scrollOffset < this.visibleLines) {
                        graphics.drawString(line, 5 + indent, 86 + (this.lineCount - this.scrollOffset) * (this.fontHeight + 1), anchor);
                    }
                    this.lineCount++;
                    // When the breaking character is '*' it is skipped and the next line indented,
                    // as in drawMessage.
                    if (this.dialogue.lines[this.dialogue.position].charAt(i) == '*') {
                        start = end + 1;
                        indent = this.charWidth;
                    } else {
                        start = end;
                        indent = 0;
                    }
                    lineLength = 0;
                }
            }
        }
        // A positive speaker id draws portrait speakerId − 1 beside the text.
        if (this.dialogue.speakerIds[this.dialogue.position] > 0) {
            if (this.selected - 1 <= 1) {
                this.roleSprites.draw(graphics, this.dialogue.speakerIds[this.dialogue.position] - 1, 7, 52, anchor);
            }
        }
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
    }

    public void drawSaveLoad(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        graphics.drawString("保存游戏", 64, 30, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("读取游戏", 64, 46, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("回主菜单", 64, 62, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("返回游戏", 64, 78, Graphics.HCENTER | Graphics.TOP);
        // Four entries: save, load, back to the title, back to the game.
        graphics.drawImage(this.selectImage, 20, 28 + 16 * (this.selected - 1), anchor);
    }

    /**
     * Returns how much itemId would raise the hero's stat: its bonus minus the best bonus of the
     * same kind already in the bag, or 0 if that is not better. Example: with a kind-2 item of
     * bonus 2 in the bag, buying one with bonus 4 gains 2. Kind 1 raises attack; other kinds
     * raise defense.
     */
    private int equipBonus(int heroIndex, int itemId) {
        byte current = 0;
        byte kind = 0;
        int count = heroBags[heroIndex].size();
        kind = weaponKind[itemId];
        for (int i = 0; i < count; i++) {
            int bagItem = heroBags[heroIndex].get(i);
            if (weaponKind[bagItem] == kind && current < itemBonus[bagItem]) {
                current = itemBonus[bagItem];
            }
        }
        int gain;
        if (itemBonus[itemId] > current) {
            gain = itemBonus[itemId] - current;
        } else {
            gain = 0;
        }
        return gain;
    }

    /**
     * Title menu with five wrapping entries: new game, load, help, about, exit. key is the raw
     * key code, as in KEY_SOFT_LEFT; action is its game action, as in FIRE.
     */
    private void handleTitleKey(int key, int action) {
        if (action == RIGHT || action == DOWN) {
            // The arrows wrap through entries 1 to 5.
            if (this.menuIndex < 5) {
                this.menuIndex++;
            } else {
                this.menuIndex = 1;
            }
        } else if (action == LEFT || action == UP) {
            if (this.menuIndex > 1) {
                this.menuIndex--;
            } else {
                this.menuIndex = 5;
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            switch (this.menuIndex) {
                case 1:
                    newGame();
                    break;
                case 2:
                    if (loadGame()) {
                        // A save made in battle needs the battle sprites; elementImage stays null
                        // until loadSprites has run.
                        if (elementImage == null) {
                            loadSprites();
                        }
                        message = "游戏进度读取成功!";
                        // A save made in battle (screenState 1) reopens the saved hero's menu on
                        // battle page 14; any other save lands in the town menu.
                        if (screenState == 1) {
                            selectHero();
                            nextScreen = 14;
                        } else {
                            menuIndex = 1;
                            screenState = 0;
                            nextScreen = 0;
                        }
                    } else {
                        message = "游戏存储读取失败!";
                    }
                    break;
                case 3:
                    // The help text uses '*' as the paragraph mark that drawMessage expects.
                    showHelp("游戏帮助", "故事发生在一个征战的年代，剑与魔法升起了奥丁帝国的王座。同时在西方的悲伤大陆崛起了由数个小而神秘国度组成的联盟，不同的信仰迫使整个大陆的人民饱受征战之苦。厌倦了征战的奥丁人民向国王请愿休战并得到应允。于是国王派出了他最信任的外甥迪亚侯爵带领使团前往悲伤大陆……然而同时国王一直信任的宰相却积蓄野心酝酿着一场政变……冒险由此开始。*战斗场面*方向键上：向上移动*方向键左右：左右移动*方向键下：向下移动*选择键：进入人物指令菜单*人物指令菜单*方向键上下：选择指令项目*选择键：执行指令*在购买武器装备时*名字不为白色的代*表该人物不能装备*这件物品");
                    break;
                case 4:
                    this.nextScreen = 5;
                    break;
                case 5:
                    // Clearing thread ends run's loop before the MIDlet exits.
                    thread = null;
                    EmpireMessager.exitGame();
                    break;
            }
        } else if (key == KEY_SOFT_RIGHT) {
            thread = null;
            EmpireMessager.exitGame();
        }
    }

    private void handleHelpKey(int key, int action) {
        if (action == LEFT || action == UP) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (action == RIGHT || action == DOWN) {
            // Scrolling stops once the last line is on screen; lineCount comes from the last
            // paint.
            if (scrollOffset < lineCount - visibleLines) {
                scrollOffset++;
            }
        } else if (key == KEY_SOFT_RIGHT) {
            // Back clears the text and returns to the title page.
            nextScreen = 0;
            dialogTitle = "";
            dialogBody = "";
        }
    }

    private void handleMainKey(int key, int action) {
        if (action == RIGHT || action == DOWN) {
            if (menuIndex < 6) {
                menuIndex++;
            } else {
                menuIndex = 1;
            }
        } else if (action == LEFT || action == UP) {
            if (menuIndex > 1) {
                menuIndex--;
            } else {
                menuIndex = 6;
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            // Entries: 1 status, 2 weapon shop, 3 item shop, 4 revive, 5 battle, 6 system.
            switch (menuIndex) {
                case 1:
                    selected = 1;
                    listCount = partyCount;
                    nextScreen = 10;
                    break;
                case 2:
                case 3:
                // The shops and the battle go through the confirm page with the first option
                // preselected.
                case 5:
                    side = 1;
                    nextScreen = 6;
                    break;
                case 4:
                    // Revive finds the first dead hero and opens the altar on it; there selected
                    // becomes a 0-based hero index.
                    listCount = partyCount;
                    selected = -1;
                    for (int i = 0; i < partyCount; i++) {
                        if (!heroes[i].active) {
                            selected = i;
                            break;
                        }
                    }
                    if (selected == -1) {
                        message = "不存在需要复活的英雄";
                        selected = 1;
                    } else {
                        nextScreen = 70;
                    }
                    break;
                case 6:
                    selected = 1;
                    listCount = 4;
                    nextScreen = 11;
                    break;
            }
        } else if (key == KEY_SOFT_RIGHT) {
            // Back returns to the title page.
            menuIndex = 1;
            nextScreen = 0;
            screenState = -2;
        }
    }

    private void handleConfirmKey(int key, int action) {
        // With only two options, every arrow flips side.
        if (action == RIGHT || action == DOWN) {
            if (side == 1) {
                side = 2;
            } else {
                side = 1;
            }
        } else if (action == LEFT || action == UP) {
            if (side == 1) {
                side = 2;
            } else {
                side = 1;
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            switch (menuIndex) {
                case 2:
                    if (side == 1) {
                        selected = 1;
                        // Stage 1 lists items 1 to 7; stage 2 lists up to 23, starting at 8 (see
                        // drawBuyWeapon).
                        if (stageNo == 1) {
                            listCount = 7;
                        } else if (stageNo == 2) {
                            listCount = 23;
                        }
                        nextScreen = 7;
                    } else {
                        selected = 1;
                        // Selling first picks a hero on page 68. side stays 2, so that page works
                        // as the seller list.
                        nextScreen = 68;
                    }
                    break;
                case 3:
                    if (side == 1) {
                        selected = 1;
                        listCount = 4;
                        nextScreen = 9;
                    } else {
                        // Selling potions opens page 69 with side still 2, which handleBuyItemKey
                        // reads as selling.
                        listCount = potionBag.size();
                        if (listCount == 0) {
                            message = "没有可卖出的道具!";
                        } else {
                            selected = 1;
                            nextScreen = 69;
                        }
                    }
                    break;
                case 4:
                    if (side == 1) {
                        // Revival costs 300 + 50 × hero index and restores full hit points and
                        // magic.
                        if (gold >= 300 + selected * 50) {
                            gold -= 300 + selected * 50;
                            heroes[selected].active = true;
                            heroes[selected].hp = heroes[selected].maxHp;
                            heroes[selected].mp = heroes[selected].maxMp;
                            message = new StringBuffer().append(heroNames[selected]).append("复活了!").toString();
                            // k becomes 8 at the first hero still dead, and the loop's increment
                            // makes it 9. So k == 9 means another revival is possible and the
                            // altar reopens on that hero; otherwise the town menu returns.
                            int k = 0;
                            for (k = 0; k < partyCount; k++) {
                                if (!heroes[k].active) {
                                    k = 8;
                                }
                            }
                            if (k == 9) {
                                selectNextHero(true);
                                nextScreen = 70;
                            } else {
                                nextScreen = 0;
                            }
                        } else {
                            message = "你的银子不够哟!";
                        }
                    } else {
                        nextScreen = 70;
                    }
                    break;
                case 5:
                    // Battle sprites load before the story, whose page draws the field.
                    loadSprites();
                    // Yes plays the stage's opening story (page 13), after which handleStoryKey
                    // starts the battle.
                    if (side == 1) {
                        showStory(stageNo);
                        nextScreen = 13;
                    } else {
                        screenState = 0;
                        nextScreen = 0;
                    }
                    break;
            }
        } else if (key == KEY_SOFT_RIGHT) {
            screenState = 0;
            nextScreen = 0;
        }
    }

    private void handleBuyWeaponKey(int key, int action) {
        if (action == RIGHT || action == DOWN) {
            if (selected < listCount) {
                selected++;
            } else {
                selected = 1;
            }
        } else if (action == LEFT || action == UP) {
            if (selected > 1) {
                selected--;
                // On stage 2, moving up past item 8 wraps to the last item, which keeps the first
                // seven out of reach.
                if (stageNo == 2 && selected < 8) {
                    selected = listCount;
                }
            } else {
                selected = listCount;
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            // Gold is checked here and again when a hero is chosen. The hero page (8) still has
            // side 1 from the confirm page.
            if (gold >= itemPrice[selected - 1]) {
                heroCursor = 1;
                nextScreen = 8;
            } else {
                message = "你的银子不够哟!";
            }
        } else if (key == KEY_SOFT_RIGHT) {
            screenState = 0;
            nextScreen = 0;
        }
    }

    private void handleSellWeaponKey(int key, int action) {
        if (action == RIGHT || action == DOWN) {
            if (selected < heroBags[heroCursor - 1].size()) {
                selected++;
            } else {
                selected = 1;
            }
        } else if (action == LEFT || action == UP) {
            if (selected > 1) {
                selected--;
            } else {
                selected = heroBags[heroCursor - 1].size();
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            int itemId = heroBags[heroCursor - 1].get(selected - 1);
            // A sale refunds the full price.
            gold += itemPrice[itemId];
            message = new StringBuffer().append(heroNames[heroCursor - 1]).append("卖出").append(itemNames[itemId]).append(",获得").append(itemPrice[itemId]).append("G").toString();
            heroBags[heroCursor - 1].removeAt(selected - 1);
            // The stat loss is the sold item's bonus above the best item of its kind still in the
            // bag: selling a bonus-4 item while a bonus-2 item of that kind remains takes away 2.
            int reduce = equipBonus(heroCursor - 1, itemId);
            if (weaponKind[itemId] == 1) {
                heroes[heroCursor - 1].attack -= reduce;
            } else {
                heroes[heroCursor - 1].defense -= reduce;
            }
            // An empty bag returns to the hero page; otherwise the cursor moves up so it stays
            // inside the shorter list.
            if (heroBags[heroCursor - 1].size() <= 0) {
                screenState = 0;
                nextScreen = 68;
            } else if (selected > 1) {
                selected--;
            }
        } else if (key == KEY_SOFT_RIGHT) {
            screenState = 0;
            nextScreen = 68;
        }
    }

    private void handleEquipKey(int key, int action) {
        if (action == RIGHT || action == DOWN) {
            if (heroCursor < partyCount) {
                heroCursor++;
            } else {
                heroCursor = 1;
            }
        } else if (action == LEFT || action == UP) {
            if (heroCursor > 1) {
                heroCursor--;
            } else {
                heroCursor = partyCount;
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            if (!heroes[heroCursor - 1].active) {
                message = new StringBuffer().append(heroNames[heroCursor - 1]).append("已经死亡了").toString();
            } else if (side == 1) {
                if (gold >= itemPrice[selected - 1]) {
                    // A purchase needs gold, an allowed item and no copy of it already in the bag.
                    if (canEquip(heroCursor - 1, selected - 1)) {
                        int has = 0, bonus = 0;
                        for (int i = 0; i < heroBags[heroCursor - 1].size(); i++) {
                            if (heroBags[heroCursor - 1].get(i) == selected - 1) {
                                has = 1;
                                break;
                            }
                        }
                        if (has != 0) {
                            message = new StringBuffer().append(heroNames[heroCursor - 1]).append("已经装备有").append(itemNames[selected - 1]).append(",别浪费银子了!").toString();
                            return;
                        } else {
                            // The bonus is worked out before the item joins the bag, so it is the
                            // gain over the best item of that kind already owned. An item no
                            // better than one owned adds 0 but is still bought.
                            bonus = equipBonus(heroCursor - 1, selected - 1);
                            heroBags[heroCursor - 1].add(selected - 1);
                            if (weaponKind[selected - 1] == 1) {
                                heroes[heroCursor - 1].attack += bonus;
                                message = new StringBuffer().append(heroNames[heroCursor - 1]).append("装备了").append(itemNames[selected - 1]).append(",增强攻击力").append(bonus).append("点").toString();
                            } else {
                                heroes[heroCursor - 1].defense += bonus;
                                message = new StringBuffer().append(heroNames[heroCursor - 1]).append("装备了").append(itemNames[selected - 1]).append(",增强防御力").append(bonus).append("点").toString();
                            }
                            gold -= itemPrice[selected - 1];
                            // After a purchase the weapon list opens again.
                            nextScreen = 7;
                        }
                    } else {
                        message = new StringBuffer().append(heroNames[heroCursor - 1]).append("不能装备").append(itemNames[selected - 1]).toString();
                    }
                } else {
                    message = "你的银子不够哟!";
                }
            } else if (heroBags[heroCursor - 1].size() > 0) {
                // Side 2 opens the chosen hero's bag for selling.
                selected = 1;
                nextScreen = 67;
            } else {
                message = new StringBuffer().append(heroNames[heroCursor - 1]).append("没有可出售的装备!").toString();
            }
        } else if (key == KEY_SOFT_RIGHT) {
            // Back returns to the weapon list when buying and to the town menu when selling.
            if (side == 1) {
                nextScreen = 7;
            } else {
                screenState = 0;
                nextScreen = 0;
            }
        }
    }

    /**
     * Buying (side 1) adds the potion id to potionBag, which holds the party's potions. Selling
     * refunds the full price and removes it, and leaves the screen when none remain.
     */
    private void handleBuyItemKey(int key, int action) {
        if (action == RIGHT || action == DOWN) {
            if (selected < listCount) {
                selected++;
            } else {
                selected = 1;
            }
        } else if (action == LEFT || action == UP) {
            if (selected > 1) {
                selected--;
            } else {
                selected = listCount;
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            if (side == 1) {
                if (gold >= potionPrice[selected - 1]) {
                    gold -= potionPrice[selected - 1];
                    potionBag.add(selected - 1);
                    message = new StringBuffer().append("购买").append(potionNames[selected - 1]).append("花费").append(potionPrice[selected - 1]).append("G").toString();
                } else {
                    message = "你的银子不够哟!";
                }
            } else {
                // A sale refunds the potion's price and removes the selected bag entry.
                gold += potionPrice[potionBag.get(selected - 1)];
                potionBag.removeAt(selected - 1);
                listCount = potionBag.size();
                if (listCount == 0) {
                    screenState = 0;
                    nextScreen = 0;
                } else if (listCount < selected) {
                    // The cursor is kept inside the shorter list.
                    selected = listCount;
                }
            }
        } else if (key == KEY_SOFT_RIGHT) {
            screenState = 0;
            nextScreen = 0;
        }
    }

    private void handleStatusKey(int key, int action) {
        if (action == RIGHT || action == DOWN) {
            if (selected < listCount) {
                selected++;
            } else {
                selected = 1;
            }
        } else if (action == LEFT || action == UP) {
            if (selected > 1) {
                selected--;
            } else {
                selected = listCount;
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            // FIRE opens the hero detail page; any key there returns to this list.
            nextScreen = 12;
        } else if (key == KEY_SOFT_RIGHT) {
            screenState = 0;
            nextScreen = 0;
        }
    }

    private boolean selectNextHero(boolean forward) {
        int candidate;
        // Starts one hero past selected in the given direction, wrapping at either end, and stops
        // at the first dead hero. selected changes only when one is found.
        if (forward) {
            candidate = selected + 1;
        } else {
            candidate = selected - 1;
        }
        // The search ends when it comes back to where it started.
        while (candidate != selected) {
            if (candidate > partyCount - 1) {
                candidate = 0;
            } else if (candidate < 0) {
                candidate = partyCount - 1;
            }
            if (!heroes[candidate].active) {
                selected = candidate;
                return true;
            } else {
                if (forward) {
                    candidate++;
                } else {
                    candidate--;
                }
            }
        }
        return false;
    }

    private void handleAltarKey(int key, int action) {
        if (action == RIGHT || action == DOWN) {
            if (selected < partyCount - 1) {
                selected++;
            } else {
                selected = 0;
            }
            // The arrows move the 0-based hero index and, when it lands on a living hero, jump on
            // to the next dead one in that direction.
            if (heroes[selected].active) {
                selectNextHero(true);
            }
        } else if (action == LEFT || action == UP) {
            if (selected > 0) {
                selected--;
            } else {
                selected = partyCount - 1;
            }
            if (heroes[selected].active) {
                selectNextHero(false);
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            // FIRE asks to confirm the revival on page 6; menuIndex is still 4 from the town menu.
            nextScreen = 6;
        } else if (key == KEY_SOFT_RIGHT) {
            screenState = 0;
            nextScreen = 0;
        }
    }

    private void handleSystemKey(int key, int action) {
        if (action == RIGHT || action == DOWN) {
            if (selected < listCount) {
                selected++;
            } else {
                selected = 1;
            }
        } else if (action == LEFT || action == UP) {
            if (selected > 1) {
                selected--;
            } else {
                selected = listCount;
            }
        } else if (key == KEY_SOFT_LEFT || action == FIRE) {
            // Entries: save, load, back to title, return.
            switch (selected) {
                case 1:
                    if (saveGame()) {
                        message = "游戏进度保存成功!";
                    } else {
                        message = "游戏进度保存失败!";
                    }
                    break;
                case 2:
                    if (loadGame()) {
                        message = "游戏进度读取成功!";
                        // A load that lands in battle loads the battle sprites, if a new game has
                        // not yet, and reopens the saved hero's menu.
                        if (screenState == 1) {
                            loadSprites();
                            selectHero();
                            nextScreen = 14;
                        }
                    } else {
                        message = "游戏存储读取失败!";
                    }
                    break;
                case 3:
                    menuIndex = 1;
                    nextScreen = 0;
                    screenState = -2;
                    break;
                case 4:
                    // Return goes to the battle page while a battle is on, and to the town menu
                    // otherwise.
                    if (screenState == 1) {
                        nextScreen = 14;
                    } else {
                        nextScreen = 0;
                    }
                    break;
            }
        } else if (key == KEY_SOFT_RIGHT) {
            if (screenState == 1) {
                nextScreen = 14;
            } else {
                nextScreen = 0;
            }
        }
    }

    private void handleStoryKey(int key, int action) {
        // Each key shows the next page of the current line, or the next line once its last page is
        // up.
        if (this.dialogue.position < this.dialogue.size) {
            if (this.scrollOffset < this.lineCount - this.visibleLines) {
                this.scrollOffset += this.visibleLines;
            } else {
                this.dialogue.position++;
                if (this.dialogue.position < this.dialogue.size) {
                    setStoryText();
                } else {
                    // Past the last line the call repeats once, to take one of the ending branches
                    // below.
                    handleStoryKey(key, action);
                }
            }
        } else if (this.nextScreen == 13) {
            // The opening story (page 13) starts the battle: turnIndex −1 makes nextTurn begin
            // round 1 with hero 0.
            this.screenState = 1;
            this.turn = 0;
            resetTurn();
            this.turnIndex = -1;
            nextTurn();
            this.nextScreen = 14;
        } else if (this.stageNo == 1) {
            // After the stage-1 victory story, stage 2 is loaded and the town menu opens.
            this.stageNo = 2;
            enterStage();
            this.menuIndex = 1;
            this.screenState = 0;
            this.nextScreen = 0;
        } else {
            // After the last stage the win page (82) shows, and the stage number is set back to 1
            // for a new start.
            this.stageNo = 1;
            this.nextScreen = 82;
        }
    }

    /**
     * In the hero menu, up and down move menuCursor. Entry 3 (magic) is skipped when the hero's
     * maximum magic (maxMp) is 0 or less, and FIRE confirms. With the menu closed, the arrows
     * move the cursor one diagonal cell and scroll the view when it crosses an edge. FIRE then
     * carries out the action last chosen in the menu.
     */
    private void handleBattleKey(int key, int action) {
        if (this.inMenu) {
            // showCursor false makes paint draw only the menu while it has focus.
            this.showCursor = false;
            if (action == RIGHT || action == DOWN) {
                if (this.menuCursor < this.menuCount) {
                    this.menuCursor++;
                    // Entry 3 (magic) is skipped for a hero without magic, matching
                    // drawActionMenu.
                    if (this.menuMode == 0
                            & (this.heroes[this.activeHero].maxMp <= 0)
                            & (this.menuCursor == 3)) {
                        this.menuCursor++;
                    }
                } else {
                    this.menuCursor = 1;
                }
            } else if (action == LEFT || action == UP) {
                if (this.menuCursor > 1) {
                    this.menuCursor--;
                    if (this.menuMode == 0
                            & (this.heroes[this.activeHero].maxMp <= 0)
                            & (this.menuCursor == 3)) {
                        this.menuCursor--;
                    }
                } else {
                    this.menuCursor = this.menuCount;
                }
            } else if (key == KEY_SOFT_LEFT || action == FIRE) {
                // Set on every confirmed entry; drawScene clears it once a walk is drawn.
                this.canUndoMove = true;
                confirmAction();
                this.showCursor = true;
            }
        } else {
            // Game actions map to the isometric grid: UP moves up-left, LEFT down-left, RIGHT
            // up-right and DOWN down-right.
            switch (action) {
                case UP:
                    cursorPos[0] -= this.stepX;
                    cursorPos[1] -= this.stepY;
                    // Moving past the left edge (x below −17) is undone and the view pinned at x
                    // 0; moving above y 0 is undone and the view pinned to the top.
                    if (cursorPos[0] < -this.stepX) {
                        cursorPos[0] += this.stepX;
                        cursorPos[1] += this.stepY;
                        this.viewX = 0;
                        this.viewRight = this.viewWidth;
                    } else if (cursorPos[1] < 0) {
                        cursorPos[0] += this.stepX;
                        cursorPos[1] += this.stepY;
                        this.viewY = 0;
                        this.viewBottom = this.viewHeight;
                    } else {
                        // Otherwise the view scrolls by one step on each axis where the cursor has
                        // reached its edge.
                        if (cursorPos[0] <= this.viewX && cursorPos[1] <= this.viewY) {
                            this.viewX -= this.stepX;
                            if (this.viewX < 0) {
                                this.viewX = 0;
                            }
                            this.viewRight = this.viewX + this.viewWidth;
                            this.viewY -= this.stepY;
                            this.viewBottom -= this.stepY;
                        } else if (cursorPos[0] <= this.viewX) {
                            this.viewX -= this.stepX;
                            if (this.viewX < 0) {
                                this.viewX = 0;
                            }
                            this.viewRight = this.viewX + this.viewWidth;
                        } else if (cursorPos[1] <= this.viewY) {
                            this.viewY -= this.stepY;
                            this.viewBottom -= this.stepY;
                        }
                    }
                    break;
                case LEFT:
                    cursorPos[0] -= this.stepX;
                    cursorPos[1] += this.stepY;
                    // The cursor may go down to y 256; past that the move is undone and the view
                    // pinned to the last screen, as on the left edge.
                    if (cursorPos[0] < -this.stepX) {
                        cursorPos[0] += this.stepX;
                        cursorPos[1] -= this.stepY;
                        this.viewX = 0;
                        this.viewRight = this.viewWidth;
                    } else if (cursorPos[1] > 2 * this.viewHeight) {
                        cursorPos[0] += this.stepX;
                        cursorPos[1] -= this.stepY;
                        this.viewY = this.viewHeight * 2;
                        this.viewBottom = this.viewY + this.viewHeight;
                    } else {
                        if (cursorPos[0] <= this.viewX && cursorPos[1] >= this.viewBottom) {
                            this.viewX -= this.stepX;
                            if (this.viewX < 0) {
                                this.viewX = 0;
                            }
                            this.viewRight = this.viewX + this.viewWidth;
                            this.viewY += this.stepY;
                            if (this.viewY > this.viewHeight * 2) {
                                this.viewY = this.viewHeight * 2;
                            }
                            this.viewBottom = this.viewY + this.viewHeight;
                        } else if (cursorPos[0] <= this.viewX) {
                            this.viewX -= this.stepX;
                            if (this.viewX < 0) {
                                this.viewX = 0;
                            }
                            this.viewRight = this.viewX + this.viewWidth;
                        } else if (cursorPos[1] >= this.viewBottom) {
                            this.viewY += this.stepY;
                            if (this.viewY > this.viewHeight * 2) {
                                this.viewY = this.viewHeight * 2;
                            }
                            this.viewBottom = this.viewY + this.viewHeight;
                        }
                    }
                    break;
                case RIGHT:
                    cursorPos[0] += this.stepX;
                    cursorPos[1] -= this.stepY;
                    // Moving past x 434 is undone and the view is re-placed.
                    if (cursorPos[0] > this.viewWidth * 3 + 50) {
                        cursorPos[0] -= this.stepX;
                        cursorPos[1] += this.stepY;
                        this.viewX = cursorPos[0] - 64 <= this.viewWidth * 3 ? cursorPos[0] - 64 : this.viewWidth * 2 + 96;
                        this.viewRight = this.viewX + this.viewWidth;
                    } else if (cursorPos[1] < 0) {
                        cursorPos[0] -= this.stepX;
                        cursorPos[1] += this.stepY;
                        this.viewY = 0;
                        this.viewBottom = this.viewHeight;
                    } else {
                        if (cursorPos[0] >= this.viewRight && cursorPos[1] <= this.viewY) {
                            this.viewX += this.stepX;
                            this.viewRight += this.stepX;
                            this.viewY -= this.stepY;
                            this.viewBottom -= this.stepY;
                        } else if (cursorPos[0] >= this.viewRight) {
                            this.viewX += this.stepX;
                            this.viewRight += this.stepX;
                        } else if (cursorPos[1] <= this.viewY) {
                            this.viewY -= this.stepY;
                            this.viewBottom -= this.stepY;
                        }
                    }
                    break;
                case DOWN:
                    cursorPos[0] += this.stepX;
                    cursorPos[1] += this.stepY;
                    if (cursorPos[0] > this.viewWidth * 3 + 50) {
                        cursorPos[0] -= this.stepX;
                        cursorPos[1] -= this.stepY;
                        this.viewX = cursorPos[0] - 64 <= this.viewWidth * 3 ? cursorPos[0] - 64 : this.viewWidth * 2 + 96;
                        this.viewRight = this.viewX + this.viewWidth;
                    } else if (cursorPos[1] > 2 * this.viewHeight) {
                        cursorPos[0] -= this.stepX;
                        cursorPos[1] -= this.stepY;
                        this.viewY = this.viewHeight;
                        this.viewBottom = this.viewY + this.viewHeight;
                    } else {
                        if (cursorPos[0] >= this.viewRight && cursorPos[1] >= this.viewBottom) {
                            this.viewX += this.stepX;
                            this.viewRight += this.stepX;
                            this.viewY += this.stepY;
                            this.viewBottom += this.stepY;
                        } else if (cursorPos[0] >= this.viewRight) {
                            this.viewX += this.stepX;
                            this.viewRight += this.stepX;
                        } else if (cursorPos[1] >= this.viewBottom) {
                            this.viewY += this.stepY;
                            this.viewBottom += this.stepY;
                        }
                    }
                    break;
            }
            // FIRE with the menu closed runs the action chosen last: move (entry 1 on page 0)
            // walks the drawn path, and the attack entries first check that the cursor is on a
            // listed target.
            if (key == KEY_SOFT_LEFT || action == FIRE) {
                switch (this.menuCursor) {
                    case 1:
                        switch (this.menuMode) {
                            case 0:
                                this.animStep = 0;
                                buildPath();
                                centerOnHero();
                                this.animType = 0;
                                this.showRange = false;
                                // Walk timer: 9 ticks per step plus 3, as explained at
                                // animateHero.
                                this.actionTimer = this.pathLength * 9 + 3;
                                this.battleActive = true;
                                break;
                            case 1:
                                if (canAttackEnemy()) {
                                    this.actionTimer = 0;
                                    this.animType = 1;
                                    this.battleActive = true;
                                } else {
                                    this.message = "请正确选择攻击目标";
                                }
                                break;
                        }
                        break;
                    case 2:
                        if (canAttackEnemy()) {
                            this.actionTimer = 0;
                            this.animType = 1;
                            this.battleActive = true;
                        } else {
                            this.message = "请正确选择攻击目标";
                        }
                        break;
                }
                // Spells aim with the cursor too: the heal needs a wounded hero from targetList,
                // the other spells an enemy.
                if (this.menuMode == 2) {
                    if (this.magicType == 4) {
                        if (canHealAlly()) {
                            if (heroes[this.targetIndex].hp == heroes[this.targetIndex].maxHp) {
                                this.message = new StringBuffer().append(heroNames[this.targetIndex]).append("生命力全满，不能再加了!").toString();
                            } else {
                                this.actionTimer = 0;
                                this.animType = 2;
                                this.battleActive = true;
                            }
                        } else {
                            this.message = "请正确选择需要治疗的英雄";
                        }
                    } else {
                        if (canAttackEnemy()) {
                            this.actionTimer = 0;
                            this.animType = 2;
                            this.battleActive = true;
                        } else {
                            this.message = "请正确选择攻击目标";
                        }
                    }
                }
            } else {
                // Any other key grows or trims the path being drawn.
                updateMoveTrail();
            }
        }
    }

    /**
     * Runs the menu entry under menuCursor. Main menu (mode 0) entries 1 to 9 are move, attack,
     * magic, items, rest, win conditions, swap order, status and system. Mode 1 (after moving) is
     * attack or end turn. Mode 2 lists spells: hero 0 has only spell 0, the others spells 1 to 4.
     * Mode 3 lists the potions in potionBag.
     */
    private void confirmAction() {
        if (this.menuMode == 3) {
            // Hit-point potions work for any hero, magic potions only for heroes 0 and 2. A used
            // potion leaves the bag and ends the turn; a potion that would do nothing stays in the
            // bag and the turn goes on.
            if (healType[potionBag.get(this.menuCursor - 1)] == 1) {
                if (restoreHp(this.activeHero, potionEffect[potionBag.get(this.menuCursor - 1)])) {
                    potionBag.removeAt(this.menuCursor - 1);
                    nextTurn();
                }
            } else {
                if (this.activeHero == 0 || this.activeHero == 2) {
                    if (restoreMp(this.activeHero, potionEffect[potionBag.get(this.menuCursor - 1)])) {
                        potionBag.removeAt(this.menuCursor - 1);
                        nextTurn();
                    }
                } else {
                    this.message = new StringBuffer().append(heroNames[this.activeHero]).append("不能使用").append(potionNames[potionBag.get(this.menuCursor - 1)]).toString();
                }
            }
        } else {
            switch (this.menuCursor) {
                case 1:
                    switch (this.menuMode) {
                        case 0:
                            // Move closes the menu and shows the move area; the path is then drawn
                            // with the arrows.
                            this.inMenu = false;
                            this.showRange = true;
                            this.pathOpen = true;
                            break;
                        case 1:
                            startAttack();
                            break;
                        case 2:
                            // Hero 0 has only spell 0, and the other heroes' list starts with
                            // spell 1.
                            if (this.activeHero == 0) {
                                this.magicType = 0;
                                castMagic();
                            } else {
                                this.magicType = 1;
                                castMagic();
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (this.menuMode) {
                        case 0:
                            startAttack();
                            break;
                        case 1:
                            // End the turn after moving.
                            nextTurn();
                            centerOnHero();
                            break;
                        case 2:
                            this.magicType = 2;
                            castMagic();
                            break;
                    }
                    break;
                case 3:
                    switch (this.menuMode) {
                        case 0:
                            // The magic and item entries switch the menu page instead of acting.
                            this.menuMode = 2;
                            this.menuCursor = 1;
                            break;
                        case 2:
                            this.magicType = 3;
                            castMagic();
                            break;
                    }
                    break;
                case 4:
                    switch (this.menuMode) {
                        case 0:
                            this.menuMode = 3;
                            this.menuCursor = 1;
                            break;
                        case 2:
                            this.magicType = 4;
                            castMagic();
                            break;
                    }
                    break;
                case 5:
                    // Rest heals up to 5 and ends the turn either way; the immediate repaint shows
                    // the message before the turn passes.
                    restoreHp(this.activeHero, 5);
                    repaint();
                    serviceRepaints();
                    nextTurn();
                    break;
                case 6:
                    if (this.stageNo == 1) {
                        showDialog("胜利条件", "* 敌人全灭#* 逃出战场#    失败条件#* 主角死亡#* 20回合内未到达紫色区域");
                    } else {
                        showDialog("胜利条件", "敌人全灭#        失败条件#主角等全部死亡");
                    }
                    break;
                case 7:
                    // Swap moves the current hero to the end of turnOrder and hands the turn to
                    // the next one: order 0, 1 at turnIndex 0 becomes 1, 0 and hero 1 acts.
                    if (this.turnIndex < this.partyCount - 1) {
                        byte swap = this.turnOrder[this.turnIndex];
                        System.arraycopy(this.turnOrder, this.turnIndex + 1, this.turnOrder, this.turnIndex, this.partyCount - this.turnIndex - 1);
                        this.turnOrder[this.partyCount - 1] = swap;
                        this.activeHero = this.turnOrder[this.turnIndex];
                        if (heroes[this.activeHero].active) {
                            selectHero();
                        } else {
                            nextTurn();
                        }
                    } else {
                        this.message = "没有下一个可换的人物";
                    }
                    break;
                case 8:
                    this.selected = this.activeHero + 1;
                    // Status toggles the detail view; drawHeroDetail reads the 1-based selected.
                    this.showStatus = !this.showStatus;
                    break;
                case 9:
                    // System opens the save and load page (11).
                    this.selected = 1;
                    this.listCount = 4;
                    this.nextScreen = 11;
                    this.painted = false;
                    break;
            }
        }
    }

    public void updateMoveTrail() {
        // Moving back onto the hero clears the path.
        if (cursorPos[0] == this.heroes[this.activeHero].startX - 9
                && cursorPos[1] == this.heroes[this.activeHero].startY + 11) {
            this.pathStep = 0;
            this.pathSize = 0;
            this.pathOpen = true;
        } else {
            int i;
            // Moving onto a point already in the path cuts the path after it; setting i past
            // pathSize stops the search and blocks the append below.
            for (i = 0; i < this.pathSize; i++) {
                if (this.pathPoints[i][0] == cursorPos[0] + 9 && this.pathPoints[i][1] == cursorPos[1] - 11) {
                    this.pathSize = i + 1;
                    i = this.pathSize + 2;
                    this.pathOpen = true;
                }
            }
            // Otherwise the cursor cell is appended while the path is open and shorter than
            // moveRange, so a hero with moveRange 4 draws at most 4 points.
            if (i <= this.pathSize && this.pathOpen && this.pathSize < this.heroes[this.activeHero].moveRange) {
                this.pathPoints[this.pathSize][0] = cursorPos[0] + 9;
                this.pathPoints[this.pathSize][1] = cursorPos[1] - 11;
                this.pathSize++;
                // A blocked cell is taken back and closes the path until the cursor returns onto
                // it or onto the hero.
                if (!isFreeCell(cursorPos[0], cursorPos[1])) {
                    this.pathSize--;
                    this.pathOpen = false;
                }
            }
        }
    }

    public byte facingCode(int fromX, int fromY, int toX, int toY) {
        // Facing toward the target by directionOf, with the same codes the walk uses: 0 → 10, 2 →
        // 1, 4 → 4, 6 → 7. A target 17 px right and 8 px below gives 4.
        int code = 1;
        switch (directionOf(toX - fromX, toY - fromY)) {
            case 0:
                code = 10;
                break;
            case 2:
                code = 1;
                break;
            case 4:
                code = 4;
                break;
            case 6:
                code = 7;
                break;
        }
        return (byte) code;
    }

    public byte mirrorFacing(byte code) {
        // Opposite facing, 1 ↔ 7 and 4 ↔ 10, so attacker and target face each other.
        int result = 1;
        switch (code) {
            case 1:
                result = 7;
                break;
            case 4:
                result = 10;
                break;
            case 7:
                result = 1;
                break;
            case 10:
                result = 4;
                break;
        }
        return (byte) result;
    }

    /**
     * Raises the active hero one level. Each gain lifts the maximum and the current
     * hit points or magic by the same amount, so points already lost stay lost. It sets
     * levelUpPending so that nextTurn shows the level message before the turn passes.
     */
    public void levelUp() {
        this.heroes[this.activeHero].exp = 0;
        this.heroes[this.activeHero].level++;
        // Gains go by hero index. Hero 0 gets +2 attack, +1 defense, +7 hit points and +2 magic;
        // hero 1 gets +2, +1 and +5 hit points and no magic.
        switch (this.activeHero) {
            case 0:
                this.heroes[this.activeHero].attack += 2;
                this.heroes[this.activeHero].defense++;
                this.heroes[this.activeHero].maxHp += 7;
                this.heroes[this.activeHero].hp += 7;
                this.heroes[this.activeHero].maxMp += 2;
                this.heroes[this.activeHero].mp += 2;
                break;
            case 1:
                this.heroes[this.activeHero].attack += 2;
                this.heroes[this.activeHero].defense++;
                this.heroes[this.activeHero].maxHp += 5;
                this.heroes[this.activeHero].hp += 5;
                break;
            case 2:
                this.heroes[this.activeHero].attack += 2;
                this.heroes[this.activeHero].defense++;
                this.heroes[this.activeHero].maxHp += 4;
                this.heroes[this.activeHero].hp += 4;
                this.heroes[this.activeHero].maxMp += 7;
                this.heroes[this.activeHero].mp += 7;
                break;
            case 3:
                this.heroes[this.activeHero].attack += 3;
                this.heroes[this.activeHero].defense++;
                this.heroes[this.activeHero].maxHp += 8;
                this.heroes[this.activeHero].hp += 8;
                break;
        }
        this.levelUpPending = true;
    }

    /**
     * Melee damage is attack minus the target's defense. Spell 0 adds 13 to that;
     * spells 1 to 3 deal a fixed 30, 15 and 8. Damage is never below 1. Example: attack 12 against
     * defense 4 gives 8 in melee and 21 with spell 0.
     */
    public void applyDamage() {
        int damage = 0;
        if (this.animType == 1) {
            // animType 1 is melee; otherwise the spell in magicType sets the damage.
            damage = heroes[this.activeHero].attack - enemies[this.targetIndex].defense;
        } else {
            switch (this.magicType) {
                case 0:
                    damage = heroes[this.activeHero].attack - enemies[this.targetIndex].defense + 13;
                    break;
                case 1:
                    damage = 30;
                    break;
                case 2:
                    damage = 15;
                    break;
                case 3:
                    damage = 8;
                    break;
            }
        }
        if (damage <= 0) {
            damage = 1;
        }
        // Hit points may drop below 0; updateAnimation deactivates an enemy at 0 or less.
        enemies[this.targetIndex].hp -= damage;
        // Experience gained scales with the level gap to the target
        if (this.stageNo == 1) {
            // On stage 1, being at or below the target's level gives ×3,
            // one level above gives ×2, and further above gives ×1.5 rounded half up: 5 becomes
            // (75 + 5) / 10 = 8. Stage 2 uses ×2, ×2 and ×1.2, so 5 becomes 6.
            if (heroes[this.activeHero].level <= enemies[this.targetIndex].level) {
                damage *= 3;
            } else if (heroes[this.activeHero].level == enemies[this.targetIndex].level + 1) {
                damage *= 2;
            } else if (heroes[this.activeHero].level > enemies[this.targetIndex].level + 1) {
                damage = (damage * 15 + 5) / 10;
            }
        } else {
            if (heroes[this.activeHero].level <= enemies[this.targetIndex].level) {
                damage *= 2;
            } else if (heroes[this.activeHero].level == enemies[this.targetIndex].level + 1) {
                damage *= 2;
            } else if (heroes[this.activeHero].level > enemies[this.targetIndex].level + 1) {
                damage = (damage * 12 + 5) / 10;
            }
        }
        heroes[this.activeHero].exp += damage;
        // Experience of 100 or more triggers a level. levelUp resets it to 0, so any
        // excess is lost.
        if (heroes[this.activeHero].exp >= 100) {
            levelUp();
        }
    }

    public boolean restoreHp(int heroIndex, int amount) {
        int actual = 0;
        // A full hero is refused with a message and false, so a potion used on it stays in the
        // bag.
        if (heroes[heroIndex].hp == heroes[heroIndex].maxHp) {
            this.message = new StringBuffer().append(heroNames[heroIndex]).append("生命力全满，不能再加了!").toString();
            return false;
        } else {
            // Heals by amount but never past the maximum, and reports what was restored: 25 of 30
            // plus 10 restores 5.
            if (heroes[heroIndex].hp + amount <= heroes[heroIndex].maxHp) {
                actual = amount;
                heroes[heroIndex].hp += amount;
            } else {
                actual = heroes[heroIndex].maxHp - heroes[heroIndex].hp;
                heroes[heroIndex].hp = heroes[heroIndex].maxHp;
            }
            this.message = new StringBuffer().append(heroNames[heroIndex]).append("生命力恢复").append(Integer.toString(actual)).append("个点").toString();
            return true;
        }
    }

    /**
     * Magic counterpart of restoreHp: current magic is mp and the maximum is maxMp.
     */
    public boolean restoreMp(int heroIndex, int amount) {
        int actual = 0;
        if (heroes[heroIndex].mp == heroes[heroIndex].maxMp) {
            this.message = new StringBuffer().append(heroNames[heroIndex]).append("魔法力全满，不能再加了!").toString();
            return false;
        } else {
            if (heroes[heroIndex].mp + amount <= heroes[heroIndex].maxMp) {
                actual = amount;
                heroes[heroIndex].mp += amount;
            } else {
                actual = heroes[heroIndex].maxMp - heroes[heroIndex].mp;
                heroes[heroIndex].mp = heroes[heroIndex].maxMp;
            }
            this.message = new StringBuffer().append(heroNames[heroIndex]).append("魔法力增加").append(Integer.toString(actual)).append("个点").toString();
            return true;
        }
    }

    /**
     * Kill reward: 15 experience plus gold by enemy classId. Stage 1 gives 100, 120 and 200 for
     * classes 0 to 2; stage 2 gives 150, 200 and 300. Other classes give no gold.
     */
    public void gainExp() {
        heroes[this.activeHero].exp += 15;
        if (this.stageNo == 1) {
            if (enemies[this.targetIndex].classId == 0) {
                gold += 100;
            } else if (enemies[this.targetIndex].classId == 1) {
                gold += 120;
            } else if (enemies[this.targetIndex].classId == 2) {
                gold += 200;
            }
        } else {
            if (enemies[this.targetIndex].classId == 0) {
                gold += 150;
            } else if (enemies[this.targetIndex].classId == 1) {
                gold += 200;
            } else if (enemies[this.targetIndex].classId == 2) {
                gold += 300;
            }
        }
        // As in applyDamage, reaching 100 triggers levelUp.
        if (heroes[this.activeHero].exp >= 100) {
            levelUp();
        }
    }

    public void updateAnimation() {
        // One tick of the running action, called by run while battleActive is set and the previous
        // frame has been painted.
        switch (this.animType) {
            case 0:
                // Walk: a step call every third tick; the timer was sized so the last call lands
                // on tick 3.
                if (this.actionTimer % 3 == 0) {
                    if (this.pathIndex < this.pathLength) {
                        if (!this.enemyTurn) {
                            animateHero();
                        } else {
                            animateEnemy();
                        }
                    }
                    repaint();
                    serviceRepaints();
                }
                this.actionTimer--;
                if (this.actionTimer < 0) {
                    this.actionTimer = 0;
                }
                if (this.actionTimer == 0) {
                    if (!this.enemyTurn) {
                        // On stage 1 a walk by hero 0 can win on the spot atExit checks; the
                        // victory story (3) then plays on page 81.
                        if (this.stageNo == 1 && this.activeHero == 0) {
                            if (isVictory()) {
                                this.battleActive = false;
                                showStory(3);
                                this.nextScreen = 81;
                            } else {
                                this.battleActive = false;
                                // Otherwise the after-move menu opens with attack and end turn.
                                this.menuMode = 1;
                                this.menuCursor = 1;
                                this.inMenu = true;
                            }
                            repaint();
                            serviceRepaints();
                        } else {
                            this.battleActive = false;
                            this.menuMode = 1;
                            this.menuCursor = 1;
                            this.inMenu = true;
                            repaint();
                            serviceRepaints();
                        }
                    } else {
                        // An enemy's walk ends in its attack on the hero focusReach picks.
                        this.battleActive = false;
                        this.inMenu = false;
                        this.pathOpen = false;
                        this.pathSize = 0;
                        this.pathStep = 0;
                        this.pathLength = 0;
                        this.pathIndex = 0;
                        focusReach();
                        this.flashFrame = 0;
                        this.inAttack = false;
                        this.animType = 1;
                        this.battleActive = true;
                    }
                }
                break;
            case 1:
            case 2:
                // The first tick of a melee turns attacker and target toward each other (spells
                // keep their facings) and arms a 12-tick timer.
                if (this.actionTimer <= 0) {
                    this.effectQueue.clear();
                    if (this.animType == 1) {
                        if (!this.enemyTurn) {
                            if (this.targetList.size() > 0) {
                                heroes[this.activeHero].facing = facingCode(heroes[this.activeHero].startX, heroes[this.activeHero].startY, enemies[this.targetIndex].startX, enemies[this.targetIndex].startY);
                                enemies[this.targetIndex].facing = mirrorFacing(heroes[this.activeHero].facing);
                            }
                        } else {
                            enemies[this.enemyIndex].facing = facingCode(enemies[this.enemyIndex].startX, enemies[this.enemyIndex].startY, heroes[this.activeHero].startX, heroes[this.activeHero].startY);
                            heroes[this.activeHero].facing = mirrorFacing(enemies[this.enemyIndex].facing);
                        }
                    }
                    this.actionTimer = 12;
                }
                // Repaints on even ticks only.
                if (this.actionTimer % 2 == 0) {
                    repaint();
                    serviceRepaints();
                }
                this.actionTimer--;
                if (this.actionTimer < 0) {
                    this.actionTimer = 0;
                }
                if (this.actionTimer == 0) {
                    if (!this.enemyTurn) {
                        if (this.animType == 1) {
                            if (this.targetIndex >= 0) {
                                // Melee: damage, and on a kill the enemy is queued for the death
                                // effect and deactivated.
                                applyDamage();
                                if (enemies[this.targetIndex].hp <= 0) {
                                    this.effectQueue.clear();
                                    this.effectQueue.add(this.targetIndex);
                                    enemies[this.targetIndex].deactivate();
                                }
                            }
                        } else {
                            switch (this.magicType) {
                                case 0:
                                    // Spells 0 and 1 advance targetSlot before resolving, so it
                                    // counts the targets done. Magic is paid after the last
                                    // target. A surviving target passes straight to the next with
                                    // a fresh 12 ticks; a killed one does so after its death
                                    // effect.
                                    this.targetSlot++;
                                    applyDamage();
                                    if (this.targetSlot >= this.targetList.size()) {
                                        this.magicActive = false;
                                        heroes[this.activeHero].mp -= 4;
                                    } else if (enemies[this.targetIndex].hp > 0) {
                                        this.targetIndex = this.targetList.get(this.targetSlot);
                                        focusEnemy(this.targetIndex);
                                        this.actionTimer = 12;
                                    }
                                    break;
                                case 1:
                                    this.targetSlot++;
                                    applyDamage();
                                    if (this.targetSlot >= this.targetList.size()) {
                                        this.magicActive = false;
                                        heroes[this.activeHero].mp -= 8;
                                    } else if (enemies[this.targetIndex].hp > 0) {
                                        this.targetIndex = this.targetList.get(this.targetSlot);
                                        focusEnemy(this.targetIndex);
                                        this.actionTimer = 12;
                                    }
                                    break;
                                case 2:
                                    // Spells 2 and 3 hit one target and are paid at once.
                                    applyDamage();
                                    this.heroes[this.activeHero].mp -= 5;
                                    this.magicActive = false;
                                    break;
                                case 3:
                                    applyDamage();
                                    this.heroes[this.activeHero].mp -= 3;
                                    this.magicActive = false;
                                    break;
                                case 4:
                                    this.effectQueue.clear();
                                    // The heal restores a fixed 10 hit points to the chosen hero.
                                    restoreHp(this.targetIndex, 10);
                                    this.heroes[this.activeHero].mp -= 3;
                                    this.magicActive = false;
                                    break;
                            }
                            // Any damaging spell that drops its target to 0 or below queues the
                            // death effect.
                            if (this.magicType != 4 && enemies[this.targetIndex].hp <= 0) {
                                this.effectQueue.clear();
                                this.effectQueue.add(this.targetIndex);
                                enemies[this.targetIndex].deactivate();
                            }
                        }
                        // No death to show: once the spell is done the hero's turn ends and the
                        // next hero's menu opens.
                        if (this.effectQueue.size() == 0) {
                            if (!this.magicActive) {
                                this.inAttack = false;
                                this.battleActive = false;
                                this.menuMode = 0;
                                nextTurn();
                                this.inMenu = true;
                                repaint();
                                serviceRepaints();
                            }
                        } else {
                            // A death switches to the effect, 12 ticks per queued unit.
                            this.animType = 3;
                            this.flashFrame = 0;
                            this.actionTimer = this.effectQueue.size() * 12;
                        }
                    } else {
                        // Enemy attack: attack minus the hero's defense, at least 1. Attack 9
                        // against defense 6 takes 3.
                        if (enemies[this.enemyIndex].attack - heroes[this.activeHero].defense > 0) {
                            heroes[this.activeHero].hp -= enemies[this.enemyIndex].attack - heroes[this.activeHero].defense;
                        } else {
                            heroes[this.activeHero].hp--;
                        }
                        // A hero at 0 or less dies with the effect; otherwise the next enemy acts.
                        if (heroes[this.activeHero].hp <= 0) {
                            this.effectQueue.add(this.activeHero);
                            heroes[this.activeHero].deactivate();
                            this.animType = 3;
                            this.flashFrame = 0;
                            this.actionTimer = 12;
                        } else {
                            nextEnemy();
                        }
                    }
                }
                break;
            case 3:
                // Repaints every fourth tick during the death effect.
                if (this.actionTimer % 12 == 0) {
                    repaint();
                    serviceRepaints();
                } else {
                    if (this.actionTimer % 4 == 0) {
                        repaint();
                        serviceRepaints();
                    }
                }
                this.actionTimer--;
                if (this.actionTimer < 0) {
                    this.actionTimer = 0;
                }
                if (this.actionTimer == 0) {
                    if (!this.enemyTurn) {
                        // After a kill by a hero come the reward and the victory check; stage 1
                        // plays story 3 and other stages story 4, both on page 81.
                        gainExp();
                        if (isVictory()) {
                            this.battleActive = false;
                            if (this.stageNo == 1) {
                                showStory(3);
                            } else {
                                showStory(4);
                            }
                            this.nextScreen = 81;
                            repaint();
                            serviceRepaints();
                        } else {
                            // A multi-target spell with targets left resumes on the next one,
                            // restarting its effect at the spell's first frame.
                            if (this.magicActive && this.targetSlot > 0) {
                                if (this.magicType == 1) {
                                    this.flashFrame = 8;
                                } else {
                                    this.flashFrame = 0;
                                }
                                this.targetIndex = this.targetList.get(this.targetSlot);
                                focusEnemy(this.targetIndex);
                                this.actionTimer = 12;
                                this.animType = 2;
                            } else {
                                this.inAttack = false;
                                this.battleActive = false;
                                this.menuMode = 1;
                                this.menuCursor = 1;
                                this.inMenu = true;
                                nextTurn();
                                repaint();
                                serviceRepaints();
                            }
                        }
                    } else {
                        // After a hero's death the battle may be lost (page 80); otherwise the
                        // next enemy acts.
                        if (isDefeat()) {
                            this.message = "";
                            this.battleActive = false;
                            this.enemyTurn = false;
                            this.nextScreen = 80;
                            repaint();
                        } else {
                            nextEnemy();
                        }
                    }
                }
                break;
        }
    }

    private void drawIntro(Graphics g) {
        // The whole 176 by 208 screen is cleared to white behind each image.
        if (introTimer >= 0 && introTimer <= 15) {
            if (introImages[0] == null) {
                try {
                    introImages[0] = Image.createImage("/res/first.png");
                } catch (IOException e) {
                }
            }
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(introImages[0], 14, 14, 0);
        } else if (introTimer >= 16 && introTimer <= 47) {
            if (introImages[1] == null) {
                try {
                    // The first image is released before the second one loads.
                    introImages[0] = null;
                    System.gc();
                    introImages[1] = Image.createImage("/res/logo2.png");
                } catch (IOException e) {
                }
            }
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(introImages[1], 4, 24, 0);
        } else if (introTimer >= 48) {
            // At 48 the intro gives way to the logo page (−1).
            introTimer = 0;
            screenState = -1;
        }
    }

    public void run() {
        // −2 means no message is being timed.
        int messageTimer = -2;
        // The loop lives while thread still names this thread; setting thread to null stops it.
        while (Thread.currentThread() == this.thread) {
            // The intro and logo pages repaint on every tick, and the intro counter advances only
            // here.
            if (screenState == -3) {
                introTimer++;
                repaint();
                serviceRepaints();
            } else if (screenState == -1) {
                repaint();
                serviceRepaints();
            }
            // A pending repaint is drawn first; the animation advances only on ticks after the
            // last frame was painted.
            if (!this.painted) {
                repaint();
                serviceRepaints();
            } else {
                if (this.battleActive) {
                    updateAnimation();
                }
            }
            // A new message arms an 8-tick countdown. When it runs out the message is cleared, and
            // a waiting level-up or turn change resumes through nextTurn.
            if (this.message.length() > 0) {
                if (messageTimer == -2) {
                    messageTimer = 8;
                    this.painted = false;
                } else if (messageTimer <= 0) {
                    messageTimer = -2;
                    this.message = "";
                    if (this.levelUpPending) {
                        this.levelUpPending = false;
                        nextTurn();
                    } else if (this.pendingPrompt) {
                        this.pendingPrompt = false;
                        nextTurn();
                    }
                    this.painted = false;
                } else {
                    messageTimer--;
                }
            }
            try {
                // Walks tick every 20 ms and everything else every 35 ms.
                if (this.battleActive && this.animType == 0) {
                    Thread.sleep(20L);
                } else {
                    Thread.sleep(35L);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    public void startThread() {
        // Creates the loop thread on first use, then starts it.
        if (this.thread == null) {
            this.thread = new Thread(this);
        }
        this.thread.start();
    }

    public void paint(Graphics g) {
        // Dispatches on screenState and nextScreen; every page is drawn in full each time.
        switch (this.screenState) {
            case -3:
                drawIntro(g);
                break;
            case -2:
                // The logo image is released once the title pages show.
                if (this.logoImage != null) {
                    this.logoImage = null;
                    System.gc();
                }
                switch (this.nextScreen) {
                    case 0:
                        drawTitle(g);
                        break;
                    case 4:
                        drawMessage(g);
                        break;
                    case 5:
                        drawCredits(g);
                        break;
                }
                break;
            case -1:
                // The logo page frees the second intro image and loads its own on first paint.
                if (logoImage == null) {
                    introImages[1] = null;
                    System.gc();
                    try {
                        logoImage = Image.createImage("/res/logom.png");
                    } catch (IOException e) {
                    }
                }
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(logoImage, 10, 16, 0);
                g.setColor(0x00FF00);
                g.setFont(font);
                g.drawString("请按任意键进入", 64, 100, Graphics.TOP | Graphics.HCENTER);
                break;
            case 0:
                switch (this.nextScreen) {
                    case 0:
                        drawMainMenu(g);
                        break;
                    case 6:
                        drawConfirm(g);
                        break;
                    case 7:
                        drawBuyWeapon(g);
                        break;
                    case 8:
                    case 68:
                        drawHeroSelect(g);
                        break;
                    case 9:
                        drawBuyItem(g);
                        break;
                    case 10:
                        drawStatusList(g);
                        break;
                    case 11:
                        drawSaveLoad(g);
                        break;
                    case 12:
                        drawHeroDetail(g);
                        break;
                    case 13:
                        drawStory(g);
                        break;
                    case 67:
                        // The sell list is drawn only while the hero's bag is non-empty.
                        if (this.heroBags[this.heroCursor - 1].size() > 0) {
                            drawSellWeapon(g);
                        }
                        break;
                    case 69:
                        drawSellItem(g);
                        break;
                    case 70:
                        drawAltar(g);
                        break;
                }
                break;
            case 1:
                switch (this.nextScreen) {
                    case 11:
                        drawSaveLoad(g);
                        break;
                    case 14:
                        // During an action the field is drawn, except that with showCursor false
                        // only the menu is drawn over the last frame.
                        if (this.battleActive) {
                            if (this.animType == 0) {
                                drawBattle(g);
                            } else {
                                if (this.showCursor) {
                                    drawBattle(g);
                                } else {
                                    drawActionMenu(g);
                                }
                            }
                        } else if (this.showStatus) {
                            drawHeroDetail(g);
                        } else if (this.dialogTitle.length() > 0) {
                            drawHelp(g);
                        } else if (this.showCursor) {
                            drawBattle(g);
                        } else {
                            // With the menu focused the camera re-centres on the hero and only the
                            // menu is drawn.
                            centerOnHero();
                            repaint();
                            drawActionMenu(g);
                        }
                        break;
                    case 80:
                        drawGameOver(g);
                        break;
                    case 81:
                        drawStory(g);
                        break;
                    case 82:
                        drawWin(g);
                        break;
                }
                break;
        }
        // A message box covers any page.
        if (this.message.length() > 0) {
            drawMessageBox(g);
        }
        // Tells run this frame is done.
        this.painted = true;
    }

    /**
     * All input is handled on release. A handler's key is the raw code stored by keyPressed and
     * its action the game action of the released key. During the intro a key skips ahead: ticks 0
     * to 7 jump to the second image, ticks 9 to 24 end the intro, and other ticks ignore the key.
     * While a message is shown, keys are ignored until it times out.
     */
    protected void keyReleased(int keyCode) {
        if (this.screenState == -3) {
            if (introTimer >= 0 && introTimer <= 7) {
                introTimer = 16;
            } else if (introTimer >= 9 && introTimer <= 24) {
                introTimer = 48;
            }
        } else {
            if (this.message.length() > 0) {
                return;
            } else {
                // From here keyCode holds the game action while this.keyCode still holds the raw
                // code, and each handler gets both.
                keyCode = getGameAction(keyCode);
                switch (this.screenState) {
                    case -3:
                        screenState = -2;
                        break;
                    case -2:
                        switch (this.nextScreen) {
                            case 0:
                                handleTitleKey(this.keyCode, keyCode);
                                break;
                            case 4:
                                handleHelpKey(this.keyCode, keyCode);
                                break;
                            case 5:
                                this.nextScreen = 0;
                                break;
                        }
                        break;
                    case -1:
                        screenState = -2;
                        break;
                    case 0:
                        switch (this.nextScreen) {
                            case 0:
                                handleMainKey(this.keyCode, keyCode);
                                break;
                            case 6:
                                handleConfirmKey(this.keyCode, keyCode);
                                break;
                            case 7:
                                handleBuyWeaponKey(this.keyCode, keyCode);
                                break;
                            case 8:
                            case 68:
                                handleEquipKey(this.keyCode, keyCode);
                                break;
                            case 9:
                            case 69:
                                handleBuyItemKey(this.keyCode, keyCode);
                                break;
                            case 10:
                                handleStatusKey(this.keyCode, keyCode);
                                break;
                            case 11:
                                handleSystemKey(this.keyCode, keyCode);
                                break;
                            case 12:
                                this.nextScreen = 10;
                                break;
                            case 13:
                                handleStoryKey(this.keyCode, keyCode);
                                break;
                            case 67:
                                handleSellWeaponKey(this.keyCode, keyCode);
                                break;
                            case 70:
                                handleAltarKey(this.keyCode, keyCode);
                                break;
                        }
                        break;
                    case 1:
                        switch (this.nextScreen) {
                            case 11:
                                handleSystemKey(this.keyCode, keyCode);
                                break;
                            case 14:
                                // In battle the right soft key first closes an open dialog or the
                                // status view. Otherwise, while canUndoMove is set, it undoes
                                // the move by putting the hero back at savedPos.
                                if (this.keyCode == KEY_SOFT_RIGHT) {
                                    if (this.dialogTitle.length() > 0) {
                                        this.dialogTitle = "";
                                    } else if (this.showStatus) {
                                        this.showStatus = false;
                                    } else if (this.canUndoMove) {
                                        this.heroes[this.activeHero].startX = this.savedPos[0];
                                        this.heroes[this.activeHero].startY = this.savedPos[1];
                                        this.showRange = false;
                                        selectHero();
                                    }
                                } else if (this.actionTimer <= 0) {
                                    // Other battle keys wait until the running animation has
                                    // finished; an open dialog or status view closes first.
                                    if (this.dialogTitle.length() > 0) {
                                        this.dialogTitle = "";
                                    } else if (this.showStatus) {
                                        this.showStatus = false;
                                    } else {
                                        handleBattleKey(this.keyCode, keyCode);
                                    }
                                }
                                break;
                            case 80:
                            case 82:
                                // After game over or the win page, a key reloads stage 1 and
                                // returns to the title.
                                this.stageNo = 1;
                                enterStage();
                                this.menuIndex = 1;
                                this.screenState = -2;
                                this.nextScreen = 0;
                                break;
                            case 81:
                                handleStoryKey(this.keyCode, keyCode);
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Forces a repaint after every handled key.
            this.keyCode = 0;
            this.painted = false;
        }
    }

    /**
     * Held keys do not repeat.
     */
    protected void keyRepeated(int keyCode) {
    }

    protected void keyPressed(int keyCode) {
        // Only the raw code is stored here; every action happens on release.
        this.keyCode = keyCode;
    }
}
