/*
 * Static SAX helpers in three groups. Parsing builds a new parser for each call, with external
 * entities turned off where the parser supports it, and feeds a string or a file to the caller's
 * DefaultHandler. Attribute readers come in two families: those taking a default fall back on it
 * when the attribute is missing or unreadable, while those without a default throw
 * XmlExceptionInterpret. The writer side lazily creates one SAXTransformerFactory, hands a new
 * TransformerHandler to each XmlWriterImpl, and supplies the output-property helpers that writer
 * uses for encoding, indentation and the declaration.
 */
package com.zalrelix.commonutil.codec.xml;

import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 基于SAX API的Xml处理工具类.
 * Xml util with SAX2.
 *
 */
public final class XmlSaxUtil {

	private XmlSaxUtil() {
		// disable new
	}

	private static final SAXParser createParser() throws org.xml.sax.SAXException {
		// A new factory and parser are built on each call, so separate parses never share a
		// parser.
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// 禁止解析外部实体.
		disableFeature(parserFactory, "http://xml.org/sax/features/external-general-entities");
		// Both features are switched off before the parser is built; a parser that lacks them is
		// still used, just without that setting.
		disableFeature(parserFactory, "http://xml.org/sax/features/external-parameter-entities");
		try {
			return parserFactory.newSAXParser();
		} catch (ParserConfigurationException e) {
			// Wrapped so that callers handle a single exception type.
			throw new org.xml.sax.SAXException(e);
		}
	}

	private static void disableFeature(SAXParserFactory parserFactory, String feature) {
		try {
			parserFactory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性时忽略.
		} catch (org.xml.sax.SAXException e) {
			// 解析器不支持该特性时忽略.
		}
	}

	//parsers.
	private static void parseReader(Reader reader, DefaultHandler handler) throws org.xml.sax.SAXException, IOException {

		SAXParser saxParser = createParser();
		InputSource inputSource = new InputSource(reader);

		saxParser.parse(inputSource, handler);
	}

	/**
	 * String to sax.
	 */
	public static void parse(String xml, DefaultHandler handler) throws org.xml.sax.SAXException {

		Reader reader = new StringReader(xml);
		try {
			parseReader(reader, handler);
		} catch (IOException cause) {
			// The cause is kept inside the SAXException, so this method declares only
			// SAXException.
			throw new org.xml.sax.SAXException(cause);
		}
	}

	public static void parse(File file, String charset, DefaultHandler handler) throws org.xml.sax.SAXException, IOException {

		// The stream is opened before the charset is checked. An unknown charset name makes
		// InputStreamReader throw UnsupportedEncodingException, and the finally block still closes
		// the stream.
		FileInputStream input = new FileInputStream(file);
		try {
			Reader reader;
			if (charset != null) {
				reader = new InputStreamReader(input, charset);
			} else { // null编码时使用平台默认编码.
				reader = new InputStreamReader(input);
			}
			parseReader(reader, handler);

		} finally {
			StreamUtil.close(input);
		}
	}

	// Attributes read.
	
	/** 读取属性值，未指定返回默认值. */
	public static String getStr(Attributes attributes, String name, String defaultValue) {

		// A null name throws, and a missing attribute gives defaultValue. An attribute that is
		// present with an empty value is returned as is.
		if (null == name) {
			throw new NullPointerException("tag");
		}

		String result = attributes.getValue(name);
		if (null == result) {
			result = defaultValue;
		}
		return result;
	}

	/** 读取int属性，拼写错误返回默认值. */
	public static int getInt(Attributes attributes, String name, int defaultValue) {

		int result = defaultValue;

		// A missing attribute keeps the default; a present value is parsed by StringCodecUtil with
		// defaultValue passed as its fallback. getLong, getFloat and getDouble below follow the
		// same steps.
		String valueRead = getStr(attributes, name, null);
		if (null != valueRead) {
			result = StringCodecUtil.parseInt(valueRead, defaultValue);
		}
		
		return result;
	}

	/** 读取long属性，拼写错误返回默认值. */
	public static long getLong(Attributes attributes, String name, long defaultValue) {

		long result = defaultValue;
		String valueRead = getStr(attributes, name, null);
		if (null != valueRead) {
			result = StringCodecUtil.parseLong(valueRead, defaultValue);
		}
		
		return result;
	}

	/** 读取float属性，拼写错误返回默认值. */
	public static float getFloat(Attributes attributes, String name, float defaultValue) {

		float result = defaultValue;
		String valueRead = getStr(attributes, name, null);
		if (null != valueRead) {
			result = StringCodecUtil.parseFloat(valueRead, defaultValue);
		}
		
		return result;
	}

	/** 读取double属性，拼写错误返回默认值. */
	public static double getDouble(Attributes attributes, String name, double defaultValue) {

		double result = defaultValue;
		
		String valueRead = getStr(attributes, name, null);
		if (null != valueRead) {
			result = StringCodecUtil.parseDouble(valueRead, defaultValue);
		}
		
		return result;
	}

	/**
	 * 读取true/false属性，拼写错误返回默认值.
	 */
	public static boolean getBool(Attributes attributes, String name, boolean defaultValue) {

		boolean result = defaultValue;
		
		String valueRead = getStr(attributes, name, null);
		if (null != valueRead) {
			// Only "true" or "false", in any case, are read; a value such as "1" or "yes" keeps
			// the default.
			if (valueRead.equalsIgnoreCase("true")) {
				result = true;
			} else if (valueRead.equalsIgnoreCase("false")) {
				result = false;
			}
		}
		
		return result;
	}

	public static String getStr(Attributes attributes, String name)
			throws XmlExceptionInterpret {

		if (null == name) {
			throw new NullPointerException("tag");
		}
		
		String result = attributes.getValue(name);
		if (null == result) {
			// Every strict reader goes through this check, so a missing attribute always reports
			// its name.
			throw new XmlExceptionInterpret("No attribute found '" + name + '\'');
		}
		
		return result;
	}

	public static int getInt(Attributes attributes, String name)
			throws XmlExceptionInterpret {

		String valueRead = getStr(attributes, name);

		int result;
		try {
			// Integer.parseInt rejects surrounding spaces and decimals, so " 5" or "5.0" throws
			// XmlExceptionInterpret here instead of falling back.
			result = Integer.parseInt(valueRead);
		} catch (NumberFormatException cause) {
			throw new XmlExceptionInterpret("Cannot parse int attribute '"
					+ name + "' from string '" + valueRead + '\'');
		}
		
		return result;
	}

	public static float getFloat(Attributes attributes, String name)
			throws XmlExceptionInterpret {

		String valueRead = getStr(attributes, name);

		float result;
		try {
			// Float.parseFloat accepts surrounding whitespace and forms such as "NaN" or "1e3";
			// anything else becomes XmlExceptionInterpret.
			result = Float.parseFloat(valueRead);
		} catch (NumberFormatException cause) {
			throw new XmlExceptionInterpret("Cannot parse float attribute '"
					+ name + "' from string '" + valueRead + '\'');
		}
		
		return result;
	}

	public static double getDouble(Attributes attributes, String name) throws XmlExceptionInterpret {

		String valueRead = getStr(attributes, name);
		double result;
		try {
			result = Double.parseDouble(valueRead);
		} catch (NumberFormatException cause) {
			throw new XmlExceptionInterpret("Cannot parse double attribute '" + name + "' from string '" + valueRead + '\'');
		}
		
		return result;
	}

	/**
	 * 读取bool属性，拼写错误抛出异常.
	 */
	public static boolean getBool(Attributes attributes, String name) throws XmlExceptionInterpret {

		String valueRead = getStr(attributes, name);
		boolean result;
		// Unlike the lenient getBool, this one throws on any value other than "true" or "false".
		if (valueRead.equalsIgnoreCase("true")) {
			result = true;
		} else if (valueRead.equalsIgnoreCase("false")) {
			result = false;
		} else {
			throw new XmlExceptionInterpret("Cannot parse bool attribute '" + name + "' from string '" + valueRead + '\'');
		}
		
		return result;
	}

	/**
	 * Created on first use under lock and then reused by every later createTransformerHandler
	 * call.
	 */
	private static SAXTransformerFactory transformerFactory = null;
	private static final Object lock = new Object();

	private static final TransformerHandler createTransformerHandler() {

		synchronized(lock) {
			if( null == transformerFactory ) {
				
				TransformerFactory transf = TransformerFactory.newInstance();
				
				// The writer needs a TransformerHandler, which only a SAX-capable factory
				// supplies. Otherwise the call fails with IllegalStateException and the field
				// stays null, so the next call tries again.
				if (transf instanceof SAXTransformerFactory) {
					transformerFactory = (SAXTransformerFactory) transf;
					
				} else {
					throw new IllegalStateException("Invalid TransformerFactory class: " + transf.getClass());
				}
			}
		}
		TransformerHandler result;
		try {
			// Each call gets a fresh handler, so writers never share a transformer. Only the factory
			// is shared, so it is used under the lock.
			synchronized(lock) {
				result = transformerFactory.newTransformerHandler();
			}
			
		} catch (TransformerConfigurationException cause) {
			// Rethrown unchecked, so createWriter declares no checked exception for it.
			throw new IllegalStateException(cause);
		}

		return result;
	}
	
	/** Set output properties. */
	static final void setPropertiesOut(Transformer transformer, boolean bOmitDecla, int indent) {

		// The encoding is fixed to UTF-8 for every writer; these helpers offer no way to change
		// it.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		setIndent(transformer, indent);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, bOmitDecla ? "yes" : "no");
	}

	static boolean getPropertyOutBool(Transformer transformer, String key) {

		String omitInfo = transformer.getOutputProperty(key);
		// Only "yes", in any case, counts as true; an unset property gives false.
		return null != omitInfo && omitInfo.equalsIgnoreCase("yes");
	}

	static int getPropertyOutInt(Transformer transformer, String key, int defaultValue) {

		int result = defaultValue;
		String valueOut = transformer.getOutputProperty(key);

		if (null != valueOut) {
			result = StringCodecUtil.parseInt(valueOut, defaultValue);
		}

		return result;
	}

	/** (For internal use.) use properties "indent" and amount key. */
	static int getIndent(Transformer transformer) {

		// -1 stands for indentation off, the same value setIndent takes to turn it off. When
		// indentation is on, this reads back the second of the two amount keys that setIndent
		// writes, with -1 as the fallback.
		int result = -1;
		if (getPropertyOutBool(transformer, OutputKeys.INDENT)) {
			result = getPropertyOutInt(transformer, "{http://xml.apache.org/xalan}indent-amount", result);
		}
		return result;
	}

	/** (For internal) Set properties "indent" and amount key. */
	static void setIndent(Transformer transformer, int indent) {

		// A negative value turns indentation off. 0 turns it on without writing an amount, leaving
		// the transformer's own. A positive value such as 2 turns it on and writes "2" under both
		// amount keys.
		if (indent >= 0) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// set indent amount
			if (indent > 0) {
				String indentAmount = String.valueOf(indent);
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", indentAmount);
				transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", indentAmount);
			}

		} else {
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
		}
	}
	
	/** 创建指定配置的XML构建器. */
	public final static IXmlWriter createWriter(Writer writer, boolean omitDeclaration, int countIndent) throws NullPointerException {
		
		// The handler built here starts with the defaults from the XmlWriterImpl constructor,
		// which the two setters then override.
		IXmlWriter writerAssemble = createWriter(writer);
		
		writerAssemble.setOmitDeclaration(omitDeclaration);
		writerAssemble.setCountIndent(countIndent);
		
		return writerAssemble;
	}
	
	/** 创建默认配置的XML构建器. */
	public final static IXmlWriter createWriter(Writer writer) throws NullPointerException {

		// A null writer is rejected by the XmlWriterImpl constructor, after the handler has
		// already been created.
		TransformerHandler transfHandler = createTransformerHandler();
		
		return new XmlWriterImpl(transfHandler, writer);
	}

	public final static IXmlWriter createWriterOpt(Writer writer) throws NullPointerException {
		// Compact output: the declaration is omitted and indentation is off.
		return createWriter(writer, true, -1);
	}
}
