/*
 * Shows a recorded clip for review before it is sent. Each resume reads the clip path from the
 * "path" extra, extracts the first frame with MediaMetadataRetriever as a cover image, and saves
 * it to the static firstImg path. The play button starts the VideoView along with a 100 ms timer
 * whose ticks let progressHandler update the bar and the time text. Tapping the video or pausing
 * the activity resets playback to the cover. Done sends a VideoMessage built from the clip path
 * and cover path and returns 111, while cancel returns 222.
 */
package cn.xiaoneng.tchatui.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.core.message.VideoMessage;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.image.ImageUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPreviewActivity extends Activity implements View.OnClickListener {
    private VideoView videoView;
    private ImageView imageView;
    private Button doneButton;
    private Button cancelButton;
    private Button playButton;
    private String videoPath;
    private File recordFile;
    /**
     * Static, so it outlives this instance; a later preview with no firstFrame yet tries to decode
     * the cover saved by an earlier one.
     */
    public static String firstImg;
    private Bitmap firstFrame;
    private TextView countDownText;
    private ProgressBar progressBar;
    private Timer progressTimer;
    private int currentSeconds;
    private int totalSeconds;
    private RelativeLayout bottomRoot;

    private void bindViews() {
        videoView = (VideoView) findViewById(AppResources.IdRes.videoView_show);
        imageView = (ImageView) findViewById(AppResources.IdRes.imageView_show);
        doneButton = (Button) findViewById(AppResources.IdRes.button_done);
        cancelButton = (Button) findViewById(AppResources.IdRes.button_cancel);
        bottomRoot = (RelativeLayout) findViewById(AppResources.IdRes.rl_bottom_root);
        playButton = (Button) findViewById(AppResources.IdRes.button_play);
        countDownText = (TextView) findViewById(AppResources.IdRes.textView_count_down);
        progressBar = (ProgressBar) findViewById(AppResources.IdRes.progressBar_loading);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_video_attestation_upload);
        bindViews();
        initView();
    }

    public void initView() {
        doneButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        videoView.setOnClickListener(this);
        countDownText.setText("00:00");
        int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams params0 = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        params0.height = width * 4 / 3;
        videoView.setLayoutParams(params0);
        // The same params object is applied to both views, so the cover sits over the video at the
        // same size.
        imageView.setLayoutParams(params0);

        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) bottomRoot.getLayoutParams();
        params1.height = width / 3 * 2;
        bottomRoot.setLayoutParams(params1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    public void initData() {
        imageView.setVisibility(View.VISIBLE);
        try {
            // firstFrame is still null on the first resume, so the saved cover path is tried
            // before the current clip is read below.
            if (firstFrame != null) {
                imageView.setImageBitmap(firstFrame);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(firstImg);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The path is re-read on every resume, together with the frame extraction below.
            videoPath = intent.getExtras().getString("path", "");
            recordFile = new File(videoPath);
        }
        // File.length() returns 0 for a missing or empty file, so no frame is extracted in that
        // case.
        if(recordFile.length()!=0){
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(videoPath);
            firstFrame = media.getFrameAtTime();
            imageView.setImageBitmap(firstFrame);
            try {
                // The file name comes from the current time in milliseconds plus "v.jpg", so each
                // resume that reaches this line saves a new cover file.
                firstImg = ImageUtils.saveBitmap(firstFrame, System.currentTimeMillis()+"v.jpg");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startPlayback() {
        countDownText.setText("00:00");
        progressBar.setProgress(0);
        videoView.setVideoPath(videoPath);
        videoView.start();
        videoView.requestFocus();
        // Shows the play button again when the clip ends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (!videoView.isPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        });
        currentSeconds = 0;
        // Cancels any previous timer so that repeated plays do not stack timers posting message
        // 110.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            public void run() {
                progressHandler.sendEmptyMessage(110);
            }
        }, 0L, 100L);
    }

    private void pausePlayback() {
        countDownText.setText("00:00");
        progressBar.setProgress(0);
        // Setting the path again reloads the source, so the next play starts from the beginning.
        videoView.setVideoPath(videoPath);
        playButton.setVisibility(View.VISIBLE);
        currentSeconds = 0;
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.button_done) {
            VideoMessage msg=new VideoMessage();
            msg.code=videoPath;
            msg.message = firstImg;
            // Passes the clip path and cover path to MessageSender for the current chat session.
            MessageSender.getInstance().setServiceListener(ChatManager.getInstance().getCurrentSessionId(), msg);
            // Result 111 makes RecordVideoActivity close as well.
            this.setResult(111);
            finish();
        } else if (v.getId() == AppResources.IdRes.button_play) {
            playButton.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            startPlayback();
        } else if (v.getId() == AppResources.IdRes.button_cancel) {
            // Result 222 returns to the recorder, which stays open.
            this.setResult(222);
            finish();
        } else if (v.getId() == AppResources.IdRes.videoView_show) {
            pausePlayback();
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing resets playback, so coming back shows the cover and the play button.
        pausePlayback();
    }

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 110) {
                // Rounds up for display. A duration of 4300 ms gives 5, and a position of 0 gives
                // 1 (so the counter starts at "00:01"), while 2600 gives 4.
                totalSeconds = (videoView.getDuration() + 1000) / 1000;
                currentSeconds = (videoView.getCurrentPosition() + 1500) / 1000;
                progressBar.setMax(videoView.getDuration());
                progressBar.setProgress(videoView.getCurrentPosition());
                if (currentSeconds < 10) {
                    countDownText.setText("00:0" + currentSeconds);
                } else {
                    countDownText.setText("00:" + currentSeconds);
                }
                // Before the video is prepared, getDuration does not give a positive value and
                // totalSeconds is 0, so this end check waits until playback has really finished
                // before filling the bar and stopping the timer.
                if (!videoView.isPlaying() && totalSeconds > 0) {
                    progressBar.setProgress(videoView.getDuration());
                    if(progressTimer != null)
                    	progressTimer.cancel();
                }
            }
        }
    };
}
