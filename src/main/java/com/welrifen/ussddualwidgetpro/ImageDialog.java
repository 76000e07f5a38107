/*
 * Lets the user pick a logo for an indicator from images stored as PNG blobs in the Logo table.
 * onCreate reads the current icon id, show-icon flag and indicator number from the intent. It
 * previews the current icon and lists every logo through LogoAdapter over logoCursor. The add
 * button opens a system image chooser; the picked image is re-encoded, inserted and the list
 * rebuilt. The save button returns pIcon, pShowIcon and ind_num to the caller. logoCursor is
 * replaced by reloadLogos and closed in onDestroy.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class ImageDialog extends BaseActivity {
    ImageView preview;
    /**
     * -1 means no logo chosen; onbuttonSaveClick sends the value back as it stands.
     */
    int iconId=-1;
    Cursor logoCursor;
    
    private CheckBox showIconBox;
    private ListView logoList;
    private LogoAdapter logoAdapter;
    
    private int indNum = -1;
     
    /**
     * Returns the _id of the row at zero-based position in _id order, using SQLite's "limit
     * offset,count". For example, position 2 gives the third-smallest _id. Returns 0 when no such row
     * exists.
     */
    static int getLogoId(int position){	    	
    	int logoId=0;
    	Cursor c = app.dataDb.rawQuery("select _id from Logo a order by _id limit "+position+",1",null);
		if(c!=null && c.moveToFirst()) {
			logoId=c.getInt(0);
		}
		if(c!=null) c.close();	
		return logoId;
    }
    
    private void reloadLogos() {    	    	
    	// The previous cursor is closed before a new adapter replaces it, so each reload keeps
    	// only one list cursor open.
    	if(logoCursor!=null) logoCursor.close();    	
    	logoCursor = app.dataDb.rawQuery("select * from Logo",null);
    	logoAdapter = new LogoAdapter(this, R.layout.itemlogo, logoCursor);
    	logoList.setAdapter(logoAdapter);
    	
    	// With no logos stored, a hint is shown through ActDlg unless the bmsg_ico preference is
    	// already true; the key travels along as pref_name.
    	if(logoCursor.getCount()==0) {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.getInstance());
    		if(!preferences.getBoolean("bmsg_ico", false)) {
    			Intent intent = new Intent(app.getInstance().getApplicationContext(), ActDlg.class);         
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    			String msg = app.getInstance().getApplicationContext().getString(R.string.bmsg_ico);
    			intent.putExtra("msg",msg);
    			intent.putExtra("pref_name","bmsg_ico");
    			startActivity(intent);    
    		}
    	}
    }    
    
    /**
     * Request code sent with the chooser and checked in onActivityResult.
     */
    private static int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = intent.getData();
                    ParcelFileDescriptor parcelFD = getContentResolver().openFileDescriptor(uri, "r");
                    // Whatever format was picked is decoded and then stored as PNG; the quality
                    // argument has no effect for PNG.
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFD.getFileDescriptor());
                    parcelFD.close();
                    
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    // A failed insert or reload shows the error toast, and so does a picked image
                    // that cannot be opened or decoded (the outer catch).
                    try {
                    	ContentValues cv = new ContentValues();
                    	cv.put("Image",byteArray);
                    	app.dataDb.insert("Logo", null, cv);
                    	// Reloading builds a new cursor and adapter, so the inserted row appears
                    	// in the list.
                    	reloadLogos();
                    }catch(Exception e){
                    	Toast.makeText(this.getApplicationContext(), R.string.errSavingLogo, Toast.LENGTH_LONG).show();
                    }                    
                }
                catch (Exception e) {
                	Toast.makeText(this.getApplicationContext(), R.string.errSavingLogo, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		setContentView(R.layout.chooser);

		this.preview=  (ImageView)findViewById(R.id.preview);		
		logoList = (ListView)findViewById(R.id.logoList);
		this.showIconBox = (CheckBox) this.findViewById(R.id.show_icon);
    	  		
		this.showIconBox.setChecked(getIntent().getBooleanExtra("pShowIcon",true));
		this.iconId = getIntent().getIntExtra("pIcon",-1);
		this.indNum = getIntent().getIntExtra("ind_num",-1);
    	
    	// The preview shows the stored image for the incoming icon id; an id with no row leaves
    	// the preview empty.
    	if(this.iconId!=-1) {
			Cursor c = app.dataDb.rawQuery("select * from Logo where _id="+this.iconId,null);
			if(c!=null && c.moveToFirst()) {
				byte[] img = c.getBlob(c.getColumnIndex("Image"));
				Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
				this.preview.setImageBitmap(bitmap);				
			}
			if(c!=null) c.close();
		}
    	
    	reloadLogos();

    	// Item clicks and long clicks go to separate listener classes built with this activity.
    	logoList.setOnItemClickListener(new LogoItemClickListener(this));
    	logoList.setOnItemLongClickListener(new LogoItemLongClickListener(this));
	}
    
    /**
     * Inflates R.layout.itemlogo for every row and fills its img view from the row's Image blob.
     */
    final class LogoAdapter extends ResourceCursorAdapter {
    	private ImageDialog outer; 
    	
		public LogoAdapter(Context context, int layout, Cursor c) 
		{
		    super(context, R.layout.itemlogo, c);
		    this.outer = ImageDialog.this;
		}
		
	    @Override
		public final void bindView(View view, Context context, Cursor cursor) 
		{
	     	byte[] img = cursor.getBlob(cursor.getColumnIndex("Image"));
	     	Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
    		ImageView logo = (ImageView) view.findViewById(R.id.img);
    		logo.setImageBitmap(bitmap);		        		

		}
	    
	    @Override
	    public final View getView (final int position, final View convertView, final ViewGroup parent) {	    		    	
			View v = convertView;
	    	try {
				// super.getView positions the cursor and calls bindView, so an exception there,
				// such as a null Image blob, lands in the catch.
				v =  super.getView(position, convertView, parent);
			}catch (Exception e){
				// A broken logo entry is removed from the table, the list requeried, and an
				// empty row stands in for it until the list redraws
				int _id = getLogoId(position);
				app.dataDb.execSQL("delete from Logo where _id="+_id);
				v = newView(outer, getCursor(), parent);
				logoCursor.requery();
			}
			return v;
	    }
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the list cursor opened by reloadLogos.
		if(logoCursor!=null) logoCursor.close();
	}
    
    public void onbuttonAddClick(View v) {        	
    	Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.findImage)), REQUEST_PICK_IMAGE);        
    }

    public void onbuttonCancelClick(View v) {
        finish();        
    }

    public void onbuttonSaveClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("pIcon", this.iconId);
        intent.putExtra("pShowIcon", this.showIconBox.isChecked());
        intent.putExtra("ind_num", this.indNum);
        // Returns the chosen icon id, the checkbox state and the indicator number to the caller
        // with RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();
    }
}
