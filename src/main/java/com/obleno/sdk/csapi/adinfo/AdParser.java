/*
 * Reads the root element of an ad response, works out its protocol type and version, and builds
 * the matching ad objects. parseAd picks the protocol from the root tag name and version attribute
 * and may ping a DAAST error URL. It then counts the Ad elements: more than one yields an AdList,
 * exactly one yields a WrapperAd or InlineAd, and other cases yield null. Because parseAd returns
 * these as AdParser, they are AdParser subtypes. The instance methods here are defaults that only
 * log an error, for subclasses to override.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.AdData;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.adinfo.request.source.AdRequestSource;
import com.obleno.sdk.csapi.adinfo.vast.ads.InlineAd;
import com.obleno.sdk.csapi.adinfo.vast.ads.WrapperAd;
import com.obleno.sdk.csapi.adinfo.vo.ProtocolInfo;
import com.obleno.sdk.csapi.adinfo.vo.TemplateVo;
import com.obleno.sdk.csapi.tracking.ImpressionTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.net.XmlUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdParser implements AdParserListener {
    private static final String TAG = AdParser.class.getSimpleName();

    public String type = "";
    protected boolean initialized = false;

    /**
     * adXML must be non-null, since its tag name is read before any check.
     */
    public static AdParser parseAd(Element adXML, AdData.AdDataSource dataSource) {
        ProtocolInfo protocolInfo;

        // Root tags are compared case-insensitively. A template root is labelled VAST V11, but
        // that version is not in the lists checked below. Such a document therefore produces an
        // empty AdList when it has several ads, and null when it has one.
        if (adXML.getTagName().equalsIgnoreCase("template")) {
            //implicit handled as VAST v1.1 the time being
            protocolInfo = new ProtocolInfo(AdRequestParameters.OblenoProtocolType.VAST.toString(), AdRequestParameters.ProtocolVersion.V11.toString());
        } else if (adXML.getTagName().equalsIgnoreCase(AdRequestParameters.OblenoProtocolType.VAST.toString())) {
            String docVersion = adXML.getAttribute("version");

            // In DOM a missing version attribute reads as the empty string, which falls to the
            // default branch like any value other than "3.0" or "4.0".
            switch(docVersion) {
                case "3.0":
                    protocolInfo = new ProtocolInfo(AdRequestParameters.OblenoProtocolType.VAST.toString(), AdRequestParameters.ProtocolVersion.V30.toString());
                    break;
                case "4.0":
                    protocolInfo = new ProtocolInfo(AdRequestParameters.OblenoProtocolType.VAST.toString(), AdRequestParameters.ProtocolVersion.V40.toString());
                    break;
                default:
                    //VAST version 2.0 is treated by default
                    protocolInfo = new ProtocolInfo(AdRequestParameters.OblenoProtocolType.VAST.toString(), AdRequestParameters.ProtocolVersion.V20.toString());
            }
        } else if (adXML.getTagName().equalsIgnoreCase(AdRequestParameters.OblenoProtocolType.DAAST.toString())) {
            // DAAST is always given version V10, whatever the document declares.
            protocolInfo = new ProtocolInfo(AdRequestParameters.OblenoProtocolType.DAAST.toString(), AdRequestParameters.ProtocolVersion.V10.toString());
        } else {
//            Obleno protocol -> no version defined, default type/version
            protocolInfo = new ProtocolInfo(AdRequestParameters.OblenoProtocolType.OBLENO.toString(), AdRequestParameters.ProtocolVersion.V16.toString());
        }

        if (protocolInfo.type.equalsIgnoreCase(AdRequestParameters.OblenoProtocolType.VAST.toString()) || protocolInfo.type.equalsIgnoreCase(AdRequestParameters.OblenoProtocolType.DAAST.toString())) {

            //creating AdList object
            AdList adList;

            //parse DAAST 1.0 Error: only the root's own Error, not the ones inside its ads
            if (protocolInfo.type.equalsIgnoreCase(AdRequestParameters.OblenoProtocolType.DAAST.toString()) && dataSource == AdData.AdDataSource.CLIENT_SIDE) {
                // Runs only for client-side DAAST responses. If reading the text throws, errorUrl
                // stays null and ping is still called with it.
                String errorUrl = null;
                NodeList errorNodeList = XmlUtils.getNodeList(adXML, "Error", true);
                if (errorNodeList != null && errorNodeList.getLength() > 0) {
                    try {
                        errorUrl = errorNodeList.item(0).getTextContent();
                    } catch (Exception e) {
                        Logger.log(LoggingBehavior.ERRORS, TAG, "Error getting error tag ");
                    }
                    ImpressionTracker.ping(errorUrl);
                }
            }

            //how many ads in the response?
            int numberOfAds = adXML.getElementsByTagName("Ad").getLength();
            // The count includes Ad elements at any depth below the root, not only direct
            // children.
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "numberOfAds=" + numberOfAds);

            // With more than one Ad the list is returned even when the version check below fails,
            // in which case it stays empty.
            if (numberOfAds > 1) {
                //list of ads
                adList = new AdList();

                //the protocol supports its getting as a list
                if (protocolInfo.type.equalsIgnoreCase(AdRequestParameters.OblenoProtocolType.DAAST.toString().toLowerCase(Locale.ROOT))
                        || (protocolInfo.type.equalsIgnoreCase(AdRequestParameters.OblenoProtocolType.VAST.toString().toLowerCase(Locale.ROOT))
                        && (protocolInfo.version.equals(AdRequestParameters.ProtocolVersion.V40.toString())
                        || protocolInfo.version.equals(AdRequestParameters.ProtocolVersion.V30.toString())
                        || protocolInfo.version.equals(AdRequestParameters.ProtocolVersion.V20.toString())))) {
                    NodeList adsList = adXML.getElementsByTagName("Ad");

                    for (int i = 0; i < adsList.getLength(); i++) {
                        Element adElement = (Element) adsList.item(i);

                        // Each Ad becomes a WrapperAd when getExistingTagName reports Wrapper, in
                        // any letter case, and an InlineAd otherwise.
                        if (XmlUtils.getExistingTagName(adElement, "Wrapper", "InLine").equalsIgnoreCase("Wrapper")) {
                            adList.addAd(new WrapperAd(adElement));
                        } else {
                            adList.addAd(new InlineAd(adElement));
                        }
                    }
                }
                return adList;
            } else if (numberOfAds > 0) {
                //getting the first Ad conform to VAST (could be 1); document contains just one Ad -> return value as an object
                Element firstAd = XmlUtils.getFirstElement(adXML, "Ad", true);
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "adXML=" + firstAd);

                //determined exactly which VAST protocol version

                if (protocolInfo.type.equalsIgnoreCase(AdRequestParameters.OblenoProtocolType.DAAST.toString().toLowerCase(Locale.ROOT))
                        || (protocolInfo.type.equalsIgnoreCase(AdRequestParameters.OblenoProtocolType.VAST.toString().toLowerCase(Locale.ROOT))
                        && (protocolInfo.version.equals(AdRequestParameters.ProtocolVersion.V40.toString())
                        || protocolInfo.version.equals(AdRequestParameters.ProtocolVersion.V30.toString())
                        || protocolInfo.version.equals(AdRequestParameters.ProtocolVersion.V20.toString())))) {

                    if (XmlUtils.getExistingTagName(firstAd, "Wrapper", "InLine").equalsIgnoreCase("Wrapper")) {
                        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "Wrapper ad");
                        return new WrapperAd(firstAd);
                    } else {
                        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "InLine ad");
                        // Only InlineAd construction is guarded: a NullPointerException there is
                        // logged and turned into null, while one from WrapperAd propagates to the
                        // caller.
                        try {
                            return new InlineAd(firstAd);
                        } catch (NullPointerException npe) {
                            Logger.log(LoggingBehavior.ERRORS, TAG, npe.getClass().getSimpleName() + ": " + npe.getMessage());
                            return null;
                        }
                    }
                }
            } else {
                // Zero Ad elements: logged, and the caller gets null.
                Logger.log(LoggingBehavior.ERRORS, TAG, "No Ad tag found in the vast xml response!");
                return null;
            }
        }
        // Reached for protocols other than VAST and DAAST, and for a single Ad whose version fails
        // the check above.
        return null;
    }

    /**
     * Default that logs and returns null; a subclass that produces templates must override it.
     */
    public ArrayList<TemplateVo> parseAds(AdRequestSource adRequestSource) {
        Logger.log(LoggingBehavior.ERRORS, TAG, "46 Override");
        return null;
    }

    public AdParser() {
    }

    /**
     * Both listener callbacks only log an error here; a subclass that reacts to updates must
     * override them.
     */
    @Override
    public void onUpdate() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "Override 213");
    }

    @Override
    public void onUpdate(String xmlToParse) {
        Logger.log(LoggingBehavior.ERRORS, TAG, "Override 219");
    }
}
