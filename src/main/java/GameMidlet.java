import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDP MIDlet lifecycle handler. Manages startApp/pauseApp/destroyApp
 * and the main game loop, which reschedules itself through
 * Display.callSerially.
 *
 * @see GameView
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    private long lastFrameTime;
    private int frameIndex;
    private int[] frameDurations;
    private int frameTimeTotal;
    private int frameTimeRemainder;
    private boolean started;
    private boolean initialized;
    protected boolean destroyed;
    private boolean unconditional;
    private boolean paused;
    private boolean resumeRequested;
    private boolean loopQueued;
    private boolean renderSuppressed;
    static GameMidlet instance;
    static boolean skipTimerOnce;

    protected GameMidlet() {
        instance = this;
        GameView.setHost(this);
    }

    /**
     * The ring starts as eight 40 ms frames, so the total is 8 * 40 = 320 and the first average is
     * 40.
     */
    protected final void resetTiming() {
        this.lastFrameTime = System.currentTimeMillis();
        this.frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            this.frameDurations[i] = 40;
        }
        this.frameTimeTotal = 320;
    }

    /**
     * Main loop — called from Display.callSerially. Re-schedules itself
     * after each frame while the app is running.
     */
    public void run() {
        try {
            // Lazy init: runs once
            if (!this.initialized) {
                this.frameDurations = new int[8];
                resetTiming();
                GameView.loadGameData();
                notifyState(2);
                this.initialized = true;
            }
            // Resume: handle deferred resume request
            if (this.resumeRequested) {
                notifyState(1);
                GameView.flushKeys(1);
                this.paused = false;
                this.resumeRequested = false;
                GameView.updateLayout();
            }
            // Main update + paint cycle
            if (!this.paused && !this.destroyed) {
                long now = System.currentTimeMillis();
                int deltaTime = (int) (now - this.lastFrameTime);
                this.lastFrameTime = now;
                int ringIndex = this.frameIndex;
                // The old entry is clamped when removed just as it was when added, so the total
                // stays the sum of clamped entries. Seven 40s and one 1200 give 280 + 500 = 780,
                // an average of 97.
                this.frameTimeTotal -= Math.min(this.frameDurations[ringIndex], 500);
                this.frameTimeTotal += Math.min(deltaTime, 500);
                this.frameDurations[ringIndex] = deltaTime;
                // & 7 wraps the ring index over its 8 slots.
                this.frameIndex = (ringIndex + 1) & 7;
                // The remainder of the >> 3 is carried into the next frame, so that the elapsed
                // times given to tick add up to the real time even when frames take 0-7 ms.
                deltaTime = (this.frameTimeTotal + this.frameTimeRemainder) >> 3;
                this.frameTimeRemainder = (this.frameTimeTotal + this.frameTimeRemainder) & 7;
                // The trial timer uses the raw duration of the frame just stored, not the average;
                // skipTimerOnce leaves out exactly one frame.
                if (!skipTimerOnce) {
                    TrialMenu trialMenu = GameView.getMenuState();
                    int prevIndex = this.frameIndex - 1;
                    if (prevIndex < 0) {
                        prevIndex = 7;
                    }
                    int dt = this.frameDurations[prevIndex];
                    if (trialMenu.exitPending && trialMenu.timeout != 0) {
                        trialMenu.elapsed += dt;
                        if (trialMenu.elapsed > trialMenu.timeout) {
                            trialMenu.state = 1;
                            trialMenu.exitPending = false;
                            instance.notifyState(5);
                        }
                    }
                }
                skipTimerOnce = false;
                GameView.flushInputQueues();
                // While suppressed, input queues are still flushed but game state does not
                // advance.
                if (!this.renderSuppressed) {
                    tick(deltaTime);
                }
                GameView.flushKeys(2);
                GameView.updateLayout();
            }
            Thread.yield();
        } catch (Exception e) {
            // A failing frame is dropped; the loop is rescheduled below
        } finally {
            // Reschedule while running or when startApp has asked for a resume; otherwise clear
            // loopQueued so startApp can queue the loop again. The lock makes the check and the
            // clearing one step against startApp.
            synchronized (this) {
                if (!this.destroyed && (!this.paused || this.resumeRequested)) {
                    Display.getDisplay(this).callSerially(this);
                } else {
                    this.loopQueued = false;
                }
            }
        }
        // Destroyed by the app itself rather than the system: clean up and exit
        if (this.destroyed && !this.unconditional) {
            GameView.stopPlayer();
            GameView.releasePlayer();
            notifyState(3);
            notifyDestroyed();
        }
    }

    /** System-initiated app destruction. */
    protected void destroyApp(boolean unconditional) {
        GameView.stopPlayer();
        GameView.releasePlayer();
        this.unconditional = unconditional;
        this.destroyed = true;
        // On an unconditional destroy the loop stops without cleanup, so state 3 is reported here
        // instead.
        if (unconditional) {
            notifyState(3);
        }
    }

    /** System-initiated pause. */
    protected void pauseApp() {
        // The guard makes repeated pause calls stop audio and notify only once.
        if (!this.paused) {
            GameView.stopSound();
            GameView.stopPlayer();
            notifyState(0);
            GameView.flushKeys(0);
            this.paused = true;
        }
    }

    /**
     * System-initiated resume or first start.
     */
    protected void startApp() {
        if (this.started && this.paused) {
            // Resume from pause — just mark resume requested and kick the loop
            this.lastFrameTime = System.currentTimeMillis();
            this.resumeRequested = true;
            synchronized (this) {
                // loopQueued prevents a second callSerially while a run is still pending.
                if (this.paused && !this.loopQueued) {
                    this.loopQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        // First start: set full-screen and kick the loop
        if (!this.started) {
            GameView.setFullScreen(true);
            synchronized (this) {
                if (!this.loopQueued) {
                    this.loopQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            this.started = true;
        }
    }

    /** Render one frame to the graphics context. */
    public abstract void render(Graphics g);
    /** Update game state for this frame. */
    public abstract void tick(int deltaMs);
    /** Key input callback. */
    public abstract void onKey(int keyCode, int action);
    /** Pointer (touch) input callback. */
    public abstract void onPointer(int x, int y, int eventType);
    /** Application lifecycle state change. */
    public abstract void notifyState(int event);

    /**
     * Asks the platform to open the url, exiting first if the platform
     * requires it. Returns false if the request threw.
     */
    public static boolean requestUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request is served;
            // destroyApp(false) then makes the loop shut down.
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Audio is stopped whether rendering is being suppressed or restored.
     */
    public final void setRenderSuppressed(boolean suppressed) {
        this.renderSuppressed = suppressed;
        GameView.stopSound();
        GameView.stopPlayer();
    }
}
