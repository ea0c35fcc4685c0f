/*
 * Loads four typefaces from the app's font assets into one table on first use and applies them by
 * index to text views or paints, adding subpixel text rendering. A single shared instance is
 * created on the first getInstance call. The table is filled on the first setFont call using that
 * call's context and reused afterwards. The overloads that look a view up by id do nothing when it
 * is absent.
 */
package com.velnemex.telestar.ui.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FontManager {

	/**
	 * Held in a static field and created on the first getInstance call.
	 */
	private static FontManager s_this = null;
		
	/**
	 * Indices into m_faceTable; only 0 to 3 are valid, and any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int FONT_HELVETICA_NEUE_REGULAR = 0;
	public static final int FONT_HELVETICA_NEUE_LIGHT = 1;
	public static final int FONT_HELVETICA_NEUE_MEDIUM = 2;
	public static final int FONT_HELVETICA_NEUE_BOLD = 3;
	
	
	
	private Typeface [] m_faceTable;
	
	private FontManager(){
	
	}
	
	public static final FontManager getInstance(){
		if(s_this == null){
			s_this = new FontManager();
		}
		return s_this;
	}
	
	/**
	 * style goes to TextView.setTypeface(Typeface, int), which can synthesize bold or italic when
	 * the face lacks it.
	 */
	public void setFont(TextView tv, int face, int style){
		initTable(tv.getContext());
		tv.setTypeface(m_faceTable[face], style);
		tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	public void setFont(TextView tv, int face){
		initTable(tv.getContext());
		tv.setTypeface(m_faceTable[face]);
		tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	public void setFont(Activity activity, int id, int face, int style){		
		View v = activity.findViewById(id);
		if (v != null) {
			if (v instanceof TextView)
				setFont((TextView)v, face, style);			
			else if (v instanceof Button)
				setFont((Button)v, face, style );
		}
	}
	
	public void setFont(Activity activity, int id, int face){		
		View v = activity.findViewById(id);
		if (v != null) {
			if (v instanceof TextView)
				setFont((TextView)v, face);			
			else if (v instanceof Button)
				setFont((Button)v, face );
		}
	}
	
	public void setFont(ViewGroup vg, int id, int face, int style){		
		View v = vg.findViewById(id);
		if (v != null) {
			if (v instanceof TextView)
				setFont((TextView)v, face, style);			
			else if (v instanceof Button)
				setFont((Button)v, face, style );
		}
	}
	
	public void setFont(ViewGroup vg, int id, int face){		
		View v = vg.findViewById(id);
		if (v != null) {
			if (v instanceof TextView)
				setFont((TextView)v, face);			
			else if (v instanceof Button)
				setFont((Button)v, face );
		}
	}
	
	/**
	 * Variant for a Paint used in custom drawing; the context is needed only to fill the table.
	 */
	public void setFont(Context c, Paint p, int face){
		initTable(c);
		p.setTypeface(m_faceTable[face]);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
		
	/**
	 * Filled once from the first caller's assets; each path must name a file under the assets
	 * fonts folder, or createFromAsset throws.
	 */
	private void initTable(Context context){
		if(m_faceTable == null){
			m_faceTable = new Typeface[4];
			m_faceTable[FONT_HELVETICA_NEUE_REGULAR] = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Roman.otf");
			m_faceTable[FONT_HELVETICA_NEUE_LIGHT] = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Lt.otf");
			m_faceTable[FONT_HELVETICA_NEUE_MEDIUM] = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");
			m_faceTable[FONT_HELVETICA_NEUE_BOLD] = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf");
		}
	}

}
