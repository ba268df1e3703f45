/*
 * Locates the user's media library XML from the platform's preference data, parses it with a
 * LibraryHandler, and forwards songs to the callback. start() runs the whole sequence: it resets
 * the playlist map, finds the path, then parses. During the parse the handler calls addSong and
 * addPlaylist. A false return from the callback aborts the parse through the shared handler field.
 * getPlaylists returns null until start() has run.
 */
package com.zalrelix.media.library.ext;

import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class TunesMediaLibrary {
	
	
	/**
	 * Maps each playlist name to its List of Integer track ids. Names are made unique by
	 * addPlaylist.
	 */
	private Map playlists;
	private String libraryPath;
	/**
	 * Set directly only on the Mac path. On other paths parseLibrary builds it from libraryPath.
	 */
	private File   libraryFile;
	
	private static final boolean traceEnabled = TraceFlags.enabled;

	private ITunesSongCallback callback;
	/**
	 * Non-null only during a parse, so addSong can abort that parse.
	 */
	private LibraryHandler handler;

	private static final String LOAD_EXTERNAL_DTD_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd"; 
	  
	public TunesMediaLibrary (ITunesSongCallback callback) {
		this.callback = callback;
	}
	
	public void start () {
		playlists = new HashMap();
		libraryFile = null;
		locateLibrary();
		parseLibrary();
		if (traceEnabled) AudioLogger.traceInfo("External", "Finished parsing. Found " + playlists.size() + " playlists.");
	}
	
	private void locateLibrary () {
		String os = System.getProperty("os.name");
		boolean isWindows = os.indexOf("Windows") != -1;
		boolean isMac = os.indexOf("Mac") != -1;

		String preferencePath = "";
		if (isWindows) {
			String userHome = System.getenv("APPDATA");
			// On Windows the preferences plist sits under APPDATA, and libraryPath comes from
			// base64 data inside it.
			preferencePath = userHome + File.separatorChar + "Apple Computer" + File.separatorChar + "iTunes" + File.separatorChar + "iTunesPrefs.xml";
		} else if (isMac) {
			String userHome = System.getProperty("user.home");
			preferencePath = userHome + File.separatorChar + "Library" + File.separatorChar + "Preferences" + File.separatorChar + "com.apple.iTunes.plist";
		} else {
			libraryPath = null;
			return;
		}
		
		File preferenceFile = new File(preferencePath);
		if (!preferenceFile.exists()) {
			libraryPath = null;
			return;
		}
		
		if (isMac) {
			
			try {
				String cmd[] = { "defaults", "read", "com.apple.iApps", "iTunesRecentDatabases" };
				Process process = Runtime.getRuntime().exec(cmd);
				ProcessOutputReader reader = new ProcessOutputReader(process.getInputStream());
				reader.start();
				// Waits for the command to exit, then polls every 100 ms until the reader thread
				// has consumed all output. wait() needs the reader's monitor, hence the
				// synchronized block.
				process.waitFor();
				while (reader.isAlive()) {
					synchronized (reader) {
						reader.wait(100);
					}
				}
				process.getInputStream().close();
				process.getErrorStream().close();
				process.getOutputStream().close();
				libraryPath = reader.output;
				int quoteStart = libraryPath.indexOf ('"');
				int quoteFinish = libraryPath.indexOf('"', quoteStart+1);
				if (quoteStart >= 0 && quoteFinish > 0) {
					libraryPath = libraryPath.substring(quoteStart + 1, quoteFinish);
					if (libraryPath.startsWith("file://localhost/"))
					{
						// 17 is the prefix length. Rebuilding the path as a file:/ URI lets
						// File(URI) decode escapes, e.g. Music/My%20Lib.xml becomes /Music/My
						// Lib.xml.
						libraryPath = libraryPath.substring(17);		// just skip the "file://localhost/"
						libraryFile = new File (new URI("file:/" + libraryPath));
					}
					else
					{
						libraryPath = null;
					}

				} else
					libraryPath = null;
			} catch (IOException e) {
				AudioLogger.traceErr("External", e);
			} catch (InterruptedException e) {
				AudioLogger.traceErr("External", e);
			} catch (URISyntaxException e) {
				AudioLogger.traceErr("External", e);
			}
		} 
		else 
		{
			PlistDataHandler handler	= null;
			SAXParserFactory factory	= SAXParserFactory.newInstance();

			try
			{
				// Turns off external DTD loading and external entities, so the parser reads only
				// the preferences file itself.
				factory.setFeature(LOAD_EXTERNAL_DTD_FEATURE, false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				handler		= new PlistDataHandler();
				SAXParser saxParser = factory.newSAXParser();
				saxParser.parse( preferenceFile, handler );
	        
				byte data[]	= Base64.decode(handler.getBase64Data());
				// The decoded bytes are UTF-16LE text, e.g. 43 00 3A 00 decodes to "C:".
				libraryPath = new String(data, "UTF-16LE");
				if (traceEnabled) AudioLogger.traceInfo("External", "tunesLibraryPath: " + libraryPath);
			}
			catch (FileNotFoundException e) 
			{
				AudioLogger.traceWarn ("External", e.toString(), false);
			}
			catch (ParserConfigurationException e) 
			{
				AudioLogger.traceErr("External", e);
			} 
			catch (SAXException e) 
			{
				AudioLogger.traceErr("External", e);
			} 
			catch (IOException e) 
			{
				AudioLogger.traceErr("External", e);
			}				 
		}
			
	}
	
	private void parseLibrary () {
		try {
			// Neither set means no library was found, so the method returns without parsing.
			if (null == libraryFile) {
				if (null == libraryPath) {
					return;
				} else {
					libraryFile = new File(libraryPath);
				}
			}
			
			if (traceEnabled) {
				AudioLogger.traceInfo("External", "iTunes Library Path: " + libraryPath);
				AudioLogger.traceInfo("External", "iTunes Library Exists: " + libraryFile.exists());
			}
			
			if(!libraryFile.exists()) {
				handler = null; 
				return;
			}
			
		    // The StopParsingException catch must come before the SAXException catch because it is
		    // a subclass. It marks a callback-requested stop, not an error.
		    handler = new LibraryHandler(this);
			SAXParserFactory factory	= SAXParserFactory.newInstance();
	        factory.setFeature(LOAD_EXTERNAL_DTD_FEATURE, false);
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        SAXParser saxParser = factory.newSAXParser();
	        saxParser.parse( libraryFile, handler );
	        handler = null; 
		} catch (StopParsingException stop) {
			// parsing was aborted on request of the callback
		} catch (FileNotFoundException e) {
			AudioLogger.traceWarn ("External", e.toString(), false);
		} catch (SAXException e) {
			AudioLogger.traceErr("External", e);
		} catch (IOException e) {
			AudioLogger.traceErr("External", e);
		} catch (ParserConfigurationException e) {
			AudioLogger.traceErr("External", e);
		}
	}
	
	void addSong (int id, String location) {
		if (null != callback) {
			if (!location.startsWith("file://localhost/")) {
				return;
			}
			String pathString ="file://" + "/" + location.substring(17);
				
			if (traceEnabled) AudioLogger.traceInfo("External", "iTunes add song: " + id+"     " + pathString);
			// A false return aborts the parse; the handler throws at its next SAX callback.
			if (!callback.addSong(id, pathString)) {
				handler.abort();
			}
		}
	}
	
	void addPlaylist (String name, List pids) {
		int i = 1;
		String newName = name;
		// Repeated names get counters: a third "Mix" is stored as "Mix (2)" after "Mix" and "Mix
		// (1)".
		while (playlists.containsKey(newName)) {
			newName = name + " (" + i + ")";
			++i;
		}
		if (traceEnabled) AudioLogger.traceInfo("External", "iTunes add playlist: " + newName+"     size: "+pids.size());
		// Stores the handler's list object itself, which is why the handler replaces its list
		// instead of clearing it.
		playlists.put(newName, pids);
	}
	
	public Map getPlaylists () {
		return playlists;
	}

	/**
	 * Drains the child process's stdout on its own thread. The output is read only after the
	 * thread has ended.
	 */
	private static class ProcessOutputReader extends Thread {

		private final InputStream input;
		
		String output = "";

		public ProcessOutputReader (InputStream i) {
			this.input = i;
		}

		public final void run () {
			
			String inputLine = "";
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(input));
				while ((inputLine = br.readLine()) != null) {
					// Lines are joined with no separator, which still keeps the quoted path intact
					// for extraction.
					output = output + inputLine;
				}
			} catch (Throwable t) {
				AudioLogger.traceErr("External", t);
			}
			
		}
	}
	
}
