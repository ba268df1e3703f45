package qnext.external.services.lib.image.decoder;

/**
 * Loader of a movie file, whose first frame stands for its image. Movies need a video engine,
 * which this program does not have, so the decoder opens no file as a movie.
 */
public abstract class MovieLoader extends AbstractImageLoader
{
	MovieLoader(String source)
	{
		super(source);
		setImageType(MOVIE_TYPE);
	}

	/** Frames per second of the movie. */
	public abstract float getFrameRate();
}
