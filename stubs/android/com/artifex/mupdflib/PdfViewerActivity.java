package com.artifex.mupdflib;

import android.app.Activity;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the PDF viewer library's viewer activity (the library is not served). It opens the
 * file whose path is the intent's data and shows the file's name and its number of pages. The
 * "title" extra titles the screen; the viewer options the library reads (linkHighLight,
 * idleEnabled, horizontalScrolling) have nothing to steer here.
 */
public class PdfViewerActivity extends Activity {

    private static final String TAG = "PdfViewerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        File file = new File(getIntent().getData().getPath());
        String text = file.getName();
        try {
            text += "\n" + countPages(file) + " pagina's";
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Could not open " + file, e);
            text += "\nHet bestand kan niet worden geopend.";
        }

        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        setContentView(view);
    }

    /**
     * PdfRenderer exists from Android 5.0 on; before that the pages cannot be counted.
     */
    private int countPages(File file) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new IOException("PdfRenderer needs Android 5.0");
        }
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(descriptor);
        try {
            return renderer.getPageCount();
        } finally {
            renderer.close();
            descriptor.close();
        }
    }
}
