/*
 * Checks boarding and fares on level 1 at difficulty 2, running Game.update on the test thread
 * after Phone.level builds the level beside the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    /**
     * On difficulty 2 nine passengers wait at each stop and the bus has six seats.
     */
    private static Game boardAtFirstStop() {
        Game game = Phone.level(1, 2);
        // Presses and releases key bit 1, then parks the bus at route position 0 and runs 6000 ms
        // of 40 ms frames there.
        game.update(40, 0, 1, 0);
        game.update(40, 0, 0, 1);
        Phone.standAt(0);
        Phone.drive(game, 6000, 0);
        return game;
    }

    @Test
    public void boardingFillsTheSeatsAndLeavesTheRestWaiting() {
        boardAtFirstStop();
        int waiting = 0;

        for (int item = 0; item < Game.passengers.length; ++item) {
            Enemy passenger = Game.passengers[item];
            if (passenger.point == 0 && !passenger.aboard) {
                ++waiting;
            }
        }

        for (int seat = 0; seat < Game.player.slots.length; ++seat) {
            assertTrue(Game.player.slots[seat].aboard);
        }

        assertEquals(6, Game.player.slots.length);
        // Nine waiting and six seats leave 9 - 6 = 3 passengers at point 0 who are not aboard, and
        // stopSign has moved to 1.
        assertEquals(3, waiting);
        assertEquals(1, Game.stopSign);
    }

    @Test
    public void ridersGetOffAtTheirStopAndPay() {
        Game game = boardAtFirstStop();
        // The slots array is cloned so the riders seen here can still be checked after they leave
        // their seats.
        Enemy[] riders = (Enemy[]) Game.player.slots.clone();
        int target = riders[0].target;
        int fares = 0;
        int leaving = 0;
        boolean[] stays = new boolean[riders.length];

        for (int seat = 0; seat < riders.length; ++seat) {
            stays[seat] = riders[seat].target != target;
            if (!stays[seat]) {
                // Each rider bound for target pays 5 + 5 * target; with target 2 that is 15
                // apiece, so three such riders add 45 coins.
                fares += 5 + 5 * target;
                ++leaving;
            }
        }

        Phone.standAt(target);
        game.update(40, 0, 0, 0);
        assertEquals(fares, Game.player.coins);
        assertEquals(leaving, Game.passengersCarried);
        assertEquals(fares, Game.faresTotal);
        assertEquals(5 + 5 * target, ImageLoader.lastFare);
        assertTrue(Game.fareY[0] > 0);

        for (int seat = 0; seat < riders.length; ++seat) {
            // A rider is still aboard exactly when its target differs from the stop just reached.
            assertEquals(stays[seat], riders[seat].aboard);
        }
    }
}
