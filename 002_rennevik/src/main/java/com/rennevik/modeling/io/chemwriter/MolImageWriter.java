package com.rennevik.modeling.io.chemwriter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which paints molecular structures to files. The filenames are numbered based on a counter (starting at 0). If the outputDirectory has not been set, then the
 * current dir is used.
 *
 */
public class MolImageWriter {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(MolImageWriter.class);

	/** Base name used for images. Default: image-0,1,2,3 */
	private String baseName = "image";

	/**
	 * Advances on every depiction, including ones named by title, so numbered file names can skip
	 * values.
	 */
	private int imageCounter = 0;

	/** The output directory for depicted images. */
	private File outputDirectory;

	private MolImageDepictor depictor;

	/**
	 * Gets the molecule image depictor.
	 *
	 * @return the image depictor
	 */
	public MolImageDepictor getDepictor() {
		return depictor;
	}

	/**
	 * Sets the molecule image depictor.
	 *
	 * @param depictor the new depictor
	 */
	public void setDepictor(MolImageDepictor depictor) {
		this.depictor = depictor;
	}

	/**
	 * Instantiates a new MolImageWriter with the given depictor and sets the output directory for images.
	 *
	 * @param depictor the depictor used to draw the images
	 * @param outputDirectory the output directory
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public MolImageWriter(MolImageDepictor depictor, File outputDirectory) throws IOException {
		this.depictor = depictor;

		// first the null value for the file
		if ((outputDirectory == null) || outputDirectory.equals(new File("")) || (outputDirectory.getParentFile() == null && outputDirectory.getName().equals("."))) {
			this.outputDirectory = null;
			logger.debug("Image output directory is the current directory with base name '" + baseName + "'");
			return;
		} else if (outputDirectory.exists() && outputDirectory.isDirectory()) {
			this.outputDirectory = outputDirectory;
			logger.debug("Image output directory is '" + this.outputDirectory + "' with base name '" + baseName + "'");
			return;
		} else if (outputDirectory.getName().contains(".")) {
			// This happens if a user has explicitly given a filename.
			// The function can then be used depict to specific files in the output folder.
			logger.debug("User has set a specific file name: " + outputDirectory.getName());

			// A path that is not an existing directory and whose name contains a dot is taken as a
			// file name: "out/mol.png" gives base name "mol" and directory "out".
			baseName = outputDirectory.getName().substring(0, outputDirectory.getName().lastIndexOf('.'));

			if (outputDirectory.getParentFile() != null && !outputDirectory.getParentFile().exists()) {
				try {
					FileUtils.forceMkdir(outputDirectory.getParentFile());
				} catch (IOException e) {
					logger.debug("Could not create the parent directories for image-folder", e);
					throw e;
				}
			}

			// The parent is null for a bare name such as "mol.png", which again means the current
			// directory.
			this.outputDirectory = outputDirectory.getParentFile();

		} else {
			logger.debug("User has not given a file name");
			try {
				FileUtils.forceMkdir(outputDirectory);
				this.outputDirectory = new File(outputDirectory.getAbsolutePath());

			} catch (IOException ex) {
				logger.debug("Could not create the image folder", ex);
				throw ex;
			}
		}
		logger.debug("Image ouput directory is '" + this.outputDirectory + "' with base name '" + baseName + "'");
	}

	/**
	 * Depicts a molecule to an image file. If a another image with the same name already exists, this one will be overwritten.
	 *
	 * @param molecule the molecule
	 * @param atomValues       the values
	 * @throws IllegalArgumentException the illegal argument exception
	 * @throws IOException              Signals that an I/O exception has occurred.
	 */
	public void depictMolecule(IAtomContainer molecule, Map<? extends Object, ? extends Number> atomValues) throws IOException {

		// If the output directory is null the current directory is used
		int counter = imageCounter;
		imageCounter++;

		
		File f = null;
		// A title-based name can hold path segments such as "../x", so the resolved file is
		// checked against the output directory before writing.
		if (molecule.getProperty("cdk:Title") != null) {			
			f = new File(outputDirectory,baseName+"-"+(String) molecule.getProperty("cdk:Title")+".png");			
			if (!isInsideOutputDirectory(f)) {
				throw new IOException("Image file for molecule title '" + molecule.getProperty("cdk:Title") + "' is not within the output directory");
			}
		} else {
			f = new File(outputDirectory,baseName+"-"+counter+".png");
		}
		
		depictor.depictMolecule2File(molecule, atomValues, f);
	}

	private boolean isInsideOutputDirectory(File f) throws IOException {
		File base = (outputDirectory != null ? outputDirectory : new File("")).getCanonicalFile();
		// Canonical paths are compared by path components, so resolved symlinks and "..", and a
		// sibling like "outX" next to "out", do not count as inside.
		return f.getCanonicalFile().toPath().startsWith(base.toPath());
	}
}
