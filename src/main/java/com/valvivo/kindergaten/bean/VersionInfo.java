/*
 * Holds four private values (an int build, changelog text, an int force and a float version),
 * exposed only through getters and setters and Serializable like the other EntityBase beans.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

public class VersionInfo extends EntityBase implements Serializable{
    private int build;
    private String changelog;
    private int force;
    private float version;
    public int getBuild() {
        return build;
    }
    public String getChangelog() {
        return changelog;
    }
    public int getForce() {
        return force;
    }
    public float getVersion() {
        return version;
    }
    public void setBuild(int build) {
        this.build = build;
    }
    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }
    public void setForce(int force) {
        this.force = force;
    }
    public void setVersion(float version) {
        this.version = version;
    }

}
