/*
 * A mutable bean carrying version, device and licence details as plain fields, with a single
 * derived check on the expiry time.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 中间件信息
 */
public class MiddlewareInfo {

    private String ver;
    /**
     * Compared directly with System.currentTimeMillis, so it is in epoch milliseconds; the default
     * of 0 counts as expired.
     */
    private long expireTime;
    private String deviceSerial;
    private String sdk;
    private String cpuArch;
    private String firmware;
    /**
     * Held as text rather than as a number; in the tests a fresh start reports "0".
     */
    private String featureCount;

    /**
     * 是否已激活: true while the expiry time lies ahead.
     */
    public boolean isActivator() {
        // The comparison is strict, so at the exact expiry millisecond the device already counts
        // as not activated.
        return expireTime > System.currentTimeMillis();
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getCpuArch() {
        return cpuArch;
    }

    public void setCpuArch(String cpuArch) {
        this.cpuArch = cpuArch;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getFeatureCount() {
        return featureCount;
    }

    public void setFeatureCount(String featureCount) {
        this.featureCount = featureCount;
    }
}
