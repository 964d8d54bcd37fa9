/*
 * Plays sounds through MMAPI players, one slot per soundTable row, finding rows by their id
 * column. The constructor stores the instance and preloads flagged rows. createPlayer builds and
 * prefetches a player from a numbered resource file, and startPlayer starts it only when the
 * tracked active player is not running. playSound closes all players, checks the settings flags,
 * then starts the row directly, after creating it, or on a separate thread; listener callbacks and
 * stopAll reset playing and playingId.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {

    private static int currentIndex;

    /**
     * One player per table row, stored as Object; null when not created or already released.
     */
    static Object[] players;

    /**
     * Row most recently started; startPlayer will not start another while this one is in the
     * started state.
     */
    private static int activeIndex;
    public static boolean playing = false;
    public static int playingId = -1;

    public static SoundManager instance;

    // Columns: 0 sound id, 1 resource number, 2 preload flag, 3 keep player after start,
    // 4 format, 5 loop count, 7 start on a separate thread, 8 priority
    public static final byte[][] soundTable = {{0, 0, 0, 1, 6, 0, 0, 1, 0}, {1, 1, 0, 1, 6, 0, 0, 1, 0}, {2, 2, 0, 1
            , 6, 0, 0, 1, 0}, {3, 3, 0, 1, 6, 0, 0, 1, 0}, {4, 13, 0, 1, 6, 0, 0, 1, 0}, {5, 14, 0, 1, 6, 0, 0, 1, 0},
            {6, 15, 0, 1, 6, 0, 0, 1, 0}, {7, 20, 0, 1, 6, 0, 0, 1, 0}, {8, 21, 0, 1, 6, 0, 0, 1, 0},
            {
                    9, 22, 0, 1, 6, 0, 0, 1, 0}, {10, 23, 0, 1, 6, 0, 0, 1, 0}, {11, 30, 0, 1, 6, 0, 0, 1, 0},
            {
                    12, 31, 0, 1, 6, 0, 0, 1, 0}, {13, 32, 0, 1, 6, 0, 0, 1, 0}, {14, 33, 0, 1, 6, 0, 0, 1, 0},
            {
                    15, 40, 0, 1, 6, 0, 0, 1, 0}, {16, 41, 0, 1, 6, 0, 0, 1, 0}};

    public static final void preloadSounds() {
        players = new Object[soundTable.length];
        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i][2] == 1) {
                createPlayer(i);
            }
        }
    }

    /**
     * Unknown ids and currentLevel below 3 return before any player is touched.
     */
    public static final void playSound(int id) {
        currentIndex = findIndex(id);
        if (currentIndex < 0) return;
        if (ManagerEngine.currentLevel < 3) return;
        // Stops, closes and clears every existing player before the new sound's settings are
        // checked.
        for (int i = 0; i < players.length; i++) {
            stopPlayer(i);
            if (players[i] != null) {
                ((Player) players[i]).close();
                players[i] = null;
            }
        }

        // Ids 1 to 3 need settings[2] at 1 and settings[3] not 1; other ids need either flag at 1.
        // For example id 2 with both flags at 1 returns here.
        if ((id >= 1) && (id < 4)) {
            if ((ManagerEngine.settings[2] != 1) ||
                    (ManagerEngine.settings[3] == 1)) return;
        } else if ((ManagerEngine.settings[3] != 1) &&
                (ManagerEngine.settings[2] != 1)) {
            return;
        }
        // Stops each row whose priority does not exceed the requested sound's priority.
        for (int i = 0; i < players.length; i++)
            if (soundTable[i][8] <= soundTable[currentIndex][8]) stopSound(i);
        if (soundTable[currentIndex][7] == 1)
            new SoundPlayThread().start();
        else if (soundTable[currentIndex][2] == 1)
            startPlayer(currentIndex);
        else {
            createPlayer(currentIndex);
            startPlayer(currentIndex);
        }
    }

    public static final void stopSound(int id) {
        int index = findIndex(id);
        if (index < 0) return;
        stopPlayer(index);
    }

    public static final void stopAll() {
        for (int i = soundTable.length; --i >= 0; )
            stopPlayer(i);
        playing = false;
        playingId = -1;
    }

    /**
     * Exceptions from stop are ignored so one failing player cannot abort a loop over all rows.
     */
    private static final void stopPlayer(int index) {
        switch (soundTable[index][4]) {
            case 6:
            case 7:
            case 10:
                if (players[index] != null) {
                    Player player = (Player) players[index];
                    try {
                        player.stop();
                    } catch (Exception _ex) {
                    }
                }
        }
    }

    private static final void createPlayer(int index) {
        if (players[index] != null) return;
        String extension = null;
        String type = null;

        // Any other format code leaves extension and type null, so the guard below returns without
        // creating a player.
        switch (soundTable[index][4]) {
            case 6:
                extension = ".mid";
                type = "audio/midi";
                break;
            case 7:
                extension = ".iml";
                type = "audio/imelody";
                break;
            case 10:
                extension = ".amr";
                type = "audio/amr";
                break;
        }

        if ((players[index] != null) || (extension == null) || (type == null)) return;
        int resource = soundTable[index][1];
        // Numbers below 10 get a leading zero: resource 5 in format 6 gives "/05.mid", resource 13
        // gives "/13.mid".
        String path = "/" + (resource < 10 ? "0" : "") + resource + extension;
        InputStream stream = instance.getClass().getResourceAsStream(path);

        // Failures are swallowed; if creation throws, the slot stays null, which startPlayer and
        // stopPlayer skip.
        try {
            players[index] = Manager.createPlayer(stream, type);
            if (players[index] != null) {
                ((Player) players[index]).prefetch();
                // Indexes 0 to 3 report their events to ManagerEngine.soundListener.
                if (((index >= 1) && (index < 4)) || (index == 0)) {
                    ((Player) players[index]).addPlayerListener(ManagerEngine.soundListener);
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Acts only on a prefetched player, and only when the player at activeIndex is absent or not
     * started, so a new sound does not cut into a running one.
     */
    private static final void startPlayer(int index) {
        switch (soundTable[index][4]) {
            case 6:
            case 7:
            case 10:
                if (players[index] != null) {
                    Player player = (Player) players[index];
                    // 300 = PREFETCHED, 400 = STARTED
                    if ((player.getState() == 300) &&
                            ((players[activeIndex] == null) ||
                                    (((Player) players[activeIndex]).getState() !=
                                            400))) {
                        // A negative column loops forever (-1); otherwise it counts extra repeats,
                        // so 0 plays once and 2 plays three times.
                        if (soundTable[index][5] < 0)
                            player.setLoopCount(-1);
                        else {
                            player.setLoopCount(soundTable[index][5] + 1);
                        }
                        try {
                            player.start();
                            activeIndex = index;
                        } catch (Exception _ex) {
                        }
                        // With column 3 at 0 the reference is dropped after start, so the slot
                        // stays empty until createPlayer runs again.
                        if (soundTable[index][3] == 0) players[index] = null;
                    }
                }
        }
    }

    private static final int findIndex(int id) {
        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i][0] == id) return i;
        }
        return -1;
    }

    /**
     * Acts only when settings[2] is 1; end of media, stop and error all stop the player and reset
     * playing and playingId, ignoring any exception.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (ManagerEngine.settings[2] == 1) {
            if (event.equals("endOfMedia")) {
                try {
                    player.stop();
                    playing = false;
                    playingId = -1;
                } catch (Exception _ex) {
                }
            } else if ((event.equals("stopped")) ||
                    (event.equals("error"))) {
                try {
                    player.getMediaTime();
                    player.stop();
                    playing = false;
                    playingId = -1;
                } catch (Exception _ex) {
                }
            }
        }
    }

    public SoundManager() {
        // Set before preloadSounds because createPlayer reads resources through
        // instance.getClass().
        instance = this;
        preloadSounds();
    }

    static int getCurrentIndex() {
        return currentIndex;
    }

    static void playIndex(int index) {
        startPlayer(index);
    }

    static void loadPlayer(int index) {
        createPlayer(index);
    }
}
