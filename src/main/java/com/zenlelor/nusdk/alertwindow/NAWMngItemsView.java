/*
 * Builds one row view per list entry for a popup list, choosing per entry an image-only, text-only
 * or image-plus-text layout. The choice depends on which of the parallel image and text arrays
 * holds an empty string at that index. `getView` creates each row once, adds its children in a
 * fixed order, then reads them back by index to fill in the image, title and text. It hands the
 * image and the row background to the shared `MNGImageLoader`. Each position reports its own view
 * type, so a recycled row is only ever offered back for the position that built it.
 */
package com.zenlelor.nusdk.alertwindow;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

public class NAWMngItemsView extends  BaseAdapter
	{
		/**
		 * Layout kinds returned by customGetType; only getView compares against them, and
		 * getItemViewType does not use them.
		 */
		private static int VIEW_TYPE_IMAGE_ONLY = 0;
		private static int VIEW_TYPE_TEXT_ONLY = 1;
		private static int VIEW_TYPE_IMAGE_TEXT = 2;
		
		/**
		 * Sp added to the body text size to get the title size.
		 */
		private static int TITLE_TEXT_FONT_DIF = 4;
		
		private Context context;
		/**
		 * Parallel arrays indexed by list position; getCount takes the length of imageData, so
		 * titleData and textData must be at least as long.
		 */
		private String[] imageData; 
		private String[] titleData;
		private String[] textData;
		private String strBgImage;
		private int m_nBGFlag;
		
		/**
		 * Size passed through to the loader when it draws each row background.
		 */
		private int m_nItemW;
		private int m_nItemH;
		
		private Integer m_nGameTitleColor;
		public MNGImageLoader imageLoader; 
		
		public NAWMngItemsView(Context ctx,MNGImageLoader iLoader, String bgImageURL, int bgFlag,Integer gTitleColor, String[] title, String[] url, String[] text,int pictureWidth,int pictureHeight)
		{
			context = ctx;
			imageData = url;
			titleData = title; 
			textData = text;
			strBgImage= bgImageURL;
			m_nBGFlag = bgFlag;
			m_nItemW = pictureWidth;
			m_nItemH = pictureHeight;
			imageLoader = iLoader;
			m_nGameTitleColor = gTitleColor;
		}
		
		public int getCount() { return imageData.length; }

		public Object getItem(int position) { return position; }

		public long getItemId(int position) { return position; }

		/**
		 * Together with getItemViewType returning the position, every row has its own type.
		 */
		public int getViewTypeCount() { return imageData.length; }
		
		/**
		 * An empty text wins even if the image is also empty, so such a row is image-only; a null
		 * entry throws when compareTo is called on it.
		 */
		public int customGetType(int position) 
		{
			int type = 0;
			
			if(textData[position].compareTo("") == 0)
				type = VIEW_TYPE_IMAGE_ONLY;
			else if(imageData[position].compareTo("") == 0)
				type = VIEW_TYPE_TEXT_ONLY;
			else
				type = VIEW_TYPE_IMAGE_TEXT;
			
			return type;
		}

		
		@Override
		public int getItemViewType(int position)
		{
			// Because each position is its own type, any non-null convertView was built for this
			// same position, which is why getView skips filling it again.
			return position;// it is always different
		}

		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			RelativeLayout vi = (RelativeLayout)convertView;

			// Children are built and filled only on first creation; a reused row is returned as it
			// is.
			if(convertView == null)
			{
				int type = customGetType(position);
				vi = new RelativeLayout(context);
				
				if(type == VIEW_TYPE_IMAGE_ONLY)
					vi.setGravity(Gravity.CENTER);
				else
					vi.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				
				// getting screen size
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);
				int height = metrics.heightPixels;
				int width = metrics.widthPixels;
				
				ImageView image = null;
				TextView title = null;
				TextView text = null;
				int nNextIndex = 0;
				if(type == VIEW_TYPE_IMAGE_ONLY ||
				   type == VIEW_TYPE_IMAGE_TEXT)
				{
					image = new ImageView(context);
					// Ids 1–3 are needed by the RelativeLayout rules below and only need to be
					// unique inside this row.
					image.setId(1);
					
					LayoutParams lImageLayoutParams;
					
					// An image-only row spans the screen width at one eighth of its height; beside
					// text, the image is one eighth of the screen height wide and fills the row
					// height.
					if(type == VIEW_TYPE_IMAGE_ONLY)
						lImageLayoutParams = new LayoutParams(width,height/8);
					else
						lImageLayoutParams = new LayoutParams(height/8,LayoutParams.MATCH_PARENT);
					
					lImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					image.setPadding(height/160,height/160,height/160,height/160);
					image.setLayoutParams(lImageLayoutParams);
					
	
					// Children are added as image, title, text, and the fill pass below depends on
					// that index order.
					vi.addView(image,nNextIndex); 
					nNextIndex++;
				}
				
				if(type == VIEW_TYPE_IMAGE_TEXT ||
				   type == VIEW_TYPE_TEXT_ONLY)
				{
					title = new TextView(context);
					title.setId(2);
					text = new TextView(context);
					text.setId(3);
					
					LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					// Text-only rows simply stack the text under the title; otherwise both sit
					// right of the image, with the text also under the title.
					if(type == VIEW_TYPE_TEXT_ONLY)
					{
						textLayoutParams.addRule(RelativeLayout.BELOW,title.getId());
						title.setLayoutParams(titleLayoutParams);
						text.setLayoutParams(textLayoutParams);
					}
					else
					{
						titleLayoutParams.addRule(RelativeLayout.RIGHT_OF,image.getId());
						textLayoutParams.addRule(RelativeLayout.RIGHT_OF,image.getId());
						textLayoutParams.addRule(RelativeLayout.BELOW,title.getId());
						textLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM);
					}
					
					title.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					
					title.setLayoutParams(titleLayoutParams);
					text.setLayoutParams(textLayoutParams);
		
					vi.addView(title,nNextIndex); 
					nNextIndex++;
		
					vi.addView(text,nNextIndex); 
					nNextIndex++;
				}
				
				// Walks the children in the same order they were added, skipping the image slot
				// when the row has none.
				int nCurrChild = 0;
				if(type == VIEW_TYPE_IMAGE_ONLY ||
					type == VIEW_TYPE_IMAGE_TEXT)
				{
					image = (ImageView)vi.getChildAt(nCurrChild); 
					imageLoader.DisplayImage(imageData[position], image);
					nCurrChild++;
				}
				if(type == VIEW_TYPE_IMAGE_TEXT ||
				   type == VIEW_TYPE_TEXT_ONLY)
				{
					title = (TextView)vi.getChildAt(nCurrChild);
					title.setText(titleData[position]);
					// Adding 0xff000000 sets full alpha on a color given without alpha bits, e.g.
					// 0x3366CC becomes 0xFF3366CC.
					title.setTextColor(m_nGameTitleColor.intValue()+0xff000000);
					title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD),Typeface.BOLD);
					
					nCurrChild++;
					text = (TextView)vi.getChildAt(nCurrChild);
					text.setText(textData[position]);
					text.setTextColor(0xFF000000);	// no transparency
	
					// The title is set 4 sp larger than the body text's default size; e.g. 21 px
					// at a scaledDensity of 1.5 is 14 sp, so the title gets 18 sp.
					float fSize = text.getTextSize();
					float fPixels = pixelsToSp(context,fSize);
					
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP,(fPixels +TITLE_TEXT_FONT_DIF));
				}
				
				// Runs for every newly built row, after its children are in place.
				imageLoader.DrawBackground(strBgImage,m_nBGFlag, vi,m_nItemW,m_nItemH);
				
			}
			
			return vi;
		}
		
		
		/**
		 * Converts a pixel size to sp by dividing by the display's scaledDensity.
		 */
		private static float pixelsToSp(Context context, Float px) {
	        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	        return px/scaledDensity;
		}
		
	}
