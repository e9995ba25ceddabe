// Stand-in for Firebase Storage's StorageReference (com.google.firebase:firebase-storage): a path in
// the bucket whose downloads read the file of that path under the folder named by the system property
// "firebase.storage.dir" (see FirebaseStorage). Downloads run on a background thread and complete
// their Task like the real client, so listeners added without an executor run later on the main
// thread; a missing object, or one larger than the limit given to getBytes, fails the Task.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {

    private static final Executor DOWNLOADS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "storage-download");
        thread.setDaemon(true);
        return thread;
    });

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** Joins like the real client: slashes at either end of the child are ignored. */
    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        if (child.isEmpty()) {
            return this;
        }
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        return Tasks.call(DOWNLOADS, () -> {
            File file = objectFile();
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException("object " + path + " is larger than " + maxDownloadSizeBytes + " bytes");
            }
            return Files.readAllBytes(file.toPath());
        });
    }

    public FileDownloadTask getFile(final File destinationFile) {
        final TaskCompletionSource<FileDownloadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        DOWNLOADS.execute(() -> {
            try {
                Files.copy(objectFile().toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                source.setResult(new FileDownloadTask.TaskSnapshot());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return new FileDownloadTask(source.getTask());
    }

    private File objectFile() throws FileNotFoundException {
        String root = System.getProperty(FirebaseStorage.ROOT_DIR_PROPERTY);
        if (root == null || root.isEmpty()) {
            throw new FileNotFoundException("no storage folder: " + FirebaseStorage.ROOT_DIR_PROPERTY + " is not set");
        }
        File file = new File(root, path);
        if (path.isEmpty() || !file.isFile()) {
            throw new FileNotFoundException("object does not exist at location: " + path);
        }
        return file;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && ((StorageReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }
}
