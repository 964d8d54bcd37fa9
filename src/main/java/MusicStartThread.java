/**
 * Loads resources, then starts mode 2 if settings[2] or settings[3] is 1, otherwise mode 3 and
 * sets finished; always clears hudPending.
 */
class MusicStartThread extends Thread {
    public void run() {
        ManagerEngine.loadResources();
        if (ManagerEngine.settings[3] == 1 || ManagerEngine.settings[2] == 1) {
            ManagerEngine.startLevelMode(2, true);
        } else {
            ManagerEngine.startLevelMode(3, false);
            ManagerEngine.finished = true;
        }
        ManagerEngine.hudPending = false;
    }
}
