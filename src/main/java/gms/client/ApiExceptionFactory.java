package gms.client;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ApiException;

public class ApiExceptionFactory {
    public static ApiException toApiException(Status status) {
        // A status with a resolution becomes ResolvableApiException; any other becomes
        // ApiException.
        return status.hasResolution() ? new ResolvableApiException(status) : new ApiException(status);
    }
}
