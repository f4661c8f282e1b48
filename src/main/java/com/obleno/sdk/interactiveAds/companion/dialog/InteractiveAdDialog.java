/*
 * Builds a full-screen transparent dialog for an interactive ad from the ad's string parameters
 * (title, media, text, buttons, layout), each parsed as JSON, using a default for any value that
 * is missing or fails to parse. The constructor stacks a backdrop under a square rounded card
 * holding title, companion media, optional text, a divider and the button row. Its own show() does
 * nothing: the window appears when the companion view reports its ad displayed. Buttons with a
 * skip offset stay disabled and count down against media playback position once a second, and
 * dismiss() proceeds only after the dismiss button's offset has passed.
 */
package com.obleno.sdk.interactiveAds.companion.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.ads.AdItem;
import com.obleno.sdk.companionView.OblenoCompanionListener;
import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdInfo;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.ActionType;
import com.obleno.sdk.interactiveAds.events.AdControllerListener;
import com.obleno.sdk.net.AdUtils;
import com.obleno.sdk.player.OblenoSimpleMediaPlayer;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InteractiveAdDialog extends Dialog {

    /**
     * Set only when the parameters carry no buttons, to the generated Dismiss and Open link
     * entries.
     */
    public JSONArray buttonActions;

    /**
     * Side of the square card in pixels; the helpers fall back to fixed sizes when it is not
     * positive.
     */
    private int dialogSize = 0;
    /**
     * Space in dp kept on each side of the card.
     */
    private int margin = 20;
    private TextView titleView;
    private ViewGroup rootLayout;
    private CompanionAdView companionView;
    private AdControllerListener adListener;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Buttons still waiting on their skip offset, with the label and color to restore once
     * enabled.
     */
    private Map<Button, ButtonAction> timedButtons;
    /**
     * Offset in ms of the dismiss-type button; dismiss() compares elapsed playback against it.
     * Stays 0 when no such button has an offset.
     */
    private long skipOffset;
    /**
     * Player position when the buttons were built; set only when a playback configuration exists,
     * so otherwise elapsed time is the raw player position.
     */
    private long mediaStartPosition = 0;
    private OblenoSimpleMediaPlayer mediaPlayer;

    TextView contentView;

    /**
     * What a timed button shows once its countdown ends.
     */
    public final class ButtonAction {
        long skipOffset;
        String text;
        String color;
    };

    /**
     * The context must be an Activity, since it is cast for the screen size.
     */
    public InteractiveAdDialog(Context context, InteractiveAdInfo ad, AdControllerListener adListener) {
        super(context);
        timedButtons = new HashMap<Button, ButtonAction>();
        this.adListener = adListener;
        int[] size = AdUtils.getScreenSize((Activity) context);
        // Square dialog: the smaller screen side minus the margins, capped at 400dp.
        int minSize = size[0] < size[1] ? size[0] : size[1];
        dialogSize = minSize - AdUtils.dpToPx(margin * 2, getContext());
        // With a smaller side of 1080 px and 40 dp converting to 105 px, the side is 975 px; if
        // that is more than 400 dp, the side becomes 400 dp in px instead.
        if (AdUtils.pxToDp(dialogSize, getContext()) > 400) {
            dialogSize = AdUtils.dpToPx(400, getContext());
        }

        FrameLayout root = new FrameLayout(getContext());
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.rootLayout = root;

        Map<String, String> params = ad.parameters.values;

        // The title is built first because the companion layout and the button row both read its
        // visibility to size themselves.
        titleView = createTitle(params);
        FrameLayout companion = createCompanionLayout(params);
        LinearLayout buttons = createButtonRow(params);
        View divider = createDivider(params, 0);
        // Null when the parameters have no "text" key, in which case no text view or layout
        // listener is added.
        contentView = createContentView(params);

        LinearLayout content = new LinearLayout(getContext());
        content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(titleView);
        content.addView(companion);
        if (contentView != null) {
            content.addView(contentView);
            // The text view takes the companion view's width, which is known only after layout, so
            // the text lines up with the media.
            rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (contentView != null) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(companionView.getWidth(), 0, 0.2f);
                        params.gravity = Gravity.CENTER;
                        params.setMargins(AdUtils.dpToPx(10, getContext()), AdUtils.dpToPx(0, getContext()), AdUtils.dpToPx(10, getContext()), AdUtils.dpToPx(10, getContext()));
                        contentView.setLayoutParams(params);
                    }
                }
            });

        }
        content.addView(divider);
        content.addView(buttons);

        RoundedFrameLayout card = createCard(params);
        card.addView(content);

        // The backdrop is added first so the card draws on top of it.
        rootLayout.addView(createBackdrop(params));
        rootLayout.addView(card);

        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootLayout);
        // Touching the backdrop does not close the dialog; closing goes through dismiss() and its
        // gate.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The window is not dimmed, since the backdrop supplies its own shade.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Maps an alignment word to a Gravity constant; an unknown word gives CENTER, and a null word
     * throws, which every caller catches.
     */
    private static int parseGravity(String gravity) {
        int res = -1;
        switch (gravity) {
            case "left":
                res = Gravity.START;
                break;
            case "right":
                res = Gravity.END;
                break;
            case "top":
                res = Gravity.TOP;
                break;
            case "center":
                res = Gravity.CENTER;
                break;
            case "bottom":
                res = Gravity.BOTTOM;
                break;
            default:
                res = Gravity.CENTER;
        }
        return res;
    }

    /**
     * Orientation 0 gives a 1 px horizontal line across the width; any other value gives a 1 px
     * vertical line. Without a parsable layout.borderColor it is white at 30% alpha.
     */
    private View createDivider(Map<String, String> params, int orientation) {
        View divider = new View(getContext());
        LinearLayout.LayoutParams p = orientation == 0 ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1) : new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        divider.setLayoutParams(p);
        try {
            JSONObject layout = new JSONObject(params.get("layout"));
            divider.setBackgroundDrawable(new ColorDrawable(Color.parseColor(layout.getString("borderColor"))));
        } catch (Exception e) {
            divider.setBackgroundColor(Color.WHITE);
            divider.setAlpha(0.3f);
        }
        return divider;
    }

    /**
     * A button with no "text" throws, which ends the row at that point. The id passed in is the
     * button's index in the array.
     */
    private Button createButton(String id, JSONObject button) throws JSONException {
        Button b = new Button(getContext());
        String buttonText = button.getString("text");
        String buttonColor = button.optString("color", "#FFFFFF");
        b.setText(buttonText);
        // Text size in sp from integer division: a 975 px card gives 975 / 62 = 15.
        b.setTextSize(dialogSize > 0 ? dialogSize / 62 : 13);
        b.setPadding(AdUtils.dpToPx(2, getContext()), AdUtils.dpToPx(2, getContext()), AdUtils.dpToPx(2, getContext()), AdUtils.dpToPx(2, getContext()));
        try {
            b.setTextColor(Color.parseColor(buttonColor));
        } catch (Exception e) {
            b.setTextColor(Color.WHITE);
        }
        try {
            // If any part of actionType.params.skipOffsetInMillis is missing, the catch leaves the
            // button enabled with no countdown; the generated default buttons have no offset.
            long offset = button.getJSONObject("actionType").getJSONObject("params").getLong("skipOffsetInMillis");
            String buttonType = button.getJSONObject("actionType").getString("id");
            // Only a dismiss-type button sets the offset that gates dismiss().
            if (buttonType.equalsIgnoreCase("in-app-notification-dismiss")) {
                skipOffset = offset;
            }
            if (offset > 0) {
                ButtonAction action = new ButtonAction();
                action.skipOffset = offset;
                action.color = buttonColor;
                action.text = buttonText;
                timedButtons.put(b, action);
                b.setEnabled(false);
                b.setTextColor(Color.GRAY);
                // Initial label, e.g. offset 5000 with 1200 ms elapsed gives (5000 - 1200) / 1000
                // = 3 and shows "Skip (3)" for text "Skip".
                b.setText(buttonText + " (" + ((offset - getElapsedMillis()) / 1000) + ")");
            }
        } catch (Exception e) {}
        b.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        b.setLayoutParams(params);
        // A click reports the button's index as the action id to the listener.
        b.setOnClickListener(new View.OnClickListener() {
            final String actionId = id;
            @Override
            public void onClick(View v) {
                adListener.onButton(null, actionId);
            }
        });
        return b;
    }

    private LinearLayout createButtonRow(Map<String, String> params) {
        LinearLayout buttonRow = new LinearLayout(getContext());
        // Without a title the row gets weight 0.12 instead of 0.15, alongside the companion's 0.7
        // and the text's 0.2.
        float height = titleView.getVisibility() == View.GONE ? 0.12f : 0.15f;
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, height);
        buttonRow.setLayoutParams(buttonRowParams);
        try {
            // Buttons come from the "buttons" JSON array; when absent or empty, a Dismiss button
            // is made, plus an Open link button when the current ad's first companion has a
            // click-through URL.
            JSONArray buttonsArray = params != null && params.containsKey("buttons") ? new JSONArray(params.get("buttons")) : null;
            if (buttonsArray == null || buttonsArray.length() <= 0) {
                AdItem ad = OblenoSDK.getInteractiveAdsManager().getCurrentAd();
                CompanionAd companionAd = ad != null && !ad.companionAds.isEmpty() ? ad.companionAds.get(0) : null;
                String link = (companionAd != null ? companionAd.getClickThroughUrl() : null);
                try {
                    JSONArray array = new JSONArray();
                    JSONObject dismissAction;
                    dismissAction = new JSONObject();
                    dismissAction.put("text", "Dismiss");
                    dismissAction.put("actionType", new JSONObject() {{
                        put("id", "in-app-notification-dismiss");
                    }});
                    array.put(dismissAction);
                    if (link != null) {
                        JSONObject linkAction;
                        linkAction = new JSONObject();
                        linkAction.put("text", "Open link");
                        linkAction.put("actionType", new JSONObject() {{
                            put("id", ActionType.BROWSE);
                            put("params", new JSONObject() {{
                                put("url", link);
                            }});
                        }});
                        array.put(linkAction);
                    }
                    buttonActions = array;
                } catch (Exception e) {}
                addButtons(params, buttonRow, buttonActions);
            }
            else {
                addButtons(params, buttonRow, buttonsArray);
            }
        } catch (Throwable e) {}
        return buttonRow;
    }

    private void addButtons(Map<String, String> params, LinearLayout buttonRow, JSONArray buttonsArray) throws JSONException {
        // The player is picked before any button is created, because createButton reads elapsed
        // time from it.
        OblenoPlaybackSessionConfiguration config = OblenoSDK.getInteractiveAdsManager().playbackConfiguration;
        if (config != null) {
            mediaPlayer = config.player;
            // Elapsed time then counts from this position rather than from the start of playback.
            mediaStartPosition = mediaPlayer.getCurrentPosition();
        } else {
            mediaPlayer = OblenoSDK.getMediaPlayer();
        }

        for (int x = 0; x < buttonsArray.length(); x++) {
            JSONObject button = buttonsArray.getJSONObject(x);
            Button b = createButton(String.valueOf(x), button);
            buttonRow.addView(b);
            // n buttons get n - 1 vertical dividers, none after the last.
            if (x < buttonsArray.length() - 1) {
                buttonRow.addView(createDivider(params, 1));
            }
        }
        if (timedButtons.size() > 0) {
            // One runnable updates every timed button, so a single tick serves all countdowns.
            Runnable update = new Runnable() {
                @Override
                public void run() {
                    boolean stillCounting = false;
                    Iterator<Map.Entry<Button, ButtonAction>> iterator =  timedButtons.entrySet().iterator();
                    while(iterator.hasNext()) {
                        Map.Entry<Button, ButtonAction> entry = iterator.next();
                        Button b = entry.getKey();
                        ButtonAction action = entry.getValue();
                        // Integer division enables a button once less than a full second remains,
                        // e.g. offset 5000 with 4200 ms elapsed gives 0.
                        long secondsLeft = (action.skipOffset - getElapsedMillis()) / 1000;
                        if (secondsLeft > 0) {
                            b.setText(action.text + " (" + secondsLeft + ")");
                            b.setTextColor(Color.GRAY);
                            stillCounting = true;
                        }
                        else {
                            b.setEnabled(true);
                            b.setText(action.text);
                            // A color that does not parse gives white, as when the button was built.
                            try {
                                b.setTextColor(Color.parseColor(action.color));
                            } catch (Exception e) {
                                b.setTextColor(Color.WHITE);
                            }
                        }
                    }
                    // One tick per second, however many buttons are still counting down.
                    if (stillCounting) {
                        handler.postDelayed(this, 1000);
                    }
                    // Ticking stops when the dialog is dismissed, which removes the pending tick, or
                    // when setContentView throws.
                    try {
                        setContentView(rootLayout);
                    } catch (Throwable th) {
                        handler.removeCallbacks(this);
                    }
                }
            };
            // First tick one second after the buttons are built.
            handler.postDelayed(update, 1000);
        }
    }

    /**
     * Playback time in ms since mediaStartPosition, or 0 when there is no player.
     */
    private long getElapsedMillis() {
        long elapsedTime = 0;
        if (mediaPlayer != null) {
            elapsedTime = mediaPlayer.getCurrentPosition() - mediaStartPosition;
        }
        return elapsedTime;
    }

    /**
     * Reads text, color, alignment and size from the "title" JSON. If that JSON or its text fails,
     * the title is hidden, and the later lookups on the null object fall back to their defaults.
     */
    private TextView createTitle(Map<String, String> params) {
        TextView title = new TextView(getContext());
        JSONObject titleParam = null;
        try {
            titleParam = new JSONObject(params.get("title"));
            title.setText(titleParam.getString("text"));
        } catch (Exception e) {
            title.setVisibility(View.GONE);
        }
        try {
            title.setTextColor(Color.parseColor(titleParam.getString("color")));
        } catch (Exception e) {
            title.setTextColor(Color.WHITE);
        }
        title.setPadding(AdUtils.dpToPx(4, getContext()), AdUtils.dpToPx(4, getContext()), AdUtils.dpToPx(4, getContext()), AdUtils.dpToPx(2, getContext()));
        try {
            title.setGravity(parseGravity(titleParam.getString("alignment")));
        } catch (Exception e) {
            title.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        }
        float textSize = 0;
        try {
            textSize = Float.valueOf(titleParam.getString("size"));
        } catch (Exception e) {}
        if (textSize > 0) {
            title.setTextSize(textSize);
        } else {
            // Default size from integer division: a 975 px card gives 975 / 42 = 23 sp.
            title.setTextSize(dialogSize > 0 ? dialogSize/42 : 18);
        }
        // The title takes 0.15 of the card's height by weight, or nothing while hidden.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.15f);
        title.setLayoutParams(titleParams);
        return title;
    }

    private FrameLayout createCompanionLayout(Map<String, String> params) {
        JSONObject creativeParam = null;
        FrameLayout mediaBackground = new FrameLayout(getContext());
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.7f);
        mediaParams.gravity = Gravity.CENTER;
        // Without a title the media gets 20 dp above and below instead of 10.
        int margin = titleView.getVisibility() == View.GONE ? 20 : 10;
        mediaParams.setMargins(AdUtils.dpToPx(10, getContext()), AdUtils.dpToPx(margin, getContext()), AdUtils.dpToPx(10, getContext()), AdUtils.dpToPx(margin, getContext()));
        mediaBackground.setLayoutParams(mediaParams);
        companionView = new CompanionAdView(getContext());
        try {
            creativeParam = new JSONObject(params.get("media"));
            String fmt = creativeParam.getString("type");
            CompanionAd.ResourceType type = CompanionAd.ResourceType.fromString(fmt);
            String url = creativeParam.getString("URL");
            // Building a URL checks its format; a malformed URL falls to the default setup instead
            // of loading.
            new URL(url);
            companionView.loadMedia(url, type, fmt);
        } catch (Exception e) {
            companionView.runDefaultSetup();
        }
        FrameLayout.LayoutParams sizeParams;
        try {
            // A size such as "320x180" gives 320 dp by 180 dp; a missing or bad size fills the
            // frame.
            String size[] = creativeParam.getString("size").split("x");
            sizeParams = new FrameLayout.LayoutParams(AdUtils.dpToPx(Integer.parseInt(size[0].trim()), getContext()), AdUtils.dpToPx(Integer.parseInt(size[1].trim()), getContext()));
        } catch (Exception e) {
            sizeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        sizeParams.gravity = Gravity.CENTER;
        companionView.setLayoutParams(sizeParams);
        // Display happens only here: once the companion shows its ad, the window content fades in
        // over 420 ms and Dialog.show runs through super, because this class's show() is empty.
        companionView.setCompanionListener(new OblenoCompanionListener() {
            @Override
            public void onCompanionViewDidDisplayAd(OblenoCompanionView companionAdView) {
                companionView.prepare();
                View root = ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(420);
                root.startAnimation(fadeIn);
                InteractiveAdDialog.super.show();
                adListener.onAction(null, "displayed", null);
            }
        });
        mediaBackground.addView(companionView);
        return mediaBackground;
    }

    /**
     * Corner radius in dp comes from layout.roundCorners and defaults to 4. When the layout JSON
     * is missing, the later lookups on the null object fall back too.
     */
    private RoundedFrameLayout createCard(Map<String, String> params) {
        float radius;
        JSONObject layout = null;
        try {
            layout = new JSONObject(params.get("layout"));
            radius = Float.parseFloat(layout.getString("roundCorners"));
        } catch (Exception e) {
            radius = 4;
        }
        RoundedFrameLayout mainFrame = new RoundedFrameLayout(getContext(), radius);
        // A card side that is not positive gives a 300 dp square instead.
        mainFrame.setLayoutParams(dialogSize > 0 ? new FrameLayout.LayoutParams(dialogSize, dialogSize, Gravity.CENTER) : new FrameLayout.LayoutParams(AdUtils.dpToPx(300, getContext()), AdUtils.dpToPx(300, getContext()), Gravity.CENTER));
        GradientDrawable bgShape = new GradientDrawable();
        try {
            bgShape.setColor(Color.parseColor(layout.getString("backgroundColor")));
        } catch (Exception e) {
            bgShape.setColor(Color.parseColor("#407d9c"));
        }
        try {
            // The border is drawn only when both borderWidth and borderColor parse.
            bgShape.setStroke(AdUtils.dpToPx(Integer.parseInt(layout.getString("borderWidth")), getContext()), Color.parseColor(layout.getString("borderColor")));
        } catch (Exception e) {}
        // The background radius is converted from dp as the card's clip is, so the two match.
        bgShape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getContext().getResources().getDisplayMetrics()));
        mainFrame.setBackgroundDrawable(bgShape);
        return mainFrame;
    }

    /**
     * Full-screen shade behind the card: layout.backdropColor, or black at 50% alpha when that is
     * missing or unparsable.
     */
    private FrameLayout createBackdrop(Map<String, String> params) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        try {
            JSONObject layout = new JSONObject(params.get("layout"));
            frame.setBackgroundDrawable(new ColorDrawable(Color.parseColor(layout.getString("backdropColor"))));
        } catch (Exception e) {
            frame.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            frame.setAlpha(0.5f);
        }
        return frame;
    }

    /**
     * Without a "text" key this returns null. A failure part way through still returns the view,
     * with the later settings unapplied.
     */
    private TextView createContentView(Map<String, String> params) {
        TextView result = null;
        if (!params.containsKey("text")) {
            return null;
        }

        try {
            result = new TextView(getContext());
            JSONObject textObj = new JSONObject(params.get("text"));
            result.setText(textObj.getString("content"));
            result.setTextColor(Color.parseColor(textObj.getString("color")));
            result.setGravity(parseGravity(textObj.getString("alignment")));
            LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.2f);
            resultParams.setMargins(AdUtils.dpToPx(10, getContext()), AdUtils.dpToPx(0, getContext()), AdUtils.dpToPx(10, getContext()), AdUtils.dpToPx(10, getContext()));
            result.setLayoutParams(resultParams);
            float textSize = Float.valueOf(textObj.getString("size"));
            if (textSize > 0) {
                result.setTextSize(textSize);
            } else {
                // Used only when the size parses to 0 or less, e.g. 975 / 77 = 12 sp.
                result.setTextSize(dialogSize > 0 ? dialogSize/77 : 8);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Left empty so outside calls cannot show the dialog before its media is displayed.
     */
    @Override
    public void show() {

    }

    /**
     * Fades the window's content with the platform fade-out animation, then dismisses and drops
     * all pending handler work, which ends any countdown.
     */
    public void fadeOut() {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Goes through super to close without passing the skip-offset gate again.
                InteractiveAdDialog.super.dismiss();
                handler.removeCallbacksAndMessages(null);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ((ViewGroup) getWindow().getDecorView()).getChildAt(0).startAnimation(fadeOut);
    }

    @Override
    public void dismiss() {
        // With skipOffset 5000 and 3000 ms elapsed, 2 seconds remain and the call is ignored. With
        // no dismiss offset, skipOffset is 0 and the call proceeds whenever elapsed time is zero
        // or more.
        long secondsLeft = (skipOffset - getElapsedMillis()) / 1000;
        if (secondsLeft <= 0) {
            adListener.onAction(null, "dismissed", null);
            fadeOut();
        }
    }

}
