/*
 * Only streaming is defined, so STREAM is the one mode a player can have.
 */
package com.mivorio.dev28487.app291093;

/** How the player takes its tracks. */
public enum PlayerMode {
    STREAM
}
