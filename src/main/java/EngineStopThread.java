class EngineStopThread extends Thread {
    /**
     * Saves state before command 7, then clears switching.
     */
    public void run() {
        ManagerEngine.saveGameState();
        ManagerEngine.executeCommand(7, 0, 0, 0);
        ManagerEngine.switching = false;
    }
}
