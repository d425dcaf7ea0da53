package com.obravan;

/**
 * A result code with optional data, e.g. a finished download (1, path) or a failure (-code, null).
 */
public interface ISimpleEventListener {
    /**
     * Negative codes mark failures, and data may then be null.
     */
    void onEvent(int code, String data);
}
