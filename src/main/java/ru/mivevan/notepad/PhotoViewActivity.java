/*
 * Shows a single image full screen, taken from the URI in the launching intent, with buttons to
 * show its properties, share it or delete it. onCreate resolves the URI to a FileEntry through
 * NotepadContentProvider, stores it in fileEntry and decodes it into photoView; onClick then acts
 * on that stored entry. A decoding failure clears the view and shows a toast instead of ending the
 * activity.
 */
package ru.mivevan.notepad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ortiz.touchview.TouchImageView;

import java.util.ArrayList;

import storage.FileEntry;
import util.FileUtils;
import app.listeners.FullscreenActivity;
import app.listeners.PhotoCloseListener;

import ru.mivevan.notepad.lite.R;

public class PhotoViewActivity extends FullscreenActivity implements
		View.OnClickListener {
	public App app;
	public TouchImageView photoView;
	public FileEntry fileEntry;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_info:
			app.showProperties(this, fileEntry);
			break;
		case R.id.share:
			// shareFiles takes a list, so the single entry is wrapped in one.
			ArrayList<FileEntry> entries = new ArrayList<>();
			entries.add(fileEntry);
			FileUtils.shareFiles(this, entries);
			break;
		case R.id.delete:
			app.confirmDelete(this, fileEntry, R.string.query_delete_image,
					new PhotoCloseListener(this));
			break;
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);
		bindToggleButton(R.id.imageView);

		photoView = findViewById(R.id.imageView);

		findViewById(R.id.show_info).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);

		app = (App) getApplication();

		Intent intent = getIntent();
		Uri imageUri = intent.getData();
		// Callers hand this app's provider URI in every notes place, so it is resolved to the
		// real entry; another content URI becomes a ContentFileEntry there. Null for URIs that
		// cannot be resolved.
		FileEntry fileEntry = NotepadContentProvider.resolveEntry(this, imageUri);

		// The field is set before decoding, so the buttons still act on the entry even when the
		// image fails to load.
		this.fileEntry = fileEntry;
		try {
			Bitmap bitmap = BitmapUtils.decodeBitmap(this, fileEntry);
			photoView.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			photoView.setImageBitmap(null);
			DialogUtils
					.showToast(this, getString(R.string.error_load_image), Toast.LENGTH_LONG);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A result for request 153 replaces the shown image with the bitmap in the "data" extra; a
		// null intent leaves the image unchanged.
		case 153:
			if (data != null) {
				Bundle extras = data.getExtras();
				Bitmap bitmap = extras.getParcelable("data");
				photoView.setImageBitmap(bitmap);
			}
			break;
		}
	}
}
