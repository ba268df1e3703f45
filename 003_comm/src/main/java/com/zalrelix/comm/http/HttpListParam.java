package com.zalrelix.comm.http;

import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Ordered list of name/value pairs used for query strings and header parameters. Duplicates are
 * allowed: addParam appends, while setParam first removes every pair whose name matches ignoring
 * case. hasParam and removeParam ignore case; getValue and getListParamUnique do not.
 */
public class HttpListParam
{
    /**
     * Insertion order is kept, and constructQuery writes pairs in this order.
     */
    private final List<NameValuePair> params;

    /*-[ Public Class instance constructor ]--------------------------

     Creates an empty parameter list.

     Input parameters:

     Nothing.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public HttpListParam()
    {
        // removeParam deletes matches through the iterator, which a linked list does in constant
        // time per element.
        params = new LinkedList<NameValuePair>();
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     pair - NAME-VALUE parameter.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addParam(NameValuePair pair) throws NullPointerException
    {
        // Null is rejected here, so every stored pair is non-null.
        if(null == pair)
        {
            throw new NullPointerException("pair");
        }

        // Add query parameter.
        params.add(pair);
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     strName - parameter name.
     strValue - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addParam(String strName, String strValue) throws
    NullPointerException
    {
        // Name and value must both be non-null. An empty string is accepted for either.
        if(null == strName)
        {
            throw new NullPointerException("key");
        }

        // Validate the input.
        if(null == strValue)
        {
            throw new NullPointerException("value");
        }

        // Add query parameter.
        addParam(new NameValuePair(strName, strValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     strName - parameter name.
     nValue - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addParam(String strName, int nValue)
    {
        // Numbers are stored as decimal text, so -5 becomes "-5". Booleans are stored as "true" or
        // "false".
        addParam(strName, String.valueOf(nValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     strName - parameter name.
     lValue - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addParam(String strName, long lValue)
    {
        addParam(strName, String.valueOf(lValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     strName - parameter name.
     bValue - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addParam(String strName, boolean bValue)
    {
        addParam(strName, String.valueOf(bValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     strName - parameter name.
     strValue - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addParamIfNotExist(String strName, String strValue) throws
    NullPointerException
    {
        // Validate the input.
        if(null == strValue)
        {
            throw new NullPointerException("value");
        }

        // The name check ignores case, so if "ID" is present, adding "id" is skipped. A null name
        // throws NullPointerException from hasParam, after the value check.
        if (!hasParam(strName))
        {
            setParam(strName, strValue);
        }
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     strName - parameter name.
     nValue - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addParamIfNotExist(String strName, int nValue)
    {
        addParamIfNotExist(strName, String.valueOf(nValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     strName - parameter name.
     lValue - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addParamIfNotExist(String strName, long lValue)
    {
        addParamIfNotExist(strName, String.valueOf(lValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     strName - parameter name.
     bValue - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addParamIfNotExist(String strName, boolean bValue)
    {
        addParamIfNotExist(strName, String.valueOf(bValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     params - Map parameters.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addListParam(Map<String, String> params)
    {
        // A null key or value throws NullPointerException part way through, and the entries before
        // it stay added.
        for(Map.Entry<String, String> entry : params.entrySet())
        {
            addParam(entry.getKey(), entry.getValue());
        }
    }

    /*-[ Public  method ]-----------------------------------------------

     Add parameter to list.

     Input parameters:

     params - List parameters.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void addListParam(List<NameValuePair> params)
    {
        // A null element throws part way through, and the earlier elements stay added.
        for(NameValuePair p : params)
        {
            addParam(p);
        }
    }

    /*-[ Public  method ]-----------------------------------------------

     Set parameter.

     Input parameters:

     strName  - parameter key.
     strValue - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void setParam(String strName, String strValue)
    {
        // The new pair goes to the end of the list, not to the old position. For example, setting
        // "b" in a=1&b=2&c=3 gives a=1&c=3&b=…
        if(null == strName)
        {
            throw new NullPointerException("key");
        }

        // Validate the input.
        if(null == strValue)
        {
            throw new NullPointerException("value");
        }

        // Remove query.
        removeParam(strName);

        // Add query parameter.
        params.add(new NameValuePair(strName, strValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Set parameter.

     Input parameters:

     strName - parameter key.
     nValue  - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void setParam(String strName, int nValue)
    {
        setParam(strName, String.valueOf(nValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Set parameter.

     Input parameters:

     strName - parameter key.
     lValue  - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void setParam(String strName, long lValue)
    {
        setParam(strName, String.valueOf(lValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Set parameter.

     Input parameters:

     strName - parameter key.
     bValue  - parameter value.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void setParam(String strName, boolean bValue)
    {
        setParam(strName, String.valueOf(bValue));
    }

    /*-[ Public  method ]-----------------------------------------------

     Replace all parameters.

     Input parameters:

     params - Map of parameters.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void setListParam(Map<String, String> params)
    {
        // Clear the list.
        this.params.clear();

        // Fill-in the parameters.
        for(Map.Entry<String, String> entry : params.entrySet())
        {
            // Because setParam is used, map keys that differ only by case collapse into one,
            // keeping the last one iterated. A null key or value throws after the list has already
            // been cleared.
            setParam(entry.getKey(), entry.getValue());
        }
    }

    /*-[ Public  method ]-----------------------------------------------

     Get parameter list.

     Input parameters:

     Nothing.

     Returns:

     Parameter list.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public List<NameValuePair> getListParam()
    {
        // Retrieve shallow copy.
        return new ArrayList<NameValuePair>(params);
    }

    /*-[ Public  method ]-----------------------------------------------

     Get unique parameters as a map.

     Input parameters:

     Nothing.

     Returns:

     Map with unique parameters.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public Map<String, String> getListParamUnique()
    {
        // If the list of parameters is empty.
        if(params.size() <= 0)
        {
            // Return empty map.
            return Collections.emptyMap();
        }
        // Create the map with unique elements.
        Map<String, String> map = new LinkedHashMap<String, String>(params.size());
        // For a repeated name the last value wins, but the key keeps the position of its first
        // occurrence: a=1&b=2&a=3 gives {a=3, b=2}. Names are case-sensitive here, so "A" and "a"
        // stay separate. An empty list gives an immutable empty map.
        for(NameValuePair p : params)
        {
            map.put(p.getName(), p.getValue());
        }
        return map;
    }

    /*-[ Public method ]----------------------------------------------

     Returns parameter value.

     Input parameters:

     strName - Name of the parameter.

     Returns:

     Parameter value, or null if not found.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public String getValue(String strName) throws NullPointerException
    {
        // Returns only the first match, compared case-sensitively. If "id" is stored,
        // hasParam("ID") is true while getValue("ID") is null.
        if(null == strName)
        {
            throw new NullPointerException("key");
        }
        // Traverse the parameters.
        for(NameValuePair p : params)
        {
            // If match.
            if(p.getName().equals(strName))
            {
                // Extract the value.
                return p.getValue();
            }
        }
        return null;
    }

    /*-[ Public method ]----------------------------------------------

     Returns parameter value.

     Input parameters:

     strName - Name of the parameter.

     Returns:

     Parameter value; throws if not found.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public final String getValueObl(String strName) throws ProtocolCodecException
    {
        String strValue = getValue(strName);
        if(null == strValue)
        {
            // The message includes every pair through toString.
            throw new ProtocolCodecException("No key: " + strName + " in: " + this);
        }
        return strValue;
    }

    /*-[ Public  method ]-----------------------------------------------

     Returns amount of query parameters.

     Input parameters:

     Nothing.

     Returns:

     Amount of query parameters.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public int getCount()
    {
        return params.size();
    }

    /*-[ Public  method ]-----------------------------------------------

     Check if param exists in the list (case-insensitive).

     Input parameters:

     strKey - Property key

     Returns:

     TRUE if the parameter exists.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public boolean hasParam(String strKey) throws NullPointerException
    {
        // Matching ignores case.
        if(null == strKey)
        {
            throw new NullPointerException("key");
        }
        // Traverse the parameters.
        for(NameValuePair p : params)
        {
            // If match.
            if(p.getName().equalsIgnoreCase(strKey))
            {
                return true;
            }
        }
        return false;
    }

    /*-[ Public  method ]-----------------------------------------------

     Remove parameter from list.

     Input parameters:

     strName - Query parameter name.

     Returns:

     Nothing.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public void removeParam(String strName) throws NullPointerException
    {
        if(null == strName)
        {
            throw new NullPointerException("key");
        }
        // Iterate the parameters.
        Iterator<NameValuePair> iter = params.iterator();
        // Every pair whose name matches is removed, not just the first. A name that is not present
        // does nothing.
        while(iter.hasNext())
        {
            NameValuePair p = iter.next();
            // If matched.
            if(p.getName().equalsIgnoreCase(strName))
            {
                iter.remove();
            }
        }
    }

    /*-[ Public  method ]-----------------------------------------------

     Construct HTTP query string for appending to end of URL in POST or GET method.

     Input parameters:

     encode - TRUE to URL-encode names and values.

     Returns:

     strParams of query parameters.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public String constructQuery(boolean encode)
    {
        // The capacity guesses 16 characters per name and per value, so 3 pairs start at 96. An
        // empty list gives "".
        StringBuilder query      = new StringBuilder(params.size() * 2 * 16);

        try
        {
            Iterator<NameValuePair> iterator = params.iterator();

            // traverse the parameters.
            while(iterator.hasNext())
            {
                NameValuePair p = iterator.next();

                if(encode)
                {
                    // URLEncoder with UTF-8 turns a space into '+' and '&' into "%26". For
                    // example, name "a b" with value "x&y" gives "a+b=x%26y".
                    query.append(URLEncoder.encode(p.getName(), "UTF-8"));
                }
                else
                {
                    // Without encoding, an '&' or '=' inside a name or value is written as is, so
                    // parseQuery would split or reject that pair.
                    query.append(p.getName());
                }

                query.append('=');

                if(encode)
                {
                    query.append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
                else
                {
                    query.append(p.getValue());
                }

                // If this is not the last parameter
                if(iterator.hasNext())
                {
                    // The separator goes only between pairs, so there is no trailing '&'.
                    query.append('&');
                }
            }
        }
        catch(UnsupportedEncodingException ex)
        {
            // Every JVM supports UTF-8, so this is not expected.
            throw new IllegalStateException(ex);
        }

        return query.toString();
    }

    /*-[ Public  method ]-----------------------------------------------

     String constuct HTTP query strParams for appending to end of URL in POST or GET method.

     Input parameters:

     Nothing.

     Returns:

     strParams of header.

     Notes:

     None.

     ---------------------------------------------------------------*/
    public String constructQuery() {
        return constructQuery(true);
    }

    @Override
    public String toString() {
        return DbgEx.toString(null, params, 0);
    }

    /*-[ Public  method ]-----------------------------------------------

     Parse query string params

     Input parameters:

     strQuery - The string to parse: should not be <code>null</code>.

     Returns:

     An object holding all key/value pairs parsed.

     Notes:

     None.

     ---------------------------------------------------------------*/

    public static HttpListParam parseQuery(final String strQuery)
    throws ParseException
    {
        if(strQuery == null)
        {
            throw new NullPointerException("query");
        }

        HttpListParam qParams = new HttpListParam();
        // String.split drops trailing empty pieces, so "a=1&" parses as one pair. An empty piece
        // in the middle, as in "a=1&&b=2", fails the '=' check below, and so does an empty query.
        final String[] arg  = strQuery.split("&");
        int position = 0;
        for(String s : arg)
        {
            final int i = s.indexOf('=');
            // Each piece needs exactly one '=', so "a" and "a=b=c" are both rejected. The error
            // offset is where the bad piece starts in strQuery, e.g. 4 for "a=1&b".
            if(i == -1 || i != s.lastIndexOf('='))
            {
                throw new ParseException("Expected \"KEY=VALUE\" pair," + " but found " + s,
                                         position);
            }

            if(i == 0)
            {
                // The key should not be empty.
                throw new ParseException("Empty key in " + s, position);
            }
            // For "a=", split returns only ["a"], so the value becomes "".
            final String[] args = s.split("=");

            // Decoding happens after splitting, so "%3D" and "%26" come back as '=' and '&'
            // without breaking the pair. Repeated names are all kept.
            qParams.addParam(StringCodecUtil.decodeURL(args[0]),
                             args.length == 1 ? "" : StringCodecUtil.decodeURL(args[1]));

            // The position moves to the start of next pair expression.
            position += s.length() + 1;
        }

        return qParams;
    }

    /*-[ Private methods ]-----------------------------------------*/

    /*-[ Private Methods ]-------------------------------------------

     Determines if a given character is contained in a given array of
     characters.

     Input parameters:

     chars - Character array.
     c - Required character (aka needle).

     Returns:

     TRUE if the character is contained in the array, FALSE if it's not.

     Notes:

     None.

     ---------------------------------------------------------------*/
    private static boolean containsChar(char[] chars, final char c)
    {
        // Linear scan, which is enough for the short fixed arrays below.
        for(int i = 0; i < chars.length; i++)
        {
            if(c == chars[i])
            {
                return true;
            }
        }
        return false;
    }

    /* ......................................................................... */
    private static final char[] separatorChars =
    {
        '(',
        ')',
        '<',
        '>',
        '@',
        ',',
        ';',
        ':',
        '\\',
        '"',
        '/',
        '[',
        ']',
        '?',
        '=',
        '{',
        '}',
        ' ',
        '\t'
    };
    /* ......................................................................... */
    private static final char[] escapeChars =
    {
        '"', '\\'
    };

    /**
     * Tests if the given character is a special escape character.
     * @param ch the character to check
     * @return true if the given character is a special escape character
     */
    private static boolean isEscapeChar(char ch)
    {
        return containsChar(escapeChars, ch);
    }

    /**
     * Tests if the given character is a separator character.
     * @param ch the character to check
     * @return true if the character is a separator, false otherwise.
     * @see #separatorChars
     */
    private static boolean isSeparatorChar(char ch)
    {
        // Both escape characters are also separators, so in unquoted mode any value that needs
        // escaping also ends up quoted.
        return containsChar(separatorChars, ch);
    }

    /**
     * Formats the given header value into the supplied buffer with the
     * given parameter.
     *
     * @param buffer buffer to add the header value
     * @param value value to format in the buffer
     * @param topNoParam if true the value is always quoted; otherwise it is
     *  quoted only if it contains a separator
     */
    public static void formatValue(final StringBuffer buffer,
                                   final String value, boolean topNoParam)
    {
        if(buffer == null)
        {
            throw new IllegalArgumentException(
                "String buffer may not be null");
        }
        if(value == null)
        {
            throw new IllegalArgumentException(
                "Value buffer may not be null");
        }
        // In this mode the value is always quoted, and only '"' and '\\' are escaped.
        if(topNoParam)
        {
            // The value needs to be quoted but not necessarily
            // percent-encoded.

            // Eventually, any escape character gets escaped.
            buffer.append('"');
            for(int i = 0; i < value.length(); i++)
            {
                final char ch = value.charAt(i);
                if(isEscapeChar(ch))
                {
                    buffer.append('\\');
                }
                buffer.append(ch);
            }
            buffer.append('"');
        }
        else
        {
            // startPos is recorded because the buffer may already hold text such as "name=". The
            // opening quote is inserted there only after the whole value has been scanned.
            int startPos = buffer.length();
            boolean needQuote = false;
            for(int i = 0; i < value.length(); i++)
            {
                final char ch = value.charAt(i);
                if(isSeparatorChar(ch))
                {
                    needQuote = true;
                }
                // Escaping does not depend on quoting: a"b is written as "a\"b", because '"' is
                // also a separator.
                if(isEscapeChar(ch))
                {
                    buffer.append('\\');
                }
                buffer.append(ch);
            }
            // If a parameter value contains separator chars then it needs
            // to be quoted.
            if(needQuote)
            {
                // For example, a;b becomes "a;b" and abc stays abc.
                buffer.insert(startPos, '"');
                buffer.append('"');
            }
        }
    }

    /**
     * Formats the given parameter value into the string buffer.
     *
     * @param buffer The buffer to present the parameter to
     * @param param the parameter to format
     * @param topNoParam if true the value is always quoted; otherwise it is
     *     quoted only if it contains a separator
     */
    public static void format(final StringBuffer buffer,
                              final NameValuePair param, boolean topNoParam)
    {
        if(buffer == null)
        {
            throw new IllegalArgumentException(
                "String buffer may not be null");
        }
        if(param == null)
        {
            throw new IllegalArgumentException(
                "Parameter may not be null");
        }
        // process name
        buffer.append(param.getName());
        // process value
        final String value = param.getValue();
        // A null value writes only the name, with no '='. An empty value in unquoted mode writes
        // "name=".
        if(value != null)
        {
            buffer.append("=");
            formatValue(buffer, value, topNoParam);
        }
    }
}
