package barcelona.develop.android.CalidadSuministro.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import barcelona.develop.android.CalidadSuministro.R;

/**
 * Writes the text of a download into the CSV report and, in debug mode, into the log beside it.
 */
public class ReportWriter {

    // the file createReportFile made last; it goes to the mail notification at the end of a download
    public static File reportFile;

    // appends the text and a line end to each of the two files that is not null
    public static void writeToBoth(File first, File second, String text) {
        appendText(first, text);
        appendText(second, text);
    }

    // appends the text and a line end to one file, as UTF-8; a null file is skipped
    public static void appendText(File file, String text) {
        if (file == null) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(text);
            writer.write("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // creates name + ".csv" in the FILE_FOLDER folder of external storage, making the folder when
    // missing; returns null when the folder or the file cannot be made
    public static File createReportFile(Context context, String name) {
        String folderName = context.getResources().getString(R.string.FILE_FOLDER);
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + folderName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, name + ".csv");
        try {
            // a file left by an earlier download in the same minute is kept and appended to
            if (!file.createNewFile() && !file.isFile()) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        reportFile = file;
        return file;
    }
}
