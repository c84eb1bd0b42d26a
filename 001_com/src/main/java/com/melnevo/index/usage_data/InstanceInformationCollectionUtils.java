package com.melnevo.index.usage_data;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Helpers for the information about this instance that is sent to us (usage data, monitoring). */
public class InstanceInformationCollectionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The value of the check sum field in the JSON before the check sum is inserted. */
	public static final String CHECK_SUM_PLACEHOLDER = "##CHECKSUM-PLACEHOLDER##";

	/**
	 * Replaces the check sum placeholder in the JSON with the SHA-256 (hex) of the JSON as it is with the
	 * placeholder, so that the receiver can recompute it.
	 */
	public static String insertCheckSum(String json) {
		// The hash is taken over the JSON still holding the placeholder, so a receiver puts the
		// placeholder back to verify it. Every occurrence is replaced; JSON without the
		// placeholder comes back unchanged.
		return json.replace(CHECK_SUM_PLACEHOLDER, DigestUtils.sha256Hex(json.getBytes(StandardCharsets.UTF_8)));
	}

	/** Posts the JSON to the URL. A failure is logged, not thrown: the data is sent again on the next run. */
	public static void sendJsonData(String json, String description, String targetUrl) {
		// The whole exchange, including sending the body, may take at most one minute.
		HttpRequest request = HttpRequest.newBuilder(URI.create(targetUrl)).timeout(Duration.ofMinutes(1))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		try {
			// A new client per call; connecting may take at most 30 seconds.
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()
					.send(request, HttpResponse.BodyHandlers.ofString());
			// Redirects count as failures too, as the default client does not follow them.
			if (response.statusCode() >= 300) {
				LOGGER.error("Sending " + description + " to " + targetUrl + " failed with status "
						+ response.statusCode() + ": " + response.body());
			}
		} catch (IOException | IllegalArgumentException e) {
			LOGGER.error("Sending " + description + " to " + targetUrl + " failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see the interruption.
			Thread.currentThread().interrupt();
			LOGGER.error("Sending " + description + " to " + targetUrl + " was interrupted.", e);
		}
	}
}
