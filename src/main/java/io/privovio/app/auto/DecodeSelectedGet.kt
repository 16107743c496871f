package io.privovio.app.auto

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.FunctionReferenceImpl

/** Ссылка на AtomicBoolean.get для проверки выбора при декодировании. */
private class DecodeSelectedGet(receiver: AtomicBoolean) : FunctionReferenceImpl(0, receiver, AtomicBoolean::class.java, "get", "get()Z", 0), () -> Boolean {
    /**
     * Reads the current flag value on every call, not a stored copy.
     */
    override fun invoke(): Boolean = (boundReceiver as AtomicBoolean).get()
}
