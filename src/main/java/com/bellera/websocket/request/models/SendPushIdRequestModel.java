package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

/**
 * OS is preset to 2 on every instance, so a caller only needs to fill in UID and PushId.
 */
public class SendPushIdRequestModel {

    /**
     * OS (integer): тип операционной системы устройства
     */
    @SerializedName("OS")
    public int OS = 2;

    /**
     * UID (string): идентификатор Туриста
     */
    @SerializedName("UID")
    public String Uid;

    /**
     * PushId (string): идентификатор устройства
     */
    @SerializedName("PID")
    public String PushId;
}
