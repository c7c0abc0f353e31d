/*
 * Exposes three Capacitor plugin calls that write ZIP archives to a caller-given destination path:
 * one for a string, one for a single file and one for a whole folder tree. zipData writes the
 * string to a temporary file, zips that file through zipFileAtPath and then deletes the temporary
 * file. zipFile uses zipFileAtPath directly, and zipFolder walks the tree through the recursive
 * zipFolderAtPath. Each call first checks its required string options and rejects on a missing or
 * empty one, while an IOException during zipping becomes a rejection through returnError.
 */
package com.melnebex.plugins.zip;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@CapacitorPlugin(name = "ZipPlugin")
public class ZipPluginPlugin extends Plugin {
    /**
     * Read chunk size for copying file bytes into the archive, also used as the input buffering
     * size.
     */
    private final int BUFFER_SIZE = 2048;
    /**
     * Fastest deflate level, which trades archive size for speed; it is applied to every archive
     * before its first entry.
     */
    private final int COMPRESSION_LEVEL = Deflater.BEST_SPEED;

    @PluginMethod
    public void zipData(PluginCall call) {
        String data = call.getString("data");
        String destinationPath = call.getString("destinationPath");

        if (data == null || data.isEmpty()) {
            call.reject("Make sure you pass a string value for key \"data\"");
            return;
        }

        if (destinationPath == null || destinationPath.isEmpty()) {
            call.reject("Make sure you pass a string value for key \"destinationPath\"");
            return;
        }

        try {
            // getBytes without a charset encodes with the platform default charset.
            byte[] buffer = data.getBytes();
            String filePath = writeStringToFile(buffer);
            zipFileAtPath(filePath, destinationPath);
            // The temporary file is deleted once the archive is written; the resolved data value
            // is the destination path, not the archive bytes.
            new File(filePath).delete();

            JSObject res = new JSObject();
            res.put("data", destinationPath);
            call.resolve(res);
        } catch (IOException e) {
            returnError(call, e);
        }
    }

    @PluginMethod
    public void zipFile(PluginCall call) {
        String pathToFile = call.getString("pathToFile");
        String destinationPath = call.getString("destinationPath");

        if (pathToFile == null || pathToFile.isEmpty()) {
            call.reject("Make sure you pass a string value for key \"pathToFile\"");
            return;
        }

        if (destinationPath == null || destinationPath.isEmpty()) {
            call.reject("Make sure you pass a string value for key \"destinationPath\"");
            return;
        }

        // This is only a substring check, so a path holding ".zip" anywhere, such as "a.zip/b",
        // passes.
        if (!destinationPath.contains(".zip")) {
            call.reject("Destination path for a zip file should include /filename.zip");
            return;
        }

        try {
            zipFileAtPath(pathToFile, destinationPath);

            // The call resolves only if the archive now exists on disk; otherwise it rejects with
            // a generic message.
            if (new File(destinationPath).exists()) {
                JSObject res = new JSObject();
                res.put("destinationPath", destinationPath);
                call.resolve(res);
            } else {
                returnError(call, new Exception("Could not create zip file"));
            }
        } catch (IOException e) {
            returnError(call, e);
        }
    }

    @PluginMethod
    public void zipFolder(PluginCall call) {
        String pathToFolder = call.getString("pathToFolder");
        String destinationPath = call.getString("destinationPath");

        if (pathToFolder == null || pathToFolder.isEmpty()) {
            call.reject("Make sure you pass a string value for key \"pathToFolder\"");
            return;
        }

        if (destinationPath == null || destinationPath.isEmpty()) {
            call.reject("Make sure you pass a string value for key \"destinationPath\"");
            return;
        }

        if (!destinationPath.contains(".zip")) {
            call.reject("Destination path for a zip file should include /filename.zip");
            return;
        }

        try {
            zipFolderAtPath(pathToFolder, destinationPath);

            if (new File(destinationPath).exists()) {
                JSObject res = new JSObject();
                res.put("destinationPath", destinationPath);
                call.resolve(res);
            } else {
                returnError(call, new Exception("Could not create zip file"));
            }
        } catch (IOException e) {
            returnError(call, e);
        }
    }

    /**
     * The file goes in the default temporary directory, and createTempFile adds its own unique
     * part between the "log-<millis>" prefix and ".json", so this name also becomes the single
     * entry name in zipData's archive.
     */
    private String writeStringToFile(byte[] buffer) throws IOException {
        File tempFile = File.createTempFile(generateFileName(), ".json");
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile.getPath())) {
            fileOutputStream.write(buffer);
        }
        return tempFile.getPath();
    }

    /**
     * Writes an archive holding one entry named after the last path segment of sourcePath, so
     * directory structure is not kept.
     */
    private void zipFileAtPath(String sourcePath, String toLocation) throws IOException {
        File sourceFile = new File(sourcePath);
        // Leaving the block closes both files, also on an error; closing zos finishes the entry
        // and writes the central directory.
        try (FileInputStream fis = new FileInputStream(sourceFile);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(fis, BUFFER_SIZE);
             FileOutputStream fos = new FileOutputStream(toLocation);
             ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {
            ZipEntry ze = new ZipEntry(getLastPathSegment(sourcePath));
            byte[] data = new byte[BUFFER_SIZE];

            // The level is set before the entry is opened so the entry's data is compressed with
            // it.
            zos.setLevel(COMPRESSION_LEVEL);
            zos.putNextEntry(ze);
            int count;
            while ((count = bufferedInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                zos.write(data, 0, count);
            }
        }
    }

    /**
     * The base length is that of the folder's parent path, so entry names start with the folder's
     * own name.
     */
    private void zipFolderAtPath(String sourcePath, String toLocation) throws IOException {
        File sourceDirectory = new File(sourcePath);
        FileOutputStream fos = new FileOutputStream(toLocation);
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {
            zos.setLevel(COMPRESSION_LEVEL);
            zipFolderAtPath(zos, sourceDirectory, sourceDirectory.getParent().length());
        }
    }

    /**
     * Descends depth-first with the same stream and base length at every level; directories get no
     * entries of their own, so empty folders do not appear in the archive, and files are added in
     * listFiles order, which is unspecified.
     */
    private void zipFolderAtPath(ZipOutputStream zos, File sourceDirectory, int basePathLength) throws IOException {
        // listFiles returns null for a path that is not a readable directory.
        File[] files = sourceDirectory.listFiles();
        if (files == null) {
            throw new IOException(sourceDirectory.getPath() + " is not a readable folder");
        }
        for (File file : files) {
            if (file.isDirectory()) {
                zipFolderAtPath(zos, file, basePathLength);
            } else {
                byte[] data = new byte[BUFFER_SIZE];
                String unmodifiedFilePath = file.getPath();
                // Example: folder "/data/files/logs" has parent "/data/files" (11 chars), so
                // "/data/files/logs/a.txt" becomes entry "/logs/a.txt", keeping the leading slash.
                String relativePath = unmodifiedFilePath.substring(basePathLength);
                FileInputStream fis = new FileInputStream(unmodifiedFilePath);
                BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);
                ZipEntry entry = new ZipEntry(relativePath);
                // putNextEntry closes the previous entry, and the last one is closed when the
                // outer stream is closed.
                zos.putNextEntry(entry);
                int count;
                while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                    zos.write(data, 0, count);
                }
                bis.close();
            }
        }
    }

    /**
     * split drops trailing empty strings: "a/b/" yields "b", and "/" yields an empty array and so
     * "".
     */
    private String getLastPathSegment(String path) {
        String[] pathParts = path.split("/");
        if (pathParts.length == 0) {
            return "";
        } else {
            return pathParts[pathParts.length - 1];
        }
    }

    private String generateFileName() {
        return "log-" + System.currentTimeMillis();
    }

    /**
     * Rejects with the exception's localized message appended to a fixed prefix; a null message
     * appears as "null".
     */
    private void returnError(PluginCall call, Exception e) {
        call.reject("An error occurred: " + e.getLocalizedMessage());
    }
}
