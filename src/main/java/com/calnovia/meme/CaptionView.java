/*
 * A view that shows a picture scaled to fit inside itself, with two EditText caption fields laid
 * over it, and renders the captioned result off-screen at the picture's own resolution. The
 * constructor registers a global-layout listener. On the first pass with a nonzero width, that
 * listener picks a working bitmap size, computes scale, and positions this view and the caption
 * fields. The caller hands in the fields through setupEditText, the slider through setSlider, and
 * the mode through setModeAndText; these must arrive before that first pass, because the listener
 * reads mode and the fields. getImage then redraws the captions at bitmap scale, either over the
 * picture (mode 0) or alone on a dark card.
 */
package com.calnovia.meme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class CaptionView extends View {

	EditText topText;
	EditText bottomText;
	Bitmap bitmap;
	int mode;
	SeekBar slider;

    /**
     * Area bounds in square pixels for the working canvas when no bitmap is set.
     */
    int maxArea = 1000000;
    int minArea = 150000;
    private float density = 1;
    private View rootView;
    public boolean keyboardOpen = false;
	/**
	 * On-screen pixels per bitmap pixel. onDraw multiplies by it and buildLayout divides text size
	 * by it.
	 */
	float scale = 1;
	int viewWidth = 0;
	int viewHeight = 0;
	int bitmapWidth = 0;
	int bitmapHeight = 0;
	
	public CaptionView (Context context) {
		super (context);
		init();
	}
	
	public CaptionView (Context context, AttributeSet attrs) {
		super (context, attrs);
		init();
	}

    /**
     * Sets the top margin to the scaled image height minus the text height, so the bottom field's
     * last line sits on the image's bottom edge. For example, bitmapHeight 1000, scale 0.5 and
     * text 120 px tall give a margin of 380. It does nothing until the EditText has a Layout.
     */
    private void layoutBottomText () {
        Log.i("***SET FRAME", "TXT2");
        Layout l = bottomText.getLayout();
        if (l != null) {
            int w = (int) (bitmapWidth * scale);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (bitmapWidth * scale), RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins((viewWidth - w) / 2, (int) (bitmapHeight * scale) - l.getHeight(), 0, 0);
            bottomText.setLayoutParams(lp);
        }
    }
	
	/**
	 * Text size is divided by scale so the caption keeps its on-screen proportion when drawn on
	 * the full-size bitmap; 60 px on screen at scale 0.5 becomes 120 px.
	 */
	StaticLayout buildLayout (EditText et, int mode) {
		StaticLayout mTextLayout = null;
		TextPaint p = new TextPaint();
		CharSequence text = et.getText();
		String str = text.toString();
		float shadow = (float) Math.ceil(Utils.dpToPx(getContext(), 1));
		
		p.setColor(0xffffffff); 
		p.setAntiAlias(true);	    
		p.setShadowLayer(shadow, shadow, shadow, 0xff000000);  
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(et.getTextSize() / scale);

		// For non-empty text in mode 1, the width is the widest line plus 20 px, capped at
		// bitmapWidth, so the card hugs the text. Lines measuring 180 and 240 give 260. In every
		// other case the layout spans the full bitmap width.
		if (str.length() > 0 &&
				  mode == 1) {
			String tempText = str;
			String lines[] = tempText.split("\n");
			float minWidth = 0;
			for (String line : lines) {
				float len = p.measureText(line);
				if (len > minWidth) minWidth = len;
			}
			minWidth += 20;
			
			int w = (int) (minWidth > bitmapWidth ? bitmapWidth : minWidth);
			mTextLayout = new StaticLayout(str, p, w, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		}
		else {
			mTextLayout = new StaticLayout(str, p, bitmapWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		}
		
		return mTextLayout;
	}
	
	public void init () {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
		Log.i("***INIT", "INIT");

        density = Utils.dpToPx(getContext(), 1);
        rootView = getRootView();
        // keyboardOpen is recomputed on every layout pass, but the sizing block runs only while
        // viewWidth is still 0, so it repeats until the view reports a nonzero width.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // This is the screen height hidden below the visible frame, in pixels; dividing by
                // density turns it into dp.
                float heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

                keyboardOpen = heightDiff/density > 200; // if more than 200 dp, it's probably a keyboard...

                if (viewWidth == 0) {
					viewWidth = getWidth();
					viewHeight = getHeight();

					if (bitmap != null) {
                        bitmapWidth = bitmap.getWidth();
                        bitmapHeight = bitmap.getHeight();
						Log.i("***SET BMP", "W:" + bitmapWidth + "  h:" + bitmapHeight);
					}
					else {
                        // With no bitmap, the view size is scaled uniformly into the minArea to
                        // maxArea range, keeping the aspect ratio. For example, 1080x1920 is
                        // 2,073,600, so s is about 0.694 and the result is roughly 750x1333.
                        bitmapWidth = viewWidth;
                        bitmapHeight = viewHeight;
                        float area = bitmapWidth * bitmapHeight;
                        float s;
                        if (area > maxArea) {
                            s = (float) Math.sqrt(maxArea / area);
                            bitmapWidth *= s;
                            bitmapHeight *= s;
                        }
                        else if (area < minArea) {
                            s = (float) Math.sqrt(minArea / area);
                            bitmapWidth *= s;
                            bitmapHeight *= s;
                        }
						Log.i("***SET EMPTY", "W:" + bitmapWidth + "  h:" + bitmapHeight);
					}
					
					// Fit-inside scale: it is width-based unless the scaled height would overflow.
					// With a 1080x1600 view and a 1000x2000 bitmap, 1.08 gives 2160, which is over
					// 1600, so scale becomes 0.8.
					scale = (float) viewWidth / (float) bitmapWidth;
					if ((float) bitmapHeight * scale > viewHeight) {
                        scale = (float) viewHeight / (float) bitmapHeight;		
					}
					int scaledWidth = (int) (bitmapWidth * scale);
			    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (scaledWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    	// A left margin of half the leftover width centres the view; the params type
			    	// requires a RelativeLayout parent.
			    	lp.setMargins((viewWidth - scaledWidth) / 2, 0, 0, 0);
					setLayoutParams(lp);
					
					// Mode 1 stops here, leaving both fields' params untouched and adding no
					// watcher.
					if (mode == 1) {
                        // only top text for meme
                        return;
                    }

                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams (scaledWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp2.setMargins((viewWidth - scaledWidth) / 2, 0, 0, 0);
                    topText.setLayoutParams(lp2);

                    // put bottom text after top text has moved
                    layoutBottomText();
                    // Each edit can change the line count and therefore the text height, so the
                    // bottom field is re-pinned after every change.
                    bottomText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            layoutBottomText();
                        }
                    });
                }
			}
		});
	}
		
	/**
	 * Mode must be set before the first layout pass to affect sizing there.
	 */
	public void setModeAndText (int m, String text) {
		mode = m;
		
		if (text != null) {
			topText.setText(text);
		}
		if (mode == 1) {
			// no bottom text for meme
			bottomText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * toggleSoftInput flips the current keyboard state, so on only decides whether this view takes
	 * focus. Callers avoid a stray open by checking keyboardOpen first. Exceptions are printed and
	 * ignored.
	 */
	public void toggleKeyboard (boolean on) {
		try {
			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (on) {
				this.requestFocus();
				Log.i("***INPUT", "OPEN");
			}
			else {
				Log.i("***INPUT", "CLOSE");
			}
			mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * pos 1 stores the field as top and pos 2 as bottom; any other value only styles it.
	 */
	void setupEditText (EditText et, int pos) {
		switch (pos) {
		case 1:
			topText = et;
			break;
		case 2:
			bottomText = et;
			break;
		}
		et.setBackgroundColor(0x22ff0000);	
		TextPaint p = et.getPaint();
		float shadow = Utils.dpToPx(getContext(), 1);
		p.setColor(0xffffffff);  
		p.setAntiAlias(true);	    
		p.setShadowLayer(shadow, shadow, shadow, 0xff000000);  
		p.setTypeface(Typeface.DEFAULT_BOLD);
		// This size is in sp, which the focus listener below converts back using scaledDensity.
		et.setTextSize(30);
		et.setPadding(0, 0, 0, 0);

		// so when user focuses either text, the slider will be at the correct text size
		et.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					EditText et = (EditText) v;
					int size = (int) (et.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
					// Progress is sp minus 10, the inverse of setSlider's offset; 30 sp gives 20.
					slider.setProgress(size - 10);
				}
			}
		});
	}
	
	/**
	 * Closes the keyboard if open, then renders into a new bitmap.
	 */
	Bitmap getImage () {

        if (keyboardOpen) {
            toggleKeyboard(false);
        }

        Bitmap bmp = null;
		
		// Mode 0 draws the picture at the origin, the top caption at y 0, and the bottom caption
		// shifted down. Any other mode builds only the top text, in mode 1 style.
		if (mode == 0) {
			
			bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas (bmp);
	
			if (bitmap != null) {
				cv.drawBitmap(bitmap, 0, 0, null);
			}
			
			StaticLayout mTextLayout = null;
			mTextLayout = buildLayout(topText, mode);
			if (mTextLayout != null) {
				mTextLayout.draw(cv);
			}
			mTextLayout = buildLayout(bottomText, mode);
			if (mTextLayout != null) {
				// This bottom-aligns the caption: with bitmapHeight 1000 and a 150 px layout, it
				// is drawn from y 850.
				cv.translate(0,  bitmapHeight - mTextLayout.getHeight());
				mTextLayout.draw(cv); 
			}
		}	
		else {		
			// The card is at least 250x250, with the text centred by half of each shortfall. A
			// 180x90 layout gives dx 35 and dy 80.
			int minSize = 250;
			int dx = 0;
			int dy = 0;
			int w, h;
			StaticLayout mTextLayout = buildLayout(topText, 1);
			if (mTextLayout != null) {
				w = mTextLayout.getWidth();
				if (w < minSize) {
					dx = (minSize - w) / 2;
					w = minSize;
				}
				h = mTextLayout.getHeight();
				if (h < minSize) {
					dy = (minSize - h) / 2;
					h = minSize;
				}

				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas cv = new Canvas(bmp);
				cv.drawColor(0xff333333);
				cv.translate(dx, dy);
				mTextLayout.draw(cv);
			}
		}
		return bmp;
	}	
	
    @Override
    protected void onDraw(Canvas canvas) {
          super.onDraw(canvas);

          // Only the picture is drawn here, under the scale, so it lands fitted in the view; the
          // captions are the EditText views themselves.
          canvas.drawColor(0xff000000);

          canvas.scale(scale, scale);
          
          if (bitmap != null) {
        	  canvas.drawBitmap(bitmap, 0, 0, null);
          }
    }
    
    /**
     * It consumes ACTION_DOWN only while the keyboard is open, closing it; every other case
     * returns false.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event) {
		super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (keyboardOpen) {
				toggleKeyboard(false);
				return true;
			}
		}
		return false;
	}
    
    public void setBitmap (Bitmap bmp) {
		bitmap = bmp;
    }
    
	public void setSlider (SeekBar s) {
		slider = s;
		slider.setMax(50); // range 10 - 60
		slider.setProgressDrawable(new ArrowDrawable(getContext()));
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				// Only user drags resize text, applied to whichever field the input method is
				// serving. The bottom field is re-pinned after a 1 ms post so its Layout reflects
				// the new size.
				int size = value + 10;
				if (fromUser) {	
					
					if (keyboardOpen) {
						toggleKeyboard(false);
					}
					
					InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mgr.isActive(topText)) {
						topText.setTextSize(size);
					}
					if (mgr.isActive(bottomText)) {
						bottomText.setTextSize(size);
                        bottomText.postDelayed(new Runnable() {
                            @Override
                            public void run () {
                                layoutBottomText();
                            }
                        }, 1);
					}
				}
			}
		});
	}
}
