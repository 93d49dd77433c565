/*
 * Keeps, for each notification name, an ordered list of listeners with no duplicates. Subclasses
 * publish results through notifyFetched and notifyFailed, which look up the name and call each of
 * its listeners in registration order. Each callback receives the name, so one listener registered
 * under several names can tell them apart. A list is created on first registration and stays in
 * the map even after it is emptied, so hasListeners is the test for whether anyone still listens.
 */
package com.sollavo.core.clients;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listeners registered by notification name, told when the model of that name is fetched or
 * fails to be.
 */
public class DataStore {

    public interface ModelsListener {
        void onModelFetched(String notificationName, Object model);

        void onModelFetchFailed(String notificationName, Throwable error);
    }

    private final HashMap<String, ArrayList<ModelsListener>> listeners = new HashMap<String, ArrayList<ModelsListener>>();

    public void registerListener(ModelsListener listener, String notificationName) {
        ArrayList<ModelsListener> named = listeners.get(notificationName);
        if (named == null) {
            named = new ArrayList<ModelsListener>();
            listeners.put(notificationName, named);
        }
        // Registering the same listener twice under one name is ignored, so it is told once per
        // event and a single unregister call removes it.
        if (!named.contains(listener)) {
            named.add(listener);
        }
    }

    public void registerListeners(ModelsListener listener, String... notificationNames) {
        for (String name : notificationNames) {
            registerListener(listener, name);
        }
    }

    public void unregisterListener(ModelsListener listener, String notificationName) {
        ArrayList<ModelsListener> named = listeners.get(notificationName);
        if (named != null) {
            // Removing a listener that was never registered does nothing, and an emptied list
            // stays in the map.
            named.remove(listener);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... notificationNames) {
        for (String name : notificationNames) {
            unregisterListener(listener, name);
        }
    }

    protected boolean hasListeners(String notificationName) {
        ArrayList<ModelsListener> named = listeners.get(notificationName);
        // An emptied list counts as no listeners, so the notify methods skip copying it.
        return named != null && !named.isEmpty();
    }

    /**
     * Tells a copy of the list, so listeners may unregister while being told.
     */
    protected void notifyFetched(String notificationName, Object model) {
        if (hasListeners(notificationName)) {
            for (ModelsListener listener : new ArrayList<ModelsListener>(listeners.get(notificationName))) {
                listener.onModelFetched(notificationName, model);
            }
        }
    }

    protected void notifyFailed(String notificationName, Throwable error) {
        if (hasListeners(notificationName)) {
            for (ModelsListener listener : new ArrayList<ModelsListener>(listeners.get(notificationName))) {
                listener.onModelFetchFailed(notificationName, error);
            }
        }
    }
}
