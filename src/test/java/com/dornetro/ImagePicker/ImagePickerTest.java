package com.dornetro.ImagePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dornetro.example.UnityHostExample;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1 to 6: the picker as the game opens it, with the test playing the other apps' part. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private Activity unity;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
    }

    private ImagePicker open(String type, int n) {
        ImagePicker.OpenImagePicker("Picker", "OnPicked", type, n);
        return UnityHostExample.startedPicker(unity);
    }

    /** What the game received, as JSON, after waiting for {@code count} messages. */
    private List<JSONObject> messages(int count) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String msg : UnityHostExample.waitForMessages(count)) {
            assertTrue(msg.startsWith("Picker OnPicked "));
            out.add(new JSONObject(msg.substring("Picker OnPicked ".length())));
        }
        return out;
    }

    private Uri image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        return UnityHostExample.image(unity, name, w, h, format);
    }

    private Uri file(String name, byte[] data) throws Exception {
        File file = new File(unity.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(data);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void cameraPhotoIsShrunkAndSaved() throws Exception {
        ImagePicker picker = open("Camera", 1);
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = picker.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        ExifInterface portrait = new ExifInterface(new File(picker.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CameraTemp.jpg").getPath());
        portrait.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        portrait.saveAttributes();
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);

        List<JSONObject> got = messages(2);
        assertEquals("2", got.get(0).getString("mCode"));
        assertEquals("1", got.get(1).getString("mCode"));
        String path = got.get(1).getJSONArray("Paths").getString(0);
        assertTrue(new File(path).getName().matches("Camera_\\d+\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(2048, saved.getWidth());
        assertEquals(683, saved.getHeight());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void recreatedPickerTakesTheResultWithoutOpeningASecondPicker() throws Exception {
        ImagePicker.OpenImagePicker("Picker", "OnPicked", "Album", 2);
        ActivityController<ImagePicker> controller =
                Robolectric.buildActivity(ImagePicker.class, shadowOf(unity).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        shadowOf(unity).clearNextStartedActivities();
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.get().getActivityResultRegistry().dispatchResult(request.requestCode, Activity.RESULT_OK,
                UnityHostExample.picked(image("a.jpg", 40, 30, Bitmap.CompressFormat.JPEG)));

        List<JSONObject> got = messages(2);
        assertEquals(2, got.size());
        assertEquals(1, got.get(1).getJSONArray("Paths").length());
    }

    @Test
    public void albumKeepsReadableImagesAndLeavesOutGifsAndBrokenFiles() throws Exception {
        ImagePicker picker = open("Album", 3);
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());
        assertEquals(3, request.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, '!', (byte) 0xF9, 4, 0, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, UnityHostExample.picked(
                image("big.png", 1000, 2500, Bitmap.CompressFormat.PNG), file("a.gif", gif), file("broken.jpg", new byte[] {1, 2, 3})));

        List<JSONObject> got = messages(2);
        assertEquals("2", got.get(0).getString("mCode"));
        JSONArray paths = got.get(1).getJSONArray("Paths");
        assertEquals(1, paths.length());
        assertTrue(new File(paths.getString(0)).getName().matches("Img_\\d+_0\\.png"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.decodeFile(paths.getString(0), o);
        assertEquals("image/png", o.outMimeType);
        assertEquals(2048, o.outHeight);
        assertEquals(819, o.outWidth);
    }

    @Test
    public void albumSingleWithNothingReadableSendsCodeZero() throws Exception {
        ImagePicker picker = open("Album", 1);
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertFalse(request.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        Intent data = new Intent().setData(file("broken.jpg", new byte[] {1, 2, 3}));
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, data);

        List<JSONObject> got = messages(2);
        assertEquals("2", got.get(0).getString("mCode"));
        assertEquals("0", got.get(1).getString("mCode"));
        assertEquals(0, got.get(1).getJSONArray("Paths").length());
    }

    @Test
    public void oldAlbumCutsToTheLimitAndCancelSendsCodeZero() throws Exception {
        ImagePicker picker = open("OldAlbum", 2);
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, UnityHostExample.picked(
                image("a.jpg", 10, 10, Bitmap.CompressFormat.JPEG), image("b.jpg", 10, 10, Bitmap.CompressFormat.JPEG),
                image("c.jpg", 10, 10, Bitmap.CompressFormat.JPEG)));
        List<JSONObject> got = messages(2);
        JSONArray paths = got.get(1).getJSONArray("Paths");
        assertEquals(2, paths.length());
        assertTrue(paths.getString(1).endsWith("_1.jpg"));

        ShadowLog.clear();
        picker = open("OldAlbum", 1);
        request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertFalse(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(picker).receiveResult(request, Activity.RESULT_CANCELED, null);
        got = messages(1);
        assertEquals(1, got.size());
        assertEquals("0", got.get(0).getString("mCode"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void noneFinishesAndSendsNothing() throws Exception {
        ImagePicker picker = open("None", 1);
        assertTrue(picker.isFinishing());
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertEquals(0, messages(0).size());
    }

    @Test
    public void photoPickerIsAvailable() {
        assertTrue(ImagePicker.isPhotoPicker());
    }

    @Test
    public void saveImageGalleryWritesOnceUnderPicturesSubDir() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        assertTrue(ImagePicker.SaveImageGallery(png, "label", "/Labels/"));
        assertTrue(ImagePicker.SaveImageGallery(png, "label", "Labels"));
        assertTrue(ImagePicker.SaveImageGallery(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0}, "photo", "Labels"));
        assertFalse(ImagePicker.SaveImageGallery(new byte[0], "empty", "Labels"));

        List<String> rows = new ArrayList<>();
        try (Cursor c = unity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns._ID}, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
                Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(3));
                if (c.getString(0).equals("label.png")) {
                    assertEquals(png.length, unity.getContentResolver().openInputStream(item).readAllBytes().length);
                }
            }
        }
        assertEquals(List.of("label.png Pictures/Labels/ image/png", "photo.jpg Pictures/Labels/ image/jpeg"), rows);
    }
}
