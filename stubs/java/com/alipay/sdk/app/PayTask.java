/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): pays an order through the Alipay app and
 * answers "resultStatus={..};memo={..};result={..}". There is no Alipay here: every payment answers
 * resultStatus 6001 (cancelled by the user), unpaid, unless a test calls setResultStatus; a 9000
 * answer carries the order string with success="true" as its result.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String resultStatus = "6001";

	/** Test hook: the resultStatus the next payments answer (9000 ok, 8000 pending, 4000 failed, 6001 cancelled). */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		String status = resultStatus;
		String result = "9000".equals(status) ? orderInfo + "&success=\"true\"" : "";
		return "resultStatus={" + status + "};memo={};result={" + result + "}";
	}
}
