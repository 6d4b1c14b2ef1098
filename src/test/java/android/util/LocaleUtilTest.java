/*
 * Checks that LocaleUtil gives a right-to-left layout direction for Arabic and Hebrew locales, and
 * left-to-right for a US locale, the root locale and a null locale.
 */
package android.util;

import static org.junit.Assert.assertEquals;

import android.view.View;

import framework.FrameworkTestRunner;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FrameworkTestRunner.class)
public class LocaleUtilTest {

    @Test
    public void arabicAndHebrewScriptsAreRightToLeftAndOthersLeftToRight() {
        assertEquals(View.LAYOUT_DIRECTION_RTL, LocaleUtil.getLayoutDirectionFromLocale(new Locale("ar", "EG")));
        assertEquals(View.LAYOUT_DIRECTION_RTL, LocaleUtil.getLayoutDirectionFromLocale(new Locale("iw", "IL")));
        assertEquals(View.LAYOUT_DIRECTION_LTR, LocaleUtil.getLayoutDirectionFromLocale(Locale.US));
        // A null locale gives left-to-right rather than throwing, so callers need no null check of
        // their own.
        assertEquals(View.LAYOUT_DIRECTION_LTR, LocaleUtil.getLayoutDirectionFromLocale(null));
        assertEquals(View.LAYOUT_DIRECTION_LTR, LocaleUtil.getLayoutDirectionFromLocale(Locale.ROOT));
    }
}
