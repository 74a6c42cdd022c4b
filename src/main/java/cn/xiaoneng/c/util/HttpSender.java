/*
 * Runs HTTP GET, form POST and multipart upload requests on a shared cached thread pool and
 * reports each outcome to a caller-supplied Handler as a Message whose what is 10 for a response
 * body and 20 for a failure; postRaw also uses 50 for a 500 reply. Each public async method wraps
 * one private blocking request method in a Runnable. That Runnable calls signal(), then keeps the
 * given ProgressTask in the static taskQueue while the request runs. The pool and the collections
 * are static, so every instance shares them, while the lock and its flag belong to each instance.
 */
package cn.xiaoneng.c.util;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

public class HttpSender {

	private static HttpSender instance;
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static HttpSender getInstance(){
		if(HttpSender.instance == null){
			HttpSender.instance =  new HttpSender();
		}
		return HttpSender.instance ;
	}
	
	//http请求队列
	private static ConcurrentLinkedQueue<ProgressTask> taskQueue = new ConcurrentLinkedQueue<ProgressTask>();
	private static ConcurrentMap<Future, ProgressTask> futureTasks = new ConcurrentHashMap<Future, ProgressTask>();
	private static ExecutorService executor = Executors.newCachedThreadPool();
	private static boolean enabled = true;
	private static Handler handler = null;
	private Object lock = new Object();
	private boolean signalPending = true;	
	
	/**
	 * Returns at once, and the GET runs on a pool thread. A null handler makes getRaw return
	 * without any network call, though task is still queued and then removed.
	 */
	public void get(final ProgressTask task, final String url, final Handler handler) {
		// Recreates any shared collection found null before it is used; only the pool case also
		// calls signal().
		if (HttpSender.executor == null) {
			HttpSender.executor = Executors.newCachedThreadPool();
			this.signal();
		}
		if (HttpSender.taskQueue == null) {
			HttpSender.taskQueue = new ConcurrentLinkedQueue<ProgressTask>();
		}
		if (HttpSender.futureTasks == null) {
			HttpSender.futureTasks = new ConcurrentHashMap<Future, ProgressTask>();
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The task is queued before the request and removed after it returns; getRaw
				// catches Exception itself, so removal is reached unless an Error escapes.
				taskQueue.offer(task);
				signal();
				getRaw(url, null, handler);
				taskQueue.remove(task);
			}
		});
	}
	
	/**
	 * Same as get, but passes tag through, so getRaw appends "@" plus the tag to every string it
	 * sends.
	 */
	public void getWithTag(final ProgressTask task, final String url,final String tag, final Handler handler) {
		if (HttpSender.executor == null) {
			HttpSender.executor = Executors.newCachedThreadPool();
			this.signal();
		}
		if (HttpSender.taskQueue == null) {
			HttpSender.taskQueue = new ConcurrentLinkedQueue<ProgressTask>();
		}
		if (HttpSender.futureTasks == null) {
			HttpSender.futureTasks = new ConcurrentHashMap<Future, ProgressTask>();
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				taskQueue.offer(task);
				signal();
				getRaw(url, tag, handler);
				taskQueue.remove(task);
			}
		});
	}
	
	/**
	 * Note that postRaw takes its arguments in a different order: params, url, handler.
	 */
	public void postAsync(final ProgressTask task, final String url,final Handler handler,final String params) {
		if (HttpSender.executor == null) {
			HttpSender.executor = Executors.newCachedThreadPool();
			this.signal();
		}
		if (HttpSender.taskQueue == null) {
			HttpSender.taskQueue = new ConcurrentLinkedQueue<ProgressTask>();
		}
		if (HttpSender.futureTasks == null) {
			HttpSender.futureTasks = new ConcurrentHashMap<Future, ProgressTask>();
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				taskQueue.offer(task);
				signal();
				postRaw(params, url, handler);
				taskQueue.remove(task);
			}
		});
	}
	
	/**发送post请求*/
	private void postRaw(final String params, final String url,final Handler handler) {
		Log.i("留言返回", "ntPost1");
		// With no handler there is nobody to report to, so no connection is opened.
		if(handler == null){
			return;
		}
		
		HttpURLConnection httpConn = null;
		DataOutputStream out = null;
		InputStream is = null;
		try {
			//判断是不 http://   或者https:///
			String urlString = AppConfig.httpForceToHttps(url);
			URL httpUrl = new URL(urlString);

			// Only http and https URLs get a connection; any other scheme leaves httpConn null, so
			// the next call throws inside the try and the handler receives what=20.
			if (httpUrl.getProtocol().toLowerCase().equals("https")) {	
				// 使用系统默认的证书和主机名校验
				HttpsURLConnection httpsco = (HttpsURLConnection) httpUrl.openConnection();
				httpConn = httpsco;
			} else if (httpUrl.getProtocol().toLowerCase().equals("http")) {
				httpConn = (HttpURLConnection) httpUrl.openConnection();
			}
			// Request properties have to be set here, before getOutputStream or getResponseCode
			// connects.
			httpConn.setRequestMethod("POST");
			httpConn.setConnectTimeout(5000);
			// Connecting may take up to 5 s and each read up to 12 s; a timeout surfaces as an
			// exception and becomes what=20.
			httpConn.setReadTimeout(12*1000);
			//设置接收输入流
			httpConn.setDoInput(true);
			// 设置是否向HttpURLConnection输出
			httpConn.setDoOutput(true);
			// Post 请求不能使用缓存
			httpConn.setUseCaches(false);
			// 设置请求体类型
			httpConn.setRequestProperty("Content-type",
					"application/x-java-serialized-object");
			
			// A null or blank params sends no body. writeBytes emits only the low eight bits of
			// each char, so the body is exactly params.length() bytes.
			if (params != null && params.trim().length() != 0) {
				out = new DataOutputStream(httpConn.getOutputStream());
				out.writeBytes(params);
				out.flush();
				Log.i("留言返回", "ntPost2");
			}
			
			Log.i("留言返回", "ntPost3");
			// Blocks until the status line arrives, sending the request first if it is still
			// pending.
			int code = httpConn.getResponseCode();
			
			StringBuilder sb = new StringBuilder();
			if (code == 200) {
				is = httpConn.getInputStream();
				// The body is decoded as UTF-8, so multi-byte text arrives intact.
				InputStreamReader reader = new InputStreamReader(is, "UTF-8");
				int ch;
				//循环读取
				while ((ch= reader.read()) != -1) {
					sb.append((char) ch);
				}
				// obj is the StringBuilder itself, not a String, so receivers need toString().
				handler.sendMessage(handler.obtainMessage(10, sb));
			}
			// A 500 reply is reported as what=50 with a fixed text; a status other than 200 or 500
			// sends no message at all.
			if(code == 500){
				handler.sendMessage(handler.obtainMessage(50, "留言回复成功"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(20, "Net Exception"));
		} finally {
			// Close failures are only printed and never reach the handler.
			try {
				if (is != null) {
					is.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Blocking GET that reports through handler: what=10 with the body decoded as UTF-8, what=20
	 * with the numeric status for a non-200 reply, or what=20 with a fixed network-error text on
	 * any exception. Every payload gets the suffix id; with tag "list", a body "ok" becomes
	 * "ok@list" and status 204 becomes "204@list".
	 */
	private void getRaw(final String url, final String tag, final Handler handler) {
		// A null or blank tag leaves id empty, so payloads carry no suffix.
		String id = "";
		if(tag != null && tag.trim().length() != 0){
			id = "@" + tag;
		}
		
		if(handler == null){
			return;
		}
		
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		HttpURLConnection httpConn = null;
		try {
			//判断是不 http://   或者https:///
			String urlString = AppConfig.httpForceToHttps(url);
			URL httpUrl = new URL(urlString);

			// Same scheme handling as in postRaw: a URL that is neither http nor https ends in
			// what=20.
			if (httpUrl.getProtocol().toLowerCase().equals("https")) {	
				// 使用系统默认的证书和主机名校验
				HttpsURLConnection httpsco = (HttpsURLConnection) httpUrl.openConnection();
				httpConn = httpsco;
			} else if (httpUrl.getProtocol().toLowerCase().equals("http")) {
				httpConn = (HttpURLConnection) httpUrl.openConnection();
			}
		 	//设置连接属性
			httpConn.setConnectTimeout(5000);
			httpConn.setReadTimeout(10 * 1000);
			httpConn.setRequestMethod("GET");
			// getInputStream connects and sends the GET before the status is read below.
			inputStream = httpConn.getInputStream();
			// 使用内存输出流缓存数据
			outputStream = new ByteArrayOutputStream();
			int code = httpConn.getResponseCode();
			if (code == 200) {
				//用一个读输入流的缓冲区，大小任意，尽量是2的幂次
				byte[] buffer = new byte[1024 * 8];
				int length = -1;
				//当通道中有数据可读的时候
				while ((length = inputStream.read(buffer)) != -1) {
					//缓冲区中的数据写入到内存输出流中
					outputStream.write(buffer, 0, length);
				}
				outputStream.flush(); // 缓存清理
				
				// 将内存输出流中的字节数组（返回值）转换成字符串
				byte[] byteArray = outputStream.toByteArray();
				// All bytes are gathered before decoding, so a multi-byte UTF-8 character split
				// across two reads still decodes correctly.
				handler.sendMessage(handler.obtainMessage(10, new String(byteArray, 0, byteArray.length, "utf-8") + id));

			} else {//code can be 404、500...
				handler.sendMessage(handler.obtainMessage(20, code + id));
			}
		} catch (Exception e) {
			// Any exception lands here, including a 5 s connect or 10 s read timeout or a
			// malformed URL.
			handler.sendMessage(handler.obtainMessage(20, "网络异常" + id));
		} finally {
			try {
				if(inputStream != null){
					inputStream.close();
				}
				if(outputStream != null){
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 上传文件
	 */
	public void postMultipartAsync(final ProgressTask task, final String url,final Handler handler,final Map<String, String> params, final Map<String, File> files) {
		if (HttpSender.executor == null) {
			HttpSender.executor = Executors.newCachedThreadPool();
			this.signal();
		}
		if (HttpSender.taskQueue == null) {
			HttpSender.taskQueue = new ConcurrentLinkedQueue<ProgressTask>();
		}
		if (HttpSender.futureTasks == null) {
			HttpSender.futureTasks = new ConcurrentHashMap<Future, ProgressTask>();
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				taskQueue.offer(task);
				signal();
				// params must not be null because uploadMultipart iterates it unconditionally, and
				// a null map ends as what=20; files may be null.
				uploadMultipart(handler, url, params, files);
				taskQueue.remove(task);
			}
		});
	}
	
	//唤醒工作线程
	private void signal() {
		// Wakes every thread waiting on this instance's lock, but only while signalPending is
		// true. The first call flips it to false, and nothing in this class sets it back, so later
		// calls do nothing.
		synchronized (lock) {
			if (signalPending) {
				lock.notifyAll();
				signalPending = !signalPending;
			}
		}
	}
	/**
	 * 使用HttpURLConnection模拟表单请求
	 * @param params 表单字段，但是这里不支持key相同的情形
	 * @param files 上传文件集
	 */
	private void uploadMultipart(final Handler handler, String url,Map<String, String> params, Map<String, File> files) {
		// A fresh random UUID for each request serves as the multipart boundary.
		String boundary = UUID.randomUUID().toString();
		try {
			//判断是不 http://   或者https:///
			url = AppConfig.httpForceToHttps(url);
			URL httpUrl = new URL(url);
			// For a scheme other than http or https this first connection is the one used, so
			// httpConn is never null here.
			HttpURLConnection httpConn = (HttpURLConnection) httpUrl.openConnection();
			if (httpUrl.getProtocol().toLowerCase().equals("https")) {	
				// 使用系统默认的证书和主机名校验
				HttpsURLConnection httpsco = (HttpsURLConnection) httpUrl.openConnection();
				httpConn = httpsco;
			} else if (httpUrl.getProtocol().toLowerCase().equals("http")) {
				httpConn = (HttpURLConnection) httpUrl.openConnection();
			}
			// Only a 15 s read timeout is set; connecting has no explicit limit.
			httpConn.setReadTimeout(15 * 1000); // 读超时
			httpConn.setDoInput(true);// 允许输入
			httpConn.setDoOutput(true);// 允许输出
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("connection", "keep-alive");
			httpConn.setRequestProperty("Charsert", "UTF-8");
			httpConn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			
			// 首先组拼文本类型的参数
			StringBuilder sb = new StringBuilder();
			// Each text field becomes one part; with boundary B, {"a":"1"} yields the lines --B,
			// the disposition line, the two type lines, a blank line and 1, each ended by CRLF.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append("--");
				sb.append(boundary);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"\r\n");
				sb.append("Content-Type: text/plain; charset=" + "UTF-8" + "\r\n");
				sb.append("Content-Transfer-Encoding: 8bit\r\n");
				sb.append("\r\n");
				sb.append(entry.getValue());
				sb.append("\r\n");
			}
			DataOutputStream outStream = new DataOutputStream(httpConn.getOutputStream());
			// getBytes uses the platform default charset, UTF-8 on Android, which matches the
			// charset declared in each part.
			outStream.write(sb.toString().getBytes());
			// 发送文件数据
			if (files != null) {
				// Each file part uses the map key as field name and the file's own name as
				// filename; its bytes are copied in 10 KB chunks and followed by CRLF before the
				// next boundary.
				for (Map.Entry<String, File> file : files.entrySet()) {
					StringBuilder sb1 = new StringBuilder();
					sb1.append("--");
					sb1.append(boundary);
					sb1.append("\r\n");
					sb1.append("Content-Disposition: form-data; name=\""
							+ file.getKey() + "\"; filename=\""
							+ file.getValue().getName() + "\"\r\n");
					sb1.append("Content-Type: application/octet-stream; charset="
							+ "UTF-8" + "\r\n");
					sb1.append("\r\n");
					outStream.write(sb1.toString().getBytes());

					InputStream is = new FileInputStream(file.getValue());
					byte[] buff = new byte[1024*10];
					int len = 0;
					while ((len = is.read(buff)) != -1) {
						outStream.write(buff, 0, len);
					}

					is.close();
					outStream.write("\r\n".getBytes());
				}
			}
			// 请求结束标志
			byte[] end_data = ("--" + boundary + "--\r\n").getBytes();
			outStream.write(end_data);
			outStream.flush();
			// 得到响应码
			int res = httpConn.getResponseCode();
			InputStream in = httpConn.getInputStream();
			InputStreamReader isReader = new InputStreamReader(in);
			BufferedReader bufReader = new BufferedReader(isReader);
			String line = null;
			String data = "";
			// Lines are joined with their line breaks dropped, so "a\nb" arrives as "ab".
			while ((line = bufReader.readLine()) != null)
				data += line;
			
			if (res == 200) {
				int ch;
				StringBuilder sb2 = new StringBuilder();
				while ((ch = in.read()) != -1) {
					sb2.append((char) ch);
					
				}
			} 
			outStream.close();
			in.close();
			httpConn.disconnect();
			// The joined body is sent as what=10 whatever the status code was.
			handler.sendMessage(handler.obtainMessage(10, data));
			return ;
		
		} catch (IOException e) {
			handler.sendMessage(handler.obtainMessage(20, "网络异常"));
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError while building or sending the body is reported with its own text
			// instead of ending the pool thread.
			handler.sendMessage(handler.obtainMessage(20, "内存异常"));
		} 
		 catch (Exception e) {
			handler.sendMessage(handler.obtainMessage(20, "网络异常"));
		} 
	}
	
}
