package com.obleno.sdk.csapi.adinfo.vo;

import com.obleno.sdk.csapi.adinfo.NonLinearAd;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;

import java.util.ArrayList;

/**
 * What AdInfo.toAdListItems reads from one non-linear creative: the details of a creative, with
 * its trigger and static resource.
 */
public class AdListItem extends AdDetails {
    /**
     * Null when the NonLinear has no offset attribute.
     */
    public NonLinearAd.Trigger trigger;
    public CompanionAd.StaticResource staticResource;
    public ArrayList<MediaFile> assetTypes;
}
