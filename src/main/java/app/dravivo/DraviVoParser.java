/*
 * Reads a compiled font XML resource with an XmlPullParser and returns one of two results. A
 * font-family element that names a provider authority, package and query gives a
 * FontProviderResult; otherwise the result is a FontFamily with one Font per <font> child. parse()
 * finds the root start tag and calls readFontFamily(), which checks the element and calls
 * readFamily(). readFamily() either builds a FontRequest with certificates from readCertificates()
 * or walks the children through readFont(). Each reading step leaves the parser on the END_TAG of
 * the element it consumed, so every enclosing loop stops at its own closing tag.
 */
package app.dravivo;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import androidx.core.provider.FontRequest;
import androidx.core.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DraviVoParser {

    /** Parse the Font resource. */
    public static FontResult parse(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        // Advances past leading text events until the root start tag or the end of input; input
        // with no element ends on END_DOCUMENT and is rejected below.
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return readFontFamily(parser, resources);
    }

    private static FontResult readFontFamily(XmlPullParser parser, Resources resources)//解析字体资源
            throws XmlPullParserException, IOException {
        // require() throws XmlPullParserException unless the current event is a START_TAG named
        // font-family; the null namespace matches any namespace.
        parser.require(XmlPullParser.START_TAG, null, "font-family");//解析字体家族
        final String tag = parser.getName();
        if (tag.equals("font-family")) {
            return readFamily(parser, resources);//解析字体
        } else {
            skipTag(parser);//跳过标签
        }
        return null;
    }

    private static FontResult readFamily(XmlPullParser parser, Resources resources)
            throws IOException, XmlPullParserException {
        // Provider attributes are read from the font-family tag itself. When an attribute is
        // absent the defaults are: certificate resource 0 (none), fetch strategy 1 and a 500 ms
        // timeout.
        TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.FontFamily);
        String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
        String providerPackage = array.getString(R.styleable.FontFamily_fontProviderPackage);
        String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
        int certificatesId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
        int strategy = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
        int timeoutMs = array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);

        // The values are copied out first because the TypedArray must not be read once it is
        // recycled.
        array.recycle();

        // Authority, package and query must all be present to take the provider path; if any is
        // missing, the element is read as a list of font files instead.
        if (authority != null && providerPackage != null && query != null) {
            // Consumes the provider element's contents so the parser ends on </font-family> before
            // returning.
            while (parser.next() != XmlPullParser.END_TAG) {
                skipTag(parser);
            }
            List<List<byte[]>> certs = readCertificates(resources, certificatesId);

            return new FontProviderResult(new FontRequest(authority, providerPackage, query, certs),
                    strategy, timeoutMs);
        }


        // readFont() and skipTag() both stop on the child's END_TAG, so next() returns END_TAG
        // here only at the family's own closing tag. Non-font child elements are dropped with
        // their whole subtree.
        List<DraviVoParser.Font> fonts = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            final String tag = parser.getName();
            if (tag.equals("font")) {
                fonts.add(readFont(parser, resources));
            } else {
                skipTag(parser);
            }
        }
        // A family with no <font> children yields null rather than an empty FontFamily, so callers
        // must handle null.
        if (fonts.isEmpty()) {
            return null;
        }
        return new DraviVoParser.FontFamily(fonts.toArray(new DraviVoParser.Font[fonts.size()]));
    }

    private static DraviVoParser.Font readFont(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        // Each attribute below prefers the app-namespace form and falls back to the android: form
        // when the first is missing. The defaults are weight 400, ttcIndex 0 and resourceId 0.
        TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.FontFamilyFont);

        int weightAttr = array.hasValue(R.styleable.FontFamilyFont_fontWeight)
                ? R.styleable.FontFamilyFont_fontWeight : R.styleable.FontFamilyFont_android_fontWeight;
        final int weight = array.getInt(weightAttr, 400);

        int isItalicAttr = array.hasValue(R.styleable.FontFamilyFont_fontStyle)
                ? R.styleable.FontFamilyFont_fontStyle : R.styleable.FontFamilyFont_android_fontStyle;
        // Only a style value of exactly 1 counts as italic; a missing value or any other number
        // gives false.
        final boolean isItalic = 1 == array.getInt(isItalicAttr, 0);

        int ttcIndexAttr = array.hasValue(R.styleable.FontFamilyFont_ttcIndex)
                ? R.styleable.FontFamilyFont_ttcIndex : R.styleable.FontFamilyFont_android_ttcIndex;

        int variationSettingsAttr = array.hasValue(R.styleable.FontFamilyFont_fontVariationSettings)
                ? R.styleable.FontFamilyFont_fontVariationSettings : R.styleable.FontFamilyFont_android_fontVariationSettings;


        final String variationSettings = array.getString(variationSettingsAttr);

        final int ttcIndex = array.getInt(ttcIndexAttr, 0);
        final int resourceId = array.getResourceId(
                array.hasValue(R.styleable.FontFamilyFont_font) ? R.styleable.FontFamilyFont_font : R.styleable.FontFamilyFont_android_font, 0);

        // The same font attribute is read again as a string and stored as the Font's path.
        final String filename = array.getString(
                array.hasValue(R.styleable.FontFamilyFont_font) ? R.styleable.FontFamilyFont_font : R.styleable.FontFamilyFont_android_font);

        array.recycle();
        // Drains any children so the parser is left on </font>, which the loop in readFamily()
        // relies on.
        while (parser.next() != XmlPullParser.END_TAG) {
            skipTag(parser);
        }
        return new DraviVoParser.Font(filename, weight, isItalic, variationSettings, ttcIndex, resourceId);
    }

    private static int getType(TypedArray typedArray, int index) {
        return typedArray.getType(index);
    }

    private static void skipTag(XmlPullParser parser)
            throws IOException, XmlPullParserException {//跳过标签
        // Precondition: the parser is on a START_TAG. Starting on <a> in <a><b/></a>, depth goes
        // 1, then 2 at <b>, 1 at </b> and 0 at </a>, so the parser is left on </a>.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();

            switch(event) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }



    public static List<List<byte[]>> readCertificates(Resources resources, int certificatesId) {
        // Resource id 0 means no certificates were declared, so the resources are never queried.
        if (certificatesId == 0) {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(certificatesId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }

            List<List<byte[]>> certs = new ArrayList<>();
            // The type of the first entry decides the layout of the whole array. References mean
            // an array of string arrays, each one certificate set, and two references yield two
            // sets. Anything else means the resource is itself one string array, which yields a
            // single set.
            if (getType(typedArray, 0) == TypedValue.TYPE_REFERENCE) {
                for (int i = 0; i < typedArray.length(); i++) {
                    int certId = typedArray.getResourceId(i, 0);
                    // References that resolve to 0 are skipped, so the result can hold fewer sets
                    // than the array has entries.
                    if (certId != 0) {
                        String[] array = resources.getStringArray(certId);
                        certs.add(decodeBase64List(array));
                    }
                }
            } else {
                String[] array = resources.getStringArray(certificatesId);
                certs.add(decodeBase64List(array));
            }
            return certs;
        } finally {
            // The finally block recycles the array on the early empty return, on the normal return
            // and when decoding throws.
            typedArray.recycle();
        }
    }

    private static List<byte[]> decodeBase64List(String[] strings) {
        // Decodes in input order with Base64.DEFAULT; a malformed string makes Base64.decode throw
        // IllegalArgumentException.
        List<byte[]> decoded = new ArrayList<>();
        for (String base64 : strings) {
            decoded.add(Base64.decode(base64, Base64.DEFAULT));
        }
        return decoded;
    }

    /** A base interface for Fonts. **/
    public interface FontResult {
    }

    /** A class representing an indivisual Font in FontFamily resource. **/
    public static final class Font {
        private final String path;
        private int weight;
        private boolean italic;
        private String variationSettings;
        private int ttcIndex;

        private int resourceId;

        /** A constructor to create the indivisual Font data. **/
        public Font(String path, int weight,
                             boolean italic, String variationSettings,
                             int ttcIndex, int resourceId) {
            this.path = path;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }
        /** Returns the resource ID of the Font. */
        public int getResourceId() {
            return resourceId;
        }
        /** Returns the index of the Font collection. Returns 0 if it is not a collection. */
        public int getTtcIndex() {
            return ttcIndex;
        }
        /** Returns the font variation settings. */
        public String getVariationSettings() {
            return variationSettings;
        }
        /** Returns the weight value for the Font. */
        public int getWeight() {
            return weight;
        }
        /** Returns the italic information for the Font. */
        public boolean isItalic() {
            return italic;
        }
    }

    /** A class representing a FontFamily element in Font XML resource. **/
    public static final class FontFamily implements FontResult {
        /**
         * The array is stored by reference and getFonts() returns that same array, so changes made
         * through either reference are seen by both.
         */
        private final Font[] fonts;
        /** A constructor to create a FontFamily in Font XML resource. */
        public FontFamily(final Font[] fonts) {
            this.fonts = fonts;
        }
        /** Returns the array of Font element under this FontFamily element. */
        public Font[] getFonts() { return fonts; }
    }

    /** A class representing the provider in Font XML resources. */
    public static final class FontProviderResult implements FontResult {
        private final FontRequest request;
        private final int fetchStrategy;
        private final int timeoutMs;
        /**
         * A constructor for the provider in Font XML resources.
         *
         * @param request a {@link FontRequest} object that is used to fetch the font.
         * @param fetchStrategy a strategy for fetching.
         * @param timeoutMs a timeout for fetching.
         */
        public FontProviderResult(final FontRequest request, final int fetchStrategy,
                                  final int timeoutMs) {
            this.request = request;
            this.fetchStrategy = fetchStrategy;
            this.timeoutMs = timeoutMs;
        }
        /** Returns a {@link FontRequest} object. */
        public FontRequest getRequest() {
            return request;
        }
        /** Returns a fetch strategy. */
        public int getFetchStrategy() {
            return fetchStrategy;
        }
        /** Returns a timeout. */
        public int getTimeoutMs() {
            return timeoutMs;
        }
    }

}
