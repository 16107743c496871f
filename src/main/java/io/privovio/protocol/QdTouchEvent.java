/*
 * Decodes the head unit's binary touch message into an immutable snapshot: an unsigned action id
 * and up to ten fingers, each with a wire id, an action from 1 to 3 and finite coordinates.
 * singlePointer builds the same shape locally, with pointer id 0. Fingers keep their wire order,
 * and ids are unique within one event.
 */
package io.privovio.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A bounded, in-order touch snapshot from the head unit. */
public final class QdTouchEvent {
    public static final int ACTION_DOWN = 1;
    public static final int ACTION_UP = 2;
    public static final int ACTION_MOVE = 3;

    public static final class Finger {
        private final int id, action; private final float x, y;
        Finger(int id, int action, float x, float y) { this.id = id; this.action = action; this.x = x; this.y = y; }
        public int id() { return id; }
        public int action() { return action; }
        public float x() { return x; }
        public float y() { return y; }
    }

    private final long actionId;
    private final List<Finger> fingers;
    private QdTouchEvent(long actionId, List<Finger> fingers) {
        // The unmodifiable wrapper is a view, so the list passed in must not be changed
        // afterwards.
        this.actionId = actionId; this.fingers = Collections.unmodifiableList(fingers);
    }
    /** Builds a single-pointer event with pointer id 0. */
    static QdTouchEvent singlePointer(long actionId, int action, float x, float y) {
        if (action < ACTION_DOWN || action > ACTION_MOVE || !Float.isFinite(x) || !Float.isFinite(y))
            throw new IllegalArgumentException("Invalid single-pointer event");
        return new QdTouchEvent(actionId, Collections.singletonList(new Finger(0, action, x, y)));
    }

    public long actionId() { return actionId; }
    /** Immutable list in wire order. */
    public List<Finger> fingers() { return fingers; }

    public static QdTouchEvent decode(QdLinkV2Frame frame) throws QdProtocolException {
        if (frame.source() != 1 || frame.format() != 0
                || frame.messageType() != 2) throw new QdProtocolException("Not a car touch message");
        ByteBuffer b = frame.bodyBuffer();
        if (b.remaining() < 5) throw new QdProtocolException("Missing touch header");
        // The first four bytes are read as an unsigned action id, so it ranges from 0 to
        // 4,294,967,295.
        long actionId = Integer.toUnsignedLong(b.getInt());
        int count = Byte.toUnsignedInt(b.get());
        if (count > 10)
            throw new QdProtocolException("Too many touch pointers: " + count);
        // Each finger takes exactly 10 bytes: an id byte, an action byte and two 4-byte floats.
        // For count 2, the body after the 5-byte header must be 20 bytes, and count 0 with nothing
        // left is a valid empty event.
        if (b.remaining() != count * 10) throw new QdProtocolException("Touch pointer length mismatch");
        // Ids are unsigned bytes, so 256 flags cover every possible id.
        List<Finger> fingers = new ArrayList<>(count); boolean[] ids = new boolean[256];
        for (int i = 0; i < count; i++) {
            int id = Byte.toUnsignedInt(b.get()), action = Byte.toUnsignedInt(b.get());
            float x = b.getFloat(), y = b.getFloat();
            if (action < ACTION_DOWN || action > ACTION_MOVE)
                throw new QdProtocolException("Unknown touch action: " + action);
            if (!Float.isFinite(x) || !Float.isFinite(y))
                throw new QdProtocolException("Non-finite touch coordinate");
            if (ids[id]) throw new QdProtocolException("Duplicate touch pointer id");
            ids[id] = true; fingers.add(new Finger(id, action, x, y));
        }
        return new QdTouchEvent(actionId, fingers);
    }
}
