/*
 * Makes immutable edits to a KeyFactory's records, which are nested as unit key, then suite key,
 * then index, then a list of records. Each edit returns a copy.
 */
package app.coverage

fun KeyFactory.addUnit(key: Pair<String, String>, index: Int, record: RegressionRecord): KeyFactory {
    val unitKey = key.first
    val suiteKey = key.second
    val unitMap = records[unitKey] ?: emptyMap()
    val suiteMap = unitMap[suiteKey] ?: emptyMap()
    // Appends to the list at index and creates any missing level. An existing [a] at index 2
    // becomes [a, record].
    val updated = suiteMap + (index to (suiteMap[index] ?: emptyList()) + record)
    return copy(
        records = records + (unitKey to (records[unitKey] ?: emptyMap()) + (suiteKey to updated)),
    )
}

fun KeyFactory.removeItem(key: Pair<String, String>): KeyFactory {
    val unitKey = key.first
    val suiteKey = key.second
    // An unknown unit key returns the same instance unchanged.
    val units = records[unitKey] ?: return this
    return copy(records = records + (unitKey to (units - suiteKey)))
}
