/*
 * Lets the user pick a wireless network from a list that a device reports over HTTP, then sends
 * the device that network's settings. The list is requested on create and on each tap of the right
 * title button, and the JSON "ap_list" reply replaces the adapter's contents. Tapping a row either
 * sends the settings at once or first asks for a password. Both commands go through
 * SendHttpRequest, which shows a loading dialog, and handleHttpResponse, which dismisses it. After
 * a successful set, handleHttpResponse returns RESULT_OK and finishes.
 */
package com.brisazo.elrocam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brisazo.uicontrols.BaseActivity;
import com.brisazo.utils.DialogUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.whiftec.wftl.WLANInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApListActivity extends BaseActivity {

    /**
     * Action codes tell SendHttpRequest which loading text to show and tell handleHttpResponse how
     * to treat the reply.
     */
    public static final int AP_ACTION_NONE	= 0;
    public static final int AP_ACTION_GET = 1;
    public static final int AP_ACTION_SET = 2;

    private ListView mListView = null;
    private ApListAdapter mAdapter = null;
    /**
     * Backing list handed to the adapter; ArrayAdapter's clear and add change this same list in
     * place.
     */
    private ArrayList<WLANInfo> mScaned = new ArrayList<WLANInfo>();

    /**
     * Endpoint for both commands; setting the system property elrocam.ap_url replaces the default.
     */
    public static final String RequestURL = System.getProperty("elrocam.ap_url", "http://192.168.1.1:80/api.cgi");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.evtlist);
        this.setWindowText(R.string.selectap);

        mListView = findViewById(R.id.strlist);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                WLANInfo info = mAdapter.getItem(pos);
                if (null == info) {
                    return;
                }
                ShowWifiInputDialog(pos);

            }
        });

        mAdapter = new ApListAdapter(this, mScaned);
        mListView.setAdapter(mAdapter);

        ImageButton rb = findViewById(R.id.btn_right);
        rb.setVisibility(View.VISIBLE);
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doScanAp();
            }
        });
        // The first scan runs only after the adapter is attached, so the reply has a list to fill.
        doScanAp();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * The reply is parsed in handleHttpResponse, which reads its "ap_list" array.
     */
    void doScanAp() {
        String url = String.format("%s?cmd=get_aplist2", RequestURL);
        SendHttpRequest(AP_ACTION_GET, url);
    }

    /**
     * Builds one GET query from the command, fixed settings with the SSID, and a security part
     * chosen by the row's encrypt code. For example, SSID "My Net", code 3 and key "a&b" give
     * ...?cmd=set_wifi&ssid=My+Net&w80211=1&...&reboot=1&security_mode=4&wpa_alg=2&wpa_key=a%26b&wpa_key_renew=3600.
     */
    void doSetWifiAp(int pos, String key) {
        WLANInfo apn = mAdapter.getItem(pos);
        String url = String.format("%s?cmd=set_wifi", RequestURL);
        String url1 = String.format("ssid=%s&w80211=1&channel=0&channel_width=0&dhcp=1&ddns=1&reboot=1", encodeQueryValue(apn.GetSSID()));
        String url2;
        // encryption type codes as reported by the device's AP list
        switch (apn.GetEncrypt()) {
        case 1:
            url2 = "security_mode=0";
            break;
        case 2:
            url2 = String.format("security_mode=1&wep_auth=1&wep_encrypt=1&wep_key=%s", encodeQueryValue(key));
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            url2 = String.format("security_mode=4&wpa_alg=2&wpa_key=%s&wpa_key_renew=3600", encodeQueryValue(key));
            break;
        // Any other code leaves this part empty, so the query ends in a bare '&'.
        default:
            url2 = "";
            break;
        }
        url = url + "&" + url1 + "&" + url2;
        SendHttpRequest(AP_ACTION_SET, url);
    }

    /**
     * Null becomes an empty value. UTF-8 support is required on every Java platform, so the catch
     * only wraps the checked exception.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every field is read as a string and then parsed to an int. A missing key throws
     * JSONException.
     */
    WLANInfo getWLANInfo(JSONObject jo) throws JSONException {
        WLANInfo info = new WLANInfo();
        info.SetSSID(jo.getString("ssid"));
        info.SetEncrypt(Integer.parseInt(jo.getString("encrypt")));
        info.SetMode(Integer.parseInt(jo.getString("mode")));
        info.SetSignal(Integer.parseInt(jo.getString("signal")));
        info.SetState(Integer.parseInt(jo.getString("status")));
        return info;
    }

    /**
     * Clearing first makes a rescan replace the list rather than append to it. If an entry fails
     * to parse, the list keeps only the entries added before it.
     */
    void updateApList(JSONArray ja) throws JSONException {
        mAdapter.clear();
        for (int i = 0; i < ja.length(); ++i) {
            JSONObject jo = ja.getJSONObject(i);
            if (null != jo)
                mAdapter.add(getWLANInfo(jo));
        }
        mAdapter.notifyDataSetChanged();
        mAdapter.notifyDataSetInvalidated();
    }

    void SendHttpRequest(final int action, String url) {
        // A set shows the waitsetting text; a get switches to the loading text.
        int strid = R.string.waitsetting;
        if (action == AP_ACTION_GET) {
            strid = R.string.loading;
        }
        ShowLoadingDialog(strid);
        AsyncHttpClient client = new AsyncHttpClient();
        // The values are encoded already; the client's own encoding would decode them first.
        client.setURLEncodingEnabled(false);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                handleHttpResponse(true, action, new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handleHttpResponse(false, action, null);
            }
        });
    }

    /**
     * On failure, or when the JSON cannot be parsed, the only effect is that the dialog is
     * dismissed and the activity stays open. A successful set returns an empty Intent to the
     * caller. The dismissal at the end runs on every path.
     */
    void handleHttpResponse(boolean success, int action, String response) {
        if (success) {
            if (action == AP_ACTION_GET) {
                if (null != response) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        JSONArray ja = jo.getJSONArray("ap_list");
                        updateApList(ja);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            } else if (action == AP_ACTION_SET) {
                Intent i = new Intent();
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        }
        DismissLoadingDialog();
    }

    /**
     * The security field is shown but made read-only by removing its key listener. Encrypt code 1
     * sends the settings at once with no key.
     */
    void ShowWifiInputDialog(final int pos) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View wifiInputView = factory.inflate(R.layout.wifi_input, null);
        WLANInfo info = mAdapter.getItem(pos);

        ((TextView) wifiInputView.findViewById(R.id.editsecurity)).setText(info.GetEncryptStr());
        ((TextView) wifiInputView.findViewById(R.id.editsecurity)).setKeyListener(null);
        ((TextView) wifiInputView.findViewById(R.id.edittextpwd)).setText(null);
        // open network: no password needed
        if ((info.GetEncrypt() == 1))
            doSetWifiAp(pos, null);
        else {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(info.GetSSID());
            ab.setView(wifiInputView);
            ab.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pass = ((TextView) wifiInputView.findViewById(R.id.edittextpwd)).getText().toString();
                    // An AlertDialog button closes the dialog anyway, so after this toast the user
                    // must tap the row again.
                    if (pass.length() <= 0) {
                        DialogUtil.showToast(ApListActivity.this, R.string.invalid_pwd);
                        return;
                    }
                    doSetWifiAp(pos, pass);

                }
            });

            ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            ab.create().show();
        }
    }

    /**
     * The resource id 0 passed to the superclass is never used, because getView inflates its own
     * row layout. The context must be an Activity, since getView casts it.
     */
    static class ApListAdapter extends ArrayAdapter<WLANInfo> {

        public ApListAdapter(Activity context, List<WLANInfo> strs) {
            super(context, 0, strs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Activity activity = (Activity) getContext();
            View view;
            ViewHolder holder;
            // A new row is inflated and its label is cached in a ViewHolder tag; a recycled row
            // gets the label back from that tag.
            if (convertView == null) {
                view = activity.getLayoutInflater().inflate(R.layout.tzitem, null);
                holder = new ViewHolder();
                holder.text = view.findViewById(R.id.text_label);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            String strObj = getItem(position).GetSSID();
            // The colour is reset on every bind because a recycled row may still be red from an
            // earlier item whose state was 1.
            holder.text.setTextColor(activity.getResources().getColor(R.color.label_color));
            if (getItem(position).GetState() == 1) {
                holder.text.setTextColor(0xffff0000);
            }
            holder.text.setText(strObj);
            return view;
        }

        /**
         * IDs are positions, so they change when a rescan reorders the list.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }
}
