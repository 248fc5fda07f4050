// Stand-in for the AWS SDK's Kinesis PutRecordsResultEntry: where an accepted record went, or why
// one was refused.
package jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model;

public class PutRecordsResultEntry {
    private final String shardId;
    private final String sequenceNumber;
    private final String errorCode;
    private final String errorMessage;

    public PutRecordsResultEntry(String shardId, String sequenceNumber, String errorCode, String errorMessage) {
        this.shardId = shardId;
        this.sequenceNumber = sequenceNumber;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** Null for an accepted record. */
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        if (errorCode != null) {
            return "{ErrorCode: " + errorCode + ", ErrorMessage: " + errorMessage + "}";
        }
        return "{SequenceNumber: " + sequenceNumber + ", ShardId: " + shardId + "}";
    }
}
