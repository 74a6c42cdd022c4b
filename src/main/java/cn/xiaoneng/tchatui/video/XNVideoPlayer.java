/*
 * Plays a video full screen from a local file, downloading it first when the file is absent or
 * empty. onCreate reads the "videourl" and "localpath" extras and sets up the views. It then
 * either plays the local file at once or starts a VideoDownloadTask whose callback plays the
 * downloaded file. The shouldResume flag is set once playback has started, and it lets onResume
 * restart a video that is not playing. A playback error deletes the local file, and a tap on the
 * video or its container stops playback and closes the activity.
 */
package cn.xiaoneng.tchatui.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cn.xiaoneng.AppResources;

import java.io.File;

public class XNVideoPlayer extends Activity implements View.OnClickListener {

	private RelativeLayout videoContainer;

	private VideoView videoView;

	private String videoUrl;

	private String localPath;

	private boolean shouldResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutRes.xn_videoplayer);

		// Missing extras default to empty strings, but getExtras itself must not be null.
		videoUrl = getIntent().getExtras().getString("videourl", "");
		localPath = getIntent().getExtras().getString("localpath", "");

		initViews();

		if (TextUtils.isEmpty(localPath)) {
			if (!TextUtils.isEmpty(videoUrl)) {
				downloadVideo();
			}
		} else {
			// File.length returns 0 for a missing file as well as an empty one, so both cases fall
			// through to a download when a URL is known.
			File file = new File(localPath);
			if (file.length() == 0) {
				if (!TextUtils.isEmpty(videoUrl)) {
					downloadVideo();
				}
			} else {
				shouldResume = true;
				play();
			}
		}

	}

	private void downloadVideo() {
		// The callback ignores a null path and leaves the player blank. Otherwise it plays the
		// saved file and arms onResume.
		VideoDownloadTask vdt = new VideoDownloadTask(XNVideoPlayer.this,
				localPath, new VideoDownloadTask.DownloadCallback() {
					@Override
					public void onDownloaded(String path) {
						if (path == null) {
							return;
						}
						videoView.setVideoPath(path);
						videoView.start();
						videoView.requestFocus();
						shouldResume = true;
					}
				});
		vdt.execute(new String[] { videoUrl });
	}

	private void initViews() {
		videoContainer = (RelativeLayout) findViewById(AppResources.IdRes.videoplay_layout);
		videoView = (VideoView) findViewById(AppResources.IdRes.videoplayer);

		videoContainer.setOnClickListener(this);
		videoView.setOnClickListener(this);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Looping keeps the clip repeating until the user taps to close.
				mp.setLooping(true);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (localPath != null && !localPath.isEmpty()) {
					File file = new File(localPath);
					if (file.exists())
						file.delete();
				}
				// Returning false lets VideoView go on with its own error handling after the file
				// is removed.
				return false;
			}
		});

		int screenWidth = getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) videoView
				.getLayoutParams();
		// The height is four thirds of the screen width, so a 1080 px wide screen gives 1440 px.
		// The width is left as the layout sets it.
		rl.height = (screenWidth * 4 / 3);
		videoView.setLayoutParams(rl);
	}

	public Bitmap getFirstImg() {
		// Treats videoUrl as a local file path and reads the frame before deleting the file. It
		// returns null when the file is empty or missing.
		File file = new File(videoUrl);
		if (file.length() != 0) {
			MediaMetadataRetriever media = new MediaMetadataRetriever();
			media.setDataSource(videoUrl);
			Bitmap b = media.getFrameAtTime();
			file.delete();
			return b;
		}
		return null;
	}

	@Override
	// Android activity的生命周期 对象在pause和resume时需要处理些什么
	protected void onResume() {
		super.onResume();

		// shouldResume stays false until playback has started once, so a resume while a download
		// is pending does nothing.
		if (videoView != null && !videoView.isPlaying() && shouldResume) {
			play();
		}
	}

	public void play() {
		File file = new File(localPath);
		videoView.setVideoPath(localPath);
		videoView.start();
		videoView.requestFocus();
	}

	@Override
	public void onClick(View v) {
		videoView.stopPlayback();

		this.finish();
	}
}
