/*
 * Maps a template index to a new input form; each call returns a fresh fragment.
 */
package encoder;

/**
 * Gives the input form of a template index (see qr.create.QrCreateConfig).
 */
public class ScanSettings {

    /** The form of mode; 11 is the custom barcode form, any unknown mode the text form. */
    public static EncoderFragment create(int mode) {
        switch (mode) {
            case 2:
                return new UrlEncoderFragment();
            case 3:
            // Index 10 shares the contact form with index 3.
            case 10:
                return new ContactEncoderFragment();
            case 4:
                return new EmailEncoderFragment();
            case 5:
                return new SmsEncoderFragment();
            case 6:
                return new PhoneEncoderFragment();
            case 7:
                return new WifiEncoderFragment();
            case 8:
                return new GeoEncoderFragment();
            case 9:
                return new CalendarEncoderFragment();
            case 11:
                return new BarcodeEncoderFragment();
            default:
                return new TextEncoderFragment();
        }
    }
}
