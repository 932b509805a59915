/*
 * Turns the records of a split into LibLinear and LibSVM training problems, and saves and loads
 * models of both libraries through streams. Problems are built only from the training part of a
 * split, with one feature array per record, converted feature by feature. Reading first checks
 * that the stream exists and is not empty, then hands the whole stream to the library's parser.
 */
package com.rennevik.modeling.ml;

import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.FeatureNodes;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SvmNodeConverter;
import com.rennevik.modeling.ml.splits.DataSplit;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

/**
 * Builds LibLinear and LibSVM problems from records, and writes and reads their models to and from
 * streams. The write methods close the stream, so that encrypting or compressing wrappers finish.
 */
public final class LibLinearUtils {

	private LibLinearUtils() {
	}

	/**
	 * The LibLinear problem of the training part of the split.
	 */
	public static Problem createTrainingProblem(DataSplit split) {
		List<DataRecord> records = split.getTrainingRecords();
		Problem problem = new Problem();
		problem.l = records.size();
		// The rows of x and the labels in y come from the same record list in the same order, so
		// x[i] and y[i] always describe one record.
		problem.x = createFeatureArrays(records).toArray(new Feature[records.size()][]);
		problem.y = new double[records.size()];
		int n = 0;
		// n ends as the largest feature index over all rows, which LibLinear takes as the
		// problem's dimension; rows with indices {1, 4} and {2, 7} give n = 7, and an empty
		// training part gives n = 0.
		for (int i = 0; i < records.size(); i++) {
			problem.y[i] = records.get(i).getLabel();
			for (Feature f : problem.x[i])
				n = Math.max(n, f.getIndex());
		}
		problem.n = n;
		return problem;
	}

	public static List<Feature[]> createFeatureArrays(List<DataRecord> records) {
		List<Feature[]> result = new ArrayList<>(records.size());
		for (DataRecord r : records) {
			List<SparseFeature> features = r.getFeatures();
			Feature[] x = new Feature[features.size()];
			for (int i = 0; i < x.length; i++)
				x[i] = FeatureNodes.convert(features.get(i)).toFeatureNode();
			result.add(x);
		}
		return result;
	}

	/**
	 * Gives exactly the result of createFeatureArrays.
	 */
	public static List<Feature[]> toFeatureVectors(List<DataRecord> records) {
		return createFeatureArrays(records);
	}

	/**
	 * The LibSVM problem of the training part of the split.
	 */
	public static svm_problem createProblem(DataSplit split) {
		List<DataRecord> records = split.getTrainingRecords();
		svm_problem problem = new svm_problem();
		problem.l = records.size();
		problem.x = toSvmNodes(records).toArray(new svm_node[records.size()][]);
		problem.y = new double[records.size()];
		for (int i = 0; i < records.size(); i++)
			problem.y[i] = records.get(i).getLabel();
		return problem;
	}

	public static List<svm_node[]> toSvmNodes(List<DataRecord> records) {
		List<svm_node[]> result = new ArrayList<>(records.size());
		for (DataRecord r : records) {
			List<SparseFeature> features = r.getFeatures();
			svm_node[] x = new svm_node[features.size()];
			for (int i = 0; i < x.length; i++)
				x[i] = SvmNodeConverter.convert(features.get(i)).toSvmNode();
			result.add(x);
		}
		return result;
	}

	public static void writeModel(Model model, OutputStream out) throws IOException {
		// Closing the writer flushes the buffered model text and also closes the caller's stream.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out))) {
			Linear.saveModel(writer, model);
		}
	}

	/**
	 * LibSVM saves only to a file name, so the model goes through a temporary file.
	 */
	public static void writeModel(svm_model model, OutputStream out) throws IOException {
		// The temporary file is deleted in the finally block, even when saving or copying fails.
		File tmp = File.createTempFile("svm_model", ".txt");
		try {
			svm.svm_save_model(tmp.getAbsolutePath(), model);
			// The caller's stream is closed once the copy finishes, so a wrapping stream can write
			// its final bytes.
			try (OutputStream os = out) {
				Files.copy(tmp.toPath(), os);
			}
		} finally {
			tmp.delete();
		}
	}

	/**
	 * @throws IOException if the stream is missing or empty
	 */
	public static Model readModel(InputStream in) throws IOException {
		return Linear.loadModel(new InputStreamReader(nonEmpty(in)));
	}

	/**
	 * @throws IOException if the stream is missing or empty
	 */
	public static svm_model readSvmModel(InputStream in) throws IOException {
		// A null result from the loader becomes an IllegalArgumentException, while a missing or
		// empty stream already failed with an IOException.
		svm_model model = svm.svm_load_model(new BufferedReader(new InputStreamReader(nonEmpty(in))));
		if (model == null)
			throw new IllegalArgumentException("Not a LibSVM model");
		return model;
	}

	private static InputStream nonEmpty(InputStream in) throws IOException {
		if (in == null)
			throw new IOException("No model stream");
		InputStream buffered = new BufferedInputStream(in);
		// mark(1) lets the one probe byte be read and then pushed back by reset, so the parser
		// still sees the whole stream; read returns -1 only at end of stream.
		buffered.mark(1);
		if (buffered.read() < 0)
			throw new IOException("Empty model stream");
		buffered.reset();
		return buffered;
	}

	public static Parameter copyParameters(Parameter parameter) {
		return parameter.clone();
	}

	public static Parameter copyParameter(Parameter parameter) {
		return copyParameters(parameter);
	}

	public static svm_parameter copyParameters(svm_parameter parameter) {
		// svm_parameter.clone returns Object, hence the cast.
		return (svm_parameter) parameter.clone();
	}
}
