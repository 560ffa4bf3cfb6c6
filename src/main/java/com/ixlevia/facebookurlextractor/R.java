package com.ixlevia.facebookurlextractor;

/**
 * A class referencing all the necessary R resources
 */
public final class R {

    private R() { }

    public final static class string {
        public static final int app_name = 2131623980;

        private string() {}
    }
}
