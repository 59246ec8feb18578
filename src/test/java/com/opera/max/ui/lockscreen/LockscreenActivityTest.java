package com.opera.max.ui.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import com.opera.max.global.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lock screen opens and lays out its fixed rows, with and without the reminder card. */
@RunWith(RobolectricTestRunner.class)
public class LockscreenActivityTest {
    @Test
    public void opensOnEveryRotation() throws Exception {
        Field counter = LockscreenAdapter.class.getDeclaredField("rotationCounter");
        counter.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            counter.setInt(null, i);
            LockscreenActivity activity = Robolectric.buildActivity(LockscreenActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.lockscreen_notifications);
            assertFalse("rotation " + i, activity.isFinishing());
            RecyclerView.ViewHolder slot = list.findViewHolderForAdapterPosition(1);
            // The reminder (sunset) card takes the second row on every third opening, an ad row otherwise.
            assertEquals("rotation " + i, i == 0, slot.getItemViewType() == 3);
            assertNotNull("rotation " + i, list.findViewHolderForAdapterPosition(0));
            assertNotNull("rotation " + i, list.findViewHolderForAdapterPosition(3));
        }
    }
}
