package com.b.w.ep.ad;

/** Ad action reported to the EP backend. */
public enum ActionType {
    /**
     * Adding constants at the end keeps ordinal() values, while reordering changes them.
     */
    LOAD, LOADED, SHOW, CLICK
}
