/*
 * Holds a conference's named attributes in a map guarded by the instance lock, so each public
 * accessor is atomic on its own. Values are never null. Once a key has a value, every later put
 * for that key must use exactly the same class, which lets getTyped and getOrDefault check types
 * by class equality. set folds removal into the same call, and merge copies the other instance
 * before applying it.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConferenceAttributes implements Cloneable
{
    public static final String TITLE = "Title";
    public static final String IS_PUBLIC = "IsPublic";
    public static final String USER_INVITER = "UserInviter";

    private final Map<String, Object> map;

    /**
     * Copy constructor for clone: entries are copied straight into a new HashMap without going
     * through put, since the source's entries already passed put's checks.
     */
    private ConferenceAttributes( ConferenceAttributes that )
    {
        this.map = new HashMap<>(that.map);
    }

    public ConferenceAttributes()
    {
        // The cast selects the Map overload, and a null map gives an empty attribute set.
        this((Map<String, Object>) null);
    }

    public ConferenceAttributes( String key, Object value )
    {
        // Goes through put, so a null key or value throws NullPointerException.
        this(Collections.singletonMap(key, value));
    }

    public ConferenceAttributes( Map<String, Object> map )
    {
        this.map = new HashMap<>((null != map) ? map.size() : 2);
        if( null != map )
            putAll(map);
    }

    synchronized public boolean isEmpty()
    {
        return this.map.isEmpty();
    }

    synchronized public int size()
    {
        return this.map.size();
    }

    synchronized public void putAll( Map<String, Object> map )
    {
        for( Map.Entry<String, Object> me : map.entrySet() )
            put(me.getKey(), me.getValue());
    }

    // Check value class against the current attribute value
    synchronized public Object put( String key, Object value )
    {
        if( null == key )
            throw new NullPointerException("key");

        if( null == value )
            throw new NullPointerException("value");

        Object curValue = this.map.get(key);
        // Example: after put(IS_PUBLIC, Boolean.TRUE), put(IS_PUBLIC, "yes") throws here because
        // String is not Boolean; subclasses fail too, since the classes must be equal.
        if( (null != curValue) && (curValue.getClass() != value.getClass()) )
            throw new IllegalArgumentException("Invalid class: " + value + " expected: " + curValue.getClass());

        this.map.put(key, value);

        return curValue;
    }

    // return removed attributes value
    synchronized public Object remove( String key )
    {
        if( null == key )
            throw new NullPointerException("key");

        return this.map.remove(key);
    }

    // this is utility method with semantics of put and remove
    synchronized public Object set( String key, Object value )
    {
        // Null means delete, so set never stores null; both branches return the previous value.
        if( null == value )
        {
            return remove(key);
        }

        return put(key, value);
    }

    synchronized public Object get(String key)
    {
        if( null == key )
            throw new NullPointerException("key");

        return this.map.get(key);
    }

    public <T> T getTyped( String key, Class<T> clazz ) throws NullPointerException, IllegalArgumentException, ClassCastException
    {
        Object value = get(key);
        if( null == value )
            throw new IllegalArgumentException("No key " + key);

        // Exact class match, not instanceof: asking for Number when an Integer is stored throws
        // ClassCastException.
        if( value.getClass() != clazz )
            throw new ClassCastException("Unexpected class '" + value.getClass() + "' != '" + clazz + "' of key: " + key);

        //noinspection unchecked
        return (T) value;
    }

    synchronized public <T> T getOrDefault(String key, T dv )
    {
        Object curValue = this.map.get(key);
        if( null != curValue )
        {
            // With a null default this check is skipped and the stored value is returned as T
            // unchecked.
            if( (null != dv) && (curValue.getClass() != dv.getClass()) )
                throw new IllegalStateException("Invalid default class " + dv.getClass());

            return (T) curValue;
        }

        return dv;
    }

    public void merge( ConferenceAttributes that )
    {
        // The clone takes only that's lock and finishes before this lock is taken, so the two
        // locks are never held together.
        Map<String, Object> other = that.clone().map;
        synchronized( this )
        {
            for( Map.Entry<String, Object> me : other.entrySet() )
                this.set(me.getKey(), me.getValue());
        }
    }

    @Override
    synchronized public ConferenceAttributes clone()
    {
        return new ConferenceAttributes(this);
    }

    @Override
    synchronized public String toString()
    {
        return DbgEx.toString( null, this.map, 0 );
    }

}
