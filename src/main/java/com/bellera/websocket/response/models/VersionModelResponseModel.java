package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VersionModelResponseModel implements Serializable {
    /**
     * VersionClient (string): the newest client version
     */
    @SerializedName("VCL")
    public String VersionClient;
}
