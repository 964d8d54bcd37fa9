/*
 * Builds teams and runs development sessions, releases and contracts through the studio screens,
 * then reads the results from ManagerEngine. start() hires first and second and places the player
 * record in room 7. makeTeam assembles a team screen by screen, beginSession starts the session
 * and opens its board, and workAndBook lets one team work until it has points and then books them.
 * Team t uses seven entries of slots2 starting at t * 7, with the room first and the member index
 * at offset 2, and its booked work lands in products[8 + t * 2]. After the last team books or
 * drops out, sessionRunning is false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Teams, development sessions, contracts and releases. */
public class TeamsTest {
    /**
     * The two hired members used as team members.
     */
    int[] first;
    int[] second;

    @Before
    public void start() {
        Game.newGame();
        first = Game.hire();
        second = Game.hire();
        Game.run(6, 0, 0, 0);
        // The player record stands in room 7, the studio.
        ManagerEngine.blankRecord[21] = 7;
    }

    /** Makes team t in room with genre kind and member unit, through the studio's screens. */
    static void makeTeam(int room, int kind, int[] unit) {
        Game.run(6, 0, 0, 0);
        Game.run(106, 0, 0, 0);
        // Each step is checked against the screen it should reach: 309/125 after 121, 309/136
        // after choosing the member, and no open dialog after 123 confirms the team.
        Game.select(121);
        Game.assertScreen(309, 125);
        Game.select(11);
        Game.run(141, room, 0, 0);
        Game.run(124, room, kind, 0);
        Game.run(501, 2, 0, 0);
        Game.assertScreen(309, 125);
        Game.select(127);
        // Runs 126 with the member's object index to add that unit.
        Game.run(126, ManagerEngine.indexOfObject(unit), 0, 0);
        Game.assertScreen(309, 136);
        Game.select(138);
        Game.run(501, 1, 0, 0);
        Game.select(123);
        assertEquals(0, ManagerEngine.dialogKind);
    }

    /** Two teams of genre kind, in the studio and the office, start a session from the studio. */
    void startSession(int kind) {
        makeTeam(7, kind, first);
        makeTeam(1, kind, second);
        beginSession();
    }

    /** The teams made so far start a session from the studio, whose board then opens. */
    static void beginSession() {
        Game.run(6, 0, 0, 0);
        Game.run(106, 0, 0, 0);
        Game.select(128);
        assertTrue(ManagerEngine.sessionRunning);
        Game.assertScreen(309, 118);
        Game.select(118);
        Game.assertScreen(309, 117);
    }

    /** Lets team t take part and work until it has points, then books them. */
    /** Ticks until the working team has earned points, at most 1500 ticks. */
    static void tickUntilWork(int points) {
        // Reads sessionWork, the points of the team at work, and gives up after 1500 ticks.
        for (int i = 0; i < 1500 && ManagerEngine.sessionWork < points; i++) {
            Game.ticks(1);
        }
    }

    /**
     * Runs 145 for team t, then expects room state 7 and the member on action 82 in that room
     * while it works. Booking with 111 stores the points in products[8 + t * 2] and returns the
     * room to state 1.
     */
    static void workAndBook(int t) {
        Game.run(145, t, 0, 0);
        assertEquals(t, ManagerEngine.currentUnit);
        int room = ManagerEngine.slots2[t * 7];
        assertEquals(7, ManagerEngine.entityStates[room][2]);
        int[] member = ManagerEngine.getObject(ManagerEngine.slots2[t * 7 + 2]);
        tickUntilWork(20);
        assertEquals(room, member[21]);
        assertEquals(82, member[15] & 0x7FFFFFFF);
        int work = ManagerEngine.sessionWork;
        assertTrue(work >= 20);
        Game.run(111, 0, 0, 0);
        assertEquals(work, ManagerEngine.products[8 + t * 2]);
        assertEquals(1, ManagerEngine.entityStates[room][2]);
    }

    @Test
    public void anIncompleteTeamIsRefusedWithItsReason() {
        Game.run(106, 0, 0, 0);
        Game.select(121);
        // A team with no genre is refused with 792. After genre 2 is chosen in room 7 with no
        // member added, the team is refused with 796, and starting a session gives the same
        // refusal.
        Game.select(150);
        assertEquals(ManagerEngine.getText(792), ManagerEngine.dialogText);
        Game.answer(true);
        Game.run(124, 7, 2, 0);
        Game.select(123);
        assertEquals(ManagerEngine.getText(796), ManagerEngine.dialogText);
        Game.answer(true);
        Game.assertScreen(309, 101);
        Game.select(128);
        assertEquals(ManagerEngine.getText(796), ManagerEngine.dialogText);
        assertFalse(ManagerEngine.sessionRunning);
    }

    @Test
    public void twoTeamsDevelopAProductThatIsReleasedOnTwoMarkets() {
        startSession(0);
        workAndBook(0);
        assertTrue(ManagerEngine.sessionRunning);
        workAndBook(1);
        assertFalse(ManagerEngine.sessionRunning);
        // After both teams book, the session is over and products[1] is 1.
        assertEquals(1, ManagerEngine.products[1]);
        int points = ManagerEngine.productPoints(0, -1);

        for (int m = 0; m < 7; m++) {
            // Market m gets saturation 100 - 10 m: 100, 90, and so on down to 40 for market 6.
            ManagerEngine.saturationTable[m] = 100 - m * 10;
        }
        Game.run(129, 0, 0, 0);
        Game.select(130);
        Game.select(131);
        Game.assertScreen(309, 132);
        int money = ManagerEngine.money;
        Game.run(133, 0, 0, 0);
        // The offer on market 0 shows points * 60 and 0 percent, which is 100 minus that market's
        // saturation. The payout lies between 80 and 120 percent of the price, and saturation
        // falls by 30 to 70.
        assertTrue(ManagerEngine.dialogText.indexOf(": " + points * 60 + "$") > 0);
        assertTrue(ManagerEngine.dialogText.indexOf(": 0%") > 0);
        Game.answer(true);
        Game.assertScreen(309, 135);
        int payout = ManagerEngine.products[5];
        assertTrue(payout >= points * 60 * 80 / 100 && payout <= points * 60 * 120 / 100);
        assertEquals(money + payout, ManagerEngine.money);
        assertEquals(70, ManagerEngine.saturationTable[0]);

        Game.run(501, 1, 0, 0);
        Game.run(133, 5, 0, 0);
        // Market 5 started at 50 and must read at most 55 here.
        int demand = ManagerEngine.saturationTable[5];
        assertTrue(demand <= 55);
        assertTrue(ManagerEngine.dialogText.indexOf(": " + (100 - demand) + "%") > 0);
        Game.answer(true);
        assertEquals(5, ManagerEngine.products[2]);
        // This release pays exactly points * 60 * demand / 100, so 10 points at demand 50 give
        // 300, and the market falls by 30.
        assertEquals(points * 60 * demand / 100, ManagerEngine.products[4]);
        assertEquals(demand - 30, ManagerEngine.saturationTable[5]);
    }

    @Test
    public void aTeamMemberCannotBeFiredDuringASessionAndATeamCanDropOut() {
        startSession(3);
        Game.run(103, ManagerEngine.indexOfObject(first), 0, 0);
        // Firing a member during a session is refused with 89, and the unit stays hired.
        Game.select(104);
        assertEquals(ManagerEngine.getText(89), ManagerEngine.dialogText);
        assertEquals(2, first[3]);
        // Dropping out (151) sets team 0's booked work to -1, hands the turn to team 1 and clears
        // flags[1].
        Game.run(151, 0, 0, 0);
        assertEquals(-1, ManagerEngine.products[8]);
        assertEquals(1, ManagerEngine.currentUnit);
        assertFalse(ManagerEngine.flags[1]);
        workAndBook(1);
        assertFalse(ManagerEngine.sessionRunning);
    }

    @Test
    public void thePlayerAtWorkOnHisTeamBooksItFromTheGameMenu() {
        int[] player = ManagerEngine.blankRecord;
        makeTeam(7, 0, player);
        beginSession();
        // The player is team 0's member, so once work starts he must be in room 7 with state 5 in
        // slot 4 and the top bit of slot 15 set.
        Game.run(145, 0, 0, 0);
        tickUntilWork(5);
        assertEquals(7, player[21]);
        assertEquals(5, player[4]);
        assertEquals(1, player[15] >>> 31);
        Game.run(6, 0, 0, 0);
        Game.run(5, 0, 0, 0);
        // Booking from the game menu (5, then 11, then 111) stores at least 5 points and leaves
        // the player with slot 3 at 1 and action 0.
        Game.select(11);
        Game.assertScreen(309, 117);
        Game.select(111);
        assertTrue(ManagerEngine.products[8] >= 5);
        assertEquals(1, player[3]);
        assertEquals(0, player[15]);
    }

    @Test
    public void thePlayerBehindTheOfficeDesksWorksThereOnHisTeam() {
        int[] player = ManagerEngine.blankRecord;
        makeTeam(1, 0, player);
        beginSession();
        Game.run(501, 1, 0, 0);
        // he stands in the office, not in the studio that start() names
        player[21] = 1;
        // round the desks to the strip behind them, where no route node is in a straight line
        int[] keys = {2, 8, 3, 10, 4, 20};
        // Each pair is a held direction and the number of ticks it is held: 8 ticks of 2, 10 of 3,
        // then 20 of 4.
        for (int k = 0; k < keys.length; k += 2) {
            ManagerEngine.heldDirection = keys[k];
            Game.ticks(keys[k + 1]);
        }
        ManagerEngine.heldDirection = 0;
        Game.run(5, 0, 0, 0);
        Game.select(11);
        Game.select(145);
        tickUntilWork(5);
        // After the work command he is expected at 18,12 in state 5, with work added to the
        // session.
        assertEquals(18, player[0]);
        assertEquals(12, player[1]);
        assertEquals(5, player[4]);
        assertTrue(ManagerEngine.sessionWork >= 5);
    }

    @Test
    public void workPointsComeFromSkillTrainingsEquipmentAndResearch() {
        startSession(4);
        Game.run(145, 0, 0, 0);
        // Sets the member's inputs: stat 4 to 60, 20 in bits 20 to 26 of slot 9, and 40 and 50 in
        // the low seven bits of slots 10 and 11. Equipment 4 is owned and library stock 4 is full.
        Board.setStat(first, 4, 60);
        first[9] = first[9] & 0xF80FFFFF | 20 << 20;
        first[10] = first[10] & 0xFFFFFF80 | 40;
        first[11] = first[11] & 0xFFFFFF80 | 50;
        ManagerEngine.equipmentOwned[4] = true;
        ManagerEngine.libraryStock[4] = 100;
        first[21] = 7;
        first[14] = 7;
        first[4] = 5;
        first[15] = 82;
        ManagerEngine.sessionWork = 0;
        // With frameTick at 9, the next tick is expected to add points once: 1 + (60 + 10 + 20) /
        // 20 + 2 + 2 = 1 + 4 + 2 + 2 = 9.
        ManagerEngine.frameTick = 9;
        Game.ticks(1);
        assertEquals(1 + (60 + 10 + 20) / 20 + 2 + 2, ManagerEngine.sessionWork);
    }

    @Test
    public void endingTheSessionEarlyBooksTheWaitingTeamAndEndsIt() {
        startSession(3);
        Game.run(145, 0, 0, 0);
        // Team 0 drops out straight after starting, which frees room 7 (state 1) and passes the
        // turn to team 1.
        Game.run(151, 0, 0, 0);
        assertEquals(1, ManagerEngine.entityStates[7][2]);
        assertEquals(1, ManagerEngine.currentUnit);
        Game.run(11, 309, 117, 0);
        Game.select(120);
        Game.assertScreen(309, 124);
        // Ending early (158) from screen 309/124 books the waiting team, ends the session with
        // products[1] at 1 and returns to the board at 309/117.
        Game.select(158);
        assertFalse(ManagerEngine.sessionRunning);
        assertEquals(1, ManagerEngine.products[1]);
        Game.assertScreen(309, 117);
    }

    @Test
    public void contractsAreViewedDeclinedAcceptedShownAndPaid() {
        ManagerEngine.newContractOffer();
        Game.run(106, 0, 0, 0);
        Game.select(114);
        Game.assertScreen(309, 122);
        assertEquals(ManagerEngine.offerTexts[0], ManagerEngine.menuTitle);
        // Declining (116) clears the offer's text and marks its slot -1.
        Game.select(116);
        assertNull(ManagerEngine.offerTexts[0]);
        assertEquals(-1, ManagerEngine.offers[0]);
        Game.run(501, 1, 0, 0);
        Game.select(114);
        int contract = ManagerEngine.offers[ManagerEngine.selectedSlot];
        // Accepting (115) makes the offer the active contract, and 146 shows its description.
        Game.select(115);
        assertEquals(contract, ManagerEngine.activeContract);
        Game.run(146, 0, 0, 0);
        assertEquals(ManagerEngine.describeContract(contract, true), ManagerEngine.dialogText);
        Game.answer(true);
        Game.run(501, 1, 0, 0);
        ManagerEngine.newContractOffer();
        Game.run(501, 0, 0, 0);
        Game.select(114);
        String offer = ManagerEngine.offerTexts[ManagerEngine.selectedSlot * 2 + 1];
        // A second acceptance while a contract is active leaves that contract in place and leads
        // to screen 309/121. Backing out then shows the offer's second text as the menu note.
        Game.select(115);
        Game.assertScreen(309, 121);
        assertEquals(contract, ManagerEngine.activeContract);
        Game.select(146);
        Game.answer(true);
        Game.run(501, 1, 0, 0);
        Game.assertScreen(309, 122);
        assertEquals(offer, ManagerEngine.menuNote);

        // Packs a contract by hand, with 2 in the low bits, 1 at bit 4 and 150 from bit 16.
        // Finishing it with a genre-2 team pays 15000, which is 150 times 100, and clears the
        // contract to -1.
        ManagerEngine.activeContract = 2 | 1 << 4 | 150 << 16;
        makeTeam(7, 2, first);
        beginSession();
        int money = ManagerEngine.money;
        workAndBook(0);
        assertEquals(money + 15000, ManagerEngine.money);
        assertEquals(-1, ManagerEngine.activeContract);
        assertNotEquals(0, ManagerEngine.products[8]);
    }
}
