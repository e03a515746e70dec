package com.norvavik.components.browser;

import android.content.Context;

import com.norvavik.utils.WebLink;

/**
 * Opens the app's web pages. The flag of the three-argument form chooses an in-app tab; both open
 * the page with a plain view intent.
 */
public class CustomTabsBrowser {
    public static void openUrl(Context context, String url) {
        openUrl(context, url, true);
    }

    public static void openUrl(Context context, String url, boolean inApp) {
        WebLink.open(context, url);
    }
}
