package engine;

/**
 * A unit's action pose. UnitSprite draws currentFrame() once per render: 0 and 1 leave it to
 * the walk phase, and an action n above 1 is drawn for duration calls. An action set while one
 * is still showing follows it, so setAnimation(2) then (3) shows 2 and then 3.
 */
public final class Animator {

    private int duration;
    private byte action;
    private byte queued;
    private int left;

    public Animator(int duration) {
        this.duration = duration;
    }

    public final void setAnimation(byte n) {
        // A second call while an action shows replaces any action already waiting.
        if (left > 0) {
            queued = n;
        } else {
            action = n;
            left = duration;
        }
    }

    public final byte currentFrame() {
        if (left <= 0 && queued != 0) {
            action = queued;
            queued = 0;
            left = duration;
        }
        if (left <= 0) {
            return 0;
        }
        left--;
        return action;
    }

    public final void reset() {
        action = 0;
        queued = 0;
        left = 0;
    }
}
