/*
 * An immutable snapshot of a live stream's listener counts, bitrate and title, with one shared
 * empty instance for when no status is known.
 */
package com.mivorio.dev28487.app291093;

/** A live stream's status, as its server's status page (7.html) reports it. */
public final class TrackMetadata {
    /**
     * Every counter is zero, so online reads as off the air. Callers detect this instance by
     * identity through empty(), not by its values.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String description;

    /**
     * The constructor is package-private, so only code in this package builds instances.
     */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /** The one "no status" instance; callers compare with it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song or stream title; never null. */
    public String getDescription() {
        return description;
    }
}
