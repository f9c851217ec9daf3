/*
 * Downloads one channel's recording for a time range from a DVR over HTTP, turns the file into
 * MP4, can burn in a watermark, and then exports the result. It reads its inputs from public
 * static fields. The steps run in a chain: onCreate waits for startDownload, a size check and a
 * login request run as AsyncTasks, and then the native PBJNILib download and cutter report back
 * through the public underscore methods. Those methods post message codes to m_handler, which
 * moves on to the next step on the main thread. isStopDownloadFlag, set by the cancel buttons or
 * onDestroy, halts the chain, and finish() releases the native library.
 */
package com.pelmetra.playback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;
import com.pelmetra.main.WatermarkBackupEncoder;
import com.pelmetra.widget.WriteStoragePermission;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import org.json.JSONException;

import push.plus.pelmetra.com.PBJNILib;

//CGI PlayBack Download
public class PlaybackCgiDownload extends Activity implements TypeDefine
{
	private String SDCardDir;
	/**
	 * Required inputs: onCreate finishes at once when o, StartTime or EndTime is null.
	 */
	public static LiveOO o = null;
	public static String StartTime = null;
	public static String EndTime = null;	
	public static int VideoChannel = 0;
	/**
	 * Picks the export after transcoding: 4 saves to media, 1 saves to the device, 2 sends by
	 * email, 3 sends to another app.
	 */
	public static int ExportIndex = 0;
    public static String folderName = null;
    public static boolean IsCGIPB = true;
    /**
     * Together with o.isWatermarkFlag, this asks for the watermark burn that runs before the
     * export.
     */
    public static boolean selectedWatermark = false;
    private Context mContext;
    
	/**
	 * Latest download percent, written by _UpdateDownloadPercent and shown by handler case 893.
	 */
	private int m_DVRLoad = 0;
	/**
	 * Latest cutter or watermark percent, shown by handler case 894.
	 */
	private int m_Transcode = 0;
	/**
	 * Text of the last cutter failure, shown by handler case 103.
	 */
	private String s_TranscodeErr = "";
	/**
	 * Each setPBInit call makes a new instance, and setDestroy releases it and sets it to null.
	 */
	private PBJNILib mPBLib;
	public static String DownloadFilename;
	private ProgressDialog downloadingDialog;
	private ProgressDialog transcodingDialog;
	/**
	 * Current stage: "checksize", "download", "transcode", "watermark", or "" after a cancel. The
	 * cancel buttons stop native work only in their own stage, and case 1001 skips transcoding
	 * when this is "".
	 */
	private String sProgress = "";
	/**
	 * onCreate starts the download only after this turns true.
	 */
	public static  boolean startDownload = false;
	
    /**
     * Every message is logged under the "CloudPB" tag.
     */
    private void LOG(LL type, String msg){
		PelmetraLib.LOG(type, "CloudPB", msg);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	if(o == null || StartTime == null || EndTime == null){
    		finish();
    		return;
    	}
    	
        // Both the size query and the download use this end time widened by two seconds, once:
        // a screen made again (e.g. on rotation) keeps it.
        if (savedInstanceState == null)
        	EndTime = PelmetraLib.addSecond(EndTime, 2);
        
        // Keeps the channel count at 1 or more.
        if (o.VideoChNum <1)
        	o.VideoChNum = 1;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        SDCardDir = PelmetraLib.getRootDir(this);
        mContext = this;

        // When startDownload is false, a worker polls every 100 ms until it turns true, then posts
        // to StartDownloadHandler; it gives up once the screen is destroyed. When it is already
        // true, nothing here starts the download.
        if(!startDownload){

        	new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				try{
    					while(!startDownload && !isStopDownloadFlag){
    						LOG(LL.V, "PlaybackCgiDownload wait for PlaybackCgi.PBLib destroy... ");
    						Thread.sleep(100);
    					}
    					// Sent even when the loop ended on the stop flag, because the handler
    					// checks the flag again before starting.
    					StartDownloadHandler.sendEmptyMessage(0);
    					
    				}catch(Exception e){}
    			}
    		}).start();
        }
        
    }
    
    /**
     * Built on the main thread, so StartDownload runs there.
     */
    Handler StartDownloadHandler =  new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isStopDownloadFlag)
				StartDownload();
		}
	};
	
    @Override
    protected void onDestroy() {
        // Setting the stop flag makes the start wait, a pending size result and a running watermark
        // encoder stop.
        super.onDestroy();
        isStopDownloadFlag = true;
    }
    
    private void directExport() {
    	
        if(setPBInit() != 1){
    		showAlertThenFinish(R.string.backup,R.string.downFail);
    		return;
    	}
        startTranscode();
    }
    
    /**
     * Clears the stop flag before the size check; either cancel button can set it again.
     */
    private void StartDownload(){
    	
    	isStopDownloadFlag = false;
    	sProgress = "checksize";
    	showLoading();
    	new ChkCalculateSizeTask().execute(0);
    }

    /**
     * Asks the DVR how much the range needs and compares that with free local space. It reads its
     * own strResult, not the passed result. flag starts true, so a CGI error or a storage info
     * that can't be parsed lets the download go ahead.
     */
    private class ChkCalculateSizeTask extends AsyncTask<Integer, Integer, String> {

		String strResult="";
		boolean flag = true;
		
   		@Override
   		protected String doInBackground(Integer... params) {
   			
   			try {
   				
   				// Slashes and colons in the times become spaces, so "a/b c:d" is sent as "a b c
   				// d". num=255 matches bHDDNum set for the download.
   				String reqURL="http://" + o.URI + "/cgi-bin/power/NetworkBk.cgi?action=calculate_size"
						+"&start_time="+StartTime.replaceAll("/"," ").replaceAll(":"," ")
						+"&end_time="+EndTime.replaceAll("/"," ").replaceAll(":"," ")
						+"&num="+255
						+"&ch="+VideoChannel
						+"&MaxResolution-X="+o.PbDownResWidth
						+"&MaxResolution-Y="+o.PbDownResHeight;

   				LOG(LL.D, "ChkCalculateSizeTask -> uri = " + reqURL);
   				// On an exception strResult stays "".
   				strResult = PelmetraLib.GetHttpResponseUTF8(reqURL,o.LoginAuth,o);
   			
			} catch (Exception e) {
				e.printStackTrace();
			}
   			
   			return strResult;
   		}
   		
 	   	@Override
 	   	protected void onPostExecute(String result) {
 	   		super.onPostExecute(result);
 	   		
 	   	if (!PelmetraLib.isCgiErr(null,o.iCGIRetCode,strResult)) {
 	   		
 	   		String Total_Size=PelmetraLib.getCgiVal(strResult,"Total_Size=");
 	   		
 	   		long LocalStorageFreeMB = 0;
 	   		// Example: a Total_Size of 500000000 gives 500*3+200 = 1700. Integer division drops
 	   		// the rest, so 1999999 gives 1*3+200 = 203.
 	   		long CalculateSizeNeedMB = Long.parseLong(Total_Size)/1000000*3 + 200;
 	   		try {
				LocalStorageFreeMB = Long.parseLong(PelmetraLib.getStorageInfos("mb").getString("free"));
				
				LOG(LL.D, "ChkCalculateSizeTask -> totalsize(KB) = "+Total_Size
						+", needsize(MB) = "+CalculateSizeNeedMB
						+", free(MB) = "+LocalStorageFreeMB);
				
				if(CalculateSizeNeedMB > LocalStorageFreeMB)
					flag = false;	
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
 		} else
 			flag=true;

 	   // After a cancel or onDestroy nothing more happens. Otherwise the download starts, or an
 	   // alert ends the screen when the need is larger than the free space.
 	   if (isStopDownloadFlag) {
 		   
 	   } else if (flag){
 		   StartDownload2();
		} else {
			hideLoading();
			showAlertThenFinish(R.string.alert, R.string.noHddSize);
		}
 	   }   	
    }
    
    /**
     * Volatile because the wait thread and the watermark encoder read it while the main thread
     * writes it.
     */
    volatile boolean isStopDownloadFlag = false;
    /**
     * Makes a new native library and fills in the connection and range, then picks an unused .avc
     * name and runs the login request. The download itself is added only after that login
     * succeeds.
     */
    private void StartDownload2(){
    	
    	if(setPBInit() != 1){
    		
    		showAlertThenFinish(R.string.backup,R.string.downFail);
    		return;
    	}
    	
    	LOG(LL.V, "[Plus-Download] Preferred DL Res => "+mPBLib.nPreferredDLResW+"x"+mPBLib.nPreferredDLResH);
    	
    	sProgress = "download";
    	
    	PelmetraLib.deleteBackupAVCFile(mContext);
    	
    	mPBLib.dwHDDLimitSize = 5;
    	mPBLib.nOutputRegionWidth = 0;
    	mPBLib.nOutputRegionHeight = 0;
    	
    	// Example: a start time "A/B/C d:e:f" becomes "ABCdef"... more exactly "ABC_def", used as
    	// the file name prefix.
    	String tempST = StartTime.replace("/", "").replace(":", "").replace(" ", "_");
    	int beginIdx = this.chkEagleEyesBackupDir(tempST);
    	// A -1 (no SD card, or a folder that can't be listed) ends the screen without a dialog.
    	if(beginIdx == -1){
    		finish();
    		return;
    	}
    	
		// The name is "<prefix>_<channel>_<index>.avc", with the index formatted by getOneStr.
		String temp_filename = tempST + "_" + VideoChannel + "_" + PelmetraLib.getOneStr(beginIdx) +".avc";
		String filePath = PelmetraLib.getFolderPath(this,"action=backup");
		DownloadFilename 	= filePath + "/" + temp_filename;
		LOG(LL.W, "bKeepFile=1, DownloadFilename="+DownloadFilename);
		mPBLib.chDownloadFilename =DownloadFilename;
	 	mPBLib.chUsername = o.Username;
		mPBLib.chPassword = o.Password;
		mPBLib.chIPaddress = o.IP;
		mPBLib.wPort = Integer.parseInt(o.Port);
			
		mPBLib.chStartDateTime = StartTime;
		mPBLib.chEndDateTime = EndTime;
		
		mPBLib.bChannel = 1;
		mPBLib.chTargetSubChannelString = ""+VideoChannel;
		// Disk number 255, the same value the size query sends as num.
		mPBLib.bHDDNum = 255;
     
	    LOG(LL.V, "VideoUser="+o.Username);
	    // The password itself is never logged.
	    LOG(LL.V, "VideoPass=******");
	    LOG(LL.V, "VideoIp="+o.IP);
	    LOG(LL.V, "VideoPort="+o.Port);
	    LOG(LL.V, "sTime="+StartTime);
	    LOG(LL.V, "eTime="+EndTime);
	    LOG(LL.V, "VideoChannel="+VideoChannel);
	    LOG(LL.V, "mPBLib.bChannel="+mPBLib.bChannel);
	    LOG(LL.V, "mPBLib.chDownloadFilename="+mPBLib.chDownloadFilename);
	    
    	// Reuses the downloading dialog from the size check when it is still held.
    	showLoading();
    	new GetLoginCgiTask().execute(0);
    	
    }
     
    // Returns the next free file index for this start time and channel, or -1 without SD card or
    // a backup folder that can be listed
    private int chkEagleEyesBackupDir(String tempST){
		int idx = 0; 
		String rootDir = "";
		
		// Only MEDIA_REMOVED counts as having no card.
		final String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_REMOVED)) {
        	
        	PelmetraLib.showToast(this,"No SD-Card.");
            return -1;
        }
		
		rootDir = PelmetraLib.getFolderPath(this,"action=backup&createFolder=true");
     	File folder = new File(rootDir);
     	String channelPrefix = tempST + "_" + VideoChannel + "_";
     	String fileNames[] = folder.list(); 
     	if (fileNames == null)
     		return -1;
     	
     	// Shorter names first, so the numbers of one prefix come in number order (_10 before _100).
     	Arrays.sort(fileNames, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
     	
     	// The index goes up only when a matching suffix equals it, so the result is the first
     	// missing number. Example: P_0.avc, P_1.avc and P_3.avc move idx 0→1→2, then 3 doesn't
     	// match, so the result is 2.
     	for (int i=0; i < fileNames.length; i++){		    		
     		String ext = fileNames[i].substring(fileNames[i].length()-4,fileNames[i].length());
     		if (ext.equals(".avc") && fileNames[i].indexOf(channelPrefix)!= -1 ){
     			String  suffix = fileNames[i].replace(channelPrefix, "");
     			suffix = suffix.replace(".avc", "");
     			try{
     				if (idx == Integer.parseInt(suffix)){
     					idx++;
     				}
     			} catch (Exception e){
     				// A matching name whose rest is not a number gives -1 when no index has been
     				// counted yet.
     				if (idx ==0){
     					idx = -1;
     				}
     				Log.e("DD","e = "+e.toString());
     			}
     		}
     	}
        
        return idx;
        
	}

    /**
     * Each callback only stores its value and posts a code, so all dialog work runs on m_handler's
     * main thread; this one posts 894.
     */
    public void _UpdateCutterPercent(int iper) {
		m_Transcode = iper;
		m_handler.sendEmptyMessage(894);
	}

    /**
     * Posts 1003, which starts the watermark burn or the export.
     */
    public void _CutterEnd() {
		m_handler.sendEmptyMessage(1003);
    }

    /**
     * Stores the failure text for case 103.
     */
    public void _CutterFail(String str) {
        s_TranscodeErr = str;
		m_handler.sendEmptyMessage(103);
    }
	/**
	 * Posts 893 to move the downloading dialog's progress.
	 */
	public void _UpdateDownloadPercent(int iper) {
			
		LOG(LL.D, "_UpdateDownloadPercent "+iper+"%");
		
		m_DVRLoad = iper;
		m_handler.sendEmptyMessage(893);
	}
	/**
	 * Posts 1001, which starts transcoding unless a cancel emptied sProgress.
	 */
	public void _DownloadEnd(){
			
		m_handler.sendEmptyMessage(1001);
	}
	/**
	 * Posts 101: no recording in the range.
	 */
	public void _ErrNoRecordData() {
    		
		m_handler.sendEmptyMessage(101);
	}
	/**
	 * Posts 102: not enough disk space.
	 */
	public void _ErrNoHddSize() {
    		
		m_handler.sendEmptyMessage(102);
	}    
	/**
	 * Posts 104: the download failed.
	 */
	public void _ErrDownloadFail() {
    		
		m_handler.sendEmptyMessage(104);
	}
	
    /**
     * Created on the main thread, so every step and dialog change after a callback runs there.
     */
    Handler m_handler = new Handler(){
  		public void handleMessage(Message msg) {
  			switch (msg.what){
  				
  				//_ErrNoRecordData
  				case 101:
  					hideLoading();
  					showAlertThenFinish(R.string.backup, R.string.noRecData);
  					break;
  					
				//_ErrNoHddSize
  				case 102:	
  					hideLoading();
  					showAlertThenFinish(R.string.backup, R.string.noHddSize);
  					break;
  				
				//_CutterFail
  				case 103:  	
		    		hideTranscoding();
		    		showAlertThenFinish(getString(R.string.backupt), s_TranscodeErr);
		    		break;
		    		
				//_ErrDownloadFail
  				case 104:					
  					hideLoading();
  					showAlertThenFinish(R.string.backup, R.string.downFail);
  					break;
				
				//_DownloadEnd
  				case 1001:
  					hideLoading();
  					// A cancel during the download sets sProgress to "", so a late end message
  					// does not start the cutter.
  					if (!sProgress.equals(""))
  						startTranscode();
  					break;
  				
  				case 1003:
  					// watermarkBurned makes the burn run once; after it succeeds, 1003 is posted
  					// again and goes on to the export.
  					if (o.isWatermarkFlag && selectedWatermark && !watermarkBurned) {
  						startWatermarkBurn();

					} else if(ExportIndex == 4) {
						ExportMp4ToMedia();
						
					} else if(ExportIndex == 1) {
						ExportMp4ToDevice();

					} else if(ExportIndex == 2 || ExportIndex == 3) {
						ExportMp4ToApp();
					}
  					
  					
  					break;

				//_UpdateCutterPercent
  				case 894:	
  					if (transcodingDialog != null) {
  						transcodingDialog.setProgress(m_Transcode);
  					}
  					break;
  					
  				//_UpdateDownloadPercent
  				case 893:	
  					if (downloadingDialog != null) {
  						downloadingDialog.setProgress(m_DVRLoad);
  					}
  					break;
  			}
  		}
  	};
  	
  	/**
  	 * Points the cutter from the downloaded .avc to its MP4 path. A return of 1 is taken as
  	 * started, and the end then comes as message 1003. A null MP4 path leaves ret at 0 and ends in
  	 * the transcode-failed alert.
  	 */
  	private void startTranscode(){
  		LOG(LL.D, "startTranscode()...");
  		sProgress = "transcode";
  		
    	showTranscoding();

    	String SaveMp4File = PelmetraLib.GetMp4File(this,DownloadFilename);
    	LOG(LL.D, "DownloadFilename="+DownloadFilename);
    	LOG(LL.D, "Mp4File="+SaveMp4File);
    	int ret=0;
    	
		if (SaveMp4File != null) {
	    	mPBLib.AVCFile 					= DownloadFilename;
	    	mPBLib.OutFile 					= SaveMp4File;
	    	mPBLib.wTargetSubChannel 		= 0;
	    	mPBLib.chTargetSubChannelString = "" + VideoChannel;
	    	mPBLib.StartTime 				= StartTime;
			mPBLib.EndTime 					= EndTime;
			mPBLib.MinDiskRemainMB 			= 256;
			mPBLib.MaxSingleFileMB 			=1024;
			
			LOG(LL.D, " mPBLib.AVCFile=" + mPBLib.AVCFile);
			LOG(LL.D, " mPBLib.chTargetSubChannelString=" + mPBLib.chTargetSubChannelString);
		  	LOG(LL.D, " mPBLib.StartTime=" + mPBLib.StartTime);
			LOG(LL.D, " mPBLib.EndTime=" + mPBLib.EndTime);
			LOG(LL.D, " mPBLib.AVCPB_VideoCutter();");
			ret = mPBLib.AVCPB_VideoCutter();
			LOG(LL.D, " mPBLib.AVCPB_VideoCutter(); nRet=" + ret);
		}
		if(ret != 1){
			
			hideTranscoding();
			showAlertThenFinish(R.string.backupt, R.string.transcodeFail);
		}
  	}

	/**
	 * Set only after the encoder reports result 1.
	 */
	boolean watermarkBurned = false;
	/**
	 * onDone posts its work here, so it runs on the main thread whatever thread calls it.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Burns o.watermarkBitmap into every .mp4 found in the export folder. A missing bitmap or no
	 * .mp4 files ends in an alert.
	 */
	private void startWatermarkBurn() {

		if (o.watermarkBitmap == null) {
			hideTranscoding();
			showAlertThenFinish(R.string.backup, R.string.downFail);
			return;
		}

		File[] files = null;
		try {
			files = new File(PelmetraLib.getFolderPath(this,"action=export")).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".mp4");
				}
			});
		} catch (Exception e) { }

		if (files == null || files.length == 0) {
			hideTranscoding();
			showAlertThenFinish(R.string.backupt, R.string.transcodeFail);
			return;
		}

		sProgress = "watermark";
		showTranscoding();

		// Resets the dialog to 0 before the encoder reports.
		m_Transcode = 0;
		m_handler.sendEmptyMessage(894);
		WatermarkBackupEncoder.start(files, o.watermarkBitmap, new WatermarkBackupEncoder.Listener() {
			@Override
			public boolean isStopped() {
				// Cancel or onDestroy sets this flag, which is how the encoder is told to stop.
				return isStopDownloadFlag;
			}

			@Override
			public void onProgress(int percent) {
				m_Transcode = percent;
				m_handler.sendEmptyMessage(894);
			}

			@Override
			public void onDone(int result) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Drops the result once the screen is ending.
						if (isFinishing() || isDestroyed()) {
							return;
						}
						// Result 1 goes on to the export, and -1 shows the failure; any other
						// result changes nothing here.
						if (result == 1) {
							watermarkBurned = true;
							m_handler.sendEmptyMessage(1003);
						} else if (result == -1) {
							hideTranscoding();
							showAlertThenFinish(R.string.backupt, R.string.transcodeFail);
						}
					}
				});
			}
		});
	}
	  
	/**
	 * The permission-denied text takes the app name as a format argument; other ids are looked up
	 * as they are.
	 */
	private void showAlertThenFinish(int title, int message)
    {
    	if (message == R.string.msg_camera_permission_deny)
    	{
    		String msg = String.format(getString(R.string.msg_camera_permission_deny), getString(R.string.app_name));
    		showAlertThenFinish(getString(title), msg);
    	}
    	else
    	{
    		showAlertThenFinish(getString(title), getString(message));
    	}
    }
    
    /**
     * Pressing OK calls finish(), which also releases the native library.
     */
    private void showAlertThenFinish(String title, String message)
    {
    	PelmetraLib.NewAlertDialogBuilder(this)
    		.setTitle(title).setMessage(message)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		@Override
    			public void onClick(DialogInterface dialog, int which) {
        			finish();
    			}
    		})
        	.show();
	
    }
  	
  	private void ExportMp4ToMedia() {
		boolean success;

		hideTranscoding();
    	success = PelmetraLib.SaveExportMp4ToMedia(this);
    	if (success) {
    		String appName = getString(R.string.app_name);
    		String ok = String.format(getString(R.string.save2mediaOk), appName);
    		showAlertThenFinish(getString(R.string.backup), ok);
			
		} else {
			showAlertThenFinish(getString(R.string.backup), getString(R.string.saveDeviceFail));
		}
	}

	/**
	 * On failure it opens the storage permission screen, and the answer comes back as request
	 * 6001.
	 */
	private void ExportMp4ToDevice() {
		boolean success;

		hideTranscoding();
    	success = PelmetraLib.SaveExportMp4ToDevice(this);
		if (success) {
			String ok = PelmetraLib.ReplaceString(getString(R.string.saveDeviceOk), "%SDCard%", "");
			showAlertThenFinish(getString(R.string.backup), ok);
			
		} else {
			startActivityForResult(new Intent(mContext, WriteStoragePermission.class), 6001);
		}
	}

	/**
	 * ExportIndex 2 builds an email intent named from StartTime, and other values build a general
	 * share intent. A null intent goes through _CutterFail and shows as message 103.
	 */
	private void ExportMp4ToApp() {
		Intent intent;
		
		if(ExportIndex == 2)
    		intent = PelmetraLib.GetSendEmailIntentSendMultiple(this,StartTime);
    	else
    		intent = PelmetraLib.GetExportIntentSendMultiple(this);
		
    	if(intent == null)
    		_CutterFail(getString(R.string.transcodeFail));
    	else {
			hideTranscoding();
			startActivityForResult(Intent.createChooser(intent, getString(R.string.export)), 3003);
    	}
	}

	/**
	 * 3003 is the chooser's answer; cancelling it just closes the screen. For 6001, RESULT_OK
	 * still ends with the save-failed alert, and any other result shows the permission-denied
	 * text.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
        
		try {
			LOG(LL.V, "Result requestCode = " + requestCode + "   resultCode=" + resultCode);
			
			if(requestCode == 3003) {
				if(resultCode == RESULT_OK)
					showAlertThenFinish(R.string.backup, R.string.exportBackupOk);
				else if(resultCode == RESULT_CANCELED)
					finish();
				else
					showAlertThenFinish(R.string.alert, R.string.exportFail);
			}
			else if(requestCode == 6001)
			{
				if (resultCode == RESULT_OK) // 權限允許
				{
					showAlertThenFinish(R.string.backup, R.string.saveDeviceFail);
				}
				else // 權限拒絕
				{
					showAlertThenFinish(R.string.request_permission, R.string.msg_camera_permission_deny);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
     
    }
    
    /**
     * Builds the dialog only when none is held. Its cancel stops the native download (id 102, the
     * id used by AVCPB_DL_Add) only in the "download" stage. During the size check the stop flag
     * alone makes onPostExecute do nothing.
     */
    private void showLoading() {

		if(downloadingDialog == null) {    		
    		
			downloadingDialog = PelmetraLib.NewTransProgressDialog(this, getString(R.string.downloading)+"...");
            downloadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            	@Override
    			public void onClick(DialogInterface dialog, int which) {

            		isStopDownloadFlag = true;
            		hideLoading();
            		
            		if(sProgress.equals("download")) {
                		if(mPBLib!=null)
                		{
                			sProgress = "";
                			
                			LOG(LL.D, "showDownloading -> Cancel -> Channel="+102);
                			mPBLib.AVCPB_DL_Stop(102);
                			
                		}
            			
            		}
            		finish();

    			}
            });
		}
		
		if(downloadingDialog != null)
			downloadingDialog.show();
	}
	
	/**
	 * dismiss can throw IllegalArgumentException, which is ignored. The field is set to null so
	 * the next showLoading builds a new dialog.
	 */
	private void hideLoading() {
		
		if(downloadingDialog != null) {
    		try {
    			downloadingDialog.dismiss();
        	} catch (IllegalArgumentException e) {
        	}
        	downloadingDialog = null;
        }
	}
	
	/**
	 * Cancel stops the cutter only in the "transcode" stage; in the "watermark" stage the stop
	 * flag reaches the encoder through isStopped.
	 */
	private void showTranscoding() {
		if(transcodingDialog == null) {
			transcodingDialog = PelmetraLib.NewTransProgressDialog(this, getString(R.string.transcoding)+"...");
			transcodingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        	@Override
				public void onClick(DialogInterface dialog, int which) {

	        		isStopDownloadFlag = true;
	        		hideTranscoding();
        			
	        		if(sProgress.equals("transcode")) {
		        		if(mPBLib!=null)
		        		{
		        			sProgress = "";
		        			
		        			LOG(LL.D, "showTranscoding -> Cancel ");
		        			mPBLib.AVCPB_Stop(17);
		        		}
	        		}
	        		
	        		finish();
	        		
				}
	        });
		}
		
		if(transcodingDialog != null)
			transcodingDialog.show();
	}
	
	
	private void hideTranscoding() {
		
		if(transcodingDialog != null) {
    		try {
    			transcodingDialog.dismiss();
        	} catch (IllegalArgumentException e) {
        	}
        	transcodingDialog = null;
        }
	}
	
	/**
	 * Every path that ends the screen through finish() also releases the native library. onDestroy
	 * only sets the stop flag.
	 */
	@Override
	public void finish() {
		
		super.finish();
		setDestroy();
	}
    
	/**
	 * Returns PB_Init's result; callers treat 1 as success.
	 */
	private int setPBInit()
	{
		int nRet = 0;
		
		mPBLib = new PBJNILib(this, 2);
		mPBLib.bIsDisplay = 0;
		mPBLib.bKeepFile = 1;
		mPBLib.bDebugSwitch = PelmetraLib.showLibDebug();
		mPBLib.nPreferredDLResW = o.PbDownResWidth;
		mPBLib.nPreferredDLResH = o.PbDownResHeight;
		mPBLib.CPUCoreCount = PelmetraLib.getNumCores();
		nRet = mPBLib.PB_Init();
		
		return nRet;
	}
	
	/**
	 * Removes and deinitializes the library while holding its lock, then sets mPBLib to null. A
	 * login result that arrives later is then ignored by GetLoginCgiTask.
	 */
	private synchronized void setDestroy()
	{
		try {
			PBJNILib lib = mPBLib;
			if(lib!=null){
				synchronized (lib) {
					mPBLib.AVCPB_Remove();
					int nRet = mPBLib.PB_Deinit();
					LOG(LL.V, "mPBLib.PB_Deinit() = " + nRet);
				}
			}
			mPBLib = null;
			
		} catch (Exception e) {
			PelmetraLib.ELog(this, "setDestroy()", e);
		}
		
	}
    
    /**
     * Gets the DVR login response for the native library and then adds download id 102. An
     * exception here, even one from a library already released, is caught and leaves the response
     * unchanged.
     */
    private class GetLoginCgiTask extends AsyncTask<Integer, Integer, String> {

		String strResult="";
		
   		@Override
   		protected String doInBackground(Integer... params) {
   			
   			try {
   				
   				// Reset so that a 200 left over from an earlier request is not taken as this
   				// one's.
   				o.iCGIRetCode = -1;
   				String reqURL="http://" + o.URI + "/Login.cgi?Oemname=PelmetraDVR";
   				LOG(LL.D, "GetLoginCgiTask: "+reqURL);

   				strResult = PelmetraLib.GetHttpResponseUTF8(reqURL,o.LoginAuth,o);
   				if(o.iCGIRetCode == 200)
   				{
   					mPBLib.LoginCGIResponse = strResult;
   				}
   				else
   				{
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
   	   		
   	   		if (mPBLib==null) {
				return;
			}
   	   		
   	   		
   	   		// An empty response means the login failed (not 200), so the download is never added.
   	   		if(mPBLib.LoginCGIResponse.length() <= 0) {
   	   			hideLoading();
   	   			showAlertThenFinish(R.string.backup, R.string.downFail);
   	   		}
	   	   	else {
 	   			LOG(LL.V, "StartPBLibTask mPBLib.AVCPB_DL_Add("+102+")");
				// A result of 1 means the download started; its progress and end come back as 893
				// and 1001.
				int nResult = mPBLib.AVCPB_DL_Add(102);
				
				LOG(LL.V, "StartPBLibTask mPBLib.AVCPB_DL_Add(102) -> nResult="+nResult);
				
				if(nResult != 1) {
					
					// The download did not start, so the dialog closes before the alert picked
					// from the result.
					hideLoading();
					
					//-9 :401-Authentication fail (Ex. Login with invalid user level)
					//-16;No data available for the time period you specified
					
    				if(nResult == -16)
			   			showAlertThenFinish(R.string.backup, R.string.noRecData);
    				else if(nResult == -9)
			   			showAlertThenFinish(R.string.backup, R.string.errInvalidUserLevel);					
					else
						showAlertThenFinish(R.string.backup, R.string.downFail);    				
				}
	   		}
   	   	}
    }
    
}
