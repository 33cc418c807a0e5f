package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Request body for a return. The amounts are float, so a value such as 0.1 is not held exactly.
 */
public class ReturnRequestModel {

    /**
     * DatePurchase (string): дата покупки
     */
    @SerializedName("DPR")
    public Date DatePurchase;

    /**
     * TotalPurchase (float): сумма покупки
     */
    @SerializedName("TPR")
    public float  TotalPurchase;

    /**
     * TotalReturn (float): сумма возврата
     */
    @SerializedName("TRR")
    public float  TotalReturn;

    /**
     * UID (string): идентификатор Туриста
     */
    @SerializedName("UID")
    public String Uid;

}
