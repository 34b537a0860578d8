/*
 * Keeps every sprite in one static list that constructors append to, sorts it by vertical position
 * and picks the sprites near the view for drawing. updateVisible must run before paintAll and
 * before the range queries, because those queries stop early on the assumption that the list is
 * ordered by posY.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    /**
     * Holds at most 1000 sprites, of which spriteCount are in use.
     */
    protected static Sprite[] sprites = new Sprite[1000];
    protected static int spriteCount;
    private static Sprite[] visibleSprites = new Sprite[1000];
    private static int visibleCount = 0;
    // positions are 16.16 fixed point
    protected int posX;
    protected int posY;

    Sprite() {
        sprites[spriteCount++] = this;
    }

    public static void clearAll() {
        spriteCount = 0;
        visibleCount = 0;
        for(int i = 0; i < sprites.length; ++i) {
            sprites[i] = null;
        }
    }

    public static void updateVisible() {
        // insertion sort by vertical position so sprites are drawn back to front
        for(int i = 1; i < spriteCount; ++i) {
            Sprite current = sprites[i];

            int j;
            // The strict > keeps sprites with equal posY in their existing order.
            for(j = i - 1; j >= 0 && sprites[j].posY > current.posY; --j) {
                sprites[j + 1] = sprites[j];
            }

            sprites[j + 1] = current;
        }

        // These bounds are in pixels, with a 24-pixel margin around the view.
        int left = LevelMap.scrollX - 24;
        int right = LevelMap.scrollX + 24 + Game.screenWidth;
        int top = LevelMap.scrollY - 24;
        int bottom = LevelMap.scrollY + 24 + Game.screenHeight;
        visibleCount = 0;

        for(int i = 0; i < spriteCount; ++i) {
            if (sprites[i].posY >> 16 >= top) {
                // Because the list is sorted, the first sprite below the margin ends the scan.
                if (sprites[i].posY >> 16 > bottom) {
                    return;
                }

                if (sprites[i].posX >> 16 >= left && sprites[i].posX >> 16 <= right) {
                    visibleSprites[visibleCount++] = sprites[i];
                }
            }
        }

    }

    /**
     * Every background is drawn before any foreground, and the clip is reset before each call
     * because the painters narrow it.
     */
    public static void paintAll(Graphics g) {
        int i;
        for(i = 0; i < visibleCount; ++i) {
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight - Game.imgHudBg.getHeight());
            visibleSprites[i].paintBackground(g);
        }

        for(i = 0; i < visibleCount; ++i) {
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight - Game.imgHudBg.getHeight());
            visibleSprites[i].paintForeground(g);
        }

    }

    /**
     * Shifts the later entries down one place to close the gap. A sprite not in the list leaves
     * the list unchanged.
     */
    public static void remove(Sprite sprite) {
        int i;
        for(i = 0; i < spriteCount && sprite != sprites[i]; ++i) {
        }

        if (i < spriteCount) {
            while(i < spriteCount) {
                sprites[i] = sprites[i + 1];
                ++i;
            }

            sprites[spriteCount--] = null;
        }

    }

    /**
     * minY and maxY are raw fixed-point posY values. Returns the index of the first Enemy in that
     * band, or -1.
     */
    static int findIndexInRange(int minY, int maxY) {
        for(int i = 0; i < spriteCount; ++i) {
            if (sprites[i].posY >= minY) {
                if (sprites[i].posY > maxY) {
                    return -1;
                }

                if (sprites[i] instanceof Enemy) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Scans from start until posY passes maxY and returns the next Enemy index, or -1.
     */
    static int findIndexFrom(int maxY, int start) {
        for(int i = start; i < spriteCount && sprites[i].posY <= maxY; ++i) {
            if (sprites[i] instanceof Enemy) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The bounds are inclusive fixed-point values. Bit 1 marks a Pickup and bit 2 an Enemy, so one
     * of each inside the box gives 3.
     */
    public static int collisionFlags(int minX, int minY, int maxX, int maxY, Sprite ignored) {
        int flags = 0;

        for(int i = 0; i < spriteCount; ++i) {
            if (sprites[i].posY >= minY) {
                if (sprites[i].posY > maxY) {
                    return flags;
                }

                if (sprites[i].posX >= minX && sprites[i].posX <= maxX && sprites[i] != ignored) {
                    if (sprites[i] instanceof Pickup) {
                        flags |= 1;
                    } else if (sprites[i] instanceof Enemy) {
                        flags |= 2;
                    }
                }
            }
        }

        return flags;
    }

    protected abstract void paintForeground(Graphics g);

    void paintBackground(Graphics g) {
    }
}
