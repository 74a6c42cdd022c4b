/*
 * Records microphone audio to an AMR file in the configured audio directory and reports its
 * length. The expected order is construct, start, then getAmplitude while recording, then stop.
 * After a successful stop, the MediaRecorder is released two seconds later; after a failed one, at
 * once.
 */
package cn.xiaoneng.tchatui.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.tchatui.uiutils.ConfigCache;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
	private MediaRecorder recorder=new MediaRecorder();
	private String filePath="";//音频文件
	private long startTime=0;//录音开始时间
	public AudioRecorder(String mFilePath) {
		this.filePath=buildFilePath(mFilePath);
	}
	public String buildFilePath(String nvFilePath) {
		String mFilePath =nvFilePath;
		// A name without a dot gets ".amr", so "msg1" becomes "msg1.amr"; the directory string is
		// joined without adding a separator.
		if(!mFilePath.contains(".")) mFilePath+=".amr";
		return  ConfigCache.getConfig().get("xn_audio_dir")+mFilePath;
	}
    public String start() throws IllegalStateException, IOException,Exception{
        //creat directory
    	String state = Environment.getExternalStorageState();
		// Instead of throwing, start returns null when storage is not mounted or the directory
		// cannot be made, so callers must check for null.
		if (!state.equals(Environment.MEDIA_MOUNTED)){ 
		    Logger.error("SD Card is not mounted,It is  " + state + ".");
			return null;
		}
		File path=new File(filePath).getParentFile();
        if(!path.exists() && !path.mkdirs()) {
        	Logger.error("Path to file could not be created");
            return null;
        }
        Context context= AppState.getInstance().context;
        if (context!=null) ConfigCache.init(context);
    	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
 		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
 		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setAudioSamplingRate(8000);
		recorder.setOutputFile(filePath);
		recorder.prepare();
		// Taken just before recording starts, so stopping 3500 ms later yields 3.5 seconds.
		startTime=System.currentTimeMillis();
		recorder.start();
		return filePath;
    }
    public float stop() {
    	try {
    			recorder.stop();
			float audioTimes=(System.currentTimeMillis()-startTime)/1000f;
			// Handler() binds to the calling thread's Looper, so stop needs a thread that has one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// Once this release sets recorder to null, getAmplitude returns 0.
					if(recorder!=null) {
						recorder.reset();
						recorder.release();
						recorder=null;
					}
				}
			}, 2000);
			if (audioTimes<0 && startTime<=0) return 0;
			else return audioTimes;
    	} catch (Exception e) {
			Logger.error("Exception ",e.toString());
			// A failed stop releases the recorder at once and reports a length of 0.
			if(recorder!=null) {
				recorder.reset();
				recorder.release();
				recorder=null;
			}
			return 0;
		}
    }
	public double getAmplitude() {
		 if (recorder!=null) {
			 double thisAmplitude = recorder.getMaxAmplitude();
			 Logger.debug("振幅展示", "AudioRecorder,thisAmplitude="+thisAmplitude);
			 return thisAmplitude;
		 }
		 return 0;
    }
}
