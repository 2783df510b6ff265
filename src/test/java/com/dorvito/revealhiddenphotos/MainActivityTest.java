/*
 * Tests MainActivity under Robolectric by checking what the user sees and which intents, toasts,
 * dialogs, alarms and notifications each action produces. The covered actions are the title font,
 * the search flow with its one-time notice, the enter key, refusals of empty or offline searches,
 * the help screen, the rating and upgrade dialogs tied to the open count, the notification alarm,
 * sharing and the connectivity probe. Stored state sits in the SharedPreferences file named
 * MainActivity: tests preset it through reopen or direct edits and read back what the activity
 * wrote. Robolectric resets the application between tests, so each test starts with empty
 * preferences. Dialogs are looked up with dialogShowing and pressed with tap, which idles the main
 * looper so that the effects of the click have happened.
 */
package com.dorvito.revealhiddenphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Web store address prefix; tests append the package name.
     */
    private static final String STORE = "http://play.google.com/store/apps/details?id=";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; the file name must match the one the activity uses, since the
     * assertions read keys the activity writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MainActivity", 0);

    /**
     * Builds and resumes a new instance each call; earlier instances are left running.
     */
    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the main screen once more than the stored count, as a user reopening the app. */
    private MainActivity reopen(int timesAppOpened) {
        // commit() writes synchronously, so the activity sees the values when it opens. For
        // example, reopen(2) is the third open and reopen(5) the sixth. alarmSet is stored as true
        // along with the count.
        prefs.edit().putInt("timesAppOpened", timesAppOpened).putBoolean("alarmSet", true).commit();
        return open();
    }

    private static Dialog dialogShowing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so a dialog hidden behind a newer one is not found.
        // The result is null when there is no dialog, it is dismissed, or the text is absent.
        if (dialog == null || !dialog.isShowing()) return null;
        return LaunchApp.find(dialog.getWindow().getDecorView(), text) != null ? dialog : null;
    }

    private static void tap(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Runs what the click posted, such as the activity start that the assertions then read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsTitleCountsOpensAndBackFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.setup().get();
        TextView title = main.findViewById(R.id.title);
        assertEquals("See Hidden Secrets", title.getText().toString());
        ShadowTypeface font = shadowOf(title.getTypeface());
        assertEquals("fonts/klavika-bold-webfont.ttf", font.getFontDescription().getFamilyName());
        assertNotNull(main.findViewById(R.id.textbox_url));
        assertNotNull(main.findViewById(R.id.fb_share_button));
        // The first open stores an open count of 1 and the version code 1.
        assertEquals(1, prefs.getInt("timesAppOpened", 0));
        assertEquals(1, prefs.getInt("versionCode", 0));
        // The first instance is destroyed before reopening, so the second open counts 2.
        controller.pause().stop().destroy();
        open();
        assertEquals(2, prefs.getInt("timesAppOpened", 0));
        main = open();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchButtonShowsLanguageNoticeOnceThenStartsResults() {
        MainActivity main = open();
        ((EditText) main.findViewById(R.id.textbox_url)).setText("jane.public");
        LaunchApp.find(main.getWindow().getDecorView(), "Search").performClick();
        Dialog notice = dialogShowing(main.getString(R.string.dialg_lang));
        assertNotNull(notice);
        // The notice holds back the start until it is accepted.
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(notice, DialogInterface.BUTTON_POSITIVE);
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(UrlParser.class.getName(), results.getComponent().getClassName());
        assertEquals("jane.public", results.getStringExtra("url"));

        // Dismissed so that dialogShowing cannot still find the old notice after the second click;
        // a null there then proves no new notice appeared.
        notice.dismiss();
        LaunchApp.find(main.getWindow().getDecorView(), "Search").performClick();
        assertNull(dialogShowing(main.getString(R.string.dialg_lang)));
        assertEquals("jane.public", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void enterKeyDownStartsResults() {
        // Presets firstTime to false; unlike the first search in the test above, results then
        // start on the key press with no notice in between.
        prefs.edit().putBoolean("firstTime", false).commit();
        MainActivity main = open();
        EditText box = main.findViewById(R.id.textbox_url);
        box.setText("www.facebook.com/jane.public");
        // A key-up of Enter starts nothing; only key-down, checked next, is handled and returns
        // true.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(UrlParser.class.getName(), results.getComponent().getClassName());
        assertEquals("www.facebook.com/jane.public", results.getStringExtra("url"));
    }

    @Test
    public void searchRefusesEmptyBoxAndNoNetworkFromButtonAndEnter() throws Exception {
        MainActivity main = open();
        EditText box = main.findViewById(R.id.textbox_url);
        // goUrl is called directly with the box as its view argument. On this first search the
        // language notice appears before the refusal.
        main.goUrl(box);
        // Accepting the notice leads to the empty-box toast.
        tap(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("You have to specify an URL or username", ShadowToast.getTextOfLatestToast());
        // Clears the toast so the next assertion proves that a new toast was made by the Enter
        // path.
        ShadowToast.reset();
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("You have to specify an URL or username", ShadowToast.getTextOfLatestToast());

        box.setText("jane.public");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.goUrl(box);
        assertEquals("There is no Internet connection", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("There is no Internet connection", ShadowToast.getTextOfLatestToast());
        // None of the four attempts started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void helpShowsRenderedTextsInTheFont() {
        MainActivity main = open();
        // The help link starts HelpActivity, which is then built from that same intent.
        main.findViewById(R.id.helpTxt).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        TextView title = activity.findViewById(R.id.titleHelp);
        assertEquals("fonts/klavika-bold-webfont.ttf",
                shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
        for (int id : new int[] {R.id.fb_example, R.id.faq_search, R.id.faq_lang}) {
            CharSequence text = ((TextView) activity.findViewById(id)).getText();
            // Markup must be rendered, not shown raw: no '<' remains and at least one bold or
            // italic span is present.
            assertFalse(text.toString(), text.toString().contains("<"));
            assertTrue(((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0);
        }
    }

    @Test
    public void thirdOpenAsksForRatingAndFallsBackToTheWebStore() {
        // With a stored count of 2 this is the third open, which shows the rating dialog.
        MainActivity main = reopen(2);
        Dialog rating = dialogShowing(main.getString(R.string.rating_dialog));
        assertNotNull(rating);
        // Advances the looper clock 1.6 s so delayed work runs; afterwards the bar must show 5
        // stars.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(5f, ((RatingBar) rating.findViewById(R.id.ratingBar)).getRating(), 0f);
        tap(rating, DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the store app's market: address for this package.
        assertEquals("market://details?id=com.dorvito.revealhiddenphotos",
                shadowOf(main).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE + "com.dorvito.revealhiddenphotos"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web address gets a handler; the market: address has none.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so rateApp must fall back to the web address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.rateApp();
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void proPromoShowsOnEveryThirdOpenAfterTheRating() {
        String promo = "See Hidden Secrets PRO";
        // The sixth open shows the upgrade dialog; the seventh does not, and the ninth shows it
        // again. The dialog appears every third open after the rating.
        MainActivity main = reopen(5);
        Dialog dialog = dialogShowing(promo);
        assertNotNull(dialog);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.dorvito.revealhiddenphotospro",
                shadowOf(main).getNextStartedActivity().getDataString());
        // Dismissed so that a later open showing no dialog cannot match this one as the latest.
        dialog.dismiss();
        reopen(6);
        assertNull(dialogShowing(promo));
        reopen(8);
        assertNotNull(dialogShowing(promo));
    }

    @Test
    public void proNotificationAlarmPostsNotificationAndIsReArmedOnceAfterUpdate() {
        open();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // The first open schedules a repeating alarm every 4 days.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(TimeUnit.DAYS.toMillis(4), alarm.getIntervalMs());
        // Firing it and idling delivers the broadcast, which posts notification id 1 with the
        // upgrade icon and a store intent.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(R.mipmap.ic_launcher_pro_icones, posted.getSmallIcon().getResId());
        assertEquals("market://details?id=com.dorvito.revealhiddenphotospro",
                shadowOf(posted.contentIntent).getSavedIntent().getDataString());

        // After cancelling, a plain reopen schedules nothing, since the stored state remembers the
        // alarm.
        alarmManager.cancel(alarm.operation);
        open();
        assertNull(alarms.peekNextScheduledAlarm());
        // A stored version code of 0 looks like an update from an older install; the next open
        // re-arms the alarm, this time every 3 days.
        prefs.edit().putInt("versionCode", 0).commit();
        open();
        // getNextScheduledAlarm removes the alarm it returns, so the null peek after the last open
        // shows no new alarm was added.
        assertEquals(TimeUnit.DAYS.toMillis(3), alarms.getNextScheduledAlarm().getIntervalMs());
        open();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void shareButtonHandsOnTheStoreLink() {
        MainActivity main = open();
        main.findViewById(R.id.fb_share_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share button's tap ends in a chooser wrapping ACTION_SEND whose text is the web
        // store link.
        assertEquals(STORE + "com.dorvito.revealhiddenphotos", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A responder on loopback that the JVM's HTTP proxy setting points at, for one answer. */
    private static boolean internetAccessWith(MainActivity main, String answer) throws Exception {
        // Port 0 picks a free port; closing the server when the try ends also ends an accept()
        // that is still waiting.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread responder = new Thread(() -> {
                // Serves a single connection: it reads one chunk of up to 4096 bytes, ignores it
                // and writes the canned answer.
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] request = new byte[4096];
                    in.read(request);
                    OutputStream out = socket.getOutputStream();
                    out.write(answer.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            responder.start();
            // Points the JVM's plain-http proxy properties at the responder, so the probe's
            // request lands there.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            try {
                return main.hasInternetAccess(main);
            } finally {
                // Cleared in finally so that later requests in the JVM are not proxied; join waits
                // at most 5 s for the responder.
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
                responder.join(5000);
            }
        }
    }

    @Test
    public void internetAccessOnlyForAnEmpty204() throws Exception {
        MainActivity main = open();
        // The probe passes only for status 204 with an empty body; a 200, or a 204 that has a
        // body, both fail.
        assertTrue(internetAccessWith(main, "HTTP/1.1 204 No Content\r\nContent-Length: 0\r\n\r\n"));
        assertFalse(internetAccessWith(main, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"));
        assertFalse(internetAccessWith(main, "HTTP/1.1 204 No Content\r\nContent-Length: 2\r\n\r\nok"));
    }
}
