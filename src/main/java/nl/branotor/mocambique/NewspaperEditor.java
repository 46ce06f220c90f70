/*
 * Lets a user toggle flags on stored category rows or newspapers through a multi-select dialog,
 * then rewrites the affected database tables on a background thread while a horizontal progress
 * dialog tracks the inserts. configure must be called first: it stores the list type, table names,
 * both database helpers, the icon and the result handler in fields that the dialog listeners and
 * the inner tasks read later. Pressing OK passes the shared flag list and the loaded rows to a
 * start method, which refuses to launch while the previous task of the same kind is still running.
 * Each finished task posts a Bundle message to a handler, and cancelTasks stops all tasks and the
 * shared progress dialog. startSaveNewspaper uses the same guard to append a single newspaper.
 */
package nl.branotor.mocambique;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * There is one task slot per kind of work, so different kinds can run at the same time while each
 * kind runs at most once at a time, although they then share the one progressDialog field.
 */
public class NewspaperEditor {

	/**
	 * Table read for "local" and "newspaper-categories" lists and written back when they are
	 * saved; for "inter-local" it holds the rows shown first. Only configure sets it.
	 */
	private String userTable;
	/**
	 * Table read and written for "inter" lists; for "inter-local" it holds the rows appended after
	 * the user's rows.
	 */
	private String appTable;
	/**
	 * Compared ignoring case against "local", "inter", "newspaper-categories", "inter-local" and
	 * "newspapers". EditCategoriesTask also reads it while running to decide which field carries
	 * the flag, so calling configure again during a save changes that choice.
	 */
	private String listType;
	private Context context;
	/**
	 * Shared by all four task types: each onPreExecute replaces it with a new dialog, so it refers
	 * to the dialog of the most recently started task, and that is the one cancelTasks closes.
	 */
	private ProgressDialog progressDialog;
	/**
	 * A non-null slot whose status is not FINISHED blocks starting another task of that kind; the
	 * same holds for the three slots below.
	 */
	private EditCategoriesTask categoryTask;
	private EditSourcesTask sourceTask;
	private EditNewspapersTask newspaperTask;
    private SaveNewspaperTask saveTask;
    /**
     * Receives the completion message of the three edit tasks; SaveNewspaperTask uses the handler
     * passed to startSaveNewspaper instead.
     */
    private Handler handler;
    /**
     * Dialog icon. It stays the launcher icon unless configure supplies a non-zero resource id.
     */
    private int iconRes = R.drawable.ic_launcher;
    /**
     * Reads and rewrites the newspapers in "db_np_user_table" and "db_np_app_table".
     */
    private GeneralDatabaseHelper newspaperDb;
    /**
     * Supplies and stores category rows for the three category list types and "inter-local".
     */
    private CategoryDatabase sourceDb;
	
	// Constructor for this class
	public NewspaperEditor(Context context){
		// The context is used for every dialog, every string lookup and the window service used to
		// size the selection dialog.
		this.context = context;
	}

	/**
	 * Launches EditNewspapersTask unless one is still pending or running. A finished task is
	 * replaced rather than re-executed, because an AsyncTask instance can be executed only once.
	 * The flag and newspaper lists are handed over by reference, so the task changes the same list
	 * the dialog toggled.
	 */
	@SuppressWarnings("static-access")
	private void startNewspaperEdit(final List<Boolean> flags, final List<FeedSource> newspapers, 
			int appCount, int splitIndex){
		if (newspaperTask == null){
			newspaperTask = new EditNewspapersTask(flags, newspapers, appCount, splitIndex);
			// The single empty string is never read; it only makes the varargs array a String[],
			// so the cast in doInBackground succeeds.
			newspaperTask.execute(new String[]{""});
		}else {
			// Check if Sub-task has completed execution
			if (newspaperTask.getStatus() == AsyncTask.Status.FINISHED){
				// Start New task if previous had finished
				newspaperTask = new EditNewspapersTask(flags, newspapers, appCount, splitIndex);
				newspaperTask.execute(new String[]{""});
			} else {
				// Show a message that the app is busy
				MessageDialog messageDialog = new MessageDialog(this.context, "", 
						this.context.getString(R.string.info_message_app_busy));
				messageDialog.show();
			}
		}
	}
	
	/**
	 * Same guard as startNewspaperEdit, for the combined user-plus-app category list; userCount
	 * marks where the app's rows begin in sources.
	 */
	@SuppressWarnings("static-access")
	private void startSourceEdit(final List<Boolean> flags, final List<FeedItem> sources, final int userCount,
			final int appCount, final String userTable, final String appTable){
		if (sourceTask == null){
			sourceTask = new EditSourcesTask(flags, sources, userCount, appCount, userTable, appTable);
			sourceTask.execute(new String[]{""});
		}else {
			// Check if Sub-task has completed execution
			if (sourceTask.getStatus() == AsyncTask.Status.FINISHED){
				// Start New task if previous had finished
				sourceTask = new EditSourcesTask(flags, sources, userCount, appCount, userTable, appTable);
				sourceTask.execute(new String[]{""});
			} else {
				// Show a message that the app is busy
				MessageDialog messageDialog = new MessageDialog(this.context, "", 
						this.context.getString(R.string.info_message_app_busy));
				messageDialog.show();
			}
		}
	}
	
	/**
	 * Same guard for the single-table category edit; table names the table that will be recreated
	 * and refilled.
	 */
	@SuppressWarnings("static-access")
	private void startCategoryEdit(final List<Boolean> flags, final List<FeedItem> sources, final String table){
		if (categoryTask == null){
			categoryTask = new EditCategoriesTask(flags, sources, table);
			categoryTask.execute(new String[]{""});
		}else {
			// Check if Sub-task has completed execution
			if (categoryTask.getStatus() == AsyncTask.Status.FINISHED){
				// Start New task if previous had finished
				categoryTask = new EditCategoriesTask(flags, sources, table);
				categoryTask.execute(new String[]{""});
			} else {
				// Show a message that the app is busy
				MessageDialog messageDialog = new MessageDialog(this.context, "", 
						this.context.getString(R.string.info_message_app_busy));
				messageDialog.show();
			}
		}
	}
	
	/**
	 * Unboxes the flag list into the primitive array the multi-choice dialog needs for its initial
	 * check marks. An empty list yields an empty array.
	 */
	private boolean[] toBooleanArray(List<Boolean> booleans) {
	    boolean[] ret = new boolean[booleans.size()];
	    for (int i = 0; i < booleans.size(); i++) {
	    	ret[i] = booleans.get(i).booleanValue();
	    }
	    return ret;
	}
	
	/**
	 * Closes the current progress dialog and requests cancellation, with thread interruption, for
	 * every task slot that has been used, whether or not that task is still running. Cancelling a
	 * task that has already finished has no effect.
	 */
	public void cancelTasks(){
		if (progressDialog != null){
			progressDialog.cancel();
		}
		if (categoryTask != null){
			categoryTask.cancel(true);
		}
		if (sourceTask != null){
			sourceTask.cancel(true);
		}
		if (newspaperTask != null){
			newspaperTask.cancel(true);
		}
		if (saveTask != null){
			saveTask.cancel(true);
		}
	}

	/**
	 * Stores the setup fields and at once builds and shows the selection dialog for the given
	 * type. A type outside the five handled values only stores the fields and shows nothing.
	 */
	public void configure(String type, String user_table, String app_table, GeneralDatabaseHelper newspaper_db, 
			CategoryDatabase source_db, int icon, Handler handler){
		this.listType = type;
		this.userTable = user_table;
		this.appTable = app_table;
		this.newspaperDb = newspaper_db;
		this.sourceDb = source_db;
		this.handler = handler;
		// Check the resource id value.
		if (icon != 0){
			this.iconRes = icon;
		}
		// Check which data type is being passed to this method
		if (this.listType.equalsIgnoreCase("local") || 
    			this.listType.equalsIgnoreCase("inter") || 
    			this.listType.equalsIgnoreCase("newspaper-categories")){
			// The empty list is replaced by the query result below before it is used.
			List<FeedItem> contents = new ArrayList<FeedItem>();
			final List<String> items = new ArrayList<String>();
			final List<Boolean> flag = new ArrayList<Boolean>();
			// Build the category list from the available sources
			if (this.listType.equalsIgnoreCase("local") || 
	    			this.listType.equalsIgnoreCase("newspaper-categories")){
				// "local" and "newspaper-categories" read the user's table; "inter" reads the
				// app's table.
				contents = this.sourceDb.getCategories(this.userTable);
			}else {
				contents = this.sourceDb.getCategories(this.appTable);
			}
			// Check the size of the data retrieved
			if (contents.size() > 0) {
				// Generate the list of items
				if (this.listType.equalsIgnoreCase("newspaper-categories")){
					for (int i=0; i< contents.size(); i++){
						// Add the item the list
						items.add(contents.get(i).getSubtitle());
						// Add the flag for the item
						if (contents.get(i).getLink().equalsIgnoreCase("true")){
							flag.add(true);
						} else {
							flag.add(false);
						}
					}
				}else {
					for (int i=0; i< contents.size(); i++){
						// Add the item the list
						items.add(contents.get(i).getSubtitle());
						// Add the flag for the item
						if (contents.get(i).getDate().equalsIgnoreCase("true")){
							flag.add(true);
						} else {
							flag.add(false);
						}
					}
				}
				// Show a multi-select dialog box for user to select categories
				final String [] groupItems = items.toArray(new String [contents.size()]);
				boolean [] groupFlags = toBooleanArray(flag);
				try {
					AlertDialog.Builder builder;
					// The Material light alert theme is used from Lollipop on; older releases use
					// the default dialog theme.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						builder = new AlertDialog.Builder(this.context, 
								android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(this.context);
					}
					builder.setIcon(this.iconRes);
					builder.setTitle(this.context.getString(R.string.label_edit_sources_edit));
					// The listener writes every toggle into flag, the same list that is later
					// handed to the task, so the saved values are whatever the user left checked
					// when pressing OK.
					builder.setMultiChoiceItems(groupItems, groupFlags, 
	                		new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick(DialogInterface dialog, int which,
										boolean isChecked) {
									if (isChecked)
										flag.set(which, true);
									else
										flag.set(which, false);
								}
	                		}
	            	);
					// Captured for the OK listener; it holds the same objects the task will modify
					// and insert again.
					final List<FeedItem> sources = contents;
					builder.setPositiveButton(this.context.getString(R.string.label_dialog_button_ok), 
                    		new DialogInterface.OnClickListener() {
                    			
                    		// Counts the checked entries. At least one must be checked; otherwise
                    		// a message is shown and nothing is saved, so a selection with every
                    		// entry unchecked is never written.
                    		public void onClick(DialogInterface dialog, int id) {
                    			int count = 0;
                    			// Extract the ones that are true
                    			for(Boolean value : flag) {
                    	            if (value){
                    	            	count ++;
                    	            }
                    	        }
                    			if (count > 0){
                    				// Start the task of editing this list
                    				if (NewspaperEditor.this.listType.equalsIgnoreCase("inter")){
                    					startCategoryEdit(flag, sources, NewspaperEditor.this.appTable);
                    				}else {
                    					startCategoryEdit(flag, sources, NewspaperEditor.this.userTable);
                    				}
                    				
                    			} else {
                    				// Tell the user that nothing is selected
                    				MessageDialog messageDialog = new MessageDialog(NewspaperEditor.this.context, "", 
                    						NewspaperEditor.this.context.getString(R.string.info_message_edit_is_zero));
                    				messageDialog.show();
                    			}
                    		}
                    	});
					builder.setNegativeButton(this.context.getString(R.string.label_dialog_button_cancel), 
                    		new DialogInterface.OnClickListener() {
                    			
                    		// Cancel leaves the stored flags as they were; the toggles written
                    		// into flag are dropped with the dialog.
                    		public void onClick(DialogInterface dialog, int id) {
                    			// Do nothing
                    		}
                    	});
					AlertDialog alert = builder.create();
					// The dialog is shown first, and the size changes below are then applied to
					// its window.
					alert.show();
					// Get the height of the screen
                	int windowHeight;
                	int plusY;
                	Display display = ((WindowManager)NewspaperEditor.this.context.getSystemService(
                			Context.WINDOW_SERVICE)).getDefaultDisplay();
                	// API levels below 13 lack Display.getSize, so the deprecated getHeight is
                	// used there. Example for a screen 1920 pixels high: windowHeight = 1920 - 384
                	// = 1536, which is 80% of the height, and plusY = 192.
                	if (android.os.Build.VERSION.SDK_INT < 13){
                		windowHeight = display.getHeight() - (display.getHeight()/5);
                		plusY = display.getHeight()/10;
            		}else {
            			Point size = new Point();
            			display.getSize(size);
            			windowHeight = size.y - (size.y/5);
            			plusY = size.y/10;
            		}
                	// Set the properties for floating dialog
            		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            		// Copying the current attributes means only height and y are overridden; the
            		// dialog's other window settings are kept.
            		wmlp.copyFrom(alert.getWindow().getAttributes());
            		wmlp.height = windowHeight; // set height
            		// The y offset is negative one tenth of the screen height; with the example
            		// above, y is -192.
            		wmlp.y = -plusY; // set margin from top
                	alert.getWindow().setAttributes(wmlp);
				} catch (Exception e) {
					// See the error details
					e.printStackTrace();
				}
			}else {
				// Show a message dialog
				MessageDialog messageDialog = new MessageDialog(this.context, "", 
						this.context.getString(R.string.info_message_content_unavailable));
				messageDialog.show();
			}
		}else if (this.listType.equalsIgnoreCase("inter-local")){
			List<FeedItem> contents;
			final List<String> items = new ArrayList<String>();
			final List<Boolean> flag = new ArrayList<Boolean>();
			// Build the category list from the user's sources
			contents = this.sourceDb.getCategories(this.userTable);
			// Get the number of items in the User's table
			final int userCount = contents.size();
			// Build the category list from the available sources
			List<FeedItem> tempContents = this.sourceDb.getCategories(this.appTable);
			final int appCount = tempContents.size();
			// Appending to the list returned for the user's table keeps the user rows first, which
			// the split point relies on.
			contents.addAll(tempContents);
			// Check the size of the data retrieved
			if (contents.size() > 0) {
				// Generate the list of items
				for (int i=0; i< contents.size(); i++){
					// Add the item the list
					items.add(contents.get(i).getSubtitle());
					// Add the flag for the item
					if (contents.get(i).getDate().equalsIgnoreCase("true")){
						flag.add(true);
					} else {
						flag.add(false);
					}
				}
				// Show a multi-select dialog box for user to select categories
				final String [] groupItems = items.toArray(new String [contents.size()]);
				boolean [] groupFlags = toBooleanArray(flag);
				try {
					AlertDialog.Builder builder;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						builder = new AlertDialog.Builder(this.context, 
								android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(this.context);
					}
					builder.setIcon(this.iconRes);
					builder.setTitle(this.context.getString(R.string.label_edit_sources_edit));
					builder.setMultiChoiceItems(groupItems, groupFlags, 
	                		new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick(DialogInterface dialog, int which,
										boolean isChecked) {
									if (isChecked)
										flag.set(which, true);
									else
										flag.set(which, false);
								}
	                		}
	            	);
					final List<FeedItem> sources = contents;
					builder.setPositiveButton(this.context.getString(R.string.label_dialog_button_ok), 
                    		new DialogInterface.OnClickListener() {
                    			
                    		public void onClick(DialogInterface dialog, int id) {
                    			int count = 0;
                    			// Extract the ones that are true
                    			for(Boolean value : flag) {
                    	            if (value){
                    	            	count ++;
                    	            }
                    	        }
                    			if (count > 0){
                    				// Start the task of editing this list
                    				startSourceEdit(flag, sources, userCount, appCount, userTable, appTable);
                    			} else {
                    				// Tell the user that nothing is selected
                    				MessageDialog messageDialog = new MessageDialog(NewspaperEditor.this.context, "", 
                    						NewspaperEditor.this.context.getString(R.string.info_message_edit_is_zero));
                    				messageDialog.show();
                    			}
                    		}
                    	});
					builder.setNegativeButton(this.context.getString(R.string.label_dialog_button_cancel), 
                    		new DialogInterface.OnClickListener() {
                    			
                    		public void onClick(DialogInterface dialog, int id) {
                    			// Do nothing
                    		}
                    	});
					AlertDialog alert = builder.create();
					alert.show();
					// Get the height of the screen
                	int windowHeight;
                	int plusY;
                	Display display = ((WindowManager)NewspaperEditor.this.context.getSystemService(
                			Context.WINDOW_SERVICE)).getDefaultDisplay();
                	if (android.os.Build.VERSION.SDK_INT < 13){
                		windowHeight = display.getHeight() - (display.getHeight()/5);
                		plusY = display.getHeight()/10;
            		}else {
            			Point size = new Point();
            			display.getSize(size);
            			windowHeight = size.y - (size.y/5);
            			plusY = size.y/10;
            		}
                	// Set the properties for floating dialog
            		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            		wmlp.copyFrom(alert.getWindow().getAttributes());
            		wmlp.height = windowHeight; // set height
            		wmlp.y = -plusY; // set margin from top
                	alert.getWindow().setAttributes(wmlp);
				} catch (Exception e) {
					// See the error details
					e.printStackTrace();
				}
			}else {
				// Show a message dialog
				MessageDialog messageDialog = new MessageDialog(this.context, "", 
						this.context.getString(R.string.info_message_content_unavailable));
				messageDialog.show();
			}
		}else if (this.listType.equalsIgnoreCase("newspapers")){
			List<FeedSource> contents;
			final List<String> items = new ArrayList<String>();
			final List<Boolean> flag = new ArrayList<Boolean>();
			// Build the newspaper list from the user's table
			contents = this.newspaperDb.getNewsPosts("db_np_user_table");
			// Get the number of items in the User's table
			final int userCount = contents.size();
			// Build the newspaper list from the app's table
			List<FeedSource> tempContents = this.newspaperDb.getNewsPosts("db_np_app_table");
			final int appCount = tempContents.size();
			contents.addAll(tempContents);
			// Check the size of the data retrieved
			if (contents.size() > 0) {
				// Generate the list of items
				for (int i=0; i< contents.size(); i++){
					// Add the item the list
					items.add(contents.get(i).getTitle());
					// Add the flag for the item
					if (contents.get(i).getVisibility().equalsIgnoreCase("true")){
						flag.add(true);
					} else {
						flag.add(false);
					}
				}
				// Show a multi-select dialog box for user to select newspapers
				final String [] groupItems = items.toArray(new String [contents.size()]);
				boolean [] groupFlags = toBooleanArray(flag);
				try {
					AlertDialog.Builder builder;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						builder = new AlertDialog.Builder(this.context, 
								android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(this.context);
					}
					builder.setIcon(this.iconRes);
					builder.setTitle(this.context.getString(R.string.label_edit_sources_edit));
					builder.setMultiChoiceItems(groupItems, groupFlags, 
	                		new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick(DialogInterface dialog, int which,
										boolean isChecked) {
									if (isChecked)
										flag.set(which, true);
									else
										flag.set(which, false);
								}
	                		}
	            	);
					final List<FeedSource> newspapers = contents;
					builder.setPositiveButton(this.context.getString(R.string.label_dialog_button_ok), 
                    		new DialogInterface.OnClickListener() {
                    			
                    		public void onClick(DialogInterface dialog, int id) {
                    			int count = 0;
                    			// Extract the ones that are true
                    			for(Boolean value : flag) {
                    	            if (value){
                    	            	count ++;
                    	            }
                    	        }
                    			if (count > 0){
                    				// Start the task of editing this list
                    				startNewspaperEdit(flag, newspapers, appCount, userCount);
                    			} else {
                    				// Tell the user that nothing is selected
                    				MessageDialog messageDialog = new MessageDialog(NewspaperEditor.this.context, "", 
                    						NewspaperEditor.this.context.getString(R.string.info_message_edit_is_zero));
                    				messageDialog.show();
                    			}
                    		}
                    	});
					builder.setNegativeButton(this.context.getString(R.string.label_dialog_button_cancel), 
                    		new DialogInterface.OnClickListener() {
                    			
                    		public void onClick(DialogInterface dialog, int id) {
                    			// Do nothing
                    		}
                    	});
					AlertDialog alert = builder.create();
					alert.show();
					// Get the height of the screen
                	int windowHeight;
                	int plusY;
                	Display display = ((WindowManager)NewspaperEditor.this.context.getSystemService(
                			Context.WINDOW_SERVICE)).getDefaultDisplay();
                	if (android.os.Build.VERSION.SDK_INT < 13){
                		windowHeight = display.getHeight() - (display.getHeight()/5);
                		plusY = display.getHeight()/10;
            		}else {
            			Point size = new Point();
            			display.getSize(size);
            			windowHeight = size.y - (size.y/5);
            			plusY = size.y/10;
            		}
                	// Set the properties for floating dialog
            		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            		wmlp.copyFrom(alert.getWindow().getAttributes());
            		wmlp.height = windowHeight; // set height
            		wmlp.y = -plusY; // set margin from top
                	alert.getWindow().setAttributes(wmlp);
				} catch (Exception e) {
					// See the error details
					e.printStackTrace();
				}
			}else {
				// Show a message dialog
				MessageDialog messageDialog = new MessageDialog(this.context, "", 
						this.context.getString(R.string.info_message_content_unavailable));
				messageDialog.show();
			}
		}
	}
	
	/**
	 * Appends one newspaper to the user's newspaper table in the background. The handler and
	 * database are passed with each call instead of coming from configure, so this path does not
	 * depend on configure having run. The busy rule is the same as for the edit tasks.
	 */
	public void startSaveNewspaper(FeedSource source, Handler handler, GeneralDatabaseHelper database){
		       // Check the busy state of the application
				if (saveTask == null){
					saveTask = new SaveNewspaperTask(source, handler, database);
		            saveTask.execute(new String[]{""});
				}else {
					// Check if Sub-task has completed execution
					if (saveTask.getStatus() == AsyncTask.Status.FINISHED){
						// Start New task if previous had finished
						saveTask = new SaveNewspaperTask(source, handler, database);
			            saveTask.execute(new String[]{""});
					} else {
					    // Show a message dialog
						MessageDialog messageDialog = new MessageDialog(this.context, "", 
								this.context.getString(R.string.info_message_app_busy));
					    messageDialog.show();
					}
				}
	}
	
	/**
	 * Writes the combined user-plus-app category list back to two tables: indices below userCount
	 * go to userTable, and the rest go to appTable.
	 */
	private class EditSourcesTask extends AsyncTask<Object, Integer, Object> {

		List<Boolean> flags;
		List<FeedItem> sources;
		int userCount;
		int appCount;
		String userTable;
		String appTable;
		
		/**
		 * The lists are the ones the dialog filled, held by reference, so the task changes the
		 * FeedItem objects in place.
		 */
		public EditSourcesTask(final List<Boolean> flags, final List<FeedItem> sources,
				int userCount, int appCount, String userTable, String appTable){
			this.flags = flags;
			this.sources = sources;
			this.userCount = userCount;
			this.appCount = appCount;
			this.userTable = userTable;
			this.appTable = appTable;
		}
		
		/**
		 * Runs on the UI thread before the background work. It creates a fresh progress dialog and
		 * stores it in the shared outer field that reportProgress, notifyDone and cancelTasks use.
		 */
		@Override
		protected void onPreExecute() {
            // Show a progress dialog;
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        		NewspaperEditor.this.progressDialog = new ProgressDialog(NewspaperEditor.this.context, 
        				android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				NewspaperEditor.this.progressDialog = new ProgressDialog(NewspaperEditor.this.context);
			}
			NewspaperEditor.this.progressDialog.setTitle("");
			NewspaperEditor.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Set the progress drawable
			NewspaperEditor.this.progressDialog.setProgressDrawable(NewspaperEditor.this.context.getResources().
					getDrawable(R.drawable.progress_dude));
			// A maximum of 100 matches the percentage steps computed in saveInBackground.
			NewspaperEditor.this.progressDialog.setMax(100);
			NewspaperEditor.this.progressDialog.setIndeterminate(false);
			NewspaperEditor.this.progressDialog.setMessage(NewspaperEditor.this.context.getString(R.string.info_message_data_saving));
			NewspaperEditor.this.progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
			reportProgress(progress);
		}

        /**
         * Runs on the UI thread for each publishProgress call. Once the task is cancelled, a late
         * update closes the dialog instead of moving the bar.
         */
        protected void reportProgress(Integer... progress){
            if (!isCancelled()){
                NewspaperEditor.this.progressDialog.setProgress(progress[0]);
            }else {
                if (NewspaperEditor.this.progressDialog != null){
                	NewspaperEditor.this.progressDialog.cancel();
                }
            }
        }
		
		@Override
		protected Object doInBackground(Object... params) {
			// The cast holds because every start method executes with a String[]; the parameters
			// themselves are ignored.
			return saveInBackground((String[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			notifyDone((String) result);
		}
		
        /**
         * Progress arithmetic: 7 sources give increment 100/7 = 14, and progress goes 1, 15, and
         * so on up to 99 after the seventh insert. 3 sources give 33 and end at exactly 100. With
         * more than 100 sources the integer division gives 0 and the bar stays at 1. The empty
         * case uses 100 so the division by zero is never reached.
         */
        protected String saveInBackground(String... params) {
        	int count;
			int progress;
			int increment;
			// Progress step per saved item
			if (sources.size() > 0){
				increment = 100/sources.size();
			}else {
				increment = 100;
			}
			progress = 1;
            // Update the fields of true or false
			try {
				// Writes each checked state into the date field as "true" or "false", the same
				// text configure tests when it builds the next dialog. flags and sources have the
				// same length because configure built them together.
				for(count=0; count<this.flags.size(); count++){
					sources.get(count).setDate(this.flags.get(count).toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Re-create the user's table
			if (this.userCount > 0){
				NewspaperEditor.this.sourceDb.recreateTable(this.userTable);
				// Save the user's sources
				try {
	                // Inserts go through the outer sourceDb, so configure must have set it before
	                // this task starts.
	                for (count=0; count< this.userCount; count++){
	                	// Save the post in the database
	                	NewspaperEditor.this.sourceDb.insertCategory(sources.get(count), userTable);
	                    // update Progress bar
	                    if (!isCancelled()){
	                    	progress += increment;
	                        publishProgress(progress);
	                    }
	                }
	
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
			// Save the app's sources
			if (this.appCount > 0){
				// Re-create the app's table
				NewspaperEditor.this.sourceDb.recreateTable(this.appTable);
	            try {
	                // Starts at userCount so that only the app's rows, which follow the user's
	                // rows in sources, go to appTable; in the 3+4 example these are indices 3 to
	                // 6.
	                for (count=this.userCount; count< sources.size(); count++){
	                	// Save the post in the database
	                	NewspaperEditor.this.sourceDb.insertCategory(sources.get(count), this.appTable);
	                    // update Progress bar
	                    if (!isCancelled()){
	                    	progress += increment;
	                        publishProgress(progress);
	                    }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
            // The empty result only satisfies the String cast in onPostExecute.
            return "";
        }
        
        /**
         * Closes the progress dialog and posts a message whose data bundle maps
         * "handler_has_message" to "edit_more_succeed". The message is sent even when single
         * inserts failed, because those exceptions are only printed.
         */
        protected void notifyDone(String result){
			if (!isCancelled()){
	            // Dismiss the progress dialog
				if (NewspaperEditor.this.progressDialog != null){
                	NewspaperEditor.this.progressDialog.cancel();
                }
	            Message msg = new Message ();
	            Bundle data = new Bundle();
	            data.putString("handler_has_message", "edit_more_succeed");
	            msg.setData(data);
	            // Uses the outer handler, so configure must have set it.
	            NewspaperEditor.this.handler.sendMessage(msg);
			}
        }
		
	}
	
	/**
	 * Rewrites a single category table from the dialog's list, using the flag field chosen by
	 * listType.
	 */
	private class EditCategoriesTask extends AsyncTask<Object, Integer, Object> {

		List<Boolean> flags;
		List<FeedItem> sources;
		String table;
		
		/**
		 * As in EditSourcesTask, the lists are held by reference and their items are changed in
		 * place.
		 */
		public EditCategoriesTask(final List<Boolean> flags, final List<FeedItem> sources, String table){
			this.flags = flags;
			this.sources = sources;
			this.table = table;
		}
		
		@Override
		protected void onPreExecute() {
            // Show a progress dialog;
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        		NewspaperEditor.this.progressDialog = new ProgressDialog(NewspaperEditor.this.context, 
        				android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				NewspaperEditor.this.progressDialog = new ProgressDialog(NewspaperEditor.this.context);
			}
			NewspaperEditor.this.progressDialog.setTitle("");
			NewspaperEditor.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Set the progress drawable
			NewspaperEditor.this.progressDialog.setProgressDrawable(NewspaperEditor.this.context.getResources().
					getDrawable(R.drawable.progress_dude));
			NewspaperEditor.this.progressDialog.setMax(100);
			NewspaperEditor.this.progressDialog.setIndeterminate(false);
			NewspaperEditor.this.progressDialog.setMessage(NewspaperEditor.this.context.getString(R.string.info_message_data_saving));
			NewspaperEditor.this.progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
			reportProgress(progress);
		}

        protected void reportProgress(Integer... progress){
            if (!isCancelled()){
                NewspaperEditor.this.progressDialog.setProgress(progress[0]);
            }else {
                if (NewspaperEditor.this.progressDialog != null){
                	NewspaperEditor.this.progressDialog.cancel();
                }
            }
        }
		
		@Override
		protected Object doInBackground(Object... params) {
			return saveInBackground((String[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			notifyDone((String) result);
		}

        /**
         * Same progress arithmetic as in EditSourcesTask, here over the whole list for one table.
         */
        protected String saveInBackground(String... params) {
        	int count;
			int progress;
			int increment;
			// Progress step per saved item
			if (sources.size() > 0){
				increment = 100/sources.size();
			}else {
				increment = 100;
			}
			progress = 1;
            // Update the fields of true or false
			for(count=0; count<this.flags.size(); count++){
				// "newspaper-categories" keeps its flag in the link field and the other types keep
				// it in the date field, mirroring how configure read them. listType is read from
				// the outer field while this loop runs.
				if (NewspaperEditor.this.listType.equalsIgnoreCase("newspaper-categories")){
					sources.get(count).setLink(this.flags.get(count).toString());
				}else {
					sources.get(count).setDate(this.flags.get(count).toString());
				}
			}
			// Re-create the table if we have new items to store
			if (this.flags.size() > 0){
				NewspaperEditor.this.sourceDb.recreateTable(table);
			}
            // Save the data
			try {
	            // Every row is inserted again, checked or not; only its flag field differs from
	            // what was read.
	            for (count=0; count< sources.size(); count++){
	            	// Save the post in the database
	            	NewspaperEditor.this.sourceDb.insertCategory(sources.get(count), table);
	                // update Progress bar
	                if (!isCancelled()){
	                	progress += increment;
	                    publishProgress(progress);
	                }
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
            return "";
        }
        
        /**
         * Sends the same completion message as EditSourcesTask.
         */
        protected void notifyDone(String result){
			if (!isCancelled()){
	            // Dismiss the progress dialog
				if (NewspaperEditor.this.progressDialog != null){
                	NewspaperEditor.this.progressDialog.cancel();
                }
	            Message msg = new Message ();
	            Bundle data = new Bundle();
	            data.putString("handler_has_message", "edit_more_succeed");
	            msg.setData(data);
	            NewspaperEditor.this.handler.sendMessage(msg);
			}
        }
		
	
	}
	
	/**
	 * Writes the combined newspaper list back to the two newspaper tables, split at splitIndex.
	 */
	private class EditNewspapersTask extends AsyncTask<Object, Integer, Object> {

		List<Boolean> flags;
		List<FeedSource> newspapers;
		/**
		 * appCount decides whether the app table is rewritten; splitIndex is the number of user
		 * newspapers at the front of the list.
		 */
		int appCount = 0;
		int splitIndex = 0;
		
		public EditNewspapersTask(final List<Boolean> flags, final List<FeedSource> newspapers,
				int appCount, int splitIndex){
			this.flags = flags;
			this.newspapers = newspapers;
			this.appCount = appCount;
			this.splitIndex = splitIndex;
		}
		
		@Override
		protected void onPreExecute() {
            // Show a progress dialog;
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        		NewspaperEditor.this.progressDialog = new ProgressDialog(NewspaperEditor.this.context, 
        				android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				NewspaperEditor.this.progressDialog = new ProgressDialog(NewspaperEditor.this.context);
			}
			NewspaperEditor.this.progressDialog.setTitle("");
			NewspaperEditor.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Set the progress drawable
			NewspaperEditor.this.progressDialog.setProgressDrawable(NewspaperEditor.this.context.getResources().
					getDrawable(R.drawable.progress_dude));
			NewspaperEditor.this.progressDialog.setMax(100);
			NewspaperEditor.this.progressDialog.setIndeterminate(false);
			NewspaperEditor.this.progressDialog.setMessage(NewspaperEditor.this.context.getString(R.string.info_message_data_saving));
			NewspaperEditor.this.progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
			reportProgress(progress);
		}

        protected void reportProgress(Integer... progress){
            if (!isCancelled()){
                NewspaperEditor.this.progressDialog.setProgress(progress[0]);
            }else {
                if (NewspaperEditor.this.progressDialog != null){
                	NewspaperEditor.this.progressDialog.cancel();
                }
            }
        }
		
		@Override
		protected Object doInBackground(Object... params) {
			return saveInBackground((String[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			notifyDone((String) result);
		}

        protected String saveInBackground(String... params) {
        	int count;
			int progress;
			int increment;
			// Progress step per saved item
			if (newspapers.size() > 0){
				increment = 100/newspapers.size();
			}else {
				increment = 100;
			}
			// Same progress arithmetic as in EditSourcesTask, over the newspapers.
			progress = 1;
            // Update the fields of true or false
			try {
				// The visibility field carries the flag as "true" or "false", the text configure
				// compares when it builds the dialog.
				for(count=0; count<this.flags.size(); count++){
					newspapers.get(count).setVisibility(this.flags.get(count).toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Recreate the user's table if and only if the split is non-zero
			if(this.splitIndex > 0){
				NewspaperEditor.this.newspaperDb.recreateTable("db_np_user_table");
				// Store the user's newspapers
				try {
	                for (count=0; count< splitIndex; count++){
	                	// Save the post in the database
		            	NewspaperEditor.this.newspaperDb.insertNewsPost(newspapers.get(count), 
		            			"db_np_user_table");
	                    // update Progress bar
	                    if (!isCancelled()){
	                    	progress += increment;
	                        publishProgress(progress);
	                    }
	                }
	
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
            // Save the app's newspapers
			if (this.appCount > 0){
				NewspaperEditor.this.newspaperDb.recreateTable("db_np_app_table");
				try {
		            // Starts at splitIndex so that only the app's newspapers reach
		            // "db_np_app_table".
		            for (count=splitIndex; count< newspapers.size(); count++){
		            	// Save the post in the database
		            	NewspaperEditor.this.newspaperDb.insertNewsPost(newspapers.get(count), 
		            			"db_np_app_table");
		                // update Progress bar
		                if (!isCancelled()){
		                	progress += increment;
		                    publishProgress(progress);
		                }
		            }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            return "";
        }
        
        /**
         * The progress dialog is closed whether or not the task was cancelled; the message to the
         * handler is sent only when it was not.
         */
        protected void notifyDone(String result){
        	// Dismiss the progress dialog
        	if (NewspaperEditor.this.progressDialog != null){
            	NewspaperEditor.this.progressDialog.cancel();
            }
			if (!isCancelled()){
	            // Dismiss the progress dialog
				if (NewspaperEditor.this.progressDialog != null){
                	NewspaperEditor.this.progressDialog.cancel();
                }
	            // This is the same "edit_more_succeed" message the category tasks send, so the
	            // handler cannot tell from the data alone which kind of edit finished.
	            Message msg = new Message ();
	            Bundle data = new Bundle();
	            data.putString("handler_has_message", "edit_more_succeed");
	            msg.setData(data);
	            NewspaperEditor.this.handler.sendMessage(msg);
			}
        }
		
	
	}
	
	/**
	 * Saves one newspaper without editing any flags or recreating any table.
	 */
	private class SaveNewspaperTask extends AsyncTask<Object, Integer, Object> {

        FeedSource newspaper;
        Handler handler;
        GeneralDatabaseHelper database;
        
        /**
         * handler and database come from the caller, not from configure.
         */
        public SaveNewspaperTask(FeedSource newspaper, Handler handler, GeneralDatabaseHelper database){
            this.newspaper = newspaper;
            this.handler = handler;
            this.database = database;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return saveInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Notify the result
            notifySaved((String) result);
        }


        /**
         * Shows the same determinate progress dialog as the edit tasks, but saveInBackground never
         * publishes progress, so the bar stays at 0 until the dialog is closed.
         */
        @Override
		protected void onPreExecute() {
            // Show a progress dialog;
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                NewspaperEditor.this.progressDialog = new ProgressDialog(NewspaperEditor.this.context, 
                        android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                NewspaperEditor.this.progressDialog = new ProgressDialog(NewspaperEditor.this.context);
            }
        	NewspaperEditor.this.progressDialog.setTitle("");
        	NewspaperEditor.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Set the progress drawable
        	NewspaperEditor.this.progressDialog.setProgressDrawable(NewspaperEditor.this.context.getResources().
					getDrawable(R.drawable.progress_dude));
        	NewspaperEditor.this.progressDialog.setMax(100);
        	NewspaperEditor.this.progressDialog.setIndeterminate(false);
        	NewspaperEditor.this.progressDialog.setMessage(NewspaperEditor.this.context.getString(R.string.info_message_data_saving));
			NewspaperEditor.this.progressDialog.show();
			super.onPreExecute();
		}

        @Override
		protected void onProgressUpdate(Integer... progress){
			reportProgress(progress);
		}
        
        protected void reportProgress(Integer... progress){
            if (!isCancelled()){
            	NewspaperEditor.this.progressDialog.setProgress(progress[0]);
            }else {
                if (NewspaperEditor.this.progressDialog != null){
                	NewspaperEditor.this.progressDialog.cancel();
                }
            }
        }

        /**
         * A failed insert is only printed, and the success message below is still sent.
         */
        protected String saveInBackground(String... params) {
            // Save the newspaper into the user's table
            try {
                database.insertNewsPost(newspaper, "db_np_user_table");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * After closing the dialog, posts a message mapping "handler_has_message" to
         * "add_newspaper_succeeded" to the handler given with this save.
         */
        protected void notifySaved(String result){
            if (!isCancelled()){
                    // Dismiss the progress dialog
                    if (NewspaperEditor.this.progressDialog != null){
                    	NewspaperEditor.this.progressDialog.cancel();
                    }
                    Message msg = new Message ();
                    Bundle data = new Bundle();
                    data.putString("handler_has_message", "add_newspaper_succeeded");
                    msg.setData(data);
                    this.handler.sendMessage(msg);
            }
        }

    }
	
}
