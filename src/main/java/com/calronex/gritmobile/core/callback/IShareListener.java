/*
 * Single-method callback that is handed a Bitmap through onImageShared.
 */
package com.calronex.gritmobile.core.callback;

import android.graphics.Bitmap;

/**
 * 分享的回调
 */
public interface IShareListener {
   void onImageShared(Bitmap bitmap);
}
