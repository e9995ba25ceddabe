package com.velritia.collage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.TemporaryFolder;

/**
 * Test rule for the downloader tests: a temporary folder that stands in for Firebase Storage
 * (through the "firebase.storage.dir" property), with the given catalogue singletons reset before
 * each test so none keeps what an earlier test downloaded.
 */
public class StorageFolder extends TemporaryFolder {

    private static final String STORAGE_DIR = "firebase.storage.dir";

    private final Class<?>[] singletons;

    public StorageFolder(Class<?>... singletons) {
        this.singletons = singletons;
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        for (Class<?> singleton : singletons) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        System.setProperty(STORAGE_DIR, getRoot().getPath());
    }

    @Override
    protected void after() {
        System.clearProperty(STORAGE_DIR);
        super.after();
    }

    /** Runs the main looper, for five seconds at the most, until done says so. */
    public void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Puts a zip at objectPath in the storage whose entries, one per name, all hold content. */
    public File serveZip(String objectPath, byte[] content, String... names) throws Exception {
        File zip = new File(getRoot(), objectPath);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(content);
            }
        }
        return zip;
    }
}
