package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body sent under the keys UID, OID and DBG. CheckId goes out as OID.
 */
public class ConfirmVendorModel {
    /**
     * UID (string): идентификатор Туриста
     */
    @SerializedName("UID")
    public String Uid;

    /**
     * OID (integer): идентификатор возвращаемой покупки
     */
    @SerializedName("OID")
    public int CheckId;

    /**
     * DBG (boolean): признак режима тестирования
     */
    @SerializedName("DBG")
    public boolean Debug;
}
