package app.grid

/**
 * toSet drops repeated pairs, so [1, 1] × [2] gives one pair.
 */
infix fun <T, K, C : Iterable<T>> C.cartesianProduct(other: Iterable<K>) =
    this.fold(mutableListOf<Pair<T, K>>()) { acc, item1 ->
        acc.addAll(other.map { item2 -> Pair(item1, item2) }); acc
    }.toSet()

// Randomly picks k elements: those at shuffled positions 0 until k
infix fun <E> Collection<E>.choose(k: Int): Collection<E> = this.shuffled().slice(0 until k)
