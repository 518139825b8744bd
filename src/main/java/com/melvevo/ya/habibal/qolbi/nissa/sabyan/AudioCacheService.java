/*
 * Keeps a map of audio items keyed by source URI and runs each item's lifecycle as an Android
 * service. It starts downloads through FileDownloader, deletes files through FileDeleter, and
 * saves or loads the whole map through AudioCacheSaver and AudioCacheLoader. Requests arrive
 * either as start-command actions or as direct calls from a bound client. Results come back as
 * broadcasts caught by three inner receivers, which update item state and send this service's own
 * broadcasts. Switching cache files runs as save-current then load-pending, tracked by loadedFile,
 * savingFile, loadingFile and pendingFile.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melvevo.ya.habibal.qolbi.nissa.sabyan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegating to the held cache, so a bound client can use the
 * service as the store. After onDestroy sets cache to null, the delegating getters return a
 * neutral value instead: an empty item, an empty string, false or CacheState.NONE.
 */
public class AudioCacheService
extends Service
implements AudioCacheStore {
    /**
     * Extra key carrying the whole map as a parcelable: outgoing to AudioCacheSaver, incoming in
     * the loader's LOADED broadcast.
     */
    private static final String AUDIO_CACHE =
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUDIO_CACHE";
    private static final String FILENAME = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FILENAME";
    private static final String FROM_URI =
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI";
    private static final String TO_PATH = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TO_PATH";
    private static final String ERROR_MESSAGE = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ERROR_MESSAGE";
    private static final String AUTOPLAY = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY";
    private static final String ACCEPT_HEADER =
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ACCEPT_HEADER";
	private static final String OVERWRITE =
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.OVERWRITE";
	/**
	 * Extra key for the list of MIME types handed to FileDownloader alongside the accept header.
	 */
	private static final String UNACCEPTABLE_MIME_TYPES =
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Actions without a worker prefix, from here through DOWNLOADED, are the ones this service
     * broadcasts to the rest of the app.
     */
    private static final String ERROR =
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.broadcast.ERROR";
    private static final String FILE =
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FILE";
    private static final String CANCELLED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.broadcast.CANCELLED";
    private static final String DELETED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.broadcast.DELETED";
    private static final String ALREADY_IN_CACHE = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String STATUS_CHANGE =
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.broadcast.STATUS_CHANGE";
    private static final String STATUS =
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.STATUS";
    private static final String SAVED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.broadcast.SAVED";
    private static final String LOADED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.broadcast.LOADED";
    private static final String DOWNLOADING = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.broadcast.DOWNLOADING";
    private static final String DOWNLOADED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.broadcast.DOWNLOADED";
    /**
     * Worker-prefixed actions: CANCEL is sent to FileDownloader, and the rest are the result
     * broadcasts the inner receivers filter for.
     */
    private static final String DOWNLOADER_CANCEL = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_CANCELLED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_CANCELLED = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheLoader.broadcast.ERROR";
    /**
     * Default file name, used when a save or load command has no FILENAME extra or an empty one.
     */
    private static final String CACHE_FILE = 
    		"com.melvevo.ya.habibal.qolbi.nissa.sabyan_cache.dat";
    
	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, which is why nearly
	 * every method checks it for null first.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	
	/**
	 * Name of the file whose contents are in cache now; empty until the first successful load, and
	 * it decides whether scheduleFile must save before switching.
	 */
	private String loadedFile = "";
	
	/**
	 * Starts AudioCacheSaver with the map and target name, casting to AudioCacheMap, so cache must
	 * be that concrete type. A second call for the same name is skipped while savingFile still
	 * holds it; the saver receiver clears savingFile on saved, cancelled or error.
	 */
	private void saveCache(String filename) {
		if(filename != null && filename.length() > 0) {
			if(this.cache != null) {
				if( ! filename.equals(this.savingFile)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					intent.putExtra(AUDIO_CACHE, (AudioCacheMap) this.cache);
					intent.putExtra(FILENAME, filename);
					this.saving = true;
					this.savingFile = filename;
					this.startService(intent);
				}
			}
		}
	}
	
	/**
	 * Like the other AudioCacheStore overrides below, forwards to the map, or returns a neutral
	 * value when the map is gone.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return (this.cache != null)?this.cache.getItem(fromUri):CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath() {
		return (this.cache != null)?this.cache.getCacheDirPath():"";
	}
	
	/**
	 * Single client listener, replaced by each setListener call; it is called after the
	 * STATUS_CHANGE broadcast for the same change.
	 */
	private AudioCacheStore.Listener listener;
	
	@Override
	public final void setListener(AudioCacheStore.Listener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setItemProgress(String fromUri, int progress) {
		if(this.cache != null) {
			this.cache.setItemProgress(fromUri, progress);
		}
	}
	
	@Override
	public final void setItemStatusAt(String fromUri, int index, CacheState status) {
		if(this.cache != null) {
			this.cache.setItemStatusAt(fromUri, index, status);
		}
	}
	
	@Override
	public final void setItemStatus(String fromUri, CacheState status) {
		if(this.cache != null) {
			this.cache.setItemStatus(fromUri, status);
		}
	}
	
	@Override
	public final void setItemPath(String fromUri, String toPath) {
		if(this.cache != null) {
			this.cache.setItemPath(fromUri, toPath);
		}
	}
	
	@Override
	public final void setItemCompleted(String fromUri, boolean completed) {
		if(this.cache != null) {
			this.cache.setItemCompleted(fromUri, completed);
		}
	}
	
	/**
	 * Returns true when the item is already on disk or a download was started, and false when
	 * cache is null, fromUri is null or empty, or CachePreferences.canDownload() is false.
	 * Example: overwrite false, URI cached, file at its path exists gives READY status, an
	 * ALREADY_IN_CACHE broadcast and true, with no download.
	 */
	public final boolean download(String fromUri,
			boolean overwrite, boolean autoplay) {
		boolean proceed = false;
		if(this.cache != null &&
				fromUri != null && fromUri.length() > 0) {
			// A cached entry whose file has vanished from disk falls through to a fresh download
			// instead of returning here.
			if(overwrite == false && this.cache.isCached(fromUri)) {
				String toPath = this.cache.getItemPath(fromUri);
				
				File file = new File(toPath);
				if(file.exists()) {
					this.cache.setItemStatus(fromUri, CacheState.READY);
					
					Intent intent = new Intent();
					
	    	        intent.setAction(ALREADY_IN_CACHE);
	    	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        intent.putExtra(FROM_URI, fromUri);
	    	        intent.putExtra(TO_PATH, toPath);
	    	        intent.putExtra(AUTOPLAY, autoplay);
	    	        
	    	        this.sendBroadcast(intent);
	    	        
					return true;
				}
			}
			
			// The item is marked QUEUED before the worker starts; the downloader's own broadcasts
			// later move it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
			if(CachePreferences.canDownload()) {
				this.cache.setItemStatus(fromUri, CacheState.QUEUED);
				
				// The cache directory is created so the downloader has a place to write; the
				// boolean result of mkdirs is not checked.
				File path = new File(this.cache.getCacheDirPath());
				path.mkdirs();
			
				// A new path is generated and stored on every download, and TO_PATH below is read
				// back from the map after it is set.
				String toPath = this.cache.createItemPath(fromUri);
				this.cache.setItemPath(fromUri, toPath);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(FROM_URI, fromUri);
				intent.putExtra(TO_PATH, this.cache.getItemPath(fromUri));
				// The accept header and the unacceptable-type list travel together to
				// FileDownloader.
				intent.putExtra(ACCEPT_HEADER, "audio/*");
				intent.putExtra(AUTOPLAY, autoplay);
				// The caller's overwrite flag has already been used to decide whether to skip the
				// cache shortcut above; the downloader always receives false.
				intent.putExtra(OVERWRITE, false);
				
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, unacceptable);
				
				this.startService(intent);
				return true;
			}
		}
		
		return proceed;
	}
	
	/**
	 * Status goes out as the enum's name string under FILE, not FROM_URI, so receivers can rebuild
	 * it with CacheState.valueOf.
	 */
	final void broadcastStatus(String fromUri, CacheState status) {
		Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILE, fromUri);
        this.sendBroadcast(intent);
	}
	
	@Override
	public final boolean containsItem(String fromUri) {
		return (this.cache != null)?this.cache.containsItem(fromUri):false;
	}
	
	@Override
	public final boolean isCached(String fromUri) {
		return (this.cache != null)?this.cache.isCached(fromUri):false;
	}
	
	@Override
	public final CacheState getItemStatus(String fromUri) {
		return (this.cache != null)?this.cache.getItemStatus(fromUri):CacheState.NONE;
	}
	
	@Override
	public final String getItemPath(String fromUri) {
		return (this.cache != null)?this.cache.getItemPath(fromUri):"";
	}
	
	@Override
	public final String getItemFileName(String fromUri) {
		return (this.cache != null)?this.cache.getItemFileName(fromUri):"";
	}
	
	@Override
	public final String createItemPath(String fromUri) {
		return (this.cache != null)?this.cache.createItemPath(fromUri):"";
	}
	
	/**
	 * loadingFile holds the name being loaded, or empty when none, and blocks a second loader for
	 * the same name; the loader receiver clears it.
	 */
	private boolean loading;
	private String loadingFile;
	
	/**
	 * Only starts the loader; the map is swapped later, when LOADER_LOADED arrives with a FILENAME
	 * equal to loadingFile. A pending request for the same file is dropped here, since it is now
	 * under way.
	 */
	final void loadCache(String filename) {
		if(filename != null && filename.length() > 0) {
			if(this.cache != null) {
				if( ! filename.equals(this.loadingFile) ) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(FILENAME, filename);
					this.loading = true;
					this.loadingFile = filename;
					this.startService(intent);
					
					if(filename.equals(this.pendingFile))
						this.pendingFile = "";
				}
			}
		}
	}
	
	/**
	 * File waiting to be loaded once the current map has been saved; empty means nothing is
	 * waiting.
	 */
	private String pendingFile = "";
	
	/**
	 * Requires a non-null filename. Example: loadedFile "a.dat", scheduleFile("b.dat") sets
	 * pendingFile to "b.dat" and saves "a.dat"; when the saver reports on "a.dat", the saver
	 * receiver calls loadCache("b.dat"). With nothing loaded yet it loads at once, and asking for
	 * the loaded file just clears pendingFile.
	 */
	public final void scheduleFile(String filename) {
		if(filename.length() > 0) {
			if(this.loadedFile == null || this.loadedFile.length() == 0) {
				this.loadCache(filename);
			} else {
				if( ! filename.equals(this.loadedFile)) {
					this.pendingFile = filename;
					this.saveCache(this.loadedFile);
				} else this.pendingFile = "";
			}
		}
	}
	
	/**
	 * Sends CANCEL to FileDownloader only when the item's status is DOWNLOADING. The CANCELLED
	 * state is set later, when the downloader's cancel broadcast comes back.
	 */
	public final void cancelDownload(String fromUri) {
    	if(this.cache != null &&
    			(fromUri != null) && fromUri.length() > 0) {
    		CacheState status = this.cache.getItemStatus(fromUri);
    		if(status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
	    		Intent intent = new Intent(DOWNLOADER_CANCEL, null,
	    				this.getApplicationContext(), FileDownloader.class);
	    		intent.putExtra(FROM_URI, fromUri);
	    		this.startService(intent);
    		}
    	}
    }
	
	/**
	 * Returns true once the item is cached and deletion is allowed, before the background delete
	 * finishes; the outcome comes later as DELETED or ERROR. Example: cached item whose file is
	 * already gone is marked not completed and READY at once, with no broadcast, and the call
	 * returns true.
	 */
	public final boolean deleteItem(String fromUri) {
		boolean proceed = false;
		if(this.cache != null &&
				fromUri != null && fromUri.length() > 0) {
			
			if(CachePreferences.canDownload()) {
				if(this.cache.isCached(fromUri)) {
					proceed = true;
					
					// Final so the delete callback can capture it for the DELETED broadcast and
					// the error text.
					final String path = this.cache.getItemPath(fromUri);
					
					if(path != null && path.length() > 0) {
						File file = new File(path);
						
						if(file.exists()) {
							// the file exists; delete it in the background
							FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
								@Override
								public final void onDeleted(boolean result) {
									if(result == true) {
										// successful delete
										AudioCacheService.this.cache.setItemCompleted(fromUri, false);
										AudioCacheService.this.cache.setItemStatus(fromUri, CacheState.READY);
										AudioCacheService.this.broadcastDeleted(fromUri, path);
									} else
									AudioCacheService.this.broadcastError(fromUri,
											AudioCacheService.this.getString(R.string.unable_to_delete_file,
													path));
								}
							});
							// FileDeleter receives the path; the callback above then runs with its
							// boolean result.
							deleter.execute(path);
						} else {
							// No file to remove, so only the entry is reset, keeping its URI in
							// the map.
							this.cache.setItemCompleted(fromUri, false);
							this.cache.setItemStatus(fromUri, CacheState.READY);
						}
					}
				}
			}
		}
		return proceed;
	}

	/**
	 * ServiceBinder wraps this instance so a bound client can call its public methods and the
	 * store methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	private final Handler handler;
	{
		this.handler = new Handler();
	}

	/**
	 * API 33 (TIRAMISU) and later take an export flag; RECEIVER_NOT_EXPORTED keeps other apps from
	 * delivering broadcasts to these receivers. Earlier versions use the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Replaces a missing or EMPTY map with a new one, wires its status listener, then registers
	 * the downloader, saver and loader receivers. Each receiver is created and registered only
	 * when its field is null.
	 */
	@Override
    public void onCreate() {
		if(this.cache == null ||
		   this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		// Each status change first goes out as a STATUS_CHANGE broadcast, then to the client
		// listener if one is set.
		this.cache.setListener(new AudioCacheStore.Listener() {
			@Override
			public final void onStatusChanged(String fromUri, CacheState status) {
				AudioCacheService.this.broadcastStatus(fromUri, status);
				if(AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.onStatusChanged(fromUri, status);
				}
			}
		});
		
    	if(this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
	        filter.addAction(DOWNLOADER_DOWNLOADING);
	        filter.addAction(DOWNLOADER_CANCELLED);
	        filter.addAction(DOWNLOADER_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.downloaderReceiver = new FileDownloaderReceiver();
			if(this.downloaderReceiver != null) {
				this.registerAppReceiver(this.downloaderReceiver, filter);
			}
		}
    	if(this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter(SAVER_SAVED);
	        filter.addAction(SAVER_CANCELLED);
	        filter.addAction(SAVER_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.saverReceiver = new AudioCacheSaverReceiver();
			if(this.saverReceiver != null) {
				this.registerAppReceiver(this.saverReceiver, filter);
				
				// Registration resets save tracking, so a stale savingFile cannot block the first
				// save.
				this.saving = false;
				this.savingFile = "";
			}
		}
		if(this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(LOADER_LOADED);
	        filter.addAction(LOADER_CANCELLED);
	        filter.addAction(LOADER_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null) {
				this.registerAppReceiver(this.loaderReceiver, filter);
				
				this.loading = false;
				this.loadingFile = "";
			}
		}
    }
	
	/**
	 * Receivers are unregistered first, then the loaded file is saved and the map dropped. The
	 * reset of savingFile just before means this last save is not skipped by an earlier save of
	 * the same name; if loadedFile is empty, saveCache does nothing.
	 */
	@Override
	public void onDestroy() {
		if(this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			
			this.saving = false;
			this.savingFile = "";
		}
		if(this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			
			this.loading = false;
			this.loadingFile = "";
		}
		this.saveCache(this.loadedFile);
		if(this.cache != null)
			this.cache.setListener(null);
		this.cache = null;
	}
	
    /**
     * Dispatches on the intent action. START and SET_ITEM branches do nothing here. Save and load
     * fall back to CACHE_FILE when FILENAME is missing or empty. START_NOT_STICKY means the system
     * will not recreate the service just to redeliver commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals(AudioCacheService.ACTION_START)) {
        	
        } else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
        	String filename = intent.getStringExtra(FILENAME);
        	if(filename == null || filename.length() == 0) {
        		filename = CACHE_FILE;
        	}
        	this.saveCache(filename);
        } else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
    		String filename = intent.getStringExtra(FILENAME);
        	if(filename == null || filename.length() == 0) {
        		filename = CACHE_FILE;
        	}
        	this.loadCache(filename);
		} else if(action.equals(AudioCacheService.ACTION_SET_ITEM)) {
			
		} else if(action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			// The boolean result of download is dropped, since a start command has no caller to
			// return it to.
			String fromUri = intent.getStringExtra(FROM_URI);
			boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
			this.download(fromUri, overwrite, autoplay);
		} else if(action.equals(AudioCacheService.ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(FROM_URI);
			this.deleteItem(fromUri);
		}
        return START_NOT_STICKY;
    }
    
    /**
     * Package-visible so other classes in the package can build command intents for this service.
     */
    static final String ACTION_START = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.START";
    static final String ACTION_DOWNLOAD = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD";
    static final String ACTION_SET_ITEM = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.SET_ITEM";
    static final String ACTION_DELETE = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DELETE";
    static final String ACTION_SAVE_CACHE = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.LOAD_CACHE";
    
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Turns downloader broadcasts into item state and this service's own broadcasts. The
	 * DOWNLOADING check is a separate if, but the actions differ, so at most one branch runs per
	 * intent.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(DOWNLOADER_DOWNLOADING.equals(action)) {
            	String fromUri = intent.getStringExtra(FROM_URI);
            	if(fromUri != null && fromUri.length() > 0) {
            		// Events for URIs absent from the current map are dropped, for example after a
            		// load has replaced the map mid-download.
            		if(AudioCacheService.this.cache.containsItem(fromUri)) {
	            		String toPath = intent.getStringExtra(TO_PATH);
	            		AudioCacheService.this.cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
	            		AudioCacheService.this.broadcastDownloading(fromUri, toPath);
            		}
            	}
            }
        	if(DOWNLOADER_DOWNLOADED.equals(action)) {
            	String fromUri = intent.getStringExtra(FROM_URI);
            	if(fromUri != null && fromUri.length() > 0) {
            		if(AudioCacheService.this.cache.containsItem(fromUri)) {
	            		String toPath = intent.getStringExtra(TO_PATH);
	            		AudioCacheService.this.cache.setItemCompleted(fromUri, true);
	            		AudioCacheService.this.cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
	            		// Autoplay round-trips: download puts it on the downloader intent, it
	            		// comes back here, and it is forwarded in DOWNLOADED.
	            		boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
	            		AudioCacheService.this.broadcastDownloaded(fromUri, toPath, autoplay);
            		}
            	}
            } else if(DOWNLOADER_CANCELLED.equals(action)) {
            	String fromUri = intent.getStringExtra(FROM_URI);
            	if(fromUri != null && fromUri.length() > 0) {
            		if(AudioCacheService.this.cache.containsItem(fromUri)) {
	            		// Only the status changes; the status listener's STATUS_CHANGE broadcast
	            		// is the only notice of the cancel.
	            		AudioCacheService.this.cache.setItemStatus(fromUri, CacheState.CANCELLED);
            		}
            	}
            } else if(DOWNLOADER_ERROR.equals(action)) {
            	String fromUri = intent.getStringExtra(FROM_URI);
            	if(fromUri != null && fromUri.length() > 0) {
            		if(AudioCacheService.this.cache.containsItem(fromUri)) {
		            	AudioCacheService.this.cache.setItemStatus(fromUri, CacheState.ERROR);
		            	// Without a message the error goes out with an empty FILE, so receivers
		            	// cannot tell which URI failed.
		            	String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
		            	if(errorMessage != null && errorMessage.length() > 0)
		            		AudioCacheService.this.broadcastError(fromUri, errorMessage);
		            	else AudioCacheService.this.broadcastError();
            		}
            	}
            }
        }
	}

	// broadcasts
    
    final void broadcastError(String fromUri, String errorMessage) {
    	// The URI travels under FILE, matching broadcastStatus, and the message under
    	// ERROR_MESSAGE.
    	Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        intent.putExtra(FILE, fromUri);
        this.sendBroadcast(intent);
    }
    
    /**
     * Same ERROR action with no message; the argument is sent under FILE.
     */
    final void broadcastError(String file) {
    	Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, file);
        this.sendBroadcast(intent);
    }
    
    /**
     * Called from the delete callback only after a successful delete, carrying both the URI and
     * the removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
    	// audio item has been deleted
    	Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        this.sendBroadcast(intent);
    }
    
    /**
     * Sent each time the downloader reports DOWNLOADING for a URI that is in the map.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
    	Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        this.sendBroadcast(intent);
    }
    
    /**
     * Sent after the item is marked completed and DOWNLOADED, so a listener acting on it finds the
     * entry finished.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
    	Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        intent.putExtra(AUTOPLAY, autoplay);
        this.sendBroadcast(intent);
    }
    
    /**
     * Error with an empty FILE, used where no name or URI is at hand: saver and loader errors, and
     * downloader errors lacking a message.
     */
    final void broadcastError() {
    	Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, "");
        this.sendBroadcast(intent);
    }
    
    // file saver

    private boolean saving;
    /**
     * Name being saved, or empty when none; saver results whose FILENAME differs are ignored.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Each of the three outcomes clears the save tracking and then loads any pending file. A
	 * scheduled switch therefore goes ahead even after a cancelled or failed save.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(SAVER_SAVED.equals(action)) {
                // Audio Cache File Saved
            	String filename = intent.getStringExtra(FILENAME);
                // Matching on savingFile ignores results for saves this instance no longer tracks.
                if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                	AudioCacheService.this.broadcastSaved(filename);
                	AudioCacheService.this.saving = false;
        			AudioCacheService.this.savingFile = "";
                	// since it is saved, check if any file is pending
            	    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                   		AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                    	AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if(SAVER_CANCELLED.equals(action)) {
            	String filename = intent.getStringExtra(FILENAME);
                if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                	AudioCacheService.this.broadcastCancelled(filename);
                	AudioCacheService.this.saving = false;
        			AudioCacheService.this.savingFile = "";
                	// check if any file is pending
            	    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                   		AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                    	AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if(SAVER_ERROR.equals(action)) {
            	String filename = intent.getStringExtra(FILENAME);
                if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                	AudioCacheService.this.broadcastError();
                	AudioCacheService.this.saving = false;
        			AudioCacheService.this.savingFile = "";
                	// check if any file is pending
            	    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                   		AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                    	AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
	}
	
	/**
	 * Sent only for the save this service is tracking, before the pending load is started.
	 */
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        this.sendBroadcast(intent);
    }
	
    // file loader

    private AudioCacheLoaderReceiver loaderReceiver;
    
	/**
	 * On LOADED with a matching name, replaces the entire map with the parcel under AUDIO_CACHE
	 * and records loadedFile. Items from the old map are not merged, so later downloader events
	 * for their URIs fail containsItem and are dropped.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(LOADER_LOADED.equals(action)) {
            	String filename = intent.getStringExtra(FILENAME);
                if(filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                	AudioCacheService.this.loadedFile = filename;
                	// From here on, the map object in use is the one that arrived in the loader's
                	// broadcast.
                	AudioCacheService.this.cache = intent.<AudioCacheMap>getParcelableExtra(AudioCacheService.AUDIO_CACHE);
                	if(filename.equals(AudioCacheService.this.pendingFile))
                		AudioCacheService.this.pendingFile = "";
                	// re-assign the listener to the loaded cache
                	AudioCacheService.this.cache.setListener(new AudioCacheStore.Listener() {
						@Override
						public final void onStatusChanged(String fromUri, CacheState status) {
							AudioCacheService.this.broadcastStatus(fromUri, status);
							if(AudioCacheService.this.listener != null) {
								AudioCacheService.this.listener.onStatusChanged(fromUri, status);
							}
						}
					});
                	// The LOADED broadcast follows the listener setup, so status changes made by
                	// anyone reacting to it are reported.
                	AudioCacheService.this.broadcastLoaded(filename);
                	AudioCacheService.this.loading = false;
        			AudioCacheService.this.loadingFile = "";
                }
            } else if(LOADER_CANCELLED.equals(action)) {
            	String filename = intent.getStringExtra(FILENAME);
                // Cancel and error leave loadedFile and the current map as they were; only the
                // loading tracking is cleared.
                if(filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                	AudioCacheService.this.broadcastCancelled(filename);
                	AudioCacheService.this.loading = false;
        			AudioCacheService.this.loadingFile = "";
                }
            } else if(LOADER_ERROR.equals(action)) {
            	String filename = intent.getStringExtra(FILENAME);
                if(filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                	AudioCacheService.this.broadcastError();
                	AudioCacheService.this.loading = false;
        			AudioCacheService.this.loadingFile = "";
                }
            }
        }
	}
	
	/**
	 * Reports the name now held in loadedFile.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        this.sendBroadcast(intent);
    }
	
	/**
	 * Shared by saver and loader cancellations; FILENAME identifies the file but not which
	 * operation was cancelled.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        this.sendBroadcast(intent);
    }
	
}
