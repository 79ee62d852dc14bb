/*
 * Runs the application lifecycle as a small state machine driven from two sides. Platform
 * callbacks become numbered events through dispatchEvent, which sets static flags or changes
 * state, while one game thread, started by the first start event, runs the loop. State 0 waits to
 * initialise, 1 runs frames, 2 is paused and 3 is finished. Subclasses supply the hooks for setup,
 * pause, resume, per-frame update and drawing, and shutdown. Those hooks run on the game thread,
 * except the pause that dispatchEvent issues directly.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
    public static GameMidlet instance;
    private static Thread gameThread;
    private static int state = 0;
    private static boolean exitRequested;
    private static boolean pendingTransition;
    private static boolean backPressed;
    private static boolean pendingUpdate;
    private static long frameStart;
    public static int frameDelta;
    /**
     * frameDelta held between 40 and 100, so a long stall advances the game by at most 100.
     */
    public static int clampedDelta;
    private static long lastTime;
    public static Display display;
    
    public GameMidlet() {
        GameMidlet.instance = this;
        GameMidlet.state = 0;
    }
    
    public static final void requestExit() {
        GameMidlet.exitRequested = true;
    }
    
    protected final void startApp() {
        dispatchEvent(2);
    }
    
    protected final void destroyApp(final boolean b) {
        GameMidlet.exitRequested = true;
    }
    
    protected final void pauseApp() {
        dispatchEvent(0);
    }
    
    public final void run() {
        // Only the thread created in dispatchEvent may run the loop; any other caller of run gets
        // onWrongThread instead.
        if (Thread.currentThread() != GameMidlet.gameThread) {
            onWrongThread();
            return;
        }
        GameMidlet.lastTime = System.currentTimeMillis();
        while (!GameMidlet.exitRequested) {
            GameMidlet.frameStart = System.currentTimeMillis();
            // Measured in every state, so the first running frame after a pause sees roughly 500
            // or more, which the clamp below cuts to 100.
            GameMidlet.frameDelta = (int)(GameMidlet.frameStart - GameMidlet.lastTime);
            GameMidlet.lastTime = GameMidlet.frameStart;
            if (GameMidlet.state == 0) {
                init();
                GameMidlet.state = 1;
            }
            else if (GameMidlet.state == 1) {
                if (GameMidlet.backPressed) {
                    GameMidlet.backPressed = false;
                }
                // Pause runs before resume, so events 5 and 6 produce a full pause-resume cycle on
                // this thread.
                if (GameMidlet.pendingUpdate) {
                    GameMidlet.instance.onPause();
                    GameMidlet.pendingUpdate = false;
                }
                if (GameMidlet.pendingTransition) {
                    GameMidlet.instance.onResume();
                    GameMidlet.pendingTransition = false;
                }
                // For example, a 17 ms gap becomes 40 and a 250 ms gap becomes 100.
                if ((GameMidlet.clampedDelta = GameMidlet.frameDelta) > 100) {
                    GameMidlet.clampedDelta = 100;
                }
                else if (GameMidlet.clampedDelta < 40) {
                    GameMidlet.clampedDelta = 40;
                }
                // Keys are read and the pending action committed before update sees them;
                // flushGraphics then shows what render drew.
                GameDisplay.updateKeys();
                GameDisplay.commitPendingAction();
                update();
                render();
                GameDisplay.instance.flushGraphics();
                onFrameEnd();
                try {
                    Thread.sleep(5L);
                }
                catch (InterruptedException ex) {}
                // The 5 ms sleep counts against this budget: a frame whose work takes 12 ms has
                // used 17, so it sleeps 23 more and lasts about 40 ms; a frame already past 40 ms
                // does not sleep again.
                final long remaining = 40L - (System.currentTimeMillis() - GameMidlet.frameStart);
                if (remaining > 0L) {
                    try {
                        Thread.sleep(remaining);
                    }
                    catch (InterruptedException ex2) {}
                }
            }
            else if (GameMidlet.state == 2) {
                // While paused, the loop polls twice a second for a resume request set by
                // dispatchEvent.
                try {
                    Thread.sleep(500L);
                }
                catch (InterruptedException ex3) {}
                if (GameMidlet.pendingTransition) {
                    GameMidlet.instance.onResume();
                    GameMidlet.pendingTransition = false;
                    GameMidlet.state = 1;
                }
            }
        }
        // Reached only after requestExit or destroyApp; state 3 matches no case in dispatchEvent,
        // so any later event is ignored.
        onExit();
        GameMidlet.state = 3;
        GameMidlet.display = null;
        GameMidlet.gameThread = null;
        this.notifyDestroyed();
    }
    
    /**
     * Effects by state: event 2 starts the game in state 0; 0 or 1 pause a running game; 5 or 6
     * ask a running game for a pause-resume cycle; 2 or 3 resume a paused one; 4 sets backPressed
     * in any state.
     */
    public static final void dispatchEvent(final int event) {
        if (event == 4) {
            GameMidlet.backPressed = true;
        }
        switch (GameMidlet.state) {
            case 0: {
                // The display check stops a second start event from creating another GameDisplay
                // and thread, since state stays 0 until the new thread has run init.
                if (event == 2 && GameMidlet.display == null) {
                    GameMidlet.display = Display.getDisplay(GameMidlet.instance);
                    new GameDisplay();
                    GameMidlet.display.setCurrent(GameDisplay.instance);
                    (GameMidlet.gameThread = new Thread(GameMidlet.instance)).start();
                    break;
                }
                break;
            }
            case 1: {
                if (event == 0 || event == 1) {
                    // Runs at once on the dispatching thread, not the game thread; the loop then
                    // idles in state 2.
                    GameMidlet.instance.onPause();
                    GameMidlet.state = 2;
                    break;
                }
                if (event == 5 || event == 6) {
                    GameMidlet.pendingUpdate = true;
                    GameMidlet.pendingTransition = true;
                    break;
                }
                break;
            }
            case 2: {
                if (event != 2 && event != 3) {
                    break;
                }
                GameMidlet.pendingTransition = true;
                break;
            }
        }
    }
    
    /**
     * Requests a collection, then blocks the calling thread for 100 ms.
     */
    public static final void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {}
    }
    
    protected abstract void init();
    
    protected abstract void onPause();
    
    protected abstract void onResume();
    
    protected abstract void onExit();
    
    protected abstract void onWrongThread();
    
    public abstract void onEvent(final int p0);
    
    protected abstract void update();
    
    protected abstract void render();
    
    protected abstract void onFrameEnd();
}
