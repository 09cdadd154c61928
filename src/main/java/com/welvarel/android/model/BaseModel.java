/*
 * Base for response models: holds an error message, an error code and a time value, plus an empty
 * parseJson that subclasses override.
 */
package com.welvarel.android.model;

import java.io.Serializable;
import java.util.Map;

public class BaseModel implements Serializable {

    protected static final String TAG = BaseModel.class.getClass().getName();

    public String errorMsg;
    public int errorCode;
    public long mTime;

    public void parseJson(String json, Map<String, String> responseHeaders) {
    }

}
