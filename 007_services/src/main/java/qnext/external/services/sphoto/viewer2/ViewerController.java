/*
 * Component that builds a photo album panel as its view. It wires the panel to itself and the
 * service context, and registers a synchronize processor so commands from other services drive the
 * panel.
 */
package qnext.external.services.sphoto.viewer2;

import qnext.external.services.common.data.component.ComponentModel;
import qnext.external.services.common.data.component.ServiceComponent;
import qnext.external.services.common.service.ServiceContext;
import qnext.external.services.sphoto.view2.RoiImageView;
import qnext.external.services.sphoto.sync.SynchronizeProcessor;
import qnext.external.services.sphoto.view3.PhotoAlbumPanel;

public class ViewerController extends ServiceComponent {

    private PhotoAlbumPanel viewer;

    private SynchronizeProcessor syncProcessor;

    public ViewerController(Class type) {
        super(type);
        // An instance is created here only so its class can be recorded as the view class.
        this.setViewClass(new RoiImageView().getClass());
    }

    @Override
    public boolean isStandalone() {
        return true;
    }

    @Override
    protected ComponentModel createModel() {
        return super.createModel();
    }

    @Override
    protected void createGui() {
        viewer = new PhotoAlbumPanel();
        viewer.setMode(1);
        viewer.setController(this);
        viewer.setContext(getContext());
        // The same panel is added as both an input and an output of the component.
        getInputs().add(viewer);
        getOutputs().add(viewer);
        // Reloading comes after controller and context are set, which the panel may need while
        // loading.
        viewer.reload();
        // The panel follows the viewer of the service that takes control.
        syncProcessor = new SynchronizeProcessor();
        syncProcessor.setViewerGui(viewer);
        // If the builder resolves no ServiceContext, the processor is never registered and
        // receives no commands.
        ServiceContext service = getBuilder().resolve(ServiceContext.class);
        if (null != service) {
            service.register(syncProcessor);
        }
    }

}
