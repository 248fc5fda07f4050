// Stand-in for the AWS SDK's AmazonKinesisClient. AWS can't be reached: putRecords checks the
// request the way Kinesis does, then keeps each accepted record in process, per stream, and logs
// it. getRecords/clearRecords read and empty that store (tests use them).
package jp.cyriria.sdk.services.actionlog.aws.services.kinesis;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.cyriria.sdk.services.actionlog.aws.AmazonServiceException;
import jp.cyriria.sdk.services.actionlog.aws.auth.BasicSessionCredentials;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model.PutRecordsRequest;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model.PutRecordsRequestEntry;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model.PutRecordsResult;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model.PutRecordsResultEntry;

/**
 * Validates credentials, endpoint, stream name and record count, then, with no network call,
 * appends each accepted record's UTF-8 text to a static per-stream list shared by every client in
 * the process.
 */
public class AmazonKinesisClient {
    private static final String TAG = "Kinesis";
    private static final String SHARD_ID = "shardId-000000000000";
    private static final int MAX_RECORDS = 500;
    private static final int MAX_DATA_BYTES = 1024 * 1024;
    private static final int MAX_PARTITION_KEY_LENGTH = 256;

    /** The data of the accepted records, per stream, in the order they were put. */
    private static final Map<String, List<String>> streams = new HashMap<String, List<String>>();
    private static long lastSequenceNumber = 0;

    private final BasicSessionCredentials credentials;
    private String endpoint;

    public AmazonKinesisClient(BasicSessionCredentials credentials) {
        this.credentials = credentials;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public PutRecordsResult putRecords(PutRecordsRequest request) {
        if (credentials == null || isEmpty(credentials.getAWSAccessKeyId())
                || isEmpty(credentials.getAWSSecretKey()) || isEmpty(credentials.getSessionToken())) {
            throw new AmazonServiceException("MissingAuthenticationTokenException",
                    "Request is missing Authentication Token");
        }
        // The SDK's client falls back to a default regional endpoint when none is set; this stub
        // throws instead.
        if (isEmpty(endpoint)) {
            throw new AmazonServiceException("InvalidEndpointException", "No endpoint set");
        }
        String streamName = request.getStreamName();
        List<PutRecordsRequestEntry> entries = request.getRecords();
        if (isEmpty(streamName)) {
            throw new AmazonServiceException("ValidationException", "Value null at 'streamName' failed to satisfy constraint");
        }
        if (entries == null || entries.isEmpty() || entries.size() > MAX_RECORDS) {
            throw new AmazonServiceException("ValidationException", "Value at 'records' failed to satisfy constraint: "
                    + "Member must have length between 1 and " + MAX_RECORDS);
        }

        List<PutRecordsResultEntry> results = new ArrayList<PutRecordsResultEntry>();
        synchronized (streams) {
            List<String> stream = streams.get(streamName);
            if (stream == null) {
                stream = new ArrayList<String>();
                streams.put(streamName, stream);
            }
            for (PutRecordsRequestEntry entry : entries) {
                String partitionKey = entry.getPartitionKey();
                ByteBuffer data = entry.getData();
                if (isEmpty(partitionKey) || partitionKey.length() > MAX_PARTITION_KEY_LENGTH) {
                    results.add(new PutRecordsResultEntry(null, null, "InvalidArgumentException",
                            "Partition key must be 1 to " + MAX_PARTITION_KEY_LENGTH + " characters"));
                } else if (data == null || data.remaining() > MAX_DATA_BYTES) {
                    results.add(new PutRecordsResultEntry(null, null, "InvalidArgumentException",
                            "Data must be present and at most " + MAX_DATA_BYTES + " bytes"));
                } else {
                    byte[] bytes = new byte[data.remaining()];
                    data.duplicate().get(bytes);
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    // Unlike Kinesis, which assigns sequence numbers and shards on the service,
                    // this uses one process-wide counter padded to 56 digits and one fixed shard.
                    String sequenceNumber = String.format(Locale.US, "%056d", ++lastSequenceNumber);
                    stream.add(text);
                    results.add(new PutRecordsResultEntry(SHARD_ID, sequenceNumber, null, null));
                    Log.i(TAG, streamName + " #" + sequenceNumber + " [" + partitionKey + "] " + text);
                }
            }
        }
        return new PutRecordsResult(results);
    }

    /** The data (UTF-8 text) of the records kept on the stream, oldest first; empty if none. */
    public static List<String> getRecords(String streamName) {
        synchronized (streams) {
            List<String> stream = streams.get(streamName);
            return stream == null ? new ArrayList<String>() : new ArrayList<String>(stream);
        }
    }

    /** Drops every kept record of every stream. */
    public static void clearRecords() {
        synchronized (streams) {
            streams.clear();
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
