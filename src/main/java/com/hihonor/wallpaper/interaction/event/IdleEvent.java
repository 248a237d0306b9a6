/*
 * Event that carries the IDLE name, with its priority taken from InteractionWallpaperConfig for
 * that name when constructed.
 */
package com.hihonor.wallpaper.interaction.event;

import com.hihonor.wallpaper.interaction.InteractionWallpaperConfig;

public class IdleEvent extends InteractionEvent {

    private static final String TAG = "SetupEvent";

    /**
     * Constructor
     */
    public IdleEvent() {
        super();
        setEventName(InteractionEvent.IDLE);
        setPriority(InteractionWallpaperConfig.getPriorityOfEvent(InteractionEvent.IDLE));
    }

}
