package com.pelmetra.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.pelmetra.NATT.NATTJNILib;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.Base64Coder;
import com.pelmetra.avtechdvr.DeviceList;
import com.pelmetra.avtechdvr.LiveCacheInfo;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.LiveViewMobile;
import com.pelmetra.avtechdvr.PlaybackList;
import com.pelmetra.avtechdvr.Push_ClearBadgeNumber;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;
import com.pelmetra.main.TryLogin;
import com.pelmetra.widget.DateUtils;
import com.pelmetra.widget.HomeWatcher;

import java.io.File;

public class PlaybackDownload extends PlaybackDownloadBase implements TypeDefine {


	/**
	 * Set by the caller before this activity is started; used only when IsFilePlayback is true.
	 */
	public static String FilePlaybackPath;

	public static boolean IsFilePlayback = false;
	public static String StartTime;
	public static String EndTime;
	public static int VideoChannel = 0;
	private boolean isPbStarted = false;
	public static LiveOO o = null;
	static Activity activity;
	private String SDCardDir;
	private String VideoIpPort;
	private String srcUri;
	private DisplayMetrics dm;
	private Context mContext;
	private HomeWatcher mHomeWatcher;
	private ImageView ivLoadingAnim;
	private ImageView ivMyViewBorder;
	private ImageView ivPbStatus;
	private ImageView ivPlaybackCH;
	private ImageView ivPlaybackView;
	private ImageView ivReplay;
	private ImageView ivSwitchScale;
	private LinearLayout llPlaybackHeader;
	private LinearLayout llPlaybackStatus;
	private RelativeLayout rlPbBottomBtnController;
	private TextView tvChannelTitle;
	private TextView tvEditVideoRange;
	private TextView tvPlaybackTime;
	private boolean IsNeedSave = false;
	private boolean TryLoginFlag = true;
	private String PlayTime = "";
	public static boolean isPrepareLoading = false;
	/**
	 * Shared across instances; a new screen waits until this is true before starting its own
	 * playback library.
	 */
	public static boolean PbLibReleased = true;
	private String GRACE_LOG_TAG = "grace_PlaybackDownload";

	Handler StartDeviceListActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			startActivity(new Intent(mContext, DeviceList.class));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG , "PlaybackDownload onCreate...");
		PelmetraLib.TranslateAnimation(this, true);

		// Everything below dereferences o, so without it the screen closes at once.
		if(o == null) {
			GoFinish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(PelmetraLib.SDK_API_35){
			setTheme(R.style.MobileActEmpty);
			PelmetraLib.SetStatusBarBgColor(this);
		}else {
			Window win = getWindow();
			win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.device_pb_download);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The home-key watcher is used only from API 25.
		if(android.os.Build.VERSION.SDK_INT>=25){
			mHomeWatcher = new HomeWatcher(this);
			mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
				@Override
				public void onHomePressed() {
					LOG(LL.V,  "PlaybackDownload onHomePressed");
					// Leaving by home also closes the playback list, except when opened from a
					// notification, and asks for the NATT link to close.
					if (!FromPushNotifyFlag)
						PlaybackList.closePBListFlag = true;
					closeNATTFlag = true;
					PlaybackDownload.this.finish();
				}

				@Override
				public void onHomeLongPressed() {
					LOG(LL.V,  "PlaybackDownload onHomeLongPressed");
					if (!FromPushNotifyFlag)
						PlaybackList.closePBListFlag = true;
					closeNATTFlag = true;
					PlaybackDownload.this.finish();
				}
			});
		}

		mContext = this;
		dm = this.getResources().getDisplayMetrics();
		LOG( LL.V,  "===== IsFilePlayback=" + IsFilePlayback + ", o.IsCloud=" + o.IsCloud + " =====");
		activity = this;
		setDoFinish(false);
		if(!DeviceList.HD_MODE) {
			final ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
			ivBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back is ignored while playback is still being prepared.
					if (isPrepareLoading)
						return;
					GoFinish();
				}
			});

			if (FromPushStartListFlag) {
				boolean isSupportHdFlagByBuildDate = false;
				if (o.OemName != null && (o.OemName.equals("DGD2109AV") || o.OemName.equals("DGD2109AV-U1") || o.OemName.equals("DGD1105AV-U1")))
					isSupportHdFlagByBuildDate = true;
				else if (o.OemName != null && DateUtils.isDate2Bigger("20220601", o.BuildDate))
					isSupportHdFlagByBuildDate = true;

				if (o.IsSupportRecordPath && !isSupportHdFlagByBuildDate) {
					int pbDownResWidth = o.PbDownResWidth;
				}
				LOG("onCreate -> isSupportHDFlag = " + isSupportHDFlag);
			}
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			ImageView ivWinClose = (ImageView)findViewById(R.id.ivWinClose);
			ivWinClose.setVisibility(View.VISIBLE);
			ivWinClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GoFinish();
				}
			});

			LinearLayout llHdPbGoLive = (LinearLayout) findViewById(R.id.llHdPbGoLive);
			llHdPbGoLive.setVisibility(View.VISIBLE);
			llHdPbGoLive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PushGoLive();
				}
			});
		}


		if (o.Title != null &&
				!o.Title.equals("")) {
			((TextView)findViewById(R.id.tvPlaybackViewTitle)).setText(o.Title);
		}

		if(o.uniqueId == null){
			String[] dArray = PelmetraLib.getDeviceInfoFromPref(this, o.MAC, 5, o.IsCloud);
			// An empty result leaves uniqueId null.
			if(dArray.length > 0) {
				if(o.IsCloud)
					o.uniqueId = dArray[12];
				else
					o.uniqueId = dArray[14];
			}
		}

		setScalePanelView((FrameLayout) findViewById(R.id.scale_panel_container),
				(PlaybackScalePanel) findViewById(R.id.scalePanel), null);

		llPlaybackHeader = (LinearLayout) findViewById(R.id.llPlaybackHeader);
		llPlaybackStatus = (LinearLayout) findViewById(R.id.llPlaybackStatus);
		tvPlaybackTime = (TextView) findViewById(R.id.tvPlaybackTime);
		ivPlaybackCH = (ImageView) findViewById(R.id.ivPlaybackCH);
		tvChannelTitle = (TextView) findViewById(R.id.tvChannelTitle);
		if (o.VideoChNum <= 1 || FromPushNotifyFlag) {
			ivPlaybackCH.setVisibility(View.INVISIBLE);
		} else if(!IsFilePlayback){
			ivPlaybackCH.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChPreviewDialog();
				}
			});
		}
		ivPbStatus = (ImageView) findViewById(R.id.ivPbStatus);
		tvEditVideoRange = (TextView) findViewById(R.id.tvEditVideoRange);
		ivPlaybackView = (ImageView) findViewById(R.id.ivPlaybackView);
		ivPlaybackView.setOnTouchListener(touchView);
		ivMyViewBorder = (ImageView) findViewById(R.id.ivMyViewBorder);
		ivLoadingAnim = (ImageView) findViewById(R.id.ivLoadingAnim);
		AnimationDrawable drawable = (AnimationDrawable) ivLoadingAnim.getDrawable();
		drawable.start();
		ivReplay = (ImageView) findViewById(R.id.ivReplay);
		ivReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RePlay();
			}
		});
		ivSwitchScale = (ImageView) findViewById(R.id.ivSwitchScale);
		ivSwitchScale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSwitchScale();
			}
		});

		// Port 80 is left out of the address; any other port is appended as "ip:port".
		VideoIpPort = o.Port.equals("80")?
				o.IP : o.IP + ":" + o.Port;
		// Keeps the address from before login, because StartLogin replaces VideoIpPort with o.URI
		// and PushGoLive restores this value.
		srcUri = VideoIpPort;
		SDCardDir = PelmetraLib.getRootDir(this);

		LoadingAnimShow();
		if(IsFilePlayback) {
			LOG( LL.V,  "FilePlaybackPath = " + FilePlaybackPath);
			File file = new File(FilePlaybackPath);
			if(!file.exists()) {
				PelmetraLib.showToast(this, R.string.noRecData);
				GoFinish();
				return;
			}
			IsNeedSave = true;
		} else {
			// Starts playback a little before the requested moment: 5 s back when started from the
			// push list, 3 s otherwise, so 12:00:00 becomes 11:59:55 or 11:59:57.
			if(FromPushStartListFlag)
				StartTime = PelmetraLib.addSecond(StartTime, -5);
			else
				StartTime = PelmetraLib.addSecond(StartTime, -3);
			// With no end time, a push-started clip lasts the preferred duration in seconds;
			// otherwise it lasts 3 minutes, e.g. 11:59:57 to 12:02:57.
			if(EndTime == null || EndTime.equals("")) {
				if(FromPushNotifyFlag){
					int duration = Integer.parseInt(PelmetraLib.pref_playback_duration);
					EndTime = PelmetraLib.addSecond(StartTime, duration);
				}else
					EndTime = PelmetraLib.addMinute(StartTime, 3);
			}
			else {
				// A positive result means the start/end pair is rejected, so the screen closes
				// before anything is loaded.
				if(PelmetraLib.isStartEndRange(StartTime, EndTime) > 0) {
					PelmetraLib.showToast(this, R.string.errTimeRange);
					GoFinish();
					return;
				}
			}
		}

		PrepareTimerBarPanel();
		getScreenOrientation();

		// Encodes "username:password" in Base64 as Basic authorization; the same value is encoded
		// again wherever o may have been replaced.
		o.LoginAuth = Base64Coder.encodeString(o.Username + ":" + o.Password);
		LOG(LL.I, ">>>>>> IsCloud = " + o.IsCloud + ", o.IsQRCode=" + o.IsQRCode + ", From notify = " + FromPushNotifyFlag);
		isPrepareLoading = true;
		isPbStarted = false;
		if (FromPushNotifyFlag) {
			if (o.IsCloud || o.IsQRCode) {
				SharedPreferences dbPref = getSharedPreferences("EAGLEEYES_LITE_PREF", MODE_PRIVATE);
				PelmetraLib.updatePref(dbPref);
			}
			// A previous playback library must be released first; a background thread polls every
			// 500 ms and then starts through the handler with message 1 for push and 0 otherwise.
			if (!PbLibReleased) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while (!PbLibReleased) {
								PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG , "PlaybackDownload wait last playback release...");
								Thread.sleep(500);
							}
							StartPBLibHandler.sendEmptyMessage(1);
						} catch (Exception e) {
						}
					}
				}).start();
			} else {
				// Cloud or QR-code devices without an existing NATT link must log in again before
				// playback can start.
				if (!isLiveOONATTConnected && (o.IsCloud || o.IsQRCode)) {
					StartTryLogin();
				} else {
					isPbStarted = true;
					StartPBLib();
				}
			}
		} else {
			if (!PbLibReleased) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while (!PbLibReleased) {
								PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG , "PlaybackDownload wait last playback release...");
								Thread.sleep(500);
							}
							StartPBLibHandler.sendEmptyMessage(0);
						} catch (Exception e) {
						}
					}
				}).start();
			} else {
				isPbStarted = true;
				new StartPBTask().execute(0);
				// Marks the link as NATT-connected for the playback connection.
				isLiveOONATTConnected = true;//for pb nat connection
			}
		}
		ShowTimerData();
		ScrollToPlayTime();

		((RelativeLayout)findViewById(R.id.rlDownPercent)).setVisibility(View.GONE);
		rlPbBottomBtnController = (RelativeLayout) findViewById(R.id.controller);

		// The capability query runs once for hybrid devices that lack it, and only after playback
		// has started.
		if(isPbStarted && !isCapCgiRun && o.IsHybrid &&!o.IsHybridGotCapability){
			PelmetraLib.executeAsyncTask(new CapabilityTask(), new Integer[]{0});
		}
	}

	private void ShowTimerData() {
		if (IsFilePlayback) {
			String filePathArray[] = FilePlaybackPath.split("/backup/");
			if(filePathArray.length < 2)
				filePathArray = FilePlaybackPath.split("/temp/");
			// With neither "/backup/" nor "/temp/" in the path the split gives one element, and
			// this index throws.
			String fileName = filePathArray[1];
			// The file name is read as fields split by "_": [0] date as yyyyMMdd, [1] time as
			// HHmmss, [2] channel.
			String[] strArray = fileName.split("_");
			String chStr = strArray[2];
			// A channel field under 3 characters is parsed as the channel number on a 16-channel
			// device; anything longer is treated as a single-channel recording.
			if (chStr.length() < 3) {
				VideoChannel = Integer.parseInt(chStr);
				o.VideoChNum = 16;
			} else {
				VideoChannel = 1;
				o.VideoChNum = 1;
			}
			String[] localFileName = fileName.split("_");
			// Rebuilds "yyyy/MM/dd HH:mm:ss" from the name; a time field "083015" becomes
			// "08:30:15".
			StartTime = localFileName[0].substring(0, 4) + "/" +
					localFileName[0].substring(4, 6) + "/" +
					localFileName[0].substring(6, 8) + " " +
					localFileName[1].substring(0, 2) + ":" +
					localFileName[1].substring(2, 4) + ":" +
					localFileName[1].substring(4, 6);
			EndTime = PelmetraLib.addMinute(StartTime, 3);
		}
		PlayTime =  StartTime;
		tvChannelTitle.setText(PelmetraLib.GetChTitle(o, true, VideoChannel));
		tvPlaybackTime.setText(StartTime);
	}

	private void StartTryLogin() {
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG , "PlaybackDownload StartTryLogin...");
		o.LoginAuth = Base64Coder.encodeString(o.Username + ":" + o.Password);
		if (RetryNattRelay)
			o.NATT_TRY_CONNECTION_TYPE = 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					tryLoginHandler.sendEmptyMessage(0);
					tryLoginHandler.sendEmptyMessage(1);
					tryLoginHandler.sendEmptyMessage(2);
					// Messages 0, 1 and 2 start the login; message 2 is then repeated every 300 ms
					// until TryLoginFlag is cleared, and message 3 follows.
					while(TryLoginFlag) {
						try {
							LOG( LL.V,  "wait for trying...");
							tryLoginHandler.sendEmptyMessage(2);
							Thread.sleep(300);
						}
						catch(InterruptedException e) {}
					}
					tryLoginHandler.sendEmptyMessage(3);
				}
				catch(Exception e) {
					// Any failure ends the loading state so the back button works again.
					isPrepareLoading = false;
				}
			}
		}).start();
	}

	private void StartLogin(int r) {
		LOG( LL.V,  "responseCode = " + r);
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG , "PlaybackDownload StartLogin...responseCode = " + r);
		// Only 200 counts as success; o is replaced by the logged-in LiveOO, and connMethod 3
		// marks a NATT link.
		if(r == 200) {
			o = mTryLogin.GetLiveOO();
			// connection method 3: NAT traversal connection
			if(mTryLogin.connMethod == 3)
				isLiveOONATTConnected = true;
			else
				isLiveOONATTConnected = false;
			VideoIpPort = o.URI;
			NATT_EN = o.NATT_EN;
			if(o.NATT_EN)
				DeviceList.nattLineDrop = "";
			StartPBLib();
			isPbStarted = true;
			if(!isCapCgiRun && o.IsHybrid &&!o.IsHybridGotCapability){
				PelmetraLib.executeAsyncTask(new CapabilityTask(), new Integer[]{0});
			}
			// Registers this screen for push handling only for a notification start not loaded
			// from the push log.
			if(FromPushNotifyFlag && isPbStarted && !IsLoadFromPushLog){
				PelmetraLib.canHandlePushActivity = this;
			}
		}
		else {
			isPrepareLoading = false;

			// A failed attempt clears the relay retry and the NATT flag so the next start begins
			// from a direct attempt.
			RetryNattRelay = false;
			isLiveOONATTConnected = false;
			CloudTryFailed(r);
		}
	}

	private void CloudTryFailed(int r) {
		// A 403 gets the HTTP error message; every other code gets the generic download failure.
		if(r==403)
			PelmetraLib.showToastHttpErrCode(this,null,r);
		else
			PelmetraLib.showToast(this, R.string.downFail);
		GoFinish();
	}

	private void CloseNattConn(){
		int r = NATTJNILib.getInstance(mContext).closeNATSocketForHostName(o.co.uuid);
		LOG(LL.W, "mNATT.close()... r="  +  r +", uuid=" + o.co.uuid);
		isLiveOONATTConnected = false;
	}


	private void ClearBadgeNumber() {
		if(CleaBadgeNumberFlag)
			new Push_ClearBadgeNumber(this, VideoIpPort, o.Username, o.Password, ""+ VideoChannel, o.NewPushMethod);

		Button btnPBGoLive = (Button) findViewById(R.id.btnPBGoLive);
		btnPBGoLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PushGoLive();
			}
		});

		btnPBGoLive.setText(R.string.pb_live);
		btnPBGoLive.setVisibility(View.VISIBLE);

	}

	private void PushGoLive() {
		// A push-started NATT session closes its NAT socket and goes back to the address captured
		// before login.
		if(NATT_EN && FromPushNotifyFlag) {
			CloseNattConn();
			VideoIpPort = srcUri;
		}
		o.URI = VideoIpPort;
		o.LoginAuth = Base64Coder.encodeString(o.Username   + ":" + o.Password);
		// Cached device info, when present, overwrites the device fields live view depends on;
		// with no cache entry o is used unchanged.
		LiveOO oo = LiveCacheInfo.GetCacheInfo(this, o, false);
		if(oo != null) {
			o.IsNVR = oo.IsNVR;
			o.IsIPCam = oo.IsIPCam;
			o.isPelmetraLiteIPCFlag = oo.isPelmetraLiteIPCFlag;
			o.WebServerID = oo.WebServerID;
			o.VideoChNum = oo.VideoChNum;
			o.ProductShortName = oo.ProductShortName;
			o.DvrNetIndep = oo.DvrNetIndep;
			o.IsCloud = oo.IsCloud;
			o.co.dvr_net_indep = oo.co.dvr_net_indep;
			o.playSingleChFromPlayback = VideoChannel;
		}
		PelmetraLib.setLiveOO(o);

		if(DeviceList.HD_MODE) {
			DeviceList.HdPushGoLiveFlag = true;
			// If DeviceList is not running, it is started after 200 ms; when it is running, the
			// flag alone hands over to it.
			if (!DeviceList.RUNING)
				StartDeviceListActivityHandler.sendEmptyMessageDelayed(0, 200);
		}else {
			LiveViewMobile.directLiveFlag = false;
			startActivity(new Intent(this, LiveViewMobile.class));
		}
		GoFinish();
	}

	private static TryLogin mTryLogin;

	private boolean closeNATTFlag = false;
	public static boolean isLiveOONATTConnected = false;
	private boolean NATT_EN = false;
	public static boolean IsLoadFromPushLog = false;
	public static boolean RetryNattRelay = false;
	public static boolean FromPushNotifyFlag = false;//from notification
	public static boolean FromPushStartListFlag = false;
	public static boolean CleaBadgeNumberFlag = false;
	boolean isSupportHDFlag = false;
	public static boolean isCapCgiRun = false;
}
