package app.coverage

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/**
 * Translates a regression [PlanRequest] into concrete lanes: [LaneKey.groupOf] groups the selected devices,
 * then [ShardPlanner] splits the items that resolve for each group's platform across that group's devices.
 */
internal class LanePlanner(
    private val builder: (DeviceKey, String, DevicePlatform) -> ArtifactRef?,
    private val appPackage: String?,
) {
    fun plan(request: PlanRequest, timings: Map<String, Long>): RegressionDispatch {
        // One resolver serves every group, so each item is built at most once per platform across
        // groups.
        val res = Resolver(request.selections, builder)
        val lanes = ArrayList<Pair<SuiteLanePlan, RegressionLane>>()

        for ((key, devices) in LaneKey.groupOf(request.devices)) {
            // Items that don't resolve for this platform are left out of this group's shard rather
            // than failing the plan.
            val items = res.keys.filter { res.resolve(it, key.platform) != null }
            // Grouped gives each serial its own single-device lane; Single gives one lane sharded
            // across all the group's serials.
            when (val shard = ShardPlanner.split(request.shard, items, devices.map { it.serial }, timings)) {
                is ShardPlan.Grouped -> shard.groups.forEach { (serial, lane) ->
                    pairForDevice(devices.first { it.serial == serial }, lane, res)?.let(lanes::add)
                }
                is ShardPlan.Single -> pairForGroup(key, shard, res)?.let(lanes::add)
            }
        }

        // Every lane takes the request's retry count (never below zero) and fail-fast flag.
        val plans = lanes.map { (plan, _) ->
            plan.copy(retries = request.retries.coerceAtLeast(0), failFast = request.failFast)
        }
        // A repeated child run key keeps only the last lane. An item's device set collects only
        // pinned serials, so items run solely by multi-device lanes, or by none, map to an empty
        // set.
        return RegressionDispatch(
            plans = plans,
            lanes = lanes.associate { (plan, lane) -> plan.childRunKey to lane },
            itemDevices = res.keys.associateWith { id ->
                lanes
                    .mapNotNullTo(LinkedHashSet()) { it.second.fixedSerial.takeIf { _ -> id in it.second.itemKeys } }
            },
        )
    }

    /** A single-device lane shaped by the device's [DeviceLaneShape]; null when [lane] is empty. */
    private fun pairForDevice(
        device: ConnectedDevice,
        lane: List<String>,
        res: Resolver,
    ): Pair<SuiteLanePlan, RegressionLane>? {
        // A device whose shard got no items gets no lane.
        if (lane.isEmpty()) return null
        val shape = DeviceLaneShape.fromDevice(device)
        return SuiteLanePlan(
            childRunKey = RunNames.regressionName(shape.childRunKey),
            platform = device.platform,
            deviceSerials = listOf(device.serial),
            runs = res.resolveAll(lane, device.platform),
            shardCount = 1,
            useShardAll = false,
            tag = shape.tag,
            isPhysicalIos = shape.isPhysicalIos,
            appId = appPackage,
        ) to RegressionLane(device.serial, lane)
    }

    /** One lane over all of the group's devices; null when the group has no items. */
    private fun pairForGroup(
        key: LaneKey,
        group: ShardPlan.Single,
        res: Resolver,
    ): Pair<SuiteLanePlan, RegressionLane>? {
        if (group.items.isEmpty()) return null
        return SuiteLanePlan(
            childRunKey = RunNames.regressionName(key.childRunKey),
            platform = key.platform,
            deviceSerials = group.serials,
            runs = res.resolveAll(group.items, key.platform),
            shardCount = group.serials.size,
            useShardAll = false,
            tag = key.tag,
            isPhysicalIos = key.isPhysicalIos,
            appId = appPackage,
        ) to RegressionLane(group.serials.singleOrNull(), group.items)
    }

    /** Resolves item keys to artifacts through [builder], caching each result (misses too) per key and platform. */
    private class Resolver(
        pairs: List<Pair<DeviceKey, String>>,
        private val builder: (DeviceKey, String, DevicePlatform) -> ArtifactRef?,
    ) {
        /**
         * Pairs producing the same item key collapse to the last one, which also appears once in
         * [keys].
         */
        private val entriesByKey = pairs.associateBy { (key, name) -> KeyFactory.create(key, name) }
        private val cache = HashMap<Pair<String, DevicePlatform>, ArtifactRef?>()

        /** The item keys, in the order of the given pairs. */
        val keys: List<String> = entriesByKey.keys.toList()

        /**
         * Throws on an item that doesn't resolve; [plan] only passes items already checked, which
         * hit the cache. The index is the item's position within this lane.
         */
        fun resolveAll(list: List<String>, platform: DevicePlatform): List<ArtifactRef> =
            list.mapIndexed { index, item ->
                val artifact = resolve(item, platform) ?: error("$item doesn't build for $platform")
                UnitIdAssigner.assignUnitIds(index, item, artifact)
            }

        fun resolve(item: String, platform: DevicePlatform): ArtifactRef? {
            val cacheKey = item to platform
            // containsKey rather than a null check, so a cached miss isn't built again.
            if (cache.containsKey(cacheKey)) return cache[cacheKey]
            // An item key not built from the given pairs throws.
            val (key, name) = entriesByKey.getValue(item)
            // An artifact the platform doesn't support counts as a miss and is cached as null.
            val artifact = builder(key, name, platform)?.takeIf { DependencyResolver.isSupported(it, platform) }
            cache[cacheKey] = artifact
            return artifact
        }
    }
}
