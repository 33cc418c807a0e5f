package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the scan list. Its currency key is CYR, not CUR as in LoginResponseModel. Summ is
 * float, so amounts are approximate.
 */
public class ScanListModel implements Serializable {

    /**
     *  Id (integer): номер сканированной покупки
     */
    @SerializedName("ID")
    public int Id;

    /**
     *  DateTransaction (string): дата сканированной покупки
     */
    @SerializedName("DT")
    public Date DateTransaction;

    /**
     *  Summ (float): суммы сканированной покупки
     */
    @SerializedName("SUM")
    public float Summ;

    /**
     *  Type (string): тип покупки (начисление или погашение бонусов)
     */
    @SerializedName("TYP")
    public String Type;

    /**
     *  Currency (string): код валюты сканированной покупки
     */
    @SerializedName("CYR")
    public String Currency;

    /**
     *  IsVerified (boolean): признак подтверждения покупки
     */
    @SerializedName("IVR")
    public boolean IsVerified;

}
