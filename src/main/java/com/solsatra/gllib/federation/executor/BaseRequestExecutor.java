/*
 * Drives one federated HTTP request through a state machine that advances one step per prepare()
 * call. From IDLE it decides whether the spec's scope needs a new authorize request, then either
 * looks up a service URL through Pandora or goes straight to sending. It submits the HttpRequest
 * to the client's executor and polls it until a result arrives. The state field is the only
 * progress marker: hasResponse reads it, and resetState starts a new attempt by rebuilding the
 * query and counting a retry. Subclasses replace prepare with shorter flows and move between
 * states through the protected enter* helpers.
 */
package com.solsatra.gllib.federation.executor;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.http.HttpRequest;
import com.solsatra.gllib.http.HttpResponse;
import com.solsatra.gllib.federation.JanusService;
import com.solsatra.gllib.federation.PandoraService;
import com.solsatra.gllib.endpoint.pandora.PandoraUrlRequest;
import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.endpoint.janus.JanusAuthorizeEndpoint;
import com.solsatra.gllib.federation.RequestBase;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.RequestState;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.render.RenderConfig;

public class BaseRequestExecutor
extends RequestBase {
    /**
     * Client that supplies the auth service, the Pandora service, the access token and the
     * executor that runs the HTTP request.
     */
    protected ServiceClient context;
    /**
     * Query string passed to HttpRequest.open. It is rebuilt from the endpoint on every reset, and
     * an access_token parameter is appended to it at most once per attempt.
     */
    protected String url;
    /**
     * Path from the endpoint, appended to serviceUrl when the base flow sends the request.
     */
    protected String urlSuffix;
    protected RequestState state;
    private ResponseHolder response;
    private ResponseCallback listener;
    protected RequestSpec spec;
    protected String requestId;
    protected HttpRequest httpRequest;
    /**
     * Number of resetState calls so far, reported by getRetryCount.
     */
    private int attempts;
    /**
     * Looked-up base address, or an empty string when the spec needs no lookup, in which case the
     * request URL is the path alone.
     */
    private String serviceUrl;
    private boolean reuseHttpRequest;
    /**
     * Marks that the token was already added to url in this attempt; resetState clears it.
     */
    private boolean tokenAppended;
    /**
     * Endpoint's own token. When it is set, it is used instead of the client's token.
     */
    private String accessToken;
    Endpoint factory;

    /**
     * A caller-supplied HttpRequest sets reuseHttpRequest, so resetState cancels and reuses it
     * instead of creating a new one.
     */
    public BaseRequestExecutor(ServiceClient serviceClient, Endpoint endpoint, String requestId, HttpRequest httpRequest, ResponseCallback responseCallback) {
        if (httpRequest != null) {
            this.httpRequest = httpRequest;
            this.reuseHttpRequest = true;
        } else {
            this.httpRequest = new HttpRequest();
        }
        this.spec = endpoint.spec;
        this.listener = responseCallback;
        this.requestId = requestId;
        // Path and query are computed from the client once here; resetState recomputes only the
        // query.
        this.urlSuffix = endpoint.getPath(serviceClient);
        this.accessToken = endpoint.getAccessToken();
        this.url = endpoint.getQuery(serviceClient);
        this.context = serviceClient;
        this.listener = responseCallback;
        this.factory = endpoint;
        this.state = RequestState.IDLE;
    }

    /**
     * A non-null scope means the request must wait for an authorized token before it is sent.
     */
    private boolean hasPendingScope() {
        return this.spec.getScope() != null;
    }

    /**
     * Specs that need a lookup go to LOCATE_SERVICE_URL. All other specs go straight to
     * SEND_REQUEST with an empty base address.
     */
    private void chooseNextState() {
        if (this.spec.needsLocateService()) {
            this.state = RequestState.LOCATE_SERVICE_URL;
        } else {
            this.state = RequestState.SEND_REQUEST;
            this.serviceUrl = "";
        }
    }

    private void enterWaitingToken() {
        this.state = RequestState.WAITING_TOKEN;
    }

    private void resetToIdle() {
        this.state = RequestState.IDLE;
    }

    @Override
    public final ResponseCallback getCallback() {
        return this.listener;
    }

    @Override
    public final RequestSpec getType() {
        return this.spec;
    }

    /**
     * For a persistent spec the holder is cleared once it has been read, so a second call returns
     * null until polling stores a new result. For other specs every call returns the same holder.
     */
    @Override
    public final ResponseHolder getResponse() {
        ResponseHolder responseHolder = this.response;
        if (this.spec.isPersistent()) {
            this.response = null;
        }
        return responseHolder;
    }

    @Override
    public boolean hasResponse() {
        // ERROR counts as having a response because fail also stores a holder.
        return this.state == RequestState.FINISHED || this.state == RequestState.ERROR;
    }

    @Override
    public final boolean isIdle() {
        return this.state == RequestState.IDLE;
    }

    @Override
    protected void resetState() {
        // Every reset counts as one retry, as reported by getRetryCount. The query is rebuilt, so
        // the current token is appended again, a refreshed one after a 401.
        ++this.attempts;
        this.tokenAppended = false;
        this.url = this.factory.getQuery(this.context);
        this.resetToIdle();
        this.response = null;
        if (this.reuseHttpRequest) {
            this.httpRequest.cancel();
        } else {
            this.httpRequest = new HttpRequest();
        }
    }

    @Override
    public final int getRetryCount() {
        return this.attempts;
    }

    @Override
    protected final void waitForToken() {
        this.enterWaitingToken();
    }

    protected final void enterWaitingResponse() {
        this.state = RequestState.WAITING_RESPONSE;
    }

    protected final void enterLocateServiceUrl() {
        this.state = RequestState.LOCATE_SERVICE_URL;
    }

    protected final void enterWaitingServiceUrl() {
        this.state = RequestState.WAITING_SERVICE_URL;
    }

    protected final void enterFinished() {
        this.state = RequestState.FINISHED;
    }

    protected final void enterSendRequest() {
        this.state = RequestState.SEND_REQUEST;
    }

    /**
     * Builds an HttpResponse with an empty body, this request's id, and the given code and
     * message, wraps it for the spec, and enters ERROR.
     */
    @Override
    public final void fail(int code, String message, String detail) {
        HttpResponse httpResponse = new HttpResponse("", null, this.requestId, code, message, null, true, -1L, null);
        this.response = new ResponseHolder(this.spec, httpResponse);
        this.state = RequestState.ERROR;
    }

    public final void setResponse(ResponseHolder responseHolder) {
        this.response = responseHolder;
    }

    @Override
    protected void prepare() {
        // Set when the scope is new or no token exists yet; an authorize request must be sent
        // first.
        boolean needsAuthorize = false;
        switch (state) {
            case IDLE: {
                String message = "Starting request: " + this.spec.toString();
                if (RenderConfig.useBetaFeatures) {
                    GLLib.log(message, "Federation::CommonRequestExecutor", 3);
                }
                JanusService janusService = this.context.getAuthService();
                if (this.hasPendingScope()) {
                    JanusService janusService2 = this.context.getAuthService();
                    String scope = this.spec.getScope();
                    // addTokens reports whether the scope was new to the accumulated set. Example:
                    // with scope "a" already accumulated and a token present, the request
                    // proceeds. A new scope "b" instead leads to a fresh authorize call for the
                    // whole accumulated scope.
                    boolean scopeAdded = janusService2.authState.addTokens(scope);
                    if (scopeAdded) {
                        JanusService.logDebug("Add new scope: " + scope);
                        JanusService.logDebug("Currently accumulated scope: " + janusService2.authState.toString());
                    }
                    if (!scopeAdded && janusService.accessToken != null) {
                        this.chooseNextState();
                    } else {
                        needsAuthorize = true;
                    }
                } else {
                    this.chooseNextState();
                }
                if (needsAuthorize) {
                    // Existing tokens are dropped before the new authorize request is sent.
                    janusService.clearTokens();
                    // Reuses the service's pending authorize endpoint when there is one, and
                    // otherwise creates one. In both cases its scope is overwritten with the
                    // current accumulated scope.
                    JanusAuthorizeEndpoint janusAuthorizeEndpoint = janusService.authorizeRequest;
                    if (janusAuthorizeEndpoint == null) {
                        janusAuthorizeEndpoint = new JanusAuthorizeEndpoint(janusService.authState.toString());
                    }
                    janusAuthorizeEndpoint.scope = janusService.authState.toString();
                    janusService.request(janusAuthorizeEndpoint, "auto authorize", janusService);
                    // The switch has no WAITING_TOKEN case. Only the token check after the switch,
                    // or resetState, moves the request out of this state.
                    this.state = RequestState.WAITING_TOKEN;
                }
                break;
            }
            case LOCATE_SERVICE_URL: {
                ServiceClient serviceClient = this.context;
                // Without a client or a Pandora service the state stays put, and the lookup is
                // tried again on the next call.
                if (serviceClient == null) break;
                PandoraService pandoraService = serviceClient.getPandoraService();
                if (pandoraService == null) break;
                // A cached URL is used immediately. Otherwise a Pandora lookup is issued and
                // WAITING_SERVICE_URL polls for its result. A spec without an endpoint goes
                // straight to sending.
                if (this.spec.getEndpoint() != null) {
                    this.serviceUrl = PandoraService.getServiceUrl(this.spec.getEndpoint());
                    if (this.serviceUrl == null) {
                        pandoraService.request(new PandoraUrlRequest(this.spec.getEndpoint()), this.spec.getEndpoint().toString(), pandoraService);
                        this.state = RequestState.WAITING_SERVICE_URL;
                        break;
                    }
                    this.state = RequestState.SEND_REQUEST;
                    break;
                }
                this.state = RequestState.SEND_REQUEST;
                break;
            }
            case WAITING_SERVICE_URL: {
                // Polled on each call until the lookup has stored a URL for the endpoint.
                this.serviceUrl = PandoraService.getServiceUrl(this.spec.getEndpoint());
                if (this.serviceUrl == null) break;
                this.state = RequestState.SEND_REQUEST;
                break;
            }
            case SEND_REQUEST: {
                // The full URL is the base address followed by the path. For example, base "S" and
                // path "/p" give "S/p".
                String requestUrl = this.serviceUrl;
                if (this.urlSuffix != null) {
                    requestUrl = requestUrl + this.urlSuffix;
                }
                this.httpRequest.open(requestUrl, this.url, this.spec.getMethod(), this.requestId, false);
                // The request runs on the client's executor, and the WAITING_RESPONSE step
                // collects its result.
                this.context.executor.submit(this.httpRequest);
                this.state = RequestState.WAITING_RESPONSE;
                break;
            }
            case WAITING_RESPONSE: {
                // A null result means the request is not done yet, so the same state is polled
                // again on the next call.
                HttpResponse httpResponse = this.httpRequest.takeResult();
                if (httpResponse == null) break;
                this.response = new ResponseHolder(this.spec, httpResponse);
                // A persistent spec stays in WAITING_RESPONSE, and each new result replaces the
                // stored holder. hasResponse therefore stays false for it.
                if (this.spec.isPersistent()) break;
                this.state = RequestState.FINISHED;
                break;
            }
            default: {
                break;
            }
        }
        // This check runs after the switch on every call. For a scoped spec, once the client has a
        // token, the endpoint's own token is preferred over the client's. It is applied once per
        // attempt. The state then restarts at lookup or send, whatever step was in progress.
        if (this.hasPendingScope() && !this.tokenAppended && this.context.getAccessToken() != null) {
            this.tokenAppended = true;
            if (this.accessToken != null) {
                this.url = android.support.a.Utils.addQueryParam(this.url, "access_token", this.accessToken, true);
            } else {
                this.url = android.support.a.Utils.addQueryParam(this.url, "access_token", this.context.getAccessToken(), true);
            }
            this.chooseNextState();
        }
    }

    @Override
    public final ServiceClient getService() {
        return this.context;
    }

    @Override
    public String toString() {
        return this.spec.toString();
    }
}
