/*
 * Checks under Robolectric that the ids kept in LicenseStringIds, LayoutIds and DrawableIds still
 * name the app's built resources: the string by its text, and the layout and drawable by their
 * entry names.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void pinnedIdsReachTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Licence allowed.", context.getString(LicenseStringIds.allow));
        assertEquals("ui_button", context.getResources().getResourceEntryName(LayoutIds.ui_button));
        assertEquals("page_turn", context.getResources().getResourceEntryName(DrawableIds.page_turn));
    }
}
