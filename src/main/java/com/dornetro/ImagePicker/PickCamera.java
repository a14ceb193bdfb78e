/*
 * Activity-result contract that asks a camera app to save a photo into the app's external pictures
 * folder through a FileProvider URI and returns that file's path. createIntent stores the path in
 * a static field that parseResult reads back, so createIntent must run first.
 */
package com.dornetro.ImagePicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;

public class PickCamera extends ActivityResultContract<Void,String> {

   public final String FILE_NAME="CameraTemp.jpg";
    static String filePath="";  // 静态：Activity 重建后新实例仍能拿到拍照路径
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Void unused) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //指定路径
        filePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/" +FILE_NAME;
        File photoFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),FILE_NAME);
        Uri contentUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider",photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        return intent;
    }

    @Override
    public String parseResult(int resultCode, @Nullable Intent intent) {
        // Any result other than RESULT_OK, such as a cancelled capture, gives null instead of the
        // path.
        if (resultCode != Activity.RESULT_OK ) {
            return null;
        }
        return filePath;
    }
}
