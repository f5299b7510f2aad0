/*
 * Checks how Kof plays music cues and fight sounds through Nokia Sound objects, where state 0
 * means a clip is playing. Each check first waits for the menu's intro sound to stop, stops any
 * clip and turns sound on. playMusic keeps one current clip in Kof.soundClip, and playSound is
 * limited by Kof.lastSoundTime.
 */
package kof;

import com.nokia.mid.sound.Sound;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class SoundTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
    }

    @Before
    public void soundOn() throws Exception {
        // The intro sound must have left state 0 so it does not affect the states checked later.
        Host.waitFor("the menu's intro sound to end", () -> Stage.introSound.getState() != 0, 2000);
        Kof.stopSound();
        Kof.soundDisabled = false;
    }

    @Test
    public void aCueKeepsPlayingUntilTheNextCueOrAPause() {
        Kof.playMusic("kof.mid.blink2", 0);
        Sound first = Kof.soundClip;
        assertEquals(0, first.getState());

        // A new cue stops the old clip, and asking for the first cue again brings back the same
        // Sound object playing.
        Kof.playMusic("kof.mid.start", 0);
        assertNotSame(first, Kof.soundClip);
        assertNotEquals(0, first.getState());
        Kof.playMusic("kof.mid.blink2", 0);
        assertSame(first, Kof.soundClip);
        assertEquals(0, first.getState());

        // pauseApp stops the current clip and clears soundClip.
        Kof.instance.pauseApp();
        assertNull(Kof.soundClip);
        assertNotEquals(0, first.getState());
    }

    @Test
    public void aMissingSoundLoadsAsNothing() {
        assertNull(Kof.gameCanvas.loadSound("/kof.mid.none"));
    }

    @Test
    public void soundSinPlaysNeitherCuesNorFightSounds() {
        Kof.soundDisabled = true;
        // lastSoundTime 0 means the once-a-second limit cannot be what blocks the sound, which
        // leaves soundDisabled as the cause.
        Kof.lastSoundTime = 0;
        Kof.playMusic("kof.mid.win", 0);
        Kof.playSound(Stage.attackSound, 1);
        assertNull(Kof.soundClip);
        assertNotEquals(0, Stage.attackSound.getState());
    }

    @Test
    public void fightSoundsPlayAtMostOnceASecond() throws Exception {
        Kof.lastSoundTime = 0;
        Kof.playSound(Stage.attackSound, 1);
        assertEquals(0, Stage.attackSound.getState());
        Host.waitFor("the clip to end", () -> Stage.attackSound.getState() != 0, 2000);
        // A second sound straight after the first is skipped, because less than a second has
        // passed.
        Kof.playSound(Stage.knockoutSound, 1);
        assertNotEquals(0, Stage.knockoutSound.getState());
    }
}
