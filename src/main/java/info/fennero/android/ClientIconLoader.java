/*
 * Shows an icon for the client software a contact uses, chosen from its caps string.
 * loadClientIcon starts a ClientIconThread whose only work is to post ClientIconRunnable to the UI
 * thread, where the ImageView is changed.
 */
package info.fennero.android;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import info.fennero.R;

public class ClientIconLoader {      
    public static void loadClientIcon(Activity activity, ImageView view, String caps)
    {
         final ClientIconThread thread = new ClientIconThread(activity, caps, view);
         thread.start();
    }   
    
    public static final class ClientIconThread extends Thread {
       public final Activity activity;
       public final String caps;
       public final ImageView view;       
       
       public ClientIconThread(Activity act, String caps, ImageView image)
       {
             this.activity = act;
             this.caps = caps;
             this.view = image;                
       }
       
       @Override
       public void run()
       {
             activity.runOnUiThread(new ClientIconRunnable(this));
       }
       
       public static class ClientIconRunnable implements Runnable
       {
             public final ClientIconThread thread;
             
             public ClientIconRunnable(ClientIconThread at)
             {
                   this.thread = at;
             }
            
             public void run()
             {                                                    
                   // A null caps hides the view with GONE, so it takes no layout space. Any
                   // non-null caps, even an empty one, shows the view.
                   if(this.thread.caps != null)
                   {                         
                         if(this.thread.view != null)
                         {    	                      
                               this.thread.view.setVisibility(View.VISIBLE);                  
                               // The tests run in this order on the lower-cased caps and the first
                               // match wins, so caps containing "qip" and a later pattern get the
                               // QIP icon. Caps that match none of them get the default client
                               // icon.
                               if(this.thread.caps.toLowerCase().contains("melodytalk.org/caps/bot")||this.thread.caps.toLowerCase().contains("http://syriatalk.cc/")) {            	   	            	   
                            	   this.thread.view.setImageResource(R.drawable.client_aceim); 
                               }
                               else if(this.thread.caps.toLowerCase().contains("http://app.example/caps")) {            	   	            	   
                            	   this.thread.view.setImageResource(R.mipmap.ic_launcher); 
                               }
                               else if(this.thread.caps.toLowerCase().contains("qip")) {
                            	         this.thread.view.setImageResource(R.drawable.client_qip);    
                               }                                                     
                               else if(this.thread.caps.toLowerCase().contains("www.google.com/xmpp/client/caps")) {
                            	   this.thread.view.setImageResource(R.drawable.client_talkonaut);                      
                               }
                               else {                         
                                   this.thread.view.setImageResource(R.drawable.client_jabbroid);        
                               }                        
                          }
                   }
                   else
                   {
                         if(this.thread.view != null)
                         {
                               this.thread.view.setVisibility(View.GONE);
                         }
                   }                          
             }
       }
    }
}
