/*
 * Bridges three input sources to the engine: air gestures and gaze-region events from the platform
 * input manager, and blow detection from a microphone thread. Each source is started and stopped
 * on its own. The start methods register a fresh callback or start the recording thread, and the
 * stop methods unregister it or stop the thread and clear the field. Incoming events become a
 * string that is sent to VFXEngineApi under a per-source message key, but only while an engine
 * instance is valid. The latest gesture code and gaze coordinates are also kept for polling, and
 * onPause and onResume toggle a shared flag checked before forwarding.
 */
package com.dorbebex.mage;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import com.hihonor.android.hardware.input.InputManagerEx;
import com.hihonor.android.hardware.input.SwingGazingRegionEventCallback;
import com.hihonor.android.hardware.input.SwingMotionGestureCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * MAGE JAVA层触发管理类
 */
public class MAGEInteractionManager {
    private final String TAG = "MAGEInteractionManager";

    /**
     * The same name is passed on register and on unregister, which pairs the two calls for the
     * gaze listener.
     */
    private static final String MOTION_SERVICE_GAZING_LISTENER = "MOTION_SERVICE_GAZING_LISTENER";
    // Gaze listener maximum register time
    private static final int MOTION_SERVICE_GAZING_REGISTER_TIMEOUT = 300000;
    // Gaze min stay duration time
    private static final int GAZE_MIN_STAY_DURATION = 200;

    /**
     * 空抓类型定义
     */
    public static final int GESTURE_DETECT_GRAB = 8;

    /**
     * 推类型定义
     */
    public static final int GESTURE_DETECT_PUSH = 9;

    /**
     * 悬停操作类型定义
     */
    public static final int GESTURE_DETECT_HOVER = 13;

    /**
     * UP手势
     */
    public static final int GESTURE_DETECT_UP_DOWN = 4;

    /**
     * DOWN手势
     */
    public static final int GESTURE_DETECT_DOWN_UP = 5;

    /**
     * LEFT手势
     */
    public static final int GESTURE_DETECT_LEFT_RIGHT = 6;

    /**
     * RIGHT手势
     */
    public static final int GESTURE_DETECT_RIGHT_LEFT = 7;

    /**
     * 拧动操作类型定义
     */
    public static final int GESTURE_DETECT_TURN = 12;

    /**
     * 超时类型定义
     */
    public static final int GESTURE_DETECT_TIME_OUT = -2;

    /**
     * UP手势识别失败
     */
    public static final int FAILED_UP = 16;

    /**
     * DOWN手势识别失败
     */
    public static final int FAILED_DOWN = 17;

    /**
     * LEFT手势识别失败
     */
    public static final int FAILED_LEFT = 39;

    /**
     * RIGHT手势识别失败
     */
    public static final int FAILED_RIGHT = 40;
    
    /**
     * 唤醒空中鼠标手势
     */
    public static final int HAND_AIR_MOUSE = 30;

    /** 
     * up方向识别手势方向
     */
    public static final int HAND_DIRECTION_UP = 0;
    
    /** 
     * down方向识别手势方向
     */
    public static final int HAND_DIRECTION_DOWN = 1;
    
    /** 
     * left方向识别手势方向
     */
    public static final int HAND_DIRECTION_LEFT = 2;
    
    /** 
     * right方向识别手势方向
     */
    public static final int HAND_DIRECTION_RIGHT = 3;

    /**
     * Returned by getMotionGestureType for any string absent from GESTURE_MOTION_MAP.
     */
    public static final int ACTION_UNKNOWN = -1;

    private static final String VALUE_START_UP = "start_up";
    private static final String VALUE_START_DOWN = "start_down";
    private static final String VALUE_START_LEFT = "start_left";
    private static final String VALUE_START_RIGHT = "start_right";
    private static final String VALUE_START_MOUSE = "start_air_mouse";
    private static final String VALUE_SLIDE_DOWN = "slide_down";
    private static final String VALUE_SLIDE_UP = "slide_up";
    private static final String VALUE_SLIDE_RIGHT = "slide_right";
    private static final String VALUE_SLIDE_LEFT = "slide_left";
    private static final String VALUE_FETCH = "fetch";
    private static final String VALUE_PUSH = "push";
    private static final String VALUE_TURN = "turn";
    private static final String VALUE_HOVER = "hover";
    private static final String VALUE_TIMEOUT = "timeout";
    private static final String VALUE_FAILED_UP = "failed_up";
    private static final String VALUE_FAILED_DOWN = "failed_down";
    private static final String VALUE_FAILED_LEFT = "failed_left";
    private static final String VALUE_FAILED_RIGHT = "failed_right";

    /**
     * Maps the string read from the gesture transaction to the numeric code forwarded to the
     * engine. A slide maps to the code whose name ends in the same direction: "slide_up" gives
     * GESTURE_DETECT_DOWN_UP (5), and "slide_left" gives GESTURE_DETECT_RIGHT_LEFT (7).
     */
    public static final Map<String, Integer> GESTURE_MOTION_MAP = new HashMap<>();
    static{
        GESTURE_MOTION_MAP.put(VALUE_START_UP, HAND_DIRECTION_UP);
        GESTURE_MOTION_MAP.put(VALUE_START_DOWN, HAND_DIRECTION_DOWN);
        GESTURE_MOTION_MAP.put(VALUE_START_LEFT, HAND_DIRECTION_LEFT);
        GESTURE_MOTION_MAP.put(VALUE_START_RIGHT, HAND_DIRECTION_RIGHT);
        GESTURE_MOTION_MAP.put(VALUE_START_MOUSE, HAND_AIR_MOUSE);
        GESTURE_MOTION_MAP.put(VALUE_SLIDE_DOWN, GESTURE_DETECT_UP_DOWN);
        GESTURE_MOTION_MAP.put(VALUE_SLIDE_UP, GESTURE_DETECT_DOWN_UP);
        GESTURE_MOTION_MAP.put(VALUE_SLIDE_LEFT, GESTURE_DETECT_RIGHT_LEFT);
        GESTURE_MOTION_MAP.put(VALUE_SLIDE_RIGHT, GESTURE_DETECT_LEFT_RIGHT);
        GESTURE_MOTION_MAP.put(VALUE_FETCH, GESTURE_DETECT_GRAB);
        GESTURE_MOTION_MAP.put(VALUE_PUSH, GESTURE_DETECT_PUSH);
        GESTURE_MOTION_MAP.put(VALUE_TURN, GESTURE_DETECT_TURN);
        GESTURE_MOTION_MAP.put(VALUE_HOVER, GESTURE_DETECT_HOVER);
        GESTURE_MOTION_MAP.put(VALUE_TIMEOUT, GESTURE_DETECT_TIME_OUT);
        GESTURE_MOTION_MAP.put(VALUE_FAILED_UP, FAILED_UP);
        GESTURE_MOTION_MAP.put(VALUE_FAILED_DOWN, FAILED_DOWN);
        GESTURE_MOTION_MAP.put(VALUE_FAILED_LEFT, FAILED_LEFT);
        GESTURE_MOTION_MAP.put(VALUE_FAILED_RIGHT, FAILED_RIGHT);
    };

    /**
     * 眼球定位记录当前位置
     */
    private int[] gazingPosition = {-1, -1};

    /**
     * 吹气录音线程
     */
    private MAGERecordThread blowAirRecordThread = null;

    // Engine 消息定义
    private final String ENGINE_MSG_KEY_SWING_MOTION_GESTURE = "SwingMotionGesture";
    private final String ENGINE_MSG_KEY_SWING_GAZE_REGION = "SwingGazingRegion";
    private final String ENGINE_MSG_KEY_SWING_BLOW_AIR = "BlowAirTrigger";


    // 手势回调定义
    private MAGESwingMotionGestureCallback swingMotionGestureCallback;

    // 眼球注视回调定义
    private MAGESwingGazingRegionEventCallback swingGazingRegionEventCallback;

    // 吹气消息处理Handler
    private MAGEInteractionManager.BlowAirHandler blowAirHandler = new MAGEInteractionManager.BlowAirHandler();
       
    // 交互管理类暂停开关
    private boolean isPaused = false;

    /**
     * Code of the most recent gesture, kept even when it is ACTION_UNKNOWN; its initial -1 equals
     * ACTION_UNKNOWN, so "none yet" and "unrecognized" read the same.
     */
    private int motionType = -1;

    /**
     * containsKey is checked first because unboxing the null that get returns for a missing key
     * would throw.
     */
    private int getMotionGestureType(String motionAction){
        int actionType = ACTION_UNKNOWN;
        if(GESTURE_MOTION_MAP.containsKey(motionAction)){
            actionType = GESTURE_MOTION_MAP.get(motionAction);
        }
        return actionType;
    }

    public int getGestureType(){
        return motionType;
    }

    /**
     * Each call creates and registers a new callback and overwrites the field; onStopSwingGesture
     * unregisters only the callback held in that field.
     */
    public void onStartSwingGesture() {
        Log.i(TAG, "onStartSwingGesture");
        swingMotionGestureCallback = new MAGESwingMotionGestureCallback();
        InputManagerEx.registerMotionGestureListener(swingMotionGestureCallback);
    }

    /**
     * The null check makes repeated or premature stops do nothing, and clearing the field lets the
     * next start register anew.
     */
    public void onStopSwingGesture() {
        if (swingMotionGestureCallback != null) {
            Log.i(TAG, "onStopSwingGesture");
            InputManagerEx.unRegisterMotionGestureListener(swingMotionGestureCallback);
            swingMotionGestureCallback = null;
        }
    }

    public void onStartSwingGazing() {
        Log.i(TAG, "onStartSwingGazing");
        swingGazingRegionEventCallback = new MAGESwingGazingRegionEventCallback();
        // Registers with a registration timeout of 300000 ms, five minutes.
        InputManagerEx.registerGazingRegionListener(MOTION_SERVICE_GAZING_LISTENER,
                MOTION_SERVICE_GAZING_REGISTER_TIMEOUT, swingGazingRegionEventCallback);
    }

    public void onStopSwingGazing() {
        if (swingGazingRegionEventCallback != null) {
            Log.i(TAG, "onStopSwingGazing");
            InputManagerEx.unRegisterGazingRegionListener(MOTION_SERVICE_GAZING_LISTENER,
                    swingGazingRegionEventCallback);
            swingGazingRegionEventCallback = null;
        }
    }

    /**
     * Returns the live array that the gaze callback overwrites, so callers see later updates and
     * need a copy to keep a snapshot; it reads {-1, -1} until the first event.
     */
    public int[] getGazingPosition()
    {
        return gazingPosition;
    }       

    /**
     * The thread's constructor already calls startRecording, so the microphone opens before
     * start(); isAlive keeps a running thread from being started a second time.
     */
    public void onStartBlowAir(){
        if(blowAirRecordThread == null){
            // initialize a new MAGERecordThread
            blowAirRecordThread = new MAGERecordThread(blowAirHandler);
        }
        if(!blowAirRecordThread.isAlive()){
            blowAirRecordThread.start();
        }
    }

    /**
     * pause only sets a flag, and the loop may be inside a blocking read or the 1000 ms
     * post-detection sleep. join therefore waits at most 1000 ms and may return while the thread
     * still runs. The reference is then cleared so the next start builds a new thread.
     */
    public void onStopBlowAir() {
        if(blowAirRecordThread != null){
            blowAirRecordThread.pause();
            // Waiting for the finish of blowAirRecordThread
            try {
                blowAirRecordThread.join(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "onStopBlowAir wait record thread met InterruptedException");
            }
            blowAirRecordThread = null;
        }
    }

    /**
     * The parcel layout read in onTransact, an interface token followed by one string, has to
     * match what the sender writes.
     */
    private class MAGESwingMotionGestureCallback extends SwingMotionGestureCallback {

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // While paused the transaction is declined by returning false before the parcel is
            // read, so neither motionType nor the engine is updated.
            if (isPaused) {
                return false;
            }
            data.enforceInterface("android.swing.ISwingMotionGestureListener");
            String value = data.readString();
            // For example "fetch" gives 8, which is sent to the engine as the string "8"; an
            // unmapped string gives -1.
            motionType = getMotionGestureType(value);
            // Push message to VRE immediately if VRE valid
            if (VFXEngineApi.isInstanceValid()) {
                VFXEngineApi.getInstance().sendMessageToEngine(ENGINE_MSG_KEY_SWING_MOTION_GESTURE,
                    String.valueOf(motionType));
            }
            // Writes the no-exception header into the reply parcel for the caller.
            reply.writeNoException();
            return true;
        }
    }

    private class MAGESwingGazingRegionEventCallback extends SwingGazingRegionEventCallback {

        /**
         * This path does not consult isPaused, so coordinates are stored and forwarded whether or
         * not the manager is paused.
         */
        @Override
        public void onEvent(int xPos, int yPos) {
            gazingPosition[0] = xPos;
            gazingPosition[1] = yPos;
            // Push message to VRE immediately if VRE valid
            if (VFXEngineApi.isInstanceValid()) {
                // Coordinates go out as "x,y", for example "120,340".
                VFXEngineApi.getInstance().sendMessageToEngine(ENGINE_MSG_KEY_SWING_GAZE_REGION,
                        xPos + "," + yPos);
            }
        }

        @Override
        public void onResult(int code) {
            Log.i(TAG, "[" + ENGINE_MSG_KEY_SWING_GAZE_REGION + "] onResult: code==" + code);
        }
    }

    // 吹气消息处理Handler:推送到VRE
    private class BlowAirHandler extends Handler {
        /**
         * The no-argument Handler constructor binds to the Looper of the thread that builds this
         * manager, so messages posted by the recording thread are handled there; building the
         * manager on a thread without a Looper throws.
         */
        @Override
        public void handleMessage(Message msg) {
            if (isPaused) {
                return;
            }
            // message what判断
            if (msg.what == 1) {
                // Push message to VRE immediately if VRE valid
                if (VFXEngineApi.isInstanceValid()) {
                    // what 1 is the code MAGERecordThread sends, and obj is the blow strength as a
                    // boxed Float, unboxed by this cast.
                    float blowStrength = (float) msg.obj;
                    VFXEngineApi.getInstance().sendMessageToEngine(ENGINE_MSG_KEY_SWING_BLOW_AIR,
                            String.valueOf(blowStrength));
                }
                Log.i(TAG, "Trigger Blow Air");
            }
        }
    }
    
    public void onResume(){
        Log.i(TAG, "onResume");
        isPaused = false;
    }
    
    /**
     * Only sets the flag; callbacks and the recording thread keep running, and their events are
     * dropped at the isPaused checks.
     */
    public void onPause(){
        Log.i(TAG, "onPause");
        isPaused = true;
    }
}
