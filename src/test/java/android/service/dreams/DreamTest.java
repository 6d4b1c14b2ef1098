/*
 * Checks that attaching a dream with a window token adds its window's decor view to the window
 * manager only after the main looper runs, with the window's own attributes as the view's layout
 * params.
 */
package android.service.dreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Looper;
import android.view.View;

import framework.FrameworkTestRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(FrameworkTestRunner.class)
public class DreamTest {

    @Test
    public void attachingAddsTheDecorViewOnceTheHandlerRuns() {
        Dream dream = Robolectric.buildService(Dream.class).create().get();
        dream.attach(new Binder());
        ShadowWindowManagerImpl windowManager = Shadow.extract(dream.getWindowManager());
        // Nothing is added during attach itself.
        assertTrue(windowManager.getViews().isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        View decor = dream.mWindow.getDecorView();
        assertEquals(List.of(decor), windowManager.getViews());
        // The same attributes object, not a copy.
        assertSame(dream.mWindow.getAttributes(), decor.getLayoutParams());
    }
}
