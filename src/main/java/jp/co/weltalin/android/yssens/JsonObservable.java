/*
 * Marks itself changed before calling notifyObservers, which otherwise sends nothing, so each call
 * delivers the JSONObject to registered observers.
 */
package jp.co.weltalin.android.yssens;

import java.util.Observable;

import org.json.JSONObject;

/**
 * JSONオブジェクトを監視者に通知するObservable
 */
class JsonObservable extends Observable {
	public JsonObservable(){
	}
    /**
     * Custom method to notify listeners
     */
    public void notifyListeners(JSONObject jsonObj) {
        setChanged();
        notifyObservers(jsonObj);
    }
}
