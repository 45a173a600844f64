/*
 * Loads contact avatars into ImageViews and downloads missing ones as vCard images over XMPP.
 * Display goes through AvatarFetchThread or AvatarCacheThread. Each one only hands a runnable to
 * the UI thread. That runnable checks the service's in-memory bitmap cache, then the avatar file
 * named after the jid with '/' turned into '%', and decodes and caches a downscaled bitmap. When
 * the file is missing, AvatarRequest and AvatarFetchRunnable start AvatarDownloadTask only for
 * jids not yet listed in the static requested table under the current account. That task writes
 * the file and records its path on the chat store entry, and views left without a bitmap get a
 * placeholder drawable.
 */
package info.fennero.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import info.fennero.R;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.model.ChatInfo.ContactKind;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.talk.TalkHub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.VCard;

public class AvatarLoader {   
	
	/**
	 * Set only by requestAvatar. AvatarRequest reads it through getService, so it stays null until
	 * requestAvatar has run once.
	 */
	private static MelodyService service;
	/**
	 * Avatar size in dp, multiplied by display density to get pixels. For example, 52 at density
	 * 2.0 gives a 104 px wide view.
	 */
	private static int avatarWidth = 52;
	private static int avatarHeight = 52;
	/**
	 * Maps an account to the '%'-form jids already handed to AvatarDownloadTask. A second request
	 * for the same jid under that account then starts no new download.
	 */
	private static Hashtable<String, List<String>> requested = new Hashtable<String, List<String>>();
	

    /**
     * Returns the live table itself as a raw Hashtable, and callers cast its values to List.
     */
    public static Hashtable getRequested() {
		return requested;
	}

	/**
	 * The context is not used; every other member of the class is static.
	 */
	public AvatarLoader(Context context)
    {
    }

    public static void loadAvatar(Activity activity, String jid, ImageView view)
    {
        loadAvatarAsync(activity, jid, view, false);
    }

    /**
     * The new thread does no loading itself; all lookup, decoding and view changes happen in
     * AvatarFetchRunnable on the UI thread.
     */
    public static void loadAvatarAsync(Activity activity, String jid, ImageView view, boolean group)        
    {
       new AvatarFetchThread(activity, jid, view, group).start();
    }
    
    /**
     * Unlike AvatarRequest, this path ignores the requested table and uses AvatarRefreshTask. The
     * task is created and executed inside runOnUiThread because AsyncTask.execute is meant to be
     * called on the UI thread. Any exception from the presence check or the task start is
     * swallowed.
     */
    public static void fetchAvatar(final Activity activity, final String jid, final ImageView view)        
    {
    	
    	Thread th = new Thread()
        {
          public void run()
          {      	  
        	  activity.runOnUiThread(new Runnable()
        	    {	
        		  @Override
        	      public void run()
        	      {	
        			   MelodyService service = MelodyService.getInstance();
        			   
        			   try {
        				   if (service.getPresence(MelodyService.currentAccount, jid).isAvailable()) {
        						AvatarRefreshTask avt = new AvatarRefreshTask(MelodyService.getInstance().getConnection(MelodyService.currentAccount), jid);
        						avt.execute();
        				   } 
        			   } catch (Exception ex) { }            	   	    		   
        	      }
        	    });    
          }
        };
        
        th.start();
    }
    
    /**
     * Runnable posted by requestAvatar. It reads the static service field, so that field must be
     * set before posting, as requestAvatar does.
     */
    static class AvatarRequest implements Runnable {    	
    	private final String jid;
	    
	    public AvatarRequest(String jid){
	    	this.jid = jid;
	    }   
	
	    /**
	     * Downloads only for an available contact. The first request for an account creates its
	     * list. Later requests add the jid only if it is absent, and the jid is added before the
	     * task runs, so a listed jid starts nothing even if its earlier download produced no file.
	     */
	    public void run(){
			   MelodyService service = getService();

			   try {
				   if (service.getPresence(MelodyService.currentAccount, jid).isAvailable()) {
						if (getRequested().containsKey(MelodyService.currentAccount)) {
							List requestedJids = (List) getRequested().get(MelodyService.currentAccount);
							
							if (!requestedJids.contains(jid.replace("/", "%"))) {
								requestedJids.add(jid.replace("/", "%"));
								AvatarDownloadTask avt = new AvatarDownloadTask(MelodyService.getInstance().getConnection(MelodyService.currentAccount), jid);
								avt.execute();
							}							
						} else {
							List requestedJids = new ArrayList();
							requestedJids.add(jid.replace("/", "%"));
							getRequested().put(MelodyService.currentAccount, requestedJids);
							AvatarDownloadTask avt = new AvatarDownloadTask(MelodyService.getInstance().getConnection(MelodyService.currentAccount), jid);
							avt.execute();
						}					  
				   } 
			   } catch (Exception ex) { }     		    	    		   
		}
	}
    
    public static void requestAvatar(final String jid)        
    {        	    
        service = MelodyService.getInstance();         
        // AvatarRequest asks for the presence and the vCard of the jid itself; only its keys take
        // the '%' form.
        service.post(new AvatarRequest(jid));
    }  

    /**
     * The jid must already be in '%' form: AvatarCacheRunnable uses it unchanged as cache key and
     * file name, and it never starts a download.
     */
    public static void loadCachedAvatarAsync(Activity activity, String jid, ImageView view, boolean group)        
    {
       new AvatarCacheThread(activity, jid, view, group).start();
    }
    
    public static int getAvatarWidth() {
		return avatarWidth;
	}   
    
    public static int getAvatarHeight() {
		return avatarHeight;
	}

    public static void loadCachedAvatar(Activity activity, String jid, ImageView view)
    {
     loadCachedAvatarAsync(activity, jid, view, false);
    }   
    
	public static MelodyService getService() {
		return service;
	}
	
	/**
	 * Fetches a jid's vCard avatar in the background and stores the bytes as a file under
	 * AppPaths.avatarDir. It then records that path on the matching chat store entry, creating the
	 * entry if needed.
	 */
	static class AvatarDownloadTask extends AsyncTask<Void, Void, Void> {
			
			private XMPPConnection connection;
			private String jid;
		
			public AvatarDownloadTask(XMPPConnection aconnection, String ajid) {
				   connection = aconnection;
				   jid = ajid;
			}
		
		     @Override
		     public Void doInBackground(Void... voids) {
		    	     
		    	    // Creates the avatar directory on first use; mkdirs leaves an existing
		    	    // directory as it is.
		    	    File folder = new File (AppPaths.avatarDir);
		    	    folder.mkdirs();
		    	    
				    try {
					    // Returns early if this jid's file exists, so an existing avatar is never
					    // fetched again or overwritten.
					    String[] files = folder.list(new JidFileFilter(jid.replace("/", "%")));		      
					    if (files.length > 0) {
						    return null;
					    }
		
				        VCard vCard = new VCard();
				        vCard.load(connection, jid);
					    byte[] avatarBytes = vCard.getAvatar();	   
				        if(avatarBytes == null){
				        }
				        else {
			
							FileOutputStream fos = new FileOutputStream(AppPaths.avatarDir + "/" + jid.replace("/", "%"));
		    	            fos.write(avatarBytes);
		    	            fos.close();
		    	            
		    	            String avatarFilePath = AppPaths.avatarDir + "/" + jid.replace("/", "%");
		    	                		    	            
		    	            File avatarFile = new File(avatarFilePath);
		    	            // The chat store is touched only after the file is written and found
		    	            // on disk.
		    	            if (avatarFile.exists()) {	    	            	
		    	            	ChatInfo chatEntry;
		    	            	
		    	            	if (TalkHub.chatStore.getChat(jid.replace("/", "%")) == null) {
	    	            			//add contact
		    	            		chatEntry = new ChatInfo();
	    	        				chatEntry.kind = jid.contains("conference")&&StringUtils.parseResource(jid).length() == 0 ? ContactKind.room : (jid.contains("conference")&&StringUtils.parseResource(jid).length() > 0 ? ContactKind.chatroom : ContactKind.user);
	    	        				chatEntry.jid = jid.replace("/", "%");
	    	        				TalkHub.chatStore.addChat(chatEntry);
	    	        			} else {
	    	        				chatEntry = TalkHub.chatStore.getChat(jid.replace("/", "%"));
	    	        			}
									    	    	            	
		    	            	//update contact
		    	            	chatEntry.avatarPath = avatarFilePath;
		    	        		TalkHub.chatStore.updateChat(chatEntry);
		    	        		}
				    }  
				     return null;
				 } catch(Exception ex){ }
				return null;
			}
		    /**
		     * This is called when doInBackground() is finished.
		     */
		     @Override
		     public void onPostExecute(Void result) {
		    	    // Runs on the UI thread after doInBackground, which returns null on every
		    	    // path. Both broadcasts are therefore sent even when nothing was written.
		    	    MelodyService.getInstance().sendBroadcast(new Intent("info.fennero.android.UPDATE"));
					MelodyService.getInstance().sendBroadcast(new Intent("info.fennero.android.PRESENCE_CHANGED"));

		     }
	}

	/**
	 * Same file check and vCard download as AvatarDownloadTask, but it leaves the chat store
	 * alone. Instead it dispatches CONTACT_UPDATED with the unescaped jid in a Bundle, and only
	 * when bytes were written.
	 */
	private static class AvatarRefreshTask extends AsyncTask<Void, Void, Void> {

			private XMPPConnection connection;
			private String jid;

			public AvatarRefreshTask(XMPPConnection aconnection, String ajid) {
				   connection = aconnection;
				   jid = ajid;
			}

		     @Override
		     public Void doInBackground(Void... voids) {

		    	    File folder = new File (AppPaths.avatarDir);
		    	    if (!folder.exists()) {
		    	    	folder.mkdirs();
		    	    }

				    try {
					    String[] files = folder.list(new JidFileFilter(jid.replace("/", "%")));
					    if (files.length > 0) {
						    return null;
					    }

				        VCard vCard = new VCard();
				        vCard.load(connection, jid);
					    byte[] avatarBytes = vCard.getAvatar();
				        if (avatarBytes != null) {
							FileOutputStream fos = new FileOutputStream(AppPaths.avatarDir + "/" + jid.replace("/", "%"));
		    	            fos.write(avatarBytes);
		    	            fos.close();

		    	            Bundle data = new Bundle();
		    	            data.putString("jid", jid);
		    	            TalkHub.events.dispatch(266, "CONTACT_UPDATED", data, null);
				        }
				    } catch(Exception ex){ }
				return null;
			}

		     @Override
		     public void onPostExecute(Void result) {
		    	    MelodyService.getInstance().sendBroadcast(new Intent("info.fennero.android.UPDATE"));
					MelodyService.getInstance().sendBroadcast(new Intent("info.fennero.android.PRESENCE_CHANGED"));
		     }
	}

	/**
	 * Holds the arguments for AvatarFetchRunnable; run only posts that runnable to the activity's
	 * UI thread.
	 */
	public static final class AvatarFetchThread extends Thread {
     public final Activity activity;
     public final String jid;
     public final ImageView view;
     public final boolean group;
     
     public AvatarFetchThread(Activity activity, String jid, ImageView view, boolean group)
     {
           this.activity = activity;
           this.jid = jid;
           this.view = view;
           this.group = group;
     }
     
     @Override
     public void run()
     {
           activity.runOnUiThread(new AvatarFetchRunnable(this));
     }
     
     public static class AvatarFetchRunnable implements Runnable
     {
           public final AvatarFetchThread thread;
           
           public AvatarFetchRunnable(AvatarFetchThread at)
           {
                 this.thread = at;
           }
           
           public void run()
           {                    
                 Bitmap bitmap = null;
                 MelodyService service = MelodyService.getInstance();
                 Hashtable<String, Bitmap> avatars = service.getAvatarCache();

                 // The key and file name use the '%' form, for example "a@x/phone" becomes
                 // "a@x%phone", since '/' in a file name would be read as a directory separator.
                 if(!avatars.containsKey(thread.jid.replace("/", "%")))
                 {
                       try
                       {
                             String path = AppPaths.avatarDir + "/" + thread.jid.replace("/", "%");
                             File imgFile = new File(path);
                             
                             // With no file, a download starts only for an available contact not
                             // yet in the requested table, as in AvatarRequest. The bitmap stays
                             // null, so a placeholder is shown for now.
                             if (!imgFile.exists()) {

									   if (service.getPresence(MelodyService.currentAccount, thread.jid).isAvailable()) {
												  if (getRequested().containsKey(MelodyService.currentAccount)) {
													  List requestedJids = (List) getRequested().get(MelodyService.currentAccount);

													  if (!requestedJids.contains(thread.jid.replace("/", "%"))) {
														  requestedJids.add(thread.jid.replace("/", "%"));
														  AvatarDownloadTask avt = new AvatarDownloadTask(MelodyService.getInstance().getConnection(MelodyService.currentAccount), thread.jid);
														  avt.execute();
													  }
												  } else {
													  List requestedJids = new ArrayList();
													  requestedJids.add(thread.jid.replace("/", "%"));
													  getRequested().put(MelodyService.currentAccount, requestedJids);
													  AvatarDownloadTask avt = new AvatarDownloadTask(MelodyService.getInstance().getConnection(MelodyService.currentAccount), thread.jid);
													  avt.execute();
												  }
									   }
							}
                             else {
                        	  //Resize
               				int reqWidth = (int) (200 * thread.activity.getResources().getDisplayMetrics().density);
               		        int reqHeight = (int) (200 * thread.activity.getResources().getDisplayMetrics().density);

               		        // First decode with inJustDecodeBounds=true to check dimensions
               		        final BitmapFactory.Options options = new BitmapFactory.Options();
               		        options.inJustDecodeBounds = true;        
               		                 		
               			    // With inJustDecodeBounds set, decodeFile only fills in the image size
               			    // in options and returns null, so no full bitmap is allocated. The
               			    // target here is 200 dp, for example 400 px at density 2.0.
               			    bitmap = BitmapFactory.decodeFile(path, options); 
               
               				// Calculate inSampleSize
               				options.inSampleSize = BitmapSampler.calculateInSampleSize(options, reqWidth, reqHeight);
                                  
               				// Decode bitmap with inSampleSize set
               				options.inJustDecodeBounds = false;
               				// This second pass decodes the pixels, subsampled by the inSampleSize
               				// that BitmapSampler chose from the measured size.
               				bitmap = BitmapFactory.decodeFile(path, options);  								

                              
                             // If decoding returned null, Hashtable.put throws
                             // NullPointerException, which the catch swallows. An undecodable file
                             // is then not cached and is decoded again on the next call.
                             avatars.put(thread.jid.replace("/", "%"), bitmap);
                        	 }                        
                       }
                       catch(Exception e)
                       {
                       }

                    }              
                 else
                 {
                       bitmap = avatars.get(thread.jid.replace("/", "%"));
                 }
                 
                 // Every result sets the view width to 52 dp in pixels; the height in the layout
                 // params is left unchanged.
                 if(thread.view != null)
                 {   
            	      int reqWidth = (int) (AvatarLoader.getAvatarWidth()*thread.activity.getResources().getDisplayMetrics().density);
            	      ViewGroup.LayoutParams params = thread.view.getLayoutParams();	
            	      params.width = reqWidth;	
            	      thread.view.setLayoutParams(params);   
            	              	      
                       if(bitmap != null)
                       {
                             thread.view.setImageBitmap(bitmap);
                       }
                       else
                       {                           
                             if(thread.group) {
                            	 thread.view.setImageResource(R.drawable.avatar_group);
                            	 // Returning here skips setVisibility, so the view keeps whatever
                            	 // visibility it had.
                            	 return;
                             }
                             else {                           	 
                            	 // A jid on this conference domain with no resource is taken as a
                            	 // room and gets the group placeholder. With a resource, as in
                            	 // "room@…/nick", it gets the contact one.
                            	 if (thread.jid.contains("@conference.server.example")) { 
	                            	 if (StringUtils.parseResource(thread.jid).length() < 1) {
	                            		 thread.view.setImageResource(R.drawable.avatar_group);
	                            	 } else {
	                            		 thread.view.setImageResource(R.drawable.avatar_contact);
	                            	 }
                            	 } else {
                            		 thread.view.setImageResource(R.drawable.avatar_contact); 
                            	 }
                             }
                       }
                       
                       thread.view.setVisibility(View.VISIBLE);
                 }
           }
     }
	}
	
	/**
	 * Cache-only counterpart of AvatarFetchThread: its runnable also registers an existing avatar
	 * file on the chat store, but never downloads.
	 */
	public static final class AvatarCacheThread extends Thread {
	     public final Activity activity;
	     public final String jid;
	     public final ImageView view;
	     public final boolean group;
	     
	     public AvatarCacheThread(Activity activity, String jid, ImageView view, boolean group)
	     {
	           this.activity = activity;
	           this.jid = jid;
	           this.view = view;
	           this.group = group;
	     }
	     
	     @Override
	     public void run()
	     {
	           activity.runOnUiThread(new AvatarCacheRunnable(this));
	     }
	     
	     public static class AvatarCacheRunnable implements Runnable
	     {
	           public final AvatarCacheThread thread;
	           
	           public AvatarCacheRunnable(AvatarCacheThread at)
	           {
	                 this.thread = at;
	           }
	           
	           public void run()
	           {                    
	                 Bitmap bitmap = null;	                 
	                 MelodyService service = MelodyService.getInstance();
	                 Hashtable<String, Bitmap> avatars = service.getAvatarCache();
	                 service.connect();
	                 
	                 if(avatars.containsKey(thread.jid))
	                 {
	                       bitmap = avatars.get(thread.jid);
	                 }
	                 else
	                 {
	                       try
	                       {
	                    	     String path = AppPaths.avatarDir + "/" + thread.jid;
	                    	     
                                 File imgFile = new File(path);

			                   	 if (imgFile.exists()) {		                   	
			                   		//Resize
			           				int reqWidth = (int) (AvatarLoader.getAvatarWidth() * thread.activity.getResources().getDisplayMetrics().density);
			           		        // Unlike the fetch path, this targets 52 dp in both
			           		        // directions, for example 78 px at density 1.5.
			           		        int reqHeight = (int) (AvatarLoader.getAvatarHeight() * thread.activity.getResources().getDisplayMetrics().density);
			           		        
			           				// First decode with inJustDecodeBounds=true to check dimensions
			           		        final BitmapFactory.Options options = new BitmapFactory.Options();
			           		        options.inJustDecodeBounds = true;
			              	                        		
			           			    bitmap = BitmapFactory.decodeFile(path, options); 
			              		
			           				// Calculate inSampleSize
			           				options.inSampleSize = BitmapSampler.calculateInSampleSize(options, reqWidth, reqHeight);
			                         
			           			    // Decode bitmap with inSampleSize set
			           				options.inJustDecodeBounds = false;
			           				bitmap = BitmapFactory.decodeFile(path, options);
			           				
		                            
		                            // A null bitmap makes this put throw, and the catch then also
		                            // skips the chat store update below.
		                            avatars.put(thread.jid, bitmap);	
		                            
		    	            	  ChatInfo chatEntry;	    	            	  	  
		    	            		  	    	            	
		    	            	  if (TalkHub.chatStore.getChat(thread.jid) == null) {
		    	            			//add contact
			    	            	  chatEntry = new ChatInfo();
		    	        				chatEntry.kind = thread.jid.contains("conference")&&StringUtils.parseResource(thread.jid.replace("%", "/")).length() == 0 ? ContactKind.room : (thread.jid.contains("conference")&&StringUtils.parseResource(thread.jid.replace("%", "/")).length() > 0 ? ContactKind.chatroom : ContactKind.user);
		    	        				chatEntry.jid = thread.jid.replace("/", "%");
		    	        				TalkHub.chatStore.addChat(chatEntry);
		    	        			} else {
		    	        				chatEntry = TalkHub.chatStore.getChat(thread.jid);
		    	        			}
		    	    	    	            	
		    	            	//update contact
			    	            chatEntry.avatarPath = path;
			    	        	TalkHub.chatStore.updateChat(chatEntry);			    	    			    	            
			                   	}		                     	                     
	                       }
	                       catch(Exception e)
	                       {
	                       }
	                 }
	                 
	                 if(thread.view != null)
	                 {    	                      
	           	      int	reqWidth = (int) (AvatarLoader.getAvatarWidth()*thread.activity.getResources().getDisplayMetrics().density);
	           	      ViewGroup.LayoutParams params = thread.view.getLayoutParams();	
	           	      params.width = reqWidth;	
	           	      thread.view.setLayoutParams(params);   
	           	              	      
	                       if(bitmap != null)
	                       {
	                             thread.view.setImageBitmap(bitmap);
	                       }
	                       else
	                       { 
	                    	   if(thread.group) {
	                            	 thread.view.setImageResource(R.drawable.avatar_group);
	                            	 return;
	                            }	                          
	                    	   else thread.view.setImageResource(R.drawable.avatar_contact);                                                      	                  
	                       }
	                       
	                       thread.view.setVisibility(View.VISIBLE);
	                 }
	           }
	     }
		}
    
	/**
	 * Both tasks pass the jid already in '%' form, since file names use that form.
	 */
	private static class JidFileFilter implements FilenameFilter 
	{
	private String jid;
	
	public JidFileFilter(String jid) {
	   this.jid = jid;
	}
	
	/**
	 * Only the file named exactly after the jid counts as its existing avatar; "ba@x" or
	 * "a@x%phone" is another contact's.
	 */
	@Override
	public boolean accept(File dir, String filename) {
	   return filename.equals(jid);
	}
	}
}
