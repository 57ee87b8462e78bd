package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class CustomButton extends Button
{	
	public static final String DEFAULT_BUTTON_COLOR = "#3388cc";

	private String text;
	int textSize = 16;
	int textColor = Color.WHITE;
	Typeface typeFace = Typeface.DEFAULT_BOLD;
	Context ctx;
	SharedPreferences prefs;

	int buttonColor;


	//Use this one if we are drawing the button programatically
	public CustomButton(Context ctx, int buttonColor, int textSize, int textColor)
	{
		super(ctx);
		this.ctx = ctx;
	    this.textSize = textSize;
	    this.textColor = textColor;
	    this.buttonColor = buttonColor;
	    init();
	}

	//Use this one when inflated from xml
	public CustomButton(Context ctx, AttributeSet attrs)
	{		
		super(ctx, attrs);
 		this.ctx = ctx;
		
		// Falls back to the default colour when the preferences cannot be read.
		java.lang.String colorString = DEFAULT_BUTTON_COLOR;
		try {
			prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
			colorString = prefs.getString("themeButtonColor", DEFAULT_BUTTON_COLOR);
		} catch (Exception e) {
			//Go with default
		}
		
		
		//DECOMPRESS SHORT STRING RGB COLOR CODE
        if(colorString.length() == 4) {
            StringBuilder decompressedColorString = new StringBuilder(colorString.substring(0,2));
            decompressedColorString.append(colorString.charAt(1));
            decompressedColorString.append(colorString.charAt(2));
            decompressedColorString.append(colorString.charAt(2));
            decompressedColorString.append(colorString.charAt(3));
            decompressedColorString.append(colorString.charAt(3));
            // This constructor does not set buttonColor before this point, so every path here must
            // assign it.
            buttonColor = Color.parseColor(decompressedColorString.toString());
        }
        else {
		    buttonColor = Color.parseColor(colorString);
        }
		init();
	}

	/**
	 * The text colour, gravity and initial drawn text are set here; the background is painted in draw().
	 */
	private void init()
	{
		//Button color is set in draw()
		setTextColor(textColor);
		setGravity(Gravity.CENTER);
		text = getText().toString();
	}

	/**
	 * This overload only stores the text that draw() paints and does not pass it to the Button, so
	 * the Button's own text stays as it was.
	 */
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void setButtonColor(int color){
		this.buttonColor = color;
	}

	@Override
	public void draw(Canvas canvas)
	{
		//DRAW ROUNDED BUTTON
		Paint buttonPaint = new Paint();
		buttonPaint.setColor(buttonColor);

		// Reserves 5 px at the bottom; every shape below uses the height minus this padding so the
		// outline and its shadow fit.
		setPadding(0, 0, 0, 5);
        Rect r = new Rect(0,0,getWidth(),getHeight()-getPaddingBottom());
        RectF rectF = new RectF(r);
        buttonPaint.setAntiAlias(true);
        float roundStrength = 7;
        canvas.drawRoundRect(rectF, roundStrength, roundStrength, buttonPaint);
        
    	//DRAW BUTTON GRADIENT
        int gradHeight = getHeight() - getPaddingBottom();
        
        // First band: shades from a light tint at the bottom edge to a grey tint at 80% of the
        // usable height, e.g. from 100 up to 80 for a usable height of 100.
        Shader gradient = new LinearGradient(getWidth()/2,gradHeight,getWidth()/2,(int)((getHeight()-getPaddingBottom())*.8),Color.argb(51,255,255,255),Color.argb(25, 100, 100, 100),Shader.TileMode.CLAMP);
      	Paint tempPaint = new Paint();
      	tempPaint.setShader(gradient);
      	//Change this rect to round to change shape of gradient
      	canvas.drawRect(new RectF(0,0,getWidth(),getHeight()-getPaddingBottom()), tempPaint);
        
        // Second band continues from the grey tint at 80% of the height up to a lighter tint at
        // the top.
        Shader gradient2 = new LinearGradient(getWidth()/2,(int)((getHeight()-getPaddingBottom())*.8),getWidth()/2,0,Color.argb(25, 100, 100, 100),Color.argb(38,255,255,255),Shader.TileMode.CLAMP);
      	Paint tempPaint2 = new Paint();
      	tempPaint2.setShader(gradient2);
      	//Change this rect to round to change shape of gradient
      	canvas.drawRect(new RectF(0,0,getWidth(),getHeight()-getPaddingBottom()), tempPaint2);


        Paint textPaint = new Paint();
        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);      
        textPaint.setTextAlign(Paint.Align.CENTER);
        // textSize is in dp and is scaled by the screen density, e.g. 16 at density 2.0 draws at
        // 32 px.
        textPaint.setTextSize(textSize * getResources().getDisplayMetrics().density);
        textPaint.setTypeface(typeFace);
        textPaint.setAntiAlias(true);
        
        // Draws the stored text field, which starts as the Button's own text until setText(String)
        // is called.
        canvas.drawText(text, (getWidth()/2) - text.length()/2, ((getHeight() - getPaddingBottom())/2) + textSize/2, textPaint);
        
        //BORDER
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(0.2f);
         //Drawing outline
        textPaint.setStyle(Paint.Style.STROKE);
        // The outline reuses the text paint, so colour, stroke width, style and shadow are
        // switched after the text has been drawn.
        textPaint.setShadowLayer(12.0f, 0.0f, getHeight(), 0xFF555555);
        
        Rect rect2 = new Rect(0,0,getWidth()-1,getHeight()-getPaddingBottom()-1);
        RectF rRect2 = new RectF(rect2);
        canvas.drawRoundRect(rRect2, roundStrength, roundStrength, textPaint);
	}

}
