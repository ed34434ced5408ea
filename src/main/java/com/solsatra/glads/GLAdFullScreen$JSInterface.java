package com.solsatra.glads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

class GLAdFullScreen$JSInterface
{
    Context context;
    private static String callbackName;
    
    static {
        GLAdFullScreen$JSInterface.callbackName = null;
    }
    
    GLAdFullScreen$JSInterface(final Context context, final ViewGroup viewGroup) {
        this.context = context;
    }
    
    public static void handleBackKey() {
        if (GLAdFullScreen.isVideoPlaying) {
            GLAdFullScreen.isVideoPlaying = false;
            GLAdFullScreen.videoView.stopPlayback();
            GLAdFullScreen.videoView = null;
            GLAdFullScreen.videoContainer.removeAllViews();
            GLAdFullScreen.fullScreenContainer.removeView(GLAdFullScreen.videoContainer);
            GLAdFullScreen.videoContainer = null;
            GLAdFullScreen.webView.loadUrl("javascript:" + GLAdFullScreen$JSInterface.callbackName + "()");
        }
    }
    
    @JavascriptInterface
    public void checkBackPressed(final String msg) {
        new StringBuilder("checkBackPressed ").append(msg);
        if (msg != null && msg.equals("true")) {
            GLAdFullScreen.jsBackHandler = true;
            return;
        }
        GLAdFullScreen.jsBackHandler = false;
    }
    
    @JavascriptInterface
    public void playVideo(final String videoPath, final String videoPathHd, final String callbackName, final String imagePath) {
        if (GLAdFullScreen.isVideoPlaying) {
            return;
        }
        GLAdFullScreen$JSInterface.callbackName = callbackName;
        Bitmap thumbnail = GLAdFullScreen.loadBitmapUnused(imagePath);
        ((Activity)this.context).runOnUiThread(new VideoPlayerSetupTask(this, videoPath, callbackName, videoPathHd, thumbnail));
    }
}
