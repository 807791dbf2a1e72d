package com.teltario.gallery.data;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Map that forwards every call, including the default methods, to an inner map that can be
 * replaced. The views from keySet, values and entrySet belong to the inner map at the time of the
 * call, so they do not follow a later swap.
 */
public class MapWrapper<K, V> implements Map<K,V> {

	private Map<K,V> mMapEntity;

	/**
	 * Uses the runtime subclass name, so each subclass logs under its own tag.
	 */
	protected String TAG() {
		return this.getClass().getSimpleName();
	}

	public MapWrapper(Map<K,V> op) {
		mMapEntity = op;
	}

	/**
	 * Only later calls go to the new map. Earlier views still point at the old one.
	 */
	protected void setMapEntity(Map<K,V> op) {
		mMapEntity = op;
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
	public boolean containsKey(Object op) {
		return mMapEntity.containsKey(op);
	}

	@Override
	public boolean containsValue(Object op) {
		return mMapEntity.containsValue(op);
	}

	@Override
	public V get(Object op) {
		return mMapEntity.get(op);
	}

	@Override
	public V put(K op, V op2) {
		return mMapEntity.put(op, op2);
	}

	@Override
	public V remove(Object op) {
		return mMapEntity.remove(op);
	}

	@Override
	public void putAll(Map<? extends K,? extends V> op) {
		mMapEntity.putAll(op);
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
	 * The default methods are forwarded as well, so the inner map's own versions run, for example
	 * the atomic ones of a concurrent map, rather than Map's defaults built on get and put.
	 */
	@Override
	public V getOrDefault(Object op, V op2) {
		return mMapEntity.getOrDefault(op, op2);
	}

	@Override
	public void forEach(BiConsumer<? super K, ? super V> op) {
		mMapEntity.forEach(op);
	}

	@Override
	public void replaceAll(BiFunction<? super K, ? super V, ? extends V> op) {
		mMapEntity.replaceAll(op);
	}

	@Override
	public V putIfAbsent(K op, V op2) {
		return mMapEntity.putIfAbsent(op, op2);
	}

	@Override
	public boolean remove(Object op, Object op2) {
		return mMapEntity.remove(op, op2);
	}

	@Override
	public boolean replace(K op, V op2, V op3) {
		return mMapEntity.replace(op, op2, op3);
	}

	@Override
	public V replace(K op, V op2) {
		return mMapEntity.replace(op, op2);
	}

	@Override
	public V computeIfAbsent(K op, Function<? super K, ? extends V> op2) {
		return mMapEntity.computeIfAbsent(op, op2);
	}

	@Override
	public V computeIfPresent(K op, BiFunction<? super K, ? super V, ? extends V> op2) {
		return mMapEntity.computeIfPresent(op, op2);
	}

	@Override
	public V compute(K op, BiFunction<? super K, ? super V, ? extends V> op2) {
		return mMapEntity.compute(op, op2);
	}

	@Override
	public V merge(K op, V op2, BiFunction<? super V, ? super V, ? extends V> op3) {
		return mMapEntity.merge(op, op2, op3);
	}

}
