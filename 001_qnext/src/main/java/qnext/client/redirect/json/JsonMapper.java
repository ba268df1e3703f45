/*
 * Turns the generic tree a JSON parser produces (Maps, Lists, Strings, Booleans, and Long or
 * Double numbers) into instances of a requested class. convert picks a branch from the target
 * class, and each branch checks the source's runtime type, returning null when it does not fit.
 * asBean and asArray call convert again for every property or element, so nested data is handled
 * by recursion. Each convert call catches any Throwable from its branch and returns null. A
 * failure inside a nested value therefore yields null for that value only, while a failure in
 * asBean itself nulls the whole bean. The test methods parse sample JSON with JsonParser and feed
 * the result to convert.
 */
package qnext.client.redirect.json;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qnext.client.server.storage.Header;
import qnext.client.server.storage.QnextContainer;

/**
 * Holds no fields, so one instance can serve any number of convert calls.
 */
public class JsonMapper {

    //
    // PUBLIC
    //

    public Object convert(Class clazz, Object source) {
        // A null class or source gives null before any branch runs; the checks below are ordered
        // and the first match wins.
        if (clazz == null || source == null) return null;

        try{
            // isAssignableFrom(ArrayList.class) holds for ArrayList and for every type it extends
            // or implements, including List, Collection and Object. A property declared as Object
            // therefore takes the list branch too, and it gets null unless its JSON value is an
            // array.
            if(clazz.isAssignableFrom(ArrayList.class)){
                return asList(clazz, source);
            }else
            if(clazz.isArray()){
                return asArray(clazz, source);
            }else
            if(clazz.isAssignableFrom(String.class)){
                return asString(clazz, source);
            }else
            if(clazz.isAssignableFrom(boolean.class) || clazz == Boolean.class){
                return asBoolean(clazz, source);
            }else
            if(clazz.isAssignableFrom(long.class) || clazz == Long.class){
                return asLong(clazz, source);
            }else
            if(clazz.isAssignableFrom(int.class) || clazz == Integer.class){
                return asInteger(clazz, source);
            }else
            if(clazz.isAssignableFrom(short.class) || clazz == Short.class){
                return asShort(clazz, source);
            }else
            if(clazz.isAssignableFrom(byte.class) || clazz == Byte.class){
                return asByte(clazz, source);
            }else
            if(clazz.isAssignableFrom(double.class) || clazz == Double.class){
                return asDouble(clazz, source);
            }else
            if(clazz.isAssignableFrom(float.class) || clazz == Float.class){
                return asFloat(clazz, source);
            }else {
                // Any class not matched above is treated as a bean built from a JSON object.
                return asBean(clazz, source);
            }


        }catch(Throwable ex){
            return null;
        }

    }

    //
    // PRIVATE
    //

    private String asString(Class clazz, Object source) throws Exception{
        // Only an actual String passes; a number or boolean is not turned into text, and the null
        // returned here is what asBean hands to the setter.
        if(clazz == null || source == null) return null;
        if(source instanceof String == false) return null;
        return (String)source;
    }

    /**
     * Accepts the four integral wrapper types. JsonParser yields Long by default, or Integer when
     * built with useLong false, and it yields Double for anything with a fraction or exponent,
     * which fails this test.
     */
    private boolean isIntegral(Object source){
        if(source == null) return false;
        if(source instanceof Byte) return true;
        if(source instanceof Short) return true;
        if(source instanceof Integer) return true;
        if(source instanceof Long) return true;
        return false;
    }


    /**
     * Narrows with intValue and no range check: a parsed Long 3000000000 becomes -1294967296. A
     * Double source returns null, so a JSON 1.0 never fills an int.
     */
    private Integer asInteger(Class clazz, Object source) throws Exception{
        if(clazz == null || source == null) return null;
        if(isIntegral(source) == false) return null;
        Integer r = null;
        if(source instanceof Long) r = ((Long)source).intValue();
        else if(source instanceof Integer) r = ((Integer)source).intValue();
        else if(source instanceof Short) r = ((Short)source).intValue();
        else if(source instanceof Byte) r = ((Byte)source).intValue();
        return r;
    }

    private Long asLong(Class clazz, Object source) throws Exception{
        if(clazz == null || source == null) return null;
        if(isIntegral(source) == false) return null;
        Long r = null;
        if(source instanceof Long) r = ((Long)source).longValue();
        else if(source instanceof Integer) r = ((Integer)source).longValue();
        else if(source instanceof Short) r = ((Short)source).longValue();
        else if(source instanceof Byte) r = ((Byte)source).longValue();
        return r;
    }

    /**
     * shortValue keeps the low sixteen bits, so values beyond the short range wrap just as in
     * asInteger.
     */
    private Short asShort(Class clazz, Object source) throws Exception{
        if(clazz == null || source == null) return null;
        if(isIntegral(source) == false) return null;
        Short r = null;
        if(source instanceof Long) r = ((Long)source).shortValue();
        else if(source instanceof Integer) r = ((Integer)source).shortValue();
        else if(source instanceof Short) r = ((Short)source).shortValue();
        else if(source instanceof Byte) r = ((Byte)source).shortValue();
        return r;
    }

    /**
     * byteValue keeps the low eight bits, so a Long 300 becomes 44.
     */
    private Byte asByte(Class clazz, Object source) throws Exception{
        if(clazz == null || source == null) return null;
        if(isIntegral(source) == false) return null;
        Byte r = null;
        if(source instanceof Long) r = ((Long)source).byteValue();
        else if(source instanceof Integer) r = ((Integer)source).byteValue();
        else if(source instanceof Short) r = ((Short)source).byteValue();
        else if(source instanceof Byte) r = ((Byte)source).byteValue();
        return r;
    }

    /**
     * Only a Boolean source passes; a string "true" or a number 0 or 1 gives null.
     */
    private Boolean asBoolean(Class clazz, Object source) throws Exception{
        if(clazz == null || source == null) return null;
        if(Boolean.class.isAssignableFrom(source.getClass()) == false) return null;
        return (Boolean)source;
    }


    /**
     * Accepts only floating-point sources, so an integral JSON value such as 10 returns null here;
     * a Double narrows to the nearest float.
     */
    private Float asFloat(Class clazz, Object source) throws Exception{
        if(clazz == null || source == null) return null;
        if(source instanceof Double == false && source instanceof Float == false) return null;
        Float r = null;
        if(source instanceof Double) r = ((Double)source).floatValue();
        else if(source instanceof Float) r = ((Float)source).floatValue();
        return r;
    }

    /**
     * A Float source widens exactly; integral sources are rejected, as in asFloat.
     */
    private Double asDouble(Class clazz, Object source) throws Exception{
        if(clazz == null || source == null) return null;
        if(source instanceof Double == false && source instanceof Float == false) return null;
        Double r = null;
        if(source instanceof Double) r = ((Double)source).doubleValue();
        else if(source instanceof Float) r = ((Float)source).doubleValue();
        return r;
    }


    /**
     * Needs a Map source and a class with an accessible no-argument constructor; if newInstance
     * fails, the exception goes to convert's catch.
     */
    private Object asBean(Class clazz, Object source) throws Exception{
        if(clazz == null || source==null) return null;
        if(source instanceof Map == false) return null;

        Map map = (Map)source;

        Object bean = clazz.newInstance();

        // Introspector reports properties from getter and setter methods. A read-only property,
        // such as class from getClass, has no write method and is skipped below.
        BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
        PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();

        for (int i = 0; i<descriptors.length; i++) {
            PropertyDescriptor descriptor = descriptors[i];
            String fieldName = descriptor.getName();
            Method setter = descriptor.getWriteMethod();
            if(setter != null){
                // Keys are matched against Introspector property names, which lower the first
                // letter unless the first two letters are upper case: setVersion reads key
                // version, and setUID reads key UID. Map keys with no matching property are
                // ignored.
                Object rawValue = map.get(fieldName);
                // A missing key or a JSON null leaves the property at whatever the constructor
                // set.
                if(rawValue != null){
                    // Recurses with the property's declared type, so nested objects, arrays and
                    // lists are converted before they are set.
                    Object fieldValue = convert(descriptor.getPropertyType(), rawValue);
                    // If the converted value is null for a primitive property, for example 1.5 for
                    // a long, invoke throws IllegalArgumentException. That exception escapes
                    // asBean and makes this whole bean null.
                    setter.invoke(bean, new Object[]{fieldValue});
                }
            }
        }

        return bean;
    }

    /**
     * Only a List source fits, and the new array has exactly the list's length.
     */
    private Object asArray(Class clazz, Object source) throws Exception{
        if(clazz == null || source == null) return null;
        if(source instanceof List == false) return null;
        List list = (List)source;

        Class componentType = clazz.getComponentType();
        Object array = Array.newInstance(componentType, list.size());
        for(int i=0; i<list.size(); i++){
            // Each element is converted to the component type. An element that does not convert is
            // stored as null in an object array, but in a primitive array Array.set rejects null
            // and the whole array becomes null.
            Array.set(array, i, convert(componentType, list.get(i)));
        }

        return array;
    }

    /**
     * Returns a new ArrayList holding the same element references. Elements are not converted, so
     * a list of JSON objects stays a list of Maps.
     */
    private Object asList(Class clazz, Object source) throws Exception{
        if(clazz == null || source == null) return null;
        if(source instanceof List == false) return null;
        List list = (List)source;

        Class componentType = source.getClass();
        ArrayList r = new ArrayList();
        for(int i=0; i<list.size(); i++){
            r.add(list.get(i));
        }

        return r;
    }

    //
    // TEST
    //


    public void testSingleObject(){
        // Parses one JSON object and maps it onto Header by matching keys to Header's bean
        // property names, then prints the result.
        String jsonData = "{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100}";
        Object parsed = new JsonParser().parse(jsonData);
        Header header = (Header)new JsonMapper().convert(Header.class, parsed);
        System.out.println(header.toString());
    }

    public void testObjectArray(){
        String jsonData = "[{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100},{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100},{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100}]";
        Object parsed = new JsonParser().parse(jsonData);
        // new Header[3].getClass() supplies the Header[] class; the parsed list's length, three
        // here, sets the length of the result.
        Object array = new JsonMapper().convert(new Header[3].getClass(), parsed);
        int a = 1;
    }

    public void testArrayOfObjects(){
        String jsonData = "[{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100},{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100},{\"accountMessage\":\"yo\",\"accountStatus\":0,\"displayType\":1,\"hiliteOnline\":true,\"linked\":false,\"onClose\":0,\"setAwayIdleTime\":10,\"showContainers\":true,\"showEmptyGroups\":false,\"showOffline\":true,\"showOnClose\":false,\"sortEvents\":true,\"sortType\":0,\"version\":100}]";
        Object parsed = new JsonParser().parse(jsonData);
        // Passing ArrayList's class routes the data to asList, so the result holds the three
        // parsed Maps unchanged.
        Object array = new JsonMapper().convert(new ArrayList().getClass(), parsed);
        int a = 1;
    }

    public void testContactsTree(){
        String jsonData = "{\"bans\":{\"UID\":0,\"childCount\":3,\"children\":[{\"UID\":12551,\"childCount\":0,\"children\":[],\"name\":\"BannedUserOne\",\"parent\":null,\"reason\":\"\",\"time\":0},{\"UID\":35383,\"childCount\":0,\"children\":[],\"name\":\"bannedtwo ( ?? )\",\"parent\":null,\"reason\":\"\",\"time\":0},{\"UID\":48341,\"childCount\":0,\"children\":[],\"name\":\"bannedthree\",\"parent\":null,\"reason\":\"\",\"time\":0}],\"name\":\"root\",\"parent\":null},\"contacts\":{\"UID\":0,\"childCount\":7,\"children\":[{\"UID\":-103,\"childCount\":13,\"children\":[{\"UID\":2,\"childCount\":0,\"children\":[],\"name\":\"HomePc\",\"parent\":null},{\"UID\":10106,\"childCount\":0,\"children\":[],\"name\":\"ContactOne\",\"parent\":null},{\"UID\":149142,\"childCount\":0,\"children\":[],\"name\":\"????? ???\",\"parent\":null},{\"UID\":5483,\"childCount\":0,\"children\":[],\"name\":\"ContactTwo\",\"parent\":null},{\"UID\":5479,\"childCount\":0,\"children\":[],\"name\":\"ContactThree\",\"parent\":null},{\"UID\":298234,\"childCount\":0,\"children\":[],\"name\":\"ContactFour\",\"parent\":null},{\"UID\":-100000,\"childCount\":0,\"children\":[],\"name\":\"mailcontact\",\"parent\":null},{\"UID\":-100001,\"childCount\":0,\"children\":[],\"name\":\"Sample Person\",\"parent\":null},{\"UID\":5591,\"childCount\":0,\"children\":[],\"name\":\"ContactFive\",\"parent\":null},{\"UID\":12,\"childCount\":0,\"children\":[],\"name\":\"ContactOne\",\"parent\":null},{\"UID\":3,\"childCount\":0,\"children\":[],\"name\":\"HomeLaptop111\",\"parent\":null},{\"UID\":5515,\"childCount\":0,\"children\":[],\"name\":\"Contact-5515e\",\"parent\":null},{\"UID\":5885,\"childCount\":0,\"children\":[],\"name\":\"ContactSix\",\"parent\":null}],\"name\":\"General\",\"parent\":null},{\"UID\":-103,\"childCount\":0,\"children\":[],\"name\":\"Jabber - sample.user@mail.example\",\"parent\":null},{\"UID\":-103,\"childCount\":0,\"children\":[],\"name\":\"Google - sample.user@mail.example\",\"parent\":null},{\"UID\":-103,\"childCount\":0,\"children\":[],\"name\":\"Family\",\"parent\":null},{\"UID\":-103,\"childCount\":2,\"children\":[{\"UID\":5529,\"childCount\":0,\"children\":[],\"name\":\"contact-5529\",\"parent\":null},{\"UID\":5505,\"childCount\":0,\"children\":[],\"name\":\"contactseven\",\"parent\":null}],\"name\":\"Friends\",\"parent\":null},{\"UID\":-103,\"childCount\":11,\"children\":[{\"UID\":5479,\"childCount\":0,\"children\":[],\"name\":\"ContactThree\",\"parent\":null},{\"UID\":1599,\"childCount\":0,\"children\":[],\"name\":\"ContactEight\",\"parent\":null},{\"UID\":2,\"childCount\":0,\"children\":[],\"name\":\"HomePc\",\"parent\":null},{\"UID\":-100000,\"childCount\":0,\"children\":[],\"name\":\"mailcontact\",\"parent\":null},{\"UID\":5627,\"childCount\":0,\"children\":[],\"name\":\"TesterStage\",\"parent\":null},{\"UID\":10,\"childCount\":0,\"children\":[],\"name\":\"ContactNine\",\"parent\":null},{\"UID\":5496,\"childCount\":0,\"children\":[],\"name\":\"XP_Stage\",\"parent\":null},{\"UID\":5829,\"childCount\":0,\"children\":[],\"name\":\"ContactTen\",\"parent\":null},{\"UID\":5482,\"childCount\":0,\"children\":[],\"name\":\"contacteleven\",\"parent\":null},{\"UID\":8,\"childCount\":0,\"children\":[],\"name\":\"Tester_Stage\",\"parent\":null},{\"UID\":5491,\"childCount\":0,\"children\":[],\"name\":\"ContactTwelve@LINUX\",\"parent\":null}],\"name\":\"Work\",\"parent\":null},{\"UID\":-103,\"childCount\":0,\"children\":[],\"name\":\"New Group\",\"parent\":null}],\"name\":\"root\",\"parent\":null}}";
        Object parsed = new JsonParser().parse(jsonData);
        // Each nested object and each children array is converted by recursion, according to the
        // property types that introspection finds on QnextContainer.
        Object root = new JsonMapper().convert(QnextContainer.class, parsed );
        int a = 1;
    }

    public static void runContactsTreeTest(String[] args){
        // Builds its own mapper and runs the contacts tree conversion; the converted tree is not
        // returned.
        JsonMapper test = new JsonMapper();
        test.testContactsTree();
    }


}
