/*
 * Touch event whose name and priority are set from the TOUCH configuration in both constructors.
 * The point given to the second constructor is kept separately from the happened point that the
 * resolver sets. Unlike the base class, it reports every incoming event as a change.
 */
package com.hihonor.wallpaper.interaction.event;

import android.graphics.Point;
import android.graphics.PointF;

import com.hihonor.wallpaper.interaction.InteractionWallpaperConfig;

import java.util.Map;

/**
 * TouchEvent
 */
public class TouchEvent extends InteractionEvent {
    private static final String TAG = "AoCameraEventResolver";

    private Point mPoint;

    private PointF mPointF;

    /**
     * Constructor
     */
    public TouchEvent() {
        super();
        setEventName(TOUCH);
        setPriority(InteractionWallpaperConfig.getPriorityOfEvent(TOUCH));
    }

    /**
     * Constructor
     *
     * @param x int
     * @param y int
     */
    public TouchEvent(int x, int y) {
        super();
        setEventName(TOUCH);
        mPoint = new Point(x, y);
        setPriority(InteractionWallpaperConfig.getPriorityOfEvent(TOUCH));
    }

    @Override
    public void extractFromMap(Map<String, String> map) {
        // Uses the base parsing unchanged, so keys not handled there still go into
        // mAttributeExtend.
        super.extractFromMap(map);
    }

    /**
     * Always true, even for another TOUCH event or null, so consecutive touches are never merged
     * as unchanged.
     */
    @Override
    public boolean checkEventChange(InteractionEvent interactionEvent) {
        return true;
    }
}
