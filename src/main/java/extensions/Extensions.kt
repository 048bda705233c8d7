package extensions

object Extensions {
    /** The valid indices of the collection. */
    fun indicesOf(collection: Collection<*>) = collection.indices
}
