/*
 * Runs a PrintDocumentAdapter through its print steps without the system print screen and saves
 * the result as one file. print calls onStart and asks for a layout with the stored attributes.
 * Only when layout succeeds does it open the target file and ask the adapter to write every page
 * into it. A layout failure, an open failure, and a write success or failure each end with
 * onFinish, and any descriptor that was opened is closed before that call. The open and close
 * helpers turn IOException into a logged null or a silent return, so the callbacks need no try
 * blocks.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Prints a PrintDocumentAdapter straight to a PDF file. It lives in android.print because the
 * result callbacks of PrintDocumentAdapter can only be created from this package.
 */
public class PdfPrint {
    private static final String TAG = "PdfPrint";
    /**
     * Page size, resolution and margins used for every layout this instance asks for.
     */
    private final PrintAttributes mPrintAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        mPrintAttributes = printAttributes;
    }

    /**
     * Lays the document out with the attributes given to the constructor, then writes all its
     * pages to dir/fileName.
     */
    public void print(final PrintDocumentAdapter adapter, final File dir, final String fileName) {
        adapter.onStart();
        // Null is passed for the previous attributes, the cancellation signal and the extras
        // bundle.
        adapter.onLayout(null, mPrintAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // The file is created only after layout succeeds, so a failed layout creates no
                // file.
                final ParcelFileDescriptor descriptor = open(dir, fileName);
                // When the file cannot be opened, the write step is skipped, but onFinish still
                // releases the adapter.
                if (descriptor == null) {
                    adapter.onFinish();
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // The descriptor is closed before onFinish, so the written file is
                                // complete once the adapter is told the job is over.
                                close(descriptor);
                                adapter.onFinish();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                Log.e(TAG, "Writing " + fileName + " failed: " + error);
                                close(descriptor);
                                adapter.onFinish();
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.e(TAG, "Layout of " + fileName + " failed: " + error);
                adapter.onFinish();
            }
        }, null);
    }

    /**
     * Creates dir and its parents when they are missing, then the file, and opens it for reading
     * and writing. Any IOException is logged and gives null, which print treats as a reason to
     * skip writing.
     */
    private static ParcelFileDescriptor open(File dir, String fileName) {
        try {
            dir.mkdirs();
            File file = new File(dir, fileName);
            file.createNewFile();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + fileName, e);
            return null;
        }
    }

    /**
     * Close errors are ignored because the job is over either way and the caller still has to call
     * onFinish.
     */
    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }
}
