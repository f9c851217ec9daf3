package com.pelmetra.playback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;
import com.pelmetra.widget.DisplayUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import push.plus.pelmetra.com.PBJNILib;

public class PlaybackDownload extends PlaybackDownloadBase implements TypeDefine
{
	int screenHeight = 0 , screenWidth = 0;
	int H_StatusBar, H_ScalePanel, H_HeaderBar;
	private Context mContext;
	public static int VideoChannel;
	public static LiveOO o;
	private View dialogView;
	private DisplayMetrics dm;
    
	private ImageView imgPbControllerSwitch;
	private ImageView ivMyViewBorder, ivPlaybackView, ivSwitchScale, ivReplay, ivEvEnableBtn;
	private LinearLayout llPlaybackHeader, llPlaybackStatus, llPbControllerContainer;
	private RelativeLayout rlControllerSwitchContainer;
	private RelativeLayout mRelativeLayout;
	private AlertDialog selDeviceDialog;
	private TextView tvChannelTitle;
	private PBJNILib mPBLib;

	private boolean 	portrait_mode 		= true;
	private boolean 	IsAnimating 		= false;
	
	private boolean 	firstLandscape 		= true;
	private boolean 	LandScaleFitFlag 	= true;
	private boolean 	updateViewScaleType = false;
	
	private ProgressDialog transcodingDialog;
	
	private int sKey = 0;

	//----dialog-----//
	private String[] ChNames;
	private int[] ChNums, ChSelected;
	private int 		tmpVideoChannel;
	private SnapTask 	snaptask;
	
	private long getSecondDiff(String sDay, String eDay) 
	{
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		try {
			Date d1 = format2.parse(sDay);  
			Date d2 = format2.parse(eDay);
			// The result is negative when eDay is earlier than sDay. Division truncates, so
			// 10:00:00 to 10:01:30 on the same day gives 90.
			long diff = d2.getTime() - d1.getTime();
			return diff/1000;  
		} catch (Exception e) {
			LOG(LL.E, e.toString()+", sDay="+sDay+", eDay="+eDay);
			e.printStackTrace();  
		}  
		// A string that does not match the pattern yields 0, the same as equal stamps.
		return 0;  
	}	
	
	private void showTranscoding() 
	{
		// Built once and reused, because hideTranscoding only hides it.
		if (transcodingDialog == null) {
			transcodingDialog = PelmetraLib.NewTransProgressDialog(this, getString(R.string.transcoding) + "...");
	        transcodingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
	        		new DialogInterface.OnClickListener() {   
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				dismissTranscoding();
	        				LOG(LL.D, "showTranscoding -> Cancel ");
	        				// Cancel dismisses the dialog before telling the library to stop.
	        				mPBLib.AVCPB_Stop(17);
	        			}
	        		});			
		}
		if (transcodingDialog!= null)
			transcodingDialog.show();		
	}

	private void hideTranscoding() 
	{		
		if (transcodingDialog != null)
			transcodingDialog.hide();
	}
	
    public void SetPassAll( boolean flag)
    {
    	// This does nothing until the playback library exists.
    	if (mPBLib!=null)
    		mPBLib.SetPassAll(flag);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		getScreenOrientation();	
	}	

	private void getScreenOrientation() 
	{
        int mOrientation = getResources().getConfiguration().orientation;
		if (isEditVideo) {
			SetEditVideoEn();
		}

		dm = getResources().getDisplayMetrics();
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		
    	// portrait_mode must be set before updateBorder and checkZoom below, which both read it.
    	portrait_mode = (mOrientation == Configuration.ORIENTATION_PORTRAIT)?true:false;
    	
		if (portrait_mode) {
			LOG(LL.V, "Changed to PORTRAIT");
			ivSwitchScale.setVisibility(View.GONE);
			llPlaybackHeader.setVisibility(View.VISIBLE);
			llPlaybackStatus.setVisibility(View.VISIBLE);
			if (mRelativeLayout != null)
				mRelativeLayout.setBackgroundResource(R.drawable.time_scroll_bg);
			// Leaving landscape in fill mode flips the flag back so portrait always uses the fit
			// scale.
			if (!LandScaleFitFlag) {
				setSwitchScale();
			}
			ShowLandPan();
			rlControllerSwitchContainer.setVisibility(View.GONE);
		} else {
			LOG(LL.V, "Changed to LANDSCAPE");
			
			// On this SDK path the landscape size comes from the usable screen area rather than
			// the display metrics read above.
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
			if(firstLandscape){
				imgPbControllerSwitch.setImageResource(R.drawable.bbar_arrow_down);
			}
		}
		// Cleared on every call, so the arrow image is set only when the first orientation seen is
		// landscape.
		firstLandscape = false;
		updateBorder();
		checkZoom(false);		
	}
	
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
			
			// Heights are 0 until layout has run, so they are read in posted runnables. Only the
			// last one refreshes the border, after the header and status reads were queued ahead
			// of it.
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
	
	private void updateBorder() 
	{
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ivMyViewBorder.getLayoutParams();		
		if (portrait_mode) {
			// In portrait the border sits below header and status and above the scale panel.
			// Header 48 and status 30 with panel 120 give a top of 78 and a bottom of 120.
			param.setMargins(0, H_HeaderBar+H_StatusBar, 0, H_ScalePanel);
		} else {
			param.setMargins(0, 0, 0, 0);			
		}
		ivMyViewBorder.setLayoutParams(param);
		
	}

	private void setSwitchScale() 
	{		
		// true selects MATRIX and false selects FIT_CENTER. The icon below mirrors the same flag.
		LandScaleFitFlag = !LandScaleFitFlag;
		ivPlaybackView.setScaleType(LandScaleFitFlag? ImageView.ScaleType.MATRIX : ImageView.ScaleType.FIT_CENTER);
		checkZoom(false);
		ivSwitchScale.setImageResource(LandScaleFitFlag?R.drawable.uoi_live_scale_on:R.drawable.uoi_live_scale_full);
	}
	
	private void showChPreviewDialog() 
	{
        showLoadingDialog(true);
        
        int[] tmpINames = new int[o.VideoChNum];
        for (int i=0, ch=1; i<o.VideoChNum; i++, ch++)
            tmpINames[i] = ch; 
        ChNums = tmpINames;
        
        String[] tmpSNames = new String[o.VideoChNum];
        for (int i=0, ch=1; i<o.VideoChNum; i++, ch++) {
 	        // ChannelTitle is indexed from 1, so it needs at least VideoChNum + 1 entries. A null
 	        // or empty title falls back to "CH" plus the number.
 	        if (o.ChannelTitle[ch] == null || o.ChannelTitle[ch].isEmpty()) {
 	        	tmpSNames[i] = "CH" + ch;
 	        } else {
 	        	tmpSNames[i] = o.ChannelTitle[ch];
 	        }
        }
        ChNames = tmpSNames;
        
        int[] tmpSelected = new int[1];
        // The pending choice starts at the current channel, so confirming without a change replays
        // nothing.
        tmpVideoChannel = VideoChannel;
        tmpSelected[0] = VideoChannel;
        ChSelected = tmpSelected;       

        // The Handler binds to the calling thread's looper. The loading dialog stays up until the
        // channel dialog is dismissed.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {     
				ChannelSelectDialog csd = new ChannelSelectDialog(PlaybackDownload.this, R.style.ChannelSelectDialogAlert,
						o, ChNums, ChNames, ChSelected, "single");	
				csd.setSelectedChannelCallback(new ChannelSelectDialog.ChannelSelectCallback() {					
					@Override
					public void cbGetChannelSelect(int[] selectChannels) {
						// An empty or null selection is ignored, and only the first entry counts
						// in single mode.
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
    
	private void changeChannel() 
    {
        // Picking the channel already playing does not restart playback.
        if (VideoChannel != tmpVideoChannel) {
            VideoChannel = tmpVideoChannel;
            RePlay();
        }
    }
    
	private void RePlay() 
	{
		ivReplay.setVisibility(View.GONE);

		tvChannelTitle.setText(PelmetraLib.GetChTitle(o, true, VideoChannel));
		ivEvEnableBtn.setVisibility(View.GONE);
		
		// An existing library instance is torn down through PBDestroy. Only when none exists is
		// the start handler signalled directly.
		if (mPBLib != null) {
			PBDestroy();
		} else {
			StartPBLibHandler.sendEmptyMessage(0);
		}
		LoadingAnimShow();
		newDownPercent();
		clearTimeLineData();
		// Set last, after the timeline and progress are reset for the new channel.
		updateViewScaleType=true;
	}
    
	private void moveChannel(boolean isLeft) 
	{	
		// A single channel never moves, and IsAnimating is left untouched on this early return.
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
			
			// The slide distance is one full view width, negated for a left move.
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
					// The channel only changes after the slide has finished, so the old picture is
					// what slides out.
					changeChannel();
				}
			});
			// On this SDK path startAnimation is used; otherwise the animation is attached and
			// started by hand.
			if (PelmetraLib.SDK_API_35) {
				ivPlaybackView.startAnimation(anim);
			} else {
				ivPlaybackView.setAnimation(anim);
				anim.startNow();
			}
		} else {
			// Landscape skips the slide and switches at once.
			IsAnimating = false;
			changeChannel();
		}
	}
   
    //=================================================================//
    private void updateSelChView() 
    {
    	int show_ch_num = o.VideoChNum;
   		int id, ivid;
   		TextView tv;
    	
        for (int i = 1; i <= show_ch_num; i++) {
            id = 0; ivid = 0;
            // Only 36 slots have layout ids. Beyond that, id stays 0 and the lookup below gets no
            // view.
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
    	        // Snapshot requests are staggered 2000 ms per channel, so channel 1 fires at 2 s
    	        // and channel 16 at 32 s. sKey travels in arg2 with the layout id in arg1.
    	        SnapshotHandler.sendMessageDelayed(msg, i*2000);
            }
            
            // The playing channel is marked as checked when the list is built.
            if (VideoChannel == i) {
            	showPreviewCheck(i, View.VISIBLE);
            }
        }
        //===========
        LinearLayout ll;
        // Each row holds two channels, so row n appears once there are more than 2(n-1) channels.
        // With 5 channels, rows 1 to 3 show and row 4 onward is gone.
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
		try {
			String url = PelmetraLib.getSnapshotParam(o, ch);
			snaptask = new SnapTask();
			// Layout id and key are passed as strings to the task.
			PelmetraLib.executeAsyncTask(snaptask, ""+imgID, url, ""+Key);
		} catch (Exception e) {
			// A failure is logged and no snapshot is requested for that channel.
			PelmetraLib.ELog(this, "getSnapshot("+ch+")", e);
		}
	} 
	
	private void showPreview(final int id, final Bitmap bitmap) 
	{
		try {
			ImageView 	iv = null;
			iv = (ImageView) dialogView.findViewById(id);
			// Results arriving after the dialog closed are dropped. A null bitmap shows the
			// placeholder picture.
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
	
	public void clickImage(View v) 
	{
		int ch = getChByDevImage(v);
	    showPreviewCheck(ch, View.VISIBLE);
	    // Only the pending choice moves, and the previous check mark is cleared. VideoChannel
	    // itself is not changed here.
	    if (tmpVideoChannel != ch) { //click other
	    	showPreviewCheck(tmpVideoChannel, View.GONE);
	    	tmpVideoChannel = ch;
	    }
	}	

}
