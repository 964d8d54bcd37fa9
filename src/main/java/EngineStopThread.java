class EngineStopThread extends Thread {
    /**
     * Saves state before command 7, then clears busy2.
     */
    public void run() {
        ManagerEngine.saveGameState();
        ManagerEngine.executeCommand(7, 0, 0, 0);
        ManagerEngine.busy2 = false;
    }
}
