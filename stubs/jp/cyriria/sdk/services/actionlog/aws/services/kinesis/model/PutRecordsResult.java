// Stand-in for the AWS SDK's Kinesis PutRecordsResult: one entry per record, in request order.
package jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model;

import java.util.List;

public class PutRecordsResult {
    private final List<PutRecordsResultEntry> records;

    public PutRecordsResult(List<PutRecordsResultEntry> records) {
        this.records = records;
    }

    public List<PutRecordsResultEntry> getRecords() {
        return records;
    }

    public Integer getFailedRecordCount() {
        int failed = 0;
        for (PutRecordsResultEntry entry : records) {
            if (entry.getErrorCode() != null) {
                failed++;
            }
        }
        return failed;
    }

    @Override
    public String toString() {
        return "{FailedRecordCount: " + getFailedRecordCount() + ", Records: " + records + "}";
    }
}
