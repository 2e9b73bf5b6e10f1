/*
 * Detects shake and twist gestures from accelerometer and rotation-vector samples and reports each
 * one to DirichletRuntime as a trigger code for a stored callback id. configureFromJson sets
 * per-axis enable flags and thresholds and must run before start, because with no axis enabled
 * start registers nothing and returns false. onSensorChanged applies the privacy check, a warmup
 * and a cooldown gate, then sends each event to onAccelSample or onOrientationSample, which share
 * per-axis history and rotation extents. A trigger clears that detector state but keeps the
 * cooldown, while resetDetector clears everything. With the no-argument constructor, callers feed
 * samples straight into the two public sample methods.
 */
package com.tapsdk.tapad.internal.runtime.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.json.JSONObject;

/**
 * Both sensor kinds share this one listener, so stop unregisters them together.
 */
public class ShakeManager implements SensorEventListener {
    private static final String TAG = "ShakeManager";

    /**
     * Codes returned by the sample methods and passed to the callback; 0 means no gesture.
     */
    private static final int TRIGGER_X_SPEED = 1;
    private static final int TRIGGER_Y_SPEED = 2;
    private static final int TRIGGER_Z_SPEED = 3;
    private static final int TRIGGER_X_DEGREE = 4;
    private static final int TRIGGER_Y_DEGREE = 5;
    private static final int TRIGGER_Z_DEGREE = 6;

    /**
     * Speed thresholds are clamped to 5..1000 and compared against the change between accepted
     * samples times SPEED_AMPLIFY, so a 2.5 m/s² jump scores 25.
     */
    private static final float MIN_SPEED_THRESHOLD = 5f;
    private static final float MAX_SPEED_THRESHOLD = 1000f;
    private static final float SPEED_AMPLIFY = 10f;
    private static final int MIN_DEGREE_THRESHOLD = 5;
    private static final int MAX_DEGREE_THRESHOLD = 360;

    /**
     * Accelerometer samples arriving less than 50 ms after the last accepted one are dropped.
     */
    private static final long UPDATE_INTERVAL_MS = 50L;

    /**
     * History keeps the last 8 deltas. A reversal needs at least 3 recent strong ones inside a 400
     * ms window. A rotation gesture must finish within 3 s of its baseline. The 0.5 fraction is
     * used by both detectors.
     */
    private static final int SHAKE_HISTORY_SIZE = 8;
    private static final int MIN_CONTINUOUS = 3;
    private static final long ACCEL_WINDOW_MS = UPDATE_INTERVAL_MS * 8;
    private static final long ROTATION_WINDOW_MS = 3000L;
    private static final float ROTATION_REVERSAL_FRACTION = 0.5f;

    /**
     * Events are ignored for 3 s after a trigger and for 500 ms after the first event following a
     * reset.
     */
    private static final long TRIGGER_COOLDOWN_MS = 3000L;
    private static final long WARMUP_MS = 500L;

    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;
    private Sensor mRotationVectorSensor;

    private boolean mAccelRegistered = false;
    private boolean mRotationRegistered = false;
    private boolean mStarted = false;

    private boolean mSpeedX;
    private boolean mSpeedY;
    private boolean mSpeedZ;
    private boolean mSpeedAnyEnabled = false;
    private float mSpeedThresholdX;
    private float mSpeedThresholdY;
    private float mSpeedThresholdZ;

    private boolean mDegreeX;
    private boolean mDegreeY;
    private boolean mDegreeZ;
    private boolean mDegreeAnyEnabled = false;
    private int mDegreeThresholdX;
    private int mDegreeThresholdY;
    private int mDegreeThresholdZ;

    private int mCallbackId = -1;

    /**
     * -1 marks "not set", so neither gate applies.
     */
    private long mLastTriggerMs = -1L;
    private long mActivatedAtMs = -1L;

    private boolean mAccelFirst = true;
    private float mLastX;
    private float mLastY;
    private float mLastZ;
    private long mLastAccelUpdateMs;
    /**
     * One row per axis; column i holds an amplified delta, and mShakeHistoryStartMs[i] holds the
     * time of the sample that delta started from.
     */
    private final float[][] mShakeHistory = new float[3][SHAKE_HISTORY_SIZE];
    private final long[] mShakeHistoryStartMs = new long[SHAKE_HISTORY_SIZE];
    private int mShakeHistoryLength;

    private boolean mRotationFirst = true;
    /**
     * Per-axis unwrapped position relative to the baseline, its extremes, and the locked direction
     * (+1, -1 or 0 while undecided).
     */
    private final float[] mLastOrientation = new float[3];
    private final float[] mRotationPosition = new float[3];
    private final float[] mRotationMin = new float[3];
    private final float[] mRotationMax = new float[3];
    private final int[] mRotationDirection = new int[3];
    private long mRotationStartMs;

    /**
     * Scratch buffers refilled on every rotation event.
     */
    private final float[] mRotationMatrix = new float[16];
    private final float[] mOrientation = new float[3];

    /**
     * Both start at MEDIUM, so the first reported accuracy other than MEDIUM resets the detector.
     */
    private int mAccelAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    private int mRotationAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    /**
     * Sensors are looked up only when the privacy policy allows it; otherwise mSensorManager stays
     * null and start returns false.
     */
    public ShakeManager(Context context) {
        if (AndroidPrivacyPolicy.allowsSensor()) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }
        }
    }

    // Detector without sensor access; samples are fed in directly.
    public ShakeManager() {
    }

    /**
     * Enable keys count only when their value is exactly 1. If the JSON cannot be parsed, every
     * axis stays disabled with thresholds 250 and 45.
     */
    public void configureFromJson(String paramsJson, int callbackId) {
        boolean xSpeedEnable = false, ySpeedEnable = false, zSpeedEnable = false;
        float xSpeed = 250f, ySpeed = 250f, zSpeed = 250f;
        boolean xDegreeEnable = false, yDegreeEnable = false, zDegreeEnable = false;
        int xDegree = 45, yDegree = 45, zDegree = 45;

        try {
            JSONObject json = new JSONObject(paramsJson);
            xSpeedEnable = json.optInt("x_speed_enable", 0) == 1;
            ySpeedEnable = json.optInt("y_speed_enable", 0) == 1;
            zSpeedEnable = json.optInt("z_speed_enable", 0) == 1;
            xSpeed = (float) json.optDouble("x_speed", 250);
            ySpeed = (float) json.optDouble("y_speed", 250);
            zSpeed = (float) json.optDouble("z_speed", 250);

            xDegreeEnable = json.optInt("x_degree_enable", 0) == 1;
            yDegreeEnable = json.optInt("y_degree_enable", 0) == 1;
            zDegreeEnable = json.optInt("z_degree_enable", 0) == 1;
            xDegree = json.optInt("x_degree", 45);
            yDegree = json.optInt("y_degree", 45);
            zDegree = json.optInt("z_degree", 45);
        } catch (Exception e) {
            // invalid config: keep the defaults
        }

        // These flags decide which sensors start registers.
        mSpeedAnyEnabled = xSpeedEnable || ySpeedEnable || zSpeedEnable;
        mDegreeAnyEnabled = xDegreeEnable || yDegreeEnable || zDegreeEnable;

        mSpeedX = xSpeedEnable;
        mSpeedY = ySpeedEnable;
        mSpeedZ = zSpeedEnable;
        // Out-of-range values are pulled to the bounds, for example 2000 becomes 1000 and 0
        // becomes 5.
        mSpeedThresholdX = clamp(xSpeed, MIN_SPEED_THRESHOLD, MAX_SPEED_THRESHOLD);
        mSpeedThresholdY = clamp(ySpeed, MIN_SPEED_THRESHOLD, MAX_SPEED_THRESHOLD);
        mSpeedThresholdZ = clamp(zSpeed, MIN_SPEED_THRESHOLD, MAX_SPEED_THRESHOLD);

        mDegreeX = xDegreeEnable;
        mDegreeY = yDegreeEnable;
        mDegreeZ = zDegreeEnable;
        mDegreeThresholdX = clamp(xDegree, MIN_DEGREE_THRESHOLD, MAX_DEGREE_THRESHOLD);
        mDegreeThresholdY = clamp(yDegree, MIN_DEGREE_THRESHOLD, MAX_DEGREE_THRESHOLD);
        mDegreeThresholdZ = clamp(zDegree, MIN_DEGREE_THRESHOLD, MAX_DEGREE_THRESHOLD);

        mCallbackId = callbackId;

        // Clears cooldown and warmup too, so a new config starts without gating.
        resetDetector();
    }

    /**
     * An already started manager returns true without registering again, so enable flags changed
     * later add sensors only after stop and start. Returns true when at least one registration
     * succeeded.
     */
    public boolean start() {
        if (!AndroidPrivacyPolicy.allowsSensor()) {
            stop();
            return false;
        }
        if (mStarted) return true;
        if (mSensorManager == null) return false;
        boolean ok = false;
        if (mSpeedAnyEnabled && mAccelerometerSensor != null) {
            mAccelRegistered = mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
            ok = mAccelRegistered;
        }
        if (mDegreeAnyEnabled && mRotationVectorSensor != null) {
            mRotationRegistered = mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
            ok = ok || mRotationRegistered;
        }
        if (ok) {
            // Reset first, so the first samples after a restart only seed the baselines.
            resetDetector();
            mStarted = true;
        }
        return mStarted;
    }

    /**
     * Detector state is kept here; the next successful start resets it.
     */
    public void stop() {
        if (!mStarted) return;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mAccelRegistered = false;
        mRotationRegistered = false;
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void reset() {
        resetDetector();
    }

    /**
     * Same as stop; the sensor lookups are kept, so start can be called again.
     */
    public void release() {
        stop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!AndroidPrivacyPolicy.allowsSensor()) {
            stop();
            return;
        }
        if (!mStarted || event == null || event.sensor == null) return;
        long now = System.currentTimeMillis();
        // Must run before isGated. The first event after a reset opens the warmup, and gated
        // events are not used even to seed baselines.
        beginWarmup(now);
        if (isGated(now)) return;

        int triggerType = 0;
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            final float[] values = event.values;
            if (values.length >= 3) {
                triggerType = onAccelSample(values[0], values[1], values[2], now);
            }
        } else if (type == Sensor.TYPE_ROTATION_VECTOR) {
            // getOrientation yields azimuth, pitch and roll in radians. Pitch becomes X, roll
            // becomes Y and azimuth becomes Z.
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            SensorManager.getOrientation(mRotationMatrix, mOrientation);
            triggerType = onOrientationSample(
                    (float) Math.toDegrees(mOrientation[1]),
                    (float) Math.toDegrees(mOrientation[2]),
                    (float) Math.toDegrees(mOrientation[0]),
                    now
            );
        }

        // With a negative callback id, a detected gesture is neither recorded nor reported, so no
        // cooldown starts and the detector state is kept.
        if (triggerType != 0 && mCallbackId >= 0) {
            recordTrigger(now);
            DirichletRuntime.getInstance().triggerCallbackWithCoords(mCallbackId, triggerType, -1);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == null) return;
        int previous;
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                previous = mAccelAccuracy;
                mAccelAccuracy = accuracy;
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                previous = mRotationAccuracy;
                mRotationAccuracy = accuracy;
                break;
            default:
                return;
        }
        if (previous != accuracy) {
            resetDetector();
        }
    }

    public boolean hasAccelerometerSensor() {
        return mAccelerometerSensor != null;
    }

    public boolean hasRotationVectorSensor() {
        return mRotationVectorSensor != null;
    }

    /**
     * Re-seeds the baseline and returns 0 on the first sample, when time goes backwards, or after
     * a gap over 400 ms. Samples under 50 ms after the last accepted one return 0 and leave the
     * baseline unchanged. For example, with samples at 0, 30 and 60 ms, the first seeds, the
     * second is dropped and the third pushes its delta stamped 0.
     */
    public int onAccelSample(float x, float y, float z, long nowMillis) {
        if (mAccelFirst || nowMillis < mLastAccelUpdateMs || nowMillis - mLastAccelUpdateMs > ACCEL_WINDOW_MS) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mLastAccelUpdateMs = nowMillis;
            mShakeHistoryLength = 0;
            mAccelFirst = false;
            return 0;
        }

        long deltaMs = nowMillis - mLastAccelUpdateMs;
        if (deltaMs < UPDATE_INTERVAL_MS) return 0;

        pushHistory((x - mLastX) * SPEED_AMPLIFY, (y - mLastY) * SPEED_AMPLIFY, (z - mLastZ) * SPEED_AMPLIFY, mLastAccelUpdateMs);
        mLastAccelUpdateMs = nowMillis;

        mLastX = x;
        mLastY = y;
        mLastZ = z;

        // When several axes qualify at once, Z wins over Y and Y wins over X.
        if (mSpeedZ && hasAccelReversal(2, mSpeedThresholdZ, nowMillis)) return TRIGGER_Z_SPEED;
        if (mSpeedY && hasAccelReversal(1, mSpeedThresholdY, nowMillis)) return TRIGGER_Y_SPEED;
        if (mSpeedX && hasAccelReversal(0, mSpeedThresholdX, nowMillis)) return TRIGGER_X_SPEED;
        return 0;
    }

    public int onOrientationSample(float degX, float degY, float degZ, long nowMillis) {
        // The window counts from the baseline and is not extended, so after 3 s the next sample
        // starts a fresh baseline. All three axes are tracked, but only enabled ones can trigger,
        // with Z checked first.
        if (mRotationFirst || nowMillis < mRotationStartMs || nowMillis - mRotationStartMs > ROTATION_WINDOW_MS) {
            initRotation(degX, degY, degZ, nowMillis);
            return 0;
        }
        boolean xEnd = updateRotation(0, degX, mDegreeThresholdX);
        boolean yEnd = updateRotation(1, degY, mDegreeThresholdY);
        boolean zEnd = updateRotation(2, degZ, mDegreeThresholdZ);
        if (mDegreeZ && zEnd) return TRIGGER_Z_DEGREE;
        if (mDegreeY && yEnd) return TRIGGER_Y_DEGREE;
        if (mDegreeX && xEnd) return TRIGGER_X_DEGREE;
        return 0;
    }

    /**
     * The cooldown is checked before the warmup; each applies only once its timestamp is set.
     */
    private boolean isGated(long nowMillis) {
        if (mLastTriggerMs >= 0 && nowMillis - mLastTriggerMs < TRIGGER_COOLDOWN_MS) return true;
        if (mActivatedAtMs >= 0 && nowMillis - mActivatedAtMs < WARMUP_MS) return true;
        return false;
    }

    private void beginWarmup(long nowMillis) {
        if (mActivatedAtMs < 0) mActivatedAtMs = nowMillis;
    }

    /**
     * Baselines are cleared, so the next gesture is measured from fresh samples. The cooldown
     * stays, unlike in resetDetector.
     */
    private void recordTrigger(long nowMillis) {
        mLastTriggerMs = nowMillis;
        mAccelFirst = true;
        mShakeHistoryLength = 0;
        mRotationFirst = true;
        mRotationStartMs = 0;
    }

    private void resetDetector() {
        mAccelFirst = true;
        mShakeHistoryLength = 0;
        mRotationFirst = true;
        mRotationStartMs = 0;
        mLastTriggerMs = -1L;
        mActivatedAtMs = -1L;
    }

    /**
     * Sliding window: when full, every row shifts left by one, dropping the oldest entry before
     * the new one is appended.
     */
    private void pushHistory(float x, float y, float z, long timeStampMs) {
        if (mShakeHistoryLength == SHAKE_HISTORY_SIZE) {
            for (float[] arr : mShakeHistory) {
                System.arraycopy(arr, 1, arr, 0, SHAKE_HISTORY_SIZE - 1);
            }
            System.arraycopy(mShakeHistoryStartMs, 1, mShakeHistoryStartMs, 0, SHAKE_HISTORY_SIZE - 1);
            mShakeHistoryLength--;
        }
        mShakeHistory[0][mShakeHistoryLength] = x;
        mShakeHistory[1][mShakeHistoryLength] = y;
        mShakeHistory[2][mShakeHistoryLength] = z;
        mShakeHistoryStartMs[mShakeHistoryLength] = timeStampMs;
        mShakeHistoryLength++;
    }

    /**
     * True when the newest delta exceeds the threshold, the last 3 deltas are inside the window
     * and each is above half the threshold, and an earlier in-window delta of the opposite sign
     * exceeds the threshold. With threshold 250 and history [-300, 200, 260]: 260 > 250, all three
     * are above 125, and -300 < -250 gives true.
     */
    private boolean hasAccelReversal(int axis, float threshold, long nowMillis) {
        if (mShakeHistoryLength < MIN_CONTINUOUS) return false;

        final float[] axisHist = mShakeHistory[axis];
        float latest = axisHist[mShakeHistoryLength - 1];
        if (Math.abs(latest) <= threshold) return false;

        for (int i = mShakeHistoryLength - MIN_CONTINUOUS; i < mShakeHistoryLength; i++) {
            if (nowMillis - mShakeHistoryStartMs[i] > ACCEL_WINDOW_MS) return false;
            if (Math.abs(axisHist[i]) <= threshold * ROTATION_REVERSAL_FRACTION) return false;
        }
        for (int i = mShakeHistoryLength - 2; i >= 0; i--) {
            if (nowMillis - mShakeHistoryStartMs[i] > ACCEL_WINDOW_MS) break;
            if (latest > 0 && axisHist[i] < -threshold) return true;
            if (latest < 0 && axisHist[i] > threshold) return true;
        }
        return false;
    }

    /**
     * Later positions are accumulated relative to these angles, starting from 0.
     */
    private void initRotation(float x, float y, float z, long startTimeStampMs) {
        mLastOrientation[0] = x;
        mLastOrientation[1] = y;
        mLastOrientation[2] = z;
        for (int i = 0; i < 3; i++) {
            mRotationPosition[i] = 0;
            mRotationMin[i] = 0;
            mRotationMax[i] = 0;
            mRotationDirection[i] = 0;
        }
        mRotationStartMs = startTimeStampMs;
        mRotationFirst = false;
    }

    /**
     * Deltas are wrapped before being summed, so crossing ±180° does not jump. Direction locks
     * once the position moves more than the threshold away from its min or max; that call returns
     * false. The gesture then completes when the position backs off the extreme by more than half
     * the threshold. With threshold 45: a position of 50 locks +1, the max grows to 70, and
     * falling back to 47 gives 23 > 22.5, which is true.
     */
    private boolean updateRotation(int axis, float angle, int threshold) {
        float delta = angle - mLastOrientation[axis];
        mRotationPosition[axis] += normalizeDegrees(delta);
        mLastOrientation[axis] = angle;

        float position = mRotationPosition[axis];
        mRotationMin[axis] = Math.min(mRotationMin[axis], position);
        mRotationMax[axis] = Math.max(mRotationMax[axis], position);

        if (mRotationDirection[axis] == 0) {
            if (position - mRotationMin[axis] > threshold) {
                mRotationDirection[axis] = 1;
            } else if (mRotationMax[axis] - position > threshold) {
                mRotationDirection[axis] = -1;
            }
            return false;
        }

        float reversal = mRotationDirection[axis] > 0
                ? mRotationMax[axis] - position
                : position - mRotationMin[axis];
        return reversal > threshold * ROTATION_REVERSAL_FRACTION;
    }

    /**
     * Java's % keeps the dividend's sign, so the result falls in [-180, 180]. For example, 350
     * becomes -10, -350 becomes 10, and 720 becomes 0.
     */
    private static float normalizeDegrees(float delta) {
        float n = delta % 360f;
        if (n > 180f) n -= 360f;
        else if (n < -180f) n += 360f;
        return n;
    }

    /**
     * Gives lo when v is below it and hi when v is above it.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
