/*
 * Draws a title bar by itself: a grey-to-black gradient, an optional left button, the title text,
 * and right buttons placed leftwards from the right edge. Each button is a Drawable or a String
 * label. draw also does layout: it works out each button's width and stores it in
 * rightButtonWidths, and onTouchEvent walks those widths to turn a tap position into a button
 * index. Widths stay 0 until a draw has run. The listener gets the button's position in
 * rightButtons, or -1 for the left button. Content descriptions are rebuilt on each draw, and
 * sizes scale with density from a 160 dpi base.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;

public class ActionBar extends View {
    private String text;
    private boolean leftJustifyText = true;
    private int textColor;
    
    /**
     * Holds a Drawable or a String; any other object is given width 0 when drawn.
     */
    private Object leftButton;
    /**
     * Set in draw; onTouchEvent uses it for left-button hits and the title uses it as a left
     * offset.
     */
    private int leftButtonWidth;
    private int height;
    private int paddingThickness;
    private int textSize;
    private ActionBarOnItemPressedListener onItemPressedListener;

    /**
     * These three lists are indexed by button position. Every add keeps rightButtonWidths the same
     * length as rightButtons, while rightButtonDescriptions may be shorter or hold nulls.
     */
    private ArrayList<Object> rightButtons;
    private ArrayList<String> rightButtonDescriptions;
    private ArrayList<Integer> rightButtonWidths;
    
    ContentDescriptionManager contentDescriptionManager;
    
    public ActionBar(Context context) {
        super(context);
        
        contentDescriptionManager = new ContentDescriptionManager(context, this);
        initActionBar();
    }
    
    /**
     * Styled attributes are read by position. Index 0 is the text colour, defaulting to -1, which
     * is opaque white. Index 1 is the title. Indexes 3 or 6 give the first right button as a
     * drawable or a string, index 4 a second drawable, and indexes 2 or 5 the left button. The
     * title is localized only when SyncEngine.abbreviation is non-empty.
     */
    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initActionBar();
        
        contentDescriptionManager = new ContentDescriptionManager(context, this);
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
        
        setTextColor(attributes.getColor(0, -1));
        if(SyncEngine.abbreviation(context) != null && SyncEngine.abbreviation(context).length() > 0 && attributes.getString(1) != null)
            text = SyncEngine.localizeString(context, attributes.getString(1));
        else
        	text = attributes.getString(1);
        
        // This first button is added straight to the lists with width 0 and no description.
        Drawable rightButtonA = attributes.getDrawable(3);
        if(rightButtonA != null) {
        	rightButtons.add(rightButtonA);
            rightButtonWidths.add(0);
        } else {
        	String rightButtonStr = attributes.getString(6);
        	if(rightButtonStr != null) {
        		rightButtons.add(rightButtonStr);
                rightButtonWidths.add(0);
        	}
        }
        
        rightButtonA = attributes.getDrawable(4);
        if (rightButtonA != null) addRightButton(rightButtonA);

        leftButton = attributes.getDrawable(2);
        if (leftButton == null) {
        	String leftButtonStr = attributes.getString(5);
        	if(leftButtonStr != null)
        		leftButton = leftButtonStr;
        }
    }
    
    public void setOnItemPressedListener(ActionBarOnItemPressedListener listener) {
        onItemPressedListener = listener;
    }
    
    public interface ActionBarOnItemPressedListener {
        public void onItemPressed(ActionBar v, int item);
    }
    
    /**
     * The lists are made here, before any constructor adds buttons. The shader factory rebuilds
     * the vertical gradient for each new size.
     */
    private void initActionBar() {
        rightButtons = new ArrayList<Object>();
        rightButtonWidths = new ArrayList<Integer>();
        rightButtonDescriptions = new ArrayList<String>();
        
        PaintDrawable pd = new PaintDrawable();
        pd.setShape(new RectShape());
        pd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, height, Color.argb(0xFF,0x50,0x50,0x50), Color.BLACK, Shader.TileMode.MIRROR);
            }
        });
        setBackgroundDrawable(pd);
        
        // Example: at 320 dpi the scale is 2.0, so height is 96 px, padding is 16 px and textSize
        // is 24 px.
        double scale = getContext().getResources().getDisplayMetrics().densityDpi / 160.0;
        
        height = (int) (48 * scale);
        paddingThickness = (int) (8 * scale);
        textSize = (int) (12 * scale);
        
        setFocusable(true);
    }
    
    /**
     * Layout happens here, not in onLayout: each draw refreshes leftButtonWidth and
     * rightButtonWidths, which touch handling relies on.
     */
    @Override
    public void draw(Canvas canvas) {
        // First, draw the superclass
        super.draw(canvas);
        
        // paint for lines
        Paint lineColor = new Paint();
        // Same grey as the top of the background gradient.
        lineColor.setColor(Color.argb(0xFF,0x50,0x50,0x50));
        
        // Then draw the bounding line
        canvas.drawLine(0,getHeight()-1,getWidth(),getHeight()-1, lineColor);
        
        // get our default paint setup ready
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(textColor);
        
        // used to get text boundaries to align text to center
        Rect textBounds = new Rect();
        
        // current positioning variable
        int x = 0;
        
        // Descriptions are rebuilt from scratch each draw, with the title first.
        contentDescriptionManager.clear();
        contentDescriptionManager.add(text + " Action Bar");
        
        // draw the left button
        if (leftButton != null) {
            if (leftButton instanceof Drawable) {
                // A drawable button takes a square of height pixels, inset by padding on each
                // side.
                leftButtonWidth = height;
                Drawable d = (Drawable) leftButton;
                d.setBounds(new Rect(x+paddingThickness, paddingThickness, x+height-paddingThickness, height-paddingThickness));
                d.draw(canvas);
            } else if (leftButton instanceof String) {
                String lBtn = (String) leftButton;
                p.setTextSize(textSize);
                p.getTextBounds(lBtn,0,lBtn.length(),textBounds);
                // A label button is at least as wide as the bar is tall and is centred
                // horizontally in that width.
                leftButtonWidth = Math.max(textBounds.width()+paddingThickness*2, height);
                x = (leftButtonWidth - textBounds.width()) / 2;
                // ascent is negative, so subtracting half of it puts the baseline below the
                // middle. For example, with height 96 and ascent -22, the baseline is at 48 + 11 =
                // 59, which roughly centres the glyphs vertically.
                canvas.drawText(lBtn, x, (height / 2) - (p.ascent() / 2f), p);
            } else {
                leftButtonWidth = 0;
            }
            
            canvas.drawLine(leftButtonWidth, 0, leftButtonWidth, getHeight(), lineColor);
        }
        
        // The title is drawn at twice the button text size.
        p.setTextSize(textSize * 2);
        if (text != null) {
            if (leftJustifyText) {
                canvas.drawText(text, leftButtonWidth + paddingThickness, (height / 2) - (p.ascent() / 2f), p);
            } else {
                p.getTextBounds(text,0,text.length(), textBounds);
                canvas.drawText(text, (getWidth() - textBounds.width()) / 2, (height / 2) - (p.ascent() / 2f), p);
            }
        }
        
        // iterate through and layout our buttons
        x = getWidth();
        // Walks from the last button to the first, so the most recently added button sits at the
        // right edge. x moves left by each button's width.
        for(int i=rightButtons.size()-1; i >= 0; --i) {
            Object btn = rightButtons.get(i);
            if(btn instanceof Drawable) {
                rightButtonWidths.set(i, height);
                x -= height;
                Drawable d = (Drawable) btn;
                d.setBounds(new Rect(x+paddingThickness, paddingThickness, x+height-paddingThickness, height-paddingThickness));
                d.draw(canvas);
                try {
                    // The descriptions list can be shorter than the buttons list, or hold null,
                    // because addRightButton without a description adds none. The get call then
                    // throws or returns null, and that button just gets no description.
                    String description = rightButtonDescriptions.get(i);
                    if (description != null) contentDescriptionManager.enqueue(description);
                } catch(Exception e) {
                    // no description registered for this button
                }
            } else if(btn instanceof String) {
                String btnStr;
                // String labels are localized under the same non-empty abbreviation rule as the
                // constructor's title.
                if(SyncEngine.abbreviation(getContext()) != null && SyncEngine.abbreviation(getContext()).length() > 0)
                	btnStr = SyncEngine.localizeString(getContext(), (String) btn);
                else
                	btnStr = (String) btn;
                
                p.setTextSize(textSize);
                p.getTextBounds(btnStr, 0, btnStr.length(), textBounds);
                int width = Math.max(textBounds.width()+paddingThickness*2,height);
                rightButtonWidths.set(i, width);
                x -= width;
                int xpad = (width - textBounds.width()) / 2;
                canvas.drawText(btnStr, x+xpad, (height / 2) - (p.ascent() / 2f), p);
                contentDescriptionManager.enqueue(btnStr);
            } else {
            	rightButtonWidths.add(0);
            }
            // Separator at the left edge of each right button.
            canvas.drawLine(x, 0, x, getHeight(), lineColor);
        }
        
        contentDescriptionManager.applyQueueReversed();
        contentDescriptionManager.complete();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the spec, or 100 when unspecified; height is always the density-scaled
        // bar height, whatever the spec says.
        int width = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);
        
        setMeasuredDimension(width, measuredHeight);
    }
    
    private int measureWidth(int measureSpec) {
        int result = 0;
        
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        if(specMode != MeasureSpec.UNSPECIFIED) {
            // a size was given, use it
            return specSize;
        } else {
            // any width ok
            result = 100;
        }
        
        return result;
    }
    
    private int measureHeight(int measureSpec) {
        return height;
    }
    
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
    
    /**
     * Passes through localizeString; setTextNoLocalization stores text as given.
     */
    public void setText(String text) {
        this.text = SyncEngine.localizeString(getContext(), text);
    }
    
    public void setTextNoLocalization(String text) {
        this.text = text;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP triggers a press. Returning true for every event keeps the view receiving
        // the rest of the gesture after ACTION_DOWN.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // Example: width 480 with widths [96, 96]. A tap at x=400 stops at index 1 with x=384,
            // and 384<400 reports button 1. A tap at x=100 ends at index 0 with x=288, which
            // reports nothing unless it falls on the left button.
            int buttonIndex = rightButtons.size();
            int x = getWidth();
            // walk leftwards from the right edge until the touched button is reached
            while(x > event.getX() && buttonIndex > 0) {
                --buttonIndex;
                x -= rightButtonWidths.get(buttonIndex);
            }
            
            // The left button is checked first, so it wins over any right-button result.
            if (event.getX() < leftButtonWidth && leftButton != null) {
                if (onItemPressedListener != null) onItemPressedListener.onItemPressed(this, -1);
            } else if(buttonIndex >= 0 && x < event.getX()) {
                if (onItemPressedListener != null) onItemPressedListener.onItemPressed(this, buttonIndex);
            }
        }
        return true;
    }
    
    public void clearButtons() {
        leftButton = null;
        rightButtons.clear();
        rightButtonWidths.clear();
        invalidate();
    }
    
    /**
     * Width drops to 0 until the next draw measures the new button.
     */
    public void setLeftButton(Object btn) {
        leftButton = btn;
        leftButtonWidth = 0;
        invalidate();
    }
    
    public void addRightButton(Object btn) {
        rightButtons.add(btn);
        rightButtonWidths.add(0);
        invalidate();
    }
    
    /**
     * Pads descriptions with nulls up to the button count so the new description lands at the same
     * index as the button. For example, two buttons with no descriptions give [null, null], then
     * the description at index 2.
     */
    public void addRightButton(Object btn, String contentDescription) {
        while (rightButtonDescriptions.size() < rightButtons.size()) rightButtonDescriptions.add(null);
        rightButtonDescriptions.add(rightButtons.size(), contentDescription);
        rightButtons.add(btn);
        rightButtonWidths.add(0);
        invalidate();
    }
    
    public void addRightSearchButton(Context context, Object btn) {
        addRightButton(btn, SyncEngine.localizeString(context, "Search"));
    }
    
    public void addRightSettingsButton(Context context, Object btn) {
        addRightButton(btn, SyncEngine.localizeString(context, "Settings"));
    }
    
    public void addRightSyncButton(Context context, Object btn) {
        addRightButton(btn, SyncEngine.localizeString(context, "Sync"));
    }
    
    public void addRightFavoriteFilterButton(Context context, Object btn) { 
        addRightButton(btn, SyncEngine.localizeString(context, "Toggle Filter by Favorites"));
    }
    
    public void addRightVisitedFilterButton(Context context, Object btn) { 
        addRightButton(btn, SyncEngine.localizeString(context, "Toggle Filter by Visited"));
    }
    
    public void setRightFavoriteFilterButton(Context context, Object btn, int index) { 
        setRightButton(btn, index, SyncEngine.localizeString(context, "Toggle Filter by Favorites"));
    }
    
    public void setRightVisitedFilterButton(Context context, Object btn, int index) { 
        setRightButton(btn, index, SyncEngine.localizeString(context, "Toggle Filter by Visited"));
    }
    
    /**
     * Past the end, btn is appended and the call is retried until index exists. For example, with
     * size 1 and index 2, two appends happen, so positions 1 and 2 both hold btn.
     */
    public void setRightButton(Object btn, int index) {
        try {
            rightButtons.set(index, btn);
        } catch(IndexOutOfBoundsException e) {
            addRightButton(btn);
            setRightButton(btn, index);
        }
        rightButtonWidths.set(index, 0);
        invalidate();
    }
    
    /**
     * Pads descriptions with nulls up to index before setting it; an index past the end of
     * rightButtons is handed to the two-argument form.
     */
    public void setRightButton(Object btn, int index, String contentDescription) {
        try {
            rightButtons.set(index, btn);
            while (rightButtonDescriptions.size() <= index) rightButtonDescriptions.add(null);
            rightButtonDescriptions.set(index, contentDescription);
        } catch(IndexOutOfBoundsException e) {
            addRightButton(btn);
            setRightButton(btn, index);
        }
        rightButtonWidths.set(index, 0);
        invalidate();
    }
    
    public void removeRightButtons() {
        rightButtons = new ArrayList<Object>();
        rightButtonDescriptions = new ArrayList<String>();
        rightButtonWidths = new ArrayList<Integer>();
    }
    
    /**
     * Uses the same density scaling as initActionBar; 12 at 240 dpi gives 18 px.
     */
    public void setTextSize(int size) {
        double scale = getContext().getResources().getDisplayMetrics().densityDpi / 160.0;
        textSize = (int) (size * scale);
    }
}
