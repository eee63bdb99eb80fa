/*
 * Identifies the chipset vendor from the ro.boot.hardware system property by matching lowercase
 * prefixes, and caches the answer for later calls.
 */
package app.camera.util;

import logging.Log2;

public class PlatformUtil {
    private static final Log2.LogTag logger = new Log2.LogTag("PlatformUtil");

    public enum Platform {
        UNKNOW, QUALCOMM, MTK, SPREADTRUM
    }

    private static final String[] qualcommPrefixes = {"qcom"};
    private static final String[] mtkPrefixes = {"mt"};
    private static final String[] spreadtrumPrefixes = {"sc"};

    /**
     * Null until the first getPlatform call. Every return path stores a value, UNKNOW included, so
     * later calls skip the property read.
     */
    private static Platform cachedPlatform = null;

    public static Platform getPlatform() {
        if (cachedPlatform != null) {
            return cachedPlatform;
        }

        String platform = SystemPropertiesUtil.get("ro.boot.hardware", "unknow");
        Log2.info(logger, "PLATFORM = " + platform);
        if (platform != null) {
            try {
                // Prefix groups are tried in the order Qualcomm, MTK, Spreadtrum, and the first
                // match wins: "mt6765" gives MTK and "sc9863a" gives SPREADTRUM. The fallback
                // "unknow" matches no prefix and ends as UNKNOW.
                platform = platform.toLowerCase();
                for (String prefix : qualcommPrefixes) {
                    if (platform.startsWith(prefix)) {
                        cachedPlatform = Platform.QUALCOMM;
                        return cachedPlatform;
                    }
                }
                for (String prefix : mtkPrefixes) {
                    if (platform.startsWith(prefix)) {
                        cachedPlatform = Platform.MTK;
                        return cachedPlatform;
                    }
                }
                for (String prefix : spreadtrumPrefixes) {
                    if (platform.startsWith(prefix)) {
                        cachedPlatform = Platform.SPREADTRUM;
                        return cachedPlatform;
                    }
                }
            } catch (Exception ex) {
                // falls back to UNKNOW
            }
        }

        cachedPlatform = Platform.UNKNOW;
        return cachedPlatform;
    }

}
