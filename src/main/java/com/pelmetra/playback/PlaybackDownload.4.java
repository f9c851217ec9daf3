package com.pelmetra.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;

import java.io.File;

import push.plus.pelmetra.com.PBJNILib;


public class PlaybackDownload extends PlaybackDownloadBase implements TypeDefine
{

	
	private boolean bLoadLibInBackground = true; // Start PB Lib in background

	private Context mContext ;
	private boolean Inited = false;
	private int Channel;
	private PBJNILib mPBLib;
	private int nRet;
	private boolean IsPaused = false;
	private boolean IsRewind = false;
	private boolean IsStop = false;
	private boolean LongClickFlag = false;
	public static boolean PbLibReleased=true;
	private boolean AudioOn = false;
	private int PlaySpeed = 0;
	public static int VideoChannel;
	public static String StartTime;
	public static String EndTime;
	public static LiveOO o;

	// Video Controller
	private ImageView ivPBAudio;
	private ImageView ivPbStatus;
	private ImageView ivReplay;
	private ImageView ivPlaybackView;
	private ImageView ivLoadingAnim;

	/**
	 * 255 means no direction is set. PB_Fast sets 0 and PB_Rewind sets 1.
	 */
	private int PlayDirection = 255;

	public static String FilePlaybackPath;
	public static boolean IsFilePlayback=false;

	private boolean firstDrawFlag = true;

	public static boolean isPrepareLoading;

	private String DownloadFilename = "";
	private boolean NATT_EN = false;
	private boolean Cloud401TryFlag = true;
	private CloudGetDevAccTask cloudGetDevAccTask;
	public static boolean RetryNattRelay;
	private Bitmap OemBitmap = null;
	private boolean OnLoadingFlag = true;

	private  void StartPBLib()
	{
		isPrepareLoading = false;
		// When true, this only starts StartPBTask, and the rest of this method is skipped.
		if(bLoadLibInBackground)
			new StartPBTask().execute(0);

		else {
			try {
				LOG(LL.D, "StartPBLib()... >>>>>>>>>>");

				int nLibInitResult = 0;
				// Init runs only once. If PB_Init does not return 1, mPBLib stays set but Inited
				// stays false, so later calls skip init and every control method guarded by Inited
				// does nothing.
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

					// This is cleared even when PB_Init fails.
					PbLibReleased = false;

					initStatus();
				}

				LOG(LL.V, "mPBLib.PB_Init()... " + nLibInitResult + "  Inited=" + Inited + ", mPBLib.CPUCoreCount=" + mPBLib.CPUCoreCount);
				LOG(LL.I, "[Timer] Preferred DL Res => " + mPBLib.nPreferredDLResW + "x" + mPBLib.nPreferredDLResH);

				PelmetraLib.deleteBackupAVCFile(mContext);

				if (!IsFilePlayback) { // Timer Playback

					// Timer downloads use channel 101, and file playback uses channel 1.
					Channel = 101;

					mPBLib.dwHDDLimitSize = 5;
					mPBLib.nOutputRegionWidth = 0;
					mPBLib.nOutputRegionHeight = 0;
					mPBLib.bKeepFile = 1;

					// Slashes and colons are dropped and spaces become underscores, so "YYYY/MM/DD
					// hh:mm:ss" gives "YYYYMMDD_hhmmss".
					String FilenameDate = StartTime.replace("/", "").replace(":", "").replace(" ", "_");

					// A result of -1 ends the screen before any download is added.
					int nDirNum = chkEagleEyesBackupDir(FilenameDate);
					if (nDirNum == -1) {
						GoFinish();
						return;
					}
					// The name is built as <date>_<VideoChannel>_<getOneStr(nDirNum)>.avc inside
					// the backup folder.
					String FilenameUUID = FilenameDate + "_" + VideoChannel + "_" + PelmetraLib.getOneStr(nDirNum) + ".avc";
					// This must be set before GetThumbnail runs below, because GetThumbnail copies
					// DownloadFilename, StartTime and EndTime into the library.
					DownloadFilename = PelmetraLib.getFolderPath(this, "action=backup") + "/" + FilenameUUID;

					LOG(LL.W, "bKeepFile=1, DownloadFilename=" + DownloadFilename);

					mPBLib.chDownloadFilename = DownloadFilename;
					mPBLib.chUsername = o.Username;
					mPBLib.chPassword = o.Password;
					mPBLib.chIPaddress = o.IP;
					// A non-numeric port throws here. The catch at the end then shows only a
					// toast, and no download is added.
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
				// Only 1 counts as success. Every failure first tears down the download, and that
				// includes the -2 cloud retry. Cloud401TryFlag is cleared before that retry, so a
				// second -2 shows the generic failure message.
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
	 * PB_Pause does nothing unless the library is initialized. The placeholder image and the
	 * replay button are shown either way.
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
	 * For timer playback this only sets the thumbnail fields. AVCPB_GetThumbnail is called only
	 * for file playback. Exceptions are printed and swallowed, so a thumbnail failure never stops
	 * playback from starting.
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

	private void LoadingAnimShow() {
		OnLoadingFlag = true;
		// The logo is decoded once and then kept in OemBitmap. If the file is missing, IsOEM_LOGO
		// is cleared on the shared static LiveOO, so later calls skip the lookup.
		if(o.IsOEM_LOGO && OemBitmap == null) { // default is none
			String strOemFolderFolder = PelmetraLib.getFolderPath(mContext, "action=.logo&uniqueId=" + o.uniqueId);
			strOemFolderFolder += "/logo.png";
			File fileImg = new File(strOemFolderFolder);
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
	 * GONE frees the view's layout space, while INVISIBLE keeps it. OnLoadingFlag is cleared even
	 * when the view is null.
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

		if (Inited && mPBLib != null)
		{
			// Control code 2 turns audio off and 3 turns it on. The flag and the icon flip
			// whatever nRet returns.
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
	 * Stopping makes no library call; it only sets flags. PB_Play then sends the extra control
	 * before resuming, unless it was started from the replay button.
	 */
	private void PB_Stop() {

		if (Inited && mPBLib != null) {
			IsPaused = true;
			IsStop = true;
			ivPbStatus.setImageResource(R.drawable.pbv_status_stop);
			showPlayIcon(true);
		}
	}
	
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
			// Resuming play resets the speed to 0 and PlayDirection to 255.
			initStatus();
		}
	}

	private void initStatus() {

		PlaySpeed = 0;
		IsPaused = false;
		IsRewind = false;
		IsStop = false;
		ivPbStatus.setImageResource(R.drawable.pbv_status_play);
		showPlayIcon(false);
		PlayDirection = 255;
	}


	private void PB_Fast()
	{
		if (Inited && mPBLib != null) {
			LongClickFlag = false;
			// A paused, non-stopped player steps a single frame and leaves the speed unchanged.
			// The direction flags below are still updated.
			if (IsPaused && !IsStop) { //paused, then press Forward: step one frame

				if (IsFilePlayback) {//file playback
					nRet = mPBLib.AVCPB_Control(Channel, 2, 0, 255);
				} else {
					nRet = mPBLib.AVCPB_DL_Control(Channel, 2, 0, 255);
				}

			} else {
				// Fast speed cycles 1, 2, 3, 4, 1 and so on. Coming from rewind it restarts at 1.
				// After a stop the speed is not advanced, so playback resumes at the last speed.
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
				// Rewind speed cycles 0 to 4 and wraps to 0. Coming from forward it restarts at 0.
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

	private void PB_Fast_Long() {

		if (Inited && mPBLib != null) {
			if (IsPaused && !IsStop) { //press fast long

				// PB_Fast and PB_Rewind clear this flag, which ends the stepping loop. The loop
				// steps one frame every 300 ms until then.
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

}
