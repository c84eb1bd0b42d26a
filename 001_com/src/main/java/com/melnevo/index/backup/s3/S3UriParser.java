package com.melnevo.index.backup.s3;

import com.google.common.base.MoreObjects;

import java.net.URI;
import java.util.Objects;

/** Utility class for parsing S3 URIs. */
/* package */ class S3UriParser {

	/**
	 * Parses the given URI and extracts the endpoint, the access key, secret key, the
	 * bucket and
	 * the key. URIs look like this:
	 * <code>s3+http://{access-key}:{secret-key}@{host}/{bucket}/{key}</code>
	 */
	/* package */ static ParsedUri parseUri(URI uri) {
		String endpoint = parseEndpoint(uri);

		String userInfo = uri.getUserInfo();
		String accessKey = null;
		String secretKey = null;
		if (userInfo != null) {
			int indexOfColon = userInfo.indexOf(':');
			// User info without a colon makes indexOf return -1, so substring throws; credentials
			// must be given as key:secret.
			accessKey = userInfo.substring(0, indexOfColon);
			secretKey = userInfo.substring(indexOfColon + 1);
		}

		// The path must contain at least bucket/key; a path without a second slash makes the
		// bucket substring throw.
		String path = uri.getPath().substring(1); // path starts with leading '/', which
		// we drop
		int indexOfSlash = path.indexOf('/');
		String bucket = path.substring(0, indexOfSlash);
		// Everything after the first slash is the key, so keys may contain further slashes.
		String key = path.substring(indexOfSlash + 1);

		return new ParsedUri(endpoint, accessKey, secretKey, bucket, key);
	}

	/** Returns the full endpoint including HTTP scheme as an URL string. */
	private static String parseEndpoint(URI uri) {
		String scheme = mapScheme(uri);
		StringBuilder endpoint = new StringBuilder();
		endpoint.append(scheme).append("://");

		endpoint.append(uri.getHost());
		// URI reports -1 when no port is given; the endpoint then carries no port and the scheme
		// default applies.
		if (uri.getPort() >= 0) {
			endpoint.append(':').append(uri.getPort());
		}

		return endpoint.toString();
	}

	/**
	 * Maps the two custom schemes marking HTTP or HTTPS endpoints to the plain HTTP
	 * or HTTPS scheme. Throws on unknown schemes.
	 */
	private static String mapScheme(URI uri) {
		if (uri.getScheme() == null) {
			throw new IllegalArgumentException("Null URI scheme");
		}
		switch (uri.getScheme()) {
		case "s3+http":
			return "http";
		case "s3+https":
			return "https";
		default:
			throw new IllegalArgumentException("Unsupported URI scheme: " + uri.getScheme());
		}
	}

	/**
	 * A parsed uri with an optional access key and secret key.
	 */
	/* package */ static class ParsedUri {

		private final String endpoint;
		private final String accessKey;
		private final String secretKey;
		private final String bucket;
		private final String key;

		/** Constructor. */
		/* package */ ParsedUri(String endpoint, String accessKey, String secretKey, String bucket,
				String key) {
			// Access key and secret key may be null, while endpoint, bucket and key are required.
			this.endpoint = Objects.requireNonNull(endpoint);
			this.accessKey = accessKey;
			this.secretKey = secretKey;
			this.bucket = Objects.requireNonNull(bucket);
			this.key = Objects.requireNonNull(key);
		}

		/** Constructor without access key and secret key. */
		public ParsedUri(String endpoint, String bucket, String key) {
			this(endpoint, null, null, bucket, key);
		}

		/** {@link #endpoint} */
		public String getEndpoint() {
			return endpoint;
		}

		/** {@link #accessKey} */
		public String getAccessKey() {
			return accessKey;
		}

		/** {@link #secretKey} */
		public String getSecretKey() {
			return secretKey;
		}

		/** {@link #bucket} */
		public String getBucket() {
			return bucket;
		}

		/** {@link #key} */
		public String getKey() {
			return key;
		}

		/**
		 * Generated hashcode method.
		 */
		@Override
		public final int hashCode() {
			return Objects.hash(endpoint, accessKey, secretKey, bucket, key);
		}

		/**
		 * Generated equals method.
		 */
		@Override
		public final boolean equals(Object other) {
			if (this == other)
				return true;

			if (other == null)
				return false;

			if (!(other instanceof ParsedUri))
				return false;

			ParsedUri that = (ParsedUri) other;
			return Objects.equals(endpoint, that.endpoint) && Objects.equals(accessKey, that.accessKey)
					&& Objects.equals(secretKey, that.secretKey) && Objects.equals(bucket, that.bucket)
					&& Objects.equals(key, that.key);
		}

		/** Debug printout */
		@Override
		public String toString() {
			// Null access and secret keys are left out of the output.
			return MoreObjects.toStringHelper(this)
					.add("endpoint", endpoint)
					.add("accessKey", accessKey)
					.add("secretKey", secretKey)
					.add("bucket", bucket)
					.add("key", key)
					.omitNullValues()
					.toString();
		}
	}
}
