import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A vehicle: the player's bus (carsList[0]) or an AI car that drives the stops of its path in
 * LevelMap.stopPositions. Positions are 16.16 pixels, velocities 16.16 pixels per ms, speed the
 * signed length of the velocity and heading in 16.16 radians (0 faces right, pi / 2 down).
 */
public final class Pickup extends Sprite {
    /**
     * Seats of the bus per difficulty. seatCounts[0], the most, sizes Game's fare popups, one per
     * rider that can get off at once.
     */
    static final int[] seatCounts = new int[]{10, 8, 6};
    static final int fullTurn = 411775;
    static final int gears = 4;
    static Image sheet;
    int velX;
    int velY;
    int speed;
    int heading;
    int startHeading;
    int radius;
    int path;
    int stage;
    int kind;
    boolean stopped;
    boolean onScreen;
    /**
     * 1 while the player steers left, 2 right.
     */
    int steer;
    int coins;
    int lives;
    Enemy[] slots;
    /**
     * The HUD bar of the side hit last (0 and 1 the front, 6 and 7 the rear, odd the right) and
     * the damage of that hit.
     */
    int hitBar;
    int hitDamage;
    final int[][] corners = new int[4][2];
    /**
     * The top speed.
     */
    int topSpeed;
    /**
     * The route position where the bus stands still, or -1.
     */
    int stopPoint = -1;
    private final boolean player;
    private final int halfLength;
    private final int halfWidth;
    private int workX;
    private int workY;
    private int gear;
    private boolean braking;
    private boolean eventOnX;
    private int frame;
    private int spinTime;

    Pickup(int type, int index) {
        if (sheet == null) {
            sheet = ImageLoader.loadImage(529, 1180, 1);
        }

        kind = type;
        player = index == 0;
        halfLength = player ? 14 : 10;
        halfWidth = player ? 7 : 6;
        radius = (player ? 11 : 8) << 16;
        if (player) {
            topSpeed = 7864;
            slots = new Enemy[seatCounts[ImageLoader.difficulty]];
        } else {
            // the racers of level 8 each have a lane; elsewhere the type picks the path
            path = Game.level == 8 ? index : type * LevelMap.pathCount / 10;
            topSpeed = (Game.level == 8 ? 128 + 8 * ImageLoader.difficulty : 80 + 4 * type) * 65536 / 1000;
            gear = gears - 1;
        }
    }

    static void release() {
        sheet = null;
    }

    /**
     * Puts the car at stop n of its path, wrapped, facing the next stop, and returns the stop.
     */
    int setRoute(int n) {
        stage = n % LevelMap.stopCounts[path];
        int[][] stops = LevelMap.stopPositions[path];
        posX = stops[stage][0] << 16;
        posY = stops[stage][1] << 16;
        face(stops[stage + 1][0] - stops[stage][0], stops[stage + 1][1] - stops[stage][1]);
        return stage;
    }

    /**
     * Points the heading at the nearest of 16 directions to dx, dy.
     */
    private void face(int dx, int dy) {
        double best = -1.0;

        for (int direction = 0; direction < 16; ++direction) {
            double along = Math.cos(direction * Math.PI / 8.0) * dx + Math.sin(direction * Math.PI / 8.0) * dy;
            if (along > best) {
                best = along;
                heading = direction * fullTurn / 16;
            }
        }
    }

    public void accelerate() {
        if (gear < gears) {
            ++gear;
        }

        braking = false;
    }

    /**
     * The bus can shift down to reverse; an AI car only back from a rush to its cruising gear.
     */
    public void decelerate() {
        if (gear > (player ? -1 : gears - 1)) {
            --gear;
        }

        braking = true;
    }

    public void coast() {
        braking = false;
    }

    /**
     * Ends the steering to direction when its key is released.
     */
    public void stopSteering(int direction) {
        if (steer == direction) {
            steer = 0;
        }
    }

    public int fillLevel() {
        return Math.min(Math.abs(speed), topSpeed);
    }

    /**
     * The player's bus: speed follows the gear, faster while braking, and steering turns the
     * heading on a 40 px radius.
     */
    void move(int elapsed) {
        int target = gear * topSpeed / gears;
        int rate = (braking ? 8 : 3) * elapsed;
        speed = speed < target ? Math.min(speed + rate, target) : Math.max(speed - rate, target);
        if (steer != 0) {
            turn((steer == 1 ? -speed : speed) * elapsed / 40);
        }

        velocity();
    }

    private void turn(int angle) {
        heading = ((heading + angle) % fullTurn + fullTurn) % fullTurn;
    }

    private void velocity() {
        double angle = heading / 65536.0;
        velX = (int) (speed * Math.cos(angle));
        velY = (int) (speed * Math.sin(angle));
    }

    /**
     * An AI car heads for the next stop of its path at the speed the stop it left gives in percent.
     * It slows down toward a stop whose traffic light is red, waits at a stop until its light
     * (Indicator.canMove of the stop's direction + 1) lets it go, and waits for a car or passenger
     * in front of it.
     */
    void tick(int delta) {
        int[][] stops = LevelMap.stopPositions[path];
        int count = LevelMap.stopCounts[path];
        int[] next = stops[stage % count + 1];
        int dx = (next[0] << 16) - posX;
        int dy = (next[1] << 16) - posY;
        if (Math.abs(dx) < 4 << 16 && Math.abs(dy) < 4 << 16) {
            ++stage;
            next = stops[stage % count + 1];
            dx = (next[0] << 16) - posX;
            dy = (next[1] << 16) - posY;
        }

        int[] last = stops[stage % count];
        double distance = Math.sqrt((double) dx * dx + (double) dy * dy);
        speed = last[3] * gear * topSpeed / (100 * gears);
        if (last[2] != 0 && !Indicator.canMove(last[2] - 1)) {
            speed = 0;
        } else if (next[2] != 0 && !Indicator.canMove(next[2] - 1)) {
            speed = Math.min(speed, (int) (distance / 400.0));
        }

        if (distance > 0.0) {
            face(dx, dy);
            int aheadX = posX + (int) (dx * (3.0 * radius / distance));
            int aheadY = posY + (int) (dy * (3.0 * radius / distance));
            if (collisionFlags(aheadX - radius, aheadY - radius, aheadX + radius, aheadY + radius, this) != 0) {
                speed = 0;
            }

            velX = (int) (speed * (dx / distance));
            velY = (int) (speed * (dy / distance));
        }
    }

    public void advance(int time) {
        workX = posX + velX * time;
        workY = posY + velY * time;
    }

    public void refresh() {
        posX = workX;
        posY = workY;
    }

    /**
     * Ms until the car runs into a building or the map's edge, or the bus into a red light's stop
     * line, within delta, or -1. A wall or line that the car touches already does not count.
     */
    int timeToEvent(int delta) {
        boolean walls = touches(posX, posY, false);
        boolean lines = closed(posX, posY);
        if (!hits(velX * delta, velY * delta, walls, lines)) {
            return -1;
        }

        int free = 0;
        int hit = delta;

        while (hit - free > 1) {
            int middle = free + hit >> 1;
            if (hits(velX * middle, velY * middle, walls, lines)) {
                hit = middle;
            } else {
                free = middle;
            }
        }

        eventOnX = hits(velX * hit, velY * free, walls, lines);
        return free;
    }

    private boolean hits(int dx, int dy, boolean walls, boolean lines) {
        return !walls && touches(posX + dx, posY + dy, false) || !lines && closed(posX + dx, posY + dy);
    }

    private boolean closed(int x, int y) {
        return player && touches(x, y, true);
    }

    /**
     * Whether the square of halfWidth + 2 px around x, y touches a building or leaves the map, or
     * with lines, a stop line that its light closes in the direction the car moves (1 vertical, 0
     * horizontal).
     */
    private boolean touches(int x, int y, boolean lines) {
        byte direction = (byte) (Math.abs(velY) > Math.abs(velX) ? 1 : 0);
        int reach = halfWidth + 2;

        for (int corner = 0; corner < 4; ++corner) {
            int cornerX = (x >> 16) + ((corner & 1) == 0 ? -reach : reach);
            int cornerY = (y >> 16) + ((corner & 2) == 0 ? -reach : reach);
            if (lines ? LevelMap.isStopLine(cornerX, cornerY) && !LevelMap.canPass(cornerX, cornerY, direction) : LevelMap.tileAt(cornerX, cornerY) < 0 || LevelMap.tileIfBasic(cornerX / 24, cornerY / 24) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ms until this car's circle touches other's within delta, or -1. Cars that touch count only
     * while they close in faster than 32 units, so a resolved collision does not repeat.
     */
    int timeToCollision(Pickup other, int delta) {
        double dx = other.posX - posX;
        double dy = other.posY - posY;
        double vx = other.velX - velX;
        double vy = other.velY - velY;
        double reach = radius + other.radius;
        double closing = dx * vx + dy * vy;
        double gap = dx * dx + dy * dy - reach * reach;
        if (closing >= -32.0 * Math.sqrt(dx * dx + dy * dy)) {
            return -1;
        }

        if (gap <= 0.0) {
            return 0;
        }

        double a = vx * vx + vy * vy;
        double discriminant = closing * closing - a * gap;
        if (discriminant < 0.0) {
            return -1;
        }

        double time = (-closing - Math.sqrt(discriminant)) / a;
        return time > delta ? -1 : (int) time;
    }

    /**
     * Pushes both cars apart along the line between them, keeping half the closing speed as the
     * speed they part with. A hit on the bus marks its bar and damage.
     */
    void collideWith(Pickup other) {
        double dx = other.workX - workX;
        double dy = other.workY - workY;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0.0) {
            return;
        }

        dx /= length;
        dy /= length;
        double closing = (other.velX - velX) * dx + (other.velY - velY) * dy;
        if (closing < 0.0) {
            double push = -0.75 * closing;
            velX -= (int) (push * dx);
            velY -= (int) (push * dy);
            other.velX += (int) (push * dx);
            other.velY += (int) (push * dy);
        }

        speed = along();
        other.speed = other.along();
        if (player) {
            hit(dx, dy, -closing);
        } else if (other.player) {
            other.hit(-dx, -dy, -closing);
        }
    }

    private int along() {
        double angle = heading / 65536.0;
        return (int) (velX * Math.cos(angle) + velY * Math.sin(angle));
    }

    /**
     * dx, dy: the unit direction to what hit the bus; impact in 16.16 px per ms.
     */
    private void hit(double dx, double dy, double impact) {
        double angle = heading / 65536.0;
        double forward = dx * Math.cos(angle) + dy * Math.sin(angle);
        double right = dy * Math.cos(angle) - dx * Math.sin(angle);
        int column = forward > 0.5 ? 0 : forward > 0.0 ? 1 : forward > -0.5 ? 2 : 3;
        hitBar = column * 2 + (right > 0.0 ? 1 : 0);
        hitDamage = (int) (impact * 400.0 / 65536.0);
    }

    /**
     * Stops the car at the wall or line timeToEvent found; it rebounds by half for the rest of the
     * frame.
     */
    void bounce() {
        if (eventOnX) {
            velX = -velX / 2;
        } else {
            velY = -velY / 2;
        }

        speed = 0;
        if (player) {
            gear = 0;
        }
    }

    /**
     * Whether x, y lies under the body.
     */
    boolean covers(int x, int y) {
        double angle = heading / 65536.0;
        double dx = (x - posX) / 65536.0;
        double dy = (y - posY) / 65536.0;
        return Math.abs(dx * Math.cos(angle) + dy * Math.sin(angle)) <= halfLength && Math.abs(dy * Math.cos(angle) - dx * Math.sin(angle)) <= halfWidth;
    }

    /**
     * Pickup kinds 5 to 7 on the bus: 5 a bonus (a life, counted top right), 6 a pothole that
     * halves the speed and drops to first gear, 7 oil that spins the bus for a second.
     */
    void applyItem(int item) {
        if (item == 5) {
            ++lives;
            Game.livesText = new TextRenderer(String.valueOf(lives), 1);
            Game.iconOffset = Game.livesText.getTextWidth() + 2;
        } else if (item == 6) {
            speed /= 2;
            gear = Math.min(gear, 1);
        } else {
            spinTime = 1000;
        }
    }

    /**
     * Turns a spinning car a full turn a second and picks the frame of the heading.
     */
    void spin(int elapsed) {
        if (spinTime > 0) {
            spinTime -= elapsed;
            turn(fullTurn * elapsed / 1000);
            velocity();
        }

        frame = (heading * 16 + fullTurn / 2) / fullTurn % 16;
    }

    /**
     * After the frame's moves: the body's corners, onScreen and stopped. The bus standing still at
     * a stop shows the sign (1, or -1 while it rolls over the stop) and seats the passengers who
     * wait there on its free seats.
     */
    void drive(int elapsed) {
        double angle = heading / 65536.0;
        double cos = Math.cos(angle) * 65536.0;
        double sin = Math.sin(angle) * 65536.0;

        for (int corner = 0; corner < 4; ++corner) {
            int forward = (corner & 1) == 0 ? halfLength : -halfLength;
            int side = (corner & 2) == 0 ? halfWidth : -halfWidth;
            corners[corner][0] = posX + (int) (forward * cos - side * sin);
            corners[corner][1] = posY + (int) (forward * sin + side * cos);
        }

        int x = posX >> 16;
        int y = posY >> 16;
        onScreen = x > LevelMap.scrollX - 32 && x < LevelMap.scrollX + 208 && y > LevelMap.scrollY - 32 && y < LevelMap.scrollY + 240;
        stopped = speed == 0;
        if (player && Game.trackLength > 0) {
            int point = Game.hitTest(x, y);
            stopPoint = stopped ? point : -1;
            Game.setStopSign(point < 0 ? 0 : stopped ? 1 : -1);
            if (stopPoint >= 0) {
                int base = Game.routes[Game.level][point] * 6;
                int left = Math.min(Game.trackPoints[base], Game.trackPoints[base] + Game.trackPoints[base + 4]) << 16;
                int right = Math.max(Game.trackPoints[base], Game.trackPoints[base] + Game.trackPoints[base + 4]) << 16;
                int top = Math.min(Game.trackPoints[base + 1], Game.trackPoints[base + 1] + Game.trackPoints[base + 5]) << 16;
                int bottom = Math.max(Game.trackPoints[base + 1], Game.trackPoints[base + 1] + Game.trackPoints[base + 5]) << 16;

                for (int i = findIndexInRange(top, bottom); i >= 0; i = findIndexFrom(bottom, i + 1)) {
                    Enemy passenger = (Enemy) sprites[i];
                    if (passenger.posX >= left && passenger.posX <= right && passenger.point == point && passenger.walkTime <= 0 && passenger.seat() < 0) {
                        for (int seat = 0; seat < slots.length; ++seat) {
                            if (slots[seat] == null) {
                                slots[seat] = passenger;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The shadows of the cars on screen, under everything else that stands on the road.
     */
    static void drawAll(Graphics graphics) {
        graphics.setColor(3158064);

        for (int car = 0; car < Game.carsList.length; ++car) {
            Pickup vehicle = Game.carsList[car];
            if (vehicle.onScreen) {
                graphics.fillArc((vehicle.posX >> 16) - LevelMap.scrollX - vehicle.halfLength, (vehicle.posY >> 16) - LevelMap.scrollY - vehicle.halfWidth + 3, vehicle.halfLength << 1, vehicle.halfWidth << 1, 0, 360);
            }
        }
    }

    /**
     * The sheet holds a 32 px row of 16 headings per kind, the bus in row 10.
     */
    protected void paintForeground(Graphics graphics) {
        int x = (posX >> 16) - LevelMap.scrollX - 16;
        int y = (posY >> 16) - LevelMap.scrollY - 16;
        graphics.clipRect(x, y, 32, 32);
        graphics.drawImage(sheet, x - frame * 32, y - (player ? 10 : kind) * 32, Graphics.TOP | Graphics.LEFT);
    }
}
