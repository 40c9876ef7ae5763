/*
 * Status values for a playlist manager's loading, expanding and saving; Radio40408 compares
 * ERROR_EXPANDING by its name string.
 */
package com.mivorio.dev28487.app291093;

/** A playlist manager's status, kept by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
