/*
 * Holds one user's profile details as a key/value map whose keys must come from a fixed
 * vocabulary, split into public string keys and private internal keys. The key prefix (Str, Is,
 * Int) fixes the value class, and putDetail enforces the vocabulary, the value rules, optional
 * service caps and that class before storing anything. Readers get typed values, a derived full or
 * display name, and the public or private subsets. Package methods let the owner apply updates
 * (changeDetails), drop null entries (validate) and compare against a new map
 * (checkDetailsChange), reporting change as CHANGED_ANY and CHANGED_PUBLIC bits.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EIMDetailsUser{

  private static final EIMLogger logger = EIMLogger.getInstance();

  /**
   * Bit flags that combine: a result of 3 means CHANGED_ANY (2) plus CHANGED_PUBLIC (1). The same
   * two values also serve as the operation code for changeDetails and checkDetailsChange.
   */
  public static final int
      CHANGED_NONE=     0
     ,CHANGED_PUBLIC=   1
     ,CHANGED_ANY=      2;

  /**
   * Each name equals one entry of privateKeys, and its prefix gives the value class: String,
   * Boolean or Integer.
   */
  public static final String
      INTERNAL_1="StrInter1"
     ,INTERNAL_2="StrInter2"
     ,INTERNAL_3="StrInter3"
     ,INTERNAL_4="StrInter4"
     ,INTERNAL_5="StrInter5"
     ,INTERNAL_6_BOOL="IsInter6"
     ,INTERNAL_7_INT="IntInter7"
     ,INTERNAL_8_INT="IntInter8";

  // key prefix defines the value type
  private static final Pattern typePattern=Pattern.compile("(Str|Is|Int)(.+)");

  private static final String[] nameKeys={"StrNameFirst","StrNameMiddle","StrNameLast"};

  // list of public keys (keys for convertable details)
  private final static Set<String> publicKeys;
  // list of private details
  private final static Set<String> privateKeys;
  // joint list of all keys
  private final static Set<String> allKeys;

  static{
    // LinkedHashSet keeps insertion order, so the sets returned by getListKeyPublic and the
    // related getters list keys in the order written here.
    Set<String> temp=new LinkedHashSet<String>(47);

    // filling list of all known public keys
    temp.add("StrComment");
    // common details
    temp.add("StrUrl");
    temp.add("StrUrlWork");
    // names
    temp.add("StrNameFirst");
    temp.add("StrNameLast");
    temp.add("StrNameMiddle");
    temp.add("StrNameFull");
    // details
    temp.add("StrNameAlias");
    temp.add("StrNameNick");
    temp.add("StrBirthday");
    temp.add("StrDateBirthday");
    temp.add("StrGender");
    temp.add("StrMaritalStatus");
    temp.add("StrDateAnniversary");
    // emails
    temp.add("StrEmail");
    temp.add("StrEmail2");
    temp.add("StrEmail3");
    temp.add("StrEmail4");
   // languages
    temp.add("StrLanguage");
    temp.add("StrLanguage2");
    temp.add("StrLanguage3");
    // phones
    temp.add("StrPhoneHome");
    temp.add("StrPhoneWork");
    temp.add("StrPhoneMobile");
    temp.add("StrPhonePager");
    temp.add("StrPhoneFax");
    temp.add("StrPhoneOther");
    // organization & address
    temp.add("StrTitle");
    temp.add("StrCompany");
    temp.add("StrAddressHome");
    temp.add("StrStateHome");
    temp.add("StrZipHome");
    temp.add("StrCityHome");
    temp.add("StrCountryHome");
    temp.add("StrAddressWork");
    temp.add("StrStateWork");
    temp.add("StrZipWork");
    temp.add("StrCityWork");
    temp.add("StrCountryWork");

    temp.add("StrImMsn");
    temp.add("StrImLsc");
    temp.add("StrImSametime");
    temp.add("StrImAim");
    temp.add("StrImIrc");
    temp.add("StrImGtalk");
    temp.add("StrImSkype");
    temp.add("StrImIcq");
    temp.add("StrQq");

    publicKeys=Collections.unmodifiableSet(temp);

    temp=new LinkedHashSet<String>(8);
    // local details
    temp.add("StrInter1");
    temp.add("StrInter2");
    temp.add("StrInter3");
    temp.add("StrInter4");
    temp.add("StrInter5");
    temp.add("IsInter6");
    temp.add("IntInter7");
    temp.add("IntInter8");
    privateKeys=Collections.unmodifiableSet(temp);

    // creating joint keys set
    temp=new LinkedHashSet<String>(publicKeys.size()+privateKeys.size());
    temp.addAll(publicKeys);
    temp.addAll(privateKeys);
    allKeys=Collections.unmodifiableSet(temp);
  }

  /**
   * May hold null values that arrive through putDetail, until validate removes them.
   */
  private final Map<String,Object> props;

  // used to clone
  private EIMDetailsUser(final int capacity){
    props=new HashMap<String,Object>(capacity);
  }

  /**
   * Builds single-entry details; an unknown or invalid key is only logged, which leaves the
   * details empty.
   */
  private EIMDetailsUser(final String key,final Object value){
    this(1);
    putDetail(key,value,null);
  }

  /** Creates empty details map */
  public EIMDetailsUser(){
    this(0);
  }

  public EIMDetailsUser(final Map<String,?> serviceDetails){
   this(serviceDetails,null);
  }

  /**
   * Copies the valid details of the supplied map, filtered by the service caps if given.
   */
  public EIMDetailsUser(final Map<String,?> serviceDetails,final IEIMCaps caps){
    // Every entry goes through putDetail, so rejected entries are logged and skipped and the
    // result may hold fewer entries than the input. A null map throws NullPointerException from
    // size().
    this(serviceDetails.size());
    for(Map.Entry<String,?> e:serviceDetails.entrySet()){
      putDetail(e.getKey(),e.getValue(),caps);
    }
  }

  public static EIMDetailsUser createDetailsSingle(final String key,final Object value){
    return new EIMDetailsUser(key,value);
  }

  public static EIMDetailsUser createDetailsNickName(final String serviceNickName){
    return createDetailsSingle(EIMDetailsUser.nickName,serviceNickName);
  }

  public static EIMDetailsUser createDetailsAlias(final String userAlias){
    return createDetailsSingle(EIMDetailsUser.alias,userAlias);
  }

  public final Object getProp(final String key){
    // DO NOT lowercase strKey!!
    return props.get(key);
  }

  public final String getPropStr(final String strKey){
    // Casts without checking, so reading a non-Str key such as IntInter7 that holds a value throws
    // ClassCastException.
    return (String)getProp(strKey);
  }

  public final Integer getPropInt(final String strKey){
    return (Integer)getProp(strKey);
  }

  public final Boolean getPropBool(final String strKey){
    return (Boolean)getProp(strKey);
  }

  public final String getNameNick(){
    return getPropStr(EIMDetailsUser.nickName);
  }

  public final String getAlias(){
    return getPropStr(EIMDetailsUser.alias);
  }

  private static final String nameFull="StrNameFull";
  private static final String nickName="StrNameNick";
  private static final String alias="StrNameAlias";

  public final String getNameFull(){
    // A stored full name takes precedence; otherwise the name is built from its parts.
    String strNameFull=getPropStr(EIMDetailsUser.nameFull);
    return null!=strNameFull
             ? strNameFull
             : joinNameParts();
  }

  /**
   * Joins first, middle and last with single spaces and skips null parts: first A, no middle and
   * last C give "A C". Returns null only when all three are null. An empty part adds no text, and
   * no space follows it, because a space is added only once the builder is non-empty.
   */
  private String joinNameParts(){
    boolean isAllNullNameParts=true;
    final StringBuilder builder=new StringBuilder(40);
    for(int i=0;i<nameKeys.length;i++){
      String namePart=getPropStr(nameKeys[i]);
      if(null!=namePart){
        isAllNullNameParts=false;
        if(builder.length()>0){
          builder.append(' ');
        }
        builder.append(namePart);
      }
    }
    return isAllNullNameParts
             ? null
             : builder.toString();
  }

  /**
   * Returns alias OR nickname OR full name in this order.
   * Returns null if none of them is set or not empty.
   */
  public final String getNameDisplay(){
    // Empty strings count as absent at each step, so an empty alias falls through to the nickname
    // and then to getNameFull.
    String str=getAlias();
    if(null==str || str.length()==0){
      str=getNameNick();
    }
    if(null==str || str.length()==0){
      str=getNameFull();
    }
    return str!=null && str.length()>0
             ? str
             : null;
  }

  /**
   * Checks run in order: the key is in the vocabulary; the value is allowed; the service supports
   * the key when caps is given; the value class matches the key prefix. Any failure logs a warning
   * and drops the entry without throwing. A null value passes every check and is stored as null.
   */
  private void putDetail(final String detailName,final Object value,final IEIMCaps caps){
    if(false==isValid(detailName)){
      logger.traceWarn(EIMLogger.LogModule.GLOBAL,"Unknown key: "+detailName);
      return;
    }
    if(false==isValidValue(detailName,value)){
      logger.traceWarn(EIMLogger.LogModule.GLOBAL,"Invalid value: "+value+" for key: "+detailName);
      return;
    }

    if(null!=caps){
      // Support is asked with the fixed id 15, not a caller-supplied service id.
      if(false==caps.isSupportedPropKey(15,detailName)){
        logger.traceWarn(EIMLogger.LogModule.GLOBAL,"Unsupported key by service: "+detailName);
        return;
      }
    }

    // Every key in the vocabulary starts with Str, Is or Int, so type is non-null here. For
    // example, IsInter6 needs a Boolean, so a String value is rejected.
    Class type=typeOfKey(detailName);
    if(null!=type){
      if(null!=value && false==type.isInstance(value)){
        logger.traceWarn(EIMLogger.LogModule.GLOBAL,"Unexpected detail class "+DbgEx.toStringShortest(value.getClass())+'/'
                                                     +DbgEx.toStringShortest(type)
                                                       +": "+detailName
                                                         +'='+value);
      }else{
        props.put(detailName,value);
      }
    }
  }

  /**
   * CHANGED_PUBLIC clears everything and then falls through to CHANGED_ANY, which copies each
   * entry; an entry whose value is null deletes that key instead of storing it. Passing this
   * object is refused, since clearing or removing would change the map that is being read.
   */
  final void changeDetails(final EIMDetailsUser updatedDetails,final int operation){
    if(this==updatedDetails){
      throw new IllegalArgumentException("Cannot update details with itself");
    }
    switch(operation){
      case CHANGED_PUBLIC:
        props.clear();
        // NO break
      case CHANGED_ANY:
        for(Map.Entry<String,Object> e:updatedDetails.props.entrySet()){
          if(null!=e.getValue()){
            props.put(e.getKey(),e.getValue());
          }else{
            // remove key/value pairs if value is null
            props.remove(e.getKey());
          }
        }
        break;
      default:
        throw new IllegalArgumentException("Invalid operation: " + operation);
    }
  }

  /**
   * Removing through the iterator is the only way to delete entries inside this loop without a
   * ConcurrentModificationException.
   */
  final void validate(){
    Iterator<Map.Entry<String,Object>> iter=props.entrySet().iterator();
    while(iter.hasNext()){
      Map.Entry<String,Object> e=iter.next();
      if(null==e.getValue()){
        iter.remove();
      }
    }
  }

  private static Class typeOfKey(final String strKey) {
    if (null == strKey) {
      throw new NullPointerException("strKey");
    }
    // matches() needs the whole key to be a known prefix plus at least one more character, so a
    // bare "Str" or "Name" goes to the else branch and yields null.
    final Matcher matcher=typePattern.matcher(strKey);
    if(matcher.matches()){
      String typeName=matcher.group(1);
      if(typeName.equals("Str")){
        return String.class;
      }
      if(typeName.equals("Is")){
        return Boolean.class;
      }
      if(typeName.equals("Int")){
        return Integer.class;
      }
      logger.traceWarn(EIMLogger.LogModule.GLOBAL,"Unknown type in key: "+strKey);
    }else{
      logger.traceWarn(EIMLogger.LogModule.GLOBAL,"Key does not specify type: "+strKey);
    }
    return null;
  }

  final Map<String,String> getListPropPublic(){
    // Copies only public keys with non-null values. Every public key has the Str prefix, and
    // putDetail stored only Strings under them, so the cast in getPropStr holds.
    final Map<String,String> map=new LinkedHashMap<String,String>(props.size());
    for(String key:props.keySet()){
      if(publicKeys.contains(key)){
        final String strValue=getPropStr(key);
        if(null!=strValue){
          map.put(key,strValue);
        }
      }
    }
    return map;
  }

  final Map<String,Object> getListPropPrivate(){
    final Map<String,Object> map=new LinkedHashMap<String,Object>(props.size());
    for(String key:props.keySet()){
      if(privateKeys.contains(key)){
        final Object value=getProp(key);
        if(null!=value){
          map.put(key,value);
        }
      }
    }
    return map;
  }

  //==========================================================================//
  // GENERIC                                                                  //
  //==========================================================================//

  public int getCount(){
    return props.size();
  }

  /**
   * Returns a read-only view, not a copy, so later changes to these details show through it.
   */
  public Map<String,Object> getListProp(){
    return Collections.unmodifiableMap(props);
  }

  @Override
  public boolean equals(final Object that){
    if(this==that){
      return true;
    }
    if(null==that || this.getClass()!=that.getClass()){
      return false;
    }
    // Equality and the hash use only the map, so null-valued entries count: details holding
    // StrUrl=null differ from empty details until validate runs.
    return this.props.equals(((EIMDetailsUser)that).props);
  }

  @Override
  public int hashCode(){
    return props.hashCode();
  }

  @Override
  public String toString(){
    return toString(0);
  }

  public String toString(final int mode){
    return DbgEx.toString(null,props,mode);
  }

  @Override
  protected EIMDetailsUser clone(){
    // Entries go into a fresh map, so later puts on either object don't affect the other. The
    // values themselves are shared.
    final EIMDetailsUser cloned=new EIMDetailsUser(this.props.size());
    cloned.props.putAll(this.props);
    return cloned;
  }

  public static boolean isChanged(final int changed){
    // Masks out the CHANGED_ANY bit: 3 and 2 give true, while 1 and 0 give false.
    return EIMDetailsUser.CHANGED_ANY==(changed&EIMDetailsUser.CHANGED_ANY);
  }

  public static boolean isChangedPublic(final int changed){
    // Masks out the CHANGED_PUBLIC bit: 1 and 3 give true, while 2 and 0 give false.
    return EIMDetailsUser.CHANGED_PUBLIC==(changed&EIMDetailsUser.CHANGED_PUBLIC);
  }

  /**
   * Compares current details with mapPropNew.
   *
   * @return CHANGED_ANY flag if any supported detail differs,
   *         plus CHANGED_PUBLIC flag if a differing detail is public
   */
  public int checkDetailsChange(final Map<String,?> mapPropNew,final int operation,final IEIMCaps caps,final int serviceId){
    // CHANGED_ANY walks only the keys of mapPropNew, so a local key missing from the new map goes
    // unnoticed. CHANGED_PUBLIC walks both directions and ORs the results, which also catches
    // removed keys.
    int changed;
    switch(operation){
      case EIMDetailsUser.CHANGED_PUBLIC:
        changed=diffDetails(mapPropNew,this.props,caps,serviceId) |
                diffDetails(this.props,mapPropNew,caps,serviceId);
        break;
      case EIMDetailsUser.CHANGED_ANY:
        changed=diffDetails(this.props,mapPropNew,caps,serviceId);
        break;
      default:
        throw new IllegalArgumentException("operation");
    }
    return changed;
  }

  /**
   * Walks map and looks each key up in that. A key absent from that reads as null, so null and
   * absent compare equal. Keys the caps report as unsupported for serviceId are skipped. The first
   * differing public key sets both bits and ends the loop, since the result cannot grow further; a
   * differing private key only sets CHANGED_ANY, and scanning continues.
   */
  private static int diffDetails(final Map<String,?> that,final Map<String,?> map,final IEIMCaps caps,final int serviceId){
    int changed=EIMDetailsUser.CHANGED_NONE;
    for(Map.Entry<String,?> e:map.entrySet()){
      String strKey=e.getKey();
      if(null!=caps){
        if(false==caps.isSupportedPropKey(serviceId,strKey)){
          continue;
        }
      }
      int subChanged=EIMDetailsUser.CHANGED_NONE;
      Object value=e.getValue();
      Object valueLocal=that.get(strKey);
      if(null==value){
        if(null!=valueLocal){
          subChanged|=EIMDetailsUser.CHANGED_ANY;
        }
      }else{
        if(false==value.equals(valueLocal)){
          subChanged|=EIMDetailsUser.CHANGED_ANY;
        }
      }

      if(subChanged>0){
        changed|=EIMDetailsUser.CHANGED_ANY;
      }

      if(subChanged>0 && EIMDetailsUser.isPublic(strKey)){
        changed|=EIMDetailsUser.CHANGED_PUBLIC;
        break;
      }

    }
    return changed;
  }

  /**
   * Just add or even replace current details with private details set from that
   */
  public void mergeDetailsPrivate(final EIMDetailsUser that){
    // Adds or replaces only the non-null private entries of that; public keys, and private keys
    // that that lacks, stay as they are.
    props.putAll(that.getListPropPrivate());
  }

  public static void validateOperation(final int operation) throws IllegalArgumentException {
    switch(operation){
      case EIMDetailsUser.CHANGED_ANY:
      case EIMDetailsUser.CHANGED_PUBLIC:
        // ok
        break;
      default:
        throw new IllegalArgumentException("Invalid operation: "+operation);
    }
  }

  // true if maybe key
  public static final boolean isValid(final String key){
    return null!=key && allKeys.contains(key);
  }

  public static final boolean isValidValue(final String key,final Object value){
    // Null is always allowed and other keys accept any value, but StrGender accepts only the exact
    // strings "male" or "female".
    return null==value || false=="StrGender".equals(key) || value.equals("male") || value.equals("female");
  }

  public static final boolean isPrivate(final String key){
    // Unlike isValid, a null key throws here instead of returning false.
    if(null==key){
      throw new NullPointerException("key");
    }
    return privateKeys.contains(key);
  }

  public static final boolean isPublic(final String key){
    if(null==key){
      throw new NullPointerException("key");
    }
    return publicKeys.contains(key);
  }

  public static final Set<String> getListKeyPublic(){
    return publicKeys;
  }

  public static final Set<String> getListKeyPrivate(){
    return privateKeys;
  }

  public static final Set<String> getListKeyAll(){
    return allKeys;
  }

}
