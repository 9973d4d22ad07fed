/*
 * Statuses a playlist manager can report for its last job, grouped by job: loading, expanding and
 * saving, each with its own in-progress, done and error values.
 */
package com.mivorio.dev669496.app701547;

/**
 * State of a playlist manager's last job. The names are stored in the managers' preferences and
 * read back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
