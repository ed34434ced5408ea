/*
 * Keeps queued requests sorted by priority, each paired with a timeout timer, and drives them from
 * select. Each call polls up to batchSize entries from the head and prepares them. Status codes
 * decide whether a request finishes, retries or refreshes its token, and unhandled responses go to
 * callbacks. Finished entries are collected and dropped only after the loop. Both lists are
 * created by the first enqueue, and setProcessing(false) makes select do nothing.
 */
package com.solsatra.gllib.federation;

import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.endpoint.janus.JanusRefreshAccessTokenEndpoint;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestQueueImpl implements Selector, RequestQueue {
	private boolean enabled;
	private int batchSize;
	private ArrayList<Map.Entry<RequestBase, Timer>> pending;
	private long lastTime;
	private ArrayList<Map.Entry<RequestBase, Timer>> removals;

	public RequestQueueImpl() {
		super();
		this.enabled = true;
		this.batchSize = RenderConfig.maxDownloadThreads;
	}

	private void removeMarked() {
		if(this.removals != null) {
			int i = 0;
			while(i < this.removals.size()) {
				this.pending.remove(this.removals.get(i));
				++i;
			}

			this.removals.clear();
		}
	}

	/**
	 * getString runs before clearTokens, so a body without access_token throws and leaves the old
	 * tokens in place.
	 */
	private static void applyToken(ResponseHolder response, ServiceClient client) {
		String body = response.getBody();
		try {
			JSONObject json = new JSONObject(body);
			body = json.getString("access_token");
			client.getAuthService().clearTokens();
			client.getAuthService().accessToken = body;
		}
		catch(JSONException e) {
			GLLib.logException(e);
		}
	}

	// Keeps the queue ordered by request priority.
	private void insertSorted(RequestBase request) {
		// The loop stops at the first entry with a larger priority value, so the new request lands
		// after every entry of equal or smaller value. With priorities 1,2,2,5, a new 2 gets index
		// 3, just before the 5.
		int next = -1;
		int index;
		for(index = 0; true; index = next) {
			if(index >= this.pending.size()) {
				break;
			}

			if(request.getType().getPriority() >= this.pending.get(index).getKey().getType().getPriority()) {
				next = index + 1;
				continue;
			}

			break;
		}

		int timeout = request.getType().getTimeout();
		// A timeout of -1 is treated as unlimited by mapping it to Integer.MAX_VALUE.
		int duration = timeout == -1 ? Integer.MAX_VALUE : timeout;
		Timer timer = TimerManager.createTimer(duration, -1, false, null);
		AbstractMap.SimpleEntry entry = new AbstractMap.SimpleEntry(request, timer);
		if(index == -1) {
			this.pending.add(((Map.Entry)entry));
		}
		else {
			this.pending.add(index, ((Map.Entry)entry));
		}
	}

	private void markForRemoval(RequestBase request) {
		int i = 0;
		while(i < this.pending.size()) {
			Map.Entry<RequestBase, Timer> entry = this.pending.get(i);
			if(entry.getKey().equals(request)) {
				this.removals.add(entry);
				break;
			}
			else {
				++i;
			}
		}
	}

	private static boolean retriesExhausted(RequestBase request) {
		return request.getRetryCount() >= RenderConfig.reconnectAttempts ? true : false;
	}

	@Override
	public final void cancelAll() {
		int i = 0;
		while(i < this.pending.size()) {
			RequestBase request = this.pending.get(i).getKey();
			// Fails each pending request with code 1001 but removes no entry here.
			request.fail(1001, "Request cancelled: " + request.toString(), null);
			++i;
		}
	}

	@Override
	public final long getLastTime() {
		return this.lastTime;
	}

	@Override
	public final void select(int delta) {
		if(this.enabled) {
			// pending is null until the first enqueue, and only the first batchSize entries are
			// polled per call.
			int count = this.pending == null ? 0 : Math.min(this.batchSize, this.pending.size());
			int i = 0;
			while(i < count) {
				Map.Entry<RequestBase, Timer> entry = this.pending.get(i);
				RequestBase request = entry.getKey();
				Timer timer = entry.getValue();
				// An expired timer fails the request with code 1000, yet the request is still
				// processed below in the same pass.
				if(timer.isFinished()) {
					request.fail(1000, "Federation timeout for request " + request.getType().toString(), null);
				}

				if(request.isIdle()) {
					timer.cancel();
				}

				request.prepare();
				ResponseHolder context = request.getResponse();
				boolean handled = false;
				if(request.hasResponse()) {
					int status = context.response.statusCode;
					try {
						RequestSpec action = context.action;
						int actionStatus = context.response.statusCode;
						ServiceClient client = request.getService();
						// For an etag request the etag becomes the cached body, so getBody returns
						// it, and the callback is skipped.
						if(action == RequestSpec.irisGetAssetEtag) {
							context.body = context.response.etag;
							handled = true;
						}
						else {
							// In effect only a janusTransferCodeToken response reaches applyToken.
							if((action != RequestSpec.eveInit || !context.isFailed()) && action == RequestSpec.janusTransferCodeToken) {
								RequestQueueImpl.applyToken(context, client);
							}

							if(RenderConfig.useAutoSave) {
								// handleResponse returns true only for a janusAuthorize 403, which
								// then suppresses the callback.
								handled = UpdateManager.handleResponse(context, action, actionStatus, client);
							}
						}

					}
					catch(Exception e) {
						GLLib.logException(e);
					}

					boolean finished = false;
					// A 401 on anything but janusLinkCredential, with retries left, goes to the
					// refresh branch below; every other case is judged here.
					if(request.getType() == RequestSpec.janusLinkCredential || status != 401 || RequestQueueImpl.retriesExhausted(request)) {
						// && binds first, so a janusAuthorize 403 or any 304, 202 or 200 finishes.
						// Otherwise exhausted retries, a handled response, 403, 409 or 401 also
						// finish. Any other status, such as 500 with retries left, restarts the
						// timer, resets the request and sets handled so no callback fires this
						// pass.
						if(request.getType() == RequestSpec.janusAuthorize && status == 403 || status == 304 || status == 202 || status == 200) {
							finished = true;
						}
						else if((RequestQueueImpl.retriesExhausted(request)) || (handled) || (status == 403) || (status == 409) || (status == 401)) {
							finished = true;
						}
						else {
							timer.restart();
							request.resetState();
							handled = true;
						}
					}
					else {
						// Starts a token refresh, clears the auth tokens and parks the request in
						// its token wait with a fresh timer.
						JanusService auth = request.getService().getAuthService();
						auth.refreshAccessToken(new JanusRefreshAccessTokenEndpoint(auth.authState.toString(), auth.refreshToken), "auto refresh token", auth);
						auth.clearTokens();
						request.resetState();
						request.waitForToken();
						timer.restart();
					}

					if(finished) {
						if(!request.getResponse().isFailed()) {
							this.lastTime = request.getResponse().response.date;
							if(this.lastTime != 0) {
								System.currentTimeMillis();
							}
						}

						// Removal waits for removeMarked after the loop, so the list doesn't shift
						// under the running index.
						this.markForRemoval(request);
						timer.reset();
					}
				}

				if(context != null && !handled) {
					ResponseCallback callback = request.getCallback();
					if(callback != null) {
						String message = "Calling callback for request: " + request.toString() + "(tag: " + context.response.tag + ")";
						if(RenderConfig.useBetaFeatures) {
							GLLib.debugLog(message, "Federation::LBRM", 3);
						}

						callback.onResponse(context);
					}
				}

				++i;
			}

			this.removeMarked();
		}
	}

	@Override
	public final RequestBase enqueue(ServiceClient client, Endpoint endpoint, String tag, ResponseCallback callback) {
		if(this.pending == null) {
			this.pending = new ArrayList();
			this.removals = new ArrayList();
		}

		RequestBase request = endpoint.spec.createRequest(client, endpoint, tag, null, callback);
		this.insertSorted(request);
		return request;
	}

	@Override
	public final void setProcessing(boolean enabled) {
		this.enabled = enabled;
	}
}
