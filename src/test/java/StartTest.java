/*
 * Checks that starting the device leaves the midlet's canvas as the displayed screen.
 */
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheCanvas() {
        GMidlet midlet = Phone.start();
        assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
    }
}
