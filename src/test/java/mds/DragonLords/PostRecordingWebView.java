/*
 * Robolectric uses this class in place of WebView's usual shadow once a test names it in its
 * configuration, so loads and posts made by the code under test leave traces that the test reads
 * back from the public fields.
 */
package mds.dragonlords;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Robolectric's WebView records no postUrl: this one keeps the last URL and data posted, and
 * counts the URLs loaded.
 */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    public String postedUrl;
    public String postedData;
    public int loads;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        // The parent call still keeps Robolectric's own record of the last loaded URL, and only
        // then is the count raised.
        super.loadUrl(url);
        loads++;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        // The body is decoded as UTF-8 so a test can compare it with a plain form string such as
        // "a=1&b=2".
        postedData = new String(postData, StandardCharsets.UTF_8);
    }
}
