// Stand-in for the Branch deep-link SDK (not served; links are resolved by Branch's servers): session
// init hands the callback the parameters of the link it was given (the query of the data URI, or of
// a link in the activity intent's "branch" extra), or {"+clicked_branch_link": false} when there is
// none.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;
    private JSONObject latestReferringParams = new JSONObject();

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        // The context is ignored here, while the Branch SDK uses it to set up the instance.
        return getInstance();
    }

    public static synchronized Branch getInstance() {
        // Creates the instance on first use here, while the SDK's getInstance gives null until
        // getAutoInstance has created it.
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder(activity);
    }

    public JSONObject getLatestReferringParams() {
        return latestReferringParams;
    }

    public static class InitSessionBuilder {
        private final Activity activity;
        private BranchReferralInitListener callback;
        private Uri data;

        InitSessionBuilder(Activity activity) {
            this.activity = activity;
        }

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        public void init() {
            Uri link = data;
            if (link == null && activity != null && activity.getIntent() != null) {
                link = activity.getIntent().getData();
                String extra = activity.getIntent().getStringExtra("branch");
                if (link == null && extra != null) {
                    link = Uri.parse(extra);
                }
            }
            JSONObject params = new JSONObject();
            try {
                params.put("+clicked_branch_link", link != null);
                if (link != null) {
                    params.put("~referring_link", link.toString());
                    for (String name : link.getQueryParameterNames()) {
                        params.put(name, link.getQueryParameter(name));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            getInstance().latestReferringParams = params;
            if (callback != null) {
                // Runs synchronously inside init with a null error, while the SDK calls back after
                // a server round trip.
                callback.onInitFinished(params, null);
            }
        }

        public void reInit() {
            init();
        }
    }
}
