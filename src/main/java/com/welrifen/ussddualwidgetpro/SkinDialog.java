/*
 * Lets the user choose a widget skin image from the images stored as blobs in the Skin table of
 * app.dataDb, add new images picked through FileDialog, and return the chosen row id to the
 * caller. onCreate reads the incoming pSkin and WSize extras, shows a preview and builds the list
 * with refreshSkinList. skinCursor is shared by refreshSkinList, the adapter's recovery path and
 * onDestroy, which closes it. Nothing is returned until Save, which passes back selectedSkinId;
 * Reset sets it to -1 and shows the default picture for the widget size.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Toast;

import com.welrifen.custompref.FileDialog;

import java.io.File;
import java.io.FileInputStream;

public class SkinDialog extends BaseActivity {
	/**
	 * Matched in onActivityResult to recognise the FileDialog result.
	 */
	private static int pickRequestCode = 1;
	private ListView skinList;
	ImageView previewImage;
	Cursor skinCursor;
	private SkinCursorAdapter skinAdapter;
	
	/**
	 * -1 means no stored skin, so the preview falls back to a drawable chosen by widgetSize.
	 */
	int selectedSkinId = -1;
	/**
	 * Picks the default preview: 1 and any unlisted value give details_cap, 2 gives sizer21, and 3
	 * to 5 give sizer31.
	 */
	private int widgetSize = 1;
	
	
	/**
	 * Returns null when no row has this id. The blob is already copied into a byte array, so the
	 * cursor can be closed before decoding.
	 */
	static Bitmap getSkinBitmap(int skinId) {
		Cursor c = app.dataDb.rawQuery("select * from Skin where _id="+String.valueOf(skinId), null);
		if ((c!=null)&&(c.moveToFirst())){
			byte[] image = c.getBlob(c.getColumnIndex("Image"));
			if (c != null ) {
				c.close();
			}	
			return BitmapFactory.decodeByteArray(image, 0, image.length);
		}
		else if (c != null ) {
			c.close();
		}
		return null;
	}
	
	private void refreshSkinList() {
		// The old cursor is closed before it is replaced, and a new adapter is built each time so
		// inserted rows appear.
		if (skinCursor!=null) skinCursor.close();
		skinCursor = app.dataDb.rawQuery("select * from Skin order by _id", null);	
		skinAdapter = new SkinCursorAdapter(this, R.layout.skin_row, skinCursor);
		skinList.setAdapter(skinAdapter);	
	}
	
	static int getSkinIdAt(int position)  {
		int skinId=0;
		// Uses the same _id ordering as refreshSkinList, so a list position maps to a row:
		// position 2 gives the third-lowest _id. Returns 0 when the position is past the end.
		Cursor c = app.dataDb.rawQuery("select _id from Skin a order by _id limit "+position+",1", null);
		if ((c!=null)&&(c.moveToFirst())) skinId = c.getInt(0);
		if (c != null) c.close();
		return skinId;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Cancelled picks and other request codes are ignored.
		if ((requestCode == pickRequestCode) && (resultCode == RESULT_OK)) {
			String filePath = data.getStringExtra("RESULT_PATH");
			
			byte[] imageData=null;
			File file = new File(filePath);
			// Files over 150*1024 = 153600 bytes get a toast and are not stored.
			if (file.length() > 150*1024) {
				Toast.makeText(getApplicationContext(), getString(R.string.si_txt), Toast.LENGTH_LONG).show();
			}
			else {
				try {
					file = new File(filePath);
					imageData = new byte[(int) file.length()];
					FileInputStream in = new FileInputStream(file);  
					in.read( imageData ); 
					in.close();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),R.string.si_si,Toast.LENGTH_LONG).show();
					// Returning here ensures that no row is inserted when the file could not be
					// read.
					return;
				}	
				try {
					ContentValues contentValues = new ContentValues();			
					contentValues.put("Image",imageData);
					// The raw file bytes are stored without decoding them. An image that cannot be
					// shown is handled later in getView.
					app.dataDb.insert("Skin", null, contentValues);
					refreshSkinList();
				}
				catch (Exception e) {
					Toast.makeText(getApplicationContext(),R.string.si_si,Toast.LENGTH_LONG).show();
				}
			}
		}	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.skin_dialog);		
		previewImage = (ImageView)findViewById(R.id.imgPreview);		
		skinList = (ListView)findViewById(R.id.lst);	
		
		// The caller passes its current skin id, or nothing, which gives -1.
		selectedSkinId = getIntent().getIntExtra("pSkin", -1);	
		widgetSize = getIntent().getIntExtra("WSize", 1);
		if (selectedSkinId !=-1) {
			Cursor c = app.dataDb.rawQuery("select * from Skin where _id="+String.valueOf(selectedSkinId), null);
			// If the id has no row, the preview keeps the image from the layout.
			if ((c!=null)&&(c.moveToFirst())){
				byte[] image = c.getBlob(c.getColumnIndex("Image"));
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				previewImage.setImageBitmap(bitmap);
			}				
			if (c != null) c.close();
		}
		else {
			switch (widgetSize) {
		        case 1: previewImage.setImageResource(R.drawable.details_cap); break;
		        case 2: previewImage.setImageResource(R.drawable.sizer21);  break;
		        case 3: previewImage.setImageResource(R.drawable.sizer31);  break;
		        case 4: previewImage.setImageResource(R.drawable.sizer31);  break;
		        case 5: previewImage.setImageResource(R.drawable.sizer31);  break;
		        default: previewImage.setImageResource(R.drawable.details_cap); break;      
			}
		}			

		// Must run after skinList is looked up, because it sets that view's adapter.
		refreshSkinList();
		
		skinList.setOnItemClickListener(new SkinItemClickListener(this));
		skinList.setOnItemLongClickListener(new SkinItemLongClickListener(this));
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (skinCursor!=null) skinCursor.close();
	}
	
	/**
	 * The result comes back to onActivityResult under pickRequestCode.
	 */
	public void onbuttonAddClick(View view) {		
		Intent intent = new Intent(getBaseContext(),FileDialog.class);
		intent.putExtra("START_PATH", app.storagePath);
		intent.putExtra("CAN_SELECT_DIR", false);
		intent.putExtra("SELECTION_MODE", 1);
		intent.putExtra("FORMAT_FILTER",new String[] { "png", "ico", "gif","jpg","jpeg"});
		startActivityForResult(intent, pickRequestCode);			
	}
	
	public void onbuttonCancelClick(View view) {
		finish();			
	}
	
	public void onbuttonResetClick(View view) {
		// Only the in-memory choice changes. The caller learns of it only on Save.
		selectedSkinId=-1;		
		switch (widgetSize) {
	        case 1: previewImage.setImageResource(R.drawable.details_cap); break;
	        case 2: previewImage.setImageResource(R.drawable.sizer21);  break;
	        case 3: previewImage.setImageResource(R.drawable.sizer31);  break;
	        case 4: previewImage.setImageResource(R.drawable.sizer31);  break;
	        case 5: previewImage.setImageResource(R.drawable.sizer31);  break;
	        default: previewImage.setImageResource(R.drawable.details_cap); break;      
		}
	}
	
	public void onbuttonSaveClick(View view) {
		Intent resultIntent = new Intent();
        // May be -1, which tells the caller to use no stored skin.
        resultIntent.putExtra("pSkin", selectedSkinId);
        setResult(RESULT_OK, resultIntent);
		finish();	
	}
	
	final class SkinCursorAdapter extends ResourceCursorAdapter {
		private SkinDialog skinDialog;

		public SkinCursorAdapter(Context context, int layoutId, Cursor c) {
			super(context, R.layout.skin_row, c);
			skinDialog = SkinDialog.this;
		}	
	    
	    @Override
	    public final void bindView(View view , Context context,  Cursor cursor) {  
			// A NULL blob makes image.length throw here; getView catches this.
			byte[] image = cursor.getBlob(cursor.getColumnIndex("Image"));
			Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			((ImageView)view.findViewById(R.id.imgSkinImage)).setImageBitmap(bitmap);
	    } 
	    
	    @Override
	    public final View getView (int position, View  convertView, ViewGroup parent) {
	    	View row=null;
	    	try {
	    		// super.getView calls newView and bindView, so decoding failures surface here.
	    		row = super.getView(position, convertView, parent);
	    	}
	    	catch (Exception e) {
	    		// a row that cannot be shown (broken image) is removed from the table, the list
	    		// requeried, and an empty row stands in for it until the list redraws
	    		app.dataDb.execSQL("delete from Skin where _id="+String.valueOf(SkinDialog.getSkinIdAt(position)));	    		
	    		row = newView(skinDialog, getCursor(), parent);
	    		skinCursor.requery();
	    	}
	    	return row;
	    }

	}
}
