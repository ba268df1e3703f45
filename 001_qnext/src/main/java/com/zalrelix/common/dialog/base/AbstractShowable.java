package com.zalrelix.common.dialog.base;

/**
 * A dialog that is shown with a listener and tells it when it is hidden. Subclasses put the
 * dialog on the screen (display) and take it away (conceal).
 */
public abstract class AbstractShowable
{
   private IHideListener listener;
   private boolean showing;

   /**
    * Shows the dialog in the mode given (the subclass's modes); listener, if any, is told when it
    * is hidden.
    */
   public void show(int mode, IHideListener listener)
   {
      this.listener = listener;
      showing = true;
      display(mode);
   }

   /**
    * Hides the dialog and tells its listener; a dialog not showing is left as it is.
    */
   public void hide()
   {
      if (!showing)
      {
         return;
      }
      showing = false;
      conceal();
      IHideListener told = listener;
      listener = null;
      if (told != null)
      {
         told.hidden(this);
      }
   }

   protected abstract void display(int mode);

   protected abstract void conceal();
}
