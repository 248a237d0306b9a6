package com.hihonor.wallpaper.base;

/**
 * Marker interface with no methods; it adds no behavior of its own.
 */
public interface AnimationStrategy {
}
