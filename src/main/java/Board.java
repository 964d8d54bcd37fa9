/*
 * Runs the game on an MIDP Canvas and holds most per-tick game rules as static methods over the
 * shared static tables of ManagerEngine. The run loop calls engine.runGameTick and repaints. It
 * paces frames to at least 120 ms and counts down a pending delayed command that a key press can
 * cut short. Units are int arrays with many small fields packed into bits. runCommand turns menu
 * commands into room, team, shop and product changes; updateWorld and updatePlayer choose each
 * unit's order and work; findPath and searchPath plan routes over the node graph that loadLevel
 * reads; moveUnit walks units and tracks doors and rooms. Rooms are rows of entityStates, where
 * entry 2 is a status (1 is the value that the route, door and spot checks accept) and entry 5 a
 * level.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Board extends Canvas implements Runnable
{
    /**
     * Set by findPath just before its searchPath call, true when the unit's action code is 82
     * (0x52); searchPath reads it to pick which door rule applies, so it acts as an argument
     * shared by the whole recursion. findPath holds the class lock while it sets this and runs the
     * search.
     */
    public static boolean isPursuing;
    /**
     * Stored by the constructor; paint, the key handlers and run reach the engine only through it,
     * so the Board built last decides which engine they all use.
     */
    private static ManagerEngine engine;
    /**
     * Milliseconds left before pendingCommand runs; 0 or less means nothing is pending. While it
     * is positive, keyPressed only shortens it to 1 and keyReleased drops keys, and run subtracts
     * each frame's length from it.
     */
    private int delayMs;
    /**
     * Command run once delayMs reaches 0: with bit 0x400 set its low 10 bits go to startLevelMode
     * together with pendingFlag, otherwise the whole value goes to executeCommand. Example: 0x400
     * | 12 starts level mode 12.
     */
    private int pendingCommand;
    private boolean pendingFlag;
    /**
     * The run loop repeats while this stays true; startLoop sets it and starts a new thread only
     * when no thread exists yet or this is false.
     */
    public static boolean running;
    /**
     * Time in milliseconds taken after each frame's repaint; -1 until the first frame has been
     * drawn.
     */
    public static long frameTime = -1L;
    /**
     * End of the previous frame. It starts at 0, so the first frame's measured length is huge,
     * which skips both the sleep and the delay countdown.
     */
    private long lastFrameTime;
    /**
     * run keeps looping only on the thread held here, so replacing it makes an older loop end
     * after its current frame.
     */
    private static Thread loopThread = null;
    /**
     * Read by syncScreenState; while false, show and hide notifications do nothing.
     */
    public static boolean screenActive = false;

    /**
     * A negative count marks the slot empty, which drawMessages skips; the text, icon and font
     * fields are left as they were.
     */
    public static final void clearMessageSlot(int slot) {
        ManagerEngine.messageFrames[slot] = -1;
    }
    
    /**
     * Fills one of the two message slots that drawMessages shows; slot numbers above 1 are ignored
     * and a message already in the slot is replaced. duration is counted in drawn frames,
     * iconCount is how many sprite 58 icons appear under the text, and fontIndex picks the font
     * from ManagerEngine.fonts.
     */
    public static final void queueMessage(String text, int duration, int iconCount, int fontIndex, int slot) {
        if (slot > 1) {
            return;
        }
        ManagerEngine.messageFrames[slot] = duration;
        ManagerEngine.messageIcons[slot] = iconCount;
        ManagerEngine.messageTexts[slot] = text;
        ManagerEngine.messageFonts[slot] = fontIndex;
    }
    
    /**
     * Draws the two message slots. messageFrames[i] counts remaining frames, with negative meaning
     * empty. The count only drops while the slot is drawn, so time spent with hudPending set does
     * not count.
     */
    public static final void drawMessages(final Graphics graphics) {
        for (int i = 0; i < 2; ++i) {
            if (ManagerEngine.messageFrames[i] >= 0) {
                if (ManagerEngine.messageTexts[i] != null) {
                    if (!ManagerEngine.hudPending) {
                        // Slot 0 starts at y 132 and slot 1 one row lower, a row being
                        // layoutTable[582] plus the font height plus 4. The height comes from the
                        // font the Graphics holds before setFont below, so the slot spacing
                        // follows whatever font was set last.
                        final int y = 132 + (ManagerEngine.layoutTable[582] + graphics.getFont().getHeight() + 4) * i;
                        ManagerEngine.highlightActive = true;
                        graphics.setFont(ManagerEngine.fonts[ManagerEngine.messageFonts[i]]);
                        // Resets the clip to the whole 176 by 220 screen, so a clip left by
                        // earlier drawing cannot cut the message.
                        graphics.setClip(0, 0, 176, 220);
                        // The text is drawn between x 10 and 166, inside one font line starting at
                        // y.
                        ManagerEngine.drawClippedText(graphics, ManagerEngine.messageTexts[i], 10, 166, y, y + graphics.getFont().getHeight(), 16580352, true, 1);
                        // A slot queued with duration 20 is drawn at counts 20 down to 0, which is
                        // 21 frames; after that it reads -1 and stays empty.
                        --ManagerEngine.messageFrames[i];
                        if (ManagerEngine.messageIcons[i] > 0) {
                            // icons are centred around the middle of the screen
                            for (int halfWidth = ManagerEngine.layoutTable[582] * (ManagerEngine.messageIcons[i] / 2) + ManagerEngine.layoutTable[582] / 2 * (ManagerEngine.messageIcons[i] & 0x1), x = 88 - halfWidth + ManagerEngine.layoutTable[582] / 2; x < 88 + halfWidth + 1; x += ManagerEngine.layoutTable[582]) {
                                // Sprite slot 58 is shared with drawRating, so its frame and
                                // position are set again before every draw.
                                ManagerEngine.frameIndex[58] = 0;
                                ManagerEngine.spriteX[58] = (short)(x - ManagerEngine.layoutTable[582] / 2);
                                ManagerEngine.spriteY[58] = (short)(y + graphics.getFont().getHeight());
                                ManagerEngine.drawSprite(graphics, 58, 0, 0, 1, 1);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sets every room to status 0 and level 0, then puts rooms 0, 1 and 7 at status 1 and level 1,
     * and then rebuilds the decorations of every room. The rebuild comes after all values are set
     * because refreshRoom reads the room's level.
     */
    public static final void resetRooms() {
        for (int i = 0; i < ManagerEngine.entityCount; ++i) {
            ManagerEngine.entityStates[i][2] = 0;
            ManagerEngine.entityStates[i][5] = 0;
        }
        ManagerEngine.entityStates[0][2] = 1;
        ManagerEngine.entityStates[0][5] = 1;
        ManagerEngine.entityStates[1][2] = 1;
        ManagerEngine.entityStates[1][5] = 1;
        ManagerEngine.entityStates[7][2] = 1;
        ManagerEngine.entityStates[7][5] = 1;
        for (int j = 0; j < ManagerEngine.entityCount; ++j) {
            refreshRoom(j, false);
        }
    }
    
    /**
     * Only entry 2 changes; the level and the decorations stay as they are until refreshRoom is
     * called. Status 9 here, 3 in setStatusBuilding and 5 in setStatusUpgrading are values that
     * tryMoveTo and findSlotFor do not accept.
     */
    public static final void setStatusClosed(final int index) {
        ManagerEngine.entityStates[index][2] = 9;
    }
    
    public static final void setStatusBuilding(final int index) {
        ManagerEngine.entityStates[index][2] = 3;
    }
    
    public static final void setStatusUpgrading(final int index) {
        ManagerEngine.entityStates[index][2] = 5;
    }
    
    /**
     * Rebuilds the decorations of room index. First it removes kind 4 objects whose animTable row
     * belongs to the room. Then it creates rows whose mask has the bit for the room's level set,
     * or that showsInStatus reports. Bit 0 of the mask is passed on as a flag. Example: at level 2
     * a row needs bit 2 set.
     */
    public static final void refreshRoom(final int index, final boolean flag) {
        for (int i = 0; i < 160; ++i) {
            // Entry 3 is the object kind, and entry 11 of a kind 4 object is read as an animTable
            // row; column 10 of that row names the room, so only decorations tied to this room are
            // removed.
            if (ManagerEngine.entities[i][3] == 4 && ManagerEngine.animTable[ManagerEngine.entities[i][11]][10] == index) {
                ManagerEngine.resetObject(ManagerEngine.entities[i]);
            }
        }
        for (int j = 0; j < ManagerEngine.decorationCount; ++j) {
            if (ManagerEngine.animTable[j][10] == index) {
                // Level 0 creates nothing for the room. Otherwise the row's column 5 mask is
                // shifted right by the level, so at level 1 bit 1 decides; a mask of 6 shows the
                // row at levels 1 and 2 but not at level 3.
                if (ManagerEngine.entityStates[index][5] > 0 && ((ManagerEngine.animTable[j][5] >> ManagerEngine.entityStates[index][5] & 0x1) == 0x1 || ManagerEngine.showsInStatus(index, j))) {
                    // Columns 0 and 1 hold the positions that loadLevel halved, and column 3 the
                    // byte plus 41 it stored; loadLevel does not fill column 2, and it is not
                    // passed here.
                    ManagerEngine.createDecoration(ManagerEngine.animTable[j][0], ManagerEngine.animTable[j][1], ManagerEngine.animTable[j][3], ManagerEngine.animTable[j][4], j, ManagerEngine.animTable[j][5] & 0x1, ManagerEngine.animTable[j][6], ManagerEngine.animTable[j][7], ManagerEngine.animTable[j][8], ManagerEngine.animTable[j][9], false);
                }
            }
            // refreshSign runs for every row, not only the rows of this room.
            ManagerEngine.refreshSign(index, j);
        }
    }
    
    /**
     * Decides whether the unit in array may use the door on tile (tileX, tileY); a tile whose low
     * 4 bits are not 3 is no door and passes. The door index sits in bits 4 to 10 of the tile
     * word, and the door's entityFlags word holds its two rooms in bits 12 to 15 and 8 to 11. When
     * both rooms are at status 1 anyone passes. Otherwise a unit on action 82 passes only when
     * either room is at status 7, and any other unit is blocked only while its own room, entry 21,
     * is at status 1.
     */
    public static final boolean canPass(final int tileX, final int tileY, final int[] array) {
        if ((ManagerEngine.neighbors[tileY * ManagerEngine.mapWidth + tileX] & 0xF) != 0x3) {
            return true;
        }
        final int door = ManagerEngine.neighbors[tileY * ManagerEngine.mapWidth + tileX] >> 4 & 0x7F;
        if (ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 12 & 0xF][2] != 1 || ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 8 & 0xF][2] != 1) {
            if ((array[15] & 0x7FFFFFFF) == 0x52) {
                if (ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 12 & 0xF][2] == 7 || ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 8 & 0xF][2] == 7) {
                    return true;
                }
                return false;
            }
            else {
                if (ManagerEngine.entityStates[array[21]][2] == 1) {
                    return false;
                }
                return true;
            }
        }
        return true;
    }
    
    /**
     * Finds the route nodes whose tile keys match (fromX, fromY) and (toX, toY) and runs
     * searchPath between them. Each node in charges packs its type in bits 0 to 7 (1 for a door
     * node, with the door index in bits 8 to 15), its tile y in bits 16 to 23, its tile x in bits
     * 24 to 31, and four neighbour indices plus one in the four bytes from bit 32. Returns 0 when
     * both ends give the same node, including both unknown, and -1 when the nearest node picked
     * for an unknown start is the end node. Otherwise it returns what searchPath gives, which is 0
     * when no route is found, as with an unknown end.
     */
    public static final synchronized long findPath(final int fromX, final int fromY, final int toX, final int toY, final int[] array) {
        int startNode = -1;
        int endNode = -1;
        final int startKey = fromX << 8 | fromY;
        final int endKey = toX << 8 | toY;
        // rawBytes holds the depth at which searchPath reached each node; clearing it makes every
        // node unvisited for this search.
        for (int i = 0; i < ManagerEngine.routeIndex; ++i) {
            ManagerEngine.rawBytes[i] = 0;
        }
        for (int j = 0; j < ManagerEngine.routeIndex; ++j) {
            // When two nodes share a key, the later one wins.
            if ((int)(ManagerEngine.charges[j] >>> 16 & 0xFFFFL) == startKey) {
                startNode = j;
            }
            if ((int)(ManagerEngine.charges[j] >>> 16 & 0xFFFFL) == endKey) {
                endNode = j;
            }
        }
        if (startNode != endNode) {
            if (startNode == -1) {
                // start from the nearest reachable node
                int nearest = -1;
                int bestDistance = 9999999;
                for (int k = 0; k < ManagerEngine.routeIndex; ++k) {
                    // Node tiles become pixel centres with * 12 + 6, so tile (3, 4) is compared at
                    // (42, 54) with the unit's pixel position in entries 0 and 1. A candidate must
                    // be closer than any before it, reachable in a straight walk by canWalkPath,
                    // and passable by canPass.
                    final int distance = ManagerEngine.distanceSquared((int)(ManagerEngine.charges[k] >>> 24 & 0xFFL) * 12 + 6, (int)(ManagerEngine.charges[k] >>> 16 & 0xFFL) * 12 + 6, array[0], array[1]);
                    if (distance < bestDistance && ManagerEngine.canWalkPath((int)(ManagerEngine.charges[k] >>> 24 & 0xFFL) * 12 + 6, (int)(ManagerEngine.charges[k] >>> 16 & 0xFFL) * 12 + 6, array[0], array[1], array)) {
                        if (canPass((int)(ManagerEngine.charges[k] >>> 24 & 0xFFL), (int)(ManagerEngine.charges[k] >>> 16 & 0xFFL), array)) {
                            bestDistance = distance;
                            nearest = k;
                        }
                    }
                }
                // With no candidate the start stays -1, and searchPath then returns 0 at once.
                if (nearest >= 0) {
                    startNode = nearest;
                }
            }
            // Entry 13 keeps the start node in its low byte and the end node in its top byte; -1
            // is stored as 255.
            array[13] = (array[13] & 0xFFFFFF00 | (startNode & 0xFF));
            array[13] = (array[13] & 0xFFFFFF | (endNode & 0xFF) << 24);
            if (startNode != endNode) {
                isPursuing = ((array[15] & 0x7FFFFFFF) == 0x52);
                // The search gets a depth budget of 29, no previous node, depth 0, and the unit's
                // current room from entry 21, which the door rule in searchPath uses.
                return searchPath(startNode, endNode, 29, -1, 0, array[21]);
            }
        }
        else {
            return 0L;
        }
        return -1L;
    }
    
    /**
     * Depth-first search from node to target that returns the shortest route it finds, or 0 when
     * there is none; in the directions, two bits per step, the first step is lowest. Example: for
     * node -3-> B -1-> target, the call for B returns 2 << 58 | 1 and this call makes it 3 << 58 |
     * 0b0111, so the length equals the step count plus one. The mask 0x3FFFFFF keeps at most 13
     * steps.
     */
    public static final long searchPath(final int node, final int target, final int depthLeft, final int previous, final int depth, final int room) {
        long best = 0L;
        if (depthLeft < 0 || node < 0) {
            return 0L;
        }
        if (node >= ManagerEngine.routeIndex) {
            return 0L;
        }
        // The depth records which nodes were reached and how early. The start node gets 0, the
        // same value as unvisited, so only the previous-node check keeps the search from stepping
        // straight back to it.
        ManagerEngine.rawBytes[node] = (byte)depth;
        // Starting at a random direction varies which of several equally long routes is kept,
        // since a later route of equal length replaces the earlier one below.
        final int start = ManagerEngine.randomBelow(4);
        for (int i = start; i < start + 4; ++i) {
            final int dir = i & 0x3;
            // Neighbour indices are stored plus one, so a stored 0 gives -1 and is skipped.
            final int next = (int)(ManagerEngine.charges[node] >>> 32 + dir * 8 & 0xFFL) - 1;
            if (next < 0 || next >= ManagerEngine.routeIndex) {
                continue;
            }
            if (next == previous) {
                continue;
            }
            // A door node may be entered when both its rooms are at status 1. Otherwise, while
            // pursuing, one room must be at status 7 and the other at status 1; for other units
            // one room must be the unit's own room and the other at status 1. Example: with room 3
            // the unit's own room and room 5 at status 1, the door between them is open to the
            // unit whatever the status of room 3.
            if ((int)(ManagerEngine.charges[next] & 0xFFL) == 1) {
                final int door = (int)(ManagerEngine.charges[next] >>> 8 & 0xFFL);
                if (ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 12 & 0xF][2] != 1 || ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 8 & 0xF][2] != 1) {
                    if (isPursuing) {
                        if (ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 12 & 0xF][2] != 7 || ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 8 & 0xF][2] != 1) {
                            if (ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 8 & 0xF][2] != 7 || ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 12 & 0xF][2] != 1) {
                                continue;
                            }
                        }
                    }
                    else if ((ManagerEngine.entityFlags[door] >> 12 & 0xF) != room || ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 8 & 0xF][2] != 1) {
                        if ((ManagerEngine.entityFlags[door] >> 8 & 0xF) != room || ManagerEngine.entityStates[ManagerEngine.entityFlags[door] >> 12 & 0xF][2] != 1) {
                            continue;
                        }
                    }
                }
            }
            // The target counts as reached only after the door test, so a door node shut for this
            // unit can never end a route.
            if (next == target) {
                return 0x800000000000000L | dir;
            }
            // A node already reached at the same or a smaller depth is skipped; one reached only
            // at a greater depth before is searched again from this shorter position.
            if (ManagerEngine.rawBytes[next] != 0) {
                if (ManagerEngine.rawBytes[next] <= depth) {
                    continue;
                }
            }
            final long sub = searchPath(next, target, depthLeft - 1, node, depth + 1, room);
            if (sub == 0L) {
                continue;
            }
            // the path length is kept in the top bits, the directions in the low bits
            final long length = (sub >>> 58) + 1L;
            // A route replaces the current best when it is as short or shorter, or when there is
            // no best yet.
            if (length <= (best >>> 58) || best == 0L) {
                best = ((sub << 2 | dir) & 0x3FFFFFFL | length << 58);
            }
        }
        return best;
    }
    
    /**
     * Reads one level from the stream and rebuilds the map, doors, rooms, route nodes, decorations
     * and work spots in that order, which is the order the data must have. The map width and
     * height come from signed bytes, and the list counts come from unsigned bytes read with
     * read(), so each list holds at most 255 entries. Decoration and spot positions are halved as
     * they are read, and the camera is centred at the end.
     */
    public static final void loadLevel(final DataInputStream dataInputStream) throws Exception {
        ManagerEngine.mapWidth = dataInputStream.readByte();
        ManagerEngine.mapHeight = dataInputStream.readByte();
        ManagerEngine.neighbors = new int[ManagerEngine.mapWidth * ManagerEngine.mapHeight];
        // Each tile word keeps the tile type in its low 4 bits (3 is a door) and the door index in
        // bits 4 to 10, as canPass and moveUnit read them.
        for (int i = 0; i < ManagerEngine.mapWidth * ManagerEngine.mapHeight; ++i) {
            ManagerEngine.neighbors[i] = dataInputStream.readInt();
        }
        // Called once the tile array is filled.
        ManagerEngine.createTileBuffer();
        ManagerEngine.doorCount = dataInputStream.read();
        ManagerEngine.entityFlags = new int[ManagerEngine.doorCount];
        for (int j = 0; j < ManagerEngine.doorCount; ++j) {
            ManagerEngine.entityFlags[j] = dataInputStream.readInt();
        }
        ManagerEngine.entityCount = dataInputStream.read();
        ManagerEngine.entityStates = new short[ManagerEngine.entityCount][8];
        ManagerEngine.roomNames = new String[ManagerEngine.entityCount];
        for (int k = 0; k < ManagerEngine.entityCount; ++k) {
            // Bits 8 to 15 give the room's tile x and bits 0 to 7 its tile y; runCommand
            // multiplies them by 12 to get pixel positions. Entries 2 and 5 are set later by
            // resetRooms or the setStatus methods.
            final int packedPosition = dataInputStream.readInt();
            ManagerEngine.entityStates[k][0] = (short)(packedPosition >> 8 & 0xFF);
            ManagerEngine.entityStates[k][1] = (short)(packedPosition & 0xFF);
            // Room names are the room index as text, "0", "1" and so on, which moveUnit shows when
            // a room is entered.
            ManagerEngine.roomNames[k] = Integer.toString(k);
        }
        ManagerEngine.routeIndex = dataInputStream.read();
        ManagerEngine.charges = new long[ManagerEngine.routeIndex];
        // Sized to the node count so that searchPath can keep one depth per node.
        ManagerEngine.rawBytes = new byte[ManagerEngine.routeIndex];
        for (int l = 0; l < ManagerEngine.routeIndex; ++l) {
            ManagerEngine.charges[l] = dataInputStream.readLong();
        }
        // With a count of 0 the previous animTable stays, but refreshRoom then loops over no rows.
        if ((ManagerEngine.decorationCount = dataInputStream.read()) > 0) {
            ManagerEngine.animTable = new short[ManagerEngine.decorationCount][11];
            // Columns 4 to 10 come in as signed bytes; column 10 is the room that refreshRoom
            // matches, and column 5 the level mask it tests.
            for (int count = ManagerEngine.decorationCount, m = 0; m < count; ++m) {
                ManagerEngine.animTable[m][0] = (short)(dataInputStream.readShort() / 2);
                ManagerEngine.animTable[m][1] = (short)(dataInputStream.readShort() / 2);
                ManagerEngine.animTable[m][3] = (short)(dataInputStream.readByte() + 41);
                for (int col = 4; col < 11; ++col) {
                    ManagerEngine.animTable[m][col] = (short)dataInputStream.readByte();
                }
            }
        }
        ManagerEngine.spotCount = dataInputStream.read();
        if (ManagerEngine.spotCount > 0) {
            // Holds the index of the unit using each spot, -1 when free, as claimSlot and
            // releaseSlot write it.
            ManagerEngine.levelBytes = new byte[ManagerEngine.spotCount];
            ManagerEngine.flagMap = new int[ManagerEngine.spotCount * 2];
            for (int p = 0; p < ManagerEngine.spotCount * 2; p += 2) {
                // odd entries hold the packed position, even entries the packed flags
                ManagerEngine.flagMap[p + 1] = (short)(dataInputStream.readShort() / 2) << 16;
                ManagerEngine.flagMap[p + 1] |= (short)(dataInputStream.readShort() / 2);
                // The two flag bytes are spread over three fields. Example: high 5 and low 27 give
                // 0x50303, which findSlotFor reads as spot kind 5 in bits 16 to 23, room 3 (27 >>>
                // 3) in bits 8 to 15 and level mask 3 (27 & 7) in the low bits.
                final int high = dataInputStream.read();
                ManagerEngine.flagMap[p] = high << 8;
                final int low = dataInputStream.read();
                ManagerEngine.flagMap[p] |= low >>> 3;
                ManagerEngine.flagMap[p] <<= 8;
                ManagerEngine.flagMap[p] |= (low & 0x7);
            }
        }
        // Tiles are 12 pixels wide, so a 20 by 16 map centres the camera at (120, 96).
        ManagerEngine.cameraX = ManagerEngine.mapWidth * 12 / 2;
        ManagerEngine.cameraY = ManagerEngine.mapHeight * 12 / 2;
    }
    
    /**
     * Runs the menu command held in the low 10 bits of command; the upper bits are ignored.
     * Failure paths mostly call clearSlot and then executeCommand with code 21, and many
     * successful changes end with executeCommand(501, ...). Teams live in slots2 as ten records of
     * 7 ints: entry 0 is the team room, entry 1 the second value from command 124, entries 2 to 5
     * the member objects, and entry 6 the value from command 123. A team counts as in use when
     * entry 0 is above 0 and entry 6 is 0 or more.
     */
    public static final void runCommand(final int command, final int arg, final int arg2, final int arg3) {
        final int code = command & 0x3FF;
        switch (code) {
            // The price depends on the room's level: 4000 at level 1, 10000 at level 2 and 99999
            // at any other level.
            case 109: {
                int price = 99999;
                if (ManagerEngine.entityStates[ManagerEngine.selectedShopItem][5] == 1) {
                    price = 4000;
                }
                if (ManagerEngine.entityStates[ManagerEngine.selectedShopItem][5] == 2) {
                    price = 10000;
                }
                // When the player cannot pay, nothing is spent and the room keeps its status.
                if (!ManagerEngine.canAfford(price)) {
                    ManagerEngine.clearSlot();
                    ManagerEngine.executeCommand(21, 425, 308, 0);
                    break;
                }
                ManagerEngine.spend(price);
                setStatusBuilding(ManagerEngine.selectedShopItem);
                ManagerEngine.startLevelWith(12, 201, 0, false);
                break;
            }
            // Earns 2000 at level 2 or 5000 at level 3 and nothing at other levels; the room then
            // gets status 5 whatever its level.
            case 110: {
                if (ManagerEngine.entityStates[ManagerEngine.selectedShopItem][5] == 2) {
                    ManagerEngine.earn(2000);
                }
                if (ManagerEngine.entityStates[ManagerEngine.selectedShopItem][5] == 3) {
                    ManagerEngine.earn(5000);
                }
                setStatusUpgrading(ManagerEngine.selectedShopItem);
                ManagerEngine.startLevelWith(12, 201, 0, false);
                break;
            }
            case 158: {
                ManagerEngine.bookResult(false);
                ManagerEngine.executeCommand(119, 0, 0, 0);
                break;
            }
            // Builds the selected room for its base price. Rooms 2, 5 and 8 also reset their own
            // supplies: food goes to 100, the ten library stocks go to 0, or the ten equipment
            // flags go to false.
            case 101: {
                final int price = ManagerEngine.basePrices[ManagerEngine.selectedShopItem];
                if (!ManagerEngine.canAfford(price)) {
                    ManagerEngine.clearSlot();
                    ManagerEngine.executeCommand(21, 275, 308, 0);
                    break;
                }
                ManagerEngine.spend(price);
                setStatusBuilding(ManagerEngine.selectedShopItem);
                switch (ManagerEngine.selectedShopItem) {
                    case 2: {
                        ManagerEngine.food = 100;
                        break;
                    }
                    case 5: {
                        for (int i = 0; i < 10; ++i) {
                            ManagerEngine.libraryStock[i] = 0;
                        }
                        break;
                    }
                    case 8: {
                        for (int j = 0; j < 10; ++j) {
                            ManagerEngine.equipmentOwned[j] = false;
                        }
                        break;
                    }
                }
                ManagerEngine.executeCommand(501, 2, 0, 0);
                ManagerEngine.triggerEvent(423);
                // The action queue is emptied before the two new actions are added, so
                // processActionQueue starts from them: action 1 with the room's pixel position
                // (tile times 12), then action 0 with the player's object index.
                ManagerEngine.queuedActions = 0;
                ManagerEngine.runningAction = 0;
                ManagerEngine.enqueueAction(1, ManagerEngine.entityStates[ManagerEngine.selectedShopItem][0] * 12, ManagerEngine.entityStates[ManagerEngine.selectedShopItem][1] * 12, 0);
                ManagerEngine.enqueueAction(0, ManagerEngine.indexOfObject(ManagerEngine.blankRecord), 0, 0);
                ManagerEngine.processActionQueue();
                break;
            }
            case 125: {
                // remove the current team and shift the following ones up
                for (int k = ManagerEngine.mode2; k < 9; ++k) {
                    for (int l = 0; l < 7; ++l) {
                        ManagerEngine.slots2[k * 7 + l] = ManagerEngine.slots2[(k + 1) * 7 + l];
                    }
                }
                // count drops by one to match the removed record.
                --ManagerEngine.count;
                ManagerEngine.clearTeams(6);
                ManagerEngine.executeCommand(501, arg, arg2, arg3);
                break;
            }
            // startContract decides whether the offer in the selected slot can start; only then is
            // the offer's text cleared.
            case 115: {
                if (ManagerEngine.startContract(ManagerEngine.offers[ManagerEngine.selectedSlot])) {
                    ManagerEngine.offerTexts[ManagerEngine.selectedSlot * 2] = null;
                    ManagerEngine.executeCommand(501, 0, 0, 0);
                    break;
                }
                ManagerEngine.startLevelWith(-1, 200, 121, false);
                break;
            }
            // A negative offer is not declined, but its text is cleared either way.
            case 116: {
                final int contract = ManagerEngine.offers[ManagerEngine.selectedSlot];
                if (contract >= 0) {
                    ManagerEngine.declineContract(contract);
                }
                ManagerEngine.offerTexts[ManagerEngine.selectedSlot * 2] = null;
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            // Each offer slot has two texts: the odd one goes to string 512 and the even one to
            // string 513.
            case 114: {
                ManagerEngine.selectedSlot = arg;
                ManagerEngine.setString(512, ManagerEngine.offerTexts[ManagerEngine.selectedSlot * 2 + 1]);
                ManagerEngine.setString(513, ManagerEngine.offerTexts[ManagerEngine.selectedSlot * 2 + 0]);
                ManagerEngine.startLevelWith(-1, 200, 122, false);
                break;
            }
            // While a session runs, a unit listed as a member of any team cannot be fired; outside
            // a session any found unit can go. fire receives entry 12 of the unit, the same index
            // that resetUnit uses for its routes entry.
            case 104: {
                final int[] unit = ManagerEngine.findUnit(arg, arg2);
                boolean free = true;
                if (ManagerEngine.sessionRunning) {
                    for (int slot = 0; slot < 10; ++slot) {
                        if (ManagerEngine.getObject(ManagerEngine.slots2[slot * 7 + 2]) == unit || ManagerEngine.getObject(ManagerEngine.slots2[slot * 7 + 3]) == unit || ManagerEngine.getObject(ManagerEngine.slots2[slot * 7 + 4]) == unit || ManagerEngine.getObject(ManagerEngine.slots2[slot * 7 + 5]) == unit) {
                            free = false;
                        }
                    }
                }
                if (free) {
                    ManagerEngine.fire(unit[12]);
                    ManagerEngine.executeCommand(501, 1, 0, 0);
                    break;
                }
                ManagerEngine.clearSlot();
                ManagerEngine.executeCommand(21, 145, 89, 0);
                break;
            }
            case 112:
            case 113: {
                final int[] unit = ManagerEngine.findUnit(arg, arg2);
                if (code == 112) {
                    // The morale field (bits 23-29 of entry 10) and the low field of entry 11 go
                    // down (112) or up (113) by 20, kept within 0 to 127.
                    int value = Math.max(0, (unit[10] >> 23 & 0x7F) - 20);
                    unit[10] &= 0xC07FFFFF;
                    unit[10] |= (value & 0x7F) << 23;
                    value = Math.max(0, (unit[11] >> 0 & 0x7F) - 20);
                    unit[11] &= 0xFFFFFF80;
                    unit[11] |= (value & 0x7F) << 0;
                }
                else {
                    int value = Math.min(127, (unit[10] >> 23 & 0x7F) + 20);
                    unit[10] &= 0xC07FFFFF;
                    unit[10] |= (value & 0x7F) << 23;
                    value = Math.min(127, (unit[11] >> 0 & 0x7F) + 20);
                    unit[11] &= 0xFFFFFF80;
                    unit[11] |= (value & 0x7F) << 0;
                }
                // Only the low 7 bits of frameTick + 300 fit into bits 7 to 13 of entry 11.
                // Example: at frameTick 1000 the value 1300 is stored as 20.
                final int expiry = ManagerEngine.frameTick + 300;
                unit[11] &= 0xFFFFC07F;
                unit[11] |= (expiry & 0x7F) << 7;
                ManagerEngine.startLevelWith(12, 201, 0, false);
                ManagerEngine.menuUnit = null;
                break;
            }
            case 103: {
                ManagerEngine.menuUnit = ManagerEngine.getObject(arg);
                ManagerEngine.staffMenuOpen = true;
                ManagerEngine.startLevelWith(12, 306, 101, false);
                break;
            }
            // Skills 4 and 5 are only checked against 5000 and 15000 here; updateWorld spends the
            // money when the action 80 or 81 that trySkill starts is finished. Other skills need
            // no money.
            case 107: {
                final int[] unit = ManagerEngine.findUnit(arg, arg2);
                boolean affordable = true;
                switch (arg3) {
                    case 4: {
                        if (!ManagerEngine.canAfford(5000)) {
                            affordable = false;
                            ManagerEngine.executeCommand(21, 386, 308, 0);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (!ManagerEngine.canAfford(15000)) {
                            affordable = false;
                            ManagerEngine.executeCommand(21, 387, 308, 0);
                            break;
                        }
                        break;
                    }
                }
                if (affordable) {
                    trySkill(unit, arg3);
                    ManagerEngine.startLevelWith(12, 201, 0, false);
                    ManagerEngine.menuUnit = null;
                    break;
                }
                break;
            }
            case 134: {
                // Example: food 40 gives 60 * 5 + 200 = 500, and food at 100 gives 200.
                final int price = (100 - ManagerEngine.food) * 5 + 200;
                if (!ManagerEngine.canAfford(price)) {
                    ManagerEngine.clearSlot();
                    ManagerEngine.executeCommand(21, 271, 308, 0);
                    break;
                }
                ManagerEngine.spend(price);
                ManagerEngine.food = 100;
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            // Values outside 0 to 159 clear the member chosen by command 127 from the current team
            // instead of opening the next screen.
            case 126: {
                ManagerEngine.selectKind = arg;
                if (ManagerEngine.selectKind < 160) {
                    if (ManagerEngine.selectKind >= 0) {
                        ManagerEngine.startLevelWith(12, 309, 136, false);
                        break;
                    }
                }
                ManagerEngine.selectKind = -1;
                ManagerEngine.slots2[ManagerEngine.mode2 * 7 + (2 + ManagerEngine.selectedMember)] = ManagerEngine.selectKind;
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            case 127: {
                ManagerEngine.selectedMember = arg;
                ManagerEngine.startLevelWith(12, 309, 128, false);
                break;
            }
            // Checks the teams in use before a session starts: count becomes the number of teams
            // in use, and the scan stops at the first team for which getSlotBlockReason gives a
            // reason. With no team in use text 290 is shown, with a reason that reason is shown,
            // and otherwise the session starts with a genre from pickSessionGenre.
            case 128: {
                ManagerEngine.currentUnit = -1;
                ManagerEngine.count = 0;
                ManagerEngine.teamDropped = false;
                String reason = null;
                for (int slot = 0; slot < 10; ++slot) {
                    // Flags are cleared only for the teams the scan reaches before it stops.
                    ManagerEngine.flags[slot] = false;
                    if (ManagerEngine.slots2[slot * 7 + 0] > 0) {
                        if (ManagerEngine.slots2[slot * 7 + 6] >= 0) {
                            ++ManagerEngine.count;
                            reason = ManagerEngine.getSlotBlockReason(slot);
                            if (reason == null) {
                                continue;
                            }
                            break;
                        }
                    }
                }
                if (ManagerEngine.count <= 0) {
                    ManagerEngine.setString(512, ManagerEngine.getText(290));
                    ManagerEngine.executeCommand(21, 274, 512, 0);
                    break;
                }
                if (reason != null) {
                    ManagerEngine.setString(512, reason);
                    ManagerEngine.executeCommand(21, 274, 512, 0);
                    break;
                }
                ManagerEngine.sessionRunning = true;
                ManagerEngine.sessionGenre = ManagerEngine.pickSessionGenre();
                ManagerEngine.startProduct();
                ManagerEngine.clearSlot();
                ManagerEngine.startLevelWith(12, 309, 118, false);
                break;
            }
            // Commands 100, 102, 129, 130 and 131 only store a selection and call startLevelWith.
            case 100: {
                ManagerEngine.selectedShopItem = arg;
                ManagerEngine.startLevelWith(12, 300, 105, false);
                break;
            }
            // Without a session, or with no team, this goes straight on to command 119.
            case 120: {
                if (!ManagerEngine.sessionRunning || ManagerEngine.count <= 0) {
                    ManagerEngine.executeCommand(119, 0, 0, 0);
                    break;
                }
                ManagerEngine.startLevelWith(12, 309, 124, false);
                break;
            }
            // Goes on to command 117 when no contract is active.
            case 119: {
                if (ManagerEngine.count > 0) {
                    ManagerEngine.clearSlot();
                }
                if (ManagerEngine.activeContract >= 0) {
                    ManagerEngine.startLevelWith(12, 309, 123, false);
                    break;
                }
                ManagerEngine.executeCommand(117, 0, 0, 0);
                break;
            }
            // arg is a room; if a team in use already has that room, a message is shown instead of
            // the startLevelWith call.
            case 141: {
                ManagerEngine.selectedShopItem = arg;
                boolean free = true;
                for (int slot = 0; slot < 10; ++slot) {
                    if (ManagerEngine.slots2[slot * 7 + 0] > 0) {
                        if (ManagerEngine.slots2[slot * 7 + 6] >= 0) {
                            if (ManagerEngine.slots2[slot * 7 + 0] == arg) {
                                free = false;
                            }
                        }
                    }
                }
                if (free) {
                    ManagerEngine.startLevelWith(12, 300, 138, false);
                    break;
                }
                ManagerEngine.executeCommand(21, 276, 304, 0);
                break;
            }
            // Stores the unit chosen by command 126 as the member chosen by command 127 in the
            // current team.
            case 138: {
                ManagerEngine.slots2[ManagerEngine.mode2 * 7 + (2 + ManagerEngine.selectedMember)] = ManagerEngine.selectKind;
                ManagerEngine.executeCommand(501, 1, 0, 0);
                break;
            }
            case 121: {
                // find the first free team slot
                ManagerEngine.mode2 = 0;
                while (ManagerEngine.mode2 < 10 && ManagerEngine.slots2[ManagerEngine.mode2 * 7 + 0] > 0 && ManagerEngine.slots2[ManagerEngine.mode2 * 7 + 6] >= 0) {
                    ++ManagerEngine.mode2;
                }
                // The new record gets -1 in entry 6, so it is not counted as in use until command
                // 123 stores a value there, while count is raised at once. With all ten in use,
                // mode2 becomes -1.
                if (ManagerEngine.mode2 < 10) {
                    ++ManagerEngine.count;
                    ManagerEngine.slots2[ManagerEngine.mode2 * 7 + 6] = -1;
                    ManagerEngine.startLevelWith(-1, 200, 125, false);
                    break;
                }
                ManagerEngine.mode2 = -1;
                ManagerEngine.executeCommand(21, 299, 88, 0);
                break;
            }
            case 122: {
                ManagerEngine.mode2 = arg;
                ManagerEngine.startLevelWith(-1, 200, 125, false);
                break;
            }
            // Stores arg in entry 6 of the current team and asks buildBlockReason whether the team
            // can work; any reason is shown as a message, and the stored value stays.
            case 123: {
                ManagerEngine.slots2[ManagerEngine.mode2 * 7 + 6] = arg;
                final String reason = ManagerEngine.buildBlockReason(ManagerEngine.mode2, true);
                if (reason != null) {
                    ManagerEngine.setString(512, reason);
                    ManagerEngine.clearSlot();
                    ManagerEngine.executeCommand(21, 575, 512, 0);
                    break;
                }
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            // Sets the team's room and second value. Members at or beyond the room's team size are
            // cleared, and a negative room leaves the members as they were. Example: a team size
            // of 2 clears members 2 and 3.
            case 124: {
                ManagerEngine.slots2[ManagerEngine.mode2 * 7 + 0] = arg;
                ManagerEngine.slots2[ManagerEngine.mode2 * 7 + 1] = arg2;
                if (arg >= 0) {
                    for (int member = 0; member < 4; ++member) {
                        // Members at or beyond teamSize(arg) are cleared.
                        if (member >= ManagerEngine.teamSize(arg)) {
                            ManagerEngine.slots2[ManagerEngine.mode2 * 7 + (2 + member)] = -1;
                        }
                    }
                }
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            // Opens a room's screen when the player stands in a room at status 1 and entry 3 of
            // the player is not 2; rooms 1 to 8 each pass their own second value to
            // startLevelWith, and any other room does nothing.
            case 106: {
                if (ManagerEngine.entityStates[ManagerEngine.blankRecord[21]][2] == 1) {
                    if (ManagerEngine.blankRecord[3] == 2) {
                        break;
                    }
                    switch (ManagerEngine.blankRecord[21]) {
                        case 3: {
                            ManagerEngine.startLevelWith(12, 304, 101, false);
                            break;
                        }
                        case 7: {
                            ManagerEngine.startLevelWith(12, 309, 101, false);
                            break;
                        }
                        case 5: {
                            ManagerEngine.startLevelWith(12, 308, 101, false);
                            break;
                        }
                        case 2: {
                            ManagerEngine.startLevelWith(12, 303, 101, false);
                            break;
                        }
                        case 8: {
                            ManagerEngine.startLevelWith(12, 310, 101, false);
                            break;
                        }
                        case 6: {
                            ManagerEngine.startLevelWith(12, 307, 101, false);
                            break;
                        }
                        case 1: {
                            ManagerEngine.startLevelWith(12, 300, 101, false);
                            break;
                        }
                        case 4: {
                            ManagerEngine.startLevelWith(12, 305, 101, false);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            // Closing a room refunds 60 percent of its base price, plus 2000 at level 2 or more
            // and another 5000 at level 3. Room 8 also returns half the price of each piece of
            // equipment owned. Example: base 10000 at level 3 gives 6000 + 2000 + 5000 = 13000.
            // Only a room at status 1 can be closed.
            case 142: {
                if (ManagerEngine.entityStates[ManagerEngine.selectedShopItem][2] == 1) {
                    final short level = ManagerEngine.entityStates[ManagerEngine.selectedShopItem][5];
                    int refund = ManagerEngine.basePrices[ManagerEngine.selectedShopItem] * 60 / 100;
                    if (level >= 2) {
                        refund += 2000;
                    }
                    if (level >= 3) {
                        refund += 5000;
                    }
                    if (ManagerEngine.selectedShopItem == 8) {
                        for (int i = 0; i < 10; ++i) {
                            if (ManagerEngine.equipmentOwned[i]) {
                                refund += ManagerEngine.equipmentPrices[i] / 2;
                            }
                        }
                    }
                    ManagerEngine.earn(refund);
                    setStatusClosed(ManagerEngine.selectedShopItem);
                    switch (ManagerEngine.selectedShopItem) {
                        case 2: {
                            ManagerEngine.food = 0;
                            break;
                        }
                        case 5: {
                            for (int i = 0; i < 10; ++i) {
                                ManagerEngine.libraryStock[i] = 0;
                            }
                            break;
                        }
                        case 8: {
                            for (int i = 0; i < 10; ++i) {
                                ManagerEngine.equipmentOwned[i] = false;
                            }
                            break;
                        }
                    }
                    ManagerEngine.executeCommand(501, 2, 0, 0);
                    ManagerEngine.queuedActions = 0;
                    ManagerEngine.runningAction = 0;
                    ManagerEngine.enqueueAction(1, ManagerEngine.entityStates[ManagerEngine.selectedShopItem][0] * 12, ManagerEngine.entityStates[ManagerEngine.selectedShopItem][1] * 12, 0);
                    ManagerEngine.enqueueAction(0, ManagerEngine.indexOfObject(ManagerEngine.blankRecord), 0, 0);
                    ManagerEngine.processActionQueue();
                    break;
                }
                ManagerEngine.clearSlot();
                ManagerEngine.executeCommand(21, 356, 357, 0);
                break;
            }
            case 129: {
                ManagerEngine.selectedShopItem = arg;
                ManagerEngine.startLevelWith(12, 301, 130, false);
                break;
            }
            // Needs three units that summonWorkers can send.
            case 140: {
                if (summonWorkers(3) == -1) {
                    ManagerEngine.executeCommand(21, 354, 305, 0);
                    break;
                }
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            case 130: {
                ManagerEngine.selectedShopItem = arg;
                ManagerEngine.startLevelWith(12, 301, 131, false);
                break;
            }
            // A library stock costs 3000 and is filled to 100.
            case 136: {
                if (!ManagerEngine.canAfford(3000)) {
                    ManagerEngine.clearSlot();
                    ManagerEngine.executeCommand(21, 86, 308, 0);
                    break;
                }
                ManagerEngine.spend(3000);
                ManagerEngine.libraryStock[arg] = 100;
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            // A stock above 99 is full, so a message replaces the offer; otherwise the offer text
            // goes to string 512 and command 136 is named as the follow-up with the same arg.
            case 137: {
                if (ManagerEngine.libraryStock[arg] > 99) {
                    ManagerEngine.executeCommand(21, 86, 415, 0);
                    break;
                }
                ManagerEngine.setString(512, ManagerEngine.getText(334) + "\n" + ManagerEngine.getText(413) + ": " + ManagerEngine.getKindName(arg) + "\n" + ManagerEngine.getText(414) + ": " + ManagerEngine.libraryStock[arg] + "%\n" + ManagerEngine.getText(112) + ": " + 3000);
                ManagerEngine.executeCommand(20, 512, 136, arg);
                break;
            }
            // The payout is earned at once and kept in entries 3 and 5 of the product record, the
            // estimate in entry 4 and arg in entry 2, before releaseProduct runs.
            case 132: {
                final int estimatePayout = ManagerEngine.estimatePayout(ManagerEngine.selectedProduct, arg);
                final int computePayout = ManagerEngine.computePayout(ManagerEngine.selectedProduct, arg, true, false);
                ManagerEngine.earn(computePayout);
                ManagerEngine.products[4 + ManagerEngine.selectedProduct * 27] = estimatePayout;
                ManagerEngine.products[5 + ManagerEngine.selectedProduct * 27] = computePayout;
                ManagerEngine.products[3 + ManagerEngine.selectedProduct * 27] = computePayout;
                ManagerEngine.products[2 + ManagerEngine.selectedProduct * 27] = arg;
                ManagerEngine.releasedProduct = ManagerEngine.selectedProduct;
                ManagerEngine.releaseProduct();
                ManagerEngine.startLevelWith(12, 309, 135, false);
                break;
            }
            // Example: two goods with table values 30 and 50 give (70 + 50) / 2 = 60. Values are
            // looked up as saturationTable[item * 7 + arg], seven columns per item, and entries
            // outside 0 to 9 are skipped.
            case 133: {
                final int estimatePayout = ManagerEngine.estimatePayout(ManagerEngine.selectedProduct, arg);
                int saturationSum = 0;
                int counted = 0;
                for (int i = 0; i < 10; ++i) {
                    // Each product record is 27 ints. Entry 2 is arg, 3 and 5 the payout, 4 the
                    // estimate and 6 the saturation; goods pairs start at entry 7.
                    final int item = ManagerEngine.products[7 + i * 2 + ManagerEngine.selectedProduct * 27];
                    if (item >= 0 && item < 10) {
                        ++counted;
                        saturationSum += 100 - ManagerEngine.saturationTable[item * 7 + arg];
                    }
                }
                // with no goods listed the average is taken as zero
                final int average = (counted > 0) ? saturationSum / counted : 0;
                final int saturation = Math.min(100, Math.max(0, average));
                ManagerEngine.products[6 + ManagerEngine.selectedProduct * 27] = saturation;
                ManagerEngine.setString(512, ManagerEngine.replaceFirst(ManagerEngine.replaceFirst(ManagerEngine.getText(377), "<cash>", Integer.toString(estimatePayout)), "<saturation>", Integer.toString(saturation)));
                ManagerEngine.executeCommand(20, 512, 132, arg);
                break;
            }
            case 135: {
                // Above 99 there is nothing to buy. Food below 0 is raised to 0 first, so the
                // price never exceeds 700.
                if (ManagerEngine.food > 99) {
                    ManagerEngine.executeCommand(21, 271, 351, 0);
                    break;
                }
                if (ManagerEngine.food < 0) {
                    ManagerEngine.food = 0;
                }
                final int price = (100 - ManagerEngine.food) * 5 + 200;
                ManagerEngine.setString(512, ManagerEngine.getText(222) + "\n" + ManagerEngine.getText(195) + ": " + ManagerEngine.food + "%\n" + ManagerEngine.getText(112) + ": " + price);
                ManagerEngine.executeCommand(20, 512, 134, 0);
                break;
            }
            // Shows the current team's block reason, if any; otherwise command 501 runs.
            case 150: {
                final String reason = ManagerEngine.getSlotBlockReason(ManagerEngine.mode2);
                if (reason != null) {
                    ManagerEngine.setString(512, reason);
                    ManagerEngine.executeCommand(21, 299, 512, 0);
                    break;
                }
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            case 131: {
                ManagerEngine.selectedProduct = arg;
                ManagerEngine.startLevelWith(12, 309, 132, false);
                break;
            }
            // Buys equipment arg at equipmentPrices[arg]; nothing is bought when the player cannot
            // pay.
            case 143: {
                if (!ManagerEngine.canAfford(ManagerEngine.equipmentPrices[arg])) {
                    ManagerEngine.clearSlot();
                    ManagerEngine.executeCommand(21, 85, 308, 0);
                    break;
                }
                ManagerEngine.spend(ManagerEngine.equipmentPrices[arg]);
                ManagerEngine.equipmentOwned[arg] = true;
                ManagerEngine.clearSlot();
                ManagerEngine.executeCommand(21, 85, 395, 0);
                break;
            }
            case 154: {
                ManagerEngine.executeCommand(20, 60, 501, 1);
                break;
            }
            // Sends the found unit to the current team's room on action 82 through trySkill with
            // skill 22; an unknown unit does nothing.
            case 156: {
                final int[] unit = ManagerEngine.findUnit(arg, arg2);
                if (unit != null) {
                    trySkill(unit, 22);
                    break;
                }
                break;
            }
            // Commands 117 and 118 both restart the round with resetRound. 117 clears the slot
            // only with an active contract and sets sessionOpening to false; 118 clears it every
            // time and sets sessionOpening to true.
            case 117: {
                if (ManagerEngine.activeContract >= 0) {
                    ManagerEngine.clearSlot();
                }
                ManagerEngine.sessionOpening = false;
                ManagerEngine.resetRound();
                ManagerEngine.startLevelWith(12, 309, 117, false);
                break;
            }
            case 118: {
                ManagerEngine.clearSlot();
                ManagerEngine.sessionOpening = true;
                ManagerEngine.resetRound();
                ManagerEngine.startLevelWith(12, 309, 117, false);
                break;
            }
            case 157: {
                ManagerEngine.clearSlot();
                ManagerEngine.executeCommand(20, 513, 105, 0);
                break;
            }
            case 146: {
                if (ManagerEngine.activeContract < 0) {
                    ManagerEngine.setString(512, ManagerEngine.getText(312));
                }
                else {
                    ManagerEngine.setString(512, ManagerEngine.describeContract(ManagerEngine.activeContract, true));
                }
                ManagerEngine.executeCommand(21, 2, 512, 0);
                break;
            }
            case 144: {
                ManagerEngine.setString(512, ManagerEngine.getText(396) + "\n" + ManagerEngine.getText(394) + ": " + ManagerEngine.getKindName(arg) + "\n" + ManagerEngine.getText(112) + ": " + ManagerEngine.equipmentPrices[arg]);
                ManagerEngine.executeCommand(20, 512, 143, arg);
                break;
            }
            case 155: {
                ManagerEngine.executeCommand(20, 61, 125, 1);
                break;
            }
            case 105: {
                final int[] part = ManagerEngine.candidates[ManagerEngine.selectKind];
                if (part != null) {
                    final int price = part[10] >> 7 & 0xFFFF;
                    if (ManagerEngine.canAfford(price)) {
                        ManagerEngine.triggerEvent(418);
                        ManagerEngine.hire(ManagerEngine.selectKind);
                        ManagerEngine.spend(price);
                        ManagerEngine.executeCommand(501, 0, 0, 0);
                        break;
                    }
                    ManagerEngine.clearSlot();
                    ManagerEngine.executeCommand(21, 269, 308, 0);
                    break;
                }
                break;
            }
            // Debt interest is added only while money is negative; the percentage shown is the
            // literal 10, not computed from the interest.
            case 147: {
                final int roomUpkeep = ManagerEngine.roomUpkeep();
                final int staffPay = ManagerEngine.staffPay();
                String summary = ManagerEngine.getText(114) + ": " + roomUpkeep + "$\n" + ManagerEngine.getText(115) + ": " + staffPay + "$";
                int total = roomUpkeep + staffPay;
                if (ManagerEngine.money < 0) {
                    final int debtInterest = ManagerEngine.debtInterest();
                    total += debtInterest;
                    summary = summary + "\n" + ManagerEngine.getText(113) + ": " + debtInterest + "$ (" + 10 + "%)";
                }
                ManagerEngine.setString(512, summary + "\n" + ManagerEngine.getText(116) + ": " + total + "$");
                ManagerEngine.executeCommand(21, 117, 512, 0);
                break;
            }
            case 111: {
                ManagerEngine.bookResult(false);
                ManagerEngine.resetRound();
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            // Drops team arg from the session: its flag clears and entry 8 + 2 * arg of products
            // becomes -1. If that team was the current one, bookResult is called first.
            case 151: {
                ManagerEngine.teamDropped = true;
                if (ManagerEngine.currentUnit == arg) {
                    ManagerEngine.bookResult(false);
                }
                ManagerEngine.flags[arg] = false;
                ManagerEngine.products[8 + arg * 2] = -1;
                // Without a flagged current unit, findFreeSlot picks another, and startTeamWork
                // runs when that one is flagged.
                if (ManagerEngine.currentUnit < 0 || !ManagerEngine.flags[ManagerEngine.currentUnit]) {
                    ManagerEngine.currentUnit = ManagerEngine.findFreeSlot();
                    if (ManagerEngine.currentUnit >= 0 && ManagerEngine.flags[ManagerEngine.currentUnit]) {
                        ManagerEngine.startTeamWork();
                    }
                }
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            // Every branch flags team arg. findFreeSlot is consulted only when there is no current
            // team or the current one is not flagged, and work starts only when the team it
            // returns is flagged.
            case 145: {
                ManagerEngine.teamDropped = false;
                if (ManagerEngine.currentUnit >= 0) {
                    if (ManagerEngine.flags[ManagerEngine.currentUnit]) {
                        ManagerEngine.flags[arg] = true;
                    }
                    else {
                        ManagerEngine.flags[arg] = true;
                        ManagerEngine.currentUnit = ManagerEngine.findFreeSlot();
                        if (ManagerEngine.currentUnit >= 0) {
                            if (ManagerEngine.flags[ManagerEngine.currentUnit]) {
                                ManagerEngine.startTeamWork();
                            }
                        }
                    }
                }
                else {
                    ManagerEngine.flags[arg] = true;
                    ManagerEngine.currentUnit = ManagerEngine.findFreeSlot();
                    if (ManagerEngine.currentUnit >= 0) {
                        if (ManagerEngine.flags[ManagerEngine.currentUnit]) {
                            ManagerEngine.startTeamWork();
                        }
                    }
                }
                ManagerEngine.executeCommand(501, 1, 0, 0);
                break;
            }
            case 102: {
                ManagerEngine.selectKind = arg;
                ManagerEngine.startLevelWith(12, 300, 107, false);
                break;
            }
            // Equipment sells back for half its price, rounded down by integer division.
            case 152: {
                ManagerEngine.earn(ManagerEngine.equipmentPrices[arg] / 2);
                ManagerEngine.equipmentOwned[arg] = false;
                ManagerEngine.executeCommand(501, 0, 0, 0);
                break;
            }
            // Shows the sale offer with half the price in place of <cash> and names command 152 as
            // the follow-up.
            case 153: {
                ManagerEngine.setString(512, ManagerEngine.replaceFirst(ManagerEngine.getText(397), "<cash>", Integer.toString(ManagerEngine.equipmentPrices[arg] / 2)) + "\n" + ManagerEngine.getText(394) + ": " + ManagerEngine.getKindName(arg));
                ManagerEngine.executeCommand(20, 512, 152, arg);
                break;
            }
        }
    }
    
    /**
     * Sends up to needed units to room 6 on action 9. Only units in dealIndexes other than the
     * player whose entry 11 low field is above 60 count. Returns -1 when too few such units exist,
     * or when fewer than needed could be sent; units already sent stay sent in that case. Returns
     * 0 on success. Example: with needed 3 and five candidates, the first three that accept are
     * sent.
     */
    public static final int summonWorkers(final int needed) {
        // Clearing meetingReady makes action 9 wait until all sent units have arrived.
        ManagerEngine.meetingReady = false;
        int sent = 0;
        int i = 0;
        int idle = 0;
        while (i < 25) {
            if (ManagerEngine.dealIndexes[i] >= 0 && i != ManagerEngine.blankRecord[12]) {
                if ((ManagerEngine.entities[ManagerEngine.dealIndexes[i]][11] >> 0 & 0x7F) > 60) {
                    ++idle;
                }
            }
            ++i;
        }
        if (idle < needed) {
            return -1;
        }
        for (int k = 0; k < 25; ++k) {
            if (ManagerEngine.dealIndexes[k] >= 0) {
                if (k != ManagerEngine.blankRecord[12]) {
                    if ((ManagerEngine.entities[ManagerEngine.dealIndexes[k]][11] >> 0 & 0x7F) > 60) {
                        // trySkillIfAllowed refuses units already on action 9 or higher and units
                        // under a player order.
                        if (trySkillIfAllowed(ManagerEngine.entities[ManagerEngine.dealIndexes[k]], 6, 9)) {
                            ++sent;
                            if (sent >= needed) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (sent < needed) {
            return -1;
        }
        return 0;
    }
    
    /**
     * Returns true and sets meetingReady only when every kind 2 unit on action 9 stands in room 6.
     */
    public static final boolean allWorkersArrived() {
        // With no unit on action 9 nothing fails, so the method returns true and sets
        // meetingReady.
        for (int i = 0; i < 160; ++i) {
            if (ManagerEngine.entities[i][3] == 2) {
                if ((ManagerEngine.entities[i][15] & 0x7FFFFFFF) == 0x9) {
                    if (ManagerEngine.entities[i][21] != 6) {
                        return false;
                    }
                }
            }
        }
        return ManagerEngine.meetingReady = true;
    }
    
    /**
     * Maps the low 4 bits of keys to a facing: 1 gives 0, 2 gives 1, 3 gives 2, 4 gives 3,
     * anything else 0. moveUnit moves facing 0 by +y, 1 by +x, 2 by -y and 3 by -x.
     */
    public static final int keyToFacing(final int keys) {
        switch (keys & 0xF) {
            default: {
                return 0;
            }
            case 1: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 2;
            }
            case 4: {
                return 3;
            }
        }
    }
    
    /**
     * Entry 27 holds the position from the previous call as x << 16 | y. The method compares and
     * then stores the current position, so a second call in the same tick returns false. resetUnit
     * writes -1 there, so the first call after a reset returns true for any non-negative x.
     */
    public static final boolean hasMoved(final int[] array) {
        final boolean b = array[27] >> 16 != array[0] || (array[27] & 0xFFFF) != array[1];
        array[27] = array[0];
        array[27] = (array[27] << 16 | (array[1] & 0xFFFF));
        return b;
    }
    
    /**
     * Draws five rating icons spaced one icon width plus a quarter apart. Each whole 20 percent
     * gives a full icon and the rest are empty, with a half icon drawn over an empty one when at
     * least 10 of its 20 are reached. Example: 50 gives two full icons, one half icon and two
     * empty ones.
     */
    public static final void drawRating(final Graphics graphics, final int x, final int y, final int percent) {
        ManagerEngine.frameIndex[58] = 0;
        for (int i = 0; i < 5; ++i) {
            if (percent / 20 >= i + 1) {
                ManagerEngine.frameIndex[58] = 2;
                ManagerEngine.spriteX[58] = (short)(x + (ManagerEngine.layoutTable[582] + ManagerEngine.layoutTable[582] / 4) * i);
                ManagerEngine.spriteY[58] = (short)y;
                ManagerEngine.drawSprite(graphics, 58, 0, 0, 1, 1);
            }
            else {
                ManagerEngine.frameIndex[58] = 1;
                ManagerEngine.spriteX[58] = (short)(x + (ManagerEngine.layoutTable[582] + ManagerEngine.layoutTable[582] / 4) * i);
                ManagerEngine.spriteY[58] = (short)y;
                ManagerEngine.drawSprite(graphics, 58, 0, 0, 1, 1);
                if (percent >= i * 20 + 10) {
                    if (percent < (i + 1) * 20) {
                        ManagerEngine.frameIndex[58] = 2;
                        ManagerEngine.spriteX[58] = (short)(x + (ManagerEngine.layoutTable[582] + ManagerEngine.layoutTable[582] / 4) * i);
                        ManagerEngine.spriteY[58] = (short)y;
                        ManagerEngine.drawSprite(graphics, 58, 1, 0, 1, 1);
                    }
                }
            }
        }
        // Restores the full-screen clip.
        graphics.setClip(0, 0, 176, 220);
    }
    
    /**
     * Entry 3 of 1 hands the player back to key control in updatePlayer; clearing the top bit of
     * entry 15 removes the player-order mark but keeps the action code.
     */
    public static final void resetPlayer() {
        ManagerEngine.blankRecord[3] = 1;
        ManagerEngine.blankRecord[15] &= Integer.MAX_VALUE;
    }
    
    /**
     * Clears the unit's current order, then maps skill to a room and action for tryMoveTo. Skills
     * 21 and 3 go to room 4 on action 2, 1 to room 2 on action 10, 9 to 18 to room 5 on action 70,
     * and 4 and 5 to room 3 on actions 80 and 81. Skill 22 goes to the current team's room on
     * action 82, and 2 and 20 to room 6 on action 5. Any other skill leaves the unit reset and
     * returns false.
     */
    public static final boolean trySkill(final int[] array, final int skill) {
        boolean tryMoveTo = false;
        resetUnit(array, false);
        switch (skill) {
            case 21: {
                tryMoveTo = tryMoveTo(array, 4, 2);
                break;
            }
            case 1: {
                tryMoveTo = tryMoveTo(array, 2, 10);
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                if (tryMoveTo = tryMoveTo(array, 5, 70)) {
                    // Entry 25 keeps the kind used by action 70, from 0 to 9; skill 12 gives kind
                    // 3.
                    array[25] = skill - 9;
                    break;
                }
                break;
            }
            case 4: {
                tryMoveTo = tryMoveTo(array, 3, 80);
                break;
            }
            case 5: {
                tryMoveTo = tryMoveTo(array, 3, 81);
                break;
            }
            case 22: {
                // Needs currentUnit to be 0 or more, as it indexes slots2.
                tryMoveTo = tryMoveTo(array, ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 0], 82);
                break;
            }
            case 3: {
                tryMoveTo = tryMoveTo(array, 4, 2);
                break;
            }
            case 2:
            case 20: {
                tryMoveTo = tryMoveTo(array, 6, 5);
                break;
            }
        }
        if (tryMoveTo) {
            // the top bit marks an order given by the player
            array[15] |= Integer.MIN_VALUE;
            // For the player, entry 3 of 2 takes the keys away until resetPlayer runs.
            if (ManagerEngine.blankRecord == array) {
                ManagerEngine.blankRecord[3] = 2;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Starts the move only when the unit's current action code is lower than action and no player
     * order is set, so orders with higher codes take precedence. Example: a unit on action 5
     * accepts action 10, but one on action 10 ignores a request for 5.
     */
    public static final boolean trySkillIfAllowed(final int[] array, final int room, final int action) {
        if ((array[15] & 0x7FFFFFFF) < action) {
            if (array[15] >>> 31 != 1) {
                return tryMoveTo(array, room, action);
            }
        }
        return false;
    }
    
    /**
     * Sends the unit to room on action, provided the room is at status 1, or at status 7 for
     * action 82. Actions 5, 10, 80 and 81, 2 and 70 need a free work spot of kind 4, 0, 3, 1 and
     * 5. The spot is only looked up here; updateWorld claims it on arrival. Returns true when
     * planRoute gives a route or the unit is already in room. When it returns false after the spot
     * check, entries 4, 14 and 15 have already been set.
     */
    public static final boolean tryMoveTo(final int[] array, final int room, final int action) {
        if (ManagerEngine.entityStates[room][2] == 1 || (ManagerEngine.entityStates[room][2] == 7 && action == 82)) {
            array[19] = -1;
            switch (action) {
                case 5: {
                    array[19] = 4;
                    break;
                }
                case 10: {
                    array[19] = 0;
                    break;
                }
                case 80:
                case 81: {
                    array[19] = 3;
                    break;
                }
                case 2: {
                    array[19] = 1;
                    break;
                }
                case 70: {
                    array[19] = 5;
                    break;
                }
            }
            if (array[19] > -1) {
                if (findSlotFor(array[19]) < 0) {
                    array[19] = -1;
                    return false;
                }
            }
            // Actions 7 and 1 go with a partner set by engage, so the pair is broken before the
            // new order replaces them.
            if ((array[15] & 0x7FFFFFFF) == 0x7) {
                disengage(array);
            }
            if ((array[15] & 0x7FFFFFFF) == 0x1) {
                disengage(array);
            }
            array[4] = 1;
            array[15] = action;
            array[14] = room;
            final long route = ManagerEngine.planRoute(array[0], array[1], room, array);
            if (route != 0L) {
                ManagerEngine.routes[array[12]] = route;
                return true;
            }
            if (array[21] == array[14]) {
                ManagerEngine.routes[array[12]] = 0L;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Plans the current order again from scratch, keeping its room, its action and the
     * player-order bit. The remembered spot is dropped first so that updateWorld looks for a new
     * one.
     */
    public static final void retryPath(final int[] array) {
        final int room = array[14];
        final int action = array[15] & 0x7FFFFFFF;
        final boolean locked = array[15] >>> 31 == 1;
        resetUnit(array, false);
        array[18] = -1;
        tryMoveTo(array, room, action);
        if (locked) {
            array[15] |= Integer.MIN_VALUE;
        }
    }
    
    /**
     * Returns the index of a free work spot of kind spotKind, in a room at status 1 whose current
     * level is set in the spot's mask. -2 means the first matching spot found lies in a room not
     * at status 1. -1 means no spot is free.
     */
    public static final int findSlotFor(final int spotKind) {
        for (int i = 0; i < ManagerEngine.spotCount; ++i) {
            if ((ManagerEngine.flagMap[i * 2] >>> 16 & 0xFF) == spotKind) {
                if (ManagerEngine.entityStates[ManagerEngine.flagMap[i * 2] >> 8 & 0xFF][2] != 1) {
                    return -2;
                }
                if (ManagerEngine.levelBytes[i] == -1) {
                    // The spot's mask bits are matched against the room's level minus one, so
                    // level 1 tests bit 0 and level 3 tests bit 2. Example: mask 3 allows levels 1
                    // and 2.
                    if ((ManagerEngine.flagMap[i * 2] >> ManagerEngine.entityStates[ManagerEngine.flagMap[i * 2] >> 8 & 0xFF][5] - 1 & 0x1) == 0x1) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Takes a free spot for the unit. Entry 4 becomes 2, a state whose work updateWorld advances
     * every ten ticks, entry 20 (the step count) restarts, and entry 8 of 0 stops walking. The
     * unit index is cast to a byte, so indices above 127 are stored negative; resetUnit compares
     * with the same cast.
     */
    public static final boolean claimSlot(final int[] array, final int slot) {
        if (ManagerEngine.levelBytes[slot] == -1) {
            ManagerEngine.levelBytes[slot] = (byte)ManagerEngine.indexOfObject(array);
            array[18] = slot;
            array[4] = 2;
            array[20] = 0;
            array[8] = 0;
            return true;
        }
        return false;
    }
    
    public static final void releaseSlot(final int[] array) {
        if (array[18] >= 0) {
            ManagerEngine.levelBytes[array[18]] = -1;
            array[18] = -1;
        }
    }
    
    /**
     * A unit already paired and in state 3 breaks off when the straight walk to its partner is
     * blocked. An unpaired unit in room 0 whose action code is lower than action pairs with the
     * first other unit in dealIndexes that meets three tests. That unit must be in room 0 with a
     * lower code, must differ in bit 0 of entry 9 or share with this one 60 or more in bits 14 to
     * 20 of entry 22, and must be within walking reach. Returns true only when a new pair is made.
     */
    public static final boolean seekTarget(final int[] array, final int action) {
        if (array[16] >= 0) {
            if (array[4] == 3) {
                if (!ManagerEngine.canWalkPath(array[0], array[1], ManagerEngine.entities[array[16]][0], ManagerEngine.entities[array[16]][1], array)) {
                    disengage(array);
                }
            }
        }
        else if ((array[15] & 0x7FFFFFFF) < action) {
            if (array[21] == 0) {
                for (int i = 0; i < ManagerEngine.dealIndexes.length; ++i) {
                    if (ManagerEngine.dealIndexes[i] >= 0) {
                        if (i != array[12]) {
                            if (ManagerEngine.entities[ManagerEngine.dealIndexes[i]][21] == 0) {
                                if ((ManagerEngine.entities[ManagerEngine.dealIndexes[i]][15] & 0x7FFFFFFF) < action) {
                                    if (((ManagerEngine.entities[ManagerEngine.dealIndexes[i]][9] >> 0 & 0x1) != (array[9] >> 0 & 0x1) || ((array[22] >> 14 & 0x7F) >= 60 && (ManagerEngine.entities[ManagerEngine.dealIndexes[i]][22] >> 14 & 0x7F) >= 60)) && ManagerEngine.distanceSquared(array[0], array[1], ManagerEngine.entities[ManagerEngine.dealIndexes[i]][0], ManagerEngine.entities[ManagerEngine.dealIndexes[i]][1]) < 99999999 && ManagerEngine.canWalkPath(array[0], array[1], ManagerEngine.entities[ManagerEngine.dealIndexes[i]][0], ManagerEngine.entities[ManagerEngine.dealIndexes[i]][1], array) && engage(array, ManagerEngine.entities[ManagerEngine.dealIndexes[i]], action)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Pairs two units on the same action: both get entry 3 of 2, which puts them under the case 2
     * branch of updateWorld, entry 4 of 3 and each other's index in entry 16. The player is never
     * paired for action 1. Action 1 is also refused when the other unit has more than 90 in bits
     * 23 to 29 of entry 10.
     */
    public static final boolean engage(final int[] array, final int[] other, final int action) {
        if (other == ManagerEngine.blankRecord) {
            if (action == 1) {
                return false;
            }
        }
        switch (action) {
            case 1: {
                if ((other[10] >> 23 & 0x7F) > 90) {
                    return false;
                }
                break;
            }
        }
        array[3] = 2;
        other[3] = 2;
        array[4] = 3;
        array[15] = action;
        array[16] = ManagerEngine.indexOfObject(other);
        other[4] = 3;
        other[15] = action;
        other[16] = ManagerEngine.indexOfObject(array);
        return true;
    }
    
    public static final void disengage(final int[] array) {
        // The partner index is read before resetUnit clears entry 16.
        final int target = array[16];
        resetUnit(array, false);
        resetUnit(ManagerEngine.entities[target], false);
    }
    
    /**
     * Ends the unit's order. With keepLocked true, a unit under a player order is left alone. The
     * work spot is released only when the unit is still recorded as its user, and the player also
     * gets key control back through resetPlayer.
     */
    public static final void resetUnit(final int[] array, final boolean keepLocked) {
        if (keepLocked) {
            if (array[15] >>> 31 == 1) {
                return;
            }
        }
        array[4] = 0;
        array[14] = -1;
        array[16] = -1;
        array[15] = 0;
        array[19] = -1;
        array[27] = -1;
        if (array[18] >= 0) {
            if (ManagerEngine.levelBytes[array[18]] == (byte)ManagerEngine.indexOfObject(array)) {
                releaseSlot(array);
            }
        }
        if (array == ManagerEngine.blankRecord) {
            resetPlayer();
        }
        ManagerEngine.routes[array[12]] = 0L;
    }
    
    /**
     * Runs once per tick over all 160 objects. Kind 2 units get their order checks, a walking
     * direction and, every ten ticks, their work steps, mood update and new needs. Kind 1 units
     * emit effects and may join a team order, and kind 3 objects run their timers. One door per
     * tick is checked, cycling with frameTick, and it is closed when it is flagged and the scan
     * finds no unit near its centre. doorCount must not be 0, as the modulo would throw
     * ArithmeticException.
     */
    public static final void updateWorld() {
        final int door = ManagerEngine.frameTick % ManagerEngine.doorCount;
        ManagerEngine.doorEmpty = ManagerEngine.isDoorFlagged(door);
        for (int i = 0; i < 160; ++i) {
            final int[] array = ManagerEngine.entities[i];
            switch (array[3]) {
                case 2: {
                    boolean handled = false;
                    if (array[14] >= 0) {
                        // A target room that has left status 1 ends the order, except for a unit
                        // in state 5 or on action 82 while the room is at status 7. The player
                        // keeps its order here.
                        if (ManagerEngine.entityStates[array[14]][2] != 1 && array != ManagerEngine.blankRecord) {
                            if (array[4] == 5 || (array[15] & 0x7FFFFFFF) == 0x52) {
                                if (ManagerEngine.entityStates[array[14]][2] != 7) {
                                    resetUnit(array, false);
                                }
                            }
                            else {
                                resetUnit(array, false);
                            }
                        }
                    }
                    if (array != ManagerEngine.blankRecord) {
                        if ((array[15] & 0x7FFFFFFF) == 0x0 || (array[15] & 0x7FFFFFFF) == 0x1) {
                            if ((array[11] >> 0 & 0x7F) < 90) {
                                // 225 is 15 squared: an idle unit with less than 90 in its entry
                                // 11 field that comes within 15 pixels of the player stops for 20
                                // ticks, with entry 26 set and entry 17 counting down. Afterwards
                                // entry 17 rests at 0 while the unit stays close, so it stops
                                // again only after moving away and counting down to -1.
                                if (ManagerEngine.distanceSquared(array[0], array[1], ManagerEngine.blankRecord[0], ManagerEngine.blankRecord[1]) <= 225) {
                                    if (array[26] == 0) {
                                        if (array[17] < 0) {
                                            array[26] = 1;
                                            array[8] = 0;
                                            array[17] = 20;
                                        }
                                    }
                                    if (array[17] > 0) {
                                        if (--array[17] == 0) {
                                            array[26] = 0;
                                        }
                                    }
                                }
                                else if (array[17] >= 0) {
                                    if (--array[17] == -1) {
                                        array[26] = 0;
                                    }
                                }
                            }
                            else if (array[17] >= 0) {
                                if (--array[17] == -1) {
                                    array[26] = 0;
                                }
                            }
                        }
                        else if (array[17] >= 0) {
                            if (--array[17] == -1) {
                                array[26] = 0;
                            }
                        }
                    }
                    // -1 means stand still and 0 to 3 a walking direction; the value sets entry 8
                    // after the order checks.
                    int facing = -1;
                    if (array[26] == 0) {
                        // States 2, 4 and 5 are work in progress and state 3 is a chase, so only
                        // the remaining states follow routes.
                        if (array[4] != 2 && array[4] != 4) {
                            if (array[4] != 5) {
                                if (array[4] != 3) {
                                    // findPath stores no start node (-1) as 255.
                                    final int node = ((array[13] & 0xFF) == 0xFF) ? -1 : (array[13] & 0xFF);
                                    // When the current node is a door node that canPassDoor now
                                    // refuses, the order is dropped unless the player gave it.
                                    if (node >= 0 && (int)(ManagerEngine.charges[node] & 0xFFL) == 1) {
                                        if (!ManagerEngine.canPassDoor((int)(ManagerEngine.charges[node] >>> 8 & 0xFFL), array)) {
                                            resetUnit(array, true);
                                        }
                                    }
                                    if (node >= 0) {
                                        if (ManagerEngine.routes[array[12]] != 0L) {
                                            // With a route left, the unit heads for the pixel
                                            // centre of its current node; when chooseFacing gives
                                            // a negative value, followRoute is called, told
                                            // whether the unit is in state 0.
                                            facing = ManagerEngine.chooseFacing(array[0], array[1], (int)(ManagerEngine.charges[array[13] & 0xFF] >>> 24 & 0xFFL) * 12 + 6, (int)(ManagerEngine.charges[array[13] & 0xFF] >>> 16 & 0xFFL) * 12 + 6, 4, 50);
                                        }
                                    }
                                    if (facing < 0) {
                                        ManagerEngine.followRoute(array, array[4] == 0);
                                    }
                                }
                                if (array[4] == 1) {
                                    // State 1 counts as arrived when the route is used up, or for
                                    // action 82 once lastCommand has passed 10; updatePlayer
                                    // raises lastCommand every ten ticks.
                                    if (ManagerEngine.routes[array[12]] == 0L || (ManagerEngine.lastCommand > 10 && (array[15] & 0x7FFFFFFF) == 0x52)) {
                                        if (array[21] == array[14]) {
                                            // Entry 19 is -1 for actions that need no spot, and
                                            // findSlotFor(-1) matches no kind, so those orders go
                                            // to the switch below.
                                            final int slot = findSlotFor(array[19]);
                                            if (slot >= 0) {
                                                if (array[18] < 0) {
                                                    array[18] = slot;
                                                }
                                                else if (ManagerEngine.levelBytes[array[18]] != -1) {
                                                    retryPath(array);
                                                }
                                                if (array[18] >= 0) {
                                                    facing = -2;
                                                    handled = true;
                                                    if (!hasMoved(array)) {
                                                        // Spot positions are kept with x in the top 16 bits
                                                        // and y in the low 16. A unit that has stopped
                                                        // within 24 pixels (576 is 24 squared) claims the
                                                        // spot; otherwise it steers toward it and claims it
                                                        // when chooseFacing returns -1.
                                                        if (ManagerEngine.distanceSquared(array[0], array[1], (short)(ManagerEngine.flagMap[array[18] * 2 + 1] >>> 16), (short)(ManagerEngine.flagMap[array[18] * 2 + 1] >>> 0 & 0xFFFF)) < 576) {
                                                            facing = -1;
                                                        }
                                                    }
                                                    if (facing == -2) {
                                                        facing = ManagerEngine.chooseFacing(array[0], array[1], (short)(ManagerEngine.flagMap[array[18] * 2 + 1] >>> 16), (short)(ManagerEngine.flagMap[array[18] * 2 + 1] >>> 0 & 0xFFFF), 13, 100);
                                                    }
                                                    if (facing == -1) {
                                                        ManagerEngine.lastCommand = 0;
                                                        claimSlot(array, array[18]);
                                                    }
                                                }
                                            }
                                            else {
                                                // No spot is free. Action 82 walks to the room
                                                // centre and starts work in state 5 when
                                                // chooseFacing returns -1 or lastCommand has passed
                                                // 10, action 9 starts at once in state 2, and any
                                                // other order is planned again unless the player
                                                // gave it.
                                                switch (array[15] & 0x7FFFFFFF) {
                                                    case 82: {
                                                        facing = ManagerEngine.chooseFacing(array[0], array[1], ManagerEngine.entityStates[array[21]][0] * 12 + 6, ManagerEngine.entityStates[array[21]][1] * 12 + 6, 50, 50);
                                                        if (facing == -1 || ManagerEngine.lastCommand > 10) {
                                                            array[4] = 5;
                                                            array[20] = 0;
                                                            array[8] = 0;
                                                            ManagerEngine.lastCommand = 0;
                                                            facing = -1;
                                                        }
                                                        break;
                                                    }
                                                    case 9: {
                                                        array[4] = 2;
                                                        array[20] = 0;
                                                        array[8] = 0;
                                                        ManagerEngine.lastCommand = 0;
                                                        break;
                                                    }
                                                    default: {
                                                        if (array[15] >>> 31 != 1) {
                                                            retryPath(array);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        else if (ManagerEngine.frameTick % 2 == 0 && array[26] == 0) {
                                            handled = true;
                                            if (!hasMoved(array)) {
                                                resetUnit(array, false);
                                            }
                                        }
                                    }
                                }
                                else if (array[4] == 3) {
                                    // A chasing unit that has stopped breaks the pair; otherwise
                                    // it steers at its partner, and once chooseFacing returns -1
                                    // both enter state 4, one of the working states.
                                    if (!hasMoved(array)) {
                                        disengage(array);
                                    }
                                    else {
                                        if ((facing = ManagerEngine.chooseFacing(array[0], array[1], ManagerEngine.entities[array[16]][0], ManagerEngine.entities[array[16]][1], 2, 50)) == -1) {
                                            array[4] = 4;
                                            array[8] = 0;
                                            ManagerEngine.entities[array[16]][4] = 4;
                                            ManagerEngine.entities[array[16]][8] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Every ten ticks, a travelling unit that has not moved since the last check
                    // is reset when it has no target room and sent again otherwise. handled skips
                    // this when hasMoved was already called this tick, since a second call would
                    // report no movement.
                    if (ManagerEngine.frameTick % 10 == 0) {
                        if (array[26] == 0) {
                            if (!handled) {
                                if (!hasMoved(array)) {
                                    if (array[4] == 1) {
                                        if (array[14] == -1) {
                                            resetUnit(array, false);
                                        }
                                        else {
                                            tryMoveTo(array, array[14], array[15] & 0x7FFFFFFF);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Entry 8 is the walk counter that moveUnit advances; setting it to 1 starts a
                    // walk without restarting one in progress, and 0 stops the unit.
                    if (facing >= 0) {
                        array[7] = facing;
                        if (array[8] == 0) {
                            array[8] = 1;
                        }
                    }
                    else {
                        array[8] = 0;
                    }
                    // Work advances every 10 ticks, counted in entry 20. The local copies energy,
                    // aggression and morale are handed to updateMood below.
                    if (ManagerEngine.frameTick % 10 == 0) {
                        int energy = array[9] >> 13 & 0x7F;
                        int aggression = array[11] >> 0 & 0x7F;
                        int morale = array[10] >> 23 & 0x7F;
                        final int state = array[4];
                        if (state == 2 || state == 4 || state == 5) {
                            switch (array[15] & 0x7FFFFFFF) {
                                // Effects appear at steps 0 and 6 and the sound at step 1; on the
                                // seventh step (entry 20 reaching 7) morale rises by 60 and the
                                // order ends, about 70 ticks in all.
                                case 2: {
                                    if (array[20] == 0 || array[20] == 6) {
                                        ManagerEngine.spawnRandom(array[0], array[1], -10, 3);
                                    }
                                    if (++array[20] > 6) {
                                        morale += 60;
                                        resetUnit(array, false);
                                        break;
                                    }
                                    if (array[20] == 1) {
                                        if (ManagerEngine.settings[3] == 1) {
                                            ManagerEngine.playSoundLater(7, 0);
                                        }
                                    }
                                    break;
                                }
                                // On the seventh step, morale and energy each rise by 30 to 49 at
                                // random.
                                case 5: {
                                    if (++array[20] > 6) {
                                        morale += 30 + ManagerEngine.randomBelow(20);
                                        energy += 30 + ManagerEngine.randomBelow(20);
                                        resetUnit(array, false);
                                        break;
                                    }
                                    if (array[20] == 1) {
                                        if (ManagerEngine.settings[3] == 1) {
                                            ManagerEngine.playSoundLater(9, 0);
                                        }
                                    }
                                    break;
                                }
                                // A fight costs 10 aggression per step and ends when both units
                                // are at 0 or below, or when the partner has left action 7.
                                case 7: {
                                    aggression -= 10;
                                    if ((aggression <= 0 && (ManagerEngine.entities[array[16]][11] >> 0 & 0x7F) <= 0) || (ManagerEngine.entities[array[16]][15] & 0x7FFFFFFF) != 0x7) {
                                        disengage(array);
                                        ManagerEngine.playEndSound();
                                        break;
                                    }
                                    ManagerEngine.spawnRandom(array[0], array[1], 0, ManagerEngine.randomBelow(4) + 10);
                                    break;
                                }
                                case 9: {
                                    // Action 9 waits until every unit on action 9 has reached room
                                    // 6, then takes five steps and sets aggression to 50.
                                    if (!ManagerEngine.meetingReady) {
                                        allWorkersArrived();
                                        break;
                                    }
                                    ++array[20];
                                    if (array[20] >= 5) {
                                        aggression = 50;
                                        resetUnit(array, false);
                                        if (ManagerEngine.settings[3] == 1) {
                                            ManagerEngine.playEndSound();
                                        }
                                        break;
                                    }
                                    ManagerEngine.spawnRandom(array[0], array[1], 0, ManagerEngine.randomBelow(4) + 10);
                                    break;
                                }
                                case 10: {
                                    // Each completed action 10 uses up 7 of food. Each other unit
                                    // on action 10 in the same room adds 3 morale per step. With
                                    // food at 0 or below, the unit loses 15 morale and stops
                                    // instead.
                                    if (ManagerEngine.food > 0) {
                                        if (++array[20] > 8) {
                                            ManagerEngine.food -= 7;
                                            energy += 60;
                                            resetUnit(array, false);
                                        }
                                        else {
                                            if (array[20] == 1) {
                                                if (ManagerEngine.settings[3] == 1) {
                                                    ManagerEngine.playSoundLater(10, 0);
                                                }
                                            }
                                            for (int j = 0; j < 160; ++j) {
                                                if (ManagerEngine.entities[j][3] == 2) {
                                                    if (ManagerEngine.entities[j] != array) {
                                                        if ((ManagerEngine.entities[j][15] & 0x7FFFFFFF) == 0xA) {
                                                            if (ManagerEngine.entities[j][21] == array[21]) {
                                                                morale += 3;
                                                                ManagerEngine.createEffect(array[0] - ManagerEngine.layoutTable[602] / 2, array[1] + 1, -(ManagerEngine.layoutTable[array[8] * 10 + 3] * 2 + ManagerEngine.layoutTable[array[8] * 10 + 3] / 2), 60, 10, 0, 0, 0, 0, 0, 90, true);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        morale -= 15;
                                        resetUnit(array, false);
                                    }
                                    if (ManagerEngine.food <= 0) {
                                        ManagerEngine.pushMessageIfDue(ManagerEngine.getText(221), 1, false);
                                    }
                                    break;
                                }
                                case 70: {
                                    // Entry 25 is the kind set by trySkill. The first four steps
                                    // only show effects at the spot and end early when the stock
                                    // is empty; the fifth finishes. Example: a stock of 100 gives
                                    // 1 + 5 = 6 points, raiseStat grants at most enough to reach
                                    // 100, and the stock then drops by 10 to 19.
                                    final int kind = array[25];
                                    if (++array[20] < 5) {
                                        for (int l = 0; l < 4; ++l) {
                                            ManagerEngine.spawnRandom((short)(ManagerEngine.flagMap[array[18] * 2 + 1] >>> 16) + ManagerEngine.randomBelow(20) - 10, (short)(ManagerEngine.flagMap[array[18] * 2 + 1] >>> 0 & 0xFFFF) + ManagerEngine.randomBelow(20) - 10 + 20, -20, ManagerEngine.randomBelow(4) + 10);
                                        }
                                        if (ManagerEngine.libraryStock[kind] <= 0) {
                                            ManagerEngine.pushMessageIfDue(ManagerEngine.getText(336), 2, false);
                                            resetUnit(array, false);
                                        }
                                        break;
                                    }
                                    final int amount = 1 + ManagerEngine.libraryStock[kind] / 20;
                                    final int experience = Math.min(100, (array[11] >> 14 & 0x7F) + 1);
                                    array[11] &= 0xFFE03FFF;
                                    array[11] |= (experience & 0x7F) << 14;
                                    final int gained = raiseStat(array, kind, amount);
                                    ManagerEngine.libraryStock[kind] -= 10 + ManagerEngine.randomBelow(10);
                                    ManagerEngine.pushMessage(ManagerEngine.replaceFirst(ManagerEngine.replaceFirst(ManagerEngine.replaceFirst(ManagerEngine.getText(55), "<n>", ManagerEngine.getFullName(array[9] >> 1 & 0xFFF)), "<g>", ManagerEngine.getKindName(kind)), "<v>", String.valueOf(gained)));
                                    if (ManagerEngine.libraryStock[kind] <= 0) {
                                        ManagerEngine.libraryStock[kind] = 0;
                                        ManagerEngine.pushMessageIfDue(ManagerEngine.getText(335), 2, true);
                                    }
                                    resetUnit(array, false);
                                    break;
                                }
                                case 80:
                                case 81: {
                                    // The first four steps show effects, with the sound at step 1.
                                    // The fifth raises bits 20 to 26 of entry 9 (action 80) or
                                    // bits 0 to 6 of entry 10 (action 81) by 10, up to 100, and
                                    // spends 5000 or 15000.
                                    ++array[20];
                                    if (array[20] == 1 || array[20] == 4) {
                                        ManagerEngine.spawnRandom(array[0], array[1], -10, 3);
                                    }
                                    for (int k = 0; k < 6; ++k) {
                                        ManagerEngine.spawnRandom((short)(ManagerEngine.flagMap[array[18] * 2 + 1] >>> 16) + ManagerEngine.randomBelow(10) - 5, (short)(ManagerEngine.flagMap[array[18] * 2 + 1] >>> 0 & 0xFFFF) + ManagerEngine.randomBelow(10) - 5, 0, ManagerEngine.randomBelow(4) + 10);
                                    }
                                    if (array[20] >= 5) {
                                        if ((array[15] & 0x7FFFFFFF) == 80) {
                                            final int value = Math.min(100, (array[9] >> 20 & 0x7F) + 10);
                                            array[9] &= 0xF80FFFFF;
                                            array[9] |= (value & 0x7F) << 20;
                                            ManagerEngine.spend(5000);
                                        }
                                        else {
                                            final int value = Math.min(100, (array[10] & 0x7F) + 10);
                                            array[10] &= 0xFFFFFF80;
                                            array[10] |= (value & 0x7F) << 0;
                                            ManagerEngine.spend(15000);
                                        }
                                        resetUnit(array, false);
                                        break;
                                    }
                                    if (array[20] == 1) {
                                        if (ManagerEngine.settings[3] == 1) {
                                            ManagerEngine.playSoundLater(8, 0);
                                        }
                                    }
                                    break;
                                }
                            }
                            // While working, the value from computePay is stored every ten ticks
                            // in bits 7 to 22 of entry 10, cut to 16 bits.
                            final int pay = ManagerEngine.computePay(array);
                            array[10] &= 0xFF80007F;
                            array[10] |= (pay & 0xFFFF) << 7;
                        }
                        // Runs for every kind 2 unit, working or not, with the values changed by
                        // the work step above.
                        ManagerEngine.updateMood(array, energy, aggression, morale);
                        // These are read again because updateMood may have changed the
                        // stored fields, and the checks below go by the stored values.
                        energy = (array[9] >> 13 & 0x7F);
                        morale = (array[10] >> 23 & 0x7F);
                        // During a session, members of the current team not on action 82 are sent
                        // to the team room when their entry 11 field is at least 20 and the room
                        // is at status 7. Below 20 they get a message, keyed 4 to 7 by member
                        // position. A unit on action 82 whose field drops below 20 loses its order
                        // unless the player gave it.
                        if (ManagerEngine.currentUnit >= 0 && ManagerEngine.sessionRunning && ManagerEngine.flags[ManagerEngine.currentUnit]) {
                            boolean b = false;
                            if ((array[15] & 0x7FFFFFFF) != 0x52) {
                                if (ManagerEngine.getObject(ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 2]) == array || ManagerEngine.getObject(ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 3]) == array || ManagerEngine.getObject(ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 4]) == array || ManagerEngine.getObject(ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 5]) == array) {
                                    if ((array[11] >> 0 & 0x7F) >= 20 && ManagerEngine.entityStates[ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 0]][2] == 7) {
                                        trySkillIfAllowed(array, ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 0], 82);
                                    }
                                    else if ((array[11] >> 0 & 0x7F) < 20) {
                                        b = true;
                                    }
                                }
                            }
                            else if ((array[11] >> 0 & 0x7F) < 20) {
                                resetUnit(array, true);
                            }
                            if (b) {
                                for (int member = 2; member <= 5; ++member) {
                                    final int[] object = ManagerEngine.getObject(ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + member]);
                                    if (object == array) {
                                        ManagerEngine.pushMessageIfDue(ManagerEngine.replaceFirst(ManagerEngine.getText(307), "<name>", ManagerEngine.getFullName(object[9] >> 1 & 0xFFF)), member - 2 + 4, false);
                                    }
                                }
                            }
                        }
                        if (ManagerEngine.food > 0) {
                            // A tired unit (energy below 20, or below 40 when idle) tries room 2
                            // for action 10, then room 6 for action 5. This only happens while
                            // food is positive.
                            if (energy < 20 || (array[4] == 0 && energy < 40)) {
                                if (!trySkillIfAllowed(array, 2, 10)) {
                                    trySkillIfAllowed(array, 6, 5);
                                }
                            }
                        }
                        // Low morale sends the unit to room 4 on action 2, or to room 6 on action
                        // 5 if that fails, unless it is already on one of them.
                        if ((array[10] >> 23 & 0x7F) < 50) {
                            if ((array[15] & 0x7FFFFFFF) != 5) {
                                if ((array[15] & 0x7FFFFFFF) != 2) {
                                    if (!trySkillIfAllowed(array, 4, 2)) {
                                        trySkillIfAllowed(array, 6, 5);
                                    }
                                }
                            }
                        }
                        // The field is 7 bits, so values from 105 to 127 start a search for a
                        // partner on action 7.
                        if ((array[11] >> 0 & 0x7F) >= 105) {
                            seekTarget(array, 7);
                        }
                        // A unit with no morale left may go: every 300 ticks, fire is called when
                        // randomNonNegative gives one of 10 of the 128 low values and the unit is
                        // on no team in a running session. For any unit but the player, the break
                        // ends its turn without the door check below, whether or not fire was
                        // called.
                        if (morale <= 0) {
                            if (ManagerEngine.frameTick % 300 == 0) {
                                if ((ManagerEngine.randomNonNegative() & 0x7F) < 10) {
                                    if (array != ManagerEngine.blankRecord) {
                                        boolean free = true;
                                        if (ManagerEngine.sessionRunning) {
                                            for (int slot = 0; slot < 10; ++slot) {
                                                if (ManagerEngine.getObject(ManagerEngine.slots2[slot * 7 + 2]) == array || ManagerEngine.getObject(ManagerEngine.slots2[slot * 7 + 3]) == array || ManagerEngine.getObject(ManagerEngine.slots2[slot * 7 + 4]) == array || ManagerEngine.getObject(ManagerEngine.slots2[slot * 7 + 5]) == array) {
                                                    free = false;
                                                }
                                            }
                                        }
                                        if (free) {
                                            ManagerEngine.pushMessage(ManagerEngine.replaceFirst(ManagerEngine.getText(56), "<name>", ManagerEngine.getFullName(array[9] >> 1 & 0xFFF)));
                                            ManagerEngine.fire(array[12]);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // units of kind 2 fall through so they also count for the exit check
                case 1: {
                    final int x = array[0];
                    final int y = array[1];
                    // Kind 1 objects emit an effect every 8 ticks when randomBelow(2) gives 0,
                    // except when facing 2, with the offset mirrored for facing 3. During a
                    // session, a current team member at status 7 with 20 or more in its entry 11
                    // field gets action 82 and the team room directly, without a route or a state
                    // change.
                    if (array[3] == 1) {
                        if ((ManagerEngine.frameTick & 0x7) == 0x0) {
                            if (ManagerEngine.randomBelow(2) == 0) {
                                final int direction = array[7];
                                int offset = 5;
                                if (direction != 2) {
                                    if (direction == 3) {
                                        offset = -5;
                                    }
                                    ManagerEngine.createEffect(x + offset, y + 1, -14, 4, 12, 3, 0, 0, -1, 1, 0, false);
                                }
                            }
                        }
                        if (ManagerEngine.sessionRunning) {
                            if (ManagerEngine.currentUnit >= 0) {
                                if (array[15] >>> 31 != 1) {
                                    if ((array[15] & 0x7FFFFFFF) != 0x52) {
                                        if (ManagerEngine.entityStates[ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 0]][2] == 7) {
                                            if (ManagerEngine.getObject(ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 2]) == array || ManagerEngine.getObject(ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 3]) == array || ManagerEngine.getObject(ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 4]) == array || ManagerEngine.getObject(ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 5]) == array) {
                                                if ((array[11] >> 0 & 0x7F) >= 20) {
                                                    array[15] = 82;
                                                    array[14] = ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 0];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A unit within 12 pixels of the checked door's centre keeps it from being
                    // closed this tick. Bits 24 to 31 and 16 to 23 of entityFlags hold the door's
                    // tile x and y, so door tile (5, 3) is centred at (66, 42).
                    if (ManagerEngine.doorEmpty) {
                        if (ManagerEngine.withinBox(x, y, (ManagerEngine.entityFlags[door] >> 24) * 12 + 6, (ManagerEngine.entityFlags[door] >> 16 & 0xFF) * 12 + 6, 12)) {
                            ManagerEngine.doorEmpty = false;
                        }
                    }
                    break;
                }
                case 3: {
                    // Entry 5 is a lifetime in ticks: a value of 2 lives two more ticks and is
                    // removed on the third, and a negative value is removed at once. Entry 6 sets
                    // how often entry 7 advances and entry 8 how often entries 9 to 11 are added
                    // to the position; 0 turns either off.
                    if (array[5] >= 0) {
                        --array[5];
                    }
                    if (array[5] >= 0) {
                        if (array[6] != 0) {
                            if (ManagerEngine.frameTick % array[6] == 0) {
                                ++array[7];
                            }
                        }
                        if (array[8] != 0) {
                            if (ManagerEngine.frameTick % array[8] == 0) {
                                array[0] += array[9];
                                array[1] += array[10];
                                array[2] += array[11];
                            }
                        }
                        break;
                    }
                    ManagerEngine.resetObject(array);
                    break;
                }
            }
        }
        if (ManagerEngine.doorEmpty) {
            ManagerEngine.entityFlags[door] &= 0xFFFFFFFE;
            ManagerEngine.closeDoor(door);
        }
    }
    
    /**
     * Every ten ticks lastCommand rises and the player's mood is updated from its stored fields. A
     * player order (top bit of entry 15) keeps entry 3 at 2, so updateWorld drives the player.
     * With entry 3 at 1 the keys steer it, except during action 7 or when action 82 hands control
     * over.
     */
    public static final void updatePlayer(final int keys) {
        if (ManagerEngine.frameTick % 10 == 0) {
            ++ManagerEngine.lastCommand;
            ManagerEngine.updateMood(ManagerEngine.blankRecord, ManagerEngine.blankRecord[9] >> 13 & 0x7F, ManagerEngine.blankRecord[11] >> 0 & 0x7F, ManagerEngine.blankRecord[10] >> 23 & 0x7F);
        }
        if (ManagerEngine.blankRecord[15] >>> 31 == 1) {
            ManagerEngine.blankRecord[3] = 2;
        }
        if (ManagerEngine.blankRecord[3] == 1) {
            switch (ManagerEngine.blankRecord[15] & 0x7FFFFFFF) {
                case 7: {
                    return;
                }
                case 82: {
                    // When the player is on action 82 in the team's room and the team is at work,
                    // control passes to updateWorld. Entry 15 is cleared so the lower-code test in
                    // trySkillIfAllowed lets action 82 start, and the player-order bit is set
                    // afterwards. currentUnit must be 0 or more here.
                    if (ManagerEngine.blankRecord[21] == ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 0]) {
                        if (ManagerEngine.isTeamAtWork()) {
                            if (ManagerEngine.lastCommand > 5) {
                                ManagerEngine.lastCommand = 0;
                            }
                            ManagerEngine.blankRecord[3] = 2;
                            ManagerEngine.blankRecord[15] = 0;
                            trySkillIfAllowed(ManagerEngine.blankRecord, ManagerEngine.slots2[ManagerEngine.currentUnit * 7 + 0], 82);
                            ManagerEngine.blankRecord[15] |= Integer.MIN_VALUE;
                            return;
                        }
                        break;
                    }
                    break;
                }
            }
            // No keys stops walking; any key sets state 0, faces the key's direction and starts
            // the walk counter if it was stopped.
            if (keys == 0) {
                ManagerEngine.blankRecord[8] = 0;
            }
            else {
                ManagerEngine.blankRecord[4] = 0;
                ManagerEngine.blankRecord[7] = keyToFacing(keys);
                if (ManagerEngine.blankRecord[8] == 0) {
                    ManagerEngine.blankRecord[8] = 1;
                }
            }
        }
    }
    
    /**
     * Kind 1 objects move 3 pixels per call and kind 2 units 2.
     */
    public static final void moveUnits() {
        for (int i = 0; i < 160; ++i) {
            switch (ManagerEngine.entities[i][3]) {
                case 1: {
                    moveUnit(ManagerEngine.entities[i], 3);
                    break;
                }
                case 2: {
                    moveUnit(ManagerEngine.entities[i], 2);
                    break;
                }
            }
        }
    }
    
    /**
     * Moves a walking unit one step of speed pixels in its facing, kept inside the map. Points 4
     * pixels left and right of the new position are probed. With both free the unit moves
     * straight, with one free it slides toward that side, and with neither it stays. Door tiles
     * are flagged when entered, and entry 21, the unit's room, is updated when it leaves a door
     * tile up or down.
     */
    public static final void moveUnit(final int[] array, final int speed) {
        int x = array[0];
        int y = array[1];
        final int direction = array[7];
        if (array[8] <= 0) {
            return;
        }
        // The walk counter in entry 8 cycles from 1 to 4 on ticks where tickIndex is 0.
        if (ManagerEngine.tickIndex == 0 && ++array[8] > 4) {
            array[8] = 1;
        }
        switch (direction) {
            case 2: {
                y = ((array[1] - speed < 0) ? 0 : (array[1] - speed));
                break;
            }
            case 0: {
                // The limit is mapHeight * 12 - 1. Example: with 16 rows, y at 191 and speed 2,
                // 193 passes 192, so y becomes 191.
                y = ((array[1] + speed > ManagerEngine.mapHeight * 12) ? (ManagerEngine.mapHeight * 12 - 1) : (array[1] + speed));
                break;
            }
            case 1: {
                x = ((array[0] + speed > ManagerEngine.mapWidth * 12) ? (ManagerEngine.mapWidth * 12 - 1) : (array[0] + speed));
                break;
            }
            case 3: {
                x = ((array[0] - speed < 0) ? 0 : (array[0] - speed));
                break;
            }
        }
        final boolean leftFree = ManagerEngine.isTilePassable(x - 4, y, array) && ManagerEngine.findEntityAt(x - 4, y) == -1;
        final boolean rightFree = ManagerEngine.isTilePassable(x + 4, y, array) && ManagerEngine.findEntityAt(x + 4, y) == -1;
        if (leftFree || rightFree) {
            // slide sideways when only one side is free
            if (!rightFree) {
                y = array[1];
                if (direction == 2 || direction == 0) {
                    array[7] = 3;
                }
                x -= speed;
            }
            else if (!leftFree) {
                y = array[1];
                if (direction == 2 || direction == 0) {
                    array[7] = 1;
                }
                x += speed;
            }
            // Stepping onto a door tile flags the door. Only the player triggers openDoor, and only
            // on a step made while the flag is clear.
            if ((ManagerEngine.neighbors[y / 12 * ManagerEngine.mapWidth + x / 12] & 0xF) == 0x3) {
                if (ManagerEngine.areTilesDifferent(array[0], array[1], x, y)) {
                    final int door = ManagerEngine.neighbors[y / 12 * ManagerEngine.mapWidth + x / 12] >>> 4 & 0x7F;
                    if (!ManagerEngine.isDoorFlagged(door)) {
                        if (array == ManagerEngine.blankRecord) {
                            ManagerEngine.openDoor(door);
                        }
                    }
                    ManagerEngine.flagDoor(door);
                }
            }
            // Leaving a door tile moving up (facing 2) enters the room in bits 12 to 15 of the
            // door's entityFlags, and moving down (facing 0) the room in bits 8 to 11; leaving
            // sideways keeps entry 21. The player entering room 7 triggers event 420.
            if ((ManagerEngine.neighbors[array[1] / 12 * ManagerEngine.mapWidth + array[0] / 12] & 0xF) == 0x3) {
                if (ManagerEngine.areTilesDifferent(array[0], array[1], x, y)) {
                    final int door = ManagerEngine.neighbors[array[1] / 12 * ManagerEngine.mapWidth + array[0] / 12] >>> 4 & 0x7F;
                    int room = -1;
                    switch (array[7]) {
                        case 2: {
                            room = (ManagerEngine.entityFlags[door] >> 12 & 0xF);
                            break;
                        }
                        case 0: {
                            room = (ManagerEngine.entityFlags[door] >> 8 & 0xF);
                            break;
                        }
                    }
                    if (room >= 0) {
                        array[21] = room;
                        if (room == 7) {
                            if (array == ManagerEngine.blankRecord) {
                                ManagerEngine.triggerEvent(420);
                            }
                        }
                    }
                    // Only the unit held in cameraTarget announces rooms. Slot 0 shows the room name
                    // for 20 frames, with the room's level as the icon count (none for room 0),
                    // and slot 1 is cleared.
                    if (ManagerEngine.cameraTarget == array) {
                        // A unit on action 82 is announced unless it has reached its target room.
                        // Slot 1 gets text 346 followed by ": 5" only when the room entered is not
                        // room 0 and is at status 1.
                        if ((array[15] & 0x7FFFFFFF) != 0x52 || array[21] != array[14]) {
                            queueMessage(ManagerEngine.roomNames[array[21]], 20, (array[21] != 0) ? ManagerEngine.entityStates[array[21]][5] : 0, 2, 0);
                            clearMessageSlot(1);
                            if (room != 0) {
                                if (ManagerEngine.entityStates[room][2] == 1) {
                                    queueMessage(ManagerEngine.getText(346) + ": " + "5", 20, 0, 0, 1);
                                }
                            }
                        }
                    }
                }
            }
            // The position is written only when at least one side was free.
            array[0] = x;
            array[1] = y;
        }
    }
    
    /**
     * Raises a stat by amount without going past 100 and returns the increase. Example: at 97, an
     * amount of 6 gives 3 and leaves the stat at 100.
     */
    public static final int raiseStat(final int[] array, final int stat, final int amount) {
        final int current = getStat(array, stat);
        int gained;
        if (current + amount > 100) {
            gained = 100 - current;
        }
        else {
            gained = amount;
        }
        setStat(array, stat, current + gained);
        return gained;
    }
    
    /**
     * Stat 0 is bits 21 to 27 of entry 11. Stats 1 to 4 are entry 22 and stats 5 to 8 entry 23, at
     * bit offsets 0, 7, 14 and 21. Stat 9 is bits 0 to 6 of entry 24. Values are clamped to 0 to
     * 100, and other stat numbers change nothing.
     */
    public static final void setStat(final int[] array, final int stat, final int value) {
        // stats are packed as 7-bit fields into entries 11 and 22 to 24
        final int clamped = Math.min(100, Math.max(0, value));
        switch (stat) {
            case 8: {
                array[23] &= 0xF01FFFFF;
                array[23] |= (clamped & 0x7F) << 21;
                break;
            }
            case 7: {
                array[23] &= 0xFFE03FFF;
                array[23] |= (clamped & 0x7F) << 14;
                break;
            }
            case 6: {
                array[23] &= 0xFFFFC07F;
                array[23] |= (clamped & 0x7F) << 7;
                break;
            }
            case 5: {
                array[23] &= 0xFFFFFF80;
                array[23] |= (clamped & 0x7F) << 0;
                break;
            }
            case 4: {
                array[22] &= 0xF01FFFFF;
                array[22] |= (clamped & 0x7F) << 21;
                break;
            }
            case 3: {
                array[22] &= 0xFFE03FFF;
                array[22] |= (clamped & 0x7F) << 14;
                break;
            }
            case 2: {
                array[22] &= 0xFFFFC07F;
                array[22] |= (clamped & 0x7F) << 7;
                break;
            }
            case 1: {
                array[22] &= 0xFFFFFF80;
                array[22] |= (clamped & 0x7F) << 0;
                break;
            }
            case 0: {
                array[11] &= 0xF01FFFFF;
                array[11] |= (clamped & 0x7F) << 21;
                break;
            }
            case 9: {
                array[24] &= 0xFFFFFF80;
                array[24] |= (clamped & 0x7F) << 0;
                break;
            }
        }
    }
    
    /**
     * Reads a stat in the layout setStat writes; an unknown stat number gives 0.
     */
    public static final int getStat(final int[] array, final int stat) {
        int value = 0;
        switch (stat) {
            case 8: {
                value = (array[23] >> 21 & 0x7F);
                break;
            }
            case 7: {
                value = (array[23] >> 14 & 0x7F);
                break;
            }
            case 6: {
                value = (array[23] >> 7 & 0x7F);
                break;
            }
            case 5: {
                value = (array[23] >> 0 & 0x7F);
                break;
            }
            case 4: {
                value = (array[22] >> 21 & 0x7F);
                break;
            }
            case 3: {
                value = (array[22] >> 14 & 0x7F);
                break;
            }
            case 2: {
                value = (array[22] >> 7 & 0x7F);
                break;
            }
            case 1: {
                value = (array[22] >> 0 & 0x7F);
                break;
            }
            case 0: {
                value = (array[11] >> 21 & 0x7F);
                break;
            }
            case 9: {
                value = (array[24] >> 0 & 0x7F);
                break;
            }
        }
        return value;
    }
    
    /**
     * Ignored; drawing uses the fixed 176 by 220 screen.
     */
    public void sizeChanged(final int width, final int height) {
    }
    
    /**
     * The engine is kept in a static field, so every Board uses the engine given most recently;
     * full-screen mode gives the canvas the whole display.
     */
    public Board(final ManagerEngine eng) {
        Board.engine = eng;
        this.setFullScreenMode(true);
    }
    
    /**
     * Schedules pendingCommand to run after delayMs milliseconds of frames; while it waits, key
     * input is held back.
     */
    public void setPendingAction(final int delayMs, final int pendingCommand, final boolean pendingFlag) {
        this.delayMs = delayMs;
        this.pendingCommand = pendingCommand;
        this.pendingFlag = pendingFlag;
    }
    
    /**
     * Starts a loop thread when none exists or the previous loop has stopped; otherwise the call
     * does nothing. Passing false for running still runs one frame, since run tests the flag after
     * the first tick.
     */
    public void startLoop(final boolean running, final boolean flag) {
        if (loopThread == null || !Board.running) {
            Board.running = running;
            (Board.loopThread = new Thread(this)).start();
        }
    }
    
    /**
     * Runs on both show and hide. When screenActive is set, all sound stops, and without level
     * data hudPending is set, which keeps drawMessages from drawing.
     */
    public static void syncScreenState() {
        if (Board.screenActive) {
            SoundManager.stopAll();
            if (ManagerEngine.levelData == null) {
                ManagerEngine.hudPending = true;
            }
        }
    }
    
    /**
     * Графический вывод.
     */
    public void paint(final Graphics graphics) {
        engine.renderFrame(graphics);
    }
    
    /**
     * Обработчик нажатия.
     */
    protected void keyPressed(final int keyCode) {
        // During a delay, a key press only cuts the remaining time to 1 ms, so the pending command
        // fires on the next frame instead of the key being handled. The lock matches the one run
        // takes when it subtracts.
        synchronized (this) {
            if (delayMs > 0) {
                delayMs = 1;
                return;
            }
        }
        engine.handleKeyPress(keyCode);
    }
    
    /**
     * Обработчик повторного нажатия.
     */
    protected void keyRepeated(final int keyCode) {
    }
    
    /**
     * Обработчик отжатия.
     */
    protected void keyReleased(final int keyCode) {
        // Releases during a delay are dropped.
        if (delayMs <= 0) {
            engine.handleKeyRelease(keyCode);
        }
    }
    
    public void hideNotify() {
        syncScreenState();
    }
    
    public void showNotify() {
        syncScreenState();
    }
    
    /**
     * Each frame runs one game tick, paints at once with serviceRepaints and then sleeps so that a
     * frame lasts at least 120 ms. Example: a tick and paint taking 40 ms leave an 80 ms sleep.
     */
    public void run() {
        do {
            engine.runGameTick();
            this.repaint();
            this.serviceRepaints();
            Board.frameTime = System.currentTimeMillis();
            final long elapsed = Board.frameTime - lastFrameTime;
            if (elapsed < 120L) {
                try {
                    Thread.sleep(120L - elapsed);
                }
                catch (Exception ex) {}
            }
            // frameLength runs from the end of the previous frame, sleep included. A frame of 1000
            // ms or more does not count against the delay, and the first frame falls in that case
            // since lastFrameTime starts at 0. Example: a delay of 500 with 120 ms frames runs out
            // on the fifth frame.
            final long frameLength = System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            if (delayMs > 0 && frameLength > 0L) {
                if (frameLength < 1000L) {
                    // The key thread may shorten the delay meanwhile, so this takes the same lock.
                    synchronized (this) {
                        delayMs -= (int)frameLength;
                    }
                    if (delayMs <= 0) {
                        delayMs = 0;
                        if ((pendingCommand & 0x400) != 0x0) {
                            ManagerEngine.startLevelMode(pendingCommand & 0x3FF, pendingFlag);
                        }
                        else {
                            ManagerEngine.executeCommand(pendingCommand, 0, 0, 0);
                        }
                    }
                }
            }
        } while (Board.running && Board.loopThread == Thread.currentThread());
    }
    
}// end Board class
