package cn.xiaoneng.tchatui.audio;

import android.os.AsyncTask;

import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.tchatui.uiutils.ConfigCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads params[0], resolved through AppConfig, into the audio directory under the name
 * params[1]. The listener is notified once the file is there.
 */
public class AudioDownloadTask extends AsyncTask<String, Void, Boolean> {
	public DownloadListener listener=null;
	public AudioDownloadTask(DownloadListener listener) {
		this.listener = listener;
	}
	@Override
	protected Boolean doInBackground(String... params) {
		return downloadFile(params);
	}
	@Override
	protected void onPostExecute(Boolean result) {
		onDownloadFinished(result);
	}
	
 	protected Boolean downloadFile(String... params) {
 		FileOutputStream out = null;  
        InputStream is = null; 
	      try {
	    	    int respondcode=0;
	    	 	String url = AppConfig.httpForceToHttps(params[0]);
	    		HttpURLConnection conn=null;
	    		URL downloadUrl = new URL(url);
	    		// Only http and https are handled. Any other scheme leaves conn null, and the
	    		// resulting exception makes the task return false.
	    		if (downloadUrl.getProtocol().toLowerCase().equals("https")) {
	    			conn = (HttpsURLConnection)downloadUrl.openConnection();
	    		} else if (downloadUrl.getProtocol().toLowerCase().equals("http"))  {
	    			conn = (HttpURLConnection)downloadUrl.openConnection();
	    		}
				conn.setConnectTimeout(6*1000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Charset","UTF-8");
				File fileDir = new File(ConfigCache.getConfig().get("xn_audio_dir"));
				if (!fileDir.exists()) fileDir.mkdirs();
				String fileName=params[1];
				File targetFile = new File(fileDir,fileName);
				respondcode=conn.getResponseCode();
				// A response other than 200 writes no file, and the download has failed.
				if (respondcode==HttpURLConnection.HTTP_OK ) {
					out = new FileOutputStream(targetFile);  
					is =conn.getInputStream();
					byte[] buffer = new byte[1024];  
					int len = 0;  
					while ((len = is.read(buffer)) != -1) {  
						out.write(buffer, 0, len);  
					}  
				}
	        return respondcode==HttpURLConnection.HTTP_OK;
	    } catch (Exception e) { 
	        new File(ConfigCache.getConfig().get("xn_audio_dir"), params[1]).delete();
	        return false;
	    }finally {
            // Streams are closed in finally on every path. Close errors are ignored.
            try {
                if (out != null) out.close();
                if (is != null) is.close();
            } catch (IOException e) {
            }  
        }  
	}
	/**
	 * Only a download that succeeded reaches the listener (which plays the file and remembers it as
	 * downloaded), so a failed one is tried again on the next tap.
	 */
	protected void onDownloadFinished(Boolean success) {
		super.onPostExecute(success);
		if (listener!=null && success) listener.onDownloaded();
	}
	public static interface DownloadListener {
		public void onDownloaded();
	}
}
