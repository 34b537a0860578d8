/*
 * Exercises the bus and the AI cars directly. Each test builds a level with Phone.level, places
 * sprites by setting their 16.16 positions, velocities and headings, and calls Game.update or the
 * collision methods on the test thread. The tests pass held keys as update's second argument, a
 * press as the third and a release as the fourth, using the bit constants below. Results are read
 * from statics in Game, ImageLoader, LevelMap and Indicator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    private static final int up = 2;
    private static final int down = 1;
    private static final int right = 8;
    private static final int fire = 16;

    /**
     * Leaves only the bus and car on the road, so nothing else stops the car.
     */
    private static void alone(Pickup car) {
        // Index 0 is the bus, which the rebuilt list keeps first, so removal starts at 1.
        for (int other = 1; other < Game.carsList.length; ++other) {
            if (Game.carsList[other] != car) {
                Sprite.remove(Game.carsList[other]);
            }
        }

        Game.carsList = new Pickup[]{Game.player, car};
    }

    private static boolean wallUnder(Pickup bus) {
        for (int corner = 0; corner < 4; ++corner) {
            // Corner bit 0 picks the x side and bit 1 the y side, so corners 0 to 3 are the four
            // points 9 px off the centre; any tile id up to 16 counts as wall.
            int x = (bus.posX >> 16) + ((corner & 1) == 0 ? -9 : 9);
            int y = (bus.posY >> 16) + ((corner & 2) == 0 ? -9 : 9);
            if (LevelMap.tileAt(x, y) <= 16) {
                return true;
            }
        }

        return false;
    }

    @Test
    public void busMovesTurnsAndStopsAtAWall() {
        Game game = Phone.level(0, 0);
        Pickup bus = Game.player;
        int startY = bus.posY;
        game.update(40, 0, up, 0);
        Phone.drive(game, 1000, 0);
        // A press of up and one second of rolling must lower posY and leave the bus moving.
        assertTrue(bus.posY < startY && bus.speed > 0);
        int heading = bus.heading;
        Phone.drive(game, 200, right);
        game.update(40, 0, 0, right);
        // Holding right for 200 ms and then releasing it must raise heading.
        assertTrue(bus.heading > heading);
        heading = bus.heading;
        Phone.drive(game, 6000, 0);
        assertEquals(heading, bus.heading);
        assertEquals(0, bus.speed);
        // Six more seconds leave the heading unchanged and the bus at rest with no corner over a
        // wall tile, so it stopped before the wall rather than inside it.
        assertTrue(!wallUnder(bus));
    }

    @Test
    public void levelZeroEndsAfterStandingAtEachStopInOrder() {
        Game game = Phone.level(0, 0);
        game.update(40, 0, down, 0);
        game.update(40, 0, 0, down);

        for (int position = 1; position <= 3; ++position) {
            Phone.standAt(position % 3);
            // Setting speed to 2000 after standAt makes the bus arrive rolling; that arrival must
            // not count, so routeIndex still names this position. The second standAt leaves it
            // still, and the next update counts the stop.
            Game.player.speed = 2000;
            game.update(40, 0, 0, 0);
            assertEquals("a rolling bus has not stopped", position % 3, Game.routeIndex);
            Phone.standAt(position % 3);
            game.update(40, 0, 0, 0);
        }

        // State 3 follows the third stop, the one at position 0.
        assertEquals(3, ImageLoader.state);
    }

    @Test
    public void crashesFillTheGaugeUntilTheBusIsWrecked() {
        Game game = Phone.level(1, 0);
        Pickup bus = Game.player;
        Pickup car = Game.carsList[1];

        // The cap of 100 keeps the loop finite; if the bus is never wrecked, the final assert
        // fails.
        for (int crash = 0; crash < 100 && ImageLoader.state == 0; ++crash) {
            // alternately hit on the left and the right front corner
            bus.posX = car.posX + (19 << 16);
            bus.posY = car.posY + (crash % 2 == 0 ? -3 << 16 : 3 << 16);
            bus.heading = Pickup.fullTurn / 2;
            bus.velX = -bus.topSpeed;
            bus.velY = 0;
            game.update(40, 0, 0, 0);
            // After each crash hitBar stays within 0 to 7 and gaugeTotal is positive; the wrecked
            // bus ends in state 1.
            assertTrue(bus.hitBar >= 0 && bus.hitBar < 8 && Game.gaugeTotal > 0);
        }

        assertEquals(1, ImageLoader.state);
    }

    @Test
    public void aiCarFollowsItsPathAndWaitsAtARedLight() {
        Game game = Phone.level(1, 0);
        Pickup car = Game.carsList[1];
        alone(car);
        int[][] stops = LevelMap.stopPositions[car.path];
        int light = 2;
        // Looks from stop 2 onwards for the first stop with a nonzero third value; setRoute(light
        // - 2) then places the car two stops before it.
        while (stops[light][2] == 0) {
            ++light;
        }

        car.setRoute(light - 2);
        // phase 0 stops vertical traffic (direction 1), phase 2 horizontal
        Indicator.phase = stops[light][2] == 2 ? 0 : 2;
        Indicator.phaseTimer = 15000;
        Phone.drive(game, 5000, 0);
        assertEquals(light, car.stage);
        assertEquals(0, car.speed);
        // After 5 s the car must be at rest at the light, within 4 px on each axis, with stage
        // equal to that stop.
        assertTrue(Math.abs((car.posX >> 16) - stops[light][0]) <= 4 && Math.abs((car.posY >> 16) - stops[light][1]) <= 4);
        // 2 - phase swaps 0 and 2, and within 3 s the car moves on to the next stage.
        Indicator.phase = 2 - Indicator.phase;
        Phone.drive(game, 3000, 0);
        assertEquals(light + 1, car.stage);
    }

    @Test
    public void busStopsAtARedLineAndGoesOnGreen() {
        Game game = Phone.level(1, 0);
        alone(Game.carsList[1]);
        int line = 64;
        // Scans tiles from index 64 as a 32-column grid of 24 px tiles for a tile 49 with tile 27
        // right below it; index 70, for example, is column 6, row 2, at pixel 144, 48.
        while (LevelMap.tileAt(line % 32 * 24, line / 32 * 24) != 49 || LevelMap.tileAt(line % 32 * 24, line / 32 * 24 + 24) != 27) {
            ++line;
        }

        Pickup bus = Game.player;
        bus.posX = line % 32 * 24 + 12 << 16;
        // Centres the bus in that column three rows above the line, headed a quarter turn.
        bus.posY = (line / 32 - 3) * 24 + 12 << 16;
        bus.heading = Pickup.fullTurn / 4;
        Indicator.phase = 0;
        Indicator.phaseTimer = 15000;
        game.update(40, 0, up, 0);
        Phone.drive(game, 4000, 0);
        assertEquals(0, bus.speed);
        // With phase 0 the bus halts above the line's top edge; after phase 2 and another press it
        // passes below the tile.
        assertTrue(bus.posY >> 16 < line / 32 * 24);
        Indicator.phase = 2;
        game.update(40, 0, up, 0);
        Phone.drive(game, 3000, 0);
        assertTrue(bus.posY >> 16 > line / 32 * 24 + 24);
    }

    @Test
    public void pickupsUnderTheBusTakeEffect() {
        Game game = Phone.level(1, 0);
        Pickup bus = Game.player;
        game.update(40, 0, down, 0);
        int[] kinds = {2, 5, 6, 7};

        for (int kind = 0; kind < kinds.length; ++kind) {
            bus.speed = 4000;
            int heading = bus.heading;
            // Item slot 0 is moved onto the bus's tile each round (pixel / 24), and speed is reset
            // to 4000 first so the slowing kind can be measured.
            LevelMap.itemX[0] = (bus.posX >> 16) / 24;
            LevelMap.itemY[0] = (bus.posY >> 16) / 24;
            LevelMap.itemTypes[0] = kinds[kind];
            game.update(40, 0, 0, 0);
            game.update(40, 0, 0, 0);
            // Kind 2 gives 10 coins, kind 5 one life, kind 6 leaves speed under 2000, and kind 7
            // changes the heading.
            switch (kinds[kind]) {
                case 2:
                    assertEquals(10, bus.coins);
                    break;
                case 5:
                    assertEquals(1, bus.lives);
                    break;
                case 6:
                    assertTrue(bus.speed < 2000);
                    break;
                default:
                    assertTrue(bus.heading != heading);
            }
        }
    }

    @Test
    public void knockedMarkerStartsTheFineThatFirePays() {
        Game game = Phone.level(1, 0);
        Pickup bus = Game.player;
        bus.posX = Game.obstaclesList[0].posX;
        bus.posY = Game.obstaclesList[0].posY;
        game.update(40, 0, 0, 0);
        assertTrue(Game.obstaclesList[0].knockedDown);
        // Driving onto obstacle 0 knocks it down and sets combo to 1.
        assertEquals(1, Game.combo);
        bus.coins = 250;
        int inspector = 1;
        while (Game.carsList[inspector].kind != 8) {
            ++inspector;
        }

        // The first car of kind 8, parked 50 px right of the bus, starts the fine.
        Game.carsList[inspector].posX = bus.posX + (50 << 16);
        Game.carsList[inspector].posY = bus.posY;
        game.update(40, 0, 0, 0);
        assertTrue(Game.fineActive);
        Phone.drive(game, 1600, 0);
        game.update(40, 0, fire, 0);
        // After 1.6 s a fire press pays the fine, 250 - 150 = 100 coins, and clears combo and
        // fineActive.
        assertEquals(150, bus.coins);
        assertEquals(0, Game.combo);
        assertTrue(!Game.fineActive);
    }

    @Test
    public void theFirstToFinishEndsLevelEightAndIsRecordedOnce() {
        Game game = Phone.level(8, 0);
        // bonusTotals is static, so the count is taken relative to its value before this test.
        int bonus = ImageLoader.bonusTotals[0];
        Game.player.applyItem(5);
        Game.carsList[1].setRoute(13);
        Phone.drive(game, 5000, 0);
        // Car 1, set to route 13, finishes first; that gives state 5 and adds 1 to bonusTotals[0].
        assertEquals(5, ImageLoader.state);
        assertEquals(bonus + 1, ImageLoader.bonusTotals[0]);

        game = Phone.level(8, 0);
        Game.player.applyItem(5);
        Game.player.applyItem(5);
        // With stage 3 the bus finishes first, giving state 4; across both runs bonusTotals[0]
        // grows by 3 in all.
        Game.player.stage = 3;
        Phone.drive(game, 200, 0);
        assertEquals(4, ImageLoader.state);
        assertEquals(bonus + 3, ImageLoader.bonusTotals[0]);
    }

    @Test
    public void collisionAndBounceDoNotRepeatAtTimeZero() {
        Phone.level(1, 0);
        Pickup bus = Game.player;
        Pickup car = Game.carsList[1];
        bus.posX = 200 << 16;
        bus.posY = 60 << 16;
        bus.velX = bus.topSpeed;
        bus.velY = 0;
        car.posX = bus.posX + (19 << 16);
        car.posY = bus.posY;
        car.velX = 0;
        car.velY = 0;
        // With the car 19 px ahead and the bus at topSpeed towards it, 0 means contact now. After
        // advance(0) and collideWith, -1 from either side shows the same contact is not reported
        // again.
        assertEquals(0, bus.timeToCollision(car, 40));
        bus.advance(0);
        car.advance(0);
        bus.collideWith(car);
        assertEquals(-1, bus.timeToCollision(car, 40));
        assertEquals(-1, car.timeToCollision(bus, 40));
        // the building left of column 1 on level 1
        bus.posX = 36 << 16;
        bus.velX = -bus.topSpeed;
        int time = bus.timeToEvent(40);
        // The building is hit within the 40 ms frame; after advancing to it, bounce and refresh,
        // the rest of the frame (40 - time) must report no event.
        assertTrue(time >= 0 && time < 40);
        bus.advance(time);
        bus.bounce();
        bus.refresh();
        assertEquals(-1, bus.timeToEvent(40 - time));
    }

    @Test
    public void setRouteWrapsAroundThePath() {
        Phone.level(1, 0);
        Pickup car = Game.carsList[1];
        int count = LevelMap.stopCounts[car.path];
        // setRoute wraps past the path's stop count: count gives 0, count + 1 gives 1, and the car
        // is placed at stop 1's x.
        assertEquals(0, car.setRoute(count));
        assertEquals(1, car.setRoute(count + 1));
        assertEquals(LevelMap.stopPositions[car.path][1][0], car.posX >> 16);
    }
}
