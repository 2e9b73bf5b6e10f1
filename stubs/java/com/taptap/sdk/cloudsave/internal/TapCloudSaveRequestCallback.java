// Stand-in for the SDK cloud save module's request callback (the real SDK and its service are not served).
package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

public interface TapCloudSaveRequestCallback {
    void onRequestError(int code, String message);

    void onArchiveListResult(List<ArchiveData> list);

    void onArchiveDataResult(byte[] data);

    void onArchiveCoverResult(byte[] data);

    void onArchiveCreated(ArchiveData data);

    void onArchiveUpdated(ArchiveData data);

    void onArchiveDeleted(ArchiveData data);
}
