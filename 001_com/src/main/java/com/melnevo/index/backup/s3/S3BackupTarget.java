/*
 * Stores a backup as one object in an S3-compatible bucket, with the endpoint, optional keys,
 * bucket and object key taken from the URI. Writing streams the data as a multipart upload: a 5
 * MiB buffer sends each full chunk as one part, and closing the returned stream sends the rest and
 * completes the upload. Reading downloads the object into a temporary file for the base class.
 * Listing and deleting older backups work on the object keys that share the location's identifier
 * prefix.
 */
package com.melnevo.index.backup.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A backup writing a ZIP to a given S3 URI. */
public class S3BackupTarget extends ReadCachedBackupTargetBase {

	private final AmazonS3Client client;

	private final String bucket;

	private final String key;

	/** Constructor. */
	public S3BackupTarget(URI uri,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		// The parser throws IllegalArgumentException for any scheme other than s3+http or
		// s3+https.
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(uri);

		// Credentials are resolved before the client is built. The endpoint string carries the
		// mapped http/https scheme and any explicit port.
		client = new AmazonS3Client(
				createCredentials(parsedUri, externalCredentialsIndex))
						.withEndpoint(parsedUri.getEndpoint());
		// With path-style access the bucket is sent as the first path segment of the endpoint URL
		// rather than as part of the host name.
		client.setS3ClientOptions(
				S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());

		bucket = parsedUri.getBucket();
		key = parsedUri.getKey();
	}

	/**
	 * Creates the credentials, with precedence first to any credentials provided in
	 * the URI, second to any credentials provided by the external credentials index
	 * and lastly to anonymous credentials.
	 */
	private static AWSCredentials createCredentials(S3UriParser.ParsedUri parsedUri,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {

		// URI credentials are used only when both parts are present; otherwise lookup falls
		// through to the index.
		if (parsedUri.getAccessKey() != null && parsedUri.getSecretKey() != null) {
			return new BasicAWSCredentials(parsedUri.getAccessKey(), parsedUri.getSecretKey());
		}

		if (externalCredentialsIndex != null) {
			ExternalCredentials externalCredentials = externalCredentialsIndex
					.getExternalCredentials(parsedUri.getEndpoint());
			if (externalCredentials != null && parsedUri.getEndpoint().equals(externalCredentials.uri)) {
				return new BasicAWSCredentials(externalCredentials.username, externalCredentials.password);
			}
		}

		// Requests go unsigned when neither the URI nor the index provides credentials.
		return new AnonymousAWSCredentials();
	}

	/** {@inheritDoc} */
	@Override
	public OutputStream getOutputStream() throws IOException {
		// The constructor already starts the upload on the server, so a failure to initiate
		// surfaces here as an IOException before any stream is returned.
		S3MultiPartOutputStream s3MultiPartStream = new S3MultiPartOutputStream();
		// BufferedOutputStream passes its data on only when its 5 MiB (5,242,880-byte) buffer
		// fills or is flushed. For example, 12 MiB written in small pieces becomes parts of 5, 5
		// and 2 MiB.
		return new FilterOutputStream(new BufferedOutputStream(s3MultiPartStream, 5 * 1024 * 1024)) {
			@Override
			public void flush() {
				// We need to prevent flushing, because each flush would upload a separate
				// part
			}

			@Override
			public void close() throws IOException {
				// The explicit flush sends the remaining buffered bytes as the final part. Closing
				// out afterwards reaches S3MultiPartOutputStream.close, which completes the upload
				// with all collected ETags.
				try (OutputStream ostream = out) {
					out.flush();
				}
			}
		};
	}

	/**
	 * {@link OutputStream} to write into a S3 bucket as a multi-part upload. Each
	 * written byte array is uploaded as a separate part.
	 */
	private final class S3MultiPartOutputStream extends OutputStream {

		/**
		 * This ID ties every part upload and the completion request to the same pending upload.
		 */
		private final String uploadId;

		/**
		 * ETags are added in upload order and must all be passed to the completion request.
		 */
		private final List<PartETag> eTags = new ArrayList<>();

		/**
		 * Part numbers are sent starting at 1 (S3 takes 1 to 10000) and rise by one per uploaded buffer.
		 */
		private int currentPart = 1;

		private S3MultiPartOutputStream() throws IOException {
			try {
				InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key)
						.withObjectMetadata(createObjectMetadata());
				InitiateMultipartUploadResult result = client.initiateMultipartUpload(request);
				uploadId = result.getUploadId();
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}

		/** Creates the metadata marking the uploaded object as ZIP. */
		private ObjectMetadata createObjectMetadata() {
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType("application/zip");
			return metadata;
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * We expect only {@link #write(byte[], int, int)} to be called, so this
		 * should never be called.
		 */
		@Override
		public void write(int b) {
			// BufferedOutputStream only calls the array variant, so single-byte writes are treated
			// as a broken assumption.
			CCSMAssert.fail("Expecting BufferedOutputStream to only call write(byte[], int, int)");
		}

		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			try {
				// The input stream wraps only the slice offset..offset+length, and the part size
				// matches that length.
				UploadPartRequest request = new UploadPartRequest().withBucketName(bucket).withKey(key)
						.withUploadId(uploadId)
						.withPartNumber(currentPart).withPartSize(length)
						.withInputStream(new ByteArrayInputStream(data, offset, length)).withLastPart(true);
				UploadPartResult result = client.uploadPart(request);
				eTags.add(result.getPartETag());
				// The number advances only after a successful upload. A failed part therefore
				// keeps its number, and no ETag is recorded for it.
				currentPart += 1;
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void close() throws IOException {
			try {
				// Completing makes the object visible under the key, assembled from the parts in
				// ETag order.
				CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(bucket, key, uploadId, eTags);
				client.completeMultipartUpload(request);
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupFile() {
		client.deleteObject(bucket, key);
	}

	/** {@inheritDoc} */
	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// Each object summary becomes a BackupInfo holding its key and its last-modified time in
		// epoch milliseconds. Only entries that the location info accepts as belonging to this
		// instance are kept.
		return client.listObjects(bucket, backupLocationInfo.getBackupIdentifierPrefix()).getObjectSummaries()
				.stream()
				.map(summary -> new BackupInfo(summary.getKey(), summary.getLastModified().getTime()))
				.filter(backupLocationInfo::isBackupsOfCurrentMelnevoInstance).collect(Collectors.toList());
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Backup identifiers here are the object keys produced by the listing, so they can be
		// deleted directly as keys.
		List<DeleteObjectsRequest.KeyVersion> backupKeysToDelete = CollectionUtils.map(backupInfos,
				backupInfo -> new DeleteObjectsRequest.KeyVersion(backupInfo.getBackupIdentifier()));
		client.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(backupKeysToDelete));
	}

	/** {@inheritDoc} */
	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// The object at the configured key is downloaded into the given file, and SDK failures are
		// rethrown as IOException.
		try {
			GetObjectRequest request = new GetObjectRequest(bucket, key);
			client.getObject(request, temporaryFile);
		} catch (AmazonClientException e) {
			throw new IOException(e);
		}
	}
}
