import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen and its loop. Each tick reads the keys as bits, gathers the sprite lists, runs
 * the player, the other sprites, the level's events, the dialogs and the camera; paint draws the
 * tiles, the sprites, the HUD and the dialogs as plain shapes. The level, the lane table, the
 * animation table and the texts are plain text resources. The screen is a 23-pixel HUD bar over
 * a 128 by 137 view of the world; tiles are 11 pixels.
 */
final class GameEngine extends Canvas implements Runnable {
    static final int VIEW_W = 128;
    static final int VIEW_H = 137;
    static final int HUD_H = 23;
    /** Key bit of the lane key, which selects the next lane. */
    static final int LANE_KEY = 65536;
    private static final int TICK_MS = 66;
    private static final int[] TILE_COLOURS = {
        0x000000, 0x5a7a4a, 0x6b4a2a, 0x1a2a5a, 0xa08a5a, 0xa08a5a, 0xa08a5a, 0xa08a5a,
        0x6a8a5a, 0x6a8a5a, 0x6a8a5a
    };
    /** The angle table: 256 units a turn, sines scaled by 256; 0 faces right, 64 down. */
    private static final int[] SIN = new int[256];

    static Character player;
    static Sprite[] sprites = new Sprite[32];
    static int spriteCount = 0;
    static Sprite[] activeSprites = new Sprite[32];
    static int activeSpriteCount = 0;
    static Sprite[] nearbyObjects = new Sprite[32];
    static int nearbyCount = 0;
    static Sprite[] auxSprites = new Sprite[32];
    static int auxCount = 0;
    /** Level events: tile x, tile y, type (-1 once spent), then three parameters. */
    static int[][] events = new int[0][];
    static int eventCount = 0;
    /** Sheets by sprite kind; 100 and up are the HUD's. */
    static int[][][] sheets = new int[110][][];
    static int[][][] hudSprites = new int[10][][];
    static int[] cameraBounds = new int[4];
    static int[] viewBounds = new int[4];
    static int cameraX2 = 0;
    static int cameraY = 0;
    static int cameraX = 0;
    static int cameraTick = 0;
    static int frameCounter = 0;
    static boolean rateLimited = false;
    static int repeatDelay = 2;
    static boolean needsHudA = false;
    static boolean needsNote = false;
    static boolean needsMenu = false;
    static boolean needsStatus = false;
    static boolean needsRefresh = false;
    static boolean needsRedraw = false;
    static boolean needsDialogRedraw = false;
    static boolean inputLocked = false;
    static boolean shadowsEnabled = false;
    static int lastAction = 0;
    /** 0 deaths, 3 grabs. */
    static int[] counters = new int[4];
    static AnimationPlayer effects = new AnimationPlayer();
    static DrawBuffer laneIndicator = null;
    static DialogPlayer rootDialog = new DialogPlayer();
    static String[] dialogLines;
    static Graphics graphics;
    static int bubbleLayout = 0;
    static FontRenderer font;
    private static String[] texts = new String[256];
    private static byte[] map = new byte[0];
    private static int mapW = 0;
    private static int mapH = 0;
    private static int keysDown = 0;
    private static int keysHit = 0;
    private static int held = 0;
    private static int pressed = 0;
    private static boolean keep = false;
    private static int mode = 0;
    private static int flash = 0;
    private static Random random = new Random();
    private static Image hud;
    private static String level;
    private static MIDlet midlet;
    private volatile boolean running = false;
    Thread loop;

    static {
        for (int i = 0; i < 256; i++) {
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
        }
    }

    GameEngine(MIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        font = new FontRenderer();
        loadTables();
        String name = System.getProperty("level");
        loadLevel(name == null ? "/level.txt" : name);
    }

    void start() {
        running = true;
        if (loop == null || !loop.isAlive()) {
            loop = new Thread(this);
            loop.start();
        }
    }

    void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long rest = TICK_MS - (System.currentTimeMillis() - begin);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
    }

    // ---- data ----

    private static String[] readLines(String name) {
        InputStream in = GameEngine.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException(name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String text;
        try {
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(name);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && !line.startsWith("//")) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** The whitespace-separated numbers of a line after its first word; 0x marks hex. */
    private static int[] numbers(String line) {
        Vector words = new Vector();
        int i = line.indexOf(' ');
        while (i >= 0 && i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int end = line.indexOf(' ', i);
            if (end < 0) {
                end = line.length();
            }
            if (end > i) {
                words.addElement(line.substring(i, end));
            }
            i = end;
        }
        int[] out = new int[words.size()];
        for (int k = 0; k < out.length; k++) {
            String w = (String) words.elementAt(k);
            out[k] = w.startsWith("0x") ? Integer.parseInt(w.substring(2), 16) : Integer.parseInt(w);
        }
        return out;
    }

    /** The animation table (/anims.txt), the lane table (/lanes.txt) and the texts. */
    private static void loadTables() {
        String[] lines = readLines("/anims.txt");
        for (int i = 0; i < lines.length; i++) {
            int[] n = numbers(lines[i]);
            if (lines[i].startsWith("S")) {
                sheets[n[0]] = new int[72][];
                sheets[n[0]][0] = new int[] {n[1], n[2], n[3]};
            } else {
                int[] row = new int[n.length - 2];
                System.arraycopy(n, 2, row, 0, row.length);
                sheets[n[0]][n[1] + 1] = row;
            }
        }
        for (int i = 0; i < hudSprites.length; i++) {
            hudSprites[i] = sheets[100 + i];
        }
        lines = readLines("/lanes.txt");
        StringBuffer lanes = new StringBuffer("lanes");
        for (int i = 0; i < lines.length; i++) {
            lanes.append(' ').append(lines[i]);
        }
        Character.laneTable = numbers(lanes.toString());
        lines = readLines("/strings.txt");
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            texts[Integer.parseInt(lines[i].substring(0, space))] = lines[i].substring(space + 1);
        }
        dialogLines = readLines("/dialog.txt");
    }

    /**
     * Loads a level: "M" rows of tile codes (one hex digit a tile), "P tx ty health power" the
     * player, "S kind tx ty speedX heightLimited" then attrs index and value pairs for each sprite
     * (ids from 1 in this order), "E tx ty type p1 p2 p3" each event. The player starts in state 0.
     */
    static void loadLevel(String name) {
        level = name;
        String[] lines = readLines(name);
        Vector rows = new Vector();
        Vector placed = new Vector();
        Vector found = new Vector();
        int[] start = null;
        for (int i = 0; i < lines.length; i++) {
            char tag = lines[i].charAt(0);
            if (tag == 'M') {
                rows.addElement(lines[i].substring(2));
            } else if (tag == 'P') {
                start = numbers(lines[i]);
            } else if (tag == 'S') {
                placed.addElement(numbers(lines[i]));
            } else if (tag == 'E') {
                int[] e = new int[6];
                int[] n = numbers(lines[i]);
                System.arraycopy(n, 0, e, 0, n.length);
                found.addElement(e);
            }
        }
        mapH = rows.size();
        mapW = ((String) rows.elementAt(0)).length();
        map = new byte[mapW * mapH];
        for (int y = 0; y < mapH; y++) {
            String row = (String) rows.elementAt(y);
            for (int x = 0; x < mapW; x++) {
                map[y * mapW + x] = (byte) java.lang.Character.digit(row.charAt(x), 16);
            }
        }
        cameraBounds[2] = mapW * 11;
        cameraBounds[3] = mapH * 11;
        events = new int[found.size()][];
        found.copyInto(events);
        eventCount = events.length;
        spriteCount = 0;
        player = new Character();
        place(player, 0, start[0] * 11 + 5 << 8, start[1] * 11 + 5 << 8);
        player.attrs[1] = player.attrs[2] = start[2];
        player.power = start[3];
        player.setAnimation(0, -1);
        for (int i = 0; i < placed.size(); i++) {
            int[] n = (int[]) placed.elementAt(i);
            Sprite s = spawnSprite(n[1] * 11 + 5 << 8, n[2] * 11 + 5 << 8, n[0], 0);
            s.id = i + 1;
            s.speedX = n[3];
            s.heightLimited = n[4] != 0;
            for (int k = 5; k + 1 < n.length; k += 2) {
                s.attrs[n[k]] = n[k + 1];
            }
        }
        rootDialog = new DialogPlayer();
        effects.hide();
        laneIndicator = null;
        inputLocked = false;
        keysDown = keysHit = held = pressed = 0;
        follow();
        setViewBounds();
        needsRedraw = true;
    }

    private static void place(Sprite s, int kind, int x, int y) {
        s.kind = kind;
        s.x = x;
        s.y = y;
        s.width = sheets[kind][0][0];
        s.height = sheets[kind][0][1] << 8;
        s.refresh();
    }

    /** A sprite of the kind at x, y, playing anim once, added to the level. */
    static Sprite spawnSprite(int x, int y, int kind, int anim) {
        Sprite s = new Sprite();
        place(s, kind, x, y);
        s.setAnimation(anim, 1);
        if (spriteCount == sprites.length) {
            Sprite[] more = new Sprite[spriteCount * 2];
            System.arraycopy(sprites, 0, more, 0, spriteCount);
            sprites = more;
            activeSprites = new Sprite[more.length];
            nearbyObjects = new Sprite[more.length];
            auxSprites = new Sprite[more.length];
        }
        sprites[spriteCount++] = s;
        return s;
    }

    /**
     * A shot from x, y along the angle, at speed pixels a tick (8 when 0). attrs[1] keeps its lift
     * over the floor, from the owner's feet.
     */
    static void spawnShot(int type, int angle, int x, int y, int power, int ownerX, int ownerY, int speed) {
        Sprite shot = spawnSprite(x, y, Sprite.SHOT, 0);
        int v = speed == 0 ? 8 : speed;
        shot.attrs[0] = type;
        shot.attrs[1] = ownerY - y;
        shot.power = power;
        shot.speedX = v * SIN[angle + 64 & 255];
        shot.speedY = v * SIN[angle & 255];
    }

    /** An explosion at x, y that hurts what stands within 33 pixels by the player's power. */
    static void spawnEffect(int x, int y, int owner, boolean large, boolean silent, boolean shake, int delay) {
        Sprite boom = spawnSprite(x, y, Sprite.EXPLOSION, 0);
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s != boom && s.isAlive() && distanceBetween(s.x, s.y, x, y) <= 33) {
                s.hurt(player.power);
            }
        }
    }

    static String getText(int index) {
        return texts[index];
    }

    // ---- the tick ----

    static void tick() {
        held = inputLocked ? 0 : keysDown;
        pressed = inputLocked ? 0 : keysHit | (keep ? pressed : 0);
        keysHit = 0;
        keep = false;
        frameCounter++;
        cameraTick = DrawBuffer.FRAME;
        int oldX = cameraX2;
        int live = 0;
        activeSpriteCount = nearbyCount = auxCount = 0;
        player.platform = null;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            sprites[i] = null;
            if (!s.isAlive()) {
                continue;
            }
            sprites[live++] = s;
            activeSprites[activeSpriteCount++] = s;
            if (objectDistance(s, player) <= 44) {
                nearbyObjects[nearbyCount++] = s;
            }
            if ((s.kind == 1 || s.kind == 19) && boxesOverlap(s.bounds, viewBounds)) {
                auxSprites[auxCount++] = s;
            }
            if (s.kind == 5 && pointInBox(player.x, player.y, s.bounds)) {
                player.platform = s;
            }
        }
        spriteCount = live;
        // While a conversation shows, the game behind it waits: only the player's tick (which
        // returns at once), the dialogs and the lane indicator run.
        boolean paused = effects.isShowing();
        if (!paused && wasKeyPressed(LANE_KEY)) {
            player.setLane((player.lane + 1) % (Character.laneTable.length / 7), 0);
        }
        // State 0 sets the lane and the specials: the whole HUD is drawn again after it.
        boolean starting = player.state == 0;
        player.tick(false);
        needsRedraw |= starting;
        if (!paused) {
            for (int i = 0; i < nearbyCount; i++) {
                Sprite s = nearbyObjects[i];
                if (s.kind == 3 && s.getAnimation() == 0 && s.isAlive() && hitsBox(s, player.hitBox) && player.tryBoost(0)) {
                    s.remove();
                    needsHudA = true;
                }
            }
            for (int i = 0; i < spriteCount; i++) {
                sprites[i].update();
            }
            if ((player.state == 1 || player.state == 2 || player.state == 35) && player.hasEventAt(-1, player.x, player.y)) {
                player.runEvent();
            }
        }
        rootDialog.update();
        if (laneIndicator != null) {
            laneIndicator.advance(cameraTick);
            if (laneIndicator.isFinished()) {
                laneIndicator = null;
            }
        }
        if (player.state != 18 && player.state != 38) {
            follow();
        }
        cameraX = cameraX2 - oldX;
        setViewBounds();
        if (flash > 0) {
            flash--;
        }
    }

    /** Puts the player at the view's aim point, kept within the map. */
    private static void follow() {
        cameraX2 = clamp((player.x >> 8) - 64, 0, Math.max(0, cameraBounds[2] - VIEW_W));
        cameraY = clamp((player.y >> 8) - 74, 0, Math.max(0, cameraBounds[3] - VIEW_H));
    }

    private static void setViewBounds() {
        viewBounds[0] = cameraX2 << 8;
        viewBounds[1] = cameraY << 8;
        viewBounds[2] = cameraX2 + VIEW_W << 8;
        viewBounds[3] = cameraY + VIEW_H << 8;
    }

    // ---- keys ----

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysDown |= bit;
        keysHit |= bit;
    }

    protected void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
    }

    /**
     * 0-9 give bits 0-9, the game actions UP, DOWN, LEFT, RIGHT and FIRE bits 10-14, the right
     * soft key bit 15, the left soft key the lane key, * bit 18 and # bit 19.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 262144;
            case KEY_POUND:
                return 524288;
            case -6:
                return LANE_KEY;
            case -7:
                return 32768;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1024;
            case DOWN:
                return 2048;
            case LEFT:
                return 4096;
            case RIGHT:
                return 8192;
            case FIRE:
                return 16384;
            default:
                return 0;
        }
    }

    static boolean isKeyHeld(int mask) {
        return (held & mask) != 0;
    }

    static boolean wasKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    static void releaseKey(int mask) {
        held &= ~mask;
        keysDown &= ~mask;
    }

    static void keepInput() {
        keep = true;
    }

    // ---- tiles, angles and boxes ----

    /** The tile code at a tile position; outside the map, 0. */
    static int getTileValue(int mx, int my) {
        if (mx < 0 || my < 0 || mx >= mapW || my >= mapH) {
            return 0;
        }
        return map[my * mapW + mx];
    }

    /** The tile code at a pixel position. */
    static int getTileValueScaled(int px, int py) {
        if (px < 0 || py < 0) {
            return 0;
        }
        return getTileValue(px / 11, py / 11);
    }

    /** The table angle nearest to the direction dx, dy. */
    static int arcAngle(int dx, int dy) {
        int best = 0;
        long most = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long dot = (long) dx * SIN[a + 64 & 255] + (long) dy * SIN[a];
            if (dot > most) {
                most = dot;
                best = a;
            }
        }
        return best;
    }

    static int degreesToTable(int degrees) {
        return degrees * 256 / 360 & 255;
    }

    static int tableToDegrees(int angle) {
        return angle * 360 / 256;
    }

    /** Pixels between two fixed-point points. */
    static int distanceBetween(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2 >> 8;
        int dy = y1 - y2 >> 8;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    static int objectDistance(Sprite a, Sprite b) {
        return distanceBetween(a.x, a.y, b.x, b.y);
    }

    static boolean boxesOverlap(int[] a, int[] b) {
        return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
    }

    static boolean pointInRect(int px, int py, int left, int top, int right, int bottom) {
        return px >= left && px <= right && py >= top && py <= bottom;
    }

    static boolean pointInBox(int px, int py, int[] box) {
        return pointInRect(px, py, box[0], box[1], box[2], box[3]);
    }

    /** The sprite's hit box meets the box. */
    static boolean hitsBox(Sprite sprite, int[] box) {
        sprite.computeBox(0);
        return boxesOverlap(sprite.hitBox, box);
    }

    static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    static int randomBetween(int low, int high) {
        return low + random.nextInt(high - low + 1);
    }

    /** The smaller of the two. */
    static int min(int a, int b) {
        return a < b ? a : b;
    }

    // ---- what happens to the player ----

    /** A sound cue: a short tone, where the device has one. */
    static void playSound(int id) {
        try {
            Manager.playTone(60 + id, 60, 40);
        } catch (MediaException e) {
            // No tone on this device: the cue is silent.
        }
    }

    static void vibrate(int strength) {
        Display.getDisplay(midlet).vibrate(strength * 20);
    }

    static void setViewMode(int viewMode) {
        mode = viewMode;
    }

    static int getMode() {
        return mode;
    }

    static void flashDamage() {
        flash = 3;
    }

    /** Locks the keys and counts the death; the player's state 19 then plays it out. */
    static void onPlayerDeath() {
        inputLocked = true;
        counters[0]++;
    }

    /** Restarts the level with a fresh player. */
    static void resumeGame() {
        loadLevel(level);
    }

    // ---- painting ----

    static void setColour(int colour) {
        graphics.setColor(colour & 0xffffff);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate(0, HUD_H);
        g.setClip(0, 0, VIEW_W, VIEW_H);
        for (int ty = cameraY / 11 - 1; ty <= (cameraY + VIEW_H) / 11; ty++) {
            for (int tx = cameraX2 / 11 - 1; tx <= (cameraX2 + VIEW_W) / 11; tx++) {
                g.setColor(TILE_COLOURS[getTileValue(tx, ty)]);
                g.fillRect(tx * 11 - cameraX2, ty * 11 - cameraY, 11, 11);
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].isAlive()) {
                sprites[i].draw(g);
            }
        }
        player.draw(g);
        if (player.overlay != null) {
            player.overlay.setPosition(player.drawX, player.drawY - (player.height >> 8) - 4);
            player.overlay.draw();
        }
        g.setColor(0xffffff);
        if (player.isBusy()) {
            cross(g, 64, 74 - 23);
        }
        if (player.state == 72 && player.gfx != null) {
            cross(g, (player.gfx.attrs[18] >> 8) - cameraX2, (player.gfx.attrs[19] >> 8) - 23 - cameraY);
        }
        g.translate(0, -HUD_H);
        g.setClip(0, 0, getWidth(), getHeight());
        drawHud(g);
        if (laneIndicator != null) {
            laneIndicator.setPosition(64, 40);
            laneIndicator.draw();
        }
        rootDialog.draw();
        if (flash > 0 || Sprite.hitFlash > 0) {
            g.setColor(flash > 0 ? 0xff0000 : 0xffffff);
            g.drawRect(0, HUD_H, VIEW_W - 1, VIEW_H - 1);
            g.drawRect(1, HUD_H + 1, VIEW_W - 3, VIEW_H - 3);
        }
        if (Sprite.hitFlash > 0) {
            Sprite.hitFlash--;
        }
    }

    private static void cross(Graphics g, int x, int y) {
        g.drawLine(x - 4, y, x + 4, y);
        g.drawLine(x, y - 4, x, y + 4);
    }

    /**
     * Redraws the parts of the HUD whose flags are set: health (needsNote), count and reserve
     * (needsHudA), specials (needsMenu), or all of it (needsStatus, needsRefresh, needsRedraw,
     * needsDialogRedraw).
     */
    private static void drawHud(Graphics g) {
        if (hud == null) {
            hud = Image.createImage(VIEW_W, HUD_H);
        }
        Graphics h = hud.getGraphics();
        boolean all = needsStatus || needsRefresh || needsRedraw || needsDialogRedraw;
        int[] attrs = player.attrs;
        if (all) {
            h.setColor(0x202020);
            h.fillRect(0, 0, VIEW_W, HUD_H);
        }
        if (all || needsNote) {
            h.setColor(0x500000);
            h.fillRect(2, 3, 50, 6);
            h.setColor(0xe02020);
            h.fillRect(2, 3, 50 * attrs[2] / Math.max(1, attrs[1]), 6);
        }
        if (all || needsHudA) {
            h.setColor(0x202020);
            h.fillRect(60, 0, VIEW_W - 60, HUD_H);
            font.setColour(0xffffff);
            String reserve = attrs[10] == -1 ? "--" : String.valueOf(attrs[10]);
            font.draw(h, attrs[9] + "/" + reserve, VIEW_W - 2, 1, Graphics.TOP | Graphics.RIGHT);
        }
        if (all || needsMenu) {
            h.setColor(0x202020);
            h.fillRect(0, 12, 60, 11);
            h.setColor(0x40c0ff);
            for (int i = 0; i < attrs[11]; i++) {
                h.fillRect(2 + i * 7, 14, 5, 5);
            }
        }
        needsHudA = needsNote = needsMenu = needsStatus = needsRefresh = needsRedraw = needsDialogRedraw = false;
        g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
