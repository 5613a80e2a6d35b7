import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test harness: starts SamKukji in MicroEmulator's headless host once per JVM, and drives a
 * GameCanvas as the emulator does, by paint(Graphics) on an offscreen image and keyPressed(int).
 * Each job test gets a canvas of its own, built on the running MIDlet and never shown, so that only
 * the test paints it; the shown canvas keeps the MIDlet's own frame loop.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;

    private static SamKukji midlet;
    final GameCanvas canvas;
    final Image screen;

    /** Starts the MIDlet in the headless host once per JVM, with the first caller's options. */
    static synchronized SamKukji midlet(String... options) {
        if (midlet == null) {
            String[] args = Arrays.copyOf(options, options.length + 5);
            System.arraycopy(new String[]{"--rms", "memory", "--appclassloader", "system", "SamKukji"}, 0,
                    args, options.length, 5);
            Headless.main(args);
            midlet = (SamKukji) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The canvas that the MIDlet showed and its frame loop runs. */
    static GameCanvas shown() throws Exception {
        Display display = Display.getDisplay(midlet());
        waitFor("the MIDlet to show its canvas", 10000, () -> display.getCurrent() != null);
        return (GameCanvas) display.getCurrent();
    }

    /** Sends a key the way the emulator's keypad does, through the display's event queue. */
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    private Game() {
        canvas = new GameCanvas(midlet());
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    /** A canvas past the boot screens and the logo, on the title menu (state 51). */
    static Game atTitle() {
        Game game = new Game();
        game.canvas.state = 17; // where SamKukji.run leaves the boot sequence
        game.paint();
        game.canvas.startTime -= 2001; // the splash has been up for its 2 s
        game.paintUntil(50);
        return game.key(SELECT);
    }

    /** A new game from the title, at the first line of stage 1's story. */
    static Game newGame() {
        return atTitle().key(SELECT).paintUntil(1600).paint();
    }

    /** Walks the current stage's story to its stage menu. */
    Game toStageMenu() {
        for (int i = 0; i < 30 && subState() != 105; i++) {
            key(SELECT);
        }
        return this;
    }

    /** A new game at stage 1, in the player turn with the cursor on the first general. */
    static Game playerTurn() {
        return newGame().toStageMenu().key(SELECT).paint();
    }

    Game paint() {
        canvas.paint(screen.getGraphics());
        return this;
    }

    Game paint(int times) {
        for (int i = 0; i < times; i++) {
            paint();
        }
        return this;
    }

    Game paintUntil(int state) {
        for (int i = 0; i < 500 && canvas.state != state; i++) {
            paint();
        }
        if (canvas.state != state) {
            fail("state " + canvas.state + " after 500 frames, not " + state);
        }
        return this;
    }

    /** Presses each key, with one frame after it, as the frame loop paints between key presses. */
    Game key(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            paint();
        }
        return this;
    }

    int subState() {
        return (Integer) get("subState");
    }

    Stroke unit(int index) {
        return ((Stroke[]) get("units"))[index];
    }

    Stroke cursor() {
        return (Stroke) get("cursorUnit");
    }

    TileBoard board() {
        return (TileBoard) get("map");
    }

    /**
     * Whether the first line of the dialog box on screen is the given text, drawn as drawDialog
     * draws it.
     */
    boolean showsDialogLine(String text) {
        int h = canvas.screenHeight;
        Image expected = Image.createImage(screen.getWidth(), h);
        Graphics g = expected.getGraphics();
        g.setColor(128, 160, 192);
        g.fillRect(0, 0, screen.getWidth(), h);
        canvas.drawOutlinedText(g, 40, h - 51, text);
        int[] want = new int[135 * 15];
        int[] got = new int[135 * 15];
        expected.getRGB(want, 0, 135, 41, h - 40, 135, 15);
        screen.getRGB(got, 0, 135, 41, h - 40, 135, 15);
        return Arrays.equals(want, got);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Game set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return this;
    }

    /** Calls one of the game's private rules directly, for the rule tests that no key isolates. */
    Object call(String name, Object... args) {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
