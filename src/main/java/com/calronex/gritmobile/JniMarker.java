/*
 * Declares an empty interface with no methods, so implementing it adds no behavior.
 */
package com.calronex.gritmobile;

public interface JniMarker {
}
