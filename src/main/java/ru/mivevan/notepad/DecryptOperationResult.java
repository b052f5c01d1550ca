/*
 * Runnable carrying the outcome of a decrypt task; it reports success or failure with a toast and
 * closes the progress dialog last in both cases. On success it marks a backup as needed and calls
 * the outermost callback with null, reaching the context and activity through the worker's inner,
 * middle and outer chain.
 */
package ru.mivevan.notepad;

import ru.mivevan.notepad.lite.R;

public final class DecryptOperationResult implements Runnable {
    public final DecryptTaskContext worker;
    public final boolean success;
    public DecryptOperationResult(DecryptTaskContext worker,boolean success){
        this.worker=worker;
        this.success=success;
    }

    @Override
    public final void run() {
        if(success){
            App.markBackupNeeded(worker.inner.middle.outer.context);
            DialogUtils.showToastRes(worker.inner.middle.outer.activity,R.string.operation_complete);
            if(worker.inner.middle.outer.callback!=null){
                worker.inner.middle.outer.callback.onTextEntered(null);
            }
        }else{
            DialogUtils.showToastRes(worker.inner.middle.outer.activity,R.string.operation_failed);
        }
        DialogUtils.dismissProgressDialog();
    }
}
