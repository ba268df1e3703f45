/*
 * Drives registration flows end to end against local servers and records what the registration
 * reports. An HttpServer serves the first form, then a captcha form with its image, then a final
 * answer, and it stores each posted body in posts. The listener added in start collects every page
 * and error cause. The tests assert right after each submitPage, so each submit must finish its
 * round trip and emit its page or error before it returns. A raw ServerSocket plays the XMPP
 * server for the cancellation test.
 */
package com.zalrelix.eim.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.service.myspace.MySpaceAccount;
import com.zalrelix.eim.service.xmpp.register.XmppRegisterAccount;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A web sign-up (MySpace) driven page by page against a server on 127.0.0.1 standing for the
 * service: the connection given to the registration reaches it. An XMPP in-band registration
 * talks to a socket on 127.0.0.1 instead.
 */
public class WebRegisterAccountTest
{
	private HttpServer server;
	/**
	 * POST bodies in arrival order: index 0 is the first page's submit and index 1 is the captcha
	 * submit.
	 */
	private final List<String> posts = new ArrayList<String>();
	/**
	 * The body sent for the captcha post. The refusal test replaces it so the registration reports
	 * a RegistrationFormat error.
	 */
	private String captchaAnswer = "Please confirm your email address!";

	private final List<IEIMPageRegister> pages = new ArrayList<IEIMPageRegister>();
	/**
	 * Holds the cause passed to onError, not the error code.
	 */
	private final List<Throwable> errors = new ArrayList<Throwable>();

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read back later with
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/index.cfm", exchange -> {
			String body;
			// GET returns the first form with token t1 and sets a session cookie. A POST without
			// captchaResponse gets the second form with token t2 and an img with a fixed id
			// pointing at /captcha.png. A POST with captchaResponse gets captchaAnswer.
			if ("POST".equals(exchange.getRequestMethod()))
			{
				String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				posts.add(form);
				body = form.contains("captchaResponse") ? captchaAnswer
					: "<form name=\"aspnetForm\" action=\"/index.cfm\" method=\"post\"><input type=\"hidden\" name=\"token\" value=\"t2\"></form>"
					+ "<img id=\"ctl00_ctl00_ctl00_cpMain_cpMain_cpMain_CaptchaX_CaptchaControl_captchaImage\" src=\"http://127.0.0.1:"
					+ server.getAddress().getPort() + "/captcha.png\">";
			}
			else
			{
				exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
				body = "<form name=\"aspnetForm\" action=\"/index.cfm\" method=\"post\"><input type=\"hidden\" name=\"token\" value=\"t1\"></form>";
			}
			reply(exchange, "text/html; charset=UTF-8", body.getBytes("UTF-8"));
		});
		// Serves a blank 20x10 PNG, so an icon width of 20 shows the image was fetched and
		// decoded.
		server.createContext("/captcha.png", exchange -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
			reply(exchange, "image/png", png.toByteArray());
		});
		server.start();
	}

	/**
	 * Sends status 200 with the exact body length, writes the body and then closes the exchange.
	 * Closing before the write would cut the response short.
	 */
	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@After
	public void tearDown()
	{
		// stop(0) returns at once, and setUp builds a fresh server for the next test.
		server.stop(0);
	}

	/**
	 * Opens the web registration, attaches a listener that only records pages and error causes,
	 * and starts it against the local server's port.
	 */
	private AbstractEIMRegisterAccount start()
	{
		AbstractEIMRegisterAccount register = MySpaceAccount.open(null);
		register.addListener(new IEIMListenerRegister()
		{
			public void onReceivePage(IEIMPageRegister page)
			{
				pages.add(page);
			}

			public <T> void onParamValidated(IEIMPageRegister page, EIMKeyAccount<T> key, T value, EIMErrorRegister result)
			{
			}

			public <T> void onParamUpdated(IEIMPageRegister page, EIMKeyAccount<T> key, T value)
			{
			}

			public <T> void onParamKeyUpdated(IEIMPageRegister page, EIMKeyAccount<T> oldKey, EIMKeyAccount<T> newKey)
			{
			}

			public void onError(EIMErrorRegister error, Throwable cause)
			{
				errors.add(cause);
			}
		});
		// The first page reaches the listener before this call returns, since the tests check
		// pages.size() right after.
		register.startRegistration(new PropertiesConnection("127.0.0.1", server.getAddress().getPort(), 5000, null));
		return register;
	}

	/**
	 * Fills the five parameters of the first page. A value the page refuses surfaces as
	 * EIMExceptionValidateParam and fails the test.
	 */
	@SuppressWarnings("unchecked")
	private static void fill(IEIMPageRegister page) throws EIMExceptionValidateParam
	{
		// The birthday is always thirty years before the day the test runs, not a fixed date.
		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.YEAR, -30);
		EIMListParamAccount params = page.getListParam();
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.UserID), "bob@example.org");
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.Password), "secret12");
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.NameFull), "Bob Smith");
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.Birthday), birthday.getTime());
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.Gender), "Male");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void accountIsCreatedThroughThePages() throws Exception
	{
		AbstractEIMRegisterAccount register = start();
		// Putting errors in the message shows any cause reported in place of the page.
		assertEquals(String.valueOf(errors), 1, pages.size());
		IEIMPageRegister first = pages.get(0);
		assertEquals(5, first.getListParam().getSize());

		fill(first);
		register.submitPage(first);
		assertEquals(String.valueOf(errors), 2, pages.size());
		IEIMPageRegister captcha = pages.get(1);
		// The captcha image parameter holds an Icon, and its width of 20 ties it to the PNG served
		// above.
		Icon image = (Icon)captcha.getListParam().getValue(captcha.getListParam().getKey(EIMKeyAccount.Uid.CaptchaImage));
		assertEquals(20, image.getIconWidth());
		// The first post carries the t1 token from the GET form and the full name form-encoded,
		// with + for the space.
		assertTrue(posts.get(0), posts.get(0).contains("token=t1") && posts.get(0).contains("FullName=Bob+Smith"));

		captcha.setParamValue(captcha.getListParam().getKey(EIMKeyAccount.Uid.CaptchaText), "abcd");
		register.submitPage(captcha);
		// The server answered with the expected text, so a third page arrives.
		assertEquals(String.valueOf(errors), 3, pages.size());
		assertTrue(posts.get(1), posts.get(1).contains("token=t2") && posts.get(1).contains("captchaResponse=abcd"));
		// The closing page has a Description key, and the registration stays in the Waiting state.
		assertNotNull(pages.get(2).getListParam().getKey(EIMKeyAccount.Uid.Description));
		assertEquals(IEIMRegisterAccount.State.Waiting, register.getState());
	}

	@Test
	public void refusalOfTheServiceIsReportedAndThePageKept() throws Exception
	{
		captchaAnswer = "Unexpected answer";
		AbstractEIMRegisterAccount register = start();
		fill(pages.get(0));
		register.submitPage(pages.get(0));
		IEIMPageRegister captcha = pages.get(1);
		captcha.setParamValue(captcha.getListParam().getKey(EIMKeyAccount.Uid.CaptchaText), "abcd");
		register.submitPage(captcha);
		// No third page arrives, so the captcha page is still the latest one, and exactly one
		// RegistrationFormat error is reported.
		assertEquals(2, pages.size());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0) instanceof EIMExceptionRegisterAccount);
		assertEquals(EIMErrorRegister.RegistrationFormat, ((EIMExceptionRegisterAccount)errors.get(0)).getError());
	}

	/**
	 * Reads one byte at a time until text appears, so nothing after the match is consumed. Each
	 * byte is cast to a char, which matches ASCII text only. End of stream throws EOFException
	 * with what was read so far.
	 */
	private static void readUntil(InputStream in, String text) throws IOException
	{
		StringBuilder seen = new StringBuilder();
		while (seen.indexOf(text) < 0)
		{
			int b = in.read();
			if (b < 0)
				throw new EOFException(seen.toString());
			seen.append((char)b);
		}
	}

	/** An XMPP in-band registration, cancelled once it asked for the form, closes its connection. */
	@Test(timeout = 30000)
	public void cancelledXmppRegistrationClosesItsConnection() throws Exception
	{
		try (ServerSocket xmpp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			AbstractEIMRegisterAccount register = XmppRegisterAccount.fromFile(new File("no-such-xmpp.properties"));
			register.startRegistration(new PropertiesConnection("127.0.0.1", xmpp.getLocalPort(), 5000, null));
			try (Socket peer = xmpp.accept())
			{
				InputStream in = peer.getInputStream();
				// Waits for the client's stream header, then answers with a server header and
				// empty features.
				readUntil(in, "<stream:stream");
				peer.getOutputStream().write(("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
					+ " from='127.0.0.1' id='r1' version='1.0'><stream:features/>").getBytes("UTF-8"));
				// Cancels only once the client's registration query shows it has asked for the
				// form.
				readUntil(in, "jabber:iq:register");
				register.cancel();
				// With a 5000 ms read timeout, a connection left open fails with
				// SocketTimeoutException well within the 30 s test limit instead of blocking.
				peer.setSoTimeout(5000);
				in.readAllBytes(); // returns once the client has closed the connection
			}
		}
	}
}
