package com.library.localpush;

/**
 * The next local push as PushStore reads it: what the notification shows and how many minutes
 * remain until it is due (0 or less once its time has come).
 */
public class PushRecord {
    public String title;
    public String message;
    public String icon;
    public String sound;
    public int minutes;
}
