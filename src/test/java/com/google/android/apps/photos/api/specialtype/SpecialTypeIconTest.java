/*
 * Checks, under Robolectric with a plain Application, that each SpecialType value's iconRes
 * resolves to a BitmapDrawable that BitmapFactory can also decode, and that its nameRes string is
 * non-empty; a single failing enum value fails the whole test.
 */
package com.google.android.apps.photos.api.specialtype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The thumbnail provider casts each special type's icon to BitmapDrawable and shows its name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpecialTypeIconTest {

    @Test
    public void everyTypeHasABitmapIconAndAName() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (SpecialType type : SpecialType.values()) {
            Drawable icon = res.getDrawable(type.iconRes, null);
            // The message names the enum value and the drawable actually resolved, so a failed
            // cast shows which type broke and what class it got instead.
            assertTrue(type + " icon is " + icon, icon instanceof BitmapDrawable);
            assertNotNull(BitmapFactory.decodeResource(res, type.iconRes));
            assertFalse(res.getString(type.nameRes).isEmpty());
        }
    }
}
