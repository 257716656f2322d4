/*
 * Collects key/value pairs and sends them as one JSON string to a named method on a named Unity
 * GameObject. It works like GooglePay.UnityMessage, but the target object is chosen by the caller,
 * and runtime exceptions thrown while sending are logged instead of passed on. GetMsgString
 * returns the same JSON without sending it.
 */
package com.zalvolix.q001001.main;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityMessageSender {
    private static final String TAG = "UnityMessageSender";
    private Map<String, Object> params;
    private String objectName;
    private String methodName;

    public UnityMessageSender(String objName,String _methodName) {
        this.params = new HashMap<String, Object>();
        this.objectName = objName;
        this.methodName = _methodName;
    }

    public void put(String key, Object value){
        this.params.put(key, value);
    }

    public void putError(String errors){
        this.params.put("error", errors);
    }

    public void putResponse(int response) {
        this.params.put("response", response);
    }

    public void send() {
        try {
            JSONObject msg = new JSONObject(this.params);
            Log.i(TAG, "methodName:" + methodName + " data:" + msg.toString());
            UnityPlayer.UnitySendMessage(this.objectName, this.methodName, msg.toString());
        }catch (RuntimeException ex){
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Builds a fresh JSONObject each time, so it reflects every put made so far.
     */
    public String GetMsgString() {
        JSONObject msg = new JSONObject(this.params);
        return msg.toString();
    }

}
