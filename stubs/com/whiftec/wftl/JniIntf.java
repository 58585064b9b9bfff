// Stand-in for the camera's native P2P SDK (its JNI interface), acting on the simulated cameras of SimCameras.
package com.whiftec.wftl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.whiftec.util.Util;
import com.whiftec.wftl.SimCameras.Camera;
import com.whiftec.wftl.SimCameras.Event;
import com.whiftec.wftl.SimCameras.Session;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Replies are posted to the notifier handlers, never called inline. Timed steps (search end,
 * smart config, download chunks) are delayed messages on the main looper, timed by
 * SystemClock, so a test's looper clock drives them.
 */
public class JniIntf {
    /** Delay between two chunks of an event download, and until a smart config camera answers. */
    static final int CHUNK_MS = 100;
    static final int SMARTCONFIG_MS = 3000;

    private static Handler sSessionNotifier, sSearchNotifier2, sRegisterNotifier;

    static void dropNotifiers() {
        sSessionNotifier = sSearchNotifier2 = sRegisterNotifier = null;
    }

    public static synchronized void set_session_notifier(Handler h) { sSessionNotifier = h; }
    public static synchronized Handler get_session_notifier() { return sSessionNotifier; }
    public static synchronized void set_search_notifier2(Handler h) { sSearchNotifier2 = h; }
    public static synchronized Handler get_search_notifier2() { return sSearchNotifier2; }
    public static synchronized void set_register_notifier(Handler h) { sRegisterNotifier = h; }
    public static synchronized Handler get_register_notifier() { return sRegisterNotifier; }

    public static synchronized int native_initialize(int maxSessions) {
        SimCameras.cameras();
        return 0;
    }

    public static int native_media_initialize(Context context) {
        return 0;
    }

    public static int native_media_finalize() {
        return 0;
    }

    private static void send(Handler h, int what, int arg1, int arg2, Object obj) {
        if (h != null)
            h.sendMessage(h.obtainMessage(what, arg1, arg2, obj));
    }

    /** Runs r on the main looper after delayMs, under the lock, unless reset came first. */
    private static void later(long delayMs, final Runnable r) {
        final int g = SimCameras.gen;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (JniIntf.class) {
                if (g == SimCameras.gen)
                    r.run();
            }
        }, delayMs);
    }

    /** The session when connected (state > 0), else null. */
    private static Session live(int sid) {
        Session s = SimCameras.sessions.get(sid);
        return s != null && s.state() > 0 ? s : null;
    }

    // ---- sessions

    public static synchronized int native_open_session(String did, String pwd) {
        if (did == null)
            return -1;
        Camera c = SimCameras.find(did);
        if (c != null && !c.online)
            c = null;
        final Session s = new Session(SimCameras.nextSid++, c, c != null && c.password.equals(pwd));
        SimCameras.sessions.put(s.id, s);
        Handler h = sSessionNotifier;
        if (h == null) {
            s.delivered = true;
        } else {
            send(h, 0, s.id, c != null ? 1 : 0, null);
            if (c != null)
                send(h, 2, s.id, s.authOk ? 1 : 0, null);
            // connecting until the notifications above have been handled
            h.post(() -> {
                synchronized (JniIntf.class) {
                    s.delivered = true;
                }
            });
        }
        return s.id;
    }

    public static synchronized int native_check_session(int sid, String did) {
        Session s = SimCameras.sessions.get(sid);
        if (s == null || s.cam != null && !s.cam.did.equalsIgnoreCase(did))
            return -1;
        return s.state();
    }

    public static synchronized int native_get_session_info(int sid, SessionInfo info) {
        Session s = SimCameras.sessions.get(sid);
        int state = s == null ? -1 : s.state();
        if (state > 0 && info != null) {
            Camera c = s.cam;
            boolean active = s.streaming || (s.playEvent != null && !s.paused);
            info.flag = c.flag;
            info.peerID = c.relay ? 1 : 0;
            info.bitrate = active ? c.bitrate : 0;
            info.framerate = active ? c.fps : 0;
            info.record = c.record ? 1 : 0;
            info.lightingState = c.light ? 1 : 0;
        }
        return state;
    }

    public static synchronized int native_close_session(int sid, boolean wait) {
        return SimCameras.sessions.remove(sid) != null ? 0 : -1;
    }

    /** With a surface the session streams; without, it stops and, given a path, saves the last frame there. */
    public static synchronized int native_active(int sid, Surface surface, String path) {
        Session s = SimCameras.sessions.get(sid);
        if (s == null)
            return -1;
        if (surface != null) {
            s.streaming = true;
            return 0;
        }
        s.streaming = false;
        if (path != null && s.state() > 0)
            return writeFrame(s.cam, 80, path);
        return 0;
    }

    /** A JPEG frame of the camera (a plain picture coloured by its DID). */
    private static int writeFrame(Camera c, int quality, String path) {
        Bitmap bmp = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff000000 | (c.did.hashCode() & 0xffffff));
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        } finally {
            bmp.recycle();
        }
    }

    // ---- io controls: the reply comes as session notifier what 4 (arg1 sid, arg2 code, obj Integer)

    public static synchronized int native_post_ioctrl(int sid, int code, long param1, long param2) {
        Session s = live(sid);
        if (s == null)
            return -1;
        Camera c = s.cam;
        int result = 0;
        switch (code) {
        case 4:     // Wi-Fi scan
            s.aps = new ArrayList<>();
            for (SimCameras.Ap a : c.wifi)
                s.aps.add(new SimCameras.Ap(a.ssid, a.encrypt, a.mode, a.signal, a.state, a.key));
            result = s.aps.size();
            break;
        case 9:     // config: byte 1 is SD overwrite
            result = (c.overwrite ? 1 : 0) << 8;
            break;
        case 23:    // device info ready
            break;
        case 24:    // manual record start
            if (c.sdTotal > 0 && (c.sdFree > 0 || c.overwrite))
                c.record = true;
            else
                result = -1;
            break;
        case 25:
            c.record = false;
            break;
        case 54:    // push server address
            c.pushServer = (int) param1;
            break;
        case 57:    // light timers ready
            result = c.timers.size();
            break;
        case 60:    // event file info for the listed event param1
            s.fileEvent = c.listedEvent((int) param1);
            result = s.fileEvent != null ? 0 : -1;
            break;
        default:
            return -1;
        }
        send(sSessionNotifier, 4, sid, code, result);
        return 0;
    }

    public static int native_send_ioctrl(int sid, int code, long param1, long param2) {
        return native_post_ioctrl(sid, code, param1, param2);
    }

    public static synchronized int native_get_device_info(int sid, DeviceInfo info) {
        Session s = live(sid);
        if (s == null)
            return -1;
        info.totalSpace = s.cam.sdTotal;
        info.memoryFull = s.cam.sdTotal > 0 && s.cam.sdFree <= 0;
        return 0;
    }

    public static synchronized int native_change_pwd(int sid, String oldPwd, String newPwd, boolean wait) {
        Session s = live(sid);
        if (s == null)
            return -1;
        int result = -1;
        if (s.cam.password.equals(oldPwd) && newPwd != null && newPwd.length() > 0) {
            s.cam.password = newPwd;
            result = 0;
        }
        send(sSessionNotifier, 4, sid, 7, result);
        return 0;
    }

    // ---- events on the SD card

    /** Lists the events of channel (4 = all) from..to (seconds), newest first; reply 18, obj high word 1 = complete. */
    public static synchronized int native_get_events(int sid, int channel, long from, long to) {
        Session s = live(sid);
        if (s == null || s.cam.sdTotal <= 0)
            return -1;
        List<Event> list = new ArrayList<>();
        for (Event e : s.cam.events)
            if ((channel == 4 || e.channel == channel) && e.time >= from && e.time <= to)
                list.add(e);
        list.sort((a, b) -> Long.compare(b.time, a.time));
        s.cam.listed = list;
        send(sSessionNotifier, 4, sid, 18, (1 << 16) | list.size());
        return 0;
    }

    public static synchronized int native_get_event_count(int sid) {
        Session s = live(sid);
        return s == null ? -1 : s.cam.listed.size();
    }

    public static synchronized long native_get_event_by_index(int sid, int idx) {
        Session s = live(sid);
        Event e = s == null ? null : s.cam.listedEvent(idx);
        return e == null ? 0 : e.time;
    }

    public static synchronized int native_get_event_channel(int sid, int idx) {
        Session s = live(sid);
        Event e = s == null ? null : s.cam.listedEvent(idx);
        return e == null ? -1 : e.channel;
    }

    /** Removes listed events from the card; reply 26, obj 0 when all were removed. */
    public static synchronized int native_remove_events(int sid, int channel, int[] indices, int count) {
        Session s = live(sid);
        if (s == null || indices == null || count <= 0)
            return -1;
        int failed = 0;
        for (int i = 0; i < count && i < indices.length; i++) {
            Event e = s.cam.listedEvent(indices[i]);
            if (e == null) {
                failed++;
            } else {
                s.cam.events.remove(e);
                s.cam.sdFree = Math.min(s.cam.sdTotal, s.cam.sdFree + (e.size >> 20));
            }
        }
        send(sSessionNotifier, 4, sid, 26, failed);
        return 0;
    }

    public static synchronized int native_get_event_file_info(int sid, FileInfo info) {
        Session s = live(sid);
        if (s == null || s.fileEvent == null)
            return -1;
        info.size = s.fileEvent.size;
        return 0;
    }

    /**
     * Writes the event's bytes from offset into path, one chunk per step; after each chunk a
     * reply 61 carries the bytes received so far. A new download or closing the session stops it.
     */
    public static synchronized int native_begin_recv_event_file(int sid, int idx, final String path, final int offset, final int chunk) {
        final Session s = live(sid);
        final Event e = s == null ? null : s.cam.listedEvent(idx);
        if (e == null || path == null || offset < 0 || offset > e.size || chunk <= 0)
            return -1;
        final Object transfer = new Object();
        s.transfer = transfer;
        later(0, new Runnable() {
            int pos = offset;

            public void run() {
                if (s.transfer != transfer || SimCameras.sessions.get(s.id) != s)
                    return;
                int n = Math.min(chunk, e.size - pos);
                byte[] buf = new byte[n];
                for (int k = 0; k < n; k++)
                    buf[k] = e.byteAt(pos + k);
                try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
                    f.setLength(pos);
                    f.seek(pos);
                    f.write(buf);
                } catch (IOException ex) {
                    s.transfer = null;
                    return;
                }
                pos += n;
                send(sSessionNotifier, 4, s.id, 61, pos);
                if (pos < e.size)
                    later(CHUNK_MS, this);
                else
                    s.transfer = null;
            }
        });
        return 0;
    }

    // ---- playback of a listed event

    /** cmd 0 play, 1 stop, 2 pause, 3 resume. */
    public static synchronized int native_play_event(int sid, int idx, int cmd, Surface surface) {
        Session s = live(sid);
        if (s == null)
            return -1;
        long now = android.os.SystemClock.uptimeMillis();
        switch (cmd) {
        case 0:
            s.playEvent = s.cam.listedEvent(idx);
            s.playStart = now;
            s.playedMs = 0;
            s.paused = false;
            return s.playEvent != null ? 0 : -1;
        case 1:
            s.playEvent = null;
            return 0;
        case 2:
            if (s.playEvent != null && !s.paused) {
                s.playedMs += now - s.playStart;
                s.paused = true;
            }
            return 0;
        case 3:
            if (s.playEvent != null && s.paused) {
                s.playStart = now;
                s.paused = false;
            }
            return 0;
        }
        return -1;
    }

    public static synchronized int native_playback_elapse(int sid) {
        Session s = SimCameras.sessions.get(sid);
        if (s == null || s.playEvent == null)
            return -1;
        long ms = s.playedMs + (s.paused ? 0 : android.os.SystemClock.uptimeMillis() - s.playStart);
        return (int) Math.min(ms, s.cam.durationMs(s.playEvent));
    }

    public static synchronized int native_playback_duration(int sid) {
        Session s = SimCameras.sessions.get(sid);
        return s == null || s.playEvent == null ? -1 : s.cam.durationMs(s.playEvent);
    }

    // ---- live controls

    public static synchronized int native_set_mute(int sid, boolean mute) {
        Session s = SimCameras.sessions.get(sid);
        if (s == null)
            return -1;
        s.mute = mute;
        return 0;
    }

    public static synchronized int native_set_talk(int sid, boolean talk, boolean wait) {
        Session s = SimCameras.sessions.get(sid);
        if (s == null)
            return -1;
        s.talk = talk;
        return 0;
    }

    public static synchronized int native_get_talk(int sid) {
        Session s = SimCameras.sessions.get(sid);
        return s == null ? -1 : (s.talk ? 1 : 0);
    }

    public static synchronized int native_set_recv_mode(int sid, int channel, int mode) {
        Session s = SimCameras.sessions.get(sid);
        if (s == null)
            return -1;
        s.channel = channel;
        s.mode = mode;
        return 0;
    }

    /** direction 1..4 as LiveActivity.onSwipe sends them. */
    public static synchronized int native_ptz_control(int sid, int direction, int speed) {
        Session s = live(sid);
        if (s == null)
            return -1;
        s.cam.ptz = direction;
        return 0;
    }

    /** cmd 7 switches the light (cameras with flag 0x200). */
    public static synchronized int native_custom_control(int sid, int cmd, int param1, int param2) {
        Session s = live(sid);
        if (s == null || cmd != 7 || (s.cam.flag & 0x200) == 0)
            return -1;
        s.cam.light = param1 != 0;
        return 0;
    }

    public static synchronized int native_snapshot(int sid, int quality, String path) {
        Session s = live(sid);
        if (s == null || !s.streaming || path == null)
            return -1;
        return writeFrame(s.cam, quality, path);
    }

    // ---- the camera's Wi-Fi (after ioctrl 4)

    public static synchronized int native_get_wifiAP_count(int sid) {
        Session s = live(sid);
        return s == null ? -1 : (s.aps == null ? 0 : s.aps.size());
    }

    public static synchronized int native_get_wifiAP_info(int sid, int idx, WLANInfo info) {
        Session s = live(sid);
        if (s == null || s.aps == null || idx < 0 || idx >= s.aps.size())
            return -1;
        SimCameras.Ap a = s.aps.get(idx);
        info.SetSSID(a.ssid);
        info.SetEncrypt(a.encrypt);
        info.SetMode(a.mode);
        info.SetSignal(a.signal);
        info.SetState(a.state);
        return 0;
    }

    /** Sets the scanned AP idx with key; reply 5, obj 0 = set, 1 = wrong key. */
    public static synchronized int native_set_wifiAP(int sid, int idx, String key) {
        Session s = live(sid);
        if (s == null || s.aps == null || idx < 0 || idx >= s.aps.size())
            return -1;
        send(sSessionNotifier, 4, sid, 5, s.cam.join(s.aps.get(idx).ssid, key) ? 0 : 1);
        return 0;
    }

    // ---- light timers (after ioctrl 57)

    public static synchronized int native_get_light_timer_count(int sid) {
        Session s = live(sid);
        return s == null ? -1 : s.cam.timers.size();
    }

    public static synchronized int native_get_light_timer_info(int sid, int idx, LightTimer timer) {
        Session s = live(sid);
        if (s == null || idx < 0 || idx >= s.cam.timers.size())
            return -1;
        LightTimer t = s.cam.timers.get(idx);
        timer.setStartTime(t.getStartTime());
        timer.setStopTime(t.getStopTime());
        timer.setMask(t.getMask());
        return 0;
    }

    /** Replaces the camera's timers; reply 58, obj 0 = set. */
    public static synchronized int native_set_light_timers(int sid, LightTimer[] timers) {
        Session s = live(sid);
        if (s == null || timers == null)
            return -1;
        s.cam.timers.clear();
        for (LightTimer t : timers)
            s.cam.timers.add(new LightTimer(t.getStartTime(), t.getStopTime(), t.getMask()));
        send(sSessionNotifier, 4, sid, 58, 0);
        return 0;
    }

    // ---- LAN search and smart config (search notifier2: what 0/3 SearchInfo, 1 end)

    public static synchronized int native_search_start(int mode, int timeoutMs) {
        final int g = ++SimCameras.searchGen;
        for (Camera c : SimCameras.cameras()) {
            if (c.lan && c.online) {
                final SearchInfo si = new SearchInfo(c.did, c.name);
                later(0, () -> {
                    if (g == SimCameras.searchGen)
                        send(sSearchNotifier2, 0, 0, 0, si);
                });
            }
        }
        later(timeoutMs, () -> {
            if (g == SimCameras.searchGen) {
                SimCameras.searchGen++;
                send(sSearchNotifier2, 1, 0, 0, null);
            }
        });
        return 0;
    }

    public static synchronized int native_search_stop() {
        SimCameras.searchGen++;
        return 0;
    }

    /** The camera waiting for smart config joins the network and answers (what 3); none answering ends it (what 1). */
    public static synchronized int native_smart_config_start(final String ssid, final String pwd, String encrypt, int timeoutMs) {
        final int g = ++SimCameras.smartGen;
        Camera waiting = null;
        for (Camera c : SimCameras.cameras())
            if (c.smartconfig && waiting == null)
                waiting = c;
        final Camera c = waiting;
        if (c != null && SMARTCONFIG_MS < timeoutMs) {
            later(SMARTCONFIG_MS, () -> {
                if (g != SimCameras.smartGen)
                    return;
                SimCameras.smartGen++;
                c.smartconfig = false;
                c.online = c.lan = true;
                c.network = ssid;
                c.networkKey = pwd;
                send(sSearchNotifier2, 3, 0, 0, new SearchInfo(c.did, c.name));
            });
        } else {
            later(timeoutMs, () -> {
                if (g == SimCameras.smartGen) {
                    SimCameras.smartGen++;
                    send(sSearchNotifier2, 1, 0, 0, null);
                }
            });
        }
        return 0;
    }

    public static synchronized int native_smart_config_stop() {
        SimCameras.smartGen++;
        return 0;
    }

    // ---- P2P user (push through the P2P server)

    /** Register notifier what 0, arg1 0, obj the user's key (hex SHA-1 of the user id). */
    public static synchronized int native_register_user(String uid, String pwd) {
        if (uid == null)
            return -1;
        String key = Util.genSHA1Code(uid, null);
        SimCameras.users.put(key, pwd);
        send(sRegisterNotifier, 0, 0, 0, key);
        return 0;
    }

    /** Accepts a registered user's key with the password it was registered with. */
    public static synchronized int native_listen(String key, String pwd) {
        return key != null && pwd != null && pwd.equals(SimCameras.users.get(key)) ? 0 : -1;
    }

    public static synchronized int native_push_data(String did, String data) {
        Camera c = did == null ? null : SimCameras.find(did);
        if (c == null)
            return -1;
        c.pushed.add(data);
        return 0;
    }
}
