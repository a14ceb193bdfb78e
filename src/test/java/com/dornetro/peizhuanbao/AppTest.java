/*
 * Starts the ImagePicker activity under Robolectric and checks that the manifest and resources
 * agree with the hand-written R ids. The activity's theme must be MyTranslucentTheme and resolve
 * windowIsTranslucent to true. The app strings and launcher drawables must load, file_paths must
 * parse with a paths root, and the app icon must be app_icon.
 */
package com.dornetro.peizhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;

import com.dornetro.ImagePicker.ImagePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 19: the manifest and the resources that the hand-written R classes name. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void imagePickerOpensWithItsThemeAndTheIdsFindTheirResources() throws Exception {
        ImagePicker activity = Robolectric.buildActivity(ImagePicker.class).create().get();
        ActivityInfo info = activity.getPackageManager().getActivityInfo(
                new ComponentName(activity, ImagePicker.class), PackageManager.GET_META_DATA);
        // Compares against the id from com.dornetro.ImagePicker.R, while the strings and drawables
        // below use this package's R.
        assertEquals(com.dornetro.ImagePicker.R.style.MyTranslucentTheme, info.getThemeResource());
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        assertTrue(a.getBoolean(0, false));
        a.recycle();

        Resources res = activity.getResources();
        assertEquals("Peizhuanbao", res.getString(R.string.app_name));
        assertEquals("Game view", res.getString(R.string.game_view_content_description));
        for (int id : new int[] {R.drawable.unity_static_splash, R.mipmap.app_icon, R.mipmap.app_icon_round,
                R.mipmap.ic_launcher_background, R.mipmap.ic_launcher_foreground}) {
            // Each id must resolve to a drawable that loads, which fails if an R value points at
            // no resource.
            assertNotNull(res.getDrawable(id, null));
        }
        XmlResourceParser xml = res.getXml(com.dornetro.ImagePicker.R.xml.file_paths);
        // Two next() calls are expected to land on the root element of file_paths.
        xml.next();
        xml.next();
        assertEquals("paths", xml.getName());
        assertEquals(R.mipmap.app_icon, activity.getApplicationInfo().icon);
    }
}
