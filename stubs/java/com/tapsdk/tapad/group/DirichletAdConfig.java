// Stand-in for the ad network SDK's init config (the ad network is not rebuilt): the values given.
package com.tapsdk.tapad.group;

public final class DirichletAdConfig {
    public long mediaId;
    public String mediaName, mediaKey;
    public boolean debug;
    public DirichletAdCustomController controller = new DirichletAdCustomController();

    public static final class Builder {
        private final DirichletAdConfig c = new DirichletAdConfig();

        public Builder withMediaId(long id) {
            c.mediaId = id;
            return this;
        }

        public Builder withMediaName(String name) {
            c.mediaName = name;
            return this;
        }

        public Builder withMediaKey(String key) {
            c.mediaKey = key;
            return this;
        }

        public Builder enableDebug(boolean on) {
            c.debug = on;
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController controller) {
            c.controller = controller;
            return this;
        }

        public DirichletAdConfig build() {
            return c;
        }
    }
}
