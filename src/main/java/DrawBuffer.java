/**
 * An animation of a sheet playing at a place. A sheet, loaded from the animation table, holds
 * {width, height, colour} of its placeholder shape in row 0 and, in row anim + 1, the animation's
 * length in frames followed by boxes as (frame, type, left, top, right, bottom) in pixels from the
 * sprite's feet; frame -1 means every frame. A frame lasts FRAME units of the clock.
 */
final class DrawBuffer {
    static final int FRAME = 10;
    private int[][] image;
    private int anim;
    private int loops;
    private int clock;
    private int x;
    private int y;

    DrawBuffer(int[][] image, int x, int y) {
        this.image = image;
        this.x = x;
        this.y = y;
    }

    /** World x of a view x. */
    static int screenX(int x) {
        return x + GameEngine.cameraX2;
    }

    /** World y of a view y. */
    static int screenY(int y) {
        return y + GameEngine.cameraY;
    }

    /** Starts anim from its first frame; loops -1 repeats it for ever. */
    void play(int anim, int loops) {
        this.anim = anim;
        this.loops = loops;
        clock = 0;
    }

    void advance(int tick) {
        clock += tick;
    }

    /** Moves to the given frame. */
    void setFrame(int frame) {
        clock = frame * FRAME;
    }

    boolean isFinished() {
        return loops > 0 && clock / FRAME >= loops * length();
    }

    int getCurrent() {
        return anim;
    }

    int getFrame() {
        return isFinished() ? length() - 1 : clock / FRAME % length();
    }

    int length() {
        int[] row = row();
        return row == null ? 1 : row[0];
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    int[][] getImage() {
        return image;
    }

    void setImage(int[][] image) {
        this.image = image;
    }

    int colour() {
        return image[0][2] + anim * 0x1c1c1c & 0xffffff;
    }

    /** The current frame's box of type 0 (hit), 1 (body) or 2 (attack), or null. */
    int[] frameBox(int type) {
        int[] row = row();
        int frame = getFrame();
        for (int i = 1; row != null && i + 5 < row.length; i += 6) {
            if ((row[i] == frame || row[i] == -1) && row[i + 1] == type) {
                return new int[] {row[i + 2], row[i + 3], row[i + 4], row[i + 5]};
            }
        }
        return null;
    }

    /** Draws the placeholder shape centred on the position. */
    void draw() {
        GameEngine.graphics.setColor(colour());
        GameEngine.graphics.fillRect(x - image[0][0] / 2, y - image[0][1] / 2, image[0][0], image[0][1]);
    }

    private int[] row() {
        return anim + 1 < image.length ? image[anim + 1] : null;
    }
}
