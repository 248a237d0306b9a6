/*
 * Event that carries the REAPPLY name, with priority fixed at 0 rather than read from
 * configuration.
 */
package com.hihonor.wallpaper.interaction.event;

public class ReapplyEvent extends InteractionEvent {

    private static final String TAG = "SetupEvent";

    /**
     * Constructor
     */
    public ReapplyEvent() {
        super();
        setEventName(InteractionEvent.REAPPLY);
        setPriority(0);
    }

}
