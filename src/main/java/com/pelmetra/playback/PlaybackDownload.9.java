package com.pelmetra.playback;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.LiveCacheInfoPrepare;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.avtechdvr.TypeDefine;

import push.plus.pelmetra.com.PBJNILib;

public class PlaybackDownload extends PlaybackDownloadBase implements TypeDefine {

    private ImageView ivReplay;

    private ImageView ivPlaybackView;

    private TextView tvChannelTitle;

    private Context mContext;
    public static boolean PbLibReleased = true;

    public static boolean IsLoadFromPushLog = false;

    public static boolean RetryNattRelay = false;
    public static boolean ForceDestroyFromPush = false;
    public static boolean FromPushNotifyFlag;

    private CloudGetDevAccTask cloudGetDevAccTask;

    private boolean Inited = false;

    public static boolean IsFilePlayback;

    private int Channel;

    public static String FilePlaybackPath;

    public static boolean getCHTitleTaskRun;

    public static boolean isCapCgiRun;

    public static boolean isPrepareLoading;

    public static LiveOO o;

    public static String EndTime;

    public static String StartTime;

    public static int VideoChannel;
    private PBJNILib mPBLib;
    private boolean PollStreamingFlag = false;

    private boolean firstDrawFlag = true;
    private String DownloadFilename = "";
    private boolean NATT_EN = false;
    private boolean Cloud401TryFlag = true;
    private int sKey = 0;

    private String GRACE_LOG_TAG = "grace_PlaybackDownload";

    boolean isSupportHDFlag = false;
    boolean isHDActiveFlag = false;

    private class PollStreamingTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... uri) {
            // The AsyncTask returns at once. Polling continues on its own thread until
            // PollStreamingFlag is cleared or a break is reached.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        PollStreamingFlag = true;
                        LOG("Start polling... PBDownload");

                        int nNattWaitCnt = 5;
                        while (PollStreamingFlag) {

                            LOG("polling... PlaybackDownload");
                            // The flag is cleared before finishing, so one force-close request
                            // closes only once.
                            if (ForceDestroyFromPush) {
                                ForceDestroyFromPush = false;
                                LOG(TypeDefine.LL.W, "polling... PlaybackDownload force close!!!");
                                GoFinish();
                                break;
                            }
                            // Counts down only while a cloud push session on connect type 48 has
                            // not yet drawn a frame and no relay retry is pending. After 1 s of
                            // start delay plus 5 polls at 1 s each, about 6 s in all, it marks
                            // RetryNattRelay and finishes. !RetryNattRelay limits this to one
                            // retry.
                            if (o.IsCloud && FromPushNotifyFlag && NATT_EN &&
                                    o.NATT_CONNECT_OK_TYPE == 48 && !RetryNattRelay &&
                                    firstDrawFlag) {
                                if (o.NATT_CONNECT_OK_TYPE == 48) {
                                    LOG("PB type: " + o.NATT_CONNECT_OK_TYPE +
                                            ", nNattWaitCnt = " + nNattWaitCnt);
                                    if (--nNattWaitCnt == 0) {
                                        LOG(TypeDefine.LL.E, "Oh!!! re-NATT to Relay NATT...");
                                        PollStreamingFlag = false;
                                        RetryNattRelay = true;

                                        GoFinish();
                                        break;
                                    }

                                }
                            }

                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        LOG(TypeDefine.LL.E, e.getMessage());
                    }

                    PelmetraLib.LOGBYGRACE(TypeDefine.LL.I, GRACE_LOG_TAG, "PollStreamingTask finish...");
                }
            });
            t.start();

            return null;
        }
    }

    private class StartPBTask extends AsyncTask<Integer, Integer, String> {
        int nResult = 0;
        boolean isIPCSdCard = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isPrepareLoading = false;

            // Setup runs once per instance: only while the library is not yet initialised and no
            // instance exists. Inited becomes true only when PB_Init returns 1.
            if (!Inited && mPBLib == null) {
                PelmetraLib.LOGBYGRACE(TypeDefine.LL.I, GRACE_LOG_TAG, "PlaybackDownload StartPBTask onPreExecute...");
                mPBLib = new PBJNILib(mContext, 3);

                mPBLib.bKeepFile = 0;  //0: default, 1: save as local backup file.
                mPBLib.bDebugSwitch = PelmetraLib.showLibDebug();
                // The fixed 2592x1944 download resolution is used only when HD is both supported
                // and active. Otherwise the size comes from o.
                if (isSupportHDFlag && isHDActiveFlag) {
                    mPBLib.nPreferredDLResW = 2592;
                    mPBLib.nPreferredDLResH = 1944;
                }
                else {
                    mPBLib.nPreferredDLResW = o.PbDownResWidth;
                    mPBLib.nPreferredDLResH = o.PbDownResHeight;
                }

                LOG("mPBLib.nPreferredDLResW = " + mPBLib.nPreferredDLResW);
                LOG("mPBLib.nPreferredDLResH = " + mPBLib.nPreferredDLResH);

                mPBLib.CPUCoreCount = PelmetraLib.getNumCores();

                nResult = mPBLib.PB_Init();

                Inited = (nResult == 1);
                PbLibReleased = false;

                initStatus();

                PelmetraLib.deleteBackupAVCFile(mContext);

                // Download mode uses Channel 101 and keeps the received stream as a local file.
                // File playback uses Channel 1 and reads FilePlaybackPath instead.
                if (!IsFilePlayback) {
                    Channel = 101;
                    mPBLib.dwHDDLimitSize = 5;
                    mPBLib.nOutputRegionWidth = 0;
                    mPBLib.nOutputRegionHeight = 0;

                    mPBLib.bKeepFile = 1;

                    // Slashes and colons are removed from StartTime and spaces become underscores.
                    // The file name is then prefix_VideoChannel_<alert version>.avc.
                    String prefix = StartTime.replace("/", "").replace(":", "").replace(" ", "_");
                    int nAlertVer = chkEagleEyesBackupDir(prefix);
                    // -1 aborts before any connection field is set. mPBLib stays created, so a
                    // later run skips this setup.
                    if (nAlertVer == -1) {
                        GoFinish();
                        return;
                    }

                    prefix = prefix + "_" + VideoChannel + "_" + PelmetraLib.getOneStr(nAlertVer);
                    prefix += ".avc";

                    String strFolderPath = PelmetraLib.getFolderPath(mContext, "action=backup");

                    DownloadFilename = strFolderPath + "/" + prefix;

                    LOG(TypeDefine.LL.W, "bKeepFile=1, DownloadFilename=" + DownloadFilename);
                    mPBLib.chDownloadFilename = DownloadFilename;

                    mPBLib.chUsername = o.Username;

                    mPBLib.chPassword = o.Password;

                    mPBLib.chIPaddress = o.IP;

                    // o.Port must be a decimal string, or parseInt throws here on the UI thread.
                    mPBLib.wPort = Integer.parseInt(o.Port);

                    mPBLib.chStartDateTime = StartTime;

                    mPBLib.chEndDateTime = EndTime;

                    mPBLib.bChannel = 1;
                    mPBLib.chTargetSubChannelString = VideoChannel + "";
                    mPBLib.bHDDNum = 255;

                    LOG(TypeDefine.LL.V, "VideoUser" + "=" + o.Username);
                    LOG(TypeDefine.LL.V, "VideoPass" + "=" + "******");
                    LOG(TypeDefine.LL.V, "VideoIp" + "=" + o.IP + ", mPBLib.chIPaddress=" + mPBLib.chIPaddress);
                    LOG(TypeDefine.LL.V, "VideoPort" + "=" + o.Port + ", mPBLib.wPort=" + mPBLib.wPort);
                    LOG(TypeDefine.LL.V, "StartTime" + "=" + StartTime + ", mPBLib.chStartDateTime=" + mPBLib.chStartDateTime);
                    LOG(TypeDefine.LL.V, "EndTime" + "=" + EndTime + ", mPBLib.chEndDateTime=" + mPBLib.chEndDateTime);
                    LOG(TypeDefine.LL.V, "VideoChannel" + "=" + VideoChannel);
                    LOG(TypeDefine.LL.D, "mPBLib.chTargetSubChannelString=" + mPBLib.chTargetSubChannelString);
                } else {
                    Channel = 1;
                    mPBLib.chDownloadFilename = FilePlaybackPath;
                    mPBLib.nOutputRegionWidth = 0;
                    mPBLib.nOutputRegionHeight = 0;
                    mPBLib.bkeepAspectRatio = 1;
                    LOG("from File Playback, DownloadFilename=" + FilePlaybackPath);
                }
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            GetThumbnail();
            String strResult = null;
            try {
                String uri = "http://" + o.URI + "/Login.cgi?Oemname=PelmetraDVR";

                // Reset before the request so a 200 left from an earlier call is not taken as
                // success.
                o.iCGIRetCode = -1;
                strResult = PelmetraLib.GetHttpResponseUTF8(uri, o.LoginAuth, o);
                if (o.iCGIRetCode == 200) {
                    // onPostExecute treats an empty LoginCGIResponse as a failed login. A non-200
                    // reply therefore sets it to "".
                    mPBLib.LoginCGIResponse = strResult;

                    String val = PelmetraLib.getCgiValWithDefault(strResult, "Video-NbrOfSources=", "");
                    // A missing Video-NbrOfSources keeps the previous VideoChNum.
                    if (!val.equals("")) {
                        int vcNum = Integer.parseInt(val, 10);
                        o.VideoChNum = vcNum;
                    }

                    // o is replaced by the returned object, so later reads of o see the prepared
                    // login info.
                    o = LiveCacheInfoPrepare.PrepareLoginCgiInfo(o, strResult);

                    if (o.IsIPCam) {
                        // The SD-card state is read only for IP cameras. It decides the
                        // push-to-live branch below.
                        val = PelmetraLib.getCgiValWithDefault(strResult, "SD-Card=", "");
                        isIPCSdCard = val.equals("YES");
                    }
                } else {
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

            // Nothing is done if setup never created the library.
            if (mPBLib == null)
                return;

            if (mPBLib.LoginCGIResponse.length() <= 0) {
                DownloadFailedToPBDestroy();
                hideLoading(true);
                ivPlaybackView.setImageResource(R.drawable.pictures_no);
                ivPlaybackView.setScaleType(ImageView.ScaleType.CENTER);
                ivReplay.setVisibility(View.VISIBLE);
                PelmetraLib.NewAlertDialogBuilder(mContext)
                        .setTitle(R.string.alert)
                        .setMessage(R.string.downFail)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GoFinish();
                            }
                        }).show();
            } else {
                // A push notification opened directly, not from the push log, for an IP camera
                // without an SD card goes to live view instead of starting playback.
                if (FromPushNotifyFlag && !IsLoadFromPushLog && o.IsIPCam && !isIPCSdCard) {
                    PushGoLive();
                } else {
                    if (!IsFilePlayback) {
                        nResult = mPBLib.AVCPB_DL_Add(Channel);
                    } else {
                        // In file mode nResult is not reassigned, so the check below sees the
                        // value left by PB_Init.
                        mPBLib.AVCPB_Add(Channel);
                    }

                    if (nResult == 1) {
                        ClearBadgeNumber();
                        // Cleared on both success and failure so the next session can retry relay
                        // once more.
                        RetryNattRelay = false;

                        // Titles are fetched only if no fetch is running and channel 1 has no
                        // title yet.
                        if (!getCHTitleTaskRun)
                            if (o.ChannelTitle[1] == null) {
                                getCHTitleTaskRun = true;
                                PelmetraLib.executeAsyncTask(new GetChannelTitleTask(), 0);
                            }
                    } else {
                        DownloadFailedToPBDestroy();
                        RetryNattRelay = false;
                        if (nResult == -16) {
                            showDownloadFailed(R.string.noRecData);
                        } else if (nResult == -18) {
                            Log.w("GGG", "StartPBLib() -18 o.NATT_EN=" + o.NATT_EN +
                                    ", o.IsQRCode=" + o.IsQRCode);
                            showDownloadFailed(R.string.downFail);
                        } else if (nResult == -2 && o.IsCloud && Cloud401TryFlag) {
                            Cloud401TryFlag = false;
                            cloudGetDevAccTask = new CloudGetDevAccTask();
                            PelmetraLib.executeAsyncTask(cloudGetDevAccTask, 0);
                        } else if (nResult == -9) {
                            showDownloadFailed(R.string.errInvalidUserLevel);
                        } else {
                            showDownloadFailed(R.string.downFail);
                        }
                    }
                }
            }
        }
    }

    private class CapabilityTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            isCapCgiRun = true;
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                String uri = "http://" + o.URI + "/cgi-bin/nobody/Capability.cgi?action=get";
                uri = uri + "&remote=2";
                uri = uri + "&channel=" + PelmetraLib.GetChannelSpaceStr(o.VideoChNum);

                return PelmetraLib.GetHttpResponseQuick(uri, o.LoginAuth, o);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String strResult) {
            isCapCgiRun = false;
            // IsNvrCh is 0-based, so CH1 maps to index 0. A channel is marked true only when its
            // SourceType is "IP".
            if (strResult != null && o.IsHybrid) {
                o.IsNvrCh = new boolean[o.VideoChNum];
                String prefix, val;
                for (int i = 0; i < o.VideoChNum; i++) {
                    prefix = "Capability.Video.SourceType.CH" + (i + 1) + "=";
                    val = PelmetraLib.getCgiVal(strResult, prefix);
                    if (val.equals("IP"))
                        o.IsNvrCh[i] = true;
                    else
                        o.IsNvrCh[i] = false;
                }
            }
            // Set even when the request failed or the device is not hybrid.
            o.IsHybridGotCapability = true;

            return;
        }
    }

    private class SnapTask extends AsyncTask<String, Integer, byte[]> {
        int iv = 0;
        int key = 0;

        /**
         * params[0] is the preview slot index, params[1] a suffix appended to the JPEG query, and
         * params[2] the request key. A non-numeric slot or key makes this return null.
         */
        @Override
        protected byte[] doInBackground(String... params) {
            try {
                iv = Integer.parseInt(params[0], 10);
                String f = "http://" + o.URI + "/cgi-bin/guest/Video.cgi?media=JPEG" + params[1];

                key = Integer.parseInt(params[2], 10);

                return PelmetraLib.GetHttpBitmap(f, o.LoginAuth);
            } catch (Exception e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(byte[] result) {
            try {
                // A reply is drawn only if its key still equals sKey, so replies from older
                // requests are dropped.
                if (key == sKey) {
                    Bitmap bmp = null;

                    if (result != null) {
                        String resStr = PelmetraLib.ByteToString(result);
                        // A body containing "ERROR:" is not decoded, and showPreview gets a null
                        // bitmap.
                        if (resStr.indexOf("ERROR:") == -1) {
                            bmp = BitmapFactory.decodeByteArray(result, 0, result.length);
                        }
                    }

                    showPreview(iv, bmp);
                }
            } catch (Exception e) {
                LOG(TypeDefine.LL.E, "e=" + e.toString());
                e.printStackTrace();
            }
        }
    }

    private class GetChannelTitleTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // HTTP request
            if (o.GuestFlag)
                return null;

            String uriAPI = "http://" + o.URI + "/cgi-bin/user/Config.cgi" + "?action=get" + "&category=DVR.Camera.*";

            LOG(TypeDefine.LL.V, "GetChannelTitleTask uriAPI=>" + uriAPI);

            return PelmetraLib.GetHttpResponse(uriAPI, o.LoginAuth, o);
        }

        @Override
        protected void onPostExecute(String strResult) {
            LOG(TypeDefine.LL.I, "GetChannelTitleTask strResult=>" + strResult);
            getCHTitleTaskRun = false;

            if (strResult != null && !PelmetraLib.isErrNoToast(strResult)) {
                // ChannelTitle is 1-based with VideoChNum + 1 slots, and index 0 stays null.
                o.ChannelTitle = new String[o.VideoChNum + 1];
                for (int ci = 1; ci <= o.VideoChNum; ci++) {
                    o.ChannelTitle[ci] = PelmetraLib.getCgiVal(strResult, "DVR.Camera.CH" + ci + ".Title=");
                }
                PelmetraLib.updateChannelTitlePref(mContext, o);

                tvChannelTitle.setText(PelmetraLib.GetChTitle(o, true, VideoChannel));
            }
        }
    }
}
