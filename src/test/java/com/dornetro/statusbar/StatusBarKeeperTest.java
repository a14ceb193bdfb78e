/*
 * Exercises StatusBarKeeper's static calls on a Robolectric activity set as
 * UnityPlayer.currentActivity. The checks cover the window's FLAG_FULLSCREEN, the decor view's
 * inset visibility, the WindowInsetsController's light-status-bar appearance and the legacy system
 * UI flags. fullscreen() idles the main looper before reading, since the checks expect the
 * keeper's window changes to have run there. insetsChange() replays the current insets through the
 * decor view, acting as a system insets change.
 */
package com.dornetro.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 to 11: the status bar as the game drives it. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarKeeperTest {
    private Activity activity;
    private View decor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        decor = activity.getWindow().getDecorView();
    }

    private boolean fullscreen() {
        shadowOf(Looper.getMainLooper()).idle();
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private boolean visible(int types) {
        return decor.getRootWindowInsets().isVisible(types);
    }

    private void insetsChange() {
        // Sends the decor view its own current insets, so an insets listener set on it runs.
        decor.dispatchApplyWindowInsets(decor.getRootWindowInsets());
    }

    @Test
    public void resetShowAndSetLightIconsChooseIconsByBackground() {
        StatusBarKeeper.init(true);
        StatusBarKeeper.ResetShow(true);
        assertFalse(fullscreen());
        assertTrue(visible(WindowInsets.Type.statusBars()));
        // A dark background gets white icons: no light-status-bar appearance.
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        assertEquals(0, decor.getWindowInsetsController().getSystemBarsAppearance() & light);
        // Both ResetShow calls are expected to lay the content out behind a stable status bar,
        // with the light-bar flag added only for a light background.
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        assertEquals(layout, decor.getSystemUiVisibility());

        StatusBarKeeper.ResetShow(false);
        assertFalse(fullscreen());
        // A light background, ResetShow(false), gets dark icons through both the insets-controller
        // appearance and the legacy flag.
        assertEquals(light, decor.getWindowInsetsController().getSystemBarsAppearance() & light);
        assertEquals(layout | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());

        StatusBarKeeper.setLightIcons(true);
        assertFalse(fullscreen());
        // setLightIcons(true) clears the light appearance again without going fullscreen.
        assertEquals(0, decor.getWindowInsetsController().getSystemBarsAppearance() & light);
    }

    @Test
    public void applyHideHidesStatusAndNavigationBars() {
        StatusBarKeeper.init(false);
        StatusBarKeeper.ResetShow(false);
        // applyHide hides both bars and sets FLAG_FULLSCREEN even right after a show.
        StatusBarKeeper.applyHide();
        assertTrue(fullscreen());
        assertFalse(visible(WindowInsets.Type.statusBars()));
        assertFalse(visible(WindowInsets.Type.navigationBars()));
    }

    @Test
    public void insetChangesShowTheBarOnlyWhenNotForceHidden() {
        StatusBarKeeper.init(true);
        StatusBarKeeper.applyHide();
        assertTrue(fullscreen());
        // After init(true), an insets change leaves the bars hidden.
        insetsChange();
        assertTrue(fullscreen());

        StatusBarKeeper.setForceHide(false);
        // Once force-hide is off, the same insets change shows the status bar again.
        insetsChange();
        assertFalse(fullscreen());
        assertTrue(visible(WindowInsets.Type.statusBars()));
    }

    @Test
    public void statusBarHeight() {
        assertTrue(StatusBarKeeper.getStatusBarHeight() > 0);
        UnityPlayer.currentActivity = null;
        // With no current activity the height falls back to 0 instead of failing.
        assertEquals(0, StatusBarKeeper.getStatusBarHeight());
    }
}
