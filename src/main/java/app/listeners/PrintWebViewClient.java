/*
 * Starts a system print job once the WebView finishes loading, naming the job after the note
 * title, and shows a failure toast if any step throws.
 */
package app.listeners;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class PrintWebViewClient extends WebViewClient {
    public final NoteFragment fragment;

    public PrintWebViewClient(NoteFragment fragment) {this.fragment = fragment;}

    @Override
    public final void onPageFinished(WebView view, String url) {
        NoteFragment fragment = this.fragment;

        try {
            PrintManager printManager = (PrintManager) fragment.requireActivity()
                    .getSystemService(Context.PRINT_SERVICE);
            String title = fragment.et_title.getText().toString();
            PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(title);
            // An empty title makes the fragment's default title the job name, while the print
            // adapter still gets the raw title, which may be empty.
            String printJobName = title.isEmpty() ? fragment.defaultTitle : title;
            printManager.print(printJobName, printAdapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showToastRes(fragment.requireContext(), R.string.operation_failed);
        }
    }

    /**
     * Returning false lets the WebView load every URL itself.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {return false;}
}
