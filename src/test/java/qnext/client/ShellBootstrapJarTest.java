/*
 * Covers the client's bootstrap policy, jar verification and application paths. The policy test
 * checks that a guarded permission is granted to the client's classes and to system classes, but
 * not to a domain loaded by a separate class loader over a temporary folder. The jar test writes
 * an unsigned jar with one entry. verifyJar must accept it under one set of options and throw
 * SecurityException when a named entry is absent. The path test checks the folder JarTools reports
 * and that jar paths are built inside it.
 */
package qnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.utility.QnextPermission;

public class ShellBootstrapJarTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void policyGrantsClientCodeOnlyAndLeavesLoadedServicesToTheBasePolicy() throws Exception {
      Policy policy = new Bootstrap.ClientPolicy(null,ClassLoader.getSystemClassLoader());
      QnextPermission guarded = new QnextPermission("accessPeerNodeAPI");
      assertTrue(policy.implies(JarTools.class.getProtectionDomain(),guarded));
      // String's domain belongs to the boot classes, and the policy grants it the permission too.
      assertTrue(policy.implies(String.class.getProtectionDomain(),guarded));
      // A null parent keeps this loader apart from the client's own loaders.
      URLClassLoader service = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() },null);
      // The domain carries the service loader and no permissions of its own, so whether the
      // permission holds rests on the policy alone.
      ProtectionDomain serviceDomain = new ProtectionDomain(new CodeSource(folder.getRoot().toURI().toURL(),(Certificate[])null),null,service,null);
      assertFalse(policy.implies(serviceDomain,guarded));
      service.close();
   }

   @Test
   public void unsignedJarReadsWhenOnlyDigestsAreCheckedAndAMissingEntryIsRefused() throws Exception {
      // no key is made: the refusal of a jar without the client's key is VersionUpdateTest's
      File jar = folder.newFile("service.jar");
      JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
      out.putNextEntry(new JarEntry("a/B.class"));
      out.write(new byte[] { 1, 2, 3 });
      out.closeEntry();
      out.close();
      // The assertion is that this returns without throwing: with these options an unsigned jar is
      // accepted.
      JarTools.verifyJar(jar.getPath(),null,null,true,false,false);
      try {
         // The third argument names a required entry the jar lacks, which must raise
         // SecurityException.
         JarTools.verifyJar(jar.getPath(),null,new String[] { "a/Missing.class" },false,false,true);
         fail("a missing entry passed");
      } catch (SecurityException expected) {
         // the entry is missing
      }
   }

   @Test
   public void applicationPathIsTheDirectoryOfTheClassesWithASeparator() {
      String path = JarTools.getApplicationPath(JarTools.class);
      // The path ends with a separator, so a jar name can be appended directly, as the last assert
      // checks.
      assertTrue(path.endsWith(File.separator));
      assertTrue(new File(path).isDirectory());
      assertEquals(path + "qnext.jar",JarTools.getJarPath(JarTools.class,"qnext.jar"));
   }

}
