/*
 * Event object carrying an int type plus, depending on the constructor used, an Android Message, a
 * parameter map or a list position. Fields that a constructor does not set stay null or zero. For
 * example, getPosition returns 0 unless the Message-and-position constructor built the event, and
 * getParams returns null after the type-only constructor.
 */
package com.valvivo.kindergaten.receive;

import android.os.Message;

import java.util.Map;

public class AppEvent {
    private int type;
    private Message msg;
    private int position;
    /**
     * Package-private, unlike the other fields, so code in the receive package can read or replace
     * it without the getter.
     */
    Map<Object, Object> params;

    public AppEvent(int type) {
        this.type = type;
    }

    public AppEvent(int type, Map<Object, Object> params) {
        this.type = type;
        this.params = params;
    }

    public AppEvent(int type, Message msg, Map<Object, Object> params) {
        this.type = type;
        this.msg = msg;
        this.params = params;
    }

    public AppEvent(int type, Message msg, int position) {
        this.type = type;
        this.msg = msg;
        this.position = position;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public Message getMsg() {
        return msg;
    }

    public Map<Object, Object> getParams() {
        return params;
    }
}
