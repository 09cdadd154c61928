/*
 * Holds one minute point: price, volume, average, a sell flag and an integer date.
 */
package com.welvarel.android.model.graphic.minute;

import java.io.Serializable;

public class MinuteEntity implements Serializable {
    public float price;
    public float volume;
    public float average;
    public boolean sell;
    public int date;
}
