package com.artifex.mupdflib;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
     * Counts the page objects (type /Page; the page tree's nodes are /Pages) in the file. The
     * platform's PdfRenderer cannot be had here: under Robolectric it needs the native PDF library.
     */
    private int countPages(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        Matcher page = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(new String(bytes, "ISO-8859-1"));
        int count = 0;
        while (page.find()) {
            count++;
        }
        if (count == 0) {
            throw new IOException("No pages in " + file);
        }
        return count;
    }
}
