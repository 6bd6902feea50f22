/*
 * Runs a live broadcast screen that shows the camera preview in a GLSurfaceView through a
 * Publisher, streams it over RTMP and takes part in the room's chat over an UltraNetConnection.
 * onCreate wires the buttons, connects chat on a worker thread and starts publishing on another
 * worker thread after a one-second wait. The chat callbacks on mConnHandler pack their arguments
 * into string maps and post them to msgHandler, which runs on the main thread and appends entries
 * to the ChatAdapter list. wantLive is shared by startPublish, stopPublish and onResume, so a
 * resumed activity publishes again only if a stream was wanted.
 */
package com.cyvivo.iuandroid.lys.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvivo.chat.UltraNetConnection;
import com.cyvivo.iuandroid.lys.MicroyPref;
import com.cyvivo.iuandroid.lys.R;
import com.cyvivo.microy.utils.ApiHandler;
import com.cyvivo.model.ChatAdapter;
import com.cyvivo.model.Resources;
import com.bratetix.iuandroid.lys.KTVActivity;
import com.bratetix.live.core.AspectFrameLayout;
import com.bratetix.live.core.Publisher;
import com.bratetix.rtmp.RtmpPublisher;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.apollox.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraStreamingActivity extends Activity 
	implements View.OnLayoutChangeListener 
{
	private static final String TAG = "CameraStreamingActivity";
	
	/**
	 * Handed to mPublisher in onCreate after the GLES 2 client version is set on it.
	 */
	private GLSurfaceView   mGLView;

	/**
	 * mButtonView and mInputView are swapped by several handlers so that one is visible and the
	 * other is gone.
	 */
	private View            mButtonView;
	private View            mInputView;
	private EditText        mInputTextView;
	private View            mRootView;

	private Button          mTorchBtn;
	/**
	 * Flipped only on a torch worker thread while that thread holds mTorchBtn's monitor.
	 */
	private boolean         mIsTorchOn = false;
	private Button          mBeautyBtn;
	private Button          mShowChatBtn;
	/**
	 * Set to true in onCreate; each beauty click flips it and passes the new value to the
	 * publisher.
	 */
	private boolean         mIsBeautyOn;
	private Button          mCameraSwitchBtn;
	
	private TextView        mSatusTextView;

	/**
	 * Written by the publisher callbacks and read by the posted runnable when it runs, not when it
	 * was posted, so a later event can replace the text before the toast is built.
	 */
	private String 			mNotifyMsg;

	private Button 		    mSendBtn;
	private Context         mContext;
	private ChatAdapter     mAdapter;
	private ListView        mListView;

	/**
	 * Assigned once for the gift list request and again before the startshow request.
	 */
	protected AsyncHttpClient mClient;

	/**
	 * Created in onCreate, connected on a worker thread, used by sendMessage and closed in
	 * onDestroy.
	 */
	private UltraNetConnection mConn;

	private String mSelfId;
	private String mSelfName;
	/**
	 * Taken from the launching intent's "usernumber" extra; it is appended to both the chat URL
	 * and the publish URL.
	 */
	private String mRoomnumber;
	private String mToken;

	private Map<Integer, Integer> mSupportVideoQualities;
	private int minBUfferSize;
	private Thread audioRecordingThread = null;

	//video params
	private int mCameraPreviewWidth;
	private int mCameraPreviewHeight;


	private boolean mRecordingEnabled;
	private int cameraPosition = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;

	private int framePeriod;
	private byte[] audioBuffer;

	/**
	 * Owns camera, preview and stream: the camera starts in onResume, the stream pauses in
	 * onPause, and the camera stops in onDestroy.
	 */
	private Publisher mPublisher = new Publisher();
	/**
	 * Set by startPublish and cleared by stopPublish; onResume calls startPublish on the publisher
	 * again only while it is true.
	 */
	private boolean wantLive = false;

	/**
	 * Receives one addHeart call for each MSG_KICKBACK message.
	 */
	private PeriscopeLayout periscopeLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, which is why the window features
		// are chosen first.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}else{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		mIsBeautyOn=true;

		mClient = new AsyncHttpClient();
		
		// The gift catalogue is fetched only while Resources is not initialised; mGiftListHandler
		// fills it, and the MSG_GIFT branch later looks gift names up in it.
		if( ! Resources.isInited() ){
			RequestParams params = new RequestParams();
			params.put("action", "all_gifts");
			Log.i(TAG, String.format("====== RTMP HOST: %s", "http://media.example/iumobile/apis/index.php?u=0&"));
			mClient.get("http://media.example/iumobile/apis/index.php?u=0&", params, mGiftListHandler);
		}
		mRoomnumber = getIntent().getStringExtra("usernumber");

		mToken = MicroyPref.getToken(this);
		mSelfId = MicroyPref.getUserId(this);
		mSelfName = MicroyPref.getUserName(this);

		super.onCreate(savedInstanceState);

		mContext = this;

		// Keeps the display awake for as long as the broadcast window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_camera_streaming);
		
		periscopeLayout = (PeriscopeLayout)findViewById(R.id.periscope);
		
		findViewById(R.id.live_room_send_btn).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				sendMessage();
			}
			
		});


		mInputView = findViewById(R.id.layout_input_view);
		mRootView = findViewById(R.id.content);
		// The root's layout changes are watched in onLayoutChange to tell when the soft keyboard
		// has closed.
		mRootView.addOnLayoutChangeListener(this);
		mGLView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
		// GLSurfaceView takes the client version only before a renderer is set, so this stays
		// ahead of handing the view to the publisher.
		mGLView.setEGLContextClientVersion(2);

		mPublisher.setGLSurfaceView(mGLView);

		mButtonView = findViewById(R.id.camera_button_holder);
		mInputTextView = (EditText)findViewById(R.id.live_room_input);
		mSatusTextView = (TextView) findViewById(R.id.streamingStatus);


		mTorchBtn = (Button) findViewById(R.id.btn_flash);
		mBeautyBtn = (Button) findViewById(R.id.btn_beautify);

		mShowChatBtn = (Button) findViewById(R.id.btn_showcomment);
		mCameraSwitchBtn = (Button) findViewById(R.id.btn_switchcamera);

		// Tapping the background hides the keyboard and brings the button row back in place of the
		// input bar.
		mRootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				mInputView.setVisibility(View.GONE);
				mButtonView.setVisibility(View.VISIBLE);
			}
		});
		// Swaps the button row for the input bar, then makes the text field focusable and focused
		// before asking for the keyboard, because showSoftInput needs a focused view.
		mShowChatBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputView.setVisibility(View.VISIBLE);
				mButtonView.setVisibility(View.GONE);

				mInputTextView.setFocusable(true);
				mInputTextView.setFocusableInTouchMode(true);
				mInputTextView.requestFocus();
				InputMethodManager inputManager = (InputMethodManager)mInputTextView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mInputTextView, 0);
			}
		});

		// The toggle runs on a new thread, and the lock on mTorchBtn makes two quick taps toggle
		// one after the other; the pressed state is set through setTorchEnabled, which posts it to
		// the UI thread.
		mTorchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (mTorchBtn) {
							if(!mIsTorchOn) {
								mIsTorchOn = true;
								mPublisher.turnLightOn();
							} else {
								mIsTorchOn = false;
								mPublisher.turnLightOff();
							}
							setTorchEnabled(mIsTorchOn);
						}
					}
				}).start();
			}
		});

		mBeautyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mIsBeautyOn = !mIsBeautyOn;
				mBeautyBtn.setPressed(mIsBeautyOn);
				mPublisher.changeBeauty(mIsBeautyOn);
			}
		});

		// Moves to the next camera id, wrapping at the count; with two cameras, id 0 becomes 1 and
		// id 1 becomes 0.
		mCameraSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mPublisher.getNumberOfCameras() > 0) {
					mPublisher.switchCameraFace((mPublisher.getCamraId() + 1) % mPublisher.getNumberOfCameras());

					// The torch button is shown only when the new camera id equals
					// CAMERA_FACING_BACK.
					if(mPublisher.getCamraId()==Camera.CameraInfo.CAMERA_FACING_BACK){
						mTorchBtn.setVisibility(View.VISIBLE);
					}else{
						mTorchBtn.setVisibility(View.GONE);
					}

				}
			}
		});



		mConn = new UltraNetConnection();

		// mConnHandler is registered with client() before connect() so that callbacks for the room
		// have a target once the connection is up.
		new Thread() { 
			public void run() {
				mConn.client(mConnHandler);
				mConn.connect("rtmp://chat.example/Chat_test/" + mRoomnumber, 
						mSelfName, 
						mToken, 
						mRoomnumber, 
						mSelfId);

			}
		}.start();


		mAdapter = new ChatAdapter(mContext);
		mListView = (ListView) this.findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);

		// Sleeps one second before startPublish; if the sleep is interrupted, the trace is printed
		// and publishing still starts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startPublish();
			}
		}).start();


		// Reports the start of the show with the user's token; mNullHandler ignores the reply.
		mClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("action", "startshow");
		params.put("token", MicroyPref.getToken(this));
		mClient.get("http://media.example/iumobile/apis/index.php?u=0&", params, mNullHandler);

		mSatusTextView.setText("");	

		// Connection state events each store their text and post a toast to the UI thread; the
		// streaming events do nothing, and the output frame rate is only logged.
		mPublisher.setPublishEventHandler(new RtmpPublisher.EventHandler() {
			@Override
			public void onRtmpConnecting(String msg) {
				mNotifyMsg = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), mNotifyMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onRtmpConnected(String msg) {
				mNotifyMsg = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), mNotifyMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onRtmpVideoStreaming(String msg) {
			}

			@Override
			public void onRtmpAudioStreaming(String msg) {
			}

			@Override
			public void onRtmpStopped(String msg) {
				mNotifyMsg = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), mNotifyMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onRtmpDisconnected(String msg) {
				mNotifyMsg = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), mNotifyMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onRtmpOutputFps(double fps) {
				Log.i(TAG, String.format("Output Fps: %f", fps));
			}
		});


	}

	/**
	 * Called from the torch worker thread, so the pressed state is posted to the UI thread, which
	 * is the thread that may change views.
	 */
	private void setTorchEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTorchBtn.setPressed(enabled);
			}
		});
	}

	/**
	 * wantLive is set before the stream starts, so an onResume that follows will publish again;
	 * the preview is requested at 1280x720 and output at 384x640 before the room's live URL is
	 * opened.
	 */
	private void startPublish(){
		wantLive = true;
		mPublisher.setPreviewResolution(1280, 720);
		mPublisher.setOutputResolution(384, 640);
		mPublisher.setVideoHDMode();
		Log.i(TAG, "====== 上麦 startPublish() RTMP : rtmp://media.example:11935/live/"+mRoomnumber);
		mPublisher.startPublish("rtmp://media.example:11935/live/"+mRoomnumber);
	}

	/**
	 * Clearing wantLive first keeps onResume from restarting a stream that was stopped on purpose.
	 */
	private void stopPublish(){
		wantLive = false;
		mPublisher.stopPublish();
	}

	/**
	 * The keyboard and input bar are hidden whether or not anything is sent; text that is empty
	 * after trimming gives a toast and sends nothing.
	 */
	private void sendMessage() {
		InputMethodManager imm = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0); 
		mInputView.setVisibility(View.GONE);
		mButtonView.setVisibility(View.VISIBLE);

		String content = mInputTextView.getText().toString().trim();
		if(TextUtils.isEmpty(content)){
			showToast("消息内容不能为空！");
			return;
		}

		// Public messages go to a ChatUser with id "0"; the field is cleared before the call so
		// the text is not sent twice.
		KTVActivity.ChatUser user = new KTVActivity.ChatUser("所有人", "0"); 
		mInputTextView.setText(null);
		sendMessage(content, user.mUserId, user.mUserName, false);
	}

	/**
	 * For a public message the target is "id-name", for example "0" and "bob" give "0-bob", and it
	 * becomes "ALL" only when the name equals the allpeople string; a private message sends the
	 * bare id.
	 */
	private void sendMessage(String content, String toId, String toName, boolean isPrivate) {

		if (!isPrivate) {
			String msg_to = toId + "-" + toName;
			if(toName.equals(this.getString(R.string.allpeople)))
			{
				msg_to = "ALL";
			}
			mConn.call("sendMessage", null, msg_to, content);
		} else {
			mConn.call("sendPrivateMessage", null, toId, content);
		}
	}

	public final void showToast(int res) {
		showToast(getString(res));
	}

	public final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Publishing stops first, which also clears wantLive, then the chat connection is closed, and
	 * the camera is released last.
	 */
	public void onDestroy() {
		stopPublish();
		mConn.close();
		mPublisher.stopCamera();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The stream is paused here and resumed by resumeLive in onResume.
		mPublisher.pauseLive();
		super.onPause();
	}

	/**
	 * Maps the display's Surface rotation constant to degrees; any value outside the four
	 * constants gives 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				return 0;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
		}
		return 0;
	}



	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * A growth in the root's bottom edge of more than 100 pixels is taken as the keyboard closing,
	 * for example 1000 to 1800 gives 800 and brings the button row back; a shrink, as when the
	 * keyboard opens, gives a negative difference and changes nothing.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		Log.i(TAG, "view!!!!:"+oldBottom+","+bottom);
		if(bottom-oldBottom>100)
		{
			mButtonView.setVisibility(View.VISIBLE);
			mInputView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is started before the preview size is read, so the aspect ratio uses the size
		// it actually opened with.
		mPublisher.startCamera();

		// The torch button is shown only when the active camera is not the front one.
		if(!mPublisher.isFaceCamera()){
			mTorchBtn.setVisibility(View.VISIBLE);
		}else{
			mTorchBtn.setVisibility(View.GONE);
		}
		AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
		// The ratio is height over width; a 1280x720 preview gives 720 / 1280 = 0.5625.
		layout.setAspectRatio((double)mPublisher.getPreviewHeight() / (double)mPublisher.getPreviewWidth());
		mPublisher.resumeLive();

		// On the first resume wantLive is still false, because startPublish runs only after its
		// one-second delay; later resumes publish again while a stream is wanted.
		if(wantLive)
		{
			mPublisher.startPublish("rtmp://media.example:11935/live/"+mRoomnumber);
		}

	}

	/**
	 * Built with no Looper during construction, so it handles messages on the main thread, where
	 * chat entries may be added to the adapter; each message's obj is the HashMap posted by
	 * mConnHandler.
	 */
	final Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			HashMap<String, String> data = (HashMap<String, String>)msg.obj;
			switch (msg.what) {

				// The entry shows the sender name and then the content; nameLength marks how many
				// leading characters are the name.
				case KTVActivity.MSG_PUBLIC:
					String fromid = data.get("fromid");
					String fromname = data.get("fromname");
					String toName = data.get("toname");
					String toId = data.get("toid");
					String content = data.get("content");

					ChatAdapter.MsgEntity entity = new ChatAdapter.MsgEntity();
					entity.mAvatar = "";
					entity.dw = R.drawable.chat_commnet_bg1;
					entity.mMessage = fromname + " " + content;
					entity.mMsgType = 1;
					entity.nameLength = fromname.length();
					mAdapter.add(entity);
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getBottom());
					break;

				case KTVActivity.MSG_PRIVATE:
					fromid = data.get("fromid");
					fromname = data.get("fromname");
					content = data.get("content");

					entity = new ChatAdapter.MsgEntity();
					entity.mAvatar = "";
					entity.mMessage = fromname + " " + content;
					entity.mMsgType = 1;
					entity.nameLength = fromname.length();
					entity.dw = R.drawable.chat_commnet_bg1;
					mAdapter.add(entity);
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getBottom());

					break;

				// Only a "show" car status produces an entry; any other status returns early and
				// skips super.handleMessage.
				case KTVActivity.MSG_WELCOME:

					String state = data.get("carstatus");
					if(state.equals("show")){
						String name = data.get("name");


						// A 19-character name that starts with "Guest_" is shown as the guest
						// string plus its last five characters.
						if(name.length()==19)
						{
							String head = name.substring(0,6);

							if(head.equals("Guest_"))
							{
								name = getString(R.string.guest) + name.substring(name.length()-5,name.length());
							}
                                
						}
                        
                        {
                        	entity = new ChatAdapter.MsgEntity();
    						entity.mAvatar = "";
    						entity.mMessage = name + " 进入";
    						entity.mMsgType = 1;
    						entity.nameLength = name.length();
    						entity.dw = R.drawable.comment_chat_gift0_bg;
    						mAdapter.add(entity);
    						mAdapter.notifyDataSetChanged();
    						mListView.setSelection(mListView.getBottom());
                        }
						
						String carname = data.get("carname");
						String carinfo = "";
						String userid = data.get("userid");
						String usernumber = data.get("usernumber");

						String gender = data.get("gender");
						String birth = data.get("birth");
						String richlevel = data.get("richlevel");

						if (!carname.equals("")) {


							String carId = data.get("carid");
							carinfo = getString(R.string.bycar) + carname;
						}



						String wel = String.format(getString(R.string.welcome_format), userid, name, carinfo);

						String addpeople = String.format("addPeople('%s','%s','%s','%s','%s','%s')", usernumber, userid, name, gender, birth, richlevel);

						if (mSelfId.equals(userid)) {
							RequestParams params = new RequestParams();
							params.put("action", "getuserlist");
							params.put("roomnumber", mRoomnumber);
						}
					} else {
						return;
					}

					break;

				case KTVActivity.MSG_GIFT_FAIL:
					String r = data.get("r");

					break;

					// If giftid or giftnum is not a number, the break leaves the switch and no
					// entry is added.
					case KTVActivity.MSG_GIFT: {
						int giftid;
						int giftnum;
						try {
							giftid = Integer.parseInt(data.get("giftid"));
							giftnum = Integer.parseInt(data.get("giftnum"));
						} catch (NumberFormatException e) {
							break;
						}
						// User ids arrive as "id-suffix"; only the part before the first dash is
						// kept.
						String toUserid = data.get("toUserid").split("-")[0];
						String toUsername = data.get("toUsername");
						String fromUserid = data.get("fromUserid").split("-")[0];
						String fromUsername = data.get("fromUsername");
						// The displayed gift name comes from the catalogue that mGiftListHandler
						// loads into Resources.
						String giftname = Resources.getGiftById(String.valueOf(giftid)).mName;
						String giftimg = data.get("giftimg");
						String giftflash = data.get("giftflash");
						String giftcate = data.get("giftcate");

						if (!giftflash.equals("tietiao")) {
							String giftinfo = String.format(getString(R.string.gift_format), fromUserid, fromUsername,
									toUserid, toUsername, giftnum, "http://media.example/", giftimg);
						}

						if (giftid == 4) {
							RequestParams params3 = new RequestParams();
							params3.put("action", "get_room_info");
							params3.put("roomnumber", mRoomnumber);
							params3.put("token", mToken);
							params3.put("rand", String.valueOf((int) (8.0 + Math.random() * 10992.0)));
						} else if (!giftflash.equals("") && !giftflash.equals("tietiao") || giftnum == 50
								|| giftnum == 99 || giftnum == 100 || giftnum == 300 || giftnum == 520 || giftnum == 999
								|| giftnum == 1314) {
						}

						if (mSelfId.equals(fromUserid)) {
							RequestParams p = new RequestParams();
							p.put("action", "getuserinfo");
							p.put("userid", mSelfId);
							p.put("token", mToken);
						}

						ChatAdapter.MsgEntity msg_gift = new ChatAdapter.MsgEntity();
						msg_gift.mAvatar = "";
						msg_gift.mMessage = fromUsername + " 送" + giftnum + "个 " + giftname;
						msg_gift.mMsgType = 1;
						msg_gift.nameLength = fromUsername.length();
						msg_gift.dw = R.drawable.comment_chat_gift4_bg;
						mAdapter.add(msg_gift);
						mAdapter.notifyDataSetChanged();
						mListView.setSelection(mListView.getBottom());

					break;
					}

					case KTVActivity.MSG_ALERT:

						String content2 = data.get("content");
					
						ChatAdapter.MsgEntity msg_alert = new ChatAdapter.MsgEntity();
						msg_alert.mAvatar = "";
						msg_alert.mMessage = content2;
						msg_alert.mMsgType = 1;
						// Alerts have no sender prefix, so nameLength is 0.
						msg_alert.nameLength = 0;
						msg_alert.dw = R.drawable.comment_chat_gift1_bg;
						mAdapter.add(msg_alert);
						mAdapter.notifyDataSetChanged();
						mListView.setSelection(mListView.getBottom());

					break;

				case KTVActivity.MSG_FLY:

					JSONObject textJson = new JSONObject();
					try {
						String msg2 = data.get("msg");
						textJson.put("text", Utils.unescape(msg2));                                              
						textJson.put("R", 200);
						textJson.put("G", 200);
						textJson.put("B", 200);
						// Math.random() is below 1, so posY falls between 800 and 1099.
						textJson.put("posY", 800+(int) (Math.random() * 300));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					textJson.toString();
					break;

				case KTVActivity.MSG_DGG:

					String fromUserid = data.get("fromUserid").split("-")[0];
					String fromUsername = data.get("fromUsername");

					final String songinfo = String.format(getString(R.string.song_format), fromUserid, fromUsername);

					break;

					// Each kickback message adds one heart to the periscope layout.
					case KTVActivity.MSG_KICKBACK:
						periscopeLayout.addHeart();
						break;
				
			default:
				break;

			}

			// Reached from every branch except the early return in the welcome branch.
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives the startshow reply and does nothing with it.
	 */
	private AsyncHttpResponseHandler mNullHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
		}
	};

	/**
	 * Parses the gift catalogue reply into Resources; a JSONException is only printed.
	 */
	private AsyncHttpResponseHandler mGiftListHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			try {
				Resources.InitGift(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Registered with mConn.client() before connecting; each method repackages its arguments into
	 * a HashMap and posts it to msgHandler, or finishes the activity on the UI thread.
	 */
	private Object mConnHandler = new Object() {
		public void kickbackResult(String cmd) { 
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("name", cmd);
			msgHandler.obtainMessage(KTVActivity.MSG_KICKBACK, data).sendToTarget();
		}

		// Reads the "userinfo" and "car" objects from the JSON reply; gender and birth are always
		// sent as "1" and "0".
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
			data.put("gender", "1");
			data.put("birth", "0");
			data.put("carid", ApiHandler.parseString(car, "giftid"));
			data.put("carname", ApiHandler.parseString(car, "giftname"));
			data.put("carimg", ApiHandler.parseString(car, "giftimage"));
			data.put("carstatus", ApiHandler.parseString(car, "state"));

			msgHandler.obtainMessage(KTVActivity.MSG_WELCOME, data).sendToTarget();
		}

		// The message goes to msgHandler, whose switch has no MSG_BYE case and so takes the
		// default branch.
		public void bye(String userid, String usernumber) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("userid", userid);
			data.put("usernumber", usernumber);
			msgHandler.obtainMessage(KTVActivity.MSG_BYE, data).sendToTarget();
		}

		public void sendGiftFail(String r) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("r", r);							
			msgHandler.obtainMessage(KTVActivity.MSG_GIFT_FAIL, data).sendToTarget();
		}

		// Fields are separated by a comma followed by a literal '|', so "amy,|42" splits into
		// "amy" and "42"; fewer than two fields drops the update, and msgHandler has no case for
		// MSG_HBF or MSG_HBQ.
		public void userInfoUpdate(String cmd, String info) {
			if (cmd.equals("HBF")) {
				String[] tmp = info.split(",\\|");
				if (tmp.length < 2) {
					return;
				}
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("who", tmp[0]);
				data.put("hbid", tmp[1]);
				msgHandler.obtainMessage(KTVActivity.MSG_HBF, data).sendToTarget();

			} else if (cmd.equals("HBQ")) {
				String[] tmp = info.split(",\\|");
				if (tmp.length < 2) {
					return;
				}
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("who", tmp[0]);
				data.put("money", tmp[1]);
				msgHandler.obtainMessage(KTVActivity.MSG_HBQ, data).sendToTarget();
			}
		}

		// The first three characters of the first field are the command and the rest is an id; for
		// example "SGG17" gives "SGG" and "17", and a first field shorter than three characters
		// ends the method.
		public void sendGiftResult(String r) {
			String[] arr = r.split(",\\|");
			if (arr[0].length() < 3) {
				return;
			}
			String command = arr[0].substring(0, 3);
			String id = arr[0].substring(3);
			HashMap<String, String> data;
			String msg, giftimg, giftid, giftnum, toUserid, toUsername, fromUserid, fromUsername, giftcate, giftflash;
			// SFM, SAN and FLY all post their second field as MSG_FLY text.
			if (command.equals("SFM")) {
				if (arr.length < 2) {
					return;
				}
				msg = arr[1];
				data = new HashMap<String, String>();
				data.put("msg", msg);
				msgHandler.obtainMessage(KTVActivity.MSG_FLY, data).sendToTarget();

			} else if (command.equals("SAN")) {
				if (arr.length < 2) {
					return;
				}
				msg = arr[1];
				data = new HashMap<String, String>();
				data.put("msg", msg);
				msgHandler.obtainMessage(KTVActivity.MSG_FLY, data).sendToTarget();

			} else if (command.equals("SKK")) {


			} else if (command.equals("DGG")) {
				// DGG needs at least seven fields because the sender sits in fields 5 and 6.
				if (arr.length < 7) {
					return;
				}
				fromUserid = arr[5];
				fromUsername = arr[6];
				data = new HashMap<String, String>();
				data.put("fromUserid", fromUserid);
				data.put("fromUsername", fromUsername);
				msgHandler.obtainMessage(KTVActivity.MSG_DGG, data).sendToTarget();
			} else if (command.equals("END")) {
			} else if (command.equals("FLY")) {
				if (arr.length < 2) {
					return;
				}
				data = new HashMap<String, String>();
				msg = arr[1];
				data.put("msg", msg);
				msgHandler.obtainMessage(KTVActivity.MSG_FLY, data).sendToTarget();

			} else if (command.equals("SGG")) {
				// 0 action
				// 1 giftimage
				// 2 giftnum
				// 3 toUserid
				// 4 toUsername
				// 5 fromUserid
				// 6 fromUsername
				// 8 giftid
				// 9 giftflash
				// 10 giftcate
				if (arr.length < 11) {
					return;
				}
				giftnum = arr[2];
				giftimg = arr[1];
				giftid = arr[8];
				toUserid = arr[3];
				toUsername = arr[4];
				fromUserid = arr[5];
				fromUsername = arr[6];
				giftcate = arr[10];
				giftflash = arr[9];

				data = new HashMap<String, String>();
				data.put("giftid", String.valueOf(giftid));
				data.put("giftnum", String.valueOf(giftnum));
				data.put("toUserid", toUserid);
				data.put("toUsername", toUsername);
				data.put("fromUserid", fromUserid);
				data.put("fromUsername", fromUsername);
				data.put("giftimg", giftimg);
				data.put("giftcate", giftcate);
				data.put("giftflash", giftflash);
				msgHandler.obtainMessage(KTVActivity.MSG_GIFT, data).sendToTarget();

			} else {

			}
		}

		// At least three fields are needed; the text puts the third field before the second, so
		// "ANN1,|hi,|bob" gives "bob:hi".
		public void announce(String r) {
			String[] arr = r.split(",\\|");
			if (arr.length < 3 || arr[0].length() < 3) {
				return;
			}
			String command = arr[0].substring(0, 3);
			String getid = arr[0].substring(3);
			String msg = arr[2] + ":" + arr[1];

			HashMap<String, String> data = new HashMap<String, String>();
			data.put("msg", msg);
			msgHandler.obtainMessage(KTVActivity.MSG_FLY, data).sendToTarget();
		}

		public void infoAlert(String alertContent) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("content", alertContent);
			msgHandler.obtainMessage(KTVActivity.MSG_ALERT, data).sendToTarget();
		}

		public void getMessage(String from, String to, String content) {
			getMessage(from, to, content, null);
		}

		// Both sender and target are "id-name"; a name that contains a dash keeps only the part up
		// to that dash, and a target of "ALL" becomes id "0" with the allpeople string.
		public void getMessage(String from, String to, String content, Object fontObj) {
			HashMap<String, String> data = new HashMap<String, String>();
			String[] fromArr = from.split("-");
			String[] toArr = to.split("-");
			if (fromArr.length < 2 || (!to.equals("ALL") && toArr.length < 2)) {
				return;
			}

			data.put("fromid", fromArr[0]);
			data.put("fromname", fromArr[1]);
			if(to.equals("ALL"))
			{
				data.put("toid", "0");
				data.put("toname", getString(R.string.allpeople));
			}
			else
			{
				data.put("toid", toArr[0]);
				data.put("toname", toArr[1]);
			}
			data.put("content", content);
			msgHandler.obtainMessage(KTVActivity.MSG_PUBLIC, data).sendToTarget();
		}
		

		public void getPrivateMessage(String from, String content) {
			getPrivateMessage(from, content, null);
		}

		// Drops the message when the sender has no "id-name" form, as in the public case.
		public void getPrivateMessage(String from, String content, Object fontObj) {
			String[] fromArr = from.split("-");
			if (fromArr.length < 2) {
				return;
			}
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("fromid", fromArr[0]);
			data.put("fromname", fromArr[1]);
			data.put("content", content);
			msgHandler.obtainMessage(KTVActivity.MSG_PRIVATE, data).sendToTarget();
		}

		public void switchChat() {
		}
		
		// Shows the toast and then finishes the activity on the UI thread, because this call comes
		// from the connection; blockIP below does the same.
		public void kickOut() {
			runOnUiThread(new Runnable() {
				public void run() {
					showToast("您已经被踢出房间");
					finish();
				}
			});
		}
		
		public void blockIP() {
			runOnUiThread(new Runnable() {
				public void run() {
					showToast("您已经被踢出房间");
					finish();
				}
			});
		}
	};


}
