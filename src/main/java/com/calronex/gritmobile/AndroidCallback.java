/*
 * Declares the commands the rendering side can send to the Android host. These cover AR and
 * animation control, panoramic display and download, map navigation, screen and audio recording,
 * photo capture, scanning, screen rotation, network toggling and resource decryption.
 * AndroidCallbackImp implements it by forwarding every call to one registered instance of this
 * same interface, so a host supplies the real behaviour by implementing these methods and
 * registering that object.
 */
package com.calronex.gritmobile;

/**
 * Four methods hand data back to the caller: decryptResource, both texture size getters and
 * stopRecordAudio. The rest return void, so their results can only reach the caller through other
 * channels.
 */
public interface AndroidCallback {

    /**
     * 结束AR
     */
    public void EndAR();

    /**
     * 结束动画
     */
    public void EndAnimation();

    /**
     * 设置动画名称
     */
    public void SetAnimationName(String animationName);

    /**
     * 启动AR
     */
    public void StartAR();

    /**
     * 启用动画
     */
    public void StartAnimation();

    /**
     * 取消录制
     */
    public void cancelRecord();

    /**
     * 关闭网络
     */
    public void closeNet(boolean value);


    /**
     * 关闭全景图渲染
     */
    public void closePanoramicUnity(boolean value);


    /**
     * 解密资源
     *
     * @param resourceData 需要解密的内容
     * @param key          密钥
     */
    public byte[] decryptResource(byte[] resourceData, String key);

    /**
     * 下载全景
     */
    public void downloadPanoramic(String virtualPath);

    /**
     * 退出地图
     */
    public void endNavigation();

    /**
     * 结束录屏
     */
    public void endRecord();

    /**
     * 获取纹理高度
     */
    public int getTextureHeight();

    /**
     * 获取纹理宽度
     */
    public int getTextureWidth();

    /**
     * 获取全景
     */
    public void panoramicExperience(boolean needBox, String localPath, String caption);

    /**
     * 释放全景资源
     */
    public void releasePanoramicResource();

    /**
     * 拍照
     */
    public void shootPhoto(int width, int height);

    /**
     * 展示全景
     */
    public void showPanoramic(boolean needBox, String localPath, String caption);

    /**
     * 地图导航
     */
    public void startNavigation(double longitude, double hight, double latitude, String photoPath);

    /**
     * 开始录屏
     */
    public void startRecord(int width, int height);

    /**
     * 开始录音
     */
    public void startRecordAudio(String savePath);

    /**
     * 开启扫描
     */
    public void startScan();

    /**
     * 结束录音
     */
    public String stopRecordAudio();

    /**
     * 切换横竖屏
     */
    public void switchScreenRotation(int type);
}
