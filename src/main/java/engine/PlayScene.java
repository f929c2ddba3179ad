/*
 * A UnitSprite with its bar hidden that carries a new GameState plus package-level timer, gold and
 * count fields.
 */
package engine;

import struct.GameState;

public final class PlayScene extends UnitSprite {

    public GameState stats;
    long timer;
    long gold;
    int primaryCount;
    int secondaryCount;

    public PlayScene(GameCanvas canvas) {
        super(canvas);
        hideBar = true;
        stats = new GameState();
    }
}
