package com.hihonor.livewallpaper.mage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dorbebex.mage.MAGESurfaceView;
import com.dorbebex.mage.MAGETextureView;
import com.dorbebex.mage.VFXEngineApi;

/**
 * A program that shows the MAGE engine in its window through one of the engine's views: extra
 * "view" is "surface" (MAGESurfaceView) or "texture" (MAGETextureView, which uses the engine the
 * program has made).
 */
public class MageViewActivity extends Activity {
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("texture".equals(getIntent().getStringExtra("view"))) {
            new VFXEngineApi();
            view = new MAGETextureView(this);
        } else {
            view = new MAGESurfaceView(this);
        }
        setContentView(view);
    }

    public View getView() {
        return view;
    }
}
