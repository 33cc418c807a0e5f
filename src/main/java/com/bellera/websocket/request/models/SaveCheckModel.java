package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

/**
 * Saves a receipt. Locale goes out as LOC, while LoginRequestModel uses LCL. CheckData is sent as
 * one JSON string, not as a nested object.
 */
public class SaveCheckModel {

    /**
     * UID (string): идентификатор Туриста
     */
    @SerializedName("UID")
    public String Uid;

    /**
     * Locale (string): двухсимвольный код ISO 3166, отражающий местоположение Туриста
     */
    @SerializedName("LOC")
    public String Locale;

    /**
     * CheckData (string): json-объект, описанный в спецификации формата квитанции
     */
    @SerializedName("CDT")
    public String CheckData;

    /**
     * DBG (boolean): признак режима тестирования
     */
    @SerializedName("DBG")
    public boolean Debug;

}
