package app.coverage

/**
 * State of a scheduled [Step]: PLAIN is planned, TIMED running, TAGGED closed by the run's window;
 * PASSED, FAILED and SKIPPED are final. START and END mark boundaries and are skipped by lookups.
 */
enum class StepKind { PLAIN, TIMED, TAGGED, START, END, PASSED, FAILED, SKIPPED }
