package com.ad.session;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;

import com.ad.session.activity.ActivityRegistry;
import com.ad.session.ad.AdSession;
import com.ad.session.ad.web.WebAdSession;
import com.ad.session.registry.SessionListener;
import com.ad.session.registry.SessionRegistry;
import com.dratetro.tree.WalkResult;
import com.dratetro.view.WeakViewHolder;

import java.util.Iterator;

/**
 * Ties the session registry, script loading and screen state together. The first session triggers
 * the script load, and removing the last one tears down walking and the screen receiver.
 */
public final class SessionManager implements SessionListener, ScriptLoadListener, AppStateListener {
    private static Context context;
    private static SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Both maps are keyed by the same sessionId, so registering an id again replaces both entries.
     * The listener fires only when the count becomes exactly one.
     */
    public static void register(AdSession adSession, WebAdSession webAdSession) {
        SessionRegistry registry = SessionRegistry.getInstance();
        registry.adSessions.put(adSession.sessionId, adSession);
        registry.webSessions.put(adSession.sessionId, webAdSession);
        webAdSession.registry = registry;
        if (registry.adSessions.size() == 1) {
            if (registry.listener != null) {
                registry.listener.onSessionAdded(registry);
            }
        }
    }

    public static WebAdSession findSession(String sessionId) {
        return SessionRegistry.getInstance().webSessions.get(sessionId);
    }

    /**
     * A holder is added only when none already contains the activity, so repeated calls keep one
     * entry per activity.
     */
    public static void addActivity(Activity activity) {
        ActivityRegistry registry = ActivityRegistry.getInstance();
        Iterator<WeakViewHolder> it = registry.weakHolders.iterator();
        WeakViewHolder weakViewHolder = null;
        while (it.hasNext()) {
            WeakViewHolder holder = it.next();
            if (holder.contains(activity)) {
                weakViewHolder = holder;
                break;
            }
        }
        if (weakViewHolder == null) {
            registry.weakHolders.add(new WeakViewHolder(activity));
        }
    }

    /**
     * The listener is set before updateAppState so later screen changes reach onAppStateChanged.
     * Walking starts only while the screen counts as active.
     */
    private void start() {
        AppStateMonitor.getInstance().listener = this;
        AppStateMonitor instance = AppStateMonitor.getInstance();
        instance.started = true;
        instance.updateAppState();
        if (AppStateMonitor.getInstance().isActive()) {
            ViewWalker.getInstance().start();
        }
    }

    @Override
    public final void refresh() {
        if (!SessionRegistry.getInstance().adSessions.isEmpty()) {
            // The registry listener is detached while the web sessions are reset, and reattached
            // afterwards.
            SessionRegistry.getInstance().listener = null;
            Iterator<WebAdSession> it = SessionRegistry.getInstance().webSessions.values().iterator();
            while (it.hasNext()) {
                it.next().reset();
            }
            SessionRegistry.getInstance().listener = this;
            start();
        }
    }

    @Override
    public final void onSessionAdded(SessionRegistry sessionRegistry) {
        // Loads the script only when it is not yet available; ScriptLoader itself skips a second
        // download.
        if (!sessionRegistry.adSessions.isEmpty() && !AvidBridge.isAvailable()) {
            ScriptLoader.getInstance();
            ScriptLoader.setListener(this);
            ScriptLoader.getInstance();
            ScriptLoader.start(context);
        }
    }

    @Override
    public final void onSessionRemoved(SessionRegistry sessionRegistry) {
        // Keeps running while sessions remain and the bridge is up. Otherwise it clears holders,
        // the cached tree, pending ids and the screen receiver.
        if (sessionRegistry.hasSessions() && AvidBridge.isAvailable()) {
            start();
        } else {
            ActivityRegistry.getInstance().weakHolders.clear();
            ViewWalker instance = ViewWalker.getInstance();
            instance.pause();
            instance.pendingViews.clear();
            WalkResult walkResult = instance.walkState;
            walkResult.treeJson = null;
            walkResult.treeChanged = false;
            instance.activeSessionIds.clear();
            AppStateMonitor monitor = AppStateMonitor.getInstance();
            monitor.unregister();
            monitor.context = null;
            monitor.started = false;
            monitor.screenOff = false;
            monitor.listener = null;
            // Clearing context lets a later init register the receiver again.
            context = null;
        }
    }

    @Override
    public final void onAppStateChanged(boolean active) {
        if (active) {
            ViewWalker.getInstance().start();
        } else {
            ViewWalker.getInstance().pause();
        }
    }

    public final void init(Context context) {
        // Runs only while context is null, so once until onSessionRemoved clears it. The
        // application context is kept so that no activity is held.
        if (SessionManager.context == null) {
            SessionManager.context = context.getApplicationContext();
            
            AppStateMonitor instance = AppStateMonitor.getInstance();
            Context applicationContext = SessionManager.context;
            // Unregistering first keeps an earlier receiver from staying registered alongside the
            // new one.
            instance.unregister();
            instance.context = applicationContext;
            instance.receiver = new ScreenStateReceiver(instance);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            intentFilter.addAction("android.intent.action.USER_PRESENT");
            instance.context.registerReceiver(instance.receiver, intentFilter);
            
            SessionRegistry.getInstance().listener = this;
        }
    }
}
