package gms.client;

import com.google.android.gms.common.api.Status;

import api.ResolvableStatusException;
import api.StatusException;

public class ApiExceptionFactory {
    public static StatusException toApiException(Status status) {
        // A status with a resolution becomes ResolvableStatusException; any other becomes
        // StatusException.
        return status.hasResolution() ? new ResolvableStatusException(status) : new StatusException(status);
    }
}
