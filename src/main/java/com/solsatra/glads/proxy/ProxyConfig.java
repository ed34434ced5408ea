package com.solsatra.glads.proxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.webkit.WebView;

import com.solsatra.android.wrapper.AppContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ProxySelector;
import java.util.Iterator;

import org.apache.http.HttpHost;

/**
 * Static helpers that route traffic around a proxy. They install a process-wide ProxySelector and,
 * for each Android release range, use a reflective path into the WebView networking stack.
 */
public final class ProxyConfig {
    /**
     * Set at most once. Non-null means the wrapper is already the process default, so later
     * install calls do nothing.
     */
    private static ProxySelectorWrapper defaultSelector     = null;

    /**
     * Installs the wrapper only when http.proxyHost is set, and only the first time. The wrapper
     * delegates to whatever selector was the default at that moment.
     */
    public static void installProxySelector() {
        if (getSystemProxyHosts() != null) {
            if (defaultSelector == null) {
                defaultSelector = new ProxySelectorWrapper(ProxySelector.getDefault());
                ProxySelector.setDefault(defaultSelector);
            }
        }
    }

    /**
     * Same guards and steps as installProxySelector. Whichever of the two runs first installs the
     * wrapper, and the other then does nothing.
     */
    public static void installDefaultProxySelector() {
        if (getSystemProxyHosts() != null) {
            if (defaultSelector == null) {
                defaultSelector = new ProxySelectorWrapper(ProxySelector.getDefault());
                ProxySelector.setDefault(defaultSelector);
            }
        }
    }
    
    /**
     * Returns null when http.proxyHost is unset. Otherwise returns three slots: the host, the port
     * (null if http.proxyPort is unset), and a third slot left null. Callers in this class only
     * test for null.
     */
    public static String[] getSystemProxyHosts() {
        String proxyHost = null;
        String proxyPort = null;
        // System.getProperty can throw a SecurityException under a security manager. Any failure
        // here is treated as no proxy.
        try {
            proxyHost = System.getProperty("http.proxyHost");
            proxyPort = System.getProperty("http.proxyPort");
        } catch (Exception e) {
            // Ignore
        }
        
        if (proxyHost == null) {
            return null;
        } else {
            String[] result = new String[3];
            result[0] = proxyHost;
            result[1] = proxyPort;
            return result;
        }
    }
    
    //----------------------------------------------------------------------------------------------------
    // Webview proxy configuration code
    //----------------------------------------------------------------------------------------------------
    private static Object readField(Field field, Object on) throws IllegalAccessException {
        // Restores the earlier accessibility flag so the Field is left as it was found. If get
        // throws, the flag is not restored.
        boolean isAccessible = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(on);
        field.setAccessible(isAccessible);
        return result;
    }

    /**
     * Path for API 13 and below. It writes the proxy straight into the mProxyHost field of the
     * request queue held by the Network instance. It returns false when a class, method or field
     * cannot be found.
     */
    private static boolean setProxyViaNetwork(WebView ctx, String host, int port) {
        Class<?> networkClass;
        Method getInstanceM;
        Object network;
        Field requestQueueF;
        Object requestQueue;
        Class<?> requestQueueClass;
        Field proxyHostF;
        boolean isAccessible;
        HttpHost proxyHost = new HttpHost(host, port);
        try {
            networkClass = Class.forName("android.webkit.Network");
            if (networkClass == null) {
                return false;
            }
            getInstanceM = networkClass.getMethod("getInstance", Context.class);
            network = getInstanceM.invoke(networkClass, ctx.getContext());
            if (network == null) {
                return false;
            }
            try {
                requestQueueF = networkClass.getDeclaredField("mRequestQueue");
            } catch (Exception e) {
                return false;
            }
            requestQueue = readField(requestQueueF, network);

            if (requestQueue == null) {
                return false;
            }
            try {
                requestQueueClass = Class.forName("android.net.http.RequestQueue");
                proxyHostF = requestQueueClass.getDeclaredField("mProxyHost");
            } catch (Exception e) {
                return false;
            }
            isAccessible = proxyHostF.isAccessible();
            // A failed write is swallowed and the method still returns true. Only a missing class
            // or field produces false.
            try {
                proxyHostF.setAccessible(true);
                proxyHostF.set(requestQueue, proxyHost);
            } catch (Exception ex) {
                // INTENTIONAL BLANK
            } finally {
                proxyHostF.setAccessible(isAccessible);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Path for API 14 and 15. It walks WebView, then WebViewCore, then BrowserFrame to reach
     * sJavaBridge. It then calls updateProxy with ProxyProperties(host, port, null exclusion
     * list).
     */
    private static boolean setProxyViaBridge(WebView ctx, String host, int port) {
        try {
            Class<?> jwebcoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Method updateProxyM = jwebcoreJavaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);

            Object webViewCoreInstance = readField(Class.forName("android.webkit.WebView").getDeclaredField("mWebViewCore"), ctx);
            Object browserFrameInstance = readField(Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame"), webViewCoreInstance);
            Object sJavaBridgeInstance = readField(Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge"), browserFrameInstance);

            Constructor<?> proxyPropertiesC = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
            Object proxyProperties = proxyPropertiesC.newInstance(host, port, null);
            updateProxyM.invoke(sJavaBridgeInstance, proxyProperties);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Path for API 16 to 18. It makes the same bridge call, but mWebViewCore is read from the
     * WebViewClassic returned by fromWebView, not from the WebView itself.
     */
    private static boolean setProxyViaWebViewClassic(WebView ctx, String host, int port) {
        try {
            Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            Class<?> webViewClass = Class.forName("android.webkit.WebView");

            Method fromM = webViewClassicClass.getDeclaredMethod("fromWebView", webViewClass);
            Object webViewClassicInstance = fromM.invoke(null, ctx);
            Object webViewCoreInstance = readField(webViewClassicClass.getDeclaredField("mWebViewCore"), webViewClassicInstance);

            Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Object browserFrameInstance = readField(webViewCoreClass.getDeclaredField("mBrowserFrame"), webViewCoreInstance);

            Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Object sJavaBridgeInstance = readField(browserFrameClass.getDeclaredField("sJavaBridge"), browserFrameInstance);

            Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Constructor<?> proxyPropertiesC = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
            Object proxyProperties = proxyPropertiesC.newInstance(host, port, null);

            Class<?> JWebCoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Method updateProxyM = JWebCoreJavaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);
            updateProxyM.invoke(sJavaBridgeInstance, proxyProperties);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Path for API 19 and above. It sets the JVM proxy properties, then calls onReceive directly
     * on each registered receiver whose class name contains ProxyChangeListener, passing a
     * PROXY_CHANGE_ACTION intent.
     */
    @SuppressLint("NewApi")
    private static boolean setProxyViaReceivers(String host, int port, String applicationClassName) {
        Context appContext = AppContext.getContext();
        final String proxyStr = new StringBuilder().append(port).toString();
        // The properties are set before any receiver is invoked, so a listener reading them during
        // onReceive sees the new values.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", proxyStr);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", proxyStr);
        
        try {
            // Get the loaded APK
            Field mLoadedApk = Class.forName(applicationClassName).getField("mLoadedApk");
            mLoadedApk.setAccessible(true);
            Object loadedApk = mLoadedApk.get(appContext);
            
            // Get all receivers
            Field mReceivers = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            mReceivers.setAccessible(true);
            // Each value of mReceivers is cast to an ArrayMap whose keys are the receiver objects.
            // Only the keys are used.
            ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) mReceivers.get(loadedApk);
            Iterator<?> it = receivers.values().iterator();
            
            // For each receiver that is a proxy change listener, dispatch the proxy change event
            while (it.hasNext()) {
                Object rNext = it.next();
                ArrayMap<?, ?> next = (ArrayMap<?, ?>) rNext;
                for (Object rKey : next.keySet()) {
                    Class<?> key = rKey.getClass();
                    String keyName = key.getName();
                    // This is a substring match, so any class whose name contains
                    // ProxyChangeListener qualifies, nested classes included.
                    if (keyName.contains("ProxyChangeListener")) {
                        // getDeclaredMethod finds onReceive only if it is declared on that exact
                        // class, not inherited. That failure, or any exception thrown by
                        // onReceive, skips the remaining receivers and returns false.
                        Method onReceiveMethod = key.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        onReceiveMethod.invoke(rKey, appContext, new Intent(android.net.Proxy.PROXY_CHANGE_ACTION));
                    }
                }
            }
            
            // Success
            return true;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.toString();
            e.getMessage();
            return false;
        }
    }

    /**
     * Chooses the path by SDK level: 13 and below uses Network, 14 to 15 the bridge, 16 to 18
     * WebViewClassic, and later levels the receivers. Returns whether the chosen path completed.
     */
    public static boolean applyProxy(WebView ctx) {
        final String proxyHost = "";
        final int proxyPort = 0;
        
        if (Build.VERSION.SDK_INT <= 13) {
            return setProxyViaNetwork(ctx, proxyHost, proxyPort);
        } else if (Build.VERSION.SDK_INT <= 15) {
            return setProxyViaBridge(ctx, proxyHost, proxyPort);
        } else if (Build.VERSION.SDK_INT <= 18) {
            return setProxyViaWebViewClassic(ctx, proxyHost, proxyPort);
        } else {
            return setProxyViaReceivers(proxyHost, proxyPort, "android.app.Application");
        }
    }
}
