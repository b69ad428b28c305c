/**
 * Keeps the objects of the current map, chosen by MainCanvas.mapIndex among five slots, as 17-byte
 * records that become Cars only while near the 176x208 view. loadLevel stores the records and
 * their bounding boxes. updateAll spawns a pooled Car when an object's box meets the view, ticks
 * it and writes distant ones back to their records, then moveCamera follows the object at
 * MainCanvas.playerIndex. saveState snapshots or restores the records, and reset returns the map
 * to its loaded bytes.
 */
public class Level {
    /**
     * Per map, the Car at each object index, or null while the object lives only in its record.
     */
    static Car[][] levelObjects;

    /**
     * Reused Cars; poolIds and inUse run parallel to it, giving each slot's object index and
     * whether the slot is taken.
     */
    static Car[] pool = new Car[100];

    static Car player;

    static Sprite[] sprites;

    static short[] poolIds = new short[100];

    static byte[][] records;

    static byte[][] initialRecords;

    static int cameraX = 0;

    static int cameraY = 0;

    static int[] objectCount;

    static int[][] recordOffsets;

    /**
     * Per map, four values per object from record bytes 9 to 16; isVisible treats entries 0 and 1
     * as the top-left corner and 2 and 3 as the bottom-right.
     */
    static int[][][] objectBoxes;

    /**
     * Frames of shake left; Y moves -8 on even counts and +8 on odd ones, so an even count ends
     * with no net offset.
     */
    static int shake = 0;

    static boolean[] inUse = new boolean[100];

    static byte[][] savedRecords;

    /**
     * Returns the first free slot, tagged with object index i and reset; null when all 100 slots
     * are taken.
     */
    static Car allocate(int i) {
        for (int j = 0; j < 100; j++) {
            if (!inUse[j]) {
                poolIds[j] = (short) i;
                inUse[j] = true;
                pool[j].reset();
                return pool[j];
            }

        }

        return null;
    }

    /**
     * Walks objects from the highest index down, spawning visible ones that have no Car, writing
     * back and freeing unseen ones, and ticking the rest; the camera moves last so it follows this
     * frame's positions.
     */
    public void updateAll() {
        int cL = MainCanvas.mapIndex;

        for (int i = objectCount[cL] - 1; i >= 0; i--) {
            Car car = levelObjects[cL][i];
            if (isVisible(cameraX, cameraY, i)) {
                if (car == null) {
                    car = spawn(i);
                }
            } else if (car != null && !car.flags[2] && i > 3 && !car.equals(player)) {
                // Reached only for an object past index 3, without flags[2] and not the player;
                // continue skips ticking it.
                removeObject(i);
                continue;
            }
            if (car != null) {
                car.tick(cameraX, cameraY);
            }
        }
        moveCamera(false, levelObjects[cL][MainCanvas.playerIndex]);
    }

    /**
     * Fills the static pool; allocate resets these entries, so a Level must exist before any
     * spawn.
     */
    public Level() {
        for (int i = 0; i < 100; i++) {
            pool[i] = new Car();
            poolIds[i] = -1;
            inUse[i] = false;
        }
    }

    /**
     * Frees the first slot tagged i; the tag stays until allocate reuses the slot, and an i no
     * slot carries changes nothing.
     */
    static void release(int i) {
        for (int j = 0; j < 100; j++) {
            if (poolIds[j] == i) {
                inUse[j] = false;
                pool[j].reset();
                return;
            }

        }
    }

    /**
     * Aims to place the car at (88, 104), the centre of the 176x208 view, shifted by its cameraLeadX
     * and cameraLeadY. Positions carry 8 fraction bits, so posX 0x6400 is pixel 100.
     */
    static void moveCamera(boolean flag, Car car) {
        int i = -1;
        int j = -1;

        if (i == -1) {
            // With the car at pixel 100, cameraLeadX 0 and cameraX 0, the camera must move i = 100
            // - 88 = 12.
            int k = (car.posX >> 8) - 88;
            int l = (car.posY >> 8)- 104;
            i = k + (car.cameraLeadX- cameraX);
            j = l + (car.cameraLeadY- cameraY);
        }

        // reset passes true to jump at once; otherwise the step is limited by the car's speed in
        // whole pixels, and a paused car freezes both the camera and the shake countdown.
        if (flag) {
            MainCanvas.needRedraw = true;
            cameraX += i;
            cameraY += j;
        } else if (!car.paused) {
            cameraX += clampDelta(i, car.speedX >> 8);
            cameraY += clampDelta(j, car.speedY >> 8);

            if (shake > 0) {
                cameraY += shake % 2 != 1 ? -8 : 8;
                shake--;
            }
        }
        int cL = MainCanvas.mapIndex;
        // keep the 176x208 view inside the map
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > MainCanvas.mapWidth * MainCanvas.tileWidth  - 176) {
            cameraX = MainCanvas.mapWidth * MainCanvas.tileWidth  - 176;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > MainCanvas.mapHeight * MainCanvas.tileHeight - 208) {
            cameraY = MainCanvas.mapHeight * MainCanvas.tileHeight - 208;
        }
    }

    /**
     * Turns gap i into a step under speed j. A gap no larger than the speed is returned whole;
     * otherwise a speed pointing the same way is taken off, the rest becomes 1, 2 or 4 pixels, and
     * the speed is added back when its sign matches the step: i = 40, j = 3 gives 37, then 4, then
     * 7, while i = -40, j = 3 gives -4.
     */
    private static int clampDelta(int i, int j) {
        if (Math.abs(i) > Math.abs(j)) {
            if (j != 0 && i / j > 0) {

                i -= j;
            }

            if (i > 0) {
                if (i < 8) {
                    i = 1;
                } else if (i < 32) {
                    i = 2;
                } else {
                    i = 4;
                }
                if (j > 0) {
                    i += j;
                }
            } else {
                if (i > -8) {
                    i = -1;
                } else if (i > -32) {
                    i = -2;
                } else {
                    i = -4;
                }
                if (j < 0) {
                    i += j;
                }
            }
        }
        return i;
    }

    static boolean isHitByShot(Car car) {
        int j = MainCanvas.mapIndex;

        for (int i = objectCount[j] - 1; i >= 0; i--) {
            Car car2 = levelObjects[j][i];
            if (car2 != null && car2.flags[3] && car2.kind == 9 && car.collidesWith(car2)) {
                return true;
            }
        }
        return false;
    }

    static Car spawn(int i) {
        int j = MainCanvas.mapIndex;

        Car car = allocate(i);

        levelObjects[j][i] = car;
        car.loadState(records[j], recordOffsets[j][i]);
        return car;
    }

    /**
     * Searches from the highest index for an object other than car, with flags[3] set and kind 0,
     * 1 or 2, that car overlaps; null if none.
     */
    static Car findTouchingObject(Car car) {
        int j = MainCanvas.mapIndex;

        for (int i = objectCount[j] - 1; i >= 0; i--) {

            Car car3 = levelObjects[j][i];
            if (car3 != null && (car3).flags[3]
                    && car3 != car) {

                if (((car3).kind == 2 || (car3).kind == 0 || (car3).kind == 1) && car.overlapsWith(car3)) {
                    return car3;
                }
            }

        }

        return null;
    }

    static {
        levelObjects = new Car[5][];
        player = new Car();
        objectCount = new int[5];
        records = new byte[5][];
        initialRecords = new byte[5][];
        savedRecords = new byte[5][];
        recordOffsets = new int[5][];
        objectBoxes = new int[5][][];
    }

    /**
     * Stores the first j bytes of is as the map's records and always returns 0; j = 170 gives 10
     * objects, and bytes past the last whole record are never read as one.
     */
    public int loadLevel(byte[] is, int j) {

        int cL = MainCanvas.mapIndex;

        initialRecords[cL] = new byte[j];
        savedRecords[cL]= new byte[j];

        records[cL] = new byte[j];

        System.arraycopy(is, 0, records[cL], 0, j);

        System.arraycopy(records[cL], 0, initialRecords[cL], 0, j);

        // each object record is 17 bytes; bytes 9..16 hold its bounding box
        objectCount[cL] = j / 17;
        recordOffsets[cL] = new int[objectCount[cL]];
        objectBoxes[cL] = new int[objectCount[cL]][];
        levelObjects[cL] = new Car[objectCount[cL]];
        int k = 0;

        // recordOffsets holds the record's byte offset, i1 * 17.
        for (int i1 = 0; i1 < objectCount[cL]; i1++) {
            recordOffsets[cL][i1] = k;
            // The first four objects always exist. Records starting with 2 get persistent 1 and
            // survive clearTransient and restores.
            if (i1 < 4) {
                levelObjects[cL][i1] = new Car();
            } else if (records[cL][i1 * 17] == 2) {
                levelObjects[cL][i1] = new Car();
                levelObjects[cL][i1].persistent = 1;
            }

            objectBoxes[cL][i1] = new int[4];
            objectBoxes[cL][i1][0] = MainCanvas.readUnsignedShort(records[cL], k + 9);
            objectBoxes[cL][i1][1] = MainCanvas.readUnsignedShort(records[cL], k + 11);
            objectBoxes[cL][i1][2] = MainCanvas.readUnsignedShort(records[cL], k + 13);
            objectBoxes[cL][i1][3] = MainCanvas.readUnsignedShort(records[cL], k + 15);
            k += 17;
        }

        return 0;
    }

    /**
     * Rebinds sprite images, refills records and savedRecords from initialRecords, reloads every
     * present Car, spawns visible objects and jumps the camera; objects 0 and 1 must exist, which
     * loadLevel ensures when a map has at least two records.
     */
    public void reset() {
        int i = MainCanvas.mapIndex;
        for (int j = 0; j < sprites.length; j++) {
            sprites[j].selectImage();
        }
        System.arraycopy(initialRecords[i], 0, records[i], 0, initialRecords[i].length);

        System.arraycopy(initialRecords[i], 0, savedRecords[i], 0, initialRecords[i].length);

        levelObjects[i][0].reset();
        levelObjects[i][1].reset();

        for (int k = 0; k < objectCount[i]; k++) {
            Car car = levelObjects[i][k];
            if (car != null) {
                car.loadState(records[i], recordOffsets[i][k]);
            }
        }
        for (int l = 0; l < objectCount[i]; l++) {
            if (isVisible(cameraX, cameraY, l) && levelObjects[i][l] == null) {
                spawn(l);
            }
        }
        moveCamera(true, levelObjects[i][MainCanvas.playerIndex]);
        levelObjects[i][0].moveStep(true);
        levelObjects[i][1].moveStep(true);
    }

    /**
     * Overlap test with inclusive edges, (i, j) being the view's top-left: a box from x 200 to 260
     * is seen at i = 30, since 30 + 176 = 206 reaches 200, but not at i = 20.
     */
    public boolean isVisible(int i, int j, int k) {
        int l = MainCanvas.mapIndex;
        if (i <= objectBoxes[l][k][2] && j <= objectBoxes[l][k][3]) {
            if (i + 176 >= objectBoxes[l][k][0] && j + 208 >= objectBoxes[l][k][1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops sprite images, nulls non-persistent objects past index 3 and frees every pool slot;
     * reset rebinds the images.
     */
    public void clearTransient() {
        int cL = MainCanvas.mapIndex;
        int i;
        if (sprites != null) {
            for (i = 0; i < sprites.length; i++) {
                sprites[i].image = null;
            }
        }
        if (levelObjects[cL] != null) {
            for (i = 0; i < objectCount[cL]; i++) {
                if (levelObjects[cL][i] != null) {
                    if (i > 3 && levelObjects[cL][i].persistent == 0) {
                        levelObjects[cL][i] = null;
                    }
                }
            }
        }
        for (i = 0; i < 100; i++) {
            poolIds[i] = -1;
            inUse[i] = false;
        }
    }

    /**
     * save writes live objects into records and snapshots them. Otherwise the snapshot is copied
     * back and non-persistent objects past index 3 are dropped.
     */
    static void saveState(boolean save) {
        int cL = MainCanvas.mapIndex;
        if (save) {
            if (player !=null){
                player.flags[3] = false;
            }
            for (int j = 0; j < objectCount[cL]; j++) {
                if (levelObjects[cL][j] != null) {
                    levelObjects[cL][j].saveState(records[cL], recordOffsets[cL][j]);
                }
            }
            System.arraycopy(records[cL], 0, savedRecords[cL], 0, records[cL].length);
        }else {
            System.arraycopy(savedRecords[cL], 0, records[cL], 0, records[cL].length);
            for (int i = 0; i < objectCount[cL]; i++) {
                if ((levelObjects[cL][i] != null) && !levelObjects[cL][i].equals(levelObjects)) {
                    if (i > 3) {
                        if (levelObjects[cL][i].persistent == 0) {
                            levelObjects[cL][i] = null;
                            release(i);
                        }
                    }
                }
            }
            if (player != null) {
                player.flags[3] = false;
            }
        }
    }

    /**
     * Lower indices are drawn last and so land on top; only Cars with flags[3] set are drawn.
     */
    public void paint() {
        int cL = MainCanvas.mapIndex;
        for (int j = objectCount[cL] - 1; j >= 0; j--) {
            Car car = levelObjects[cL][j];
            if (car != null && car.flags[3]) {
                car.render(cameraX, cameraY);
            }
        }
        MainCanvas.activeGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Saving first lets a later spawn restore the object from its record.
     */
    public void removeObject(int i) {
        int cL = MainCanvas.mapIndex;
        levelObjects[cL][i].saveState(records[cL], recordOffsets[cL][i]);
        levelObjects[cL][i] = null;
        release(i);
    }
}
