/*
 * Runs a two-fighter match on a full-screen canvas with its own thread: run() ticks every
 * frameDelay milliseconds, calling updateState, which dispatches on the static state, then
 * repaints. Play moves from state 18 (fighters built) to 6 (quotes and round intro), 7 (fight) and
 * 10 (round result); drawKnockoutScreen, called from paint, returns to 6 or ends the match through
 * 12, 13 or 16. paint chooses the loading, fight or result view from flags updateState resets each
 * tick. keyPressed stores mapped key codes in inputHistory and passes the newest to player1.
 * makeFighter passes instance, set last by the constructor, to each fighter.
 */
package kof;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage extends FullCanvas implements Runnable, SoundListener {
    Kof game;
    Thread thread;
    boolean paused;
    /**
     * Target time, on the getElapsedTime clock, for the end of the current tick; run() sleeps
     * until it and then adds frameDelay.
     */
    long nextFrameTime;
    /**
     * Milliseconds per tick of run(), so about 18 updates a second.
     */
    long frameDelay = 55L;
    /**
     * Set, with notifyAll, once run() has left its loop.
     */
    boolean threadDone;
    /**
     * Off-screen image filled white by the constructor; startFight draws the HUD and intro into
     * its Graphics, while paint draws straight to the canvas.
     */
    Image frameImage;
    Graphics frameGraphics;
    public static int screenWidth;
    public static int screenHeight;
    static Stage instance = null;
    int lastKey;
    static boolean running = false;
    /**
     * Dispatch value for updateState, static so it is shared; case bodies exist for 6, 7, 10, 12,
     * 13, 16, 17 and 18, and any other value, such as the 5 set by keyPressed, makes a tick do
     * nothing.
     */
    static int state;
    int closingCounter;
    static int projectileGauge = 5;
    static int strikeDamage = 5;
    static int hitGauge = 10;
    static int kickDamage = 15;
    static int projectileDamage = 15;
    static int poweredDamage = 25;
    /**
     * These defaults are replaced in the constructor, which sets barWidth 30 and barY 11 and
     * places both health bars beside the 24-pixel portraits.
     */
    int barWidth = 45;
    int barX = 0;
    int spareBarY = 12;
    int barY = 12;
    int rightBarX = 58;
    int barHeight = 5;
    /**
     * Health bars scale by this, so with barWidth 30 a health of 50 fills 30 * 50 / 100 = 15
     * pixels.
     */
    static int maxHealth = 100;
    static Random random = new Random();
    final int rowTopY = 15;
    /**
     * Set in the constructor to getWidth() - 5, so 171 on a 176-pixel-wide canvas; drawHud draws
     * the player's gauge row at this y.
     */
    final int rowBarY;
    final int rowMidY = 125;
    /**
     * Same value as rowBarY; drawHud draws the opponent's gauge row at this y, and the stage 1
     * white fill ends here.
     */
    final int rowLowY;
    /**
     * Starts at 1 in resetState and rises after each round result; drawIntro has round text only
     * for 1 to 5.
     */
    int roundNumber;
    /**
     * Which intro screen drawIntro shows (0 to 3; 4 and beyond start the fight);
     * drawKnockoutScreen reuses it to time the result display.
     */
    int introStep;
    /**
     * Non-zero only while paused; together with pausedTotal it lets getElapsedTime leave paused
     * time out.
     */
    long pauseStart;
    long pausedTotal;
    /**
     * While in the future, drawHud blanks the arena in black; resetState and every full redraw set
     * it back to 0.
     */
    long flashUntil;
    /**
     * Time of the next frame step of the win or lose animation, 300 ms apart.
     */
    long stateTimer;
    Font font;
    /**
     * Up to four lines for the bottom message box; makeFighter writes slot 0 for the player's
     * fighter and slot 1 for the opponent, setRoundMessage overwrites slot 0, and scrollMessages
     * moves them down.
     */
    static String[] messages;
    /**
     * Last eight mapped key codes, newest at index 0; created fresh by resetState.
     */
    int[] inputHistory;
    /**
     * Deadline of the current intro step, quote or round-result step; these steps last 2000 ms.
     */
    long messageTime;
    /**
     * Time at which the win or lose screen gives way.
     */
    long resultTime;
    static boolean started = false;
    /**
     * Sheets indexed by character; makeFighter fills column 0 with the 50x50-cell sheet, and
     * updateEffects draws projectiles from the sheets of characters 1 to 3.
     */
    static Image[][] sprites = new Image[4][2];
    Image background;
    Fighter player1;
    Fighter player2;
    int p1Rounds;
    int p2Rounds;
    /**
     * The constructor sets both to -1 and this class only reads them afterwards; p2Char is the
     * player's second fighter in team mode.
     */
    static int p1Char;
    static int p2Char;
    /**
     * {health, gauge} that prepareRound gives player1 in the next team pairing; drawKnockoutScreen
     * fills it, and savedP2Status likewise for the opponent.
     */
    int[] savedP1Status;
    /**
     * Opponent characters. In single play startNextRound sets p1Index to the current opponent;
     * team mode pairs each of p1Char and p2Char with p1Index and p2Index in turn.
     */
    int p1Index;
    int p2Index;
    int[] savedP2Status;
    /**
     * Round seconds left, counted down by updateFight; 99 marks an untimed round.
     */
    long timer;
    /**
     * Elapsed-time mark of the next one-second countdown step.
     */
    long timerNext;
    /**
     * When true, drawHud repaints the whole sky and background and clears it; when false, it only
     * patches the background behind each fighter's previous position.
     */
    boolean needsRedraw;
    /**
     * Makes drawHud redraw names, health and gauge bars; paint sets it on every fight frame.
     */
    boolean hudDirty;
    int groundY;
    /**
     * Index 0 to 4 into frameCoords for the win and lose animation; animPhase records whether the
     * first loop has finished.
     */
    int animFrame;
    static boolean teamMode;
    /**
     * Team mode: which of four pairings is fought (see prepareRound). Single play: the ladder
     * position, used as the next opponent's character; stopThread resets it to 0.
     */
    int teamRound;
    /**
     * Opponent character plus one; picks the background image and the two fill colours.
     */
    int bgIndex;
    int topColor;
    int bottomColor;
    int animPhase;
    /**
     * Per character, five {column, row} cells of its 50x50 sheet for the win and lose pose
     * animation; animFrame selects the cell.
     */
    static final int[][][] frameCoords = {
            {{1, 0}, {1, 1}, {2, 1}, {1, 0}, {0, 0}},
            {{5, 1}, {6, 1}, {2, 2}, {2, 2}, {2, 2}},
            {{5, 1}, {6, 1}, {1, 2}, {1, 2}, {0, 0}},
            {{1, 0}, {5, 1}, {6, 1}, {4, 2}, {5, 2}}
    };
    /**
     * Ten projectile slots: 0 to 4 for side 0 and 5 to 9 for side 1. Each live slot is a Vector
     * holding an int[7] {x, y, type, side, direction, toggle, powered} and a Long expiry time,
     * where 0 means no expiry.
     */
    Vector[] effects;
    final int layerBack = 0;
    final int layerMid = 1;
    final int layerFront = 2;
    final int layerTop = 3;
    final int layerFar = 4;
    boolean unusedFlag;
    int[] pairPos = new int[]{52, 88};
    int topLeftFrame = 0;
    int midLeftFrame = 0;
    int topRightFrame = 0;
    int midRightFrame = 0;
    /**
     * Set when the player quits from the pause overlay; paint then returns without drawing.
     */
    boolean quitting = false;
    int spare = 0;
    int tick = 0;
    /**
     * Set on every state-6 tick so the next paint forces a full background redraw.
     */
    boolean newRound = false;
    /**
     * updateState clears all three each tick and sets the one that matches the current state,
     * which paint then draws instead of the fight view.
     */
    boolean winScreen = false;
    boolean loseScreen = false;
    boolean knockoutScreen = false;
    int pendingEvent;
    /**
     * Left x of the timer digits; with charWidth 8 on a 176-pixel screen it is 88 - 8 - 9 = 71.
     */
    int timerX;
    /**
     * Menu labels; timeOptions and roundOptions are read at Kof.timeIndex and Kof.roundsIndex and
     * parsed as numbers.
     */
    static String[] difficultyNames = {"FÁCIL", "DIFÍC."};
    static String[] timeOptions = {"00", "30", "60", "90"};
    static String[] roundOptions = {"1", "3", "5"};
    /**
     * Top of the background image, centred vertically by resetFighters.
     */
    int groundTop;
    /**
     * 1 selects the single demo_bg1 background and a simpler drawHud path; the constructor's 0
     * uses one background per opponent.
     */
    int stage;
    /**
     * Text of the most recent caught failure, prefixed with the place it happened.
     */
    static String lastError = "";
    /**
     * Pre-fight quote for each character index, put into messages by makeFighter.
     */
    static final String[] cornerQuotes = new String[]{
            "Kyo: ¡Eh, eh, venga!",
            "Athena: ¡Estoy aquí!",
            "Mai: ¡Me toca a Mai!",
            "Terry: ¿Pizza?"
    };
    static Sound attackSound;
    static Sound introSound;
    static Sound knockoutSound;

    // Loaded images, by path
    static Hashtable imageCache = new Hashtable();

    /**
     * The constructor replaces this with 44; it is the top of the stage 1 background and of the
     * full sky fill.
     */
    static int topBarY = 24;
    int tileSize;
    int tileHeight;
    /**
     * Bounds for drawHud's patch repaint: a fighter box is patched only if it meets x 0 to
     * rightLimit and y groundTop to groundTop + barrierY.
     */
    int rightLimit = 176;
    int barrierY = 120;
    /**
     * Margin added round each 50-pixel fighter cell when patching, giving a 60x60 area.
     */
    int hitPadding = 5;
    /**
     * Set by startFight on state-6 ticks; paint then shows the message box if showMessageBox is
     * set, otherwise the intro step.
     */
    boolean showMessage = false;
    boolean showMessageBox = false;
    /**
     * Counts ticks for the periodic free-memory print in run().
     */
    static int threadTicks = 0;
    static String debugStatus = "";
    static String debugInfo = "";

    /**
     * Builds the canvas in a fixed order: screen size and the off-screen buffer first, then
     * geometry that depends on them, the round counters through resetState, the message slots and
     * the three sounds, and finally instance, which makeFighter needs.
     */
    Stage(Kof g) {
        // rowBarY and rowLowY are final, so they can only be assigned here.
        this.rowBarY = this.getWidth() - 5;
        this.rowLowY = this.getWidth() - 5;
        teamMode = false;
        this.unusedFlag = false;
        p2Char = -1;
        p1Char = -1;
        this.game = g;
        // Static, so the static drawSprite can clip to them.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.groundY = 116;
        topBarY = 44;
        this.frameImage = Image.createImage(screenWidth, screenHeight);
        this.frameGraphics = this.frameImage.getGraphics();
        this.frameGraphics.setGrayScale(255);
        this.frameGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.barWidth = 30;
        this.spareBarY = 11;
        this.barY = 11;
        this.barHeight = 5;
        this.tileSize = 24;
        this.tileHeight = 24;
        // Bars start one pixel right of the left portrait; with screenWidth 176 the right bar
        // starts at 176 - 2 - 24 - 30 = 120, ending two pixels before the right portrait.
        this.barX = 1 + this.tileSize;
        this.rightBarX = screenWidth - 2 - this.tileSize - this.barWidth;
        this.timerX = screenWidth / 2 - Kof.bigFont.charWidth - 9;
        this.stage = 0;
        this.effects = new Vector[10];
        this.savedP1Status = new int[2];
        this.savedP2Status = new int[2];
        // Also creates inputHistory, which the key handlers and motion checks index without a null
        // check.
        this.resetState();
        // Four slots, so scrollMessages can read index i + 1 for i up to 2.
        messages = new String[4];
        this.messageTime = 0L;
        this.fillScreen(this.frameGraphics, 255);
        // Each may be null if the resource is missing or unreadable; loadSound registers this
        // canvas as their listener.
        attackSound = this.loadSound("/attack.wav");
        introSound = this.loadSound("/intro.wav");
        knockoutSound = this.loadSound("/knockout.wav");
        // Set last, so fighters made by makeFighter receive a fully built canvas.
        instance = this;
    }

    /**
     * Required by SoundListener; loadSound registers this canvas on every sound, and state changes
     * are ignored.
     */
    public final void soundStateChanged(Sound sound, int state) {
    }

    // Loads a sound from a resource file
    Sound loadSound(String soundFile) {
        // Reads the whole resource into a 100000-byte buffer, copies the bytes read into an
        // exact-size array and builds a WAV Sound from them. At most 100000 bytes are kept: once
        // the buffer is full the requested length is 0, read returns 0 and the loop stops. Returns
        // null when the resource is missing or reading fails; because the finally block can also
        // return null, a failed close discards a sound already built.
        Class c = this.getClass();
        InputStream resource = c.getResourceAsStream(soundFile);
        DataInputStream inputStream = resource == null ? null : new DataInputStream(resource);
        try {
            if (inputStream == null) {
                return null;
            } else {
                byte[] data = new byte[100000];
                int length = 0, count;
                while ((count = inputStream.read(data, length, data.length - length)) > 0) {
                    length += count;
                }
                byte[] clip = new byte[length];
                System.arraycopy(data, 0, clip, 0, length);
                Sound sound = new Sound(clip, Sound.FORMAT_WAV);
                sound.init(clip, Sound.FORMAT_WAV);
                sound.setSoundListener(this);
                return sound;
            }

        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                inputStream = null;
                // Requests a collection after each load so the large read buffer can be reclaimed.
                System.gc();
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Returns the cached image for a resource path, creating and caching it on the first request.
     * Any failure is printed and yields null instead of an exception; each call also requests a
     * collection.
     */
    static final Image loadImage(final String resource) {
        Image i = null;
        try {

            i = (Image) imageCache.get(resource);
            if (i == null) {

                i = Image.createImage(resource);
                if (i == null) throw new RuntimeException("Could not create " + resource);
                imageCache.put(resource, i);
            }
        } catch (Throwable ex) {
            System.out.println("Exception e: " + ex);
        }
        System.gc();
        return i;
    }

    /**
     * Resets the per-pairing values; prepareRound and startNextRound call it, so round wins and
     * the round counter restart with every new pairing, and in team mode p1Rounds and p2Rounds
     * compare only the last round.
     */
    private final void resetState() {
        this.inputHistory = new int[8];
        this.p1Rounds = 0;
        this.p2Rounds = 0;
        this.roundNumber = 1;
        this.flashUntil = 0L;
    }

    /**
     * Starts a fresh thread each call; an older run() loop stops at its next check because thread
     * no longer refers to it.
     */
    final synchronized void startThread() {
        try {
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Throwable ex) {
            System.out.println("Exception e: " + ex);
        }

    }

    /**
     * run() ends once running is false or thread no longer holds its own thread, as here. State 0
     * makes updateState do nothing, and clearing the pause wakes a waiting loop.
     */
    final synchronized void stopThread() {
        state = 0;
        this.setPaused(false);
        // So the next team play starts from pairing 0 and the next single ladder from opponent 0.
        this.teamRound = 0;
        this.thread = null;
    }

    /**
     * Pausing also stops sound, even when already paused. Resuming adds the paused span to
     * pausedTotal, e.g. paused at 10000 and resumed at 13000 adds 3000, so getElapsedTime
     * continues from where it froze, and notifyAll wakes run(), which waits on this canvas while
     * paused.
     */
    final synchronized void setPaused(boolean paused) {
        if (paused) Kof.stopSound();
        if (this.paused != paused) {
            this.paused = paused;
            if (!this.paused) {
                this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
                this.pauseStart = 0L;
                this.notifyAll();
            } else this.pauseStart = System.currentTimeMillis();
        }
    }

    /**
     * Showing and hiding both pause a started fight or result screen, so play continues only after
     * the resume key handled in keyPressed.
     */
    protected final void showNotify() {
        if ((state == 7 || state == 6 || this.winScreen || this.loseScreen || this.knockoutScreen) && started) {
            this.setPaused(true);
        }
    }

    /**
     * Same test as showNotify, applied when the canvas leaves the screen.
     */
    protected final void hideNotify() {
        if ((state == 7 || state == 6 || this.winScreen || this.loseScreen || this.knockoutScreen) && started) {
            this.setPaused(true);
        }
    }

    /**
     * While paused this returns the clock frozen at pauseStart, so the fight timer and the timers
     * based on it stop. Otherwise it returns wall-clock time minus pausedTotal.
     */
    final synchronized long getElapsedTime() {
        return this.pauseStart > 0L ? this.pauseStart - this.pausedTotal : System.currentTimeMillis() - this.pausedTotal;
    }

    /**
     * Builds the team pairing chosen by teamRound: 0 is p1Char against p1Index, 1 is p1Char
     * against p2Index, 2 is p2Char against p1Index and 3 is p2Char against p2Index. The opponent
     * is made AI controlled and both are reset and placed; only then are health and gauge taken
     * from savedP1Status and savedP2Status, so the values drawKnockoutScreen carried over are what
     * the pairing starts with.
     */
    private final void prepareRound() {
        runGc();
        this.resetState();
        if (this.teamRound == 0) {
            this.player1 = makeFighter(p1Char, 0);
            this.player2 = makeFighter(this.p1Index, 1);
        } else if (this.teamRound == 1) {
            this.player1 = makeFighter(p1Char, 0);
            this.player2 = makeFighter(this.p2Index, 1);
        } else if (this.teamRound == 2) {
            this.player1 = makeFighter(p2Char, 0);
            this.player2 = makeFighter(this.p1Index, 1);
        } else if (this.teamRound == 3) {
            this.player1 = makeFighter(p2Char, 0);
            this.player2 = makeFighter(this.p2Index, 1);
        }
        this.player2.setAiControlled(true);
        this.resetFighters();
        this.player1.health = this.savedP1Status[0];
        this.player1.gauge = this.savedP1Status[1];
        this.player2.health = this.savedP2Status[0];
        this.player2.gauge = this.savedP2Status[1];
        this.introStep = 0;
        this.messageTime = System.currentTimeMillis() + 2000L;
        // State 6 makes the next ticks show the quotes and the intro before the fight begins.
        state = 6;
        // The round time is read from timeOptions at index Kof.timeIndex, so index 2 gives 60.
        // "00" becomes 99, which the HUD shows as "00" and updateFight never decrements.
        this.timer = Integer.valueOf(timeOptions[Kof.timeIndex]).intValue();
        if (this.timer == 0L) {
            this.timer = 99L;
        }

    }

    /**
     * Loads the character's 50x50-cell sheet into sprites[character][0], builds the Fighter
     * subclass for that index and puts the character's quote in messages[slot], 0 for the player
     * and 1 for the opponent, which startFight later shows. character must be 0 to 3, the size of
     * sprites and cornerQuotes.
     */
    private static final Fighter makeFighter(int character, int slot) {
        // The path is the lower-cased character name between fixed parts, e.g. a name "Name" gives
        // "/KOF_name_50x50.png".
        sprites[character][0] = loadImage("/KOF_" + Kof.instance.characterNames[character].toLowerCase() + "_50x50.png");


        Fighter fighter = null;
        switch (character) {
            case 0:
                fighter = new CrouchFighter(instance);
                break;
            case 1:
                fighter = new SwipeFighter(instance);
                break;
            case 2:
                fighter = new RisingFighter(instance);
                break;
            case 3:
                fighter = new JumpFighter(instance);
                break;
        }

        messages[slot] = cornerQuotes[character];
        return fighter;
    }

    /**
     * Sets up the next single-play opponent: the player keeps p1Char and the opponent is character
     * teamRound, stepping once past the player's own index. Example: with p1Char 1 and teamRound 1
     * the opponent becomes 2 and teamRound 2. Round wins, intro and timer start over.
     */
    private final void startNextRound() {
        this.resetState();
        runGc();
        this.player1 = makeFighter(p1Char, 0);
        if (p1Char == this.teamRound) {
            ++this.teamRound;
        }

        this.p1Index = this.teamRound;
        this.player2 = makeFighter(this.p1Index, 1);
        this.player2.setAiControlled(true);
        this.resetFighters();
        this.introStep = 0;
        this.messageTime = System.currentTimeMillis() + 2000L;
        state = 6;
        this.timer = Integer.valueOf(timeOptions[Kof.timeIndex]).intValue();
        if (this.timer == 0L) {
            this.timer = 99L;
        }

    }

    public final void run() {
        try {
            Thread thisThread = Thread.currentThread();
            running = true;
            int pauseCount = 0;

            // Runs until running is cleared by a quit or the end of a match, or until thread is
            // replaced or cleared.
            while (running && this.thread == thisThread) {
                // Waiting and updateState happen under the canvas lock, so setPaused, stopThread
                // and startThread, which take the same lock, never land mid-tick; wait releases
                // the lock while paused.
                synchronized (this) {
                    while (this.paused) {
                        System.out.println("paused");
                        ++pauseCount;
                        if (started) {
                            this.repaint();
                            this.serviceRepaints();
                        }

                        this.wait();
                        if (pauseCount % 50 == 0) {
                            System.out.println("PAused count");
                        }
                    }

                    // A newer loop took this one's place while it waited, so it ends without a tick.
                    if (this.thread != thisThread) break;
                    this.updateState();
                }


                // Pauses by itself when the canvas is hidden during the fight, state 11 or the
                // knockout result.
                if (!this.isShown() && (state == 11 || state == 7 || this.knockoutScreen)) {
                    this.setPaused(true);
                }


                if (!this.paused) {
                    this.repaint();
                    this.serviceRepaints();
                }

                // Pacing: if the tick ran late, the target moves to 1 ms ahead so sleep never gets
                // a negative value, which would throw and end the loop through the catch. With
                // frameDelay 55: target 1000 at time 980 sleeps 20 and the next target is 1055;
                // target 1000 at time 1020 sleeps 1 and the next target is 1076.
                long ct = this.getElapsedTime();
                if (ct > this.nextFrameTime) {
                    this.nextFrameTime = ct + 1L;
                }

                Thread.sleep(this.nextFrameTime - ct);
                this.nextFrameTime += this.frameDelay;
                ++threadTicks;
                if (threadTicks % 50 == 0) {
                    System.out.println("thread is still runnning: " + Runtime.getRuntime().freeMemory());
                }
            }

            System.out.println("ANIM THREAD NOT CURRENT THREAD NOW");
        } catch (Throwable ex) {
            System.out.println("Exception e: " + ex);
        }

        // Marks the loop as ended and wakes anything waiting on this canvas.
        synchronized (this) {
            this.threadDone = true;
            this.notifyAll();
        }

    }

    /**
     * Draws one frame; any failure is recorded in lastError and the frame is left as drawn so far.
     */
    public final void paint(Graphics g) {
        try {

            if (this.quitting) {
                return;
            }

            // Until startFight has first run, or while state 18 builds fighters, only the loading
            // text and the pause overlay are drawn.
            if (!started || state == 18) {

                this.fillScreen(g, 0);
                Kof.bigFont.drawText(g, "Cargando...", (this.getWidth() - "Cargando...".length() * Kof.bigFont.charWidth) / 2, this.getHeight() / 2, 20);
                if (this.paused) {
                    Kof.bigFont.drawText(g, "Pausa", (this.getWidth() - "Pausa".length() * Kof.bigFont.charWidth) / 2, this.getHeight() / 2 + 40, 20);
                    Kof.bigFont.drawText(g, "Salir", 0, this.getHeight() - 16, 20);
                    Kof.bigFont.drawText(g, "Continuar", this.getWidth() - "Continuar".length() * Kof.bigFont.charWidth, this.getHeight() - 16, 20);
                }

                return;
            }


            if (this.newRound) {
                this.needsRedraw = true;
                this.newRound = false;
            }

            // Fight view: the background is fully redrawn unless either fighter is powering up, in
            // which case drawHud only patches behind the fighters. Drawing order is portraits, HUD
            // and background, fighters, projectiles, then the quote or intro on top.
            if (!this.winScreen && !this.loseScreen && !this.knockoutScreen) {
                if (!this.player1.isPoweringUp() && !this.player2.isPoweringUp()) {
                    this.needsRedraw = true;
                } else {
                    this.needsRedraw = false;
                }

                this.hudDirty = true;

                this.drawIcons(g);
                this.drawHud(g);
                this.player1.paint(g);
                this.player2.paint(g);
                this.updateEffects(g);
                if (this.showMessage) {
                    if (this.showMessageBox) {
                        this.drawMessageBox(g, messages);
                    } else {
                        this.drawIntro(g, this.introStep);
                    }
                }
            } else if (this.winScreen) {
                this.drawWinScreen(g);
            } else if (this.loseScreen) {
                this.drawLoseScreen(g);
            } else if (this.knockoutScreen) {
                this.drawKnockoutScreen(g);
            }

            if (this.paused) {
                Kof.bigFont.drawText(g, "Pausa", (this.getWidth() - "Pausa".length() * Kof.bigFont.charWidth) / 2, this.getHeight() / 2 + 40, 20);
                Kof.bigFont.drawText(g, "Salir", 0, this.getHeight() - 16, 20);
                Kof.bigFont.drawText(g, "Continuar", this.getWidth() - "Continuar".length() * Kof.bigFont.charWidth, this.getHeight() - 16, 20);
            }
        } catch (Throwable ex) {
            lastError = "paint:" + ex;
            System.out.println(lastError);
        }
    }

    /**
     * Moves, draws and retires projectiles, once per paint. An effect touching one of the other
     * side's effects, both 16 pixels wide and high, removes both and ends the method for this
     * frame, so later slots go undrawn. Otherwise an effect with expiry 0 moves 7 pixels per call
     * in its direction, any fighter under its 50x50 box is painted again beneath it, and it is
     * drawn from the sheet of character 3, 2 or 1 for type 0, 1 or 2.
     */
    public final void updateEffects(Graphics g) {
        for (int index = 0; index < 10; ++index) {
            if (this.effects[index] != null) {
                int[] effect = (int[]) this.effects[index].firstElement();
                long expireTime = ((Long) this.effects[index].lastElement()).longValue();

                int other;
                for (other = 0; other < 10; ++other) {
                    if (other != index && this.effects[other] != null) {
                        int[] otherEffect = (int[]) this.effects[other].firstElement();
                        // Example: x 100 and x 110 overlap since 100 <= 126 and 116 >= 110; x 100
                        // and x 120 do not, since 116 < 120.
                        if (effect[3] != otherEffect[3] && overlapsRangeCopy(effect[0], 16, otherEffect[0], 16) && overlapsRange(effect[1], 16, otherEffect[1], 16)) {
                            this.effects[index] = null;
                            this.effects[other] = null;
                            this.needsRedraw = true;
                            return;
                        }
                    }
                }

                // 8192 is the DirectGraphics horizontal-flip transform; spriteRow and frameCol
                // stay 0, so flipped effects pass the source cell at (0, 100).
                int flip = 8192;
                int step = 1;
                int spriteRow = 0;
                int frameCount = 6;
                int frameCol = 0;
                effect[5] = effect[5] == 0 ? 1 : 0;
                if (expireTime == 0L) {
                    // Example: x 100 with direction -1 goes to 93.
                    effect[0] += 7 * effect[4];
                }

                // Repaints a fighter whose 50x50 box meets the effect's, so the effect is drawn on
                // top of it.
                if (overlapsRangeCopy(effect[0], 50, this.player1.x + this.player1.frameOffsetX(), 50) && overlapsRange(effect[1], 50, this.player1.y + this.player1.frameOffsetY(), 50)) {
                    this.player1.paint(g);
                }

                if (overlapsRangeCopy(effect[0], 50, this.player2.x + this.player2.frameOffsetX(), 50) && overlapsRange(effect[1], 50, this.player2.y + this.player2.frameOffsetY(), 50)) {
                    this.player2.paint(g);
                }

                if (effect[2] == 0) {
                    // Direction 1 uses the unflipped cell at (300, 100); any other direction uses
                    // the flipped cell at (0, 100).
                    if (effect[4] == 1) {
                        drawSprite(g, sprites[3][0], 50, 50, 300, 100, effect[0], effect[1], 0);
                    } else {
                        drawSprite(g, sprites[3][spriteRow], 50, 50, frameCol * 50, 100, effect[0], effect[1], flip);
                    }
                } else if (effect[2] == 1) {
                    if (effect[4] == 1) {
                        drawSprite(g, sprites[2][0], 50, 50, 300, 100, effect[0], effect[1], 0);
                    } else {
                        drawSprite(g, sprites[2][spriteRow], 50, 50, frameCol * 50, 100, effect[0], effect[1], flip);
                    }
                } else if (effect[2] == 2) {
                    if (effect[4] == 1) {
                        drawSprite(g, sprites[1][0], 50, 50, 300, 100, effect[0], effect[1], 0);
                    } else {
                        drawSprite(g, sprites[1][spriteRow], 50, 50, frameCol * 50, 100, effect[0], effect[1], flip);
                    }
                }

                // spawnEffect stores expiry 0 and this method writes the same value back, so these
                // effects leave only by collision or by moving off screen.
                if (expireTime != 0L && expireTime < System.currentTimeMillis()) {
                    this.effects[index] = null;
                }

                // Off screen once x passes screenWidth or x + 50 drops below 0, e.g. x = -51.
                if (this.effects[index] != null && (effect[0] > screenWidth || effect[0] + 50 < 0)) {
                    this.effects[index] = null;
                }

                // A removed effect leaves its old pixels behind, so the next drawHud does a full
                // background redraw.
                if (this.effects[index] == null) {
                    this.needsRedraw = true;
                } else {
                    this.effects[index].setElementAt(effect, 0);
                    this.effects[index].setElementAt(new Long(expireTime), 1);
                    effect = null;
                }
            }
        }

    }

    /**
     * Draws the 24x24 portrait tiles from Kof.icons, whose frame n sits at x = 24 * n. Single play
     * shows p1Char at the top left and the opponent at the top right; team mode draws four tiles
     * from the Frame fields and lays frame 4 over the lower tile of a side whose top tile is not
     * its first character.
     */
    public final void drawIcons(Graphics g) {

        if (teamMode) {
            drawSprite(g, Kof.icons, tileSize, tileHeight, tileSize * topLeftFrame, 0, 0, 0, 0);
            drawSprite(g, Kof.icons, tileSize, tileHeight, tileSize * topRightFrame, 0, this.screenWidth - tileSize, 0, 0);
            drawSprite(g, Kof.icons, tileSize, tileHeight, tileSize * midLeftFrame, 0, 0, tileHeight, 0);
            drawSprite(g, Kof.icons, tileSize, tileHeight, tileSize * midRightFrame, 0, this.screenWidth - tileSize, tileHeight, 0);
            if (topLeftFrame != p1Char) {
                drawSprite(g, Kof.icons, tileSize, tileHeight, tileSize * 4, 0, 0, tileHeight, 0);
            }

            if (topRightFrame != p1Index) {
                drawSprite(g, Kof.icons, tileSize, tileHeight, tileSize * 4, 0, this.screenWidth - tileSize, tileHeight, 0);
            }
        } else {
            drawSprite(g, Kof.icons, tileSize, tileHeight, tileSize * p1Char, 0, 0, 0, 0);
            drawSprite(g, Kof.icons, tileSize, tileHeight, tileSize * p1Index, 0, this.screenWidth - tileSize, 0, 0);
        }

    }

    /**
     * Turns a key into the code stored in inputHistory. Game actions are checked first: UP 1, DOWN
     * 2, LEFT 3, RIGHT 4, FIRE 5; only keys with no game action fall through to the keypad: # 6, *
     * 7, 0 17 and digits 1 to 9 to 8 to 16 (digit plus 7). Other keys give 0. On a device where a
     * digit is also a game action, the game-action code is returned.
     */
    private final int mapKey(int key) {
        int mapped = 0;
        switch (this.getGameAction(key)) {
            case UP:
                mapped = 1;
                return mapped;
            case LEFT:
                mapped = 3;
                return mapped;
            case RIGHT:
                mapped = 4;
                return mapped;
            case DOWN:
                mapped = 2;
                return mapped;
            case FIRE:
                mapped = 5;
                return mapped;
            default:
                switch (key) {
                    case KEY_POUND:
                        mapped = 6;
                        return mapped;
                    case KEY_STAR:
                        mapped = 7;
                        return mapped;
                    case KEY_NUM0:
                        mapped = 17;
                        return mapped;
                    case KEY_NUM1:
                        mapped = 8;
                        return mapped;
                    case KEY_NUM2:
                        mapped = 9;
                        return mapped;
                    case KEY_NUM3:
                        mapped = 10;
                        return mapped;
                    case KEY_NUM4:
                        mapped = 11;
                        return mapped;
                    case KEY_NUM5:
                        mapped = 12;
                        return mapped;
                    case KEY_NUM6:
                        mapped = 13;
                        return mapped;
                    case KEY_NUM7:
                        mapped = 14;
                        return mapped;
                    case KEY_NUM8:
                        mapped = 15;
                        return mapped;
                    case KEY_NUM9:
                        mapped = 16;
                        return mapped;
                    default:
                        return mapped;
                }
        }
    }

    /**
     * True when the second- and third-newest codes are down then right, either as keypad 8 then 6
     * (15, 13) or as DOWN then RIGHT (2, 4); the newest code, index 0, is not checked. Example:
     * DOWN, RIGHT, FIRE leaves [5, 4, 2, ...] and matches.
     */
    final boolean matchesDownRight() {
        try {
            if (this.inputHistory[2] == 15 && this.inputHistory[1] == 13 || this.inputHistory[2] == 2 && this.inputHistory[1] == 4) {
                return true;
            }
        } catch (Throwable ex) {
            return false;
        }

        return false;
    }

    /**
     * Same test over indices 4 to 1: down, right, down, right, then any key at index 0.
     */
    final boolean matchesDownRightTwice() {
        try {
            if (this.inputHistory[4] == 15 && this.inputHistory[3] == 13 && this.inputHistory[2] == 15 && this.inputHistory[1] == 13 || this.inputHistory[4] == 2 && this.inputHistory[3] == 4 && this.inputHistory[2] == 2 && this.inputHistory[1] == 4) {
                return true;
            }
        } catch (Throwable ex) {
            return false;
        }

        return false;
    }

    /**
     * Like matchesDownRightTwice but with keypad 4 (11) or game-action LEFT (3) in place of the
     * second key.
     */
    final boolean matchesDownLeftTwice() {
        try {
            if (this.inputHistory[4] == 15 && this.inputHistory[3] == 11 && this.inputHistory[2] == 15 && this.inputHistory[1] == 11 || this.inputHistory[4] == 2 && this.inputHistory[3] == 3 && this.inputHistory[2] == 2 && this.inputHistory[1] == 3) {
                return true;
            }
        } catch (Throwable ex) {
            return false;
        }

        return false;
    }

    /**
     * Down then left at indices 2 and 1: keypad 8 then 4 (15, 11) or DOWN then LEFT (2, 3). Both
     * indices are in range of the eight-entry array resetState creates.
     */
    final boolean matchesDownLeft() {
        return this.inputHistory[2] == 15 && this.inputHistory[1] == 11 || this.inputHistory[2] == 2 && this.inputHistory[1] == 3;
    }

    /**
     * Shifts the history one place toward the end, dropping index 7, and puts the new code at 0.
     */
    private final void pushInput(int key) {
        try {
            for (int i = 7; i > 0; --i) {
                this.inputHistory[i] = this.inputHistory[i - 1];
            }

            this.inputHistory[0] = key;
        } catch (Throwable ex) {
        }

    }

    /**
     * Handles keys in order: any key leaves states 11 and 16 for 5; other states outside the fight
     * and result screens ignore keys; while paused only -7 and -6 act; keypad 0 asks the game to
     * pause; during the state-6 intro keys are dropped; otherwise the mapped code is pushed and
     * the newest history entry goes to player1.
     */
    protected final void keyPressed(int key) {
        try {
            if (state == 11) {
                state = 5;
                return;
            }

            if (state == 16) {
                state = 5;
                return;
            }

            if (state != 7 && state != 6 && !this.winScreen && !this.loseScreen && !this.knockoutScreen) {
                return;
            }

            if (this.paused) {
                // -7 resumes and -6 quits; paint labels them "Continuar" at the bottom right and
                // "Salir" at the bottom left.
                if (key == -7) {
                    System.out.println("is pasued");
                    this.setPaused(false);
                } else if (key == -6) {
                    // Quitting: started false and quitting make paint draw nothing, and running
                    // false ends run() after its current sleep.
                    started = false;
                    this.setPaused(false);
                    this.quitting = true;
                    Kof.instance.showScreen(false);
                    running = false;
                }

                return;
            }

            if (key == KEY_NUM0) {
                this.game.pauseGame();
                return;
            }

            if (state == 6) {
                return;
            }

            this.lastKey = key;
            this.pushInput(this.mapKey(this.lastKey));
            this.player1.setAttackCommand(this.inputHistory[0]);
        } catch (Throwable ex) {
        }

    }

    /**
     * Only during the fight: sends code 0 to player1, the same value mapKey returns for an
     * unmapped key, so a held command ends on release.
     */
    protected final void keyReleased(int key) {
        if (state != 7) {
            return;
        }

        this.lastKey = 0;
        this.player1.setAttackCommand(this.lastKey);
    }

    /**
     * Returns the first empty slot of a side: 0 to 4 for type 0, 5 to 9 for any other type, or -1
     * when all five are taken.
     */
    final int findFreeSlot(int type) {
        try {
            int start = 0;
            if (type == 0) {
                start = 0;
            } else {
                start = 5;
            }

            int slot = start;

            do {
                if (slot >= start + 5) {
                    return -1;
                }

                if (this.effects[slot] == null) {
                    break;
                }

                ++slot;
            } while (true);

            return slot;
        } catch (Throwable ex) {
        }

        return -1;
    }

    /**
     * Creates a projectile for the player (enemy false, side 0) or the opponent (side 1) in the
     * first free slot of that side, with expiry 0 so updateEffects moves it every frame. When the
     * side is full, the -1 slot makes the array store throw, the catch drops the exception and
     * nothing is spawned.
     */
    final void spawnEffect(boolean powered, boolean enemy, int type, int direction, int x, int y) {
        try {
            int side = 0;
            int slot = 0;
            int[] effect = new int[7];
            if (enemy) {
                side = 1;
            }

            slot = this.findFreeSlot(side);
            this.effects[slot] = new Vector(2);
            effect[0] = x;
            effect[1] = y;
            effect[2] = type;
            effect[3] = side;
            effect[4] = direction;
            effect[5] = 0;
            if (powered) {
                effect[6] = 1;
            } else {
                effect[6] = 0;
            }

            this.effects[slot].addElement(effect);
            this.effects[slot].addElement(new Long(0L));
        } catch (Throwable ex) {
        }

    }

    /**
     * One tick of the state machine, run by run() under the canvas lock. The screen flags are
     * cleared first so only the current state's screen is drawn.
     */
    private final void updateState() {
        try {
            this.showMessage = false;
            this.showMessageBox = false;
            this.winScreen = false;
            this.loseScreen = false;
            this.knockoutScreen = false;
            switch (state) {
                case 6:
                    this.newRound = true;
                    this.quitting = false;
                    this.startFight();
                    return;
                case 7:
                    this.updateFight();
                    return;
                case 10:
                    // State 10 only flags the knockout view; drawKnockoutScreen, called from
                    // paint, decides what follows.
                    this.knockoutScreen = true;
                    return;
                case 12:
                    this.winScreen = true;
                    // Win animation, one frame per 300 ms. Phase 0 plays frames 0 to 3, then
                    // returns to 0 in phase 1, which climbs to 4 and stays there:
                    // 0,1,2,3,0,1,2,3,4,4,... keeping animFrame within the five cells of
                    // frameCoords.
                    if (this.stateTimer <= System.currentTimeMillis()) {
                        this.stateTimer = System.currentTimeMillis() + 300L;
                        ++this.animFrame;
                        if (this.animPhase == 0) {
                            if (this.animFrame >= 4) {
                                this.animFrame = 0;
                                this.animPhase = 1;
                            }
                        } else if (this.animFrame >= 5) {
                            this.animFrame = 4;
                            this.animPhase = 1;
                        }
                    }

                    if (this.resultTime <= System.currentTimeMillis()) {
                        ++this.teamRound;
                        // The ladder ends when teamRound reaches 4, or 3 for a player on character
                        // 3, whose own index would be the last opponent. Example: p1Char 0 meets
                        // opponents 1, 2 and 3; p1Char 3 meets 0, 1 and 2.
                        if (this.teamRound < 4 && (p1Char != 3 || this.teamRound != 3)) {
                            runGc();
                            this.startNextRound();
                        } else {
                            // Credits the player's character, increments Kof.unlocked and goes to
                            // state 16, which leaves through showScreen(true) on the next tick.
                            addWin(p1Char);
                            ++Kof.unlocked;
                            this.resultTime = System.currentTimeMillis() + 3000L;
                            state = 16;
                            game.playMusic("kof.mid.congrats", 0);
                        }
                    }
                    return;
                case 13:
                    this.loseScreen = true;
                    // Same animation as the win screen; the exit check sits in the else branch, so
                    // it runs only on ticks where no animation frame was due.
                    if (this.stateTimer <= System.currentTimeMillis()) {
                        this.stateTimer = System.currentTimeMillis() + 300L;
                        ++this.animFrame;
                        if (this.animPhase == 0) {
                            if (this.animFrame >= 4) {
                                this.animFrame = 0;
                                this.animPhase = 1;
                            }
                        } else if (this.animFrame >= 5) {
                            this.animFrame = 4;
                            this.animPhase = 1;
                        }
                    } else if (this.resultTime <= System.currentTimeMillis()) {
                        // Ends play and returns through showScreen(false); running false stops
                        // run().
                        runGc();
                        started = false;
                        Kof.instance.showScreen(false);
                        running = false;
                    }

                    return;
                case 16:
                    // State 16 lasts one tick: it ends play and calls showScreen(true).
                    runGc();
                    started = false;
                    Kof.instance.showScreen(true);
                    running = false;
                    return;
                case 17:
                    // Counts ticks and calls notifyDestroyed on the 41st, about 41 * 55 = 2255 ms
                    // after entering state 17.
                    ++this.closingCounter;
                    if (this.closingCounter > 40) {
                        this.closingCounter = 0;
                        this.game.notifyDestroyed();
                    }

                    return;
                case 18:
                    // State 18 builds the first pairing: prepareRound for team play,
                    // startNextRound for single play; both leave state 6.
                    if (teamMode) {
                        System.out.println("start tag play");
                        this.prepareRound();
                    } else {
                        System.out.println("start play");
                        this.startNextRound();
                    }

                    this.closingCounter = 0;
                    return;
                default:
                    return;
            }
        } catch (Throwable ex) {
            lastError = "HAnd state:" + ex;
            System.out.println(lastError);
        }
    }

    private final void runGc() {
        System.gc();
    }

    /**
     * Puts player1 at x 20 facing 1 and player2 at screenWidth - 20 facing -1, both at groundY,
     * reseeds random, empties every effect slot and loads the background and colours for the
     * current opponent. Example: p1Index 2 gives bgIndex 3 and /demo_bg3.png unless stage is 1.
     */
    private final void resetFighters() {
        try {
            this.player1.reset();
            this.player1.facing = 1;
            this.player1.x = 20;
            this.player1.y = this.groundY;
            this.player2.reset();
            this.player2.facing = -1;
            this.player2.x = screenWidth - 20;
            this.player2.y = this.groundY;
            random.setSeed(System.currentTimeMillis());

            for (int i = 0; i < 10; ++i) {
                this.effects[i] = null;
            }

            this.bgIndex = this.p1Index + 1;
            switch (this.bgIndex) {
                case 1:
                    this.topColor = 8101062;
                    this.bottomColor = 14145495;
                    break;
                case 2:
                    this.topColor = 10347258;
                    this.bottomColor = 13350103;
                    break;
                case 3:
                    this.topColor = 11271423;
                    this.bottomColor = 15787424;
                    break;
                case 4:
                    this.topColor = 6943988;
                    this.bottomColor = 13009024;
            }

            this.background = null;
            System.gc();
            if (this.stage == 1) {
                this.background = loadImage("/demo_bg1.png");
            } else {
                this.background = loadImage("/demo_bg" + this.bgIndex + ".png");
            }

            // Centres the background: with screenHeight 208 and a 120-pixel image, groundTop is
            // 104 - 60 = 44. A null image throws here and is recorded in lastError.
            this.groundTop = screenHeight / 2 - this.background.getHeight() / 2;
        } catch (Throwable ex) {
            lastError = "SetChars:" + ex;
            System.out.println(lastError);
        }

    }

    /**
     * Blue screen with a white 100x100 box holding the player's pose from
     * frameCoords[p1Char][animFrame]. boxBottom keeps the box clear of the 14-pixel message line;
     * with screenHeight 208 it is 187, the box spans y 43 to 143 and the 50-pixel sprite y 68 to
     * 118, centred in it.
     */
    private final void drawWinScreen(Graphics g) {
        try {
            g.setColor(0, 0, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            int boxBottom = screenHeight - 14 - 7;
            g.fillRect(screenWidth / 2 - 50, (boxBottom - 100) / 2, 100, 100);
            drawSprite(g, sprites[p1Char][0], 50, 50, frameCoords[p1Char][this.animFrame][0] * 50, frameCoords[p1Char][this.animFrame][1] * 50, screenWidth / 2 - 25, (boxBottom - 50) / 2, 0);
            if (messages[0] != null) {
                this.drawMessageBox(g, messages);
            }

        } catch (Throwable ex) {
            lastError = "Winscrn:" + ex;
        }
    }

    /**
     * Same layout on red, showing the opponent, p1Index, and its pose; a missing sheet leaves a
     * note in debugStatus.
     */
    private final void drawLoseScreen(Graphics g) {
        try {
            g.setColor(255, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            int boxBottom = screenHeight - 14 - 7;
            g.fillRect(screenWidth / 2 - 50, (boxBottom - 100) / 2, 100, 100);
            if (sprites[p1Index][0] == null) debugStatus = "lose scrn null";
            drawSprite(g, sprites[p1Index][0], 50, 50, frameCoords[p1Index][this.animFrame][0] * 50, frameCoords[p1Index][this.animFrame][1] * 50, screenWidth / 2 - 25, (boxBottom - 50) / 2, 0);
            if (messages[0] != null) {
                this.drawMessageBox(g, messages);
            }

        } catch (Throwable ex) {
            lastError = "lose:" + ex;
        }
    }

    /**
     * Shows the round result while the fighters keep updating, then resolves the round; it runs
     * from paint, once per frame.
     */
    private final void drawKnockoutScreen(Graphics g) {
        try {
            this.needsRedraw = true;
            this.drawIcons(g);
            this.drawHud(g);
            this.player1.update();
            this.player2.update();
            this.player1.paint(g);
            this.player2.paint(g);
            this.drawRoundResult(g);
            // The first step ends when the current messageTime passes and sets introStep to 1; the
            // second, 2000 ms later, resolves the round, so the result text stays up for at least
            // two seconds.
            if (this.messageTime >= System.currentTimeMillis()) {
                return;
            }

            this.messageTime = System.currentTimeMillis() + 2000L;
            if (this.introStep != 1) {
                ++this.introStep;
                return;
            }

            ++this.roundNumber;
            this.introStep = 0;
            this.messageTime = System.currentTimeMillis() + 2000L;
            // Rounds needed for a match, parsed from roundOptions at Kof.roundsIndex.
            int roundsToPlay = Integer.valueOf(roundOptions[Kof.roundsIndex]).intValue();
            // Team play decides each pairing after one round: the winning side keeps its health
            // and gauge, and the losing side's next fighter starts at maxHealth with gauge 0. A
            // drawn round counts as a loss because p1Rounds > p2Rounds is then false. Pairing 0
            // goes to 1 on a win or 2 on a loss; 1 wins the match or goes to 3; 2 goes to 3 or
            // loses the match; 3 wins or loses it.
            if (teamMode) {
                if (this.teamRound == 0) {
                    if (this.p1Rounds > this.p2Rounds) {
                        System.out.println("1");
                        this.teamRound = 1;
                        this.savedP1Status[0] = this.player1.health;
                        this.savedP1Status[1] = this.player1.gauge;
                        this.savedP2Status[0] = maxHealth;
                        this.savedP2Status[1] = 0;
                        this.prepareRound();
                    } else {
                        this.teamRound = 2;
                        this.savedP1Status[0] = maxHealth;
                        this.savedP1Status[1] = 0;
                        this.savedP2Status[0] = this.player2.health;
                        this.savedP2Status[1] = this.player2.gauge;
                        this.prepareRound();
                    }
                } else if (this.teamRound == 1) {
                    if (this.p1Rounds > this.p2Rounds) {
                        this.resultTime = System.currentTimeMillis() + 3000L;
                        state = 16;
                        this.resultTime = System.currentTimeMillis() + 3000L;
                        game.playMusic("kof.mid.congrats", 0);
                    } else {
                        this.teamRound = 3;
                        this.savedP1Status[0] = maxHealth;
                        this.savedP1Status[1] = 0;
                        this.savedP2Status[0] = this.player2.health;
                        this.savedP2Status[1] = this.player2.gauge;
                        this.prepareRound();
                    }
                } else if (this.teamRound == 2) {
                    if (this.p1Rounds > this.p2Rounds) {
                        this.teamRound = 3;
                        this.savedP1Status[0] = this.player1.health;
                        this.savedP1Status[1] = this.player1.gauge;
                        this.savedP2Status[0] = maxHealth;
                        this.savedP2Status[1] = 0;
                        this.prepareRound();
                    } else {
                        this.resultTime = System.currentTimeMillis() + 3000L;
                        state = 13;
                        game.playMusic("kof.mid.lose", 0);
                        this.animFrame = 0;
                        this.stateTimer = System.currentTimeMillis() + 200L;
                        this.setRoundMessage(this.p1Index, false);
                    }
                } else if (this.teamRound == 3) {
                    if (this.p1Rounds > this.p2Rounds) {
                        state = 16;
                        this.resultTime = System.currentTimeMillis() + 3000L;
                        this.resultTime = System.currentTimeMillis() + 3000L;
                        game.playMusic("kof.mid.congrats", 0);
                    } else {
                        runGc();
                        state = 13;
                        this.animPhase = 0;
                        game.playMusic("kof.mid.lose", 0);
                        this.animFrame = 0;
                        this.stateTimer = System.currentTimeMillis() + 200L;
                        this.setRoundMessage(this.p1Index, false);
                    }
                }
            } else {
                // Single play: fighters go back to their starting places before the match check.
                this.resetFighters();
                // The match ends when all rounds are played or a side has a majority, roundsToPlay
                // - roundsToPlay / 2: 1 of 1, 2 of 3, 3 of 5. A draw gives both sides a round, so
                // at 1-1 in three rounds a draw makes 2-2, ends the match and counts as a loss
                // because p1Rounds is not greater.
                if (this.p1Rounds + this.p2Rounds >= roundsToPlay || this.p1Rounds >= roundsToPlay - roundsToPlay / 2 || this.p2Rounds >= roundsToPlay - roundsToPlay / 2) {
                    if (this.p1Rounds > this.p2Rounds) {
                        state = 12;
                        game.playMusic("kof.mid.win", 0);
                        this.animFrame = 0;
                        this.animPhase = 0;
                        this.resultTime = System.currentTimeMillis() + 3000L;
                        this.stateTimer = System.currentTimeMillis() + 200L;
                        // The win line uses the player's character and the lose line the
                        // opponent's.
                        this.setRoundMessage(p1Char, true);
                    } else {
                        this.resultTime = System.currentTimeMillis() + 3000L;
                        state = 13;
                        this.animPhase = 0;
                        game.playMusic("kof.mid.lose", 0);
                        this.animFrame = 0;
                        this.stateTimer = System.currentTimeMillis() + 200L;
                        this.setRoundMessage(this.p1Index, false);
                    }
                } else {
                    this.timer = Integer.valueOf(timeOptions[Kof.timeIndex]).intValue();
                    if (this.timer == 0L) {
                        this.timer = 99L;
                    }

                    // Back to state 6 with roundNumber already raised, so the intro shows the next
                    // round number.
                    state = 6;
                }
            }

        } catch (Throwable ex) {
            lastError = "RNDOVER:" + ex;
            System.out.println(lastError);
        }
    }

    /**
     * Adds a win to the Kof counter for the given character and saves the records; other indexes
     * only save. Failures are ignored.
     */
    private final void addWin(int type) {
        try {
            switch (type) {
                case 0:
                    ++Kof.kyoWins;
                    break;
                case 1:
                    ++Kof.athenaWins;
                    break;
                case 2:
                    ++Kof.maiWins;
                    break;
                case 3:
                    ++Kof.terryWins;
            }

            Kof.saveRecords();
        } catch (Throwable ex) {
        }

    }

    /**
     * Writes the line shown on the win or lose screen into messages[0], chosen by character index
     * and outcome; indexes outside 0 to 3 leave the slot unchanged.
     */
    private final void setRoundMessage(int character, boolean win) {
        try {
            switch (character) {
                case 0:
                    if (win) {
                        messages[0] = "¡La victoria es mía!";
                    } else {
                        messages[0] = "¡Eh, eh, tontorrón!";
                    }
                    break;
                case 1:
                    if (win) {
                        messages[0] = "¡Lo conseguí!";
                    } else {
                        messages[0] = "¡No puedo perder!";
                    }
                    break;
                case 2:
                    if (win) {
                        messages[0] = "¡Lo mejor de Japón!";
                    } else {
                        messages[0] = "¡Fuerza y belleza!";
                    }
                    break;
                case 3:
                    if (win) {
                        messages[0] = "¡Vale, está bien!";
                    } else {
                        messages[0] = "¡Siempre reparto!";
                    }
            }
        } catch (Exception ex) {
            System.out.println("Exception e: " + ex);
        }

    }

    /**
     * Draws the arena behind the fighters and, when hudDirty, the names, health and gauge bars and
     * stock boxes, then the timer, portraits and round markers. With stage 0 the background is
     * either fully redrawn (needsRedraw) or patched only where the fighters were on the previous
     * frame, so other pixels keep what the last frame drew.
     */
    private final void drawHud(Graphics g) {
        g.setFont(this.font);
        boolean needsText = false;

        if (stage == 1) {
            g.setColor(255, 255, 255);
            g.fillRect(0, topBarY, screenWidth, this.rowLowY - topBarY);
            g.drawImage(this.background, 0, topBarY, 20);
        } else {
            // While a flash runs, the arena below the portraits is filled black instead of drawing
            // the ground.
            if (flashUntil != 0L && flashUntil > System.currentTimeMillis()) {
                g.setColor(0, 0, 0);
                g.fillRect(0, this.tileHeight, screenWidth, screenHeight);
            } else {
                g.setColor(bottomColor);
                g.fillRect(0, groundTop + background.getHeight(), screenWidth, rowLowY - (groundTop + barrierY));
            }

            // Full redraw: sky above and beside the background, the image itself at groundTop, and
            // the HUD text marked for redraw.
            if (this.needsRedraw) {
                this.flashUntil = 0L;
                g.setColor(this.topColor);
                g.fillRect(0, topBarY, screenWidth, this.background.getHeight() + (this.groundTop - topBarY));
                g.fillRect(0, this.tileHeight, screenWidth, this.groundTop - this.tileHeight);
                g.drawImage(this.background, 0, this.groundTop, 20);
                this.needsRedraw = false;
                this.hudDirty = true;
                needsText = true;
            } else if (this.flashUntil == 0L) {
                // Patch mode: copies the background under a 60x60 square (50-pixel cell plus
                // hitPadding 5 on each side) at each fighter's previous position, erasing last
                // frame's sprite. The source y is the destination y minus groundTop; e.g. a
                // previous box at (35, 80) with groundTop 44 copies the image area at (35, 36).
                if (overlapsRangeCopy(this.player1.prevX + this.player1.frameOffsetX() - this.hitPadding, 50 + this.hitPadding * 2, 0, this.rightLimit) && overlapsRange(this.player1.prevY + this.player1.frameOffsetY() - this.hitPadding, 50 + this.hitPadding * 2, this.groundTop, this.barrierY)) {
                    drawSprite(g, this.background, 50 + this.hitPadding * 2, 50 + this.hitPadding * 2, this.player1.prevX + this.player1.frameOffsetX() - this.hitPadding, this.player1.prevY + this.player1.frameOffsetY() - this.groundTop - this.hitPadding, this.player1.prevX + this.player1.frameOffsetX() - this.hitPadding, this.player1.prevY + this.player1.frameOffsetY() - this.hitPadding, 0);
                }

                if (overlapsRangeCopy(this.player2.prevX + this.player2.frameOffsetX() - this.hitPadding, 50 + this.hitPadding * 2, 0, this.rightLimit) && overlapsRange(this.player2.prevY + this.player2.frameOffsetY() - this.hitPadding, 50 + this.hitPadding * 2, this.groundTop, this.barrierY)) {
                    drawSprite(g, this.background, 50 + this.hitPadding * 2, 50 + this.hitPadding * 2, this.player2.prevX + this.player2.frameOffsetX() - this.hitPadding, this.player2.prevY + this.player2.frameOffsetY() - this.groundTop - this.hitPadding, this.player2.prevX + this.player2.frameOffsetX() - this.hitPadding, this.player2.prevY + this.player2.frameOffsetY() - this.hitPadding, 0);
                }
            }
        }

        // A fighter whose cell top is above groundTop + 5 reaches into the sky strip, so the strip
        // between the portraits and the background is refilled.
        if ((this.player1.prevY + this.player1.frameOffsetY() < this.groundTop + 5 || this.player2.prevY + this.player2.frameOffsetY() < this.groundTop + 5) && this.flashUntil == 0L) {
            g.setColor(this.topColor);
            g.fillRect(0, this.tileHeight, screenWidth, this.groundTop - this.tileHeight);
            needsText = true;
        }

        if (this.hudDirty) {
            needsText = true;
            g.setColor(255, 255, 255);
            g.fillRect(0, this.barY, 0, screenHeight - this.barY);
            g.setColor(this.topColor);
            g.fillRect(0, 0, screenWidth, this.tileHeight);
            g.setColor(0, 0, 0);
            // Right-hand names are placed by counting 7 pixels per character, moved 3 pixels
            // right, or 2 when either name is longer than five characters. Example on 176 pixels
            // with a five-character name: 176 - 24 - 35 + 3 = 120.
            int nameOffset = 3;
            if (this.game.characterNames[p1Index].length() > 5 || this.game.characterNames[p2Index].length() > 5) {
                nameOffset = 2;
            }

            if (teamMode) {
                if (this.teamRound == 0) {
                    g.drawString(this.game.characterNames[p1Char], this.tileSize + 1, 0, 20);
                    g.drawString(this.game.characterNames[p1Index], screenWidth - this.tileSize - this.game.characterNames[p1Index].length() * 7 + nameOffset, 0, 20);
                } else if (this.teamRound == 1) {
                    g.drawString(this.game.characterNames[p1Char], this.tileSize + 1, 0, 20);
                    g.drawString(this.game.characterNames[p2Index], screenWidth - this.tileSize - this.game.characterNames[p2Index].length() * 7 + nameOffset, 0, 20);
                } else if (this.teamRound == 2) {
                    g.drawString(this.game.characterNames[p2Char], this.tileSize + 1, 0, 20);
                    g.drawString(this.game.characterNames[p1Index], screenWidth - this.tileSize - this.game.characterNames[p1Index].length() * 7 + nameOffset, 0, 20);
                } else if (this.teamRound == 3) {
                    g.drawString(this.game.characterNames[p2Char], this.tileSize + 1, 0, 20);
                    g.drawString(this.game.characterNames[p2Index], screenWidth - this.tileSize - this.game.characterNames[p2Index].length() * 7 + nameOffset, 0, 20);
                }
            } else {
                g.drawString(this.game.characterNames[p1Char], this.tileSize + 1, 0, 20);
                g.drawString(this.game.characterNames[p1Index], screenWidth - this.tileSize - this.game.characterNames[p1Index].length() * 7 + nameOffset, 0, 20);
            }

            g.setGrayScale(255);
            g.fillRect(this.barX, this.barY, this.barWidth, this.barHeight);
            g.setColor(255, 0, 0);
            // Player 1's bar fills from the left; with barWidth 30 and health 60 it is 18 pixels.
            g.fillRect(this.barX, this.barY, this.barWidth * this.player1.health / maxHealth, this.barHeight);
            g.setGrayScale(0);
            g.drawRect(this.barX, this.barY, this.barWidth, this.barHeight);
            g.setGrayScale(255);
            g.fillRect(this.rightBarX, this.barY, this.barWidth, this.barHeight);
            g.setColor(255, 0, 0);
            // The opponent's bar fills from its right end: health 60 gives 18 pixels starting at
            // rightBarX + 12.
            g.fillRect(this.rightBarX + this.barWidth - this.barWidth * this.player2.health / maxHealth, this.barY, this.barWidth * this.player2.health / maxHealth, this.barHeight);
            g.setGrayScale(0);
            g.drawRect(this.rightBarX, this.barY, this.barWidth, this.barHeight);
            g.setColor(this.bottomColor);
            g.fillRect(0, this.rowBarY, screenWidth, this.groundY - 52);
            g.setGrayScale(255);
            g.fillRect(15, this.rowBarY, this.barWidth, this.barHeight);
            g.setColor(0, 255, 0);
            // Gauges are out of 100; the player's sits at x 15 on the rowBarY row.
            g.fillRect(15, this.rowBarY, this.barWidth * this.player1.gauge / 100, this.barHeight);
            g.setGrayScale(0);
            g.drawRect(15, this.rowBarY, this.barWidth, this.barHeight);
            g.setColor(0, 255, 0);

            int i;
            // Filled boxes for each stock, with three outlines drawn over them; player 1's run
            // right from 15 + barWidth + 5 in 7-pixel steps, so 50, 57 and 64 for barWidth 30.
            for (i = 0; i < this.player1.stocks; ++i) {
                g.fillRect(15 + this.barWidth + i * 7 + 5, this.rowBarY, 5, 5);
            }

            g.setGrayScale(0);

            for (i = 0; i < 3; ++i) {
                g.drawRect(15 + this.barWidth + (i * 7 + 5), this.rowBarY, 5, 5);
            }

            g.setGrayScale(255);
            // The opponent's gauge starts at x 125 and fills from its right end.
            g.fillRect(125, this.rowLowY, this.barWidth, this.barHeight);
            g.setColor(0, 255, 0);
            g.fillRect(125 + this.barWidth - this.barWidth * this.player2.gauge / 100, this.rowLowY, this.barWidth * this.player2.gauge / 100, this.barHeight);
            g.setGrayScale(0);
            g.drawRect(125, this.rowLowY, this.barWidth, this.barHeight);
            g.setColor(0, 255, 0);

            // The opponent's stock boxes run left from x 115: 115, 108, 101.
            for (i = 0; i < this.player2.stocks; ++i) {
                g.fillRect(110 - i * 7 + 5, this.rowLowY, 5, 5);
            }

            g.setGrayScale(0);

            for (i = 0; i < 3; ++i) {
                g.drawRect(110 - i * 7 + 5, this.rowLowY, 5, 5);
            }
        }

        g.setFont(this.font);
        g.setColor(255, 255, 255);

        // The timer area is cleared to white each call; 99 shows as "00" and single digits get a
        // leading zero, e.g. 7 as "07".
        g.fillRect(screenWidth / 2 - Kof.bigFont.charWidth, 0, Kof.bigFont.charWidth * 2, Kof.bigFont.lineHeight);
        g.setColor(0, 0, 0);
        if (this.timer == 99L) {
            Kof.bigFont.drawText(g, "00", this.timerX, 0);
        } else if (this.timer < 10L) {
            Kof.bigFont.drawText(g, "0", this.timerX, 0);
            Kof.bigFont.drawText(g, "" + this.timer, this.timerX + Kof.bigFont.charWidth, 0);
        } else {
            Kof.bigFont.drawText(g, "" + this.timer, this.timerX, 0);
        }

        int leftTop = 0;
        int leftBottom = 0;
        int rightTop = 0;
        int rightBottom = 0;
        // Team portraits follow the pairings of prepareRound: each side's current fighter on top
        // and its other fighter below, with frame 4 laid over the lower tile, the side's first
        // fighter, once that side is on its second.
        if (teamMode) {
            if (this.teamRound == 0) {
                leftTop = p1Char;
                leftBottom = p2Char;
                rightTop = this.p1Index;
                rightBottom = this.p2Index;
            } else if (this.teamRound == 1) {
                leftTop = p1Char;
                leftBottom = p2Char;
                rightTop = this.p2Index;
                rightBottom = this.p1Index;
            } else if (this.teamRound == 2) {
                leftTop = p2Char;
                leftBottom = p1Char;
                rightTop = this.p1Index;
                rightBottom = this.p2Index;
            } else if (this.teamRound == 3) {
                leftTop = p2Char;
                leftBottom = p1Char;
                rightTop = this.p2Index;
                rightBottom = this.p1Index;
            }

            drawSprite(g, Kof.icons, this.tileSize, this.tileHeight, this.tileSize * leftTop, 0, 0, 0, 0);
            drawSprite(g, Kof.icons, this.tileSize, this.tileHeight, this.tileSize * rightTop, 0, this.screenWidth - this.tileSize, 0, 0);
            drawSprite(g, Kof.icons, this.tileSize, this.tileHeight, this.tileSize * leftBottom, 0, 0, this.tileHeight, 0);
            drawSprite(g, Kof.icons, this.tileSize, this.tileHeight, this.tileSize * rightBottom, 0, this.screenWidth - this.tileSize, this.tileHeight, 0);
            if (leftTop != p1Char) {
                drawSprite(g, Kof.icons, this.tileSize, this.tileHeight, this.tileSize * 4, 0, 0, this.tileHeight, 0);
            }

            if (rightTop != p1Index) {
                drawSprite(g, Kof.icons, this.tileSize, this.tileHeight, this.tileSize * 4, 0, this.screenWidth - this.tileSize, this.tileHeight, 0);
            }
        } else {
            drawSprite(g, Kof.icons, this.tileSize, this.tileHeight, this.tileSize * p1Char, 0, 0, 0, 0);
            drawSprite(g, Kof.icons, this.tileSize, this.tileHeight, this.tileSize * p1Index, 0, this.screenWidth - this.tileSize, 0, 0);
        }

        // Round markers for single play, yellow 5-pixel squares 10 pixels apart: player 1's from
        // the left edge, the opponent's from screenWidth - 6 leftward.
        if (!teamMode && needsText) {
            int i;
            for (i = 0; i < this.p1Rounds; ++i) {
                g.setColor(231, 231, 0);
                g.fillRect(i * 10, this.tileHeight + 2, 5, 5);
                g.setColor(0, 0, 0);
                g.drawRect(i * 10, this.tileHeight + 2, 5, 5);
            }

            for (i = 0; i < this.p2Rounds; ++i) {
                g.setColor(231, 231, 0);
                g.fillRect(screenWidth - 6 - i * 10, this.tileHeight + 2, 5, 5);
                g.setColor(0, 0, 0);
                g.drawRect(screenWidth - 6 - i * 10, this.tileHeight + 2, 5, 5);
            }

        }

    }

    /**
     * Runs on every state-6 tick. It draws the HUD and the current quote or intro step into the
     * off-screen frameGraphics, updates both fighters and sets showMessage so paint draws the same
     * overlay on screen. While messages[0] holds a quote, scrollMessages steps through the quotes;
     * once they run out, drawIntro takes over and finally sets state 7. started lets paint leave
     * the loading screen.
     */
    private final void startFight() {
        try {
            this.needsRedraw = true;
            this.hudDirty = true;
            this.drawHud(this.frameGraphics);
            this.player1.update();
            this.player2.update();
            this.showMessage = true;
            if (messages[0] != null) {
                // Example: [player quote, opponent quote, null, null] shows the player's quote for
                // 2000 ms, then the opponent's, then slot 0 empties and the intro begins.
                this.scrollMessages();
                this.showMessageBox = true;
                this.drawMessageBox(this.frameGraphics, messages);
            } else {
                this.drawIntro(this.frameGraphics, this.introStep);
            }

            started = true;
        } catch (Throwable ex) {
        }

    }

    /**
     * Chooses the result text by priority: time out first, then player 1 still standing (win),
     * then player 2 still standing (loss), otherwise a double knockout.
     */
    private final void drawRoundResult(Graphics g) {
        try {
            g.setColor(0, 0, 0);
            String text;
            if (this.timer <= 0L) {
                text = "¡TIEMPO!";
            } else if (this.player1.health > 0) {
                text = "¡GANADO!";
            } else if (this.player2.health > 0) {
                text = "¡PERDIDO!";
            } else {
                text = "EMPATE";
            }

            Kof.bigFont.drawText(g, text, screenWidth / 2 - text.length() * Kof.bigFont.charWidth / 2, screenHeight / 2 - 10);
        } catch (Throwable ex) {
            lastError = "RND OVR:" + ex;
        }

    }

    /**
     * Draws intro step step and moves to the next one each time messageTime passes, setting it
     * 2000 ms ahead. Step 0 draws nothing but starts music and zeroes messageTime, so the next
     * call goes straight to step 1; step 1 shows both names around "V", step 2 the round number,
     * step 3 the fight call, and any later step sets state 7. Both startFight and paint call it,
     * and either can advance introStep.
     */
    private final void drawIntro(Graphics g, int step) {
        try {
            g.setColor(0, 0, 0);
            String text = "";
            String leftName;
            String rightName;
            if (step == 0) {
                game.playMusic("kof.mid.blink2", 0);
                this.messageTime = 0L;
            } else if (step == 1) {
                leftName = null;
                rightName = null;
                // Names follow the pairing; teamRound 0 and single play both show p1Char against
                // p1Index.
                if (this.teamRound != 0 && teamMode) {
                    if (this.teamRound == 1) {
                        leftName = this.game.characterNames[p1Char];
                        rightName = this.game.characterNames[this.p2Index];
                    } else if (this.teamRound == 2) {
                        leftName = this.game.characterNames[p2Char];
                        rightName = this.game.characterNames[this.p1Index];
                    } else if (this.teamRound == 3) {
                        leftName = this.game.characterNames[p2Char];
                        rightName = this.game.characterNames[this.p2Index];
                    }
                } else {
                    leftName = this.game.characterNames[p1Char];
                    rightName = this.game.characterNames[p1Index];
                }

                Kof.bigFont.drawText(g, leftName, screenWidth / 2 - leftName.length() * Kof.bigFont.charWidth / 2, screenHeight / 2 - Kof.bigFont.lineHeight - 10);
                Kof.bigFont.drawText(g, "V", screenWidth / 2 - 1 * Kof.bigFont.charWidth / 2, screenHeight / 2 - 10);
                Kof.bigFont.drawText(g, rightName, screenWidth / 2 - rightName.length() * Kof.bigFont.charWidth / 2, screenHeight / 2 - 10 + Kof.bigFont.lineHeight);
            } else if (step == 2) {
                if (this.roundNumber == 1) {
                    text = "Asalto 1";
                } else if (this.roundNumber == 2) {
                    text = "Asalto 2";
                } else if (this.roundNumber == 3) {
                    text = "Asalto 3";
                } else if (this.roundNumber == 4) {
                    text = "Asalto 4";
                } else if (this.roundNumber == 5) {
                    text = "Asalto 5";
                }

                Kof.bigFont.drawText(g, text, screenWidth / 2 - text.length() * Kof.bigFont.charWidth / 2, screenHeight / 2 - 10);
            } else if (step == 3) {
                leftName = "Lucha";
                Kof.bigFont.drawText(g, leftName, screenWidth / 2 - leftName.length() * Kof.bigFont.charWidth / 2, screenHeight / 2 - 10);
            } else {
                // After all the messages, go on to the fight state
                state = 7;
            }

            // Leaving step 1 plays one music cue and leaving step 2 another.
            if (this.messageTime < System.currentTimeMillis()) {
                if (this.introStep != 0) {
                    if (this.introStep == 1) {
                        game.playMusic("kof.mid.blink3", 0);
                    } else if (this.introStep == 2) {
                        game.playMusic("kof.mid.start", 0);
                    }
                }

                this.messageTime = System.currentTimeMillis() + 2000L;
                ++this.introStep;
            }

        } catch (Throwable ex) {
            System.out.println("Exception e: " + ex);
        }

    }

    /**
     * Draws a one-line white box across the bottom, 14 pixels high and 2 pixels above the bottom
     * edge, holding msgs[0]; with screenHeight 208 its top is at 192. Slots after the first are
     * not drawn.
     */
    private final void drawMessageBox(Graphics g, String[] msgs) {
        try {
            int lineHeight = 14;
            int lines = 1;
            int boxHeight = lines * lineHeight;
            int height = boxHeight;
            int width = screenWidth;
            int left = 0;
            int top = screenHeight - boxHeight - 2;
            g.setGrayScale(255);
            g.fillRect(left, top, width, height);
            g.setGrayScale(0);
            g.drawRect(left, top, width, height);
            g.setFont(font);

            for (int line = 0; line < lines; ++line) {
                if (msgs[line] != null) {
                    g.drawString(msgs[line], left + 2, top + 2 + line * lineHeight, 20);
                }
            }

        } catch (Throwable ex) {
            System.out.println("boxed");
            System.out.println("Exception e: " + ex);
        }

    }

    /**
     * Once messageTime passes, shifts the message slots down one place, stopping at the first
     * empty slot, and starts a new 2000 ms period. Example: [A, B, null, null] becomes [B, null,
     * null, null].
     */
    private final void scrollMessages() {
        try {
            if (this.messageTime >= System.currentTimeMillis()) {
                return;
            }

            for (int i = 0; i < 3 && messages[i] != null; ++i) {
                messages[i] = messages[i + 1];
            }

            this.messageTime = System.currentTimeMillis() + 2000L;
        } catch (Throwable ex) {
            System.out.println("Update box");
            System.out.println("Exception e: " + ex);
        }

    }

    /**
     * One fight tick: counts the clock down, updates both fighters, turns them to face each other
     * and ends the round on a knockout or time-out by setting state 10.
     */
    private final void updateFight() {
        try {
            // Uses the pause-aware clock, so paused time does not count; an untimed round (99)
            // never counts down.
            if (this.timerNext < this.getElapsedTime()) {
                if (this.timer != 99L) {
                    --this.timer;
                }

                this.timerNext = this.getElapsedTime() + 1000L;
            }

            this.player1.update();
            this.player2.update();

            // Compares the fighters' centres (x + frameOffsetX + 25). Turning happens only while
            // both are in state 0; the fighter turning to face -1 has x moved by frameOffsetX plus
            // 50, the other by frameOffsetX alone.
            if (this.player1.x + this.player1.frameOffsetX() + 25 < this.player2.x + this.player2.frameOffsetX() + 25) {

                if (this.player2.state == 0 && this.player1.state == 0 && this.player2.facing == 1) {
                    this.player2.x = this.player2.x + this.player2.frameOffsetX() + 50;
                    this.player2.facing = -1;
                }

                if (this.player2.state == 0 && this.player1.state == 0 && this.player1.facing == -1) {
                    this.player1.x = this.player1.x + this.player1.frameOffsetX();
                    this.player1.facing = 1;
                }
            } else {
                if (this.player2.state == 0 && this.player1.state == 0 && this.player2.facing == -1) {
                    this.player2.x = this.player2.x + this.player2.frameOffsetX();
                    this.player2.facing = 1;
                }

                if (this.player2.state == 0 && this.player1.state == 0 && this.player1.facing == 1) {
                    this.player1.x = this.player1.x + this.player1.frameOffsetX() + 50;
                    this.player1.facing = -1;
                }
            }

            // Both knockouts can happen in one tick, giving each side a round.
            if (this.player2.health <= 0) {
                this.introStep = 0;
                ++this.p1Rounds;
                state = 10;
                this.player2.setState(12);
                game.playMusic("kof.mid.knockout", 0);
                game.playSound(knockoutSound, 1);
            }

            if (this.player1.health <= 0) {
                this.introStep = 0;
                ++this.p2Rounds;
                state = 10;
                this.player1.setState(12);
                game.playMusic("kof.mid.knockout", 0);
                game.playSound(knockoutSound, 1);
            }

            // On time-out the higher health wins the round and equal health gives both sides one.
            // Example: 40 against 30 adds to p1Rounds.
            if (this.timer <= 0L && state != 10) {
                this.introStep = 0;
                if (this.player2.health > this.player1.health) {
                    ++this.p2Rounds;
                } else if (this.player2.health < this.player1.health) {
                    ++this.p1Rounds;
                } else {
                    ++this.p1Rounds;
                    ++this.p2Rounds;
                }

                state = 10;
            }

        } catch (Throwable ex) {
            System.out.println("Exception e: " + ex);
            lastError = "play:" + ex;
            System.out.println(lastError);
        }

    }

    private final void fillScreen(Graphics g, int gray) {
        g.setGrayScale(gray);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the width x height cell at (srcX, srcY) of a sheet at (x, y) by placing the whole
     * image at (x - srcX, y - srcY) and clipping to the cell. Example: cell (100, 50) of size 50
     * drawn at (10, 20) places the image at (-90, -30) with clip x 10 to 60, y 20 to 70. drawX and
     * drawY are computed before x and y are cropped to the screen, so cropping only narrows the
     * clip; the clip returns to the full screen afterwards.
     */
    static final void drawSprite(Graphics g, Image image, int width, int height, int srcX, int srcY, int x, int y, int transform) {
        DirectGraphics directGraphics = null;
        try {
            int drawX = x - srcX;
            int drawY = y - srcY;
            if (x < 0) {
                width += x;
                x = 0;
            } else if (x + width > screenWidth) {
                width = screenWidth - x;
            }

            if (y < 0) {
                height += y;
                y = 0;
            } else if (y + height > screenHeight) {
                height = screenHeight - y;
            }

            g.setClip(x, y, width, height);
            directGraphics = DirectUtils.getDirectGraphics(g);
            directGraphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
            g.setClip(0, 0, screenWidth, screenHeight);

        } catch (Throwable ex) {
            System.out.println("Exception e: " + ex);
            lastError = "I:" + image + ":DG:" + directGraphics;
            System.out.println(lastError);
        }

    }

    /**
     * Tests whether [start, start + length] and [otherStart, otherStart + otherLength] meet;
     * touching ends count, e.g. 0 with length 10 meets 10 with length 5.
     */
    static final boolean overlapsRange(int start, int length, int otherStart, int otherLength) {
        if (start > otherStart + otherLength) {
            return false;
        } else if (start + length < otherStart) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same test as overlapsRange; callers use this one for x extents and the other for y.
     */
    static final boolean overlapsRangeCopy(int start, int length, int otherStart, int otherLength) {
        if (start > otherStart + otherLength) {
            return false;
        } else if (start + length < otherStart) {
            return false;
        } else {
            return true;
        }
    }


}
