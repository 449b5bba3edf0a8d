/*
 * Makes one round trip against a running server using the given host, port and credentials. It
 * makes sure the bucket exists, then calls uploadFile, downloadFile and delFile on the same key in
 * that order and prints each outcome. The bucket argument is also the client's default root, so
 * the short overloads need no bucket in the path.
 */
package org.aj.distribute.file.example;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.messages.DeleteError;

import java.io.File;

import org.aj.distribute.file.client.DistributeFileClient;
import org.aj.distribute.file.config.HttpClientConfig;

/**
 * Uploads a local file, downloads it back beside itself as NAME.copy, then deletes the object.
 * Arguments: host port user password bucket file
 */
public class DistributeFileExample {
    public static void main(String[] args) throws Exception {
        // Exactly six arguments are required; otherwise the program exits with status 2 before any
        // connection.
        if (args.length != 6) {
            System.err.println("usage: host port user password bucket file");
            System.exit(2);
        }
        String bucket = args[4];
        DistributeFileClient client = new DistributeFileClient(args[0], false, Integer.parseInt(args[1]), args[2], args[3], bucket, new HttpClientConfig());
        MinioClient minioClient = client.getMinioClient();
        // The calls below need the bucket to exist, so it is created here when missing.
        if (!minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) {
            minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
        }
        // The file's base name becomes the object key; it has no leading slash, which the client
        // would refuse.
        String object = new File(args[5]).getName();
        System.out.println("uploaded " + bucket + "/" + object + ", etag " + client.uploadFile(args[5], object).etag());
        File copy = new File(args[5] + ".copy");
        client.downloadFile(object, copy.getPath());
        System.out.println("read back " + copy.length() + " bytes into " + copy.getPath());
        // A null DeleteError means the object was deleted.
        DeleteError error = client.delFile(object);
        System.out.println("deleted: " + (null == error ? "ok" : error.code() + " " + error.message()));
    }
}
