/*
 * Exports a list of terms to an .xls spreadsheet, one term a row. Below Android 10 the file is
 * written to the public Downloads folder; from Android 10 on the user picks the document through
 * a create-document request (1239), whose result the activity hands to alterDocument.
 */
package com.sylavan.sozluk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sylavan.sozluk.models.BasicTermModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelHelper {
    private final Context context;

    public ExcelHelper(Context context) {
        this.context = context;
    }

    public List<String> getTermsFromBasicModel(List<BasicTermModel> basicTermModels) {
        List<String> terms = new ArrayList<>();
        if (basicTermModels != null) {
            for (BasicTermModel basicTermModel : basicTermModels) {
                terms.add(basicTermModel.term.trim());
            }
        }
        return terms;
    }

    /**
     * Returns the written file's path, the requested file name while the document request is
     * open, or null when writing failed.
     */
    public String exportExcel(String fileName, List<String> values, boolean useStorageDirectly) {
        if (useStorageDirectly) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/vnd.ms-excel");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            ((Activity) context).startActivityForResult(intent, 1239);
            return fileName;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        try (OutputStream outputStream = new FileOutputStream(file)) {
            writeWorkbook(outputStream, values);
            return file.getAbsolutePath();
        } catch (IOException | WriteException e) {
            return null;
        }
    }

    public void alterDocument(Uri uri, List<String> values) {
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
            writeWorkbook(outputStream, values);
        } catch (IOException | WriteException e) {
            new GlobalUtils(context).showToast(e.toString());
        }
    }

    private void writeWorkbook(OutputStream outputStream, List<String> values) throws IOException, WriteException {
        WritableWorkbook workbook = Workbook.createWorkbook(outputStream);
        WritableSheet sheet = workbook.createSheet("Sylavan", 0);
        for (int row = 0; row < values.size(); row++) {
            sheet.addCell(new Label(0, row, values.get(row)));
        }
        workbook.write();
        workbook.close();
    }
}
