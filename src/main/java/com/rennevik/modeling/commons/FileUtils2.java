package com.rennevik.modeling.commons;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Paths, URIs and streams given on the command line or to the API: argument files, local files
 * and remote resources ({@code http(s)}, {@code jar}, ...).
 */
public class FileUtils2 {

	private FileUtils2() {}

	private static File expandHome(String path) {
		// Only "~" alone or a leading "~/" is expanded. "~user" and other forms stay as given.
		if (path.equals("~") || path.startsWith("~/"))
			path = System.getProperty("user.home") + path.substring(1);
		return new File(path);
	}

	/**
	 * Resolves the path of an argument file (the part after {@code @})
	 * @return the absolute path of the file
	 * @throws IllegalArgumentException if the file cannot be read
	 */
	public static String readArgumentFile(String path) throws IllegalArgumentException {
		if (path == null || path.trim().isEmpty())
			throw new IllegalArgumentException("Empty argument file given after '@'");
		// Trimmed first, so spaces around the path are ignored.
		File f = expandHome(path.trim());
		if (!f.isFile() || !f.canRead())
			throw new IllegalArgumentException("Could not read argument file: " + path);
		return f.getAbsolutePath();
	}

	/**
	 * A path or URI as a URI; plain paths become file URIs
	 * @throws IllegalArgumentException if the text is empty
	 * @throws IOException if the text is neither a valid URI nor a valid path
	 */
	public static URI toURI(String text) throws IllegalArgumentException, IOException {
		if (text == null || text.trim().isEmpty())
			throw new IllegalArgumentException("Empty path or URI");
		text = text.trim();
		// The scheme must have at least two characters. So "http:" or "jar:" text is parsed as a
		// URI, while a drive path like "C:\data" falls through to a plain path.
		if (text.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			try {
				return new URI(text);
			} catch (URISyntaxException e) {
				throw new IOException("Invalid URI: " + text, e);
			}
		}
		try {
			// Relative paths resolve against the working directory.
			return expandHome(text).getAbsoluteFile().toURI();
		} catch (RuntimeException e) {
			throw new IOException("Invalid path: " + text, e);
		}
	}

	public static boolean isLocalFile(URI uri) {
		// Case-insensitive. A URI without a scheme is not local.
		return uri != null && "file".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean canRead(URI uri) {
		if (uri == null)
			return false;
		if (isLocalFile(uri)) {
			File f = new File(uri);
			return f.isFile() && f.canRead();
		}
		// A remote resource is opened and closed only to see that it answers. Any failure counts
		// as unreadable.
		try (InputStream in = uri.toURL().openStream()) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isReadable(URI uri) {
		return canRead(uri);
	}

	public static InputStream open(URI uri) throws IOException {
		if (uri == null)
			throw new IOException("No file given");
		// buffered, so that readers can peek at the start of the data (format, compression, encryption)
		if (isLocalFile(uri))
			return new BufferedInputStream(new FileInputStream(new File(uri)));
		return new BufferedInputStream(uri.toURL().openStream());
	}

	public static InputStream getInputStream(URI uri) throws IOException {
		return open(uri);
	}

	/**
	 * The file of a URI: the local file itself, or a temporary copy of a remote resource
	 * (deleted when the program exits)
	 */
	public static File getFile(URI uri) throws IOException {
		if (isLocalFile(uri))
			return new File(uri);
		// deleteOnExit removes the copy only when the JVM exits normally.
		File tmp = File.createTempFile("cpsign", ".tmp");
		tmp.deleteOnExit();
		try (InputStream in = open(uri)) {
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return tmp;
	}

	/**
	 * Creates the file (and its parent directories) that output should be written to
	 * @throws IOException if it cannot be created or written
	 */
	public static File openOutput(String path) throws IOException {
		// The path must not be null. An existing file is kept as it is, not truncated.
		File f = expandHome(path.trim()).getAbsoluteFile();
		if (f.isDirectory())
			throw new IOException("Output is a directory: " + f);
		File parent = f.getParentFile();
		// Missing parent directories are created first.
		if (parent != null && !parent.exists() && !parent.mkdirs())
			throw new IOException("Could not create directory: " + parent);
		if (!f.exists() && !f.createNewFile())
			throw new IOException("Could not create file: " + f);
		if (!f.canWrite())
			throw new IOException("Cannot write to file: " + f);
		return f;
	}
}
