/*
 * Turns a scanned Wi-Fi code into a result item whose connect action adds the network to the
 * device. performAction routes CONNECT to connect, which first checks the location permission and,
 * when it is missing, only calls permissionCallback, so nothing is connected on that call. connect
 * then tries buildSuggestion on Android 11 and later, or addNetwork before it. Both read the
 * security type through encryption, isOpen and isWpaPersonal, and whatever neither path accepts
 * ends in the Wi-Fi settings screen.
 */
package handler;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.provider.Settings;

import com.google.zxing.client.result.WifiParsedResult;
import com.lizma.scan.R;

import java.util.ArrayList;

import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * A Wi-Fi network: connect to it, copy its password when it has one. Connecting asks for location
 * access first (through {@link #permissionCallback}); from Android 11 the system's add-network
 * screen takes the network, before that the Wi-Fi manager does, and what neither can take opens
 * the Wi-Fi settings.
 * Its display text (name, security, password) holds the password, so it is never copied on its
 * own.
 */
public class WifiResult extends ResultItem {
    /**
     * The runtime permission that connect checks; public so a caller can request the same list
     * when onPermissionNeeded fires.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    /** Asked to get the permissions before connecting. */
    public interface WifiPermissionCallback {
        void onPermissionNeeded();
    }

    private static final int CONNECT = 0;
    private static final int COPY_PASSWORD = 1;

    /**
     * Set from outside. When it is null and the permission is missing, connect returns without
     * doing anything.
     */
    public WifiPermissionCallback permissionCallback;
    private final WifiParsedResult wifi;

    public WifiResult(Context context, ScanResult result, WifiParsedResult wifi) {
        super(context, result, wifi, ParsedResultType.WIFI);
        this.wifi = wifi;
    }

    @Override
    public int getTypeLabel() {
        return R.string.result_type_wifi;
    }

    @Override
    public int getIcon() {
        return R.drawable.result_type_wifi;
    }

    @Override
    public CharSequence getDisplayContents() {
        // A line is added only for a non-empty value, e.g. SSID Home, WPA and password secret give
        // three lines, while an open network with no type shows just Home.
        StringBuilder text = new StringBuilder(wifi.getSsid());
        if (wifi.getNetworkEncryption() != null && !wifi.getNetworkEncryption().isEmpty()) {
            text.append('\n').append(wifi.getNetworkEncryption());
        }
        if (wifi.getPassword() != null && !wifi.getPassword().isEmpty()) {
            text.append('\n').append(wifi.getPassword());
        }
        return text;
    }

    @Override
    public boolean blocksAutoCopy() {
        // Answers true for every network, even an open one with no password in its display text.
        return true;
    }

    @Override
    public ResultAction[] getActions() {
        ResultAction connect = new ResultAction(R.drawable.result_action_wifi_connect, R.string.result_action_wifi_connect, CONNECT, ResultAction.TYPE_PLAIN);
        // A network without a password has none to copy.
        if (wifi.getPassword() == null || wifi.getPassword().isEmpty()) {
            return new ResultAction[]{connect};
        }
        return new ResultAction[]{connect,
                new ResultAction(R.drawable.result_action_copy_password, R.string.result_action_copy_password, COPY_PASSWORD, ResultAction.TYPE_PLAIN)
        };
    }

    @Override
    public void performAction(int actionId) {
        if (actionId == CONNECT) {
            connect();
        } else if (actionId == COPY_PASSWORD) {
            copy(wifi.getPassword());
        }
    }

    void connect() {
        // Below Android 6 the permission is granted at install, so only newer versions check it at
        // run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (permissionCallback != null) {
                permissionCallback.onPermissionNeeded();
            }
            return;
        }
        // A null suggestion (WEP, EAP or a password the builder refuses) skips the Wi-Fi manager
        // path and falls through to the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WifiNetworkSuggestion suggestion = buildSuggestion();
            if (suggestion != null) {
                ArrayList<WifiNetworkSuggestion> networks = new ArrayList<>();
                networks.add(suggestion);
                Intent intent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
                intent.putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, networks);
                launch(intent, wifi.getSsid());
                return;
            }
        } else if (addNetwork()) {
            return;
        }
        launch(new Intent(Settings.ACTION_WIFI_SETTINGS), wifi.getSsid());
    }

    private String encryption() {
        // Upper-cased so that a value such as wpa matches the checks below; null becomes empty.
        return wifi.getNetworkEncryption() == null ? "" : wifi.getNetworkEncryption().toUpperCase();
    }

    private boolean isOpen() {
        // An empty type and the NOPASS marker both mean a network without security.
        return encryption().isEmpty() || "NOPASS".equals(encryption());
    }

    private boolean isWpaPersonal() {
        // WPA, WPA2 and the like count, but a type containing EAP does not, e.g. WPA2-EAP is
        // rejected. SAE doesn't start with WPA and gets its own branch.
        return encryption().startsWith("WPA") && !encryption().contains("EAP");
    }

    /** The network for the add-network screen, or null for a kind it can't take (WEP, EAP). */
    private WifiNetworkSuggestion buildSuggestion() {
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setSsid(wifi.getSsid())
                .setIsHiddenSsid(wifi.isHidden());
        try {
            // SAE takes a WPA3 passphrase; every other accepted secured type takes a WPA2 one.
            if ("SAE".equals(encryption())) {
                builder.setWpa3Passphrase(wifi.getPassword());
            } else if (isWpaPersonal()) {
                builder.setWpa2Passphrase(wifi.getPassword());
            } else if (!isOpen()) {
                return null;
            }
            // Reached for SAE, WPA personal and open networks; an open network leaves the builder
            // with no passphrase at all.
            return builder.build();
        } catch (IllegalArgumentException | IllegalStateException e) {
            // A password the system refuses; the Wi-Fi settings take over.
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean addNetwork() {
        // A device without a Wi-Fi manager gives false, and connect opens the settings screen.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        // Wi-Fi is asked to turn on before the network is added and enabled.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a text SSID and text keys wrapped in double quotes, e.g. Home
        // becomes "Home".
        config.SSID = "\"" + wifi.getSsid() + "\"";
        config.hiddenSSID = wifi.isHidden();
        if (isOpen()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if ("WEP".equals(encryption())) {
            // WEP keeps the password as the quoted key in slot 0 and marks that slot for sending.
            config.wepKeys[0] = "\"" + wifi.getPassword() + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (isWpaPersonal()) {
            config.preSharedKey = "\"" + wifi.getPassword() + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // SAE, EAP and any other type have no branch here; false sends connect on to the
            // settings screen.
            return false;
        }
        // addNetwork gives -1 when the system refuses the configuration; enableNetwork with true
        // also asks the system to leave other networks for this one.
        int networkId = wifiManager.addNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }
}
