package com.pelmetra.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.pelmetra.NATT.NATTJNILib;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.DeviceList;
import com.pelmetra.avtechdvr.LiveAudio;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;
import com.pelmetra.main.TryLogin;
import com.pelmetra.widget.HomeWatcher;
import java.nio.ByteBuffer;

import push.plus.pelmetra.com.PBJNILib;

public class PlaybackDownload extends PlaybackDownloadBase implements TypeDefine {
	private HomeWatcher mHomeWatcher;
	private Context mContext;

	public  static boolean RetryNattRelay = false;
	public  static boolean IsLoadFromPushDialog = false;
	public  static boolean IsLoadFromPushLog = false;
	public  static boolean ForceDestroyFromPush = false;
	public  static boolean FromPushStartListFlag = false;
	public  static boolean FromPushNotifyFlag = false;
	public  static boolean PbLibReleased = true;
	public  static boolean PbLibReleasing = false;
	public  static boolean isCapCgiRun = false;
	public  static boolean getCHTitleTaskRun = false;
	public  static boolean isLiveOONATTConnected = false;
	public  static boolean isPrepareLoading = false;
	public  static boolean IsFilePlayback = false;
	public  static boolean CleaBadgeNumberFlag = false;
	public  static int VideoChannel = 0;
	public  static int SelectedIndex = 0;
	public  static String FilePlaybackPath;
	public  static String StartTime;
	public  static String EndTime;
	public static LiveOO o;
	static Activity activity;
	static boolean isDoFinishFlag = true;
	private NATTJNILib mNATT;
	private PBJNILib mPBLib;
	private LiveAudio mLiveAudio;
	private static TryLogin mTryLogin;
	private ImageView ivPlaybackView;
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
	private int nRet;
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
	private int m_DownloadPercent;
	private String m_realPlayTime;
	
	private ImageView ivEvEnableBtn,ivEvTranscodeBtn;
	private TextView tvEditVideoRange;
	/**
	 * These are values of mode. They overlap FADE_OUT and SHOW_PAN, which are message codes for
	 * poHandler, so the two sets must not be mixed.
	 */
	private static final int DRAG = 1;
	private static final int NONE = 0;
	private static final int ZOOM = 2;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PAN = 2;
	private int EXP_INDEX = 0;

	
	private boolean IsH264 = true;
	private String TAG = "KKK";
	private Matrix matrix = new Matrix(); 
	private Matrix savedMatrix = new Matrix(); 
	private int mode = NONE; 
	private PointF prev = new PointF(); 
	private PointF mid = new PointF(); 
	private float dist = 1f;
	int H_HeaderBar,H_StatusBar,H_ScalePanel;
	int screenHeight = 0,screenWidth = 0;
	private int tmpVideoChannel; 
	private boolean portrait_mode = true;
	
	private boolean IsAnimating = false;	
	// ring buffer of pending audio frames
	private int audio_add_index = 0;
	private int audio_get_index = 0;
	/**
	 * -1 means no frame has been played yet, so there is no earlier slot to clear.
	 */
	private int audio_old_index = -1;
	private static final int AUDIO_QUEUE_SIZE = 6;
	/**
	 * Six slots filled at audio_add_index and drained by handlerPBAudio at audio_get_index; both
	 * indexes wrap modulo AUDIO_QUEUE_SIZE.
	 */
	private byte[][] AudioData = new byte[AUDIO_QUEUE_SIZE][];
	private ByteBuffer AudioByteBuf;
	private String[] ChNames;
	private int[] ChSelected;
	private int[] ChNums;
	private boolean PlayAudioFlag = false;
	private boolean canPbControllerAnimation = true;
	private boolean Inited = false;
	
	private boolean IsPaused = false;
	private boolean IsRewind = false;
	private boolean IsStop = false;
	private boolean LongClickFlag = false;
	private boolean AudioOn = false;
	private int PlaySpeed = 0;
	private int PlayDirection = 0xff;
	/**
	 * Two display bitmaps selected by pbDisplayIdx. The index is volatile so a change made on one
	 * thread is seen by others.
	 */
	private Bitmap []pbDisplayBmp = new Bitmap[2];
	private volatile int pbDisplayIdx = 0;
	private boolean watermarkBurned = false;
	private boolean firstDrawFlag = true;
	private boolean TouchingBarFlag = false;
	
	private boolean firstLandscape = true;
	
	private boolean IsNeedSave = false;
	private String DownloadFilename = "";
	private String TmpThumbPath = "";
	private boolean LandScaleFitFlag = true;
	private int m_Transcode = 0;
	private String s_TranscodeErr = "";	
	private boolean TryLoginFlag = true;	
	private boolean NATT_EN = false;
	
	private boolean Cloud401TryFlag = true;
	private CloudGetDevAccTask cloudGetDevAccTask;
	private boolean PollStreamingFlag = false;
	private Bitmap OemBitmap = null;
	private PollStreamingTask pollStreamingTask;
	private boolean OnLoadingFlag = true;
	private boolean updateViewScaleType = false;
	private String PlayTime = "";
	private int sKey = 0;
	private boolean tryNattReConn = true;
	private String GRACE_LOG_TAG = "grace_PlaybackDownload";
	private boolean IsH265 = true;
	private int DownloadPercentLimited = 30;
	private int imageWidth = 0,imageHeight = 0;
	private boolean IsCopyGestureBmp = false;
	private boolean IsZoomResetMid = false;
	private boolean canUpdateZoomBmp = false;
	private int yZoomOffset = 0;
	
	private boolean closeNATTFlag = false;
	private boolean bLoadLibInBackground = true;

	boolean isSupportHDFlag = false;
	boolean isHDActiveFlag = false;
	Handler StartPBLibHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// Code 0 starts StartPBTask directly. Any other code goes through StartPBLib, or first
			// through TryLogin for a cloud or QR device without a NATT connection.
			if(msg.what==0){
				isPbStarted = true;
				
				// The capability query runs only for hybrid devices that lack it and when no query
				// is already running.
				if(!isCapCgiRun && o.IsHybrid && !o.IsHybridGotCapability) PelmetraLib.executeAsyncTask(new CapabilityTask(), new Integer[]{0});
				
				new StartPBTask().execute(0);
			}else{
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
	
	Handler tryLoginHandler = new Handler(){
        public void handleMessage(Message msg) {
        	// Codes must arrive in order 0 to 3: cases 1 to 3 use the TryLogin that case 0
        	// creates.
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
	
	Handler StartDeviceListActivityHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			
			startActivity(new Intent(mContext, DeviceList.class));
			
            super.handleMessage(msg);
        }	
	};
	
	Handler myPBMessageHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			try{
				// Code 1 is success. Every other code is an error and ends with a failure dialog,
				// except the single cloud 401 retry.
				if(msg.what==1){
					ClearBadgeNumber();
					RetryNattRelay = false;
				}else{
					RetryNattRelay = false;
						
						if(msg.what==-16){
							showDownloadFailed(R.string.noRecData);
							// Early returns here skip super.handleMessage.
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
							// Cleared first so that a second 401 falls through to the generic
							// download failure.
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
	
	Handler showErrToastHandler = new Handler() {
		@Override
        public void handleMessage(Message msg){
			 hideLoading(true);
			 // msg.what is passed to showToast as the message resource.
			 PelmetraLib.showToast(PlaybackDownload.this, msg.what);
			 super.handleMessage(msg);
		}
	};

	
	/**
	 * Token for SHOW_PAN messages. Only a message whose arg1 equals the current value is acted on.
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
				
				if(!portrait_mode){
				llPbControllerContainer.setAlpha(0.85f);
				llPlaybackStatus.setAlpha(0.85f);
				
				imgPbControllerSwitch.setImageResource(R.drawable.bbar_arrow_down);
				
				// While canPbControllerAnimation is false, an animation is in progress and the
				// request is retried.
				if(canPbControllerAnimation){
					// Animate only when the controller is hidden, so a visible panel is not
					// animated in again.
					if(rlPbController.getVisibility() != View.VISIBLE){
						canPbControllerAnimation = false;
						llPlaybackStatus.setVisibility(View.VISIBLE);
						if(isEditVideo) tvEditVideoRange.setVisibility(View.VISIBLE);
						ShowLandPanWithAnimation(200);
					}
				}else{
					// animation still running: retry later
					Message msgShowPan = new Message();
					// 2 is SHOW_PAN, so the retry returns to this case every 300 ms until the
					// animation flag allows it.
					msgShowPan.what = 2;
					msgShowPan.arg1 = ++tmpShowPan;
					// A missing or non-Boolean obj is caught, and MediaDisplayed stays false.
					poHandler.sendMessageDelayed(msgShowPan,300);
					
				}
				
				}else{
					
					// In portrait the panel is shown at once, without animation, and fully opaque.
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
	
	private Handler handlerPBAudio = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A null slot at the read index means the queue is empty, and nothing is played.
			// Frames stay queued while PlayAudioFlag is false.
			if(PlayAudioFlag && AudioData[audio_get_index]!=null){
				// The slot of the frame played last time is cleared only now, so that frame stays
				// referenced for one more frame.
				if(audio_old_index!=-1) AudioData[audio_old_index] = null;
				audio_old_index = audio_get_index;
				// Wraps from 5 back to 0.
				audio_get_index = ( audio_get_index + 1 ) % AUDIO_QUEUE_SIZE;
				mLiveAudio.playAudio(AudioData[audio_old_index],msg.what);
			}
		}
	};


}
