/*
 * Holds one geofence's request id with its last known ENTER or EXIT state, and turns it into a
 * Base64 string of standard Java serialization and back, so it can be stored as text. Deserialize
 * reverses serialize for the same class version.
 */
package jp.co.jalvivio.members;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GeofenceModel implements Serializable {

    /**
     * Strings written under another value of this id fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    public static enum State {
        ENTER,
        EXIT,
    }

    private String requestId;
    private State state;

    public GeofenceModel(String requestId, State state) {
        this.requestId = requestId;
        this.state = state;
    }

    /**
     * A new geofence starts as EXIT, so it does not count as entered until an enter transition
     * arrives.
     */
    public GeofenceModel(String requestId) {
        this.requestId = requestId;
        this.state = State.EXIT;
    }

    /**
     * A stream holding another type fails the cast with ClassCastException, and malformed Base64
     * makes decode throw IllegalArgumentException.
     */
    public static GeofenceModel deserialize(String src) throws IOException, ClassNotFoundException {
        byte[] decoded = Base64.decode(src, Base64.DEFAULT);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decoded));
        GeofenceModel data = (GeofenceModel) ois.readObject();
        ois.close();
        return data;
    }

    public String serialize() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(this);
        // Closing first flushes the object stream's buffered bytes into out, so toByteArray holds
        // the whole object.
        oos.close();
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public String getRequestId() {
        return requestId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
