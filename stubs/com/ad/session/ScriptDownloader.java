// Stand-in for the ad-viewability SDK's script download task: fetches the verification script in
// the background, then hands it to AvidBridge and tells the listener; a failure retries later.
package com.ad.session;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ScriptDownloader extends AsyncTask<String, Void, String> {
    static final long RETRY_DELAY_MS = 60000L;

    ScriptDownloader(byte b) {
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            connection.disconnect();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String script) {
        ScriptLoader.loadTask = null;
        if (script == null || script.length() == 0) {
            if (ScriptLoader.pollHandler != null) {
                ScriptLoader.pollHandler.postDelayed(ScriptLoader.pollTask, RETRY_DELAY_MS);
            }
            return;
        }
        AvidBridge.setScript(script);
        if (ScriptLoader.listener != null) {
            ScriptLoader.listener.refresh();
        }
    }
}
