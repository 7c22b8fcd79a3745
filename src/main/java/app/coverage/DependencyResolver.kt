/*
 * Turns a pipeline or chain id into an ArtifactRef plus a flat list of DeviceRecord dependencies.
 * resolveEntry looks the id up in the DeviceSource. A pipeline becomes one UnitGroup of its
 * selected steps. A chain becomes a UnitBlock built recursively, where each link is either a
 * nested chain or a pipeline. A Walker is created per resolve and appends one DeviceRecord for
 * each built step while it builds, so its entries are read only after building finishes. When a
 * platform is given, steps go through filter and paths through AppIdExtractor, and a failure to
 * open the connection becomes an IllegalStateException.
 */
package app.coverage

import ge.devtool.app.model.DevicePlatform

class DependencyResolver(
    private val repository: DeviceSource,
    private val supplier: () -> DeviceConnection?,
    private val platformResolver: (DevicePlatform, List<StepSpec>) -> DeviceConnection?,
    private val filter: (List<StepSpec>, DeviceConnection?, ConnectionOptions, RuleOptions) -> List<StepSpec>,
) {

    fun resolve(mode: DeviceKey, name: String, platform: DevicePlatform): ArtifactRef? =
        resolveEntry(mode, name, platform)?.result

    /**
     * With no platform, steps and paths are used exactly as stored, without filtering or app id
     * rewriting.
     */
    fun resolve(mode: DeviceKey, name: String): ArtifactRef? =
        resolveEntry(mode, name, null)?.result

    /**
     * Returns an empty list when the id is not found or nothing was selected.
     */
    fun resolveDependencies(mode: DeviceKey, name: String): List<DeviceRecord> =
        resolveEntry(mode, name, null)?.dependencies.orEmpty()

    /**
     * Returns null when no item in the mode's list has this id; if several items share the id, the
     * first one wins.
     */
    private fun resolveEntry(mode: DeviceKey, name: String, platform: DevicePlatform?): ResolveResult? =
        when (mode) {
            DeviceKey.PIPELINE -> repository.pipelines.value.firstOrNull { it.id == name }?.let {
                buildModuleEntry(
                    it,
                    platform
                )
            }
            DeviceKey.CHAIN -> repository.chains.value.firstOrNull { it.id == name }?.let {
                buildGroupEntry(
                    it,
                    platform
                )
            }
        }

    /**
     * Returns null before opening any connection when the pipeline selects no steps from the
     * current flows.
     */
    private fun buildModuleEntry(pipeline: Pipeline, platform: DevicePlatform?): ResolveResult? {
        val selected = pipeline.selectSteps(repository.flows.value)
        if (selected.isEmpty()) return null
        // With a platform, the connection comes from platformResolver using the selected steps.
        // unwrap throws before any walking if opening fails.
        val pc = platform?.let {
            PlatformContext(
                it,
                unwrap(ConnectionOpener.open(platformResolver(it, selected), pipeline.connectionArgs, pipeline.connectionFlags))
            )
        }
        val walker = Walker(pc)
        // The top level uses index 0 and an empty name prefix.
        val unit = walker.buildEntries(pipeline, selected, 0, "")
        val artifact = ArtifactRef(DeviceKey.PIPELINE, pipeline.id, pipeline.name, pipeline.tags.toList(), unit)
        return ResolveResult(artifact, walker.entries)
    }

    private fun buildGroupEntry(group: ChainEntry, platform: DevicePlatform?): ResolveResult? {
        // Chains get their connection from supplier rather than platformResolver, because no steps
        // are selected at this point.
        val pc = platform?.let { PlatformContext(it, unwrap(ConnectionOpener.open(supplier(), group.connectionArgs, group.connectionFlags))) }
        val walker = Walker(pc)
        // Root lookup: empty name prefix, no exclusions, no extra parameters and a null index, so
        // each top-level link's position becomes the shared index.
        val block = walker.buildGroup(group, LookupKey("", emptySet(), null, emptyList()))
        // Null when every link was skipped.
        if (block.units.isEmpty()) return null
        val artifact = ArtifactRef(DeviceKey.CHAIN, group.id, group.name, group.tags.toList(), block = block)
        return ResolveResult(artifact, walker.entries)
    }

    private class PlatformContext(
        val platform: DevicePlatform,
        val context: ConnectionOptions,
        val options: RuleOptions = RuleOptions(),
    )

    private class ResolveResult(
        val result: ArtifactRef,
        val dependencies: List<DeviceRecord>,
    )

    /**
     * name is the accumulated unit-name prefix, exclusions holds the chain ids on the current
     * path, index is the top-level link position, and parameters are the merged argument specs.
     */
    private class LookupKey(
        val name: String,
        val exclusions: Set<String>,
        val index: Int?,
        val parameters: List<ArgumentSpec>,
    )

    private inner class Walker(private val platformContext: PlatformContext?) {
        val entries = mutableListOf<DeviceRecord>()

        fun buildEntries(
            pipeline: Pipeline,
            selected: List<StepSpec>,
            index: Int,
            prefix: String,
            arguments: List<ArgumentSpec> = emptyList(),
        ): UnitGroup {
            // Transformed and original steps are paired by position in the mapIndexed below.
            val transformed = applyTransform(selected)
            // For example, stepIds [a, b, c] with a and c selected gives [0, 2], the positions in
            // the pipeline's full step list.
            val ids = collectIndices(pipeline, selected)
            val units = transformed.mapIndexed { i, transformedStep ->
                val originalStep = selected[i]
                this.entries.add(DeviceRecord(index, pipeline.id, ids[i], originalStep.id))
                // Unit name example: prefix "", pipeline "p", position 1, step "s" gives
                // "p__1__s".
                UnitStep(
                    ChainUnit(
                        prefix + pipeline.id + "__" + i + "__" + originalStep.id,
                        transformedStep.title,
                        applyPlatform(transformedStep.path),
                        pipeline.name,
                        originalStep.id,
                    ),
                    pipeline.bindingFor(i, originalStep.id),
                )
            }
            // The pipeline's own arguments are merged with those passed down from enclosing
            // chains.
            return UnitGroup(
                name = pipeline.id,
                pipeline = pipeline.name,
                tags = pipeline.tags,
                steps = units,
                args = resolveArgs(pipeline, ArgumentSpec.merge(pipeline.arguments, arguments), selected, prefix),
                program = pipeline.program,
            )
        }

        private fun resolveArgs(
            pipeline: Pipeline,
            arguments: List<ArgumentSpec>,
            selected: List<StepSpec>,
            prefix: String,
        ): List<ResolvedIndexed> {
            // Arguments whose stepId matches no flow are dropped, and later positions index this
            // filtered list.
            val params = arguments.mapNotNull { param ->
                repository.flows.value.firstOrNull { it.id == param.stepId }?.let { it to param.position }
            }
            if (params.isEmpty()) return emptyList()
            val configs = if (platformContext != null) {
                // Each argument step is filtered on its own. single() throws unless filter returns
                // exactly one step. The options are rebuilt from context.source() with default
                // RuleOptions rather than the context's options.
                val connection = platformResolver(platformContext.platform, selected)
                params.map { (step, _) ->
                    filter(listOf(step), connection, ConnectionOptions(platformContext.context.source()), RuleOptions()).single()
                }
            } else {
                params.map { it.first }
            }
            return configs.mapIndexed { i, config ->
                val (original, position) = params[i]
                ResolvedIndexed(
                    unit = ChainUnit(
                        NameFactory.create(prefix, pipeline.id, i, original.id),
                        config.title,
                        applyPlatform(config.path),
                        pipeline.name,
                        original.id,
                    ),
                    step = position,
                )
            }
        }

        fun buildGroup(group: ChainEntry, lookup: LookupKey): UnitBlock {
            // Adding this chain's id stops it from nesting itself, directly or through other
            // chains; sibling branches keep separate sets.
            val exclusions = lookup.exclusions + group.id
            val tunings = ArgumentSpec.merge(group.argumentSpecs, lookup.parameters)
            // Name example: root "", chain "g", link 2 gives "g__2__"; a nested chain "h" at link
            // 0 then gives "g__2__h__0__". Once index is set at the top level, deeper levels
            // inherit it unchanged.
            val units = group.stepRefs.mapIndexedNotNull { i, link ->
                buildLink(
                    group, i, link, LookupKey(
                        name = lookup.name + group.id + "__" + i + "__",
                        exclusions = exclusions,
                        index = lookup.index ?: i,
                        parameters = tunings,
                    )
                )
            }
            return UnitBlock(group.id, group.name, units)
        }

        /**
         * Returns null, skipping the link, for a missing or excluded chain, an empty nested block,
         * an unresolvable link or a pipeline with no selected steps.
         */
        private fun buildLink(group: ChainEntry, i: Int, link: String, lookup: LookupKey): UnitEntry? {
            val binding = group.bindingFor(i, link)
            val sharedIndex = lookup.index ?: i
            // A "chain::" link nests another chain, unless that chain is already on the current path
            if (ChainRefs.isChainRef(link)) {
                val target = repository.chains.value.firstOrNull { it.id == link.removePrefix("chain::") } ?: return null
                if (target.id in lookup.exclusions) return null
                val unit = UnitEntry(binding = binding, block = buildGroup(target, lookup))
                return unit.takeIf { it.units.isNotEmpty() }
            }
            // The callback lets ChainResolver look up step specs in this chain's scenarioSteps.
            val referenced = ChainResolver.resolve(link, repository.flows.value, repository.pipelines.value) { config ->
                findConfig(group, config)
            } ?: return null
            val selected = referenced.selectSteps(repository.flows.value).takeIf { it.isNotEmpty() } ?: return null
            return UnitEntry(
                binding = binding,
                group = buildEntries(
                    pipeline = referenced,
                    selected = selected,
                    index = sharedIndex,
                    prefix = lookup.name,
                    arguments = lookup.parameters,
                ),
            )
        }

        private fun applyTransform(steps: List<StepSpec>): List<StepSpec> {
            // Without a platform, steps pass through unchanged.
            val context = platformContext ?: return steps
            return filter(steps, platformResolver(context.platform, steps), context.context, context.options)
        }

        private fun applyPlatform(appId: String): String = platformContext?.platform?.let { AppIdExtractor.applyPlatform(appId, it) } ?: appId

        private fun findConfig(group: ChainEntry, configId: String): StepSpec? =
            group.scenarioSteps[configId]
    }

    /**
     * The error message is prefixed with "Pinned language: "; getOrThrow is reached only on
     * success.
     */
    private fun unwrap(result: Result<ConnectionOptions>): ConnectionOptions {
        result.exceptionOrNull()?.let { e -> throw IllegalStateException("Pinned language: " + e.message) }
        return result.getOrThrow()
    }

    companion object {
        fun isSupported(artifact: ArtifactRef, platform: DevicePlatform): Boolean {
            // Returns true when no unit's flowText yields an app id; otherwise only the first such
            // unit is checked.
            val app = artifact.units.firstOrNull { AppIdExtractor.extractAppId(it.flowText) != null } ?: return true
            return AppIdExtractor.supports(app.flowText, platform)
        }

        private fun collectIndices(pipeline: Pipeline, selected: List<StepSpec>): List<Int> {
            val selectedIds = selected.mapTo(mutableSetOf(), StepSpec::id)
            // The result is in stepIds order, not in the order of the selected list.
            return pipeline.stepIds.mapIndexedNotNull { i, id -> if (id in selectedIds) i else null }
        }
    }
}
