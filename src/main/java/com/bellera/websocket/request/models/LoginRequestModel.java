package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class LoginRequestModel {

    /**
     *  Login (nullable string): логин
     */
    @SerializedName("LGN")
    public String Login;

    /**
     *  Locale (string): двухсимвольный код ISO 3166, отражающий местоположение Туриста
     */
    @SerializedName("LCL")
    public String Locale;

    /**
     * PID (string): the same key that SendPushIdRequestModel uses for PushId, but here it carries
     * PhoneId.
     */
    @SerializedName("PID")
    public String PhoneId;

    @SerializedName("PAS")
    public String Pass;

    @SerializedName("DBG")
    public boolean Debug;
}
