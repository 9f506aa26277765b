/*
 * Builds the settings screen from R.xml.prefs and puts a confirm step on the "btnFreeCache" item.
 * Confirming clears the file cache through FileStorage, retitles and disables the item, and shows
 * a completion notice.
 */
package com.renravo;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.renravo.Tools.cache.FileStorage;
import com.renravo.alertdialogex.AlertDialogEx;

public class Prefs extends PreferenceActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs);                

        // If the XML has no such key this is null, and no listener is attached.
        final Preference freeCachePref = getPreferenceManager().findPreference("btnFreeCache");
        
        if (freeCachePref != null)
        {
	        freeCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {        
	        	@Override        
	        	public boolean onPreferenceClick(Preference preference) {       
	        		AlertDialogEx.AlertDialogBuilder builder = new AlertDialogEx.AlertDialogBuilder(Prefs.this);
	        		
	        		builder.setMessage("آیا از حذف اطمینان دارید؟");	        						
	        		
	        		// Not cancelable, so the user must choose either button to close it.
	        		builder.setCancelable(false);
	        		
		        	builder.setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener()
					{
	        			@Override
	        			public void onClick(AlertDialogEx dialog, int which) {
	        				long cleared = FileStorage.clearCache();
		                	
							String decimal = String.valueOf(cleared % 1000);							
							String millions = String.valueOf(cleared / 1000 / 1000);
							String thousands = String.valueOf(cleared / 1000 % 1000);

	                        freeCachePref.setTitle("تخلیه شده");
	                        // Disabled after one clear; reopening the screen rebuilds the item
	                        // from the XML.
	                        freeCachePref.setEnabled(false);
	                        
	                        new AlertDialogEx.AlertDialogBuilder(Prefs.this).setTitle("رهیاب").setMessage("تخلیه گردید").setCancelable(false).setPositiveButton("تائید", null).create().show();
						}
					});
					
					builder.setNegativeButton("خیر", new AlertDialogEx.AlertDialogClickListener()
					{
						@Override
						public void onClick(AlertDialogEx dialog, int which) {
							
						}
					});

					builder.create().show();	        		        	
	
		        	// Returning true marks the click as handled.
		        	return true;        
	        	}        
	        });		
        }
    }		
	
}
