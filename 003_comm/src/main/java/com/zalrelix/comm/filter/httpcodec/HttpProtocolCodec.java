/*
 * Adds HTTP framing to a filter chain by pairing an HTTP request encoder with an HTTP response
 * decoder. The pair comes either from an HttpCodecFactory, which is a new default one when none is
 * given, or is passed in directly. Once the codec has been added to a chain, it appends any extra
 * IFilter the session carries under ADDITIONAL_FILTER_ATTR.
 */
package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.common.IChainFilter;
import com.zalrelix.comm.common.IFilter;
import com.zalrelix.comm.filter.codec.CodecProtocol;

public final class HttpProtocolCodec extends CodecProtocol
{
	public static final Class thisClass = (new HttpProtocolCodec()).getClass();
	public static final String ADDITIONAL_FILTER_ATTR =
			"com.zalrelix.comm.filter.http.HttpProtocolCodecFilter.additional_filter_attr_name";

    public HttpProtocolCodec()
    {
        this(new HttpCodecFactory());
    }

    public HttpProtocolCodec(HttpCodecFactory httpcodecfactory)
    {
        super(httpcodecfactory);
    }

    public HttpProtocolCodec(HttpRequestEncoder httprequestencoder, HttpResponseDecoder httpresponsedecoder)
    {
        super(httprequestencoder, httpresponsedecoder);
    }

    @Override
    public void onPostAdd(IChainFilter chain, String s, IFilter.MessageSink messagesink)
        throws Exception
    {		
        IFilter filter = null;
        // The attribute key is also used as the name of the appended filter; a missing value or
        // one that is not an IFilter adds nothing.
        Object filterObject = chain.getSession().getAttribute(ADDITIONAL_FILTER_ATTR);
        if(filterObject != null && filterObject instanceof IFilter)
        {
			filter = (IFilter) filterObject;
        	chain.addLast(ADDITIONAL_FILTER_ATTR, filter);
        }
    }

}
