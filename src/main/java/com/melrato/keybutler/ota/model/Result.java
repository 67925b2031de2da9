package com.melrato.keybutler.ota.model;

/**
 * Outcome of a cloud call, as Base.dumpResult and the Api classes map it.
 */
public enum Result {
    SUCCESS,
    /** No response, or a status the caller does not expect. */
    CONNECTION_FAILED,
    /** The server answered 500. */
    SERVER_CRASHED,
    /** "BAD REQUEST", 403, or an account that already exists. */
    ABORT_ACTION,
    /** The server refused the data the user gave (validation code, password, e-mail). */
    REQUEST_DATA_INVALID,
    /** The server no longer knows this session ("UNAUTHORIZED"). */
    BECOME_GHOST,
    /** The push id came from JPush rather than Firebase. */
    JPUSH
}
