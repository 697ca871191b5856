// Stand-in for Branch's BranchError (io.branch.sdk.android:library is not served): the error
// Branch.initSession hands its listener when the link can't be read.
package io.branch.referral;

public class BranchError {
    private final String message;

    BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
