/*
 * Turns raw V1 packet bytes into one-line "key=value; ..." summaries for logs. describePacket
 * checks the magic and length, prints the common header fields, then adds fields for the packet
 * type, read at fixed big-endian offsets. HU bodies are decoded through QdLinkV1Frame only after
 * huLogicId repeats the parser's length and header-size checks. SHA-256 fingerprints let opaque
 * regions, such as the 32 bytes at offset 32, be compared between packets without printing them.
 */
package io.privovio.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Short text summaries of V1 headers for diagnostics. */
public final class QdLinkV1Diagnostics {
    private QdLinkV1Diagnostics() { }

    /**
     * A null array reports bytes=0, and input under 64 bytes or without the "!BIN" magic reports
     * only its length, so the reads up to offset 31 on the next lines stay in range.
     */
    public static String describePacket(byte[] b) {
        if (b == null) return "bytes=0";
        if (b.length < 64 || b[0] != '!' || b[1] != 'B' || b[2] != 'I' || b[3] != 'N') return "bytes=" + b.length;
        long type = uint(b, 4); long action = uint(b, 28);
        String base = "V1 type=" + type + "; action=" + action + "; bytes=" + b.length + "; declared=" + uint(b, 8) + "; req=" + uint(b, 20) + "; rsp=" + uint(b, 24);
        // The common fields fit in the first 64 bytes, but the offsets read below need the full
        // fixed header, so shorter input stops here.
        if (b.length < QdLinkV1Codec.HEADER_BYTES) return base + "; truncatedHeader=true";
        if (type == QdLinkV1Codec.TYPE_CMD) {
            String out = base + "; cmd=" + uint(b, 68) + "; value=" + uint(b, 72) + "; ret=" + uint(b, 192);
            if (uint(b, 68) == QdLinkV1Codec.CMD_APP_STATUS) out += "; androidSdk=" + uint(b, 76) + "; integrator=" + uint(b, 80);
            if (uint(b, 68) == QdLinkV1Codec.CMD_VERSION || uint(b, 68) == QdLinkV1Codec.CMD_MIRROR_SUPPORT) out += "; header=" + uint(b, 12) + "; common=" + uint(b, 16) + "; timestamp=" + uint(b, 64) + "; markSha256=" + fingerprint(b, 32, 32);
            if (uint(b, 68) == QdLinkV1Codec.CMD_VERSION) out += "; car=" + uint(b, 128) + "x" + uint(b, 132) + "; phone=" + uint(b, 196) + "x" + uint(b, 200) + "; out=" + uint(b, 204) + "x" + uint(b, 208);
            return out;
        } else if (type == QdLinkV1Codec.TYPE_HU_MSG) {
            // A header-only packet with action 2, whose declared length and header size both equal
            // its size, is shown as a status reply; the cast makes a status word of 0xFFFFFFFF
            // print as -1.
            if (action == 2L && b.length == QdLinkV1Codec.HEADER_BYTES && uint(b, 8) == b.length && uint(b, 12) == b.length) {
                return base + "; huResponseStatus=" + (int) uint(b, 68);
            }
            return base + "; huLogicId=" + huLogicId(b);
        } else if (type == QdLinkV1Codec.TYPE_SCREEN_CAPTURE) {
            // Action 18 is the compact rate update, which keeps fps, bitrate and interval at
            // offsets 64, 68 and 72 instead of the full request layout.
            if (action == 18L) return base + "; updateFps=" + uint(b, 64) + "; updateBitrate=" + uint(b, 68) + "; updateInterval=" + uint(b, 72);
            return base + "; requestCapture=" + uint(b, 64) + "x" + uint(b, 68) + "; requestPixel=" + uint(b, 72) + "/" + uint(b, 76)
                    + "; requestEncoding=" + uint(b, 80) + "; data=" + uint(b, 92) + "; requestOrientation=" + uint(b, 84) + "; requestDirect=" + uint(b, 88)
                    + "; oNo=" + uint(b, 96) + "; phone=" + uint(b, 100) + "x" + uint(b, 104) + "; phonePixel=" + uint(b, 108) + "/" + uint(b, 112)
                    + "; outputCapture=" + uint(b, 116) + "x" + uint(b, 120) + "; outputPixel=" + uint(b, 124) + "/" + uint(b, 128)
                    + "; outputEncoding=" + uint(b, 132) + "; outputOrientation=" + uint(b, 136) + "; outputDirect=" + uint(b, 140)
                    + "; displays=" + uint(b, 144) + "; display0=" + uint(b, 148) + "x" + uint(b, 152)
                    + "; fps=" + uint(b, 180) + "; bitrate=" + uint(b, 184) + "; interval=" + uint(b, 188)
                    + "; outFps=" + uint(b, 192) + "; outBitrate=" + uint(b, 196) + "; outInterval=" + uint(b, 200) + "; inApp=" + uint(b, 204)
                    + "; reservedNonzero=" + nonzero(b, 208, QdLinkV1Codec.HEADER_BYTES) + "; markSha256=" + fingerprint(b, 32, 32) + "; headerSha256=" + fingerprint(b, 0, QdLinkV1Codec.HEADER_BYTES);
        }
        return base;
    }

    private static String huLogicId(byte[] b) {
        // Repeats the parser's size cap, exact header size and declared-length checks, so a body
        // is decoded only when these fields agree with the array.
        if (b.length > QdLinkV1Parser.DEFAULT_MAX_MESSAGE_BYTES || uint(b, 12) != QdLinkV1Codec.HEADER_BYTES || uint(b, 8) != b.length) return "malformed";
        try {
            QdLinkV1Frame.HuMessage message = new QdLinkV1Frame(b).huMessage();
            String logicId = message.logicId();
            if ("HUINFO".equals(logicId)) return logicId + "; " + QdHuInfoDiagnostics.describe(message);
            // Only the listed logic IDs are echoed; any other string is reported as "other", which
            // keeps peer-supplied text out of the summary.
            switch (logicId) {
                case "ASSISTANT-CARINFOLIST": case "platform": case "BTADDRESS": case "CARBTADDRESS":
                case "phoneready": case "phonereadynew": case "phoneinitok": case "heartbeat": case "COMPARE_OK":
                case "COMPARE_ERROR": case "BT_AUTO_CONNECTED": case "NEEDUPGRADE": return logicId;
                default: return "other";
            }
        } catch (QdProtocolException | RuntimeException failure) {
            return "malformed";
        }
    }

    private static int nonzero(byte[] b, int a, int z) {
        int n = 0; for (int i = a; i < z; i++) if (b[i] != 0) n++; return n;
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte (0xAB gives "ab"), or
     * "unavailable" if the runtime has no SHA-256.
     */
    private static String fingerprint(byte[] bytes, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes, offset, length);
            StringBuilder out = new StringBuilder(64);
            for (byte value : digest.digest()) {
                out.append(Character.forDigit((value & 0xff) >>> 4, 16));
                out.append(Character.forDigit(value & 0x0f, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException unsupported) {
            return "unavailable";
        }
    }

    /**
     * Big-endian unsigned 32-bit read; returning long prints 0xFFFFFFFF as 4294967295 rather than
     * -1.
     */
    private static long uint(byte[] b, int o) { return ((long) (b[o] & 255) << 24) | ((long) (b[o + 1] & 255) << 16) | ((b[o + 2] & 255) << 8) | (b[o + 3] & 255); }
}
