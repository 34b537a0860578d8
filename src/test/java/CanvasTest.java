/*
 * Drives the running MIDlet's canvas as a user would. Key codes go in through keyPressed and
 * keyReleased, and the test polls static state in ImageLoader and Game until the game loop thread
 * reacts. Each test starts from the menu set up in menu() and is sent back to it by backToMenu().
 * State that the loop thread also reads is changed while holding the canvas monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CanvasTest {
    private ImageLoader canvas;

    @Before
    public void menu() {
        // Phone.start() launches the device only once, so every test shares one canvas and its
        // static state, which is why it is reset here and after each test.
        canvas = Phone.start().canvas;
        synchronized (canvas) {
            ImageLoader.difficulty = 0;
            canvas.menuItem = 0;
        }
    }

    @After
    public void backToMenu() {
        synchronized (canvas) {
            // Clearing game and state returns the loop to the menu, so the next test's first press
            // acts on the menu rather than on a leftover level.
            Game.reset();
            canvas.game = null;
            ImageLoader.state = 0;
        }
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 50 ms, at most 100 times (about five seconds), then asserts, so a condition
        // that never holds fails the test instead of hanging it.
        for (int wait = 0; wait < 100 && !condition.getAsBoolean(); ++wait) {
            Phone.sleep(50);
        }

        assertTrue(condition.getAsBoolean());
    }

    /**
     * Presses and releases a key as the device does, then waits until the loop took it.
     */
    private void press(int keyCode) {
        int frame = canvas.frame;
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // Waits for two frame advances rather than one, so a frame already under way when the key
        // arrived is not taken as having handled it.
        await(() -> canvas.frame > frame + 1);
    }

    private void play() {
        press(-5);
        await(() -> canvas.game != null);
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
        // The presses before play() change the settings, leaving difficulty 1, the seat count of
        // difficulty 1 and popups off.
        assertEquals(0, Game.level);
        assertEquals(1, ImageLoader.difficulty);
        assertEquals(Pickup.seatCounts[1], Game.player.slots.length);
        assertTrue(!ImageLoader.popupsEnabled);
        synchronized (canvas) {
            // popupsEnabled is static and outlives this test, so it is turned back on for the
            // tests that follow.
            ImageLoader.popupsEnabled = true;
        }
    }

    @Test
    public void finishedRouteLeadsToTheNextLevel() {
        play();
        press(-2);

        // Stands at route positions 1, 2 and 0 in turn; routeIndex names the position still to
        // reach, so it moves to 2, then 0, then 1.
        for (int position = 1; position <= 3; ++position) {
            int next = (position + 1) % 3;
            synchronized (canvas) {
                Phone.standAt(position % 3);
            }

            await(() -> Game.routeIndex == next);
        }

        // The press is sent only once the state 3 panel has its texts.
        await(() -> ImageLoader.state == 3 && Game.panelTexts != null);
        press(-5);
        await(() -> Game.level == 1);
        assertEquals(0, ImageLoader.state);
    }

    @Test
    public void timeUpStartsTheSameLevelAgain() {
        play();
        Game first = canvas.game;
        synchronized (canvas) {
            // Ages the running level by 700000 at once, so its time runs out on the next frames.
            Game.startTime -= 700000L;
        }

        await(() -> ImageLoader.state == 2);
        press(-5);
        // A new Game object still at level 0 shows the same level was started again.
        await(() -> canvas.game != first);
        assertEquals(0, Game.level);
        assertEquals(0, ImageLoader.state);
    }

    @Test
    public void levelEightAfterLevelSevenPaintsOnlyItsOwnSprites() {
        synchronized (canvas) {
            canvas.startLevel(7);
            // Calls step directly on the test thread; with state 3 the step with 144 moves from
            // level 7 to level 8, and painting into a 176 by 208 offscreen image must then
            // complete without throwing.
            canvas.step(40, 0, 0, 0);
            ImageLoader.state = 3;
            canvas.step(40, 0, 144, 0);
            assertEquals(8, Game.level);
            canvas.paint(Image.createImage(176, 208).getGraphics());
        }
    }

    @Test
    public void pauseStopsTheUpdates() {
        play();
        press(-6);
        await(() -> canvas.game.paused);
        int time = Game.frameTime;
        Phone.sleep(300);
        // frameTime stays put for 300 ms while paused, and it advances again after the next press.
        assertEquals(time, Game.frameTime);
        press(-5);
        await(() -> Game.frameTime > time);
    }

    @Test
    public void messageWrapsIntoLinesOfThePopupWidth() {
        ImageLoader.showMessage(null, "Остановка Вокзал.\nСледующая остановка - Университет, за ней Библиотека и Кинотеатр.");
        assertTrue(ImageLoader.messageLines.length >= 3);
        // The newline ends the first line even though more text would fit, and every wrapped line
        // stays within 164 px of text width.
        assertEquals("Остановка Вокзал.", ImageLoader.messageLines[0].toString());

        for (int line = 0; line < ImageLoader.messageLines.length; ++line) {
            assertTrue(ImageLoader.messageLines[line].getTextWidth() <= 164);
        }

        // messageLines is static, so the message is cleared for later tests.
        ImageLoader.clearMessage();
    }
}
