package io.privovio.carbit;

/** One touch event from the head unit. */
public final class CarbitTouchEvent {
    public enum Action {DOWN, MOVE, UP}

    public final Action action;
    public final int pointerId;
    public final int x;
    public final int y;
    /** Encoded stream generation to which the video geometry belongs. */
    public final long generation;

    /**
     * Coordinates are only meaningful against the video configuration with the same generation.
     */
    CarbitTouchEvent(Action action, int pointerId, int x, int y, long generation) {
        this.action = action;
        this.pointerId = pointerId;
        this.x = x;
        this.y = y;
        this.generation = generation;
    }
}
