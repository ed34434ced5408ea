package com.ad.session;

import android.support.v4.app.ac;
import android.view.View;

import com.ad.session.ad.web.WebAdSession;
import com.ad.session.registry.SessionRegistry;
import com.ad.session.traversal.SimpleViewTraversal;
import com.ad.session.traversal.TreeWalkerFactory;
import com.ad.session.traversal.ViewTraversal;
import com.ad.session.traversal.ViewTreeWalker;
import com.dratetro.tree.TreeWalker;
import com.dratetro.tree.WalkResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON tree of the views on each tick. It is sent only when it changed, and only to
 * sessions whose ad view was found during that walk.
 */
public final class ViewWalker {
    private static ViewWalker instance = new ViewWalker();
    static WalkHandler walkHandler;
    private int walkCount;
    private long walkEndTime;
    private long startTime;
    final HashSet<String> activeSessionIds;
    List<ac> pendingViews;
    final WalkResult walkState;
    static final Runnable walkTask = new WalkRunnable();

    public ViewWalker() {
        this.walkState = new WalkResult();
        this.activeSessionIds = new HashSet<>();
        this.pendingViews = new ArrayList<>();
    }

    public static ViewWalker getInstance() {
        return instance;
    }

    final void walkTree() {
        String update = null;
        this.walkCount = 0;
        this.startTime = TreeWalker.getTimestamp();
        WalkResult walkResult = this.walkState;
        // With no cached tree, the first walk always counts as changed.
        walkResult.treeChanged = walkResult.treeJson == null;
        ViewTraversal traversal;
        // Uses the full tree walker while sessions exist and the simple traversal otherwise. Each
        // is created once and then reused.
        if (SessionRegistry.getInstance().hasSessions()) {
            TreeWalkerFactory factory = TreeWalkerFactory.getInstance();
            if (factory.treeWalker == null) {
                factory.treeWalker = new ViewTreeWalker();
            }
            traversal = factory.treeWalker;
        } else {
            TreeWalkerFactory factory = TreeWalkerFactory.getInstance();
            if (factory.simpleTraversal == null) {
                factory.simpleTraversal = new SimpleViewTraversal();
            }
            traversal = factory.simpleTraversal;
        }
        JSONObject tree = walkViewTree(null, traversal, this.walkState.treeJson);
        // An unchanged tree is neither cached again nor sent.
        if (this.walkState.treeChanged) {
            this.walkState.treeJson = tree;
            if (!this.activeSessionIds.isEmpty()) {
                update = TreeWalker.createTree(tree).toString();
            }
            // Sessions seen in this walk get the tree; every other session gets skipUpdate.
            for (WebAdSession webAdSession : SessionRegistry.getInstance().webSessions.values()) {
                if (this.activeSessionIds.contains(webAdSession.getId())) {
                    webAdSession.bridge.updateNativeViewState(update);
                    continue;
                }
                webAdSession.skipUpdate();
            }
        }
        this.walkEndTime = TreeWalker.getTimestamp();
        long duration = this.walkEndTime - this.startTime;
        if (this.pendingViews.size() > 0) {
            for (Object pending : this.pendingViews) {
            }
        }
        // Ids are collected per walk, so they are cleared for the next one.
        this.activeSessionIds.clear();
    }

    /**
     * Compares each new node with the old one at the same place. Once treeChanged is true, the old
     * tree is ignored and the rest is rebuilt without comparison. For example, 3 old children
     * against 2 new ones sets treeChanged before any child is walked.
     */
    private JSONObject walkViewTree(View view, ViewTraversal viewTraversal, JSONObject oldNode) {
        JSONObject node = viewTraversal.createNode(view);
        boolean ownedBySession = false;
        if (view != null) {
            WebAdSession webAdSession = null;
            // The first session whose adViews contains the view owns it.
            for (WebAdSession candidate : SessionRegistry.getInstance().webSessions.values()) {
                if (candidate.adViews.contains(view)) {
                    webAdSession = candidate;
                    break;
                }
            }
            if (webAdSession != null && webAdSession.isActive()) {
                ownedBySession = true;
                this.activeSessionIds.add(webAdSession.getId());
                TreeWalker.setAvidId(node, webAdSession.getId());
            }
        }
        // The children of a view owned by an active session are not walked.
        List<View> childViews = ownedBySession ? new ArrayList<View>() : viewTraversal.getChildViews(view);
        JSONArray oldChildren = (this.walkState.treeChanged || oldNode == null) ? null : oldNode.optJSONArray("childViews");
        if (!this.walkState.treeChanged) {
            this.walkState.treeChanged = (childViews != null ? childViews.size() : 0) != (oldChildren != null ? oldChildren.length() : 0);
        }
        if (!childViews.isEmpty()) {
            JSONArray children = new JSONArray();
            int index = 0;
            for (View childView : childViews) {
                // Old children are matched by position, so a reorder counts as a change.
                JSONObject oldChild = (!this.walkState.treeChanged && oldChildren != null && index < oldChildren.length()) ? oldChildren.optJSONObject(index) : null;
                JSONObject childNode = walkViewTree(childView, viewTraversal.getChildTraversal(), oldChild);
                children.put(childNode);
                index++;
            }
            try {
                node.put("childViews", children);
            } catch (JSONException e) {
                android.support.a.Utils.logError("AvidTreeWalker.walkViewTree(): error with populating children", e);
            }
        }
        viewTraversal.finishNode(node);
        if (!this.walkState.treeChanged) {
            // A node matches only if an old counterpart exists and sameNode holds for it.
            this.walkState.treeChanged = oldNode == null || !TreeWalker.sameNode(node, oldNode);
        }
        this.walkCount++;
        return node;
    }

    /**
     * Removing the task and nulling walkHandler also stops WalkRunnable from reposting.
     */
    public final void pause() {
        if (walkHandler != null) {
            walkHandler.removeCallbacks(walkTask);
            walkHandler = null;
        }
    }

    /**
     * Walks at once, then schedules repeats only if no handler exists, so repeated calls do not
     * stack timers.
     */
    public final void start() {
        walkTree();
        if (walkHandler == null) {
            walkHandler = new WalkHandler((byte) 0);
            walkHandler.postDelayed(walkTask, 100L);
        }
    }
}
