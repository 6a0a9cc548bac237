// Stand-in for the Branch deep-link SDK (not served; links are resolved by Branch's servers): an
// error of a session init.
package io.branch.referral;

public class BranchError {
    private final String message;
    private final int errorCode;

    public BranchError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
