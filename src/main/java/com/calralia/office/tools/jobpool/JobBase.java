package com.calralia.office.tools.jobpool;

/**
 * A job as a job pool drives it: activate once, then validate and execute as often as needed,
 * deactivate at the end.
 */
public abstract class JobBase {

    public void activate(final JobEnvironment aEnv) throws Exception {
        activateImpl(aEnv);
    }

    public void validate(final JobEnvironment aEnv) throws Exception {
        validateImpl(aEnv);
    }

    public void deactivate(final JobEnvironment aEnv) throws Exception {
        deactivateImpl(aEnv);
    }

    public void execute(final JobEnvironment aEnv, final JobArguments lArguments, final JobResults lResults) throws Exception {
        executeImpl(aEnv, lArguments, lResults);
    }

    protected abstract void activateImpl(JobEnvironment aEnv) throws Exception;

    protected abstract void validateImpl(JobEnvironment aEnv) throws Exception;

    protected abstract void deactivateImpl(JobEnvironment aEnv) throws Exception;

    protected abstract void executeImpl(JobEnvironment aEnv, JobArguments lArguments, JobResults lResults) throws Exception;
}
