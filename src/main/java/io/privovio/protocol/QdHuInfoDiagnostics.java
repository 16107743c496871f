/*
 * Builds a short diagnostic summary of a HUINFO message and checks its tuple shape. readTuple
 * extracts five strings from a depth-1 typed tuple (sssss) of depth-0 typed strings. describe
 * reports the item count and then either a fixed invalid marker or fields two to four as
 * upper-cased three-character hex codes, plus the legal_app_watch flag read from the fifth field's
 * own JSON. Neither package method throws for bad content; both turn failures into a result.
 */
package io.privovio.protocol;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Sanitized diagnostics derived from a HUINFO query. */
final class QdHuInfoDiagnostics {
    private static final int MAX_JSON_CHARS = 1024;
    private static final int MAX_CAPABILITIES_JSON_CHARS = 512;
    private static final String INVALID = "invalid; legalAppWatch=unknown";

    private QdHuInfoDiagnostics() {
    }

    static String describe(QdLinkV1Frame.HuMessage message) {
        StringBuilder summary = new StringBuilder("huInfoItems=")
                .append(message.dataItems().size()).append("; huInfoFormat=");
        try {
            // describe caps the item at 1024 characters while hasWellFormedTuple allows 65536, so
            // a 2000-character item counts as well-formed yet is summarized as invalid.
            String[] fields = readTuple(message, MAX_JSON_CHARS);
            // The first field is never reported; fields two to four must pass isTechnicalCode or
            // the whole summary is marked invalid.
            if (!isTechnicalCode(fields[1]) || !isTechnicalCode(fields[2])
                    || !isTechnicalCode(fields[3])) return summary.append(INVALID).toString();
            return summary.append("valid; factoryId=").append(fields[1].toUpperCase(Locale.ROOT))
                    .append("; typeId=").append(fields[2].toUpperCase(Locale.ROOT))
                    .append("; huId=").append(fields[3].toUpperCase(Locale.ROOT))
                    .append("; legalAppWatch=").append(legalAppWatch(fields[4])).toString();
        } catch (QdProtocolException | RuntimeException exception) {
            return summary.append(INVALID).toString();
        }
    }

    static boolean hasWellFormedTuple(QdLinkV1Frame.HuMessage message) {
        try { readTuple(message, 65536); return true; } catch (QdProtocolException | RuntimeException exception) { return false; }
    }

    private static String[] readTuple(QdLinkV1Frame.HuMessage message, int maxChars) throws QdProtocolException {
        if (!"HUINFO".equals(message.logicId())
                || message.dataItems().size() != 1) {
            throw new QdProtocolException("Invalid HUINFO tuple");
        }
        String json = message.dataItems().get(0);
        if (json.length() > maxChars) throw new QdProtocolException("HUINFO tuple exceeds bound");
        Object value = typedValue(BoundedJson.parse(json), "(sssss)", 1);
        if (!(value instanceof List<?>) || ((List<?>) value).size() != 5) {
            throw new QdProtocolException("Invalid HUINFO tuple size");
        }
        String[] result = new String[5];
        List<?> fields = (List<?>) value;
        for (int i = 0; i < result.length; i++) {
            Object field = typedValue(fields.get(i), "s", 0);
            if (!(field instanceof String)) throw new QdProtocolException("Invalid HUINFO string");
            result[i] = (String) field;
        }
        return result;
    }

    private static String legalAppWatch(String capabilities) {
        // The fifth tuple field is parsed as a separate JSON object. Only an exact integer 0 or 1
        // under legal_app_watch is reported; anything else, including a parse failure, gives
        // unknown.
        if (capabilities.length() > MAX_CAPABILITIES_JSON_CHARS) return "unknown";
        try {
            Object watch = BoundedJson.parse(capabilities).get("legal_app_watch");
            if (watch instanceof BigDecimal) {
                int value = ((BigDecimal) watch).intValueExact();
                if (value == 0 || value == 1) return Integer.toString(value);
            }
        } catch (QdProtocolException | RuntimeException ignored) {
            // The capability value is diagnostic only.
        }
        return "unknown";
    }

    private static Object typedValue(Object raw, String type, int depth)
            throws QdProtocolException {
        if (!(raw instanceof Map<?, ?>)) throw new QdProtocolException("Invalid HUINFO typed object");
        Map<?, ?> value = (Map<?, ?>) raw;
        if (value.size() != 3 || !value.containsKey("D")
                || !value.containsKey("T") || !value.containsKey("V")
                || !type.equals(value.get("T")) || !(value.get("D") instanceof BigDecimal)) {
            throw new QdProtocolException("Invalid HUINFO typed object");
        }
        // intValueExact throws ArithmeticException for 1.5 or very large values, which callers
        // catch as a RuntimeException.
        if (((BigDecimal) value.get("D")).intValueExact() != depth) {
            throw new QdProtocolException("Invalid HUINFO depth");
        }
        return value.get("V");
    }

    /**
     * Requires exactly three hex characters; e.g. 0A3 and 0a3 pass, while 0G3 and 12 fail.
     */
    private static boolean isTechnicalCode(String value) {
        if (value.length() != 3) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean digit = c >= '0' && c <= '9';
            boolean upper = c >= 'A' && c <= 'F';
            boolean lower = c >= 'a' && c <= 'f';
            if (!digit && !upper && !lower) return false;
        }
        return true;
    }
}
