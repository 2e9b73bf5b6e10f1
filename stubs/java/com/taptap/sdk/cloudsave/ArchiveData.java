// Stand-in for the SDK cloud save module's archive record (the real SDK and its service are not served).
package com.taptap.sdk.cloudsave;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveData {
    private final JSONObject json;

    ArchiveData(JSONObject json) {
        this.json = json;
    }

    JSONObject json() { return json; }

    public String getUuid() { return json.optString("uuid"); }
    public String getFileId() { return json.optString("fileId"); }
    public String getName() { return json.optString("name"); }
    public String getSummary() { return json.optString("summary"); }
    public String getExtra() { return json.optString("extra"); }
    public long getModifiedTime() { return json.optLong("modifiedTime"); }
    public long getSaveSize() { return json.optLong("saveSize"); }

    static ArchiveData of(String uuid, String fileId, ArchiveMetadata metadata, long size) throws JSONException {
        return new ArchiveData(new JSONObject()
                .put("uuid", uuid).put("fileId", fileId)
                .put("name", metadata.name).put("summary", metadata.summary)
                .put("extra", metadata.extra).put("playtime", metadata.playtime)
                .put("modifiedTime", System.currentTimeMillis() / 1000).put("saveSize", size));
    }
}
