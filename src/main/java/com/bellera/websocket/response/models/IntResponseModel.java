/*
 * Gson payload holding one integer answer under the JSON key VAL, used as the Context of
 * IntResponse.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IntResponseModel implements Serializable {

    /**
     * ValueInt (integer): целочисленное значение ответа
     */
    @SerializedName("VAL")
    public int ValueInt;

}
