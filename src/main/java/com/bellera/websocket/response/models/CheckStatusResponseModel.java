package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Status of a saved purchase. Because the class is Serializable, any field type added to it must
 * also be Serializable.
 */
public class CheckStatusResponseModel implements Serializable {

    /**
     * Id (integer): идентификатор покупки после ее сохранения в системе
     */
    @SerializedName("OID")
    public int Id;

    /**
     * IsBad (boolean): признак невалидности данных, полученных от Туриста
     */
    @SerializedName("IBD")
    public boolean IsBad;

    /**
     * IsConfirm (boolean): признак подтверждения покупки Туристом
     */
    @SerializedName("ICN")
    public boolean IsConfirm;

    /**
     * Summ (float): значение скидки покупки
     */
    @SerializedName("SUM")
    public float Summ;

    /**
     * ClientSumm (float): значение суммы покупки
     */
    @SerializedName("CSM")
    public float ClientSumm;

    /**
     * CCF (integer): stays 0 when the reply leaves out the key.
     */
    @SerializedName("CCF")
    public int CountConfirm;
}
