// Stand-in for the Branch deep-link SDK (io.branch.sdk.android:library), which the registry does
// not serve. Only the members the app calls. initSession hands the link's query parameters to the
// listener as a JSON object (all values strings; empty for no link), posted to the main looper.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static final String TAG = "Branch";
    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static Branch getInstance() {
        return instance;
    }

    public static void disableInstantDeepLinking(boolean disable) {
        Log.d(TAG, "disableInstantDeepLinking " + disable);
    }

    public void initSession(final BranchReferralInitListener listener, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            error = new BranchError(e.getMessage());
        }
        final JSONObject referringParams = error == null ? params : null;
        final BranchError branchError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitFinished(referringParams, branchError);
            }
        });
    }
}
