package cn.xiaoneng.tchatui.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceView;

import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera preview that records what it shows, with sound, into an mp4 under the SDK's video
 * folder. A recording counts its seconds and ends by itself at RecordVideoActivity.timeMax.
 */
public class MovieRecorderView extends SurfaceView {

	public interface RecordListener {
		void onstart();
	}

	public interface RecordCallback {
		/** The recording reached the longest time and was stopped. */
		void onRecordFinished();

		/** A running recording was stopped. */
		void onRecordStopped();
	}

	public interface RecordProgressListener {
		void onProgress(int percent, int second);
	}

	private Camera camera;
	private MediaRecorder mediaRecorder;
	private Timer timer;
	private File recordFile;
	private volatile int timeCount;

	private RecordListener recordListener;
	private RecordCallback recordCallback;
	private RecordProgressListener progressListener;

	public MovieRecorderView(Context context) {
		super(context);
	}

	public MovieRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRecordListener(RecordListener listener) {
		this.recordListener = listener;
	}

	public void setRecordCallback(RecordCallback callback) {
		this.recordCallback = callback;
	}

	public void setOnRecordProgressListener(RecordProgressListener listener) {
		this.progressListener = listener;
	}

	/** Seconds recorded so far by the current (or last) recording. */
	public int getTimeCount() {
		return timeCount;
	}

	/** The file of the current (or last) recording, kept after it stopped. */
	public File getRecordFile() {
		return recordFile;
	}

	public void startRecording() throws IOException {
		// storageDir is joined directly with "video/", so it has to end with a separator.
		File dir = new File(AppConfig.storageDir + "video/");
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		// Named from the start time in milliseconds followed by "record.mp4".
		recordFile = new File(dir, System.currentTimeMillis() + "record.mp4");
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
			// The camera must be unlocked before MediaRecorder.setCamera can use it; release()
			// locks it back.
			camera.unlock();

			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(camera);
			// MediaRecorder needs the sources before the output format, and the encoders, size and
			// file after it, all before prepare().
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setVideoSize(640, 480);
			mediaRecorder.setOrientationHint(90);
			mediaRecorder.setPreviewDisplay(getHolder().getSurface());
			mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (RuntimeException e) {
			// Camera.open and the recorder report a missing or busy device this way.
			release();
			// Every start failure reaches the caller as an IOException, with camera and recorder
			// already released.
			throw new IOException(e);
		} catch (IOException e) {
			release();
			throw e;
		}

		// Counting starts only once recording runs; the first tick comes one second later.
		timeCount = 0;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer thread, so the listeners are called off the UI thread.
				timeCount++;
				if (progressListener != null) {
					// Percent of timeMax: with timeMax 10, the third tick reports 30 and 3.
					progressListener.onProgress(timeCount * 100 / RecordVideoActivity.timeMax, timeCount);
				}
				if (timeCount >= RecordVideoActivity.timeMax) {
					// At the limit, stopRecording fires onRecordStopped first, and
					// onRecordFinished follows it.
					stopRecording();
					if (recordCallback != null) {
						recordCallback.onRecordFinished();
					}
				}
			}
		}, 1000, 1000);
		if (recordListener != null) {
			recordListener.onstart();
		}
	}

	/** Stops a running recording (the file stays); does nothing when none runs. */
	public synchronized void stopRecording() {
		// Cancelled first so that no further tick fires.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (mediaRecorder == null) {
			return;
		}
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// A recording stopped right after its start has no data; the file is then useless.
			Logger.warn("MovieRecorderView # stopRecording # ", e.toString());
		}
		release();
		if (recordCallback != null) {
			recordCallback.onRecordStopped();
		}
	}

	private void release() {
		// The recorder goes first; the camera is locked back only after the recorder has let go of
		// it.
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (camera != null) {
			camera.lock();
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
