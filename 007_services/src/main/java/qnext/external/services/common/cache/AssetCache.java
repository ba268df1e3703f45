/*
 * Stores and reads byte-serialized assets through a CacheManager. Each asset is kept under a
 * string key made of a configurable prefix plus the asset key's text. A CacheConfig supplies the
 * prefix, an optional subdirectory and the expiry. The load and store calls without a subdirectory
 * argument pass the configured subdirectory to the explicit variants, which pick the manager
 * overload by whether that subdirectory is null. When the debug flags are on, gets and puts are
 * timed in CPU ticks and the difference is written to a debug log.
 */
package qnext.external.services.common.cache;

import com.zalrelix.cache.CacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import qnext.external.services.common.AppConfig;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.measure.NativeCpuMeasure;

public class AssetCache implements AssetStore {
	private static boolean measurePuts = false; 
	private static boolean measureGets = false;
	
	/**
	 * Runs once at class load. The flags stay false unless AppConfig.cfg already exists at that
	 * moment, and the log file is opened only when at least one timing flag is set.
	 */
	static
	{
		if( null != AppConfig.cfg )
		{
			measurePuts = DebugLog.getFlag( "MeasCachePut" , true );
			measureGets = DebugLog.getFlag( "MeasCacheGet" , true );
			if( ( true == measurePuts ) || ( true == measureGets ) )
			{
				DebugLog.openLogFile( AppConfig.cfg , "S:\\services\\KDbg_Cache.log" , 0 );
			}
		}
	}

	/**
	 * 72 * 3600 * 1000 = 259,200,000 milliseconds; the product stays within int range before it is
	 * widened to long.
	 */
	public static final long DEFAULT_EXPIRY = 72*3600*1000; // 3 days
	
	/**
	 * Per-cache settings; the defaults are DEFAULT_EXPIRY, an empty key prefix and no
	 * subdirectory.
	 */
	public static class CacheConfig
	{
		private long expiry = DEFAULT_EXPIRY;
		private String prefix = "";
		private String subdir = null;
		
		public CacheConfig()
		{
		}
		
		public void setExpiry( long ms )
		{
			expiry = ms;
		}
		
		public void setPrefix( String str )
		{
			prefix = str;
		}
		
		public void setSubdir( String str )
		{
			subdir = str;
		}
		
		/**
		 * Returns the one configured expiry; the source argument is not consulted here.
		 */
		public long getExpiry( AssetSource source )
		{
			return( expiry );
		}
		
		public String getPrefix()
		{
			return( prefix );
		}
		
		public String getSubdir()
		{
			return( subdir );
		}
	}
	
	protected CacheManager cacheManager;
	protected CacheConfig configurator;
	
	public AssetCache( CacheManager manager )
	{
		cacheManager = manager;
		// createConfigurator is protected and called from here, so an override decides which
		// CacheConfig the cache starts with.
		createConfigurator();
	}
	
	protected void createConfigurator()
	{
		configurator = new CacheConfig();
	}
	
	public CacheConfig getConfigurator()
	{
		return( configurator );
	}

	public void setConfigurator( CacheConfig cfg )
	{
		configurator = cfg;
	}

	/**
	 * With prefix "img_" and key text "42" the key is "img_42"; with the default empty prefix it
	 * is the key text unchanged. Every lookup, store, removal and expiry change goes through this
	 * method, so changing the prefix hides assets stored under the old one.
	 */
	protected String buildKey( AssetKey cacheKey )
	{
		return( configurator.getPrefix() + cacheKey.toText() );
	}
	
	public boolean hasAsset( AssetKey cacheKey )
	{
		String key = buildKey( cacheKey );
		// Asks the manager without any subdirectory.
		return( cacheManager.assetExists( key ) );
	}

	public boolean loadAsset( AssetRecord record )
	{
		return( loadAssetFrom( record , configurator.getSubdir() ) );
	}

	public boolean loadAssetFrom( AssetRecord record , String subdir )
	{
		byte[] data = null;
		String key = buildKey( record.getCacheKey() );
		long timeUsed = 0;
		// The start tick is taken only when timing is on; otherwise no elapsed value is computed.
		if( ( null != AppConfig.cfg ) && ( true == measureGets ) )
		{
			 timeUsed = NativeCpuMeasure.getCpuTick();
		}

		// A null subdirectory selects the manager's single-argument lookup.
		if( null != subdir )
		{
			data = cacheManager.getAsset( key , subdir );
		}
		else
		{
			data = cacheManager.getAsset( key );
		}

		if( ( null != AppConfig.cfg ) && ( true == measureGets ) )
		{
			long used = NativeCpuMeasure.getCpuTick();
			used -= timeUsed;
			DebugLog.write( AppConfig.cfg , "<- "+used );
		}

		// The result is false when the manager has no bytes for the key or when the record's
		// deserialize rejects them.
		boolean success = false;
		if( null != data )
		{
			success = record.deserialize( data );
		}
		return( success );
	}

	public boolean storeAsset( AssetSource source )
	{
		return( storeAssetIn( source , configurator.getSubdir() ) );
	}

	public boolean storeAssetIn( AssetSource source , String subdir )
	{
		// A null byte array counts as failure, and nothing is written.
		byte[] data = source.toBytes();
		if( null == data )
		{
			return( false );
		}
		boolean success;
		try
		{
			String key = buildKey( source.getCacheKey() );
			// Expiry comes from the configurator for this source, in milliseconds like
			// DEFAULT_EXPIRY.
			long expiry = configurator.getExpiry( source );
			long timeUsed = 0;
			if( null != subdir )
			{

				if( ( null != AppConfig.cfg ) && ( true == measurePuts ) )
				{
					 timeUsed = NativeCpuMeasure.getCpuTick();
				}
				success = cacheManager.putAsset( key , data , expiry , subdir );

				if( ( null != AppConfig.cfg ) && ( true == measurePuts ) )
				{
					long used = NativeCpuMeasure.getCpuTick();
					used -= timeUsed;
					// "Pass" marks a timed put into a subdirectory; a plain "->" marks one without
					// a subdirectory.
					DebugLog.write( AppConfig.cfg , "-> Pass "+used );
				}
			}
			else
			{
				if( ( null != AppConfig.cfg ) && ( true == measurePuts ) )
				{
					 timeUsed = NativeCpuMeasure.getCpuTick();
				}
				success = cacheManager.putAsset( key , data , expiry );
				if( ( null != AppConfig.cfg ) && ( true == measurePuts ) )
				{
					long used = NativeCpuMeasure.getCpuTick();
					used -= timeUsed;
					DebugLog.write( AppConfig.cfg , "-> "+used );
				}
			}
		}
		catch( Throwable exc )
		{
			// Any error or exception from building the key or writing is turned into a false
			// result after its stack trace is printed.
			success = false;
			exc.printStackTrace();
		}
		return( success );
	}
	
	public void removeAsset( AssetKey cacheKey )
	{
		String key = buildKey( cacheKey );
		// Removal uses the configured subdirectory, which may be null, while setAssetExpiry below
		// passes none.
		cacheManager.removeAsset( key , configurator.getSubdir() );
	}

	public void setAssetExpiry( AssetKey cacheKey , long expiry )
	{
		String key = buildKey( cacheKey );
		cacheManager.setAssetExpiry( key , expiry );
	}
	
	/**
	 * Shared by all instances, so dump numbers keep rising across caches: the first dump is the
	 * prefix followed by 1, the next by 2.
	 */
	private static int dumpCounter = 0;
	private static String dumpPrefix = "c:\\cacheDump"; 

	// Writes the cached bytes of the record to a numbered dump file and returns its path.
	public String dumpAsset( AssetRecord record )
	{
		String key = buildKey( record.getCacheKey() );
		byte[] data = null;
		if( null != configurator.getSubdir() )
		{
			data = cacheManager.getAsset( key , configurator.getSubdir() );
		}
		else
		{
			data = cacheManager.getAsset( key );
		}
		if( null == data )
		{
			return( null );
		}
		
		// Incremented before the name is built, so a number is used up even if the write then
		// fails.
		dumpCounter++;
		String dumpFile = dumpPrefix+dumpCounter;
		File fh = new File( dumpFile );
		FileOutputStream writer = null;
		try 
		{
			writer = new FileOutputStream( fh );
			writer.write( data );
		} 
		catch (FileNotFoundException exc) 
		{
			DebugLog.logException( exc );
		} 
		catch (IOException exc) 
		{
			DebugLog.logException( exc );
		}
		finally
		{
			// The stream is closed only if it was opened; close errors are logged.
			if( null != writer )
			{
				try 
				{
					writer.close();
				} 
				catch (IOException exc) 
				{
					DebugLog.logException( exc );
				}
			}
		}
		// The path is returned whether or not the bytes were written, since write errors are only
		// logged.
		return( dumpFile );
	}

}
