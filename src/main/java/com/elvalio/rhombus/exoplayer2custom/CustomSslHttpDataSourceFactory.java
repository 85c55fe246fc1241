/*
 * Builds ExoPlayer HTTP data sources whose HTTPS connections use a socket factory from a
 * caller-supplied SSLContext. createDataSourceInternal wraps DefaultHttpDataSource so that each
 * open swaps the process-wide default HttpsURLConnection socket factory for this one. It then lets
 * the superclass connect and puts the previous default back. A single static lock is shared by
 * every data source from every instance of this factory, so their opens run one at a time and
 * never see each other's swap.
 */
package com.elvalio.rhombus.exoplayer2custom;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes HTTP data sources whose HTTPS connections use the given SSLContext (the app's trusted CAs
 * and client certificate) and carry this factory's default request properties.
 */
public class CustomSslHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    /** Guards the JVM-wide default socket factory while a data source opens its connections. */
    private static final Object SOCKET_FACTORY_LOCK = new Object();

    /**
     * Taken once from the SSLContext in the constructor and reused by every data source this
     * factory creates.
     */
    private final SSLSocketFactory socketFactory;
    private final String userAgent;
    @Nullable private final TransferListener listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public CustomSslHttpDataSourceFactory(Context context, SSLContext sslContext, String userAgent,
                                          @Nullable TransferListener listener, int connectTimeoutMillis,
                                          int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.socketFactory = sslContext.getSocketFactory();
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(userAgent, connectTimeoutMillis,
                readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties) {
            @Override
            public long open(DataSpec dataSpec) throws HttpDataSourceException {
                // The connections are made inside open, each taking the default at creation.
                synchronized (SOCKET_FACTORY_LOCK) {
                    // Saved so that connections created outside open get the earlier default again
                    // once this open returns.
                    SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
                    HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
                    try {
                        return super.open(dataSpec);
                    } finally {
                        // Runs even when super.open throws, so a failed connection does not leave
                        // this factory installed as the default.
                        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
                    }
                }
            }
        };
        // The listener may be null, in which case no transfer listener is attached to the new
        // source.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }
}
