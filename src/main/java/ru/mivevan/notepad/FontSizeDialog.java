/*
 * Dialog fragment that lets the user pick a font scale with a seek bar, while a sample line and a
 * percentage label preview the result. The fontScale field seeds the bar before onCreateDialog
 * runs. Every bar change calls updatePreview, and the OK button hands the dialog to
 * FontSizeDialogListener. All sizes are computed from the screen density captured in
 * onCreateDialog.
 */
package ru.mivevan.notepad;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class FontSizeDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener{
    public String sampleText="Sample text";
    public TextView sampleView, percentView;
    public SeekBar sizeBar;
    public String title="Font Size";
    /**
     * Scale factor where 1.0 is 100%; set it before the dialog is shown to choose the bar's
     * starting position.
     */
    public float fontScale=1.0f;

    public FontSizeListener sizeListener=null;
    public float density;

    public FontSizeDialog() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        density= getResources().getDisplayMetrics().density;

        LinearLayout sampleLayout=new LinearLayout(activity);
        sampleLayout.setOrientation(LinearLayout.VERTICAL);

        sampleView = new TextView(activity);
        sampleView.setText(sampleText);
        sampleView.setTextAppearance(activity,android.R.style.TextAppearance_Medium);
        sampleView.setSingleLine();
        sampleLayout.addView(sampleView);

        LinearLayout.LayoutParams sampleParams = (LinearLayout.LayoutParams)sampleView.getLayoutParams();
        // Height fits three times an 18 dp text line, e.g. 18 * 3.0 * 3 = 162 px at density 3.0.
        sampleParams.height = (int) (18 * density * 3);
        sampleParams.topMargin = sampleParams.leftMargin= DialogUtils.dpToPx(activity,16);
        sampleParams.width = LinearLayout.LayoutParams.MATCH_PARENT;


        sizeBar=new SeekBar(activity);
        // The bar has steps 0 to 30 of 5% each, offset by 10, so it covers 50% to 200%.
        sizeBar.setMax(30);
        // Inverse of updatePreview: a scale of 1.0 gives 100 / 5 - 10 = 10, and 1.5 gives 20.
        sizeBar.setProgress((int)(fontScale*100.0f/5.0f)-10);
        sizeBar.setOnSeekBarChangeListener(this);
        sampleLayout.addView(sizeBar);

        percentView = new TextView(activity);
        sampleLayout.addView(percentView);
        LinearLayout.LayoutParams percentParams = (LinearLayout.LayoutParams)percentView.getLayoutParams();
        percentParams.leftMargin = DialogUtils.dpToPx(activity,16);

        updatePreview();

        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle(title);

        builder.setView(sampleLayout);
        builder.setNegativeButton(android.R.string.cancel,null);
        builder.setPositiveButton(android.R.string.ok,new FontSizeDialogListener(this));
        return builder.create();

    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updatePreview();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }

    public final void updatePreview(){
        // Step 10 gives 0.05 * 20 = 1.0; step 0 gives 0.5 and step 30 gives 2.0.
        float scale=0.05f*(sizeBar.getProgress()+10.0f);
        percentView.setText(Integer.toString((int)((scale)*100.0f))+"%");
        // Pixel size is the scale times an 18 dp base, the same unit used for the sample height
        // above.
        sampleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * density * 18.0f);
    }

    /**
     * Receives the chosen scale ratio.
     */
    public interface FontSizeListener{
        void onSizeChanged(float ratio);
    }
}
