/*
 * Holds one file of an upload: its local path, an optional scaled image, progress, remote URL and
 * prefix. It also deletes those local files when asked. toJson and fromJson persist five of these
 * fields as a flat string map through Gson, with progress stored as text. is_video, file_size,
 * tmp_upload_count and use_origin_image are not saved, and fromJson leaves them untouched.
 * removeFile keeps image paths that contain "_0.jpg", while removeAllFile deletes every listed
 * path without that exception.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

public class BackUploadFile {
    public String file_url = null;
    public float upload_progress = 0.0f;
    public String upload_url = null;
    public String space_prefix = null;
    public boolean is_video;

    public String file_scale_image = null;


    public long file_size = 0;
    public int tmp_upload_count = 0;
    public boolean use_origin_image;

    /**
     * Does nothing when file_url is null; for video only the file at file_url is deleted.
     */
    public void removeFile() {
        if (file_url != null) {
            if (this.is_video) {
                if (file_url != null) {
                    File file = new File(file_url);
                    if (file.exists()) {
                        file.delete();
                    }
                }

            } else {
                if (file_scale_image != null) {
                    // The scaled image and the original are one file, and it is deleted unless its
                    // path contains "_0.jpg".
                    if (file_scale_image.equals(file_url)) {
                        if (!(file_url.contains("_0.jpg") || file_url == null)) {
                            File file = new File(file_url);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } else {
                        // The files are separate: the scaled copy follows the "_0.jpg" rule and
                        // the original is always deleted. With file_url "/a/p.jpg" and scaled
                        // "/a/p_0.jpg", the scaled file is kept and "/a/p.jpg" is deleted.
                        if (!file_scale_image.contains("_0.jpg")) {

                            File ftmp = new File(file_scale_image);
                            if (ftmp.exists()) {
                                ftmp.delete();
                            }
                        }
                        if (file_url != null) {
                            File file = new File(file_url);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                } else {
                    if (!(file_url.contains("_0.jpg") || file_url == null)) {
                        File file = new File(file_url);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }

    }

    /**
     * Deletes file_url, the scaled image, and for a video the .jpg beside it. "/d/v.mp4" also
     * removes "/d/v.jpg", since replace swaps every ".mp4" in the path. Nothing is deleted when
     * file_url is null, even if a scaled image is set.
     */
    public void removeAllFile() {


        if (file_url != null) {
            if (file_url != null && file_url.contains(".mp4")) {
                String img = file_url.replace(".mp4", ".jpg");
                File file = new File(img);
                if (file.exists()) {
                    file.delete();
                }
            }
            if (file_url != null) {
                File file = new File(file_url);
                if (file.exists()) {
                    file.delete();
                }
            }

            if (file_scale_image != null) {
                File fscale = new File(file_scale_image);
                if (fscale.exists()) {
                    fscale.delete();
                }
            }
        }
    }

    public BackUploadFile() {
        this.upload_progress = 0.0f;
    }

    public String toJson() {
        String json = "";

        HashMap<String, String> dict = new HashMap<String, String>();
        if (this.file_url != null) {
            dict.put("file_url", this.file_url);
        }
        // Progress is always written as text, so 0.5 is stored as "0.5".
        dict.put("upload_progress", String.valueOf(this.upload_progress));

        if (this.upload_url != null) {
            dict.put("upload_url", this.upload_url);
        }
        if (this.space_prefix != null) {
            dict.put("space_prefix", this.space_prefix);
        }
        if (this.file_scale_image != null) {
            dict.put("file_scale_image", this.file_scale_image);
        }


        Gson gson = new Gson();
        json = gson.toJson(dict);

        return json;
    }

    /**
     * Returns false for null input, for text Gson cannot parse, and for input that parses to a
     * null map. Absent keys set the string fields to null but keep the current progress. A
     * non-numeric progress throws NumberFormatException to the caller, because it is parsed
     * outside the try.
     */
    public boolean fromJson(String json) {
        boolean ret = false;
        if (json != null) {
            HashMap<String, String> dict = null;
            try {
                Gson gson = new Gson();
                Type mapType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                dict = gson.fromJson(json, mapType);
            } catch (Exception ex) {
                Log.d("BackUploadFile", "fromJson: " + ex.getLocalizedMessage());
                return ret;
            }
            if (dict == null) { // "" or "null"
                return ret;
            }

            this.file_url = dict.get("file_url");
            this.file_scale_image = dict.get("file_scale_image");
            String progress = dict.get("upload_progress");
            if (progress != null) {
                this.upload_progress = Float.parseFloat(progress);
            }
            this.upload_url = dict.get("upload_url");
            this.space_prefix = dict.get("space_prefix");

            ret = true;
        }

        return ret;
    }

}
