/*
 * Drives the MIDlet as a player would and inspects it. game starts the emulator host on first use,
 * key sends presses once the game is ready for them, and screen records what one paint draws. The
 * remaining helpers walk menus or read and write GameCanvas's private fields by name. All tests
 * share the one running canvas, so each puts it back in a known state through toTitle first.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Starts the MIDlet in MicroEmulator's windowless host, once per JVM (again only after a test has
 * ended it), and plays it through the canvas's key events, as the host delivers them. Private
 * state is read, and set up where a test needs a position, through reflection.
 */
abstract class Play {
    /**
     * These are the negative codes the canvas's keyPressed receives for the direction, fire and
     * soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas game;
    /** The colour each text was drawn in by the last call to screen. */
    static List<Integer> colors = new ArrayList<>();

    static GameCanvas game() {
        // A null instance means no MIDlet runs yet or an exit test ended it. In that case the host
        // is started again, and game is pointed at the new canvas.
        if (EmpireMessager.instance == null) {
            // Set before the host creates anything, so that AWT runs without a display.
            System.setProperty("java.awt.headless", "true");
            // An in-memory record store keeps saves inside this JVM. The system class loader makes
            // the MIDlet use the same GameCanvas and EmpireMessager classes the tests cast to and
            // read.
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "EmpireMessager"});
            // Waits until the MIDlet has also put a screen on the display, so its start has got
            // that far before the canvas field is read.
            waitFor(() -> EmpireMessager.instance != null && EmpireMessager.instance.display.getCurrent() != null, "the MIDlet starts");
            game = (GameCanvas) read(EmpireMessager.instance, EmpireMessager.class, "canvas");
        }
        return game;
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 5 ms for up to 20 s. A timeout fails the test with a description of what was
        // awaited, and an interrupt is rethrown unchecked.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses and releases a key once no message blocks input and no action runs. */
    static void key(int... codes) {
        for (int code : codes) {
            GameCanvas g = game();
            // Waits before each press, so that no key is lost while a message shows or an action
            // animates. A sequence such as DOWN, FIRE therefore waits between the keys.
            waitFor(() -> str("message").isEmpty() && !flag("battleActive"), "the game takes keys");
            // Both calls run on the test thread, straight into the canvas.
            g.keyPressed(code);
            g.keyReleased(code);
            // After the press it waits for the painted flag, or for the MIDlet to be gone, because
            // an exit key leaves no canvas to paint.
            waitFor(() -> (Boolean) field(g, "painted") || EmpireMessager.instance == null, "the screen is painted");
        }
    }

    /** The texts that one paint of the canvas draws, in order. */
    static List<String> screen(GameCanvas g) {
        List<String> texts = new ArrayList<>();
        // colors is cleared here and filled alongside texts, so colors.get(k) is the colour of
        // texts.get(k).
        colors.clear();
        // This stub Graphics has drawString record the text and the colour last set, while the
        // other overridden calls draw nothing.
        g.paint(new Graphics() {
            int color;

            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
                colors.add(color);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int rgb) {
                color = rgb;
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }
        });
        return texts;
    }

    static List<String> screen() {
        return screen(game());
    }

    /** Whether one paint of the game draws all these texts. */
    static boolean shows(String... texts) {
        // containsAll compares whole strings, so each text must equal one drawn string exactly,
        // not merely appear inside it.
        return screen().containsAll(Arrays.asList(texts));
    }

    /** Waits until the active hero's menu is open on the player's turn. */
    static void heroTurn() {
        waitFor(() -> num("screenState") == 1 && flag("inMenu") && !flag("enemyTurn") && !flag("battleActive")
                && str("message").isEmpty(), "the hero's turn");
    }

    static void toTitle() {
        game();
        // Waits out the intro, stops any running action so that key no longer waits on it, then
        // waits for the message to clear before forcing the title state with the cursor on entry
        // 1.
        waitFor(() -> num("screenState") != -3, "the intro ends");
        set("battleActive", false);
        waitFor(() -> str("message").isEmpty(), "the message clears");
        set("screenState", -2);
        set("nextScreen", 0);
        set("menuIndex", 1);
    }

    /** A new game from the title: the town of stage 1. */
    static void newGame() {
        toTitle();
        // FIRE on title entry 1 starts the new game.
        key(FIRE);
    }

    /** From the town menu: the battle prompt, the stage story, then round 1 on the hero's turn. */
    static void startBattle() {
        set("menuIndex", 5);
        // FIRE on town entry 5 opens the battle prompt, and a second FIRE accepts it. The story
        // then pages while nextScreen is 13, with at most 60 presses.
        key(FIRE, FIRE);
        for (int page = 0; page < 60 && num("nextScreen") == 13; page++) {
            key(FIRE);
        }
        heroTurn();
    }

    /** Moves the battle menu cursor to an entry (1-based) and chooses it. */
    static void menu(int entry) {
        // At most 9 DOWN presses, one per entry, so an entry that never comes up cannot loop
        // forever. FIRE follows either way.
        for (int i = 0; i < 9 && num("menuCursor") != entry; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    static void deleteSave() {
        try {
            // Removing the save lets a test see the no-save case. A RecordStoreException here
            // means there was no save.
            RecordStore.deleteRecordStore("dragdata");
        } catch (RecordStoreException e) {
            // no save yet
        }
    }

    static SpriteState hero(int i) {
        return unit(game(), "heroes", i);
    }

    static SpriteState enemy(int i) {
        return unit(game(), "enemies", i);
    }

    static SpriteState unit(GameCanvas g, String list, int i) {
        return ((SpriteState[]) field(g, list))[i];
    }

    /** Puts a unit on the map cell [i, j] of the shipped stages: x = 17 i + 1, y = 8 j. */
    static void place(SpriteState unit, int i, int j) {
        // For example, cell [25, 6] gives (426, 48), hero 0's start on stage 1.
        unit.startX = 17 * i + 1;
        unit.startY = 8 * j;
    }

    /** A canvas of its own, without the game thread, on the shipped data of a stage. */
    static GameCanvas fresh(int stage) {
        // game() runs first because the new canvas needs the running MIDlet. With no game thread,
        // this canvas changes only through the calls a test makes.
        GameCanvas g = new GameCanvas(game().midlet);
        set(g, "stageNo", stage);
        // enterStage loads the data for the stageNo set just before, so the set must come first.
        g.enterStage();
        return g;
    }

    static Object get(String name) {
        return field(game(), name);
    }

    static Object field(GameCanvas g, String name) {
        return read(g, GameCanvas.class, name);
    }

    static int num(String name) {
        return num(game(), name);
    }

    static int num(GameCanvas g, String name) {
        return ((Number) field(g, name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static String str(String name) {
        return (String) get(name);
    }

    static void set(String name, Object value) {
        set(game(), name, value);
    }

    static void set(GameCanvas g, String name, Object value) {
        try {
            // getDeclaredField finds only fields declared on GameCanvas itself. A missing name
            // fails here, with the reflective error wrapped.
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            // Field.set does not narrow an Integer to byte, so number values for byte fields are
            // converted first. Values for all other field types must already match.
            if (field.getType() == byte.class) {
                value = ((Number) value).byteValue();
            }
            field.set(g, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object read(Object owner, Class<?> type, String name) {
        try {
            // type names the declaring class, because getDeclaredField does not look at inherited
            // fields. setAccessible opens private ones.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
