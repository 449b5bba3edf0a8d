/*
 * Exercises each public call of DistributeFileClient over HTTP against an S3Proxy server backed by
 * a jclouds in-memory store, and checks the results through a MinioClient taken from that same
 * client. startServer runs once before all tests: it starts the proxy on a free port and creates
 * the four buckets. All tests then share that one store, client and MinioClient, so each test
 * keeps to its own key prefix (a/, b/, ... k/) and does not see another test's objects. The
 * helpers put, content, contentType and exists read and write the store directly, so an assertion
 * never depends on the call under test. The refusal tests expect IllegalArgumentException with the
 * rejected parameter's name in its message.
 */
package org.aj.distribute.file.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.http.Method;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.aj.distribute.file.config.HttpClientConfig;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

/**
 * Runs each call of the client against S3Proxy, started in-process with an in-memory store as the
 * stand-in for a MinIO server.
 */
public class DistributeFileClientTest {
    /**
     * Used as both the access key and the secret key, by the proxy and by every client built here.
     */
    private static final String USER = "minioadmin";
    /**
     * A second bucket, reached only through the overloads given true, where the path's first
     * segment names the bucket.
     */
    private static final String OTHER = "other";
    private static final byte[] DATA = "some object bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * Static so that one server serves the whole class; it is started in startServer and stopped
     * in stopServer.
     */
    private static S3Proxy proxy;
    private static DistributeFileClient client;
    /**
     * Taken from client in startServer, so the helpers reach the same proxy with the same
     * credentials.
     */
    private static MinioClient minio;

    /**
     * A fresh folder for each test, deleted after it, so local source and destination files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // The jclouds "transient" provider keeps blobs in memory only, so every run begins with an
        // empty store.
        BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
                .build(BlobStoreContext.class);
        // Port 0 lets the system pick a free port; newClient reads the bound port back through
        // getPort after start. AWS_V2_OR_V4 accepts either signature version.
        proxy = S3Proxy.builder().blobStore(context.getBlobStore())
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, USER, USER)
                .endpoint(URI.create("http://127.0.0.1:0")).build();
        proxy.start();
        // A null default root makes the client use aj-test, which the tests treat as the default
        // bucket throughout.
        client = newClient(null);
        minio = client.getMinioClient();
        // The buckets must exist before any upload, and the tests do not rely on the client to
        // create them.
        for (String bucket : Arrays.asList("aj-test", OTHER, "named", "root-bucket")) {
            minio.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        proxy.stop();
    }

    /**
     * The false flag matches the proxy's plain http endpoint; defaultRoot becomes the bucket the
     * short overloads use.
     */
    private static DistributeFileClient newClient(String defaultRoot) {
        return new DistributeFileClient("127.0.0.1", false, proxy.getPort(), USER, USER, defaultRoot, new HttpClientConfig());
    }

    /**
     * The size is known, so -1 lets MinIO choose the part size itself.
     */
    private static void put(String bucket, String key, byte[] bytes) throws Exception {
        minio.putObject(PutObjectArgs.builder().bucket(bucket).object(key)
                .stream(new ByteArrayInputStream(bytes), bytes.length, -1).build());
    }

    /**
     * Reads the whole object into memory; try-with-resources releases the HTTP connection.
     */
    private static byte[] content(String bucket, String key) throws Exception {
        try (InputStream in = minio.getObject(GetObjectArgs.builder().bucket(bucket).object(key).build())) {
            return StreamUtils.copyToByteArray(in);
        }
    }

    private static String contentType(String bucket, String key) throws Exception {
        return minio.statObject(StatObjectArgs.builder().bucket(bucket).object(key).build()).contentType();
    }

    /**
     * statObject raises ErrorResponseException for a missing key, which maps to false; any other
     * failure still propagates and fails the test.
     */
    private static boolean exists(String bucket, String key) throws Exception {
        try {
            contentType(bucket, key);
            return true;
        } catch (ErrorResponseException e) {
            return false;
        }
    }

    /**
     * Writes the bytes to a new file inside tmp and returns that file for use as an upload source.
     */
    private File localFile(byte[] bytes) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void uploadsLocalFileWithAndWithoutContentType() throws Exception {
        String source = localFile(DATA).getPath();
        // The two-argument form stores into the default bucket aj-test with no caller-given
        // content type, so only the typed upload's type is checked below.
        client.uploadFile(source, "a/plain.bin");
        client.uploadFile(source, "a/typed.txt", "text/plain");
        assertArrayEquals(DATA, content("aj-test", "a/plain.bin"));
        assertArrayEquals(DATA, content("aj-test", "a/typed.txt"));
        assertEquals("text/plain", contentType("aj-test", "a/typed.txt"));
    }

    @Test
    public void uploadsStream() throws Exception {
        // A stream upload with an explicit content type, which the store keeps and statObject
        // returns.
        client.uploadFile(new ByteArrayInputStream(DATA), "b/stream.bin", "application/x-test");
        assertArrayEquals(DATA, content("aj-test", "b/stream.bin"));
        assertEquals("application/x-test", contentType("aj-test", "b/stream.bin"));
        // available() reports only the first part of a joined stream; the whole stream is stored.
        client.uploadFile(new SequenceInputStream(new ByteArrayInputStream(DATA), new ByteArrayInputStream(DATA)), "b/joined.bin", null);
        assertEquals(2 * DATA.length, content("aj-test", "b/joined.bin").length);
    }

    @Test
    public void uploadsBytes() throws Exception {
        // A null content type is accepted for byte uploads.
        client.uploadFile(DATA, "c/bytes.bin", null);
        assertArrayEquals(DATA, content("aj-test", "c/bytes.bin"));
    }

    @Test
    public void downloadsPublicUrlToFileStreamAndBytes() throws Exception {
        put("aj-test", "d/public.bin", DATA);
        // A presigned GET URL needs no credentials, which is what the public-download calls rely
        // on.
        String url = minio.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(Method.GET)
                .bucket("aj-test").object("d/public.bin").build());
        // Its parent directories do not exist yet, so the call must create them.
        File dest = new File(tmp.getRoot(), "new/dir/public.bin");
        client.downloadPublicFile(url, dest.getPath());
        assertArrayEquals(DATA, Files.readAllBytes(dest.toPath()));
        try (InputStream in = client.downloadPublicFile(url)) {
            assertArrayEquals(DATA, StreamUtils.copyToByteArray(in));
        }
        assertArrayEquals(DATA, client.downloadPublicFileToByte(url));
        // A bare name resolves against the working directory; nanoTime keeps it unique and the
        // finally block removes it.
        File bare = new File("d-public-" + System.nanoTime() + ".bin");
        try {
            client.downloadPublicFile(url, bare.getPath());
            assertArrayEquals(DATA, Files.readAllBytes(bare.toPath()));
        } finally {
            Files.deleteIfExists(bare.toPath());
        }
        // An error status is a failure, not a file holding the error page.
        String missing = url.replace("public.bin", "missing.bin");
        File notSaved = new File(tmp.getRoot(), "missing.bin");
        // notSaved must not exist afterwards: a failed download leaves no file behind.
        assertThrows(IOException.class, () -> client.downloadPublicFile(missing, notSaved.getPath()));
        assertFalse(notSaved.exists());
        assertThrows(IOException.class, () -> client.downloadPublicFile(missing));
        assertThrows(IOException.class, () -> client.downloadPublicFileToByte(missing));
    }

    @Test
    public void downloadsObjectToLocalFile() throws Exception {
        put("aj-test", "e/default.bin", DATA);
        put(OTHER, "e/other.bin", "other bytes".getBytes(StandardCharsets.UTF_8));
        File dest = new File(tmp.getRoot(), "sub/default.bin");
        // The two-argument form reads from the default bucket aj-test.
        client.downloadFile("e/default.bin", dest.getPath());
        assertArrayEquals(DATA, Files.readAllBytes(dest.toPath()));
        // A bare file name has no parent directory: it lands in the working directory.
        File bare = new File("e-default-" + System.nanoTime() + ".bin");
        File bareOther = new File("e-other-" + System.nanoTime() + ".bin");
        try {
            client.downloadFile("e/default.bin", bare.getPath());
            assertArrayEquals(DATA, Files.readAllBytes(bare.toPath()));
            // With true, the first path segment (OTHER) is the bucket and the rest, e/other.bin,
            // is the key.
            client.downloadFile(OTHER + "/e/other.bin", bareOther.getPath(), true);
            assertEquals("other bytes", new String(Files.readAllBytes(bareOther.toPath()), StandardCharsets.UTF_8));
        } finally {
            Files.deleteIfExists(bare.toPath());
            Files.deleteIfExists(bareOther.toPath());
        }
    }

    @Test
    public void readsObjectAsStream() throws Exception {
        put("aj-test", "f/default.bin", DATA);
        put(OTHER, "f/other.bin", "other".getBytes(StandardCharsets.UTF_8));
        // The caller owns the returned stream and must close it.
        try (InputStream in = client.downloadFile("f/default.bin")) {
            assertArrayEquals(DATA, StreamUtils.copyToByteArray(in));
        }
        try (InputStream in = client.downloadFile(OTHER + "/f/other.bin", true)) {
            assertEquals("other", StreamUtils.copyToString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void sendsObjectAsAttachment() throws Exception {
        String name = "résumé.pdf";
        put("aj-test", "g/" + name, DATA);
        put(OTHER, "g/" + name, DATA);
        // The name's UTF-8 bytes, percent-encoded; this header is expected both with no user agent
        // and with the MSIE one.
        String encoded = "attachment; filename=r%C3%A9sum%C3%A9.pdf";
        for (String ie : Arrays.asList(null, "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)")) {
            MockHttpServletResponse response = new MockHttpServletResponse();
            client.downloadFile("g/" + name, response, ie, "application/pdf");
            assertEquals(encoded, response.getHeader("Content-Disposition"));
            assertEquals("application/pdf", response.getContentType());
            assertArrayEquals(DATA, response.getContentAsByteArray());
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // For this Firefox agent the header holds the raw UTF-8 bytes of the name, one char per
        // byte, so encoding it as ISO-8859-1 gives back exactly those bytes.
        client.downloadFile(OTHER + "/g/" + name, response, "Mozilla/5.0 Firefox/120.0", "application/pdf", true);
        assertArrayEquals(("attachment; filename=" + name).getBytes(StandardCharsets.UTF_8),
                response.getHeader("Content-Disposition").getBytes(StandardCharsets.ISO_8859_1));
        assertArrayEquals(DATA, response.getContentAsByteArray());
    }

    @Test
    public void deletesOneObject() throws Exception {
        put("aj-test", "h/one.bin", DATA);
        put(OTHER, "h/one.bin", DATA);
        // delFile returns null once the object is gone; the copy in OTHER under the same key stays
        // untouched.
        assertNull(client.delFile("h/one.bin"));
        assertFalse(exists("aj-test", "h/one.bin"));
        assertTrue(exists(OTHER, "h/one.bin"));
        assertNull(client.delFile(OTHER + "/h/one.bin", true));
        assertFalse(exists(OTHER, "h/one.bin"));
    }

    @Test
    public void deletesSeveralObjects() throws Exception {
        for (String key : Arrays.asList("i/1.bin", "i/2.bin", "i/keep.bin")) {
            put("aj-test", key, DATA);
            put("named", key, DATA);
        }
        // An empty result means every listed key was deleted; the second call names its bucket
        // directly, and i/keep.bin shows nothing else is removed.
        assertTrue(client.delFiles(Arrays.asList("i/1.bin", "i/2.bin")).isEmpty());
        assertTrue(client.delFiles(Arrays.asList("i/1.bin", "i/2.bin"), "named").isEmpty());
        for (String bucket : Arrays.asList("aj-test", "named")) {
            assertFalse(exists(bucket, "i/1.bin"));
            assertFalse(exists(bucket, "i/2.bin"));
            assertTrue(exists(bucket, "i/keep.bin"));
        }
    }

    @Test
    public void storesIntoDefaultRootOrElseAjTest() throws Exception {
        newClient("root-bucket").uploadFile(DATA, "j/rooted.bin", null);
        // A blank root counts as none, so this upload falls back to aj-test.
        newClient("  ").uploadFile(DATA, "j/blank.bin", null);
        assertArrayEquals(DATA, content("root-bucket", "j/rooted.bin"));
        assertFalse(exists("aj-test", "j/rooted.bin"));
        assertArrayEquals(DATA, content("aj-test", "j/blank.bin"));
    }

    /**
     * Passes only when call throws IllegalArgumentException whose message contains word, the name
     * of the rejected parameter; the message is shown if the check fails.
     */
    private static void assertRefused(String word, ThrowingRunnable call) {
        String message = assertThrows(IllegalArgumentException.class, call).getMessage();
        assertTrue(message, message.contains(word));
    }

    @Test
    public void refusesBlankOrSlashPrefixedObjectPathsBeforeSending() throws Exception {
        // Nothing listens here: a call that reached the network would fail with another exception.
        DistributeFileClient offline = new DistributeFileClient("127.0.0.1", false, 1, USER, USER, null, null);
        // A null HttpClientConfig is accepted at construction.
        String source = localFile(DATA).getPath();
        String dest = new File(tmp.getRoot(), "x.bin").getPath();
        // A blank path and a path starting with a slash are both refused by every overload,
        // including the bucket-prefixed ones given true.
        for (String path : Arrays.asList(" ", "/aj-test/x.bin")) {
            assertRefused("destPath", () -> offline.uploadFile(source, path));
            assertRefused("destPath", () -> offline.uploadFile(new ByteArrayInputStream(DATA), path, null));
            assertRefused("destPath", () -> offline.uploadFile(DATA, path, null));
            assertRefused("destPath", () -> offline.downloadFile(path, dest));
            assertRefused("destPath", () -> offline.downloadFile(path));
            assertRefused("destPath", () -> offline.downloadFile(path, dest, true));
            assertRefused("destPath", () -> offline.downloadFile(path, true));
            assertRefused("destPath", () -> offline.downloadFile(path, new MockHttpServletResponse(), null, null));
            assertRefused("destPath", () -> offline.downloadFile(path, new MockHttpServletResponse(), null, null, true));
            assertRefused("destPath", () -> offline.delFile(path));
            assertRefused("destPath", () -> offline.delFile(path, true));
            assertRefused("destPath", () -> offline.delFiles(Collections.singletonList(path)));
        }
    }

    @Test
    public void refusesEmptyOrPartlyBadDeleteBatches() throws Exception {
        put("aj-test", "k/kept.bin", DATA);
        assertRefused("destFilePathList", () -> client.delFiles(Collections.<String>emptyList()));
        // One bad path rejects the whole batch before any delete, which is why k/kept.bin still
        // exists afterwards.
        assertRefused("destPath", () -> client.delFiles(Arrays.asList("k/kept.bin", "/k/kept.bin")));
        assertTrue(exists("aj-test", "k/kept.bin"));
    }

    @Test
    public void refusesMissingSourcesAndDestinations() {
        assertRefused("sourceFile", () -> client.uploadFile(" ", "x.bin"));
        assertRefused("inputSource", () -> client.uploadFile((InputStream) null, "x.bin", null));
        // An empty array is refused rather than stored as an empty object.
        assertRefused("bytes", () -> client.uploadFile(new byte[0], "x.bin", null));
        assertRefused("url", () -> client.downloadPublicFile(" ", "x.bin"));
        assertRefused("url", () -> client.downloadPublicFile(" "));
        assertRefused("url", () -> client.downloadPublicFileToByte(""));
        assertRefused("destFilePath", () -> client.downloadFile("x.bin", " "));
        // With true the destination is still checked, even though the object path names the
        // bucket.
        assertRefused("destFilePath", () -> client.downloadFile("aj-test/x.bin", "", true));
    }
}
