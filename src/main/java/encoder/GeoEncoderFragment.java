/*
 * Place form that requires latitude and longitude, checks them as decimal degrees within range,
 * and writes geo:lat,lon using the text as typed. Prefill takes both numbers from zxing's geo
 * result.
 */
package encoder;

import android.os.Bundle;

import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.lizma.scan.R;

import encode.EncodeException;

/**
 * Input form for a place: latitude and longitude in degrees, written as geo:lat,lon.
 */
public class GeoEncoderFragment extends EncoderFragment {

    public GeoEncoderFragment() {
        super(R.layout.encoder_geo);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        String latitude = required(field(R.id.geo_latitude));
        String longitude = required(field(R.id.geo_longitude));
        try {
            double lat = Double.parseDouble(latitude);
            double lon = Double.parseDouble(longitude);
            // Latitude must lie in -90..90 and longitude in -180..180; for example, 91,0 is
            // rejected while 90,-180 passes.
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                throw new EncodeException("Out of range");
            }
        } catch (NumberFormatException e) {
            // Only a parse failure lands here; the range exception above is not a
            // NumberFormatException and propagates unchanged.
            throw new EncodeException("Not a number", e);
        }
        // The trimmed input strings are written rather than the parsed doubles, so 1.50 stays
        // 1.50.
        return data("LOCATION_TYPE", "geo:" + latitude + "," + longitude);
    }

    @Override
    void prefill(Bundle data) {
        ParsedResult parsed = parse(data);
        if (parsed instanceof GeoParsedResult) {
            GeoParsedResult geo = (GeoParsedResult) parsed;
            setField(R.id.geo_latitude, String.valueOf(geo.getLatitude()));
            setField(R.id.geo_longitude, String.valueOf(geo.getLongitude()));
        }
    }
}
