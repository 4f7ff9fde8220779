// Plain stand-in for the native transcoder (a device library, not served by any registry): it
// copies the video to a new .mp4 beside it, reporting progress as 512 (arg1 = seconds done) when
// the video's duration is known, then 513 (obj = output path); 515 (obj = text) on failure or cancel.
package com.valvivo.ffmpeg;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FfmpegUtils {
    private static volatile boolean cancelled;

    public static void transcode(final Handler handler, final String path, int width, int height, String type) {
        cancelled = false;
        new Thread() {
            @Override
            public void run() {
                File in = new File(path);
                File out = new File(in.getParent(), "transcode_" + System.currentTimeMillis() + ".mp4");
                long seconds = durationSeconds(path);
                try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
                    long total = in.length(), done = 0;
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = is.read(buf)) != -1) {
                        if (cancelled) {
                            throw new java.io.IOException("转码已取消");
                        }
                        os.write(buf, 0, n);
                        done += n;
                        if (seconds > 0) {
                            handler.sendMessage(Message.obtain(handler, 512, (int) (seconds * done / total), 0));
                        }
                    }
                } catch (Exception e) {
                    out.delete();
                    handler.sendMessage(Message.obtain(handler, 515, "转码失败：" + e.getMessage()));
                    return;
                }
                handler.sendMessage(Message.obtain(handler, 513, out.getPath()));
            }
        }.start();
    }

    public static void cancellTranscode() {
        cancelled = true;
    }

    private static long durationSeconds(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms) / 1000;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
    }
}
