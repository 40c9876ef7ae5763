package com.mivorio.dev28487.app291093;

/** The audio cache as the screens hold it while bound. */
public interface TrackInfoLoader {
}
