/*
 * Lets the user pick a picture from the camera, the album or the last one used, sends its path
 * with template details to an upload service by broadcast, and then shares or saves the result
 * that comes back. The chosen picture's path and bitmap live in static fields that the dialog,
 * activity results, handler and upload request all read. The NUM extra (1 for a list template, 4
 * for a favorite) picks which static source fields feed the upload, favorite and share steps. UI
 * changes go through message codes on a main-thread Handler, and a broadcast receiver turns a
 * finished upload into share/save mode.
 */
package com.dralenia.galleries;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.InMobiInterstitial.InterstitialAdListener;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

/**
 * The lint suppression covers the anonymous Handler subclass below, which holds an implicit
 * reference to the activity.
 */
@SuppressLint("HandlerLeak")
public class PicActivity extends Activity  {
	
	/**
	 * Appended after the uploaded picture's link in the shared text.
	 */
	private static final String APP_MARKET = "market://details?id=com.dralenia.galleries";
    /**
     * Broadcast to the upload service; addFileToUploadService limits it to this package with
     * setPackage.
     */
    private static final String ACTION = "com.dralenia.galleries.action.NEW_FILE";
    private static final String ACTION_NEW_WHO = "1";
    private static final String ACTION_POPULAR_WHO = "2";
    private static final String ACTION_ALL_WHO = "3";
    private static final String ACTION_FAVO_WHO = "4";
    /**
     * Sent back by the upload service with RESULT and NUMBER extras; registered in onCreate and
     * unregistered in onDestroy.
     */
    private static final String ACTION_FINISH = "com.dralenia.galleries.action.UPLOAD_FINISH";
	/**
	 * Favorite copies are stored here as PNGs named by the MD5 hex of their source URL, which is
	 * how onCreate tells if a template is already a favorite.
	 */
	private static final String PATH = "/data/data/com.dralenia.galleries/files/";
	
    ImageView upload_image;
    Button btnOKorShare, btnCancelorSave;
    /**
     * False means the buttons act as Upload/Cancel; true, set only by a successful upload
     * broadcast, means Share/Save.
     */
    boolean uploaded=false;
    /**
     * Destination folder for save(); saveImageFile creates it if absent.
     */
    final String pic_path = Environment.getExternalStorageDirectory()+ "/Pictures/";
	/**
	 * Set whenever a picture is chosen and sent as ADDFILEPATH with the upload request.
	 */
	public static String path;
	/**
	 * Holds the chosen picture until an upload succeeds, then the bitmap returned by the upload
	 * service; handler case 4 shows it.
	 */
	public static Bitmap image;
	/**
	 * Camera and album both write to the same external temp.jpg, so it also serves as the last
	 * used picture next time.
	 */
	private static File sdcardTempFile;
	Drawable lastPicDra;
	/**
	 * Copied from the upload service on success; sendShareIntent puts this URL in the shared text.
	 */
	public static String pic_save_http;
	public static String pic_more_http;
	/**
	 * Set in onCreate when temp.jpg decoded and scaled, adding a third row to the source dialog.
	 */
	boolean last_flag;
	private ImageView imageView;
	private AnimationDrawable animationDrawable;
	TextView title;
	Button add;
	/**
	 * Read from the NUM extra; 1 and 4 are the only values the branches here act on, other values
	 * skip them.
	 */
	int num;
	/**
	 * Static, so the ad rotation position carries over between instances of this activity in the
	 * same process.
	 */
	private static int ADS_FLAG = 0;
	
    public static final String SAVE_PATH_IN_SDCARD = "/Pictrue/";
    public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String IMAGE_CAPTURE_NAME="cameraTmp";
    
    private InterstitialAd interstitial;
    private InMobiInterstitial interstitialinmobi;
    

    private final int ICON_LIST_DIALOG = 1;
	/**
	 * Icons only for rows 0 and 1; row 2 uses the thumbnail in lastPicDra instead.
	 */
	private int[] imgIds = { R.drawable.menu_camera, R.drawable.menu_gallery };
	private String[] itemNames = { "Camera", "Albums", "Last used picture" };
	
	private StartAppAd startAppAd = new StartAppAd(this);
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic);
	
		upload_image = (ImageView) findViewById(R.id.upload_image);
		uploaded = false;
		
		add = (Button)findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// From the template list the button offers to add a favorite; from favorites it
				// offers deletion.
				if(num==1){
    				new AlertDialog.Builder(PicActivity.this).setMessage("Add this template to favorite ?")
    					.setNegativeButton("NO",new DialogInterface.OnClickListener(){
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    						}	
    	            	})
    	            	.setPositiveButton("YES", new DialogInterface.OnClickListener(){
    	            		public void onClick(DialogInterface dialog, int whichButton) {
   	            			// Download and file write run on a worker thread; the thread reports
   	            			// back through the handler.
   	            			new addFavo().start();
    	                            
    	            		}})
    	            	.show();	
    			}else if(num==4){
    				new AlertDialog.Builder(PicActivity.this).setMessage(" Delete this template ?")
					.setNegativeButton("NO",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}	
	            	})
	            	.setPositiveButton("YES", new DialogInterface.OnClickListener(){
	            		public void onClick(DialogInterface dialog, int whichButton) {
	            			// The file path is read before the removals, and all three lists are
	            			// trimmed at the same index so their entries stay aligned.
	            			deleteFilePath(MainActivity.favo_list.get(FavoActivity.num));
	            			MainActivity.favo_list.remove(FavoActivity.num);
	            			MainActivity.favo_listName.remove(FavoActivity.num);
	            			MainActivity.favo_listHttp.remove(FavoActivity.num);
	            		}})
	            	.show();				
    			}	
			}
		});
		
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// If there are no extras num stays 0 and neither branch below runs.
				num = extras.getInt("NUM"); // 取得指定的資料
				
			if(num==1){
				// An existing PNG for this URL's MD5 means the template is already a favorite, so
				// the add button is hidden.
				File file=new File(PATH+getStringMD5(MainActivity.list.get(MainActivity.num))+".png");
					if (file.exists()){
						add.setVisibility(Button.INVISIBLE);	
					}else{
						add.setVisibility(Button.VISIBLE);
					}
				title = (TextView) findViewById(R.id.name3);
				title.setText(MainActivity.listName.get(MainActivity.num));		
			}else if(num==4){
				add.setVisibility(Button.VISIBLE);
				title = (TextView) findViewById(R.id.name3);
				title.setText("Favorite>"+MainActivity.favo_listName.get(FavoActivity.num));			
			}
		  }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		btnOKorShare = (Button) findViewById(R.id.upload_OK);
		btnOKorShare.setOnClickListener(new OnClickListener() {	
		@Override
		public void onClick(View v) {						
			// uploaded is false until an upload succeeds. Till then OK uploads and Cancel leaves.
			// After it, OK shares and Cancel saves, matching the relabelled buttons.
			if(uploaded){
				sendAnMessage(2);
			}else{
				sendAnMessage(0);
				addFileToUploadService();			
			}
		}});
		
		btnCancelorSave = (Button) findViewById(R.id.upload_Cancel);
		btnCancelorSave.setOnClickListener(new OnClickListener() {	
		@Override
		public void onClick(View v) {		
			if(uploaded){
				sendAnMessage(3);
			}else{
				finish();
				
			}	
		}});
		
		// Both buttons stay hidden until a picture is chosen; handler case 4 shows them.
		btnOKorShare.setVisibility(Button.INVISIBLE);
		btnCancelorSave.setVisibility(Button.INVISIBLE);
		IntentFilter filter = new IntentFilter(ACTION_FINISH);
		// Registered before any upload can start so the finish broadcast is not missed.
		registerReceiver(uploadFinishReceiver, filter);
		
		imageView = (ImageView) findViewById(R.id.imageview1);  
		imageView.setVisibility(ImageView.INVISIBLE);
		animationDrawable=new AnimationDrawable();
        // Frames progress_1 through progress_8 are looked up by name, 100 ms each, giving an 800
        // ms looping spinner.
        for(int i=1;i<=8;i++){  
        	int id=getResources().getIdentifier("progress_"+i, "drawable", getPackageName());  
        		animationDrawable.addFrame(getResources().getDrawable(id), 100); 
        } 
        animationDrawable.setOneShot(false);
        imageView.setImageDrawable(animationDrawable);
        
		// A file that is missing or won't decode gives null, and scaling null throws. Either way
		// the "Last used picture" row is left out.
		try {
			Bitmap lastPicBit = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                           .getPath()+"/temp.jpg");			
			// The thumbnail is forced to 280x280 regardless of the source's aspect ratio.
			lastPicDra = new BitmapDrawable(createBitmapBySize(lastPicBit, 280, 280) );
			last_flag = true;	
		} catch (Exception e) {
			last_flag =false;
		} 
	
		// The source picker opens as soon as the activity starts; its Cancel button finishes the
		// activity.
		showDialog(ICON_LIST_DIALOG);
		interstitial = new InterstitialAd (this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitial.setAdListener(new AdListener() {
		  @Override
		  public void onAdLoaded() {
		  }
		  @Override
		  public void onAdFailedToLoad(int errorCode) {

		  }
		});
		// The first interstitial loads now so startAds can show one at the first upload.
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		interstitialinmobi = new InMobiInterstitial(this, 1456174951037L, new InterstitialAdListener() {
			  @Override
			  public void onAdRewardActionCompleted(InMobiInterstitial ad, Map rewards) {
			   // Called when a reward is earned for this interstitial ad
			  }

			  @Override
			  public void onAdDisplayed(InMobiInterstitial ad) {
			   // Called when the ad is displayed successfully
			  }

			  @Override
			  public void onAdDismissed(InMobiInterstitial ad) {
			   // Called when the ad is closed by the user
			  }

			  @Override
			  public void onAdInteraction(InMobiInterstitial ad, Map params) {
			   // Called when user interacts with the ad.
			   // This will be called each time the user taps on the ad
			  }

			  @Override
			  public void onAdLoadSucceeded(InMobiInterstitial ad) {
			   // When an interstitial ad has been successfully loaded
			  }

			  @Override
			  public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus requestStatus) {
			   // Called when an error is encountered loading an add. Error is returned as a InMobiAdRequestStatus object
			  }

			  @Override
			  public void onUserLeftApplication(InMobiInterstitial ad) {
			   // Called when the ad causes the user to leave the application
			  }
			 });

			interstitialinmobi.load();
	}
	
	
	/**
	 * Requests a fresh interstitial so a later displayInterstitial call has one to show.
	 */
	private void ads(){
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}
	
	
	/**
	 * Does nothing if no ad has finished loading, so a slow load just skips that turn.
	 */
	public void displayInterstitial() {
		   // If Ads are loaded, show Interstitial else show nothing.
		   if (interstitial.isLoaded()) {
		     interstitial.show();
		  }
	}
	
	/**
	 * Scales to exactly width by height with filtering; the aspect ratio is not kept.
	 */
	public Bitmap createBitmapBySize(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
	
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
	
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	class ListItemAdapter extends BaseAdapter{
		// 控制要顯示多少個清單項目
		public int getCount(){
			// The third row appears only when the last used picture could be loaded.
			if (last_flag)
			return 3;
			else 			
				return 2;
		}
		
		public Object getItem(int position){
			return null;
		}
		
		public long getItemId(int position){
			return 0;
		}
		
		 // 負責傳回各個項目的View物件，position參數即代表第幾個清單項目
        public View getView(int position,View contentView,ViewGroup parent){
            // 宣告一個TextView元件準備置入圖示與文字
            TextView textView = new TextView(PicActivity.this);
            // 指定要顯示的文字內容
            String text = itemNames[position];
            // 指定Layout資訊（TextView的寬與高）
            textView.setText(text);
            textView.setTextSize(20);
            AbsListView.LayoutParams layoutParams =new AbsListView.LayoutParams
                    (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setMinHeight(80);
            textView.setTextColor(Color.argb(255, 0, 134, 139));
           
			// Position 2 exists only when last_flag is true, so lastPicDra is set whenever this
			// runs.
			if (position == 2) {
				try {

					textView.setCompoundDrawablesWithIntrinsicBounds(lastPicDra, null, null, null);

				} catch (Exception e) {

					e.printStackTrace();

				}
			} else {
				// Positions 0 and 1 index imgIds and itemNames in the same order as the click
				// handler's which values.
				textView.setCompoundDrawablesWithIntrinsicBounds(imgIds[position], 0, 0, 0);
			}
			textView.setPadding(15, 0, 15, 0);
			textView.setCompoundDrawablePadding(15);
            return textView;
        }
    }
	
 
    private final BroadcastReceiver uploadFinishReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// RESULT equal to YES marks success; any other value, including a missing extra, is
			// treated as failure.
			String complete = intent.getStringExtra("RESULT");
			// NUMBER 1 and 4 are handled the same way; a success with any other number changes
			// nothing.
			int who = intent.getIntExtra("NUMBER", 0);
			if("YES".equals(complete)) {
				if(who==1){
					uploaded=true;
			        btnOKorShare.setText("Share");
			        btnCancelorSave.setText("Save");
					// Message 1 hides the spinner and shows the relabelled buttons.
					sendAnMessage(1);
			        // The result bitmap and links are read from static fields of
			        // UploadFileService, not from the intent.
			        image = UploadFileService.image;
			        upload_image.setImageBitmap(image);	
			        pic_save_http = UploadFileService.pic_save_http;
			        pic_more_http = UploadFileService.pic_more_http;
				}else if(who==4){
					uploaded=true;
			        btnOKorShare.setText("Share");
			        btnCancelorSave.setText("Save");
					sendAnMessage(1);
			        image = UploadFileService.image;
			        upload_image.setImageBitmap(image);
			        pic_save_http = UploadFileService.pic_save_http;
			        pic_more_http = UploadFileService.pic_more_http;				
				}								
			}else{
				uploaded=false;
				Toast.makeText(PicActivity.this,"The photo can not recognized, please select another one!", Toast.LENGTH_LONG).show();
				sendAnMessage(-1);				
			}
		}
	};

	/**
	 * Each upload advances a four-step cycle: show interstitial, then app ad plus reload, then
	 * show interstitial, then reload plus app ad, back to 0. So the first and third uploads show
	 * the interstitial, the second and fourth use the other SDK.
	 */
	private void startAds(){
		if(ADS_FLAG==0){				
		     ADS_FLAG=1;
		     displayInterstitial();
		}else if(ADS_FLAG==1){
			 ADS_FLAG=2;
			 startAppAd.onBackPressed();
			 ads();
		}else if(ADS_FLAG==2){
			 ADS_FLAG=3;
			 displayInterstitial();
		}else if(ADS_FLAG==3){
			 ADS_FLAG=0;
			 ads();
			 startAppAd.onBackPressed();
		}
	}
		
	 private void share() {
		sendShareIntent();
	}
	 
	 private void save() {
		 // The current time in milliseconds names the JPEG, so saves in different milliseconds
		 // don't overwrite each other.
		 long dateTaken = System.currentTimeMillis();
	       String filename = Long.toString(dateTaken);
		   if(num==1){
			   try {	  
				   // The drawing cache captures what the ImageView displays at its current size,
				   // not the original bitmap.
				   upload_image.setDrawingCacheEnabled(true);   
				   // A copy is made because the cache bitmap is released when caching is turned
				   // off on the next line.
				   Bitmap image = Bitmap.createBitmap(upload_image.getDrawingCache());
				   upload_image.setDrawingCacheEnabled(false);
				   saveImageFile(image, filename);
				   Toast.makeText(getApplicationContext(),"Save Success", Toast.LENGTH_SHORT).show();	  	     	  
			   } catch (IOException e) {  
				   e.printStackTrace(); 
				   Toast.makeText(getApplicationContext(),"Save Fail", Toast.LENGTH_SHORT).show();
			   } 
		   }else if(num==4){
			   try {	  
				   upload_image.setDrawingCacheEnabled(true);   
				   Bitmap image = Bitmap.createBitmap(upload_image.getDrawingCache());
				   upload_image.setDrawingCacheEnabled(false);
				   saveImageFile(image, filename);
				   Toast.makeText(getApplicationContext(),"Save Success", Toast.LENGTH_SHORT).show();	  	     	  
			   } catch (IOException e) {  
				   e.printStackTrace(); 
				   Toast.makeText(getApplicationContext(),"Save Fail", Toast.LENGTH_SHORT).show();
			   }		   
		   }
		}


	private void sendShareIntent() {
		if(num==1){
			try {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
		 		i.setType("text/plain");
		 		// The shared text is the uploaded picture's link, blank lines, then the app's
		 		// market link; no image is attached.
		 		i.putExtra(android.content.Intent.EXTRA_TEXT,pic_save_http+"\n\n\n"+APP_MARKET);
		 		startActivity(Intent.createChooser(i, "Share"));  
			} catch (Exception e) {	
				e.printStackTrace();
			}
		   }else if(num==4){
				try {
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
			 		i.setType("text/plain");
			 		i.putExtra(android.content.Intent.EXTRA_TEXT,pic_save_http+"\n\n\n"+APP_MARKET);
			 		startActivity(Intent.createChooser(i, "Share"));  
				}catch (Exception e) {	
					e.printStackTrace();
				}
			}	
		}
	 

	 /**
	  * mkdir creates only the last folder level, which is enough when the storage root exists.
	  */
	 private void saveImageFile(Bitmap bm, String filename) throws IOException {
			File dirFile = new File( pic_path );
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
			File myFile = new File(pic_path + filename + ".jpg");
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(myFile));
			try {
				// Quality 100 is the highest JPEG quality setting.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			} finally {
				bos.close();
			}
			// The media scanner broadcast makes the new file show up in gallery apps.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
			Uri uri = Uri.fromFile(myFile);
			intent.setData(uri);
			sendBroadcast(intent);
	}
	 
	private void saveUrlImageFile(Bitmap bm, String filename)throws Exception {	
		// Name is the caller-supplied MD5 hex, matching the check in onCreate and the path addFavo
		// stores.
		File myFile = new File(PATH + filename +".png");
		BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(myFile));
		try {
			bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
		} catch (Exception e) {
			// A null bitmap (data that won't decode) or a failed write leaves no favorite file.
			bos.close();
			myFile.delete();
			throw e;
		}
		bos.close();	
	}

	
	/**
	 * Errors are swallowed, so a failed delete still lets the caller remove the list entries.
	 */
	private void deleteFilePath(String path){	
		try{
			File file = new File(path);
			if (file.exists() || file.isFile()) {
				file.delete();
			}
		}catch(Exception e){}
	}
		
	/**
	 * Posting through the handler keeps view changes on the main thread even when called from
	 * addFavo's worker thread.
	 */
	private void sendAnMessage(int i){
		Message msg = new Message();
		msg.what =i;
		handler.sendMessage(msg);
	}
	
    /**
     * Created during field initialisation on the main thread, so it handles messages on the main
     * looper. Codes: -2 favorite added, -1 upload failed, 0 upload started, 1 upload done, 2
     * share, 3 save, 4 picture chosen.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case -2:
            	// The add button hides once the template is saved as a favorite, matching the
            	// already-favorite check in onCreate.
            	add.setVisibility(Button.INVISIBLE);
                break;
            // Failure brings the buttons back and stops the spinner without setting uploaded, so OK
            // uploads again.
            case -1:
           	 	btnOKorShare.setVisibility(Button.VISIBLE);
           	 	btnCancelorSave.setVisibility(Button.VISIBLE);
           		imageView.setVisibility(ImageView.INVISIBLE);
           		animationDrawable.stop();
                break;
            case 0:
            	// Ads advance once per upload attempt, before the spinner starts.
            	startAds();
            	btnOKorShare.setVisibility(Button.INVISIBLE);
            	btnCancelorSave.setVisibility(Button.INVISIBLE);
            	imageView.setVisibility(ImageView.VISIBLE);
            	animationDrawable.start();
                break;
            case 1:
           	 	btnOKorShare.setVisibility(Button.VISIBLE);
           	 	btnCancelorSave.setVisibility(Button.VISIBLE);
           		imageView.setVisibility(ImageView.INVISIBLE);
           		animationDrawable.stop();
                break;  
            case 2://share
                share();
                break;    
            case 3://save
                save();
                break;          
            // Clearing uploaded returns the buttons to upload mode: OK uploads and Cancel finishes.
            case 4:
            		uploaded=false;
            	 	btnOKorShare.setVisibility(Button.VISIBLE);
            	 	btnCancelorSave.setVisibility(Button.VISIBLE);
             		// Shows whatever the picker decoded; a null bitmap clears the view.
             		upload_image.setImageBitmap(image);
                break;
            }                
        }
    };
    
    /**
     * Returns 32 lowercase hex characters from the MD5 of the string's default-charset bytes, or
     * null if hashing throws.
     */
    private String getStringMD5(String string){
        String hex = null;    
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            hex = bytesToString(md5.digest(string.getBytes()));
        } catch (Exception e) { 
        }
    return hex;
    }

/**
 * Each byte becomes two hex digits, high nibble first. Example: byte -85 (0xAB) widens to
 * 0xFFFFFFAB, >>> 4 and & 0x0f give 0xA, so 'a', then & 0x0f gives 0xB, so 'b': "ab".
 */
private String bytesToString(byte[] bytes){  
    char[] hexdigits = {         
                 '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',  
                 'a', 'b', 'c', 'd', 'e', 'f'        };  
    char[] temp = new char[bytes.length * 2];  
    for(int i = 0; i < bytes.length; i++){  
    byte b = bytes[i]; 
    // The mask is needed because >>> acts on the sign-extended int; without it negative bytes
    // would index past the 16-entry table.
    temp[i * 2]=hexdigits[b >>> 4 & 0x0f];  
    temp[i * 2 + 1]= hexdigits[b & 0x0f];      
    }  
return new String(temp);
}
    
    /**
     * List uploads take title, URL, tag and type from MainActivity's static fields; favorite
     * uploads take them from FavoActivity; both send the chosen picture's path.
     */
    private void addFileToUploadService(){   	
		if(num==1){
	        Intent intentAddFile = new Intent(ACTION);
	        intentAddFile.putExtra("TITLE", MainActivity.pic_title);
	        intentAddFile.putExtra("URL",MainActivity.pic_http);
	        intentAddFile.putExtra("ADDFILEPATH", PicActivity.path);
	        intentAddFile.putExtra("TAG",MainActivity.pic_tag);
	        intentAddFile.putExtra("WHO", ACTION_NEW_WHO);
	        intentAddFile.putExtra("TYPE", MainActivity.pic_type);
	        // Restricting to this package keeps the broadcast inside the app.
	        intentAddFile.setPackage(getPackageName());
	        sendBroadcast(intentAddFile);

		}else if(num==4){
	        Intent intentAddFile = new Intent(ACTION);
	        intentAddFile.putExtra("TITLE", FavoActivity.pic_title);
	        intentAddFile.putExtra("URL",FavoActivity.pic_http);
	        intentAddFile.putExtra("ADDFILEPATH", PicActivity.path);
	        intentAddFile.putExtra("TAG",FavoActivity.pic_tag);
	        intentAddFile.putExtra("WHO", ACTION_FAVO_WHO);
	        intentAddFile.putExtra("TYPE", FavoActivity.pic_type);
	        intentAddFile.setPackage(getPackageName());
	        sendBroadcast(intentAddFile);
		}
    }
    
	/**
	 * While the spinner is visible, back neither finishes the activity nor reaches the superclass
	 * handler; it returns false. Otherwise back finishes directly.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(imageView.getVisibility()==ImageView.VISIBLE){
				returnValue = false;
			}else{
				finish();
			}
	   }else {
			returnValue = super.onKeyDown(keyCode, event);
	   }
	   return returnValue;
	}
	
	/**
	 * True only when external storage is mounted readable and writable; read-only mounts return
	 * false.
	 */
	public static boolean isHasSdcard(){
	    String status = Environment.getExternalStorageState();
	    if (status.equals(Environment.MEDIA_MOUNTED)) {  
	        return true;
	    }else
	        return false;
	}
	
	/**
	 * Built once for ICON_LIST_DIALOG on the first showDialog call; other ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch(id)
		{
		case ICON_LIST_DIALOG:
			//用AlertDialog來創建Dialog物件
			 AlertDialog.Builder builder = new AlertDialog.Builder (this);
			// 設置頂部顯示的文字
			 builder.setTitle("Select a picture from");
			// 設置對話方塊的內容
			 BaseAdapter adapter = new ListItemAdapter();
			 DialogInterface.OnClickListener listener = new DialogInterface .OnClickListener()
			 {
	            @Override
				public void onClick(DialogInterface dialogInterface, int which){
                 // 判斷使用者點選的是哪一個清單項目
					if (which == 0) {
		                    //run camera
	                        if (isHasSdcard()) {  
	                            try {
	                            	// The camera writes its full picture to temp.jpg, which the
	                            	// crop step later overwrites.
	                            	sdcardTempFile = new File(Environment.getExternalStorageDirectory().getPath()+"/temp.jpg");
	                        		Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);
	                        		 intent.putExtra(MediaStore. EXTRA_OUTPUT,Uri. fromFile (sdcardTempFile));
	                        		 // Request code 2 routes the result to the crop step in
	                        		 // onActivityResult.
	                        		 startActivityForResult(intent,2); 
	                            } catch (Exception e) { 	                          
	                                e.printStackTrace();
	                            }
	                        }else{
	                            Toast.makeText(getApplicationContext(),"There is no SDcard, please check !", Toast.LENGTH_SHORT).show();
	                        }	
					}else if (which == 1) {
	                        if (isHasSdcard()) {  
	                            try {
	                            	sdcardTempFile = new File(Environment.getExternalStorageDirectory().getPath() +"/temp.jpg");
	                            	Intent intent = new Intent(Intent.ACTION_PICK, null);
	                                intent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                                                "image/*");
	                                intent.putExtra(MediaStore. EXTRA_OUTPUT,Uri. fromFile (sdcardTempFile));
	                                // These extras ask the picker to crop a 1:1 box and output
	                                // 320x340 into temp.jpg; whether they are honoured depends on
	                                // the picker app.
	                                intent.putExtra("crop", "true");
	                                intent.putExtra("aspectX", 1);
	                                intent.putExtra("aspectY", 1);
	                                intent.putExtra("outputX", 320);
	                                intent.putExtra("outputY", 340);	
	                                // Request code 1: the cropped picture is expected already in
	                                // temp.jpg.
	                                startActivityForResult(intent, 1);
	                            } catch (Exception e) { 	                          
	                                e.printStackTrace();
	                            }	                    
	                            
	                        }else{
	                            Toast.makeText(getApplicationContext(),"There is no SDcard, please check !", Toast.LENGTH_SHORT).show();
	                        }
					}else if (which == 2) {
	                        
	                        try {
	                            // Reuses the temp.jpg decoded for the thumbnail; no activity round
	                            // trip is needed.
	                            path = Environment.getExternalStorageDirectory().getPath()+"/temp.jpg";
	                            image = BitmapFactory.decodeFile(path);
                            	sendAnMessage(4);
	                        } catch (Exception e) { 	                          
	                               e.printStackTrace();
	                        }
					}
	            }
		};
	        builder.setAdapter(adapter, listener);
	        builder.setNegativeButton("Cancel", new DialogInterface .OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Cancelling the picker leaves nothing to upload, so the whole activity
					// closes.
					finish();
				}
			});
		dialog = builder.create();
		break;
		default:
		//do nothing
		break;
	  }
	return dialog;
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
    	
        // A cancelled camera, gallery or crop leaves the current picture as it is.
        if (resultCode == RESULT_OK) {
            // Codes: 1 album pick, 2 camera capture, 3 crop of the camera picture.
            switch (requestCode) {
            case 2: // 照相 
            {
            	// The capture is sent to the system crop action, which writes back to the same
            	// temp.jpg and returns with code 3.
            	Intent intent=new Intent("com.android.camera.action.CROP"); 
            	intent.setDataAndType(Uri.fromFile(sdcardTempFile),"image/*"); 
            	intent.putExtra("crop", "true");
            	intent.putExtra("aspectX", 1);// 裁剪框比例
            	intent.putExtra("aspectY", 1); 
            	intent.putExtra("outputX", 320);// 输出图片大小 
            	intent.putExtra("outputY", 340);
            	intent.putExtra("output", Uri.fromFile(sdcardTempFile));
            	startActivityForResult(intent, 3);
            }
                break;
            case 1:
                // 相冊
            {
                try {
                    // 获取图片在sd卡中路径
                    path = sdcardTempFile.getAbsolutePath();
                    image = BitmapFactory.decodeFile(path);
                    sendAnMessage(4);
                } catch (Exception e) {               
                    e.printStackTrace();
                }
            }
                break;
            case 3:
            	try { 		
            		// Same handling as the album case: the cropped file replaces the chosen
            		// picture and message 4 shows it.
            		path = sdcardTempFile.getAbsolutePath();
                    image = BitmapFactory.decodeFile(path);
                    sendAnMessage(4);
            	} catch (Exception e) {               
                    e.printStackTrace();
            }
            	break;
            }
        }
        // The superclass call runs for cancelled results too.
        super.onActivityResult(requestCode, resultCode, data);
    }
    

    /**
     * Always works from MainActivity's current entry, read when the thread runs. Any failure is
     * silent: the favorite lists stay unchanged and the add button stays visible.
     */
    private class addFavo extends Thread {
        public void run() {						

        	String filename = PATH + getStringMD5(MainActivity.list.get(MainActivity.num)) +".png";
				try {
	  	        	 URL myFileUrl = new URL(MainActivity.list.get(MainActivity.num));
	  	        	 // The whole response is read into memory before decoding.
	  	        	 byte[] data = MyHttp.readAll(myFileUrl.openStream());
	  	        	 Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	  	        	saveUrlImageFile(bitmap, getStringMD5(MainActivity.list.get(MainActivity.num)));
	  	        	// Lists are appended only after the PNG is written, so a listed favorite has a
	  	        	// file.
	  	        	MainActivity.favo_list.add(filename);
	  	        	MainActivity.favo_listName.add(MainActivity.listName.get(MainActivity.num));
	  	        	MainActivity.favo_listHttp.add(MainActivity.listHttp.get(MainActivity.num)); 
	  	        	sendAnMessage(-2);
	  	         } catch (MalformedURLException e) { 
	  	        } catch (Exception e) { 	
	  	        } 
	    }
   }
	    
	  @Override     
	    protected void onDestroy() {           
	      // Pairs with the registration in onCreate.
	      unregisterReceiver(uploadFinishReceiver);         
	      super.onDestroy();     
	    }
	    
	    /**
	     * Writes the bitmap as PNG into temp.jpg, the same file the picker and the last-picture
	     * row use; errors are only logged.
	     */
	    private void savepic(Bitmap bm){
		File tempFile = new File(Environment.getExternalStorageDirectory().getPath()+"/temp.jpg");
    	try {
     	   BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(tempFile));
     	   bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
     	   bos.flush();
     	   bos.close();
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}
	   
    }
}
