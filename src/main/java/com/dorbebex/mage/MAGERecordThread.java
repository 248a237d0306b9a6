/*
 * Runs a loop on its own thread that reads 16-bit mono microphone samples at 8000 Hz and turns
 * each read into a decibel level. A blow is reported when that level exceeds a moving baseline.
 * The constructor sizes the buffer, creates the AudioRecord and starts recording. run then reads
 * until pause sets the cancel flag or two consecutive reads return nothing, and finally stops and
 * releases the recorder. The baseline is the mean of up to the last 12 levels plus 10; a level
 * above it sends the relative excess to the constructor's handler, clears the history and sleeps
 * 1000 ms.
 */
package com.dorbebex.mage;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 吹气录音线程管理类
 */

public class MAGERecordThread extends Thread {
    private static final String TAG = "MAGERecordThread";

    private static final int SIMPLE_RATE = 8000; // 录音的采样频率
    private static final int MIN_BUFFER_SIZE = 6400; // 最小缓存区
    private static final int DB_STATE_LENTH = 12; // 分贝计算样本长度
    private static final float DEFAULT = 3.0f; // buffer大小倍率
    private static final int SLEEP_TIME = 1000;
    /**
     * Set as arg1 of the message; the receiving handler reads only what and obj.
     */
    private static final int MSG_ARG = 55;
    private static final int DB_CHANGE = 10;
    private static final int DB_STATE_CHANGE_THRESHOLD = 10;
    //是否释放录音
    private volatile boolean isCancel = false;
    private List<Float> dbStatList = new ArrayList(DB_STATE_LENTH);
    private short[] recordShortBuffer;
    private AudioRecord audioRecord;
    private int bufferSize;
    private int threshold = DB_CHANGE;
    private Handler handler;
    /**
     * Cleared when startRecording fails, in which case run skips the loop and goes straight to
     * stop and release.
     */
    private boolean isRecordStarted = true;

    /**
     * If the AudioRecord constructor throws, audioRecord stays null, so startRecording throws a
     * NullPointerException that the generic handler catches, also clearing isRecordStarted.
     */
    public MAGERecordThread(Handler handler) {
        int simpleRate = getSimpleRate();
        bufferSize = getBufferSize(AudioRecord.getMinBufferSize(getSimpleRate(), android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT), simpleRate);
        recordShortBuffer = new short[bufferSize];
        try {
            audioRecord = new AudioRecord(android.media.MediaRecorder.AudioSource.MIC, simpleRate,
                    android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "AudioRecord construction Exception");
        }
        try {
            audioRecord.startRecording();
        }
        catch (IllegalStateException e){
            Log.e(TAG, "AudioRecord startRecording Exception:" + e.getLocalizedMessage());
            isRecordStarted = false;
        }
        catch (Exception e){
            isRecordStarted = false;
        }
        this.handler = handler;
    }

    /**
     * 根据最小缓存区获得合适的缓存区大小，如果小于最小缓存区将获得最小缓存区的整数倍
     *
     * @param minBufferSize
     * @param simpleRate
     * @return
     */
    private int getBufferSize(int minBufferSize, int simpleRate) {
        // For a minimum of 640 the first step gives 6400 / 640 * 640 = 6400, already above 3 × 640
        // = 1920. For 4000 it gives 4000, raised to 12000. For 8000 it keeps 8000, then raises it
        // to 24000. A positive minimum thus always yields at least three times itself.
        int bufferSize = 0;
        if (minBufferSize <= MIN_BUFFER_SIZE) {
            bufferSize = MIN_BUFFER_SIZE / minBufferSize * minBufferSize;
        } else {
            bufferSize = minBufferSize;
        }
        if (bufferSize < (int) (DEFAULT * minBufferSize)) {
            bufferSize = (int) (DEFAULT * minBufferSize);
        }
        return bufferSize;
    }

    @Override
    public void run() {
        // retry allows one empty or failed read in a row and a successful read re-arms it, so only
        // two consecutive non-positive results end the loop.
        boolean retry = true;
        boolean isFirst = false;
        while (isRecordStarted) {
            try {
                long read_start = System.currentTimeMillis();
                //读音频数据
                int bufferReadResult = audioRecord.read(recordShortBuffer, 0, bufferSize);
                //判断是否释放录音
                if (isCancel) {
                    break;
                } else if (bufferReadResult <= 0) {
                    if (retry) {
                        retry = false;
                        continue;
                    } else {
                        break;
                    }
                } else {
                    retry = true;
                }
                if (!isFirst) {
                    if (isCancel) {
                        break;
                    }
                    isFirst = true;
                }
                if (isCancel) {
                    break;
                }
                doProcessRecordBuffer(recordShortBuffer, bufferReadResult);
            } catch (IllegalStateException dexp) {
                Log.e(TAG, "run:" + dexp.getLocalizedMessage());
            } catch (Throwable throwable) {
                Log.e(TAG, "run exception");
            }
            if (isCancel) {
                break;
            }
        }
        // Runs however the loop ended, including when recording never started; stop and release
        // failures are logged, not propagated.
        try {
            audioRecord.stop();
            audioRecord.release();
        } catch (IllegalStateException dexp) {
            Log.e(TAG, "stop&release:" + dexp.getLocalizedMessage());
        }
        catch (Exception exp)
        {
            Log.e(TAG, "stop audioRecord failed " + exp.getLocalizedMessage());
        }
    }

    /**
     * 音频数据处理
     *
     * @param readBuffers
     */
    public void doProcessRecordBuffer(short[] readBuffers, int readSize) {
        // The buffer may be longer than the data just read, so only the first readSize samples are
        // copied and measured.
        float dbValue = getDbValueFromBuffer(Arrays.copyOf(readBuffers, readSize)); // 获取分贝的值
        float dbThreshold = getDbThresHold(); // 获取分贝阀值
        Log.i(TAG, "doProcessRecordBuffer, dbValue: " + dbValue + ", getDbThresHold: " + dbThreshold);
        // With an empty history the threshold would be 0 and nearly any level would pass, so the
        // size check keeps the first buffer after start from triggering; that buffer only seeds
        // the history.
        if (dbValue > dbThreshold && dbStatList.size() != 0) { // 判断此时分贝值是否大于分贝阀值和不是第一个分贝
            // Strength is the excess relative to the threshold: a level of 50 against a threshold
            // of 40 gives (50 - 40) / 40 = 0.25.
            float captureStrength = (dbValue - dbThreshold) / dbThreshold; // 获得吹气强度
            handleVoiceCapture(captureStrength);
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                Log.d(TAG, " doProcessRecordBuffer exception " + e.getMessage());
            } catch (Exception e){
                Log.d(TAG, " doProcessRecordBuffer exception");
            }
        }
        // Also runs after a detection, so the cleared history restarts from the triggering level,
        // which alone forms the next baseline.
        changeDbStatValue(dbValue); // 更新最新一个分贝值
    }
    
    private void handleVoiceCapture(float captureStrength){
        dbStatList.clear(); // 检测到吹气，清空分贝列表
        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = MSG_ARG;
        message.obj = captureStrength;
        // what = 1 is the code the receiving handler checks, and obj carries the strength
        // autoboxed to Float.
        handler.sendMessage(message);
    }

    /**
     * 更新分贝列表的内容
     *
     * @param dbValue
     */
    private void changeDbStatValue(float dbValue) {
        if (dbStatList.size() < DB_STATE_LENTH) {
            dbStatList.add(dbValue);
        } else {
            // Drops the oldest entry so the list holds the latest 12 levels.
            dbStatList.remove(0);
            dbStatList.add(dbValue);
        }
    }

    /**
     * 根据当前最新的分贝列表数据获得阀值
     *
     * @return
     */
    private float getDbThresHold() {
        if (dbStatList.size() == 0) {
            return 0;
        }
        float tmpSum = 0;
        // The list never exceeds DB_STATE_LENTH, so this equals its size; for levels 30, 32 and 34
        // the mean is 32 and the threshold is 32 + 10 = 42.
        int listLenth = (dbStatList.size() < DB_STATE_LENTH) ? dbStatList.size() : DB_STATE_LENTH;
        for (int i = 0; i < listLenth; i++) {
            tmpSum += dbStatList.get(i);
        }
        return tmpSum / listLenth + threshold;
    }

    /**
     * 根据buffer获得当前分贝值
     *
     * @param readBuffers
     * @return
     */
    private float getDbValueFromBuffer(short[] readBuffers) {
        if (readBuffers.length == 0) {
            return 0;
        }
        float dbValue = 0;
        long sum = 0;
        // Only even-indexed samples are squared, but the sum is divided by the full length. For
        // [100, 0, 100, 0] the sum is 20000, 20000 / 4 = 5000, and 10 × log10(5000) ≈ 37.0. Each
        // square is computed in int, which holds even 32768 squared, 1073741824.
        for (int i = 0; i < readBuffers.length; i += 2) {
            sum += (long) (Math.abs(readBuffers[i]) * Math.abs(readBuffers[i]));
        }
        // A buffer whose sampled values are all zero reports 0 instead of taking log10 of 0.
        if (sum > 0)
            dbValue = 10 * (float) Math.log10((float) sum / readBuffers.length);
        return dbValue;
    }

    /**
     * Only sets the volatile flag; the loop sees it once the current read or sleep returns, then
     * stops and releases the recorder.
     */
    public void pause() {
        isCancel = true;
    }

    //frequency
    private int getSimpleRate() {
        return SIMPLE_RATE;
    }
}
