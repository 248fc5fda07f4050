// Part of the stand-in for the Play billing helper (see IabHelper): the outcome of a billing
// operation, a response code and a message.
package jp.cyriria.sdk.billing;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        String description = IabHelper.describe(response);
        if (message == null || message.trim().length() == 0) {
            this.message = description;
        } else {
            this.message = message + " (response: " + description + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
