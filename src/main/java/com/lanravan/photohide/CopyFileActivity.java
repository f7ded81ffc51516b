package com.lanravan.photohide;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The "Save in Gallery" entry of the share chooser. It copies the file handed in EXTRA_STREAM to a
 * new file in the trollfaces folder, announces it to the media scanner, and finishes.
 */
public class CopyFileActivity extends Activity
	{

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		File copy = copyToGallery((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		if (copy != null)
			{
			Toast.makeText(this, "Saved to " + copy.getPath(), Toast.LENGTH_LONG).show();
			}
		else
			{
			Toast.makeText(this, "Could not save the picture", Toast.LENGTH_LONG).show();
			}
		finish();
		}

	/**
	 * Returns the new file, or null on any failure, in which case no partial copy is left behind.
	 */
	private File copyToGallery(Uri uri)
		{
		File copy = null;
		try
			{
			File dir = new File(Environment.getExternalStorageDirectory(), "trollfaces");
			dir.mkdirs();
			copy = File.createTempFile("trollface", ".jpg", dir);
			try (InputStream in = getContentResolver().openInputStream(uri);
					OutputStream out = new FileOutputStream(copy))
				{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
					{
					out.write(buffer, 0, count);
					}
				}
			MediaScannerConnection.scanFile(this, new String[] { copy.getPath() }, new String[] { "image/jpeg" }, null);
			return copy;
			}
		catch (Throwable e)
			{
			e.printStackTrace();
			if (copy != null)
				{
				copy.delete();
				}
			return null;
			}
		}
	}
