/*
 * Builds intents that open captured media in an external gallery app for review, either as a new
 * intent or by filling in a caller's intent. The secure paths attach media ids gathered from a
 * MediaSet: createReviewIntent keeps ids whose uri passes SecureMediaUtils.isSecure, while
 * setSecureReview keeps those that fail it. Whether the gallery package is installed is checked
 * once through the package manager and cached in two static flags; that check needs
 * AppContext.init to have run.
 */
package app.camera.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import logging.Log2;
import logging.Log2.LogTag;
import photo.MediaSet;
import photo.SecureMediaUtils;
import com.android.camera.SessionMediaManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Utility to generate proper {@link Intent} for photos.
 */
public class GalleryIntents {
	private static final LogTag logger = new LogTag("GalleryHelper");
	/**
	 * Holds the cached install answer; it is meaningful only once packageChecked is true.
	 */
	private static boolean photosInstalled;
	private static boolean packageChecked;

	/**
	 * Create an intent to review {@code uri} in Photos, secure if {@code isSecure}.
	 *
	 * @param isSecure Secure intent if true, otherwise regular intent.
	 * @param uri Uri to review, or null.
	 * @param mediaSet The set whose secure media ids are added to the intent.
	 * @return {@link Intent}
	 */
	public static Intent createReviewIntent(
			boolean isSecure,
			Uri uri,
			MediaSet mediaSet) {
		// The secure flag selects between the secure and regular review actions.
		String action = isSecure ?
		      "com.google.android.apps.photos.mars.api.ACTION_REVIEW_SECURE"
		      : "com.google.android.apps.photos.mars.api.ACTION_REVIEW";
		Intent intent = new Intent(action);
		intent.setPackage("com.google.android.apps.photos");
		// Lets the receiving app read the content uri without holding its own permission for it.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (uri != null) {
			intent.setData(uri);
			// Returns null only for a null mediaSet; an empty set yields an empty array, which is
			// still attached.
			long[] mediaIds = collectMediaIds(mediaSet, SecureMediaUtils::isSecure);
			if (mediaIds != null) {
				intent.putExtra(
				    "com.google.android.apps.photos.api.secure_mode_ids",
					  mediaIds);
			}
		} else {
			// No uri: point at a placeholder item with media id 0.
			intent.setData(Uri.parse("content://com.google.android.libraries.photos.api.mars/file/0"));
			intent.putExtra("com.google.android.apps.photos.api.secure_mode_ids", new long[]{0});
		}
		// Added on both branches, so the receiver always learns which mode was requested.
		intent.putExtra(
		    "com.google.android.apps.photos.api.secure_mode",
			  isSecure);
		return intent;
	}

	private static long[] collectMediaIds(
			MediaSet mediaSet,
			Predicate<String> filter) {
		if (mediaSet == null) {
			return null;
		}
		int mediaSetCount = mediaSet.getCount();
    ArrayList<Long> ids = new ArrayList<>();
		for (int i = 0; i < mediaSetCount; i++) {
			Uri uri = mediaSet.getItem(i).getData().getUri();
			// Session uris are first mapped to content uris; if the mapping fails, the item is
			// logged and skipped, so the result can be shorter than the set.
			if (SessionMediaManager.isSessionUri(uri)) {
				Uri contentUri = SessionMediaManager.getContentUri(uri);
				if (contentUri == null) {
					Log2.e(logger, "Failed to get ContentUri from Session Uri: " + uri);
					continue;
				}
				uri = contentUri;
			}
			if (filter.test(uri.toString())) {
				// parseId reads the trailing number of the path, e.g. a uri ending in /42 gives
				// 42.
				ids.add(ContentUris.parseId(uri));
			}
		}
		long[] mediaIds = ids.stream().mapToLong(i -> i).toArray();
		Log2.i(logger,
		    "getMediaIds: " + Arrays.toString(mediaIds) + ", adapter count: "
				    + mediaSetCount + ", media count: " + mediaIds.length);
		return mediaIds;
	}

	private static boolean isPackageInstalled(String packagePath) {
		// Only the first call queries the package manager; every later call returns the stored
		// answer whatever package it is given.
		if (packageChecked) {
			return photosInstalled;
		}
		Context context = AppContext.getInstance().getContext();
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packagePath, 0);
			photosInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			photosInstalled = false;
		} finally {
			// The finally block marks the check done and returns the flag on both the found and
			// not-found paths.
			packageChecked = true;
			return photosInstalled;
		}
	}

	public static void setReviewAction(Intent intent, Uri contentUri) {
		intent.setAction("com.android.camera.action.REVIEW");
		intent.setData(contentUri);
		// When the package is absent, the intent stays implicit so any app handling the review
		// action can answer.
		if (isPackageInstalled("com.google.android.apps.photos")) {
			intent.setPackage("com.google.android.apps.photos");
		}
	}

	public static void setBrightness(Intent intent, float brightness) {
		intent.putExtra("brightness", brightness);
	}

	public static void setSecureReview(Intent intent, Uri contentUri, MediaSet mediaSet) {
		setReviewAction(intent, contentUri);
		intent.putExtra("com.google.android.apps.photos.api.secure_mode", true);
		// Inverted filter compared with createReviewIntent: the ids of items that are not secure
		// are listed.
		long[] mediaIds = collectMediaIds(mediaSet, s -> !SecureMediaUtils.isSecure(s));
		if (mediaIds != null) {
			intent.putExtra("com.google.android.apps.photos.api.secure_mode_ids", mediaIds);
		}
	}
}
