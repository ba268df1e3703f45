/*
 * Immutable message with a numeric type, sender, recipient, text, timestamp, optional reason and a
 * system flag. The private constructor validates everything, and the public ones fill in defaults:
 * type 0, the current time from EIMManagerDate, an empty sender and recipient, or the
 * service/error form. That form maps to type 98 or 99 and is always system. Types 98 and 99 count
 * as errors and must carry a reason; every other type discards a given reason.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

public class EIMMessage implements IMessage {

  private final int type;
  private final String sender;
  private final String recipient;
  private final String text;
  private final Date timeStamp;
  private final Reason reason;
  private final boolean system;

  private EIMMessage(final int type,final String sender,final String recipient,final String text,final Date timeStamp,final Reason reason,final boolean isSystem)
                                                                                    throws NullPointerException,IllegalArgumentException{
    // The type is checked first, so an unknown type fails before any null check.
    validateType(type);
    if(null==sender){
      throw new NullPointerException("sender");
    }
    if(null==recipient){
      throw new NullPointerException("recipient");
    }
    // text is required only for message types 0 and 1
    if(null==text && (type==0 || type==1)){
      throw new NullPointerException("message text");
    }
    if(null==timeStamp){
      throw new NullPointerException("timestamp");
    }
    this.type = type;
    this.sender = sender;
    this.recipient = recipient;
    // Null text is stored as an empty string, so getMessage never returns null.
    this.text = null == text ? "" : text;
    this.timeStamp = timeStamp;
    // A reason given with a non-error type is logged and discarded, not rejected.
    if(EIMMessage.isError(type)){
      if(null==reason){
        throw new NullPointerException("Reason is not defined for type: "+type);
      }
      this.reason=reason;
    }else{
      if(null!=reason){
        EIMLogger.getInstance().traceWarnFlagged(EIMLogger.LogModule.GLOBAL,"Reason is defined for type "+type+": "+reason,true);
      }
      this.reason=null;
    }
    // The system flag is allowed only for types 0, 98 and 99; for example, type 1 with isSystem
    // throws.
    if(isSystem && type!=0 && type!=98 && type!=99){
      throw new IllegalArgumentException("invalid message type when message is 'system' : "+type);
    }
    system=isSystem;
  }

  public EIMMessage(final int type,final String sender,final String recipient,final String text,final Date timeStamp,final boolean isSystem)
                                                                                    throws NullPointerException,IllegalArgumentException{
    this(type,sender,recipient,text,timeStamp,null,isSystem);
  }

  public EIMMessage(final int type,final String sender,final String recipient,final String text,final Date timeStamp)
                                                                                    throws NullPointerException,IllegalArgumentException{
    this(type,sender,recipient,text,timeStamp,false);
  }

  public EIMMessage(final String sender,final String recipient,final String text)
                                                                                    throws NullPointerException{
    this(0,sender,recipient,text,EIMManagerDate.getInstance().getNow());
  }

  public EIMMessage(final String text)
                                                                                    throws NullPointerException{
    // Uses an empty sender and recipient; type 0 requires text, so null text throws.
    this(0,"","",text,EIMManagerDate.getInstance().getNow());
  }

  public EIMMessage(final int type,final String sender,final String recipient,final String text)
                                                                                    throws NullPointerException{
    this(type,sender,recipient,text,EIMManagerDate.getInstance().getNow());
  }

  public EIMMessage(final boolean isService,final String sender,final String recipient,final String text,final Date timeStamp,final Reason reason)
                                               throws NullPointerException,IllegalArgumentException{
    // isService true gives type 98 and false gives 99. Both are error types, so a null reason
    // throws.
    this(isService?98:99,sender,recipient,text,timeStamp,reason,true);
  }

  @Override
    public int getType() {
        return type;
    }

  @Override
    public String getSender() {
        return sender;
    }

  @Override
    public String getRecipient() {
        return recipient;
    }

  @Override
    public String getMessage() {
        return text;
    }

  @Override
    public Date getTimeStamp() {
        return timeStamp;
    }

  @Override
  public Reason getReason(){
    return reason;
  }

  @Override
  public boolean isSystem(){
    return system;
  }

  @Override
    public String toString(){
    return "type="+type+", sender='"+sender+'\''+", recipient='"+recipient+'\''+", text='"+text+'\''+", timeStamp="+timeStamp+
           (null != reason ? "', reason="+reason : "")
           ;
  }

  protected static void validateType(final int type) throws IllegalArgumentException {
    switch(type){
      case 0:
      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 12:
      case 20:
      case 98:
      case 99:
        return;
      default:
        throw new IllegalArgumentException("Invalid message type: "+type);
    }
  }

  protected static boolean isMessageAdmin(final IMessage message){
    // Checks the same type set as isError, but reads it from any IMessage and does not validate
    // the type.
    return message.getType()==98 || message.getType()==99;
  }

  protected static boolean isError(final int type){
    // An unknown type throws here instead of returning false.
    validateType(type);
    return type==99 || type==98;
  }

}
