/*
 * Bridges one ADB connection to a projection peer and carries three services over it: control,
 * video data and PXC notify. An AdbMultiplexer reads the input on the thread that calls run. Each
 * opened stream gets a Channel, and its parser passes decoded messages to handle, which sends them
 * by port to the PXC, control or data handler under one shared lock. Encoded AVC units from the
 * application wait in a queue until four things have happened: the peer has sent CONFIG and START,
 * the application has marked the generation ready, and the data channel has asked for frames;
 * pumpVideo then writes them. A 10 ms timer drives ADB timeouts, deadlines, heartbeats and paced
 * sending. Listener callbacks run in order on a separate event thread, and a generation counter
 * lets stale work be dropped.
 */
package io.privovio.carbit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import javax.crypto.Cipher;

/** Carbit control, video data and PXC notify channels over one ADB connection. */
public final class CarbitSession implements Closeable {
  /**
   * Callbacks always arrive on the single event thread. By default each generation-taking variant
   * hands off to its older overload, so an implementation may override either form, and
   * onFailure(Failure) falls back to onFailure(String) with the reason.
   */
  public interface Listener {
    default void onVideoStop(long generation) { onVideoStop(); }
    default void onRequestKeyFrame(long generation) { onRequestKeyFrame(); }
    default void onFrameSent(long generation, int bytes, long ptsUs) { onFrameSent(bytes, ptsUs); }
    default void onFailure(Failure failure) { onFailure(failure.reason); }
    default void onDiagnostic(String message) {}
    default void onFailure(String reason) {}
    default void onVideoStart(CarbitVideoConfig config) {}
    default void onVideoConfig(CarbitVideoConfig config) {}
    default void onVideoStop() {}
    default void onRequestKeyFrame() {}
    default void onFrameSent(int bytes, long ptsUs) {}
    default void onTouch(CarbitTouchEvent event) {}
  }

  /** Terminal session failure; flags ADB acknowledgement timeouts. */
  public static final class Failure {
    public final String reason;
    /**
     * True only when the exception behind the failure was an AdbMultiplexer.AckTimeout; see
     * failure(Exception).
     */
    public final boolean acknowledgementTimeout;

    public Failure(String reason, boolean acknowledgementTimeout) {
      this.reason = reason;
      this.acknowledgementTimeout = acknowledgementTimeout;
    }
  }

  /**
   * Identity reported to the peer in the PXC identity reply and in answers to control property
   * queries.
   */
  public static final class PhoneInfo {
    public final String installationId;
    public final String manufacturer;
    public final String model;
    public final String packageName;
    public final String versionName;
    public final int sdkInt;
    public final int versionCode;

    public PhoneInfo(String installationId, String manufacturer, String model, int sdkInt,
                     String packageName, String versionName, int versionCode) {
      this.installationId = bounded(installationId);
      this.manufacturer = bounded(manufacturer);
      this.model = bounded(model);
      this.packageName = bounded(packageName);
      this.versionName = bounded(versionName);
      this.sdkInt = sdkInt;
      this.versionCode = versionCode;
    }

    /**
     * Maps null to an empty string so the JSON reply never holds null, and rejects values over 256
     * characters when the object is built.
     */
    private static String bounded(String value) {
      if (value == null) return "";
      if (value.length() > 256) throw new IllegalArgumentException("Phone identity field too long");
      return value;
    }
  }

  /**
   * In pull mode (requestedFps 0), at most this many data requests are banked as frames owed to
   * the peer.
   */
  private static final int MAX_PENDING_PULLS = 4;
  /**
   * Largest single access unit accepted; a larger one ends the session through
   * rejectCurrentUnitLocked.
   */
  private static final int MAX_UNIT = 2 * 1024 * 1024;
  /**
   * Limit on the summed size of queued units; together with the eight-unit cap, going over it
   * flushes the queue.
   */
  private static final int MAX_QUEUED_VIDEO = 4 * 1024 * 1024;
  public static final String ADB_ACK_TIMEOUT =
      "Carbit ADB stream acknowledgement timed out";

  /**
   * Guards every mutable field below and the channel map. The reader thread, the timer, the public
   * submit methods and close all synchronize on it.
   */
  private final Object lock = new Object();
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * The first failure wins; later ones are dropped by compareAndSet.
   */
  private final AtomicReference<Failure> terminalFailure = new AtomicReference<>();
  private final AtomicBoolean runStarted = new AtomicBoolean();
  /**
   * Keyed by ADB local stream id. A Channel counts as live only while it is in this map, and
   * handle ignores messages from any other.
   */
  private final Map<Integer, Channel> channels = new HashMap<>();
  private final AdbMultiplexer mux;
  private final Listener listener;
  private final PhoneInfo phone;
  /**
   * Nanosecond source for the start, recovery and heartbeat deadlines and for pacing. The
   * package-private constructor lets a different source be supplied.
   */
  private final LongSupplier clock;
  /**
   * Units go out in FIFO order, and queuedBytes tracks their summed length.
   */
  private final ArrayDeque<Unit> units = new ArrayDeque<>();
  private final FramePacer framePacer = new FramePacer();
  /**
   * The factory records its thread so awaitTermination can refuse to wait from inside the session.
   */
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "carbit-session-clock");
    timerThread = thread;
    thread.setDaemon(true);
    return thread;
  });
  /**
   * One thread with a queue of 128 runs callbacks strictly in order. When the queue is full,
   * execute is rejected and event() turns that into a session failure.
   */
  private final ThreadPoolExecutor events = new ThreadPoolExecutor(
      1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(128), r -> {
        Thread thread = new Thread(r, "carbit-session-events");
        eventThread = thread;
        thread.setDaemon(true);
        return thread;
      });
  private Channel control;
  private Channel data;
  private Channel notify;
  private CarbitVideoConfig config;
  /**
   * Raised by stopLocked, by each START and by each accepted CONFIG; units and callbacks tagged
   * with an older value are dropped.
   */
  private long generation;
  /**
   * ready means START has been answered after markVideoReady. startPending means START arrived and
   * the application has not yet marked it ready.
   */
  private boolean ready;
  private boolean startPending;
  /**
   * Set while a key frame has been requested and none has been queued yet; tick fails the session
   * if this lasts past 20 s.
   */
  private boolean recoveryPending;
  private long recoveryRequestedAt;
  private boolean dataReady;
  /**
   * SPS/PPS bytes. They are prepended to the next picture whenever csdSent is false.
   */
  private byte[] csd;
  private boolean csdSent;
  /**
   * While true, non-key units are dropped until a key frame is queued.
   */
  private boolean needsKeyFrame = true;
  private boolean repeatedStartReported;
  private volatile Thread timerThread;
  private volatile Thread eventThread;
  private int pendingPulls;
  private int queuedBytes;
  private long startRequestedAt;
  private long lastPxcHeartbeatAt;
  /**
   * Created on the first identity approval and kept for the whole session, because CONFIG
   * verification needs the same key.
   */
  private KeyPair keyPair;
  /**
   * Fixed by the first PXC identity exchange; later exchanges and CONFIG must present this same
   * value.
   */
  private String headUnitId = "";
  /**
   * Delivered by the multiplexer's peerIdentity callback; the first identity request must echo it,
   * and the exchange clears it.
   */
  private String approvalNonce = "";
  private boolean identityExchanged;

  /**
   * Uses a fresh random installation id each time, with SDK 24 and a fixed package name.
   */
  public CarbitSession(InputStream in, OutputStream out, Listener listener) {
    this(in, out, listener, new PhoneInfo(
        UUID.randomUUID().toString(), "", "", 24, "io.privovio.app", "", 0));
  }

  public CarbitSession(InputStream in, OutputStream out, Listener listener, PhoneInfo phone) {
    this(in, out, listener, phone, () -> System.nanoTime());
  }

  /**
   * Rejects null arguments up front. The multiplexer listener then turns stream events into
   * channel registration, parser input and diagnostics.
   */
  CarbitSession(InputStream in, OutputStream out, Listener listener,
                PhoneInfo phone, LongSupplier clock) {
    if (in == null || out == null || listener == null || phone == null || clock == null) {
      throw new NullPointerException("Carbit session arguments");
    }
    this.listener = listener;
    this.phone = phone;
    this.clock = clock;
    mux = new AdbMultiplexer(in, out, new AdbMultiplexer.Listener() {
      @Override public void connected() {
        event(() -> listener.onDiagnostic("Carbit ADB connected"));
      }
      @Override public void peerIdentity(String nonce) {
        synchronized (lock) { approvalNonce = nonce; }
      }
      @Override public void diagnostic(String message) {
        event(() -> listener.onDiagnostic(message));
      }
      @Override public void opened(AdbMultiplexer.Stream stream) throws IOException {
        openedStream(stream);
      }
      // Runs on the reader thread. The channel is looked up under the lock, but the parser is fed
      // outside it, and handle takes the lock again for each decoded message.
      @Override public void data(AdbMultiplexer.Stream stream, byte[] payload) throws IOException {
        Channel channel;
        synchronized (lock) { channel = channels.get(stream.localId); }
        // Data for an unregistered stream throws, which ends the multiplexer run and the session.
        if (channel == null) throw new IOException("Missing Carbit stream owner");
        channel.parser.feed(payload);
      }
      @Override public void closed(AdbMultiplexer.Stream stream) { closedStream(stream); }
    });
  }

  /** Run one owned session until USB, ADB, Carbit, or application callbacks fail. */
  public void run() throws IOException {
    if (!runStarted.compareAndSet(false, true)) {
      throw new IllegalStateException("Carbit session already started");
    }
    // A session closed before run returns without ever starting the timer.
    if (closed.get()) return;
    try {
      // Ticks begin only now, every 10 ms, and stop when close shuts the timer down.
      timer.scheduleAtFixedRate(this::tick, 10, 10, TimeUnit.MILLISECONDS);
      // Blocks reading USB until end of stream or an exception.
      mux.run();
      // A normal return while still open means the peer went away, so it is recorded as a failure.
      if (!closed.get()) {
        failure("Carbit USB reached end of stream");
      }
    } catch (IOException failure) {
      // Records the failure, then rethrows it so the caller also sees the transport error.
      failure(failure);
      throw failure;
    } catch (RejectedExecutionException shutdown) {
      if (!closed.get()) {
        failure("Carbit session clock could not start");
        throw new IOException("Carbit clock unavailable", shutdown);
      }
    } finally {
      // Always closes, so timer, multiplexer and event thread stop however run ends.
      close();
    }
  }

  public long getGeneration() {
    synchronized (lock) { return generation; }
  }

  /** The classified terminal failure, absent while the session is healthy. */
  public Failure getFailure() {
    return terminalFailure.get();
  }

  /** Diagnostic reason of the terminal failure, or null. */
  public String getFailureReason() {
    Failure failure = getFailure();
    return failure == null ? null : failure.reason;
  }

  /** Original USB/ADB exception reported by the multiplexer. */
  public IOException getTransportFailure() {
    return mux.terminalIoFailure();
  }

  /**
   * Lets the application confirm that its encoder has output for this generation. It needs a
   * pending START, the exact generation, stored SPS/PPS and at least one queued unit; otherwise it
   * returns false and the caller may retry. On success it answers START with 0x71 and tries to
   * send a frame at once.
   */
  public boolean markVideoReady(long expectedGeneration) {
    try {
      synchronized (lock) {
        if (closed.get() || !startPending || config == null
            || expectedGeneration != generation || csd == null || units.isEmpty()) return false;
        ready = true;
        startPending = false;
        // control cannot be null here, because closing the control stream also clears config.
        control.stream.send(CarbitWire.mirror(0x71, null));
        pumpVideo();
        return true;
      }
    } catch (IOException failure) {
      failure(failure);
      return false;
    }
  }

  /** Queue an access unit, or store SPS/PPS as codec config sent ahead of the next picture. */
  public boolean submitAvcAccessUnit(byte[] annexB, long ptsUs, boolean keyFrame, boolean config) {
    // Tags the unit with whatever generation is current at the time of the call.
    return submitAvcAccessUnit(annexB, ptsUs, keyFrame, config, getGeneration());
  }

  /** Queue a unit that was encoded for exactly {@code generation}. */
  public boolean submitAvcAccessUnit(byte[] annexB, long ptsUs, boolean keyFrame,
                                     boolean config, long generation) {
    // Empty input is refused without touching any state.
    if (annexB == null || annexB.length == 0) return false;
    synchronized (lock) {
      // Units are taken only between START and stop, and only for the exact current generation.
      if (closed.get() || this.config == null || generation != this.generation
          || !(ready || startPending)) return false;
      if (annexB.length > MAX_UNIT) {
        rejectCurrentUnitLocked("Carbit access unit exceeds the supported transport limit");
        return false;
      }
      // SPS/PPS are at most 64 KiB and must contain NAL types 7 and 8.
      if (config) {
        if (annexB.length > 64 * 1024 || !hasNal(annexB, 7) || !hasNal(annexB, 8)) {
          rejectCurrentUnitLocked("Unsupported Carbit AVC codec configuration");
          return false;
        }
        // A changed configuration makes queued pictures useless. A key-frame request goes out only
        // when an earlier configuration was replaced.
        if (!Arrays.equals(csd, annexB)) {
          boolean replacedExisting = csd != null;
          units.clear();
          queuedBytes = 0;
          needsKeyFrame = true;
          if (replacedExisting) requestKeyFrameLocked();
        }
        // Stored even when unchanged, and csdSent is reset, so the configuration goes out again
        // before the next picture.
        csd = Arrays.copyOf(annexB, annexB.length);
        csdSent = false;
        return true;
      }
      // Pictures must start with a start code, and key frames must contain an IDR slice (NAL type
      // 5).
      if (!isAnnexB(annexB) || (keyFrame && !hasNal(annexB, 5))) {
        rejectCurrentUnitLocked("Unsupported Carbit AVC picture framing");
        return false;
      }
      // After a reset, non-key pictures are refused quietly until a key frame arrives.
      if (needsKeyFrame && !keyFrame) return false;
      // Subtracting avoids int overflow. Example: with 3.5 MiB queued, a 600 KiB unit overflows
      // because 600 KiB > 4 MiB − 3.5 MiB = 512 KiB. A ninth unit also overflows.
      boolean overflow = annexB.length > MAX_QUEUED_VIDEO - queuedBytes || units.size() >= 8;
      // The flush drops everything and marks the configuration for resending. An incoming key
      // frame becomes the new head of the queue; any other picture is refused and a key frame is
      // requested.
      if (overflow) {
        units.clear();
        queuedBytes = 0;
        needsKeyFrame = true;
        csdSent = false;
        if (!keyFrame) requestKeyFrameLocked();
        if (!keyFrame) return false;
      }
      // A queued key frame satisfies any outstanding recovery request, which clears its 20 s
      // deadline.
      if (keyFrame) {
        needsKeyFrame = false;
        recoveryPending = false;
      }
      // Queues a private copy, so the caller's buffer is not kept by the queue.
      byte[] copy = Arrays.copyOf(annexB, annexB.length);
      units.add(new Unit(copy, ptsUs, this.generation));
      queuedBytes += copy.length;
      return true;
    }
  }

  /**
   * The failure is queued on the event thread. Video is stopped and the config dropped at once
   * under the lock, so no further units are accepted.
   */
  private void rejectCurrentUnitLocked(String reason) {
    event(() -> failure(reason));
    stopLocked();
    config = null;
  }

  /** Caller must hold {@link #lock}. Keeps one recovery request in flight. */
  private void requestKeyFrameLocked() {
    if (recoveryPending) return;
    recoveryPending = true;
    recoveryRequestedAt = clock.getAsLong();
    long expectedGeneration = generation;
    event(() -> {
      if (isCurrent(expectedGeneration)) listener.onRequestKeyFrame(expectedGeneration);
    });
  }

  /**
   * Accepts a 3-byte (00 00 01) or 4-byte (00 00 00 01) start code at offset 0 only.
   */
  private static boolean isAnnexB(byte[] data) {
    return data.length >= 4 && data[0] == 0 && data[1] == 0 && (data[2] == 1
        || (data[2] == 0 && data[3] == 1));
  }

  /**
   * Visits every start code and compares the low five bits of the header byte after it. Example:
   * 00 00 00 01 67 gives 0x67 & 0x1F = 7, an SPS.
   */
  private static boolean hasNal(byte[] data, int expected) {
    for (int i = 0; i + 3 < data.length; i++) {
      int nal = -1;
      if (data[i] == 0 && data[i + 1] == 0) {
        if (data[i + 2] == 1) nal = i + 3;
        else if (data[i + 2] == 0 && data[i + 3] == 1) nal = i + 4;
      }
      if (nal >= 0 && nal < data.length && (data[nal] & 0x1F) == expected) return true;
    }
    return false;
  }

  /**
   * Registers every stream. Only ports 10921 and 10920 are bound here; a PXC stream gets its role
   * from its first message. Throwing after close makes the multiplexer reject the stream.
   */
  private void openedStream(AdbMultiplexer.Stream stream) throws IOException {
    synchronized (lock) {
      if (closed.get()) throw new IOException("Carbit session closed");
      Channel channel = new Channel(stream);
      channels.put(stream.localId, channel);
      // 10921 carries control messages, 10920 carries video data.
      if (stream.port == 10921) control = channel;
      if (stream.port == 10920) data = channel;
    }
    event(() -> listener.onDiagnostic("Carbit service opened: " + stream.port));
  }

  /**
   * Removing the channel first makes handle ignore anything its parser still delivers.
   */
  private void closedStream(AdbMultiplexer.Stream stream) {
    synchronized (lock) {
      Channel channel = channels.remove(stream.localId);
      if (channel == null) return;
      // When control closes while video is configured, the data channel is marked retired, so its
      // later pull requests are ignored rather than treated as errors.
      if (channel == control && data != null && config != null) {
        data.retiredVideo = true;
      }
      if (channel == control || channel == data) stopLocked();
      if (channel == control) { control = null; config = null; }
      if (channel == data) data = null;
      if (channel == notify) notify = null;
    }
  }

  /**
   * Called from a channel's parser on the reader thread. Messages from a channel that is no longer
   * registered, or that arrive after close, are dropped. Every port other than 10922 and 10921 is
   * handled as data.
   */
  private void handle(Channel channel, int code, int extra, byte[] body) throws IOException {
    synchronized (lock) {
      if (closed.get() || channels.get(channel.stream.localId) != channel) return;
      // 10922 is the PXC notify service.
      if (channel.stream.port == 10922) {
        pxc(channel, code, extra, body);
      } else if (channel.stream.port == 10921) {
        control(channel, code, body);
      } else {
        data(channel, code, body);
      }
    }
  }

  private void pxc(Channel channel, int code, int extra, byte[] body) throws IOException {
    // Each role may be held by one channel at a time. The role message is echoed back with code +
    // 1, and the 0x20000 role becomes the notify channel that receives heartbeats.
    if (channel.role == 0) {
      // The first message on a PXC channel declares its connection role.
      if (code != 0x10000 && code != 0x20000) {
        throw new IOException("Unsupported Carbit PXC connection role");
      }
      for (Channel other : channels.values()) {
        if (other != channel && other.role == code) {
          throw new IOException("Duplicate Carbit PXC role");
        }
      }
      channel.role = code;
      channel.stream.send(CarbitWire.pxc(code + 1, body, extra));
      if (code == 0x20000) notify = channel;
      return;
    }
    // Replies to our heartbeat clear the pending flag that tick watches.
    if (code == 0x70000001 || code == 0x80000010) {
      channel.heartbeatPending = false;
      return;
    }
    if (code == 0x70000000) {
      channel.stream.send(CarbitWire.pxc(code + 1, null));
      return;
    }
    // Everything except an identity request on the 0x10000 role gets 0x80000010 and a diagnostic;
    // the channel stays open.
    if (code != 0x10010 || channel.role != 0x10000) {
      channel.stream.send(CarbitWire.pxc(0x80000010, null));
      event(() -> listener.onDiagnostic("Unsupported Carbit PXC command: " + Integer.toHexString(code)));
      return;
    }
    JsonObject message = json(body);
    String receivedHeadUnit = text(message, message.has("HUID") ? "HUID" : "huid");
    String receivedNonce = text(message, "uuid");
    // 117 bytes is the most a 1024-bit RSA key with PKCS#1 v1.5 padding can encrypt (128 − 11),
    // and encryptHuid relies on that for this value.
    boolean headUnitValid = !receivedHeadUnit.isEmpty()
        && utf8(receivedHeadUnit).length <= 117
        && utf8(receivedNonce).length <= 256;
    // The first exchange must echo the nonce from ADB peer identity. Later exchanges must name the
    // head unit already recorded.
    boolean nonceValid = identityExchanged
        ? headUnitId.equalsIgnoreCase(receivedHeadUnit)
        : !approvalNonce.isEmpty() && approvalNonce.equalsIgnoreCase(receivedNonce);
    // A refused exchange answers 0x80000030 and leaves the session running.
    if (!headUnitValid || !nonceValid) {
      channel.stream.send(CarbitWire.pxc(0x80000030, null));
      event(() -> listener.onDiagnostic("Carbit PXC identity approval failed"));
      return;
    }
    try {
      ensureKeyPair();
      JsonObject reply = new JsonObject();
      reply.addProperty("pxcVersion", "1.0.2");
      reply.addProperty("phoneUUID", phone.installationId);
      reply.addProperty("phoneBrand", phone.manufacturer);
      reply.addProperty("phoneModel", phone.model);
      reply.addProperty("phoneOsVersion", Integer.toString(phone.sdkInt));
      reply.addProperty("phoneOs", "Android");
      reply.addProperty("package", phone.packageName);
      reply.addProperty("versionCode", phone.versionCode);
      reply.addProperty("token", 0);
      // The public key is sent as its standard encoding in Base64. verifyHuid later uses the same
      // pair to check the HUID that CONFIG returns.
      reply.addProperty("pubkey",
          Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
      reply.addProperty("encryptedHUID", encryptHuid(receivedHeadUnit));
      reply.addProperty("bluetoothName", "");
      reply.addProperty("supportH264IFrame", true);
      reply.addProperty("supportFunction", 0);
      reply.addProperty("appVersionFingerPrint", "");
      channel.stream.send(CarbitWire.pxc(0x10011, utf8(reply.toString())));
      // The first approved id is kept for the session. The nonce is cleared, so a later exchange
      // is judged by the id alone.
      if (!identityExchanged) headUnitId = receivedHeadUnit;
      approvalNonce = "";
      identityExchanged = true;
      event(() -> listener.onDiagnostic("Carbit PXC identity exchanged"));
    } catch (GeneralSecurityException failure) {
      // Failure to create the key pair is fatal.
      throw new IOException("Cannot create Carbit session identity", failure);
    }
  }

  private void control(Channel channel, int code, byte[] body) throws IOException {
    switch (code) {
      // Answered with a fixed 8-byte payload of two little-endian ints.
      case 0x30 -> channel.stream.send(
          CarbitWire.mirror(0x31, ByteBuffer.allocate(8)
              .order(ByteOrder.LITTLE_ENDIAN)
              .putInt(5002)
              .putInt(1)
              .array()));
      case 0x40 -> channel.stream.send(CarbitWire.mirror(0x41, null));
      case 0x10 -> configure(channel, body);
      // The body is parsed only to check it; malformed or over-nested JSON throws and ends the
      // session.
      case 0x60 -> {
        json(body);
        channel.stream.send(CarbitWire.mirror(0x61, utf8(
            "{\"supportFunction\":0,\"viewAreaConfig\":{\"state\":-2}}")));
      }
      // START before any accepted CONFIG is answered with 0x7F04.
      case 0x70 -> {
        if (config == null) {
          channel.stream.send(CarbitWire.mirror(0x7F04, null));
          return;
        }
        if (startPending) return;
        // A repeated START on live video is acknowledged again, with a diagnostic only once per
        // stop cycle.
        if (ready) {
          if (!repeatedStartReported) {
            repeatedStartReported = true;
            event(() -> listener.onDiagnostic("Carbit repeat START on ready projection"));
          }
          channel.stream.send(CarbitWire.mirror(0x71, null));
          return;
        }
        // Neither flag can be set at this point, so the pull count and data readiness captured
        // here are restored after stopLocked, keeping data requests that arrived before START.
        boolean savedPending = !ready && !startPending;
        int savedPulls = pendingPulls;
        boolean savedDataReady = dataReady;
        stopLocked();
        if (savedPending) {
          pendingPulls = savedPulls;
          dataReady = savedDataReady;
        }
        // The generation rises twice, in stopLocked and here. Example: 4 becomes 5 and then 6, and
        // the config is re-tagged with 6.
        config = config.withGeneration(++generation);
        startPending = true;
        // Starts the 20 s window that tick allows for markVideoReady.
        startRequestedAt = clock.getAsLong();
        CarbitVideoConfig started = config;
        event(() -> {
          if (isCurrent(started.generation)) listener.onVideoStart(started);
        });
      }
      case 0x20 -> touch(body);
      // Only two exact queries, matched case-insensitively, are answered; the value carries a NUL
      // terminator. Any other query gets 0x7F02.
      case 0x110 -> {
        String query = new String(body, StandardCharsets.UTF_8);
        String value = query.equalsIgnoreCase("getprop ro.build.version.release")
            ? phone.sdkInt + "\0"
            : query.equalsIgnoreCase("getprop ro.product.model") ? phone.model + "\0" : null;
        channel.stream.send(CarbitWire.mirror(
            value == null ? 0x7F02 : 0x111, value == null ? null : utf8(value)));
      }
      default -> channel.stream.send(CarbitWire.mirror(0x7F02, null));
    }
  }

  /**
   * Any CONFIG stops current video and drops the old config first. While the data stream still has
   * a send in progress, the request is refused with 0x7F04 and the channel marked retired, so the
   * peer must send CONFIG again.
   */
  private void configure(Channel channel, byte[] body) throws IOException {
    boolean videoAlive = data != null && !data.stream.isIdle();
    stopLocked();
    config = null;
    if (videoAlive) {
      data.retiredVideo = true;
      channel.stream.send(CarbitWire.mirror(0x7F04, null));
      event(() -> listener.onDiagnostic("Carbit CONFIG deferred by unfinished video record"));
      return;
    }
    // A body is either 24 bytes or at least 32; lengths 25 to 31 are refused.
    if (body.length < 24 || (body.length > 24 && body.length < 32)) {
      channel.stream.send(CarbitWire.mirror(0x7F04, null));
      return;
    }
    // Little-endian layout: width and height as u16, then fps, codec and level as i32, two skipped
    // shorts, and bitRate as i32, 24 bytes in all. An optional 8-byte block follows, and any
    // remaining bytes are the encrypted HUID text.
    ByteBuffer input = CarbitWire.little(body);
    int width = input.getShort() & 0xFFFF;
    int height = input.getShort() & 0xFFFF;
    int fps = input.getInt();
    int codec = input.getInt();
    int level = input.getInt();
    input.getShort(); input.getShort();
    int bitRate = input.getInt();
    int videoFlags = 0;
    int supportFunction = 0;
    int resolutionMode = 0;
    int bitDepth = 0;
    int fpsMode = 0;
    int replyOption = 0;
    if (input.remaining() >= 8) {
      videoFlags = input.get() & 0xFF;
      supportFunction = input.get() & 0xFF;
      resolutionMode = input.get() & 0xFF;
      bitDepth = input.get() & 0xFF;
      fpsMode = input.get() & 0xFF;
      replyOption = input.get() & 0xFF;
      input.getShort();
    }
    byte[] encoded = new byte[input.remaining()];
    input.get(encoded);
    String encryptedHuid = new String(encoded, StandardCharsets.UTF_8);
    // The HUID must decrypt to the id recorded by the PXC exchange, so identity exchange has to
    // come before CONFIG.
    if (!verifyHuid(encryptedHuid)) {
      channel.stream.send(CarbitWire.mirror(0x7F03, utf8("VerifyFail")));
      event(() -> listener.onDiagnostic("Carbit HUID verification failed"));
      return;
    }
    // Only codec 2 and bit depth 0 are accepted, and bits 2 and 3 of videoFlags must be clear.
    boolean codecSupported = codec == 2;
    boolean orientationValid = (videoFlags & 0xC) == 0;
    boolean bitDepthSupported = bitDepth == 0;
    // 8,847,360 is 4096 × 2160. The long multiply keeps the pixel-count check exact.
    boolean validLimits = width >= 160 && height >= 160 && width <= 4096 && height <= 2160
        && (long) width * height <= 8_847_360L && fps >= 0 && fps <= 60
        && bitRate >= 0 && bitRate <= 30_000_000;
    if (!codecSupported || !orientationValid || !bitDepthSupported
        || fpsMode > 2 || !validLimits) {
      channel.stream.send(CarbitWire.mirror(0x7F04, null));
      event(() -> listener.onDiagnostic("Carbit configuration needs an unsupported codec/rate/display mode"));
      return;
    }
    // Dimensions are rounded down to a multiple of 16: 1366 becomes 1360, while 720 stays. A bit
    // rate of 0 becomes 3,000,000.
    config = new CarbitVideoConfig(
        width & 0xFFF0, height & 0xFFF0, fps, bitRate == 0 ? 3_000_000 : bitRate,
        bitDepth, resolutionMode, supportFunction, level, (videoFlags & 8) != 0, ++generation);
    if (data != null) data.retiredVideo = false;
    // The reply holds int 2 and the rounded width and height, plus one trailing byte when
    // replyOption is non-zero, giving 8 or 9 bytes.
    ByteBuffer reply = ByteBuffer.allocate(replyOption == 0 ? 8 : 9).order(ByteOrder.LITTLE_ENDIAN);
    reply.putInt(2).putShort((short) config.width).putShort((short) config.height);
    if (replyOption != 0) reply.put((byte) replyOption);
    channel.stream.send(CarbitWire.mirror(0x11, reply.array()));
    CarbitVideoConfig announced = config;
    event(() -> {
      if (isCurrent(announced.generation)) listener.onVideoConfig(announced);
    });
  }

  /**
   * Any size other than 10 or 18 bytes is fatal. Events are read only while video is ready: type,
   * x, y and buttons as u16, then one skipped short.
   */
  private void touch(byte[] body) throws IOException {
    if (body.length != 10 && body.length != 18) {
      throw new IOException("Invalid Carbit touch event size");
    }
    if (!ready || config == null) return;
    ByteBuffer input = CarbitWire.little(body);
    int type = input.getShort() & 0xFFFF;
    int x = input.getShort() & 0xFFFF;
    int y = input.getShort() & 0xFFFF;
    int buttons = input.getShort() & 0xFFFF;
    input.getShort();
    if (config.supportCodec == 4) buttons = 0;
    // Drops unknown types, events with any button set, and points outside the rounded frame.
    // Example: with width rounded to 1360, x = 1362 is ignored.
    if (type < 1 || type > 3 || buttons != 0 || x >= config.width || y >= config.height) return;
    CarbitTouchEvent.Action action = type == 1
        ? CarbitTouchEvent.Action.UP
        : type == 2 ? CarbitTouchEvent.Action.DOWN : CarbitTouchEvent.Action.MOVE;
    CarbitTouchEvent event = new CarbitTouchEvent(action, buttons, x, y, generation);
    event(() -> { if (isCurrent(event.generation)) listener.onTouch(event); });
  }

  /**
   * Only pull request 0x72 is served, and its body must be empty or two zero bytes. Anything else
   * gets 0x7F02 or ends the session.
   */
  private void data(Channel channel, int code, byte[] body) throws IOException {
    if (code != 0x72) {
      channel.stream.send(CarbitWire.mirror(0x7F02, null));
      return;
    }
    if (body.length != 0 && body.length != 2) {
      throw new IOException("Unsupported Carbit data extension");
    }
    if (body.length == 2 && (body[0] != 0 || body[1] != 0)) {
      throw new IOException("Carbit movie/ack-window mode is not supported by this test build");
    }
    // A request without config is ignored on a retired channel and fatal otherwise.
    if (config == null) {
      if (channel.retiredVideo) return;
      throw new IOException("Carbit data request before configuration");
    }
    dataReady = true;
    // In pull mode each request banks one frame, up to MAX_PENDING_PULLS. With a nonzero requested
    // rate, framePacer decides when frames go out instead.
    if (config.requestedFps == 0 && pendingPulls < MAX_PENDING_PULLS) pendingPulls++;
    pumpVideo();
  }

  /**
   * Sends at most one unit per call, and only while the data stream is idle, so at most one frame
   * is in flight. It is called from markVideoReady, from data requests and from every tick.
   */
  private void pumpVideo() throws IOException {
    if (!ready || config == null || data == null || !dataReady
        || csd == null || units.isEmpty() || !data.stream.isIdle()) return;
    if (config.requestedFps == 0 && pendingPulls == 0) return;
    long now = clock.getAsLong();
    if (config.requestedFps != 0 && !framePacer.isDue(now)) return;
    Unit unit = units.removeFirst();
    queuedBytes -= unit.bytes.length;
    // A unit from an older generation is discarded after its bytes are taken off the count.
    if (unit.generation != generation) return;
    // The stored configuration is prepended only to the first picture after it was set or reset.
    byte[] headerNal = csdSent ? new byte[0] : CarbitWire.video(csd);
    byte[] bytes = CarbitWire.video(unit.bytes);
    byte[] payload = new byte[headerNal.length + bytes.length];
    System.arraycopy(headerNal, 0, payload, 0, headerNal.length);
    System.arraycopy(bytes, 0, payload, headerNal.length, bytes.length);
    csdSent = true;
    if (config.requestedFps == 0) pendingPulls--;
    if (config.requestedFps != 0) framePacer.sent(now, config.fps);
    // The completion hook fires when the send finishes. It checks the generation before queuing
    // the callback and again on the event thread.
    data.stream.send(payload, () -> {
      if (isCurrent(unit.generation)) {
        event(() -> { if (isCurrent(unit.generation)) {
          listener.onFrameSent(unit.generation, unit.bytes.length, unit.ptsUs);
        } });
      }
    });
  }

  /**
   * Runs every 10 ms on the timer thread, and any exception becomes the session failure. The
   * multiplexer timeout uses System.nanoTime, not the injected clock.
   */
  private void tick() {
    try {
      synchronized (lock) {
        if (closed.get()) return;
        long now = clock.getAsLong();
        mux.checkTimeout(System.nanoTime());
        if (startPending && now - startRequestedAt > TimeUnit.SECONDS.toNanos(20)) {
          throw new IOException("Carbit encoder did not produce a ready frame");
        }
        if (ready && recoveryPending
            && now - recoveryRequestedAt > TimeUnit.SECONDS.toNanos(20)) {
          throw new IOException("Carbit encoder did not produce a recovery IDR");
        }
        // Checked about every 2 s. A heartbeat left unanswered for over 12 s ends the session, and
        // a new one is sent only once the previous one has been answered.
        if (notify != null && now - lastPxcHeartbeatAt > TimeUnit.SECONDS.toNanos(2)) {
          if (notify.heartbeatPending
              && now - notify.heartbeatAt > TimeUnit.SECONDS.toNanos(12)) {
            throw new IOException("Carbit PXC heartbeat timed out");
          }
          if (!notify.heartbeatPending) {
            notify.stream.send(CarbitWire.pxc(0x70000000, null));
            notify.heartbeatPending = true;
            notify.heartbeatAt = now;
          }
          lastPxcHeartbeatAt = now;
        }
        pumpVideo();
      }
    } catch (IOException | RuntimeException failure) {
      failure(failure);
    }
  }

  /**
   * Lets queued work find out that its generation was stopped, or that the session closed, before
   * it acts.
   */
  private boolean isCurrent(long captured) {
    synchronized (lock) { return !closed.get() && captured == generation; }
  }

  /**
   * Raising the generation makes every queued unit and callback stale. config is kept; callers
   * decide whether to clear it. onVideoStop fires only if video was started or pending.
   */
  private void stopLocked() {
    boolean wasActive = ready || startPending;
    long previousGeneration = generation;
    ready = false;
    startPending = false;
    generation++;
    repeatedStartReported = false;
    units.clear();
    queuedBytes = 0;
    csd = null;
    csdSent = false;
    needsKeyFrame = true;
    pendingPulls = 0;
    dataReady = false;
    framePacer.reset();
    recoveryPending = false;
    recoveryRequestedAt = 0L;
    if (wasActive) event(() -> listener.onVideoStop(previousGeneration));
  }

  /**
   * After shutdown, callbacks are silently dropped. A rejection while open, as with a full queue
   * of 128, ends the session.
   */
  private void event(Runnable callback) {
    if (events.isShutdown()) return;
    try {
      events.execute(() -> {
        try {
          callback.run();
        } catch (RuntimeException failure) {
          // A failing application callback ends the session.
          failure("Carbit application callback failed");
        }
      });
    } catch (RejectedExecutionException shuttingDown) {
      if (!closed.get()) failure("Carbit event consumer stopped");
    }
  }

  private void failure(String reason) {
    failure(new Failure(reason, false));
  }

  private void failure(Exception failure) {
    failure(new Failure(failure.getMessage() == null
        ? "Carbit protocol failure" : failure.getMessage(),
        failure instanceof AdbMultiplexer.AckTimeout));
  }

  /**
   * Only the first failure is kept. onFailure is queued before close calls shutdown, and
   * ThreadPoolExecutor.shutdown still runs queued tasks, so it is delivered.
   */
  private void failure(Failure failure) {
    if (closed.get() || !terminalFailure.compareAndSet(null, failure)) return;
    event(() -> listener.onFailure(failure));
    close();
  }

  @Override
  public void close() {
    // Idempotent. stopLocked queues onVideoStop before shutdown, and shutdownNow interrupts a
    // running tick.
    if (!closed.compareAndSet(false, true)) return;
    synchronized (lock) { stopLocked(); }
    timer.shutdownNow();
    mux.close();
    events.shutdown();
  }

  /** True once close is requested and every owned service has completed shutdown. */
  public boolean isTerminated() {
    return closed.get() && mux.isTerminated() && timer.isTerminated() && events.isTerminated();
  }

  /** Await owned service shutdown; returns false when called from the session's own threads. */
  public boolean awaitTermination(long millis) throws InterruptedException {
    if (!closed.get() || Thread.currentThread() == timerThread
        || Thread.currentThread() == eventThread) return false;
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, millis));
    if (!mux.awaitTermination(millis)) return false;
    if (!timer.awaitTermination(Math.max(0, deadline - System.nanoTime()),
        TimeUnit.NANOSECONDS)) return false;
    return events.awaitTermination(Math.max(0, deadline - System.nanoTime()),
        TimeUnit.NANOSECONDS);
  }

  /**
   * Created once and reused for every exchange and CONFIG check in this session.
   */
  private void ensureKeyPair() throws GeneralSecurityException {
    if (keyPair != null) return;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    keyPair = generator.generateKeyPair();
  }

  /**
   * Transforms the HUID with the private key. verifyHuid reverses this with the public key.
   */
  private String encryptHuid(String headUnit) throws GeneralSecurityException {
    if (headUnit.isEmpty()) return "";
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
    return Base64.getEncoder().encodeToString(cipher.doFinal(utf8(headUnit)));
  }

  /**
   * Returns false before any identity exchange, and on any Base64 or cipher error, rather than
   * throwing.
   */
  private boolean verifyHuid(String encrypted) {
    if (!identityExchanged || encrypted.isEmpty() || keyPair == null || headUnitId.isEmpty()) {
      return false;
    }
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, keyPair.getPublic());
      byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
      return headUnitId.equalsIgnoreCase(new String(plain, StandardCharsets.UTF_8));
    } catch (GeneralSecurityException | IllegalArgumentException failure) {
      return false;
    }
  }

  /**
   * Before Gson sees the text, depth is counted outside strings, and a 33rd open bracket throws.
   * An empty body gives an empty object, and a non-object top level throws.
   */
  private static JsonObject json(byte[] body) throws IOException {
    if (body.length == 0) return new JsonObject();
    String text = new String(body, StandardCharsets.UTF_8);
    int nesting = 0;
    boolean inString = false;
    boolean escaped = false;
    for (int i = 0; i < text.length(); i++) {
      char value = text.charAt(i);
      if (escaped) escaped = false;
      else if (inString && value == '\\') escaped = true;
      else if (value == '"') inString = !inString;
      else if (!inString && (value == '{' || value == '[')) {
        if (++nesting > 32) throw new IOException("Carbit JSON nesting exceeds limit");
      } else if (!inString && (value == '}' || value == ']')) nesting--;
    }
    try {
      JsonElement element = JsonParser.parseString(text);
      if (!element.isJsonObject()) throw new IOException("Carbit object expected");
      return element.getAsJsonObject();
    } catch (RuntimeException failure) {
      throw new IOException("Invalid Carbit JSON", failure);
    }
  }

  /**
   * An absent field gives an empty string. An array or object throws IOException.
   */
  private static String text(JsonObject object, String name) throws IOException {
    try { return object.has(name) ? object.get(name).getAsString() : ""; }
    catch (RuntimeException failure) {
      throw new IOException("Invalid Carbit identity field", failure);
    }
  }

  /**
   * An absent flag reads as false. A value that cannot be read as a boolean throws IOException.
   */
  private static boolean bool(JsonObject object, String name) throws IOException {
    try { return object.has(name) && object.get(name).getAsBoolean(); }
    catch (RuntimeException failure) {
      throw new IOException("Invalid Carbit capability flag", failure);
    }
  }

  /**
   * An absent field gives the fallback. A value that cannot be read as an int throws IOException.
   */
  private static int number(JsonObject object, String name, int fallback) throws IOException {
    try { return object.has(name) ? object.get(name).getAsInt() : fallback; }
    catch (RuntimeException failure) {
      throw new IOException("Invalid Carbit capability number", failure);
    }
  }

  private static byte[] utf8(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The generation tag lets pumpVideo drop units queued before a stop.
   */
  private static final class Unit {
    final byte[] bytes;
    final long ptsUs;
    final long generation;
    Unit(byte[] bytes, long ptsUs, long generation) {
      this.bytes = bytes;
      this.ptsUs = ptsUs;
      this.generation = generation;
    }
  }

  /**
   * Holds state for one ADB stream. role is 0 until a PXC role message sets it, and the heartbeat
   * fields are used only on the notify channel. The parser is told whether the port is 10922, and
   * every message it decodes goes through handle.
   */
  private final class Channel {
    final AdbMultiplexer.Stream stream;
    final CarbitWire.Parser parser;
    int role;
    boolean heartbeatPending;
    long heartbeatAt;
    boolean retiredVideo;

    Channel(AdbMultiplexer.Stream stream) {
      this.stream = stream;
      this.parser = new CarbitWire.Parser(
          stream.port == 10922,
          (code, extra, body) -> handle(this, code, extra, body));
    }
  }
}
