/*
 * Wi-Fi form that builds the WIFI: text from a required network name, a password and a security
 * type. The type is normalised to WPA, WEP or nopass, inferred when left blank, and any other
 * value is rejected. A password is required and written only for a secured network, and special
 * characters in the name and password are backslash-escaped.
 */
package encoder;

import android.os.Bundle;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.lizma.scan.R;

import java.util.Locale;

import encode.EncodeException;

/**
 * Input form for a Wi-Fi network: name, password and security (WPA, WEP or none; WPA when only
 * a password is given), written as WIFI:T:..;S:..;P:..;;
 */
public class WifiEncoderFragment extends EncoderFragment {

    public WifiEncoderFragment() {
        super(R.layout.encoder_wifi);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        String ssid = required(field(R.id.wifi_ssid));
        String password = field(R.id.wifi_password);
        // Upper-casing lets wpa, Wpa and WPA all match; open, none and nopass in any case become
        // nopass.
        String type = field(R.id.wifi_type).toUpperCase(Locale.ROOT);
        if (type.isEmpty()) {
            type = password.isEmpty() ? "nopass" : "WPA";
        } else if ("NONE".equals(type) || "NOPASS".equals(type) || "OPEN".equals(type)) {
            type = "nopass";
        } else if (!"WPA".equals(type) && !"WEP".equals(type)) {
            // Any other type, for example WPA2, is rejected rather than written.
            throw new EncodeException("Unknown security " + type);
        }
        StringBuilder text = new StringBuilder("WIFI:T:").append(type).append(";S:").append(escape(ssid)).append(';');
        if (!"nopass".equals(type)) {
            // A WPA or WEP network with an empty password fails here through required.
            text.append("P:").append(escape(required(password))).append(';');
        }
        // The extra ; ends the record, so a network with no password ends in S:name;; as well.
        return data("WIFI_TYPE", text.append(';').toString());
    }

    private static String escape(String value) {
        // Puts a backslash before each backslash, semicolon, comma, colon or double quote; a;b
        // becomes a\;b.
        return value.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    @Override
    void prefill(Bundle data) {
        ParsedResult parsed = parse(data);
        if (parsed instanceof WifiParsedResult) {
            WifiParsedResult wifi = (WifiParsedResult) parsed;
            setField(R.id.wifi_ssid, wifi.getSsid());
            setField(R.id.wifi_password, wifi.getPassword());
            setField(R.id.wifi_type, wifi.getNetworkEncryption());
        }
    }
}
