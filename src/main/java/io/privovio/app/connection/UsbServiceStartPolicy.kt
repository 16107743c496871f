package io.privovio.app.connection

internal object UsbServiceStartPolicy {
    enum class Action { STOP, KEEP, DEFER, OPEN, IGNORE }
    /**
     * Pure foreground-service start policy. It requires an accessory in the current intent
     * before a new connection is opened.
     */
    data class Decision<out T>(
        val action: Action,
        val accessory: T? = null,
        val reason: String,
    )

    /**
     * The first matching branch wins. A stop request beats everything, and ownership is checked
     * before the redelivery and accessory checks.
     */
    fun <T> decide(
        stopRequested: Boolean,
        ownsConnection: Boolean,
        redelivered: Boolean,
        reconnectEnabled: Boolean,
        requested: T?,
        inventory: () -> List<T>,
        permitted: (T) -> Boolean,
        retiringConnection: Boolean = false,
        // The service owns a validated start that has not connected yet.
        ownsPendingStart: Boolean = false,
        sameAccessory: (T, T) -> Boolean = { a, b -> a == b },
    ): Decision<T> = when {
        stopRequested -> Decision(Action.STOP, reason = "explicit-stop-intent")
        // A pending connection has no requested accessory, but it is owned by its service
        // instance. Keep it before checking the redelivery policy.
        ownsPendingStart && requested == null -> Decision(Action.KEEP, reason = "validated-start-pending")
        ownsConnection && !retiringConnection -> Decision(Action.KEEP, reason = "existing-connection-owner")
        // A retiring owner without a new accessory is kept until it releases.
        ownsConnection && requested == null -> Decision(Action.KEEP, reason = "retiring-owner-no-new-accessory")
        // A redelivered intent is ignored only when reconnect is disabled. With reconnect on, it
        // is handled like a fresh start.
        redelivered && !reconnectEnabled -> Decision(Action.IGNORE, reason = "redelivery-disabled")
        requested == null -> Decision(Action.IGNORE, reason = "no-accessory-in-intent")
        else -> {
            // inventory is only queried on this branch. The decision carries the attached instance
            // found here, not the one in the intent, and a duplicate match takes the first.
            val current = inventory().firstOrNull { sameAccessory(it, requested) }
            when {
                current == null -> Decision(Action.IGNORE, reason = "accessory-no-longer-attached")
                !permitted(current) -> Decision(Action.IGNORE, reason = "usb-permission-unavailable")
                // A retiring owner defers the new accessory until its descriptor is released.
                ownsConnection -> Decision(
                    Action.DEFER,
                    current,
                    "wait-for-retiring-descriptor",
                )
                else -> Decision(Action.OPEN, current, "attached-and-permitted")
            }
        }
    }

    /**
     * Redelivery is requested only for an accepted connection with reconnect enabled and no stop
     * pending.
     */
    fun shouldRedeliver(
        ownsAcceptedConnection: Boolean,
        reconnectEnabled: Boolean,
        stopRequested: Boolean,
    ): Boolean = ownsAcceptedConnection && reconnectEnabled && !stopRequested
}
