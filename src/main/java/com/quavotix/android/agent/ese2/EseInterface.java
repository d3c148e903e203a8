/*
 * Gives access to an embedded secure element through one of two back ends, picked by
 * AgentStatus.useSemService(): the NfcAdapterExtras execution environment or SemServiceManager.
 * initialize acquires the back-end handle and, on the NFC path, registers NfcStateReceiver. open
 * opens the element and, on the NFC path, sends a channel command whose reply sets channelNumber;
 * transmit then sends commands on that channel, and close releases both. open, close and
 * getChannelNumber share the opened flag under one lock, while NfcStateReceiver writes the
 * protected handles directly. deinitialize drops every handle, so initialize must run again before
 * open can succeed.
 */
package com.quavotix.android.agent.ese2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.android.nfc_extras.EeAlreadyOpenException;
import com.android.nfc_extras.NfcAdapterExtras;
import com.android.nfc_extras.NfcExecutionEnvironment;
import com.samsung.android.service.SemService.SemServiceManager;
import com.quavotix.android.agent.SKMSAgentApplication;
import com.quavotix.android.agent.device.AgentStatus;
import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.FileUtils;
import com.quavotix.android.agent.device.NfcController;

import java.io.IOException;

public class EseInterface {

	/**
	 * Sent by openBasicChannel with the basic-channel flag set, so no channel number is merged
	 * into its first byte; the first byte of the reply is then read as the channel to use.
	 */
	private static byte[] OPEN_CHANNEL_APDU = new byte[] { (byte)0x00, (byte)0x70, (byte)0x00, (byte)0x00, (byte)0x01};
    /**
     * Only four bytes long; close writes the current channel number into index 3 of this shared
     * static array before each send.
     */
    private static byte[] CLOSE_CHANNEL_APDU = new byte[] {(byte)0x00, (byte)0x70, (byte)0x80, (byte)0x00};
	
	/**
	 * Passed to registerReceiver as the broadcast permission, so adapter-state intents reach
	 * NfcStateReceiver only from senders holding it.
	 */
	private static	String ESE_PERMISSION =	"com.samsung.permission.ESE_SYSTEM_PROTECTION";

	/**
	 * opened is true between a successful open and the next close and gates both methods;
	 * basicChannelRestricted is only ever set to true, by openBasicChannel, and
	 * SeControl.getStatus reports it as -2.
	 */
	private boolean opened,basicChannelRestricted = false;
	protected final Context context;
    /**
     * Filled by initialize and by the IOException retry in open, replaced by NfcStateReceiver on
     * STATE_ON and nulled by deinitialize; transceive and close skip the hardware when
     * executionEnvironment is null.
     */
    protected NfcAdapterExtras nfcAdapterExtras = null;
	protected NfcExecutionEnvironment executionEnvironment = null;
	/**
	 * Serializes open, close and getChannelNumber; open calls close while already holding it,
	 * which works because Java monitors are reentrant.
	 */
	private Object lock = new Object();

	/**
	 * Set by openBasicChannel; transceive ORs it into the first byte of non-basic commands, and 0
	 * means the basic channel, for which close sends no channel command.
	 */
	private byte channelNumber = (byte)0;

	/**
	 * Used instead of executionEnvironment whenever useSemService() is true; created by
	 * initialize.
	 */
	private SemServiceManager semManager	= null ;

	/**
	 * Registered at most once per application, tracked by the application's NfcReceiverRegistered
	 * flag as well as this field.
	 */
	protected BroadcastReceiver nfcReceiver	= null;
	private AgentStatus deviceInfo;

    public EseInterface(final Context context) {

        this.context = context;
        opened = false;
		deviceInfo = AgentStatus.getInstance(context);
	}

	/**
	 * Sends the open command and sets channelNumber from the reply; three reply shapes count as
	 * success. It returns false only for a null reply or one matching none of them, and open then
	 * calls close.
	 */
	private boolean openBasicChannel() {
		boolean ret = true;
		
		byte[] tmpRes = transceive( OPEN_CHANNEL_APDU, true);

		DebugLog.log("Open: tmpRes: " + FileUtils.bytesToHex(tmpRes));
		// A reply such as {0x01, 0x90, 0x00} has its first byte taken as the channel, so later
		// commands go out on channel 1.
		if(tmpRes != null && tmpRes.length >= 3 && tmpRes[1] == (byte)0x90 && tmpRes[2] == (byte)0x00){
			ret = true;
			DebugLog.log("Open: ch: " + tmpRes[0]);
			channelNumber = tmpRes[0];
		}
		else if(tmpRes != null && tmpRes.length >= 2 && (tmpRes[0] == (byte)0x68 || tmpRes[0] == (byte)0x6A) && tmpRes[1] == (byte)0x81){
			DebugLog.log("basic channel open");
			ret = true;
			// A reply of 68 81 or 6A 81 still counts as success, and work continues on channel 0.
			channelNumber = (byte)0x00;
		}
		else if(tmpRes != null && tmpRes[0] == (byte)0x66 && tmpRes[1] == (byte)0xA5){
			Log.e("SKMSAgent", "basic channel open - Restricted");
			ret = true;
			channelNumber = (byte)0x00;
			// A 66 A5 reply also falls back to channel 0 but marks the channel as restricted.
			basicChannelRestricted = true;
		}
		else{
			ret = false;
			Log.e("SKMSAgent", "opening channel was failed");
		}

		return ret;
	}

	/**
	 * Routes one command to the active back end and returns the raw reply, or null when apdu is
	 * null, the back-end handle is null or an IOException occurs. On the NFC path a false
	 * basicChannel merges the channel into the first byte, so 0x80 on channel 2 goes out as 0x82;
	 * the SEM path sends the bytes unchanged whatever the flag.
	 */
	private byte[] transceive(final byte[] apdu, boolean basicChannel) {
        if (apdu == null)
        {
			return null;
		}

		byte[] ret = null;
		try {
			DebugLog.debug("cmd : " + FileUtils.bytesToHex(apdu));
			
			if(!deviceInfo.useSemService()){
				
			    if (executionEnvironment != null)
				{
					if(!basicChannel){
						// Changes the caller's array in place, so the command passed to transmit
						// carries the channel bits afterwards.
						apdu[0] |= channelNumber;
					}
					ret = executionEnvironment.transceive(apdu);
				}
			}
			else {
				if(semManager != null){
	
					ret = semManager.send(apdu);
				}
			}
		} catch (IOException e) {
		    Log.e("SKMSAgent","Exception in NFC stack: " + e.getLocalizedMessage());
        }
		
		DebugLog.debug("ret : " + FileUtils.bytesToHex(ret));
		return ret;
	}

    /**
     * Returns true when already closed or closed now, and false for a null context, a null
     * semManager or any thrown exception or error; in those failure cases opened stays true.
     */
    public boolean close() {

		byte[] closeChannelApdu = CLOSE_CHANNEL_APDU;

        if (context == null)
        {
			Log.e("SKMSAgent", "invalid context");
			return false;
		}

        synchronized (lock)
        {

            if (!opened)
            {
                Log.i("SKMSAgent", "eSE already closed");
				return true;
			}

            if(!deviceInfo.useSemService())
            {
				try {
                    Log.i("SKMSAgent", "eSE is closing...");

                    if (executionEnvironment != null)
                    {

                        if (channelNumber != (byte)0x00)
                        {
							// Index 3 is cleared first because the static array still holds the
							// channel from the previous close; for channel 3 the command becomes
							// 00 70 80 03.
							closeChannelApdu[3] = (byte)0x00;
                            closeChannelApdu[3] |= channelNumber;

							byte[] tmpRes = transceive( closeChannelApdu, true);

							if (tmpRes != null && tmpRes.length >= 2 && tmpRes[0] == (byte) 0x90 && tmpRes[1] == (byte) 0x00) {
								DebugLog.log("Close");
							}
							else
                            {
								Log.e("SKMSAgent", "closing channel was failed");
							}
                            // Reset whether or not the element answered 90 00, so the next session
                            // does not start with this channel.
                            channelNumber = (byte) 0x00;
						}

                        // Runs also when only the basic channel was in use, releasing the
                        // execution environment itself.
                        executionEnvironment.close();
					}

					opened = false;
				} catch (IOException e) {
                    Log.e("SKMSAgent", "[error occurred] " + e.getMessage());
					e.printStackTrace();
					return false;
                } catch (Exception e) {
                    Log.e("SKMSAgent", "[error occurred] " + e.getMessage());
					e.printStackTrace();
					return false;
                } catch (Error e) {
                    Log.e("SKMSAgent", "[error occurred] " + e.getMessage());
					e.printStackTrace();
					return false;
				}
			}
            else
            {
                try {
                    Log.i("SKMSAgent", "eSE is closing...");

                    if(semManager != null)
                    {
                        // A nonzero result is only logged; opened is cleared either way, so the
                        // next open goes to the hardware instead of returning early.
                        if((semManager.close() == 0))
                        {
                            Log.i("SKMSAgent", "SE Close" );
						}
                        else
                        {
                            Log.e("SKMSAgent", "SE Close Fail, ignore and consider that driver is closed");
						}

						opened = false;
                    }
                    else
                    {
                        Log.e("SKMSAgent", "SEM Null Close error" );
						return false;
					}
                } catch (Exception e) {
                    Log.e("SKMSAgent", "SE Close Fail " + e );
					return false;
                } catch (Error e) {
                    Log.e("SKMSAgent", "SE Close Fail " + e );
					return false;
				}
			}
			return true;
		}
	}

    /**
     * Drops every back-end handle without closing the element and leaves opened as it was. On the
     * NFC path it also unregisters the state receiver and clears the application flag, so a later
     * initialize can register a new one.
     */
    public void deinitialize() {

        Log.i("SKMSAgent", "Deinitializing NFC interface");
		
		nfcAdapterExtras = null;
		executionEnvironment = null;
		semManager = null;
		
		try
		{
			if (nfcReceiver != null )
			{
				if(!deviceInfo.useSemService())
				{			
					context.unregisterReceiver(nfcReceiver);
					
					Log.i("SKMSAgent", "NFC receiver unregistered");
					SKMSAgentApplication.getAppFromContext(context).setNfcReceiverRegistered(false);
					
					nfcReceiver = null;
				}
			}
		}
		catch(Exception e)
		{
			Log.e("SKMSAgent", "deinit Exception " + e);
			// The application flag is set false only after a successful unregister, so after a
			// failure here it stays true and initialize registers no new receiver.
			nfcReceiver = null;
		}
		catch(Error e)		{
			Log.e("SKMSAgent", "deinit Error " + e);
			nfcReceiver = null;
		}
		
	}

	/**
	 * Throws while the element is closed, so a channel number is only reported for an open
	 * session.
	 */
	protected byte getChannelNumber() throws Exception {
		synchronized (lock)
		{
			if (opened)
			{
				DebugLog.log("ESEInterface getCHNum() : " + channelNumber);
			}
			else
			{
                Log.e("SKMSAgent", "eSE is not opened");
				throw new Exception("eSE is not opened");
			}
			return channelNumber;
		}
	}

    /**
     * Acquires back-end handles but does not open the element. Returns true once the handle
     * exists; false, with a log line, when the extras or execution environment are missing, when
     * SemServiceManager cannot be loaded, or when anything throws.
     */
    public boolean initialize() {

		String retVal = "invalid input context";

        Log.i("SKMSAgent", "Initializing NFC interface");
		
		if (context != null)
		{

			try
			{
				if(!deviceInfo.useSemService())
				{
					nfcAdapterExtras = NfcAdapterExtras.get(NfcAdapter
							.getDefaultAdapter(context));

                    if (nfcAdapterExtras == null)
                    {
                        Log.e("SKMSAgent", "NFC not supported");
						return false;
					}

					executionEnvironment = nfcAdapterExtras
							.getEmbeddedExecutionEnvironment();

                    if (executionEnvironment == null)
                    {
                        Log.e("SKMSAgent", "NFC not supported, eSE null");
						return false;
					}

					// Both the application-wide flag and this field must show no receiver, so
					// repeated calls or several EseInterface objects in one application register
					// only one.
					if( SKMSAgentApplication.getAppFromContext(context).getNfcReceiverRegistered() == false
							&& nfcReceiver == null)
					{
						nfcReceiver = new NfcStateReceiver(this);
						context.registerReceiver(nfcReceiver,
								new IntentFilter(
										NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
								ESE_PERMISSION, null);
						
						Log.i("SKMSAgent", "NFC receiver registered");
						SKMSAgentApplication.getAppFromContext(context).setNfcReceiverRegistered(true);					
					}

				}
				else
				{
					if(context != null)
					{

						try
						{
							// NoClassDefFoundError is raised when the SemServiceManager class
							// cannot be loaded at runtime; other errors fall to the outer catch.
							semManager = new SemServiceManager(context);
						}
						catch(java.lang.NoClassDefFoundError e)
						{
							e.printStackTrace();
							return false;
						}
					}
					else
					{
                        Log.e("SKMSAgent", "null context");
						return false;
					}

				}

				return true;
			}
			catch(Exception e)
			{
				retVal = "init Exception " + e;
			}
			catch(Error e)
			{
				retVal = "init Error " + e;
			}

		}

        Log.e("SKMSAgent", retVal);
		return false;

	}

    /**
     * Ends the session through deinitialize, which drops handles without closing the element;
     * returns false only for a null context or an exception.
     */
    protected boolean switchOff() {
		Log.i("SKMSAgent", "SwitchOff is processing...");

		try {
			if (context == null) {
				Log.e("SKMSAgent", "invalid context");
				return false;
			}
			
			deinitialize();
			return true;
			
		} catch (Exception e) {
			Log.e("SKMSAgent", e.getMessage());
			return false;
		}
		
	}

    /**
     * On the NFC path the outcome depends on NfcController.isNfcEnabled rather than on the value
     * initialize returns; on the SEM path this returns true once initialize has run.
     */
    protected boolean switchOn() {

		Log.i("SKMSAgent", "SwitchOn is processing...");

		try {
			if (context == null) {
				Log.e("SKMSAgent", "invalid context");
				return false;
			}
			
            initialize();

            if (!deviceInfo.useSemService())
            {

                boolean status = NfcController.isNfcEnabled(context);
                Log.i("SKMSAgent", "Status = " + status);
                if (!status)
                {
                    Log.e("SKMSAgent", "NFC off state error");
                    // Failure is signalled by an unchecked exception whose message is a numeric
                    // code string; a SecurityException is converted the same way with a different
                    // code.
                    throw new RuntimeException("10400009");
                }
			}

			return true;

		} catch (SecurityException e) {
		    e.printStackTrace();
            throw new RuntimeException("10400006");
        }
	}

    /**
     * On the NFC path the environment is opened and the channel set up; EeAlreadyOpenException is
     * treated as an open environment and the channel is still set up, and an IOException triggers
     * one fresh lookup of the environment and a retry. A failed channel setup and the other caught
     * exceptions call close before returning false. On the SEM path the element always uses
     * channel 0, and any result other than 0 returns false without setting opened.
     */
    public boolean open() {

        if (context == null)
        {
            Log.e("SKMSAgent", "invalid context");
            return false;
        }

        synchronized (lock)
        {

            // Returns true without touching the hardware or the channel.
            if (opened)
            {
                Log.e("SKMSAgent", "eSE already opened");
				return true;
			}

            if (!deviceInfo.useSemService())
            {
                try {
                    Log.i("SKMSAgent", "eSE is opening...");

                    if (executionEnvironment != null)
                    {
                        executionEnvironment.open();
                        // set now so that close() after a failed channel open closes the environment
                        opened = true;

                        // Open manage channel
                        if (!openBasicChannel())
                        {
                            Log.e("SKMSAgent", "Open Manage Channel error");
                            close();
							return false;
						}

						opened = true;
                    }
                    else
                    {
                        Log.e("SKMSAgent", "NFC not available");
						return false;
					}
                } catch (EeAlreadyOpenException e) {
                    // The environment is already open, so only the channel command is sent; opened
                    // is set first so the close below can release the environment.
                    Log.e("SKMSAgent", "eSE is already opened");
                    opened = true;

					// Open manage channel
					if(!openBasicChannel()){
                        Log.e("SKMSAgent", "Open Manage Channel error");
                        close();
						return false;
					}

					opened = true;
                } catch (IOException e) {
                    Log.e("SKMSAgent", "[error occurred] " + e.getMessage());
					e.printStackTrace();

                    Log.i("SKMSAgent", "Initializing NFC interface");

                    // Retry path: the extras and environment are fetched again, replacing the
                    // handles initialize stored, and open is attempted once more; a second failure
                    // goes to close.
                    nfcAdapterExtras = NfcAdapterExtras.get(NfcAdapter
					.getDefaultAdapter(context));

                    if (nfcAdapterExtras == null)
                    {
                        Log.e("SKMSAgent", "NFC not supported");
						return false;
					}

					executionEnvironment = nfcAdapterExtras.getEmbeddedExecutionEnvironment();

                    if (executionEnvironment == null)
                    {

                        Log.e("SKMSAgent", "NFC not supported, eSE null");
						return false;
					}
					
					try {
						executionEnvironment.open();
						opened = true;

						// Open manage channel
                        if (!openBasicChannel())
                        {
                            Log.e("SKMSAgent", "Open Manage Channel error");
                            close();
							return false;
						}

						opened = true;
                    } catch (Exception e1) {
                        Log.e("SKMSAgent", "[error occurred] " + e.getMessage());
                        close();
						return false;
					}
					
                } catch (Exception e) {
                    Log.e("SKMSAgent", "[exception occurred] " + e.getMessage());
					e.printStackTrace();
                    close();
					return false;
				} catch (Error e) {
                    Log.e("SKMSAgent", "[error occurred] " + e.getMessage());
					e.printStackTrace();
                    close();
					return false;
                }
            }
            else
            {
                try {
                    Log.i("SKMSAgent", "eSE is opening...");

                    if (semManager != null)
                    {

                        int openRet = semManager.open();

                        if (openRet == 0)
                        {
                            Log.i("SKMSAgent", "SE Open");
							opened	=	true;
							channelNumber	=	(byte)0x00;

							
							return	true;
                        }
                        else if (openRet == -200)
                        {
                            // A -200 result is logged as already opened but returns false; opened
                            // keeps its false value, so getStatus keeps reporting -1 until an open
                            // returns 0.
                            Log.i("SKMSAgent", "SE ALREADY_OPENED");
							return	false;
                        }
                        else
                        {
                            Log.e("SKMSAgent", "SE Open Fail: " + openRet);
							return	false;
						}

                    }
                    else
                    {
                        Log.e("SKMSAgent", "SEM Null Open error");
						return false;
					}

				}
                catch (Exception e)
                {
                    Log.e("SKMSAgent", "SEAPI Open Fail " + e );

					// close runs only if opened was set before the failure, which on this path
					// happens only when open returned 0.
					if(opened){
						close();
					}
					return false;
				}
                catch (Error e)
                {
                    Log.e("SKMSAgent", "SEAPI Open Fail " + e );

					if(opened){
						close();
					}
					return false;
				}
			}

			// Reached only by the NFC path after the channel was set up.
			return true;

		}
	}

    /**
     * Read by SeControl.getStatus without taking the lock.
     */
    protected boolean isOpened() { return opened; }
	
	public boolean isBasicChannelRestricted() {
		return basicChannelRestricted;
	}
	
	/**
	 * Sends a command on the opened session: on the NFC path channelNumber is merged into the
	 * first byte, and the raw reply or null is returned.
	 */
	public byte[] transmit(byte[] command) {
		return transceive(command, false);
	}
	
}
