package com.pelmetra.playback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.Base64Coder;
import com.pelmetra.avtechdvr.LiveAudio;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.PlaybackList;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;
import com.pelmetra.videothumb.VideoThumbData;
import com.pelmetra.widget.HomeWatcher;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Calendar;

import push.plus.pelmetra.com.PBJNILib;

public class PlaybackDownload extends PlaybackDownloadBase implements
		TypeDefine {

	public static boolean IsFilePlayback = false;
	public static boolean PbLibReleased = true;
	public static boolean PbLibReleasing = false;

	public static LiveOO o;

	private Bitmap bmpDownPercent;
	private Canvas canvasDownPercent;
	private Paint paintDownPercent;

	private RectF rectDownPercent;

	private ImageView ivDownPercentProgress, ivPBAudio, ivEvEnableBtn,ivEvTranscodeBtn;
	private TextView tvDownPercent;

	private PBJNILib mPBLib;
	static Activity activity;

	private LiveAudio mLiveAudio;
	private ProgressDialog loadingDialog;

	static boolean isDoFinishFlag = true;

	private Bitmap m_bmp;
	private ImageView ivPlaybackView, ivPbViewRewind, ivPbViewPause, ivPbViewPlay, ivPbViewFast,ivReplay;
	private TextView tvPlaybackTime,tvEditVideoRange;
	private String srcUri, VideoIpPort;

	private ByteBuffer AudioByteBuf;

	private int Channel,  nRet;
	private int m_DownloadPercent;
	public static boolean isLiveOONATTConnected = false;
	public static boolean isPrepareLoading = false;

	public static boolean IsLoadFromPushLog = false;
	public static boolean RetryNattRelay = false;
	private HomeWatcher mHomeWatcher; 

	public static boolean FromPushNotifyFlag;
	public static boolean FromPushStartListFlag;

	private boolean isFinished = false;
	private boolean isPbStarted = false;
	private int EXP_INDEX = 0;
	private String TAG = "KKK";
	private String GRACE_LOG_TAG = "grace_PlaybackDownload";

	private boolean portrait_mode = true;

	private boolean PlayAudioFlag = false;
	private boolean Inited = false;
	private boolean IsPaused = false;
	private boolean IsStop = false;
	private boolean AudioOn = false;
	/**
	 * 255 matches neither 0 nor 1, so the first resume after a seek plays forward.
	 */
	private int PlayDirection = 255;
	private boolean firstDrawFlag = true;
	private String TmpThumbPath = "";

	private boolean LandScaleFitFlag = true;
	private boolean PollStreamingFlag = false;

	private boolean updateViewScaleType = false;

	/**
	 * msg.what carries the string resource id of the toast text.
	 */
	Handler showErrToastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			hideLoading(true);
			PelmetraLib.showToast(PlaybackDownload.this, msg.what);
			super.handleMessage(msg);
		};

	};

	/**
	 * Builds the 60x60 download ring: a border circle of radius 29 centred at 30, and an arc box
	 * inset by 4 (52 wide). The arc starts at 270 degrees (top) with sweep 0, matching the reset
	 * percent of 0.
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
	 * Retries start from scratch: the current library is torn down before StartPBLib.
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
	 * Returns null when decoding fails or throws. The watermark is applied only when both flags
	 * are on, and the plain bitmap is kept if the copy is null.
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

	private void showThumbView(Calendar seekTime) {
		String thumbPath = VideoThumbData
				.getVideoThumbPath((int) (seekTime.getTimeInMillis() / 1000));
		if (thumbPath != null && !thumbPath.isEmpty()
				&& new File(thumbPath).exists()) {
			TmpThumbPath = thumbPath;
			ivPlaybackView.setImageBitmap(getPbWatermarkedThumb(thumbPath));
			// Portrait always fits centre. Landscape stretches with FIT_XY only when
			// LandScaleFitFlag is set.
			ivPlaybackView.setScaleType(portrait_mode == true ? 
					ScaleType.FIT_CENTER 
					:LandScaleFitFlag == true? 
					ScaleType.FIT_XY : ScaleType.FIT_CENTER);
		}
	}

	private void showPlayTimeView(boolean showBitmap) {
		if (!showBitmap) {
			updateViewScaleType = true;
			setSeekTime();
		} else {
			ivPlaybackView.setImageBitmap(m_bmp);
			// MATRIX lets checkZoom apply its own transform. Only landscape without the fit flag
			// falls back to FIT_CENTER.
			ivPlaybackView.setScaleType(portrait_mode == true ? 
					ScaleType.MATRIX
					:LandScaleFitFlag == true? 
					ScaleType.MATRIX : ScaleType.FIT_CENTER);
			checkZoom(false);
		}
	}

	/**
	 * Edit mode pauses playback and disables the play controls; leaving it resumes playback and
	 * enables them.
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
						// Cancel or an unmatched label leaves 0, so nothing is exported. Playback
						// is paused only if it is running, before the MP4 export starts.
						if (EXP_INDEX != 0) {
							if (IsPaused == false && IsStop == false) {
								PB_Pause();
							}
							PB_SetToMp4Export();
						}
					}
				}).show();
	}

	private void setSeekTime() {
		if (Inited && mPBLib != null) {

			// In download mode a seek is ignored until the device reports some load progress above
			// 0.
			if (IsFilePlayback == false && mPBLib.bDVRLoadPercent <= 0) {
				return;
			}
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

			// A seek while stopped resumes in the last direction: 0 fast, 1 rewind, anything else
			// (including the initial 255) plays forward.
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

	private String PlayTime = "";

	private void ScrollToPlayTime() {
		setScrollToTime(PelmetraLib.getCalendar(PlayTime));
	}

	
	private void PBDestroy() {
		try {
			LOG("PBDestroy()  Inited=" + Inited);
			LOG(TypeDefine.LL.V, "PBDestroy....");
			

			// Teardown runs only once per init. PbLibReleasing is set before the worker starts, so
			// a second call made during release skips this block.
			if ((Inited == true) && (mPBLib != null) && (PbLibReleasing== false)) {
					LOG("go stop()  Channel="+Channel);
					// Only file playback is stopped here; the download path relies on the removal
					// done in the worker.
					if (IsFilePlayback == true)
						mPBLib.AVCPB_Stop(Channel);						
					
					PbLibReleasing = true;
					new Thread(new Runnable() {
						public void run() {
							try	{
								mPBLib.AVCPB_Remove();
								// PB_Deinit and PB_DestroyHwDecode run only after the library
								// reports no threads left, polled once a second off the UI thread.
								while (mPBLib.AVCPB_QueryThreadCount() > 0) {
									Thread.sleep(1000);
								}						
								
								mPBLib.PB_Deinit();
								mPBLib.PB_DestroyHwDecode();
								mPBLib = null;
								Inited = false;						
								PbLibReleased = true;
								
								// isFinished is false when destroy was not caused by finish(), so
								// the library is restarted. When finishing, the NAT connection is
								// closed only for cloud or QR login with LoginMethod 3 and
								// closeNATTFlag set.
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
								// Cleared even when release throws, so later PBDestroy calls are
								// not blocked.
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

	public static void GoActivityFinish() {
		activity.finish();
	}

	public void GoFinish() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();

		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG,"PlaybackDownload finish...");
		activity = null;
		setDoFinish(true);
		// Set before PBDestroy so the release thread sees it and does not restart the library.
		isFinished = true;
		PBDestroy();
		PollStreamingFlag = false;

		PelmetraLib.TranslateAnimation(this, false);
	}

	@Override
	public void onBackPressed() {

		// Back is ignored while preparing loads.
		if (isPrepareLoading) {
			return;
		}
		GoFinish();
	}

	public void _UpdateHWImage(int width, int height) {
	}

	public void _UpdatePlayMode() {
	}

	public void _HwDecodeFrameValid() {
	}

	
	public SurfaceView getSurfaceView() {
		return null;
	}


	private boolean closeNATTFlag = false;
	
	@Override
	public void onResume() {
		super.onResume();
		LOG(TypeDefine.LL.V, "onResume()!!");
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG,"PlaybackDownload onResume...");		
				
		// Registers as the push handler only for a started push playback not loaded from the push
		// log. onPause unregisters it only if it is still this activity.
		if (FromPushNotifyFlag && isPbStarted && IsLoadFromPushLog == false) {
			PelmetraLib.canHandlePushActivity = this;
		}
		// The home watcher is used only on N_MR1 and later, matching the stop in onPause.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			mHomeWatcher.startWatch();
		}
	}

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

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG("PlaybackDownload onDestroy()!!");
		PelmetraLib.LOGBYGRACE(LL.I, GRACE_LOG_TAG,"PlaybackDownload onDestroy...");
		
		// With RetryNattRelay set, the activity relaunches itself after destroy.
		if (RetryNattRelay) {
			VideoIpPort = srcUri;
			startActivity(new Intent(this, PlaybackDownload.class));
		} else {
			FromPushStartListFlag = false;
		}
	}

	/**
	 * The dialog is created lazily and dropped on hide, so the next show builds a new one.
	 * IllegalArgumentException from dismiss is ignored.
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
	 * Runs synchronously and expects mPBLib to be non-null. The PlaybackList NAT flag is cleared
	 * only when not opened from a push notification.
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
	 * Waits one second on a worker thread, then posts to the handler, so destroy and restart run
	 * on the handler's thread.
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

	private class CloudGetDevAccTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			try {
				String uriAPI = "https://pay.example/cgi-bin/pay.cgi?action=get_device_account&account_id=" + PelmetraLib.pref_cloud_username;
				uriAPI += "&password=" + PelmetraLib.pref_cloud_password;
				uriAPI += "&UUID=" + o.co.uuid;
				// The password is masked before logging.
				LOG(LL.V, "CloudGetDevAccTask uriAPI=" + uriAPI.replace(
						"&password=" + PelmetraLib.pref_cloud_password, "&password=***"));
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
				// A first response line of "0" means success. The credentials are then stored and
				// LoginAuth is built as Base64 of "user:password". Any other result, null or
				// exception ends in the downFail toast.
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

}
