// Stand-in for the camera's native P2P SDK: the simulated cameras and sessions behind JniIntf, read from a JSON data file.
package com.whiftec.wftl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cameras come from the file named by the system property elrocam.cameras (default
 * stubs/cameras.json, relative to the working directory). All state is guarded by the
 * JniIntf class lock; changes last until reset().
 */
public class SimCameras {
    public static class Event {
        /** Seconds since 1970. */
        public final long time;
        public final int channel;
        /** Bytes. */
        public final int size;

        Event(long time, int channel, int size) {
            this.time = time;
            this.channel = channel;
            this.size = size;
        }

        /** The file's byte at offset k: fixed for an event, so a resumed download matches a whole one. */
        byte byteAt(long k) {
            return (byte) (time * 131 + k * 7 + (k >> 9));
        }
    }

    public static class Ap {
        public final String ssid;
        /** 1 none, 2 WEP, 3..6 WPA/WPA2. */
        public final int encrypt;
        public final int mode;
        public final int signal;
        /** 1 = the camera's current network, 0 = available. */
        public int state;
        /** The key a correct set must give. */
        public final String key;

        Ap(String ssid, int encrypt, int mode, int signal, int state, String key) {
            this.ssid = ssid;
            this.encrypt = encrypt;
            this.mode = mode;
            this.signal = signal;
            this.state = state;
            this.key = key;
        }
    }

    public static class Camera {
        public final String did;
        public final String name;
        public final int flag;
        public final boolean apsetup;
        /** Bytes per second and frames per second while streaming; events play at this bitrate. */
        public final int bitrate;
        public final int fps;
        public String password;
        public boolean online, lan, smartconfig, relay;
        /** SD card in MB; total 0 = no card. */
        public int sdTotal, sdFree;
        public boolean overwrite, record, light;
        /** Last PTZ direction (1..4), 0 = none yet; last push server address set by ioctrl 54. */
        public int ptz, pushServer;
        /** The network the camera was given (Wi-Fi set, smart config, AP setup). */
        public String network, networkKey;
        public final List<Event> events = new ArrayList<>();
        public final List<Ap> wifi = new ArrayList<>();
        public final List<LightTimer> timers = new ArrayList<>();
        /** What native_push_data delivered. */
        public final List<String> pushed = new ArrayList<>();
        /** The last event listing (native_get_events); apps address events by its index. */
        List<Event> listed = new ArrayList<>();

        Camera(JSONObject jo, long nowSec) throws JSONException {
            did = jo.getString("did");
            password = jo.getString("password");
            name = jo.optString("name", did);
            flag = jo.optInt("flag");
            lan = jo.optBoolean("lan");
            smartconfig = jo.optBoolean("smartconfig");
            apsetup = jo.optBoolean("apsetup");
            online = jo.optBoolean("online", !smartconfig && !apsetup);
            relay = jo.optBoolean("relay");
            bitrate = jo.optInt("bitrate", 32768);
            fps = jo.optInt("fps", 15);
            record = jo.optBoolean("record");
            light = jo.optBoolean("light");
            JSONObject sd = jo.optJSONObject("sd");
            if (sd != null) {
                sdTotal = sd.getInt("total");
                sdFree = sd.getInt("free");
                overwrite = sd.optBoolean("overwrite");
            }
            JSONArray ja = jo.optJSONArray("events");
            for (int i = 0; ja != null && i < ja.length(); i++) {
                JSONObject e = ja.getJSONObject(i);
                // "ago" (seconds before loading) keeps events on today's date
                long time = e.has("ago") ? nowSec - e.getLong("ago") : e.getLong("time");
                events.add(new Event(time, e.optInt("channel"), e.getInt("size")));
            }
            ja = jo.optJSONArray("wifi");
            for (int i = 0; ja != null && i < ja.length(); i++) {
                JSONObject a = ja.getJSONObject(i);
                wifi.add(new Ap(a.getString("ssid"), a.getInt("encrypt"), a.optInt("mode"),
                        a.getInt("signal"), a.optInt("state"), a.optString("key")));
            }
            ja = jo.optJSONArray("timers");
            for (int i = 0; ja != null && i < ja.length(); i++) {
                JSONObject t = ja.getJSONObject(i);
                timers.add(new LightTimer(t.getInt("start"), t.getInt("stop"), t.getInt("mask")));
            }
        }

        /** Event at index idx of the last listing, null when out of range or removed. */
        Event listedEvent(int idx) {
            Event e = idx >= 0 && idx < listed.size() ? listed.get(idx) : null;
            return e != null && events.contains(e) ? e : null;
        }

        int durationMs(Event e) {
            return (int) (e.size * 1000L / bitrate);
        }

        /** Joins the network ssid: open APs take any key, others need theirs. */
        boolean join(String ssid, String key) {
            Ap ap = null;
            for (Ap a : wifi)
                if (a.ssid.equals(ssid))
                    ap = a;
            if (ap == null || (ap.encrypt != 1 && !ap.key.equals(key)))
                return false;
            for (Ap a : wifi)
                a.state = (a == ap) ? 1 : (a.state == 1 ? 0 : a.state);
            network = ssid;
            networkKey = key;
            return true;
        }
    }

    /** One opened session (JniIntf.native_open_session). */
    public static class Session {
        public final int id;
        public final Camera cam;
        public final boolean authOk;
        /** false until the connect notification has been delivered: the session is connecting. */
        boolean delivered;
        public boolean streaming, mute = true, talk;
        public int channel, mode;
        List<Ap> aps;
        Event fileEvent, playEvent;
        long playStart, playedMs;
        boolean paused;
        Object transfer;

        Session(int id, Camera cam, boolean authOk) {
            this.id = id;
            this.cam = cam;
            this.authOk = authOk;
        }

        /** -1 failed or unknown, -2 wrong password, 0 connecting, 1 connected, 2 streaming. */
        int state() {
            if (!delivered)
                return 0;
            if (cam == null)
                return -1;
            if (!authOk)
                return -2;
            return streaming ? 2 : 1;
        }
    }

    static List<Camera> cameras;
    static final Map<Integer, Session> sessions = new HashMap<>();
    static int nextSid = 0;
    /** Registered P2P users: key to password. */
    static final Map<String, String> users = new HashMap<>();
    /** Bumped by reset, search and smart config so their pending steps lapse. */
    static int gen = 0, searchGen = 0, smartGen = 0;

    static List<Camera> cameras() {
        if (cameras == null)
            cameras = load();
        return cameras;
    }

    static Camera find(String did) {
        for (Camera c : cameras())
            if (c.did.equalsIgnoreCase(did))
                return c;
        return null;
    }

    static List<Camera> load() {
        String path = System.getProperty("elrocam.cameras", "stubs/cameras.json");
        try {
            JSONArray ja = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
                    .getJSONArray("cameras");
            List<Camera> list = new ArrayList<>();
            long now = System.currentTimeMillis() / 1000;
            for (int i = 0; i < ja.length(); i++)
                list.add(new Camera(ja.getJSONObject(i), now));
            return list;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("camera data " + path, e);
        }
    }

    /** Re-reads the data file and drops sessions, users, notifiers and pending steps (for tests). */
    public static void reset() {
        synchronized (JniIntf.class) {
            cameras = load();
            sessions.clear();
            nextSid = 0;
            users.clear();
            gen++;
            JniIntf.dropNotifiers();
        }
    }

    /** The simulated camera with this DID, or null. */
    public static Camera camera(String did) {
        synchronized (JniIntf.class) {
            return find(did);
        }
    }

    /** An opened session, or null. */
    public static Session session(int sid) {
        synchronized (JniIntf.class) {
            return sessions.get(sid);
        }
    }

    /** The camera being set up in AP mode: the first with "apsetup": true, or null. */
    public static Camera setupCamera() {
        synchronized (JniIntf.class) {
            for (Camera c : cameras())
                if (c.apsetup)
                    return c;
            return null;
        }
    }

    /** The access points the camera being set up sees. */
    public static List<Ap> setupAps() {
        synchronized (JniIntf.class) {
            Camera c = setupCamera();
            return c == null ? new ArrayList<Ap>() : new ArrayList<>(c.wifi);
        }
    }

    /** Records the network chosen for the camera being set up; true when the key fits, and it then goes online. */
    public static boolean setSetupWifi(String ssid, String key) {
        synchronized (JniIntf.class) {
            Camera c = setupCamera();
            if (c == null)
                return false;
            boolean ok = c.join(ssid, key);
            c.network = ssid;
            c.networkKey = key;
            if (ok)
                c.online = c.lan = true;
            return ok;
        }
    }
}
