package com.pelmetra.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.pelmetra.Animation.AnimationListener;
import com.pelmetra.Animation.SlideInUnderneathAnimation;
import com.pelmetra.Animation.SlideOutUnderneathAnimation;
import com.pelmetra.NATT.NATTJNILib;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.Base64Coder;
import com.pelmetra.avtechdvr.DeviceList;
import com.pelmetra.avtechdvr.LiveAudio;
import com.pelmetra.avtechdvr.LiveCacheInfo;
import com.pelmetra.avtechdvr.LiveCacheInfoPrepare;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.LiveViewMobile;
import com.pelmetra.avtechdvr.PlaybackList;
import com.pelmetra.avtechdvr.Push_ClearBadgeNumber;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;
import com.pelmetra.main.TryLogin;
import com.pelmetra.main.WatermarkBackupEncoder;
import com.pelmetra.videothumb.VideoThumbData;
import com.pelmetra.widget.DateUtils;
import com.pelmetra.widget.DisplayUtil;
import com.pelmetra.widget.HomeWatcher;
import com.pelmetra.widget.WriteStoragePermission;
import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import push.plus.pelmetra.com.PBJNILib;

@SuppressWarnings("deprecation")
public class PlaybackDownload extends PlaybackDownloadBase implements TypeDefine {
	private HomeWatcher mHomeWatcher;
	private Context mContext;

	/**
	 * Set by the PollStreamingTask thread when a cloud session opened from a notification still
	 * has no drawn frame after five matching one-second polls. onDestroy then starts this activity
	 * again, and StartTryLogin sets o.NATT_TRY_CONNECTION_TYPE to 1 for that run. Every add
	 * result, the login failure path and myPBMessageHandler clear it again.
	 */
	public  static boolean RetryNattRelay = false;
	public  static boolean IsLoadFromPushDialog = false;
	public  static boolean IsLoadFromPushLog = false;
	/**
	 * Checked and cleared once per poll by the PollStreamingTask thread, which finishes the
	 * activity when it finds the flag set.
	 */
	public  static boolean ForceDestroyFromPush = false;
	// play lib
	public  static boolean FromPushStartListFlag = false;
	//from notification
	public  static boolean FromPushNotifyFlag = false;
	/**
	 * Volatile because the wait threads in onCreate poll it every 500 ms while the release thread
	 * in PBDestroy sets it. Creating a library instance sets it false, and PBDestroy's thread or
	 * DownloadFailedToPBDestroy sets it true again. Because it is static, a newly opened screen
	 * waits for the previous screen's library to finish releasing.
	 */
	public  static volatile boolean PbLibReleased = true;
	/**
	 * Keeps PBDestroy from starting a second release thread while one is still waiting for the
	 * library threads; the release thread clears it in its finally block even when a release step
	 * throws.
	 */
	public  static boolean PbLibReleasing = false;
	/**
	 * True from CapabilityTask.onPreExecute until its onPostExecute, so the several start paths
	 * that check it launch at most one capability request at a time.
	 */
	public  static boolean isCapCgiRun = false;
	/**
	 * True while a GetChannelTitleTask is outstanding; StartPBTask checks it before launching
	 * another one.
	 */
	public  static boolean getCHTitleTaskRun = false;
	/**
	 * Records whether playback runs over a NATT link: StartLogin sets it from the login's
	 * connection method, onCreate's direct path sets it true, and CloseNattConn clears it.
	 * StartPBLibHandler reads it to decide whether a notification start must log in again.
	 */
	public  static boolean isLiveOONATTConnected = false;
	/**
	 * True from onCreate until a start path hands off to StartPBLib or StartPBTask, or the login
	 * fails; the back key and the back icon do nothing while it is set.
	 */
	public  static boolean isPrepareLoading = false;
	public  static boolean IsFilePlayback = false;
	public  static boolean CleaBadgeNumberFlag = false;
	/**
	 * One-based channel number, set before the activity starts and changed by the channel dialog
	 * or by swipes. It becomes part of the download file name and of the library's target
	 * sub-channel string, and _UpdateImage drops frames for any other sub-channel.
	 */
	public  static int VideoChannel = 0;
	public  static int SelectedIndex = 0;
	public  static String FilePlaybackPath;
	/**
	 * StartTime and EndTime hold text in the form yyyy/MM/dd HH:mm:ss. onCreate shifts StartTime
	 * back a few seconds and fills a missing EndTime, and ShowTimerData rebuilds both from the
	 * file name for file playback.
	 */
	public  static String StartTime;
	public  static String EndTime;
	/**
	 * Static, and reassigned in StartLogin and in StartPBTask.doInBackground, so code should read
	 * the field again after those steps instead of keeping an earlier reference.
	 */
	public static LiveOO o;
	/**
	 * Static handle used only by GoActivityFinish; finish() sets it back to null.
	 */
	static Activity activity;
	/**
	 * False while this screen is open (onCreate clears it) and true once finish() has run; read
	 * through isDoFinish.
	 */
	static boolean isDoFinishFlag = true;
	private NATTJNILib mNATT;
	private PBJNILib mPBLib;
	private LiveAudio mLiveAudio;
	/**
	 * Created and driven only on the main thread through tryLoginHandler; the StartTryLogin worker
	 * thread only posts the steps and waits.
	 */
	private static TryLogin mTryLogin;
	private ImageView ivPlaybackView;
	// Video Controller
	private ImageView ivPBAudio,ivPbViewFast,ivPbViewPause,ivPbViewPlay;
	private ImageView ivPbViewRewind,ivReplay,ivSwitchScale,imgPbControllerSwitch;
	private ImageView ivPlaybackCH;
	private ImageView ivPbStatus,ivMyViewBorder,ivLoadingAnim;
	private ImageView ivDownPercentProgress;
	private PlaybackDownloadBase.CaldroidSelectorCallback callback;
	private RelativeLayout rlPbController,rlControllerSwitchContainer,rlPbBottomBtnController;
	private LinearLayout llPbControllerContainer;
	private LinearLayout llPlaybackHeader,llPlaybackStatus;
	private TextView tvChannelTitle,tvPlaybackTime,tvDownPercent;
	private String srcUri;
	/**
	 * Return code of the most recent library control call; it is only logged.
	 */
	private int nRet;
	/**
	 * Slot number passed to every library add, control and stop call: 101 for a download and 1 for
	 * file playback, set when the library is configured.
	 */
	private int Channel;
	private String VideoIpPort;
	private String SDCardDir;
	private RelativeLayout mRelativeLayout;
	private Bitmap m_bmp;
	private View  dialogView;
	private AlertDialog selDeviceDialog;
	private ProgressDialog loadingDialog;
	private ProgressDialog transcodingDialog;
	private DisplayMetrics dm;
	private SnapTask snaptask;

	private boolean isFinished = false;
	private boolean isPbStarted = false;
	private Bitmap bmpDownPercent;
	private Canvas canvasDownPercent;
	private Paint paintDownPercent; 
	private RectF rectDownPercent;
	/**
	 * Last accepted download percentage. newDownPercent resets it to 0, _UpdateDownloadPercent
	 * filters new reports against it, and PB_DownloadEnd compares it with DownloadPercentLimited.
	 */
	private int m_DownloadPercent;
	/**
	 * Written by _UpdateTextView from whatever thread calls it, and read on the main thread by
	 * message 888.
	 */
	private String m_realPlayTime;
	
	private ImageView ivEvEnableBtn,ivEvTranscodeBtn;
	private TextView tvEditVideoRange;
	private static final int DRAG = 1;
	private static final int NONE = 0;
	private static final int ZOOM = 2;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PAN = 2;
	/**
	 * Export target chosen in EditVideoOkToTranscode and read by message 1003 once the cut and any
	 * watermark burn have finished.
	 */
	private int EXP_INDEX = 0;

	
	/**
	 * Set from the library's video type on the first drawn frame. When this or IsH265 is true, the
	 * edit-video button may appear once the download reaches DownloadPercentLimited or ends.
	 */
	private boolean IsH264 = true;
	private String TAG = "KKK";
	// zoom
	private Matrix matrix = new Matrix(); 
	/**
	 * Snapshot of matrix taken when a drag or pinch begins; each move rebuilds matrix from it, so
	 * movement is measured from the gesture start and does not add up event by event.
	 */
	private Matrix savedMatrix = new Matrix(); 
	/**
	 * Gesture state: DRAG after the first finger, ZOOM after a second finger more than 10 px away,
	 * NONE again after any finger goes up or the gesture is cancelled.
	 */
	private int mode = NONE; 
	/**
	 * prev is the touch-down point and mid the pinch centre; dist is the finger distance when the
	 * pinch began and divides each later distance to give the zoom scale.
	 */
	private PointF prev = new PointF(); 
	private PointF mid = new PointF(); 
	private float dist = 1f;
	/**
	 * Heights of the header, the status line and the control panel, measured by detectHeight after
	 * layout; updateBorder and center use them in portrait mode, and they stay 0 until measured.
	 */
	int H_HeaderBar,H_StatusBar,H_ScalePanel;
	/**
	 * Refreshed on every orientation change; in landscape with SDK_API_35 they hold the usable
	 * size instead of the raw display metrics. checkZoom, CanDragImage and IsZoomInMax compare the
	 * mapped frame width with screenWidth.
	 */
	int screenHeight = 0,screenWidth = 0;
	/**
	 * Channel picked in the dialog or by a swipe but not yet in use; changeChannel copies it to
	 * VideoChannel and restarts only when it differs.
	 */
	private int tmpVideoChannel; 
	private boolean portrait_mode = true;
	
	/**
	 * True while the portrait swipe animation runs; touches are swallowed until it ends, so one
	 * swipe changes the channel once.
	 */
	private boolean IsAnimating = false;	
	// ring buffer of pending audio frames
	private int audio_add_index = 0;
	/**
	 * Reader index of the audio ring that _UpdateAudio fills at audio_add_index; both wrap modulo
	 * AUDIO_QUEUE_SIZE.
	 */
	private int audio_get_index = 0;
	/**
	 * Slot played last, or -1 before the first frame. It is cleared only when the next frame is
	 * taken, so the array handed to playAudio stays referenced until then.
	 */
	private int audio_old_index = -1;
	private static final int AUDIO_QUEUE_SIZE = 6;
	/**
	 * Six slots, so the indexes run 0 to 5 and the slot after 5 is 0.
	 */
	private byte[][] AudioData = new byte[AUDIO_QUEUE_SIZE][];
	private ByteBuffer AudioByteBuf;
	//----dialog-----//
	private String[] ChNames;
	private int[] ChSelected;
	private int[] ChNums;
	/**
	 * Becomes true on the first audio callback once LiveAudio initialises; PBDestroy clears it, so
	 * the next run creates a fresh LiveAudio.
	 */
	private boolean PlayAudioFlag = false;
	/**
	 * False while the landscape control panel is sliding in or out; SHOW_PAN and HideLandPan
	 * repost themselves after 300 ms instead of starting a second animation.
	 */
	private boolean canPbControllerAnimation = true;
	/**
	 * True only when PB_Init returned 1. Every control method checks it together with mPBLib, and
	 * the release thread clears it after PB_Deinit.
	 */
	private boolean Inited = false;
	
	private boolean IsPaused = false;
	private boolean IsRewind = false;
	private boolean IsStop = false;
	/**
	 * Volatile because the long-press stepping threads loop on it; the next PB_Fast or PB_Rewind
	 * clears it, which ends the loop within 300 ms.
	 */
	private volatile boolean LongClickFlag = false;
	private boolean AudioOn = false;
	/**
	 * Speed index from 0 to 4, sent as the last library control argument and used to pick the
	 * status icon; PB_Fast cycles it through 1 to 4 and PB_Rewind through 0 to 4.
	 */
	private int PlaySpeed = 0;
	/**
	 * 255 means no direction is set. PB_Fast sets 0 and PB_Rewind sets 1.
	 * 255 matches neither 0 nor 1, so the first resume after a seek plays forward.
	 */
	private int PlayDirection = 0xff;
	/**
	 * Two reusable buffers for watermarked frames. applyPbWatermark draws into the one not at
	 * pbDisplayIdx and then flips the index, so the buffer currently on screen is never the one
	 * being drawn into; the index is volatile because frames arrive through _UpdateImage.
	 */
	private Bitmap []pbDisplayBmp = new Bitmap[2];
	private volatile int pbDisplayIdx = 0;
	/**
	 * Cleared at the start of every export and set only after WatermarkBackupEncoder reports
	 * success, which lets the second 1003 message go on to the export instead of burning again.
	 */
	private boolean watermarkBurned = false;
	/**
	 * True until a frame is drawn after a start or restart. The 890 and 898 messages use it for
	 * first-frame setup, PBDestroy sets it back, and PollStreamingTask reads it as nothing shown
	 * yet.
	 */
	private boolean firstDrawFlag = true;
	/**
	 * True while the user drags the time bar; message 888 then only updates the time label and
	 * neither scrolls the bar nor overwrites PlayTime.
	 */
	private boolean TouchingBarFlag = false;
	
	private boolean firstLandscape = true;
	
	private boolean IsNeedSave = false;
	/**
	 * Full path of the .avc file being downloaded, built in StartPBTask from the start time, the
	 * channel and the next free index; GetThumbnail, PB_SetToMp4Export and setMediaPreviewImg use
	 * it.
	 */
	private String DownloadFilename = "";
	/**
	 * Path of the last stored thumbnail shown while seeking; setMediaPreviewImg saves it next to
	 * an exported clip.
	 */
	private String TmpThumbPath = "";
	/**
	 * True selects MATRIX scaling, under which checkZoom in landscape stretches the frame to fill
	 * the screen on both axes; false selects FIT_CENTER. setSwitchScale toggles it, and a pinch in
	 * FIT_CENTER mode switches back first.
	 */
	private boolean LandScaleFitFlag = true;
	/**
	 * Cut or watermark progress in percent, written by the callbacks and shown by message 894.
	 */
	private int m_Transcode = 0;
	private String s_TranscodeErr = "";	
	/**
	 * Volatile because the StartTryLogin worker loops on it while message 2 refreshes it on the
	 * main thread from mTryLogin.IsTrying().
	 */
	private volatile boolean TryLoginFlag = true;	
	private boolean NATT_EN = false;
	
	/**
	 * Allows a single device-account refetch after a -2 add result on a cloud device; it is
	 * cleared before that refetch starts.
	 */
	private boolean Cloud401TryFlag = true;
	private CloudGetDevAccTask cloudGetDevAccTask;
	/**
	 * Loop flag for the PollStreamingTask thread; finish() clears it, so the thread exits within a
	 * second.
	 */
	private volatile boolean PollStreamingFlag = false;
	private Bitmap OemBitmap = null;
	private PollStreamingTask pollStreamingTask;
	/**
	 * True while the loading animation shows: frames are set as empty images, touches are ignored
	 * and message 888 skips time updates. hideLoading clears it.
	 */
	private boolean OnLoadingFlag = true;
	/**
	 * Set by RePlay and by a seek so the next drawn frame reapplies the scale type for the
	 * orientation and runs checkZoom.
	 */
	private boolean updateViewScaleType = false;
	/**
	 * Last position the screen committed to, as yyyy/MM/dd HH:mm:ss text; a time-bar seek sets it
	 * and sends it to the library as ExactSeekTime.
	 */
	private String PlayTime = "";
	/**
	 * Tag carried in arg2 of snapshot requests and inside each SnapTask; results whose tag differs
	 * from sKey are dropped.
	 */
	private int sKey = 0;
	private boolean tryNattReConn = true;
	private String GRACE_LOG_TAG = "grace_PlaybackDownload";
	private boolean IsH265 = true;
	/**
	 * Download percentage at which the edit-video button appears for H.264 or H.265 streams.
	 */
	private int DownloadPercentLimited = 30;
	private int imageWidth = 0,imageHeight = 0;
	/**
	 * While true, touches are consumed without moving the frame; pointer-up, up and cancel clear
	 * it.
	 */
	private boolean IsCopyGestureBmp = false;
	private boolean IsZoomResetMid = false;
	private boolean canUpdateZoomBmp = false;
	private int yZoomOffset = 0;
	
	/**
	 * Set when this screen opened the NATT link itself, or on a home press. After the library is
	 * released during finish, PBDestroy's thread then closes the link for cloud or QR devices with
	 * login method 3.
	 */
	private boolean closeNATTFlag = false;
	// Start PB Lib in background
	private boolean bLoadLibInBackground = true;

	/**
	 * When both flags are true, StartPBTask asks the library for a fixed larger preferred
	 * resolution; message 101 sets isHDActiveFlag on the first no-record report and retries once.
	 */
	boolean isSupportHDFlag = false;
	boolean isHDActiveFlag = false;
	/**
	 * Message 0 comes from the release thread, RePlay and onCreate's wait thread and goes straight
	 * to StartPBTask. Any other code comes from the notification wait thread, which first logs in
	 * again when a cloud or QR device has no NATT link.
	 */
	Handler StartPBLibHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			if(msg.what==0){
				isPbStarted = true;
				
				if(!isCapCgiRun && o.IsHybrid && !o.IsHybridGotCapability) PelmetraLib.executeAsyncTask(new CapabilityTask(), new Integer[]{0});
				
				new StartPBTask().execute(0);
			}else{
				// No link to reuse: StartLogin calls StartPBLib later with the login result.
				if(!isLiveOONATTConnected && (o.IsCloud || o.IsQRCode)){
					
					StartTryLogin();
				}else{
					isPbStarted = true;
					
					if(!isCapCgiRun && o.IsHybrid && !o.IsHybridGotCapability) PelmetraLib.executeAsyncTask(new CapabilityTask(), new Integer[]{0});
					
					StartPBLib();
				}
			}
			
			
            super.handleMessage(msg);
        }
	};
	
	/**
	 * Runs TryLogin on the main thread in the order the StartTryLogin thread posts: 0 creates it,
	 * 1 starts it, 2 copies IsTrying() into TryLoginFlag, and 3 passes the response code to
	 * StartLogin. A handler processes messages sent from one thread in send order, so creation
	 * always comes before StartTry.
	 */
	Handler tryLoginHandler = new Handler(){
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	case 0:
        		mTryLogin = new TryLogin(mContext, o, null);
        		break;
        	case 1:
        		mTryLogin.StartTry();
        		break;
        	case 2:
        		TryLoginFlag = mTryLogin.IsTrying();
        		break;
        	case 3:        		    
        		StartLogin(mTryLogin.GetResponseCode());
        		break;
        	default:
        		break;
        	}
        	super.handleMessage(msg);
       }
	};
	
	/**
	 * Posted by PushGoLive in HD mode to open the device list after a 200 ms delay.
	 */
	Handler StartDeviceListActivityHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			
			startActivity(new Intent(mContext, DeviceList.class));
			
            super.handleMessage(msg);
        }	
	};
	
	/**
	 * Maps a library add result to the UI: 1 clears the badge and shows the live button, -16 shows
	 * the no-record message, -9 the user-level error, -2 on a cloud device triggers one account
	 * refetch, and anything else shows a download failure. StartPBTask.onPostExecute applies the
	 * same mapping directly.
	 */
	Handler myPBMessageHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			try{
				if(msg.what==1){
					ClearBadgeNumber();
					RetryNattRelay = false;
				}else{
					RetryNattRelay = false;
						
						if(msg.what==-16){
							showDownloadFailed(R.string.noRecData);
							return;
						}
						if(msg.what==-18){
							Log.w("GGG","StartPBLib() -18 o.NATT_EN="+o.NATT_EN
									+ ", o.IsQRCode="+o.IsQRCode);
							showDownloadFailed(R.string.downFail);
							return;
						}
						
						// on the first 401 from a cloud device, refetch the device account once
						if(msg.what==-2 && o.IsCloud && Cloud401TryFlag){
							Cloud401TryFlag = false;
							cloudGetDevAccTask = new CloudGetDevAccTask();
							PelmetraLib.executeAsyncTask(cloudGetDevAccTask, new Integer[]{0});
							return;
						}
						
						if(msg.what==-9){
							showDownloadFailed(R.string.errInvalidUserLevel);
							return;
						}else
							
							showDownloadFailed(R.string.downFail);

				}
	            super.handleMessage(msg);
			}catch(Exception e){
				PelmetraLib.ELog(mContext,"myMessageHandler()",e);
			}
        }	
	};
	
	/**
	 * msg.what carries a string resource id; the loading animation is hidden before the toast.
	 */
	Handler showErrToastHandler = new Handler() {
		@Override
        public void handleMessage(Message msg){
			 hideLoading(true);
			 PelmetraLib.showToast(PlaybackDownload.this, msg.what);
			 super.handleMessage(msg);
		}
	};

	
	/**
	 * Generation counter for show-panel requests. Each ShowLandPan or retry increments it and
	 * stamps its message, so only the newest pending request acts: two quick taps send 1 and 2,
	 * and when message 1 arrives the counter is already 2 and it is skipped.
	 */
	int tmpShowPan = 0;
	 
	Handler poHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.i(TAG,"poHandler msg.what="+msg.what
					+", msg.arg1="+msg.arg1
					);
			boolean MediaDisplayed = false;
			
			switch (msg.what) {

			case FADE_OUT:
				// obj carries the boolean isPlaying from HideLandPan; if the cast fails the value
				// stays false, so the status line stays visible.
				if(!portrait_mode){
					try{
						MediaDisplayed = (Boolean)msg.obj;
					}catch(Exception e){
						e.printStackTrace();
					}
					HideLandPan(MediaDisplayed);
				}
				break;
			case SHOW_PAN:
				
				// ignore outdated show requests
				if(tmpShowPan!=msg.arg1){
					Log.w(TAG,"ShowLandPan() -> pass!!! tmpShowPan="+tmpShowPan+", arg1="+msg.arg1);
					break;
				}
				
				// Landscape shows the panels at 85% opacity over the video and slides the
				// controller in; portrait shows them opaque without animation.
				if(!portrait_mode){
				llPbControllerContainer.setAlpha(0.85f);
				llPlaybackStatus.setAlpha(0.85f);
				
				imgPbControllerSwitch.setImageResource(R.drawable.bbar_arrow_down);
				
				if(canPbControllerAnimation){
					if(rlPbController.getVisibility() != View.VISIBLE){
						canPbControllerAnimation = false;
						llPlaybackStatus.setVisibility(View.VISIBLE);
						if(isEditVideo) tvEditVideoRange.setVisibility(View.VISIBLE);
						ShowLandPanWithAnimation(200);
					}
				}else{
					// animation still running: retry later
					Message msgShowPan = new Message();
					msgShowPan.what = SHOW_PAN;
					msgShowPan.arg1 = ++tmpShowPan;
					poHandler.sendMessageDelayed(msgShowPan,300);
					
				}
				
				}else{
					
					rlPbController.setVisibility(View.VISIBLE);
					llPlaybackStatus.setVisibility(View.VISIBLE);
					llPlaybackStatus.setAlpha(1.0f);
					llPbControllerContainer.setAlpha(1.0f);
						

				}
				break;
			
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * msg.what carries the frame length. With slots 0 to 2 filled and the reader at 0, the first
	 * message plays slot 0 and moves the reader to 1; the next clears slot 0 and plays slot 1.
	 * Nothing plays when the slot at the reader is empty.
	 */
	private Handler handlerPBAudio = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(PlayAudioFlag && AudioData[audio_get_index]!=null){
				if(audio_old_index!=-1) AudioData[audio_old_index] = null;
				audio_old_index = audio_get_index;
				audio_get_index = ( audio_get_index + 1 ) % AUDIO_QUEUE_SIZE;
				mLiveAudio.playAudio(AudioData[audio_old_index],msg.what);
			}
		}
	};


 	
  	
  	// ======================================= Handler ====================================== 
  	
	Handler m_handler = new Handler()
	{
		// All library callbacks end up here, so every view change runs on the main thread; the
		// codes are posted by the underscore methods further down.
		public void handleMessage(Message msg) {		
			switch (msg.what){
			// Reaching the end while going forward stops playback; the replay button only appears
			// when FromPushStartListFlag is set.
			case 1: // stop clicked
				PB_Stop();
				if(FromPushStartListFlag) ivReplay.setVisibility(View.VISIBLE);
				return;
			case 2: // back
				PB_Stop();
				return;	
				
			case 103: // transcode error
				hideTranscoding();
				PelmetraLib.showToast(getApplicationContext(),s_TranscodeErr);
				return;
			case 894: // transcoding progress
				if (transcodingDialog != null)
					transcodingDialog.setProgress(m_Transcode);
				return;
			case 1001: // download ended
				PB_DownloadEnd();
				return;
			case 1002: // show audio button
				ivPBAudio = (ImageView) findViewById(R.id.ivPBAudio);
				ivPBAudio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PB_AudioSwitch();
					}
				});
				ivPBAudio.setVisibility(View.VISIBLE);
				return ;
			// Arrives twice when the watermark is on: first from _CutterEnd, which starts the
			// burn, then from the burn's success with watermarkBurned set, which runs the export.
			case 1003: // burn watermark, then export
				if(o==null || !o.isWatermarkFlag || watermarkBurned){
					hideTranscoding();
	 				if (EXP_INDEX==3)
	 					ExportMp4ToOtherApp();
					else if (EXP_INDEX==2)
						ExportMp4ToEmail();
					else if (EXP_INDEX==1)
						ExportMp4ToDevice();
					else if (EXP_INDEX==4){
						ExportMp4ToMedia();
					}
				}else{
					startWatermarkBurn();				
				}
				return;
			
			case 892: // record bar data
				// arg2 is widened by one before the bar is extended. realStartTime keeps the first
				// start seen and realEndTime the largest end, so reports (100,159) and then
				// (160,219) give 100 and 220.
				int iStartTime = msg.arg1;
				int iEndTime = msg.arg2+1;
					
				if (realStartTime==0)
					realStartTime = iStartTime;
				if (realEndTime<iEndTime)
					realEndTime = iEndTime;
							
				AddRecordDataByPBCallback(iStartTime, iEndTime);
				return;					
				
			case 893: // download percent
				UpdateDownloadPercent();						
				return;
				
			case 888: // update play time
				// Time updates wait until a frame has been drawn and loading is over.
				if (Inited && m_bmp!=null && !OnLoadingFlag){						
					tvPlaybackTime.setText(m_realPlayTime);
					
					if (!PlayTime.equals(m_realPlayTime) && !TouchingBarFlag){
						
						// While paused, a report one second before PlayTime keeps the label on
						// PlayTime: with PlayTime 12:00:05 and a report of 12:00:04 the label
						// shows 12:00:05 and PlayTime is unchanged. Any other difference adopts
						// the reported time.
						if (IsPaused && getSecondDiff(m_realPlayTime, PlayTime)==1){
							tvPlaybackTime.setText(PlayTime);
						}else{
							PlayTime = m_realPlayTime;
						}
						ScrollToPlayTime();
						
					}
				}
				return;
	
			case 890:
			case 898: // update image
				if (msg.what==898)
					ivPlaybackView.setVisibility(View.VISIBLE);
				
				// 898 also makes the view visible; 890 comes from _UpdateImage.
				if (Inited && (m_bmp!=null))
				{     
					// first frame
					if (firstDrawFlag){	
						// First-frame setup: hide the loading animation, fit and centre the frame,
						// play the intro animation, read the video type and enable the play
						// controls that PrepareTimerBarPanel disabled.
						hideLoading(true);
						initImageSize();
						LOG(TypeDefine.LL.V,"UPDATE_IMAGE_MSG WavePbViewAnimation() ->"+firstDrawFlag);
						
						firstDrawFlag = false;
						WavePbViewAnimation();
						// The video type is read once, on the first drawn frame.
						IsH264 = (mPBLib.nVideoType == mPBLib.AVC_STREAM_TYPE_H264_VIDEO);
						IsH265 = (mPBLib.nVideoType == mPBLib.AVC_STREAM_TYPE_H265_VIDEO);
						setPlayStatusBtnEnable(true);						
					}	
					
					ivPlaybackView.setImageBitmap(OnLoadingFlag?null:m_bmp);
					// A pending scale-type change is applied on the first frame after loading
					// ends; portrait and fit mode use MATRIX so that checkZoom controls the size.
					if (updateViewScaleType && !OnLoadingFlag){
						ivPlaybackView.setScaleType((portrait_mode||LandScaleFitFlag) ? ImageView.ScaleType.MATRIX : ImageView.ScaleType.FIT_CENTER);
						checkZoom(false);
						updateViewScaleType= false;
					}
					
				}else{
					LOG(TypeDefine.LL.W,"UPDATE_IMAGE_MSG no draw!!! because, m_bmp==null is "+(m_bmp==null));
				}
				return;

			case 104: // download failed
				showDownloadFailed(R.string.downFail);
				break;
			case 102: // no HDD space
				PelmetraLib.showToast(PlaybackDownload.this,R.string.noHddSize);
				break;
			case 101: // no record data
				// With HD support, the first no-record report retries at the HD resolution after
				// one second; a second report clears the flag and shows the no-data alert.
				if(isSupportHDFlag && !isHDActiveFlag){
					isHDActiveFlag = true;
					retryStartPBTask();		
				}
				else{				
					if(isSupportHDFlag && isHDActiveFlag)isHDActiveFlag = false;
					showDownloadFailed(R.string.noRecData);	
				}
				break;
				
			case 895: // reinit image size
				// Waits 300 ms before refitting, giving the view time to take its new size.
				reinitImageSizeHandler.sendEmptyMessageDelayed(0, 300);
				break;
			default:
				break;
			}
		}
	};
	
	Handler closeActivityHandler = new Handler(){
		public void	handleMessage(Message msg)
		{	
			super.handleMessage(msg);
			GoFinish();
		}
	};
	
	Handler reinitImageSizeHandler = new Handler()
	{	    
	    public void handleMessage(Message msg)
		{
	    	checkZoom(false);
	    	super.handleMessage(msg);
		}
	};
	
	/**
	 * msg.what is the channel, arg1 the preview image id and arg2 the request tag; the snapshot is
	 * fetched only while the dialog shows and the tag still matches sKey.
	 */
	private Handler SnapshotHandler = new Handler(){
		public void	handleMessage(Message msg)
		{
			
			int iKey = msg.arg2;
			if (selDeviceDialog.isShowing()&& iKey==sKey)
	        {		
				int arg = msg.what;
				int lastpos = msg.arg1;
				getSnapshot(arg, lastpos, iKey);
	        }
			super.handleMessage(msg);
		}
	};
	
 	// ====== Touch Zoom In/Out ====
	private View.OnTouchListener touchView = new View.OnTouchListener()
	{
		// Always returns true, so the view keeps receiving the rest of the gesture. A drag pans
		// only when the frame is wider than 1.1 screen widths; otherwise a horizontal move of more
		// than sc(100) from the touch-down point switches channel. Each move rebuilds matrix from
		// savedMatrix.
		public boolean onTouch(View v, MotionEvent event)
		{
			// Touches during a swipe animation, while loading, or with IsCopyGestureBmp set are
			// consumed and change nothing.
			if (IsAnimating || OnLoadingFlag || IsCopyGestureBmp)
			{
				LOG(TypeDefine.LL.I, "touchView IsAnimating or OnLoadingFlag... so return false;");
				return true;
			}
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				prev.set(event.getX(), event.getY());
				mode = DRAG; // drag
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				dist = spacing(event);
				// A second finger closer than 10 px does not start a pinch, which keeps dist away
				// from tiny values that would turn small moves into huge scales.
				if (spacing(event) > 10f) {
					midPoint(mid, event);
					savedMatrix.set(matrix);
					mode = ZOOM; // zoom
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the last finger snaps the frame back to a fit when its width is below
				// one or above five screen widths.
				checkZoom(true);
				IsZoomResetMid = false;
				IsCopyGestureBmp = false;
				mode = NONE;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				IsZoomResetMid = false;
				IsCopyGestureBmp = false;
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					float dx = event.getX() - prev.x;
					if (dx != 0f) {
						// Swipes change channel only when the frame cannot be panned. After a
						// change, later moves in the same gesture are ignored, because moveChannel
						// sets IsAnimating in portrait and RePlay turns on OnLoadingFlag.
						if (CanDragImage()) {
							matrix.set(savedMatrix);
							// The vertical offset is also measured from the touch-down point, so
							// the frame follows the finger on both axes.
							matrix.postTranslate(dx, event.getY() - prev.y);
						} else if (dx > sc(100)) {
							// swipe right
							moveChannel(false);
						} else if (dx < sc(-100)) {
							// swipe left
							moveChannel(true);
						}
					}
				} else if (mode == ZOOM) {
					// When a reset is requested, the midpoint is taken again from the current
					// fingers and moved down by yZoomOffset.
					if (IsZoomResetMid) {
						midPoint(mid, event);
						mid.y += yZoomOffset;
						IsZoomResetMid = false;
					}
					float newDist = spacing(event);
					if (newDist > 10f) {
						// Scale relative to the pinch start: fingers 200 px apart at the start and
						// 300 px now give 1.5, applied around mid on top of savedMatrix.
						float scale = newDist / dist;
						// Zooming in stops once the frame is wider than four screen widths;
						// zooming out still works.
						if (scale > 1f && IsZoomInMax()) {
							return true;
						}
						// A pinch in FIT_CENTER mode first switches to MATRIX, since the image
						// matrix only takes effect under the MATRIX scale type.
						if (!LandScaleFitFlag) {
							setSwitchScale();
						}
						matrix.set(savedMatrix);
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
			}
			
			// The matrix is applied and re-centred only while the view is shown.
			if (ivPlaybackView.getVisibility() == View.VISIBLE) {
				ivPlaybackView.setImageMatrix(matrix);
				center();
			}
			return true;
		}
	};
	
	// ============================================ Log =============================================== 	
	private void LOG(TypeDefine.LL lv, String str)
 	{
 		PelmetraLib.LOG(lv, "CloudPB", str);
 	}
	private void LOG(String str){
		PelmetraLib.LOG(TypeDefine.LL.D, "CloudPB", str);
 	}

	/**
	 * Order matters here: o must exist, the window feature must be requested before
	 * setContentView, and the timer bar must be prepared before getScreenOrientation touches its
	 * views. The start path then depends on whether a previous library is still releasing, whether
	 * the activity came from a notification, and whether a cloud or QR device needs a NATT login.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG , "PlaybackDownload onCreate...");
		PelmetraLib.TranslateAnimation(this, true);

		// Without o nothing can be configured, so the screen closes before inflating its layout.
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

		// The home-press listener only exists from API 25, and onResume and onPause check the same
		// level (N_MR1) before using it. A home press also asks the list screen to close, unless
		// the session came from a notification, and marks the NATT link for closing.
		if(android.os.Build.VERSION.SDK_INT>=25){
			mHomeWatcher = new HomeWatcher(this);
			mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
				@Override
				public void onHomePressed() {
					LOG(LL.V,  "PlaybackDownload onHomePressed");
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
		// Marks this screen as open; finish() sets the flag back.
		setDoFinish(false);
		if(!DeviceList.HD_MODE) {
			final ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
			ivBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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

		// Fills uniqueId from the saved device information when it is missing; LoadingAnimShow
		// builds the OEM logo folder path from it.
		if(o.uniqueId == null){
			String[] dArray = PelmetraLib.getDeviceInfoFromPref(this, o.MAC, 5, o.IsCloud);
			if(dArray.length > 0) {
				if(o.IsCloud)
					o.uniqueId = dArray[12];
				else
					o.uniqueId = dArray[14];
			}
		}

		// Hands the time-scale panel views to the base class before the timer bar is prepared.
		setScalePanelView((FrameLayout) findViewById(R.id.scale_panel_container),
				(PlaybackScalePanel) findViewById(R.id.scalePanel), null);

		llPlaybackHeader = (LinearLayout) findViewById(R.id.llPlaybackHeader);
		llPlaybackStatus = (LinearLayout) findViewById(R.id.llPlaybackStatus);
		tvPlaybackTime = (TextView) findViewById(R.id.tvPlaybackTime);
		ivPlaybackCH = (ImageView) findViewById(R.id.ivPlaybackCH);
		tvChannelTitle = (TextView) findViewById(R.id.tvChannelTitle);
		// The channel picker is hidden for single-channel devices and notification starts; for
		// file playback it stays visible but gets no click handler.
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

		// Port 80 is left out of the address. srcUri keeps this direct address so PushGoLive and
		// onDestroy can restore it after a NATT login has replaced VideoIpPort.
		VideoIpPort = o.Port.equals("80")?
				o.IP : o.IP + ":" + o.Port;
		srcUri = VideoIpPort;
		SDCardDir = PelmetraLib.getRootDir(this);

		LoadingAnimShow();
		// A missing backup file ends the screen before any library work.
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
			// The download starts a little before the requested time, 5 s for push-list starts and
			// 3 s otherwise, so 12:00:00 becomes 11:59:55 or 11:59:57.
			if(FromPushStartListFlag)
				StartTime = PelmetraLib.addSecond(StartTime, -5);
			else
				StartTime = PelmetraLib.addSecond(StartTime, -3);
			// Without an end time, notification sessions use the saved playback duration in
			// seconds and other sessions three minutes; a given end time is checked against the
			// start, and an invalid range closes the screen.
			if(EndTime == null || EndTime.equals("")) {
				if(FromPushNotifyFlag){
					int duration = Integer.parseInt(PelmetraLib.pref_playback_duration);
					EndTime = PelmetraLib.addSecond(StartTime, duration);
				}else
					EndTime = PelmetraLib.addMinute(StartTime, 3);
			}
			else {
				if(PelmetraLib.isStartEndRange(StartTime, EndTime) > 0) {
					PelmetraLib.showToast(this, R.string.errTimeRange);
					GoFinish();
					return;
				}
			}
		}

		// Must run before getScreenOrientation, which uses the controller switch views found here.
		PrepareTimerBarPanel();
		getScreenOrientation();

		// Base64 of user:password, the HTTP Basic credential text sent with the device requests,
		// rebuilt from the current user name and password.
		o.LoginAuth = Base64Coder.encodeString(o.Username + ":" + o.Password);
		LOG(LL.I, ">>>>>> IsCloud = " + o.IsCloud + ", o.IsQRCode=" + o.IsQRCode + ", From notify = " + FromPushNotifyFlag);
		isPrepareLoading = true;
		isPbStarted = false;
		// Notification starts either wait for the previous library and then post message 1, log in
		// for cloud or QR devices without a NATT link, or start at once.
		if (FromPushNotifyFlag) {
			if (o.IsCloud || o.IsQRCode) {
				SharedPreferences dbPref = getSharedPreferences("EAGLEEYES_LITE_PREF", MODE_PRIVATE);
				PelmetraLib.updatePref(dbPref);
			}
			// A previous screen's library is still releasing: a thread polls every 500 ms and then
			// posts to the main thread, so setup begins only after the earlier PB_Deinit has run.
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
				if (!isLiveOONATTConnected && (o.IsCloud || o.IsQRCode)) {
					StartTryLogin();
				} else {
					isPbStarted = true;
					StartPBLib();
				}
			}
		} else {
			// Other starts wait the same way but post message 0, which skips the login step.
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
			} else if (!PlaybackList.isLiveOONATTConnected && (o.IsCloud || o.IsQRCode)) {
				// The list holds no NATT link for this cloud or QR-code device: this screen logs in
				// through NATT and closes that link when it closes.
				closeNATTFlag = true;
				StartTryLogin();
			} else {
				// The list already holds a usable link, so the task starts now and this screen
				// records the link as connected.
				isPbStarted = true;
				new StartPBTask().execute(0);
				isLiveOONATTConnected = true;//for pb nat connection
			}
		}
		// Runs after the start decision; for file playback it derives the channel and the time
		// window from the file name.
		ShowTimerData();
		ScrollToPlayTime();

		((RelativeLayout)findViewById(R.id.rlDownPercent)).setVisibility(View.GONE);
		rlPbBottomBtnController = (RelativeLayout) findViewById(R.id.controller);

		// Hybrid devices need one capability request to learn which channels are IP channels.
		if(isPbStarted && !isCapCgiRun && o.IsHybrid &&!o.IsHybridGotCapability){
			PelmetraLib.executeAsyncTask(new CapabilityTask(), new Integer[]{0});
		}
	}

	/**
	 * Expects file names of the form yyyyMMdd_HHmmss_<channel>_..., under a /backup/ or /temp/
	 * folder. A channel part shorter than three characters is parsed as the channel with 16
	 * channels assumed, and a longer one means channel 1 of 1. The window is three minutes from
	 * the parsed start.
	 */
	private void ShowTimerData() {
		if (IsFilePlayback) {
			String filePathArray[] = FilePlaybackPath.split("/backup/");
			if(filePathArray.length < 2)
				filePathArray = FilePlaybackPath.split("/temp/");
			String fileName = filePathArray[1];
			String[] strArray = fileName.split("_");
			String chStr = strArray[2];
			if (chStr.length() < 3) {
				VideoChannel = Integer.parseInt(chStr);
				o.VideoChNum = 16;
			} else {
				VideoChannel = 1;
				o.VideoChNum = 1;
			}
			String[] localFileName = fileName.split("_");
			// Inserts the separators: the parts YYYYMMDD and 120000 become YYYY/MM/DD 12:00:00.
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

	/**
	 * The worker thread only posts messages; the TryLogin steps themselves run on the main thread
	 * through tryLoginHandler, and the result arrives in StartLogin.
	 */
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
					// TryLoginFlag starts true, so the loop always waits for at least one status
					// refresh; every 300 ms it asks the main thread to refresh the flag again.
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
					isPrepareLoading = false;
				}
			}
		}).start();
	}

	/**
	 * 200 means success: the login's object replaces o, its URI becomes the address and the
	 * library starts. Any other code clears the retry and link flags and closes the screen through
	 * CloudTryFailed.
	 */
	private void StartLogin(int r) {
		LOG( LL.V,  "responseCode = " + r);
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG , "PlaybackDownload StartLogin...responseCode = " + r);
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
			// A notification session registers for further pushes once playback has started,
			// unless it was opened from the push log.
			if(FromPushNotifyFlag && isPbStarted && !IsLoadFromPushLog){
				PelmetraLib.canHandlePushActivity = this;
			}
		}
		else {
			isPrepareLoading = false;

			RetryNattRelay = false;
			isLiveOONATTConnected = false;
			CloudTryFailed(r);
		}
	}

	/**
	 * A 403 gets the HTTP error text; every other code shows the generic download failure.
	 */
	private void CloudTryFailed(int r) {
		if(r==403)
			PelmetraLib.showToastHttpErrCode(this,null,r);
		else
			PelmetraLib.showToast(this, R.string.downFail);
		GoFinish();
	}

	/**
	 * Closes the NATT socket registered for this device's uuid and marks the link as closed.
	 */
	private void CloseNattConn(){
		int r = NATTJNILib.getInstance(mContext).closeNATSocketForHostName(o.co.uuid);
		LOG(LL.W, "mNATT.close()... r="  +  r +", uuid=" + o.co.uuid);
		isLiveOONATTConnected = false;
	}


	/**
	 * Runs after each successful add: clears the badge on the device when CleaBadgeNumberFlag is
	 * set and reveals the go-live button.
	 */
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

	/**
	 * Copies the cached device fields into o, asks live view to open this channel and closes
	 * playback. A notification session that used NATT closes its link first and falls back to the
	 * direct address.
	 */
	private void PushGoLive() {
		if(NATT_EN && FromPushNotifyFlag) {
			CloseNattConn();
			VideoIpPort = srcUri;
		}
		o.URI = VideoIpPort;
		o.LoginAuth = Base64Coder.encodeString(o.Username   + ":" + o.Password);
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

		// In HD mode the device list handles the switch; it is started after 200 ms only when it
		// is not already running.
		if(DeviceList.HD_MODE) {
			DeviceList.HdPushGoLiveFlag = true;
			if (!DeviceList.RUNING)
				StartDeviceListActivityHandler.sendEmptyMessageDelayed(0, 200);
		}else {
			LiveViewMobile.directLiveFlag = false;
			startActivity(new Intent(this, LiveViewMobile.class));
		}
		GoFinish();
	}

	/**
	 * With bLoadLibInBackground set, this only clears isPrepareLoading and starts StartPBTask,
	 * which adds the Login.cgi check; the other branch configures and adds on the calling thread
	 * without that check.
	 */
	private  void StartPBLib()
	{
		isPrepareLoading = false;
		if(bLoadLibInBackground)
			new StartPBTask().execute(0);

		else {
			try {
				LOG(LL.D, "StartPBLib()... >>>>>>>>>>");

				int nLibInitResult = 0;
				// Reuses an existing instance; only a released one, with mPBLib null, is created
				// again.
				if (!Inited && mPBLib == null) {

					mPBLib = new PBJNILib(mContext, 3);

					// *** bKeepFile ***
					mPBLib.bKeepFile = 0;

					// *** Latest Debug Mode ***
					mPBLib.bDebugSwitch = PelmetraLib.showLibDebug();

					mPBLib.nPreferredDLResW = o.PbDownResWidth;
					mPBLib.nPreferredDLResH = o.PbDownResHeight;

					mPBLib.CPUCoreCount = PelmetraLib.getNumCores();

					nLibInitResult = mPBLib.PB_Init();
					Inited = nLibInitResult == 1;

					PbLibReleased = false;

					initStatus();
				}

				LOG(LL.V, "mPBLib.PB_Init()... " + nLibInitResult + "  Inited=" + Inited + ", mPBLib.CPUCoreCount=" + mPBLib.CPUCoreCount);
				LOG(LL.I, "[Timer] Preferred DL Res => " + mPBLib.nPreferredDLResW + "x" + mPBLib.nPreferredDLResH);

				PelmetraLib.deleteBackupAVCFile(mContext);

				if (!IsFilePlayback) { // Timer Playback

					Channel = 101;

					mPBLib.dwHDDLimitSize = 5;
					mPBLib.nOutputRegionWidth = 0;
					mPBLib.nOutputRegionHeight = 0;
					mPBLib.bKeepFile = 1;

					// The file name prefix is StartTime without slashes or colons and with an
					// underscore in place of the space.
					String FilenameDate = StartTime.replace("/", "").replace(":", "").replace(" ", "_");

					int nDirNum = chkEagleEyesBackupDir(FilenameDate);
					if (nDirNum == -1) {
						GoFinish();
						return;
					}
					String FilenameUUID = FilenameDate + "_" + VideoChannel + "_" + PelmetraLib.getOneStr(nDirNum) + ".avc";
					DownloadFilename = PelmetraLib.getFolderPath(this, "action=backup") + "/" + FilenameUUID;

					LOG(LL.W, "bKeepFile=1, DownloadFilename=" + DownloadFilename);

					mPBLib.chDownloadFilename = DownloadFilename;
					mPBLib.chUsername = o.Username;
					mPBLib.chPassword = o.Password;
					mPBLib.chIPaddress = o.IP;
					mPBLib.wPort = Integer.parseInt(o.Port);
					mPBLib.chStartDateTime = StartTime;
					mPBLib.chEndDateTime = EndTime;
					mPBLib.bChannel = 1;
					mPBLib.chTargetSubChannelString = VideoChannel + "";
					mPBLib.bHDDNum = 255;

					LOG(LL.V, "VideoUser=" + o.Username);
					LOG(LL.V, "VideoPass=****");
					LOG(LL.V, "VideoIp=" + o.IP + ", mPBLib.chIPaddress=" + mPBLib.chIPaddress);
					LOG(LL.V, "VideoPort=" + o.Port + ", mPBLib.wPort=" + mPBLib.wPort);
					LOG(LL.V, "StartTime=" + StartTime + ", mPBLib.chStartDateTime=" + mPBLib.chStartDateTime);
					LOG(LL.V, "EndTime=" + EndTime + ", mPBLib.chEndDateTime=" + mPBLib.chEndDateTime);
					LOG(LL.V, "VideoChannel=" + VideoChannel);

					LOG(LL.D, "mPBLib.chTargetSubChannelString=" + mPBLib.chTargetSubChannelString);

					// To get the thumbnail
					GetThumbnail();

					LOG(LL.E, "???call AVCPB_DL_Add in main thread 20211221");
					LOG(LL.I, "DDD mPBLib.AVCPB_DL_Add(" + Channel  + ")... "+ mPBLib.chStartDateTime + " to " + mPBLib.chEndDateTime);
					nLibInitResult = mPBLib.AVCPB_DL_Add(Channel);
					LOG(LL.I, "DDD mPBLib.AVCPB_DL_Add(" + Channel + ") nResult=" + nLibInitResult);

				} else { // File Playback AVCPB_Add

					Channel = 1;
					mPBLib.chDownloadFilename = FilePlaybackPath;
					mPBLib.nOutputRegionWidth = 0;
					mPBLib.nOutputRegionHeight = 0;
					mPBLib.bkeepAspectRatio = 1;
					
					LOG("from File Playback, DownloadFilename="+FilePlaybackPath);

					// To get the thumbnail
					GetThumbnail();

					nLibInitResult = mPBLib.AVCPB_Add(Channel);

				} // End if(!IsFilePlayback)
				LOG("mPBLib.AVCPB_Add(" + Channel + ") => " + nLibInitResult);
				// Same result mapping as myPBMessageHandler and StartPBTask.onPostExecute; every
				// failure tears the library down first.
				if (nLibInitResult == 1) {
					ClearBadgeNumber();
					RetryNattRelay = false;
				} else {
					DownloadFailedToPBDestroy();
					RetryNattRelay = false;
					if (nLibInitResult == -16) {
						showDownloadFailed(R.string.noRecData);
					} else if (nLibInitResult == -18) {
						Log.w("GGG", "StartPBLib() -18 o.NATT_EN=" + o.NATT_EN + ", o.IsQRCode=" + o.IsQRCode);
						showDownloadFailed(R.string.downFail);
					} else
						if (nLibInitResult == -2 && o.IsCloud && Cloud401TryFlag) {
							// Retry once after fetching device access from the cloud
							Cloud401TryFlag = false;
							cloudGetDevAccTask = new CloudGetDevAccTask();
							PelmetraLib.executeAsyncTask(cloudGetDevAccTask, 0);
						} else if(nLibInitResult == -9)
							showDownloadFailed(R.string.errInvalidUserLevel);
						else
							showDownloadFailed(R.string.downFail);
				}
			} catch (Exception e) {
				PelmetraLib.showToast(mContext, "ERROR! " + e.toString());
			}
		} // bLoadLibInBackground = false
	} //End StartPBLib()

	/**
	 * Pauses, shows the alert, replaces the frame with a placeholder and offers replay.
	 */
	private void showDownloadFailed(int idResStr) {
		hideLoading(true);
		PB_Pause();
		PelmetraLib.showAlarmDialog(mContext, R.string.alert, idResStr);
		ivPlaybackView.setImageResource(R.drawable.pictures_no);
		ivPlaybackView.setScaleType(ScaleType.CENTER);
		ivReplay.setVisibility(View.VISIBLE);
	}

	/**
	 * Configures thumbnail generation: 160x120 images tagged GT in the .thumbnail folder. For file
	 * playback the source is the backup file and the thumbnails are produced here; for downloads
	 * only the fields are set, pointing at the download file, channel and time window.
	 */
	private void GetThumbnail()
	{
		try  {
			if (PelmetraLib.PrepareThumbnailFolder(this)) {
				mPBLib.GTEnable = 1;
				mPBLib.OutFilePath = PelmetraLib.getFolderPath(mContext, "action=.thumbnail");
				mPBLib.Interval = 1;
				mPBLib.Width = 160;
				mPBLib.Height = 120;
				mPBLib.KeepAspectRatio = 0;
				mPBLib.FileTag = "GT";

				if (IsFilePlayback) {	// for File Playback
					mPBLib.AVCFile = FilePlaybackPath;
					mPBLib.wTargetSubChannel = 0xFFFF;
					mPBLib.StartTime = "";
					mPBLib.EndTime = "";

				} else {					// for Download Playback
					mPBLib.AVCFile = DownloadFilename;
					mPBLib.wTargetSubChannel = 0;
					mPBLib.chTargetSubChannelString = VideoChannel + "";
					mPBLib.StartTime = StartTime;
					mPBLib.EndTime = EndTime;
				}//if (IsFilePlayback)

				int nThumRes = 0;
				if (IsFilePlayback) {
					nThumRes = mPBLib.AVCPB_GetThumbnail();
					LOG(LL.V, "AVCPB_GetThumbnail() return => " + nThumRes);
				}
			} //if (PelmetraLib.PrepareThumbnailFolder(this)) {

		} //try
		catch (Exception ee){
			ee.printStackTrace();
		}
	} //GetThumbnail

	/**
	 * Loads the OEM logo once per screen and shows it in place of the animation; a missing logo
	 * file clears IsOEM_LOGO, so later calls skip the lookup.
	 */
	private void LoadingAnimShow() {
		OnLoadingFlag = true;
		if(o.IsOEM_LOGO && OemBitmap == null) { // default is none
			String strOemLogoPath = PelmetraLib.getFolderPath(mContext, "action=.logo&uniqueId=" + o.uniqueId);
			strOemLogoPath += "/logo.png";
			File fileImg = new File(strOemLogoPath);
			if(fileImg.exists()) {
				OemBitmap = BitmapFactory.decodeFile(fileImg.getAbsolutePath());
				ivLoadingAnim.setImageBitmap(OemBitmap);
			}else {
				o.IsOEM_LOGO = false;
			}
		}
		LOG(LL.V, "xxx LoadingAnimShow() firstDrawFlag = "+firstDrawFlag );
		LOG(LL.V, "LoadingAnimShow()... VISIBLE!");
		ivLoadingAnim.setVisibility(View.VISIBLE);
		ivPlaybackView.setImageBitmap(null);
	}

	private void WavePbViewAnimation() {
		LOG(LL.V, "WavePbViewAnimation()...");
		Animation anim_expand = AnimationUtils.loadAnimation(this, R.anim.hd_chpanel_wave_small);
		ivPlaybackView.startAnimation(anim_expand);
	}

	/**
	 * gone=true frees the layout space; either way OnLoadingFlag is cleared, which lets frames and
	 * touches through.
	 */
	private void hideLoading(boolean gone) {
		if (ivLoadingAnim != null) {
			if (gone) {
				ivLoadingAnim.setVisibility(View.GONE);
			} else {
				ivLoadingAnim.setVisibility(View.INVISIBLE);
			}
		}
		OnLoadingFlag = false;
	}

	// Video Controller
	private void PB_AudioSwitch() {

		// Toggles audio with the file or download variant of the control call, then flips AudioOn
		// and the icon; the return code is only logged.
		if (Inited && mPBLib != null)
		{
			if (AudioOn) {//audio before off
				if(IsFilePlayback)
					nRet = mPBLib.AVCPB_AVControl(Channel, 2, 0, 0);
				else
					nRet = mPBLib.AVCPB_DL_AVControl(Channel, 2, 0, 0);
				LOG(LL.V, "Audio Off, AVCPB_DL_AVControl() return " + nRet);

				AudioOn = false;
				ivPBAudio.setImageResource(R.drawable.audio_off);
			} else {
				if(IsFilePlayback)
					nRet = mPBLib.AVCPB_AVControl(Channel, 3, 0, 0);
				else
					nRet = mPBLib.AVCPB_DL_AVControl(Channel, 3, 0, 0);
				LOG(LL.V, "Audio On, AVCPB_DL_AVControl() return " + nRet);

				AudioOn = true;
				ivPBAudio.setImageResource(R.drawable.audio_on);
			}
		}
	}
	
	/**
	 * Pauses through the library and shows the play button; seeks, edit mode and exports call it
	 * first.
	 */
	private void PB_Pause() {

		if (Inited && mPBLib != null) {

			if (IsFilePlayback) {
				nRet = mPBLib.AVCPB_Control(Channel, 1, 255, 255);
			} else {
				nRet = mPBLib.AVCPB_DL_Control(Channel, 1, 255, 255);
			}
			IsPaused = true;
			ivPbStatus.setImageResource(R.drawable.pbv_status_pause);
			showPlayIcon(true);
		}
	}	
	
	/**
	 * Only updates the flags and icons without calling the library; the next PB_Play then sends
	 * the extra command first.
	 */
	private void PB_Stop() {

		if (Inited && mPBLib != null) {
			IsPaused = true;
			IsStop = true;
			ivPbStatus.setImageResource(R.drawable.pbv_status_stop);
			showPlayIcon(true);
		}
	}
	
	/**
	 * ReplayOnClick is true when setSeekTime resumes a stopped session, and then the extra command
	 * is skipped. initStatus afterwards resets speed, direction and flags.
	 */
	private void PB_Play(boolean ReplayOnClick) {

		if (Inited && mPBLib != null) {

			if (IsStop && !ReplayOnClick) {
				if (IsFilePlayback) {//file playback
					nRet = mPBLib.AVCPB_ExtraControl(Channel, 0, 0);
				} else {
					nRet = mPBLib.AVCPB_DL_ExtraControl(Channel, 0, 0);
				}
			}

			if (IsFilePlayback) {//file playback
				nRet = mPBLib.AVCPB_Control(Channel, 0, 0, 0);
			} else {
				nRet = mPBLib.AVCPB_DL_Control(Channel, 0, 0, 0);
			}
			initStatus();
		}
	}

	/**
	 * Resets speed, direction and flags to normal forward play and shows the pause button;
	 * PlayDirection 255 matches neither direction in setSeekTime.
	 */
	private void initStatus() {

		PlaySpeed = 0;
		IsPaused = false;
		IsRewind = false;
		IsStop = false;
		ivPbStatus.setImageResource(R.drawable.pbv_status_play);
		showPlayIcon(false);
		PlayDirection = 255;
	}


	/**
	 * While paused and not stopped, each tap steps one frame forward. Otherwise the speed cycles
	 * 1, 2, 3, 4, 1; coming from rewind restarts at 1, and a stopped session keeps its last speed.
	 * From speed 0, three taps give 1, 2 and 3.
	 */
	private void PB_Fast()
	{
		if (Inited && mPBLib != null) {
			LongClickFlag = false;
			if (IsPaused && !IsStop) { //paused, then press Forward: step one frame

				if (IsFilePlayback) {//file playback
					nRet = mPBLib.AVCPB_Control(Channel, 2, 0, 255);
				} else {
					nRet = mPBLib.AVCPB_DL_Control(Channel, 2, 0, 255);
				}

			} else {
				if (!IsRewind) {
					if (!IsStop) PlaySpeed++; // resume from stop status
					if (PlaySpeed > 4) PlaySpeed = 1;
				} else {
					PlaySpeed = 1;
				}

				LOG(LL.V, "PB_Fast => PlaySpeed = " + PlaySpeed);

				if (IsFilePlayback) {//file playback
					nRet = mPBLib.AVCPB_Control(Channel, 0, 0, PlaySpeed);
				} else {
					nRet = mPBLib.AVCPB_DL_Control(Channel, 0, 0, PlaySpeed);
				}

				switch (PlaySpeed) {
					case 0:
						ivPbStatus.setImageResource(R.drawable.pbv_status_play);
						break;
					case 1:
						ivPbStatus.setImageResource(R.drawable.pbv_status_fast);
						break;
					case 2:
						ivPbStatus.setImageResource(R.drawable.pbv_status_fast_4x);
						break;
					case 3:
						ivPbStatus.setImageResource(R.drawable.pbv_status_fast_8x);
						break;
					case 4:
						ivPbStatus.setImageResource(R.drawable.pbv_status_fast_16x);
						break;
				}
				IsPaused = false;
				IsStop = false;
			}
			showPlayIcon(true);
			IsRewind = false;
			PlayDirection = 0;
		}
	}

	/**
	 * While paused and not stopped, each tap steps one frame back. Otherwise the speed cycles 0 to
	 * 4 and back to 0, switching from forward restarts at 0, and a stopped session keeps its last
	 * speed.
	 */
	private void PB_Rewind()
	{
		if (Inited && mPBLib != null) {
			LongClickFlag = false;

			if (IsPaused && !IsStop) { //paused, then press Rewind: step one frame back

				if (IsFilePlayback) {//file playback
					nRet = mPBLib.AVCPB_Control(Channel, 2, 1, 255);
				} else {
					nRet = mPBLib.AVCPB_DL_Control(Channel, 2, 1, 255);
				}

			} else {
				if (IsRewind) {
					if (!IsStop) PlaySpeed++; // resume from stop status
					if (PlaySpeed > 4) PlaySpeed = 0;
				} else {
					PlaySpeed = 0;
				}

				LOG(LL.V, "IsRewind => PlaySpeed = " + PlaySpeed);

				if (IsFilePlayback) {//file playback
					nRet = mPBLib.AVCPB_Control(Channel, 0, 1, PlaySpeed);
				} else {
					nRet = mPBLib.AVCPB_DL_Control(Channel, 0, 1, PlaySpeed);
				}

				switch (PlaySpeed) {
					case 0:
						ivPbStatus.setImageResource(R.drawable.pbv_status_rewind);
						break;
					case 1:
						ivPbStatus.setImageResource(R.drawable.pbv_status_rewind_2x);
						break;
					case 2:
						ivPbStatus.setImageResource(R.drawable.pbv_status_rewind_4x);
						break;
					case 3:
						ivPbStatus.setImageResource(R.drawable.pbv_status_rewind_8x);
						break;
					case 4:
						ivPbStatus.setImageResource(R.drawable.pbv_status_rewind_16x);
						break;
				}
				IsPaused = false;
				IsStop = false;
			}
			showPlayIcon(true);
			IsRewind = true;
			PlayDirection = 1;
		}
	}

	/**
	 * Only while paused and not stopped: a thread repeats the one-frame forward step every 300 ms.
	 * The long-click listener returns false, so releasing the button also fires the click, whose
	 * PB_Fast clears LongClickFlag and ends the thread.
	 */
	private void PB_Fast_Long() {

		if (Inited && mPBLib != null) {
			if (IsPaused && !IsStop) { //press fast long

				LongClickFlag = true;
				// Step forward one frame every 300 ms while the button is held
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							while (LongClickFlag) {

								if (IsFilePlayback) {//file playback
									nRet = mPBLib.AVCPB_Control(Channel, 2, 0, 255);
								} else {
									nRet = mPBLib.AVCPB_DL_Control(Channel, 2, 0, 255);
								}

								Thread.sleep(300);
							} //while LongClickFlag

						} catch (InterruptedException e) {
						}
					}
				}).start(); //new Thread
			}//if
		}//if
	}//PB_Fast_Long
	
    /**
     * Same as PB_Fast_Long but stepping back; the click on release runs PB_Rewind, which clears
     * LongClickFlag.
     */
    private void PB_Rewind_Long(){
    	if(!Inited || mPBLib == null || !IsPaused || IsStop)
    		return;
    	
    	LongClickFlag = true;
    	new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					for(;;){
						if(!LongClickFlag)
							break;

						if(IsFilePlayback)
							nRet=mPBLib.AVCPB_Control( Channel, 2, 1, 255);
						else
							nRet=mPBLib.AVCPB_DL_Control( Channel, 2, 1, 255);

						Thread.sleep(300);
					}
				}catch(InterruptedException e){
				}
			}
		}).start();

    }
    
    /**
     * Cuts the selected edit range out of the .avc file into an MP4, returning early when the
     * range is zero or fewer seconds. Progress then comes through _UpdateCutterPercent and the end
     * through _CutterEnd or _CutterFail; a start result other than 1 fails at once.
     */
    private void PB_SetToMp4Export(){

    	PlaybackTVideoFile editVideoRangeTime = getEditTime();
        int seconds = editVideoRangeTime.seconds;
        
        Log.v(TAG, "seconds = " + seconds);
        if(seconds <= 0) {
        	PelmetraLib.showToast(mContext, R.string.errTimeRange);
        	return;//invalid edit time range
        }
        
		String selectedStartTime = date2timeStr(editVideoRangeTime.startTime.getTime());
		String selectedEndTime = date2timeStr(editVideoRangeTime.endTime.getTime());
    	
        int ret = 0;
        watermarkBurned = false;
        showTranscoding();

    	String filename;
    	if(IsFilePlayback){
    		filename = FilePlaybackPath;
    	}else{
    		filename = DownloadFilename;
    	}

    	String mp4Filename = PelmetraLib.GetMp4File(this, filename);
        if(mp4Filename != null){

        	// Every slash and colon in the range times becomes a space before the times are passed
        	// to the library.
        	String startTime = selectedStartTime.replace("/", " ").replace(":", " ");
        	String endTime = selectedEndTime.replace("/", " ").replace(":", " ");
        	mPBLib.AVCFile = filename;
        	mPBLib.OutFile = mp4Filename;
            mPBLib.wTargetSubChannel = IsFilePlayback? 0xFFFF : 0;
            mPBLib.chTargetSubChannelString = "" + VideoChannel;
            mPBLib.StartTime = startTime;
            mPBLib.EndTime = endTime;
            mPBLib.MinDiskRemainMB = 50;
            mPBLib.MaxSingleFileMB = 500;
        	ret = mPBLib.AVCPB_VideoCutter();
        }

        if(ret != 1){
        	hideTranscoding();
        	PelmetraLib.showToast(this, R.string.transcodeFail);
        }
    }

    private void setMediaPreviewImg(){
		try {
			File previewImg = new File( TmpThumbPath );

			if(!previewImg.exists())
				return;

			String   filename;
	    	filename = DownloadFilename;

			// The preview takes the download file name without its four-character .avc suffix plus
			// _CH<channel>.png, in the media folder: name_3_0.avc on channel 3 gives
			// name_3_0_CH3.png.
			String newFilename = filename.substring(0, filename.length()-4) + "_CH" + VideoChannel + ".png";
			String fn = newFilename.substring(newFilename.lastIndexOf("/")+1);
			String newDestFilename = PelmetraLib.getMediaFilesDirPath(this) + "/" + fn;
			
			/* burn the playback watermark into the saved thumb when it is enabled,
			   otherwise copy the thumb file as it is */
			Bitmap thumbBmp = null;
			// A watermarked copy is written when the playback watermark is on; if that copy cannot
			// be made or saved, the raw thumbnail file is copied instead.
			if(o!=null && o.isWatermarkFlag && o.isWatermarkPbFlag)
				thumbBmp = getPbWatermarkedThumb(TmpThumbPath);
			if(thumbBmp==null
					||!PelmetraLib.SaveImageToDeviceAsPng(this, thumbBmp, newDestFilename)){
				PelmetraLib.copyFile( previewImg, new File(newDestFilename));//FILE COPY
			}
					
		} catch (Exception e) {
				Log.e(TAG, "setMediaPreview() E=" + e.toString());
	            e.printStackTrace();
		}
	}

    /**
     * Burns the watermark into every .mp4 in the export folder. It fails through _CutterFail when
     * there is no watermark bitmap or no MP4 file; progress goes through message 894, and success
     * sends 1003 again with watermarkBurned set so the export runs.
     */
    private void startWatermarkBurn() {
    	if (o.watermarkBitmap == null) {
    		_CutterFail(getString(R.string.transcodeFail));
    		return;
    	}
    	File[] mp4s = null;
    	try {
    		mp4s = new File(PelmetraLib.getFolderPath(this, "action=export")).listFiles((dir, name) -> name.toLowerCase().endsWith(".mp4"));
    	} catch (Exception e) { mp4s = null; }
    	if (mp4s == null || mp4s.length == 0) {
    		_CutterFail(getString(R.string.transcodeFail));
    		return;
    	}

    	showTranscoding();
    	m_Transcode = 0;
    	m_handler.sendEmptyMessage(894);
    	WatermarkBackupEncoder.start(mp4s, o.watermarkBitmap, new WatermarkBackupEncoder.Listener() {
    		// The encoder stops when the screen finishes or the dialog was dismissed, since
    		// dismissing sets transcodingDialog to null.
    		public boolean isStopped() { return PlaybackDownload.this.isFinishing() || transcodingDialog==null; }
    		public void onProgress(int percent) {
    			m_Transcode = percent;
    			m_handler.sendEmptyMessage(894);
    		}
    		// The result is handled on the main thread; a finishing screen only reports a failure.
    		public void onDone(final int result) {
    			runOnUiThread(new Runnable() {
    				public void run() {
    					if (PlaybackDownload.this.isFinishing()) {
    						if (result != 1)
    							PelmetraLib.showToast(getApplicationContext(), R.string.transcodeFail);
    						return;
    					}
    					if (result == 1) {
    						watermarkBurned = true;
    						m_handler.sendEmptyMessage(1003);
    					} else {
    						_CutterFail(getString(R.string.transcodeFail));
    					}
    				}
    			});
    		}
    	});
    }

    /**
     * Saves to the media library and, on success, also the preview picture; both outcomes show a
     * dialog.
     */
    private void ExportMp4ToMedia(){
    	boolean saved = PelmetraLib.SaveExportMp4ToMedia( this );
    	if(saved)
    		setMediaPreviewImg();
    	String dialogMsg = saved?String.format(getString(R.string.save2mediaOk), getString(R.string.app_name)):getString(R.string.saveDeviceFail);
		PelmetraLib.showAlarmDialog(this, getString(R.string.backup), dialogMsg);
    }

    
    private void ExportMp4ToDevice(){
    	
    	// If saving fails, the storage permission screen opens with request 6001, whose result
    	// always shows the save-failed alert.
    	if(PelmetraLib.SaveExportMp4ToDevice( this ))
    		PelmetraLib.showAlarmDialog(this, getString(R.string.backup), PelmetraLib.ReplaceString(getString(R.string.saveDeviceOk), "%SDCard%", ""));
    	else
    		startActivityForResult(new Intent(mContext, WriteStoragePermission.class), 6001);
    }


    private void ExportMp4ToEmail(){
    	dismissTranscoding();
        Intent intent = PelmetraLib.GetSendEmailIntentSendMultiple(this, StartTime);

        if(intent == null) return;
        startActivity(Intent.createChooser(intent, getString(R.string.Email)));

    }
    
    /**
     * Opens a chooser with request 3003; when no intent can be built the export fails through
     * _CutterFail.
     */
    private void ExportMp4ToOtherApp(){
    	dismissTranscoding();
        Intent intent = PelmetraLib.GetExportIntentSendMultiple(this);

        if(intent == null){
        	_CutterFail(getString(R.string.transcodeFail));
        	return;
        }
        hideTranscoding();
        startActivityForResult(Intent.createChooser(intent, getString(R.string.export)), 3003);
    }

	/**
	 * Nulling the field makes showTranscoding build a new dialog next time and makes a running
	 * watermark burn stop.
	 */
	private void dismissTranscoding(){
        if(transcodingDialog!=null){
        	try{
        		transcodingDialog.dismiss();
        	}
        	catch(IllegalArgumentException e){
    		}
        	transcodingDialog = null;
        }
    }
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try{
		LOG( TypeDefine.LL.V , "Result requestCode = " + requestCode + "   resultCode=" + resultCode );
		
		// For 3003, OK shows a toast, cancel is silent and any other result shows an alert.
		switch(requestCode){
		
		case 3003:
			if( resultCode == Activity.RESULT_OK)
				PelmetraLib.showToast(this, R.string.exportBackupOk);
			else if(resultCode != Activity.RESULT_CANCELED)
				PelmetraLib.showAlarmDialog(this, R.string.alert, R.string.exportFail);
			
			break;

		case 6001:
			PelmetraLib.showAlarmDialog(this, R.string.alert, R.string.saveDeviceFail);
			break;

		}
        
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * The underscore methods are entry points that can run on any thread: each stores values in
	 * fields and posts a code to m_handler, which does the UI work.
	 */
	public void _UpdateTextView(String Text){
		m_realPlayTime = Text;
		m_handler.sendEmptyMessage(888);
	}
	/**
	 * Repeats are dropped, and so is a first report more than 10 above zero: starting from 0, a
	 * report of 25 is ignored, 8 is accepted, and a following 25 is accepted.
	 */
	public  void _UpdateDownloadPercent(int percent){
		if(m_DownloadPercent == percent)
			return;

		// ignore a first jump of more than 10 percent
		if(m_DownloadPercent == 0 && percent-m_DownloadPercent > 10)
			return;
		
		m_DownloadPercent = percent;
		m_handler.sendEmptyMessage(893);
	}

	/**
	 * For file playback TotalFrame is read as seconds since 1970 and becomes EndTime; both values
	 * travel as arg1 and arg2 of message 892.
	 */
	public  void _UpdateTimerBar(int CurFrame, int TotalFrame){
		if(IsFilePlayback){
  			EndTime = PelmetraLib.getTimeFrom1970Secs(""+TotalFrame);
		}
		Message msg = new Message();
		msg.what = 892;
		msg.arg1 = CurFrame;
		msg.arg2 = TotalFrame;
		m_handler.sendMessage(msg);
	}
	
	public void _CanShowAudio(){
	     			m_handler.sendEmptyMessage( 1002 );
	}
	
	public void _ErrNoRecordData(){
        m_handler.sendEmptyMessage( 101 );
	}
	
	public void _ErrNoHddSize(){
		m_handler.sendEmptyMessage( 102 );
	}
	
	public void _ErrDownloadFail(){
		m_handler.sendEmptyMessage( 104 );
	}
	
	public void _PlayForwardEnd(){
		m_handler.sendEmptyMessage( 1 );
					
	}
	
	public void _PlayRewindEnd(){
		m_handler.sendEmptyMessage( 2 );
	}
	
	public void _PlayDownloadEnd(){
		m_handler.sendEmptyMessage( 1001 );
	}
    public  void _UpdateCutterPercent(int percent){
		m_Transcode = percent;
		m_handler.sendEmptyMessage(894);
	}
	
    public  void _CutterEnd(){
    	m_handler.sendEmptyMessage(1003);
    	
    }
    
    public  void _CutterFail(String reason){
    	s_TranscodeErr = reason;
    	m_handler.sendEmptyMessage(103);
    }
    
    public  void _UpdateInitImageSize(){
        m_handler.sendEmptyMessage( 895 );
    }
	
	public void _UpdateImage(Bitmap bmp){
		// A nonzero library sub-channel that differs from VideoChannel marks a frame for another
		// channel, which is dropped.
		if(mPBLib.bSubChannel!=0 && VideoChannel!=mPBLib.bSubChannel){
			LOG(TypeDefine.LL.W, "VideoChannel=" + VideoChannel+", bSubChannel="+mPBLib.bSubChannel+" so pass!!!");
			
		}else{
			m_bmp = applyPbWatermark(bmp);
			m_handler.sendEmptyMessage(890);
		}
	}

	/**
	 * Returns the frame unchanged unless the playback watermark is on; then it copies into the
	 * back buffer, draws the watermark and flips pbDisplayIdx. If the copy helper hands back the
	 * source itself, or anything throws, the raw frame is returned.
	 */
	private Bitmap applyPbWatermark(Bitmap bmp){
		if(bmp == null) return bmp;
		try {
			if(o!=null && o.isWatermarkFlag && o.isWatermarkPbFlag){
				int writeIdx = 1 - pbDisplayIdx;   // write to back buffer
				pbDisplayBmp[writeIdx] = PelmetraLib.ensureDisplayBmp(pbDisplayBmp[writeIdx], bmp);
				Bitmap outBmp = PelmetraLib.copyToDisplayBmp(pbDisplayBmp[writeIdx], bmp);
				if(outBmp!=bmp){
					PelmetraLib.drawWatermarkOnBitmap(outBmp, o.watermarkBitmap,
							o.watermarkBitmap!=null, true);
					pbDisplayIdx = writeIdx;  // returned Bitmap is the back buffer
					return outBmp;
				}
			}
		}catch(Exception e){}
		return bmp;
	}

	/**
	 * The first call creates LiveAudio with the library's sample rate and bit depth; every call
	 * copies one frame into the ring at audio_add_index and posts its length to handlerPBAudio.
	 */
	public void _UpdateAudio(int iaudioBuf_len , ByteBuffer audioBuf){
		
		try {
			if(PlayAudioFlag == false)
			{
				mLiveAudio = new LiveAudio();
				// An init failure closes the screen and throws to skip queuing; the catch below
				// only logs it.
				if(mLiveAudio.init(mPBLib.nAudioSamplesPerSec, mPBLib.wAudioBitsPerSample, iaudioBuf_len) == false){
                    PelmetraLib.showToast(PlaybackDownload.this, "Initial Audio failed!");
                    GoFinish();
                    throw new Exception("");
				}
				
				PlayAudioFlag = true;
			}

			// A duplicate shares the bytes but has its own position, so reading it leaves
			// audioBuf's position where the caller set it.
			AudioByteBuf = audioBuf.duplicate();

			AudioData[audio_add_index] = new byte[iaudioBuf_len];
			AudioByteBuf.get(AudioData[audio_add_index], 0, iaudioBuf_len);

            audio_add_index = (audio_add_index+1)%AUDIO_QUEUE_SIZE;
            
            Message m = new Message();
            m.what = iaudioBuf_len;
            handlerPBAudio.sendMessage(m);
			
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

    /**
     * Download finished: the edit button may appear and the ring gives way to a full badge. If the
     * panel is visible the badge animates and hides after 3 s; otherwise it is hidden at once.
     */
    private void PB_DownloadEnd(){
        if( (IsH264 || IsH265) && !ivEvEnableBtn.isShown() && m_DownloadPercent>=DownloadPercentLimited ){
            ivEvEnableBtn.setVisibility(View.VISIBLE);
        }
        ivDownPercentProgress.setVisibility(View.GONE);
			tvDownPercent.setText(" ");
			tvDownPercent.setBackgroundResource(R.drawable.pb_down_percent_100);

        if( rlPbController.getVisibility()==View.VISIBLE ){
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.pb_download_ok);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
						hideDownloadPercentIcon();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
			tvDownPercent.startAnimation(anim);
        }else{
			tvDownPercent.setVisibility(View.GONE);
            if( IsH264 || IsH265 ){
                ivEvEnableBtn.setVisibility(View.VISIBLE);
            }
        }
    }

	private void hideDownloadPercentIcon(){
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.pb_download_ok_hide);
			// The hide animation waits 3000 ms before it starts, so the full badge stays visible
			// for that time.
			anim.setStartOffset(3000);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					tvDownPercent.setVisibility(View.GONE);
					if( IsH264 || IsH265){
						ivEvEnableBtn.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			tvDownPercent.startAnimation(anim);
        
    }

    /**
     * true shows the play button; false shows the pause button and also hides replay.
     */
    private void showPlayIcon(boolean show){
        if( show ){
			ivPbViewPlay.setVisibility(View.VISIBLE);
			ivPbViewPause.setVisibility(View.GONE);
        }else{
			ivPbViewPause.setVisibility(View.VISIBLE);
			ivPbViewPlay.setVisibility(View.GONE);
			ivReplay.setVisibility(View.GONE);
        }
    }
    
    /**
     * isPlaying also hides the status line, and the edit range in edit mode. In landscape the
     * panel slides out, and a running animation delays the request by 300 ms; in portrait both are
     * hidden at once.
     */
    private void HideLandPan( boolean isPlaying ){
		if(!portrait_mode){
			if(canPbControllerAnimation){
				imgPbControllerSwitch.setImageResource(R.drawable.bbar_arrow_up);
				Log.d(TAG, "imgPbControllerSwitch.setImageResource(R.drawable.bbar_arrow_up)");
				if(rlPbController.isShown()){
					canPbControllerAnimation=false;
					if(isPlaying){
						llPlaybackStatus.setVisibility(View.GONE);
						if(isEditVideo){
							tvEditVideoRange.setVisibility(View.GONE);
						}
					}
					HideLandPanWithAnimation(200);
				}
			}else{
				// an animation is still running: retry later
				Message msg = new Message();
				msg.what = FADE_OUT;
				msg.obj = isPlaying;
				poHandler.sendMessageDelayed(msg, 300);
			}

		}else{
			llPlaybackStatus.setVisibility(View.GONE);
			rlPbController.setVisibility(View.GONE);
		}
	}
    /**
     * Always goes through poHandler, so the generation check in SHOW_PAN can drop stale requests.
     */
    private void ShowLandPan(){
		Message msg = new Message();
		msg.what=SHOW_PAN;
        msg.arg1 = ++tmpShowPan;
        Log.d(TAG, "000 ShowLandPan() -> tmpShowPan=" + tmpShowPan  );
		poHandler.sendMessage(msg);
		Log.d(TAG, "111 ShowLandPan() -> tmpShowPan=" + tmpShowPan );
    }

    private void ShowLandPanWithAnimation(int animationDuration){
        if(!rlPbController.isShown()){
            // Skips the slide when SDK_API_24 is set, the library is not ready, or bDVRLoadPercent
            // is below 2; canPbControllerAnimation becomes true again either at once or when the
            // slide ends.
            if( PelmetraLib.SDK_API_24 || !Inited || mPBLib==null || mPBLib.bDVRLoadPercent<2 ){
                rlPbController.setVisibility(View.VISIBLE);
                canPbControllerAnimation = true;
            }else{
                new SlideInUnderneathAnimation(rlPbController).setDuration(animationDuration).setDirection(4).setListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd(com.pelmetra.Animation.Animation animator) {
                	rlPbController.setVisibility(View.VISIBLE);
                    canPbControllerAnimation = true;
                    }
                }).animate();
            }
        }
    }

    /**
     * Mirror of ShowLandPanWithAnimation for hiding the panel.
     */
    private void HideLandPanWithAnimation(int animationDuration){
        if(rlPbController.isShown()){
            if( PelmetraLib.SDK_API_24 || !Inited || mPBLib==null || mPBLib.bDVRLoadPercent<2 ){
                rlPbController.setVisibility(View.GONE);
                canPbControllerAnimation = true;
            }else {
                new SlideOutUnderneathAnimation(rlPbController).setDuration(animationDuration).setDirection(4).setListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd(com.pelmetra.Animation.Animation animator) {
                        rlPbController.setVisibility(View.GONE);
                        canPbControllerAnimation = true;
                    }
                }).animate();
            }
        }
    }

    // returns the next free backup index for this prefix and channel, -1 without SD card or a
    // backup folder that can be listed
    private int chkEagleEyesBackupDir(String namePrefix){
    	// A removed external storage state means there is no SD card, and the start is abandoned.
    	if(Environment.getExternalStorageState().equals("removed")){
    		PelmetraLib.showToast(this, "No SD-Card.");
    		return -1;
    	}
    	String folderPath = PelmetraLib.getFolderPath(this, "action=backup&createFolder=true");
    	File folder = new File(folderPath);
    	String channelPrefix = namePrefix + "_" + VideoChannel + "_";
    	// list() returns null when the folder cannot be listed.
    	String[] fileNames = folder.list();
    	if(fileNames == null)
    		return -1;
    	// Shorter names first, so the numbers of one prefix come in number order (_10 before _100).
    	Arrays.sort(fileNames, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
    	// Finds the first gap in 0, 1, 2, ... among this prefix's files: with _0, _1 and _3 it
    	// returns 2, and with none it returns 0. A non-numeric middle part before any number has
    	// matched gives -1.
    	int index = 0;
    	for(int n = 0; n < fileNames.length; n++){
    		String name = fileNames[n];
    		// Only .avc files whose name contains the prefix count; removing the prefix and the
    		// extension leaves the number.
    		if(name.substring(name.length()-4, fileNames[n].length()).equals(".avc") && fileNames[n].indexOf(channelPrefix) != -1){
    			String number = fileNames[n].replace(channelPrefix, "").replace(".avc", "");
    			try{
    				if(index == Integer.parseInt(number))
    					index++;
    			}catch(Exception e){
    				if(index == 0)
    					index = -1;
    				LOG(TypeDefine.LL.E, "chkEagleEyesBackupDir e=" + e.toString());
    			}
    		}
    	}
    	return index;
    }
	
	/**
	 * Returns eDay minus sDay in whole seconds, so 12:00:04 to 12:00:05 gives 1, or 0 when either
	 * text does not parse.
	 */
	private long getSecondDiff(String sDay, String eDay) 
	{
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		try {
			Date d1 = format2.parse(sDay);  
			Date d2 = format2.parse(eDay);
			long diff = d2.getTime() - d1.getTime();
			return diff/1000;  
		} catch (Exception e) {
			LOG(LL.E, e.toString()+", sDay="+sDay+", eDay="+eDay);
			e.printStackTrace();  
		}  
		return 0;  
	}	
	
	/**
	 * Creates the progress dialog once; its cancel button dismisses it and stops the library job.
	 */
	private void showTranscoding() 
	{
		if (transcodingDialog == null) {
			transcodingDialog = PelmetraLib.NewTransProgressDialog(this, getString(R.string.transcoding) + "...");
	        transcodingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
	        		new DialogInterface.OnClickListener() {   
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				dismissTranscoding();
	        				LOG(LL.D, "showTranscoding -> Cancel ");
	        				mPBLib.AVCPB_Stop(17);
	        			}
	        		});			
		}
		if (transcodingDialog!= null)
			transcodingDialog.show();		
	}

	/**
	 * hide keeps the dialog object so it can be shown again; dismissTranscoding releases it.
	 */
	private void hideTranscoding() 
	{		
		if (transcodingDialog != null)
			transcodingDialog.hide();
	}
	
    /**
     * Passes the flag straight to the library when an instance exists.
     */
    public void SetPassAll( boolean flag)
    {
    	if (mPBLib!=null)
    		mPBLib.SetPassAll(flag);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		getScreenOrientation();	
	}	

	/**
	 * Re-reads the orientation and screen size and rebuilds the layout: portrait shows the header
	 * and status and restores fit mode, landscape hides the header and slides the panel away. A
	 * screen in edit mode runs SetEditVideoEn, the edit button's handler, and the border and zoom
	 * are refitted at the end.
	 */
	private void getScreenOrientation() 
	{
        int mOrientation = getResources().getConfiguration().orientation;
		if (isEditVideo) {
			SetEditVideoEn();
		}

		dm = getResources().getDisplayMetrics();
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		
    	portrait_mode = (mOrientation == Configuration.ORIENTATION_PORTRAIT)?true:false;
    	
		if (portrait_mode) {
			LOG(LL.V, "Changed to PORTRAIT");
			ivSwitchScale.setVisibility(View.GONE);
			llPlaybackHeader.setVisibility(View.VISIBLE);
			llPlaybackStatus.setVisibility(View.VISIBLE);
			if (mRelativeLayout != null)
				mRelativeLayout.setBackgroundResource(R.drawable.time_scroll_bg);
			// Portrait always uses fit mode, so FIT_CENTER is switched back.
			if (!LandScaleFitFlag) {
				setSwitchScale();
			}
			ShowLandPan();
			rlControllerSwitchContainer.setVisibility(View.GONE);
		} else {
			LOG(LL.V, "Changed to LANDSCAPE");
			
			// On SDK_API_35, landscape uses the usable size instead of the raw display size.
			if (PelmetraLib.SDK_API_35) {
				Rect s = DisplayUtil.getUsableScreenSize(mContext);
				screenHeight = s.height();
				screenWidth = s.width();
			}
			
			ivSwitchScale.setVisibility(View.VISIBLE);
			llPlaybackHeader.setVisibility(View.GONE);
			if (mRelativeLayout != null){
				mRelativeLayout.setBackgroundResource(R.drawable.time_scroll_bg_trans);
			}
			HideLandPan(true);
			rlControllerSwitchContainer.setVisibility(View.VISIBLE);
			// Only the first landscape layout sets the down arrow.
			if(firstLandscape){
				imgPbControllerSwitch.setImageResource(R.drawable.bbar_arrow_down);
			}
		}
		firstLandscape = false;
		updateBorder();
		checkZoom(false);		
	}
	
	/**
	 * The heights are read in posted runnables because they are 0 before layout; the last runnable
	 * also refreshes the border.
	 */
	private void detectHeight() 
	{
		try {
			llPlaybackHeader.post(new Runnable() {			
				@Override
				public void run() {
					H_HeaderBar = llPlaybackHeader.getHeight();	
				}
			});
			
			llPlaybackStatus.post(new Runnable() {			
				@Override
				public void run() {
					H_StatusBar = llPlaybackStatus.getHeight();
				}
			});
			
			llPbControllerContainer.post(new Runnable() {			
				@Override
				public void run() {
					H_ScalePanel = llPbControllerContainer.getHeight();
					updateBorder();
				}
			});	
			
		} catch (Exception e) {
			Log.e("BBB", "E="+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Portrait places the border between the header plus status line and the control panel;
	 * landscape uses the whole view.
	 */
	private void updateBorder() 
	{
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ivMyViewBorder.getLayoutParams();		
		if (portrait_mode) {
			param.setMargins(0, H_HeaderBar+H_StatusBar, 0, H_ScalePanel);
		} else {
			param.setMargins(0, 0, 0, 0);			
		}
		ivMyViewBorder.setLayoutParams(param);
		
	}

	/**
	 * Flips between MATRIX, fitted by checkZoom, and FIT_CENTER, refits, and updates the icon.
	 */
	private void setSwitchScale() 
	{		
		LandScaleFitFlag = !LandScaleFitFlag;
		ivPlaybackView.setScaleType(LandScaleFitFlag? ImageView.ScaleType.MATRIX : ImageView.ScaleType.FIT_CENTER);
		checkZoom(false);
		ivSwitchScale.setImageResource(LandScaleFitFlag?R.drawable.uoi_live_scale_on:R.drawable.uoi_live_scale_full);
	}
	
	/**
	 * Builds one-based channel numbers and names, falling back to CH<n>, and shows a single-choice
	 * dialog 100 ms later. A pick goes through changeChannel, and closing the dialog hides the
	 * loading dialog.
	 */
	private void showChPreviewDialog() 
	{
        showLoadingDialog(true);
        
        int[] tmpINames = new int[o.VideoChNum];
        for (int i=0, ch=1; i<o.VideoChNum; i++, ch++)
            tmpINames[i] = ch; 
        ChNums = tmpINames;
        
        String[] tmpSNames = new String[o.VideoChNum];
        for (int i=0, ch=1; i<o.VideoChNum; i++, ch++) {
 	        // ChannelTitle is indexed from 1, so it needs VideoChNum+1 entries.
 	        if (o.ChannelTitle[ch] == null || o.ChannelTitle[ch].isEmpty()) {
 	        	tmpSNames[i] = "CH" + ch;
 	        } else {
 	        	tmpSNames[i] = o.ChannelTitle[ch];
 	        }
        }
        ChNames = tmpSNames;
        
        int[] tmpSelected = new int[1];
        tmpVideoChannel = VideoChannel;
        tmpSelected[0] = VideoChannel;
        ChSelected = tmpSelected;       

        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {     
				ChannelSelectDialog csd = new ChannelSelectDialog(PlaybackDownload.this, R.style.ChannelSelectDialogAlert,
						o, ChNums, ChNames, ChSelected, "single");	
				csd.setSelectedChannelCallback(new ChannelSelectDialog.ChannelSelectCallback() {					
					@Override
					public void cbGetChannelSelect(int[] selectChannels) {
						if (selectChannels == null || selectChannels.length <= 0)
							return;
						else {
							tmpVideoChannel = selectChannels[0];
							changeChannel();
						}
					}
				});
				csd.setOnDismissListener(new DialogInterface.OnDismissListener() {		
					@Override
					public void onDismiss(DialogInterface dialog) {
						showLoadingDialog(false);
					}
				});
				csd.show();
			}        	
        }, 100);       
	}	
    
	/**
	 * Restarts only when the selection differs from the current channel.
	 */
	private void changeChannel() 
    {
        if (VideoChannel != tmpVideoChannel) {
            VideoChannel = tmpVideoChannel;
            RePlay();
        }
    }
    
	/**
	 * With a library, PBDestroy releases it, and because the screen is not finishing its thread
	 * posts StartPBLibHandler 0, which starts again with the new VideoChannel. Without one the
	 * start is posted at once. The loading view, the download ring and the timeline are reset
	 * either way.
	 */
	private void RePlay() 
	{
		ivReplay.setVisibility(View.GONE);

		tvChannelTitle.setText(PelmetraLib.GetChTitle(o, true, VideoChannel));
		ivEvEnableBtn.setVisibility(View.GONE);
		
		if (mPBLib != null) {
			PBDestroy();
		} else {
			StartPBLibHandler.sendEmptyMessage(0);
		}
		LoadingAnimShow();
		newDownPercent();
		clearTimeLineData();
		updateViewScaleType=true;
	}
    
	/**
	 * Left moves up and right moves down, wrapping within 1..VideoChNum: with 4 channels, left
	 * from channel 4 gives 1 and right from channel 1 gives 4. Portrait slides the frame out for
	 * 800 ms and changes channel when the slide ends; landscape changes at once.
	 */
	private void moveChannel(boolean isLeft) 
	{	
		if (o.VideoChNum <= 1)
			return;
		IsAnimating = true;		
		int tmpChannel = 0;
		if (isLeft){
			tmpChannel = VideoChannel+1;			
		}else{
			tmpChannel = VideoChannel -1;
		}
		// wrap around at both ends of the channel range
		if (tmpChannel > o.VideoChNum)
			tmpChannel = 1;
		if (tmpChannel<1)
			tmpChannel = o.VideoChNum;	
		tmpVideoChannel = tmpChannel;		
		if (portrait_mode) {
			
			int toXoffset = ivPlaybackView.getWidth();
			if (isLeft)
				toXoffset = toXoffset*-1;
			TranslateAnimation anim = new TranslateAnimation(0, toXoffset, 0, 0);
			anim.setDuration(800);
			anim.setRepeatCount(0);
			anim.setAnimationListener(new Animation.AnimationListener() {			
				@Override
				public void onAnimationStart(Animation animation) {}			
				@Override
				public void onAnimationRepeat(Animation animation) {}				
				@Override
				public void onAnimationEnd(Animation animation) {
					IsAnimating = false;
					changeChannel();
				}
			});
			if (PelmetraLib.SDK_API_35) {
				ivPlaybackView.startAnimation(anim);
			} else {
				ivPlaybackView.setAnimation(anim);
				anim.startNow();
			}
		} else {
			IsAnimating = false;
			changeChannel();
		}
	}
   
    //=================================================================//
    private void updateSelChView() 
    {
    	// Fills up to 36 preview tiles: titles, one snapshot request per channel tagged with sKey,
    	// and the check mark on the current channel. Rows hold two channels each, and even slots
    	// beyond the count are INVISIBLE so their row keeps its layout.
    	int show_ch_num = o.VideoChNum;
   		int id, ivid;
   		TextView tv;
    	
        for (int i = 1; i <= show_ch_num; i++) {
            id = 0; ivid = 0;
            switch (i) {
                case 1: id = R.id.tvDev01; ivid = R.id.ivDev01;  break;
                case 2: id = R.id.tvDev02; ivid = R.id.ivDev02;  break;
                case 3: id = R.id.tvDev03; ivid = R.id.ivDev03;  break;
                case 4: id = R.id.tvDev04; ivid = R.id.ivDev04;  break;
                case 5: id = R.id.tvDev05; ivid = R.id.ivDev05;  break;
                case 6: id = R.id.tvDev06; ivid = R.id.ivDev06;  break;
                case 7: id = R.id.tvDev07; ivid = R.id.ivDev07;  break;
                case 8: id = R.id.tvDev08; ivid = R.id.ivDev08;  break;
                case 9: id = R.id.tvDev09; ivid = R.id.ivDev09;  break;
                case 10: id = R.id.tvDev10; ivid = R.id.ivDev10; break;
                case 11: id = R.id.tvDev11; ivid = R.id.ivDev11; break;
                case 12: id = R.id.tvDev12; ivid = R.id.ivDev12; break;
                case 13: id = R.id.tvDev13; ivid = R.id.ivDev13; break;
                case 14: id = R.id.tvDev14; ivid = R.id.ivDev14; break;
                case 15: id = R.id.tvDev15; ivid = R.id.ivDev15; break;
                case 16: id = R.id.tvDev16; ivid = R.id.ivDev16; break;
                case 17: id = R.id.tvDev17; ivid = R.id.ivDev17; break;
                case 18: id = R.id.tvDev18; ivid = R.id.ivDev18; break;
                case 19: id = R.id.tvDev19; ivid = R.id.ivDev19; break;
                case 20: id = R.id.tvDev20; ivid = R.id.ivDev20; break;
                case 21: id = R.id.tvDev21; ivid = R.id.ivDev21; break;
                case 22: id = R.id.tvDev22; ivid = R.id.ivDev22; break;
                case 23: id = R.id.tvDev23; ivid = R.id.ivDev23; break;
                case 24: id = R.id.tvDev24; ivid = R.id.ivDev24; break;
                case 25: id = R.id.tvDev25; ivid = R.id.ivDev25; break;
                case 26: id = R.id.tvDev26; ivid = R.id.ivDev26; break;
                case 27: id = R.id.tvDev27; ivid = R.id.ivDev27; break;
                case 28: id = R.id.tvDev28; ivid = R.id.ivDev28; break;
                case 29: id = R.id.tvDev29; ivid = R.id.ivDev29; break;
                case 30: id = R.id.tvDev30; ivid = R.id.ivDev30; break;
                case 31: id = R.id.tvDev31; ivid = R.id.ivDev31; break;
                case 32: id = R.id.tvDev32; ivid = R.id.ivDev32; break;
                case 33: id = R.id.tvDev33; ivid = R.id.ivDev33; break;
                case 34: id = R.id.tvDev34; ivid = R.id.ivDev34; break;
                case 35: id = R.id.tvDev35; ivid = R.id.ivDev35; break;
                case 36: id = R.id.tvDev36; ivid = R.id.ivDev36; break;           
            }
            tv = (TextView) dialogView.findViewById(id);
            if (tv != null) {
            	tv.setText(PelmetraLib.GetChTitle(o, true, i));
            	Message msg = new Message();
    	        msg.what = i;
    	        msg.arg1 = ivid;
    	        msg.arg2 = sKey;
    	        // Channel i is fetched after i*2000 ms, so channel 1 at 2 s and channel 4 at 8 s.
    	        SnapshotHandler.sendMessageDelayed(msg, i*2000);
            }
            
            if (VideoChannel == i) {
            	showPreviewCheck(i, View.VISIBLE);
            }
        }
        //===========
        LinearLayout ll;
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow2);
        ll.setVisibility((show_ch_num > 2) ? View.VISIBLE : View.GONE);       
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow3);
        ll.setVisibility((show_ch_num > 4) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow4);
        ll.setVisibility((show_ch_num > 6) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow5);
        ll.setVisibility((show_ch_num > 8) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow6);
        ll.setVisibility((show_ch_num > 10) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow7);
        ll.setVisibility((show_ch_num > 12) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow8);
        ll.setVisibility((show_ch_num > 14) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow9);
        ll.setVisibility((show_ch_num > 16) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow10);
        ll.setVisibility((show_ch_num > 18) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow11);
        ll.setVisibility((show_ch_num > 20) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow12);
        ll.setVisibility((show_ch_num > 22) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow13);
        ll.setVisibility((show_ch_num > 24) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow14);
        ll.setVisibility((show_ch_num > 26) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow15);
        ll.setVisibility((show_ch_num > 28) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow16);
        ll.setVisibility((show_ch_num > 30) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow17);
        ll.setVisibility((show_ch_num > 32) ? View.VISIBLE : View.GONE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llRow18);
        ll.setVisibility((show_ch_num > 34) ? View.VISIBLE : View.GONE);
        //===========
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev02);
        ll.setVisibility((show_ch_num > 1) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev04);
        ll.setVisibility((show_ch_num > 3) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev06);
        ll.setVisibility((show_ch_num > 5) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev08);
        ll.setVisibility((show_ch_num > 7) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev10);
        ll.setVisibility((show_ch_num > 9) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev12);
        ll.setVisibility((show_ch_num > 11) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev14);
        ll.setVisibility((show_ch_num > 13) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev16);
        ll.setVisibility((show_ch_num > 15) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev18);
        ll.setVisibility((show_ch_num > 17) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev20);
        ll.setVisibility((show_ch_num > 19) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev22);
        ll.setVisibility((show_ch_num > 21) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev24);
        ll.setVisibility((show_ch_num > 23) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev26);
        ll.setVisibility((show_ch_num > 25) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev28);
        ll.setVisibility((show_ch_num > 27) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev30);
        ll.setVisibility((show_ch_num > 29) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev32);
        ll.setVisibility((show_ch_num > 31) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev34);
        ll.setVisibility((show_ch_num > 33) ? View.VISIBLE : View.INVISIBLE);
        ll = (LinearLayout) dialogView.findViewById(R.id.llDev36);
        ll.setVisibility((show_ch_num > 35) ? View.VISIBLE : View.INVISIBLE);
     }	
	
	//=======================================================================//
	private void getSnapshot(int ch, int imgID, int Key) 
	{		
		// The snapshot query comes from the device and channel; the request tag travels with the
		// task.
		try {
			String url = PelmetraLib.getSnapshotParam(o, ch);
			snaptask = new SnapTask();
			PelmetraLib.executeAsyncTask(snaptask, ""+imgID, url, ""+Key);
		} catch (Exception e) {
			PelmetraLib.ELog(this, "getSnapshot("+ch+")", e);
		}
	} 
	
	/**
	 * Shows a placeholder when decoding failed, and changes nothing once the dialog is closed.
	 */
	private void showPreview(final int id, final Bitmap bitmap) 
	{
		try {
			ImageView 	iv = null;
			iv = (ImageView) dialogView.findViewById(id);
			if (iv != null && selDeviceDialog.isShowing()) {
				if (bitmap == null)
					iv.setImageResource(R.drawable.pictures_no);
				else
					iv.setImageBitmap(bitmap);
				
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
	
	/**
	 * Moves the check mark to the tapped tile; the choice stays in tmpVideoChannel.
	 */
	public void clickImage(View v) 
	{
		int ch = getChByDevImage(v);
	    showPreviewCheck(ch, View.VISIBLE);
	    if (tmpVideoChannel != ch) { //click other
	    	showPreviewCheck(tmpVideoChannel, View.GONE);
	    	tmpVideoChannel = ch;
	    }
	}	
	
	
	
	
	/**
	 * ivDev01 and any other view give channel 1.
	 */
	private int getChByDevImage(View aview) {
  		int ch = 1;
  		
  		switch (aview.getId()) {
  			case R.id.ivDev02: ch = 2; break;
	      	case R.id.ivDev03: ch = 3; break;
	      	case R.id.ivDev04: ch = 4; break;
	      	case R.id.ivDev05: ch = 5; break;
	      	case R.id.ivDev06: ch = 6; break;
	        case R.id.ivDev07: ch = 7; break;
	        case R.id.ivDev08: ch = 8; break;
	        case R.id.ivDev09: ch = 9; break;
	        case R.id.ivDev10: ch = 10; break;
	        case R.id.ivDev11: ch = 11; break;
	        case R.id.ivDev12: ch = 12; break;
	        case R.id.ivDev13: ch = 13; break;
	        case R.id.ivDev14: ch = 14; break;
	        case R.id.ivDev15: ch = 15; break;
	        case R.id.ivDev16: ch = 16; break;
	  		case R.id.ivDev17: ch = 17; break;
	        case R.id.ivDev18: ch = 18; break;
	        case R.id.ivDev19: ch = 19; break;
	        case R.id.ivDev20: ch = 20; break;
	        case R.id.ivDev21: ch = 21; break;
	        case R.id.ivDev22: ch = 22; break;
	        case R.id.ivDev23: ch = 23; break;
	        case R.id.ivDev24: ch = 24; break;
	        case R.id.ivDev25: ch = 25; break;
	        case R.id.ivDev26: ch = 26; break;
	  		case R.id.ivDev27: ch = 27; break;
	        case R.id.ivDev28: ch = 28; break;
	        case R.id.ivDev29: ch = 29; break;
	        case R.id.ivDev30: ch = 30; break;
	        case R.id.ivDev31: ch = 31; break;
	        case R.id.ivDev32: ch = 32; break;
	        case R.id.ivDev33: ch = 33; break;
	        case R.id.ivDev34: ch = 34; break;
	        case R.id.ivDev35: ch = 35; break;
	        case R.id.ivDev36: ch = 36; break;	                  
  		}
  		return ch;
  	}
	
	/**
	 * Shows or hides the check and mask overlays of one tile, looked up in dialogView.
	 */
	private void showPreviewCheck(int ch, int vis) {
  		int CheckImageId = 0;
  		int MaskImageId = 0;
  		switch (ch) {
        	case 1: CheckImageId = R.id.ivDev01Check; MaskImageId = R.id.ivDev01Mask; break;
        	case 2: CheckImageId = R.id.ivDev02Check; MaskImageId = R.id.ivDev02Mask; break;
        	case 3: CheckImageId = R.id.ivDev03Check; MaskImageId = R.id.ivDev03Mask; break;
        	case 4: CheckImageId = R.id.ivDev04Check; MaskImageId = R.id.ivDev04Mask; break;
        	case 5: CheckImageId = R.id.ivDev05Check; MaskImageId = R.id.ivDev05Mask; break;
        	case 6: CheckImageId = R.id.ivDev06Check; MaskImageId = R.id.ivDev06Mask; break;
        	case 7: CheckImageId = R.id.ivDev07Check; MaskImageId = R.id.ivDev07Mask; break;
        	case 8: CheckImageId = R.id.ivDev08Check; MaskImageId = R.id.ivDev08Mask; break;
        	case 9: CheckImageId = R.id.ivDev09Check; MaskImageId = R.id.ivDev09Mask; break;
        	case 10: CheckImageId = R.id.ivDev10Check; MaskImageId = R.id.ivDev10Mask; break;
        	case 11: CheckImageId = R.id.ivDev11Check; MaskImageId = R.id.ivDev11Mask; break;
        	case 12: CheckImageId = R.id.ivDev12Check; MaskImageId = R.id.ivDev12Mask; break;
        	case 13: CheckImageId = R.id.ivDev13Check; MaskImageId = R.id.ivDev13Mask; break;
        	case 14: CheckImageId = R.id.ivDev14Check; MaskImageId = R.id.ivDev14Mask; break;
        	case 15: CheckImageId = R.id.ivDev15Check; MaskImageId = R.id.ivDev15Mask; break;
        	case 16: CheckImageId = R.id.ivDev16Check; MaskImageId = R.id.ivDev16Mask; break;
  			case 17: CheckImageId = R.id.ivDev17Check; MaskImageId = R.id.ivDev17Mask; break;
        	case 18: CheckImageId = R.id.ivDev18Check; MaskImageId = R.id.ivDev18Mask; break;
        	case 19: CheckImageId = R.id.ivDev19Check; MaskImageId = R.id.ivDev19Mask; break;
        	case 20: CheckImageId = R.id.ivDev20Check; MaskImageId = R.id.ivDev20Mask; break;
        	case 21: CheckImageId = R.id.ivDev21Check; MaskImageId = R.id.ivDev21Mask; break;
        	case 22: CheckImageId = R.id.ivDev22Check; MaskImageId = R.id.ivDev22Mask; break;
        	case 23: CheckImageId = R.id.ivDev23Check; MaskImageId = R.id.ivDev23Mask; break;
        	case 24: CheckImageId = R.id.ivDev24Check; MaskImageId = R.id.ivDev24Mask; break;
        	case 25: CheckImageId = R.id.ivDev25Check; MaskImageId = R.id.ivDev25Mask; break;                 
        	case 26: CheckImageId = R.id.ivDev26Check; MaskImageId = R.id.ivDev26Mask; break;
  			case 27: CheckImageId = R.id.ivDev27Check; MaskImageId = R.id.ivDev27Mask; break;
        	case 28: CheckImageId = R.id.ivDev28Check; MaskImageId = R.id.ivDev28Mask; break;
        	case 29: CheckImageId = R.id.ivDev29Check; MaskImageId = R.id.ivDev29Mask; break;
        	case 30: CheckImageId = R.id.ivDev30Check; MaskImageId = R.id.ivDev30Mask; break;
        	case 31: CheckImageId = R.id.ivDev31Check; MaskImageId = R.id.ivDev31Mask; break;
        	case 32: CheckImageId = R.id.ivDev32Check; MaskImageId = R.id.ivDev32Mask; break;
        	case 33: CheckImageId = R.id.ivDev33Check; MaskImageId = R.id.ivDev33Mask; break;
        	case 34: CheckImageId = R.id.ivDev34Check; MaskImageId = R.id.ivDev34Mask; break;
        	case 35: CheckImageId = R.id.ivDev35Check; MaskImageId = R.id.ivDev35Mask; break;
        	case 36: CheckImageId = R.id.ivDev36Check; MaskImageId = R.id.ivDev36Mask; break;                                                                                                                                    
        }  		
  		ImageView iv = (ImageView) dialogView.findViewById(CheckImageId);
  		if (iv != null) iv.setVisibility(vis);	
  		iv = (ImageView) dialogView.findViewById(MaskImageId);
  		if (iv != null) iv.setVisibility(vis);
	}
	
	/**
	 * Thumbnail file names carry a time after GT_ up to the next underscore; it is converted with
	 * getTimeInMillisReal to seconds and posted as msg.what, with the full path as msg.obj.
	 */
	public void _SetThumbnail(String fn) {
 		String ThumbPath = PelmetraLib.getFolderPath(mContext, "action=.thumbnail");
 		String fullpath = ThumbPath + "/" + fn;
 		String[] ss_tmp = fullpath.split("/GT_");
 		long time = Long.parseLong(ss_tmp[1].split("_")[0]);
 		time = PelmetraLib.getTimeInMillisReal(time);
 		int timesec = (int)(time / 1000);
 		Message msg = new Message();
 		msg.what = timesec;
 		msg.obj = fullpath;
 		m_thumb_handler.sendMessage(msg);
 	}
 	/**
 	 * Adds the thumbnail to the cover-flow strip on the main thread.
 	 */
 	Handler m_thumb_handler = new Handler() {
 		@Override
        public void handleMessage(Message msg) {
 			SetFancyCoverFlowItem(msg.what, msg.obj.toString());
 		}
 	};
 	
 	/**
 	 * Draws the arc from the top (270°) with a sweep of percent*360/100, so 45% gives 162°. The
 	 * arc goes onto the same bitmap each time and covers the shorter earlier arcs.
 	 */
 	private void UpdateDownloadPercent() {
 		tvDownPercent.setText("" + m_DownloadPercent);
 		int sweep = m_DownloadPercent * 360 / 100;
 		canvasDownPercent.drawArc(rectDownPercent, 270, sweep, false, paintDownPercent);		
 		ivDownPercentProgress.setImageBitmap(bmpDownPercent);
 		if ((IsH264 || IsH265) && (ivEvEnableBtn.isShown() == false)) {
 			if (m_DownloadPercent >= DownloadPercentLimited) {
 				ivEvEnableBtn.setVisibility(View.VISIBLE);
 			}
 		}
 	}
 	
 	/**
 	 * Scales by the smaller of the width and height ratios: a 1080x1920 display and a 1920x1080
 	 * frame give min(0.5625, 1.78) = 0.5625.
 	 */
 	public void minZoom() {
		float minScaleR = 1;
	    minScaleR = Math.min(
	     (float) dm.widthPixels / (float) m_bmp.getWidth(),
	       (float) dm.heightPixels / (float) m_bmp.getHeight());
	    matrix.postScale(minScaleR, minScaleR);
	}
 	
 	/**
 	 * First-frame fit: scale to the display, centre and apply.
 	 */
 	private void initImageSize() {
		if(null == m_bmp) return;
		minZoom();
		center();
		ivPlaybackView.setImageMatrix(matrix);
	}
 	
 	/**
 	 * Panning is allowed only when the mapped width exceeds 1.1 screen widths, that is more than
 	 * 1188 px on a 1080 px wide screen.
 	 */
 	public boolean CanDragImage() {
		if(null == m_bmp) return false;

	    Matrix m = new Matrix();
	    m.set(matrix);

	    // 图片现宽度
	    RectF rect = new RectF(0, 0, m_bmp.getWidth(), m_bmp.getHeight());
	    m.mapRect(rect);
	    final float width  = rect.width();

	    return (width > 1.1f * screenWidth);
	}
	
	/**
	 * True once the mapped width exceeds four screen widths.
	 */
	public boolean IsZoomInMax() {
		if(null == m_bmp) return false;
		
		Matrix m = new Matrix();
		m.set(matrix);
		
		// 图片现宽度
		RectF rect = new RectF(0, 0, m_bmp.getWidth(), m_bmp.getHeight());
		m.mapRect(rect);
		final float width  = rect.width();
		
		return (width > 4f * screenWidth);
	}
	
	/**
	 * With IsReset, from ACTION_UP, widths between one and five screen widths stay as they are.
	 * Otherwise landscape fit stretches each axis to the screen, portrait scales to the screen
	 * width keeping the aspect ratio, and every other case fits uniformly. The result is centred
	 * and applied.
	 */
	public void checkZoom(boolean IsReset) {
		if(null == m_bmp) return;
		
	    Matrix m = new Matrix();
	    m.set(matrix);

	    // 图片现宽度
	    RectF rect = new RectF(0, 0, m_bmp.getWidth(), m_bmp.getHeight());
	    m.mapRect(rect);
	    final float height = rect.height();
	    final float width  = rect.width();

	    if (IsReset && width >= screenWidth && width <= 5 * screenWidth) {
	        return;
	    }
	    if (!IsReset && !portrait_mode && LandScaleFitFlag) {
	    	// 横屏状态 && 图片宽度不满屏
	    	float scaleX = (float) screenWidth / width;
	        float scaleY = (float) screenHeight / height;
	        matrix.postScale(scaleX, scaleY);
	    }
	    else if (!IsReset && portrait_mode && screenWidth != width) {
	    	// 竖屏状态 && 图片缩放至自适应屏幕宽度
	    	float height_scale = (float) screenWidth / (float) m_bmp.getWidth() * (float) m_bmp.getHeight() / height;
	    	// Portrait example: a 1080 px wide screen and a 1920x1080 frame mapped at full size
	    	// give scaleX 0.5625 and height_scale 1080/1920*1080/1080 = 0.5625, so 1080x607.5.
	    	float scaleX = (float) screenWidth / width;
	        float scaleY = height_scale;
	        matrix.postScale(scaleX, scaleY);
	    }
	    else {
	    	// Uniform fit by the smaller ratio, keeping the aspect ratio.
	    	float scaleX = (float) screenWidth / width;
	        float scaleY = (float) screenHeight / height;
	        float scale = Math.min(scaleX, scaleY);
	        matrix.postScale(scale, scale);
	    }

	    center();
	    ivPlaybackView.setImageMatrix(matrix);
	}
	
	/**
	 * Translates matrix so the frame sits inside the view: vertically centred when short,
	 * otherwise its edges are pulled to the bars; horizontally centred when narrow, otherwise gaps
	 * at the sides are removed. The local screenHeight and screenWidth shadow the fields and are
	 * read from the display metrics.
	 */
	public void center() {
		if(null == m_bmp) return;

	    Matrix m = new Matrix();
	    m.set(matrix);

	    // 图片现宽度
	    RectF rect = new RectF(0, 0, m_bmp.getWidth(), m_bmp.getHeight());
	    m.mapRect(rect);
	    final float height = rect.height();
	    final float width  = rect.width();


	    float deltaX = 0f, deltaY = 0f;
	    int screenHeight = 0;
	    int screenWidth = 0;
	    screenHeight = dm.heightPixels;
	    if (PelmetraLib.SDK_API_35 && !portrait_mode) {
	        screenHeight = DisplayUtil.getUsableScreenSize(mContext).height();
	    }
	    
	    // Header and status bars only take space in portrait mode
	    int H_StatusAndHeader = 0;
	    if (portrait_mode) {
	    	H_StatusAndHeader = H_HeaderBar + H_StatusBar;
	    }

	    // Portrait reserves twice the header plus status height when deciding whether the frame is
	    // short; on SDK_API_35 portrait the controller height also comes off the centring space.
	    if (height < screenHeight - H_StatusAndHeader*2) {
	    	if (PelmetraLib.SDK_API_35 && portrait_mode) {
	    		deltaY = (screenHeight - height - rlPbController.getHeight()) / 2 - rect.top;
	    	}
	    	else {
	    		deltaY = (screenHeight - height) / 2 - rect.top;
	    	}
	    }
	    else if (rect.top > H_StatusAndHeader || height == screenHeight) {
	    	// Pulls the top edge up to the bars, or aligns it when the height equals the screen.
	    	deltaY = -(rect.top - H_StatusAndHeader);
	    }
	    else if (rect.bottom < screenHeight - H_StatusAndHeader) {
	    	// Closes a gap below the frame by aligning its bottom with the view.
	    	deltaY = ivPlaybackView.getHeight() - rect.bottom - H_StatusAndHeader;
	    }

	    screenWidth = dm.widthPixels;
	    if (PelmetraLib.SDK_API_35 && !portrait_mode) {
	        screenWidth = DisplayUtil.getUsableScreenSize(mContext).width();
	    }
	    // Narrow frames are centred; wide ones have any left or right gap removed.
	    if (width < screenWidth) {
	    	deltaX = (screenWidth - width) / 2 - rect.left;
	    }
	    else if (rect.left > 0) {
	    	deltaX = -rect.left;
	    }
	    else if (rect.right < screenWidth) {
	    	deltaX = screenWidth - rect.right;
	    }

	    matrix.postTranslate(deltaX, deltaY);
	}
	
	public float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);//逐点相减
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);//直角三角形算矩离
    }
    
    public void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);//获得两坐标的合
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

	/**
	 * Wires the controls and the time-bar callbacks. Rewind, play, pause and fast stay disabled
	 * until the first frame. Dragging the time bar pauses and shows stored thumbnails; on release
	 * a changed time seeks and resumes unless editing or stopped.
	 */
	private void PrepareTimerBarPanel() {
		llPbControllerContainer = (LinearLayout) findViewById(R.id.llPbControllerContainer);
		rlPbController = (RelativeLayout) findViewById(R.id.rlPbController);
		rlControllerSwitchContainer = (RelativeLayout) findViewById(R.id.rlControllerSwitchContainer);
		
		imgPbControllerSwitch = (ImageView) findViewById(R.id.imgPbControllerSwitch);
		imgPbControllerSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (portrait_mode) {
					ShowLandPan();
				}
				else {
					if (rlPbController.getVisibility() == View.VISIBLE) {
						HideLandPan(true);
					}
					else {
						ShowLandPan();
					}
				}
				
			}
		});
		// The heights are measured after layout, using the views found just above.
		detectHeight();
		ivPbViewRewind = (ImageView) findViewById(R.id.ivPbViewRewind);
		ivPbViewRewind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PB_Rewind();				
			}
		});
		ivPbViewRewind.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				PB_Rewind_Long();
				// Returning false lets the click fire on release, which ends the stepping thread.
				return false;
			}
		});
		ivPbViewPause = (ImageView) findViewById(R.id.ivPbViewPause);
		ivPbViewPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PB_Pause();
			}
		});
		ivPbViewPlay = (ImageView) findViewById(R.id.ivPbViewPlay);
		ivPbViewPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PB_Play(false);
			}
		});
		ivPbViewFast = (ImageView) findViewById(R.id.ivPbViewFast);
		ivPbViewFast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PB_Fast();
			}
		});
		ivPbViewFast.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				PB_Fast_Long();
				return false;
			}
		});
		//ivPbViewPause and ivPbViewPlay are disabled at init
		setPlayStatusBtnEnable(false);
		
		//ivEvEnableBtn
		ivEvEnableBtn = (ImageView) findViewById(R.id.ivEvEnableBtn);
		ivEvEnableBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SetEditVideoEn();
			}
		});
		ivEvEnableBtn.setVisibility(View.GONE);
		//ivEvTranscodeBtn
		ivEvTranscodeBtn = (ImageView) findViewById(R.id.ivEvTranscodeBtn);
		ivEvTranscodeBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				EditVideoOkToTranscode();
			}
		});
		ivEvTranscodeBtn.setVisibility(View.GONE);
		
		////Progress
		if (!IsFilePlayback) {
			//ivDownPercentProgress
			ivDownPercentProgress = (ImageView) findViewById(R.id.ivDownPercentProgress);
			//tvDownPercent
			tvDownPercent = (TextView) findViewById(R.id.tvDownPercent);
			// Only downloads set up the percentage ring.
			newDownPercent();
		}
		
		
		
		////Callback init
		callback = new CaldroidSelectorCallback() {
			
			@Override
			public void selectTimeChange(Calendar date) {
				// Playback pauses during the drag so the thumbnail stays on screen; the bottom
				// controls are hidden until release.
				TouchingBarFlag = true;
				if (IsPaused == false) {
					PB_Pause();
				}
				showThumbView(date);
				if (!portrait_mode) {
					rlControllerSwitchContainer.setVisibility(View.GONE);
				}
				rlPbBottomBtnController.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void selectTimeEnd(Calendar date) {
				TouchingBarFlag = false;
				long unixtime = date.getTimeInMillis() / 1000;
				String tmpPlayTime = PelmetraLib.getTimeFrom1970SecsReal(unixtime);
				// Seeks only when the time changed and is valid; in edit mode or when stopped it
				// does not resume.
				if (!PlayTime.equals(tmpPlayTime) && !tmpPlayTime.equals("")) {
					PlayTime = tmpPlayTime;
					showPlayTimeView(false);
					if (!isEditVideo && !IsStop) {
						PB_Play(false);
					}
				}
				if (!portrait_mode) {
					rlControllerSwitchContainer.setVisibility(View.VISIBLE);
				}
				rlPbBottomBtnController.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void showEditVideoRange(Calendar Start, Calendar End, Calendar date) {
				// Shows the range as mm:ss ~ mm:ss with its length: 12:00:10 to 12:01:25 gives
				// "00:10 ~ 01:25  (1m 15s)".
				if ((tvEditVideoRange != null) && (Start != null) && (End != null)) {
					int StartMin = Start.get(Calendar.MINUTE);
					int StartSec = Start.get(Calendar.SECOND);
					int EndMin = End.get(Calendar.MINUTE);
					int EndSec = End.get(Calendar.SECOND);
					// SecDiff holds seconds, not milliseconds. For example, 75 gives "1m 15"
					// and then "(1m 15s)"; 45 gives "(45s)".
					long SecDiff = (End.getTimeInMillis() - Start.getTimeInMillis()) / 1000;
					String strSec = "";
					if (SecDiff > 59) {
						strSec = "" + SecDiff/60 + "m ";
						SecDiff = SecDiff%60;
					}
					strSec += SecDiff;
					String strRange = String.format("%02d:%02d ~ %02d:%02d", StartMin, StartSec, EndMin, EndSec);
					strRange += "  (" + strSec + "s)";
					tvEditVideoRange.setText(strRange);
					if (date != null) {
						showThumbView(date);
					}
					if (!portrait_mode) {
						rlControllerSwitchContainer.setVisibility(View.GONE);
					}
				}					
			}
			
			@Override
			public void showEditVideoRangeEnd() {
				showPlayTimeView(true);
				if (!portrait_mode) {
					rlControllerSwitchContainer.setVisibility(View.VISIBLE);
				}
			}
		};
		setTimeSelectorCallback(callback);
	}

	/**
	 * Builds a fresh ring bitmap for each download, so old arcs vanish: an sc(60) square, a circle
	 * of radius sc(29) centred at sc(30), and an arc box inset by sc(4). At scale 2 that is 120 px
	 * with radius 58.
	 */
	private void newDownPercent() {
		ivDownPercentProgress.setVisibility(View.VISIBLE);
		bmpDownPercent = Bitmap.createBitmap(sc(60),
				sc(60), Bitmap.Config.ARGB_8888);
		canvasDownPercent = new Canvas(bmpDownPercent);
		paintDownPercent = new Paint();
		paintDownPercent.setAntiAlias(true);
		paintDownPercent.setStrokeWidth(2);
		paintDownPercent.setStyle(Paint.Style.STROKE);
		// The border and the arc share one colour; only the stroke width differs.
		paintDownPercent.setColor(0xFF353432); // circle border color
		canvasDownPercent.drawCircle(sc(30), sc(30),
				sc(29), paintDownPercent);

		paintDownPercent.setColor(0xFF353432); // arc line color
		paintDownPercent.setStrokeWidth(sc(4));
		rectDownPercent = new RectF(sc(4), sc(4),
				sc(56), sc(56));
		canvasDownPercent.drawArc(rectDownPercent, 270, 0, false, paintDownPercent);
		ivDownPercentProgress.setImageBitmap(bmpDownPercent);

		tvDownPercent.setText("0");
		tvDownPercent.setBackgroundResource(0);
		tvDownPercent.setVisibility(View.VISIBLE);
		m_DownloadPercent = 0;
	}

	/**
	 * Tears the failed instance down and starts again; the HD retry posts it after one second.
	 */
	Handler retryStartPBTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LOG("retryStartPBTaskHandler...");
			DownloadFailedToPBDestroy();
			StartPBLib();
		}
	};

	/**
	 * Returns the decoded thumbnail, or a watermarked copy when the playback watermark is on; null
	 * when decoding fails.
	 */
	private Bitmap getPbWatermarkedThumb(String path) {
		Bitmap ret_bmp = null;
		try {
			ret_bmp = BitmapFactory.decodeFile(path);
			if (ret_bmp != null && o != null
					&& o.isWatermarkFlag && o.isWatermarkPbFlag) {
				Bitmap wmBmp = PelmetraLib.applyWatermarkCopy(ret_bmp,
						o.watermarkBitmap,
						o.watermarkBitmap != null, true);
				if (wmBmp != null) {
					ret_bmp = wmBmp;
				}
			}
		} catch (Exception ex) {

		}
		return ret_bmp;
	}

	/**
	 * Looks up the stored thumbnail for that second and shows it; portrait uses FIT_CENTER, and
	 * landscape FIT_XY in fit mode.
	 */
	private void showThumbView(Calendar seekTime) {
		String thumbPath = VideoThumbData
				.getVideoThumbPath((int) (seekTime.getTimeInMillis() / 1000));
		if (thumbPath != null && !thumbPath.isEmpty()
				&& new File(thumbPath).exists()) {
			TmpThumbPath = thumbPath;
			ivPlaybackView.setImageBitmap(getPbWatermarkedThumb(thumbPath));
			ivPlaybackView.setScaleType(portrait_mode == true ? 
					ScaleType.FIT_CENTER 
					:LandScaleFitFlag == true? 
					ScaleType.FIT_XY : ScaleType.FIT_CENTER);
		}
	}

	/**
	 * false seeks to PlayTime and lets the next frame reset the scaling; true restores the current
	 * frame and its scaling.
	 */
	private void showPlayTimeView(boolean showBitmap) {
		if (!showBitmap) {
			updateViewScaleType = true;
			setSeekTime();
		} else {
			ivPlaybackView.setImageBitmap(m_bmp);
			ivPlaybackView.setScaleType(portrait_mode == true ? 
					ScaleType.MATRIX
					:LandScaleFitFlag == true? 
					ScaleType.MATRIX : ScaleType.FIT_CENTER);
			checkZoom(false);
		}
	}

	/**
	 * Entering edit mode pauses and locks the play controls; leaving it resumes and unlocks them.
	 */
	private void SetEditVideoEn() {
		toggleEditVideoBar();
		if (isEditVideo) {
			PB_Pause();
			ivEvEnableBtn.setImageResource(R.drawable.pbv_edit_video_on);
			ivEvTranscodeBtn.setVisibility(View.VISIBLE);
			tvEditVideoRange.setVisibility(View.VISIBLE);
			setPlayStatusBtnEnable(false);
			ivReplay.setVisibility(View.GONE);
		} else {
			PB_Play(false);
			ivEvEnableBtn.setImageResource(R.drawable.pbv_edit_video_off);
			ivEvTranscodeBtn.setVisibility(View.GONE);
			tvEditVideoRange.setVisibility(View.GONE);
			setPlayStatusBtnEnable(true);
		}
	}
	private void setPlayStatusBtnEnable(boolean enable) {
		ivPbViewRewind.setEnabled(enable);
		ivPbViewPlay.setEnabled(enable);
		ivPbViewPause.setEnabled(enable);
		ivPbViewFast.setEnabled(enable);
	}

	/**
	 * The chosen item is matched by its text; cancel does nothing, and any export pauses a playing
	 * session first.
	 */
	private void EditVideoOkToTranscode(){
		final String[] ListStr = { getString(R.string.media),
				getString(R.string.device), getString(R.string.Email),
				getString(R.string.other_app), getString(R.string.cancel) };

		PelmetraLib
				.NewAlertDialogBuilder(this)
				.setTitle(R.string.backupt)
				.setItems(ListStr, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// export method: 4 album, 1 device, 2 e-mail, 3 other app, 0 none
						if (ListStr[which].equals(getString(R.string.media))) {
							EXP_INDEX = 4;
						} else if (ListStr[which]
								.equals(getString(R.string.device))) {
							EXP_INDEX = 1;
						} else if (ListStr[which]
								.equals(getString(R.string.Email))) {
							EXP_INDEX = 2;

						} else if (ListStr[which]
								.equals(getString(R.string.other_app))) {
							EXP_INDEX = 3;
						} else {
							EXP_INDEX = 0;
						}
						if (EXP_INDEX != 0) {
							if (IsPaused == false && IsStop == false) {
								PB_Pause();
							}
							PB_SetToMp4Export();
						}
					}
				}).show();
	}

	/**
	 * Sends PlayTime as ExactSeekTime. A download that has not loaded yet (bDVRLoadPercent of 0 or
	 * less) ignores the seek, and a stopped session resumes in its last direction, with 255
	 * playing forward.
	 */
	private void setSeekTime() {
		if (Inited && mPBLib != null) {

			if (IsFilePlayback == false && mPBLib.bDVRLoadPercent <= 0) {
				return;
			}
			// A seek before the first frame is only logged and still sent.
			if (firstDrawFlag) {
				Log.e("AAA", "seek time =" + PlayTime
						+ " no first draw so need return!!!");
			}
			tvPlaybackTime.setText(PlayTime);
			mPBLib.ExactSeekTime = PlayTime;
			// extra command 6: seek to ExactSeekTime
			if (IsFilePlayback == true) {
				nRet = mPBLib.AVCPB_ExtraControl(Channel, 6, 0);
			} else {
				nRet = mPBLib.AVCPB_DL_ExtraControl(Channel, 6, 0);
			}

			// When stopped, PB_Fast and PB_Rewind run their speed branch and keep the last speed.
			if (IsStop) {
				if (PlayDirection == 0) {
					PB_Fast();
				} else if (PlayDirection == 1) {
					PB_Rewind();
				} else {
					PB_Play(true);
				}
			}
			Log.i(TAG, "seek time =" + PlayTime + "  ==> " + nRet);
		}
	}

	

	/**
	 * Scales a base size by PelmetraLib.scale, rounding half up. With scale 1.5, sc(29) = (int)(43.5
	 * + 0.5) = 44. On an exception it returns the unscaled size.
	 */
	private int sc(int size) {
		int ret_size = size;
		try {
			ret_size = (int) (size * PelmetraLib.scale + 0.5f);
		} catch (Exception ex) {
		}
		return ret_size;
	}

	/**
	 * Scrolls the time bar to PlayTime.
	 */
	private void ScrollToPlayTime() {
		setScrollToTime(PelmetraLib.getCalendar(PlayTime));
	}

	
	/**
	 * Releases the library and resets the per-run state. File playback is stopped first; a thread
	 * removes the job, waits one second at a time until the library reports no threads, then
	 * deinitialises and clears mPBLib. A screen that is not finishing restarts through
	 * StartPBLibHandler, otherwise the NATT link may be closed; audio and the frame are dropped at
	 * once on the calling thread.
	 */
	private void PBDestroy() {
		try {
			LOG("PBDestroy()  Inited=" + Inited);
			LOG(TypeDefine.LL.V, "PBDestroy....");
			

			if ((Inited == true) && (mPBLib != null) && (PbLibReleasing== false)) {
					LOG("go stop()  Channel="+Channel);
					if (IsFilePlayback == true)
						mPBLib.AVCPB_Stop(Channel);						
					
					PbLibReleasing = true;
					new Thread(new Runnable() {
						public void run() {
							try	{
								mPBLib.AVCPB_Remove();
								while (mPBLib.AVCPB_QueryThreadCount() > 0) {
									Thread.sleep(1000);
								}						
								
								mPBLib.PB_Deinit();
								mPBLib.PB_DestroyHwDecode();
								mPBLib = null;
								Inited = false;						
								PbLibReleased = true;
								
								// This restart is what RePlay and channel changes rely on.
								if(isFinished == false) {
									StartPBLibHandler.sendEmptyMessage(0);
								}
								else if(closeNATTFlag && o!=null
										&& (o.IsCloud || o.IsQRCode)
										&& o.LoginMethod == 3) {
									CloseNattConn();
								}
							} catch(Exception ex){
								ex.printStackTrace();
							} finally{
								PbLibReleasing = false;
							}
							LOG("PB_Deinit done............");
						}
					}).start();												
			}
			
			firstDrawFlag = true;
			PlayAudioFlag = false;

			if (mLiveAudio != null) {
				mLiveAudio.release();
				LOG(TypeDefine.LL.V, "mLiveAudio.release();");
			}
			AudioOn = false;

			if (ivPBAudio != null)
				ivPBAudio.setImageResource(R.drawable.audio_off);

			AudioByteBuf = null;

			m_bmp = null;
			LOG(TypeDefine.LL.V, "PBDestroy....End");
		} catch (Exception ex) {
			PelmetraLib.ELog(PlaybackDownload.this, "PBDestroy()", ex);
		}
	}

	public static boolean isDoFinish() {
		return isDoFinishFlag;
	}

	public static void setDoFinish(boolean isDoFinishFlag) {
		PlaybackDownload.isDoFinishFlag = isDoFinishFlag;
	}

	/**
	 * Static close for callers outside this screen; activity is null once finish() has run.
	 */
	public static void GoActivityFinish() {
		activity.finish();
	}

	public void GoFinish() {
		finish();
	}

	/**
	 * isFinished is set before PBDestroy, so its release thread closes the link instead of
	 * restarting playback.
	 */
	@Override
	public void finish() {
		super.finish();

		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG,"PlaybackDownload finish...");
		activity = null;
		setDoFinish(true);
		isFinished = true;
		PBDestroy();
		PollStreamingFlag = false;

		PelmetraLib.TranslateAnimation(this, false);
	}

	/**
	 * Ignored while the start path is still being chosen.
	 */
	@Override
	public void onBackPressed() {

		if (isPrepareLoading) {
			return;
		}
		GoFinish();
	}

	/**
	 * The hardware-decode callbacks do nothing here, and getSurfaceView returns null.
	 */
	public void _UpdateHWImage(int width, int height) {
	}

	public void _UpdatePlayMode() {
	}

	public void _HwDecodeFrameValid() {
	}

	
	public SurfaceView getSurfaceView() {
		return null;
	}
	
	/**
	 * Notification sessions become the push handler again on resume, once playback has started and
	 * unless opened from the push log.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LOG(TypeDefine.LL.V, "onResume()!!");
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG,"PlaybackDownload onResume...");		
				
		if (FromPushNotifyFlag && isPbStarted && IsLoadFromPushLog == false) {
			PelmetraLib.canHandlePushActivity = this;
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			mHomeWatcher.startWatch();
		}
	}

	/**
	 * Stops being the push handler and stops home watching while in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG,"PlaybackDownload onPause...");
		
		if (PelmetraLib.canHandlePushActivity == this) {
			PelmetraLib.canHandlePushActivity = null;
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			mHomeWatcher.stopWatch();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG,"PlaybackDownload onStop...");
	}

	/**
	 * A NATT relay retry restarts this screen with the same static settings; otherwise the
	 * push-list flag is cleared.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG("PlaybackDownload onDestroy()!!");
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG,"PlaybackDownload onDestroy...");
		
		if (RetryNattRelay) {
			VideoIpPort = srcUri;
			startActivity(new Intent(this, PlaybackDownload.class));
		} else {
			FromPushStartListFlag = false;
		}
	}

	/**
	 * Creates an indeterminate, non-cancellable dialog on demand; hiding dismisses it and drops
	 * the object.
	 */
	private void showLoadingDialog(boolean show) {
		if (show) {
			if (loadingDialog == null) {
				loadingDialog = PelmetraLib.NewProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.loading));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setCancelable(false);
				loadingDialog.setCanceledOnTouchOutside(false);
			}
			loadingDialog.show();
		} else {
			if (loadingDialog != null) {
				try {
					loadingDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
				loadingDialog = null;
			}
		}
	}

	/**
	 * Immediate teardown without the thread wait PBDestroy uses. For cloud or QR devices with
	 * login method 3 it also closes the NATT link and, outside notification sessions, tells the
	 * list that the link is gone.
	 */
	private void DownloadFailedToPBDestroy() {
		LOG(TypeDefine.LL.D, "DownloadFailedToPBDestroy()");
		mPBLib.PB_Deinit();
		mPBLib = null;
		PbLibReleased = true;
		Inited = false;
		if (o != null && (o.IsCloud || o.IsQRCode) && o.LoginMethod == 3) {
			CloseNattConn();
			if (!FromPushNotifyFlag) {
				PlaybackList.isLiveOONATTConnected = false;
			}
		}
	}

	/**
	 * Waits 1 s on a worker thread, then lets the main thread tear down and restart.
	 */
	private void retryStartPBTask() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
					retryStartPBTaskHandler.sendEmptyMessage(0);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Fetches device credentials from the cloud account service with the stored cloud user name
	 * and password and the device uuid. A reply whose first line is 0 supplies the new user name
	 * and password and restarts; anything else shows the download failure.
	 */
	private class CloudGetDevAccTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			try {
				String uriAPI = "https://pay.example/cgi-bin/pay.cgi?action=get_device_account&account_id=" + URLEncoder.encode(PelmetraLib.pref_cloud_username, "UTF-8");
				String password = URLEncoder.encode(PelmetraLib.pref_cloud_password, "UTF-8");
				uriAPI += "&password=" + password;
				uriAPI += "&UUID=" + o.co.uuid;
				// The password is masked before the request is logged.
				LOG(LL.V, "CloudGetDevAccTask uriAPI=" + uriAPI.replace(
						"&password=" + password, "&password=***"));
				return PelmetraLib.GetHttpsResponse(uriAPI);
			} catch (Exception ex) {
				PelmetraLib.ELog(PlaybackDownload.this, "CloudGetDevAccTask doInBackground()", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String strResult) {
			try {
				LOG(LL.I, "CloudGetDevAccTask strResult= " + strResult);
				if (strResult != null && strResult.split("\n")[0].equals("0")) {
					o.Username = PelmetraLib.getCgiVal(strResult, "user_name=");
					o.Password = PelmetraLib.getCgiVal(strResult, "user_password=");
					o.LoginAuth = Base64Coder.encodeString(
							o.Username + ":" + o.Password);
					StartPBLib();
					return;
				}
			} catch (Exception ex) {
				PelmetraLib.ELog(PlaybackDownload.this, "CloudGetDevAccTask onPostExecute()", ex);
			}
			showErrToastHandler.sendEmptyMessage(R.string.downFail);
		}

	}

    /**
     * doInBackground only starts a separate thread and returns. That thread waits 1 s, then checks
     * once per second for a forced close and for the NATT relay condition; after five matching
     * polls it sets RetryNattRelay and finishes, and onDestroy restarts the screen.
     */
    private class PollStreamingTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... uri) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        PollStreamingFlag = true;
                        LOG("Start polling... PBDownload");

                        int nNattWaitCnt = 5;
                        while (PollStreamingFlag) {

                            LOG("polling... PlaybackDownload");
                            if (ForceDestroyFromPush) {
                                ForceDestroyFromPush = false;
                                LOG(TypeDefine.LL.W, "polling... PlaybackDownload force close!!!");
                                GoFinish();
                                break;
                            }
                            if (o.IsCloud && FromPushNotifyFlag && NATT_EN &&
                                    o.NATT_CONNECT_OK_TYPE == 48 && !RetryNattRelay &&
                                    firstDrawFlag) {
                                LOG("PB type: " + o.NATT_CONNECT_OK_TYPE +
                                        ", nNattWaitCnt = " + nNattWaitCnt);
                                // Five matching polls means about five seconds without a drawn
                                // frame.
                                if (--nNattWaitCnt == 0) {
                                    LOG(TypeDefine.LL.E, "Oh!!! re-NATT to Relay NATT...");
                                    PollStreamingFlag = false;
                                    RetryNattRelay = true;

                                    GoFinish();
                                    break;
                                }
                            }

                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        LOG(TypeDefine.LL.E, e.getMessage());
                    }

                    PelmetraLib.LOGBYGRACE(TypeDefine.LL.I, GRACE_LOG_TAG, "PollStreamingTask finish...");
                }
            });
            t.start();

            return null;
        }
    }

    /**
     * onPreExecute runs on the main thread and configures the library only when none exists.
     * doInBackground requests Login.cgi and stores the reply, and onPostExecute adds the download
     * or the file, or reports the failure.
     */
    private class StartPBTask extends AsyncTask<Integer, Integer, String> {
        int nResult = 0;
        boolean isIPCSdCard = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isPrepareLoading = false;

            if (!Inited && mPBLib == null) {
                PelmetraLib.LOGBYGRACE(TypeDefine.LL.I, GRACE_LOG_TAG, "PlaybackDownload StartPBTask onPreExecute...");
                mPBLib = new PBJNILib(mContext, 3);

                mPBLib.bKeepFile = 0;  //0: default, 1: save as local backup file.
                mPBLib.bDebugSwitch = PelmetraLib.showLibDebug();
                // Both HD flags select a fixed preferred size; otherwise the device's download
                // resolution is used.
                if (isSupportHDFlag && isHDActiveFlag) {
                    mPBLib.nPreferredDLResW = 2592;
                    mPBLib.nPreferredDLResH = 1944;
                }
                else {
                    mPBLib.nPreferredDLResW = o.PbDownResWidth;
                    mPBLib.nPreferredDLResH = o.PbDownResHeight;
                }

                LOG("mPBLib.nPreferredDLResW = " + mPBLib.nPreferredDLResW);
                LOG("mPBLib.nPreferredDLResH = " + mPBLib.nPreferredDLResH);

                mPBLib.CPUCoreCount = PelmetraLib.getNumCores();

                nResult = mPBLib.PB_Init();

                Inited = (nResult == 1);
                PbLibReleased = false;

                initStatus();

                PelmetraLib.deleteBackupAVCFile(mContext);

                if (!IsFilePlayback) {
                    Channel = 101;
                    mPBLib.dwHDDLimitSize = 5;
                    mPBLib.nOutputRegionWidth = 0;
                    mPBLib.nOutputRegionHeight = 0;

                    mPBLib.bKeepFile = 1;

                    // Slashes and colons are removed from StartTime and spaces become underscores.
                    // The file name is then prefix_VideoChannel_<getOneStr(nDirNum)>.avc.
                    String prefix = StartTime.replace("/", "").replace(":", "").replace(" ", "_");
                    int nDirNum = chkEagleEyesBackupDir(prefix);
                    // -1 aborts before any connection field is set, and cancels the task so no
                    // download is added. mPBLib stays created, so a later run skips this setup.
                    if (nDirNum == -1) {
                        cancel(false);
                        GoFinish();
                        return;
                    }

                    prefix = prefix + "_" + VideoChannel + "_" + PelmetraLib.getOneStr(nDirNum);
                    prefix += ".avc";

                    String strFolderPath = PelmetraLib.getFolderPath(mContext, "action=backup");

                    DownloadFilename = strFolderPath + "/" + prefix;

                    LOG(TypeDefine.LL.W, "bKeepFile=1, DownloadFilename=" + DownloadFilename);
                    mPBLib.chDownloadFilename = DownloadFilename;

                    mPBLib.chUsername = o.Username;

                    mPBLib.chPassword = o.Password;

                    mPBLib.chIPaddress = o.IP;

                    mPBLib.wPort = Integer.parseInt(o.Port);

                    mPBLib.chStartDateTime = StartTime;

                    mPBLib.chEndDateTime = EndTime;

                    mPBLib.bChannel = 1;
                    mPBLib.chTargetSubChannelString = VideoChannel + "";
                    mPBLib.bHDDNum = 255;

                    LOG(TypeDefine.LL.V, "VideoUser" + "=" + o.Username);
                    LOG(TypeDefine.LL.V, "VideoPass" + "=" + "******");
                    LOG(TypeDefine.LL.V, "VideoIp" + "=" + o.IP + ", mPBLib.chIPaddress=" + mPBLib.chIPaddress);
                    LOG(TypeDefine.LL.V, "VideoPort" + "=" + o.Port + ", mPBLib.wPort=" + mPBLib.wPort);
                    LOG(TypeDefine.LL.V, "StartTime" + "=" + StartTime + ", mPBLib.chStartDateTime=" + mPBLib.chStartDateTime);
                    LOG(TypeDefine.LL.V, "EndTime" + "=" + EndTime + ", mPBLib.chEndDateTime=" + mPBLib.chEndDateTime);
                    LOG(TypeDefine.LL.V, "VideoChannel" + "=" + VideoChannel);
                    LOG(TypeDefine.LL.D, "mPBLib.chTargetSubChannelString=" + mPBLib.chTargetSubChannelString);
                } else {
                    Channel = 1;
                    mPBLib.chDownloadFilename = FilePlaybackPath;
                    mPBLib.nOutputRegionWidth = 0;
                    mPBLib.nOutputRegionHeight = 0;
                    mPBLib.bkeepAspectRatio = 1;
                    LOG("from File Playback, DownloadFilename=" + FilePlaybackPath);
                }
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            GetThumbnail();
            String strResult = null;
            try {
                String uri = "http://" + o.URI + "/Login.cgi?Oemname=PelmetraDVR";

                // Reset so a code left from an earlier request cannot pass as success.
                o.iCGIRetCode = -1;
                strResult = PelmetraLib.GetHttpResponseUTF8(uri, o.LoginAuth, o);
                if (o.iCGIRetCode == 200) {
                    mPBLib.LoginCGIResponse = strResult;

                    // The channel count from the reply replaces o.VideoChNum when present.
                    String val = PelmetraLib.getCgiValWithDefault(strResult, "Video-NbrOfSources=", "");
                    if (!val.equals("")) {
                        o.VideoChNum = Integer.parseInt(val, 10);
                    }

                    o = LiveCacheInfoPrepare.PrepareLoginCgiInfo(o, strResult);

                    // IP cameras report whether they have an SD card; a notification session for
                    // one without a card goes to live view instead.
                    if (o.IsIPCam) {
                        val = PelmetraLib.getCgiValWithDefault(strResult, "SD-Card=", "");
                        isIPCSdCard = val.equals("YES");
                    }
                } else {
                    mPBLib.LoginCGIResponse = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The library may have been released while the request ran.
            if (mPBLib == null)
                return;

            // An empty stored reply means the login request did not return 200: tear down, show
            // the placeholder, and close the screen on OK.
            if (mPBLib.LoginCGIResponse.length() <= 0) {
                DownloadFailedToPBDestroy();
                hideLoading(true);
                ivPlaybackView.setImageResource(R.drawable.pictures_no);
                ivPlaybackView.setScaleType(ImageView.ScaleType.CENTER);
                ivReplay.setVisibility(View.VISIBLE);
                PelmetraLib.NewAlertDialogBuilder(mContext)
                        .setTitle(R.string.alert)
                        .setMessage(R.string.downFail)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GoFinish();
                            }
                        }).show();
            } else {
                if (FromPushNotifyFlag && !IsLoadFromPushLog && o.IsIPCam && !isIPCSdCard) {
                    PushGoLive();
                } else {
                    if (!IsFilePlayback) {
                        nResult = mPBLib.AVCPB_DL_Add(Channel);
                    } else {
                        nResult = mPBLib.AVCPB_Add(Channel);
                    }

                    if (nResult == 1) {
                        ClearBadgeNumber();
                        RetryNattRelay = false;

                        // Channel titles are fetched once, when the first title is still missing.
                        if (!getCHTitleTaskRun)
                            if (o.ChannelTitle[1] == null) {
                                getCHTitleTaskRun = true;
                                PelmetraLib.executeAsyncTask(new GetChannelTitleTask(), 0);
                            }
                    } else {
                        DownloadFailedToPBDestroy();
                        RetryNattRelay = false;
                        if (nResult == -16) {
                            showDownloadFailed(R.string.noRecData);
                        } else if (nResult == -18) {
                            Log.w("GGG", "StartPBLib() -18 o.NATT_EN=" + o.NATT_EN +
                                    ", o.IsQRCode=" + o.IsQRCode);
                            showDownloadFailed(R.string.downFail);
                        } else if (nResult == -2 && o.IsCloud && Cloud401TryFlag) {
                            Cloud401TryFlag = false;
                            cloudGetDevAccTask = new CloudGetDevAccTask();
                            PelmetraLib.executeAsyncTask(cloudGetDevAccTask, 0);
                        } else if (nResult == -9) {
                            showDownloadFailed(R.string.errInvalidUserLevel);
                        } else {
                            showDownloadFailed(R.string.downFail);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the device which channels are IP channels and keeps one flag per channel: a reply line
     * Capability.Video.SourceType.CH2=IP sets IsNvrCh[1]. IsHybridGotCapability is set even when
     * the request fails, so no retry follows.
     */
    private class CapabilityTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            isCapCgiRun = true;
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                String uri = "http://" + o.URI + "/cgi-bin/nobody/Capability.cgi?action=get";
                uri = uri + "&remote=2";
                uri = uri + "&channel=" + PelmetraLib.GetChannelSpaceStr(o.VideoChNum);

                return PelmetraLib.GetHttpResponseQuick(uri, o.LoginAuth, o);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String strResult) {
            isCapCgiRun = false;
            if (strResult != null && o.IsHybrid) {
                o.IsNvrCh = new boolean[o.VideoChNum];
                String prefix, val;
                for (int i = 0; i < o.VideoChNum; i++) {
                    prefix = "Capability.Video.SourceType.CH" + (i + 1) + "=";
                    val = PelmetraLib.getCgiVal(strResult, prefix);
                    if (val.equals("IP"))
                        o.IsNvrCh[i] = true;
                    else
                        o.IsNvrCh[i] = false;
                }
            }
            o.IsHybridGotCapability = true;

            return;
        }
    }

    /**
     * params are the preview image id, the snapshot query and the request tag. A reply containing
     * ERROR: is shown as the placeholder, and results with a stale tag are dropped.
     */
    private class SnapTask extends AsyncTask<String, Integer, byte[]> {
        int iv = 0;
        int key = 0;

        @Override
        protected byte[] doInBackground(String... params) {
            try {
                iv = Integer.parseInt(params[0], 10);
                String f = "http://" + o.URI + "/cgi-bin/guest/Video.cgi?media=JPEG" + params[1];

                key = Integer.parseInt(params[2], 10);

                return PelmetraLib.GetHttpBitmap(f, o.LoginAuth);
            } catch (Exception e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(byte[] result) {
            try {
                if (key == sKey) {
                    Bitmap bmp = null;

                    if (result != null) {
                        String resStr = PelmetraLib.ByteToString(result);
                        if (resStr.indexOf("ERROR:") == -1) {
                            bmp = BitmapFactory.decodeByteArray(result, 0, result.length);
                        }
                    }

                    showPreview(iv, bmp);
                }
            } catch (Exception e) {
                LOG(TypeDefine.LL.E, "e=" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Guest logins skip the request. The titles go into a one-based array of VideoChNum+1 entries
     * and are saved, and the channel title label is refreshed.
     */
    private class GetChannelTitleTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // HTTP request
            if (o.GuestFlag)
                return null;

            String uriAPI = "http://" + o.URI + "/cgi-bin/user/Config.cgi" + "?action=get" + "&category=DVR.Camera.*";

            LOG(TypeDefine.LL.V, "GetChannelTitleTask uriAPI=>" + uriAPI);

            return PelmetraLib.GetHttpResponse(uriAPI, o.LoginAuth, o);
        }

        @Override
        protected void onPostExecute(String strResult) {
            LOG(TypeDefine.LL.I, "GetChannelTitleTask strResult=>" + strResult);
            getCHTitleTaskRun = false;

            if (strResult != null && !PelmetraLib.isErrNoToast(strResult)) {
                o.ChannelTitle = new String[o.VideoChNum + 1];
                for (int ci = 1; ci <= o.VideoChNum; ci++) {
                    o.ChannelTitle[ci] = PelmetraLib.getCgiVal(strResult, "DVR.Camera.CH" + ci + ".Title=");
                }
                PelmetraLib.updateChannelTitlePref(mContext, o);

                tvChannelTitle.setText(PelmetraLib.GetChTitle(o, true, VideoChannel));
            }
        }
    }
}
