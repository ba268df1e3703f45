package qnext.client.explorer.skins;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A skin jar of the skins folder shown as a desk item of the Skins page, named after the skin its
 * skin.xml describes; the skin in use is marked with a check mark. A jar without a skin.xml is
 * not valid. The skin itself is loaded (from the jar unpacked beside it) when its page opens.
 */
final class SkinEntry
{
    private final File jar;
    private final boolean active;
    private String name;
    private String description;
    private DeskItem deskItem;
    private Skin skin;

    SkinEntry(File jar, int id, IDeskItemListener listener, boolean active)
    {
        this.jar = jar;
        this.active = active;
        readDescription();
        if (name != null)
            deskItem = new DeskItem(id, Skin.findImage("Image.Explorer.Home.Skins"),
                                    (active ? "\u2713 " : "") + name, listener, description);
    }

    /** The name and description of the skin, from the root of the jar's skin.xml. */
    private void readDescription()
    {
        try
        {
            JarFile file = new JarFile(jar);
            try
            {
                JarEntry entry = file.getJarEntry("skin.xml");
                if (entry == null)
                    return;
                InputStream in = file.getInputStream(entry);
                try
                {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                    name = root.getAttribute("name");
                    description = root.getAttribute("description");
                    if (name.length() == 0)
                        name = jar.getName().substring(0, jar.getName().length() - 4);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                file.close();
            }
        }
        catch (Exception e)
        {
            name = null;
        }
    }

    boolean isValid()
    {
        return deskItem != null;
    }

    DeskItem getDeskItem()
    {
        return deskItem;
    }

    /**
     * The skin: the one in use for the active entry, else the jar's skin, unpacked into the
     * folder of the jar's name and loaded from there (the skin in use stays the current one).
     */
    synchronized Skin getSkin()
    {
        if (active && Skin.getCurrent() != null)
            return Skin.getCurrent();
        if (skin != null)
            return skin;
        Skin current = Skin.getCurrent();
        try
        {
            File folder = new File(jar.getParentFile(), jar.getName().substring(0, jar.getName().length() - 4));
            unpack(folder);
            skin = new Skin(current == null ? null : current.getBridge(), folder.getAbsolutePath() + File.separator);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return current;
        }
        catch (SkinException e)
        {
            e.printStackTrace();
            return current;
        }
        finally
        {
            Skin.setCurrent(current);
        }
        return skin;
    }

    /** Unpacks the jar into the folder unless the folder holds its skin.xml already. */
    private void unpack(File folder) throws IOException
    {
        if (new File(folder, "skin.xml").isFile())
            return;
        JarFile file = new JarFile(jar);
        try
        {
            String root = folder.getCanonicalPath() + File.separator;
            Enumeration entries = file.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements())
            {
                JarEntry entry = (JarEntry) entries.nextElement();
                File target = new File(folder, entry.getName());
                // entries that would land outside the folder are skipped
                if (!target.getCanonicalPath().startsWith(root))
                    continue;
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                InputStream in = file.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try
                {
                    for (int count; (count = in.read(buffer)) > 0; )
                        out.write(buffer, 0, count);
                }
                finally
                {
                    out.close();
                    in.close();
                }
            }
        }
        finally
        {
            file.close();
        }
    }
}
