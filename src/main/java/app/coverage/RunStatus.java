/*
 * Lists seven run states, from no runs through flaky to fixed.
 */
package app.coverage;

public enum RunStatus {
  NO_RUNS, PASSING, FAILING, BROKEN, NEW_FAILURE, FLAKY, FIXED
}
