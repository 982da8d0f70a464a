/*
 * Stand-in for the MMAPI (JSR-135) interface javax.microedition.media.PlayerListener.
 * Why: MicroEmulator 2.0.4 carries only the MIDP 2.0 media subset, whose PlayerListener lacks
 * SIZE_CHANGED and the other JSR-135 events that StreamScreen compares against. This copy has the
 * full JSR-135 constant set (same strings as the spec, so a superset of the host's nine) and the
 * same single method, so it can stand ahead of the host's on the compile and run-time classpath.
 */
package javax.microedition.media;

public interface PlayerListener {

    String STARTED = "started";
    String STOPPED = "stopped";
    String STOPPED_AT_TIME = "stoppedAtTime";
    String END_OF_MEDIA = "endOfMedia";
    String DURATION_UPDATED = "durationUpdated";
    String DEVICE_UNAVAILABLE = "deviceUnavailable";
    String DEVICE_AVAILABLE = "deviceAvailable";
    String VOLUME_CHANGED = "volumeChanged";
    String SIZE_CHANGED = "sizeChanged";
    String ERROR = "error";
    String CLOSED = "closed";
    String RECORD_STARTED = "recordStarted";
    String RECORD_STOPPED = "recordStopped";
    String RECORD_ERROR = "recordError";
    String BUFFERING_STARTED = "bufferingStarted";
    String BUFFERING_STOPPED = "bufferingStopped";

    void playerUpdate(Player player, String event, Object eventData);
}
