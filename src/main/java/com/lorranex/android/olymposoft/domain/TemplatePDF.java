/*
 * Builds one landscape A4 PDF with iText in a fixed order. OpenDocument picks a new Downloads file
 * and opens a Document on it; addMetaData, addTitle and createTablePdf add to that Document;
 * closeDocument ends it. pdfFile and document are the state these calls share, and errors inside
 * each step are logged, not thrown.
 */
package com.lorranex.android.olymposoft.domain;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Writes a PDF into the public Downloads folder. Call OpenDocument first and closeDocument last;
 * the file is complete only after closeDocument. Each export gets its own file name, so an
 * earlier export is not overwritten.
 */
public class TemplatePDF {
    private File pdfFile;
    private Document document;
    /**
     * Title and subtitle are bold at 20 and 16 points and body text is 10. fHeader is bold white,
     * so it reads only on the dark grey background that the header cells get.
     */
    private Font fTitle = new Font(Font.FontFamily.TIMES_ROMAN, 20, Font.BOLD);
    private Font fSubTitle = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.BOLD);
    private Font fText = new Font(Font.FontFamily.TIMES_ROMAN, 10, Font.NORMAL);
    private Font fHeader = new Font(Font.FontFamily.TIMES_ROMAN, 11, Font.BOLD, BaseColor.WHITE);

    public TemplatePDF(Context context) {
    }

    public void OpenDocument() {
        createFile();
        try {
            // Landscape, so the seven columns of the movements table fit.
            document = new Document(PageSize.A4.rotate());
            // If the FileOutputStream cannot be created, document is already assigned but never
            // opened; later adds then throw inside their own try and are only logged.
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            document.open();
        } catch (Exception e) {
            Log.e("OpenDocument", e.toString());
        }
    }

    private void createFile() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        pdfFile = new File(folder, "Movimientos_" + stamp + ".pdf");
    }

    public void closeDocument() {
        try {
            // Closing writes the end of the PDF and, by iText's default, closes the stream opened
            // in OpenDocument. If OpenDocument never ran, document is null and the
            // NullPointerException is logged.
            document.close();
        } catch (Exception e) {
            Log.e("closeDocument", e.toString());
        }
    }

    /**
     * There is no try block here, so calling it before OpenDocument throws a NullPointerException
     * to the caller.
     */
    public void addMetaData(String title, String subject, String author) {
        document.addTitle(title);
        document.addSubject(subject);
        document.addAuthor(author);
        document.addCreationDate();
    }

    public void addTitle(String title, String subTitle, String date) {
        try {
            document.add(centered(title, fTitle, 0));
            document.add(centered(subTitle, fSubTitle, 0));
            document.add(centered("Generado: " + date, fText, 20));
        } catch (Exception e) {
            Log.e("addTitle", e.toString());
        }
    }

    private Paragraph centered(String text, Font font, float spacingAfter) {
        Paragraph paragraph = new Paragraph(text, font);
        paragraph.setAlignment(Element.ALIGN_CENTER);
        paragraph.setSpacingAfter(spacingAfter);
        return paragraph;
    }

    /**
     * One header cell per entry of header, then one row per array. Each array must have as many
     * values as header; a null value is written as an empty cell.
     */
    public void createTablePdf(String[] header, ArrayList<String[]> rows) {
        try {
            PdfPTable pdfPTable = new PdfPTable(header.length);
            pdfPTable.setWidthPercentage(100);
            // Marks the first row as the header, which iText repeats at the top of every page the
            // table spans.
            pdfPTable.setHeaderRows(1);
            for (String column : header) {
                PdfPCell pdfPCell = new PdfPCell(new Phrase(column, fHeader));
                pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                pdfPCell.setBackgroundColor(BaseColor.DARK_GRAY);
                pdfPCell.setPadding(4);
                pdfPTable.addCell(pdfPCell);
            }
            for (String[] row : rows) {
                for (int i = 0; i < header.length; i++) {
                    // Each row is fitted to header.length. With 7 headers, a 5-value row gets two
                    // empty cells at the end and a 9-value row loses its last two values, so cells
                    // never shift into the next row.
                    String value = i < row.length && row[i] != null ? row[i] : "";
                    PdfPCell pdfPCell = new PdfPCell(new Phrase(value, fText));
                    pdfPCell.setPadding(3);
                    pdfPTable.addCell(pdfPCell);
                }
            }
            document.add(pdfPTable);
        } catch (Exception e) {
            Log.e("createTablePdf", e.toString());
        }
    }
}
