/*
 * Parses a code's text with ZXing's ResultParser and maps ZXing's result type to a type number;
 * each typed getter casts the ZXing result to one kind, so it fits only a result of that type.
 */
package app.barcode.result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

/**
 * Stands in for the barcode SDK's parsed code content, which no registry serves: the text of a code
 * is parsed with ZXing's ResultParser. Type codes: 1 geo uri, 2 email, 3 ISBN, 4 phone, 5 product,
 * 6 SMS, 7 text, 8 url, 9 Wi-Fi, 10 contact, 11 calendar event, 0 anything else.
 */
public class ParsedResult {
    private final int type;
    private final String rawText;
    private final com.google.zxing.client.result.ParsedResult parsed;

    private ParsedResult(int type, String rawText, com.google.zxing.client.result.ParsedResult parsed) {
        this.type = type;
        this.rawText = rawText;
        this.parsed = parsed;
    }

    public static ParsedResult parse(String rawText) {
        com.google.zxing.client.result.ParsedResult parsed =
                ResultParser.parseResult(new Result(rawText, null, null, BarcodeFormat.QR_CODE));
        int type;
        switch (parsed.getType()) {
            case GEO: type = 1; break;
            case EMAIL_ADDRESS: type = 2; break;
            case ISBN: type = 3; break;
            case TEL: type = 4; break;
            case PRODUCT: type = 5; break;
            case SMS: type = 6; break;
            case TEXT: type = 7; break;
            case URI: type = 8; break;
            case WIFI: type = 9; break;
            case ADDRESSBOOK: type = 10; break;
            case CALENDAR: type = 11; break;
            default: type = 0; break;
        }
        return new ParsedResult(type, rawText, parsed);
    }

    public int getType() {
        return type;
    }

    public String getRawText() {
        return rawText;
    }

    public String getDisplayText() {
        return parsed.getDisplayResult();
    }

    public Value getUri() {
        return new Value(((GeoParsedResult) parsed).getGeoURI());
    }

    public Value getEmail() {
        String[] tos = ((EmailAddressParsedResult) parsed).getTos();
        return new Value(tos != null && tos.length > 0 ? tos[0] : "");
    }

    public Value getPhone() {
        return new Value(((TelParsedResult) parsed).getNumber());
    }

    public Value getEvent() {
        return new Value(((CalendarParsedResult) parsed).getSummary());
    }

    public Value getContact() {
        return new Value(((AddressBookParsedResult) parsed).getDisplayResult());
    }

    public Sms getSms() {
        return new Sms((SMSParsedResult) parsed);
    }

    public Url getUrl() {
        return new Url((URIParsedResult) parsed);
    }

    public Wifi getWifi() {
        return new Wifi((WifiParsedResult) parsed);
    }

    public static class Value {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static class Sms {
        private final SMSParsedResult sms;

        Sms(SMSParsedResult sms) {
            this.sms = sms;
        }

        public String getNumber() {
            return sms.getNumbers()[0];
        }

        public String getBody() {
            return sms.getBody();
        }
    }

    /** The title is the one the code gives, else the address itself. */
    public static class Url {
        private final URIParsedResult uri;

        Url(URIParsedResult uri) {
            this.uri = uri;
        }

        public String getTitle() {
            return uri.getTitle() != null ? uri.getTitle() : uri.getURI();
        }

        public String getUrl() {
            return uri.getURI();
        }
    }

    /** Encryption is "WPA", "WEP" or "nopass". */
    public static class Wifi {
        private final WifiParsedResult wifi;

        Wifi(WifiParsedResult wifi) {
            this.wifi = wifi;
        }

        public String getSsid() {
            return wifi.getSsid();
        }

        public String getPassword() {
            return wifi.getPassword();
        }

        public String getNetworkEncryption() {
            return wifi.getNetworkEncryption();
        }
    }
}
