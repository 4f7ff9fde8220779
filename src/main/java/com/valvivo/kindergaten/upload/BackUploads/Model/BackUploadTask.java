/*
 * Models one background upload job: a list of image or video files, the URL and parameters to post
 * once they are uploaded, and pause, finish and progress flags. Images added through
 * addImagesWithArray are first copied into a temporary folder under external storage, and the file
 * list then points at those copies. toFile writes the task as a flat JSON map of strings to a
 * timestamped file in the app's task folder. fromFile reads that file back through fromJson,
 * rebuilds the file list and decodes a small thumbnail from the first file. The remaining methods
 * read from array_files, treating a non-null upload_url as the sign that a file has been uploaded.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Only some fields are persisted by toJson. cell_thumbnail, task_file, modifiy_date,
 * suspend_reason, is_suspended and every tmp_ field except tmp_progress are not written. After a
 * load they are either rebuilt by fromFile/fromJson or left at their defaults.
 */
public class BackUploadTask {


    /**
     * cid usually used as task id
     */
    public long cid;


    public boolean is_success;

    public boolean is_finish;

    /**
     * post url
     */
    public String post_url;

    /**
     * files of the task
     */
    public ArrayList<BackUploadFile> array_files = new ArrayList<BackUploadFile>();

    /**
     * param that post to the post_url
     */
    public HashMap<String, String> dict_post_params;

    /**
     * upload video file when true, upload images when false
     */
    public boolean is_video;

    /**
     * need post to the url?
     */
    public boolean is_post;


    /**
     * task tag
     */
    public String tag;

    /**
     * file the task is stored in
     */
    public String task_file;

    /**
     * last modified time of the task file
     */
    public long modifiy_date;

    //media param
    public String media_param;

    //the create date
    public long create_date;
    /**
     * paused by the user
     */
    public boolean is_user_paused;

    /**
     * all files upload finish ?
     */
    public boolean is_all_finish;


    /**
     * error paused
     */
    public boolean is_error_paused;

    /**
     * upy_passcode for service access
     */
    public String upy_passcode;

    /**
     * use origin image or use scaled image ?
     */
    public boolean use_orgin_image;

    /**
     * cell thumbnail
     */
    public Bitmap cell_thumbnail;

    /**
     * tmp property
     */
    public String tmp_rest_time;
    /**
     * Not persisted. Each fromJson call resets it to one fixed status text, and is_all_finish
     * swaps in a different one.
     */
    public String tmp_status_speed;

    // 当前正在上传
    public boolean tmp_is_uploading;

    // 当前要被清除
    public boolean tmp_cancel_flag;

    //current upload progress
    public float tmp_progress;


    //the user's uid
    public String uid;

    /**
     * Not written by toJson, so it is lost when a task is saved and reloaded.
     */
    public String suspend_reason;

    /**
     * is suspended (because of reason in suspend_reason)
     */
    public boolean is_suspended;

    /**
     * init with cid = date timestamp
     */
    public BackUploadTask() {
        // The 13-character pattern has no year. For example, "0315142530123" parses to
        // 315142530123, because parseLong drops the leading zero of the month.
        DateFormat df = new SimpleDateFormat("MMddHHmmssSSS");
        String sid = df.format(new Date());

        this.cid = Long.parseLong(sid);
        // A create_date of 0 means the task has never been saved. toFile sets it on the first
        // save, and getCreateDate shows 0 as an empty string.
        this.create_date = 0;
    }

    public String getCreateDate() {
        // Any other value is treated as epoch milliseconds and formatted in the default time zone,
        // for example "03-15 14:25".
        if (this.create_date == 0) {
            return "";
        }
        Date d = new Date(this.create_date);
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
        return df.format(d);
    }

    /**
     * Only checks that the three values are present; the is_post flag is not consulted here.
     */
    public boolean isNeedPost() {
        //post url, post params and media param must all exist
        if (this.post_url == null
            || this.dict_post_params == null
            || this.media_param == null) {
            return false;
        }

        return true;
    }

    /**
     * add video file to the tasks
     */
    public void addVideoWithFile(String sfile, String space_prefix) {
        // A null path is ignored. Each call appends another file and marks the whole task as
        // video, but getVideoUploadUrl reads only the first entry.
        if (sfile == null) {
            return;
        }
        BackUploadFile file = new BackUploadFile();

        this.is_video = true;
        file.is_video = true;
        file.file_url = sfile;
        file.upload_progress = 0.0f;

        file.space_prefix = space_prefix;
        array_files.add(file);
    }

    public void addImagesWithArray(
            ArrayList<String> array_images,
            String space_prefix) {
        // A null or empty list adds nothing and copies nothing.
        if (array_images == null || array_images.size() == 0) {
            return;
        }

        //img_tmp dir for temp file store
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Temporary copies go under the external storage root, then the manager's app name, then
        // tmp/back_upload/img_tmp.
        String appName = BackUploadManager.getInstance().getAppName();

        String path = sdcard + File.separator
                + appName + "/tmp/back_upload/img_tmp";

        // All images from one call share this timestamp and differ only by the index suffix,
        // giving names like <sid>_0.jpg and <sid>_1.jpg.
        DateFormat df2 = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        String sid = df2.format(new Date());

        int index = 0;
        for (String str : array_images) {
            // Null entries are skipped before index is incremented, so they do not use up a suffix
            // number.
            if (str == null) {
                continue;
            }
            BackUploadFile file = new BackUploadFile();
            file.upload_progress = 0.0f;
            file.space_prefix = space_prefix;
            // The task's flag is copied into each file when it is added, so use_orgin_image must
            // be set before this method is called.
            file.use_origin_image = this.use_orgin_image;
            // The entry is added before the copy runs and taken out again if the copy fails.
            array_files.add(file);


            String file_name = sid;
            String sfile = path + File.separator + file_name;
            // The suffix is always .jpg, whatever the source file's format.
            sfile = String.format("%s_%d.jpg", sfile, index);

            file.file_url = sfile;


            // The source is copied byte for byte in 1 KB chunks, so the copy is not re-encoded.
            try (InputStream is = new FileInputStream(str);
                 OutputStream os = new FileOutputStream(new File(sfile))) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.close();
                // available() on a freshly opened local file gives its length, which is recorded
                // as the file's size.
                FileInputStream fis = new FileInputStream(sfile);
                file.file_size = fis.available();
                fis.close();
            } catch (Exception e2) {
                Log.d("backupload", "task save bmp fail");
                // On failure the entry is dropped, but index still advances, so later copies keep
                // the suffix matching their position in the input.
                array_files.remove(file);
            }
            index++;
        }
    }

    /**
     * Returns null when there are no files, and also when the first file has no upload_url yet.
     */
    public String getVideoUploadUrl() {
        if (array_files.size() == 0) {
            return null;
        }
        BackUploadFile file = array_files.get(0);
        return file.upload_url;
    }

    /**
     * Joins the upload URLs of the uploaded files with commas, in list order. For example, if only
     * the first and third of three are uploaded, the result is "u1,u3". If none are uploaded, it
     * is an empty string.
     */
    public String getImageUploadUrl() {
        String img_array_src = "";
        for (BackUploadFile file : array_files) {
            if (file.upload_url != null) {
                if (img_array_src.length() > 0) {
                    img_array_src += ",";
                }
                img_array_src += file.upload_url;
            }
        }
        return img_array_src;
    }

    /**
     * Like the video URL, the prefix is taken from the first file only; null when the list is
     * empty.
     */
    public String getSpacePrefix() {
        if (array_files.size() == 0) {
            return null;
        }
        BackUploadFile file = array_files.get(0);
        return file.space_prefix;
    }

    /**
     * Does nothing until the task has been saved. Otherwise each file removes its own files, then
     * the task's JSON file is deleted; the result of delete is ignored.
     */
    public void removeFile() {
        if (this.task_file == null) {
            return;
        }
        for (BackUploadFile file : array_files) {
            file.removeAllFile();
        }

        File fTaskFile = new File(this.task_file);
        fTaskFile.delete();
    }

    /**
     * Only the per-file cleanup runs here; the saved task file is left in place.
     */
    public void removeTmpFile() {
        for (BackUploadFile file : array_files) {
            file.removeFile();
        }
    }

    /**
     * Any failure, such as a missing file, counts as 0 bytes.
     */
    long getFileSize(String file) {
        long lSize = 0;
        try {
            FileInputStream fis = new FileInputStream(file);
            lSize = (long) fis.available();
        } catch (Exception e) {

        }
        return lSize;
    }

    /**
     * Free bytes equal available blocks times block size; for example, 1000 blocks of 4096 bytes
     * gives 4,096,000.
     */
    long getSdRestSpace() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        long lTotal = availableBlocks * blockSize;

        return lTotal;
    }

    /**
     * Fails only when both conditions hold: free space is at most 50 MiB and less than 1.2 times
     * the files' total size. With 40 MiB free and 60,000,000 bytes of files, 41,943,040 <
     * 72,000,000, so it returns false. With 100 MiB free it always passes.
     */
    public boolean checkSpace() {

        long lSrcSize = 0;
        for (BackUploadFile file : this.array_files) {
            lSrcSize += getFileSize(file.file_url);
        }

        //SD卡还剩余多少字节被使用
        long sd_rest_space = getSdRestSpace();

        if (sd_rest_space <= 50 * 1024 * 1024 && sd_rest_space < lSrcSize * 1.2) {
            return false;
        }
        return true;
    }

    /**
     * Every value is stored as a string. The file list becomes a JSON array of each file's own
     * JSON string, and the post params become a nested JSON string, so both are encoded twice.
     * Null optional fields are left out of the map.
     */
    public String toJson() {

        Gson gson = new Gson();

        //存储文件
        ArrayList<String> array_fjson = new ArrayList<String>();
        for (BackUploadFile file : this.array_files) {
            String fjson = file.toJson();
            array_fjson.add(fjson);
        }
        String file_json = gson.toJson(array_fjson);

        String params_json = null;
        if (this.dict_post_params != null) {
            params_json = gson.toJson(this.dict_post_params);
        }

        HashMap<String, String> dict = new HashMap<String, String>();
        dict.put("cid", String.valueOf(cid));
        if (this.tag != null) {
            dict.put("tag", this.tag);
        }
        if (file_json != null) {
            dict.put("file_json", file_json);
        }
        if (params_json != null) {
            dict.put("params_json", params_json);
        }

        if (this.post_url != null) {
            dict.put("post_url", this.post_url);
        }

        if (this.media_param != null) {
            dict.put("media_param", this.media_param);
        }
        dict.put("is_success", String.valueOf(this.is_success));
        dict.put("is_finish", String.valueOf(this.is_finish));
        dict.put("is_video", String.valueOf(this.is_video));
        dict.put("is_post", String.valueOf(this.is_post));
        dict.put("is_user_paused", String.valueOf(this.is_user_paused));
        dict.put("is_all_finish", String.valueOf(this.is_all_finish));
        dict.put("is_error_paused", String.valueOf(this.is_error_paused));
        dict.put("tmp_progress", String.valueOf(this.tmp_progress));
        dict.put("create_date", String.valueOf(this.create_date));

        if (this.upy_passcode != null) {
            dict.put("upy_passcode", this.upy_passcode);
        }

        dict.put("use_orgin_image", String.valueOf(this.use_orgin_image));

        if (this.uid != null) {
            dict.put("uid", this.uid);
        }

        String s = gson.toJson(dict);
        return s;
    }


    /**
     * Returns false on empty input, unparseable JSON, an empty file list, or a missing thumbnail
     * source. Loaded files are appended to array_files, which is not cleared first.
     */
    public boolean fromJson(String sJson) {

        if (sJson == null || sJson.length() == 0) {
            return false;
        }

        Gson gson = new Gson();
        HashMap<String, String> dict = new HashMap<String, String>();

        try {
            Type typeTarget = new TypeToken<HashMap<String, String>>() {
            }.getType();
            dict = gson.fromJson(sJson, typeTarget);
        } catch (Exception e) {
            return false;
        }

        String sid = dict.get("cid");
        if (sid != null) {
            // Without a cid key, the id generated by the constructor is kept.
            this.cid = Long.parseLong(sid);
        }

        this.tag = dict.get("tag");
        String file_json = dict.get("file_json");
        String params_json = dict.get("params_json");
        this.post_url = dict.get("post_url");
        this.media_param = dict.get("media_param");
        this.is_success = Boolean.parseBoolean(dict.get("is_success"));
        this.is_finish = Boolean.parseBoolean(dict.get("is_finish"));
        this.is_video = Boolean.parseBoolean(dict.get("is_video"));
        this.is_post = Boolean.parseBoolean(dict.get("is_post"));
        this.is_user_paused = Boolean.parseBoolean(dict.get("is_user_paused"));
        this.is_all_finish = Boolean.parseBoolean(dict.get("is_all_finish"));
        this.is_error_paused = Boolean.parseBoolean(dict.get("is_error_paused"));
        // toJson always writes tmp_progress and create_date, so files it produced always supply
        // these two keys.
        this.tmp_progress = Float.parseFloat(dict.get("tmp_progress"));
        this.create_date = Long.parseLong(dict.get("create_date"));
        this.upy_passcode = dict.get("upy_passcode");
        this.use_orgin_image = Boolean.parseBoolean(dict.get("use_orgin_image"));

        this.uid = dict.get("uid");
        // The same fixed text is used by default and for either pause flag; is_all_finish is
        // checked last and overrides it.
        this.tmp_status_speed = "\u6682\u505c";
        if (this.is_user_paused) {
            tmp_status_speed = "\u6682\u505c";
        }
        if (this.is_error_paused) {
            tmp_status_speed = "\u6682\u505c";
        }
        if (this.is_all_finish) {
            tmp_status_speed = "\u5df2\u4e0a\u4f20\u5b8c\u6210";
        }

        ArrayList<String> array_json;
        try {
            Type typeParam = new TypeToken<HashMap<String, String>>() {
            }.getType();
            // When params_json was left out on save, it is null here, Gson returns null, and
            // dict_post_params stays null.
            this.dict_post_params = gson.fromJson(params_json, typeParam);
            Type typeJson = new TypeToken<ArrayList<String>>() {
            }.getType();
            array_json = gson.fromJson(file_json, typeJson);
        } catch (Exception e) {
            return false;
        }

        // is_video and use_origin_image are overwritten on every file with the task-level values,
        // so the task flags take precedence over whatever each file stored.
        for (String json : array_json) {
            BackUploadFile file = new BackUploadFile();
            file.fromJson(json);
            file.is_video = this.is_video;
            file.use_origin_image = this.use_orgin_image;
            this.array_files.add(file);
        }

        if (this.array_files.size() == 0) {
            return false;
        }

        //set cell thumbnail
        BackUploadFile file = this.array_files.get(0);
        // The thumbnail always comes from the first file. A missing source file makes the whole
        // load return false, even though the fields are already filled.
        if (this.is_video && file.file_url != null) {
            //thumbnail image stored next to the video
            String sfile = file.file_url.replace("mp4", "jpg");
            try {

                String srcPath = sfile;
                if (!new File(srcPath).exists()) {
                    return false;
                }

                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
                newOpts.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, no pixels are decoded; only outWidth and outHeight
                // are filled in.
                Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

                newOpts.inJustDecodeBounds = false;
                int w = newOpts.outWidth;
                int h = newOpts.outHeight;
                float hh = 100f;// 这里设置高度为100f
                float ww = 100f;// 这里设置宽度为100f
                // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
                int be = 1;// be=1表示不缩放
                // The larger of the two integer ratios becomes the sample size. For 1920×1080, beW
                // is 19 and beH is 10, so 19 is requested.
                int beW = (int) (w / ww);
                int beH = (int) (h / hh);
                if (w <= ww && h <= hh) {
                    be = 1;
                } else if (beW < beH) {
                    be = beH;
                } else {
                    be = beW;
                }
                // Keeps inSampleSize at least 1 whatever the ratios come out as.
                if (be <= 0) {
                    be = 1;
                }
                newOpts.inSampleSize = be;// 设置缩放比例
                // 重新读入图片，注意次数需要把options.inJustDecodeBounds 设回false了
                bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
                if(bitmap != null && !bitmap.isRecycled()) {
                    // The video thumbnail keeps the size produced by sampling and is not passed
                    // through scaleImage.
                    this.cell_thumbnail = bitmap;
                }

            } catch (Exception e) {
                // Decode errors are only logged, so the method still returns true with no
                // thumbnail.
                Log.e("BackUploadTask", e.getMessage());
            }

        } else {

            try {

                String srcPath = file.file_url;
                // When a scaled copy of the image exists, it is used as the thumbnail source
                // instead of the full image.
                if(file.file_scale_image != null){
                    srcPath = file.file_scale_image;
                }
                if (!new File(srcPath).exists()) {
                    return false;
                }

                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
                newOpts.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

                newOpts.inJustDecodeBounds = false;
                int w = newOpts.outWidth;
                int h = newOpts.outHeight;
                float hh = 100f;// 这里设置高度为100f
                float ww = 100f;// 这里设置宽度为100f
                // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
                int be = 1;// be=1表示不缩放
                int beW = (int) (w / ww);
                int beH = (int) (h / hh);
                if (w <= ww && h <= hh) {
                    be = 1;
                } else if (beW < beH) {
                    be = beH;
                } else {
                    be = beW;
                }
                if (be <= 0) {
                    be = 1;
                }
                newOpts.inSampleSize = be;// 设置缩放比例
                // 重新读入图片，注意次数需要把options.inJustDecodeBounds 设回false了
                bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
                if(bitmap != null && !bitmap.isRecycled()) {
                    // After sampling, the image is scaled again so that its shorter side is 100
                    // px.
                    this.cell_thumbnail = scaleImage(bitmap, 100);
                }

            } catch (Exception e) {
                Log.e("BackUploadTask", e.getMessage());
            }

        }

        return true;
    }

    /**
     * Shrinks the image so its shorter side equals dwidth, keeping the aspect ratio, and never
     * enlarges it. For a 200×150 image with dwidth 100, len is 150 and the ratio is about 0.667,
     * giving about 133×100. An image already at or under dwidth is returned unchanged.
     */
    public Bitmap scaleImage(Bitmap img, int dwidth) {
        float ratio;
        float width = img.getWidth();

        float height = img.getHeight();

        float len;
        if (width > height) {
            len = height;
        } else {
            len = width;
        }
        if (len == 0) {
            len = 1;
        }

        if (dwidth < len) {
            ratio = (float) dwidth / len;
            width *= ratio;
            height *= ratio;

            Matrix matrix = new Matrix();

            matrix.postScale(ratio, ratio);

            img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
        }
        return img;
    }

    /**
     * On the first save, task_file is null, so create_date is stamped and a new timestamped file
     * name is made in the task folder, creating the folder if needed. Later saves overwrite the
     * same file. Write errors are printed but not reported to the caller.
     */
    public void toFile() {
        if (this.task_file == null) {
            this.create_date = System.currentTimeMillis();
        }
        String file = this.toJson();
        if (file == null) {
            return;
        }
        String full_file = this.task_file;
        if (full_file == null) {
            //create the task file name
            DateFormat df2 = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
            full_file = df2.format(new Date());

            String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
            String appName = BackUploadManager.getInstance().getAppName();
            String path = sdcard + File.separator + appName + "/tmp/back_upload/task";
            File saveDir = new File(path);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            full_file = path + File.separator + full_file;
            this.task_file = full_file;
        }

        BufferedOutputStream bufferOutStream = null;
        try
        {
            // Encoded as UTF-8, the same charset fromFile uses to decode.
            byte[] bytes = file.getBytes("UTF-8");
            bufferOutStream = new BufferedOutputStream(new FileOutputStream(new File(full_file)));
            bufferOutStream.write(bytes);
            bufferOutStream.flush();
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally
        {
            try {
                if(bufferOutStream != null) {
                    bufferOutStream.close();
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false for a null or nonexistent path; otherwise it records the path and delegates to
     * the File overload.
     */
    public boolean fromFile(String sfile) {

        if (sfile != null) {
            try {
                File fi = new File(sfile);
                if (fi.exists()) {
                    this.task_file = sfile;
                    return this.fromFile(fi);
                }
            } catch (Exception ex) {
                Log.d("back_upload", "task from file fail: " + ex.getLocalizedMessage());
            }
        }
        return false;

    }

    /**
     * The modification time and absolute path are recorded before reading, so they are set even
     * when parsing then fails. The whole file is read into a buffer sized by available().
     */
    public boolean fromFile(File file) {

        if (file != null && file.exists()) {

            this.modifiy_date = file.lastModified();
            this.task_file = file.getAbsolutePath();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                String json = new String(bytes, "UTF-8");
                return fromJson(json);
            } catch (Exception ex) {
                Log.d("back_upload", "task from file fail: " + ex.getLocalizedMessage());
            }
        }

        return false;
    }

    /**
     * get uploaded size of the images
     */
    public long getImageUploadedSize() {
        // Adds up file_size for files that have an upload_url, the same uploaded test used by
        // getImageUploadUrl and getImageUploadedCount.
        long size = 0;
        for (BackUploadFile file : this.array_files) {
            if (file.upload_url != null) {
                size += file.file_size;
            }
        }
        return size;
    }

    public int getImageUploadedCount() {
        // Counts the files with a non-null upload_url, so it matches the number of entries joined
        // by getImageUploadUrl.
        int upInedex = 0;
        for (BackUploadFile file : this.array_files) {
            if (file.upload_url != null) {
                upInedex++;
            }
        }
        return upInedex;
    }
}
