package com.elviTia.elviTia.autodiscovery;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.elviTia.elviTia.settings.IDorDataHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * Fetches the door controller's configuration document over HTTP (Basic auth) on Volley's threads;
 * the listener is called on the main thread. The server is a host, host:port or an http URL.
 */
public class AutoDiscoveryManager {
    /** Where the controller serves the document. */
    private static final String kDocumentPath = "/autodiscovery";

    private static AutoDiscoveryManager sInstance;
    private RequestQueue mQueue;
    /** The document the last sync check fetched, stored by saveBackgroundSettings. */
    private JSONObject mBackgroundSettings;

    public static AutoDiscoveryManager getInstance() {
        if (sInstance == null) {
            sInstance = new AutoDiscoveryManager();
        }
        return sInstance;
    }

    /**
     * For the wizard: stores the document's settings, or nothing when the fetch fails or the
     * document lacks a part.
     */
    public void startAutoDiscovery(String server, String user, String password, final IAutoDiscoveryListener listener) {
        fetch(server, user, password, listener, document -> {
            try {
                saveSettings(document);
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
                listener.onFailedAutoDiscovery();
                return;
            }
            listener.onSuccesfullAutoDiscovery();
        });
    }

    /**
     * For the sync check: syncing is required when the document's server, user or password differ
     * from the stored ones given here.
     */
    public void startAutoDiscoveryForSyncing(final String url, final String user, final String password, final IAutoDiscoveryListener listener) {
        fetch(url, user, password, listener, document -> {
            mBackgroundSettings = document;
            listener.isSyncingRequired(!document.optString("SIPServerURL").equals(url)
                    || !document.optString("sip_username").equals(user)
                    || !document.optString("sip_password").equals(password));
        });
    }

    public void saveBackgroundSettings() {
        try {
            saveSettings(mBackgroundSettings);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The three lists are read before anything is stored, so a document lacking one stores nothing. */
    private void saveSettings(JSONObject document) throws JSONException {
        String cams = wrap(document, "CameraSettings");
        String doors = wrap(document, "DoorSettings");
        String cmds = wrap(document, "CmdSettings");
        IDorDataHelper helper = IDorDataHelper.getInstance();
        helper.setSipPrefFromAutodiscovery(document.toString());
        helper.setPref("CamSettings", cams);
        helper.setPref("DoorSettings", doors);
        helper.setPref("CmdSettings", cmds);
        helper.markSettingsAreSet();
    }

    private static String wrap(JSONObject document, String key) throws JSONException {
        return new JSONObject().put(key, document.getJSONArray(key)).toString();
    }

    private void fetch(String server, final String user, final String password, final IAutoDiscoveryListener listener,
                       Response.Listener<JSONObject> onDocument) {
        String url = (server.contains("://") ? server : "http://" + server) + kDocumentPath;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, onDocument,
                error -> listener.onFailedAutoDiscovery()) {
            @Override
            public Map<String, String> getHeaders() {
                String credentials = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
                return Collections.singletonMap("Authorization", "Basic " + credentials);
            }
        };
        request.setShouldCache(false);
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(IDorDataHelper.getInstance().mContext);
        }
        mQueue.add(request);
    }
}
