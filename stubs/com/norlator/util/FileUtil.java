// Stand-in for the utility library's FileUtil (not available): the file helpers the client calls.
package com.norlator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    /** A folder of the given name in the system temp folder, created if missing. */
    public static File createNamedTmpDir(String name) throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    public static File createTempDirectory() throws IOException {
        return Files.createTempDirectory("tmp").toFile();
    }

    /** Copies until end of input and closes neither stream. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return copy(in, out, false);
    }

    /** Copies until end of input, flushing after each read when asked to. */
    public static long copy(InputStream in, OutputStream out, boolean flush) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int len;
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
            total += len;
            if (flush) {
                out.flush();
            }
        }
        out.flush();
        return total;
    }

    /** Zips the folder's contents into zipFile, with the folder's own name as root if asked. */
    public static void zipFolder(File zipFile, File folder, boolean includeFolderName) throws IOException {
        File root = includeFolderName ? folder.getParentFile() : folder;
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
            zipInto(zip, folder, root);
        }
    }

    private static void zipInto(ZipOutputStream zip, File file, File root) throws IOException {
        String path = relativePath(file, root);
        if (file.isDirectory()) {
            if (!path.isEmpty()) {
                zip.putNextEntry(new ZipEntry(path + "/"));
                zip.closeEntry();
            }
            for (File child : file.listFiles()) {
                zipInto(zip, child, root);
            }
        } else {
            zip.putNextEntry(new ZipEntry(path));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, zip);
            }
            zip.closeEntry();
        }
    }

    /** The path of file below root with '/' separators; "" for root itself. */
    public static String relativePath(File file, File root) throws IOException {
        return root.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString()
                .replace(File.separatorChar, '/');
    }

    /** Deletes a file or a folder with everything in it. */
    public static boolean deleteDir(File file) throws IOException {
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete();
    }
}
