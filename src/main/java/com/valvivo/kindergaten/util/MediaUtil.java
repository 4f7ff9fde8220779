/*
 * Asks the system media scanner, by broadcast, to scan one file path, so a newly saved image
 * enters MediaStore and the lists built from it.
 */
package com.valvivo.kindergaten.util;

import android.content.Intent;
import android.net.Uri;

import com.valvivo.kindergaten.AppContext;

import java.io.File;

public class MediaUtil {

    public static void checkMedia(String imgPath) {
        Intent intentMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imgPath);

        Uri uri = Uri.fromFile(f);
        intentMedia.setData(uri);

        AppContext.getInstance().sendBroadcast(intentMedia);
    }
}
