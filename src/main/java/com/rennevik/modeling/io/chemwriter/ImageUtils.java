package com.rennevik.modeling.io.chemwriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

/**
 * Static helpers for turning rendered images into text; holds no state.
 */
public class ImageUtils {

	/**
	 * Converts a BufferedImage to a base 64 string.
	 * <p>
	 * The base64 string will be padded by default.
	 * 
	 * @param image
	 *            the image to convert
	 * @return the string conversion
	 * @throws IllegalArgumentException
	 *             if the image is null or could not be converted
	 */
	public static String convertToBase64(BufferedImage image) throws IllegalArgumentException {
		if (image == null) {
			throw new IllegalArgumentException("Image was null");
		}
		// Encoding is always PNG, so the result is a padded base64 PNG with no data-URI prefix.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", baos);
			return Base64.encodeBase64String(baos.toByteArray());
		} catch (IOException e1) {
			// The IOException cause is dropped; callers only see the fixed message.
			throw new IllegalArgumentException("Could not convert BufferedImage to Base64 String");
		}

	}
}
