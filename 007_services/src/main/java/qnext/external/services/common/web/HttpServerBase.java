package qnext.external.services.common.web;

import java.util.ArrayList;
import java.util.List;

import qnext.client.http.HTTPConnect;
import qnext.client.http.MimeTypes;
import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.http.HttpServer;
import qnext.external.services.common.http.RequestUtil;
import qnext.services.api.CommonAPI;
import qnext.services.api.ResourceAPI;

/**
 * Base of a service's web server: each request becomes the service's RequestUtil (createRequest),
 * is answered by handleRequest and the answer is written to the connection. handleRequest serves
 * the static files of the service (staticFiles: names of files in the service's "http" resource
 * folder, requested as "/name" or "/[applicationName]/name"; the bare root is "index.html") and
 * hands every other request to dispatchRequest.
 */
public abstract class HttpServerBase implements HttpServer
{
	/** The API of the service that the server belongs to. */
	protected final CommonAPI config;
	/** Names of the files of the "http" resource folder that are served as they are. */
	protected final List staticFiles = new ArrayList();
	/** The name the service's web pages are published under. */
	protected String applicationName;

	protected HttpServerBase(CommonAPI config)
	{
		this.config = config;
	}

	/**
	 * Answers the request; false when no answer was written.
	 */
	public boolean handle(HTTPConnect connect, int mode)
	{
		RequestUtil request = createRequest(connect, mode);
		ResponseHandler response = handleRequest(request);
		return (null != response) && response.write(connect);
	}

	/**
	 * Serves a static file, else hands the request to dispatchRequest.
	 */
	protected ResponseHandler handleRequest(RequestUtil request)
	{
		String url = request.getUrl();
		// the web root asked with no parameters is the service's page
		if ("/".equals(url) && 0 == request.getConnection().request.countParams())
			url = "/index.html";
		String name = staticFileName(url);
		if (null != name)
		{
			byte[] bytes = ResourceAPI.getServiceResource(getServiceClass(), name, "/http");
			if (null == bytes)
				return createResponse(11, null);
			request.getConnection().response.addHeader("Content-Type", MimeTypes.getMimeType(name));
			return new StaticFile(bytes);
		}
		return dispatchRequest(request);
	}

	/**
	 * The name of the static file the url asks for, or null when it asks for none.
	 */
	private String staticFileName(String url)
	{
		if (null == url)
			return null;
		String path = url.startsWith("/") ? url.substring(1) : url;
		if (null != applicationName && path.startsWith(applicationName + "/"))
			path = path.substring(applicationName.length() + 1);
		return staticFiles.contains(path) ? path : null;
	}

	/**
	 * A static file: its bytes, of the type set in the headers.
	 */
	private static final class StaticFile extends ResponseHandler
	{
		StaticFile(byte[] bytes)
		{
			super(7, bytes);
		}

		public boolean write(HTTPConnect connect)
		{
			return connect.response.send((byte[]) data, null, System.currentTimeMillis(), false);
		}
	}

	/**
	 * The number of the kind of request it is (the codes of the service).
	 */
	protected abstract int classifyRequest(RequestUtil request);

	public abstract RequestUtil createRequest(HTTPConnect connect, int flags);

	public abstract ResponseHandler createResponse(int code, Object value);

	/**
	 * The answer to a request that is no static file; null when it is not answered.
	 */
	public abstract ResponseHandler dispatchRequest(RequestUtil request);

	/**
	 * The constants (names, versions) of the service.
	 */
	protected abstract ConstantsProvider getConfig();

	/**
	 * The class of the service, whose resources the static files are.
	 */
	protected abstract Class getServiceClass();
}
