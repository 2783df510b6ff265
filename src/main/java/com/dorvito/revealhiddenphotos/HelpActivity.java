/*
 * Shows the help screen: sets its layout, applies the bundled bold font to the title, and fills
 * three text views from string resources parsed as HTML.
 */
package com.dorvito.revealhiddenphotos;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        TextView titleHelp = (TextView) findViewById(R.id.titleHelp);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/klavika-bold-webfont.ttf");
        titleHelp.setTypeface(typeface);
        TextView fbExample = (TextView) findViewById(R.id.fb_example);
        // Html.fromHtml turns tags in the resource into styled spans; setting the raw string would
        // show the tags as literal text.
        fbExample.setText(Html.fromHtml(getString(R.string.fb_example)));
        TextView faqSearch = (TextView) findViewById(R.id.faq_search);
        faqSearch.setText(Html.fromHtml(getString(R.string.faq_search)));
        TextView faqLang = (TextView) findViewById(R.id.faq_lang);
        faqLang.setText(Html.fromHtml(getString(R.string.faq_lang)));
    }
}
