/*
 * Wraps a MinIO client bound to one default bucket, giving upload, download and batch-delete calls
 * on object paths, plus plain HTTP GET downloads of public URLs. The constructor builds one OkHttp
 * client and hands it to the MinIO client as well, so object-store calls and direct URL fetches
 * share its timeouts and connection pool. Object paths pass through validateDestPath before use,
 * which rejects blank paths and paths starting with "/". The "startWithBucket" overloads treat the
 * first path segment as the bucket name instead of the default bucket. Single-file deletes are
 * routed through the batch delete, and the servlet downloads are routed through one private
 * overload that writes the response.
 */
package org.aj.distribute.file.client;

import io.minio.DownloadObjectArgs;
import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.MinioClient;
import io.minio.ObjectWriteArgs;
import io.minio.ObjectWriteResponse;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectsArgs;
import io.minio.Result;
import io.minio.UploadObjectArgs;
import io.minio.http.HttpUtils;
import io.minio.messages.DeleteError;
import io.minio.messages.DeleteObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.aj.distribute.file.config.HttpClientConfig;
import org.apache.commons.lang3.StringUtils;

/**
 * 分布式文件存储客户端
 *
 */
public class DistributeFileClient {
    /**
     * Five minutes in milliseconds (300000). It is used for the connect, write and read timeouts
     * when no HttpClientConfig is given.
     */
    protected static final long DEFAULT_CONNECTION_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
    /**
     * Shared by the MinIO client and getResponse, so the timeouts chosen in the constructor apply
     * to both kinds of download.
     */
    private OkHttpClient httpClient;
    private MinioClient minioClient;
    /**
     * Default bucket for every call that does not take or derive a bucket name; the constructor
     * replaces it when defaultRoot is not blank.
     */
    private String bucketName = "aj-test";
    private String urlRoot;

    public String getBucketName() {
        return bucketName;
    }

    public String getUrlRoot() {
        return urlRoot;
    }

    public void setUrlRoot(String urlRoot) {
        this.urlRoot = urlRoot;
    }

    /**
     * A blank or null defaultRoot keeps "aj-test". A null httpClientConfig gives all three
     * timeouts the five-minute default, otherwise the config's three values are passed through in
     * connect, write, read order.
     */
    public DistributeFileClient(String hostname, boolean enableSSL, int port, String username, String password, String defaultRoot, HttpClientConfig httpClientConfig) {
        if (StringUtils.isNotBlank(defaultRoot)) {
            this.bucketName = defaultRoot;
        }
        if (null != httpClientConfig) {
            this.httpClient = HttpUtils.newDefaultHttpClient(httpClientConfig.getConnectTimeOut(), httpClientConfig.getWriteTimeOut(), httpClientConfig.getReadTimeOut());
        } else {
            this.httpClient = HttpUtils.newDefaultHttpClient(DEFAULT_CONNECTION_TIMEOUT,
                    DEFAULT_CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
        }

        // The endpoint is built from the host, port and SSL flag. Passing our own httpClient makes
        // MinIO use the timeouts set above rather than its own defaults.
        this.minioClient = MinioClient.builder().endpoint(hostname, port, enableSSL).credentials(username, password)
                .httpClient(httpClient).build();
    }

    public MinioClient getMinioClient() {
        return this.minioClient;
    }

    /**
     * 上传文件
     *
     * @param sourceFile   上传文件路径
     * @param destFilePath 目标文件路径，起始位置不能以/开头  eg:123.jpg  获取 123/456.jpg
     */
    public ObjectWriteResponse uploadFile(String sourceFile, String destFilePath) throws Exception {
        return uploadFile(sourceFile, destFilePath, null);
    }

    /**
     * 上传文件
     *
     * @param sourceFile   上传文件路径
     * @param destFilePath 目标文件路径，起始位置不能以/开头  eg:123.jpg  获取 123/456.jpg
     */
    public ObjectWriteResponse uploadFile(String sourceFile, String destFilePath, String contentType) throws Exception {
        // Only the source path is checked for blankness here; whether the file exists is left to
        // the MinIO upload call.
        if (StringUtils.isBlank(sourceFile)) {
            throw new IllegalArgumentException(" sourceFile must be a non-empty string.");
        }
        validateDestPath(destFilePath);
        UploadObjectArgs.Builder builder = UploadObjectArgs.builder().bucket(bucketName).object(destFilePath).filename(sourceFile);
        if (StringUtils.isNotBlank(contentType)) {
            builder.contentType(contentType);
        }
        return minioClient.uploadObject(builder.build());
    }

    /**
     * 上传文件
     *
     * @param inputSource  上传流
     * @param destFilePath 目标文件路径，起始位置不能以/开头  eg:123.jpg  获取 123/456.jpg
     * @param contentType  类型
     * @throws Exception
     */
    public ObjectWriteResponse uploadFile(InputStream inputSource, String destFilePath, String contentType) throws Exception {
        if (null == inputSource) {
            throw new IllegalArgumentException("inputSource must be a non-empty string.");
        }
        validateDestPath(destFilePath);
        // available() may report only the bytes buffered so far, so the size is left unknown (-1)
        // and the client reads the stream to its end in parts of the minimum multipart size.
        PutObjectArgs.Builder builder = PutObjectArgs.builder().bucket(bucketName).object(destFilePath).stream(inputSource, -1, ObjectWriteArgs.MIN_MULTIPART_SIZE);
        if (StringUtils.isNotBlank(contentType)) {
            builder.contentType(contentType);
        }
        return minioClient.putObject(builder.build());
    }

    /**
     * <p>Description: 上传公共文件</p>
     *
     * @param bytes        文件字节数组
     * @param destFilePath 上传之后的路径,起始位置不能以/开头
     * @param contentType  数据类型
     */
    public ObjectWriteResponse uploadFile(byte[] bytes, String destFilePath, String contentType) throws Exception {
        // Empty arrays are rejected as well as null, so a zero-byte object cannot be uploaded
        // through this overload.
        if (null == bytes || bytes.length == 0) {
            throw new IllegalArgumentException("bytes or destFilePath must be a non-empty string. and bytes is not empty");
        }
        validateDestPath(destFilePath);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        // For a ByteArrayInputStream, available() equals the full array length, so the exact size
        // is known up front (10 bytes gives size 10). A part size of -1 leaves the part size to
        // the client.
        PutObjectArgs.Builder builder = PutObjectArgs.builder().bucket(bucketName).object(destFilePath).stream(bis, bis.available(), -1);
        if (StringUtils.isNotBlank(contentType)) {
            builder.contentType(contentType);
        }
        return minioClient.putObject(builder.build());
    }

    /**
     * 下载公共文件
     *
     * @param url          文件http路径
     * @param destFilePath 保存文件路径
     * @throws Exception
     */
    public void downloadPublicFile(String url, String destFilePath) throws Exception {
        if (StringUtils.isBlank(url)) {
            throw new IllegalArgumentException("url must not null");
        }
        // The parent directory is created before the stream is opened, so a target such as
        // out/a/b.jpg works when out/a does not exist yet.
        File file = new File(destFilePath);
        File parentFile = file.getAbsoluteFile().getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            // The URL is fetched with a plain GET on the shared client, not through MinIO, so no
            // credentials are sent. A non-success status throws before the local file is created
            // or truncated.
            inputStream = getResponse(url).body().byteStream();
            fos = new FileOutputStream(file);
            byte[] b = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1, so the whole body is never held in
            // memory.
            while ((len = inputStream.read(b)) != -1) {
                fos.write(b, 0, len);
            }
        } finally {
            // The output file is closed before the network stream, and each close runs even if the
            // copy failed. Closing the body stream also releases the HTTP connection.
            if (null != fos) {
                fos.close();
            }
            if (null != inputStream) {
                inputStream.close();
            }
        }
    }

    /**
     * 下载公共文件
     *
     * @param url 文件http路径
     * @throws Exception
     */
    public InputStream downloadPublicFile(String url) throws Exception {
        if (StringUtils.isBlank(url)) {
            throw new IllegalArgumentException("url must not null");
        }
        // The caller owns the returned stream and must close it; until then the underlying HTTP
        // connection stays in use.
        return getResponse(url).body().byteStream();
    }

    /**
     * <p>Description: 下载公共文件</p>
     *
     * @param url 文件http路径
     */
    public byte[] downloadPublicFileToByte(String url) throws Exception {
        if (StringUtils.isBlank(url)) {
            throw new IllegalArgumentException("url must not null");
        }
        // bytes() reads the entire body into memory and closes it, so this suits small files only.
        return getResponse(url).body().bytes();
    }

    /**
     * Shared by the three public-URL downloads. On success the open Response is returned and the
     * caller is responsible for closing its body.
     */
    private Response getResponse(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        Response response = httpClient.newCall(request).execute();
        // An error status such as 404 is a failed download, not a body to hand on as the file.
        if (!response.isSuccessful()) {
            // The response is closed before throwing, because no caller receives it to close it
            // later.
            response.close();
            throw new IOException("download failed with HTTP status " + response.code());
        }
        return response;
    }

    /**
     * 下载文件
     *
     * @param sourceFilePath 文件被保存的路径/名称
     * @param destFilePath   下载存放的文件路径/名称
     * @throws Exception
     */
    public void downloadFile(String sourceFilePath, String destFilePath) throws Exception {
        // The local destination is checked first, then the object path. The local parent
        // directories are created before MinIO writes the file.
        if (StringUtils.isBlank(destFilePath)) {
            throw new IllegalArgumentException(" destFilePath must be a non-empty string");
        }
        validateDestPath(sourceFilePath);
        File file = new File(destFilePath);
        File parentFile = file.getAbsoluteFile().getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        minioClient.downloadObject(DownloadObjectArgs.builder().bucket(bucketName)
                .object(sourceFilePath).filename(destFilePath).build());
    }

    /**
     * 下载文件
     *
     * @param sourceFilePath 文件被保存的路径/名称
     */
    public GetObjectResponse downloadFile(String sourceFilePath) throws Exception {
        validateDestPath(sourceFilePath);
        // The returned response is an open stream over the object body and must be closed by the
        // caller.
        return minioClient.getObject(GetObjectArgs.builder().bucket(bucketName)
                .object(sourceFilePath).build());
    }

    /**
     * 下载文件,是否包含bucket
     *
     * @param sourceFilePath 文件被保存的路径/名称
     * @param destFilePath   下载存放的文件路径/名称
     * @param startWithBucket sourceFilePath是否包含bucket
     * @throws Exception
     */
    public void downloadFile(String sourceFilePath, String destFilePath, boolean startWithBucket) throws Exception {
        validateDestPath(sourceFilePath);
        String customBucketName = bucketName;
        if (startWithBucket) {
            // The text before the first "/" becomes the bucket and the rest becomes the object
            // path: "docs/a/b.pdf" gives bucket "docs" and object "a/b.pdf". A path with no "/"
            // makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
            customBucketName = sourceFilePath.substring(0, sourceFilePath.indexOf("/"));
            // The bucket name is a prefix, so indexOf finds it at 0 and the +1 skips the
            // separating slash.
            sourceFilePath = sourceFilePath.substring(sourceFilePath.indexOf(customBucketName) + customBucketName.length() + 1);
        }
        if (StringUtils.isBlank(destFilePath)) {
            throw new IllegalArgumentException(" destFilePath must be a non-empty string");
        }
        File file = new File(destFilePath);
        File parentFile = file.getAbsoluteFile().getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        minioClient.downloadObject(DownloadObjectArgs.builder().bucket(customBucketName)
                .object(sourceFilePath).filename(destFilePath).build());
    }


    /**
     * 下载文件
     *
     * @param sourceFilePath 文件被保存的路径/名称,是否包含bucket
     * @param startWithBucket sourceFilePath是否包含bucket
     */
    public GetObjectResponse downloadFile(String sourceFilePath, boolean startWithBucket) throws Exception {
        // Same bucket split as the file-target overload. The caller must close the returned
        // stream.
        validateDestPath(sourceFilePath);
        String customBucketName = bucketName;
        if (startWithBucket) {
            customBucketName = sourceFilePath.substring(0, sourceFilePath.indexOf("/"));
            sourceFilePath = sourceFilePath.substring(sourceFilePath.indexOf(customBucketName) + customBucketName.length() + 1);
        }
        return minioClient.getObject(GetObjectArgs.builder().bucket(customBucketName)
                .object(sourceFilePath).build());
    }

    /**
     * @param sourceFilePath 源路径/名称
     * @param response       http输出流
     * @param userAgent      浏览器类型
     * @param contentType    文件类型
     */
    public void downloadFile(String sourceFilePath, HttpServletResponse response, String userAgent, String contentType) throws Exception {
        validateDestPath(sourceFilePath);
        // Passing the String field selects the private overload that takes a bucket name, not the
        // boolean one.
        downloadFile(sourceFilePath, response, userAgent, contentType, bucketName);
    }

    /**
     * @param sourceFilePath     源路径/名称
     * @param response           http输出流
     * @param userAgent          浏览器类型
     * @param contentType        文件类型
     * @param startWithBucket    sourceFilePath是否包含bucket
     */
    public void downloadFile(String sourceFilePath, HttpServletResponse response, String userAgent, String contentType, boolean startWithBucket) throws Exception {
        validateDestPath(sourceFilePath);
        String customBucketName = bucketName;
        if (startWithBucket) {
            customBucketName = sourceFilePath.substring(0, sourceFilePath.indexOf("/"));
            sourceFilePath = sourceFilePath.substring(sourceFilePath.indexOf(customBucketName) + customBucketName.length() + 1);
        }
        // The stripped object path is passed on, so the download filename is taken from the last
        // segment after the bucket is removed.
        downloadFile(sourceFilePath, response, userAgent, contentType, customBucketName);
    }

    /**
     * @param sourceFilePath 源路径/名称
     * @param response       http输出流
     * @param userAgent      浏览器类型
     * @param contentType    文件类型
     */
    private void downloadFile(String sourceFilePath, HttpServletResponse response, String userAgent, String contentType, String customBucketName) throws Exception {
        // The download name is the last path segment: "a/b/report.pdf" becomes "report.pdf", and a
        // path with no "/" is used whole.
        String fileName = sourceFilePath.substring(sourceFilePath.lastIndexOf('/') + 1);
        // A blank user agent or one containing "msie" gets a URL-encoded name, where "a b.txt"
        // becomes "a+b.txt". Other agents get the UTF-8 bytes reinterpreted as ISO-8859-1
        // characters, so the header carries the raw UTF-8 bytes.
        if (StringUtils.isBlank(userAgent) || userAgent.toLowerCase().contains("msie")) {
            fileName = URLEncoder.encode(fileName, "utf-8");
        } else {
            fileName = new String(fileName.getBytes("utf-8"), "iso-8859-1");
        }
        // Headers are set before getOutputStream and before any body bytes are written, because
        // they cannot change once the response is committed.
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        response.setContentType(contentType);
        // Try-with-resources closes both the object stream and the servlet stream, even when the
        // copy fails partway.
        try (ServletOutputStream sos = response.getOutputStream();
             InputStream inputStream = minioClient.getObject(GetObjectArgs.builder().bucket(customBucketName)
                     .object(sourceFilePath).build())) {
            byte[] b = new byte[8192];
            int len;
            while ((len = inputStream.read(b)) != -1) {
                sos.write(b, 0, len);
            }
        }
    }

    /**
     * [删除文件]<br/>
     *
     * @param destFilePathList 目标文件路径列表
     * @throws Exception
     */
    public List<DeleteError> delFiles(List<String> destFilePathList) throws Exception {
        return delFiles(destFilePathList, bucketName);
    }

    /**
     * <p>Description: 删除文件</p>
     *
     * @param destFilePath 目标文件路径，起始位置不能以/开头
     */
    public DeleteError delFile(String destFilePath) throws Exception {
        validateDestPath(destFilePath);
        return delFile(destFilePath, bucketName);
    }

    /**
     * <p>Description:删除文件</p>
     * 是否包含bucket
     *
     * @param destFilePath    目标文件路径，起始位置不能以/开头
     * @param startWithBucket destFilePath是否包含bucket
     */
    public DeleteError delFile(String destFilePath, boolean startWithBucket) throws Exception {
        validateDestPath(destFilePath);
        String customBucketName = bucketName;
        if (startWithBucket) {
            customBucketName = destFilePath.substring(0, destFilePath.indexOf("/"));
            destFilePath = destFilePath.substring(destFilePath.indexOf(customBucketName) + customBucketName.length() + 1);
        }
        return delFile(destFilePath, customBucketName);
    }

    /**
     * <p>Description: 删除公共文件</p>
     *
     * @param destFilePath 目标文件路径，起始位置不能以/开头
     */
    private DeleteError delFile(String destFilePath, String customBucketName) throws Exception {
        // Delegates to the batch delete with a one-element list. The method returns null when no
        // error was reported, otherwise the single DeleteError.
        List<String> desFileList = new ArrayList<>(1);
        desFileList.add(destFilePath);
        List<DeleteError> listResponseResult = delFiles(desFileList, customBucketName);
        if (listResponseResult.isEmpty()) {
            return null;
        } else {
            return listResponseResult.get(0);
        }
    }


    /**
     * <p>Description: 删除文件</p>
     *
     * @param destFilePathList 目标文件路径，起始位置不能以/开头
     */
    public List<DeleteError> delFiles(List<String> destFilePathList, String bucketName) throws Exception {
        // An empty list is rejected before any request is made. Every path is validated before
        // removal starts, so one bad path aborts the whole batch and nothing is deleted.
        if (destFilePathList.isEmpty()) {
            throw new IllegalArgumentException("destFilePathList must be a non-empty string List.");
        }
        List<DeleteObject> objects = new LinkedList<>();
        for (String destFilePath : destFilePathList) {
            validateDestPath(destFilePath);
            objects.add(new DeleteObject(destFilePath));
        }
        // In MinIO, removeObjects is lazy: the deletions are only sent as the returned results are
        // iterated, so the loop below is what actually performs them.
        Iterable<Result<DeleteError>> results = minioClient.removeObjects(
                RemoveObjectsArgs.builder().bucket(bucketName).objects(objects).build());
        List<DeleteError> resList = new ArrayList<>();
        // Each result holds only a per-object error, so an empty list means every object was
        // removed. result.get() throws if the request itself failed.
        for (Result<DeleteError> result : results) {
            resList.add(result.get());
        }
        return resList;
    }

    /**
     * Used for both upload targets and stored object paths; "a/b.jpg" passes, while "/a/b.jpg" and
     * blank strings throw IllegalArgumentException.
     */
    protected void validateDestPath(String destPath) {
        if (StringUtils.isBlank(destPath)) {
            throw new IllegalArgumentException("destPath must not non-empty string.");
        }
        if (destPath.startsWith("/")) {
            throw new IllegalArgumentException("destPath must not start with /");
        }
    }


}
