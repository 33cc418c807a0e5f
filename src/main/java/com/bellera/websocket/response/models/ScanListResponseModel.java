/*
 * Gson wrapper that reads a JSON object whose BHM array holds scan entries into a list of
 * ScanListModel.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ScanListResponseModel implements Serializable {

    /**
     *  ListScan (array): список сканированных покупок
     */
    @SerializedName("BHM")
    public List<ScanListModel> listScan;
}
