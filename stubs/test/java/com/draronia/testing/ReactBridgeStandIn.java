package com.draronia.testing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for React Native's bridge and JS engine, which can't load on the JVM. It plays the
 * part JavaScript plays: creates the native modules and view managers from the app's packages,
 * calls module methods as JS would (each Callback records its arguments), and records what the
 * app sends to JS (device events and view events). The bridge's queues run on the main looper.
 */
public class ReactBridgeStandIn {
    public final ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final Map<String, ViewManager> viewManagers = new HashMap<>();
    /** Every call into JS, as "emit discoverBleDevice {…}" or "receiveEvent 3 onValueChange {…}". */
    public final List<String> jsCalls = Collections.synchronizedList(new ArrayList<>());
    /** Every Callback invocation, as "method [args]". */
    public final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());

    public ReactBridgeStandIn(Application app, ReactNativeHost host, Activity activity) throws Exception {
        context = new ReactApplicationContext(app);
        context.initializeWithInstance((CatalystInstance) stub(CatalystInstance.class));
        if (activity != null) {
            context.onHostResume(activity);
        }
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage p : (List<ReactPackage>) getPackages.invoke(host)) {
            if (p instanceof TurboReactPackage) {
                continue; // React Native's own modules, which its engine creates on demand
            }
            for (NativeModule m : p.createNativeModules(context)) {
                modules.put(m.getName(), m);
            }
            for (ViewManager v : p.createViewManagers(context)) {
                viewManagers.put(v.getName(), v);
            }
        }
    }

    private Object stub(Class<?> type) {
        Handler main = new Handler(Looper.getMainLooper());
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> ret = method.getReturnType();
            if (name.equals("getJSModule")) {
                Class<?> js = (Class<?>) args[0];
                return Proxy.newProxyInstance(js.getClassLoader(), new Class<?>[]{js}, (p, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) return m.invoke(this, a);
                    StringBuilder call = new StringBuilder(m.getName());
                    for (Object o : a == null ? new Object[0] : a) call.append(' ').append(o);
                    jsCalls.add(call.toString());
                    return null;
                });
            }
            if (name.equals("runOnQueue")) {
                return main.post((Runnable) args[0]);
            }
            if (name.equals("callOnQueue")) {
                FutureTask<?> task = new FutureTask<>((java.util.concurrent.Callable<?>) args[0]);
                main.post(task);
                return task;
            }
            if (name.equals("isOnThread") || name.equals("isIdle")) return true;
            if (name.equals("toString")) return type.getSimpleName() + " stand-in";
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("equals")) return proxy == args[0];
            if (ret.isInterface() && ret.getName().startsWith("com.facebook.react.bridge.queue")) return stub(ret);
            if (ret == boolean.class) return false;
            if (ret == int.class || ret == long.class || ret == double.class) return ret == int.class ? 0 : ret == long.class ? 0L : 0.0;
            return null;
        });
    }

    /**
     * Calls a module's @ReactMethod as JS would: text arguments are converted to the parameter
     * types (numbers, booleans, arrays as "1;2;3"), and each Callback parameter records what it is
     * called with.
     */
    public void call(String module, String method, String... args) throws Exception {
        NativeModule m = modules.get(module);
        for (Method candidate : m.getClass().getMethods()) {
            if (!candidate.getName().equals(method) || !candidate.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = candidate.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    values[i] = (Callback) a -> callbacks.add(method + " " + Arrays.deepToString(a));
                } else {
                    values[i] = convert(types[i], args[next++]);
                }
            }
            candidate.invoke(m, values);
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
    }

    private static Object convert(Class<?> type, String s) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(s);
        if (type == double.class || type == Double.class) return Double.parseDouble(s);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type == ReadableArray.class) {
            JavaOnlyArray array = new JavaOnlyArray();
            for (String item : s.split(";")) array.pushInt(Integer.parseInt(item));
            return array;
        }
        return s;
    }
}
