class EngineUpdateThread extends Thread {
    public void run() {
        ManagerEngine.actionDelay = 0;
        ManagerEngine.initialized = false;
        ManagerEngine.switching = true;
        boolean groupChanged = false;
        // nextGroup 200 means no group change; any other differing value triggers it.
        if ((ManagerEngine.nextGroup !=
                ManagerEngine.currentGroup) && (ManagerEngine.nextGroup != 200)) {
            groupChanged = true;
            ManagerEngine.prepareGroupChange();
        }
        boolean levelChanged = false;
        // nextLevel -1 means leave currentLevel unchanged.
        if ((ManagerEngine.nextLevel !=
                ManagerEngine.currentLevel) &&
                (ManagerEngine.nextLevel != -1)) {
            levelChanged = true;
            ManagerEngine.prepareLevelChange();
            ManagerEngine.currentLevel =
                    ManagerEngine.nextLevel;
        }
        if (ManagerEngine.nextGroup != 200)
            ManagerEngine.currentGroup =
                    ManagerEngine.nextGroup;
        if (ManagerEngine.nextScreen != 0)
            ManagerEngine.currentScreen =
                    ManagerEngine.nextScreen;
        // Prepare steps run before buildRows and apply steps after, so the row is chosen with the
        // new values.
        ManagerEngine.buildRows(ManagerEngine.currentLevel, ManagerEngine.currentGroup, ManagerEngine.currentScreen);

        if (levelChanged) {
            ManagerEngine.applyLevelChange();
        }
        if (groupChanged) {
            ManagerEngine.applyGroupChange();
        }
        // switching is held for the whole update; screenReady is raised only once it ends.
        ManagerEngine.switching = false;
        ManagerEngine.screenReady = true;
        ManagerEngine.overlayStage = 0;
    }
}
