/*
 * Shows a dialog at about nine tenths of the size in Constant, listing apps with their label and
 * icon, and launches the one tapped. onCreateDialog filters the installed applications once into
 * installedApps. The adapter and the click listener both index that list by the same position, so
 * row n always launches entry n. The adapter reads labels and icons through the shared pm field,
 * which is set before the adapter is attached.
 */
package com.cyvelin.max.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelin.max.R;
import com.cyvelin.max.utils.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment listing the installed apps and launching the one picked.
 */
public class AppsDialogFragment extends DialogFragment {

	
    private ListView mListview;
	
    private List<ApplicationInfo> installedApps;
    private PackageManager pm;

    public AppsDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        final Dialog dialog = new Dialog(getActivity());
  		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  		dialog.setContentView(R.layout.fragment_apps_dialog);
  		// Each side keeps nine tenths of the stored size, so a width of 1920 becomes 1920 - 192 =
  		// 1728.
  		dialog.getWindow().setLayout(Constant.mWidth - Constant.mWidth / 10, Constant.mHeight - Constant.mHeight / 10);

  		mListview = (ListView) dialog.findViewById(R.id.listView);
        pm = getActivity().getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        installedApps = new ArrayList<>();

        // Updated system apps are kept, untouched system apps are dropped, and every app without
        // the system flag is kept.
        for (ApplicationInfo app : apps) {
            //keep updated system apps
            if((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                installedApps.add(app);
                //in this case, it should be a user-installed app
            } else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                installedApps.add(app);
            }
        }
        
        AppsListAdapter adapter = new AppsListAdapter(getActivity(), installedApps);
        mListview.setAdapter(adapter);
       
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	// Looks up the package by list position, which matches the row because the adapter
            	// holds this same list in the same order.
            	Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(
            			installedApps.get(position).packageName);
            	// apps without a launcher entry have no launch intent
            	if (launchIntent != null) {
            		// Started with request code 1.
            		startActivityForResult(launchIntent, 1);
            	}
            }
        });
        return dialog;
    }
    
    /**
     * Binds ApplicationInfo entries to rows. getCount treats a null list as empty, and getItemId
     * is simply the position.
     */
    public class AppsListAdapter extends BaseAdapter {

    	public List<ApplicationInfo> mList;
    	private Activity activity;
    	
    	public AppsListAdapter(Activity context, List<ApplicationInfo> list) {
    		 mList = list; 
    		 activity = context;
    	}
    	
    	@Override
    	public int getCount() {
    		return mList == null? 0 : mList.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return mList.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		View vi = convertView;
    		ContentViewHolder holder;
    		// A new row is inflated only when no recycled view is offered, and its holder is
    		// stored in the tag so later binds skip findViewById.
    		if (convertView == null) {
    			// Inflating with a null parent means the row root's own layout params from the XML
    			// are not applied.
    			vi = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_item, null);
    			holder = new ContentViewHolder();
    			holder.mImg = (ImageView) vi.findViewById(R.id.icon);
    			holder.mTxtTitle = (TextView) vi.findViewById(R.id.name);
    			vi.setTag(holder);
    		}
    		else {
    			holder = (ContentViewHolder) vi.getTag();
    		}

    		ApplicationInfo app = mList.get(position);
    		// Label and icon are fetched from PackageManager on every bind rather than cached.
    		String apkName = pm.getApplicationLabel(app).toString();
    		Drawable icon = pm.getApplicationIcon(app);
    		holder.mImg.setImageDrawable(icon);
    		holder.mTxtTitle.setText(apkName);
    		
    		return vi;
    	}

    	public class ContentViewHolder {

    		public TextView mTxtTitle;
    		public ImageView mImg;
    	}
    }
}
