/*
 * Event that carries the GOING_TO_SLEEP name, with its priority taken from
 * InteractionWallpaperConfig for that name when constructed.
 */
package com.hihonor.wallpaper.interaction.event;

import com.hihonor.wallpaper.interaction.InteractionWallpaperConfig;

public class GoingToSleep extends InteractionEvent {

    private static final String TAG = "SetupEvent";

    /**
     * Constructor
     */
    public GoingToSleep() {
        super();
        setEventName(InteractionEvent.GOING_TO_SLEEP);
        setPriority(InteractionWallpaperConfig.getPriorityOfEvent(InteractionEvent.GOING_TO_SLEEP));
    }

}
