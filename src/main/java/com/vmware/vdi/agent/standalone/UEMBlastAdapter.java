/*
 * Translates the string codes of a UEMPolicy into typed Blast settings once, in the constructor,
 * and exposes them through plain getters. Each setting is read independently, so one invalid code
 * does not affect the others. A null field means the policy gave no value, the code was not
 * recognised, or the feature details were not read. An invalid code is logged and leaves its field
 * null, so callers cannot tell it apart from an absent one.
 */
package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.standalone.uem.UEMPolicy;
import com.vmware.vdi.logger.Logger;

public class UEMBlastAdapter {
    private static Logger log = Logger.getLogger(UEMBlastAdapter.class);
    
    /* USB */
    private Boolean usbEnable = null;
    /* CDR */
    private Boolean cdrEnable = null;
    /**
     * Set only when CDR is enabled: A for code 1 and R for code 2; it stays null for code 0.
     */
    private String cdrPermission = null;
    /* Clipboard */
    private Boolean clipboardEnable = null;
    /**
     * Holds the raw clipboard code, 0 through 3, including 0 when the clipboard is disabled.
     */
    private String clipboardDirection = null;
    /* Watermark */
    /*   Enable */
    private Boolean watermarkEnable = null;
    /*   Others */
    private String watermarkImageLayout = null;
    /**
     * The watermark detail fields are filled only when the watermark code is 1, and each stays
     * null when the policy returns null for it.
     */
    private String watermarkTextRotation = null;
    private String watermarkOpacity = null;
    private String watermarkMargin = null;
    private String watermarkText = null;
    private String watermarkFontName = null;
    private String watermarkFontSize = null;
    /* BlockScreenCapture */
    private Boolean blockScreenCaptureEnable = null;
    
    /* Operations */
    /**
     * Constructor: use UEMPolicy object to initialize
     * 
     * @param uemPolicy the policy to read settings from
     */
    public UEMBlastAdapter(UEMPolicy uemPolicy) {
        // A null policy leaves every setting null, but the object is still built.
        if (uemPolicy == null) {
            log.error("Null DEMPolicy instance");
            return;
        }

        String policy = uemPolicy.getUSBPolicy();
        if (policy != null) {
            // Codes are matched exactly with equals, so a value such as " 1" or "true" is logged
            // as invalid.
            if (policy.equals("0")) {
                this.usbEnable = new Boolean(false);
            } else if (policy.equals("1")) {
                this.usbEnable = new Boolean(true);
            } else {
                log.error("Invalid DEM USB policy: " + policy);
            }
        }

        policy = uemPolicy.getCDRPolicy();
        if (policy != null) {
            // Code 0 disables CDR and leaves the permission null.
            if (policy.equals("0")) {
                this.cdrEnable = new Boolean(false);
            } else if (policy.equals("1")) {
                this.cdrEnable = new Boolean(true);
                this.cdrPermission = "A";
            } else if (policy.equals("2")) {
                this.cdrEnable = new Boolean(true);
                this.cdrPermission = "R";
            } else {
                log.error("Invalid DEM CDR policy: " + policy);
            }
        }

        policy = uemPolicy.getClipboardPolicy();
        if (policy != null) {
            if (policy.equals("0")) {
                this.clipboardEnable = new Boolean(false);
                this.clipboardDirection = policy;
            } else if (policy.equals("1") || policy.equals("2") || policy.equals("3")) {
                this.clipboardEnable = new Boolean(true);
                this.clipboardDirection = policy;
            } else {
                log.error("Invalid DEM clipboard policy: " + policy);
            }
        }
        
        policy = uemPolicy.getWatermarkPolicy();
        if (policy != null) {
            if (policy.equals("0")) {
                this.watermarkEnable = new Boolean(false);
            } else if (policy.equals("1")) {
                // The details are read only in this branch, so a disabled or invalid watermark
                // leaves them all null.
                this.watermarkEnable = new Boolean(true);
                String setting = uemPolicy.getWatermarkImageLayout();
                if (setting != null) {
                    this.watermarkImageLayout = setting;
                }
                setting = uemPolicy.getWatermarkTextRotation();
                if (setting != null) {
                    this.watermarkTextRotation = setting;
                }
                setting = uemPolicy.getWatermarkOpacity();
                if (setting != null) {
                    this.watermarkOpacity = setting;
                }
                setting = uemPolicy.getWatermarkMargin();
                if (setting != null) {
                    this.watermarkMargin = setting;
                }
                setting = uemPolicy.getWatermarkText();
                if (setting != null) {
                    this.watermarkText = setting;
                }
                setting = uemPolicy.getWatermarkFontName();
                if (setting != null) {
                    this.watermarkFontName = setting;
                }
                setting = uemPolicy.getWatermarkFontSize();
                if (setting != null) {
                    this.watermarkFontSize = setting;
                }           
            } else {
                log.error("Invalid DEM watermark policy: " + policy);
            }
        }
        
        // Uses the same 0 or 1 scheme as USB.
        policy = uemPolicy.getBlockScreenCapturePolicy();
        if (policy != null) {
             if (policy.equals("0")) {
                 this.blockScreenCaptureEnable = new Boolean(false);
             } else if (policy.equals("1")) {
                 this.blockScreenCaptureEnable = new Boolean(true);
             } else {
                 log.error("Invalid DEM BlockScreenCapture policy: " + policy);
             }
             
        }
    }
    
    /**
     * The Boolean getters return null rather than false when a setting is unset or invalid, so
     * unboxing their result without a check throws NullPointerException.
     */
    public Boolean getUSBEnable() {
        return this.usbEnable;
    }
    
    public Boolean getCDREnable() {
        return this.cdrEnable;
    }
    
    public String getCDRPermission() {
        return this.cdrPermission;
    }
    
    public Boolean getClipboardEnable() {
        return this.clipboardEnable;
    }
    
    public String getClipboardDirection() {
        return this.clipboardDirection;
    }
    
    public Boolean getWatermarkEnable() {
        return this.watermarkEnable;
    }
    
    public String getWatermarkImageLayout() {
        return this.watermarkImageLayout;
    }
    
    public String getWatermarkTextRotation() {
        return this.watermarkTextRotation;
    }
    
    public String getWatermarkOpacity() {
        return this.watermarkOpacity;
    }
    
    public String getWatermarkMargin() {
        return this.watermarkMargin;
    }
    
    public String getWatermarkText() {
        return this.watermarkText;
    }
    
    public String getWatermarkFontName() {
        return this.watermarkFontName;
    }
    
    public String getWatermarkFontSize() {
        return this.watermarkFontSize;
    }

    public Boolean getBlockScreenCaptureEnable() {
        return this.blockScreenCaptureEnable;
    }
}
