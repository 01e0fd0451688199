package com.ralnoro.stress.rest.services.dataload;

/**
 * How a data set on the server tier reaches the mid-tier for a data load.
 */
public enum DataSetTransferMethod {
	/**
	 * The data set is exported to a gzipped CSV file on the server, which is copied to the
	 * mid-tier and read there.
	 */
	GzippedCsvViaIOM
}
