package com.melrato.keybutler.ota.model;

/**
 * A Result with the data the call brought back, and the server's message when it refused.
 */
public class ResultWithData<T> {
    public Result result;
    public T data;
    public String message;

    public ResultWithData(Result result, T data) {
        this(result, data, null);
    }

    public ResultWithData(Result result, T data, String message) {
        this.result = result;
        this.data = data;
        this.message = message;
    }

    /**
     * Shown to the user as the failure text, e.g. "REQUEST_DATA_INVALID: Not valid password".
     */
    @Override
    public String toString() {
        return message == null ? String.valueOf(result) : result + ": " + message;
    }
}
