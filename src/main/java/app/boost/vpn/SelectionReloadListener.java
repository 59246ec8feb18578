/*
 * Calls TurboSessionManager.reloadState whenever the web app selection reports a change.
 */
package app.boost.vpn;

import com.opera.max.web.WebAppSelection;

public final class SelectionReloadListener implements WebAppSelection.SelectionListener {
    @Override
    public final void onSelectionChanged() {
        TurboSessionManager.reloadState();
    }
}
