// Stand-in for the AWS SDK's BasicSessionCredentials: temporary access key, secret key and session
// token. Part of the in-process Kinesis replacement (AWS can't be reached).
package jp.cyriria.sdk.services.actionlog.aws.auth;

public class BasicSessionCredentials {
    private final String accessKey;
    private final String secretKey;
    private final String sessionToken;

    public BasicSessionCredentials(String accessKey, String secretKey, String sessionToken) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }

    public String getAWSAccessKeyId() {
        return accessKey;
    }

    public String getAWSSecretKey() {
        return secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
