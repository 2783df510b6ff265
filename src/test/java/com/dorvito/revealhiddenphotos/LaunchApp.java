/*
 * Drives the app under Robolectric from one JUnit method, so that it can be run without a device.
 * It opens MainActivity a chosen number of times and prints the visible text of each screen and of
 * the dialogs each open shows. When a search text is given, it types the text, presses the search
 * button and accepts a notice if one appears, then follows the started results activity until its
 * WebView loads. The last screen reached is drawn into a bitmap and written as a PNG. The helpers
 * find and awaitLoadedUrl are also called by the other test classes in this package.
 */
package com.dorvito.revealhiddenphotos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

import profilepages.ProfilePages;

/**
 * The start, not a test: Robolectric has no launcher, so this opens MainActivity as the system
 * would and prints what the screens show. mvn -q test -Dtest=LaunchApp [-Dopens=n] [-Dsearch=text]
 * The picture of the last screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // Needs a value of at least 1, because the code after the loop reads the controller that
        // the loop creates.
        int opens = Integer.getInteger("opens", 1);
        // When the property is unset the whole search part is skipped, and the saved picture is
        // the main screen.
        String search = System.getProperty("search");
        ActivityController<MainActivity> controller = null;
        for (int open = 1; open <= opens; open++) {
            // The earlier instance goes through pause, stop and destroy before the next one is
            // built, so each open after the first acts as a user leaving the app and coming back.
            if (controller != null) controller.pause().stop().destroy();
            // ShadowDialog keeps every dialog shown during the run, so only the dialogs past this
            // index belong to the open that follows.
            int dialogs = ShadowDialog.getShownDialogs().size();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            System.out.println("== open " + open);
            printDialogs(dialogs);
        }
        Activity main = controller.get();
        // Only the final open's screen is printed here; the loop printed just the dialogs.
        print(main.getWindow().getDecorView());
        Activity last = main;
        if (search != null) {
            // Port 0 lets the system pick a free port, which is read back from the server's
            // address on the next line.
            HttpServer pages = ProfilePages.start(0);
            // Ion then sends the app's page requests through the local server, so they are
            // answered by its profile files.
            Ion.getDefault(main).configure().proxy("127.0.0.1", pages.getAddress().getPort());
            System.out.println("== search \"" + search + "\"");
            ((EditText) main.findViewById(R.id.textbox_url)).setText(search);
            int dialogs = ShadowDialog.getShownDialogs().size();
            // The button is found by its visible label from the string resource, not by its id.
            find(main.getWindow().getDecorView(), main.getString(R.string.search)).performClick();
            printDialogs(dialogs);
            Dialog notice = ShadowDialog.getLatestDialog();
            // A notice counts only if a new dialog appeared after the click and is still showing;
            // otherwise the latest dialog belongs to an earlier step.
            if (ShadowDialog.getShownDialogs().size() > dialogs && notice.isShowing()) {
                ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // Runs the tasks that the click and the button press posted to the main looper, before
            // the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Returns null when nothing was started; the printed toast may then say why.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                // The results activity is built from the same intent that MainActivity sent, so it
                // gets the typed text as an extra.
                last = Robolectric.buildActivity(UrlParser.class, next).setup().get();
                System.out.println("loaded: " + awaitLoadedUrl(last));
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            pages.stop(0);
        }
        View screen = last.getWindow().getDecorView();
        // Uses the laid-out size of the decor view, which setup() has already measured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The class runs in native graphics mode, so drawing produces real pixels rather than a
        // blank bitmap.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/screen.png");
    }

    /** Idles the main looper until the results screen's WebView loads a URL (20 s at most). */
    static String awaitLoadedUrl(Activity parser) throws InterruptedException {
        WebView webView = parser.findViewById(R.id.webview);
        // A wall-clock deadline, because the load depends on network threads that run outside the
        // looper.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            // The sleep lets Ion's background threads make progress; idling then runs the
            // callbacks they posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null if the 20 s passed without a load.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void printDialogs(int from) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // When nothing new was shown, from equals the size, the sublist is empty and nothing is
        // printed.
        for (Dialog dialog : shown.subList(from, shown.size())) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an empty search box still prints what it
            // asks for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            // TextView is tested first, so a Button prints its label and is not walked as a group.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static View find(View view, String text) {
        // contentEquals compares characters only, so styled text still matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order; the first match wins.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null when no view in the tree has exactly this text.
        return null;
    }
}
