/*
 * Response status with fixed numeric ids: Ok is 0, Error 1.
 */
package com.bellera.service.model;

public enum ResponseStatusEnum {
	Ok(0),
	Error(1);

	private final int id;

	ResponseStatusEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
