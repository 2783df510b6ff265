/*
 * Runs the launch screen: onCreate loads counters and flags from activity-private preferences,
 * schedules the repeating promo alarm, wires the search field, help link and share button, and
 * picks a prompt dialog from the launch count. A search, started by the button or the Enter key,
 * checks for an active network, shows a one-time notice before the first search, and passes the
 * typed text to UrlParser as the url extra. The alarm fires the nested receiver, which calls the
 * static createNotification to post a notification leading to the store. The firstTime,
 * timesAppOpened, alarmSet and versionCode fields mirror preference keys of the same names and are
 * written back whenever they change.
 */
package com.dorvito.revealhiddenphotos;

import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    CallbackManager callbackManager;
    /**
     * Assigned only by setNotificationAlarm and kept from its most recent call.
     */
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    CrossPromoNotificationBR nBR;

    ShareDialog shareDialog;
    // Saved data in sharedprefrences
    public SharedPreferences savedData;
    /**
     * Loaded from preferences in onCreate; each change is written back with apply().
     */
    int timesAppOpened;
    boolean firstTime, alarmSet;
    /**
     * Last version code recorded in preferences; compared with the running version to detect an
     * upgrade.
     */
    int versionCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getPreferences gives a preferences file private to this activity, which holds the keys
        // used below.
        savedData = getPreferences(MODE_PRIVATE);
        // The defaults describe a fresh install: no search done yet, zero launches, no alarm
        // scheduled.
        firstTime = savedData.getBoolean("firstTime", true);
        timesAppOpened = savedData.getInt("timesAppOpened", 0);
        alarmSet = savedData.getBoolean("alarmSet", false);
        // Records the running version on the first launch so later launches have a baseline; if
        // the lookup fails, the field stays 0, nothing is stored, and the check repeats next
        // launch.
        if(!savedData.contains("versionCode")){
            try {
                versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionCode;
                savedData.edit().putInt("versionCode", versionCode).apply();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            versionCode = savedData.getInt("versionCode", 0);
        }


        // If user installs the app it automatically sets an alarm to notify him to install PRO app
        if(!alarmSet) {
            // Fires right away and then every 4 days; alarmSet is persisted so later launches take
            // the upgrade branch instead of rescheduling.
            setNotificationAlarm(4);
            alarmSet = true;
            savedData.edit().putBoolean("alarmSet", alarmSet).apply();
        } else {
            try {
                // After an upgrade, the installed code exceeds the stored one. The alarm is
                // rescheduled every 3 days, replacing the old one, and the new code is stored, so
                // this runs once per upgrade. On a fresh install both codes are equal, so it is
                // skipped.
                if(versionCode < this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionCode) {
                    setNotificationAlarm(3);
                    versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionCode;
                    savedData.edit().putInt("versionCode", versionCode).apply();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        // Must come before every findViewById below and before shareInFacebook, which looks up
        // views in this layout.
        setContentView(R.layout.activity_main);

        // Creating the app title.
        TextView myTextView = (TextView) findViewById(R.id.title);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/klavika-bold-webfont.ttf");
        myTextView.setTypeface(typeface);

        // Enlarging the hit area of the help text through its parent
        final View parent = (View) findViewById(R.id.helpTxt).getParent();
        final TextView help = (TextView) findViewById(R.id.helpTxt);
        // Posted so it runs after the first layout pass; before that, getHitRect would give an
        // empty rectangle.
        parent.post( new Runnable() {
            public void run() {
                Rect rect = new Rect();
                help.getHitRect(rect);
                // Grows the touch area in the parent's pixels: 50 above and 75 left, right and
                // below. For a 100x40 hit rect at (200,300), the delegate covers (125,250) to
                // (375,415).
                rect.top -= 50;
                rect.left -= 75;
                rect.bottom += 75;
                rect.right += 75;
                // A view holds one TouchDelegate, so setting another on this parent would replace
                // this one.
                parent.setTouchDelegate( new TouchDelegate( rect , help));
            }
        });
        // Pressing enter starts the search
        EditText editText = (EditText) findViewById(R.id.textbox_url);
        editText.setFocusableInTouchMode(true);
        editText.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search and is consumed; every other event
                // returns false and falls through to the EditText's own handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    try {
                        goUrl();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });

        // Counts onCreate calls, not distinct app starts; the incremented value is saved before
        // the checks below use it.
        timesAppOpened = timesAppOpened +1;
        savedData.edit().putInt("timesAppOpened", timesAppOpened).apply();
        Log.i(TAG, "App opened: "+timesAppOpened+" times.");

        // Rating booster dialog on the third opening, pro promo on every third opening after that
        if(timesAppOpened == 3) {
            ratingBoosterDialog();
            Log.i(TAG, "I should show the rating dialog now");
        }
        if(timesAppOpened > 3 && timesAppOpened % 3 == 0) {
            proPromo();
            Log.i(TAG, "Pro promo should be launched!");
        }

        // Properly draw facebook share button internally
        shareInFacebook();
    }

    /**
     * Two-button dialog: Upgrade hands off to goPro, and Not now only lets the dialog close.
     */
    public void proPromo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("See Hidden Secrets PRO");
        builder.setIcon(R.mipmap.ic_launcher_pro);
        builder.setMessage("Do you like our app? \nThen try the PRO version! You you will be able to see not only all the hidden pics of your friends but also the comments and photos they liked!");
        AlertDialog al = builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                goPro();
            }
        })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Not nowButton
                    }
                })
                .create();
        al.show();
    }

    /**
     * Points the share button at the web store page for this package, built from getPackageName()
     * so it follows the app id; it needs the layout from setContentView.
     */
    public void shareInFacebook() {
        // Getting the share button and setting up all the constraints
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName()))
                .build();

        ShareButton shareButton = (ShareButton)findViewById(R.id.fb_share_button);
        shareButton.setShareContent(content);
    }

    // GetURL after the button is clicked
    public void goUrl(View view) throws IOException {
        // Is there internet access?
            if(!isNetworkAvailable()) {
                Toast toast = Toast.makeText(getApplicationContext(), "There is no Internet connection", Toast.LENGTH_LONG);
                toast.show();
                return;
            } else {
                // On the first search, a notice dialog comes first and the search runs only from
                // its OK button. firstTime is cleared before the user answers, so the notice
                // appears at most once, even if dismissed, and both goUrl overloads see the
                // change.
                if(firstTime) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.app_name);
                    alert.setIcon(R.mipmap.ic_launcher);
                    alert.setMessage(R.string.dialg_lang);
                    savedData.edit().putBoolean("firstTime", false).apply();
                    firstTime = false;
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Reads the field when OK is pressed, so the text as it stands then is
                            // what gets sent.
                            EditText textboxUrl = (EditText) findViewById(R.id.textbox_url);
                            String url = textboxUrl.getText().toString();
                            // Checking if user wrote an URL, if it wasn't it throws an error
                            if(url.matches("")){
                                Toast toast = Toast.makeText(getApplicationContext(), "You have to specify an URL or username", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            } else {
                                // Intent for opening the other activity
                                Intent intent = new Intent(MainActivity.this, UrlParser.class);
                                // UrlParser reads this extra from its bundle under the key url, so
                                // both sides must use the same key.
                                intent.putExtra("url", url);
                                startActivity(intent);
                            }
                        }
                    }).create();
                    alert.show();
                    return;
                } else {
                    // Later searches skip the notice and go straight to the empty check and
                    // UrlParser.
                    EditText textboxUrl = (EditText) findViewById(R.id.textbox_url);
                    String url = textboxUrl.getText().toString();
                    // Checking if user wrote an URL, if it wasn't it throws an error
                    if(url.matches("")){
                        Toast toast = Toast.makeText(getApplicationContext(), "You have to specify an URL or username", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    } else {
                        // Intent for opening the other activity
                        Intent intent = new Intent(this, UrlParser.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                }
            }
    }
    // GetURL after the enter key is pressed
    public void goUrl() throws IOException {

        // Same steps as goUrl(View), reached from the Enter key listener; the two bodies are
        // separate copies, so a change to one path needs the same change in the other.
        if(!isNetworkAvailable()) {
            Toast toast = Toast.makeText(getApplicationContext(), "There is no Internet connection", Toast.LENGTH_LONG);
            toast.show();
            return;
        } else {
            if(firstTime) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.app_name);
                alert.setIcon(R.mipmap.ic_launcher);
                alert.setMessage(R.string.dialg_lang);
                savedData.edit().putBoolean("firstTime", false).apply();
                firstTime = false;
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText textboxUrl = (EditText) findViewById(R.id.textbox_url);
                        String url = textboxUrl.getText().toString();
                        // Checking if user wrote an URL, if it wasn't it throws an error
                        if(url.matches("")){
                            Toast toast = Toast.makeText(getApplicationContext(), "You have to specify an URL or username", Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        } else {
                            // Intent for opening the other activity
                            Intent intent = new Intent(MainActivity.this, UrlParser.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    }
                }).create();
                alert.show();
                return;
            } else {
                EditText textboxUrl = (EditText) findViewById(R.id.textbox_url);
                String url = textboxUrl.getText().toString();
                // Checking if user wrote an URL, if it wasn't it throws an error
                if(url.matches("")){
                    Toast toast = Toast.makeText(getApplicationContext(), "You have to specify an URL or username", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                } else {
                    // Intent for opening the other activity
                    Intent intent = new Intent(this, UrlParser.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Shows a dialog with the custom rating_dialog view plus a title, icon and message; Rate it!
     * opens the store through rateApp.
     */
    public void ratingBoosterDialog() {
        //handles the rating pop-up
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        builder.setView(inflater.inflate(R.layout.rating_dialog, null))
                // Add action buttons
                .setPositiveButton("Rate it!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        rateApp();
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nuffin
                    }
                });
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(R.string.rating_dialog);

        AlertDialog al = builder.create();
        al.show();
        // Looked up on the dialog after show(), once its custom view is installed; the bar lives
        // in the dialog's layout, so the activity's findViewById would not reach it.
        RatingBar myRatingBar = (RatingBar) al.findViewById(R.id.ratingBar);
        float current = myRatingBar.getRating();
        // Animate the rating bar up to five stars
        ObjectAnimator anim = ObjectAnimator.ofFloat(myRatingBar, "rating", current, 5);
        anim.setDuration(1500);
        anim.start();
    }

    public void rateApp() {
        // The market scheme opens the store app. If no activity handles it, startActivity throws
        // ActivityNotFoundException and the web page for the same id opens instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack, while NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    public void goPro() {
        // Appends pro to this app's package name, so the target id is this package name followed
        // by pro; the web fallback uses the same id.
        Uri uri = Uri.parse("market://details?id=" + getPackageName() + "pro");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()+"pro")));
        }

    }

    /**
     * Takes a View to fit the signature Android requires for layout onClick handlers.
     */
    public void openHelp(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Ends this activity directly rather than using the default back handling.
        finish();
    }
    // This function checks if the device could be connect to the internet
    public boolean hasInternetAccess(Context context) throws IOException {
        // Checks for an active network first, then asks an endpoint that answers 204 with an empty
        // body. Any other answer, such as a redirect or a login page with content, counts as no
        // access.
        if (isNetworkAvailable()) {
            try {
                // Does blocking network I/O, so Android requires the call to run off the main
                // thread.
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204").openConnection());
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(2000); //Await Response of 2s
                urlc.connect();
                return (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlc.getContentLength() == 0);
            } catch (IOException e) {
                // The IOException is logged and falls through to return false instead of
                // propagating.
                Log.e(TAG, "Error checking internet connection", e);
            }
        } else {
            Log.d(TAG, "No network available!");
        }
        return false;
    }
    // Check if device is connect
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active. A connected network does
        // not prove the internet is reachable; hasInternetAccess tests that separately.
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Notifying the user that he should install the PRO app

    void setNotificationAlarm(int days) {
        nBR = new CrossPromoNotificationBR();
        // Worked: 4 days gives 4*24*60*60*1000 = 345,600,000 ms, and 3 days gives 259,200,000 ms.
        // The product is computed in int before widening, so days must stay at 24 or below to fit.
        long daysMilis = (days * 24 * 60 * 60 * 1000);
        Intent intentR = new Intent(this, CrossPromoNotificationBR.class);
        // Request code 0 and an identical explicit intent yield the same PendingIntent on every
        // call, so a new setRepeating replaces the earlier alarm instead of adding another.
        pendingIntent = PendingIntent.getBroadcast(this, 0, intentR, 0);

        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP with the current time as the first trigger fires the receiver at once, waking
        // the device if needed, then once per interval.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), daysMilis, pendingIntent);

    }

    /**
     * Static so the receiver, which has only a Context, can post the notification. A tap opens the
     * pro app's store listing, and setAutoCancel removes the notification on that tap.
     */
    public static void createNotification(String titleMsg, String textMsg, int logo, Context context) {
        Log.i(TAG, "Creating the notification");
        NotificationCompat.Builder NotiBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(logo)
                .setContentTitle(titleMsg)
                .setContentText(textMsg)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(textMsg));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.dorvito.revealhiddenphotospro"));
        PendingIntent pend = PendingIntent.getActivity(context, 0, intent, 0);
        NotiBuilder.setContentIntent(pend);

        NotificationManager NM = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 makes each alarm replace the previous notification rather than stack
        // another.
        NM.notify(1, NotiBuilder.build());
    }

    /**
     * Static nested, so the system can create it without an enclosing MainActivity; each alarm
     * broadcast posts the promo notification.
     */
    public static class CrossPromoNotificationBR extends BroadcastReceiver {
        private static final String TAG = "CrossPromoNotification";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "The cross promo notification should be thrown now");
            createNotification("See Hidden Secrets PRO", "Do you want to see which photos your friends like and comment on?", R.mipmap.ic_launcher_pro_icones, context);
        }
    }
}
