// Stand-in for the Facebook SDK (share and sign-in, not rebuilt): a Button with the word "Share";
// a tap hands its content to a ShareDialog of its activity.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.share.model.ShareLinkContent;

public class ShareButton extends Button {
    private ShareLinkContent content;

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Share");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = getContext();
                while (!(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
                if (content != null) new ShareDialog((Activity) c).show(content);
            }
        });
    }

    public void setShareContent(ShareLinkContent content) {
        this.content = content;
    }
}
