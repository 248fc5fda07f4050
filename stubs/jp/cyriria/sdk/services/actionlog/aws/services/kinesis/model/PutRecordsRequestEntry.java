// Stand-in for the AWS SDK's Kinesis PutRecordsRequestEntry: one record's data and partition key.
package jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model;

import java.nio.ByteBuffer;

public class PutRecordsRequestEntry {
    private ByteBuffer data;
    private String partitionKey;

    public PutRecordsRequestEntry withData(ByteBuffer data) {
        this.data = data;
        return this;
    }

    public PutRecordsRequestEntry withPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
        return this;
    }

    public ByteBuffer getData() {
        return data;
    }

    public String getPartitionKey() {
        return partitionKey;
    }
}
