/*
 * Declares input data source status codes and the callbacks that report readiness and status
 * events.
 */
package com.obteria.media;

/**
 * Interface for input data source.
 */
interface DataSource {
	
	enum DataSourceStatus {
		DS_OK,
		DS_END_OF_STREAM,
		DS_FAIL,
		DS_UNEXPECTED,
		DS_NOT_IMPLEMENTED,
		DS_UNSUPPORTED,
		DS_INVALID_PARAMETER,
		DS_OUT_OF_MEMORY,
		DS_ABORT
	};
	
	void onReady();
	
	void onStatus(int id, int origin, String event);
}
