// Stand-in for a data class of the camera's native P2P SDK: one Wi-Fi access point the camera sees.
package com.whiftec.wftl;

public class WLANInfo {
    private static final String[] ENCRYPTS = {"Unknown", "None", "WEP", "WPA-PSK TKIP", "WPA-PSK AES", "WPA2-PSK TKIP", "WPA2-PSK AES"};

    private String ssid;
    /** 1 none, 2 WEP, 3..6 WPA/WPA2 (as ApListActivity.doSetWifiAp maps them). */
    private int encrypt;
    private int mode;
    /** 0..100 */
    private int signal;
    private int state;

    public String GetSSID() {
        return ssid;
    }

    public void SetSSID(String ssid) {
        this.ssid = ssid;
    }

    public int GetEncrypt() {
        return encrypt;
    }

    public void SetEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    public String GetEncryptStr() {
        return ENCRYPTS[encrypt >= 0 && encrypt < ENCRYPTS.length ? encrypt : 0];
    }

    public void SetMode(int mode) {
        this.mode = mode;
    }

    public int GetSignal() {
        return signal;
    }

    public void SetSignal(int signal) {
        this.signal = signal;
    }

    public int GetState() {
        return state;
    }

    public void SetState(int state) {
        this.state = state;
    }
}
