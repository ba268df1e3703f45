package com.zalrelix.commonutil.data.property;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Interface for basic property manipulations.
 * </p>
 *
 * @param <K>
 *          type of properties' key
 */
public interface IManipulatorPropertiesObl<K extends Object> {

  /* ################# Single property manipulations ################# */

  /**
   * <p>
   * Set the value of a single property.
   * </p>
   *
   * @param key
   *          key of the property
   * @param value
   *          property value
   * @throws NullPointerException
   *           invalid parameter
   * @throws IllegalStateException
   *           properties cannot be modified
   * @throws ClassCastException
   *           property value has incorrect type
   */
  public void setProp(K key, Object value) throws NullPointerException, IllegalStateException, ClassCastException;


  /**
   * <p>
   * Remove an existing property.
   * </p>
   *
   * @param key
   *          key of the property
   * @throws NullPointerException
   *           invalid parameter
   * @throws IllegalStateException
   *           properties cannot be modified
   */
  public void removeProp(K key) throws NullPointerException, IllegalStateException;


  /* ################# Multiple properties manipulations ################# */

  /**
   * <p>
   * Update one or multiple existing properties.
   * </p>
   *
   * @param updates
   *          keys of updated properties, mapped to their values
   * @throws NullPointerException
   *           invalid parameter
   * @throws IllegalStateException
   *           properties cannot be modified
   * @throws ClassCastException
   *           property value has incorrect type
   */
  public void updateProps(Map<K, Object> updates) throws NullPointerException, IllegalStateException, ClassCastException;


  /**
   * <p>
   * Update one or multiple existing properties.
   * </p>
   *
   * @param updates
   *          keys of updated properties, mapped to their values
   * @throws NullPointerException
   *           invalid parameter
   * @throws IllegalStateException
   *           properties cannot be modified
   * @throws ClassCastException
   *           property value has incorrect type
   */
  public void updateProps(IPropertiesObl<K> updates) throws NullPointerException, IllegalStateException, ClassCastException;


  /**
   * <p>
   * Set one or multiple properties.
   * </p>
   *
   * @param setProps
   *          keys of properties, mapped to their values
   * @throws NullPointerException
   *           invalid parameter
   * @throws IllegalStateException
   *           properties cannot be modified
   */
  public void setProps(Map<K, Object> setProps) throws NullPointerException, IllegalStateException;


  /**
   * <p>
   * Set one or multiple properties.
   * </p>
   *
   * @param setProps
   *          keys of properties, mapped to their values
   * @throws NullPointerException
   *           invalid parameter
   * @throws IllegalStateException
   *           properties cannot be modified
   */
  public void setProps(IPropertiesObl<K> setProps) throws NullPointerException, IllegalStateException;


  /**
   * <p>
   * Remove existing properties.
   * </p>
   *
   * @param keys
   *          keys of properties
   * @throws NullPointerException
   *           invalid parameter
   * @throws IllegalStateException
   *           properties cannot be modified
   */
  public void removeProps(Set<K> keys) throws NullPointerException, IllegalStateException;

} // IManipulatorPropertiesObl
