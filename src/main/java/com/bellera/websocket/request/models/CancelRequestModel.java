package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for cancelling a purchase. Gson writes the fields under the short keys UID, OID and
 * IDS.
 */
public class CancelRequestModel {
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
     * (boolean): отмена состоится только после подтверждения Продавцом
     */
    @SerializedName("IDS")
    public boolean IsDisputable;
}
