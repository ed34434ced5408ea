package com.solsatra.android.GAND.render;

import java.util.ArrayList;

/**
 * Singleton holding two lists of WallFollower entries. Lazily created by
 * getInstance().
 */
public final class RenderQueues {
	// Singleton instance
	private static RenderQueues instance = null;
	public ArrayList<WallFollower> frontQueue;
	public ArrayList<WallFollower> backQueue;
	
	/**
	 * Both queues start empty. The constructor is public, so instances apart from the shared one
	 * can exist.
	 */
	public RenderQueues() {
		this.frontQueue = new ArrayList<WallFollower>();
		this.backQueue = new ArrayList<WallFollower>();
	}

	private static synchronized void createInstance() {
		instance = new RenderQueues();
	}
	
	/**
	 * Creates the instance on the first call, and later calls return the same object.
	 */
	public static RenderQueues getInstance() {
		if (instance == null) {
			createInstance();
		}
		
		return instance;
	}
}
