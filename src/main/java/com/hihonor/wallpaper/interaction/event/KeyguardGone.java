/*
 * Event that carries the KEYGUARD_GONE name, with its priority taken from
 * InteractionWallpaperConfig for that name when constructed.
 */
package com.hihonor.wallpaper.interaction.event;

import com.hihonor.wallpaper.interaction.InteractionWallpaperConfig;

public class KeyguardGone extends InteractionEvent {

    private static final String TAG = "KeyguardGone";

    /**
     * Constructor
     */
    public KeyguardGone() {
        super();
        setEventName(InteractionEvent.KEYGUARD_GONE);
        setPriority(InteractionWallpaperConfig.getPriorityOfEvent(InteractionEvent.KEYGUARD_GONE));
    }

}
