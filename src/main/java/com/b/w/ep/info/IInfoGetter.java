package com.b.w.ep.info;

/** Refreshes the login state read through CustomLoginInfoGetter. */
public interface IInfoGetter {
    /**
     * CustomLoginInfoGetter reports its defaults, false and 0, until a refresh has run.
     */
    void loginInfoGetter();
}
