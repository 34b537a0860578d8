import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GMidlet once, as MicroEmulator's headless device does, for all tests.
 */
final class Phone {
    static GMidlet midlet;

    static synchronized GMidlet start() {
        if (midlet == null) {
            Headless.main(new String[]{"--appclassloader", "system", "GMidlet"});
            midlet = (GMidlet) MIDletBridge.getCurrentMIDlet();
            // the device shows the canvas on its own thread
            for (int wait = 0; wait < 100 && Display.getDisplay(midlet).getCurrent() == null; ++wait) {
                Thread.yield();
                sleep(50);
            }
        }

        return midlet;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Builds a level beside the canvas, which stays in its menu, so that the test alone drives it.
     */
    static Game level(int level, int difficulty) {
        start();
        ImageLoader.difficulty = difficulty;
        ImageLoader.state = 0;
        Game.reset();
        return new Game(midlet.canvas, level);
    }

    /**
     * Stands the bus still at the centre of route position k's stop tiles, the camera on it.
     */
    static void standAt(int k) {
        int base = Game.routes[Game.level][k] * 6;
        Pickup bus = Game.player;
        bus.posX = Game.trackPoints[base + 2] + Game.trackPoints[base + 4] / 2 << 16;
        bus.posY = Game.trackPoints[base + 3] + Game.trackPoints[base + 5] / 2 << 16;
        bus.speed = 0;
        bus.velX = 0;
        bus.velY = 0;
        LevelMap.setScroll(bus.posX >> 16, bus.posY >> 16);
    }

    /**
     * Runs Game.update for ms in 40 ms frames with the given keys held.
     */
    static void drive(Game game, int ms, int held) {
        for (int time = 0; time < ms; time += 40) {
            game.update(40, held, 0, 0);
        }
    }
}
