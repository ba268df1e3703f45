package qnext.client.dialog;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import qnext.Allocate;
import qnext.client.server.ClientContext;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerBlock;

/**
 * The privacy list of an IM account shows a block or an unblock as soon as it is asked for, while the
 * account still lists what it had until its network answers (so a second Unblock of the same contact,
 * which the account then no longer blocks, isn't offered). The tests run headless, where no dialog
 * window can be made, so the dialog's list and name field come from the shipped skin's window.
 */
public class PrivacyListDialogTest {

   @Test
   public void aChangeShowsBeforeTheNetworkAnswers() throws Exception {
      // the account's network hasn't answered yet: it blocks bob still, and not carol
      ClientSubscriber protocol = (ClientSubscriber) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ClientSubscriber.class }, new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) {
                  if (method.getName().equals("getBlockedContacts")) {
                     return new PeerBlock[] { new PeerBlock("bob@example.com") };
                  }
                  return method.getReturnType() == boolean.class ? Boolean.valueOf(!method.getName().startsWith("is")) : null;
               }
            });
      PrivacyListDialog privacy = Allocate.instance(PrivacyListDialog.class);
      set(privacy, "protocol", protocol);
      SkinWindow window = new SkinWindow(null, new Skin(null, ClientContext.SKIN_PATH), "PRIVACY_LIST", privacy);
      InstanceList list = (InstanceList) window.findComponent("PRIVACY_LIST.list", InstanceList.class);
      InstanceTextField name = (InstanceTextField) window.findComponent("PRIVACY_LIST.name", InstanceTextField.class);
      set(privacy, "blockedList", list);
      set(privacy, "nameField", name);

      list.setListData(new String[] { "bob@example.com" });
      list.setSelectedIndex(0);
      privacy.parseAction(null, new String[] { "dialog", "privacy", "remove" }, 3);
      assertEquals(0, list.getModel().getSize());

      name.setText("carol@example.com");
      privacy.parseAction(null, new String[] { "dialog", "privacy", "add" }, 3);
      assertEquals("carol@example.com", list.getModel().getElementAt(list.getModel().getSize() - 1));
   }

   private static void set(Object target, String field, Object value) throws Exception {
      Field f = PrivacyListDialog.class.getDeclaredField(field);
      f.setAccessible(true);
      f.set(target, value);
   }
}
