/*
 * Connects a photo view panel and its model to the host's command binding, and follows the photo's
 * properties to refresh the host's title. attachModel wraps the given model's data item in a new
 * ViewerPhotoImage, takes the view from it and registers bindings and a property listener; on
 * success it activates both and applies the preload size. The listening flag gates the data
 * callback and lets registration and unregistration run again. destroy runs its teardown at most
 * once.
 */
package qnext.external.services.sphoto.view3;

import javax.swing.plaf.PanelUI;

import qnext.external.services.common.data.interf.DataListener;
import qnext.external.services.lib.command.core.Binding;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.core.gui.photoview.BaseController;
import qnext.external.services.sphoto.core.gui.photoview.ControllerHost;
import qnext.external.services.sphoto.core.gui.photoview.PhotoModel;
import qnext.external.services.sphoto.dialogs.KPSSlideShowDialog;

public class PhotoController extends BaseController
{

    private ViewerPhotoImage model;
    private ImageViewPanel view;
    private DataListener updateListener;
    public static final int MODE_FIT = 1;
    public static final int MODE_PRELOAD = 2;
    public static final int MODE_ACTUAL = 3;
    /**
     * Holds the last value given to setMode, including values outside the three constants.
     */
    private int mode;
    private boolean listening;
    private int destroyState;

    public PhotoController(ControllerHost controllerhost)
    {
        super(controllerhost);
        // Forwards property changes to onDataChanged, which drops them unless listening.
        updateListener = new DataListener() {

            @Override
            public void onData(Object obj)
            {
                PhotoController.this.onDataChanged();
            }
        }
;
        destroyState = 0;
    }

    /**
     * Any earlier model or view is unregistered first. The passed model must be a
     * ViewerPhotoImage; only its data item is used, and the new model is built with 2 as its first
     * argument. Activation and the preload size happen only if registration succeeded.
     */
    @Override
    public void attachModel(PhotoModel photomodel)
    {
        if(null != model || null != view)
            unregisterListeners();
        ViewerPhotoImage viewerphotoimage = (ViewerPhotoImage)photomodel;
        model = new ViewerPhotoImage(2, viewerphotoimage.getDataItem());
        Context context = controllerHost.getContext();
        model.setContext(context);
        Binding binding = context.getBinding();
        model.setBinding(binding);
        view = (ImageViewPanel)model.getViewImage();
        registerListeners();
        if(true == listening)
        {
            view.activate();
            model.activate();
            setMode(2);
        }
    }

    @Override
    public PhotoModel getModel()
    {
        return model;
    }

    @Override
    public PanelUI getUI()
    {
        return view.getPaintUI();
    }

    /**
     * Values 1 and 3 both size the image to the host's preview size and 2 to the slide show's
     * preload thumbnail size; any other value is stored without resizing.
     */
    public void setMode(int i)
    {
        mode = i;
        switch(mode)
        {
        case 1:
        case 3:
            view.setImageSize(controllerHost.getPreviewSize());
            break;

        case 2:
            view.setImageSize(KPSSlideShowDialog.PRELOAD_THUMBNAIL_IMAGE_DIMENSION);
            break;
        }
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Events that arrive after unregistration are dropped by the listening check, and only a
     * non-null Name property triggers the title update.
     */
    protected void onDataChanged()
    {
        synchronized(this)
        {
            if(false == listening)
                return;
            if(null != model.getProperties().getString("Name"))
                controllerHost.updateTitle();
        }
    }

    /**
     * Binds and attaches the view before the model. If any step throws, the view is detached when
     * it had been attached and listening ends false, so callers learn of the failure only from the
     * result.
     */
    protected boolean registerListeners()
    {
        if(true == listening)
            unregisterListeners();
        Binding binding = model.getBinding();
        boolean viewAttached = false;
        try
        {
            binding.bind(view, "getInUpdateView", "setOutSelectView");
            binding.attach(view);
            viewAttached = true;
            binding.bind(model, "getInUpdateProperty", "setOutSelectProperty");
            binding.attach(model);
            model.getProperties().addListener(updateListener);
            listening = true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            if(viewAttached)
                binding.detach(view);
            listening = false;
        }
        return listening;
    }

    /**
     * Does nothing when not listening or when there is no model. Bindings are detached only while
     * the model reports itself active, but the property listener is removed regardless.
     */
    protected void unregisterListeners()
    {
        if(false == listening || null == model)
            return;
        Photo photo = model.getProperties();
        if(null != photo)
            photo.removeListener(updateListener);
        Binding binding = model.getBinding();
        if(true == model.isActive())
        {
            binding.detach(view);
            binding.detach(model);
        }
        listening = false;
    }

    public void destroy()
    {
        // A second call returns here. Only the thread that moves destroyState from 0 to 1 inside
        // the lock goes on to unregister and dispose, and the state never returns to 0.
        if(destroyState != 0)
            if(destroyState == 1)
                return;
        if(destroyState == 0)
            synchronized(this)
            {
                if(destroyState != 0)
                    return;
                destroyState = 1;
            }
        unregisterListeners();
        Disposer.dispose(new Object[] {
            updateListener, model
        });
        updateListener = null;
        model = null;
        view = null;
    }

    public ImageViewPanel getView()
    {
        return view;
    }

}
