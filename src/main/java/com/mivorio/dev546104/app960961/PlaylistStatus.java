/*
 * The states a playlist manager reports for loading, expanding and saving, each with running,
 * done, failed and cancelled values as they apply.
 */
package com.mivorio.dev546104.app960961;

/**
 * Where a playlist manager is in loading, expanding or saving its playlist. The managers persist
 * it by name, so the screens can read it without a service instance.
 */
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
