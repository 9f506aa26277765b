/*
 * A plain value holder whose public fields are set once by the constructor; it compares nothing
 * itself, so callers check the installed version code against latestVersionCode and
 * minVersionCode.
 */
package com.renravo.model;

/**
 * The latest version the server offers; below minVersionCode the update is forced.
 */
public class UpdateInfo
{
    public int latestVersionCode;
    public String versionName;
    public long releaseTime;
    public int minVersionCode;

    public UpdateInfo(int latestVersionCode, String versionName, long releaseTime, int minVersionCode)
    {
        this.latestVersionCode = latestVersionCode;
        this.versionName = versionName;
        this.releaseTime = releaseTime;
        this.minVersionCode = minVersionCode;
    }
}
