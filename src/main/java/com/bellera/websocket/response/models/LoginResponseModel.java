package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Login reply that carries UID and a three-letter ISO 4217 currency code.
 */
public class LoginResponseModel implements Serializable {

    /**
     * UID (string): идентификатор пользователя
     */
    @SerializedName("UID")
    public String Uid;

    /**
     *  CurrISO (string): трехсимвольный код ISO 4217 валюты Туриста
     */
    @SerializedName("CUR")
    public String CurrISO;
}
