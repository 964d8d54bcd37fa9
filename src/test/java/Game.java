/*
 * Drives the game in tests without a phone. newGame replaces MicroEmulator with a proxy that
 * serves an in-memory record store, resets the settings, and runs the music start and command 1.
 * After each step, settle waits for the screen switch and runs two ticks on the shared ENGINE. The
 * other helpers pick menu rows, answer dialogs, hire a unit and open rooms by writing
 * ManagerEngine's static fields directly. drawMenu creates the default J2SE device once, so fonts
 * and resources exist before the menu is drawn.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: a record store in memory, a fresh game through the main menu, and ticks. */
final class Game {
    /**
     * A single engine instance ticks for every test, while the state it reads lives in
     * ManagerEngine's static fields.
     */
    static final ManagerEngine ENGINE = new ManagerEngine();
    static RecordStoreManager store;

    static {
        // The static initializer runs on the first use of Game, so the listener is in place before
        // any helper runs a command.
        ManagerEngine.soundListener = new SoundManager();
    }

    /** Starts a new game from the main menu, as the player does, with an empty record store. */
    static void newGame() {
        // Each game gets a new, empty store, so records from an earlier test do not carry over.
        store = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Game.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // The handler answers only getRecordStoreManager and returns null for
                        // every other method.
                        return method.getName().equals("getRecordStoreManager") ? store : null;
                    }
                }));
        ManagerEngine.settings = new byte[] {0, 0, 0, 0};
        // run is called directly rather than start, so the music start finishes on this thread
        // before settle.
        new MusicStartThread().run();
        Game.settle();
        ManagerEngine.executeCommand(1, 0, 0, 0);
        settle();
    }

    /**
     * Sets level 0, group 201 and no dialog, then restarts the level mode on that group and lets
     * the switch settle.
     */
    static void toMainMenu() {
        ManagerEngine.currentLevel = 0;
        ManagerEngine.currentGroup = 201;
        ManagerEngine.dialogKind = 0;
        ManagerEngine.startLevelMode(3, true);
        settle();
    }

    /** Waits for the screen switch and lets the game tick take the new screen. */
    static void settle() {
        ManagerEngine.waitForScreen();
        ticks(2);
    }

    /** Draws the open menu, as renderFrame does, in the fonts of MicroEmulator's default phone. */
    static void drawMenu() throws Exception {
        // DeviceFactory keeps the device once it is set, so this setup and loadResources happen
        // only on the first call.
        if (DeviceFactory.getDevice() == null) {
            final Object[] parts = {new J2SEFontManager(), null};
            EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(Game.class.getClassLoader(),
                    new Class[] {EmulatorContext.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // The display is built lazily on first request, because
                            // J2SEDeviceDisplay takes the context proxy itself.
                            if (method.getName().equals("getDeviceDisplay") && parts[1] == null) {
                                parts[1] = new J2SEDeviceDisplay((EmulatorContext) proxy);
                            }
                            return method.getName().equals("getDeviceFontManager") ? parts[0]
                                    : method.getName().equals("getDeviceDisplay") ? parts[1] : null;
                        }
                    });
            DeviceFactory.setDevice(DeviceImpl.create(context, Game.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            ManagerEngine.loadResources();
        }
        // Draws onto a 176 by 220 off-screen image.
        ManagerEngine.drawMenu(Image.createImage(176, 220).getGraphics());
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            ENGINE.runGameTick();
        }
    }

    static void run(int code, int arg, int arg2, int arg3) {
        ManagerEngine.executeCommand(code, arg, arg2, arg3);
        settle();
    }

    static void answer(boolean yes) {
        ManagerEngine.answerDialog(yes);
        settle();
    }

    /**
     * For group 201 only the group is compared, and the screen argument is ignored.
     */
    static void assertScreen(int group, int screen) {
        org.junit.Assert.assertEquals("group", group, ManagerEngine.currentGroup);
        if (group != 201) {
            org.junit.Assert.assertEquals("screen", screen, ManagerEngine.currentScreen);
        }
    }

    /** The first row running command, or -1. */
    static int row(int command) {
        for (int i = 0; i < ManagerEngine.rowCount; i++) {
            if (ManagerEngine.rowCommand[i] == command) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the first row with command, as the cursor and SELECT do. */
    static void select(int command) {
        int i = row(command);
        // Fails the test, naming the command, when no row runs it.
        org.junit.Assert.assertTrue("no row for " + command, i >= 0);
        ManagerEngine.cursor = i;
        ManagerEngine.pressKey(0, javax.microedition.lcdui.Canvas.FIRE);
        settle();
    }

    /** Hires candidate 0 through the office and returns the new unit. */
    static int[] hire() {
        run(106, 0, 0, 0);
        // Replaces candidate 0 with a new 28-int unit built by makeStaff before hiring.
        ManagerEngine.candidates[0] = new int[28];
        ManagerEngine.makeStaff(ManagerEngine.candidates[0]);
        run(102, 0, 0, 0);
        select(157);
        answer(true);
        // Scans slots 24 down to 1 and returns the entity of the highest slot holding an index of
        // 0 or more. Slot 0 is never read, and the method returns null when no slot matches.
        for (int s = 24; s > 0; s--) {
            if (ManagerEngine.dealIndexes[s] >= 0) {
                return ManagerEngine.entities[ManagerEngine.dealIndexes[s]];
            }
        }
        return null;
    }

    static void openRoom(int room, int level) {
        // Writes state columns 2 and 5 directly, then refreshes the room so the board picks them
        // up. The level is narrowed to a short.
        ManagerEngine.entityStates[room][2] = 1;
        ManagerEngine.entityStates[room][5] = (short) level;
        Board.refreshRoom(room, false);
    }
}
