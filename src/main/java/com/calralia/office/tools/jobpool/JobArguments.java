package com.calralia.office.tools.jobpool;

/**
 * The arguments of one job execution, e.g. arg.operation.
 */
public class JobArguments extends JobValues {
}
