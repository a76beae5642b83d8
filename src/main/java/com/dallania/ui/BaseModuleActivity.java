/*
 * An abstract activity that hosts a script-driven web view and answers native calls from its page.
 * onCreate builds the bridge whose methods turn page requests (downloads, purchases, login, QR
 * scans, opening modules or slides, switching groups) into calls on this activity, and then calls
 * onCreateContent so the subclass can build its content. Results go back to the page either
 * through NativeCall.run or through webView.callFunction. A download first probes the URL's
 * headers on a background task and passes them to a handler that holds the activity weakly; that
 * handler asks the user and then queues the file with the system DownloadManager. Permission
 * requests are stored by request code in permissionCallbacks and removed once the result arrives.
 */
package com.dallania.ui;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.norvivel.easacademy.R;
import com.dallania.account.AccountManager;
import com.dallania.account.LoginCallback;
import com.dallania.billing.ResponseException;
import com.dallania.billing.ResultException;
import com.dallania.cache.CacheManager;
import com.dallania.cache.ReportLauncher;
import com.dallania.config.AppConfig;
import com.dallania.config.EventGroup;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.config.GroupConfigFetcher;
import com.dallania.config.GroupNode;
import com.dallania.config.NetworkStatus;
import com.dallania.config.QrScanner;
import com.dallania.config.WeakHandler;
import com.dallania.loader.CookieHelper;
import com.dallania.loader.LoadListener;
import com.dallania.loader.LoadRequest;
import com.dallania.loader.RequestQueue;
import com.dallania.model.AttributedList;
import com.dallania.model.Link;
import com.dallania.model.Profile;
import com.dallania.model.ProfileList;
import com.dallania.model.RowIndex;
import com.dallania.model.Stage;
import com.dallania.error.VerificationException;
import com.dallania.ui.NativeBridge.NativeCall;
import com.dallania.ui.NativeBridge.VoidResult;
import com.dallania.ui.purchase.PurchaseDialog;
import com.dallania.ui.viewer.MWCViewerActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base activity implementation for MWC content
 */
public abstract class BaseModuleActivity extends BaseAppCompatActivity {
    /**
     * Set by scanQRCode and cleared once onActivityResult reports that the scanner consumed a
     * result.
     */
    private QrScanner scanner;
    /**
     * Keyed by request code, which is the lower 16 bits of the callback's hash. Created in
     * onCreate, so a permission request before then has no map to use.
     */
    protected HashMap<Integer, PermissionCallback> permissionCallbacks;
    /**
     * Written by both onPageProgress, which receives a load error code, and onScopeResult, which
     * receives a module error or result code, so it holds whichever came last.
     */
    protected int pageIndex;
    protected ScriptWebView webView;
    protected NativeApi bridge;
    /**
     * The last URL passed to loadPageUrl, skipping null and inline data:text/html pages.
     */
    protected String currentUrl;
    protected GroupNode currentScope;

    public BaseModuleActivity() {
    	this.pageIndex = 0;
    	this.webView = null;
    	this.currentUrl = null;
    	this.currentScope = null;
    }
    
    /**
     * Turns loosely typed values from page maps into a long: null and unknown types give 0, a
     * Number is truncated (3.9 gives 3), and a String is parsed ("42" gives 42), where non-numeric
     * text throws NumberFormatException.
     */
    private static long toLong(Object value) { 
    	if (value == null) return 0;
    	if (value instanceof Number)
    		return ((Number) value).longValue();
    	if (value instanceof String)
    		return new Long((String) value);
    	return 0;
    }

    // -- Listeners -------------------------------------------------------------
    
    public void onPageProgress(WebView webView, String url, int pageIndex) {
    	// createWebClient calls this from onLoadFailed, so pageIndex here receives the load's
    	// error code.
    	this.pageIndex = pageIndex;
    }

    public void onScopeResult(GroupNode group, int resultCode) {
    	this.pageIndex = resultCode;
    }
    
    /**
     * Used by the web view's URL override, so a multinav link is kept from loading in the view.
     */
    public boolean isMultinavUrl(String url) {
    	Uri uri = Uri.parse(url);
    	if (uri.getScheme().equals("multinav"))
    		return true;
    	return false;
    }

    /**
     * On API 23 and later without write permission, this asks for it and returns. A grant calls
     * this method again with the same arguments, and a denial answers the page with false. With
     * permission, it builds the user agent and a description, then probes the URL.
     */
    protected final void requestDownload(final NativeCall callback, final String downloadUrl) {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            final PermissionCallback permCallback = new PermissionCallback() {
                public final void onPermissionResult(boolean state) {
                    if (state) {
                        requestDownload(callback, downloadUrl);
                        return;
                    }
                    callback.result = new Boolean(false);
                    callback.run();
                    return;
                }
            };
            // Request codes must not be negative: the lower 16 bits of the hash serve.
            this.permissionCallbacks.put(permCallback.hashCode() & 0xFFFF, permCallback);
            // The same masked code is passed as the request code so onRequestPermissionsResult can
            // find this callback.
            requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permCallback.hashCode() & 0xFFFF);
            return;
        }

        AppConfig appConfig = AppConfig.getInstance(this);
        String userAgent = appConfig.buildDefaultUserAgent(this);
        // Stays empty when the group lookup throws VerificationException, so the download still
        // goes ahead without a description.
        String description = "";
        try {
            description = ((Link) CacheManager.getInstance().groupCache.findById(this.params.getGroupId())).title;
        } catch (VerificationException e) {
            e.printStackTrace();
        }
        
        // The task posts message 1 with the header map or message 2 on failure to this handler.
        // The handler then asks the user and answers the callback.
        DownloadHandler handler = new DownloadHandler(description, downloadUrl, callback, this);
        UrlHeaderTask downloadTask = new UrlHeaderTask();
        downloadTask.execute(downloadUrl, handler, userAgent);
    }
    
    // -- Methods ---------------------------------------------------------------

    protected final void openScope(final GroupNode n) {
    	// A scope with children only runs the subclass hooks, in the order selected, ready,
    	// closed. A leaf is launched through ReportLauncher as a module.
    	if (n.hasChildren()) {
        	final EventGroup scope = (EventGroup) n;
            onEntrySelected(scope);
            onScopeReady(scope);
            onScopeClosed(scope);
            return;
        }
    	final EventNode module = n.getChild(0);
        onEntrySelected(module);
        RequestQueue.getInstance().removeCancelled();
        // The listener decides what opens once loading starts. onCompleted and onError close the
        // scope.
        ReportLauncher.getInstance().launch(this, this.params, module, null, new LoadListener() {
            public final void onStarted(LoadRequest request) {
                // A nonzero error code at start is reported through onScopeResult, and nothing is
                // opened.
                if (request.errorCode != 0) {
                    onScopeResult(module, request.errorCode);
                    return;
                }

                // Looks up the module's profile among the modules of its conference. A failed
                // lookup or cast falls into the catch, which shows a toast and closes the scope.
                ProfileList profileList = CacheManager.getInstance().moduleCache.filterByPresentation(module.conferenceId);
                try {
                    Profile profile = (Profile) profileList.findById(module.moduleId);
	                // Type 1 goes through dispatchModuleOpen and type 2 opens as a poster. Any
	                // other type opens nothing here and leaves closing to onCompleted or onError.
	                switch (module.getType()) {
	                    case 1: // video
	                    	BaseModuleActivity.this.dispatchModuleOpen(module, profile);
	                        BaseModuleActivity.this.onScopeClosed(module);
	                        return;
	                    case 2: // poster
	                    	BaseModuleActivity.this.onPosterOpened(module);
	                        BaseModuleActivity.this.onScopeClosed(module);
	                        return;
	                }
	                return;
                } catch (Exception e) {
                	Toast.makeText(request.getContext(), "Unable to start correctly", Toast.LENGTH_SHORT).show();
                    BaseModuleActivity.this.onScopeClosed(module);
                }
            }

            public final void onProgress(LoadRequest request) {
            }

            public final void onCompleted(LoadRequest loadRequest) {
                BaseModuleActivity.this.onScopeClosed(module);
            }

            // Closes first, then reports the error code, so subclasses see the close before the
            // result.
            public final void onError(LoadRequest request) {
                BaseModuleActivity.this.onScopeClosed(module);
                BaseModuleActivity.this.onScopeResult(module, request.errorCode);
            }

            public final void onBitmapLoaded(LoadRequest request) {
            }

            public final void onFailed(LoadRequest request) {
            }
        });
    }
    
    /**
     * The URL is loaded before the check, so null and data pages still reach the view but never
     * replace currentUrl.
     */
    public final void loadPageUrl(String url) {
    	this.webView.loadUrl(url);
        if (url == null || url.contains("data:text/html"))
            return;
        this.currentUrl = url;
    }

    /**
     * Picks one setting: a single setting is taken as is; otherwise the first Stage wins. A Stage
     * opens as a scope and a RowIndex as a module; otherwise nothing happens. Example: [RowIndex,
     * Stage] picks the Stage and calls onScopeReady. [RowIndex] calls onModuleOpened. [RowIndex,
     * RowIndex] or an empty list leaves converter null, so nothing opens.
     */
    protected final void dispatchModuleOpen(EventNode info, Profile profile) {
        AttributedList converter = null;

        if (profile.settings.size() == 1)
        	converter = profile.settings.get(0);
        else {
	        for (AttributedList conv : profile.settings) {
	            if (conv instanceof Stage) {
	                converter = conv;
	                break;
	            }
	        }
        }
        
        if (converter instanceof Stage) {
        	onScopeReady(info);
        	return;
        }
        if (converter instanceof RowIndex) {
        	onModuleOpened(info);
        }
    }
    
    /**
     * Parameters are, in order, URL, handler and user agent. It only connects and reads the status
     * and headers; no body is read.
     */
    private static final class UrlHeaderTask extends AsyncTask<Object, Void, Object> {
        protected final Object doInBackground(Object[] params) {
            Handler handler = (Handler) params[1];
            String userAgent = (String) params[2];
        	try {
                URL url = new URL((String) params[0]);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setRequestProperty("User-Agent", userAgent);
                urlConn.setDoInput(false);
                urlConn.setDoOutput(false);
                urlConn.connect();

                Message msg = null;
                
                int responseCode = urlConn.getResponseCode();
                // Any final status other than 200 is reported as message 2, with no header map.
                if (responseCode != 200)
                	msg = handler.obtainMessage(2);
                else {
                	urlConn.getContentType();
                	msg = handler.obtainMessage(1, urlConn.getHeaderFields());
                }
                
                msg.sendToTarget();
                urlConn.disconnect();
            } catch (IOException e) {
            	// A malformed URL is an IOException too, so it also ends as message 2.
            	handler.obtainMessage(2).sendToTarget();
            }
        	return 0;
        }
    }
    
    /**
     * Holds the activity weakly through WeakHandler's reference. Message 1 carries the header map,
     * shows a confirmation dialog and answers the callback; message 2 answers false. After either
     * message the callback is nulled.
     */
    private static final class DownloadHandler extends WeakHandler<BaseModuleActivity> {
    	NativeCall callback;
    	String description;
    	String url;
    	
		public DownloadHandler(String description, String url, NativeCall callback, BaseModuleActivity module) {
	        super(module);
	    	this.description = description;
	    	this.url = url;
	    	this.callback = callback;
		}
		
		public final void handleMessage (Message msg) {
			super.handleMessage(msg);
			final BaseModuleActivity activity = this.reference.get();
			// The activity is gone, so the callback is dropped without ever being run.
			if (activity == null) {
				callback = null;
				return;
			}
			
	    	if (msg.what == 1) {
	            Map headerFields = (Map) msg.obj;
	        	if (headerFields.containsKey("Content-Type")) {
		            // Stays -1 when the header is absent. A non-numeric value makes parseInt
		            // throw.
		            int contentLength = -1;
		            if (headerFields.containsKey("Content-Length"))
		            	contentLength = Integer.parseInt(((List<String>) headerFields.get("Content-Length")).get(0));
		            
		            // The default name gets the extension mapped from the MIME type, for example
		            // application/pdf gives document.pdf. A type with parameters, such as
		            // "text/html; charset=UTF-8", may map to nothing and leave plain document.
		            String baseFileName = "document";
		            String contentType = ((List<String>) headerFields.get("Content-Type")).get(0);
		            
		            String fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
		            if (fileExt != null && !fileExt.isEmpty())
	            	    baseFileName += '.' + fileExt;
		            
		        	if (headerFields.containsKey("Content-Disposition")) {
		        		String value = ((List<String>) headerFields.get("Content-Disposition")).get(0);
		        			
		        	    // Splits on semicolons with any surrounding spaces. Only an "attachment"
		        	    // value with a second part is used, and the quoted filename must be in
		        	    // that second part. Example: attachment; filename="a/b/report.pdf" yields
		        	    // a/b/report.pdf.
		        	    String[] values = value.split("\\s*;\\s*");
		    	        if (values.length > 1 && values[0].equalsIgnoreCase("attachment")) {
		    	        	String regexTemplate = "filename=\"(.+)\"";
		    	        	Matcher matcher = Pattern.compile(regexTemplate).matcher(values[1]);
		    	        	
		    	        	// If we have a filename we use that as the final one and set the 
		    	        	// extension based in the name.
		    	        	if (matcher.groupCount() > 0 && matcher.find()) {
		    	        		String fileName = matcher.group(1);
		    	        		// Keeps only what follows the last slash or backslash, so
		    	        		// a/b/report.pdf becomes report.pdf. An empty name, "." or ".." is
		    	        		// rejected and the default name stays.
		    	        		int pos = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"));
		    	        		String name = fileName.substring(pos + 1);
		    	        		if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) {
		    	        			baseFileName = name;
		    	        			// An extension counts only when the dot is not the first
		    	        			// character and 1 to 4 characters follow it. Example:
		    	        			// report.pdf gives pos 6, len 10, extSize 3, so pdf sets the
		    	        			// MIME type. .bashrc (pos 0) or a 6-character suffix keeps the
		    	        			// server's type.
		    	        			pos = baseFileName.lastIndexOf(".");
		    	        			if (pos > 0) {
		    	        				int len = baseFileName.length();
		    	        				int extSize = len - pos - 1;
		    	        				if (extSize < 5 && extSize > 0) {
		    	        					fileExt = baseFileName.substring(pos + 1);
		    	        					contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
		    	        				}
		    	        			}
		    	        		}
		    	        	}
		    	        }
		        	}

		    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    		final String title = baseFileName;
		    		final String mimeType = contentType;
		    		
		    		// Each step divides by 1024 only when the previous value exceeded 1024, and
		    		// the result is floored. Example: 5000000 gives 5000000B, then 4882.8 gives
		    		// 4882KB, then 4.77 gives 4MB, and it stops there. A length of 0 or -1 shows
		    		// no size.
		    		String sizeMsg = "";
		    		double actualSize = contentLength;
		    		if (contentLength > 0) {
		    			sizeMsg = String.valueOf((int) Math.floor(actualSize)) + "B";
		    		}
		    		
		    		if (contentLength > 1024) {
		    			actualSize /= 1024;
		    			sizeMsg = String.valueOf((int) Math.floor(actualSize)) + "KB";
		    		}
		    		
		    		if (actualSize > 1024) {
		    			actualSize /= 1024;
		    			sizeMsg = String.valueOf((int) Math.floor(actualSize)) + "MB";
		    		}
		    		
		    		if (actualSize > 1024) {
		    			actualSize /= 1024;
		    			sizeMsg = String.valueOf((int) Math.floor(actualSize)) + "GB";
		    		}

		    		builder.setMessage(String.format("%s\n%s", baseFileName, sizeMsg))
		    			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// On Yes, the request sends the URL's cookies and allows mobile or
								// Wi-Fi but not roaming. It saves into the public Downloads folder
								// under the chosen name.
								final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
								DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
						        .addRequestHeader("Cookie", CookieHelper.getInstance(activity).getCookies(url))
						        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
						        .setAllowedOverRoaming(false)
						        .setTitle(title)
						        .setVisibleInDownloadsUi(true)
						        .setDescription(description);
								// If the external public folder cannot be used, a toast is shown
								// and nothing is queued.
								try {
									request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
								} catch (IllegalStateException e) {
									Toast.makeText(activity, "External storage download not found.", Toast.LENGTH_SHORT).show();
									return;
								}
								final long downloadId = downloadManager.enqueue(request);
								
								// One receiver per download. Completion broadcasts come for every
								// download, so it acts only on its own id. It opens the file only
								// when a local URI exists and the status is successful, and it
								// unregisters itself after its id arrives.
								activity.registerReceiver(new BroadcastReceiver() {
									@Override
									public final void onReceive (Context context, Intent intent) {
										long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
										if (downloadId == receivedId) {
								            DownloadManager.Query query = new DownloadManager.Query();
								            query.setFilterById(downloadId);
								            Cursor c = downloadManager.query(query);
								            String uri = c.moveToFirst() ? c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
								            if (uri != null && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
								            	Intent openIntent = new Intent(Intent.ACTION_VIEW);
								            	openIntent.setDataAndType(Uri.parse(uri), mimeType);
								            	// Lets the app that views the file read the
								            	// downloaded content URI.
								            	openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								            	activity.startActivity(openIntent);
								            }
								            c.close();
								            activity.unregisterReceiver(this);
										}
									}
								}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); 
							}
		    			   })
		    			   .setNegativeButton(R.string.download_no_button, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
							}
		    			   })
		    			   .setTitle(R.string.download_alert_title);
		    		
		    		builder.create();
		    		builder.show();
	        	}
	        	
	    		// Without a Content-Type nothing was offered, so the page is told the download failed.
	    		callback.result = new Boolean(headerFields.containsKey("Content-Type"));
		        // This runs right after the dialog is shown and before the user answers. A true
		        // result therefore only means that the prompt was offered.
		        callback.run();
		        callback = null;
	    		return;
	    	}
	    	
	    	// The probe failed or returned a status other than 200, so the page is told false.
	    	if (msg.what == 2) {
	    		callback.result = new Boolean(false);
	    		callback.run();
	    		callback = null;
	    		return;
	    	}
		}   	
    }

	/**
	 * Wraps ScriptWebView's hooks so they reach this activity: a load failure goes to
	 * onPageProgress with its error code, page load to onPageFinished, and page start to
	 * onNavigationDone. It uses this.bridge, which onCreate sets before calling onCreateContent.
	 */
	protected final ScriptWebView createWebClient(String moduleName, Bundle state) {
        ScriptWebView view = new ScriptWebView(this, moduleName) {
            protected final void onLoadFailed(WebView view, String url, int errorCode) {
                super.onLoadFailed(view, url, errorCode);
                BaseModuleActivity.this.onPageProgress(view, url, errorCode);
            }

            protected final void onPageLoaded(String url) {
            	super.onPageLoaded(url);
                BaseModuleActivity.this.onPageFinished(url);
            }
            
            @Override
            protected final boolean shouldOverrideUrl(WebView webView, String url) {
            	if (super.shouldOverrideUrl(webView, url)) return true;
                // handleLoginUrl runs first and may start a login as a side effect. The multinav
                // check applies only when it declines.
                return BaseModuleActivity.this.handleLoginUrl(webView, url) || BaseModuleActivity.this.isMultinavUrl(url);
            }

            protected final void onPageStarting(String url) {
                super.onPageStarting(url);
                BaseModuleActivity.this.onNavigationDone();
            }
        };

        view.setBridge(this.bridge, this.params.getDomain());
        view.restoreStateFrom(state);
        return view;
	}
	
	protected abstract void onCreateContent(Bundle savedInstanceState);
	
	/**
	 * Keeps the scanner so onActivityResult can give it the result. A new scan replaces the
	 * pending one.
	 */
	public void scanQRCode(NativeCall call) {
	    this.scanner = new QrScanner();
	    this.scanner.startScan(this, call);
	}

	/**
	 * The page gets "network" on failure, "success" on success, or "invalid". "invalid" also
	 * finishes the activity, and it is sent at once when login() refuses to start.
	 */
	protected final void handleLoginRequest(final NativeCall call) {
		if (!AccountManager.getInstance().login(getApplicationContext(), this.params, new LoginCallback() {
			@Override
			public final void onFailure() {
				call.result = "network";
				call.run();
			}

			@Override
			public final void onResult(boolean success) {
				if (success) {
					call.result = "success";
					call.run();
					return;
				}
				call.result = "invalid";
				call.run();
				BaseModuleActivity.this.finishWithResult();
			}
		})) {
			call.result = "invalid";
			call.run();
			finishWithResult();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner sees each result first, and a result it consumes goes no further.
        if (this.scanner != null && this.scanner.onActivityResult(requestCode, data)) {
            this.scanner = null;
            return;
        }

        // Request 4 belongs to the purchase dialog shown under the BUY_DIALOG tag in
        // inAppPurchase.
        if (requestCode == 4) {
            Fragment purchaseFragment = getSupportFragmentManager().findFragmentByTag("BUY_DIALOG");
            if (purchaseFragment != null) {
                purchaseFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // When ResultCodes.matchesResultMask accepts the 65536 flag, request 2 returns a
            // closed scope and request 1 a closed window URL. Both are reported to the page.
            if (ResultCodes.matchesResultMask(resultCode, 65536)) {
                Bundle bundle = data.getExtras();
                if (requestCode == 2) {
                	this.notifyScopeClosed((GroupNode) bundle.getSerializable("scope"));
                } else if (requestCode == 1) {
                    this.notifyWindowClosed((String) bundle.get("url"));
                }
            }
            // Only the lower 16 bits are checked here; for example, 65537 gives 1. A value of 1
            // from MWCViewerActivity tells the page to navigate to that scope. An unknown class
            // name leaves cls null, so there is no match.
            if ((resultCode & 0xFFFF) > 0) {
            	ComponentName comp = data.getComponent();
            	Class<?> cls = null;
            	try {
            		cls = Class.forName(comp.getClassName());
            	} catch (ClassNotFoundException ex) {
            		
            	}
            	if (cls == MWCViewerActivity.class && (resultCode & 0xFFFF) == 1) {
            		EventNode scopeInfo = (EventNode) data.getExtras().getSerializable("scope_info");
                    // Uses the same ce_id, c_id and cm_id keys that loadSlides reads from the
                    // page.
                    HashMap<String, Object> json = new HashMap<String, Object>();
                    json.put("ce_id", scopeInfo.eventId);
                    json.put("c_id", scopeInfo.conferenceId);
                    json.put("cm_id", scopeInfo.moduleId);
                    this.webView.callFunction("onNavigateToScope", new HashMap[] { json });
            	}
            }
        }
    }
    
    /**
     * Builds a group for the conference with one node per slide map and opens it through
     * openScope. A missing key becomes 0 through toLong, and each long is truncated to int.
     */
    protected final void loadSlides(long conferenceId, ArrayList<HashMap<String, Object>> slides) {
        EventGroup group = new EventGroup((int) conferenceId);
        group.markComplete();
        for (HashMap<String, Object> slide : slides) {
        	int slideId = (int) toLong(slide.get("slide_id"));
        	int conferenceGroupId = (int) toLong(slide.get("cm_id"));
        	int realConferenceId = (int) toLong(slide.get("c_id"));
        	int childConferenceId = (int) toLong(slide.get("ce_id"));
        	
        	EventNode node = new EventNode((int) conferenceId, childConferenceId, realConferenceId, conferenceGroupId, slideId, (byte) 0);
        	group.children.add(node);
        }
        openScope(group);
    }
    
    /**
     * Only intercepts URLs on the configured domain whose path ends in /login or /login/ and
     * carries a vxc target. The login runs with LoginFlowCallback, and true is returned once it is
     * reached, so the view does not load the login URL itself.
     */
    protected boolean handleLoginUrl(WebView webView, String url) {
        Uri parsedUri = Uri.parse(url);
        if (parsedUri.getHost() == null)
            return false;

        if (parsedUri.getHost().equals(this.params.getDomain())
            && Pattern.matches("^.+/login/?$", parsedUri.getPath())) {

            String target = parsedUri.getQueryParameter("vxc");
            if (target == null)
                return false;
            Uri loginUri = Uri.parse(target);
            if (loginUri.getHost() == null) {
                String fragment = loginUri.getEncodedFragment();
                String query = loginUri.getQuery();
                loginUri = Uri.parse(parsedUri.getScheme() + "://" + this.params.getDomain()
                    + loginUri.getPath() + (query != null ? "?" + query : "")
                    + (fragment != null ? "#" + fragment : ""));
            }

            // A target on another host is refused, and the original URL then loads normally.
            if (loginUri == null || !loginUri.getHost().equals(this.params.getDomain()))
                return false;

            if (!AccountManager.getInstance().login(getApplicationContext(),
                                                this.params,
                                                new LoginFlowCallback(this, webView, loginUri)))
                finishWithResult();

            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The back key is handed to the page entirely, and the activity does not finish itself
        // here.
        this.webView.callFunction("onBack", new HashMap[0]);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.currentScope = null;
        // Created before the bridge and content so that requestDownload can store callbacks.
        this.permissionCallbacks = new HashMap<Integer, PermissionCallback>();
        
        // Some bridge methods answer the call at once, some answer later from callbacks, and
        // closeWindow, openURLExtern and the open methods never run the call.
        this.bridge = new BaseBridge(this, this.params) {
            public final VoidResult scanQRCode(NativeCall call) {
            	BaseModuleActivity.this.scanQRCode(call);
            	return NativeBridge.voidResult;
            }

            public final VoidResult inAppPurchase(final NativeCall call, String description, String token, String id) {
            	PurchaseDialog dialog = PurchaseDialog.newInstance(description, BaseModuleActivity.this.params, id, token);
                if (dialog == null) {
                    // No dialog could be made, so the page gets "locked".
                    call.result = new String[]{"locked", "Lock"};
                    call.run();
                } else {
                	dialog.listener = new PurchaseDialog.PurchaseListener() {
                		public final void onSuccess() {
                            call.result = new String[]{"success", ""};
                            call.run();
                		}
                		
                		public final void onFailure(ResultException exception) {
                			// A ResponseException with code 1 counts as a user cancel. Any other
                			// failure passes its message to the page.
                			if (exception instanceof ResponseException && exception.getCode() == 1) { 
                				call.result = new String[] { "cancel", "Cancel" };
                			} else {
                				call.result = new String[] { "error", exception.getMessage() };
                			}
                            call.run();
                		}
                	};
                	dialog.show(BaseModuleActivity.this.getSupportFragmentManager(), "BUY_DIALOG");
                }
                return NativeBridge.voidResult;
            }

            public final void closeWindow(NativeCall call) {
            	BaseModuleActivity.this.onCloseRequested();
            }

            public final VoidResult downloadFile(NativeCall call, String url) {
            	BaseModuleActivity.this.requestDownload(call, url);
            	return NativeBridge.voidResult;
            }

            public final VoidResult changeGroup(final NativeCall call, Long groupIdLong) {
                // Group switching works only in debug mode. Id 0 clears the current group and
                // finishes with 262144. Any other id fetches its configuration and finishes with
                // 327680, carrying it under "newconfig".
                if (!BaseModuleActivity.this.prefs.debugMode) {
                    call.result = false;
                    call.run();
                    return NativeBridge.voidResult;
                }

                long groupIdValue = groupIdLong.longValue();
                int groupId = groupIdLong.intValue();
                if (groupIdValue == 0) {
                    GroupConfig.clearCurrentGroup(this.context);
                    call.result = true;
                    call.run();
                    BaseModuleActivity.this.setResult(262144, BaseModuleActivity.this.getIntent());
                    BaseModuleActivity.this.finish();
                    return NativeBridge.voidResult;
                }

                GroupConfigFetcher.fetch(this.context, groupId, new GroupConfigFetcher.GroupConfigCallback() {
                    public final void onSuccess(GroupConfig groupConfig) {
                        Intent intent = BaseModuleActivity.this.getIntent();
                        Bundle extraData = new Bundle();
                        groupConfig.saveToBundle(extraData);
                        intent.putExtra("newconfig", extraData);
                        BaseModuleActivity.this.setResult(327680, intent);
                        BaseModuleActivity.this.finish();
                        call.result = true;
                        call.run();
                    }

                    public final void onFailure() {
                        call.result = false;
                        call.run();
                    }
                });
                return NativeBridge.voidResult;
            }

            public final VoidResult requestLogin(NativeCall call) {
            	BaseModuleActivity.this.handleLoginRequest(call);
                return NativeBridge.voidResult;
            }

            public final void openURLExtern(NativeCall call, String url) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                BaseModuleActivity.this.startActivity(intent);
            }

            public final void openModuleVideo(NativeCall call, Long conferenceId, Long videoId, Long scopeId, Long moduleId) {
                // The third argument is 1 here and 2 in openModulePoster, the two types that
                // openScope's switch opens.
                EventNode n = new EventNode(conferenceId.intValue(), videoId.intValue(), 1, scopeId.intValue(), moduleId.intValue());
            	BaseModuleActivity.this.openScope(n);
            }

            public final void openModulePoster(NativeCall call, Long conferenceId, Long posterId, Long scopeId, Long moduleId) {
                EventNode n = new EventNode(conferenceId.intValue(), posterId.intValue(), 2, scopeId.intValue(), moduleId.intValue());
                BaseModuleActivity.this.openScope(n);
            }

            public final void openWindowURL(NativeCall call, String url) {
            	BaseModuleActivity.this.openWindow(url);
            }

            public final void openSlidesVideo(NativeCall call, Long conferenceId, ArrayList<HashMap<String, Object>> slides) {
                BaseModuleActivity.this.loadSlides(conferenceId, slides);
            }

            public final void getReachabilityStatus(NativeCall call) {
                call.result = NetworkStatus.getStatus(BaseModuleActivity.this.getApplicationContext());
            }

            public final void splitWindow(NativeCall call, Long splitOn) {
                // Any positive value turns split on; zero or a negative value turns it off.
                int split = splitOn.intValue();
                BaseModuleActivity.this.onSplitChanged(split > 0);
            }

            public final void showNavigationBar(NativeCall call, Boolean showNavigation) {
            	BaseModuleActivity.this.setToolbarVisible(showNavigation);
            }
        };

        onCreateContent(savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
    	if (this.webView != null) {
	    	// The view is detached from its parent before destroy(), and the field is nulled so no
	    	// later call reaches a destroyed view.
	    	ViewGroup parent = (ViewGroup) this.webView.getParent();
	    	if (parent != null) {
	    		parent.removeView(this.webView);
	    	}
	    	
	        this.webView.destroy();
	        this.webView = null;
    	}
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestId, permissions, grantResults);
        // Empty grant results, as with a cancelled request, count as a denial. The entry is
        // removed either way, so each callback fires at most once.
        PermissionCallback callback = this.permissionCallbacks.get(requestId);
        if (callback != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionResult(true);
            } else {
            	callback.onPermissionResult(false);
            }
        }
        this.permissionCallbacks.remove(requestId);
    }
    
    // ----------------------------------------------------------------------------------------
    
    protected abstract void onPageFinished(String currentUrl);	
    protected abstract void onScopeReady(GroupNode group);
	protected abstract void onModuleOpened(EventNode node);
	protected abstract void onPosterOpened(EventNode node);
	protected abstract void setToolbarVisible(boolean state);
    protected abstract void openWindow(String url);
    /**
     * Optional hooks that do nothing unless a subclass overrides them.
     */
    protected void onEntrySelected(GroupNode n) {
    }
    protected abstract void onSplitChanged(boolean split);
    protected void onScopeClosed(GroupNode n) {
    }
	protected abstract void onNavigationDone();
	protected abstract void onCloseRequested();
	
	/**
	 * For a leaf, the page gets the module and conference ids. A scope with children sends zeros.
	 * currentScope is cleared afterwards.
	 */
	protected void notifyScopeClosed(GroupNode scope) {
		HashMap<String, Object> attrs = new HashMap<String, Object>();
		if (!scope.hasChildren()) {
			EventNode node = (EventNode) scope;
			attrs.put("cm_id", node.moduleId);
			attrs.put("c_id", node.conferenceId);
		} else {
			attrs.put("cm_id", 0);
			attrs.put("c_id", 0);
		}
		this.webView.callFunction("onCloseModule", new HashMap[] { attrs });
		this.currentScope = null;
	}
	
	protected void notifyWindowClosed(String url) {
		HashMap<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("url", url);
        this.webView.callFunction("onCloseWindow", new HashMap[] { attrs });
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible. webView is used without a null check, so it
        // needs to be assigned by then.
        this.webView.callFunction("onVisible", null);
    }

    @Override
    protected final void finishWithResult() {
        // 196608 is the result this class uses when login is refused or invalid.
        setResult(196608, getIntent());
        finish();
    }
    
    // ----------------------------------------------------------------------------------------
    
    interface PermissionCallback {
        void onPermissionResult(boolean result);
    }
}
