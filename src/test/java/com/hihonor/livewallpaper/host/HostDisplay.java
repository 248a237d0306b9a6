package com.hihonor.livewallpaper.host;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Robolectric's display, whose committed power state is its state (on), as on a device whose
 * screen is on. Robolectric leaves it unknown, so a wallpaper engine never reported itself visible.
 */
@Implements(Display.class)
public class HostDisplay extends ShadowDisplay {
    @RealObject
    private Display display;

    @Implementation
    protected int getCommittedState() {
        return display.getState();
    }
}
