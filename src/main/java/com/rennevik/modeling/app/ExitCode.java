/*
 * Process exit codes: 0 for success, otherwise a distinct power of two (1, 2, 4, 8, 16).
 */
package com.rennevik.modeling.app;

public enum ExitCode {
	SUCCESS(0),
	FAULTY_COMMAND(1),
	FAULTY_ARGS(1 << 1),
	MISSING_PERMISSIONS(1 << 2),
	OUT_OF_MEMORY(1 << 3),
	PROGRAM_ERROR(1 << 4);

	public final int code;

	ExitCode(int code) {
		this.code = code;
	}
}
