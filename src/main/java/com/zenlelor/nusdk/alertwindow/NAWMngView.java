/*
 * Builds a framed popup panel from a header image, a close button and a scrolling list whose rows
 * come from `NAWMngItemsView`. Eight border bitmaps loaded from assets draw the frame. The
 * constructor caches every image through one shared `MNGImageLoader` and sizes the list rows as a
 * percentage of the screen. It then adds the content views first and the frame views after them.
 * The most recently constructed instance is kept in a static field, which `imageLoaded` and the
 * close button's draw code use to size the button from the header's measured height. Tapping a row
 * opens that entry's info string according to its market type id, and `getTiledBitmap` makes
 * repeated-bitmap drawables for a tiling flag.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.util.log.UtilLog;

import java.io.IOException;
import java.io.InputStream;

public class NAWMngView extends RelativeLayout
{
	private ImageView headerView = null;
	private Context context;
	
	private ListView m_pMNGlist = null;
	
	private NAWMngItemsView m_pMNGListadapter = null;
	public MNGImageLoader imageLoader = null;

	private int m_nListW;
	private int m_nListH;

	private String m_strHeaderImage = null;
	private String m_strBgImage = null;
	private int m_nBGFlag;
	
	
	/**
	 * Most recently constructed panel; the static imageLoaded and the close button's onDraw read
	 * its header through this.
	 */
	private static NAWMngView m_pThis = null;

	/**
	 * Pixel margins: content is inset by BORDER_WIDTH, while edge strips leave BORDER_CORNER_WIDTH
	 * at each end for the corner images.
	 */
	private static int BORDER_WIDTH = 3;
	private static int BORDER_CORNER_WIDTH = 16;

	/**
	 * Flags understood by getTiledBitmap; any other value falls to the untiled default.
	 */
	private static final int TILE_Y = 0; // repeat vertically
	private static final int TILE_X = 1; // repeat horizontally
	private static final int TILE_XY = 2; // repeat both ways
	private static final int TILE_NONE = 3;

	private Bitmap border_up = null;
	private Bitmap border_down = null;
	private Bitmap border_left = null;
	private Bitmap border_right = null;
	private Bitmap border_corner_lUp = null;
	private Bitmap border_corner_lDown = null;
	private Bitmap border_corner_rUp = null;
	private Bitmap border_corner_rDown = null;
	
	private Integer gameTitleColor;
	/**
	 * Parallel per-item arrays: typeData selects how infoData is opened on a tap, and the other
	 * three feed the row adapter.
	 */
	private Integer typeData[];
	private String titleData[];
	private String imageData[];
	private String textData[];
	private String infoData[];
	
	private MNGButton m_pCloseButton = null;
	
	Drawable normal = null;
	
	/**
	 * Context must be an Activity, since it is cast to one to read the display size.
	 */
	public NAWMngView(Context ctx, String hImage, String bgImage, Integer gTitleColor, Integer[] type, String[] title, String[] url, String[] text, String[] info, int bgFlag, float w, float h)
	{
		super(ctx);
		m_pThis = this;
		
		m_strHeaderImage = hImage;
		context = ctx;
		gameTitleColor = gTitleColor;
		typeData = type;
		titleData = title;
		imageData = url;
		textData = text;
		infoData = info;
		imageLoader = new MNGImageLoader(context);
		m_strBgImage = bgImage;
		m_nBGFlag = bgFlag;
		
		// w and h are percentages of the screen; e.g. w = 80 on a 1080 px wide screen gives 864
		// px.
		float fWidthPercentage = (w/ 100);
		float fHeightPercentage = (h/ 100);
		
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int imageW = (int)(metrics.widthPixels * fWidthPercentage);
		int imageH = (int)(metrics.heightPixels * fHeightPercentage);
		
		m_nListW = imageW;
		m_nListH = imageH;
		
		// Header, background and every item image are queued in the loader before any view asks
		// for them.
		imageLoader.CacheImage(m_strHeaderImage);
		imageLoader.CacheImage(m_strBgImage);
		for (int i=0; i< imageData.length; i++)
		{
			imageLoader.CacheImage(imageData[i]);
		}

		m_pCloseButton = new MNGButton(context,"mng_close_off","mng_close_on");
		m_pCloseButton.setId(2);
		// The tag carries the same value as the id.
		m_pCloseButton.setTag(Integer.valueOf(2));
		m_pCloseButton.setOnClickListener(new MNGButtonListener());
		
		headerView = new ImageView(context);
		headerView.setScaleType(ImageView.ScaleType.FIT_XY);
		headerView.setId(1);
		
		m_pThis.addView(headerView);
		m_pThis.addView(m_pCloseButton);
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lay.setMargins(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH,0);
		headerView.setLayoutParams(lay);
		
		imageLoader.DisplayImage(m_strHeaderImage, headerView);
		
// this is where the list of games should come
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Places the list under the header by the header's id 1.
		p.addRule(RelativeLayout.BELOW, headerView.getId());
		p.setMargins(BORDER_WIDTH, 0, BORDER_WIDTH, BORDER_WIDTH);
		
		m_pMNGlist = new ListView(context);
		
		m_pMNGlist.setScrollbarFadingEnabled(false);
		m_pMNGlist.setLayoutParams(p);
		m_pMNGlist.setId(3); // list id
	
		m_pMNGListadapter = new NAWMngItemsView(context,imageLoader, m_strBgImage, m_nBGFlag, gameTitleColor,titleData,imageData,textData,m_nListW, m_nListH);
		m_pMNGlist.setDividerHeight(5);
		m_pMNGlist.setScrollingCacheEnabled(false);
		m_pMNGlist.setVerticalFadingEdgeEnabled(false);
		m_pMNGlist.setFocusable(false);
		
		// transparent cache color hint
		m_pMNGlist.setCacheColorHint(Color.TRANSPARENT);
		// The adapter gets the same loader instance, so rows reuse images cached above.
		m_pMNGlist.setAdapter(m_pMNGListadapter);
		
		m_pThis.addView(m_pMNGlist);

        m_pMNGlist.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				mngItemClicked(position);
			}
		});		

		// Assets load one after another, so a failure partway leaves that bitmap and all later
		// ones null; the exception is swallowed and those frame pieces draw nothing.
		try
		{
	        Drawable dUp;
	        Drawable dDown;
	        Drawable dLeft;
	        Drawable dRight;
	        Drawable dCorner_lUp;
	        Drawable dCorner_lDown;
	        Drawable dCorner_rUp;
	        Drawable dCorner_rDown;
	        
	        InputStream is;
	        
	        is = context.getAssets().open("mng_up.png");
			dUp = Drawable.createFromStream(is, null);
			border_up = ((BitmapDrawable)dUp).getBitmap();
			
			is = context.getAssets().open("mng_down.png");
			dDown = Drawable.createFromStream(is, null);
			border_down = ((BitmapDrawable)dDown).getBitmap();
			
			is = context.getAssets().open("mng_left.png");
			dLeft = Drawable.createFromStream(is, null);
			border_left = ((BitmapDrawable)dLeft).getBitmap();
			
			is = context.getAssets().open("mng_right.png");
			dRight = Drawable.createFromStream(is, null);
			border_right = ((BitmapDrawable)dRight).getBitmap();
			
			is = context.getAssets().open("mng_left_up_corner.png");
			dCorner_lUp = Drawable.createFromStream(is, null);
			border_corner_lUp = ((BitmapDrawable)dCorner_lUp).getBitmap();
			
			is = context.getAssets().open("mng_left_down_corner.png");
			dCorner_lDown = Drawable.createFromStream(is, null);
			border_corner_lDown = ((BitmapDrawable)dCorner_lDown).getBitmap();
			
			is = context.getAssets().open("mng_right_up_corner.png");
			dCorner_rUp = Drawable.createFromStream(is, null);
			border_corner_rUp = ((BitmapDrawable)dCorner_rUp).getBitmap();
			
			is = context.getAssets().open("mng_right_down_corner.png");
			dCorner_rDown = Drawable.createFromStream(is, null);
			border_corner_rDown = ((BitmapDrawable)dCorner_rDown).getBitmap();
		}
		catch (Exception e) 
		{
		}

		// Frame views are added after the header, button and list, so RelativeLayout draws them on
		// top of the content.
		ImageView bUp = new ImageView(context);

		bUp.setImageBitmap(border_up);
		bUp.setScaleType(ImageView.ScaleType.FIT_XY);
		
		RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		borderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Edge strips stop BORDER_CORNER_WIDTH short of each end, leaving room for the corner
		// images.
		borderParams.setMargins(BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH, 0);
		bUp.setLayoutParams(borderParams);
		
		m_pThis.addView(bUp);
		
		ImageView bDown = new ImageView(context);
		bDown.setImageBitmap(border_down);
		bDown.setScaleType(ImageView.ScaleType.FIT_XY);
		
		RelativeLayout.LayoutParams borderParams1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		borderParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		borderParams1.setMargins(BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH, 0);
		bDown.setLayoutParams(borderParams1);
		
		m_pThis.addView(bDown);
		
		ImageView bLeft = new ImageView(context);
		bLeft.setImageBitmap(border_left);
		bLeft.setScaleType(ImageView.ScaleType.FIT_XY);
		
		RelativeLayout.LayoutParams borderParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		borderParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		borderParams2.setMargins(0,BORDER_CORNER_WIDTH, 0,BORDER_CORNER_WIDTH);
		bLeft.setLayoutParams(borderParams2);
		
		m_pThis.addView(bLeft);
		
		ImageView bRight = new ImageView(context);
		bRight.setImageBitmap(border_right);
		bRight.setScaleType(ImageView.ScaleType.FIT_XY);
		
		RelativeLayout.LayoutParams borderParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		borderParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		borderParams3.setMargins(0,BORDER_CORNER_WIDTH, 0,BORDER_CORNER_WIDTH);
		bRight.setLayoutParams(borderParams3);
		
		m_pThis.addView(bRight);
		
		ImageView bLUp = new ImageView(context);
		
		RelativeLayout.LayoutParams borderParams4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		borderParams4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		borderParams4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bLUp.setLayoutParams(borderParams4);
		// Corners keep their natural size and are pinned to one corner of the panel each.
		bLUp.setScaleType(ScaleType.CENTER);
		
		bLUp.setImageBitmap(border_corner_lUp);
		
		m_pThis.addView(bLUp);
		
		ImageView bLDown = new ImageView(context);
		
		bLDown.setScaleType(ScaleType.CENTER);
		
		m_pThis.addView(bLDown);
		
		RelativeLayout.LayoutParams borderParams5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		borderParams5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		borderParams5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bLDown.setLayoutParams(borderParams5);
		
		bLDown.setImageBitmap(border_corner_lDown);
		
		ImageView bRUp = new ImageView(context);
		
		bRUp.setScaleType(ScaleType.CENTER);
		
		m_pThis.addView(bRUp);
		
		RelativeLayout.LayoutParams borderParams6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		borderParams6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		borderParams6.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bRUp.setLayoutParams(borderParams6);
		
		bRUp.setImageBitmap(border_corner_rUp);
		
		ImageView bRDown = new ImageView(context);
		
		bRDown.setScaleType(ScaleType.CENTER);
		
		m_pThis.addView(bRDown);
		
		RelativeLayout.LayoutParams borderParams7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		borderParams7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		borderParams7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bRDown.setLayoutParams(borderParams7);
		bRDown.setImageBitmap(border_corner_rDown);
		
	}
	
	
	/**
	 * Recomputes the header and list layout from scratch, marks the close button for resizing on
	 * its next draw, and installs a new adapter. The new adapter makes the list build its rows
	 * again, reading the current screen metrics.
	 */
	public void resetDim()
	{
		ImageView header = headerView;
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lay.setMargins(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH,0);
		header.setLayoutParams(lay);
		
		m_pCloseButton.paramsSet = false;

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.BELOW, header.getId());
		p.setMargins(BORDER_WIDTH, 0, BORDER_WIDTH, BORDER_WIDTH);
		
		m_pMNGlist.setLayoutParams(p);
		
		m_pMNGListadapter = null;
		m_pMNGListadapter = new NAWMngItemsView(context,imageLoader, m_strBgImage, m_nBGFlag, gameTitleColor,titleData,imageData,textData,m_nListW, m_nListH);
		m_pMNGlist.setAdapter(m_pMNGListadapter);

	}
	
	// for close button, when needed
	public static void imageLoaded(ImageView image)
	{
		if(image == m_pThis.headerView)
			m_pThis.m_pCloseButton.paramsSet = false;
		
	}
	
	/**
	 * Close button whose size follows the header: it starts at 1x1 and is resized only after
	 * paramsSet is cleared by resetDim or imageLoaded.
	 */
	private static class MNGButton extends Button
	{
		Drawable pressed = null;
		Drawable normal = null;
		RelativeLayout.LayoutParams lp = null;
		boolean paramsSet = true;
		
		/**
		 * Empty or null asset names fall back to fixed default asset names; ".png" is appended to
		 * given names.
		 */
		public MNGButton(Context context_,String closeUp,String closeDown) 
		{
			super(context_);

			lp = new RelativeLayout.LayoutParams(20, 20);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			try
			{
				if(closeDown != null && closeDown.length() > 0)
				{
					pressed = Drawable.createFromStream(context_.getAssets().open(closeDown+".png"), null);
				}
				else
				{
					pressed = Drawable.createFromStream(context_.getAssets().open("NUSDK_close_down.png"), null);
				}

				if(closeUp != null && closeUp.length() > 0)
				{
					normal = Drawable.createFromStream(context_.getAssets().open(closeUp+".png"), null);
				}
				else
				{
					normal = Drawable.createFromStream(context_.getAssets().open("NUSDK_close_normal.png"), null);
				}
			} 
			catch (IOException e) 
			{
				pressed = null;
				normal = null;
				e.printStackTrace();
			}
				
			if(pressed != null && normal != null)
			{
				setBackgroundDrawable(normal);
			}
			else
			{
				setBackgroundDrawable(null);
			}
			
			lp.width = 1;
			lp.height = 1;
			setLayoutParams(lp);
			
		}
		
			/**
			 * Draw-time resizing: the button becomes three quarters of the header height on each
			 * side, e.g. a 120 px header gives a 90x90 button. The flag is set first, so the new
			 * layout pass does not resize it again. The background is then swapped by pressed
			 * state.
			 */
			@Override
			public void onDraw(Canvas canvas) 
			{
				super.onDraw(canvas);
				
				if(paramsSet == false)
				{
					paramsSet = true;
					
					int h = m_pThis.headerView.getHeight();
					int w = m_pThis.getWidth();
					int h_ = m_pThis.getHeight();
					
					lp.width = (h*3)/4;
					lp.height = (h*3)/4;

					setLayoutParams(lp);
				}
				
				if (pressed != null && normal != null)
				{
					if (isPressed()) 
					{
						this.setBackgroundDrawable(pressed);
					} 
					else 
					{
						this.setBackgroundDrawable(normal);
					}
				}
			}
	}

	/**
	 * Any tap on the close button asks AlertWindow to hide the panel.
	 */
	private static class MNGButtonListener implements OnClickListener
	{
		
		@Override
		public void onClick(View view) 
		{
			AlertWindow.hideMngView();
		}
		
	}
	
	/**
	 * The first three market ids treat the info string as a URI for ACTION_VIEW, and a missing
	 * handler is only logged. The fourth id sends the info string as an extra on a custom action,
	 * and any exception is logged. Other ids do nothing.
	 */
	private void mngItemClicked(int position)
	{
		if(typeData[position] == Config.eMarket.Google.getId() ||
				typeData[position] == Config.eMarket.Amazon.getId() ||
				typeData[position] == Config.eMarket.Tmobile.getId())
		{
			Intent i= new Intent(Intent.ACTION_VIEW, Uri.parse(infoData[position]));
			try
			{
				context.startActivity(i);
			}
			catch(ActivityNotFoundException e)
			{
				UtilLog.i("NAW_DEBUG", "MNG LIST - No app opens " + infoData[position]);
			}
		}
		else if (typeData[position] == Config.eMarket.Nook.getId())
		{
			try
			{
				Intent i = new Intent();
				i.setAction("com.bn.sdk.shop.details");
				i.putExtra("product_details_ean", infoData[position]);
				context.startActivity(i);
			}
			catch(Exception ee)
			{
				UtilLog.i("NAW_DEBUG", "MNG LIST - This phone is not a nook, install on proper phone or change mng list from NU-SDK Servers.");
			}
		}
	}
	
	/**
	 * Returns a drawable for bmp by flag. TILE_X and TILE_Y render a new bitmap that repeats bmp
	 * along one axis to w or h, keeping the other axis at its intrinsic size. TILE_XY repeats both
	 * ways, filling whatever bounds it is later given. Any other flag returns bmp untiled.
	 */
	public static BitmapDrawable getTiledBitmap(Bitmap bmp, int flag,int w,int h) 
	{
	    BitmapDrawable bmpDraw;

	    Rect bounds;
	    BitmapDrawable helperDrawable;
	    switch (flag) 
	    {
	    case TILE_X:
	        helperDrawable = new BitmapDrawable(bmp);
	       
	        int intrinsicHeight = helperDrawable.getIntrinsicHeight();
	        // For example, a 10x40 bitmap with w = 300 renders 30 copies side by side into a
	        // 300x40 bitmap; w must be positive for createBitmap.
	        bounds = new Rect(0, 0, w, intrinsicHeight);
	        helperDrawable.setTileModeX(Shader.TileMode.REPEAT);
	        helperDrawable.setBounds(bounds);

	        Bitmap result = Bitmap.createBitmap(bounds.width(), bounds.height(), helperDrawable.getBitmap().getConfig());
	        Canvas c = new Canvas(result);
	        helperDrawable.draw(c);

	        bmpDraw = new BitmapDrawable(result);
	        return bmpDraw;
	        
	    case TILE_Y:
	    	
	        helperDrawable = new BitmapDrawable(bmp);
	       
	        int intrinsicWidth = helperDrawable.getIntrinsicWidth();
	        // Same as TILE_X, but vertical: the intrinsic width is kept and the bitmap repeats
	        // down to h, which must be positive.
	        bounds = new Rect(0, 0, intrinsicWidth, h);
	        helperDrawable.setTileModeY(Shader.TileMode.REPEAT);
	        helperDrawable.setBounds(bounds);

	        Bitmap resultY = Bitmap.createBitmap(bounds.width(), bounds.height(), helperDrawable.getBitmap().getConfig());
	        Canvas cY = new Canvas(resultY);
	        helperDrawable.draw(cY);

	        bmpDraw = new BitmapDrawable(resultY);
	        return bmpDraw;
	        
	    case TILE_XY:
	    	bmpDraw = new BitmapDrawable(bmp);
	    	bmpDraw.setTileModeX(Shader.TileMode.REPEAT);
	    	bmpDraw.setTileModeY(Shader.TileMode.REPEAT);
	    	return bmpDraw;
	        
	    default:
	    	bmpDraw = new BitmapDrawable(bmp);
	    	return bmpDraw;
	    }	
	}
	/**
	 * Clears only the loader's in-memory cache.
	 */
	public void clearCache()
	{
		imageLoader.clearMemoryCache();
	}
	
}
