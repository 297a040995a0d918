package com.symera.tiemu.alipay;

import android.text.TextUtils;

/**
 * The answer of an Alipay payment, "resultStatus={9000};memo={...};result={...}". resultStatus is
 * 9000 paid, 8000 being processed, 4000 failed, 6001 cancelled; null when the answer has none.
 */
public class PayResult {
	private String resultStatus;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String param : rawResult.split(";")) {
			if (param.startsWith("resultStatus={") && param.endsWith("}")) {
				resultStatus = param.substring("resultStatus={".length(), param.length() - 1);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
