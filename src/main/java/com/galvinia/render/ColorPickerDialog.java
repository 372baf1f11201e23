package com.galvinia.render;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker view for a settings dialog: a swatch over hue, saturation, value and (optional)
 * alpha sliders. The colour is an Android ARGB int.
 */
public class ColorPickerDialog extends LinearLayout implements SeekBar.OnSeekBarChangeListener
{
    final View swatch;
    final SeekBar hue,saturation,value,alpha;
    /** The colour given or last picked: only a move of a slider changes it (HSV steps would round it). */
    int color;

    public ColorPickerDialog(Context context)
    {
        super(context);
        setOrientation(VERTICAL);

        swatch=new View(context);
        addView(swatch,new LayoutParams(LayoutParams.MATCH_PARENT,(int)(48*context.getResources().getDisplayMetrics().density)));

        hue=slider(context,360);
        saturation=slider(context,100);
        value=slider(context,100);
        alpha=slider(context,255);
        alpha.setVisibility(GONE);
        alpha.setProgress(255);
    }

    SeekBar slider(Context context,int max)
    {
        SeekBar s=new SeekBar(context);

        s.setMax(max);
        s.setOnSeekBarChangeListener(this);
        addView(s,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        return(s);
    }

    public void setAlphaSliderVisible(boolean visible)
    {
        alpha.setVisibility(visible?VISIBLE:GONE);
    }

    public void setColor(int argb)
    {
        float []hsv=new float[3];

        color=argb;
        Color.colorToHSV(argb,hsv);
        hue.setProgress(Math.round(hsv[0]));
        saturation.setProgress(Math.round(hsv[1]*100.0f));
        value.setProgress(Math.round(hsv[2]*100.0f));
        alpha.setProgress(Color.alpha(argb));
        showSwatch();
    }

    public int getColor()
    {
        return(color);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
    {
        if (fromUser)
            color=Color.HSVToColor(alpha.getProgress(),new float[]{hue.getProgress(),saturation.getProgress()/100.0f,value.getProgress()/100.0f});
        showSwatch();
    }

    /** Back and base colours are stored with alpha 0: without the alpha slider the swatch shows them opaque. */
    void showSwatch()
    {
        swatch.setBackgroundColor(alpha.getVisibility()==VISIBLE?color:color|0xFF000000);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
