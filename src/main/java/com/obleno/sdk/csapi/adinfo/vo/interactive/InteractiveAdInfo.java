package com.obleno.sdk.csapi.adinfo.vo.interactive;

/**
 * The interactive part of an ad: its own action (may be null) and the dialog's parameters.
 */
public final class InteractiveAdInfo {
    public AdAction action;
    /**
     * Never null after toInteractiveAdInfo; action stays null when missing or unparsable.
     */
    public AdParameters parameters = new AdParameters();
}
