/*
 * Downloads the list of news sources from the "inter-sources?" endpoint on a background thread,
 * parses the JSON response and stores each category's sources in its own table of the category
 * database. fetchSources records the database and handler and starts a FetchSourcesTask, unless an
 * earlier task is still running. The task shows a spinner dialog on the UI thread, parses in
 * doInBackground and, when done, sends the outcome to the handler as a status string. The shared
 * fields status and parsedPartially carry the result from the background parse to that final
 * message.
 */
package nl.branotor.mocambique;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Fetches the news sources per category in a background thread and stores them
public class CategoryFetcher {
	/**
	 * Holds the most recent task; fetchSources replaces it only once it is FINISHED, so at most
	 * one fetch runs at a time.
	 */
	private FetchSourcesTask fetchTask;
	private ProgressDialog progressDialog;
	private Context context;
	private Handler handler;
	private CategoryDatabase categoryStore;
	/**
	 * Written by the background parse and read by deliverResult afterwards; it is reset to the
	 * failed value at the start of every run.
	 */
	private String status = "fetch_inter_sources_failed";
	/**
	 * Becomes true once at least one category's source list has been stored, so an exception later
	 * in the parse still reports success.
	 */
	private boolean parsedPartially = false;
	private SharedPreferences prefs;
		
	public CategoryFetcher(Context ctx) {
		context = ctx;
	}
	
	// map the activity categories to the database tables
	private String categoryTableName(String cat) {
		// Turns a category name from the response, ignoring case, into its table name; every name
		// returned here must be one of the tables created in ensureCategoryTables. Unknown names
		// give an empty string.
		return cat.equalsIgnoreCase("inter") ? "inter" :
				cat.equalsIgnoreCase("sports") ? "intersports" :
			   	cat.equalsIgnoreCase("enter") ? "interenter" :
			   	cat.equalsIgnoreCase("business") ? "interbusiness" :
			   	cat.equalsIgnoreCase("tech") ? "intertech" :
			   	cat.equalsIgnoreCase("crazy") ? "intercrazy" :
			   	cat.equalsIgnoreCase("life-fash") ? "interlife_fash" :
			   	cat.equalsIgnoreCase("health") ? "interhealth" :
			   	cat.equalsIgnoreCase("politics") ? "interpolitics" :
			   	cat.equalsIgnoreCase("science-envi") ? "interscience_envi" :
			   	cat.equalsIgnoreCase("diverse") ? "interdiverse" :
				"";
	}
	
	// creates the table of each category if it does not exist yet
	private void ensureCategoryTables() {
		// The table names here must match those returned by categoryTableName, because
		// insertCategories writes into them; existing tables are left as they are.
		if (!categoryStore.tableExists("inter")) {
			categoryStore.createTable("inter");
		}
		if (!categoryStore.tableExists("intersports")) {
			categoryStore.createTable("intersports");
		}
		if (!categoryStore.tableExists("interenter")) {
			categoryStore.createTable("interenter");
		}
		if (!categoryStore.tableExists("interbusiness")) {
			categoryStore.createTable("interbusiness");
		}
		if (!categoryStore.tableExists("intertech")) {
			categoryStore.createTable("intertech");
		}
		if (!categoryStore.tableExists("intercrazy")) {
			categoryStore.createTable("intercrazy");
		}
		if (!categoryStore.tableExists("interlife_fash")) {
			categoryStore.createTable("interlife_fash");
		}
		if (!categoryStore.tableExists("interhealth")) {
			categoryStore.createTable("interhealth");
		}
		if (!categoryStore.tableExists("interpolitics")) {
			categoryStore.createTable("interpolitics");
		}
		if (!categoryStore.tableExists("interscience_envi")) {
			categoryStore.createTable("interscience_envi");
		}
		if (!categoryStore.tableExists("interdiverse")) {
			categoryStore.createTable("interdiverse");
		}
	}
	
	// Cancels both the progress dialog and the parsing of the news sources
	public void cancel(){
		// The dialog and the task exist only after the first fetchSources call, so cancelling
		// before that does nothing.
		if(progressDialog != null) {
			progressDialog.cancel();
		}
		if(fetchTask != null) {
			// Passing true lets the background thread be interrupted; a cancelled task does not
			// post its status message to the handler.
			fetchTask.cancel(true);
		}
	}
	
	// runs the asynchronous fetcher, after checking the current status (should be finished)
	public void fetchSources(CategoryDatabase db, Handler h) {
		// The database and handler are stored in fields because the background parse and
		// deliverResult read them from there.
		categoryStore = db;
		handler = h;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if(fetchTask == null) {
			fetchTask = new FetchSourcesTask();
			fetchTask.execute(new String[]{""});
		}		
		else if(fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
			fetchTask = new FetchSourcesTask();
			fetchTask.execute(new String[]{""});
		}		
		else {
			// A task that is pending or running is not started a second time; the user gets a busy
			// message instead.
			new MessageDialog(context, "", context.getString(R.string.info_message_app_busy)).show();
		}

	}
	
	// Fetches and caches news sources in a background thread; displays the user a progress dialog
	private class FetchSourcesTask extends AsyncTask {
		
		String jsonResponse = " ";
		/**
		 * Starts as "default" and keeps the last "category" value seen, even across category
		 * objects, so each "sources" array is stored under whichever category name came before it.
		 */
		String category = "default";
		
		protected String parseSources(String...params) {
			
			// Tables are created before parsing so that the inserts during parsing have somewhere
			// to go.
			ensureCategoryTables();
			status = "fetch_inter_sources_failed";
			parsedPartially = false;
			
	        HttpFetcher fetcher = new HttpFetcher(context);
	        // A null or empty response skips parsing entirely and leaves the status at failed.
	        jsonResponse = fetcher.fetch("inter", "inter-sources?"); 

		    JsonFactory f = new JsonFactory();
		    JsonParser jp = null;
		    
	    	if(jsonResponse != null && !jsonResponse.isEmpty()) {
	
		        try {
					jp = f.createParser(jsonResponse);
				} catch (IOException e) {
					e.printStackTrace();
				}
		    	
		        try {
					// This consumes the root START_OBJECT; the loop then walks the top-level
					// tokens until the parser closes or the stream ends with a null token.
					jp.nextToken(); // START_OBJECT - no options...
					
					while (!jp.isClosed()) {
						JsonToken token = jp.nextToken();
						if (token == null) {
							break;
						}							
						if (JsonToken.FIELD_NAME.equals(token) && "settings_version".equalsIgnoreCase(jp.getCurrentName())) {
							// The settings version value is read past and not kept.
							token = jp.nextToken();
						}
						else if (JsonToken.FIELD_NAME.equals(token) && "sources_version".equalsIgnoreCase(jp.getCurrentName())) {
							// The value text is saved in the preferences under the key
							// "inter_sources".
							token = jp.nextToken();
							// persist the sources version
							prefs.edit().putString("inter_sources", jp.getText()).apply();
						}						
						else if (JsonToken.FIELD_NAME.equals(token) && "categories".equalsIgnoreCase(jp.getCurrentName())) {
							
							token = jp.nextToken();
				            // "categories" is expected to be an array of objects, each holding a
				            // "category" name and a "sources" array.
				            if (token == JsonToken.START_ARRAY) {  
				                while (token != JsonToken.END_ARRAY) {
				                	token = jp.nextToken();
				                	if (token == JsonToken.START_OBJECT) {
					                	while (token != JsonToken.END_OBJECT) {
					                		token = jp.nextToken();							                		
					                		if (JsonToken.FIELD_NAME.equals(token) && "category".equalsIgnoreCase(jp.getCurrentName())) {
					    						token = jp.nextToken();
					    						// For example "Sports" gives "intersports" and
					    						// "life-fash" gives "interlife_fash"; an unknown
					    						// name gives an empty string.
					    						category = categoryTableName(jp.getText());							    						
					    					}
					                		else if (JsonToken.FIELD_NAME.equals(token) && "sources".equalsIgnoreCase(jp.getCurrentName())) {
					                			// we have an array of FeedItem
					    						token = jp.nextToken();
					    						// A fresh list is built for each "sources" array, so
					    						// every category is inserted separately.
					    						List<FeedItem> newsSources = new ArrayList<FeedItem>();
								                if (token == JsonToken.START_ARRAY) {
								                	while (token != JsonToken.END_ARRAY) {
								                		token = jp.nextToken();
								                		if (token == JsonToken.START_OBJECT) {
								        					FeedItem feed = new FeedItem();
									                		while (token != JsonToken.END_OBJECT) {
									                			token = jp.nextToken();
									                			// Fields are stored as they arrive: "id" via
									                			// setTitle, "title" via setSubtitle, "category" via
									                			// setImageUrl, "source_visible" via setLink and
									                			// "category_visible" via setDate.
									                			if (JsonToken.FIELD_NAME.equals(token) && "id".equalsIgnoreCase(jp.getCurrentName())) {
											    					token = jp.nextToken();
											    					feed.setTitle(jp.getText());
											    				}
											    				else if (JsonToken.FIELD_NAME.equals(token) && "title".equalsIgnoreCase(jp.getCurrentName())) {
										    						token = jp.nextToken();
											    					feed.setSubtitle(jp.getText());									    					
											    				}
											    				else if (JsonToken.FIELD_NAME.equals(token) && "category".equalsIgnoreCase(jp.getCurrentName())) {
											    					token = jp.nextToken();
											    					feed.setImageUrl(jp.getText());									    					
											    				}
											    				else if (JsonToken.FIELD_NAME.equals(token) && "source_visible".equalsIgnoreCase(jp.getCurrentName())) {
											    					token = jp.nextToken();
											    					feed.setLink(jp.getText());
											    				}
											    				else if (JsonToken.FIELD_NAME.equals(token) && "category_visible".equalsIgnoreCase(jp.getCurrentName())) {										    					
											    					token = jp.nextToken();
											    					feed.setDate(jp.getText());	
											    					// An item enters the list only when its
											    					// "category_visible" field is read; an item without
											    					// that field is not stored.
											    					newsSources.add(feed);
											    				}
									                		}
								                		}
								                	}
									            }
								                // Called once per "sources" array, even when it is
								                // empty, and each call marks the run as succeeded.
								                categoryStore.insertCategories(newsSources, category);
								                status = "fetch_inter_sources_succeeded";
								                parsedPartially = true;
					    					}
			                			}
				                	}
				                }
							}
					    } else {
			                // skip unknown
			                jp.skipChildren();
			            }
					}
		            
					
					try {
						jp.close();
					} catch (IOException e) {
						e.printStackTrace();
						parsedPartially = true;
					}
		        }
		        catch (Exception e) {
		        	e.printStackTrace();
					// Close the parser
		        	try {
		            	jp.close();
		        	}
					catch (IOException ee) {
						ee.printStackTrace();
					}					
					
					// After an exception, any category already stored counts as success; otherwise
					// the run is reported as failed.
					if(parsedPartially) {
						status = "fetch_inter_sources_succeeded";
					}
					else status = "fetch_inter_sources_failed";
		        }
	            
	    	}
	    	else {
	    		status = "fetch_inter_sources_failed";	    	
	    	}
	    	
	    	// The return value carries nothing; the outcome travels through the status field.
	    	return "";
		}
		
		protected void deliverResult(String result) {
			super.onPostExecute(result);

			// A cancelled task leaves the dialog alone and sends no message.
			if(!isCancelled()) {
				// cancel progress dialog
				if(progressDialog != null) {
					progressDialog.cancel();
				}
				
				// deliver a message to the main thread via handler with info on async task
				Message msg = new Message();
				Bundle b = new Bundle();
				// The receiver reads the status under the key "handler_has_message"; its value is
				// "fetch_inter_sources_succeeded" or "fetch_inter_sources_failed".
				b.putString("handler_has_message", status);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a worker thread, so parseSources must not touch views.
			return parseSources((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread after doInBackground returns, which makes it safe to cancel
			// the dialog there.
			deliverResult((String)result);
		}

		@Override
		protected void onPreExecute() {			
			// On Lollipop and later the dialog uses the light material alert theme; older versions
			// use the default theme.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  ) {
				progressDialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
			}
			else progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.info_title_sources));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context.getString(R.string.info_message_first_time));
			// The dialog is shown on the UI thread before the background work starts;
			// deliverResult or cancel closes it.
			progressDialog.show();
			super.onPreExecute();
		}
	}

	
}
