/*
 * Fills either a combo box or a PreviewPanel with the children of one DataRecord, depending on
 * which constructor ran. attach connects, registers and activates the group. The handler's doOpen
 * then asks an output SelectionList for the children's names, and ResultListener receives them.
 * Images go to PhotoAddListener; root and album nodes go to ComboAddListener or, in search mode,
 * to a nested search group. Nested search groups share one ViewState, and with it one
 * PhotoAddListener, counters and once-only flags, so the whole folder tree fills the same panel;
 * doClose releases images and nested groups.
 */
package qnext.external.services.sphoto.view3;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.NodeDescriptor;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.interf.SelectionList;
import qnext.external.services.common.data.interf.UpdateListener;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.receive.NodeSelection;
import qnext.external.services.common.data.descriptor.ChildDescriptor;
import qnext.external.services.common.gui.ItemListener;
import qnext.external.services.lib.command.core.BaseCommand;
import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.ComponentRegistry;
import qnext.external.services.lib.command.core.Event;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.album.Album;
import qnext.external.services.sphoto.core.pyramid.node.AlbumNode;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.photoview.PhotoView;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.viewer2.SourceName;
import qnext.services.api.ClientAPI;

/** Lists the children of a data item as combo box entries or as photos
 *  in a {@link PreviewPanel}. */
public class ViewerPhotoGroup extends Event
{
    /** Lists groups in a combo box. */
    public static final int MODE_COMBO  = 0;
    /** Lists photos in a set of thumbnails. */
    public static final int MODE_LIST   = 1;
    /** Lists photos from a search in a set of thumbnails. */
    public static final int MODE_SEARCH = 2;
    /** A pseudo group to hold photos found in a search. */
    public static final String SEARCH_RESULTS_NAME = "Search Results";

        /** Notified of an index to select. */
        public interface IndexListener
        {
            /**
             * Called by ResultListener for each child entry whose index is NO_INDEX, with that
             * entry's value.
             */
            public void onIndexSelected(int index);
        }

        /** Respond to creation of a {@link ViewerPhotoImage}. */
        public interface CreationListener
        {
            /**
             * Called from registerImage after each new image is registered and stored, including
             * the replacement image built by onDataChanged.
             */
            public void onCreated(ViewerPhotoGroup g, Duid duid);
        }

    private PreviewPanel photoSet;
    private JComboBox  comboBox;
    private UpdateListener inputList;
    private SelectionList     outputList;
    private CreationListener creationListener;
    /**
     * Maps each Duid to the ViewerPhotoImage registered for it; filled by registerImage and
     * emptied by clearImages.
     */
    private Hashtable imagesByDuid;
    /**
     * Holds one Album per combo entry, looked up by Duid in ComboAddListener; a search group sets
     * its Name to SEARCH_RESULTS_NAME.
     */
    private Album propertyMap;
    /**
     * Duids already handed to the combo box, so a child that arrives again is inserted once;
     * created only in combo mode.
     */
    private HashSet queuedDuids;
    private IndexListener indexListener;

    private DataRecord        dataItem;
    private PhotoAddListener  photoAdder;
    private ComboAddListener  comboAddListener;
    private int mode;
    /**
     * 0 until destroy first runs, then 1, so the teardown happens once.
     */
    private int destroyState = 0;

    private static final int NO_INDEX = -1;
    private PhotoViewer photoViewer;
    /**
     * Position recorded by the Search Results selection rule; it stays NO_INDEX when only the
     * first-entry rule selected something.
     */
    private int selectedIndex = NO_INDEX;
    private SourceName searchContext;
    private Duid filterDuid;
    /**
     * Nested search groups created for root and album children, kept so doClose can unregister
     * them.
     */
    private List pendingGroups;
    private ClientAPI clientApi;
    /**
     * Set by the parent search when this group's folder itself matched, so every image in it is
     * shown without checking its own properties.
     */
    private boolean matchesSearch;
    /**
     * Counters and flags for one listing; setLoadState replaces it so nested search groups share
     * the parent's instance.
     */
    private ViewState loadState = new ViewState();

    /** Creates a ViewerPhotoGroup that adds photos to a PreviewPanel.
     *  @param photoSet PhotoView container
     *  @param dpid Data item to be listed */
    public ViewerPhotoGroup(PreviewPanel photoSet, DataRecord dpid)
    {
        // The private constructor sets dataItem, propertyMap and the ResultListener before the
        // mode-specific fields below.
        this(dpid);

        this.photoSet = photoSet;
        mode                = MODE_LIST;
        photoAdder          = new PhotoAddListener();
        // Stored in loadState so nested groups given this state through setLoadState insert
        // through this same listener.
        loadState.photoAdder = photoAdder;
        imagesByDuid        = new Hashtable();
    }

    /** Creates a ViewerPhotoGroup that adds a combo box item.
     *  @param comboBox Combo box
     *  @param dpid Data to be listed in combo box */
    public ViewerPhotoGroup(JComboBox   comboBox, DataRecord dpid)
    {
        this(dpid);

        this.comboBox = comboBox;
        mode            = MODE_COMBO;
        comboAddListener = new ComboAddListener();
        // Combo mode creates neither photoAdder nor imagesByDuid; only the combo path is used by
        // such a group.
        queuedDuids      = new HashSet();
    }

    /** Creates a ViewerPhotoGroup to search folders.
     *  @param photoSet PhotoAlbum container
     *  @param searchContext Search request information
     *  @param dpid Data to be searched */
    public ViewerPhotoGroup(PreviewPanel photoSet, 
                            SourceName    searchContext, 
                            DataRecord    dpid)
    {
        this(photoSet, dpid);
        // Keeps the photoAdder and imagesByDuid made by the chained constructor; a nested search
        // group later swaps its photoAdder for the parent's through setLoadState.
        mode = MODE_SEARCH;
        pendingGroups = new LinkedList();
        this.searchContext = searchContext;

        propertyMap.setString("Name", SEARCH_RESULTS_NAME);
    }

    /** @param duid Duid to check
     *  @return true if it is in a photoSet */
    public boolean containsImage(Duid duid)
    {
        return imagesByDuid.containsKey(duid);
    }

    void attach()
    {
        // The list ports are connected so a binder can supply the SelectionList through
        // setOutSelectList; if none arrives, doOpen builds a NodeSelection. activate runs only
        // after registration.
        ComponentRegistry registry = getRegistry();
        registry.connect(this, "getInUpdateList", "setOutSelectList");
        registry.register(this);

        activate();
    }

    void detach()
    {
        getRegistry().unregister(this);
    }

    public void setOutSelectList(SelectionList outSelectList)
    {
        outputList = outSelectList;
    }

    public UpdateListener getInUpdateList()
    {
        return inputList;
    }

    /** @return SelectionList */
    public SelectionList getOutputList()
    {
        return outputList;
    }

    public Album getPropertyMap()
    {
        return propertyMap;
    }

    @Override
    protected CommandFactory createHandler()
    {
        return new PhotoSetHandler(this);
    }

    public void destroy()
    {
        // The first call moves destroyState from 0 to 1 under the lock and goes on to tear down;
        // any later or concurrent call finds 1 and returns.
        if(0 == destroyState)
        {
            synchronized(this)
            {
                if(0 == destroyState)
                {
                    destroyState = 1;
                }
                else
                {
                    return;
                }
            }
        }
        else
        {
            if(1 == destroyState)
            {
                return;
            }
        }

        super.destroy();

        // Disposes the ResultListener, then drops the output list and the creation listener, so
        // registerImage no longer reports new images.
        Disposer.disposeAll(new Object[]
        {
            inputList,
        });

        outputList       = null;
        creationListener = null;
    }

    public void onDataChanged(DataRecord data)
    {
        // Rebuilds the image for a changed record, but only while the panel's view is its current
        // view and only for a Duid this group already shows; other records are ignored.
        ThumbnailView view = photoSet.getView();

        if(view != photoSet.getCurrentView())
        {
            return;
        }

        Duid duid = data.getDuid();
        ViewerPhotoImage oldPhoto = (ViewerPhotoImage)imagesByDuid.get(duid);
        if(null == oldPhoto)
        {
            return;
        }
        
        // createImage already registers the new image and fires the creation listener for it.
        ViewerPhotoImage newPhoto = createImage(data);
        imagesByDuid.put(duid, newPhoto);

        // The photo list is changed under the panel's lock; each entry whose data item equals the
        // changed record is swapped in place.
        synchronized(photoSet)
        {
            for(ListIterator i = photoSet.getPhotos().listIterator(); 
                true == i.hasNext();)
            {
                ViewerPhotoImage thumb = (ViewerPhotoImage)i.next();
                if(thumb.getDataItem().equals(data))
                {
                    i.set(newPhoto);
                }
            }
        }

        // The view takes the new image before the old one is unregistered.
        view.replaceItem(newPhoto);
        releaseImage(oldPhoto);
    }

    private ViewerPhotoImage newImageFor(ChildDescriptor cd)
    {
        return createImage(cd.getData());
    }

    private ViewerPhotoImage createImage(DataRecord dataItem)
    {
        ComponentRegistry registry = getRegistry();

        // Context and registry are set before registerImage because it calls getViewImage, which
        // builds the view using this context.
        ViewerPhotoImage img = new ViewerPhotoImage(ViewerPhotoImage.TYPE_STANDARD, dataItem);
        img.setContext(getContext());
        img.setRegistry(registry);
        registerImage(img);

        return img;
    }

    /**
     * Connects, registers and activates the image, then does the same for its view, which
     * getViewImage creates on its first call; the image is stored under its Duid before the
     * creation listener hears of it.
     */
    private void registerImage(ViewerPhotoImage img)
    {
        ComponentRegistry registry = getRegistry();
        registry.connect(img, "getInUpdateProperty", "setOutSelectProperty");
        registry.register(img);
        img.activate();

        PhotoView thumb = img.getViewImage();
        registry.connect(thumb, "getInUpdateView", "setOutSelectView");
        registry.register(thumb);
        thumb.activate();

        imagesByDuid.put(img.getDataItem().getDuid(), img);

        if(null != creationListener)
        {
            creationListener.onCreated(this, img.getDataItem().getDuid());
        }
    }

    /**
     * Unregisters the view before its image; imagesByDuid is left as is, so callers overwrite or
     * clear the entry themselves.
     */
    private void releaseImage(ViewerPhotoImage thumb)
    {
        PhotoView view = thumb.getViewImage();
        ComponentRegistry registry = getRegistry();

        registry.unregister(view);
        registry.unregister(thumb);
    }

    private void clearImages()
    {
        // Empties the panel through photoAdder first, then unregisters every stored image and
        // empties the map.
        photoAdder.clear();

        Collection photos = imagesByDuid.values();
        for(Iterator i = photos.iterator(); true == i.hasNext();)
        {
            releaseImage((ViewerPhotoImage)i.next());
        }
        imagesByDuid.clear();
    }

    private class PhotoSetHandler extends BaseCommand
    {
        public PhotoSetHandler(CommandHost parent)
        {
            super(parent);
        }

        @Override
        public CommandResult doUpdate()
        {
            return super.doUpdate();
        }

        @Override
        public CommandResult doOpen()
        {
            // List mode always starts from an empty panel; search mode clears it only for a search
            // started at the root node, so nested groups add to the results already shown.
            if(MODE_LIST == mode)
            {
                photoAdder.clear();
            }

            if(MODE_SEARCH == mode)
            {
                if(dataItem.equals(RootNode.ROOT_INFO))
                {
                    photoAdder.clear();
                }

                // searchMatches needs this ClientAPI when results arrive.
                clientApi = (ClientAPI)ViewerPhotoGroup.this.getContext().getServices().lookup(ClientAPI.class);
            }

            final Duid duid = dataItem.getDuid();
            String[] includePropertyNames = {"Name"};

            // Without a list from the binder, the children come from the context's node tree.
            if(null == outputList)
            {
                outputList = new NodeSelection(getContext(), inputList);
            }
            // Only names are requested; ResultListener receives the children as a NodeDescriptor.
            outputList.setDuid(duid);
            outputList.request(new AsyncResult(includePropertyNames));

            return super.doOpen();
        }

        @Override
        public CommandResult doClose()
        {
            // List mode releases its images; search mode first unregisters each nested group, then
            // forgets them and releases its own images.
            if(MODE_LIST == mode)
            {
                clearImages();
            }
            if(MODE_SEARCH == mode)
            {
                for(Iterator i = pendingGroups.iterator(); true == i.hasNext();)
                {
                    ViewerPhotoGroup tag = (ViewerPhotoGroup)i.next();
                    ViewerPhotoGroup.this.getRegistry().unregister(tag);
                }
                pendingGroups.clear();
                clearImages();
            }

            return super.doClose();
        }
    }

        /** Manipulates photoSet. */
        private class PhotoAddListener extends ItemListener
        {
            protected PhotoAddListener()
            {
            }
    
            /** Clears the photo set. */
            @Override
            protected void onClear()
            {
                photoSet.clearPhotos();
            }
    
            @Override
            protected void onInsert(Object notUsed, final int index)
            {
                // If this child is the filtered Duid, its details are shown in the album panel
                // before its thumbnail is built; the image is then added alone at the given index.
                ChildDescriptor cd = (ChildDescriptor)notUsed;
                if(null != filterDuid &&
                   true == filterDuid.equals(cd.getData().getDuid()))
                {
                    ((PhotoAlbumPanel)photoSet.getSkinContext()).showPhoto(cd.getData());
                }

                ViewerPhotoImage img = newImageFor(cd);
                List photos  = new LinkedList();
                photos.add(img);

                photoSet.addPhotos(photos, index);

                // keep the viewer's list in step with the shown photos
                if(photoSet.getMode() == 1)
                {
                    List viewItems = photoSet.getViewItems();
                    photoViewer.setPhotoList(viewItems);
                    // The viewer's current record is reselected only if it is still among the view
                    // items, so an insert keeps the viewer and panel selection in step.
                    DataRecord photoRecord = photoViewer.getCurrentItem();
                    if(null != photoRecord)
                    {
                        if(true == viewItems.contains(photoRecord))
                        {
                            photoSet.getView().selectByKey(photoRecord);
                        }
                    }
                }
            }
    
            @Override
            protected void onReplace(Object data, int index)
            {
                throw new IllegalStateException("Not implemented");
            }
    
            @Override
            protected void onRemove(int index)
            {
                throw new IllegalStateException("Not implemented");
            }
        }

        /** Sets the Combo box items. */
        private class ComboAddListener extends ItemListener
        {
            protected ComboAddListener()
            {
            }
    
            @Override
            protected void onClear()
            {
                throw new IllegalStateException("Not implemented");
            }
    
            @Override
            protected void onInsert(Object notUsed, int index)
            {
                // Each child becomes a ComboEntry with its Name, and its properties are merged
                // into the Album for its Duid, which is created and inserted at the same index
                // when missing.
                ChildDescriptor cd = (ChildDescriptor)notUsed;
                String name        = cd.getProperties().getString("Name");
                ComboEntry entry   = new ComboEntry();

                entry.setText(name);

                DataRecord dp = cd.getData();

                Album caller = propertyMap.findAlbumByTuid(dp.getDuid());
                if(null == caller)
                {
                    caller = new Album("NOT AVAILABLE", dp);
                    propertyMap.insertItem(caller, index);
                }
                caller.putAll(cd.getProperties());

                comboBox.insertItemAt(entry, index);

                // resolveIndex turns the insert index into a position; the rules below test that
                // position, while the Search Results rule selects by the raw index.
                int position = resolveIndex(index);

                // A Search Results entry takes the selection once and records it, so later inserts
                // leave it alone. The first-entry rule selects index 0 without recording it, so a
                // later Search Results entry still takes over. For example, Holidays at position 0
                // is selected first; Search Results then inserted at index and position 3 sets
                // selectedIndex to 3 and becomes selected.
                if(entry.toString().equals(SEARCH_RESULTS_NAME))
                {
                    if(NO_INDEX == selectedIndex)
                    {
                        selectedIndex = position;
                        comboBox.setSelectedIndex(index);
                    }
                }

                if(0 == position)
                {
                    if(NO_INDEX == selectedIndex)
                    {
                        comboBox.setSelectedIndex(0);
                    }
                }

                comboBox.repaint();
            }
    
            @Override
            protected void onReplace(Object data, int i)
            {
                throw new IllegalStateException("Not implemented");
            }
    
            @Override
            protected void onRemove(int i)
            {
                throw new IllegalStateException("Not implemented");
            }
        }

        private class ResultListener implements UpdateListener
        {
            public void onUpdate(AsyncResult result)
            {
                // Runs under the host's lock and drops the whole result when isCurrent returns
                // false.
                synchronized(getLock())
                {
                    if(false == isCurrent())
                    {
                        return;
                    }

                    NodeDescriptor nd = (NodeDescriptor)result.getValue();
                    ChildDescriptor[] children = nd.getChildren();

                    for(int i = 0; i < children.length; ++i) 
                    {
                        ChildDescriptor child = children[i];

                        // An entry without an index carries an index to select.
                        if(NO_INDEX == child.getIndex())
                        {
                            if(null != indexListener)
                            {
                                indexListener.onIndexSelected(child.getValue());
                            }

                            continue;
                        }

                        DataRecord dp  = child.getData();
                        Tuid tag = dp.getTuid();

                        // Image tiles are shown directly in list mode. In search mode they are
                        // shown only when the folder matched or their own properties match,
                        // numbered from the shared nextIndex, so matches from every nested folder
                        // form one sequence 0, 1, 2 in arrival order.
                        if(true == tag.equals(ImageRectUniTile.TUID))
                        {
                            if(MODE_LIST == mode)
                            {
                                showImage(child);
                            }

                            if(MODE_SEARCH == mode)
                            {
                                if(true == matchesSearch || true == searchMatches(child.getProperties()))
                                {
                                    int index = loadState.nextIndex.getAndIncrement();
                                    ChildDescriptor match = new ChildDescriptor(child.getProperties(), dp, index, NO_INDEX);
                                    showImage(match);
                                }
                                // processedCount counts images since the last folder was found.
                                // Once it reaches the child's value while no match has been
                                // numbered, the preview is shown again if a viewer is set; with a
                                // value of 3 and nextIndex still 0, the third image turns it on.
                                int processed = loadState.processedCount.incrementAndGet();
                                if(processed >= child.getValue() && loadState.nextIndex.get() <= 0)
                                {
                                    if(null != photoViewer)
                                    {
                                        photoSet.setPreviewVisible(true);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Root and album children become combo entries in combo mode. In
                            // search mode each one resets processedCount, hides the preview and
                            // starts a nested search group on the same panel and viewer, marked as
                            // matching when the folder's own properties match; attach registers
                            // and activates it, and pendingGroups keeps it for doClose.
                            if(true == tag.equals(RootNode.ROOT_TUID) || true == tag.equals(AlbumNode.TUID))
                            {
                                if(MODE_COMBO == mode)
                                {
                                    addComboEntry(child);
                                }

                                if(MODE_SEARCH == mode)
                                {
                                    loadState.processedCount.set(0);
                                    photoSet.setPreviewVisible(false);

                                    ViewerPhotoGroup pg = new ViewerPhotoGroup(photoSet, 
                                                                               searchContext, 
                                                                               dp);
                                    pg.setPhotoViewer(photoViewer);
                                    // This also swaps the nested group's photoAdder for the shared
                                    // one, so its images go through this search's listener.
                                    pg.setLoadState(loadState);

                                    if(true == searchMatches(child.getProperties()))
                                    {
                                        pg.matchesSearch = true;
                                    }

                                    pg.setRegistry(getRegistry());
                                    pg.setContext(getContext());
                                    pg.attach();

                                    pendingGroups.add(pg);
                                }
                            }
                        }
                    }
                }
            }

            private void showImage(final ChildDescriptor child)
            {
                Duid duid = child.getData().getDuid();
                // Inserts the child at its own index unless its Duid is already in imagesByDuid.
                if(false == imagesByDuid.containsKey(duid))
                {
                    int index = child.getIndex();
                    photoAdder.insert(child, index);
                }

                // The Swing task is scheduled once per ViewState, on the first image shown, and
                // runs on the event thread.
                if(true == loadState.scheduled.compareAndSet(false, true))
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            boolean hasPhoto = photoViewer.hasPhoto();

                            // In panel mode 1 the image is loaded into the viewer when the viewer
                            // has none, or during a search when nothing has been loaded yet.
                            // Details are shown for it unless a filter Duid is set, in which case
                            // onInsert shows the filtered photo instead.
                            if(photoSet.getMode() == 1 &&
                               (false == hasPhoto ||
                                false == loadState.viewLoaded.get() && null != searchContext))
                            {
                                loadState.viewLoaded.set(true);

                                DataRecord dp = child.getData();
                                photoViewer.loadItem(dp);
                            }

                            if(null == filterDuid && false == loadState.detailsLoaded.get())
                            {
                                loadState.detailsLoaded.set(true);

                                ((PhotoAlbumPanel)photoSet.getSkinContext()).showPhoto(child.getData());
                            }
                        }
                    });
                }
            }

            private void addComboEntry(ChildDescriptor notUsed)
            {
                Duid duid = notUsed.getData().getDuid();

                // queuedDuids keeps a child from being inserted twice when the same Duid arrives
                // again.
                if(false == queuedDuids.contains(duid))
                {
                    queuedDuids.add(duid);
                    comboAddListener.insert(notUsed, notUsed.getIndex());
                }
            }
        }

        /**
         * Shared by a search group and its nested groups. nextIndex numbers matches and
         * processedCount counts images since the last folder. The three flags make the viewer
         * load, the details display and the Swing task happen once, and photoAdder is the listener
         * all of them insert through.
         */
        private static class ViewState
        {
            private AtomicBoolean viewLoaded = new AtomicBoolean(false);
            private AtomicBoolean detailsLoaded = new AtomicBoolean(false);
            private AtomicInteger nextIndex = new AtomicInteger(0);
            private AtomicInteger processedCount = new AtomicInteger(0);
            private AtomicBoolean scheduled = new AtomicBoolean(false);
            private PhotoAddListener photoAdder;
        }

//*******************************************************************************
//                             INTERNAL CLASSES
//*******************************************************************************

        protected class  ComboEntry
        {
            private StringBuffer text;
            public           ComboEntry()
            {
                text = new StringBuffer();
            }
            public String   getText()
            {
                return text.toString();
            }
            public void     setText(String   value)
            {
                // Replaces the whole content rather than appending to it.
                text.delete(0, text.length());
                text.append(value);
            }
            public int      hashCode()
            {
                return text.hashCode();
            }
            public boolean  equals(Object   comparator)
            {
                // Entries compare by the content of their text; null is never equal.
                if(null == comparator)
                {
                    return false;
                }
                StringBuffer otherText = ((ComboEntry)comparator).text;
                return(text.toString().equals(otherText.toString()));
            }
            public String   toString()
            {
                return getText();
            }
        }

    private ViewerPhotoGroup(DataRecord data)
    {
        // Shared setup for every public constructor: stores the record and gives it an Album named
        // NOT AVAILABLE and the ResultListener that receives children.
        dataItem = data;
        propertyMap = new Album("NOT AVAILABLE", data);
        inputList = new ResultListener();
    }

    /**
     * Joins Name, User Comment and Image Description with newlines, skipping missing ones. For
     * example, "beach" and "sunset" give "beach\nsunset". It matches when one of these lines holds
     * every word of the search (the search's name).
     */
    private boolean searchMatches(Properties props)
    {
        StringBuffer stringAttr = new StringBuffer();

        String value = props.getString("Name");
        if(null != value)
        {
            stringAttr.append(value);
        }

        value = props.getString("User Comment");
        if(null != value)
        {
            stringAttr.append("\n").append(value);
        }

        value = props.getString("Image Description");
        if(null != value)
        {
            stringAttr.append("\n").append(value);
        }

        // The joined text is sent with the search's name to ClientAPI.performContentSearch, and
        // any non-empty result counts as a match; clientApi comes from doOpen.
        String   text    = stringAttr.toString();
        Object[] results = clientApi.performContentSearch(searchContext.getName(), text);
        return 0 < results.length;
    }

    public void setPhotoViewer(PhotoViewer photoViewer)
    {
        this.photoViewer = photoViewer;
    }

    public void setIndexListener(IndexListener l)
    {
        this.indexListener = l;
    }

    /**
     * With a filter set, onInsert shows details only for the matching child, and the first-image
     * task skips showing details.
     */
    public void setFilterDuid(Duid filterDuid)
    {
        this.filterDuid = filterDuid;
    }

    public void setCreationListener(CreationListener l)
    {
        this.creationListener = l;
    }

    public void setLoadState(ViewState state)
    {
        // Besides sharing the counters and flags, this adopts the state's photoAdder, so inserts
        // reach the group that created the state.
        loadState = state;
        photoAdder = loadState.photoAdder;
    }
}
