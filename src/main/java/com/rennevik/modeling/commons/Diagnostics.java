package com.rennevik.modeling.commons;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;

/**
 * Control of the program's logging (logback): the console output set up in logback.xml, an extra
 * log file, and debug/trace levels.
 */
public class Diagnostics {

	/** Name of the console appender in logback.xml */
	public static final String CONSOLE_APPENDER = "CONSOLE";
	private static final String FILE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} [%thread] %-5level %logger{36} - %msg%n";

	private Diagnostics() {}

	private static Logger root() {
		// The cast only holds while logback is the slf4j binding. Any other binding throws
		// ClassCastException here.
		return (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
	}

	private static LoggerContext context() {
		return (LoggerContext) LoggerFactory.getILoggerFactory();
	}

	/** Turns off all output to the console */
	public static void silence() {
		// Found by the name in logback.xml. Does nothing when absent or already removed, so a
		// second call is harmless.
		Appender<ILoggingEvent> console = root().getAppender(CONSOLE_APPENDER);
		if (console != null) {
			root().detachAppender(console);
			console.stop();
		}
	}

	public static String defaultLogFileName() {
		return "cpsign.log";
	}

	/**
	 * Also writes the log to the given file, or to the default log file inside it if a directory is given
	 */
	public static void setLogFile(String path) throws IOException {
		File f = new File(path);
		// A directory gets the default file inside it. Any other path is used as the file itself.
		if (f.isDirectory())
			f = new File(f, defaultLogFileName());
		addFileAppender(f);
	}

	/** Also writes the log to the default log file in the working directory */
	public static void createDefaultLogFile() throws IOException {
		addFileAppender(new File(defaultLogFileName()));
	}

	private static void addFileAppender(File f) throws IOException {
		File abs = f.getAbsoluteFile();
		// An existing file must itself be writable. A new one needs a writable parent directory.
		if (abs.exists() ? !abs.canWrite() : !abs.getParentFile().canWrite())
			throw new IOException("Cannot write to log file: " + abs);
		FileAppender<ILoggingEvent> appender = new FileAppender<>();
		appender.setContext(context());
		// The absolute path in the name keeps appenders for different files apart.
		appender.setName("FILE:" + abs);
		appender.setFile(abs.getPath());
		appender.setAppend(true);
		appender.setEncoder(encoder(FILE_PATTERN));
		appender.start();
		// start() reports failures through logback's status instead of throwing, so the started
		// flag is checked.
		if (!appender.isStarted())
			throw new IOException("Could not open log file: " + abs);
		// Attached to the root, so events of every logger reach the file as well as the console.
		root().addAppender(appender);
	}

	public static void enableDebugLogging() {
		root().setLevel(Level.DEBUG);
	}

	public static void enableTraceLogging() {
		root().setLevel(Level.TRACE);
	}

	private static PatternLayoutEncoder encoder(String pattern) {
		PatternLayoutEncoder enc = new PatternLayoutEncoder();
		enc.setContext(context());
		enc.setPattern(pattern);
		// The encoder must be started before the appender that uses it starts.
		enc.start();
		return enc;
	}

	/**
	 * Adds an appender writing the logger's events to the stream with the given pattern
	 * @return the appender, to be given to {@link #removeAppender(Logger, Appender)}
	 */
	public static Appender<ILoggingEvent> addAppender(Logger logger, OutputStream stream, String pattern) {
		OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<>();
		appender.setContext(context());
		// The identity hash keeps the names of appenders on different streams apart. It is not
		// guaranteed unique.
		appender.setName("STREAM-" + System.identityHashCode(stream));
		appender.setEncoder(encoder(pattern));
		// stopping the appender closes its stream; the caller's stream (e.g. System.out) stays open
		appender.setOutputStream(new java.io.FilterOutputStream(stream) {
			@Override
			public void close() throws IOException {
				flush();
			}
		});
		// Flushes after every event, so the output interleaves with the caller's own writes to the
		// stream.
		appender.setImmediateFlush(true);
		appender.start();
		logger.addAppender(appender);
		return appender;
	}

	public static void removeAppender(Logger logger, Appender<ILoggingEvent> appender) {
		logger.detachAppender(appender);
		// Stopping closes the wrapping stream, which only flushes.
		appender.stop();
	}
}
