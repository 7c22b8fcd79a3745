package app.coverage

/** A build unit of the active profile, handed to [BuildExecutor]. */
class BuildUnit
