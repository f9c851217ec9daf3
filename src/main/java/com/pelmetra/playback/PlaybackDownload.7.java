package com.pelmetra.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;
import com.pelmetra.widget.DisplayUtil;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class PlaybackDownload extends PlaybackDownloadBase implements TypeDefine{

	public static boolean IsFilePlayback = false;
	
	int H_StatusBar;
	
	private Context mContext;	
    int H_HeaderBar;
    private DisplayMetrics dm;
    private int m_DownloadPercent;
    private Bitmap bmpDownPercent;
    private Canvas canvasDownPercent;
    private Paint paintDownPercent;
    private RectF rectDownPercent;
    private Bitmap m_bmp = null;
    private Matrix matrix = new Matrix();
	private View dialogView;
	private ImageView ivPlaybackView;
	private RelativeLayout rlPbController ;
	private LinearLayout llPbControllerContainer;
	private RelativeLayout rlControllerSwitchContainer;
	private RelativeLayout rlPbBottomBtnController;
	private TextView tvDownPercent;
	private ImageView imgPbControllerSwitch;
	private ImageView ivDownPercentProgress;
	private ImageView ivPbViewRewind;
	private ImageView ivPbViewPause;
	private ImageView ivPbViewPlay;
	private ImageView ivPbViewFast;
	private ImageView ivEvEnableBtn;
	private ImageView ivEvTranscodeBtn;
	private TextView tvEditVideoRange;
	private boolean IsH264 = true;	
	int screenHeight = 0;
	int screenWidth = 0;
	private boolean portrait_mode = true; 
	private boolean IsPaused = false;
	private boolean IsStop = false;
	private boolean TouchingBarFlag = false;
	private boolean LandScaleFitFlag = true;
	private PlaybackDownloadBase.CaldroidSelectorCallback callback;	
	private String PlayTime = "";
	private boolean IsH265 = true;
	private int DownloadPercentLimited = 30;
	
	
	
	
	/**
	 * Any id not listed, including ivDev01, maps to channel 1.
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
	
	private void showPreviewCheck(int ch, int vis) {
  		// A ch outside 1..36 leaves both ids at 0. The null checks skip any view not found in
  		// dialogView.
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
	 * The file name must contain "/GT_" followed by a numeric time and "_"; otherwise split() or
	 * parseLong() throws. For example, ".../GT_<digits>_x.jpg" yields <digits>.
	 */
	public void _SetThumbnail(String fn) {
 		String ThumbPath = PelmetraLib.getFolderPath(mContext, "action=.thumbnail");
 		String fullpath = ThumbPath + "/" + fn;
 		String[] ss_tmp = fullpath.split("/GT_");
 		long time = Long.parseLong(ss_tmp[1].split("_")[0]);
 		time = PelmetraLib.getTimeInMillisReal(time);
 		// msg.what carries whole seconds. Dividing the millis first keeps the int cast in range
 		// for present-day epoch times.
 		int timesec = (int)(time / 1000);
 		Message msg = new Message();
 		msg.what = timesec;
 		msg.obj = fullpath;
 		m_thumb_handler.sendMessage(msg);
 	}
 	/**
 	 * A no-argument Handler runs handleMessage on the Looper of the thread that built this object.
 	 * SetFancyCoverFlowItem therefore runs there, not on the caller of _SetThumbnail.
 	 */
 	Handler m_thumb_handler = new Handler() {
 		@Override
        public void handleMessage(Message msg) {
 			SetFancyCoverFlowItem(msg.what, msg.obj.toString());
 		}
 	};
 	
 	private void UpdateDownloadPercent() {
 		tvDownPercent.setText("" + m_DownloadPercent);
 		// Integer math maps 0..100 to 0..360 degrees. For example, 30% gives 108 and 45% gives
 		// 162.
 		int sweep = m_DownloadPercent * 360 / 100;
 		// 270 degrees is twelve o'clock. Each call draws onto the same bitmap without clearing it,
 		// so a larger sweep covers the earlier arcs.
 		canvasDownPercent.drawArc(rectDownPercent, 270, sweep, false, paintDownPercent);		
 		ivDownPercentProgress.setImageBitmap(bmpDownPercent);
 		// The edit button appears only for H.264/H.265 and only once the download reaches
 		// DownloadPercentLimited (30%).
 		if ((IsH264 || IsH265) && (ivEvEnableBtn.isShown() == false)) {
 			if (m_DownloadPercent >= DownloadPercentLimited) {
 				ivEvEnableBtn.setVisibility(View.VISIBLE);
 			}
 		}
 	}
 	
 	/**
 	 * m_bmp must be non-null. postScale multiplies onto the current matrix, so a second call
 	 * compounds. For example, 1920x1080 on a 1080x2340 display gives min(0.5625, 2.1667) = 0.5625.
 	 */
 	public void minZoom() {
		float minScaleR = 1;
	    minScaleR = Math.min(
	     (float) dm.widthPixels / (float) m_bmp.getWidth(),
	       (float) dm.heightPixels / (float) m_bmp.getHeight());
	    matrix.postScale(minScaleR, minScaleR);
	}
 	
 	private void initImageSize() {
		if(null == m_bmp) return;
		minZoom();
		center();
		ivPlaybackView.setImageMatrix(matrix);
	}
 	
 	public boolean CanDragImage() {
		if(null == m_bmp) return false;

	    Matrix m = new Matrix();
	    m.set(matrix);

	    // 图片现宽度
	    RectF rect = new RectF(0, 0, m_bmp.getWidth(), m_bmp.getHeight());
	    m.mapRect(rect);
	    final float width  = rect.width();

	    // Dragging is allowed once the image is more than 10% wider than the screen.
	    return (width > 1.1f * screenWidth);
	}
	
	public boolean IsZoomInMax() {
		if(null == m_bmp) return false;
		
		Matrix m = new Matrix();
		m.set(matrix);
		
		// 图片现宽度
		RectF rect = new RectF(0, 0, m_bmp.getWidth(), m_bmp.getHeight());
		m.mapRect(rect);
		final float width  = rect.width();
		
		// The max-zoom threshold is 4x the screen width. checkZoom(true) keeps widths up to 5x, so
		// widths between 4x and 5x count as max but survive a reset.
		return (width > 4f * screenWidth);
	}
	
	public void checkZoom(boolean IsReset) {
		if(null == m_bmp) return;
		
	    Matrix m = new Matrix();
	    m.set(matrix);

	    // 图片现宽度
	    RectF rect = new RectF(0, 0, m_bmp.getWidth(), m_bmp.getHeight());
	    m.mapRect(rect);
	    final float height = rect.height();
	    final float width  = rect.width();

	    // A reset leaves the zoom alone while the width lies between 1x and 5x the screen width.
	    if (IsReset && width >= screenWidth && width <= 5 * screenWidth) {
	        return;
	    }
	    // Landscape fill stretches each axis on its own to exactly screenWidth x screenHeight, so
	    // the aspect ratio is not kept.
	    if (!IsReset && !portrait_mode && LandScaleFitFlag) {
	    	// 横屏状态 && 图片宽度不满屏
	    	float scaleX = (float) screenWidth / width;
	        float scaleY = (float) screenHeight / height;
	        matrix.postScale(scaleX, scaleY);
	    }
	    else if (!IsReset && portrait_mode && screenWidth != width) {
	    	// 竖屏状态 && 图片缩放至自适应屏幕宽度
	    	float height_scale = (float) screenWidth / (float) m_bmp.getWidth() * (float) m_bmp.getHeight() / height;
	    	float scaleX = (float) screenWidth / width;
	        float scaleY = height_scale;
	        matrix.postScale(scaleX, scaleY);
	    }
	    else {
	    	// Uniform fit: the smaller ratio keeps the whole image inside the screen.
	    	float scaleX = (float) screenWidth / width;
	        float scaleY = (float) screenHeight / height;
	        float scale = Math.min(scaleX, scaleY);
	        matrix.postScale(scale, scale);
	    }

	    center();
	    ivPlaybackView.setImageMatrix(matrix);
	}
	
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
	    // These locals shadow the fields. center() measures from dm, or from the usable size on
	    // API 35 landscape, while checkZoom scales against the fields.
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

	    // Images shorter than the area less twice the bar height are centred vertically. On API 35
	    // portrait, the controller height is taken out first.
	    if (height < screenHeight - H_StatusAndHeader*2) {
	    	if (PelmetraLib.SDK_API_35 && portrait_mode) {
	    		deltaY = (screenHeight - height - rlPbController.getHeight()) / 2 - rect.top;
	    	}
	    	else {
	    		deltaY = (screenHeight - height) / 2 - rect.top;
	    	}
	    }
	    else if (rect.top > H_StatusAndHeader || height == screenHeight) {
	    	deltaY = -(rect.top - H_StatusAndHeader);
	    }
	    else if (rect.bottom < screenHeight - H_StatusAndHeader) {
	    	deltaY = ivPlaybackView.getHeight() - rect.bottom - H_StatusAndHeader;
	    }

	    screenWidth = dm.widthPixels;
	    if (PelmetraLib.SDK_API_35 && !portrait_mode) {
	        screenWidth = DisplayUtil.getUsableScreenSize(mContext).width();
	    }
	    // Narrow images are centred. Wider ones are clamped so that neither the left nor the right
	    // edge leaves a gap.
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
	
	/**
	 * The event needs at least two pointers; getX(1) throws otherwise.
	 */
	public float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);//逐点相减
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);//直角三角形算矩离
    }
    
    /**
     * Same two-pointer rule as spacing(). The result is written into point rather than returned.
     */
    public void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);//获得两坐标的合
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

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
				// Returning false leaves the long press unconsumed, so the normal click
				// (PB_Rewind) also fires on release.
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
				// Same as rewind: PB_Fast also runs after PB_Fast_Long.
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
		// This stays hidden until UpdateDownloadPercent reveals it at the download threshold.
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
			newDownPercent();
		}
		
		
		
		////Callback init
		callback = new CaldroidSelectorCallback() {
			
			@Override
			public void selectTimeChange(Calendar date) {
				TouchingBarFlag = true;
				// Pausing only when not already paused keeps a drag from toggling an existing
				// pause.
				if (IsPaused == false) {
					PB_Pause();
				}
				showThumbView(date);
				if (!portrait_mode) {
					rlControllerSwitchContainer.setVisibility(View.GONE);
				}
				// The bottom buttons are hidden while the bar is being dragged and restored in
				// selectTimeEnd.
				rlPbBottomBtnController.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void selectTimeEnd(Calendar date) {
				TouchingBarFlag = false;
				long unixtime = date.getTimeInMillis() / 1000;
				String tmpPlayTime = PelmetraLib.getTimeFrom1970SecsReal(unixtime);
				// Playback restarts only when the chosen second differs from the current one and
				// converted to a non-empty string. It also never restarts in edit mode or after a
				// stop.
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
				// The label, thumbnail and controller are left untouched unless the label view and
				// both ends are present.
				if ((tvEditVideoRange != null) && (Start != null) && (End != null)) {
					int StartMin = Start.get(Calendar.MINUTE);
					int StartSec = Start.get(Calendar.SECOND);
					int EndMin = End.get(Calendar.MINUTE);
					int EndSec = End.get(Calendar.SECOND);
					// MillisDiff holds seconds, not milliseconds. For example, 75 gives "1m 15"
					// and then "(1m 15s)"; 45 gives "(45s)".
					long MillisDiff = (End.getTimeInMillis() - Start.getTimeInMillis()) / 1000;
					String strSec = "";
					if (MillisDiff > 59) {
						strSec = "" + MillisDiff/60 + "m ";
						MillisDiff = MillisDiff%60;
					}
					strSec += MillisDiff;
					// Only minutes and seconds are shown, so the hour of the start and end is not
					// displayed.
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
}
