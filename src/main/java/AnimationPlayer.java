/**
 * The overlay that pauses play while an input-driven panel dialog shows: show() shows it, hide()
 * hides it. playing tells whether it shows.
 */
final class AnimationPlayer {
    static boolean playing = false;

    void show() {
        playing = true;
    }

    void hide() {
        playing = false;
    }

    boolean isShowing() {
        return playing;
    }
}
