package engine;

import struct.GameState;

/**
 * A UnitSprite with its bar hidden and its own GameState.
 */
public final class PlayScene extends UnitSprite {

    GameState sceneState;
    long timer;

    public PlayScene(GameCanvas canvas) {
        super(canvas);
        hideBar = true;
        sceneState = new GameState();
    }
}
