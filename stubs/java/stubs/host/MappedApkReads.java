/*
 * Stand-in for a device's memory mapping, which Robolectric's host lacks: Android verifies an
 * APK's v2/v3 signature by mapping its chunks into memory (MemoryMappedFileDataSource), and the
 * JVM can't make that buffer. This reads the same bytes from the file instead and hands them to
 * the same digester, so PackageManager.getPackageArchiveInfo checks the signature for real.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package stubs.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedApkReads {
    @RealObject private Object source;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
        long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
        long position = (long) ReflectionHelpers.getField(source, "mFilePosition") + offset;
        // This fills a heap buffer with positional reads, whereas Android's class gives the
        // digester a direct buffer over a memory-mapped region.
        ByteBuffer bytes = ByteBuffer.allocate(size);
        // Not closed: the descriptor belongs to the verifier, which closes it.
        FileChannel file = new FileInputStream(fd).getChannel();
        while (bytes.hasRemaining()) {
            if (file.read(bytes, position + bytes.position()) < 0) throw new IOException("Short APK");
        }
        bytes.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume",
            ReflectionHelpers.ClassParameter.from(ByteBuffer.class, bytes));
    }
}
