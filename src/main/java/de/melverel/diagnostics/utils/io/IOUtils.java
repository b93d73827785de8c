/*
 * File helpers. They set Unix permissions through a reflected platform method, delete directories
 * recursively, keep a list of Serializable objects in one file on external storage, and read
 * streams or files into strings. Saving loads the existing list first and then rewrites the whole
 * file, so save and load must use the same file name. Loading limits which classes may be
 * deserialized.
 */
package de.melverel.diagnostics.utils.io;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * IO Tools
 */
public class IOUtils {

    /**
     * Calls the non-public android.os.FileUtils.setPermissions by reflection. mode is passed as
     * given, so callers supply octal values such as 0644. Reflection failures propagate as
     * Exception.
     */
    public static int chmod(File file, int mode) throws Exception {
        Class fileUtils = Class.forName("android.os.FileUtils");
        Method setPermissions =
                fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
        return (Integer) setPermissions.invoke(null, file.getAbsolutePath(), mode, -1, -1);
    }

    /**
     * Empties subdirectories before deleting the directory itself. Failures on single files are
     * ignored, and only the result of the final delete is returned; a path that does not exist
     * returns false.
     */
    public static boolean deleteFolderAndContents(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // listFiles gives null for a plain file or an unreadable directory. In that case the
            // method returns true without calling delete.
            if (files == null) return true;
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolderAndContents(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }

        return (dir.delete());
    }

    /**
     * A List argument replaces the stored list entirely; any other object is appended to what was
     * loaded. Loading first also creates the file if it is missing.
     */
    public static void writeSerializableObjectToFile(Serializable so, String filename) {
        List<Serializable> list = loadSerializableObjectFromFile(filename);
        File savedPingsFile = new File(Environment.getExternalStorageDirectory(), filename);
        // A null load, which includes a freshly created empty file that cannot be deserialized,
        // starts a new empty list.
        if (list == null) list = new ArrayList<>();
        if (so instanceof List) {
            list = (List<Serializable>) so;
        } else {
            list.add(so);
        }
        try {
            if (!savedPingsFile.exists()) savedPingsFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(savedPingsFile);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(list);
                oos.close();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // Write errors are printed and swallowed, so the caller gets no signal that saving
            // failed.
            e.printStackTrace();
        }
    }

    public static ArrayList<Serializable> loadSerializableObjectFromFile(String filename) {
        File savedPingsFile = new File(Environment.getExternalStorageDirectory(), filename);
        ArrayList<Serializable> list;

        try {
            // A missing file is created empty. Reading it then fails with an exception, so the
            // method returns null, as it does for any read or class-check error.
            if (!savedPingsFile.exists()) savedPingsFile.createNewFile();
            FileInputStream fis = new FileInputStream(savedPingsFile);
            try {
                // The file lies on shared storage, so only the list and the app's own entries are
                // read back; any other class in it fails the load.
                ObjectInputStream ois = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName())
                                && !name.startsWith("de.melverel.diagnostics.")) {
                            throw new InvalidClassException(name, "not expected in " + filename);
                        }
                        return super.resolveClass(desc);
                    }
                };
                list = (ArrayList<Serializable>) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * readLine strips line breaks and this loop adds none back, so "a\nb" comes back as "ab". The
     * default charset is used, and an IOException returns null.
     */
    public static String readResponseStream(InputStream responseBodyStream) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(responseBodyStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    }

    /**
     * Puts "\n" only between lines, so a trailing newline is dropped and "\r\n" endings come back
     * as "\n".
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        Boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads the whole file with the default charset. A missing file throws FileNotFoundException
     * to the caller.
     */
    public static String getStringFromFile(String filePath) throws IOException {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

}
