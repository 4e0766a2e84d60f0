/*
 * Uploads stored records one at a time, oldest first, together with counters read from the
 * middleware instance. Each successful upload deletes records up to the uploaded id and calls
 * execute again, so the loop goes on until getOldestRecord returns null.
 */
package com.welrarex.middleware.http;

import android.util.Log;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.RecordInfo;
import com.welrarex.middleware.core.CoreMiddleware;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.net.HttpSender;
import com.welrarex.middleware.prefs.PreferenceStore;

public class RecordUploadHttpCall extends BaseHttpCall<OsBaseResult> {

    private String recordId;

    @Override
    public void execute() {
        if (ensureToken()) {
            final RecordInfo recordInfo = DatabaseManager.getInstance().getOldestRecord();
            if (recordInfo != null) {
                Log.e("TTTTT", "uploadRecord " + recordInfo.getId());
                // The id is kept so that handleResult knows which upload the server confirmed.
                this.recordId = recordInfo.getId();
                CoreMiddleware middleware = (CoreMiddleware) Middleware.getInstance();
                HttpSender.uploadRecord(getToken(), recordInfo.getId(), middleware.getDeviceSerial(), middleware
                        .getFeatureStore().getIndexSize(), middleware.getTotalRecognizeCount(),
                        middleware.getTotalSkuRecognizeCount(), recordInfo.getData(), recordInfo.getExtra(), responseListener);
            }
        }
    }

    @Override
    public void handleResult(OsBaseResult result) {
        if (result != null && result.ok) {
            // Removes records up to this id, so the following execute picks the next oldest
            // record. For example, after record A is confirmed, the next run uploads B.
            DatabaseManager.getInstance().removeRecordsBefore(recordId);
            execute();
        } else {
            PreferenceStore.remove("TOKEN");
        }
    }

    @Override
    public void handleError(ErrorType err) {

    }

    @Override
    public Class<OsBaseResult> getResultClass() {
        return OsBaseResult.class;
    }
}
