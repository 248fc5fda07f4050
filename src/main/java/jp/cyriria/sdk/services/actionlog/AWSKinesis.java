/*
 * Sends the action-log rows kept in actionLogDB to an Amazon Kinesis stream. submitAllRecords
 * checks the network and user id, then on a worker thread reads rows, groups them into at most 90
 * PutRecords entries, and either starts a session through initialize or sends the batch.
 * initialize blocks for an identity token, then asks for temporary credentials; their success
 * callback builds kinesisClient and calls submitAllRecords again. Entries that succeed delete
 * their source rows. Stream errors rotate currentStream through the platform's stream list, and an
 * expired token restarts initialize. The static isInitializing and sendableStatus flags are shared
 * by all callers.
 */
package jp.cyriria.sdk.services.actionlog;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.AWSCredential;
import jp.cyriria.sdk.models.internal.AWSIdentity;
import jp.cyriria.sdk.services.ActionLogCoreService;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.actionlog.aws.AmazonServiceException;
import jp.cyriria.sdk.services.actionlog.aws.auth.BasicSessionCredentials;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.AmazonKinesisClient;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model.PutRecordsRequest;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model.PutRecordsRequestEntry;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model.PutRecordsResult;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.model.PutRecordsResultEntry;
import jp.cyriria.sdk.services.actionlog.aws.util.DateUtils;
import jp.cyriria.sdk.services.interfaces.IActionLogService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AWSのKinesisにデータを送信する機能を保有したクラスです．
 */
public class AWSKinesis {

    private static final String TAG = "ActionLog#AWSKinesis";
    /**
     * Single instance; getInstance keeps the service passed on its first call, and later arguments
     * are ignored.
     */
    private static AWSKinesis instance = null;
    AmazonKinesisClient kinesisClient;
    private final ActionLogCoreService actionLogCoreService;

    public Context context;
    private int currentStream = 0;	//kinesisにアクセスする際に送信先にしているストリームのインデックス
    /**
     * Set by the credential success callback and kept for the life of the instance.
     */
    AWSCredential credential = null;
    private String webIdentityId;
    private String webIdentityToken;
    private Date sessionCredentialsExpiration;  //セッションクレデンシャルの期限
    private final int sendRecordLimit = 90; //kinesisへの一度のレコード送信数のlimit

    /**
     * Static, so getStatus can read it without an instance. It stays UNKNOWN until a send ends,
     * becomes YES when a PutRecords call returns, and becomes NO on a service error that has no
     * listed handling.
     */
    private static IActionLogService.SendableStatus sendableStatus = IActionLogService.SendableStatus.UNKNOWN;

    private AWSKinesis(final ActionLogCoreService actionLogCoreService) {
        this.actionLogCoreService = actionLogCoreService;
    }

    public static AWSKinesis getInstance(final ActionLogCoreService actionLogCoreService) {
        if (instance == null) {
            instance = new AWSKinesis(actionLogCoreService);
        }
        return instance;
    }

    /**
     * While true, submitAllRecords() returns without sending. It is cleared in both credential
     * callbacks, and at once when the identity request fails.
     */
    public static boolean isInitializing = false;
    /**
     * Runs on the submit worker thread, because getOpenIDConnectToken blocks until the identity
     * answer comes. The credential request that follows is asynchronous, so initialize returns
     * before a client exists.
     */
    private void initialize() {
        // IdentityServiceが初期化中
        isInitializing = true;

        Log.i(TAG, "initialize kinesis");

        // Each new session starts again from the first stream in the platform's list.
        currentStream = 0;
        // Clearing kinesisClient below makes needsNewSession true until a credential callback
        // succeeds.
        sessionCredentialsExpiration = null;

        //AmazonClientがNullになるためイニシャライズ
        kinesisClient = null;

        // AWS OpenID Connect Tokenを取得し認証を完了させる
        Pair<String, String> identity = getOpenIDConnectToken();

        // If the identity request failed, both values are null, no credential request is made and
        // the initialization ends at once, so a later submit tries again.
        if (identity.first != null && identity.second != null) {
            webIdentityId = identity.first;
            webIdentityToken = identity.second;

            // Exchanges the identity id and token, with the platform's Cognito role ARN, for
            // temporary AWS keys.
            actionLogCoreService.awsCredentailWebService.getCredentail(webIdentityId,
                    webIdentityToken,
                    actionLogCoreService.platform.getCognitoAuthArn(),
                    new ModelHttpResponseHandler<AWSCredential>() {
                        @Override
                        public void onSuccess(AWSCredential model) {
                            Log.v(TAG, model.toString());
                            credential = model;

                            BasicSessionCredentials awsCred = new BasicSessionCredentials(credential.accessKey,
                                    credential.secretKey,
                                    credential.sessionToken);

                            // The key expiry is parsed from an ISO-8601 UTC timestamp such as
                            // 2000-01-01T00:00:00Z.
                            sessionCredentialsExpiration = DateUtils.parse("yyyy-MM-dd'T'HH:mm:ss'Z'", model.keyExpire);
                            kinesisClient = new AmazonKinesisClient(awsCred);
                            // The client always talks to one fixed regional Kinesis endpoint.
                            kinesisClient.setEndpoint("kinesis.ap-northeast-1.amazonaws.com");

                            // The flag is cleared before the resend because submitAllRecords
                            // returns at once while it is set.
                            isInitializing = false;

                            //削除していない送信可能なレコードを送信
                            submitAllRecords();
                        }

                        @Override
                        public void onFailure(SYError error) {
                            Log.v(TAG, error.toString());
                            // No client is built here, so kinesisClient stays null and the next
                            // submit with pending rows calls initialize again.
                            isInitializing = false;
                        }
                    });
        } else {
            isInitializing = false;
        }
    }

    /**
     * Blocks the calling thread until the identity request answers. The request runs on a new
     * thread that prepares and runs its own Looper for the response handler, and quits it once the
     * answer is in. On failure it returns (null, null).
     */
    private synchronized Pair<String, String> getOpenIDConnectToken() {
        // Both callbacks release this latch exactly once, which lets the caller's await below
        // return.
        final CountDownLatch latch = new CountDownLatch(1);
        // An array lets the anonymous handler hand its two results back to the waiting thread.
        final String[] value = new String[2];

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the new thread its own message queue; Looper.loop below keeps the thread
                // alive until a callback quits it.
                Looper.prepare();

                actionLogCoreService.awsIdentityService.create(new ModelHttpResponseHandler<AWSIdentity>() {
                    @Override
                    public void onSuccess(final AWSIdentity awsIdentity) {

                        value[0] = awsIdentity.identityId;
                        value[1] = awsIdentity.identityToken;

                        // The stored token is what needsNewSession reads, so saving it here marks
                        // the session as present.
                        actionLogCoreService.platform.setIdentityToken(awsIdentity.identityToken);
                        actionLogCoreService.platform.setIdentityTokenDuration(awsIdentity.identityTokenDuration);
                        // The values are written before the count-down, so the waiting thread
                        // reads them after await returns.
                        latch.countDown();
                        Looper.myLooper().quit();

                    }

                    @Override
                    public void onFailure(SYError error) {
                        value[0] = null;
                        value[1] = null;
                        latch.countDown();
                        Looper.myLooper().quit();
                    }
                });

                Looper.loop();
            }
        });

        thread.start();

        try {
            // If the wait is interrupted, the pair holds whatever was written so far, which may be
            // null and null; initialize then makes no credential request.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return Pair.create(value[0], value[1]);
    }

    /**
     * 削除されていないデータを別スレッドでKinesisに送信する。
     */
    public synchronized void submitAllRecords() {
        // While offline nothing is sent; the table is only trimmed by the same size limit used on
        // send errors.
        if (!actionLogCoreService.isNetworkOnline()) {
            actionLogCoreService.actionLogDB.deleteToLimit(5242880L);
            Log.w(TAG, "network offline");
            return;
        }

        // A user id is required because it becomes the partition key and the uid field of every
        // record.
        if (actionLogCoreService.getUserId() == null || isInitializing) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // prepare records that is willing to be sent to Kinesis
                final Pair<LinkedList<PutRecordsRequestEntry>, LinkedList<ArrayList<String>>> lists = getPutRecordRequestEntryList();

                // A null list means the database gave no rows, so no session is started for an
                // empty send.
                if (lists != null && needsNewSession()) {
                    // 新しいIdentityTokenを取得しSessionCredentialsを認証させる
                    initialize();
                } else if (lists != null) {
                    Log.w(TAG, "prepare to send");

                    final LinkedList<PutRecordsRequestEntry> prList = lists.first;
                    LinkedList<ArrayList<String>> uidArrayList = lists.second;

                    // currentStream picks the target among the platform's stream names; a failure
                    // moves it forward.
                    PutRecordsRequest putRecordsRequest  = new PutRecordsRequest().withStreamName(actionLogCoreService.platform.getKinesisStreamNameList()[currentStream]).withRecords(prList);

                    try {
                        PutRecordsResult prResult = kinesisClient.putRecords(putRecordsRequest);
                        Log.v(TAG, "putrecords result:" + prResult.toString());

                        // Result entries are in the same order as request entries, so index i also
                        // picks the uid group built for entry i. Example: with three entries where
                        // entry 1 has an error code, the rows of entries 0 and 2 are deleted, and
                        // entry 1's rows stay for a later send.
                        for (int i = 0; i < prResult.getRecords().size(); i++) {
                            PutRecordsResultEntry entry = prResult.getRecords().get(i);

                            // A failed entry leaves its rows in the table, and the table is
                            // trimmed to the size limit instead.
                            if (entry.getErrorCode() != null && !entry.getErrorCode().isEmpty()) {
                                actionLogCoreService.actionLogDB.deleteToLimit(5242880L);
                                continue;
                            }

                            ArrayList<String> uidArray = uidArrayList.get(i);

                            for (String uid: uidArray) {
                                // Uids are parsed as integers; a value that cannot be parsed
                                // throws NumberFormatException, which the catch below handles as a
                                // general exception and trims the table.
                                actionLogCoreService.actionLogDB.deleteDB(Integer.valueOf(uid));
                            }
                        }
                        // Set to YES even when some entries came back with error codes.
                        sendableStatus = IActionLogService.SendableStatus.YES;
                    } catch(Exception ex) {
                        ex.printStackTrace();

                        if (ex instanceof AmazonServiceException) {
                            String errCode = ((AmazonServiceException) ex).getErrorCode();
                            Log.w(TAG, "error code: " + errCode);

                            // Stream rotation example with three streams: a failure on stream 0
                            // moves to 1 and sends again, a failure on 1 moves to 2, and a failure
                            // on 2 resets to 0 and trims the table.
                            if ("ResourceNotFoundException".equals(errCode) || "LimitExceededException".equals(errCode) || "ProvisionedThroughputExceededException".equals(errCode)) {
                                //lastly delete db
                                if (currentStream == actionLogCoreService.platform.getKinesisStreamNameList().length-1) {
                                    currentStream = 0;
                                    actionLogCoreService.actionLogDB.deleteToLimit(5242880L);
                                } else {
                                    Log.w(TAG, "resend");
                                    currentStream++;
                                    // The resend re-reads rows from the database and runs on a new
                                    // worker thread.
                                    submitAllRecords();
                                }
                            } else if ("ExpiredTokenException".equals(errCode)) {
                                // An expired token starts a fresh identity and credential
                                // exchange; its success callback sends again.
                                initialize();
                            } else {
                                sendableStatus = IActionLogService.SendableStatus.NO;
                            }

                        } else {
                            // Any error that is not a Kinesis service error, such as a network or
                            // parse failure, trims the table without changing sendableStatus.
                            actionLogCoreService.actionLogDB.deleteToLimit(5242880L);
                        }
                    }
                } else {
                    Log.d(TAG, "missing logs");
                }
            }
        });

        thread.start();
    }

    /**
     * Turns each group returned by getListWithLimit into one PutRecords entry, and keeps a
     * parallel list of each group's uids so the send step can delete rows by entry index. It
     * returns null when the database answers with a single empty group.
     */
    private Pair<LinkedList<PutRecordsRequestEntry>, LinkedList<ArrayList<String>>> getPutRecordRequestEntryList() {
        ArrayList<ArrayList<HashMap<String, String>>> listData = actionLogCoreService.actionLogDB.getListWithLimit(30720L);

        if (listData.size() == 1 && listData.get(0).size() == 0) {
            return null;
        }

        LinkedList<PutRecordsRequestEntry> paramLinkedList = new LinkedList<PutRecordsRequestEntry>();
        LinkedList<ArrayList<String>> uidArrayLinkedList = new LinkedList<ArrayList<String>>();

        // At most sendRecordLimit groups go into one request; for example, 120 groups give 90
        // entries, and the other 30 wait for a later send.
        int endIndex = sendRecordLimit < listData.size() ? sendRecordLimit : listData.size();
        for (int i = 0; i < endIndex; i++) {
            ArrayList<HashMap<String, String>> logArray = listData.get(i);

            ArrayList<String> uidArray = new ArrayList<>();
            ArrayList<JSONObject> logArrayList = new ArrayList<>();
            for (HashMap<String, String> logHashMap : logArray) {

                // The uid is added before its JSON is built, so a row whose request_body fails to
                // parse is left out of the payload but is still deleted when its entry succeeds.
                uidArray.add(logHashMap.get("uid"));

                JSONObject logJsonObj = new JSONObject();
                try {
                    logJsonObj.put("ts", logHashMap.get("ts"));
                    logJsonObj.put("type", logHashMap.get("type_name"));

                    // request_body must hold a JSON object as text; a JSONException drops only
                    // that row from the log array.
                    JSONObject params = new JSONObject(logHashMap.get("request_body"));
                    logJsonObj.put("params", params);

                    logArrayList.add(logJsonObj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            uidArrayLinkedList.add(uidArray);
            JSONArray jsonArray = new JSONArray(logArrayList);

            // Using the user id as partition key sends all of one user's records to the same
            // shard.
            paramLinkedList.add(new PutRecordsRequestEntry().withData(recordData(jsonArray)).withPartitionKey(actionLogCoreService.getUserId()));
        }
        return Pair.create(paramLinkedList, uidArrayLinkedList);
    }

    /**
     * リクエストパラメータをもつByteBufferを生成するメソッド．
     *
     * @param logArray DBから得られたユーザーのトラッキング情報
     * @return ByteBuffer リクエストパラメータをもつByteBuffer
     */
    private ByteBuffer recordData(JSONArray logArray) {
        JSONObject data = new JSONObject();
        try {
            data.put("app_id", actionLogCoreService.platform.getApplicationId());
            data.put("uid", actionLogCoreService.getUserId());
            data.put("country", actionLogCoreService.platform.getCountry());
            data.put("store", actionLogCoreService.platform.getStore());
            data.put("device_model", Build.MODEL);
            data.put("device_os", "android");
            data.put("device_version", Build.VERSION.RELEASE);
            data.put("pf", ActionLogCoreService.PLATFORM);
            data.put("log", logArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, data.toString());
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        return ByteBuffer.wrap(data.toString().getBytes());
    }

    //Kinesisクライアントが未生成、またはIdentityTokenが未取得なら新しいセッションが必要
    private boolean needsNewSession() {
        if (kinesisClient == null) {
            return true;
        }

        actionLogCoreService.context.getSharedPreferences(Platform.PREFERENCESKEY, Context.MODE_PRIVATE);
        return actionLogCoreService.platform.getIdentityToken() == null;
    }

    /**
     * Returns the shared static status, which reflects the outcome of the most recent send.
     */
    public static IActionLogService.SendableStatus getStatus() {
        return sendableStatus;
    }
}
