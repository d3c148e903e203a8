/*
 * Keeps the owning EseInterface in step with NFC adapter broadcasts: when the adapter comes on it
 * fetches a fresh execution environment from the stored extras, and as the adapter turns off it
 * closes the session. It writes the protected fields of EseInterface directly, and initialize
 * registers it only on the NFC path.
 */
package com.quavotix.android.agent.ese2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.util.Log;

class NfcStateReceiver extends BroadcastReceiver
{
	EseInterface iface = null;

	NfcStateReceiver(final EseInterface iface)
    {
        this.iface = iface;
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {

        if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction()))
        {
            // A missing extra reads as STATE_OFF, which only logs.
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            String stateString = " INVALID_STATE ";

            switch (state)
            {
                case NfcAdapter.STATE_OFF:
                    stateString = " NFC BroadcastReceiver : STATE_OFF ";
                    break;
                case 5: // card mode on, handled like STATE_ON afterwards

                	Log.i("SKMSAgent", " NFC BroadcastReceiver : CARD_MODE_ON");
                case NfcAdapter.STATE_ON:
                    Log.i("SKMSAgent", " NFC BroadcastReceiver : STATE_ON");

                    try
                    {
                        // After deinitialize nfcAdapterExtras is null, and the resulting exception
                        // is only logged; the return skips the final log line.
                        iface.executionEnvironment = iface.nfcAdapterExtras.getEmbeddedExecutionEnvironment();
                    } catch (Exception e)
                    {
                        Log.e("SKMSAgent", "State ON Exception");
                    }
                    return;

                case NfcAdapter.STATE_TURNING_ON:
                    stateString = " NFC BroadcastReceiver : STATE_TURNING_ON ";
                    break;
                case NfcAdapter.STATE_TURNING_OFF:
                    Log.i("SKMSAgent", " NFC BroadcastReceiver : STATE_TURNING_OFF ");

                    if(iface.executionEnvironment != null)
                    {
                        // close runs only when an environment exists and still sends the channel
                        // close command while the adapter is turning off.
                        iface.close();
                    }

                    return;
                default:

                    break;
            }

            // Reached by STATE_OFF, STATE_TURNING_ON and unknown states, the last logged as
            // INVALID_STATE.
            Log.i("SKMSAgent", stateString );

        }
    }

}
