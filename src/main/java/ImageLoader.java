import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. Its thread runs the menu, the level and the level-end panel about every 40 ms,
 * and its statics load the resource packs and hold what Game reads between levels.
 */
public final class ImageLoader extends Canvas implements Runnable {
    /**
     * 0 while a level runs. Game sets 1 for a full damage gauge, 2 for time up, 3 for a finished
     * route, 4 when the player wins level 8 and 5 when a rival does.
     */
    static int state = 0;
    static int difficulty = 0;
    /**
     * The last fare paid, shown by the floating popups.
     */
    static int lastFare = 0;
    static final int[] bonusTotals = new int[3];
    static boolean popupsEnabled = true;
    static boolean messageShown;
    static boolean messageDirty;
    static TextRenderer font;
    static TextRenderer[] messageLines = new TextRenderer[1];
    static Image spriteSheet;
    private static final byte[][] packs = new byte[4][];
    private static final int messageWidth = 164;
    final GMidlet midlet;
    Game game;
    volatile boolean running = true;
    int menuItem = 0;
    int frame = 0;
    private int keysHeld;
    private int keysPressed;
    private int keysReleased;

    ImageLoader(GMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public void run() {
        long last = System.currentTimeMillis();

        while (running) {
            long now = System.currentTimeMillis();
            int held;
            int pressed;
            int released;
            synchronized (this) {
                held = keysHeld;
                pressed = keysPressed;
                released = keysReleased;
                keysPressed = 0;
                keysReleased = 0;
            }

            // a long stall, such as loading a level, counts as one frame
            step((int) Math.min(now - last, 100L), held, pressed, released);
            last = now;
            repaint();
            serviceRepaints();

            try {
                Thread.sleep(Math.max(1L, 40L - (System.currentTimeMillis() - now)));
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    /**
     * One frame: the menu, the level-end panel, a paused level or a running one. The key masks are
     * Game's: 32770 up, 513 down, 144 fire, 32 pause.
     */
    synchronized void step(int delta, int held, int pressed, int released) {
        ++frame;
        if (game == null) {
            if ((pressed & 32770) != 0) {
                menuItem = (menuItem + 3) % 4;
            } else if ((pressed & 513) != 0) {
                menuItem = (menuItem + 1) % 4;
            } else if ((pressed & 144) != 0) {
                select();
            }
        } else if (state != 0) {
            if ((pressed & 144) != 0) {
                // after a finished route the next level, after a won race the menu, else the same level
                if (state == 4) {
                    Game.reset();
                    game = null;
                    state = 0;
                } else {
                    startLevel(state == 3 ? Game.level + 1 : Game.level);
                }
            }
        } else if (game.paused) {
            // the level timer stands still while paused
            Game.startTime += delta;
            if ((pressed & 176) != 0) {
                game.resume();
            }
        } else {
            game.update(delta, held, pressed, released);
            if (state != 0) {
                showPanel();
            }
        }
    }

    private void select() {
        switch (menuItem) {
            case 0:
                startLevel(0);
                break;
            case 1:
                difficulty = (difficulty + 1) % 3;
                break;
            case 2:
                popupsEnabled = !popupsEnabled;
                break;
            default:
                midlet.exit();
        }
    }

    void startLevel(int level) {
        Game.reset();
        state = 0;
        game = new Game(this, level);
    }

    /**
     * Fills the level-end panel that Game.drawPanel draws: the title, then labels and values of
     * the fares, the coins found, the coins lost, the fines, the coins in all and the bonus.
     */
    private void showPanel() {
        font = new TextRenderer(Strings.texts[8 + state], 0);
        Game.panelTexts = new TextRenderer[]{new TextRenderer(Strings.texts[14], 1), new TextRenderer(Strings.texts[15], 1),
                new TextRenderer(Game.passengersCarried + " (" + Game.faresTotal + ")", 1), new TextRenderer("+" + Game.coinsFound, 1),
                new TextRenderer("-" + Game.coinsLost, 1), new TextRenderer("-" + Game.finesPaid, 1),
                new TextRenderer(String.valueOf(Game.player.coins), 1), new TextRenderer(String.valueOf(bonusTotals[difficulty]), 1)};
    }

    protected synchronized void paint(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (game == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            String[] items = {Strings.texts[0], Strings.texts[1] + Strings.texts[2 + difficulty],
                    Strings.texts[5] + Strings.texts[popupsEnabled ? 6 : 7], Strings.texts[8]};

            for (int item = 0; item < items.length; ++item) {
                graphics.setColor(item == menuItem ? 16776960 : 16777215);
                graphics.drawString(items[item], Game.centerX, 60 + item * 24, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            game.paint(graphics);
            if (state != 0) {
                Game.drawPanel(graphics, frame);
            }

            messageDirty = false;
        }
    }

    protected void hideNotify() {
        if (game != null) {
            game.pause();
        }
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this) {
            keysHeld |= bits;
            keysPressed |= bits;
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this) {
            keysHeld &= ~bits;
            keysReleased |= bits;
        }
    }

    /**
     * Game's key bits: 1 down, 2 up, 4 left, 8 right, 16 fire, 32 pause (the soft keys), 128 key
     * 5, 512 key 8, 2048 key 4, 8192 key 6, 32768 key 2.
     */
    private int keyBits(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 32768;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 128;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM8:
                return 512;
            case -6:
            case -7:
                return 32;
        }

        switch (getGameAction(keyCode)) {
            case DOWN:
                return 1;
            case UP:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }

        return 0;
    }

    static void clearMessage() {
        messageLines = new TextRenderer[1];
    }

    /**
     * Breaks the text at '\n' and wraps it at spaces to the popup width in font 1. A title, when
     * given, is the first line.
     */
    static void showMessage(String title, String text) {
        if (title != null) {
            text = title + "\n" + text;
        }

        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        int width = 0;

        for (int i = 0; i <= text.length(); ++i) {
            char ch = i < text.length() ? text.charAt(i) : '\n';
            if (ch == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                width = 0;
            } else {
                if (ch == ' ') {
                    space = i;
                }

                width += TextRenderer.getCharWidth(ch, 1);
                if (width > messageWidth && space > start) {
                    lines.addElement(text.substring(start, space));
                    start = space + 1;
                    space = -1;
                    width = 0;

                    for (int j = start; j <= i; ++j) {
                        width += TextRenderer.getCharWidth(text.charAt(j), 1);
                    }
                }
            }
        }

        messageLines = new TextRenderer[lines.size()];

        for (int line = 0; line < messageLines.length; ++line) {
            messageLines[line] = new TextRenderer((String) lines.elementAt(line), 1);
        }
    }

    /**
     * Draws the message lines centred on x, and as a block between top and bottom.
     */
    static void drawBanner(Graphics graphics, int x, int top, int bottom, int font) {
        int lineHeight = TextRenderer.getLineHeightFor(font) + 1;
        int y = top + bottom - messageLines.length * lineHeight >> 1;

        for (int line = 0; line < messageLines.length; ++line) {
            if (messageLines[line] != null) {
                messageLines[line].draw(graphics, x, y, Graphics.TOP | Graphics.HCENTER);
            }

            y += lineHeight;
        }
    }

    /**
     * Takes length bytes at offset of resource pack file, read once, as a PNG.
     */
    static Image loadImage(int offset, int length, int file) {
        if (packs[file] == null) {
            packs[file] = read("/" + file);
        }

        return Image.createImage(packs[file], offset, length);
    }

    /**
     * Loads what every level draws and no first-commit class loads: tile strip B and the pickup
     * sheet.
     */
    static void loadLevel() {
        if (LevelMap.tileImages[1] == null) {
            LevelMap.tileImages[1] = loadImage(0, 425, 1);
        }

        if (spriteSheet == null) {
            spriteSheet = loadImage(425, 104, 1);
        }
    }

    /**
     * Splits resource name into blocks of the given sizes, in order.
     */
    static byte[][] loadLevel(String name, short[] sizes) {
        byte[] data = read("/" + name);
        byte[][] blocks = new byte[sizes.length][];
        int offset = 0;

        for (int block = 0; block < sizes.length; ++block) {
            blocks[block] = new byte[sizes[block]];
            System.arraycopy(data, offset, blocks[block], 0, sizes[block]);
            offset += sizes[block];
        }

        return blocks;
    }

    private static byte[] read(String name) {
        try {
            InputStream input = ImageLoader.class.getResourceAsStream(name);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }

            input.close();
            return output.toByteArray();
        } catch (IOException exception) {
            throw new RuntimeException(name + ": " + exception);
        }
    }
}
