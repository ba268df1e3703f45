/*
 * Tests the Yim registration by serving its form from a local HttpServer and pointing the
 * registration at it through a temporary settings file. GET and POST to /registration both return
 * the form. A post containing captchaAnswer=good gets a welcome page, and any other post gets an
 * error div plus the form again. The listener added in start collects pages and error causes, and
 * the tests assert on them right after each submitPage returns.
 */
package com.zalrelix.eim.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.service.session.yim.YimAccountRegistration;








import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Yahoo! sign-up form read, filled and posted against a server on 127.0.0.1 standing for the
 * registration site.
 */
public class YimRegisterAccountTest
{
	/**
	 * A hidden token, two text and two password fields, a captcha field and a named submit button.
	 * The posted body must echo the hidden and submit values along with the filled fields.
	 */
	private static final String FORM = "<form name=\"reg\" action=\"/registration\" method=\"post\">"
		+ "<input type=\"hidden\" name=\"token\" value=\"t1\"><input type=\"text\" name=\"yahooid\">"
		+ "<input type=\"password\" name=\"passwd\"><input type=\"password\" name=\"passwdconfirm\">"
		+ "<input type=\"text\" name=\"firstname\"><input type=\"text\" name=\"captchaAnswer\">"
		+ "<input type=\"submit\" name=\"go\" value=\"Create\"></form><img src=\"/captcha.png\">";

	private HttpServer server;
	private File settings;
	/**
	 * Raw POST bodies in arrival order.
	 */
	private final List<String> posts = new ArrayList<String>();
	private final List<IEIMPageRegister> pages = new ArrayList<IEIMPageRegister>();
	private final List<Throwable> errors = new ArrayList<Throwable>();

	@Before
	public void setUp() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/registration", exchange -> {
			// The body for a GET, and the starting point before a POST replaces it.
			String body = "<html><body>" + FORM + "</body></html>";
			if ("POST".equals(exchange.getRequestMethod()))
			{
				String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				posts.add(form);
				// The outcome depends only on whether the raw form body contains
				// captchaAnswer=good.
				body = form.contains("captchaAnswer=good") ? "<html><body>Welcome to Yahoo!</body></html>"
					: "<html><body><div class=\"error\">The code does not match</div>" + FORM + "</body></html>";
			}
			reply(exchange, "text/html; charset=UTF-8", body.getBytes("UTF-8"));
		});
		server.createContext("/captcha.png", exchange -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", png);
			reply(exchange, "image/png", png.toByteArray());
		});
		server.start();
		// The settings file needs the server's port, so it is written after HttpServer.create has
		// bound one.
		settings = File.createTempFile("yim", ".properties");
		FileWriter writer = new FileWriter(settings);
		writer.write("EIMYimUrlAccountCreate=http://127.0.0.1:" + server.getAddress().getPort() + "/registration\n");
		writer.close();
	}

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
		server.stop(0);
		// Removes the temp settings file as well as stopping the server.
		settings.delete();
	}

	private AbstractEIMRegisterAccount start()
	{
		// createFromFile reads the account-creation URL that setUp wrote into the settings file.
		AbstractEIMRegisterAccount register = YimAccountRegistration.createFromFile(settings);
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
		register.startRegistration(new PropertiesConnection("127.0.0.1", server.getAddress().getPort(), 5000, null));
		return register;
	}

	/**
	 * Fills five parameters of the first page. The captcha image parameter is only read, never
	 * set.
	 */
	@SuppressWarnings("unchecked")
	private static void fill(IEIMPageRegister page, String captcha) throws Exception
	{
		EIMListParamAccount params = page.getListParam();
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.UserID), "bobsmith");
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.Password), "secret12");
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.PasswordConfirm), "secret12");
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.NameFirst), "Bob");
		page.setParamValue(params.getKey(EIMKeyAccount.Uid.CaptchaText), captcha);
	}

	@Test
	public void accountIsCreatedFromTheForm() throws Exception
	{
		AbstractEIMRegisterAccount register = start();
		assertEquals(String.valueOf(errors), 1, pages.size());
		IEIMPageRegister first = pages.get(0);
		assertEquals(6, first.getListParam().getSize());
		Icon image = (Icon)first.getListParam().getValue(first.getListParam().getKey(EIMKeyAccount.Uid.CaptchaImage));
		// A width of 30 matches the served PNG, so the image was already fetched when the first
		// page was reported.
		assertEquals(30, image.getIconWidth());

		fill(first, "good");
		register.submitPage(first);
		assertEquals(String.valueOf(errors), 2, pages.size());
		String post = posts.get(0);
		// The hidden token and the submit button's name=value pair must be posted together with
		// the filled fields.
		assertTrue(post, post.contains("token=t1") && post.contains("yahooid=bobsmith") && post.contains("passwdconfirm=secret12")
			&& post.contains("firstname=Bob") && post.contains("go=Create"));
		// The welcome reply becomes a second page that carries a Description key.
		assertNotNull(pages.get(1).getListParam().getKey(EIMKeyAccount.Uid.Description));
	}

	@Test
	public void refusedFormIsReportedWithTheSiteError() throws Exception
	{
		AbstractEIMRegisterAccount register = start();
		fill(pages.get(0), "bad");
		register.submitPage(pages.get(0));
		// The refusal adds no page. It is reported once through onError, and the exception message
		// is the text of the site's error div.
		assertEquals(1, pages.size());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0) instanceof EIMExceptionRegisterAccount);
		assertEquals("The code does not match", errors.get(0).getMessage());
	}
}
