/*
 * Bundles the request bytes, mode and callback that CallbackTask unpacks and runs in the
 * background.
 */
package com.quavotix.android.agent;

class CallbackParams
{
	byte[] data;
	int mode;
	CcmCallback callback;
	
	public CallbackParams(byte[] data, int mode, CcmCallback callback)
	{
		this.data = data;
		this.mode = mode;
		this.callback = callback;		
	}
}
