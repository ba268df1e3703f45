/*
 * Base for values that are both skin configuration and XML-persistable, and it makes clone public.
 */
package qnext.external.services.common.xml;

import qnext.external.services.common.gui.skin.SkinConfig;
import qnext.external.services.lib.xml.dom.serial.XmlPersistable;

public abstract class XmlSerializable implements SkinConfig, XmlPersistable 
{
  /**
   * Object.clone makes a shallow copy if the runtime class implements Cloneable and throws
   * CloneNotSupportedException otherwise.
   */
  @Override
  public Object clone() throws CloneNotSupportedException 
  {
    return( super.clone() );
  }
}
