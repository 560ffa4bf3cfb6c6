package com.ixlevia.facebookurlextractor;

/**
 * A video found on a page: its own address and the extension of its file.
 */
public class FacebookFile {

    private final String url;
    private final String ext;

    public FacebookFile(String url, String ext) {
        this.url = url;
        this.ext = ext;
    }

    public String getUrl() {
        return url;
    }

    public String getExt() {
        return ext;
    }
}
