package com.b.w.ep;

/**
 * EP SDK settings: backend host (base of host-relative request URLs), debug flag, channel and
 * whether the OAID may be read.
 */
public class EPConfig {
    private final String host;
    private final boolean debug;
    private final String channel;
    private final boolean privacyOAID;

    private EPConfig(Builder builder) {
        host = builder.host;
        debug = builder.debug;
        channel = builder.channel;
        privacyOAID = builder.privacyOAID;
    }

    public String getHost() {
        return host;
    }

    public boolean isDebug() {
        return debug;
    }

    /** No builder member sets it: callers fall back to the context package name. */
    public String getPkgName() {
        return null;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isPrivacyOAID() {
        return privacyOAID;
    }

    /**
     * Host and channel start empty and stay non-null even when set to null. debug and privacyOAID
     * start false.
     */
    public static class Builder {
        private String host = "";
        private boolean debug;
        private String channel = "";
        private boolean privacyOAID;

        public Builder setHost(String host) {
            // null is stored as "", so getHost never returns null.
            this.host = host == null ? "" : host;
            return this;
        }

        public Builder setIsDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel == null ? "" : channel;
            return this;
        }

        public Builder setPrivacyOAID(boolean privacyOAID) {
            this.privacyOAID = privacyOAID;
            return this;
        }

        /**
         * Values are copied into final fields, so later setter calls on this builder do not change
         * configs already built.
         */
        public EPConfig build() {
            return new EPConfig(this);
        }
    }
}
