package datastore;

import ac.i_2;

import android.content.Context;

import java.io.File;

public final class DataStoreFiles {
  public final static File getDataStoreFile(Context context, String fileName) {
    i_2.e(context, "<this>");
    i_2.e(fileName, "fileName");
    // Resolved against the application context's files directory, so every context of the app
    // gives the same location.
    return new File(context.getApplicationContext().getFilesDir(), i_2.k("datastore/", fileName));
  }
}
