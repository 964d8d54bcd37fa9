/**
 * Plays the row that SoundManager.playSound chose, for rows flagged in column 7 to start on a
 * thread of their own: the player is created and prefetched here, then started.
 */
class SoundPlayThread extends Thread {
    public void run() {
        // Read once, so loading and playing use the same row.
        final int index = SoundManager.getCurrentIndex();
        SoundManager.loadPlayer(index);
        SoundManager.playIndex(index);
    }
}
