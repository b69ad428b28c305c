/*
 * Checks MainCanvas.tileTypeAt, solidTileAt and readUnsignedShort on tiny maps. The map helper
 * writes a one-row map into layer 0 and sets mapIndex, which picks the rule set, so maps 0 and 2
 * class the same tile numbers differently. Cells off either end of the row give 3 in both lookups.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileRulesTest
{
    private static void map(int index, byte... tiles)
    {
        MainCanvas.mapIndex = index;
        MainCanvas.mapWidth = tiles.length;
        MainCanvas.mapHeight = 1;
        MainCanvas.tileMapLayers[0] = tiles;
    }

    @Test
    public void floorsOnTheFirstMapsAreZeroOneEightAndNine()
    {
        map(0, (byte) 0, (byte) 1, (byte) 8, (byte) 9, (byte) 2, (byte) -1, (byte) 16);
        assertEquals(3, MainCanvas.tileTypeAt(0, 0));
        assertEquals(3, MainCanvas.tileTypeAt(1, 0));
        assertEquals(3, MainCanvas.tileTypeAt(2, 0));
        assertEquals(3, MainCanvas.tileTypeAt(3, 0));
        assertEquals(2, MainCanvas.tileTypeAt(4, 0));
        assertEquals(-1, MainCanvas.tileTypeAt(5, 0));
        // x -1 and x 7 lie outside the seven-tile row and still give 3.
        assertEquals(3, MainCanvas.tileTypeAt(-1, 0));
        assertEquals(3, MainCanvas.tileTypeAt(7, 0));
        map(2, (byte) 4, (byte) 5, (byte) -1);
        // On map 2, tile 4 gives 3 while 5 keeps its own number.
        assertEquals(3, MainCanvas.tileTypeAt(0, 0));
        assertEquals(5, MainCanvas.tileTypeAt(1, 0));
        assertEquals(-1, MainCanvas.tileTypeAt(2, 0));
    }

    @Test
    public void wallsAreTilesBelowTheMapsThreshold()
    {
        map(0, (byte) 15, (byte) 16, (byte) -1);
        // On map 0, tile 15 gives 3 and tile 16 gives itself, so the threshold lies between them;
        // the empty tile -1 gives 1.
        assertEquals(3, MainCanvas.solidTileAt(0, 0));
        assertEquals(16, MainCanvas.solidTileAt(1, 0));
        assertEquals(1, MainCanvas.solidTileAt(2, 0));
        assertEquals(3, MainCanvas.solidTileAt(-1, 0));
        assertEquals(3, MainCanvas.solidTileAt(3, 0));
        map(2, (byte) 5, (byte) 9);
        // On map 2, tile 5 already counts as a wall and tile 9 does not.
        assertEquals(3, MainCanvas.solidTileAt(0, 0));
        assertEquals(9, MainCanvas.solidTileAt(1, 0));
    }

    @Test
    public void shortsAreBigEndianAndUnsigned()
    {
        // Bytes 1 and -12 (unsigned 244) give 1 * 256 + 244 = 500.
        assertEquals(500, MainCanvas.readUnsignedShort(new byte[] {1, -12}, 0));
        // Reading from offset 1 takes -1,-1 as 65535, not -1.
        assertEquals(65535, MainCanvas.readUnsignedShort(new byte[] {0, -1, -1}, 1));
        // The low byte's sign must not spread: 0,-128 gives 128.
        assertEquals(128, MainCanvas.readUnsignedShort(new byte[] {0, -128}, 0));
    }
}
