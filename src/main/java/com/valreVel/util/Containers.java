/*
 * Holds only KeyValue, a generic pair fixed at construction whose parts may be null; it defines no
 * equals or hashCode.
 */
package com.valreVel.util;

/**
 * Small container types.
 */
public class Containers {

	/**
	 * An immutable key/value pair, e.g. a list label with its item id.
	 */
	public static class KeyValue<K, V> {
		private final K key;
		private final V value;

		public KeyValue(K key, V value) {
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
