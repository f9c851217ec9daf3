package com.pelmetra.playback;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;

import push.plus.pelmetra.com.PBJNILib;

public class PlaybackDownload extends PlaybackDownloadBase implements TypeDefine
{   
 	// play lib
 	public static boolean FromPushStartListFlag = false;
 	public static LiveOO o;
 	private int EXP_INDEX = 0;
 	private Bitmap m_bmp;
 	private boolean IsH264 = true;	
 	private ImageView ivPlaybackView;
 	private ImageView ivPBAudio;
 	private ImageView ivReplay;
 	private TextView tvPlaybackTime;
 	
 	// zoom
 	private Matrix matrix = new Matrix();
 	private Matrix savedMatrix = new Matrix();
 	private int mode = 0;
 	private PointF prev = new PointF();
 	private PointF mid = new PointF();
     private float dist = 1f;
 	private boolean portrait_mode = true;
 	private boolean IsAnimating = false;

 	private String m_realPlayTime;
	private boolean Inited = false;
 	private PBJNILib mPBLib;
 	
 	private boolean IsPaused = false;
 	private boolean watermarkBurned = false;
 	private boolean firstDrawFlag = true;
 	private boolean TouchingBarFlag = false;
 	private boolean LandScaleFitFlag = true;
 	
 	private int m_Transcode = 0;
 	private String s_TranscodeErr = "";
 	private ProgressDialog transcodingDialog;
 	
 	private boolean OnLoadingFlag = true;
 	private boolean updateViewScaleType = false;
 	
 	private String PlayTime = "";
 	private int sKey = 0;
 	private boolean IsH265 = true;
 	private boolean IsCopyGestureBmp = false;
 	private boolean IsZoomResetMid = false;
 	private AlertDialog selDeviceDialog;
 	private int yZoomOffset = 0;
 	boolean isSupportHDFlag = false;
 	boolean isHDActiveFlag = false;
 	
  	
  	// ======================================= Handler ====================================== 
  	
	Handler m_handler = new Handler()
	{
		public void handleMessage(Message msg) {		
			switch (msg.what){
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
			case 1003: // burn watermark, then export
				// Export runs only when no watermark is needed or it has already been burned in.
				// EXP_INDEX 1 to 4 picks the target, and any other value exports nothing.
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
				int iStartTime = msg.arg1;
				// The reported end second is widened by one, so arg1=100, arg2=159 records the
				// span 100 to 160.
				int iEndTime = msg.arg2+1;
					
				// The start is taken only from the first report while it is still 0, and the end
				// only ever grows, so the bar covers every reported span.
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
				if (Inited && m_bmp!=null && !OnLoadingFlag){						
					tvPlaybackTime.setText(m_realPlayTime);
					
					if (!PlayTime.equals(m_realPlayTime) && !TouchingBarFlag){
						
						// While paused, a reported time just one second off (by getSecondDiff)
						// from the shown time is not taken up, so the label and bar stay on the
						// paused second.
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
				
				if (Inited && (m_bmp!=null))
				{     
					// first frame
					if (firstDrawFlag){	
						hideLoading(true);
						initImageSize();
						LOG(TypeDefine.LL.V,"UPDATE_IMAGE_MSG WavePbViewAnimation() ->"+firstDrawFlag);
						
						firstDrawFlag = false;
						WavePbViewAnimation();
						// The video type is read once, on the first drawn frame: 8 marks H.264 and
						// 12 marks H.265.
						IsH264 = (mPBLib.nVideoType == 8);
						IsH265 = (mPBLib.nVideoType == 12);
						setPlayStatusBtnEnable(true);						
					}	
					
					// No image is shown while loading, even if a bitmap already exists.
					ivPlaybackView.setImageBitmap(OnLoadingFlag?null:m_bmp);
					if (updateViewScaleType && !OnLoadingFlag){
						// Portrait, or landscape with fit on, uses the touch zoom matrix.
						// Otherwise the frame is just fitted to the view.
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
				// With HD support, the first "no record data" switches to HD and retries once. A
				// second one clears the flag and reports the failure, so retries never loop.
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
				// The zoom is checked 300 ms later rather than at once.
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
	
	private Handler SnapshotHandler = new Handler(){
		public void	handleMessage(Message msg)
		{
			
			int iKey = msg.arg2;
			// Snapshot replies are used only while the dialog is showing and only if their key
			// matches sKey, so replies from an earlier request are dropped. The dialog must exist
			// before any reply arrives.
			if (selDeviceDialog.isShowing()&& iKey==sKey)
	        {		
				int arg = msg.what;
				int lastpos = msg.arg1;
				getSnapshot(arg, lastpos, iKey);
	        }
			super.handleMessage(msg);
		}
	};
	Handler m_thumb_handler = new Handler(){
		public void	handleMessage(Message msg)
		{	
			SetFancyCoverFlowItem(msg.what,msg.obj.toString());
			
		}
	};
	
	Handler retryStartPBTaskHandler = new Handler()
	{	    
	    public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			LOG("retryStartPBTaskHandler...");
			// The failed instance is torn down before the library is started again.
			DownloadFailedToPBDestroy();
			StartPBLib();
		}
	};
	
 	// ====== Touch Zoom In/Out ====
	private View.OnTouchListener touchView = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			// Touches are consumed and ignored during animation, loading or a gesture bitmap copy.
			if (IsAnimating || OnLoadingFlag || IsCopyGestureBmp)
			{
				LOG(TypeDefine.LL.I, "touchView IsAnimating or OnLoadingFlag... so return false;");
				return true;
			}
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				prev.set(event.getX(), event.getY());
				// Mode is 0 for idle, 1 for drag and 2 for pinch zoom.
				mode = 1; // drag
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				dist = spacing(event);
				// Zoom starts only when the fingers are more than 10 px apart, which keeps the
				// scale ratio from dividing by a tiny distance.
				if (spacing(event) > 10f) {
					midPoint(mid, event);
					savedMatrix.set(matrix);
					mode = 2; // zoom
				}
				break;
			case MotionEvent.ACTION_UP:
				checkZoom(true);
				IsZoomResetMid = false;
				IsCopyGestureBmp = false;
				mode = 0;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				IsZoomResetMid = false;
				IsCopyGestureBmp = false;
				mode = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == 1) {
					float dx = event.getX() - prev.x;
					if (dx != 0f) {
						if (CanDragImage()) {
							// Each move starts again from the matrix saved at touch down, so the
							// offset is the total since then and does not pile up.
							matrix.set(savedMatrix);
							matrix.postTranslate(dx, event.getY() - prev.y);
						} else if (dx > sc(100)) {
							// swipe right
							moveChannel(false);
						} else if (dx < sc(-100)) {
							// swipe left
							moveChannel(true);
						}
					}
				} else if (mode == 2) {
					if (IsZoomResetMid) {
						midPoint(mid, event);
						mid.y += (float) yZoomOffset;
						IsZoomResetMid = false;
					}
					float newDist = spacing(event);
					if (newDist > 10f) {
						// The scale is relative to the starting distance: 200 px growing to 300 px
						// gives 1.5.
						float scale = newDist / dist;
						// At maximum zoom, further zoom in is ignored but zoom out still works.
						if (scale > 1f && IsZoomInMax()) {
							return true;
						}
						if (!LandScaleFitFlag) {
							setSwitchScale();
						}
						matrix.set(savedMatrix);
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
			}
			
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
}
