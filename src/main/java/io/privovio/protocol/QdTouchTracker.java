/*
 * Turns touch snapshots into an ordered list of Android-style pointer frames, keeping the active
 * pointers between calls. Each wire id is mapped to a pointer id from 0 to 9, reusing the lowest
 * free one. Map insertion order decides each pointer's index in a frame. accept handles one
 * snapshot in a fixed order: restart check, coordinate update, new pointers, one MOVE, then lifts;
 * cancel and clear reset the state.
 */
package io.privovio.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/** Pure Java pointer-slot normaliser for the bounded QDLink action snapshot. */
public final class QdTouchTracker {
    public static final class Pointer {
        private final int wireId, pointerId; private final float x, y;
        private Pointer(int wireId, int pointerId, float x, float y) {
            this.wireId = wireId; this.pointerId = pointerId; this.x = x; this.y = y;
        }
        public int wireId() { return wireId; }
        public int pointerId() { return pointerId; }
        public float x() { return x; }
        public float y() { return y; }
    }

    public enum Action { DOWN, POINTER_DOWN, MOVE, POINTER_UP, UP, CANCEL }
    public static final class Frame {
        private final Action action; private final int actionIndex; private final List<Pointer> pointers;
        private Frame(Action action, int actionIndex, List<Pointer> pointers) {
            this.action = action; this.actionIndex = actionIndex; this.pointers = Collections.unmodifiableList(pointers);
        }
        public Action action() { return action; }
        public int actionIndex() { return actionIndex; }
        public List<Pointer> pointers() { return pointers; }
    }

    /**
     * Keyed by wire id; insertion order is the pointer order every Frame carries.
     */
    private final LinkedHashMap<Integer, Pointer> active = new LinkedHashMap<>();

    public int activeCount() { return active.size(); }

    /** Converts one wire snapshot to zero or more ordered Android MotionEvent frames. */
    public List<Frame> accept(QdTouchEvent event) {
        List<Frame> frames = new ArrayList<>();
        List<QdTouchEvent.Finger> incoming = event.fingers();
        // A lone DOWN for the only active id starts a new gesture: the old one is cancelled, and
        // the pointer is added again below as DOWN.
        if (incoming.size() == 1 && active.size() == 1
                && incoming.get(0).action() == QdTouchEvent.ACTION_DOWN
                && active.containsKey(incoming.get(0).id())) frames.addAll(cancel());
        // Update coordinates of already-active pointers, keeping their slots.
        for (QdTouchEvent.Finger f : incoming) {
            Pointer old = active.get(f.id());
            if (old != null) active.put(f.id(), new Pointer(old.wireId, old.pointerId, f.x(), f.y()));
        }
        // Add new pointers; running out of slots cancels the whole gesture.
        for (QdTouchEvent.Finger f : incoming) {
            if (f.action() == QdTouchEvent.ACTION_DOWN && !active.containsKey(f.id())) {
                // With ten pointers active, an eleventh DOWN emits CANCEL and returns at once, so
                // moves and lifts in the same snapshot are dropped.
                if (active.size() == 10) {
                    frames.addAll(cancel());
                    return frames;
                }
                int slot = availablePointerId();
                active.put(f.id(), new Pointer(f.id(), slot, f.x(), f.y()));
                // A new pointer is always last in insertion order, so its index is size minus one.
                frames.add(frame(active.size() == 1 ? Action.DOWN : Action.POINTER_DOWN, active.size() - 1));
            }
        }
        // One MOVE frame covers all moving pointers, whose coordinates were already stored above.
        if (incoming.stream().anyMatch(f -> f.action() == QdTouchEvent.ACTION_MOVE && active.containsKey(f.id()))
                && !active.isEmpty()) frames.add(frame(Action.MOVE, 0));
        // Lifts come after MOVE so a pointer that moved and lifted is still present in the MOVE frame.
        for (QdTouchEvent.Finger f : incoming) {
            if (f.action() == QdTouchEvent.ACTION_UP && active.containsKey(f.id())) {
                // The index is taken before removal; with active ids 5 and 7, lifting 7 gives
                // POINTER_UP at index 1 and leaves 5.
                int lifted = new ArrayList<>(active.keySet()).indexOf(f.id());
                frames.add(frame(active.size() == 1 ? Action.UP : Action.POINTER_UP, lifted));
                active.remove(f.id());
            }
        }
        return frames;
    }

    /** Gesture-terminal cleanup with the current pointer payload, then empty state. */
    public List<Frame> cancel() {
        if (active.isEmpty()) return Collections.emptyList();
        // The frame is built before clearing, so it still lists the cancelled pointers.
        Frame frame = frame(Action.CANCEL, 0);
        active.clear();
        return Collections.singletonList(frame);
    }

    /** Drops all pointers without emitting a cancel frame. */
    public void clear() { active.clear(); }

    private Frame frame(Action action, int actionIndex) {
        return new Frame(action, actionIndex, new ArrayList<>(active.values()));
    }

    private int availablePointerId() {
        // accept never calls this with ten pointers active, so a slot is always found; with slots
        // 0 and 2 in use it returns 1.
        for (int i = 0; i < 10; i++) {
            boolean used = false;
            for (Pointer p : active.values()) if (p.pointerId == i) { used = true; break; }
            if (!used) return i;
        }
        throw new IllegalStateException("No pointer id available");
    }
}
