/*
 * Bridges Java playback screens to the native library loaded from "ffmpeg_jni". Native methods
 * start, control and stop playback and download channels, and the many public fields carry
 * settings and status values shared with that library. The Java entry points for frames, audio,
 * hardware-decoded video and notifications read their buffers or codes and update shared state.
 * They then forward results to whichever of four screen classes was passed to the constructor,
 * chosen by iParent. Hardware decoding needs PB_InitHwDecode first, which obtains a
 * DecoderMediaCodec instance and makes each stream wait for a key frame. The PASS_ALL flag makes
 * all four entry points return at once.
 */
package push.plus.pelmetra.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.pelmetra.HwDecode.DecoderMediaCodec;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.PlaybackHd;
import com.pelmetra.avtechdvr.TypeDefine;
import com.pelmetra.playback.PlaybackCgi;
import com.pelmetra.playback.PlaybackCgiDownload;
import com.pelmetra.playback.PlaybackDownload;

import java.nio.ByteBuffer;

public class PBJNILib implements TypeDefine
{

    /**
     * Runs once when the class is initialised, so the native library is loaded before any native
     * method here can be called; if loading fails, class initialisation throws
     * UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("ffmpeg_jni");
    }

    /**
     * When true, AVCPB_GetRawImage, AVCPB_GetRawAudio and AVCPB_GetCallError return before
     * touching buffers or parents, and AVCPB_HWVideoDecode returns 1 without decoding.
     */
    private boolean PASS_ALL = false;

    /* AVCPlayBack Define */
    public final int AVCPB_PLAY_CH_BASE = 0;
    public final int AVCPB_DOWN_CH_BASE = 100;
    public final int AVCPB_CGI_DOWN_CH_BASE = 200;

    /**
     * These are final ints with constant initializers, which makes them constant variables; that
     * is what lets them serve as case labels in the switch of AVCPB_GetCallError.
     */
    public final int AVCPB_CALL_PLAY_FORWARD_END = (1);
    public final int AVCPB_CALL_PLAY_REWIND_END = (2);
    public final int AVCPB_CALL_END_OF_STREAM = (3);
    public final int AVCPB_CALL_BREAK_FILE = (4);
    public final int AVCPB_CALL_NOTIFY = (5);
    public final int AVCPB_CALL_REPAIR_NOTIFY = (6);
    public final int AVCPB_CALL_CUTTER_NOTIFY = (7);
    public final int AVCPB_CALL_GETTHUMB_NOTIFY = (8);

    public final int AVCPB_PLAYCONTROL_PLAY = (0);
    public final int AVCPB_PLAYCONTROL_PAUSE = (1);
    public final int AVCPB_PLAYCONTROL_PLAYSTEP = (2);
    public final int AVCPB_PLAYCONTROL_NULL = (0xFF);

    public final int AVCPB_PLAYDIRECTION_FORWARD = (0);
    public final int AVCPB_PLAYDIRECTION_REWIND = (1);
    public final int AVCPB_PLAYDIRECTION_NULL = (0xFF);

    public final int AVCPB_PLAYSPEED_NORMAL_TIMES = (0);
    public final int AVCPB_PLAYSPEED_POS_02_TIMES = (1);
    public final int AVCPB_PLAYSPEED_POS_04_TIMES = (2);
    public final int AVCPB_PLAYSPEED_POS_08_TIMES = (3);
    public final int AVCPB_PLAYSPEED_POS_16_TIMES = (4);
    public final int AVCPB_PLAYSPEED_NULL = (0xFF);

    public final int AVCPB_EXC_SLIDER = (0);
    public final int AVCPB_EXC_DEINTERLACE = (1);
    public final int AVCPB_EXC_MIRROR_BOTH = (3);
    public final int AVCPB_EXC_AUDIO_SUB_CHANNEL = (4);
    public final int AVCPB_EXC_VIDEO_SUB_CHANNEL = (5);
    public final int AVCPB_EXC_SLIDER_EXACT_TIME = (6);
    public final int AVCPB_EXC_CHANNEL_CHANGE = (5);   //same with  AVCPB_EXC_VIDEO_SUB_CHANNEL
    public final int AVCPB_IMG_MODE_QVGA = (7);
    public final int AVCPB_IMG_MODE_VGA = (8);
    public final int AVCPB_IMG_MODE_720P = (9);
    public final int AVCPB_IMG_MODE_SXVGA = (10);
    public final int AVCPB_IMG_MODE_SXGA = (11);
    public final int AVCPB_IMG_MODE_2M = (12);

    public final int AVCPB_CGIPLAYCONTROL_PLAY = (0);
    public final int AVCPB_CGIPLAYCONTROL_PAUSE = (1);
    public final int AVCPB_CGIPLAYCONTROL_FORWARD = (2);
    public final int AVCPB_CGIPLAYCONTROL_REWIND = (3);
    public final int AVCPB_CGIPLAYCONTROL_SEEK = (4);
    public final int AVCPB_CGIPLAYCONTROL_SLOW = (5);
    public final int AVCPB_CGIPLAYCONTROL_CHANNEL = (6);
    public final int AVCPB_CGIPLAYCONTROL_RESOLUTIONCTRL = (8);

    // downlload method
    public final int DOWNLOAD_MODE_NORMAL = (0);
    /**
     * Compared against bDownloadMethod in updateTextView: in this mode stCGIPBTime is shown
     * instead of stServerTime, and CGI parents also receive the play mode.
     */
    public final int DOWNLOAD_MODE_CGI_PB = (1);

    // play mode
    public final int PLAY_MODE_END = (0);
    public final int PLAY_MODE_NORMAL = (1);
    public final int PLAY_MODE_PAUSE = (2);
    public final int PLAY_MODE_STEP_FF = (3);
    public final int PLAY_MODE_STEP_REW = (4);
    public final int PLAY_MODE_EVENT = (5);
    public final int PLAY_MODE_FF_4X = (6);
    public final int PLAY_MODE_FF_8X = (7);
    public final int PLAY_MODE_FF_16X = (8);
    public final int PLAY_MODE_FF_32X = (9);
    public final int PLAY_MODE_SLOW_4X = (10);
    public final int PLAY_MODE_SLOW_8X = (11);
    public final int PLAY_MODE_REW_4X = (12);
    public final int PLAY_MODE_REW_8X = (13);
    public final int PLAY_MODE_REW_16X = (14);
    public final int PLAY_MODE_REW_32X = (15);
    public final int PLAY_MODE_SLOW_2X = (16);
    public final int PLAY_MODE_FF_2X = (17);
    public final int PLAY_MODE_REW_2X = (18);
    public final int PLAY_MODE_SKIP = (19);

    // stream type
    public final int AVC_STREAM_TYPE_MPEG4_VIDEO = (1);
    public final int AVC_STREAM_TYPE_JPEG_VIDEO = (2);
    public final int AVC_STREAM_TYPE_MPEG4LIKE_VIDEO = (4);
    /**
     * AVCPB_HWVideoDecode compares codecType against these two constants.
     */
    public final int AVC_STREAM_TYPE_H264_VIDEO = (8);
    /**
     * In AVCPB_HWVideoDecode, H.265 maps to decoder type 2 with expected MIME "video/hevc", while
     * H.264 maps to type 1 with "video/avc"; any other type is not hardware-decoded.
     */
    public final int AVC_STREAM_TYPE_H265_VIDEO = (12);

    //parent
    public final static int PARENT_CGI = 1;
    public final static int PARENT_CGI_DOWNLOAD = 2;
    public final static int PARENT_DOWNLOAD = 3;
    public final static int PARENT_HD_CGI = 4;
    public final static int PARENT_HD_DOWNLOAD = 5;

    // AVC playback define
    public int lMaxImgBufferSize = 33423360;
    public int dwHDDLimitSize = 30;
    public int bIsDisplay = 1;
    public int bKeepFile = 1;
    public int bSkipDecodeToSyncTime = 0;
    public int nOutputRegionWidth = 0;
    public int nOutputRegionHeight = 0;
    public int bkeepAspectRatio = 0;
    public int wPort = 80;					        // http port number
    public int bChannel = 2;
    public int bHDDNum = 0xFF;
    public int nPreferredDLResW = 800;              // Preferred Download Stream Width
    public int nPreferredDLResH = 600;              // Preferred Download Stream Height
    public int nKeepPFrameUnderFFSpeed = 0;
    public int nPreCacheDuration = 0;
    public int nIOnlyInterval = 0;
    public int bDownloadMethod = DOWNLOAD_MODE_NORMAL;      // 0: download_normal 1: download_extra_extend_cgi_pb

    /**
     * Filled from the Time.Start= and Time.End= values of a DataRange notification, then passed to
     * the parent's timer bar.
     */
    public int nDataRangeStart = 0;
    public int nDataRangeEnd = 0;
    /**
     * Passed to _UpdatePlayMode by updateTextView for CGI parents, only when bDownloadMethod is
     * DOWNLOAD_MODE_CGI_PB.
     */
    public int nCGIPBCurrentPlayMode = PLAY_MODE_END;
    public String stCGIPBTime;

    public String chUsername = "admin";
    public String chPassword = "admin";
    public String chIPaddress = "192.168.5.136";
    public String chStartDateTime = "2010/10/22 16:44:39";
    public String chEndDateTime = "2010/10/22 16:46:00";
    public String chDownloadFilename = "/sdcard/temp.avc";
    public String chTargetSubChannelString = "1,2";
    public String LoginCGIResponse = "";
    public String AVCFile = "";
    public int wTargetSubChannel = 0;

    public String StartTime = "2014 04 16 17 0 0";
    public String EndTime = "2014 04 16 17 10 0";
    public String OutFile = "";
    public int MinDiskRemainMB = 50;
    public int MaxSingleFileMB = 50;
    public int GTEnable = 0;
    public int bDebugSwitch;

    /* AVC playback define ends */

    public String ThumbnailPath;

    /* audio/video parameter */
    public int nOutImageWidth, nOutImageHeight;
    public int nVideoType;
    public int nVideo_NbrOfSources;
    public int nAudioChannels;
    //Define Audio Sample Rate
    public int nAudioSamplesPerSec;
    public int wAudioBitsPerSample;

    public String chChannelTitle;
    /**
     * Parsed by getVal in AVCPB_GetCallError as newline-ended "key=value" text, for keys such as
     * Status=, Percent=, File.Path= and DVR.Percent=.
     */
    public String chCallErrorString;

    public byte bServerTimeFlag;
    public byte bClientTimeFlag;
    public byte bPlayPercent;
    /**
     * Stored as a byte, so a parsed percentage from 0 to 100 fits; it is compared with the int
     * tmpDownloadPercent to detect changes.
     */
    public byte bDVRLoadPercent;
    public byte bVideoCutterPercent;
    public byte bSubChannel;

    public String stServerTime;
    public String stClientTime;

    public String OutFilePath = "";
    public int Interval = 0;
    public int Width = 0;
    public int Height = 0;
    public int KeepAspectRatio = 1;
    public String FileTag = "";
    public String ExactSeekTime = "";
    public int iOemStyle = 1;
    public int CPUCoreCount = 1;
    /**
     * Set to 1 by PB_InitHwDecode; nothing in this class sets it back to 0.
     */
    public byte bSupportHWDecode = 0;   // 0 :NO ; 1:Yes

    /**
     * One flag per hardware stream, indexed by streamIndex - 1, so streamIndex must lie from 1 to
     * 64; a true flag makes AVCPB_HWVideoDecode drop non-key frames for that stream.
     */
    private boolean[] WaitForIFrame = new boolean[64];
    /**
     * Stays null until PB_InitHwDecode runs; while null, AVCPB_HWVideoDecode returns 0 without
     * decoding.
     */
    private DecoderMediaCodec mHwDecoder;

    // AVC method
    public native int PB_Init();

    public native int PB_Deinit();

    public native int AVCPB_Add(int iChannelNumber);

    public native int AVCPB_Remove();

    public native int AVCPB_Stop(int iChannelNumber);

    public native int AVCPB_ExtraControl(int iChannelNumber, int bAttribute, int iValue);

    public native int AVCPB_AVControl(int iChannelNumber, int bAttribute, int iValue1, int iValue2);

    public native int AVCPB_GetThumbnail();

    public native int AVCPB_DL_Add(int iChannelNumber);

    public native int AVCPB_DL_Stop(int iChannelNumber);

    public native int AVCPB_DL_ExtraControl(int iChannelNumber, int bAttribute, int iValue);

    public native int AVCPB_DL_AVControl(int iChannelNumber, int bAttribute, int iValue1, int iValue2);

    public native int AVCPB_VideoCutter();

    public native int AVCPB_QueryThreadCount();

    public native int AVCPB_Control(int iChannelNumber, int bAttribute, int _1stFlag, int _2ndFlag);

    public native int AVCPB_DL_Control(int iChannelNumber, int bAttribute, int _1stFlag, int _2ndFlag);

    public native int PB_TEST(String name);

    /**
     * Replaced by a new bitmap for every frame delivered to AVCPB_GetRawImage.
     */
    private Bitmap mBitmap;

    /**
     * Only the field that matches iParent is assigned by the constructor; the others stay null,
     * which is why every dispatch checks iParent first.
     */
    PlaybackCgi parent_cgi;
    PlaybackCgiDownload parent_cgi_download;
    PlaybackDownload parent_download;
    PlaybackHd parent_hd;
    int iParent;

    /**
     * Casts the context to the screen class that iParent names, so a context of another class
     * throws ClassCastException here. An iParent that matches no PARENT_ code leaves every parent
     * null, and later callbacks then only log or do nothing.
     */
    public PBJNILib(Context context, int iParent)
    {
        LOG(LL.E, "new PBJNILib(this, " + iParent + ")");
        this.iParent = iParent;
        if (iParent == PARENT_CGI)
        {
            parent_cgi = (PlaybackCgi) context;
        } else if (iParent == PARENT_CGI_DOWNLOAD)
        {
            parent_cgi_download = (PlaybackCgiDownload) context;
        } else if (iParent == PARENT_DOWNLOAD)
        {
            parent_download = (PlaybackDownload) context;
        } else if (iParent == PARENT_HD_CGI || iParent == PARENT_HD_DOWNLOAD)
        {
            parent_hd = (PlaybackHd) context;
        }
    }

    /**
     * Leaves iParent at 0, which matches no PARENT_ code, so frame, audio and notification
     * callbacks reach no parent.
     */
    public PBJNILib(Context context)
    {
    }

    /**
     * Returns the text between the first occurrence of key and the next newline, or "" when key is
     * absent. For example, with "Status=NORMAL\nPercent=40\n" and key "Percent=", it returns "40".
     * The value must be followed by a newline; otherwise indexOf gives -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String getVal(String lpData, String key)
    {
        if (lpData.toString().indexOf(key) == -1) return "";
        int ptr = lpData.toString().indexOf(key) + key.length();
        int ptr2 = lpData.toString().indexOf("\n", ptr);
        return lpData.toString().substring(ptr, ptr2);

    }

    /**
     * Falls back to dValue only when key is absent; a present key with an empty value still yields
     * "" from getVal.
     */
    public static String getValWithDefault(String lpData, String key, String dValue)
    {
        if (lpData.toString().indexOf(key) == -1) return dValue;
        return getVal(lpData, key);
    }


    public void SetPassAll(boolean value)
    {
        PASS_ALL = value;
    }

    /**
     * Routes every message through PelmetraLib.LOG under the tag "K_PBJNILib".
     */
    private void LOG(LL level, String msg)
    {
        PelmetraLib.LOG(level, "K_PBJNILib", msg);
    }

    /**
     * Marks hardware decoding as supported, obtains the decoder instance for the given channel
     * count, and registers a callback for available output. It then arms WaitForIFrame for the
     * first channel streams, so each drops non-key frames until its first key frame. A channel
     * above 64 throws ArrayIndexOutOfBoundsException in the loop.
     */
    public void PB_InitHwDecode(int channel)
    {
        bSupportHWDecode = 1;
        mHwDecoder = DecoderMediaCodec.getInstance(channel);

        DecoderMediaCodec.DMCCallback mDMCCallback = new DecoderMediaCodec.DMCCallback()
        {
            @Override
            public void _OutputAvailable(int chn)
            {

                // The channel index chn is ignored, and only a PlaybackDownload parent is told
                // that a hardware frame is ready.
                if (iParent == PARENT_DOWNLOAD)
                {
                    parent_download._HwDecodeFrameValid();
                }
            }
        };

        mHwDecoder.SetCallback(mDMCCallback);

        for (int i = 0; i < channel; i ++)
            WaitForIFrame[i] = true;
    }

    /**
     * Releases the shared decoder through the static ReleaseInstance, and only when this object
     * had obtained an instance.
     */
    public void PB_DestroyHwDecode()
    {
        LOG(LL.I, "PB_DestroyHwDecode: mHwDecoder=" + ((mHwDecoder == null)? "null" : "not null"));
        if (mHwDecoder != null)
            DecoderMediaCodec.ReleaseInstance();
    }

    /**
     * Stops all decoder slots through DecoderStopAll; releasing the instance is the separate step
     * in PB_DestroyHwDecode.
     */
    public void PB_StopHwDecode()
    {
        if (mHwDecoder != null)
            mHwDecoder.DecoderStopAll(true);
    }





    /**
     * Last time string forwarded by updateTextView, used to skip repeated updates with identical
     * text.
     */
    private String strTmp = "";
    /**
     * Last image size reported to the parent; both start at 0, so the first frame with a valid
     * size always triggers _UpdateInitImageSize.
     */
    private int tmpOutImageWidth, tmpOutImageHeight;
    int tmpWidth;
    int tmpHeight;

    /**
     * Turns a raw frame into a bitmap and hands it to the parent. The buffer must hold
     * nOutImageWidth x nOutImageHeight x 4 bytes of ARGB_8888 pixels from its position; for
     * 640x480 that is 1,228,800 bytes. A short buffer makes copyPixelsFromBuffer throw, which the
     * RuntimeException handler logs.
     */
    public void AVCPB_GetRawImage(int channel, ByteBuffer buf, int iImageMode)
    {
        if (PASS_ALL) return;
        try
        {

            if (buf == null)
            {
                LOG(LL.E, "buf==null");
                return;
            }

            if ((nOutImageWidth < 1) || (nOutImageHeight < 1))
            {
                LOG(LL.E, "nOutImageWidth=" + nOutImageWidth);
                return;
            }

            // Refreshes the time text before the new frame is shown.
            updateTextView();

            // On a size change, the parent is told to resize before it receives the first bitmap
            // of the new size; rewind sets the buffer position back to 0 for the copy below.
            if ((nOutImageWidth != tmpOutImageWidth) || (nOutImageHeight != tmpOutImageHeight))
            {
                tmpOutImageWidth = nOutImageWidth;
                tmpOutImageHeight = nOutImageHeight;
                buf.rewind();
                // The HD branches are skipped when parent_hd or its mCgi or mDown member is null,
                // so no NullPointerException reaches the catch blocks for those parents.
                if (iParent == PARENT_CGI)
                {
                    parent_cgi._UpdateInitImageSize();
                } else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
                {
                    parent_hd.mCgi._UpdateInitImageSize();
                } else if (iParent == PARENT_DOWNLOAD)
                {
                    parent_download._UpdateInitImageSize();
                } else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                {
                    parent_hd.mDown._UpdateInitImageSize();
                }
            }

            // A new bitmap is allocated per frame at 4 bytes per pixel, so the parent gets an
            // object that later frames do not overwrite.
            mBitmap = Bitmap.createBitmap(nOutImageWidth, nOutImageHeight,
                    Bitmap.Config.ARGB_8888);
            mBitmap.copyPixelsFromBuffer(buf);

            // CGI parents also get iImageMode; download parents get only the bitmap.
            if (iParent == PARENT_CGI)
            {
                parent_cgi._UpdateImage(mBitmap, iImageMode);
            } else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
            {
                parent_hd.mCgi._UpdateImage(mBitmap, iImageMode);
            } else if (iParent == PARENT_DOWNLOAD)
            {
                parent_download._UpdateImage(mBitmap);
            } else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
            {
                parent_hd.mDown._UpdateImage(mBitmap);
            } else
            {
                LOG(LL.E, "AVCPB_GetRawImage => image cannot display!");
            }
        } catch (RuntimeException e)
        {

            // Runtime errors such as buffer or bitmap failures are logged with a stack trace;
            // other exceptions are logged without one. Either way, the frame is dropped.
            LOG(LL.E, "RUN_ERROR=>" + e.toString());
            e.printStackTrace();
        } catch (Exception e)
        {
            LOG(LL.E, "ERROR=>" + e.toString());
        }

    }

    /**
     * Last download percent forwarded by AVCPB_GetCallError; only a different value is forwarded,
     * and since it starts at 0, an initial 0 is never sent.
     */
    private int tmpDownloadPercent = 0;
    int i = 0;
    String str;

    /**
     * Picks the CGI playback time or the server time according to bDownloadMethod, and returns on
     * null or empty text. It forwards the text only when it differs from strTmp, so many frames
     * with the same time cause one UI update. CGI parents in CGI playback mode get the play mode
     * before the text.
     */
    private void updateTextView()
    {
        // update textview
        str = (bDownloadMethod == DOWNLOAD_MODE_CGI_PB) ? stCGIPBTime : stServerTime;
        if (str == null || str.length() < 1) return;
        if (!strTmp.equals(str))
        {
            strTmp = str;
            if (iParent == PARENT_CGI)
            {
                if (bDownloadMethod == DOWNLOAD_MODE_CGI_PB)
                    parent_cgi._UpdatePlayMode(nCGIPBCurrentPlayMode);
                parent_cgi._UpdateTextView(str);
            } else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
            {
                if (bDownloadMethod == DOWNLOAD_MODE_CGI_PB)
                    parent_hd.mCgi._UpdatePlayMode(nCGIPBCurrentPlayMode);
                parent_hd.mCgi._UpdateTextView(str);
            } else if (iParent == PARENT_DOWNLOAD)
            {
                parent_download._UpdateTextView(str);
            } else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
            {
                parent_hd.mDown._UpdateTextView(str);
            }  else
            {
                LOG(LL.E, "no parent!!! AVCPB_GetRawImage => str=" + str + ", bPlayPercent=" + bPlayPercent);
            }
        }
    }

    /**
     * Resets the buffer position to 0 so the parent reads the samples from the start, and passes
     * iLength unchanged; only PARENT_CGI also receives the channel number.
     */
    public void AVCPB_GetRawAudio(int channel, int iLength, ByteBuffer buf)
    {
        if (PASS_ALL) return;

        if (buf == null)
        {
            LOG(LL.E, "audio buf == null!!");
            return;
        }

        buf.position(0);
        if (iParent == PARENT_CGI)
            parent_cgi._UpdateAudio(channel, iLength, buf);
        else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
            parent_hd.mCgi._UpdateAudio(iLength, buf);
        else if (iParent == PARENT_DOWNLOAD)
            parent_download._UpdateAudio(iLength, buf);
        else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
            parent_hd.mDown._UpdateAudio(iLength, buf);
        else
            LOG(LL.E, "AVCPB_GetRawAudio => audio cannot display!");
    }

    /**
     * Feeds one compressed frame to the hardware decoder slot streamIndex - 1, where streamIndex
     * is 1-based. It returns -1 for a null buffer, 1 when the frame was decoded or deliberately
     * skipped, and 0 when it was not decoded. After a successful decode that has produced output,
     * it refreshes the download parent's display and the time text.
     */
    private int AVCPB_HWVideoDecode(int codecType, int videoSize, int iKeyFrame, int streamIndex, int phyAddr, int canvasIndex, ByteBuffer buf)
    {
        if (PASS_ALL) return 1;
        if (buf == null)
        {
            System.out.println("PBJNILib.java, AVCPB_HWVideoDecode bitstream buf == null!!");
            return -1;
        }

        // Drops non-key frames while the stream waits for a key frame, and any non-zero iKeyFrame
        // ends the wait. For example, after PB_InitHwDecode, stream 2 returns 1 for each P-frame
        // until a key frame clears WaitForIFrame[1].
        if (iKeyFrame == 0) {
            if (WaitForIFrame[streamIndex-1]) {
                return 1;    // skip until an I-frame arrives
            }
        } else {
            WaitForIFrame[streamIndex-1] = false;
        }

        int ret = 0;
        // A missing decoder or one with errorFlag set returns 0 before any slot is touched.
        if (mHwDecoder == null || mHwDecoder.errorFlag)    return 0;

        // re-init the slot when the codec type no longer matches its decoder
        if (mHwDecoder.mInitSlot[streamIndex-1] &&
                ( (codecType == AVC_STREAM_TYPE_H264_VIDEO && mHwDecoder.mMimeType[streamIndex-1].equals("video/avc") == false) ||
                        (codecType == AVC_STREAM_TYPE_H265_VIDEO && mHwDecoder.mMimeType[streamIndex-1].equals("video/hevc") == false)  ))
        {
            mHwDecoder.decoderDeinit(streamIndex-1);
        }

        if (!mHwDecoder.mInitSlot[streamIndex-1])
        {
            // Only a PlaybackDownload parent supplies a surface; for other parents surface stays
            // null, the slot is never initialised and ret stays 0.
            SurfaceView surface = null;
            if (iParent == PARENT_DOWNLOAD)
                surface = parent_download.getSurfaceView();
            if (surface != null)
            {
                // ret becomes 1 only when the zero-based slot index is below DECODER_MAX_CNT and
                // the codec is H.264 or H.265.
                ret = (streamIndex - 1 >= DecoderMediaCodec.DECODER_MAX_CNT) ? 0 : 1;
                int mimeType = 0;
                // H264= 8; //mjpeg = 2; //mpeg4 = 1;
                if (codecType == AVC_STREAM_TYPE_H264_VIDEO) mimeType = 1;           // H.264
                else if (codecType == AVC_STREAM_TYPE_H265_VIDEO) mimeType = 2;     // H.265
                else ret = 0;

                // A failed decoderInit is reported by setting ret to 0, so this frame is not
                // decoded.
                if (mimeType != 0) {
                    try {
                        mHwDecoder.decoderInit(streamIndex-1, surface.getHolder().getSurface(), mimeType);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret = 0;
                    }
                }
            }
        } else
        {
            // An already initialised slot with a matching codec goes straight to decoding.
            ret = 1;
        }

        if (ret == 1) {
            // The key-frame flag passed on is true only when iKeyFrame equals exactly 1.
            int dret = mHwDecoder.decoderDecode(streamIndex-1, buf, videoSize, (iKeyFrame == 1)?true:false, phyAddr, canvasIndex);
            // When the decoder reports ERR_INIT_DECODER, ret stays 1 but the stream waits for a
            // key frame again, so later P-frames are dropped until the next key frame. Any other
            // result except 1 makes ret 0.
            if (dret == DecoderMediaCodec.ERR_INIT_DECODER)
            {
                ret = 1;
                WaitForIFrame[streamIndex-1] = true;
            } else if (dret != 1) {
                ret = 0;
            }
        }

        // The display is updated only after the slot has produced its first frame, so nothing is
        // drawn while the decoder is still warming up.
        if (ret == 1)
            if (mHwDecoder.hasFirstFrame(streamIndex-1)) {
                if (iParent == PARENT_DOWNLOAD)
                    parent_download._UpdateHWImage(phyAddr, canvasIndex);
                updateTextView();
            }

        return ret;
    }

    static int testSwitchCount = 0;

    /**
     * Holds the Status= value parsed for the notification currently being handled.
     */
    String status;

    /**
     * Handles a notification code by parsing chCallErrorString, which must hold that
     * notification's text, and calling the matching parent method. Status values are compared
     * case-sensitively: cutter and thumbnail statuses are upper case, while AVCPB_CALL_NOTIFY
     * statuses are lower case.
     */
    public void AVCPB_GetCallError(int iChannelNumber, int iError)
    {
        if (PASS_ALL) return;

        switch (iError)
        {
            // Video cutter progress and results are sent only to download-type parents; CGI
            // playback parents get nothing from this case.
            case AVCPB_CALL_CUTTER_NOTIFY:
                status = getVal(chCallErrorString, "Status=");
                if (status.compareTo("NORMAL") == 0)//正常切割
                {
                    try
                    {
                        // For "Percent=75\n" this stores 75; an unparsable value leaves the
                        // previous percentage in place. Values above 127 wrap when cast to byte,
                        // for example 200 becomes -56.
                        bVideoCutterPercent = (byte) Integer.parseInt(getVal(chCallErrorString, "Percent="));
                    } catch (Exception e)
                    {
                    }

                    if (iParent == PARENT_CGI_DOWNLOAD)
                        parent_cgi_download._UpdateCutterPercent(bVideoCutterPercent);
                    else if (iParent == PARENT_DOWNLOAD)
                        parent_download._UpdateCutterPercent(bVideoCutterPercent);
                    else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                        parent_hd.mDown._UpdateCutterPercent(bVideoCutterPercent);
                } else if (status.compareTo("FILE_CUT") == 0)
                {
                    try
                    {
                        // A FILE_CUT status updates the stored percentage but notifies no parent.
                        bVideoCutterPercent = (byte) Integer.parseInt(getVal(chCallErrorString, "Percent="));
                    } catch (Exception e)
                    {
                    }
                } else if (status.compareTo("END") == 0)//影片切割完成
                {
                    if (iParent == PARENT_CGI_DOWNLOAD)
                        parent_cgi_download._CutterEnd();
                    else if (iParent == PARENT_DOWNLOAD)
                        parent_download._CutterEnd();
                    else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                        parent_hd.mDown._CutterEnd();
                } else
                {
                    // Maps each known failure status to a user message; an unrecognised status is
                    // only logged, and no parent is told.
                    String errMsg = null;
                    if (status.compareTo("OPEN_FAIL") == 0)
                        errMsg = "Failed on open MOV file.";
                    else if (status.compareTo("FAIL") == 0)
                        errMsg = "Transcoding failed.";
                    else if (status.compareTo("CLOSE_FAIL") == 0)
                        errMsg = "Failed on close MOV file.";
                    else if (status.compareTo("DISK_FUILL") == 0)
                        errMsg = "No space.";
                    else if (status.compareTo("UNKNOWN") == 0)
                        errMsg = "Transcoding failed?";
                    else
                        LOG(LL.I, iParent + ") !? Call Alex for help XD!!!!");

                    if (errMsg != null)
                    {
                        if (iParent == PARENT_CGI_DOWNLOAD)
                            parent_cgi_download._CutterFail(errMsg);
                        else if (iParent == PARENT_DOWNLOAD)
                            parent_download._CutterFail(errMsg);
                        else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                            parent_hd.mDown._CutterFail(errMsg);
                    }
                }

                break;

            // A NORMAL status with a non-empty FileSaved= path is passed to the download parent,
            // END is ignored, and any other status is logged.
            case AVCPB_CALL_GETTHUMB_NOTIFY:
                status = getVal(chCallErrorString, "Status=");
                if (status.compareTo("NORMAL") == 0)
                {
                    ThumbnailPath = getVal(chCallErrorString, "FileSaved=");
                    if (!ThumbnailPath.equals(""))
                    {
                        if (iParent == PARENT_DOWNLOAD)
                            parent_download._SetThumbnail(ThumbnailPath);
                        else if (iParent == PARENT_HD_DOWNLOAD)
                            parent_hd.mDown._SetThumbnail(ThumbnailPath);
                    }
                } else if (status.compareTo("END") != 0)
                {
                    LOG(LL.I, iParent + ") !? Call Alex for help XD!!!!");
                }

                break;

            // Repair notifications are only logged.
            case AVCPB_CALL_REPAIR_NOTIFY:
                LOG(LL.I, iParent + ") !? Call Alex for help XD!!!!");
                break;

            // Download and playback status messages; their status names are lower case, unlike the
            // cutter statuses above.
            case AVCPB_CALL_NOTIFY:
                status = getVal(chCallErrorString, "Status=");
                if (status.compareTo("normal") == 0)
                {
                    // A missing DVR.Percent= key counts as 0, but a non-numeric value makes
                    // parseInt throw NumberFormatException, which is not caught in this method.
                    bDVRLoadPercent = (byte) Integer.parseInt(getValWithDefault(chCallErrorString, "DVR.Percent=", "0"));
                    // Forwards only a change, so a burst of identical percentages causes one UI
                    // update.
                    if (bDVRLoadPercent != tmpDownloadPercent)
                    {
                        tmpDownloadPercent = bDVRLoadPercent;
                        if (iParent == PARENT_CGI_DOWNLOAD)
                            parent_cgi_download._UpdateDownloadPercent(bDVRLoadPercent);
                        else if (iParent == PARENT_DOWNLOAD)
                            parent_download._UpdateDownloadPercent(bDVRLoadPercent);
                        else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                            parent_hd.mDown._UpdateDownloadPercent(bDVRLoadPercent);
                    }
                } else if (status.compareTo("download_first") == 0)
                {
                    // Only records the total time from the first downloaded frame; no parent is
                    // called.
                    bDVRLoadPercent = (byte) Integer.parseInt(getValWithDefault(chCallErrorString, "DVR.Percent=", "0"));
                    downloadTotalTime = getVal(chCallErrorString, "Download.TotalTime=");
                    LOG(LL.I, iParent + ") download first frame, downloadTotalTime = " + downloadTotalTime);
                } else if (status.compareTo("download_end") == 0)
                {
                    // Ends the download: CGI playback parents get _PlayDownloadEnd, the CGI
                    // download parent gets _DownloadEnd, and the plain download parent first gets
                    // the final percentage and then the end call.
                    bDVRLoadPercent = (byte) Integer.parseInt(getValWithDefault(chCallErrorString, "DVR.Percent=", "0"));
                    currfile = getVal(chCallErrorString, "File.Path=");
                    LOG(LL.I, iParent + ") download end, current file= " + currfile);
                    if (iParent == PARENT_CGI)
                        parent_cgi._PlayDownloadEnd();
                    else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
                        parent_hd.mCgi._PlayDownloadEnd();
                    else if (iParent == PARENT_CGI_DOWNLOAD)
                        parent_cgi_download._DownloadEnd();
                    else if (iParent == PARENT_DOWNLOAD)
                    {
                        parent_download._UpdateDownloadPercent(bDVRLoadPercent);
                        parent_download._PlayDownloadEnd();
                    } else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                        parent_hd.mDown._PlayDownloadEnd();
                } else if (status.compareTo("download_switch_file") == 0)
                {
                    // Switching to a new file only records the path and percentage.
                    bDVRLoadPercent = (byte) Integer.parseInt(getValWithDefault(chCallErrorString, "DVR.Percent=", "0"));
                    currfile = getVal(chCallErrorString, "File.Path=");
                    LOG(LL.I, iParent + ") download switch file, new file= " + currfile);
                } else if (status.compareTo("no_record_data") == 0)
                {
                    // Each error status goes to the matching error method of whichever parent
                    // iParent names, including the CGI download parent.
                    if (iParent == PARENT_CGI)
                        parent_cgi._ErrNoRecordData();
                    else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
                        parent_hd.mCgi._ErrNoRecordData();
                    else if (iParent == PARENT_CGI_DOWNLOAD)
                        parent_cgi_download._ErrNoRecordData();
                    else if (iParent == PARENT_DOWNLOAD)
                        parent_download._ErrNoRecordData();
                    else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                        parent_hd.mDown._ErrNoRecordData();
                } else if (status.compareTo("download_fail") == 0)
                {
                    if (iParent == PARENT_CGI)
                        parent_cgi._ErrDownloadFail();
                    else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
                        parent_hd.mCgi._ErrDownloadFail();
                    else if (iParent == PARENT_CGI_DOWNLOAD)
                        parent_cgi_download._ErrDownloadFail();
                    else if (iParent == PARENT_DOWNLOAD)
                        parent_download._ErrDownloadFail();
                    else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                        parent_hd.mDown._ErrDownloadFail();
                } else if (status.compareTo("hdd_no_size") == 0)
                {
                    if (iParent == PARENT_CGI)
                        parent_cgi._ErrNoHddSize();
                    else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
                        parent_hd.mCgi._ErrNoHddSize();
                    else if (iParent == PARENT_CGI_DOWNLOAD)
                        parent_cgi_download._ErrNoHddSize();
                    else if (iParent == PARENT_DOWNLOAD)
                        parent_download._ErrNoHddSize();
                    else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                        parent_hd.mDown._ErrNoHddSize();
                } else if (status.compareTo("download_resolution_exceed_limit") == 0)
                {
                } else if (status.compareTo("get_audio") == 0)
                {
                    // Tells playback parents that audio is available; the CGI download parent has
                    // no audio handler and is only logged.
                    if (iParent == PARENT_CGI)
                        parent_cgi._CanShowAudio();
                    else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
                        parent_hd.mCgi._CanShowAudio();
                    else if (iParent == PARENT_DOWNLOAD)
                        parent_download._CanShowAudio();
                    else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                        parent_hd.mDown._CanShowAudio();
                    else
                        LOG(LL.D, iParent + ") get_audio!");
                } else if (status.compareTo("DataRange") == 0)
                {
                    // Only download parents get a timer range. For
                    // "Time.Start=100\nTime.End=700\n" the fields become 100 and 700. A parse
                    // failure is caught, and can leave the start updated while the end keeps its
                    // old value.
                    try
                    {
                        if (iParent == PARENT_DOWNLOAD)
                        {
                            nDataRangeStart = Integer.parseInt(getVal(chCallErrorString, "Time.Start="));
                            nDataRangeEnd = Integer.parseInt(getVal(chCallErrorString, "Time.End="));
                            parent_download._UpdateTimerBar(nDataRangeStart, nDataRangeEnd);
                        } else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                        {
                            nDataRangeStart = Integer.parseInt(getVal(chCallErrorString, "Time.Start="));
                            nDataRangeEnd = Integer.parseInt(getVal(chCallErrorString, "Time.End="));
                            parent_hd.mDown._UpdateTimerBar(nDataRangeStart, nDataRangeEnd);
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    LOG(LL.I, iParent + ") !? Call Alex for help XD!!!!");
                }

                break;
            // End-of-stream and break-file codes are accepted with no action.
            case AVCPB_CALL_END_OF_STREAM:
                break;
            case AVCPB_CALL_BREAK_FILE:
                break;
            // Records the current file path and tells the playback parent that forward play has
            // reached its end.
            case AVCPB_CALL_PLAY_FORWARD_END:
                currfile = getVal(chCallErrorString, "File.Path=");
                LOG(LL.W, iParent + ") forward end, current file= " + currfile);
                if (iParent == PARENT_CGI)
                    parent_cgi._PlayForwardEnd();
                else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
                    parent_hd.mCgi._PlayForwardEnd();
                else if (iParent == PARENT_DOWNLOAD)
                    parent_download._PlayForwardEnd();
                else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                    parent_hd.mDown._PlayForwardEnd();
                else
                    LOG(LL.I, iParent + ") AVCPB_CALL_PLAY_FORWARD_END!");
                break;
            // Same as the forward case, but for the end of rewind play.
            case AVCPB_CALL_PLAY_REWIND_END:
                currfile = getVal(chCallErrorString, "File.Path=");
                LOG(LL.D, iParent + ") rewind end, current file= " + currfile);
                if (iParent == PARENT_CGI)
                    parent_cgi._PlayRewindEnd();
                else if (iParent == PARENT_HD_CGI && parent_hd != null && parent_hd.mCgi != null)
                    parent_hd.mCgi._PlayRewindEnd();
                else if (iParent == PARENT_DOWNLOAD)
                    parent_download._PlayRewindEnd();
                else if (iParent == PARENT_HD_DOWNLOAD && parent_hd != null && parent_hd.mDown != null)
                    parent_hd.mDown._PlayRewindEnd();
                else
                    LOG(LL.I, iParent + ") AVCPB_CALL_PLAY_REWIND_END!");
                break;

            // Any other code, including AVCPB_CALL_NOTIFY values outside this switch, is ignored.
            default:
                break;
        }
    }

    /**
     * Last file path and total time taken from notifications; they are package-private, so classes
     * in this package can read them.
     */
    String currfile;
    String downloadTotalTime;

}
