package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Request body with the keys CTM and UID. CurrentTime is a Date field, not a string.
 */
public class HandUidRequestModel {
    /**
     * CurrentTime (string): текущее время на устройстве
     */
    @SerializedName("CTM")
    public Date CurrentTime;

    /**
     * UID (string): идентификатор Туриста
     */
    @SerializedName("UID")
    public String Uid;
}
