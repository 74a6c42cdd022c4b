/*
 * Downloads a URL on a background thread into a fixed file path, then hands the saved path to a
 * callback on the UI thread. onPreExecute shows a loading dialog and doInBackground passes its
 * params to downloadFile. onPostExecute forwards the result to notifyResult, which calls the
 * callback and then dismisses the dialog. The dialog field is set in onPreExecute and read in
 * notifyResult, so the task has to be run through execute rather than by calling downloadFile
 * directly. A null result means the download threw.
 */
package cn.xiaoneng.tchatui.video;

import android.content.Context;
import android.os.AsyncTask;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.tchatui.uiview.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class VideoDownloadTask extends AsyncTask {

	private LoadingDialog progressDialog = null;

	/**
	 * Receives the absolute file path on success, or null after an exception.
	 */
	private DownloadCallback callback;

	private Context context;

	/**
	 * Destination file: its parent directories are created when missing, and an existing file is
	 * overwritten.
	 */
	private String savePath;

	@Override
	protected Object doInBackground(Object[] params) {
		return downloadFile((String[]) params);
	}

	@Override
	protected void onPostExecute(Object s) {
		notifyResult((String) s);
	}

	public VideoDownloadTask(Context context, String path,
			DownloadCallback callBack) {
		this.callback = callBack;
		this.savePath = path;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new LoadingDialog(context,
				AppResources.StyleRes.CustomProgressDialog,
				AppResources.DrawableRes.progress_smallround);
		progressDialog.show();
	}

	/**
	 * Only the first URL is used. A status other than 200 skips writing but still returns the
	 * absolute path, so null comes back only when an exception was thrown.
	 */
	protected String downloadFile(String... downloadUrls) {
		InputStream input = null;
		FileOutputStream output = null;
		try {
			// The URL is passed through AppConfig.httpForceToHttps before it is opened.
			downloadUrls[0] = AppConfig.httpForceToHttps(downloadUrls[0]);
			URL u = new URL(downloadUrls[0]);
			HttpURLConnection conn;
			if (u.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection) u.openConnection();
			} else if (u.getProtocol().toLowerCase().equals("http")) {
				conn = (HttpURLConnection) u.openConnection();
			} else
				conn = null;
			// 超时设置。防止用户无限制等待
			conn.setConnectTimeout(6 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Charset", "UTF-8");

			File firstPath = new File(savePath).getParentFile();
			if (!firstPath.exists())
				firstPath.mkdirs();

			File file = new File(savePath);
			// Streams the body in 1024-byte chunks and writes only the count each read returns, so
			// the last partial chunk is not padded.
			if (conn.getResponseCode() == 200) { // 是否返回200
				output = new FileOutputStream(file);
				input = conn.getInputStream();
				// 读取大文件
				byte[] buffer = new byte[1024];
				int total = 0;
				while ((total = input.read(buffer)) != -1) {
					output.write(buffer, 0, total);
				}
			}
			// Closing here flushes the file before its path is returned. The finally block closes
			// the same streams again.
			if (output != null)
				output.close();
			if (input != null)
				input.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException e) {

			}
		}
		return null;
	}

	protected void notifyResult(String result) {
		super.onPostExecute(result);
		// The callback runs before dismiss, so the dialog stays up while the caller starts
		// playback.
		callback.onDownloaded(result);
		progressDialog.dismiss();
	}

	interface DownloadCallback {
		void onDownloaded(String localPath);
	}

}
