/*
 * Names the two kinds of check: runs and mutation.
 */
package app.coverage;

public enum CheckKind { RUNS, MUTATION }
