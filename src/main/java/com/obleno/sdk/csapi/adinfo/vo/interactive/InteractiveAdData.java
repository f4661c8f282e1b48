package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.net.XmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The interactive extension of an ad, read from the Extension elements that AdInfo.getExtensions()
 * gives. The format:
 * <pre>
 * &lt;Extensions&gt;
 *   &lt;Extension type="interactive"&gt;
 *     &lt;Parameter name="title"&gt;&lt;![CDATA[{"text":"Like it?","color":"#000000","alignment":"center","size":"18"}]]&gt;&lt;/Parameter&gt;
 *     &lt;Parameter name="media"&gt;&lt;![CDATA[{"type":"image/png","URL":"https://host/banner.png","size":"300x250"}]]&gt;&lt;/Parameter&gt;
 *     &lt;Parameter name="text"&gt;&lt;![CDATA[{"content":"Tap below","color":"#333333","alignment":"left","size":"14"}]]&gt;&lt;/Parameter&gt;
 *     &lt;Parameter name="buttons"&gt;&lt;![CDATA[[{"text":"Skip","color":"#0000FF","actionType":{"id":"…","params":{…}}}]]]&gt;&lt;/Parameter&gt;
 *     &lt;Parameter name="layout"&gt;&lt;![CDATA[{"backgroundColor":"#FFFFFF","backdropColor":"#80000000","borderColor":"#CCCCCC","borderWidth":"1","roundCorners":"8"}]]&gt;&lt;/Parameter&gt;
 *     &lt;Parameter name="initialInactivityTimeInMillis"&gt;10000&lt;/Parameter&gt;
 *     &lt;Parameter name="extendableTimeInMillis"&gt;5000&lt;/Parameter&gt;
 *     &lt;Parameter name="action"&gt;&lt;![CDATA[{"id":"…","params":{…}}]]&gt;&lt;/Parameter&gt;
 *   &lt;/Extension&gt;
 * &lt;/Extensions&gt;
 * </pre>
 * Each Parameter's trimmed text is its value: JSON text for title, media, text, buttons and layout
 * (as InteractiveAdDialog reads them), a number of milliseconds for the two times. Every
 * parameter is optional. All but "action" become the dialog's parameter values; "action" is one
 * action entry (the shape of a button's "actionType") and becomes the ad's action. Of several
 * interactive extensions the first is used; other Extension types are ignored.
 */
public class InteractiveAdData {
    private static final String TAG = InteractiveAdData.class.getSimpleName();
    private static final String TYPE = "interactive";
    private static final String ACTION = "action";

    private final Map<String, String> parameters = new HashMap<String, String>();
    private String action;

    private InteractiveAdData() {
    }

    /**
     * Null when none of the extensions is interactive (or there are none).
     */
    public static InteractiveAdData fromExtensions(NodeList extensions) {
        for (int i = 0; extensions != null && i < extensions.getLength(); i++) {
            Element extension = (Element) extensions.item(i);
            // The type matches "interactive" in any case. A missing type attribute reads as "" and
            // never matches.
            if (TYPE.equalsIgnoreCase(extension.getAttribute("type"))) {
                InteractiveAdData data = new InteractiveAdData();
                NodeList parameters = XmlUtils.getNodeList(extension, "Parameter", true);
                for (int j = 0; parameters != null && j < parameters.getLength(); j++) {
                    Element parameter = (Element) parameters.item(j);
                    // A Parameter without a name attribute is stored under the key "".
                    String name = parameter.getAttribute("name");
                    String value = parameter.getTextContent().trim();
                    if (ACTION.equals(name)) {
                        // A later "action" Parameter overwrites an earlier one; the same holds for
                        // duplicate names in the map.
                        data.action = value;
                    } else {
                        data.parameters.put(name, value);
                    }
                }
                // Returning inside the loop makes the first interactive extension win, so later
                // ones are never read.
                return data;
            }
        }
        return null;
    }

    /**
     * An action that is not a JSON object is logged and left out.
     */
    public InteractiveAdInfo toInteractiveAdInfo() {
        InteractiveAdInfo info = new InteractiveAdInfo();
        info.parameters = new AdParameters();
        // Copied so that changes to the returned info never reach this data, and each call starts
        // from the parsed values.
        info.parameters.values = new HashMap<String, String>(parameters);
        // The value is trimmed text, so an empty action Parameter gives "", not null. That "" then
        // fails to parse and is logged.
        if (action != null) {
            try {
                info.action = new AdAction(new JSONObject(action));
            } catch (Exception e) {
                Logger.log(LoggingBehavior.ERRORS, TAG, "Bad interactive action " + action + ": " + e.getMessage());
            }
        }
        return info;
    }
}
