package com.dalnemex.tinyterm.te;

import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenPlistDictionary;
import com.dalnemex.tinyterm.CenPlistXml;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A soft keyboard file (.ttkeyboard), a plist dict:
 * <ul>
 * <li>Orientation: "Portrait", "Landscape" or "Both" (the default)</li>
 * <li>KeyboardHeight: integer height factor (default 100), scaled by EmulationActivity</li>
 * <li>Layouts: dict of layouts by name; each layout is a dict of rows (top to bottom), each row
 *     a dict of keys (left to right), each key a dict read by CenKeyModel. The layout shown
 *     first is the one named like the file, e.g. "keys.ttkeyboard".</li>
 * </ul>
 * The keyboard's name is its file name.
 */
public class CenKeyboardModel
{
	private String keyboardName;
	private CenKeyboardOrientation orientationType;
	private int keyboardHeight;
	private Map<String, CenKeyModel[][]> keyboardMap = new LinkedHashMap<String, CenKeyModel[][]>();

	public CenKeyboardModel(File file) throws CenCustomException, IOException
	{
		CenPlistXml plist = new CenPlistXml();
		plist.load(file);
		CenPlistDictionary dict = plist.getDictionary();
		if (dict == null || dict.getTypeForKey("Layouts") != CenPlistDictionary.Type.DICTIONARY)
		{
			throw new CenCustomException("No keyboard layouts in " + file.getName());
		}

		keyboardName = file.getName();
		orientationType = CenKeyboardOrientation.BOTH;
		if (dict.getTypeForKey("Orientation") == CenPlistDictionary.Type.STRING)
		{
			orientationType = CenKeyboardOrientation.valueOf(dict.getString("Orientation").toUpperCase(java.util.Locale.US));
		}
		keyboardHeight = dict.getInteger("KeyboardHeight", 100);

		CenPlistDictionary layouts = dict.getDictionary("Layouts");
		for (String layoutName : layouts.keySet())
		{
			CenPlistDictionary layout = layouts.getDictionary(layoutName);
			CenKeyModel[][] rows = new CenKeyModel[layout.keySet().size()][];
			int i = 0;
			for (String rowName : layout.keySet())
			{
				CenPlistDictionary row = layout.getDictionary(rowName);
				rows[i] = new CenKeyModel[row.keySet().size()];
				int j = 0;
				for (String keyName : row.keySet())
				{
					rows[i][j++] = new CenKeyModel(row.getDictionary(keyName));
				}
				i++;
			}
			keyboardMap.put(layoutName, rows);
		}
	}

	/**
	 * Sizes the keys of every layout to fill width x height pixels: rows share the height equally,
	 * and the keys of a row share the width by their Width units.
	 */
	public void loadKeyboardLayouts(int width, int height)
	{
		for (CenKeyModel[][] rows : keyboardMap.values())
		{
			if (rows.length == 0) continue;
			int rowHeight = height / rows.length;
			for (int i = 0; i < rows.length; i++)
			{
				int units = 0;
				for (CenKeyModel key : rows[i]) units += key.getWidthUnits();
				int x = 0;
				for (CenKeyModel key : rows[i])
				{
					int w = units == 0 ? 0 : width * key.getWidthUnits() / units;
					key.setFrame(x, i * rowHeight, w, rowHeight);
					x += w;
				}
			}
		}
	}

	public String getKeyboardName() { return keyboardName; }

	public CenKeyboardOrientation getOrientationType() { return orientationType; }

	public int getKeyboardHeight() { return keyboardHeight; }

	public Map<String, CenKeyModel[][]> getKeyboardMap() { return keyboardMap; }
}
