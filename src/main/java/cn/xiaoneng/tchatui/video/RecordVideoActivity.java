/*
 * Records a video while the shoot button is held, using MovieRecorderView for capture. Touch
 * events on the button drive the flow. A press starts a session and installs a record callback.
 * Sliding up past cancelDistance swaps the hint text into the cancel state. A release either
 * discards the file and restarts recording through resetRecording, or, once enough time has
 * passed, posts message 101 so countHandler opens VideoPreviewActivity. Recorder progress is
 * posted as message 100 to update the elapsed-time text, and the preview's result codes 111 and
 * 222 are passed back to this screen's caller.
 */
package cn.xiaoneng.tchatui.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.AppResources;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordVideoActivity extends Activity implements MovieRecorderView.RecordListener {
  private MovieRecorderView recorder;
  private Button shootButton;
  private ProgressBar loadingProgress;
  private TextView countDownText;
  private TextView releaseToCancelText;
  private TextView upToCancelText;
  private int elapsedSeconds = 0;
  private boolean inCancelZone = false;
  private Timer progressTimer;
  private int progressCount;
  private float pressStartY;
  /**
   * Distance in pixels the finger must travel upward from its press point before the gesture
   * counts as a cancel.
   */
  private int cancelDistance = 100;
  /**
   * True while no press session is active; resetRecording only clears the progress timer when this
   * is false.
   */
  private boolean stopped = true;
  private RelativeLayout bottomRoot;
  /**
   * Seconds; countHandler changes its time formatting once elapsedSeconds reaches this value.
   */
  public static final int timeMax = 8;
  /**
   * A release saves the clip only when recorder.getTimeCount() is strictly greater than this
   * value.
   */
  public static final int timeMin = 2;
  /**
   * Time of the last quick-tap reset, used to merge taps that arrive within 500 ms of each other.
   */
  private long lastStopTime;
  private long pressDownTime;
  private long pressUpTime;
  private long tapTime;
  /**
   * Set on each press and cleared by the recorder's onRecordStopped callback; the tap and
   * too-short branches reset only while it is set.
   */
  private boolean recordingStarted;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(AppResources.LayoutRes.activity_record_video);
    initView();
    // Low space only produces a warning toast; recording still goes ahead.
    checkStorage();
  }

  private void checkStorage() {
    // Created with new rather than started as an activity, only so checkFreeSpace can be called;
    // that method reads StatFs and needs no activity state.
    XNVideoConfig activity = new XNVideoConfig();
    boolean isSpaceOk = activity.checkFreeSpace();
    if (!isSpaceOk) {
    Toast.makeText(this,getResources().getString(AppResources.StringRes.xnchatui_vedio_tip_1),Toast.LENGTH_SHORT).show();
  }
  }

  public void initView() {
    recorder = (MovieRecorderView) findViewById(AppResources.IdRes.movieRecorderView);
    recorder.setRecordListener(this);
    shootButton = (Button) findViewById(AppResources.IdRes.button_shoot);
    bottomRoot = (RelativeLayout) findViewById(AppResources.IdRes.rl_bottom_root);
    loadingProgress = (ProgressBar) findViewById(AppResources.IdRes.progressBar_loading);
    countDownText = (TextView) findViewById(AppResources.IdRes.textView_count_down);
    countDownText.setText("00:00");
    upToCancelText = (TextView) findViewById(AppResources.IdRes.textView_up_to_cancel);
    releaseToCancelText = (TextView) findViewById(AppResources.IdRes.textView_release_to_cancel);

    int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    FrameLayout.LayoutParams params0 = (FrameLayout.LayoutParams) recorder.getLayoutParams();
    // Makes the preview 4:3 in portrait, for example width 1080 gives height 1440.
    params0.height = width * 4 / 3;
    recorder.setLayoutParams(params0);

    FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) bottomRoot.getLayoutParams();
    // Integer division runs first, so width 1000 gives 333 * 2 = 666 rather than 667.
    params1.height = width / 3 * 2;
    bottomRoot.setLayoutParams(params1);

    // Shown when a hold is too short; ThrottledToast keeps it from repeating more than once every
    // 2 s.
    final ThrottledToast toast = new ThrottledToast(this,getResources().getString(AppResources.StringRes.xnchatui_vedio_tip_2));
    shootButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          //开始录制
          pressDownTime = System.currentTimeMillis();
          upToCancelText.setVisibility(View.VISIBLE);
          recordingStarted = true;
          stopped = false;
          pressStartY = event.getY();

          // The callback is replaced on every press. onRecordFinished posts the same 101 and 1
          // messages as a long-enough release.
          recorder.setRecordCallback(new MovieRecorderView.RecordCallback() {
            @Override
            public void onRecordFinished() {
              countHandler.sendEmptyMessage(101);
              progressHandler.sendEmptyMessage(1);
            }

            @Override
            public void onRecordStopped() {
              recordingStarted = false;
            }
          });
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          //结束录制（保存录制视频）
          pressUpTime = System.currentTimeMillis();
          upToCancelText.setVisibility(View.GONE);
          releaseToCancelText.setVisibility(View.GONE);
          // Screen Y decreases upward, so a press at y 600 and a release at y 450 gives 150 > 100,
          // which discards the clip.
          if (pressStartY - event.getY() > cancelDistance) {
            if (!stopped) {
              resetRecording();
            }
          } else if (recorder.getTimeCount() > timeMin) {
            countHandler.sendEmptyMessage(101);
            progressHandler.sendEmptyMessage(1);

          } else if (pressUpTime - pressDownTime > 0 && pressUpTime - pressDownTime < 500) {
            tapTime = System.currentTimeMillis();
            //500毫秒之内连续点击的，视为一次点击
            if (tapTime - lastStopTime >= 500 && recordingStarted) {
              lastStopTime = tapTime;
              resetRecording();
            }
          } else {
            toast.show2();
            if (recordingStarted) {
              resetRecording();
            }
          }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
          //手指上滑，取消录制
          if (pressStartY - event.getY() > cancelDistance) {
            inCancelZone = true;
            // The hint views are only switched when the wrong one is showing, so a stream of move
            // events does not keep resetting visibility.
            if (upToCancelText.getVisibility() == View.VISIBLE) {
              upToCancelText.setVisibility(View.GONE);
              releaseToCancelText.setVisibility(View.VISIBLE);
            }
          } else {
            inCancelZone = false;
            if (upToCancelText.getVisibility() == View.GONE) {
              upToCancelText.setVisibility(View.VISIBLE);
              releaseToCancelText.setVisibility(View.GONE);
            }
          }

        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
          // A gesture the system takes away is treated as a discard.
          resetRecording();
        }
        // Consuming every event keeps the button receiving the whole gesture, from down through
        // move to up.
        return true;
      }
    });

    loadingProgress.setProgress(0);
    // With progressHandler advancing one step per 100 ms tick, the bar fills after 70 ticks, which
    // is 7 s.
    loadingProgress.setMax(70);

    recorder.setOnRecordProgressListener(new MovieRecorderView.RecordProgressListener() {
      @Override
      public void onProgress(int percent, int second) {
        elapsedSeconds = second;
        // The seconds value is posted to countHandler so that the text is set on the thread that
        // created the handler.
        countHandler.sendEmptyMessage(100);
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Every resume restarts a fresh recording once both permissions are granted. Otherwise it only
    // shows a toast and does not request them.
    checkPermissions();
  }

  private void checkPermissions() {
    int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    int permissionAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
    if (permissionCamera == PackageManager.PERMISSION_GRANTED && permissionAudio == PackageManager.PERMISSION_GRANTED) {
      resetRecording();
    } else {
      Toast.makeText(this,getResources().getString(AppResources.StringRes.xnchatui_vedio_permission),Toast.LENGTH_LONG).show();
    }
  }

  private void resetRecording() {
    // Deletes the previous clip before stopping, so a reset never leaves an old file behind.
    if(recorder.getRecordFile()!=null){
      recorder.getRecordFile().delete();
    }
    recorder.stopRecording();
    // Stops and clears the progress bar only when a session was running.
    if(!stopped){
      progressHandler.sendEmptyMessage(1);
    }
    loadingProgress.setProgress(0);
    stopped = true;
    elapsedSeconds = 0;
    countDownText.setText("00:00");
    shootButton.setEnabled(true);
    upToCancelText.setVisibility(View.GONE);
    releaseToCancelText.setVisibility(View.GONE);
    try {
      // Recording starts again at once so the next press captures into a new file; an IOException
      // is only printed.
      recorder.startRecording();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Marks the session stopped so a late message 101 cannot open the preview for a recorder that
    // has been stopped here.
    stopped = true;
    recorder.stopRecording();
  }


  private Handler countHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 100:
          if (elapsedSeconds < timeMax) {
            // For values below timeMax, for example 5 shows "00:05". At timeMax or above one
            // second is subtracted, so 8 shows "00:07" and 11 shows "00:10".
            countDownText.setText("00:0" + elapsedSeconds);
          } else {
            countDownText.setText("00:" + (elapsedSeconds - 1));
          }
          break;
        case 101:
          // Finishing while the finger is still in the cancel zone discards the clip instead of
          // previewing it.
          if (inCancelZone) {
            resetRecording();
          } else {
            stopped = true;
            // Disabling the button blocks new presses until resetRecording enables it again.
            shootButton.setEnabled(false);
            openPreview();
          }
          break;
      }
    }
  };
  Handler progressHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          // One step per timer tick, using post-increment so the first tick shows 0.
          loadingProgress.setProgress(progressCount++);
          break;

        case 1:
          progressCount = 0;
          if(progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
          }
          loadingProgress.setProgress(0);
          break;
      }
    }
  };

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (progressTimer != null) {
      progressTimer.cancel();
      progressTimer = null;
    }
    recorder.stopRecording();
  }

  private void openPreview() {
    // Opens the preview only for a session marked stopped, passing the clip's absolute path under
    // the "path" extra.
    if (stopped) {
      recorder.stopRecording();
      Intent intent = new Intent(RecordVideoActivity.this, VideoPreviewActivity.class);
      intent.putExtra("path", recorder.getRecordFile().getAbsolutePath());
      startActivityForResult(intent, 110);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result 111 means the clip was sent, so this screen returns 111 and closes. Result 222 sets
    // the result but keeps this screen open, and onResume then starts a new recording.
    if (requestCode == 110 && resultCode == 111) {
      setResult(111);
      finish();
    } else if (requestCode == 110 && resultCode == 222) {
      setResult(222);
    }
  }

  @Override
  public void onstart() {
    if (progressTimer != null) {
      progressTimer.cancel();
    }
    // Any earlier timer is cancelled first so that only one timer posts message 0 every 100 ms.
    progressTimer = new Timer();
    progressTimer.schedule(new TimerTask() {
      public void run() {
        progressHandler.sendEmptyMessage(0);
      }
    }, 0L, 100L);
  }

  /**
   * Wraps one centred toast and shows it at most once per 2 s.
   */
  public class ThrottledToast {
    private Toast toast;

    private long lastShownTime;
    private long currentTime;

    public ThrottledToast(Context context, String messageText) {
      toast = Toast.makeText(context, messageText, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public void show2() {
      currentTime = System.currentTimeMillis();
      // lastShownTime starts at 0, so the first call shows. Calls at 5000 and 6500 ms would show
      // only the first, because 1500 < 2000.
      if (currentTime - lastShownTime >= 2000) {
        toast.show();
        lastShownTime = currentTime;
      }
    }
  }
}
