/*
 * Shows one row per installed app with its label, package name, APK size and icon, plus buttons to
 * uninstall the app or copy its APK to external storage. getView binds each row through a view
 * holder kept in the row's tag. getCount and getView read packageName, which the filter's
 * publishResults replaces with a list built from originalPackageName. Extraction runs grabApk on
 * an AsyncTask worker, which posts showLocationDialog back to the main looper once the copy is
 * done.
 */
package rahul.apkuninstaller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class ListBaseAdapter extends BaseAdapter implements Filterable {
	/**
	 * Set for each row in getView and used only within that call, so sharing it across rows
	 * carries nothing over.
	 */
	Drawable icon = null;
	Context actContext;
	LayoutInflater inflater;
	/**
	 * packageName is the visible and possibly filtered list, and originalPackageName is the list
	 * given to the constructor.
	 */
	List<ApplicationInfo> packageName,originalPackageName;
	/**
	 * Position of the row bound most recently, reset to -1 by notifyDataSetChanged.
	 */
	private int lastPosition = -1;



    /**
     * The list is kept as given, not copied, so the caller and the adapter share it.
     */
    public ListBaseAdapter(Context context,List<ApplicationInfo> packageName) {
		actContext=context;
		this.packageName=packageName;
		// Both fields start as the same list. Filtering only reassigns packageName and never edits
		// this one.
		originalPackageName=packageName;
		inflater = LayoutInflater.from(actContext);
	}

	@Override
	public int getCount() {
		return packageName.size();
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PackageListViewHolder mViewHolder;
		 
        // A new row is inflated only when there is no view to reuse, and its holder goes into the
        // tag so later reuse skips the findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list, parent, false);
            mViewHolder = new PackageListViewHolder(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (PackageListViewHolder) convertView.getTag();
        }
        
        Animation animation = AnimationUtils.loadAnimation(actContext, (position > lastPosition) ? R.anim.open_from_top : R.anim.open_from_top);
        // Runs on every bind, recycled rows included.
        convertView.startAnimation(animation);
        lastPosition = position;
 
		try {
			// list_packagename gets the app's label and list_name its package name, which the icon
			// lookup below reads back.
			mViewHolder.list_packagename.setText(packageName.get(position).loadLabel(actContext.getPackageManager()).toString());
			mViewHolder.list_name.setText(packageName.get(position).packageName);
			// Looks the package up again, and this throws if the app is gone since the list was
			// built; the exception is only printed, so a recycled row keeps its old size text.
			ApplicationInfo tmpInfo = actContext.getPackageManager().getApplicationInfo(packageName.get(position).packageName,0);
		    double size=new File(tmpInfo.sourceDir).length();
            // Bytes over 1,048,576 give megabytes, for example 5,767,168 bytes gives 5.5 and the
            // text "App Size : 5.5MB".
            mViewHolder.list_file_size.setText("App Size : "+new DecimalFormat("##.##").format(size/(1024*1024))+"MB");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The listener keeps this row's position and starts the system uninstall screen for that
		// package.
		mViewHolder.delete_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            
            	Uri uri = Uri.parse("package:" + packageName.get(position).packageName);
            	Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,uri);
            	intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            	actContext.startActivity(intent);
            	// The list itself is not changed here; this call only re-binds the rows and resets
            	// lastPosition.
            	notifyDataSetChanged();
	         
            }
	    });

       
		try {
			// Looks up the icon by the package name set on list_name above. The extract listener
			// is attached only when this lookup succeeds, and a recycled row's is dropped otherwise.
			icon = actContext.getPackageManager().getApplicationIcon(mViewHolder.list_name.getText().toString());
			mViewHolder.icons.setImageDrawable(icon);
			
			mViewHolder.extract_app.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Reads the row's package name now, then copies its APK off the UI thread.
					final String name = packageName.get(position).packageName;
					AsyncTask.execute(new Runnable() {
						public void run() {
							grabApk(name);
						}
					});

				}
			});
			
		} catch (PackageManager.NameNotFoundException e) {
			mViewHolder.extract_app.setOnClickListener(null);
			e.printStackTrace();
		}
		return convertView;
	}
   

	@Override
	public Filter getFilter()
	{
		// A new Filter is returned on each call.
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
			
				// performFiltering runs on a worker thread, so it builds a new list rather than
				// changing the adapter's fields.
				FilterResults oReturn = new FilterResults();
				ArrayList<ApplicationInfo> results = new ArrayList<ApplicationInfo>();	
				// A null query restores the full list.
				if (charSequence == null)
					oReturn.values = originalPackageName;
				   
				if (charSequence != null){
				
					// Always search the full list, so both longer and shorter queries work.
					// Matching is a case-insensitive substring test on the package name, and an
					// empty query keeps every app. This local list leaves the field that getView
					// reads on the UI thread as it is until publishResults.
					List<ApplicationInfo> packageName=originalPackageName; 
					if (packageName != null && packageName.size() > 0)
					{
						for (int i = 0; i <= packageName.size()-1; i++)
						{
							
							// Both sides are lowercased, so the query "Goo" matches the package
							// "com.google.android.gm".
							if (packageName.get(i).packageName.toLowerCase().contains(charSequence.toString().toLowerCase()))
								results.add(packageName.get(i));
						}
					}
					oReturn.values = results;
				}
				return oReturn;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				
				// Runs on the UI thread; for a null query this assigns the original list itself.
				packageName = (List<ApplicationInfo>) filterResults.values;
				notifyDataSetChanged();
			}
		};
	}
	
	
	/**
	 * Calls the base method first, so rows bound after the change start again from -1.
	 */
	public void notifyDataSetChanged() {
	        super.notifyDataSetChanged();
	        lastPosition = -1;
	    }
	 

	/**
	 * Restores the full list at once, without running the filter.
	 */
	public void ClearFilter()
	{
		packageName=originalPackageName;
		notifyDataSetChanged();
	}

	// Copies the APK of the installed app with this package name into the CrackAPK folder, as
	// <label>.apk. Runs off the UI thread and shows the share dialog on it.
	@SuppressWarnings({ "unchecked" })
	public void grabApk(String packageName) 
	{

		// Scans every installed app and copies only the one whose package name matches, loading
		// and logging each app's label along the way.
		List<ApplicationInfo> pkgAppsList = actContext.getPackageManager().getInstalledApplications(0);
		String file_name = null;
		File f2 = null;
		File f21 = null;
		
		for (ApplicationInfo info : pkgAppsList) 
		{
			File f1 = new File(info.publicSourceDir);
			Log.v("APPS", "Filename: " + f1.getName().toString()+"----"+info.loadLabel(actContext.getPackageManager()));
			try 
			{
				file_name=info.loadLabel(actContext.getPackageManager()).toString();
				Log.i("file_name--", " "+file_name);
				
				if(packageName.equals(info.packageName))
				{
					f2 = new File(Environment.getExternalStorageDirectory().toString() + "/CrackAPK");
					// The result of mkdirs is not checked; if the folder is missing, the file
					// creation below throws IOException.
					f2.mkdirs();
					// The label is used as the file name, so an earlier file of that name is
					// overwritten, since createNewFile leaves it and FileOutputStream truncates
					// it.
					f21 = new File(f2.getPath() + "/" + file_name +".apk");
					
					f21.createNewFile();

					InputStream in = new FileInputStream(f1);
					OutputStream out = new FileOutputStream(f21);
					  
					byte[] buf = new byte[1024];
					int len;
					try {
						// Copies in 1 KB chunks until read returns -1 at the end of the file.
						while ((len = in.read(buf)) > 0)
						{
							out.write(buf, 0, len);
						}
					} finally {
						in.close();
						out.close();
					}

					Log.i("APPS", f21.getName().toString()+ " File copied.");
				
					final File copied = f21;
					// The dialog must be created on the UI thread, so it is posted to the main
					// looper; copied is final so the Runnable can capture it.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							showLocationDialog(copied);
						}
					});
				}

			} catch (FileNotFoundException ex) {
				Log.i("Error", ex.getMessage() + " in the specified directory.");
			} catch (IOException e) {
				Log.i("Error", e.getMessage());
				// f21 is set at this point, because every IO call follows its assignment in the
				// matching branch.
				f21.delete();
			}
		}
	}
	
	/**
	 * Runs on the main thread; Share sends the copied file as a file URI with the APK MIME type.
	 */
	private void showLocationDialog(final File f2) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(actContext);
		builder.setTitle(actContext.getString(R.string.app_name));
		builder.setMessage("APK Extracted to the CrackAPK folder. Do you want to share?");

		final String positiveText = "Share";
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {


			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				Uri fileUri = Uri.fromFile(f2);
								
				Intent i = new Intent(Intent.ACTION_SEND);
				// NEW_TASK lets the start succeed when the context is not an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(Intent.EXTRA_STREAM, fileUri);  
				i.setType("application/vnd.android.package-archive");
				actContext.startActivity(i);
			
			
			}

		});


		final String negativeText = actContext.getString(android.R.string.cancel);
		builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}
	
	 /**
	  * Caches a row's views so getView can re-bind a recycled row without looking them up again.
	  */
	 private class PackageListViewHolder {
	        ImageView delete_app,icons,extract_app;
	        TextView list_name,list_packagename,list_file_size;
	 
	        public PackageListViewHolder(View item) {
	        	
	        	list_name = (TextView) item.findViewById(R.id.list_name); 
	        	list_packagename = (TextView) item.findViewById(R.id.list_packagename);
	        	list_file_size = (TextView) item.findViewById(R.id.list_file_size);
	        	
	        	icons = (ImageView) item.findViewById(R.id.icons);
	            delete_app = (ImageView) item.findViewById(R.id.delete_app);
	            extract_app = (ImageView) item.findViewById(R.id.extract_app);

	        }
	 }
   
}
