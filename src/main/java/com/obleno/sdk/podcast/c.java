package com.obleno.sdk.podcast;

import java.net.URL;
import java.util.Date;

/**
 * One queued tracking request: its URL and the time it was first seen (null until then).
 */
public final class c {

    public URL a;

    public Date b;

    public c(URL url) {
        this.a = url;
    }
}
