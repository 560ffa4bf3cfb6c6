package com.ixlevia.facebookurlextractor;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a video page off the main thread and finds the video's own address in it: the HD source
 * when the page has one, else the SD one. The result reaches one of the two callbacks on the main
 * thread.
 */
public abstract class FacebookExtractor {

    private static final int TIMEOUT = 30000;//30sec

    protected abstract void onExtractionComplete(FacebookFile file);

    protected abstract void onExtractionFail(String error);

    public void Extractor(Context context, String link) {
        new PageOperation().execute(link);
    }

    /**
     * The address given as hd_src:"..." or sd_src:"..." (quoted key or not), with escaped slashes
     * undone; null where the page has none or gives null.
     */
    static String findSource(String page, String key) {
        Matcher m = Pattern.compile(key + "\"?\\s*:\\s*\"([^\"]+)\"").matcher(page);
        if (m.find()) {
            return m.group(1).replace("\\/", "/");
        }
        return null;
    }

    /**
     * The extension of the last path segment, "mp4" when it has none.
     */
    static String extensionOf(String address) {
        String name = Uri.parse(address).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot > 0 && dot < name.length() - 1) {
            return name.substring(dot + 1);
        }
        return "mp4";
    }

    private class PageOperation extends AsyncTask<String, Void, String> {

        private String error;

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(params[0]).openConnection();
                c.setInstanceFollowRedirects(true);
                c.setConnectTimeout(TIMEOUT);
                c.setReadTimeout(TIMEOUT);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + c.getResponseCode();
                    return null;
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line).append('\n');
                }
                reader.close();
                String markup = page.toString();
                String source = findSource(markup, "hd_src");
                if (source == null) {
                    source = findSource(markup, "sd_src");
                }
                if (source == null) {
                    error = "No video found";
                }
                return source;
            } catch (IOException | RuntimeException e) {
                error = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String source) {
            if (source == null) {
                onExtractionFail(error);
            } else {
                onExtractionComplete(new FacebookFile(source, extensionOf(source)));
            }
        }
    }
}
