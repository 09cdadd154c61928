/*
 * Holds the signed-in user as one process-wide object, kept in SharedPreferences as JSON. The
 * instance is built on the first call to getLocalUserInfo and restores its fields from the saved
 * JSON. persist uses reflection to write the int and String instance fields back, and remove
 * deletes the saved JSON and swaps in an empty instance. Field names double as JSON keys, so
 * renaming a field loses its saved value.
 */
package com.welvarel.android.model.user;

import com.welvarel.android.KApplication;
import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBaseModel extends BaseModel {
    private static final String TAG = UserBaseModel.class.getName();

    private static final String SP_LOCAL_USER_INFO_JSON = "SP_LOCAL_USER_INFO_JSON";

    /**
     * The static field is created when getLocalUserInfo first touches Internal, and class
     * initialisation makes that happen once.
     */
    private static class Internal {
        public static UserBaseModel instance = new UserBaseModel();
    }

    private UserBaseModel() {
        // An empty string means nothing was saved, so every field stays null.
        String savedJson = KApplication.sharedPreferences.getString(SP_LOCAL_USER_INFO_JSON, "");
        if (savedJson.length() > 0) {
            this.loadFromJson(savedJson);
        }
    }

    public static UserBaseModel getLocalUserInfo() {
        return Internal.instance;
    }

    public String id;
    public String name;
    public String phone;
    public String bindWeixin;
    public String bindQQ;
    public String bindWeibo;
    public String token;


    /**
     * A token of "", as stored when the login answer lacks ukey, counts as signed out.
     */
    public boolean isLogin() {
        return token != null && !token.equals("");
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is ignored.
     */
    public void persist() {
        JSONObject localJson = this.toJson();
        // Save the json
        KApplication.sharedPreferences.edit().putString(SP_LOCAL_USER_INFO_JSON, localJson.toString()).commit();
    }

    public void remove() {
        KApplication.sharedPreferences.edit().remove(SP_LOCAL_USER_INFO_JSON).commit();
        // This must follow the removal above: the new instance's constructor reads the same key,
        // which is now gone, so it starts empty. References taken earlier from getLocalUserInfo
        // still hold the old values.
        UserBaseModel.Internal.instance = new UserBaseModel();
    }

    private void loadFromJson(String jsonString) {
        Class<?> instanceClazz = this.getClass();
        Field[] fields = instanceClazz.getDeclaredFields();
        JSONObject instanceJson = null;
        try {
            instanceJson = new JSONObject(jsonString);
        } catch (JSONException e) {
            return;
        }
        for (Field f : fields) {
            String name = f.getName();
            Class<?> valueType = f.getType();
            try {
                // Only fields present in the saved json are restored
                if (instanceJson.has(name)) {
                    // int
                    if (valueType == int.class) {
                        int intValue = instanceJson.getInt(name);
                        f.setInt(this, intValue);
                    }
                    // String
                    else if (valueType == String.class) {
                        String strValue = instanceJson.getString(name);
                        f.set(this, strValue);
                    }
                }
            } catch (Exception e) {
                Loger.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void parseJson(String resultJson, Map<String, String> headers) {
    }

    private JSONObject toJson() {
        Class<?> clazz = this.getClass();
        JSONObject rootJson = new JSONObject();
        Field[] fields = clazz.getDeclaredFields();

        for (Field f : fields) {
            // Ignore static fields
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                // int
                if (f.getType() == int.class) {
                    rootJson.put(f.getName(), f.getInt(this));
                }
                // String
                else if (f.getType() == String.class) {
                    // org.json drops a key whose value is null, so a null String is left out and
                    // comes back as null on load.
                    rootJson.put(f.getName(), f.get(this));
                }
            } catch (Exception e) {
                Loger.e(TAG, e.getLocalizedMessage());
            }
        }

        return rootJson;
    }
}
