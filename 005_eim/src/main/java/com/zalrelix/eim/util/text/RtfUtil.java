/*
 * Reads RTF text from a string or a UTF-8 file into a Swing StyledDocument through RTFEditorKit,
 * and writes a Document back as RTF to a stream, a file or a US-ASCII string. Both reading paths
 * go through readRtfDocument and readRtfInto, which check the "{\rtf" header before parsing; all
 * writing paths go through writeRtf. The string variants wrap I/O and location errors in
 * CodecException, while the file variants let IOException through.
 */
package com.zalrelix.eim.util.text;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.CodecException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

public final class RtfUtil {
	private final static String RTF_HEADER = "{\\rtf";

	private RtfUtil() {}
	

	private final static void readRtfInto(final BufferedReader readerSrc, final StyledDocument docDst)
	throws CodecException,java.io.IOException
	{
		try
		{
			// Verify that the stream starts with the "{\rtf" prefix, then rewind to the mark.
			readerSrc.mark(RTF_HEADER.length());
			// The mark set just above allows a read-ahead of exactly the header length, so reset
			// still works after these five characters are read.
			final char[] buffy = new char[RTF_HEADER.length()];
			// A read may return fewer characters than asked, so iRow is added to iFill until the
			// buffer is full; a -1 before then, as with the input "{\rt", means the stream is too
			// short.
			for(int iFill=0, iRow=0; iFill < buffy.length; iFill+=iRow) {
				iRow = readerSrc.read(buffy, iFill, buffy.length - iFill);
				if (-1 == iRow) {
					throw new CodecException("Too short RTF stream");
				}
			}
			final String strCmpHeader = new String(buffy);
			if (false == strCmpHeader.equals(RTF_HEADER)) {
				throw new CodecException("Invalid RTF stream head: " + strCmpHeader);
			}
			
			// Rewinds to the mark so the kit parses the stream from its first character, header
			// included.
			readerSrc.reset();
			final RTFEditorKit kitRtf = new RTFEditorKit();
			// Inserts the parsed content at offset 0 of docDst.
			kitRtf.read(readerSrc, docDst, 0);
		}
		catch (final BadLocationException e) {
			throw new CodecException(e);
		}
	}
	
	private final static StyledDocument readRtfDocument(final BufferedReader readerSrc)
	throws CodecException,java.io.IOException
	{
		final StyledDocument doc = new DefaultStyledDocument();
		readRtfInto(readerSrc, doc);
		return doc;
	}

	/**
	 * @param strRtf
	 * @return a StyledDocument
	 * @throws CodecException wraps system exceptions
	 */
	public final static StyledDocument fromRtfString(final String strRtf)
	throws CodecException
	{
		// BufferedReader rejects a buffer size of 0
		final BufferedReader reader = new BufferedReader(new StringReader(strRtf), Math.max(1, strRtf.length()));

		try
		{
			return readRtfDocument(reader);
		}
		catch(final IOException ex)
		{
			throw new CodecException(ex);
		}
	}

	public final static Document readRtfFile(final File fileSrc) throws CodecException, IOException {
		final FileInputStream streamFile = new FileInputStream(fileSrc);
		try
		{
			// The file is decoded as UTF-8 whatever its actual encoding.
			final BufferedReader readerFile = new BufferedReader(new InputStreamReader(streamFile, "UTF-8"));
			return readRtfDocument(readerFile);
		}
		finally
		{
			try
			{
				// A close failure is only logged, so it cannot replace an exception already thrown
				// by the read.
				streamFile.close();
			}
			catch (final IOException e)
			{
				EIMLogger.getInstance().traceWarnError(LogModule.RTF, e);
			}
		}
	}

	public final static void writeRtf(final Document docSrc, final OutputStream streamDst)
	throws IOException,BadLocationException
	{
		final RTFEditorKit kitRtf = new RTFEditorKit();
		// Writes the whole document, from offset 0 through getLength().
		kitRtf.write(streamDst, docSrc, 0, docSrc.getLength());
	}
	
	public final static String toRtfString(final Document docSrc) throws CodecException
	{
		final ByteArrayOutputStream streamDst = new ByteArrayOutputStream();
		try
		{
			writeRtf(docSrc, streamDst);
			// Decodes the kit's output bytes as US-ASCII. Java guarantees that charset, so the
			// catch below rethrows as IllegalStateException.
			return new String(streamDst.toByteArray(), "US-ASCII");
		}
		catch (final UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		catch (final IOException e) {
			throw new CodecException(e);
		}
		catch (final BadLocationException e) {
			throw new CodecException(e);
		}
	}
	
	public final static void writeRtfFile(final Document docSrc, final File fileDst) throws IOException,BadLocationException
	{
		final FileOutputStream streamFile = new FileOutputStream(fileDst);
		try 
		{
			writeRtf(docSrc, streamFile);
		}
		finally {
			try
			{
				// As in readRtfFile, a close failure is only logged, keeping any write exception
				// intact.
				streamFile.close();
			}
			catch (final IOException e) {
				EIMLogger.getInstance().traceWarnError(LogModule.RTF, e);
			}
		}
	}
}
