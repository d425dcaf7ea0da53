package com.obravan.app;

/**
 * Answer of an exit request: onExit when the game may quit, onCancel when it stays.
 */
public interface IExitCallback {
    /**
     * The base provider always passes false.
     */
    void onExit(boolean channelWillHandle);

    void onCancel();
}
