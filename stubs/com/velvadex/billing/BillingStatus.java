/*
 * STAND-IN: the result of a billing call, part of the billing stand-in (see BillingHelper).
 */
package com.velvadex.billing;

public class BillingStatus {

	private final boolean success;

	BillingStatus(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

}
