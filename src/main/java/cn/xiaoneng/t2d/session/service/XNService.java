/*
 * Runs as an Android service that both binds and starts, and only logs its lifecycle callbacks.
 * Binding returns one LocalBinder created along with the service. Start requests return
 * START_STICKY, so the system may recreate the service after killing it. Removing the app's task
 * stops it.
 */
package cn.xiaoneng.t2d.session.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.xiaoneng.log.Logger;

public class XNService extends Service {
	private LocalBinder binder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent arg0) {
		Logger.info("XNService onBind......");
		
		return binder;
	}

	@Override
	public void onCreate() {
		Logger.info("XNService onCreate......");
	}

	@Override
	public void onDestroy() {
		Logger.info("XNService onDestroy......");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info("XNService onStartCommand. intent = " + intent + " ,flags = " + flags + " ,startId = " + startId);
		
		return Service.START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Logger.info("XNService onTaskRemoved. rootIntent = " + rootIntent);
		
		this.stopSelf();
	}

	/**
	 * Declares no members, so clients that bind get only the Binder itself.
	 */
	public class LocalBinder extends Binder {
		
	}

}
