/*
 * Keeps a process-wide map of geofence states keyed by request id, mirrored into a private
 * SharedPreferences file where each key holds a serialized GeofenceModel. The singleton is built
 * when the class loads: it takes the application context from MyApplication and loads every stored
 * entry. Each add or state change is written back at once with commit. isEntering reports whether
 * any fence is in ENTER.
 */
package jp.co.jalvivio.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Geofencing {

    private static final String TAG = Geofencing.class.getSimpleName();
    public static final String SHARED_PREFERENCES_NAME = "geofencing";
    /**
     * Built eagerly, so MyApplication's instance must exist before this class is first used.
     */
    private static final Geofencing instance = new Geofencing();
    private HashMap<String, GeofenceModel> geofences = new HashMap<String, GeofenceModel>();
    private SharedPreferences prefs;

    private Geofencing() {
        Context context = MyApplication.getInstance().getApplicationContext();
        prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        try {
            // A corrupt entry stops loading there. Entries already read stay in the map, and the
            // error is only printed.
            loadAll();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static Geofencing getInstance() {
        return instance;
    }

    /**
     * Overwrites any existing model for the id, which resets it to EXIT.
     */
    public void add(String shopId) {
        GeofenceModel model = new GeofenceModel(shopId);
        geofences.put(shopId, model);
        try {
            save(model);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void add(Geofence geofence) {
        add(geofence.getRequestId());
    }

    public void addAll(List<Geofence> geofences) {
        for (Geofence geofence : geofences) {
            add(geofence);
        }
    }

    /**
     * Wipes the whole preference file, which holds only these entries.
     */
    public void clear() {
        geofences.clear();
        prefs.edit().clear().commit();
    }

    /**
     * The id must already be in the map. Otherwise get returns null and the setState call throws
     * NullPointerException.
     */
    public void setState(String requestId, GeofenceModel.State state) {
        GeofenceModel model = geofences.get(requestId);
        model.setState(state);
        try {
            save(model);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at the first ENTER found, so the log shows only that one.
     */
    public boolean isEntering() {
        for (GeofenceModel model : geofences.values()) {
            if (model.getState() == GeofenceModel.State.ENTER) {
                Log.d(TAG, String.format("isEntering: ショップID: %s, %s", model.getRequestId(), model.getState()));
                return true;
            }
        }
        return false;
    }

    private void save(GeofenceModel model) throws IOException {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(model.getRequestId(), model.serialize());
        // commit writes synchronously, so the state is on disk before the caller goes on.
        editor.commit();
    }

    private void loadAll() throws IOException, ClassNotFoundException {
        for (Object object : prefs.getAll().values()) {
            GeofenceModel model = GeofenceModel.deserialize(object.toString());
            geofences.put(model.getRequestId(), model);
        }
    }
}
