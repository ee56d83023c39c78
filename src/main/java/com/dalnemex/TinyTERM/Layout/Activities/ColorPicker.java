package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.dalnemex.libtt.R;

/**
 * Shows the palette. A pick finishes with the palette index as the result code and sends back
 * the "color" extra it was started with (the colour slot being edited). Leaving without a pick
 * sends no data.
 */
public class ColorPicker extends CenActivity
{
    /**
     * The sixteen terminal colours; configurations store one-based indexes into this palette.
     */
    public static final int[] colorPalette = {
        Color.rgb(0x00, 0x00, 0x00), // black
        Color.rgb(0xCD, 0x00, 0x00), // red
        Color.rgb(0x00, 0xCD, 0x00), // green
        Color.rgb(0xCD, 0xCD, 0x00), // yellow
        Color.rgb(0x00, 0x00, 0xEE), // blue
        Color.rgb(0xCD, 0x00, 0xCD), // magenta
        Color.rgb(0x00, 0xCD, 0xCD), // cyan
        Color.rgb(0xE5, 0xE5, 0xE5), // white
        Color.rgb(0x7F, 0x7F, 0x7F), // grey
        Color.rgb(0xFF, 0x00, 0x00), // bright red
        Color.rgb(0x00, 0xFF, 0x00), // bright green
        Color.rgb(0xFF, 0xFF, 0x00), // bright yellow
        Color.rgb(0x5C, 0x5C, 0xFF), // bright blue
        Color.rgb(0xFF, 0x00, 0xFF), // bright magenta
        Color.rgb(0x00, 0xFF, 0xFF), // bright cyan
        Color.rgb(0xFF, 0xFF, 0xFF)  // bright white
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_color_picker);

        GridView palette = (GridView) findViewById(R.id.color_palette);
        palette.setAdapter(new PaletteAdapter());
        palette.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent data = new Intent();
                data.putExtra("color", getIntent().getIntExtra("color", -1));
                setResult(position, data);
                finishWithTransition();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        if (item.getItemId() == android.R.id.home)
        {
            finishWithTransition();
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void finishWithTransition()
    {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private class PaletteAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return colorPalette.length;
        }

        @Override
        public Object getItem(int position)
        {
            return colorPalette[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View swatch = convertView;
            if (swatch == null)
            {
                int size = (int) (48 * getResources().getDisplayMetrics().density);
                swatch = new View(ColorPicker.this);
                swatch.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            }
            swatch.setBackgroundColor(colorPalette[position]);
            return swatch;
        }
    }
}
