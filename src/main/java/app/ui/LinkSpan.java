package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Text that opens a web address when tapped.
 */
public class LinkSpan extends ClickableSpan {
    private final String url;

    public LinkSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        UrlLauncher.open(widget.getContext(), url, 0);
    }
}
