/*
 * Generic envelope whose fields Gson names "M" for the method id and "RQS" for the payload. Each
 * nested subclass fixes the id from Methods in its constructor and stores the given model, so
 * callers only choose a subclass; SetLoginRequest, for example, yields {"M":500,"RQS":{...}}. Some
 * payload types serve two methods: SaveCheckModel goes with SaveCheck and SaveCheckFromNumber,
 * ConfirmVendorModel with ListScan and ConfirmCheck.
 */
package com.bellera.websocket.request;

import com.bellera.websocket.Methods;
import com.bellera.websocket.request.models.CancelRequestModel;
import com.bellera.websocket.request.models.ConfirmVendorModel;
import com.bellera.websocket.request.models.HandUidRequestModel;
import com.bellera.websocket.request.models.LoginRequestModel;
import com.bellera.websocket.request.models.ReturnRequestModel;
import com.bellera.websocket.request.models.SaveCheckModel;
import com.bellera.websocket.request.models.SendPushIdRequestModel;
import com.bellera.websocket.request.models.UpdateAmountModel;
import com.google.gson.annotations.SerializedName;

public class BaseRequest<ContextType> {
	
	/**
	 * Must hold a Methods id; subclasses set it, while a raw BaseRequest leaves it at 0, which
	 * matches no method.
	 */
	@SerializedName("M")
	public int MethodId;
	
	/**
	 * Its type comes from the subclass's type argument.
	 */
	@SerializedName("RQS")
	public ContextType Request;

	
	public static class SetCancelModel extends BaseRequest<CancelRequestModel> {
		public SetCancelModel(final CancelRequestModel cancelModel) {
			MethodId = Methods.VendorCancelCheck.getId();
			Request = cancelModel;
		}
	}
	
	public static class SetUpdateAmountModel extends BaseRequest<UpdateAmountModel> {
		public SetUpdateAmountModel(final UpdateAmountModel updateAmountModel) {
			MethodId = Methods.UpdateSummCheck.getId();
			Request = updateAmountModel;
		}
	}
	
	/**
	 * Same model type as SetConfirmVendorRequest; only the id, 504 instead of 502, differs between
	 * the two envelopes.
	 */
	public static class SetScanListModel extends BaseRequest<ConfirmVendorModel> {
		public SetScanListModel(final ConfirmVendorModel confirmVendorModel) {
			MethodId = Methods.ListScan.getId();
			Request = confirmVendorModel;
		}
	}

	public static class SetSaveCheckRequest extends BaseRequest<SaveCheckModel> {
		public SetSaveCheckRequest(final SaveCheckModel saveCheckModel) {
			MethodId = Methods.SaveCheck.getId();
			Request = saveCheckModel;
		}
	}
	
	/**
	 * Serializes exactly like SetSaveCheckRequest apart from "M", 507 instead of 501.
	 */
	public static class SetSaveCheckFromNumberRequest extends BaseRequest<SaveCheckModel> {
		public SetSaveCheckFromNumberRequest(final SaveCheckModel saveCheckModel) {
			MethodId = Methods.SaveCheckFromNumber.getId();
			Request = saveCheckModel;
		}
	}
	
	public static class SetConfirmVendorRequest extends BaseRequest<ConfirmVendorModel> {
		public SetConfirmVendorRequest(final ConfirmVendorModel confirmVendorModel) {
			MethodId = Methods.ConfirmCheck.getId();
			Request = confirmVendorModel;
		}
	}
	
	public static class SetLoginRequest extends BaseRequest<LoginRequestModel> {
		public SetLoginRequest(final LoginRequestModel loginRequestModel) {
			MethodId = Methods.Login.getId();
			Request = loginRequestModel;
		}
	}
	public static class SendPushId extends BaseRequest<SendPushIdRequestModel> {
		public SendPushId(final SendPushIdRequestModel sendPushIdRequest) {
			MethodId = Methods.SendPushId.getId();
			Request = sendPushIdRequest;
		}
	}
	public static class HandShake extends BaseRequest<HandUidRequestModel> {
		public HandShake(final HandUidRequestModel handUidRequestModel) {
			MethodId = Methods.HandShake.getId();
			Request = handUidRequestModel;
		}
	}

	/**
	 * As in every subclass, the model reference is stored as given, so changes to the model before
	 * serialization show up in the sent JSON.
	 */
	public static class ReturnRequest extends BaseRequest<ReturnRequestModel> {
		public ReturnRequest(final ReturnRequestModel returnRequestModel) {
			MethodId = Methods.Return.getId();
			Request = returnRequestModel;
		}
	}
	
}
