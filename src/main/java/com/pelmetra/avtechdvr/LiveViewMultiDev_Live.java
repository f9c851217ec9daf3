/*
 * Runs the live streams of a multi-device live view. startLive builds a task callback and a native
 * live-library callback, then walks every slot and either logs in over RTSP directly or first asks
 * for a NATT tunnel, whose result comes back through the task callback and leads to the RTSP
 * login. The native library calls back per device id. Each video frame is decoded into a
 * per-device bitmap, handed to the parent's draw handlers, and may be watermarked, recorded,
 * snapshotted or cached; each audio packet goes into a ring queue that a handler plays. Most state
 * is shared with the parent activity: the oo slot array, the combo maps, the audio channel fields
 * and the record states. M_SINGLE_CH selects grid mode (0) or one slot shown alone (n, meaning
 * slot n-1). startLive must run before any other call, because it creates mLiveTask and mLiveLib;
 * onDestroy sets LogoutFlag and starts a staged logout that ends with finish().
 */
package com.pelmetra.avtechdvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelmetra.HwDecode.DecoderMediaCodec;
import com.pelmetra.NATT.NATTJNILib;
import com.pelmetra.main.EagleEyes;
import com.pelmetra.main.WatermarkRecordEncoder;
import com.pelmetra.playback.BitmapCacheManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import push.plus.pelmetra.com.DecoderJNILib;
import push.plus.pelmetra.com.LiveJNILib;

public class LiveViewMultiDev_Live implements TypeDefine
{
    /**
     * The hosting activity, cast from the constructor's context. Most UI flags, audio selection
     * and record state read and written here live on it.
     */
    private LiveViewMultiDev parent;
    private MultiDevItemOO mo;
    /**
     * Same array reference as the parent's, one entry per slot; task callbacks with modes 0, 1, 3
     * and 6 replace entries in place, so the parent sees them too.
     */
    private LiveOO oo[];
    /**
     * Entries watched by the NATT polling thread, at most one per tunnel. A null entry is skipped;
     * it is filled in gotNattConnect and cleared on expiry or by disconnectNATT.
     */
    private LiveOO noo[];

    /**
     * Number of slots; it bounds most per-slot loops, while several arrays below are fixed at 16.
     */
    private int ChildNo = 1;

    /**
     * 0 means grid view; n > 0 means slot n-1 is shown alone. The constructor sets 1 when there is
     * exactly one slot, and setDVRCH later copies the parent's value.
     */
    private int M_SINGLE_CH = 0;
    /**
     * Grid page layout copied from the parent; chValid pairs a base with panel codes such as 4
     * with 41 to 44 and 6 with 61 to 63.
     */
    private int M_CUT_BASE = 6;
    private int M_CUT_PANEL = 61;

    /**
     * Per slot, true once a connection attempt has started or failed, so goNextConnect and
     * gotNattConnect skip it; NattReConnect clears it before reconnecting.
     */
    public boolean ConnFlag[];
    /**
     * LiveNattConnect and LiveReLogin check this flag; gotNattConnect clears it whenever a NATT
     * result arrives.
     */
    private boolean NATT_LOCK = false;
    /**
     * True from NattReConnect's disconnect until its delayed reconnect runs; NattReConnectWait
     * keeps re-posting itself while this or NATT_LOCK is set.
     */
    private boolean RELOGIN_NATT_LOCK = false;
    /**
     * Ensures only one polling thread is started; onDestroy clears it so the loop ends on its next
     * tick.
     */
    private boolean NattPollingFlag = false;
    /**
     * Host names of opened tunnels (cloud uuid or original IP), closed one by one at teardown. The
     * synchronized wrapper is used because the polling thread removes entries through disConnNatt.
     */
    private List<String> listNatt = Collections.synchronizedList(new ArrayList<String>());
    /**
     * 1-based device ids whose login returned 1; the logout handler logs out each of them, and a
     * non-empty list makes the logout thread wait for callbacks.
     */
    private List<Integer> listRTSP = new ArrayList<Integer>();

    private boolean FirstAudioFlag = true;
    public LiveJNILib mLiveLib;
    private LiveViewMultiDev_LiveTask mLiveTask;
    /**
     * RTSP URL per slot, built in LiveRTSPConnect and read by the login task and the logout logs.
     */
    private String url[] = new String[16];
    /**
     * Set by onDestroy; connect, reconnect and polling paths return early once it is true, and
     * callbacks after it only record -6 and -7.
     */
    private boolean LogoutFlag = false;

    /**
     * Last callback message code. It stays 255 until the first callback, and the logout thread
     * polls it from another thread, hence volatile.
     */
    private volatile int mMsg = 255;
    public int ManualFreeFlag = 0;
    /**
     * Per slot, true once login has answered (success, error or failure); canGoBack refuses to
     * leave until every slot has it.
     */
    public boolean HasLoginResponse[];

    /**
     * Copied from the parent. A row iComboCh[dev][slot] greater than 0 means that slot is served
     * by dev's connection; the value is the slot's channel number taken from mo.MDO.
     */
    private boolean bIsCombo[];
    private int iComboCh[][];

    /* for getDVRInfo */
    public int LibBmpWidth[] = new int[16];
    public int LibBmpHeight[] = new int[16];
    public int LibBmpFormat[] = new int[16];
    public int infoQuality[] = new int[16];
    public int infoOnlineUser[] = new int[16];
    public String infoServerTime[] = new String[16];
    /* for getDVRInfo */

    private boolean AlertOverBufferSize = false;
    /**
     * Lets the very first callback turn a -2 into -1; after the first callback it stays true.
     */
    private boolean checkFirstMsgIsRelogin = false;
    /**
     * Set by callback -9. While it is false a -2 callback sets TryTcpLogin, and the login task
     * passes 2 instead of 0 when TryTcpLogin is true.
     */
    private boolean GotAutoLogin = false;
    private boolean TryTcpLogin = true;
    /**
     * Resolution saved by SaveCurrentResolution before ePTZ is turned on, and sent back when ePTZ
     * is turned off.
     */
    private String NvrOrgResolution = "QVGA";
    /**
     * Last IP camera info string; a different string from the library triggers message 1006 to the
     * parent.
     */
    public String IPCamInfo = "";
    private DecimalFormat DecFormat;

    /* Decoder */
    private DecoderJNILib mDecoder;
    private DecoderMediaCodec mHwDecoder;
    /**
     * The first resize of a device only initialises its decoder; later resizes deinitialise and
     * then initialise again.
     */
    private boolean DecoderNvrNotFirstTime[] = new boolean[16];

    /* Live Record */
    private int RecVideoStreamType = 8;
    private int RecAudioStreamType = 11;
    /* Live Record */

    private int eessNVR = 0;
    public String eessStr = "";
    /**
     * Per device, set by setSnapshotBmp in grid mode; the next decoded frame of that device takes
     * the snapshot and clears it.
     */
    private boolean snapshot_nvr_flag[] = new boolean[16];

    /* NATT */
    public long nattCurrentRemainingTime[] = new long[16];
    private long nattCurrentRemainingQuota[] = new long[16];
    private long nattMyRemainingQuota[] = new long[16];
    private long SysCurrentTime[] = new long[16];
    public boolean showQuotaRunOutFlag[] = new boolean[16];
    public boolean showUsingBuddyQuotaFlag[] = new boolean[16];
    /* NATT */

    public boolean AudioMuteOn = false;
    public boolean AudioMuteForce = false;
    /**
     * While MicrophoneSending is true, playback packets are dropped and setMicrophone does
     * nothing.
     */
    private boolean MicrophoneOn = false;
    private boolean MicrophoneSending = false;
    private LiveAudio mLiveAudio;
    /**
     * Ring indices into AudioData: the producer writes at audio_add_index, the handler plays at
     * audio_get_index, and audio_old_index is the slot still being played (-1 before the first).
     */
    private int audio_add_index = 0;
    private int audio_get_index = 0;
    private int audio_old_index = -1;
    /**
     * Set once LiveAudio has been initialised and the queue allocated; gates both queueing and
     * playback, and is cleared at teardown.
     */
    private boolean PlayAudioFlag = false;
    private ByteBuffer AudioByteBuf;
    /**
     * Audio ring of AUDIO_QUEUE_SIZE slots; a non-null slot has not been freed by the player yet,
     * so the producer drops a packet whose target slot is still occupied.
     */
    private byte AudioData[][];
    /**
     * One-shot per device so the unsupported-format message is posted once.
     */
    private boolean isPostedMsg_UnsupportImgFmt[] = new boolean[16];

    /* Media Store */
    long captureSnapshotTime[] = new long[16];//捕捉快照的时间
    long SnapshotCacheTime = 1 * 60 * 1000;

    /* ------------------for encoder------------------- */
    public Bitmap[] bitmapNVR = new Bitmap[16];
    /** Double buffer per channel for soft h264 (avoids tearing while the encoder reads the shown frame). */
    public Bitmap[][] displayBmp = new Bitmap[16][2];
    /**
     * Index (0 or 1) of the front buffer of displayBmp per device; volatile so the encoder thread
     * sees the swap made by the decode thread.
     */
    public volatile int[] displayIdx = new int[16];
    /** Per-channel watermark live recording encoder. */
    public WatermarkRecordEncoder[] wmRecEnc = new WatermarkRecordEncoder[16];
    /** Per-channel: true if watermark recording is active (wmRecEnc open). */
    private boolean[] wmRecMode = new boolean[16];
    /**
     * Incremented once per successfully decoded frame.
     */
    public int cnt = 0;
    public int tmpCnt = 0;
    /**
     * Only the first successful login in single-slot mode sends message 0 to the parent.
     */
    private boolean FirstLoginFlag = true;
    /**
     * Per device, true after a successful login callback; SetParameter is sent only to devices
     * with it set in the multi-device paths of setDVRCH.
     */
    private boolean[] HasRtspLogined = new boolean[16];

    /**
     * Set when the selected audio channel failed; it stops updateUoiAudioButton from re-enabling
     * audio on the next channel it picks.
     */
    public boolean isStopEnableAudioFlag = false;

    /**
     * Runs on the thread that created the handler; msg.what carries the device id. For
     * independent-channel devices it rolls HighResolution back to the previous value and tells the
     * parent.
     */
    private Handler handlerAlertOverBufferSize = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            PelmetraLib.showAlarmDialog(parent, R.string.alert, R.string.msg_alert_overBufferSize);

            LiveOO o = oo[msg.what];
            if (o.IsIndep)
            {
                o.HighResolution = o.PrevHighResolution;
                parent.setBackStreamTypePrev(o.HighResolution);
            }
        }
    };

    /**
     * Staged teardown driven by the logout thread: what 1 logs out every RTSP device, any other
     * value releases everything. Decoders are deinitialised first, which also closes running
     * recordings, before the library exits.
     */
    Handler LiveLogoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                for (int i = 0; i < listRTSP.size(); i++)
                {
                    // Ids in listRTSP are 1-based, hence url[devId - 1].
                    int devId = listRTSP.get(i);

                    LOG(LL.I, "mLiveLib.Logout(" + devId + ") [" + url[devId - 1] + "] mMsg=" + mMsg);
                    mLiveLib.Logout(devId, ManualFreeFlag);
                    LOG(LL.E, "mLiveLib.Logout(" + devId + ") [" + url[devId - 1] + "] OK");
                    LOG(LL.W, "K111 => onDestroy() mMsg=" + mMsg);
                }
            } else
            {
                LOG(LL.W, "K222 => onDestroy() mMsg=" + mMsg);

                // Runs before Exit so recordings still in progress are closed through the decoder
                // while it exists.
                deinitDecoderAll();
                PlayAudioFlag = false;

                LOG("mLiveLib.Exit() [" + url + "] mMsg=" + mMsg);
                mLiveLib.Exit();
                LOG("mLiveLib.Exit() OK");

                // Drops the buffers that referenced decoder and library memory so nothing keeps
                // them reachable after Exit.
                intBuffer = null;
                AudioByteBuf = null;

                if (mLiveAudio != null)
                    mLiveAudio.release();

                if (liveMicrophone != null)
                {
                    liveMicrophone.stopMicRecord();
                    liveMicrophone = null;
                }

                // Only the first ChildNo bitmaps are recycled, then the whole array is dropped.
                for (int nvrCh = 0; nvrCh < ChildNo; nvrCh++)
                {
                    if (bitmapNVR[nvrCh] != null)
                    {
                        LOG(LL.V, "bitmapNVR[" + nvrCh + "].recycle();");
                        bitmapNVR[nvrCh].recycle();
                    }
                }
                bitmapNVR = null;

                // Release watermark recording encoders.
                if (wmRecEnc != null)
                {
                    // Stops each encoder without a completion callback and clears its slot, so
                    // offerWmRecFrame finds nothing to feed.
                    for (int i = 0; i < wmRecEnc.length; i++)
                    {
                        if (wmRecEnc[i] != null)
                        {
                            wmRecEnc[i].stop(null);
                            wmRecEnc[i] = null;
                        }
                    }
                }

                displayBmp = null;
                // With open tunnels, CloseNattSocket closes them on a worker thread and finishes
                // there; otherwise the live flag is cleared and the activity finishes at once.
                if (listNatt != null && listNatt.size() > 0)
                {
                    CloseNattSocket();
                } else
                {
                    LiveViewMultiDev.LivingFlag = false;
                    finish();
                }
                System.gc();
            }
            super.handleMessage(msg);
        }
    };

    /** Returns the bitmap of the channel that should be shown (soft h264 with double buffer). */
    public Bitmap getFrontDisplayBmp(int devId) {
        try {
            if (displayBmp == null || devId < 0 || devId >= displayBmp.length) return null;
            Bitmap b = displayBmp[devId][displayIdx[devId]];
            return (b != null && !b.isRecycled()) ? b : null;
        } catch (Exception e) { return null; }
    }
    public LiveTouchQuickPTZ myQuickPTZ;
    private LiveMicrophone liveMicrophone;
    private IntBuffer intBuffer;
    BitmapCacheManager bitmapCacheManager;

    /**
     * Sent by __ResizeImage so the parent can re-layout its view after a new frame size, only in
     * single-slot mode.
     */
    Handler updateMyLiveViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if (M_SINGLE_CH > 0)
            {
                parent.updateMyLiveView();
            }
            super.handleMessage(msg);
        }
    };
    /* ------------------for encoder------------------- */

    public LiveViewMultiDev_Live(Context context)
    {
        LOG("LiveViewMultiDev_Live create()");

        parent = (LiveViewMultiDev) context;

        mo = parent.mo;
        ChildNo = parent.ChildNo;
        // Shares the parent's array rather than copying it, so replacements made here are visible
        // to the parent.
        oo = parent.oo; //如果是單畫面，那就是組合數
        noo = new LiveOO[ChildNo];

        ConnFlag = new boolean[ChildNo];
        HasLoginResponse = new boolean[ChildNo];

        bIsCombo = parent.bIsCombo;
        iComboCh = parent.iComboCh;

        NATTJNILib.getInstance(parent).setLiveMode(NATTJNILib.NATT_MODE_MULTIPLE);

        // One slot means single-slot mode on slot 0 from the start; several slots start in grid
        // mode.
        M_SINGLE_CH = (ChildNo > 1 ? 0 : 1);
        M_CUT_BASE = parent.M_CUT_BASE;
        M_CUT_PANEL = parent.M_CUT_PANEL;
        LOG(LL.V, "LiveViewMultiDev_Live() ChildNo=" + ChildNo);

        DecFormat = new DecimalFormat("00000");

        // Every device starts by dropping frames until its first I-frame, so decoding never begins
        // mid-GOP.
        for (int i = 0; i < 16; i++)
            WaitForIFrame[i] = true;

        MultiDevAudioMuteFlag = new boolean[ChildNo];
        for (int i = 0; i < ChildNo; i++)
            MultiDevAudioMuteFlag[i] = false;

        for (int i = 0; i < 16; i++)
            HasRtspLogined[i] = false;

        for (int i = 0; i < 16; i++)
            isPostedMsg_UnsupportImgFmt[i] = false;
    }

    private void LOG(LL type, String msg)
    {
        PelmetraLib.LOG(type, "MyLive_Live", msg);
    }

    private void LOG(String msg)
    {
        PelmetraLib.LOG(LL.D, "MyLive_Live", msg);
    }

    // MAIN ACTION - Live
    public void GetLoginInfo(int deviceId)
    {

        LOG(LL.V, "Live GetLoginInfo(" + deviceId + ") mLiveTask.GetLoginInfoTask(" + deviceId + ")");
        mLiveTask.GetLoginInfoTask(deviceId);
    }

    /**
     * The task must exist first, because initLiveLib connects slots and those connects go through
     * mLiveTask.
     */
    public void startLive()
    {
        initLiveTask();
        initLiveLib();
    }

    private void initLiveTask()
    {
        // Bridge through which the task layer reads slot data and reports results; _setTask's mode
        // tells which stage finished.
        LiveViewMultiDev_LiveTask.TaskCallback taskCallback = new LiveViewMultiDev_LiveTask.TaskCallback() {

            @Override
            public LiveOO getLiveOO(int devId)
            {
                return oo[devId];
            }

            @Override
            public int getChannelNo()
            {
                // Uses the current single slot; in grid mode this passes -1 to the parent.
                return parent.getChannelNo(M_SINGLE_CH - 1);
            }

            @Override
            public int getChannelNo(int devId)
            {
                return parent.getChannelNo(devId);
            }

            @Override
            public void _setTask(int devId, LiveOO o, int mode)
            {
                // Modes 0, 1, 3 and 6 first store the updated entry in oo. 0 and 5 are login-info
                // success and error, 1 and 2 NATT success and error, 3 and 6 NVR and DVR
                // capability, 7 runs goNextConnect; any other mode does nothing.
                switch (mode)
                {
                    case 0:
                        oo[devId] = o;
                        gotTaskLoginInfo(devId, false);
                        break;

                    case 1:
                        oo[devId] = o;
                        gotNattConnect(devId, false);
                        break;

                    case 2:
                        gotNattConnect(devId, true);
                        break;

                    case 3:
                        oo[devId] = o;
                        gotNvrCapability(devId);
                        break;

                    case 5:
                        gotTaskLoginInfo(devId, true);
                        break;

                    case 6:
                        oo[devId] = o;
                        gotDvrCapability(devId);
                        break;

                    case 7:
                        goNextConnect();
                        break;
                }
            }

            @Override
            public boolean getFlag(int mode)
            {
                // Mode 2 reports whether the stream is at least 640x480; mode 3 only shows the
                // DPTZ buttons and returns false; other modes return false.
                boolean r = false;

                switch (mode)
                {
                    case 1:
                        // ePTZ_On
                        return parent.ePTZ_On;

                    case 2:
                        r = mLiveLib.width >= 640 && mLiveLib.height >= 480;
                        break;
                    case 3:
                        parent.showDPTZ_Btns();
                        break;
                }
                return r;
            }

            @Override
            public int getParent(int mode)
            {
                // Maps query codes to the library's profile index or the parent's hot point and
                // panel size; unknown codes give 0.
                switch (mode)
                {
                    case 4:
                        return mLiveLib.profileIndex;
                    case 101:
                        return parent.HotPointX;
                    case 102:
                        return parent.HotPointY;
                    case 103:
                        return parent.PanelWidth;
                    case 104:
                        return parent.PanelHeight;
                }
                return 0;
            }

            @Override
            public void setParent(int mode, String value)
            {
                switch (mode)
                {
                    case 201:
                        parent.updateShutterLevelProgress(value);
                        break;

                    case 202:
                        parent.updateIRIntensityBtn();
                        break;

                    case 203:
                        parent.updateLEDLevelProgress(value);
                        break;
                    default:
                        break;
                }
            }

            // Returns the 1-based slots that one connection serves. For a combo device a slot
            // counts if its iComboCh entry is set, or if it shares the device's uuid and has a
            // channel number above 0. Example: slots 0 to 2 with one uuid and chNo 1, 2, 0 and no
            // map yet give [1, 2].
            @Override
            public ArrayList<Integer> getComboChannel(int devId)
            {
                int Channel = 0;
                ArrayList<Integer> ComChList = new ArrayList<Integer>();
                if (bIsCombo[devId])
                {
                    for (int gi=0; gi<ChildNo; gi++)
                    {
                        Channel = gi+1;
                        if (iComboCh[devId][gi] > 0) //local_ip
                        {
                            LOG("getComboChannel -> local_ip -> devId=" + devId + ", channel=" + Channel);
                            ComChList.add(Channel);
                            continue;
                        }

                        //cloud_qrcode
                        if (!oo[devId].uuid.equals(oo[gi].uuid))
                            continue;

                        if (mo.MDO[gi].chNo <= 0)
                            continue;

                        LOG("getComboChannel -> cloud_qrcode -> devId=" + devId + ", channel=" + Channel);
                        ComChList.add(Channel);
                    }
                } else
                {
                    // A non-combo device serves only its own slot.
                    Channel = devId + 1;

                    ComChList.add(Channel);
                }
                return ComChList;
            }

        };

        // The task layer is built around the callback, so its results come back on the paths
        // above.
        mLiveTask = new LiveViewMultiDev_LiveTask(parent, taskCallback);

        // Routes touch-PTZ gestures to the parent's UI and to SetPtzButton on the current single
        // slot.
        LiveTouchQuickPTZ.QPtzCallback liveQPTZCallback = new LiveTouchQuickPTZ.QPtzCallback() {
            @Override
            public void _HidePtzIconAll()
            {
                parent._HidePtzIconAll();
            }

            @Override
            public void _ShowPtzMoveIcon(int m)
            {
                parent._ShowPtzMoveIcon(m, true);
            }

            @Override
            public void _SetQuickPtzTouchDownAnim(int x, int y)
            {
                parent.mUILib.showQuickPtzTouchDownAnim(x, y);
            }

            @Override
            public void _SetQuickPtzZoomInMore()
            {
                SetPtzButton(9999, 6);

                parent.mUILib.showZoomInMore(true);
            }

            @Override
            public void _SetQuickPtzZoomOutMore()
            {
                SetPtzButton(9999, 7);

                parent.mUILib.showZoomInMore(false);
            }

            @Override
            public void _SetQuickPtzZoomMaxAnim(int x, int y)
            {
                // The hot point is stored on the parent before the zoom command, because the task
                // reads it back through getParent modes 101 and 102.
                parent.HotPointX = x;
                parent.HotPointY = y;

                parent.mUILib.showPtzZoomMaxAnim(true);
                SetPtzButton(9998, 1);
                parent.SetPtzZoomMax();
            }
        };

        // Starts on slot 0; setDVRCH switches it to the slot being shown.
        myQuickPTZ = new LiveTouchQuickPTZ(oo[0], liveQPTZCallback);
    }

    /**
     * On error the slot fails. On success the first delivery marks the cached info as present,
     * stores it when preview is supported, and calls LiveRTSPConnect, which now passes its cache
     * check; GotCacheInfo stops a second delivery from reconnecting.
     */
    private void gotTaskLoginInfo(int devId, boolean isError)
    {
        if (isError)
        {
            LOG(LL.W, "[" + oo[devId].Title + "][" + devId + "] LiveRTSPConnectFail()");
            LiveRTSPConnectFail(devId);
        } else
        {
            if (!oo[devId].GotCacheInfo)
            {
                oo[devId].GotCacheInfo = true;

                LOG(LL.D, "[" + oo[devId].Title + "][" + devId + "] Got Cache Login Info!!! ~");
                if (oo[devId].isSupportLivePreviewFlag)
                {
                    LiveCacheInfo.SetCacheInfo(parent, oo[devId]);
                }

                LiveRTSPConnect(devId);
            }
            // Lite IP cameras whose settings forbid manual recording lose the record control: the
            // whole button when one slot is shown, otherwise the slot's 1-based entry.
            if (ChildNo == 1)
            {
                LiveOO liveO = oo[M_SINGLE_CH - 1];
                if (liveO.isPelmetraLiteIPCFlag && !liveO.liteipc.manual_record)
                {
                    parent.setLiveRecordEnable(false);
                }
            } else
            {
                if (oo[devId].isPelmetraLiteIPCFlag && !oo[devId].liteipc.manual_record)
                    parent.ManualRecordEnable[devId + 1] = false;
            }
        }
    }

    /**
     * A NATT result for devId applies to every slot with the same uuid that is not yet connected.
     * Errors mark those slots connected and failed; success connects each one (combo or plain
     * RTSP), tracks the first matching slot for polling, and starts the poller once.
     */
    private void gotNattConnect(int devId, boolean isError)
    {
        int doNatInit = 1;

        NATT_LOCK = false;
        // If logout began before the result arrived, nothing is connected.
        if (LogoutFlag) //再傳來訊息之前就先離開了
            return;

        String id = oo[devId].uuid;

        for (int i = 0; i < ChildNo; i++)
        {
            if (ConnFlag[i] || !id.equals(oo[i].uuid))
                continue;

            if (isError)
            {
                ConnFlag[i] = true;
                LOG(LL.W, "[" + oo[i].Title + "][" + i + "] LiveNattConnectFail()");
                LiveNattConnectFail(i);
            } else
            {
                if (bIsCombo[i])
                {
                    if (!ConnFlag[i])
                    {
                        LOG(LL.D, "[" + oo[i].Title + "][" + i + "] GetComboConnect()");
                        GetComboConnect(i);
                    }
                } else
                {
                    LOG(LL.D, "[" + oo[i].Title + "][" + i + "] LiveRTSPConnect()");
                    LiveRTSPConnect(i);
                }

                // Only the first matching slot is put in noo, so a shared tunnel's countdown is
                // polled once rather than once per slot.
                if (doNatInit == 1)
                {
                    noo[i] = oo[i];
                    LOG(LL.V, "[" + oo[i].Title + "][" + i + "] initNattParams()");
                    initNattParams(oo[i]);
                    doNatInit = 0;
                }
                if (!NattPollingFlag)
                {
                    NattPollingFlag = true;
                    NattPolling();
                }
                LOG(LL.I, "o.NATT_CONNECT_OK_TYPE=" + oo[i].NATT_CONNECT_OK_TYPE);
            }
        }

        // Login method 3 records the tunnel host so teardown can close it: the uuid for cloud
        // devices, the original IP otherwise.
        if (!isError)
        {
            if (oo[devId].LoginMethod == 3)
            {
                if (oo[devId].IsCloud)
                {
                    listNatt.add(id);
                } else
                {
                    listNatt.add(oo[devId].Org_IP);
                }
            }
        }
    }

    /**
     * For buddy cloud devices, connct_time_each must hold a decimal integer of seconds; 0 means
     * unlimited time. Example: "600" gives a 600-second countdown with BuddyInfinityTime false.
     */
    public void initNattParams(LiveOO o)
    {
        if (o.IsCloud)
        {
            if (o.co.IsBuddy)
            {
                o.BuddyRemainingTime = Integer.parseInt(o.co.connct_time_each);
                o.BuddyInfinityTime = o.BuddyRemainingTime == 0;
            }
            LOG("BuddyInfinityTime = " + o.BuddyInfinityTime + ", BuddyRemainingTime = " + o.BuddyRemainingTime);
        }
    }

    /**
     * Updates the first cloud slot whose uuid matches and stops. The countdown timestamp is
     * refreshed only when the countdown value changes; the quota-out and buddy-quota flags are
     * one-shot per slot.
     */
    public void setNattTransferInfo(String duuid, long countdown, long remain, long myremain, int nattMsg)
    {
        for (int i = 0; i < ChildNo; i++)
        {
            if (oo[i] == null || !oo[i].IsCloud || !oo[i].co.uuid.equals(duuid))
                continue;

            LOG("MSG_NATT_EVENT nattEvent=" + nattMsg);

            if (nattMsg == NATTJNILib.LINE_DROP_EVENT_NORMAL)
            {
                if (nattCurrentRemainingTime[i] != countdown)
                {
                    SysCurrentTime[i] = System.currentTimeMillis();
                    nattCurrentRemainingTime[i] = countdown;
                }
                nattCurrentRemainingQuota[i] = remain;
                nattMyRemainingQuota[i] = myremain;
            } else if (nattMsg == NATTJNILib.LINE_DROP_EVENT_TIMEOUT)
            {
                if (nattCurrentRemainingTime[i] != countdown)
                {
                    SysCurrentTime[i] = System.currentTimeMillis();
                    nattCurrentRemainingTime[i] = countdown;
                }
                PelmetraLib.showToastHandler(parent, 0, R.string.timesup, oo[i]);
            } else if (nattMsg == NATTJNILib.LINE_DROP_EVENT_OUTOFQUOTA)
            {
                if (!showQuotaRunOutFlag[i])
                {
                    showQuotaRunOutFlag[i] = true;
                    oo[i].CloudRemainQuota = PelmetraLib.GetMegaByteStr(0L);
                }
            } else if (nattMsg == NATTJNILib.LINE_DROP_EVENT_USINGBUDDYQUOTA)
            {
                if (!showUsingBuddyQuotaFlag[i])
                    showUsingBuddyQuotaFlag[i] = true;
            }
            break;
        }
    }

    /**
     * Background one-second ticker that runs until polling is stopped or logout begins. For each
     * tracked tunnel it counts down its lifetime, reacts to a changed NATT event, and refreshes
     * the remaining-time text. When a slot expires, the break skips the remaining slots until the
     * next tick.
     */
    private void NattPolling()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // Per-slot count of ticks since the shared countdown last changed; see the
                    // existing note further down.
                    int[] nattCd = new int[ChildNo];
                    Thread.sleep(1000);
                    LOG("Start polling...");
                    LiveOO o;
                    while (NattPollingFlag && !LogoutFlag)
                    {
                        for (int i = 0; i < ChildNo; i++)
                        {
                            o = noo[i];
                            if (o == null)
                                continue;//在重新登入中

                            // LifeTimeSeconds is seeded from LifeTime on the first tick. Example:
                            // LifeTime 3 seeds 3; the first tick leaves 2, the second 1, and the
                            // third finds 1 <= 1 and expires the tunnel.
                            if (o.LifeTime > 0)
                            {
                                if (o.LifeTimeSeconds == 0)
                                    o.LifeTimeSeconds = (o.LifeTime == 0 ? 86400 : o.LifeTime);

                                if (o.LifeTimeSeconds <= 1)
                                {
                                    setParentMessage(1015, i); //Expired
                                    disConnNatt(o.uuid);
                                    // Clearing the entry stops further checks for this tunnel;
                                    // disConnNatt has already closed its socket.
                                    noo[i] = null;//不再檢查T
                                    break;
                                }
                                o.LifeTimeSeconds--;
                            }

                            // While NATT is in use, any event other than the normal one sends
                            // message 1013 to the parent and ends this tick.
                            if (o.NATT_EN)
                            {
                                if (LiveViewMultiDev.nattEvent != NATTJNILib.LINE_DROP_EVENT_NORMAL)
                                {
                                    setParentMessage(1013, i); //篡位
                                    break;
                                }

                                if (!o.co.IsBuddy && o.NATT_CONNECT_OK_TYPE == 50)
                                {
                                    // nattCd[i] counts the ticks since entry i last saw the shared
                                    // countdown change, and the display subtracts it. A countdown
                                    // stuck at 300 for 3 ticks shows 297.
                                    if (o.tmpNattCurrentRemainingTime != LiveViewMultiDev.nattCurrentRemainingTime)
                                    {
                                        o.tmpNattCurrentRemainingTime = LiveViewMultiDev.nattCurrentRemainingTime;
                                        nattCd[i] = 0;
                                    } else
                                    {
                                        nattCd[i]++;
                                    }
                                    o.CloudRemainTime = PelmetraLib.GetTimeStr(o.tmpNattCurrentRemainingTime - nattCd[i]);

                                } else if (o.co.IsBuddy && !o.BuddyInfinityTime)
                                {
                                    LOG(LL.I, "BuddyRemainingTime = " + o.BuddyRemainingTime);
                                    if (o.BuddyRemainingTime < 1)
                                    {
                                        LOG(LL.W, "Time's up!!!!");
                                        setParentMessage(1015, i); //Time's up
                                        disConnNatt(o.uuid);
                                        noo[i] = null;//不再檢查T
                                        break;
                                    }
                                    o.CloudRemainTime = PelmetraLib.GetTimeStr(o.BuddyRemainingTime--);
                                }
                            } else if (o.IsCloud && o.co.IsBuddy && !o.BuddyInfinityTime)
                            {
                                if (o.BuddyRemainingTime < 1)
                                {
                                    LOG(LL.W, "Time's up!!!!");
                                    setParentMessage(1015, i); //Time's up
                                    disConnNatt(o.uuid);
                                    noo[i] = null;//不再檢查T
                                    break;
                                }
                                o.CloudRemainTime = PelmetraLib.GetTimeStr(o.BuddyRemainingTime--);
                            }
                        }
                        Thread.sleep(1000);
                    }
                } catch (Exception e)
                {
                    LOG(LL.E, e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void gotDvrCapability(int devId)
    {
        parent.checkPtzControlBtns();
    }

    /**
     * Capability results apply only while their slot is the one shown alone; otherwise they are
     * logged and dropped.
     */
    private void gotNvrCapability(int devId)
    {
        if (M_SINGLE_CH != 0 && devId == M_SINGLE_CH - 1)
            parent.setNvrPtzControlBtns(devId);
        else
            LOG(LL.W, "gotNvrCapability(" + devId + ") but now devId is " + (M_SINGLE_CH - 1));
    }

    /**
     * Marks live as active, builds the native callback, creates and configures the library, then
     * for each slot starts the cached preview and connects. Lite IP cameras go straight to RTSP;
     * the others request NATT first. Combo slots sharing a uniqueId open only one tunnel; the
     * combo map is pushed to the library last.
     */
    private void initLiveLib()
    {
        LiveViewMultiDev.LivingFlag = true; //真在LIVE中

        LiveJNILib.Callback liveCallback = new LiveJNILib.Callback() {

            // CHANNEL is 1-based. After logout only -6 and -7 are stored in mMsg, which is what
            // the logout thread waits for.
            @Override
            public void _ShowErrorCBLog(int CHANNEL, int Msg, int Res)
            {
                LOG(LL.V, "_ShowErrorCBLog()...channel=" + CHANNEL + ", iMsg=" + Msg + ", iRes=" + Res);
                if (LogoutFlag)
                {
                    if (Msg == -6 || Msg == -7)
                    {
                        mMsg = Msg;
                    } else
                    {
                        LOG(LL.E, "_ShowErrorCBLog(" + CHANNEL + ") but LOGOUT already!");
                    }
                    return;
                }

                int devId = CHANNEL - 1;

                int msg = Msg;
                int res = Res;

                // Only the first callback can turn -2 into -1; later -2 values stay -2.
                if (!checkFirstMsgIsRelogin && Msg == -2)
                    msg = -1;
                checkFirstMsgIsRelogin = true;

                // During live, -7 does not overwrite mMsg.
                if (msg != -7) mMsg = msg;

                // 0 and -1 both count as a login response; for a combo device every slot in its
                // map is marked too.
                if (msg == 0 || msg == -1)
                {
                    HasLoginResponse[devId] = true;

                    if (bIsCombo[devId])
                    {
                        for (int cmbIter = 0; cmbIter < 16; cmbIter++)
                        {
                            if (iComboCh[devId][cmbIter] > 0)
                            {
                                HasLoginResponse[cmbIter] = true;
                            }
                        }
                    }
                }

                LOG(LL.V, "showErrorCBLog " + msg);
                parent.mResponseCode = res;
                if (msg == 0)
                {
                    LOG("AVC_CALLBACK_LOGIN_OK 0");
                    // Message 0 is sent once, on the first successful login while in single-slot
                    // mode.
                    if (FirstLoginFlag && M_SINGLE_CH != 0)
                    {
                        FirstLoginFlag = false;
                        setParentMessage(0, devId);
                    }
                    HasRtspLogined[devId] = true;
                } else if (msg == -1)
                {
                    setParentMessage(-1, devId);

                } else if (msg == -2)
                {
                    // A relogin before any -9 callback makes later logins ask for mode 2 (see the
                    // login task).
                    if (!GotAutoLogin) TryTcpLogin = true;
                    LOG(LL.I, "showErrorCBLog AVC_CALLBACK_RELOGIN (-2)");
                    setParentMessage(-2, devId);
                } else if (msg == -3)
                {
                    setParentMessage(-3, devId);
                } else if (msg == -4)
                {
                    setParentMessage(-4, devId);
                } else if (msg == -7)
                {
                    setParentMessage(-7, devId);
                } else if (msg == -8)
                {

                } else if (msg == -9)
                {
                    GotAutoLogin = true;
                    LOG(LL.I, "showErrorCBLog -9");
                } else
                {
                    LOG(LL.V, "LLL GetErrorCB iMsg = " + msg + ", iResponseCode = " + res);
                }
            }

            // One-shot: later alerts are ignored until setNewStreamType clears the flag 5 s after
            // a stream change. The flag is set in grid mode too, but only single-slot mode shows
            // the dialog.
            @Override
            public void _AlertOverBufferSize(int currDevId)
            {
                LOG(LL.W, "_AlertOverBufferSize()...devId=" + currDevId);
                if (!AlertOverBufferSize)
                {
                    if (M_SINGLE_CH > 0)
                        handlerAlertOverBufferSize.sendEmptyMessage(currDevId);

                    AlertOverBufferSize = true;
                }
            }

            @Override
            public boolean _ResizeImage(int GetDeviceID, int GetChannelNo)
            {
                LOG(LL.I, "_ResizeImage devId=" + GetDeviceID);
                __ResizeImage(GetDeviceID);
                return true;
            }

            @Override
            public void _VideoStreamImage(int GetDeviceID)
            {
                VideoStreamImage(GetDeviceID);
            }

            @Override
            public void _AudioStream(int GetDeviceID)
            {
                AudioStream(GetDeviceID);
            }

            @Override
            public void _setWaitIFrame(int GetDeviceID)
            {
                WaitForIFrame[GetDeviceID] = true;
            }

            // Format 3 on lite IP cameras or IP cameras is reported once per device with message
            // 1026; only that first call returns true.
            @Override
            public boolean _isUnsupportImgFmt(int GetDeviceID)
            {
                LiveOO o = oo[GetDeviceID];
                if ((o.isPelmetraLiteIPCFlag || o.IsIPCam) && mLiveLib.streamFormat == 3 && !isPostedMsg_UnsupportImgFmt[GetDeviceID])
                {
                    isPostedMsg_UnsupportImgFmt[GetDeviceID] = true;
                    setParentMessage(1026, GetDeviceID);
                    return true;
                }
                return false;
            }

            @Override
            public boolean _recordCH(int _ch)
            {
                return false;
            }
        };

        // One library instance serves all slots; device ids passed to it are 1-based.
        mLiveLib = new LiveJNILib(ChildNo, liveCallback);

        mLiveLib.InitBuffer("");
        // The cache setting is stored as a string and must parse as an integer.
        mLiveLib.SetCache(Integer.parseInt(PelmetraLib.pref_stream_cache));
        mLiveLib.SetMultiDevSingleCh(M_SINGLE_CH);
        mLiveLib.SetMultiDevCutBase(M_CUT_BASE);
        mLiveLib.SetMultiDevCutPanel(M_CUT_PANEL);
        mLiveLib.SetMultiDevIsCombo(bIsCombo);

        // Snapshot Cache
        if (!DeviceList.HD_MODE) bitmapCacheManager = new BitmapCacheManager(parent);
        List<String> uniqueIds = new ArrayList<String>();
        for (int i = 0; i < ChildNo; i++)
        {
            LOG(LL.I, "000 oo[" + i + "].IsCloud=" + oo[i].IsCloud + ", .IsQRCode=" + oo[i].IsQRCode + ", mo=" + mo.MDO[i].chNo);
            oo[i].nattTryOK = false;

            // Snapshot Cache
            if (!DeviceList.HD_MODE)
                parent.isSupportLivePreviewFlag[i] = PelmetraLib.isSupportLivePreview(oo[i]);

            // Devices with live preview draw their cached image at once through the handler for
            // the current layout, and keep the loading spinner hidden.
            if (parent.isSupportLivePreviewFlag[i])
            {
                parent.isUseLivePreviewCutBase[i] = true;
                parent.isLivePreviewLoadingShow[i] = false;

                if (M_SINGLE_CH > 0)
                {
                    if (M_SINGLE_CH == i + 1) parent.handlerDrawBitmapNvrSingleCh.sendEmptyMessage(i);
                } else
                {
                    if (M_CUT_PANEL >= 41 && M_CUT_PANEL <= 44)
                        parent.handlerDrawBitmapNvr4Ch.sendEmptyMessage(i);
                    else if (M_CUT_PANEL >= 61 && M_CUT_PANEL <= 63)
                        parent.handlerDrawBitmapNvr6Ch.sendEmptyMessage(i);
                    else if (M_CUT_PANEL == 91 || M_CUT_PANEL == 92)
                        parent.handlerDrawBitmapNvr9Ch.sendEmptyMessage(i);
                    else if (M_CUT_PANEL == 161)
                        parent.handlerDrawBitmapNvr16Ch.sendEmptyMessage(i);
                }
            }
            if (oo[i].isPelmetraLiteIPCFlag)
            {
                LiveRTSPConnect(i);
            } else
            {
                // The first combo slot with a given uniqueId opens the tunnel and later ones are
                // skipped; gotNattConnect connects them when the tunnel is up. Example: slots 0
                // and 1 combo with one uniqueId call LiveNattConnect(0) only. Non-combo slots
                // always connect.
                boolean isExist = false;
                if (bIsCombo[i])
                {
                    for (int k = 0; k < uniqueIds.size(); k++)
                    {
                        if (oo[i].uniqueId.equals(uniqueIds.get(k)))
                        {
                            isExist = true;
                            break;
                        }
                    }
                }
                if (!isExist)
                    uniqueIds.add(oo[i].uniqueId);
                else
                    continue;

                LiveNattConnect(i);
            }
        }

        mLiveLib.SetMultiDevComboCh(iComboCh);
    }

    /**
     * Connects every slot not yet connected: LAN slots (neither cloud nor QR) always, cloud or QR
     * slots only once nattTryOK is set, which initLiveLib resets to false.
     */
    private void goNextConnect()
    {
        for (int devId = 0; devId < ChildNo; devId++)
        {
            LOG(LL.I, "000 oo[" + devId + "].IsCloud=" + oo[devId].IsCloud + ", .IsQRCode=" + oo[devId].IsQRCode + ", mo=" + mo.MDO[devId].chNo);
            if (!oo[devId].IsCloud && !oo[devId].IsQRCode)
            {
                if (!ConnFlag[devId])
                {
                    if (bIsCombo[devId])
                    {
                        GetComboConnect(devId);
                    } else
                    {
                        LiveRTSPConnect(devId);
                    }
                }
            } else
            {
                if (oo[devId].nattTryOK)
                {
                    if (!ConnFlag[devId])
                    {
                        if (bIsCombo[devId])
                        {
                            GetComboConnect(devId);
                        } else
                        {
                            LiveRTSPConnect(devId);
                        }
                    }
                }
            }
        }
    }

    private int getRealLiveCh()
    {
        return getRealLiveCh(M_SINGLE_CH);
    }

    /**
     * Maps a 1-based slot to the 1-based slot that owns its connection: for a combo device, the
     * first slot sharing its uuid; otherwise the same slot. Example: combo slots 0 to 2 with one
     * uuid and singleCh 3 give 1. singleCh must be at least 1.
     */
    private int getRealLiveCh(int singleCh)
    {
        int NowAct = singleCh - 1;
        if (bIsCombo[NowAct])
        {
            for (int cmbIter = 0; cmbIter < ChildNo; cmbIter++)
            {
                if (oo[NowAct].uuid.equals(oo[cmbIter].uuid))
                {
                    return cmbIter + 1;
                }
            }
        }
        return singleCh;
    }

    /**************** Live ****************/
    public void GetComboConnect(int i)
    {
        if (LiveRTSPConnect(i))
        {
            for (int cmbIter = 0; cmbIter < ChildNo; cmbIter++)
            {
                if (oo[i].uuid.equals(oo[cmbIter].uuid))
                {
                    ConnFlag[cmbIter] = true;
                    iComboCh[i][cmbIter] = mo.MDO[cmbIter].chNo;
                }
            }
        }
    }

    /**
     * Ignored while locked or logging out; otherwise asks the task layer for a NATT login, whose
     * result returns through _setTask modes 1 or 2.
     */
    private void LiveNattConnect(int i)//NATT
    {
        if (NATT_LOCK || LogoutFlag)
            return;

        LOG(LL.V, "[" + oo[i].Title + "][" + i + "] LiveNattConnect() ~");

        mLiveTask.GetTryNattLoginTask2(i);
    }

    /**
     * Stops the loading indicators, records a response so leaving is allowed, and disables audio
     * for every slot of the same device.
     */
    private void LiveNattConnectFail(int devId)
    {
        LOG(LL.V, "LiveNattConnectFail(" + devId + ")");
        parent.setHideImageViewLoading(devId);
        parent.disableChViewLoading(devId);
        HasLoginResponse[devId] = true;

        updateUoiAudioButton(devId, true);
    }

    /**
     * For a combo device every slot in its map is marked failed; otherwise only the given slot.
     */
    private void LiveRTSPConnectFail(int devId)
    {
        if (bIsCombo[devId])
        {
            LOG(LL.V, "LiveRTSPConnectFail(" + devId + ") is combo");
            for (int i = 0; i < ChildNo; i++)
            {
                LOG(LL.D, "iComboCh[" + devId + "][" + i + "] = " + iComboCh[devId][i]);

                if (iComboCh[devId][i] > 0)
                {
                    LOG(LL.I, "setHideImageViewLoading(" + i + ")");
                    parent.setHideImageViewLoading(i);
                    parent.disableChViewLoading(i);
                    HasLoginResponse[i] = true;
                }
            }
        } else
        {
            LOG(LL.V, "LiveRTSPConnectFail(" + devId + ") is single");
            parent.setHideImageViewLoading(devId);
            parent.disableChViewLoading(devId);
            HasLoginResponse[devId] = true;
        }

        updateUoiAudioButton(devId, true);
    }


    /**
     * Returns true when a login was started or handed to the task layer. Without cached login
     * info, a lite IP camera fetches it asynchronously, others parse the stored login string, and
     * otherwise the slot fails. With info, it marks connected slots, decides audio, builds the URL
     * and starts the login task.
     */
    private boolean LiveRTSPConnect(int i) //RTSP
    {
        if (LogoutFlag)
            return false;

        LiveOO o = oo[i];
        if (!o.GotCacheInfo)
        {
            LOG(LL.W, "[" + o.Title + "][" + i + "] not found, so Get Cache Login Info ~");

            if (o.isPelmetraLiteIPCFlag)
            {
                boolean r = mLiveTask.GetLoginInfoTask(i);
                if (r)
                {
                    ConnFlag[i] = true;
                    return true;
                }
                return r;
            } else if (o.loginInfoStr != null && o.loginInfoStr.length() > 0 && mLiveTask.ParseLogin(i, o.loginInfoStr))
            {
                return true;
            }
            LiveRTSPConnectFail(i);
            return false;
        }

        // Every slot sharing the uuid is marked connected and gets its channel in the combo row
        // before the login starts.
        for (int cmbIter = 0; cmbIter < ChildNo; cmbIter++)
        {
            if (oo[i].uuid.equals(oo[cmbIter].uuid))
            {
                ConnFlag[cmbIter] = true;
                iComboCh[i][cmbIter] = mo.MDO[cmbIter].chNo;
            }
        }

        LOG(LL.I, "[" + o.Title + "][" + i + "] LiveRTSPConnect() ~");

        boolean AudioFlag = false;

        if (!bIsCombo[i]) //single
        {
            // && binds tighter than ||, so lite IP cameras always request audio; others need audio
            // enabled or mute support, and at least one audio channel.
            AudioFlag = (parent.AudioChEnable[i + 1] || o.IsSupportAudioMute) && o.AudioChNum > 0 || o.isPelmetraLiteIPCFlag;
            LOG(LL.I, "[" + o.Title + "][" + i + "] AudioFlag=" + AudioFlag + ", AudioChEnable[" + (i + 1) + "]=" + parent.AudioChEnable[i + 1] + ", o.IsSupportAudioMute=" + o.IsSupportAudioMute + ", o.AudioChNum=" + o.AudioChNum);
        } else
        {
            // A combo device requests audio when any of its slots with a channel would qualify on
            // its own.
            for (int cmbIter = 0; cmbIter < ChildNo; cmbIter++)
            {
                LOG(LL.V, "[" + o.Title + "][" + i + "] iComboCh[" + i + "][" + cmbIter + "]=" + iComboCh[i][cmbIter] + ", o.AudioChNum=" + o.AudioChNum);
                if (oo[i].uuid.equals(oo[cmbIter].uuid) && mo.MDO[cmbIter].chNo > 0)
                {
                    LOG(LL.D, "[" + o.Title + "][" + i + "] AudioChEnable[" + (cmbIter + 1) + "]=" + parent.AudioChEnable[cmbIter + 1]);
                    if ((parent.AudioChEnable[cmbIter + 1] || o.IsSupportAudioMute) && o.AudioChNum > 0 || o.isPelmetraLiteIPCFlag)
                    {
                        LOG(LL.I, "[" + o.Title + "][" + i + "] GOT AUDIO!!!!");
                        AudioFlag = true;
                        break;
                    }
                }
            }

        }

        // The profile chosen here only affects the URL built below.
        if (o.IsIPCam && o.IsIpcamProfile)
        {
            if (o.APPProfileMode.equals("1"))//CBRMode
            {
                if (parent.isHighResolution)
                    o.IpcamProfileUse = 1;// Profile1 is Main Stream
                else
                    o.IpcamProfileUse = 2;// Profile2 is Sub Stream
            } else
                o.IpcamProfileUse = 3;// Profile3 is Third Stream
        }

        url[i] = PelmetraLib.getRtspUrl(o, AudioFlag, false);
        if (o.isPelmetraLiteIPCFlag && ChildNo == 1)
        {
            // Single-slot lite IP cameras switch the URL from stream1 to stream0.
            if (url[i].indexOf("stream1") != -1)
            {
                url[i] = url[i].replace("stream1", "stream0"); //main stream
            }
        }

        // After the URL is built, Quality is set to "0", so IpcamProfileUse becomes 0 + 1 = 1.
        if (o.IsIPCam && o.IsIpcamProfile)
        {
            o.Quality = "0";
            o.IpcamProfileUse = Integer.parseInt(o.Quality) + 1;
        }


        LOG(LL.V, "<<<<< Live[" + o.Title + "] url=" + url[i] + " >>>>>");

        // The audio player is created once, by the first connection that requests audio.
        if (AudioFlag && mLiveAudio == null)
            mLiveAudio = new LiveAudio();

        LiveLogin(i);

        ConnFlag[i] = true;

        return true;
    }

    /**
     * LAN devices simply repeat the RTSP login; cloud and QR devices rebuild the NATT tunnel,
     * waiting while a lock is held.
     */
    public void LiveReLogin(int devId)
    {
        Log.i("GGG", "[" + oo[devId].Title + "] LiveReLogin(" + devId + ") ~");
        if (LogoutFlag || oo == null || oo.length < devId || oo[devId] == null)
            return;

        if (!oo[devId].IsCloud && !oo[devId].IsQRCode)
        {
            PelmetraLib.executeAsyncTask(new LiveLoginTask(), new Integer[]{devId});
        } else
        {
            if (NATT_LOCK)
            {
                NattReConnectWait(devId);
            } else
            {
                NattReConnect(devId);
            }
        }
    }

    /**
     * Handler() binds to the calling thread's looper, so this must be called on a looper thread.
     * Posting with 0 delay re-queues the check, letting other messages run between attempts until
     * both locks clear.
     */
    private void NattReConnectWait(final int devId)
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (LogoutFlag || oo == null || oo.length < devId || oo[devId] == null)
                    return;

                if (!NATT_LOCK && !RELOGIN_NATT_LOCK)
                {
                    NattReConnect(devId);
                } else
                {
                    NattReConnectWait(devId);
                }
            }
        }, 0);
    }

    /**
     * Closes the tunnel, clears the connected flags (every mapped slot for a combo device), and
     * re-requests NATT 250 ms later; RELOGIN_NATT_LOCK holds off other reconnects until then.
     */
    private void NattReConnect(final int devId)
    {
        RELOGIN_NATT_LOCK = true;
        disConnNatt(oo[devId].uuid);

        if (bIsCombo[devId])
        {
            for (int i = 0; i < ChildNo; i++)
                if (iComboCh[devId][i] > 0)
                    ConnFlag[i] = false;
        } else
        {
            ConnFlag[devId] = false;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                RELOGIN_NATT_LOCK = false;
                if (LogoutFlag || oo == null || oo.length < devId || oo[devId] == null)
                    return;

                LiveNattConnect(devId);
            }
        }, 250);
    }

    private void LiveLogin(int devId)
    {
        if (LogoutFlag) return;

        PelmetraLib.executeAsyncTask(new LiveLoginTask(), new Integer[]{devId});
    }

    /**
     * Sets the 1-based audio enable flag of every slot sharing the device's uniqueId. It then
     * re-picks the audio channel when the selected channel failed, or when audio was disabled and
     * this device succeeded; finally it refreshes the audio buttons. Exceptions for one slot are
     * ignored.
     */
    public void updateUoiAudioButton(int devId, boolean isFail)
    {
        LiveOO o = oo[devId];
        for (int i = 0; i < ChildNo; i++)
        {
            try
            {
                if (oo[i].uniqueId.equals(o.uniqueId))
                {
                    parent.AudioChEnable[i + 1] = !isFail;
                    LOG("LiveRTSPConnect -> [" + o.Title + "][" + devId + "] o.uniqueId = " + o.uniqueId + ", oo[" + i + "].uniqueId = " + oo[i].uniqueId);
                }
            } catch (Exception e)
            {
            }
        }

        // Reads as (enabled and failed and selected) or (audio off and success).
        if (parent.AudioOnEnable && isFail && parent.AudioOnChannel == devId + 1 || !parent.AUDIO_ENABLE && !isFail)
        {
            if (parent.AudioOnEnable && isFail && parent.AudioOnChannel == devId + 1)
                isStopEnableAudioFlag = true;

            parent.AudioOnEnable = false;

            // Pick the first channel with audio; count the disabled ones before it
            int disabledCount = 0;
            for (int ch = 1; ch <= ChildNo; ch++)
            {
                if (!parent.AudioChEnable[ch])
                {
                    disabledCount++;
                    continue;
                }
                parent.AudioOnChannel = ch;
                parent.CurrentAudioCH = parent.mo.MDO[ch - 1].chNo;
                if (!isStopEnableAudioFlag)
                    parent.AudioOnEnable = true;
                LOG("LiveRTSPConnect -> [" + o.Title + "][" + devId + "] parent.AudioOnChannel = " + parent.AudioOnChannel + ", parent.CurrentAudioCH = " + parent.CurrentAudioCH);
                break;
            }

            if (disabledCount >= ChildNo)
            {
                parent.checkUoiUpperPanels(0);
                parent.setUoiAudioChPanel(false);
                parent.AUDIO_ENABLE = false;
            } else if (isFail)
            {
                parent.AudioOnEnable = false;
            } else
            {
                parent.setUoiAudioChPanel(true);
                parent.AUDIO_ENABLE = true;
            }
        }

        // When no slot has audio enabled in the device data and the user has not pressed the audio
        // button, audio stays off but the panel shows, pointing at the first enabled channel.
        boolean anyAudioEn = false;
        for (int i = 0; i < ChildNo; i++)
        {
            if (parent.mo.MDO[i].AudioEn)
            {
                anyAudioEn = true;
                break;
            }
        }
        if (!anyAudioEn && !parent.isOnClickUoiAdvAudioBtnFlag)
        {
            parent.AudioOnEnable = false;
            parent.setUoiAudioChPanel(true);
            for (int ch = 1; ch <= ChildNo; ch++)
            {
                if (parent.AudioChEnable[ch])
                {
                    parent.AudioOnChannel = ch;
                    parent.CurrentAudioCH = parent.mo.MDO[ch - 1].chNo;
                    LOG("LiveRTSPConnect -> [" + o.Title + "][" + devId + "] parent.AudioOnChannel = " + parent.AudioOnChannel + ", parent.CurrentAudioCH = " + parent.CurrentAudioCH);
                    break;
                }
            }
        }

        if (M_SINGLE_CH != 0)
            parent.updateUoiAudioButton(0);
        else
            parent.displayAudioChButtonsEnable();
    }

    /**
     * The native Login blocks, so it runs in doInBackground; onPostExecute runs on the UI thread
     * and records the result.
     */
    private class LiveLoginTask extends  AsyncTask<Integer, Integer, Integer>
    {
        int devId = 0;

        @Override
        protected Integer doInBackground(Integer... res)
        {
            devId = res[0];
            LiveOO o = oo[res[0]];
            Log.d("KKK", "LiveLoginTask(" + res[0] + ") [" + o.Title + "] o.isNVR=" + o.IsNVR);

            int ServerId = PelmetraLib.getRtspServerId(o);

            int FrameRateCtrl = 0;
            if (o.IsSupportFrameRateControl)
            {
                // 0 when frame-rate control is unsupported, 2 when the stored value is 1,
                // otherwise 1.
                FrameRateCtrl = (o.FrameRateControlValue == 1 ? 1 + 1 : 1);
            }

            String NickName = "";
            if (o.IsCloud)
            {
                NickName = PelmetraLib.pref_cloud_username;
            } else if (o.IsQRCode)
            {
                NickName = "guest";
            }
            // Example: a QR device with value 1 gives "guest&2", and strIP appends "&" plus the
            // network info.
            NickName = NickName + "&" + FrameRateCtrl;

            String strIP = NickName + "&" + PelmetraLib.getNetworkConnIPInfo(o);

            // The setting is in kilobytes; "512" gives 524288 bytes.
            int CacheSize = Integer.parseInt(PelmetraLib.pref_stream_cache_size) * 1024;
            LOG("mLiveLib.Login() [" + url[res[0]] + "]");

            String ParaMode = "";
            int ChMode = 255;

            // Independent-channel devices map channel count to a mode: 4, 6, 8, 9, 12, 16 give 1
            // to 6; super DVRs with 36 or 64 give 7 or 8; other counts give 0 up to 6 channels,
            // else 6. IP cameras give 0, and everything else keeps 255.
            if (o.IsIndep)
            {
                if (o.VideoChNum == 4)
                {
                    ChMode = 1;

                } else if (o.VideoChNum == 6)
                {
                    ChMode = 2;
                } else if (o.VideoChNum == 8)
                {
                    ChMode = 3;
                } else if (o.VideoChNum == 9)
                {
                    ChMode = 4;
                } else if (o.VideoChNum == 12)
                {
                    ChMode = 5;
                } else if (o.VideoChNum == 16)
                {
                    ChMode = 6;
                } else if (o.IsSuperDvr)
                {
                    // super DVR
                    if (o.VideoChNum == 36)
                    {
                        ChMode = 7;
                    } else if (o.VideoChNum == 64)
                    {
                        ChMode = 8;
                    }
                } else
                {
                    if (o.VideoChNum <= 6) ChMode = 0;
                    else
                        ChMode = 6;
                }
            } else if (o.IsIPCam || o.isPelmetraLiteIPCFlag)
            {
                ChMode = 0;
            }

            // Combo devices list their mapped channels separated by spaces: a row [2, 0, 5] gives
            // "2 5". Non-IP-camera singles send their own channel number when it is above 0.
            if (bIsCombo[devId]) //Combo
            {
                for (int cmbIter = 0; cmbIter < ChildNo; cmbIter++)
                {
                    if (iComboCh[devId][cmbIter] > 0)
                    {
                        ParaMode += (ParaMode.equals("") ? "" : " ") + iComboCh[devId][cmbIter];
                    }
                }
            } else
            {
                if (!o.IsIPCam)
                {
                    //NVR-multi
                    int chNo = parent.getChannelNo(devId);
                    if (chNo > 0) ParaMode += chNo;
                }
            }

            // Cleared before the blocking login so canGoBack waits for this device.
            HasLoginResponse[devId] = false;

            // Lite IP cameras use a fixed cache of 10240 and no identity string.
            if (o.isPelmetraLiteIPCFlag)
            {
                CacheSize = 10240;
                strIP = "";
            }
            Log.i("GGG", "mLiveLib.Login() mLiveLib.Login() ParaMode=" + ParaMode + ", ChMode=" + ChMode + ", ServerId=" + ServerId);
            // Device ids are 1-based for the library; the transport argument is 2 while
            // TryTcpLogin is set, else 0.
            int r = mLiveLib.Login(devId + 1, o.Username, o.Password, url[devId], ParaMode, ChMode, ServerId, TryTcpLogin ? 2 : 0, strIP, CacheSize);
            LOG("[" + o.Title + "][" + devId + "] mLiveLib.Login() ParaMode=" + ParaMode + ", ChMode=" + ChMode + ", ServerId=" + ServerId);
            return r;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Any result counts as a response, even failure.
            HasLoginResponse[devId] = true;

            if (result == 1)
            {
                parent.bConnOK[devId] = true; // NatStream => liveTask => RTSP OK

                if (bIsCombo[devId])
                {
                    for (int cmbIter = 0; cmbIter < ChildNo; cmbIter++)
                    {
                        if (iComboCh[devId][cmbIter] > 0)
                        {
                            parent.bConnOK[cmbIter] = true;
                            HasLoginResponse[cmbIter] = true;
                        }
                    }
                }

                // Only successful logins are recorded, so teardown logs out exactly these devices.
                listRTSP.add(devId + 1);

                LiveOO o = oo[devId];
                if (o.IsSupportAudioMute)
                    updateUoiAudioButton(devId, false);

                // Snapshot Cache
                if (parent.isSupportLivePreviewFlag[devId])
                {
                    if (parent.isUseLivePreviewCutBase[devId])
                    {
                        for (int iter = 0; iter < ChildNo; iter++)
                        {
                            LiveOO oo2 = oo[iter];
                            if (oo2.uniqueId.equals(o.uniqueId) || oo2.uuid.equals(o.uuid))
                                parent.isUseLivePreviewCutBase[iter] = false;
                        }
                    }
                }

            } else
                LiveRTSPConnectFail(devId);
        }
    }

    /**
     * Maps the library's stream format to a decoder type; only soft H264 (format 1) marks the
     * device as able to record. An unknown format keeps the previous decoder type. Returns 1 on
     * success, or 0 if an exception was caught.
     */
    private int initDecoder(int devId)
    {
        int r = 0;

        try
        {
            LiveOO o = oo[devId];

            if (mDecoder == null)
                mDecoder = DecoderJNILib.getInstance(parent);

            o.IsCanLiveRecord[devId] = false;

            switch (mLiveLib.streamFormat)
            {
                case 1://H264 soft decoder
                    mDecoder.nDecoderType = 2;
                    o.IsCanLiveRecord[devId] = true;
                    break;

                case 2://YUV real time
                    mDecoder.nDecoderType = 1;
                    break;

                case 3://JPEG
                    mDecoder.nDecoderType = 3;
                    break;

                case 4://H264 hardware decoder
                    mDecoder.nDecoderType = 4;
                    break;
            }

            if (parent.LIVE_RECORD_SUPPORT)
            {
                RecVideoStreamType = 0x08;//AMEDIA_FORMAT_VIDEO_H264
                RecAudioStreamType = 0x0B;//AMEDIA_FORMAT_AUDIO_G726
            }
            LOG(LL.V, "000 initDecoder(" + devId + ") mDecoder.nDecoderType = " + mDecoder.nDecoderType);
            r = mDecoder.decoderInit(devId, mDecoder.bitstreamBuf);
            if (r == 1)
                LOG(LL.V, "sin mDecoderLib.DecoderInit(" + devId + ") OK!!!");
            else
                LOG(LL.E, "sin mDecoderLib.DecoderInit(" + devId + ") -> " + r);

        } catch (RuntimeException e1)
        {
            PelmetraLib.ELog(parent, "initDecoder()", e1);
        } catch (Exception e2)
        {
            PelmetraLib.ELog(parent, "initDecoder()", e2);
        }
        return r;
    }

    // FINISH
    private void finish()
    {
        parent.GoFinish();
    }

    /**
     * Sets LogoutFlag first so connect paths and callbacks stop, stops polling, tells the library
     * to pass everything, then starts the staged logout.
     */
    public void onDestroy()
    {
        LOG(LL.I, "DDD => onDestroy()");

        LogoutFlag = true;
        NattPollingFlag = false;

        mLiveLib.SetPassAll(true);

        PelmetraLib.executeAsyncTask(new LogoutLivecTask(), new Integer[]{0});
    }

    /**
     * doInBackground only starts a plain thread and returns at once; that thread does the waiting.
     * With logged-in devices it waits for the first callback, logs out, waits up to 20 x 20 ms =
     * 400 ms for -6 or -7, plus 200 ms more unless -7 came, and then triggers teardown.
     */
    private class LogoutLivecTask extends AsyncTask<Integer, Integer, String>
    {
        @Override
        protected String doInBackground(Integer... res)
        {
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        if (listRTSP != null && listRTSP.size() > 0)
                        {
                            // Polls every 10 ms until some callback has replaced the initial 255.
                            while (mMsg == 255)
                                Thread.sleep(10);

                            LiveLogoutHandler.sendEmptyMessage(1);

                            int count = 20;

                            while (mMsg != -6 && mMsg != -7 && count > 0)
                            {
                                Thread.sleep(20);
                                count--;
                            }

                            if (mMsg != -7)
                                Thread.sleep(200);

                        }
                        LiveLogoutHandler.sendEmptyMessage(2);
                    } catch (Exception e)
                    {
                        e.getStackTrace();
                    }
                }
            }).start();
            return null;
        }
    }

    /**
     * Closing sockets runs off the UI thread, and finish() follows only after every listed tunnel
     * has been closed.
     */
    private void CloseNattSocket()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    for (int i = 0; i < listNatt.size(); i++)
                    {
                        LOG(LL.W, "mNATT.close()... ");
                        CloseNattSocket(listNatt.get(i));
                    }

                    LiveViewMultiDev.LivingFlag = false;
                    finish();
                } catch (Exception e)
                {
                    e.getStackTrace();
                }
            }
        }).start();
    }

    private void CloseNattSocket(String uuid)
    {
        int r = NATTJNILib.getInstance(parent).closeNATSocketForHostName(uuid);

        LOG(LL.W, "mNATT.close() [" + uuid + "] r=" + r);
    }

    /**
     * Closes the tunnel, then removes the first list entry equal to the uuid so teardown does not
     * close it again.
     */
    private void disConnNatt(String uuid)
    {
        CloseNattSocket(uuid);

        int siz = listNatt.size();

        for (int i = 0; i < siz; i++)
        {
            if (uuid.equals(listNatt.get(i)))
            {
                listNatt.remove(i);
                break;
            }
        }
    }

    /**
     * Ignored before any decoder exists; errors are logged, not thrown.
     */
    private void deinitDecoder(int devId)
    {

        if (mDecoder == null)
            return;

        try
        {
            int r = mDecoder.decoderDeinit(devId);
            LOG(LL.I, "Live mDecoderLib.decoderDeinit(" + devId + ") -> " + r);

        } catch (Exception e)
        {
            PelmetraLib.ELog(parent, "deinitDecoder(" + devId + ")", e);
        }
    }

    /**
     * Recordings in state 1 or 2 are moved to state 3 and closed through SetLiveRecord before
     * their decoder is released.
     */
    private void deinitDecoderAll()
    {
        if (mDecoder == null)
            return;

        try
        {
            for (int i = 0; i < ChildNo; i++)
            {
                // Stop a running live recording before the decoder is released
                if (parent.LIVE_RECORD_SUPPORT)
                {
                    if (parent.LiveRec[i] == 1 || parent.LiveRec[i] == 2)
                    {
                        parent.LiveRec[i] = 3;
                        SetLiveRecord(i, true);
                        parent.CloseLiveRecordHandler(i);
                    }
                }
                int r = mDecoder.decoderDeinit(i);
                LOG(LL.I, "Live deinitDecoderAll() mDecoderLib.decoderDeinit(" + i + ") -> " + r);
            }
        } catch (RuntimeException e)
        {
            PelmetraLib.ELog(parent, "deinitDecoderAll()", e);
        } catch (Exception e)
        {
            PelmetraLib.ELog(parent, "deinitDecoderAll()", e);
        }
    }

    /**
     * The parent handler receives the code in what and the 0-based device id in arg1.
     */
    private void setParentMessage(int what, int devId)
    {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = devId;
        parent.myMessageHandler.sendMessage(msg);
    }

    /**
     * In grid mode this only arms the first min(M_CUT_BASE, ChildNo) devices, and the next decoded
     * frame of each saves the file. In single-slot mode it saves at once, unless the channel shows
     * video loss, cover or progress.
     */
    public void setSnapshotBmp()
    {
        try {
        // 可能在 re-construct 後，還有在執行。
        if (mDecoder == null || mDecoder.bitstreamBuf == null)
            return;

        if (M_SINGLE_CH == 0)
        {
            // Example: base 6 with 4 slots arms slots 0 to 3 and expects 4 saves.
            eessNVR = Math.min(M_CUT_BASE, ChildNo);
            for (int i = 0; i < eessNVR; i++) snapshot_nvr_flag[i] = true;
            eessStr = "";
        } else
        {
            if (!parent.bVLossNVR[M_SINGLE_CH - 1] && !parent.bVCoverNVR[M_SINGLE_CH - 1]
                    && !parent.bSingleChProgress)
            {
                String eess = "";
                if (oo[M_SINGLE_CH - 1].IsDVR)
                    eess = "-CH" + mLiveLib.subChannel;

                // DecimalFormat "00000" pads the counter: a DVR titled Cam on sub-channel 3 with
                // counter 12 gives Cam-CH3-00012.jpg in the media folder.
                String SnapshotFileName = PelmetraLib.getMediaFilesDirPath(parent)
                        + "/" + oo[M_SINGLE_CH - 1].Title + eess
                        + "-" + DecFormat.format(parent.eessn) + ".jpg";

                LOG(LL.V, "setSnapshotBmp fileName=" + SnapshotFileName);

                LiveOO snapOo = PelmetraLib.resolveWatermarkOO(oo, M_SINGLE_CH - 1);
                int ok;
                Bitmap wmBmp = null;
                if (snapOo != null && snapOo.isWatermarkFlag)
                {
                    Bitmap src = bitmapNVR[M_SINGLE_CH - 1];
                    wmBmp = PelmetraLib.applyWatermarkCopy(src, snapOo.watermarkBitmap, snapOo.isWatermarkLiveFlag, true);
                }

                // A watermarked copy is saved when one was made; otherwise the decoder writes its
                // current frame as JPEG.
                if (wmBmp != null && PelmetraLib.SaveImageToDevice(parent, wmBmp, SnapshotFileName))
                {
                    ok = 1;
                } else {
                    ok = mDecoder.DecoderSaveJpg(0, SnapshotFileName, mDecoder.bitstreamBuf);
                }

                // The counter is persisted after each success so numbering continues across
                // sessions.
                if (ok > 0)
                {
                    PelmetraLib.showToast(parent, parent.getString(R.string.snapshot) + " #" + parent.eessn);
                    parent.eessn++;
                    parent.settings.edit().putString("SNAPSHOT_COUNT", "" + parent.eessn).commit();
                } else
                {
                    PelmetraLib.showToast(parent, R.string.snapshotFailed, oo[M_SINGLE_CH - 1]);
                }
            }
        }
        } catch (RuntimeException e)
        {
            PelmetraLib.ELog(parent, "setSnapshotBmp()", e);
        } catch (Exception e)
        {
            PelmetraLib.ELog(parent, "setSnapshotBmp()", e);
        }
    }

    /**
     * Per slot, true once its audio routing has been applied; replaced by an empty array when
     * every slot is done, which turns the check in VideoStreamImage off.
     */
    boolean[] MultiDevAudioMuteFlag;

    /**
     * Tells whether 1-based slot ch is on the current grid page; bases other than 4, 6 and 9
     * accept every slot. Example: base 4, panel 42, 10 slots gives 5 to 8, since min(10, 8) - 3 =
     * 5; panel 44 gives 7 to 10.
     */
    private boolean chValid(int cb, int cp, int ch)
    {
        LOG(LL.V, "chValid: cutBase =" + cb + ", cutPanel =" + cp + ", deviceCh = " + ch);
        switch (cb)
        {
            case 4:
                if (cp == 41 && ch > 4) return false;
                else if (cp == 42 && (ch > 8 || ch < Math.min(ChildNo, 8) - 3)) return false;
                else if (cp == 43 && (ch > 12 || ch < Math.min(ChildNo, 12) - 3))
                    return false;
                else return cp != 44 || ch >= ChildNo - 3;
            // Example: base 6, panel 62, 12 slots accepts 7 to 12; panel 63 accepts the last six
            // slots.
            case 6:
                if (cp == 61 && ch > 6) return false;
                else
                    return (cp != 62 || (ch <= 12 && ch >= Math.min(ChildNo, 12) - 5)) && (cp != 63 || ch >= ChildNo - 5);
            case 9:
                if (cp == 91 && ch > 9) return false;
                else return cp != 92 || ch >= ChildNo - 8;
        }
        return true;
    }

    /**
     * Applies the parent's new layout. It arms keyframe waits, sends each device the channels and
     * stream source for what is now visible, moves quick PTZ to the shown slot, and copies the
     * layout into the library. Both grid and single branches set M_SINGLE_CH from the parent.
     */
    public void setDVRCH()
    {
        LOG(LL.D, "setDVRCH() M_SINGLE_CH: from " + M_SINGLE_CH + " to " + parent.M_SINGLE_CH);

        // Entering single mode makes every other slot wait for a keyframe; switching between
        // singles makes the previous slot wait.
        if (parent.M_SINGLE_CH > 0 && M_SINGLE_CH == 0)
        {
            for (int i = 0; i < ChildNo; i++)
                if (i != parent.M_SINGLE_CH - 1)
                    WaitForIFrame[i] = true;
        } else if (parent.M_SINGLE_CH > 0 && parent.M_SINGLE_CH != M_SINGLE_CH)
            WaitForIFrame[M_SINGLE_CH - 1] = true;

        if (parent.M_SINGLE_CH == 0)
        {
            // Marks slots already handled as part of a device, so each device gets one parameter
            // string.
            boolean PassDvr[] = new boolean[ChildNo];
            boolean ChValidFlag = false;
            int iFirstCh = 0;

            for (int i = 0; i < ChildNo; i++)
                PassDvr[i] = false;

            for (int i = 0; i < ChildNo; i++)
            {
                if (PassDvr[i]) continue;

                if (oo[i].IsIndep)
                {
                    ChValidFlag = false;
                    iFirstCh = 0;
                    String pssDvr = "video_ch=";
                    boolean fst = true;

                    // Gathers the device's on-page channels. Example: slots 0 to 3 of one DVR with
                    // channels 1 to 4 on panel 41 give "video_ch=1 2 3 4".
                    for (int q = i; q < ChildNo; q++)
                    {
                        if (oo[i].uuid.equals(mo.MDO[q].uuid))
                        {
                            PassDvr[q] = true;

                            if (chValid(parent.M_CUT_BASE, parent.M_CUT_PANEL, q + 1))
                            {
                                if (fst)
                                {
                                    pssDvr += mo.MDO[q].chNo;
                                    fst = false;
                                } else
                                    pssDvr += " " + mo.MDO[q].chNo;
                                ChValidFlag = true;
                            } else
                            {
                                if (iFirstCh == 0)
                                    iFirstCh = mo.MDO[q].chNo;
                            }
                        }
                    }
                    // With no channel on the page, the first off-page channel is sent alone, such
                    // as "video_ch=5".
                    if (!ChValidFlag)
                    {
                        LOG(LL.D, "setDVRCH() chNo = " + (i + 1) + ", iFirstCh = " + iFirstCh);
                        pssDvr += iFirstCh;
                    }
                    if (oo[i].SubStreamResolution.equals("Live"))
                        pssDvr += "&video_source=PC";
                    else
                        pssDvr += "&video_source=MOBILE";

                    if (pssDvr != null)
                    {
                        // Independent DVRs receive the string only after they have logged in.
                        if (HasRtspLogined[i])
                        {
                            mLiveLib.SetParameter(i + 1, pssDvr);
                        }
                    }
                } else if (oo[i].IsIPCam && oo[i].IsIpcamProfile)
                {
                    String pssDvr;
                    if (oo[i].APPProfileMode.equals("1"))
                        pssDvr = "profile=2";
                    else
                        pssDvr = "profile=3";

                    mLiveLib.SetParameter(i + 1, pssDvr);
                }
            }
            M_SINGLE_CH = parent.M_SINGLE_CH;

        } else //NVR跟Single
        {
            if (M_SINGLE_CH != 0 && M_SINGLE_CH != parent.M_SINGLE_CH)
            {//change
                LiveOO blo = oo[M_SINGLE_CH - 1];
                if (!blo.IsIndep && !blo.IsDVR_Solo && !blo.IsOldDvrChIndep)
                {

                }
            }

            M_SINGLE_CH = parent.M_SINGLE_CH;

            LiveOO o = oo[M_SINGLE_CH - 1];

            if (o.IsIndep || o.IsDVR_Solo || o.IsOldDvrChIndep)
            {
                int SendCh = parent.getChannelNo(M_SINGLE_CH - 1);

                // Goes through the NVR path when the device is an NVR, or a hybrid whose selected
                // channel is an NVR channel; SendCh is 1-based.
                o.IsGoNvr = (o.IsNVR || o.IsHybrid && o.IsNvrCh[SendCh - 1]);
                if (o.IsGoNvr)
                {

                }

                // High resolution asks for RECORD; otherwise a Live sub-stream asks for PC and
                // anything else for MOBILE.
                String pssNvr = "video_ch=" + SendCh;
                if (parent.isHighResolution)
                    pssNvr += "&video_source=RECORD";
                else if (o.SubStreamResolution.equals("Live"))
                    pssNvr += "&video_source=PC";
                else
                    pssNvr += "&video_source=MOBILE";

                if (pssNvr != null)
                {
                    LOG(LL.D, "Live.setDVRCH() SetParameter(" + getRealLiveCh() + ", " + pssNvr + ")");
                    mLiveLib.SetParameter(getRealLiveCh(), pssNvr);
                }

                // check others
                boolean chk[] = new boolean[ChildNo];
                for (int g = 0; g < ChildNo; g++)
                    chk[g] = false;

                for (int g = 0; g < ChildNo; g++)
                {
                    if (oo[g].IsDVR && !oo[g].uniqueId.equals(o.uniqueId))
                    {
                        if (!chk[g])
                        {
                            pssNvr = "video_ch=" + parent.getChannelNo(g);

                            if (oo[g].SubStreamResolution.equals("Live"))
                                pssNvr += "&video_source=PC";
                            else
                                pssNvr += "&video_source=MOBILE";

                            // The parameter goes to the connection owner, and only after it has
                            // logged in.
                            int NowAct = getRealLiveCh(g + 1);
                            //Live of multi new devices
                            if (HasRtspLogined[NowAct - 1])
                            {
                                mLiveLib.SetParameter(NowAct, pssNvr);
                            }

                            // uncheck
                            for (int k = 0; k < ChildNo; k++)
                            {
                                if (oo[k].uniqueId.equals(oo[g].uniqueId))
                                {
                                    if (!chk[k])
                                        chk[k] = true;
                                }
                            }
                        }
                    }
                }
            } else
            {
                //IPCAM Only
                if (o.IsIPCam)
                {
                    if (o.IsIpcamProfile)
                    {
                        setNewStreamType(o.Quality, "");
                        parent.setUoiStreamButton();
                    }

                    // When the shown IP camera has audio, the microphone is turned off and audio
                    // moves to this slot.
                    if (parent.AudioChEnable[M_SINGLE_CH])
                    {
                        parent.TurnOffMic();
                        parent.setAudioChOn(M_SINGLE_CH);
                    }

                    // Other profile-capable IP cameras drop to their sub or third stream while one
                    // camera is shown alone.
                    for (int si = 0; si < ChildNo; si++)
                    {
                        LiveOO so = oo[si];
                        if (so.IsIPCam && so.IsIpcamProfile && !so.uniqueId.equals(o.uniqueId))
                        {
                            String pssNvr;
                            if (so.APPProfileMode.equals("1"))//CBRMode
                                pssNvr = "profile=2";// Profile2 is Sub Stream
                            else
                                pssNvr = "profile=3";// Profile3 is Third Stream

                            int NowAct = getRealLiveCh(si + 1);
                            if (HasRtspLogined[NowAct - 1])
                            {

                                mLiveLib.SetParameter(NowAct, pssNvr);
                            }
                        }
                    }
                }
            }

            myQuickPTZ.setLiveOO(o);
        }
        M_CUT_BASE = parent.M_CUT_BASE;
        M_CUT_PANEL = parent.M_CUT_PANEL;

        LOG(LL.D, "setDVRCH() M_SINGLE_CH=" + M_SINGLE_CH + ", M_CUT_BASE=" + M_CUT_BASE + ", M_CUT_PANEL=" + M_CUT_PANEL);
        mLiveLib.SetMultiDevSingleCh(M_SINGLE_CH);
        mLiveLib.SetMultiDevCutBase(M_CUT_BASE);
        mLiveLib.SetMultiDevCutPanel(M_CUT_PANEL);

        if (parent.CareLiveRecord)
            parent.updateLiveRecordBtn();
    }

    /**
     * Ignored in grid mode. Profile-capable IP cameras change profile; other IP cameras change
     * resolution; everything else changes video source.
     */
    public void setNewStreamType(String Quality, String PrevQuality)
    {
        if (M_SINGLE_CH == 0) return;

        LiveOO o = oo[M_SINGLE_CH - 1];
        if (o.IsIPCam && o.IsIpcamProfile)
        {
            o.Quality = Quality;
            setNewProfile();
        } else
        {
            o.HighResolution = Quality;
            o.PrevHighResolution = PrevQuality;

            if (o.IsIPCam)
                setNewVideoResolution();
            else
                setNewStreamType();
        }
    }

    /**
     * Maps HighResolution to a video source (Live or LQ gives PC, Record or HQ gives RECORD,
     * anything else MOBILE) and sends it to the owning connection. It also saves
     * "HighResolution&SubStreamResolution" to device data under key 8.
     */
    private void setNewStreamType()
    {
        if (M_SINGLE_CH == 0) return;

        LiveOO o = oo[M_SINGLE_CH - 1];
        String DvrStreamParams = "";
        if (o.HighResolution.equals("Live") || o.HighResolution.equals("LQ"))
        {
            DvrStreamParams = "video_source=PC";
        } else if (o.HighResolution.equals("Record") || o.HighResolution.equals("HQ"))
        {
            DvrStreamParams = "video_source=RECORD";
        } else
        {
            DvrStreamParams = "video_source=MOBILE";
        }

        mLiveLib.SetParameter(getRealLiveCh(), DvrStreamParams);
        LOG("new HighResolution = " + o.HighResolution + ", SetParameter => " + DvrStreamParams);

        // Non-NVR devices on Record or HQ are flagged as using the record stream.
        o.IsDVR_RecordStream = !o.IsNVR && (o.HighResolution.equals("Record") || o.HighResolution.equals("HQ"));
        if (o.IsCloud)
            PelmetraLib.UpdateCloudDeviceDataPref(parent, o, 8, o.HighResolution + "&" + o.SubStreamResolution);
        else
            PelmetraLib.UpdateDeviceDataPref(parent, o, 8, o.HighResolution + "&" + o.SubStreamResolution);

        // After a stream change, the over-buffer alert can fire again 5 s later.
        if (AlertOverBufferSize)
        {
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(5000);
                        AlertOverBufferSize = false;
                    } catch (Exception e)
                    {

                    }
                }
            }).start();
        }
    }

    /**
     * Sends the chosen resolution name as "resolution=..." and saves it to device data under key
     * 8.
     */
    private void setNewVideoResolution()
    {
        LiveOO o = oo[M_SINGLE_CH - 1];
        int NowAct = getRealLiveCh();

        String DvrStreamParams = "resolution=" + o.HighResolution;

        mLiveLib.SetParameter(NowAct, DvrStreamParams);
        LOG("new HighResolution = " + o.HighResolution + ", SetParameter => " + DvrStreamParams);

        PelmetraLib.UpdateDeviceDataPref(parent, o, 8, o.HighResolution);
    }

    /**
     * Example: Quality "1" gives IpcamProfileUse 2 and a toast of description 1. The profile
     * actually sent depends only on high resolution and CBR mode, and Quality is saved under key
     * 9.
     */
    private void setNewProfile()
    {
        LiveOO o = oo[M_SINGLE_CH - 1];

        o.IpcamProfileUse = Integer.parseInt(o.Quality) + 1;

        int NowAct = getRealLiveCh();

        String ProfileUse = "";
        if (parent.isHighResolution)
        {
            ProfileUse = "profile=1";// Profile1 is Main Stream

        } else
        {
            if (o.APPProfileMode.equals("1"))//CBRMode
                ProfileUse = "profile=2";// Profile2 is Sub Stream
            else
                ProfileUse = "profile=3";// Profile3 is Third Stream
        }

        LOG(LL.V, "new IpcamProfileUse = " + o.IpcamProfileUse + ", SetParameter => " + ProfileUse);
        mLiveLib.SetParameter(NowAct, ProfileUse);

        PelmetraLib.UpdateDeviceDataPref(parent, o, 9, o.Quality);

        if (o.IPCamProfileDescArr != null && o.IPCamProfileDescArr.length >= o.IpcamProfileUse)
        {
            PelmetraLib.showToast(parent, o.IPCamProfileDescArr[o.IpcamProfileUse - 1]);
        }
    }

    /**
     * Sends the opposite of the stored value: 0 sends ON, anything else OFF. Exceptions are
     * dropped, including those from grid mode where M_SINGLE_CH - 1 is -1.
     */
    public void SetFrameRateControl()
    {
        try
        {
            String set = "";

            if (oo[M_SINGLE_CH - 1].FrameRateControlValue == 0)
                set = ("FrameRateCtrl=" + "ON");
            else
                set = ("FrameRateCtrl=" + "OFF");

            mLiveLib.SetParameter(getRealLiveCh(), set);
        } catch (Exception e)
        {

        }
    }

    /**
     * NVR paths ask for an ROI resolution while ePTZ is on, saving the current one first, and send
     * the saved one back when it is off. Resolution-independent IP cameras toggle between ROI and
     * their own resolution; other devices always get ROI_MOBILE.
     */
    public void setEPTZ()
    {
        String ePM = "";
        LiveOO o = oo[M_SINGLE_CH - 1];

        if (o.IsGoNvr)
        {
            String nvrCH = "nvr_ch=" + parent.getChannelNo(M_SINGLE_CH - 1) + "&video_path=direct";
            if (parent.ePTZ_On)
            {
                if (o.HighResolution.equals("Live") || o.HighResolution.equals("Record"))
                    ePM = nvrCH + "&Resolution=ROI_VGA";
                else
                    ePM = nvrCH + "&Resolution=ROI_QVGA";

                SaveCurrentResolution();

            } else
            {
                //Resolution
                ePM = nvrCH + "&Resolution=" + NvrOrgResolution;
            }

        } else if (o.IsIpcamResolutionIndependent)
        {
            if (parent.ePTZ_On)
            {
                if (o.HighResolution.equals("QVGA"))
                    ePM = "&Resolution=" + "ROI_QVGA";
                else
                    ePM = "&Resolution=" + "ROI_VGA";
            } else
            {
                ePM = "Resolution=" + o.HighResolution;
            }
        } else
        {
            ePM = "Resolution=" + "ROI_MOBILE";
        }

        LOG(LL.D, "setEPTZ() SetParameter=> " + ePM);

        mLiveLib.SetParameter(getRealLiveCh(), ePM);
    }

    /**
     * Maps the library's current frame size to a name; unlisted sizes stay QVGA. Example: 1280 x
     * 720 gives HD720P.
     */
    private void SaveCurrentResolution()
    {
        int w = mLiveLib.width;
        int h = mLiveLib.height;

        String r = "QVGA";
        if (w == 640 && h == 480)
            r = "VGA";
        else if (w == 1280 && h == 720)
            r = "HD720P";
        else if (w == 1280 && h == 1024)
            r = "SXGA";

        LOG(LL.V, "SaveCurrentResolution => " + r);
        NvrOrgResolution = r;
    }

    public void setEZumCGI(String COORD)
    {
        int devId = M_SINGLE_CH - 1;

        mLiveTask.SetEZumTask(devId, COORD);
    }

    public void SetPtzButton(int ptz, int ch)
    {
        int devId = M_SINGLE_CH - 1;

        mLiveTask.SetPtzButtonTask(devId, ptz, ch);
    }

    public void SetAlarmOutControl()
    {
    }


    /**
     * Per device, decoded output is dropped until the next I-frame; set on start, on resize, on
     * layout change, on decode error and while an overlay is drawn.
     */
    private boolean[] WaitForIFrame = new boolean[16];

    public void WaitForIFrame()
    {
        try
        {
            for (int i = 0; i < WaitForIFrame.length; i++)
            {
                WaitForIFrame[i] = true;
            }
        } catch (Exception e)
        {
            LOG(LL.E, "mLive WaitForIFrame() E=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The argument is not used; the parent's selected channel and audio number are sent to the
     * connection that owns that slot.
     */
    public void setAudioCH(int ch)
    {
        mLiveLib.SetMultiDevAudioCh(parent.AudioOnChannel);
        mLiveLib.SetParameter(getRealLiveCh(parent.AudioOnChannel), "audio_ch=" + parent.CurrentAudioCH);
    }

    /**
     * Frames wider than 720 but taller than wide keep half their height: 1280 x 2160 gives a 1280
     * x 1080 bitmap. The decoder restarts at the new size, a new bitmap is allocated, and the
     * device waits for a keyframe.
     */
    private void __ResizeImage(int devId)
    {
        LOG(LL.V, "Live._ResizeImage(" + devId + ") new size=" + mLiveLib.width + "x" + mLiveLib.height + ", temp-size=" + LibBmpWidth[devId] + "x" + LibBmpHeight[devId]);

        int bmpHeight = mLiveLib.height;
        if (mLiveLib.width > 720 && mLiveLib.width < mLiveLib.height)
        {
            bmpHeight = mLiveLib.height / 2;
        }

        LibBmpWidth[devId] = mLiveLib.width;
        LibBmpHeight[devId] = bmpHeight;
        LibBmpFormat[devId] = mLiveLib.streamFormat;

        if (!DecoderNvrNotFirstTime[devId])
        {
            DecoderNvrNotFirstTime[devId] = true;

            initDecoder(devId);

        } else
        {
            deinitDecoder(devId);
            initDecoder(devId);
        }
        WaitForIFrame[devId] = true;
        bitmapNVR[devId] = Bitmap.createBitmap(LibBmpWidth[devId], LibBmpHeight[devId], Bitmap.Config.ARGB_8888);

        if (M_SINGLE_CH > 0)
            updateMyLiveViewHandler.sendEmptyMessage(0);
    }

    /**
     * Called per audio packet from the library. The first packet sets up the player: non-NVR,
     * non-hybrid devices use the packet length when at least 800, else 8000 (a 320-byte packet
     * gives 8000); NVR and hybrid use 4096. Later packets are copied into the ring and the play
     * handler is signalled.
     */
    private void AudioStream(int DeviceID)
    {
        try
        {
            if (!mLiveAudio.isInit)
            {
                int bufferSize = ((!oo[DeviceID].IsNVR && !oo[DeviceID].IsHybrid) ? (mLiveLib.audioLen >= 800 ? mLiveLib.audioLen : 8000) : 4096);

                if (mLiveAudio.init(bufferSize, mLiveLib.audioLen, mLiveLib.loginChannel, mLiveLib.audioSubChannel))
                {
                    if (!PlayAudioFlag)
                    {
                        PlayAudioFlag = true;
                        AudioData = new byte[mLiveAudio.AUDIO_QUEUE_SIZE][];
                    }
                }
            } else
            {
                // When the packet size and the login or sub channel change, the player is released
                // and this packet dropped.
                if (mLiveAudio.pkgSize != 0 && mLiveAudio.pkgSize != mLiveLib.audioLen)
                {
                    if (mLiveAudio.loginCH != mLiveLib.loginChannel || (mLiveAudio.loginCH == mLiveLib.loginChannel && mLiveAudio.subCH != mLiveLib.audioSubChannel))
                    {
                        mLiveAudio.release();
                        Thread.sleep(100);
                        return;
                    }
                }
            }

            // Drops the packet while playback is not ready, the microphone is sending, audio is
            // muted, or the target ring slot has not been freed yet.
            if (!PlayAudioFlag || MicrophoneSending || AudioMuteOn || AudioData[audio_add_index] != null)
            {
                LOG(LL.I, "Audio drop... index=" + audio_add_index + ", PlayAudioFlag=" + PlayAudioFlag + ", AudioMuteOn=" + AudioMuteOn + ", MicrophoneSending=" + MicrophoneSending + ", AudioData[" + audio_add_index + "]=" + AudioData[audio_add_index]);
                return;
            }

            // While recording is on, audio is written before queueing for playback.
            if (parent.LIVE_RECORD_SUPPORT)
            {
                if (parent.LiveRec[DeviceID] == 2)
                    SetLiveRecord(DeviceID, false);
            }

            // Receive Audio Data
            AudioByteBuf = mLiveLib.audiostreamBuf.duplicate();
            AudioData[audio_add_index] = new byte[mLiveLib.audioLen];

            AudioByteBuf.get(AudioData[audio_add_index], 0, mLiveLib.audioLen);
            // The write index wraps modulo the queue size, so with size 4 it goes 0, 1, 2, 3, 0.
            audio_add_index = (audio_add_index + 1) % mLiveAudio.AUDIO_QUEUE_SIZE;

            handlerLiveAudio.sendEmptyMessage(0);

        } catch (Exception e)
        {
            LOG(LL.E, "AudioStream(" + DeviceID + ") e=" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Plays the next queued packet on the handler's thread. The slot played previously is freed
     * only now, so the buffer still being played stays referenced, and freeing it lets the
     * producer reuse that slot.
     */
    private Handler handlerLiveAudio = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {

            if (PlayAudioFlag)
            {
                // Audio Play
                if (AudioData[audio_get_index] != null)
                {
                    if (audio_old_index != -1)
                        AudioData[audio_old_index] = null;

                    audio_old_index = audio_get_index;
                    audio_get_index = (audio_get_index + 1) % mLiveAudio.AUDIO_QUEUE_SIZE;

                    mLiveAudio.playAudio(AudioData[audio_old_index], mLiveLib.audioLen);
                }
            }
        }
    };

    /**
     * The argument is inverted: true unmutes, false mutes.
     */
    public void setAudioToggle(boolean MuteOnOff)
    {
        AudioMuteOn = !MuteOnOff;
    }

    private Handler handlerTurnOffMic = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            setMicrophone(false);
        }
    };

    /**
     * Posts to a handler so setMicrophone runs on that handler's thread whatever the caller's
     * thread.
     */
    public void TurnOffMic()
    {
        handlerTurnOffMic.sendEmptyMessage(0);
    }

    /**
     * Static, so the long-press tip is shown once per process, not once per view.
     */
    private static boolean MicrophoneDesc = true;

    /**
     * Ignored while sending. Turning on starts a microphone worker thread for the shown slot;
     * turning off stops it and lifts a forced mute.
     */
    public void setMicrophone(boolean MicrophoneOnOff)
    {
        try
        {
            if (MicrophoneSending)
                return;

            MicrophoneOn = MicrophoneOnOff;
            if (MicrophoneOn)
            {
                LiveOO o = oo[M_SINGLE_CH - 1];
                LOG(LL.V, "start audio recorder");
                liveMicrophone = new LiveMicrophone(2, parent, o.URI, o.LoginAuth, o.myMicShortSize, "", o);
                Thread liveMicrophoneThread = new Thread(liveMicrophone);
                LOG(LL.V, "LiveMicrophone will thread.start()");
                liveMicrophoneThread.start();
                LOG(LL.V, "<< START >>");
                if (MicrophoneDesc)
                {
                    PelmetraLib.showToast(parent, R.string.msg_long_click_microphone);
                    MicrophoneDesc = false;
                }
            } else
            {
                LOG(LL.V, "stop audio");
                if (liveMicrophone != null)
                {
                    liveMicrophone.stopMicRecord();
                    liveMicrophone = null;
                    LOG(LL.V, "<< STOP >>");
                }
                if (AudioMuteForce)
                {
                    AudioMuteOn = false;
                    AudioMuteForce = false;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passes the sending state to the microphone; when sending stops, a forced mute is lifted too.
     */
    public void setLiveMicrophoneSending(boolean microphoneSending)
    {
        MicrophoneSending = microphoneSending;

        if (liveMicrophone != null)
            liveMicrophone.setMicSending(microphoneSending);

        if (!MicrophoneSending && AudioMuteForce)
        {
            AudioMuteOn = false;
            AudioMuteForce = false;
        }
    }


    /**
     * Per-frame pipeline for one device: wait for a keyframe, resize the bitmap on change, apply
     * audio routing once, decode unless an overlay is drawn, then draw, watermark, record,
     * snapshot, cache and report device info. Exceptions are logged so one bad frame does not stop
     * the stream.
     */
    private void VideoStreamImage(int DeviceID)
    {
        try
        {
            LiveOO o = oo[DeviceID];

            if (WaitForIFrame[DeviceID])//multi device
            {
                if (mLiveLib.isIFrame != 1)
                {
                    LOG(LL.I, "<<<" + DeviceID + ">>> wait for iFrame --> return!!!");
                    return;
                } else
                {
                    LOG(LL.I, "<<<" + DeviceID + ">>> got a iFrame!!!");
                    WaitForIFrame[DeviceID] = false;
                }
            }

            int bmpHeight = mLiveLib.height;
            if (mLiveLib.width > 720 && mLiveLib.width < mLiveLib.height)
            {
                bmpHeight = mLiveLib.height / 2;
            }

            // A change in size or format since the last frame allocates a new bitmap without
            // restarting the decoder.
            if (LibBmpWidth[DeviceID] != mLiveLib.width || LibBmpHeight[DeviceID] != bmpHeight
                    || LibBmpFormat[DeviceID] != mLiveLib.streamFormat)
            {
                LOG(LL.W, "xxx resize image LibBmpWidth(" + DeviceID + ") size=" + LibBmpWidth[DeviceID] + "x" + LibBmpHeight[DeviceID]);
                LOG(LL.W, "xxx resize image LiveLib(" + DeviceID + ") size=" + mLiveLib.width + "x" + mLiveLib.height);

                LibBmpWidth[DeviceID] = mLiveLib.width;
                LibBmpHeight[DeviceID] = bmpHeight;
                LibBmpFormat[DeviceID] = mLiveLib.streamFormat;
                bitmapNVR[DeviceID] = Bitmap.createBitmap(LibBmpWidth[DeviceID], LibBmpHeight[DeviceID], Bitmap.Config.ARGB_8888);
            }

            //--------The State Of Multi-Audio Equipment---------
            if (MultiDevAudioMuteFlag.length > 0 && !MultiDevAudioMuteFlag[DeviceID])
            {
                boolean bIsPlay = false;
                boolean bIsCutoff = o.IsSupportAudioMute;
                boolean bIsPrev = true;

                if (parent.AudioOnChannel > 0)
                {
                    if (oo[parent.AudioOnChannel - 1].uniqueId.equals(o.uniqueId))
                    {
                        for (int i = 0; i < ChildNo; i++)
                        {
                            if (parent.mo.MDO[i].AudioEn)
                            {
                                if (parent.AudioOnChannel == (DeviceID + 1))
                                {
                                    if (parent.AudioOnEnable)
                                    {
                                        bIsPlay = true;
                                        bIsCutoff = false;
                                    }
                                } else
                                {
                                    bIsCutoff = false;
                                    bIsPrev = false;
                                }
                                break;
                            }
                        }
                    }
                }

                if (bIsPlay)
                {
                    mLiveLib.SetMultiDevAudioCh(parent.AudioOnChannel);
                    mLiveLib.SetParameter(getRealLiveCh(parent.AudioOnChannel), "audio_ch=" + parent.CurrentAudioCH);
                    LOG("MultiDevAudioMute -> mLiveLib.SetParameter(" + getRealLiveCh(parent.AudioOnChannel) + ", audio_ch=" + parent.CurrentAudioCH + "), o.URI = " + o.URI + ", devId = " + DeviceID + ", parent.AudioOnChannel = " + parent.AudioOnChannel);
                }
                if (bIsCutoff)
                {
                    mLiveLib.SetParameter(getRealLiveCh(DeviceID + 1), "audio_ch=" + 0);
                    LOG("MultiDevAudioMute -> mLiveLib.SetParameter(" + getRealLiveCh(DeviceID + 1) + ", audio_ch=" + 0 + "), o.URI = " + o.URI + ", devId = " + DeviceID);
                }
                if (bIsPrev)
                {
                    int prevCount = 0;
                    for (int i = 0; i < ChildNo; i++)
                    {
                        if (oo[i].uniqueId.equals(o.uniqueId))
                        {
                            if (!MultiDevAudioMuteFlag[i])
                            {
                                MultiDevAudioMuteFlag[i] = true; //有在聲中
                                LOG("MultiDevAudioMute -> MultiDevAudioMuteFlag[" + i + "] = true;, o.uniqueId = " + o.uniqueId + ", oo[" + i + "].uniqueId = " + oo[i].uniqueId);
                            }
                        }
                        if (MultiDevAudioMuteFlag[i]) prevCount++;
                    }
                    // Once every slot is marked, the empty array makes the length test false, so
                    // routing is never checked again.
                    if (prevCount >= ChildNo)
                    {
                        MultiDevAudioMuteFlag = new boolean[0];
                        LOG("MultiDevAudioMute -> disable check.");
                    }
                }
            }


            mDecoder.nOutImageWidth = mLiveLib.width;
            mDecoder.nOutImageHeight = bmpHeight;

            int ei;

            // imageMode 1 gives 0x11 | 0x04 = 0x15; imageMode 3 on a non-NVR, non-multistream
            // device gives 0x11; everything else 0x10. 0x40 is then always added, for example 0x15
            // becomes 0x55.
            if (mLiveLib.imageMode == 1)
                ei = 0x11 | 0x04;
            else if (mLiveLib.imageMode == 3 && !o.IsNVR && !o.IsMultistreamIndep)
                ei = 0x11;
            else
                ei = 0x10;

            ei |= 0x40;

            mDecoder.bPostProcess = (byte) ei;

            // A loss or cover overlay skips decoding but reports success, so the overlay is still
            // drawn, and the device waits for a keyframe before decoding again.
            boolean bVLossImage = IsCoverVLoss(false, o);
            boolean bCoverImage = IsCoverVLoss(true, o);
            parent.bVLossImageDraw[DeviceID] = bVLossImage && !o.VlossImageSupport;
            parent.bCoverImageDraw[DeviceID] = bCoverImage && !o.VlossImageSupport && !o.SupervisorCovertUnlock;

            boolean DecoderFlag = true;
            int DecoderDecodeResult = 0;

            if (parent.bVLossImageDraw[DeviceID] || parent.bCoverImageDraw[DeviceID])
            {
                WaitForIFrame[DeviceID] = true;
                DecoderFlag = false;
                DecoderDecodeResult = 1;
            }

            if (DecoderFlag)
            {
                DecoderDecodeResult = mDecoder.decoderDecode(DeviceID, mLiveLib.bitstreamBuf, mLiveLib.buflen);
            }

            if (DecoderDecodeResult == 1)
            {
                // Live Record
                if (parent.LIVE_RECORD_SUPPORT)
                {
                    if (parent.LiveRec[DeviceID] == 1 || parent.LiveRec[DeviceID] == 2)
                    {
                        SetLiveRecord(DeviceID, true);
                    }
                }

                // Position 0 makes asIntBuffer start at the frame's first pixel.
                if (DecoderFlag)
                {
                    ((Buffer) mDecoder.bitstreamBuf).position(0);

                    // Map the decoded buffer as an int array to copy it onto the bitmap quickly.
                    intBuffer = (mDecoder.bitstreamBuf).asIntBuffer();
                    bitmapNVR[DeviceID].copyPixelsFromBuffer(intBuffer);
                }

                if (M_SINGLE_CH > 0) //Single Channel Live or Live-playback
                {
                    if (M_SINGLE_CH == DeviceID + 1)
                    {
                        LiveOO blo = PelmetraLib.resolveWatermarkOO(oo, DeviceID);
                        if (blo != null && blo.isWatermarkFlag)
                        {
                            Bitmap wmBmp = blo.watermarkBitmap;
                            boolean live = blo.isWatermarkLiveFlag && wmBmp != null;

                            // To avoid tearing in the encoder, draw onto the back buffer
                            // and then swap the shown index.
                            Bitmap[][] dbs = displayBmp;
                            if (dbs != null && DeviceID < dbs.length)
                            {
                                // Use the back buffer (not read by the encoder)
                                int backIdx = 1 - displayIdx[DeviceID];
                                // Ensure dimensions and copy the clean image
                                dbs[DeviceID][backIdx] = PelmetraLib.ensureDisplayBmp(
                                        dbs[DeviceID][backIdx], bitmapNVR[DeviceID]);
                                Bitmap workBmp = PelmetraLib.copyToDisplayBmp(
                                        dbs[DeviceID][backIdx], bitmapNVR[DeviceID]);
                                // The copy is watermarked and made the front buffer only when it
                                // is the back buffer; when the helper returns the raw frame
                                // itself, the raw frame is shown unmarked.
                                if (workBmp != bitmapNVR[DeviceID])
                                {
                                    PelmetraLib.drawWatermarkOnBitmap(workBmp, wmBmp, live, true);
                                    displayIdx[DeviceID] = backIdx;
                                }
                                parent.m_bmp = workBmp;
                                offerWmRecFrame(DeviceID, workBmp);
                            } else
                            {
                                parent.m_bmp = bitmapNVR[DeviceID];
                            }
                        } else
                        {
                            parent.m_bmp = bitmapNVR[DeviceID];
                        }

                        parent.handlerDrawBitmapNvrSingleCh.sendEmptyMessage(DeviceID);
                    } else
                    {
                        Log.e("KKK", "DROP!!! DrawBitmapNvrSingleCh M_SINGLE_CH=" + M_SINGLE_CH + ", devId=" + DeviceID);
                    }
                } else
                {
                    // The draw handler is chosen by the page's panel code; an unknown code only
                    // logs.
                    if (M_CUT_PANEL >= 41 && M_CUT_PANEL <= 44) parent.handlerDrawBitmapNvr4Ch.sendEmptyMessage(DeviceID);
                    else if (M_CUT_PANEL >= 61 && M_CUT_PANEL <= 63) parent.handlerDrawBitmapNvr6Ch.sendEmptyMessage(DeviceID);
                    else if (M_CUT_PANEL == 91 || M_CUT_PANEL == 92) parent.handlerDrawBitmapNvr9Ch.sendEmptyMessage(DeviceID);
                    else if (M_CUT_PANEL == 161) parent.handlerDrawBitmapNvr16Ch.sendEmptyMessage(DeviceID);
                    else LOG(LL.E, "draw bitmapNVR[" + DeviceID + "] unknown M_SINGLE_CH=" + M_SINGLE_CH + ", M_CUT_PANEL=" + M_CUT_PANEL);
                }

                // Apply watermark + feed encoder for multi-camera stream mode
                if (M_SINGLE_CH == 0 && wmRecEnc[DeviceID] != null && parent.LiveRec[DeviceID] == 2)
                {
                    LiveOO blo = PelmetraLib.resolveWatermarkOO(oo, DeviceID);
                    if (blo != null && blo.isWatermarkFlag)
                    {
                        Bitmap wmBmp = PelmetraLib.applyWatermarkCopy(
                                bitmapNVR[DeviceID], blo.watermarkBitmap,
                                blo.isWatermarkLiveFlag, false);
                        offerWmRecFrame(DeviceID, wmBmp);
                    }
                }

                // Each bit of coverCH and vlossCH is a sub-channel: coverCH 0b0100 with subChannel
                // 3 shifts by 2 and finds the bit set.
                parent.bVCoverNVR[DeviceID] = (mLiveLib.coverCH > 0) && (((mLiveLib.coverCH >> (mLiveLib.subChannel - 1)) & 1) > 0) && (!o.SupervisorCovertUnlock);
                parent.bVLossNVR[DeviceID] = mLiveLib.vlossCH > 0 && (((mLiveLib.vlossCH >> (mLiveLib.subChannel - 1)) & 1) > 0);

                // Grid snapshots are taken here on the first decoded frame after arming; covered
                // or lost channels are counted but not saved.
                if (snapshot_nvr_flag[DeviceID])
                {
                    snapshot_nvr_flag[DeviceID] = false;
                    eessNVR--;

                    if (!parent.bVCoverNVR[DeviceID] && !parent.bVLossNVR[DeviceID])
                    {
                        String ImageName = PelmetraLib.getMediaFilesDirPath(parent)
                                + "/" + o.Title + "-CH" + mLiveLib.subChannel
                                + "-" + DecFormat.format(parent.eessn) + ".jpg";

                        boolean saveOk;
                        LiveOO nvrSnapOo = PelmetraLib.resolveWatermarkOO(oo, DeviceID);
                        if (nvrSnapOo != null && nvrSnapOo.isWatermarkFlag)
                        {
                            Bitmap src = bitmapNVR[DeviceID];
                            Bitmap wmBmp = PelmetraLib.applyWatermarkCopy(
                                    src, nvrSnapOo.watermarkBitmap, nvrSnapOo.isWatermarkLiveFlag, false);
                            saveOk = PelmetraLib.SaveImageToDevice(parent, wmBmp, ImageName);
                        } else {
                            saveOk = mDecoder.DecoderSaveJpg(0, ImageName, mDecoder.bitstreamBuf) > 0;
                        }

                        if (saveOk)
                        {
                            eessStr += " #" + parent.eessn;
                            parent.eessn++;
                            parent.settings.edit().putString("SNAPSHOT_COUNT", "" + parent.eessn).commit();
                        } else
                        {
                            setParentMessage(2002, DeviceID);
                        }
                    }

                    // When the last armed device has reported and something was saved, message
                    // 2001 sends the summary.
                    if (eessNVR < 1 && !eessStr.equals(""))
                    {
                        setParentMessage(2001, DeviceID);
                    }
                }

                //Cache the snapshot.
                if (parent.isSupportLivePreviewFlag[DeviceID]
                        && bitmapNVR[DeviceID] != null
                        && (captureSnapshotTime[DeviceID] == 0
                        || System.currentTimeMillis() - captureSnapshotTime[DeviceID] > SnapshotCacheTime))
                {
                    captureSnapshotTime[DeviceID] = System.currentTimeMillis();
                    bitmapCacheManager.saveBitmap(
                            mo.MDO[DeviceID].chNo,
                            oo[DeviceID].uniqueId,
                            Bitmap.createScaledBitmap(
                                    bitmapNVR[DeviceID],
                                    bitmapNVR[DeviceID].getWidth(),
                                    bitmapNVR[DeviceID].getHeight(),
                                    false));
                }

                if (parent.DevInfoFlag)
                {
                    infoQuality[DeviceID] = mLiveLib.quality;
                    infoServerTime[DeviceID] = mLiveLib.serverTime;
                    infoOnlineUser[DeviceID] = mLiveLib.onlineUser;
                    setParentMessage(1000, DeviceID);
                }

                if (EagleEyes.IsOemUoi && parent.bPortrait)
                {
                    infoServerTime[DeviceID] = mLiveLib.serverTime;
                    setParentMessage(3001, DeviceID);
                }

                // When the device reports a frame-rate control value different from the stored
                // one, the new value is stored, cached and reported.
                if (o.IsSupportFrameRateControl && mLiveLib.frameratectrlFlag != 0)
                {
                    if (mLiveLib.frameratectrlValue != o.FrameRateControlValue)
                    {
                        o.FrameRateControlValue = mLiveLib.frameratectrlValue;
                        setParentMessage(1024, DeviceID);
                        LiveCacheInfo.SetCacheInfo(parent, o);
                    }
                }

                if (parent.SingleChShowFlag)
                {
                    setParentMessage(1002, DeviceID);
                }

                // Info flag 0 becomes a single space, so an empty report still differs from a real
                // string and triggers one update.
                if (!o.IsDVR)// Only IPCAM Reading IPCamInfo
                {
                    String iif = " ";
                    if (mLiveLib.ipcamInfoFlag == 0)
                    {
                        iif = " ";
                    } else
                    {
                        iif = mLiveLib.ipcamInfo;
                    }
                    if (!iif.equals(IPCamInfo))
                    {
                        IPCamInfo = iif;

                        setParentMessage(1006, DeviceID);
                    }
                }
                cnt++;

            } else
            {
                // Only a real decode error (negative result) forces a keyframe wait; 0 just skips
                // the frame.
                if (DecoderFlag && DecoderDecodeResult < 0)
                {
                    LOG(LL.W, "~~~ DecoderDecode error -> " + DecoderDecodeResult + ", devId=" + DeviceID + " buflen=" + mLiveLib.buflen + ", iFrame=" + mLiveLib.isIFrame);
                    WaitForIFrame[DeviceID] = true;
                }
            }
        } catch (RuntimeException e)
        {
            PelmetraLib.ELog(parent, "_VideoStreamImage()", e);
        } catch (Exception e)
        {
            PelmetraLib.ELog(parent, "_VideoStreamImage()", e);
        }
    }

    /**
     * In RTP channel mode 2, comma-separated channel lists are matched against the sub-channel
     * ("1,3" with subChannel 3 matches); otherwise the bitmasks are tested. Cover never counts
     * when supervisor unlock is set, and parse errors give false.
     */
    private boolean IsCoverVLoss(boolean isCover, LiveOO o)
    {
        boolean r = false;
        try
        {
            if (mLiveLib.rtpCHMode == 2)
            {
                if (isCover)
                {
                    String strCoverCH = mLiveLib.coverCHStr;
                    if (!strCoverCH.equals(""))
                    {
                        String[] coverListStr = strCoverCH.split(",");
                        for (int i = 0; i < coverListStr.length; i++)
                        {
                            if (Integer.parseInt(coverListStr[i]) == mLiveLib.subChannel)
                            {
                                if (!o.SupervisorCovertUnlock)
                                    r = true;
                                break;
                            }
                        }
                    }
                } else
                {
                    String strVlossCH = mLiveLib.vlossCHStr;
                    if (!strVlossCH.equals(""))
                    {
                        String[] vlossListStr = strVlossCH.split(",");
                        for (int i = 0; i < vlossListStr.length; i++)
                        {
                            if (Integer.parseInt(vlossListStr[i]) == mLiveLib.subChannel)
                            {
                                r = true;
                                break;
                            }
                        }
                    }
                }
            } else
            {
                if (isCover)
                {
                    if (mLiveLib.coverCH > 0 &&
                            (((mLiveLib.coverCH >> (mLiveLib.subChannel - 1)) & 1) > 0) && !o.SupervisorCovertUnlock)
                        r = true;
                } else
                {
                    if (mLiveLib.vlossCH > 0 &&
                            (((mLiveLib.vlossCH >> (mLiveLib.subChannel - 1)) & 1) > 0))
                        r = true;
                }
            }
        } catch (Exception e)
        {
        }
        return r;
    }

    /**
     * Zeroing the shown slot's size and format forces the next frame to reallocate its bitmap.
     */
    public void resetLibBmpWidth()
    {
        if (M_SINGLE_CH == 0) return;
        LibBmpWidth[M_SINGLE_CH - 1] = 0;
        LibBmpHeight[M_SINGLE_CH - 1] = 0;
        LibBmpFormat[M_SINGLE_CH - 1] = 0;
    }

    // region Watermark Recording

    /**
     * Feed a single watermarked frame into the watermark recording encoder for the given channel.
     * Called from the decoder thread.
     */
    private void offerWmRecFrame(int DeviceID, Bitmap bmp)
    {
        if (bmp == null) return;

        try
        {
            WatermarkRecordEncoder[] encoders = wmRecEnc;
            if (encoders == null) return;

            // Defensive check: prevent IndexOutOfBounds when DeviceID exceeds array size
            if (DeviceID < 0 || DeviceID >= encoders.length) return;

            WatermarkRecordEncoder enc = encoders[DeviceID];
            if (enc != null && parent.LiveRec[DeviceID] == 2)
            {
                // The video timestamp from the library is passed so frames line up with the audio
                // fed in SetLiveRecord.
                enc.offerFrame(bmp, mLiveLib.videoTimeStamp);

                // A size mismatch stops the recording by moving it to state 3 and closing it at
                // once.
                if (enc.isSizeMismatch())
                {
                    parent.LiveRec[DeviceID] = 3;
                    SetLiveRecord(DeviceID, true);
                    return;
                }
            }
        }
        catch (Exception e)
        {
            // Safe catch to prevent the frame drop flow from crashing the app
        }
    }

    // region Record
    public boolean canGoBack()
    {
        for (int i = 0; i < ChildNo; i++)
            if (!HasLoginResponse[i])
            {
                PelmetraLib.showToast(parent, "wait for [" + oo[i].Title + "] login response...");
                return false;
            }

        return true;
    }

    /**
     * ch > 0 mutes that 1-based slot's connection, 0 mutes the shown slot, negative does nothing.
     */
    public void setDeviceAudioMute(int ch)
    {
        if (ch > -1)
        {
            int channelNo;
            if (ch > 0)
                channelNo = getRealLiveCh(ch);
            else
                channelNo = getRealLiveCh();

            LOG("setDeviceAudioMute -> channelNo = " + channelNo + ", ch = " + ch + ", oo[channelNo-1].URI = " + oo[channelNo - 1].URI + ", oo[channelNo-1].Title = " + oo[channelNo - 1].Title);
            mLiveLib.SetParameter(channelNo, "audio_ch=0");
        }
    }

    /**
     * Zeroing the buddy time before disconnecting keeps the countdown at zero if the entry is read
     * again.
     */
    public void disconnectNATT(int devId)
    {
        LiveOO o = noo[devId];
        if (o != null)
        {
            o.BuddyRemainingTime = 0;
            disConnNatt(o.uuid);
            noo[devId] = null;
        }
    }

    /**
     * Record state per device is 0 off, 1 requested, 2 on, 3 stop requested. Starting happens only
     * on an I-frame in state 1. Watermarked devices record through a Java encoder fed with frames
     * and audio; the others go through the decoder's native converter fed with raw video and
     * audio.
     */
    public void SetLiveRecord(int DeviceID, boolean IsVideo)
    {
        try
        {
            // === Watermark path: use Java MediaCodec encoder ===
            LiveOO wmRecOo = PelmetraLib.resolveWatermarkOO(oo, DeviceID);

            // Only latch the mode while recording is off (0) or about to start (1),
            // so the path never switches during an active recording (2).
            if (parent.LiveRec[DeviceID] == 1 || parent.LiveRec[DeviceID] == 0)
            {
                wmRecMode[DeviceID] = (wmRecOo != null && wmRecOo.isWatermarkFlag);
            }

            if (wmRecMode[DeviceID] && wmRecOo != null)
            {
                // --- Watermark recording logic (Java MediaCodec) ---
                if (mLiveLib.isIFrame == 1 && parent.LiveRec[DeviceID] == 1)
                {
                    // Start recording
                    String fileName;
                    fileName = PelmetraLib.getMediaFilesDirPath(parent)
                            + "/" + wmRecOo.uuid + "_" + DeviceID + "_" + mLiveLib.videoTimeStamp + ".mp4";

                    // The encoder is sized from the current decoded bitmap, so it fails to start
                    // before the first frame exists.
                    Bitmap recBase = bitmapNVR[DeviceID];

                    WatermarkRecordEncoder enc = new WatermarkRecordEncoder();
                    if (recBase != null && enc.start(recBase.getWidth(), recBase.getHeight(), fileName, mDecoder, DeviceID, RecAudioStreamType))
                    {
                        wmRecEnc[DeviceID] = enc;

                        // Thumbnail: PNG of the current frame
                        String thumb = PelmetraLib.getMediaFilesDirPath(parent)
                                + "/" + wmRecOo.uuid + "_" + DeviceID + "_" + mLiveLib.videoTimeStamp + ".png";
                        Bitmap thumbBmp = bitmapNVR[DeviceID];
                        // Prefer the watermarked buffer (displayBmp) for the thumbnail
                        Bitmap displayed = getFrontDisplayBmp(DeviceID);
                        if (displayed != null) thumbBmp = displayed;
                        PelmetraLib.SaveImageToDeviceAsPng(parent, thumbBmp, thumb);

                        // State 2 is set only after the encoder and thumbnail are ready, so frames
                        // are not offered before then.
                        parent.LiveRec[DeviceID] = 2; // ON
                    }
                    else
                    {
                        // Encoder failed to start: no recording
                        parent.LiveRec[DeviceID] = 0;
                        parent.runOnUiThread(new Runnable() {
                            public void run()
                            {
                                PelmetraLib.showToast(parent, parent.getString(R.string.saveDeviceFail));
                                parent.updateLiveRecordBtn();
                            }
                        });
                        return;
                    }
                }

                // In this path video arrives via offerWmRecFrame, so only audio calls (IsVideo
                // false) write here.
                if (parent.LiveRec[DeviceID] == 2)
                {
                    WatermarkRecordEncoder enc = wmRecEnc[DeviceID];
                    if (enc != null)
                    {
                        // Video frames are fed through offerWmRecFrame(); only audio is handled here.
                        if (!IsVideo)
                        {
                            enc.offerAudio(mLiveLib.audiostreamBuf, mLiveLib.audioLen, mLiveLib.audioTimeStamp);
                        }
                    }
                }

                if (parent.LiveRec[DeviceID] == 3)
                {
                    WatermarkRecordEncoder encToStop;
                    // Claim the encoder atomically.
                    synchronized (wmRecEnc)
                    {
                        encToStop = wmRecEnc[DeviceID];
                        wmRecEnc[DeviceID] = null;
                    }
                    // The encoder is detached and the state reset before stop, so frames arriving
                    // meanwhile are not offered; the UI updates after stop completes.
                    parent.LiveRec[DeviceID] = 0;

                    final WatermarkRecordEncoder finalEnc = encToStop;
                    if (finalEnc == null)
                    {
                        parent.runOnUiThread(new Runnable() { public void run()
                        {
                            parent.updateLiveRecordBtn();
                            if (parent.LiveRecEdit) parent.LiveRecordBtnShow(true);
                        }});
                    }
                    else
                    {
                        finalEnc.stop(new Runnable() { public void run()
                        {
                            parent.runOnUiThread(new Runnable() { public void run()
                            {
                                if (parent.LiveRecApplyFlag)
                                {
                                    String msg = String.format(parent.getString(R.string.save2mediaOk),
                                            parent.getString(R.string.app_name));
                                    PelmetraLib.showToast(parent, msg);
                                    parent.LiveRecApplyFlag = false;
                                }
                                parent.updateLiveRecordBtn();
                                if (parent.LiveRecEdit) parent.LiveRecordBtnShow(true);
                            }});
                        }});
                    }
                }
                return;
            }

            // Hardware-decoded streams (format 4) pass 12 as colour mode, others 8.
            int colorMode = 8;
            if (LibBmpFormat[DeviceID] == 4) colorMode = 12;

            if (mLiveLib.isIFrame == 1 && parent.LiveRec[DeviceID] == 1)
            {
                // determine the record file name
                String fileName;

                fileName = PelmetraLib.getMediaFilesDirPath(parent)
                        + "/" + oo[DeviceID].uuid
                        + "_" + DeviceID
                        + "_" + mLiveLib.videoTimeStamp + ".mp4";

                // A return of 1 starts recording; any other value leaves the state at 1, so the
                // next I-frame tries again.
                int r = mDecoder.ConverterInit(DeviceID, mLiveLib.bitstreamBuf,
                        mLiveLib.buflen, colorMode, RecAudioStreamType, 80, 100, fileName);

                Log.d("KKK", "REC0: Init(" + DeviceID + ", " + fileName + ") -> " + r);
                if (r == 1) //START
                {
                    String thumb = PelmetraLib.getMediaFilesDirPath(parent)
                            + "/" + oo[DeviceID].uuid
                            + "_" + DeviceID + "_" + mLiveLib.videoTimeStamp + ".png";
                    LiveOO cnvOo = PelmetraLib.resolveWatermarkOO(oo, DeviceID);
                    if (cnvOo != null && cnvOo.isWatermarkFlag)
                    {
                        // Save the shown (watermarked) frame as thumbnail.
                        Bitmap src = getFrontDisplayBmp(DeviceID);
                        if (src == null) src = bitmapNVR[DeviceID];
                        PelmetraLib.SaveImageToDeviceAsPng(parent, src, thumb);
                    }
                    else
                    {
                        mDecoder.DecoderSaveJpg(DeviceID, thumb, mDecoder.bitstreamBuf);
                    }

                    parent.LiveRec[DeviceID] = 2; // ON

                }
            }

            if (parent.LiveRec[DeviceID] == 2) //RECORD ON
            {
                if (IsVideo) //!Here for write video
                {
                    int mTimestamp = mLiveLib.videoTimeStamp;
                    // I-frames and other frames are tagged with different frame type codes for the
                    // converter.
                    int FrameType = (mLiveLib.isIFrame == 1 ? 4097 : 4098);

                    int w = mDecoder.converterWriteFrame(DeviceID,
                            mLiveLib.bitstreamBuf, mLiveLib.buflen, mTimestamp, colorMode,
                            mLiveLib.width, mLiveLib.height, FrameType);

                    Log.v("KKK", "REC(V): Write(" + DeviceID + ", buf, " + mLiveLib.buflen + ", " + mTimestamp
                            + ", " + RecVideoStreamType + ", " + mLiveLib.width + ", " + mLiveLib.height
                                + ", " + FrameType + ") -> " + w);
                } else
                {
                    int mTimestamp = mLiveLib.audioTimeStamp;
                    int w = mDecoder.converterWriteFrame(DeviceID,
                            mLiveLib.audiostreamBuf, mLiveLib.audioLen, mTimestamp, RecAudioStreamType,
                            0, 0, 0);

                    Log.i("KKK", "REC(A): Write(" + DeviceID + ", buf, " + mLiveLib.audioLen + ", " + mTimestamp
                            + ", " + RecAudioStreamType + ", 0, 0, 0) -> "
                            + w);
                }
            } else if (parent.LiveRec[DeviceID] == 3) //RECORD OFF
            {
                // Ends the native recording, shows the outcome when the user asked for it, and
                // refreshes the record button.
                int r = mDecoder.ConverterEnd(DeviceID);
                parent.LiveRec[DeviceID] = 0;
                Log.d("KKK", "REC2: ConverterEnd() -> " + r);

                if (parent.LiveRecApplyFlag)
                {
                    String msg = parent.getString(R.string.saveDeviceFail);
                    if (r == 1)
                    {
                        msg = String.format(parent.getString(R.string.save2mediaOk), parent.getString(R.string.app_name));
                    }
                    PelmetraLib.showToast(parent, msg);
                    parent.LiveRecApplyFlag = false;
                }

                parent.updateLiveRecordBtn();

                if (parent.LiveRecEdit)
                    parent.LiveRecordBtnShow(true);
            }

        } catch (Exception e)
        {
            Log.e("KKK", "SetLiveRecord(" + DeviceID + "," + IsVideo + ") e=" + e.toString());
            e.printStackTrace();
        }
    }
}
