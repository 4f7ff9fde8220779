// Stand-in for the bokecc upload SDK (not served by any registry): sends the file as a multipart
// POST to the upload url it is given (the stand-in server), with the video's title, tags,
// description, category and user, reporting progress and status to its listener on a worker
// thread. The answer's "videoid" names the uploaded video. A paused or failed upload starts over.
package com.bokecc.sdk.mobile.upload;

import com.bokecc.sdk.mobile.exception.DreamwinException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Uploader {
    public static final int WAIT = 100;
    public static final int UPLOAD = 200;
    public static final int PAUSE = 300;
    public static final int FINISH = 400;

    private final VideoInfo videoInfo;
    private final String uploadUrl;
    private UploadListener listener;
    private volatile int status = WAIT;
    private volatile Thread worker;

    public Uploader(VideoInfo videoInfo, String uploadUrl) {
        this.videoInfo = videoInfo;
        this.uploadUrl = uploadUrl;
    }

    public void setUploadListener(UploadListener listener) {
        this.listener = listener;
    }

    public int getStatus() {
        return status;
    }

    public synchronized void start() {
        if (status == UPLOAD || status == FINISH) {
            return;
        }
        setStatus(UPLOAD);
        worker = new Thread(this::upload);
        worker.start();
    }

    public void resume() {
        start();
    }

    public void pause() {
        if (status == UPLOAD) {
            setStatus(PAUSE);
        }
    }

    public void cancel() {
        setStatus(WAIT);
        if (listener != null) {
            listener.handleCancel(videoInfo.getVideoId());
        }
    }

    private void setStatus(int status) {
        this.status = status;
        if (listener != null) {
            listener.handleStatus(videoInfo, status);
        }
    }

    private void upload() {
        String boundary = "----bokecc" + System.nanoTime();
        File file = new File(videoInfo.getFilePath());
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(uploadUrl).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setChunkedStreamingMode(64 * 1024);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            long total = file.length(), sent = 0;
            try (OutputStream os = c.getOutputStream(); InputStream in = new FileInputStream(file)) {
                String[][] fields = {{"title", videoInfo.getTitle()}, {"tag", videoInfo.getTags()},
                        {"description", videoInfo.getDescription()}, {"categoryid", videoInfo.getCategoryId()},
                        {"userid", videoInfo.getUserId()}};
                for (String[] f : fields) {
                    os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n"
                            + (f[1] == null ? "" : f[1]) + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (status != UPLOAD) {
                        return;
                    }
                    os.write(buf, 0, n);
                    sent += n;
                    if (listener != null) {
                        listener.handleProcess(sent, total, videoInfo.getVideoId());
                    }
                }
                os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] buf = new byte[8192];
                int n;
                while (in != null && (n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
            }
            if (code != 200) {
                throw new DreamwinException("HTTP " + code);
            }
            videoInfo.setVideoId(new JSONObject(body.toString("UTF-8")).getString("videoid"));
            if (listener != null) {
                listener.handleProcess(total, total, videoInfo.getVideoId());
            }
            setStatus(FINISH);
        } catch (Exception e) {
            status = PAUSE;
            if (listener != null) {
                listener.handleException(e instanceof DreamwinException ? (DreamwinException) e
                        : new DreamwinException(String.valueOf(e.getMessage())), 0);
            }
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
