/*
 * Maps a file name to datastore/<name> in the app's files directory, so prefs.pb becomes
 * datastore/prefs.pb, and throws on null arguments.
 */
package datastore;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.File;

public final class DataStoreFiles {
  public final static File getDataStoreFile(Context context, String fileName) {
    Intrinsics.checkNotNullParameter(context, "<this>");
    Intrinsics.checkNotNullParameter(fileName, "fileName");
    return new File(context.getApplicationContext().getFilesDir(), Intrinsics.stringPlus("datastore/", fileName));
  }
}
