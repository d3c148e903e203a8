/*
 * Binder given to CCM clients. Each call clears the service's CCM state and runs the ICD check.
 * The data is then either processed inline through handleCcm2 or handed to a CallbackTask together
 * with the caller's callback.
 */
package com.quavotix.android.agent;

import android.util.Log;

class CcmServiceBinder extends CcmInterfaceStub {
	final CcmService	service;

	@Override
	public int handleCcm(final byte[] aSdu, final int aApduStatusCode) {
		// Clears the previous response and the shared static ea_ fields, so no state from an
		// earlier request carries into this one.
		this.service.ccmData = null;
		CcmService.ea_count = 0;
		CcmService.ea_data = null;
		CcmService.ea_state = -1;
		final int icdCheckResult = JniUtils.checkIcd(this.service.getApplicationContext());
		if (icdCheckResult != 1) {
			Log.e("SKMSAgent", "ICD failed-CCM");
			return -7;
		}
		return this.service.handleCcm2(aSdu, aApduStatusCode, "");
	}

	@Override
	public int handleCcmCb(final byte[] aSdu, final int aApduStatusCode, final CcmCallback callback) {
		// A null callback is rejected with -20 before any state is reset or checked.
		if (callback == null) {
			return -20;
		}
		this.service.ccmData = null;
		CcmService.ea_count = 0;
		CcmService.ea_data = null;
		CcmService.ea_state = -1;
		final int icdCheckResult = JniUtils.checkIcd(this.service.getApplicationContext());
		if (icdCheckResult != 1) {
			Log.e("SKMSAgent", "ICD failed-CCM");
			return -7;
		}
		// Returns 0 right after calling execute; the outcome computed by CallbackTask is not part
		// of this return value.
		new CallbackTask(this.service).execute(new CallbackParams[] { new CallbackParams(aSdu, aApduStatusCode, callback) });
		return 0;
	}

	CcmServiceBinder(final CcmService ccmService) {
		super();
		this.service = ccmService;
	}
}
