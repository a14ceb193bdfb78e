/*
 * Lets Unity open the system photo picker, an older image chooser or the camera in a separate
 * activity, shrink the chosen pictures and report their saved paths back through UnitySendMessage.
 * OpenImagePicker stores the target object, callback, picker type and pick limit in static fields
 * before starting the activity, and onCreate reads them to decide which picker to register and
 * launch. Each result goes to a PickerResult overload, which sends code 2, then processes on a
 * background thread and sends code 1 with a JSON array of paths or code 0 with an empty one.
 * SaveImageGallery is a separate static path that writes raw image bytes into the shared Pictures
 * collection.
 */
package com.dornetro.ImagePicker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class ImagePicker extends AppCompatActivity {
    /**
     * Set by OpenImagePicker before the activity starts; onCreate only opens a picker for Camera,
     * Album and OldAlbum, and any other value finishes the activity without sending a message.
     */
    public static Type PickerType = Type.None;

    /**
     * Target object and method for every UnitySendMessage call; while either is null, messages are
     * dropped.
     */
    public static String ObjectName;
    public static String CallBackName;
    /**
     * Upper bound on selected images; a value above 1 picks the multi-select contracts, otherwise
     * single-select is used.
     */
    private static int MAX_PICK_COUNT = 9;
    private static final int MAX_IMAGE_SIZE = 2048;
    /**
     * Passed to every compress call, where PNG output ignores it because PNG is lossless.
     */
    private static final int JPEG_QUALITY = 95;
    /**
     * Launchers must be registered during onCreate, which is why each open method registers before
     * it launches.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    private ActivityResultLauncher<Boolean> pickImage;
    private ActivityResultLauncher<Void> pickCamera;
    // 重建（旋转/进程恢复）时选择器仍在显示：只重新注册以接收结果，不再打开第二个
    private boolean recreated;
    /**
     * Compared byte by byte against the start of the data in getImageExtension.
     */
    private static final byte[] JPEG_SIG = { (byte)0xFF, (byte)0xD8, (byte)0xFF };
    private static final byte[] PNG_SIG  = { (byte)0x89, 'P','N','G' };
    public enum Type {
        Camera,
        Album,
        OldAlbum,
        OpenFile,
        None
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the activity was rebuilt while the picker was already
        // showing, so the open methods re-register to get the result but skip launch.
        recreated = savedInstanceState != null;

        switch (PickerType) {
            case Camera:
                openCamera();
                break;
            case Album:
                openAlbum();
                break;
            case OldAlbum:
                openOldAlbum();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Uses the system photo picker on API 33 and up when it is available and otherwise falls back
     * to the older chooser; an empty or cancelled pick sends code 0 and closes.
     */
    void openAlbum() {
        // 低于 13 或照片选择器不可用时用老方式
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || !ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this)) {
            openOldAlbum();
            return;
        }

        // With a limit of 9 the multi-select contract caps the selection at 9; with a limit of 1
        // or less the single contract is used and its one Uri is wrapped in a list so both
        // branches share PickerResult.
        if (MAX_PICK_COUNT > 1) {
            pickMedia = registerForActivityResult(
                    // 用 PickMultipleVisualMedia + 上限
                    new ActivityResultContracts.PickMultipleVisualMedia(MAX_PICK_COUNT),
                    uris -> {
                        if (uris == null || uris.isEmpty()) {
                            UnitySendMessage("{\"mCode\":\"0\",\"Paths\":[]}");
                            finish();
                        } else {
                            PickerResult(uris);
                        }
                    });

            // 只要图片
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build();

            // Launching again after recreation would open a second picker over the one still
            // showing.
            if (!recreated) pickMedia.launch(request);
        }
        else
        {
            pickMedia = registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> {
                        if (uri == null) {
                            UnitySendMessage("{\"mCode\":\"0\",\"Paths\":[]}");
                            finish();
                        } else {
                            // 单选转成集合结果
                            PickerResult(Collections.singletonList(uri));
                        }
                    });
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build();

            if (!recreated) pickMedia.launch(request);
        }
    }

    // 老相册（兼容多选/单选）
    void openOldAlbum() {
        // PickImage takes a Boolean saying whether several images may be chosen and returns a list
        // of Uris.
        pickImage = registerForActivityResult(new PickImage(), uris -> {
            if (uris == null || uris.isEmpty()) {
                UnitySendMessage("{\"mCode\":\"0\",\"Paths\":[]}");
                finish();
            }
            else
            {
                // 超过上限时裁一下
                final int n = uris.size();
                // The older chooser does not enforce the limit, so extra entries are dropped: 12
                // picks with a limit of 9 keep the first 9.
                final List<Uri> clean = (n > MAX_PICK_COUNT) ? uris.subList(0, MAX_PICK_COUNT) : uris;
                PickerResult(clean);
            }
        });

        // 传入是否多选
        if (!recreated) pickImage.launch(MAX_PICK_COUNT > 1);
    }

    // 拍照，结果为图片文件路径
    void openCamera() {
        // PickCamera is launched with no input and returns a file path string, or null when
        // nothing was captured, which sends code 0.
        pickCamera = registerForActivityResult(new PickCamera(), path -> {
            if (path == null) {
                UnitySendMessage("{\"mCode\":\"0\",\"Paths\":[]}");
                finish();
            }
            else
            {
                PickerResult(path);
            }
        });

        if (!recreated) pickCamera.launch(null);
    }

    /**
     * Entry point called from Unity; it must run before the activity starts, because onCreate
     * reads these statics rather than intent extras.
     */
    public static void OpenImagePicker(String ObjName, String CallBack,String PickerTypeS, int pickCount) {
        ObjectName = ObjName;
        CallBackName = CallBack;
        // Enum valueOf throws IllegalArgumentException for a name that matches no constant, so the
        // activity is never started in that case.
        PickerType = Type.valueOf(PickerTypeS);
        MAX_PICK_COUNT = pickCount;

       Intent intent = new Intent(UnityPlayer.currentActivity,ImagePicker.class);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Lets Unity check picker availability up front, using the current Unity activity as context.
     */
    public static boolean isPhotoPicker()
    {
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(UnityPlayer.currentActivity);
    }


    //调用成功
    public void PickerResult(List<Uri> uris)
    {
        // Code 2 is sent before any work, so Unity hears about the pick before the slow resize
        // starts; code 1 or 0 follows once every Uri has been handled.
        if (uris == null || uris.isEmpty()) {
            UnitySendMessage("{\"mCode\":\"0\",\"Paths\":[]}");
            finish();
            return;
        }
        UnitySendMessage("{\"mCode\":\"2\",\"Paths\":[]}");

        // Work is posted 100 ms later on the main looper and then moved to a new thread, so
        // decoding and file writes stay off the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            // 2) 后台线程做压缩/写文件
            new Thread(() -> {
                JSONArray arr = new JSONArray();
                long ts = System.currentTimeMillis();
                int i = 0;

                for (Uri uri : uris) {
                    // The index counts every Uri, including ones that fail, so names can have
                    // gaps: with three picks where the second fails, Img_ts_0 and Img_ts_2 are
                    // reported.
                    final int idx = i++;
                    String outPath = ZoomImageAndSave(uri, "Img_" + ts + "_" + idx);
                    if (outPath != null) {
                        arr.put(outPath);
                    }
                }

                // 3) 发结果，结束
                if (arr.length() > 0) {
                    // JSONArray.toString gives a quoted, escaped array, for example
                    // {"mCode":"1","Paths":["/…/Img_1_0.jpg"]}.
                    UnitySendMessage("{\"mCode\":\"1\",\"Paths\":" + arr + "}");
                } else {
                    UnitySendMessage("{\"mCode\":\"0\",\"Paths\":[]}");
                }
                // The activity closes only after the final message, whatever the outcome.
                finish();
            }).start();
        }, 100);
    }

    /**
     * Camera counterpart of the list overload, with the same 2-then-1-or-0 message order for a
     * single file path.
     */
    public void PickerResult(String file)
    {
        //调用成功
        if (file == null || file.isEmpty()) {
            UnitySendMessage("{\"mCode\":\"0\",\"Paths\":[]}");
            finish();
            return;
        }
        UnitySendMessage("{\"mCode\":\"2\",\"Paths\":[]}");

        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            // 2) 后台线程做压缩/写文件
            new Thread(() -> {
                String outPath = ZoomImageAndSaveFromFile(file);
                JSONArray arr = new JSONArray();
                if (outPath != null) {
                    arr.put(outPath);
                }

                // 3) 发结果，结束
                if (arr.length() > 0) {
                    UnitySendMessage("{\"mCode\":\"1\",\"Paths\":" + arr + "}");
                } else {
                    UnitySendMessage("{\"mCode\":\"0\",\"Paths\":[]}");
                }
                finish();
            }).start();
        }, 100);
    }


    /**
     * Copies one image Uri into app-specific Pictures storage with its longest side capped at 2048
     * px and returns the new path, or null when the image is empty, a GIF, undecodable, or any
     * step throws.
     */
    public String ZoomImageAndSave(Uri uri,String fileName)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options optionsBounds = null;
        InputStream isBounds = null;
        Bitmap scaled = null; // 需要释放
        InputStream isDecode = null;
        FileOutputStream fos = null;

        try {
            // 1) 先读取原图尺寸和 mime（不真正解码大图）
            optionsBounds = new BitmapFactory.Options();
            optionsBounds.inJustDecodeBounds = true;
            isBounds = getContentResolver().openInputStream(uri);
            // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating
            // pixels; the stream is then reopened for the real decode because this one has been
            // consumed.
            BitmapFactory.decodeStream(isBounds, null, optionsBounds);
            if (isBounds != null) isBounds.close();
            isBounds = null;

            final int origW = optionsBounds.outWidth;
            final int origH = optionsBounds.outHeight;
            final String mime = optionsBounds.outMimeType; // e.g. image/jpeg, image/png, image/gif

            if (origW <= 0 || origH <= 0) {
                return null;
            }

            // 2) GIF 一律不处理，直接返回 null（调用方自行兜底）
            if ("image/gif".equals(mime)) {
                // GIFs are reported as failures and left out of the returned Paths.
                return null;
            }

            // 3) inSampleSize 先做粗压缩，降低内存占用
            int inSampleSize = 1;
            int side = Math.max(origW, origH);
            // 先粗略降到不超过 4096，以免解码巨图爆内存
            while (side / inSampleSize > 4096) {
                // Halves the decode size until the longest side fits 4096: a 10000 px side goes
                // 10000, then 5000, then 2500, so inSampleSize ends at 4.
                inSampleSize *= 2;
            }

            BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
            optionsDecode.inSampleSize = inSampleSize;
            // RGB_565 uses half the memory per pixel of ARGB_8888 but has no alpha channel, so PNGs
            // keep ARGB_8888.
            optionsDecode.inPreferredConfig = "image/png".equals(mime) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

            isDecode = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(isDecode, null, optionsDecode);
            if (isDecode != null) isDecode.close();
            isDecode = null;

            if (bitmap == null) {
                return null;
            }

            // 4) 进一步按最大边 2048 精确缩放（保持比例）
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w > MAX_IMAGE_SIZE || h > MAX_IMAGE_SIZE) {
                // The larger ratio fixes both sides so the longer one lands on 2048: a 4000×3000
                // bitmap gives ratio 1.953125 and becomes 2048×1536.
                float ratio = Math.max(w / (float) MAX_IMAGE_SIZE, h / (float) MAX_IMAGE_SIZE);
                int newW = Math.round(w / ratio);
                int newH = Math.round(h / ratio);
                scaled = Bitmap.createScaledBitmap(bitmap, newW, newH, true); // 高质量缩放
                // 为节省内存，缩放后尽快回收原图
                if (scaled != bitmap) {
                    // The full-size bitmap is freed right away because it is no longer needed once
                    // the scaled copy exists.
                    bitmap.recycle();
                    bitmap = null;
                }
            } else {
                // 不需要缩放，用原图进行压缩写出
                scaled = bitmap;
            }

            // 5) 统一编码：JPEG(95) 或 PNG
            Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
            // Only PNG input stays PNG; every other MIME type, including a null one, is written as
            // JPEG.
            String ext = ".jpg";
            if ("image/png".equals(mime)) {
                fmt = Bitmap.CompressFormat.PNG;
                ext = ".png";
            }

            // Output goes to the app-specific external Pictures directory of the current Unity
            // activity, which is created if missing.
            String path = UnityPlayer.currentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }



            // Each call gets a distinct name because PickerResult builds it from one timestamp and
            // the index of the Uri.
            String savePath = path + "/" + fileName + ext;
            fos = new FileOutputStream(savePath);
            // Re-encoding drops the source metadata, which is why the orientation tag is copied
            // back below.
            scaled.compress(fmt, JPEG_QUALITY, fos);
            fos.flush();
            fos.close();
            fos = null;
            // 保留原图的 EXIF 方向，否则竖拍的照片显示为横向
            if (fmt == Bitmap.CompressFormat.JPEG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // ExifInterface needs API 24 to read from an InputStream, so older devices and PNG
                // output skip the orientation copy.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    ExifInterface exif = new ExifInterface(savePath);
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, new ExifInterface(in).getAttribute(ExifInterface.TAG_ORIENTATION));
                    exif.saveAttributes();
                }
            }

            return savePath;
        } catch (Exception e) {
            // Any exception in decoding, writing or the orientation copy returns null, so that
            // image is left out of the paths sent to Unity.
            e.printStackTrace();
            return null;
        } finally {
            // 6) 完整释放
            try { if (isBounds != null) isBounds.close(); } catch (Exception ignore) {}
            try { if (isDecode != null) isDecode.close(); } catch (Exception ignore) {}
            try { if (fos != null) fos.close(); } catch (Exception ignore) {}

            // scaled 可能与 bitmap 相同，避免二次 recycle
            try {
                // The bitmaps are freed once the file is on disk; the caller receives only the
                // path.
                if (scaled != null && !scaled.isRecycled()) scaled.recycle();
            } catch (Exception ignore) {}
            try {
                // When no scaling happened, bitmap and scaled are the same object, so this check
                // stops a second recycle of it.
                if (bitmap != null && bitmap != scaled && !bitmap.isRecycled()) bitmap.recycle();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Same resize-and-save pipeline as ZoomImageAndSave, but it reads a file path from the camera
     * contract and names the output Camera_ plus the current time in milliseconds.
     */
    public String ZoomImageAndSaveFromFile(String file)
    {
        // —— 局部变量集中管理，方便 finally 释放 —— //
        BitmapFactory.Options optionsBounds = null;    // 仅读边界
        Bitmap bitmap = null;       // 解码后的位图
        Bitmap scaled = null;       // 缩放后的位图（可能与 bitmap 是同一引用）
        FileOutputStream fos = null;

        try {
            /* 1. 先获取边界、MIME 信息（不会真正解码大图） */
            optionsBounds = new BitmapFactory.Options();
            optionsBounds.inJustDecodeBounds = true;          // 只读尺寸

            // decodeFile reads the path directly, so no stream has to be opened or reopened
            // between the two decodes.
            BitmapFactory.decodeFile(file, optionsBounds);

            final int origW = optionsBounds.outWidth;        // 原始宽
            final int origH = optionsBounds.outHeight;       // 原始高
            final String mime = optionsBounds.outMimeType;    // e.g. image/jpeg  或 image/png

            if (origW <= 0 || origH <= 0 || "image/gif".equals(mime)) {
                return null;     // 异常或 GIF 直接返回，由调用方兜底
            }

            /* 2. 先粗压缩：inSampleSize */
            int inSampleSize = 1;
            int side = Math.max(origW, origH);
            while (side / inSampleSize > 4096) {              // 降到 4k 以内，初降内存峰值
                inSampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            // Every input, PNG included, is decoded as RGB_565 here, so any transparency is lost
            // even though PNG output is kept.
            options.inPreferredConfig = Bitmap.Config.RGB_565;   // 低内存；若需高色彩可改 ARGB_8888

            bitmap = BitmapFactory.decodeFile(file, options);
            if (bitmap == null) {
                return null;
            }

            /* 3. 再精压缩：按最大边 2048，保持比例 */
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w > MAX_IMAGE_SIZE || h > MAX_IMAGE_SIZE) {
                float ratio = Math.max(
                        w / (float) MAX_IMAGE_SIZE,
                        h / (float) MAX_IMAGE_SIZE);
                int newW = Math.round(w / ratio);
                int newH = Math.round(h / ratio);

                scaled = Bitmap.createScaledBitmap(bitmap, newW, newH, true); // 高质量缩放
                if (scaled != bitmap) {
                    bitmap.recycle();                                         // 释放大图
                    bitmap = null;                                            // 置空防 double-free
                }
            } else {
                scaled = bitmap;                                              // 无需缩放
            }

            /* 4. 写文件：JPEG 95 % 或 PNG */
            Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
            String ext = ".jpg";
            if ("image/png".equals(mime)) {
                fmt = Bitmap.CompressFormat.PNG;
                ext = ".png";
            }

            String path = UnityPlayer.currentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String savePath = path + "/Camera_" + System.currentTimeMillis() + ext;
            fos = new FileOutputStream(savePath);
            scaled.compress(fmt, JPEG_QUALITY, fos);                          // 质量 95 %
            fos.flush();
            fos.close();
            fos = null;                                                       // 防止再次关闭
            // Reading the tag from the source path works on all API levels, so unlike the Uri
            // version there is no version check.
            if (fmt == Bitmap.CompressFormat.JPEG) {                          // 保留拍照时的 EXIF 方向
                ExifInterface exif = new ExifInterface(savePath);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, new ExifInterface(file).getAttribute(ExifInterface.TAG_ORIENTATION));
                exif.saveAttributes();
            }

            return savePath;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            /* 5. 完整回收：按顺序、逐一判空 */
            try {
                // Only the stream needs closing here; the bitmaps are handled below with the same
                // same-object check as ZoomImageAndSave.
                if (fos != null) fos.close();
            } catch (Exception ignore) {
            }

            // 边界选项仅保存宽高，一般无需回收
            if (scaled != null && !scaled.isRecycled()) scaled.recycle();
            if (bitmap != null && bitmap != scaled && !bitmap.isRecycled()) bitmap.recycle();
        }
    }


    // 按字节头判断扩展名
    private static String getImageExtension(byte[] data) {
        // Arrays shorter than four bytes, and any unknown header, default to .jpg.
        if (data == null || data.length < 4) return ".jpg";
        if (data[0] == PNG_SIG[0] && data[1] == PNG_SIG[1] &&
                data[2] == PNG_SIG[2] && data[3] == PNG_SIG[3]) return ".png";
        if (data[0] == JPEG_SIG[0] && data[1] == JPEG_SIG[1] && data[2] == JPEG_SIG[2]) return ".jpg";
        return ".jpg";
    }
    // 后缀 -> MIME（按扩展名判定）
    private static String getMimeType(String ext) {
        // Anything other than .png maps to JPEG, matching the default in getImageExtension.
        if (".png".equals(ext)) return "image/png";
        return "image/jpeg";
    }
    /**
     * 静默保存到相册，已存在则跳过视为成功（幂等）
     *
     * @param data        字节数据
     * @param fileName    文件名（不含扩展名）
     * @param galleryPath 相册子目录（可为空，建议为包名或自定义目录）
     * @return 是否保存成功（含“已存在跳过”）
     */
    public static boolean SaveImageGallery(byte[] data, String fileName, String galleryPath) {
        // Null or empty data and a null name fail at once; a null gallery path is treated as no
        // subfolder.
        if (data == null || data.length == 0 || fileName == null) return false;
        final String subDirIn = (galleryPath == null) ? "" : galleryPath.trim();
        // Only one leading and one trailing slash are stripped after trimming: " /Games/Shots/ "
        // becomes "Games/Shots".
        final String subDirStart = subDirIn.startsWith("/") ? subDirIn.substring(1) : subDirIn;
        final String subDirClean = subDirStart.endsWith("/") ? subDirStart.substring(0, subDirStart.length()-1) : subDirStart;

        // The extension comes from the bytes, not the caller, so fullName is fileName plus .png or
        // .jpg.
        final String ext = getImageExtension(data);
        final String fullName = fileName + ext;
        final String mime = getMimeType(ext);
        try {
            // API 29 and up write through MediaStore; older versions write straight to shared
            // storage and ask the media scanner to index the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return saveApi29(data, fullName, mime, subDirClean);
            } else {
                return saveLegacy(data, fullName, subDirClean);
            }
        } catch (Exception e) {
            Log.e("SaveImageGallery", "save failed", e);
            return false;
        }
    }
    // ====== API 29+ ======
    private static boolean saveApi29(byte[] data,
                                     String fileName,
                                     String mimeType,
                                     String subDirClean) throws Exception {
        // 统一相对路径，确保带 "/" 结尾
        String relativePath = Environment.DIRECTORY_PICTURES + (subDirClean.isEmpty() ? "" : File.separator + subDirClean);
        // MediaStore stores RELATIVE_PATH with a trailing slash, so "Pictures/Games" becomes
        // "Pictures/Games/" to match rows in the duplicate query.
        if (!relativePath.endsWith("/")) relativePath += "/";

        ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();

        // 1) 先查重：是否已存在同名同相对路径的文件
        String[] proj = new String[]{ MediaStore.Images.Media._ID };
        String sel = MediaStore.Images.Media.DISPLAY_NAME + "=? AND " +
                MediaStore.Images.Media.RELATIVE_PATH + "=?";
        String[] args = new String[]{ fileName, relativePath };

        // A row with the same display name and relative path counts as already saved and returns
        // true without writing; the stored bytes are not compared.
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, sel, args, null)) {
            if (c != null && c.moveToFirst()) {
                // 已存在，幂等成功
                Log.d("SaveImageGallery", "already exists, skip: " + fileName);
                return true;
            }
        }

        // 2) 不存在 -> 插入（直接置 is_pending=1）
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // Marking the row pending keeps it hidden from other apps until the bytes are fully
        // written.
        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // A null insert result means MediaStore refused the row and nothing was created.
        Uri item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (item == null) return false;

        // If the stream cannot be opened or the write fails, the pending row is deleted so no
        // empty entry is left behind.
        try (OutputStream os = resolver.openOutputStream(item)) {
            if (os == null) {
                // 打不开输出流，清理孤项
                resolver.delete(item, null, null);
                return false;
            }
            os.write(data);
            os.flush();
        } catch (Exception e) {
            // 失败清理孤项
            resolver.delete(item, null, null);
            // The exception is rethrown so SaveImageGallery logs it and returns false.
            throw e;
        }

        // 3) 写完取消 pending（这一步才会在系统相册可见）
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Clearing the pending flag is what makes the image appear in gallery apps.
        resolver.update(item, done, null, null);

        return true;
    }
    // ====== API <= 28（兼容老系统）======
    private static boolean saveLegacy(byte[] data,
                                      String fileName,
                                      String subDirClean) throws Exception {
        // 根据实际写存储权限状态，可额外在调用方检查 WRITE_EXTERNAL_STORAGE
        String basePath = Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_PICTURES; // e.g. /storage/emulated/0/Pictures
        // The folder is Pictures under the shared external storage root, with the cleaned
        // subfolder appended when one is given.
        File dir = subDirClean.isEmpty() ? new File(basePath) : new File(basePath, subDirClean);
        // Existence is checked again after mkdirs fails, because the folder may have been created
        // in the meantime, and that still counts as success.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            Log.e("saveLegacy", "mkdirs failed: " + dir.getAbsolutePath());
            return false;
        }

        // 直接按传入文件名保存，不做防重命名
        File out = new File(dir, fileName);
        // Unlike the MediaStore path there is no duplicate check here; FileOutputStream replaces
        // an existing file with the same name.
        Log.d("saveLegacy", "legacy save path=" + out.getAbsolutePath());

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            Log.e("saveLegacy", "write failed", e);
            // 失败清理半截文件
            if (out.exists()) //noinspection ResultOfMethodCallIgnored
                out.delete();
            // A partly written file is deleted so the gallery never indexes a truncated image.
            return false;
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignore) {}
        }

        // 让系统相册立即识别
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity,
                new String[]{ out.getAbsolutePath() },
                new String[]{ getMimeType(fileName.substring(fileName.lastIndexOf('.'))) },
                (path, uri) -> {
                    // Scanning runs asynchronously, so true is returned before this callback
                    // fires.
                    Log.d("saveLegacy", "scanned: " + path + " -> " + uri);
                });

        Log.d("saveLegacy", "saved OK: " + out.getAbsolutePath());
        return true;
    }
    /**
     * Sends to the stored Unity object and method on the UI thread of the current Unity activity,
     * so it can be called from the background threads above.
     */
    public static void UnitySendMessage(String message) {
        final String obj = ObjectName;
        final String cb  = CallBackName;

        if (obj == null || cb == null) return;

        UnityPlayer.currentActivity.runOnUiThread(() -> UnityPlayer.UnitySendMessage(obj, cb, message));
    }

}
