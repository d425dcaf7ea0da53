package com.anythink.core.api;

/**
 * Stand-in for the TopOn SDK's ATAdStatusInfo: not the real SDK; ready state and the top ad's info.
 */
public class ATAdStatusInfo {
    private final boolean ready;
    private final ATAdInfo topAdInfo;

    public ATAdStatusInfo(boolean ready, ATAdInfo topAdInfo) {
        this.ready = ready;
        this.topAdInfo = topAdInfo;
    }

    public boolean isReady() {
        return ready;
    }

    public ATAdInfo getATTopAdInfo() {
        return topAdInfo;
    }

    @Override
    public String toString() {
        return "ATAdStatusInfo{ready=" + ready + ", top=" + topAdInfo + "}";
    }
}
