/*
 * Holds one Wi-Fi P2P connection's result so that it arrives either as the real result or, after
 * 40 seconds, as a made-up result with status 208. The constructor registers the wrapper as the
 * connection's result listener. startTimeout posts timeoutRunnable on the main looper. A real
 * result within 40 seconds of lastTime is passed on and cancels the runnable; otherwise the
 * runnable passes on the 208 result through the same notifyConnectionResult path.
 */
package com.vivo.handoff.connectbase.wifip2p;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.vivo.connect.ConnectionResult;
import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;
import com.vivo.handoff.connectbase.connect.device.wifip2p.WiFip2pConnectImpl;
import com.vivo.handoff.connectbase.listener.ConnectResultListener;

import app.log.Logger;

/**
 * 绑定一个Wifip2p 设备连接结果包装
 */
public final class WifiP2pConnectionResultWrapper implements ConnectResultListener {

	public final Handler handler;
	public final String deviceId;
	public final WiFip2pConnectImpl wifiP2pConnect;
	public long lastTime;
	/**
	 * Fires on the main looper 40000 ms after startTimeout unless it was removed first.
	 */
	public final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			final ConnectionResult connectionResult = new ConnectionResult();
			connectionResult.setStatus(208);
			onTimeout();
			notifyConnectionResult(deviceId, connectionResult);
		}
	};

	private void onTimeout(Object... args) {
		log("onConnectionResult is timeOut , so execute runnable", args);
	}

	/**
	 * wifiP2pConnect must really be a WiFip2pConnectImpl, or the cast throws ClassCastException.
	 */
	public WifiP2pConnectionResultWrapper(String deviceId, IWiFip2pConnect wifiP2pConnect) {
		this.deviceId = deviceId;
		this.wifiP2pConnect = (WiFip2pConnectImpl) wifiP2pConnect;
		this.wifiP2pConnect.setConnectResultLister(this);
		handler = new Handler(Looper.getMainLooper());
	}

	public void log(String message, Object... args) {
		Logger.debug("Wifip2pConnectionResultWrapper", String.format(message, args));
	}

	public void stopTimeout() {
		log("stopRunnable....  Wifip2pConnectionResultWrapper %s", this);
		final long currentTimeMillis = System.currentTimeMillis();
		// Resetting lastTime makes a later result be timed from this stop.
		lastTime = currentTimeMillis;
		handler.removeCallbacks(timeoutRunnable);
	}

	public void startTimeout() {
		log("startRunnable....  Wifip2pConnectionResultWrapper %s", this);
		final long currentTimeMillis = System.currentTimeMillis();
		lastTime = currentTimeMillis;
		handler.postDelayed(timeoutRunnable, 40000);
	}

	public void onConnectionResult(@NonNull String deviceId, ConnectionResult connectionResult) {
		log("timeOut: System.currentTimeMillis() - mCurrentTime %s ", System.currentTimeMillis() - lastTime);
		// Example: started at t=0, a result at t=39999 ms is forwarded, while one at t=40000 is
		// ignored because the timeout result has already been sent.
		boolean timeOut = (System.currentTimeMillis() - lastTime) >= 40000;

		if (!timeOut) {
			notifyConnectionResult(deviceId, connectionResult);
			final long currentTimeMillis = System.currentTimeMillis();
			// A refreshed lastTime lets another result within 40 s through as well.
			lastTime = currentTimeMillis;
		} else {
			log("onConnectionResult is timeOut , so ignore");
		}
	}

	private void notifyConnectionResult(String deviceId, ConnectionResult connectionResult) {
		log("handlerConnectionResult: deviceId %s", deviceId);
		// Removing the runnable first keeps a 208 result from arriving after a real one.
		handler.removeCallbacks(timeoutRunnable);
		wifiP2pConnect.handleConnectionResult(deviceId, connectionResult);
	}

}
