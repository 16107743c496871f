/*
 * Converts an SDK level string to an int, falling back to 24 for anything invalid.
 */
package io.privovio.protocol;

final class QdAndroidSdk {
    private QdAndroidSdk() {
    }

    /** Parses a decimal SDK level in 1..1000; anything else yields the legacy default 24. */
    static int parseOrLegacyDefault(String value) {
        // At most four digits keeps parsed at 9999 or less; e.g. "33" gives 33, while "0", "1001",
        // "-1" or "3a" give 24.
        if (value == null || value.isEmpty() || value.length() > 4) {
            return 24;
        }
        int parsed = 0;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current < '0' || current > '9') {
                return 24;
            }
            parsed = parsed * 10 + current - '0';
        }
        return parsed >= 1 && parsed <= 1000 ? parsed : 24;
    }
}
