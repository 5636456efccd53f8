/*
 * Names the stages that a playlist manager's load, expand and save requests can reach, with
 * UNKNOWN first.
 */
package com.jallefen.djtariksissemongko;

/**
 * Where a playlist manager's last request got to. Stored by name, so a renamed constant no longer
 * reads back.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
