// Stand-in for Fast Android Networking's ANError (com.amitshekhar.android:android-networking),
// which the registry does not serve: the error every ApiService listener gets. Made by
// DrasaVelApiService: errorCode is the HTTP status (0 for a network failure), errorBody the reply.
package com.androidnetworking.error;

public class ANError extends Exception {
    private int errorCode = 0;
    private String errorBody;

    public ANError() {
    }

    public ANError(String message) {
        super(message);
    }

    public ANError(int errorCode, String errorBody, String message) {
        super(message);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return getMessage();
    }
}
