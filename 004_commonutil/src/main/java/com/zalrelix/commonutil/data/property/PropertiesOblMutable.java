package com.zalrelix.commonutil.data.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mutable properties store that notifies listeners on changes.<br>
 *
 * Types supported are basics (int, String, ...) and Java extra ones (URL, ...).
 *
 * @see IManipulatorPropertiesObl
 **/
@SuppressWarnings("unchecked")
public class PropertiesOblMutable<K> extends PropertiesObl<K> implements IManipulatorPropertiesObl<K>
{
	/** {@code NOT NULL} Active properties listeners */
	private final Set<IPropertiesOblListener<K>> listeners;

	/**
	 * Constructor with specified properties definition.
	 *
	 * @param propertiesDef - properties definition
	 *
	 * @throws NullPointerException if propertiesDef is null
	 **/
	public PropertiesOblMutable( CodecProperties<K> codec, PropertiesObl<K> propertiesDef )
	{
		this( codec, propertiesDef.properties );
	}

	/**
	 * Constructor with specified properties definition.
	 *
	 * @param propertiesDef - properties objects (key/Object)
	 * @param codec - defined message {@link CodecProperties} used to validate
	 *
	 * @throws NullPointerException if propertiesDef is null
	 **/
	public PropertiesOblMutable( CodecProperties<K> codec, Map<K, Object> propertiesDef )
	{
		super( codec, propertiesDef, false );
		// The listener set is guarded by its own lock, so adding or removing listeners does not
		// wait for the store monitor.
		this.listeners = new HashSet<IPropertiesOblListener<K>>();
	}

	@Override
	public final synchronized void setProp( K propName, Object propValue ) throws NullPointerException, IllegalStateException,
		ClassCastException
	{
		// When the codec rejects the value, setPropInt returns the value itself, so equalValues is
		// true and no event is sent.
		Object oldValue = this.setPropInt( propName, propValue, false );
		if ( false == PropertyUtil.equalValues( oldValue, propValue ) ) {
			// An oldValue of null means the key was new, and it is reported as added.
			this.notifyChanged( propName, oldValue, false );
		}
	}

	@Override
	public final synchronized void removeProp( K key )
		throws NullPointerException, IllegalStateException
	{
		if ( null == key ) {
			throw new NullPointerException( "key" );
		}

		// The store never holds null values, so a null result means the key was absent and nothing
		// is reported.
		Object old = this.properties.remove( key );
		// Note : if removal returned previous value, then send notification
		//
		if ( null != old ) {
			this.notifyChanged( key, old, true );
		}
	}

	@Override
	public final synchronized void updateProps( Map<K, Object> prop ) throws NullPointerException, IllegalStateException,
		ClassCastException
	{
		if ( null == prop ) {
			throw new NullPointerException( "properties" );
		}
		else if ( prop.keySet().contains( null ) ) {
			throw new NullPointerException( "null key not allowed" );
		}
		else if ( prop.values().contains( null ) ) {
			throw new NullPointerException( "null value not allowed" );
		}

		Set<K> keys = new HashSet<K>();
		Map<K, Object> changed = new HashMap<K, Object>();
		for ( Map.Entry<K, Object> ent : prop.entrySet() ) {
			// A ClassCastException here stops the loop with earlier entries already applied and no
			// event fired.
			Object oldValue = this.setPropInt( ent.getKey(), ent.getValue(), false );

			// set key when old is null, means new property set
			//
			if ( oldValue == null ) {
				keys.add( ent.getKey() );
			}
			else if ( false == PropertyUtil.equalValues( oldValue, ent.getValue() ) ) {
				changed.put( ent.getKey(), oldValue );
			}
		}

		// Fire only if needed
		if ( false == keys.isEmpty() || false == changed.isEmpty() ) {
			// Updates only add or change entries and never remove any, so the removed part of the
			// event is null.
			this.fireUpdate( keys, null, changed );
		}
	}

	@Override
	public final synchronized void updateProps( IPropertiesObl<K> properties )
		throws NullPointerException, IllegalStateException, ClassCastException
	{
		if ( null == properties ) {
			throw new NullPointerException( "properties" );
		}

		Set<K> keys = new HashSet<K>();
		Map<K, Object> changed = new HashMap<K, Object>();
		for ( K key : properties.getListKey() ) {
			// Note: use generic class 'Object' as going to Object setter
			Object propValue = properties.getProp( key, Object.class );
			Object oldValue = this.setPropInt( key, propValue, false );

			// set key when old is null, means new property set
			//
			if ( oldValue == null ) {
				keys.add( key );
			}
			else if ( false == PropertyUtil.equalValues( oldValue, propValue ) ) {
				changed.put( key, oldValue );
			}
		}

		// Fire only if needed
		if ( false == keys.isEmpty() || false == changed.isEmpty() ) {
			this.fireUpdate( keys, null, changed );
		}
	}

	@Override
	public final synchronized void setProps( Map<K, Object> prop )
		throws NullPointerException, IllegalStateException
	{
		if ( null == prop ) {
			throw new NullPointerException( "keys" );
		}
		else if ( prop.keySet().contains( null ) ) {
			throw new NullPointerException( "null key not allowed" );
		}
		else if ( prop.values().contains( null ) ) {
			throw new NullPointerException( "null value not allowed" );
		}

		// This snapshot is taken before the clear. After the loop it holds only keys missing from
		// the new map, which are reported as removed.
		Map<K, Object> old = new HashMap<K, Object>( this.properties );
		Map<K, Object> changed = new HashMap<K, Object>();

		Set<K> keys = new HashSet<K>( prop.keySet() );

		// Note : clear last data after old memory backup
		//
		this.properties.clear();

		// Parse all new properties
		//
		for ( Map.Entry<K, Object> ent : prop.entrySet() ) {
			// Note: forceAllow bypasses the read-only and type-change checks
			//
			Object newProp = ent.getValue();
			// forceAllow lets a key change its value type here, unlike setProp and updateProps.
			this.setPropInt( ent.getKey(), newProp, true );

			// Check if changed/added/removed
			//
			Object oldProp = old.remove( ent.getKey() );

			// Remove from additional list only if old property exists
			//
			if ( null != oldProp ) {
				// A key present before is not reported as added; it is reported as changed only if
				// its value differs.
				keys.remove( ent.getKey() );
				if ( false == PropertyUtil.equalValues( oldProp, newProp ) ) {
					changed.put( ent.getKey(), oldProp );
				}
			}
		}

		// Notify only if needed
		if ( false == keys.isEmpty() || false == changed.isEmpty() || false == old.isEmpty() ) {
			// Example: old {a=1, b=2} and new {b=3, c=4} give added {c}, removed {a=1} and changed
			// {b=2}.
			this.fireUpdate( keys, old, changed );
		}
	}

	@Override
	public final synchronized void setProps( IPropertiesObl<K> prop )
		throws NullPointerException, IllegalStateException
	{
		if ( null == prop ) {
			throw new NullPointerException( "keys" );
		}

		Map<K, Object> old = new HashMap<K, Object>( this.properties );
		Map<K, Object> changed = new HashMap<K, Object>();
		Set<K> keys = new HashSet<K>( prop.getListKey() );

		// Note : clear last data after old memory backup
		//
		this.properties.clear();

		// Parse all new properties
		//
		for ( K key : prop.getListKey() ) {
			// Note: use generic class 'Object' as going to Object setter
			Object value = prop.getProp( key, Object.class );

			// Note: forceAllow bypasses the read-only and type-change checks
			this.setPropInt( key, value, true );

			// Check if changed/added/removed
			//
			Object oldValue = old.remove( key );

			// Remove from additional list only if old property exists
			//
			if ( null != oldValue ) {
				keys.remove( key );
				if ( false == PropertyUtil.equalValues( oldValue, value ) ) {
					changed.put( key, oldValue );
				}
			}
		}
		// Notify only if needed
		if ( false == keys.isEmpty() || false == changed.isEmpty() || false == old.isEmpty() ) {
			this.fireUpdate( keys, old, changed );
		}
	}

	@Override
	public final synchronized void removeProps( Set<K> keys )
		throws NullPointerException, IllegalStateException
	{
		if ( null == keys ) {
			throw new NullPointerException( "keys" );
		}
		else if ( keys.contains( null ) ) {
			throw new NullPointerException( "keys contains null value" );
		}

		// Keys not present are skipped, so only keys actually removed appear in the event.
		Map<K, Object> prop = new HashMap<K, Object>( keys.size() );
		for ( K key : keys ) {
			Object oldValue = this.properties.remove( key );
			if ( null != oldValue ) {
				prop.put( key, oldValue );
			}
		}

		if ( false == prop.isEmpty() ) {
			// Note : only removals are notified
			this.fireUpdate( null, prop, null );
		}
	}

	/*
	 * ######################### Basic getters #########################
	 */

	/** {@inheritDoc} */
	@Override
	final public synchronized <T> T getProp( K key, Class<T> classType )
		throws NullPointerException, IllegalArgumentException
	{
		// Synchronized so a read never sees the map while a setter on the same store is
		// mid-update. The typed getters in PropertiesObl also route through here.
		return super.getProp( key, classType );
	}

	/** {@inheritDoc} */
	@Override
	final public synchronized int getCount()
	{
		return super.getCount();
	}

	/** {@inheritDoc} */
	@Override
	final public synchronized Set<K> getListKey()
	{
		return super.getListKey();
	}

	/** {@inheritDoc} */
	@Override
	final public synchronized boolean hasProp( K prop )
	{
		return super.hasProp( prop );
	}

	@Override
	final public void addListener( IPropertiesOblListener<K> listener )
	{
		if ( null == listener ) {
			throw new NullPointerException( "listener" );
		}
		synchronized ( this.listeners ) {
			this.listeners.add( listener );
		}
	}

	/** {@inheritDoc} */
	@Override
	final public void removeListener( IPropertiesOblListener<K> listener )
	{
		if ( null == listener ) {
			throw new NullPointerException( "listener" );
		}
		synchronized ( this.listeners ) {
			this.listeners.remove( listener );
		}
	}

	/**
	 * Notifies listeners about a single property update.
	 *
	 * @param key - property key
	 * @param oldValue - previous value, null when the property was added
	 * @param removed - true when the property has been removed
	 **/
	private void notifyChanged( K key, Object oldValue, boolean removed )
	{
		Set<K> added = null;
		Map<K, Object> remove = null;
		Map<K, Object> changed = null;

		if ( removed ) {
			// A removal event carries the last value of the removed key, so that value must exist.
			if ( oldValue == null ) {
				throw new IllegalArgumentException( "Removed property should have a non-null old value!" );
			}
			remove = Collections.singletonMap( key, oldValue );
		}
		else if ( oldValue == null ) {
			added = Collections.singleton( key );
		}
		else {
			changed = Collections.singletonMap( key, oldValue );
		}
		this.fireUpdate( added, remove, changed );
	}

	/**
	 * Fires an update event to all listeners.
	 *
	 * @param propertiesAdded - keys of added properties, may be null
	 * @param propertiesRemoved - removed properties with their last value, may be null
	 * @param propertiesChanged - changed properties with their old value, may be null
	 **/
	private void fireUpdate( Set<K> propertiesAdded, Map<K, Object> propertiesRemoved, Map<K, Object> propertiesChanged )
	{
		// Fire the event
		//
		synchronized ( this.listeners ) {
			// Listeners run on the caller's thread while both the store monitor and the listener
			// lock are held. A slow listener therefore blocks setters and listener registration.
			for ( IPropertiesOblListener<K> listener : new HashSet<IPropertiesOblListener<K>>( this.listeners ) ) {
				// Each listener gets its own read-only PropertiesObl copies of the removed and
				// changed maps, built through the codec again. The added set is passed as is and
				// shared.
				listener.propertiesUpdated( new EventUpdateProp<K>( this,
					propertiesAdded,
					null != propertiesRemoved ? new PropertiesObl<K>( this.codec, propertiesRemoved ) : null,
					null != propertiesChanged ? new PropertiesObl<K>( this.codec, propertiesChanged ) : null ) );
			}
		}
	}

}
