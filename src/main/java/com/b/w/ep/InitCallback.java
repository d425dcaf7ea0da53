package com.b.w.ep;

/** Told on the main thread once BWEP.initialize has run. */
public interface InitCallback {
    /**
     * Runs once per BWEP.initialize call, after every init step there has finished.
     */
    void onInitialized();
}
