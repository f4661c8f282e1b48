/*
 * Builds ExoPlayer HTTP data sources with a fixed user agent, connect and read timeouts,
 * cross-protocol redirects always on, an optional transfer listener and one fixed extra request
 * header. Each create call makes a new source and also keeps it in a field.
 */
package com.obleno.sdk.player.datasource;

import com.obleno.sdk.player.config.PlayerDefaults;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class ObleNoHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final TransferListener transferListener;
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    /**
     * Only the most recently created source; each create call overwrites it.
     */
    private DefaultHttpDataSource dataSource;

    public ObleNoHttpDataSourceFactory(String userAgent, TransferListener listener) {
        // The same default is used for both the connect and the read timeout.
        this(userAgent, listener, PlayerDefaults.defaultTimeoutMillis, PlayerDefaults.defaultTimeoutMillis);
    }

    /**
     * Redirects are not a parameter and are always set to true.
     */
    private ObleNoHttpDataSourceFactory(String userAgent, TransferListener transferListener, int connectTimeoutMillis, int readTimeoutMillis) {
        this.userAgent = userAgent;
        this.transferListener = transferListener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = true;
    }

    @Override
    protected final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        // The default request properties come from the base factory and are passed to every new
        // source.
        dataSource = new DefaultHttpDataSource(userAgent, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
        // A null listener is skipped, so no transfer events are reported.
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        // Set on each source after construction, in addition to the default properties.
        this.dataSource.setRequestProperty("X-ObleNo-Player", "6.9.12");

        return dataSource;
    }
}
