/*
 * Base for managers that keep a list of OnStateChangedListener objects and register or unregister
 * an event source for them.
 */
package com.hihonor.wallpaper;

import java.util.ArrayList;

public abstract class StateManager {
    protected ArrayList<OnStateChangedListener> stateChangedListenerListeners = new ArrayList<>();

    protected static final String TAG = "StateManager";

    public abstract void registerStateListener(OnStateChangedListener listener);

    public abstract void unregisterStateListener();

    public abstract void unregisterStateListener(OnStateChangedListener listener);
}
