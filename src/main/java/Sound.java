import javax.microedition.media.Manager;

/**
 * Short tones through MMAPI, one per sound id.
 */
public final class Sound {
    /**
     * MIDI note and length in ms of each sound id: 4 goes with a pickup message, 6 with a crash.
     */
    private static final int[][] tones = {{60, 80}, {64, 80}, {67, 80}, {72, 80}, {84, 120}, {55, 80}, {40, 150}};

    static void play(int id) {
        try {
            Manager.playTone(tones[id][0], tones[id][1], 80);
        } catch (Exception exception) {
            // a device without audio stays silent
        }
    }
}
