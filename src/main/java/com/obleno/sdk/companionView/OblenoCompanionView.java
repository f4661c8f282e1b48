/*
 * Shows a companion ad creative inside this frame layout, either as HTML in a WebView or as a
 * fetched image or document. Loads enter through loadAd, loadUrls or reload. prepareLoad records
 * the resource and fallback URLs and checks that the view is active and the app is in the
 * foreground. The new content is then built in a hidden pending view, which replaces the current
 * view once it is complete: at progress 100 for a WebView, or as soon as a fetched image is
 * decoded. Fetch failures, WebView errors and a 5000 ms page timeout report to the listener and
 * try the fallback URL. View swaps run on the main looper, while state moves INITIAL, LOADING,
 * LOADED, or RELEASED on reset.
 */
package com.obleno.sdk.companionView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obleno.sdk.OblenoBaseView;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;
import com.obleno.sdk.csapi.tracking.AdEvent;
import com.obleno.sdk.csapi.tracking.EventTracker;
import com.obleno.sdk.AdData;
import com.obleno.sdk.data.config.RequestConfig;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.net.FetchListener;
import com.obleno.sdk.net.ResourceFetchTask;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class OblenoCompanionView extends OblenoBaseView {

    /**
     * Optional receiver of load, display, failure, out-of-context and click-through callbacks;
     * every use null-checks it.
     */
    OblenoCompanionListener companionListener;
    String logTag = this.getClass().getSimpleName();
    /**
     * The creative currently on screen; it is removed only when a finished pendingView takes its
     * place or the view is reset.
     */
    View currentView;
    /**
     * A creative still being built, added hidden (GONE) so it can load without replacing what is
     * visible.
     */
    View pendingView;
    /**
     * When true, HTML creatives pass through wrapInHtml and injectViewport before loading.
     */
    private boolean preprocessingHtml = true;
    private volatile boolean active = true;
    /**
     * Weak, so this view does not keep the ad data alive; once it is collected, getAdData returns
     * null, reload falls back to loadUrls, and no impression or click-through is set.
     */
    private WeakReference<AdData> adDataRef;
    private String resourceUrl;
    private String fallbackUrl;
    /**
     * Volatile because resetViews writes it on the caller's thread while callbacks read and write
     * it on the main thread.
     */
    private volatile int state = LoadState.INITIAL;
    /**
     * The running fetch, if any; prepareLoad and clearRequest cancel it.
     */
    private ResourceFetchTask loadTask;
    /**
     * Receives fetch results, possibly off the main thread, so all view work is posted to the main
     * looper.
     */
    FetchListener loadCallback = new FetchListener() {
        @Override
        public void onFetchResult(final ResourceFetchTask.FetchResult result) {
            // Cleared before posting, so a later prepareLoad or clearRequest does not cancel a
            // task that has already finished.
            loadTask = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int responseCode = result.responseCode;
                    String contentType = result.contentType;
                    Object body = result.body;
                    String enc = result.contentEncoding;
                    // Only 200 counts as success; any other code, including the -2 timeout code,
                    // goes to handleLoadError and skips the click listener update.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Any content type containing "image" in any case, e.g. "image/png", means
                        // the body is treated as a Bitmap; every other type is treated as String
                        // markup.
                        if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("image")) {
                            try {
                                removeViewSafely(pendingView);
                                pendingView = null;
                                // If the body is not a Bitmap, the cast throws into the catch
                                // below and pendingView stays null, which leads to
                                // handleLoadError.
                                pendingView = createImageView((Bitmap)body);
                            } catch (Exception e) {
                                Logger.log(LoggingBehavior.ERRORS, logTag, "Could not display image with reason: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                            }
                            // Image views are swapped in at once, unlike WebViews, which wait for
                            // onProgressChanged to reach 100.
                            if (pendingView != null) {
                                makeVisible(pendingView);
                                removeViewSafely(currentView);
                                currentView = pendingView;
                                pendingView = null;

                                OblenoCompanionView.this.handlePageFinished();
                                OblenoCompanionView.this.recordImpression();
                            } else {
                                handleLoadError(responseCode);
                            }
                        } else {
                            removeViewSafely(pendingView);
                            // resourceUrl serves as the base URL so relative links in the fetched
                            // markup resolve against it; the swap happens later in
                            // onProgressChanged.
                            pendingView = OblenoCompanionView.this.createWebView();
                            ((WebView)pendingView).loadDataWithBaseURL(resourceUrl, (String)body, contentType, enc, null);
                        }
                    } else {
                        handleLoadError(responseCode);
                        return;
                    }
                    OblenoCompanionView.this.updateClickListener();

                }
            });
        }
    };

    public OblenoCompanionView(Context context) {
        this(context, null);
    }

    public OblenoCompanionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OblenoCompanionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * The image fills the parent with centre crop and stays hidden until makeVisible; the caller
     * does the swap.
     */
    private ImageView createImageView(Bitmap bitmap) {
        ImageView imageView = new ImageView(this.getContext());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setVisibility(View.GONE);
        imageView.setImageBitmap(bitmap);
        this.addView(imageView);
        return imageView;
    }

    /**
     * Trims the text and, unless it starts exactly with "<html>" (case-sensitive, no attributes),
     * wraps it in a zero-margin centred body. For example, "<img src=x>" becomes
     * "<html><head></head><body style=...><img src=x></body></html>". Null or empty input is
     * returned unchanged.
     */
    private static String wrapInHtml(String html) {
        if (html != null && html.length() > 0) {
            html = html.trim();
            if (!html.startsWith("<html>")) {
                html = "<html><head></head><body style='padding:0;margin:0;text-align:center'>" + html + "</body></html>";
            }
        }
        return html;
    }

    /**
     * bringToFront draws the new view above the old one before the old one is removed.
     */
    private static void makeVisible(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
        }
    }

    private void handleLoadError(int responseCode) {
        // Clears click-through so the failed creative cannot be clicked.
        setOnClickListener(null);
        String msg;
        // -2 is the code the fetch task reports for a timed-out request
        if (responseCode == -2) {
            msg = "The request timed out! timeout= " + RequestConfig.timeoutMs + " ms. ";
        } else {
            msg = "General Error";
        }
        reportError(msg, resourceUrl);
        // A load error falls back to the fallback URL when one is set and it is not the URL that
        // failed; otherwise only the error is reported.
        reloadFallback();
    }

    /**
     * Stops any WebView load before detaching it. Throwables are logged, not rethrown, so cleanup
     * never aborts a swap.
     */
    private void removeViewSafely(View view) {
        try {
            if (view != null) {
                if (view instanceof WebView) {
                    ((WebView)view).stopLoading();
                }
                this.removeView(view);
            }
        } catch (Throwable t) {
            Logger.log(LoggingBehavior.ERRORS, this.logTag, t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * A listener returning true takes over the URL. Otherwise an ACTION_VIEW intent is started
     * with FLAG_ACTIVITY_NEW_TASK, which a non-Activity context needs. A null or empty URL, or a
     * missing handler, is only logged.
     */
    private void openClickThrough(String url) {
        boolean shouldOverride = false;
        if (this.companionListener != null) {
            shouldOverride = this.companionListener.shouldOverrideCompanionClickThroughUrl(this, url);
        }

        if (!shouldOverride) {
            if (url != null && !url.isEmpty()) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    this.getContext().startActivity(intent);
                } catch (ActivityNotFoundException notFound) {
                    Logger.log(LoggingBehavior.ERRORS, this.logTag, "ActivityNotFoundException! Could not start native intent with url = " + url);
                } catch (Exception e) {
                    Logger.log(LoggingBehavior.ERRORS, this.logTag, "Could not start native intent with url = " + url + " with exception: " + e.toString());
                }
            } else {
                Logger.log(LoggingBehavior.ERRORS, this.logTag, "Could not start native intent. Invalid URL!!!");
            }

        }
    }

    /**
     * True when the current state equals any of the given values; with no arguments it is false.
     */
    private boolean isInState(int... states) {
        for (int aState : states) {
            if (state == aState) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads exactly the first two arguments, so callers must pass at least two. When both are
     * null, it cancels and forgets the request, raises out-of-context, and returns true; clear()
     * reaches here through loadUrls(null, null).
     */
    private boolean clearIfNoUrls(String... urls) {
        for (int i = 0; i < 2; i++) {
            if (urls[i] != null) {
                return false;
            }
        }
        this.clearRequest();
        handleOutOfContext();
        return true;
    }

    /**
     * Inserts the viewport meta tag right after the first "<head>" only; markup without that exact
     * tag is returned unchanged. The pattern has no regex metacharacters, so replaceFirst matches
     * it literally.
     */
    private static String injectViewport(String html) {
        if (html != null && html.length() > 0) {
            String tag = "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,user-scalable=no\"/>";
            html = html.replaceFirst("<head>", "<head>" + tag);
        }
        return html;
    }



    /**
     * Marks the view LOADING and tells the listener a load is starting.
     */
    private void handlePageStarted(String url) {
        state = LoadState.LOADING;
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "onPageStarted with url = " + url);

        if (companionListener != null) {
            companionListener.onCompanionViewWillLoadAd(this);
        }
    }

    /**
     * Setting LOADED makes reload a no-op until another load or reset changes the state.
     */
    private void handlePageFinished() {

        String url = this.getCompanionResourceURL();

        state = LoadState.LOADED;
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "onPageFinished with url = " + url);

        if (companionListener != null) {
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "oblenoCompanionViewDidDisplayAd with url = " + url);
            companionListener.onCompanionViewDidDisplayAd(this);
        }
    }

    /**
     * Returns true when the load should proceed. An empty resource URL without a fallback banner
     * is only logged and the load still goes ahead. An inactive view or a backgrounded app resets
     * the views and returns false.
     */
    private boolean prepareLoad(String resourceUrl, String fallbackUrl) {
        // A fetch still running for an earlier load is cancelled, so its result is never shown.
        if (loadTask != null) { loadTask.cancel(true); }
        this.resourceUrl = resourceUrl;
        this.fallbackUrl = fallbackUrl;
        // isFallbackBanner reads the fields assigned just above, so it reflects this request.
        if ((resourceUrl == null || resourceUrl.isEmpty()) && !this.isFallbackBanner()) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "companion_request", Logger.Category.CB_ADS, "bad url request");
        }
        if (active && OblenoSDK.isAppOnForeground()) {
            return true;
        }

        this.resetViews();
        if (!OblenoSDK.isAppOnForeground()) {
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "companion view request is ignored because the app is in background");
        }
        return false;
    }

    /**
     * Tracks "AdImpression" only while the ad data is reachable and has a companion ad; loads from
     * loadUrls, which clear adDataRef, record nothing.
     */
    private void recordImpression() {

        AdData adData = getAdData();
        if (adData != null) {
            CompanionAd companionAd = adData.getCompanionAd();
            EventTracker eventTracker = adData.getAdResponse().eventTracker;
            if (companionAd != null) {
                eventTracker.track(new AdEvent("AdImpression"));
            }
        }

    }

    private void loadUrl(final String resourceUrl, final String fallbackUrl) {
        // The both-null check runs before prepareLoad, so clearing works even when the view is
        // inactive or the app is in the background.
        if (this.clearIfNoUrls(resourceUrl, fallbackUrl)) {
            return;
        } else if (!this.prepareLoad(resourceUrl, fallbackUrl)) {
            return;
        }

        // The resource URL wins; e.g. loadUrl(null, "f") loads "f".
        String url = resourceUrl == null ? fallbackUrl : resourceUrl;

        // The WebView is created and driven on the main looper, as WebView requires.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeViewSafely(pendingView);
                pendingView = createWebView();
                ((WebView) pendingView).loadUrl(url);

                handlePageStarted(url);
            }
        });


    }

    /**
     * Called only from loadCreative after prepareLoad has passed; the markup is loaded directly
     * with no base URL.
     */
    private void loadHtml(final String html, final String fallbackUrl) {
        if (this.clearIfNoUrls(html, fallbackUrl)) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeViewSafely(pendingView);
                pendingView = createWebView();
                ((WebView)pendingView).loadData(html, "text/html", null);
            }
        });
    }

    /**
     * Loads the fallback URL unless it is what just failed, so a failing fallback is not retried.
     */
    private void reloadFallback() {
        // getCompanionResourceURL returns the fallback when resourceUrl is null, so after
        // loadUrls(null, fallback) fails, this comparison matches and no further retry happens.
        if (fallbackUrl != null && !fallbackUrl.equals(getCompanionResourceURL())) {
            loadUrls(null, fallbackUrl);
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "reloading Companion View with the fallback URL");
        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "reload Companion View failed. No other fallback URL");
        }
    }

    /**
     * Logs the error and forwards it to the listener; it changes neither state nor views.
     */
    final void reportError(String error, String failingUrl) {
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "onReceivedError error =" + error + "failingUrl = " + failingUrl);

        if (companionListener != null) { companionListener.onCompanionViewDidFailToDisplay(this, error, failingUrl);  }
    }

    /**
     * State becomes RELEASED at once, while view removal is posted to the main looper.
     */
    private void resetViews() {
        this.state = LoadState.RELEASED;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setOnClickListener(null);
                removeViewSafely(currentView);
                currentView = null;
                removeViewSafely(pendingView);
                pendingView = null;
            }
        });
    }

    private void handleOutOfContext() {
        // Skipping INITIAL and RELEASED means at most one out-of-context callback per load.
        if (isInState(LoadState.INITIAL, LoadState.RELEASED)) { return; }

        resetViews();

        // Posted after resetViews' runnable on the same looper, so the listener runs after the
        // views are gone.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (companionListener != null) { companionListener.onCompanionViewOutOfContext(OblenoCompanionView.this); }
            }
        });
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "outOfContext view = " + this.toString());
    }

    /**
     * pageLoading is shared by the timeout runnable and onPageFinished for this WebView only. The
     * view inherits a ColorDrawable background colour, or is transparent otherwise, and starts
     * hidden.
     */
    private WebView createWebView() {
        final AtomicBoolean pageLoading = new AtomicBoolean(true);
        WebView webView = new WebView(this.getContext());
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        Drawable background = this.getBackground();
        webView.setBackgroundColor(background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The currentView check stops repeated 100% callbacks from swapping again or
                // recording more impressions.
                if (newProgress == 100 && currentView != view) {
                    removeViewSafely(currentView);
                    currentView = view;
                    makeVisible(currentView);
                    pendingView = null;

                    OblenoCompanionView.this.handlePageFinished();
                    OblenoCompanionView.this.recordImpression();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoading.set(false);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                pageLoading.set(true);
                // Each page start arms a 5000 ms check; if onPageFinished has not cleared the flag
                // by then, loading stops, an error is reported and the fallback is tried.
                // postDelayed returns false when the runnable could not be queued.
                boolean handlerSet = OblenoCompanionView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pageLoading.get()) {
                            view.stopLoading();
                            reportError("The request timed out! timeout= 5000 ms. ", url);
                            reloadFallback();
                        }
                    }
                }, 5000L);
                if (!handlerSet) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "Error creating the timeout!!!");
                }
            }

            // Any WebView load error reports to the listener and tries the fallback.
            public void onReceivedError(WebView webview, int errCode, String description, String failingUrl) {
                reportError(description, failingUrl);
                reloadFallback();
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Main-frame requests pass through; sub-resource favicon requests get an empty PNG
                // response so nothing is fetched.
                if (!request.isForMainFrame() && "/favicon.ico".equalsIgnoreCase(request.getUrl().getPath())) {
                    try {
                        return new WebResourceResponse("image/png", null, null);
                    } catch (Exception e) {
                        Logger.log(LoggingBehavior.ERRORS, logTag, e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }

                return null;
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // String-based overload used by older WebView versions; it matches "/favicon.ico"
                // anywhere in the lowercased URL, main frame included.
                if (url.toLowerCase(Locale.ROOT).contains("/favicon.ico")) {
                    try {
                        return new WebResourceResponse("image/png", null, null);
                    } catch (Exception e) {
                        Logger.log(LoggingBehavior.ERRORS, logTag, e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
                return null;
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation other than a javascript: URL becomes a click-through, so the
                // creative never navigates inside the WebView.
                if (!url.startsWith("javascript:")) {
                    OblenoCompanionView.this.openClickThrough(url);
                    return true;
                } else {
                    return false;
                }
            }
        });
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        webView.setVisibility(View.GONE);
        this.addView(webView);
        return webView;
    }

    /**
     * Clicks open the companion's click-through URL. Null ad data clears the listener; ad data
     * without a companion ad leaves the existing listener as it is.
     */
    private void updateClickListener() {
        AdData adData = getAdData();
        if (adData != null) {
            final CompanionAd companionAd = adData.getCompanionAd();
            if (companionAd != null) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openClickThrough(companionAd.getClickThroughUrl());
                    }
                });
            }
        } else {
            setOnClickListener(null);
        }
    }

    final AdData getAdData() {
        return adDataRef != null ? adDataRef.get() : null;
    }

    /**
     * adData must be non-null. A missing companion ad returns before any state changes, keeping
     * the earlier creative.
     */
    public final void loadAd(final AdData adData, final String fallbackUrl) {

        final CompanionAd companionAd = adData.getCompanionAd();

        if (companionAd == null) {
            return;
        }
        this.adDataRef = new WeakReference<AdData>(adData);

        String resourceUrl = companionAd.resource;
        CompanionAd.ResourceType type = companionAd.getResourceType();

        // The creative text goes to prepareLoad and the HTML path; for other types the static
        // resource's creativeType is the MIME type that the fetch expects.
        loadCreative(resourceUrl, fallbackUrl, type, companionAd.getStaticResource().creativeType);
    }

    /**
     * Dropping the ad data means URL loads get no impression tracking and no click listener.
     */
    public final void loadUrls(String resourceUrl, String fallbackUrl) {
        this.adDataRef = null;

        loadUrl(resourceUrl, fallbackUrl);
    }

    /**
     * HTML creatives are loaded inline. Any other type is fetched from this.resourceUrl, which
     * prepareLoad set to the creative, with its result handled by loadCallback. Both paths post
     * handlePageStarted.
     */
    protected final void loadCreative(String creative, String fallbackUrl, CompanionAd.ResourceType type, String expectedMimeType) {
        if (!this.prepareLoad(creative, fallbackUrl)) {
            return;
        }

        switch (type) {
            case HTML_RESOURCE:
                String html = this.preprocessingHtml ? OblenoCompanionView.injectViewport(OblenoCompanionView.wrapInHtml(creative)) : creative;
                this.loadHtml(html, fallbackUrl);
                break;
            default:
                loadTask = ResourceFetchTask.start(expectedMimeType, loadCallback, this.resourceUrl);
                break;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handlePageStarted(OblenoCompanionView.this.resourceUrl);
            }
        });

    }

    /**
     * Cancels any fetch and forgets the request, leaving views and state untouched.
     */
    protected final void clearRequest() {
        if (loadTask != null) { loadTask.cancel(true); }
        adDataRef = null;
        resourceUrl = null;
        fallbackUrl = null;
    }

    public void clear() {
        this.loadUrls(null, null);
    }

    /**
     * Does nothing once LOADED; otherwise it repeats the ad load while the ad data is reachable,
     * or else the stored URLs.
     */
    public final void reload() {
        if (!this.isInState(LoadState.LOADED)) {
            AdData adData = getAdData();
            if (adData != null) {
                loadAd(adData, fallbackUrl);
            } else {
                loadUrls(resourceUrl, fallbackUrl);
            }
        }
    }

    public OblenoCompanionListener getCompanionListener() {
        return this.companionListener;
    }

    /**
     * The resource URL takes precedence over the fallback.
     */
    public String getCompanionResourceURL() {
        return this.resourceUrl != null ? this.resourceUrl : this.fallbackUrl;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * True only when a non-empty fallback is set and there is no resource URL.
     */
    public boolean isFallbackBanner() {
        return this.fallbackUrl != null && !this.fallbackUrl.isEmpty() && this.resourceUrl == null;
    }

    public boolean isPreprocessingHTMLResource() {
        return this.preprocessingHtml;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setCompanionListener(OblenoCompanionListener companionListener) {
        this.companionListener = companionListener;
    }

    /**
     * The argument is inverted: passing true makes the view inactive, so later loads are refused
     * in prepareLoad.
     */
    public void setInactive(boolean inactive) {
        this.active = !inactive;
    }

    public void setPreprocessingHTMLResource(boolean preprocessingHtml) {
        this.preprocessingHtml = preprocessingHtml;
    }

    @Override
    public void setup() {
        // Skips SDK setup in the layout editor preview.
        if (this.isInEditMode()) {
            return;
        }
        super.setup();
    }

    /**
     * Integer state constants, held in the volatile state field; VALUES lists all four.
     */
    final static class LoadState {
        public static final int INITIAL = 1;
        public static final int LOADED = 2;
        public static final int LOADING = 3;
        public static final int RELEASED = 4;
        private static final int[] VALUES = new int[]{INITIAL, LOADED, LOADING, RELEASED};

        protected LoadState() {
        }
    }
}
