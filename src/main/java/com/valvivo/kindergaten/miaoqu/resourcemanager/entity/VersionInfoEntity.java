/*
 * Holds a version number and a URL, which Gson fills from JSON and callers read through the
 * getters.
 */
package com.valvivo.kindergaten.miaoqu.resourcemanager.entity;

public class VersionInfoEntity {

    private float version;
    private String url;

    public float getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
