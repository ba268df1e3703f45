package qnext.gui.contacts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import com.zalrelix.utility.GIFIcon;

/**
 * What is known to describe a user: name, e-mail address, phone, and the avatar in its three
 * sizes (plus the animation when the avatar is an animated GIF), with the hash that names the
 * avatar's version. It is kept in the asset cache as a package of bytes (getPackage).
 */
public class PeerDescription
{
   private static final int PACKAGE_VERSION = 2;

   public String name = null;
   public String email = "";
   public String phone = null;
   public String hash = null;
   public ImageIcon avatar_small = null;
   public ImageIcon avatar = null;
   public ImageIcon avatar_large = null;
   public GIFIcon avatar_animation = null;
   public boolean ignoreAvatar = false;

   public PeerDescription()
   {
   }

   /**
    * Reads a package made by getPackage.
    *
    * @param ignoreAvatar leave the images out (and mark the description so)
    */
   public PeerDescription(byte[] data, boolean ignoreAvatar) throws IOException
   {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int version = in.readInt();
      if (version != PACKAGE_VERSION)
      {
         throw new IOException("Unknown peer description package " + version);
      }
      name = readString(in);
      email = readString(in);
      phone = readString(in);
      hash = readString(in);
      this.ignoreAvatar = in.readBoolean() || ignoreAvatar;
      byte[] small = readBytes(in);
      byte[] normal = readBytes(in);
      byte[] large = readBytes(in);
      byte[] animation = readBytes(in);
      if (!this.ignoreAvatar)
      {
         avatar_small = toIcon(small);
         avatar = toIcon(normal);
         avatar_large = toIcon(large);
         avatar_animation = animation == null ? null : new GIFIcon(animation, 120, 96);
      }
   }

   /**
    * The description as bytes: the texts, then each avatar as PNG and the animation as its GIF
    * data.
    */
   public byte[] getPackage() throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(PACKAGE_VERSION);
      writeString(out, name);
      writeString(out, email);
      writeString(out, phone);
      writeString(out, hash);
      out.writeBoolean(ignoreAvatar);
      writeBytes(out, toPng(avatar_small));
      writeBytes(out, toPng(avatar));
      writeBytes(out, toPng(avatar_large));
      writeBytes(out, avatar_animation == null ? null : avatar_animation.getData());
      out.close();
      return bytes.toByteArray();
   }

   private static void writeString(DataOutputStream out, String s) throws IOException
   {
      out.writeBoolean(s != null);
      if (s != null)
      {
         out.writeUTF(s);
      }
   }

   private static String readString(DataInputStream in) throws IOException
   {
      return in.readBoolean() ? in.readUTF() : null;
   }

   private static void writeBytes(DataOutputStream out, byte[] b) throws IOException
   {
      out.writeInt(b == null ? -1 : b.length);
      if (b != null)
      {
         out.write(b);
      }
   }

   private static byte[] readBytes(DataInputStream in) throws IOException
   {
      int length = in.readInt();
      if (length < 0)
      {
         return null;
      }
      byte[] b = new byte[length];
      in.readFully(b);
      return b;
   }

   private static byte[] toPng(ImageIcon icon) throws IOException
   {
      if (icon == null || icon.getIconWidth() <= 0)
      {
         return null;
      }
      BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
      java.awt.Graphics g = image.getGraphics();
      g.drawImage(icon.getImage(), 0, 0, null);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   private static ImageIcon toIcon(byte[] data) throws IOException
   {
      if (data == null)
      {
         return null;
      }
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
      return image == null ? null : new ImageIcon(image);
   }
}
