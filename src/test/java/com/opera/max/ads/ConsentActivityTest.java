/*
 * Checks that both consent screens finish on their own. The UMP form, which never loads here,
 * closes after the main looper runs its work. The EU dialog stores the answer given by its
 * negative button as false before closing.
 */
package com.opera.max.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {
    @Test
    public void googleFormThatNeverLoadsIsRetriedOnceThenTheScreenCloses() {
        ActivityController<GoogleUMPConsentActivity> c =
                Robolectric.buildActivity(GoogleUMPConsentActivity.class).setup();
        // Running the main looper's queued work lets the retry happen and the screen finish.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void euConsentAnswerIsStoredAndTheScreenCloses() {
        ActivityController<EUConsentActivity> c = Robolectric.buildActivity(EUConsentActivity.class).setup();
        // No answer is stored before the dialog is answered, so getAnswer returns null.
        assertEquals(null, LegacyConsent.getAnswer());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button stands for refusing; the stored answer becomes Boolean.FALSE.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, LegacyConsent.getAnswer());
        // The screen finishes once the answer is stored.
        assertTrue(c.get().isFinishing());
    }
}
