// Stand-in for the ad network SDK's init config (the ad network is not rebuilt): the stand-in's init
// reads none of the values given.
package com.tapsdk.tapad.group;

public final class DirichletAdConfig {
    public static final class Builder {
        public Builder withMediaId(long id) {
            return this;
        }

        public Builder withMediaName(String name) {
            return this;
        }

        public Builder withMediaKey(String key) {
            return this;
        }

        public Builder enableDebug(boolean on) {
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController controller) {
            return this;
        }

        public DirichletAdConfig build() {
            return new DirichletAdConfig();
        }
    }
}
