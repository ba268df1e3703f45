/*
 * Immutable failure record carrying one Problem value, NO_PROVIDER or NULL_SECURID, which toString
 * prints.
 */
package com.zalrelix.eim.service.loginresult;

public final class NoSecuridFailureInfo extends ResultInfo {
    private final Problem problem;

    /**
     * The value is stored as given, null included.
     */
    public NoSecuridFailureInfo(Problem problem) {
        this.problem = problem;
    }

    public Problem getProblem() {
        return problem;
    }

    @Override
    public String toString() {
        return "NoSecuridFailure{" +
                "problem=" + problem +
                '}';
    }

    public enum Problem {
        NO_PROVIDER,
        NULL_SECURID
    }
}
