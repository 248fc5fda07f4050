// Stand-in for the AWS SDK's Kinesis PutRecordsRequest: a stream name and the records to put.
package jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PutRecordsRequest {
    private String streamName;
    private List<PutRecordsRequestEntry> records = new ArrayList<PutRecordsRequestEntry>();

    public PutRecordsRequest withStreamName(String streamName) {
        this.streamName = streamName;
        return this;
    }

    public PutRecordsRequest withRecords(Collection<PutRecordsRequestEntry> records) {
        this.records = new ArrayList<PutRecordsRequestEntry>(records);
        return this;
    }

    public String getStreamName() {
        return streamName;
    }

    public List<PutRecordsRequestEntry> getRecords() {
        return records;
    }
}
