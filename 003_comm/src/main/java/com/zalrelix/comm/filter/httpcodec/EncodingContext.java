/*
 * Per-response encoding state: the response, a step code from the constants below, a finished flag
 * and a write mode, held only through package accessors. The state starts at START, and the write
 * mode stays -1 until setWriteMode is called.
 */
package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.http.HttpResponse;

public class EncodingContext {
	static final int UNSET = -1;
	static final int START = 0;
	static final int HEADERS = 1;
	static final int BODY = 2;
	static final int CHUNK_SIZE = 3;
	static final int CHUNK_DATA = 4;
	static final int CHUNK_END = 5;
	static final int DONE = 6;

	private final HttpResponse response;
	private int state = START;
	private boolean finished = false;
	private int writeMode = -1;


	EncodingContext(HttpResponse response) {
		this.response = response;
	}

	void markFinished() {
		finished = true;
	}

	boolean isFinished() {
		return finished;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	int getWriteMode() {
		return writeMode;
	}

	public void setWriteMode(int writeMode) {
		this.writeMode = writeMode;
	}
}
