/*
 * Runnable that reports the result of the password removal run by
 * PasswordVerifyCallback.PasswordChangeContext. Success marks a backup as needed, shows a
 * completion toast and calls the outer callback with null; failure shows an error toast. The
 * progress dialog is closed in both cases.
 */
package ru.mivevan.notepad;

import ru.mivevan.notepad.lite.R;

public final class PasswordOperationResult implements Runnable {
    public final PasswordVerifyCallback.PasswordChangeContext worker;
    public final boolean success;
    public PasswordOperationResult(PasswordVerifyCallback.PasswordChangeContext worker,boolean success){
        this.worker=worker;
        this.success=success;
    }
    @Override
    public final void run() {
        if(success){
            App.markBackupNeeded(worker.outer.activity);
            DialogUtils.showToastRes(worker.outer.activity,R.string.operation_complete);
            if(worker.outer.callback!=null){
                worker.outer.callback.onTextEntered(null);
            }
        }else{
            DialogUtils.showToastRes(worker.outer.activity,R.string.operation_failed);
        }
        DialogUtils.dismissProgressDialog();
    }
}
