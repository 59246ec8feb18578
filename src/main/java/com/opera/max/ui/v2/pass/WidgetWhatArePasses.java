/*
 * A text view that makes links in its text tappable once it has been inflated.
 */
package com.opera.max.ui.v2.pass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class WidgetWhatArePasses extends TextView {

    public WidgetWhatArePasses(Context context) {
        super(context);
    }

    public WidgetWhatArePasses(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetWhatArePasses(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument TextView constructor exists only from API 21, so lint's NewApi check is
     * silenced here.
     */
    @SuppressLint("NewApi")
    public WidgetWhatArePasses(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // LinkMovementMethod routes taps on URL spans in the text to their links.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private String getFaqUrl() {
        return "http://www.app-vendor.example/help/faq";
    }
}
