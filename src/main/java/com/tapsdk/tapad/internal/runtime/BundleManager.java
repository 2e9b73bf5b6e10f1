/*
 * Picks and loads one bundle's bytes through a caller-supplied Loader, keeping the slot files and
 * the registry's version records consistent across interrupted runs. The normal install path takes
 * an exclusive slot lock and moves any legacy file into a slot. It then settles a promotion or
 * activation attempt left by an earlier run. After that it tries the staged candidate, the
 * recorded current slot, the previous slot and finally the embedded asset, stopping at the first
 * that loads. A candidate is marked as an activation attempt before loading and as a pending
 * promotion after loading, so an interruption at either point is resolved on the next run. Failed
 * versions are recorded in the registry and skipped later, and every load attempt's outcome is
 * reported as a telemetry fact.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFileHeader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleSlotFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Activation transaction owner for a single bundle: a staged candidate is promoted after it loads,
 * otherwise the recorded current, previous and embedded baseline bundles are tried in turn.
 */
final class BundleManager {
    /**
     * Returns true only when the bytes were accepted. securityFloor is the registry floor (0 for
     * the previous slot and the embedded asset), and source is one of the SOURCE_ constants.
     */
    public interface Loader {
        boolean load(byte[] bundle, long securityFloor, int source);
    }

    static final int SOURCE_EMBEDDED = 1;
    static final int SOURCE_DOWNLOADED = 2;
    static final int SOURCE_CANDIDATE = 3;
    static final int SOURCE_CURRENT = 4;
    static final int SOURCE_PREVIOUS = 5;
    private static final String ASSET_DIR = "dirichlet/bundles";
    private static final String TAG = "BundleManager";
    /**
     * The version code is read as 8 little-endian bytes starting right after this 80-byte header,
     * so bytes shorter than 88 yield version 0.
     */
    private static final int BUNDLE_HEADER_SIZE = 80;
    private static final int OFF_BUNDLE_VERSION_CODE = 80;
    /**
     * This 16 MiB cap applies both to a file's reported length and to the bytes actually read.
     */
    private static final int MAX_BUNDLE_BYTES = 16 * 1024 * 1024;

    private final Context context;
    private final String bundleId;
    private final BundleRegistry registry;
    private final BundleSlotFiles slots;

    public BundleManager(Context context, String bundleId) {
        this.context = context.getApplicationContext();
        this.bundleId = bundleId;
        registry = BundleRegistry.get(this.context);
        slots = new BundleSlotFiles(this.context, bundleId);
    }

    /**
     * Loads this bundle as one activation transaction. A valid downloaded candidate is promoted only
     * after the native engine successfully loads it; otherwise activation falls back to the
     * recorded current slot, the previous slot and then the embedded baseline.
     */
    public boolean install(Loader loader) {
        return install(loader, false, false);
    }

    /** Activates either the embedded baseline (discarding external slots) or the recorded external bundle. */
    public boolean install(Loader loader, boolean forceBaseline) {
        return install(loader, forceBaseline, false);
    }

    /** Activates the embedded baseline when forced or recovering, otherwise the external bundle chain. */
    public boolean install(Loader loader, boolean forceBaseline, boolean recoveryBaseline) {
        // A forced baseline wipes the external slots first, so a later normal install cannot pick
        // the discarded bundle up again. A recovery baseline leaves the slots untouched.
        if (forceBaseline) {
            discardCacheAndStaged();
            return installEmbedded(loader, "forced_baseline");
        }
        if (recoveryBaseline) return installEmbedded(loader, "recovery_baseline");
        try {
            return slots.withExclusiveLock(() -> installExternalOrBaseline(loader));
        } catch (IOException exception) {
            // If the slot lock cannot be taken, the embedded asset still gets a chance to load.
            return installEmbedded(loader, "slot_lock_failed_baseline");
        }
    }

    /**
     * Tries only the staged candidate under the slot lock, with no fallback. Returns false on a
     * null loader, a lock failure or a rejected candidate.
     */
    public boolean activateCandidate(Loader loader) {
        if (loader == null) return false;
        try {
            return slots.withExclusiveLock(() -> installCandidate(loader));
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Reloads the recorded current slot under the lock with the registry floor. Legacy migration
     * and interrupted-activation recovery are not run here.
     */
    public boolean activateCurrent(Loader loader) {
        if (loader == null) return false;
        try {
            return slots.withExclusiveLock(() -> installRecordedSlot(loader, slots.current(),
                registry.getCurrentBundleVersionCode(bundleId), registry.getFloor(bundleId),
                SOURCE_CURRENT, "current"));
        } catch (IOException exception) {
            return false;
        }
    }

    public void discardCache() {
        try {
            // Removes the slot files and their registry entries together under the lock. An
            // IOException from the lock is swallowed, which leaves both untouched.
            slots.withExclusiveLock(() -> {
                slots.discardExternalSlots();
                registry.clearExternalSlots(bundleId);
                return null;
            });
        } catch (IOException ignored) {}
    }

    public void discardCacheAndStaged() {
        discardCache();
    }

    public File cacheFile() {
        return slots.candidate();
    }

    public File currentFile() {
        return slots.current();
    }

    public File previousFile() {
        return slots.previous();
    }

    private boolean installExternalOrBaseline(Loader loader) {
        // Order matters: migration may create the candidate or current slot, and recovery may
        // promote, restore or discard slots before the chain below reads them.
        migrateLegacyCache();
        recoverInterruptedActivation();
        if (installCandidate(loader)) return true;
        if (installRecordedSlot(loader, slots.current(),
            registry.getCurrentBundleVersionCode(bundleId), registry.getFloor(bundleId),
            SOURCE_CURRENT, "current")) return true;
        if (installRecordedSlot(loader, slots.previous(),
            registry.getPreviousBundleVersionCode(bundleId), 0L, SOURCE_PREVIOUS, "previous")) return true;
        return installEmbedded(loader, "baseline");
    }

    private boolean installCandidate(Loader loader) {
        File candidate = slots.candidate();
        if (!candidate.isFile()) return false;
        long stagedVersion = registry.getStagedBundleVersionCode(bundleId);
        long candidateVersion = versionOf(candidate);
        // The candidate must match the staged record exactly, reach the floor and be newer than
        // current. For example, staged 12, header 12, floor 10 and current 11 passes, while
        // current 12 or header 13 rejects it.
        if (stagedVersion <= 0L || candidateVersion != stagedVersion
            || candidateVersion < registry.getFloor(bundleId)
            || candidateVersion <= registry.getCurrentBundleVersionCode(bundleId)) {
            rejectCandidate(candidateVersion > 0L ? candidateVersion : stagedVersion,
                candidate, "unowned_or_mismatched");
            return false;
        }
        // A version already recorded as failed is dropped quietly, without another failure record
        // or telemetry.
        if (registry.isFailed(bundleId, candidateVersion)) {
            slots.discardCandidate();
            registry.clearStaged(bundleId);
            return false;
        }
        byte[] bytes = readFile(candidate);
        // The attempt marker is written before loading, so if a run ends inside the loader,
        // recoverInterruptedActivation turns the leftover marker into a failure on the next run.
        if (bytes == null || !registry.beginActivationAttempt(bundleId, candidateVersion)) {
            rejectCandidate(candidateVersion, candidate, "activation_marker_failed");
            return false;
        }
        if (!loader.load(bytes, registry.getFloor(bundleId), SOURCE_CANDIDATE)) {
            rejectCandidate(candidateVersion, candidate, "native_preflight_failed");
            return false;
        }
        long oldVersion = versionOf(slots.current());
        // oldVersion is captured before promoteCandidate rearranges the slot files.
        if (!registry.beginPromotion(bundleId, candidateVersion, oldVersion)) {
            // The candidate is already loaded; keep it active even though the promotion marker
            // could not be written.
            emitInstall(true, "candidate_uncommitted", bytes.length, candidateVersion, null);
            return true;
        }
        // If promoteCandidate returns false, completePromotion is skipped and the written
        // promotion marker is left for recoverInterruptedActivation; the loaded bundle is still
        // recorded as selected.
        if (slots.promoteCandidate()) {
            long recordedOld = versionOf(slots.previous());
            registry.completePromotion(bundleId, candidateVersion, recordedOld);
        }
        registry.recordSelected(bundleId, candidateVersion);
        emitInstall(true, "candidate", bytes.length, candidateVersion, null);
        return true;
    }

    private boolean installRecordedSlot(Loader loader, File file, long expectedVersion,
                                        long floor, int source, String label) {
        // A slot with no recorded version or no file is skipped silently, without marking anything
        // failed.
        if (expectedVersion <= 0L || !file.isFile()) return false;
        long fileVersion = versionOf(file);
        // A header that disagrees with the registry marks the recorded version failed and reports
        // slot_header_mismatch.
        if (fileVersion != expectedVersion) {
            registry.recordFailed(bundleId, expectedVersion);
            emitInstall(false, label, safeLength(file), expectedVersion, "slot_header_mismatch");
            return false;
        }
        if (registry.isFailed(bundleId, expectedVersion)) return false;
        byte[] bytes = readFile(file);
        // An unreadable, empty or oversized file fails without being marked failed.
        if (bytes == null) return false;
        if (!loader.load(bytes, floor, source)) {
            registry.recordFailed(bundleId, expectedVersion);
            emitInstall(false, label, bytes.length, expectedVersion, "native_preflight_failed");
            return false;
        }
        registry.recordSelected(bundleId, expectedVersion);
        emitInstall(true, label, bytes.length, expectedVersion, null);
        return true;
    }

    private boolean installEmbedded(Loader loader, String reason) {
        byte[] bytes = readEmbedded();
        if (bytes == null) return false;
        // The embedded asset is loaded with floor 0 and is never marked failed, since it is the
        // last fallback.
        if (!loader.load(bytes, 0L, SOURCE_EMBEDDED)) {
            emitInstall(false, reason, bytes.length, 0L, "native_preflight_failed");
            return false;
        }
        // The version comes from the asset's own header, so an asset shorter than 88 bytes is
        // recorded as selected with version 0.
        long version = versionOf(bytes);
        registry.recordSelected(bundleId, version);
        emitInstall(true, reason, bytes.length, version, null);
        return true;
    }

    private byte[] readEmbedded() {
        // For example, bundleId core resolves to the asset dirichlet/bundles/core.drch.
        String assetPath = ASSET_DIR + '/' + bundleId + ".drch";
        try (InputStream input = context.getAssets().open(assetPath)) {
            return readAll(input);
        } catch (IOException exception) {
            // No usable embedded baseline asset.
            return null;
        }
    }

    private byte[] readFile(File file) {
        // The size checks run before opening the file, and readAll enforces the cap again on the
        // bytes actually read.
        if (file == null || !file.isFile() || file.length() <= 0L
            || file.length() > MAX_BUNDLE_BYTES) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            return readAll(input);
        } catch (IOException exception) {
            return null;
        }
    }

    private void migrateLegacyCache() {
        File legacy = slots.legacy();
        // Runs only when the legacy file exists and neither current nor candidate does, so it
        // never overwrites a slot.
        if (!legacy.isFile() || slots.current().exists() || slots.candidate().exists()) return;
        long version = versionOf(legacy);
        if (version <= 0L) {
            legacy.delete();
            return;
        }
        if (registry.getStagedBundleVersionCode(bundleId) == version) {
            slots.moveLegacyTo(slots.candidate());
            return;
        }
        long currentVersion = registry.getCurrentBundleVersionCode(bundleId);
        // Falls back to the active version when no current version is recorded.
        if (currentVersion <= 0L) currentVersion = registry.getActiveBundleVersionCode(bundleId);
        // A legacy file matching the current or active version, or the floor, becomes the current
        // slot. Anything else is staged as a candidate, which installCandidate then checks in the
        // same pass.
        if (currentVersion == version || registry.getFloor(bundleId) == version) {
            if (slots.moveLegacyTo(slots.current())) {
                registry.recordLegacyCurrent(bundleId, version);
            }
        } else if (slots.moveLegacyTo(slots.candidate())) {
            registry.recordStaged(bundleId, version);
        }
    }

    private void rejectCandidate(long version, File candidate, String reason) {
        // The length is taken before the candidate is deleted.
        int bytes = safeLength(candidate);
        // A version of 0 means neither the header nor the staged record supplied one, so nothing
        // is marked failed. The candidate and its staged and attempt records are still cleared.
        if (version > 0L) registry.recordFailed(bundleId, version);
        slots.discardCandidate();
        registry.clearStaged(bundleId);
        registry.clearActivationAttempt(bundleId);
        emitInstall(false, "candidate", bytes, version, reason);
    }

    private void recoverInterruptedActivation() {
        long pending = registry.getPromotionVersion(bundleId);
        // A pending promotion is settled in this order: current already holds the new version; or
        // the candidate can still be promoted; or the old current is restored from previous;
        // otherwise the new version is marked failed.
        if (pending > 0L) {
            long oldVersion = registry.getPromotionOldCurrentVersion(bundleId);
            long currentVersion = versionOf(slots.current());
            if (currentVersion == pending) {
                registry.completePromotion(bundleId, pending, versionOf(slots.previous()));
            } else if (versionOf(slots.candidate()) == pending && slots.promoteCandidate()) {
                registry.completePromotion(bundleId, pending, versionOf(slots.previous()));
            } else if (currentVersion <= 0L && oldVersion > 0L
                && versionOf(slots.previous()) == oldVersion && slots.restorePreviousToCurrent()) {
                registry.abortPromotionToCurrent(bundleId, pending, oldVersion);
                slots.discardCandidate();
            } else {
                registry.recordFailed(bundleId, pending);
                slots.discardCandidate();
            }
            // Returning here skips the activation-attempt check for this run.
            return;
        }

        long attemptedCandidate = registry.getActivationAttemptVersion(bundleId);
        if (attemptedCandidate > 0L) {
            // An activation attempt left over from an earlier run counts as a failure.
            registry.recordFailed(bundleId, attemptedCandidate);
            // The candidate is deleted only while its header still shows the attempted version, so
            // a different candidate staged since then is kept.
            if (versionOf(slots.candidate()) == attemptedCandidate) slots.discardCandidate();
        }
    }

    private static int safeLength(File file) {
        // Clamps the length into int range; a null file gives 0, and a 3 GiB file gives
        // Integer.MAX_VALUE.
        return file == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.max(0L, file.length()));
    }

    private static long versionOf(File file) {
        return BundleFileHeader.readBundleVersionCode(file);
    }

    private static long versionOf(byte[] bytes) {
        if (bytes == null || bytes.length < BUNDLE_HEADER_SIZE + 8) return 0L;
        long value = 0L;
        for (int index = 0; index < 8; index++) {
            // Bytes 80 to 87 are combined little-endian: 0C 00 00 00 00 00 00 00 gives 12. A value
            // with the top bit set comes out negative and becomes 0.
            value |= ((long) bytes[OFF_BUNDLE_VERSION_CODE + index] & 0xffL) << (index * 8);
        }
        return value > 0L ? value : 0L;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Throws once the total would exceed 16 MiB, and both callers turn the IOException
            // into null.
            if (output.size() + read > MAX_BUNDLE_BYTES) throw new IOException("bundle exceeds host limit");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private void emitInstall(boolean success, String source, int bytes,
                             long version, String reason) {
        // Telemetry failures are swallowed so reporting never changes an install result.
        try {
            HashMap<String, Object> fields = new HashMap<>();
            fields.put("bundle_id", bundleId);
            // The version is sent as a double, and success and failure go out under different fact
            // codes.
            fields.put("bundle_version_code", (double) version);
            fields.put("source", source);
            fields.put("bytes", bytes);
            if (reason != null) fields.put("reason", reason);
            AdnTelemetryHost.reportFact(success ? 15 : 16, fields);
        } catch (Throwable ignored) {
        }
    }
}
