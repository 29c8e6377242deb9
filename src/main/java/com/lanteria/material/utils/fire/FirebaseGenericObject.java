package com.lanteria.material.utils.fire;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.FirebaseObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A record without a class of its own: its children are set one by one and stored as a map.
 */
public abstract class FirebaseGenericObject extends FirebaseObject<Map<String, Object>> {

    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        // Created on first use, so getMap and getObject never return null.
        if (map == null) {
            map = new HashMap<>();
        }
        return map;
    }

    /**
     * Sets one child of the record; beans and ServerValue placeholders are accepted as values.
     */
    public void set(String child, Object value) {
        getMap().put(child, value);
    }

    @Override
    public Object getObject() {
        return getMap();
    }

    @Override
    protected void updateFromFirebase(Map<String, Object> object) {
        // Cleared before copying, so children missing from the new value are dropped. The same map
        // instance is kept for anyone holding getMap's result.
        getMap().clear();
        getMap().putAll(object);
    }

    /**
     * Nothing to do after an insert.
     */
    @Override
    public void onObjectInserted(String key, DatabaseReference ref) {
    }
}
