/*
 * Turns one Ad element, InLine or Wrapper, into the lists AdInfo holds, after AdInfo's constructor
 * has read the element. The Impression URLs come first, then each Creative in document order. A
 * Creative can feed more than one list: a LinearAd, NonLinearAds and CompanionAds. The interactive
 * data is read last, from the extensions AdInfo exposes.
 */
package com.obleno.sdk.csapi.adinfo.vast.ads;

import com.obleno.sdk.csapi.adinfo.AdInfo;
import com.obleno.sdk.csapi.adinfo.LinearAd;
import com.obleno.sdk.csapi.adinfo.NonLinearAd;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdData;
import com.obleno.sdk.csapi.tracking.ImpressionTracker;
import com.obleno.sdk.net.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A VAST or DAAST {@code <Ad>}, InLine or Wrapper: its Impression URLs, its creatives (Linear,
 * NonLinear and Companion) and its interactive extension.
 */
public class VastAd extends AdInfo {

    public VastAd(Element adXML) {
        super(adXML);
        impressionList = new ArrayList<ImpressionTracker>();
        NodeList impressions = XmlUtils.getNodeList(adXML, "Impression", false);
        for (int i = 0; impressions != null && i < impressions.getLength(); i++) {
            String url = impressions.item(i).getTextContent().trim();
            // Blank Impression elements are skipped; with none the list is empty, not null.
            if (!url.isEmpty()) {
                impressionList.add(new ImpressionTracker(url));
            }
        }
        // One Creative may add to all three lists, so list positions do not line up across
        // linearAds, nonLinearAds and companionAds.
        NodeList creatives = XmlUtils.getNodeList(adXML, "Creative", false);
        for (int i = 0; creatives != null && i < creatives.getLength(); i++) {
            Element creative = (Element) creatives.item(i);
            // Only the first Linear of a Creative is read.
            Element linear = XmlUtils.getFirstElement(creative, "Linear", true);
            if (linear != null) {
                linearAds.add(new LinearAd(creative, linear));
            }
            // Each NonLinear gets the enclosing Creative element, so all of them share that
            // creative's sequence and id.
            NodeList nonLinears = XmlUtils.getNodeList(XmlUtils.getFirstElement(creative, "NonLinearAds", true), "NonLinear", true);
            for (int j = 0; nonLinears != null && j < nonLinears.getLength(); j++) {
                nonLinearAds.add(new NonLinearAd(creative, (Element) nonLinears.item(j)));
            }
            NodeList companions = XmlUtils.getNodeList(XmlUtils.getFirstElement(creative, "CompanionAds", true), "Companion", true);
            for (int j = 0; companions != null && j < companions.getLength(); j++) {
                companionAds.add(new CompanionAd((Element) companions.item(j)));
            }
        }
        // Stays null when no Extension has type "interactive"; only the first such extension is
        // read.
        interactiveAd = InteractiveAdData.fromExtensions(getExtensions());
    }

    @Override
    public ArrayList<ImpressionTracker> getImpressions() {
        return impressionList;
    }

    /**
     * Null when the ad has no interactive extension.
     */
    @Override
    public InteractiveAdData getInteractiveAd() {
        return interactiveAd;
    }
}
