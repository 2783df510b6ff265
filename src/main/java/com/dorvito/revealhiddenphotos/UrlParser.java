package com.dorvito.revealhiddenphotos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Fetches the profile page for the typed username or URL and pulls the entity_id from its HTML. It
 * then opens the photos-of search for that id in a WebView.
 */
public class UrlParser extends Activity {

    String url, pageHtml;
    private static final String TAG = "UrlParser";
    private WebView mWebview ;
    InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp);

        // Creating the app title.
        TextView frameHeader = (TextView) findViewById(R.id.frame_header);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/klavika-bold-webfont.ttf");
        frameHeader.setTypeface(typeface);

        //Starting the webview, enabeling the javascript and without it it won't parse properly
        mWebview  = (WebView) findViewById(R.id.webview);
        mWebview.getSettings().setJavaScriptEnabled(true);
        final Activity parser = this;
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error
                Toast.makeText(parser, description, Toast.LENGTH_SHORT).show();
            }
        });

        // Here I am going to parse the html with Ion imort library for Android

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Needs the "url" extra set by MainActivity. getExtras is null when the activity starts
        // without extras, and this line would then throw.
        url = bundle.getString("url");
        Log.i(TAG, "Here it goes the url: "+ url);

        // In relation to the URL passed by the user, it depends on if it starts with http https and www or just if the user just typed the FB username
        if (!url.contains("facebook")) {
            Ion.with(getApplicationContext())
                    .load("http://www.facebook.com/"+url)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // On a failed request result is null. parseUrltoFBIDMobileVersion
                            // reports that before the page loads.
                            pageHtml = result;
                            mWebview.loadUrl("https://www.facebook.com/search/"+parseUrltoFBIDMobileVersion()+"/photos-of");
                        }
                    });
        } else {
            if (url.contains("http://")){
                Ion.with(getApplicationContext())
                        .load(url)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                pageHtml = result;
                                mWebview.loadUrl("https://www.facebook.com/search/"+parseUrltoFBIDMobileVersion()+"/photos-of");
                            }
                        });
            } else {
                if (url.contains("https://")) {
                    Ion.with(getApplicationContext())
                            .load(url)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    pageHtml = result;
                                    mWebview.loadUrl("https://www.facebook.com/search/" + parseUrltoFBIDMobileVersion() + "/photos-of");
                                }
                            });
                } else {
                    Ion.with(getApplicationContext())
                            .load("http://"+url)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    pageHtml = result;
                                    mWebview.loadUrl("https://www.facebook.com/search/"+parseUrltoFBIDMobileVersion()+"/photos-of");
                                }
                            });
                }
            }
        }
        // Initialized and starting loading the Admob ads
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Preloads the next interstitial once one is closed.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

    }


    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("Ad test stuff")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }
    // This is to go back when user is navigating into webview even into other urls hidden profiles
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. Only at its start is a loaded interstitial shown
        // and the activity finished.
        if(mWebview.canGoBack()) {
            mWebview.goBack();
        } else {
            if (mInterstitialAd.isLoaded())
            {
                mInterstitialAd.show();
                Log.i(TAG, "Ad was shown!");
            }
            finish();
        }
    }

    /**
     * Returns the text placed into the search URL. That is the id on success and "" when no data
     * arrived, entity_id is absent or the id is refused. Every failure path also starts
     * MainActivity.
     */
    public String parseUrltoFBIDMobileVersion() {
        //Checking if theres connection and parse can be done
        if(pageHtml==null) {
            Toast toast = Toast.makeText(getApplicationContext(), "Not able to collect data, connection too slow or invalid URL", Toast.LENGTH_LONG);
            toast.show();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            return "";
        } else {
            int index = pageHtml.indexOf("\"entity_id\":");
            String FacebookID = "";
            // If there is the word entity_id it means that has been collected the correct data
            if(index == -1){
                Toast toast = Toast.makeText(getApplicationContext(), "Invalid username/URL or private profile", Toast.LENGTH_LONG);
                toast.show();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                FacebookID = "";
            } else {
                String substring = pageHtml.substring(index);
                Log.i(TAG, "Substring: " + substring);
                // Keeps the text between the key and the first "}". For example,
                // "entity_id":42},... gives "42". A quoted value keeps its quotes.
                FacebookID = substring.split("\\}")[0].replace("\"entity_id\":", "");
                Log.i(TAG, "FacebookID: " + FacebookID);
                // Exact string match. This one id is refused with a message and yields "".
                if (FacebookID.equals("123456789")){
                    Toast toast = Toast.makeText(getApplicationContext(), "You don't have enough privileges to see Mr. Smith hidden photos.", Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    FacebookID = "";
                }
            }
            return FacebookID;
        }
    }
}
