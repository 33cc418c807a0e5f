/*
 * Gson envelope for server replies, mapping the short JSON keys M, EC, S, MSG and C to a method
 * id, error code, status, message and a Context payload. Each nested subclass binds the payload
 * type for one kind of reply.
 */
package com.bellera.websocket.response;

import com.bellera.websocket.response.models.CheckStatusResponseModel;
import com.bellera.websocket.response.models.HandShakeResponseModel;
import com.bellera.websocket.response.models.IntResponseModel;
import com.bellera.websocket.response.models.LoginResponseModel;
import com.bellera.websocket.response.models.ScanListModel;
import com.bellera.websocket.response.models.VersionModelResponseModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ContextType is left open here; deserialize into a nested subclass so that Gson can resolve
 * Context from that subclass's generic superclass instead of leaving it untyped.
 */
public class BaseResponse<ContextType> {

    /**
     * MethodId (integer): идентификатор вызванного метода
     */
    @SerializedName("M")
    public int MethodId;

    /**
     * ErrorCode (integer): код ошибки выполнения метода
     */
    @SerializedName("EC")
    public int ErrorCode;

    /**
     * Status (integer): статус выполнения метода
     */
    @SerializedName("S")
    public int Status;

    /**
     * Message (nullable string): сообщение
     */
    @SerializedName("MSG")
    public String Message;

    /**
     * Context (object): тип объекта зависит от метода
     */
    @SerializedName("C")
    public ContextType Context;


    public static class HandShakeResponse extends BaseResponse<HandShakeResponseModel> {
    }

    /**
     * Generic responce - return true
     */
    public static class SendPushIdResponse extends BaseResponse<Boolean> {
    }

    /**
     * Generic responce - return true
     */
    public static class CancelCheckResponse extends BaseResponse<Boolean> {
    }

    /**
     * Here Context is a JSON array of scan entries rather than an object.
     */
    public static class GetScanListResponse extends BaseResponse<List<ScanListModel>> {
    }


    public static class LoginResponse extends BaseResponse<LoginResponseModel> {
    }

    /**
     * Context is an object whose VAL field carries the integer result.
     */
    public static class IntResponse extends BaseResponse<IntResponseModel> {
    }

    public static class CheckStatusResponse extends BaseResponse<CheckStatusResponseModel> {
    }

    public static class GetVersionResponse extends BaseResponse<VersionModelResponseModel> {
    }
}
