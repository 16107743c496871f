/*
 * Finds and starts a working H.264 (AVC) encoder or decoder from the device's regular MediaCodec
 * list. `candidates` enumerates matching codecs, filters them by advertised capabilities and
 * returns a short ordered list, with padded geometry, clamped bitrate and profile/level choices
 * attached. `startEncoderWithFactory` and `startDecoder` then try format variants per candidate
 * under a global attempt cap, releasing every attempt that is not returned. Cancellation is
 * checked between steps. A failure classified as a resource failure aborts the whole search
 * through `VideoCodecResourceException`, while other failures move on to the next variant and end
 * in an `IllegalStateException` once everything is exhausted.
 */
package io.privovio.app.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import io.privovio.protocol.QdVideoConfig
import java.util.Locale
import java.util.concurrent.CancellationException

object VideoCodecs {
    private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
    /**
     * Default bitrate in bits per second, used when no config is passed and as the `Candidate`
     * default when a capability query fails.
     */
    private const val BIT_RATE = 6_000_000
    private const val FRAME_RATE = 30
    private const val constrainedBaseline = CodecProfileLevel.AVCProfileConstrainedBaseline
    private const val baseline = CodecProfileLevel.AVCProfileBaseline
    /**
     * `candidates` returns at most this many entries, even after swapping in a software codec.
     */
    private const val MAX_CANDIDATES = 3
    /**
     * Decoder attempt cap, checked before each attempt; exceeding it only breaks the inner variant
     * loop, so remaining candidates each count one more attempt and stop.
     */
    private const val MAX_ATTEMPTS = 9
    /**
     * Matches the encoder worst case: up to 3 variants per candidate plus one retry without the
     * input fps limit makes 4, times 3 candidates is 12.
     */
    private const val MAX_ENCODER_ATTEMPTS = 12

    /**
     * Ownership of `codec` and `inputSurface` passes to the caller; `width` and `height` are the
     * possibly padded surface size, not the visible size.
     */
    data class StartedEncoder(
        val codec: MediaCodec,
        val inputSurface: Surface,
        val description: String,
        val width: Int,
        val height: Int,
        val rateCapabilityProbe: Boolean = false,
    ) {
        /**
         * Set when the encoder was started beyond its advertised size/rate capability, so the
         * caller must check the encoded output before relying on it.
         */
        val requiresOutputValidation: Boolean
            get() = rateCapabilityProbe
    }

    /**
     * Production entry point; the default config is the requested size at 30 fps, 6 Mbps and a
     * one-second I-frame interval.
     */
    fun startEncoder(
        width: Int,
        height: Int,
        config: QdVideoConfig = QdVideoConfig(width, height, FRAME_RATE, BIT_RATE, 1),
        preserveRequestedBitrate: Boolean = false,
        isCancelled: () -> Boolean = { false }
    ): StartedEncoder = startEncoderWithFactory(
        width = width,
        height = height,
        isCancelled = isCancelled,
        config = config,
        preserveRequestedBitrate = preserveRequestedBitrate,
        createCodec = MediaCodec::createByCodecName
    )

    /**
     * Same search with injectable hooks for tests; `rateSupportOverride` gets (name, software,
     * advertised support) and `softwareOnlyOverride` gets (name, detected software), and a null
     * result from either keeps the detected value.
     */
    internal fun startEncoderWithFactory(
        width: Int,
        height: Int,
        isCancelled: () -> Boolean = { false },
        config: QdVideoConfig = QdVideoConfig(width, height, FRAME_RATE, BIT_RATE, 1),
        preserveRequestedBitrate: Boolean = false,
        createCodec: (String) -> MediaCodec,
        onInputSurface: (Surface) -> Unit = {},
        readFormat: (MediaCodec, Boolean) -> MediaFormat = { codec, input ->
            if (input) codec.inputFormat else codec.outputFormat
        },
        configureCodec: (MediaCodec, MediaFormat) -> Unit = { codec, format ->
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        },
        rateSupportOverride: ((String, Boolean, Boolean) -> Boolean?)? = null,
        softwareOnlyOverride: ((String, Boolean) -> Boolean?)? = null
    ): StartedEncoder {
        checkCancelled(isCancelled)
        // For example, 1080x2400 passes, while 41x100 or 38x100 fail with
        // `IllegalArgumentException` before any codec is touched.
        require(width >= 40 && height >= 40 && width % 2 == 0 && height % 2 == 0) {
            "Virtual display AVC dimensions must be even and at least 40 pixels"
        }
        require(config.width == width && config.height == height) {
            "Encoder configuration dimensions differ from the surface"
        }
        // Every non-cancellation failure is kept so `exhausted` can attach the last as cause and
        // the rest as suppressed.
        val failures = mutableListOf<Throwable>()
        // Counted across all candidates, not per candidate, so one codec with many variants uses
        // up the shared budget.
        var attempts = 0
        candidates(true, width, height, config.fps, config.bitrate,
            preserveRequestedBitrate, rateSupportOverride, softwareOnlyOverride).forEach { candidate ->
            val surfaceWidth = candidate.width.takeIf { it > 0 } ?: width
            val surfaceHeight = candidate.height.takeIf { it > 0 } ?: height
            // Mutable because a failed variant can be re-queued at the front without the fps
            // limit.
            val variants = encoderVariants(candidate, surfaceWidth, surfaceHeight, config).toMutableList()
            // `KEY_MAX_FPS_TO_ENCODER` is only applied on Android Q and later; the flag is per
            // candidate and is cleared after the first retry.
            var inputFpsLimitSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            while (variants.isNotEmpty()) {
                val variant = variants.removeAt(0)
                if (inputFpsLimitSupported && variant.inputFpsLimit) {
                    // This mutates the variant's own `MediaFormat`, so the key remains in the
                    // object shared with any copy unless it is removed again.
                    variant.format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, config.fps.toFloat())
                }
                checkCancelled(isCancelled)
                // Incremented before the check; the 13th attempt throws, reporting a count capped
                // at 12.
                attempts++
                if (attempts > MAX_ENCODER_ATTEMPTS) {
                    throw exhausted("encoder", width, height, attempts.coerceAtMost(MAX_ENCODER_ATTEMPTS), failures)
                }
                val attemptSummary = "attempt=$attempts; variant=${variant.name}; " +
                    "format=${variant.format}; ${candidate.capabilities}"
                // These locals tell the `finally` block what this attempt created, so exactly
                // those resources are released.
                var codec: MediaCodec? = null
                var inputSurface: Surface? = null
                var started = false
                // A selected codec is handed to the caller and must not be released here
                var selected = false
                // Starts as the listed name and is replaced by `codec.name` once created, so
                // diagnostics use the real instance name.
                var codecName = candidate.name
                // Records the current step for diagnostics and for the fps-limit retry rule, which
                // reacts only to "configure" and "start".
                var phase = "create"
                try {
                    CodecDiagnostics.event("encoder", "create", codecName, attemptSummary)
                    codec = createCodec(candidate.name)
                    codecName = codec.name
                    checkCancelled(isCancelled)
                    phase = "configure"
                    CodecDiagnostics.event("encoder", "configure", codecName, attemptSummary)
                    configureCodec(codec, variant.format)
                    checkCancelled(isCancelled)
                    phase = "createInputSurface"
                    CodecDiagnostics.event("encoder", "createInputSurface", codecName, attemptSummary)
                    inputSurface = codec.createInputSurface()
                    // Called before the cancellation and validity checks, so the hook can see a
                    // surface that this attempt later releases.
                    onInputSurface(inputSurface)
                    checkCancelled(isCancelled)
                    // An invalid surface raises `IllegalArgumentException`, which is handled like
                    // any other attempt failure and moves on to the next variant.
                    requireSurface(inputSurface)
                    phase = "start"
                    CodecDiagnostics.event("encoder", "start", codecName, attemptSummary)
                    codec.start()
                    started = true
                    checkCancelled(isCancelled)
                    // Format readback runs only in preserve-bitrate or rate-probe mode and is used
                    // only for the description and log, never to accept or reject the codec.
                    val formatReadback = if (preserveRequestedBitrate || candidate.rateCapabilityProbe) {
                        phase = "format-readback"
                        val actualInput = formatSnapshot(readFormat, codec, true)
                        val actualOutput = formatSnapshot(readFormat, codec, false)
                        ("requestedBitrate=${config.bitrate}; input=$actualInput; output=$actualOutput; " +
                            "readbackIsDiagnostic=true").also { CodecDiagnostics.event(
                                "encoder", "format-readback", codecName, it) }
                    } else ""
                    checkCancelled(isCancelled)
                    val formatSuffix = if (formatReadback.isEmpty()) "" else "; $formatReadback"
                    val description = "codec=$codecName; visible=${width}x$height; " +
                        "surface=${surfaceWidth}x$surfaceHeight; variant=${variant.name}; " +
                        "format=${variant.format}$formatSuffix"
                    CodecDiagnostics.event("encoder", "selected", codecName, description)
                    // Set immediately before returning so the `finally` block does not release
                    // what is handed to the caller.
                    selected = true
                    return StartedEncoder(codec, inputSurface, description, surfaceWidth, surfaceHeight,
                        candidate.rateCapabilityProbe)
                } catch (error: Exception) {
                    // Cancellation escapes unwrapped and unrecorded; the `finally` block still
                    // releases this attempt's codec and surface.
                    if (error is CancellationException) throw error
                    CodecDiagnostics.failure("encoder", phase, codecName, attemptSummary, error)
                    failures += error
                    // A cancel noticed while handling a failure wins over any retry or later
                    // variant.
                    checkCancelled(isCancelled)
                    // Throws for resource failures, ending the whole search; for any other error
                    // it returns and the loop continues.
                    deferResourceFailure("encoder", phase, codecName, error)
                    // Example: a variant fails at "configure" with `CodecException` while the fps
                    // key was set; it is re-queued first as "<name>-without-input-fps-limit" with
                    // the key removed, and later variants of this candidate never get the key.
                    if (inputFpsLimitSupported && variant.inputFpsLimit && (phase == "configure" || phase == "start") &&
                        (error is IllegalArgumentException || error is MediaCodec.CodecException)
                    ) {
                        variant.format.removeKey(MediaFormat.KEY_MAX_FPS_TO_ENCODER)
                        variants.add(0, variant.copy(name = "${variant.name}-without-input-fps-limit"))
                        inputFpsLimitSupported = false
                        CodecDiagnostics.event("encoder", "optional-input-fps-limit-retry", codecName,
                            "fresh codec retry; requestedFps=${config.fps}; wire configuration unchanged")
                    }
                } finally {
                    // Runs on every exit that is not a successful return, including cancellation
                    // and resource failures.
                    if (!selected) release("encoder", codec, inputSurface, started, codecName)
                }
            }
        }
        // Reached when every variant of every candidate failed without hitting the cap or a fatal
        // error.
        throw exhausted("encoder", width, height, attempts.coerceAtMost(MAX_ENCODER_ATTEMPTS), failures)
    }

    /**
     * Resource failures are rethrown so the outer catch defers the whole pipeline; any other read
     * error becomes an "unavailable(...)" string whose message is cut to 160 characters.
     */
    private fun formatSnapshot(
        readFormat: (MediaCodec, Boolean) -> MediaFormat,
        codec: MediaCodec,
        input: Boolean,
    ): String = try {
        readFormat(codec, input).toString()
    } catch (error: Exception) {
        if (CodecFailurePolicy.resourceFailure(error) != null) throw error
        "unavailable(${error.javaClass.simpleName}: ${boundedText(error.message.orEmpty(), 160)})"
    }

    /**
     * Order is: repeat-previous-frame, then no-repeat, then at most one fallback chosen by the
     * candidate's kind, giving 2 or 3 variants.
     */
    private fun encoderVariants(
        candidate: Candidate,
        width: Int,
        height: Int,
        config: QdVideoConfig
    ): List<Variant> {
        val repeatAfterUs = encoderRepeatAfterUs(config.fps)
        // Produces "100ms" for the usual 100000 µs and "2000ms" at 1 fps; only a value that is not
        // whole milliseconds would print in "us", and `encoderRepeatAfterUs` always returns one
        // that is.
        val repeatName = if (repeatAfterUs % 1_000L == 0L) {
            "${repeatAfterUs / 1_000L}ms"
        } else "${repeatAfterUs}us"
        val profileName = "profile-${candidate.profile}" +
            candidate.level?.let { "-level-$it" }.orEmpty()
        val variants = mutableListOf(
            Variant("$profileName-repeat$repeatName",
                encoderVariantFormat(width, height, candidate, config, repeatAfterUs,
                    candidate.profile, candidate.level, repeatPrevious = true)),
            Variant("$profileName-no-repeat",
                encoderVariantFormat(width, height, candidate, config, repeatAfterUs,
                    candidate.profile, candidate.level, repeatPrevious = false))
        )
        // Rate-probe candidates never get the default-profile or no-level fallbacks; only a
        // Baseline probe gets the extra Level 3.1 VBR variant.
        if (candidate.rateCapabilityProbe) {
            if (candidate.profile == baseline) {
                // This variant never gets the input fps limit.
                val fullRate = encoderVariantFormat(width, height, candidate, config, repeatAfterUs,
                    baseline, CodecProfileLevel.AVCLevel31, repeatPrevious = false)
                fullRate.setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                fullRate.setInteger(MediaFormat.KEY_COMPLEXITY, 1)
                variants += Variant("stock-baseline-level31-vbr-complexity1", fullRate,
                    inputFpsLimit = false)
            }
        } else if (candidate.allowDefaultProfile) {
            variants += Variant("default-baseline-profile-no-repeat",
                encoderVariantFormat(width, height, candidate, config, repeatAfterUs,
                    profile = null, level = null, repeatPrevious = false))
        } else if (candidate.level != null) {
            variants += Variant("legacy-profile-${candidate.profile}-no-level-no-repeat",
                encoderVariantFormat(width, height, candidate, config, repeatAfterUs,
                    candidate.profile, level = null, repeatPrevious = false))
        }
        return variants
    }

    /**
     * The bitrate comes from the candidate, already clamped to the codec range, not from `config`;
     * the level is written only when a profile is written.
     */
    private fun encoderVariantFormat(
        width: Int,
        height: Int,
        candidate: Candidate,
        config: QdVideoConfig,
        repeatAfterUs: Long,
        profile: Int?,
        level: Int?,
        repeatPrevious: Boolean
    ) = MediaFormat.createVideoFormat(MIME, width, height).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, candidate.bitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, config.fps)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iframeIntervalSeconds)
        if (profile != null) setInteger(MediaFormat.KEY_PROFILE, profile)
        if (profile != null && level != null) setInteger(MediaFormat.KEY_LEVEL, level)
        if (repeatPrevious) setLong("repeat-previous-frame-after", repeatAfterUs)
    }

    /**
     * Computes the ceiling of two frame periods in microseconds, floored at 100 ms; for example
     * fps 10 gives 200000, fps 30 gives 66667 and then 100000, and fps 1 gives 2000000.
     */
    internal fun encoderRepeatAfterUs(fps: Int): Long {
        // Values of fps outside 1..120 throw `IllegalArgumentException`, which also guards the
        // division.
        require(fps in 1..120)
        return ((1_999_999L / fps.toLong()) + 1L).coerceAtLeast(100_000L)
    }

    /**
     * The output goes to `surface`. With `overrideFactory` the codec list is skipped and a single
     * "injected-decoder" candidate is tried; if the factory returns null, `createByCodecName` is
     * called with that candidate name.
     */
    fun startDecoder(
        width: Int,
        height: Int,
        surface: Surface,
        isCancelled: () -> Boolean = { false },
        overrideFactory: (() -> MediaCodec?)? = null,
        configureCodec: (MediaCodec, MediaFormat, Surface) -> Unit = { codec, format, output ->
            codec.configure(format, output, null, 0)
        }
    ): StartedDecoder {
        checkCancelled(isCancelled)
        require(width > 0 && height > 0) { "Invalid AVC decoder size ${width}x$height" }
        requireSurface(surface)
        val failures = mutableListOf<Throwable>()
        var attempts = 0
        val candidateList = if (overrideFactory != null) {
            listOf(Candidate("injected-decoder"))
        } else {
            candidates(false, width, height)
        }
        candidateList.forEach { candidate ->
            for (inputLimit in listOf(true, false)) {
                checkCancelled(isCancelled)
                requireSurface(surface)
                attempts++
                if (attempts > MAX_ATTEMPTS) break
                val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
                    if (inputLimit) setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2_097_152)
                }
                val variant = if (inputLimit) "input-2MiB" else "minimal-input"
                val attemptSummary = "attempt=$attempts; variant=$variant; surfaceValid=${surface.isValid}; " +
                    "format=$format; ${candidate.capabilities}"
                var codec: MediaCodec? = null
                var started = false
                // A selected codec is handed to the caller and must not be released here
                var selected = false
                var codecName = candidate.name
                var phase = "create"
                try {
                    CodecDiagnostics.event("decoder", "create", codecName, attemptSummary)
                    codec = overrideFactory?.invoke() ?: MediaCodec.createByCodecName(candidate.name)
                    codecName = codec.name
                    checkCancelled(isCancelled)
                    requireSurface(surface)
                    phase = "configure"
                    CodecDiagnostics.event("decoder", "configure", codecName, attemptSummary)
                    configureCodec(codec, format, surface)
                    checkCancelled(isCancelled)
                    requireSurface(surface)
                    phase = "start"
                    CodecDiagnostics.event("decoder", "start", codecName, attemptSummary)
                    codec.start()
                    started = true
                    checkCancelled(isCancelled)
                    requireSurface(surface)
                    val description = "codec=$codecName; variant=$variant; format=$format"
                    CodecDiagnostics.event("decoder", "selected", codecName, description)
                    selected = true
                    return StartedDecoder(codec, description)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    CodecDiagnostics.failure("decoder", phase, codecName, attemptSummary, error)
                    failures += error
                    checkCancelled(isCancelled)
                    deferResourceFailure("decoder", phase, codecName, error)
                    // If the output surface became invalid, this throws out of the catch and ends
                    // the search (the `finally` block still releases the codec), since no other
                    // codec could use the surface.
                    requireSurface(surface)
                } finally {
                    // Decoders own no input surface, so only the codec is stopped and released.
                    if (!selected) release("decoder", codec, null, started, codecName)
                }
            }
        }
        throw exhausted("decoder", width, height, attempts.coerceAtMost(MAX_ATTEMPTS), failures)
    }

    /**
     * Returns at most `MAX_CANDIDATES` codecs for the role, with hardware-capable, non-probe
     * codecs first and a software codec guaranteed when one qualifies; each rejection or omission
     * is logged as "candidate-skip".
     */
    private fun candidates(
        encoder: Boolean,
        width: Int,
        height: Int,
        frameRate: Int = FRAME_RATE,
        requestedBitrate: Int = BIT_RATE,
        preserveRequestedBitrate: Boolean = false,
        rateSupportOverride: ((String, Boolean, Boolean) -> Boolean?)? = null,
        softwareOnlyOverride: ((String, Boolean) -> Boolean?)? = null
    ): List<Candidate> {
        val role = if (encoder) "encoder" else "decoder"
        val all = mutableListOf<Candidate>()
        val seen = mutableSetOf<String>()
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.forEach { info ->
            if (info.isEncoder != encoder) return@forEach
            if (info.supportedTypes.none { it.equals(MIME, ignoreCase = true) }) return@forEach
            // Aliases share a canonical name on Q and later and are deduplicated
            // case-insensitively, keeping the first listed.
            val canonical = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                info.canonicalName
            } else info.name
            if (!seen.add(canonical.lowercase(Locale.ROOT))) {
                CodecDiagnostics.event(role, "candidate-skip", info.name,
                    "duplicate alias of $canonical")
                return@forEach
            }
            // Before Q, software is guessed from the standard Google/AOSP name prefixes.
            var software = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                info.isSoftwareOnly
            } else {
                info.name.startsWith("OMX.google.", true) ||
                    info.name.startsWith("c2.android.", true)
            }
            // When the override answers, hardware is simply its opposite; otherwise hardware is
            // true only on Q and later with `isHardwareAccelerated`, so it is always false before
            // Q unless overridden.
            val softwareOverride = softwareOnlyOverride?.invoke(info.name, software)
            softwareOverride?.let { software = it }
            val hardware = if (softwareOverride != null) !software else
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isHardwareAccelerated)
            try {
                val capabilities = info.getCapabilitiesForType(MIME)
                val video = capabilities.videoCapabilities
                val levels = capabilities.profileLevels
                val profiles = levels.map { it.profile }.distinct()
                val colors = capabilities.colorFormats
                val colorSummary = colors.joinToString { "0x" + it.toString(16) }
                val levelSummary = levels.joinToString { "${it.profile}/${it.level}" }
                val summary = "canonical=$canonical; software=$software; hardware=$hardware; " +
                    "colors=$colorSummary; profiles=$levelSummary; widths=${video?.supportedWidths}; " +
                    "heights=${video?.supportedHeights}; alignment=${video?.widthAlignment}x" +
                    "${video?.heightAlignment}; bitrate=${video?.bitrateRange}; " +
                    "rates=${video?.supportedFrameRates}"
                CodecDiagnostics.event(role, "candidate-capabilities", info.name, summary)
                // Encoders use the surface size rounded to the codec's width and height alignment;
                // decoders keep the requested size.
                val geometry = if (encoder && video != null) {
                    EncoderGeometry.aligned(
                        width,
                        height,
                        video.widthAlignment,
                        video.heightAlignment
                    )
                } else EncoderGeometry(width, height)
                // Missing video capabilities count as supported, leaving the decision to the
                // configure trial.
                val sizeSupported = video == null ||
                    video.isSizeSupported(geometry.width, geometry.height)
                val advertisedRateSupported = !encoder || video == null ||
                    video.areSizeAndRateSupported(geometry.width, geometry.height, frameRate.toDouble())
                // The override only applies to encoders with video capabilities.
                val rateSupported = if (encoder && video != null) {
                    rateSupportOverride?.invoke(info.name, software, advertisedRateSupported)
                        ?: advertisedRateSupported
                } else advertisedRateSupported
                // Example: a request of 6,000,000 with a range of [64000, 4000000] gives
                // 4,000,000; without a range the request is kept.
                val supportedBitrate = video?.bitrateRange?.clamp(requestedBitrate) ?: requestedBitrate
                // The required level is derived from the padded geometry and the clamped bitrate.
                val requiredLevel = if (encoder) AvcEncoderLevels.required(
                    geometry.width, geometry.height, frameRate, supportedBitrate) else null
                val fixedProfileAvailable = profiles.any { it == baseline || it == constrainedBaseline }
                // Whether the codec may be tried beyond its advertised rate is decided by
                // `EncoderRateProbePolicy` from these hardware, size, rate, surface-color,
                // profile, unclamped-bitrate and known-level facts.
                val allowRateProbe = encoder && video != null && EncoderRateProbePolicy.allows(hardware,
                    sizeSupported, rateSupported, colors.contains(CodecCapabilities.COLOR_FormatSurface),
                    fixedProfileAvailable, supportedBitrate == requestedBitrate,
                    requiredLevel != null)
                // The first matching reason wins; a failed rate check is waived when a probe is
                // allowed, and empty color or profile lists reject nothing.
                val rejectionReason = when {
                    !sizeSupported -> "unsupported size ${geometry.width}x${geometry.height} " +
                        "(visible ${width}x$height)"
                    encoder && !rateSupported && !allowRateProbe ->
                        "unsupported ${geometry.width}x${geometry.height} at $frameRate fps"
                    encoder && colors.isNotEmpty() &&
                        !colors.contains(CodecCapabilities.COLOR_FormatSurface) ->
                        "surface input unavailable"
                    encoder && profiles.isNotEmpty() &&
                        profiles.none { it == baseline || it == constrainedBaseline } ->
                        "Baseline-family AVC profile unavailable"
                    else -> null
                }
                if (rejectionReason != null) {
                    CodecDiagnostics.event(role, "candidate-skip", info.name, rejectionReason)
                    return@forEach
                }
                // In preserve mode a codec that cannot reach the requested bitrate exactly is
                // dropped rather than clamped.
                if (encoder && preserveRequestedBitrate && supportedBitrate != requestedBitrate) {
                    CodecDiagnostics.event(role, "candidate-skip", info.name,
                        "V1 bitrate target unavailable: requested=$requestedBitrate; " +
                            "supported=$supportedBitrate")
                    return@forEach
                }
                if (encoder && supportedBitrate != requestedBitrate) {
                    CodecDiagnostics.event(role, "bitrate-adjusted", info.name,
                        "requested=$requestedBitrate; supported=$supportedBitrate")
                }
                // Baseline is preferred when it is listed or nothing is listed; the final branch
                // is reached only by decoders that list neither Baseline-family profile, since
                // such encoders were rejected above.
                val selectedProfile = if (profiles.isEmpty() || baseline in profiles) {
                    baseline
                } else if (constrainedBaseline in profiles) {
                    constrainedBaseline
                } else {
                    baseline
                }
                val candidate = Candidate(
                    name = info.name,
                    software = software,
                    bitrate = supportedBitrate,
                    profile = selectedProfile,
                    allowDefaultProfile = profiles.isNotEmpty() && profiles.all {
                        it == baseline || it == constrainedBaseline
                    },
                    capabilities = summary + if (allowRateProbe) {
                        val resolutionRates = try {
                            video?.getSupportedFrameRatesFor(geometry.width, geometry.height).toString()
                        } catch (error: Throwable) { "unavailable" }
                        CodecDiagnostics.event(role, "candidate-rate-capability-probe", info.name,
                            "hardware rate trial; advertisedSizeAndRateSupported=$advertisedRateSupported; " +
                                "effectiveSizeAndRateSupported=$rateSupported; sizeRates=$resolutionRates; " +
                                "requested=${width}x$height@$frameRate; bitrate=$requestedBitrate; " +
                                "requiredLevel=$requiredLevel; geometry and rates unchanged; " +
                                "actual AVC output validation required")
                        "; rateCapabilityProbe=true"
                    } else "",
                    width = geometry.width,
                    height = geometry.height,
                    level = if (allowRateProbe) requiredLevel else if (encoder) AvcEncoderLevels.select(
                        geometry.width, geometry.height, frameRate, supportedBitrate,
                        levels.mapNotNull { level -> level.level.takeIf { level.profile == selectedProfile } }
                    ) else null,
                    rateCapabilityProbe = allowRateProbe
                )
                if (encoder) CodecDiagnostics.event(role, "profile-level-selection", info.name,
                    "profile=$selectedProfile; level=${candidate.level ?: "unavailable"}; " +
                        "surface=${geometry.width}x${geometry.height}; fps=$frameRate; " +
                        "bitrate=$supportedBitrate; ${if (candidate.level == null)
                        "legacy bounded trials retained; no compatible advertised level"
                    else if (candidate.rateCapabilityProbe)
                        "minimum sufficient standard level; native trial beyond advertised rate capabilities"
                    else "lowest sufficient level covered by advertised profile capabilities"}")
                // Logged only when alignment changed the size, because the stream then needs
                // cropping back to the visible area.
                if (encoder && (geometry.width != width || geometry.height != height)) {
                    CodecDiagnostics.event(role, "geometry-padded", info.name,
                        "visible=${width}x$height; surface=${geometry.width}x${geometry.height}; " +
                            "SPS crop required")
                }
                all += candidate
            } catch (error: Exception) {
                CodecDiagnostics.failure(role, "candidate-capabilities", info.name,
                    "capabilities query failed; bounded configure trial allowed", error)
                all += Candidate(info.name, software, requestedBitrate)
            }
        }
        // Two filters keep the original list order within each group, so probe candidates are
        // tried only after all regular ones.
        val ordered = all.filterNot(Candidate::rateCapabilityProbe) +
            all.filter(Candidate::rateCapabilityProbe)
        // Example: ordered [H1, H2, H3, S1] with no software in the first three becomes [H1, H2,
        // S1]; with [H1, S1] nothing changes.
        return ordered.take(MAX_CANDIDATES)
            .toMutableList()
            .also { selected ->
                if (selected.none(Candidate::software)) {
                    ordered.firstOrNull(Candidate::software)?.let { software ->
                        if (selected.size == MAX_CANDIDATES) selected.removeAt(selected.lastIndex)
                        selected += software
                    }
                }
            }
            .also { selected ->
                all.filterNot(selected::contains).forEach { omitted ->
                    CodecDiagnostics.event(role, "candidate-skip", omitted.name,
                        "bounded candidate limit=$MAX_CANDIDATES")
                }
                CodecDiagnostics.event(role, "candidate-order", null, "requested=${width}x$height" +
                    (if (encoder) "@$frameRate; bitrate=$requestedBitrate" else "") +
                    "; selected=${selected.joinToString { it.name }}; maxAttempts=" +
                    (if (encoder) MAX_ENCODER_ATTEMPTS else MAX_ATTEMPTS))
            }
    }

    /**
     * `isInterrupted` does not clear the interrupt flag, so later checks on the same thread still
     * see it.
     */
    private fun checkCancelled(isCancelled: () -> Boolean) {
        if (isCancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("AVC initialization cancelled")
        }
    }

    /**
     * For a resource failure, logs and throws `VideoCodecResourceException`, ending the search;
     * otherwise returns and lets the caller try the next variant.
     */
    private fun deferResourceFailure(role: String, phase: String, codecName: String, error: Throwable) {
        CodecFailurePolicy.resourceFailure(error)?.let { resource ->
            CodecDiagnostics.event(role, "resource-retry-deferred", codecName,
                "code=${resource.errorCode}; phase=$phase; minimumRetryDelayMs=" +
                    "${resource.minimumRetryDelayMs}; release complete pipeline before retry; " +
                    "no format variants or other codec candidates attempted")
            throw VideoCodecResourceException(resource, role, codecName, phase, error)
        }
    }

    private fun requireSurface(surface: Surface) {
        require(surface.isValid) { "AVC output/input surface is no longer valid" }
    }

    data class StartedDecoder(
        val codec: MediaCodec,
        val description: String,
    )

    /**
     * The default values describe the fallback used when capabilities could not be read: hardware,
     * default bitrate, Baseline, no level, no padding and no probe.
     */
    private data class Candidate(
        val name: String,
        val software: Boolean = false,
        val bitrate: Int = BIT_RATE,
        val profile: Int = baseline,
        val allowDefaultProfile: Boolean = false,
        val capabilities: String = "capabilities unavailable",
        val width: Int = 0,
        val height: Int = 0,
        val level: Int? = null,
        val rateCapabilityProbe: Boolean = false
    )

    /**
     * A variant with `inputFpsLimit` false never receives `KEY_MAX_FPS_TO_ENCODER`.
     */
    private data class Variant(
        val name: String,
        val format: MediaFormat,
        val inputFpsLimit: Boolean = true
    )

    /**
     * Builds the error but does not throw it; the last failure becomes the cause and earlier ones
     * are suppressed. With no failures the message ends "no compatible regular codec".
     */
    private fun exhausted(
        role: String,
        width: Int,
        height: Int,
        attempts: Int,
        failures: List<Throwable>
    ): Exception {
        val last = failures.lastOrNull()
        val suffix = last?.let { "; ${it.javaClass.simpleName}: ${it.message ?: "no message"}" }
            ?: "; no compatible regular codec"
        val error = IllegalStateException(
            "AVC $role ${width}x$height: no working codec after $attempts attempts$suffix", last
        )
        failures.dropLast(1).forEach(error::addSuppressed)
        CodecDiagnostics.failure(role, "exhausted", null,
            "size=${width}x$height; attempts=$attempts", error)
        return error
    }

    /**
     * Each step is guarded separately so a failing stop still lets the codec and surface be
     * released; `stop` runs only after a successful `start`.
     */
    private fun release(
        role: String,
        codec: MediaCodec?,
        input: Surface?,
        started: Boolean,
        name: String,
    ) {
        if (started) try { codec?.stop() } catch (error: Exception) {
            CodecDiagnostics.failure(role, "cleanup-stop", name, error = error)
        }
        try { codec?.release() } catch (error: Exception) {
            CodecDiagnostics.failure(role, "cleanup-release", name, error = error)
        }
        try { input?.release() } catch (error: Exception) {
            CodecDiagnostics.failure(role, "cleanup-surface", name, error = error)
        }
        CodecDiagnostics.event(role, "attempt-released", name,
            "codec=${codec != null}; inputSurface=${input != null}")
    }
}
