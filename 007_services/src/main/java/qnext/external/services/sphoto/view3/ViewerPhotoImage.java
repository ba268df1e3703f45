/*
 * Represents one photo record as a registry component. Opening it asks a property receiver for a
 * fixed list of properties of its Duid, and PropertyListener merges the reply into a Photo and
 * notifies that Photo's listeners. The visible PhotoView is built on the first getViewImage call
 * from the PhotoAlbumPanel component, with its class picked by type. setPageIndex rotates the
 * Photo and sends it back through the same receiver, so doOpen or a binder must have set that
 * receiver first.
 */
package qnext.external.services.sphoto.view3;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.interf.PropertyReceiver;
import qnext.external.services.common.data.interf.PropertyUpdate;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.receive.NodeSelection;
import qnext.external.services.lib.command.core.BaseCommand;
import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Event;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.photoview.PhotoView;
import qnext.external.services.sphoto.core.photoview.image.PhotoImage;
import qnext.external.services.sphoto.slideshow.AbstractPhotoView;
import qnext.external.services.sphoto.pan.PhotoPanel;

/** This class represents the properties of an image. */
public class ViewerPhotoImage extends Event implements PhotoImage
{
    public static final int TYPE_STANDARD  = 0;
    public static final int TYPE_ALTERNATE = 1;
    public static final int TYPE_THUMBNAIL = 2;
    public static final int TYPE_RAW       = 3;

    private static final String[] PROPERTY_NAMES = 
    {
        "Name",
        "Width [Pixels]",
        "Height [Pixels]",
        "Size [Bytes]",
        "DateModified",
        "BitDepth",
        "RotationDegree",
        "Type",
        "Encoding",
        "FrameRate",
    };

    private PhotoView        viewImage;
    private Photo            properties;
    private DataRecord       dataItem;
    private PropertyReceiver outputProperty;
    private PropertyListener propertyListener;
    private int type;
    /**
     * Lookup key for the PhotoAlbumPanel component, obtained by building one panel when this class
     * loads.
     */
    private static Class viewerClass = new PhotoAlbumPanel().getClass();
    private int state = 0;

    /** Creates the image of the given type for a data item. */
    public ViewerPhotoImage(int type, DataRecord data)
    {
        this.type  = type;
        // dataItem is a new DataRecord made from data, while the Photo is built on the record
        // passed in.
        dataItem   = new DataRecord(data);
        properties = new Photo("NOT AVAILABLE", data);
        propertyListener = new PropertyListener();
    }
    
    private void createDelegate()
    {
        try
        {
            PhotoAlbumPanel view = (PhotoAlbumPanel)getComponents().lookup(viewerClass);
            AbstractPhotoView delegate = (AbstractPhotoView)view.getView();

            // TYPE_RAW and any unknown type reach the default branch; that
            // IllegalArgumentException, like any other failure here, is caught and rethrown as an
            // IllegalStateException naming the type and record.
            switch(type)
            {
            case TYPE_STANDARD:
                viewImage = new qnext.external.services.sphoto.view3.PhotoView(delegate, properties, view.view.getView());
                break;
            case TYPE_ALTERNATE:
                viewImage = new PhotoPanel(delegate, properties);
                break;
            case TYPE_THUMBNAIL:
                viewImage = new ImageViewPanel(delegate, properties);
                break;
            default:
                throw new IllegalArgumentException("This ViewerPhotoImage type is not supported.");
            }

            viewImage.setContext(getContext());
        }
        catch(Exception x)
        {
            throw new IllegalStateException("ViewerPhotoImage could not be constructed."+
                                            " type: "+ type +" "+ x.toString() +
                                            " typeDataPair: "+ dataItem);
        }
    }

    public void setPageIndex(int index)
    {
        // outputProperty is used without a null check, so this must follow doOpen or a call to
        // setOutSelectProperty.
        properties.rotate(index);
        AsyncResult result = new AsyncResult(properties);
        outputProperty.request(result);
    }
    
    public void      setOutSelectProperty(PropertyReceiver   sl)
    {
        outputProperty = sl;
    }
    
    public PropertyUpdate  getInUpdateProperty()
    {
        return propertyListener;
    }

    @Override
    protected CommandFactory  createHandler()
    {
        return new ViewerPhotoImageHandler(this);
    }
    
    public PhotoView        getViewImage()
    {
        // Built on the first call; ViewerPhotoGroup.registerImage relies on this to get the view
        // it registers.
        if(null == viewImage)
        {
            createDelegate();
        }
        return viewImage;
    }
    
    public Photo  getProperties()
    {
        return properties;
    }
    
    public DataRecord      getDataItem()
    {
        return dataItem;
    }

    public boolean isDestroyed()
    {
        return 1 == state;
    }

    public void destroy()
    {
        // The first call moves state from 0 to 1 under the lock and tears down; later or
        // concurrent calls find 1 and return, and isDestroyed then reports true.
        if(0 == state)
        {
            synchronized(this)
            {
                if(0 == state)
                {
                    state = 1;
                }
                else
                {
                    return;
                }
            }
        }
        else
        {
            if(1 == state)
            {
                return;
            }
        }

        super.destroy();

        // Disposes the Photo and the listener and drops the view and receiver, so getProperties
        // returns null afterwards.
        Disposer.disposeAll(new Object[]
        {
            properties,
            propertyListener,
        });
        properties          = null;
        propertyListener    = null;
        viewImage           = null;
        outputProperty      = null;
    }

    private class ViewerPhotoImageHandler extends BaseCommand
    {
        public ViewerPhotoImageHandler(CommandHost parent)
        {
            super(parent);
        }

        @Override
        public CommandResult doOpen()
        {
            final Duid duid = dataItem.getDuid();

            // Requests PROPERTY_NAMES for this image's Duid, without a receiver from the binder
            // from the context's node tree.
            if(null == outputProperty)
            {
                // If no receiver was bound, a NodeSelection on the context's node tree is used.
                outputProperty = new NodeSelection(getContext(), propertyListener);
            }
            outputProperty.setDuid(duid);
            outputProperty.request(new AsyncResult(PROPERTY_NAMES));

            return super.doOpen();
        }

        @Override
        public CommandResult doClose()
        {
            return super.doClose();
        }
    }

    private class PropertyListener implements PropertyUpdate
    {
        public void onUpdate(AsyncResult result)
        {
            // Merges the received properties into the Photo, marks it rotated and notifies its
            // listeners.
            Properties attributes = (Properties)result.getValue();
            properties.putAll(attributes);
            properties.setRotated(true);
            properties.notifyListeners();
        }
    }
}
