/*
 * Shows the images of the app's current folder full screen, one page per image, opening at the
 * "position" extra (default 0). The pager adapter inflates a page on demand, decodes the whole
 * image file at ARGB_8888 into a TouchImageView and adds the page to the container; destroyItem
 * removes it again. Both isViewFromObject and destroyItem cast the page object to RelativeLayout,
 * so the page layout's root must be one.
 */
package com.brisazo.elrocam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brisazo.uicontrols.BaseActivity;
import com.brisazo.uicontrols.ExtendedViewPager;
import com.brisazo.uicontrols.ImageFileItem;
import com.whiftec.widget.TouchImageView;

import java.util.ArrayList;

public class ImageViewPagerActivity extends BaseActivity {

	private ImageViewPagerAdapter adapter;
	private ExtendedViewPager viewPager;
	private JCameraApp mApp;
	
	ArrayList<ImageFileItem>	imageList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_image_viewpager);

		mApp = (JCameraApp) getApplicationContext();

		Intent i = getIntent();
		int position = i.getIntExtra("position", 0);

		viewPager = findViewById(R.id.pager);
		// This is the same list object that GalleryActivity showed for the folder, so the passed
		// position indexes the tapped image.
		imageList = mApp.getCurrentFolder().getSubFileList();
		adapter = new ImageViewPagerAdapter(ImageViewPagerActivity.this, imageList);
		viewPager.setAdapter(adapter);
		// The position is applied after setAdapter, because the pager has no pages to move to
		// before then.
		viewPager.setCurrentItem(position);
	}

	public class ImageViewPagerAdapter extends PagerAdapter {

		private Activity _activity;
		private ArrayList<ImageFileItem> _imageList;
		private LayoutInflater inflater;

		// constructor
		public ImageViewPagerAdapter(Activity activity, ArrayList<ImageFileItem> imageList) {
			this._activity = activity;
			this._imageList = imageList;
		}

		@Override
		public int getCount() {
			return this._imageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so a page matches only its
			// own view.
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TouchImageView imgDisplay;

			inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewLayout = inflater.inflate(R.layout.layout_image_view, container, false);

			imgDisplay = viewLayout.findViewById(R.id.imgDisplay);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The full file is decoded without scaling; if BitmapFactory cannot decode it, it
			// returns null and the page stays empty.
			Bitmap bitmap = BitmapFactory.decodeFile(_imageList.get(position).getFilePath(), options);
			
			imgDisplay.setImageBitmap(bitmap);
				
			((ViewPager) container).addView(viewLayout);

			return viewLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);

		}
	}
}
