// Stand-in for the ad-viewability SDK's holder of the two traversals, created on first use.
package com.ad.session.traversal;

public final class TreeWalkerFactory {
    private static final TreeWalkerFactory instance = new TreeWalkerFactory();
    public ViewTreeWalker treeWalker;
    public SimpleViewTraversal simpleTraversal;

    public static TreeWalkerFactory getInstance() {
        return instance;
    }
}
