package com.velviro.moonbotutils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows for the share picker of MoonbotTools.ShareImageFlurry: one layout row per ResolveInfo,
 * showing the app's icon and label.
 */
public class ShareIntentListAdapter extends ArrayAdapter<Object>
{
	private final Activity context;
	private final int layoutId;
	private final int logo;
	private final int text;

	public ShareIntentListAdapter(Activity context, int layoutId, Object[] items)
	{
		super(context, layoutId, items);
		this.context = context;
		this.layoutId = layoutId;
		// Looked up by name in the running package, as MoonbotTools does.
		this.logo = context.getResources().getIdentifier("basicLV_logo", "id", context.getPackageName());
		this.text = context.getResources().getIdentifier("basicLV_text", "id", context.getPackageName());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if(row == null)
		{
			row = context.getLayoutInflater().inflate(layoutId, parent, false);
		}

		ResolveInfo info = (ResolveInfo) getItem(position);
		PackageManager pm = context.getPackageManager();
		((ImageView)row.findViewById(logo)).setImageDrawable(info.loadIcon(pm));
		((TextView)row.findViewById(text)).setText(info.loadLabel(pm));
		return row;
	}
}
