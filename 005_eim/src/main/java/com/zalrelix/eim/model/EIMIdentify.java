/*
 * Base for named identities: the required name drives ordering, equality and hashing, so two
 * objects of the same class with equal names are equal and share a hash.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.dev.EIMLogger;

public abstract class EIMIdentify<T extends EIMIdentify> implements IEIMIdentify,Comparable<T>{

  private final String name;

  public EIMIdentify(final String name){
    super();
    if(null==name){
      throw new NullPointerException("name");
    }
    this.name=name;
  }

  public final String getName(){
    return name;
  }

  @Override
  public String toString(){
    return name;
  }

  public int compareTo(final T that){
    if(this==that){
      return 0;
    }
    // Compares that to this, so sorting puts names in descending order.
    return that.getName().compareTo(this.getName());
  }

  @Override
  @SuppressWarnings("unchecked")
  public final boolean equals(final Object other){
    if(this==other){
      return true;
    }
    if(null==other){
      return false;
    }
    // Objects of different classes are never equal, even with the same name, and the mismatch is
    // logged as a warning.
    if(false==other.getClass().equals(this.getClass())){
      EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.GLOBAL,"Invalid class for comparison: "+this.getClass()+"!="+other.getClass());
      return false;
    }
    return 0==compareTo((T)other);
  }

  @Override
  public int hashCode(){
    return name.hashCode();
  }

}
