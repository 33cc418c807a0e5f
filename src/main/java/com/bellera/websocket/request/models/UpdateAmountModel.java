package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

/**
 * Changes the amount of a saved purchase. Here the purchase goes out as SID, while the cancel and
 * confirm requests use OID.
 */
public class UpdateAmountModel {

    /**
     * Locale (string): двухсимвольный код ISO 3166, отражающий местоположение Туриста
     */
    @SerializedName("LOC")
    public String  Locale;

    /**
     * SID (integer): идентификатор покупки после ее сохранения в системе
     */
    @SerializedName("SID")
    public int CheckId;

    /**
     * Summ* (float): значение скидки покупки
     */
    @SerializedName("SUM")
    public float Summ;

    /**
     * UID (string): идентификатор Туриста
     */
    @SerializedName("UID")
    public String Uid;

    /**
     * DBG (boolean): признак режима тестирования
     */
    @SerializedName("DBG")
    public boolean Debug;

}
