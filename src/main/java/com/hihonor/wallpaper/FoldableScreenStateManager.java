/*
 * Relays the fold-screen freezing state to registered OnStateChangedListener objects, sending true
 * for start and false for stop. The event manager and its listener interface are loaded only by
 * name, so registerStateListener wraps an InvocationHandler in a dynamic proxy of that interface
 * and registers it by reflection for event type 0. When the platform calls onEventChanged on the
 * proxy, the handler reads an int from the event Bundle and passes it to the inherited listener
 * list. Removing the last listener unregisters the proxy.
 */
package com.hihonor.wallpaper;

import android.os.Bundle;

import com.hihonor.wallpaper.utils.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

public class FoldableScreenStateManager extends StateManager {
    /**
     * Bundle key holding the state; value 1 means start and 2 means stop, and any other value is
     * ignored.
     */
    public static final String KEY_FREEZING_SCREEN_STATE = "freezing_screen_state";
    public static final int EVENT_TYPE_FREEZING_SCREEN_STATE = 0;
    public static final int EVENT_DATA_FREEZING_SCREEN_START = 1;
    public static final int EVENT_DATA_FREEZING_SCREEN_STOP = 2;

    /**
     * Created lazily on the first getInstance call and then shared by every caller.
     */
    private static FoldableScreenStateManager stateManager = null;

    /**
     * The handler and proxy are built once and kept, so each later registration and unregistration
     * passes the same proxy object.
     */
    private InvocationHandler freezingScreenListener = null;
    private Object freezingScreenProxyInstance = null;

    private FoldableScreenStateManager() {
    }

    public static FoldableScreenStateManager getInstance() {
        if (stateManager == null) {
            stateManager = new FoldableScreenStateManager();
        }
        return stateManager;
    }

    /**
     * A listener already in the list is not added twice, but the proxy is registered with the
     * manager on every call. Any reflective failure, such as the classes being absent on the
     * device, is only logged, and the listener stays in the list.
     */
    @Override
    public void registerStateListener(OnStateChangedListener listener) {
        LogUtil.i(TAG, "registerFreezingScreenEvent");
        if (!stateChangedListenerListeners.contains(listener)) {
            stateChangedListenerListeners.add(listener);
        }
        if (freezingScreenListener == null) {
            freezingScreenListener = createFreezingScreenInvocationHandler();
        }
        try {
            Class<?> foldScreenEventListenerClass =
                    Class.forName("com.hihonor.android.fsm.HwFoldScreenManagerEx$FoldScreenEventListener");
            if (freezingScreenProxyInstance == null) {
                // The proxy needs a class loader that can see the listener interface; without one,
                // the proxy stays null.
                ClassLoader classLoader = getClass().getClassLoader();
                if (classLoader != null) {
                    freezingScreenProxyInstance =
                            Proxy.newProxyInstance(classLoader, new Class[] {foldScreenEventListenerClass},
                                    freezingScreenListener);
                } else {
                    LogUtil.e(TAG, "registerFreezingScreenEvent err for classLoader is null");
                }
            }
            Class<?> clazz = Class.forName("com.hihonor.android.fsm.HwFoldScreenManagerEx");
            // The method is static, so the receiver is null; the int argument selects event type
            // 0.
            clazz.getMethod("registerFoldScreenEvent", foldScreenEventListenerClass, int.class)
                    .invoke(null, freezingScreenProxyInstance, EVENT_TYPE_FREEZING_SCREEN_STATE);
        } catch (Exception e) {
            LogUtil.e(TAG, "registerFreezingScreenEvent", e);
        }
    }

    /**
     * Unregisters the proxy but keeps it and the listener list, so a later registerStateListener
     * registers the same proxy again. Does nothing if no proxy exists.
     */
    @Override
    public void unregisterStateListener() {
        if (freezingScreenProxyInstance == null) {
            LogUtil.i(TAG, "unregisterFreezingScreenEvent but null");
            return;
        }
        LogUtil.i(TAG, "unregisterFreezingScreenEvent");
        try {
            Class<?> foldScreenEventListenerClass =
                    Class.forName("com.hihonor.android.fsm.HwFoldScreenManagerEx$FoldScreenEventListener");
            Class<?> clazz = Class.forName("com.hihonor.android.fsm.HwFoldScreenManagerEx");
            clazz.getMethod("unregisterFoldScreenEvent", foldScreenEventListenerClass)
                    .invoke(null, freezingScreenProxyInstance);
        } catch (Exception e) {
            LogUtil.e(TAG, "unregisterFreezingScreenEvent", e);
        }
    }

    /**
     * Once the list is empty, the proxy is unregistered and events stop arriving.
     */
    @Override
    public void unregisterStateListener(OnStateChangedListener listener) {
        LogUtil.i(TAG, "unregisterFreezingScreenEvent remove listener");
        if (stateChangedListenerListeners != null && listener != null) {
            stateChangedListenerListeners.remove(listener);
        }
        if (stateChangedListenerListeners != null && stateChangedListenerListeners.isEmpty()) {
            unregisterStateListener();
        }
    }

    private InvocationHandler createFreezingScreenInvocationHandler() {
        return new InvocationHandler() {
            // The first argument is cast to Bundle; a null or empty args array is logged and
            // ignored. Example: freezing_screen_state=1 calls onStateChange(true) on each listener
            // in registration order, and 2 calls onStateChange(false).
            private Object handleFoldScreenEvent(Object[] args) {
                if (args == null) {
                    LogUtil.w(TAG, "InvocationHandler args is null");
                    return null;
                }
                if (args.length <= 0) {
                    LogUtil.w(TAG, "InvocationHandler args.length=0");
                    return null;
                }

                LogUtil.i(TAG, "InvocationHandler args:%s", args[0]);
                Bundle bundle = (Bundle) args[0];

                if (bundle.containsKey(KEY_FREEZING_SCREEN_STATE)) {
                    int state = bundle.getInt(KEY_FREEZING_SCREEN_STATE);
                    LogUtil.i(TAG, "freezing screen event: %d", state);

                    if (state == EVENT_DATA_FREEZING_SCREEN_START) {
                        stateChangedListenerListeners.forEach(new Consumer<OnStateChangedListener>() {
                            @Override
                            public void accept(OnStateChangedListener listener) {
                                listener.onStateChange(true);
                            }
                        });
                    } else if (state == EVENT_DATA_FREEZING_SCREEN_STOP) {
                        stateChangedListenerListeners.forEach(new Consumer<OnStateChangedListener>() {
                            @Override
                            public void accept(OnStateChangedListener listener) {
                                listener.onStateChange(false);
                            }
                        });
                    }
                }
                return null;
            }

            // Dispatches by method name: onEventChanged is the event callback, hashCode and
            // toString are answered by the handler object itself, and any other method returns
            // null.
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                LogUtil.i(TAG, "InvocationHandler method:%s", method.getName());
                Object res = null;
                if ("onEventChanged".equals(method.getName())) {
                    res = handleFoldScreenEvent(args);
                } else if ("hashCode".equals(method.getName())) {
                    res = hashCode();
                } else if ("toString".equals(method.getName())) {
                    res = this.toString();
                } else {
                    LogUtil.w(TAG, "InvocationHandler unsupported method:%s", method.getName());
                }
                return res;
            }
        };
    }
}
