package app.camera.defaults;

import android.util.Size;

import geometry.Size2;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SizeUtils {
    /**
     * These two values are sentinels compared through isSameAspectRatio like real ratios. They are
     * far enough apart from each other and from 16:9, 4:3 and 1:1 to never match them.
     */
    public static final Size2 SUPER_RESOLUTION_RATIO = new Size2(200L, 1L);
    public static final Size2 FULL_SCREEN_RATIO = new Size2(99L, 1L);
    public static final Size2 RATIO_16_9 = new Size2(16L, 9L);
    public static final Size2 RATIO_4_3 = new Size2(4L, 3L);
    public static final Size2 RATIO_1_1 = new Size2(1L, 1L);

    private static final double ASPECT_RATIO_TOLERANCE = 0.05;

    private static Float[] COMMON_ASPECT_RATIOS = {
            1.7777778F,
            1.3333334F,
    };

    private static ImageSize[] COMMON_SIZES = {
            new ImageSize(16, 9),
            new ImageSize(4, 3),
    };

    /**
     * Checks size presence in comma separated values of setting.
     *
     * @param list        List of sizes to check.
     * @param sizeSetting String with sizes. Special characters not acceptable.
     * @return If sizeSetting contains size of list elements.
     */
    public static boolean hasSizeInList(List<ImageSize> list, String sizeSetting) {
        // "".split(",") returns one empty string. The length is 0 only for input made of commas
        // alone, such as ",,".
        String[] blackListSizes = sizeSetting.split(",");
        if (blackListSizes.length == 0) {
            return false;
        }
        Set<String> blackListSet = new HashSet<>(Lists.newArrayList(blackListSizes));
        for (ImageSize size : list) {
            if (matchesBlacklist(size, blackListSet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Excludes sizes contained in blacklist.
     *
     * @param imageSizes List of sizes to filter.
     * @param blackList  Sizes to exclude in String format: comma separated. No special characters can be contained.
     * @return the sizes from imageSizes that are not in the blacklist
     */
    public static List<ImageSize> excludeSizes(List<ImageSize> imageSizes, String blackList) {
        String[] blackListSizes = blackList.split(",");
        if (blackListSizes.length == 0) {
            // The input list itself is returned when there are no entries. Otherwise a new list is
            // built and order is preserved.
            return imageSizes;
        }
        Set<String> blackListSet = new HashSet<>(Lists.newArrayList(blackListSizes));

        List<ImageSize> result = new ArrayList<>();
        for (ImageSize size : imageSizes) {
            if (!matchesBlacklist(size, blackListSet)) {
                result.add(size);
            }
        }
        return result;
    }

    /**
     * e.g. filter size not larger than 800x600
     *
     * @param imageSizes    original image size
     * @param maxResolution input size, if null, just return original image sizes
     * @return filtered image size not larger than maxResolution
     */
    public static List<ImageSize> filterSizesNotLargerThan(List<ImageSize> imageSizes, ImageSize maxResolution) {
        if (maxResolution == null) {
            return imageSizes;
        }

        List<ImageSize> result = new ArrayList<>();
        for (ImageSize imageSize : imageSizes) {
            // Each dimension is checked separately, not the area. Under 2800x2100, the size
            // 2900x1500 is dropped even though its area is smaller.
            if (imageSize.getRawWidth() <= maxResolution.getRawWidth() &&
                    imageSize.getRawHeight() <= maxResolution.getRawHeight()) {
                result.add(imageSize);
            }
        }
        return result;
    }

    /**
     * Converts size to size proportion. Order of components are always from bigger side to smaller.
     *
     * @param size Any image size
     * @return Ratio from size.
     */
    public static Size2 toAspectRatio(ImageSize size) {
        // The ratio is not reduced: 4000x3000 becomes Size2(4000, 3000), with the longer side
        // always first.
        int width = size.getWidth();
        int height = size.getHeight();
        if (height > width) {
            int x = width;
            width = height;
            height = x;
        }
        return new Size2(width, height);
    }

    /**
     * Finds the largest size of supportedSizes with the given aspect ratio.
     *
     * @param ratio            Desired aspect ratio
     * @param supportedSizes   Camera sizes.
     * @param isRatioTolerance pick the closest ratio instead of an exact match
     * @return Biggest matching size from supportedSizes.
     */
    public static ImageSize findBestSize(Size2 ratio, List<ImageSize> supportedSizes, boolean isRatioTolerance) {
        return findBestSizeWithLimit(ratio, supportedSizes, isRatioTolerance, 0);
    }

    /**
     * A maxArea of 0 means no limit. The first loop fills in a fallback: the largest size within
     * maxArea, or 0x0 if every size is excluded or the list is empty.
     */
    public static ImageSize findBestSizeWithLimit(Size2 ratio, List<ImageSize> supportedSizes, boolean isRatioTolerance, int maxArea) {
        ImageSize resultSize = new ImageSize(0, 0);
        int resultArea = 0;
        // fallback: the largest size within maxArea
        for (ImageSize imageSize : supportedSizes) {
            int iSize = imageSize.getWidth() * imageSize.getHeight();
            if (maxArea != 0 && iSize > maxArea) {
                continue;
            }
            if (iSize > resultArea) {
                resultArea = iSize;
                resultSize = imageSize;
            }
        }
        // The first size within maxArea always replaces the fallback. After that, a closer ratio
        // wins only if it is more than 0.05 closer or has a larger area, so the result depends on
        // list order.
        if (isRatioTolerance) {
            double absDiff = Double.MAX_VALUE;
            resultArea = 0;
            boolean largerOrSmallerSize = true;
            for (ImageSize size : supportedSizes) {
                double iRatio = SizeUtils.toAspectRatio(size).getRatio();
                double abs2Ratio = Math.abs(iRatio - ratio.getRatio());
                if (abs2Ratio <= absDiff) {
                    int iSize = size.getWidth() * size.getHeight();
                    if (maxArea != 0 && iSize > maxArea) {
                        continue;
                    }

                    // after the first match, a closer ratio within the tolerance only wins if it is larger
                    if (!largerOrSmallerSize && !(Math.abs(absDiff - abs2Ratio) > ASPECT_RATIO_TOLERANCE)
                            && iSize <= resultArea) {
                        continue;
                    }
                    largerOrSmallerSize = false;
                    absDiff = abs2Ratio;
                    resultSize = size;
                    resultArea = iSize;
                }
            }
        } else {
            // If no size matches the ratio, the fallback from the first loop is returned, so the
            // result may not have the requested ratio.
            resultArea = 0;
            for (ImageSize size : supportedSizes) {
                if (SizeUtils.isSameAspectRatio(SizeUtils.toAspectRatio(size), ratio)) {
                    int iSize = size.getWidth() * size.getHeight();
                    if (maxArea != 0 && iSize > maxArea) {
                        continue;
                    }
                    if (iSize > resultArea) {
                        resultArea = iSize;
                        resultSize = size;
                    }
                }
            }
        }
        return resultSize;
    }

    /**
     * To find size with same aspect ratio
     *
     * @param cameraConfig camera config
     * @param size         size whose aspect ratio is looked up
     * @return size, or null if none matches
     */
    public static Size findSizeWithSameRatio(CameraConfig cameraConfig, ImageSize size) {
        List<ImageSize> allSizes = cameraConfig.getThumbnailSizes();
        float aspectRatio = size.aspectRatio();
        for (ImageSize imageSize : allSizes) {
            // This uses exact float equality and returns the first match in getThumbnailSizes order.
            if (aspectRatio == imageSize.aspectRatio()) {
                return new Size(
                        imageSize.getRawWidth(), imageSize.getRawHeight());
            }
        }
        return null;
    }

    public static boolean isSameAspectRatio(Size2 size, Size2 other) {
        // The comparison is strict: a difference of exactly 0.05 counts as a different ratio.
        return Math.abs(size.getRatio() - other.getRatio()) < ASPECT_RATIO_TOLERANCE;
    }

    private static boolean matchesBlacklist(ImageSize size, Set<String> blackListSet) {
        // Entries are compared verbatim as width + "x" + height, with no trimming, so "4000x3000 "
        // with a trailing space never matches.
        return blackListSet.contains(size.getWidth() + "x" + size.getHeight());
    }
}
