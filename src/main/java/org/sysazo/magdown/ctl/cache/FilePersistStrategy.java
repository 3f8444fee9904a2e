/*
 * Stores each resource as a Java-serialized file inside a folder that the constructor creates. The
 * file name is "i" plus the hashCode of the key. hasPersisted tests whether that file exists,
 * persistResource overwrites it, and activeResouce deserializes it. Failures are logged, not
 * thrown: a failed store writes nothing and a failed load returns null.
 */
package org.sysazo.magdown.ctl.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilePersistStrategy<T> implements CachePersistStrategy<T> {
    private static Logger log = Logger.getLogger(FilePersistStrategy.class.getName());
    private File persistFolder;

    public FilePersistStrategy(File f) {
        persistFolder = f;
        persistFolder.mkdirs();
    }

    @Override
    public boolean hasPersisted(String url) {
        // For example, a key whose hashCode is -5 maps to file i-5, so keys with equal hashes
        // share a file.
        return new File(persistFolder, "i" + url.hashCode()).exists();
    }

    @Override
    public void persistResource(String url, T res) {
        try {
            File file = new File(persistFolder, "i" + url.hashCode());
            // Marked for deletion at JVM exit, so stored resources last only while the process
            // runs.
            file.deleteOnExit();
            // Opening with append false replaces any earlier content for this hash.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file, false)))) {
                out.writeObject(res);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public T activeResouce(String url) {
        ObjectInputStream in = null;
        try {
            File file = new File(persistFolder, "i" + url.hashCode());
            in = new ObjectInputStream(new FileInputStream(file));
            return (T) in.readObject();
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        } finally {
            // Close errors are ignored so that they cannot replace the returned value.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
    }
}
