import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CanvasTest {
    private ImageLoader canvas;

    @Before
    public void menu() {
        canvas = Phone.start().canvas;
        synchronized (canvas) {
            ImageLoader.difficulty = 0;
            canvas.menuItem = 0;
        }
    }

    @After
    public void backToMenu() {
        synchronized (canvas) {
            Game.reset();
            canvas.game = null;
            ImageLoader.state = 0;
        }
    }

    /**
     * Presses and releases a key as the device does, then lets the loop take it.
     */
    private void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Phone.sleep(150);
    }

    private void play() {
        press(-5);
        for (int wait = 0; wait < 50 && canvas.game == null; ++wait) {
            Phone.sleep(100);
        }
    }

    @Test
    public void menuStartsLevelZeroWithTheChosenSettings() {
        press(-2);
        press(-5);
        press(-2);
        press(-5);
        press(-1);
        press(-1);
        play();
        assertEquals(0, Game.level);
        assertEquals(1, ImageLoader.difficulty);
        assertEquals(Pickup.counts[1], Game.player.slots.length);
        assertTrue(!ImageLoader.popupsEnabled);
        synchronized (canvas) {
            ImageLoader.popupsEnabled = true;
        }
    }

    @Test
    public void finishedRouteLeadsToTheNextLevel() {
        play();
        press(-2);

        for (int position = 1; position <= 3; ++position) {
            synchronized (canvas) {
                Phone.standAt(position % 3);
            }

            Phone.sleep(150);
        }

        assertEquals(3, ImageLoader.state);
        assertNotNull(Game.cars);
        press(-5);
        assertEquals(1, Game.level);
        assertEquals(0, ImageLoader.state);
    }

    @Test
    public void timeUpStartsTheSameLevelAgain() {
        play();
        Game first = canvas.game;
        synchronized (canvas) {
            Game.startTime -= 700000L;
        }

        Phone.sleep(150);
        assertEquals(2, ImageLoader.state);
        press(-5);
        assertNotSame(first, canvas.game);
        assertEquals(0, Game.level);
        assertEquals(0, ImageLoader.state);
    }

    @Test
    public void pauseStopsTheUpdates() {
        play();
        press(-6);
        assertTrue(canvas.game.paused);
        int time = Game.frameTime;
        Phone.sleep(300);
        assertEquals(time, Game.frameTime);
        press(-5);
        assertTrue(Game.frameTime > time);
    }

    @Test
    public void messageWrapsIntoLinesOfThePopupWidth() {
        ImageLoader.showMessage(null, "Остановка Вокзал.\nСледующая остановка - Университет, за ней Библиотека и Кинотеатр.");
        assertTrue(ImageLoader.messageLines.length >= 3);
        assertEquals("Остановка Вокзал.", ImageLoader.messageLines[0].toString());

        for (int line = 0; line < ImageLoader.messageLines.length; ++line) {
            assertTrue(ImageLoader.messageLines[line].getTextWidth() <= 164);
        }

        ImageLoader.clearMessage();
    }
}
