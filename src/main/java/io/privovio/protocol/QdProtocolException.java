/*
 * A checked IOException subtype for QDLink protocol violations, which callers can catch
 * separately.
 */
package io.privovio.protocol;

import java.io.IOException;

public class QdProtocolException extends IOException {
    public QdProtocolException(String message) { super(message); }
    public QdProtocolException(String message, Throwable cause) { super(message, cause); }
}
