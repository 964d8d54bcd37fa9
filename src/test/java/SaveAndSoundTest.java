/*
 * Checks three things against the shared static state of ManagerEngine and SoundManager. A game
 * saved and then continued from the main menu must restore money, food, stock, equipment, room
 * levels, teams, the offer text and each of the 160 entity arrays. The two settings toggled in the
 * menus must be read back from storage. Effect and music players must start only while their
 * setting is set. Each test begins from Game.newGame(), so the sound test starts with both sound
 * settings at their start values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Settings, save and continue, and the sound players. */
public class SaveAndSoundTest {
    @Before
    public void start() {
        Game.newGame();
    }

    @Test
    public void aSavedGameComesBackTheSameThroughContinue() throws Exception {
        int[] unit = Game.hire();
        Game.openRoom(4, 2);
        // Fills team 0 by hand: entry 0 holds the room and entry 2 the hired member's object
        // index, as workAndBook in TeamsTest reads them.
        ManagerEngine.slots2[0] = 4;
        ManagerEngine.slots2[1] = 6;
        ManagerEngine.slots2[2] = ManagerEngine.indexOfObject(unit);
        ManagerEngine.slots2[6] = 0;
        ManagerEngine.libraryStock[3] = 55;
        ManagerEngine.equipmentOwned[2] = true;
        ManagerEngine.food = 66;
        Game.ticks(50);
        Game.run(5, 0, 0, 0);
        // Deep copies of every entity array and of the team slots are taken before saving, so the
        // checks after loading compare against the values at save time and not against the same
        // arrays.
        int[][] entities = new int[160][];
        for (int i = 0; i < 160; i++) {
            entities[i] = (int[]) ManagerEngine.entities[i].clone();
        }
        int[] teams = (int[]) ManagerEngine.slots2.clone();
        int money = ManagerEngine.money;
        String offer = ManagerEngine.offerTexts[0];
        Game.select(8);
        // Sleeps so that work begun by the selection has time to end before toMainMenu and newGame
        // discard the state.
        Thread.sleep(300);

        Game.toMainMenu();
        ManagerEngine.newGame();
        // settings[0] decides whether the main menu shows row 2. After it is cleared and resources
        // are reloaded, the row can only come back if the value is read from storage.
        ManagerEngine.settings[0] = 0;
        ManagerEngine.loadResources();
        Game.run(501, 0, 0, 0);
        assertTrue(Game.row(2) >= 0);
        ManagerEngine.executeCommand(2, 0, 0, 0);
        ManagerEngine.waitForScreen();
        assertEquals(12, ManagerEngine.currentLevel);
        assertEquals(money, ManagerEngine.money);
        assertEquals(66, ManagerEngine.food);
        assertEquals(55, ManagerEngine.libraryStock[3]);
        assertTrue(ManagerEngine.equipmentOwned[2]);
        // Room 4 was opened at level 2 above, so level 2 must survive the round trip.
        assertEquals(2, ManagerEngine.entityStates[4][5]);
        assertEquals(offer, ManagerEngine.offerTexts[0]);
        assertArrayEquals(teams, ManagerEngine.slots2);
        for (int i = 0; i < 160; i++) {
            assertArrayEquals("entity " + i, entities[i], ManagerEngine.entities[i]);
        }
    }

    @Test
    public void settingsAreToggledInTheMenusAndKeptInTheRecordStore() {
        Game.toMainMenu();
        Game.select(3);
        assertEquals(1, ManagerEngine.settings[2]);
        assertEquals(ManagerEngine.getText(706), ManagerEngine.rowText[Game.row(3)]);
        Game.select(4);
        ManagerEngine.settings[2] = ManagerEngine.settings[3] = 0;
        ManagerEngine.loadResources();
        assertEquals(1, ManagerEngine.settings[2]);
        assertEquals(1, ManagerEngine.settings[3]);
    }

    /** Waits up to five seconds for the player of row index to be started; null when none is. */
    static Player waitForStart(int index) throws Exception {
        // 500 tries of 10 ms each give the five-second limit.
        for (int i = 0; i < 500; i++) {
            Player player = (Player) SoundManager.players[index];
            if (player != null && player.getState() == Player.STARTED) {
                return player;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void effectsAndMusicPlayOnlyWhileTheirSettingIsOn() throws Exception {
        ManagerEngine.playSoundLater(7, 0);
        Game.ticks(1);
        Thread.sleep(200);
        // newGame left effects switched off, so the queued sound 7 must not get a player.
        assertNull(SoundManager.players[7]);

        ManagerEngine.settings[3] = 1;
        ManagerEngine.playSoundLater(7, 0);
        Game.ticks(1);
        assertNotNull(waitForStart(7));

        ManagerEngine.settings[3] = 0;
        ManagerEngine.settings[2] = 1;
        // Clearing playing and setting frameTick one short of 25 makes the next tick the one the
        // music start is expected on. It should pick track 2 and start player 1.
        SoundManager.playing = false;
        ManagerEngine.frameTick = 25 - 1;
        Game.ticks(1);
        assertNotNull(waitForStart(1));
        assertEquals(2, ManagerEngine.musicTrack);
        // stopAll must reset playingId to -1.
        SoundManager.stopAll();
        assertEquals(-1, SoundManager.playingId);
    }
}
