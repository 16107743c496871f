package io.privovio.app.auto

import kotlin.jvm.internal.FunctionReferenceImpl

/** Ссылка на AaContent.Pipeline.offer. */
private class OfferReference(receiver: AaContent.Pipeline) :
    FunctionReferenceImpl(3, receiver, AaContent.Pipeline::class.java, "offer", "offer([BZJ)V", 0),
    (ByteArray, Boolean, Long) -> Unit {
    /**
     * Passes all three arguments unchanged, in order, to the bound pipeline.
     */
    override fun invoke(data: ByteArray, flag: Boolean, value: Long) {
        (boundReceiver as AaContent.Pipeline).offer(data, flag, value)
    }
}
