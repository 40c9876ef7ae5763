/*
 * A plain holder for four tag strings, any of which may be null.
 */
package com.mivorio.dev28487.app291093;

/** The tags of an audio file or asset. */
public final class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
