package qnext.external.services.develop.measure;

/**
 * A timing measurement of a view's work, kept by the views that are measured; the thumbnail
 * components declare one and leave it unset.
 */
public class Measurement {
}
