/*
 * Validates a BT_AUTO_CONNECTED message and extracts its state and head-unit Bluetooth address.
 * parse checks the message, bounds and parses its single JSON item with BoundedJson, then unwraps
 * nested typed objects of the form {D, T, V} through typedValue and integer. Any mismatch raises a
 * QdProtocolException whose text is a short reason without input content.
 */
package io.privovio.protocol;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Parser for the BT_AUTO_CONNECTED query from the head unit. */
public final class QdBluetoothQuery {
    private static final int MAX_JSON_CHARS = 4096;

    private final int state;
    private final String address;

    private QdBluetoothQuery(int state, String address) {
        this.state = state;
        this.address = address;
    }

    public int state() {
        return state;
    }

    public String address() {
        return address;
    }

    public boolean isStatusCheck() {
        return state == 0;
    }

    /** Sanitized parser diagnostics; the HU address is deliberately not repeated here. */
    public String diagnosticSummary() {
        return "state=" + state + "; statusCheck=" + isStatusCheck()
                + "; address=validated";
    }

    public static QdBluetoothQuery parse(QdLinkV1Frame.HuMessage message)
            throws QdProtocolException {
        if (message == null || !"BT_AUTO_CONNECTED".equals(message.logicId())
                || message.dataItems().size() != 1) {
            throw invalid("expected one BT_AUTO_CONNECTED data item");
        }
        String json = message.dataItems().get(0);
        // Length is checked before parsing, so oversized items never reach the JSON reader.
        if (json.length() > MAX_JSON_CHARS) {
            throw invalid("data item too large");
        }
        final Map<String, Object> root;
        try {
            root = BoundedJson.parse(json);
        } catch (QdProtocolException exception) {
            // The parser's message, which can quote a duplicate key, is replaced by a fixed
            // reason.
            throw invalid("invalid JSON");
        }
        // The expected root has D 1 and T (iiss), and its V is a list of four depth-0 typed items:
        // two integers, then two strings.
        Object top = typedValue(root, "(iiss)", 1);
        if (!(top instanceof List<?>) || ((List<?>) top).size() != 4) {
            throw invalid("expected four tuple members");
        }
        List<?> tuple = (List<?>) top;
        // The first integer is validated but not kept; the fourth string is likewise only
        // type-checked.
        integer(typedValue(tuple.get(0), "i", 0));
        int state = integer(typedValue(tuple.get(1), "i", 0));
        Object rawAddress = typedValue(tuple.get(2), "s", 0);
        Object fourth = typedValue(tuple.get(3), "s", 0);
        if (!(rawAddress instanceof String) || !(fourth instanceof String)) {
            throw invalid("expected string tuple members");
        }
        String value = (String) rawAddress;
        // Accepts six colon-separated hex pairs in either case and stores them upper-cased.
        if (!value.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) {
            throw invalid("invalid HU address");
        }
        return new QdBluetoothQuery(state, value.toUpperCase(Locale.ROOT));
    }

    private static Object typedValue(Object raw, String type, int depth)
            throws QdProtocolException {
        if (!(raw instanceof Map<?, ?>)) {
            throw invalid("expected typed object");
        }
        Map<?, ?> value = (Map<?, ?>) raw;
        // Exactly the keys D, T and V are allowed; T must match the expected type and D must equal
        // the expected nesting depth.
        if (value.size() != 3 || !value.containsKey("D")
                || !value.containsKey("T") || !value.containsKey("V")
                || !type.equals(value.get("T"))
                || integer(value.get("D")) != depth) {
            throw invalid("unexpected typed object shape");
        }
        return value.get("V");
    }

    private static int integer(Object raw) throws QdProtocolException {
        if (!(raw instanceof BigDecimal)) {
            throw invalid("expected integer");
        }
        try {
            // Exact conversion accepts 1.0 as 1 but rejects 1.5 or values beyond int range.
            return ((BigDecimal) raw).intValueExact();
        } catch (ArithmeticException exception) {
            throw invalid("integer out of range or fractional");
        }
    }

    private static QdProtocolException invalid(String reason) {
        return new QdProtocolException("BT query: " + reason);
    }
}
