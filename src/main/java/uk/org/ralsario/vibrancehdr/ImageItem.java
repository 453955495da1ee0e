/*
 * Holds one MediaStore image for the chooser list: its id, content URI, display name, formatted
 * date and orientation, all fixed at construction. It also holds a selection flag that
 * toggleSelected flips and that ImageChooserFragment reads to count and collect choices.
 */
package uk.org.ralsario.vibrancehdr;

import android.net.Uri;

class ImageItem  {  
    private final long id;
    private final Uri uri;
    private final String title;
    private final String date;
    private final int orientation;
    private boolean is_selected = false;
    
    public ImageItem(long id, Uri uri, String title, String date, int orientation) {
    	this.id = id;
    	this.uri = uri;
        this.title = title;              
        this.date = date;   
        this.orientation = orientation;
    }  
    
    long getId() {
    	return this.id;
    }
    
    Uri getUri() {
    	return this.uri;
    }
    
    String getTitle() {  
        return this.title;  
    }    

    String getDate() {
		return this.date;
	}
	
	int getOrientation() {
		return this.orientation;
	}

    void toggleSelected() {
    	this.is_selected = !this.is_selected;
    }
    
    boolean isSelected() {
    	return this.is_selected;
    }
}
