package ru.mivevan.notepad;

import ru.mivevan.notepad.lite.R;

/**
 * Reports the decrypt outcome through the chain's outermost callback. The progress dialog is
 * always dismissed.
 */
public final class DecryptOperationResult implements Runnable {
    public final DecryptTaskContext context;
    public final boolean success;
    public DecryptOperationResult(DecryptTaskContext ctx,boolean success){
        this.context=ctx;
        this.success=success;
    }

    @Override
    public final void run() {
        if(success){
            App.markBackupNeeded(context.inner.middle.outer.context);
            DialogUtils.showToastRes(context.inner.middle.outer.activity,R.string.operation_complete);
            if(context.inner.middle.outer.callback!=null){
                // The callback receives null, not text.
                context.inner.middle.outer.callback.onTextEntered(null);
            }
        }else{
            DialogUtils.showToastRes(context.inner.middle.outer.activity,R.string.operation_failed);
        }
        DialogUtils.dismissProgressDialog();
    }
}
