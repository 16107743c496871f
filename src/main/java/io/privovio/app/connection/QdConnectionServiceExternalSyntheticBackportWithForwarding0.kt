package io.privovio.app.connection

/**
 * Declares no members, so instances carry no state or behaviour.
 */
class QdConnectionServiceExternalSyntheticBackportWithForwarding0 {
}
