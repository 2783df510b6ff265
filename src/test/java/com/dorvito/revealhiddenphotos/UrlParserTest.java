/*
 * Tests the results screen UrlParser against a local server of profile pages that Ion reaches as a
 * proxy. It checks which search address its WebView loads for a typed name or address, and how
 * back moves through WebView history and the interstitial ad. It also checks the toast and the
 * return to MainActivity for each kind of failed lookup. Each test gets its own server from
 * startPages, and stopPages shuts it down.
 */
package com.dorvito.revealhiddenphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import profilepages.ProfilePages;

@RunWith(RobolectricTestRunner.class)
public class UrlParserTest {
    /**
     * %s takes the profile id found in the page; on a failure it is empty, giving
     * ".../search//photos-of".
     */
    private static final String PHOTOS_OF = "https://www.facebook.com/search/%s/photos-of";
    private HttpServer pages;

    @Before
    public void startPages() throws Exception {
        pages = ProfilePages.start(0);
        // Configures the application's default Ion instance, which the activities of the test
        // share.
        Ion.getDefault(RuntimeEnvironment.getApplication()).configure()
                .proxy("127.0.0.1", pages.getAddress().getPort());
    }

    @After
    public void stopPages() {
        // Zero delay stops the server at once.
        pages.stop(0);
    }

    /** Starts the results screen for the typed text and waits until its WebView loads a URL. */
    private static UrlParser search(String typed) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UrlParser.class)
                .putExtra("url", typed);
        UrlParser parser = Robolectric.buildActivity(UrlParser.class, intent).setup().get();
        // Waits up to 20 s; the URL is read again later through loaded().
        LaunchApp.awaitLoadedUrl(parser);
        return parser;
    }

    private static String loaded(UrlParser parser) {
        // Null if the WebView never loaded anything.
        return shadowOf((WebView) parser.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void assertBackToMain(UrlParser parser) {
        // getNextStartedActivity removes the intent it returns, so each call checks a new start.
        assertEquals(MainActivity.class.getName(),
                shadowOf(parser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usernameAndAddressesOpenThePhotosOfSearch() throws Exception {
        // A bare name, an http address and an address without a scheme all resolve to the same
        // profile id.
        String photos = String.format(PHOTOS_OF, "100004242424242");
        assertEquals(photos, loaded(search("jane.public")));
        assertEquals(photos, loaded(search("http://www.facebook.com/jane.public")));
        assertEquals(photos, loaded(search("www.facebook.com/jane.public")));
    }

    @Test
    public void backWalksHistoryThenShowsTheInterstitialAndFinishes() throws Exception {
        UrlParser parser = search("jane.public");
        WebView webView = parser.findViewById(R.id.webview);
        // Robolectric has no web engine: the pages the user visited go into its history by hand.
        shadowOf(webView).pushEntryToHistory(loaded(parser));
        shadowOf(webView).pushEntryToHistory("https://www.facebook.com/photo/1");
        parser.onBackPressed();
        // With two history entries the first back goes back in the WebView instead of finishing.
        assertFalse(parser.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(parser.mInterstitialAd.isLoaded());
        parser.onBackPressed();
        assertTrue(parser.isFinishing());
        assertTrue(parser.mInterstitialAd.wasShown());
        // show() of the ad calls onAdClosed, and the ad is loaded again afterwards, so the
        // listener requests a new one.
        assertTrue(parser.mInterstitialAd.isLoaded());
    }

    @Test
    public void failuresToastAndReturnToMain() throws Exception {
        // https needs a tunnel that the pages stand-in does not open: no data arrives.
        UrlParser parser = search("https://www.facebook.com/jane.public");
        // The search still loads, but with an empty id.
        assertEquals(String.format(PHOTOS_OF, ""), loaded(parser));
        assertEquals("Not able to collect data, connection too slow or invalid URL",
                ShadowToast.getTextOfLatestToast());
        assertBackToMain(parser);

        // A name with no page gets the server's 404 page, which yields the invalid-profile toast.
        parser = search("sam.private");
        assertEquals(String.format(PHOTOS_OF, ""), loaded(parser));
        assertEquals("Invalid username/URL or private profile", ShadowToast.getTextOfLatestToast());
        assertBackToMain(parser);

        parser = search("mr.smith");
        assertEquals(String.format(PHOTOS_OF, ""), loaded(parser));
        assertEquals("You don't have enough privileges to see Mr. Smith hidden photos.",
                ShadowToast.getTextOfLatestToast());
        assertBackToMain(parser);

        WebView webView = parser.findViewById(R.id.webview);
        // Calls the client's error callback directly with code -2; its description text becomes
        // the toast.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED",
                "https://www.facebook.com/search//photos-of");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }
}
