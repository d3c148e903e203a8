/*
 * Sits between EseManager and EseInterface, adding null checks on the interface and a size check
 * on commands and replies; the other calls pass straight through. getStatus condenses the
 * interface state into -1 for no interface or closed, -2 for open on a restricted basic channel
 * and 0 for open.
 */
package com.quavotix.android.agent.ese2;

import android.util.Log;

import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.FileUtils;

public class SeControl {

	private EseInterface iface = null;

    public SeControl(final EseInterface iface) {
		this.iface	=	iface;
	}

	protected boolean close() {
        if (iface == null)
        {
			return	false;
		}
		return	iface.close();
	}

	protected byte getChannelNumber() throws Exception {
        if (iface == null)
        {
			throw new Exception("mIface is null");
		}
		return	iface.getChannelNumber();
		
	}

	/**
	 * Rejects commands under four bytes and replies under two bytes; the IllegalArgumentException
	 * is caught just below, so callers see only null and a log line.
	 */
	protected byte[] transmitApdu(byte[] command) {
		String errorMsg = null;

		if(iface == null) {
			errorMsg = "mIface is null";
		}
		else {

			try {
                if ( command.length < 4 )
                {
					throw new IllegalArgumentException(
							"command buffer is null or length is less than 4 bytes");
				}

				
				DebugLog.log("***** c-apdu");
				byte[] response = iface.transmit(command);
				
                if ((response != null) && (response.length >= 2))
                {
				// 2 : SW1 & SW2 byte
					
					DebugLog.log("***** r-apdu");
					
					return response;
					
				} else {
                    Log.e("SKMSAgent", "***** r-apdu is not valid: "
							+ FileUtils.bytesToHex(response));

					return null;
				}
                
			} catch (Exception e) {
				errorMsg = e.getMessage();
			}
		}

        Log.e("SKMSAgent", errorMsg);
		return null;
    }

	public int getStatus() {
        if (iface == null)
        {
			return -1;
		}
		else {
            // The restricted check runs only for an open interface, because close never clears
            // basicChannelRestricted.
            if (iface.isOpened())
            {
                if( iface.isBasicChannelRestricted() )
                {
					return	-2;
				}
				return 0;
			}
			else {
				return -1;
			}
		}
	}

	protected boolean switchOff() {
        if (iface != null)
        {
			return	iface.switchOff();
		}
		return	false;
	}

    protected boolean switchOn() {
        if (iface != null)
        {
			return	iface.switchOn();
		}
		return	false;
	}

    protected boolean open() {
        if (iface == null)
        {
			return false;
		}
		return iface.open();
	}

}
