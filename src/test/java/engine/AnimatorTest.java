/*
 * Checks, only through currentFrame, that an Animator made with 3 shows frame 0 while idle, plays
 * a set action as three frames before going back to 0, holds a second action until the first ends,
 * and drops a running action on reset.
 */
package engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnimatorTest {

    private static String frames(Animator a, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(a.currentFrame());
        }
        return sb.toString();
    }

    @Test
    public void actionsPlayInTurnThenWalk() {
        Animator a = new Animator(3);
        assertEquals("00", frames(a, 2));
        a.setAnimation((byte) 3);
        assertEquals("33300", frames(a, 5));
        // a second action waits for the first
        a.setAnimation((byte) 2);
        a.setAnimation((byte) 3);
        assertEquals("2223330", frames(a, 7));
        a.setAnimation((byte) 2);
        a.currentFrame();
        // After one frame of action 2, reset returns the next frame to 0.
        a.reset();
        assertEquals("0", frames(a, 1));
    }
}
