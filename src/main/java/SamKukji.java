/*
 * Runs the game as a MIDlet: the first startApp builds a GameCanvas, shows it and starts a thread
 * that drives the loop in run. Each pass waits while the canvas is hidden, then steps the boot
 * sequence stored in canvas.state, checks canvas.exitRequested, repaints and sleeps for
 * canvas.waitTimer milliseconds. Any exception inside the loop ends the thread silently.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SamKukji extends MIDlet implements Runnable {
    private GameCanvas canvas;
    private Thread gameThread;
    private boolean started;
    public int width;
    public int height;

    public SamKukji() {
        started = false;
        width = 176;
        height = 208;
    }

    public final void startApp() {
        // The started guard keeps a second startApp call, such as one after a pause, from creating
        // another canvas and another loop thread.
        if (!started) {
            started = true;
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            try {
                gameThread = new Thread(this);
                gameThread.start();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void run() {
        System.out.println(this.canvas.state);
        try {
            for (; ; ) {
                while (this.canvas.hidden) {
                    Thread.sleep(100L);
                }
                // Boot sequence: state -888 waits 2 s and becomes -444; the next pass sets state
                // 17, drops bootImage so System.gc can reclaim it, and waits 2 s more. Other
                // states skip both branches.
                if (this.canvas.state == -888) {
                    Thread.sleep(2000L);
                    this.canvas.state = -444;
                } else if (this.canvas.state == -444) {
                    this.canvas.state = 17;
                    this.canvas.bootImage = null;
                    System.gc();
                    Thread.sleep(2000L);
                }
                if (this.canvas.exitRequested) {
                    notifyDestroyed();
                    return;
                }
                // The repaint area is width by height, 176 by 208 as set in the constructor.
                this.canvas.repaint(0, 0, this.width, this.height);
                Thread.sleep(this.canvas.waitTimer);
            }
        } catch (Exception e) {
        }
    }
}
