/**
 * The overlay that pauses play while an input-driven panel dialog shows: c() shows it, d() hides
 * it. playing tells whether it shows.
 */
final class AnimationPlayer {
    static boolean playing = false;

    void c() {
        playing = true;
    }

    void d() {
        playing = false;
    }

    boolean isShowing() {
        return playing;
    }
}
