/*
 * Prints a WebView's content to an A4 PDF at 300 dpi with no margins, inside the pdf_export folder
 * of the app's files directory. The files in that folder are deleted before each export, so
 * earlier exports are removed. getPdfFile rebuilds the same title-based name to find the file
 * again.
 */
package com.mirero.articlereader.util;

import android.content.Context;
import android.os.Build;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.webkit.WebView;

import com.mirero.articlereader.R;

import java.io.File;

public class PdfExporter {

    public static final String PDF_EXPORT_FOLDER = "pdf_export";
    public static final int FILE_NAME_LENGTH = 24;
    public static final String FILE_NAME_DEFAULT = "article_export.pdf";
    public final static String FILE_NAME_PDF_EXTENSION = ".pdf";

    public static File exportToPdf (
            WebView webView,
            String articleTitle)
    {
        String jobName = webView.getContext().getString(R.string.app_name) + " Document";

        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        File pdfFolder = OfflineArticleHandler.getInstance(webView.getContext()).getFolder(PDF_EXPORT_FOLDER);

        clearPdfFolder(pdfFolder);

        PdfPrint pdfPrint = new PdfPrint(printAttributes);

        String pdfFileName = getPdfNameFromTitle(articleTitle);

        // createPrintDocumentAdapter(String) exists only from API 21, so older devices use the
        // variant that takes no job name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pdfPrint.print(webView.createPrintDocumentAdapter(jobName), pdfFolder, pdfFileName);
        } else {
            pdfPrint.print(webView.createPrintDocumentAdapter(), pdfFolder, pdfFileName);
        }

        // The path is built from the same folder and name that were passed to PdfPrint.
        return new File(pdfFolder, pdfFileName);
    }

    public static File getPdfFile(Context context, String articleTitle) {
        File pdfFolder = OfflineArticleHandler.getInstance(context).getFolder(PDF_EXPORT_FOLDER);
        return new File(pdfFolder, getPdfNameFromTitle(articleTitle));
    }

    /**
     * The title is cut to 24 characters, so a 40-character title keeps its first 24 plus ".pdf". A
     * slash becomes "_", so the file stays in the export folder. A null title gives
     * "article_export.pdf".
     */
    private static String getPdfNameFromTitle(String articleTitle) {
        if (articleTitle != null) {
            String fileName = articleTitle.replace('/', '_').substring(0, Math.min(FILE_NAME_LENGTH, articleTitle.length()));
            return fileName + FILE_NAME_PDF_EXTENSION;
        } else {
            return FILE_NAME_DEFAULT;
        }
    }

    private static void clearPdfFolder(File pdfFolder) {
        // list() gives names only, so each name is joined with the folder. delete does not remove
        // a subfolder that still has files in it.
        for (String fileName : pdfFolder.list()) {
            new File(pdfFolder, fileName).delete();
        }
    }
}
