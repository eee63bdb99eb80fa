/*
 * Deferred action that launches an activity for a result, using the stored intent and request
 * code.
 */
package gms.client;

import android.app.Activity;
import android.content.Intent;

final class StartActivityTask extends PendingAction {
    final Activity activity;
    final Intent intent;
    final int requestCode;

    StartActivityTask(Intent intent, Activity activity, int requestCode) {
        super();
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void execute() {
        Intent intent = this.intent;
        // A null intent makes execution a no-op.
        if (intent != null) {
            this.activity.startActivityForResult(intent, this.requestCode);
        }
    }
}
