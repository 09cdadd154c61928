/*
 * Holds the caller's success and error listeners for a request's result. The constructors make
 * sure an error listener is always present, and selfToBytes serialises a response object into
 * bytes.
 */
package com.welvarel.android.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class KBaseResponse<T extends BaseModel> {
	public Response.Listener<T> mListener;
	public Response.ErrorListener mErrorListener;

	public KBaseResponse(Response.Listener<T> listener) {
		this(listener, null);
	}

	/**
	 * A null errorListener is replaced with a no-op listener, so mErrorListener is non-null after
	 * either constructor and callers can invoke it without a check.
	 */
	public KBaseResponse(Response.Listener<T> listener, Response.ErrorListener errorListener) {
		mListener = listener;
		if (errorListener != null) {
			mErrorListener = errorListener;
		} else {
			mErrorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			};
		}
	}

    /**
     * Writes the object through an ObjectOutputStream into a byte buffer. On IOException it logs
     * under the tag "DiskLocalCache" and falls through to return null. The finally block closes
     * both streams and ignores close errors, and it runs before the value from the try is
     * returned.
     */
    protected static byte[] selfToBytes(KBaseResponse response){
        ByteArrayOutputStream bao = null;
        ObjectOutputStream oos = null;
        try{
            bao = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bao);
            oos.writeObject(response);
            return bao.toByteArray();
        }catch (IOException e){
            Loger.e("DiskLocalCache", e.getLocalizedMessage());
        }finally {
            if(oos != null){
                try {
                    oos.close();
                } catch (IOException e) {

                }
            }

            try {
                if(bao != null) {
                    bao.close();
                }
            } catch (IOException e) {

            }
        }
        return null;
    }
}
