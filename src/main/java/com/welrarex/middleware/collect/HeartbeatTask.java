/*
 * Creating a task archives the database records at once; each run then starts a new record upload
 * call, so one instance can be scheduled repeatedly.
 */
package com.welrarex.middleware.collect;

import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.http.RecordUploadHttpCall;

public class HeartbeatTask implements Runnable {

    public HeartbeatTask() {
        DatabaseManager.getInstance().archiveRecords();
    }

    @Override
    public void run() {
        new RecordUploadHttpCall().execute();
    }
}
