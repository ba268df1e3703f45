/*
 * Keeps a duplicate-free list of emoticon file names, adds each one's path under the context's
 * base path to the context's loaded-files list, and writes the list as an emoticons XML element. A
 * built-in default is added lazily on the first registerAll or writeEmoticons call, unless
 * markLoaded ran first.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;
import qnext.client.server.ClientContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public final class EmoticonRegistry
{
    private ArrayList files = new ArrayList();

    private boolean loaded = false;

    public EmoticonRegistry()
    {
    }

    /**
     * Calling this before registerAll or writeEmoticons keeps loadDefaults from adding the default
     * file.
     */
    public void markLoaded()
    {
        loaded = true;
    }

    public synchronized void addFile( String aPath )
    {
        if ( !files.contains( aPath ) )
            files.add( aPath );
    }

    /**
     * Names not added through addFile are ignored; the stored path is base path +
     * "resources/emoticons/" + name.
     */
    public synchronized void registerFile( ClientContext aContext, String aPath )
    {
        if ( files.contains( aPath ) )
            aContext.getLoadedFiles().add(
                aContext.getBasePath() + "resources/emoticons/" + aPath );
    }

    /**
     * Removes both the name and its derived path, which is built the same way registerFile builds
     * it.
     */
    public synchronized void unregisterFile( ClientContext aContext, String aPath )
    {
        if ( files.contains( aPath ) )
        {
            files.remove( aPath );
            aContext.getLoadedFiles().remove(
                aContext.getBasePath() + "resources/emoticons/" + aPath );
        }
    }

    private void loadDefaults()
    {
        if ( !loaded )
        {
            loaded = true;
            addFile( "emoticon.jar" );
        }
    }

    protected synchronized void registerAll( ClientContext aContext )
    {
        loadDefaults();

        for ( int i = 0; i < files.size(); i++ )
            registerFile( aContext, (String) files.get( i ) );
    }

    public synchronized void writeEmoticons( ClientContext aContext, OutputStreamWriter aWriter,
        int aIndent )
        throws IOException
    {
        loadDefaults();
        aContext.writeLine( aWriter, aIndent++, "<emoticons>" );
        for ( int i = 0; i < files.size(); i++ )
        {
            String s = (String) files.get( i );
            aContext.writeLine( aWriter, aIndent, "<file>"
                + Utility.xmlEncode( s ) + "</file>" );
        }
        aContext.writeLine( aWriter, --aIndent, "</emoticons>" );
    }
}
