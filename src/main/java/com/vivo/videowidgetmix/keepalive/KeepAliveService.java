/*
 * Bound service whose binder comes from a Messenger; its handler ignores every message, so a
 * client that binds gets only a connection and no replies or actions.
 */
package com.vivo.videowidgetmix.keepalive;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

public class KeepAliveService extends Service {
    private Messenger messenger;

    public KeepAliveService() {
        messenger = new Messenger(new KeepAliveHandler());
    }

    private static final class KeepAliveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
