/*
 * Holds one shared FirebaseRemoteConfig and reads feature flags, rate-prompt settings and JSON
 * strings from it. fetch must run first: it registers in-app defaults and a minimum fetch
 * interval, then starts fetchAndActivate and reports the outcome to an optional callback. Until
 * fetch has assigned remoteConfig, or whenever a read throws, each getter returns its own literal
 * fallback instead of the value registered in defaults. canRate combines two of the getters.
 */
package com.prilano.barcodeapp.ui;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

public class RemoteConfigManager {

    HashMap<String,Object> defaults;

    FirebaseRemoteConfig remoteConfig;
    /**
     * Set only after fetch's setup completes without throwing. Later fetch calls then return at
     * once and never invoke their callback.
     */
    boolean fetchStarted = false;


    /**
     * Created when the class loads; every caller of getInstance shares the remoteConfig that fetch
     * assigns.
     */
    private static RemoteConfigManager instance = new RemoteConfigManager();
    public static RemoteConfigManager getInstance() {
        return instance;
    }

    public boolean isShowInterstitial() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("show_interstitial");
            }
        } catch (Throwable e) {
        }
        return false;
    }
    public boolean isProductSearchEnabled() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("product_action_product_search_2");
            }
        } catch (Throwable e) {
        }
        // Before fetch this returns true. Once fetch has run and no server value exists, Firebase
        // supplies the false registered for this key in fetch instead. The two rate flags below
        // behave the same way.
        return true;
    }


    public boolean isShowRateAppstart() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("show_rate_appstart");
            }
        } catch (Throwable e) {
        }
        return true;
    }


    public boolean isShowRateResultBack() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("show_rate_result_back");
            }
        } catch (Throwable e) {
        }
        return true;
    }


    public long getRateLimit() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getLong("rate_limit");
            }
        } catch (Throwable e) {
        }
        return 4;
    }

    public String getExperimentId() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getString("experiment_id");
            }
        } catch (Throwable e) {}
        return "";
    }

    public interface ConfigCallback {
        void onResult(boolean success);
    }
    public void fetch(ConfigCallback callback) {

        try {
            if (fetchStarted) {
                return;
            }
            // Keys here are the same strings the getters read; a value applies whenever no fetched
            // value is active for its key.
            defaults = new HashMap<String, Object>() {
                {
                    put("show_rate_appstart", false);
                    put("show_rate_result_back", false);
                    put("product_action_product_search_2", false);
                    put("rate_limit", 4);
                    put("experiment_id", "");
                    put("rate_count", -1);
                    put("rate_frequency", -1);
                    put("show_interstitial", false);
                    put("show_copy_clipboard_button", true);
                    put("b_url_inf",false);
                    put("product_amazon_json","");

                    put("product_ebay_json","");
                    put("show_internal_browser",false);

                }
            };

            // Assigned before the async calls below, so from here on getters read Firebase rather
            // than their literal fallbacks, even while the fetch is still running.
            this.remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(12 * 60 * 60)// only cache the config on the user's device for a maximum of 12 hours
                    .build();
            this.remoteConfig.setConfigSettingsAsync(configSettings);

            this.remoteConfig.setDefaultsAsync(defaults);

            // Runs when fetchAndActivate completes. The callback gets true only for a successful
            // task, and anything the callback throws is swallowed.
            this.remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    try {

                        if (task.isSuccessful()) {
                            if (callback == null) {
                                return;
                            }
                            callback.onResult(true);

                        } else {
                            if (callback == null) {
                                return;
                            }
                            callback.onResult(false);
                        }
                    } catch (Throwable e) {}
                }
            });

            // Skipped if any step above throws, so a later fetch call retries the whole setup.
            fetchStarted = true;
        } catch (Throwable e) {}
    }

    public int getRateCount() {
        try {
            if (remoteConfig != null) {
                // The (int) cast keeps the low 32 bits, so a long outside the int range wraps.
                return (int)remoteConfig.getLong("rate_count");
            }
        } catch (Throwable e) {}
        return -1;
    }
    public int getRateFrequency() {
        try {
            if (remoteConfig != null) {
                return (int)remoteConfig.getLong("rate_frequency");
            }
        } catch (Throwable e) {}
        return -1;
    }

    public boolean isShowCopyClipboardButton() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("show_copy_clipboard_button");
            }
        } catch (Throwable e) {}
        return false;
    }
    public boolean isUrlInfEnabled() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("b_url_inf");
            }
        } catch (Throwable e) {}
        return false;
    }

    public String getAmazonJson() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getString("product_amazon_json");
            }
        } catch (Throwable e) {}
        return "";
    }

    public String getEbayJson() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getString("product_ebay_json");
            }
        } catch (Throwable e) {}
        return "";
    }

    /**
     * Both values must be positive. With the -1 defaults, or before fetch (fallback -1), rating is
     * off.
     */
    public boolean canRate() {
       return  (getRateCount() > 0 && getRateFrequency() > 0);
    }




    public boolean isShowInternalBrowser() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("show_internal_browser");
            }
        } catch (Throwable e) {}
        return false;
    }


}
