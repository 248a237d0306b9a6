/*
 * Event that carries the SETUP name, with its priority taken from InteractionWallpaperConfig for
 * that name when constructed.
 */
package com.hihonor.wallpaper.interaction.event;

import com.hihonor.wallpaper.interaction.InteractionWallpaperConfig;

public class SetupEvent extends InteractionEvent {

    private static final String TAG = "SetupEvent";

    /**
     * Constructor
     */
    public SetupEvent() {
        super();
        setEventName(InteractionEvent.SETUP);
        setPriority(InteractionWallpaperConfig.getPriorityOfEvent(InteractionEvent.SETUP));
    }

}
