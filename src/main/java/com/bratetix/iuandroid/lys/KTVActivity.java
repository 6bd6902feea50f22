/*
 * Runs one live-video chat room: it plays up to three RTMP streams in a swipeable pager, shows
 * chat in a local HTML page driven by injected JavaScript, and handles gifts, seats, red packets
 * and moderation. Start-up is a chain of callbacks. onCreate builds the views and loads chat.html.
 * MyWebViewClient.onPageFinished requests room info; mUrlHandler configures the video, seats and
 * host, then requests the user's balance. mCoinHandler opens the chat connection on a background
 * thread. Server events reach mConnHandler, which only packs them into Messages for msgHandler,
 * and msgHandler updates the WebView, players and native gift animations on the main thread.
 */
package com.bratetix.iuandroid.lys;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvivo.chat.UltraNetConnection;
import com.cyvivo.iuandroid.lys.ChargeActivity;
import com.cyvivo.iuandroid.lys.MicroyPref;
import com.cyvivo.iuandroid.lys.R;
import com.cyvivo.iuandroid.lys.RoomWebview;
import com.cyvivo.iuandroid.lys.SettingActivity;
import com.cyvivo.iuandroid.lys.UserActivity;
import com.cyvivo.microy.utils.ApiHandler;
import com.cyvivo.microy.utils.Utils;
import com.cyvivo.microy.view.GiftTypeIndicatorBar;
import com.cyvivo.microy.view.GiftViewPager;
import com.cyvivo.microy.view.NestedGiftPage;
import com.cyvivo.microy.view.TabBar;
import com.cyvivo.model.FaceAdapter;
import com.cyvivo.model.MoreListViewAdapter;
import com.cyvivo.model.OldGiftGridAdapter;
import com.cyvivo.model.PresentAdapter;
import com.cyvivo.model.Resources;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.apollox.imageloader.PhotoLoader;
import im.apollox.utils.MyWebChromeClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class KTVActivity extends Cocos2dxActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SurfaceHolder.Callback {
    static {
        // Loads the native library when the class is first initialized, before any instance
        // exists; the native playGame method declared further down is resolved against this
        // library.
        System.loadLibrary("cocos2dcpp");
    }

    /**
     * Message codes for msgHandler. The connection callbacks run off the main thread, so they wrap
     * their payloads in Messages with these codes. MSG_SWITCHMIC carries a JSONObject and every
     * other code carries a HashMap of strings, which is why handleMessage tests for MSG_SWITCHMIC
     * before casting.
     */
    public static final int MSG_PUBLIC = 0;
    public static final int MSG_PRIVATE = 1;
    public static final int MSG_WELCOME = 2;
    public static final int MSG_BYE = 3;
    public static final int MSG_GIFT_FAIL = 4;
    public static final int MSG_GIFT = 5;
    public static final int MSG_ALERT = 6;
    public static final int ASSETS_READY = 7;
    public static final int MSG_FLY = 8;
    public static final int MSG_HBF = 9;
    public static final int MSG_HBQ = 10;
    public static final int MSG_DGG = 11;
    public static final int MSG_KICKBACK = 12;
    public static final int MSG_KICKOUT = 13;
    public static final int MSG_SWITCHCHAT = 14;
    public static final int MSG_BLOCKIP = 15;
    public static final int MSG_SWITCHMIC = 9988;

    /**
     * Request codes for the room web pages opened with startActivityForResult; onActivityResult
     * uses them to tell which page returned.
     */
    public static final int HB_RESULT = 9001;
    public static final int SONG_RESULT = 9002;
    public static final int ANN_RESULT = 9003;

    private static final boolean fullscreen = false;

    /**
     * Stays null until mCoinHandler succeeds. Sending chat, gifts, kicks and red-packet notices
     * all call through it without a null check, so those actions assume the connection chain has
     * completed; onDestroy checks for null before closing.
     */
    private UltraNetConnection mConn;

    /**
     * One player per pager page, each bound to one mic slot. Whenever a slot's stream is started,
     * that view is unmuted and the other two are muted, so one audio track is heard at a time.
     */
    private IjkVideoView mVideoView1;
    private IjkVideoView mVideoView2;
    private IjkVideoView mVideoView3;

    private TextView mBalanceText;
    private int mBalance;
    private ProgressDialog mProgressDialog;

    private FaceAdapter mBrowAdapter;
    private OldGiftGridAdapter mGiftAdapter;

    private View mCurrentGiftView;

    private String mToken;
    private String mSelfId;
    private String mSelfName;

    private String mRoomnumber;

    /**
     * Chat-target list for the name spinner. Entry 0 is the "all people" user with id "0", added
     * in initViews.
     */
    private ArrayAdapter<ChatUser> mAdapter1;

    /**
     * Gift-target list; it is empty until mUrlHandler adds the host, and every gift, kick or
     * user-info action reads the entry at mSp2Index from it.
     */
    private ArrayAdapter<ChatUser> mAdapter2;

    private ArrayAdapter<CharSequence> mAdapter3;

    /**
     * Spinner positions kept by the selection listeners. mSp3Index is used as an index into
     * mCounts, so the count resource array must line up with that table.
     */
    private int mSp1Index;

    private int mSp2Index;

    private int mSp3Index;

    public static final String[] mFlagTitle = new String[]{"非常好听", "你真棒", "冒个泡", "加油", "啪啪啪",
            "太强悍了", "太感动了", "好", "赞", "真好听"};

    private View mVideoFrame;
    private int mVideoWidth;
    private int mVideoHeight;
    private TextView mSizeText;
    private TextView mUpgradeText;

    private TabBar mTabBar;
    private WebView mWebView;

    private View mGiftFrame;
    private View mBoxFrame;

    private Spinner mNameText;
    private List<String> mNameList;
    private CheckBox mCheckBox;

    private EditText mInputView;

    private GridView mBrowGrid;

    private GridView mGiftGrid;

    private Spinner mGiftSp1;
    private Spinner mGiftSp2;

    private int mSelectGift;

    /**
     * Gift counts chosen by the count spinner position; for example, position 5 sends 99 of the
     * selected gift.
     */
    private static final int[] mCounts = new int[]{1, 5, 10,
            20, 50, 99, 100, 300, 520, 999, 1314, 3344};

    /**
     * Counts private messages that arrive while the private tab is not shown; the running total is
     * pushed to the tab bar each time.
     */
    private int unreadNum = 0;

    /**
     * Each flag is copied from the latest mic list: true when that slot currently has someone on
     * mic. The page-change runnable restarts a slot's stream only when its flag is true.
     */
    private boolean pos1changed;
    private boolean pos2changed;
    private boolean pos3changed;

    /**
     * True while the private-chat tab is selected; MSG_PRIVATE uses it to decide whether to raise
     * the unread count.
     */
    private boolean inPrivate;
    /**
     * Set by blocklevel "2" in room info and flipped by each switchChat event; while true,
     * sendMessage shows a toast instead of sending.
     */
    private boolean isBlockChat;
    /**
     * The room host's nickname and id from room info; they are the default gift and seat target
     * and the first entry of the gift-target popup.
     */
    private String girlName;
    private String girlId;
    private boolean thisGirlIsFav;

    private KTVActivity selfIt;

    /**
     * Read from the launching intent in initViews. It switches between the chat-page start-up
     * chain and starting the player directly, and it also sets the video frame height.
     */
    private boolean isMobileLive;

    protected AsyncHttpClient mClient;

    /**
     * The kick-out, IP-block and room-ban paths also set this flag before finish(), so onStop
     * tears down the players in those cases as well.
     */
    private boolean isBackPressed;// 是否是点击back键退出的,只有在true的时候才可以释放资源

    public final void showToast(int res) {
        showToast(getString(res));
    }

    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public final void showProgress(int res) {
        showProgress(getString(res));
    }

    /**
     * Creates one indeterminate, cancelable dialog on first use and reuses it afterwards,
     * replacing only the message.
     */
    public final void showProgress(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    public final void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Playback-state flags, cleared again by doCleanUp on destroy.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * The most recent stream URL built from a room or user number; initPlayer plays whatever is
     * stored here.
     */
    private String vodUrl = "";
    /**
     * Show id from room info; every sendGift call and the seat purchase pass it to the server.
     */
    private int showid = 0;

    /**
     * Uses available() on a new stream as the size. For a missing file it creates an empty one and
     * returns 0, so a later call on the same path also returns 0.
     */
    private static long getFileSize(File f) throws Exception {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            size = fis.available();
        } else {
            f.createNewFile();
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    /**
     * Makes sure an animation file is cached under "giftassets" on external storage, then posts
     * ASSETS_READY with its type, path and count. When the name contains "plist", the matching
     * texture is fetched too, by replacing "plist" with "png" in both the URL and the file name.
     * The work runs on a new thread because it does blocking network and file I/O, which the
     * StrictMode policy set in onCreate would flag on the main thread.
     */
    private void downloadAssets(final String path, final String name, final String aniType, final int num, final String info) {
        final File cache = new File(Environment.getExternalStorageDirectory(), "giftassets");

        if (!cache.exists()) {
            cache.mkdirs();
        }
        new Thread() {

            @Override
            public void run() {
                HashMap<String, String> data = new HashMap<String, String>();
                File file = new File(cache, name);
                File file_img = new File(cache, name.replace("plist", "png"));
                // The prefix is the plist name without its extension: "12.plist" gives "12".
                // ASSETS_READY type 0 uses it to build the first frame name "1200" and to reopen
                // "12.plist" for counting frames.
                data.put("prefix", name.replace(".plist", ""));

                // Cache hit: the main file exists and, for a plist, so does its png. The requested
                // type is reported without any network access.
                if (file.exists() && (!name.contains("plist") || file_img.exists())) {
                    data.put("type", aniType);
                } else {

                    try {
                        URL url = new URL(path);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(10 * 1000);
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        // Only an HTTP 200 response is written to disk. Any other status sets type
                        // "-1", which ASSETS_READY ignores because it acts only on "0", "2" and
                        // "3".
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream is = conn.getInputStream();
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];

                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            is.close();
                            fos.close();

                            // The plist is only half of the asset. Its texture shares the same URL
                            // and name with "png" in place of "plist", and the type is reported as
                            // usable only if that second download also returns 200.
                            if (name.contains("plist")) {
                                URL url_img = new URL(path.replace("plist", "png"));
                                HttpURLConnection conn_img = (HttpURLConnection) url_img.openConnection();
                                conn_img.setConnectTimeout(10 * 1000);
                                conn_img.setRequestMethod("GET");
                                conn_img.setDoInput(true);
                                if (conn_img.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    InputStream is_img = conn_img.getInputStream();
                                    FileOutputStream fos_img = new FileOutputStream(file_img);
                                    byte[] buffer_img = new byte[1024];

                                    int len_img;
                                    while ((len_img = is_img.read(buffer_img)) != -1) {
                                        fos_img.write(buffer_img, 0, len_img);
                                    }
                                    is_img.close();
                                    fos_img.close();
                                    data.put("type", aniType);
                                    data.put("img", file.getAbsolutePath());
                                } else {
                                    data.put("type", "-1");
                                }
                            } else {
                                data.put("type", aniType);
                                data.put("img", file.getAbsolutePath());
                            }
                        } else {
                            data.put("type", "-1");
                        }
                    } catch (Exception e) {
                        // Deleting both files on any failure keeps a truncated download from
                        // passing the cache check on the next call, so the next request downloads
                        // again.
                        file.delete();
                        file_img.delete();
                        data.put("type", "-1");
                    }

                }
                // Counts of 300, 520, 999, 1314 and 3344 pass through unchanged; any other count
                // above 100 becomes 101. For example, 150 becomes 101, 520 stays 520 and 50 stays
                // 50. The resulting number selects the shape file for type 2 and the image count
                // for type 3.
                int newNum = num;
                if (!(num == 3344 || num == 1314 || num == 999 || num == 520
                        || num == 300)) {
                    if (num > 100) {
                        newNum = 101;
                    }
                }
                data.put("num", String.valueOf(newNum));
                data.put("info", info);
                // This overwrites any earlier "img" entry with the main file's path in every case,
                // including failures, so consumers receive the plist path for plist assets.
                data.put("img", file.getAbsolutePath());
                msgHandler.obtainMessage(ASSETS_READY, data).sendToTarget();
            }

        }.start();
    }

    /**
     * For public chat the target is sent as "id-name", or "ALL" when the name equals the
     * all-people label; getMessage splits that form back on "-". A private message goes to the id
     * alone and is also appended to the private pane here.
     */
    private void sendMessage(String content, String toId, String toName, boolean isPrivate) {

        if (isBlockChat) {
            showToast("您在此房间已经被禁言");
        } else {
            if (!isPrivate) {
                String msgTo = toId + "-" + toName;
                if (toName.equals(getString(R.string.allpeople))) {
                    msgTo = "ALL";
                }
                mConn.call("sendMessage", null, msgTo, content);
            } else {
                mConn.call("sendPrivateMessage", null, toId, content);
                // The formatted line is placed inside a double-quoted JavaScript string argument,
                // so the name is HTML-escaped and face and color codes are replaced before
                // injection.
                String js = String.format(getString(R.string.chatline),
                        toId, Utils.htmlText(toName), Utils.replaceFaceAndColorBar(content));
                mWebView.loadUrl("javascript:appendItem(\"" + js + "\",1)");
            }
        }
    }

    private void sendGift(int count, int giftId, String toId, String toName) {
        sendGift(count, giftId, toId, toName, "");
    }

    /**
     * The argument order follows the server's sendGift call. The final 0 is the seat slot, which
     * sendSofa fills with a real seat id instead.
     */
    private void sendGift(int count, int giftId, String toId, String toName, String giftWord) {
        mConn.call("sendGift", null, giftId, count, giftWord, toId, mRoomnumber, showid, toName, mSelfId, mSelfName,
                0);
    }

    /**
     * Index 0 shows the public pane and 1 the private pane; setting the checkbox fires
     * onCheckedChanged, which moves the tab bar as well. Index 2 shows the user list scrolled to
     * the top. Any other index does nothing.
     */
    private void showWebPage(int index) {
        if (index == 2) {
            mWebView.loadUrl("javascript:showuser()");
            mWebView.scrollTo(0, 0);
        } else if (index == 0) {
            mWebView.loadUrl("javascript:showchat('pub')");
            mCheckBox.setChecked(false);
        } else if (index == 1) {
            mWebView.loadUrl("javascript:showchat('pri')");
            mCheckBox.setChecked(true);
        }
    }

    /**
     * Flags are sent as public messages whatever the private checkbox says.
     */
    private void sendFlag(String content, String toId, String toName) {
        sendMessage(content, toId, toName, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the room is open.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ktv_room);

        // The player libraries are loaded before any IjkVideoView is given a URI.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        // The three pages are inflated once and kept in viewContainter in page order, and the
        // adapter adds and removes those same instances, so each page keeps its player across
        // swipes.
        pager = (ViewPager) findViewById(R.id.video_pager);

        View view1 = LayoutInflater.from(this).inflate(R.layout.single_video, null);
        View view2 = LayoutInflater.from(this).inflate(R.layout.single_video2, null);
        View view3 = LayoutInflater.from(this).inflate(R.layout.single_video3, null);
        viewContainter.add(view1);
        viewContainter.add(view2);
        viewContainter.add(view3);
        mVideoView1 = (IjkVideoView) view1.findViewById(R.id.ktv_room_video);
        mVideoView2 = (IjkVideoView) view2.findViewById(R.id.ktv_room_video);
        mVideoView3 = (IjkVideoView) view3.findViewById(R.id.ktv_room_video);

        // The page count is read from screenNum. It starts at 3 and is reduced to 1 by mUrlHandler
        // for rooms without a skin, followed by notifyDataSetChanged.
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return screenNum;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewContainter.get(position));

            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewContainter.get(position));
                return viewContainter.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            // Returns the base value, so existing pages keep their positions when the count
            // changes.
            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // currentPos is 1-based to match the mic slot numbers: page index 1 becomes slot
                // 2.
                currentPos = position + 1;

                // The switch runs 500 ms after selection and reads currentPos when it runs. If two
                // swipes happen inside that window, both runnables act on the final page.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // Only the selected slot's stream is reloaded, and only when the last mic
                        // list showed someone there. For example, landing on page index 1 with
                        // pos2changed true plays micNumber2 in view 2 and mutes views 1 and 3.
                        if (currentPos == 1 && pos1changed) {

                            vodUrl = "rtmp://media.example:11935/live/" + micNumber1;

                            mVideoView1.setVideoURI(Uri.parse(vodUrl));
                            mVideoView1.requestFocus();
                            mVideoView1.start();

                            mVideoView1.unmute();
                            mVideoView2.mute();
                            mVideoView3.mute();
                        } else if (currentPos == 2 && pos2changed) {

                            vodUrl = "rtmp://media.example:11935/live/" + micNumber2;

                            mVideoView2.setVideoURI(Uri.parse(vodUrl));
                            mVideoView2.requestFocus();
                            mVideoView2.start();

                            mVideoView2.unmute();
                            mVideoView1.mute();
                            mVideoView3.mute();
                        } else if (currentPos == 3 && pos3changed) {

                            vodUrl = "rtmp://media.example:11935/live/" + micNumber3;

                            mVideoView3.setVideoURI(Uri.parse(vodUrl));
                            mVideoView3.requestFocus();
                            mVideoView3.start();

                            mVideoView3.unmute();
                            mVideoView2.mute();
                            mVideoView1.mute();
                        }
                    }
                }, 500);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // One HTTP client is shared by every request in this activity.
        mClient = new AsyncHttpClient();
        // Order matters. initPopupWindow needs mClient for the gift catalog request and assigns
        // mBalanceText, which mCoinHandler later writes. initViews must run before initData,
        // because initData reads isMobileLive and uses the web view and offline image that
        // initViews looks up.
        initPopupWindow();

        initViews();
        initData();
        selfIt = this;
        inPrivate = false;
        isBlockChat = false;
        // Disk and network access on the main thread is only logged, but the VM policy ends the
        // process if a SQLite object leaks.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads().detectDiskWrites().detectNetwork()
                .penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

        StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects().penaltyLog()
                .penaltyDeath().build();
        StrictMode.setVmPolicy(vmpolicy);

        // A frame 530 px tall, 50 px from the top, holds the Cocos2d-x GL surface and is added
        // over the content view; the animations started through playGame are drawn there.
        FrameLayout.LayoutParams framelayout_params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        530);
        framelayout_params.gravity = Gravity.LEFT;
        framelayout_params.leftMargin = 0;
        framelayout_params.topMargin = 50;
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(framelayout_params);
        mFrameLayout.addView(this.mGLSurfaceView);
        addContentView(mFrameLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        getFilesDir().getAbsolutePath();

    }

    @Override
    public void onDestroy() {
        // The chat connection is closed first so no further server callbacks post to msgHandler
        // while the activity is torn down.
        Log.d("conn", "closeconn");
        if (mConn != null) {
            mConn.close();
        }
        super.onDestroy();
        releaseMediaPlayer();
        doCleanUp();
    }

    /**
     * Resets the video size and readiness fields to their initial values.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    private void releaseMediaPlayer() {
    }

    private void initViews() {
        // Read before anything else because the video frame height below depends on it.
        isMobileLive = getIntent().getBooleanExtra("ismobilelive", false);
        mVideoFrame = findViewById(R.id.ktv_room_video_frame);
        offline_tips_image = (ImageView) findViewById(R.id.offline_tips_image);
        mVideoLoading = (ProgressBar) findViewById(R.id.video_loading);
        // Hidden from the start; mUrlHandler hides it again when the show has an end time.
        mVideoLoading.setVisibility(View.GONE);
        mTabBar = (TabBar) findViewById(R.id.ktv_room_tabs);
        mWebView = (WebView) findViewById(R.id.ktv_room_content);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mBoxFrame = findViewById(R.id.ktv_room_box_frame);
        mNameText = (Spinner) findViewById(R.id.ktv_room_people);

        mCheckBox = (CheckBox) findViewById(R.id.ktv_room_checkbox);
        mCheckBox.setOnCheckedChangeListener(this);
        findViewById(R.id.ktv_room_banner_btn).setOnClickListener(this);
        findViewById(R.id.ktv_room_gift_btn).setOnClickListener(this);
        findViewById(R.id.ktv_room_brow_btn).setOnClickListener(this);
        findViewById(R.id.ktv_room_send_btn).setOnClickListener(this);
        mInputView = (EditText) findViewById(R.id.ktv_room_input);
        mBrowGrid = (GridView) findViewById(R.id.ktv_room_brow_grid);

        mGiftFrame = findViewById(R.id.ktv_room_gift_frame);
        mGiftGrid = (GridView) findViewById(R.id.ktv_room_grid);
        mGiftSp1 = (Spinner) findViewById(R.id.ktv_sp1);
        mGiftSp2 = (Spinner) findViewById(R.id.ktv_sp2);
        mGift1 = findViewById(R.id.ktv_room_g1);
        mGift1.setOnClickListener(this);
        mGift2 = findViewById(R.id.ktv_room_g2);
        mGift2.setOnClickListener(this);
        mGift3 = findViewById(R.id.ktv_room_g3);
        mGift3.setOnClickListener(this);
        mGift4 = findViewById(R.id.ktv_room_g4);
        mGift4.setOnClickListener(this);
        mCurrentGiftView = mGift1;

        findViewById(R.id.ktv_room_charge).setOnClickListener(this);
        findViewById(R.id.ktv_room_gift_close).setOnClickListener(this);

        findViewById(R.id.ktv_room_charge).setOnClickListener(this);
        findViewById(R.id.ktv_room_gift_send).setOnClickListener(this);
        findViewById(R.id.ktv_room_box_rate).setOnClickListener(this);
        findViewById(R.id.ktv_room_box_select).setOnClickListener(this);
        findViewById(R.id.ktv_room_box_record).setOnClickListener(
                this);
        findViewById(R.id.ktv_room_box_act).setOnClickListener(this);

        // 调整视频播放框高度
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mVideoFrame.getLayoutParams();

        // Regular rooms get a 4:3 frame based on screen width, so a 1080 px wide screen gives 810
        // px. Mobile live rooms use the full screen height.
        if (!isMobileLive) {
            p.height = (int) (im.apollox.utils.Utils.getWidth() * 3.0f / 4);
        } else {
            p.height = im.apollox.utils.Utils.getHeight();
        }
        mVideoFrame.setLayoutParams(p);

        mTabBar.setOnTabClickListener(mTabListener);
        mBrowAdapter = new FaceAdapter();
        mBrowGrid.setAdapter(mBrowAdapter);
        mBrowGrid.setOnItemClickListener(mOnFaceListener);

        // The all-people entry is the default chat target; the no-argument sendMessage refuses to
        // send a private message to its id "0".
        mAdapter1 = new ArrayAdapter<ChatUser>(this,
                R.layout.spinner_item_s);
        mAdapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mAdapter1.add(new ChatUser(getString(R.string.allpeople), "0"));
        mNameText.setAdapter(mAdapter1);
        mNameText.setOnItemSelectedListener(mSp1Listener);

        // Left empty here; the host and users picked in the chat page are added later through
        // mUrlHandler and addToList.
        mAdapter2 = new ArrayAdapter<ChatUser>(this,
                R.layout.spinner_item_s);
        mAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mGiftSp2.setAdapter(mAdapter2);
        mGiftSp2.setOnItemSelectedListener(mSp2Listener);

        mAdapter3 = ArrayAdapter.createFromResource(this,
                R.array.count, R.layout.spinner_item_s);
        mAdapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mGiftSp1.setAdapter(mAdapter3);
        mGiftSp1.setOnItemSelectedListener(mSp3Listener);

        mGiftAdapter = new OldGiftGridAdapter(this);
        mGiftGrid.setAdapter(mGiftAdapter);
        mGiftGrid.setOnItemClickListener(mGiftListener);
    }

    @Override
    public void onBackPressed() {
        isBackPressed = true;// 返回键退出
        finish();
    }

    /**
     * Credentials come from stored preferences and the room number from the intent. In a normal
     * room, loading chat.html starts the chain that continues in MyWebViewClient.onPageFinished. A
     * mobile live room plays its stream directly and does not load chat.html, so this path does
     * not start the room-info request or the chat connection.
     */
    private void initData() {
        mToken = MicroyPref.getToken(this);
        mSelfId = MicroyPref.getUserId(this);
        mSelfName = MicroyPref.getUserName(this);
        mRoomnumber = getIntent().getStringExtra("roomnumber");
        if (!isMobileLive) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl("file:///android_asset/chat.html");
        } else {
            vodUrl = "rtmp://media.example:11935/live/" + getIntent().getStringExtra("roomnumber");
            offline_tips_image.setVisibility(View.GONE);
            updateTitle(false);
            initPlayer();
        }
    }

    /**
     * Players are released only when the activity is leaving through one of the paths that set
     * isBackPressed, and only if they are playing. When another screen merely covers this one,
     * playback continues. Exceptions from the players are swallowed so the profiling end in
     * finally still runs.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (isBackPressed)// 如果是返回键退出则释放资源
            {
                if (mVideoView1 != null && mVideoView1.isPlaying()) {
                    mVideoView1.stopPlayback();
                    mVideoView1.release(true);
                    mVideoView1.stopBackgroundPlay();
                }
                if (mVideoView2 != null &&  mVideoView2.isPlaying()) {
                    mVideoView2.stopPlayback();
                    mVideoView2.release(true);
                    mVideoView2.stopBackgroundPlay();
                }
                if (mVideoView3 != null &&  mVideoView3.isPlaying()) {
                    mVideoView3.stopPlayback();
                    mVideoView3.release(true);
                    mVideoView3.stopBackgroundPlay();
                }
            }
        } catch (Exception e) {

        }finally {
            IjkMediaPlayer.native_profileEnd();
        }

        IjkMediaPlayer.native_profileEnd();
    }

    /**
     * Hides the face grid and keyboard, then validates. Empty text is rejected, and so is a
     * private message to the all-people entry. The input is cleared only once the message is
     * accepted, so rejected text stays for editing.
     */
    private void sendMessage() {
        mBrowGrid.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);

        String content = mInputView.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("消息内容不能为空！");
        } else {
            ChatUser user = mAdapter1.getItem(mSp1Index);
            if ("0".equals(user.mUserId) && mCheckBox.isChecked()) {
                showToast("不能向所有人发送悄悄话！");
            } else {
                mInputView.setText(null);
                sendMessage(content, user.mUserId, user.mUserName,
                        mCheckBox.isChecked());
            }
        }
    }

    /**
     * Single click dispatcher for every view registered with this activity as its listener, chosen
     * by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ktv_room_gift_close) {
            mGiftFrame.setVisibility(View.GONE);
        } else if (id == R.id.ktv_room_banner_btn) {
            showFlagDialog();
        } else if (id == R.id.ktv_room_gift_btn) {
            showPopupWindow();
        } else if (id == R.id.ktv_room_charge) {
            Intent i = new Intent(this, ChargeActivity.class);
            startActivity(i);
        } else if (id == R.id.ktv_room_gift_send) {
            // Old gift panel: the count comes from mCounts at the count spinner position, the gift
            // id is parsed from the selected grid item's string id, and the target is the current
            // gift-spinner entry.
            int count = mCounts[mSp3Index];
            String itemGid = ((PresentAdapter.Gift) mGiftAdapter.getItem(mSelectGift)).mId;
            int giftid = Integer.valueOf(itemGid);
            sendGift(count, giftid, mAdapter2.getItem(mSp2Index).mUserId, mAdapter2.getItem(mSp2Index).mUserName);
        } else if (id == R.id.ktv_room_brow_btn) {
            if (mBrowGrid.getVisibility() == View.GONE) {
                mBrowGrid.setVisibility(View.VISIBLE);
            } else {
                mBrowGrid.setVisibility(View.GONE);
            }
        } else if (id == R.id.ktv_room_send_btn) {
            sendMessage();
        } else if (id == R.id.ktv_room_g1) {
        } else if (id == R.id.ktv_room_g2) {
            mCurrentGiftView.setSelected(true);
        } else if (id == R.id.ktv_room_g3) {
        } else if (id == R.id.ktv_room_g4) {
        } else if (id == R.id.ktv_room_box_rate) {
            mGiftFrame.setVisibility(View.VISIBLE);
        } else if (id == R.id.ktv_room_more_btn) {
            showMore();
        } else if (id == R.id.id_sure_btn) {
            Intent i = new Intent(this, ChargeActivity.class);
            startActivity(i);

        } else if (id == R.id.sendgift_button) {
            // Popup gift send. The gift is read from the pager page currently shown, using that
            // page's selected position. The count is parsed from the count field; an empty or
            // non-numeric value shows a toast and returns without sending.
            mPopupWindow.dismiss();
            GiftViewPager viewpager = (GiftViewPager) mPopupView.findViewById(R.id.id_gift_content_pager);
            //获取当前显示的NestedGridView
            NestedGiftPage nowPage = (NestedGiftPage) viewpager.listNestedGift.get(viewpager.getCurrentItem());
            //取对象
            PresentAdapter.Gift nowGift = (PresentAdapter.Gift) nowPage.adapter.getItem(nowPage.mSelPos);
            TextView targetName = (TextView) mPopupView.findViewById(R.id.target_text);
            EditText edit = (EditText) mPopupView.findViewById(R.id.count_edit);
            int giftId = Integer.parseInt(nowGift.mId);
            int count;
            try {
                count = Integer.parseInt(edit.getText().toString());
            } catch (NumberFormatException e) {
                showToast("请输入礼物数量");
                return;
            }
            String toName;
            String toId;
            // The target label holds either the host's name or the gift-spinner selection, as set
            // by showPopupWindow and the target picker, so comparing it with girlName decides
            // which id to use.
            if (targetName.getText().toString().equals(girlName)) {
                toName = girlName;
                toId = girlId;
            } else {
                toName = mAdapter2.getItem(mSp2Index).mUserName;
                toId = mAdapter2.getItem(mSp2Index).mUserId;
            }
            sendGift(count, giftId, toId, toName);
        }
    }

    private void showFlagDialog() {
        // The activity's managed-dialog mechanism calls onCreateDialog for id 0 on first use and
        // shows the same dialog after that.
        showDialog(0);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The id is ignored and the flag list is always built. Picking index 0 sends "@1@" to the
        // current chat-spinner target.
        return new AlertDialog.Builder(KTVActivity.this).setTitle("选择彩条")
                .setItems(mFlagTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendFlag("@" + (which + 1) + "@",
                                mAdapter1.getItem(mSp1Index).mUserId,
                                mAdapter1.getItem(mSp1Index).mUserName);
                    }
                }).create();
    }

    /**
     * Returns the index of the first entry with this id, or appends a new entry and returns the
     * new last index. Names are not updated for an existing id. With entries [all "0", host "42"],
     * adding "42" returns 1 and adding "77" returns 2.
     */
    private int addToList(ArrayAdapter<ChatUser> adapter, String id, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            ChatUser user = adapter.getItem(i);
            if (user.mUserId.equals(id)) {
                return i;
            }
        }
        adapter.add(new ChatUser(name, id));
        return adapter.getCount() - 1;
    }

    /**
     * Stores the favourite state and shows the host name. The selected icon is set only when isFav
     * is true. Calling this again replaces both click listeners.
     */
    private void updateTitle(boolean isFav) {
        thisGirlIsFav = isFav;
        ((TextView) this.findViewById(R.id.id_live_star_name))
                .setText(girlName);

        if (isFav) {
            ((ImageView) this.findViewById(R.id.live_focus_icon)).setImageResource(R.drawable.img_favorite_selected);
        }


        this.findViewById(R.id.id_live_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

        this.findViewById(R.id.live_focus_icon).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon and flag toggle locally before the request. The same addfav request is
                // sent in both directions and its response handler is empty, so the icon reflects
                // only the local toggle.
                if (thisGirlIsFav) {
                    ((ImageView) findViewById(R.id.live_focus_icon)).setImageResource(R.drawable.img_no_live_favorite_normal);
                    thisGirlIsFav = false;
                } else {
                    ((ImageView) findViewById(R.id.live_focus_icon)).setImageResource(R.drawable.img_favorite_selected);
                    thisGirlIsFav = true;
                }
                RequestParams params = new RequestParams();
                params.put("roomnumber", mRoomnumber);
                params.put("token", mToken);
                mClient.get("http://media.example/ajax/addfav.php", params, new AsyncHttpResponseHandler());
            }

        });

    }

    /**
     * Seat purchase confirmation. The price shown and sent is one more than the seat's current
     * count: a seat tagged 3 asks for 4 and sends gift id 4 with count 4 to the host, with the
     * seat id in the last argument.
     */
    private void sendSofa(final int siteid, final int sitenum) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您需要个" + String.valueOf(sitenum + 1) + "沙发才能抢座，确定要抢吗？");

        builder.setTitle("抢座确认");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                mConn.call("sendGift", null, 4, sitenum + 1, "", girlId, mRoomnumber, showid, girlName, mSelfId,
                        mSelfName,
                        siteid);

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Refreshes seats 1 to 4. An occupied seat (count not "0") gets its holder's avatar and name.
     * Each button's tag holds the count as an Integer and the click handler reads the tag when
     * clicked, so later refreshes change the price without needing a new listener. Every count
     * must be a numeric string, or parseInt throws.
     */
    private void updateSofa(String sofa1num, String sofa2num, String sofa3num,
                            String sofa4num, String sofa5num, String sofa1id, String sofa2id,
                            String sofa3id, String sofa4id, String sofa5id, String sofa1name,
                            String sofa2name, String sofa3name, String sofa4name, String sofa5name) {
        Log.e(sofa1name, sofa2name);
        Log.e(sofa3name, sofa4name);

        if (!sofa1num.equals("0")) {
            PhotoLoader.getIntance().bind(ApiHandler.getAvatar(
                    sofa1id),
                    findViewById(R.id.sofa1).findViewById(R.id.id_sofa_user_head));
            ((TextView) findViewById(R.id.sofa1).findViewById(R.id.id_sofa_status_text))
                    .setText(sofa1name);
        }
        findViewById(R.id.sofa1).findViewById(R.id.id_grad_sofa).setTag(Integer.parseInt(sofa1num));
        findViewById(R.id.sofa1).findViewById(R.id.id_grad_sofa).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSofa(1, Integer.parseInt(v.getTag().toString()));
            }

        });

        if (!sofa2num.equals("0")) {
            PhotoLoader.getIntance().bind(ApiHandler.getAvatar(
                    sofa2id),
                    findViewById(R.id.sofa2).findViewById(R.id.id_sofa_user_head));
            ((TextView) findViewById(R.id.sofa2).findViewById(R.id.id_sofa_status_text))
                    .setText(sofa2name);
        }
        findViewById(R.id.sofa2).findViewById(R.id.id_grad_sofa).setTag(Integer.parseInt(sofa2num));
        findViewById(R.id.sofa2).findViewById(R.id.id_grad_sofa).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSofa(2, Integer.parseInt(v.getTag().toString()));
            }

        });

        if (!sofa3num.equals("0")) {
            PhotoLoader.getIntance().bind(ApiHandler.getAvatar(
                    sofa3id),
                    findViewById(R.id.sofa3).findViewById(R.id.id_sofa_user_head));
            ((TextView) findViewById(R.id.sofa3).findViewById(R.id.id_sofa_status_text))
                    .setText(sofa3name);
        }

        findViewById(R.id.sofa3).findViewById(R.id.id_grad_sofa).setTag(Integer.parseInt(sofa3num));
        findViewById(R.id.sofa3).findViewById(R.id.id_grad_sofa).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSofa(3, Integer.parseInt(v.getTag().toString()));
            }

        });

        if (!sofa4num.equals("0")) {
            PhotoLoader.getIntance().bind(ApiHandler.getAvatar(
                    sofa4id),
                    findViewById(R.id.sofa4).findViewById(R.id.id_sofa_user_head));
            ((TextView) findViewById(R.id.sofa4).findViewById(R.id.id_sofa_status_text))
                    .setText(sofa4name);
        }

        findViewById(R.id.sofa4).findViewById(R.id.id_grad_sofa).setTag(Integer.parseInt(sofa4num));
        findViewById(R.id.sofa4).findViewById(R.id.id_grad_sofa).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSofa(4, Integer.parseInt(v.getTag().toString()));
            }

        });

    }

    /**
     * Loads the room's user list after this user's own welcome. Each user is injected with
     * addPeople; the nickname slot is unquoted in the format and filled with Utils.scriptString's
     * output, while the other values are quoted. The total is set only when the count is non-zero.
     */
    private AsyncHttpResponseHandler mInitUserHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            JSONObject response = ApiHandler.parse(result);
            ApiHandler.parseInt(response, "adminnum");
            int usernum = ApiHandler.parseInt(response, "usernum");

            if (usernum != 0) {
                List<JSONObject> list = ApiHandler.parseList(response,
                        "user");
                for (JSONObject obj : list) {
                    String js = String.format(
                            "addPeople('%s','%s',%s,'%s','%s','%s')",
                            ApiHandler.parseString(obj, "usernumber"),
                            ApiHandler.parseString(obj, "userid"),
                            Utils.scriptString(ApiHandler.parseString(obj, "nickname")),
                            "0",
                            "",
                            String.valueOf(ApiHandler.parseInt(obj, "richlevel")));
                    Log.d("js", "javascript:" + js);
                    mWebView.loadUrl("javascript:" + js);
                }
                mTabBar.setTotalPeopleNum(usernum);
            }
        }
    };

    /**
     * Starts playback once the response arrives; the parsed result is not read.
     */
    private AsyncHttpResponseHandler mSofaHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            ApiHandler.parse(result);

            initPlayer();
        }

    };


    /**
     * Refreshes only the seats; MSG_GIFT requests this after gift id 4 is seen, which is the id
     * sendSofa uses.
     */
    private AsyncHttpResponseHandler mSofaOnlyHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            JSONObject response = ApiHandler.parse(result);
            Log.e("res", result);
            updateSofa(
                    ApiHandler.parseString(response, "sofa1num"),
                    ApiHandler.parseString(response, "sofa2num"),
                    ApiHandler.parseString(response, "sofa3num"),
                    ApiHandler.parseString(response, "sofa4num"),
                    ApiHandler.parseString(response, "sofa5num"),
                    ApiHandler.parseString(response, "sofa1userid"),
                    ApiHandler.parseString(response, "sofa2userid"),
                    ApiHandler.parseString(response, "sofa3userid"),
                    ApiHandler.parseString(response, "sofa4userid"),
                    ApiHandler.parseString(response, "sofa5userid"),
                    ApiHandler.parseString(response, "sofa1nickname"),
                    ApiHandler.parseString(response, "sofa2nickname"),
                    ApiHandler.parseString(response, "sofa3nickname"),
                    ApiHandler.parseString(response, "sofa4nickname"),
                    ApiHandler.parseString(response, "sofa5nickname"));
        }

    };

    /**
     * Main room-info step. It applies any block level, sets up the video and offline state, seats,
     * host and favourite state, then chains to the balance request handled by mCoinHandler.
     */
    private AsyncHttpResponseHandler mUrlHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {
            JSONObject response = ApiHandler.parse(result);


            //blocklevel1 = "1" 禁止进入
            //blocklevel1 = "2" 禁言模式
            if (ApiHandler.parseString(response, "blocklevel").equals("1")) {
                showToast("您不允许进入此房间");
                // Set before finish() so onStop releases the players.
                isBackPressed = true;// 返回键退出
                finish();
            } else {

                if (ApiHandler.parseString(response, "blocklevel").equals("2")) {
                    showToast("您在此房间已经被禁言");
                    isBlockChat = true;
                }

                vodUrl = "rtmp://media.example:11935/live/" + ApiHandler.parseString(response, "roomnumber");

                // A room with an empty skin value is treated as single-stream. The pager is cut to
                // one page, slot 1 is bound to the room number, and view 1 starts at once.
                // Otherwise the three pages stay and their streams start from mic list updates.
                if (ApiHandler.parseString(response, "skin").equals("")) {
                    micNumber1 = ApiHandler.parseString(response, "roomnumber");
                    screenNum = 1;
                    pager.getAdapter().notifyDataSetChanged();

                    offline_tips_image.setVisibility(View.GONE);

                    mVideoView1.setVideoURI(Uri.parse(vodUrl));
                    mVideoView1.requestFocus();
                    mVideoView1.start();

                    mVideoView1.unmute();
                    mVideoView2.mute();
                    mVideoView3.mute();
                }


                System.out.println("vodUrl:" + vodUrl);

                String endtime = ApiHandler.parseString(response, "endtime");

                // A non-empty end time means the show is over, so the offline image replaces the
                // loading indicator.
                if (!endtime.equals("")) {
                    mVideoLoading.setVisibility(View.GONE);
                    offline_tips_image.setVisibility(View.VISIBLE);
                } else {
                    offline_tips_image.setVisibility(View.GONE);
                }

                String name = ApiHandler.parseString(response, "nickname");
                String id = ApiHandler.parseString(response, "userid");
                showid = ApiHandler.parseInt(response, "showid");
                updateSofa(
                        ApiHandler.parseString(response, "sofa1num"),
                        ApiHandler.parseString(response, "sofa2num"),
                        ApiHandler.parseString(response, "sofa3num"),
                        ApiHandler.parseString(response, "sofa4num"),
                        ApiHandler.parseString(response, "sofa5num"),
                        ApiHandler.parseString(response, "sofa1userid"),
                        ApiHandler.parseString(response, "sofa2userid"),
                        ApiHandler.parseString(response, "sofa3userid"),
                        ApiHandler.parseString(response, "sofa4userid"),
                        ApiHandler.parseString(response, "sofa5userid"),
                        ApiHandler.parseString(response, "sofa1nickname"),
                        ApiHandler.parseString(response, "sofa2nickname"),
                        ApiHandler.parseString(response, "sofa3nickname"),
                        ApiHandler.parseString(response, "sofa4nickname"),
                        ApiHandler.parseString(response, "sofa5nickname"));
                // The host fields are set before updateTitle, which reads girlName.
                girlName = name;
                girlId = id;
                updateTitle(ApiHandler.parseInt(response, "isfav") >= 1);
                // The host becomes the selected chat target and is appended to the gift targets,
                // so mAdapter2 has an entry for the gift and user-info actions.
                int index = addToList(mAdapter1, id, name);
                mNameText.setSelection(index);
                mAdapter2.add(new ChatUser(name, id));
                RequestParams params = new RequestParams();
                params.put("action", "getuserinfo");
                params.put("userid", mSelfId);
                params.put("token", mToken);
                mClient.get(
                        "http://media.example/iumobile/apis/index.php?u=0&", params,
                        mCoinHandler);
            }
        }
    };

    /**
     * After the balance arrives, the connection is created and its client is registered before
     * connect, so events arriving during connect already have a receiver. Connecting runs on a new
     * thread to keep blocking network work off the main thread. The balance must be numeric, or
     * Integer.valueOf throws before the connection starts.
     */
    private AsyncHttpResponseHandler mCoinHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            JSONObject response = ApiHandler.parse(result);
            if (ApiHandler.isSuccess(response)) {
                JSONObject info = ApiHandler.parseJson(response, "info");
                final String usernumber = ApiHandler
                        .parseString(info, "usernumber");
                String balance = ApiHandler.parseString(info, "balance");
                mBalance = Integer.valueOf(balance);
                mBalanceText.setText("余额：" + balance + getString(R.string.money_name));

                mConn = new UltraNetConnection();
                new Thread() {
                    @Override
                    public void run() {
                        mConn.client(mConnHandler);
                        mConn.connect("rtmp://chat.example/Chat_app_test/" + mRoomnumber, mSelfName,
                                mToken,
                                usernumber, mSelfId);
                    }
                }.start();

            }
        }
    };

    /**
     * Refreshes only the balance text and field, with no connection side effects; used after
     * gifts, red packets and returns from the red-packet page.
     */
    private AsyncHttpResponseHandler mCoinOnlyHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            JSONObject response = ApiHandler.parse(result);
            if (ApiHandler.isSuccess(response)) {
                JSONObject info = ApiHandler.parseJson(response, "info");
                ApiHandler.parseString(info, "token");
                ApiHandler.parseString(info, "usernumber");
                String balance = ApiHandler.parseString(info, "balance");
                mBalance = Integer.valueOf(balance);
                mBalanceText.setText("余额：" + balance + getString(R.string.money_name));

            }
        }
    };

    /**
     * Registered with mConn.client before connecting. Its public methods receive server events on
     * the connection's thread, and each one only packs data into a Message for msgHandler instead
     * of touching views.
     */
    private Object mConnHandler = new Object() {
        // 用户加入房间
        public void welcome(String name, String result) {
            JSONObject response = ApiHandler.parse(result);
            JSONObject info = ApiHandler.parseJson(response, "userinfo");
            JSONObject car = ApiHandler.parseJson(response, "car");
            String wUserid = ApiHandler.parseString(info, "userid");
            String wUsernumber = ApiHandler.parseString(info, "usernumber");
            int wRichlevel = ApiHandler.parseInt(info, "richlevel");

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("name", name);
            data.put("usernumber", wUsernumber);
            data.put("userid", wUserid);
            data.put("richlevel", String.valueOf(wRichlevel));
            // Gender and birth are sent as fixed placeholders for addPeople; the car fields are
            // forwarded so MSG_WELCOME can decide whether to announce the user and which car asset
            // to fetch.
            data.put("gender", "1");
            data.put("birth", "" + 0);
            data.put("carid", ApiHandler.parseString(car, "giftid"));
            data.put("carname", ApiHandler.parseString(car, "giftname"));
            data.put("carimg", ApiHandler.parseString(car, "giftimage"));
            data.put("carstatus", ApiHandler.parseString(car, "state"));
            msgHandler.obtainMessage(MSG_WELCOME, data).sendToTarget();
        }

        public void bye(String userid, String usernumber) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("userid", userid);
            data.put("usernumber", usernumber);
            msgHandler.obtainMessage(MSG_BYE, data).sendToTarget();
        }

        // The reason string is forwarded, but MSG_GIFT_FAIL shows the insufficient-balance dialog
        // whatever it contains.
        public void sendGiftFail(String r) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("r", r);
            msgHandler.obtainMessage(MSG_GIFT_FAIL, data).sendToTarget();
        }

        public void userInfoUpdate(String cmd, String info) {

            if (cmd.equals("micUpdateList")) {
                // The mic list arrives as a bare array, so it is wrapped as {"miclist": ...} for
                // ApiHandler.parseList to read by key.
                JSONObject micJSON = ApiHandler.parse("{\"miclist\":" + info + "}");

                msgHandler.obtainMessage(MSG_SWITCHMIC, micJSON).sendToTarget();

            } else if (cmd.equals("HBF")) {
                // The regex ",\\|" splits on the literal two characters ",|": "Tom,|88" gives who
                // "Tom" and the second field "88". Fewer than two fields throws
                // ArrayIndexOutOfBoundsException.
                String[] tmp = info.split(",\\|");

                HashMap<String, String> data = new HashMap<String, String>();
                data.put("who", tmp[0]);
                data.put("hbid", tmp[1]);

                msgHandler.obtainMessage(MSG_HBF, data).sendToTarget();
            } else if (cmd.equals("HBQ")) {
                String[] tmp = info.split(",\\|");

                HashMap<String, String> data = new HashMap<String, String>();
                data.put("who", tmp[0]);
                data.put("money", tmp[1]);

                msgHandler.obtainMessage(MSG_HBQ, data).sendToTarget();
            }

        }

        // Results are ",|"-separated fields whose first field starts with a three-letter command.
        // SFM, SAN and FLY show field 1 as flying text, DGG uses fields 5 and 6, and SGG needs at
        // least eleven fields. SKK and END are received and dropped.
        public void sendGiftResult(String r) {
            String[] arr = r.split(",\\|");
            // A first field shorter than three characters throws StringIndexOutOfBoundsException
            // here.
            String command = arr[0].substring(0, 3);
            arr[0].substring(3);
            if (command.equals("SFM")) {
                String msg = arr[1];

                HashMap<String, String> data = new HashMap<String, String>();
                data.put("msg", msg);

                msgHandler.obtainMessage(MSG_FLY, data).sendToTarget();


            } else if (command.equals("SAN")) {
                String msg = arr[1];
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("msg", msg);

                msgHandler.obtainMessage(MSG_FLY, data).sendToTarget();

            } else if (command.equals("SKK")) {
                //暂不处理

            } else if (command.equals("DGG")) {
                String fromUserid = arr[5];
                String fromUsername = arr[6];
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("fromUserid", fromUserid);
                data.put("fromUsername", fromUsername);
                msgHandler.obtainMessage(MSG_DGG, data).sendToTarget();

            } else if (command.equals("END")) {
                //暂不处理
            } else if (command.equals("FLY")) {

                HashMap<String, String> data = new HashMap<String, String>();
                String msg = arr[1];
                data.put("msg", msg);
                msgHandler.obtainMessage(MSG_FLY, data).sendToTarget();

            } else if (command.equals("SGG")) {
                // SGG field layout: 1 image, 2 count, 3 and 4 receiver id and name, 5 and 6 sender
                // id and name, 8 gift id, 9 animation name, 10 category.
                String giftnum = arr[2];
                String giftimg = arr[1];
                String giftid = arr[8];
                String toUserid = arr[3];
                String toUsername = arr[4];
                String fromUserid = arr[5];
                String fromUsername = arr[6];
                String giftcate = arr[10];
                String giftflash = arr[9];

                HashMap<String, String> data = new HashMap<String, String>();
                data.put("giftid", String.valueOf(giftid));
                data.put("giftnum", String.valueOf(giftnum));

                data.put("toUserid", toUserid);
                data.put("toUsername", toUsername);
                data.put("fromUserid", fromUserid);
                data.put("fromUsername", fromUsername);
                data.put("giftimg", giftimg);
                data.put("giftcate", giftcate);
                data.put("giftflash", giftflash);
                msgHandler.obtainMessage(MSG_GIFT, data).sendToTarget();

            }
        }

        public void announce(String r) {
            String[] arr = r.split(",\\|");
            arr[0].substring(0, 3);
            arr[0].substring(3);
            // The announcement is shown as field 2, a colon, then field 1, so "X,|hello,|Ann"
            // flies as "Ann:hello".
            String msg = arr[2] + ":" + arr[1];
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("msg", msg);

            msgHandler.obtainMessage(MSG_FLY, data).sendToTarget();
        }

        public void infoAlert(String alertContent) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("content", alertContent);
            msgHandler.obtainMessage(MSG_ALERT, data).sendToTarget();
        }

        public void getMessage(String from, String to, String content) {
            getMessage(from, to, content, null);
        }

        // Sender and receiver arrive as "id-name" and only the first two hyphen parts are kept, so
        // "12-a-b" yields the name "a". "ALL" becomes target id "0" with the all-people label,
        // which MSG_PUBLIC uses to choose the format.
        public void getMessage(String from, String to, String content,
                               Object fontObj) {
            HashMap<String, String> data = new HashMap<String, String>();
            String[] fromArr = from.split("-");
            String[] toArr = to.split("-");
            data.put("fromid", fromArr[0]);
            data.put("fromname", fromArr[1]);
            if (to.equals("ALL")) {

                data.put("toid", "0");
                data.put("toname", getString(R.string.allpeople));
            } else {
                data.put("toid", toArr[0]);
                data.put("toname", toArr[1]);
            }
            data.put("content", content);


            msgHandler.obtainMessage(MSG_PUBLIC, data).sendToTarget();
        }


        public void getPrivateMessage(String from, String content) {
            getPrivateMessage(from, content, null);
        }

        public void getPrivateMessage(String from, String content,
                                      Object fontObj) {
            String[] fromArr = from.split("-");
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("fromid", fromArr[0]);
            data.put("fromname", fromArr[1]);
            data.put("content", content);


            msgHandler.obtainMessage(MSG_PRIVATE, data).sendToTarget();
        }

        // An empty map is still attached because handleMessage casts msg.obj to a HashMap for
        // every code except MSG_SWITCHMIC.
        public void kickOut() {
            HashMap<String, String> data = new HashMap<String, String>();
            msgHandler.obtainMessage(MSG_KICKOUT, data).sendToTarget();

        }

        public void blockIP() {
            HashMap<String, String> data = new HashMap<String, String>();
            msgHandler.obtainMessage(MSG_BLOCKIP, data).sendToTarget();

        }

        public void switchChat() {
            HashMap<String, String> data = new HashMap<String, String>();
            msgHandler.obtainMessage(MSG_SWITCHCHAT, data).sendToTarget();

        }


    };

    private AdapterView.OnItemClickListener mOnFaceListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Appends a face code for the grid position, for example "[face3]" for position 3, and
            // moves the caret to the end.
            StringBuilder sb = new StringBuilder(mInputView.getText());
            sb.append("[face" + position + "]");
            mInputView.setText(sb);
            mInputView.setSelection(sb.length());
        }
    };

    private TabBar.OnTabClickListener mTabListener = new TabBar.OnTabClickListener() {
        @Override
        public void onBoxSelected(int index) {
            // Tab 3 shows the box frame instead of the web page. Tabs 0 to 2 hide it and switch
            // the page, and tab 1 also clears the unread badge and marks private mode.
            if (index == 3) {
                mBoxFrame.setVisibility(View.VISIBLE);

                inPrivate = false;
            } else {
                mBoxFrame.setVisibility(View.GONE);
                showWebPage(index);

                if (index == 1) {
                    mTabBar.setUnreadnum(0);

                    inPrivate = true;
                    mCheckBox.setChecked(true);
                } else if (index == 0) {
                    inPrivate = false;
                    mCheckBox.setChecked(false);
                }
            }
        }
    };

    private OnItemSelectedListener mSp1Listener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> view, View arg1, int index,
                                   long id) {
            // The selection listeners only record positions; later actions read the adapters at
            // those positions.
            mSp1Index = index;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    private OnItemSelectedListener mSp2Listener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int index,
                                   long arg3) {
            mSp2Index = index;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    private OnItemSelectedListener mSp3Listener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int index,
                                   long arg3) {
            mSp3Index = index;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    private OnItemClickListener mGiftListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int index,
                                long arg3) {
            mSelectGift = index;
        }

    };

    /**
     * Balance-only refresh through mCoinOnlyHandler.
     */
    private void updateBalance() {
        RequestParams p = new RequestParams();
        p.put("action", "getuserinfo");
        p.put("userid", mSelfId);
        p.put("token", mToken);
        mClient.get(
                "http://media.example/iumobile/apis/index.php?u=0&", p,
                mCoinOnlyHandler);
    }

    /**
     * Fills the gift catalog, then builds the popup's category bar and pages. The popup views
     * exist already because initPopupWindow inflated them before sending the request. On a
     * JSONException the error is only logged and the popup stays empty.
     */
    private AsyncHttpResponseHandler mGiftListHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {

            try {
                Resources.InitGift(result);
                GiftTypeIndicatorBar tabview = (GiftTypeIndicatorBar) mPopupView.findViewById(R.id.gift_type_indicator_bar);
                GiftViewPager viewpager = (GiftViewPager) mPopupView.findViewById(R.id.id_gift_content_pager);
                tabview.createCateView();
                viewpager.setAdapterData();
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    };

    private AsyncHttpResponseHandler mQHBListHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String result) {

            JSONObject response = ApiHandler.parse(result);

            String txt = ApiHandler.parseString(response, "txt");
            int code = ApiHandler.parseInt(response, "code");
            String balance = ApiHandler.parseString(response, "balance");

            // On code 200 the balance is refreshed and an HBQ update is broadcast as
            // "name,|balance", the form userInfoUpdate splits. The server text is shown as a toast
            // whether or not the grab succeeded.
            if (code == 200) {
                updateBalance();
                mConn.call("userInfoUpdate", null, mSelfName + ",|" + balance, mSelfId, "HBQ");
            }
            showToast(txt);
        }
    };

    public static class ChatUser {
        public String mUserName;
        public String mUserId;

        public ChatUser(String name, String id) {
            mUserName = name;
            mUserId = id;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows toString in the spinners, so only the name appears.
            return mUserName;
        }

    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            // Acts only for the local chat page. It tells the page its server address, then
            // requests room info; the rand value is 8 plus a random fraction of 10992, truncated,
            // so it falls between 8 and 10999 (a random value of 0.5 gives 5504).
            if (url.equals("file:///android_asset/chat.html")) {
                String js = String.format("setAddress('%s')",
                        "http://media.example/");
                Log.d("webviewurl", "js:" + js);
                mWebView.loadUrl("javascript:" + js);

                RequestParams params = new RequestParams();
                params.put("action", "get_room_info");
                params.put("roomnumber", mRoomnumber);
                params.put("token", mToken);
                params.put("rand",
                        String.valueOf((int) (8 + Math.random() * 10992)));
                mClient.get(
                        "http://media.example/iumobile/apis/index.php?u=0&", params,
                        mUrlHandler);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            url = url.replaceAll("http://", "")
                    .replaceAll("/", "");
            String[] urls = url.split(":");
            boolean result = true;
            if (urls[0].equals("chat_scroll")) {
                // Scrolls to the bottom, plus 40 px, only when the scaled content is taller than
                // the view.
                if (view.getScale() * view.getContentHeight() > view.getHeight()) {
                    view.scrollTo(0, (int) (view.getScale()
                            * view.getContentHeight() - view.getHeight()) + 40);
                }
            } else if (urls[0].equals("qhb")) {

                RequestParams params = new RequestParams();
                params.put("action", "qiang");
                params.put("roomnumber", mRoomnumber);
                params.put("sid", urls[1]);
                params.put("token", mToken);
                mClient.get(
                        "http://media.example/ajax/hongbao.php", params,
                        mQHBListHandler);

                result = true;
            } else if (urls[0].toLowerCase().equals("chat_appenditem")) {
                String selectUserid = urls[1];
                String selectNickname = Utils.unescape(urls[2]);
                mSp1Index = addToList(mAdapter1, selectUserid, selectNickname);
                mNameText.setSelection(mSp1Index);

                mSp2Index = addToList(mAdapter2, selectUserid, selectNickname);
                mGiftSp2.setSelection(mSp2Index);

                showUserInfo();
                result = true;
            } else if (urls[0].equals("chat_chatto")) {
                String selectUserid = urls[1];
                String selectNickname = Utils.unescape(urls[2]);
                mSp1Index = addToList(mAdapter1, selectUserid, selectNickname);
                mNameText.setSelection(mSp1Index);
                showWebPage(0);

                mTabBar.setSelected(0);
                result = true;
            } else if (urls[0].equals("chat_profile")) {
                String selectUserid = urls[1];

                Intent i = new Intent(KTVActivity.this, UserActivity.class);
                i.putExtra("request_edit", true);
                i.putExtra("user_id", selectUserid);
                startActivity(i);

                result = true;
            } else if (urls[0].equals("chat_jb")) {
                String selectUserid = urls[1];
                RequestParams params = new RequestParams();
                params.put("action", "jb");
                params.put("userid", selectUserid);
                mClient.get(
                        "http://media.example/iumobile/apis/index.php?u=0&", params,
                        new AsyncHttpResponseHandler());
                showToast("举报提交成功，如经核实该用户将被禁言或禁播");

                result = true;
            } else if (urls[0].equals("chat_giftto")) {
                String selectUserid = urls[1];
                String selectNickname = Utils.unescape(urls[2]);

                mSp2Index = addToList(mAdapter2, selectUserid, selectNickname);
                mGiftSp2.setSelection(mSp2Index);
                result = true;

                showPopupWindow(true);

            } else {
                // Any other URL is left to the default client behaviour.
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

    }

    /**
     * Starts a native animation. The type follows msgHandler's use: 0 for plist frame animations,
     * 1 for flying text, 2 for a shape layout, 3 for scattered images. Parameters are passed as a
     * JSON string.
     */
    private static native void playGame(int type, String params);

    /**
     * Created as a field during activity construction, so it is bound to the main thread's looper
     * and its cases may touch views.
     */
    final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SWITCHMIC) {

                JSONObject micJSON = (JSONObject) msg.obj;
                List<JSONObject> list = ApiHandler.parseList(micJSON,
                        "miclist");
                boolean mic1exist = false;
                boolean mic2exist = false;
                boolean mic3exist = false;
                for (JSONObject obj : list) {

                    String number = ApiHandler.parseString(obj, "usernumber");
                    String micIndex = ApiHandler.parseString(obj, "isup");

                    // The isup value is the slot number. Each slot present in the list is marked
                    // as existing. A slot whose user number changed is reloaded from that user's
                    // stream and unmuted. For example, {"usernumber":"500","isup":"2"} with
                    // micNumber2 empty plays stream 500 in view 2.
                    if (micIndex.equals("1")) {
                        mic1exist = true;
                    }
                    if (micIndex.equals("2")) {
                        mic2exist = true;
                    }
                    if (micIndex.equals("3")) {
                        mic3exist = true;
                    }

                    if (micIndex.equals("1") && !micNumber1.equals(number)) {

                        micNumber1 = number;
                        vodUrl = "rtmp://media.example:11935/live/" + number;

                        offline_tips_image.setVisibility(View.GONE);

                        mVideoView1.setVideoURI(Uri.parse(vodUrl));
                        mVideoView1.requestFocus();
                        mVideoView1.start();

                        mVideoView1.unmute();
                        mVideoView2.mute();
                        mVideoView3.mute();
                    }
                    if (micIndex.equals("2") && !micNumber2.equals(number)) {
                        micNumber2 = number;
                        vodUrl = "rtmp://media.example:11935/live/" + number;

                        offline_tips_image.setVisibility(View.GONE);

                        mVideoView2.setVideoURI(Uri.parse(vodUrl));
                        mVideoView2.requestFocus();
                        mVideoView2.start();

                        mVideoView2.unmute();
                        mVideoView1.mute();
                        mVideoView3.mute();
                    }
                    if (micIndex.equals("3") && !micNumber3.equals(number)) {
                        micNumber3 = number;
                        vodUrl = "rtmp://media.example:11935/live/" + number;

                        offline_tips_image.setVisibility(View.GONE);

                        mVideoView3.setVideoURI(Uri.parse(vodUrl));
                        mVideoView3.requestFocus();
                        mVideoView3.start();

                        mVideoView3.unmute();
                        mVideoView2.mute();
                        mVideoView1.mute();
                    }

                }

                // Slots missing from the list are cleared, so the same user returning later counts
                // as a change and reloads the stream.
                if (!mic1exist) {
                    micNumber1 = "";
                }
                if (!mic2exist) {
                    micNumber2 = "";
                }
                if (!mic3exist) {
                    micNumber3 = "";
                }
                // These flags let the page-change runnable restart a slot's stream when the user
                // swipes back to it.
                pos1changed = mic1exist;
                pos2changed = mic2exist;
                pos3changed = mic3exist;
                return;
            }
            String js = "";
            HashMap<String, String> data = (HashMap<String, String>) msg.obj;
            switch (msg.what) {
                case MSG_PUBLIC: {
                    String fromid = data.get("fromid");
                    String fromname = data.get("fromname");
                    String toname = data.get("toname");
                    String toid = data.get("toid");
                    String content = data.get("content");
                    if (toname.equals(getString(R.string.allpeople))) {
                        js = String.format(getString(R.string.chatpub_format),
                                fromid, Utils.htmlText(fromname), Utils.replaceFaceAndColorBar(content));
                    } else {
                        js = String.format(
                                getString(R.string.chatpub_to_format),
                                fromid, Utils.htmlText(fromname), toid, Utils.htmlText(toname),
                                Utils.replaceFaceAndColorBar(content));
                    }
                    // Pane 0 is public chat. The formatted line sits inside double quotes, so the
                    // format resources and escaping helpers must not leave unescaped quotes in it.
                    mWebView.loadUrl("javascript:appendItem(\"" + js + "\",0)");
                }
                break;
                case MSG_PRIVATE: {
                    // 不在私聊页时累计未读数
                    if (!inPrivate) {

                        // Outside the private tab the running count rises and is shown; inside it
                        // the badge is cleared.
                        unreadNum++;
                        mTabBar.setUnreadnum(unreadNum);

                    } else {
                        mTabBar.setUnreadnum(0);

                    }

                    String fromid = data.get("fromid");
                    String fromname = data.get("fromname");
                    String content = data.get("content");
                    js = String.format(getString(R.string.get_message),
                            fromid, Utils.htmlText(fromname), Utils.replaceFaceAndColorBar(content));

                    mWebView.loadUrl("javascript:appendItem(\"" + js + "\",1)");
                }
                break;
                case MSG_WELCOME: {

                    String state = data.get("carstatus");
                    // Users arriving without state "show" are neither announced nor counted here.
                    // The tab bar count gets +1 here and -1 in MSG_BYE.
                    if (state.equals("show")) {
                        mTabBar.setPeopleNum(1);
                        String name = data.get("name");
                        // A 19-character name starting with "Guest_" is shortened to the guest
                        // label plus its last five characters: "Guest_1234567890123" becomes the
                        // label followed by "90123".
                        if (name.length() == 19) {
                            if (name.substring(0, 6).equals("Guest_")) {
                                name = getString(R.string.guest)
                                        + name.substring(name.length() - 5,
                                        name.length());
                            }
                        }
                        String carname = data.get("carname");
                        String carinfo = "";
                        String userid = data.get("userid");
                        String usernumber = data.get("usernumber");
                        String gender = data.get("gender");
                        String birth = data.get("birth");
                        String richlevel = data.get("richlevel");
                        // A car entry also fetches the car's plist animation as type 0 with count
                        // 1.
                        if (!carname.equals("")) {
                            carinfo = getString(R.string.bycar) + carname;
                            String carid = data.get("carid");
                            downloadAssets("http://media.example/static_data/car/mobile/" + carid + ".plist", carid + ".plist", "0", 1, "");

                        }
                        js = String.format(getString(R.string.welcome_format),
                                userid, Utils.htmlText(name), carinfo);
                        mWebView.loadUrl("javascript:appendItem(\"" + js + "\",0)");
                        js = String.format(
                                "addPeople('%s','%s',%s,'%s','%s','%s')",
                                usernumber, userid, Utils.scriptString(name),
                                gender, birth, richlevel);

                        mWebView.loadUrl("javascript:" + js);

                        // This user's own welcome marks the point where the full user list is
                        // loaded.
                        if (mSelfId.equals(userid)) {
                            RequestParams p = new RequestParams();
                            p.put("action", "getuserlist");
                            p.put("roomnumber", mRoomnumber);
                            mClient.get("http://media.example/ajax/get_room_users.php?", p,
                                    mInitUserHandler);
                        }
                    }
                }
                break;
                case MSG_BYE: {
                    mTabBar.setPeopleNum(-1);
                    String userid = data.get("userid");
                    String usernumber = data.get("usernumber");
                    // This user's own departure does not remove them from the page list.
                    if (!mSelfId.equals(userid)) {
                        js = String.format("javascript:delPeople(%s)",
                                usernumber);
                        mWebView.loadUrl(js);
                    }
                }
                break;
                case MSG_GIFT_FAIL: {
                    String s = data.get("r");
                    new AlertDialog.Builder(KTVActivity.this)
                            .setTitle(getString(R.string.tiptitle))
                            .setMessage(getString(R.string.nomoney)).show();
                }
                break;
                // Ids arrive as "id-name" and only the part before the first "-" is kept. A
                // "tietiao" animation adds no chat line and no animation. Gift id 4 refreshes the
                // seats. A name ending in "swf" plays a plist animation as type 0. The listed bulk
                // counts use a shape layout (type 2), and everything else flies out (type 3). When
                // the gift id is not 4, giftflash must have at least three characters, or
                // substring throws.
                case MSG_GIFT: {
                    int giftid = Integer.parseInt(data.get("giftid"));
                    int giftnum = Integer.parseInt(data.get("giftnum"));
                    String toUserid = data.get("toUserid").split("-")[0];
                    String toUsername = data.get("toUsername");
                    String fromUserid = data.get("fromUserid").split("-")[0];
                    String fromUsername = data.get("fromUsername");
                    String giftimg = data.get("giftimg");
                    String giftflash = data.get("giftflash");
                    String s = data.get("giftcate");

                    if (!giftflash.equals("tietiao")) {
                        js = String.format(
                                getString(R.string.gift_format), fromUserid,
                                Utils.htmlText(fromUsername),
                                toUserid,
                                Utils.htmlText(toUsername),
                                giftnum,
                                "http://media.example/", giftimg);
                        mWebView.loadUrl("javascript:appendItem(\"" + js + "\",0)");
                    }

                    if (giftid == 4) {
                        RequestParams p = new RequestParams();
                        p.put("action", "get_room_info");
                        p.put("roomnumber", mRoomnumber);
                        p.put("token", mToken);
                        p.put("rand", String.valueOf((int) (8 + Math.random() * 10992)));
                        mClient.get(
                                "http://media.example/iumobile/apis/index.php?u=0&", p,
                                mSofaOnlyHandler);
                    } else if (giftflash.substring(giftflash.length() - 3, giftflash.length()).equals("swf")) {
                        if (!giftflash.equals("tietiao")) {
                            downloadAssets("http://media.example/static_data/showGift/mobile/" + giftid + ".plist", giftid + ".plist", "0", giftnum, js);
                        }

                    } else if (giftnum == 50 || giftnum == 99 || giftnum == 100
                            || giftnum == 300 || giftnum == 520 || giftnum == 999
                            || giftnum == 1314 || giftnum == 3344) {
                        //fullwindow plist

                        downloadAssets("http://media.example/static_data/gift/" + giftimg, giftimg, "2",
                                giftnum, js);
                    } else {
                        //flyout
                        downloadAssets("http://media.example/static_data/gift/" + giftimg, giftimg, "3", giftnum,
                                js);

                    }


                    // The sender's balance changed, so their own gifts trigger a refresh.
                    if (mSelfId.equals(fromUserid)) {
                        RequestParams p = new RequestParams();
                        p.put("action", "getuserinfo");
                        p.put("userid", mSelfId);
                        p.put("token", mToken);
                        mClient.get(
                                "http://media.example/iumobile/apis/index.php?u=0&", p,
                                mCoinOnlyHandler);
                    }
                }
                break;
                case ASSETS_READY: {
                    // Type 2 reads the layout from assets at "shape/<num>.txt", so a count of 520
                    // reads "shape/520.txt". Type 3 scatters the number of images given by num
                    // within fixed bounds. Type 0 counts the plist's frames and starts at frame
                    // prefix + "00". Type "-1" from a failed download matches none of these and
                    // nothing plays.
                    String type = data.get("type");
                    String s = data.get("info");
                    if (type.equals("2")) {

                        JSONObject shapeJson = new JSONObject();
                        try {
                            shapeJson.put("image", data.get("img"));
                            shapeJson.put("shape", getFromAssets("shape/" + data.get("num") + ".txt"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String shapeParams = shapeJson.toString();
                        playGame(2, shapeParams);
                    } else if (type.equals("3")) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("image", data.get("img"));
                            jsonObject.put("imageNum", Integer.parseInt(data.get("num")));
                            jsonObject.put("minX", 10);
                            jsonObject.put("minY", 500);
                            jsonObject.put("maxX", 700);
                            jsonObject.put("maxY", 1100);
                            jsonObject.put("delaydismiss", 1);
                            jsonObject.put("ratio", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String params = jsonObject.toString();
                        playGame(3, params);
                    } else if (type.equals("0")) {
                        JSONObject jsonObject = new JSONObject();
                        JSONArray array = new JSONArray();
                        try {

                            jsonObject.put("plistName", data.get("img"));

                            jsonObject.put("imageName", data.get("prefix") + "00");

                            jsonObject.put("imageNum", getImgNum(data.get("prefix") + ".plist"));
                            jsonObject.put("posX", 360);
                            jsonObject.put("posY", 800);
                            jsonObject.put("delay", 0.1);
                            jsonObject.put("delaydismiss", 0.2);
                            jsonObject.put("ratio", 1.44);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        String params = jsonObject.toString();
                        playGame(0, params);
                    }

                }
                break;
                case MSG_ALERT: {
                    String content = data.get("content");
                    new AlertDialog.Builder(KTVActivity.this).setTitle("提示信息")
                            .setMessage(content).show();
                }
                break;
                case MSG_FLY: {
                    JSONObject textJson = new JSONObject();

                    try {
                        textJson.put("text", im.apollox.utils.Utils.unescape(data.get("msg")));
                        textJson.put("R", 200);
                        textJson.put("G", 200);
                        textJson.put("B", 200);
                        // Text is light grey, at a random height from 800 to 1099.
                        int posY = (int) (800 + Math.random() * (300));
                        textJson.put("posY", posY);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String textParams = textJson.toString();
                    playGame(1, textParams);
                }
                break;
                case MSG_HBF: {
                    String fromUsername = data.get("who");
                    String hbid = data.get("hbid");

                    js = String.format("javascript:fhb(%s,\"%s\")", Utils.scriptString(fromUsername), hbid);
                    mWebView.loadUrl(js);
                }
                break;
                case MSG_HBQ: {
                    String fromUsername = data.get("who");
                    String money = data.get("money");

                    HashMap<String, String> data_msg = new HashMap<String, String>();
                    data_msg.put("msg",
                            "恭喜 " + fromUsername + "抢了" + money + " 个"
                                    + getString(R.string.money_name));

                    // The congratulation is reposted as a MSG_FLY message rather than drawn
                    // directly, so it reuses the flying-text path on a later pass of the handler.
                    msgHandler.obtainMessage(MSG_FLY, data_msg).sendToTarget();
                }
                break;
                case MSG_DGG: {
                    String fromUserid = data.get("fromUserid").split("-")[0];
                    String fromUsername = data.get("fromUsername");
                    js = String.format(getString(R.string.song_format),
                            fromUserid, Utils.htmlText(fromUsername));
                    mWebView.loadUrl("javascript:appendItem(\"" + js + "\",0)");
                }
                break;
                case MSG_KICKOUT: {
                    showToast("您已经被踢出房间");
                    isBackPressed = true;// 返回键退出
                    finish();
                }
                break;
                case MSG_SWITCHCHAT: {

                    if (isBlockChat) {
                        showToast("您已经被解除禁言");
                    } else {
                        showToast("您已经被禁言");
                    }
                    // Each switchChat event flips the mute state, and the toast reflects the state
                    // before the flip.
                    isBlockChat = !isBlockChat;
                }
                break;
                case MSG_BLOCKIP: {
                    showToast("您已经被踢出房间");
                    isBackPressed = true;// 返回键退出
                    finish();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    public void onClickExtend(View v) {

    }

    private ViewPager pager = null;
    ArrayList<View> viewContainter = new ArrayList<View>();

    private ImageView offline_tips_image = null;
    /**
     * An empty string means the slot has no one on mic; MSG_SWITCHMIC compares against these to
     * detect changes.
     */
    private String micNumber1 = "";
    private String micNumber2 = "";
    private String micNumber3 = "";
    /**
     * 1-based selected page, matching slot numbers; screenNum is the pager's page count.
     */
    private int currentPos = 1;
    private int screenNum = 3;

    private ProgressBar mVideoLoading;


    /**
     * Counts "<key>frame</key>" entries in the cached plist to get its frame count; a plist with
     * twelve such keys returns 12. If the file cannot be read the text stays empty and the result
     * is 0.
     */
    public int getImgNum(String plist) {
        String res = "";
        try {
            File SDFile = android.os.Environment.getExternalStorageDirectory();
            File cache = new File(SDFile, "giftassets");
            File file = new File(cache, plist);

            FileInputStream in = new FileInputStream(file);
            int length = (int) file.length();
            byte[] b = new byte[length];
            in.read(b);
            in.close();
            res = new String(b);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Pattern p = Pattern.compile("<key>frame</key>");
        Matcher m = p.matcher(res);

        int i = 0;
        while (m.find()) {
            i++;
        }
        return i;
    }

    /**
     * Joins the asset's lines with no separators, which suits single-value JSON shape data. A
     * missing or unreadable file returns an empty string.
     */
    public String getFromAssets(String fileName) {
        String Result = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                Result += line;
            }
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return Result;
    }


    /**
     * Moves the category bar and the gift pager to the same category so the two stay in step.
     */
    public void onGiftChange(int cateId) {

        GiftTypeIndicatorBar tab = (GiftTypeIndicatorBar) mPopupView.findViewById(R.id.gift_type_indicator_bar);
        GiftViewPager viewpager = (GiftViewPager) mPopupView.findViewById(R.id.id_gift_content_pager);
        tab.setPage(cateId);
        viewpager.setPage(cateId);
    }

    private PopupWindow mPopupWindow = null;
    private PopupWindow giftnumWindow = null;
    private PopupWindow targetWindow = null;
    private PopupWindow moreWindow = null;
    private PopupWindow userinfoWindow = null;
    private View mPopupView = null;
    private View mTargetView = null;
    private View mUserinfoView = null;

    private View mGift1;
    private View mGift2;
    private View mGift3;
    private View mGift4;

    /**
     * Labels for the count picker. Its click handler maps positions through a parallel array of
     * bare numbers, so both lists must keep the same order and length.
     */
    private List<Map<String, String>> getGiftData() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        String[] listStr = {"50(笑脸)", "100(爱心)", "300(比翼双飞)", "520(LOVE)",
                "1314(流星雨)", "3344(生生世世)"};
        for (int i = 0; i < listStr.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("text", listStr[i]);
            list.add(map);
        }
        return list;
    }

    public void initPopupWindow() {

        // Builds five popups: the gift panel, count picker, target picker, more menu and user
        // card. The gift catalog is requested once per process, guarded by Resources.isInited;
        // otherwise the panel is built at once from the loaded data.
        mPopupView = getLayoutInflater().inflate(R.layout.layout_giftlist_dialog, null);

        mPopupWindow = new PopupWindow(mPopupView,
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, true);

        // Touchable, focusable and outside-touchable together let taps outside close the popup;
        // the background drawable set next is what the platform uses for that dismissal on older
        // versions.
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);

        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.gift_box_bg));

        mPopupWindow.setAnimationStyle(R.style.popwin_pop_anim_style);

        // showPopupWindow dims the activity window to 0.5, so dismissal restores full opacity.
        mPopupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }

        });

        // The balance label lives in the gift popup, so it must exist before mCoinHandler or
        // mCoinOnlyHandler writes to it.
        mBalanceText = (TextView) mPopupView.findViewById(R.id.my_coins);
        mUpgradeText = (TextView) mPopupView.findViewById(R.id.my_remain_coins_for_next_level);


        final View giftnumView = getLayoutInflater().inflate(R.layout.layout_send_gift_popup, null);

        giftnumWindow = new PopupWindow(giftnumView,
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, true);

        giftnumWindow.setTouchable(true);
        giftnumWindow.setFocusable(true);
        giftnumWindow.setOutsideTouchable(true);

        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);

        giftnumWindow.setBackgroundDrawable(dw);

        giftnumWindow.setAnimationStyle(R.style.popwin_pop_anim_style);

        SimpleAdapter adapter = new SimpleAdapter(this, getGiftData(), R.layout.layout_send_gift_pop_list_item,
                new String[]{"text"},
                new int[]{R.id.item});

        ListView listView = (ListView) giftnumView.findViewById(R.id.id_send_gift_pop_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] listStr = {"50", "100", "300", "520", "1314", "3344"};

                EditText edit = (EditText) mPopupView.findViewById(R.id.count_edit);
                // Writes the chosen count into the gift panel's count field, where the send button
                // parses it.
                edit.setText(listStr[position]);

                if (giftnumWindow.isShowing()) {
                    giftnumWindow.dismiss();
                }
            }

        });

        // INITIALIZE TARGET WINDOW
        mTargetView = getLayoutInflater().inflate(R.layout.layout_send_gift_popup, null);

        // Its initial list is replaced by showPopupWindow each time the gift panel opens.
        targetWindow = new PopupWindow(mTargetView,
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, true);

        targetWindow.setTouchable(true);
        targetWindow.setFocusable(true);
        targetWindow.setOutsideTouchable(true);

        targetWindow.setBackgroundDrawable(dw);

        targetWindow.setAnimationStyle(R.style.popwin_pop_anim_style);

        SimpleAdapter adapterTarget = new SimpleAdapter(this, getGiftData(), R.layout.layout_send_gift_pop_list_item,
                new String[]{"text"},
                new int[]{R.id.item});

        ListView listViewTarget = (ListView) mTargetView.findViewById(R.id.id_send_gift_pop_listview);
        listViewTarget.setAdapter(adapterTarget);
        listViewTarget.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView targetName = (TextView) mPopupView.findViewById(R.id.target_text);

                // Position 0 is the host, the first row showPopupWindow adds; any other row is the
                // gift-spinner selection.
                if (position == 0) {
                    targetName.setText(girlName);
                } else {
                    targetName.setText(mAdapter2.getItem(mSp2Index).mUserName);
                }

                targetWindow.dismiss();
            }

        });

        final View moreView = getLayoutInflater().inflate(R.layout.layout_more_popup, null);

        moreWindow = new PopupWindow(moreView,
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, true);

        moreWindow.setTouchable(true);
        moreWindow.setFocusable(true);
        moreWindow.setOutsideTouchable(true);

        moreWindow.setBackgroundDrawable(dw);

        moreWindow.setAnimationStyle(R.style.popwin_pop_anim_style);

        MoreListViewAdapter moreAdapter = new MoreListViewAdapter(this);
        List<MoreListViewAdapter.More> listtemp = new ArrayList<MoreListViewAdapter.More>();
        String[] moreTitles = new String[]{getString(R.string.menu_1),
                getString(R.string.menu_2), getString(R.string.menu_3), getString(R.string.menu_4),
                getString(R.string.menu_5), getString(R.string.menu_6)};

        int[] moreImages = new int[]{R.drawable.img_live_menu_broadcast,
                R.drawable.img_live_menu_order_song, R.drawable.guardian, R.drawable.menuranking,
                R.drawable.icon_account_manage, R.drawable.icon_live_menu_setting};

        for (int i = 0; i < moreTitles.length; i++) {
            MoreListViewAdapter.More moretemp = new MoreListViewAdapter.More();
            moretemp.mImg = moreImages[i];
            moretemp.mText = moreTitles[i];
            listtemp.add(moretemp);
        }
        moreAdapter.set(listtemp);

        ListView moreListView = (ListView) moreView.findViewById(R.id.id_more_pop_listview);
        moreListView.setAdapter(moreAdapter);
        moreListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Menu rows: 0 the announcement page and 1 the song page (both return results), 2
                // to 4 plain room pages, 5 settings.
                if (position == 5) {
                    openSetting();
                } else if (position == 0) {
                    openAnnWebview("http://media.example/" +
                            "iumobile/room_announce.php?languages=zh_cn&isiphone=1");
                } else if (position == 1) {
                    openSongWebview("http://media.example/" +
                            "iumobile/room_song.php?languages=zh_cn&isiphone=1&roomnumber=" + mRoomnumber);
                } else if (position == 2) {
                    openWebview("http://media.example/" +
                            "iumobile/ucenter.php?languages=zh_cn&roomnumber=" + mRoomnumber + "#buy_guard");
                } else if (position == 3) {
                    openWebview("http://media.example/" +
                            "iumobile/room_top.php?languages=zh_cn&roomnumber=" + mRoomnumber);
                } else if (position == 4) {
                    openWebview("http://media.example/" +
                            "iumobile/ucenter.php?languages=zh_cn&isiphone=1&token=" + mToken);
                } else if (position == 6) {
                    openHBWebview("http://media.example/" +
                            "iumobile/hongbao_page.php?languages=zh_cn&isiphone=1&token=" + mToken + "&roomnumber=" + mRoomnumber);
                }
            }

        });


        mUserinfoView = getLayoutInflater().inflate(R.layout.chat_user_menu, null);

        // The user card acts on the gift-spinner selection, which chat_appenditem sets just before
        // showing it.
        userinfoWindow = new PopupWindow(mUserinfoView,
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, true);


        userinfoWindow.setTouchable(true);
        userinfoWindow.setFocusable(true);
        userinfoWindow.setOutsideTouchable(true);

        userinfoWindow.setBackgroundDrawable(dw);

        userinfoWindow.setAnimationStyle(R.style.popwin_pop_anim_style);

        userinfoWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }

        });

        mUserinfoView.findViewById(R.id.kick_out).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Kick and mute go through the chat connection with the room number and the
                // selected user's id, so mConn must exist.
                mConn.call("kickOut", null, mRoomnumber, mAdapter2.getItem(mSp2Index).mUserId);

                userinfoWindow.dismiss();
            }
        });

        mUserinfoView.findViewById(R.id.shut_up).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mConn.call("switchChat", null, mRoomnumber, mAdapter2.getItem(mSp2Index).mUserId);

                userinfoWindow.dismiss();
            }
        });

        mUserinfoView.findViewById(R.id.private_chat).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opening private chat reuses the tab bar's own click handling for the private
                // tab.
                mTabBar.onClick(mTabBar.mPrivateBtn);
                userinfoWindow.dismiss();
            }
        });

        mUserinfoView.findViewById(R.id.send_gift).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                userinfoWindow.dismiss();

                // The card is closed first, then the gift panel opens with the selected user added
                // as a target.
                showPopupWindow(true);
            }
        });

        mUserinfoView.findViewById(R.id.family).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        mUserinfoView.findViewById(R.id.add_friend).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        if (!Resources.isInited()) {
            RequestParams params = new RequestParams();
            params.put("action", "all_gifts");
            mClient.get(
                    "http://media.example/iumobile/apis/index.php?u=0&", params,
                    mGiftListHandler);
        } else {

            GiftTypeIndicatorBar tabview = (GiftTypeIndicatorBar) mPopupView.findViewById(R.id.gift_type_indicator_bar);
            GiftViewPager viewpager = (GiftViewPager) mPopupView.findViewById(R.id.id_gift_content_pager);
            tabview.createCateView();
            viewpager.setAdapterData();
        }
    }

    private void openWebview(String url) {

        Intent i = new Intent(this, RoomWebview.class);
        i.putExtra("url", url);
        startActivity(i);
    }


    /**
     * Opened for a result; a result of 1 triggers a balance refresh and an HBF broadcast in
     * onActivityResult.
     */
    private void openHBWebview(String url) {

        Intent i = new Intent(this, RoomWebview.class);
        i.putExtra("url", url);
        startActivityForResult(i, HB_RESULT);
    }

    private void openSongWebview(String url) {

        Intent i = new Intent(this, RoomWebview.class);
        i.putExtra("url", url);
        startActivityForResult(i, SONG_RESULT);
    }

    private void openAnnWebview(String url) {

        Intent i = new Intent(this, RoomWebview.class);
        i.putExtra("url", url);
        startActivityForResult(i, ANN_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A page closed without returning data is passed straight to the base class.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == HB_RESULT) {
            int r = data.getIntExtra("result", 0);

            if (r == 1) {
                updateBalance();
                // The page's "info" extra is broadcast after this user's name as "name,|info", the
                // form userInfoUpdate splits for HBF.
                mConn.call("userInfoUpdate", null, mSelfName + ",|" + data.getStringExtra("info"), mSelfId, "HBF");
            }
        }

        if (requestCode == SONG_RESULT) {
            // The returned song id becomes the count of gift 200 sent to the host; -1 means
            // nothing was chosen. A missing extra reads as 0, which still sends.
            int songid = data.getIntExtra("result", 0);

            if (songid != -1) {
                sendGift(songid, 200, girlId, girlName);

            }
        }

        if (requestCode == ANN_RESULT) {
            // The page must return an "info" extra; a null value throws here. Non-empty text is
            // sent as the word of one gift 65 to the host.
            String info = data.getStringExtra("info");
            int r = data.getIntExtra("result", 0);

            if (!info.equals("") && r != -1) {
                sendGift(1, 65, girlId, girlName, info);

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openSetting() {

        Intent i = new Intent(this, SettingActivity.class);
        startActivity(i);
    }

    public void showPopupWindow() {
        showPopupWindow(false);
    }

    /**
     * Rebuilds the target picker each time. The host is always row 0 and the default label. When
     * toUser is set and the gift-spinner user is someone else, that user is added as row 1 and
     * becomes the label. The activity window is dimmed to half opacity only when the popup was not
     * already showing.
     */
    public void showPopupWindow(boolean toUser) {

        TextView targetName = (TextView) mPopupView.findViewById(R.id.target_text);

        ListView listViewTarget = (ListView) mTargetView.findViewById(R.id.id_send_gift_pop_listview);


        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("text", girlName);
        list.add(map);
        targetName.setText(girlName);

        if (toUser && !TextUtils.equals(girlName, mAdapter2.getItem(mSp2Index).mUserName)) {

            Map<String, String> mapTemp = new HashMap<String, String>();
            mapTemp.put("text", mAdapter2.getItem(mSp2Index).mUserName);
            list.add(mapTemp);
            targetName.setText(mAdapter2.getItem(mSp2Index).mUserName);
        }

        SimpleAdapter adapterTarget = new SimpleAdapter(this, list, R.layout.layout_send_gift_pop_list_item,
                new String[]{"text"},
                new int[]{R.id.item});


        listViewTarget.setAdapter(adapterTarget);

        if (!mPopupWindow.isShowing()) {
            mPopupWindow.showAtLocation((View) this.findViewById(R.id.ktv_room_tabs), Gravity.BOTTOM, 0, 0);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.5f;
            getWindow().setAttributes(lp);
        }

    }


    /**
     * Opens the count picker at the given offset and width, ignoring the call while it is already
     * open.
     */
    public void showGiftNum(int posX, int posY, int width) {

        if (!giftnumWindow.isShowing()) {

            giftnumWindow.setWidth(width);
            giftnumWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, posX, posY);
        }
    }


    /**
     * Same as showGiftNum but for the target picker.
     */
    public void showTarget(int posX, int posY, int width) {
        if (!targetWindow.isShowing()) {

            targetWindow.setWidth(width);
            targetWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, posX, posY);
        }
    }

    public void showUserInfo() {
        // Reads the gift-spinner selection, so callers set it first. The card is 320 dp wide and
        // placed at half the screen height, minus 120 dp, plus 20 dp: on a 1920 px screen at 3x
        // density that is 960 - 360 + 60 = 660 px.
        PhotoLoader.getIntance().bind(ApiHandler.getAvatar(
                mAdapter2.getItem(mSp2Index).mUserId),
                mUserinfoView.findViewById(R.id.user_head_portrait));
        TextView nickname = (TextView) mUserinfoView.findViewById(R.id.name);

        nickname.setText(mAdapter2.getItem(mSp2Index).mUserName);
        userinfoWindow.setWidth(im.apollox.utils.Utils.dp2px(320));
        if (!userinfoWindow.isShowing()) {

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.7f;
            getWindow().setAttributes(lp);

            userinfoWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, im.apollox.utils.Utils.getHeight() / 2 - im.apollox.utils.Utils.dp2px(240) / 2 + im.apollox.utils.Utils.dp2px(20));
        }
    }


    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first
    }

    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
    }


    public void showMore() {

        int location[] = new int[2];

        // The more button's on-screen position anchors the menu above it, centred horizontally
        // with a width of 140 dp.
        findViewById(R.id.ktv_room_more_btn).getLocationOnScreen(location);

        moreWindow.setWidth(im.apollox.utils.Utils.dp2px(140));
        if (!moreWindow.isShowing()) {
            moreWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, im.apollox.utils.Utils.getWidth() / 2 - moreWindow.getWidth() / 2, im.apollox.utils.Utils.getHeight() - location[1] + moreWindow.getHeight() / 2);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the tab bar in step with the private checkbox. showWebPage and the tab listener
        // set the checkbox, which lands here.
        if (isChecked) {
            mTabBar.toPrivate();
        } else {
            mTabBar.toPublic();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Plays vodUrl in view 1 without muting the other views; used by the mobile live path and
     * after the seat response.
     */
    public void initPlayer() {
        mVideoView1.setVideoURI(Uri.parse(vodUrl));
        mVideoView1.requestFocus();
        mVideoView1.start();
    }


}
