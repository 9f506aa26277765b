/*
 * Plain data holder for one alert, filled field by field by AlertList.parseAlerts.
 */
package com.renravo.model;

import java.util.Calendar;

public class Alert
{
    public long alertId;
    public long userId;
    public String description;
    public byte type;
    public long parameter;
    public Calendar dateTime;
    public boolean visited;
}
