// Stand-in for the AWS SDK's AmazonServiceException: the error a service answers, with its code.
// Part of the in-process Kinesis replacement (AWS can't be reached).
package jp.cyriria.sdk.services.actionlog.aws;

public class AmazonServiceException extends RuntimeException {
    private final String errorCode;

    public AmazonServiceException(String errorCode, String message) {
        super(message + " (Error Code: " + errorCode + ")");
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
