package com.pelmetra.playback;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmetra.Animation.AnimationListener;
import com.pelmetra.Animation.SlideInUnderneathAnimation;
import com.pelmetra.Animation.SlideOutUnderneathAnimation;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.LiveAudio;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;
import com.pelmetra.main.WatermarkBackupEncoder;
import com.pelmetra.widget.WriteStoragePermission;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import push.plus.pelmetra.com.PBJNILib;

public class PlaybackDownload extends PlaybackDownloadBase implements TypeDefine{
	
    public static boolean IsFilePlayback=false;
    public static String FilePlaybackPath;
    private ProgressDialog transcodingDialog;
    private int Channel;
    private boolean IsH264=true;
    private boolean IsH265=true;
    private String TAG="KKK";
    private boolean portrait_mode = true;

    private PBJNILib mPBLib;

	private LiveAudio mLiveAudio;
	private int audio_add_index = 0;
	private byte[][] AudioData = new byte[6][];
	private ByteBuffer AudioByteBuf;
	private boolean PlayAudioFlag = false;

	
    public static int VideoChannel;
    public static LiveOO o;
	public static String StartTime, EndTime;

    private ImageView ivPbViewPlay, ivPbViewPause, imgPbControllerSwitch;
    private ImageView ivReplay;
    private ImageView ivDownPercentProgress;
    private TextView tvDownPercent;
    private TextView tvEditVideoRange;
    private ImageView ivEvEnableBtn;
    private RelativeLayout rlPbController;
    private boolean canPbControllerAnimation=true;
    private LinearLayout llPlaybackStatus;
    private boolean Inited = false;
    private int nRet;
    private Context mContext;
    
    private boolean IsPaused = false;
    private boolean IsStop = false;
    
    private boolean LongClickFlag = false;

	private Bitmap m_bmp;
	private String m_realPlayTime;
	
	private Bitmap[] pbDisplayBmp= new Bitmap[2];
	private volatile int pbDisplayIdx = 0;
	
	private boolean watermarkBurned = false;
	private String DownloadFilename = "";
	private String TmpThumbPath = "";
	private int DownloadPercentLimited = 30;
	
    private void PB_Rewind_Long(){
    	// Long rewind runs only while paused and not stopped.
    	if(!Inited || mPBLib == null || !IsPaused || IsStop)
    		return;
    	
    	LongClickFlag = true;
    	new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					// The rewind command repeats every 300 ms until LongClickFlag is cleared.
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
    
    private void PB_SetToMp4Export(){

    	PlaybackTVideoFile editVideoRangeTime = getEditTime();
        int seconds = editVideoRangeTime.seconds;
        
        Log.v(TAG, "seconds = " + seconds);
        // An empty or reversed range is rejected before any dialog appears.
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

        	// Each '/' and ':' becomes a space, so all fields of the time string are
        	// space-separated.
        	String startTime = selectedStartTime.replace("/", " ").replace(":", " ");
        	String endTime = selectedEndTime.replace("/", " ").replace(":", " ");
        	mPBLib.AVCFile = filename;
        	mPBLib.OutFile = mp4Filename;
            // File playback passes 0xFFFF and download passes 0. The channel goes separately as a
            // string.
            mPBLib.wTargetSubChannel = IsFilePlayback? 0xFFFF : 0;
            mPBLib.chTargetSubChannelString = "" + VideoChannel;
            mPBLib.StartTime = startTime;
            mPBLib.EndTime = endTime;
            mPBLib.MinDiskRemainMB = 50;
            mPBLib.MaxSingleFileMB = 500;
        	ret = mPBLib.AVCPB_VideoCutter();
        }

        // ret stays 0 when no MP4 name was produced, and only 1 counts as success. The dialog
        // shown above must then be hidden.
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

			// Drops the last four characters (the extension) and appends the channel. Example:
			// ".../rec.avc" on channel 3 gives "rec_CH3.png".
			String newFilename = filename.substring(0, filename.length()-4) + "_CH" + VideoChannel + ".png";
			String fn = newFilename.substring(newFilename.lastIndexOf("/")+1);
			String newDestFilename = PelmetraLib.getMediaFilesDirPath(this) + "/" + fn;
			
			/* burn the playback watermark into the saved thumb when it is enabled,
			   otherwise copy the thumb file as it is */
			Bitmap thumbBmp = null;
			if(o!=null && o.isWatermarkFlag && o.isWatermarkPbFlag)
				thumbBmp = getPbWatermarkedThumb(TmpThumbPath);
			// The thumb is copied unchanged when the watermark is off or the PNG save fails.
			if(thumbBmp==null
					||!PelmetraLib.SaveImageToDeviceAsPng(this, thumbBmp, newDestFilename)){
				PelmetraLib.copyFile( previewImg, new File(newDestFilename));//FILE COPY
			}
					
		} catch (Exception e) {
				Log.e(TAG, "setMediaPreview() E=" + e.toString());
	            e.printStackTrace();
		}
	}

    private void startWatermarkBurn() {
    	// Burning needs the watermark image; without it the export is reported as failed.
    	if (o.watermarkBitmap == null) {
    		_CutterFail(getString(R.string.transcodeFail));
    		return;
    	}
    	File[] mp4s = null;
    	try {
    		// mp4s is null if the export folder cannot be listed; both null and empty count as
    		// failure.
    		mp4s = new File(PelmetraLib.getFolderPath(this, "action=export")).listFiles((dir, name) -> name.toLowerCase().endsWith(".mp4"));
    	} catch (Exception e) { mp4s = null; }
    	if (mp4s == null || mp4s.length == 0) {
    		_CutterFail(getString(R.string.transcodeFail));
    		return;
    	}

    	showTranscoding();
    	// Progress is reset and shown at 0 before the encoder reports anything.
    	m_Transcode = 0;
    	m_handler.sendEmptyMessage(894);
    	WatermarkBackupEncoder.start(mp4s, o.watermarkBitmap, new WatermarkBackupEncoder.Listener() {
    		// The encoder stops once the activity is finishing or the dialog was dismissed, since
    		// dismissTranscoding clears transcodingDialog.
    		public boolean isStopped() { return PlaybackDownload.this.isFinishing() || transcodingDialog==null; }
    		public void onProgress(int percent) {
    			m_Transcode = percent;
    			m_handler.sendEmptyMessage(894);
    		}
    		public void onDone(final int result) {
    			runOnUiThread(new Runnable() {
    				public void run() {
    					// While finishing, no activity UI is touched; only a failure is shown,
    					// through the application context.
    					if (PlaybackDownload.this.isFinishing()) {
    						if (result != 1)
    							PelmetraLib.showToast(getApplicationContext(), R.string.transcodeFail);
    						return;
    					}
    					if (result == 1) {
    						// Set before posting 1003, so the handler sees that the watermark was
    						// burned.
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

    private void ExportMp4ToMedia(){
    	boolean saved = PelmetraLib.SaveExportMp4ToMedia( this );
    	if(saved)
    		setMediaPreviewImg();
    	String dialogMsg = saved?String.format(getString(R.string.save2mediaOk), getString(R.string.app_name)):getString(R.string.saveDeviceFail);
		PelmetraLib.showAlarmDialog(this, getString(R.string.backup), dialogMsg);
    }

    
    private void ExportMp4ToDevice(){
    	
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
		
		switch(requestCode){
		
		case 3003:
			if( resultCode == Activity.RESULT_OK)
				PelmetraLib.showToast(this, R.string.exportBackupOk);
			else if(resultCode != Activity.RESULT_CANCELED)
				PelmetraLib.showAlarmDialog(this, R.string.alert, R.string.exportFail);
			
			break;

		case 6001:
			// Returning from the permission screen always reports the save failure, whatever the
			// result code.
			PelmetraLib.showAlarmDialog(this, R.string.alert, R.string.saveDeviceFail);
			break;

		}
        
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	public void _UpdateTextView(String Text){
		m_realPlayTime = Text;
		m_handler.sendEmptyMessage(888);
	}
	
	private int m_DownloadPercent;
	public  void _UpdateDownloadPercent(int percent){
		// Repeated values post nothing, so the handler only sees changes.
		if(m_DownloadPercent == percent)
			return;

		// ignore a first jump of more than 10 percent
		if(m_DownloadPercent == 0 && percent-m_DownloadPercent > 10)
			return;
		
		m_DownloadPercent = percent;
		m_handler.sendEmptyMessage(893);
	}

	public  void _UpdateTimerBar(int CurFrame, int TotalFrame){
		if(IsFilePlayback){
  			// In file playback TotalFrame is read as seconds since 1970 to derive EndTime.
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
	
	private int m_Transcode;
	private String s_TranscodeErr = "";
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
		// A nonzero bSubChannel that differs from VideoChannel drops the frame; zero accepts every
		// frame.
		if(mPBLib.bSubChannel!=0 && VideoChannel!=mPBLib.bSubChannel){
			LOG(TypeDefine.LL.W, "VideoChannel=" + VideoChannel+", bSubChannel="+(int)mPBLib.bSubChannel+" so pass!!!");
			
		}else{
			m_bmp = applyPbWatermark(bmp);
			m_handler.sendEmptyMessage(890);
		}
	}

	private Bitmap applyPbWatermark(Bitmap bmp){
		if(bmp == null) return bmp;
		try {
			if(o!=null && o.isWatermarkFlag && o.isWatermarkPbFlag){
				// Write into the buffer that is not on screen, then flip pbDisplayIdx, so the
				// bitmap being drawn is never overwritten. If copyToDisplayBmp hands back the
				// source frame itself, no watermark is drawn and the index stays put.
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

	public void _UpdateAudio(int iaudioBuf_len , ByteBuffer audioBuf){
		
		try {
			// The player is created once, from the first frame's rate, bit depth and length. On
			// failure the activity finishes and the throw skips buffering.
			if(PlayAudioFlag == false)
			{
				mLiveAudio = new LiveAudio();
				if(mLiveAudio.init(mPBLib.nAudioSamplesPerSec, mPBLib.wAudioBitsPerSample, iaudioBuf_len) == false){
                    PelmetraLib.showToast(PlaybackDownload.this, "Initial Audio failed!");
                    GoFinish();
                    throw new Exception("");
				}
				
				PlayAudioFlag = true;
			}

			// duplicate() gives an independent position, so reading here leaves the caller's
			// buffer position unchanged.
			AudioByteBuf = audioBuf.duplicate();

			AudioData[audio_add_index] = new byte[iaudioBuf_len];
			AudioByteBuf.get(AudioData[audio_add_index], 0, iaudioBuf_len);

            // Six slots in a ring: after slot 5 the index wraps to 0, so the seventh frame
            // replaces the first.
            audio_add_index = (audio_add_index+1)%6;
            
            Message m = new Message();
            // The message's what field carries the byte length of the frame just stored.
            m.what = iaudioBuf_len;
            handlerPBAudio.sendMessage(m);
			
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

    private void PB_DownloadEnd(){
        // The edit button appears only for H.264 or H.265, and only once at least
        // DownloadPercentLimited (30) percent was reported.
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
			// The success icon stays for 3000 ms before the hide animation runs.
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
    
    private void HideLandPan( boolean isPlaying ){
		if(!portrait_mode){
			if(canPbControllerAnimation){
				imgPbControllerSwitch.setImageResource(R.drawable.bbar_arrow_up);
				Log.d(TAG, "imgPbControllerSwitch.setImageResource(R.drawable.bbar_arrow_up)");
				if(rlPbController.isShown()){
					// Cleared again in the animation's end callback. While it is false, later hide
					// requests are re-posted instead of run.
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
				msg.what = 1;
				// The boxed isPlaying goes with the retry, so the delayed call hides the same
				// views.
				msg.obj = isPlaying;
				poHandler.sendMessageDelayed(msg, 300);
			}

		}else{
			llPlaybackStatus.setVisibility(View.GONE);
			rlPbController.setVisibility(View.GONE);
		}
	}
    
    int tmpShowPan = 0;
    private void ShowLandPan(){
		Message msg = new Message();
		msg.what=2;
        // Each call posts a new, increasing sequence number in arg1.
        msg.arg1 = ++tmpShowPan;
        Log.d(TAG, "000 ShowLandPan() -> tmpShowPan=" + tmpShowPan  );
		poHandler.sendMessage(msg);
		Log.d(TAG, "111 ShowLandPan() -> tmpShowPan=" + tmpShowPan );
    }

    private void ShowLandPanWithAnimation(int animationDuration){
        if(!rlPbController.isShown()){
            // Without the API 24 flag, before init, or below 2 percent loaded, the panel switches
            // at once and the flag is reset immediately. Otherwise the reset waits for the
            // animation to end.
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

    // returns the next free backup index for this prefix and channel, -1 without SD card
    private int chkEagleEyesBackupDir(String namePrefix){
    	if(Environment.getExternalStorageState().equals("removed")){
    		PelmetraLib.showToast(this, "No SD-Card.");
    		return -1;
    	}
    	String folderPath = PelmetraLib.getFolderPath(this, "action=backup&createFolder=true");
    	File folder = new File(folderPath);
    	String channelPrefix = namePrefix + "_" + VideoChannel + "_";
    	String[] fileNames = folder.list();
    	Arrays.sort(fileNames);
    	int index = 0;
    	// Sorted names are scanned, and the index advances only when a file's number equals it.
    	// Example: _0 and _1 give 2; _0 and _2 give 1.
    	for(int n = 0; n < fileNames.length; n++){
    		String name = fileNames[n];
    		if(name.substring(name.length()-4, fileNames[n].length()).equals(".avc") && fileNames[n].indexOf(channelPrefix) != -1){
    			String number = fileNames[n].replace(channelPrefix, "").replace(".avc", "");
    			try{
    				if(index == Integer.parseInt(number))
    					index++;
    			}catch(Exception e){
    				// A name whose number part does not parse turns a still-zero index into -1.
    				if(index == 0)
    					index = -1;
    				LOG(TypeDefine.LL.E, "chkEagleEyesBackupDir e=" + e.toString());
    			}
    		}
    	}
    	return index;
    }

}
