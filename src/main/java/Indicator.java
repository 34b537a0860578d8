/*
 * Draws a map marker that cycles through timed phases on a shared clock and shows either a strip
 * frame or, once knocked down, a fallen image. All instances share the static phase and
 * phaseTimer, so tick advances one cycle for every indicator, and each constructor call restarts
 * that cycle at phase 0. canMove reads the current phase offset to allow or block a direction.
 * paintForeground and paintKnockedDown choose between the two image pairs by type and knockedDown.
 * The four images load once and stay in static arrays until clearImages empties them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Indicator extends Sprite {
    /**
     * Strip images indexed by type 0 or 1, loaded by the first constructor call that finds them
     * null and shared by every instance.
     */
    static final Image[] barImages = new Image[2];
    static final Image[] markerImages = new Image[2];
    int type = 0;
    public static int phase = 0;
    /**
     * Offset per phase: 0 and 2 each block one pair of directions in canMove, and 1 blocks
     * neither. For type 0 it also picks the strip frame drawn in paintForeground.
     */
    static final int[] phaseOffsets = new int[]{0, 1, 2, 1};
    /**
     * Length of each phase, in the same units as tick's elapsed argument, parallel to
     * phaseOffsets.
     */
    static final int[] phaseDurations = new int[]{15000, 5000, 15000, 5000};
    static int phaseTimer = 0;
    boolean knockedDown = false;
    boolean visible = false;

    /**
     * Nulling the shared images makes the next constructor call load them again.
     */
    static void clearImages() {
        int i;
        for(i = 0; i < barImages.length; ++i) {
            barImages[i] = null;
        }

        for(i = 0; i < markerImages.length; ++i) {
            markerImages[i] = null;
        }

    }

    public Indicator(int x, int y, int type) {
        if (barImages[0] == null) {
            barImages[0] = ImageLoader.loadImage(11643, 319, 2);
        }

        if (barImages[1] == null) {
            barImages[1] = ImageLoader.loadImage(11962, 202, 2);
        }

        if (markerImages[0] == null) {
            markerImages[0] = ImageLoader.loadImage(12164, 293, 2);
        }

        if (markerImages[1] == null) {
            markerImages[1] = ImageLoader.loadImage(12457, 205, 2);
        }

        this.type = type;
        this.posX = x;
        this.posY = y;
        // Resets the shared cycle, so every existing indicator restarts along with the new one.
        phase = 0;
        this.knockedDown = false;
        phaseTimer = phaseDurations[phase];
        this.visible = true;

        for(int i = 0; i < Game.routes[Game.level].length; ++i) {
            int offset = Game.routes[Game.level][i] * 6;
            Math.abs(Game.trackPoints[offset + 4]);
            Math.abs(Game.trackPoints[offset + 5]);
            if (this.visible) {
                return;
            }
        }

    }

    /**
     * Counts phaseTimer down and advances at most one phase per call, discarding leftover time:
     * with 10 left and elapsed 30, phase 1 starts at its full 5000 rather than 4980.
     */
    public static void tick(int elapsed) {
        phaseTimer -= elapsed;
        if (phaseTimer <= 0) {
            ++phase;
            if (phase >= phaseOffsets.length) {
                phase = 0;
            }

            phaseTimer = phaseDurations[phase];
        }

    }

    protected final void paintKnockedDown(Graphics g) {
        if (this.knockedDown) {
            int width;
            int height;
            int drawX;
            int drawY;
            if (this.type == 0) {
                width = markerImages[0].getWidth();
                height = markerImages[0].getHeight();
                // Shifting the fixed-point position right by 16 gives pixels, and subtracting the
                // scroll gives screen coordinates. The clipRect below keeps the drawing above the
                // HUD bar.
                drawX = (this.posX >> 16) - LevelMap.scrollX - 9;
                drawY = (this.posY >> 16) - LevelMap.scrollY + 9 - height;
                g.setClip(drawX - width / 2, drawY - height / 2, width, height);
                g.clipRect(0, 0, Game.screenWidth, Game.screenHeight - Game.imgHudBg.getHeight());
                g.drawImage(markerImages[0], drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            } else if (this.visible) {
                width = markerImages[1].getWidth();
                height = markerImages[1].getHeight();
                drawX = (this.posX >> 16) - LevelMap.scrollX - 5;
                drawY = (this.posY >> 16) - LevelMap.scrollY + 8;
                g.setClip(drawX - width / 2, drawY - 3 * height / 2, width, height);
                g.clipRect(0, 0, Game.screenWidth, Game.screenHeight - Game.imgHudBg.getHeight());
                g.drawImage(markerImages[1], drawX, drawY - height, Graphics.HCENTER | Graphics.VCENTER);
            }

        }
    }

    protected final void paintForeground(Graphics g) {
        int drawX;
        int drawY;
        if (!this.knockedDown) {
            if (this.type == 0) {
                drawX = (this.posX >> 16) - LevelMap.scrollX - 5;
                drawY = (this.posY >> 16) - LevelMap.scrollY + 7 - 14;
                // This lower 14-row window shows the bottom of the strip, whatever the phase.
                g.setClip(drawX, drawY, barImages[0].getWidth(), 14);
                g.clipRect(0, 0, Game.screenWidth, Game.screenHeight - Game.imgHudBg.getHeight());
                // Anchored at its bottom, the strip shows its last 14 rows here.
                g.drawImage(barImages[0], drawX, drawY + 14, Graphics.BOTTOM | Graphics.LEFT);
                // the frame shown above depends on the current phase
                g.setClip(drawX, drawY - 14, barImages[0].getWidth(), 14);
                g.clipRect(0, 0, Game.screenWidth, Game.screenHeight - Game.imgHudBg.getHeight());
                // Raising the strip by (offset + 1) * 14 puts row offset * 14 at the window top,
                // so offset 2 shows rows 28 to 41.
                g.drawImage(barImages[0], drawX, drawY - (phaseOffsets[phase] + 1) * 14, Graphics.TOP | Graphics.LEFT);
            } else if (this.visible) {
                drawX = (this.posX >> 16) - LevelMap.scrollX - 5;
                drawY = (this.posY >> 16) - LevelMap.scrollY + 8;
                g.setClip(drawX, drawY - barImages[1].getHeight(), barImages[1].getWidth(), barImages[1].getHeight());
                g.clipRect(0, 0, Game.screenWidth, Game.screenHeight - Game.imgHudBg.getHeight());
                g.drawImage(barImages[1], drawX, drawY - barImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Taking the indicator out of the sprite list means later updateVisible passes no longer
     * collect it.
     */
    public final void knockDown() {
        this.knockedDown = true;
        remove(this);
    }

    /**
     * Direction 0 or 2 is blocked only while the offset is 2, and 1 or 3 only while it is 0. Any
     * other direction value returns false.
     */
    public static boolean canMove(int direction) {
        boolean allowed = false;
        switch(direction) {
            case 0:
            case 2:
                allowed = phaseOffsets[phase] != 2;
                break;
            case 1:
            case 3:
                allowed = phaseOffsets[phase] != 0;
        }

        return allowed;
    }
}
