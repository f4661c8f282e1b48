package com.obleno.sdk.csapi.adinfo.vo;

/**
 * An entry of AdParser.parseAds; the parsers of this SDK do not override it.
 */
public class TemplateVo {
}
