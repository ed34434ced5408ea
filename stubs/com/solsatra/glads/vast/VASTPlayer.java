// Stand-in for the VAST ad kit's video player. It reads the VAST document's media file and
// duration; play() runs the video's timeline (start, complete after the duration, close) and
// reports each step to VASTFullScreen, as the kit adapted for the game does, and pings the VAST's
// "complete" tracking URLs. No picture is drawn.
package com.solsatra.glads.vast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solsatra.glads.VASTFullScreen;
import com.solsatra.glads.vast.model.TRACKING_EVENTS_TYPE;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VASTPlayer {
    /** VAST error codes: the document is not VAST, or it names no media file. */
    public static final int ERROR_XML_PARSE = 100;
    public static final int ERROR_NO_MEDIA_FILE = 403;

    public interface VASTPlayerListener {
        void vastReady();

        void vastError(int errorCode);

        void vastClosed();
    }

    private static final Pattern MEDIA_FILE = Pattern.compile("<MediaFile[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*([^\\]<\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DURATION = Pattern.compile("<Duration>\\s*(\\d+):(\\d+):(\\d+)(?:\\.(\\d+))?\\s*</Duration>", Pattern.CASE_INSENSITIVE);

    private final VASTPlayerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long durationMillis;
    private final java.util.List<String> completeUrls = new java.util.ArrayList<String>();
    private static final Pattern COMPLETE = Pattern.compile("<Tracking[^>]*event=\"complete\"[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*([^\\]<\\s]+)", Pattern.CASE_INSENSITIVE);

    public VASTPlayer(Context context, VASTPlayerListener listener) {
        this.listener = listener;
    }

    public void loadVideoWithData(String xml) {
        if (xml == null || !xml.contains("<VAST")) {
            listener.vastError(ERROR_XML_PARSE);
            return;
        }
        if (!MEDIA_FILE.matcher(xml).find()) {
            listener.vastError(ERROR_NO_MEDIA_FILE);
            return;
        }
        Matcher duration = DURATION.matcher(xml);
        if (duration.find()) {
            durationMillis = (Long.parseLong(duration.group(1)) * 3600 + Long.parseLong(duration.group(2)) * 60
                    + Long.parseLong(duration.group(3))) * 1000;
        }
        for (Matcher complete = COMPLETE.matcher(xml); complete.find();) {
            completeUrls.add(complete.group(1).replace("&amp;", "&"));
        }
        listener.vastReady();
    }

    public void play() {
        VASTFullScreen.trackEvent(TRACKING_EVENTS_TYPE.start);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VASTFullScreen.trackEvent(TRACKING_EVENTS_TYPE.complete);
                for (final String url : completeUrls) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode();
                            } catch (java.io.IOException e) {
                                // a lost ping loses the reward, as with a real ad server
                            }
                        }
                    }).start();
                }
                VASTFullScreen.trackEvent(TRACKING_EVENTS_TYPE.close);
                listener.vastClosed();
            }
        }, durationMillis);
    }
}
