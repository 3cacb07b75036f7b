import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() {
        GameRun.startToMainMenu(false);
        GameRun.enterLevelOne();
    }

    /** Level 1's block: a 14 x 10 grid walled round, the player on (2, 7) and the exit on (11, 7). */
    @Test
    public void levelOneIsParsedAndPlayedToTheResults() {
        assertEquals(14, GameData.gridWidth);
        assertEquals(10, GameData.gridHeight);
        assertEquals(2, ((Byte) GameRun.get(GameData.class, "playerCol")).intValue());
        assertEquals(7, ((Byte) GameRun.get(GameData.class, "playerRow")).intValue());
        assertEquals(1, ((Byte) GameRun.get(GameData.class, "enemyCount")).intValue());
        assertEquals("Level complete\nBase bonus: 1000\nKills: 0 = 0\nTriple hits: 0 = 0\nStealth: 640\n"
                + "Total: 1640", GameRun.playToResults());
        assertEquals(11, ((Byte) GameRun.get(GameData.class, "playerCol")).intValue());
        assertEquals(1640, GameData.coins);
    }

    /** Enemies chase along findPath: from the start to the enemy's cell the path goes round the wall on column 7. */
    @Test
    public void pathRoundsTheWall() {
        assertTrue(GameData.findPath((byte) 2, (byte) 7, (byte) 11, (byte) 2));
        int cell = GameData.pathTarget;
        assertEquals(2 * 14 + 11, cell);
        int steps = 0;
        while (GameData.pathParent[cell] != cell) {
            cell = GameData.pathParent[cell];
            assertTrue(cell % 14 != 7 || cell / 14 > 5);
            steps++;
        }
        assertEquals(7 * 14 + 2, cell);
        assertTrue(steps >= 8);
    }

    /** showScore hands its six values to text 55 in another order and adds the total. */
    @Test
    public void resultsPlaceEachValueAndAddTheTotal() {
        GameController.showScore(1000, 150, 480, 40, 3, 2);
        assertEquals("Level complete\nBase bonus: 1000\nKills: 3 = 150\nTriple hits: 2 = 40\nStealth: 480\n"
                + "Total: 1670", GameRun.panelText(GameData.currentScreen));
    }
}
