package quanefen.toruslw;

/**
 * Two values kept together, such as the result of {@link Board#check}.
 *
 * @param <K> type of the first value
 * @param <V> type of the second value
 */
class Pair<K, V> {

	/**
	 * The first value.
	 */
	final K first;
	/**
	 * The second value.
	 */
	final V second;

	/**
	 * @param first the first value
	 * @param second the second value
	 */
	Pair(K first, V second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * @return the first value
	 */
	K getKey() {
		return first;
	}

	/**
	 * @return the second value
	 */
	V getValue() {
		return second;
	}
}
