/*
 * Forwards each AndroidCallback call to one delegate held in a static field, and logs an INFO line
 * through GritLog before every forwarded call. Until SetListener registers an object, and again
 * after null is registered, void methods do nothing and value-returning methods give fallbacks:
 * null for decryptResource and stopRecordAudio, and -1 for the texture dimensions. Because the
 * delegate is static, every instance of this class forwards to the same registered object.
 */
package com.calronex.gritmobile;

import android.util.Log;

import com.calronex.gritmobile.log.GritLog;

public class AndroidCallbackImp implements AndroidCallback {

    /**
     * Shared by all instances, replaced as a whole by SetListener, and read without
     * synchronization on each call.
     */
    private static AndroidCallback androidCallback;

    /**
     * Registering a new object replaces the previous one; passing null turns every method back
     * into a no-op or a fallback return.
     */
    public static void SetListener(AndroidCallback command)

    {
        androidCallback = command;
    }

    @Override
    public void EndAR() {
        // Every method uses this same guard, so calls made before registration are dropped without
        // an error.
        if (androidCallback != null) {
            // The line is logged before delegating, so it appears even if the delegate then
            // throws.
            GritLog.log(Log.INFO, "EndAR sucess");
            androidCallback.EndAR();
        }
    }

    @Override
    public void EndAnimation() {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "EndAnimation sucess");
            androidCallback.EndAnimation();
        }
    }

    @Override
    public void SetAnimationName(String animationName) {

        if (androidCallback != null) {
            GritLog.log(Log.INFO, "SetAnimationName sucess");
            androidCallback.SetAnimationName(animationName);
        }
    }

    @Override
    public void StartAR() {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "StartAR sucess");
            androidCallback.StartAR();
        }
    }

    @Override
    public void StartAnimation() {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "StartAnimation sucess");
            androidCallback.StartAnimation();
        }
    }

    @Override
    public void cancelRecord() {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "cancelRecord sucess");
            androidCallback.cancelRecord();
        }
    }

    @Override
    public void closeNet(boolean value) {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "closeNet sucess");
            // The flag passes through unchanged; this class gives it no meaning of its own.
            androidCallback.closeNet(value);
        }
    }

    @Override
    public void closePanoramicUnity(boolean value) {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "closePanoramicUnity sucess");
            androidCallback.closePanoramicUnity(value);
        }
    }

    @Override
    public byte[] decryptResource(byte[] resourceData, String key) {
        // The delegate's bytes are returned unchanged; with no delegate the result is null, so
        // callers need to handle a null array.
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "decryptResource sucess");
            return androidCallback.decryptResource(resourceData, key);
        }

        return null;
    }

    @Override
    public void downloadPanoramic(String virtualPath) {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "downloadPanoramic sucess");
            androidCallback.downloadPanoramic(virtualPath);
        }
    }

    @Override
    public void endNavigation() {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "endNavigation sucess");
            androidCallback.endNavigation();
        }
    }

    @Override
    public void endRecord() {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "endRecord sucess");
            androidCallback.endRecord();
        }
    }

    @Override
    public int getTextureHeight() {
        // Without a delegate this returns -1, which no real texture height can be, so a caller can
        // tell "nothing registered" apart from a real size.
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "getTextureHeight sucess");
            return androidCallback.getTextureHeight();
        }
        return -1;
    }

    @Override
    public int getTextureWidth() {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "getTextureWidth sucess");
            return androidCallback.getTextureWidth();
        }
        // Same -1 fallback as the height getter when nothing is registered.
        return -1;
    }

    @Override
    public void panoramicExperience(boolean needBox, String localPath, String caption) {

        if (androidCallback != null) {
            GritLog.log(Log.INFO, "panoramicExperience sucess");
            androidCallback.panoramicExperience(needBox, localPath, caption);
        }
    }

    @Override
    public void releasePanoramicResource() {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "releasePanoramicResource sucess");
            androidCallback.releasePanoramicResource();
        }
    }

    @Override
    public void shootPhoto(int width, int height) {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "shootPhoto sucess");
            androidCallback.shootPhoto(width, height);
        }
    }

    @Override
    public void showPanoramic(boolean needBox, String localPath, String caption) {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "showPanoramic sucess");
            androidCallback.showPanoramic(needBox, localPath, caption);
        }
    }

    @Override
    public void startNavigation(double longitude, double hight, double latitude, String photoPath) {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "startNavigation sucess");
            // Arguments keep their declared order (longitude, hight, latitude), so the delegate
            // receives the middle value as hight.
            androidCallback.startNavigation(longitude, hight, latitude, photoPath);
        }
    }

    @Override
    public void startRecord(int width, int height) {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "startRecord sucess");
            androidCallback.startRecord(width, height);
        }
    }

    @Override
    public void startRecordAudio(String savePath) {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "startRecordAudio sucess");
            androidCallback.startRecordAudio(savePath);
        }
    }

    @Override
    public void startScan() {
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "startScan sucess");
            androidCallback.startScan();
        }
    }

    @Override
    public String stopRecordAudio() {
        // Returns the delegate's string, or null when none is registered.
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "stopRecordAudio sucess");
            return androidCallback.stopRecordAudio();
        }

        return null;
    }

    @Override
    public void switchScreenRotation(int type) {
        // The rotation type is passed through as an int with no range check here.
        if (androidCallback != null) {
            GritLog.log(Log.INFO, "switchScreenRotation sucess");
            androidCallback.switchScreenRotation(type);
        }
    }

}
