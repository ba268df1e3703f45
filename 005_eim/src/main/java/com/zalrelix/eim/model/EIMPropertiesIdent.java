/*
 * Login identity made of the inherited required name, a required password and an application id;
 * through EIMIdentify it is compared and hashed by the name alone.
 */
package com.zalrelix.eim.model;

public class EIMPropertiesIdent extends EIMIdentify implements IEIMPropertiesIdent{

  private static final String DEFAULT_APPLICATION="DemoMessenger";

  private final String applicationIdentify;
  private final String password;

  public EIMPropertiesIdent(final String name,final String password){
    this(name,password,null);
  }

  public EIMPropertiesIdent(final String name,final String password,final String applicationIdentify){
    super(name);
    if(null==password){
      throw new NullPointerException("password");
    }
    this.password=password;
    // A null application id falls back to the built-in default.
    this.applicationIdentify=null!=applicationIdentify?applicationIdentify:DEFAULT_APPLICATION;
  }

  public final String getPassword(){
    return password;
  }

  public final String getApplicationIdentify(){
    return applicationIdentify;
  }

  @Override
  public String toString(){
    return super.toString()+", application="+applicationIdentify;
  }

}
