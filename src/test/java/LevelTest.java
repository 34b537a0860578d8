/*
 * Builds each level from 0 to 8 and checks its track length and that every car starts on a road
 * tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    private static boolean onRoad(Pickup car) {
        // Positions are 16.16 fixed point, so shifting by 16 gives the pixel looked up; only tile
        // ids 21 to 27, 49 and 50 count as road.
        byte tile = LevelMap.tileAt(car.posX >> 16, car.posY >> 16);
        return tile == 21 || tile == 22 || tile >= 23 && tile <= 27 || tile == 49 || tile == 50;
    }

    @Test
    public void everyLevelBuildsWithItsStopsAndCarsOnRoads() {
        for (int level = 0; level <= 8; ++level) {
            Phone.level(level, 2);
            // Level 8 has no track; every other level has one entry per route position.
            assertEquals(level == 8 ? 0 : Game.routes[level].length, Game.trackLength);
            for (int car = 0; car < Game.carsList.length; ++car) {
                assertTrue("level " + level + " car " + car, onRoad(Game.carsList[car]));
            }
        }
    }
}
