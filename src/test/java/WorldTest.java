/*
 * Checks the level loader, route finding, unit walking, door closing and camera tracking by
 * driving Game and Board and then reading the static state arrays and fields of ManagerEngine.
 * Each test starts from a fresh Game.newGame call and advances time only through Game.ticks, so
 * every expected value below is reached in a fixed number of ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The level, routes, walking units, doors and the camera. */
public class WorldTest {
    @Before
    public void start() {
        Game.newGame();
    }

    @Test
    public void loadLevelReadsTheShippedLevel() {
        assertEquals(25, ManagerEngine.mapWidth);
        assertEquals(9, ManagerEngine.entityCount);
        assertEquals(8, ManagerEngine.doorCount);
        assertEquals(21, ManagerEngine.routeIndex);
        assertEquals(15, ManagerEngine.spotCount);
        // a node on every room's own tile, a door node on every door
        for (int k = 0; k < 9; k++) {
            // The key puts the room's first field in the high byte and its second in the low byte,
            // so a room at 3, 5 gives 0x0305.
            int key = ManagerEngine.entityStates[k][0] << 8 | ManagerEngine.entityStates[k][1];
            boolean found = false;
            for (int n = 0; n < ManagerEngine.routeIndex; n++) {
                // Bits 16 to 31 of each charge entry are compared with the key, and the or-assign
                // keeps found true once any node matches.
                found |= (int) (ManagerEngine.charges[n] >>> 16 & 0xFFFF) == key;
            }
            assertTrue("room " + k, found);
        }
        assertEquals(ManagerEngine.getText(602), ManagerEngine.roomNames[2]);
        // the first spot: kind 0 in the kitchen, open at every level
        assertEquals(0x000207, ManagerEngine.flagMap[0]);
    }

    @Test
    public void aRouteCrossesOpenDoorsAndNoneLeadsIntoAClosedRoom() {
        int[] unit = Game.hire();
        short[] office = ManagerEngine.entityStates[1];
        short[] kitchen = ManagerEngine.entityStates[2];
        // A result of 0 means no route, which is expected while the kitchen is still closed.
        assertEquals(0L, Board.findPath(office[0], office[1], kitchen[0], kitchen[1], unit));
        Game.openRoom(2, 1);
        long route = Board.findPath(office[0], office[1], kitchen[0], kitchen[1], unit);
        assertNotEquals(0L, route);
        // office, door, hall, hall, door, kitchen: five steps
        assertEquals(6, route >>> 58);
        assertFalse(Board.tryMoveTo(unit, 3, 0));
    }

    @Test
    public void aUnitOrderedToARoomWalksThereAndClaimsASpot() {
        int[] unit = Game.hire();
        Game.openRoom(2, 1);
        ManagerEngine.food = 100;
        assertTrue(Board.trySkill(unit, 1));
        int index = ManagerEngine.indexOfObject(unit);
        // The 600-tick bound makes a unit that never arrives fail the asserts below instead of
        // looping forever.
        for (int t = 0; t < 600 && unit[4] != 2; t++) {
            Game.ticks(1);
        }
        assertEquals(2, unit[21]);
        assertEquals(2, unit[4]);
        // The spot the unit claimed records the unit's object index, and bits 16 to 23 of that
        // spot's first flag word are zero.
        assertEquals(index, ManagerEngine.levelBytes[unit[18]]);
        assertEquals(0, ManagerEngine.flagMap[unit[18] * 2] >>> 16 & 0xFF);
    }

    @Test
    public void thePlayerWalksThroughTheDoorIsStoppedByWallsAndTheCameraFollows() {
        int[] player = ManagerEngine.blankRecord;
        int x = player[0];
        ManagerEngine.heldDirection = 3;
        Game.ticks(40);
        assertEquals(x, player[0]);
        // the desk against the top wall stops the player
        int y = player[1];
        Game.ticks(5);
        assertEquals(y, player[1]);
        assertTrue(ManagerEngine.findEntityAt(x, y - 3) >= 0);
        ManagerEngine.heldDirection = 1;
        Game.ticks(40);
        assertEquals(0, player[21]);
        assertTrue(player[1] > 84);
        assertEquals(ManagerEngine.blankRecord, ManagerEngine.cameraTarget);
        ManagerEngine.heldDirection = 2;
        Game.ticks(40);
        // The camera is clamped to the range 88 to 212, so a player at x 250 puts the camera at
        // 212.
        assertEquals(Math.max(88, Math.min(300 - 88, player[0])), ManagerEngine.cameraX);
        // every door closes again once nobody stands in it
        ManagerEngine.heldDirection = 0;
        Game.ticks(20);
        for (int d = 0; d < ManagerEngine.doorCount; d++) {
            assertFalse(ManagerEngine.isDoorFlagged(d));
        }
    }

    @Test
    public void theCameraPansToAPointThenFollowsThePlayerAgain() {
        ManagerEngine.queuedActions = 0;
        ManagerEngine.runningAction = 0;
        // A kind 1 action pans to x 252, which clamps to 212, and the kind 0 action after it hands
        // the camera back to the player.
        ManagerEngine.enqueueAction(1, 252, 36, 0);
        ManagerEngine.enqueueAction(0, 0, 0, 0);
        ManagerEngine.processActionQueue();
        Game.ticks(30);
        assertEquals(300 - 88, ManagerEngine.cameraX);
        assertEquals(null, ManagerEngine.cameraTarget);
        Game.ticks(60);
        assertEquals(88, ManagerEngine.cameraX);
        assertEquals(ManagerEngine.blankRecord, ManagerEngine.cameraTarget);
    }
}
