package qnext.client.helpdesk;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import qnext.client.server.ClientContext;

/**
 *  The HelpDeskWarning class implements warning dialog for the help desk session owner, giving
 *  them a chance to cancel.
 */
public class HelpDeskWarning implements ApplicationCallback
{
  //-------------------------------------------------------------------------------
  //                                                                      Fields  //
  //-------------------------------------------------------------------------------
  private ClientContext client=null;
  private SkinDialog dialog=null;
  // the dialog controls
  private InstanceCheckBox controlCheckBox;
  private InstanceCheckBox confirmCheckBox;
  private InstanceButton okButton;
  // true if accepted, false if cancelled
  private boolean accepted=false;
  
  //-------------------------------------------------------------------------------
  //                                                                 Constructor  //
  //-------------------------------------------------------------------------------
  /**
   *  Construct the warning.
   *  
   *  @param client       The client context
   *  @param frame        The helpdesk host frame to which this warning is a modal child
   */
  public HelpDeskWarning( ClientContext client, JFrame frame )
  { // validate thread
    // Construction is checked with Skin.validateThread, as showWarning is. A build failure is only
    // printed and leaves dialog null.
    Skin.validateThread();
    // store the client
    this.client=client;
    // now show the warning
    try
    { buildDialog(frame);
    }
    catch (Exception e)
    { e.printStackTrace();
    }
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Display this warning (modal).
   *  
   *  @return           True if the warning was accepted, false if cancelled 
   */
  public boolean showWarning()
  { // validate thread
    Skin.validateThread();
    // if the skin dialog was created, show it
    if (dialog!=null)
    { dialog.setVisible(true);
      // The dialog is modal, so setVisible blocks until it is hidden. dispose runs only after
      // that.
      dialog.dispose();
      // accepted is set only by the ok action. Closing the dialog any other way returns false.
      return accepted;
    }
    // dialog was not created
    return false;
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Return true if the take control option was selected.
   *  
   *  @return             True if take control was selected
   */
  public boolean isControlChecked()
  { // if the control check box was found, return status of selection
    // null if building the dialog failed before the lookup.
    if (controlCheckBox!=null)
      return controlCheckBox.isSelected();
    // control check box was not found
    return false;
  }
  
  //-------------------------------------------------------------------------------
  //                                                               Initialization  //
  //-------------------------------------------------------------------------------
  /**
   *  Construct and initialize the dialog.
   *  
   *  @param frame        The frame to which to bind the dialog
   */
  private void buildDialog( JFrame frame ) throws Exception
  { // construct and initialize the dialog
    // The final true flag with the frame as owner gives the modal child described for this class.
    dialog=new SkinDialog(client.strings,this,frame,"HELPDESK.WARNING",true,null);
    // get the check box for take control
    controlCheckBox=(InstanceCheckBox)(dialog.getSkinContentPane().findComponent("HELPDESK.control",InstanceCheckBox.class));
    confirmCheckBox=(InstanceCheckBox)(dialog.getSkinContentPane().findComponent("HELPDESK.confirm",InstanceCheckBox.class));
    okButton=(InstanceButton)(dialog.getSkinContentPane().findComponent("HELPDESK.ok",InstanceButton.class,true));
    // ok starts disabled and then follows the confirm box, so accepting requires ticking confirm
    // first.
    okButton.setEnabled(false);
    // now add the action
    confirmCheckBox.addActionListener( new ActionListener()
                                       { public void actionPerformed(ActionEvent e)
                                         { okButton.setEnabled(confirmCheckBox.isSelected());
                                         }
                                       } );
  }
  
  //-------------------------------------------------------------------------------
  //                                                                         Help  //
  //-------------------------------------------------------------------------------
  public void parseAction( InstanceQuery query, String[] args, int pos )
  { // handle the action buttons for this frame
    // args[2] is read only when pos is past it.
    if (pos>2&&args[2].equalsIgnoreCase("ok"))
    { accepted=true;
      // Hiding releases the blocked setVisible call in showWarning.
      dialog.setVisible(false);
    }
  }
}
