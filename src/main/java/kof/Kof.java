/*
 * Runs the game as a MIDlet: the constructor builds the menu and fight canvases and loads the font
 * and icon image. On its first call, startApp restores win counts and settings from a record
 * store, then shows the menu on its own thread. startRound and startMatch hand control to the
 * fight canvas, picking two further characters at random from those not already taken, while
 * showScreen brings the menu back in a given state. saveRecords writes the same nine values back
 * in the order startApp reads them. Sound and music go through static helpers that share one
 * current clip, a cache of loaded music and a one-second throttle.
 */
package kof;

import com.nokia.mid.sound.Sound;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Kof
extends MIDlet
{
    /**
     * When true, startApp overwrites all four win counts with 5 on every call, after any stored
     * values have been loaded.
     */
    static boolean cheatMode = false;
    Display display;
    static Stage gameCanvas;
    MenuCanvas menuCanvas = null;
    
    static BitmapFont bigFont = new BitmapFont("/bigfont.png" , "/bigfont.dat");
    boolean firstStart;
    /**
     * Earliest System.currentTimeMillis value at which playSound may start another sound; each
     * play pushes it one second ahead.
     */
    static long lastSoundTime = 0;
    /**
     * Array positions 0 to 3 serve as character numbers: startRound and startMatch loop over this
     * length to find the characters not yet picked.
     */
    String[] characterNames = { "Kyo", "Athena", "Mai", "Terry" };
    public Kof () {
    	display = Display.getDisplay (this);
    	menuCanvas = new MenuCanvas ();
        gameCanvas = new Stage (this);
        firstStart = true;
        // The static instance lets the static startRound and startMatch reach display and
        // characterNames.
        instance = this;
        bigFont .load ();
        icons = Stage .loadImage ("/playericons.png");
    }

    public final void startApp () {
    	// Settings are loaded only on the first call; later calls, such as resuming after a pause,
    	// just show the menu again on a fresh thread.
    	if (firstStart) {
    		firstStart = false;
    		// Defaults go in first so any value whose record cannot be read keeps them;
    		// roundsIndex is not reset here and keeps its field default of 1.
    		maiWins = 0;
    		athenaWins = 0;
    		terryWins = 0;
    		kyoWins = 0;
    		difficulty = 0;
    		timeIndex = 2;
    		RecordStore rs = null;
    		try {
    			// Opened with create set to true, so on a first run an empty store is made and the
    			// first getRecord throws, leaving every default in place.
    			rs = RecordStore .openRecordStore ("kof.records", true);
                    	// Each record is six bytes holding a big-endian int in its first four, so
                    	// bytes 0, 0, 1, 2 decode to 258; the buffer is reused for every record.
                    	byte[] data = new byte[6];
                    	rs .getRecord (1, data, 0);
                    	maiWins = (data [0] & 0xFF) << 24 | (data [1] & 0xFF) << 16 | (data [2] & 0xFF) << 8 | data [3] & 0xFF;
                    	rs .getRecord (2, data, 0);
                    	athenaWins = (data [0] & 0xFF) << 24 | (data [1] & 0xFF) << 16 | (data [2] & 0xFF) << 8 | data [3] & 0xFF;
                    	rs .getRecord (3, data, 0);
                    	terryWins = (data [0] & 0xFF) << 24 | (data [1] & 0xFF) << 16 | (data [2] & 0xFF) << 8 | data [3] & 0xFF;
                    	rs .getRecord (4, data, 0);
                    	kyoWins = (data [0] & 0xFF) << 24 | (data [1] & 0xFF) << 16 | (data [2] & 0xFF) << 8 | data [3] & 0xFF;
                    	rs .getRecord (5, data, 0);
                    	difficulty = (data [0] & 0xFF) << 24 | (data [1] & 0xFF) << 16 | (data [2] & 0xFF) << 8 | data [3] & 0xFF;
                    	rs .getRecord (6, data, 0);
                    	timeIndex = (data [0] & 0xFF) << 24 | (data [1] & 0xFF) << 16 | (data [2] & 0xFF) << 8 | data [3] & 0xFF;
                    	rs .getRecord (7, data, 0);
                    	roundsIndex = (data [0] & 0xFF) << 24 | (data [1] & 0xFF) << 16 | (data [2] & 0xFF) << 8 | data [3] & 0xFF;
                    	rs .getRecord (8, data, 0);
                    	int soundFlag = (data [0] & 0xFF) << 24 | (data [1] & 0xFF) << 16 | (data [2] & 0xFF) << 8 | data [3] & 0xFF;
                    	// Any nonzero stored flag disables sound, matching saveRecords, which
                    	// writes 1 for disabled and 0 for enabled.
                    	if (soundFlag == 0) {
                    		soundDisabled = false;
                    	} else {
                    		soundDisabled = true;
                    	}
                    	rs .getRecord (9, data, 0);
                    	unlocked = (data [0] & 0xFF) << 24 | (data [1] & 0xFF) << 16 | (data [2] & 0xFF) << 8 | data [3] & 0xFF;
		}
		catch (Throwable e) {
			System.out .println ("StartAPP: Exception e: " + e);
		}
		finally {
			if (rs != null)
				try {
					rs.closeRecordStore ();
				}
				catch (Exception e) {
					System.out .println ("START APP close: " + e);
				}
    		}
    		display .setCurrent (menuCanvas);
    		// Only this first menu thread is kept in menuThread; startRound and startMatch later
    		// clear the field.
    		menuThread = new Thread (menuCanvas);
    		menuThread .start ();
    	} else {
        	display .setCurrent (menuCanvas);
    		(new Thread (menuCanvas)) .start ();
    	}
    	if (cheatMode) {
    		maiWins = 5;
    		athenaWins = 5;
    		kyoWins = 5;
    		terryWins = 5;
    	}
    }
    /**
     * Both branches are identical apart from the menu state, which is -1 for the menu and 51 for
     * the victory screen.
     */
    public final void showScreen (boolean victory) {
        if (!victory) { 
        	// The fight thread is stopped before the menu becomes current and gets its own new
        	// thread.
        	gameCanvas .stopThread ();
        	MenuCanvas .screenState = -1;
        	MenuCanvas .menuIndex = 0;
        	display .setCurrent (menuCanvas);
        	(new Thread (menuCanvas)) .start ();
        }
        else {
        	gameCanvas .stopThread ();
        	MenuCanvas .screenState = 51;
        	MenuCanvas .menuIndex = 0;
        	display .setCurrent (menuCanvas);
        	(new Thread (menuCanvas)) .start ();
        }
    }
    public final void pauseApp () {
    	pauseGame();
    }
    public final void destroyApp(boolean unconditional) {
        try {
        	// References are dropped before the garbage-collection hint, then notifyDestroyed
        	// tells the platform the MIDlet has ended; any Throwable is only logged.
        	gameCanvas = null;
        	menuCanvas = null;
        	System .gc ();
        	notifyDestroyed ();
        }
        catch (Throwable e) {
        	System .out .println ("Exception e: " + e);
        }
    }
    final void pauseGame() {
    	if (gameCanvas != null) {
    		gameCanvas .setPaused (true);
    		gameCanvas .repaint ();
    	}
    }
    public static final void startRound (int character) {
    	menuThread = null;
    	System .gc ();
    	Stage .started = false;
    	
    	gameCanvas .quitting = false;
    	gameCanvas .startThread ();

    	// Only the player's character is set here; p2Char keeps whatever value it already holds
    	// and is still excluded from the random pick below.
    	Stage .p1Char = character;
    	Stage .started = false;
    	gameCanvas .quitting = false;
    	gameCanvas .savedP1Status [0] = Stage .maxHealth;
    	gameCanvas .savedP1Status [1] = 0;
    	gameCanvas .savedP2Status [0] = Stage .maxHealth;
    	gameCanvas .savedP2Status [1] = 0;
    	// Collects the character numbers equal to neither p1Char nor p2Char; with four names and
    	// at most two excluded, at least two remain, which the two picks below need.
    	Vector vector = new Vector ();
    	for (int i = 0; i < instance .characterNames .length; i++) {
    		if (i != Stage .p1Char && i != Stage .p2Char)
    			vector .addElement (new Integer (i));
    	}
    	
    	// nextInt() % size lies between -(size-1) and size-1, so its absolute value is a valid
    	// index: with p1Char 0 and p2Char 2 the list is [1, 3], and a nextInt of -1 gives -1 % 2 =
    	// -1, so k is 1 and p1Index is 3.
    	int k = Math .abs (Stage .random .nextInt () % vector .size ());
    	gameCanvas .p1Index = ((Integer) vector .elementAt (k)) .intValue ();
    	// Removing the first pick ensures p2Index differs from p1Index; in the example above the
    	// list becomes [1], so p2Index is 1.
    	vector.removeElementAt(k);
    	gameCanvas .p2Index = ((Integer) vector .elementAt (0)) .intValue ();
    	Stage .state = 18;
    	gameCanvas .setPaused (false);
    	
    	gameCanvas .closingCounter = 0;
    	System .out .println ("SET CURRENT --- >");
    	instance .display .setCurrent (gameCanvas);
    }
    /**
     * Same setup as startRound, except the caller picks both characters and teamMode is switched
     * on; p1Index and p2Index are then drawn at random from the remaining characters.
     */
    public static final void startMatch (int first, int second) {
    	menuThread = null;
    	System .gc ();
    	Stage .started = false;
    	gameCanvas .quitting = false;
    	gameCanvas .startThread ();
    	Stage .p1Char = first;
    	Stage .p2Char = second;
    	Stage .teamMode = true;
    	gameCanvas .savedP1Status [0] = Stage .maxHealth;
    	gameCanvas .savedP1Status [1] = 0;
    	gameCanvas .savedP2Status [0] = Stage .maxHealth;
    	gameCanvas .savedP2Status [1] = 0;
    	Vector vector = new Vector ();
    	for (int i = 0; i < instance .characterNames .length; i++)
    		if (i != Stage .p1Char && i != Stage .p2Char)
    			vector .addElement (new Integer (i));
    	int k = Math .abs (Stage .random .nextInt () % vector .size ());
    	gameCanvas .p1Index = ((Integer) vector .elementAt (k)) .intValue ();
    	vector .removeElementAt (k);
    	gameCanvas .p2Index = ((Integer) vector .elementAt (0)) .intValue ();
    	Stage .state = 18;
    	gameCanvas .setPaused (false);
    	gameCanvas .closingCounter = 0;
    	instance .display .setCurrent (gameCanvas);
    }
    final int startIndex = 0;
    final int defaultIndex = 1;
    final int maxIndex = 2;
    static Thread menuThread = null;
    static Image icons = null;
    static int maiWins;
    static int athenaWins;
    static int terryWins;
    static int kyoWins;
    static int difficulty;
    static int timeIndex;
    /**
     * The only stored setting with a nonzero field default; startApp leaves it alone unless record
     * 7 is read.
     */
    static int roundsIndex = 1;
    static int unlocked;
    public static boolean soundDisabled = false;
    /**
     * Maps a music file name, without its leading slash, to its loaded Sound, so playMusic loads
     * each file only once.
     */
    static Hashtable soundCache = new Hashtable();
    // Big-endian int in the first four bytes of a six-byte record
    private static byte[] toBytes(int n) {
    	byte[] bytes = new byte[6];
    	bytes[0] = (byte) ((n >> 24) & 0xFF);
    	bytes[1] = (byte) ((n >> 16) & 0xFF);
    	bytes[2] = (byte) ((n >>  8) & 0xFF);
    	bytes[3] = (byte) ((n >>  0) & 0xFF);
    	return bytes;
    }
    /**
     * Opens the store or creates it; every failure is only logged, and the store is closed
     * afterwards whenever it was opened.
     */
    static final void saveRecords () {
    	RecordStore rs = null;
    	try {
    		rs = RecordStore .openRecordStore ("kof.records", true);
    		byte[] data8;
                    	byte[] data1 = toBytes(maiWins);
                    	byte[] data2 = toBytes(athenaWins);
                    	byte[] data3 = toBytes(terryWins);
                    	byte[] data4 = toBytes(kyoWins);
                    	byte[] data5 = toBytes(difficulty);
                    	byte[] data6 = toBytes(timeIndex);
                    	byte[] data7 = toBytes(roundsIndex);
                    	byte[] data9 = toBytes(unlocked);
             // The sound setting is stored as 1 for disabled and 0 for enabled, matching
             // startApp's nonzero test.
             int isDisabled = 0;
             if (soundDisabled) {
             	isDisabled = 1;
             	data8 = toBytes (isDisabled);
             } else {
             	data8 = toBytes (isDisabled);
             }
             // Only when the store holds seven or fewer records are nine new records appended; the
             // sound flag goes before the unlocked value, so on a fresh store the flag gets ID 8
             // and the unlocked value ID 9, where startApp reads them.
             if (rs .getNumRecords () <= 7) {
    			rs .addRecord (data1, 0, data1.length);
    			rs .addRecord (data2, 0, data2.length);
    			rs .addRecord (data3, 0, data3.length);
    			rs .addRecord (data4, 0, data4.length);
    			rs .addRecord (data5, 0, data5.length);
    			rs .addRecord (data6, 0, data6.length);
    			rs .addRecord (data7, 0, data7.length);
    			rs .addRecord (data8, 0, data8.length);
    			rs .addRecord (data9, 0, data9.length);
             } else {
    			rs .setRecord (1, data1, 0, data1.length);
    			rs .setRecord (2, data2, 0, data2.length);
    			rs .setRecord (3, data3, 0, data3.length);
    			rs .setRecord (4, data4, 0, data4.length);
    			rs .setRecord (5, data5, 0, data5.length);
    			rs .setRecord (6, data6, 0, data6.length);
    			rs .setRecord (7, data7, 0, data7.length);
    			rs .setRecord (8, data8, 0, data8.length);
    			rs .setRecord (9, data9, 0, data9.length);
             }
    	}
    	catch (Throwable e) {
            System .out .println("Save: NAme: kof.records Exception e: " + e);
    	}
    	if (rs != null)
            try {
                rs .closeRecordStore ();
            }
            catch (Exception e) {
                System .out .println ("Closing SAVE Exception e: " + e);
            }
    }
    static Kof instance = null;
    /**
     * The clip most recently started by playMusic; stopSound stops it before the next one begins.
     */
    static Sound soundClip = null;
    public static final void stopSound () {
    	if (soundClip != null) {
        	soundClip .stop ();
        	soundClip = null;
    	}
    }
    public static final void playSound (com.nokia.mid.sound.Sound sound, int loops) {
    	try {
    		// Nothing plays while sound is off or while any of the three Stage sounds reports
    		// state 0.
    		if (soundDisabled || Stage .attackSound .getState () == 0 || Stage .introSound .getState () == 0 || Stage .knockoutSound .getState () == 0) {
    			return;
    		}
    		if (sound != null) {
    			// Allows at most one start per second: a sound played at time 5000 blocks others
    			// until after 6000, and a blocked call is dropped, not queued.
    			if (lastSoundTime < System .currentTimeMillis ()) {
    				sound .play (loops);
    				lastSoundTime = System .currentTimeMillis () + 1000L;
    			}
    		}
    	}
        catch (Exception e) {
            System .out .println ("Exception e: " + e);
        }
    }
    public static final void playMusic (String soundFile, int loops) {
    	if (soundDisabled) {
    		return;
    	}
    	try {
    		// On a cache miss the file is loaded from the resource root by prefixing a slash, and
    		// then stored for later calls.
    		Sound sound = (Sound) soundCache .get (soundFile);
    		if (sound == null) {
    			sound = gameCanvas .loadSound ("/" + soundFile);
    			soundCache .put (soundFile, sound);
    		}
    		// The current clip is stopped before the new one is recorded, so only one music clip
    		// is tracked at a time.
    		stopSound ();
    		soundClip = sound;
    		soundClip .play (loops);
    	}
    	catch (Exception e) {
    		System .out .println ("Exception e: " + e);
    	}
	}
}
