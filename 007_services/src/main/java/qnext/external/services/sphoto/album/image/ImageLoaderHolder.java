/*
 * Exposes a shared ImageLoader to whatever object implements it.
 */
package qnext.external.services.sphoto.album.image;

public interface ImageLoaderHolder
{
   ImageLoader getLoader();
}
