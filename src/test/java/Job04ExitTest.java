import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Job04ExitTest {
    /**
     * In the child JVM: boot, pass the logo, and choose the title's third entry. --quit makes the
     * emulator end its JVM when the MIDlet is destroyed.
     */
    public static void main(String[] args) throws Exception {
        Game.midlet("--quit");
        GameCanvas canvas = Game.shown();
        Game.waitFor("the logo", 15000, () -> canvas.state == 50);
        Game.press(Game.SELECT);
        Game.waitFor("the title menu", 2000, () -> canvas.state == 51);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        Thread.sleep(20000);
        System.exit(3); // the MIDlet did not end
    }

    @Test
    public void theTitlesExitEntryEndsTheMidletAndTheEmulator() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process child = new ProcessBuilder(java, "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "Job04ExitTest")
                .redirectErrorStream(true).redirectOutput(new File("target/exit-child.log")).start();
        assertTrue("the emulator ended", child.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
    }
}
