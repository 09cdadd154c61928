/*
 * Holds one block's chart data: a base line, up to two stock lines with their names, a value range
 * over them all, and a point index.
 */
package com.welvarel.android.model2.discovery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlockMLineData implements Serializable {
    public List<Float> baseMLine;
    public List<Float> lineOne = new ArrayList<Float>();
    public List<Float> lineTwo = new ArrayList<Float>();
    public String nameOne;
    public String nameTwo;
    public float maxValue;
    public float minValue;
    public int pointIndex;
}
