package app.coverage

/** The saved profiles. */
interface ProfileStore {
    /** The saved profile with [id]; null for a null or unknown id. */
    fun get(id: String?): DeviceConnection?
}
