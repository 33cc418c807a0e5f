/*
 * Binds each socket method to the numeric id sent with it; valueOfInteger finds a constant by
 * linear search on that id and throws RuntimeException for an unknown one.
 */
package com.bellera.websocket;

public enum Methods {
	Login(500),
	SaveCheck(501),
	ConfirmCheck(502),
	UpdateSummCheck(503),
	VendorCancelCheck(505),
	ListScan(504),
	SendPushId(506),

	SaveCheckFromNumber(507),
	Return(508),

	GetVersion(8888),
	HandShake(9998);

	private final int id;

	Methods(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static Methods valueOfInteger(int id) {
		for (Methods enumValue : Methods.class.getEnumConstants()) {
			if (enumValue.getId() == id) {
				return enumValue;
			}
		}
		throw new RuntimeException("Перечисление с номером -" + id
				+ "не найдено");
	}
}
