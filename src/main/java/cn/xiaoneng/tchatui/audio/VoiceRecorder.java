/*
 * Drives hold-to-talk voice recording on a chat button: a shared instance attaches a touch
 * listener that starts an AudioRecorder on press and stops it on release or cancel. While state is
 * STATE_START, a background loop ticks every 100 ms and posts numbered messages to a Handler,
 * which updates images, shows or hides the recording dialog and, on message 0, stops the recorder
 * and decides whether to send. Sliding more than 100 pixels above the press point discards the
 * clip, clips under one second show a short tip instead, and longer ones are sent as a
 * VoiceMessage capped at 60 seconds. init must run before any touch so context, button and
 * targetId are set.
 */
package cn.xiaoneng.tchatui.audio;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.core.message.VoiceMessage;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.tchatui.chatlistener.ChatListener;

import java.io.File;

public class VoiceRecorder {

	Context context;
	private TextView tipView;
	private TextView cancelView;
	private TextView shortTipView;
	private Dialog dialog;// 语音界面对象
	private Button button;

	/**
	 * Lazily created by getInstance; every caller shares its recorder, dialog and state.
	 */
	private static VoiceRecorder instance;
	/**
	 * Only STATE_IDLE and STATE_START are ever assigned here; the polling loop runs while this is
	 * STATE_START.
	 */
	public int state = 0;
	private AudioRecorder recorder;
	private File recordFile;
	private String filePath = null;
    private Thread recordThread;
    private float duration = 0;
    public long startTime = 0;
    private float downY, moveY; // 按下、抬起的Y轴坐标
    private int errorState = 0;  // 0: 没有错误    1: 权限错误
    private String targetId = null;
    /**
     * Set only by ACTION_CANCEL; when true, a clip of one second or more is dropped after the
     * dialog closes.
     */
    private boolean cancelled = false;
    private String hintText = null;
    private String releaseHint = null;
    private String slideHint = null;
    
	/**
	 * Countdown images for the last ten seconds, indexed by the level from handler case 2: index 0
	 * is used at 50 s and index 9 at 59 s.
	 */
	private int[] levelImages = new int[] {
			AppResources.DrawableRes.ll9, AppResources.DrawableRes.ll8, AppResources.DrawableRes.ll7, 
			AppResources.DrawableRes.ll6, AppResources.DrawableRes.ll5, AppResources.DrawableRes.ll4, 
			AppResources.DrawableRes.ll3, AppResources.DrawableRes.ll2, AppResources.DrawableRes.ll1, 
			AppResources.DrawableRes.ll0 };
	private final int STATE_IDLE = 0;
	private final int STATE_START = 1;
	private final int STATE_DRAG = 2;
	private final int STATE_CANCEL = 3;
	private final int STATE_FINISH = 4;
	private final int STATE_ERROR = 5;

	public static VoiceRecorder getInstance() {
		if (instance == null) {
			instance = new VoiceRecorder();
		}
		return instance;
	}

	/**
	 * 初始化按钮
	 */
	public void init(final Context context, Button bt, String targetId) {
		this.targetId = targetId;
		button = bt;
		this.context = context;
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelled = false;
					// Restarting tickCount lets the loop run its one-time file check on the second
					// tick of this new recording.
					tickCount = 0;
					ChatListener.getInstance().chatListener.onNotityStopVoice();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss(); 
						button.setText(context.getResources().getString(
								AppResources.StringRes.xn_sdk_presstalk));
						button.setBackgroundResource(
								AppResources.DrawableRes.record1);
					}
					errorState = 0;
					// A press while a recording is still in STATE_START starts nothing, so only
					// one AudioRecorder runs at a time.
					if (state != STATE_START) {
						try {
							createDialog(); 							
							String audioFileName = System.currentTimeMillis() + "as";
							recorder = new AudioRecorder(audioFileName);
							state = STATE_START;
							duration = 0;
							// A null or blank path means the recorder could not start, so state
							// returns to idle and the dialog is torn down before any thread
							// starts.
							filePath = recorder.start();
							if (filePath == null || filePath.trim().length() == 0) {
								Logger.error("start record failed!");
								button.setText(context.getResources().getString(AppResources.StringRes.xn_sdk_presstalk));
								state = STATE_IDLE;
								stopRecording();
								return true;
							}
							recordFile = new File(filePath);
							// recordFile must be set first, because the loop checks it on its
							// second tick.
							startRecording(context);
							downY = event.getY(); // down时更新Y
						} catch (Exception e) {
							errorState = 1;
							stopRecording();
							Toast.makeText(context,
									context.getResources().getString(AppResources.StringRes.xn_toast_authority),
									Toast.LENGTH_SHORT).show(); 
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					cancelled = false;
					if (errorState == 0) {
						moveY = event.getY();
						// Y grows downward, so a press at 500 moved to 380 gives 120, above 100,
						// and the release hint replaces the slide hint.
						if ((downY - moveY) > 100) {
							tipView.setVisibility(View.GONE);
							cancelView.setText(releaseHint);
							cancelView.setVisibility(View.VISIBLE);
						} else if (downY - moveY <= 100) { // 手指重新向上靠近
							cancelView.setVisibility(View.GONE);
							tipView.setText(slideHint);
							tipView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					cancelled = false;
					if (errorState == 0) {
						moveY = event.getY(); // 抬起时更新moveY
					}
					// Stopping and the send decision happen in handler case 0, which reads the
					// moveY just stored.
					if (handler != null)
						handler.sendEmptyMessage(0); 
					button.setText(context.getResources().getString(AppResources.StringRes.xn_sdk_presstalk));
					button.setBackgroundResource(AppResources.DrawableRes.record1);
					break;
				case MotionEvent.ACTION_CANCEL:
					cancelled = true;
					if (errorState == 0) {
						moveY = event.getY(); // 取消时更新moveY
					}
					if (handler != null)
						handler.sendEmptyMessage(0);
					button.setText(context.getResources().getString(AppResources.StringRes.xn_sdk_presstalk));
					button.setBackgroundResource(AppResources.DrawableRes.record1);
					break;
				// Any other action stops the recorder and closes the dialog directly, bypassing
				// the send path.
				default:
					cancelled = false;
					stopRecording();
				}
				return true;
			}
		});
	}

	/**
	 * Exceptions from recorder.stop are swallowed, so a recorder that never started does not break
	 * the touch handler.
	 */
	private void stopRecording() {
		if(dialog.isShowing()) {
			dialog.dismiss();
			button.setText(context.getResources().getString(AppResources.StringRes.xn_sdk_presstalk));
			button.setBackgroundResource(AppResources.DrawableRes.record1);
		}
		try {
			recorder.stop();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Builds a new untitled full-screen dialog on every press and caches the three text views and
	 * the two hints used by the move handler and image updates; handler case 3 shows it later.
	 */
	void createDialog() {
		dialog = new Dialog(context, AppResources.StyleRes.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示Title区域
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		dialog.setContentView(AppResources.LayoutRes.xn_dialog_myvioce);// 语音布局界面
		tipView = (TextView) dialog.findViewById(AppResources.IdRes.dialog_img);
		cancelView = (TextView) dialog.findViewById(AppResources.IdRes.dialog_img2);
		shortTipView = (TextView) dialog.findViewById(AppResources.IdRes.dialog_img3); 
		releaseHint = context.getResources().getString(AppResources.StringRes.xn_releasetotalk);
		slideHint = context.getResources().getString(AppResources.StringRes.xn_fingerslip_totalk);
		dialog.setCanceledOnTouchOutside(false); // 不可触碰空白区域消失
		dialog.setCancelable(false); // 不可点击返回键消失
	}

	void showDialog() {
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}

	/**
	 * Maps amplitude to seven images, sy7 for quiet through sy1 above 20000; an amplitude of 10 or
	 * less, or exactly on a boundary such as 1000, leaves the image unchanged.
	 */
	void updateVolumeImage() {
		double volume = recorder.getAmplitude();
		Logger.debug("振幅展示", "setDialogImage=" + volume);
		tipView.setText(slideHint);
		if (volume > 10 && volume < 1000)
			tipView.setBackgroundResource(AppResources.DrawableRes.sy7);
		else if (volume > 1000 && volume < 3200)
			tipView.setBackgroundResource(AppResources.DrawableRes.sy6);
		else if (volume > 3200 && volume < 5000)
			tipView.setBackgroundResource(AppResources.DrawableRes.sy5);
		else if (volume > 5000 && volume < 8000)
			tipView.setBackgroundResource(AppResources.DrawableRes.sy4);
		else if (volume > 8000 && volume < 14000)
			tipView.setBackgroundResource(AppResources.DrawableRes.sy3);
		else if (volume > 14000 && volume < 20000)
			tipView.setBackgroundResource(AppResources.DrawableRes.sy2);
		else if (volume > 20000)
			tipView.setBackgroundResource(AppResources.DrawableRes.sy1);
	}

	/**
	 * Message codes: 0 stop and maybe send, 1 volume image, 2 countdown image, 3 show the dialog
	 * once the file has data, 4 close the dialog after the loop ends, 5 permission toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 停止录音
				// The state check turns a second stop message, such as the 60 s limit followed by
				// a release, into a button reset only.
				if (state == STATE_START) {
					state = STATE_IDLE;
					duration = recorder.stop();
					// Clearing recordThread lets the next press create a fresh Thread.
					stopThread();
					// If the finger ended more than 100 pixels up, nothing is sent and message 4
					// closes the dialog.
					if (downY - moveY <= 100) { // 没有取消,发送消息
						// Under one second the dialog stays up with the short tip until the loop's
						// message 4 closes it.
						if (duration < 1f) {
							tipView.setVisibility(View.GONE);
							shortTipView.setVisibility(View.VISIBLE);
							state = STATE_IDLE; 
							return;
						} else if (duration >= 1f) {
							if (dialog.isShowing())
								dialog.dismiss(); 
							if (cancelled) {
								return;
							}
							if (!recordFile.exists() || recordFile.length() == 0) {
								return;
							}
							VoiceMessage voice = new VoiceMessage();
							voice.name = filePath;
							// Rounds to the nearest second and caps at 60: 1.4 s gives 1, 1.5 s
							// gives 2, 60.3 s gives 60.
							int sec = (int)(duration + 0.5f);
							voice.count = sec <= 60 ? sec : 60;
							MessageSender.getInstance().setStatusListener(targetId, voice);
						}
					}
				}
				button.setText(context.getResources().getString(AppResources.StringRes.xn_sdk_presstalk));
				button.setBackgroundResource(AppResources.DrawableRes.record1);
				break;
			case 1: // 正在录音
				updateVolumeImage(); 
				break;
			case 2:
				// level is step minus 50, clamped to 0..9; at 53.7 s, step is 53 and level is 3.
				// lastLevel keeps the same image from being set again on every tick.
				int step = (int)getElapsedSeconds();
				int level = 10 - (60 - step);
				if(level < 0) level = 0;
				if(level > 9) level = 9;
				if(lastLevel != level) {
					lastLevel = level;
					tipView.setText(slideHint);
					tipView.setBackgroundResource(levelImages[level]);
				}
				break;
			case 3:
				// The release-to-stop text appears only after the loop has found data in the file.
				button.setText(context.getResources().getString(AppResources.StringRes.xn_sdk_loosestop));
				button.setBackgroundResource(AppResources.DrawableRes.record2);
				showDialog();
				break;
			case 4:
				if (dialog.isShowing())
					dialog.dismiss();
				break;
			case 5:
				Toast.makeText(context,
						context.getResources().getString(AppResources.StringRes.xn_toast_authority), 
						Toast.LENGTH_SHORT).show(); 
				break;
			}
		}
	};

	/**
	 * tickCount counts loop ticks for the current recording; lastLevel is the last countdown index
	 * shown, -1 meaning none yet.
	 */
	private int tickCount = 0;
	int lastLevel = -1;
	
	private Runnable recordRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				startTime = System.currentTimeMillis();
				// Each tick posts one message by elapsed time: under 50 s the volume image, 50 to
				// 60 s the countdown, and at 60 s or after startTime is cleared (elapsed -1) a
				// stop.
				while(state == STATE_START) {
					float seconds = getElapsedSeconds();
					if(seconds < 50) {
						handler.sendEmptyMessage(1);
					} else if(seconds >= 50 && seconds < 60) {
						handler.sendEmptyMessage(2);
					} else if(seconds >= 60 || seconds < 0) {
						handler.sendEmptyMessage(0);
					}
					
					tickCount++;
					// On the second tick, about 100 ms in, a missing or empty file triggers the
					// permission toast; otherwise the dialog is shown.
					if(tickCount == 2) {
						if (!recordFile.exists() || recordFile.length() == 0) {
							handler.sendEmptyMessage(5);
						} else {
							handler.sendEmptyMessage(3);
						}
					}
					Thread.sleep(100);
				}
				
				// The 350 ms pause keeps the short-recording tip visible before the dialog closes.
				Thread.sleep(350);
				handler.sendEmptyMessage(4);
			} catch (Exception e) {
				Logger.error(e.toString());
			}
		}
	};

	void startRecording(Context context) {
		this.context = context;
		// A Thread can be started only once; stopThread clears the field so each recording gets a
		// new Thread here.
		if (recordThread == null) {
			recordThread = new Thread(recordRunnable);
		}
		recordThread.start();
	}

	void stopThread() {
		startTime = 0;
		recordThread = null;
	}
	
	/**
	 * Returns -1 before the loop sets startTime or after stopThread clears it; otherwise 2500 ms
	 * elapsed gives 2.5.
	 */
	private float getElapsedSeconds() {
		if(startTime <= 0) return -1;
		return (System.currentTimeMillis() - startTime)/1000f;
	}
}
