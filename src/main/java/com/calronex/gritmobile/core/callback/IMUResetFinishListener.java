/*
 * Single-method callback that receives two strings, prefab and method.
 */
package com.calronex.gritmobile.core.callback;

public interface IMUResetFinishListener {
    void notifyDataChanged(String prefab,String method);
}
