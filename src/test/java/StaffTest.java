/*
 * Covers rooms, staff and the three shop rooms by driving the game through Game and reading
 * ManagerEngine's money, entityStates, entities and the bit fields packed into each unit array. A
 * unit's price and monthly pay sit in bits 7 to 22 of slot 10 and its morale in bits 23 to 29 of
 * slot 10. Its drive is in the low seven bits of slot 11 and its speed in bits 20 to 26 of slot 9.
 * Slot 15 holds its action, read with the top bit masked off. Room state is read from
 * entityStates[room], where index 2 is the build state and index 5 the level, and prices are
 * checked against a start balance of 50000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Rooms, money, hiring and firing, orders, the kitchen, library and equipment room. */
public class StaffTest {
    @Before
    public void start() {
        Game.newGame();
    }

    static void openRoomScreen(int room) {
        // Backs out by nine screens first, so the room screen opens the same way whatever was open
        // before.
        Game.run(501, 9, 0, 0);
        Game.run(106, 0, 0, 0);
        Game.run(100, room, 0, 0);
    }

    /** Opens room at level 1 and its menu, as SELECT does with the player standing in it. */
    static void openRoomMenu(int room) {
        Game.openRoom(room, 1);
        // Places the player record in the room before the commands that open its menu.
        ManagerEngine.blankRecord[21] = room;
        Game.run(6, 0, 0, 0);
        Game.run(106, 0, 0, 0);
    }

    /** Ticks while unit is on action. */
    static void tickWhile(int[] unit, int action) {
        // Stops after at most 1500 ticks, so a unit stuck on the action cannot hang the test.
        for (int t = 0; t < 1500 && (unit[15] & 0x7FFFFFFF) == action; t++) {
            Game.ticks(1);
        }
    }

    @Test
    public void roomsAreBuiltUpgradedDowngradedAndClosedForTheirPrices() {
        openRoomScreen(3);
        Game.select(101);
        // Building costs 8000 and puts the room in state 3 until BUILD_TICKS pass, after which it
        // is in state 1 at level 1.
        assertEquals(50000 - 8000, ManagerEngine.money);
        assertEquals(3, ManagerEngine.entityStates[3][2]);
        Game.assertScreen(201, 0);
        Game.ticks(ManagerEngine.BUILD_TICKS);
        assertEquals(1, ManagerEngine.entityStates[3][2]);
        assertEquals(1, ManagerEngine.entityStates[3][5]);
        openRoomScreen(3);
        // At level 1 there is no downgrade row, so row(110) gives -1.
        assertEquals(-1, Game.row(110));
        Game.select(109);
        Game.ticks(ManagerEngine.BUILD_TICKS);
        assertEquals(2, ManagerEngine.entityStates[3][5]);
        // The upgrade costs 4000. The downgrade (110) passes through state 5 and brings the level
        // back to 1.
        assertEquals(50000 - 8000 - 4000, ManagerEngine.money);
        openRoomScreen(3);
        Game.select(110);
        assertEquals(5, ManagerEngine.entityStates[3][2]);
        Game.ticks(ManagerEngine.BUILD_TICKS);
        assertEquals(1, ManagerEngine.entityStates[3][5]);
        openRoomScreen(3);
        Game.select(142);
        // Closing refunds 2000 plus 60 percent of the build price: 50000 - 8000 - 4000 + 2000 +
        // 4800 = 44800, and the room is left in state 9.
        assertEquals(50000 - 8000 - 4000 + 2000 + 8000 * 60 / 100, ManagerEngine.money);
        assertEquals(9, ManagerEngine.entityStates[3][2]);
        // With 10 money a new build is refused with text 308, and the room stays closed in state
        // 9.
        ManagerEngine.money = 10;
        openRoomScreen(3);
        Game.select(101);
        assertEquals(ManagerEngine.getText(308), ManagerEngine.dialogText);
        assertEquals(9, ManagerEngine.entityStates[3][2]);
    }

    /** The decorations shown for room: its furniture and its sign in the hall. */
    static int decorationsOf(int room) {
        int count = 0;
        for (int i = 0; i < 160; i++) {
            // Counts type-4 entities whose animation row names the room in column 10, or has 1 in
            // column 8 and the room in column 9. && binds before ||.
            if (ManagerEngine.entities[i][3] == 4) {
                short[] row = ManagerEngine.animTable[ManagerEngine.entities[i][11]];
                count += (row[10] == room || row[8] == 1 && row[9] == room) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aClosedRoomLosesItsFurnitureAndSignAndIsRebuiltAtLevelOne() {
        Game.openRoom(3, 2);
        // A room opened at level 2 shows four decorations, none two ticks after closing, and three
        // once rebuilt at level 1.
        assertEquals(4, decorationsOf(3));
        openRoomScreen(3);
        Game.select(142);
        Game.ticks(2);
        assertEquals(0, decorationsOf(3));
        openRoomScreen(3);
        Game.select(101);
        Game.ticks(ManagerEngine.BUILD_TICKS);
        assertEquals(1, ManagerEngine.entityStates[3][5]);
        assertEquals(3, decorationsOf(3));
    }

    @Test
    public void aCandidateIsHiredForItsPriceAndFired() {
        int price = 0;
        int staff = 0;
        int[] unit = Game.hire();
        // The price is the 16-bit field at bit 7 of slot 10, and it is paid at once.
        price = unit[10] >> 7 & 0xFFFF;
        assertEquals(50000 - price, ManagerEngine.money);
        assertNull(ManagerEngine.candidates[0]);
        assertEquals(2, unit[3]);
        assertEquals(1, unit[21]);
        Game.assertScreen(300, 101);
        // Counts the used entries among the 25 deal slots, and two are expected after this one
        // hire.
        for (int s = 0; s < 25; s++) {
            staff += ManagerEngine.dealIndexes[s] >= 0 ? 1 : 0;
        }
        assertEquals(2, staff);
        // Slot 12 keeps the member's deal slot, which firing must reset to -1.
        int slot = unit[12];
        Game.run(103, ManagerEngine.indexOfObject(unit), 0, 0);
        Game.assertScreen(306, 101);
        Game.select(104);
        assertEquals(-1, ManagerEngine.dealIndexes[slot]);
        assertEquals(0, unit[3]);
        Game.assertScreen(300, 101);
    }

    @Test
    public void hiringIsRefusedWithoutMoney() {
        ManagerEngine.money = 0;
        Game.run(106, 0, 0, 0);
        Game.run(102, 0, 0, 0);
        // With no money the candidate row and its confirmation end in refusal 308, and candidate 0
        // stays on offer.
        Game.select(157);
        Game.answer(true);
        assertEquals(ManagerEngine.getText(308), ManagerEngine.dialogText);
        assertTrue(ManagerEngine.candidates[0] != null);
    }

    @Test
    public void staffArePraisedScoldedTrainedAndRefusedTrainingTheyCannotPayFor() {
        int[] unit = Game.hire();
        int morale = unit[10] >> 23 & 0x7F;
        Game.run(103, ManagerEngine.indexOfObject(unit), 0, 0);
        Game.select(113);
        // Praise adds 20 morale, capped at 127, and scolding takes the 20 off again.
        assertEquals(Math.min(127, morale + 20), unit[10] >> 23 & 0x7F);
        Game.assertScreen(201, 0);
        Game.run(103, ManagerEngine.indexOfObject(unit), 0, 0);
        Game.select(112);
        assertEquals(morale, unit[10] >> 23 & 0x7F);
        // scolded and praised over and over, morale stops at the ends and does not wrap round
        for (int i = 0; i < 12; i++) {
            Game.run(103, ManagerEngine.indexOfObject(unit), 0, 0);
            // Five scolds of 20 must take morale down to 0. The seven praises after them add 140,
            // so morale must end at or above 100.
            Game.select(i < 5 ? 112 : 113);
            if (i == 4) {
                assertEquals(0, unit[10] >> 23 & 0x7F);
            }
        }
        assertTrue((unit[10] >> 23 & 0x7F) >= 100);
        Game.openRoom(3, 1);
        ManagerEngine.money = 4000;
        Game.run(103, ManagerEngine.indexOfObject(unit), 0, 0);
        // The training row three below row 107 is the one whose third argument is 4. With 4000
        // money it is refused with 308, and the unit's action stays 0.
        ManagerEngine.cursor = Game.row(107) + 3;
        assertEquals(4, ManagerEngine.rowArgs[ManagerEngine.cursor][2]);
        ManagerEngine.pressKey(0, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(ManagerEngine.getText(308), ManagerEngine.dialogText);
        assertEquals(0, unit[15]);
        ManagerEngine.money = 20000;
        Game.answer(true);
        ManagerEngine.cursor = Game.row(107) + 3;
        ManagerEngine.pressKey(0, javax.microedition.lcdui.Canvas.FIRE);
        Game.settle();
        // With 20000 the training starts as action 80. When it ends, speed has risen by 10, capped
        // at 100, and at least 5000 has been spent (20000 - 15000).
        assertEquals(80, unit[15] & 0x7FFFFFFF);
        int speed = unit[9] >> 20 & 0x7F;
        tickWhile(unit, 80);
        assertEquals(Math.min(100, speed + 10), unit[9] >> 20 & 0x7F);
        assertTrue(ManagerEngine.money <= 15000);
    }

    @Test
    public void aMeetingLeavesDriveAtFiftyAndEatingFromAnEmptyStoreCostsMorale() {
        int[][] staff = {Game.hire(), Game.hire(), Game.hire()};
        for (int i = 0; i < 3; i++) {
            // Sets each member's drive to 90 and morale to 80. The masks clear the low seven bits
            // of slot 11 and bits 23 to 29 of slot 10 before the new values are ORed in.
            staff[i][11] = staff[i][11] & 0xFFFFFF80 | 90;
            staff[i][10] = staff[i][10] & 0xC07FFFFF | 80 << 23;
        }
        openRoomMenu(6);
        Game.select(140);
        // Selecting 140 in room 6 puts the members on action 9.
        assertEquals(9, staff[0][15] & 0x7FFFFFFF);
        // each member's drive on the tick it leaves the meeting
        int[] after = new int[3];
        // The product of the three readings stays 0 until each member has left action 9, so the
        // loop ends once all three are recorded or after 1500 ticks.
        for (int t = 0; t < 1500 && after[0] * after[1] * after[2] == 0; t++) {
            Game.ticks(1);
            for (int i = 0; i < 3; i++) {
                if (after[i] == 0 && (staff[i][15] & 0x7FFFFFFF) != 9) {
                    after[i] = staff[i][11] & 0x7F;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(6, staff[i][21]);
            // Each member must be left in room 6 with a drive of 50, give or take 1.
            assertEquals(50, after[i], 1);
        }

        int[] unit = staff[0];
        Game.openRoom(2, 1);
        ManagerEngine.food = 0;
        // With food at 0 the member takes skill 1 in room 2, whose menu sells food, and is ticked
        // until its slot 4 reaches 2. Eating then costs about 15 morale.
        assertTrue(Board.trySkill(unit, 1));
        for (int t = 0; t < 600 && unit[4] != 2; t++) {
            Game.ticks(1);
        }
        int morale = unit[10] >> 23 & 0x7F;
        tickWhile(unit, 10);
        assertEquals(morale - 15, unit[10] >> 23 & 0x7F, 1);
    }

    @Test
    public void kitchenLibraryAndEquipmentSellAndRefuse() {
        ManagerEngine.food = 40;
        openRoomMenu(2);
        Game.assertScreen(303, 101);
        Game.select(135);
        Game.answer(true);
        // Buying at 40 food fills it to 100 for 500, and a second purchase is refused with 351.
        assertEquals(100, ManagerEngine.food);
        assertEquals(50000 - 500, ManagerEngine.money);
        Game.select(135);
        assertEquals(ManagerEngine.getText(351), ManagerEngine.dialogText);
        Game.answer(true);

        openRoomMenu(5);
        Game.select(137);
        Game.answer(true);
        // The library purchase fills stock 0 to 100 and shows 100 as the row's rating, and a
        // second purchase is refused with 415.
        assertEquals(100, ManagerEngine.libraryStock[0]);
        assertEquals(100, ManagerEngine.rowRating[Game.row(137)]);
        Game.select(137);
        assertEquals(ManagerEngine.getText(415), ManagerEngine.dialogText);
        Game.answer(true);

        openRoomMenu(8);
        int money = ManagerEngine.money;
        Game.select(144);
        Game.answer(true);
        assertTrue(ManagerEngine.equipmentOwned[0]);
        // The equipment purchase is confirmed and charged its full price. The extra answer closes
        // the next dialog and leaves screen 310/101.
        assertEquals(money - ManagerEngine.equipmentPrices[0], ManagerEngine.money);
        Game.answer(true);
        Game.assertScreen(310, 101);
        Game.select(153);
        Game.answer(true);
        assertFalse(ManagerEngine.equipmentOwned[0]);
        // Selling (153) gives back half the price, and with no money a new purchase is refused
        // with 308.
        assertEquals(money - ManagerEngine.equipmentPrices[0] / 2, ManagerEngine.money);
        ManagerEngine.money = 0;
        Game.select(144);
        Game.answer(true);
        assertEquals(ManagerEngine.getText(308), ManagerEngine.dialogText);
        assertFalse(ManagerEngine.equipmentOwned[0]);
    }

    @Test
    public void financesShowTheMonthlyBillThatTheMonthCharges() {
        int[] unit = Game.hire();
        Game.openRoom(2, 2);
        int pay = unit[10] >> 7 & 0xFFFF;
        // Upkeep is a twentieth of each price: 300 + 250 * 2 + 500 = 1300.
        int rooms = 6000 / 20 + 5000 / 20 * 2 + 10000 / 20;
        ManagerEngine.money = -1000;
        Game.run(147, 0, 0, 0);
        String text = ManagerEngine.dialogText;
        assertTrue(text, text.indexOf(": " + rooms + "$") > 0);
        assertTrue(text, text.indexOf(": " + pay + "$") > 0);
        // At -1000 the bill adds 100, shown as 10 percent.
        assertTrue(text, text.indexOf(": 100$ (10%)") > 0);
        assertTrue(text, text.indexOf(": " + (rooms + pay + 100) + "$") > 0);
        // Setting frameTick one short of MONTH_TICKS makes the next tick charge the month: -1000 -
        // 1300 - pay - 100.
        ManagerEngine.frameTick = ManagerEngine.MONTH_TICKS - 1;
        Game.ticks(1);
        assertEquals(-1000 - rooms - pay - 100, ManagerEngine.money);
    }
}
