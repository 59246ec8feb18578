/*
 * Pins generated resource ids that other code relies on by number or by position. Each numbered id
 * must keep its value and name a resource of the expected type. Styleable indexes must keep their
 * positions in the attribute arrays.
 */
package app.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import com.opera.max.global.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void numberedIdsKeepTheirValuesAndNameResourcesOfTheirType() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // The dialogs read their buttons through the numbered ids.
        assertEquals(2131820714, ResourceIds.resId2131820714);
        // The value check fixes the raw number, and the lookup checks that the number still names
        // the string the dialogs expect.
        assertEquals("OK", context.getString(ResourceIds.resId2131820714));
        // getResourceTypeName throws for an id that names no resource, so each of these lines also
        // checks that the id exists.
        assertEquals("string", res.getResourceTypeName(ResourceIds.resId2131821302));
        assertEquals("drawable", res.getResourceTypeName(ResourceIds2.id7f0800a9));
        assertEquals("id", res.getResourceTypeName(ResourceIds3.resIdA));
        assertEquals("layout", res.getResourceTypeName(ResourceIds4.id_7f0c0042));
        assertEquals("plurals", res.getResourceTypeName(ResourceIdsQuaternary.abc_action_bar_title_item));
    }

    @Test
    public void styleablesReadByPositionKeepTheirOrder() {
        // PageTabControl and CirclePageTabIndicator read their attributes by index.
        assertEquals(0, R.styleable.PageTabControl_ptcIndicatorColor);
        // These are positions in the PageTabControl attribute array; if attributes are added or
        // reordered, they shift and reads by index return other attributes.
        assertEquals(5, R.styleable.PageTabControl_ptcTabWidth);
        assertEquals(8, R.styleable.PageTabControl_ptcSeparatorPadding);
        assertEquals(0, R.styleable.CirclePageTabIndicator_cptiCentered);
        assertEquals(4, R.styleable.CirclePageTabIndicator_cptiStrokeWidth);
        // StyledTextView passes these two in one array, which must be sorted.
        assertEquals(true, R.attr.textAppearanceEnabled < R.attr.textAppearanceDisabled);
    }
}
