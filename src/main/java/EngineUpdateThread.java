class EngineUpdateThread extends Thread {
    public void run() {
        ManagerEngine.actionDelay = 0;
        ManagerEngine.initialized = false;
        ManagerEngine.busy2 = true;
        boolean heightChanged = false;
        // gemCount 200 means no height change; any other differing value triggers it.
        if ((ManagerEngine.gemCount !=
                ManagerEngine.heightLimit) && (ManagerEngine.gemCount != 200)) {
            heightChanged = true;
            ManagerEngine.prepareHeightChange();
        }
        boolean levelChanged = false;
        // fuelCount -1 means leave levelA unchanged.
        if ((ManagerEngine.fuelCount !=
                ManagerEngine.levelA) &&
                (ManagerEngine.fuelCount != -1)) {
            levelChanged = true;
            ManagerEngine.prepareLevelChange();
            ManagerEngine.levelA =
                    ManagerEngine.fuelCount;
        }
        if (ManagerEngine.gemCount != 200)
            ManagerEngine.heightLimit =
                    ManagerEngine.gemCount;
        if (ManagerEngine.hitCounter != 0)
            ManagerEngine.hitTimer =
                    ManagerEngine.hitCounter;
        // Prepare steps run before selectRow and apply steps after, so the row is chosen with the
        // new values.
        ManagerEngine.selectRow(ManagerEngine.levelA, ManagerEngine.heightLimit, ManagerEngine.hitTimer);

        if (levelChanged) {
            ManagerEngine.applyLevelChange();
        }
        if (heightChanged) {
            ManagerEngine.applyHeightChange();
        }
        // busy2 is held for the whole update; busy is raised only once it ends.
        ManagerEngine.busy2 = false;
        ManagerEngine.busy = true;
        ManagerEngine.overlayStage = 0;
    }
}
