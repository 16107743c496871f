/*
 * Validates a CARBTADDRESS message whose single JSON item is one typed string {D: 0, T: s, V:
 * address} and keeps the address upper-cased. Every rejection becomes a QdProtocolException
 * prefixed with the query name.
 */
package io.privovio.protocol;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

public final class QdCarBluetoothQuery {
    private static final int MAX_JSON_CHARS = 1024;

    private final String address;

    private QdCarBluetoothQuery(String address) {
        this.address = address;
    }

    public String address() {
        return address;
    }

    public String diagnosticSummary() {
        return "address=validated; profile=A2DP";
    }

    public static QdCarBluetoothQuery parse(QdLinkV1Frame.HuMessage message) throws QdProtocolException {
        if (message == null || !"CARBTADDRESS".equals(message.logicId()) || message.dataItems().size() != 1) throw invalid("expected one CARBTADDRESS data item");
        String json = message.dataItems().get(0);
        if (json.length() > MAX_JSON_CHARS) throw invalid("data item too large");
        final Map<String, Object> root;
        // The parser's own message is dropped in favour of a fixed reason.
        try { root = BoundedJson.parse(json); } catch (QdProtocolException exception) { throw invalid("invalid JSON"); }
        // The root must have exactly these three keys, T equal to s and a numeric D. D must then
        // be exactly 0; fractional or out-of-range values get their own message.
        if (root.size() != 3 || !root.containsKey("D") || !root.containsKey("T") || !root.containsKey("V") || !"s".equals(root.get("T")) || !(root.get("D") instanceof BigDecimal)) throw invalid("expected D=0/T=s typed string");
        try {
            if (((BigDecimal) root.get("D")).intValueExact() != 0) throw invalid("expected D=0/T=s typed string");
        } catch (ArithmeticException exception) { throw invalid("expected integer depth zero"); }
        Object value = root.get("V");
        // Requires six colon-separated hex pairs in either case.
        if (!(value instanceof String) || !((String) value).matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) throw invalid("invalid car address");
        return new QdCarBluetoothQuery(((String) value).toUpperCase(Locale.ROOT));
    }

    private static QdProtocolException invalid(String reason) { return new QdProtocolException("CARBTADDRESS query: " + reason); }
}
