/*
 * Maps one row of the upyunbean table through xUtils DbUtils annotations, each field stored in a
 * column of the same name, with plain getters and setters. It ties a local media file to a uid, a
 * type, a description and an int state, plus an upyunurl that is filled in separately.
 */
package com.valvivo.kindergaten.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "upyunbean")
public class UpYunBean extends EntityBase implements Serializable {
    /**
     * The five-argument constructor does not set this, so it stays null until setUpyunurl is
     * called.
     */
    @Column(column = "upyunurl")
    private String upyunurl;
    /**
     * 说说Id
     */
    @Column(column = "uid")
    private int    uid;
    /**
     * 本地媒体文件url
     */
    @Column(column = "fileurl")
    private String fileurl;
    /**
     * 媒体文件类型
     */
    @Column(column = "type")
    private String type;
    /**
     * 描述
     */
    @Column(column = "desc")
    private String desc;
    /**
     * 状态
     */
    @Column(column = "state")
    private int    state;

    public UpYunBean() {
    }

    /**
     * Sets every mapped field except upyunurl, which stays null; for example, new UpYunBean(5,
     * path, type, desc, 0) gives uid 5 and state 0.
     */
    public UpYunBean(int uid, String fileurl, String type, String desc,
                     int state) {
        super();
        this.uid = uid;
        this.fileurl = fileurl;
        this.type = type;
        this.desc = desc;
        this.state = state;
    }

    public String getUpyunurl() {
        return upyunurl;
    }

    public void setUpyunurl(String upyunurl) {
        this.upyunurl = upyunurl;
    }

    public int getUid() {
        return uid;
    }

    public String getFileurl() {
        return fileurl;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public int getState() {
        return state;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setState(int state) {
        this.state = state;
    }
}
