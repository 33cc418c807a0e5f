package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HandShakeResponseModel implements Serializable {

    /**
     * Status (integer): идентификатор статистики покупателей
     */
    @SerializedName("STS")
    public int Status;

    /**
     * CompanyName (string): наименование компании
     */
    @SerializedName("CNM")
    public String CompanyName;

    /**
     * UID (string): идентификатор Туриста
     */
    @SerializedName("UID")
    public String Uid;

    /**
     * LogoUrl (string): URL-адрес логотипа компании
     */
    @SerializedName("LOU")
    public String LogoUrl;

    /**
     * IAC (boolean): stays false when the reply leaves out the key, because Gson keeps absent
     * primitives at their default.
     */
    @SerializedName("IAC")
    public boolean IsActive;
}
