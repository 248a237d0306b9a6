package com.calronex.gritmobile;

/**
 * Implemented by the listener that JavaCallCSharpImp forwards to.
 */
public interface JavaCallCSharp {
    /**
     * 启用AR
     */
    void EnableAR(boolean status);

    /**
     * 初始化渲染模型
     *
     * @param modelInformation 模型信息
     */
    void InitModelInformation(String modelInformation);


    /**
     * 重置场景
     */
    void ResetScene();
}
