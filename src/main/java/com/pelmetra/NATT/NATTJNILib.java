/*
 * Connects the app to the native "NATT" library, which is loaded when the class initializes. One
 * instance is created lazily, and only if its native Init succeeds. hostNameConnect and
 * closeNATSocketForHostName fill the instance's public fields and then make argument-less native
 * calls. hostNameConnectEx instead passes everything as arguments and gets a NattResult back. The
 * native side calls InfoCB and LineDropCB, which route transfer figures and line-drop notices to a
 * screen chosen by the mode set through setLiveMode and setCloudWizard, so the mode and its
 * targets should be set before callbacks arrive.
 */
package com.pelmetra.NATT;

import android.content.Context;
import android.util.Log;

import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.CloudWizard;
import com.pelmetra.avtechdvr.DeviceList;
import com.pelmetra.avtechdvr.LiveViewMobile;
import com.pelmetra.avtechdvr.LiveViewMultiDev;
import com.pelmetra.avtechdvr.TypeDefine.LL;

public class NATTJNILib {
	private static final String TAG = "K_NATT";
	
	/**
	 * Stays null until getInstance creates an instance whose Init succeeds, and is reset to null
	 * on failure so the next getInstance call retries.
	 */
	private static NATTJNILib mNATTLib = null;  
    
    /**
     * Returned by the wrapper methods instead of a native result when no instance exists.
     */
    public static final int ERR_NULL = -888;
    
    //TypeDefine: NATT event
    public static final int LINE_DROP_EVENT_NORMAL = 0;
    public static final int LINE_DROP_EVENT_TIMEOUT = 1;
    public static final int LINE_DROP_EVENT_OUTOFQUOTA = 2;
    public static final int LINE_DROP_EVENT_USINGBUDDYQUOTA = 3;
    
    //Live modes
    public static final int NATT_MODE_WIZARD = 0;
    /**
     * Compared against LiveMode in InfoCB and LineDropCB to choose where callback data goes.
     */
    public static final int NATT_MODE_MOBILE = 1;
    public static final int NATT_MODE_HD = 2;
    public static final int NATT_MODE_MULTIPLE = 3;
    
    public int bDebugSwitch;
    
    public String szTargetHostName;
	public int nTargetPort;
	public int nTimeOut;
	public String szAccount;
	public String szPassword;
	public String szPhoneTokenID;
	public String chMACAddress;
	public int nIsSettingMode;
	public String szCAPTCHAInput;
	public String szCAPTCHAKey;
	public int nConnectType; 
	public String szDefaultServerAddr;
	/**
	 * errString is read in Java only in the getInstance failure log, so it must already be filled
	 * in by the time Init returns.
	 */
	public int errNo;
	public String errString;
	
	/**
	 * Defaults to mobile, so InfoCB writes the LiveViewMobile statics until setLiveMode changes
	 * the mode.
	 */
	private int LiveMode = NATTJNILib.NATT_MODE_MOBILE;
	/**
	 * parentHd is set only by the two-argument setLiveMode in HD mode, and InfoCB uses it without
	 * a null check whenever the mode is HD.
	 */
	DeviceList parentHd;
	CloudWizard parentWiz;
	public int nConnedtedPort;
	public int nLastConenctedType;
	
	
	//===============================================
	public final int NATT_CONNECTION_OK_UDT_CONNECT = 48;
	public final int NATT_CONNECTION_OK_RELAY_CONNECT = 50;
	
	public final int NATT_TARGET_NOT_EXIST = 15;
	public final int NATT_CAPTCHA_ERROR = 17;
	public final int NATT_TARGET_ALREADY_REGISTERED = 51;
	
	/**
	 * These values are passed as tryConnType; getInstance starts nConnectType at
	 * TRY_BOTH_CONNECTION (3).
	 */
	public final int TRY_RELAY_CONNECTION = 1;	
	public final int TRY_P2P_CONNECTION = 2;
	public final int TRY_BOTH_CONNECTION = 3;
	
	//===============================================
	
    private static void LOG(LL level, String text){
    	PelmetraLib.LOG(level, TAG, text);
    }
	
	private NATTJNILib(){		
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create and Init only one instance.
	 */
	public static synchronized NATTJNILib getInstance(Context context) {
		if(mNATTLib == null) {
			mNATTLib = new NATTJNILib();
	
			mNATTLib.bDebugSwitch = 0;
			mNATTLib.chMACAddress = PelmetraLib.getPhoneMac(context);
			mNATTLib.nConnectType = mNATTLib.TRY_BOTH_CONNECTION ;
			
			// Only a return value of exactly 1 counts as success; any other value drops the new
			// instance and makes this call return null.
			if(mNATTLib.Init() == 1) {
				LOG(LL.V, "NATTJNILib init OK!");				
			}	
			else {
				LOG(LL.E, "NATTJNILib init Failed! err: " + mNATTLib.errString);
				mNATTLib =null;
			}
		}
		return mNATTLib; 
	}
	
	static {
        // Runs when the class initializes, so the library is present before Init or any other
        // native method is called.
        System.loadLibrary("NATT");
    }
	
	private String GRACE_LOG_TAG  = "grace_P_NATTJNILib";

	public synchronized void setLiveMode(int liveMode) {
		LOG(LL.V, "NATTJNILib setLiveMode(" + liveMode + ")");	
		LiveMode = liveMode;
	}
	
	public synchronized void setLiveMode(int liveMode, Context context) {
		LOG(LL.V, "NATTJNILib setLiveMode(" + liveMode + ")");	
		LiveMode = liveMode;
		// In HD mode the context must be a DeviceList or the cast throws; other modes leave
		// parentHd as it was.
		if(liveMode == NATT_MODE_HD) {
			parentHd = (DeviceList) context;
		}		
	}
	
	public synchronized void setCloudWizard(Context context) {
		LOG(LL.V, "NATTJNILib setCloudWizard()");	
		// Passing null detaches the wizard, so wizard-mode callbacks are dropped instead of
		// forwarded.
		if( context == null){
			parentWiz = null;
		}
		else {
			parentWiz = (CloudWizard) context;
		}		
	}
	
	/**
	 * Returns ERR_NULL when no instance exists; with guest true, both account and password become
	 * "guest" instead of the stored cloud credentials.
	 */
	public int hostNameConnect(String uuid, int port, String TokenID, int tryConnType, String defaultServerAddr, int isSettingMode, String captcha, String captchaKey, boolean guest) {
		synchronized(this) {
			if(mNATTLib != null) {
				synchronized(this) {
					mNATTLib.szTargetHostName = uuid;
			    	mNATTLib.nTargetPort = port;
			    	// Timeout is always sent as 0 from this path.
			    	mNATTLib.nTimeOut = 0;
			    	mNATTLib.szAccount = guest? "guest" : PelmetraLib.pref_cloud_username;
			    	mNATTLib.szPassword = guest? "guest" : PelmetraLib.pref_cloud_password;
			    	mNATTLib.szPhoneTokenID = TokenID;
			    	mNATTLib.nIsSettingMode = isSettingMode;
			    	mNATTLib.szCAPTCHAInput = captcha;
			    	mNATTLib.szCAPTCHAKey = captchaKey;
			    	mNATTLib.nConnectType = tryConnType;
			    	mNATTLib.szDefaultServerAddr = defaultServerAddr;
			    	Log.v("AAAAAA", " uuid: " + uuid + " account: " + (guest? " guest" : PelmetraLib.pref_cloud_username) + " pwd : " + (guest? " guest" : "***")
			    			+ " TokenID:" + TokenID + " captcha" + captcha +  " captchaKey:" + captchaKey + " server:" + defaultServerAddr + " Port:" + port + " isSetMode:" + isSettingMode + " tryConnType:" + tryConnType);	
			    	LOG(LL.D,"connect NAT Socket: " + mNATTLib.szTargetHostName + " szAccount: "+szAccount+":***");
			    	// The native call takes no arguments, so the fields set just above must be in
			    	// place before it runs, which is why they are assigned inside the lock.
			    	int result = mNATTLib.HostNameConnect();
			    	LOG(LL.D,"connect NAT Socket: " + mNATTLib.szTargetHostName + " result: " + result);
			    	PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG, "hostNameConnect uuid: " + uuid + " result: " + result);
					return result;
				}				
			}
    	}
		
		return ERR_NULL;
	}
	/**
	 * Unlike hostNameConnect, this path does not touch the shared fields or take the lock; it
	 * passes NeedVirtualPort as 0 and isSettingMode as IsRegister.
	 */
	public NattResult hostNameConnectEx(String uuid, int port, String TokenID, int tryConnType, String defaultServerAddr, int isSettingMode, String captcha, String captchaKey, boolean guest) {
		NattResult nattResult;
		Log.v("AAAAAA", " uuid: " + uuid + " account: " + (guest? " guest" : PelmetraLib.pref_cloud_username) + " pwd : " + (guest? " guest" : "***")
    			+ " TokenID:" + TokenID + " captcha" + captcha +  " captchaKey:" + captchaKey + " server:" + defaultServerAddr + " Port:" + port + " isSetMode:" + isSettingMode + " tryConnType:" + tryConnType);	
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG, "hostNameConnectEx uuid: " + uuid);
		nattResult = HostNameConnectEx(uuid, guest? "guest" : PelmetraLib.pref_cloud_username, guest? "guest" : PelmetraLib.pref_cloud_password, TokenID, captcha, captchaKey, defaultServerAddr, port, 0, isSettingMode, tryConnType);
		// Keeps the connection type reported by the native side for later reads of
		// nLastConenctedType.
		nLastConenctedType = nattResult.nLastConnectedType;
		Log.v("AAAAAA","connect NAT Socket: " + uuid + " result: " + nattResult.errNo + ", nLastConenctedType: "+ nLastConenctedType);
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG, "hostNameConnectEx uuid: " + uuid + " result: " + nattResult.errNo);
		return nattResult;
	}
	
	
	public int closeNATSocketForHostName(String uuid) {
		synchronized(this) {
			PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG, "closeNATSocketForHostName uuid: " + uuid);			
			if(mNATTLib != null) {
				synchronized(this) {
					LOG(LL.I, "closeNATSocketForHostName: uuid="+uuid);
					// The target host goes through szTargetHostName because the native close call
					// takes no arguments.
					mNATTLib.szTargetHostName = uuid;
					int result = mNATTLib.CloseNATSocketForHostName();
					LOG(LL.I, "closeNATSocketForHostName: uuid="+mNATTLib.szTargetHostName+" result: "+result);
					return result;
				}				
			}
		}			
		return ERR_NULL;
	}
	
	
    //NATT Callback for native
    @SuppressWarnings("unused")
	private void InfoCB(String HostName, String QoA, long RT, long RQ, long MRQ, int EV){
    	LOG(LL.V, "NATTJNILib InfoCB in, QOA:" + HostName  + ", HN:" + QoA + ", RT:" + RT + ", RQ:" + RQ + ", MRQ:" + MRQ + ", EV:" + EV);	 		

    	// Mobile mode writes the remaining time and quota values into statics; multiple and HD
    	// modes forward QoA rather than HostName; wizard mode forwards everything, but only when a
    	// wizard is attached.
    	if(LiveMode == NATT_MODE_MOBILE) {
    		LiveViewMobile.nattCurrentRemainingTime = RT;
        	LiveViewMobile.nattCurrentRemainingQuota = RQ;
        	LiveViewMobile.nattMyRemainingQuota = MRQ;
        	LiveViewMobile.nattEvent = EV;
        	DeviceList.nattRemainingTime = RT;
    	}
    	else if(LiveMode == NATT_MODE_MULTIPLE) {
    		LiveViewMultiDev.SetNattTransferInfo(QoA, RT, RQ, MRQ, EV);
    	}
    	else if(LiveMode == NATT_MODE_HD) {
    		parentHd.SetNattTransferInfo(QoA, RT, RQ, MRQ, EV);
    	}
    	else if(LiveMode == NATT_MODE_WIZARD) {
    		if( parentWiz != null) {
    			parentWiz._NattInfoCB(HostName, QoA, RT, RQ, MRQ, EV);	
    		}    		
    	}
    }
    
    /**
     * The host name is stored in DeviceList.nattLineDrop whatever the mode; only wizard mode
     * forwards the drop any further.
     */
    @SuppressWarnings("unused")
	private void LineDropCB(String HostName){
    	LOG(LL.W, "NATTJNILib LineDropCB in, HostName:" + HostName);
    	PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG, "NATTJNILib LineDropCB in, HostName: "+HostName);
    	DeviceList.nattLineDrop = HostName;
    	
    	if(LiveMode == NATT_MODE_MOBILE) {
    		
    	}
    	else if(LiveMode == NATT_MODE_WIZARD) {
    		if( parentWiz != null) {
    			parentWiz._NattLineDropCB(HostName);
    		}    		
    	}
    }
    
    
    //NATT functions
    public native int Init();
    public native int Deinit();
    
    public native int HostNameConnect();
    /**
     * IsRegister receives the setting-mode flag from hostNameConnectEx.
     */
    public native NattResult HostNameConnectEx(String uuid, String nattID, String nattPWD, String tokenID, String captcha, String captchaKey, String defaultServerAddr, int targetPort,
    											int NeedVirtualPort, int IsRegister, int TryConnectionType);
    
    public native int CloseAllNATSocket();
    /**
     * Reads the host to close from szTargetHostName.
     */
    public native int CloseNATSocketForHostName();
    public native int GetVirtualServerPortForHostName();
	
	
}
