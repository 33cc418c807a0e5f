/*
 * Sends JSON requests over the websocket and routes each reply to an app broadcast chosen by its
 * method id, with a timeout per request. onSend records a queue entry and posts a delayed handler
 * message keyed by the method id. onReceive clears that id's entries and pending timeout, then
 * rebroadcasts the raw reply. If no reply arrives in time, the handler broadcasts a synthetic
 * error response through the same path. onClosed drops the queue and the pending timeouts.
 */
package com.bellera.websocket.service;

import android.os.Handler;
import android.os.Message;

import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.response.BaseResponse;

import java.util.ArrayList;
import java.util.Iterator;

public class WebSocketService extends BaseWebSocketService {
    private static final String TAG = WebSocketService.class.getSimpleName();
    /**
     * Delay in milliseconds before a timeout fires: 60000 ms is one minute.
     */
    private static final int TIME_OUT_DELAY = 60000;
    /**
     * Several entries may share a method id, and clearQueue removes all of them together.
     */
    private ArrayList<RequestQueueItem> requestQueue = new ArrayList<>();

    @Override
    public void onSend(String request) {
        Logger.d(TAG, "onSend", "message: " + request);
        // If parsing yields null, no entry or timeout is registered, but the raw text is still
        // sent.
        BaseRequest baseRequest = GsonHelper.fromJson(request, BaseRequest.class);
        if (baseRequest != null) {
            requestQueue.add(new RequestQueueItem(baseRequest.MethodId));
            // The message's what and arg1 are both the method id, so receive can cancel it with
            // removeMessages(methodId) and handleMessage can read the id from arg1. Two requests
            // with the same id post two messages, and one reply cancels both.
            handler.sendMessageDelayed(handler.obtainMessage(baseRequest.MethodId, baseRequest.MethodId, 0), TIME_OUT_DELAY);
        }
        super.send(request);
    }

    @Override
    public void onReceive(String request) {
        Logger.e(TAG, "onReceive", "message: " + request);
        // Exceptions from parsing or from routing are swallowed, so a malformed frame is dropped
        // without any broadcast.
        try {
            BaseResponse response = GsonHelper.fromJson(request, BaseResponse.class);
            Logger.e(TAG, "onReceive", "response: " + (response == null ? "null" : "!null"));
            if(response != null) receive(request, response.MethodId);
        } catch (Exception ignored) {

        }
    }
    @Override
    public void onClosed() {
        requestQueue.clear();

        // Pending timeouts are found by trying each id that Methods defines, because every timeout
        // uses its method id as what.
        for(Methods methods : Methods.values()) {
            handler.removeMessages(methods.getId());
        }
    }

    private void receive(String request, int methodId) {
        clearQueue(new RequestQueueItem(methodId));
        // The queue entry and the timeout are cleared before broadcasting, so a reply is never
        // followed by a timeout error for the same id.
        handler.removeMessages(methodId);
        receiveToAllBroadCast(request);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, and
     * timeouts run there.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int methodId = msg.arg1;

            Logger.d(TAG, "handleMessage", "methodId: " + methodId);
            // Listeners receive the timeout as an ordinary response that carries the same method
            // id and an Error status.
            BaseResponse response = new BaseResponse<>();
            response.MethodId = methodId;
            response.Status = ResponseStatusEnum.Error.getId();
            response.Message = "TIMEOUT ERROR !!!";
            clearQueue(new RequestQueueItem(methodId));
            receiveToAllBroadCast(GsonHelper.toJson(response));
        }
    };

    /**
     * Matching uses methodId alone and ignores time. The iterator's remove lets entries be deleted
     * during the loop.
     */
    private void clearQueue(RequestQueueItem itemToRemove) {
        Iterator<RequestQueueItem> iter = requestQueue.iterator();
        while (iter.hasNext()) {
            RequestQueueItem i = iter.next();
            if(i.methodId == itemToRemove.methodId) iter.remove();
        }
    }

    class RequestQueueItem {

        int methodId;
        long time;

        RequestQueueItem(int methodId) {
            this.methodId = methodId;
            this.time = System.currentTimeMillis();
        }

        @Override
        public boolean equals(Object o) {
            // Items are equal when their method ids match, whatever their creation times.
            boolean equal = false;

            if(o != null) {
                if(o == this) equal = true;
                else if(o instanceof RequestQueueItem) {
                    RequestQueueItem item = (RequestQueueItem)o;
                    equal = methodId == item.methodId;
                }
            }

            return equal;
        }
    }

    private void receiveToAllBroadCast(String request) {
        // The JSON is parsed again only to choose the action, and the original string is what gets
        // broadcast.
        BaseResponse baseResponse = GsonHelper.fromJson(request, BaseResponse.class);
        Logger.e(TAG, "receiveToAllBroadCast", "baseResponse: null? "
                + (baseResponse == null));
        if(baseResponse != null) {
            Logger.d(TAG, "receiveToAllBroadCast", "baseResponse: ID: " + baseResponse.MethodId);
            Methods methodId = Methods.valueOfInteger(baseResponse.MethodId);
            switch (methodId) {
            case Login:
                BroadCastHelper.sendBroadCast(this, Values.LOGIN_BROADCAST_ACTION, request);
                break;
            case GetVersion:
                BroadCastHelper.sendBroadCast(this, Values.GET_VERSION_BROADCAST_ACTION, request);
                break;
            case ConfirmCheck:
                BroadCastHelper.sendBroadCast(this, Values.CONFIRMCHECK_BROADCAST_ACTION, request);
                break;
            case SaveCheck:
                BroadCastHelper.sendBroadCast(this, Values.SAVECHECK_BROADCAST_ACTION, request);
                break;
            case UpdateSummCheck:
                BroadCastHelper.sendBroadCast(this, Values.UPDATECHECK_BROADCAST_ACTION, request);
                break;
            case ListScan:
                BroadCastHelper.sendBroadCast(this, Values.LISTSCAN_BROADCAST_ACTION, request);
                break;
            case VendorCancelCheck:
                BroadCastHelper.sendBroadCast(this, Values.CANCELSCAN_BROADCAST_ACTION, request);
                break;
            case SendPushId:
                BroadCastHelper.sendBroadCast(this, Values.SEND_PUSH_BROADCAST_ACTION, request);
                break;
            case SaveCheckFromNumber:
                BroadCastHelper.sendBroadCast(this, Values.SAVECHECK_FROM_NUMBER_BROADCAST_ACTION, request);
                break;
            case Return:
                BroadCastHelper.sendBroadCast(this, Values.RETURN_BROADCAST_ACTION, request);
                break;
            case HandShake:
                BroadCastHelper.sendBroadCast(this, Values.HAND_SHAKE_BROADCAST_ACTION, request);
                break;
            // Any method id without a case here is not broadcast at all.
            default:
                break;
            }
        }
    }


}
