package com.rennevik.modeling.io.chemwriter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that writes depicted molecules to images. The images will be
 * depicted "as-is" in order of passing.
 * <p>
 * The images has filenames of {filebase}-recordnumber.png, or
 * {filebase}-title.png when the molecule has a title
 *
 */
public class MolImageWriter {
	private static final Logger LOG = LoggerFactory
			.getLogger(MolImageWriter.class);

	private MolImageDepictor depictor;
	/**
	 * Null means files are resolved against the current working directory.
	 */
	private File outputDirectory; // null = current directory
	// TODO: create helper method to create filenames...
	private String baseName = "image";
	/**
	 * Counts every depiction, including titled ones, so numbered filenames can skip values.
	 */
	private int imageCount = 0;

	public MolImageDepictor getDepictor() {
		return depictor;
	}

	public void setDepictor(MolImageDepictor depictor) {
		this.depictor = depictor;
	}

	/**
	 * 
	 * @param depictor
	 *            the depictor used to create the images
	 * @param imageFile
	 *            the output directory or output file. Default directory is the
	 *            current. Default filename is "image-[depictcount].png of the
	 *            depicted number.
	 * @throws IOException
	 *             if the output directories could not be created
	 */
	public MolImageWriter(MolImageDepictor depictor, File imageFile)
			throws IOException {
		super();
		this.depictor = depictor;
		// Null, an empty path, or a bare "." all mean the current directory with the default base
		// name.
		if (imageFile == null || imageFile.equals(new File("")) || (imageFile.getParentFile() == null && imageFile.getName().equals("."))) {
			this.outputDirectory = null;
			LOG.debug("Image output directory is the current directory with base name '"
					+ baseName + "'");
			return;
		} else if (imageFile.exists() && imageFile.isDirectory()) {
			// set directory
			this.outputDirectory = imageFile;
			LOG.debug("Image output directory is '" + outputDirectory
					+ "' with base name '" + baseName + "'");
			return;
		} else {
			// A dot in the last name segment marks it as a filename; its text before the last dot
			// becomes the base name, e.g. "out/mols.png" gives "mols".
			if (imageFile.getName().contains(".")) {
				LOG.debug("User has set a specific file name: "
						+ imageFile.getName());
				baseName = imageFile.getName().substring(0,
						imageFile.getName().lastIndexOf('.'));
				if (imageFile.getParentFile() != null) {
					if (!imageFile.getParentFile().exists()) {
						try {
							FileUtils.forceMkdir(imageFile.getParentFile());
						} catch (IOException e) {
							LOG.debug(
									"Could not create the parent directories for image-folder",
									e);
							throw e;
						}
					}
				}
				// May be null when a bare filename is given, which again means the current
				// directory.
				this.outputDirectory = imageFile.getParentFile();
			} else {
				LOG.debug("User has not given a file name");
				try {
					// Without a dot the path is treated as a directory and created with any
					// missing parents.
					FileUtils.forceMkdir(imageFile);
					this.outputDirectory = new File(
							imageFile.getAbsolutePath());
				} catch (IOException e) {
					LOG.debug("Could not create the image folder", e);
					throw e;
				}
			}
			LOG.debug("Image ouput directory is '" + outputDirectory
					+ "' with base name '" + baseName + "'");
		}
	}

	/**
	 * Writes the represented molecule to an image in the output directory.
	 * 
	 * @param mol
	 *            the molecule
	 * @param heatmaps
	 *            the values that maps a heat value to each atom of the
	 *            molecule
	 * @param legendValues
	 *            the values of the legend
	 * @throws IOException
	 *             if the image could not be written
	 */
	public void depictMolecule(IAtomContainer mol,
			Map<? extends Object, ? extends Number> heatmaps,
			Map<String, Double> legendValues) throws IOException {
		// The counter moves on before writing, so a failed write still uses up its number.
		int imageCount = this.imageCount;
		this.imageCount++;
		File output;
		// A title replaces the counter in the filename, so two molecules with the same title write
		// to the same file.
		if (mol.getProperty(CDKConstants.TITLE) != null) {
			output = new File(this.outputDirectory,
					baseName + "-" + (String) mol.getProperty(CDKConstants.TITLE) + ".png");
		} else {
			output = new File(this.outputDirectory, baseName + "-"
					+ imageCount + ".png");
		}
		// The title goes into the path unchanged, so the resolved file is checked to stay under
		// the output directory before anything is written.
		if (!isWithinOutputDirectory(output)) {
			throw new IOException("Image file " + output
					+ " is not located in the output directory");
		}
		depictor.depictMoleculeToFile(mol, heatmaps, legendValues, output);
	}

	private boolean isWithinOutputDirectory(File file) throws IOException {
		File base = (this.outputDirectory == null ? new File(".")
				: this.outputDirectory).getCanonicalFile();
		// Both sides are canonical so ".." segments and symlinks are resolved before the
		// path-prefix test.
		return file.getCanonicalFile().toPath().startsWith(base.toPath());
	}
}
