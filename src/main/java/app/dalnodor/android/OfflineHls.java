package app.dalnodor.android;

import java.io.File;
import java.io.IOException;

final class OfflineHls {
    interface Resources {
        String playlist(String url) throws IOException;
        void copy(String url, File target, long position, long length) throws IOException;
    }

    static final class Unsupported extends IOException {}

    private final File directory;
    private final Resources resources;

    OfflineHls(File directory, Resources resources) {
        this.directory = directory;
        this.resources = resources;
    }

    String save(String url) throws IOException {
        throw new Unsupported();
    }
}
