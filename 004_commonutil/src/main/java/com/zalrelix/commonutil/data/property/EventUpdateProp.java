package com.zalrelix.commonutil.data.property;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * Class used to notify about the update of properties of an element.
 * </p>
 */
public class EventUpdateProp<K extends Object> {

  /** Properties of the element whose configuration has been updated. */
  private final IPropertiesObl<K> properties;

  /** Keys of all properties added (i.e. which did not already exist). */
  private final Set<K> propsAdded;

  /** Values of all properties removed. */
  private final IPropertiesObl<K> propsRemoved;

  /** Values of all properties effectively updated. */
  private final IPropertiesObl<K> propsUpdated;

  /**
   * <p>
   * Constructor.
   * </p>
   *
   * <p>
   * At least one of the 3 sets of properties (<code>propsAdded</code>, <code>propsRemoved</code>, <code>propsUpdated</code>) must be specified.
   * </p>
   *
   * <p>
   * A {@code null} set of properties is interpreted as an empty set.
   * </p>
   *
   * @param properties
   *          properties of the element whose configuration has been updated
   * @param propsAdded
   *          keys of all properties added (i.e. which did not already exist)
   * @param propsRemoved
   *          all properties removed
   * @param propsUpdated
   *          all properties effectively updated
   * @throws NullPointerException
   *           invalid argument
   * @throws IllegalArgumentException
   *           no property is changed
   */
  public EventUpdateProp(final IPropertiesObl<K> properties, final Set<K> propsAdded, final IPropertiesObl<K> propsRemoved, final IPropertiesObl<K> propsUpdated)
    throws NullPointerException, IllegalArgumentException {

    // Check API state
    if (null == properties) {
      // properties also supplies the codec for the empty substitutes built below.
      throw new NullPointerException("properties");
    } // if

    // Check parameters consistency
    if (((null == propsAdded) || propsAdded.isEmpty()) &&
      ((null == propsRemoved) || (propsRemoved.getCount() == 0)) &&
      ((null == propsUpdated) || (propsUpdated.getCount() == 0))) {

      // null and empty count the same. At least one of the three must hold a change, so an event
      // where all three are null or empty is refused.
      throw new IllegalArgumentException("no property change submitted");
    } // if

    // Keep reference to properties
    this.properties = properties;

    // Keep list of added and removed properties
    this.propsAdded = ((null != propsAdded) ? propsAdded : Collections.<K> emptySet());
    // Null arguments are replaced by empty values, so the getters never return null. The
    // substitute for propsAdded is Collections.emptySet, which rejects modification. Non-null
    // arguments are kept by reference, not copied, so later changes to them show through the
    // getters.
    this.propsRemoved = ((null != propsRemoved) ? propsRemoved : new PropertiesObl(properties.getCodec(), Collections.<K, Object> emptyMap()));
    this.propsUpdated = ((null != propsUpdated) ? propsUpdated : new PropertiesObl(properties.getCodec(), Collections.<K, Object> emptyMap()));
  } // EventUpdateProp()


  /**
   * <p>
   * Access properties which exist in the updated element.
   * </p>
   *
   * @return properties
   */
  public IPropertiesObl<K> getProperties() {

    // Return properties of the updated element
    return (this.properties);
  } // getProperties()


  /**
   * <p>
   * Access properties which have been newly added.
   * </p>
   *
   * @return properties
   */
  public Set<K> getPropsAdded() {

    // Return list of added properties
    return (this.propsAdded);
  } // getPropsAdded()


  /**
   * <p>
   * Access properties which have been removed.
   * </p>
   *
   * @return properties
   */
  public IPropertiesObl<K> getPropsRemoved() {

    // Return list of removed properties
    return (this.propsRemoved);
  } // getPropsRemoved()


  /**
   * <p>
   * Access properties which have been effectively updated.
   * </p>
   *
   * @return properties
   */
  public IPropertiesObl<K> getPropsUpdated() {

    // Return list of updated properties
    return (this.propsUpdated);
  } // getPropsUpdated()


  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return ("EventUpdateProp {\n" +
      "properties=" + this.properties + '\n' +
      "propsAdded=" + this.propsAdded + '\n' +
      "propsRemoved=" + this.propsRemoved + '\n' +
      "propsUpdated=" + this.propsUpdated + '}');
  } // toString()

} // EventUpdateProp
