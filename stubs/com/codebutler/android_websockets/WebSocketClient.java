// Replacement for android-websockets' WebSocketClient, which is not served: the same members,
// handing the work on to Java-WebSocket.
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class WebSocketClient {
    private static TrustManager[] sTrustManagers;

    private final URI mUri;
    private final Listener mListener;
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private org.java_websocket.client.WebSocketClient mClient;
    private volatile boolean mDisconnected;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mUri = uri;
        mListener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                mHeaders.put(header.getName(), header.getValue());
            }
        }
    }

    public static void setTrustManagers(TrustManager[] trustManagers) {
        sTrustManagers = trustManagers;
    }

    /**
     * Each call builds and connects a new Java-WebSocket client without checking for one already
     * connecting, unlike android-websockets, whose connect() returns at once while its connecting
     * thread is still alive.
     */
    public void connect() {
        mClient = new org.java_websocket.client.WebSocketClient(mUri, mHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // A disconnect() that came before the socket was up closes it now.
                if (mDisconnected) {
                    close();
                } else {
                    mListener.onConnect();
                }
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                mListener.onError(ex);
            }
        };
        if ("wss".equals(mUri.getScheme())) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, sTrustManagers, null);
                mClient.setSocketFactory(context.getSocketFactory());
            } catch (Exception e) {
                mListener.onError(e);
                return;
            }
        }
        mClient.connect();
    }

    public void disconnect() {
        mDisconnected = true;
        if (mClient != null) {
            mClient.close();
        }
    }

    public void send(String message) {
        mClient.send(message);
    }

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }
}
