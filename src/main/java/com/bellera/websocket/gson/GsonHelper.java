package com.bellera.websocket.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One Gson for every request and reply. Every Date field (CTM, DPR, DT) uses DATE_FORMAT both
 * ways. Text that can't be written or read gives null.
 */
public class GsonHelper {
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private static final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

	public static String toJson(Object object) {
		try {
			return gson.toJson(object);
		} catch (Exception e) {
			return null;
		}
	}

	public static <T> T fromJson(String json, Class<T> classOfT) {
		try {
			return gson.fromJson(json, classOfT);
		} catch (Exception e) {
			return null;
		}
	}
}
