/*
 * Carries one top-news item as plain public fields (two titles, content, two images, a url and an
 * int ischecked) with matching getters and setters, so callers may use either the fields or the
 * accessors. Extending EntityBase and implementing Serializable lets an instance travel through
 * Java serialization, for example in an Intent extra or a Bundle.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

public class TopNew extends EntityBase implements Serializable {
    public String title;
    public String content;
    public String ico;        //图片URL
    public int ischecked;
    public String second_title ;
    public String second_ico;
    public String url;

    public TopNew() {
    }

    /**
     * Fills all seven fields in one step, whereas the no-argument constructor leaves every String
     * null and ischecked at 0 until the setters run.
     */
    public TopNew(String title, String content, String ico, int ischecked, String second_title, String second_ico, String url) {
        this.title = title;
        this.content = content;
        this.ico = ico;
        this.ischecked = ischecked;
        this.second_title = second_title;
        this.second_ico = second_ico;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getIco() {
        return ico;
    }

    public int getIschecked() {
        return ischecked;
    }

    public String getSecond_title() {
        return second_title;
    }

    public String getSecond_ico() {
        return second_ico;
    }

    public String getUrl() {
        return url;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public void setIschecked(int checked) {
        this.ischecked = checked;
    }

    public void setSecond_title(String second_title) {
        this.second_title = second_title;
    }

    public void setSecond_ico(String second_ico) {
        this.second_ico = second_ico;
    }

    public void setUrl(String url) {
        this.url = url;
    }



}
