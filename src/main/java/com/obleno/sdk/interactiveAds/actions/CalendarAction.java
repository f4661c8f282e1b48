/*
 * Turns an ad action's string parameters into a calendar insert Intent and hands it to whichever
 * app handles it. start() reads adAction.params and requires a title, begin time and end time. It
 * adds each optional field only when its key is present, then starts the activity. A successful
 * start sends the "presented" event and completes the action, while a missing required key or no
 * handling app ends in fail().
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.obleno.sdk.csapi.adinfo.vo.interactive.AdAction;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.actions.base.Action;

import java.util.Map;

public final class CalendarAction extends Action {

    /**
     * Keys looked up in adAction.params; every value arrives as a string and start() converts it
     * as each key needs.
     */
    private String titleKey = "title";
    private String descriptionKey = "description";
    private String beginTimeKey = "beginTime";
    private String endTimeKey = "endTime";
    private String locationKey = "eventLocation";
    private String availabilityKey = "availability";
    private String emailKey = "mail";
    private String allDayKey = "allDay";
    private String recurrenceCountKey = "rCount";
    private String recurrenceFreqKey = "rFreq";

    public CalendarAction(AdAction adAction) {
        super(adAction);
    }

    @Override
    public final void start(Context context) {
        Map<String, String> params = adAction.params;
        // All three required keys must be present; otherwise no Intent is built and the else
        // branch fails the action.
        if (params.containsKey(titleKey) && params.containsKey(beginTimeKey) && params.containsKey(endTimeKey)) {
            // FLAG_ACTIVITY_NEW_TASK lets the insert screen start from a Context that is not an
            // Activity. Begin and end must be decimal millisecond strings: Long.parseLong throws
            // NumberFormatException otherwise, and that exception is not caught inside start().
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(params.get(beginTimeKey)))
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(params.get(endTimeKey)))
                    .putExtra(CalendarContract.Events.TITLE, params.get(titleKey));

            if (params.containsKey(descriptionKey)) {
                intent.putExtra(CalendarContract.Events.DESCRIPTION, params.get(descriptionKey));
            }

            if (params.containsKey(allDayKey)) {
                // Boolean.valueOf yields true only for "true" in any letter case; any other value,
                // such as "yes" or "1", sends false.
                intent.putExtra(CalendarContract.Events.ALL_DAY, Boolean.valueOf(params.get(allDayKey)));
            }

            if (params.containsKey(locationKey)) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, params.get(locationKey));
            }

            if (params.containsKey(availabilityKey)) {
                int availability = CalendarContract.Events.AVAILABILITY_BUSY;
                // The default label sits on the busy case and falls through to it, so an
                // unrecognised value such as "free" is sent as busy.
                switch (params.get(availabilityKey)) {
                    default:
                    case "busy":
                        availability = CalendarContract.Events.AVAILABILITY_BUSY;
                        break;
                    case "available":
                        availability
                                = CalendarContract.Events.AVAILABILITY_FREE;
                        break;
                    case "tentative":
                        availability
                                = CalendarContract.Events.AVAILABILITY_TENTATIVE;
                        break;
                }
                intent.putExtra(CalendarContract.Events.AVAILABILITY, availability);
            }

            if (params.containsKey(emailKey)) {
                intent.putExtra(Intent.EXTRA_EMAIL, params.get(emailKey));
            }

            String recurrence = null;

            if (params.containsKey(recurrenceFreqKey)) {
                recurrence = "FREQ=" + params.get(recurrenceFreqKey);
            }

            // A count is only appended to a frequency: rFreq "WEEKLY" with rCount "4" gives
            // "FREQ=WEEKLY;COUNT=4", while rCount alone adds no rule.
            if (recurrence != null && params.containsKey(recurrenceCountKey)) {
                recurrence += ";COUNT=" + params.get(recurrenceCountKey);
            }

            if (recurrence != null) {
                intent.putExtra(CalendarContract.Events.RRULE, recurrence);
            }


            // Without an app that adds calendar events the action fails, and neither "presented"
            // nor complete() happens.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", " No app to add the event: " + e.getMessage());
                fail();
                return;
            }
            sendEvent("presented");
            complete();
        } else {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", " Required parameters missing from Ad");
            fail();
        }
    }
}
