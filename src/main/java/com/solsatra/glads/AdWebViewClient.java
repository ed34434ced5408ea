/*
 * WebView client for banner and fullscreen ads. Navigation URLs are turned into commands keyed by
 * scheme-like prefixes such as exit:, link:, play: and track:, each of which calls into AdManager,
 * BannerAd, GLAdFullScreen or AdUtils according to the client's type. Clicks not handled as
 * commands can go through the programmatic path. That path runs a JavaScript callback, fires
 * partner click trackers, and re-dispatches the URL with the config's prefix. Page load callbacks
 * report ready or failed state to AdManager and share a static load-error flag.
 */
package com.solsatra.glads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsatra.android.wrapper.AppContext;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

public class AdWebViewClient extends WebViewClient {
    private static int TYPE_NONE = 0;
    public static int TYPE_BANNER = 1;
    public static int TYPE_FULLSCREEN = 2;
    /**
     * Static, so one error flag is shared by every instance. onPageStarted clears it and
     * onReceivedError sets it, and onPageFinished skips reporting ready while it is set.
     */
    public static boolean hasLoadError;
    int type;

    AdWebViewClient(int adType) {
        this.type = 0;
        this.type = adType;
    }

    /**
     * Tries each prefix in order and returns true if one matched, which tells WebView to cancel
     * the navigation. An unmatched URL returns false.
     */
    private boolean handleUrlCommand(WebView view, String url) {
        new StringBuilder("LaunchURLCommand url:").append(url);
        boolean commandHandled = false;
        String[] params;
        if (url.startsWith("exit:checkreward:")) {
            if (this.type == TYPE_FULLSCREEN) {
                GLAdFullScreen.reportDismissed();
            }
            url = url.replace("exit:checkreward:", "");
            // For example, "exit:checkreward:r1:delivered:1" gives ["r1","delivered","1"] and
            // reports r1 as true. A bare "r1" also reports true. Any other shape reports nothing,
            // yet the ad still exits.
            params = url.split("[:]");
            if (params.length == 1) {
                AdManager.noopHandler(params[0], true);
            }
            if (params.length == 3 && params[1].equals("delivered")) {
                if (params[2].equals("1")) {
                    AdManager.noopHandler(params[0], true);
                } else {
                    AdManager.noopHandler(params[0], false);
                }
            }
            view.stopLoading();
            // Passes true so a fullscreen ad restarts with willRestart set. Plain exit: and
            // unavailable: pass false.
            exitAd(true);
            GLAdFullScreen.creativeId = -1;
            commandHandled = true;
        } else if (url.startsWith("exit:")) {
            if (this.type == TYPE_FULLSCREEN) {
                GLAdFullScreen.reportDismissed();
            }
            view.stopLoading();
            exitAd(false);
            GLAdFullScreen.creativeId = -1;
            commandHandled = true;
        } else if (url.startsWith("unavailable:")) {
            if (this.type == TYPE_FULLSCREEN) {
                GLAdFullScreen.reportDismissed();
            }
            view.stopLoading();
            exitAd(false);
            commandHandled = true;
        } else if (url.startsWith("track:")) {
            url = URLDecoder.decode(url.replace("track:", ""));
            if (this.type == TYPE_BANNER) {
                BannerAd.loadAdJson(url);
            }
            if (this.type == TYPE_FULLSCREEN) {
                GLAdFullScreen.loadAdJson(url);
            }
            commandHandled = true;
        } else if (url.startsWith("link:")) {
            url = url.replaceFirst("link:", "");
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = new StringBuilder("http://").append(url).toString();
            }
            AdUtils.openUrl(url);
            if (this.type == TYPE_BANNER) {
                BannerAd.reportClicked();
            }
            if (this.type == TYPE_FULLSCREEN) {
                GLAdFullScreen.reportClosed();
                GLAdFullScreen.handleBackKey();
            }
            commandHandled = true;
        } else if (url.startsWith("play:")) {
            url = url.replace("play:", "");
            params = url.split("[?]");
    		// Only the package name before any query string is kept.
    		url = params[0];
            try {
                Intent intent = new Intent("android.intent.action.MAIN");
                // The launch intent replaces the one built on the line before. If the package is
                // not installed, the failure is caught and ignored, and the click is still
                // reported.
                intent = AdManager.getAdContainer().getContext().getPackageManager().getLaunchIntentForPackage(url);
                intent.addCategory("android.intent.category.LAUNCHER");
                AdManager.getAdContainer().getContext().startActivity(intent);
            } catch (Exception e) {
                
            }
            if (this.type == TYPE_BANNER) {
                BannerAd.reportClicked();
            }
            if (this.type == TYPE_FULLSCREEN) {
                GLAdFullScreen.reportClosed();
                GLAdFullScreen.handleBackKey();
            }
            commandHandled = true;
        } else if (url.startsWith("goto:")) {
            AdManager.forwardEvent(url.replaceFirst("goto:", ""));
            if (this.type == TYPE_BANNER) {
                BannerAd.reportClicked();
            }
            if (this.type == TYPE_FULLSCREEN) {
                GLAdFullScreen.reportClosed();
                GLAdFullScreen.handleBackKey();
            }
            GLAdFullScreen.creativeId = -1;
            commandHandled = true;
        } else if (url.startsWith("browser:")) {
            if (this.type == TYPE_BANNER) {
                BannerAd.reportClicked();
            }
            if (this.type == TYPE_FULLSCREEN) {
                GLAdFullScreen.reportClosed();
            }
            AdUtils.openInGameBrowser(url.replaceFirst("browser:", ""));
            commandHandled = true;
        } else if (url.startsWith("market://") || url.startsWith("amzn://") || url.contains("www.amazon.com") || url.contains("play.google.com")) {
            AdUtils.openUrl(url);
            if (this.type == TYPE_BANNER) {
                BannerAd.reportClicked();
            }
            if (this.type == TYPE_FULLSCREEN) {
                GLAdFullScreen.reportClosed();
                GLAdFullScreen.handleBackKey();
            }
            commandHandled = true;
        } else if (url.contains("/redir/?from") && !url.contains("ctg=PLAY")) {
            new Thread(new RedirectResolver(this, url)).start();
            commandHandled = true;
        } else if (url.startsWith("videocomplete:")) {
            GLAdFullScreen.isClosing = true;
            GLAdFullScreen.reportViewEvent();
            commandHandled = true;
        } else if (url.startsWith("modalwebview:")) {
            AdUtils.showModalWebView(view, url.replaceFirst("modalwebview:", ""), null);
            commandHandled = true;
        } else if (url.startsWith("mwvparams:")) {
            url.replaceFirst("mwvparams:", "");
            commandHandled = true;
        } else if (url.startsWith("closemodalwebview:")) {
            AdUtils.closeModalWebView();
            commandHandled = true;
        } else if (url.startsWith("pauseusermusic:")) {
            AdManager.beginAudioTrack();
            commandHandled = true;
        } else if (url.startsWith("resumevideo:")) {
            // Consumed so the WebView does not try to load it, but nothing else happens.
            commandHandled = true;
        } else if (url.startsWith("clearcacheandcookies:")) {
        	AdUtils.clearCacheAndCookies(view);
        	commandHandled = true;
        } 
        return commandHandled;
    }

    /**
     * Banners schedule a retry. Fullscreen ads restart, passing willRestart along.
     */
    private void exitAd(boolean willRestart) {
        if (this.type == TYPE_BANNER) {
            AdManager.retryBanner();
        } else if (this.type == TYPE_FULLSCREEN) {
            AdManager.restartAds(willRestart, false);
        }
    }

    // Requests the URL without following redirects and returns its Location header, or null.
    static String fetchRedirectLocation(String adUrl) {
    	String locationUrl = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(adUrl).openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            locationUrl = urlConnection.getHeaderField("Location");
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        } catch (Exception e2) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        } catch (Throwable th) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            throw th;
        }
        AppContext.onNetworkRequestFinished();
        return locationUrl;
    }

    /**
     * Any type other than fullscreen uses the banner config.
     */
    public final ProgrammaticConfig getAdConfig() {
        return this.type == TYPE_FULLSCREEN ? GLAdFullScreen.adConfig : BannerAd.programmaticConfig;
    }

    public final boolean applyProgrammaticAlgorithm(WebView view, String url, boolean isExternal) {
        new StringBuilder("ApplyProgrammaticAlgorithm url:").append(url);
        ProgrammaticConfig adConfig = getAdConfig();
        String encodedUrl;
        try {
            if (adConfig.prefixUrl.equals("link:") || adConfig.prefixUrl.equals("browser:")) {
                encodedUrl = url;
            } else {
                encodedUrl = URLEncoder.encode(url, "UTF-8");
            }
        } catch (Exception e) {
            return true;
        }
        view.post(new JsCallbackRunnable(adConfig, view, url));
        if (isExternal) {
            // The tracker list is cloned so the thread iterates over a snapshot that later changes
            // to the config cannot affect.
            new TrackingUrlThread(adConfig, (Vector) adConfig.partnerClickTrackingUrls.clone()).start();
        }
        return handleUrlCommand(view, adConfig.prefixUrl + encodedUrl);
    }

    /**
     * With programmatic mode off, every URL is marked for external opening unchanged. With it on,
     * link: and browser: URLs lose their prefix and are marked not external.
     */
    public final LinkInfo parseAdLink(String url) {
        if (!getAdConfig().programmaticEnabled) {
            return new LinkInfo(url, true);
        }
        if (url.startsWith("link:")) {
            return new LinkInfo(url.replaceFirst("link:", ""), false);
        }
        if (url.startsWith("browser:")) {
            return new LinkInfo(url.replaceFirst("browser:", ""), false);
        }
        return new LinkInfo(url, true);
    }

    /**
     * A load that hit an error does not mark the ad ready. Banner state 1 is also timestamped in
     * BannerAd.loadTime.
     */
    public void onPageFinished(WebView view, String url) {
        if (hasLoadError) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (this.type == TYPE_BANNER) {
            AdManager.setBannerReady();
            AdManager.setBannerState(1);
            BannerAd.loadTime = System.currentTimeMillis();
        }
        if (this.type == TYPE_FULLSCREEN) {
            AdManager.setFullscreenReady();
            AdManager.setFullScreenState(1, false);
        }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        hasLoadError = false;
    }

    /**
     * Banners are set to state 2 and fullscreen ads report that no ad loaded. Then the ad exits
     * without restarting.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String adUrl) {
        new StringBuilder("onReceivedError: ").append(description).append("\nfailingUrl: ").append(adUrl);
        hasLoadError = true;
        if (this.type == TYPE_BANNER) {
            AdManager.setBannerState(2);
        }
        if (this.type == TYPE_FULLSCREEN) {
            AdManager.trackFullscreenLoaded(MessageIds.MSG_NO_AD);
        }
        exitAd(false);
    }

    /**
     * Defers to the default WebViewClient handling, which cancels the load.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        new StringBuilder("onReceivedSslError: ").append(error.toString());
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Order matters here. Commands are tried first, then the programmatic path if the click is
     * valid. Otherwise the load is cancelled only for links not marked external, so external ones
     * load in place. about:blank is always allowed.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String adUrl) {
        boolean handled = false;
        new StringBuilder("shouldOverrideUrlLoading: ").append(adUrl.length() > 150 ? adUrl.substring(0, 149) : adUrl);
        if (!adUrl.equals("about:blank")) {
            LinkInfo adInfo = parseAdLink(adUrl);
            if (handleUrlCommand(view, adInfo.link)) {
                handled = true;
            } else if (getAdConfig().isClickValid()) {
                handled = applyProgrammaticAlgorithm(view, adInfo.link, adInfo.openExternally);
            } else {
                handled = !adInfo.openExternally;
            }
        }
        return handled;
    }
}
