package com.vivo.connect;

import android.content.Context;

import com.vivo.connect.sdk.client.ConnectClientImpl;

/**
 * Entry of the connect SDK: hands out the one client shared by the whole app.
 */
public final class ConnectBase {

    private static ConnectClientImpl client;

    private ConnectBase() {
    }

    /**
     * The shared client, bound to the application context. A client whose context is gone (a new
     * application) is released and replaced.
     */
    public static synchronized ConnectClient getConnectionClient(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (client == null || client.getContext() != appContext) {
            if (client != null) {
                client.release();
            }
            client = new ConnectClientImpl(appContext);
        }
        return client;
    }
}
