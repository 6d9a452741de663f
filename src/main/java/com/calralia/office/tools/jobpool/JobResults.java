package com.calralia.office.tools.jobpool;

/**
 * What one job execution gives back, e.g. result.error-state.
 */
public class JobResults extends JobValues {
}
