// Stand-in for Google Play services, which is not rebuilt here: only the members this client
// calls. A failed task reports its status code in this exception's message.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(statusCode + ": ");
    }
}
