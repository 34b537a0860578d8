import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A passenger. He waits on the pavement beside route position point until the bus stands there
 * and gives him a seat (Pickup.drive), walks to it and boards, rides to route position target,
 * gets off there and pays, then walks away along the pavement and waits at another stop.
 */
public final class Enemy extends Sprite {
    static Image sheet;
    /**
     * 16.16 px per ms, about 30 px a second.
     */
    static final int walkSpeed = 1966;
    final int look;
    int point;
    int target;
    boolean horizontal;
    boolean aboard;
    /**
     * Ms left to walk away after getting off; he takes no seat meanwhile.
     */
    int walkTime;
    private int walkDirection;
    private boolean walking;
    private int time;

    /**
     * randomStart, which picks the level's tile variant, picks the clothes to match.
     */
    Enemy(int index, boolean randomStart) {
        load();
        look = index % 4 + (randomStart ? 4 : 0);
        walkDirection = index % 2 == 0 ? walkSpeed : -walkSpeed;
    }

    private static void load() {
        if (sheet == null) {
            sheet = ImageLoader.loadImage(1709, 108, 1);
        }
    }

    static void release() {
        sheet = null;
    }

    /**
     * Puts him at x, y (16.16) beside route position point to wait, bound for another position.
     * horizontal tells that the pavement there runs left to right.
     */
    void place(int x, int y, int point, boolean horizontal) {
        posX = x;
        posY = y;
        this.point = point;
        this.horizontal = horizontal;
        int positions = Game.routes[Game.level].length;
        target = (point + 1 + Math.abs(Game.rng.nextInt()) % (positions - 1)) % positions;
        walkTime = 0;
    }

    int seat() {
        Enemy[] slots = Game.player.slots;

        for (int seat = 0; seat < slots.length; ++seat) {
            if (slots[seat] == this) {
                return seat;
            }
        }

        return -1;
    }

    void advance(int elapsed) {
        Pickup bus = Game.player;
        int seat = seat();
        time += elapsed;
        walking = false;
        if (walkTime > 0) {
            walkTime -= elapsed;
            int stepX = horizontal ? walkDirection * elapsed : 0;
            int stepY = horizontal ? 0 : walkDirection * elapsed;
            if (LevelMap.isWalkable(posX + stepX >> 16, posY + stepY >> 16)) {
                posX += stepX;
                posY += stepY;
                walking = true;
            }

            if (walkTime <= 0) {
                Game.placePassenger(this, Math.abs(Game.rng.nextInt()) % Game.routes[Game.level].length);
            }
        } else if (aboard) {
            if (bus.stopPoint == target) {
                getOff(bus, seat);
            }
        } else if (seat >= 0) {
            if (bus.stopPoint != point) {
                // the bus left without him: back to the pavement to wait
                bus.slots[seat] = null;
                Game.placePassenger(this, point);
            } else if (LevelMap.toTileIndex(posX >> 16, posY >> 16) == LevelMap.toTileIndex(bus.posX >> 16, bus.posY >> 16)) {
                aboard = true;
                remove(this);
            } else {
                walking = true;
                posX += Math.max(-walkSpeed * elapsed, Math.min(walkSpeed * elapsed, bus.posX - posX));
                posY += Math.max(-walkSpeed * elapsed, Math.min(walkSpeed * elapsed, bus.posY - posY));
            }
        }
    }

    /**
     * Frees his seat and pays 5 plus 5 for each route position ridden: the bus's coins, the level's
     * fares and a popup of the fare over the bus. Then he steps onto the pavement and walks away.
     */
    private void getOff(Pickup bus, int seat) {
        int positions = Game.routes[Game.level].length;
        int fare = 5 + 5 * ((target - point + positions) % positions);
        bus.slots[seat] = null;
        aboard = false;
        sprites[spriteCount++] = this;
        bus.coins += fare;
        ImageLoader.lastFare = fare;
        ++Game.passengersCarried;
        Game.faresTotal += fare;

        for (int popup = 0; popup < Game.fareX.length; ++popup) {
            if (Game.fareY[popup] <= 0) {
                Game.fareX[popup] = (bus.posX >> 16) - LevelMap.scrollX;
                Game.fareY[popup] = (bus.posY >> 16) - LevelMap.scrollY;
                break;
            }
        }

        Game.placePassenger(this, target);
        walkTime = 2000;
    }

    /**
     * His shadow, under the cars.
     */
    void paint(Graphics graphics) {
        if (!aboard) {
            graphics.setColor(3158064);
            graphics.fillArc((posX >> 16) - LevelMap.scrollX - 4, (posY >> 16) - LevelMap.scrollY - 2, 8, 4, 0, 360);
        }
    }

    /**
     * The sheet holds a row of two 8x16 frames, standing and stepping, per look; his feet are at
     * his position.
     */
    protected void paintForeground(Graphics graphics) {
        draw(graphics, (posX >> 16) - LevelMap.scrollX, (posY >> 16) - LevelMap.scrollY - 6, look, walking ? time / 150 % 2 : 0);
    }

    private static void draw(Graphics graphics, int x, int y, int look, int step) {
        graphics.clipRect(x - 4, y - 8, 8, 16);
        graphics.drawImage(sheet, x - 4 - step * 8, y - 8 - look * 16, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A passenger walking on the spot, centred on x, y; the clip is left on him.
     */
    static void drawEnemyPanel(Graphics graphics, int x, int y, int frame) {
        load();
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        draw(graphics, x, y, 0, frame / 4 % 2);
    }
}
