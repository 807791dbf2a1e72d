/*
 * Implements Map by forwarding every operation, default methods included, to a single backing map
 * that subclasses may replace through setMapEntity. Views from keySet, values and entrySet belong
 * to the backing map, so writes through them change that map directly.
 */
package com.teltario.gallery.data;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public class MapWrapper<K, V> implements Map<K,V> {

	/**
	 * Every method dereferences this field, so a null map makes each call throw
	 * NullPointerException.
	 */
	private Map<K,V> mMapEntity;

	/**
	 * Uses the runtime class, so each subclass reports its own simple name rather than MapWrapper.
	 */
	protected String TAG() {
		return this.getClass().getSimpleName();
	}

	public MapWrapper(Map<K,V> map) {
		mMapEntity = map;
	}

	/**
	 * Later calls go to the new map, but views and iterators obtained earlier stay bound to the
	 * old one.
	 */
	protected void setMapEntity(Map<K,V> map) {
		mMapEntity = map;
	}

	@Override
	public int size() {
		return mMapEntity.size();
	}

	@Override
	public boolean isEmpty() {
		return mMapEntity.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return mMapEntity.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return mMapEntity.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return mMapEntity.get(key);
	}

	@Override
	public V put(K key, V value) {
		return mMapEntity.put(key, value);
	}

	@Override
	public V remove(Object key) {
		return mMapEntity.remove(key);
	}

	@Override
	public void putAll(Map<? extends K,? extends V> m) {
		mMapEntity.putAll(m);
	}

	@Override
	public void clear() {
		mMapEntity.clear();
	}

	@Override
	public Set<K> keySet() {
		return mMapEntity.keySet();
	}

	@Override
	public Collection<V> values() {
		return mMapEntity.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return mMapEntity.entrySet();
	}

	/**
	 * Forwarding the default methods, rather than inheriting Map's versions built on get and put,
	 * keeps the backing map's own implementations, such as ConcurrentHashMap's atomic ones.
	 */
	@Override
	public V getOrDefault(Object key, V defaultValue) {
		return mMapEntity.getOrDefault(key, defaultValue);
	}

	@Override
	public void forEach(BiConsumer<? super K, ? super V> action) {
		mMapEntity.forEach(action);
	}

	@Override
	public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
		mMapEntity.replaceAll(function);
	}

	@Override
	public V putIfAbsent(K key, V value) {
		return mMapEntity.putIfAbsent(key, value);
	}

	@Override
	public boolean remove(Object key, Object value) {
		return mMapEntity.remove(key, value);
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		return mMapEntity.replace(key, oldValue, newValue);
	}

	@Override
	public V replace(K key, V value) {
		return mMapEntity.replace(key, value);
	}

	@Override
	public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
		return mMapEntity.computeIfAbsent(key, mappingFunction);
	}

	@Override
	public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
		return mMapEntity.computeIfPresent(key, remappingFunction);
	}

	@Override
	public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
		return mMapEntity.compute(key, remappingFunction);
	}

	@Override
	public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		return mMapEntity.merge(key, value, remappingFunction);
	}

}
