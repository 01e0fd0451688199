package com.ralnoro.risk.output.data;

/**
 * Data of a taxonomy package report taken from the project's stored sheet data, as opposed to
 * {@link PackageLandingAreaData}, which reads a landing-area data set. Only package reports on
 * stored sheet data save their validation errors back to the sheets.
 */
public class PackageReportData extends StressData {
}
