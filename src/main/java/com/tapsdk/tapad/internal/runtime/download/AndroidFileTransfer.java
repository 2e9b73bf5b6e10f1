/*
 * Downloads one file for a request by trying its URLs in order with bounded retries, and moves the
 * result to the target path only after it validates. run picks the next URL that passes the
 * request's validity check and calls downloadFromUrl. That method hands fresh or checkpointed
 * downloads to a segmented range transfer. Otherwise, or when that transfer falls back, it streams
 * one plain HTTP response into a temp file, sending a Range header when bytes already exist.
 * Pause, cancel and resume arrive from other threads through atomic flags and volatile fields,
 * while lifecycleLock serializes state changes. A worker that starts ends by reporting one of
 * completion, pause, error or cancellation.
 */
package com.tapsdk.tapad.internal.runtime.download;

import com.tapsdk.tapad.FileNameUtils;
import com.tapsdk.tapad.MessageFormatter;
import com.tapsdk.tapad.internal.network.utils.SecureConnectionUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A Runnable that may be run several times across pauses; the workerRunning flag, checked under
 * lifecycleLock, keeps a second concurrent run from doing anything.
 */
final class AndroidFileTransfer implements Runnable {
    /**
     * IDLE before a run and after a resume is prepared, RUNNING while a worker is inside run,
     * PAUSED after a paused run; cancel and requestResume refuse to act on COMPLETED, FAILED and
     * CANCELED.
     */
    public enum State {IDLE, RUNNING, PAUSED, COMPLETED, FAILED, CANCELED}
    private static final String TAG = "AndroidFileTransfer";
    /**
     * Chunk size read from the response stream in the plain, non-segmented download loop.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Redirect hops allowed per connection attempt; the eleventh redirect throws a
     * ProtocolException.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * Gives each instance a distinct id within this process; the id feeds the non-resumable temp
     * suffix and the range owner token.
     */
    private static final AtomicLong TASK_INSTANCE_SEQUENCE = new AtomicLong();
    /**
     * Random per-process value combined with the instance id into the range owner token, so tokens
     * from different processes differ even when their ids match.
     */
    private static final String PROCESS_INSTANCE_TOKEN = UUID.randomUUID().toString();

    /**
     * onCanceled can run on the thread that called cancel when no worker is active; onProgress
     * runs while progressCallbackLock is held.
     */
    public interface Callback {
        void onStart(AndroidFileTransfer transfer);
        void onProgress(AndroidFileTransfer transfer, float progress, long downloadedBytes, long totalBytes, long downloadSpeed);
        void onPaused(AndroidFileTransfer transfer);
        void onComplete(AndroidFileTransfer transfer, File targetFile);
        void onError(AndroidFileTransfer transfer, int errorCode, String errorMessage);
        void onCanceled(AndroidFileTransfer transfer);
    }

    private final AndroidDownloadRequest request;
    /**
     * Index of the URL now being tried; set to the URL count once every URL is exhausted or a
     * reset fails.
     */
    private final AtomicInteger currentUrlIndex;
    /**
     * Bytes counted in the temp file for the current attempt, replaced wholesale when the range
     * transfer reports its accepted offset.
     */
    private final AtomicLong downloadedBytes = new AtomicLong(0);
    /**
     * -1 while the representation length is unknown.
     */
    private volatile long totalBytes = -1;
    /**
     * Resolved again by prepareFiles on every attempt; when the request names no directory, the
     * previous tempFile's parent is reused.
     */
    private File tempFile;
    private File targetFile;
    private File rangeCheckpointFile;
    /**
     * Non-null only while execute runs, so requestStop on another thread can reach the segmented
     * transfer.
     */
    private volatile AndroidRangeTransfer activeRangeTransfer;
    
    private Callback callback;
    
    /**
     * Baseline time and byte count for the speed estimate; the speed is bytes since the baseline
     * per elapsed second.
     */
    private long speedStartTime = 0;
    private long speedStartBytes = 0;
    private volatile long currentSpeed = 0;
    private long lastProgressCallbackTime = 0;
    private final Object progressCallbackLock = new Object();
    
    private volatile State state = State.IDLE;
    /**
     * Set by pause and cleared when a resume is prepared or a run succeeds; both download loops
     * poll it to stop early.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private final long taskInstanceId = TASK_INSTANCE_SEQUENCE.incrementAndGet();
    /**
     * Hex of the instance id, e.g. id 26 gives ".1a", so a non-resumable "app.apk" downloads into
     * "app.apk.1a.tmp".
     */
    private final String nonResumableTempSuffix = "." + Long.toHexString(taskInstanceId);
    /**
     * Guards workerRunning, resumeRequested, pauseCallbackPending and every state transition that
     * depends on them.
     */
    private final Object lifecycleLock = new Object();
    private boolean workerRunning = false;
    /**
     * Remembers a resume that arrived while the worker was still running or the pause callback was
     * still pending.
     */
    private boolean resumeRequested = false;
    /**
     * True from the end of a paused run until completePauseCallbackAndConsumePendingResume is
     * called; requestResume returns false while it is set.
     */
    private boolean pauseCallbackPending = false;
    /**
     * Held so requestStop can interrupt the worker blocked in network I/O.
     */
    private volatile Thread workerThread;
    
    // 错误信息
    private volatile int lastErrorCode = 0;
    private volatile String lastErrorMessage = null;
    /**
     * Makes onStart fire at most once per instance, even across resumes, retries and URL switches.
     */
    private final AtomicBoolean startCallbackFired = new AtomicBoolean(false);

    public AndroidFileTransfer(AndroidDownloadRequest request) {
        this.request = request;
        this.currentUrlIndex = new AtomicInteger(0);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public long getDownloadedBytes() {
        return downloadedBytes.get();
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Returns 0 while the total is unknown or zero; e.g. 512 of 2048 bytes gives 0.25.
     */
    public float getProgress() {
        if (totalBytes <= 0) return 0f;
        return (float) downloadedBytes.get() / totalBytes;
    }

    /**
     * True as soon as pause sets the flag, before the worker has stopped and the state has become
     * PAUSED.
     */
    public boolean isPausedOrPausing() {
        State currentState = state;
        return !canceled.get()
            && (paused.get()
            || currentState == State.PAUSED);
    }

    /**
     * True for IDLE, RUNNING and PAUSED unless cancel has been called.
     */
    public boolean canAttach() {
        State currentState = state;
        return !canceled.get()
            && currentState != State.COMPLETED
            && currentState != State.FAILED
            && currentState != State.CANCELED;
    }

    /**
     * Marks the transfer canceled; a second call, or one after completion or failure, returns at
     * once. With a worker running, that worker reports onCanceled when it exits; otherwise this
     * thread cleans up and reports it.
     */
    public void cancel() {
        boolean shouldNotifyCancel;
        synchronized (lifecycleLock) {
            if (state == State.COMPLETED
                || state == State.FAILED
                || state == State.CANCELED) {
                return;
            }
            canceled.set(true);
            resumeRequested = false;
            state = State.CANCELED;
            // Decided under the lock, so exactly one of this method and the worker's exit path
            // sends onCanceled.
            shouldNotifyCancel = !workerRunning;
        }
        // Runs outside the lock; the interrupt and range stop only make the worker notice the flag
        // sooner.
        requestStop();
        if (!shouldNotifyCancel) {
            return;
        }
        // A non-resumable partial file can never be continued, so it is removed; a resumable one
        // stays on disk.
        if (!request.isResumable()) {
            deleteOrTruncateTempFile();
        }
        Callback currentCallback = callback;
        if (currentCallback != null) {
            currentCallback.onCanceled(this);
        }
    }

    /**
     * Only takes effect while RUNNING; the worker then stops at its next flag check and ends in
     * PAUSED. A pause in any other state is ignored.
     */
    public void pause() {
        boolean shouldRequestStop = false;
        synchronized (lifecycleLock) {
            if (state == State.RUNNING && !canceled.get()) {
                paused.set(true);
                // A resume queued before this pause no longer applies.
                resumeRequested = false;
                shouldRequestStop = true;
            }
        }
        if (shouldRequestStop) {
            requestStop();
        }
    }

    /**
     * Returns true only when the transfer was made ready to run again right now. Otherwise the
     * request is remembered, e.g. while the worker is still stopping, and later consumed by
     * completePauseCallbackAndConsumePendingResume.
     */
    public boolean requestResume() {
        synchronized (lifecycleLock) {
            if (canceled.get()
                || state == State.COMPLETED
                || state == State.FAILED
                || state == State.CANCELED) {
                return false;
            }
            resumeRequested = true;
            if (workerRunning || state != State.PAUSED || pauseCallbackPending) {
                return false;
            }
            prepareResumeLocked();
            return true;
        }
    }

    /**
     * Called once the pause report has been handled; clears the pending flag and returns true if a
     * queued resume was turned into a ready-to-run IDLE state.
     */
    public boolean completePauseCallbackAndConsumePendingResume() {
        synchronized (lifecycleLock) {
            pauseCallbackPending = false;
            if (workerRunning || !resumeRequested || canceled.get()
                || state != State.PAUSED) {
                return false;
            }
            prepareResumeLocked();
            return true;
        }
    }

    /**
     * Does nothing while a worker is running.
     */
    public void discardPartialFile() {
        synchronized (lifecycleLock) {
            if (workerRunning) {
                return;
            }
        }
        deleteOrTruncateTempFile();
    }

    /**
     * Caller must hold lifecycleLock. Setting IDLE lets the next run claim the transfer.
     */
    private void prepareResumeLocked() {
        resumeRequested = false;
        paused.set(false);
        if (!request.isResumable()) {
            // Non-resumable downloads restart from the primary URL with a cleared partial file.
            currentUrlIndex.set(0);
            resetPartialDownloadForMirrorSwitch();
        }
        state = State.IDLE;
    }

    @Override
    public void run() {
        synchronized (lifecycleLock) {
            // A cancel before start, or a second thread calling run, returns without any callback.
            if (canceled.get() || workerRunning) {
                return;
            }
            workerRunning = true;
            workerThread = Thread.currentThread();
            state = State.RUNNING;
        }

        int totalUrls = request.getUrlCount();
        boolean success = false;
        
        // Each pass tries one URL; the loop ends on success, cancel, pause or when the index
        // reaches the URL count.
        while (!success && currentUrlIndex.get() < totalUrls && !canceled.get() && !paused.get()) {
            int urlIndex = currentUrlIndex.get();
            int validIndex = nextValidUrlIndex(urlIndex, totalUrls);
            // Skipping over invalid URLs means the partial data belongs to an earlier URL, so it
            // is cleared; if clearing fails, every URL is treated as used up.
            if (validIndex != urlIndex) {
                currentUrlIndex.set(validIndex);
                if (!resetPartialDownloadForMirrorSwitch()) {
                    currentUrlIndex.set(totalUrls);
                    break;
                }
            }
            if (validIndex >= totalUrls) {
                currentUrlIndex.set(totalUrls);
                break;
            }
            currentUrlIndex.set(validIndex);
            String url = request.getUrl(validIndex);
            
            // Retries the same URL only for codes isTransientFailure accepts and only up to
            // getMaxRetries extra times; e.g. a limit of 2 allows three attempts.
            int retryCount = 0;
            do {
                try {
                    success = downloadFromUrl(url);
                } catch (Exception ignored) {
                }

                if (!success && !canceled.get() && !paused.get()
                    && retryCount < request.getMaxRetries()
                    && isTransientFailure(lastErrorCode)) {
                    retryCount++;
                    // A non-resumable retry must start from byte zero, so its temp file is cleared
                    // first.
                    if (!request.isResumable() && !resetPartialDownloadForMirrorSwitch()) {
                        break;
                    }
                } else {
                    break;
                }
            } while (true);
            
            // A pause leaves the loop at once; a success or cancel re-checks the loop condition,
            // which then exits.
            if (success || canceled.get() || paused.get()) {
                if (paused.get()) {
                    break;
                }
                continue;
            }

            // Moves to the next valid mirror after the current one fails; its data is cleared
            // before that mirror starts.
            int nextUrlIndex = nextValidUrlIndex(validIndex + 1, totalUrls);
            currentUrlIndex.set(nextUrlIndex);
            if (nextUrlIndex < totalUrls && !resetPartialDownloadForMirrorSwitch()) {
                currentUrlIndex.set(totalUrls);
                break;
            }
        }

        boolean shouldNotifyComplete = false;
        boolean shouldNotifyPause = false;
        boolean shouldNotifyError = false;
        boolean shouldNotifyCancel = false;
        boolean shouldDeletePartialFile;
        synchronized (lifecycleLock) {
            workerRunning = false;
            workerThread = null;
            // Cancellation is checked first, so it takes precedence over success, pause and
            // failure.
            if (canceled.get()) {
                pauseCallbackPending = false;
                shouldDeletePartialFile = !request.isResumable();
                state = State.CANCELED;
                shouldNotifyCancel = true;
            } else if (success) {
                shouldDeletePartialFile = false;
                // Drop any resume request that raced with completion.
                resumeRequested = false;
                paused.set(false);
                state = State.COMPLETED;
                shouldNotifyComplete = true;
            } else if (paused.get()) {
                shouldDeletePartialFile = false;
                state = State.PAUSED;
                // Blocks requestResume until the pause report is acknowledged.
                pauseCallbackPending = true;
                shouldNotifyPause = true;
            } else {
                // A resumable single-URL download keeps its temp file after failure for a later
                // attempt; with several URLs or without resume support it is removed.
                shouldDeletePartialFile = totalUrls > 1 || !request.isResumable();
                state = State.FAILED;
                shouldNotifyError = true;
            }
        }
        if (shouldDeletePartialFile) {
            // Done outside the lock since it only touches files and counters.
            resetPartialDownloadForMirrorSwitch();
        }
        
        if (shouldNotifyComplete) {
            Callback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onComplete(this, targetFile);
            }
        } else if (shouldNotifyPause) {
            Callback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onPaused(this);
            }
        } else if (shouldNotifyError) {
            // Falls back to a generic code and message when no attempt recorded an error.
            int errorCode = lastErrorCode != 0 ? lastErrorCode : 1099;
            String errorMessage = lastErrorMessage != null ? lastErrorMessage : "All URLs failed";
            Callback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onError(this, errorCode, errorMessage);
            }
        } else if (shouldNotifyCancel) {
            Callback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onCanceled(this);
            }
        }
    }

    /**
     * Returns true only once the file is validated and committed. Failures record lastErrorCode
     * and lastErrorMessage, while a pause or cancel returns false without changing them.
     */
    private boolean downloadFromUrl(String url) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        RandomAccessFile raf = null;

        try {
            prepareFiles();

            // 检查是否支持断点续传
            long downloadedFromPreviousTask = downloadedBytes.get();

            // Fresh downloads and checkpointed ones go through the segmented range transfer
            if (downloadedFromPreviousTask == 0 || hasRangeCheckpoint()) {
                // Copies fields into locals for the range transfer's constructor and listener.
                AndroidDownloadRequest request = this.request;
                File tempFile = this.tempFile;
                File checkpointFile = rangeCheckpointFile;
                AtomicBoolean paused = this.paused;
                AtomicBoolean canceled = this.canceled;
                // Segment connections use the same redirect and header rules as the plain path.
                AndroidRangeTransfer.ConnectionFactory connectionFactory = this::openConnectionWithRedirects;
                AndroidRangeTransfer.Listener listener = new AndroidRangeTransfer.Listener() {
                    @Override public void onConnected() {
                        fireStartCallbackOnce();
                    }
                    @Override public void onBytesDownloaded(long byteCount) {
                        recordDownloadedBytes(byteCount);
                    }
                    // Reports the offset accepted from a checkpoint and the total, replacing the
                    // counters and restarting the speed window from that offset.
                    @Override public void onPrepared(
                        long acceptedBytes, long acceptedTotalBytes, int resolvedSegments) {
                        downloadedBytes.set(acceptedBytes);
                        totalBytes = acceptedTotalBytes;
                        resetSpeedWindow(acceptedBytes);
                    }
                };
                StringBuilder tokenBuilder = new StringBuilder();
                String instanceHex = Long.toHexString(taskInstanceId);
                // Token takes the form "<process uuid>:<hex instance id>".
                String ownerToken = tokenBuilder.append(PROCESS_INSTANCE_TOKEN)
                    .append(":").append(instanceHex).toString();
                AndroidRangeTransfer transfer = new AndroidRangeTransfer(
                    request, url, tempFile, checkpointFile, paused, canceled,
                    connectionFactory, listener, ownerToken, instanceHex);
                activeRangeTransfer = transfer;
                AndroidRangeTransfer.Result result;
                try {
                    result = transfer.execute();
                } finally {
                    activeRangeTransfer = null;
                }
                AndroidRangeTransfer.Outcome outcome = result.outcome;
                if (outcome == AndroidRangeTransfer.Outcome.COMPLETED) {
                    downloadedBytes.set(result.totalBytes);
                    totalBytes = result.totalBytes;
                    return finishDownloadedCandidate();
                }
                if (outcome == AndroidRangeTransfer.Outcome.INTERRUPTED) {
                    return false;
                }
                if (outcome == AndroidRangeTransfer.Outcome.FAILED) {
                    lastErrorCode = result.errorCode;
                    lastErrorMessage = result.errorMessage;
                    return false;
                }

                // Fall back to a single plain download from the beginning
                transfer.discardPartialState();
                downloadedBytes.set(0);
                totalBytes = -1;
                downloadedFromPreviousTask = 0;
            }

            // 连接
            url.substring(0, Math.min(url.length(), 80));
            // Sends "bytes=N-" only when a partial file exists; the tracker rejects the connection
            // once a pause or cancel is set.
            connection = openConnectionWithRedirects(url,
                downloadedFromPreviousTask > 0 ? "bytes=" + downloadedFromPreviousTask + "-" : null, null,
                ignored -> !paused.get() && !canceled.get());

            if (paused.get() || canceled.get()) {
                return false;
            }

            int responseCode = connection.getResponseCode();

            // onStart fires only after the server has answered with a status code.
            fireStartCallbackOnce();

            // 验证响应码
            if (!AndroidRangeTransfer.hasIdentityEncoding(connection)) {
                lastErrorCode = 1007;
                lastErrorMessage = "Download response used content encoding";
                return false;
            }

            // A 206 must continue exactly where the file ends and run to the last byte; e.g. 1000
            // bytes held of a 5000-byte file requires "bytes 1000-4999/5000" and, if present, a
            // Content-Length of 4000.
            if (responseCode != 200) {
                if (responseCode != 206) {
                    lastErrorCode = 1007;
                    lastErrorMessage = "HTTP error: " + responseCode;
                    return false;
                }
                AndroidRangeTransfer.ContentRange contentRange =
                    AndroidRangeTransfer.parseContentRange(connection.getHeaderField("Content-Range"));
                if (contentRange == null
                    || contentRange.start != downloadedFromPreviousTask
                    || contentRange.end != contentRange.total - 1) {
                    lastErrorCode = 1007;
                    lastErrorMessage = "Mismatched Content-Range for resumed transfer";
                    return false;
                }
                totalBytes = contentRange.total;
                long responseLength = contentLength(connection);
                if (responseLength > 0 && responseLength != totalBytes - downloadedFromPreviousTask) {
                    lastErrorCode = 1007;
                    lastErrorMessage = "Mismatched Content-Length for resumed transfer";
                    return false;
                }
            } else {
                // A 200 carries the whole body, so any earlier bytes are dropped and the file is
                // truncated below.
                downloadedBytes.set(0);
                totalBytes = contentLength(connection);
            }
            // Uses the request's expected size when the server gave no usable length.
            if (totalBytes <= 0 && request.getExpectedSize() > 0) {
                totalBytes = request.getExpectedSize();
            }

            // 获取输入流
            inputStream = connection.getInputStream();

            // 打开临时文件
            raf = new RandomAccessFile(tempFile, "rw");
            if (responseCode == 200) {
                raf.setLength(0);
                raf.seek(0);
            } else {
                raf.seek(downloadedBytes.get());
            }

            // 读取数据
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            resetSpeedWindow(downloadedBytes.get());

            // Flags are checked after each read, and the chunk just read is not written, so the
            // file length keeps matching the counter for a later resume.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (canceled.get()) {
                    return false;
                }
                if (paused.get()) {
                    // 暂停时保留任务，等待下次继续
                    return false;
                }
                raf.write(buffer, 0, bytesRead);
                recordDownloadedBytes(bytesRead);
            }

            // Closed before validation and rename so the whole file is on disk.
            raf.close();
            raf = null;

            // e.g. 4990 bytes received against a declared 5000 counts as a short body and fails
            // here.
            if (totalBytes > 0 && downloadedBytes.get() != totalBytes) {
                lastErrorCode = 1006;
                lastErrorMessage = "Download ended before the declared representation length";
                return false;
            }

            return finishDownloadedCandidate();

        } catch (SocketTimeoutException e) {
            lastErrorCode = 1008;
            lastErrorMessage = e.getMessage();
            return false;
        } catch (IOException e) {
            lastErrorCode = 1006;
            lastErrorMessage = e.getMessage();
            return false;
        } catch (Exception e) {
            lastErrorCode = 1099;
            lastErrorMessage = e.getMessage();
            return false;
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception ignored) {}
            }
            if (raf != null) {
                try { raf.close(); } catch (Exception ignored) {}
            }
            if (connection != null) {
                try { connection.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Resolves the target, temp and checkpoint files inside one canonical directory and throws if
     * a name escapes it, e.g. "../x.apk". Without a configured directory, a previous call must
     * already have set tempFile.
     */
    private void prepareFiles() throws IOException {
        String directory = request.getTargetDirectory();
        File dir;
        if (directory == null || directory.isEmpty()) {
            dir = tempFile != null ? tempFile.getParentFile() : null;
            if (dir == null) {
                throw new IllegalStateException("Target directory not set");
            }
        } else {
            dir = new File(directory);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create target directory");
        }
        File parentDir = dir.getCanonicalFile();
        String fileName = request.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = DownloadUtils.extractFileName(request.getPrimaryUrl());
        }

        targetFile = new File(parentDir, fileName).getCanonicalFile();
        tempFile = new File(parentDir, temporaryFileName(fileName)).getCanonicalFile();
        rangeCheckpointFile = new File(parentDir, tempFile.getName() + ".ranges").getCanonicalFile();
        if (!parentDir.equals(targetFile.getParentFile())
            || !parentDir.equals(tempFile.getParentFile())
            || !parentDir.equals(rangeCheckpointFile.getParentFile())) {
            throw new IOException("Unsafe target file name");
        }

        // For a resumable file the offset is its current length, unless a checkpoint exists; then
        // the range transfer reports the offset through onPrepared.
        if (request.isResumable() && tempFile.exists()) {
            downloadedBytes.set(hasRangeCheckpoint() ? 0 : tempFile.length());
        } else {
            downloadedBytes.set(0);
            if (!deleteOrTruncateTempFile()) {
                throw new IllegalStateException("Unable to clear non-resumable partial download");
            }
        }
    }

    /**
     * Throttles progress reports to one per 200 ms. Speed is computed from the window baseline,
     * e.g. 300000 bytes over 1500 ms gives 200000 bytes per second.
     */
    private void recordDownloadedBytes(long bytes) {
        long downloaded = downloadedBytes.addAndGet(bytes);
        long now = System.currentTimeMillis();
        synchronized (progressCallbackLock) {
            if (now - lastProgressCallbackTime < 200L) {
                return;
            }
            lastProgressCallbackTime = now;
            long timeDelta = now - speedStartTime;
            if (timeDelta > 0) {
                long bytesDelta = downloaded - speedStartBytes;
                currentSpeed = Math.max(0, bytesDelta) * 1000 / timeDelta;
            }
            float progress = totalBytes > 0 ? Math.min(1f, (float) downloaded / totalBytes) : 0f;
            Callback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onProgress(this, progress, downloaded, totalBytes, currentSpeed);
            }
        }
    }

    private void fireStartCallbackOnce() {
        if (callback != null && startCallbackFired.compareAndSet(false, true)) {
            callback.onStart(this);
        }
    }

    /**
     * Renames, or copies and deletes the temp file when rename fails. This runs under
     * lifecycleLock so a pause or cancel cannot land between the flag check and the commit.
     */
    private boolean finishDownloadedCandidate() {
        if (!validateDownloadedCandidate()) {
            return false;
        }
        synchronized (lifecycleLock) {
            if (canceled.get() || paused.get()) {
                return false;
            }
            if (!tempFile.renameTo(targetFile)) {
                if (!DownloadUtils.copyFile(tempFile, targetFile)) {
                    lastErrorCode = 1006;
                    lastErrorMessage = "Failed to commit downloaded file";
                    return false;
                }
                tempFile.delete();
            }
            deleteRangeCheckpoint();
            state = State.COMPLETED;
            return true;
        }
    }

    /**
     * validateFile returns 0 when the file passes; 1005 maps to the MD5 message and any other
     * nonzero result to the size message.
     */
    private boolean validateDownloadedCandidate() {
        int result = DownloadUtils.validateFile(request, tempFile);
        if (result == 0) {
            return true;
        }
        return rejectDownloadedCandidate(
            result,
            result == 1005
                ? "MD5 verification failed"
                : "APK size verification failed");
    }

    /**
     * Records the rejection, resets the counters and clears the file, so the next attempt starts
     * from zero.
     */
    private boolean rejectDownloadedCandidate(int code, String message) {
        lastErrorCode = code;
        lastErrorMessage = message;
        downloadedBytes.set(0);
        totalBytes = -1;
        if (!deleteOrTruncateTempFile()) {
            lastErrorCode = 1006;
            lastErrorMessage = "Failed to remove invalid partial download";
        }
        return false;
    }

    /**
     * Interrupts the worker only when called from another thread, so a worker never interrupts
     * itself.
     */
    private void requestStop() {
        AndroidRangeTransfer transfer = activeRangeTransfer;
        if (transfer != null) {
            transfer.requestStop();
        }
        Thread thread = workerThread;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    /**
     * Follows redirects by hand, up to MAX_REDIRECTS hops. It allows only http and https, refuses
     * to move from https to http, and treats any absolute URL seen twice as a loop.
     */
    private HttpURLConnection openConnectionWithRedirects(
        String url, String range, String ifRange, AndroidRangeTransfer.ConnectionTracker tracker) throws IOException {
        URL currentUrl = new URL(url);
        HashSet<String> visited = new HashSet<>();
        int redirects = 0;
        while (!paused.get() && !canceled.get()) {
            String scheme = currentUrl.getProtocol();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                throw new ProtocolException(MessageFormatter.format("Unsupported download URL scheme: ", scheme));
            }
            if (!visited.add(currentUrl.toExternalForm())) {
                throw new ProtocolException("Download redirect loop");
            }

            HttpURLConnection connection = SecureConnectionUtil.openConnection(currentUrl);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            Map<String, List<String>> configuredHeaders = request.getHeaders();
            if (configuredHeaders != null) {
                for (Map.Entry<String, List<String>> header : configuredHeaders.entrySet()) {
                    // Range, If-Range and Accept-Encoding are set by the transfer itself, so
                    // configured values for them are skipped.
                    if (isTransferControlledHeader(header.getKey())) {
                        continue;
                    }
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
            }
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (range != null && !range.isEmpty()) {
                connection.setRequestProperty("Range", range);
            }
            if (ifRange != null && !ifRange.isEmpty()) {
                connection.setRequestProperty("If-Range", ifRange);
            }
            // The tracker can refuse a connection after a stop request; the connection is closed
            // and the attempt fails as an I/O error.
            if (!tracker.track(connection)) {
                connection.disconnect();
                throw new IOException("Download interrupted");
            }
            connection.connect();
            if (!isRedirect(connection.getResponseCode())) {
                return connection;
            }

            String location = connection.getHeaderField("Location");
            // Drains and closes the redirect response before dropping the connection.
            try { connection.getInputStream().close(); } catch (Exception ignored) {}
            connection.disconnect();
            if (++redirects > MAX_REDIRECTS) {
                throw new ProtocolException("Too many redirects: " + redirects);
            }
            if (location == null || location.isEmpty()) {
                throw new IOException("Redirect without Location header");
            }
            location.substring(0, Math.min(location.length(), 80));
            // A relative Location is resolved against the URL that returned it.
            currentUrl = new URL(currentUrl, location);
            String nextScheme = currentUrl.getProtocol();
            if (!"http".equalsIgnoreCase(nextScheme) && !"https".equalsIgnoreCase(nextScheme)) {
                throw new ProtocolException(MessageFormatter.format("Unsupported download redirect scheme: ", nextScheme));
            }
            if ("https".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(nextScheme)) {
                throw new ProtocolException("Download redirect downgraded transport security");
            }
        }
        // Reached only when a pause or cancel is seen between hops.
        throw new IOException("Download interrupted");
    }

    private static boolean isRedirect(int code) {
        return code == HttpURLConnection.HTTP_MOVED_PERM
            || code == HttpURLConnection.HTTP_MOVED_TEMP
            || code == HttpURLConnection.HTTP_SEE_OTHER
            || code == 307 || code == 308;
    }

    /**
     * Returns the first index at or after start that is valid at the current second, or totalUrls
     * if none is; a negative start is treated as 0.
     */
    private int nextValidUrlIndex(int start, int totalUrls) {
        for (int index = Math.max(0, start); index < totalUrls; index++) {
            long checkedAtSeconds = System.currentTimeMillis() / 1000L;
            if (request.isUrlValidAt(index, checkedAtSeconds)) {
                return index;
            }
        }
        return totalUrls;
    }

    private static boolean isTransientFailure(int code) {
        return code == 1008
            || code == 1006
            || code == 1099;
    }

    private static boolean isTransferControlledHeader(String name) {
        return name != null && ("Range".equalsIgnoreCase(name)
            || "If-Range".equalsIgnoreCase(name)
            || "Accept-Encoding".equalsIgnoreCase(name));
    }

    /**
     * A leftover ".new" replacement file also counts as a checkpoint.
     */
    private boolean hasRangeCheckpoint() {
        return rangeCheckpointFile != null
            && (rangeCheckpointFile.isFile() || new File(rangeCheckpointFile.getPath() + ".new").isFile());
    }

    /**
     * Returns -1 when the header is missing, blank or not a number.
     */
    private static long contentLength(HttpURLConnection connection) {
        String header = connection.getHeaderField("Content-Length");
        if (header == null || header.trim().isEmpty()) {
            return -1L;
        }
        try {
            return Long.parseLong(header.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * The resumable name depends only on the file name, so a later instance finds the same partial
     * file; the non-resumable name is unique to this instance.
     */
    private String temporaryFileName(String fileName) {
        return request.isResumable()
            ? FileNameUtils.withSuffix(fileName, ".tmp")
            : fileName + nonResumableTempSuffix + ".tmp";
    }

    /**
     * Removes the checkpoint, then deletes the temp file, truncating it to zero length if delete
     * fails. Returns true when no stale bytes remain.
     */
    private boolean deleteOrTruncateTempFile() {
        deleteRangeCheckpoint();
        if (tempFile == null || !tempFile.exists() || tempFile.delete()) {
            return true;
        }
        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
            raf.setLength(0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void deleteRangeCheckpoint() {
        if (rangeCheckpointFile == null) {
            return;
        }
        if (rangeCheckpointFile.exists()) {
            rangeCheckpointFile.delete();
        }
        File replacement = new File(rangeCheckpointFile.getPath() + ".new");
        if (replacement.exists()) {
            replacement.delete();
        }
    }

    /**
     * Clears counters, speed window and partial data before another URL or a fresh attempt;
     * returns false with an error recorded if the file could not be cleared.
     */
    private boolean resetPartialDownloadForMirrorSwitch() {
        downloadedBytes.set(0);
        totalBytes = -1;
        currentSpeed = 0;
        speedStartTime = 0;
        speedStartBytes = 0;
        lastProgressCallbackTime = 0;
        if (!deleteOrTruncateTempFile()) {
            lastErrorCode = 1006;
            lastErrorMessage = "Failed to reset partial download before mirror fallback";
            return false;
        }
        return true;
    }

    /**
     * Restarts speed measurement from the given byte count and lets the next progress report fire
     * at once.
     */
    private void resetSpeedWindow(long baseline) {
        synchronized (progressCallbackLock) {
            speedStartTime = System.currentTimeMillis();
            speedStartBytes = baseline;
            lastProgressCallbackTime = 0;
            currentSpeed = 0;
        }
    }
}
