/*
 * Builds a project coverage result by finding, for each requested item, candidate screen
 * recordings from flow runs, replay files, unit runs and gather reports, and keeping the first
 * candidate in newest-first order that loads and yields a screen. Loaded coverage files are cached
 * by candidate name. Each build prunes that cache to the names still referenced. Resolved screens
 * get relative source paths anchored to the store's source root before being turned into screen
 * items.
 */
package app.coverage

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class ProjectCoverageReader(
    private val store: ExecutionDriver,
    private val entryLookup: (String) -> List<FlowRun>,
    private val unitsProvider: () -> List<CheckReport>,
    private val filesProvider: () -> List<RunRecord>
) {
    /**
     * Shared across buildResult calls and keyed by candidate name, so different candidates
     * pointing at the same name share one loaded file.
     */
    private val readCache = ConcurrentHashMap<String, CoverageFile>()

    private class ScreenCandidate(
        val id: Long,
        val name: String,
        val compound: Boolean,
        val builder: (List<CheckItem>) -> CheckItem?
    )

    fun buildResult(items: List<CoverageItem>, config: Config): ProjectCoverageResult {
        val units = unitsProvider()
        val files = filesProvider().filter { it.path != null }
        // Candidates are computed once per item and reused for both cache pruning and resolution;
        // items sharing an id keep only the last list.
        val candidatesById = items.associate { it.id to collectCandidates(it.id, units, files) }
        // Drop cached coverages that no candidate refers to any more.
        readCache.keys.retainAll(
            candidatesById.values.flatten().map { it.name }.toSet()
        )
        // Items for which no candidate resolves are dropped here and reported under missing below.
        val screenItems = items.mapNotNull { item ->
            val (candidate, screen) = candidatesById.getValue(item.id)
                .firstNotNullOfOrNull { candidate ->
                    resolveScreen(candidate)?.let { candidate to it }
                } ?: return@mapNotNull null
            ScreenItem(
                id = item.id,
                name = item.name,
                screenId = candidate.id,
                item = ItemFactory.build(screen, config)
            )
        }
        val screens = CoverageReports.toScreenReports(screenItems)
        val ids = screenItems.map { it.id }.toSet()
        return ProjectCoverageResult(
            screens = screens,
            summary = CoverageReports.summarize(screens),
            unitsCovered = screenItems.size,
            missing = items.filterNot { it.id in ids }
        )
    }

    private fun collectCandidates(
        name: String,
        units: List<CheckReport>,
        files: List<RunRecord>
    ): List<ScreenCandidate> {
        // Flow runs without a screen name produce no candidate.
        val fromFlows = entryLookup(name).mapNotNull { run ->
            run.screenName?.let {
                ScreenCandidate(run.id, it, compound = false) { recordings -> recordings.firstOrNull() }
            }
        }
        // The non-null assertion relies on the path filter in buildResult; the file timestamp
        // serves as the ordering id.
        val fromReplays = files.map { file ->
            ScreenCandidate(file.timestamp, file.path!!, compound = false) { recordings ->
                recordings.lastOrNull { it.screenId == name }
            }
        }
        val fromUnitRuns = units
            .filter { it.kind == MutationTargetKind.UNIT && it.targetId == name }
            .flatMap { report ->
                report.screenNames().map {
                    ScreenCandidate(report.startedAtMs, it, compound = true) { recordings -> recordings.firstOrNull() }
                }
            }
        // Each source key whose unitId matches yields one candidate per screen name, so two keys
        // over three names give six candidates, each picking the recording named by its key.
        val fromGathers = units
            .filter { it.kind != MutationTargetKind.UNIT }
            .flatMap { report ->
                report.sourcesByKey
                    .filterValues { it.unitId == name }
                    .keys
                    .flatMap { key ->
                        report.screenNames().map { copy ->
                            ScreenCandidate(report.startedAtMs, copy, compound = true) { recordings ->
                                recordings.firstOrNull { it.name == key }
                            }
                        }
                    }
            }
        // Newest id first; sortedByDescending is stable, so equal ids keep flow, replay, unit,
        // gather order.
        return (fromFlows + fromReplays + fromUnitRuns + fromGathers).sortedByDescending { it.id }
    }

    private fun resolveScreen(candidate: ScreenCandidate): CheckItem? {
        // A failed load is not cached, so that name is retried on every later call.
        val coverage = readCache[candidate.name] ?: run {
            val loaded = loadCoverage(candidate) ?: return null
            readCache[candidate.name] = loaded
            loaded
        }
        // Only top-level recordings are offered to the builder; a null result makes the caller try
        // the next candidate.
        val screen = candidate.builder(coverage.items.filter { it.parent == null }) ?: return null
        // Without a source root the screen is returned with its paths untouched.
        val root = store.sourceRoot(candidate.name) ?: return screen
        return screen.resolvePaths(root)
    }

    private fun loadCoverage(candidate: ScreenCandidate): CoverageFile? =
        try {
            if (candidate.compound) store.loadCompound(candidate.name) else store.loadSingle(candidate.name)
        } catch (e: Exception) {
            AppLogger.e("ProjectCoverageReader", "Couldn't read the coverage under ${candidate.name}", e)
            null
        }

    /** Resolves relative source paths against [file]; a path leading outside it is dropped. */
    private fun CheckItem.resolvePaths(file: File): CheckItem {
        val root = file.canonicalFile
        return copy(
            body = body.copy(
                files = body.files.map { observation ->
                    val source = observation.path
                    if (source == null || File(source).isAbsolute) return@map observation

                    // Canonicalising collapses "..", so "../x" under root /p/r becomes /p/x, which
                    // fails the prefix check and leaves the path null.
                    val resolved = File(root, source).canonicalFile
                    observation.copy(
                        path = resolved.takeIf { it.toPath().startsWith(root.toPath()) }?.path
                    )
                }
            )
        )
    }

    /**
     * Falls back to the single run key when the report lists no keys.
     */
    private fun CheckReport.screenNames(): List<String> =
        reportKeys.ifEmpty { listOf(runKey) }
}
