/*
 * Holds one minute-chart date label placed at a float position.
 */
package com.welvarel.android.model.graphic.minute;

import java.io.Serializable;

public class MinuteDate implements Serializable {
    public float position;
    public String date;
}
