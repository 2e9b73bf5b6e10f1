// Stand-in for the SDK cloud save module's archive metadata (the real SDK and its service are not served).
package com.taptap.sdk.cloudsave;

public class ArchiveMetadata {
    final String name;
    final String summary;
    final String extra;
    final long playtime;

    private ArchiveMetadata(Builder b) {
        name = b.name;
        summary = b.summary;
        extra = b.extra;
        playtime = b.playtime;
    }

    public static class Builder {
        private String name = "";
        private String summary = "";
        private String extra = "";
        private long playtime;

        public Builder setName(String name) { this.name = name; return this; }
        public Builder setSummary(String summary) { this.summary = summary; return this; }
        public Builder setExtra(String extra) { this.extra = extra; return this; }
        public Builder setPlaytime(long playtime) { this.playtime = playtime; return this; }
        public ArchiveMetadata build() { return new ArchiveMetadata(this); }
    }
}
